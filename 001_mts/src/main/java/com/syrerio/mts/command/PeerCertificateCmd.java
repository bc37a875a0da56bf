package com.syrerio.mts.command;

import com.syrerio.mts.responses.ResponseException;
import com.syrerio.mts.util.PermStatics;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Obtém a cadeia de certificados do peer a partir da sessão SSL.
 */
public class PeerCertificateCmd extends SessionCmd {

    public PeerCertificateCmd() {
        // Minus one marks a command that never goes on the wire.
        super(PermStatics.OP_NONE);
    }

    /**
     * Retorna a cadeia de certificados do peer.
     *
     * @param s sessão SSL associada com esta invocação de comando
     * @return a cadeia de certificados do peer
     * @exception ResponseException se a sessão SSL falhar
     * @exception IllegalStateException em qualquer outro erro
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
