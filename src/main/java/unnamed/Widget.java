/*
 * Mirrors a tree of UiElement definitions as live widgets that are animated, laid out, drawn and
 * hit-tested each frame. The expected order is update(delta) to advance show/hide timing, then
 * layout() to resolve boxes in a y-down space that includes any slide offset, then draw() to flip
 * into batch coordinates and render, with hitTest() reading the boxes from the last layout. Text
 * goes through translation, optional shrink-or-truncate fitting in wrapText, then either plain
 * font drawing or per-color runs for <n> markup. The font's scale is changed during drawText and
 * restored before it returns. The static LAYOUT and TMP_COLOR scratch objects are shared by every
 * widget, so each measurement is read before the next setText.
 */
package unnamed;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Runtime state layered on top of a {@link UiElement}: parent/children,
 * computed geometry, visibility and show/hide animation timing.
 */
public class Widget {
    /**
     * Length in seconds of every in and out animation; update ends an animation when elapsed time
     * reaches it, and getAnimationScale divides by it.
     */
    private static final float ANIMATION_DURATION = 0.3f;
    /** Shared scratch layout for text measurement. */
    private static final GlyphLayout LAYOUT = new GlyphLayout();
    /**
     * Reused to build each tint passed to batch.setColor, so drawing allocates no Color.
     */
    private static final Color TMP_COLOR = new Color();

    /**
     * Supplies id, sizes, paddings, alignment, type and animation names; final, so a widget never
     * switches to another element.
     */
    public final UiElement data;
    /**
     * Set by addChild and cleared by removeFromParent; nothing here reads it for layout or
     * drawing.
     */
    public Widget parent;
    public final Array<Widget> children = new Array<Widget>();

    /**
     * Valid only after layout: posX/posY are the top-left in y-down layout space, and width/height
     * are the resolved box.
     */
    public float posX, posY, width, height;
    /** Extra displacement added after layout. */
    public float offsetX, offsetY;
    /** When set, posX/posY come from the parent's position plus absoluteX/Y instead of the AlignX/Y resolution. */
    public boolean hasAbsolutePosition;
    /**
     * Offsets from the parent's top-left, used only when hasAbsolutePosition is true (see
     * setOffset).
     */
    public float absoluteX, absoluteY;

    /**
     * False skips draw and hitTest for this widget and its whole subtree, but update still runs.
     */
    public boolean visible = true;
    /** Opacity multiplier, inherited by children. */
    public float alpha = 1f;
    /** Overrides data.opacity when non-negative. */
    public float alphaOverride = -1f;

    /** Runtime text; overrides data.value when set. */
    public String text;
    /** Atlas frame override; null falls back to data.frame. */
    public String regionName;
    /** Sprite-sheet override; null falls back to data.sprite. */
    public String atlasName;
    /** Tint override; null falls back to data.color. */
    public Color color;
    /** Texture drawn by IMAGE elements; nothing is drawn when null. */
    public TextureRegion texture;
    /** Horizontal fill fraction for RECT and SPRITE elements; sprites are clipped to it. */
    public float scale = 1f;
    /** Rotation for SPRITE elements; when non-zero the frame is drawn centered in the box. */
    public float rotation;
    /** Draw a Sprite centered at posX/posY instead of from its top-left. */
    public boolean centered;

    /** Clip children to this widget's bounds; also limits hit-testing to them. */
    public boolean clip;

    /** Wrap text to the widget width; wrapped text is never shrunk or truncated. */
    public boolean fitToBox;

    /** Multiplier on the font's text size. */
    public float fontScale = 1f;

    /** Colors selected by <n> tags in the text; index 0 and missing entries use the base color. */
    public Color[] palette;

    /** Custom drawing hook. Runs between the widget's own fill and its
     *  children. */
    public Painter painter;

    /**
     * Called during draw with the widget's combined alpha, after its own fill and before children
     * and any clip.
     */
    public interface Painter {
        void paint(UiViewport v, Widget w, float alpha);
    }

    /** Click action. Null means not clickable. */
    public Runnable onClick;

    /** When false, drawn at reduced opacity and not clickable. */
    public boolean enabled = true;

    /** Hover / pressed visuals, used while the widget is clickable. */
    public boolean highlighted;
    /**
     * Like highlighted, only consulted in draw when isClickable() is true.
     */
    public boolean pressed;

