package com.syrerio.mts.cmds;

import com.syrerio.mts.command.Command;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.util.PermStatics;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ResourceBundle;

import sun.io.CharToByteConverter;

/**
 * @version	1.7
 */
public class ProxyAuthenticateCmd extends Command {

	// Copy of the payload with the passphrase masked, shown by toString()
	private byte[] encodedPayload;

	/**
	 * ResourceBundle containing localizable resources
	 */
        private static final ResourceBundle resourceBundle = PermStatics.messageBundle;

    // Converts the passphrase from UTF-16 (Java) to UTF-8
    private static final CharToByteConverter utf8Converter =
	(CharToByteConverter)AccessController.doPrivileged
	(new PrivilegedAction() {
		// Runs privileged so the converter lookup also works under a security manager. If UTF8 is
		// unsupported, the converter is left null.
		public Object run() {
			CharToByteConverter c = null;
			try {
				c = CharToByteConverter.getConverter("UTF8");
			}
			catch(UnsupportedEncodingException e) {}
			return c;
		}
	});
    private static final String  versionId = "@(#)32  1.7 src/com/syrerio/mts/cmds/ProxyAuthenticateCmd.java, pd.permission, am410, 020826a 02/03/05 16:03:35\n";
    private static final String  className = "com.syrerio.mts.b.h";
    private static final PDJTraceLogger logger = PermStatics.traceLogger;
    private static final long traceId = PermStatics.TRACE_ENTRY_EXIT;

    /**
	 * Constructor.
	 * <br>
	 *
	 * @param accountName  String that contains account name
	 * @param passphrase  char array that contains passphrase
	 *
	 * @exception  NullPointerException  if account name or passphrase is null
	 */
	public ProxyAuthenticateCmd(String accountName, char[] passphrase)
	{
		super(PermStatics.OP_PROXY_AUTHENTICATE, PermStatics.PROTOCOL_VERSION);

		int i;
		byte[] t1;
		byte[] t2;

	    boolean debug = DebugConfig.debugFlag;
	    String methodName = "<ProxyAuthenticateCmd constructor>";

	    logger.text(traceId, className, methodName, "Entering "+methodName);

	    int msglevel=0;
		// The masked copy is built whenever secrets are not to be shown, whether tracing or not.
		// A nonzero msglevel means build it.
		if (!PermStatics.SUPERSPY_ENABLED) msglevel=2;

		DerValue der[]=new DerValue[2];
                DerValue der2[]=null;

		if(msglevel!=0)der2 = new DerValue[2];

		// Checked before any encoding, so a null never reaches getBytes or convertAll.
		if ((accountName == null) || (passphrase == null))
		{
			throw new NullPointerException(PermStatics.getMessage( "Null accountname or passphrase"));
		}

		try
		{
		    // Both values become UTF-8. The passphrase is converted straight from the char array,
		    // without building a String from it.
		    t1 = accountName.getBytes("UTF8");
		    synchronized (utf8Converter) { t2 = utf8Converter.convertAll(passphrase); }

			// 0x0c is the DER UTF8String tag. An account "ab" encodes as 0c 02 61 62.
			der[0]=new DerValue(DerValue.tag_UTF8String,t1);
			der[1]=new DerValue(DerValue.tag_UTF8String,t2);

			DerOutputStream derout=new DerOutputStream();
			// The payload part is SEQUENCE { account, passphrase }.
			derout.putSequence(der);
			t1=derout.toByteArray();

			if(msglevel!=0)
			{
				// masked passphrase of the same length
				t2 = new byte[t2.length];
				i=0;
				if(debug==true) t2[i++]='*';
				for(;i<t2.length;i++)t2[i]='*';

				// The masked sequence reuses the account element, so only the passphrase bytes
				// differ. The asterisks are as many as the real passphrase bytes, so both
				// encodings have the same length.
				der2[0] = der[0];
				der2[1] = new DerValue(DerValue.tag_UTF8String,t2);

				derout=new DerOutputStream();

				derout.putSequence(der2);

				t2=derout.toByteArray();

				// encodedPayload keeps the same layout as payload: any existing payload bytes,
				// then the masked sequence.
				if(payload.length==0)
					encodedPayload = t2;
				else
				{
					encodedPayload = new byte[payload.length + t2.length];
					System.arraycopy(payload, 0, encodedPayload, 0, payload.length);
					System.arraycopy(t2, 0, encodedPayload, payload.length, t2.length);
				}
			}

			boolean append = true;
			// An empty payload takes the encoded sequence as it stands.
			if(payload.length==0)
			{
				payload = t1;
				append = false;
			}
			if(append)
			{
				t2 = new byte[payload.length + t1.length];
				System.arraycopy(payload, 0, t2, 0, payload.length);
				System.arraycopy(t1, 0, t2, payload.length, t1.length);
				payload = t2;
			}
		}
		catch (IOException ioe)
		{
			throw new IllegalStateException(PermStatics.stackTraceToString(ioe));
		}

	    logger.text(traceId, className, methodName, "Exiting "+methodName);
	}// ctor


	/**
	 * Returns a description of this object as a string.
	 * <br>
	 *
	 * @return  A string description of this object.
	 */
	public String toString()
	{
            boolean debug = DebugConfig.debugFlag;
		byte[] toHexDump;
		StringBuffer sb = new StringBuffer();
                sb.append(PermStatics.getMessage(resourceBundle, "\ncom.tivoli.mts.cmds.ProxyAuthenticateCmd:"));
		sb.append("\nCommand code\t0x");
		sb.append(Integer.toHexString(commandCode));
		sb.append("\nVersion\t\t0x");
		sb.append(Integer.toHexString(version));
		sb.append("\nuserField\t\t0x");
		sb.append(Integer.toHexString(userField));
		sb.append("\ndataLength\t\t0x");
		sb.append(Integer.toHexString(payload.length));
                // Without debug, an empty payload ends the description here.
                if(payload.length == 0)
                {
                    sb.append("\nNo payload");
                    if (debug==false) return sb.toString();
                }

		sb.append("\nencodedBuffer\n");
                // prefer the masked copy when one was built
                if(encodedPayload != null)toHexDump = encodedPayload;
                else toHexDump = payload;

		// Dumps the masked copy whenever one exists, so the passphrase bytes are not printed while
		// secrets are hidden.
		if (debug==false) sb.append((new HexDumpEncoder()).encodeBuffer(toHexDump));
                else sb.append((new HexDumpEncoder()).encodeBuffer(encodedPayload));
		return sb.toString();
	} // toString

}// ProxyAuthenticateCmd
