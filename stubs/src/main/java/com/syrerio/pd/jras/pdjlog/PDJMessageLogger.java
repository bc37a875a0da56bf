// Stand-in for the maker's logging library, com.syrerio.pd.jras.pdjlog.PDJMessageLogger: the
// parts hold one but call none of its members.
package com.syrerio.pd.jras.pdjlog;

public class PDJMessageLogger {
}
