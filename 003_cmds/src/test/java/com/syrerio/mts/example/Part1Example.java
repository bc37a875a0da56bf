/*
 * Drives one session of permission commands against a server on localhost, taking its port from
 * the first argument. A temporary properties file names that port in both server lists, and
 * ServerConfig loads it into an endpoint. That endpoint takes every command together with alice's
 * password command, which each sendOrFail call uses to authenticate. Alice's fetched credentials
 * feed the authorization checks, the entitlement query and the group addition, and the credentials
 * the group addition returns are checked again. The run ends with a deliberately wrong password to
 * show the error path.
 */
package com.syrerio.mts.example;

import com.ibm.security.pkcs10.CertificationRequest;
import com.syrerio.mts.Credentials;
import com.syrerio.mts.command.AuthAddGroupsCmd;
import com.syrerio.mts.cmds.AuthNPasswordCmd;
import com.syrerio.mts.command.AuthSignCertificateCmd;
import com.syrerio.mts.command.AuthznCheckCmd;
import com.syrerio.mts.command.GetEntitlementsCmd;
import com.syrerio.mts.cmds.ProxyGetCredsCmd;
import com.syrerio.mts.PDAttrs;
import com.syrerio.mts.pool.ServerEndpoint;
import com.syrerio.mts.responses.AuthAddGroupsResponse;
import com.syrerio.mts.responses.AuthzCheckResponse;
import com.syrerio.mts.responses.GetEntitlementsResponse;
import com.syrerio.mts.responses.ProxyCredentialsResponse;
import com.syrerio.mts.responses.ResponseException;
import com.syrerio.mts.util.ServerConfig;

import java.io.File;
import java.io.FileWriter;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Runs part 1's jobs, and part 3's commands, against a running stand-in server.
 * Arguments: the stand-in's port; -Djavax.net.ssl.trustStore names its trust store file.
 */
public class Part1Example {

    public static void main(String[] args) throws Exception {
        // Without an argument the port falls back to 7136.
        String port = args.length > 0 ? args[0] : "7136";
        File file = File.createTempFile("example", ".properties");
        // The file is removed only when the JVM exits normally.
        file.deleteOnExit();
        try (FileWriter w = new FileWriter(file)) {
            // Each entry is host:port:priority and ends with a semicolon, and both lists point at
            // the same server with priority 1.
            w.write("appsvr-authzsvrs=localhost:" + port + ":1;\nappsvr-plcysvrs=localhost:" + port + ":1;\n");
        }
        // ServerConfig reads a URL, so the file is passed as a file: URL.
        ServerConfig config = new ServerConfig(file.toURI().toURL());
        ServerEndpoint server = config.getAcldClient();
        AuthNPasswordCmd login = new AuthNPasswordCmd("alice", "alice-pw".toCharArray());

        // AuthNInitCmd only authenticates, and sendOrFail throws on a refusal, so reaching the
        // next line means the password was accepted.
        new com.syrerio.mts.command.AuthNInitCmd().sendOrFail(server, login);
        System.out.println("password login as alice: accepted");

        Credentials alice = ((ProxyCredentialsResponse) new ProxyGetCredsCmd("alice").sendOrFail(server, login)).getCredentials();
        System.out.println("credentials of alice: " + alice.encode().length + " bytes");

        for (String object : new String[] {"/payroll/report", "/admin/console"}) {
            AuthzCheckResponse check = (AuthzCheckResponse) new AuthznCheckCmd(alice.encode(), "alice", object, null).sendOrFail(server, login);
            System.out.println("alice on " + object + ": " + (check.getDecision() == 0 ? "permitted" : "denied"));
        }

        PDAttrs entitlements = ((GetEntitlementsResponse) new GetEntitlementsCmd(alice, null, new PDAttrs()).sendOrFail(server, login)).getEntitlements();
        System.out.println("entitlements of alice: " + entitlements.encode().length + " bytes of attributes");

        // getGroups returns the Credentials that come back from adding the group. The check below
        // uses these rather than alice, so its decision reflects the added group.
        Credentials admin = ((AuthAddGroupsResponse) new AuthAddGroupsCmd(alice, null, new String[] {"admins"}).sendOrFail(server, login)).getGroups();
        AuthzCheckResponse check = (AuthzCheckResponse) new AuthznCheckCmd(admin.encode(), "alice", "/admin/console", null).sendOrFail(server, login);
        System.out.println("alice with group admins added, on /admin/console: " + (check.getDecision() == 0 ? "permitted" : "denied"));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        java.security.KeyPair pair = generator.generateKeyPair();
        byte[] request = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=example,O=Example"), pair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
        // The response data carries the signed certificate as raw bytes.
        byte[] signed = new AuthSignCertificateCmd("svc", "cache", new CertificationRequest(request)).sendOrFail(server, login).getResponseData();
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(signed));
        System.out.println("certificate signed: " + cert.getSubjectX500Principal() + ", issued by " + cert.getIssuerX500Principal());

        try {
            // A wrong password makes sendOrFail throw ResponseException, and Part3CommandsTest
            // expects code 0x1020000 for this case.
            new com.syrerio.mts.command.AuthNInitCmd().sendOrFail(server, new AuthNPasswordCmd("alice", "wrong".toCharArray()));
        } catch (ResponseException e) {
            System.out.println("server error 0x" + Integer.toHexString(e.getCode()) + ": " + e.getMessage());
        }
    }
}
