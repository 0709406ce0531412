// Stand-in for Minecraft's LocalPlayer: the player this client controls; a swing is printed.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {

    public LocalPlayer(int id, String name, UUID uuid) {
        super(id, name, uuid);
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        System.out.println("[Game] " + this + " swung " + hand);
    }
}
