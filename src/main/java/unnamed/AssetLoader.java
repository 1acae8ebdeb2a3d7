/*
 * Loads GLB scenes and caches them in two static maps keyed by path. A path containing the
 * environment marker belongs to the environment named by the next folder and goes into a cache
 * that holds one environment at a time. Loading a scene from a different environment first
 * disposes every cached environment scene. Other paths go into a persistent cache kept until it is
 * unloaded or cleared. loadSceneUncached hands out a fresh asset that the caller owns.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.ObjectMap;

import net.mgsx.gltf.loaders.glb.GLBLoader;
import net.mgsx.gltf.scene3d.scene.SceneAsset;

public final class AssetLoader {

    private AssetLoader() {}

    private static final ObjectMap<String, SceneAsset> persistentScenes = new ObjectMap<>();
    private static final ObjectMap<String, SceneAsset> environmentScenes = new ObjectMap<>();

    private static String currentEnvironment;

    private static final String ENVIRONMENT_MARKER = "/Enviroment/";

    /**
     * Returns the folder right after the marker, so a/Enviroment/Castle/x.glb gives Castle; null
     * when there is no marker or no following slash.
     */
    static String environmentName(String glb) {
        int marker = glb.indexOf(ENVIRONMENT_MARKER);
        if (marker < 0) return null;
        int start = marker + ENVIRONMENT_MARKER.length();
        int end = glb.indexOf('/', start);
        return end < 0 ? null : glb.substring(start, end);
    }

    public static SceneAsset loadScene(String glb) {
        if (glb == null) return null;
        String environment = environmentName(glb);
        ObjectMap<String, SceneAsset> scenes = environment == null ? persistentScenes : environmentScenes;

        SceneAsset cached = scenes.get(glb);
        if (cached != null) return cached;

        // A missing file returns null before the environment cache is touched, so a bad path does
        // not evict the current environment.
        if (!Gdx.files.internal(glb).exists()) return null;

        if (environment != null && !environment.equals(currentEnvironment)) {
            clearEnvironmentScenes();
            currentEnvironment = environment;
        }

        SceneAsset asset = new GLBLoader().load(SkinFileResolver.open(glb),
                Etc1Textures.isEtc1Enabled());
        Etc1Textures.applyEtc1Textures(asset, glb);
        GoldEnvmapMaterials.applyGoldReflection(asset, glb);
        scenes.put(glb, asset);
        return asset;
    }

    public static SceneAsset loadSceneUncached(String glb) {
        // Gives null for a path already cached, and the loaded asset is never stored, so the
        // caller must dispose it.
        if (glb == null || isCached(glb)) return null;
        if (!Gdx.files.internal(glb).exists()) return null;
        SceneAsset asset = new GLBLoader().load(SkinFileResolver.open(glb),
                Etc1Textures.isEtc1Enabled());
        Etc1Textures.applyEtc1Textures(asset, glb);
        GoldEnvmapMaterials.applyGoldReflection(asset, glb);
        return asset;
    }
    public static boolean isCached(String glb) {
        return glb != null && (persistentScenes.containsKey(glb) || environmentScenes.containsKey(glb));
    }

    public static void clearEnvironmentScenes() {
        for (SceneAsset asset : environmentScenes.values()) asset.dispose();
        environmentScenes.clear();
        currentEnvironment = null;
    }

    public static void unload(String glb) {
        SceneAsset asset = persistentScenes.remove(glb);
        if (asset == null) asset = environmentScenes.remove(glb);
        if (asset != null) asset.dispose();
    }

    public static void clearAllScenes() {
        persistentScenes.clear();
        environmentScenes.clear();
        currentEnvironment = null;
    }

    public static void clearPersistentScenes() {
        for (SceneAsset asset : persistentScenes.values()) asset.dispose();
        persistentScenes.clear();
        clearEnvironmentScenes();
    }
}
