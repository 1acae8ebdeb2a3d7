package com.bravobex.game.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.utils.Array;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class LanDiscoveryTest {

    @Test
    @Timeout(20)
    void searchDecodesTheResponderReply() throws Exception {
        try (LanDiscovery.Responder responder = new LanDiscovery.Responder(
                () -> LanDiscovery.encode("A|B", "m1", 2, 3, 8, 27960, Network.STATE_LOBBY, 3, true))) {
            Array<LanDiscovery.Room> rooms = LanDiscovery.search("127.0.0.1", 1000);
            assertEquals(1, rooms.size);
            LanDiscovery.Room room = rooms.first();
            assertEquals("A/B", room.name);
            assertEquals("m1", room.map);
            assertEquals(2, room.mode);
            assertEquals(3, room.players);
            assertEquals(8, room.maxPlayers);
            assertEquals(27960, room.tcpPort);
            assertEquals(Network.STATE_LOBBY, room.state);
            assertEquals(3, room.clients);
            assertTrue(room.locked);
            assertEquals("127.0.0.1", room.host);
        }
    }
}
