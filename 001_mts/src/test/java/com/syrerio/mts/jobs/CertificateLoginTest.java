package com.syrerio.mts.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.mts.command.AuthNInitCmd;
import com.syrerio.mts.pool.ServerEndpoint;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

/** Certificate login: a jceks keystore whose password the configuration holds RSA-encrypted. */
class CertificateLoginTest {

    /** The configuration of a keystore holding a certificate for this DN under the alias DefaultID. */
    private static ServerEndpoint serverWithCertificate(String dn) throws Exception {
        KeyPair keys = StandIn.rsaKeyPair();
        char[] password = "keystore-pw".toCharArray();
        KeyStore store = KeyStore.getInstance("JCEKS");
        store.load(null, null);
        store.setKeyEntry("DefaultID", keys.getPrivate(), password, new Certificate[] {StandIn.selfSigned(keys, dn)});
        File file = StandIn.tempFile(".jceks");
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, password);
        }
        // The password is encrypted with the private exponent, so that the certificate's public
        // exponent recovers it.
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) keys.getPrivate();
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
            .generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPrivateExponent())));
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(new String(password).getBytes()));
        return StandIn.configFor(StandIn.SERVER.getPort(), "pdcert-url=" + file.toURI(), "pdcert-pw=" + encrypted).getAcldClient();
    }

    @Test
    void knownCertificateLogsIn() throws Exception {
        ServerEndpoint server = serverWithCertificate("CN=svc,OU=Apps,O=Example");
        assertEquals(0, new AuthNInitCmd().send(server).getUserField());
    }

    @Test
    void unknownCertificateIsRefused() throws Exception {
        ServerEndpoint server = serverWithCertificate("CN=stranger,O=Example");
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> new AuthNInitCmd().send(server));
        assertTrue(e.getMessage().startsWith("Client's certificate unknown to server"), e.getMessage());
    }
}
