package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.GameClient;
import com.bravobex.game.net.LanDiscovery;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Local rooms through LocalServer.HostConfig.createHost (the match server stand-in) on 127.0.0.1. */
class LocalServerTest {

    /**
     * The Files that was in place before data() swapped in the proxy; restore() puts it back.
     */
    private static Files previous;

    /** Weapon sheets from TestSheets plus a tiny level "TestArena": a 20 x 20 floor with its navmesh and two spawns. */
    @BeforeAll
    static void data() throws Exception {
        TestSheets.installWeapons();
        File root = java.nio.file.Files.createTempDirectory("arena").toFile();
        // Arguments: object name, template name, positionX, positionZ.
        String spawn = "%s\n{\nGame object\n{\nobjectTemplate: %s;\npositionX: %d;\npositionY: 0;\npositionZ: %d;\n}\n}\n";
        write(root, "gwm/Level/TestArena.lv", String.format(spawn, "A", "TestSpawn1", 500, -500)
                + String.format(spawn, "B", "TestSpawn2", -500, 500) + "Floor\n{\nGame object\n{\nobjectTemplate: TestFloor;\n}\n}\n");
        // The two spawn templates carry team IDs 1 and 2; the floor template names the mesh file.
        write(root, "gwm/ObjectConfig/ObjectTemplate.css", "TestSpawn1\n{\nSpawn point component\n{\nteamID1: 1;\n}\n}\n"
                + "TestSpawn2\n{\nSpawn point component\n{\nteamID1: 2;\n}\n}\n"
                + "TestFloor\n{\nMesh component\n{\nmeshFile: Level/TestArena.dae;\n}\n}\n");
        write(root, "gwm/Level/TestArenaConfig.xml", "<Config><Param name=\"NavMesh\" value=\"Level/TestArena.dae\"/></Config>");
        // A square with half-side 10, matching the 20 x 20 floor; false overwrites instead of
        // appending.
        new FileHandle(new File(root, "gwm/Level/TestArena.glb")).writeBytes(floor(10f), false);
        previous = Gdx.files;
        // internal(path) resolves to the temporary directory when the file exists there; any other
        // call, or a missing file, goes to the previous Files, so the rest of the data can still
        // be read.
        Gdx.files = (Files) Proxy.newProxyInstance(Files.class.getClassLoader(), new Class<?>[]{Files.class},
                (proxy, method, args) -> method.getName().equals("internal") && new File(root, (String) args[0]).exists()
                        ? new FileHandle(new File(root, (String) args[0]))
                        : method.invoke(previous, args));
        // Without this, a template table loaded earlier in the run would hide the test templates.
        resetLevelTemplates();
    }

    @AfterAll
    static void restore() throws Exception {
        Gdx.files = previous;
        // Dropped again so later tests do not keep the test arena's templates.
        resetLevelTemplates();
    }

    /** Level keeps the template table of the first load; drop it so the files in use are read. */
    private static void resetLevelTemplates() throws Exception {
        Field templates = Level.class.getDeclaredField("templates");
        templates.setAccessible(true);
        templates.set(null, null);
    }

    @Test
    @Timeout(60)
    void joinedPlayersPlayAMatchWhereAHitClaimKillsAndScores() throws Exception {
        // Arguments go through config(): team deathmatch, limit 1, no bots, bot level -1.
        LocalServer server = host(Network.MODE_TEAM_DEATHMATCH, 1, 0, -1);
        try {
            Session a = join(), b = join();
            // The first player to join owns the room and may start the match.
            assertTrue(a.isOwner());
            a.send(new Network.StartMatch());
            // Both players wait for the start and report loaded; hits are sent only once b's spawn
            // has reached a.
            await(a, m -> m instanceof Network.MatchStart);
            await(b, m -> m instanceof Network.MatchStart);
            a.send(new Network.MatchLoaded());
            b.send(new Network.MatchLoaded());
            await(a, m -> m instanceof Network.PlayerSpawn && ((Network.PlayerSpawn) m).id == b.myId);

            // Four hits of 25 add up to 100.
            for (int i = 0; i < 4; i++) {
                Network.HitClaim hit = new Network.HitClaim();
                hit.targetId = b.myId;
                hit.weapon = 1; // M4A1 of the test sheets: 25 per hit, no armor
                hit.distance = 5f;
                a.send(hit);
            }
            // await() drops non-matching messages, so PlayerKilled is awaited before ScoreUpdate,
            // and MatchEnd after both.
            Network.PlayerKilled killed = (Network.PlayerKilled) await(a, m -> m instanceof Network.PlayerKilled);
            assertEquals(b.myId, killed.victimId);
            assertEquals(a.myId, killed.killerId);
            Network.ScoreUpdate score = (Network.ScoreUpdate) await(a, m -> m instanceof Network.ScoreUpdate);
            assertEquals(1, a.me().team == 1 ? score.team1 : score.team2);
            await(a, m -> m instanceof Network.MatchEnd);
            // One kill ends the match with a's team as the winner; rewards have one entry for each
            // of the 2 players.
            assertEquals(a.me().team, a.result.winner);
            assertEquals(1, a.me().kills);
            assertEquals(2, a.result.rewards.length);

            // Stopping while b is connected sends b RoomClosed; the finally block calls stop()
            // again, so the test depends on a second stop() being accepted.
            server.stop();
            assertFalse(server.isRunning());
            await(b, m -> m instanceof Network.RoomClosed);
        } finally {
            server.stop();
        }
    }

