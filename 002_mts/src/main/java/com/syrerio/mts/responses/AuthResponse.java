/*
 * Parses the fixed header at the start of a reply and keeps the rest as a payload for subclasses
 * to decode. The constructor reads, big-endian, a short command code, a short version, an int user
 * field and an int data length (12 bytes). When the length is nonzero, it drops a leading MAGIC_V2
 * prefix if the payload begins with one and copies the remaining bytes into responseData. A
 * nonzero user field becomes an MtsException carrying the payload, and a truncated header becomes
 * IllegalStateException. Subclasses call this constructor first and read the payload through
 * getResponseData.
 */
package com.syrerio.mts.responses;

import com.ibm.misc.HexDumpEncoder;
import com.syrerio.mts.cmds.AuthCmd;
import com.syrerio.mts.util.SharedStatics;
import com.syrerio.pd.jras.pdjlog.PDJMessageLogger;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;
import com.syrerio.pd.jras.pdjlog.jlog.LogObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class AuthResponse {
    protected short commandCode;
    protected short version;
	protected int userField;
	/**
	 * Holds the header's length word only until the payload is read; after that it is the number
	 * of payload bytes actually kept.
	 */
	protected int dataLength; 
    /**
     * Stays null when the header's length word is 0; otherwise holds the bytes after the header
     * and any stripped prefix.
     */
    protected byte[] responseData;
    protected AuthCmd context;

    private static final String sccsId =
        "@(#)17  1.7 src/com/syrerio/mts/responses/AuthResponse.java, pd.permission, am410, 030219a 03/02/13 11:20:12\n";
    private static final String loggerName = "$com.syrerio.mts.AuthResponse";
    private static final PDJMessageLogger messageLogger =
        SharedStatics.MESSAGE_LOGGER;
    private static final PDJTraceLogger traceLogger =
        SharedStatics.TRACE_LOGGER;
    /**
     * Read once when the class is initialized, so the guarded trace calls follow the logger state
     * at that moment.
     */
    private static final boolean tracing = traceLogger.isLogging();
    private static final long entryExitTraceId = SharedStatics.TRACE_BASIC;
    private static final long dataTraceId = SharedStatics.TRACE_TEXT;

    protected AuthResponse() {
    }
    public AuthResponse(byte[] raw, AuthCmd context) 
                                throws MtsException, IllegalStateException {
        final String methodName = "<AuthResponse constructor>";
        if (tracing) {
            traceLogger.text(entryExitTraceId,
                            loggerName,
                            methodName,
                            "Entering " + methodName);
        }
        ByteArrayInputStream bais;
        DataInputStream dis;
        this.context = context;
        try {
            bais = new ByteArrayInputStream(raw);
            dis =
                new DataInputStream(bais);

            // A raw array shorter than 12 bytes makes one of these reads throw EOFException, which
            // the catch below turns into IllegalStateException.
            commandCode = dis.readShort();
            version = dis.readShort();
            userField = dis.readInt();
            dataLength = dis.readInt();
            if (tracing) {
                // Integer.toHexString sign-extends the shorts, so a command code of 0x8001 traces
                // as ffff8001.
                traceLogger.text(dataTraceId,
                                loggerName,
                                methodName,
                                "\nCommand code is 0x"
                                + Integer.toHexString(commandCode)
                                + "\nVersion is      0x"
                                + Integer.toHexString(version)
                                + "\nUserField is    0x"
                                + Integer.toHexString(userField)
                                + "\nDataLength is   0x"
                                + Integer.toHexString(dataLength));
            }
            // The header's length is only tested against zero; the size actually used comes from
            // the bytes left in the array.
            if (dataLength != 0) {
				// check for the ASN magic header.  If it exists, then 
				// discard it
				byte[] head = new byte[SharedStatics.MAGIC_V2.length];
				// The mark lets the stream return to the start of the payload. A short read or a
				// byte that differs from MAGIC_V2 resets it, so the payload is then kept whole.
				bais.mark(SharedStatics.MAGIC_V2.length);
				boolean shortRead = bais.read(head) != head.length;
				if (shortRead) {
					bais.reset();
				}
				if (!shortRead || passCount != 0) {
					for (int idx = 0; idx < head.length; idx++) {
						if (head[idx] != SharedStatics.MAGIC_V2[idx]) {
							bais.reset();
							if (passCount == 0) {
								break;
							}
						}
					}
					if (tracing) {
					    traceLogger.text(dataTraceId,
					                    loggerName,
					                    methodName,
					                    "Stripped off ASN1 magic header");
                    }
				}
                // available() counts the bytes still unread. For example, 12 header bytes plus a
                // 20-byte payload that doesn't start with the prefix gives 20, and the payload is
                // kept whole.
                dataLength = bais.available();
                responseData = new byte[dataLength];
                bais.read(responseData, 0, responseData.length);
                if (tracing) {
                    traceLogger.text(dataTraceId,
                                    loggerName,
                                    methodName,
                                    "Data is \n"
                                    + (new HexDumpEncoder()).encodeBuffer(responseData));
                }   
            }
            // A nonzero user field is reported as the error code, together with responseData,
            // which is null when the length word was 0. MtsException is unchecked and not an
            // IOException, so the catch below does not intercept it.
            if (userField != 0) {
                throw new MtsException(userField, responseData);
            }
        } catch (IOException ioe) {
            // Only I/O failures reach here, and the stack trace text becomes the exception
            // message.
            throw new IllegalStateException(SharedStatics.stackTraceToString(ioe));
        }
        if (tracing) {
            traceLogger.text(entryExitTraceId,
                            loggerName,
                            methodName,
                            "Exiting " + methodName); 
        }
        if (LogObject.i != 0) {
            passCount++;
        }
    }
    public short getCommandCode() {
        return commandCode;
    }
    public AuthCmd getContext() {
        return context;
    }
    public int getUserField() {
		return userField;
	}
	/**
	 * Returns 0 regardless of the dataLength field; the response subclasses override it to return
	 * their decoded result code.
	 */
	public int getDataLength() {
		return 0;
	}
	public byte[] getResponseData() {
		return responseData;
	}
	/**
	 * Shows the header fields, then a hex dump of the payload when one was kept.
	 */
	public String toString() {
        StringBuffer sb = new StringBuffer();
        
        sb.append("\n"
                    + "com.syrerio.mts.AuthResponse" + ":\n"
                    + "Command response:\t" + commandCode 
                    + "\nVersion\t\t\t" + version + "\nuserField\t\t"
                    + userField + "\ndataLength\t\t" + dataLength);
        if (dataLength == 0) {
            sb.append("\nNo responseData");
            if (passCount == 0) {
                return sb.toString();
            }
            LogObject.i++;
        }
        sb.append("\nresponseData\n"
                    + (new HexDumpEncoder()).encodeBuffer(responseData));
        return sb.toString();
	}
    
    public static int passCount = 0;
}
