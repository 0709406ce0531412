// Stand-in for Fabric API's PacketSender: only the type that the JOIN callback names.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
