/*
 * Interface the client uses to control an in-process match server. HostConfig carries the room and
 * match settings, and createHost looks up an implementation class by name and calls its static
 * host method with that config, so this code compiles without the server classes.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;

/**
 * Servidor de partida rodando dentro do proprio cliente.
 *
 * A implementacao (com.bravobex.game.net.GameServer) e carregada por reflexao so
 * quando uma sala local e criada.
 */
public interface LocalServer {

    void start();

    boolean isRunning();

    void setName(String name);

    void stop();

    void setReady(boolean ready);

    /** Configuracao da sala e da partida. */
    final class HostConfig {
        public String serverName;
        public String password = "";
        public String description = "";
        public String mapName;
        public int mode;
        public int killLimit = -1;
        public int roundLimit;
        public int timeLimit;
        public int maxPlayers = 10;
        public int botCount;
        public int team;
        public boolean teamBalance;
        public boolean ranked;
        public boolean allowBots = true;
        public boolean spectators;
        public boolean friendlyFire;
        public int port = -1;

        /**
         * Cria o servidor carregando a implementacao por reflexao; falha se
         * ela nao estiver presente nesta versao do jogo.
         */
        public LocalServer createHost() throws Exception {
            Class<?> implementation;
            try {
                implementation = Class.forName("com.bravobex.game.net.GameServer");
            } catch (ClassNotFoundException e) {
                // Only a missing class maps to this message; a missing host method or a wrong
                // signature surfaces as the reflective exception itself.
                throw new Exception("Sala local indisponivel nesta versao do jogo");
            }
            try {
                // Invoking with a null target requires host to be a static method that takes a
                // HostConfig.
                return (LocalServer) implementation
                        .getMethod("host", HostConfig.class)
                        .invoke(null, this);
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so callers see the server's own exception; an
                // Error thrown by host is wrapped in a plain Exception.
                Throwable cause = e.getCause();
                throw cause instanceof Exception ? (Exception) cause : new Exception(cause);
            }
        }
    }
}
