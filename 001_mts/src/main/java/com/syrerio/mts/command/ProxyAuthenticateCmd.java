package com.syrerio.mts.command;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.util.PermStatics;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;

import java.io.IOException;
import java.util.ResourceBundle;

/**
 * Proxy authentication command. The payload is a DER sequence of the account
 * name and the passphrase, both as UTF8 strings.
 *
 * @see     Command
 */
public class ProxyAuthenticateCmd extends SuffixedCmd {

    /**
     * Set only when tracing was on at construction; otherwise stays null and toString dumps the
     * real payload.
     */
    private byte[] encodedBuffer; //payload with the passphrase masked, for trace output
    private final static ResourceBundle resources = PermStatics.messageBundle;
    
    /**
     * Null when the platform lacks UTF8, in which case the constructor fails with a
     * NullPointerException at the conversion call.
     */
    private final static sun.io.CharToByteConverter converter;

    static {
        converter = 
	    (sun.io.CharToByteConverter)java.security.AccessController.doPrivileged(
			new java.security.PrivilegedAction() {
	    /**
	     * @return the UTF8 converter, or null if the encoding is not supported
	     */
	    public Object run() {
		sun.io.CharToByteConverter converter = null;

		try {
		    converter = sun.io.CharToByteConverter.getConverter("UTF8");
		}
		catch (java.io.UnsupportedEncodingException e) {
		    //do nothing; return null
		}

		return converter;
	    }
	});
    }

    private static final String sccsVersion = "@(#)32  1.7 src/com/syrerio/mts/cmds/ProxyAuthenticateCmd.java, pd.permission, am410, 020826a 02/03/05 16:03:35\n";
    private static final String className = "com.syrerio.mts.c.h";
    private final static PDJTraceLogger logger = PermStatics.traceLogger;
    private static final long traceId = PermStatics.TRACE_ENTRY_EXIT;

    /**
     * Construct a ProxyAuthenticateCmd.
     *
     * @param accountName account name
     * @param passphrase account passphrase
     */
    public ProxyAuthenticateCmd(String accountName, char[] passphrase) {

	// Any bytes already in payload from the superclass are kept; the encoded sequence is appended
	// after them.
	super(PermStatics.OP_PROXY_AUTHENTICATE, PermStatics.PROTOCOL_VERSION);

	final String methodName = "<ProxyAuthenticateCmd constructor>";

	logger.text(traceId, className, methodName,
		    "Entering " + methodName);

	// Masked copy is built whenever the unmasked dump is not enabled, whether tracing or not.
	boolean mask =
	    !PermStatics.SUPERSPY_ENABLED;

	//sequence accountName and passphrase
	DerValue[] src = new DerValue[2];
	DerValue[] masked = null;

	if (mask)
	    masked = new DerValue[2];
      
	// Checked after the mask array is allocated but before any encoding, so no payload is ever
	// built from null input.
	if (accountName == null || passphrase == null)
	    throw new NullPointerException(PermStatics.getMessage(
					   "Null accountname or passphrase"));

	DerOutputStream derOut = null;

	try {
	    byte[] accountBytes = accountName.getBytes("UTF8");
	    // Passphrase goes straight from chars to bytes without an intermediate String.
	    byte[] passphraseBytes;
	    synchronized (converter) { passphraseBytes = converter.convertAll(passphrase); }

	    src[0] = new DerValue(DerValue.tag_UTF8String, accountBytes);
	    src[1] = new DerValue(DerValue.tag_UTF8String, passphraseBytes);

	    derOut = new DerOutputStream();
	    derOut.putSequence(src);

	    byte[] encoded = derOut.toByteArray();

	    if(mask) {

		// Same length as the real passphrase bytes, so the masked dump keeps the true lengths; for
		// example an 8 byte passphrase becomes eight asterisks.
		byte[] decoy = new byte[passphraseBytes.length];

		for(int i = 0; i < passphraseBytes.length; i++)
		    decoy[i] = (byte) '*';

		masked[0] = src[0];
		masked[1] = new DerValue(DerValue.tag_UTF8String, decoy);

		derOut = new DerOutputStream();
		derOut.putSequence(masked);

		byte[] maskedEncoded = derOut.toByteArray();

		// The masked buffer mirrors the real payload layout, with the same prefix followed by the
		// masked sequence.
		if (payload.length == 0)
		    encodedBuffer = maskedEncoded;
		else {
		    encodedBuffer = new byte[payload.length + maskedEncoded.length];
		    System.arraycopy(payload, 0, encodedBuffer, 0, payload.length);
		    System.arraycopy(maskedEncoded, 0, encodedBuffer, payload.length, maskedEncoded.length);
		}


	    }
	    // Runs after the masked copy so both use the same prefix of payload.
	    if (payload.length == 0) {
		payload = encoded;
	    }
	    else {
		byte[] newPayload = new byte[payload.length + encoded.length];

		System.arraycopy(payload, 0, newPayload, 0, payload.length);
		System.arraycopy(encoded, 0, newPayload, payload.length, encoded.length);
		payload = newPayload;
	    }

	}
	catch (IOException e) {
	    throw new IllegalStateException(PermStatics.stackTraceToString(e));
	}

	logger.text(traceId, className, methodName,
		    "Exiting " + methodName);

    }

    public String toString() {

	StringBuffer retval = new StringBuffer();

	retval.append(PermStatics.getMessage(resources, "\ncom.tivoli.mts.cmds.ProxyAuthenticateCmd:"));
	retval.append("\nCommand code\t0x");
	retval.append(Integer.toHexString(commandCode));
	retval.append("\nVersion\t\t0x");
	retval.append(Integer.toHexString(version));
	retval.append("\nuserField\t\t0x");
	retval.append(Integer.toHexString(userField));
	retval.append("\ndataLength\t\t0x");
	retval.append(Integer.toHexString(payload.length));
	if(payload.length == 0) {
	    retval.append("\nNo payload");
	    return retval.toString();
	}

	retval.append("\nencodedBuffer\n");

	byte[] toHexDump = null;

	// Prefer the masked copy so the passphrase does not appear in the hex dump.
	if (encodedBuffer == null)
	    toHexDump = payload;
	else
	    toHexDump = encodedBuffer;

	retval.append((new HexDumpEncoder()).encodeBuffer(toHexDump));

	return retval.toString();
    }
}
