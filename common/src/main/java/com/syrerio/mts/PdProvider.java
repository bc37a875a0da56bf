/*
 * Registers one trust manager factory under PDJSSE by class name, so the JCA builds
 * PdTrustManagerFactory with its no-argument constructor. Each factory wraps a platform factory of
 * the default algorithm and forwards both init forms and getTrustManagers to it. Trust decisions
 * are therefore the platform's, and init must come before getTrustManagers.
 */
package com.syrerio.mts;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * The permission security provider: it serves the TrustManagerFactory "PDJSSE", which trusts what
 * the platform's default trust manager factory trusts.
 */
public class PdProvider extends Provider {

    public PdProvider() {
        super("PdProvider", "1.0", "Permission security provider");
        put("TrustManagerFactory.PDJSSE", PdTrustManagerFactory.class.getName());
    }

    public static class PdTrustManagerFactory extends TrustManagerFactorySpi {
        private final TrustManagerFactory platform;

        public PdTrustManagerFactory() throws NoSuchAlgorithmException {
            platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        }

        protected void engineInit(KeyStore ks) throws KeyStoreException {
            // A null key store makes the platform factory fall back to the system trust store,
            // which javax.net.ssl.trustStore can name.
            platform.init(ks);
        }

        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            platform.init(spec);
        }

        protected TrustManager[] engineGetTrustManagers() {
            return platform.getTrustManagers();
        }
    }
}
