/*
 * Drives ServerConfig through properties files written into a temporary directory that each test
 * gets afresh. The tests cover priority ordering and marking servers down, converting the old
 * ivacld-/ivmgrd- keys into the list keys with a version entry, refusing duplicate servers, saving
 * back to the same URL, and removing known keys.
 */
package com.syrerio.mts.util;

import static org.junit.jupiter.api.Assertions.*;

import com.syrerio.mts.pool.PrimaryServer;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerConfigTest {

    @TempDir
    Path dir;

    URL write(String text) throws IOException {
        // Each call creates a new file, so no two loads share a configuration file; JUnit deletes
        // the directory afterwards.
        Path file = Files.createTempFile(dir, "PdPerm", ".properties");
        Files.writeString(file, text);
        return file.toUri().toURL();
    }

    ServerConfig load(String text) throws IOException {
        return new ServerConfig(write(text));
    }

    static String address(PrimaryServer s) {
        return s.getHost() + ":" + s.getPort();
    }

    @Test
    void serverListsAreOrderedByPriority() throws IOException {
        // Sorted by the third field, the authorization list becomes b (1), c (2), a (3), and in
        // the policy list n comes before m.
        ServerConfig cfg = load("appsvr-authzsvrs=a:1:3;b:2:1;c:3:2;\nappsvr-plcysvrs=m:7135:2;n:7135:1;\n");
        PrimaryServer best = cfg.getAcldClient();
        assertEquals("b:2", address(best));
        cfg.markServerDown(best); // moves it behind the others
        assertEquals("c:3", address(cfg.getAcldClient()));
        // After b moves to the end the list is c, a, b; marking c down then gives a, b, c.
        cfg.markServerDown(cfg.getAcldClient());
        assertEquals("a:1", address(cfg.getAcldClient()));
        assertEquals("n", cfg.getMgrdClient().getHost());
    }

    @Test
    void defaultInstanceLoadsTheFileThatPDDEFAULTCONFIGNames() throws IOException {
        // Relies on the test run pointing PDDEFAULTCONFIG at a file whose first authorization
        // server is default-host on port 7136.
        assertEquals("default-host:7136", address(ServerConfig.getInstance().getAcldClient()));
    }

    @Test
    void oldServerKeysAreConvertedToTheNewLists() throws IOException {
        // The numbered keys give their entries priorities in key order: 1 for h1 and 2 for h2.
        ServerConfig cfg = load("ivacld-host.1=h1\nivacld-port.1=7001\nivacld-host.2=h2\nivacld-port.2=7002\n"
                + "ivmgrd-host=m\nivmgrd-port=7135\n");
        assertEquals("h1:7001:1;h2:7002:2;", cfg.getProperty("appsvr-authzsvrs"));
        assertEquals("m:7135:1;", cfg.getProperty("appsvr-plcysvrs"));
        // The conversion also records a version entry, which removeKnownProperties later keeps.
        assertEquals("410", cfg.getProperty("version"));
        assertEquals("h1:7001", address(cfg.getAcldClient()));
        assertEquals(7135, cfg.getMgrdClient().getPort());
    }

    @Test
    void addingAServerTwiceIsRefused() throws IOException {
        ServerConfig cfg = load("");
        cfg.addAuthzServer("h", 7136, 1);
        // Host and port decide what counts as a duplicate, so a different priority does not help;
        // the same host on another port is accepted.
        assertThrows(IllegalArgumentException.class, () -> cfg.addAuthzServer("h", 7136, 2));
        cfg.addAuthzServer("h", 7137, 2);
        assertEquals("h:7136:1;h:7137:2;", cfg.getProperty("appsvr-authzsvrs"));

        cfg.addPolicyServer("m", 7135, 1);
        assertThrows(IllegalArgumentException.class, () -> cfg.addPolicyServer("m", 7135, 1));
        assertEquals("m:7135:1;", cfg.getProperty("appsvr-plcysvrs"));
    }

    @Test
    void savedConfigurationLoadsBackEqual() throws IOException {
        // The unnumbered old keys become the first entry, old:7000:1, and addAuthzServer then
        // appends h at priority 2.
        URL url = write("ivacld-host=old\nivacld-port=7000\ncustom=kept\n");
        ServerConfig cfg = new ServerConfig(url);
        cfg.addAuthzServer("h", 7136, 2);
        cfg.addPolicyServer("m", 7135, 1);
        cfg.setCertificate(new URL("file:/keys/pd.ks"), "secret");
        // save writes to the URL the configuration was loaded from, so a new ServerConfig on that
        // URL reads the changes back.
        cfg.save();

        ServerConfig again = new ServerConfig(url);
        assertEquals(cfg, again);
        assertEquals("old:7000:1;h:7136:2;", again.getProperty("appsvr-authzsvrs"));
        assertEquals("file:/keys/pd.ks", again.getCertUrl());
        assertEquals("secret", again.getCertPw());
        assertEquals("m", again.getMgrdClient().getHost());
    }

    @Test
    void removeKnownPropertiesKeepsVersionAndUnknownKeys() throws IOException {
        ServerConfig cfg = load("ivacld-host=h\nivacld-port=1\npdcert-dn=cn=x\nappsvr-mode=remote\ncustom=kept\n");
        cfg.setCertificate(new URL("file:/keys/pd.ks"), "secret");
        cfg.removeKnownProperties();
        // The certificate keys set just before and the ivacld-, pdcert- and appsvr- keys all go;
        // only version and custom remain.
        assertEquals(Set.of("version", "custom"), cfg.getProperties().stringPropertyNames());
    }
}