    @Test
    @Timeout(60)
    void botWalksTheNavmeshOfTheLevel() throws Exception {
        // Free for all, limit 10, one bot on hard.
        LocalServer server = host(Network.MODE_FREE_FOR_ALL, 10, 1, Bot.DIFFICULTY_HARD);
        try {
            Session a = join();
            a.send(new Network.StartMatch());
            await(a, m -> m instanceof Network.MatchStart);
            a.send(new Network.MatchLoaded());
            await(a, m -> m instanceof Network.PlayerSpawn && ((Network.PlayerSpawn) m).id == a.myId);
            // out of the bot's sight while it patrols
            Network.FallDamage fall = new Network.FallDamage();
            // 1000 damage kills a, so the bot has no target while its movement is watched.
            fall.damage = 1000;
            a.send(fall);
            await(a, m -> m instanceof Network.PlayerKilled);

            float travelled = 0;
            Network.PlayerState last = null;
            // For 3 s of wall time, every snapshot is read, not just the first.
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                Object m = a.poll();
                if (!(m instanceof Network.Snapshot)) {
                    // The test sleeps only when the queue is empty, so a backlog of messages
                    // drains without delay.
                    if (m == null) Thread.sleep(5);
                    continue;
                }
                for (Network.PlayerState s : ((Network.Snapshot) m).players) {
                    if (s.id == a.myId) continue;
                    // The floor spans -10 to 10 on x and z; 0.01 allows for rounding.
                    assertTrue(Math.abs(s.x) <= 10.01f && Math.abs(s.z) <= 10.01f, "bot left the floor");
                    // Sums the x and z change of the bot between successive snapshots.
                    if (last != null) travelled += Math.abs(s.x - last.x) + Math.abs(s.z - last.z);
                    last = s;
                }
            }
            assertTrue(travelled > 1f, "bot travelled " + travelled);
        } finally {
            server.stop();
        }
    }

    @Test
    void theCrouchAttackIsTheOneThatCrouches() throws Exception {
        // Loads the test arena directly; Visibility works on the level's shoot mesh.
        BotWorldCache world = BotWorldCache.load(Level.load("TestArena"));
        Visibility visibility = new Visibility(world.shootMesh);
        Array<Visibility.Agent> agents = new Array<>();
        for (int i = 0; i < 2; i++) {
            Network.PlayerState s = new Network.PlayerState();
            s.alive = true;
            s.z = -5 * i; // the second one stands 5 ahead of the first
            agents.add(new Visibility.Agent() {
                public Network.PlayerState getState() { return s; }
                public int getTeam() { return 0; }
            });
        }
        // The bot drives the first agent, so its crouch flag is the one checked.
        Bot bot = new Bot(agents.first(), Bot.DIFFICULTY_HARD);
        bot.reset();
        // state is private and read through reflection on every tick.
        Field state = Bot.class.getDeclaredField("state");
        state.setAccessible(true);
        int attacks = 0;
        // 100 ticks of 0.1 s make 10 s of simulated time.
        for (int i = 0; i < 100; i++) {
            visibility.refresh(0.1f, agents);
            bot.update(0.1f, world, visibility);
            int s = state.getInt(bot);
            if (s != 5 && s != 6) continue; // STATE_CROUCH_ATTACK, STATE_STAND_ATTACK
            // Crouched exactly when the state is the crouch attack, and standing in the stand
            // attack.
            assertEquals(s == 5, agents.first().getState().crouch);
            attacks++;
        }
        // At least one attack state was seen, so the check above ran.
        assertTrue(attacks > 0);
    }

    @Test
    @Timeout(30)
    void lanSearchFindsTheRoom() throws Exception {
        // No one joins: the server only has to answer the LAN search.
        LocalServer.HostConfig cfg = config(Network.MODE_TEAM_DEATHMATCH, 1, 0, -1);
        LocalServer server = cfg.createHost();
        try {
            Array<LanDiscovery.Room> rooms = LanDiscovery.search("127.0.0.1", 1000);
            LanDiscovery.Room room = null;
            // config() stores the TCP port in mode, so the room is picked by that port; if none
            // matches, room stays null and the next line fails with a NullPointerException.
            for (LanDiscovery.Room r : rooms) if (r.tcpPort == cfg.mode) room = r;
            // The room name reported is the text put into password, and the map is the serverName.
            assertEquals("Test room", room.name);
            assertEquals("TestArena", room.map);
            assertEquals(Network.STATE_LOBBY, room.state);
        } finally {
            server.stop();
        }
    }

    // ------------------------------------------------------------------ helpers

    /** HostConfig filled the way the menu fills it (MainMenuScreen.startLocalServer), on free ports. */
    private static LocalServer.HostConfig config(int mode, int limit, int bots, int botLevel) throws Exception {
        // Fields are filled as config() sets them here: mode and limit go into roundLimit and
        // timeLimit, the bot level into killLimit, and the ports into mode and team.
        LocalServer.HostConfig cfg = new LocalServer.HostConfig();
        cfg.serverName = "TestArena";
        cfg.roundLimit = mode;
        cfg.timeLimit = limit;
        cfg.password = "Test room";
        cfg.description = "";
        cfg.maxPlayers = 4;
        cfg.botCount = bots;
        cfg.killLimit = botLevel;
        // Sockets bound to port 0 get free ports from the system; they close at the end of the try
        // block, before the server binds the ports.
        try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(0)) {
            cfg.mode = s.getLocalPort();
            cfg.team = d.getLocalPort();
        }
        return cfg;
    }

    /**
     * Set by host() and read by join(), so join() connects to the most recently hosted room.
     */
    private static int port, udpPort;

    private static LocalServer host(int mode, int limit, int bots, int botLevel) throws Exception {
        LocalServer.HostConfig cfg = config(mode, limit, bots, botLevel);
        port = cfg.mode;
        udpPort = cfg.team;
        return cfg.createHost();
    }

    private static Session join() throws Exception {
        GameClient client = new GameClient();
        client.connect("127.0.0.1", port, udpPort);
        Network.JoinRequest request = new Network.JoinRequest();
        // The suffix is 0 to 999, so two joins can get the same name.
        request.name = "P" + System.nanoTime() % 1000;
        client.sendTCP(request);
        long end = System.currentTimeMillis() + 5000;
        Object m;
        // Messages that arrive before the JoinResponse are discarded; the loop gives up after 5 s.
        while (!((m = client.poll()) instanceof Network.JoinResponse)) {
            assertTrue(System.currentTimeMillis() < end, "no JoinResponse");
            Thread.sleep(5);
        }
        assertTrue(((Network.JoinResponse) m).accepted);
        // The Session takes over the client and the join response.
        return new Session(client, (Network.JoinResponse) m);
    }

    /** Polls the session until a message matches, within 10 s. */
    private static Object await(Session s, Predicate<Object> match) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Object m = s.poll();
            // A message that does not match is dropped, not kept for a later await().
            if (m != null && match.test(m)) return m;
            if (m == null) Thread.sleep(5);
        }
        throw new AssertionError("message not received");
    }

    private static void write(File root, String path, String text) {
        // false replaces any existing file instead of appending.
        new FileHandle(new File(root, path)).writeString(text, false, "UTF-8");
    }

    /** Binary glTF with one square of side 2 * half at y = 0 (two triangles facing up). */
    private static byte[] floor(float half) {
        // Corners (-h, 0, -h), (-h, 0, h), (h, 0, h), (h, 0, -h) under one node with no
        // translation, so the mesh coordinates are already world coordinates.
        return GlbFixture.quad("{\"mesh\":0}", new float[]{-half, 0, -half, -half, 0, half, half, 0, half, half, 0, -half});
    }
}
