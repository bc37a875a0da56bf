// Stand-in for the maker's logging library, com.syrerio.pd.jras.pdjlog.PDJLogManager: hands out
// the message and trace loggers and takes them back.
package com.syrerio.pd.jras.pdjlog;

public class PDJLogManager {

    public static PDJMessageLogger getPDJMessageLogger() {
        return new PDJMessageLogger();
    }

    public static PDJTraceLogger getPDJTraceLogger(String name) {
        return new PDJTraceLogger(name);
    }

    /** Nothing is pooled, so a returned logger needs no work. */
    public static void returnPDJObject(Object logger) {
    }
}
