/*
 * Builds two ordered server lists from a properties URL and hands out endpoints for the head of
 * each. Every method that touches the lists is synchronized on the instance. The constructor loads
 * the file, applies system property overrides and only then parses the lists, so an override also
 * changes the servers. nextPrimaryServer and nextSecondaryServer only read the first entry, while
 * markServerDown and markServerUp change the order or the mark that later calls see.
 */
package com.syrerio.mts.util;

import static com.syrerio.mts.util.ConfigKeys.*;

import com.ibm.net.ssl.SSLContext;
import com.syrerio.mts.pool.PrimaryServerEndpoint;
import com.syrerio.mts.pool.SecondaryServerEndpoint;
import com.syrerio.mts.pool.ServerEndpoint;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

/**
 * The configuration, read from a properties URL: the certificate keys (pdcert-*) and two server
 * lists, the authorization servers (appsvr-authzsvrs, the primary endpoints) and the policy
 * servers (appsvr-plcysvrs, the secondary endpoints), each written as host:port:priority;
 * entries and kept in priority order. Without a list key, the old ivacld-* and ivmgrd-* host and
 * port keys give the list. A system property overrides a key that the file holds.
 * A server marked down goes to the end of its list and keeps the mark until it is marked up; the
 * endpoints built for it carry the mark as their fourth constructor argument.
 */
public class PDConfig {

    /**
     * Holds the file's keys with overrides applied; the shown methods only read it once the
     * constructor has finished.
     */
    private final Properties properties = new Properties();
    /**
     * Raw lists of Entry, guarded by this object's monitor; the first entry is the one handed out.
     */
    private final LinkedList primaryServers = new LinkedList();
    private final LinkedList secondaryServers = new LinkedList();

    public PDConfig(URL configUrl) throws IOException, NullPointerException {
        if (configUrl == null) {
            // A null URL fails here, before any stream is opened, with the looked-up message as
            // its text.
            throw new NullPointerException(SharedStatics.lookupMessage("Must provide URL reference"));
        }
        // Properties.load(InputStream) reads the text as ISO-8859-1 with escapes, and the finally
        // block closes the stream even when loading fails.
        InputStream in = configUrl.openStream();
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        // Only names already in the file are looked up, so a system property for a key the file
        // lacks is ignored.
        for (String name : properties.stringPropertyNames()) {
            String value = System.getProperty(name);
            if (value != null) {
                properties.setProperty(name, value);
            }
        }
        // Runs after the overrides, so an overriding list value is what gets parsed.
        loadServers(primaryServers, authzServersKey, acldHostKey, acldPortKey);
        loadServers(secondaryServers, policyServersKey, mgrdHostKey, mgrdPortKey);
    }

    public String getCertDn() {
        return getProperty(certDnKey);
    }

    public String getProperty(String propName) {
        return properties.getProperty(propName);
    }

    /**
     * The policy server endpoint, or null when no policy server is configured.
     */
    public synchronized ServerEndpoint getEndpoint() {
        // Calls the synchronized nextSecondaryServer while already holding the same monitor, which
        // Java's reentrant locks allow.
        return secondaryServers.isEmpty() ? null : nextSecondaryServer();
    }

    public SSLContext getSslContext() {
        return r.getInstance(this).createSSLContext();
    }

    /**
     * Each call builds a new endpoint for the current head without rotating the list, so repeated
     * calls give the same server until it is marked down.
     */
    public synchronized PrimaryServerEndpoint nextPrimaryServer() {
        if (primaryServers.isEmpty()) {
            throw new IllegalStateException(SharedStatics.lookupMessage("Insufficient configuration to locate acld server"));
        }
        Entry e = (Entry) primaryServers.getFirst();
        // The entry's down flag goes in as the fourth argument, so the endpoint carries the mark
        // the entry had when it was built.
        return new PrimaryServerEndpoint(e.host, e.port, this, e.down);
    }

    public synchronized SecondaryServerEndpoint nextSecondaryServer() {
        if (secondaryServers.isEmpty()) {
            throw new IllegalStateException(SharedStatics.lookupMessage("Insufficient configuration to locate mgrd server"));
        }
        Entry e = (Entry) secondaryServers.getFirst();
        return new SecondaryServerEndpoint(e.host, e.port, this, e.down);
    }

