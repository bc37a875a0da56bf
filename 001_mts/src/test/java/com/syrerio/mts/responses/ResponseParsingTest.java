/*
 * Checks how AuthResponse and four of its subclasses turn raw reply bytes into values. The static
 * helpers build the header with DataOutputStream and the body with the DER encoder. Each test
 * hands those bytes to a constructor or to a command's parseResponse, then compares the getters
 * with the pieces it built. In the subclass bodies the last DER integer comes back through
 * getDataLength, and a non-zero user field makes construction throw a ResponseException.
 */
package com.syrerio.mts.responses;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.Credentials;
import com.syrerio.mts.PDAttrValue;
import com.syrerio.mts.PDAttrValues;
import com.syrerio.mts.PDAttrs;
import com.syrerio.mts.command.AuthAddGroupsCmd;
import com.syrerio.mts.command.AuthznCheckCmd;
import com.syrerio.mts.command.Command;
import com.syrerio.mts.command.GetEntitlementsCmd;
import com.syrerio.mts.command.ProxyGetCredsCmd;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Replies (12-byte header, token, DER body) parsed by AuthResponse and its subclasses. */
class ResponseParsingTest {

    /**
     * The two-argument reply writes this prefix between header and body; the parsed response data
     * never includes it.
     */
    static final byte[] TOKEN = {4, 2, (byte) 0xAC, (byte) 0xDC};

    /** The header (version 1) and, when body is not null, the given prefix and the body. */
    static byte[] reply(int code, int userField, byte[] prefix, byte[] body) throws IOException {
        // DataOutputStream writes big-endian: a two-byte code, a two-byte version, a four-byte
        // user field, then a four-byte length of everything after the header. For example, a
        // 7-byte body behind the 4-byte TOKEN gives length 11 and 23 bytes in all. A null body
        // writes length 0 and ignores the prefix.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(code);
        out.writeShort(1);
        out.writeInt(userField);
        out.writeInt(body == null ? 0 : prefix.length + body.length);
        if (body != null) {
            out.write(prefix);
            out.write(body);
        }
        return bytes.toByteArray();
    }

    static byte[] reply(int code, byte[] body) throws IOException {
        return reply(code, 0, TOKEN, body);
    }

    /**
     * Concatenates elements that are already encoded and wraps them in one DER SEQUENCE, so each
     * element keeps its own tag and its place in the order.
     */
    static byte[] sequence(byte[]... elements) throws IOException {
        DerOutputStream body = new DerOutputStream();
        for (byte[] e : elements) body.write(e);
        return new DerValue(DerValue.tag_Sequence, body.toByteArray()).toByteArray();
    }

    /**
     * BigInteger gives the shortest two's-complement bytes, so 5 becomes an INTEGER with one
     * content byte.
     */
    static byte[] integer(int n) {
        return new DerValue(DerValue.tag_Integer, BigInteger.valueOf(n).toByteArray()).toByteArray();
    }

    /**
     * Gives the credentials layout the parsers expect: a SEQUENCE of the principal as UTF8String
     * and an inner SEQUENCE with one UTF8String per group, in the order given. With no groups the
     * inner sequence is empty.
     */
    static byte[] credentials(String principal, String... groups) throws IOException {
        DerOutputStream list = new DerOutputStream();
        for (String g : groups) list.putUTF8String(g);
        DerOutputStream name = new DerOutputStream();
        name.putUTF8String(principal);
        return sequence(name.toByteArray(), new DerValue(DerValue.tag_Sequence, list.toByteArray()).toByteArray());
    }

    /** Two attributes, the first with two values: enough to show a real parse. */
    static PDAttrs attrs(String name, String v1, String v2) {
        // Capacity 2 matches the two values added next.
        PDAttrValues values = new PDAttrValues(2);
        values.add(new PDAttrValue(v1));
        values.add(new PDAttrValue(v2));
        PDAttrs attrs = new PDAttrs();
        attrs.add(name, values);
        attrs.add("other", "x");
        return attrs;
    }

    /**
     * Credentials decoded from the credentials("alice", "staff") encoding, for commands that take
     * credentials as an argument.
     */
    static Credentials creds() throws IOException {
        return new Credentials(credentials("alice", "staff"));
    }

    @Test
    void headerIsReadAndTheTokenStripped() throws IOException {
        // Response data must equal this body byte for byte, which shows the four TOKEN bytes ahead
        // of it are dropped; dataLength counts the body alone.
        byte[] body = sequence(integer(0));
        AuthResponse r = new AuthResponse(reply(1284, body), null);
        assertEquals(1284, r.getCommandCode());
        assertEquals(1, r.version);
        assertEquals(0, r.getUserField());
        assertArrayEquals(body, r.getResponseData());
        assertEquals(body.length, r.dataLength);

        // With an empty prefix the body reaches the parser unchanged, so nothing is cut from it. A
        // reply with no body leaves the data null.
        byte[] noToken = {0x30, 0, 1, 2, 3};
        assertArrayEquals(noToken, new AuthResponse(reply(1284, 0, new byte[0], noToken), null).getResponseData());
        assertNull(new AuthResponse(reply(1, null), null).getResponseData());
    }

