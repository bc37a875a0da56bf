/*
 * A plain stand-in for the authorization server, for tests and examples. It is not the real
 * server: it answers the requests of the client library from a small properties file (users,
 * passwords, certificate DNs, groups and object ACLs), over TLS on a loopback port, with an RSA key
 * and a self-signed certificate made at start. It also writes a trust store (JKS, password
 * "changeit") holding that certificate, for clients to name as javax.net.ssl.trustStore.
 *
 * One request per connection: a 12-byte header (short code, short version, int userField,
 * int length), the payload, an optional leading 04 01 AC DC or 04 02 AC DC token, then a DER body.
 * The reply is the header (same code and version, userField 0 or an error code, payload length)
 * and the payload 04 02 AC DC + DER body; an error carries no payload.
 */
package com.syrerio.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public final class AuthzServer {

    static final int UNKNOWN_USER = 0x1090000;
    static final int BAD_PASSWORD = 0x1020000;
    static final int UNKNOWN_CERT = 0x132120ca;
    static final int UNSUPPORTED = 0x106520e2;
    /** "Invalid parameter supplied to API function": a request body the stand-in cannot read. */
    static final int BAD_REQUEST = 0x1005b38a;

    static final String UNAUTHENTICATED = "unauthenticated";
    static final String UNAUTH_MARK = "IV_UNAUTH_V3.0";
    static final String GROUPS_ATTR = "AZN_MOD_RAD_GROUP_NAMES";
    static final String TRUST_STORE_PASSWORD = "changeit";

    private static final byte[] MAGIC = {4, 2, (byte) 0xAC, (byte) 0xDC};
    private static final int READ_TIMEOUT_MS = 3000;
    private static final SecureRandom RANDOM = new SecureRandom();

    record User(String password, X500Principal dn, List<String> groups) {}

    /** A refused request: its error code goes into the reply's userField. */
    private static final class Refused extends Exception {
        final int code;
        Refused(int code) { super(null, null, false, false); this.code = code; }
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Set<String>> acls = new TreeMap<>();
    private final KeyPair keys;
    private final X509Certificate certificate;
    private final SSLServerSocket listener;
    private final Thread acceptor;

    private AuthzServer(int port, Properties data, File trustStoreFile) throws Exception {
        for (String name : list(data.getProperty("users"))) {
            String dn = data.getProperty("user." + name + ".dn", "").trim();
            users.put(name, new User(data.getProperty("user." + name + ".password", ""),
                    dn.isEmpty() ? null : new X500Principal(dn),
                    list(data.getProperty("user." + name + ".groups"))));
        }
        for (String key : data.stringPropertyNames())
            if (key.startsWith("acl."))
                acls.put(key.substring(4), new LinkedHashSet<>(list(data.getProperty(key))));

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        keys = kpg.generateKeyPair();
        X500Principal subject = new X500Principal("CN=localhost,OU=Stand-in,O=Example");
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, serial(),
                new Date(System.currentTimeMillis() - 86_400_000L),
                new Date(System.currentTimeMillis() + 365L * 86_400_000L), subject, keys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                        new GeneralName(GeneralName.dNSName, "localhost"),
                        new GeneralName(GeneralName.iPAddress, InetAddress.getLoopbackAddress().getHostAddress())}));
        certificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer()));

        char[] pw = TRUST_STORE_PASSWORD.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("standin", keys.getPrivate(), pw, new Certificate[] {certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pw);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), new TrustManager[] {new AnyClient()}, null);

        KeyStore trustStore = KeyStore.getInstance("JKS");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("standin", certificate);
        File parent = trustStoreFile.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(trustStoreFile)) {
            trustStore.store(out, pw);
        }

        listener = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        listener.setWantClientAuth(true);
        acceptor = new Thread(this::acceptLoop, "standin-accept-" + listener.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Starts a stand-in on the loopback address.
     *
     * @param port           the port, 0 for any free one
     * @param dataFile       the properties file, null for the shipped standin.properties
     * @param trustStoreFile where to write the JKS trust store holding the server's certificate
     */
    public static AuthzServer start(int port, File dataFile, File trustStoreFile) throws Exception {
        Properties data = new Properties();
        try (InputStream in = dataFile != null ? new FileInputStream(dataFile)
                : AuthzServer.class.getResourceAsStream("/standin.properties")) {
            if (in == null) throw new IOException("standin.properties not on the class path");
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                data.load(reader);
            }
        }
        return new AuthzServer(port, data, trustStoreFile);
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** Closes the listener; connections under way finish on their own. */
    public void stop() {
        try {
            listener.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * Arguments: port (7136), data file (the shipped one; "" or "-" also name it),
     * trust store file (./standin-truststore.jks).
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7136;
        File data = args.length > 1 && !args[1].isEmpty() && !args[1].equals("-") ? new File(args[1]) : null;
        File trustStore = new File(args.length > 2 ? args[2] : "standin-truststore.jks");
        AuthzServer server = start(port, data, trustStore);
        System.out.println("Stand-in authorization server listening on "
                + InetAddress.getLoopbackAddress().getHostAddress() + " port " + server.getPort());
        System.out.println("Trust store (JKS, password " + TRUST_STORE_PASSWORD + "): "
                + trustStore.getAbsolutePath());
        server.acceptor.join();
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread worker = new Thread(() -> serve((SSLSocket) socket), "standin-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (SocketException e) {
                return; // stopped
            } catch (IOException e) {
                // a failed accept; keep listening
            }
        }
    }

    private void serve(SSLSocket socket) {
        try (socket) {
            socket.setSoTimeout(READ_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            short code = in.readShort();
            short version = in.readShort();
            in.readInt();
            int length = in.readInt();
            if (length < 0 || length > (1 << 20)) return;
            byte[] payload = new byte[length];
            in.readFully(payload);
            if (length >= 4 && payload[0] == 4 && (payload[1] == 1 || payload[1] == 2)
                    && payload[2] == (byte) 0xAC && payload[3] == (byte) 0xDC)
                payload = Arrays.copyOfRange(payload, 4, length);

            int error = 0;
            byte[] body;
            try {
                body = answer(code, payload, socket);
            } catch (Refused r) {
                error = r.code;
                body = null;
            } catch (Exception e) {
                error = BAD_REQUEST;
                body = null;
            }
            byte[] reply = body == null ? new byte[0] : concat(MAGIC, body);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeShort(code);
            out.writeShort(version);
            out.writeInt(error);
            out.writeInt(reply.length);
            out.write(reply);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // time-out, failed handshake or a peer gone: the connection is dropped
        }
    }

    /** The DER body of the answer to one request, or Refused with the error code. */
    private byte[] answer(int code, byte[] body, SSLSocket socket) throws Exception {
        switch (code) {
            case 1, 5:
                return new byte[0];
            case 2: {
                int end = indexOf(body, 0, 0);
                int pwEnd = indexOf(body, end + 1, 0);
                login(new String(body, 0, end, StandardCharsets.UTF_8),
                        end < body.length ? new String(body, end + 1, pwEnd - end - 1, StandardCharsets.UTF_8) : "");
                return new byte[0];
            }
            case 3: {
                X500Principal dn;
                try {
                    dn = ((X509Certificate) socket.getSession().getPeerCertificates()[0]).getSubjectX500Principal();
                } catch (SSLPeerUnverifiedException e) {
                    throw new Refused(UNKNOWN_CERT);
                }
                for (User u : users.values())
                    if (dn.equals(u.dn())) return new byte[0];
                throw new Refused(UNKNOWN_CERT);
            }
            case 1282: {
                List<String> s = strings(elements(body));
                login(s.size() > 0 ? s.get(0) : "", s.size() > 1 ? s.get(1) : "");
                return new byte[0];
            }
            case 1281: {
                List<ASN1Encodable> e = elements(body);
                List<String> principal = attribute(e, "principal");
                String name = principal.isEmpty() ? "" : principal.get(0);
                if (strings(e).contains(UNAUTH_MARK) || name.equals(UNAUTHENTICATED))
                    return seq(credentials(UNAUTHENTICATED, List.of()), new ASN1Integer(0));
                User u = users.get(name);
                if (u == null) throw new Refused(UNKNOWN_USER);
                return seq(credentials(name, u.groups()), new ASN1Integer(0));
            }
            case 1284: {
                List<ASN1Encodable> e = elements(body);
                List<String> s = strings(e);
                ASN1Sequence creds = findCredentials(e);
                String user = s.size() > 0 ? s.get(0) : "";
                String object = s.size() > 1 ? s.get(1) : "";
                String principal = creds != null ? string(creds.getObjectAt(0)) : "";
                if (principal.isEmpty()) principal = user;
                Set<String> names = identities(principal, creds);
                Set<String> acl = acls.getOrDefault(object, Set.of());
                int decision = names.stream().anyMatch(acl::contains) ? 0 : 1;
                return seq(new ASN1Integer(decision), attrs(Map.of()), new ASN1Integer(0));
            }
            case 1286: {
                List<ASN1Encodable> e = elements(body);
                ASN1Sequence creds = findCredentials(e);
                if (creds == null) throw new Refused(BAD_REQUEST);
                List<String> s = strings(e);
                String service = s.isEmpty() || s.get(0).isEmpty() ? "azn_ent_svc_pd_pobj" : s.get(0);
                Set<String> names = identities(string(creds.getObjectAt(0)), creds);
                List<String> objects = new ArrayList<>();
                acls.forEach((object, acl) -> {
                    if (names.stream().anyMatch(acl::contains)) objects.add(object);
                });
                return seq(attrs(Map.of(service, objects)), new ASN1Integer(0));
            }
            case 1285: {
                List<ASN1Encodable> e = elements(body);
                ASN1Sequence creds = findCredentials(e);
                if (creds == null) throw new Refused(BAD_REQUEST);
                Set<String> groups = new LinkedHashSet<>(groupsOf(creds));
                groups.addAll(attribute(e, GROUPS_ATTR));
                return seq(credentials(string(creds.getObjectAt(0)), new ArrayList<>(groups)), new ASN1Integer(0));
            }
            case 770:
                return signRequest(elements(body));
            default:
                throw new Refused(UNSUPPORTED);
        }
    }

    private void login(String name, String password) throws Refused {
        User u = users.get(name);
        if (u == null) throw new Refused(UNKNOWN_USER);
        if (!u.password().equals(password)) throw new Refused(BAD_PASSWORD);
    }

    /** The principal, its configured groups and the groups its credentials carry. */
    private Set<String> identities(String principal, ASN1Sequence creds) {
        Set<String> names = new LinkedHashSet<>();
        names.add(principal);
        User u = users.get(principal);
        if (u != null) names.addAll(u.groups());
        if (creds != null) names.addAll(groupsOf(creds));
        return names;
    }

    /** Code 770: the last OCTET STRING holding a PKCS#10 request becomes a certificate. */
    private byte[] signRequest(List<ASN1Encodable> elements) throws Exception {
        JcaPKCS10CertificationRequest csr = null;
        for (ASN1Encodable e : elements)
            if (e instanceof ASN1OctetString o && o.getOctets().length > 1) {
                try {
                    csr = new JcaPKCS10CertificationRequest(o.getOctets());
                } catch (Exception notARequest) {
                    // a service or cache name
                }
            }
        if (csr == null || !csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey())))
            throw new Refused(BAD_REQUEST);
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(certificate, serial(),
                new Date(now - 60_000L), new Date(now + 365L * 86_400_000L),
                X500Name.getInstance(csr.getSubject().getEncoded()), csr.getPublicKey());
        return builder.build(signer()).getEncoded();
    }

    private ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
    }

    // ---- DER helpers (BouncyCastle) ----

    /** The elements of the SEQUENCE a request body holds. */
    private static List<ASN1Encodable> elements(byte[] body) throws IOException {
        try (ASN1InputStream in = new ASN1InputStream(body)) {
            return Arrays.asList(ASN1Sequence.getInstance(in.readObject()).toArray());
        }
    }

    /** The strings among the elements, in order. */
    private static List<String> strings(List<ASN1Encodable> elements) {
        List<String> out = new ArrayList<>();
        for (ASN1Encodable e : elements)
            if (e instanceof ASN1String s) out.add(s.getString());
        return out;
    }

    private static String string(ASN1Encodable e) {
        return e instanceof ASN1String s ? s.getString() : "";
    }

    /** Credentials = SEQUENCE { UTF8String principal, SEQUENCE OF UTF8String group }. */
    private static ASN1Sequence findCredentials(List<ASN1Encodable> elements) {
        for (ASN1Encodable e : elements)
            if (e instanceof ASN1Sequence s && s.size() > 0 && s.getObjectAt(0) instanceof ASN1String) return s;
        return null;
    }

    private static List<String> groupsOf(ASN1Sequence creds) {
        List<String> out = new ArrayList<>();
        if (creds.size() > 1 && creds.getObjectAt(1) instanceof ASN1Sequence g)
            for (ASN1Encodable e : g) out.add(string(e));
        return out;
    }

    /** The values of a named attribute in any PDAttrs element (SEQUENCE { SEQUENCE OF SEQUENCE {name, values} }). */
    private static List<String> attribute(List<ASN1Encodable> elements, String name) {
        List<String> out = new ArrayList<>();
        for (ASN1Encodable e : elements) {
            if (!(e instanceof ASN1Sequence outer) || outer.size() == 0 || !(outer.getObjectAt(0) instanceof ASN1Sequence list))
                continue;
            for (ASN1Encodable a : list)
                if (a instanceof ASN1Sequence attr && attr.size() > 1 && name.equals(string(attr.getObjectAt(0)))
                        && attr.getObjectAt(1) instanceof ASN1Sequence values)
                    for (ASN1Encodable v : values) out.add(string(v));
        }
        return out;
    }

    private static ASN1Encodable credentials(String principal, List<String> groups) {
        return new DERSequence(new ASN1Encodable[] {new DERUTF8String(principal), utf8Seq(groups)});
    }

    private static ASN1Encodable attrs(Map<String, List<String>> attributes) {
        ASN1EncodableVector list = new ASN1EncodableVector();
        attributes.forEach((name, values) ->
                list.add(new DERSequence(new ASN1Encodable[] {new DERUTF8String(name), utf8Seq(values)})));
        return new DERSequence(new DERSequence(list));
    }

    private static DERSequence utf8Seq(List<String> values) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (String s : values) v.add(new DERUTF8String(s));
        return new DERSequence(v);
    }

    private static byte[] seq(ASN1Encodable... elements) throws IOException {
        return new DERSequence(elements).getEncoded();
    }

    // ---- small helpers ----

    private static List<String> list(String commaList) {
        List<String> out = new ArrayList<>();
        if (commaList != null)
            for (String s : commaList.split(","))
                if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    private static int indexOf(byte[] b, int from, int value) {
        for (int i = from; i < b.length; i++)
            if (b[i] == value) return i;
        return b.length;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static BigInteger serial() {
        return new BigInteger(63, RANDOM).add(BigInteger.ONE);
    }

    /** Accepts any client certificate; code 3 then looks its subject DN up itself. */
    private static final class AnyClient extends X509ExtendedTrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {}
        public void checkServerTrusted(X509Certificate[] chain, String authType) {}
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {}
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {}
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }
}
