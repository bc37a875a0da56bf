package com.syrerio.mts.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.pkcs10.CertificationRequest;
import com.syrerio.mts.Credentials;
import com.syrerio.mts.PDAttrValue;
import com.syrerio.mts.PDAttrValues;
import com.syrerio.mts.PDAttrs;
import com.syrerio.mts.command.AuthAddGroupsCmd;
import com.syrerio.mts.command.AuthNInitCmd;
import com.syrerio.mts.command.AuthNPasswordCmd;
import com.syrerio.mts.command.AuthNSingletonCmd;
import com.syrerio.mts.command.AuthSignCertificateCmd;
import com.syrerio.mts.command.AuthznCheckCmd;
import com.syrerio.mts.command.Command;
import com.syrerio.mts.command.GetEntitlementsCmd;
import com.syrerio.mts.command.PeerCertificateCmd;
import com.syrerio.mts.command.ProxyAuthenticateCmd;
import com.syrerio.mts.command.ProxyGetCredsCmd;
import com.syrerio.mts.pool.RequestSender;
import com.syrerio.mts.pool.ServerEndpoint;
import com.syrerio.mts.responses.AuthAddGroupsResponse;
import com.syrerio.mts.responses.AuthzCheckResponse;
import com.syrerio.mts.responses.GetEntitlementsResponse;
import com.syrerio.mts.responses.ProxyCredentialsResponse;
import com.syrerio.mts.responses.ResponseException;
import com.syrerio.mts.util.PermStatics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Part 1's jobs against the stand-in server, as a user of the library runs them. */
class JobsTest {
    /**
     * Set once in connect() before any test runs, and shared by all of them.
     */
    static ServerEndpoint server;
    static final AuthNPasswordCmd ALICE = new AuthNPasswordCmd("alice", "alice-pw".toCharArray());

    @BeforeAll
    static void connect() throws Exception {
        server = StandIn.configFor(StandIn.SERVER.getPort()).getAcldClient();
    }

    private static Credentials credentialsOf(String user) {
        return ((ProxyCredentialsResponse) new ProxyGetCredsCmd(user).sendOrFail(server, ALICE)).getCredentials();
    }

    private static int decision(Credentials creds, String user, String object) {
        // Null credentials send an empty prefix, which AuthznCheckCmd leaves out of the body;
        // otherwise the encoded credentials go first.
        byte[] prepended = creds == null ? new byte[0] : creds.encode();
        // The tests read decision 0 as granted and 1 as refused; for example, alice may open
        // /payroll/report but not /admin/console.
        return ((AuthzCheckResponse) new AuthznCheckCmd(prepended, user, object, null).sendOrFail(server, ALICE)).getDecision();
    }

    @Test
    void passwordLoginCarriesInitAndSingletonCommands() throws Exception {
        assertEquals(0, new AuthNInitCmd().sendOrFail(server, ALICE).getUserField());
        // The singleton is sent under a different login, bob's, and through sendOrThrow instead of
        // sendOrFail.
        assertEquals(0, AuthNSingletonCmd.getInstance().sendOrThrow(server, new AuthNPasswordCmd("bob", "bob-pw".toCharArray())).getUserField());
    }

    @Test
    void proxyAuthenticationAcceptsTheRightPasswordOnly() {
        assertEquals(0, new ProxyAuthenticateCmd("bob", "bob-pw".toCharArray()).sendOrFail(server, ALICE).getUserField());
        ResponseException e = assertThrows(ResponseException.class,
            () -> new ProxyAuthenticateCmd("bob", "nope".toCharArray()).sendOrFail(server, ALICE));
        // A wrong passphrase yields code 0x1020000, the same code as the failed password login in
        // serverErrorsReachTheCallerWithCodeAndMessage.
        assertEquals(0x1020000, e.getCode());
    }

    @Test
    void credentialsDecideAuthorizationChecks() throws Exception {
        Credentials alice = credentialsOf("alice");
        assertEquals(0, decision(alice, "alice", "/payroll/report"));
        assertEquals(1, decision(alice, "alice", "/admin/console"));
        // without credentials the server decides for the user named in the request
        assertEquals(0, decision(null, "bob", "/payroll/report"));
        assertEquals(1, decision(null, "bob", "/payroll/run"));
    }

    @Test
    void entitlementsListTheObjectsTheUserMayUse() throws Exception {
        // A null service makes the command ask for azn_ent_svc_pd_pobj, and the reply lists bob's
        // objects under that name; the encodings are compared byte for byte, so their order
        // matters.
        PDAttrs got = ((GetEntitlementsResponse) new GetEntitlementsCmd(credentialsOf("bob"), null, new PDAttrs())
            .sendOrFail(server, ALICE)).getEntitlements();
        PDAttrValues objects = new PDAttrValues(2);
        objects.add(new PDAttrValue("/intranet/home"));
        objects.add(new PDAttrValue("/payroll/report"));
        PDAttrs expected = new PDAttrs();
        expected.add("azn_ent_svc_pd_pobj", objects);
        assertArrayEquals(expected.encode(), got.encode());
    }

