/*
 * Builds a proxy authenticate command whose payload gets a DER sequence of two UTF8Strings, the
 * account name and the passphrase, both encoded as UTF-8. The sequence is appended after any bytes
 * the superclass already placed in payload. Unless SUPER_SPY_ENABLED is set, the constructor also
 * builds maskedBuffer: the same layout with every passphrase byte replaced by '*'. toString
 * hex-dumps that masked copy in place of the real payload. A single static UTF-8 converter, looked
 * up under doPrivileged, does the passphrase conversion, and each use of it is synchronized.
 */
package com.syrerio.mts.cmds;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;
import com.syrerio.mts.util.SharedStatics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ResourceBundle;

import sun.io.CharToByteConverter;

public class ProxyAuthenticateCmd extends PaddedCmdAlt {

  /** holds a masked version of the command/password for display purposes */
  private byte[] maskedBuffer;

  private static final ResourceBundle resources = SharedStatics.MESSAGES;

  /**
   * Looked up once when the class loads. It is null if the JVM reports no UTF8 converter.
   */
  private static final CharToByteConverter utf8Converter;
  static
  {
    utf8Converter =
          (CharToByteConverter)AccessController.doPrivileged(new PrivilegedAction ()
    {
      public Object run()
      {
        CharToByteConverter result = null;
        try
        {
          result =
              CharToByteConverter.getConverter("UTF8");   //$NON-NLS-1$
        }
        catch (UnsupportedEncodingException uee)
        {
          // the converter stays null
        }
        return result;
      }
    });
  }

  private static final java.lang.String sccsVersion =
   "@(#)32  1.7 src/com/syrerio/mts/cmds/ProxyAuthenticateCmd.java, pd.permission, am410, 020826a 02/03/05 16:03:35\n"; //$NON-NLS-1$

  private static final String traceClassName = "com.syrerio.mts.c.h";

  private static final PDJTraceLogger traceLogger =
      SharedStatics.TRACE_LOGGER;
  private static final long traceMessageId = SharedStatics.TRACE_ENTRY_EXIT;


  public ProxyAuthenticateCmd(final String accountName, char[] passphrase)
  {
    super(SharedStatics.OP_PROXY_AUTHENTICATE, SharedStatics.PROTOCOL_VERSION);

    final String methodName = "<ProxyAuthenticateCmd constructor>";
    traceLogger.text(traceMessageId, traceClassName,
                      methodName, "Entering "+methodName);

    // The masked copy is built whenever SUPER_SPY_ENABLED is off. Otherwise maskedBuffer stays
    // null and toString dumps the real payload.
    boolean mask = !SharedStatics.SUPER_SPY_ENABLED;

    byte[] encodedBuffer = null;
    byte[] temp =null;
    int i =0;
    DerValue[] values = new DerValue[2];
    DerValue[] maskedValues = null;
    byte[] maskedPassword = null;

    if (mask)
    {
      maskedValues = new DerValue[2];
    }

    // Null arguments are reported as NullPointerException here, unlike the password command, which
    // reports them as IllegalArgumentException.
    if ((accountName == null) || (passphrase == null))
    {
      throw new NullPointerException(SharedStatics.lookupMessage("Null accountname or passphrase"));
    }

    try
    {
      // Both strings are encoded as UTF-8, so the payload does not depend on the platform default
      // charset.
      final byte[] accountBytes = accountName.getBytes("UTF8"); //$NON-NLS-1$
      final byte[] passphraseBytes;
      // All instances share the one static converter, so conversions are serialized across
      // threads.
      synchronized (utf8Converter)
      {
        passphraseBytes = utf8Converter.convertAll(passphrase);
      }

      // The account name goes to index 0 and the passphrase to index 1, which fixes their order in
      // the sequence.
      values[i++] = new DerValue(DerValue.tag_UTF8String, accountBytes);
      values[i++] = new DerValue(DerValue.tag_UTF8String, passphraseBytes);

      DerOutputStream derOut = new DerOutputStream();

      derOut.putSequence(values);

      encodedBuffer = derOut.toByteArray();

      if (mask)
      {
        // i is 2 after filling values, so it is reset before the masked array is filled.
        i = 0;
        // Each passphrase byte becomes one '*', so a 5-byte passphrase turns into five asterisks.
        // The masked encoding therefore has the same length and offsets as the real one.
        maskedPassword = new byte[passphraseBytes.length];
        for (int j=0;j<passphraseBytes.length;j++)
        {
          maskedPassword[j] = '*';
        }
        // The index is evaluated first. i++ yields 0 and leaves i at 1, so this copies
        // values[0], the account name.
        maskedValues[i++] = values[i-1];
        maskedValues[i++] = new DerValue(DerValue.tag_UTF8String,
                                  maskedPassword);
        derOut = new DerOutputStream();
        derOut.putSequence(maskedValues);
        byte[] maskedEncoding = derOut.toByteArray();

        // This runs before payload is extended below, so payload.length is still the superclass
        // prefix length and both buffers get the same prefix.
        if (payload.length == 0)
        {
          maskedBuffer = maskedEncoding;
        }
        else
        {
          maskedBuffer = new byte[payload.length + maskedEncoding.length];
          System.arraycopy(payload, 0, maskedBuffer, 0, payload.length);
          System.arraycopy(maskedEncoding, 0, maskedBuffer, payload.length,
                                                   maskedEncoding.length);
        }
      }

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
    } catch (IOException e)
    {
      // An IOException from encoding or DER writing becomes IllegalStateException carrying the
      // stack trace text. This includes an unsupported UTF8 encoding.
      throw new IllegalStateException(SharedStatics.stackTraceToString(e));
    }

    traceLogger.text(traceMessageId, traceClassName,
                      methodName, "Exiting "+methodName);

  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append(SharedStatics.lookupMessageIn(resources, "\ncom.tivoli.mts.cmds.ProxyAuthenticateCmd:")); //$NON-NLS-1$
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
      // maskedBuffer is null only when SUPER_SPY_ENABLED was on at construction, and in that case
      // the real payload is dumped.
      byte[] displayBuffer = maskedBuffer;
      if (displayBuffer == null)
      {
        displayBuffer = payload;
      }
      sb.append(new HexDumpEncoder().encodeBuffer(displayBuffer));
    }

    return(sb.toString());
  }
}
