/*
 * Holds one mod's description (id, name, author, version, and lists of weapon and character
 * entries) and converts it to and from mod.json text with libGDX's JSON classes. load parses a
 * file and hands the tree to fromJson, which supplies a default for every missing field. toJson
 * builds a fresh tree and pretty-prints it. Both directions share small helpers:
 * readImport/writeImport for model transforms, readFloats/writeFloats for fixed-size float arrays,
 * and writeString. As a result, absent, empty and all-zero values are omitted on write and come
 * back as their defaults on read. Per-level weapon stats are filtered through StatKey in both
 * directions.
 */
package unnamed;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.badlogic.gdx.utils.ObjectMap;

/**
 * Um mod é uma pasta gwm/mods/&lt;id&gt;/ com um mod.json que descreve
 * armas e personagens modificados.
 *
 * Os stats de cada arma são definidos por nível na lista "levels", com
 * valores absolutos (não percentuais).
 */
public class ModPack {

    /** Revisão do formato do mod.json. */
    public static final int FORMAT_VERSION = 1;

    /**
     * Name of the descriptor file that ModRegistry.loadMods looks for inside each mod folder
     * listed in the index.
     */
    public static final String MOD_FILE_NAME = "mod.json";

    /**
     * Folder id. assetPath builds file paths from it, and ModRegistry.loadMods overwrites whatever
     * the JSON said with the folder name.
     */
    public String modId = "";
    public String modName = "";
    public String author = "";
    /**
     * The mod's own version, read from "version" with a default of 1. It is separate from
     * FORMAT_VERSION, which toJson writes as "format" and fromJson never reads back.
     */
    public int version = 1;

    /**
     * Filled by fromJson in JSON order. findWeapon returns the first entry whose displayName
     * matches, so earlier entries win over later duplicates.
     */
    public final Array<WeaponEntry> weapons = new Array<WeaponEntry>();

    public final Array<CharacterEntry> characters = new Array<CharacterEntry>();

    /** Uma arma do mod. displayName é o nome exibido ao jogador. */
    public static class WeaponEntry {
        /**
         * Matched case-insensitively by findWeapon.
         */
        public String displayName = "";
        /**
         * fromJson stores this already passed through WeaponDef.normalizeBaseName, and toJson writes
         * it back as stored.
         */
        public String baseName = "";
        public int id;
        /** Caminho relativo à pasta do mod p/ o modelo da arma, ou null. */
        public String modelPath;
        /** Caminho relativo à pasta do mod p/ o modelo do pente, ou null. */
        public String magModelPath;
        /** Caminho relativo à pasta do mod p/ o modelo da luneta, ou null. */
        public String scopeModelPath;
        /** Caminho relativo à pasta do mod p/ um modelo de peça extra, ou null. */
        public String partModelPath;
        /** Transformação aplicada ao modelo importado. */
        public ModelImport modelImport;
        /** Preço em coin na loja. */
        public int coin;
        /** Preço em cash na loja. */
        public int cash;
        public boolean shop = true;
        /** Deslocamento da arma em primeira pessoa (6 valores), ou null. */
        public float[] fpOffset;
        /** Ponta do cano em coordenadas do modelo: {x,y,z}, ou null. */
        public String muzzleColor;
        /** Escala do efeito na ponta do cano. */
        public float muzzleScale = 1f;
        /**
         * Free-text metadata filled by readWeaponMeta. An empty value is not written by toJson and
         * reads back as empty.
         */
        public String status = "";
        public String group = "";
        public String notes = "";
        /** Um mapa {chave StatKey -> valor} por nível. */
        public final Array<ObjectMap<String, Float>> levels = new Array<ObjectMap<String, Float>>();
        /** Ponta do cano em coordenadas do modelo: {x,y,z}, ou null. */
        public float[] muzzle;
    }

