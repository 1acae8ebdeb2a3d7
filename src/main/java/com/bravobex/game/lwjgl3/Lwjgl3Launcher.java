/*
 * Starts the desktop game. It returns early when another instance is detected, or when the process
 * has restarted itself inside the real game folder. Otherwise it installs crash reporting, reads
 * the command-line flags, hands MainGame two GLFW-specific hooks and runs the LWJGL3 application.
 * MainGame can run those hooks once a window exists: one turns on raw mouse motion and feeds
 * cursor deltas to MouseInput, and the other sets the window icon. Any Throwable that escapes the
 * application loop is written to a crash report and shown in a dialog, and the process ends with
 * exit code 1.
 */
package com.bravobex.game.lwjgl3;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWCursorPosCallback;

import unnamed.ArgParser;
import unnamed.CrashReporter;
import unnamed.DeviceId;
import unnamed.MainGame;
import unnamed.MouseInput;
import unnamed.PakArchive;
import unnamed.GameState;

public class Lwjgl3Launcher {
    public static void main(String[] args) {
        if (InstanceGuard.isAlreadyRunning()) {
            return;
        }
        // When the working directory lacks the game data, the executable is restarted from its own
        // folder and this process exits; see relaunchFromParent.
        if (relaunchFromParent(args))
            return;
        CrashReporter.install(new File("crash"));
        // --fullscreen is matched exactly here and only affects createConfig; ArgParser still
        // receives the whole array.
        boolean fullscreen = false;
        for (String arg : args) {
            if (arg.equals("--fullscreen"))
                fullscreen = true;
        }
        ArgParser.parseArgs(args);
        DeviceId.startLoading();
        // The casts need Gdx.graphics to be the LWJGL3 backend, which exists only after
        // Lwjgl3Application has started, so this can only run once the game is up.
        MainGame.startupAction = () -> {
            long window = ((Lwjgl3Graphics) Gdx.graphics).getWindow().getWindowHandle();
            if (GLFW.glfwRawMouseMotionSupported())
                GLFW.glfwSetInputMode(window, GLFW.GLFW_RAW_MOUSE_MOTION, GLFW.GLFW_TRUE);
            // encadeia o callback de posição do cursor já registrado e
            // acumula os deltas crus do mouse entre um evento e outro
            double[] last = new double[2];
            // Single-element arrays give the lambda below mutable state, since captured locals
            // must be effectively final.
            boolean[] hasLast = new boolean[1];
            GLFWCursorPosCallback[] prev = new GLFWCursorPosCallback[1];
            // glfwSetCursorPosCallback returns the callback it replaces, so the new one forwards
            // every event to it and libGDX's own cursor handling keeps working.
            prev[0] = GLFW.glfwSetCursorPosCallback(window, (w, x, y) -> {
                // The first event only records a position, so no jump from (0,0) is reported; e.g.
                // events at (100,50) then (103,48) accumulate (3,-2).
                if (hasLast[0])
                    MouseInput.accumulate(x - last[0], y - last[1]);
                last[0] = x;
                last[1] = y;
                hasLast[0] = true;
                if (prev[0] != null)
                    prev[0].invoke(w, x, y);
            });
            MouseInput.cursorCaptured = true;
        };
        MainGame.iconConsumer = pixmaps -> ((Lwjgl3Graphics) Gdx.graphics).getWindow().setIcon(pixmaps);
        try {
            // On desktop this constructor runs the main loop until the game exits, so errors
            // thrown while playing land in the catch below.
            new Lwjgl3Application(new MainGame(), createConfig(fullscreen));
        } catch (Throwable error) {
            File reportFile = CrashReporter.writeReport("jogo", error);
            error.printStackTrace();
            showCrashDialog(reportFile);
            System.exit(1);
        }
    }

    private static void showCrashDialog(File reportFile) {
        // No dialog is shown while MainGame reports busy; the report is already written and the
        // process still exits.
        if (MainGame.isBusy())
            return;
        try {
            // A null report file drops the path line. Any failure showing the dialog, e.g. with no
            // display, is swallowed so that System.exit still runs.
            JOptionPane.showMessageDialog(null, "O Gang War Mafia fechou por causa de um erro."
                    + (reportFile == null ? "" : "\n\nO erro foi salvo em:\n" + reportFile.getAbsolutePath())
                    + "\n\nMande esse arquivo para o dono do jogo.", "Gang War Mafia", JOptionPane.ERROR_MESSAGE);
        } catch (Throwable dialogError) {
        }
    }