    /** Arbitrary data attached by the owner. */
    public Object userData;

    /** Current animation name (from data) and elapsed seconds; -1 when finished/idle. */
    private String animName;
    /**
     * A negative value means no animation is running; zero or more is the elapsed time in seconds.
     */
    private float animTime = -1f;

    /** Hide-on-finish flag; animCallback is invoked when the animation completes. */
    private boolean animHiding;
    /**
     * Dropped by show(), so a hide interrupted by show never runs its callback.
     */
    private Runnable animCallback;

    // Text layout cache for the measured text height.
    private String cachedText;
    private BitmapFont cachedFont;
    /**
     * Cache for drawText's height measurement, keyed together with cachedFit and cachedScale.
     */
    private float cachedWidth, cachedHeight;

    /**
     * Builds the whole subtree recursively, one child widget per child element, in element order.
     */
    public Widget(UiElement data) {
        this.data = data;
        for (UiElement child : data.children) {
            addChild(new Widget(child));
        }
    }

    public String getName() {
        return data.id;
    }

    /**
     * Does not remove the child from a previous parent's list; call removeFromParent first when
     * moving a widget.
     */
    public Widget addChild(Widget child) {
        child.parent = this;
        children.add(child);
        return child;
    }

    /** Detaches from the parent's child list. */
    public void removeFromParent() {
        // Identity comparison (true), so only this exact instance is removed even if another
        // widget is equal.
        if (parent != null) parent.children.removeValue(this, true);
        parent = null;
    }

    /**
     * Searches direct children only and returns the first match in list order; each child's id is
     * expected to be non-null.
     */
    public Widget findChild(String id) {
        for (Widget c : children) {
            if (c.data.id.equals(id)) return c;
        }
        return null;
    }

