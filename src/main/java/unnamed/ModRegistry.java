/*
 * Builds and caches the list of loaded mods. loadMods reads the index file of mod ids, loads each
 * folder's mod.json through ModPack.load, then merges the static overrides list by id. It keeps
 * the result until clearCache is called. allocateId and allocateDefaultId pick a free numeric id
 * by hashing a display name into a fixed range and probing upward.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;

import java.util.Set;

/**
 * Registro de mods. Lê a lista gwm/mods/index.txt (um id por linha) e
 * carrega o mod.json de cada pasta. Os mods de overrides se somam à lista
 * ou substituem os de mesmo id.
 */
public final class ModRegistry {

    public static final String MODS_DIR = "gwm/mods/";
    public static final String INDEX_FILE = MODS_DIR + "index.txt";

    /** Faixa de ids de arma. */
    public static final int WEAPON_ID_MIN = 1000;
    public static final int WEAPON_ID_MAX = 9999;
    /** Faixa de ids de personagem. */
    public static final int CHARACTER_ID_MIN = 15000;
    public static final int CHARACTER_ID_MAX = 19999;

    /** Mods que se somam aos lidos do disco ou substituem os de mesmo id. */
    public static final Array<ModPack> overrides = new Array<ModPack>();

    /**
     * Shared result of loadMods; every caller receives the same Array instance. A caller that
     * modifies it changes the cache, and additions to overrides are seen only after clearCache.
     */
    private static Array<ModPack> cachedMods;

    private ModRegistry() {
    }

    public static synchronized Array<ModPack> loadMods() {
        if (cachedMods != null) return cachedMods;
        Array<ModPack> mods = new Array<ModPack>();
        FileHandle index = Gdx.files.internal(INDEX_FILE);
        if (index.exists()) {
            // Lines are trimmed, and blank lines and lines starting with # are skipped. An id
            // whose mod.json is missing is skipped without a log entry.
            for (String line : index.readString("UTF-8").split("\\r?\\n")) {
                String id = line.trim();
                if (id.isEmpty() || id.startsWith("#")) continue;
                FileHandle modFile = Gdx.files.internal(MODS_DIR + id + "/" + ModPack.MOD_FILE_NAME);
                if (!modFile.exists()) continue;
                try {
                    ModPack pack = ModPack.load(modFile);
                    // The folder name replaces the id from the JSON, so overrides are matched
                    // against folder names.
                    pack.modId = id; // a pasta é a fonte da verdade do id
                    mods.add(pack);
                } catch (RuntimeException e) {
                    Gdx.app.error("Mods", "mod " + id + " ilegivel: " + e);
                }
            }
        }
        // An override with a new id is appended after the disk mods. One with a known id replaces
        // every entry with that id, including an id listed twice in the index.
        for (ModPack override : overrides) {
            boolean found = false;
            for (ModPack mod : mods) found |= mod.modId.equals(override.modId);
            if (!found) {
                mods.add(override);
            } else {
                // a versão de overrides substitui a lida do disco
                for (int i = 0; i < mods.size; i++) {
                    if (mods.get(i).modId.equals(override.modId)) mods.set(i, override);
                }
            }
        }
        cachedMods = mods;
        return mods;
    }

    /** Libera o cache; a próxima leitura recarrega do disco. */
    public static synchronized void clearCache() {
        cachedMods = null;
    }

    /** Aloca um id livre na faixa correspondente ao tipo, evitando colisão com `taken`. */
    public static int allocateId(String displayName, boolean character, Set<Integer> taken) {
        int min = character ? CHARACTER_ID_MIN : WEAPON_ID_MIN;
        int max = character ? CHARACTER_ID_MAX : WEAPON_ID_MAX;
        return findFreeId(displayName, min, max, taken);
    }

    /** Aloca um id livre na faixa padrão (100..9999), evitando colisão com `taken`. */
    public static int allocateDefaultId(String displayName, Set<Integer> taken) {
        return findFreeId(displayName, DEFAULT_ID_MIN, DEFAULT_ID_MAX, taken);
    }

    /** Começa na posição dada pelo hash do nome e segue pela faixa até achar um id livre. */
    private static int findFreeId(String displayName, int min, int max, Set<Integer> taken) {
        int range = max - min + 1;
        // floorMod keeps the start non-negative for negative hash codes. Upper-casing makes names
        // that differ only in case start at the same slot, and a null name throws. For weapons the
        // range is 9000: if the hash maps to 8999, the candidates are 9999, then 1000, 1001 and so
        // on.
        int start = Math.floorMod(displayName.toUpperCase(java.util.Locale.ROOT).hashCode(), range);
        for (int i = 0; i < range; i++) {
            int candidate = min + (start + i) % range;
            if (!taken.contains(candidate)) return candidate;
        }
        // Reached only when every id in the range is in taken.
        throw new IllegalStateException("sem id livre na faixa " + min + ".." + max);
    }

    /** Faixa padrão de ids. */
    public static final int DEFAULT_ID_MIN = 100;
    public static final int DEFAULT_ID_MAX = 9999;
}
