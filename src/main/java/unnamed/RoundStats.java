/*
 * Tallies a player's round events and rewards in four arrays indexed by the type constants, with
 * RESULT as the slot for the win or loss reward. addKill and setResult both fetch rewards from
 * ExperienceConfig by action name. toReward and applyReward copy the arrays to and from a
 * Network.PlayerReward.
 */
package unnamed;

import com.bravobex.game.net.Network;

public class RoundStats {

    public static final int KILL = 0;
    public static final int HEADSHOT = 1;
    public static final int ASSIST = 2;
    public static final int REVENGE = 3;
    public static final int GRENADE = 4;
    public static final int KNIFE = 5;
    public static final int BOMB_ACTIVE = 6;
    public static final int BOMB_DEACTIVE = 7;
    public static final int RESULT = 8;
    public static final int TYPE_COUNT = 9;

    /**
     * Indexed by the type constants. The RESULT slot is null here and in KILL_ICON_KEYS, so it has
     * no kill text or icon.
     */
    public static final String[] KILL_TEXT_KEYS = {
        "TXT_KILL",
        "TXT_KILL_HEADSHOT",
        "TXT_KILL_ASSIST",
        "TXT_KILL_REVENGE",
        "TXT_KILL_GRENADE",
        "TXT_KILL_KNIFE",
        "TXT_KILLSTREAK_ACTIVE_BOMB",
        "TXT_KILLSTREAK_DEACTIVE_BOMB",
        null
    };

    public static final String[] KILL_ICON_KEYS = {
        "F_INGAME_KILL",
        "F_INGAME_KILL_HEADSHOOT",
        "F_INGAME_KILL_ASSIST",
        "F_INGAME_KILL_REVENGE",
        "F_INGAME_KILL_GRENADE",
        "F_INGAME_KILL_KNIFE",
        "F_BOMB_ACTIVE",
        "F_BOMB_DEACTIVE",
        null
    };

    public static String getIconSheet(int type) {
        return type == BOMB_ACTIVE || type == BOMB_DEACTIVE ? "InGameIcon" : "GameUI";
    }

    public final int[] counts = new int[TYPE_COUNT];
    public final int[] xp = new int[TYPE_COUNT];
    public final int[] coins = new int[TYPE_COUNT];
    public final int[] cash = new int[TYPE_COUNT];

    // 0 none, 1 win, anything else lose
    public int result;

    public boolean hasResult;
    /**
     * When set, addKill takes xpAi, coinAi and coinMultiplier instead of xp, coin and
     * xpMultiplier.
     */
    public boolean useBonusRates;

    public void reset() {
        for (int i = 0; i < TYPE_COUNT; i++) {
            counts[i] = 0;
            xp[i] = 0;
            coins[i] = 0;
            cash[i] = 0;
        }
        result = 0;
        hasResult = false;
    }

    public void addKill(int type, String action) {
        ExperienceConfig.KillStreakReward r = ExperienceConfig.getKillStreak(action);

        counts[type]++;
        xp[type] += useBonusRates ? r.xpAi : r.xp;
        coins[type] += useBonusRates ? r.coinAi : r.coin;
        cash[type] += useBonusRates ? r.coinMultiplier : r.xpMultiplier;
    }

    public void setResult(int victoryValue, int networkMatchMode) {
        result = victoryValue;
        // The RESULT slot is cleared first, so calling again replaces its reward instead of adding
        // to it; a victoryValue of 0 leaves it empty.
        counts[RESULT] = xp[RESULT] = coins[RESULT] = cash[RESULT] = 0;
        if (victoryValue == 0) {
            return;
        }

        String mode = "DM";
        if (networkMatchMode == 2) {
            mode = "Bomb";
        } else if (Network.teams(networkMatchMode)) {
            mode = "Match";
        }
        // The action name joins outcome and mode. Value 1 in mode 2 gives "Win Bomb", value 2 in a
        // team mode gives "Lose Match", and other modes use "DM".
        addKill(RESULT, (victoryValue == 1 ? "Win " : "Lose ") + mode);
    }

    public int bombKills() {
        return counts[BOMB_ACTIVE] + counts[BOMB_DEACTIVE];
    }

    public Network.PlayerReward toReward(int playerId) {
        Network.PlayerReward out = new Network.PlayerReward();
        out.playerId = playerId;
        out.result = result;
        // Cloned, so later changes to this object do not alter a reward that was already built.
        out.count = counts.clone();
        out.xp = xp.clone();
        out.coin = coins.clone();
        out.cash = cash.clone();
        return out;
    }

    public void applyReward(Network.PlayerReward in) {
        // reset runs first, so null input or a count array of the wrong length leaves every slot
        // at zero.
        reset();
        if (in == null || in.count == null || in.count.length != TYPE_COUNT) {
            return;
        }
        result = in.result;
        for (int i = 0; i < TYPE_COUNT; i++) {
            counts[i] = in.count[i];
            xp[i] = in.xp[i];
            coins[i] = in.coin[i];
            cash[i] = in.cash[i];
        }
    }

    /**
     * The totals include the RESULT slot, so the win or loss reward is added in with the event
     * rewards.
     */
    public int totalXp() {
        int total = 0;
        for (int value : xp) {
            total += value;
        }
        return total;
    }

    public int totalCoins() {
        int total = 0;
        for (int value : coins) {
            total += value;
        }
        return total;
    }

    public int totalCash() {
        int total = 0;
        for (int value : cash) {
            total += value;
        }
        return total;
    }
}
