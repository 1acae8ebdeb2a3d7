/*
 * Checks that a FlickScroller keeps its position between 0 and the content height minus the view
 * height, moves its rows with it, and stops a fling at the end.
 */
package unnamed;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FlickScrollerTest {

    @Test
    void positionIsClampedToTheContentAndAFlingStopsAtTheEnd() {
        Widget list = new Widget(MenuScreen.makeDescriptor("List", "width", "200", "height", "100"));
        FlickScroller scroller = new FlickScroller(list, 0f);
        Widget last = null;
        // Rows start at y 0, 60 and 120 and are 58 tall each, so the content ends at 120 + 58 =
        // 178.
        for (int i = 0; i < 3; i++) last = list.addChild(scroller.addChild(new Widget(MenuScreen.makeDescriptor("Row")), 0, i * 60, 58));

        // content 178 tall in a 100-tall view: at most 78
        scroller.scrollBy(500);
        assertEquals(78f, scroller.position);
        // The last row starts at 120 and moves up by the 78 scrolled.
        assertEquals(120f - 78f, last.absoluteY);
        scroller.scrollBy(-1000);
        assertEquals(0f, scroller.position);

        // In one step of a second this velocity would carry the list far past 78, so the step
        // stops at the end and the velocity is set to 0.
        scroller.velocity = 5000f;
        scroller.stepMomentum(1f);
        assertEquals(78f, scroller.position);
        assertEquals(0f, scroller.velocity);
    }
}
