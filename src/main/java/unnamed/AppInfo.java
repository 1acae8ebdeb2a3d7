/*
 * Holds fixed link constants and reads the build version once from a classpath properties
 * resource, caching the result.
 */
package unnamed;

/** Informações do programa. */
public final class AppInfo {

    private AppInfo() {
    }

    /** Página de download do jogo. */
    public static final String DOWNLOAD_URL = "https://game.example/download";
    /** Página de doação do projeto. */
    public static final String DONATION_URL = "https://game.example/donation";
    /**
     * Written once by getVersion; the synchronized method keeps concurrent first calls from
     * reading the resource twice.
     */
    private static String cachedVersion;

    /** Versão embutida no JAR durante a build, ou {@code dev} fora dela. */
    public static synchronized String getVersion() {
        if (cachedVersion != null) {
            return cachedVersion;
        }
        // A missing resource, a read error or a blank version all give "dev", which is cached as
        // well, so the resource is read at most once.
        String version = "";
        try (java.io.InputStream in = AppInfo.class.getResourceAsStream("/gwm-server.properties")) {
            if (in != null) {
                java.util.Properties properties = new java.util.Properties();
                properties.load(in);
                version = properties.getProperty("version", "").trim();
            }
        } catch (Exception ignored) {
        }
        cachedVersion = version.isEmpty() ? "dev" : version;
        return cachedVersion;
    }
}
