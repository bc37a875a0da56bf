/*
 * Builds the add-groups request. The constructor encodes a service name, one attribute that lists
 * the group names, and the caller's credentials as a single DER sequence. It places that sequence
 * after the token bytes the superclass constructor already wrote to the payload. parseResponse
 * then decodes the reply as an AuthAddGroupsResponse.
 */
package com.syrerio.mts.command;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.Credentials;
import com.syrerio.mts.PDAttrValue;
import com.syrerio.mts.PDAttrValues;
import com.syrerio.mts.PDAttrs;
import com.syrerio.mts.responses.AuthAddGroupsResponse;
import com.syrerio.mts.responses.AuthResponse;
import com.syrerio.mts.util.PermStatics;

import java.io.UnsupportedEncodingException;

public class AuthAddGroupsCmd extends SuffixedCmd {

    public AuthAddGroupsCmd(Credentials creds, String xac, String[] groups)
    throws IllegalArgumentException {
        super(PermStatics.OP_ADD_GROUPS);

        DerValue[] values = new DerValue[3];
        int x = 0;

        // A null service name falls back to this fixed default before it is encoded.
        if (xac == null) xac = "AZN_MOD_SVC_RAD_2AB";

        byte[] xacbytes;
        try {
            xacbytes = xac.getBytes("UTF8");
        }
        catch(UnsupportedEncodingException e) {
            // Reached only if the JVM has no UTF8 charset; the platform default charset encodes
            // the name instead, so non-ASCII names may then produce different bytes.
            xacbytes = xac.getBytes();
        }
        values[x++] = new DerValue(DerValue.tag_UTF8String, xacbytes);

        PDAttrs ra = new PDAttrs(1);
        // groups must be non-null: its length is read outside the try, so a null array throws
        // NullPointerException rather than IllegalStateException. For {"a","b"}, the single
        // attribute holds two values.
        PDAttrValues groupNamesValues = new PDAttrValues(groups.length);
        for (int i = 0; i < groups.length; i++)
            groupNamesValues.add(new PDAttrValue(groups[i]));

        ra.add("AZN_MOD_RAD_GROUP_NAMES", groupNamesValues);
        try {
            values[x++] = new DerValue(ra.encode());
            values[x++] = new DerValue(creds.encode());
            DerOutputStream oos = new DerOutputStream();
            oos.putSequence(values);

            byte[] new_payload = oos.toByteArray();
            // Keeps any superclass token bytes first and appends the sequence after them; an empty
            // payload simply takes the sequence.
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
            // Encoding failures from the attributes or the credentials leave as
            // IllegalStateException, not the declared IllegalArgumentException.
            throw new IllegalStateException(PermStatics.stackTraceToString(e));
        }
    }

    public AuthResponse parseResponse(byte[] response) {
        return new AuthAddGroupsResponse(response, this);
    }

    /** Returns a String that represents the value of this object.
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\ncom.tivoli.mts.cmds.AuthAddGroupsCmd:");
        sb.append(super.toString());
        return sb.toString();
    }

}
