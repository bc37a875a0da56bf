package com.syrerio.mts.cmds;

import com.syrerio.mts.command.Command;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.PDAttrs;
import com.syrerio.mts.util.PermStatics;
import com.syrerio.mts.responses.ProxyCredentialsResponse;
import com.syrerio.mts.responses.AuthResponse;

import java.util.ResourceBundle;

/**
 * Class ProxyGetCredsCmd
 *
 * Command 0x0501
 *
 * The payload is a DER sequence holding an empty UTF8 string, a UTF8 string
 * that marks unauthenticated users, and the PDAttrs attribute sequence
 * with the principal name.
 */
public class ProxyGetCredsCmd extends Command
{
    /**
     * ResourceBundle containing localizable resources
     */

    private static final ResourceBundle resourceBundle = PermStatics.messageBundle;

    /**
     * Builds the payload for acctname. Null and empty names are rejected before any encoding.
     */
    public ProxyGetCredsCmd(String acctname)
        throws IllegalArgumentException, NullPointerException
    {
    super(PermStatics.OP_PROXY_GET_CREDS);

    if (acctname == null)
        throw new NullPointerException(PermStatics.getMessage( "Null username"));
    if (acctname.length() == 0)
        throw new IllegalArgumentException(PermStatics.getMessage( "Empty username"));
    
    
    byte[] dbuf = new byte[0];

    try
    {
            DerOutputStream deros = new DerOutputStream();

            // The first element is always an empty UTF8 string.
            deros.putUTF8String(new String());

            {
                String unauthenticated="unauthenticated";
                // Only the exact name "unauthenticated" gets this marker as the second element.
                // Every other name gets an empty string there.
                if(acctname.equals(unauthenticated))
                {
                    deros.putUTF8String("IV_UNAUTH_V3.0");
                }
                else
                {
                    deros.putUTF8String(new String());
                }
            }

        {
            //This is the attribute sequence
            PDAttrs pda = new PDAttrs();
            // The principal attribute carries the account name, including for the unauthenticated
            // name.
            pda.add("principal", acctname);
            deros.putDerValue(new DerValue(pda.encode()));                      
        }

        byte [] buf = deros.toByteArray();
        // 0x30 is the DER SEQUENCE tag, wrapping all the elements put so far.
        DerValue der = new DerValue(DerValue.tag_Sequence,buf);
        dbuf = der.toByteArray();


            //Load the payload into the object
            if (payload.length == 0)
            {
                    payload = dbuf;
                    return;
            }
            byte[] newPayload = new byte[this.payload.length + dbuf.length];
            System.arraycopy(this.payload, 0, newPayload, 0, this.payload.length);
            System.arraycopy(dbuf, 0, newPayload, this.payload.length, dbuf.length);
            this.payload = newPayload;
    } // try
    catch (Exception ex)
    {
        ex.printStackTrace();
    }

    }// ctor

    /**
     * The reply is parsed as a ProxyCredentialsResponse, which is given this command as well.
     */
    public AuthResponse parseResponse(byte[] responsePayload)
    {
        return new ProxyCredentialsResponse(responsePayload, this);
    }// method

    /**
    * Returns the command as a string.
    * <br>
    *
    * @return A string description of this object
    */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // Prints a header, then the inherited description of the command.
        sb.append(PermStatics.getMessage(resourceBundle, "\ncom.tivoli.mts.cmds.ProxyGetCredsCmd:"));
        sb.append(super.toString());
        return sb.toString();
    }// toString
}// ProxyGetCredsCmd