    @ParameterizedTest
    @CsvSource({
        "1020000, Incorrect password",                 // exact entry
        "1020005, Incorrect password",                 // general code 0x1020000
        "7770001, Unknown error code 0x7770001"})
    void nonZeroUserFieldRaisesResponseExceptionWithBundleMessage(String hex, String message) throws IOException {
        // Codes are written in hex without 0x; parseUnsignedInt also accepts values whose top bit
        // is set.
        int code = Integer.parseUnsignedInt(hex, 16);
        byte[] body = {1, 2};
        // Construction itself throws. The exception keeps the raw code even when the message comes
        // from the general entry, and its data is the body without the TOKEN prefix.
        ResponseException e = assertThrows(ResponseException.class,
                () -> new AuthResponse(reply(2, code, TOKEN, body), null));
        assertEquals(code, e.getCode());
        assertEquals(message, e.getMessage());
        assertArrayEquals(body, e.getData());
    }

    @Test
    void credentialsReplyGivesTheCredentialsAndStatus() throws IOException {
        byte[] creds = credentials("alice", "staff");
        // The body is the credentials followed by INTEGER 5. The subclass returns credentials that
        // re-encode to the same bytes, and getDataLength reports the trailing 5, not a byte count.
        AuthResponse r = new ProxyGetCredsCmd("alice").parseResponse(reply(1281, sequence(creds, integer(5))));
        ProxyCredentialsResponse p = assertInstanceOf(ProxyCredentialsResponse.class, r);
        assertArrayEquals(creds, p.getCredentials().encode());
        assertEquals(5, p.getDataLength());
    }

    @Test
    void authzCheckReplyGivesDecisionAttributesAndStatus() throws IOException {
        PDAttrs attrs = attrs("reason", "a", "b");
        // Body order is decision, attributes, trailing integer: the 0 comes back as the decision
        // and the 3 through getDataLength.
        AuthResponse r = new AuthznCheckCmd(new byte[0], "alice", "/o", null)
                .parseResponse(reply(1284, sequence(integer(0), attrs.encode(), integer(3))));
        AuthzCheckResponse a = assertInstanceOf(AuthzCheckResponse.class, r);
        assertEquals(0, a.getDecision());
        assertArrayEquals(attrs.encode(), a.getAttributes().encode());
        assertEquals(3, a.getDataLength());
    }

    @Test
    void entitlementsReplyGivesTheEntitlementsAndStatus() throws IOException {
        PDAttrs entitlements = attrs("svc", "/a", "/b");
        // An empty PDAttrs is the command's attribute argument; the reply's attributes come back
        // through getEntitlements.
        AuthResponse r = new GetEntitlementsCmd(creds(), null, new PDAttrs())
                .parseResponse(reply(1286, sequence(entitlements.encode(), integer(4))));
        GetEntitlementsResponse g = assertInstanceOf(GetEntitlementsResponse.class, r);
        assertArrayEquals(entitlements.encode(), g.getEntitlements().encode());
        assertEquals(4, g.getDataLength());
    }

    @Test
    void addGroupsReplyGivesTheNewCredentialsAndStatus() throws IOException {
        byte[] grown = credentials("alice", "staff", "g1");
        // The reply holds credentials with g1 added, and getGroups returns them whole, principal
        // included.
        AuthResponse r = new AuthAddGroupsCmd(creds(), null, new String[] {"g1"})
                .parseResponse(reply(1285, sequence(grown, integer(6))));
        AuthAddGroupsResponse a = assertInstanceOf(AuthAddGroupsResponse.class, r);
        assertArrayEquals(grown, a.getGroups().encode());
        assertEquals(6, a.getDataLength());
    }

    @Test
    void replyWithoutBodyGivesStatusZeroAndNoValues() throws IOException {
        // One command serves all four constructors here; with a null body none of them has a value
        // to read.
        Command cmd = new ProxyGetCredsCmd("alice");
        ProxyCredentialsResponse p = new ProxyCredentialsResponse(reply(1281, null), cmd);
        AuthzCheckResponse a = new AuthzCheckResponse(reply(1284, null), cmd);
        GetEntitlementsResponse g = new GetEntitlementsResponse(reply(1286, null), cmd);
        AuthAddGroupsResponse ag = new AuthAddGroupsResponse(reply(1285, null), cmd);
        assertNull(p.getCredentials());
        assertNull(a.getAttributes());
        assertEquals(1, a.getDecision(), "no answer is a denial");
        assertNull(g.getEntitlements());
        assertNull(ag.getGroups());
        // Without a body there is no trailing integer, so every getDataLength gives 0.
        for (AuthResponse r : new AuthResponse[] {p, a, g, ag}) assertEquals(0, r.getDataLength());
    }
}
