/*
 * Exercises the /patrelay client command through GameSession's run helper, checking its replies,
 * the saved patpatfix.json and patpat.json, and the relay's connections. One game and relay,
 * started in start, are shared by every test; they begin in packet mode with room name den and
 * PatPat set the opposite way. Relay connect and close messages arrive on other threads after run
 * returns, so those are waited for with mark and await.
 */
package brivorix.patpatfix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brivorix.patpatfix.client.relay.WebSocketRelayManager;

import java.util.List;

import net.lopymine.patpat.client.config.PatPatClientConfig;
import net.lopymine.patpat.client.config.list.PatPatClientProxLibServersWhitelistConfig;
import net.lopymine.patpat.client.packet.PatPatClientProxLibManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J1 to J8 and the room name from the settings: Alice starts in packet mode, with PatPat set otherwise. */
class CommandsTest extends GameSession {

    /**
     * Captured once in start, before any test has run a command, so the startup checks don't
     * depend on which tests ran before them.
     */
    private static String patpatAtStart;
    private static String statusAtStart;

    @BeforeAll
    static void start() throws Exception {
        // Set true before the game starts; packetModeSetsPatPatUpAndClosesTheRelay shows that
        // applying packet mode resets this flag to false.
        PatPatClientProxLibManager.disabledBecauseReceivedPacketFromServer = true;
        // "enabled" is missing, so it keeps its default.
        startGame("{\"mode\":\"packet\",\"websocketHost\":\"127.0.0.1\",\"websocketPort\":PORT,\"roomName\":\"den\",\"relayUrls\":[\"ws://relay.example\"]}",
                "{\"proximityPacketsConfig\":{\"proximityPacketsEnabled\":false,\"blacklist\":false,\"maxPacketsPerSecond\":1},\"relayConfig\":{\"relayEnabled\":true}}");
        // patpat.json was written with proximityPacketsEnabled false, so reading true here shows
        // the stored packet mode was applied during startup, not just loaded.
        patpatAtStart = file("patpat.json");
        statusAtStart = run("/patrelay status");
    }

    @Test
    void startLoadsSettingsRegistersTheCommandAndAppliesTheStoredMode() {
        assertTrue(statusAtStart.contains("PatPat Fix: PACKET MODE (PatPat Proximity Packets)"), statusAtStart);
        assertTrue(patpatAtStart.contains("\"proximityPacketsEnabled\":true"), patpatAtStart);
    }

    @Test
    void bareCommandPrintsTheHelp() {
        List<String> help = run("/patrelay").lines().toList();
        // Exactly five lines; only the header and the last line are pinned, so the three in
        // between can change without failing this test.
        assertEquals(5, help.size(), help.toString());
        assertEquals("PatPat Fix Commands:", help.get(0));
        assertEquals("/patrelay enable/disable - enable or disable mod", help.get(4));
    }

    @Test
    void statusShowsEachState() {
        run("/patrelay mode ws");
        assertTrue(run("/patrelay status").contains("PatPat Fix: WEBSOCKET MODE | Server: 127.0.0.1:" + port));
        run("/patrelay disable");
        assertTrue(run("/patrelay status").contains("PatPat Fix: DISABLED | Use ModMenu settings to enable"));
        run("/patrelay enable");
        run("/patrelay mode packet");
        assertTrue(run("/patrelay status").contains("PACKET MODE"));
    }

    @Test
    void modeIsSavedAndAppliedInAnyCaseAndAnUnknownWordIsRefused() throws Exception {
        // WS and Packet show that mode words are matched in any case, and that ws is taken for
        // websocket.
        assertTrue(run("/patrelay mode WS").contains("Switched to WebSocket mode"));
        assertTrue(file("patpatfix.json").contains("\"mode\":\"websocket\""));
        assertTrue(file("patpat.json").contains("\"proximityPacketsEnabled\":false"));
        assertTrue(run("/patrelay mode Packet").contains("Switched to Packet mode"));
        assertTrue(file("patpatfix.json").contains("\"mode\":\"packet\""));
        assertTrue(run("/patrelay mode foo").contains("Unknown mode. Use 'packet' or 'websocket'"));
        assertTrue(file("patpatfix.json").contains("\"mode\":\"packet\""));
    }

