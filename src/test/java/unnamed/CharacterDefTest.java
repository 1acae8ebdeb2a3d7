/*
 * Installs test character sheets and checks loaded values for ids 1 and 2. It then applies per-id
 * override arrays and expects the listed fields to change on the already fetched object, while -1
 * entries keep the sheet value. Clearing the overrides must restore the sheet values.
 */
package unnamed;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CharacterDefTest {

    @BeforeAll
    static void sheets() {
        TestSheets.install();
        // The cache is cleared so the sheets installed above are read instead of any earlier
        // result.
        ModRegistry.clearCache();
    }

    @AfterAll
    static void clear() {
        // Overrides are static, so they are cleared here to keep them out of later test classes.
        CharacterDef.setOverrides(null);
    }

    @Test
    void sheetValuesAndServerOverridesTakeEffect() {
        CharacterDef.setOverrides(null);
        CharacterDef.reset();
        // bot folders are dropped
        assertEquals(2, CharacterDef.loadCharacters().size);
        CharacterDef soldier = CharacterDef.getByIdOrDefault(1);
        assertEquals(120, soldier.hp);
        assertEquals(0.6f, soldier.moveSpeed);
        assertEquals(3, soldier.bonusExp);

        Map<Integer, float[]> o = new HashMap<>();
        // The assertions show index 0 setting hp to 150, index 2 crouch speed to 0.4 and index 3
        // bonus exp to 7, while the -1 at index 1 leaves moveSpeed at its sheet value 0.6.
        o.put(1, new float[]{150, -1, 0.4f, 7, -1});
        CharacterDef.setOverrides(o);
        // soldier was fetched before setOverrides, so overrides take effect on existing instances
        // and not only on new lookups.
        assertEquals(150, soldier.hp);
        assertEquals(0.6f, soldier.moveSpeed);
        assertEquals(0.4f, soldier.crouchSpeed);
        assertEquals(7, soldier.bonusExp);
        assertEquals(4, soldier.bonusCoin);
        // Id 2 has no entry in the map and keeps its sheet values.
        CharacterDef scout = CharacterDef.getByIdOrDefault(2);
        assertEquals(90, scout.hp);
        assertEquals(0.7f, scout.moveSpeed);

        // clearing the overrides brings the sheet values back
        CharacterDef.setOverrides(null);
        assertEquals(120, soldier.hp);
        assertEquals(3, soldier.bonusExp);
    }
}
