package com.syrerio.mts.cmds;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.Credentials;
import com.syrerio.mts.PDAttrValue;
import com.syrerio.mts.PDAttrValues;
import com.syrerio.mts.PDAttrs;
import com.syrerio.mts.responses.AuthAddGroupsResponse;
import com.syrerio.mts.responses.AuthResponse;
import com.syrerio.mts.util.SharedStatics;

/**
 * Payload is the padding from PaddedCmdAlt, then a DER SEQUENCE of three elements: the service
 * name as a UTF8String, the attribute list holding the group names, and the encoded credentials.
 */
public class AuthAddGroupsCmd extends PaddedCmdAlt
{
    /**
     * Construct a new RAD module request that adds the given group names.
     *
     * @param authzCtx The credentials whose encoded form is sent with the request.
     * 
     * @param serviceName The name of the RAD Service; AZN_MOD_SVC_RAD_2AB
     * is used when null.
     * 
     * @param groupMembership The group names to be sent.
     * 
     * @exception IllegalArgumentException occurs when invalid data is supplied.
     */
    public AuthAddGroupsCmd(Credentials authzCtx, String serviceName, String[] groupMembership)
      throws IllegalArgumentException
    {
	// groupMembership is read outside the try, so null there gives NullPointerException. A null
	// authzCtx fails inside the try and becomes IllegalStateException.
	super(SharedStatics.OP_ADD_GROUPS);
	
	// Default service name when none is given
	byte[] encodedService = null;
	if (serviceName == null) 
	  serviceName = "AZN_MOD_SVC_RAD_2AB";
	try {
	      encodedService = serviceName.getBytes("UTF8");
	} catch (java.io.UnsupportedEncodingException exp) {
	  encodedService = serviceName.getBytes();
	}

	DerValue[] values = new DerValue[3];
	int idx = 0;
	
	values[idx++] = new DerValue(DerValue.tag_UTF8String, encodedService);
	
	int serviceObjects = 1; // This signifies one attribute add
	PDAttrs edits = new PDAttrs(serviceObjects);
	
	PDAttrValues groups = new PDAttrValues(groupMembership.length);
	for(int i=0; i<groupMembership.length; i++) {
	  groups.add(new PDAttrValue(groupMembership[i]));
	}
	// All names go under the one attribute AZN_MOD_RAD_GROUP_NAMES. An empty array gives that
	// attribute with no values.
	edits.add("AZN_MOD_RAD_GROUP_NAMES",groups);
	
	try {
	  values[idx++] = new DerValue(edits.encode());
	  values[idx++] = new DerValue(authzCtx.encode());
	  
	  DerOutputStream dos = new DerOutputStream();
	  dos.putSequence(values);
	  
	  byte[] encData = dos.toByteArray();

	  // The encoded sequence goes after the padding already in the payload.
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
	} catch (Exception ioe) {
	  throw new IllegalStateException(SharedStatics.stackTraceToString(ioe));
	}
    }

    /**
     * Replies to this command are parsed as AuthAddGroupsResponse.
     */
    public AuthResponse createResponse(byte[] buffer)
    {
	return new AuthAddGroupsResponse(buffer,this);
    }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("\ncom.tivoli.mts.cmds.AuthAddGroupsCmd:");
    sb.append(super.toString());
    
    return sb.toString();
  }

}
