/*
 * Calls the private toggleReady, switchTeam and startMatch methods of RoomLobbyScreen by
 * reflection. The screen is created without a constructor and holds only a session and a bare
 * MainGame. A GameClient subclass records each message instead of sending it, and the test reads
 * the messages back by position 0 to 3. Each of the four calls is therefore expected to add
 * exactly one message in order. The test never applies server replies, so it edits the session's
 * own player record by hand between calls.
 */
package unnamed;

import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.GameClient;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RoomLobbyScreenTest {

    /** Records what the lobby sends instead of writing it to a socket. */
    static final class RecordingClient extends GameClient {
        /**
         * Messages in the order the screen passed them to sendTCP.
         */
        final Array<Object> sent = new Array<>();

        @Override
        public void sendTCP(Object message) {
            sent.add(message);
        }
    }

    /**
     * The method is looked up only among RoomLobbyScreen's own declared no-argument methods, so
     * inherited ones are not found.
     */
    private static Object call(Object target, String method) throws Exception {
        Method m = RoomLobbyScreen.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /** The lobby's rules without its widgets: a screen object holding only the game and session. */
    private static RoomLobbyScreen lobby(Session session) throws Exception {
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
        // allocateInstance skips the screen's constructor, so no widgets exist and only the two
        // fields set below are non-null.
        RoomLobbyScreen screen = (RoomLobbyScreen) unsafe.allocateInstance(RoomLobbyScreen.class);
        Field s = RoomLobbyScreen.class.getDeclaredField("session");
        s.setAccessible(true);
        s.set(screen, session);
        Field g = MenuScreen.class.getDeclaredField("game");
        g.setAccessible(true);
        // The MainGame is also made without a constructor: the game field is non-null, but every
        // field inside it is default.
        g.set(screen, unsafe.allocateInstance(MainGame.class));
        return screen;
    }

    private static Network.PlayerInfo player(int id, int team, boolean ready) {
        Network.PlayerInfo p = new Network.PlayerInfo();
        p.id = id;
        p.team = team;
        p.ready = ready;
        return p;
    }

    @Test
    void readyToggleTeamSwitchAndStartAreSentThroughTheSession() throws Exception {
        RecordingClient client = new RecordingClient();
        try {
            Network.JoinResponse jr = new Network.JoinResponse();
            jr.yourId = 7;
            jr.ownerId = 7;
            // Player 7 is both this client and the owner, on team 1 and not ready; player 8 is on
            // team 2 and ready.
            jr.players = new Network.PlayerInfo[]{player(7, 1, false), player(8, 2, true)};
            Session session = new Session(client, jr);
            RoomLobbyScreen screen = lobby(session);

            call(screen, "toggleReady");
            // Toggling from not ready sends ready set to true.
            assertTrue(((Network.SetReady) client.sent.get(0)).ready);
            // No reply arrives to update the session, so the local record is flipped by hand; the
            // next toggle then sends false.
            session.me().ready = true;
            call(screen, "toggleReady");
            assertEquals(false, ((Network.SetReady) client.sent.get(1)).ready);

            call(screen, "switchTeam");
            // From team 1, switchTeam asks for team 2.
            assertEquals(2, ((Network.SetTeam) client.sent.get(2)).team);

            // everyone but the owner is ready: the start request goes out
            call(screen, "startMatch");
            assertInstanceOf(Network.StartMatch.class, client.sent.get(3));
        } finally {
            // The client is closed even when an assertion fails.
            client.close();
        }
    }
}
