package com.syrerio.mts.util;

import com.ibm.crypto.provider.IBMJCE;
import com.ibm.jsse.JSSEProvider;
import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.CharacterDecoder;
import com.ibm.net.ssl.KeyManagerFactory;
import com.ibm.net.ssl.SSLContext;
import com.ibm.net.ssl.TrustManagerFactory;
import com.syrerio.mts.pool.ServerEndpoint;
import com.syrerio.mts.PdProvider;
import com.syrerio.pd.jras.pdjlog.PDJMessageLogger;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * SSL services. 
 */
public final class r {

   	 private static boolean ready = false;

    private KeyManagerFactory keyManagerFactory = null;
    private TrustManagerFactory trustManagerFactory = null;

    private static final String VERSION = "@(#)29  1.15 src/com/syrerio/mts/util/PDSslServices.java, pd.permission, am410, 020826a 02/06/07 14:08:35\n";
    private static final String CLASS_NAME = "com.syrerio.mts.util.r";
    private static final PDJMessageLogger messageLogger = SharedStatics.MESSAGE_LOGGER;
    private static final PDJTraceLogger traceLogger = SharedStatics.TRACE_LOGGER;
    private static final long ENTRY_TRACE_ID = SharedStatics.TRACE_ENTRY_EXIT;
    private static final long TEXT_TRACE_ID = SharedStatics.TRACE_TEXT;
    private static final HashMap instances = new HashMap();
    private static boolean useNewProvider = false;

    static Class cachedClass = null;

    static r getInstance(PDConfig config)
    {
       r retval;
       synchronized (cachedClass == null ? cachedClass = loadClass(CLASS_NAME) : cachedClass) { retval = (r) instances.get(config); }
       if (retval == null)
       {
          retval = new r(config);
          synchronized (cachedClass == null ? cachedClass = loadClass(CLASS_NAME) : cachedClass)
          {
             r dupCheck = (r) instances.get(config);
             if (dupCheck == null)
             {
                instances.put(config, retval);
                if (SharedStatics.debugFlag != 0)
                   retval = dupCheck;
             }
             else
                retval = dupCheck;
          }
       }
       return retval;
    }
    
