/*
 * Decodes an authorization-check reply on top of AuthResponse. The body must be a DER sequence of
 * exactly three values: an integer decision, an encoded attribute set and an integer status. The
 * attribute set becomes a PDAttrs by loading that class by name and calling its declared byte[]
 * constructor through reflection, which works even when the constructor is not public.
 * getDecision, getAttributes and getDataLength expose the results; getDataLength overrides the
 * base to return status.
 */
package com.syrerio.mts.responses;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.PDAttrs;
import com.syrerio.mts.command.Command;
import com.syrerio.mts.util.PermStatics;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;

import java.io.IOException;
import java.lang.reflect.Constructor;

public class AuthzCheckResponse extends AuthResponse
{
	/**
	 * These defaults are kept when the body is absent or parsing stops early: decision 1,
	 * attributes null, and status -1 (0 when there was no body).
	 */
	int decision = 1;
	PDAttrs attributes;
	int status = -1;
	
	/**Version String for what[1]*/
  	private static final String versionString =
			"@(#)74  1.2 src/com/syrerio/mts/responses/AuthznCheckRsp.java, pd.permission, am410, 020826a 01/10/26 17:55:19\n";

 	/** Class Name*/
 	private static final String className = "com.syrerio.mts.b.d";
		
 	/** PD Permission Trace Logger Part */
  	private static final PDJTraceLogger traceLogger = PermStatics.traceLogger;

  		// Trace IDs.
  	/** Entry/Exit Trace IDs */
  	private static final long entryExitTraceId = PermStatics.TRACE_ENTRY_EXIT;
  	/** Detail Trace IDs */
  	private static final long detailTraceId = PermStatics.TRACE_TEXT;

	
	public AuthzCheckResponse(byte[] data, Command r)
	{
		super(data, r);
	   	String methodName = "<AuthznCheckRsp constructor>";
  		/** Trace (Entry) */
    	traceLogger.text(entryExitTraceId, className,
                     	methodName, "Entering " + methodName);
		byte[] body;
		
		if( (body = getResponseData()) == null)
			status = 0;

		if(body != null)
		{
			try
			{
				// Exactly three values are needed; any other count throws IllegalStateException
				// out of the constructor.
				DerValue[] dvs = new DerInputStream(body).getSequence(3);
				if( dvs.length != 3)
					throw new IllegalStateException(PermStatics.getMessage("DerValue count wrong"));
				decision = dvs[0].getInteger().intValue();
				//Attrs are built through the declared byte[] constructor
				Class attrsClass;
				try
				{
					// The class is loaded and initialised with this class's own class loader, so
					// the PDAttrs visible to that loader is the one that gets built.
					attrsClass = Class.forName("com.syrerio.mts.PDAttrs", true, getClass().getClassLoader());
					byte[] attBuff = dvs[1].toByteArray();
					// The parameter type comes from the array itself, so the lookup is for a
					// byte[] constructor; setAccessible allows a non-public constructor to be
					// called.
					Constructor ctor = attrsClass.getDeclaredConstructor(new Class[]{ attBuff.getClass()});
					ctor.setAccessible(true);
					attributes = (PDAttrs)ctor.newInstance(new Object[]{attBuff});
				}
				catch(Exception t)
				{
					// Any failure in lookup, access, byte extraction or construction surfaces as
					// an IllegalStateException. It does not take the traced IOException path
					// below, so it escapes the constructor.
					throw new IllegalStateException(PermStatics.stackTraceToString(t));
				}

				status = dvs[2].getInteger().intValue();
			}
		
				
			catch(IOException ioe)
			{
				// Only an IOException from DER decoding is swallowed here; status then stays -1
				// and decision keeps whatever had been read so far.
				traceLogger.text(detailTraceId, className,
                                 methodName,  PermStatics.stackTraceToString(ioe));
			}
		}
		traceLogger.text(entryExitTraceId, className,
                         methodName, "Exiting " + methodName);
	}
	
	/**
	 * returns the decision int.
	 * @return int decision
	 */
	public int getDecision()
	{
		return decision;
	}
	
	/**
	 * returns the PDAttrs (if any) for a request.
	 * @return PDAttrs attributes
	 */
	public PDAttrs getAttributes()
	{
		return attributes;
	}
	
	/**
	 * returns the status int.
	 * @return int status
	 */
	public int getDataLength()
	{
		return status;
	}
}
