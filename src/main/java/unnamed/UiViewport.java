/*
 * Keeps a logical UI coordinate space at least 960 units wide, with its height taken from the
 * screen aspect, and recomputes it on every resize. The camera, the scissor helpers and the
 * pixel-to-unit conversions all read the same worldWidth and worldHeight. offsetY shifts the whole
 * UI vertically, both in getTransform and in the scissor rectangle. Nested clip regions live on a
 * float stack that must be pushed and popped in pairs. The class also owns shared render
 * resources: a white pixel for solid fills, plus sprite sheets and fonts that are cached by name
 * and released together in dispose.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.ArrayList;
import java.util.List;

/** Viewport fixo logico (960 x 540), com area extra de layout em telas largas. */
public class UiViewport implements Disposable {
  public static final float DESIGN_WIDTH = 960.0f;
  public static final float DESIGN_HEIGHT = 540.0f;

  /**
   * Reset by resize to span 0..worldWidth by 0..worldHeight with y pointing up.
   */
  public final OrthographicCamera camera = new OrthographicCamera();
  /** Largura logica usada pelo layout; acompanha a largura da tela. */
  public float worldWidth = DESIGN_WIDTH;
  public float worldHeight = DESIGN_HEIGHT;
  /**
   * Set by resize when the aspect ratio exceeds 1.45, so 16:9 (1.78) counts as wide and 4:3 (1.33)
   * does not.
   */
  public boolean isWide = true;
  /** Altura (pixels) do teclado virtual. */
  public int keyboardHeight;
  /** Deslocamento vertical da UI em unidades logicas. */
  public float offsetY;
  public final SpriteBatch batch = new SpriteBatch();
  private final Matrix4 transform = new Matrix4();
  private final Texture whiteTexture;
  public final TextureRegion whiteRegion;
  public final UiLayoutLoader uiLayout;
  /**
   * Holds null entries for sprites whose file was missing, so a failed lookup is not retried.
   */
  private final ObjectMap<String, SpriteSheet> spriteCache = new ObjectMap<>();
  private final ObjectMap<String, BitmapFont> fontCache = new ObjectMap<>();

  /**
   * Columns are alias, file under gwm/2D/Font/, size the bitmap was generated at, and size to
   * display; getFont scales by the last divided by the third.
   */
  private static final String[][] FONT_TABLE = {
    {"Arial", "H_Arial_36.fnt", "36", "19"},
    {"ArialGlow", "H_ArialGlow_36.fnt", "36", "19"},
    {"ArialBold", "H_Arial_42B.fnt", "42", "22"},
    {"Roboto", "M_Roboto_67B.fnt", "67", "33"},
    {"RobotoGlow", "M_RobotoGlow_67B.fnt", "67", "33"},
    {"Myriad", "M_Myriad_36.fnt", "36", "18"},
  };

  /**
   * Alias and .spr path relative to gwm/.
   */
  private static final String[][] SPRITE_TABLE = {
    {"MenuUI", "2D/Sprite/MenuUI_H.spr"},
    {"Dialog", "2D/Sprite/Dialog_H.spr"},
    {"GameUI", "2D/Sprite/InGameUI_H.spr"},
    {"InGameIcon", "2D/Sprite/InGameUIIcon_H.spr"},
    {"Popup", "2D/Sprite/Popup_H.spr"},
    {"Map", "2D/Sprite/Map_H.spr"},
    {"Character", "2D/Sprite/Character_H.spr"},
    {"RankIcon", "2D/Sprite/RankIcon_M.spr"},
    {"Consumer01", "2D/Sprite/Consumer01_H.spr"},
    {"Flag", "2D/Sprite/Flag.spr"},
  };

  public UiViewport() {
    uiLayout = new UiLayoutLoader(Gdx.files.internal("gwm/Config/UI.xml"));
    // A 1x1 white texture lets solid rectangles be drawn by tinting whiteRegion through the same
    // batch.
    final Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    pixmap.setColor(Color.WHITE);
    pixmap.fill();
    whiteTexture = new Texture(pixmap);
    pixmap.dispose();
    whiteRegion = new TextureRegion(whiteTexture);
    // Sizes the camera at once so conversions work before the first resize callback.
    resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    // Negative heights reported by the observer are clamped to zero.
    Gdx.input.setKeyboardHeightObserver(height -> keyboardHeight = Math.max(0, height));
  }

