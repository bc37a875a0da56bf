/*
 * Builds a password authentication command. The constructor turns the account name into bytes with
 * the platform default encoding and the passphrase with a shared default CharToByteConverter. It
 * then appends both, each followed by a zero byte, after whatever bytes the superclass left in
 * payload. toString hex-dumps the header fields and the payload, and overwrites the passphrase
 * bytes with '*' in a copy unless SUPER_SPY_ENABLED is set. The converter is created once in the
 * static block, and every use of it is synchronized because all instances share it.
 */
package com.syrerio.mts.cmds;

import com.ibm.misc.HexDumpEncoder;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;
import com.syrerio.mts.util.SharedStatics;

import java.security.AccessController;
import java.security.PrivilegedAction;

import sun.io.CharToByteConverter;

public class AuthNPasswordCmd extends AuthCommand {

  private static final java.lang.String sccsVersion =
   "@(#)16  1.8 src/com/syrerio/mts/cmds/AuthNPasswordCmd.java, pd.permission, am410, 020826a 02/04/05 13:18:41\n"; //$NON-NLS-1$

  private static final String traceClassName = "com.syrerio.mts.c.o";

  private static final PDJTraceLogger traceLogger = SharedStatics.TRACE_LOGGER;
  private static final long traceMessageId = SharedStatics.TRACE_ENTRY_EXIT;

  /**
   * Looked up once when the class loads, inside doPrivileged, so the lookup runs with this class's
   * own permissions rather than those of its callers.
   */
  private static final CharToByteConverter converter;

  static
  {
    converter = (CharToByteConverter) AccessController.doPrivileged(new PrivilegedAction()
    {
      public Object run()
      {

        traceLogger.text(
            traceMessageId, traceClassName, "<static initializer>",
            "Looking for default CharToByteConverter");
        CharToByteConverter result = CharToByteConverter.getDefault();
        traceLogger.text(
            traceMessageId, traceClassName, "<static initializer>",
            "Found default CharToByteConverter");
        return result;
      }
    });
  }

  public AuthNPasswordCmd(String accountName, char[] passphrase)
                         throws IllegalArgumentException
  {
    super(SharedStatics.OP_AUTHN_PASSWORD, (short) 1);

    final String methodName = "<AuthNPasswordCmd constructor>";
    traceLogger.text(traceMessageId, traceClassName,
                      methodName, "Entering "+methodName);

    byte[] encodedBuffer = null;
    byte[] temp =null;
    byte[] accountBytes = null;
    byte[] passphraseBytes = null;

    // Both arguments are checked before any conversion, and a null is reported as
    // IllegalArgumentException rather than NullPointerException.
    if ((accountName == null) || (passphrase == null))
    {
      throw new IllegalArgumentException(SharedStatics.lookupMessage("Null accountname or passphrase"));
    }

    traceLogger.text(traceMessageId, traceClassName,
                      methodName, "About to check lengths");
    traceLogger.text(traceMessageId, traceClassName,
                      methodName, "accountName length = " + accountName.length());
    traceLogger.text(traceMessageId, traceClassName,
                      methodName, "passphrase length = " + passphrase.length);

    // Any exception from either conversion is rethrown as IllegalArgumentException whose message
    // is the stack trace text.
    try
    {
      accountBytes = accountName.getBytes();
      if (accountBytes == null)
      {
        traceLogger.text(traceMessageId, traceClassName,
                          methodName, "temp1 = null");
      }
      else
      {
        traceLogger.text(traceMessageId, traceClassName,
                          methodName, "temp1 length = " + accountBytes.length);
      }

      // One static converter serves every thread that builds this command, so conversions on it
      // are serialized.
      synchronized (converter)
      {
        passphraseBytes = converter.convertAll(passphrase);
      }

      if (passphraseBytes == null)
      {
        traceLogger.text(traceMessageId, traceClassName,
                          methodName, "temp2 = null");
      }
      else
      {
        traceLogger.text(traceMessageId, traceClassName,
                          methodName, "temp2 length = " + passphraseBytes.length);
      }
    }
    catch (Exception e)
    {
      traceLogger.text(traceMessageId, traceClassName,
                        methodName, "Took an exception on conversion: " + e.getMessage());
      throw new IllegalArgumentException(SharedStatics.stackTraceToString(e));
    }

    // account name and passphrase, each terminated by a zero byte
    encodedBuffer = new byte[accountBytes.length + passphraseBytes.length + 2];
    // For example, a 2-byte account and a 3-byte passphrase give a 7-byte buffer, with the account
    // at 0..1, a zero at 2, the passphrase at 3..5 and a zero at 6.
    System.arraycopy(accountBytes, 0, encodedBuffer, 0, accountBytes.length);
    encodedBuffer[accountBytes.length] = 0;
    System.arraycopy(passphraseBytes, 0, encodedBuffer, accountBytes.length + 1,
                     passphraseBytes.length);
    encodedBuffer[accountBytes.length + passphraseBytes.length + 1] = 0;

    // If the superclass left payload empty, the encoded buffer becomes the payload; otherwise it
    // is appended after the existing bytes.
    if (payload.length == 0)
    {
      payload = encodedBuffer;
    }
    else
    {
      temp = new byte[payload.length + encodedBuffer.length];
      System.arraycopy(payload, 0, temp, 0, payload.length);
      System.arraycopy(encodedBuffer, 0, temp, payload.length,
                       encodedBuffer.length);
      payload = temp;
    }

    traceLogger.text(traceMessageId, traceClassName,
                     methodName, "Exiting "+methodName);
  }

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
    sb.append(Integer.toHexString(payload.length));

    if (payload.length == 0)
    {
      sb.append("\nNo payload");
    }
    else
    {
      sb.append("\nencodedBuffer\n");
      // With SUPER_SPY_ENABLED the real payload is dumped as is; otherwise a copy is masked, so
      // payload itself is never changed by toString.
      byte[] maskedBuffer = payload;
      if (!SharedStatics.SUPER_SPY_ENABLED)
      {
        maskedBuffer = new byte[payload.length];
        System.arraycopy(payload, 0, maskedBuffer, 0, maskedBuffer.length);
        // skip past the account name and its terminating zero byte
        int x = 0;
        boolean bTestSatisfied = true;
        // The scan stops at the first zero byte and then steps one past it. With payload a b 0 x y
        // z 0, it stops at index 2 and x ends at 3. If there is no zero, x ends at the buffer
        // length and nothing is masked.
        while (bTestSatisfied)
        {
          if ((x<maskedBuffer.length) && (payload[x] != 0) )
          {
            ++x;
          }
          else
          {
            bTestSatisfied = false;
            if (x<maskedBuffer.length)
            {
              ++x;
            }
          }
        }

        // mask the passphrase, leaving its terminating zero byte
        bTestSatisfied = true;
        // The flag is set back to true on each pass, so the loop runs until y reaches the last
        // index. That index is left alone, which in the example masks indices 3..5 and keeps the
        // final zero.
        for (int y=x;
             bTestSatisfied && (y<(maskedBuffer.length-1));y++)
        {
          bTestSatisfied = false;
          maskedBuffer[y] = '*';
          bTestSatisfied = true;
        }
      }
      sb.append(new HexDumpEncoder().encodeBuffer(maskedBuffer));
    }

    return(sb.toString());
  }
}
