/*
 * Holds the shared constants and logging handles for the permission client: trace masks,
 * connection states, protocol opcodes, and status and error codes. At class load it gets the
 * message and trace loggers, reads the PDSUPERSPY flag, loads the localized message bundle and
 * registers a shutdown hook. Field initializers run in textual order, so the trace logger already
 * exists when the bundle loader may need to trace a failure. getMessage resolves text through that
 * bundle and falls back to the key itself. The loggers are released through the same mutable
 * reference fields, either by the shutdown hook or by finalize.
 */
package com.syrerio.mts.util;

import com.syrerio.pd.jras.pdjlog.PDJLogManager;
import com.syrerio.pd.jras.pdjlog.PDJMessageLogger;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;
import com.syrerio.pd.jutil.PermUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class PermStatics {
    
    private final static String           sourceId =
        "@(#)76  1.10 src/com/syrerio/mts/util/PDIStatics.java, pd.permission, am410, 020826a 02/06/03 14:08:54\n";

    private final static String           className        =
        "com.syrerio.mts.util.l";

    public  final static PDJMessageLogger messageLogger = PDJLogManager
      .getPDJMessageLogger();
    /**
     * Other classes log through the public final loggers. finalize and the shutdown hook hand the
     * private Ref copies back to PDJLogManager and then clear them. After release, the finals
     * still point at the returned objects.
     */
    private static PDJMessageLogger messageLoggerRef  = messageLogger;

    public  final static PDJTraceLogger   traceLogger = PDJLogManager
        .getPDJTraceLogger("PDJtsTraceLogger");
    private static PDJTraceLogger   traceLoggerRef  = traceLogger;

    /**
     * SslServices reads this when it builds its SSL factories: zero selects its normal path, and
     * any other value takes its alternative branches.
     */
    static public int            debugFlag;

    // Trace masks:

    static public final long     TRACE_MIN        = 0x0000003C00000000L;
    /**
     * Each mask holds every bit of the one before it, so each wider mask is a superset of the
     * narrower ones. For example, TRACE_BASIC & TRACE_MIN equals TRACE_MIN, because 0xFC & 0x3C is
     * 0x3C in the upper word.
     */
    static public final long     TRACE_BASIC      = 0x000000FC00000000L;
    static public final long     TRACE_ENTRY_EXIT = 0x000003FC00000000L;
    static public final long     TRACE_TEXT       = 0x000007FC00000000L;

    static public final int      LEVEL_NONE         = 0;
    static public final int      LEVEL_MAX       = 2;
    static public final int      STATE_INIT     = 0;
    static public final int      STATE_CONNECTING        = 1;
    static public final int      STATE_CONNECTED        = 2;
    static public final int      STATE_AUTHENTICATING        = 3;

    static public final int      STATE_READY        = 4;
    static public final int      STATE_CLOSING       = 5;
    static public final int      STATE_CLOSED  = 6;
    static public final short    PROTOCOL_VERSION  = 2;
   static public final byte     HEADER_SIZE     = 4;
   /**
    * MAGIC_SIZE matches the length of each four-element marker array below.
    */
   static public final byte     MAGIC_SIZE     = 4;
   static public final byte[]   MAGIC_V1         =
         {(byte) 0x04, (byte) 0x01, (byte) 0xAC, (byte) 0xDC };
   static public final byte[]   MAGIC_V2         =
         {(byte) 0x04, (byte) 0x02, (byte) 0xAC, (byte) 0xDC };

    static public final short    OP_AUTHN_INIT     = 1;
    static public final short    OP_AUTHN_PASSWORD   = 2;
    static public final short    OP_AUTHN_CERT   = 3;
    static public final short    OP_AUTHN_SINGLETON    = 5;

    static public final short    OP_INIT      = 0x0200;
    static public final short    OP_SIGN_CERTIFICATE  = 0x0302;
    static public final short    OP_CHECK_REPLY  = 0x0303;
    static public final short    OP_QUERY  = 0x0304;
    static public final short    OP_QUERY_REPLY = 0x0305;
    static public final short    OP_NOTIFY   = 0x0306;

    static public final short    OP_POLICY  = 0x0400;
    static public final short    OP_POLICY_REPLY   = 0x0401;

    static public final short    OP_PROXY_GET_CREDS  = 0x0501;
    static public final short    OP_PROXY_AUTHENTICATE  = 0x0502;
    static public final short    OP_AUTHZ_CHECK  = 0x0504;
    static public final short    OP_ADD_GROUPS  = 0x0505;
    static public final short    OP_GET_ENTITLEMENTS  = 0x0506;


    /**
     * No other opcode here uses -1, so it can mark the absence of an operation.
     */
    static public final short    OP_NONE   = -1;

    /**
     * STATUS_OK and RESULT_SUCCESS share the value 0, so a comparison against either gives the
     * same answer.
     */
    static public final int      STATUS_OK     = 0;
    static public final int      RESULT_SUCCESS       = 0;
    static public final int      RESULT_FAILURE        = 1;

    static public final int      ERROR_SESSION_EXPIRED   = 0x106520eb;
    static public final int      ERROR_NO_CLIENT_CREDENTIAL        = 0x13212071;
    static public final int      ERROR_CONFIGURATION        = 0x1005b30a;
    static public final int      ERROR_UNKNOWN_CERTIFICATE_USER        = 0x132120ca;
    static public final int      ERROR_CONNECTION         = 0x1005b304;
    static public final int      ERROR_INTERNAL       = 0x0001b305;
    static public final int      ERROR_ACCOUNT_DISABLED   = 0x010e0000;
    static public final int      ERROR_INCORRECT_PASSWORD    = 0x01020000;
    static public final int      ERROR_PASSWORD_EXPIRED    = 0x01040000;
    static public final int      ERROR_UNKNOWN_USER  = 0x01090000;

    // Set by the PDSUPERSPY system property
    static public final boolean SUPERSPY_ENABLED = ((Boolean)
            AccessController.doPrivileged(new PrivilegedAction() {
                    // This runs inside doPrivileged so the property read uses this class's
                    // permissions, not those of whoever triggers class loading. Boolean.getBoolean
                    // is true only when the property equals "true", ignoring case, so an absent
                    // property leaves the flag false.
                    public Object run() {
                        return new Boolean(Boolean.getBoolean("PDSUPERSPY"));
                    }
                })).booleanValue();

     /**
      * This is loaded once at class initialization. It stays null if the directory cannot be
      * resolved or the bundle is not found, and then getMessage returns keys unchanged.
      */
     static public final ResourceBundle   messageBundle =
         (ResourceBundle) AccessController.doPrivileged(
           new PrivilegedAction() {
                public Object run() {
                    ResourceBundle result = null;
                    try {
                        // The bundle is looked up for the default locale through a class loader
                        // rooted at the path PermUtil derives from PDHOME/nls/java.
                        URL[] url = new URL[] {
                            PermUtil.translateFileName("PDHOME/nls/java").toURL()};
                        result =  ResourceBundle.getBundle(
                            "com.syrerio.mts.util.PDPermResource",
                            Locale.getDefault(), new URLClassLoader(url));
                    } catch (Exception e) {
                        // traceLogger is declared above this field, so it is already set when this
                        // fallback runs.
                        traceLogger.text(TRACE_TEXT,
                                         className,
                                         "<static initializer>",
                                         "Could not locate message bundle: " + e.getMessage());
                    }
                                    
                    return result;
                }
            });

    static {


        // The privileged action below captures these locals to look up and call
        // addShutdownHook(Thread) on the current Runtime.
        Runtime rtm = Runtime.getRuntime();
        Class runtimeClass = rtm.getClass();
        Class threadClass = Thread.class;

        // The shutdown hook is registered through reflection; any failure is ignored.

        AccessController.doPrivileged (
            new PrivilegedAction() {
                public Object run() {
                    try {
                        Method hookMethod =
                            runtimeClass.getMethod("addShutdownHook",
                                    new Class[] { threadClass });

                        // The hook gets a new PermStatics instance as its owner, so that instance
                        // stays reachable for as long as the hook is registered.
                        hookMethod.invoke(rtm,
                            new Object[] { new ShutdownHook(new PermStatics()) } );

                    } catch (Exception ignoree) {}
                    return null;
                }
            });
    }

    // Static methods

    public static String getMessage(ResourceBundle bundle, String key) {
        String methodName = "getStringWD";
        String resultString = null;
        // A null bundle or a missing key both yield the key itself, so a non-null key always gives
        // a non-null string. For example, getMessage("Can't load keystore") with no bundle returns
        // that same text.
        if (bundle == null) return key;
        try {
            resultString = bundle.getString(key);
        } catch (MissingResourceException ignoree) {
            // Only the missing-key case is traced, under the name getStringWD.
            traceLogger.text(
                               TRACE_TEXT,
                               className, methodName,
                               "Couldn't locate msg text for: " + key);
            resultString = key;
        }
        return resultString;
    }
    
    /**
     * This uses the class-wide bundle, which is null if loading failed.
     */
    public static String getMessage(String key) {
        return getMessage(messageBundle, key);
    }


    /**
     * Returns the text printStackTrace would write, including any cause chain, so it can be
     * embedded in trace records and exception messages.
     */
    public static String stackTraceToString(Throwable inp) {
        StringWriter    out = new StringWriter();
        PrintWriter     wout = new PrintWriter(out);

        inp.printStackTrace(wout);

        return out.toString();
    }

    // Misc methods

    protected void finalize() {
        final String methodName = "finalize";

        // finalize and ShutdownHook.run share the Ref fields and both test for null before
        // returning a logger. If they run one after the other, the second finds the fields cleared
        // and does not return the loggers again.
        if (traceLoggerRef != null) {
            traceLoggerRef.text(TRACE_TEXT,
                                className, methodName,
                                "Entered");
        }
        if (messageLoggerRef != null) {
            PDJLogManager.returnPDJObject(messageLoggerRef);
        }
        messageLoggerRef = null;
        if (traceLoggerRef != null) {
            PDJLogManager.returnPDJObject(traceLoggerRef);
        }
        traceLoggerRef = null;
    }

    /**
     * This thread is registered with Runtime.addShutdownHook so the shared loggers go back to
     * PDJLogManager when the JVM shuts down.
     */
    static class ShutdownHook
        extends
            Thread {

        String hookName;
        private final PermStatics owner;

        ShutdownHook(PermStatics owner) {
            this.owner = owner;
            // hookName is passed as the class name in this hook's trace record.
            hookName = "PDIStatics$Hook";
        }

        public void run() {
            final String methodName = "run";
            // This logs before releasing anything, so the trace logger is still live. It goes
            // through the package-private accessors, which read and write the same Ref fields
            // finalize uses.
            if (PermStatics.getTraceLogger() != null) {
                PermStatics.getTraceLogger().text(TRACE_TEXT,
                                            hookName, methodName,
                                            "Entered");
            }
            if (PermStatics.getMessageLogger() != null) {
                PDJLogManager.returnPDJObject(PermStatics.getMessageLogger());
            }
            // Both references are cleared even if they were already null, so both getters return
            // null from then on.
            PermStatics.setMessageLogger(null);
            if (PermStatics.getTraceLogger() != null) {
                PDJLogManager.returnPDJObject(PermStatics.getTraceLogger());
            }
            PermStatics.setTraceLogger(null);
        }
    }

    /**
     * Private, so instances are only created inside this class, as the shutdown hook's owner.
     */
    private  PermStatics() {
    }
    
    /**
     * These accessors work on the mutable Ref fields, not the public finals, so they return null
     * once either release path has run.
     */
    static PDJTraceLogger getTraceLogger() {
        return(traceLoggerRef);
    }
    
    static PDJMessageLogger getMessageLogger() {
        return(messageLoggerRef);
    }
    
    static PDJMessageLogger setMessageLogger(final PDJMessageLogger log) {
        return(messageLoggerRef = log);
    }
    
    static PDJTraceLogger setTraceLogger(final PDJTraceLogger log) {
        return(traceLoggerRef = log);
    }
}
