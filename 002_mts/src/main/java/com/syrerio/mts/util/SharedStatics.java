/*
 * Central holder of protocol constants, the process-wide message and trace loggers, and the
 * message bundle that other classes read statically. Class loading first registers a shutdown
 * hook, then builds the loggers, copying each into a private mutable field, and then loads the
 * bundle. The hook and finalize both return the mutable copies to PDJLogManager and set them to
 * null, so whichever runs second finds nulls and returns nothing again; the public final logger
 * fields keep their references. Message lookups fall back to the message id itself whenever there
 * is no bundle or no entry.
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

public class SharedStatics {

	//
	//  Program constants.
	//
    public static final int LEVEL_NONE = 0;
	public static final int LEVEL_MAX = 2;
	
	public static final int STATE_INIT = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_AUTHENTICATING = 3;
	public static final int STATE_READY = 4;
	public static final int STATE_CLOSING = 5;
	public static final int STATE_CLOSED = 6;
	
	
	 //
	 //	 Constants.
	 //
	 public static final short PROTOCOL_VERSION = 2;
	 
	 public static final byte HEADER_SIZE = 4;
	 public static final byte MAGIC_SIZE = 0x4;
	 /**
	  * Both magic arrays are MAGIC_SIZE (4) bytes long, start with HEADER_SIZE, and differ only in
	  * their second byte, 1 versus 2.
	  */
	 public static final byte[] MAGIC_V1 = { HEADER_SIZE, 1, -84, -36 };
	 public static final byte[] MAGIC_V2 = { HEADER_SIZE, 2, -84, -36 };
    
    public static final int ERROR_SESSION_EXPIRED = 275063019;
    public static final int ERROR_NO_CLIENT_CREDENTIAL = 320938097;
    public static final int ERROR_CONFIGURATION = 268808970;
	 public static final int ERROR_UNKNOWN_CERTIFICATE_USER = 320938186;
	 public static final int ERROR_CONNECTION = 268808964;
	 public static final int ERROR_INTERNAL = 111365;
	 public static final int ERROR_ACCOUNT_DISABLED = 17694720;
	 public static final int ERROR_INCORRECT_PASSWORD = 16908288;
	 public static final int ERROR_PASSWORD_EXPIRED = 17039360;
	 public static final int ERROR_UNKNOWN_USER = 17367040;
	        

	 public static final short OP_AUTHN_INIT = 1;
	 public static final short OP_AUTHN_PASSWORD = 2;
    public static final short OP_AUTHN_CERT = 3;
	 public static final short OP_AUTHN_SINGLETON = 5;
	 
	 
	 public static final short OP_INIT = 512;
	 public static final short OP_SIGN_CERTIFICATE = 770;
	 public static final short OP_CHECK_REPLY = 771;
	 public static final short OP_QUERY = 772;
	 public static final short OP_QUERY_REPLY = 773;
	 public static final short OP_NOTIFY = 774;
	 public static final short OP_POLICY = 1024;
	 public static final short OP_POLICY_REPLY = 1025;
	 public static final short OP_PROXY_GET_CREDS = 1281;
	 public static final short OP_PROXY_AUTHENTICATE = 1282;
	 public static final short OP_AUTHZ_CHECK = 1284;
	 public static final short OP_ADD_GROUPS = 1285;
	 public static final short OP_GET_ENTITLEMENTS = 1286;
	 
	 

	 /**
	  * A negative opcode, distinct from every operation code above, all of which are positive.
	  */
	 public static final short OP_NONE = -1;
	 
	 
	 
	 /**
	  * Integer constants.
	  */
	 public static final int STATUS_OK = 0;
	 /**
	  * STATUS_OK and RESULT_SUCCESS share the value 0, and RESULT_FAILURE is 1.
	  */
	 public static final int RESULT_SUCCESS = 0;
	 public static final int RESULT_FAILURE = 1;


	 

	     static {
	    	  //-------------------------------------------------------------
	   	   //  Register a shutdown hook that releases the loggers.
	   	   //-------------------------------------------------------------	  
	   	   final Runtime runtime = Runtime.getRuntime();
	   	   // runtime, runtimeClass and threadClass are final so that the anonymous privileged
	   	   // action below can capture them.
	   	   final Class runtimeClass = runtime.getClass();
	   	   final Class threadClass = Thread.class;
	   	   AccessController.doPrivileged(
	   	       new PrivilegedAction()
	   	       {
	   	           public Object run()
	   	           {
	   	               try
	   	               {
	   	                   // addShutdownHook(Thread) is looked up and invoked reflectively; any
	   	                   // exception from lookup, access or invocation is swallowed, so class
	   	                   // initialization still completes and logger release is left to
	   	                   // finalize.
	   	                   Method addHookMethod = runtimeClass.getMethod("addShutdownHook", threadClass);
	   	                   // ShutdownHook is an inner class, so it needs an enclosing instance,
	   	                   // which the package-private constructor supplies here.
	   	                   addHookMethod.invoke(runtime, new Object[] { new SharedStatics().new ShutdownHook() });
	   	               }
	   	               catch (Exception e)
	   	               {
	   	                   // registration failed, ignore
	   	               }
	   	               return null;
	   	           }
	   	       }
	   	   );
	   	   //============================================================	   	   
	     }
	 
	 /**
	  * The JVM runs this thread once at shutdown; it releases the loggers through the static
	  * accessors rather than through the fields directly.
	  */
	 class ShutdownHook extends Thread
	 {
	     String ME;

	     ShutdownHook()
	     {
	          super();
	          ME = "PDIStatics$Hook";
	     }

	     public void run()
	     {
	    	  String fn = "run";
	    	  
	          if (SharedStatics.getTraceLogger() != null)
	               SharedStatics.getTraceLogger().text(SharedStatics.TRACE_TEXT, ME, fn, "Entered");
	          if (SharedStatics.getMessageLogger() != null)
	               PDJLogManager.returnPDJObject(SharedStatics.getMessageLogger());
	          // Setting the field to null after returning the logger makes a later finalize or
	          // hook run skip the return, because both check for null first.
	          SharedStatics.setMessageLogger(null);
	          if (SharedStatics.getTraceLogger() != null)
	               PDJLogManager.returnPDJObject(SharedStatics.getTraceLogger());
	          SharedStatics.setTraceLogger(null);
	     }
	 }
 private static final String VERSION_STRING = "@(#)76  1.10 src/com/syrerio/mts/util/PDIStatics.java, pd.permission, am410, 020826a 02/06/03 14:08:54\n";
 private static final String CLASS_NAME = "com.syrerio.mts.util.l";
   /**
    * True only when the system property PDSUPERSPY holds "true", ignoring case; the property is
    * read inside a privileged action so the check uses this class's own permissions.
    */
   public static final boolean SUPER_SPY_ENABLED =
       ((Boolean) AccessController
        .doPrivileged(new PrivilegedAction() {
                               public Object run() {
                                   return new Boolean(Boolean.getBoolean("PDSUPERSPY"));
                               } } )).booleanValue();
 public static final PDJMessageLogger MESSAGE_LOGGER =
   com.syrerio.pd.jras.pdjlog.PDJLogManager.getPDJMessageLogger();
 /**
  * Mutable copies of the final loggers; only these are cleared at shutdown, while MESSAGE_LOGGER
  * and TRACE_LOGGER keep their original references.
  */
 private static PDJMessageLogger messageLogger = MESSAGE_LOGGER;
 public static final PDJTraceLogger TRACE_LOGGER =
   com.syrerio.pd.jras.pdjlog.PDJLogManager.getPDJTraceLogger("PDJtsTraceLogger");
 private static PDJTraceLogger traceLogger = TRACE_LOGGER;