    /**
     * Depth-first, pre-order: this widget is checked before its children, and earlier children's
     * subtrees before later ones.
     */
    public Widget findDescendant(String id) {
        if (data.id.equals(id)) return this;
        for (Widget c : children) {
            Widget found = c.findDescendant(id);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Silently does nothing if no direct child has the id; returns this, not the child, for
     * chaining.
     */
    public Widget setChildText(String id, String text) {
        Widget w = findChild(id);
        if (w != null) w.text = text;
        return this;
    }

    /**
     * Switches layout to absolute mode; nothing here switches it back. offsetX/offsetY are still
     * added on top.
     */
    public Widget setOffset(float x, float y) {
        hasAbsolutePosition = true;
        absoluteX = x;
        absoluteY = y;
        return this;
    }

    public boolean isClickable() {
        return onClick != null && enabled;
    }

    /**
     * Half-open box: with posX 10 and width 20, x = 10 hits and x = 30 does not.
     */
    public boolean containsPoint(float wx, float wy) {
        return wx >= posX && wx < posX + width && wy >= posY && wy < posY + height;
    }

    /** Shows the widget and starts its `in` animation from frame 0. */
    public void show() {
        // Restarts from zero even if a hide is running; clearing animHiding means that hide will
        // never set visible to false.
        this.visible = true;
        this.animName = data.getInAnimation();
        this.animHiding = false;

        if (animName == null) {
            this.animTime = -1f;
        } else {
            this.animTime = 0f;
        }
        this.animCallback = null;
    }

    /** Plays `out` and hides, then invokes callback on completion. */
    public void hide(Runnable callback) {
        // The widget stays visible while the out animation plays; update hides it when the time
        // runs out.
        this.animName = data.getOutAnimation();

        // With no out animation the hide and its callback happen at once, inside this call.
        if (animName == null) {
            this.visible = false;
            if (callback != null) callback.run();
            return;
        }

        this.animHiding = true;
        this.animTime = 0f;
        this.animCallback = callback;
    }

    /** True while this or any descendant is mid-animation. */
    public boolean isAnimating() {
        // Recurses into children even when this widget is idle, so a parent can wait on its
        // children's animations.
        if (animTime >= 0f) return true;
        for (Widget c : children) {
            if (c.isAnimating()) return true;
        }
        return false;
    }

    /**
     * Once elapsed time reaches ANIMATION_DURATION the animation ends; for a hide, state is reset
     * before the callback runs, so the callback may call show() again.
     */
    public void update(float delta) {
        if (animTime >= 0f) {
            animTime += delta;
            if (animTime >= ANIMATION_DURATION) {
                animTime = -1f;
                if (animHiding) {
                    visible = false;
                    animHiding = false;
                    if (animCallback != null) animCallback.run();
                }
            }
        }

        // Children advance even while this widget is invisible, so their timers keep running.
        for (int i = 0; i < children.size; i++) {
            children.get(i).update(delta);
        }
    }

    /**
     * Returns 1 when idle. Showing rises 0 to 1 with pow2Out, and hiding falls 1 to 0 as 1 -
     * pow2In. At animTime 0.15, progress is 0.5: showing gives 1 - 0.25 = 0.75 and hiding gives 1
     * - 0.25 = 0.75.
     */
    private float getAnimationScale() {
        if (animTime < 0f) return 1f;

        // Caps progress at 1 in case time has passed the duration before update clears it.
        float progress = Math.min(1f, animTime / ANIMATION_DURATION);

        if (animHiding) {
            return 1f - Interpolation.pow2In.apply(progress);
        }

        return Interpolation.pow2Out.apply(progress);
    }

    // positions children relative to this widget's resolved box. posX/posY are the
    // top-left with Y pointing down; draw() flips to LibGDX's bottom-left.
    public void layout(UiViewport v, float px, float py, float pw, float ph) {
        // A negative width or height fills the parent's size; isWide picks between the two height
        // and vertical-padding variants.
        width = data.width < 0 ? pw : data.width;
        float h = v.isWide ? data.height : data.heightNoWide;
        height = h < 0 ? ph : h;
        float pady = v.isWide ? data.paddingY : data.paddingYNoWide;

        if (hasAbsolutePosition) {
            posX = px + absoluteX;
            posY = py + absoluteY;
        } else {
            // With px 0, pw 100, width 40 and paddingX 5: left gives 5, right gives 100 - 40 - 5 =
            // 55, and center gives 30 + 5 = 35. Padding is added, not subtracted, when centered.
            posX = data.alignX < 0 ? px + data.paddingX
                : data.alignX > 0 ? px + pw - width - data.paddingX
                : px + (pw - width) / 2f + data.paddingX;
            // Same three-way rule vertically, using the wide or narrow padding chosen above.
            posY = data.alignY < 0 ? py + pady
                : data.alignY > 0 ? py + ph - height - pady
                : py + (ph - height) / 2f + pady;
        }

        // Applied in both absolute and aligned modes, before the slide animation.
        posX += offsetX;
        posY += offsetY;

        // off runs 1 to 0 while showing and 0 to 1 while hiding. At off = 1, "Top" puts posY at
        // -(height + 10), just past the top edge, and "Bottom" puts it at worldHeight + 10. Names
        // are matched by suffix; any other name, such as a fade, does not move the box.
        if (animTime >= 0 && animName != null) {
            float off = 1f - getAnimationScale();
            if (animName.endsWith("Top")) {
                posY -= (posY + height + 10f) * off;
            } else if (animName.endsWith("Bottom")) {
                posY += (v.worldHeight - posY + 10f) * off;
            } else if (animName.endsWith("Left")) {
                posX -= (posX + width + 10f) * off;
            } else if (animName.endsWith("Right")) {
                posX += (v.worldWidth - posX + 10f) * off;
            }
        }

        // Children use the final, animated box, so they slide and offset along with this widget.
        for (int i = 0; i < children.size; i++) {
            children.get(i).layout(v, posX, posY, width, height);
        }
    }

    /** Draws this widget and its children. alpha multiplies the inherited fade factor. */
    public void draw(UiViewport v, float alpha, boolean hover, boolean down) {
        if (!visible) return;
        // Disabled widgets and their subtrees draw at 45% of the inherited opacity.
        float a = alpha * this.alpha * (enabled ? 1f : 0.45f);
        // Only animation names starting with "Fade" change opacity; slide animations are handled
        // in layout.
        if (animName != null && animTime >= 0f && animName.startsWith("Fade")) {
            a *= getAnimationScale();
        }
        // Nearly invisible widgets skip their children too, because a is what children inherit.
        if (a <= 0.001f) return;

        // A clickable widget replaces the inherited hover/pressed flags with its own, and its
        // children inherit those; non-clickable widgets pass on their parent's flags.
        if (isClickable()) {
            hover = highlighted;
            down = pressed;
        }
        float op = alphaOverride >= 0 ? alphaOverride : data.opacity;
        // Pressed uses opacityHover and hover uses the midpoint; with op 0.6 and opacityHover 1.0,
        // hover gives 0.8.
        op = down ? data.opacityHover : hover ? (op + data.opacityHover) / 2f : op;

        SpriteBatch b = v.batch;
        Color c = color != null ? color : data.color;

        switch (data.type) {
            // y is flipped to the box's bottom edge as worldHeight - posY - height; only the width
            // is scaled, so scale acts as a left-anchored fill bar.
            case RECT:
                b.setColor(TMP_COLOR.set(c.r, c.g, c.b, c.a * op * a));
                b.draw(v.whiteRegion, posX, v.worldHeight - posY - height, width * scale, height);
                break;
            case SPRITE: drawSprite(v, b, c, op, a); break;
            // The tint alpha here is op * a only; the color's own alpha is not used for images,
            // unlike RECT.
            case IMAGE:
                if (texture != null) {
                    b.setColor(TMP_COLOR.set(c.r, c.g, c.b, op * a));
                    b.draw(texture, posX, v.worldHeight - posY - height, width, height);
                }
                break;
            case TEXT: drawText(v, op * a, c); break;
            default: break;
        }

        // Receives the combined alpha a without the hover opacity op.
        if (painter != null) painter.paint(v, this, a);

        // The scissor covers only the children; the widget's own fill and painter are not clipped
        // by it.
        if (clip) v.pushScissor(posX, posY, width, height);
        for (int i = 0; i < children.size; i++) {
            children.get(i).draw(v, a, hover, down);
        }
        if (clip) v.popScissor();
    }

    /**
     * When the sheet key, frame name or matching group is missing, nothing is drawn, though the
     * batch color has already been changed.
     */
    private void drawSprite(UiViewport v, SpriteBatch b, Color c, float op, float a) {
        String key = atlasName != null ? atlasName : data.sprite;
        SpriteSheet sheet = key == null ? null : v.getSprite(key);
        String frame = regionName != null ? regionName : data.frame;
        SpriteSheet.FrameGroup grp = (sheet == null || frame == null) ? null : sheet.findGroup(frame);
        b.setColor(TMP_COLOR.set(c.r, c.g, c.b, op * a));

        // stretched sprites fill the widget box; others keep the frame size at the sheet's scale
        boolean stretch = data.stretch;
        if (grp != null && rotation != 0f) {
            // A stretched rotated frame uses one uniform scale that fits the box: a 100x50 box
            // with a 20x20 frame gives min(5, 2.5) = 2.5.
            float s = stretch ? Math.min(width / grp.width, height / grp.height) : sheet.scale;
            sheet.drawCentered(b, grp, posX + width / 2f, posY + height / 2f, s, rotation, v.worldHeight);
            return;
        }
        if (grp != null) {
            float dw = stretch ? width : grp.width * sheet.scale;
            float dh = stretch ? height : grp.height * sheet.scale;
            float x = centered ? posX - dw / 2f : posX;
            float y = centered ? posY - dh / 2f : posY;
            // Clips to the left fraction of the drawn frame: with dw 200 and scale 0.25, only the
            // first 50 units show.
            if (scale < 1f) v.pushScissor(x, y, dw * scale, dh);
            sheet.drawFitted(b, grp, x, y, dw, dh, v.worldHeight);
            if (scale < 1f) v.popScissor();
        }
    }

    private float cachedScale = 1f;
    private boolean cachedFit;
    private String lastWrapText;
    private String wrappedText;
    private float lastWrapWidth;
    private float lastWrapScale;
    /**
     * Set by wrapText and read by drawText right after, as an extra multiplier on the font scale.
     */
    private float wrapScale = 1f;
    private BitmapFont lastWrapFont;

    // floor for the auto-shrink before over-wide lines get truncated
    private static final float MIN_WRAP_SCALE = 0.75f;

    // Enables shrink-and-truncate fitting for elements whose id is not in MARKUP_NAMES.
    public boolean forceWrap;

    // element ids whose runtime text is shrunk and truncated to fit the widget width.
    private static final Set<String> MARKUP_NAMES = new HashSet<>(Arrays.asList(
        "Name", "PlayerName", "Message"));

    /**
     * Returns the text to draw and sets wrapScale as a side effect. The measurements use the font
     * at scaleX, before wrapScale is applied.
     */
    private String wrapText(BitmapFont font, String text, float scaleX) {
        // only listed or forced elements with runtime text are fitted; wrapping text and
        // multi-line markup text are left as they are
        boolean markup = palette != null && text.indexOf('<') >= 0;
        // Fitting needs runtime text (this.text), a listed id or forceWrap, a non-wrapping box at
        // least 40 wide, and no multi-line markup; otherwise the text is unchanged at scale 1.
        if ((!forceWrap && !MARKUP_NAMES.contains(data.id))
            || this.text == null || fitToBox || width < 40f || (markup && text.indexOf('\n') >= 0)) {
            wrapScale = 1f;
            return text;
        }
        // Cache hit on text, font identity, width and scale; the wrapScale computed for that input
        // is still set.
        if (text.equals(lastWrapText) && font == lastWrapFont && width == lastWrapWidth && scaleX == lastWrapScale) {
            return wrappedText;
        }
        lastWrapText = text;
        lastWrapFont = font;
        lastWrapWidth = width;
        lastWrapScale = scaleX;
        wrapScale = 1f;
        // the 1px tolerance keeps text measured at exactly the box width untouched; wider
        // text is scaled down to at most MIN_WRAP_SCALE, and if still too wide each line
        // is truncated with an ellipsis
        wrappedText = text;
        // Markup is measured without its tags, so tags take up no width.
        LAYOUT.setText(font, markup ? stripMarkup(text) : text);
        if (LAYOUT.width <= width + 1f) return text;

        // For a width of 200, text 250 wide gives scale 0.8, and 250 * 0.8 = 200 fits. Text 400
        // wide is held at 0.75, giving 300, which still overflows and is truncated.
        float fitScale = Math.max(MIN_WRAP_SCALE, width / LAYOUT.width);
        wrapScale = fitScale;
        if (LAYOUT.width * fitScale <= width + 1f) return text;

        // Measurements use the unreduced font, so the budget is widened by 1/fitScale; 200 / 0.75
        // allows about 266.7 unscaled units.
        float lineBudget = width / fitScale; // available width at the reduced scale
        if (markup) {
            // markup text is truncated as a whole, keeping its tags
            wrappedText = truncateMarkup(font, text, lineBudget);
            return wrappedText;
        }
        // The -1 limit keeps trailing empty lines, so the line count matches the original text.
        String[] lines = text.split("\n", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) sb.append('\n');
            sb.append(truncatePlain(font, lines[i], lineBudget));
        }
        wrappedText = sb.toString();
        return wrappedText;
    }

    /** Returns the index of the closing ">" of a digit tag at i (1 or 2 digits), or -1. */
    private static int findTagEnd(String s, int i) {
        // Accepts "<3>" or "<12>" but rejects "<>", "<123>" and non-digit tags; a rejected "<" is
        // treated as plain text.
        int gt = s.charAt(i) == '<' ? s.indexOf('>', i) : -1;
        return gt > i + 1 && gt <= i + 3 && isDigitRange(s, i + 1, gt) ? gt : -1;
    }

    private static String stripMarkup(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            int gt = findTagEnd(text, i);
            if (gt >= 0) i = gt;
            else sb.append(text.charAt(i));
        }
        return sb.toString();
    }

