/*
 * Checks weapon definitions read from the test sheets, which are installed once before all tests:
 * base guns, levelled entries looked up by packed id, melee and grenade lookups, and a mod weapon
 * built on a base gun. The mod test changes shared registry state, so it restores that state in a
 * finally block.
 */
package unnamed;

import com.badlogic.gdx.utils.ObjectMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class WeaponDefTest {

    @BeforeAll
    static void sheets() {
        TestSheets.installWeapons();
    }

    @Test
    void loadsGunsLevelsMeleeAndGrenadeFromTheSheets() {
        WeaponDef m4 = WeaponDef.findByName("m4a1");
        assertEquals("M4A1", m4.name);
        assertEquals(25f, m4.damage);
        assertEquals("gwm/3D/Weapon/M4A1/mag.glb", m4.magazinePath);
        assertEquals(100, m4.price.coins.get(0));
        // level 4 of id 1: bigger magazine, reserve scaled with it
        WeaponDef top = WeaponDef.getByOnlineId(WeaponDef.packId(1, 4));
        assertEquals(32, top.numBullets);
        // 128 is four times the 32-round magazine of this level.
        assertEquals(128, top.totalBullets);
        assertEquals("Pistol", WeaponDef.findByName("MP 412").category);
        assertEquals(WeaponDef.MELEE_ID_BASE, WeaponDef.getKnifeByName("KNIFE AR7").onlineId);
        assertEquals("FRAG GRENADE", WeaponDef.getGrenade().name);
        // A name that is in no sheet gives null rather than an exception.
        assertNull(WeaponDef.findByName("NOPE"));
    }

    @Test
    void modWeaponCopiesItsBaseAndTakesTheModFields() {
        ModPack pack = new ModPack();
        pack.modId = "testmod";
        ModPack.WeaponEntry e = new ModPack.WeaponEntry();
        e.displayName = "M4A1 GOLD";
        e.baseName = "M4A1";
        e.id = 1500;
        e.coin = 300;
        e.modelPath = "gold.glb";
        e.muzzleScale = 2f;
        ObjectMap<String, Float> level0 = new ObjectMap<>();
        level0.put("damage", 40f);
        e.levels.add(level0);
        pack.weapons.add(e);
        // The pack is added to the shared override list, then the cache is cleared and the
        // definitions rebuilt so that the new weapon is read.
        ModRegistry.overrides.add(pack);
        ModRegistry.clearCache();
        try {
            WeaponDef.reload();
            WeaponDef gold = WeaponDef.findByName("M4A1 GOLD");
            assertNotNull(gold);
            assertEquals(1500, gold.onlineId);
            assertEquals(40f, gold.damage);
            // The mod's model path is expected under gwm/mods/ plus the mod id, while the magazine
            // path below comes unchanged from the M4A1 base.
            assertEquals("gwm/mods/testmod/gold.glb", gold.modelPath);
            assertEquals("gwm/3D/Weapon/M4A1/mag.glb", gold.magazinePath);
            // The entry's muzzleScale of 2 is expected to come out as the weapon's modelScale.
            assertEquals(2f, gold.modelScale);
            assertEquals(300, gold.price.coins.get(0));
            // 43.2 is 1.08 times the level-0 damage of 40 given in the mod entry.
            assertEquals(43.2f, WeaponDef.getByOnlineId(WeaponDef.packId(1500, 4)).damage, 1e-4f);
        } finally {
            // Removing the pack, clearing the cache and reloading leaves the definitions as the
            // sheets alone produce them for the other tests.
            ModRegistry.overrides.removeValue(pack, true);
            ModRegistry.clearCache();
            WeaponDef.reload();
        }
    }
}
