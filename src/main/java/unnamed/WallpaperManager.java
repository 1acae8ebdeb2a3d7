/*
 * Keeps one static wallpaper texture, loaded either from a bundled asset or from a downloaded file
 * checked against its CRC-32. getRegion lazily loads the player's stored choice or falls back to
 * the default. update runs every menu frame and reacts to version changes from the account client
 * through applyWallpaper, which either loads a local match or records a pending request. An
 * incoming image is accepted only when its name and CRC match the pending ones; it is then saved,
 * loaded and persisted to GameState. All state is static and has no synchronization.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.bravobex.game.net.AccountClient;
import com.bravobex.game.net.AccountNetwork;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Keeps the menu background wallpaper in sync with the one the server selects.
 *
 * <p>Wallpapers shipped with the game live in gwm/Wallpapers; others are downloaded and stored in
 * the user's home as:
 * <pre>  ~/.gwm/wallpapers/&lt;Name&gt;-&lt;CrcHex&gt;.png</pre>
 * The server sends the name and the CRC-32; the image is only requested over the network when no
 * local copy has that CRC. A stored download replaces every other file in that folder.</p>
 *
 * <p>A CRC of 0 stands for a wallpaper shipped with the game, which is never downloaded.</p>
 */
public final class WallpaperManager {

    /** Name of the default wallpaper shipped with the game. */
    public static final String DEFAULT_NAME = "menu";

    private WallpaperManager(){ }

    /** Where downloaded wallpapers are kept; created on first use when null. */
    public static File wallpaperDir;

    private static Texture texture;
    private static TextureRegion region;

    /** Name and CRC of the wallpaper loaded right now. */
    private static String currentName;
    private static int currentCrc;

    /** AccountClient.wallpaperVersion the menu last reacted to; -1 so the first call always does. */
    private static int lastVersion = -1;

    /** Name + CRC of an image this client still has to ask for, or null.
     *  Kept until the image actually comes, so the request can be resent. */
    private static String pendingName;
    private static int pendingCrc;
    /**
     * Time of the last request sent; update compares it against a 60 s interval to decide when to
     * resend.
     */
    private static long lastRequestTime;

    /** CRC-32 of every bundled image read so far, keyed by its name. */
    private static final Map<String, Integer> crcCache = new HashMap<String, Integer>();

    /** The backdrop to paint right now, or null when not even the default wallpaper could be loaded. */
    public static TextureRegion getRegion(){
        // If the stored name sanitizes to empty, has no CRC-matching file or fails to decode, the
        // bundled default is tried. If that is missing too, region stays null and the next call
        // retries.
        if(region == null){
            String name = sanitizeName(GameState.wallpaperName);
            FileHandle file = name.isEmpty() ? null : findFile(name, GameState.wallpaperCrc);
            if(file == null || !loadTexture(file, name, GameState.wallpaperCrc)) loadTexture(findBundled(DEFAULT_NAME), DEFAULT_NAME, 0);
        }
        return region;
    }

    /** Forgets the loaded texture and all pending state, without disposing anything. */
    public static void reset(){
        texture = null;
        region = null;
        currentName = null;
        // Setting lastVersion back to -1 makes the next update apply the server's wallpaper again.
        lastVersion = -1;
        pendingName = null;
    }

    /** Called every frame the menu is on screen. Loads a new wallpaper when the server sent a
     *  different one, asks for whatever the player lacks, stores incoming images. */
    public static void update(AccountClient account){
        if(account == null) return;
        // Only a change in the version counter triggers applyWallpaper, so the same announcement
        // is handled once, not every frame.
        if(account.wallpaperVersion != lastVersion){
            lastVersion = account.wallpaperVersion;
            AccountNetwork.Wallpaper wallpaper = account.wallpaper;
            if(wallpaper != null) applyWallpaper(account, wallpaper.name, wallpaper.crc);
        }
        // The array holds the name, the CRC as an Integer and the image bytes. An image for
        // anything other than the pending name and CRC is ignored.
        Object[] data = account.takeWallpaperImage();
        if(data != null && pendingName != null && pendingName.equals(data[0]) && pendingCrc == ((Integer)data[1]).intValue()){
            saveDownloaded((byte[])data[2]);
        }
        // resend the request once a minute while the image has not come and the client is connected
        if(pendingName != null && account.connected() && System.currentTimeMillis() - lastRequestTime > 60000L){
            lastRequestTime = System.currentTimeMillis();
            account.requestWallpaper(pendingName);
        }
    }

    private static void applyWallpaper(AccountClient account, String wire, int crc){
        String name = sanitizeName(wire);
        if(name.isEmpty()){ name = DEFAULT_NAME; crc = 0; }
        // Clearing the pending request first means a newer selection cancels any download still
        // awaited for an older one.
        pendingName = null;
        // Nothing is reloaded when the same name and CRC are already on screen.
        if(region != null && name.equals(currentName) && crc == currentCrc) return;
        FileHandle file = findFile(name, crc);
        if(file != null){
            if(loadTexture(file, name, crc)) storeSelection(name, crc);
            return;
        }
        if(crc == 0){ // a bundled name that is not there: fall back to the default
            if(loadTexture(findBundled(DEFAULT_NAME), DEFAULT_NAME, 0)) storeSelection(DEFAULT_NAME, 0);
            return;
        }
        // Only a non-zero CRC with no matching local file reaches this point. The request goes out
        // at once, and update resends it every 60 s until the image arrives.
        pendingName = name;
        pendingCrc = crc;
        lastRequestTime = System.currentTimeMillis();
        account.requestWallpaper(name);
    }

