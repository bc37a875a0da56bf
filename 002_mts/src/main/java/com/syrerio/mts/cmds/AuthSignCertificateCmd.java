/*
 * Builds a certificate-signing command whose payload is PaddedCmd's padding followed by a DER
 * SEQUENCE of four items: INTEGER version 1, subject name, alias and the encoded PKCS#10 request,
 * each as an OCTET STRING. Names are sent as UTF-8 bytes with a zero byte appended, and any absent
 * input is sent as a single zero byte, so the sequence always has four elements. Encoding failures
 * surface as IllegalStateException, while passing no input at all gives IllegalArgumentException.
 */
package com.syrerio.mts.cmds;

import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.util.SharedStatics;
import com.syrerio.pd.jras.pdjlog.PDJMessageLogger;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;

import java.io.ByteArrayOutputStream;
import java.util.ResourceBundle;

public class AuthSignCertificateCmd extends PaddedCmd 
{
    /**
     * The constructor encodes the version, subject name, alias and
     * certification request into the command payload.
     *
     * @param realmName the subject name, or null.
     *
     * @param algorithmOID the alias, or null.
     *
     * @param cr the certification request, or null.
     *
     * @exception IllegalArgumentException if all inputs are null.
     */
    public AuthSignCertificateCmd(String realmName,
                                  String algorithmOID,
                                  CertificationRequest cr)
      throws IllegalArgumentException
    {
      // Uses command version 1 from commandVersion instead of the default protocol version; the
      // static fields read here are set at class initialisation, before any instance exists, even
      // though they are declared at the bottom.
      super(PD_COMMAND_EXTGENPKCS10_CHECK, commandVersion);
      String methodName = "<AuthSignCertificateCmd constructor>";
      traceLogger.text(entryTraceId, className, methodName, "Entering "+methodName);
      
      // reject when no input at all is given
      if (realmName == null && algorithmOID == null && cr == null) {
	// The check runs only after the superclass has already padded the payload; one non-null
	// argument is enough to pass it.
	throw new IllegalArgumentException(SharedStatics.lookupMessage("Must have some input"));
      }
      
      // version field
      byte[] b_version  = { 1 };
      // SubjectName placeholder
      byte[] b_subjectName = { 0 };
      // Alias placeholder
      byte[] b_alias = { 0 };
      
      DerOutputStream dos = new DerOutputStream();
      
      // Exactly four slots, filled in order through valuesIdx; the trace lines use valuesIdx-1 to
      // print the element just stored.
      DerValue[] values = new DerValue[4];
      int valuesIdx = 0;

      try {
      // The version 
      values[valuesIdx++] = new DerValue(DerValue.tag_Integer,b_version);
      traceLogger.text(textTraceId, className, methodName, "DerValue["+(valuesIdx-1)+"] is "+values[valuesIdx-1]);

      // The subjectName 
      if (realmName!=null) {
	// Encode as UTF-8 to a zero-padded byte array
	byte[] mb;
	  byte[] padded = null;
	  // UTF-8 support is required on every Java platform, so the default-charset fallback is not
	  // reached in practice.
	  try {
	      mb = realmName.getBytes("UTF8");
	  } catch (java.io.UnsupportedEncodingException uee) {
	      mb=realmName.getBytes();
	  }
	  // Appends a terminating zero byte: a name of "ab" becomes the three bytes 0x61 0x62 0x00,
	  // encoded as an OCTET STRING of length 3.
	  padded = new byte[mb.length+1];
	  System.arraycopy(mb,0,padded,0,mb.length);
	  padded[mb.length]=0;
	values[valuesIdx++] = new DerValue(DerValue.tag_OctetString,padded);
      } else {
	values[valuesIdx++] = new DerValue(DerValue.tag_OctetString,b_subjectName);	  
      }
      traceLogger.text(textTraceId, className, methodName, "DerValue["+(valuesIdx-1)+"] is "+values[valuesIdx-1]);

      // The alias 
      if (algorithmOID!=null) {
	// Encode as UTF-8 to a zero-padded byte array
	byte[] mb;
	byte[] padded = null;
	try {
	  mb = algorithmOID.getBytes("UTF8");
	} catch (java.io.UnsupportedEncodingException uee) {
	  mb = algorithmOID.getBytes();
	}
	padded = new byte[mb.length+1];
	System.arraycopy(mb,0,padded,0,mb.length);
	padded[mb.length] = 0;
	values[valuesIdx++] = new DerValue(DerValue.tag_OctetString,padded);
      } else {
	values[valuesIdx++] = new DerValue(DerValue.tag_OctetString,b_alias);
      }
      traceLogger.text(textTraceId, className, methodName, "DerValue["+(valuesIdx-1)+"] is "+values[valuesIdx-1]);
      
      // The request
      if (cr!=null) {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	// The request's DER encoding is wrapped whole inside an OCTET STRING rather than placed in the
	// sequence as its own structure.
	cr.encode(baos);
	values[valuesIdx++] = new DerValue(DerValue.tag_OctetString,baos.toByteArray());
      } else {
	// b_subjectName is reused only for its single zero byte, the same placeholder used for the
	// other absent fields.
	values[valuesIdx++] = new DerValue(DerValue.tag_OctetString,b_subjectName);
      }     
      traceLogger.text(textTraceId, className, methodName, "DerValue["+(valuesIdx-1)+"] is "+values[valuesIdx-1]);

      dos.putSequence(values);
      

      
      byte[] encData = dos.toByteArray();
      
      // PaddedCmd has already put its padding in payload, so when that is non-empty the encoding
      // is appended after it rather than replacing it.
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
      } catch (Throwable t) {
	// Catching Throwable means failures from cr.encode or the DER classes, Errors included, are
	// reported as IllegalStateException with the stack trace as message.
	throw new IllegalStateException(SharedStatics.stackTraceToString(t));
      }
      traceLogger.text(entryTraceId, className, methodName, "Exiting "+methodName);
    }

  /**
   * Prefixes a class label to the header fields and hex dump produced by AuthCmd.toString.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
	sb.append("\ncom.tivoli.mts.AuthSignCertificateCmd:");
	sb.append(super.toString());

	return sb.toString();
  }

  private static final ResourceBundle messages = SharedStatics.MESSAGES;
  private static final short commandVersion      =      1;
  private static final short PD_COMMAND_EXTGENPKCS10_CHECK = SharedStatics.OP_SIGN_CERTIFICATE;

  private static final String sccsVersion = "@(#)19  1.5 src/com/syrerio/mts/cmds/AuthSignCertificateCmd.java, pd.permission, am410, 020826a 02/03/05 16:03:30\n";
  private static final String className = "com.syrerio.mts.c.c";
  private static final PDJMessageLogger messageLogger = SharedStatics.MESSAGE_LOGGER;
  private static final PDJTraceLogger traceLogger = SharedStatics.TRACE_LOGGER;
  private static final long entryTraceId = SharedStatics.TRACE_ENTRY_EXIT;
  private static final long textTraceId = SharedStatics.TRACE_TEXT;

}
