/*
 * Decodes the reply to a proxy credentials request. Once the base constructor has split off the
 * header, the payload is read as a two-element DER sequence holding encoded credentials and an
 * integer result code. No payload yields result code 0, and malformed DER is traced and leaves
 * credentials null with result code -1. Any other element count throws IllegalStateException.
 */
package com.syrerio.mts.responses;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.Credentials;
import com.syrerio.mts.cmds.AuthCmd;
import com.syrerio.mts.util.SharedStatics;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;

import java.io.IOException;

/**
 * ProxyGetCredsRsp
 * 
 * The response data is a DER sequence of two values:
 * 		the encoded credentials,
 * 		the result code (integer)
 */
public class ProxyGetCredsResponse extends AuthResponse {
	/**
	 * Built from the first element's full DER encoding, tag and length included.
	 */
	Credentials credentials;
	/**
	 * Assigned after the base constructor returns; stays -1 unless the sequence decodes or there
	 * is no payload.
	 */
	int resultCode = -1;
    private static final String sccsId =
    "@(#)75  1.2 src/com/syrerio/mts/responses/ProxyGetCredsRsp.java, pd.permission, am410, 020826a 01/10/26 17:55:20\n";
    private static final String loggerName = "com.syrerio.mts.a.f";
    private static final PDJTraceLogger traceLogger =
        SharedStatics.TRACE_LOGGER;
    private static final long entryExitTraceId = SharedStatics.TRACE_ENTRY_EXIT;
    private static final long dataTraceId = SharedStatics.TRACE_TEXT;

	public ProxyGetCredsResponse(byte[] raw, AuthCmd context) {
	 	super(raw, context);
        final String methodName = "<ProxyGetCredsRsp constructor>";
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
                values = new DerInputStream(data).getSequence(2);
                if (values.length == 2) {
                    credentials = new Credentials(values[0].toByteArray());
                    resultCode = values[1].getInteger().intValue();
				} else {
					throw new IllegalStateException(
						SharedStatics.lookupMessage("DerValue count wrong"));
                }
            } catch (IOException ioe) {
                // A decoding failure is only traced, so callers must allow for null credentials.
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
    public Credentials getCredentials() {
		return credentials;
	}
    /**
     * Returns the decoded result code rather than a length.
     */
    public int getDataLength() {
        return resultCode;
    }
}