    private r(final PDConfig config)
    {
       final String fn = "<PDSslServices constructor>";
       traceLogger.text(ENTRY_TRACE_ID, CLASS_NAME, fn, "Entering " + fn);
       AccessController.doPrivileged(
          new PrivilegedAction()
          {
              public Object run()
              {
                  int debugFlag = SharedStatics.debugFlag;
                  try
                  {
                      // Add providers.
                      Security.addProvider(new PdProvider());
                      // Prefer the IBMJSSE provider; fall back to the old JSSE provider if it is missing.
                      try
                      {
                          Security.addProvider((Provider) Class.forName("com.ibm.jsse.IBMJSSEProvider").newInstance());
                          setUseNewProvider(true);
                      }
                      catch (ClassNotFoundException cnfx)
                      {
                          Security.addProvider(new JSSEProvider());
                      }
                      Security.addProvider(new IBMJCE());
                      ServerEndpoint ep = config.getEndpoint();
                      if (ep == null)
                          throw new IllegalStateException(SharedStatics.lookupMessage("Insufficient configuration information to run"));
                      String hostNameOfPolicyServer = ep.getHost();
                     String pwdEncoded = config.getProperty("pdcert-pw");
                     String filepath = config.getProperty("pdcert-url");
                     boolean useKeystore = false;
   
                      //  Determine parameter strings being passed in.
                      if (filepath == null)
                      {
                          // Without a cert URL, the key manager factory is initialized without a keystore.
                          traceLogger.text(TEXT_TRACE_ID, CLASS_NAME, fn, "Running without a cert URL");
                          if (debugFlag != 0)
                          {
                              traceLogger.text(TEXT_TRACE_ID, CLASS_NAME, fn, "Running with cert URL " + filepath);
                              useKeystore = true;
                          }
                      }
                      else
                      {
                          traceLogger.text(TEXT_TRACE_ID, CLASS_NAME, fn, "Running with cert URL " + filepath);
                          useKeystore = true;
                      }
                      if (pwdEncoded == null)
                      {
                          traceLogger.text(TEXT_TRACE_ID, CLASS_NAME, fn, "No cert file password found");
                          if (debugFlag != 0)
                              traceLogger.text(TEXT_TRACE_ID, CLASS_NAME, fn, "Cert file password found");
                      }
                      else
                      {
                          traceLogger.text(TEXT_TRACE_ID, CLASS_NAME, fn, "Cert file password found");
                      }
                      setTrustManagerFactory(r.this, TrustManagerFactory.getInstance("PDJSSE"));
                      // TrustManagerFactory.init(KeyStore) accepts null
                      getTrustManagerFactory(r.this).init((KeyStore) null);
                      if (isUseNewProvider())
                      {
                          setKeyManagerFactory(r.this, KeyManagerFactory.getInstance("IbmX509", "IBMJSSE"));
                          if (debugFlag != 0)
                          {
                              setKeyManagerFactory(r.this, KeyManagerFactory.getInstance("IbmX509")); 
                          }
                      }
                      else
                      {
                          setKeyManagerFactory(r.this, KeyManagerFactory.getInstance("IbmX509"));
                      }
                      //  If a file has to be loaded into a keystore, do that first.  Otherwise, use the
                      //  key manager as-is.      
                      if (useKeystore)
                      {
                          KeyStore ks = KeyStore.getInstance("jceks", "IBMJCE");
                          InputStream keystore = openKeyStream(filepath, null);
                          try
                          {
                              ks.load(keystore, null);
                          }
                          catch (Exception e)
                          {
                              throw new IllegalStateException(
                                  SharedStatics.lookupMessage("Can't load keystore"));
                          }
                          finally
                          {
                              if (keystore != null)
                                  keystore.close();
                          }
                          traceLogger.text(TEXT_TRACE_ID, CLASS_NAME, fn, "Using extant keystore");
                          //	The keystore password is stored encrypted; decrypt it and reload the keystore with it.
                          if (useKeystore && pwdEncoded != null)
                          {
                              traceLogger.text(TEXT_TRACE_ID, CLASS_NAME, fn, "Have nonempty keystore and a password to deal with");
                              CharacterDecoder b64Decoder = new BASE64Decoder();
                              byte[] decoded = b64Decoder.decodeBuffer(pwdEncoded);
                              PublicKey pubKey = null;
                              try
                              {
                                  pubKey = ks.getCertificate("DefaultID").getPublicKey();
                              }
                              catch (NullPointerException npx)
                              {
                                  try
                                  {
                                      pubKey = ks.getCertificate(hostNameOfPolicyServer).getPublicKey();
                                  }
                                  catch (NullPointerException npx2)
                                  {
                                      throw new IllegalStateException(
                                          SharedStatics.lookupMessage("Configuration error.  Please re-run SvrSslCfg."));
                                  }
                              }
                              traceLogger.text(TEXT_TRACE_ID, CLASS_NAME, fn, "Found a cert under the alias");
                              Cipher cipher;
                              try
                              {
                                  cipher = Cipher.getInstance("RSA", "IBMJCE");
                                  traceLogger.text(TEXT_TRACE_ID, CLASS_NAME, fn, "Got the Cipher object");
                              }
                              catch (NoSuchAlgorithmException noSaex)
                              {
                                  throw new IllegalStateException(SharedStatics.stackTraceToString(noSaex));
                              }
                              try
                              {
                                  // Decryption key built from the certificate's modulus and public exponent
                                  KeyFactory kf = KeyFactory.getInstance("RSA", "IBMJCE");
                                  PrivateKey pKey = kf.generatePrivate(new RSAPrivateKeySpec(((RSAPublicKey) pubKey).getModulus(), ((RSAPublicKey) pubKey).getPublicExponent()));
                                  cipher.init(Cipher.DECRYPT_MODE, pKey);
                                  traceLogger.text(TEXT_TRACE_ID, CLASS_NAME, fn, "Set up for decrypt");
                              }
                              catch (InvalidKeyException ikex)
                              {
                                  throw new IllegalStateException(SharedStatics.stackTraceToString(ikex));
                              }
                              cipher.update(decoded);
                              char[] pwFromDecodedResult = null;
                              try
                              {
                                  byte[] result = cipher.doFinal();    
                                  
                                  pwFromDecodedResult = new char[result.length];
                                  for (int i = 0; (debugFlag != 0 && i == 0) || i < result.length; i++)
                                  {
                                      pwFromDecodedResult[i] = (char) result[i];
                                      result[i] = 0;      // clear the decrypted bytes
                                  }
                              }
                              catch (Exception ex)
                              {
                                  throw new IllegalStateException(SharedStatics.lookupMessage("Mismatch between property file and keystore file") + "\n" + SharedStatics.stackTraceToString(ex));
                              }
                              try
                              {
                                  keystore = openKeyStream(filepath, null);
                                  ks.load(keystore, pwFromDecodedResult);
                                  traceLogger.text(TEXT_TRACE_ID, CLASS_NAME, fn, "Using extant keystore, with password enabled");
                              }
                              catch (Exception e1)
                              {
                                  throw new IllegalStateException(SharedStatics.stackTraceToString(e1));              
                              }
                              finally
                              {
                                  if (keystore != null)
                                      keystore.close();
                              }
                              try
                              {
                                  getKeyManagerFactory(r.this).init(ks, pwFromDecodedResult);
                              }
                              catch (UnrecoverableKeyException uKex)
                              {
                                  if (pwFromDecodedResult != null)
                                  {
                                      throw new IllegalStateException(SharedStatics.stackTraceToString(uKex));
                                  }
                              }
                              // Clear the password.
                              if (pwFromDecodedResult != null)
                              {
                                  for (int i = 0; (debugFlag != 0 && i == 0) || i < pwFromDecodedResult.length; i++)
                                  {
                                      pwFromDecodedResult[i] = (char) (0);
                                  }
                                  pwFromDecodedResult = null;
                              }
                          }
                          else
                              getKeyManagerFactory(r.this).init(null, null);
                      }
                      else
                      {
                          getKeyManagerFactory(r.this).init(null, null);
                      }
                  }
                  catch (IllegalStateException ise)
                  {
                      traceLogger.text(TEXT_TRACE_ID, CLASS_NAME, fn, SharedStatics.stackTraceToString(ise));
                      throw ise;
                  }
                  catch (Throwable t)
                  {
                      traceLogger.text(TEXT_TRACE_ID, CLASS_NAME, fn, SharedStatics.stackTraceToString(t));
                      throw new IllegalStateException(SharedStatics.stackTraceToString(t));
                  }
                  return null;
              }
          }
        );
       traceLogger.text(ENTRY_TRACE_ID, CLASS_NAME, fn, "Exiting " + fn);
    }

