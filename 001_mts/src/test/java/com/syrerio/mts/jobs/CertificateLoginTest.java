package com.syrerio.mts.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.mts.command.AuthNInitCmd;
import com.syrerio.mts.command.AuthNPasswordCmd;
import com.syrerio.mts.pool.ServerEndpoint;
import com.syrerio.mts.util.PermStatics;

import org.junit.jupiter.api.Test;

/** Certificate login with the keystore of the configuration (pdcert-url, pdcert-pw). */
class CertificateLoginTest {

    @Test
    void knownCertificateLogsIn() throws Exception {
        ServerEndpoint server = StandIn.configWithCertificate("CN=svc,OU=Apps,O=Example").getAcldClient();
        assertEquals(0, new AuthNInitCmd().send(server).getUserField());
    }

    @Test
    void unknownCertificateIsRefused() throws Exception {
        ServerEndpoint server = StandIn.configWithCertificate("CN=stranger,O=Example").getAcldClient();
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> new AuthNInitCmd().send(server));
        assertTrue(e.getMessage().startsWith("Client's certificate unknown to server"), e.getMessage());
    }

    @Test
    void contextIsMadeForAKeystoreWithoutPasswordAndUnderTheDebugFlag() throws Exception {
        AuthNPasswordCmd alice = new AuthNPasswordCmd("alice", "alice-pw".toCharArray());
        // Only the keystore URL is reused; leaving out pdcert-pw checks that a context is still
        // built, while the password login keeps the request itself succeeding.
        String keystore = StandIn.configWithCertificate("CN=svc,OU=Apps,O=Example").getProperty("pdcert-url");
        ServerEndpoint noPassword = StandIn.configFor(StandIn.SERVER.getPort(), "pdcert-url=" + keystore).getAcldClient();
        assertEquals(0, new AuthNInitCmd().sendOrFail(noPassword, alice).getUserField());
        PermStatics.debugFlag = 1;
        try {
            ServerEndpoint debugged = StandIn.configFor(StandIn.SERVER.getPort()).getAcldClient();
            assertEquals(0, new AuthNInitCmd().sendOrFail(debugged, alice).getUserField());
        } finally {
            // debugFlag is static, so it is reset even when the assertion fails.
            PermStatics.debugFlag = 0;
        }
    }
}
