/*
 * Tests the authentication, proxy and credential commands against a running server, and also
 * checks their local behaviour: argument rejection, password masking in toString, and
 * byte-for-byte stability under the debug flag. One endpoint is made before any test and shared,
 * and ALICE authenticates every request sent through it. Only the certificate test builds its own
 * configuration and endpoint. Two tests change process-wide state, the PDJTRACE property and
 * DebugConfig.debugFlag, and restore it in finally blocks.
 */
package com.syrerio.mts.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.cmds.AuthNCertCmd;
import com.syrerio.mts.cmds.AuthNPasswordCmd;
import com.syrerio.mts.cmds.DebugConfig;
import com.syrerio.mts.cmds.ProxyAuthenticateCmd;
import com.syrerio.mts.cmds.ProxyGetCredsCmd;
import com.syrerio.mts.command.AuthNInitCmd;
import com.syrerio.mts.pool.ServerEndpoint;
import com.syrerio.mts.responses.ProxyCredentialsResponse;
import com.syrerio.mts.responses.ResponseException;
import com.syrerio.mts.util.ServerConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Part 3's commands, sent through part 1's pool to the stand-in server. */
class Part3CommandsTest {
    static ServerEndpoint server;
    static final AuthNPasswordCmd ALICE = new AuthNPasswordCmd("alice", "alice-pw".toCharArray());

    @BeforeAll
    static void connect() throws Exception {
        // Set once before any test runs, after which the tests only read it.
        server = StandIn.configFor(StandIn.SERVER.getPort()).getAcldClient();
    }

    private static String principalOf(String user) throws Exception {
        byte[] credentials = ((ProxyCredentialsResponse) new ProxyGetCredsCmd(user).sendOrFail(server, ALICE))
            .getCredentials().encode();
        // The first element of the credentials' outer sequence is read as a UTF8String and taken
        // as the principal name. The argument 2 is only a starting size.
        return new DerInputStream(credentials).getSequence(2)[0].getUTF8String();
    }

    @Test
    void passwordCommandAuthenticatesRequests() {
        assertEquals(0, new AuthNInitCmd().sendOrFail(server, ALICE).getUserField());
        ResponseException e = assertThrows(ResponseException.class,
            () -> new AuthNInitCmd().sendOrFail(server, new AuthNPasswordCmd("alice", "nope".toCharArray())));
        // A refused password surfaces as ResponseException with server code 0x1020000.
        assertEquals(0x1020000, e.getCode());
    }

    @Test
    void certificateCommandAuthenticatesRequests() throws Exception {
        ServerConfig config = StandIn.configWithCertificate("CN=svc,OU=Apps,O=Example");
        // The certificate command takes its certificate from the same config whose endpoint it is
        // sent to.
        assertEquals(0, new AuthNInitCmd().sendOrFail(config.getAcldClient(), new AuthNCertCmd(config)).getUserField());
    }

    @Test
    void proxyAuthenticationIsAcceptedOrRefused() {
        // Proxy authentication vouches for bob on alice's authority. A zero user field means
        // accepted, and a wrong password yields the server's message.
        assertEquals(0, new ProxyAuthenticateCmd("bob", "bob-pw".toCharArray()).sendOrFail(server, ALICE).getUserField());
        ResponseException e = assertThrows(ResponseException.class,
            () -> new ProxyAuthenticateCmd("bob", "nope".toCharArray()).sendOrFail(server, ALICE));
        assertEquals("Incorrect password", e.getMessage());
    }

    @Test
    void credentialsOfAUserAndOfTheUnauthenticated() throws Exception {
        assertEquals("alice", principalOf("alice"));
        assertEquals("unauthenticated", principalOf("unauthenticated"));
    }

    @Test
    void emptyAndNullAccountsAreRejected() {
        // The constructors check their arguments before anything is sent, but not alike: a null
        // account gives NullPointerException in ProxyGetCredsCmd and IllegalArgumentException in
        // AuthNPasswordCmd.
        assertThrows(NullPointerException.class, () -> new ProxyGetCredsCmd(null));
        assertThrows(IllegalArgumentException.class, () -> new ProxyGetCredsCmd(""));
        assertThrows(IllegalArgumentException.class, () -> new AuthNPasswordCmd(null, new char[0]));
        assertThrows(NullPointerException.class, () -> new ProxyAuthenticateCmd("bob", null));
    }

    @Test
    void passwordsAreMaskedInTheirText() {
        // "bob-pw" as the hex dump prints it
        String secret = "62 2D 70 77";
        // The text is upper-cased so the hex dump matches in either letter case.
        assertFalse(new AuthNPasswordCmd("bob", "bob-pw".toCharArray()).toString().toUpperCase().contains(secret));
        // built while tracing is off, then while it is on
        assertFalse(new ProxyAuthenticateCmd("bob", "bob-pw".toCharArray()).toString().toUpperCase().contains(secret));
        // The property is cleared in finally, so a failed assertion cannot leave tracing on for
        // later tests.
        System.setProperty("PDJTRACE", "true");
        try {
            String text = new ProxyAuthenticateCmd("bob", "bob-pw".toCharArray()).toString();
            assertFalse(text.toUpperCase().contains(secret), text);
            // With tracing on, the mask bytes must appear in place of the password, in either
            // letter case.
            assertTrue(text.contains("2A 2A 2A") || text.contains("2a 2a 2a"), text);
        } finally {
            System.clearProperty("PDJTRACE");
        }
    }

    @Test
    void debugFlagLeavesTheRequestsAsTheyAre() {
        byte[] creds = new ProxyGetCredsCmd("unauthenticated").toBytes();
        byte[] password = new AuthNPasswordCmd("bob", "bob-pw".toCharArray()).toBytes();
        byte[] proxy = new ProxyAuthenticateCmd("bob", "bob-pw".toCharArray()).toBytes();
        // Requests built before the flag is set serve as the reference. The flag is static, so it
        // is reset in finally.
        DebugConfig.debugFlag = true;
        try {
            assertArrayEquals(creds, new ProxyGetCredsCmd("unauthenticated").toBytes());
            assertArrayEquals(password, new AuthNPasswordCmd("bob", "bob-pw".toCharArray()).toBytes());
            assertArrayEquals(proxy, new ProxyAuthenticateCmd("bob", "bob-pw".toCharArray()).toBytes());
        } finally {
            DebugConfig.debugFlag = false;
        }
    }
}
