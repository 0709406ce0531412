package brivorix.patpatfix.client.mixin;

import brivorix.patpatfix.client.ConfigManager;
import brivorix.patpatfix.client.PatPatFixClient;
import brivorix.patpatfix.client.relay.WebSocketRelayManager;

import java.lang.reflect.Method;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to intercept PatPat packet registration and forward the pat to the
 * WebSocket relay.
 *
 * Injects at HEAD of PatPatClientRenderer.registerClientPacket and, when the
 * mod is enabled in "websocket" mode with a live relay connection, sends the
 * patted entity's id to the relay.
 */
@Mixin(targets = "net.lopymine.patpat.client.render.PatPatClientRenderer", remap = false)
public class PatPatRendererMixin {

    /**
     * Not cancellable, so PatPat's own registerClientPacket always runs after this; the relay send
     * is extra.
     */
    @Inject(method = "registerClientPacket", at = @At("HEAD"))
    private static void onRegisterClientPacket(@Coerce Object packet, CallbackInfo ci) {
        if (!ConfigManager.isEnabled() || !ConfigManager.MODE_WEBSOCKET.equals(ConfigManager.getMode())) {
            return;
        }
        if (!WebSocketRelayManager.isConnected()) {
            return;
        }

        // Extract target entity from PatPacket and forward to WebSocket
        try {
            // The packet is taken as Object through @Coerce, so pattedEntity is found by
            // reflection. A missing method, a failed invoke or a bad cast ends in the catch, and
            // the pat is not forwarded.
            Method pattedEntityMethod = packet.getClass().getMethod("pattedEntity");
            LivingEntity entity = (LivingEntity) pattedEntityMethod.invoke(packet);
            if (entity != null) {
                PatPatFixClient.LOGGER.info("[PatPatFix] Sending pat to entity {} via WebSocket (Intercepted)", entity.getId());
                WebSocketRelayManager.sendPat(entity.getId());
            }
        } catch (Exception e) {
            PatPatFixClient.LOGGER.error("[PatPatFix] Failed to extract entity from PatPacket", e);
        }
    }
}