    /** Um personagem do mod: ou substitui um base existente (replace) ou é um novo personagem. */
    public static class CharacterEntry {
        public String displayName = "";
        /**
         * Read from "base" with a default of 1. When replace is true, fromJson copies it into id
         * as well.
         */
        public int baseIndex;
        public int id;
        /**
         * When true, toJson writes "replace" and, only in that case, "priceSet". A priceSet flag
         * on a non-replace entry is therefore not saved and reads back as false.
         */
        public boolean replace;
        public boolean priceSet;
        /** Caminho relativo à pasta do mod p/ o ícone do personagem, ou null. */
        public String icon;
        /**
         * Written only when non-null and non-empty; otherwise it reads back as null.
         */
        public String thirdPersonModel;
        public String firstPersonModel;
        public ModelImport modelImport;
        /**
         * -1 marks a stat the entry does not set, for this field and the four below it.
         */
        public float moveSpeed = -1f;
        public float crouchSpeed = -1f;
        public int health = -1;
        public int bonusExp = -1;
        public int bonusCoin = -1;
        /** Preço em coin. */
        public int coin;
        /** Preço em cash. */
        public int cash;
        /** Entra na loja. */
        public boolean shop = true;
        /** Personagem inicial. */
        public boolean starter;
        /** Mensagem exibida na loja. */
        public String shopNote = "";
        /** Dias de aluguel (0 = sem aluguel). */
        public int rentDays;
        public String status = "";
        public String group = "";
        public String notes = "";
    }

    /** Transformação aplicada ao modelo importado. */
    public static class ModelImport {
        /** Arquivo de origem do modelo, ou null. */
        public String source;
        /** Valores de ajuste do modelo (16 valores). */
        public float[] fit = new float[16];
        /** O modelo tem o próprio esqueleto. */
        public boolean ownSkeleton;
        public boolean hidden;
        /** Valores por osso, pela chave do nome do osso. */
        public com.badlogic.gdx.utils.ObjectMap<String, float[]> bones =
                new com.badlogic.gdx.utils.ObjectMap<String, float[]>();
    }

    /** Caminho de um asset do mod (gwm/mods/&lt;id&gt;/arquivo), ou null se não houver. */
    public String assetPath(String relative) {
        // Null, empty and the NONE marker all mean no file. For example, with modId "abc",
        // "model.g3db" becomes "gwm/mods/abc/model.g3db".
        if (relative == null || relative.isEmpty() || relative.equals(NONE)) return null;
        return "gwm/mods/" + modId + "/" + relative;
    }

    /** Marcador de "nenhum arquivo"; assetPath devolve null para ele. */
    public static final String NONE = "-";

    /**
     * Case-insensitive match on displayName, returning the first hit. A null name never matches,
     * so the result is then null.
     */
    public WeaponEntry findWeapon(String name) {
        for (WeaponEntry w : weapons) {
            if (w.displayName.equalsIgnoreCase(name)) return w;
        }
        return null;
    }

    /**
     * Compares the argument with each entry's id. For replace entries fromJson has set id equal to
     * baseIndex, so a base index finds them. Returns the first match or null.
     */
    public CharacterEntry findCharacter(int baseIndex) {
        for (CharacterEntry c : characters) {
            if (c.id == baseIndex) return c;
        }
        return null;
    }

    public static ModPack load(FileHandle file) {
        // Parse errors are not caught here; ModRegistry.loadMods catches RuntimeException around
        // this call for each mod.
        JsonValue root = new JsonReader().parse(file);
        return fromJson(root);
    }