    /** Validates a downloaded image against the CRC the server announced before saving it. */
    private static void saveDownloaded(byte[] data){
        String name = pendingName;
        int crc = pendingCrc;
        // The pending request is cleared before validation, so an image with the wrong CRC ends
        // the request and it is not resent.
        pendingName = null;
        if(crc32(data) != crc) return; // corrupted image
        try {
            File dir = getWallpaperDir();
            dir.mkdirs();
            File target = fileFor(name, crc);
            FileHandle handle = Gdx.files.absolute(target.getAbsolutePath());
            handle.writeBytes(data, false);
            // Other files are deleted only after the new one loads. An image that fails to decode
            // is left on disk beside the previous files.
            if(loadTexture(handle, name, crc)){
                storeSelection(name, crc);
                // the folder keeps only the image just stored
                File[] files = dir.listFiles();
                if(files != null) for(File f : files){
                    if(f.isFile() && !f.equals(target)) f.delete();
                }
            }
        } catch (Exception e){
            Gdx.app.error("Wallpaper", "nao consegui guardar o fundo " + name, e);
        }
    }

    private static FileHandle findFile(String name, int crc){
        FileHandle bundled = findBundled(name);
        // A bundled file wins when the CRC is 0 or equals the bundled file's CRC. Otherwise only a
        // downloaded file whose bytes hash to the requested CRC is returned.
        if(bundled != null && (crc == 0 || crcOf(name, bundled) == crc)) return bundled;
        if(crc == 0) return null;
        File saved = fileFor(name, crc);
        if(!saved.isFile()) return null;
        FileHandle handle = Gdx.files.absolute(saved.getAbsolutePath());
        // A read failure falls through to the delete below, the same as a CRC mismatch.
        try {
            if(crc32(handle.readBytes()) == crc) return handle;
        } catch (Exception ignored){ }
        saved.delete(); // its content does not match the CRC in its name
        return null;
    }

    /** The copy shipped with the game, or null when there is none. */
    private static FileHandle findBundled(String name){
        FileHandle bundled = Gdx.files.internal("gwm/Wallpapers/" + name + ".png");
        return bundled.exists() ? bundled : null;
    }

    private static int crcOf(String name, FileHandle file){
        // Each bundled name is hashed once per run. A read failure caches 0, which never matches,
        // because findFile only calls this when crc is non-zero.
        Integer cached = crcCache.get(name);
        if(cached == null){
            try {
                cached = crc32(file.readBytes());
            } catch (Exception e){
                cached = 0;
            }
            crcCache.put(name, cached);
        }
        return cached.intValue();
    }

    private static boolean loadTexture(FileHandle file, String name, int crc){
        if(file == null) return false;
        try {
            // The new texture is built before the old one is disposed, so a failed load keeps the
            // current wallpaper on screen.
            Texture loaded = new Texture(file, true);
            loaded.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
            if(texture != null) texture.dispose();
            texture = loaded;
            region = new TextureRegion(texture);
            currentName = name;
            currentCrc = crc;
            return true;
        } catch (Exception e){
            Gdx.app.error("Wallpaper", "fundo " + name + " invalido", e);
            return false;
        }
    }

    private static void storeSelection(String name, int crc){
        // Skips the save when GameState already holds this selection, so a reload does not
        // rewrite it.
        if(name.equals(GameState.wallpaperName) && crc == GameState.wallpaperCrc) return;
        GameState.wallpaperName = name;
        GameState.wallpaperCrc = crc;
        GameState.save();
    }

    private static File getWallpaperDir(){
        // Resolved lazily under the user.home system property; a value assigned to wallpaperDir
        // beforehand takes precedence.
        if(wallpaperDir == null) wallpaperDir = new File(System.getProperty("user.home"), ".gwm/wallpapers");
        return wallpaperDir;
    }

    private static File fileFor(String name, int crc){
        // The CRC is written with Integer.toHexString, which gives negative values in their
        // eight-digit two's-complement form. For example, name Snow with CRC 0x1a2b3c4d becomes
        // Snow-1a2b3c4d.png.
        return new File(getWallpaperDir(), name + "-" + Integer.toHexString(crc) + ".png");
    }

    /** The wire name is a file name only when it is nothing but of these characters; anything else
     *  must never reach the filesystem (a wallpaper name starting with a dot is refused too). */
    static String sanitizeName(String name){
        if(name == null) return "";
        name = name.trim();
        // Trimmed names of 1 to 40 letters, digits, underscores or hyphens pass. Anything with a
        // dot, slash or space, such as "../x", yields empty, which callers treat as the default.
        if(name.matches("[A-Za-z0-9_\\-]{1,40}")) return name;
        return "";
    }

    private static int crc32(byte[] data){
        CRC32 crc = new CRC32();
        crc.update(data);
        // Casting keeps the low 32 bits, so CRCs above 0x7fffffff become negative ints; every
        // comparison in this class uses that signed form.
        return (int)crc.getValue();
    }
}
