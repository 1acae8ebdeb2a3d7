/*
 * Stand-in for the game's match server (com.bravobex.game.net.GameServer), which is outside code
 * and not part of this tree. LocalServer.HostConfig.createHost loads it by reflection for local
 * rooms; main starts a room in a process of its own (the account server stand-in's rooms,
 * AccountServerRooms):
 *
 *   java -cp <cp> com.bravobex.game.net.GameServer <tcpPort> <udpPort> <map> <mode> <scoreLimit>
 *        <maxPlayers> [roomName] [password] [bots] [botLevel] [autoAim] [clients] [team1Name team2Name]
 *
 * (roomName defaults to "Sala", password to "" = open, bots to 0, botLevel to -1 = static bots,
 * autoAim to true, clients to -1 = all; mode 0-4 as Network.MODE_*.) With two team names ("[TAG]
 * Name", as --teamnames gives them to a game that hosts) the room is a clan war: each player whose
 * clan tag opens a name plays on that team, and the match starts by itself once the room is full.
 * The classpath needs gdx-backend-headless, and the working directory the game's gwm/ folder. Rooms
 * of the account server are joined with one port for TCP and UDP, so give the same number twice
 * there. main tells on its standard output, in the lines AccountServerRooms reads: "ROOM READY"
 * once the ports are bound (or "ROOM ERROR reason"), "ROOM JOIN nick" and "ROOM LEFT nick" for the
 * humans, "ROOM STATE state humans" after each change, "ROOM LOBBY mode scoreLimit map" after the
 * owner's settings, and at each match end one "ROOM PLAYER
 * nick|team|result|kills|deaths|headshots|xp|coins|mvp|bot|left||stars" per player (stars picked
 * up), then "ROOM END winner team1 team2 seconds" (the scores of the sides the teams started on).
 * It runs until the process that started it ends, or its last human leaves. Only rooms that a game
 * hosts itself answer LAN searches.
 *
 * One thread does everything: it pumps kryonet (Server.update), handles each message as it
 * arrives, and steps the match at Network.TICK_RATE. Bots run on the project's own Bot,
 * Visibility and BotWorldCache; rewards come from RoundStats; the LAN answer from
 * LanDiscovery.encode.
 */
package com.bravobex.game.net;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntFloatMap;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.IntSet;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import unnamed.Bot;
import unnamed.BotWorldCache;
import unnamed.GameBalance;
import unnamed.Level;
import unnamed.LocalServer;
import unnamed.MainGame;
import unnamed.RoundStats;
import unnamed.Visibility;
import unnamed.WeaponDef;

public class GameServer implements LocalServer {

    private static final float DT = 1f / Network.TICK_RATE;
    /** Seconds a dead player waits outside round modes (the death panel counts down up to 5). */
    private static final float RESPAWN_DELAY = 5f;
    /** Seconds the match waits for the players to load before it starts without them. */
    private static final float LOAD_WAIT = 15f;
    private static final float ROUND_END_DELAY = 5f;
    private static final float ROUND_COUNTDOWN = 3f;
    private static final float PLANT_TIME = 3f, DEFUSE_TIME = 5f, BOMB_TIME = 40f;
    /** Health kit: "regenera 2,5 por segundo". */
    private static final float HEAL_RATE = 2.5f;
    private static final float STAR_TIME = 20f, DROP_TIME = 30f, STAR_RANGE = 1.5f;
    /** Chance that a bot shot hits, by difficulty. */
    private static final float[] BOT_HIT_CHANCE = { 0.25f, 0.4f, 0.55f };
    private static final int DEFAULT_TIME_LIMIT = 600;

    // room
    private volatile String roomName;
    private volatile String map;
    private volatile int mode;
    private int scoreLimit, timeLimit = DEFAULT_TIME_LIMIT;
    private final String password;
    private final int maxPlayers, botLevel, clients;
    private final boolean autoAim, friendlyFire;
    private final int tcpPort, udpPort;
    private volatile int state = Network.STATE_LOBBY;
    private volatile int playerCount;
    private int ownerId = -1, nextId = 1;
    /** Names of the players kicked from this room: they stay out for the room's life. */
    private final Set<String> kickedNames = new HashSet<>();
    /** --teamnames of the game that hosts the room (JoinResponse.teamNames), and its --pos: x, y, z, yaw of the host's spawn. */
    private String[] teamNames;
    private float[] hostPos;

    private final ArrayList<Member> members = new ArrayList<>();
    private final IntMap<Member> byConnection = new IntMap<>();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    private Server server;
    private LanDiscovery.Responder responder;
    private Thread thread;
    private volatile boolean running;

    // match
    private Level level;
    private BotWorldCache world;
    private Visibility visibility;
    private final ArrayList<Member> agents = new ArrayList<>();
    private int tick, score1, score2;
    private float timeLeft, matchTime, waitLeft, secondTimer, pingTimer;
    private boolean waiting;
    private final IntMap<Network.WeaponDrop> drops = new IntMap<>();
    private final IntMap<Network.StarDrop> stars = new IntMap<>();
    /** Match time at which each drop or star goes away. */
    private final IntFloatMap dropEnds = new IntFloatMap(), starEnds = new IntFloatMap();
    private int nextDropId = 1, nextStarId = 1;

    // rounds and bomb
    private int round, roundWinner;
    private float roundLeft, roundEndTimer;
    private boolean sidesSwapped, swapAnnounce;
    private final Network.BombState bomb = new Network.BombState();
    private boolean bombDirty;
    /** Who dropped the bomb: takes it again only after leaving it. */
    private int bombDropper = -1;

    /** A player in the room: a human with a connection or a bot. */
    private final class Member implements Visibility.Agent {
        final Network.PlayerInfo info = new Network.PlayerInfo();
        final Network.PlayerState state = new Network.PlayerState();
        Connection connection;
        Bot bot;
        WeaponDef botWeapon;
        float fireCooldown;
        /** Got MatchStart or sent JoinMatch; inMatch once MatchLoaded came. */
        boolean joined, inMatch, holdingBomb;
        int primary, shown, magazine, reserve, stars;
        Network.SetGear gear = new Network.SetGear();
        float respawn, healLeft, healCarry;
        int lastKiller;
        final IntSet damagers = new IntSet();
        final RoundStats stats = new RoundStats();

        public Network.PlayerState getState() {
            return state;
        }

        public int getTeam() {
            return Network.teams(mode) ? info.team : 0;
        }
    }

