/*
 * Tests private form and reward rules of MainMenuScreen through reflection on a screen built
 * without its constructor, with no widgets or GL context. submit() places three text inputs and
 * the register flag into the fields the login check reads, runs it, checks that nothing was sent
 * and reports which input got focus. claimableCount and questStatus are called as static methods
 * with null as the target.
 */
package unnamed;

import com.bravobex.game.net.AccountNetwork;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class MainMenuScreenTest {

    /**
     * Looks up a private method by name and parameter types; target is null for static methods.
     */
    private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = MainMenuScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /**
     * owner is the class that declares the field, for example MenuScreen for selectedInput.
     */
    private static void set(Object target, Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static Object get(Object target, Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * A Field widget with a Text child, as TextInput expects, holding the given text.
     */
    private static TextInput input(String text) {
        Widget field = new Widget(MenuScreen.makeDescriptor("Field"));
        field.addChild(new Widget(MenuScreen.makeDescriptor("Text", "type", "Text")));
        return new TextInput(field, text);
    }

    /** The menu's form rules without its widgets (the screen needs a GL context to be built). */
    private static MainMenuScreen screen() throws Exception {
        // allocateInstance creates the object without running any constructor, so every field
        // keeps its default until submit() sets it.
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
        return (MainMenuScreen) unsafe.allocateInstance(MainMenuScreen.class);
    }

    /** Submits the login/register form and returns the field it focused. */
    private static Object submit(MainMenuScreen s, String nick, String email, String password, boolean register)
            throws Exception {
        // The nick input goes into contentRoot, the email into emailField and the password into
        // nextPopupMode; confirmed holds the register flag.
        TextInput nickField = input(nick), emailField = input(email), passField = input(password);
        set(s, MainMenuScreen.class, "contentRoot", nickField);
        set(s, MainMenuScreen.class, "emailField", emailField);
        set(s, MainMenuScreen.class, "nextPopupMode", passField);
        set(s, MainMenuScreen.class, "confirmed", register);
        call(s, "submitLogin", new Class<?>[0]);
        assertFalse((Boolean) get(s, MainMenuScreen.class, "dirty2"), "a rejected form must not be sent");
        Object focused = get(s, MenuScreen.class, "selectedInput");
        // Each call uses new inputs, so a focus left over from an earlier call matches none of
        // them and gives null.
        return focused == nickField ? "nick" : focused == emailField ? "email" : focused == passField ? "password" : null;
    }

    @Test
    void loginAndRegisterFormsStopAtTheFirstBadField() throws Exception {
        MainMenuScreen s = screen();
        // The space and "!" fail the nick, even though the email and password are valid.
        assertEquals("nick", submit(s, "bad nick!", "a@b.com", "secret", false));
        assertEquals("email", submit(s, "Player_1", "not-an-email", "secret", true));
        // An empty email passes in login mode, so the 3-letter password is the first field to
        // fail; "secret" passes in the other cases.
        assertEquals("password", submit(s, "Player_1", "", "abc", false));
        assertEquals("password", submit(s, "Player_1", "a@b.com", "abc", true));
    }

    @Test
    void passClaimsCountReachedUnclaimedRewardsOnly() throws Exception {
        AccountNetwork.PassState st = new AccountNetwork.PassState();
        st.active = true;
        st.free = new AccountNetwork.Gift[]{new AccountNetwork.Gift(), new AccountNetwork.Gift(), new AccountNetwork.Gift()};
        st.paid = new AccountNetwork.Gift[]{new AccountNetwork.Gift(), null, new AccountNetwork.Gift()};
        st.freeClaimed = new boolean[]{true, false, false};
        st.paidClaimed = new boolean[3];
        st.pointsPerLevel = 100;
        st.points = 250; // levels 1 and 2 reached
        Class<?>[] t = {AccountNetwork.PassState.class};
        // With 250 points at 100 per level, levels 1 and 2 are reached; free level 1 is already
        // claimed, so only free level 2 counts.
        assertEquals(1, call(null, "claimableCount", t, st));
        st.premium = true;
        // Premium adds paid level 1; paid level 2 is null and adds nothing, giving 2.
        assertEquals(2, call(null, "claimableCount", t, st));
        st.active = false;
        st.secondsToStart = 60;
        // While the pass is inactive with a start still ahead, nothing can be claimed.
        assertEquals(0, call(null, "claimableCount", t, st));
    }

    @Test
    void questIsClaimableOnlyWhenReachedAndNotClaimed() throws Exception {
        AccountNetwork.QuestState q = new AccountNetwork.QuestState();
        q.targets = new int[]{5, 5, 5};
        q.progress = new int[]{5, 3, 7};
        q.claimed = new boolean[]{false, false, true};
        Class<?>[] t = {AccountNetwork.QuestState.class, int.class};
        // Status 0 means reached and unclaimed (5 of 5), 1 means not reached (3 of 5), and 2 means
        // claimed, even at 7 of 5.
        assertEquals(0, call(null, "questStatus", t, q, 0));
        assertEquals(1, call(null, "questStatus", t, q, 1));
        assertEquals(2, call(null, "questStatus", t, q, 2));
    }
}
