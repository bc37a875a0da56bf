/*
 * Decodes an entitlements reply. After AuthResponse splits the header from the body, the body is
 * read as a DER sequence holding an encoded attribute set and an integer status. The attribute set
 * becomes a PDAttrs through its declared byte[] constructor, reached by reflection and made
 * accessible. getDataLength overrides the base to return the status.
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

public class GetEntitlementsResponse extends AuthResponse
{
	/**
	 * Holds -1 after a traced DER failure, 0 when the reply carried no body, and otherwise the
	 * value the server sent.
	 */
	int status = -1;
	PDAttrs entitlements;

	/**Version String for what[1]*/
  	private static final String versionString =
			"@(#)02  1.3 src/com/syrerio/mts/responses/GetEntitlementsRsp.java, pd.permission, am410, 020826a 01/10/26 17:55:22\n";

 	/** Class Name*/
 	private static final String className = "com.syrerio.mts.b.e";

 	/** PD Permission Trace Logger Part */
  	private static final PDJTraceLogger traceLogger = PermStatics.traceLogger;

  	// Trace IDs.
  	/** Entry/Exit Trace IDs */
  	private static final long entryExitTraceId = PermStatics.TRACE_ENTRY_EXIT;
  	/** Detail Trace IDs */
  	private static final long detailTraceId = PermStatics.TRACE_TEXT;


	public GetEntitlementsResponse(byte[] data, Command r)
	{
		super(data, r);
	   	String methodName = "<GetEntitlementsRsp constructor>";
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
				// Exactly two values are required: element 0 is the attribute blob and element 1
				// the status. Any other count throws IllegalStateException.
				DerValue[] dvs = new DerInputStream(body).getSequence(2);
				if( dvs.length != 2)
					throw new IllegalStateException(PermStatics.getMessage("DerValue count wrong"));
				//Attrs are built through the declared byte[] constructor
				Class attrsClass;
				try
				{
					// Same reflective construction as the authorization-check reply, using this
					// class's loader. Any failure is rethrown unchecked, with the stack trace as
					// the message.
					attrsClass = Class.forName("com.syrerio.mts.PDAttrs", true, getClass().getClassLoader());
					byte[] attBuff = dvs[0].toByteArray();
					Constructor ctor = attrsClass.getDeclaredConstructor(new Class[]{ attBuff.getClass()});
					ctor.setAccessible(true);
					entitlements = (PDAttrs)ctor.newInstance(new Object[]{attBuff});
				}
				catch(Exception t)
				{
					throw new IllegalStateException(PermStatics.stackTraceToString(t));
				}

				status = dvs[1].getInteger().intValue();
			}


			catch(IOException ioe)
			{
				// An IOException here is only traced, so the constructor still completes; callers
				// must check getDataLength for -1 and handle a possibly null getEntitlements.
				traceLogger.text(detailTraceId, className,
                                 methodName,  PermStatics.stackTraceToString(ioe));
			}
		}
		traceLogger.text(entryExitTraceId, className,
                         methodName, "Exiting " + methodName);
	}

	/**
	 * returns the PDAttrs (if any) for a request.
	 * @return PDAttrs entitlements
	 */
	public PDAttrs getEntitlements()
	{
		return entitlements;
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