    /** Truncates markup text to fit maxWidth (plain chars), keeping the tags. */
    private static String truncateMarkup(BitmapFont font, String text, float maxWidth) {
        // Removes one visible character at a time until the trimmed prefix plus "..." fits or one
        // character is left, then copies that many visible characters with the tags among them.
        // Tags after the cut are dropped.
        String plain = stripMarkup(text);
        int len = plain.length();
        while (len > 1) {
            len--;
            LAYOUT.setText(font, plain.substring(0, len).trim() + "...");
            if (LAYOUT.width <= maxWidth) break;
        }
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < text.length() && shown < len; i++) {
            int gt = findTagEnd(text, i);
            if (gt >= 0) {
                sb.append(text, i, gt + 1);
                i = gt;
            } else {
                sb.append(text.charAt(i));
                shown++;
            }
        }
        // Always ends in an ellipsis, since it is reached only when the text is already too wide.
        return sb.toString().trim() + "...";
    }

    /**
     * Returns the line unchanged if it fits; otherwise it shortens to at least one character
     * before the ellipsis.
     */
    private static String truncatePlain(BitmapFont font, String line, float maxWidth) {
        LAYOUT.setText(font, line);
        if (LAYOUT.width <= maxWidth) return line;
        String s = line;
        while (s.length() > 1) {
            s = s.substring(0, s.length() - 1);
            LAYOUT.setText(font, s + "...");
            if (LAYOUT.width <= maxWidth) break;
        }
        // Trimming keeps a cut at a space from leaving a gap before the dots.
        return s.trim() + "...";
    }

    private void drawText(UiViewport v, float a, Color c) {
        String key = text != null ? text : data.value;
        String raw = Texts.translate(key);
        // An empty translation draws nothing and leaves the font scale untouched.
        if (raw.isEmpty()) return;
        BitmapFont font = v.getFont(data.font);
        // The font object is shared, so these base scales are restored on both exits below.
        float baseSX = font.getData().scaleX, baseSY = font.getData().scaleY;
        // apply the element's fontScale on top of the font's own scale
        if (fontScale != 1f) font.getData().setScale(baseSX * fontScale, baseSY * fontScale);
        // Passes the scale that already includes fontScale, so a change in fontScale invalidates
        // wrapText's cache.
        String text = wrapText(font, raw, font.getData().scaleX);
        if (wrapScale != 1f) {
            font.getData().setScale(font.getData().scaleX * wrapScale, font.getData().scaleY * wrapScale);
        }
        int halign = data.textAlignX < 0 ? Align.left : data.textAlignX > 0 ? Align.right : Align.center;

        // re-measure the text height only when the text or its layout inputs change
        if (!text.equals(cachedText) || font != cachedFont || width != cachedWidth || fitToBox != cachedFit || fontScale * wrapScale != cachedScale) {
            LAYOUT.setText(font, text, c, width, halign, fitToBox);
            cachedText = text;
            cachedFont = font;
            cachedWidth = width;
            cachedFit = fitToBox;
            cachedScale = fontScale * wrapScale;
            cachedHeight = LAYOUT.height;
        }

        float textHeight = cachedHeight;
        // Vertical alignment of the measured text block within the box, in y-down space; worldTy
        // flips it for the batch.
        float ty = data.textAlignY < 0 ? posY
            : data.textAlignY > 0 ? posY + height - textHeight
            : posY + (height - textHeight) / 2f;

        float worldTy = v.worldHeight - ty;
        // Markup text takes its own path, which ignores fitToBox wrapping and lays out runs on one
        // measured line.
        if (palette != null && text.indexOf('<') >= 0) {
            drawMarkupText(v, font, text, worldTy, halign, a, c);
            if (fontScale != 1f || wrapScale != 1f) font.getData().setScale(baseSX, baseSY);
            return;
        }
        // The shadow is drawn first so the main text covers it; it uses the shadow's RGB with the
        // text's alpha.
        if (data.textShadow) {
            Color sc = data.shadowColor;
            font.setColor(sc.r, sc.g, sc.b, a);
            font.draw(v.batch, text, posX + data.shadowOffsetX, worldTy - data.shadowOffsetY, width, halign, fitToBox);
        }
        font.setColor(c.r, c.g, c.b, a);
        font.draw(v.batch, text, posX, worldTy, width, halign, fitToBox);
        if (fontScale != 1f || wrapScale != 1f) font.getData().setScale(baseSX, baseSY);
    }

    //region Markup text (<n> color tags)

    private String lastMarkupText;
    private BitmapFont lastMarkupFont;
    private float lastMarkupScaleX;
    private float markupWidth;
    private String[] markupLines;
    private float[] lineOffsets;
    private int[] lineColors;

    private void drawMarkupText(UiViewport v, BitmapFont font, String text, float worldTy, int halign, float a, Color base) {
        // Runs are re-measured only when the text, font or horizontal scale changes.
        if (!text.equals(lastMarkupText) || font != lastMarkupFont || font.getData().scaleX != lastMarkupScaleX) {
            layoutMarkup(font, text);
        }
        // The whole line is aligned by its total width, and each run is placed at its measured
        // offset from that start.
        float startX = halign == Align.left ? posX
            : halign == Align.right ? posX + width - markupWidth
            : posX + (width - markupWidth) / 2f;

        boolean shadow = data.textShadow;
        // Pass 0 draws the shadow for all runs and pass 1 the colored text; without a shadow the
        // loop starts at pass 1.
        for (int pass = shadow ? 0 : 1; pass < 2; pass++) {
            for (int i = 0; i < markupLines.length; i++) {
                float x = startX + lineOffsets[i];
                if (pass == 0) {
                    font.setColor(data.shadowColor.r, data.shadowColor.g, data.shadowColor.b, a);
                    font.draw(v.batch, markupLines[i], x + data.shadowOffsetX, worldTy - data.shadowOffsetY);
                } else {
                    int idx = lineColors[i];
                    // Index 0, out-of-range indexes and null entries fall back to the base color.
                    Color c = idx > 0 && idx < palette.length && palette[idx] != null ? palette[idx] : base;
                    font.setColor(c.r, c.g, c.b, a);
                    font.draw(v.batch, markupLines[i], x, worldTy);
                }
            }
        }
    }

    private void layoutMarkup(BitmapFont font, String raw) {
        // split the text into runs of one color and measure each run's x offset
        StringBuilder visible = new StringBuilder();
        IntArray starts = new IntArray();
        IntArray lineColorIdx = new IntArray();

        // Text before any tag uses color 0, the base color.
        int color = 0;
        for (int p = 0; p < raw.length(); p++) {
            char ch = raw.charAt(p);
            int gt = ch == '<' ? raw.indexOf('>', p) : -1;
            if (gt > p + 1 && gt <= p + 3 && isDigitRange(raw, p + 1, gt)) {
                // At most two digits, so the parse cannot overflow.
                color = Integer.parseInt(raw.substring(p + 1, gt));
                p = gt;
                continue;
            }
            // A new run starts only when visible text follows a color change; back-to-back tags
            // and repeats of the current color create no empty run.
            if (starts.isEmpty() || lineColorIdx.peek() != color) {
                starts.add(visible.length());
                lineColorIdx.add(color);
            }
            visible.append(ch);
        }
        String plain = visible.toString();

        markupLines = new String[starts.size];
        lineOffsets = new float[starts.size];
        lineColors = lineColorIdx.toArray();
        for (int i = 0; i < starts.size; i++) {
            int s = starts.get(i);
            int e = i + 1 < starts.size ? starts.get(i + 1) : plain.length();
            markupLines[i] = plain.substring(s, e);
            // For "<1>ab<2>cd": plain text "abcd", run starts [0, 2], colors [1, 2], and offsets
            // [0, width of "ab"].
            lineOffsets[i] = measureWidth(font, plain.substring(0, s));
        }
        markupWidth = measureWidth(font, plain);

        lastMarkupText = raw;
        lastMarkupFont = font;
        lastMarkupScaleX = font.getData().scaleX;
    }

    /**
     * An empty range counts as all digits; callers ensure at least one character.
     */
    private static boolean isDigitRange(String s, int from, int to) {
        for (int i = from; i < to; i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }

    // measures with a trailing "A" so trailing spaces count, then subtracts the width
    // of "A" alone
    private static float measureWidth(BitmapFont font, String s) {
        // An empty prefix is the first run's offset and measures as zero without layout work.
        if (s.isEmpty()) return 0f;
        LAYOUT.setText(font, s + "A");
        float withText = LAYOUT.width;
        LAYOUT.setText(font, "A");
        return withText - LAYOUT.width;
    }

    //endregion

    /** Hit-test in layout space; returns the topmost clickable widget at the point, this one included. */
    public Widget hitTest(float wx, float wy) {
        // Invisible subtrees are skipped, and a clipping widget rejects points outside its box
        // even for children that extend past it.
        if (!visible) return null;
        if (clip && !containsPoint(wx, wy)) return null;

        // Walks children last to first, because later children are drawn on top and should win the
        // hit.
        for (int i = children.size - 1; i >= 0; i--) {
            Widget hit = children.get(i).hitTest(wx, wy);
            if (hit != null) return hit;
        }
        return isClickable() && containsPoint(wx, wy) ? this : null;
    }
}