    @Test
    void addedGroupsOpenTheirObjects() {
        // The response carries new credentials with the group added; passing them to decision
        // shows that bob now reaches /admin/console.
        Credentials admin = ((AuthAddGroupsResponse) new AuthAddGroupsCmd(credentialsOf("bob"), null, new String[] {"admins"})
            .sendOrFail(server, ALICE)).getGroups();
        assertEquals(0, decision(admin, "bob", "/admin/console"));
    }

    @Test
    void certificateRequestIsSignedByTheServer() throws Exception {
        KeyPair keys = StandIn.rsaKeyPair();
        // A real PKCS#10 request for a fresh key pair, built and signed with BouncyCastle.
        byte[] request = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=new,O=Example"), keys.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        byte[] signed = new AuthSignCertificateCmd("svc", "cache", new CertificationRequest(request))
            .sendOrFail(server, ALICE).getResponseData();
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(signed));
        assertEquals(new X500Principal("CN=new,O=Example"), cert.getSubjectX500Principal());
        assertEquals(keys.getPublic(), cert.getPublicKey());
        cert.verify(StandIn.SERVER.getCertificate().getPublicKey());
    }

    @Test
    void peerCertificateChainIsTheServers() throws Exception {
        // sendRequest is called directly, with no login command; for this command it returns the
        // handshake's chain as javax.security.cert certificates, the server's own first.
        Object chain = new RequestSender(server).sendRequest(new PeerCertificateCmd(), null);
        javax.security.cert.X509Certificate first = ((javax.security.cert.X509Certificate[]) chain)[0];
        assertArrayEquals(StandIn.SERVER.getCertificate().getEncoded(), first.getEncoded());
        // the connection opened for the handshake is closed again
        StandIn.RecordingServer recorder = new StandIn.RecordingServer();
        new RequestSender(StandIn.configFor(recorder.port()).getAcldClient()).sendRequest(new PeerCertificateCmd(), null);
        // Polls up to 100 times 50 ms, five seconds, because the recorder counts the close on its
        // own thread after the sender has returned.
        for (int i = 0; i < 100 && recorder.closedUnasked.get() == 0; i++) Thread.sleep(50);
        assertEquals(1, recorder.closedUnasked.get());
    }

    @Test
    void serverErrorsReachTheCallerWithCodeAndMessage() {
        ResponseException wrong = assertThrows(ResponseException.class,
            () -> new AuthNInitCmd().sendOrFail(server, new AuthNPasswordCmd("alice", "nope".toCharArray())));
        assertEquals(0x1020000, wrong.getCode());
        assertEquals("Incorrect password", wrong.getMessage());
        ResponseException unknown = assertThrows(ResponseException.class, () -> credentialsOf("nobody"));
        assertEquals(0x1090000, unknown.getCode());
        assertEquals("Unknown user", unknown.getMessage());
        // without a message bundle a message is its key
        assertEquals("Unknown user", PermStatics.getMessage(null, "Unknown user"));
        ResponseException unsupported = assertThrows(ResponseException.class,
            () -> new Command((short) 99).sendOrFail(server, ALICE));
        // Code 99 is no known command; the server answers with 0x106520e2 and a message starting
        // The requested command is not supported.
        assertEquals(0x106520e2, unsupported.getCode());
        assertTrue(unsupported.getMessage().startsWith("The requested command is not supported"));
        // without a client certificate the default credential, a certificate login, is refused
        IllegalStateException noCert = assertThrows(IllegalStateException.class, () -> new AuthNInitCmd().send(server));
        assertTrue(noCert.getMessage().startsWith("Client's certificate unknown to server"));
    }

    @Test
    void noServerIsAConnectionFailure() throws Exception {
        ServerEndpoint nowhere = StandIn.configFor(StandIn.freePort()).getAcldClient();
        // Nothing listens on a port that freePort has just released, so the attempt fails and
        // sendOrThrow hands the caller a ConnectException.
        assertThrows(ConnectException.class, () -> new AuthNInitCmd().sendOrThrow(nowhere, ALICE));
    }

    @Test
    void traceDumpsRequestsWithThePassphraseMasked() {
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // System.err and PDJTRACE are JVM-wide, so both are restored in the finally block before
        // the captured text is examined.
        System.setErr(new PrintStream(trace, true));
        System.setProperty("PDJTRACE", "true");
        try {
            new ProxyAuthenticateCmd("bob", "bob-pw".toCharArray()).sendOrFail(server, ALICE);
        } finally {
            System.clearProperty("PDJTRACE");
            System.setErr(err);
        }
        String text = trace.toString();
        // 0x502 is 1282, the proxy-authenticate code, so the request itself was dumped.
        assertTrue(text.contains("Command code\t0x502"), text);
        // "bob-pw" in hex: the dump shows it only masked
        assertTrue(!text.contains("62 6F 62 2D 70 77") && !text.contains("62 6f 62 2d 70 77"), text);
    }
}
