// Stand-in for PatPat's client config: proximity packets, native relay and sounds, saved as config/patpat.json.
package net.lopymine.patpat.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.lopymine.patpat.client.config.sub.PatPatClientSoundsConfig;

public class PatPatClientConfig {

    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("patpat.json");
    private static PatPatClientConfig instance;

    private ProximityPacketsConfig proximityPacketsConfig = new ProximityPacketsConfig();
    private RelayConfig relayConfig = new RelayConfig();
    private PatPatClientSoundsConfig soundsConfig = new PatPatClientSoundsConfig();

    public static PatPatClientConfig getInstance() {
        if (instance == null) {
            instance = new PatPatClientConfig();
            if (Files.exists(FILE)) instance.reload();
        }
        return instance;
    }

    public ProximityPacketsConfig getProximityPacketsConfig() {
        return proximityPacketsConfig;
    }

    public RelayConfig getRelayConfig() {
        return relayConfig;
    }

    public PatPatClientSoundsConfig getSoundsConfig() {
        return soundsConfig;
    }

    public void save() {
        try {
            Files.writeString(FILE, gson().toJson(this));
            System.out.println("[PatPat] Saved " + FILE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads the file back into this config and the sub-configs it holds. */
    public void reload() {
        try {
            gson().fromJson(Files.readString(FILE), PatPatClientConfig.class);
            System.out.println("[PatPat] Reloaded " + FILE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Gson gson() {
        return new GsonBuilder().setPrettyPrinting()
                .registerTypeAdapter(PatPatClientConfig.class, (InstanceCreator<?>) type -> this)
                .registerTypeAdapter(ProximityPacketsConfig.class, (InstanceCreator<?>) type -> proximityPacketsConfig)
                .registerTypeAdapter(RelayConfig.class, (InstanceCreator<?>) type -> relayConfig)
                .registerTypeAdapter(PatPatClientSoundsConfig.class, (InstanceCreator<?>) type -> soundsConfig)
                .create();
    }

    public static class ProximityPacketsConfig {
        private boolean proximityPacketsEnabled = true;
        private boolean blacklist = false;
        private int maxPacketsPerSecond = 10;

        public void setProximityPacketsEnabled(boolean proximityPacketsEnabled) {
            this.proximityPacketsEnabled = proximityPacketsEnabled;
        }

        public void setBlacklist(boolean blacklist) {
            this.blacklist = blacklist;
        }

        public void setMaxPacketsPerSecond(int maxPacketsPerSecond) {
            this.maxPacketsPerSecond = maxPacketsPerSecond;
        }
    }

    public static class RelayConfig {
        private boolean relayEnabled = false;
        private List<String> relayUrls = new ArrayList<>();

        public void setRelayEnabled(boolean relayEnabled) {
            this.relayEnabled = relayEnabled;
        }

        public void setRelayUrls(List<String> relayUrls) {
            this.relayUrls = new ArrayList<>(relayUrls);
        }
    }
}
