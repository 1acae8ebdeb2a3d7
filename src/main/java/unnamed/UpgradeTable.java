/*
 * Keeps a static per-weapon table of upgrade costs, filled from the shop table by load and read by
 * getUpgrade and countUpgrades. load must run first; until then every lookup returns null and
 * every count is 0, and each later load fully replaces the earlier content. Each weapon gets a
 * four-slot array indexed by target level minus one, so the slot read for current level L holds
 * the cost of reaching L+1.
 */
package unnamed;

import com.badlogic.gdx.utils.ObjectMap;
import com.bravobex.game.net.AccountNetwork;

/** Custos das "Peças" (upgrades), indexados pela peça ATUAL. */
public final class UpgradeTable {

    /** Custo + nível de jogador exigido para a peça {@code level} (level 1-4). */
    public static final class UpgradeEntry {
        public final int level;       // peça de destino (1-4)
        public final int coins;       // custo em coins pra comprar/evoluir esse nível
        public final int playerLevel; // nível de jogador exigido pra botar a peça

        UpgradeEntry(int level, int coins, int playerLevel) {
            this.level = level;
            this.coins = coins;
            this.playerLevel = playerLevel;
        }
    }

    /** Chaveadas pelo nome da arma em maiúsculas. */
    private static final ObjectMap<String, UpgradeEntry[]> upgrades = new ObjectMap<>();

    private UpgradeTable() {}

    /** Carrega do shopTable. Linhas com upgradeTo N (1-4) vão para entries[N-1]; as demais são ignoradas. */
    public static void load(AccountNetwork.ShopTable shop) {
        // Cleared first so rows from an earlier shop table never survive a reload.
        upgrades.clear();
        // A null shop or missing weapon list gives n = 0 and an empty table; the other parallel
        // arrays may be shorter and read as 0 through valueAt.
        int n = shop != null && shop.upgradeWeapons != null ? shop.upgradeWeapons.length : 0;
        for (int i = 0; i < n; i++) {
            int next = valueAt(shop.upgradeTo, i);
            // Rows whose target is 0, 5 or anything outside 1..4 are dropped.
            if (next < 1 || next > 4) continue;
            // Upper-cased so "ak47" and "AK47" share one array, matching the upper-cased lookup in
            // getUpgrade.
            String key = shop.upgradeWeapons[i].toUpperCase();
            UpgradeEntry[] entries = upgrades.get(key);
            if (entries == null) { entries = new UpgradeEntry[4]; upgrades.put(key, entries); }
            // Example: a row with upgradeTo 2 lands in entries[1], which getUpgrade returns for
            // level 1; a repeated weapon and target pair overwrites the earlier row.
            entries[next - 1] = new UpgradeEntry(next, valueAt(shop.upgradeCoins, i), valueAt(shop.upgradePlayerLevel, i));
        }
    }

    /** Custo de evoluir a arma de {@code level} para {@code level+1}. Null se level está fora de 0..max-1
     *  ou se a tabela não trouxe o custo. */
    public static UpgradeEntry getUpgrade(WeaponDef weapon, int level) {
        // The weapon's max level also caps the lookup, so a slot filled in the table stays
        // unreachable at or beyond that level.
        if (weapon == null || level < 0 || level >= weapon.getBase().getMaxLevel()) return null;
        UpgradeEntry[] entries = upgrades.get(weapon.name.toUpperCase());
        // Unfilled slots are null, so a missing row reads the same as an out-of-range level.
        return entries != null && level < entries.length ? entries[level] : null;
    }

    /** Quantos níveis seguidos, a partir de 0, têm custo cadastrado para a arma. */
    public static int countUpgrades(WeaponDef weapon) {
        // Stops at the first gap: with slots 0, 1 and 3 filled it returns 2; a null weapon gives
        // 0.
        int n = 0;
        while (getUpgrade(weapon, n) != null) n++;
        return n;
    }

    /**
     * Missing or short arrays yield 0, so such a row gets 0 coins or player level 0.
     */
    private static int valueAt(int[] arr, int i) { return arr != null && i < arr.length ? arr[i] : 0; }
}
