/*
 * Checks that EquipmentStats adds up the override table's stats of the listed items into armor,
 * ratios, accuracy, fall reduction, back bag and per-class ammo.
 */
package unnamed;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class ItemDefTest {

    @AfterEach
    void clear() {
        // The override table is static, so it is dropped after each test and later tests see the
        // regular item data.
        ItemDef.setOverrides(null);
    }

    /**
     * Builds a stat map from alternating name and value arguments; values pass through Number, so
     * int and float literals can be mixed.
     */
    private static Map<String, Float> stats(Object... kv) {
        Map<String, Float> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], ((Number) kv[i + 1]).floatValue());
        return m;
    }

    @Test
    void equipmentStatsSumTheShopTableStatsOfTheEquippedItems() {
        Map<String, Map<String, Float>> table = new HashMap<>();
        table.put("ARMOR_1", stats("Armor", 25.4f, "ArmorRatio", 0.3f, "Falling Damage", 0.1f));
        table.put("HELMET_1", stats("HeadArmor", 10, "ArmorRatio", 0.5f, "Accuracy", 0.2f));
        table.put("RIFLE_MAG", stats("Bullets", 5, "Mag", 1));
        ItemDef.setOverrides(table);

        // BAG and NOPE have no override entry: BAG still resolves as the back bag, and NOPE adds
        // nothing.
        ItemDef.EquipmentStats s = ItemDef.EquipmentStats.fromItems(Arrays.asList("ARMOR_1", "HELMET_1", "RIFLE_MAG", "BAG", "NOPE"));

        // Armor 25.4 comes out as the whole number 25.
        assertEquals(25, s.armor);
        assertEquals(10, s.headArmor);
        assertEquals(0.3f, s.armorRatio, 1e-6f);
        // Each item's ArmorRatio goes to its own field: 0.3 from the armor, 0.5 from the helmet.
        assertEquals(0.5f, s.headArmorRatio, 1e-6f);
        assertEquals(0.1f, s.fallReduction, 1e-6f);
        assertEquals(0.2f, s.accuracy, 1e-6f);
        assertSame(ItemDef.findByName("BAG"), s.backBag);
        // RIFLE_MAG's Bullets 5 and Mag 1 become the ammo for "Assault Riffle"; a class with no
        // item reads 0, 0.
        assertArrayEquals(new int[]{5, 1}, s.getAmmo("Assault Riffle"));
        assertArrayEquals(new int[]{0, 0}, s.getAmmo("SMG"));
    }
}
