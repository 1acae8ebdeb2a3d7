/*
 * Copies a shop configuration, given as parallel arrays, into static game state. It sets
 * per-character stats, per-item gear modifiers and skin aliases, and it fills PriceLists for
 * weapons, characters, gear, kits, VIP slots and several single lists on GameState. load is the
 * entry point: it runs loadStatsAndGear first, rebuilds each table in turn, and hands the same
 * table to BoxRegistry and then UpgradeTable. Every column is read through f or intAt, so a null or
 * short array gives a default value instead of an exception. Tables that are cleared are fully
 * rebuilt on each call. Fields guarded by a positive-value or length check keep their earlier
 * value when the table omits them.
 */
package unnamed;

import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.ObjectMap;
import com.bravobex.game.net.AccountNetwork;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Aplica a configuração da loja ({@link AccountNetwork.ShopTable}) nos dados
 * locais do jogo (armas, chars, gear, kits, vip...).
 */
public final class ShopDataLoader {

    /** Quantas vezes a config da loja foi aplicada. */
    public static volatile int loadCount = 0;

    private ShopDataLoader() {
    }

    /**
     * Stats por character ({@link CharacterDef#setOverrides}) e modificadores de
     * gear por item ({@link ItemDef#setOverrides}).
     */
    public static void loadStatsAndGear(AccountNetwork.ShopTable cfg) {
        // Each statCharacters entry gets a five-float array in the order health, move speed,
        // crouch speed, bonus exp, bonus coin, all taken from index i. A null or short column
        // gives -1 in that slot through f.
        if (cfg.statCharacters != null) {
            Map map = new HashMap();

            for (int i = 0; i < cfg.statCharacters.length; i++) {
                map.put(
                        cfg.statCharacters[i],
                        new float[]{
                                f(cfg.statHealth, i),
                                f(cfg.statMoveSpeed, i),
                                f(cfg.statCrouchSpeed, i),
                                f(cfg.statBonusExp, i),
                                f(cfg.statBonusCoin, i)
                        }
                );
            }

            CharacterDef.setOverrides(map);
        }

        if (cfg.statGear != null) {
            Map map = new HashMap();
            // k is one cursor into statGearParams and statGearValues, shared by all gear, so each
            // gear takes the next statGearCounts[i] pairs. Example: gear [A,B] with counts [2,1]
            // and params [p,q,r] gives A {p,q} and B {r}. A gear with no count gets an empty map,
            // and the inner loop stops early once the params run out.
            int k = 0;

            for (int i = 0; i < cfg.statGear.length; i++) {
                Map stats = new HashMap();
                int count = cfg.statGearCounts != null && i < cfg.statGearCounts.length
                        ? cfg.statGearCounts[i]
                        : 0;

                for (int j = 0; j < count && cfg.statGearParams != null && k < cfg.statGearParams.length; j++, k++) {
                    stats.put(cfg.statGearParams[k], f(cfg.statGearValues, k));
                }

                map.put(cfg.statGear[i], stats);
            }

            ItemDef.setOverrides(map);
        }
    }

    private static float f(float[] arr, int i) {
        // Gives arr[i], or -1 when the array is null or shorter than i+1.
        return arr != null && i < arr.length ? arr[i] : -1;
    }

