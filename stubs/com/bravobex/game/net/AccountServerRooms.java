/*
 * Stand-in for the game's account server (see AccountServer): its rooms and its wallpaper. Each
 * room is a match server stand-in (GameServer) running in its own process, started through
 * GameServer.main on a free port of this machine. The lines that process prints tell when the
 * room listens and what each finished match gave its players; the XP, coins and boxes then reach
 * the accounts (ProfileUpdate, MatchBoxes).
 */
package com.bravobex.game.net;

import com.bravobex.game.net.AccountNetwork.*;
import com.bravobex.game.net.AccountServer.Account;
import com.bravobex.game.net.AccountServer.Party;
import com.esotericsoftware.kryonet.Connection;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.CRC32;

/** Salas (processos de partida) e papel de parede do servidor de conta substituto. */
final class AccountServerRooms {

    static final String HOST = "127.0.0.1";
    /** Tempo que a sala tem para escutar; o cliente desiste da resposta em 8 s. */
    static final long READY_MS = 7500;

    final AccountServer s;
    final Map<Integer, Room> rooms = new LinkedHashMap<>();
    int nextMatch = 1;

    AccountServerRooms(AccountServer s) {
        this.s = s;
    }

    static final class Room {
        int id, ownerId, mode, maxPlayers, clients, port, state, players;
        String name, owner, map, password = "", country;
        boolean training;
        Party[] war;
        Process process;
        final Set<Integer> members = new LinkedHashSet<>();
        final List<String[]> results = new ArrayList<>();
        String[] end;
    }

    RoomEntry entry(Room r) {
        RoomEntry e = new RoomEntry();
        e.id = r.id; e.mode = r.mode; e.players = Math.max(r.players, r.members.size()); e.maxPlayers = r.maxPlayers; e.state = r.state;
        e.port = r.port; e.udpPort = r.port; e.clients = r.clients; e.name = r.name; e.owner = r.owner; e.map = r.map;
        e.host = HOST; e.country = r.country; e.dedicated = true; e.locked = !r.password.isEmpty();
        return e;
    }

    void list(Account a) {
        List<RoomEntry> out = new ArrayList<>();
        for (Room r : rooms.values()) if (!r.training && r.war == null && out.size() < 100) out.add(entry(r));
        RoomList l = new RoomList();
        l.rooms = out.toArray(new RoomEntry[0]);
        s.send(a, l);
    }

    void create(Account a, CreateRoom cr) {
        RoomResult res = new RoomResult();
        if (cr.map == null || cr.map.isEmpty() || cr.mode < 0 || cr.mode > 4 || cr.maxPlayers < 1 || cr.maxPlayers > 32) {
            res.reason = AccountServer.pick(a, "Sala invalida", "Invalid room");
            s.send(a, res);
            return;
        }
        Room r = new Room();
        r.id = s.nextId++;
        r.ownerId = a.id;
        r.owner = a.nick;
        r.country = a.country;
        r.name = cr.roomName == null || cr.roomName.trim().isEmpty() ? a.nick : cr.roomName.trim();
        r.map = cr.map;
        r.mode = cr.mode;
        r.maxPlayers = cr.maxPlayers;
        r.clients = cr.clients;
        r.password = cr.password == null ? "" : cr.password;
        r.training = cr.training;
        Connection c = a.conn;
        new Thread(() -> {
            String error = start(r, cr.scoreLimit, cr.autoAim, cr.bots, cr.botLevel);
            synchronized (s) {
                RoomResult rr = new RoomResult();
                rr.ok = error == null;
                rr.reason = error;
                if (rr.ok) {
                    rr.roomId = r.id; rr.dedicated = true; rr.host = HOST; rr.port = r.port; rr.password = r.password;
                    a.roomId = r.id;
                    s.pushFriendLists(a);
                }
                s.send(c, rr);
            }
        }, "RoomStart").start();
    }

