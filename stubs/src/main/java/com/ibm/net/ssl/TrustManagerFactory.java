// Stand-in for the vendor JSSE's com.ibm.net.ssl.TrustManagerFactory: hands on to
// javax.net.ssl.TrustManagerFactory (the parts' "PDJSSE" comes from a provider they register).
package com.ibm.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;

public class TrustManagerFactory {

    private final javax.net.ssl.TrustManagerFactory factory;

    private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory) {
        this.factory = factory;
    }

    public static TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
    }

    public void init(KeyStore keyStore) throws KeyStoreException {
        factory.init(keyStore);
    }

    public TrustManager[] getTrustManagers() {
        return factory.getTrustManagers();
    }
}
