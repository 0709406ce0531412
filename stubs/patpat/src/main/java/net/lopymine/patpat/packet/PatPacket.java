// Stand-in for PatPat's pat packet: the entity the local player patted.
package net.lopymine.patpat.packet;

import net.minecraft.world.entity.LivingEntity;

public record PatPacket(LivingEntity pattedEntity) {
}
