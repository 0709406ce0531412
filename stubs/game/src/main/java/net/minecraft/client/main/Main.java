// Stand-in for the game client with Fabric Loader: loads the mods named by fabric.mod.json on the classpath as
// Fabric would (mixins, then client entrypoints), then runs the client thread, which handles the lines read from
// standard input and does the game's part: client commands, joining and leaving a world, and the local player's pat
// through PatPat.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Unlike Minecraft's Main, which parses launch options and opens the game window, this takes at
 * most one argument, the player name, and plays the game from lines typed on standard input.
 */
public class Main {

    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";

    /** "target class.method" to the @Inject(at = @At("HEAD")) handlers applied to it. */
    private static final Map<String, List<Method>> HEAD_INJECTIONS = new HashMap<>();
    private static final CommandDispatcher<FabricClientCommandSource> DISPATCHER = new CommandDispatcher<>();
    private static final FabricClientCommandSource SOURCE = message -> System.out.println(message.getString().replaceAll("§.", ""));
    private static String playerName;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : "Player");
        Minecraft mc = Minecraft.getInstance();
        // Typed lines are handed to the client thread (this one) as tasks, in order with the mod's own tasks.
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String typed = line.trim();
                    mc.execute(() -> {
                        if (!handle(typed)) System.exit(0);
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            mc.execute(() -> System.exit(0));
        }, "Input");
        input.setDaemon(true);
        input.start();
        mc.run();
    }

    public static void start(String name) throws IOException {
        playerName = name;
        List<String> entrypoints = new ArrayList<>();
        List<String> mixinConfigs = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
            JsonObject mod = readJson(url.openStream());
            // Only client entrypoints are run, unlike Fabric Loader, which on a client also runs
            // each mod's main entrypoints first.
            if (mod.has("entrypoints") && mod.getAsJsonObject("entrypoints").has("client")) {
                mod.getAsJsonObject("entrypoints").getAsJsonArray("client").forEach(e -> entrypoints.add(e.getAsString()));
            }
            if (mod.has("mixins")) mod.getAsJsonArray("mixins").forEach(e -> mixinConfigs.add(e.getAsString()));
        }
        // Unlike the Mixin library, which rewrites target classes as they load, mixins here are
        // only read for @Inject handlers at HEAD, and these run only where a target method itself
        // calls head.
        for (String config : mixinConfigs) applyMixins(config);
        for (String entrypoint : entrypoints) {
            try {
                ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create entrypoint " + entrypoint, e);
            }
        }
        ClientCommandRegistrationCallback.EVENT.invoker().register(DISPATCHER, new CommandBuildContext());
        System.out.println("[Game] Ready as " + name + ". Type /commands, join [address], pat <entity id>, leave or quit.");
    }

    /** Runs one typed line; false when the game should quit. */
    public static boolean handle(String line) {
        Minecraft mc = Minecraft.getInstance();
        String[] words = line.split("\\s+", 2);
        if (line.startsWith("/")) {
            try {
                DISPATCHER.execute(line.substring(1), SOURCE);
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            }
        } else if (words[0].equals("join")) {
            join(words.length > 1 ? words[1] : null);
        } else if (words[0].equals("pat") && words.length > 1 && words[1].matches("\\d+") && mc.level != null) {
            pat(mc.level.getEntity(Integer.parseInt(words[1])));
        } else if (words[0].equals("leave") && mc.level != null) {
            // Fabric passes the connection's packet listener as the first argument; here it is
            // null.
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, mc);
            mc.player = null;
            mc.level = null;
            mc.setCurrentServer(null);
            System.out.println("[Game] Left the world");
        } else if (words[0].equals("quit")) {
            return false;
        } else if (!line.isEmpty()) {
            System.out.println("[Game] Unknown input (not in a world?): " + line);
        }
        return true;
    }

    /** A server at address, or a singleplayer world when address is null; every client gets the same entity ids. */
    private static void join(String address) {
        Minecraft mc = Minecraft.getInstance();
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        mc.player = new LocalPlayer(1, playerName, uuid);
        mc.level = new ClientLevel();
        mc.level.addEntity(mc.player);
        mc.level.addEntity(new LivingEntity(2, "Cat", new UUID(0, 2)));
        mc.level.addEntity(new LivingEntity(3, "Wolf", new UUID(0, 3)));
        mc.level.addEntity(new LivingEntity(4, "Villager", new UUID(0, 4)));
        mc.level.addEntity(new Entity(5, "Item", new UUID(0, 5)));
        mc.setCurrentServer(address == null ? null : new ServerData("Server", address));
        System.out.println("[Game] Joined " + (address == null ? "a singleplayer world" : address) + " as " + mc.player
                + " (" + uuid + "); entities: " + mc.level.entitiesForRendering());
        // Fabric passes the packet listener and a packet sender here; both are null in this stub.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(null, null, mc);
    }

    /** The local player's pat: PatPat's renderer takes a pat packet for a living entity. */
    private static void pat(Entity entity) {
        if (!(entity instanceof LivingEntity living)) {
            System.out.println("[Game] There is no living entity to pat there");
            return;
        }
        try {
            Class<?> renderer = Class.forName("net.lopymine.patpat.client.render.PatPatClientRenderer");
            for (Method method : renderer.getMethods()) {
                if (method.getName().equals("registerClientPacket")) {
                    method.invoke(null, method.getParameterTypes()[0].getConstructor(LivingEntity.class).newInstance(living));
                }
            }
        } catch (ClassNotFoundException e) {
            System.out.println("[Game] PatPat is not installed, nothing happens");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Called by a target method at its head: runs each handler injected there, as a mixin would. */
    public static void head(String targetClass, String method, Object... args) {
        for (Method handler : HEAD_INJECTIONS.getOrDefault(targetClass + "." + method, List.of())) {
            Object[] withInfo = new Object[args.length + 1];
            System.arraycopy(args, 0, withInfo, 0, args.length);
            withInfo[args.length] = new CallbackInfo(method, false);
            try {
                // The handler is invoked with no instance, unlike Mixin, which merges handlers
                // into the target class so a non-static one runs on the target object.
                handler.invoke(null, withInfo);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Reads each mixin that a mixin config lists: its target from @Mixin, its handlers from @Inject at HEAD. */
    private static void applyMixins(String configName) throws IOException {
        JsonObject config = readJson(ClassLoader.getSystemResourceAsStream(configName));
        List<JsonElement> mixins = new ArrayList<>();
        for (String side : new String[] {"mixins", "client"}) {
            if (config.has(side)) config.getAsJsonArray(side).forEach(mixins::add);
        }
        for (JsonElement mixin : mixins) {
            String className = config.get("package").getAsString() + "." + mixin.getAsString();
            Map<String, List<Object>> target = new HashMap<>();
            Map<String, Map<String, List<Object>>> injects = new HashMap<>();
            try (InputStream bytes = ClassLoader.getSystemResourceAsStream(className.replace('.', '/') + ".class")) {
                new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        return descriptor.equals(MIXIN) ? collect(target, "") : null;
                    }

                    @Override
                    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                        return new MethodVisitor(Opcodes.ASM9) {
                            @Override
                            public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                                return annotation.equals(INJECT) ? collect(injects.computeIfAbsent(name, k -> new HashMap<>()), "") : null;
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE);
            }
            List<String> targets = new ArrayList<>();
            target.getOrDefault("targets", List.of()).forEach(t -> targets.add((String) t));
            target.getOrDefault("value", List.of()).forEach(t -> targets.add(((Type) t).getClassName()));
            injects.forEach((handlerName, inject) -> {
                if (!inject.getOrDefault("at.value", List.of()).contains("HEAD")) return;
                Method handler = findMethod(className, handlerName);
                for (String t : targets) {
                    for (Object method : inject.getOrDefault("method", List.of())) {
                        HEAD_INJECTIONS.computeIfAbsent(t + "." + method, k -> new ArrayList<>()).add(handler);
                        System.out.println("[Game] Mixin " + className + " injects " + handlerName + " at HEAD of " + t + "." + method);
                    }
                }
            });
        }
    }

    /** Gathers an annotation's values by name; nested annotations' values as "name.value". */
    private static AnnotationVisitor collect(Map<String, List<Object>> values, String key) {
        return new AnnotationVisitor(Opcodes.ASM9) {
            @Override
            public void visit(String name, Object value) {
                values.computeIfAbsent(name == null ? key : key + name, k -> new ArrayList<>()).add(value);
            }

            @Override
            public AnnotationVisitor visitArray(String name) {
                return collect(values, key + name);
            }

            @Override
            public AnnotationVisitor visitAnnotation(String name, String descriptor) {
                return collect(values, key + (name == null ? "" : name) + ".");
            }
        };
    }

    private static Method findMethod(String className, String name) {
        try {
            for (Method method : Class.forName(className).getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No handler " + name + " in " + className);
    }

    private static JsonObject readJson(InputStream stream) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
