// Stand-in for the vendor JDK's com.ibm.jsse.JSSEProvider: the platform's own provider serves TLS,
// so this one, registered by the parts beside it, serves nothing.
package com.ibm.jsse;

import java.security.Provider;

public class JSSEProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public JSSEProvider() {
        // Registers no services, whereas the vendor's JSSEProvider serves TLS contexts.
        super("JSSE", "1.0", "Stand-in for the vendor JSSE provider; TLS comes from the platform");
    }
}
