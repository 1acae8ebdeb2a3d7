/*
 * Attaches a custom material attribute to every material of selected scene assets, pairing one
 * shared environment texture with a per-skin mask texture. applyGoldReflection first filters
 * assets through WeaponDef.isReflectionName. It then loads the envmap through a path-keyed texture
 * cache and picks a mask by matching the asset path against a table of directory prefixes. When no
 * mask is found it falls back to a one-pixel white texture. The cache and the blank texture are
 * static state shared by all calls until clearCache drops them, and getTexturePaths lists the same
 * paths the loader builds.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.utils.ObjectMap;

import net.mgsx.gltf.scene3d.scene.SceneAsset;

/**
 * Gold reflection for gold weapon skins. Every material of a matching asset gets a
 * {@link GoldReflectAttribute} carrying the shared envmap and the skin's reflection mask.
 */
public final class GoldEnvmapMaterials {

    /** Shared envmap sampled for the reflection term. */
    public static final String goldEnvmapPath = "gwm/Textures/Material/EnvmapGold.png";

    /**
     * Holds only static members, so the private constructor keeps it from being instantiated.
     */
    private GoldEnvmapMaterials() {}

    /** {skin directory, reflection-mask filename} per gold skin. */
    public static final String[][] goldSkinMasks = {
        {"3D/Weapon/Rifles/AK47/skins/GOLD/",         "gold_mask.png"},
        {"3D/Weapon/Rifles/M4A1/skins/GOLD/",         "gold_mask.png"},
        {"3D/Weapon/Rifles/IMBEL_IA2/skins/MALIGNANT/","gold_mask.png"},
        {"3D/Weapon/Melee/KATANA/skins/GOLD/",        "gold_mask.png"},
        {"3D/Weapon/Melee/CROWBAR/",                  "gold_mask.png"},
        {"3D/Weapon/Pistols/DESERT_EAGLE/skins/GOLD/","gold_mask.png"},
        {"3D/Weapon/Snipers/AWM/skins/GOLD/",         "gold_mask.png"},
    };

    /** The shared envmap path followed by one mask path per gold skin. */
    public static String[] getTexturePaths() {
        // One extra slot holds the envmap at index 0, so the seven entries give eight paths.
        String[] out = new String[goldSkinMasks.length + 1];
        out[0] = goldEnvmapPath;
        for (int i = 0; i < goldSkinMasks.length; i++)
            out[i + 1] = "gwm/" + goldSkinMasks[i][0] + goldSkinMasks[i][1];
        return out;
    }

    public static class GoldReflectAttribute extends Attribute {
        public static final String goldReflectName = "goldReflect";
        /**
         * Registered once when the class initialises, so every instance shares this single
         * attribute type value.
         */
        public static final long goldReflectType = register(goldReflectName);

        public final Texture envmap;
        public final Texture maskTexture;

        public GoldReflectAttribute(Texture envmap, Texture maskTexture) {
            super(goldReflectType);
            this.envmap = envmap;
            this.maskTexture = maskTexture;
        }

        /**
         * The copy shares the same Texture objects; no new GPU textures are created.
         */
        public GoldReflectAttribute duplicate() {
            return new GoldReflectAttribute(envmap, maskTexture);
        }

        @Override
        public int hashCode() {
            // Mixes the base attribute hash with both textures' hash codes, in the usual
            // 31-multiplier pattern.
            int result = super.hashCode();
            result = 31 * result + envmap.hashCode();
            result = 31 * result + maskTexture.hashCode();
            return result;
        }

        @Override
        public int compareTo(Attribute other) {
            return compareAttribute(other);
        }

        public int compareAttribute(Attribute other) {
            // Attributes of different types are ordered by type value, which makes the cast below
            // hold only for this class's registered type.
            if (type != other.type) return type < other.type ? -1 : 1;
            GoldReflectAttribute o = (GoldReflectAttribute) other;
            // Same-type attributes are ordered by envmap hash, then mask hash, so two attributes
            // with equal hashes compare as 0.
            int c = Integer.compare(envmap.hashCode(), o.envmap.hashCode());
            if (c != 0) return c;
            return Integer.compare(maskTexture.hashCode(), o.maskTexture.hashCode());
        }

        public Attribute copy() { return duplicate(); }
    }

    /**
     * Keyed by full internal path, so each file is loaded and uploaded at most once until
     * clearCache.
     */
    private static final ObjectMap<String, Texture> textureCache = new ObjectMap<>();
    private static Texture blankTexture;

    /** Forgets the cached textures and the blank mask. */
    public static void clearCache() {
        textureCache.clear();
        blankTexture = null;
    }

    /**
     * Applies the gold reflection to every material of a reflection asset.
     * Assets without a matching mask get the blank white mask (uniform reflection).
     */
    public static void applyGoldReflection(SceneAsset sceneAsset, String asset) {
        // Does nothing for a null asset or for a name the reflection check rejects.
        if (sceneAsset == null || !WeaponDef.isReflectionName(asset)) return;

        Texture envmap = loadTexture(goldEnvmapPath);
        if (envmap == null) return; // envmap missing: leave materials untouched
        // The wrap mode is set again on every call, even when the envmap comes from the cache.
        envmap.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);

        // findMaskPath returns null when no prefix matches, and loadTexture turns that into a null
        // texture.
        Texture mask = loadTexture(findMaskPath(asset));
        if (mask == null) mask = createBlankTexture(); // no mask: uniform reflection

        // Each material gets its own attribute instance; setting it replaces any earlier attribute
        // of the same type.
        for (Material material : sceneAsset.scene.model.materials) {
            material.set(new GoldReflectAttribute(envmap, mask));
        }
    }

    /** Mask path for an asset, or null when no gold skin directory matches. */
    private static String findMaskPath(String asset) {
        for (String[] entry : goldSkinMasks) {
            // An asset at "gwm/3D/Weapon/Rifles/AK47/skins/GOLD/ak.gltf" matches the first entry
            // and yields "gwm/3D/Weapon/Rifles/AK47/skins/GOLD/gold_mask.png"; the CROWBAR entry
            // matches anything under that weapon directory.
            if (asset.startsWith("gwm/" + entry[0]))
                return "gwm/" + entry[0] + entry[1];
        }
        return null;
    }

    private static Texture loadTexture(String path) {
        if (path == null) return null;
        Texture tex = textureCache.get(path);
        // Files that do not exist are never cached, so their existence is checked again on every
        // call.
        if (tex == null && Gdx.files.internal(path).exists()) {
            // The true flag generates mipmaps, which the MipMapLinearLinear minification filter
            // below samples.
            tex = new Texture(Gdx.files.internal(path), true);
            tex.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
            textureCache.put(path, tex);
        }
        return tex;
    }

    /** 1x1 white mask, created once. */
    private static Texture createBlankTexture() {
        // Built at most once and reused for every asset without a mask, until clearCache resets
        // it.
        if (blankTexture == null) {
            Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pixmap.setColor(1f, 1f, 1f, 1f);
            pixmap.fill();
            blankTexture = new Texture(pixmap);
            // The texture has taken its pixels, so the CPU-side pixmap can be released.
            pixmap.dispose();
        }
        return blankTexture;
    }
}
