/*
 * Keeps one WebSocket connection to a pat relay, sends this client's pats to it and turns pats
 * received from it into local effects. connect opens a socket through the shared HttpClient with a
 * fresh RelayListener, whose callbacks set the static connected and webSocket fields and hand each
 * complete text message to handleMessage. handleMessage answers auth_required with sendAuth and
 * passes received pats to PatPatRendererIntegration on the client thread. Closures and errors of
 * the current connection schedule a reconnect unless disconnect was called; each callback compares
 * itself with currentListener so a replaced socket cannot change the shared state.
 */
package brivorix.patpatfix.client.relay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import brivorix.patpatfix.client.ConfigManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketRelayManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("PatPatFix/Relay");
    /**
     * A failed attempt schedules another one, so retries repeat every five seconds while the relay
     * cannot be reached.
     */
    private static final int RECONNECT_DELAY_MS = 5000;

    private static WebSocket webSocket;
    /**
     * Set true when the socket opens, before the relay has confirmed authentication.
     */
    private static boolean connected = false;
    /**
     * Set by disconnect and cleared by connect; while it is true, no new reconnect is scheduled.
     */
    private static boolean shouldClose = false;
    private static String currentHost;
    private static int currentPort;
    // The listener of the latest connect. A socket that opens or fails after being replaced or
    // disconnected belongs to another listener and is closed or ignored.
    private static RelayListener currentListener;
    private static final HttpClient client = HttpClient.newHttpClient();

    public static void connect(String host, int port) {
        // disconnect runs first so any old socket is closed and its listener stops being current;
        // shouldClose is then cleared so this connection may reconnect.
        disconnect();
        currentHost = host;
        currentPort = port;
        shouldClose = false;

        try {
            URI uri = URI.create("ws://" + host + ":" + port);
            LOGGER.info("Connecting to relay: {}", uri);
            RelayListener listener = new RelayListener();
            currentListener = listener;
            client.newWebSocketBuilder()
                .buildAsync(uri, listener)
                .thenAccept(ws -> { if (listener == currentListener) webSocket = ws; })
                .exceptionally(ex -> {
                    // Only the current listener's failure causes a retry; a failure of a connect
                    // that a later connect or disconnect has replaced is just logged.
                    LOGGER.error("Failed to connect to relay {}:{}", host, port, ex);
                    if (listener == currentListener) scheduleReconnect();
                    return null;
                });
        } catch (Exception e) {
            LOGGER.error("Exception connecting to relay", e);
            scheduleReconnect();
        }
    }

    public static void disconnect() {
        shouldClose = true;
        connected = false;
        // Clearing the listener makes the old socket's onClose and onError return early, so this
        // close does not schedule a reconnect.
        currentListener = null;
        if (webSocket != null) {
            try {
                webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "Client disconnecting");
            } catch (Exception e) {
                LOGGER.debug("Error closing websocket: {}", e.getMessage());
            }
            webSocket = null;
        }
        LOGGER.info("Disconnected from relay");
    }

    public static boolean isConnected() {
        return connected;
    }

    private static void scheduleReconnect() {
        if (shouldClose) {
            return;
        }
        LOGGER.debug("Scheduling reconnect in {}ms", RECONNECT_DELAY_MS);
        // The retry runs on a background executor after the delay, and the conditions are checked
        // again then because connect, disconnect or an open may have happened in the meantime.
        CompletableFuture.delayedExecutor(RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS)
            .execute(() -> {
                if (!shouldClose && !connected && currentHost != null) {
                    connect(currentHost, currentPort);
                }
            });
    }

    public static void sendPat(int targetEntityId) {
        if (!connected || webSocket == null) {
            // Not connected to the relay
            return;
        }

        JsonObject json = new JsonObject();
        json.addProperty("type", "pat");
        json.addProperty("target_entity_id", targetEntityId);
        webSocket.sendText(json.toString(), true);
        LOGGER.debug("Sent pat to relay: target={}", targetEntityId);
    }

    private static class RelayListener implements WebSocket.Listener {

        @Override
        public void onOpen(WebSocket ws) {
            // A replaced connect can still open later; its socket is closed at once and kept out
            // of the shared fields.
            if (this != currentListener) {
                ws.sendClose(WebSocket.NORMAL_CLOSURE, "Client disconnecting");
                return;
            }
            webSocket = ws;
            LOGGER.info("Connected to relay");
            // Wait for auth_required, then send auth
            connected = true;
            // The Java WebSocket delivers nothing further until more messages are requested, so
            // onText requests again after every fragment.
            ws.request(1);
        }

        /**
         * Joins the fragments of one text message until the fragment marked last arrives, e.g.
         * "ab" then "c" with last=true gives "abc".
         */
        private static final StringBuilder textBuffer = new StringBuilder();

        @Override
        public CompletableFuture<?> onText(WebSocket ws, CharSequence data, boolean last) {
            textBuffer.append(data);
            if (last) {
                try {
                    String message = textBuffer.toString();
                    // Cleared before handling, so text from a message whose handling throws is not
                    // prefixed to the next one.
                    textBuffer.setLength(0);
                    handleMessage(message);
                } catch (Exception e) {
                    LOGGER.error("Failed to handle relay message: {}", textBuffer, e);
                }
            }
            ws.request(1);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<?> onClose(WebSocket ws, int statusCode, String reason) {
            if (this != currentListener) return null;
            LOGGER.info("Relay connection closed: {} - {}", statusCode, reason);
            connected = false;
            webSocket = null;
            if (!shouldClose) {
                scheduleReconnect();
            }
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            if (this != currentListener) return;
            LOGGER.error("Relay connection error", error);
            connected = false;
            if (!shouldClose) {
                scheduleReconnect();
            }
        }
    }

    private static void handleMessage(String message) {
        try {
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            String type = json.get("type").getAsString();

            // Types other than the four cases are ignored; a missing type field makes get return
            // null and throws, which the catch below logs.
            switch (type) {
                case "pat" -> {
                    int targetEntityId = json.get("target_entity_id").getAsInt();
                    // When from is absent, registerRelayPat swings the local player's arm as if
                    // the pat were its own.
                    String from = json.has("from") ? json.get("from").getAsString() : null;
                    LOGGER.debug("Received pat from relay: target={}, from={}", targetEntityId, from);
                    // Shown on the client thread, which owns the level, its entities and the sound.
                    Minecraft.getInstance().execute(() -> PatPatRendererIntegration.registerRelayPat(targetEntityId, from));
                }
                case "auth_success" -> LOGGER.info("Relay authenticated, room size: {}", json.get("room_size"));
                case "error" -> LOGGER.warn("Relay error: {}", json.get("error").getAsString());
                case "auth_required" -> sendAuth();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to parse relay message: {}", message, e);
        }
    }

    private static void sendAuth() {
        if (!connected || webSocket == null) return;

        Minecraft mc = Minecraft.getInstance();
        // Without a player there is no UUID to send, so auth is not sent.
        if (mc.player == null) return;

        // Use custom room_name if provided, otherwise fall back to server IP
        String roomName = ConfigManager.getRoomName();
        if (roomName == null || roomName.trim().isEmpty()) {
            if (mc.getCurrentServer() != null) {
                // The server address is reduced to a room name, e.g. play.example.net:25565 gives
                // example.net, so servers on subdomains of one domain share a room.
                roomName = deriveRoomId(mc.getCurrentServer().ip);
            } else {
                roomName = "singleplayer";
            }
        }

        JsonObject json = new JsonObject();
        json.addProperty("type", "auth");
        // The room name goes under the server_ip key whether it came from the config or from the
        // derived address.
        json.addProperty("server_ip", roomName);
        json.addProperty("player_uuid", mc.player.getUUID().toString());
        json.addProperty("server_version", "1.21.1");
        webSocket.sendText(json.toString(), true);
        LOGGER.info("Sent auth to relay for room {}", roomName);
    }

    /**
     * Matches four dot-separated groups of one to three digits; the value of each group is not
     * checked.
     */
    private static final Pattern IPV4_PATTERN = Pattern.compile(
        "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$"
    );

    /**
     * Derives a broad room ID from a server address.
     * <ul>
     *   <li>Hostname: returns root domain (e.g. "Mc.Foo.Com" → "foo.com")</li>
     *   <li>IPv4: returns full IP (e.g. "203.0.113.4:25565" → "203.0.113.4")</li>
     *   <li>Fallback: returns lowercase hostname without port</li>
     * </ul>
     */
    static String deriveRoomId(String ip) {
        // Lowercasing first makes hostnames that differ only in case map to one room.
        String host = ip.toLowerCase();
        // Strip port
        int colonIndex = host.indexOf(':');
        if (colonIndex >= 0) {
            // Everything from the first colon on is dropped, e.g. example.net:25565 becomes
            // example.net.
            host = host.substring(0, colonIndex);
        }

        // IPv4: use the full address as the room ID
        if (IPV4_PATTERN.matcher(host).matches()) {
            return host;
        }

        // Hostname: split by dots and keep the last two labels (root domain)
        String[] parts = host.split("\\.");
        if (parts.length >= 2) {
            // e.g. play.eu.example.net splits into four labels and returns example.net.
            return parts[parts.length - 2] + "." + parts[parts.length - 1];
        }

        // Single-label host (e.g. "localhost") - use as-is
        return host;
    }
}
