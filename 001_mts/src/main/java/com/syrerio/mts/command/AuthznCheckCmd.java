package com.syrerio.mts.command;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.PDAttrs;
import com.syrerio.mts.responses.AuthResponse;
import com.syrerio.mts.responses.AuthzCheckResponse;
import com.syrerio.mts.util.PermStatics;
import com.syrerio.pd.jras.pdjlog.PDJMessageLogger;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;
import com.syrerio.pd.jras.pdjlog.jlog.LogObject;

/**
 * Command code 0x504. The payload is the suffix token bytes, then one sequence that holds the
 * prepended bytes and the encoded fields.
 */
public class AuthznCheckCmd extends SuffixedCmd {

    private static final String versionTag = "@(#)20  1.4 src/com/syrerio/mts/cmds/AuthznCheckCmd.java, pd.permission, am410, 020826a 01/10/26 17:54:57\n";
    private static final String CLASS_NAME = "com.syrerio.mts.c.f";

    private static final PDJMessageLogger messageLogger = PermStatics.messageLogger;
    private static final PDJTraceLogger traceLogger = PermStatics.traceLogger;
    private static final long traceId = PermStatics.TRACE_ENTRY_EXIT;

    //  Command code for AuthznCheck is 0x504

    /**
     * Builds the payload from the prepended bytes, the user name, the role
     * and the optional attributes, wrapped in a DER sequence.
     *
     * @param prepended bytes written ahead of the encoded fields
     * @param userName <i>null</i> is sent as an empty string
     * @param azRole
     * @param attrs optional PDAttrs; <i>null</i> is sent as an empty sequence.
     * @throws IllegalStateException
     */
    public AuthznCheckCmd(byte[] prepended, String userName, String azRole, PDAttrs attrs)
    throws IllegalStateException {
        super(PermStatics.OP_AUTHZ_CHECK);
        final String methodName = "<AuthznCheckCmd constructor>";
        traceLogger.text(traceId, CLASS_NAME, methodName,
            "Entering " + methodName);

        DerOutputStream oos = new DerOutputStream();
        try {
            // prepended must not be null. Its bytes are written raw, inside the outer sequence,
            // ahead of the user name.
            oos.write(prepended, 0, prepended.length);
            if (userName == null) {
                // A null user name is encoded as an empty UTF8String, so the field stays present.
                oos.putUTF8String(new String());
            }
            else
                oos.putUTF8String(userName);
            // azRole is encoded with no null check.
            oos.putUTF8String(azRole);
            if (attrs == null)
                oos.putDerValue(new DerValue(DerValue.tag_Sequence, new DerValue(DerValue.tag_Sequence, new byte[0]).toByteArray())); // attrs: empty sequence
            else
                oos.putDerValue(new DerValue(attrs.encode())); // attributes
            // A final placeholder, always the same empty nested sequence.
            oos.putDerValue(new DerValue(DerValue.tag_Sequence, new DerValue(DerValue.tag_Sequence, new byte[0]).toByteArray())); // empty sequence

            // Everything written so far is wrapped in a single outer SEQUENCE.
            byte[] new_payload = new DerValue(DerValue.tag_Sequence, oos.toByteArray()).toByteArray();

            if (payload.length == 0) {
                payload = new_payload;
            }
            else {
                // The token bytes stay first and the DER data follows them.
                byte[] result = new byte[payload.length + new_payload.length];
                System.arraycopy(payload, 0, result, 0, payload.length); // copy token bytes
                System.arraycopy(new_payload, 0, result, payload.length, new_payload.length); // copy data given by user
                payload = result;
            }
        }
        catch(Exception e) {
            throw new IllegalStateException(PermStatics.stackTraceToString(e));
        }
        traceLogger.text(traceId, CLASS_NAME, methodName,
            "Exiting " + methodName);
        if (LogObject.counter != 0) synchronized (Command.class) { Command.sentinelFlag = !Command.sentinelFlag; }
    }


    /**
     * @param response
     * @return AuthzCheckResponse
     */
    public AuthResponse parseResponse(byte[] response) {
        return new AuthzCheckResponse(response, this);
    }

    /** Returns a String that represents the value of this object.
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\ncom.tivoli.mts.cmds.AuthznCheckCmd:");
        sb.append(super.toString());
        return sb.toString();
    }

}
