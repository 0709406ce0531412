// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/**
 * Built from id, name and UUID, unlike Minecraft's Player, which needs a GameProfile.
 */
public class Player extends LivingEntity {
    public Player(int id, String name, UUID uuid) {
        super(id, name, uuid);
    }
}
