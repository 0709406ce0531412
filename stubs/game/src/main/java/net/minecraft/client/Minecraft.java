// Stand-in for Minecraft's client singleton: the local player, the level and the server entry of the world the client is in,
// and the client thread's queue of tasks.
package net.minecraft.client;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    private ServerData currentServer;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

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

    /** Queues task for the client thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The client thread's loop: runs the queued tasks in turn, for good. */
    public void run() {
        while (true) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
