/*
 * Maps a skinned shop item and a part type to an asset path prefixed with "gwm/". weaponTable
 * holds one row per model part, and getModelPath builds a lookup map from it lazily on the first
 * call, then answers each query from that map. Only rows whose first column is non-empty are
 * indexed, so the rows that leave it empty are never returned by the lookup. The map is built once
 * under the class lock, and afterwards it does not see any change to the table.
 */
package unnamed;

import com.badlogic.gdx.utils.ObjectMap;

/** Resolve o caminho da textura de skin de cada peça de arma a partir do shopItem e do tipo da peça. */
public final class WeaponAssets {

    /**
     * These are the values stored in the second column of weaponTable and passed as the type
     * argument; lookups compare them exactly, including case.
     */
    public static final String mainType = "Main", magType = "Mag", scopeType = "Scope", partType = "Part";
    /**
     * Only static members, so instances are never created.
     */
    private WeaponAssets() {}

    /**
     * Row layout: 0 is the shop item with its skin name, 1 the part type, 2 the .glb model path, 3
     * a texture name, and 4 the asset path getModelPath returns. For skinned rows column 4 is a
     * .png next to the model. For rows with empty columns 0 and 1, column 4 repeats column 2.
     * getModelPath reads only columns 0, 1 and 4. The array is public and mutable, but edits made
     * after the first getModelPath call are never seen, because the cache is already built.
     */
    public static final String[][] weaponTable = {
            {"","","3D/Weapon/Rifles/AK47/part.glb",                "assault_rifle_01_ak47_D",            "3D/Weapon/Rifles/AK47/part.glb"},
            {"ARX160 CAMO","Mag","3D/Weapon/Rifles/ARX160/mag.glb",  "camo_arx_160_D",                     "3D/Weapon/Rifles/ARX160/skins/CAMO/mag.png"},
            {"","","3D/Weapon/Rifles/ARX160/part.glb",                "rifle_arx_160_D",                    "3D/Weapon/Rifles/ARX160/part.glb"},
            {"ARX160 CAMO","Part","3D/Weapon/Rifles/ARX160/part.glb", "camo_arx_160_D",                     "3D/Weapon/Rifles/ARX160/skins/CAMO/part.png"},
            {"ARX160 G-SPORT","Part","3D/Weapon/Rifles/ARX160/part.glb","G_Sport_arx_160_D",                    "3D/Weapon/Rifles/ARX160/skins/G_SPORT/part.png"},
            {"G36K CAMO","Mag","3D/Weapon/Rifles/G36K/mag.glb",      "camo_g36k_D",                        "3D/Weapon/Rifles/G36K/skins/CAMO/mag.png"},
            {"G36K CAMO","Part","3D/Weapon/Rifles/G36K/part.glb",      "camo_g36k_D",                        "3D/Weapon/Rifles/G36K/skins/CAMO/part.png"},
            {"IMBEL IA2 CAMO","Mag","3D/Weapon/Rifles/IMBEL_IA2/mag.glb", "assault_rifle_imbel_a2_D_camo",      "3D/Weapon/Rifles/IMBEL_IA2/skins/CAMO/mag.png"},
            {"IMBEL IA2 CAMO","Part","3D/Weapon/Rifles/IMBEL_IA2/part.glb", "assault_rifle_imbel_a2_D_camo",      "3D/Weapon/Rifles/IMBEL_IA2/skins/CAMO/part.png"},
            {"M14EBR CAMO","Mag","3D/Weapon/Rifles/M14EBR/mag.glb",    "camo_rifle_m14ebr_D",                "3D/Weapon/Rifles/M14EBR/skins/CAMO/mag.png"},
            {"M14EBR CAMO","Part","3D/Weapon/Rifles/M14EBR/part.glb",    "camo_rifle_m14ebr_D",                "3D/Weapon/Rifles/M14EBR/skins/CAMO/part.png"},
            {"M4A1 CAMO","Mag","3D/Weapon/Rifles/M4A1/mag.glb",       "camo_m4a1_D",                        "3D/Weapon/Rifles/M4A1/skins/CAMO/mag.png"},
            {"DESERT EAGLE GOLD","Mag","3D/Weapon/Pistols/DESERT_EAGLE/mag.glb","gold_desert_eagle_D",       "3D/Weapon/Pistols/DESERT_EAGLE/skins/GOLD/mag.png"},
            {"DESERT EAGLE CAMO","Mag","3D/Weapon/Pistols/DESERT_EAGLE/mag.glb","camo_desert_eagle_D",            "3D/Weapon/Pistols/DESERT_EAGLE/skins/CAMO/mag.png"},
            {"P99 CAMO","Mag","3D/Weapon/Pistols/P99/mag.glb",        "camo_pistol_p99_D",                  "3D/Weapon/Pistols/P99/skins/CAMO/mag.png"},
            {"KRISS SUPER V CAMO","Mag","3D/Weapon/SMGs/KRISS_SUPER_V/mag.glb","camo_kriss_super_v_D",             "3D/Weapon/SMGs/KRISS_SUPER_V/skins/CAMO/mag.png"},
            {"","","3D/Weapon/SMGs/MP5K/part.glb",                   "smg_02_mp5k_D",                      "3D/Weapon/SMGs/MP5K/part.glb"},
            {"MP5K CAMO","Part","3D/Weapon/SMGs/MP5K/part.glb",         "camo_mp5k_D",                        "3D/Weapon/SMGs/MP5K/skins/CAMO/part.png"},
            {"UMP CAMO","Part","3D/Weapon/SMGs/UMP/part.glb",         "camo_ump_45_D",                      "3D/Weapon/SMGs/UMP/skins/CAMO/part.png"},
            {"UMP G-SPORT","Part","3D/Weapon/SMGs/UMP/part.glb",        "g_sport_ump_45_D",                   "3D/Weapon/SMGs/UMP/skins/G_SPORT/part.png"},
            {"","","3D/Weapon/Shotguns/M1014_TAC/skins/CAMO/gun.glb", "camo_m1014_sp",                     "3D/Weapon/Shotguns/M1014_TAC/skins/CAMO/gun.glb"},
            {"SAP 6 CAMO","Mag","3D/Weapon/Shotguns/SAP_6/mag.glb",    "camo_sap_6_D",                       "3D/Weapon/Shotguns/SAP_6/skins/CAMO/mag.png"},
            {"AWM CAMO","Mag","3D/Weapon/Snipers/AWM/mag.glb",      "camo_awm96_D",                       "3D/Weapon/Snipers/AWM/skins/CAMO/mag.png"},
            {"AWM GOLD","Mag","3D/Weapon/Snipers/AWM/mag.glb",      "gold_awm96_D",                       "3D/Weapon/Snipers/AWM/skins/GOLD/mag.png"},
            {"AWM HALLOWEEN","Mag","3D/Weapon/Snipers/AWM/mag.glb",   "halloween_awm96_D",                  "3D/Weapon/Snipers/AWM/skins/HALLOWEEN/mag.png"},
            {"AWM CAMO","Part","3D/Weapon/Snipers/AWM/part.glb",      "camo_awm96_D",                       "3D/Weapon/Snipers/AWM/skins/CAMO/part.png"},
            {"AWM GOLD","Part","3D/Weapon/Snipers/AWM/part.glb",      "gold_awm96_D",                       "3D/Weapon/Snipers/AWM/skins/GOLD/part.png"},
            {"AWM HALLOWEEN","Part","3D/Weapon/Snipers/AWM/part.glb",   "halloween_awm96_D",                  "3D/Weapon/Snipers/AWM/skins/HALLOWEEN/part.png"},
            {"","","3D/Weapon/Snipers/AWM/scope.glb",                "sniper_01_awm96_D",                  "3D/Weapon/Snipers/AWM/scope.glb"},
            {"AWM CAMO","Scope","3D/Weapon/Snipers/AWM/scope.glb",     "camo_awm96_D",                       "3D/Weapon/Snipers/AWM/skins/CAMO/scope.png"},
            {"","","3D/Weapon/Snipers/AWM/gun.glb",                 "sniper_01_awm96_D",                  "3D/Weapon/Snipers/AWM/gun.glb"},
            {"BARRETT M82A2 CAMO","Mag","3D/Weapon/Snipers/BARRETT_M82A2/mag.glb","camo_sniper_barret_D",               "3D/Weapon/Snipers/BARRETT_M82A2/skins/CAMO/mag.png"},
            {"BARRETT M82A2 CAMO","Part","3D/Weapon/Snipers/BARRETT_M82A2/part.glb","camo_sniper_barret_D",               "3D/Weapon/Snipers/BARRETT_M82A2/skins/CAMO/part.png"},
            {"BARRETT M82A2 CAMO","Scope","3D/Weapon/Snipers/BARRETT_M82A2/scope.glb","camo_sniper_barret_D",              "3D/Weapon/Snipers/BARRETT_M82A2/skins/CAMO/scope.png"},
            {"G3SG1 CAMO","Mag","3D/Weapon/Snipers/G3SG1/mag.glb",    "camo_g3sg1",                         "3D/Weapon/Snipers/G3SG1/skins/CAMO/mag.png"},
            {"G3SG1 CAMO","Part","3D/Weapon/Snipers/G3SG1/part.glb",    "camo_g3sg1",                         "3D/Weapon/Snipers/G3SG1/skins/CAMO/part.png"},
            {"","","3D/Weapon/Snipers/G3SG1/scope.glb",              "sniper_g3sg1_D",                     "3D/Weapon/Snipers/G3SG1/scope.glb"},
    };

