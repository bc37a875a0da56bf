// Stand-in for the maker's utility library, com.syrerio.pd.jutil.PermUtil: file names under the
// product's home directory.
package com.syrerio.pd.jutil;

import java.io.File;

public class PermUtil {

    /** A leading "PDHOME" is replaced by the system property PDHOME, when that is set. */
    public static File translateFileName(String name) {
        String home = System.getProperty("PDHOME");
        if (home != null && name.startsWith("PDHOME"))
            return new File(home + name.substring("PDHOME".length()));
        return new File(name);
    }
}
