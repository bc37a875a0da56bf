package com.syrerio.mts.command;

/**
 * Comando de inicialização da autenticação.
 *
 * @see Command
 */
public class AuthNInitCmd extends AuthNCmd {

    public AuthNInitCmd() {
        // Carries no payload beyond what the superclass sets.
        super((short) 1, (short) 1);
    }
}
