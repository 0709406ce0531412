// Stand-in for Minecraft's client singleton: the local player, the level and the server entry of the world the client is in.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    private ServerData currentServer;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Null in a singleplayer world or outside a world. */
    public ServerData getCurrentServer() {
        return currentServer;
    }

    public void setCurrentServer(ServerData serverData) {
        this.currentServer = serverData;
    }
}
