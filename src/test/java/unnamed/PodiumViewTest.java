/*
 * Lays out PodiumView for one to five winners on a 960 by 540 viewport and reads its private slots
 * by reflection. For each slot it checks that the slot is on screen, that the row of slot centres
 * is symmetric about the middle, and that ranks alternate outward from the winner. A second test
 * checks that isOpen turns true after captureBackground and false after dispose. The viewport is
 * made without a constructor and given a glyph-less font, so the layout needs no GL context.
 */
package unnamed;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.bravobex.game.net.Network;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PodiumViewTest {

    /** A UiViewport without GL: only the world size and a glyph-less font are set. */
    @SuppressWarnings("unchecked")
    private static UiViewport viewport(float width, float height) throws Exception {
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        // No UiViewport constructor runs; only the world size and fontCache are set below.
        UiViewport v = (UiViewport) ((sun.misc.Unsafe) f.get(null)).allocateInstance(UiViewport.class);
        v.worldWidth = width;
        v.worldHeight = height;
        // Font data with no image paths plus one empty TextureRegion builds a BitmapFont without
        // loading a file.
        BitmapFont.BitmapFontData data = new BitmapFont.BitmapFontData();
        data.imagePaths = new String[0];
        ObjectMap<String, BitmapFont> fonts = new ObjectMap<>();
        fonts.put("ArialBold", new BitmapFont(data, Array.with(new TextureRegion()), false));
        // The font is placed in the viewport's private fontCache under the name ArialBold.
        Field cache = UiViewport.class.getDeclaredField("fontCache");
        cache.setAccessible(true);
        cache.set(v, fonts);
        return v;
    }

    @Test
    void winnerStandsInTheCentreAndTheRowIsCentredForAnyCount() throws Exception {
        for (int count = 1; count <= 5; count++) {
            Array<Network.PlayerInfo> winners = new Array<>();
            Array<WeaponDef> weapons = new Array<>();
            for (int i = 0; i < count; i++) {
                Network.PlayerInfo p = new Network.PlayerInfo();
                p.id = i + 1;
                p.name = "P" + i;
                winners.add(p);
                weapons.add(new WeaponDef());
            }
            PodiumView podium = new PodiumView(viewport(960, 540), winners, weapons);
            Field slotsField = PodiumView.class.getDeclaredField("slots");
            slotsField.setAccessible(true);
            Array<?> slots = (Array<?>) slotsField.get(podium);
            float[] centre = new float[count];
            // Starting min at the right edge and max at 0 lets the first slot replace both.
            float minCentre = 960, maxCentre = 0;
            for (int i = 0; i < count; i++) {
                Object slot = slots.get(i);
                Field x = slot.getClass().getDeclaredField("x");
                Field w = slot.getClass().getDeclaredField("width");
                x.setAccessible(true);
                w.setAccessible(true);
                float left = x.getFloat(slot), width = w.getFloat(slot);
                assertTrue(left >= 0 && left + width <= 960, count + " winners: slot " + i + " off screen");
                centre[i] = left + width / 2f;
                minCentre = Math.min(minCentre, centre[i]);
                maxCentre = Math.max(maxCentre, centre[i]);
            }
            // The extremes are centred when their centres sum to 960 within 1 px; with two slots,
            // centres at 430 and 530 pass.
            assertTrue(Math.abs(minCentre + maxCentre - 960) < 1f, count + " winners: row not centred");
            // ranks alternate around the winner: ... 3, 1, 0, 2, 4 ... from left to right
            for (int i = 1; i < count; i++) {
                // Ranks 1 and 2 are compared with the winner at index 0, and later ranks with the
                // rank two before them on the same side. With five winners, rank 3 must lie left
                // of rank 1 and rank 4 right of rank 2.
                float previous = centre[i <= 2 ? 0 : i - 2];
                // Odd ranks must go left of their reference and even ranks right.
                if (i % 2 == 1) assertTrue(centre[i] < previous, count + " winners: rank " + i + " not left");
                else assertTrue(centre[i] > previous, count + " winners: rank " + i + " not right");
            }
        }
    }

    @Test
    void podiumIsOpenFromTheCaptureUntilDisposed() throws Exception {
        // Another test class in the same JVM may already have started an application, so one is
        // made only if none exists.
        if (Gdx.app == null) new HeadlessApplication(new ApplicationAdapter() {}, new HeadlessApplicationConfiguration());
        Network.PlayerInfo p = new Network.PlayerInfo();
        p.name = "P";
        // One winner with only a name set, with id left at 0.
        PodiumView podium = new PodiumView(viewport(960, 540), Array.with(p), Array.with(new WeaponDef()));
        podium.captureBackground();
        assertTrue(podium.isOpen());
        podium.dispose();
        assertFalse(podium.isOpen());
    }
}
