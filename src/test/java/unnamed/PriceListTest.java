/*
 * Checks which row PriceList picks as cheapest and its duration flags for rows added as duration,
 * coin price and cash price, as the expected results below bear out.
 */
package unnamed;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PriceListTest {

    @Test
    void cheapestRowPrefersCoinPricesAndClassifiesDurations() {
        PriceList p = new PriceList();
        p.add(1, 0, 50);
        p.add(7, 300, 0);
        p.add(30, 200, 0);
        // The coin prices 300 and 200 are compared and 200 wins, while the cash-only row at index
        // 0 is passed over even though its 50 is lower.
        assertEquals(2, p.cheapestIndex());
        assertTrue(p.isTimed());

        PriceList cashOnly = new PriceList();
        cashOnly.add(0, 0, 90);
        cashOnly.add(7, 0, 40);
        // With no coin prices, cash 40 beats 90.
        assertEquals(1, cashOnly.cheapestIndex());
        // The 0-duration row makes hasForever true, and the list is then not counted as timed even
        // though it also has a 7 row.
        assertTrue(cashOnly.hasForever());
        assertFalse(cashOnly.isTimed());

        assertTrue(PriceList.ofCoinsAndCash(0, 0).isEmpty());
        // An empty list gives -1, while a row whose two prices are both 0 is still picked.
        assertEquals(-1, new PriceList().cheapestIndex());
        PriceList free = new PriceList();
        free.add(3, 0, 0);
        assertEquals(0, free.cheapestIndex());
    }
}
