/*
 * Decodes the reply to an authorization check as a three-element DER sequence: an integer version,
 * an encoded attribute set and an integer result code. The base constructor parses the header and
 * strips the payload first. The attribute set is then rebuilt by reflection through the PDAttrs
 * constructor that takes a byte array. No payload gives result code 0, and malformed DER is traced
 * and leaves the defaults. A wrong element count or any failure while building the attributes
 * throws IllegalStateException.
 */
package com.syrerio.mts.responses;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.PDAttrs;
import com.syrerio.mts.cmds.AuthCmd;
import com.syrerio.mts.util.SharedStatics;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;

import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * AuthznCheckRsp
 * 
 * The response data is a DER sequence of three values:
 * 		the version (integer),
 * 		the encoded PDAttrs,
 * 		the result code (integer)
 */

public class AuthznCheckResponse extends AuthResponse {
	/**
	 * Keeps 1 unless the sequence decodes, in which case it holds the sequence's first integer.
	 */
	int version = 1;
	PDAttrs attributes;
	/**
	 * -1 after a DER decoding failure, 0 when there was no payload, otherwise the third element.
	 */
	int resultCode = -1;

    private static final String sccsId =
    "@(#)74  1.2 src/com/syrerio/mts/responses/AuthznCheckRsp.java, pd.permission, am410, 020826a 01/10/26 17:55:19\n";
    private static final String loggerName = "com.syrerio.mts.a.d";
    private static final PDJTraceLogger traceLogger =
        SharedStatics.TRACE_LOGGER;
    private static final long entryExitTraceId = SharedStatics.TRACE_ENTRY_EXIT;
    private static final long dataTraceId = SharedStatics.TRACE_TEXT;

    public AuthznCheckResponse(byte[] raw, AuthCmd context) {
        super (raw, context);
        final String methodName = "<AuthznCheckRsp constructor>";
        traceLogger.text(entryExitTraceId, 
                          loggerName,
                          methodName,
                          "Entering " + methodName);  
        byte[] data = getResponseData();
        
        if (data == null) {
            resultCode = 0;
        }
        if (data != null || AuthResponse.passCount != 0) { 
            DerValue[] values;
            try { 
                values = new DerInputStream(data).getSequence(3);
                if (values.length == 3) {
                    version = values[0].getInteger().intValue();
                    Class clazz;
                    // PDAttrs is built through its non-public byte[] constructor
                    try {
                        // Loads and initializes the class through this class's own loader; the
                        // constructor is then looked up by the array's runtime class, byte[].
                        clazz = Class.forName("com.syrerio.mts.PDAttrs",
                                              true,
                                              getClass().getClassLoader());
                        // toByteArray yields the element's complete DER encoding, tag and length
                        // included, and that encoding is what the constructor receives.
                        byte[] b = values[1].toByteArray();
                        Constructor c = clazz.getDeclaredConstructor(
                                               b.getClass());
                        c.setAccessible(true);
                        attributes = 
                            (PDAttrs) c.newInstance(new Object[] {b});
                    } catch (Exception e) {
                        // Covers class loading, constructor lookup and anything the constructor
                        // throws. Because it is unchecked, the outer IOException handler does not
                        // swallow it.
                        throw new IllegalStateException(SharedStatics.stackTraceToString(e));
                    }
                    resultCode = values[2].getInteger().intValue();
				} else {
					throw new IllegalStateException(
						SharedStatics.lookupMessage("DerValue count wrong"));
                }
            } catch (IOException ioe) {
                // Malformed DER is only traced, so the object is still built with version 1, null
                // attributes and result code -1.
                traceLogger.text(dataTraceId, 
                                  loggerName,
                                  methodName,
                                  SharedStatics.stackTraceToString(ioe));   
            }
        }
        traceLogger.text(entryExitTraceId, 
                          loggerName,
                          methodName,
                          "Exiting " + methodName);  
    }
    public int getVersion() {
		return version;
	}
    public PDAttrs getAttributes() {
        return attributes;
    }
    /**
     * Returns the result code from the third element rather than a length.
     */
    public int getDataLength() {
        return resultCode;
    }
	
}
