/*
 * Runs part 2's commands end to end over TLS on loopback, against an AuthzServer started once for
 * the whole class. Separate tests cover credentials, authorization, entitlements, groups and
 * certificate signing, certificate login, error reporting, fail-over, re-login, the peer chain and
 * passphrase masking. start builds the shared state in order: the server, svc's key and
 * certificate, the trust store extended with that certificate, the trustStore system property,
 * then the configuration and endpoint the tests reuse. The helpers write throwaway properties
 * files into the class's temporary directory and open local sockets that the tests control.
 */
package com.syrerio.mts;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs10.CertificationRequest;
import com.syrerio.mts.cmds.*;
import com.syrerio.mts.pool.PrimaryServerEndpoint;
import com.syrerio.mts.pool.RequestSender;
import com.syrerio.mts.pool.ServerEndpoint;
import com.syrerio.mts.responses.*;
import com.syrerio.mts.util.PDConfig;
import com.syrerio.mts.util.SharedStatics;
import com.syrerio.standin.AuthzServer;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.cert.*;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.*;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Cipher;
import javax.net.ssl.*;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Part 2's jobs through its own classes, as a user runs them, against the stand-in server (and,
 * for the session time-out and the certificate chain's socket, a small server of the test's own).
 * PDMAXCONNECTIONS and PDSERVERRETRYSECS are set small in the pom, since ConnectionImpl reads them
 * once.
 */
class Part2JobsTest {

    /**
     * Shared by every test in the class; JUnit removes it after the last one.
     */
    @TempDir static Path dir;
    static AuthzServer server;
    /**
     * These point at the AuthzServer as the only authorization and policy server; tests that need
     * other servers build their own PDConfig.
     */
    static PDConfig config;
    static ServerEndpoint endpoint;
    /** User svc's key and self-signed certificate under alias DefaultID. */
    static KeyStore certStore;
    /**
     * Protects both the in-memory keystore entry and the file later written from it.
     */
    static final char[] KS_PW = "ks-secret".toCharArray();
    /**
     * The password login sent ahead of the commands in most tests.
     */
    static final AuthNPasswordCmd ALICE = new AuthNPasswordCmd("alice", "alice-pw".toCharArray());

