// Stand-in for PatPat's client manager: a pat is printed instead of drawn.
package net.lopymine.patpat.client.manager;

import net.lopymine.patpat.client.config.resourcepack.PlayerConfig;
import net.lopymine.patpat.entity.PatEntity;
import net.minecraft.world.entity.LivingEntity;

public class PatPatClientManager {
    public static PatEntity pat(LivingEntity entity, PlayerConfig whoPatted) {
        System.out.println("[PatPat] " + whoPatted.name() + " (" + whoPatted.uuid() + ") patted " + entity);
        return new PatEntity(entity);
    }
}
