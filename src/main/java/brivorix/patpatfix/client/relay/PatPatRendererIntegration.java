/*
 * Plays PatPat's pat effect on this client for pats that arrive from the relay, by calling
 * PatPat's client manager through reflection. isAvailable lazily runs init, which resolves the
 * needed classes and methods into static fields once a local player exists. registerRelayPat then
 * finds the target entity in the current level, builds a player config, calls the pat method and
 * passes its result to playSoundIfEnabled. The sound lookups are optional: if they fail, available
 * stays true and pats are only silent. All state is static, and the relay manager runs
 * registerRelayPat on the client thread, which owns the level and player it reads.
 */
package brivorix.patpatfix.client.relay;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reflective bridge to PatPat's client manager, allowing direct invocation
 * of its pat logic (and pat sound) for pats received from the relay.
 */
public class PatPatRendererIntegration {

    private static final Logger LOGGER = LoggerFactory.getLogger("PatPatFix/Renderer");

    /**
     * Stays false while no player exists, so a call made before joining a world changes nothing
     * and the next isAvailable call tries again.
     */
    private static boolean initialized = false;
    /**
     * True only when the pat and PlayerConfig lookups all succeeded; the sound lookups do not
     * affect it.
     */
    private static boolean available = false;

    private static Class<?> rendererClass;
    private static Method registerServerPacketMethod;

    private static Class<?> managerClass;
    private static Method patMethod;

    private static Class<?> playerConfigClass;
    private static Method playerConfigOfMethod;

    private static Class<?> livingEntityClass;

    // Sound support
    private static Class<?> localPlayerClass;
    /**
     * These are filled in order inside one try block, with playSoundMethod last, so a non-null
     * playSoundMethod means every sound lookup above it also succeeded.
     */
    private static Method configGetInstanceMethod;
    private static Method getSoundsConfigMethod;
    private static Method isSoundsEnabledMethod;
    private static Method getSoundsVolumeMethod;
    private static Method playSoundMethod;

    public static boolean isAvailable() {
        if (!initialized) {
            init();
        }
        return available;
    }

