/*
 * Holds one offer's duration rows as three parallel IntArrays, kept the same length because add
 * appends to all three together. A day value of 0 or less means permanent. cheapestIndex picks the
 * row used for shown prices, and hasForever and isTimed classify the list.
 */
package unnamed;

import com.badlogic.gdx.utils.IntArray;

/**
 * Tabela de preços por duração de uma loja. Os arrays paralelos cobrem prazo
 * (dias; 0 = eterno), preço em coin e em cash.
 */
public class PriceList {

    public final IntArray days = new IntArray();
    public final IntArray coins = new IntArray();
    public final IntArray cash = new IntArray();

    public static PriceList ofCoinsAndCash(int coins, int cash) {
        PriceList pl = new PriceList();
        // Both prices being zero or negative gives an empty list, which callers see through
        // isEmpty.
        if (coins > 0 || cash > 0) {
            pl.add(0, coins, cash); // prazo 0 = eterno
        }

        return pl;
    }

    public void add(int d, int c, int ca) {
        this.days.add(d);
        this.coins.add(c);
        this.cash.add(ca);
    }

    public int size() {
        return this.days.size;
    }

    public boolean isEmpty() {
        return this.days.size == 0;
    }

    public boolean hasForever() {
        for (int i = 0; i < this.days.size; i++) {
            if (this.days.get(i) <= 0) {
                return true;
            }
        }

        return false;
    }

    public static String formatDays(int d) {
        return d <= 0 ? Texts.translate("TXT_FOREVER") : Texts.format("TXT_TIME_DAY", Integer.valueOf(d));
    }

    /** Índice do prazo mais barato (preferindo coin sobre cash). */
    public int cheapestIndex() {
        // If any row has a positive coin price, only coin prices are compared; otherwise cash
        // prices are. Zero prices are skipped. Example: coins [0,300,200] with cash [50,0,0] gives
        // 2. The result is -1 only for an empty list.
        int best = -1;
        boolean mixed = false;
        int i;

        for (i = 0; i < this.days.size; i++) {
            if (this.coins.get(i) > 0) {
                mixed = true;
            }
        }

        for (i = 0; i < this.days.size; i++) {
            int p = mixed ? this.coins.get(i) : this.cash.get(i);
            if (p > 0 && p < (best < 0 ? Integer.MAX_VALUE : mixed ? this.coins.get(best) : this.cash.get(best))) {
                best = i;
            }
        }

        if (best < 0 && !this.isEmpty()) {
            best = 0; // nenhum preço positivo: índice 0
        }

        return best;
    }

    public boolean isTimed() {
        // True when rows exist and none has 0 or fewer days.
        return !this.isEmpty() && !this.hasForever();
    }
}
