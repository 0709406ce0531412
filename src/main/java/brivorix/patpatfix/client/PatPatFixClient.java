/*
 * Client entry point that wires the other classes together in a fixed order. It loads the config
 * first, so the commands and the startup apply see stored values, then registers the commands. If
 * the mod is enabled and the target mod is found, it applies the stored mode right away. It then
 * reapplies the mode on every server join and closes the websocket relay on every disconnect.
 */
package brivorix.patpatfix.client;

import brivorix.patpatfix.client.relay.WebSocketRelayManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatPatFixClient implements ClientModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("PatPatFix");

    @Override
    public void onInitializeClient() {
        LOGGER.info("PatPat Fix (PatP2P) initialized");

        ConfigManager.load();

        CommandHandler.register();

        // Auto-apply mode on startup
        if (ConfigManager.isEnabled() && PatPatConfigHelper.isAvailable()) {
            PatPatConfigHelper.applyMode(ConfigManager.getMode());
            LOGGER.info("Auto-applied PatPat mode on startup: {}", ConfigManager.getMode());
        }

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Joins proceed only when a player exists and the client reports a current ServerData
            // entry; otherwise nothing is applied.
            if (client.player == null) return;

            ServerData serverData = Minecraft.getInstance().getCurrentServer();
            if (serverData == null) return;

            LOGGER.info("Connected to server: {}", serverData.ip);

            // Auto-apply mode when joining server
            if (ConfigManager.isEnabled() && PatPatConfigHelper.isAvailable()) {
                PatPatConfigHelper.applyMode(ConfigManager.getMode());
                LOGGER.info("Auto-applied PatPat mode on server join: {}", ConfigManager.getMode());
            }
        });

        // The relay is closed regardless of the enabled flag, and the target mod's reflected
        // settings are left as they were.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            LOGGER.info("Disconnected from server");
            WebSocketRelayManager.disconnect();
        });
    }
}
