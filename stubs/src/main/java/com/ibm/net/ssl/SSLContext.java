// Stand-in for the vendor JSSE's com.ibm.net.ssl.SSLContext: hands on to javax.net.ssl.SSLContext.
// Its socket factory hands out sockets whose sessions answer getPeerCertificateChain(), as the
// vendor JSSE's did (PeerChainSocketFactory).
package com.ibm.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SSLContext {

    private final javax.net.ssl.SSLContext context;

    private SSLContext(javax.net.ssl.SSLContext context) {
        this.context = context;
    }

    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        try {
            return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
        } catch (NoSuchAlgorithmException e) {
            if (!"SSL".equals(protocol))
                throw e;
            return new SSLContext(javax.net.ssl.SSLContext.getInstance("TLS"));
        }
    }

    /** A provider the platform does not know (the vendor's) is stood in by the platform's own. */
    public static SSLContext getInstance(String protocol, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        if (Security.getProvider(provider) == null)
            return getInstance(protocol);
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol, provider));
    }

    public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
            throws KeyManagementException {
        context.init(keyManagers, trustManagers, random);
    }

    public SSLSocketFactory getSocketFactory() {
        return new PeerChainSocketFactory(context.getSocketFactory());
    }
}