    @BeforeAll
    static void start() throws Exception {
        File trust = dir.resolve("trust.jks").toFile();
        // Port 0 lets the server take any free port, read back through getPort; the trust store
        // file is read after start returns.
        server = AuthzServer.start(0, null, trust);
        KeyPair kp = rsa();
        X500Principal svc = new X500Principal("CN=svc,OU=Apps,O=Example");
        // Self-signed, with svc as both subject and issuer; it is valid from a minute ago for one
        // day and signed with its own key.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(svc,
                BigInteger.ONE, new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 86_400_000),
                svc, kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        // JCEKS, so the same store can later be written to a file that pdcert-url names.
        certStore = KeyStore.getInstance("JCEKS");
        certStore.load(null, null);
        certStore.setKeyEntry("DefaultID", kp.getPrivate(), KS_PW, new Certificate[] {cert});
        // the test's own server shows the same certificate, so the trust store takes it too
        KeyStore ts = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(trust)) { ts.load(in, null); }
        ts.setCertificateEntry("own", cert);
        try (OutputStream out = new FileOutputStream(trust)) { ts.store(out, "changeit".toCharArray()); }
        // Set before any TLS connection in this class, so clients trust both the AuthzServer and
        // ownServer.
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        config = config(at(server.getPort(), 1));
        // The head of the single-entry authorization list.
        endpoint = config.nextPrimaryServer();
    }

    @AfterAll
    static void stop() { server.stop(); }

    @Test
    void configurationKeepsListsInPriorityOrderAndMarksServersDown() throws Exception {
        // Set before the file is read, so it overrides the file's false; the finally block clears
        // it so no other test sees it.
        System.setProperty("appsvr-listen", "true");
        PDConfig c;
        try {
            // The authorization list sorts to a, b, and the policy list comes from the numbered
            // ivmgrd keys, m1 then m2.
            c = load("appsvr-authzsvrs=b:2:2;a:1:1;c:3:x", "appsvr-listen=false", "pdcert-dn=CN=svc",
                     "ivmgrd-host.1=m1", "ivmgrd-port.1=7135", "ivmgrd-host.2=m2", "ivmgrd-port.2=7000");
        } finally {
            System.clearProperty("appsvr-listen");
        }
        assertEquals("true", c.getProperty("appsvr-listen"));
        assertEquals("CN=svc", c.getCertDn());
        c.markServerDown(c.nextPrimaryServer());          // a goes to the end, marked
        PrimaryServerEndpoint b = c.nextPrimaryServer();  // "c:3:x" has no ';' and is not read
        assertEquals("b", b.getHost());
        // isSecure reports the down mark that PDConfig passed as the endpoint's fourth argument.
        assertFalse(b.isSecure());
        c.markServerDown(b);
        // Both servers are now marked, and a, which went to the end first, leads again.
        PrimaryServerEndpoint a = c.nextPrimaryServer();
        assertEquals("a", a.getHost());
        assertTrue(a.isSecure());
        c.markServerUp(a);
        // Clearing the mark leaves a in front, now unmarked.
        assertFalse(c.nextPrimaryServer().isSecure());
        assertEquals("m1", c.nextSecondaryServer().getHost());
        c.markServerDown(c.nextSecondaryServer());
        // m1 went to the end, so m2 on port 7000 leads.
        assertEquals(7000, c.nextSecondaryServer().getPort());
        // The file has neither an authorization list key nor ivacld- keys, so the authorization
        // list is empty.
        IllegalStateException none = assertThrows(IllegalStateException.class, () -> load("pdcert-dn=x").nextPrimaryServer());
        assertEquals("Insufficient configuration to locate acld server", none.getMessage());
    }

    @Test
    void credentialsAuthorizationEntitlementsGroupsAndSigning() throws Exception {
        // Each command goes out with ALICE's password login as its authentication command.
        Credentials bob = ((ProxyGetCredsResponse) new ProxyGetCredsCmd("bob").sendChecked(endpoint, ALICE)).getCredentials();
        assertEquals("[bob, [staff]]", der(bob.encode()));

        AuthznCheckResponse permitted = (AuthznCheckResponse)
                new AuthznCheckCmd(bob.encode(), "bob", "/payroll/report", null).sendChecked(endpoint, ALICE);
        // The answer is read through getVersion: 0 for /payroll/report and 1 for /payroll/run.
        assertEquals(0, permitted.getVersion());
        assertEquals(0, permitted.getDataLength());
        assertEquals(1, ((AuthznCheckResponse) new AuthznCheckCmd(bob.encode(), "bob", "/payroll/run", null)
                .sendChecked(endpoint, ALICE)).getVersion());
        // a null user name is sent as an empty one, with the flags counter set too
        byte[] nullUser = new AuthznCheckCmd(bob.encode(), null, "/payroll/report", null).toBytes();
        // flags is a static field shared by every AuthCmd, so finally resets it; the encoding must
        // match the one made with flags at 0.
        AuthCmd.flags = 1;
        try {
            assertArrayEquals(nullUser, new AuthznCheckCmd(bob.encode(), null, "/payroll/report", null).toBytes());
        } finally {
            AuthCmd.flags = 0;
        }

        GetEntitlementsResponse entitlements = (GetEntitlementsResponse)
                new GetEntitlementsCmd(bob, null, new PDAttrs()).sendOrThrow(endpoint, ALICE);
        // The entitlements come back through getAttributes as one attribute holding two object
        // names.
        assertEquals("[[[azn_ent_svc_pd_pobj, [/intranet/home, /payroll/report]]]]", der(entitlements.getAttributes().encode()));

        AuthAddGroupsResponse added = (AuthAddGroupsResponse)
                new AuthAddGroupsCmd(bob, null, new String[] {"auditors"}).sendChecked(endpoint, ALICE);
        // The new group is appended after the existing one.
        assertEquals("[bob, [staff, auditors]]", der(added.getGroups().encode()));

        KeyPair kp = rsa();
        X500Principal subject = new X500Principal("CN=new,O=Example");
        // A PKCS#10 request for a fresh key, signed with that key, for the server to turn into a
        // certificate.
        byte[] p10 = new JcaPKCS10CertificationRequestBuilder(subject, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
        AuthResponse signed = new AuthSignCertificateCmd("CN=new,O=Example", null, new CertificationRequest(p10))
                .sendChecked(endpoint, ALICE);
        // The response data is the DER certificate itself; its subject and key must match the
        // request, and its signature must verify with the server certificate's key.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(signed.getResponseData()));
        assertEquals(subject, cert.getSubjectX500Principal());
        assertEquals(kp.getPublic(), cert.getPublicKey());
        cert.verify(server.getCertificate().getPublicKey());
    }

    @Test
    void certificateLoginWithEncryptedKeystorePassword() throws Exception {
        // Written to a file so the configuration can name the keystore by URL.
        File ks = dir.resolve("client.jceks").toFile();
        try (OutputStream out = new FileOutputStream(ks)) { certStore.store(out, KS_PW); }
        // r decrypts with a key made of the certificate's modulus and public exponent
        RSAPrivateKey key = (RSAPrivateKey) certStore.getKey("DefaultID", KS_PW);
        // Cipher "RSA" runs with a public-key spec built from the modulus and the private
        // exponent; the Base64 of the result is what pdcert-pw holds.
        Cipher rsa = Cipher.getInstance("RSA");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPrivateExponent())));
        String pw = Base64.getEncoder().encodeToString(rsa.doFinal(new String(KS_PW).getBytes(StandardCharsets.US_ASCII)));
        PDConfig c = config(at(server.getPort(), 1), "pdcert-url=" + ks.toURI().toURL(), "pdcert-pw=" + pw,
                            "pdcert-dn=CN=svc,OU=Apps,O=Example");

        // Sent without an authentication command, so the server identifies the caller from svc's
        // client certificate, and alice's credentials come back.
        ProxyGetCredsResponse creds = (ProxyGetCredsResponse) new ProxyGetCredsCmd("alice").send(c.nextPrimaryServer());
        assertEquals("[alice, [staff, payroll-admins]]", der(creds.getCredentials().encode()));
        // without a client certificate the stand-in knows no caller
        IllegalStateException unknown = assertThrows(IllegalStateException.class, () -> new ProxyCmd().send(endpoint));
        // endpoint comes from a configuration with no pdcert keys, so no client certificate is
        // presented.
        assertTrue(unknown.getMessage().startsWith("Client's certificate unknown to server."), unknown.getMessage());
        // a keystore named without its password: password logins still run
        PDConfig noPw = config(at(server.getPort(), 1), "pdcert-url=" + ks.toURI().toURL());
        // Naming the keystore URL alone does not stop a password login from working.
        creds = (ProxyGetCredsResponse) new ProxyGetCredsCmd("bob").sendChecked(noPw.nextPrimaryServer(), ALICE);
        assertEquals("[bob, [staff]]", der(creds.getCredentials().encode()));
    }

    @Test
    void proxyAuthenticationUnderProxyAndSingletonAccounts() {
        // ProxyCmd serves as the authentication command; a user field of 0 means the request
        // succeeded.
        assertEquals(0, new ProxyAuthenticateCmd("bob", "bob-pw".toCharArray()).sendChecked(endpoint, new ProxyCmd()).getUserField());
        MtsException refused = assertThrows(MtsException.class, () ->
                new ProxyAuthenticateCmd("bob", "nope".toCharArray()).sendChecked(endpoint, SingletonCmd.getInstance()));
        // 0x1020000 is the code that serverErrorsReachTheCallerWithCodeAndMessage pairs with
        // "Incorrect password".
        assertEquals(0x1020000, refused.getErrorCode());
    }

    @Test
    void serverErrorsReachTheCallerWithCodeAndMessage() throws Exception {
        assertError(0x1020000, "Incorrect password", () ->
                new ProxyCmd().sendChecked(endpoint, new AuthNPasswordCmd("alice", "wrong".toCharArray())));
        assertError(0x1090000, "Unknown user", () -> new ProxyGetCredsCmd("nobody").sendOrThrow(endpoint, ALICE));
        // The server answers the unknown command code 99 with this code and the bundle text.
        assertError(0x106520e2, "The requested command is not supported by the server.  Ensure the configuration data is correct.",
                () -> new AuthCmd((short) 99).sendChecked(endpoint, ALICE));
        // Nothing listens on the freed port, so the connection is refused and ConnectException
        // reaches the caller as is.
        PrimaryServerEndpoint nobody = config(at(freePort(), 1)).nextPrimaryServer();
        assertThrows(ConnectException.class, () -> new ProxyCmd().sendOrThrow(nobody, ALICE));
        // with no message bundle a message falls back to its id
        assertEquals("Unknown user", SharedStatics.lookupMessageIn(null, "Unknown user"));
    }

    @Test
    void failsOverToTheNextServerAndTheRetryThreadRestoresTheFirst() throws Exception {
        // A port nothing listens on, given priority 1 so it is tried first.
        int dead = freePort();
        PDConfig c = config(at(dead, 1) + at(server.getPort(), 2));
        // Succeeds even though the first server is dead, so the send moved on to the second.
        ProxyGetCredsResponse creds = (ProxyGetCredsResponse) new ProxyGetCredsCmd("bob").sendChecked(c.nextPrimaryServer(), ALICE);
        assertEquals("[bob, [staff]]", der(creds.getCredentials().encode()));
        // The dead server was marked down and moved behind, so the live one now heads the list.
        PrimaryServerEndpoint live = c.nextPrimaryServer();
        assertEquals(server.getPort(), live.getPort());
        c.markServerDown(live);
        // Marking the live server down as well brings the dead one back to the front, still
        // marked.
        PrimaryServerEndpoint first = c.nextPrimaryServer();
        assertEquals(dead, first.getPort());
        assertTrue(first.isSecure());
        // Polls up to 100 times at 100 ms, about ten seconds, for the retry to clear the mark.
        for (int i = 0; i < 100 && c.nextPrimaryServer().isSecure(); i++) Thread.sleep(100);
        assertFalse(c.nextPrimaryServer().isSecure());
    }

    @Test
    void logsInAgainOnceAfterTheSessionTimeOut() throws Exception {
        // Synchronized because the server thread adds codes while the test thread reads them after
        // join.
        List<Integer> codes = Collections.synchronizedList(new ArrayList<>());
        try (ServerSocket own = ownServer()) {
            // Serves three connections, one request each, reading the 12-byte header before
            // answering.
            Thread t = new Thread(() -> {
                for (int n = 0; n < 3; n++) {
                    try (Socket s = own.accept()) {
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        short code = in.readShort(), version = in.readShort();
                        in.readInt();
                        // The length field gives the number of body bytes, so the whole body is
                        // skipped and the reply goes out only after the full request is read.
                        in.skipNBytes(in.readInt());
                        codes.add((int) code);
                        DataOutputStream out = new DataOutputStream(s.getOutputStream());
                        out.writeShort(code);
                        out.writeShort(version);
                        // Only the first answer carries a non-zero user field; every reply echoes
                        // the code and version and has no body.
                        out.writeInt(n == 0 ? 0x106520eb : 0);
                        out.writeInt(0);
                        out.flush();
                    } catch (IOException e) {
                        // An accept or I/O failure ends the thread early, which the codes check
                        // then shows.
                        return;
                    }
                }
            });
            t.start();
            AuthResponse ok = new ProxyCmd().sendChecked(config(at(own.getLocalPort(), 1)).nextPrimaryServer(),
                                                          new AuthNPasswordCmd("bob", "bob-pw".toCharArray()));
            // The wait is bounded, so a thread stuck in accept cannot hang the test.
            t.join(5000);
            assertEquals(0, ok.getUserField());
            // Codes in arrival order: code 2 twice, then code 1, so exactly three requests reached
            // the server.
            assertEquals(List.of(2, 2, 1), codes);
        }
    }

    @Test
    @SuppressWarnings("removal")
    void peerCertificateChainIsTheStandInsCertificate() throws Exception {
        // No authentication command is passed. The result is an array of the deprecated
        // javax.security.cert certificates, hence the removal warning suppression.
        Object chain = new RequestSender(endpoint).sendRequest(new PeerCertChainCmd(), null);
        assertArrayEquals(server.getCertificate().getEncoded(), ((javax.security.cert.X509Certificate[]) chain)[0].getEncoded());
        // the socket opened for the chain is closed, so the server's read sees the end
        try (ServerSocket own = ownServer()) {
            // Reads one byte with a five-second limit: -1 means the client closed without sending
            // anything, -2 means any IOException, the timeout included.
            CompletableFuture<Integer> read = CompletableFuture.supplyAsync(() -> {
                try (Socket s = own.accept()) {
                    s.setSoTimeout(5000);
                    return s.getInputStream().read();
                } catch (IOException e) {
                    return -2;
                }
            });
            new RequestSender(config(at(own.getLocalPort(), 1)).nextPrimaryServer()).sendRequest(new PeerCertChainCmd(), null);
            // A timeout would give -2, so -1 shows the socket was closed rather than left open.
            assertEquals(-1, read.get());
        }
    }

    @Test
    void passphrasesAreMaskedInToString() {
        // Checked once with PDJTRACE unset and once with it set, so the mask must hold either way.
        assertMasked(new AuthNPasswordCmd("alice", "alice-pw".toCharArray()), "alice-pw");
        assertMasked(new ProxyAuthenticateCmd("alice", "alice-pw".toCharArray()), "alice-pw");  // tracing off
        // Cleared in finally, so later tests run with tracing off.
        System.setProperty("PDJTRACE", "true");
        try {
            assertMasked(new ProxyAuthenticateCmd("alice", "alice-pw".toCharArray()), "alice-pw");
        } finally {
            System.clearProperty("PDJTRACE");
        }
    }

    static void assertMasked(AuthCmd cmd, String secret) {
        byte[] bytes = cmd.toBytes();
        // The payload is everything after the fixed-length header, which is the part toString is
        // expected to dump.
        byte[] payload = Arrays.copyOfRange(bytes, AuthCmd.HEADER_LENGTH, bytes.length);
        byte[] masked = payload.clone();
        // ISO-8859-1 maps each byte to one char, so the string index is the byte offset. The
        // secret must occur in the payload, or the fill below throws for index -1.
        int at = new String(payload, StandardCharsets.ISO_8859_1).indexOf(secret);
        Arrays.fill(masked, at, at + secret.length(), (byte) '*');
        String shown = cmd.toString();
        // The dump must show the starred copy and must not show the original bytes.
        assertTrue(shown.contains(new HexDumpEncoder().encodeBuffer(masked)), shown);
        assertFalse(shown.contains(new HexDumpEncoder().encodeBuffer(payload)), shown);
    }

    static void assertError(int code, String message, Executable send) {
        MtsException e = assertThrows(MtsException.class, send);
        assertEquals(code, e.getErrorCode());
        assertEquals(message, e.getMessage());
    }

    /**
     * One list entry with its closing ';', without which PDConfig skips it; at(7136, 1) gives
     * "localhost:7136:1;".
     */
    static String at(int port, int priority) {
        return "localhost:" + port + ":" + priority + ";";
    }

    /** A configuration with the given authorization servers and the stand-in as policy server. */
    static PDConfig config(String authzServers, String... more) throws IOException {
        // The extra lines go first, and Properties keeps the last value of a repeated key, so the
        // two list lines written after them win.
        List<String> lines = new ArrayList<>(List.of(more));
        lines.add("appsvr-authzsvrs=" + authzServers);
        lines.add("appsvr-plcysvrs=" + at(server.getPort(), 1));
        return load(lines.toArray(new String[0]));
    }

    static PDConfig load(String... lines) throws IOException {
        Path file = Files.createTempFile(dir, "pd", ".properties");
        // A new file on every call, in the class-wide temporary directory.
        Files.write(file, List.of(lines));
        return new PDConfig(file.toUri().toURL());
    }

    static String der(byte[] encoded) throws IOException {
        // BouncyCastle prints sequences as bracketed, comma-separated lists and strings as their
        // text, which is the form the tests' expected values use.
        return ASN1Primitive.fromByteArray(encoded).toString();
    }

    static KeyPair rsa() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        return g.generateKeyPair();
    }

    /** A TLS server socket of the test's own, showing svc's certificate. */
    static ServerSocket ownServer() throws Exception {
        // Uses svc's key and certificate from certStore, and null trust managers select the
        // defaults; clients trust this socket because start added svc's certificate to the trust
        // store.
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(certStore, KS_PW);
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks a free port on the loopback address, with a backlog of 5.
        return tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    static int freePort() throws IOException {
        // The port is released on return, so nothing listens there unless another socket takes it
        // in the meantime.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }
}
