/*
 * Stand-in for the game's account server (see AccountServer): the process of one of its rooms.
 * It hosts a match server stand-in through the client's own LocalServer.HostConfig.createHost
 * (com.bravobex.game.net.GameServer) on the port it is given, then tells the account server on
 * its standard output: "ROOM READY" once the room listens (or "ROOM ERROR reason"). It ends when
 * the room stops or when the account server goes away (its standard input closes).
 */
package com.bravobex.game.net;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;

import java.util.HashMap;
import java.util.Map;

import unnamed.LocalServer;

/** Processo de uma sala do servidor de conta substituto. */
public final class AccountServerRoom {

    private AccountServerRoom() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> arg = new HashMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq > 0) arg.put(a.substring(0, eq), a.substring(eq + 1));
        }
        // Os arquivos do jogo (mapas, navmesh) sao lidos por Gdx.files: sem janela, o backend headless
        if (Gdx.files == null) {
            try {
                Class<?> config = Class.forName("com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration");
                Object c = config.getConstructor().newInstance();
                config.getField("updatesPerSecond").setInt(c, 1);
                Class.forName("com.badlogic.gdx.backends.headless.HeadlessApplication")
                        .getConstructor(ApplicationListener.class, config).newInstance(new ApplicationAdapter() { }, c);
            } catch (ClassNotFoundException ignored) {
                // sem backend headless no classpath: a sala segue sem Gdx.files
            }
        }
        int port = Integer.parseInt(arg.get("port"));
        // Os campos de HostConfig como o cliente os preenche (startLocalServer)
        LocalServer.HostConfig cfg = new LocalServer.HostConfig();
        cfg.serverName = arg.get("map");
        cfg.roundLimit = Integer.parseInt(arg.get("mode"));
        cfg.timeLimit = Integer.parseInt(arg.get("scoreLimit"));
        cfg.password = arg.get("name");
        cfg.description = arg.getOrDefault("password", "");
        cfg.maxPlayers = Integer.parseInt(arg.get("maxPlayers"));
        cfg.botCount = Integer.parseInt(arg.get("bots"));
        cfg.killLimit = Integer.parseInt(arg.get("botLevel"));
        cfg.allowBots = Boolean.parseBoolean(arg.get("autoAim"));
        cfg.port = Integer.parseInt(arg.get("clients"));
        cfg.mapName = "";
        cfg.spectators = Boolean.parseBoolean(arg.get("training"));
        cfg.mode = port;
        cfg.team = port;
        LocalServer room;
        try {
            room = cfg.createHost();
        } catch (Exception e) {
            System.out.println("ROOM ERROR " + e.getMessage());
            System.out.flush();
            System.exit(1);
            return;
        }
        System.out.println("ROOM READY");
        System.out.flush();
        Thread parent = new Thread(() -> {
            try {
                while (System.in.read() >= 0) {
                    // nada a ler: so espera o fim
                }
            } catch (Exception ignored) {
            }
            room.stop();
            System.exit(0);
        }, "AccountServerWatch");
        parent.setDaemon(true);
        parent.start();
        while (room.isRunning()) Thread.sleep(500);
        System.exit(0);
    }
}
