package com.syrerio.mts.command;

import com.syrerio.mts.util.PermStatics;
import com.syrerio.mts.util.ServerConfig;

/**
 * Authentication command by certificate, identified by the configured DN.
 *
 * @see Command
 * @see #AuthNCertCmd(ServerConfig)
 */
public class AuthNCertCmd extends AuthNCmd {

    private final String dn;

    public AuthNCertCmd(ServerConfig config) throws NullPointerException {

        super(PermStatics.OP_AUTHN_CERT, (short) 1);

        if (config == null) {
            throw new NullPointerException(PermStatics.getMessage("Cannot construct AuthNCertCmd with null PDConfig reference"));
        }

        // May be null if the configuration holds no DN; equals and hashCode allow for that.
        dn = config.getCertDn();

    }

    /**
     * @return o DN do certificado configurado
     */
    public String getDn() {

        return dn;
    }

    /**
     * Igualdade baseada na superclasse e no dn.
     *
     */
    public boolean equals(Object o) {

        if ((o == null) || !(o instanceof AuthNCertCmd)) {
            return false;
        }

        AuthNCertCmd other = (AuthNCertCmd) o;

        if (this == other) {
            return true; //same reference
        }

        boolean retval = false;

        // Two commands are equal only when the superclass state matches and both DNs are null or
        // equal.
        if (super.equals(other)) {
            if (this.dn == null) {
                retval = (other.dn == null);
            } else if (other.dn != null) {
                retval = this.dn.equals(other.dn);
            }
        }

        return retval;
    }

    /**
     * Contains super's hash code with dn hash code added.
     */

    public int hashCode() {

        int hashCode = super.hashCode();

        // A null DN adds nothing, so it hashes like the superclass alone, consistent with equals.
        if (dn != null) {
            hashCode += dn.hashCode();
        }

        return hashCode;
    }

    public String toString() {

        StringBuffer retval = new StringBuffer(128);

        retval.append(super.toString());
        retval.append("\tDN = " + dn);

        return retval.toString();
    }

}
