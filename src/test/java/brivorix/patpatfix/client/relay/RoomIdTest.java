/*
 * Checks deriveRoomId on four addresses: ports are dropped, case is lowered, three-label names are
 * cut to their last two labels, and IPv4 addresses and single labels are kept whole.
 */
package brivorix.patpatfix.client.relay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RoomIdTest {

    @Test
    void roomIsTheRootDomainTheWholeIpv4OrTheSingleLabel() {
        assertEquals("foo.com", WebSocketRelayManager.deriveRoomId("Mc.Foo.COM:25565"));
        assertEquals("foo.com", WebSocketRelayManager.deriveRoomId("play.foo.com"));
        assertEquals("127.0.0.1", WebSocketRelayManager.deriveRoomId("127.0.0.1:25565"));
        assertEquals("localhost", WebSocketRelayManager.deriveRoomId("LocalHost:25565"));
    }
}
