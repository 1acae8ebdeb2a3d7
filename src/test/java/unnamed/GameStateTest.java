/*
 * Exercises GameState's static inventory, rental timers, profile gear and saved settings. The
 * fields are static and shared by all tests in the class, so each test sets up the collections it
 * reads. The restart test saves, builds a fresh headless backend and loads again, so it only
 * passes if the values come back from storage rather than from memory.
 */
package unnamed;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.bravobex.game.net.AccountNetwork;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GameStateTest {

    @BeforeAll
    static void sheets() throws Exception {
        // the saved settings go to a scratch home, not the player's
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
        TestSheets.installWeapons();
    }

    @Test
    void expiredRentalsLeaveInventoryAndBagsFallBack() {
        // Earlier tests may have filled these shared collections.
        GameState.ownedItems.clear();
        GameState.vipWeapons.clear();
        GameState.expiredItems.clear();
        GameState.ownedItems.add("M4A1");
        GameState.ownedItems.add("AK47");
        GameState.ownedItems.add("MP 412");
        GameState.ownedItems.add("KNIFE AR7");
        GameState.ownedItems.add("FRAG GRENADE");
        GameState.ownedGear.add("HELMET");
        GameState.equippedGear.add("HELMET");
        GameState.bags[0][GameState.SLOT_PRIMARY] = "AK47";
        GameState.selectBag(0);

        // A rental time of 0 has already run out. Keys are matched case-insensitively: "helmet"
        // expires the owned "HELMET", and "mp 412" finds the MP 412 timer further down.
        GameState.startTimer(GameState.weaponKey("AK47"), 0);
        GameState.startTimer(GameState.gearKey("helmet"), 0);
        GameState.startTimer(GameState.weaponKey("MP 412"), 3_600_000L);
        // True reports that at least one item expired in this call.
        assertTrue(GameState.expireTimedItems());

        assertFalse(GameState.ownedItems.contains("AK47"));
        assertTrue(GameState.expiredItems.contains("AK47"));
        assertFalse(GameState.equippedGear.contains("HELMET"));
        // With AK47 gone, bag 0's primary slot falls back to the owned M4A1, and the selected
        // primary weapon follows the bag.
        assertEquals("M4A1", GameState.bags[0][GameState.SLOT_PRIMARY]);
        assertEquals("M4A1", GameState.primaryWeapon);
        // the running rental stays, counting down
        assertTrue(GameState.ownedItems.contains("MP 412"));
        long left = GameState.getRemainingTime(GameState.weaponKey("mp 412"));
        // About an hour remains; the lower bound allows up to 100 s for the test to run.
        assertTrue(left > 3_500_000L && left <= 3_600_000L);
        // False: nothing new has run out since the previous call.
        assertFalse(GameState.expireTimedItems());
    }

    @Test
    void gearFromAProfileTakesTheSlotOfGearNoLongerOwned() {
        // HELMET_1 is equipped but not owned, so the profile's HELMET_2 takes over the Helmet
        // slot.
        GameState.equippedGear.add("HELMET_1");
        AccountNetwork.Profile profile = new AccountNetwork.Profile();
        profile.nick = "Player";
        profile.gear = new String[]{"HELMET_2"};
        GameState.applyProfile(profile, false);
        assertEquals("HELMET_2", GameState.findEquippedBySlot("Helmet"));
    }

    @Test
    void settingsAreKeptAcrossARestart() {
        KeyBindings.resetDefaults();
        KeyBindings.bind(KeyBindings.Action.JUMP, 0, Input.Keys.W); // W leaves FORWARD: one key, one action
        GameState.volume = 0.25f;
        // Written under the temporary user.home set in sheets().
        GameState.save();

        // a new run: the backend reads the stored settings again
        new HeadlessApplication(new ApplicationAdapter() {}, new HeadlessApplicationConfiguration());
        // Both values are reset in memory so only load() can bring back 0.25 and the W binding.
        KeyBindings.resetDefaults();
        GameState.volume = 1f;
        GameState.load();
        assertEquals(0.25f, GameState.volume);
        assertEquals(Input.Keys.W, KeyBindings.Action.JUMP.key(0));
        // FORWARD lost W when it was bound to JUMP, so its first slot is empty.
        assertEquals(KeyBindings.NO_KEY, KeyBindings.Action.FORWARD.key(0));
    }
}
