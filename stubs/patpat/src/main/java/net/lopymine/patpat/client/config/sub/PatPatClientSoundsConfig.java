// Stand-in for PatPat's sounds config: whether pat sounds play, and how loud.
package net.lopymine.patpat.client.config.sub;

public class PatPatClientSoundsConfig {

    private boolean soundsEnabled = true;
    private float soundsVolume = 1.0F;

    public boolean isSoundsEnabled() {
        return soundsEnabled;
    }

    public float getSoundsVolume() {
        return soundsVolume;
    }
}
