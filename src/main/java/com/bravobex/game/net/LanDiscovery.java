/*
 * Finds game rooms on the local network over UDP. A host keeps a Responder bound to PORT, which
 * answers each exact QUERY datagram with a status line built on demand in the format written by
 * encode. A client calls search, which sends QUERY to every target address and listens until the
 * time runs out. Each valid reply becomes a Room through decode, and replies from the same room
 * are merged. Both sides must share Network.PROTOCOL_VERSION, because decode drops replies from
 * any other version.
 */
package com.bravobex.game.net;

import com.badlogic.gdx.utils.Array;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.function.Supplier;

public final class LanDiscovery {
    public static final int PORT = 27962;
    public static final String QUERY = "GWM?";
    /** Bytes da query. */
    static final byte[] QUERY_BYTES = QUERY.getBytes(StandardCharsets.UTF_8);

    /** Uma sala anunciada. */
    public static class Room {
        public String name;
        public String owner;
        public String map;
        public int mode;
        public int players, maxPlayers;
        /**
         * Set by search from the reply's source address, not from the message text.
         */
        public String host;

        public int tcpPort;
        /** Network.STATE_*. */
        public int state;
        /** Só preenchido pela busca: ida-e-volta do UDP. */
        public long pingMs;
        /** Clientes informados pela sala; -1 = não informado. */
        public int clients = -1;
        public String country = "";
        public int udpPort;
        public boolean locked;
    }

    private LanDiscovery() {
    }

    /** Responde as queries da LAN até fechar. */
    public static class Responder implements AutoCloseable {
        private final DatagramSocket socket;
        private final Thread thread;

