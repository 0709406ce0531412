/*
 * Holds the mod's settings in static fields and persists them as one JSON object in Fabric's
 * config directory using Gson. load() overlays whichever keys are present onto the in-code
 * defaults, and writes those defaults when the file does not exist yet. save() serializes every
 * field and clears the dirty flag. Setters change state only in memory and mark it dirty only on a
 * real change, so callers must call save() themselves. Read and write errors are logged, not
 * thrown.
 */
package brivorix.patpatfix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public class ConfigManager {

    /**
     * The mode constants are compared with equals() throughout, and the chosen one is stored
     * verbatim under the "mode" key.
     */
    public static final String MODE_PACKET = "packet";
    public static final String MODE_WEBSOCKET = "websocket";

    /**
     * Resolved once at class initialization, so FabricLoader must already be running when this
     * class is first touched.
     */
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("patpatfix.json");

    /**
     * These initial values act as defaults: a key missing from the file leaves the corresponding
     * value here unchanged.
     */
    private static String mode = MODE_WEBSOCKET;
    private static String websocketHost = "203.0.113.10";
    private static String roomName = "";
    private static int websocketPort = 8080;
    private static boolean enabled = true;
    /**
     * The list is final and mutated in place; getRelayUrls hands out copies, so outside code
     * cannot change it directly.
     */
    private static final List<String> relayUrls = new ArrayList<>();
    /**
     * Set by the setters and cleared by save() or markClean().
     */
    private static boolean dirty = false;

    /**
     * Keys are read in a fixed order. If a value has the wrong type, the exception is caught and
     * logged, but fields assigned before it stay changed. For example, a non-numeric
     * "websocketPort" keeps the loaded mode and host, while roomName, enabled and relayUrls keep
     * their defaults.
     */
    public static void load() {
        try {
            if (Files.exists(CONFIG_PATH)) {
                String content = Files.readString(CONFIG_PATH);
                JsonObject json = JsonParser.parseString(content).getAsJsonObject();

                if (json.has("mode")) mode = json.get("mode").getAsString();
                if (json.has("websocketHost")) websocketHost = json.get("websocketHost").getAsString();
                if (json.has("websocketPort")) websocketPort = json.get("websocketPort").getAsInt();
                if (json.has("roomName")) roomName = json.get("roomName").getAsString();
                if (json.has("enabled")) enabled = json.get("enabled").getAsBoolean();
                if (json.has("relayUrls")) {
                    JsonArray array = json.getAsJsonArray("relayUrls");
                    // The list is cleared only when the key is present, so a loaded list replaces
                    // the defaults rather than being appended to them.
                    relayUrls.clear();
                    for (int i = 0; i < array.size(); i++) {
                        relayUrls.add(array.get(i).getAsString());
                    }
                }
            } else {
                // First run, save defaults
                save();
            }
        } catch (Exception e) {
            PatPatFixClient.LOGGER.error("Failed to load config", e);
        }
    }

    /**
     * Writes compact JSON with no pretty printing and replaces the whole file. Because an
     * exception skips the dirty reset, dirty stays true after a failed write.
     */
    public static void save() {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("mode", mode);
            json.addProperty("websocketHost", websocketHost);
            json.addProperty("websocketPort", websocketPort);
            json.addProperty("roomName", roomName);
            json.addProperty("enabled", enabled);

            JsonArray array = new JsonArray();
            for (String url : relayUrls) {
                array.add(url);
            }
            json.add("relayUrls", array);

            Files.writeString(CONFIG_PATH, json.toString());
            dirty = false;
        } catch (Exception e) {
            PatPatFixClient.LOGGER.error("Failed to save config", e);
        }
    }

    public static String getMode() {
        return mode;
    }

    /**
     * Like the other scalar setters, this sets dirty only when the value differs, so repeated
     * calls with the same value leave dirty untouched.
     */
    public static void setMode(String newMode) {
        if (!mode.equals(newMode)) {
            mode = newMode;
            dirty = true;
        }
    }

    public static String getWebsocketHost() {
        return websocketHost;
    }

    public static void setWebsocketHost(String host) {
        if (!websocketHost.equals(host)) {
            websocketHost = host;
            dirty = true;
        }
    }

    public static int getWebsocketPort() {
        return websocketPort;
    }

    public static void setWebsocketPort(int port) {
        if (websocketPort != port) {
            websocketPort = port;
            dirty = true;
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        if (enabled != value) {
            enabled = value;
            dirty = true;
        }
    }

    public static String getRoomName() {
        return roomName;
    }

    public static void setRoomName(String name) {
        // A null name is normalized to "" so the equals() call below and later readers never see
        // null from this setter.
        if (name == null) name = "";
        if (!roomName.equals(name)) {
            roomName = name;
            dirty = true;
        }
    }

    public static List<String> getRelayUrls() {
        return new ArrayList<>(relayUrls);
    }

    /**
     * Copies the caller's elements into the internal list, so later changes to the caller's list
     * have no effect. Dirty is set even when the contents are unchanged.
     */
    public static void setRelayUrls(List<String> urls) {
        relayUrls.clear();
        relayUrls.addAll(urls);
        dirty = true;
    }

    public static boolean isDirty() {
        return dirty;
    }

    public static void markClean() {
        dirty = false;
    }

    public static Path getConfigPath() {
        return CONFIG_PATH;
    }
}
