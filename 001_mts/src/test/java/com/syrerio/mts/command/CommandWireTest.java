/*
 * Checks the exact bytes each command serializes, without any server. payload() verifies and
 * strips the 12-byte header, and sequenceAfter() verifies the leading token and parses the single
 * DER SEQUENCE that follows. Each test then compares the elements with values built separately
 * through DerOutputStream, PDAttrs or Credentials. The last test flips the static
 * Command.sentinelFlag and must reset it in a finally block, because that flag is shared with
 * every other test in the same JVM.
 */
package com.syrerio.mts.command;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.Credentials;
import com.syrerio.mts.PDAttrValue;
import com.syrerio.mts.PDAttrValues;
import com.syrerio.mts.PDAttrs;
import com.syrerio.mts.util.ServerConfig;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bytes each command puts on the wire: 12-byte header, token, DER body. */
class CommandWireTest {

    /**
     * Four bytes that the response-style commands put before their DER body; only the second byte
     * differs from REQUEST_TOKEN, which the sign-certificate command uses instead.
     */
    static final byte[] RESPONSE_TOKEN = {4, 2, (byte) 0xAC, (byte) 0xDC};
    static final byte[] REQUEST_TOKEN = {4, 1, (byte) 0xAC, (byte) 0xDC};
    /** SEQUENCE { SEQUENCE {} }: an empty attribute list. */
    static final byte[] EMPTY_LIST = {0x30, 2, 0x30, 0};

    /**
     * JUnit makes a fresh directory for each test and removes it afterwards, so the property files
     * that config() writes never carry over between tests.
     */
    @TempDir
    Path dir;