    /** Abre o processo da sala e espera ele escutar; devolve o erro ou null. */
    String start(Room r, int scoreLimit, boolean autoAim, int bots, int botLevel) {
        try {
            r.port = freePort();
            List<String> cmd = new ArrayList<>(Arrays.asList(
                    new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                    GameServer.class.getName(), "" + r.port, "" + r.port, r.map, "" + r.mode, "" + scoreLimit, "" + r.maxPlayers,
                    r.name, r.password, "" + bots, "" + botLevel, "" + autoAim, "" + r.clients));
            // guerra de clas: os nomes dos times, "[TAG] Nome" de cada cla
            if (r.war != null) for (Party p : r.war) cmd.add("[" + s.clans.get(p.clanId).tag + "] " + s.clans.get(p.clanId).name);
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT);
            r.process = pb.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(r.process.getInputStream(), StandardCharsets.UTF_8));
            Object[] ready = new Object[1];
            Thread reader = new Thread(() -> read(r, in, ready), "Room-" + r.id);
            reader.setDaemon(true);
            reader.start();
            synchronized (ready) {
                long end = System.currentTimeMillis() + READY_MS;
                while (ready[0] == null && System.currentTimeMillis() < end) ready.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            if (ready[0] instanceof String) return (String) ready[0];
            if (ready[0] == null) {
                r.process.destroy();
                return "A sala nao abriu a tempo";
            }
            synchronized (s) {
                rooms.put(r.id, r);
            }
            System.out.println("Room " + r.id + " \"" + r.name + "\" " + r.map + " on " + HOST + ":" + r.port);
            return null;
        } catch (Exception e) {
            if (r.process != null) r.process.destroy();
            return "A sala nao abriu: " + e.getMessage();
        }
    }

    /** Le as linhas da sala ate ela acabar. */
    void read(Room r, BufferedReader in, Object[] ready) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                try {
                    line(r, line, ready);
                } catch (RuntimeException e) {
                    System.out.println("[room " + r.id + "] bad line: " + line + " (" + e + ")");
                }
            }
        } catch (java.io.IOException ignored) {
            // a sala acabou
        }
        signal(ready, "A sala fechou");
        synchronized (s) {
            closed(r);
        }
    }

    /**
     * ROOM READY | ROOM ERROR reason | ROOM STATE state players | ROOM LOBBY mode scoreLimit map | ROOM JOIN nick | ROOM LEFT nick |
     * ROOM PLAYER ... | ROOM END ... (ver matchEnded); o resto vai para o console.
     */
    void line(Room r, String line, Object[] ready) {
        if (line.equals("ROOM READY")) signal(ready, Boolean.TRUE);
        else if (line.startsWith("ROOM ERROR ")) signal(ready, line.substring(11));
        else if (line.startsWith("ROOM STATE ")) { String[] f = line.substring(11).split(" "); r.state = Integer.parseInt(f[0]); r.players = Integer.parseInt(f[1]); }
        else if (line.startsWith("ROOM LOBBY ")) { String[] f = line.substring(11).split(" ", 3); r.mode = Integer.parseInt(f[0]); r.map = f[2]; }
        else if (line.startsWith("ROOM PLAYER ")) r.results.add(line.substring(12).split("\\|", -1));
        else if (line.startsWith("ROOM JOIN ") || line.startsWith("ROOM LEFT ")) {
            synchronized (s) {
                Account a = s.byNick(line.substring(10));
                if (a == null) return;
                if (line.startsWith("ROOM JOIN ")) { r.members.add(a.id); a.roomId = r.id; }
                else { r.members.remove(a.id); if (a.roomId == r.id) a.roomId = 0; }
                s.pushFriendLists(a);
            }
        } else if (line.startsWith("ROOM END ")) {
            r.end = line.substring(9).split(" ");
            synchronized (s) {
                matchEnded(r);
            }
        } else System.out.println("[room " + r.id + "] " + line);
    }

    static void signal(Object[] ready, Object value) {
        synchronized (ready) {
            if (ready[0] == null) ready[0] = value;
            ready.notifyAll();
        }
    }

    void closed(Room r) {
        if (rooms.remove(r.id) == null) return;
        System.out.println("Room " + r.id + " closed");
        for (Account a : s.accounts.values()) if (a.roomId == r.id) { a.roomId = 0; s.pushFriendLists(a); }
        if (r.war != null) {
            for (int t = 0; t < 2; t++) {
                Party p = r.war[t];
                AccountServer.Clan enemy = s.clans.get(r.war[1 - t].clanId);
                p.playing = false;
                if (r.end == null) for (int id : p.members) {
                    ClanWarResult cw = new ClanWarResult();
                    cw.cancelled = true;
                    cw.enemyTag = enemy == null ? null : enemy.tag;
                    cw.enemyName = enemy == null ? null : enemy.name;
                    cw.reason = AccountServer.pick(s.accounts.get(id), "A partida foi cancelada", "The match was cancelled");
                    s.send(s.accounts.get(id), cw);
                }
                s.pushWar(p, null);
            }
        }
    }

    /**
     * "ROOM END winner team1 team2 duration" depois de uma linha "ROOM PLAYER" por jogador:
     * nick|team|result|kills|deaths|headshots|xp|coins|mvp|bot|left[|box[|stars]]. Cada conta
     * citada recebe o resultado e as estrelas; sem box, a caixa e sorteada por "matchBox"; placar e
     * historico ficam guardados;
     * todos os jogadores recebem MatchBoxes.
     */
    void matchEnded(Room r) {
        int matchId = nextMatch++;
        MatchScore score = new MatchScore();
        score.matchId = matchId; score.mode = r.mode; score.map = r.map; score.date = System.currentTimeMillis();
        score.duration = Integer.parseInt(r.end[3]);
        List<ScoreLine> lines = new ArrayList<>();
        List<String> nicks = new ArrayList<>();
        List<Integer> boxes = new ArrayList<>();
        int[] warScore = {Integer.parseInt(r.end[1]), Integer.parseInt(r.end[2])};
        for (String[] f : r.results) {
            ScoreLine l = new ScoreLine();
            l.nick = f[0]; l.result = Integer.parseInt(f[2]); l.kills = Integer.parseInt(f[3]); l.deaths = Integer.parseInt(f[4]);
            l.headshots = Integer.parseInt(f[5]); l.mvp = Boolean.parseBoolean(f[8]); l.bot = Boolean.parseBoolean(f[9]); l.left = Boolean.parseBoolean(f[10]);
            Account a = l.bot ? null : s.byNick(l.nick);
            l.level = a == null ? 0 : s.level(a.xp);
            lines.add(l);
            if (a == null) continue;
            HistoryEntry h = new HistoryEntry();
            h.matchId = matchId; h.date = score.date; h.map = r.map; h.mode = r.mode; h.result = l.result;
            h.kills = l.kills; h.deaths = l.deaths; h.headshots = l.headshots; h.mvp = l.mvp;
            h.xp = Integer.parseInt(f[6]); h.coins = Integer.parseInt(f[7]);
            int box = f.length > 11 && !f[11].isEmpty() ? Integer.parseInt(f[11]) : l.left ? -1 : matchBox();
            if (f.length > 12) a.stars += Integer.parseInt(f[12]);
            if (s.matchResult(a, h, box)) { nicks.add(a.nick); boxes.add(box); }
        }
        score.lines = lines.toArray(new ScoreLine[0]);
        s.scores.put(matchId, score);
        MatchBoxes mb = new MatchBoxes();
        mb.nicks = nicks.toArray(new String[0]);
        mb.boxes = AccountServer.ints(boxes);
        for (String[] f : r.results) if (!Boolean.parseBoolean(f[9])) s.send(s.byNick(f[0]), mb);
        if (r.war != null) warEnded(r, warScore);
        r.results.clear();
    }

    /** Caixa sorteada para quem terminou a partida ("matchBox" = caixa@chance%,...), ou -1. */
    int matchBox() {
        float roll = s.random.nextFloat() * 100;
        for (String e : s.list("matchBox")) {
            String[] f = e.split("@");
            if ((roll -= Float.parseFloat(f[1])) < 0) return Integer.parseInt(f[0].trim());
        }
        return -1;
    }

    void warEnded(Room r, int[] score) {
        AccountServer.Clan[] c = {s.clans.get(r.war[0].clanId), s.clans.get(r.war[1].clanId)};
        if (c[0] == null || c[1] == null) return;
        int winner = score[0] > score[1] ? 0 : score[1] > score[0] ? 1 : -1;
        for (int i = 0; i < 2; i++) {
            int before = c[i].mmr;
            int change = winner < 0 ? 0 : winner == i ? 25 : -25;
            c[i].mmr = Math.max(0, before + change);
            if (winner == i) c[i].warWins++;
            else if (winner >= 0) c[i].warLosses++;
            ClanWarEntry e = new ClanWarEntry();
            e.date = System.currentTimeMillis(); e.enemyTag = c[1 - i].tag; e.enemyName = c[1 - i].name; e.map = r.map; e.mode = r.mode;
            e.score = score[i]; e.enemyScore = score[1 - i]; e.result = winner < 0 ? AccountNetwork.RESULT_DRAW : winner == i ? AccountNetwork.RESULT_WIN : AccountNetwork.RESULT_LOSS;
            e.mmrChange = change; e.rated = true;
            c[i].wars.add(0, e);
            while (c[i].wars.size() > 20) c[i].wars.remove(c[i].wars.size() - 1);
            for (int id : r.war[i].members) {
                ClanWarResult w = new ClanWarResult();
                w.result = e.result; w.score = e.score; w.enemyScore = e.enemyScore; w.mmrBefore = before; w.mmrAfter = c[i].mmr;
                w.rated = true; w.enemyTag = e.enemyTag; w.enemyName = e.enemyName;
                s.send(s.accounts.get(id), w);
            }
        }
    }

    void join(Account a, JoinRoom j) {
        Room r = rooms.get(j.roomId);
        if (r == null) return;
        r.members.add(a.id);
        a.roomId = r.id;
        s.pushFriendLists(a);
    }

    void invite(Account a, InviteFriend f) {
        Account b = s.accounts.get(f.friendId);
        Room r = rooms.get(a.roomId);
        int kind;
        if (b == null || b.conn == null || a.friends.get(b.id) == null || a.friends.get(b.id) != AccountNetwork.FRIEND_OK) kind = AccountNetwork.NOTICE_INVITE_OFFLINE;
        else if (r == null || r.training) kind = AccountNetwork.NOTICE_INVITE_NO_ROOM;
        else if (!AccountNetwork.roomAllows(r.clients, b.platform)) kind = AccountNetwork.NOTICE_INVITE_PLATFORM;
        else {
            RoomInvite inv = new RoomInvite();
            inv.from = a.nick;
            inv.room = entry(r);
            inv.password = r.password;
            s.send(b, inv);
            kind = AccountNetwork.NOTICE_INVITE_SENT;
        }
        s.notice(a, kind, b == null ? null : b.nick, null);
    }

    /** Sala da guerra de clas: os dois grupos recebem ClanWarFound com o endereco. */
    void warRoom(Party x, Party y) {
        Room r = new Room();
        r.id = s.nextId++;
        r.map = s.data.getProperty("war.map", "Map01");
        r.mode = s.num("war.mode", 2);
        r.maxPlayers = x.members.size() * 2;
        r.clients = AccountNetwork.ROOM_ALL_CLIENTS;
        r.password = s.hex(4);
        r.war = new Party[]{x, y};
        AccountServer.Clan cx = s.clans.get(x.clanId), cy = s.clans.get(y.clanId);
        r.name = cx.tag + " x " + cy.tag;
        r.owner = s.accounts.get(x.leaderId).nick;
        new Thread(() -> {
            String error = start(r, s.num("war.scoreLimit", 7), false, 0, -1);
            synchronized (s) {
                for (int t = 0; t < 2; t++) {
                    Party p = r.war[t];
                    AccountServer.Clan mine = t == 0 ? cx : cy, enemy = t == 0 ? cy : cx;
                    if (error != null) { p.playing = false; s.pushWar(p, error); continue; }
                    for (int id : p.members) {
                        ClanWarFound f = new ClanWarFound();
                        f.host = HOST; f.password = r.password; f.port = r.port; f.roomId = r.id; f.mode = r.mode; f.team = t + 1; f.map = r.map;
                        f.myTag = mine.tag; f.myName = mine.name; f.enemyTag = enemy.tag; f.enemyName = enemy.name;
                        s.send(s.accounts.get(id), f);
                    }
                    s.pushWar(p, null);
                }
            }
        }, "WarRoomStart").start();
    }

    /** Porta livre em TCP e UDP ao mesmo tempo. */
    static int freePort() throws Exception {
        for (int i = 0; i < 50; i++) {
            int port;
            try (ServerSocket ss = new ServerSocket(0)) {
                port = ss.getLocalPort();
            }
            try (DatagramSocket ds = new DatagramSocket(port)) {
                return port;
            } catch (Exception busy) {
                // tenta outra
            }
        }
        throw new IllegalStateException("no free port");
    }

    void stopAll() {
        for (Room r : new ArrayList<>(rooms.values())) if (r.process != null) r.process.destroy();
    }

    // ===================================================================== papel de parede

    /** Imagem do arquivo "wallpaper", ou null para o fundo que vem com o jogo. */
    byte[] wallpaperBytes() {
        String path = s.data.getProperty("wallpaper", "").trim();
        try {
            return path.isEmpty() ? null : Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            System.out.println("Wallpaper not readable: " + path);
            return null;
        }
    }

    static int crc(byte[] b) {
        CRC32 c = new CRC32();
        c.update(b);
        return (int) c.getValue();
    }

    String wallpaperName() {
        String n = new File(s.data.getProperty("wallpaper", "").trim()).getName();
        return n.contains(".") ? n.substring(0, n.lastIndexOf('.')) : n;
    }

    void pushWallpaper(Connection c) {
        byte[] b = wallpaperBytes();
        Wallpaper w = new Wallpaper();
        w.name = b == null ? "menu" : wallpaperName();
        w.crc = b == null ? 0 : crc(b);
        w.size = b == null ? 0 : b.length;
        s.send(c, w);
    }

    /** Manda a imagem em partes de WALLPAPER_CHUNK, sem encher o buffer de envio. */
    void sendWallpaper(Connection c, String name) {
        byte[] b = wallpaperBytes();
        if (b == null || !wallpaperName().equals(name) || b.length > AccountNetwork.WALLPAPER_MAX_BYTES) return;
        int crc = crc(b);
        Thread t = new Thread(() -> {
            try {
                for (int off = 0; off < b.length && c.isConnected(); off += AccountNetwork.WALLPAPER_CHUNK) {
                    while (c.isConnected() && c.getTcpWriteBufferSize() > 65536) Thread.sleep(5);
                    WallpaperPart p = new WallpaperPart();
                    p.name = name; p.crc = crc; p.offset = off; p.total = b.length;
                    p.data = Arrays.copyOfRange(b, off, Math.min(b.length, off + AccountNetwork.WALLPAPER_CHUNK));
                    s.send(c, p);
                }
            } catch (InterruptedException ignored) {
            }
        }, "Wallpaper");
        t.setDaemon(true);
        t.start();
    }
}
