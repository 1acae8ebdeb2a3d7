/*
 * Builds and runs a modal popup on a MenuScreen for editing the crosshair fields of GameState.
 * It offers toggle rows, a six-way style switch, four range sliders, a grid of colour swatches and
 * a reset button, and every one of them writes straight into those static fields. Each edit calls
 * refreshControls, so slider fills, the selected swatch and the dimmed rows always follow the
 * settings, while a painted preview redraws the crosshair each frame. The owner must forward
 * update, onTouchDown, onDrag and onTouchUp, because slider dragging is handled here rather than
 * by the widgets. close saves the settings and removes the popup.
 */
package unnamed;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;

final class CrosshairPopup {
    /**
     * Ties one slider widget to a settings field and to the range [min, max] that the widget's
     * full width maps onto.
     */
    private static final class SliderBinding {
        Widget control; // "Option/Slider" widget; its "Slider" child shows the fill

        float min;
        float max;
        Consumer<Float> setter;
        Supplier<Float> getter;
    }

    private final MenuScreen menu;
    private final Widget popup;
    /**
     * Sliders registered by makeSliderRow. onTouchDown hit-tests them in insertion order, and
     * refreshControls updates each fill.
     */
    private final Array<SliderBinding> sliders = new Array<>();
    /**
     * Swatch widgets indexed by colour number, so position i corresponds to
     * GameState.xhairColor == i.
     */
    private final Array<Widget> swatches = new Array<>();
    /**
     * Rows kept so that refreshControls can dim them for styles where they have no effect.
     */
    private Widget thicknessRow;
    private Widget outlineRow;
    private Widget spreadRow;
    /**
     * The slider being dragged between onTouchDown and onTouchUp; null when no drag is in
     * progress.
     */
    private SliderBinding activeSlider;
    /**
     * Seconds accumulated by update; this drives the pulsing gap in the preview.
     */
    private float elapsed;

    /**
     * Label and control columns for the style switch, the sliders and the swatches.
     */
    private static final float LEFT_COLUMN_X = 340f;
    private static final float RIGHT_COLUMN_X = 485f;

    /**
     * Label and control columns for the toggle rows under the preview.
     */
    private static final float LABEL_X = 12f;
    private static final float CONTROL_X = 150f;

