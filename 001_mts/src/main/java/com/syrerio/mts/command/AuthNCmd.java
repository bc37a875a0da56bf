/*
 * Gives authentication commands a common supertype that hands the command code and version
 * unchanged to Command.
 */
package com.syrerio.mts.command;

/**
 * Base class of the commands that authenticate a connection; the pool sends one ahead of the
 * requests on a new session.
 *
 * @see Command
 */
public class AuthNCmd extends Command {

    public AuthNCmd(short commandCode, short commandVersion) {
        super(commandCode, commandVersion);
    }
}
