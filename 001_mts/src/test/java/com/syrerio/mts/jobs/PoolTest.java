/*
 * Uses a RecordingServer, which logs each command code it receives, to check when the pool sends
 * the login command (code 2) before a request, when a session time-out triggers a new login, and
 * when requests move to another configured server and back again.
 */
package com.syrerio.mts.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrerio.mts.command.AuthNInitCmd;
import com.syrerio.mts.command.AuthNPasswordCmd;
import com.syrerio.mts.command.ProxyGetCredsCmd;
import com.syrerio.mts.pool.ServerEndpoint;
import com.syrerio.mts.responses.ResponseException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The connection pool: reuse per credential, failover and retry, re-login after a time-out. */
class PoolTest {
    static final AuthNPasswordCmd ALICE = new AuthNPasswordCmd("alice", "alice-pw".toCharArray());

    @Test
    void connectionIsReusedForTheSameCredentialOnly() throws Exception {
        StandIn.RecordingServer recorder = new StandIn.RecordingServer();
        ServerEndpoint server = StandIn.configFor(recorder.port()).getAcldClient();
        new AuthNInitCmd().sendOrFail(server, ALICE);
        new AuthNInitCmd().sendOrFail(server, new AuthNPasswordCmd("alice", "alice-pw".toCharArray()));
        new AuthNInitCmd().sendOrFail(server, new AuthNPasswordCmd("bob", "bob-pw".toCharArray()));
        // Codes 2,1 for alice's first request; only 1 for an equal login command built anew; then
        // 2,1 for bob, so a login is repeated only when the credential changes.
        assertEquals(Arrays.asList(2, 1, 1, 2, 1), recorder.codes);
    }

    @Test
    void sessionTimeOutLogsInAgainOnce() throws Exception {
        StandIn.RecordingServer recorder = new StandIn.RecordingServer();
        ServerEndpoint server = StandIn.configFor(recorder.port()).getAcldClient();
        recorder.timeouts.set(1);
        assertEquals(0, new AuthNInitCmd().sendOrFail(server, ALICE).getUserField());
        // One time-out answer gives login 2, init 1 timed out, login 2 again, init 1 accepted.
        assertEquals(Arrays.asList(2, 1, 2, 1), recorder.codes);
        recorder.timeouts.set(2);
        ResponseException e = assertThrows(ResponseException.class, () -> new AuthNInitCmd().sendOrFail(server, ALICE));
        // With two time-outs the retry also times out, and the pool gives up with the time-out
        // code instead of logging in a third time.
        assertEquals(0x106520eb, e.getCode());
    }

    @Test
    void requestsFailOverToTheNextServerUntilTheRetryRestoresTheFirst() throws Exception {
        StandIn.RecordingServer recorder = new StandIn.RecordingServer();
        int down = recorder.port();
        recorder.stop();
        int up = StandIn.SERVER.getPort();
        ServerEndpoint first = StandIn.config("appsvr-authzsvrs=localhost:" + down + ":1;localhost:" + up + ":2;",
            "appsvr-plcysvrs=localhost:" + up + ":1;").getAcldClient();
        assertEquals(down, first.getPort());
        // the first server is down: the stand-in answers, and it knows alice
        new ProxyGetCredsCmd("alice").sendOrFail(first, ALICE);
        // Listening again on the first port does not draw requests back at once: the recorder
        // stays empty.
        recorder.listen(down);
        new AuthNInitCmd().sendOrFail(first, ALICE);
        assertEquals(Arrays.asList(), recorder.codes);
        // after the retry delay the pool goes back to the first server
        Thread.sleep(2500);
        new AuthNInitCmd().sendOrFail(first, ALICE);
        assertEquals(Arrays.asList(2, 1), recorder.codes);
    }
}