    /**
     * Builds the whole popup at once. refreshControls runs at the end, after every slider, swatch
     * and dimmed row exists. deferredUpdates is already set when the toggle rows are made, because
     * field initializers run before the constructor body even though that field is declared
     * further down.
     */
    CrosshairPopup(MenuScreen menu) {
        this.menu = menu;
        popup = menu.openPopup(new String[]{"Option/BG", "Option/Popup"});
        // The second child of the opened popup is taken as the dialog that holds all the controls.
        Widget dialog = popup.children.get(1);
        dialog.setChildText("Title", Localizer2.pick("PERSONALIZAR MIRA", "CUSTOMIZE CROSSHAIR"));

        Widget topSeparator = new Widget(MenuScreen.makeDescriptor("Solid", new String[]{
                "type", "Rect", "width", "684", "height", "376", "color", "2a2e33"}));
        topSeparator.setOffset(  2f, 32f);
        topSeparator.parent = dialog;
        // Inserted at index 1 rather than appended, so it sits right after the dialog's first
        // child and ahead of every control added later.
        dialog.children.insert(1, topSeparator);

        menu.setAction(menu.addWidget("Option/Close", dialog), this::close);

        Widget preview = dialog.addChild(new Widget(MenuScreen.makeDescriptor("Preview", new String[]{
                "width", "310", "height", "214"})));
        preview.setOffset(20f, 44f);
        // The preview has no descriptor type; everything it shows comes from drawPreview.
        preview.painter = this::drawPreview;
        Widget previewLabel = dialog.addChild(new Widget(MenuScreen.makeDescriptor("PreviewHint", new String[]{
                "type", "Text", "font", "Myriad", "color", "9B9B9B",
                "width", "310", "height", "20", "textAlignX", "Center", "textAlignY", "Middle"})));
        previewLabel.setOffset(20f, 260f);
        previewLabel.fontScale = 0.8f;
        previewLabel.text = Localizer2.pick("Prévia ampliada. Só visual: não muda a precisão da arma.",
                "Zoomed preview. Visual only: accuracy is not affected.");

        // Toggle rows are stacked 38 units apart. The returned row is kept only where
        // refreshControls must dim it.
        makeToggleRow(dialog, LABEL_X, CONTROL_X, 296f, Localizer2.pick("PONTO", "DOT"), () -> GameState.xhairDot, v -> GameState.xhairDot = v);
        outlineRow = makeToggleRow(dialog, LABEL_X, CONTROL_X, 334f, Localizer2.pick("CONTORNO", "OUTLINE"), () -> GameState.xhairOutline, v -> GameState.xhairOutline = v);
        spreadRow = makeToggleRow(dialog, LABEL_X, CONTROL_X, 372f, Localizer2.pick("ABRE AO ATIRAR", "SPREAD"), () -> GameState.xhairDynamic, v -> GameState.xhairDynamic = v);

        makeLabel(dialog, LEFT_COLUMN_X, 48f, Localizer2.pick("FORMATO", "STYLE"));
        makeSwitch(dialog, RIGHT_COLUMN_X, 48f, s -> {
            // Adding 6 before the modulo keeps the result in 0..5 when stepping left: style 0 with
            // s = -1 gives (0 - 1 + 6) % 6 = 5.
            GameState.xhairStyle = (GameState.xhairStyle + s + 6) % 6;
            refreshControls();
            return MarkerRenderer.shapeLabel(GameState.xhairStyle);
        }).text = MarkerRenderer.shapeLabel(GameState.xhairStyle);

        // Slider rows sit 42 units apart. Each range is what the full slider width covers; size,
        // for example, runs from 0.5 at the left edge to 2 at the right.
        makeSliderRow(dialog, 90, Localizer2.pick("TAMANHO", "SIZE"), 0.5f, 2f, () -> GameState.xhairSize, v -> GameState.xhairSize = v);
        thicknessRow = makeSliderRow(dialog, 132,  Localizer2.pick("ESPESSURA", "THICKNESS"), 0.75f, 4f, () -> GameState.xhairThickness, v -> GameState.xhairThickness = v);
        makeSliderRow(dialog, 174, Localizer2.pick("ABERTURA", "GAP"),  0f, 2.5f, () -> GameState.xhairGap, v -> GameState.xhairGap = v);
        makeSliderRow(dialog, 216, Localizer2.pick("OPACIDADE", "OPACITY"), 0.25f, 1f, () -> GameState.xhairOpacity, v -> GameState.xhairOpacity = v);

        makeLabel(dialog, LEFT_COLUMN_X, 262f, Localizer2.pick("COR", "COLOR"));
        for (int i = 0; i < MarkerRenderer.COLOR_HEX.length; i++) {
            final int color = i;
            // Four swatches per row, spaced 43 apart horizontally and 38 vertically: swatch 5
            // lands at x = 485 + 43 = 528, y = 256 + 38 = 294.
            float x = RIGHT_COLUMN_X + (i % 4) * 43f;
            float y = 256f + (i / 4) * 38f;
            Widget swatch = dialog.addChild(new Widget(MenuScreen.makeDescriptor("Swatch" + i, new String[]{
                    "width", "34", "height", "32"})));
            swatch.setOffset(x, y);
            // The "Selected" rectangle fills the whole cell and the inner colour is inset by 3, so
            // when visible the rectangle shows as a border.
            swatch.addChild(new Widget(MenuScreen.makeDescriptor("Selected", new String[]{
                    "type", "Rect", "width", "34", "height", "32", "color", "f47513"})));
            swatch.addChild(new Widget(MenuScreen.makeDescriptor("Inner", new String[]{
                    "type", "Rect", "width", "28", "height", "26",
                    "paddingX", "3", "paddingY", "3", "color", MarkerRenderer.COLOR_HEX[i],
                    "opacityHover", "70"}))).color = MarkerRenderer.colorAt(i);
            // color is a per-iteration copy of i, so each swatch's action stores its own index.
            menu.setAction(swatch, () -> {
                GameState.xhairColor = color;
                refreshControls();
            });
            swatches.add(swatch);
        }

        Widget restore = menu.setAction(menu.addWidget("Option/CustomLayout", dialog), () -> {
            MarkerRenderer.resetSettings();
            menu.playSound("sfx_menu_confirm");
            // Uses refreshAll rather than refreshControls, because a reset also changes the toggle
            // and style texts, which refreshControls does not touch.
            refreshAll();
        });
        restore.setOffset(485f, 340f);
        restore.setChildText("Title", Localizer2.pick("PADRÃO", "DEFAULT"));

        refreshControls();
    }

