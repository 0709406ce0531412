// Stand-in for Minecraft's ClientLevel: the entities the client knows, by id.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.world.entity.Entity;

public class ClientLevel {

    private final Map<Integer, Entity> entities = new TreeMap<>();

    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities.values();
    }
}
