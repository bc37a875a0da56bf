// Stand-in for the maker's logging library, com.syrerio.pd.jras.pdjlog.PDJTraceLogger: tracing is
// on while the system property PDJTRACE is "true", and trace lines go to standard error.
package com.syrerio.pd.jras.pdjlog;

public class PDJTraceLogger {

    private final String name;

    PDJTraceLogger(String name) {
        this.name = name;
    }

    public boolean isLogging() {
        return Boolean.getBoolean("PDJTRACE");
    }

    public void text(long type, String className, String methodName, String text) {
        if (isLogging())
            System.err.println("[" + name + "] " + className + " " + methodName + ": " + text);
    }
}
