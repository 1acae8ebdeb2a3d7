/*
 * Draws a configurable crosshair and names its shapes, reading every option from the static fields
 * in GameState. drawMarker picks one of two paths: the NONE style stamps the atlas focus sprites
 * from a SpriteSheet, and every other style builds arms, a ring and a centre dot out of one
 * stretched pixel region. An optional black outline is drawn first, slightly inflated, so the
 * coloured pass covers all of it except a thin border. Two static scratch colours are overwritten
 * on every call, so calls must not overlap.
 */
package unnamed;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;

/**
 * Crosshair shapes, colours and drawing, shared by every place that shows the crosshair.
 */
public final class MarkerRenderer {
    private MarkerRenderer() {
    }

    /**
     * Style ids kept in GameState.xhairStyle; drawMarker clamps any stored value into 0..5 before
     * using it.
     */
    public static final int NONE = 0, CROSS = 1, T_SHAPE = 2, CIRCLE = 3, DOT = 4, X_SHAPE = 5;
    public static final int ORIGINAL = 6;

    /** Crosshair name shown to the user in the option cycle. */
    public static String shapeLabel(int style) {
        // NONE and any value with no case of its own fall through to "ORIGINAL"; T and X read the
        // same in both languages.
        switch (style) {
            case CROSS:
                return Localizer2.pick("CRUZ", "CROSS");
            case T_SHAPE:
                return "T";
            case CIRCLE:
                return Localizer2.pick("C\u00cdRCULO", "CIRCLE");
            case DOT:
                return Localizer2.pick("PONTO", "DOT");
            case X_SHAPE:
                return "X";
            case NONE:
            default:
                return "ORIGINAL";
        }
    }

    public static final String[] COLOR_HEX = {
            "ffffff", "00ffff", "00ff00", "b4ff00", "ff2020", "ffff00", "ff9000", "ff4fd8"};
    /** COLOR_HEX index of #ff2020, used as the highlight colour. */
    public static final int DOT_INDEX = 4;

    public static final float DEFAULT_SCALE = 1f, LARGE_SCALE = 1.5f, DEFAULT_ALPHA = 1f;

    public static final float DEFAULT_WIDTH = 1f, HALF_SIZE = 0.5f, DOUBLE_SIZE = 2f;
    public static final float MIN_SIZE = 0.75f, MAX_SIZE = 4f, ZERO = 0f, MAX_GAP = 2.5f;
    public static final float MIN_ALPHA = 0.25f, UNIT = 1f;

    /**
     * Out-of-range indices are clamped rather than rejected, so 9 gives entry 7 and -1 gives entry
     * 0; a new Color is parsed on every call.
     */
    public static Color colorAt(int idx) {
        return Color.valueOf(COLOR_HEX[MathUtils.clamp(idx, 0, COLOR_HEX.length - 1)]);
    }

    /** Defaults of the crosshair options. */
    public static void resetSettings() {
        GameState.xhairStyle = NONE;
        GameState.xhairColor = 0;
        GameState.xhairSize = 1f;
        GameState.xhairThickness = 1.5f;
        GameState.xhairGap = 1f;
        GameState.xhairOpacity = 1f;
        GameState.xhairDot = true;
        GameState.xhairOutline = false;
        GameState.xhairDynamic = true;
    }
    private static final float ARM_LENGTH = 7f, OUTLINE_GAP_RATIO = 0.8f;
    private static final Color TEMP_COLOR = new Color(), OUTLINE_COLOR = new Color();

    /** Draws the crosshair centred at ({@code cx},{@code cy}) with a scale factor of 1. */
    public static void drawMarker(SpriteBatch batch, SpriteSheet sheet, TextureRegion pixel,
                                  float cx, float cy, float baseSize, float gap, boolean cursorMode) {
        drawMarker(batch, sheet, pixel, cx, cy, baseSize, gap, cursorMode, 1f);
    }