    @Test
    void hostIsSavedAndReconnectsOnlyInWebsocketMode() throws Exception {
        run("/patrelay mode packet");
        // The quoted argument is stored without its quotes, and in packet mode setting the host
        // must not start a connection.
        String stored = run("/patrelay host \"localhost\"");
        assertTrue(stored.contains("WebSocket host set to: localhost"), stored);
        assertFalse(stored.contains("Connecting to relay"), stored);
        assertTrue(file("patpatfix.json").contains("\"websocketHost\":\"localhost\""));
        run("/patrelay host 127.0.0.1");
        int from = mark();
        run("/patrelay mode ws");
        await(from, "Connected to relay");
        from = mark();
        assertTrue(run("/patrelay host 127.0.0.1").contains("Connecting to relay: ws://127.0.0.1:" + port));
        await(from, "Connected to relay");
        // The pause gives the relay time to drop the replaced connection, so exactly one should
        // remain.
        Thread.sleep(500);
        assertTrue(WebSocketRelayManager.isConnected() && relay.getConnections().size() == 1, since(from));
    }

    @Test
    void disableIsSavedAndClosesTheRelayAndEnableIsSavedAndReappliesTheMode() throws Exception {
        int from = mark();
        run("/patrelay mode ws");
        await(from, "Connected to relay");
        from = mark();
        String disabled = run("/patrelay disable");
        assertTrue(disabled.contains("PatPat Fix disabled"), disabled);
        assertTrue(file("patpatfix.json").contains("\"enabled\":false"));
        // The relay connection is closed on another thread, so the close message is awaited rather
        // than read from run's output.
        await(from, "[Relay] Connection closed");
        // The pause leaves room for a reconnect attempt, which must not appear while disabled.
        Thread.sleep(500);
        assertFalse(since(from).contains("Connecting to relay"), since(from));
        String enabled = run("/patrelay enable");
        // Enabling reapplies websocket mode within the same call: the connect and PatPat's save
        // are both printed before run returns.
        assertTrue(enabled.contains("PatPat Fix enabled") && enabled.contains("Connecting to relay") && enabled.contains("[PatPat] Saved"), enabled);
        assertTrue(file("patpatfix.json").contains("\"enabled\":true"));
    }

    @Test
    void settingsFileKeepsEveryKeyAndTheDefaultsOfMissingOnes() throws Exception {
        run("/patrelay mode packet");
        // file() strips whitespace, so this pins the whole file: every key from start survives,
        // enabled, which was absent at start, is written as true, and the keys keep this order.
        assertEquals("{\"mode\":\"packet\",\"websocketHost\":\"127.0.0.1\",\"websocketPort\":" + port
                + ",\"roomName\":\"den\",\"enabled\":true,\"relayUrls\":[\"ws://relay.example\"]}", file("patpatfix.json"));
    }

    @Test
    void packetModeSetsPatPatUpAndClosesTheRelay() throws Exception {
        int from = mark();
        run("/patrelay mode ws");
        await(from, "Connected to relay");
        // These set PatPat to values other than those packet mode applies, so each assertion below
        // proves a change.
        PatPatClientProxLibManager.disabledBecauseReceivedPacketFromServer = true;
        PatPatClientConfig.getInstance().getProximityPacketsConfig().setBlacklist(false);
        PatPatClientConfig.getInstance().getProximityPacketsConfig().setMaxPacketsPerSecond(1);
        PatPatClientConfig.getInstance().getRelayConfig().setRelayEnabled(true);
        PatPatClientProxLibServersWhitelistConfig.rewriteServersList(List.of("play.example.net"));
        from = mark();
        run("/patrelay mode packet");
        await(from, "[Relay] Connection closed");
        assertFalse(PatPatClientProxLibManager.disabledBecauseReceivedPacketFromServer);
        // Packet mode turns proximity packets and the blacklist on, sets 5 packets per second and
        // turns the relay off.
        assertTrue(file("patpat.json").contains("{\"proximityPacketsEnabled\":true,\"blacklist\":true,\"maxPacketsPerSecond\":5},\"relayConfig\":{\"relayEnabled\":false"));
        assertEquals("[]", file("patpat-proxlib-servers.json"));
        assertTrue(since(from).contains("[PatPat] Reloaded"));
    }

    @Test
    void roomNameFromTheSettingsWinsOverTheServerAddress() {
        run("/patrelay mode ws");
        int from = mark();
        // By address, mc.foo.com would give room foo.com; the stored roomName den is used instead.
        run("join mc.foo.com");
        await(from, ALICE + " joined room den");
        run("leave");
    }
}
