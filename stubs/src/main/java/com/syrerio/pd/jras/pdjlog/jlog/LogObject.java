// Stand-in for the maker's logging library, com.syrerio.pd.jras.pdjlog.jlog.LogObject: two
// static counters the parts read and bump.
package com.syrerio.pd.jras.pdjlog.jlog;

public class LogObject {

    public static int counter;
    public static int i;
}
