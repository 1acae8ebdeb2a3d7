/*
 * The first test runs a full handshake over a real KryoNet connection. The server sends its Hello
 * on connect, and the client's listener answers it with the Start built by answer. The server
 * passes that Start to accept, and the client sends GetOnline only after ready reports true,
 * expecting an OnlineCount of 42 back. The second test calls answer on a client pinned to another
 * key's fingerprint and expects null.
 */
package com.bravobex.game.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class SealedLinkTest {

    @Test
    @Timeout(30)
    void handshakeThenSealedMessagesBothWays() throws Exception {
        int port;
        // Only a TCP port is needed, because the server binds with a null UDP address.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        SealedLink.Serialization serverSide = SealedLink.Serialization.server(SealedLink.newKeyPair());
        // Passing the Serialization to the constructor routes every message on this server through
        // it.
        Server server = new Server(16384, 16384, serverSide);
        AccountNetwork.register(server);
        server.addListener(new Listener() {
            @Override
            public void connected(Connection c) {
                // Sending the Hello from connected makes the server open the handshake on every
                // new connection.
                c.sendTCP(serverSide.hello());
            }

            @Override
            public void received(Connection c, Object o) {
                if (o instanceof SealedLink.Start) {
                    serverSide.accept(c, (SealedLink.Start) o);
                } else if (o instanceof AccountNetwork.GetOnline) {
                    AccountNetwork.OnlineCount count = new AccountNetwork.OnlineCount();
                    count.players = 42;
                    c.sendTCP(count);
                }
            }
        });
        server.bind(new InetSocketAddress("127.0.0.1", port), null);
        server.start();

        SealedLink.Serialization clientSide = SealedLink.Serialization.client("");
        Client client = new SafeClient(16384, 16384, clientSide);
        AccountNetwork.register(client);
        BlockingQueue<Object> inbox = new ArrayBlockingQueue<>(10);
        client.addListener(new Listener() {
            @Override
            public void received(Connection c, Object o) {
                // Framework messages such as keep-alives are filtered out so the inbox holds only
                // application replies; ArrayBlockingQueue.add throws if more than ten pile up.
                if (o instanceof SealedLink.Hello) c.sendTCP(clientSide.answer(c, (SealedLink.Hello) o));
                else if (!(o instanceof com.esotericsoftware.kryonet.FrameworkMessage)) inbox.add(o);
            }
        });
        client.start();
        try {
            client.connect(5000, "127.0.0.1", port);
            long deadline = System.currentTimeMillis() + 5000;
            while (!clientSide.ready(client) && System.currentTimeMillis() < deadline) Thread.sleep(10);
            assertTrue(clientSide.ready(client));
            // The server derives its key when Start arrives; give it that moment.
            Thread.sleep(200);
            client.sendTCP(new AccountNetwork.GetOnline());
            // poll returns null after five seconds, which the next assertion reports as "null".
            Object reply = inbox.poll(5, TimeUnit.SECONDS);
            assertTrue(reply instanceof AccountNetwork.OnlineCount, String.valueOf(reply));
            assertEquals(42, ((AccountNetwork.OnlineCount) reply).players);
        } finally {
            client.stop();
            server.stop();
        }
    }

    @Test
    void pinnedClientRefusesAnotherServerKey() {
        SealedLink.Hello hello = SealedLink.Serialization.server(SealedLink.newKeyPair()).hello();
        String otherPin = SealedLink.fingerprint(SealedLink.newKeyPair().getPublic().getEncoded());
        // A bare anonymous Connection is enough because no network is involved; the Hello carries
        // a key from one pair while the pin is the fingerprint of a second pair, so answer must
        // refuse it.
        assertNull(SealedLink.Serialization.client(otherPin).answer(new Connection() { }, hello));
    }
}
