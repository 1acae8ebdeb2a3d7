/*
 * Maps paths written for the game's Data layout to internal files under gwm/, and both
 * getFileHandle and levelMapExists go through normalizePath.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

/**
 * Resolve os caminhos de asset do jogo original (ex.: "Data/Character/...")
 * para o layout de assets local (prefixo "gwm/", extensoes .glb/.png).
 */
public final class AssetPaths {
    private AssetPaths() {}

    public static final String ROOT_DIR = "gwm/";

    public static final float MIN_STEP = 0.01f;

    public static FileHandle getFileHandle(String originalPath) {
        return Gdx.files.internal(normalizePath(originalPath));
    }

    public static boolean levelMapExists() {
        return Gdx.files.internal(normalizePath("Level/Map01.lv")).exists();
    }

    public static String normalizePath(String originalPath) {
        // Example: Data\Character\skin.tga becomes gwm/Character/skin.png.
        String path = originalPath.replace('\\', '/');
        // Only a leading Data/ is removed, and only after the separators are normalized.
        if (path.startsWith("Data/")) {
            path = path.substring(5);
        }

        // o jogo original usa .dae e texturas .tga/.pvr; aqui se usam .glb e .png.
        int dot = path.lastIndexOf('.');
        // A name whose only dot is its first character stays unchanged. Extension checks ignore
        // case, and other extensions pass through as they are.
        if (dot > 0) {
            String ext = path.substring(dot + 1).toLowerCase();
            if (ext.equals("dae")) {
                path = path.substring(0, dot) + ".glb";
            } else if (ext.equals("tga") || ext.equals("pvr")) {
                path = path.substring(0, dot) + ".png";
            }
        }

        return ROOT_DIR + path;
    }
}
