/*
 * Builds a certificate authentication command whose only data is the certificate DN, read from the
 * PDConfig once at construction. Equality, hashing and the text form each combine the superclass
 * result with that DN, so two commands match only if the superclass agrees and their DNs are
 * equal.
 */
package com.syrerio.mts.cmds;

import com.syrerio.mts.util.PDConfig;
import com.syrerio.mts.util.SharedStatics;

public class AuthNCertCmd extends AuthCommand {

  private final String dn;

  public AuthNCertCmd(PDConfig config) throws NullPointerException
  {
    super(SharedStatics.OP_AUTHN_CERT, (short) 1);

    if (config == null)
    {
      // A null config is rejected before any DN is read, so a constructed command has always read
      // its DN from a real PDConfig, though that DN may itself be null.
      throw new NullPointerException(SharedStatics.lookupMessage("Cannot construct AuthNCertCmd with null PDConfig reference"));
    }

    dn = config.getCertDn();

  }

  public String getDn()
  {
    return dn;
  }

  public boolean equals(Object obj)
  {
    boolean result = false;
    if ( (obj != null) && (obj instanceof AuthNCertCmd))
    {
      AuthNCertCmd other = (AuthNCertCmd) obj;
      if (this == other)
      {
        result = true;
      }
      else if (super.equals(other))
      {
        // Two null DNs count as equal, while a null DN against a non-null one leaves result false.
        if (dn == null)
        {
          result = (other.dn == null);
        }
        else if (other.dn != null)
        {
          result = dn.equals(other.dn);
        }
      }

    }
    return result;
  }

  public int hashCode()
  {
    int result = super.hashCode();
    // A null DN adds nothing, so commands that equals treats as equal with null DNs also hash
    // alike.
    if (dn != null)
    {
      result += dn.hashCode();
    }
    return result;
  }

  public String toString()
  {
    final StringBuffer sb = new StringBuffer(128);

    sb.append(super.toString());
    sb.append("\tDN = ").append(dn);

  return(sb.toString());
  }

}
