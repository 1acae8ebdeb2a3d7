/*
 * Holds killstreak rewards and the level tables as lazily loaded static state, and every getter
 * calls load first. load fills the reward map from the killstreak sheet when it exists, and leaves
 * the map empty otherwise. It fills the per-level XP and coin bonus arrays from the level sheet,
 * or uses a quadratic XP curve when that sheet is absent. applyLevelTable can later swap in a
 * server table, whose length then becomes the level count for every lookup.
 */
package unnamed;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.ObjectMap;
import com.bravobex.game.net.AccountNetwork;

// Sistema de experiencia. As recompensas de killstreak vem de
// gwm/Config/ExpConfig.xml e os niveis de gwm/Config/ExpLevelConfig.xml
// quando esses arquivos existem.
public final class ExperienceConfig {
    private ExperienceConfig() {}

    public static final int MAX_LEVEL = 40;

    public static class KillStreakReward {
        public int xp, coin;       // matando humano
        public int xpMultiplier;
        public int xpAi, coinAi;   // matando bot
        public int coinMultiplier;
    }

    private static ObjectMap<String, KillStreakReward> killStreaks;
    private static int[] xpThresholds; // xpThresholds[i] = XP total para chegar ao nivel i + 1
    /**
     * Parallel to xpThresholds and indexed by level minus one.
     */
    private static int[] coinBonuses;

    private static void load() {
        // A non-null map marks loading as done, so it happens once per run even when the file is
        // missing.
        if (killStreaks != null) return;

        killStreaks = new ObjectMap<String, KillStreakReward>();
        FileHandle file = AssetPaths.getFileHandle("Config/ExpConfig.xml");
        if (file.exists()) {
            SpreadsheetReader sheet = SpreadsheetReader.parse3(file);
            for (String[] row : sheet.rows) {
                String key = sheet.getCell(row, "KILLSTREAK").trim();
                if (key.isEmpty()) continue;
                KillStreakReward reward = new KillStreakReward();
                reward.xp = (int) sheet.getFloatCell(row, "XP", 0f);
                reward.coin = (int) sheet.getFloatCell(row, "Coin", 0f);
                reward.xpAi = (int) sheet.getFloatCell(row, "XPAI", 0f);
                reward.coinAi = (int) sheet.getFloatCell(row, "CoinAI", 0f);
                killStreaks.put(key, reward);
            }
        }

        if (xpThresholds != null) return;

        xpThresholds = new int[MAX_LEVEL];
        coinBonuses = new int[MAX_LEVEL];
        FileHandle levels = AssetPaths.getFileHandle("Config/ExpLevelConfig.xml");
        if (levels.exists()) {
            SpreadsheetReader sheet = SpreadsheetReader.parse3(levels);
            for (String[] row : sheet.rows) {
                int level = (int) sheet.getFloatCell(row, "Level", 0f);
                // Levels outside 1 to MAX_LEVEL are skipped, and levels the sheet omits keep 0 XP
                // and a bonus of 0.
                if (level < 1 || level > MAX_LEVEL) continue;
                xpThresholds[level - 1] = (int) sheet.getFloatCell(row, "XP", 0f);
                coinBonuses[level - 1] = (int) sheet.getFloatCell(row, "CoinBonus", 0f);
            }
        } else {
            // Example: level 1 needs 0 XP, level 2 needs 1000, level 3 needs 4000 and level 40
            // needs 1521000; coin bonuses stay 0.
            for (int i = 0; i < MAX_LEVEL; i++) xpThresholds[i] = i * i * 1000;
        }
    }

    // aplica a tabela nível → XP do servidor quando ela não está vazia;
    // sem tabela, a tabela local continua valendo
    public static void applyLevelTable(AccountNetwork.LevelTable t) {
        if (t == null || t.xp == null || t.xp.length == 0) return;
        // Calling load first sets killStreaks, so no later load can replace the server arrays with
        // the local ones.
        load(); // carrega as killstreaks locais antes de trocar tabelas
        int n = t.xp.length;
        xpThresholds = t.xp.clone();
        // A coins array of another length is replaced by zeros, so both arrays keep the same
        // length that the lookups index into.
        coinBonuses = (t.coins != null && t.coins.length == n) ? t.coins.clone() : new int[n];
    }

    /** Nível máximo configurado (tamanho da tabela vigente). */
    public static int getMaxLevel() { load(); return xpThresholds.length; }

    public static KillStreakReward getKillStreak(String streakId) {
        load();
        KillStreakReward reward = killStreaks.get(streakId);
        // An unknown id gets a new all-zero reward rather than null, and changing it does not
        // affect the map.
        return reward != null ? reward : new KillStreakReward();
    }

    /** Nivel alcancado com totalXp. */
    public static int getLevelForXp(int totalXp) {
        load();
        int level = 1;
        // Starts at index 1 and keeps the last threshold reached without stopping early. Example
        // with the default curve: 4500 XP passes 1000 and 4000 but not 9000, giving level 3.
        for (int i = 1; i < xpThresholds.length; i++) {
            if (totalXp >= xpThresholds[i]) level = i + 1;
        }
        return level;
    }

    /** XP total necessario para atingir um nivel. */
    public static int getXpForLevel(int level) {
        load();
        // The level is clamped to 1 through the table length, so 0 reads level 1 and 99 reads the
        // last level.
        int idx = Math.max(1, Math.min(level, xpThresholds.length)) - 1;
        return xpThresholds[idx];
    }

    /** Bonus de moedas do nivel. */
    public static int getCoinBonusForLevel(int level) {
        load();
        // The clamp uses the xpThresholds length, which is valid here because both arrays always
        // have the same length.
        int idx = Math.max(1, Math.min(level, xpThresholds.length)) - 1;
        return coinBonuses[idx];
    }
}
