/*
 * Redirects drawing into a reduced-resolution framebuffer between begin and end, then stretches
 * the result over the whole viewport. The active flag set by begin tells end whether there is
 * anything to blit, so the two calls must be paired each frame. The framebuffer and its batch are
 * created lazily and reused.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.Disposable;

/** Renderiza num framebuffer de resolucao reduzida e depois o estica na tela inteira.
 * Com escala a partir de 0.99 desenha direto, sem framebuffer. */
public final class ScaledFrameBuffer implements Disposable {
  private FrameBuffer frameBuffer;
  private SpriteBatch batch;
  private boolean active;

  public void begin(final float scale) {
    // At scale 0.99 or above, rendering goes straight to the screen and end does nothing.
    active = scale < 0.99f;
    if (!active) return;
    // A scale of 0.5 on a 1920x1080 back buffer gives 960x540, with at least 1 pixel per side.
    final int width = Math.max(1, Math.round(Gdx.graphics.getBackBufferWidth() * scale));
    final int height = Math.max(1, Math.round(Gdx.graphics.getBackBufferHeight() * scale));
    // The framebuffer is recreated only when its target size changes.
    if (frameBuffer == null || frameBuffer.getWidth() != width || frameBuffer.getHeight() != height) {
      if (frameBuffer != null) frameBuffer.dispose();
      frameBuffer = new FrameBuffer(Pixmap.Format.RGB888, width, height, true);
      frameBuffer.getColorBufferTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    }
    if (batch == null) batch = new SpriteBatch(1);
    frameBuffer.begin();
  }

  public void end() {
    if (!active) return;
    frameBuffer.end();
    // A unit projection and a unit quad make the texture fill the viewport whatever its size.
    batch.getProjectionMatrix().setToOrtho2D(0, 0, 1, 1);
    // Blending is off so the opaque copy replaces the screen contents outright.
    batch.disableBlending();
    batch.begin();
    batch.draw(frameBuffer.getColorBufferTexture(), 0, 0, 1, 1, 0, 0, 1, 1);
    batch.end();
    batch.enableBlending();
  }

  @Override
  public void dispose() {
    if (frameBuffer != null) frameBuffer.dispose();
    if (batch != null) batch.dispose();
    frameBuffer = null;
    batch = null;
  }
}
