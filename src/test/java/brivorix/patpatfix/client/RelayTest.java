/*
 * Checks websocket mode end to end against GameSession's relay: setting PatPat up and connecting,
 * rooms on server join and leave, sending and showing pats, and reconnecting. The game starts once
 * with only host and port in patpatfix.json, so mode and enabled come from the defaults. Other
 * players are Peer clients in the same room, and tests that need Alice in a room call joinFoo
 * first.
 */
package brivorix.patpatfix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.concurrent.CountDownLatch;

import net.lopymine.patpat.client.config.PatPatClientConfig;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J9 to J13: Alice starts in websocket mode with the relay up and PatPat's sounds at half volume; Bob is a peer. */
class RelayTest extends GameSession {

    private static final String BOB = "faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b";

    @BeforeAll
    static void start() throws Exception {
        startGame("{\"websocketHost\":\"127.0.0.1\",\"websocketPort\":PORT}", "{\"soundsConfig\":{\"soundsEnabled\":true,\"soundsVolume\":0.5}}");
    }

    /**
     * Joins a server whose address gives room foo.com and waits for the relay's authentication, so
     * pats sent afterwards have a room.
     */
    private static void joinFoo() {
        int from = mark();
        run("join mc.Foo.com:25565");
        await(from, "Relay authenticated, room size: ");
    }

    @Test
    void websocketModeSetsPatPatUpAndConnects() throws Exception {
        // Set opposite to what websocket mode applies, so the checks below show a change.
        PatPatClientConfig.getInstance().getProximityPacketsConfig().setProximityPacketsEnabled(true);
        PatPatClientConfig.getInstance().getRelayConfig().setRelayEnabled(true);
        int from = mark();
        run("/patrelay mode websocket");
        await(from, "[Relay] Connection from");
        assertTrue(file("patpat.json").contains("\"proximityPacketsEnabled\":false"));
        assertTrue(file("patpat.json").contains("\"relayEnabled\":false"));
        assertTrue(since(from).contains("[PatPat] Reloaded"));
    }

    @Test
    void joiningAServerReappliesTheModeAndLeavingClosesTheRelay() {
        assertFalse(run("join").contains("Auto-applied PatPat mode on server join"));
        int from = mark();
        run("join mc.Foo.com:25565");
        // mc.Foo.com:25565 gives room foo.com, lowercased with the port and the first label
        // dropped, as RoomIdTest checks.
        await(from, ALICE + " joined room foo.com");
        from = mark();
        run("leave");
        await(from, "[Relay] Connection closed, " + ALICE + " left room foo.com");
    }

    @Test
    void authGoesToSingleplayerWithoutAServerAndRelayErrorsAreLogged() throws Exception {
        run("leave");
        int from = mark();
        run("/patrelay mode ws");
        await(from, "Connected to relay");
        Thread.sleep(500); // auth_required has come, with no player to authenticate
        run("join");
        run("pat 2");
        await(from, "Relay error: not authenticated");
        from = mark();
        // Reapplying the mode now authenticates with a player but no server address, which puts
        // Alice in room singleplayer.
        run("/patrelay mode ws");
        await(from, ALICE + " joined room singleplayer");
    }

    @Test
    void patGoesToTheRelayOnlyWhenEnabledInWebsocketMode() throws Exception {
        joinFoo();
        Peer bob = new Peer("foo.com", BOB);
        run("pat 2");
        // The relay forwards the pat to Bob with Alice's uuid added as from.
        JsonObject pat = bob.next("pat");
        assertEquals(2, pat.get("target_entity_id").getAsInt());
        assertEquals(ALICE, pat.get("from").getAsString());
        // pat 3 is tried while disabled and then in packet mode; Bob's next pat being 4 shows
        // neither reached him.
        ConfigManager.setEnabled(false);
        run("pat 3");
        ConfigManager.setEnabled(true);
        ConfigManager.setMode(ConfigManager.MODE_PACKET);
        run("pat 3");
        ConfigManager.setMode(ConfigManager.MODE_WEBSOCKET);
        run("pat 4");
        assertEquals(4, bob.next("pat").get("target_entity_id").getAsInt());
        bob.close();
    }

    @Test
    void relayPatIsShownThroughPatPatWithItsSoundOnTheClientThread() throws Exception {
        joinFoo();
        Peer bob = new Peer("foo.com", BOB);
        CountDownLatch busy = new CountDownLatch(1);
        // Holds the client thread until busy is released, to show that a relay pat is shown only
        // on that thread.
        Minecraft.getInstance().execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        int from = mark();
        bob.pat(3);
        Thread.sleep(500);
        assertFalse(since(from).contains("patted"), since(from));
        busy.countDown();
        // Once released, the pat is shown with its sound at the 0.5 volume from start, and Alice's
        // arm does not swing for Bob's pat.
        String shown = await(from, "[PatPat] Pat sound on Wolf #3 at volume 0.5");
        assertTrue(shown.contains("[PatPat] RelayPlayer (" + BOB + ") patted Wolf #3"), shown);
        assertFalse(shown.contains("swung"), shown);
        bob.close();
    }

    @Test
    void ownArmSwingsOnlyForOurOwnOrAnUnknownSender() throws Exception {
        joinFoo();
        // The same pat comes first from Alice's own uuid and then with no uuid; both must swing
        // Alice's main hand.
        for (Peer sender : new Peer[] {new Peer("foo.com", ALICE), new Peer("foo.com", null)}) {
            int from = mark();
            sender.pat(4);
            await(from, "Alice #1 swung MAIN_HAND");
            sender.close();
        }
    }

    @Test
    void relayPatAtAnUnknownOrNonLivingEntityIsIgnored() throws Exception {
        joinFoo();
        Peer bob = new Peer("foo.com", BOB);
        int from = mark();
        bob.pat(5);
        bob.pat(99);
        bob.pat(4);
        // Waiting for the pat at #4, sent last, lets the first two be handled before checking that
        // they left no trace.
        String shown = await(from, "patted Villager #4");
        assertFalse(shown.contains("#5") || shown.contains("Failed to register relay pat"), shown);
        bob.close();
    }

    @Test
    void relayIsRetriedEveryFiveSecondsAndPatsWaitForIt() throws Exception {
        joinFoo();
        int from = mark();
        relay.stop();
        await(from, "Relay connection closed");
        long closed = System.currentTimeMillis();
        // While the relay is down, a pat is not sent.
        assertFalse(run("pat 2").contains("Sending pat"));
        from = mark();
        await(from, "Connecting to relay");
        // The retry comes no sooner than about five seconds after the close; 4500 ms leaves slack
        // for timing.
        assertTrue(System.currentTimeMillis() - closed >= 4_500);
        startRelay();
        // Once the relay is back, the retry authenticates again with no new join.
        await(from, "Relay authenticated");
    }
}
