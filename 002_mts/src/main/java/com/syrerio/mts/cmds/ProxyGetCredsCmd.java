/*
 * Builds a proxy get-credentials command for a named user. The payload gets a DER sequence of
 * three values: an empty UTF8String, a second UTF8String that holds a fixed marker for the user
 * "unauthenticated" and is empty otherwise, and a PDAttrs holding the user under "principal".
 * createResponse wraps the reply bytes in a ProxyGetCredsResponse that is given this command.
 */
package com.syrerio.mts.cmds;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.PDAttrs;
import com.syrerio.mts.responses.AuthResponse;
import com.syrerio.mts.responses.ProxyGetCredsResponse;
import com.syrerio.mts.util.SharedStatics;

import java.util.ResourceBundle;

public class ProxyGetCredsCmd extends PaddedCmdAlt {

  private static final ResourceBundle resources = SharedStatics.MESSAGES;

  public ProxyGetCredsCmd(String username)
        throws IllegalArgumentException, NullPointerException
  {
    super(SharedStatics.OP_PROXY_GET_CREDS);
    // A null username throws NullPointerException and an empty one throws
    // IllegalArgumentException, both before anything is encoded.
    if (username == null)
    {
      throw new NullPointerException(SharedStatics.lookupMessage("Null username"));
    }
    else if (username.length() == 0)
    {
      throw new IllegalArgumentException(SharedStatics.lookupMessage("Empty username"));
    }

    byte[] encodedBuffer = new byte[0];

    try
    {
      DerOutputStream derOut = new DerOutputStream();
      derOut.putUTF8String(new String());
      if (username.equals("unauthenticated"))
      {
        derOut.putUTF8String(new String("IV_UNAUTH_V3.0"));
      }
      else
      {
        derOut.putUTF8String(new String());
      }
      PDAttrs ctx = new PDAttrs();
      ctx.add("principal", username);
      derOut.putDerValue(new DerValue(ctx.encode()));
      // The three values are written into one stream and then wrapped in a sequence tag, so they
      // travel as a single DER sequence.
      encodedBuffer = new DerValue(DerValue.tag_Sequence,
                                   derOut.toByteArray()).toByteArray();

      if (payload.length == 0)
      {
        payload = encodedBuffer;
      }
      else
      {
        byte[] temp = new byte[payload.length + encodedBuffer.length];
        System.arraycopy(payload, 0, temp, 0, payload.length);
        System.arraycopy(encodedBuffer, 0, temp, payload.length,
                                                  encodedBuffer.length);
        payload = temp;
      }
    } catch (Exception e)
    {
      // An exception is only printed and construction still completes. Payload is assigned last,
      // so after a failure it keeps whatever the superclass set.
      e.printStackTrace();
    }
  }

  public AuthResponse createResponse(byte[] bytes)
  {
    return new ProxyGetCredsResponse(bytes, this);

  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append(SharedStatics.lookupMessageIn(resources, "\ncom.tivoli.mts.cmds.ProxyGetCredsCmd:"));
    sb.append(super.toString());
    return(sb.toString());
  }
}
