package brivorix.patpatfix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import relay.RelayServer;

/**
 * The game stand-in in this JVM, loading the mod as Fabric would, with a relay stand-in on a free loopback port;
 * everything they print is kept. Each test class runs in a JVM of its own (see mod/pom.xml).
 */
abstract class GameSession {

    static final String ALICE = "10920508-d5d8-3eed-93d2-92f193afe7d7";
    static final Path CONFIG = Path.of("config");
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    static RelayServer relay;
    static int port;

    /**
     * Starts a relay, writes config/patpatfix.json ("PORT" replaced by the relay's port) and PatPat's config when
     * given, then starts the game as Alice and its client thread.
     */
    static void startGame(String patpatfix, String patpat) throws Exception {
        PrintStream capture = new PrintStream(OUTPUT, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        if (Files.exists(CONFIG)) {
            try (Stream<Path> files = Files.walk(CONFIG)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Files.createDirectories(CONFIG);
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        if (patpatfix != null) Files.writeString(CONFIG.resolve("patpatfix.json"), patpatfix.replace("PORT", String.valueOf(port)));
        if (patpat != null) Files.writeString(CONFIG.resolve("patpat.json"), patpat);
        startRelay();
        Main.start("Alice");
        Thread client = new Thread(Minecraft.getInstance()::run, "Client");
        client.setDaemon(true);
        client.start();
    }

    static void startRelay() {
        int from = mark();
        relay = new RelayServer(port);
        relay.start();
        await(from, "Listening on /127.0.0.1:" + port);
    }

    static int mark() {
        return OUTPUT.size();
    }

    static String since(int from) {
        byte[] bytes = OUTPUT.toByteArray();
        return new String(bytes, from, bytes.length - from, StandardCharsets.UTF_8);
    }

    /** Runs a typed line on the client thread and returns what it printed while it ran. */
    static String run(String line) {
        int from = mark();
        CompletableFuture.runAsync(() -> Main.handle(line), Minecraft.getInstance()::execute).join();
        return since(from);
    }

    static String await(int from, String text) {
        long end = System.currentTimeMillis() + 15_000;
        while (!since(from).contains(text)) {
            if (System.currentTimeMillis() > end) fail("Never printed: " + text + "\n" + since(from));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return since(from);
    }

    static String file(String name) throws Exception {
        return Files.readString(CONFIG.resolve(name)).replaceAll("\\s", "");
    }

    /** Another player's client on the relay, talking to it directly. */
    static class Peer extends WebSocketClient {

        private final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();

        /** Joins room as uuid; a null uuid is left out of the auth. */
        Peer(String room, String uuid) throws Exception {
            super(URI.create("ws://127.0.0.1:" + port));
            connectBlocking();
            next("auth_required");
            JsonObject auth = new JsonObject();
            auth.addProperty("type", "auth");
            auth.addProperty("server_ip", room);
            if (uuid != null) auth.addProperty("player_uuid", uuid);
            send(auth.toString());
            next("auth_success");
        }

        JsonObject next(String type) throws InterruptedException {
            JsonObject message = received.poll(15, TimeUnit.SECONDS);
            assertNotNull(message, "no " + type + " message");
            assertEquals(type, message.get("type").getAsString(), message.toString());
            return message;
        }

        void pat(int entityId) {
            send("{\"type\":\"pat\",\"target_entity_id\":" + entityId + "}");
        }

        @Override
        public void onMessage(String message) {
            received.add(JsonParser.parseString(message).getAsJsonObject());
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