    /**
     * Stays null until the first getModelPath call. Every access goes through the synchronized
     * method, so two threads cannot both build it.
     */
    private static com.badlogic.gdx.utils.ObjectMap<String, String> pathCache;

    /** Chave = shopItem com skin (ex.: "ARX160 CAMO") + tipo da peça; null se não houver entrada. */
    public static synchronized String getModelPath(String shopItem, String type) {
        // monta o índice (shopItem|tipo -> caminho) na primeira chamada, só com as linhas que têm skin
        if (pathCache == null) {
            // Built only once. If two rows share the same name and type, the later row overwrites
            // the earlier one.
            pathCache = new com.badlogic.gdx.utils.ObjectMap<>();
            // Example: the row "ARX160 CAMO", "Part" becomes key "ARX160 CAMO|Part" with value
            // "gwm/3D/Weapon/Rifles/ARX160/skins/CAMO/part.png".
            for (String[] row : weaponTable) if (!row[0].isEmpty()) pathCache.put(row[0] + "|" + row[1], "gwm/" + row[4]);
        }
        // Matching is exact and case-sensitive, unlike UpgradeTable, so "arx160 camo" finds
        // nothing. A null argument turns into the text "null" during concatenation and matches no
        // row.
        return pathCache.get(shopItem + "|" + type);
    }
}
