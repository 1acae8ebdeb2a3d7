/*
 * Builds lists of asset paths that exist on disk and loads them one at a time into AssetLoader, so
 * the work can be spread over frames. collectAssetFiles returns a deduplicated list for the
 * current character, loadout, throwables, gear and every character's third-person model.
 * preloadNext keeps static state for one map at a time and must be called repeatedly until it
 * returns true.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectSet;

/**
 * Collects and preloads the asset files the game needs, one file per call, so
 * loading can be spread over several frames. Files that do not exist are
 * skipped silently.
 */
public final class AssetPreloader {
    private static String pendingMap;
    private static Array<String> pendingFiles;
    private static int nextIndex;

    private AssetPreloader() {
    }

    /** Adds the path to the list when the file exists and was not seen
     * before. */
    private static void addFileIfExists(Array<String> files, ObjectSet<String> seen, String path) {
        // Paths are marked seen before the existence check, so a missing path is probed only once,
        // and null entries are ignored.
        if(path == null || !seen.add(path))
            return;
        if(Gdx.files.internal(path).exists())
            files.add(path);
    }

    /** Files of a weapon: model, mag, scope and part. */
    private static void addLevelFiles(Array<String> files, ObjectSet<String> seen, WeaponDef weapon) {
        if(weapon == null)
            return;
        addFileIfExists(files, seen, weapon.modelPath);
        addFileIfExists(files, seen, weapon.magazinePath);
        addFileIfExists(files, seen, weapon.scopePath);
        addFileIfExists(files, seen, weapon.partPath);
    }

    /**
     * Files the game otherwise loads on demand: the selected character's
     * models, the loadout weapons with their parts, the throwables, the
     * equipped gear and the third-person model of every character.
     */
    public static Array<String> collectAssetFiles() {
        Array<String> files = new Array<String>();
        ObjectSet<String> seen = new ObjectSet<String>();

        // The list keeps insertion order: character models, then weapons, throwables, gear and
        // finally every character's third-person model, where paths already added are skipped by
        // seen.
        CharacterDef character = CharacterDef.getByIdOrDefault(GameState.character);
        if(character != null) {
            addFileIfExists(files, seen, character.thirdPersonModel);
            addFileIfExists(files, seen, character.firstPersonModel);
        }

        addLevelFiles(files, seen, GameState.getPrimaryWeapon());
        addLevelFiles(files, seen, WeaponDef.getByNameOrDefault(GameState.secondaryWeapon));
        addLevelFiles(files, seen, WeaponDef.getKnifeByName(GameState.meleeWeapon));
        /* Throwables. */
        addLevelFiles(files, seen, WeaponDef.getGrenade());
        addLevelFiles(files, seen, WeaponDef.getBomb());

        for(String gearName : GameState.equippedGear) {
            ItemDef gear = ItemDef.findByName(gearName);
            if(gear != null)
                addFileIfExists(files, seen, gear.model);
        }

        for(CharacterDef live : CharacterDef.loadCharacters())
            addFileIfExists(files, seen, live.thirdPersonModel);

        return files;
    }

    /**
     * Loads the next not-yet-cached collider or mesh file of the map. Keep
     * calling until it returns true. A map that fails to load is logged and
     * treated as having no files to preload.
     */
    public static boolean preloadNext(String mapName) {
        if(mapName == null)
            return true;
        // State is rebuilt only when the map name changes. pendingMap is set before loading, so a
        // map whose load throws keeps an empty list and is not retried until another name is
        // passed.
        if(!mapName.equals(pendingMap)) {
            pendingMap = mapName;
            nextIndex = 0;
            pendingFiles = new Array<String>();
            try {
                Level level = Level.load(mapName);
                ObjectSet<String> seen = new ObjectSet<String>();
                addFileIfExists(pendingFiles, seen, level.colliderFile);
                for(String meshFile : level.meshFiles)
                    addFileIfExists(pendingFiles, seen, meshFile);
            } catch(RuntimeException ex) {
                Gdx.app.error("Preloader", "mapa " + mapName + ": " + ex.getMessage());
            }
        }
        // Cached files are skipped within the same call, so one call loads at most one file.
        // Example: with three files where the second is cached, the first call loads file 0 and
        // returns false; the second skips file 1, loads file 2 and returns true.
        while(nextIndex < pendingFiles.size) {
            String file = pendingFiles.get(nextIndex++);
            if(!AssetLoader.isCached(file)) {
                AssetLoader.loadScene(file);
                return nextIndex >= pendingFiles.size;
            }
        }
        // Also reached when every remaining file was already cached or the list was empty.
        return true;
    }
}
