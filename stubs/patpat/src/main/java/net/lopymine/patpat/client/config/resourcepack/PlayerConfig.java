// Stand-in for PatPat's PlayerConfig: who patted.
package net.lopymine.patpat.client.config.resourcepack;

import java.util.UUID;

public record PlayerConfig(String name, UUID uuid) {
    public static PlayerConfig of(String name, UUID uuid) {
        return new PlayerConfig(name, uuid);
    }
}