    /**
     * Moves the endpoint's server to the end of its list and marks it down.
     */
    public synchronized void markServerDown(ServerEndpoint endpoint) {
        // Any endpoint that is not a PrimaryServerEndpoint is looked up in the policy list.
        LinkedList list = listOf(endpoint);
        Entry e = find(list, endpoint);
        if (e != null) {
            // Removing and re-appending puts the entry behind every other one, servers already
            // down included, and priority order is not restored. For example, a(1), b(2) becomes
            // b, a when a is marked, then a, b when b is marked. An endpoint not found in the list
            // changes nothing.
            list.remove(e);
            e.down = true;
            list.addLast(e);
        }
    }

    /**
     * Clears the mark; the server keeps its place in the list.
     */
    public synchronized void markServerUp(ServerEndpoint endpoint) {
        // The entry stays where markServerDown put it, so a cleared server leads again only once
        // the entries ahead of it move.
        Entry e = find(listOf(endpoint), endpoint);
        if (e != null) {
            e.down = false;
        }
    }

    private LinkedList listOf(ServerEndpoint endpoint) {
        return endpoint instanceof PrimaryServerEndpoint ? primaryServers : secondaryServers;
    }

    /**
     * Matches by host string and port only; if two entries share both, the first in list order is
     * returned.
     */
    private static Entry find(LinkedList list, ServerEndpoint endpoint) {
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            Entry e = (Entry) it.next();
            if (e.host.equals(endpoint.getHost()) && e.port == endpoint.getPort()) {
                return e;
            }
        }
        return null;
    }

    /**
     * Only entries ended by ';' are read, and an entry without three ':'-separated fields is
     * skipped. Without the list key, host.1 and port.1 (else the unnumbered keys) give the first
     * server and, when host.1 is set, host.2 and port.2 onward the next ones, up to the first gap.
     */
    private void loadServers(LinkedList list, String listKey, String hostKey, String portKey) {
        String spec = getProperty(listKey);
        if (spec != null && spec.length() > 0) {
            // Each pass consumes text only up to the next separator, so a trailing piece without
            // one, like "c:3:x" in "b:2:2;a:1:1;c:3:x", is never split.
            for (int start = 0, end; (end = spec.indexOf(serverSeparator, start)) != -1; start = end + 1) {
                // The limit of 3 leaves anything after the second separator in the priority field.
                // A non-numeric port or priority makes parseInt throw NumberFormatException out of
                // the constructor.
                String[] f = spec.substring(start, end).split(valueSeparator, 3);
                if (f.length == 3) {
                    list.add(new Entry(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2])));
                }
            }
            // List.sort is stable, so entries with equal priority keep their order from the file.
            list.sort(Comparator.comparingInt(e -> ((Entry) e).priority));
            return;
        }
        // If neither the numbered nor the unnumbered host key is set, addOldServer adds nothing;
        // nextPrimaryServer or nextSecondaryServer then throws IllegalStateException.
        String host = getProperty(hostKey + ".1");
        String port = getProperty(portKey + ".1");
        // Only the presence of host.1 turns on numbered mode; port.1 alone still pairs with the
        // unnumbered host key.
        boolean numbered = host != null;
        addOldServer(list, numbered ? host : getProperty(hostKey), port != null ? port : getProperty(portKey));
        // Keeps going while each numbered pair adds an entry. For example, pairs .1 and .2 set
        // with host.3 missing give two entries, at priorities 1 and 2.
        for (int i = 2; numbered; i++) {
            numbered = addOldServer(list, getProperty(hostKey + "." + i), getProperty(portKey + "." + i));
        }
    }

    private static boolean addOldServer(LinkedList list, String host, String port) {
        if (host == null) {
            return false;
        }
        try {
            // An entry's priority is its position in the list, starting at 1. A null or
            // non-numeric port makes parseInt throw NumberFormatException, which ends the scan
            // without adding that host.
            list.add(new Entry(host, Integer.parseInt(port), list.size() + 1));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static class Entry {
        final String host;
        final int port;
        final int priority;
        /**
         * The only mutable field, changed only by markServerDown and markServerUp under the
         * PDConfig monitor.
         */
        boolean down;

        Entry(String host, int port, int priority) {
            this.host = host;
            this.port = port;
            this.priority = priority;
        }
    }
}