public static final long TRACE_MIN = 257698037760L;
public static final long TRACE_BASIC = 1082331758592L;
public static final long TRACE_ENTRY_EXIT = 4380866641920L;
public static final long TRACE_TEXT = 8778913153024L;
 /**
  * Stays null if PDHOME/nls/java cannot be translated, turned into a URL, or has no matching
  * bundle; lookups then return message ids unchanged.
  */
 public static final ResourceBundle MESSAGES =
   (ResourceBundle) AccessController.doPrivileged(
     new PrivilegedAction() {
       public Object run()
       {
         ResourceBundle retval = null;
         try
         {
           URL[] url = { PermUtil.translateFileName("PDHOME/nls/java").toURL() };

           // Use the default locale
           retval = ResourceBundle.getBundle("com.syrerio.mts.util.PDPermResource",
               Locale.getDefault(),
               new URLClassLoader(url));
         }
         catch (Exception e)
         {
           // TRACE_LOGGER is declared above this field, so it is already set when this catch runs
           // during static initialization.
           TRACE_LOGGER.text(TRACE_TEXT, CLASS_NAME, "<static initializer>",
               "Could not locate message bundle: " + e.getMessage());
         }
         return retval;
       }
     });
 /**
  * Public and mutable; the SSL services code reads it, and a non-zero value changes its instance
  * caching and its keystore branches.
  */
 public static int debugFlag = 0;
 /**
  * Returns the bundle's text for msgId, or msgId itself when bundleIn is null or the key is
  * missing; for example, lookupMessage("Can't load keystore") with a null MESSAGES returns "Can't
  * load keystore".
  */
 public static String lookupMessageIn(ResourceBundle bundleIn, String msgId)
 {
   String methodName = "getStringWD";
   String retMsg = null;
   try
   {
     // Use Selected Resource Bundle
     retMsg = bundleIn == null ? msgId : bundleIn.getString(msgId);
   }
   catch (MissingResourceException mre)
   {
     TRACE_LOGGER.text(TRACE_TEXT, CLASS_NAME, methodName,
                       "Couldn't locate msg text for: " + msgId);
     // A missing key is traced and not rethrown, so callers that build exception messages get the
     // id as text instead of an exception.
     retMsg = msgId;
   }
   return retMsg;
 }
 public static String lookupMessage(String msgId)
 {
   return lookupMessageIn(MESSAGES, msgId);
 }
 /**
  * Captures the full stack trace, including causes, as printStackTrace writes it; the SSL code
  * puts this text into IllegalStateException messages and trace output. A null throwable throws
  * NullPointerException.
  */
 public static String stackTraceToString(Throwable throwable)
 {
   StringWriter sw = new StringWriter();
   throwable.printStackTrace(new PrintWriter(sw));
   return sw.toString();
 }
 /**
  * Uses the same release steps as the shutdown hook, with the same null checks, so a second run
  * does nothing.
  */
 protected void finalize()
 {
   String fn = "finalize";
   if (traceLogger != null)
     traceLogger.text(TRACE_TEXT, CLASS_NAME, fn, "Entered");
   if (messageLogger != null)
     com.syrerio.pd.jras.pdjlog.PDJLogManager.returnPDJObject(messageLogger);
   messageLogger = null;
   if (traceLogger != null)
     com.syrerio.pd.jras.pdjlog.PDJLogManager.returnPDJObject(traceLogger);
   traceLogger = null;
 }

/**
 * Package-private; the static initializer uses an instance only as the enclosing object for
 * ShutdownHook.
 */
SharedStatics()
 {
 }
 static PDJTraceLogger getTraceLogger()
 {
   return traceLogger;
 }
 static PDJMessageLogger getMessageLogger()
 {
   return messageLogger;
 }
 /**
  * Setters return the value just assigned; the hook passes null to clear a field.
  */
 static PDJMessageLogger setMessageLogger(PDJMessageLogger messageLogger_)
 {
   return SharedStatics.messageLogger =
          messageLogger_;
 }
 static PDJTraceLogger setTraceLogger(PDJTraceLogger traceLogger_)
 {
   return SharedStatics.traceLogger =
          traceLogger_;
 }
}