    public static ModPack fromJson(JsonValue root) {
        ModPack pack = new ModPack();
        // Every getter carries a default, so a JSON object with no fields yields a pack with no
        // entries and version 1.
        pack.modId = root.getString("id", "");
        // Falls back to modId, so it must come after the line that reads the id.
        pack.modName = root.getString("name", pack.modId);
        pack.author = root.getString("author", "");
        pack.version = root.getInt("version", 1);

        JsonValue weapons = root.get("weapons");
        if (weapons != null) {
            for (JsonValue node = weapons.child; node != null; node = node.next) {
                WeaponEntry w = new WeaponEntry();
                w.displayName = node.getString("name", "");
                // The base name is normalized on read, so a file later saved by toJson carries the
                // normalized form.
                w.baseName = WeaponDef.normalizeBaseName(node.getString("base", ""));
                w.id = node.getInt("id", 0);
                w.modelPath = node.getString("model", null);
                w.magModelPath = node.getString("magModel", null);
                w.scopeModelPath = node.getString("scopeModel", null);
                w.partModelPath = node.getString("partModel", null);
                w.modelImport = readImport(node.get("import"));
                w.coin = node.getInt("coin", 0);
                w.cash = node.getInt("cash", 0);
                w.shop = node.getBoolean("shop", true);
                // readFloats pads or truncates to the expected size and turns an all-zero array
                // into null. For example, [1, 2] becomes {1, 2, 0, 0, 0, 0}, while [0, 0, 0] for
                // muzzle becomes null.
                w.fpOffset = readFloats(node.get("fpOffset"), 6);
                w.muzzle = readFloats(node.get("muzzle"), 3);
                w.muzzleColor = node.getString("muzzleColor", null);
                // Any value is accepted here, but toJson writes it back only when it is above 0
                // and not 1. A scale of 0 or -2 therefore reloads as 1.
                w.muzzleScale = node.getFloat("muzzleScale", 1f);
                readWeaponMeta(node, w);
                JsonValue levels = node.get("levels");
                if (levels != null) {
                    // Each element of "levels" is one level, in order. An empty object still adds
                    // an empty map, which keeps later levels at their positions.
                    for (JsonValue lvl = levels.child; lvl != null; lvl = lvl.next) {
                        ObjectMap<String, Float> overrides = new ObjectMap<String, Float>();
                        for (JsonValue field = lvl.child; field != null; field = field.next) {
                            // Só aceita chaves conhecidas por StatKey.
                            if (StatKey.byKey(field.name) != null) {
                                // Values are taken as floats whatever the stat. No clamping or
                                // rounding happens here; StatKey.set does both when a value is
                                // applied through it.
                                overrides.put(field.name, field.asFloat());
                            }
                        }
                        w.levels.add(overrides);
                    }
                }
                pack.weapons.add(w);
            }
        }

        JsonValue characters = root.get("characters");
        if (characters != null) {
            for (JsonValue node = characters.child; node != null; node = node.next) {
                CharacterEntry c = new CharacterEntry();
                c.displayName = node.getString("name", "");
                // The base defaults to 1 when absent, while id defaults to 0.
                c.baseIndex = node.getInt("base", 1);
                c.id = node.getInt("id", 0);
                c.replace = node.getBoolean("replace", false);
                c.priceSet = node.getBoolean("priceSet", false);
                c.icon = node.getString("icon", null);
                // Must come after both base and id are read. For a replacement, the id from the
                // file is discarded and set to the base index.
                if (c.replace) c.id = c.baseIndex;
                c.thirdPersonModel = node.getString("thirdPersonModel", null);
                c.firstPersonModel = node.getString("firstPersonModel", null);
                c.modelImport = readImport(node.get("import"));
                // -1 is the unset default for these five stats, matching what toJson leaves out.
                c.moveSpeed = node.getFloat("moveSpeed", -1f);
                c.crouchSpeed = node.getFloat("crouchSpeed", -1f);
                c.health = node.getInt("health", -1);
                c.bonusExp = node.getInt("bonusExp", -1);
                c.bonusCoin = node.getInt("bonusCoin", -1);
                c.coin = node.getInt("coin", 0);
                c.cash = node.getInt("cash", 0);
                c.shop = node.getBoolean("shop", true);
                c.starter = node.getBoolean("starter", false);
                c.shopNote = node.getString("shopNote", "");
                // Negative rental days are clamped to 0, which means no rental.
                c.rentDays = Math.max(0, node.getInt("rentDays", 0));
                c.status = node.getString("status", "");
                c.group = node.getString("group", "");
                c.notes = node.getString("notes", "");
                pack.characters.add(c);
            }
        }
        return pack;
    }

