/*
 * Finds the target mod's client config at runtime through reflection. It caches the config
 * singleton, its proximity-packet and relay sub-configs, and the setter Method objects, then
 * toggles them for packet or websocket mode. init() runs once, lazily, through isAvailable(); the
 * initialized flag is never reset, so a failed lookup leaves the helper unavailable for the rest
 * of the session. Any optional setter that is missing is skipped individually. After changing
 * settings, applyMode manages the WebSocketRelayManager connection, then saves and reloads the
 * target config.
 */
package brivorix.patpatfix.client;

import brivorix.patpatfix.client.relay.WebSocketRelayManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatPatConfigHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger("PatPatFix");
    /**
     * initialized is set as soon as init starts, and available is set only at its very end. A
     * failure or early return therefore leaves the helper initialized but unavailable, and init is
     * not retried.
     */
    private static boolean initialized = false;
    private static boolean available = false;

    /**
     * All cached reflection targets stay null when not found, and applyMode null-checks each one
     * before use.
     */
    private static Class<?> clientConfigClass;
    private static Object clientConfigInstance;
    private static Object proximityPacketsConfig;
    private static Object relayConfig;
    private static Method setProximityPacketsEnabled;
    private static Method setBlacklist;
    private static Method setMaxPacketsPerSecond;
    private static Method setRelayEnabled;
    private static Method setRelayUrls;
    private static Method rewriteServersList;
    private static Class<?> whitelistClass;

    public static boolean isAvailable() {
        if (!initialized) {
            init();
        }
        return available;
    }

    /**
     * The guard plus the early flag set mean repeated callers such as isAvailable and applyMode do
     * the lookup at most once.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;

        try {
            clientConfigClass = Class.forName("net.lopymine.patpat.client.config.PatPatClientConfig");
            LOGGER.info("[PatPatFix] Found PatPatClientConfig class");

            // Builds one line of declared method signatures, each rendered as name(Type,Type),
            // e.g. "foo(boolean,int)", separated by spaces, and logs it at info level along with
            // the fields below.
            StringBuilder methods = new StringBuilder();
            for (Method m : clientConfigClass.getDeclaredMethods()) {
                if (methods.length() > 0) methods.append(" ");
                methods.append(m.getName()).append("(");
                Class<?>[] params = m.getParameterTypes();
                for (int i = 0; i < params.length; i++) {
                    if (i > 0) methods.append(",");
                    methods.append(params[i].getSimpleName());
                }
                methods.append(")");
            }
            LOGGER.info("[PatPatFix] Methods in PatPatClientConfig: {}", methods.toString());

            StringBuilder fields = new StringBuilder();
            for (Field f : clientConfigClass.getDeclaredFields()) {
                if (fields.length() > 0) fields.append(" ");
                fields.append(f.getName()).append(":").append(f.getType().getSimpleName());
            }
            LOGGER.info("[PatPatFix] Fields in PatPatClientConfig: {}", fields.toString());

            // getInstance is invoked with a null receiver because it is static. If it is absent,
            // the exception reaches the outer catch and available stays false.
            Method getInstance = clientConfigClass.getDeclaredMethod("getInstance");
            clientConfigInstance = getInstance.invoke(null);
            LOGGER.info("[PatPatFix] Got PatPatClientConfig instance");

            // The proximity config is required: without it the method returns before available is
            // set.
            proximityPacketsConfig = getViaMethodOrField("getProximityPacketsConfig", "proximityPacketsConfig");
            if (proximityPacketsConfig == null) {
                LOGGER.error("[PatPatFix] Could not get proximityPacketsConfig");
                return;
            }
            LOGGER.info("[PatPatFix] proximityPacketsConfig class: {}", proximityPacketsConfig.getClass().getName());

            // relayConfig may be null if this PatPat version lacks it
            relayConfig = getViaMethodOrField("getRelayConfig", "relayConfig");
            if (relayConfig != null) {
                LOGGER.info("[PatPatFix] relayConfig class: {}", relayConfig.getClass().getName());
            } else {
                LOGGER.warn("[PatPatFix] relayConfig is null - field may not exist in this PatPat version");
            }

            // Setters are looked up with getDeclaredMethod on the object's runtime class only. A
            // setter declared in a superclass therefore comes back null, and its step is skipped
            // in applyMode.
            Class<?> proxClass = proximityPacketsConfig.getClass();
            setProximityPacketsEnabled = findMethod(proxClass, "setProximityPacketsEnabled", boolean.class);
            setBlacklist = findMethod(proxClass, "setBlacklist", boolean.class);
            setMaxPacketsPerSecond = findMethod(proxClass, "setMaxPacketsPerSecond", int.class);

            if (relayConfig != null) {
                Class<?> relayClass = relayConfig.getClass();
                setRelayEnabled = findMethod(relayClass, "setRelayEnabled", boolean.class);
                setRelayUrls = findMethod(relayClass, "setRelayUrls", List.class);
            }

            // The whitelist lookup has its own try block, so its absence only clears this feature
            // and does not block availability. It uses getMethod, which finds only public methods,
            // including inherited ones.
            try {
                whitelistClass = Class.forName("net.lopymine.patpat.client.config.list.PatPatClientProxLibServersWhitelistConfig");
                rewriteServersList = whitelistClass.getMethod("rewriteServersList", List.class);
                LOGGER.info("[PatPatFix] Found whitelist class and rewriteServersList method");
            } catch (Exception e) {
                LOGGER.warn("[PatPatFix] Whitelist class not found: {}", e.getMessage());
            }

            available = true;
            LOGGER.info("[PatPatFix] PatPat reflection initialized successfully");
        } catch (Exception e) {
            LOGGER.error("[PatPatFix] Failed to initialize PatPat reflection", e);
            available = false;
        }
    }

    /**
     * Tries the no-argument getter first, then falls back to the field, made accessible. Returns
     * null when neither exists, or when the getter itself returns null.
     */
    private static Object getViaMethodOrField(String methodName, String fieldName) {
        try {
            Method m = clientConfigClass.getDeclaredMethod(methodName);
            return m.invoke(clientConfigInstance);
        } catch (Exception e) {
            LOGGER.info("[PatPatFix] Method {} not available, trying field {}", methodName, fieldName);
            try {
                Field f = clientConfigClass.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(clientConfigInstance);
            } catch (Exception ex) {
                LOGGER.warn("[PatPatFix] Field {} also not available: {}", fieldName, ex.getMessage());
                return null;
            }
        }
    }

    /**
     * Only NoSuchMethodException is caught here. Any other failure, such as from setAccessible,
     * propagates to init's outer catch and makes the helper unavailable.
     */
    private static Method findMethod(Class<?> clazz, String name, Class<?>... paramTypes) {
        try {
            Method m = clazz.getDeclaredMethod(name, paramTypes);
            m.setAccessible(true);
            LOGGER.info("[PatPatFix] Found method {} in {}", name, clazz.getName());
            return m;
        } catch (NoSuchMethodException e) {
            LOGGER.warn("[PatPatFix] Method {} not found in {}", name, clazz.getName());
            return null;
        }
    }

    /**
     * Maps the stored mode string onto the boolean overload. Packet mode passes null and 0, which
     * the packet branch never reads; websocket mode reads the host and port from ConfigManager at
     * call time.
     */
    public static void applyMode(String mode) {
        if (!isAvailable()) {
            LOGGER.warn("[PatPatFix] PatPat not available, cannot apply mode");
            return;
        }

        if (ConfigManager.MODE_PACKET.equals(mode)) {
            applyMode(true, null, 0);
        } else if (ConfigManager.MODE_WEBSOCKET.equals(mode)) {
            applyMode(false, ConfigManager.getWebsocketHost(), ConfigManager.getWebsocketPort());
        } else {
            LOGGER.warn("[PatPatFix] Unknown mode: {}", mode);
        }
    }

    /**
     * Each reflective call has its own try block, so one failing setter does not stop the rest.
     * The outer try catches anything else, such as a failure from the relay manager.
     */
    public static void applyMode(boolean packetMode, String websocketHost, int websocketPort) {
        if (!isAvailable()) {
            LOGGER.warn("[PatPatFix] PatPat not available, cannot apply mode");
            return;
        }

        try {
            if (packetMode) {
                // The relay is closed first so packet mode never runs alongside a live websocket
                // connection.
                WebSocketRelayManager.disconnect();

                // Clears the target mod's static disable flag before proximity packets are turned
                // back on.
                resetProxLibManagerFlags();

                if (setProximityPacketsEnabled != null) {
                    try {
                        setProximityPacketsEnabled.invoke(proximityPacketsConfig, true);
                        LOGGER.info("[PatPatFix] Enabled proximity packets");
                    } catch (Exception e) {
                        LOGGER.error("[PatPatFix] Error setting proximity packets", e);
                    }
                }

                if (setBlacklist != null) {
                    try {
                        setBlacklist.invoke(proximityPacketsConfig, true);
                        LOGGER.info("[PatPatFix] Set blacklist mode");
                    } catch (Exception e) {
                        LOGGER.error("[PatPatFix] Error setting blacklist", e);
                    }
                }

                if (setMaxPacketsPerSecond != null) {
                    try {
                        // A fixed limit of 5 packets per second; the websocket branch leaves this
                        // value as it is.
                        setMaxPacketsPerSecond.invoke(proximityPacketsConfig, 5);
                        LOGGER.info("[PatPatFix] Set max packets to 5");
                    } catch (Exception e) {
                        LOGGER.error("[PatPatFix] Error setting max packets", e);
                    }
                }

                if (rewriteServersList != null) {
                    try {
                        // rewriteServersList is static, hence the null receiver, and it receives
                        // an empty list.
                        rewriteServersList.invoke(null, Collections.emptyList());
                        LOGGER.info("[PatPatFix] Cleared whitelist");
                    } catch (Exception e) {
                        LOGGER.error("[PatPatFix] Error clearing whitelist", e);
                    }
                }

                // The native relay is turned off in both modes.
                if (setRelayEnabled != null && relayConfig != null) {
                    try {
                        setRelayEnabled.invoke(relayConfig, false);
                        LOGGER.info("[PatPatFix] Disabled native relay");
                    } catch (Exception e) {
                        LOGGER.error("[PatPatFix] Error disabling native relay", e);
                    }
                }
            } else {
                // The websocket branch leaves blacklist, packet rate and whitelist untouched, so
                // they keep whatever the packet branch last set.
                WebSocketRelayManager.connect(websocketHost, websocketPort);

                if (setProximityPacketsEnabled != null) {
                    try {
                        setProximityPacketsEnabled.invoke(proximityPacketsConfig, false);
                        LOGGER.info("[PatPatFix] Disabled proximity packets");
                    } catch (Exception e) {
                        LOGGER.error("[PatPatFix] Error disabling proximity packets", e);
                    }
                }

                if (setRelayEnabled != null && relayConfig != null) {
                    try {
                        setRelayEnabled.invoke(relayConfig, false);
                        LOGGER.info("[PatPatFix] Disabled native relay");
                    } catch (Exception e) {
                        LOGGER.error("[PatPatFix] Error disabling native relay", e);
                    }
                }
            }

            // The save runs before the reload below, and a missing reload method only logs a
            // warning.
            saveConfig();

            // Reload config to sync GUI
            try {
                Method reloadMethod = clientConfigClass.getMethod("reload");
                reloadMethod.invoke(clientConfigInstance);
                LOGGER.info("[PatPatFix] Reloaded config to sync GUI");
            } catch (Exception e) {
                LOGGER.warn("[PatPatFix] Could not reload PatPat config: {}", e.getMessage());
            }
        } catch (Exception e) {
            LOGGER.error("[PatPatFix] Failed to apply mode", e);
        }
    }

    /**
     * Looked up with getDeclaredMethod and not made accessible, so a non-public save() fails at
     * invoke; that failure is only logged.
     */
    private static void saveConfig() {
        try {
            Method save = clientConfigClass.getDeclaredMethod("save");
            save.invoke(clientConfigInstance);
            LOGGER.info("[PatPatFix] Saved PatPat config");
        } catch (Exception e) {
            LOGGER.error("[PatPatFix] Failed to save config", e);
        }
    }

    /**
     * Alias of isAvailable, used by CommandHandler's status output; it also triggers init.
     */
    public static boolean isPatPatAvailable() {
        return isAvailable();
    }

    /**
     * Sets a static boolean field to false (null receiver) on another class of the target mod.
     * Each missing piece gets its own warning, and nothing is rethrown.
     */
    private static void resetProxLibManagerFlags() {
        try {
            Class<?> proxLibManager = Class.forName("net.lopymine.patpat.client.packet.PatPatClientProxLibManager");
            Field disabledField = proxLibManager.getDeclaredField("disabledBecauseReceivedPacketFromServer");
            disabledField.setAccessible(true);
            disabledField.setBoolean(null, false);
            LOGGER.info("[PatPatFix] Reset PatPatClientProxLibManager.disabledBecauseReceivedPacketFromServer flag");
        } catch (ClassNotFoundException e) {
            LOGGER.warn("[PatPatFix] PatPatClientProxLibManager not found, skipping flag reset");
        } catch (NoSuchFieldException e) {
            LOGGER.warn("[PatPatFix] disabledBecauseReceivedPacketFromServer field not found, skipping flag reset");
        } catch (Exception e) {
            LOGGER.warn("[PatPatFix] Failed to reset PatPatClientProxLibManager flags: {}", e.getMessage());
        }
    }
}
