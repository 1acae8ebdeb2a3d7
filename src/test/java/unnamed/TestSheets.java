/*
 * The temp folder is created and its five sheets are written only on the first install call in a
 * JVM; later calls reuse them. Each call then swaps in a proxy whose internal resolves against
 * that folder, unless Gdx.files is already a proxy. installWeapons also drops cached weapon data
 * and reloads WeaponDef, so weapons loaded earlier from other data are replaced by the M4A1, AK47
 * and other rows written here.
 */
package unnamed;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;

/**
 * Test fixture: writes a tiny set of game config sheets (SpreadsheetML) into a temp folder and
 * points Gdx.files.internal at that folder, so the loaders read them as gwm/Config/*.xml.
 */
final class TestSheets {
    /**
     * Null until the first install; after that, every later call reuses the same files.
     */
    private static File root;

    private TestSheets() {}

    /** install, then the weapon table read again from these sheets. */
    static void installWeapons() {
        install();
        // The registry cache is cleared before the reload, so WeaponDef.reload does not read stale
        // data.
        ModRegistry.clearCache();
        WeaponDef.reload();
    }

    /**
     * Synchronized so that two threads cannot both create the folder or both swap Gdx.files.
     */
    static synchronized void install() {
        // The headless application sets up the default Gdx.files that the proxy wraps.
        if (Gdx.app == null) new HeadlessApplication(new ApplicationAdapter() {}, new HeadlessApplicationConfiguration());
        if (root == null) {
            try {
                root = java.nio.file.Files.createTempDirectory("sheets").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // The Mag row has no OnlineID and carries ParentID 1, the OnlineID of the M4A1 row.
            write("gwm/Config/WeaponConfig.xml", sheet(
                    new String[]{"Type", "OnlineID", "Name", "Category", "Resource", "ParentID", "COIN", "CASH", "ShopVisible"},
                    new String[]{"Gun", "1", "M4A1", "Rifle", "Data/3D/Weapon/M4A1/body.dae", "", "100", "0", "true"},
                    new String[]{"Gun", "2", "AK47", "Rifle", "Data/3D/Weapon/AK47/body.dae", "", "200", "5", "true"},
                    new String[]{"Pistol", "3", "MP 412", "", "Data/3D/Weapon/MP412/body.dae", "", "0", "0", "true"},
                    new String[]{"Mag", "", "", "", "Data/3D/Weapon/M4A1/mag.dae", "1", "", "", ""},
                    new String[]{"Melee", "", "KNIFE AR7", "", "Data/3D/Weapon/Knife/body.dae", "", "0", "0", "true"},
                    new String[]{"Grenade", "4", "FRAG GRENADE", "", "Data/3D/Weapon/Frag/body.dae", "", "0", "0", "true"}));
            write("gwm/Config/WeaponStats.xml", sheet(
                    new String[]{"Name", "Level", "Damage", "BulletPerMin", "NumBullets", "TotalBullets"},
                    new String[]{"M4A1", "0", "25", "600", "30", "120"},
                    new String[]{"AK47", "0", "30", "550", "30", "90"}));
            write("gwm/Config/WeaponAnim.xml", sheet(
                    new String[]{"Name", "AnimationHint"},
                    new String[]{"M4A1", "Rifle"}));
            // The Bot row leaves speed and bonus cells empty, so the loaders see blank values.
            write("gwm/Config/CharacterConfig.xml", sheet(
                    new String[]{"OnlineID", "Name", "Folder", "HP", "MoveSpeed", "CrouchSpeed", "BonusEXP", "BonusCOIN"},
                    new String[]{"1", "Soldier", "Soldier", "120", "0.6", "0.25", "3", "4"},
                    new String[]{"2", "Scout", "FemaleScout", "90", "0.7", "0.3", "0", "0"},
                    new String[]{"3", "Bot", "Bot01", "100", "", "", "", ""}));
            // every level: level l needs (l - 1) * 100 XP and gives a bonus of l coins
            String[][] levels = new String[ExperienceConfig.MAX_LEVEL + 1][];
            // Index 0 holds the header, so the array has MAX_LEVEL + 1 rows; level 3, for example,
            // needs 200 XP.
            levels[0] = new String[]{"Level", "XP", "CoinBonus"};
            for (int l = 1; l <= ExperienceConfig.MAX_LEVEL; l++)
                levels[l] = new String[]{"" + l, "" + (l - 1) * 100, "" + l};
            write("gwm/Config/ExpLevelConfig.xml", sheet(levels));
        }
        // Any Proxy counts as already installed, including one set by another test class, and then
        // nothing is swapped.
        Files real = Gdx.files instanceof Proxy ? null : Gdx.files;
        if (real == null) return;
        // Only internal is redirected, to a path inside root; every other method goes to the Files
        // that was in place before.
        Gdx.files = (Files) Proxy.newProxyInstance(Files.class.getClassLoader(), new Class<?>[]{Files.class},
                (proxy, method, args) -> method.getName().equals("internal")
                        ? new FileHandle(new File(root, (String) args[0]))
                        : method.invoke(real, args));
    }

    private static void write(String path, String content) {
        // FileHandle's write creates missing parent folders such as gwm/Config.
        FileHandle f = new FileHandle(new File(root, path));
        f.writeString(content, false, "UTF-8");
    }

    /**
     * Cell text is inserted as it stands, with no escaping, namespace or ss:Type, so values must
     * not contain markup characters.
     */
    private static String sheet(String[]... rows) {
        StringBuilder sb = new StringBuilder("<Workbook><Worksheet><Table>");
        for (String[] row : rows) {
            sb.append("<Row>");
            for (String cell : row) sb.append("<Cell><Data>").append(cell).append("</Data></Cell>");
            sb.append("</Row>");
        }
        return sb.append("</Table></Worksheet></Workbook>").toString();
    }
}
