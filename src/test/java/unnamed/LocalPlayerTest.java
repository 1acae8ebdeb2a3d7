/*
 * Checks fall damage: none for a 3.5-unit fall, and 30 for 5.5, which is 2 units past the
 * threshold at 15 each.
 */
package unnamed;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LocalPlayerTest {

    @Test
    void fallDamageStartsAboveThreeAndAHalfUnitsAtFifteenPerUnit() {
        assertEquals(0, LocalPlayer.fallDamage(3.5f));
        assertEquals(30, LocalPlayer.fallDamage(5.5f));
    }
}
