/*
 * Keeps the process-wide list of loot boxes and answers lookups by box id, falling back to
 * AccountNetwork constants and built-in values when a box or field is missing. The list starts as
 * one default entry per BOX_FRAMES element, with ids from 0, and loadFromShop replaces it from a
 * shop table. The methods that touch the list are static synchronized and so share one lock.
 * getBoxes hands out a copy so callers can iterate without holding it.
 */
package unnamed;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.bravobex.game.net.AccountNetwork;

public final class BoxRegistry {

    public static final class BoxEntry {
        public final int boxId;
        String name;
        String sprite = "Consumer01";
        String frame;
        String color;
        public boolean tradable = true;
        /**
         * prizes and prizeChances are filled in pairs, so the same index always describes one
         * prize and its chance.
         */
        public final Array<AccountNetwork.Gift> prizes = new Array<>();
        public final FloatArray prizeChances = new FloatArray();

        BoxEntry(int id) { this.boxId = id; }
    }

    private static final Array<BoxEntry> boxes = new Array<>();

    static {
        loadDefaults();
    }

    private BoxRegistry() { }

    public static synchronized void loadDefaults() {
        boxes.clear();
        for (int i = 0; i < AccountNetwork.BOX_FRAMES.length; i++) boxes.add(new BoxEntry(i));
    }

    public static synchronized void loadFromShop(AccountNetwork.ShopTable table) {
        // Without box ids the current list, whether defaults or an earlier shop, is kept.
        if (table.boxIds == null) return;
        boxes.clear();
        for (int i = 0; i < table.boxIds.length; i++) {
            BoxEntry box = new BoxEntry(table.boxIds[i]);
            box.name = stringAt(table.boxNames, i);
            String sprite = stringAt(table.boxSprites, i);
            if (sprite != null) box.sprite = sprite;
            box.frame = stringAt(table.boxFrames, i);
            box.color = stringAt(table.boxColors, i);
            // A missing flag means tradable, matching the field default.
            box.tradable = table.boxTradable == null || i >= table.boxTradable.length || table.boxTradable[i];
            boxes.add(box);
        }

        // Prize rows are parallel arrays linked to boxes by id; prizes for ids not in boxIds, or
        // null prizes, are dropped, and a missing chance becomes 0.
        int count = table.boxPrizeBox == null || table.boxPrizes == null
                ? 0 : Math.min(table.boxPrizeBox.length, table.boxPrizes.length);
        for (int i = 0; i < count; i++) {
            BoxEntry box = findBox(table.boxPrizeBox[i]);
            if (box == null || table.boxPrizes[i] == null) continue;
            box.prizes.add(table.boxPrizes[i]);
            box.prizeChances.add(table.boxPrizeChance != null && i < table.boxPrizeChance.length
                    ? table.boxPrizeChance[i] : 0f);
        }
    }

    private static String stringAt(String[] values, int index) {
        // Empty strings count as absent so the getters fall back to their defaults.
        return values == null || index >= values.length || values[index] == null || values[index].isEmpty()
                ? null : values[index];
    }

    public static synchronized Array<BoxEntry> getBoxes() { return new Array<>(boxes); }

    public static synchronized BoxEntry findBox(int boxId) {
        for (BoxEntry box : boxes) if (box.boxId == boxId) return box;
        return null;
    }

    public static synchronized int findIndex(int boxId) {
        for (int i = 0; i < boxes.size; i++) if (boxes.get(i).boxId == boxId) return i;
        // Unknown non-negative ids map past the end of the list, e.g. 3 boxes and id 7 give 10, so
        // they never collide with a listed index.
        return boxes.size + boxId;
    }

    public static String getBoxName(int boxId) {
        BoxEntry box = findBox(boxId);
        if (box != null && box.name != null) return box.name;
        return boxId >= 0 && boxId < AccountNetwork.BOX_TEXTS.length
                ? Texts.translate(AccountNetwork.BOX_TEXTS[boxId]) : "CAIXA " + boxId;
    }

    public static String getBoxSprite(int boxId) {
        BoxEntry box = findBox(boxId);
        return box == null ? "Consumer01" : box.sprite;
    }

    public static String getBoxFrame(int boxId) {
        BoxEntry box = findBox(boxId);
        if (box != null && box.frame != null) return box.frame;
        // Out-of-range ids use the first frame.
        return AccountNetwork.BOX_FRAMES[boxId >= 0 && boxId < AccountNetwork.BOX_FRAMES.length ? boxId : 0];
    }

    public static boolean isTradable(int boxId) {
        BoxEntry box = findBox(boxId);
        return box == null || box.tradable;
    }

    public static String getRarityColor(int prizeType) {
        // Types outside the table use its first entry; getRarityName returns empty for those and
        // for type 0.
        return rarityColors[prizeType >= 0 && prizeType < rarityColors.length ? prizeType : 0];
    }

    public static String getRarityName(int prizeType) {
        switch (prizeType) {
            case 1: return Localizer2.pick("COMUM", "COMMON");
            case 2: return Localizer2.pick("RARO", "RARE");
            case 3: return Localizer2.pick("ÉPICO", "EPIC");
            case 4: return Localizer2.pick("LENDÁRIO", "LEGENDARY");
            case 5: return Localizer2.pick("ESPECIAL", "SPECIAL");
            default: return "";
        }
    }

    public static String getBoxColor(int boxId) {
        BoxEntry box = findBox(boxId);
        if (box != null && box.color != null) return box.color;
        // Only ids 0 to 2 have a fallback color; every other id gets the same value as id 1.
        return boxId >= 0 && boxId < fallbackColors.length ? fallbackColors[boxId] : "228eaa";
    }

    private static final String[] rarityColors = {
            "cecece", "4b69ff", "8847ff", "d32ce6", "eb4b4b", "e4ae39"
    };

    private static final String[] fallbackColors = { "15a835", "228eaa", "d79a00" };
}
