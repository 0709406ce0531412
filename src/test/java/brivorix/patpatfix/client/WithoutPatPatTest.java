/*
 * Starts with neither patpatfix.json nor patpat.json to check the defaults that get written and
 * how the mode command behaves with PatPat absent, then checks that a malformed settings file is
 * only logged.
 */
package brivorix.patpatfix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Run without the PatPat stand-in on the classpath (see mod/pom.xml), and with no settings file at start. */
class WithoutPatPatTest extends GameSession {

    private static String settingsAtStart;

    @BeforeAll
    static void start() throws Exception {
        startGame(null, null);
        settingsAtStart = file("patpatfix.json");
    }

    @Test
    void defaultsAreWrittenAndMissingPatPatIsReportedWithNothingApplied() throws Exception {
        // These are the defaults written at start, compared without whitespace via file().
        assertEquals("{\"mode\":\"websocket\",\"websocketHost\":\"203.0.113.10\",\"websocketPort\":8080,\"roomName\":\"\",\"enabled\":true,\"relayUrls\":[]}",
                settingsAtStart);
        assertTrue(run("/patrelay status").contains("WARNING: PatPat mod not detected! Settings won't be applied."));
        String switched = run("/patrelay mode packet");
        // The mode is still saved, but no patpat.json is ever written.
        assertTrue(switched.contains("PatPat not available, cannot apply mode") && switched.contains("Switched to Packet mode"), switched);
        assertTrue(file("patpatfix.json").contains("\"mode\":\"packet\""));
        assertFalse(Files.exists(CONFIG.resolve("patpat.json")));
    }

    @Test
    void malformedSettingsFileIsLoggedAndNotRewritten() throws Exception {
        String malformed = "{\"mode\": \"packet\", \"websocketPort\": ";
        Files.writeString(CONFIG.resolve("patpatfix.json"), malformed);
        int from = mark();
        // load reports the failure and leaves the file unchanged, byte for byte.
        ConfigManager.load();
        assertTrue(since(from).contains("Failed to load config"));
        assertEquals(malformed, Files.readString(CONFIG.resolve("patpatfix.json")));
    }
}
