/*
 * Keeps one connection to a match server. The listener runs on the kryonet update thread and puts
 * every game message into the inbox, in arrival order; the interface drains it through poll, so
 * messages that arrive before the first poll are kept. When the link drops, DISCONNECTED is
 * queued after everything received before it. Plain kryonet with the Network classes: no sealing
 * and no login, unlike AccountClient.
 */
package com.bravobex.game.net;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage;
import com.esotericsoftware.kryonet.Listener;

import java.util.concurrent.ConcurrentLinkedQueue;

/** Conexao com o servidor da partida (saguao + partida). */
public class GameClient {

    /** Mensagem interna enviada a {@link #poll()} quando a conexao cai. */
    public static final Object DISCONNECTED = new Object();

    private final Client client;
    private final ConcurrentLinkedQueue<Object> inbox = new ConcurrentLinkedQueue<>();

    public GameClient() {
        // Same buffer sizes as the account connection.
        client = new Client(16384, 16384);
        client.setTimeout(30000);
        Network.register(client);
        client.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object obj) {
                if (obj instanceof FrameworkMessage) return;
                inbox.add(obj);
            }

            @Override
            public void disconnected(Connection connection) {
                inbox.add(DISCONNECTED);
            }
        });
        client.start();
    }

    /** Conecta e bloqueia ate a conexao abrir; lanca excecao na falha. */
    public void connect(String host, int tcpPort, int udpPort) throws Exception {
        client.connect(5000, host, tcpPort, udpPort);
    }

    public void sendTCP(Object message) {
        client.sendTCP(message);
    }

    /** Proxima mensagem recebida, ou nulo se nao ha nenhuma. */
    public Object poll() {
        return inbox.poll();
    }

    public void close() {
        client.close();
        client.stop();
    }
}
