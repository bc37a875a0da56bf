/*
 * Builds a get-entitlements request. The constructor encodes a service name, the caller's
 * attributes and the credentials as a three-element DER sequence placed after the superclass token
 * bytes. parseResponse decodes the reply as a GetEntitlementsResponse.
 */
package com.syrerio.mts.command;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.Credentials;
import com.syrerio.mts.PDAttrs;
import com.syrerio.mts.responses.AuthResponse;
import com.syrerio.mts.responses.GetEntitlementsResponse;
import com.syrerio.mts.util.PermStatics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class GetEntitlementsCmd extends SuffixedCmd {

    public GetEntitlementsCmd(Credentials creds, String xac, PDAttrs pd_attrs)
    throws IllegalArgumentException {
        super(PermStatics.OP_GET_ENTITLEMENTS);

        DerValue[] values = new DerValue[3];
        int x = 0;

        // A null service name is replaced by this default before encoding.
        if (xac == null) xac = "azn_ent_svc_pd_pobj";

        byte[] xacbytes;
        try {
            xacbytes = xac.getBytes("UTF8");
        }
        catch(UnsupportedEncodingException e) {
            // Used only if UTF8 is unsupported; falls back to the platform default charset.
            xacbytes = xac.getBytes();
        }
        values[x++] = new DerValue(DerValue.tag_UTF8String, xacbytes);

        try {
            // pd_attrs must be non-null: only IOException is caught, so a null value escapes as
            // NullPointerException. Encoding failures become IllegalArgumentException here, unlike
            // AuthAddGroupsCmd, which reports them as IllegalStateException.
            values[x++] = new DerValue(pd_attrs.encode());
        }
        catch(IOException e) {
            throw new IllegalArgumentException(PermStatics.getMessage("bad PDAttrs"));
        }

        try {
            // Credentials get the same IOException handling and are sent last, after the
            // attributes.
            values[x++] = new DerValue(creds.encode());
        }
        catch(IOException e) {
            throw new IllegalArgumentException(PermStatics.getMessage("bad credentials"));
        }

        try {
            DerOutputStream oos = new DerOutputStream();
            oos.putSequence(values);

            byte[] new_payload = oos.toByteArray();
            // Appends the sequence after any superclass token bytes, or uses it alone when the
            // payload is still empty.
            if (payload.length == 0) {
                payload = new_payload;
            }
            else {
                byte[] input = new byte[payload.length + new_payload.length];
                System.arraycopy(payload, 0, input, 0, payload.length); // copy token bytes
                System.arraycopy(new_payload, 0, input, payload.length, new_payload.length); // copy data provided by the user
                payload = input;
            }
        }
        catch(Exception e) {
            throw new IllegalStateException(PermStatics.stackTraceToString(e));
        }
    }

    public AuthResponse parseResponse(byte[] response) {
        return new GetEntitlementsResponse(response, this);
    }

    /** Returns a String that represents the value of this object.
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\ncom.tivoli.mts.cmds.GetEntitlementsCmd:");
        sb.append(super.toString());
        return sb.toString();
    }

}