    /**
     * Returns true only after starting a copy of the current executable in the folder that holds
     * the game data, with the same arguments and an inherited console; the caller must then exit.
     * Any mismatch or exception returns false, and the game runs from the current directory.
     */
    private static boolean relaunchFromParent(String[] args) {
        if (isGameDirectory(new File(".")))
            return false;
        try {
            // Folder of the running code source. A parent named app is skipped, so root/app/x.jar
            // resolves to root.
            File exeDir = new File(Lwjgl3Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .getParentFile();
            if (exeDir != null && exeDir.getName().equalsIgnoreCase("app"))
                exeDir = exeDir.getParentFile();
            if (exeDir == null || !isGameDirectory(exeDir))
                return false;
            String command = ProcessHandle.current().info().command().orElse("");
            String name = new File(command).getName().toLowerCase();
            // Relaunches only when the process command is a native .exe and not a java launcher,
            // so a plain java run never restarts itself.
            if (!name.endsWith(".exe") || name.startsWith("java"))
                return false;
            List<String> launch = new ArrayList<>();
            launch.add(command);
            launch.addAll(Arrays.asList(args));
            new ProcessBuilder(launch).directory(exeDir).inheritIO().start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static int readGraphicsSetting() {
        // XML properties at user.home/.prefs/GangWarMafia. A missing file, bad XML, missing key or
        // non-numeric value all yield 2.
        File file = new File(System.getProperty("user.home"), ".prefs/GangWarMafia");
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.loadFromXML(in);
            return Integer.parseInt(props.getProperty("graphics", String.valueOf(2)));
        } catch (Exception e) {
            return 2;
        }
    }

    private static boolean isGameDirectory(File dir) {
        // A folder counts as game data when it has a gwm subfolder or PakArchive finds a pak file
        // in it.
        return new File(dir, "gwm").isDirectory() || PakArchive.findPakFile(dir) != null;
    }

    private static Lwjgl3ApplicationConfiguration createConfig(boolean fullscreen) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Gang War Mafia");
        config.setOpenGLEmulation(Lwjgl3ApplicationConfiguration.GLEmulation.GL32, 3, 2);
        config.useVsync(true);
        // The frame cap is the highest refresh rate among the primary display mode and every
        // monitor, plus one; e.g. monitors at 60 and 144 Hz give 145. A display that reports no
        // rate (0, as a virtual one does) gets no cap instead of 1 fps.
        int hz = Lwjgl3ApplicationConfiguration.getDisplayMode().refreshRate;
        for (Graphics.Monitor monitor : Lwjgl3ApplicationConfiguration.getMonitors())
            hz = Math.max(hz, Lwjgl3ApplicationConfiguration.getDisplayMode(monitor).refreshRate);
        config.setForegroundFPS(hz > 0 ? hz + 1 : 0);
        // When MainGame.benchmark is set, vsync is turned off and 0 removes the foreground frame
        // cap.
        if (MainGame.benchmark) {
            config.useVsync(false);
            config.setForegroundFPS(0);
        }
        // The last argument is the multisample count of MainGame.forcedGraphicsLevel when that is
        // zero or more, otherwise of the stored graphics setting.
        config.setBackBufferConfig(8, 8, 8, 8, 24, 0,
                GameState.getMultisamples(MainGame.forcedGraphicsLevel >= 0 ? MainGame.forcedGraphicsLevel : readGraphicsSetting()));
        // 128 simultaneous sounds, 512-sample buffers, 9 buffers.
        config.setAudioConfig(128, 512, 9);
        // Fullscreen takes the primary monitor's current display mode; otherwise the window is
        // 1600x900.
        if (fullscreen) {
            config.setFullscreenMode(Lwjgl3ApplicationConfiguration.getDisplayMode());
        } else {
            config.setWindowedMode(1600, 900);
        }
        config.setWindowIcon("libgdx128.png", "libgdx64.png", "libgdx32.png", "libgdx16.png");
        return config;
    }
}