    /** Checks the header (code, version, user field 0, payload length) and returns the payload. */
    static byte[] payload(Command cmd, int code, int version) throws IOException {
        // toBytes() returns header and payload as one array; the header is read as big-endian
        // short code, short version, int user field and int payload length.
        byte[] wire = cmd.toBytes();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire));
        assertEquals(code, in.readShort());
        assertEquals(version, in.readShort());
        assertEquals(0, in.readInt());
        // The length field counts the payload only: for the password login below, bob\0s3cret\0 is
        // 11 bytes, so the wire is 23 bytes and the field must read 11.
        assertEquals(wire.length - Command.HEADER_SIZE, in.readInt());
        return Arrays.copyOfRange(wire, Command.HEADER_SIZE, wire.length);
    }

    /** Checks the token at the front and returns the elements of the one SEQUENCE after it. */
    static DerValue[] sequenceAfter(byte[] token, byte[] payload) throws IOException {
        assertArrayEquals(token, Arrays.copyOf(payload, token.length));
        byte[] der = Arrays.copyOfRange(payload, token.length, payload.length);
        new DerValue(der); // exactly one element, nothing after it
        // getSequence(0) yields the elements of the outer SEQUENCE, so the tests address each
        // field by its position in the body.
        return new DerInputStream(der).getSequence(0);
    }

    /**
     * Builds a small credential blob, SEQUENCE { UTF8 alice, SEQUENCE { UTF8 staff } }, which both
     * the Credentials constructor and the raw prepended form of AuthznCheckCmd accept.
     */
    static byte[] credentials() throws IOException {
        DerOutputStream groups = new DerOutputStream();
        groups.putUTF8String("staff");
        DerOutputStream body = new DerOutputStream();
        body.putUTF8String("alice");
        body.putDerValue(new DerValue(DerValue.tag_Sequence, groups.toByteArray()));
        return new DerValue(DerValue.tag_Sequence, body.toByteArray()).toByteArray();
    }

    /**
     * Encodes s as a DER OCTET STRING of its UTF-8 bytes; callers add the trailing NUL themselves,
     * as the sign-certificate command terminates its strings.
     */
    static byte[] octet(String s) {
        return new DerValue(DerValue.tag_OctetString, s.getBytes(UTF_8)).toByteArray();
    }

    /**
     * Goes through a real file and URL because ServerConfig is constructed from a URL, the way a
     * deployed configuration is loaded.
     */
    ServerConfig config(String text) throws IOException {
        Path file = Files.createTempFile(dir, "pd", ".properties");
        Files.writeString(file, text);
        return new ServerConfig(file.toUri().toURL());
    }

    @Test
    void passwordLoginSendsNameAndPassphraseEachEndedByZero() throws IOException {
        // Password login, code 2 version 1, sends no token and no DER: only the name and
        // passphrase bytes, each followed by a NUL.
        byte[] p = payload(new AuthNPasswordCmd("bob", "s3cret".toCharArray()), 2, 1);
        assertArrayEquals("bob\0s3cret\0".getBytes(UTF_8), p);
    }

    @Test
    void proxyAuthenticateSendsNameAndPassphraseAsUtf8() throws IOException {
        // Code 1282 is 0x502; the non-ASCII passphrase checks that the UTF8String really carries
        // UTF-8, where ä and ö each take two bytes.
        DerValue[] s = sequenceAfter(RESPONSE_TOKEN,
                payload(new ProxyAuthenticateCmd("bob", "pässwört".toCharArray()), 1282, 2));
        assertEquals(2, s.length);
        assertEquals("bob", s[0].getUTF8String());
        assertEquals("pässwört", s[1].getUTF8String());
    }

    @Test
    void getCredsNamesThePrincipalAndMarksTheUnauthenticatedUser() throws IOException {
        // Each case pairs a principal with the marker expected in the second field: an ordinary
        // name gets an empty string, the name unauthenticated gets IV_UNAUTH_V3.0.
        String[][] cases = {{"alice", ""}, {"unauthenticated", "IV_UNAUTH_V3.0"}};
        for (String[] c : cases) {
            DerValue[] s = sequenceAfter(RESPONSE_TOKEN, payload(new ProxyGetCredsCmd(c[0]), 1281, 2));
            assertEquals(3, s.length);
            assertEquals("", s[0].getUTF8String());
            assertEquals(c[1], s[1].getUTF8String());
            PDAttrs principal = new PDAttrs();
            principal.add("principal", c[0]);
            // The third element must equal the encoding of a one-entry PDAttrs mapping principal
            // to the name, so command and attribute list share one format.
            assertArrayEquals(principal.encode(), s[2].toByteArray());
        }
    }

    @Test
    void authzCheckSendsCallerBytesUserObjectAttributesAndEmptyList() throws IOException {
        byte[] creds = credentials();
        PDAttrs attrs = new PDAttrs();
        attrs.add("k", "v");
        DerValue[] s = sequenceAfter(RESPONSE_TOKEN,
                payload(new AuthznCheckCmd(creds, "alice", "/obj", attrs), 1284, 2));
        // Non-empty credential bytes are inserted as an already encoded element, giving five
        // fields: credentials, user, object, attributes, and a trailing empty list that is sent
        // every time.
        assertEquals(5, s.length);
        assertArrayEquals(creds, s[0].toByteArray());
        assertEquals("alice", s[1].getUTF8String());
        assertEquals("/obj", s[2].getUTF8String());
        assertArrayEquals(attrs.encode(), s[3].toByteArray());
        assertArrayEquals(EMPTY_LIST, s[4].toByteArray());
    }

    @Test
    void authzCheckSendsNullUserAsEmptyAndNullAttributesAsEmptyList() throws IOException {
        DerValue[] s = sequenceAfter(RESPONSE_TOKEN,
                payload(new AuthznCheckCmd(new byte[0], null, "/obj", null), 1284, 2));
        // An empty credential array adds no element, so the count drops to four and every later
        // field moves one position forward.
        assertEquals(4, s.length);
        assertEquals("", s[0].getUTF8String());
        assertEquals("/obj", s[1].getUTF8String());
        // An empty PDAttrs encodes to EMPTY_LIST, so a null attribute argument and an empty one
        // put the same bytes on the wire.
        assertArrayEquals(new PDAttrs().encode(), EMPTY_LIST);
        assertArrayEquals(EMPTY_LIST, s[2].toByteArray());
        assertArrayEquals(EMPTY_LIST, s[3].toByteArray());
    }

    @Test
    void entitlementsSendServiceAttributesAndCredentialsWithDefaultService() throws IOException {
        Credentials creds = new Credentials(credentials());
        PDAttrs attrs = new PDAttrs();
        attrs.add("a", "1");
        DerValue[] s = sequenceAfter(RESPONSE_TOKEN, payload(new GetEntitlementsCmd(creds, "svc", attrs), 1286, 2));
        assertEquals(3, s.length);
        assertEquals("svc", s[0].getUTF8String());
        assertArrayEquals(attrs.encode(), s[1].toByteArray());
        assertArrayEquals(creds.encode(), s[2].toByteArray());

        // A null service name is replaced by azn_ent_svc_pd_pobj; only that first field is checked
        // here.
        s = sequenceAfter(RESPONSE_TOKEN, payload(new GetEntitlementsCmd(creds, null, new PDAttrs()), 1286, 2));
        assertEquals("azn_ent_svc_pd_pobj", s[0].getUTF8String());
    }

    @Test
    void addGroupsSendsAllGroupsAsOneAttributeWithDefaultService() throws IOException {
        Credentials creds = new Credentials(credentials());
        // With a null service the default AZN_MOD_SVC_RAD_2AB is sent, and all groups travel as
        // one multi-valued AZN_MOD_RAD_GROUP_NAMES attribute rather than one attribute per group.
        DerValue[] s = sequenceAfter(RESPONSE_TOKEN,
                payload(new AuthAddGroupsCmd(creds, null, new String[] {"g1", "g2"}), 1285, 2));
        assertEquals(3, s.length);
        assertEquals("AZN_MOD_SVC_RAD_2AB", s[0].getUTF8String());
        PDAttrValues groups = new PDAttrValues(2);
        groups.add(new PDAttrValue("g1"));
        groups.add(new PDAttrValue("g2"));
        PDAttrs expected = new PDAttrs();
        expected.add("AZN_MOD_RAD_GROUP_NAMES", groups);
        assertArrayEquals(expected.encode(), s[1].toByteArray());
        assertArrayEquals(creds.encode(), s[2].toByteArray());
    }

    @Test
    void signCertificateSendsNulTerminatedStringsAndTheRequest() throws IOException {
        // Any DER SEQUENCE serves as the request here, since the command sends the request bytes
        // unchanged inside an OCTET STRING.
        byte[] pkcs10 = new DerValue(DerValue.tag_Sequence, new byte[] {2, 1, 0}).toByteArray();
        // Code 770 version 1 uses REQUEST_TOKEN; the body is INTEGER 1, the two strings as
        // NUL-terminated OCTET STRINGs, then the request.
        DerValue[] s = sequenceAfter(REQUEST_TOKEN,
                payload(new AuthSignCertificateCmd("svc", "cache", new CertificationRequest(pkcs10)), 770, 1));
        assertEquals(4, s.length);
        assertEquals(1, s[0].getInteger().intValue());
        assertArrayEquals(octet("svc\0"), s[1].toByteArray());
        assertArrayEquals(octet("cache\0"), s[2].toByteArray());
        assertArrayEquals(new DerValue(DerValue.tag_OctetString, pkcs10).toByteArray(), s[3].toByteArray());
    }

    @Test
    void signCertificateSendsEachNullInputAsOctetZero() throws IOException {
        byte[] pkcs10 = new DerValue(DerValue.tag_Sequence, new byte[] {2, 1, 0}).toByteArray();
        DerValue[] s = sequenceAfter(REQUEST_TOKEN,
                payload(new AuthSignCertificateCmd(null, null, new CertificationRequest(pkcs10)), 770, 1));
        assertArrayEquals(octet("\0"), s[1].toByteArray());
        assertArrayEquals(octet("\0"), s[2].toByteArray());

        // A null request on its own is accepted and sent as a lone NUL octet, keeping the
        // four-field layout; only all three inputs null is refused.
        s = sequenceAfter(REQUEST_TOKEN, payload(new AuthSignCertificateCmd("svc", null, null), 770, 1));
        assertEquals(4, s.length);
        assertArrayEquals(octet("\0"), s[3].toByteArray());
    }

    @Test
    void missingInputsAreRefused() {
        // The exception type differs by command: IllegalArgumentException for a null login name,
        // an empty principal or no sign-certificate input at all; NullPointerException for a null
        // passphrase, principal or configuration.
        assertThrows(IllegalArgumentException.class, () -> new AuthNPasswordCmd(null, "x".toCharArray()));
        assertThrows(NullPointerException.class, () -> new ProxyAuthenticateCmd("bob", null));
        assertThrows(NullPointerException.class, () -> new ProxyGetCredsCmd(null));
        assertThrows(IllegalArgumentException.class, () -> new ProxyGetCredsCmd(""));
        assertThrows(IllegalArgumentException.class, () -> new AuthSignCertificateCmd(null, null, null));
        assertThrows(NullPointerException.class, () -> new AuthNCertCmd(null));
    }

    @Test
    void loginCommandsWithoutPayloadSendTheHeaderAlone() throws IOException {
        // Init, certificate and singleton logins (codes 1, 3 and 5, version 1) carry no payload,
        // so the length field reads 0 and the wire is the 12-byte header alone.
        assertEquals(0, payload(new AuthNInitCmd(), 1, 1).length);
        assertEquals(0, payload(new AuthNCertCmd(config("pdcert-dn=cn=alice\n")), 3, 1).length);
        assertEquals(0, payload(AuthNSingletonCmd.getInstance(), 5, 1).length);
    }

    @Test
    void certLoginsAreEqualWhenTheirDnsAre() throws IOException {
        AuthNCertCmd alice = new AuthNCertCmd(config("pdcert-dn=cn=alice\n"));
        AuthNCertCmd alice2 = new AuthNCertCmd(config("pdcert-dn=cn=alice\n"));
        AuthNCertCmd bob = new AuthNCertCmd(config("pdcert-dn=cn=bob\n"));
        AuthNCertCmd none = new AuthNCertCmd(config(""));
        AuthNCertCmd none2 = new AuthNCertCmd(config(""));
        // Certificate logins compare by the configured pdcert-dn: the same DN gives equal objects
        // with equal hash codes, and two configurations without a DN are equal to each other.
        assertEquals(alice, alice2);
        assertEquals(alice.hashCode(), alice2.hashCode());
        assertEquals(none, none2);
        assertNotEquals(alice, bob);
        assertNotEquals(alice, none);
        assertNotEquals(none, alice);
        // A certificate login without a DN still differs from an init login, so equality also
        // depends on the command type; the checks run in both directions to keep equals symmetric.
        assertNotEquals(new AuthNInitCmd(), none);
    }

    @Test
    void singletonLoginIsOneInstanceEqualOnlyToItsOwnType() {
        // getInstance() hands out the same object each time, while init logins are equal by value;
        // the singleton and an init login are unequal whichever side equals is called on.
        assertSame(AuthNSingletonCmd.getInstance(), AuthNSingletonCmd.getInstance());
        assertEquals(new AuthNInitCmd(), new AuthNInitCmd());
        assertNotEquals(AuthNSingletonCmd.getInstance(), new AuthNInitCmd());
        assertNotEquals(new AuthNInitCmd(), AuthNSingletonCmd.getInstance());
    }

    @Test
    void sentinelFlagNeitherEqualsUnequalCommandsNorAddsAField() throws IOException {
        // Encoded before the flag is set, so these bytes can be compared with the same command
        // encoded while it is on.
        byte[] nullUser = new AuthznCheckCmd(new byte[0], null, "/obj", null).toBytes();
        Command.sentinelFlag = true;
        try {
            assertNotEquals(new AuthNPasswordCmd("alice", "pw".toCharArray()), new AuthNPasswordCmd("bob", "pw".toCharArray()));
            assertNotEquals(new AuthNPasswordCmd("alice", "pw".toCharArray()), new AuthNPasswordCmd("alice", "longer".toCharArray()));
            assertArrayEquals(nullUser, new AuthznCheckCmd(new byte[0], null, "/obj", null).toBytes());
        } finally {
            // The flag is static and shared with every test in the JVM, so it is cleared even when
            // an assertion fails.
            Command.sentinelFlag = false;
        }
    }
}