    private static void init() {
        if (initialized) return;

        try {
            // Ensure Minecraft classes are available
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                LOGGER.debug("Player not available, delaying renderer integration init");
                return;
            }
            // Set before the lookups, so a lookup that throws is never retried and available stays
            // false from then on.
            initialized = true;

            // Find PatPatClientManager.pat(LivingEntity, PlayerConfig)
            managerClass = Class.forName("net.lopymine.patpat.client.manager.PatPatClientManager");
            playerConfigClass = Class.forName("net.lopymine.patpat.client.config.resourcepack.PlayerConfig");
            patMethod = managerClass.getMethod("pat",
                LivingEntity.class,
                playerConfigClass
            );

            // Find PlayerConfig.of(String, UUID)
            playerConfigOfMethod = playerConfigClass.getMethod("of",
                String.class,
                UUID.class
            );

            // Sound classes (optional — do not fail init if missing)
            try {
                Class<?> clientConfigClass = Class.forName("net.lopymine.patpat.client.config.PatPatClientConfig");
                Class<?> soundsConfigClass = Class.forName("net.lopymine.patpat.client.config.sub.PatPatClientSoundsConfig");
                Class<?> patEntityClass = Class.forName("net.lopymine.patpat.entity.PatEntity");
                Class<?> soundManagerClass = Class.forName("net.lopymine.patpat.client.resourcepack.PatPatClientSoundManager");

                configGetInstanceMethod = clientConfigClass.getMethod("getInstance");
                getSoundsConfigMethod = clientConfigClass.getMethod("getSoundsConfig");
                isSoundsEnabledMethod = soundsConfigClass.getMethod("isSoundsEnabled");
                getSoundsVolumeMethod = soundsConfigClass.getMethod("getSoundsVolume");
                playSoundMethod = soundManagerClass.getMethod("playSound", patEntityClass, Player.class, double.class);
            } catch (Exception soundEx) {
                // Only this inner failure is absorbed; init goes on and marks the integration
                // available, just without sound.
                LOGGER.warn("PatPat sound classes not found, relay pats will be silent: {}", soundEx.getMessage());
            }

            available = true;
            LOGGER.info("PatPat renderer integration initialized successfully");

        } catch (ClassNotFoundException e) {
            // A missing PatPat class lands here, which leaves available false, so every later
            // relay pat is skipped.
            LOGGER.warn("PatPat renderer classes not found, relay visual effects will be disabled: {}", e.getMessage(), e);
        } catch (Exception e) {
            LOGGER.error("Failed to initialize PatPat renderer integration", e);
        }
    }

    /**
     * Directly invoke PatPat's pat logic for a remote pat.
     *
     * @param targetEntityId  the entity being patted
     * @param fromPlayerUuid  who pressed the pat button, or null
     */
    public static void registerRelayPat(int targetEntityId, String fromPlayerUuid) {
        // The first call after joining a world may run init here and pay for the reflective
        // lookups.
        if (!isAvailable()) {
            LOGGER.debug("Renderer not available, skipping relay pat visualization");
            return;
        }

        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || mc.player == null) {
                LOGGER.debug("Level or player not available");
                return;
            }

            // The id comes from the relay message and is resolved in this client's own level; an
            // entity not loaded here is skipped with no effect.
            Entity rawEntity = mc.level.getEntity(targetEntityId);
            if (rawEntity == null) {
                LOGGER.debug("Target entity {} not found in level", targetEntityId);
                return;
            }

            if (!(rawEntity instanceof LivingEntity livingEntity)) {
                LOGGER.debug("Target entity {} is not a LivingEntity", targetEntityId);
                return;
            }

            LocalPlayer localPlayer = mc.player;

            // Build a PlayerConfig for the patting player (UUID may be null)
            UUID fromUuid = fromPlayerUuid != null
                ? UUID.fromString(fromPlayerUuid)
                : null;
            // A malformed from string makes UUID.fromString throw IllegalArgumentException, which
            // the outer catch logs, so no pat is shown. The config always carries the fixed name
            // RelayPlayer, whoever the sender is.
            Object playerConfig = playerConfigOfMethod.invoke(null, "RelayPlayer", fromUuid);

            // Call PatPatClientManager.pat(targetEntity, playerConfig) directly
            Object patEntity = patMethod.invoke(null, livingEntity, playerConfig);

            // Sound: play PatPat's pat sound if sounds are enabled in its config
            playSoundIfEnabled(patEntity, localPlayer);

            // Swing our own arm only when the pat came from us or the sender is unknown
            if (fromPlayerUuid == null || fromPlayerUuid.equals(localPlayer.getStringUUID())) {
                localPlayer.swing(InteractionHand.MAIN_HAND, true);
            }

            LOGGER.debug("Directly invoked PatPatClientManager.pat for entity {}", targetEntityId);

        } catch (Exception e) {
            LOGGER.error("Failed to register relay pat visualization", e);
        }
    }

    private static void playSoundIfEnabled(Object patEntity, LocalPlayer player) {
        // Returns without sound when the sound lookups failed in init, or when pat returned null.
        if (playSoundMethod == null || patEntity == null) return;

        try {
            // Respect the sounds_enabled config toggle before playing.
            Object config = configGetInstanceMethod.invoke(null);
            Object soundsConfig = getSoundsConfigMethod.invoke(config);
            // The casts unbox the reflective results; a return of any other type throws
            // ClassCastException, which is caught and logged below.
            boolean enabled = (boolean) isSoundsEnabledMethod.invoke(soundsConfig);
            if (!enabled) {
                return;
            }

            // Play with the volume from PatPat's sounds config
            float volume = (float) getSoundsVolumeMethod.invoke(soundsConfig);
            // The float volume is widened to double to match the playSound signature resolved in
            // init, so 0.75f is passed as 0.75.
            playSoundMethod.invoke(null, patEntity, player, (double) volume);
        } catch (Exception e) {
            LOGGER.error("Failed to play relay pat sound", e);
        }
    }
}
