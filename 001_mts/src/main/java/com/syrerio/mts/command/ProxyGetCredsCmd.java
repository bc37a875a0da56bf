/*
 * Builds a proxy command that asks for a user's credentials. The payload is a DER sequence of an
 * empty UTF8 string, a second UTF8 string and the encoded attribute list naming the user as
 * principal, added after any existing payload. parseResponse passes the reply bytes to a
 * ProxyCredentialsResponse tied to this command.
 */
package com.syrerio.mts.command;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.PDAttrs;
import com.syrerio.mts.responses.AuthResponse;
import com.syrerio.mts.responses.ProxyCredentialsResponse;
import com.syrerio.mts.util.PermStatics;

import java.util.ResourceBundle;

/**
 * Proxy command requesting the credentials of a user.
 */
public class ProxyGetCredsCmd extends SuffixedCmd {

    private static final ResourceBundle resources = PermStatics.messageBundle;

    /**
     * Construct a ProxyGetCredsCmd.
     *
     * @param userId the user ID to request information about
     */
    public ProxyGetCredsCmd(String userId) throws IllegalArgumentException,
                                           NullPointerException {
	super(PermStatics.OP_PROXY_GET_CREDS);

	// Null and empty user IDs are refused before any encoding starts.
	if(userId == null) throw new NullPointerException(PermStatics.getMessage("Null username"));
	if(userId.length() == 0) throw new IllegalArgumentException(PermStatics.getMessage("Empty username"));

	byte[] encoded = new byte[0];
	DerOutputStream derOut = null;

	// Any exception during encoding is printed and swallowed, so the payload stays unchanged and
	// the constructor still returns.
	try {
	    //sequence and encode contents as UTF8 strings
	    derOut = new DerOutputStream();
	    derOut.putUTF8String(new String()); 

	    //the "unauthenticated" user is sent with its own identifier
	    if (userId.equals("unauthenticated"))
		derOut.putUTF8String("IV_UNAUTH_V3.0");
	    else
		derOut.putUTF8String(new String());

	    PDAttrs attrs = new PDAttrs();
	    attrs.add("principal", userId);

	    // The attribute list's own encoding is wrapped as a single DER value inside the sequence.
	    derOut.putDerValue(new DerValue(attrs.encode()));

	    // The three values written so far become the contents of one outer SEQUENCE.
	    encoded = new DerValue(DerValue.tag_Sequence, derOut.toByteArray()).toByteArray(); 

	    if (payload.length == 0)
		payload = encoded;
	    else {
		byte[] newPayload = new byte[payload.length + encoded.length];

		System.arraycopy(payload, 0, newPayload, 0, payload.length);
		System.arraycopy(encoded, 0, newPayload, payload.length, encoded.length);
		payload = newPayload;
	    }

	}
	catch(Exception e) { e.printStackTrace(); }
    }


    public AuthResponse parseResponse(byte[] payload) {

	return new ProxyCredentialsResponse(payload, this);
    }

    public String toString() {

	StringBuffer retval = new StringBuffer();

	retval.append(PermStatics.getMessage(resources, "\ncom.tivoli.mts.cmds.ProxyGetCredsCmd:"));
	retval.append( super.toString());

	return retval.toString();
    }
}
