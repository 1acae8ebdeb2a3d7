/*
 * Builds a scene2d Skin entirely in code. A 1x1 white texture is created once, and every
 * background, knob and selection drawable is a tinted view of it. Three bitmap fonts are loaded
 * through loadFont, which falls back to a built-in font. Fonts and drawables are then combined
 * into the default styles for labels, buttons, text fields, lists, scroll panes, select boxes,
 * sliders, check boxes and windows. Every call returns a new Skin that owns its texture and fonts,
 * and disposing the Skin disposes them too.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * Cria a pele de UI. Os desenhos sao gerados em codigo,
 * entao nao precisa de nenhum arquivo .json/.atlas alem das fontes.
 */
public final class UiTheme {
    /** Cor de destaque. */
    public static final Color ACCENT_COLOR = Color.valueOf("e8a33a");

    /**
     * Translucent panel colour: an alpha of 0.82 lets the scene behind show through. It is used
     * for the "panel" drawable and for the window background.
     */
    public static final Color PANEL_COLOR = new Color(0.05f, 0.05f, 0.07f, 0.82f);

    /** Arquivos de fonte em gwm/2D/Font/: corpo, detalhes e titulos. */
    public static final String[] FONT_FILES = { "M_Arial_22B.fnt", "M_Arial_19.fnt", "M_Roboto_67B.fnt" };

    /**
     * Private constructor: the class only exposes static helpers and is never instantiated.
     */
    private UiTheme() {
    }

    /**
     * Skin entries are keyed by name and type together, so "default" or "white" can hold a font, a
     * style and a drawable at the same time without clashing. Nothing is cached: each call builds
     * a new texture and new fonts.
     */
    public static Skin createSkin() {
        Skin skin = new Skin();

        // Textura branca lisa da qual todos os drawables baseados em cores sao derivados.
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        // The single pixel is filled with opaque white so that tinting it later reproduces the
        // tint colour exactly.
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        Texture whiteTexture = new Texture(pixmap);
        // The pixmap can be disposed right after the Texture is built because its pixels have
        // already been uploaded. The texture itself stays alive and is handed to the skin.
        pixmap.dispose();
        skin.add("white", whiteTexture);

        TextureRegion whiteRegion = new TextureRegion(whiteTexture);
        // The region covers the whole 1x1 texture and is shared by every tinted drawable below, so
        // all of them draw from one texture.
        skin.add("white", whiteRegion);

        // Fontes carregadas de gwm/2D/Font/.
        // Fallback para fonte generica se o arquivo nao existir.
        BitmapFont base = loadFont(FONT_FILES[0], 1f);    // Arial maior -> corpo
        BitmapFont small = loadFont(FONT_FILES[1], 1f);   // Arial medio -> detalhes
        BitmapFont title = loadFont(FONT_FILES[2], 1f);   // Roboto -> titulos
        // Fonts use the same names as the label styles below, so the "small" font and the "small"
        // LabelStyle match.
        skin.add("default", base);
        skin.add("small", small);
        skin.add("title", title);

        // tint returns a new drawable, so each colour below is independent even though all of them
        // share whiteRegion.
        Drawable panel = tintedDrawable(whiteRegion, PANEL_COLOR);
        Drawable button = tintedDrawable(whiteRegion, new Color(0.18f, 0.18f, 0.20f, 0.95f));
        Drawable buttonOver = tintedDrawable(whiteRegion, new Color(0.30f, 0.26f, 0.20f, 0.95f));
        Drawable buttonDown = tintedDrawable(whiteRegion, ACCENT_COLOR);
        Drawable field = tintedDrawable(whiteRegion, new Color(0.10f, 0.10f, 0.12f, 1f));
        Drawable knob = tintedDrawable(whiteRegion, Color.WHITE);
        Drawable selection = tintedDrawable(whiteRegion, new Color(ACCENT_COLOR.r, ACCENT_COLOR.g, ACCENT_COLOR.b, 0.5f));

        skin.add("panel", panel, Drawable.class);
        // A plain white Drawable, stored next to the Texture and TextureRegion of the same name,
        // for code that wants a solid fill it can tint.
        skin.add("white", tintedDrawable(whiteRegion, Color.WHITE), Drawable.class);

        // The insets become padding around button text and field content. All three button states
        // get the same values, so the label does not shift when the state changes.
        setBorderSize(button, 18, 10);
        setBorderSize(buttonOver, 18, 10);
        setBorderSize(buttonDown, 18, 10);
        setBorderSize(field, 10, 6);

        skin.add("default", new Label.LabelStyle(base, Color.WHITE));
        skin.add("small", new Label.LabelStyle(small, Color.LIGHT_GRAY));
        skin.add("title", new Label.LabelStyle(title, ACCENT_COLOR));

        // The constructor order is up, down, checked, font. The normal drawable doubles as the
        // checked state, and the accent fill appears only while pressed, when the text turns
        // black.
        TextButton.TextButtonStyle textButtonStyle = new TextButton.TextButtonStyle(button, buttonDown, button, base);
        textButtonStyle.over = buttonOver;
        textButtonStyle.fontColor = Color.WHITE;
        textButtonStyle.downFontColor = Color.BLACK;
        textButtonStyle.disabledFontColor = Color.GRAY;
        skin.add("default", textButtonStyle);

        // The white knob drawable is reused as the text cursor, and the half-transparent accent is
        // used as the selection highlight.
        TextField.TextFieldStyle textFieldStyle = new TextField.TextFieldStyle(base, Color.WHITE, knob, selection, field);
        textFieldStyle.messageFontColor = Color.GRAY;
        skin.add("default", textFieldStyle);

        // Selected items use black text on the accent selection; unselected items use white text
        // over the dark field background.
        List.ListStyle listStyle = new List.ListStyle(base, Color.BLACK, Color.WHITE, selection);
        listStyle.background = field;
        skin.add("default", listStyle);

        ScrollPane.ScrollPaneStyle scrollPaneStyle = new ScrollPane.ScrollPaneStyle();
        // Only a vertical knob is set; no track and no horizontal knob are defined.
        scrollPaneStyle.vScrollKnob = tintedDrawable(whiteRegion, ACCENT_COLOR);
        skin.add("default", scrollPaneStyle);

        // The select box reuses the list and scroll pane styles built above, so those must exist
        // before this line.
        skin.add("default", new SelectBox.SelectBoxStyle(base, Color.WHITE, field, scrollPaneStyle, listStyle));

        Drawable sliderBackground = tintedDrawable(whiteRegion, new Color(0.30f, 0.30f, 0.30f, 1f));
        // Minimum sizes are needed here because a 1x1 region would otherwise give a track and a
        // knob one pixel in size.
        sliderBackground.setMinHeight(6);
        Drawable sliderKnob = tintedDrawable(whiteRegion, ACCENT_COLOR);
        sliderKnob.setMinWidth(14);
        sliderKnob.setMinHeight(22);
        // Registered as "default-horizontal", the name a horizontal Slider looks up when no style
        // name is given.
        skin.add("default-horizontal", new Slider.SliderStyle(sliderBackground, sliderKnob));

        Drawable checkboxOff = tintedDrawable(whiteRegion, new Color(0.25f, 0.25f, 0.25f, 1f));
        Drawable checkboxOn = tintedDrawable(whiteRegion, ACCENT_COLOR);
        // Both check box images get the same 22x22 minimum, so the box keeps its size when
        // toggled.
        checkboxOff.setMinWidth(22);
        checkboxOff.setMinHeight(22);
        checkboxOn.setMinWidth(22);
        checkboxOn.setMinHeight(22);
        skin.add("default", new CheckBox.CheckBoxStyle(checkboxOff, checkboxOn, base, Color.WHITE));

        skin.add("default", new Window.WindowStyle(base, Color.WHITE, panel));

        return skin;
    }

