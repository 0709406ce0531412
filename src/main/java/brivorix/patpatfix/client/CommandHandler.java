/*
 * Registers a client-side /patrelay command tree on Fabric's client command event; each subcommand
 * reads or changes ConfigManager state. Changes follow the same order: set the value, save it with
 * ConfigManager.save(), then push it to the target mod through PatPatConfigHelper.applyMode. That
 * order matters because applyMode(String) reads the host and port from ConfigManager at call time.
 * The disable subcommand drops the relay connection through WebSocketRelayManager instead of
 * reapplying, and the bare command prints a usage list.
 */
package brivorix.patpatfix.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import brivorix.patpatfix.client.relay.WebSocketRelayManager;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

public class CommandHandler {

    /**
     * Fixes the builder's source type to FabricClientCommandSource so the chained .then(...) calls
     * below type-check without explicit generic arguments.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /**
     * Same role as literal() for required arguments; T is taken from the ArgumentType, e.g. String
     * for StringArgumentType.
     */
    private static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * Only subscribes to the event; the tree is built when Fabric fires the callback with a
     * dispatcher. PatPatFixClient calls this during client initialization.
     */
    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            registerPatRelay(dispatcher);
        });
    }

    private static void registerPatRelay(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // Tree shape: /patrelay status | mode <word> | host <string> | enable | disable. The
        // root's own executes() at the end handles /patrelay with no subcommand.
        dispatcher.register(literal("patrelay")
                .then(literal("status")
                        .executes(ctx -> {
                            // When disabled, only the disabled line is printed. When enabled, a
                            // stored mode that matches neither constant also prints no mode line,
                            // since ConfigManager.load accepts any string for "mode".
                            String mode = ConfigManager.getMode();
                            if (!ConfigManager.isEnabled()) {
                                ctx.getSource().sendFeedback(Component.literal("§ePatPat Fix: §cDISABLED§e | Use ModMenu settings to enable"));
                            } else if (ConfigManager.MODE_PACKET.equals(mode)) {
                                ctx.getSource().sendFeedback(Component.literal("§ePatPat Fix: §aPACKET MODE§e (PatPat Proximity Packets)"));
                            } else if (ConfigManager.MODE_WEBSOCKET.equals(mode)) {
                                ctx.getSource().sendFeedback(Component.literal("§ePatPat Fix: §bWEBSOCKET MODE§e | Server: " + ConfigManager.getWebsocketHost() + ":" + ConfigManager.getWebsocketPort()));
                            }
                            // The first call here can trigger the lazy reflection setup in
                            // PatPatConfigHelper.init.
                            if (!PatPatConfigHelper.isPatPatAvailable()) {
                                ctx.getSource().sendFeedback(Component.literal("§cWARNING: PatPat mod not detected! Settings won't be applied."));
                            }
                            // Brigadier treats the returned int as a success count; every branch
                            // in this tree returns 1, including the unknown-mode reply.
                            return 1;
                        })
                )
                .then(literal("mode")
                        .then(argument("mode", StringArgumentType.word())
                                .executes(ctx -> {
                                    // word() stops at the first space, so only one token arrives
                                    // here. Lowercasing lets "Packet" or "WS" match.
                                    String mode = StringArgumentType.getString(ctx, "mode").toLowerCase();
                                    if ("packet".equals(mode)) {
                                        // The mode is applied whether or not the enabled flag is
                                        // set; nothing in this branch checks isEnabled().
                                        ConfigManager.setMode(ConfigManager.MODE_PACKET);
                                        ConfigManager.save();
                                        PatPatConfigHelper.applyMode(ConfigManager.MODE_PACKET);
                                        ctx.getSource().sendFeedback(Component.literal("§aSwitched to Packet mode"));
                                    } else if ("websocket".equals(mode) || "ws".equals(mode)) {
                                        // "ws" is accepted as a short form and stored as the full
                                        // MODE_WEBSOCKET constant.
                                        ConfigManager.setMode(ConfigManager.MODE_WEBSOCKET);
                                        ConfigManager.save();
                                        PatPatConfigHelper.applyMode(ConfigManager.MODE_WEBSOCKET);
                                        ctx.getSource().sendFeedback(Component.literal("§aSwitched to WebSocket mode"));
                                    } else {
                                        ctx.getSource().sendFeedback(Component.literal("§cUnknown mode. Use 'packet' or 'websocket'"));
                                    }
                                    return 1;
                                })
                        )
                )
                .then(literal("host")
                        .then(argument("host", StringArgumentType.string())
                                .executes(ctx -> {
                                    String host = StringArgumentType.getString(ctx, "host");
                                    ConfigManager.setWebsocketHost(host);
                                    ConfigManager.save();
                                    // Only websocket mode reapplies, which reconnects the relay to
                                    // the new host. In packet mode the host is just stored for a
                                    // later switch.
                                    if (ConfigManager.MODE_WEBSOCKET.equals(ConfigManager.getMode())) {
                                        PatPatConfigHelper.applyMode(ConfigManager.MODE_WEBSOCKET);
                                    }
                                    ctx.getSource().sendFeedback(Component.literal("§aWebSocket host set to: " + host));
                                    return 1;
                                })
                        )
                )
                .then(literal("enable")
                        .executes(ctx -> {
                            // setEnabled marks the config dirty only if the value actually
                            // changes, but save() writes unconditionally.
                            ConfigManager.setEnabled(true);
                            ConfigManager.save();
                            // Enable reapplies the stored mode at once instead of waiting for the
                            // next server join.
                            PatPatConfigHelper.applyMode(ConfigManager.getMode());
                            ctx.getSource().sendFeedback(Component.literal("§aPatPat Fix enabled"));
                            return 1;
                        })
                )
                .then(literal("disable")
                        .executes(ctx -> {
                            ConfigManager.setEnabled(false);
                            ConfigManager.save();
                            // Disable persists the flag and closes the relay but does not call
                            // applyMode, so the target mod keeps whatever settings were last
                            // applied.
                            WebSocketRelayManager.disconnect();
                            ctx.getSource().sendFeedback(Component.literal("§cPatPat Fix disabled"));
                            return 1;
                        })
                )
                .executes(ctx -> {
                    ctx.getSource().sendFeedback(Component.literal("§ePatPat Fix Commands:"));
                    ctx.getSource().sendFeedback(Component.literal("§e/patrelay status - show current mode"));
                    ctx.getSource().sendFeedback(Component.literal("§e/patrelay mode <packet|websocket> - switch mode"));
                    ctx.getSource().sendFeedback(Component.literal("§e/patrelay host <host> - set websocket host"));
                    ctx.getSource().sendFeedback(Component.literal("§e/patrelay enable/disable - enable or disable mod"));
                    return 1;
                })
        );
    }
}
