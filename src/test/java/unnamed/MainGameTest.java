/*
 * Runs MainGame.create on a headless backend with a proxy OpenGL and with internal paths
 * redirected to the shipped assets directory. One test checks that parsed command-line options
 * reach GameState and that --autohost starts a room a LAN search can find. The other checks the
 * asset trace file. ArgParser.parseArgs must run before create() because create() reads the parsed
 * options.
 */
package unnamed;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.LanDiscovery;
import com.bravobex.game.net.Network;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** MainGame.create as the launcher runs it, on the shipped data, with a GL that draws nothing. */
class MainGameTest {

    @BeforeAll
    static void headless() throws Exception {
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
        // Sets up the Gdx statics that create() and the GL proxy rely on.
        new HeadlessApplication(new ApplicationAdapter() {}, new HeadlessApplicationConfiguration());
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class},
                (proxy, method, args) -> {
                    // shaders compile, frame buffers complete, limits large enough
                    if (args != null && args[args.length - 1] instanceof IntBuffer b) b.put(b.position(), 16);
                    if (method.getName().equals("glCheckFramebufferStatus")) return GL20.GL_FRAMEBUFFER_COMPLETE;
                    // Every other call returns 1 for int, false for boolean, an empty string for
                    // String, and null otherwise.
                    return method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false
                            : method.getReturnType() == String.class ? "" : null;
                });
        // the game reads gwm/ under its working directory: here, the shipped data under assets/
        MainGame.startupAction = () -> {
            // Captured when create() runs the action, so it is the backend's Files at that point.
            Files files = Gdx.files;
            // Internal paths that exist under assets/ are rewritten to "assets/" + path and passed
            // to the original Files; any other call goes through unchanged.
            Gdx.files = (Files) Proxy.newProxyInstance(Files.class.getClassLoader(), new Class<?>[]{Files.class},
                    (proxy, method, args) -> method.invoke(files, method.getName().equals("internal")
                            && new File("assets", (String) args[0]).exists() ? new Object[]{"assets/" + args[0]} : args));
        };
    }

    @Test
    @Timeout(60)
    void commandLineOptionsReachTheGame() throws Exception {
        // a value option with nothing after it is skipped
        ArgParser.parseArgs(new String[]{"--autohost", "--lang", "en", "--crosshair", "2,5,1", "--mode", "bomb", "--bots", "3", "--crosshair"});
        // create() reads the options parsed just above.
        MainGame game = new MainGame();
        game.create();
        try {
            assertEquals("en", GameState.language);
            // "2,5,1" splits into style 2, color 5 and outline on.
            assertEquals(2, GameState.xhairStyle);
            assertEquals(5, GameState.xhairColor);
            assertTrue(GameState.xhairOutline);
            // --autohost hosts a local room at once: the mode and bots asked for
            Array<LanDiscovery.Room> rooms = LanDiscovery.search("127.0.0.1", 1000);
            // The mode from --mode bomb and the 3 from --bots show up in the room found on
            // 127.0.0.1.
            assertEquals(Network.MODE_BOMB, rooms.first().mode);
            assertEquals(3, rooms.first().players);
        } finally {
            // Runs even when an assertion fails.
            game.dispose();
        }
    }

    @Test
    void assetTraceListsTheFilesLoaded() throws Exception {
        File trace = File.createTempFile("assets", ".txt");
        // Only the trace option is given; the trace is read back after dispose().
        ArgParser.parseArgs(new String[]{"--trace-assets", trace.getPath()});
        MainGame game = new MainGame();
        game.create();
        game.dispose();
        List<String> traced = java.nio.file.Files.readAllLines(trace.toPath());
        // The listed paths carry the assets/ prefix added by the redirect in headless().
        assertTrue(traced.contains("assets/gwm/Level/Map01.lv"), traced.toString());
        assertTrue(traced.contains("assets/gwm/Config/UI.xml"), traced.toString());
    }
}
