// Stand-in for the vendor JDK's com.ibm.crypto.provider.IBMJCE: the provider "IBMJCE", serving
// KeyStore "jceks", Cipher "RSA" and KeyFactory "RSA" from the platform's own implementations.
package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

public final class IBMJCE extends Provider {

    private static final long serialVersionUID = 1L;

    /**
     * Only these three services are registered, each only if some other provider already has it,
     * whereas the vendor's IBMJCE implements its own, far larger set of algorithms.
     */
    public IBMJCE() {
        super("IBMJCE", "1.0", "Stand-in: KeyStore jceks, Cipher RSA, KeyFactory RSA from the platform");
        handOn("KeyStore", "JCEKS");
        handOn("Cipher", "RSA");
        handOn("KeyFactory", "RSA");
    }

    /** Serves type/algorithm with the first other registered provider that has it. */
    private void handOn(String type, String algorithm) {
        for (Provider p : Security.getProviders()) {
            Service s = p instanceof IBMJCE ? null : p.getService(type, algorithm);
            if (s != null) {
                putService(new HandedOn(this, s));
                return;
            }
        }
    }

    /**
     * A service whose instances come from the platform's service. The platform classes sit in
     * packages the JDK does not export, so only their own service can make them.
     */
    private static final class HandedOn extends Service {
        private final Service platform;

        HandedOn(Provider owner, Service platform) {
            super(owner, platform.getType(), platform.getAlgorithm(), platform.getClassName(), null, null);
            this.platform = platform;
        }

        @Override
        public Object newInstance(Object param) throws NoSuchAlgorithmException {
            return platform.newInstance(param);
        }

        @Override
        public boolean supportsParameter(Object param) {
            return platform.supportsParameter(param);
        }
    }
}
