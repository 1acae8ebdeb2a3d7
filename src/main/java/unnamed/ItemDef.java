/*
 * The gear items: armour, helmet, boots, gloves, back items, the reborn card and the magazines.
 * No gear sheet ships with the game, so the catalogue is the built-in table below (the naming
 * follows the frames and text keys the menus already use: F_ARMOR_1, TXT_ROCKGUITAR, ...). The
 * numbers of every item come from the shop table, handed over by ShopDataLoader through
 * setOverrides; an item the table does not list has every stat at 0. EquipmentStats sums the stats
 * of a set of equipped item names.
 */
package unnamed;

import com.badlogic.gdx.utils.Array;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Item de equipamento (gear): colete, capacete, botas, luvas, costas, cartão e pentes. */
public class ItemDef {
    public final String name;
    /** Armor, Helmet, Boots, Gloves, BackBag, RebornCard or a magazine type (see MAGAZINES). */
    public final String type;
    /** Text key of the title. */
    public final String key;
    /** Text key of the description. */
    public final String description;
    public final String sprite;
    public final String frame;
    /** GLB worn on the back (BackBag only); null otherwise. */
    public final String model;

    /** Sprite sheet of the gear icons. */
    private static final String SPRITE = "MenuUI";

    /** Rows: name, type, frame, model (null = none). */
    private static final String[][] TABLE = {
            {"ARMOR_1", "Armor", "F_ARMOR_1", null}, {"ARMOR_2", "Armor", "F_ARMOR_2", null},
            {"ARMOR_3", "Armor", "F_ARMOR_3", null},
            {"HELMET_1", "Helmet", "F_HELMET_1", null}, {"HELMET_2", "Helmet", "F_HELMET_2", null},
            {"HELMET_3", "Helmet", "F_HELMET_3", null},
            {"BOOTS_1", "Boots", "F_BOOTS_1", null}, {"BOOTS_2", "Boots", "F_BOOTS_2", null},
            {"BOOTS_3", "Boots", "F_BOOTS_3", null},
            {"GLOVES_1", "Gloves", "F_GLOVES_1", null}, {"GLOVES_2", "Gloves", "F_GLOVES_2", null},
            {"GLOVES_3", "Gloves", "F_GLOVES_3", null},
            {"BAG", "BackBag", "F_BAG_01", "gwm/3D/BackBag/BAG.glb"},
            {"ROCKGUITAR", "BackBag", "F_ROCKGUITAR", "gwm/3D/BackBag/ROCKGUITAR.glb"},
            {"SKATEBOARD", "BackBag", "F_SKATEBOARD", "gwm/3D/BackBag/SKATEBOARD.glb"},
            {"MUSICBOX", "BackBag", "F_MUSICBOX", "gwm/3D/BackBag/MUSICBOX.glb"},
            {"REBORN_CARD", "RebornCard", "F_REBORN_CARD", null},
            {"RIFLE_MAG", "RifleMag", "F_RIFLE_MAG", null}, {"SMG_MAG", "SMGMag", "F_SMG_MAG", null},
            {"SHOTGUN_MAG", "ShotgunMag", "F_SHOTGUN_MAG", null}, {"SNIPER_MAG", "SniperMag", "F_SNIPER_MAG", null},
            {"MG_MAG", "MGMag", "F_MG_MAG", null}, {"PISTOL_MAG", "PistolMag", "F_PISTOL_MAG", null},
    };

    /** Magazine item type → weapon category it feeds (WeaponDef.category). */
    private static final String[][] MAGAZINES = {
            {"RifleMag", "Assault Riffle"}, {"SMGMag", "SMG"}, {"ShotgunMag", "Shotgun"},
            {"SniperMag", "Sniper"}, {"MGMag", "MG"}, {"PistolMag", "Pistol"},
    };

    private static Array<ItemDef> items;
    /** Per-item stats from the shop table (item name → stat → value). */
    private static Map<String, Map<String, Float>> overrides = new HashMap<>();

