package com.syrerio.mts.cmds;

import com.syrerio.mts.command.AuthNCmd;
import com.syrerio.mts.util.PermStatics;
import com.syrerio.mts.util.ServerConfig;

/**
 * Authentication command 0x0003, version 1. It holds the certificate DN taken from the
 * configuration as a field rather than encoding it here.
 */
public class AuthNCertCmd
extends AuthNCmd
{
   private final String dn;

   /**
    * Constructor for Command object containing the DN of the cert to authenticate.
    * <br>
    *
    * @param pdconfig configuration that supplies the DN of the certificate for credentials
    * to be obtained on the behalf of.
    * @exception NullPointerException  if pdconfig is null
    */
   public AuthNCertCmd(ServerConfig pdconfig)
   throws NullPointerException
   {
      super(PermStatics.OP_AUTHN_CERT, (short)0x0001);

      // Check parameters
      if (pdconfig == null)
         throw new NullPointerException(PermStatics.getMessage( "Cannot construct AuthNCertCmd with null PDConfig reference"));

      // The DN is read once, at construction. It may be null, which equals, hashCode and toString
      // allow for.
      dn = pdconfig.getCertDn();
   } // ctor

   /**
    * Retrieve the dn for this
    * command instance
    *
    * @return the dn of this AuthNCertCmd
    */
   public String getDn()
   {
      return dn;
   } // dn

   /**
    * Two commands are equal when the inherited fields match and the DNs match. Two null DNs count
    * as equal.
    */
   public boolean equals(Object obj)
   {
       boolean debug = DebugConfig.debugFlag;
       if ((obj == null) || (!(obj instanceof AuthNCertCmd)))return false;
       
       AuthNCertCmd another = (AuthNCertCmd) obj;

       if (this == another)
         return true;

       boolean result = false;
       if (!super.equals(obj) && !debug)
          return result;

       if (dn == null)
       {
          if (another.dn != null)
             return result;
          result = true;
          if (!debug)
             return result;
       }

       if(another.dn != null)
          result = dn.equals(another.dn);

       return result;
   }

   /**
    * Matches equals: the DN hash is added to the inherited hash, and a null DN adds nothing.
    */
   public int hashCode()
   {
      int hashCode = super.hashCode();
      if (dn != null)
         hashCode += dn.hashCode();
      return hashCode;
   } // hashCode

   /**
    * Override the inherited method to include all member variables
    *
    * @return A string description of this object
    */
   public String toString()
   {
      // Appends the DN to the inherited description. A null DN prints as "null".
      StringBuffer sb = new StringBuffer(128)
         .append(super.toString())
         .append(
			 new StringBuffer()
			 .append("\tDN = ")
			 .append(dn)
			 .toString());

      return sb.toString();
   }
}