    public String toJson() {
        // Builds a new tree on every call. Fields are appended in a fixed order, and that is the
        // order they appear in the output.
        JsonValue root = new JsonValue(JsonValue.ValueType.object);
        // Records the file format revision; fromJson ignores it.
        root.addChild("format", new JsonValue(FORMAT_VERSION));
        root.addChild("id", new JsonValue(modId));
        root.addChild("name", new JsonValue(modName));
        root.addChild("author", new JsonValue(author));
        root.addChild("version", new JsonValue(version));

        JsonValue weaponsNode = new JsonValue(JsonValue.ValueType.array);
        for (WeaponEntry w : weapons) {
            JsonValue node = new JsonValue(JsonValue.ValueType.object);
            node.addChild("name", new JsonValue(w.displayName));
            node.addChild("base", new JsonValue(w.baseName));
            node.addChild("id", new JsonValue(w.id));
            writeString(node, "model", w.modelPath);
            writeString(node, "magModel", w.magModelPath);
            writeString(node, "scopeModel", w.scopeModelPath);
            writeString(node, "partModel", w.partModelPath);
            writeImport(node, w.modelImport);
            node.addChild("coin", new JsonValue(w.coin));
            node.addChild("cash", new JsonValue(w.cash));
            node.addChild("shop", new JsonValue(w.shop));
            writeFloats(node, "fpOffset", w.fpOffset);
            writeFloats(node, "muzzle", w.muzzle);
            writeString(node, "muzzleColor", w.muzzleColor);
            // Omitting the default 1 keeps files short. Values of 0 or below are also omitted, so
            // they reload as 1.
            if (w.muzzleScale > 0f && w.muzzleScale != 1f) node.addChild("muzzleScale", new JsonValue(w.muzzleScale));
            writeString(node, "status", w.status);
            writeString(node, "group", w.group);
            writeString(node, "notes", w.notes);
            JsonValue levelsNode = new JsonValue(JsonValue.ValueType.array);
            // Each level map becomes one object, in the same order. Keys that are not StatKey keys
            // are dropped, because only StatKey keys are looked up.
            for (ObjectMap<String, Float> overrides : w.levels) {
                JsonValue lvl = new JsonValue(JsonValue.ValueType.object);
                // Só grava chaves conhecidas, na ordem de StatKey.
                for (StatKey key : StatKey.values()) {
                    // A missing key yields null and nothing is written, so a level can be saved as
                    // an empty object.
                    Float v = overrides.get(key.key);
                    if (v != null) lvl.addChild(key.key, new JsonValue(v.floatValue()));
                }
                levelsNode.addChild(lvl);
            }
            // The levels array is always written, even when empty.
            node.addChild("levels", levelsNode);
            weaponsNode.addChild(node);
        }
        root.addChild("weapons", weaponsNode);

        JsonValue charactersNode = new JsonValue(JsonValue.ValueType.array);
        for (CharacterEntry c : characters) {
            JsonValue node = new JsonValue(JsonValue.ValueType.object);
            node.addChild("name", new JsonValue(c.displayName));
            node.addChild("base", new JsonValue(c.baseIndex));
            node.addChild("id", new JsonValue(c.id));
            // The replace and starter flags are written only when true, since false is their
            // default on read.
            if (c.replace) node.addChild("replace", new JsonValue(true));
            if (c.replace && c.priceSet) node.addChild("priceSet", new JsonValue(true));
            writeString(node, "icon", c.icon);
            writeString(node, "thirdPersonModel", c.thirdPersonModel);
            writeString(node, "firstPersonModel", c.firstPersonModel);
            writeImport(node, c.modelImport);
            // moveSpeed, crouchSpeed, bonusExp and bonusCoin are written when zero or more. The -1
            // default is left out, so it reloads as -1.
            if (c.moveSpeed >= 0f) node.addChild("moveSpeed", new JsonValue(c.moveSpeed));
            if (c.crouchSpeed >= 0f) node.addChild("crouchSpeed", new JsonValue(c.crouchSpeed));
            // Health is written only when above zero, so a health of 0 reloads as -1 like the
            // other unset stats.
            if (c.health > 0) node.addChild("health", new JsonValue(c.health));
            if (c.bonusExp >= 0) node.addChild("bonusExp", new JsonValue(c.bonusExp));
            if (c.bonusCoin >= 0) node.addChild("bonusCoin", new JsonValue(c.bonusCoin));
            node.addChild("coin", new JsonValue(c.coin));
            node.addChild("cash", new JsonValue(c.cash));
            node.addChild("shop", new JsonValue(c.shop));
            if (c.starter) node.addChild("starter", new JsonValue(true));
            // Zero rental days is the default and is omitted.
            if (c.rentDays > 0) node.addChild("rentDays", new JsonValue(c.rentDays));
            writeString(node, "shopNote", c.shopNote);
            writeString(node, "status", c.status);
            writeString(node, "group", c.group);
            writeString(node, "notes", c.notes);
            charactersNode.addChild(node);
        }
        root.addChild("characters", charactersNode);

        // Prints standard JSON, with 100 as the column limit for placing short values on one line.
        return root.prettyPrint(JsonWriter.OutputType.json, 100);
    }

