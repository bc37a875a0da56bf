/*
 * Runs only with PDSUPERSPY set and checks the reverse of PassphraseMaskingTest: both passphrase
 * commands dump the real passphrase, even while PDJTRACE is on, using that class's helpers for the
 * expected dumps.
 */
package com.syrerio.mts.command;

import static com.syrerio.mts.command.PassphraseMaskingTest.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.syrerio.mts.util.PermStatics;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * With PDSUPERSPY set the dumps show the passphrase. PermStatics reads PDSUPERSPY once, when it
 * loads, so this class runs alone in its own JVM: the surefire execution "superspy" in the pom.
 */
class SuperspyMaskingTest {

    @Test
    void superspyShowsThePassphraseEvenWhileTracing() throws IOException {
        // Fails at once if the JVM was started without PDSUPERSPY, since every dump below would
        // then be masked.
        assertTrue(PermStatics.SUPERSPY_ENABLED, "run by the surefire execution superspy, with PDSUPERSPY=true");

        String password = tracing(true, () -> new AuthNPasswordCmd("bob", "s3cret".toCharArray()).toString());
        assertTrue(password.endsWith(dump("bob\0s3cret\0".getBytes(UTF_8))), password);

        String proxy = tracing(true, () -> new ProxyAuthenticateCmd("bob", "s3cret".toCharArray()).toString());
        assertTrue(proxy.endsWith(dump(proxyPayload("bob", "s3cret"))), proxy);
    }
}
