package com.syrerio.mts.util;

import static com.syrerio.mts.util.ConfigKeys.*;

import com.ibm.net.ssl.SSLContext;
import com.syrerio.mts.pool.BackupServer;
import com.syrerio.mts.pool.PrimaryServer;
import com.syrerio.mts.pool.ServerEndpoint;
import com.syrerio.pd.jras.pdjlog.PDJMessageLogger;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Properties;

public class ServerConfig {
    // Default config file URL.
    public static final String defaultConfigUrl = (String)AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
            String urlString = null;
            try {
                // Locate config file name from property value.
                String configPath = System.getProperty("PDDEFAULTCONFIG");
                // If no property set, then use the default under java.home.
                if (configPath == null) {
                    configPath = new String(System.getProperty("java.home")+File.separator+"PdPerm.properties");
                }
                // Convert string path to url.
                urlString = (new File(configPath)).toURL().toExternalForm();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return urlString;
        }
    });

    // Encapsulated properties
    protected Properties properties;

    // Private members
    private URL configUrl;
    private SslServices sslContextProvider;
    private int mgrdServerCount;
    private int acldServerCount;
    
	// Priority ordered lists of known servers.
  	private ServerList acldServers = new ServerList();
  	private ServerList mgrdServers  = new ServerList();

  	private static volatile ServerConfig instance = null;
    
    // The following is the SCCS identifier for this source file.
    private static final String sccsId = "@(#)23  1.21.1.1 src/com/syrerio/mts/util/PDConfig.java, pd.permission, am410, 030813a 03/08/08 11:10:24\n";
    // The following is the name given this source file for use in log and trace messages.
    private static final String className = "com.syrerio.mts.util.g"; 

    // Initialize references to logger objects for global use
    private static final PDJMessageLogger messageLogger = PermStatics.messageLogger;
    private static final PDJTraceLogger traceLogger = PermStatics.traceLogger;

    // Trace ids
    private static final long traceIdExit = PermStatics.TRACE_ENTRY_EXIT;
    private static final long traceIdNothingFound = PermStatics.TRACE_TEXT;
  // End of Trace ids

  public static ServerConfig getInstance() throws IOException, MalformedURLException
  {
    // Double-checked creation of the single default instance; the field is volatile, and the
    // inner check under the class lock is what keeps two threads from both loading the file.
    if (instance == null) {
      synchronized(ServerConfig.class) {
        if (instance == null) {
           try {
             instance = (ServerConfig) AccessController.doPrivileged(
                                                                 new PrivilegedExceptionAction() {
                                                                   public Object run() throws IOException, MalformedURLException {
                                                                     // Runs inside doPrivileged so the file read is
                                                                     // allowed under a security manager; an IOException
                                                                     // or MalformedURLException comes back wrapped in
                                                                     // PrivilegedActionException and is unwrapped below.
                                                                     // A null defaultConfigUrl makes new URL throw
                                                                     // MalformedURLException.
                                                                     return new ServerConfig(new URL(defaultConfigUrl));
                                                                   }
                                                                 });
           }
           catch (PrivilegedActionException e1) {
             Exception ee1 = e1.getException();
             if (ee1 instanceof MalformedURLException) {
               throw ((MalformedURLException)ee1);
             }
             else if (ee1 instanceof IOException) {
               throw ((IOException)ee1);
             }
             // Some kind of runtime exception, just throw it.
             throw ((RuntimeException)ee1);
           }
        }
      }
    }
    return instance;
  }

  // Constructors
    public ServerConfig(URL configUrl) throws IOException, NullPointerException {
        if (configUrl == null) {
            throw new NullPointerException(PermStatics.getMessage("Must provide URL reference"));
        }
        properties = new Properties();
        this.configUrl = configUrl;

        InputStream configStrm = configUrl.openStream();
        try {
            loadProperties(configStrm);
        }
        finally {
            configStrm.close();
        }
    }

  // Update config with input server info:
	public void addPolicyServer(String host, int port, int priority)
	{
		addServerEntry(mgrdServers, policyServersKey, host, port, priority);
	}

  /**
   * A null port defaults to 7135; the port must parse as an integer or IllegalArgumentException is
   * thrown before anything is stored. Each call writes the next numbered host and port keys, .1,
   * .2 and so on.
   */
  public void addMgrdServer(String host, String port)
  {
    if (port == null) {
        port = "7135";
    }
    int intPort = 0;
    try {
      intPort = (new Integer(port)).intValue();
    }
    catch (Exception e) {
      throw new IllegalArgumentException(PermStatics.getMessage("Could not convert pdmgrd port number to an integer"));
    }
    setProperty(mgrdHostKey+'.'+(++mgrdServerCount), host);
    setProperty(mgrdPortKey+'.'+mgrdServerCount, port);
    mgrdServers.addServer(host, intPort);
  }

	/**
	 * Throws IllegalStateException when no policy server is known; otherwise uses the head of the
	 * list.
	 */
	public BackupServer getMgrdClient() {
	    if (mgrdServers.size() == 0) {
		      throw new IllegalStateException(PermStatics .getMessage("Insufficient configuration to locate mgrd server"));
	    }
        ServerEntry ep = mgrdServers.getBest();
        return new BackupServer(ep.host, ep.port, this, ep.isDown());
	}

  // Reads the policy servers from the appsvr-plcysvrs key or, if not set, from the
  // old ivmgrd-* keys, which are then written back in the new form.
  void loadPolicyServers() {
    String policyServerList = getProperty(policyServersKey);
    if (policyServerList != null && policyServerList.length() > 0) {
      populateServerList(policyServerList, mgrdServers);
    }
    else {
      // Load from old config, setup:
      boolean first = true;
      // The numbered .1 key wins over the plain key; only when .1 is missing is the plain key
      // used, and then first is false, so no .2, .3 keys are read.
      String host = getProperty(mgrdHost1Key);
      if (host == null) {
        // Try without the .1
        host = getProperty(mgrdHostKey);
        first = false;
      }
      int port = 7135;
      String portString = null;
      if (host != null) {
        portString = getProperty(mgrdPort1Key);
        if (portString == null) {
          portString = getProperty(mgrdPortKey);
        }
        // A missing or non-numeric port silently drops the first server, while the numbered loop
        // below still runs if the .1 host was found.
        if (portString != null) {
          try {
            port = (new Integer(portString)).intValue();
            mgrdServers.addServer(host, port);
          }
          catch (Exception e) {}
        }
      }

		// Further numbered servers are only read when the first one was numbered;
		// the list order gives their priority.
		int i = 1;
		// Stops at the first gap, missing port or bad port; for example, host.2 and host.4 set
		// without host.3 reads only host.2.
		while (first) {
			host = getProperty(mgrdHostKey + "." + ++i);
			if (host == null) {
				break;
			}
			portString = getProperty(mgrdPortKey + "." + i);
			if (portString == null) {
				break;
			}
			try {
				port = (new Integer(portString)).intValue();
				mgrdServers.addServer(host, port);
			}
			catch (Exception e) {
				break;
			}
		}

		// Next write the servers read back out to the file using the new form.
		StringBuffer buf = new StringBuffer();
		// Written priorities are the list positions starting at 1, so reading back gives the same
		// order; if nothing was found an empty string is stored.
		for (i = 0; i < mgrdServers.size(); i++) {
			ServerEntry ep = mgrdServers.getServer(i);
			buf.append(formatServerEntry(ep.host, ep.port, i+1));
		}
		setProperty(policyServersKey, new String(buf));
    }
  }

  public void addAuthzServer(String host, int port, int priority)
  {
    addServerEntry(acldServers, authzServersKey, host, port, priority);
  }

  /**
   * A null port defaults to 7136; numbered keys and the list grow together, as in addMgrdServer.
   */
  public void addAcldServer(String host, String port)
  {
    int intPort = 0;
    if (port == null) {
        port = "7136";
    }
    try {
      intPort = (new Integer(port)).intValue();
    }
    catch (Exception e) {
      throw new IllegalArgumentException(PermStatics.getMessage("Could not convert pdacld port number to an integer"));
    }
    setProperty(acldHostKey+'.'+(++acldServerCount), host);
    setProperty(acldPortKey+'.'+acldServerCount, port);
    acldServers.addServer(host, intPort);
  }

	public PrimaryServer getAcldClient()
	{
	    if (acldServers.size() == 0) {
		      throw new IllegalStateException(PermStatics.getMessage("Insufficient configuration to locate acld server"));
	    }
			ServerEntry ep = acldServers.getBest();
			return new PrimaryServer(ep.host, ep.port, this, ep.isDown());
	}

  // Reads the authorization servers from the appsvr-authzsvrs key or, if not set, from the
  // old ivacld-* keys, which are then written back in the new form.
  void loadAuthzServers() {
    String authzServerList = getProperty(authzServersKey);
    if (authzServerList != null && authzServerList.length() > 0) {
  		    populateServerList(authzServerList, acldServers);
    }
    else {
  		      // Load from old config, setup:
  	    boolean first = true;
  	    // Same fallback as for policy servers, with 7136 as the default port in place of 7135.
  	    String host = getProperty(acldHost1Key);
  	    if (host == null) {
  	    	// Try without the .1
  	    	host = getProperty(acldHostKey);
  	    	first = false;
  	    }
  	    int port = 7136;
  	    String portString = null;
  	    if (host != null) {
  	        portString = getProperty(acldPort1Key);
  	        if (portString == null) {
  	        	portString = getProperty(acldPortKey);
  	        }
  	    	if (portString != null) {
  	    		try {
  	    			port = (new Integer(portString)).intValue();
  	    			acldServers.addServer(host, port);
  	    		}
  	    		catch (Exception e) {
  	    			// We tried.
  	    		}
  	    	}
  	    }

  		// Further numbered servers are only read when the first one was numbered;
  		// the list order gives their priority.
  		int i = 1;
  		// Stops at the first gap or bad port, as for policy servers.
  		while (first)
  		{
  			host = getProperty(acldHostKey+"."+ ++i);
  			if (host == null) {
  				break;
  			}
  			portString = getProperty(acldPortKey+"."+i);
  			if (portString == null) {
  				break;
  			}
  			try {
  				port = (new Integer(portString)).intValue();
  				acldServers.addServer(host, port);
  			}
  			catch (Exception e) {
  				break;
  			}
  		}

  		// Next write the servers read back out to the file using the new form.
  		StringBuffer buf = new StringBuffer();
  		// List positions become priorities 1, 2, 3 in the new form.
  		for (i = 0; i < acldServers.size(); i++ ) {
  			ServerEntry ep = acldServers.getServer(i);
  			buf.append(formatServerEntry(ep.host, ep.port, i+1));
  		}
  		setProperty(authzServersKey, new String(buf));
  	}
   }

	/**
	 * Only PrimaryServer and BackupServer endpoints are matched; any other endpoint leaves list
	 * null and the call throws NullPointerException.
	 */
	public void markServerDown(ServerEndpoint endpoint)
	{
		ServerList list = null;
		if (endpoint instanceof PrimaryServer) {
			list = acldServers;
		}
		else if (endpoint instanceof BackupServer) {
			list = mgrdServers;
		}
		// Moves the matching entry to the end of the list and marks it down.
		list.markDown(endpoint);
	}

	public void markServerUp(ServerEndpoint endpoint)
	{
		ServerList list = null;
		if (endpoint instanceof PrimaryServer) {
			list = acldServers;
		}
		else if (endpoint instanceof BackupServer) {
			list = mgrdServers;
		}
		// Only clears the down flag; the entry keeps its place in the list.
		list.markUp(endpoint);
	}

  // Accessors and mutators for this configuration.
  public String getCertDn() {
        return getProperty(certDnKey);
    }

    public String getCertUrl() {
        return getProperty(certUrlKey);
    }

    public String getCertPw() {
        return getProperty(certPwKey);
    }

    public void setCertificate(URL certUrl, String certPw) {
        setProperty(certUrlKey, certUrl.toExternalForm());
        setProperty(certPwKey, certPw);
    }

    public String getUrlString() {
        return configUrl.toString();
    }

    /**
     * The provider is created once per config under the instance lock, but every call returns a
     * new context from it.
     */
    public SSLContext getSslContext() {
        if (sslContextProvider == null) {
            synchronized (this) {
                if (sslContextProvider == null) {
                    sslContextProvider = SslServices.getInstance(this);
                }
            }
        }
        return sslContextProvider.createSslContext();
    }

    // Properties accessors and mutators.
    public String getProperty(String propName) {
        return properties.getProperty(propName);
    }

    public String getPropertyOrDefault(String propName, String defaultValue) {
	    return properties.getProperty(propName, defaultValue);
	  }

    public Object setProperty(String propName, Object propValue) {
        return properties.setProperty(propName, (String)propValue);
    }
    
    public void removeProperty(String propName) {
        properties.remove(propName);
    }

    /**
     * Saves through a URL connection first; protocols that refuse output, as file URLs do, raise
     * UnknownServiceException, and only for the file protocol is the file written directly.
     */
    public synchronized void save() throws IOException, UnknownServiceException {
        try {
            URLConnection connection = configUrl.openConnection();
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.connect();
            OutputStream out = connection.getOutputStream();
            try {
                properties.store(out,"Config last generated on");
            }
            finally {
                out.close();
            }
        }
        // Unknown service prot for file:...
        catch (UnknownServiceException e) {
            if ("file".equals(configUrl.getProtocol())) {
                FileOutputStream out = new FileOutputStream(configUrl.getFile());
                try {
                    properties.store(out,"Config last generated on");
                }
                finally {
                    out.close();
                }
            }
            else {
                throw e;
            }
        }
    }

    /**
     * Two configs are equal when both their properties and their URL match; hashCode combines the
     * same two fields so equal objects hash alike.
     */
    public boolean equals(Object rhs) {
        if (rhs == null || rhs instanceof ServerConfig == false) {
            return false;
        }
        if (this == rhs) {
            return true;
        }
        ServerConfig that = (ServerConfig) rhs;
        boolean equals = true;
        if (this.properties == null) {
            equals = that.properties == null;
        }
        else {
            equals = that.properties != null && this.properties.equals(that.properties);
        }
        if (equals) {
            if (this.configUrl == null) {
                equals = that.configUrl == null;
            }
            else {
                equals = that.configUrl != null && this.configUrl.equals(that.configUrl);
            }
        }
        return equals;
    }

    public int hashCode() {
        int hashCode = 0;
        if (this.properties != null) {
            hashCode += this.properties.hashCode();
        }
        if (this.configUrl != null) {
            hashCode += this.configUrl.hashCode();
        }
        return hashCode;
    }



    // Internal methods.
    private ServerConfig() {
    }

    /**
     * System properties override file values, but only for keys already present in the file; a
     * system property whose key is absent from the file is never added. The version key is then
     * forced to 410 before the server lists are read, so a later save writes it out.
     */
    private void loadProperties(InputStream configStrm) throws IOException {
        properties.load(configStrm);
        // Optionally override config values with system properties.
        for ( Enumeration propNames=properties.propertyNames(); propNames.hasMoreElements(); /* */ ) {
            final String propName = (String)propNames.nextElement();
            String propValue = (String)AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    String propValue = null;
                    try {
                        propValue = System.getProperty(propName);
                    }
                    catch (Exception  e) { }
                    return propValue;
                }
            });

            if (propValue != null) {
                properties.setProperty(propName, propValue);
            }
        }
        // Make sure the version is set to 410 for this version of properties.
        setProperty(versionKey, versionValue);

	 /* If the new config file format does not contain this information
	  * then we will translate the old form to the new.
	  */
	  loadPolicyServers();
    // Policy servers are loaded before authorization servers; each call may rewrite its list key
    // in the new host:port:priority; form when only the old keys were present.
    loadAuthzServers();
   }


	/* Simple methods for the two types of server lists envisaged for access by both the policy
	 * and authorization sets of services.
	 */
	private void addServerEntry(ServerList list, String propKey, String host, int port, int priority)
	{
		/* Store the information to the main connections section, by either adding or creating
		 * an entry and updating the host and port information.
		 */
		String spec = getProperty(propKey);
		// With no list key yet, the entry is stored without the duplicate check.
		if (spec == null) {
			spec = "";
			setProperty(propKey, spec.concat(formatServerEntry(host, port, priority)));
			list.addServer(host, port);
			return;
		}
		/* Don't add duplicates. */
		for (int n = 0; n < list.size(); n++) {
			ServerEntry ep = list.getServer(n);
			if (ep.host.equals(host) && ep.port == port) {
				throw new IllegalArgumentException(PermStatics.getMessage("Server at input host and port already exists in configuration."));
			}
		}
		setProperty(propKey, spec.concat(formatServerEntry(host, port, priority)));
		list.addServer(host, port);
	}

	private void populateServerList(String propValue, ServerList list)
	{
		/* Parse and place the list of servers in order of their priority into the internal list. */
		ArrayList serverList = parseServerList(propValue);
		ArrayList sortedList = new ArrayList();
		// serverList.get(0) throws IndexOutOfBoundsException when no entry could be parsed, such
		// as a value without any ';'.
		sortedList.add(0, (ServerEntry)serverList.get(0));
		for (int i = 1; i < serverList.size(); i++) {
			ServerEntry newEntry = (ServerEntry)serverList.get(i);
			boolean placed = false;
			int n;
			for (n = 0; n < sortedList.size(); n++) {
				ServerEntry tmp = (ServerEntry)sortedList.get(n);
				/* Lower numbers == higher priority. */
				if (newEntry.priority < tmp.priority) {
					sortedList.add(n, newEntry);
					placed = true;
					break;
				}
			}
			/* Put it in last if it could not be placed.
			 */
			if (placed == false) {
				sortedList.add(newEntry);
			}
		}
		for (int i = 0; i < sortedList.size(); i++) {
			ServerEntry ep = (ServerEntry)sortedList.get(i);
			list.addServerWithPriority(ep.host, ep.port, ep.priority);
		}
	}


	private ArrayList parseServerList(String serverList)
	{
		/* Parses a list like
		 * host:port:priority;host:port:priority;
		 * into a list of ServerEntry objects.
		 */
		ArrayList list = new ArrayList();
		int oldCurr = 0;
		// Only text followed by ';' is parsed; a trailing entry without ';' is ignored, as is
		// every malformed entry.
		int currentLoc = serverList.indexOf(serverSeparator);
		while (currentLoc != -1) {
			/* Call the simple parser. */
			ServerEntry ep = parseServerEntry(serverList.substring(oldCurr, currentLoc));
			/* If there was an error then ignore the one, move on. */
			if (ep != null) {
				list.add(ep);
			}
			/* Move forward to next server specification. */
			if (currentLoc != serverList.length() - 1) {
				oldCurr = currentLoc + 1;
				currentLoc = serverList.indexOf(serverSeparator, oldCurr);
			}
			else {
				break;
			}
		}

		return list;
	}

	private ServerEntry parseServerEntry(String entry)
	{
		ServerEntry ep = null;
		/* host and port specify the address of the server,
		 * serverPriority its place in the server list.
		 */
		String host = null;
		String port = null;
		String serverPriority = null;

		/*****************************
		 * Break out the host, port and priority:
		 * host:port:priority
		 */
		int valueLoc = 0;
		int previousLoc = 0;

		// Fields are split on ':', so the host cannot contain ':'; for "h:7135:1" host is "h",
		// port 7135, priority 1.
		valueLoc = entry.indexOf(valueSeparator);
		if (valueLoc != -1) {
			host = entry.substring(previousLoc, valueLoc);
			previousLoc = valueLoc + 1;
			valueLoc = entry.indexOf(valueSeparator, previousLoc);
		}

		if (valueLoc != -1) {
			port = entry.substring(previousLoc, valueLoc);
			previousLoc = valueLoc + 1;
			valueLoc = entry.indexOf(valueSeparator, previousLoc);
		}
		// Any text after a third ':' stays in the priority and makes parseInt fail.
		serverPriority = entry.substring(previousLoc);

		if (host != null && port != null && serverPriority != null) {
			// A port or priority that is not a number throws NumberFormatException here rather
			// than returning null.
			ep = new ServerEntry(host, Integer.parseInt(port), Integer.parseInt(serverPriority));
		}

		return ep;
	}

	/**
	 * Produces host:port:priority;, for example "h:7135:2;", with the trailing ';' that
	 * parseServerList needs to see the entry.
	 */
	public static String formatServerEntry(String host, int port, int priority)
	{
		StringBuffer buf = new StringBuffer();
		buf.append(host);
		buf.append(valueSeparator);
		buf.append(port);
		buf.append(valueSeparator);
		buf.append(priority);
		buf.append(";");
		return new String(buf);
	}

	public Properties getProperties()
	{
	  return properties;
	}

  public void removeKnownProperties()
  {
    // Removes every key in ConfigKeys.allKeys; the version key is not in that list and stays.
    for (int ndx = 0; ndx < ConfigKeys.allKeys.length; ndx++) {
      removeProperty(ConfigKeys.allKeys[ndx]);
    }
  }


	static PDJTraceLogger getTraceLogger() {

	    return traceLogger;
	}

  /**
   * Priority is -1 for servers added at run time and the parsed value for servers read from the
   * list key; down starts false.
   */
  class ServerEntry {
		String host;
		int port;
		/* Needed primarily for servers from the configuration file. */
		int priority;
		private boolean down;

		ServerEntry(String host, int port) {
			this.host = host;
			this.port = port;
			this.priority = -1;
		}

		ServerEntry(String host, int port, int priority) {
			this.host = host;
			this.port = port;
			this.priority = priority;
		}

		boolean isDown() {
			return down;
		}

		void setDown(boolean down) {
			this.down = down;
		}
	}


	/** Ordered collection of configured servers. */
	private class ServerList {
		LinkedList servers = new LinkedList();
     private static final String className = "com.syrerio.mts.util.g$b"; 

		ServerList() {
		}

		void insertServer(int index, String host, int portNumber) {
			servers.add(index, new ServerEntry(host, portNumber));
		}

		void addServer(String host, int portNumber) {
			servers.add(new ServerEntry(host, portNumber));
		}

		void addServerWithPriority(String host, int portNumber, int priority) {
			servers.add(new ServerEntry(host, portNumber, priority));
		}

		ServerEntry getServer(int index) {
			return (ServerEntry)servers.get(index);
		}

		int size() {
			return servers.size();
		}

		/**
		 * Returns after the first match; an endpoint not in the list changes nothing.
		 */
		synchronized void markDown(ServerEndpoint endpoint) {
			ListIterator it = servers.listIterator(0);
			String targetHost = endpoint.getHost();
			int targetPort = endpoint.getPort();
			while (it.hasNext()) {
				ServerEntry item = (ServerEntry)it.next();
				if (item.host.equals(targetHost) && item.port == targetPort) {
					it.remove();
					item.setDown(true);
					servers.addLast(item);
					break;
				}
			}
		}

		synchronized void markUp(ServerEndpoint endpoint) {
			ListIterator it = servers.listIterator(0);
			String targetHost = endpoint.getHost();
			int targetPort = endpoint.getPort();
			while (it.hasNext()) {
				ServerEntry item = (ServerEntry)it.next();
				if (item.host.equals(targetHost) && item.port == targetPort) {
					item.setDown(false);
					break;
				}
			}
		}

	  /**
	   * Returns null, after tracing, when the list is empty; callers check size first.
	   */
	  synchronized ServerEntry getBest() {
	    
			final String methodName   = "getBest";

			ServerEntry entry  = null;
			try {
				/* retrieve the first connection found */
				entry = (ServerEntry)servers.getFirst();
			}
			catch (NoSuchElementException e) {
			  ServerConfig.getTraceLogger().text(traceIdNothingFound, className, methodName, "Nothing in serverlist");
			}
			ServerConfig.getTraceLogger().text(traceIdExit, className, methodName, "Exiting getBest");

	    return entry;
	  }

	} // End of class ServerList


};
