// Stand-in for PatPat's ProxLib manager: only the flag that stops proximity packets once a server sent one.
package net.lopymine.patpat.client.packet;

public class PatPatClientProxLibManager {
    public static boolean disabledBecauseReceivedPacketFromServer = false;
}
