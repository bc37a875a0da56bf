/*
 * Runs one session of permission commands against the first primary server named in the
 * configuration file given as the first argument. Alice's password command is passed to every
 * sendChecked call as the authenticating request, so each job runs on alice's authority while
 * naming bob as its subject. Each response comes back as a general type and is cast to the type
 * its command yields, and a wrong cast would throw ClassCastException. Bob's fetched credentials
 * feed the checks, the entitlement query and the group addition that follow. A final lookup of an
 * unknown user shows how a server error surfaces.
 */
package com.syrerio.mts.example;

import com.ibm.security.pkcs10.CertificationRequest;
import com.syrerio.mts.Credentials;
import com.syrerio.mts.PDAttrs;
import com.syrerio.mts.cmds.*;
import com.syrerio.mts.pool.ServerEndpoint;
import com.syrerio.mts.responses.*;
import com.syrerio.mts.util.PDConfig;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * A short run of part 2's jobs against a running stand-in server, with its shipped users.
 * Argument: the URL of a configuration file naming the stand-in in appsvr-authzsvrs and
 * appsvr-plcysvrs (host:port:priority;). Run with -Djavax.net.ssl.trustStore naming the trust
 * store the stand-in wrote.
 */
public class Part2Example {

    public static void main(String[] args) throws Exception {
        PDConfig config = new PDConfig(new URL(args[0]));
        ServerEndpoint server = config.nextPrimaryServer();
        AuthNPasswordCmd alice = new AuthNPasswordCmd("alice", "alice-pw".toCharArray());

        // ProxyCmd takes no arguments, so this exchange only authenticates alice, and the user
        // field of its response is printed as is.
        System.out.println("password login as alice: user field " + new ProxyCmd().sendChecked(server, alice).getUserField());

        Credentials bob = ((ProxyGetCredsResponse) new ProxyGetCredsCmd("bob").sendChecked(server, alice)).getCredentials();
        // The credentials are opaque bytes, and Bouncy Castle parses them into an ASN.1 tree only
        // so that they print readably.
        System.out.println("credentials of bob: " + ASN1Primitive.fromByteArray(bob.encode()));

        for (String object : new String[] {"/payroll/report", "/payroll/run"}) {
            AuthznCheckResponse check = (AuthznCheckResponse)
                    new AuthznCheckCmd(bob.encode(), "bob", object, null).sendChecked(server, alice);
            System.out.println("bob on " + object + ": " + (check.getVersion() == 0 ? "permitted" : "denied"));
        }

        GetEntitlementsResponse entitlements = (GetEntitlementsResponse)
                new GetEntitlementsCmd(bob, null, new PDAttrs()).sendChecked(server, alice);
        System.out.println("entitlements of bob: " + ASN1Primitive.fromByteArray(entitlements.getAttributes().encode()));

        AuthAddGroupsResponse added = (AuthAddGroupsResponse)
                new AuthAddGroupsCmd(bob, null, new String[] {"auditors"}).sendChecked(server, alice);
        System.out.println("bob with group auditors added: " + ASN1Primitive.fromByteArray(added.getGroups().encode()));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // A PKCS#10 request for a fresh 2048-bit RSA key is signed with that key's private half,
        // so the request proves possession of the key for the subject CN=bob,O=Example.
        byte[] request = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=bob,O=Example"), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        AuthResponse signed = new AuthSignCertificateCmd("CN=bob,O=Example", null, new CertificationRequest(request))
                .sendChecked(server, alice);
        // The response data holds the signed certificate as raw bytes, which CertificateFactory
        // parses as X.509.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(signed.getResponseData()));
        System.out.println("certificate signed: " + cert.getSubjectX500Principal() + ", issued by " + cert.getIssuerX500Principal());

        try {
            // Asking for an unknown user is expected to fail, but only MtsException is caught, so
            // any other failure still ends main.
            new ProxyGetCredsCmd("nobody").sendChecked(server, alice);
        } catch (MtsException e) {
            System.out.println("server error 0x" + Integer.toHexString(e.getErrorCode()) + ": " + e.getMessage());
        }
    }
}
