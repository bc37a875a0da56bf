/*
 * Checks that toString of the two passphrase-carrying commands ends with a hex dump in which the
 * passphrase is replaced by asterisks, while toBytes still sends it intact. tracing() sets
 * PDJTRACE only around a single construction or toString call, so a command can be built under one
 * setting and printed under another. dump and proxyPayload build the expected text, and
 * SuperspyMaskingTest reuses them.
 */
package com.syrerio.mts.command;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.syrerio.mts.util.PermStatics;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The hex dump in toString hides the passphrase unless PDSUPERSPY is set (this class runs without
 * it; SuperspyMaskingTest runs in its own JVM with it).
 */
class PassphraseMaskingTest {

    @BeforeAll
    static void superspyIsOff() {
        // SUPERSPY_ENABLED is fixed when PermStatics loads, so a JVM started with it on would
        // invert every expectation here; failing early names the cause.
        assertFalse(PermStatics.SUPERSPY_ENABLED, "runs without PDSUPERSPY");
    }

    /** Runs action with the PDJTRACE system property set to trace, then puts it back. */
    static <T> T tracing(boolean trace, Supplier<T> action) {
        // setProperty returns the previous value, which the finally block restores, or clears when
        // there was none, so other tests see PDJTRACE as it was.
        String old = System.setProperty("PDJTRACE", String.valueOf(trace));
        try {
            return action.get();
        } finally {
            if (old == null) System.clearProperty("PDJTRACE");
            else System.setProperty("PDJTRACE", old);
        }
    }

    static String dump(byte[] bytes) {
        return new HexDumpEncoder().encodeBuffer(bytes);
    }

    /** The token, then SEQUENCE { UTF8 name, UTF8 passphrase }, as ProxyAuthenticateCmd sends it. */
    static byte[] proxyPayload(String name, String passphrase) throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.write(CommandWireTest.RESPONSE_TOKEN);
        out.putSequence(new DerValue[] {
            new DerValue(DerValue.tag_UTF8String, name.getBytes(UTF_8)),
            new DerValue(DerValue.tag_UTF8String, passphrase.getBytes(UTF_8))});
        return out.toByteArray();
    }

    static byte[] payload(Command cmd) {
        byte[] wire = cmd.toBytes();
        return Arrays.copyOfRange(wire, Command.HEADER_SIZE, wire.length);
    }

    @Test
    void passwordLoginDumpMasksPassphraseWhetherTracingOrNot() {
        for (boolean trace : new boolean[] {false, true}) {
            AuthNPasswordCmd cmd = tracing(trace, () -> new AuthNPasswordCmd("bob", "s3cret".toCharArray()));
            String text = tracing(trace, cmd::toString);
            // The expected dump has six asterisks where the six-character passphrase s3cret stood,
            // with both NULs left in place.
            assertTrue(text.endsWith(dump("bob\0******\0".getBytes(UTF_8))), text);
            assertFalse(text.contains("s3cret"));
            assertArrayEquals("bob\0s3cret\0".getBytes(UTF_8), payload(cmd), "the sent payload stays intact");
        }
    }

    @Test
    void proxyAuthenticateDumpIsMaskedWhetherBuiltWhileTracingOrNot() throws IOException {
        for (boolean trace : new boolean[] {false, true}) {
            ProxyAuthenticateCmd cmd = tracing(trace, () -> new ProxyAuthenticateCmd("bob", "s3cret".toCharArray()));
            // Printed under the opposite setting from the one the command was built under, so
            // masking depends on neither moment.
            String text = tracing(!trace, cmd::toString);
            assertTrue(text.endsWith(dump(proxyPayload("bob", "******"))), text);
            assertArrayEquals(proxyPayload("bob", "s3cret"), payload(cmd), "the sent payload stays intact");
        }
    }
}
