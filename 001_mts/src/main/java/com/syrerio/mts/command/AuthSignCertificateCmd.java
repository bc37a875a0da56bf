/*
 * Builds a certificate-signing request. The constructor encodes a DER sequence of four values: an
 * INTEGER 1, the service name, the cache name and the PKCS#10 request. It appends that sequence
 * after the padding bytes the superclass added. Each absent field is sent as a one-byte zero OCTET
 * STRING, so the sequence always has four entries. Each encoding step is traced between entry and
 * exit messages, and any failure is rethrown as IllegalStateException carrying the stack trace. No
 * parseResponse is defined here, so replies use the default parser inherited from Command.
 */
package com.syrerio.mts.command;

import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.util.PermStatics;
import com.syrerio.pd.jras.pdjlog.PDJMessageLogger;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;
import com.syrerio.pd.jras.pdjlog.jlog.LogObject;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ResourceBundle;

public class AuthSignCertificateCmd extends PaddedCmd {
    private static final ResourceBundle bundle = PermStatics.messageBundle;
    /**
     * Used only in the super call, where it replaces the PermStatics.PROTOCOL_VERSION that the
     * one-argument constructors put in the header.
     */
    private static final short signType = 1;
    private static final String versionTag = "@(#)19  1.5 src/com/syrerio/mts/cmds/AuthSignCertificateCmd.java, pd.permission, am410, 020826a 02/03/05 16:03:30\n";
    private static final String CLASS_NAME = "com.syrerio.mts.c.c";

    private static final PDJMessageLogger messageLogger = PermStatics.messageLogger;
    private static final PDJTraceLogger traceLogger = PermStatics.traceLogger;
    private static final long traceId = PermStatics.TRACE_ENTRY_EXIT;
    private static final long detailTraceId = PermStatics.TRACE_TEXT;

    //  Command code for AuthSignCertificate is 0x302

    public AuthSignCertificateCmd(String service, String cacheName, CertificationRequest certReq)
    throws IllegalArgumentException {
        // signType is passed as the protocol version in the header.
        super(PermStatics.OP_SIGN_CERTIFICATE, signType);


        final String methodName = "<AuthSignCertificateCmd constructor>";
        traceLogger.text(traceId, CLASS_NAME, methodName,
            "Entering " + methodName);

        // Rejects only the case where all three inputs are null; any single non-null field is
        // enough, and the other two become zero placeholders.
        if (service == null && cacheName == null && certReq == null)
            throw new IllegalArgumentException(PermStatics.getMessage("Must have some input"));

        DerValue[] values = new DerValue[4];
        int x = 0;
        // nbyte is the one-byte zero body used for every missing field; onebyte is the body of the
        // leading INTEGER, which therefore encodes the value 1.
        byte[] nbyte = new byte[1];
        nbyte[0] = 0;
        byte[] onebyte = new byte[1];
        onebyte[0] = 1;
        try {
            values[x++] = new DerValue(DerValue.tag_Integer, onebyte);
            traceLogger.text(detailTraceId,
                CLASS_NAME,
                methodName,
                "DerValue[" + (x - 1) + "] is " + values[x - 1]);

            if (service == null) {
                values[x++] = new DerValue(DerValue.tag_OctetString, nbyte);
                if (Command.sentinelFlag) ++LogObject.counter;
            }
            else

                try {
                    byte[] servicebytes = service.getBytes("UTF8");
                    // The service name is sent NUL-terminated, so "ab" becomes the three bytes
                    // 'a','b',0. An empty string yields a single zero byte, which is identical to
                    // the null placeholder.
                    byte[] stringbytes = new byte[servicebytes.length + 1];
                    System.arraycopy(servicebytes, 0, stringbytes, 0, servicebytes.length);
                    stringbytes[servicebytes.length] = '\0';
                    values[x++] = new DerValue(DerValue.tag_OctetString, stringbytes);
                }
                catch(UnsupportedEncodingException e) {
                    // Fallback when UTF8 is unavailable: the platform default charset encodes the
                    // name, still with a trailing zero.
                    byte[] servicebytes = service.getBytes();
                    byte[] stringbytes = new byte[servicebytes.length + 1];
                    System.arraycopy(servicebytes, 0, stringbytes, 0, servicebytes.length);
                    stringbytes[servicebytes.length] = '\0';
                    values[x++] = new DerValue(DerValue.tag_OctetString, stringbytes);
                }
            traceLogger.text(detailTraceId,
                CLASS_NAME,
                methodName,
                "DerValue[" + (x - 1) + "] is " + values[x - 1]);

            if (cacheName == null)
                values[x++] = new DerValue(DerValue.tag_OctetString, nbyte);
            else

                try {
                    // Uses the same NUL-terminated encoding as the service name, so an empty cache
                    // name produces the same bytes as a null one.
                    byte[] cachebytes = cacheName.getBytes("UTF8");
                    byte[] cbytes = new byte[cachebytes.length + 1];
                    System.arraycopy(cachebytes, 0, cbytes, 0, cachebytes.length);
                    cbytes[cachebytes.length] = '\0';
                    values[x++] = new DerValue(DerValue.tag_OctetString, cbytes);
                }
                catch(UnsupportedEncodingException e) {
                    byte[] cachebytes = cacheName.getBytes();
                    byte[] cbytes = new byte[cachebytes.length + 1];
                    System.arraycopy(cachebytes, 0, cbytes, 0, cachebytes.length);
                    cbytes[cachebytes.length] = '\0';
                    values[x++] = new DerValue(DerValue.tag_OctetString, cbytes);
                }
            traceLogger.text(detailTraceId,
                CLASS_NAME,
                methodName,
                "DerValue[" + (x - 1) + "] is " + values[x - 1]);

            if (certReq == null)
                values[x++] = new DerValue(DerValue.tag_OctetString, nbyte);
            else {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The request is written in its own encoding and wrapped whole as OCTET STRING
                // content, not as a nested DER element.
                certReq.encode(bos);
                values[x++] = new DerValue(DerValue.tag_OctetString, bos.toByteArray());
            }
            traceLogger.text(detailTraceId,
                CLASS_NAME,
                methodName,
                "DerValue[" + (x - 1) + "] is " + values[x - 1]);

            DerOutputStream oos = new DerOutputStream();
            // The values go into one SEQUENCE in array order, so reordering the steps above
            // changes the wire layout.
            oos.putSequence(values);

            byte[] new_payload = oos.toByteArray();
            if (payload.length == 0) {
                payload = new_payload;
            }
            else {
                // Prepend the padded token bytes
                byte[] input = new byte[payload.length + new_payload.length];
                System.arraycopy(payload, 0, input, 0, payload.length); // copy padded tokens
                System.arraycopy(new_payload, 0, input, payload.length, new_payload.length); // copy data provided by the user

                payload = input;
            }
        }
        catch(Throwable t) {
            throw new IllegalStateException(PermStatics.stackTraceToString(t));
        }
        // When encoding fails, the throw above exits first, so the exit trace is not written.
        traceLogger.text(traceId, CLASS_NAME, methodName,
            "Exiting " + methodName);
    }

    /** Returns a String that represents the value of this object.
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Prefixes a label to the inherited header fields and hex dump.
        StringBuffer sb = new StringBuffer();
        sb.append("\ncom.tivoli.mts.AuthSignCertificateCmd:");
        sb.append(super.toString());
        return sb.toString();
    }

}
