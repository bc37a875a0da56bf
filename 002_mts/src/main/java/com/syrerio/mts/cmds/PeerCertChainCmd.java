/*
 * Session command that has no wire form and reads the peer certificate chain directly from an
 * SSLSession. It is built with command code -1.
 */
package com.syrerio.mts.cmds;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import com.syrerio.mts.responses.MtsException;
import com.syrerio.mts.util.SharedStatics;

public class PeerCertChainCmd extends SessionCommand{

  public PeerCertChainCmd()
  {
    super((short) -1);
  }

  public Object getPeerCertChain(SSLSession sess)
        throws MtsException, IllegalStateException
  {
    Object result = null;
    try
    {
      result = sess.getPeerCertificateChain();
    }
    catch (SSLException sslEx)
    {
      // An SSLException is reported as an expired session. Any other exception, including the
      // NullPointerException from a null session, becomes IllegalStateException with the stack
      // trace text.
      throw new MtsException(SharedStatics.ERROR_SESSION_EXPIRED);
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(SharedStatics.stackTraceToString(ex));
    }
    
    return result;
  }
}