    private Widget makeLabel(Widget parent, float x, float y, String text) {
        Widget label = parent.addChild(new Widget(MenuScreen.makeDescriptor("Label", new String[]{
                "type", "Text", "font", "Arial", "color", "ffffff",
                "width", "130", "height", "30", "textAlignX", "Right", "textAlignY", "Top"})));
        label.setOffset(x, y);
        label.text = text;
        label.fontScale = 0.85f;
        return label;
    }

    /**
     * Returns the value text widget. Each arrow calls action with -1 or +1 and shows the string it
     * returns. The row is raised by 8 to line up with the label at the same y.
     */
    private Widget makeSwitch(Widget parent, float x, float y, IntFunction<String> action) {
        Widget row = menu.addWidget("Option/SwitchControl", parent);
        row.setOffset(x, y - 8f);
        Widget value = menu.addWidget("Option/SwitchValue", row).findChild("Value");
        menu.setAction(menu.addWidget("Option/SwitchLeft", row), () -> value.text = action.apply(-1));
        menu.setAction(menu.addWidget("Option/SwitchRight", row), () -> value.text = action.apply(1));
        return value;
    }

    private Widget makeToggleRow(Widget parent, float labelX, float controlX, float y,
                                 String label, BooleanSupplier getter, Consumer<Boolean> setter) {
        Widget row = parent.addChild(new Widget(MenuScreen.makeRootDescriptor("Row")));
        makeLabel(row, labelX, y, label);
        // The step direction is ignored: both arrows flip the boolean, and the text is then read
        // back through the getter.
        Widget value = makeSwitch(row, controlX, y, delta -> {
            setter.accept(!getter.getAsBoolean());
            return yesNoText(getter.getAsBoolean());
        });
        // Sets the starting text; the same refresh is also queued so that a reset can re-sync it
        // later.
        value.text = yesNoText(getter.getAsBoolean());
        // updated in refreshAll()
        deferredUpdates.add(() -> value.text = yesNoText(getter.getAsBoolean()));
        return row;
    }

    /**
     * Text refreshers queued by makeToggleRow and run only by refreshAll.
     */
    private final Array<Runnable> deferredUpdates = new Array<>();

    private static String yesNoText(boolean value) {
        return Texts.translate(value ? "TXT_YES" : "TXT_NO");
    }

    /**
     * The row pairs a right-aligned label with an "Option/Slider" control. The control's fill is
     * not set here; it is set on the next refreshControls.
     */
    private Widget makeSliderRow(Widget parent, float y, String label, float min, float max,
                                 Supplier<Float> getter, Consumer<Float> setter) {
        Widget row = parent.addChild(new Widget(MenuScreen.makeRootDescriptor("Row")));
        makeLabel(row, LEFT_COLUMN_X, y, label);

        Widget control = menu.addWidget("Option/Slider", row);
        control.setOffset(RIGHT_COLUMN_X, y - 8f);

        SliderBinding slider = new SliderBinding();
        slider.control = control;
        slider.min = min;
        slider.max = max;
        slider.getter = getter;
        slider.setter = setter;
        // Registration order is the hit-test order used by onTouchDown.
        sliders.add(slider);
        return row;
    }

    private void refreshAll() {
        for (Runnable update : deferredUpdates) update.run();
        // Only the dialog's direct children are searched. The toggle switches live inside Row
        // widgets, so the first match here is the style switch.
        for (Widget child : popup.children.get(1).children) {
            if (child.data.id.equals("Option/SwitchControl")) {
                child.findDescendant("Value").text = MarkerRenderer.shapeLabel(GameState.xhairStyle);
                break;
            }
        }
        refreshControls();
    }

    private static final float DEFAULT_SCALE = 2.5f;

    /**
     * Progress is (value - min) / (max - min), clamped to 0..1: a size of 1.25 in 0.5..2 gives
     * 0.75 / 1.5 = 0.5. Controls without a "Slider" child are skipped.
     */
    private void refreshControls() {
        for (SliderBinding slider : sliders) {
            Widget foreground = slider.control.findChild("Slider");
            if (foreground != null) {
                foreground.scale = MathUtils.clamp((slider.getter.get().floatValue() - slider.min) / (slider.max - slider.min), 0f, 1f);
            }
        }
        for (int i = 0; i < swatches.size; i++) {
            swatches.get(i).findChild("Selected").visible = (i == GameState.xhairColor);
        }
        // Style 0 dims the thickness and outline rows, and style 4 dims the spread row, to 0.35
        // alpha. The rows only fade and still respond to input.
        boolean hasCrossHairs = GameState.xhairStyle != 0;
        thicknessRow.alpha = hasCrossHairs ? 1f : 0.35f;
        outlineRow.alpha = hasCrossHairs ? 1f : 0.35f;
        spreadRow.alpha = GameState.xhairStyle == 4 ? 0.35f : 1f;
    }

