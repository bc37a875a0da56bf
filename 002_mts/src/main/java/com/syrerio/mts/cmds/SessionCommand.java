/*
 * Base for commands that act on an SSLSession instead of being sent. createResponse and
 * parseResponse throw UnsupportedOperationException, toBytes returns null, and subclasses supply
 * getPeerCertChain.
 */
package com.syrerio.mts.cmds;

import javax.net.ssl.SSLSession;

import com.syrerio.mts.responses.AuthResponse;

public abstract class SessionCommand extends AuthCmd {

  public SessionCommand(short cc)
  {
    super(cc);
  }

  public AuthResponse createResponse()
  {
    throw new UnsupportedOperationException();
  }

  public AuthResponse parseResponse(byte[] bytes)
  {
    throw new UnsupportedOperationException();
  }

  public byte[] toBytes()
  {
    return null;
  }

  public abstract Object getPeerCertChain(SSLSession sess);
}