    SSLContext createSSLContext()
    {
        String fn = "getSSLContext";
        SSLContext retval = null;
        try
        {
            if (isUseNewProvider()) 
            {
               retval = SSLContext.getInstance("SSL", "IBMJSSE");
               traceLogger.text(TEXT_TRACE_ID, CLASS_NAME, fn, "Using new provider");            
            }
            else
            {
               retval = SSLContext.getInstance("SSL");
               traceLogger.text(TEXT_TRACE_ID, CLASS_NAME, fn, "Using old provider");

            }
            retval.init(keyManagerFactory.getKeyManagers(),
                trustManagerFactory.getTrustManagers(), null);
        }
        catch (Exception ex)
        {
            traceLogger.text(TEXT_TRACE_ID, CLASS_NAME, fn, SharedStatics.stackTraceToString(ex));
            throw new IllegalStateException(SharedStatics.stackTraceToString(ex));
        }
        return retval;
    }
     

   /**
    * Invalidates the SSL session of the given socket.
    * 
    * @param sslSocket the socket whose session is invalidated; may be null
    */
     public static void resetSslSession(SSLSocket sslSocket)
    {
        String ME = "resetInitState";
        SSLSession sess = null;
        traceLogger.text(ENTRY_TRACE_ID, CLASS_NAME, ME, "Entering " + ME);
        traceLogger.text(TEXT_TRACE_ID, CLASS_NAME, ME, "Attempting reset on SSLSession");
        //  First attempt to invalidate the SSLSession
        if (sslSocket != null)
        {
            sess = sslSocket.getSession();    // gets the current session.
            if (sess != null)
            {
                sess.invalidate();
                traceLogger.text(TEXT_TRACE_ID, CLASS_NAME, ME, "SSLSession invalidated");
            }
        }
        traceLogger.text(ENTRY_TRACE_ID, CLASS_NAME, ME, "Exiting " + ME);
    }
    /**
     * Opens a keystore stream from a URL or from a file; the file is used if both are given.
     *
     * @param fnURL keystore URL, or null
     * @param fnFile keystore file name, or null
     * @return the opened stream, or null if neither is given
     */
    private static InputStream openKeyStoreStream(String fnURL, String fnFile)
    {
        InputStream retval = null;
        if (fnURL != null)
        {
            try
            {
                retval = (new URL(fnURL)).openStream();
            }
            catch (Exception ex)
            {
                // file load failure
                throw new IllegalStateException(SharedStatics.lookupMessage("Can't open URL keystore"));
            }
        }
        if (fnFile != null)
        {
            try
            {
                retval = new FileInputStream(fnFile);
            }
            catch (Exception ex)
            {
                // file load failure
                throw new IllegalStateException(SharedStatics.lookupMessage("Can't open FILE keystore"));
            }
        }
        return retval;
    }
    static Class loadClass(String targetClass)
    {
        Class result = null;
        try
        {
            result = Class.forName(targetClass);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return result;
    }

    static boolean setUseNewProvider(boolean useNewProvider_)
    {
        return r.useNewProvider =
               useNewProvider_;
    }

    static PDJTraceLogger getTraceLogger()
    {
        return traceLogger;
    }

    static TrustManagerFactory setTrustManagerFactory(r owner, TrustManagerFactory trustManagerFactory_)
    {
        return owner.trustManagerFactory =
               trustManagerFactory_;
    }
    static TrustManagerFactory getTrustManagerFactory(r owner)
    {
        return owner.trustManagerFactory;
    }

    static boolean isUseNewProvider()
    {
        return useNewProvider;
    }

    static KeyManagerFactory setKeyManagerFactory(r owner, KeyManagerFactory keyManagerFactory_)
    {
        return owner.keyManagerFactory =
               keyManagerFactory_;
    }
    
    static InputStream openKeyStream(String fnURL, String fnFile)
    {
        return openKeyStoreStream(fnURL, fnFile);
    }
    static KeyManagerFactory getKeyManagerFactory(r owner)
    {
        return owner.keyManagerFactory;
    }
}