    private void drawPreview(UiViewport view, Widget self, float opacity) {
        float x = self.posX;
        float width = self.width;
        float height = self.height;
        // Widget positions are measured from the top while the batch draws from the bottom, so y
        // is flipped against the viewport height.
        float y = view.worldHeight - self.posY - height;
        SpriteBatch batch = view.batch;
        batch.setColor(0.72f, 0.74f, 0.76f, opacity);
        // The backdrop is a light left half and a dark right half, with a third colour band across
        // the bottom 22% of the height.
        batch.draw(view.whiteRegion, x, y, width / 2f, height);

        batch.setColor(0.13f, 0.14f, 0.15f, opacity);
        batch.draw(view.whiteRegion, x + width / 2f, y, width / 2f, height);
        batch.setColor(0.36f, 0.31f, 0.24f, opacity);
        batch.draw(view.whiteRegion, x, y, width, height * 0.22f);
        // With spread enabled the gap pulses over time.
        float recoil = GameState.xhairDynamic ? Math.max(0f, MathUtils.sin(elapsed * 2.6f)) : 0f;
        // recoil stays in 0..1, so the gap runs from 6 * 0.8 = 4.8 up to 20 * 0.8 = 16. Negative
        // sine values clamp to 0, which leaves a rest period in each cycle.
        float gap = (6f + 14f * recoil) * 0.8f;
        SpriteSheet sprites = view.getSprite("GameUI");
        // Without the GameUI sheet the scale is 1 and drawMarker receives a null sheet.
        float scale = sprites == null ? 1f : sprites.scale * 0.8f;
        float centerX = x + width / 2f;
        float centerY = y + height / 2f;
        // Clips to the widget bounds, in the same top-based coordinates as posX and posY, so a
        // large or widely spread marker stays inside the preview.
        view.pushScissor(self.posX, self.posY, width, height);
        MarkerRenderer.drawMarker(batch, sprites, view.whiteRegion, centerX, centerY, scale, gap, false, DEFAULT_SCALE);
        view.popScissor();
        // Resets the batch tint so later drawing is not coloured by the last setColor.
        batch.setColor(Color.WHITE);
    }

    void update(float delta) {
        elapsed += delta;
    }

    boolean isOpen() {
        return menu.isTopPopup(popup);
    }

    /**
     * Touches are handled only while this popup is on top. A hit on a slider starts a drag and
     * applies the touched value at once; a miss returns false so the caller can pass the event on.
     */
    boolean onTouchDown(float x, float y) {
        if (!isOpen()) return false;
        for (SliderBinding slider : sliders) {
            if (slider.control.containsPoint(x, y)) {
                activeSlider = slider;
                onDrag(x);
                return true;
            }
        }
        return false;
    }

    boolean onDrag(float x) {
        if (activeSlider == null) {
            return false;
        }
        SliderBinding slider = activeSlider;
        // The touch position across the control's width becomes 0..1. On the gap slider (0..2.5),
        // a touch three quarters across sets 2.5 * 0.75 = 1.875; touches past either end clamp to
        // min or max.
        float factor = MathUtils.clamp((x - slider.control.posX) / slider.control.width, 0f, 1f);
        slider.setter.accept(slider.min + (slider.max - slider.min) * factor);
        refreshControls();
        return true;
    }

    /**
     * Returns true only when a drag was active, so a release counts as consumed only when it ends
     * one.
     */
    boolean onTouchUp() {
        if (activeSlider == null) {
            return false;
        }
        activeSlider = null;
        return true;
    }

    /**
     * Settings are saved before the popup closes. Clearing activeSlider stops any drag still in
     * progress from writing further values.
     */
    void close() {
        GameState.save();
        activeSlider = null;
        menu.playSound("sfx_menu_back_popup");
        menu.closePopup(popup, null);
        menu.clearOverlay(this);
    }
}
