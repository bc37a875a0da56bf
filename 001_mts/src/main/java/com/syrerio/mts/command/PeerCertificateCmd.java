package com.syrerio.mts.command;

import com.syrerio.mts.responses.ResponseException;
import com.syrerio.mts.util.PermStatics;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Gets the peer's certificate chain from the SSL session.
 */
public class PeerCertificateCmd extends SessionCmd {

    public PeerCertificateCmd() {
        // Minus one marks a command that never goes on the wire.
        super(PermStatics.OP_NONE);
    }

    /**
     * Returns the peer's certificate chain.
     *
     * @param s the SSL session of this command's call
     * @return the peer's certificate chain
     * @exception ResponseException if the SSL session fails
     * @exception IllegalStateException on any other error
     */
    public Object getSessionInfo(SSLSession s) throws ResponseException, IllegalStateException {

        try {
            return s.getPeerCertificateChain();
        } catch (SSLException e) {
            // SSL failures, including an unverified peer, are reported with a fixed response code.
            throw new ResponseException(PermStatics.ERROR_SESSION_EXPIRED);
        } catch (Exception e) {
            // Anything else, such as a null session, becomes an unchecked error carrying the stack
            // trace.
            throw new IllegalStateException(PermStatics.stackTraceToString(e));
        }
    }
}
