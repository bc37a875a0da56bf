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
    public static final int NO_FLAGS = 0;
	public static final int FLAG_TWO = 2;
	
	public static final int MODE_NONE = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;
	public static final int MODE_FOUR = 4;
	public static final int MODE_FIVE = 5;
	public static final int MODE_SIX = 6;
	
	
	 //
	 //	 Constants.
	 //
	 public static final short SHORT_TWO = 2;
	 
	 public static final byte BYTE_FOUR = 4;
	 public static final byte BYTE_FOUR_ALT = 0x4;
	 public static final byte[] HEADER_V1 = { BYTE_FOUR, 1, -84, -36 };
	 public static final byte[] HEADER_V2 = { BYTE_FOUR, 2, -84, -36 };
    
    public static final int LARGE_CODE_J = 275063019;
    public static final int LARGE_CODE_K = 320938097;
    public static final int LARGE_CODE_L = 268808970;
	 public static final int LARGE_CODE_M = 320938186;
	 public static final int LARGE_CODE_N = 268808964;
	 public static final int LARGE_CODE_O = 111365;
	 public static final int LARGE_CODE_P = 17694720;
	 public static final int LARGE_CODE_Q = 16908288;
	 public static final int LARGE_CODE_R = 17039360;
	 public static final int LARGE_CODE_S = 17367040;
	        

	 public static final short SHORT_ONE = 1;
	 public static final short SHORT_TWO_B = 2;
    public static final short SHORT_THREE = 3;
	 public static final short SHORT_FIVE = 5;
	 
	 
	 public static final short CODE_512 = 512;
	 public static final short CODE_770 = 770;
	 public static final short CODE_771 = 771;
	 public static final short CODE_772 = 772;
	 public static final short CODE_773 = 773;
	 public static final short CODE_774 = 774;
	 public static final short CODE_1024 = 1024;
	 public static final short CODE_1025 = 1025;
	 public static final short CODE_1281 = 1281;
	 public static final short CODE_1282 = 1282;
	 public static final short CODE_1284 = 1284;
	 public static final short CODE_1285 = 1285;
	 public static final short CODE_1286 = 1286;
	 
	 

	 public static final short CODE_NEG_ONE = -1;
	 
	 
	 
	 /**
	  * Integer constants.
	  */
	 public static final int INT_ZERO_G = 0;
	 public static final int INT_ZERO_H = 0;
	 public static final int INT_ONE = 1;


	 

	     static {
	    	  //-------------------------------------------------------------
	   	   //  Register a shutdown hook that releases the loggers.
	   	   //-------------------------------------------------------------	  
	   	   final Runtime r = Runtime.getRuntime();
	   	   final Class t = r.getClass();
	   	   final Class u = Thread.class;
	   	   AccessController.doPrivileged(
	   	       new PrivilegedAction()
	   	       {
	   	           public Object run()
	   	           {
	   	               try
	   	               {
	   	                   Method m = t.getMethod("addShutdownHook", u);
	   	                   m.invoke(r, new Object[] { new SharedStatics().new ShutdownHook() });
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
	               SharedStatics.getTraceLogger().text(SharedStatics.LONG_BD, ME, fn, "Entered");
	          if (SharedStatics.getMessageLogger() != null)
	               PDJLogManager.returnPDJObject(SharedStatics.getMessageLogger());
	          SharedStatics.setMessageLogger(null);
	          if (SharedStatics.getTraceLogger() != null)
	               PDJLogManager.returnPDJObject(SharedStatics.getTraceLogger());
	          SharedStatics.setTraceLogger(null);
	     }
	 }
 private static final String VERSION_STRING = "@(#)76  1.10 src/com/syrerio/mts/util/PDIStatics.java, pd.permission, am410, 020826a 02/06/03 14:08:54\n";
 private static final String CLASS_NAME = "com.syrerio.mts.util.l";
   public static final boolean SUPER_SPY_ENABLED =
       ((Boolean) AccessController
        .doPrivileged(new PrivilegedAction() {
                               public Object run() {
                                   return new Boolean(Boolean.getBoolean("PDSUPERSPY"));
                               } } )).booleanValue();
 public static final PDJMessageLogger MESSAGE_LOGGER =
   (PDJMessageLogger) com.syrerio.pd.jras.pdjlog.PDJLogManager.getPDJMessageLogger();
 private static PDJMessageLogger messageLogger = MESSAGE_LOGGER;
 public static final PDJTraceLogger TRACE_LOGGER =
   (PDJTraceLogger) com.syrerio.pd.jras.pdjlog.PDJLogManager.getPDJTraceLogger("PDJtsTraceLogger");
 private static PDJTraceLogger traceLogger = TRACE_LOGGER;
public static final long LONG_BA = 257698037760L;
public static final long LONG_BB = 1082331758592L;
public static final long LONG_BC = 4380866641920L;
public static final long LONG_BD = 8778913153024L;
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
           TRACE_LOGGER.text(LONG_BD, CLASS_NAME, "<static initializer>",
               "Could not locate message bundle: " + e.getMessage());
         }
         return retval;
       }
     });
 public static int debugFlag = 0;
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
     TRACE_LOGGER.text(LONG_BD, CLASS_NAME, methodName,
                       "Couldn't locate msg text for: " + msgId);
     retMsg = msgId;
   }
   return retMsg;
 }
 public static String lookupMessage(String msgId)
 {
   return lookupMessageIn(MESSAGES, msgId);
 }
 public static String stackTraceToString(Throwable throwable)
 {
   StringWriter sw = new StringWriter();
   throwable.printStackTrace(new PrintWriter(sw));
   return sw.toString();
 }
 protected void finalize()
 {
   String fn = "finalize";
   if (traceLogger != null)
     traceLogger.text(LONG_BD, CLASS_NAME, fn, "Entered");
   if (messageLogger != null)
     com.syrerio.pd.jras.pdjlog.PDJLogManager.returnPDJObject(messageLogger);
   messageLogger = null;
   if (traceLogger != null)
     com.syrerio.pd.jras.pdjlog.PDJLogManager.returnPDJObject(traceLogger);
   traceLogger = null;
 }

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
