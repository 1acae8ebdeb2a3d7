/*
 * Builds a field widget with a Text child, types through TextInput.handleChar and checks the
 * length limit, the character filter, backspace and enter.
 */
package unnamed;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TextInputTest {

    @Test
    void typingStopsAtMaxLengthAndDropsCharactersOutsideTheFilter() {
        Widget field = new Widget(MenuScreen.makeDescriptor("Field"));
        field.addChild(new Widget(MenuScreen.makeDescriptor("Text", "type", "Text")));
        TextInput input = new TextInput(field, "");
        input.maxLength = 6;
        // The typed string shows that letters and digits pass while # and space are dropped, so
        // "_" is allowed on top of them.
        input.allowedChars = "_";
        boolean[] submitted = {false};
        input.enterAction = () -> submitted[0] = true;

        // After # and space are dropped, "ab_c12345" remains, and the 6-character limit cuts it to
        // "ab_c12".
        for (char c : "ab#_ c12345".toCharArray()) input.handleChar(c);
        assertEquals("ab_c12", input.getText());
        // Backspace removes the last character.
        input.handleChar('\b');
        assertEquals("ab_c1", input.getText());
        // Carriage return runs enterAction.
        input.handleChar('\r');
        assertTrue(submitted[0]);
    }
}