    /** Draws the crosshair centred at ({@code cx},{@code cy}). {@code baseSize} scales the shape,
     * {@code gap} is the centre gap (multiplied by {@code GameState.xhairGap}), {@code cursorMode}
     * switches to the highlight colour and {@code gf} multiplies every magnitude. */
    public static void drawMarker(SpriteBatch batch, SpriteSheet sheet, TextureRegion pixel,
                                  float cx, float cy, float baseSize, float gap, boolean cursorMode,
                                  float gf) {
        // TEMP_COLOR is a shared scratch object, so the colour built here is overwritten by the
        // next drawMarker call.
        Color color = TEMP_COLOR.set(colorAt(GameState.xhairColor));
        if (cursorMode) {
            // In cursor mode the highlight red is used, unless the player already chose red, in
            // which case white keeps the cursor distinct from the normal crosshair.
            color.set(GameState.xhairColor == DOT_INDEX ? Color.WHITE : colorAt(DOT_INDEX));
        }
        float opacity = MathUtils.clamp(GameState.xhairOpacity, 0.25f, 1f);
        float size = MathUtils.clamp(GameState.xhairSize, 0.5f, 2f);
        // The gap setting is clamped to 0..2.5 and the product is never negative; for example gap
        // 4, xhairGap 1 and gf 2 give armGap 8.
        float armGap = Math.max(0f, gap * MathUtils.clamp(GameState.xhairGap, 0f, 2.5f)) * gf;
        float length = baseSize * gf;
        int style = MathUtils.clamp(GameState.xhairStyle, 0, 5);

        if (style == NONE) { // ORIGINAL: engine's focus sprites
            // Without a sheet the original style has nothing to draw, so nothing is drawn.
            if (sheet == null) return;
            // Atlas frames are scaled by baseSize, gf and the size option together, and each part
            // is pushed outward from the centre by armGap.
            float scale = length * size;
            batch.setColor(color.r, color.g, color.b, opacity);
            drawAtlasPart(batch, sheet, "F_INGAME_FOCUS_1", cx - armGap, cy, scale); // left
            drawAtlasPart(batch, sheet, "F_INGAME_FOCUS_3", cx + armGap, cy, scale); // right
            drawAtlasPart(batch, sheet, "F_INGAME_FOCUS_2", cx, cy + armGap, scale); // top
            drawAtlasPart(batch, sheet, "F_INGAME_FOCUS_4", cx, cy - armGap, scale); // bottom
            if (GameState.xhairDot) drawAtlasPart(batch, sheet, "F_INGAME_FOCUS_DOT", cx, cy, scale);
            return;
        }

        float thickness = MathUtils.clamp(GameState.xhairThickness, 0.75f, 4f) * gf;
        float arm = ARM_LENGTH * size * gf;
        // Arms begin one gf unit past the gap, so even with armGap 0 they never touch the centre
        // dot's origin.
        float armStart = armGap + gf; // starts after the centre gap
        boolean outline = GameState.xhairOutline;
        boolean dot = GameState.xhairDot || style == DOT;
        // The dot is at least 1.5 gf wide and at least as thick as the arms; the DOT style
        // enlarges it by 1.6 times the size option, so gf 1, thickness 1.5 and size 1 give 2.4.
        float dotSize = Math.max(1.5f * gf, thickness) * (style == DOT ? 1.6f * size : 1f);

        // TWO passes: first the (optional) black outline, underneath; then the colour itself
        OUTLINE_COLOR.set(0f, 0f, 0f, opacity * 0.85f);
        // When outline is off the loop starts at pass 1 and draws only the coloured shapes.
        for (int pass = outline ? 0 : 1; pass < 2; pass++) {
            boolean isOutline = pass == 0;
            // The outline grows each shape by inflate on every side: arms start inflate earlier,
            // run 2*inflate longer and are 2*inflate thicker, so the colour pass leaves an even
            // 0.8 gf black border.
            float inflate = isOutline ? OUTLINE_GAP_RATIO * gf : 0f; // extra margin for the outline
            if (isOutline) batch.setColor(OUTLINE_COLOR);
            else batch.setColor(color.r, color.g, color.b, opacity);
            switch (style) {
                case CROSS:
                    for (int i = 0; i < 4; i++)
                        drawArm(batch, pixel, cx, cy, armStart - inflate, arm + 2 * inflate, thickness + 2 * inflate, i * 90f);
                    break;
                case T_SHAPE:
                    // Right, left and downward arms only; libGDX rotates counter-clockwise, so 270
                    // degrees points down and the top arm is left out.
                    drawArm(batch, pixel, cx, cy, armStart - inflate, arm + 2 * inflate, thickness + 2 * inflate, 0f);
                    drawArm(batch, pixel, cx, cy, armStart - inflate, arm + 2 * inflate, thickness + 2 * inflate, 180f);
                    drawArm(batch, pixel, cx, cy, armStart - inflate, arm + 2 * inflate, thickness + 2 * inflate, 270f);
                    break;
                case CIRCLE: {
                    // The ring sits halfway along an arm's length and never closer than 2.5 gf
                    // plus that half; armStart 3 and arm 7 give radius 3 + 3.5 = 6.5. The outline
                    // ring keeps the same radius and is only thicker.
                    float radius = Math.max(armStart, 2.5f * gf) + arm * 0.5f;
                    drawRing(batch, pixel, cx, cy, radius, thickness + 2 * inflate);
                    break;
                }
                case X_SHAPE:
                    for (int i = 0; i < 4; i++)
                        drawArm(batch, pixel, cx, cy, armStart - inflate, arm + 2 * inflate, thickness + 2 * inflate, 45f + i * 90f);
                    break;
                default: // DOT: dot only
                    break;
            }
            // The dot is a square centred on (cx,cy), drawn after the arms in each pass.
            if (dot) {
                float d = dotSize + 2 * inflate;
                batch.draw(pixel, cx - d / 2f, cy - d / 2f, d, d);
            }
        }
    }

