// Stand-in for PatPat's PatEntity: a pat in progress on an entity.
package net.lopymine.patpat.entity;

import net.minecraft.world.entity.LivingEntity;

public record PatEntity(LivingEntity entity) {
}
