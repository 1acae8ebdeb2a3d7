/*
 * Tests GameClient against a local KryoNet server on loopback. The server pushes a chat message as
 * soon as a client connects and answers a JoinRequest with a JoinResponse that echoes the
 * requested name. The test reads the client's queue through next and expects the chat message
 * first, then the reply, then the DISCONNECTED marker once the server shuts down.
 */
package com.bravobex.game.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;

import java.net.DatagramSocket;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class GameClientTest {

    /** Next message within 5 s, skipping nothing. */
    static Object next(GameClient client) throws InterruptedException {
        // Polls every 10 ms until a message arrives or five seconds pass, so it returns null on
        // timeout and the caller's assertion then fails with "null" as its message.
        long deadline = System.currentTimeMillis() + 5000;
        Object m;
        while ((m = client.poll()) == null && System.currentTimeMillis() < deadline) Thread.sleep(10);
        return m;
    }

    @Test
    @Timeout(30)
    void joinIsAnsweredInOrderAndDropIsReported() throws Exception {
        int tcp, udp;
        // Port 0 lets the system pick free TCP and UDP ports; the sockets close at the end of the
        // try block so the server can bind the same numbers.
        try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(0)) {
            tcp = s.getLocalPort();
            udp = d.getLocalPort();
        }
        Server server = new Server();
        Network.register(server);
        server.addListener(new Listener() {
            @Override
            public void connected(Connection c) {
                // Arrives before the test's first poll and must be kept.
                Network.ChatMessage hello = new Network.ChatMessage();
                hello.playerId = -1;
                hello.text = "hi";
                c.sendTCP(hello);
            }

            @Override
            public void received(Connection c, Object o) {
                if (o instanceof Network.JoinRequest) {
                    Network.JoinResponse r = new Network.JoinResponse();
                    r.accepted = true;
                    // The fixed id 7 and the echoed room name are what the assertions below check,
                    // proving the reply belongs to this request.
                    r.yourId = 7;
                    r.roomName = ((Network.JoinRequest) o).name;
                    c.sendTCP(r);
                }
            }
        });
        server.bind(new java.net.InetSocketAddress("127.0.0.1", tcp), new java.net.InetSocketAddress("127.0.0.1", udp));
        server.start();
        GameClient client = new GameClient();
        try {
            client.connect("127.0.0.1", tcp, udp);
            Network.JoinRequest join = new Network.JoinRequest();
            join.name = "sala";
            client.sendTCP(join);
            // The pause lets both the greeting and the join reply reach the client before the
            // first poll, so the order checks test the client's queue and not arrival timing.
            Thread.sleep(200);
            Object first = next(client);
            assertTrue(first instanceof Network.ChatMessage, String.valueOf(first));
            Object reply = next(client);
            assertTrue(reply instanceof Network.JoinResponse, String.valueOf(reply));
            assertTrue(((Network.JoinResponse) reply).accepted);
            assertEquals(7, ((Network.JoinResponse) reply).yourId);
            assertEquals("sala", ((Network.JoinResponse) reply).roomName);

            server.stop();
            server.close();
            // assertSame compares identity, so only the client's own DISCONNECTED instance passes,
            // not an equal copy.
            assertSame(GameClient.DISCONNECTED, next(client));
        } finally {
            // The server is stopped again here so a failed assertion still releases the bound
            // ports.
            client.close();
            server.stop();
        }
    }
}
