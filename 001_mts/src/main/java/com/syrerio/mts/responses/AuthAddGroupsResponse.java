/*
 * Decodes an add-groups reply. The base AuthResponse constructor first splits off the header and
 * body, then this constructor reads the body as a DER sequence holding a credentials blob and an
 * integer status. getGroups exposes the credentials. getDataLength overrides the base method and
 * returns the status rather than a length.
 */
package com.syrerio.mts.responses;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.Credentials;
import com.syrerio.mts.command.Command;
import com.syrerio.mts.util.PermStatics;

import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;

import java.io.IOException;

public class AuthAddGroupsResponse extends AuthResponse
{
	
	/**
	 * Holds -1 if DER parsing fails with an IOException, 0 if the reply had no body, and otherwise
	 * the value the server sent.
	 */
	int status = -1;                   //holds status as an int
	Credentials groups;   //contains resulting additional groups
	
	/**Version String for what[1]*/
  	private static final String versionString =
			"@(#)73  1.2 src/com/syrerio/mts/responses/AuthAddGroupsRsp.java, pd.permission, am410, 020826a 01/10/26 17:55:18\n";

 	/** Class Name*/
 	private static final String className = "com.syrerio.mts.b.c";
		
 	/** PD Permission Trace Logger Part */
  	private static final PDJTraceLogger traceLogger = PermStatics.traceLogger;

  		// Trace IDs.
  	/** Entry/Exit Trace IDs */
  	private static final long entryExitTraceId = PermStatics.TRACE_ENTRY_EXIT;
  	/** Detail Trace IDs */
  	private static final long detailTraceId = PermStatics.TRACE_TEXT;

	
	public AuthAddGroupsResponse(byte[] data, Command r)
	{
		super(data, r);
	   	String methodName = "<AuthAddGroupsRsp constructor>";
  		/** Trace (Entry) */
    	traceLogger.text(entryExitTraceId, className,
                     	methodName, "Entering " + methodName);
		byte[] body;
		
		// The base leaves the body null when the header's length field is 0; that case yields
		// status 0 and null groups.
		if( (body = getResponseData()) == null)
			status = 0;
		if(body != null)
		{
			try
			{
				// Exactly two values are required: element 0 becomes the Credentials and element 1
				// the status. A wrong count throws IllegalStateException out of the constructor.
				// An IOException is only traced and leaves status at -1, with groups already set
				// if the failure came after it.
				DerValue[] dvs = new DerInputStream(body).getSequence(2);
				if( dvs.length != 2)
					throw new IllegalStateException(PermStatics.getMessage("DerValue count wrong"));
				groups = new Credentials(dvs[0].toByteArray());
				status = dvs[1].getInteger().intValue();
			}
			catch(IOException ioe)
			{
				traceLogger.text(detailTraceId, className,
                                 methodName,  PermStatics.stackTraceToString(ioe));
			}
		}
		traceLogger.text(entryExitTraceId, className,
                         methodName, "Exiting " + methodName);
	}
	
	/**
	 * Returns the credentials carrying the added groups.
	 * @return Credentials groups
	 */
	public Credentials getGroups()
	{
		return groups;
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
