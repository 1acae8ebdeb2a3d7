/*
 * Shows a static help screen when the game's assets are absent. The screen owns its own
 * SpriteBatch and BitmapFont, which it draws every frame and frees in dispose.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.ScreenUtils;

/** Exibida quando o pacote {@code assets/gwm/} ainda não foi gerado. */
public class MissingAssetsScreen extends ScreenAdapter {
    private final SpriteBatch batch = new SpriteBatch();
    private final BitmapFont font = new BitmapFont();

    @Override
    public void render(float delta) {
        ScreenUtils.clear(0.08f, 0.08f, 0.10f, 1f);
        // The projection is reset every frame to the current back-buffer size, so the text keeps
        // pixel scale after a resize.
        batch.getProjectionMatrix().setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        batch.begin();
        // The first line starts 40 pixels below the top edge, and each later line sits 24 pixels
        // lower; the empty strings only add spacing.
        float y = Gdx.graphics.getHeight() - 40;
        for (String line : new String[] {
                "Assets do jogo nao encontrados (assets/gwm).",
                "",
                "Coloque o arquivo original em referencia/Gang+War+Mafia_1.2.3.xapk e rode:",
                "    gradlew importAssets",
                "",
                "Isso extrai o XAPK e converte texturas, sons e modelos (precisa de Python e Blender 4.x).",
                "Veja o README.md para detalhes."}) {
            font.draw(batch, line, 40, y);
            y -= 24;
        }
        batch.end();
    }

    @Override public void dispose() {
        batch.dispose();
        font.dispose();
    }
}
