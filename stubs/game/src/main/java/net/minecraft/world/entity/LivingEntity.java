// Stand-in for Minecraft's LivingEntity: an entity that can be patted.
package net.minecraft.world.entity;

import java.util.UUID;

public class LivingEntity extends Entity {
    public LivingEntity(int id, String name, UUID uuid) {
        super(id, name, uuid);
    }
}
