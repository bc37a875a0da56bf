/*
 * Builds the authentication-initialisation command, which carries only its operation code and
 * version 1.
 */
package com.syrerio.mts.command;

import com.syrerio.mts.util.PermStatics;

/**
 * Authentication initialisation command.
 *
 * @see Command
 */
public class AuthNInitCmd extends AuthNCmd {

    public AuthNInitCmd() {
        super(PermStatics.OP_AUTHN_INIT, (short) 1);
    }
}
