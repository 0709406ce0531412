// Stand-in for Minecraft's Entity: an id, a name and a UUID.
package net.minecraft.world.entity;

import java.util.UUID;

/**
 * Id and UUID are fixed here; Minecraft's Entity can change both later.
 */
public class Entity {

    private final int id;
    private final String name;
    private final UUID uuid;

    public Entity(int id, String name, UUID uuid) {
        this.id = id;
        this.name = name;
        this.uuid = uuid;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    @Override
    public String toString() {
        return name + " #" + id;
    }
}
