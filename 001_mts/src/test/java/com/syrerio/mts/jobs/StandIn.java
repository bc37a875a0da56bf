package com.syrerio.mts.jobs;

import com.syrerio.mts.util.ServerConfig;
import com.syrerio.standin.AuthzServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** The stand-in server shared by the tests of this module, and what the tests need around it. */
final class StandIn {
    static final File DIR = new File("target/standin-test");
    static final File TRUST_STORE = new File(DIR, "truststore.jks");
    /**
     * Initialised when StandIn is first used; later test classes in the same JVM reuse the running
     * server.
     */
    static final AuthzServer SERVER = start();

    private static AuthzServer start() {
        try {
            // DIR must exist before the trust store and the temporary files that config() and
            // tempFile() create inside it.
            DIR.mkdirs();
            // Port 0 lets the system pick a free port, which callers read back through getPort().
            AuthzServer server = AuthzServer.start(0, null, TRUST_STORE);
            System.setProperty("javax.net.ssl.trustStore", TRUST_STORE.getAbsolutePath());
            return server;
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so failures are wrapped, and
            // StandIn then fails to initialise for every test that uses it.
            throw new IllegalStateException(e);
        }
    }

    /** A configuration file holding these lines, loaded as a user loads one. */
    static ServerConfig config(String... lines) throws Exception {
        File file = File.createTempFile("config", ".properties", DIR);
        try (FileWriter out = new FileWriter(file)) {
            for (String line : lines) {
                out.write(line + "\n");
            }
        }
        return new ServerConfig(file.toURI().toURL());
    }

    /** The configuration of one authorization and policy server on this port. */
    static ServerConfig configFor(int port, String... more) throws Exception {
        String[] lines = new String[more.length + 2];
        // Lists the same localhost port as the only authorization and policy server; lines from
        // more follow, so configFor(4000, "pdcert-url=x") writes three lines.
        lines[0] = "appsvr-authzsvrs=localhost:" + port + ":1;";
        lines[1] = "appsvr-plcysvrs=localhost:" + port + ":1;";
        System.arraycopy(more, 0, lines, 2, more.length);
        return config(lines);
    }

    /** The configuration of a keystore holding a certificate for this DN under the alias DefaultID. */
    static ServerConfig configWithCertificate(String dn) throws Exception {
        KeyPair keys = rsaKeyPair();
        char[] password = "keystore-pw".toCharArray();
        KeyStore store = KeyStore.getInstance("JCEKS");
        store.load(null, null);
        // The private key and its self-signed certificate go under DefaultID, with the keystore
        // password also used as key password.
        store.setKeyEntry("DefaultID", keys.getPrivate(), password, new Certificate[] {selfSigned(keys, dn)});
        File file = tempFile(".jceks");
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, password);
        }
        // The password is encrypted with the private exponent, so that the certificate's public
        // exponent recovers it.
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) keys.getPrivate();
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
            .generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPrivateExponent())));
        // The password becomes bytes in the platform default charset before encryption, and the
        // ciphertext is Base64-encoded to fit on one property line.
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(new String(password).getBytes()));
        return configFor(SERVER.getPort(), "pdcert-url=" + file.toURI(), "pdcert-pw=" + encrypted);
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    static X509Certificate selfSigned(KeyPair keys, String dn) throws Exception {
        X500Principal name = new X500Principal(dn);
        Date now = new Date();
        // The serial is the current time in milliseconds, and validity runs from one minute before
        // now to 86400000 ms, one day, after it.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
            BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L),
            name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /**
     * A TLS server of the test's own that records the command codes it receives and answers them
     * all with success, but for the session time-out code on the next requests of code 1 while
     * timeouts is above zero. Its certificate joins the trust store.
     */
    static final class RecordingServer {
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        final AtomicInteger timeouts = new AtomicInteger();
        final AtomicInteger closedUnasked = new AtomicInteger();
        private final SSLContext context;
        private ServerSocket listener;
        private Thread accept;

        RecordingServer() throws Exception {
            KeyPair keys = rsaKeyPair();
            X509Certificate cert = selfSigned(keys, "CN=recorder");
            KeyStore trust = KeyStore.getInstance("JKS");
            // Loading with a null password reads the entries without an integrity check; the store
            // is then extended and written back.
            try (FileInputStream in = new FileInputStream(TRUST_STORE)) {
                trust.load(in, null);
            }
            // The nanoTime suffix keeps aliases distinct, so a later recorder does not overwrite
            // an earlier one's certificate.
            trust.setCertificateEntry("recorder" + System.nanoTime(), cert);
            try (FileOutputStream out = new FileOutputStream(TRUST_STORE)) {
                trust.store(out, "changeit".toCharArray());
            }
            KeyStore own = KeyStore.getInstance("PKCS12");
            own.load(null, null);
            own.setKeyEntry("key", keys.getPrivate(), "pw".toCharArray(), new Certificate[] {cert});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(own, "pw".toCharArray());
            context = SSLContext.getInstance("TLS");
            // Null trust managers and random source select the platform defaults; the server
            // presents its own key and does not ask clients for one.
            context.init(kmf.getKeyManagers(), null, null);
            listen(0);
        }

        /** Listens on this port, or on a free one for 0. */
        void listen(int port) throws Exception {
            ServerSocket socket = context.getServerSocketFactory().createServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress());
            listener = socket;
            // The thread gets the new socket as an argument, so after listen() replaces listener
            // an earlier thread still watches, and ends with, its own socket.
            accept = new Thread(() -> serve(socket));
            accept.setDaemon(true);
            accept.start();
        }

        /** Returns once the accepting thread has ended: until then the port may still take a connection. */
        void stop() throws Exception {
            listener.close();
            accept.join();
        }

        int port() {
            return listener.getLocalPort();
        }

        private void serve(ServerSocket listener) {
            while (!listener.isClosed()) {
                // Each accepted connection serves exactly one request and is then closed by
                // try-with-resources.
                try (Socket s = listener.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    short code = in.readShort();
                    short version = in.readShort();
                    in.readInt();
                    // The user field is skipped and the payload read fully and discarded, so the
                    // whole request is consumed before the answer is written.
                    in.readFully(new byte[in.readInt()]);
                    codes.add((int) code);
                    // The && means only code 1 consumes a time-out: with timeouts at 1 the first
                    // code-1 request sees getAndDecrement return 1, a time-out, and the next sees
                    // 0, success.
                    boolean timeout = code == 1 && timeouts.getAndDecrement() > 0;
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.writeShort(code);
                    out.writeShort(version);
                    // The reply echoes code and version, puts 0x106520eb or 0 in the user field,
                    // and carries only the four-byte response token as payload.
                    out.writeInt(timeout ? 0x106520eb : 0);
                    out.writeInt(4);
                    out.write(new byte[] {4, 2, (byte) 0xAC, (byte) 0xDC});
                    out.flush();
                } catch (EOFException e) {
                    // A client that closes before sending a full request ends one of the reads
                    // above with EOFException, counted as a close unasked.
                    closedUnasked.incrementAndGet();
                } catch (Exception e) {
                    // the next connection is served all the same
                }
            }
        }
    }

    static File tempFile(String suffix) throws Exception {
        return Files.createTempFile(DIR.toPath(), "test", suffix).toFile();
    }

    private StandIn() {
    }
}