    private static ModelImport readImport(JsonValue node) {
        // A missing "import" leaves modelImport null, which writeImport then skips, so the absence
        // survives a round trip.
        if (node == null) return null;
        ModelImport m = new ModelImport();
        m.source = node.getString("source", null);
        m.ownSkeleton = node.getBoolean("ownSkeleton", false);
        JsonValue bones = node.get("bones");
        if (bones != null) {
            for (JsonValue b = bones.child; b != null; b = b.next) {
                // Each bone child's name is the key, and its array is stored as read, with no
                // length check.
                m.bones.put(b.name, b.asFloatArray());
            }
        }
        JsonValue fit = node.get("fit");
        if (fit != null) {
            float[] arr = fit.asFloatArray();
            // Copies at most 16 values into the preset array. A shorter list leaves the rest at 0,
            // and a longer one is cut.
            System.arraycopy(arr, 0, m.fit, 0, Math.min(arr.length, m.fit.length));
        }
        return m;
    }

    private static void writeImport(JsonValue node, ModelImport m) {
        if (m == null) return;
        JsonValue imp = new JsonValue(JsonValue.ValueType.object);
        writeString(imp, "source", m.source);
        imp.addChild("ownSkeleton", new JsonValue(m.ownSkeleton));
        JsonValue fit = new JsonValue(JsonValue.ValueType.array);
        // All 16 fit values are always written, zeros included.
        for (float v : m.fit) fit.addChild(new JsonValue(v));
        imp.addChild("fit", fit);
        // The bones object is written only when there is at least one bone.
        if (m.bones.size > 0) {
            JsonValue bones = new JsonValue(JsonValue.ValueType.object);
            for (com.badlogic.gdx.utils.ObjectMap.Entry<String, float[]> e : m.bones) {
                JsonValue arr = new JsonValue(JsonValue.ValueType.array);
                for (float v : e.value) arr.addChild(new JsonValue(v));
                bones.addChild(e.key, arr);
            }
            imp.addChild("bones", bones);
        }
        node.addChild("import", imp);
    }

    private static void readWeaponMeta(JsonValue node, WeaponEntry w) {
        // Missing metadata becomes an empty string, matching what writeString omits.
        w.status = node.getString("status", "");
        w.group = node.getString("group", "");
        w.notes = node.getString("notes", "");
    }

    private static float[] readFloats(JsonValue node, int expectedSize) {
        // A missing or non-array value gives null, the same result as an all-zero array.
        if (node == null || !node.isArray()) return null;
        float[] out = new float[expectedSize];
        float[] raw = node.asFloatArray();
        System.arraycopy(raw, 0, out, 0, Math.min(expectedSize, raw.length));
        // Returning null for all zeros mirrors writeFloats, which skips both null and all-zero
        // arrays, so either case reads back as null.
        return isAllZero(out) ? null : out;
    }

    private static void writeFloats(JsonValue parent, String key, float[] values) {
        if (values == null || isAllZero(values)) return;
        JsonValue arr = new JsonValue(JsonValue.ValueType.array);
        for (float v : values) arr.addChild(new JsonValue(v));
        parent.addChild(key, arr);
    }

    /**
     * An empty array counts as all zero.
     */
    private static boolean isAllZero(float[] values) {
        for (float v : values) {
            if (v != 0f) return false;
        }
        return true;
    }

    private static void writeString(JsonValue parent, String key, String value) {
        // Null and empty strings are both omitted, so such a field reads back with its default.
        if (value != null && !value.isEmpty()) parent.addChild(key, new JsonValue(value));
    }

    /** Transforma um nome livre em um id de pasta seguro (a-z, 0-9, _). */
    public static String slugify(String name) {
        // For example, "Armas Épicas!" decomposes so the accent becomes a separate mark, loses it
        // ("Armas Epicas!"), lower-cases to "armas epicas!", and becomes "armas_epicas_" as
        // non-alphanumeric runs collapse. The edge underscore is then removed, giving
        // "armas_epicas". A null name is treated as empty.
        String slug = java.text.Normalizer.normalize(name == null ? "" : name,
                java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")      // tira acentos
                .toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_") // qualquer sequência vira um _
                .replaceAll("^_+|_+$", "");    // sem _ nas pontas
        // Capped at 32 characters. A name with no letters or digits, such as "!!!", ends up empty
        // and becomes "mod".
        if (slug.length() > 32) slug = slug.substring(0, 32);
        return slug.isEmpty() ? "mod" : slug;
    }
}