    /**
     * Aplica as listas do ShopTable nos dados do jogo. Uma tabela nula é
     * ignorada.
     */
    public static void load(AccountNetwork.ShopTable cfg) {
        // A null table returns before loadCount is raised, so no earlier state changes.
        if (cfg == null) {
            return;
        }

        loadCount++;
        // Stats por character / modificadores de gear
        loadStatsAndGear(cfg);

        // nome da skin -> arma base
        Map aliases = new HashMap();

        for (int i = 0; cfg.skinNames != null && i < cfg.skinNames.length; i++) {
            // A skin name is mapped only when skinBases has an entry at the same index; names past
            // the end of skinBases are skipped.
            if (cfg.skinBases != null && i < cfg.skinBases.length) {
                aliases.put(cfg.skinNames[i], cfg.skinBases[i]);
            }
        }

        WeaponDef.setAliases(aliases);

        // agrupa as ofertas de armas pelo nome em maiúsculas
        ObjectMap shopWeapons = new ObjectMap();
        // Offers are keyed by upper-cased name, and a repeated name appends another duration row
        // to the same PriceList. applyPrices upper-cases too, so matching ignores case. Missing
        // days, coin or cash columns read as 0.
        int n = cfg.weapons == null ? 0 : cfg.weapons.length;

        for (int i = 0; i < n; i++) {
            String key = cfg.weapons[i].toUpperCase();

            if (!shopWeapons.containsKey(key)) {
                shopWeapons.put(key, new PriceList());
            }

            ((PriceList) shopWeapons.get(key)).add(
                    intAt(cfg.weaponDays, i),
                    intAt(cfg.weaponCoins, i),
                    intAt(cfg.weaponCash, i)
            );
        }

        // armas sem oferta ficam com uma lista vazia e fora da loja
        Iterator iterator = WeaponDef.loadWeapons().iterator();

        while (iterator.hasNext()) {
            WeaponDef wd = (WeaponDef) iterator.next();
            applyPrices(wd, shopWeapons);
        }

        // Melee entries and the grenade are re-priced in the same way as regular weapons, so an
        // item left out of this table loses its old price.
        Iterator meleeIterator = WeaponDef.getMelee().iterator();

        while (meleeIterator.hasNext()) {
            WeaponDef wd = (WeaponDef) meleeIterator.next();
            applyPrices(wd, shopWeapons);
        }

        if (WeaponDef.getGrenade() != null) {
            applyPrices(WeaponDef.getGrenade(), shopWeapons);
        }

        // characters
        IntMap byId = new IntMap();
        // Character offers are grouped by integer id and matched against onlineId; ids that match
        // no character are built but never read.
        n = cfg.characters == null ? 0 : cfg.characters.length;

        for (int i = 0; i < n; i++) {
            if (!byId.containsKey(cfg.characters[i])) {
                byId.put(cfg.characters[i], new PriceList());
            }

            ((PriceList) byId.get(cfg.characters[i])).add(
                    intAt(cfg.characterDays, i),
                    intAt(cfg.characterCoins, i),
                    intAt(cfg.characterCash, i)
            );
        }

        iterator = CharacterDef.loadCharacters().iterator();

        while (iterator.hasNext()) {
            CharacterDef c = (CharacterDef) iterator.next();
            PriceList pl = (PriceList) byId.get(c.onlineId);
            c.shopVisible = pl != null;
            // A character with no offer is hidden and gets an empty list, so selectValue sets both
            // coin and cash to 0.
            c.price = pl != null ? pl : new PriceList();
            c.coin = selectValue(c.price, true);
            c.cash = selectValue(c.price, false);
        }

        // preços da segunda mochila
        PriceList bag2 = new PriceList();
        // The length of bag2Days sets the row count; coins and cash at the same index default to
        // 0.
        n = cfg.bag2Days == null ? 0 : cfg.bag2Days.length;

        for (int i = 0; i < n; i++) {
            bag2.add(
                    cfg.bag2Days[i],
                    intAt(cfg.bag2Coins, i),
                    intAt(cfg.bag2Cash, i)
            );
        }

        GameState.bag2Prices = bag2;
        // Cleared first, so gear missing from this table drops out; repeated names add rows to one
        // PriceList.
        GameState.itemsByName.clear();
        n = cfg.gear == null ? 0 : cfg.gear.length;

        for (int i = 0; i < n; i++) {
            String key = cfg.gear[i].toUpperCase();

            if (!GameState.itemsByName.containsKey(key)) {
                GameState.itemsByName.put(key, new PriceList());
            }

            GameState.itemsByName.get(key).add(
                    intAt(cfg.gearDays, i),
                    intAt(cfg.gearCoins, i),
                    intAt(cfg.gearCash, i)
            );
        }

        // Catálogo de kits: preço por kit da loja + itens de cada um.
        // gearKitItems segue a mesma ordem de gearKits.
        GameState.gearKitPrices.clear();
        GameState.gearKitItems.clear();
        GameState.gearKitDiscounts.clear();
        n = cfg.gearKits == null ? 0 : cfg.gearKits.length;

        for (int i = 0; i < n; i++) {
            String id = cfg.gearKits[i].toUpperCase();
            // computeIfAbsent merges repeated kit ids into one PriceList. gearKitItems and
            // gearKitDiscounts are overwritten instead, so the last occurrence of an id decides its
            // items and gearKitDiscount. Items are split on commas with no trimming.
            GameState.gearKitPrices.computeIfAbsent(id, k -> new PriceList()).add(
                    intAt(cfg.gearKitDays, i),
                    intAt(cfg.gearKitCoins, i),
                    intAt(cfg.gearKitCash, i)
            );

            if (cfg.gearKitItems != null && i < cfg.gearKitItems.length) {
                GameState.gearKitItems.put(id, cfg.gearKitItems[i].split(","));
            }

            GameState.gearKitDiscounts.put(id, intAt(cfg.gearKitDiscount, i));
        }

        // All four slot lists are replaced before VIP rows are added by level.
        for (int i = 0; i < 4; i++) {
            GameState.vipPrices[i] = new PriceList();
        }

        n = cfg.vipDays == null ? 0 : cfg.vipDays.length;

        for (int i = 0; i < n; i++) {
            // A row with no level entry goes to level 1; levels outside 0 to 3 are dropped.
            int level = cfg.vipLevels != null && i < cfg.vipLevels.length ? cfg.vipLevels[i] : 1;

            if (level >= 0 && level < 4) {
                GameState.vipPrices[level].add(
                        cfg.vipDays[i],
                        intAt(cfg.vipCoins, i),
                        intAt(cfg.vipCash, i)
                );
            }
        }

        // preços por quantidade de kits
        PriceList kitPrices = new PriceList();
        n = cfg.kitCounts == null ? 0 : cfg.kitCounts.length;

        for (int i = 0; i < n; i++) {
            kitPrices.add(
                    cfg.kitCounts[i],
                    intAt(cfg.kitCoins, i),
                    intAt(cfg.kitCash, i)
            );
        }

        // Kit and rename rows put their count in the days column of PriceList.
        GameState.healthKitPrices = kitPrices;
        PriceList renamePrices = new PriceList();
        n = cfg.renameCounts == null ? 0 : cfg.renameCounts.length;

        for (int i = 0; i < n; i++) {
            renamePrices.add(
                    cfg.renameCounts[i],
                    intAt(cfg.renameCoins, i),
                    intAt(cfg.renameCash, i)
            );
        }

        GameState.renameCardPrices = renamePrices;
        PriceList clanXpPrices = new PriceList();
        n = cfg.clanXpHours == null ? 0 : cfg.clanXpHours.length;

        for (int i = 0; i < n; i++) {
            // Hours go in the days column, and the coin price is always 0.
            clanXpPrices.add(cfg.clanXpHours[i], 0, intAt(cfg.clanXpCash, i));
        }

        GameState.clanXpCardPrices = clanXpPrices;

        // A zero or negative value keeps the previous defaultClanXpBonus, and the same holds for
        // healthKitHeal below. matchCoinBonus is always written, clamped to at least 0.
        if (cfg.clanXpBonus > 0) {
            GameState.defaultClanXpBonus = cfg.clanXpBonus;
        }

        GameState.matchCoinBonus = Math.max(0, cfg.matchCoinBonus);
        // BoxRegistry runs before healthKitHeal and the VIP tables are written.
        BoxRegistry.loadFromShop(cfg);

        if (cfg.kitHeal > 0) {
            GameState.healthKitHeal = cfg.kitHeal;
        }

        // bônus de vip por nível
        for (int i = 0; i < 4; i++) {
            // Each of the four levels is overwritten only when the column has that index;
            // otherwise the earlier value stays.
            if (cfg.vipLevelExp != null && i < cfg.vipLevelExp.length) {
                GameState.vipXpBonuses[i] = cfg.vipLevelExp[i];
            }

            if (cfg.vipLevelCoin != null && i < cfg.vipLevelCoin.length) {
                GameState.vipCoinBonuses[i] = cfg.vipLevelCoin[i];
            }

            if (cfg.vipLevelSpins != null && i < cfg.vipLevelSpins.length) {
                GameState.vipLevelSpins[i] = cfg.vipLevelSpins[i];
            }
        }

        // cada arma vip vale do seu nível em diante
        for (int i = 0; i < 4; i++) {
            GameState.vipLevelWeapons[i].clear();
        }

        n = cfg.vipWeaponNames == null ? 0 : cfg.vipWeaponNames.length;

        for (int i = 0; i < n; i++) {
            // A weapon at level 2 is added to vipLevelWeapons[2] and [3]. A missing or negative level
            // becomes 0, so the weapon is added to all four levels. A level of 4 or more adds it
            // nowhere.
            int lvl = Math.max(0, cfg.vipWeaponLevels != null && i < cfg.vipWeaponLevels.length ? cfg.vipWeaponLevels[i] : 0);

            for (int l = lvl; l < 4; l++) {
                GameState.vipLevelWeapons[l].add(cfg.vipWeaponNames[i]);
            }
        }

        // sem bônus por nível: o bônus plano vale para o índice 1
        if (cfg.vipLevelExp == null) {
            // This runs after the per-level loop, so the flat coin bonus also replaces any
            // vipLevelCoin value already written at index 1.
            GameState.vipXpBonuses[1] = cfg.vipExpBonus;
            GameState.vipCoinBonuses[1] = cfg.vipCoinBonus;
        }

        // UpgradeTable reads the same table last.
        UpgradeTable.load(cfg);
    }

    private static void applyPrices(WeaponDef wd, ObjectMap prices) {
        // An upper-cased name match makes the weapon visible and shares the grouped PriceList;
        // otherwise it gets an empty list and 0 for both prices.
        PriceList pl = (PriceList) prices.get(wd.name.toUpperCase());
        wd.shopVisible = pl != null;
        wd.price = pl != null ? pl : new PriceList();
        wd.coin = selectValue(wd.price, true);
        wd.cash = selectValue(wd.price, false);
    }

    private static int selectValue(PriceList pl, boolean coin) {
        // Both prices come from the single row chosen by cheapestIndex, and an empty list gives 0.
        // Example: coins [0,300,200] picks row 2, so coin is 200 and cash is row 2's cash.
        if (pl.isEmpty()) {
            return 0;
        }

        int idx = pl.cheapestIndex();
        return coin ? pl.coins.get(idx) : pl.cash.get(idx);
    }

    private static int intAt(int[] arr, int i) {
        // Gives arr[i], or 0 when the array is missing or short. A missing days column therefore
        // yields 0, which PriceList treats as permanent.
        return arr != null && i < arr.length ? arr[i] : 0;
    }
}
