// Stand-in for PatPat's client renderer: the local player's pat. Mixins injected at its head run first.
package net.lopymine.patpat.client.render;

import net.lopymine.patpat.client.config.resourcepack.PlayerConfig;
import net.lopymine.patpat.client.manager.PatPatClientManager;
import net.lopymine.patpat.packet.PatPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.player.LocalPlayer;

public class PatPatClientRenderer {
    public static void registerClientPacket(PatPacket packet) {
        Main.head(PatPatClientRenderer.class.getName(), "registerClientPacket", packet);
        LocalPlayer player = Minecraft.getInstance().player;
        PatPatClientManager.pat(packet.pattedEntity(), PlayerConfig.of(player.toString(), player.getUUID()));
    }
}
