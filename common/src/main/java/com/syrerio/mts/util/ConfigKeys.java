/*
 * Holds the property key names, separators and version value that ServerConfig reads and writes
 * through a static import, plus allKeys, which removeKnownProperties walks to strip these keys
 * from a loaded configuration.
 */
package com.syrerio.mts.util;

public class ConfigKeys {
    public static final String sccsId = "$Id: @(#) 84  1.7 src/com/syrerio/mts/util/PDConfigStatics.java, pd.permission, am410, 020829a 02/08/26 15:22:27 $";
    public static final String copyrightNotice =
                        "Example Vendor Confidential\n"+
                        "Object Code Only Source Materials\n"+
                        "5747-SM3\n"+
                        "(c) Copyright Example Vendor 1994-2002.  All"+
                        " Rights Reserved.\n"+
                        "The source code for this program is not published or otherwise divested\n"+
                        "of its trade secrets, irrespective of what has been deposited with the\n"+
                        "U.S. Copyright Office.\n";

    // Config file key separator characters.
    public static final String serverSeparator = ";";
    /**
     * A server list value is host, port and priority joined by this character, each entry ending
     * in the server separator; for example formatServerEntry("h", 7135, 1) gives "h:7135:1;", and
     * when parsing, any text after the last separator is ignored.
     */
    public static final String valueSeparator = ":";

    public static final String remoteMode = "remote";
    public static final String localMode = "local";
    public static final String versionKey = "version";
    /**
     * loadProperties writes this value under the version key after every load, replacing whatever
     * the file or a system property held.
     */
    public static final String versionValue = "410";
    public static final String configNameKey = "appsvr-configname";
    public static final String usernameKey = "appsvr-username";
    public static final String servernameKey = "appsvr-servername";
    public static final String domainKey = "appsvr-domain";
    public static final String hostKey = "appsvr-host";
    public static final String portKey = "appsvr-port";

    public static final String sslTimeoutKey = "appsvr-ssltimeout";
    public static final String modeKey = "appsvr-mode";
    public static final String listenKey = "appsvr-listen";
    public static final String dbRefreshKey = "appsvr-dbrefresh";
    public static final String dbDirKey = "appsvr-dbdir";
    // Server lists in the form host:port:priority;...
	public static final String policyServersKey = "appsvr-plcysvrs";
	public static final String authzServersKey = "appsvr-authzsvrs";

    public static final String certDnKey = "pdcert-dn";
    public static final String certUrlKey = "pdcert-url";
    public static final String certPwKey = "pdcert-pw";

    // Old server keys, read when the server lists are not set.
    public static final String mgrdHost1Key = "ivmgrd-host.1";
    /**
     * When ivmgrd-host.1 exists, its port comes from this key or else from ivmgrd-port, and
     * further pairs from .2 on are read until a host or port is missing or a port fails to parse.
     */
    public static final String mgrdPort1Key = "ivmgrd-port.1";
	public static final String acldHost1Key = "ivacld-host.1";
    public static final String acldPort1Key = "ivacld-port.1";
    /**
     * Used alone only when the matching .1 host key is missing; addMgrdServer and addAcldServer
     * also build keys by appending a dot and their running count to these.
     */
    public static final String mgrdHostKey  = "ivmgrd-host";
    public static final String mgrdPortKey   = "ivmgrd-port";
	public static final String acldHostKey = "ivacld-host";
    public static final String acldPortKey = "ivacld-port";

  /**
   * List of all configuration keys, used to remove the known properties.
   */
  public static final String[] allKeys = {
    configNameKey,
    usernameKey,
    servernameKey,
    domainKey,
    hostKey,
    portKey,
    sslTimeoutKey,
    modeKey,
    listenKey,
    dbRefreshKey,
    dbDirKey,
	  policyServersKey,
	  authzServersKey,
  	certDnKey,
	  certUrlKey,
	  certPwKey,
    mgrdHost1Key,
    mgrdPort1Key,
    acldHost1Key,
    acldPort1Key,
    mgrdHostKey,
    mgrdPortKey,
    acldHostKey,
    acldPortKey };

    /**
     * Private so the class is used only for its constants.
     */
    private ConfigKeys() {
    }
}
