// Stand-in for PatPat's sound manager: a pat sound is printed instead of played.
package net.lopymine.patpat.client.resourcepack;

import net.lopymine.patpat.entity.PatEntity;
import net.minecraft.world.entity.player.Player;

public class PatPatClientSoundManager {
    public static void playSound(PatEntity patEntity, Player player, double volume) {
        System.out.println("[PatPat] Pat sound on " + patEntity.entity() + " at volume " + volume);
    }
}