    public GameServer(String map, int mode, int scoreLimit, String roomName, String password, int maxPlayers,
                      int bots, int botLevel, boolean autoAim, boolean friendlyFire, int clients, int tcpPort, int udpPort) {
        this.map = map;
        this.mode = mode;
        this.scoreLimit = scoreLimit;
        this.roomName = roomName;
        this.password = password == null ? "" : password;
        this.maxPlayers = maxPlayers;
        this.botLevel = botLevel;
        this.autoAim = autoAim;
        this.friendlyFire = friendlyFire;
        this.clients = clients;
        this.tcpPort = tcpPort;
        this.udpPort = udpPort;
        for (int i = 0; i < bots; i++) {
            Member m = new Member();
            m.info.id = nextId++;
            m.info.name = "BOT " + (i + 1);
            m.info.bot = true;
            m.info.ready = true;
            m.info.team = smallerTeam();
            m.bot = new Bot(m, botLevel);
            m.state.id = m.info.id;
            members.add(m);
        }
        playerCount = members.size();
    }

    /** Called through LocalServer.HostConfig.createHost; its fields carry the values its one writer puts in them. */
    public static LocalServer host(LocalServer.HostConfig config) {
        GameServer server = new GameServer(config.serverName, config.roundLimit, config.timeLimit, config.password,
                config.description, config.maxPlayers, config.botCount, config.killLimit, config.allowBots,
                config.friendlyFire, config.port, config.mode, config.team);
        server.teamNames = MainGame.commandLineArgs;
        server.hostPos = config.ranked ? MainGame.forcedOffsets : null;
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // maps, navmesh and weapons are read through Gdx.files: the headless backend (only a runtime dependency)
        Class<?> config = Class.forName("com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration");
        Class.forName("com.badlogic.gdx.backends.headless.HeadlessApplication").getConstructor(ApplicationListener.class, config)
                .newInstance(new ApplicationAdapter() {}, config.getConstructor().newInstance());
        LocalServer.HostConfig c = new LocalServer.HostConfig();
        c.mode = Integer.parseInt(args[0]);
        c.team = Integer.parseInt(args[1]);
        c.serverName = args[2];
        c.roundLimit = Integer.parseInt(args[3]);
        c.timeLimit = Integer.parseInt(args[4]);
        c.maxPlayers = Integer.parseInt(args[5]);
        c.password = args.length > 6 ? args[6] : "Sala";
        c.description = args.length > 7 ? args[7] : "";
        c.botCount = args.length > 8 ? Integer.parseInt(args[8]) : 0;
        c.killLimit = args.length > 9 ? Integer.parseInt(args[9]) : -1;
        c.allowBots = args.length <= 10 || Boolean.parseBoolean(args[10]);
        c.port = args.length > 11 ? Integer.parseInt(args[11]) : -1;
        if (args.length > 13) MainGame.commandLineArgs = new String[]{args[12], args[13]};
        roomProcess = true;
        GameServer server;
        try {
            server = (GameServer) host(c);
        } catch (RuntimeException e) {
            System.out.println("ROOM ERROR " + e.getMessage());
            System.exit(1);
            return;
        }
        System.out.println("ROOM READY");
        ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(server::stop));
        server.thread.join();
        System.exit(0);
    }

    /** Set by main: the room tells what happens in it on standard output (see the top of this file). */
    private static boolean roomProcess;

    /** In a room process: the given lines, then the room's state and number of humans. */
    private void report(String... lines) {
        if (!roomProcess) return;
        for (String line : lines) System.out.println("ROOM " + line);
        System.out.println("ROOM STATE " + state + " " + (members.size() - bots()));
    }

    // ------------------------------------------------------------------ LocalServer

    @Override
    public synchronized void start() {
        if (running) return;
        try {
            server = new Server(65536, 16384);
            Network.register(server);
            server.addListener(new Listener() {
                @Override
                public void received(Connection c, Object message) {
                    if (message instanceof FrameworkMessage) return;
                    try {
                        handle(c, message);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void disconnected(Connection c) {
                    // may come from inside a send loop: the player leaves on the next turn
                    tasks.add(() -> {
                        Member m = byConnection.remove(c.getID());
                        if (m != null) leave(m, false);
                    });
                }
            });
            server.bind(tcpPort, udpPort);
            if (!roomProcess) responder = new LanDiscovery.Responder(() -> LanDiscovery.encode(roomName, map, mode, playerCount,
                    maxPlayers, tcpPort, state, clients, !password.isEmpty()));
        } catch (IOException e) {
            if (server != null) server.close();
            throw new RuntimeException(e.getMessage(), e);
        }
        running = true;
        thread = new Thread(this::loop, "GameServer");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public boolean isRunning() {
        return running && thread != null && thread.isAlive();
    }

    @Override
    public void setName(String name) {
        tasks.add(() -> {
            roomName = name;
            sendAll(lobbyState());
        });
    }

    @Override
    public void stop() {
        running = false;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(3000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void setReady(boolean ready) {
        tasks.add(() -> {
            Member owner = find(ownerId);
            if (owner == null) return;
            owner.info.ready = ready;
            sendAll(owner.info);
        });
    }

    private void loop() {
        long next = System.nanoTime();
        try {
            while (running) {
                try {
                    Runnable task;
                    while ((task = tasks.poll()) != null) task.run();
                    if (state == Network.STATE_PLAYING) step(DT);
                    pingTimer -= DT;
                    if (pingTimer <= 0) {
                        pingTimer = 2f;
                        sendPings();
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                next += 1000000000L / Network.TICK_RATE;
                // after a long step (a level load) the clock starts again from now
                if (System.nanoTime() - next > 1000000000L) next = System.nanoTime();
                long wait;
                do {
                    wait = (next - System.nanoTime()) / 1000000L;
                    server.update((int) Math.max(wait, 0));
                } while (wait > 0 && running);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            running = false;
            Network.RoomClosed closed = new Network.RoomClosed();
            closed.playing = state == Network.STATE_PLAYING;
            sendAll(closed);
            if (responder != null) responder.close();
            server.close();
            try {
                server.dispose();
            } catch (IOException ignored) {
            }
        }
    }

    // ------------------------------------------------------------------ messages

    private void handle(Connection c, Object message) {
        if (message instanceof Network.JoinRequest) {
            join(c, (Network.JoinRequest) message);
            return;
        }
        Member m = byConnection.get(c.getID());
        if (m == null) return;
        if (message instanceof Network.PlayerUpdate) {
            Network.PlayerUpdate u = (Network.PlayerUpdate) message;
            if (!m.inMatch || !m.state.alive) return;
            m.state.x = u.x;
            m.state.y = u.y;
            m.state.z = u.z;
            m.state.yaw = u.yaw;
            m.state.pitch = u.pitch;
            m.state.crouch = u.crouch;
            m.state.moving = u.moving;
            m.primary = u.primary;
            m.magazine = u.primaryMagazine;
            m.reserve = u.primaryReserve;
        } else if (message instanceof Network.HitClaim) {
            Network.HitClaim h = (Network.HitClaim) message;
            Member target = find(h.targetId);
            if (target == null || !m.state.alive || !target.inMatch) return;
            WeaponDef def = WeaponDef.getByOnlineId(h.weapon);
            float damage = def.melee && h.heavy ? def.damage2 : def.getDamageAt(h.distance);
            hurt(target, m, damage, h.headshot, def, h.weapon);
        } else if (message instanceof Network.ShotFired) {
            Network.ShotFired s = (Network.ShotFired) message;
            s.playerId = m.info.id;
            sendOthers(m, s);
        } else if (message instanceof Network.ChangeWeapon) {
            ((Network.ChangeWeapon) message).playerId = m.info.id;
            sendOthers(m, message);
        } else if (message instanceof Network.PlayerAction) {
            ((Network.PlayerAction) message).playerId = m.info.id;
            sendOthers(m, message);
        } else if (message instanceof Network.GrenadeThrow) {
            ((Network.GrenadeThrow) message).playerId = m.info.id;
            sendOthers(m, message);
        } else if (message instanceof Network.GrenadeExplode) {
            Network.GrenadeExplode g = (Network.GrenadeExplode) message;
            g.playerId = m.info.id;
            sendOthers(m, g);
            explode(m, g);
        } else if (message instanceof Network.FallDamage) {
            if (!m.state.alive) return;
            float damage = ((Network.FallDamage) message).damage * (1f - m.gear.fallReduction);
            hurt(m, null, damage, false, null, Network.FALL_WEAPON);
        } else if (message instanceof Network.UseHealthKit) {
            if (!m.state.alive) return;
            m.healLeft += ((Network.UseHealthKit) message).heal;
            m.state.regen = m.healLeft > 0;
        } else if (message instanceof Network.PickWeapon) {
            pick(m, (Network.PickWeapon) message);
        } else if (message instanceof Network.BombUse) {
            m.holdingBomb = ((Network.BombUse) message).holding;
        } else if (message instanceof Network.BombDrop) {
            if (bomb.state == Network.BOMB_CARRIED && bomb.carrierId == m.info.id) dropBomb(m);
        } else if (message instanceof Network.ChatMessage) {
            Network.ChatMessage chat = (Network.ChatMessage) message;
            chat.playerId = m.info.id;
            sendAll(chat);
        } else if (message instanceof Network.SetTeam) {
            int team = ((Network.SetTeam) message).team;
            if (state != Network.STATE_PLAYING && (team == 1 || team == 2)) {
                m.info.team = team;
                sendAll(m.info);
            }
        } else if (message instanceof Network.SetReady) {
            m.info.ready = ((Network.SetReady) message).ready;
            sendAll(m.info);
        } else if (message instanceof Network.LobbySettings) {
            Network.LobbySettings s = (Network.LobbySettings) message;
            if (m.info.id != ownerId || state == Network.STATE_PLAYING || !Network.validMode(s.mode)) return;
            if (s.map != null) map = s.map;
            mode = s.mode;
            scoreLimit = s.scoreLimit;
            timeLimit = s.timeLimit;
            sendAll(lobbyState());
            report("LOBBY " + mode + " " + scoreLimit + " " + map);
        } else if (message instanceof Network.KickPlayer) {
            Member target = find(((Network.KickPlayer) message).id);
            if (m.info.id != ownerId || target == null || target == m) return;
            if (target.connection != null) {
                Network.Kicked kicked = new Network.Kicked();
                kicked.reason = "Voce foi expulso da sala.";
                target.connection.sendTCP(kicked);
                kickedNames.add(target.info.name);
                byConnection.remove(target.connection.getID());
                target.connection.close();
            }
            leave(target, true);
        } else if (message instanceof Network.SelectLoadout) {
            Network.SelectLoadout s = (Network.SelectLoadout) message;
            m.primary = s.primary;
            m.shown = s.shown;
            if (s.shown != 0) m.info.weapon = s.shown;
            sendAll(m.info);
        } else if (message instanceof Network.SetGear) {
            m.gear = (Network.SetGear) message;
            m.info.back = m.gear.back;
            sendAll(m.info);
        } else if (message instanceof Network.SetLevel) {
            m.info.level = ((Network.SetLevel) message).level;
            sendAll(m.info);
        } else if (message instanceof Network.StartMatch) {
            if (m.info.id == ownerId && state != Network.STATE_PLAYING) startMatch();
        } else if (message instanceof Network.JoinMatch) {
            if (state == Network.STATE_PLAYING) m.joined = true;
        } else if (message instanceof Network.MatchLoaded) {
            if (state == Network.STATE_PLAYING && m.joined && !m.inMatch) loaded(m);
        }
    }

    private void join(Connection c, Network.JoinRequest r) {
        Network.JoinResponse response = new Network.JoinResponse();
        int humans = members.size() - bots();
        if (r.protocol != Network.PROTOCOL_VERSION) {
            response.reason = "Versao do jogo diferente";
        } else if (!password.isEmpty() && !password.equals(r.password)) {
            response.needPassword = true;
            response.reason = "Senha incorreta";
        } else if (kickedNames.contains(r.name)) {
            response.reason = "Voce foi expulso da sala.";
        } else if (humans >= maxPlayers) {
            response.reason = "Sala cheia";
        } else {
            Member m = new Member();
            m.connection = c;
            m.info.id = nextId++;
            m.info.name = r.name;
            m.info.character = r.character;
            m.info.weapon = r.weapon;
            m.info.level = r.level;
            m.info.vip = r.vip;
            m.info.vipLevel = r.vipLevel;
            m.info.platform = r.platform;
            m.info.clan = Network.cleanClanTag(r.clan);
            m.info.back = r.back;
            m.info.team = smallerTeam();
            for (int t = 0; teamNames != null && t < teamNames.length; t++) if (teamNames[t].startsWith("[" + m.info.clan + "]")) m.info.team = t + 1;
            m.state.id = m.info.id;
            m.primary = r.primary;
            m.gear.armor = r.armor;
            m.gear.headArmor = r.headArmor;
            m.gear.armorRatio = r.armorRatio;
            m.gear.headArmorRatio = r.headArmorRatio;
            m.gear.fallReduction = r.fallReduction;
            m.gear.back = r.back;
            m.gear.extras = r.extras;
            if (ownerId <= 0) ownerId = m.info.id;
            members.add(m);
            byConnection.put(c.getID(), m);
            playerCount = members.size();

            response.accepted = true;
            response.yourId = m.info.id;
            response.map = map;
            response.mode = mode;
            response.scoreLimit = scoreLimit;
            response.timeLimit = timeLimit;
            response.timeLeft = state == Network.STATE_PLAYING ? timeLeft : 0;
            response.state = state;
            response.roomName = roomName;
            response.maxPlayers = maxPlayers;
            response.ownerId = ownerId;
            response.autoAim = autoAim;
            response.players = infos();
            response.sidesSwapped = sidesSwapped;
            response.teamNames = teamNames;
            c.sendTCP(response);
            sendOthers(m, m.info);
            report("JOIN " + m.info.name);
            // clan war: starts by itself once everyone is in
            if (teamNames != null && humans + 1 == maxPlayers && state == Network.STATE_LOBBY) startMatch();
            return;
        }
        c.sendTCP(response);
    }

    /** Removes a player who left or was kicked. */
    private void leave(Member m, boolean kicked) {
        if (!members.remove(m)) return;
        playerCount = members.size();
        if (bomb.carrierId == m.info.id && (bomb.state == Network.BOMB_CARRIED || bomb.state == Network.BOMB_PLANTING))
            dropBomb(m);
        Network.PlayerLeft left = new Network.PlayerLeft();
        left.id = m.info.id;
        left.kicked = kicked;
        sendAll(left);
        if (m.bot == null) report("LEFT " + m.info.name);
        // uma sala do servidor de conta acaba quando sai o ultimo humano
        if (roomProcess && m.bot == null && members.size() == bots()) running = false;
        if (m.info.id == ownerId) {
            ownerId = -1;
            for (Member other : members) {
                if (other.connection != null) {
                    ownerId = other.info.id;
                    break;
                }
            }
            sendAll(lobbyState());
        }
    }

    // ------------------------------------------------------------------ match

    private void startMatch() {
        state = Network.STATE_PLAYING;
        score1 = score2 = 0;
        tick = 0;
        matchTime = 0;
        timeLeft = timeLimit;
        round = 0;
        sidesSwapped = false;
        swapAnnounce = false;
        drops.clear();
        dropEnds.clear();
        stars.clear();
        starEnds.clear();
        try {
            level = Level.load(map);
            world = BotWorldCache.load(level);
        } catch (RuntimeException e) {
            e.printStackTrace();
            level = null;
            world = null;
        }
        visibility = world == null ? null : new Visibility(world.shootMesh);
        Array<WeaponDef> weapons = new Array<>();
        try {
            weapons = WeaponDef.getAIWeapons(botLevel);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        bomb.state = Network.BOMB_NONE;
        bomb.carrierId = bomb.actorId = -1;
        for (Member m : members) {
            m.info.kills = m.info.deaths = m.info.headshots = m.stars = 0;
            m.stats.reset();
            m.state.alive = false;
            m.respawn = 0;
            m.lastKiller = 0;
            m.joined = true;
            m.inMatch = m.bot != null;
            if (m.bot != null) {
                m.botWeapon = weapons.isEmpty() ? null : weapons.random();
                m.info.weapon = m.primary = m.botWeapon == null ? 0 : m.botWeapon.onlineId;
            }
        }
        Network.MatchStart start = new Network.MatchStart();
        start.map = map;
        start.mode = mode;
        start.scoreLimit = scoreLimit;
        start.timeLimit = timeLimit;
        start.autoAim = autoAim;
        start.players = infos();
        sendAll(start);
        waiting = true;
        waitLeft = LOAD_WAIT;
        report();
    }

    private void loaded(Member m) {
        m.inMatch = true;
        if (waiting) return;
        if (!Network.rounds(mode)) spawn(m, 0);
        Network.WeaponDrop[] list = new Network.WeaponDrop[drops.size];
        int i = 0;
        for (Network.WeaponDrop d : drops.values()) list[i++] = d;
        m.connection.sendTCP(list);
        for (Network.StarDrop s : stars.values()) m.connection.sendTCP(s);
        m.connection.sendTCP(score());
        if (Network.rounds(mode)) m.connection.sendTCP(bombState());
    }

    private void step(float dt) {
        tick++;
        if (waiting) {
            boolean all = true;
            for (Member m : members) all &= m.inMatch || !m.joined;
            waitLeft -= dt;
            if (!all && waitLeft > 0) return;
            waiting = false;
            if (Network.rounds(mode)) {
                round = 1;
                startRound();
            } else {
                for (Member m : members) if (m.inMatch) spawn(m, 0);
            }
        }
        matchTime += dt;

        for (Member m : members) {
            if (!m.inMatch) continue;
            if (!m.state.alive && m.respawn > 0) {
                m.respawn -= dt;
                if (m.respawn <= 0) spawn(m, 0);
            }
            if (m.state.alive && m.healLeft > 0) {
                float heal = Math.min(HEAL_RATE * dt, m.healLeft);
                m.healLeft -= heal;
                m.healCarry += heal;
                int whole = (int) m.healCarry;
                m.healCarry -= whole;
                m.state.health = Math.min(GameBalance.DEFAULT_HEALTH, m.state.health + whole);
                if (m.state.health >= GameBalance.DEFAULT_HEALTH) m.healLeft = 0;
            }
            m.state.regen = m.state.alive && m.healLeft > 0;
        }

        agents.clear();
        for (Member m : members) if (m.inMatch) agents.add(m);
        if (world != null && botLevel >= 0) {
            visibility.refresh(dt, agents);
            for (Member m : agents) {
                if (m.bot == null || !m.state.alive) continue;
                m.bot.update(dt, world, visibility);
                botFire(m, dt);
            }
        }

        if (state != Network.STATE_PLAYING) return;
        stepItems();
        if (Network.rounds(mode)) stepRound(dt);
        if (state != Network.STATE_PLAYING) return;

        Network.Snapshot snapshot = new Network.Snapshot();
        snapshot.tick = tick;
        snapshot.players = new Network.PlayerState[agents.size()];
        for (int i = 0; i < agents.size(); i++) snapshot.players[i] = agents.get(i).state;
        for (Member m : members) if (m.connection != null && m.joined) m.connection.sendTCP(snapshot);

        secondTimer -= dt;
        if (!Network.rounds(mode)) {
            if (timeLimit > 0) timeLeft -= dt;
            if (timeLimit > 0 && timeLeft <= 0) {
                endMatch(leader());
                return;
            }
        }
        if (secondTimer <= 0) {
            secondTimer = 1f;
            sendAll(score());
        }
    }

    private void spawn(Member m, int keptWeapon) {
        Network.PlayerState s = m.state;
        Vector3 at = new Vector3();
        float yaw = 0;
        if (level != null && level.spawns.size > 0) {
            Level.SpawnPoint point = level.getSpawns(Network.teams(mode) ? m.info.team : Level.SPAWN_ANY).random();
            at.set(point.position);
            yaw = point.rotationY;
        }
        if (hostPos != null && m.info.id == ownerId) {
            at.set(hostPos[0], hostPos[1], hostPos[2]);
            yaw = hostPos[3];
        }
        s.x = at.x;
        s.y = at.y;
        s.z = at.z;
        s.yaw = yaw;
        s.pitch = 0;
        s.crouch = s.moving = false;
        s.alive = true;
        s.health = GameBalance.DEFAULT_HEALTH;
        s.armor = m.gear.armor;
        s.headArmor = m.gear.headArmor;
        s.regen = false;
        m.healLeft = m.healCarry = 0;
        m.respawn = 0;
        m.holdingBomb = false;
        m.damagers.clear();
        if (m.bot != null) m.bot.reset();
        if (m.botWeapon != null) {
            m.magazine = m.botWeapon.numBullets;
            m.reserve = m.botWeapon.totalBullets;
        }
        Network.PlayerSpawn spawn = new Network.PlayerSpawn();
        spawn.id = m.info.id;
        spawn.tick = tick;
        spawn.x = s.x;
        spawn.y = s.y;
        spawn.z = s.z;
        spawn.yaw = yaw;
        spawn.health = s.health;
        spawn.armor = s.armor;
        spawn.headArmor = s.headArmor;
        spawn.keptWeapon = keptWeapon;
        sendAll(spawn);
    }

    /** Applies damage; armor takes the weapon's share of it while it lasts. */
    private void hurt(Member target, Member attacker, float amount, boolean head, WeaponDef def, int weapon) {
        if (!target.state.alive || amount <= 0) return;
        if (attacker != null && attacker != target && Network.teams(mode)
                && attacker.info.team == target.info.team && !friendlyFire) return;
        Network.PlayerState s = target.state;
        int absorbed = 0;
        if (def != null) {
            absorbed = Math.min(head ? s.headArmor : s.armor, Math.round(amount * (head ? def.armorHead : def.armor)));
            if (head) s.headArmor -= absorbed;
            else s.armor -= absorbed;
        }
        s.health -= Math.max(Math.round(amount) - absorbed, 0);
        if (attacker != null && attacker != target) target.damagers.add(attacker.info.id);
        Network.PlayerDamaged damaged = new Network.PlayerDamaged();
        damaged.targetId = target.info.id;
        damaged.attackerId = attacker == null ? target.info.id : attacker.info.id;
        damaged.health = Math.max(s.health, 0);
        damaged.armor = s.armor;
        damaged.headArmor = s.headArmor;
        sendAll(damaged);
        if (s.health <= 0) kill(target, attacker, def, weapon, head);
    }

    private void kill(Member victim, Member killer, WeaponDef def, int weapon, boolean headshot) {
        Network.PlayerState s = victim.state;
        s.alive = false;
        s.health = 0;
        s.regen = false;
        victim.healLeft = 0;
        victim.info.deaths++;
        boolean revenge = false;
        if (killer != null && killer != victim) {
            revenge = killer.lastKiller == victim.info.id;
            if (revenge) killer.lastKiller = 0;
            victim.lastKiller = killer.info.id;
            killer.info.kills++;
            if (headshot) killer.info.headshots++;
            if (Network.teams(mode) && !Network.rounds(mode) && killer.info.team != victim.info.team) {
                if (killer.info.team == 1) score1++;
                else if (killer.info.team == 2) score2++;
            }
            RoundStats stats = killer.stats;
            stats.useBonusRates = victim.bot != null;
            stats.addKill(RoundStats.KILL, "Kill");
            if (headshot) stats.addKill(RoundStats.HEADSHOT, "Headshot");
            if (revenge) stats.addKill(RoundStats.REVENGE, "Revenge");
            if (def != null && def.melee) stats.addKill(RoundStats.KNIFE, "Knife");
            if (def != null && def.grenade) stats.addKill(RoundStats.GRENADE, "Grenade");
        }
        victim.damagers.remove(killer == null ? 0 : killer.info.id);
        int[] assists = new int[victim.damagers.size];
        int n = 0;
        for (IntSet.IntSetIterator it = victim.damagers.iterator(); it.hasNext; ) {
            int id = it.next();
            assists[n++] = id;
            Member helper = find(id);
            if (helper != null) {
                helper.stats.useBonusRates = victim.bot != null;
                helper.stats.addKill(RoundStats.ASSIST, "Assist");
            }
        }
        victim.damagers.clear();

        Network.PlayerKilled killed = new Network.PlayerKilled();
        killed.victimId = victim.info.id;
        killed.killerId = killer == null ? victim.info.id : killer.info.id;
        killed.weapon = weapon;
        killed.headshot = headshot;
        killed.revenge = revenge;
        killed.assists = assists;
        if (killer != null) {
            killed.killerHealth = killer.state.health;
            killed.killerArmor = killer.state.armor + killer.state.headArmor;
            killed.killerMaxArmor = killer.gear.armor + killer.gear.headArmor;
        }
        sendAll(killed);
        sendAll(victim.info);
        if (killer != null && killer != victim) sendAll(killer.info);

        if (victim.primary != 0) {
            Network.WeaponDrop drop = new Network.WeaponDrop();
            drop.weapon = victim.primary;
            drop.magazine = victim.magazine;
            drop.reserve = victim.reserve;
            addDrop(drop, s);
        }
        Network.StarDrop star = new Network.StarDrop();
        star.id = nextStarId++;
        star.x = s.x;
        star.y = s.y;
        star.z = s.z;
        stars.put(star.id, star);
        starEnds.put(star.id, matchTime + STAR_TIME);
        sendAll(star);

        if (bomb.carrierId == victim.info.id && (bomb.state == Network.BOMB_CARRIED || bomb.state == Network.BOMB_PLANTING))
            dropBomb(victim);
        if (!Network.rounds(mode)) victim.respawn = RESPAWN_DELAY;
        sendAll(score());
        if (!Network.rounds(mode) && scoreLimit > 0) {
            if (Network.teams(mode) && (score1 >= scoreLimit || score2 >= scoreLimit))
                endMatch(score1 >= scoreLimit ? 1 : 2);
            else if (!Network.teams(mode) && killer != null && killer.info.kills >= scoreLimit)
                endMatch(-killer.info.id);
        }
    }

    private void explode(Member thrower, Network.GrenadeExplode g) {
        WeaponDef grenade = WeaponDef.getGrenade();
        if (grenade == null || grenade.rangeFar <= 0) return;
        for (Member m : members) {
            if (!m.inMatch || !m.state.alive) continue;
            float d = Vector3.dst(g.x, g.y, g.z, m.state.x, m.state.y + 1f, m.state.z);
            if (d < grenade.rangeFar) hurt(m, thrower, grenade.damage * (1f - d / grenade.rangeFar), false, grenade, WeaponDef.GRENADE_ID);
        }
    }

    /** A bot in an attack state (strafing) fires at the player its aimPoint is on. */
    private void botFire(Member b, float dt) {
        b.fireCooldown -= dt;
        if (!b.bot.strafing || b.fireCooldown > 0 || b.botWeapon == null) return;
        b.fireCooldown = b.botWeapon.getFireInterval();
        Member target = null;
        float best = 0.6f;
        for (Member o : agents) {
            if (o == b || !o.state.alive) continue;
            float d = b.bot.aimPoint.dst(o.state.x, o.state.y + (o.state.crouch ? 0.85f : 1.4f), o.state.z);
            if (d < best) {
                best = d;
                target = o;
            }
        }
        Vector3 eye = new Vector3(b.state.x, b.state.y + (b.state.crouch ? 1f : 1.7f), b.state.z);
        Vector3 dir = new Vector3(b.bot.aimPoint).sub(eye).nor();
        Network.ShotFired shot = new Network.ShotFired();
        shot.playerId = b.info.id;
        shot.weapon = b.botWeapon.onlineId;
        shot.ox = eye.x;
        shot.oy = eye.y;
        shot.oz = eye.z;
        shot.dx = dir.x;
        shot.dy = dir.y;
        shot.dz = dir.z;
        sendAll(shot);
        if (target != null && MathUtils.random() < BOT_HIT_CHANCE[b.bot.difficulty])
            hurt(target, b, b.botWeapon.getDamageAt(eye.dst(b.bot.aimPoint)), false, b.botWeapon, b.botWeapon.onlineId);
    }

    private void addDrop(Network.WeaponDrop drop, Network.PlayerState at) {
        drop.id = nextDropId++;
        drop.x = at.x;
        drop.y = at.y;
        drop.z = at.z;
        drop.yaw = at.yaw;
        drops.put(drop.id, drop);
        dropEnds.put(drop.id, matchTime + DROP_TIME);
        sendAll(drop);
    }

    private void pick(Member m, Network.PickWeapon p) {
        Network.WeaponDrop drop = drops.remove(p.dropId);
        if (drop == null || !m.state.alive) {
            if (drop != null) drops.put(drop.id, drop);
            return;
        }
        dropEnds.remove(drop.id, 0);
        Network.WeaponPicked picked = new Network.WeaponPicked();
        picked.dropId = drop.id;
        picked.weapon = drop.weapon;
        picked.magazine = drop.magazine;
        picked.reserve = drop.reserve;
        m.connection.sendTCP(picked);
        Network.WeaponDropRemoved removed = new Network.WeaponDropRemoved();
        removed.id = drop.id;
        sendAll(removed);
        if (p.primary != 0) {
            Network.WeaponDrop old = new Network.WeaponDrop();
            old.weapon = p.primary;
            old.magazine = p.magazine;
            old.reserve = p.reserve;
            addDrop(old, m.state);
        }
        m.primary = drop.weapon;
        m.magazine = drop.magazine;
        m.reserve = drop.reserve;
    }

    /** Expires drops and stars; a living player next to a star picks it up. */
    private void stepItems() {
        IntArray gone = new IntArray(), by = new IntArray();
        for (IntFloatMap.Entry e : dropEnds) if (e.value <= matchTime) gone.add(e.key);
        for (int i = 0; i < gone.size; i++) {
            drops.remove(gone.get(i));
            dropEnds.remove(gone.get(i), 0);
            Network.WeaponDropRemoved removed = new Network.WeaponDropRemoved();
            removed.id = gone.get(i);
            sendAll(removed);
        }
        gone.clear();
        for (Network.StarDrop star : stars.values()) {
            int picker = -1;
            for (Member m : agents) {
                if (m.state.alive && Vector3.dst(star.x, star.y, star.z, m.state.x, m.state.y, m.state.z) < STAR_RANGE) {
                    picker = m.info.id;
                    m.stars++;
                    break;
                }
            }
            if (picker < 0 && starEnds.get(star.id, 0) > matchTime) continue;
            gone.add(star.id);
            by.add(picker);
        }
        for (int i = 0; i < gone.size; i++) {
            stars.remove(gone.get(i));
            starEnds.remove(gone.get(i), 0);
            Network.StarPicked picked = new Network.StarPicked();
            picked.id = gone.get(i);
            picked.playerId = by.get(i);
            sendAll(picked);
        }
    }

    // ------------------------------------------------------------------ rounds and bomb

    private void startRound() {
        roundWinner = 0;
        roundLeft = GameBalance.ROUND_TIME;
        for (Member m : members) if (m.inMatch) spawn(m, m.state.alive ? m.primary : 0);
        bomb.carrierId = bomb.actorId = -1;
        bomb.progress = bomb.timeLeft = 0;
        if (mode == Network.MODE_BOMB) {
            Array<Member> carriers = new Array<>();
            for (Member m : members) if (m.inMatch && m.info.team == 2) carriers.add(m);
            Member carrier = carriers.isEmpty() ? null : carriers.random();
            if (carrier != null) {
                bomb.state = Network.BOMB_CARRIED;
                bomb.carrierId = carrier.info.id;
            } else {
                bomb.state = Network.BOMB_NONE;
            }
        } else {
            bomb.state = Network.BOMB_NONE;
        }
        Network.MatchCountdown countdown = new Network.MatchCountdown();
        countdown.seconds = ROUND_COUNTDOWN;
        countdown.reason = swapAnnounce ? Network.COUNTDOWN_SWAP : Network.COUNTDOWN_START;
        swapAnnounce = false;
        sendAll(countdown);
        bombDirty = true;
    }

    private void stepRound(float dt) {
        if (roundWinner != 0) {
            roundEndTimer -= dt;
            if (roundEndTimer <= 0) nextRound();
            else if (tick % 15 == 0) sendAll(bombState());
            return;
        }
        roundLeft -= dt;
        if (mode == Network.MODE_BOMB) stepBomb(dt);

        int alive1 = 0, alive2 = 0, in1 = 0, in2 = 0;
        for (Member m : members) {
            if (!m.inMatch) continue;
            if (m.info.team == 1) {
                in1++;
                if (m.state.alive) alive1++;
            } else if (m.info.team == 2) {
                in2++;
                if (m.state.alive) alive2++;
            }
        }
        boolean out1 = in1 > 0 && alive1 == 0, out2 = in2 > 0 && alive2 == 0;
        int winner = 0;
        if (mode == Network.MODE_BOMB) {
            boolean armed = bomb.state == Network.BOMB_PLANTED || bomb.state == Network.BOMB_DEFUSING;
            if (bomb.state == Network.BOMB_EXPLODED) winner = 2;
            else if (bomb.state == Network.BOMB_DEFUSED) winner = 1;
            else if (armed) winner = out1 ? 2 : 0;
            else if (out2) winner = 1;
            else if (out1) winner = 2;
            else if (roundLeft <= 0) winner = 1;
        } else {
            if (out1 && out2) winner = Network.WINNER_DRAW;
            else if (out2) winner = 1;
            else if (out1) winner = 2;
            else if (roundLeft <= 0) winner = alive1 > alive2 ? 1 : alive2 > alive1 ? 2 : Network.WINNER_DRAW;
        }
        if (winner != 0) {
            roundWinner = winner;
            roundEndTimer = ROUND_END_DELAY;
            if (winner == 1) score1++;
            else if (winner == 2) score2++;
            bombDirty = true;
            sendAll(score());
        }
        if (bombDirty || tick % 15 == 0) {
            bombDirty = false;
            sendAll(bombState());
        }
    }

    private void nextRound() {
        int half = GameBalance.half(scoreLimit);
        if (score1 > half || score2 > half || round > scoreLimit || (round == scoreLimit && score1 != score2)) {
            endMatch(score1 > score2 ? 1 : score2 > score1 ? 2 : Network.WINNER_DRAW);
            return;
        }
        if (round == half && !sidesSwapped) {
            sidesSwapped = true;
            swapAnnounce = true;
            for (Member m : members) if (m.info.team == 1 || m.info.team == 2) m.info.team = 3 - m.info.team;
            int t = score1;
            score1 = score2;
            score2 = t;
            sendAll(lobbyState());
            for (Member m : members) sendAll(m.info);
        }
        round++;
        startRound();
    }

    private void stepBomb(float dt) {
        Member carrier = find(bomb.carrierId);
        switch (bomb.state) {
            case Network.BOMB_CARRIED:
                if (carrier == null) break;
                setBombAt(carrier.state);
                if (carrier.holdingBomb && inZone(carrier.state)) {
                    bomb.state = Network.BOMB_PLANTING;
                    bomb.actorId = carrier.info.id;
                    bomb.progress = 0;
                    bombDirty = true;
                }
                break;
            case Network.BOMB_PLANTING:
                if (carrier == null) break;
                if (!carrier.holdingBomb || !inZone(carrier.state)) {
                    bomb.state = Network.BOMB_CARRIED;
                    bomb.actorId = -1;
                    bomb.progress = 0;
                    bombDirty = true;
                    break;
                }
                bomb.progress += dt / PLANT_TIME;
                if (bomb.progress >= 1) {
                    bomb.state = Network.BOMB_PLANTED;
                    setBombAt(carrier.state);
                    bomb.carrierId = bomb.actorId = -1;
                    bomb.progress = 0;
                    bomb.timeLeft = BOMB_TIME;
                    carrier.stats.addKill(RoundStats.BOMB_ACTIVE, "Bomb Active");
                    bombDirty = true;
                }
                break;
            case Network.BOMB_DROPPED:
                for (Member m : members) {
                    if (m.info.id == bombDropper) {
                        if (nearBomb(m.state)) continue;
                        bombDropper = -1;
                    }
                    if (m.inMatch && m.state.alive && m.info.team == 2 && nearBomb(m.state)) {
                        bomb.state = Network.BOMB_CARRIED;
                        bomb.carrierId = m.info.id;
                        m.holdingBomb = false;
                        bombDirty = true;
                        break;
                    }
                }
                break;
            case Network.BOMB_PLANTED:
            case Network.BOMB_DEFUSING:
                bomb.timeLeft -= dt;
                if (bomb.timeLeft <= 0) {
                    bomb.state = Network.BOMB_EXPLODED;
                    bomb.actorId = -1;
                    bombDirty = true;
                    break;
                }
                Member actor = find(bomb.actorId);
                if (bomb.state == Network.BOMB_PLANTED) {
                    for (Member m : members) {
                        if (m.inMatch && m.state.alive && m.info.team == 1 && m.holdingBomb && nearBomb(m.state)) {
                            bomb.state = Network.BOMB_DEFUSING;
                            bomb.actorId = m.info.id;
                            bomb.progress = 0;
                            bombDirty = true;
                            break;
                        }
                    }
                } else if (actor == null || !actor.state.alive || !actor.holdingBomb || !nearBomb(actor.state)) {
                    bomb.state = Network.BOMB_PLANTED;
                    bomb.actorId = -1;
                    bomb.progress = 0;
                    bombDirty = true;
                } else {
                    bomb.progress += dt / DEFUSE_TIME;
                    if (bomb.progress >= 1) {
                        bomb.state = Network.BOMB_DEFUSED;
                        actor.stats.addKill(RoundStats.BOMB_DEACTIVE, "Bomb Deactive");
                        bombDirty = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void dropBomb(Member m) {
        bomb.state = Network.BOMB_DROPPED;
        bombDropper = m.info.id;
        bomb.carrierId = bomb.actorId = -1;
        bomb.progress = 0;
        setBombAt(m.state);
        bombDirty = true;
    }

    private void setBombAt(Network.PlayerState s) {
        bomb.x = s.x;
        bomb.y = s.y;
        bomb.z = s.z;
    }

    private boolean inZone(Network.PlayerState s) {
        if (level == null) return false;
        for (Vector3 zone : level.bombZones) if (zone.dst(s.x, s.y, s.z) <= 2f) return true;
        return false;
    }

    private boolean nearBomb(Network.PlayerState s) {
        float dx = s.x - bomb.x, dz = s.z - bomb.z;
        return dx * dx + dz * dz <= 4f && Math.abs(s.y - bomb.y) < 2f;
    }

    private Network.BombState bombState() {
        Network.BombState b = new Network.BombState();
        b.state = bomb.state;
        b.carrierId = bomb.carrierId;
        b.actorId = bomb.actorId;
        b.x = bomb.x;
        b.y = bomb.y;
        b.z = bomb.z;
        b.progress = bomb.progress;
        b.timeLeft = Math.max(bomb.timeLeft, 0);
        b.round = round;
        b.roundWinner = roundWinner;
        b.roundLeft = Math.max(roundLeft, 0);
        b.sidesSwapped = sidesSwapped;
        return b;
    }

    // ------------------------------------------------------------------ end

    /** Winner by the score: the team ahead, or in free-for-all the player with the most kills. */
    private int leader() {
        if (Network.teams(mode)) return score1 > score2 ? 1 : score2 > score1 ? 2 : Network.WINNER_DRAW;
        Member best = null;
        boolean tie = false;
        for (Member m : members) {
            if (best == null || m.info.kills > best.info.kills) {
                best = m;
                tie = false;
            } else if (m.info.kills == best.info.kills) {
                tie = true;
            }
        }
        return best == null || tie ? Network.WINNER_DRAW : -best.info.id;
    }

    private void endMatch(int winner) {
        state = Network.STATE_ENDED;
        Network.MatchEnd end = new Network.MatchEnd();
        end.winner = winner;
        end.team1 = score1;
        end.team2 = score2;
        end.duration = matchTime;
        end.players = infos();
        end.rewards = new Network.PlayerReward[members.size()];
        String[] lines = new String[members.size() + 1];
        Member best = null;
        for (Member m : members) if (best == null || m.info.kills > best.info.kills) best = m;
        for (int i = 0; i < members.size(); i++) {
            Member m = members.get(i);
            boolean won = winner > 0 ? m.info.team == winner && Network.teams(mode) : -winner == m.info.id;
            m.stats.setResult(winner == Network.WINNER_DRAW ? 0 : won ? 1 : 2, mode);
            end.rewards[i] = m.stats.toReward(m.info.id);
            lines[i] = "PLAYER " + m.info.name + "|" + m.info.team + "|" + m.stats.result + "|" + m.info.kills + "|" + m.info.deaths
                    + "|" + m.info.headshots + "|" + m.stats.totalXp() + "|" + m.stats.totalCoins() + "|" + (m == best && m.info.kills > 0)
                    + "|" + (m.bot != null) + "|false||" + m.stars;
            m.inMatch = m.joined = false;
            m.state.alive = false;
            if (m.bot == null) m.info.ready = false;
        }
        sendAll(end);
        state = Network.STATE_LOBBY;
        sendAll(lobbyState());
        lines[members.size()] = "END " + winner + " " + (sidesSwapped ? score2 + " " + score1 : score1 + " " + score2) + " " + (int) matchTime;
        report(lines);
        drops.clear();
        dropEnds.clear();
        stars.clear();
        starEnds.clear();
    }

    // ------------------------------------------------------------------ helpers

    private Member find(int id) {
        for (Member m : members) if (m.info.id == id) return m;
        return null;
    }

    private int bots() {
        int n = 0;
        for (Member m : members) if (m.bot != null) n++;
        return n;
    }

    private int smallerTeam() {
        int t1 = 0, t2 = 0;
        for (Member m : members) {
            if (m.info.team == 1) t1++;
            else if (m.info.team == 2) t2++;
        }
        return t1 <= t2 ? 1 : 2;
    }

    private Network.PlayerInfo[] infos() {
        Network.PlayerInfo[] list = new Network.PlayerInfo[members.size()];
        for (int i = 0; i < members.size(); i++) list[i] = members.get(i).info;
        return list;
    }

    private Network.LobbyState lobbyState() {
        Network.LobbyState s = new Network.LobbyState();
        s.state = state;
        s.roomName = roomName;
        s.map = map;
        s.mode = mode;
        s.scoreLimit = scoreLimit;
        s.timeLimit = timeLimit;
        s.maxPlayers = maxPlayers;
        s.autoAim = autoAim;
        s.ownerId = ownerId;
        s.players = infos();
        return s;
    }

    private Network.ScoreUpdate score() {
        Network.ScoreUpdate u = new Network.ScoreUpdate();
        u.team1 = score1;
        u.team2 = score2;
        u.timeLeft = Network.rounds(mode) ? Math.max(roundLeft, 0) : Math.max(timeLeft, 0);
        return u;
    }

    private void sendPings() {
        int[] ids = new int[members.size()], pings = new int[members.size()];
        for (int i = 0; i < members.size(); i++) {
            Member m = members.get(i);
            ids[i] = m.info.id;
            if (m.connection != null) {
                m.connection.updateReturnTripTime();
                m.info.ping = m.connection.getReturnTripTime();
            }
            pings[i] = m.info.ping;
        }
        Network.PingUpdate update = new Network.PingUpdate();
        update.ids = ids;
        update.pings = pings;
        sendAll(update);
    }

    private void sendAll(Object message) {
        for (Member m : members) if (m.connection != null) m.connection.sendTCP(message);
    }

    private void sendOthers(Member from, Object message) {
        for (Member m : members) if (m.connection != null && m != from) m.connection.sendTCP(message);
    }
}
