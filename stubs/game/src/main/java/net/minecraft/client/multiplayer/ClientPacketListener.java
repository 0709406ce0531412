// Stand-in for Minecraft's ClientPacketListener: only the type that the connection callbacks name.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
