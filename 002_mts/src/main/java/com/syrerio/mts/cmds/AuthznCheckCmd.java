package com.syrerio.mts.cmds;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.PDAttrs;
import com.syrerio.mts.responses.AuthResponse;
import com.syrerio.mts.responses.AuthznCheckResponse;
import com.syrerio.mts.util.SharedStatics;
import com.syrerio.pd.jras.pdjlog.PDJMessageLogger;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;
import com.syrerio.pd.jras.pdjlog.jlog.LogObject;

/**
 * Payload is the padding, then one DER SEQUENCE wrapping, in this order: token, user name,
 * resource name, requested attributes and an empty trailing sequence.
 */
public class AuthznCheckCmd extends PaddedCmdAlt
{
    private static final String sccsVersion = "@(#)20  1.4 src/com/syrerio/mts/cmds/AuthznCheckCmd.java, pd.permission, am410, 020826a 01/10/26 17:54:57\n";
    private static final String className = "com.syrerio.mts.c.f";
    // A reference to the logger object
    private static final PDJMessageLogger messageLogger = SharedStatics.MESSAGE_LOGGER;

    /**
     * The constructor will perform the formatting of the privInfo, userName 
     * and resource names into the correct data format.
     *
     * @param privInfo encoded token information, written as is.
     *
     * @param userName the name of the user or administrator to be validated.
     *
     * @param resrcName the name of the resource being checked.
     *
     * @param requests the requested attributes, or null for none.
     */
    public AuthznCheckCmd(byte[] privInfo, String userName, String resrcName, PDAttrs requests)
      throws IllegalStateException
    {
      super(SharedStatics.OP_AUTHZ_CHECK);
      String methodName = "<AuthznCheckCmd constructor>";
      traceLogger.text(entryTraceId, className, methodName, "Entering " + methodName);

      DerOutputStream dos = new DerOutputStream();

    // privInfo is written raw, not wrapped, so the outer sequence only parses if it is already
    // DER-encoded. A null privInfo ends as IllegalStateException.
    try {
      // Token, user name, resource, requested attributes, trailing empty sequence
      dos.write(privInfo,0,privInfo.length);
      
      // The username
      if (userName==null) {
	// A missing user name is sent as an empty UTF8String, so the element positions stay fixed.
	dos.putUTF8String(new String());//no user name specified.
      } else {
	dos.putUTF8String(userName);
      }
      
      // The protected resource
      dos.putUTF8String(resrcName);
      
      // The requested attributes
      if (requests != null) {
	dos.putDerValue(new DerValue(requests.encode()));
      } else {
	// With no requests, a SEQUENCE holding one empty SEQUENCE keeps the slot present. The trailing
	// element below has the same form.
	dos.putDerValue(new DerValue(DerValue.tag_Sequence,
				     new DerValue(DerValue.tag_Sequence,
						  new byte[0]).toByteArray()));
      }

      // Trailing empty sequence
      dos.putDerValue(new DerValue(DerValue.tag_Sequence,
				   new DerValue(DerValue.tag_Sequence,
						new byte[0]).toByteArray()));
      
      // The written elements are wrapped in a single outer SEQUENCE.
      byte[] encData = new DerValue(DerValue.tag_Sequence,dos.toByteArray()).toByteArray();

      
      if (this.payload.length == 0)
      {
	this.payload = encData;
      }
      else
      {
	byte[] retval = new byte[this.payload.length+encData.length];
	System.arraycopy(this.payload,0,retval,0,this.payload.length);
	System.arraycopy(encData,0,retval,this.payload.length,encData.length);
	this.payload = retval;
	}
        } catch (Exception exp) {
          throw new IllegalStateException(SharedStatics.stackTraceToString(exp));
	}
      traceLogger.text(entryTraceId, className, methodName, "Exiting " + methodName);
      if(LogObject.i != 0)
      {
          flags++;
      }
    }
        
    /**
     * Replies to this command are parsed as AuthznCheckResponse.
     */
    public AuthResponse createResponse(byte[] buffer)
    {
	    return new AuthznCheckResponse(buffer,this);
    }

  public String toString()
  {
	StringBuffer sb = new StringBuffer();
	sb.append("\ncom.tivoli.mts.cmds.AuthznCheckCmd:");
	sb.append(super.toString());

	return sb.toString();
  }
  
    private static final PDJTraceLogger traceLogger = SharedStatics.TRACE_LOGGER;

    private static final long entryTraceId = SharedStatics.TRACE_ENTRY_EXIT;

}
