/*
 * Checks level lookups first against the installed test sheets and then after a server level table
 * has replaced them. Afterwards the maximum level follows the table's length, XP asked for past
 * the last level reads the table's last value, and coin bonuses read 0.
 */
package unnamed;

import com.bravobex.game.net.AccountNetwork;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExperienceConfigTest {

    @BeforeAll
    static void sheets() {
        TestSheets.install();
    }

    @Test
    void levelForXpFollowsTheLevelSheetThenTheServerTable() {
        assertEquals(1, ExperienceConfig.getLevelForXp(99));
        assertEquals(2, ExperienceConfig.getLevelForXp(100));
        assertEquals(ExperienceConfig.MAX_LEVEL, ExperienceConfig.getLevelForXp(5000));
        assertEquals(200, ExperienceConfig.getXpForLevel(3));
        assertEquals(2, ExperienceConfig.getCoinBonusForLevel(2));

        // Order matters: the table replaces the sheet values for the rest of the run, so every
        // sheet check comes before it.
        AccountNetwork.LevelTable t = new AccountNetwork.LevelTable();
        t.xp = new int[]{0, 50, 80, 200};
        ExperienceConfig.applyLevelTable(t);
        assertEquals(4, ExperienceConfig.getMaxLevel());
        // Entry i is the XP for level i + 1; 100 lies between 80 (level 3) and 200 (level 4), so
        // the level is 3.
        assertEquals(3, ExperienceConfig.getLevelForXp(100));
        assertEquals(200, ExperienceConfig.getXpForLevel(99));
        assertEquals(0, ExperienceConfig.getCoinBonusForLevel(2));
    }
}
