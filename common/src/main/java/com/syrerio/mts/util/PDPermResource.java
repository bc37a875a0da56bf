/*
 * Supplies a fixed table of problem-determination and user-facing messages as a
 * ListResourceBundle, so callers can look up text by key through the standard ResourceBundle API.
 * Most keys are hexadecimal code strings; the rest are English phrases that usually map to
 * themselves, and a few map to slightly different text. The single static two-column array is
 * handed to ListResourceBundle through getContents, which builds its own key-to-value map from it.
 * Some values hold MessageFormat placeholders such as {0}, and others hold printf-style ones such
 * as %x or %d. The bundle only returns these raw strings, and the caller fills in the arguments.
 */
package com.syrerio.mts.util;

import java.util.ListResourceBundle;

/**
 * ResourceBundle for the Permission ResourceBundle class.
 */
public class PDPermResource extends ListResourceBundle {
	/**
	 * This contains all of the problem determination messages along with their
	 * help keys.
	 */
	private static final Object[][] messages = {
			{ "1b304", "Unknown user" },
			{ "1b305", "Unknown user" },
			{ "1b308", "Unknown user" },
			{ "1b30a", "Account disabled" },

			{ "1020000", "Incorrect password" },
			{ "1040000", "Expired or otherwise not-valid password" },
			{ "1050000", "User info is invalid" },
			{ "1060000", "User registry is offline" },
			{ "1090000", "Unknown user" },
			{ "10a0000", "Invalid password" },
			{ "10e0000", "Account disabled" },
			{ "10f0000", "Time Of Day access denied" },
			{ "1100000", "Too many bad login attempts" },
			{ "1160000", "Don't have the rights to do the operation" },
			{ "1170000", "URAF authentication failed" },

			{ "14c0139d", "Unknown exception on server" },

			{ "1005b1ca",
					"Protected Object not found in Authorization database" },
			{
					"1005b1cb",
					"Protected Object Space not found in Authorization database" },
			{
					"1005b1cc",
					"Protected Object Space already exists in the Authorization database" },
			{ "1005b1cd", "Extended attribute not found" },
			{ "1005b1ce", "Invalid name to associate with Extended Attribute" },
			{ "1005b1cf", "Extended attributes not found" },
			{ "1005b1d7", "Action name contains invalid characters or too many characters" },
			{ "1005b1d8", "Action group name contains invalid characters" },
			{ "1005b25a", "Could not extract client credentials" },

			{ "1005b2ee", "Invalid ACL name" },
			{ "1005b2ef", "Invalid protected object name" },
			{ "1005b2f0", "Requested object was not found" },
			{ "1005b2f1", "Unknown ACL action" },

			/*
			 * LDAP registry errors.
			 */

			{ "1005b303", "LDAP Registry client unavailable" },
			{ "1005b304", "LDAP Registry client returned bad parameter status." },
			{ "1005b305", "LDAP Registry client returned a failure status." },
			{ "1005b306", "Unknown action \"" },
			{
					"1005b307",
					"LDAP Registry client credential construction requires membership in at least one group." },
			{ "1005b308", "The DN specified was not found in the registry." },
			{ "1005b309", "LDAP Registry client returned a memory error." },

			{ "1005b384", "Unknown action name" },
			{ "1005b387", "Attempting to bind to the authorization server" },
			{ "1005b388", "Bound to the authorization server ok" },
			{ "1005b389", "Could not bind to the authorization server" },
			{ "1005b38a", "Invalid parameter supplied to API function" },
			{ "1005b38b", "Could not decode principal string" },
			{ "1005b38c", "Could not encode principal" },
			{ "1005b38d", "Unspecified implementation dependent error" },
			{ "1005b38f",
					"An invalid quality of protection value was specified" },
			{ "1005b393", "An invalid listen flags value(s) was specified" },
			{ "1005b395", "An invalid TCP port value was specified" },
			{ "1005b396", "An invalid UDP port value was specified" },
			{ "1005b397", "An invalid LDAP host value was specified" },
			{ "1005b398", "An invalid LDAP host port value was specified" },
			{ "1005b399",
					"An invalid LDAP administrator DN value was specified" },
			{ "1005b39a",
					"An invalid LDAP administrator password value was specified" },
			{ "1005b39b", "An invalid LDAP server SSL keyfile value was specified" },
			{
					"1005b39c",
					"An invalid LDAP server SSL keyfile DN value was specified" },
			{
					"1005b39d",
					"An invalid LDAP server SSL keyfile password value was specified" },
			{
					"1005b39e",
					"One of more of the LDAP server values were not specified" },
			{
					"1005b39f",
					"One of more of the LDAP server SSL config values were not specified" },
			{ "1005b3a0", "The call to initialize the LDAP registry failed" },
			{ "1005b3a2", "Memory allocation call failed" },
			{ "1005b3a3", "Unable to configure LDAP replica server" },
			{ "1005b3a4", "An invalid LDAP bind user DN value was specified" },
			{ "1005b3a5",
					"An invalid password for the LDAP bind user was specified" },
			{ "1005b3a6", "An invalid configuration file path value was specified" },
			{ "1005b3ab",
					"The remote authzn service binding location specified was invalid." },

			{ "1005b41a", "Operation is not authorized" },
			{ "1005b41b", "Operation is not authorized: Permitted by Warning Mode" },
			{ "1005b41c", "No traverse permission" },
			{ "1005b41d",
					"No traverse permission: Permitted by Warning Mode" },
			{ "1005b41e",
					"Unauthorized, need to stepup: Permitted by Warning Mode" },
			{ "1005b41f", "Operation has insufficient Quality of Protection" },
			{ "1005b420",
					"Delegate principal is unauthorized to perform delegation" },
			{
					"1005b421",
					"Delegate principal is unauthorized to perform delegation: Permitted by Warning Mode" },
			{ "1005b422", "External authorization failed" },
			{ "1005b423", "ACL evaluation algorithm failure" },
			{ "1005b424",
					"Access to the protected object is not allowed during this time of day." },
			{ "1005b425", "Please provide your authentication details for method: " },
			{ "1005b426",
					"An invalid authentication level has been detected in a POP object." },
			{ "1005b427",
					"Authentication step up is required to access the protected object" },
			{
					"1005b428",
					"Access to the protected object is not allowed during this time of day.: Permitted by Warning Mode" },

			/*
			 * start error codes for SSL authentication.
			 */
			{ "10652064", "No data accompanied the server response to the request." },

			{ "106520c8", "The server Distinguished Name (DN) specified does not match the DN in the server certificate." },

			{ "106520c9",
					"An empty string was specified for the keyfile password.  The password must have a length greater than zero." },

			{ "106520ca", "The keyfile is not configured or could not be opened or accessed." },

			{ "106520cb", "The keyfile password is incorrect." },

			{ "106520cc", "The specified certificate could not be used because it does not exist or is otherwise invalid." },

			{ "106520cd", "The certificate presented by the SSL partner could not be successfully validated." },

			{ "106520ce", "The specified SSL timeout value is invalid.  Ensure the value falls within the allowable limits (V2: 1-100, V3: 1-86400)." },

			{ "106520cf", "A communication error occurred while initializing the SSL connection." },

			{ "106520d0", "The requested action could not be performed because the SSL environment is not initialized." },

			{ "106520d1", "The requested action could not be performed because the SSL environment is already initialized." },

			{ "106520d2", "The SSL environment could not be closed." },

			{ "106520d3", "The SSL attribute could not be set because the value is invalid." },

			{ "106520d4", "The SSL environment could not be initialized.  Ensure all required SSL configuration parameters are correct." },

			{ "106520d5", "The WinSock library could not be loaded.  Ensure that WinSock support is installed and the library directory is in the PATH." },

			{ "106520d6", "The SSL socket could not be initialized.  Ensure all required SSL configuration parameters are correct." },

			{ "106520d7", "Information about the SSL session could not be determined." },

			{ "106520d8", "The SSL session could not be reset." },

			{ "106520d9", "The SSL session type cannot be set to client on a server." },

			{ "106520da", "An error occurred writing data to an SSL connection." },

			{ "106520db", "An error occurred reading data from an SSL connection." },

			{ "106520dc", "The SSL partner's certificate information could not be determined." },

			{ "106520dd", "The requested action could not be performed because the SSL client is already bound to the server." },

			{ "106520de", "The TCP/IP host information could not be determined from the server hostname.  Ensure the server hostname is correct." },

			{ "106520df", "The SSL communication cannot be performed because the socket is invalid." },

			{ "106520e0", "The specified authentication method is invalid.  Ensure the specified authentication method is a supported value." },

			{ "106520e1", "A configuration action could not be performed because the SSL server is already initialized and running." },

			{ "106520e2", "The requested command is not supported by the server.  Ensure the configuration data is correct." },

			{ "106520e3", "The default command handler was registered for a command it does not support.  Ensure the default command handler is only registered for its supported commands." },

			{ "106520e4", "The data could not be sent over SSL because the buffer size was insufficient." },

			{ "106520e5", "The requested certificate is expired." },

			{ "106520e6", "The certificate label or DN is invalid." },

			{ "106520e7", "The date for the partner certificate is invalid." },

			{ "106520e8", "The type of the partner certificate is unsupported." },

			{ "106520e9", "No certificate was presented by the SSL partner." },

			{ "106520ea", "The SSL communications could not completed because the socket was closed." },

			{ "106520eb", "The server lost the client's authentication, probably because of session expiration." },

			{ "106520ec", "The server could not locate the session for the client." },

			{ "106520ed", "The client is not bound.  The client must be bound to perform this operation." },

			{ "106520ee", "The client certificate has been renewed." },

			{ "106520ef", "The keyfile password has been renewed." },

			{ "106520f0", "The server certificate has been renewed. It will be in effect after restart the server" },
			{ "106520f5", "GSKKM API failed." }, 
			{ "106520f6", "GSKKM API failed." }, 
			{ "106520f9", "GSKIT API failed." },
			{ "106520fa", "GSKIT API failed." },
			{ "106520fc", "This is an error buffer, command: (0x%x), rc: (0x%x)." },
			{ "106520fd", "MTS client bind to server %s on port %d. rc: (0x%x). " },
			{ "106520fe", "MTS client run command: (0x%x), rc: (0x%x). " },
			{ "106520ff", "Error occured when closing a raw socket! fd: (%d), rc: (0x%x). " },
			{ "10652100", "Open a secure socket, fd_: (%d), rc: (0x%x). " },
			{ "10652101", "Close a secure socket, fd_: (%d). " },
			{ "10652102", "Returning from GetSessionID(). rc: (0x%x) \n Session ID = %s \n. isFirst = %d. "},
			{ "10652108", "The SSL session is closed. " },
			{ "10652109", "The SSL session is added to the session list. " },
			{ "1065210a", "The SSL session is removed from the session list. " },
			/*
			 * end error codes for SSL authentication.
			 */
			{ "1065212c", "Invalid protected object policy name.  Valid characters are: a-z, A-Z, 0-9, underscore(_) and hyphen(-)."},
			{ "1065212d", "The protected object policy specified was not found."},
			{ "1065212e", "Policy is attached to one or more protected objects.  A policy cannot be deleted while it is still attached"},
			{ "1065212f", "A protected object policy with this name already exists."},
			{ "10652130", "Warning mode is enabled for this protected object policy.  This will permit complete access to protected objects irrespective of any other restrictions."},
			
			/*
			 * ASN1 errors
			 */
			{ "10652190", "ASN1 decoding error." },
			{ "10652191", "ASN1 encoding error." },
			{ "10652192", "ASN1 encoding error." },
			{ "10652193", "ASN1 decoding error." },
			{ "10652194", "ASN1 encoding error, unsupported type." },
			{ "10652195",
					"ASN1 decoding error, unsupported type." },
			{
					"10652196",
					"ASN1 decoding error. Version of ASN encoded data was unexpected.\nThe most likely cause is that the sender is at different version." },
			{ "10652197", "ASN1 decoding error, unsupported operation." },
			{ "10652198", "ASN data stream ended prematurely." },
			{ "10652199", "ASN integer value too large." },
			{ "1065219a", "ASN data length is invalid.  Data buffer invalid." },
			{ "1065219b", "ASN data invalid encoding.  Data buffer contains unexpected data." },
			{ "1065219c", "ASN data invalid parameter." },
			{ "1065219d", "ASN data indefinite not allowed.  Data buffer contains unexpected data." },
			{ "1065219e", "ASN data type must be primitive.  Data buffer contains unexpected data." },
			{ "1065219f", "ASN type must be constructed.  Data buffer contains unexpected data." },
			{ "106521a0", "ASN data value not set.  Data buffer contains unexpected data." },
			{ "106521a1",
					"ASN data type does not support indefinite.  Data buffer contains unexpected data." },
			{
					"106521a2",
					"ASN unused bitcount error for bitstream type.  Data buffer contains unexpected data." },
			{
					"106521a3",
					"ASN segmented bitcount error for bitstream type.  Data buffer contains unexpected data." },
			{
					"106521a4",
					"ASN unexpected data type found.  Data buffer contains unexpected data." },
			{
					"106521a5",
					"ASN data buffer too long.  Data buffer contains unexpected data." },
			{
					"106521a6",
					"ASN missing members of sorted set.  Data buffer contains unexpected data." },
			{ "106521a7", "ASN choice index out of range.  Coding error." },
			{
					"106521a8",
					"ASN trying to write uninitliazed choice.  Coding error, choice not selected." },
			{ "106521a9", "ASN asn_any has specific syntax.  Coding error." },
			{ "106521aa", "ASN utc/gmt time type has invalid value." },
			{ "106521ab", "ASN cannot convert local code page to/from UTF8." },
			{ "106521ac", "ASN The codeset is not permitted here." },
			/*
			 * End ASN1 errors
			 */

			{ "13212071", "Could not acquire a client credential." },
			{ "13212072", "Could not acquire a client credential." },
			{ "13212073", "Unknown identity type." },
			{ "13212077", "Authentication mechanism is not available." },
			{ "13212078", "Not authorized to perform the current operation." },
			{ "13212079", "The requested operation is not valid" },
			/* Login and password messages */
			{ "132120c8", "Login failed. You have used an invalid username, password or client certificate." },
			{ "132120c9", "The client supplied invalid authentication information." },
			{ "132120ca", "An unknown user was presented to Access Manager. Certificate unrecognized?" },
			{ "132120cb", "Authentication retry limit reached." },
			{ "132120cc", "The client's password has expired." },
			{ "132120cd", "The client's account has expired." },
			{ "132120ce", "Login rejected due to policy violation." },
			{ "132120cf", "A PIN must be assigned to enable account" },
			{ "132120d0", "User's account has been disabled" },

			{ "1321212c", "Password rejected due to policy violation." },
			{ "1321212d", "Password rejected due to minimum length policy" },
			{ "1321212e", "Password rejected due to the spaces policy" },
			{ "1321212f", "Password rejected due to the Maximum Repeated Characters policy" },
			{ "13212130", "Password rejected due to the Minimum Alphabetic Characters policy" },
			{ "13212131", "Password rejected due to the Minimum Non-Alphabetic Characters policy" },
			{ "13212132", "This account has been temporarily locked out due to too many failed login attempts"},
			{ "14c01315", "The user DN cannot be created because it already exists." },

			/*
			 * Messages keyed by their own text.
			 */
			{ "Timeout on SSL connection",
					"Timeout on SSL connection" },

			{ "Connection dropped by server",
					"Connection dropped by server" },

			{ "Certificate account unusable.  Is account valid?", 
					"Certificate account unusable.  Is account valid?" },

			{ "Configuration error.  Please re-run SvrSslCfg.", 
					"Configuration error.  Please re-run SvrSslCfg." },

			{ "Must have some input",
					"Must have some input" },

			{ "Unsupported ASN1 header length",
					"Unsupported ASN header length" },

			{ "Unsupported ASN1 version number",
					"Unsupported ASN version number" },

			{ "Illegal ASN1 magic #1",
					"Illegal ASN magic #1" },

			{ "Illegal ASN1 magic #2",
					"Illegal ASN magic #2" },

			{ "5801207a", "Authentication problem.  Unknown user?" },

			{ "\n", "\n" },

			{ "Provided null credential",
					"Provided null credential" },

			{ "Provided empty credential",
					"Provided empty credential" },

			{ "PDCredential:\n",
					"PDCredential:\n" },

			{ "Provided no group names",
					"Provided no group names" },

			{ "Provided null PDPermission",
					"Provided null PDPermission" },

			{ "Provided null name",
					"Provided null name" },

			{ "Provided empty name", 
					"Provided empty name" },

			{ "PDPrincipal:  ", 
					"PDPrincipal:  " },

			{ "Called with a null Subject",
					"Called with a null Subject" },

			{ "Must provide type of entitlements and object name",
					"Must provide type of entitlements and object name" },

			{ "Unsupported arguments",
					"Unsupported arguments" },

			{ "Could not construct PDConfig reference from input URL\n",
					"Could not construct PDConfig reference from input URL\n" },

			{ "Could not get a default PDConfig reference\n",
					"Could not get a default PDConfig reference\n" },

			{ "No CallbackHandler, failed to retrieve user information.", 
					"No CallbackHandler, failed to retrieve user information." },
	
			{ "Username: ",
					"Username: " },
	
			{ "Password: ", 
					"Password: " },
	
			{ "Error: ", 
					"Error: " },
	
			{ "Error: {0} not available to garner authentication information from the user.",
					"Error: {0} not available to garner authentication information from the user." },
	
			{ "Access Manager authentication failed:\n",
					"Access Manager authentication failed:\n" },
	
			{ "\nAborting PDLoginModule.",
					"\nAborting PDLoginModule." },
	
			{ "Access Manager function error:\n",
					"Access Manager function error:\n" },
	
			{ "Could not locate configuration file at ",
					"Could not locate configuration file at " },
	
			{ "Null accountname or passphrase",
					"Null accountname or passphrase" },
	
			{ "\ncom.tivoli.mts.cmds.ProxyAuthenticateCmd:",
					"\ncom.tivoli.mts.cmds.ProxyAuthenticateCmd:" },
	
			{ "\nCommand:\t\t", 
					"\nCommand:\t\t" },
	
			{ "\nVersion:\t\t", 
					"\nVersion:\t\t" },
	
			{ "\nuserField:\t\t", 
					"\nuserField:\t\t" },
	
			{ "\ndataLength:\t\t", 
					"\ndataLength:\t\t" },
	
			{ "\nNo Payload", 
					"\nNo Payload" },
	
			{ "\nencodedBuffer:\n",
					"\nencodedBuffer:\n" },
	
			{ "Null username",
					"Null username" },
	
			{ "Empty username",
					"Empty username" },
	
			{ "\ncom.tivoli.mts.cmds.ProxyGetCredsCmd:",
					"\ncom.tivoli.mts.cmds.ProxyGetCredsCmd:" },
	
			{ "Usage:\tcom.tivoli.mts.SvrSslCfg userName secMasterPassword pdmgrdHostname pdacldHostName [pdmgrdPort] [pdacldPort] [configfile URL] [keystore file URL] [replace|create|unconfig]",
					"Usage:\tcom.tivoli.mts.SvrSslCfg userName secMasterPassword pdmgrdHostname pdacldHostName [pdmgrdPort] [pdacldPort] [configfile URL] [keystore file URL] [replace|create|unconfig]" },
	
			{ "Illegal ninth parameter, {0} not supported with distinguished names",
					"Illegal ninth parameter, {0} not" + " supported with distinguished names" },
	
			{ "Illegal ninth parameter, only legal forms are either not specified or {0}, {1}, or {2}",
					"Illegal ninth parameter, only legal forms are either not specified or {0}, {1}, or {2}" },
	
			{ "Bad URL for config file",
					"Bad URL for config file" },
	
			{ "Unsupported protocol for config file",
					"Unsupported protocol for config file" },
	
			{ "Could not construct default URL for keystore file",
					"Could not construct default URL for keystore file" },
	
			{ "Bad URL for keystore file",
					"Bad URL for keystore file" },
	
			{ "Unsupported protocol for keystore file",
					"Unsupported protocol for keystore file" },
	
			{ "Name specified does not match the name in the config file",
					"Name specified does not match the name in the config file" },
	
			{ "CREATE was specified, but a config file with the following name already exists: ",
					"CREATE was specified, but a config file with the following name already exists: " },
	
			{ "CREATE was specified, but a keystore file with the following name already exists: ",
					"CREATE was specified, but a keystore file with the following name already exists: " },
	
			{ "IOException processing config file: ",
					"IOException processing config file: " },
	
			{ "IOException processing cert file: ",
					"IOException processing cert file: " },
	
			{ "Could not write to config file",
					"Could not write to config file" },
	
			{ "Could not create/find keystore at ",
					"Could not create/find keystore at " },
	
			{ "DSA certificates not supported",
					"DSA certificates not supported" },
	
			{ "RSA provider not found",
					"RSA provider not found" },
	
			{ "Failed to establish SSL session with server",
					"Failed to establish SSL session with server" },
	
			{ "Must specify name for pdacld",
					"Must specify name for pdacld" },
	
			{ "Must specify name for pdmgrd",
					"Must specify name for pdmgrd" },
	
			{ "IOException reading property file : ",
					"IOException reading property file : " },
	
			{ "An incorrect value was specified for sec_master's password.",
					"An incorrect value was specified for sec_master's password." },
	
			{ "Certificate account unusable.  Is account valid?",
					"Certificate account unusable.  Is account valid?" },
	
			{ "No password for keystore",
					"No password for keystore" },
	
			{ "Certificate account unusable.  Is account valid?",
					"Certificate account unusable.  Is account valid?" },
	
			{ "Client's certificate unknown to server.  If this persists, please re-run SvrSslCfg.",
					"Client's certificate unknown to server.  If this persists, please re-run SvrSslCfg." },
	
			{ "Could not contact pdmgrd server at: ",
					"Could not contact pdmgrd server at: " },
	
			{ "Must specify a port for each pdacld",
					"Must specify a port for each pdacld" },
	
			{ "Must specify a port for each pdmgrd",
					"Must specify a port for each pdmgrd" },
	
			{ "Could not convert pdacld port number to an integer",
					"Could not convert pdacld port number to an integer" },
	
			{ "Could not convert pdmgrd port number to an integer",
					"Could not convert pdmgrd port number to an integer" },
	
			{ "User cert is null",
					"User cert is null" },
	
			{ "Corrupt config file, no DN",
					"Corrupt config file, no DN" },
	
			{ "Name specified does not match the name in the config file",
					"Name specified does not match the name in the config file" },
	
			{ "Insufficient configuration information to run",
					"Insufficient configuration information to run" },
	
			{ "Can't load keystore",
					"Can't load keystore" },
	
			{ "Configuration error.  Please re-run SvrSslCfg.",
					"Configuration error.  Please re-run SvrSslCfg." },
	
			{ "Mismatch between property file and keystore file",
					"Mismatch between property file and keystore file" },
	
			{ "Can't open URL keystore",
					"Can't open URL keystore" },
	
			{ "Can't open FILE keystore",
					"Can't open FILE keystore" },
	
			{ "Insufficient configuration to locate acld server",
					"Insufficient configuration to locate acld server" },
	
			{ "Insufficient configuration to locate mgrd server",
					"Insufficient configuration to locate mgrd server" },
	
			{ "Must provide URL reference",
					"Must provide URL reference" },
	
			{ "Invalid actions format: ",
					"Invalid actions format: " },
	
			{ "Invalid actions name: ",
					"Invalid action name: " },
	
			{ "Authorization failed.",
					"Authorization failed." },
	
			{ "Unknown error code",
					"Unknown error code" },
	
			{ "invalid permission: ",
					"invalid permission: " },
	
			{ "Permission has no objectname",
					"Permission has no objectname" },
	
			{ "Null Subject on checkAuthorization",
					"Null Subject on checkAuthorization" },
	
			{ "AccessAllowed",
					"AccessAllowed" },
	
			{ "true",
					"true" },
	
			{ "false",
					"false" },
	
			{ "Must supply a name for PDAttr",
					"Must supply a name for PDAttr" },
	
			{ "Must supply values for PDAttr",
					"Must supply values for PDAttr" },
	
			{ "Second DerValue not an octetstring",
					"Second DerValue not an octetstring" },
	
			{ "None", "None" },
	
			{ "Integrity", "Integrity" },
	
			{ "Privacy", "Privacy" },
	
			{ "Unsupported QoP",
					"Unsupported QoP" },
	
			{ "Must supply an attribute to be added",
					"Must supply an attribute to be added" },
	
			{ "Argument out of range",
					"Argument out of range" },
	
			{ "Data error - no data",
					"Data error - no data" },
	
			{ "Unexpected number of input DerValue",
					"Unexpected number of input DerValue" },
	
			{ "Unsupported version",
					"Unsupported version" },
	
			{ "Don't understand Attrlist value type",
					"Don't understand Attrlist value type" },
	
			{ "Unexpected tag, expected a sequence",
					"Unexpected tag, expected a sequence" },
	
			{ "Need input",
					"Need input" },
	
			{ "Only PDAttrValue allowed on constructor",
					"Only PDAttrValue allowed on constructor" },
	
			{ "Must supply a value to be added",
					"Must supply a value to be added" },
	
			{ "Object of wrong type",
					"Object of wrong type" },
	
			{ "Must supply a Collection to be added",
					"Must supply a Collection to be added" },
	
			{ "Only support PDAttrValue in PDAttrValues",
					"Only support PDAttrValue in PDAttrValues" },
	
			{ "DerValue count wrong",
					"DerValue count wrong" },
	
			{ "Could not establish any connections to this server",
					"Could not establish any connections to this server" },
	
			{ "No response from server at {0}, port {1,number,integer}",
					"No response from server at {0}, port {1,number,integer}" },
	
			{ "Cannot construct AuthNCertCmd with null PDConfig reference",
					"Cannot construct AuthNCertCmd with null PDConfig reference" },
	
			{ "Unknown error code",
					"Unknown error code" } };

	/**
	 * Returns the shared static array itself, not a copy, and each row is a key and its message.
	 * ListResourceBundle calls this when it first needs a lookup, puts every row into a map, and
	 * then answers getString or getObject from that map. If a key appears twice, the later row
	 * replaces the earlier one. The repeated keys in this table, such as "Unknown error code",
	 * carry identical text, so lookups give the same result either way. A key not in the table
	 * makes getString throw MissingResourceException, unless a parent bundle supplies it.
	 */
	protected Object[][] getContents() {
		return messages;
	}
}