  public void resize(final int width, final int height) {
    // Zero sizes, such as a minimized window, keep the previous world size and avoid dividing by
    // zero below.
    if (width <= 0 || height <= 0) {
      return;
    }
    worldWidth = computeWorldWidth(width, height);
    // Height follows the screen aspect: 1920x1080 gives 960x540, 2400x1080 gives 1200x540, and
    // 1024x768 gives 960x720.
    worldHeight = worldWidth * height / width;
    isWide = width / (float) height > 1.45f;
    camera.setToOrtho(false, worldWidth, worldHeight);
    camera.update();
  }

  public static float computeWorldWidth(final int width, final int height) {
    // The width that keeps height 540 at this aspect, but never below 960, so narrow screens get a
    // taller world rather than a narrower one; Math.max(1, height) guards a zero height.
    return Math.max(DESIGN_WIDTH, DESIGN_HEIGHT * width / Math.max(1, height));
  }

  public float scaleX(final int value) {
    // Screen pixels to logical units; with worldWidth 960 on a 1920-pixel screen, 100 px becomes
    // 50 units.
    return value * worldWidth / Gdx.graphics.getWidth();
  }

  /** Y logica do pixel, ja com offsetY aplicado. */
  public float toWorldY(final int screenY) {
    return scaleY(screenY) + offsetY;
  }

  public float scaleY(final int value) {
    // y is not flipped, so a top-origin screen y stays top-origin in logical units.
    return value * worldHeight / Gdx.graphics.getHeight();
  }

  public Matrix4 getTransform() {
    // Reuses one matrix, so the returned object changes on the next call and must not be kept.
    return transform.set(camera.combined).translate(0.0f, offsetY, 0.0f);
  }

  public float getKeyboardHeight() {
    // Converts the keyboard's pixel height to logical units; 540 px on a 1080-pixel-high screen
    // with worldHeight 540 gives 270.
    return keyboardHeight * worldHeight / Math.max(1, Gdx.graphics.getHeight());
  }

  public float getPixelRatio() {
    // Back-buffer pixels per logical unit; this can differ from the Gdx.graphics width on HDPI
    // displays.
    return Gdx.graphics.getBackBufferWidth() / worldWidth;
  }

  /**
   * Four floats per entry; the top entry is the active clip, already intersected with every entry
   * below it.
   */
  private final FloatArray scissorStack = new FloatArray(); // x,y,w,h empilhados

  /** Tesoura em coordenadas de UI com origem no topo, recortada pela tesoura anterior. */
  public void pushScissor(float x, float y, float w, float h) {
    // Flushing first makes pending draws use the previous clip, not the new one.
    batch.flush();
    final int sp = scissorStack.size;
    if (sp >= 4) {
      final float pX = scissorStack.get(sp - 4),
          pY = scissorStack.get(sp - 3),
          pX2 = pX + scissorStack.get(sp - 2),
          pY2 = pY + scissorStack.get(sp - 1);
      // Intersects with the enclosing clip: a parent of (10,10,100,100) and a child of
      // (50,50,100,100) give (50,50,60,60); disjoint boxes give zero width or height.
      final float fx2 = Math.min(x + w, pX2), fy2 = Math.min(y + h, pY2);
      x = Math.max(x, pX);
      y = Math.max(y, pY);
      w = Math.max(0f, fx2 - x);
      h = Math.max(0f, fy2 - y);
    }
    scissorStack.add(x, y, w, h);
    applyScissor(x, y, w, h);
  }

  public void popScissor() {
    batch.flush();
    // Popping an empty stack is ignored.
    if (scissorStack.size >= 4) scissorStack.size -= 4;
    final int sp = scissorStack.size;
    // Restores the enclosing clip, or turns scissoring off once the stack is empty.
    if (sp >= 4)
      applyScissor(
          scissorStack.get(sp - 4),
          scissorStack.get(sp - 3),
          scissorStack.get(sp - 2),
          scissorStack.get(sp - 1));
    else Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
  }

