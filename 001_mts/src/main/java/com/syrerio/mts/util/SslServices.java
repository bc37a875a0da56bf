/*
 * Builds and caches the SSL key and trust manager factories that SSL contexts for a server
 * configuration are made from. getInstance keeps one instance per ServerConfig. The private
 * constructor registers security providers and picks a JSSE provider. When a keystore URL is
 * configured, it loads the keystore, recovers the keystore password by RSA-decrypting the
 * configured value, and initializes the key manager factory with it. createSslContext then
 * combines both factories into an SSLContext from the provider chosen during construction. Every
 * setup failure is traced and surfaces as IllegalStateException.
 */
package com.syrerio.mts.util;

import com.ibm.crypto.provider.IBMJCE;
import com.ibm.jsse.JSSEProvider;
import com.ibm.misc.BASE64Decoder;
import com.ibm.net.ssl.KeyManagerFactory;
import com.ibm.net.ssl.SSLContext;
import com.ibm.net.ssl.TrustManagerFactory;
import com.syrerio.mts.PdProvider;
import com.syrerio.mts.pool.ServerEndpoint;
import com.syrerio.pd.jras.pdjlog.PDJMessageLogger;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public final class SslServices {


    /**
     * Both factories are set only during construction, through the static setters, and
     * createSslContext reads them.
     */
    private  KeyManagerFactory     keyManagerFactory = null;
    private  TrustManagerFactory   trustManagerFactory = null;
    static private                 boolean initialized;

    final static private String    sourceId =
        "@(#)29  1.15 src/com/syrerio/mts/util/PDSslServices.java, pd.permission, am410, 020826a 02/06/07 14:08:35\n";

    final static private String    className        =
        "com.syrerio.mts.util.p";

    final static private PDJMessageLogger  messageLogger =
        PermStatics.messageLogger;

    final static private PDJTraceLogger    traceLogger  =
        PermStatics.traceLogger;


    // Entry/exit trace
    final static private long entryTraceFlag =
                        PermStatics.TRACE_ENTRY_EXIT;
    // Application trace
    final static private long textTraceFlag  =
                        PermStatics.TRACE_TEXT;

    /**
     * Maps each ServerConfig, as its equals and hashCode compare it, to the SslServices built for
     * it.
     */
    final static private ConcurrentHashMap instances = new ConcurrentHashMap();

    /**
     * Shared by all instances. It is set true when the class com.ibm.jsse.IBMJSSEProvider can be
     * loaded, and it then selects IBMJSSE for key managers and contexts. The shown code never
     * resets it to false.
     */
    private static boolean  useNewProvider = false;

    /**
     * The lock-free map lookup covers the common case. Construction runs outside the lock, so two
     * racing callers can each build an instance, including provider registration. The recheck
     * under the class lock stores only the first instance and returns it to both callers.
     */
    static SslServices getInstance(final ServerConfig config) {
        SslServices retVal = (SslServices) instances.get(config);
        if (retVal == null) {
            retVal = new SslServices(config);
            synchronized (SslServices.class) {
                // See if someone put a copy into the map while I wasn't
                // looking
                SslServices existing = (SslServices) instances.get(config);
                if (existing == null) {                   

                    instances.put(config, retVal);
                } else {
                    retVal = existing;
                }
            }
        }

        return retVal;
    }

    /**
     * All setup runs inside doPrivileged, so provider registration, property reads and keystore
     * access use this class's permissions.
     */
    private SslServices(ServerConfig serverConfig) {
        final String methodName = "<PDSslServices constructor>";
        final ServerConfig  config = serverConfig;

        traceLogger.text(entryTraceFlag, className, methodName,
                         "Entering " + methodName);

        AccessController.doPrivileged (
            new PrivilegedAction() {
                public Object run() {
                    // debugFlag is read once here, so a change made during construction does not
                    // affect this instance.
                    final int debug = PermStatics.debugFlag;
                    try {

                        boolean     useKeystore = false;

                        // Register the permission security provider
                        Security.addProvider(new PdProvider());

                        // Security.addProvider returns -1 and adds nothing when a provider of the
                        // same name is already installed, so repeated construction does not create
                        // duplicates. The newer provider is loaded by name, so its absence falls
                        // back to JSSEProvider instead of failing.
                        try {
                            Security.addProvider((java.security.Provider)
                              Class.forName("com.ibm.jsse.IBMJSSEProvider")
                              .newInstance());
                            setUseNewProvider(true);
                        } catch (java.lang.ClassNotFoundException ignorable) {
                            Security.addProvider(new JSSEProvider());
                        }
                        Security.addProvider(new IBMJCE());


                        // A config with no mgrd client cannot go on. The client's host is later
                        // used as the fallback certificate alias.
                        ServerEndpoint  mgrdClient = config.getMgrdClient();
                        if (mgrdClient == null) {
                            throw new IllegalStateException(PermStatics.getMessage(
                                "Insufficient configuration information to run"));
                        }

                        final String        peer = mgrdClient.getHost();    
                        // pdcert-pw holds the keystore password as base64 text over RSA
                        // ciphertext, decrypted further down. pdcert-url names the keystore
                        // location that openKeystoreStream opens.
                        final String        keystorePassword =
                            config.getProperty("pdcert-pw");

                        final String        keystoreURL =
                            config.getProperty("pdcert-url");

                        char[]      plainPassword = null;

                        if (keystoreURL == null) {
                            traceLogger.text(textTraceFlag, className, methodName,
                                             "Running without a cert URL");
                            if (debug == 0) {
                            } else {
                                traceLogger.text(textTraceFlag, className, methodName,
                                                 "Running with cert URL " + keystoreURL);
                                useKeystore = true;
                            }
                        } else {
                            traceLogger.text(textTraceFlag, className, methodName,
                                "Running with cert URL " + keystoreURL);
                            useKeystore = true;
                        }

                        // These checks only trace. A missing password later makes the key manager
                        // factory start with a null keystore, even though a keystore was loaded.
                        if (keystorePassword == null) {
                            traceLogger.text(textTraceFlag,
                                             className,
                                             methodName,
                                             "No cert file password found");
                            if (debug == 0) {
                            } else {
                                traceLogger.text(textTraceFlag,
                                                 className,
                                                 methodName,
                                                 "Cert file password found");
                            }
                        } else {
                            traceLogger.text(textTraceFlag,
                                             className,
                                             methodName,
                                             "Cert file password found");
                        }

                        // The trust manager factory gets a null KeyStore, so the PDJSSE factory
                        // supplies its default trust material.
                        setTrustManagerFactory(SslServices.this, TrustManagerFactory.getInstance("PDJSSE"));
                        getTrustManagerFactory(SslServices.this).init((KeyStore) null);
                        // With the newer provider, the IbmX509 key manager factory is requested
                        // from IBMJSSE by name. A nonzero debugFlag replaces it with whichever
                        // installed provider answers IbmX509 first.
                        if (isUseNewProvider() == true) {
                            setKeyManagerFactory(SslServices.this, KeyManagerFactory.getInstance("IbmX509",
                                                        "IBMJSSE"));
                            if (debug != 0) {
                                setKeyManagerFactory(SslServices.this, KeyManagerFactory.getInstance("IbmX509"));
                            }
                        } else {
                            setKeyManagerFactory(SslServices.this, KeyManagerFactory.getInstance("IbmX509"));
                        }

                        if (useKeystore) {
                            // The keystore is first loaded with a null password, which reads its
                            // entries without an integrity check. This pass only fetches the
                            // certificate whose key decrypts the stored password; the keystore is
                            // reloaded with the real password afterwards.
                            final java.security.KeyStore keys =
                                KeyStore.getInstance("jceks", "IBMJCE");

                            // openKeystoreStream throws IllegalStateException for a URL it cannot
                            // open, and the outer handler traces that exception and rethrows it
                            // unchanged.
                            InputStream in =
                                openKeystoreStream(keystoreURL, null);          
                            try {
                                keys.load(in, null);

                            } catch (Exception keyStoreLoad) {
                                throw new IllegalStateException(PermStatics.getMessage("Can't load keystore"));
                            }
                            finally {
                                // The stream is closed whether or not loading succeeded, because a
                                // fresh stream is opened for the reload.
                                if (in != null) {
                                    in.close();
                                }
                            }

                            traceLogger.text(textTraceFlag,
                                             className,
                                             methodName,
                                             "Using extant keystore");

                            if (!useKeystore || keystorePassword == null) {
                                getKeyManagerFactory(SslServices.this).init((KeyStore) null, null);
                            } else {
                                traceLogger.text(textTraceFlag,
                                                 className,
                                                 methodName,
                                                 "Have nonempty keystore and a password "
                                                     + "to deal with");

                                // Base64-decoding the configured password gives the RSA ciphertext
                                // that the cipher below takes.
                                BASE64Decoder b64 = new BASE64Decoder();

                                byte [] encryptedPassword =
                                    b64.decodeBuffer(keystorePassword);
                                Cipher cipher = null;
                                PublicKey cert = null;

                                // getCertificate returns null for an unknown alias, and the
                                // chained getPublicKey then throws NullPointerException. That
                                // exception moves the lookup from DefaultID to the peer host
                                // alias, and from there to a configuration error.
                                try {
                                    cert = keys.getCertificate("DefaultID")
                                        .getPublicKey();
                                } catch (java.lang.NullPointerException keysGetCertDefaultId) {
                                    try {
                                        cert = keys.getCertificate(peer)
                                            .getPublicKey();
                                    } catch (java.lang.NullPointerException keysGetCertMgrd) {
                                        throw new IllegalStateException(PermStatics.getMessage(
                                            "Configuration error.  Please re-run SvrSslCfg."));
                                    }
                                }

                                traceLogger.text(textTraceFlag,
                                                 className,
                                                 methodName,
                                                 "Found a cert under the alias");
                                try {
                                    // The cipher and the key factory both come from IBMJCE, which
                                    // was registered above.
                                    cipher = Cipher.getInstance("RSA", "IBMJCE");
                                    traceLogger.text(textTraceFlag,
                                                     className,
                                                     methodName,
                                                     "Got the Cipher object");
                                } catch (java.security.NoSuchAlgorithmException rsaCipherCreate) {
                                    throw new IllegalStateException(PermStatics.stackTraceToString(
                                                                                                   rsaCipherCreate));
                                }
                                try {
                                    // The decryption key is built from the certificate's modulus
                                    // and public exponent, so the casts need an RSA certificate. A
                                    // non-RSA key raises ClassCastException, which the outer
                                    // Throwable handler wraps.
                                    cipher
                                        .init(Cipher.DECRYPT_MODE,
                                              KeyFactory
                                              .getInstance("RSA", "IBMJCE")
                                              .generatePrivate(
                                                               new RSAPrivateKeySpec(
                                                                                     ((RSAPublicKey) cert).getModulus(),
                                                                                     ((RSAPublicKey) cert)
                                                                                         .getPublicExponent())));
                                    traceLogger.text(textTraceFlag,
                                                     className,
                                                     methodName,
                                                     "Set up for decrypt");
                                } catch (java.security.InvalidKeyException keyInitForDecrypt) {
                                    throw new IllegalStateException(PermStatics.stackTraceToString(
                                                                                                   keyInitForDecrypt));
                                }

                                // For RSA, update only buffers the ciphertext; the decryption
                                // itself happens in doFinal.
                                cipher.update(encryptedPassword);

                                byte[] decBytes = null;

                                try {
                                    decBytes = cipher.doFinal();
                                    // Each decrypted byte becomes one char, and the source byte is
                                    // zeroed as it is copied. After the loop the clear text exists
                                    // only in plainPassword, which is wiped once the factory holds
                                    // the keys.
                                    plainPassword = new char[decBytes.length];
                                    for (int i = 0; i < decBytes.length; i++) {
                                        plainPassword[i] = (char) decBytes[i];
                                        // keep memory scanners in the dark
                                        decBytes[i] = 0;
                                    }
                                    decBytes = null;
                                } catch (Exception cipherFinal) {
                                    // Any doFinal failure is reported with the property-file and
                                    // keystore mismatch message, followed by the full trace.
                                    throw new IllegalStateException(
                                        PermStatics.getMessage("Mismatch between property file and keystore file")
                                        + "\n"
                                        + PermStatics.stackTraceToString(cipherFinal));
                                }

                                // The keystore is reopened and reloaded with the recovered
                                // password, so its integrity is now checked against that password.
                                try {
                                    in = openKeystoreStream(keystoreURL, null);

                                    keys.load(in, plainPassword);
                                    traceLogger.text(textTraceFlag,
                                                     className,
                                                     methodName,
                                                     "Using extant keystore, with password enabled");
                                } catch (Exception keysLoad) {
                                    throw new IllegalStateException(
                                        PermStatics.stackTraceToString(keysLoad));
                                }
                                finally {
                                    if (in != null) {
                                        in.close();
                                    }
                                }
                                try {
                                    // UnrecoverableKeyException, raised when a key entry cannot be
                                    // recovered with the password, is wrapped with its stack trace
                                    // text.
                                    getKeyManagerFactory(SslServices.this).init(keys, plainPassword);
                                } catch (UnrecoverableKeyException kmfInit) {
                                    if (plainPassword != null) {
                                        throw new IllegalStateException(PermStatics.stackTraceToString(kmfInit));
                                    }
                                }
                                // Overwriting each char keeps the password from lingering in the
                                // array after the factory no longer needs it.
                                if (plainPassword != null) {
                                    for (int i = 0; i < plainPassword.length; i++) {
                                        plainPassword[i] = '\0';
                                    }
                                    plainPassword = null;
                                }
                            }
                        } else {
                            // Without a keystore, the key manager factory is initialized with a
                            // null keystore and password, as on the missing-password path.
                            getKeyManagerFactory(SslServices.this).init( (KeyStore) null, null);
                        }
                    } catch (IllegalStateException rethrown) {
                        // IllegalStateExceptions already carry a readable message, so they are
                        // traced and rethrown as is. Every other Throwable is traced and wrapped
                        // with its stack trace text, including checked provider exceptions and
                        // ClassCastException.
                        traceLogger.text
                            (textTraceFlag,
                             className,
                             methodName,
                             PermStatics.stackTraceToString(rethrown));
                        throw rethrown;
                    } catch (Throwable t) {
                        traceLogger.text
                            (textTraceFlag,
                             className,
                             methodName,
                             PermStatics.stackTraceToString(t));
                        throw new IllegalStateException(
                                                        PermStatics.stackTraceToString(t));
                    }
                    return null;
                }
            });

        traceLogger.text(entryTraceFlag, className, methodName,
                         "Exiting " + methodName);
    }

    /**
     * Needs a fully constructed instance, because it reads both factories. Each call builds a new
     * context and passes null as the random source, so the provider default is used. Trace records
     * use the name getSSLContext.
     */
    SSLContext createSslContext() {
        SSLContext myContext = null;
        String     methodName = "getSSLContext";

        myContext = null;
        try {

            // The shared useNewProvider flag picks the context provider. Without it, the context
            // comes from whichever installed provider answers SSL first.
            if (isUseNewProvider()) {
                myContext = SSLContext.getInstance("SSL", "IBMJSSE");

            traceLogger.text(textTraceFlag, className, methodName,
                             "Using new provider");
            } else {
                myContext = SSLContext.getInstance("SSL");
                traceLogger.text(textTraceFlag, className, methodName,
                                 "Using old provider");
            }

            // The context draws its key managers and trust managers from this instance's
            // factories, which the constructor already initialized.
            myContext.init(getKeyManagerFactory(this).getKeyManagers(),
                           getTrustManagerFactory(this).getTrustManagers(),
                           null);

        } catch (Exception e) {
            traceLogger.text(textTraceFlag, className, methodName,
                             PermStatics.stackTraceToString(e));
            // Any failure, including a provider that does not offer SSL, is traced and then
            // wrapped with its stack trace text.
            throw new IllegalStateException(PermStatics.stackTraceToString(e));
        }

        return myContext;
    }

    /**
     * Invalidating the session stops later connections from resuming it; the socket's current
     * connection stays open. A null socket or null session only produces the trace records.
     */
    public static void resetInitState(SSLSocket s) {


        String methodName = "resetInitState";

        traceLogger.text(entryTraceFlag, className, methodName,
                         "Entering " + methodName);

        traceLogger.text(textTraceFlag, className, methodName,
                         "Attempting reset on SSLSession");

        if (s != null) {
            SSLSession session = s.getSession();
            if (session != null) {
                session.invalidate();
                traceLogger.text(textTraceFlag, className, methodName,
                                 "SSLSession invalidated");

            }
        }

        traceLogger.text(entryTraceFlag, className, methodName,
                         "Exiting " + methodName);
    }


    /**
     * Returns null when both arguments are null, and KeyStore.load treats a null stream as a
     * request for an empty keystore. When both are given, the file stream is opened after the URL
     * stream and is the one returned. Opening failures become IllegalStateException with a
     * localized message that leaves out the original cause.
     */
    private static InputStream openKeystoreStream(String url, String file) {
        InputStream in = null;
        if (url != null) {
            try {
                in = new URL(url).openStream();
            } catch (Exception illegalState) {
                throw new IllegalStateException(PermStatics.getMessage("Can't open URL keystore"));
            }
        }
        if (file != null) {
            try {
                    in = new FileInputStream(file);
            } catch (Exception illegalState) {
                throw new IllegalStateException(PermStatics.getMessage("Can't open FILE keystore"));
            }

        }
        return in;
    }

    /**
     * Each setter returns the value it assigns, the same way an assignment expression does.
     */
    static boolean setUseNewProvider(boolean v) {
        return(useNewProvider = v);
    }

    static PDJTraceLogger getTraceLogger() {
        return(traceLogger);
    }

    /**
     * These static accessors take the instance explicitly; the constructor passes SslServices.this
     * from inside its privileged action.
     */
    static TrustManagerFactory setTrustManagerFactory(final SslServices outerRef, final TrustManagerFactory factory) {
        return(outerRef.trustManagerFactory = factory);
    }
    
    static TrustManagerFactory getTrustManagerFactory(final SslServices outerRef) {
        return(outerRef.trustManagerFactory);
    }
    
    static boolean isUseNewProvider() {
        return(useNewProvider);
    }
    
    static KeyManagerFactory setKeyManagerFactory(final SslServices outerRef, final KeyManagerFactory factory) {
        return(outerRef.keyManagerFactory = factory);
    }
    
    /**
     * Package-level entry to openKeystoreStream, with the same null and failure behavior.
     */
    static InputStream openKeystore(String url, String file) {
        return openKeystoreStream(url, file);
    }
    
    static KeyManagerFactory getKeyManagerFactory(final SslServices outerRef) {
        return(outerRef.keyManagerFactory);
    }
}
