// Stand-in for the vendor JSSE's com.ibm.net.ssl.KeyManagerFactory: hands on to
// javax.net.ssl.KeyManagerFactory; the vendor's algorithm name "IbmX509" is the platform's default.
package com.ibm.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;

public class KeyManagerFactory {

    private final javax.net.ssl.KeyManagerFactory factory;

    private KeyManagerFactory(javax.net.ssl.KeyManagerFactory factory) {
        this.factory = factory;
    }

    private static String platformName(String algorithm) {
        return "IbmX509".equalsIgnoreCase(algorithm) ? javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm() : algorithm;
    }

    public static KeyManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        return new KeyManagerFactory(javax.net.ssl.KeyManagerFactory.getInstance(platformName(algorithm)));
    }

    /** A provider the platform does not know (the vendor's) is stood in by the platform's own. */
    public static KeyManagerFactory getInstance(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        if (Security.getProvider(provider) == null)
            return getInstance(algorithm);
        return new KeyManagerFactory(javax.net.ssl.KeyManagerFactory.getInstance(platformName(algorithm), provider));
    }

    public void init(KeyStore keyStore, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        factory.init(keyStore, password);
    }

    public KeyManager[] getKeyManagers() {
        return factory.getKeyManagers();
    }
}
