/*
 * Builds a get-entitlements command whose payload gets a DER sequence of three values, in this
 * order: the service name as a UTF8String, the encoded PDAttrs context and the encoded
 * credentials. The sequence is appended after any bytes the superclass already placed in payload.
 * createResponse wraps the reply bytes in a GetEntitlementsResponse that is given this command.
 */
package com.syrerio.mts.cmds;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.Credentials;
import com.syrerio.mts.PDAttrs;
import com.syrerio.mts.responses.AuthResponse;
import com.syrerio.mts.responses.GetEntitlementsResponse;
import com.syrerio.mts.util.SharedStatics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class GetEntitlementsCmd extends PaddedCmdAlt {

  public GetEntitlementsCmd(Credentials creds, String serviceName, final PDAttrs ctx)
            throws IllegalArgumentException 
  {
    super(SharedStatics.OP_GET_ENTITLEMENTS);
    byte[] encodedBuffer = null;
    int i = 0;
    DerValue[] values = new DerValue[3];

    // Prepare the arguments
    if (serviceName == null)
    {
      // A null service name falls back to this default, so the first sequence element is never
      // absent.
      serviceName = "azn_ent_svc_pd_pobj";
    }

    byte[] serviceByteBuff;
    try
    {
      // If the JVM reports no UTF8 encoding, the name is encoded with the platform default charset
      // instead.
      serviceByteBuff = serviceName.getBytes("UTF8");
    } catch (UnsupportedEncodingException ee)
    {
      serviceByteBuff = serviceName.getBytes();
    }
    // i advances with each assignment, so the order of these three steps fixes the order of the
    // elements in the encoded sequence.
    values[i++] = new DerValue(DerValue.tag_UTF8String,
                                      serviceByteBuff);
    try
    {
      // A null ctx or creds fails here with NullPointerException, not IllegalArgumentException.
      values[i++] = new DerValue(ctx.encode());
    }
    catch (IOException ioe)
    {
      // An encoding failure of the context or of the credentials becomes IllegalArgumentException
      // with a looked-up message.
      throw new IllegalArgumentException(SharedStatics.lookupMessage("bad PDAttrs"));
    }
    try
    {
      values[i++] = new DerValue(creds.encode());
    }
    catch (IOException ioe)
    {
      throw new IllegalArgumentException(SharedStatics.lookupMessage("bad credentials"));
    }

    try
    {
      DerOutputStream derOut = new DerOutputStream();

      derOut.putSequence(values);

      encodedBuffer = derOut.toByteArray();

      // If the superclass left payload empty, the DER bytes replace it; otherwise they are
      // appended after the existing bytes.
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
      // Any failure while writing or appending the sequence becomes IllegalStateException carrying
      // the stack trace text.
      throw new IllegalStateException(SharedStatics.stackTraceToString(e));
    }

  }

  /**
   * The command passes itself to the response so the response can refer back to the request that
   * produced it.
   */
  public AuthResponse createResponse(byte[] bytes)
  {
    return new GetEntitlementsResponse(bytes, this);
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append("\ncom.tivoli.mts.cmds.GetEntitlementsCmd:");
    sb.append(super.toString());
    return(sb.toString());
  }

}