        /** {@code status} monta a resposta só quando alguém pergunta. */
        public Responder(Supplier<String> status) throws IOException {
            // The socket is created unbound so SO_REUSEADDR can be set before bind, letting
            // another socket bind the same port where the platform allows it.
            socket = new DatagramSocket(null);
            try {
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(PORT));
            } catch (IOException | RuntimeException e) {
                socket.close();
                throw e;
            }
            thread = new Thread(() -> {
                // Queries longer than 64 bytes are truncated and then fail the exact comparison
                // with QUERY.
                byte[] buf = new byte[64];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        socket.receive(packet);
                        if (!QUERY.equals(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8))) {
                            continue;
                        }
                        // status is called on this thread, once per valid query, not on the thread
                        // that built the Responder.
                        byte[] reply = status.get().getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    } catch (IOException e) {
                        // close() makes the blocked receive throw, and the closed socket then ends
                        // the thread. Errors on an open socket are skipped and the loop continues.
                        if (socket.isClosed())
                            return;
                    }
                }
            }, "LanDiscovery");
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void close() {
            socket.close();
        }
    }

    /** A resposta em si. */
    static String encode(String name, String map, int mode, int players, int maxPlayers, int tcpPort,
                         int state, int clientsReported, boolean locked) {
        // Fields are separated by '|' in the order decode reads them, and '|' in the name becomes
        // '/' so it cannot add a field. E.g. name A|B, map m1, mode 0, 3 of 8 players, port 27960,
        // state 0, 3 clients and unlocked give GWM|40|A/B|m1|0|3|8|27960|0|3|0.
        return "GWM|" + Network.PROTOCOL_VERSION + '|' + name.replace('|', '/') + '|' + map + '|' + mode + '|' + players
                + '|' + maxPlayers + '|' + tcpPort + '|' + state + '|' + clientsReported
                + '|' + (locked ? 1 : 0);
    }

    /** Procura salas. Bloqueia por até {@code time} ms. */
    public static Array<Room> search(String host, int time) {
        return search(host, PORT, time);
    }

    /** Busca numa porta específica. */
    public static Array<Room> search(String host, int port, int time) {
        Array<Room> rooms = new Array<>();
        // Ephemeral local port, with broadcast enabled so the global and subnet broadcast targets
        // can be sent to.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            // The short receive timeout makes the loop recheck the deadline, so the search can
            // overrun time by up to about 150 ms.
            socket.setSoTimeout(150);
            byte[] query = QUERY_BYTES;
            // pingMs is measured from here, so it includes the time spent sending to earlier
            // targets.
            long start = System.currentTimeMillis();
            for (InetAddress target : targets(host)) {
                try {
                    // A target that cannot be sent to is skipped; the remaining targets are still
                    // queried.
                    socket.send(new DatagramPacket(query, query.length, target, port));
                } catch (IOException ignored) {
                }
            }
            long deadline = start + time;
            byte[] buf = new byte[512];
            // With time zero or negative the queries are sent, no reply is read and the result is
            // empty.
            while (System.currentTimeMillis() < deadline) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException timeout) {
                    continue;
                }
                Room room = decode(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                if (room == null)
                    continue;
                room.host = packet.getAddress().getHostAddress();
                room.pingMs = System.currentTimeMillis() - start;
                // a mesma sala pode responder por mais de um destino (broadcast e loopback)
                boolean duplicate = false;
                for (Room known : rooms) {
                    // A room is identified by source address plus TCP port. Later duplicates are
                    // dropped, so the kept entry has the smallest pingMs.
                    if (known.host.equals(room.host) && known.tcpPort == room.tcpPort)
                        duplicate = true;
                }
                if (!duplicate)
                    rooms.add(room);
            }
        } catch (IOException | RuntimeException e) {
            // sem rede a busca volta com o que tiver achado
        }
        return rooms;
    }

    private static Room decode(String message) {
        String[] parts = message.split("\\|");
        // At least eight fields are required. split drops trailing empty fields, so a reply ending
        // in empty fields can fall below that.
        if (parts.length < 8 || !parts[0].equals("GWM"))
            return null;
        try {
            // outra versão de protocolo é descartada inteira
            if (Integer.parseInt(parts[1]) != Network.PROTOCOL_VERSION)
                return null;
            Room room = new Room();
            room.name = parts[2];
            room.map = parts[3];
            room.mode = Integer.parseInt(parts[4]);
            room.players = Integer.parseInt(parts[5]);
            room.maxPlayers = Integer.parseInt(parts[6]);
            room.tcpPort = Integer.parseInt(parts[7]);
            // Fields 8 to 10 are optional: a shorter reply means state PLAYING, clients -1 and
            // unlocked.
            room.state = parts.length > 8 ? Integer.parseInt(parts[8]) : Network.STATE_PLAYING;
            room.clients = parts.length > 9 ? Integer.parseInt(parts[9]) : -1;
            // Only the exact text 1 marks a room as locked.
            room.locked = parts.length > 10 && parts[10].equals("1");
            return room;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Broadcast da LAN inteira; com endereço dado vai direto nele. */
    private static Array<InetAddress> targets(String host) throws IOException {
        Array<InetAddress> targets = new Array<>();
        if (host != null) {
            // With an address given, only that host is queried, by name lookup if needed. A failed
            // lookup throws and search returns an empty list.
            targets.add(InetAddress.getByName(host));
            return targets;
        }
        targets.add(InetAddress.getByName("255.255.255.255"));
        // Loopback reaches a room hosted on this machine, which may also answer through broadcast;
        // search's duplicate check handles that.
        targets.add(InetAddress.getLoopbackAddress());
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces == null)
            return targets;
        for (NetworkInterface nif : Collections.list(interfaces)) {
            if (!nif.isUp() || nif.isLoopback())
                continue;
            for (InterfaceAddress address : nif.getInterfaceAddresses()) {
                // Only addresses that have a broadcast address, in practice IPv4, add a target;
                // interfaces that are down or loopback are skipped.
                if (address.getBroadcast() != null)
                    targets.add(address.getBroadcast());
            }
        }
        return targets;
    }
}
