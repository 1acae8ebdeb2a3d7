/*
 * Drives WeaponAmmo from a hand-built rifle definition: the round each shot costs, the fire-rate
 * cooldown, spread growth, reloading from the reserve, and magazine gear applied through ItemDef's
 * static override table.
 */
package unnamed;

import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WeaponAmmoTest {

    private static WeaponDef rifle() {
        WeaponDef def = new WeaponDef();
        def.category = "Assault Riffle";
        def.numBullets = 30;
        def.totalBullets = 90;
        def.bulletPerMin = 600;
        return def;
    }

    @Test
    void firingCoolsDownAndWidensSpreadThenReloadRefillsFromReserve() {
        WeaponAmmo ammo = new WeaponAmmo(rifle());
        float restingSpread = ammo.getCurrentSpread();
        assertTrue(ammo.canFire());
        ammo.fireShot();
        assertEquals(29, ammo.magAmmo);
        assertFalse(ammo.canFire());
        assertTrue(ammo.getCurrentSpread() > restingSpread);
        // 600 rounds per minute gives 60 / 600 = 0.1 s between shots, so a 0.1 s tick is expected
        // to allow the next shot.
        ammo.tick(0.1f);
        assertTrue(ammo.canFire());

        assertTrue(ammo.startReload(1f));
        assertFalse(ammo.canFire());
        // Just past the 1 s reload; refilling 29 to 30 takes one round from the 90 reserve.
        ammo.tick(1.01f);
        assertEquals(30, ammo.magAmmo);
        assertEquals(89, ammo.reserveAmmo);
        // a full magazine refuses another reload
        assertFalse(ammo.startReload(1f));
    }

    @Test
    void magazineGearRaisesCapacityAndKeepsAFullWeaponFull() {
        Map<String, Map<String, Float>> table = new HashMap<>();
        Map<String, Float> mag = new HashMap<>();
        mag.put("Bullets", 5f);
        mag.put("Mag", 1f);
        table.put("RIFLE_MAG", mag);
        // The override table is set through a static call, so the finally block resets it and
        // other tests do not see this gear.
        ItemDef.setOverrides(table);
        try {
            WeaponAmmo ammo = new WeaponAmmo(rifle());
            ammo.applyStats(ItemDef.EquipmentStats.fromItems(Collections.singletonList("RIFLE_MAG")));
            // The rifle's 30 rounds plus the gear's 5 Bullets make 35, and the magazine that
            // started full is expected to be full at 35.
            assertEquals(35, ammo.magAmmo);
            assertEquals(90 + 35, ammo.reserveAmmo);
        } finally {
            ItemDef.setOverrides(null);
        }
    }
}
