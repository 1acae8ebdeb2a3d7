/*
 * Checks that shipped experience data gives XP and coins for a kill, at both normal and bonus
 * rates, and for result codes 1 and 2 in three match modes. Setup swaps Gdx.files for a proxy that
 * serves internal paths from assets/ under the project root and clears ExperienceConfig's cached
 * sheets. Teardown puts the earlier Files back and clears the cache again, so the shipped sheets
 * loaded here do not reach later tests.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.bravobex.game.net.Network;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Match rewards read from the shipped assets/gwm/Config/ExpConfig.xml through ExperienceConfig and RoundStats. */
class MatchRewardsTest {

    /**
     * Whatever Files object was in place before this class ran, possibly another test's proxy;
     * restore() puts it back.
     */
    private static Files previous;

    @BeforeAll
    static void shippedData() throws Exception {
        previous = Gdx.files;
        // The real file backend; the proxy forwards every call except internal to it.
        Files files = new HeadlessFiles();
        // the game runs from assets/; the test from the project root
        Gdx.files = (Files) Proxy.newProxyInstance(Files.class.getClassLoader(), new Class<?>[]{Files.class},
                (proxy, method, args) -> method.getName().equals("internal")
                        ? files.local("assets/" + args[0])
                        : method.invoke(files, args));
        // Runs after the swap, so the next ExperienceConfig load goes through the proxy.
        resetExperienceConfig();
    }

    @AfterAll
    static void restore() throws Exception {
        Gdx.files = previous;
        resetExperienceConfig();
    }

    /** ExperienceConfig keeps the sheets of its first load; drop them so the files in use are read. */
    private static void resetExperienceConfig() throws Exception {
        // These static fields are looked up by name, so renaming one makes setup fail with
        // NoSuchFieldException.
        for (String name : new String[]{"killStreaks", "xpThresholds", "coinBonuses"}) {
            Field f = ExperienceConfig.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    void killsAndEveryMatchResultGiveXpAndCoins() {
        // The same kill is scored once with useBonusRates off and once with it on.
        for (boolean bot : new boolean[]{false, true}) {
            RoundStats stats = new RoundStats();
            stats.useBonusRates = bot;
            stats.addKill(RoundStats.KILL, "Kill");
            assertTrue(stats.xp[RoundStats.KILL] > 0 && stats.coins[RoundStats.KILL] > 0, "kill, bot " + bot);
        }
        // One RoundStats is reused for all six setResult calls, and each check reads the RESULT
        // slot right after its own call.
        RoundStats stats = new RoundStats();
        for (int mode : new int[]{Network.MODE_TEAM_DEATHMATCH, Network.MODE_FREE_FOR_ALL, Network.MODE_BOMB}) {
            for (int result = 1; result <= 2; result++) {
                stats.setResult(result, mode);
                assertTrue(stats.xp[RoundStats.RESULT] > 0 && stats.coins[RoundStats.RESULT] > 0, "mode " + mode + " result " + result);
            }
        }
    }
}
