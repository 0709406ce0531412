// Stand-in for PatPat's ProxLib servers whitelist, saved as config/patpat-proxlib-servers.json.
package net.lopymine.patpat.client.config.list;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public class PatPatClientProxLibServersWhitelistConfig {

    public static void rewriteServersList(List<String> servers) {
        try {
            Files.writeString(FabricLoader.getInstance().getConfigDir().resolve("patpat-proxlib-servers.json"), new Gson().toJson(servers));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