    /**
     * Carrega um .fnt de gwm/2D/Font/ e define a escala. Se o arquivo
     * nao existir ou for invalido, usa a fonte generica.
     */
    public static BitmapFont loadFont(String fileName, float scale) {
        // Fonts are read as internal files under gwm/2D/Font/, with fileName appended as given.
        FileHandle file = Gdx.files.internal("gwm/2D/Font/" + fileName);
        BitmapFont font;
        try {
            // A missing file quietly falls back to the built-in font; only a load that throws is
            // logged.
            font = file.exists() ? new BitmapFont(file) : new BitmapFont();
        } catch (Exception e) {
            Gdx.app.error("UiSkin", "Fonte " + fileName + " invalida, usando padrao: " + e.getMessage());
            font = new BitmapFont();
        }
        // The scale is applied to whichever font was produced, including the fallback.
        font.getData().setScale(scale);
        // Arredonda para pixel inteiro para manter nitidez.
        font.setUseIntegerPositions(true);
        return font;
    }

    /**
     * Wraps the region in a new drawable and returns a tinted copy; the shared region is not
     * changed.
     */
    private static Drawable tintedDrawable(TextureRegion region, Color color) {
        return new TextureRegionDrawable(region).tint(color);
    }

    /**
     * Sets symmetric padding: the horizontal value on both left and right, and the vertical value
     * on both top and bottom.
     */
    private static void setBorderSize(Drawable drawable, float horizontal, float vertical) {
        drawable.setLeftWidth(horizontal);
        drawable.setRightWidth(horizontal);
        drawable.setTopHeight(vertical);
        drawable.setBottomHeight(vertical);
    }
}
