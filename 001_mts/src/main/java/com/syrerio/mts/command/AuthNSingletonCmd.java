package com.syrerio.mts.command;

import com.syrerio.mts.util.PermStatics;

/**
 * Authentication command with no data of its own, and a single instance.
 *
 * @see Command
 * @see #getInstance()
 */
public class AuthNSingletonCmd extends AuthNCmd {

    /**
     * Built when the class loads; the private constructor keeps this the only instance.
     */
    private static final AuthNSingletonCmd INSTANCE = new AuthNSingletonCmd();

    public static AuthNSingletonCmd getInstance() {

        return INSTANCE;
    }

    private AuthNSingletonCmd() {

        super(PermStatics.OP_AUTHN_SINGLETON, (short) 1);
    }

    /*
	 * True for any object of this type.
	 */
    public boolean equals(Object o) {

        // All instances compare equal, which is consistent since only one can exist.
        boolean retval = true;

        if (o == null || !(o instanceof AuthNSingletonCmd)) {
            retval = false;
        }

        return retval;
    }

    /**
     * Super's hash code.
     */

    public int hashCode() {

        return super.hashCode();
    }
}
