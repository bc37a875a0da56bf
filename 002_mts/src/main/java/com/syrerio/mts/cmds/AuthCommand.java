/*
 * Passes the command code and version unchanged to AuthCmd; it adds no fields or behaviour.
 */
package com.syrerio.mts.cmds;

/**
 * Base of the commands that authenticate a connection; the pool sends one ahead of the requests
 * on a new session.
 *
 * @see AuthCmd
 */
public class AuthCommand extends AuthCmd {

  public AuthCommand(short commandCode, short version)
  {
    super(commandCode, version);
  }
}
