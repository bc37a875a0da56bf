/*
 * Builds the password authentication command: the constructor encodes an account name and
 * passphrase as zero-terminated byte fields and adds them to the payload inherited from AuthNCmd.
 * toString reports the command header and a hex dump of the payload in which the passphrase bytes
 * are normally masked. A single static converter, created when the class loads, is shared by every
 * instance for the passphrase encoding.
 */
package com.syrerio.mts.cmds;

import com.syrerio.mts.command.AuthNCmd;
import com.ibm.misc.HexDumpEncoder;
import com.syrerio.mts.util.PermStatics;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;

import java.security.AccessController;
import java.security.PrivilegedAction;

import sun.io.CharToByteConverter;

/**
 * @version 1.8
 *
 */
public class AuthNPasswordCmd extends AuthNCmd
{
    private static final String  versionId  = "@(#)16  1.8 src/com/syrerio/mts/cmds/AuthNPasswordCmd.java, pd.permission, am410, 020826a 02/04/05 13:18:41\n";
    private static final String  className  = "com.syrerio.mts.b.o";
    private static final PDJTraceLogger logger = PermStatics.traceLogger;
    /**
     * Trace level passed with every logger.text call in this class.
     */
    private static final long traceId = PermStatics.TRACE_ENTRY_EXIT;

	// Declared after the logger, which its initializer uses
	static private final CharToByteConverter defaultConverter =
        (CharToByteConverter)AccessController.doPrivileged
        (new PrivilegedAction() {
        	// The converter lookup runs inside doPrivileged so it is done with this class's own
        	// permissions rather than those of the calling code.
        	public Object run() {
                        Object o = null;
                        logger.text(traceId, className, "<static initializer>", "Looking for default CharToByteConverter");
                        o = CharToByteConverter.getDefault();
                        logger.text(traceId, className, "<static initializer>", "Found default CharToByteConverter");
				return o;
          }
        });

	/**
	* Command 0x0002
        *
	* Constructor for AuthNPasswordCmd.
	*
	* @param accountName  account name
	* @param passphrase  passphrase
	*
	* @exception IllegalArgumentException  if accountName or passphrase is null
	*/
	public AuthNPasswordCmd(String accountName, char[] passphrase) throws IllegalArgumentException
	{
	    super(PermStatics.OP_AUTHN_PASSWORD, (short)1);
	    String methodName = "<AuthNPasswordCmd constructor>";

	    logger.text(traceId, className, methodName, "Entering "+methodName);

	    byte[] accountBytes = null;
	    byte[] passphraseBytes = null;

	    // Checked before the length logging below, which would otherwise dereference a null
	    // argument.
	    if ((accountName == null) || (passphrase == null))
		throw new IllegalArgumentException(PermStatics.getMessage( "Null accountname or passphrase"));

	    logger.text(traceId, className, methodName, "About to check lengths");
	    logger.text(traceId, className, methodName, "accountName length = "+accountName.length());
	    logger.text(traceId, className, methodName, "passphrase length = "+passphrase.length);

	    try {
	    // Uses the platform default charset, matching the default converter used for the
	    // passphrase.
	    accountBytes = accountName.getBytes();
	    if (accountBytes == null)
		logger.text(traceId, className, methodName, "temp1 = null");
	    else
		logger.text(traceId, className, methodName, "temp1 length = "+accountBytes.length);

		// The one static converter is shared by all instances, so the lock keeps concurrent
		// constructors from using it at the same time.
		synchronized (defaultConverter) { passphraseBytes = defaultConverter.convertAll(passphrase); }

	    if (passphraseBytes == null)
		logger.text(traceId, className, methodName, "temp2 = null");
	    else
		logger.text(traceId, className, methodName, "temp2 length = "+passphraseBytes.length);
	    }
	    catch (Exception ex) 
		{
		logger.text(traceId, className, methodName, "Took an exception on conversion: "+ex.getMessage());
		// Any encoding failure reaches the caller as an IllegalArgumentException wrapping the
		// original cause.
		throw new IllegalArgumentException(ex);
		}

	    // account name and passphrase, each followed by a zero byte
	    byte[] fields = new byte[accountBytes.length + passphraseBytes.length + 2];
	    // For account "ab" and a two-byte passphrase, fields becomes six bytes: a, b, 0, the two
	    // passphrase bytes, 0.
	    System.arraycopy(accountBytes, 0, fields, 0, accountBytes.length);
	    fields[accountBytes.length] = 0x00;
	    System.arraycopy(passphraseBytes, 0, fields, accountBytes.length + 1, passphraseBytes.length);
	    fields[accountBytes.length + passphraseBytes.length + 1] = 0x00;

            boolean append = true;
            // If the inherited payload is empty, fields replaces it outright; otherwise fields is
            // appended after the existing bytes.
            if (payload.length == 0)
            {
                payload = fields;
                append = false;
            }
            if (append)
            {
                byte[] newPayload = new byte[this.payload.length + fields.length];
                System.arraycopy(this.payload, 0, newPayload, 0, this.payload.length);
                System.arraycopy(fields, 0, newPayload, this.payload.length, fields.length);
                this.payload = newPayload;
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
		StringBuffer sb = new StringBuffer();
		sb.append("\ncom.tivoli.mts.cmds.AuthNPasswordCmd:");
		sb.append("\nCommand code\t0x");
		sb.append(Integer.toHexString(commandCode));
		sb.append("\nVersion\t\t0x");
		sb.append(Integer.toHexString(version));
		sb.append("\nuserField\t\t0x");
		sb.append(Integer.toHexString(userField));
		sb.append("\ndataLength\t\t0x");
		sb.append(Integer.toHexString(this.payload.length));
		// With no payload there is nothing to dump, so the method returns early unless debugging
		// is on.
		if(this.payload.length == 0)
		{
			sb.append("\nNo payload");
			if (DebugConfig.debugFlag == false) return sb.toString();
		}
		sb.append("\nencodedBuffer\n");

		byte[] toHexDump;
     // When SUPERSPY is enabled and debugging is off, the real payload is dumped with the
     // passphrase visible.
     if((PermStatics.SUPERSPY_ENABLED==true)&&(DebugConfig.debugFlag==false))
       toHexDump = payload;
		else
		{
			// The masking works on a copy, so the payload that is sent is not altered.
			toHexDump = new byte[payload.length];
			System.arraycopy(payload, 0, toHexDump, 0, toHexDump.length);

			// skip the account name and its terminating zero byte
			int index=0;
			if(DebugConfig.debugFlag == true)
				index += (this.payload[index] == (byte) 0) ? 2 : 1;
			// Without debugging the loop stops just past the first zero byte; for payload
			// a,b,0,x,y,0 it leaves index at 3, the first passphrase byte.
			while(index < toHexDump.length)
			{
				if(this.payload[index] != (byte) 0) {index++; continue;}
				index++;
				if(DebugConfig.debugFlag == false) break;
				index++;
			}
			// mask the passphrase, keeping its terminating zero byte
			int i=index;
			if(DebugConfig.debugFlag == true) toHexDump[i++] = '*';
			// Stops one short of the end so the passphrase's terminating zero byte stays visible,
			// giving a,b,0,*,*,0 for the example above.
			for(; i< (toHexDump.length -1); i++)
				toHexDump[i] = '*';
    }
    // HexDumpEncoder turns the bytes into the printable hex dump appended to the description.
    sb.append((new HexDumpEncoder()).encodeBuffer(toHexDump));
		return sb.toString();
   } // toString
}