    /** Rectangle (length x thickness) radiating from the centre, rotated by {@code angle}. */
    private static void drawArm(SpriteBatch batch, TextureRegion pixel, float cx, float cy,
                                float start, float length, float thickness, float angle) {
        // The rectangle's lower-left corner sits at (cx+start, cy-thickness/2) and its origin is
        // offset by (-start, thickness/2), which is exactly the crosshair centre, so the rotation
        // swings the bar around (cx,cy); angle 0 points right.
        batch.draw(pixel, cx + start, cy - thickness / 2f, -start, thickness / 2f,
                length, thickness, 1f, 1f, angle);
    }

    /** Ring approximated by small stamps around the circumference. */
    private static void drawRing(SpriteBatch batch, TextureRegion pixel, float cx, float cy,
                                 float radius, float thickness) {
        int segments = 40;
        // Each stamp is one fortieth of the circumference plus 0.6 of overlap so neighbouring
        // stamps leave no gaps; radius 6.5 gives about 1.02 + 0.6 = 1.62.
        float chord = 2f * MathUtils.PI * radius / segments + 0.6f;
        for (int i = 0; i < segments; i++) {
            float angle = i * 360f / segments;
            float x = cx + radius * MathUtils.cosDeg(angle) - chord / 2f;
            float y = cy + radius * MathUtils.sinDeg(angle) - thickness / 2f;
            // Each stamp is centred on its point of the circle and turned 90 degrees past the
            // radius angle so it lies along the tangent.
            batch.draw(pixel, x, y, chord / 2f, thickness / 2f, chord, thickness, 1f, 1f, angle + 90f);
        }
    }

    private static void drawAtlasPart(SpriteBatch batch, SpriteSheet sheet, String group,
                                      float cx, float cy, float scale) {
        SpriteSheet.FrameGroup frames = sheet.findGroup(group);
        // A group missing from the sheet draws nothing instead of failing.
        if (frames == null) return;
        for (SpriteSheet.Frame frame : frames.frames) {
            float width = frame.region.getRegionWidth(), height = frame.region.getRegionHeight();
            // Frame offsets are measured downward from the anchor; negating offsetY plus height
            // turns them into the bottom-left corner in y-up space, so offsetY -3 and height 6
            // give offY -3.
            float offX = frame.offsetX, offY = -(frame.offsetY + height); // engine-space -> new origin
            batch.draw(frame.region, cx + offX * scale, cy + offY * scale, width * scale, height * scale);
        }
    }
}
