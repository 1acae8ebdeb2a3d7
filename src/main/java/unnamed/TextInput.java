/*
 * Keeps an editable text buffer for an input widget and, every frame, draws it into a text child
 * along with a blinking caret. Typed keys arrive through handleChar and clipboard text through
 * paste, and both add characters through appendChar, which enforces the length limit and the
 * character filter. render shows the placeholder when the field is unfocused and empty, drops
 * leading characters so the end of the text fits, and creates the caret widget the first time it
 * runs.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

/**
 * A small text-entry helper around a generated input widget.
 * The child named Text (or MSG) shows the entered text; a Rect named Caret
 * is created as a child of the root to mark the cursor.
 */
public class TextInput {
    public final Widget root;
    private final Widget textElement;
    private final StringBuilder buffer = new StringBuilder();
    public int maxLength = 16;
    public String allowedChars;
    public Runnable enterAction;
    public boolean masked;
    public String placeholder;
    boolean focused;
    float blinkTimer;
    private Widget caret;

    public TextInput(Widget root, String initialText) {
        this.root = root;
        Widget text = root.findChild("Text");
        if (text == null) text = root.findChild("MSG");
        // With neither child present, the text is drawn on the root widget itself.
        textElement = text != null ? text : root;
        setText(initialText);
    }

    public String getText() {
        // The buffer keeps typed leading and trailing spaces, but callers only ever see the
        // trimmed text.
        return buffer.toString().trim();
    }

    public void setText(String val) {
        buffer.setLength(0);
        // Input longer than maxLength is cut. The constructor's call uses the default of 16,
        // because a later change to maxLength does not re-cut the text.
        if (val != null) buffer.append(val, 0, Math.min(val.length(), maxLength));
    }

    void handleChar(char c) {
        // Resetting the timer keeps the caret visible right after any key press.
        blinkTimer = 0f;
        if (c == '\b') {
            if (buffer.length() > 0) buffer.setLength(buffer.length() - 1);
        } else if (c == '\r' || c == '\n') {
            if (enterAction != null) enterAction.run();
        } else if (c == 22) {
            // Ctrl+V
            paste();
        } else {
            appendChar(c);
        }
    }

    public void paste() {
        blinkTimer = 0f;
        String clip = Gdx.app.getClipboard().getContents();
        if (clip == null) return;
        // Each pasted character goes through appendChar, so control characters inside the
        // clipboard are dropped and adding stops once maxLength is reached.
        for (char c : clip.trim().toCharArray()) appendChar(c);
    }

    private void appendChar(char c) {
        // Rejects control characters below 32 and DEL (127).
        if (buffer.length() >= maxLength || c < 32 || c == 127) return;
        // Letters and digits always pass; allowedChars only lists the extra symbols that are
        // permitted.
        if (allowedChars != null && !Character.isLetterOrDigit(c) && allowedChars.indexOf(c) < 0) return;
        buffer.append(c);
    }

    void render(UiViewport viewport, float dt) {
        blinkTimer += dt;
        boolean showPlaceholder = placeholder != null && !focused && buffer.length() == 0;
        String display = masked ? "*".repeat(buffer.length()) : buffer.toString();
        BitmapFont font = viewport.getFont(textElement.data.font);
        // The usable width is the root's width minus the element's offset inside it, capped at the
        // element's own width, less a 6 px margin.
        float maxWidth = textElement == root ? root.width : Math.min(textElement.width, root.width - (textElement.posX - root.posX));
        maxWidth -= 6;
        glyphLayout.setText(font, display);
        if (maxWidth > 0) {
            // drop leading characters until the text fits
            int start = 0;
            // For example, if "abcdefgh" is too wide and only the last five fit, start ends at 3
            // and "defgh" is shown, so the end where the caret sits stays visible.
            while (glyphLayout.width > maxWidth && start < display.length()) {
                start++;
                glyphLayout.setText(font, display.substring(start));
            }
            display = display.substring(start);
        }
        // glyphLayout still holds the measurement of the last substring set, which is the shown
        // text.
        float visibleWidth = display.isEmpty() ? 0f : glyphLayout.width;

        textElement.text = showPlaceholder ? placeholder : display;
        textElement.alpha = showPlaceholder ? 0.5f : 1f;

        float lineHeight = font.getCapHeight();
        if (caret == null) {
            caret = root.addChild(new Widget(MenuScreen.makeDescriptor("Caret",
                    new String[]{"type", "Rect", "color", "ffffff", "width", "2", "height", String.valueOf(lineHeight * 1.5f)})));
            caret.hasAbsolutePosition = true;
        }
        // blinkTimer % 1 < 0.55 makes the caret visible for the first 55% of each second.
        caret.visible = focused && (blinkTimer % 1f) < 0.55f && textElement.width > 0;
        if (!caret.visible) return;

        UiElement d = textElement.data;
        // Left alignment puts the text at 0, right alignment at width minus text width, and center
        // alignment at half of that gap.
        float xpad = d.textAlignX < 0 ? 0 : d.textAlignX > 0 ? textElement.width - visibleWidth : (textElement.width - visibleWidth) / 2;
        float ypad = d.textAlignY < 0 ? 0 : d.textAlignY > 0 ? textElement.height - lineHeight : (textElement.height - lineHeight) / 2;
        // Positions are relative to the root, and the caret sits 1 px after the end of the visible
        // text.
        caret.absoluteX = textElement.posX - root.posX + xpad + visibleWidth + 1;
        caret.absoluteY = textElement.posY - root.posY + ypad - lineHeight * 0.25f;
    }

    /**
     * A single layout is shared by all instances and re-measured on each call.
     */
    private static final GlyphLayout glyphLayout = new GlyphLayout();
}
