// Stand-in for the vendor JDK's com.ibm.security.pkcs10.CertificationRequest: a PKCS#10 request
// held as its DER bytes, written out again by encode.
package com.ibm.security.pkcs10;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;

public class CertificationRequest {

    private final byte[] encoded;

    /** der: the DER encoding of a PKCS#10 CertificationRequest (one SEQUENCE). */
    public CertificationRequest(byte[] der) throws IOException {
        new DerValue(der);
        if (der[0] != DerValue.tag_Sequence)
            throw new IOException("a PKCS#10 request is a DER SEQUENCE");
        this.encoded = der.clone();
    }

    public void encode(OutputStream out) throws IOException {
        out.write(encoded);
    }
}