    private ItemDef(String name, String type, String frame, String model) {
        this.name = name;
        this.type = type;
        this.key = "TXT_" + name;
        this.description = "TXT_DES_" + name;
        this.sprite = SPRITE;
        this.frame = frame;
        this.model = model;
    }

    public static synchronized Array<ItemDef> getItems() {
        if (items == null) {
            items = new Array<>();
            for (String[] row : TABLE) items.add(new ItemDef(row[0], row[1], row[2], row[3]));
        }
        return items;
    }

    /** Item by name (case-insensitive); null when unknown or name is null. */
    public static ItemDef findByName(String name) {
        if (name == null) return null;
        for (ItemDef item : getItems())
            if (item.name.equalsIgnoreCase(name)) return item;
        return null;
    }

    /** Weapon category a magazine type feeds, or null when the type is not a magazine. */
    public static String getMagazineWeapon(String type) {
        for (String[] row : MAGAZINES)
            if (row[0].equals(type)) return row[1];
        return null;
    }

    /** Reborn cards and magazines: the gear sent as extras. A null item gives false. */
    public static boolean isRebornOrMagazine(ItemDef item) {
        return item != null && ("RebornCard".equals(item.type) || getMagazineWeapon(item.type) != null);
    }

    /** Replaces the per-item stats (shop table statGear*). */
    public static synchronized void setOverrides(Map<String, Map<String, Float>> map) {
        overrides = map == null ? new HashMap<>() : map;
    }

    /** A stat of this item from the shop table; 0 when the table does not give it. */
    public float getValue(String stat) {
        Map<String, Float> stats = overrides.get(name);
        Float v = stats == null ? null : stats.get(stat);
        return v == null ? 0f : v;
    }

    /** Soma dos stats dos itens equipados. */
    public static class EquipmentStats {
        public int armor, headArmor;
        /** Damage fraction the vest / the helmet absorbs. */
        public float armorRatio, headArmorRatio;
        /** Fração do dano de queda absorvida. */
        public float fallReduction;
        /** Reduces the spread cone (WeaponAmmo.handling). */
        public float accuracy;
        /** Seconds taken off the respawn wait, and the fraction of it taken off. */
        private float respawnFaster, rebornTime;
        /** Equipped back item, or null. */
        public ItemDef backBag;
        /** Weapon category → {extra rounds per magazine, extra magazines}. */
        private final Map<String, int[]> ammo = new HashMap<>();

        public static EquipmentStats fromItems(Collection<String> names) {
            EquipmentStats s = new EquipmentStats();
            float armor = 0, headArmor = 0;
            for (String n : names) {
                ItemDef item = findByName(n);
                if (item == null) continue;
                armor += item.getValue("Armor");
                headArmor += item.getValue("HeadArmor");
                // A helmet's ratio protects the head; every other piece's the body.
                if ("Helmet".equals(item.type)) s.headArmorRatio += item.getValue("ArmorRatio");
                else s.armorRatio += item.getValue("ArmorRatio");
                s.fallReduction += item.getValue("Falling Damage");
                s.accuracy += item.getValue("Accuracy");
                s.respawnFaster += item.getValue("RespawnFaster");
                s.rebornTime += item.getValue("RebornTime");
                if ("BackBag".equals(item.type)) s.backBag = item;
                String category = getMagazineWeapon(item.type);
                if (category != null) {
                    int[] a = s.ammo.computeIfAbsent(category, c -> new int[2]);
                    a[0] += Math.round(item.getValue("Bullets"));
                    a[1] += Math.round(item.getValue("Mag"));
                }
            }
            s.armor = Math.round(armor);
            s.headArmor = Math.round(headArmor);
            return s;
        }

        /** {extra rounds per magazine, extra magazines} for a weapon category; a new array each call. */
        public int[] getAmmo(String category) {
            int[] a = ammo.get(category);
            return a == null ? new int[2] : a.clone();
        }

        /** Respawn wait of at most max seconds, shortened by the gear (never below 0). */
        public float randomUpTo(float max) {
            return Math.max(0f, (max - respawnFaster) * (1f - Math.min(1f, rebornTime)));
        }
    }
}