  private void applyScissor(final float x, final float y, final float w, final float h) {
    // Scales logical units to logical screen pixels; HdpiUtils then converts these to back-buffer
    // pixels. offsetY is added to y because the UI is drawn translated by it.
    final float sx = Gdx.graphics.getWidth() / worldWidth;
    final float sy = Gdx.graphics.getHeight() / worldHeight;
    Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
    // Converte o y com origem no topo para a origem embaixo da tesoura do GL.
    HdpiUtils.glScissor(
        Math.round(x * sx),
        Math.round((worldHeight - y + offsetY - h) * sy),
        Math.round(w * sx),
        Math.round(h * sy));
  }

  /** Carrega "png:caminho" (pagina unica) ou um alias da tabela de sprites. */
  public static SpriteSheet loadSprite(final String asset) {
    // Creates a new sheet on every call with no caching, so the caller must dispose it. Returns
    // null for a null name, an unknown alias or a missing file.
    if (asset == null) return null;
    if (asset.startsWith("png:")) {
      final FileHandle f = Gdx.files.internal(asset.substring("png:".length()));
      return f.exists() ? new SpriteSheet(f, true) : null;
    }
    for (final String[] entry : SPRITE_TABLE)
      if (entry[0].equals(asset)) {
        final FileHandle f = Gdx.files.internal("gwm/" + entry[1]);
        return f.exists() ? new SpriteSheet(f) : null;
      }
    return null;
  }

  public SpriteSheet getSprite(final String asset) {
    SpriteSheet sheet = spriteCache.get(asset);
    // containsKey tells a cached null (already failed) apart from a name never looked up.
    if (sheet == null && !spriteCache.containsKey(asset)) {
      if (asset.startsWith("png:")) {
        final FileHandle file = Gdx.files.internal(asset.substring("png:".length()));
        if (file.exists()) sheet = new SpriteSheet(file, true);
      }
      for (final String[] entry : SPRITE_TABLE) {
        if (entry[0].equals(asset)) {
          final FileHandle file = Gdx.files.internal("gwm/" + entry[1]);
          if (file.exists()) sheet = new SpriteSheet(file);
        }
      }
      // Stored even when null, so missing assets are looked up only once.
      spriteCache.put(asset, sheet);
    }
    return sheet;
  }

  public BitmapFont getFont(final String name) {
    final BitmapFont cached = fontCache.get(name);
    if (cached != null) {
      return cached;
    }
    // Unknown names fall back to the first row (Arial) and are cached under the requested name;
    // that row's scale is 19/36, about 0.53.
    String[] entry = FONT_TABLE[0];
    for (final String[] item : FONT_TABLE) {
      if (item[0].equals(name)) {
        entry = item;
      }
    }
    final String fileName = entry[1];
    final float scale = Float.parseFloat(entry[3]) / Float.parseFloat(entry[2]);
    final BitmapFont font = new BitmapFont(Gdx.files.internal("gwm/2D/Font/" + fileName));
    // Glyphs are drawn scaled down and at fractional positions, so linear filtering and
    // non-integer positions keep them smooth.
    font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    font.setUseIntegerPositions(false);
    font.getData().setScale(scale);
    // Markup is off, so square brackets in text are drawn literally.
    font.getData().markupEnabled = false;
    fontCache.put(name, font);
    return font;
  }

  @Override
  public void dispose() {
    batch.dispose();
    whiteTexture.dispose();
    // Skips null entries left for missing sprites.
    for (final SpriteSheet sheet : spriteCache.values()) {
      if (sheet != null) sheet.dispose();
    }
    for (final BitmapFont font : fontCache.values()) {
      font.dispose();
    }
  }

  /** Caminhos dos .spr/.fnt usados pela UI. */
  public static List<String> listAssetPaths() {
    // Builds the same full paths the loaders open, sprites first and then fonts.
    final List<String> paths = new ArrayList<>();
    for (final String[] entry : SPRITE_TABLE) paths.add("gwm/" + entry[1]);
    for (final String[] entry : FONT_TABLE) paths.add("gwm/2D/Font/" + entry[1]);
    return paths;
  }
}
