/*
 * Shows a fading, slowly zooming splash image while a queue of loading tasks runs one per frame:
 * sprite sheets, fonts, weapon, character and level data, the selected character's model, every
 * indexed scene and, on mobile, sounds. The progress bar shows the fraction of tasks done. Once
 * the queue is empty and 1.6 s have passed, it opens the main menu and disposes itself.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

import java.util.Iterator;

public class SplashScreen extends MenuScreen {
   private final Texture background;
   private final Array<Runnable> pendingTasks = new Array();
   /**
    * Fixed at construction. A requeued sound batch keeps the queue size unchanged, so the bar
    * pauses until sound loading ends.
    */
   private final int taskCount;
   private final Widget loadingText;
   private final Widget progressBar;
   private final Widget barBg;
   private long startNanos;
   private boolean timingLogged;
   private float elapsed;

   public SplashScreen(MainGame game) {
      super(game);
      this.background = new Texture(Gdx.files.internal("gwm/Wallpapers/splash.png"), true);
      this.background.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
      this.barBg = new Widget(makeDescriptor("barBg", new String[]{"type", "Rect", "width", "-1", "height", "4", "alignY", "Bottom", "color", "000000", "opacity", "70"}));
      this.progressBar = new Widget(makeDescriptor("bar", new String[]{"type", "Rect", "width", "-1", "height", "4", "alignY", "Bottom", "color", "ff9000"}));
      this.root.addChild(this.barBg);
      this.root.addChild(this.progressBar);
      this.loadingText = this.addToRoot("LoadingUI/LoadingText");
      this.loadingText.setChildText("Text", "TXT_WAITPROCESSING");

      for (String sheet : new String[]{"MenuUI", "Dialog", "Map", "Character", "GameUI"}) {
         this.pendingTasks.add(() -> {
            this.renderer.getSprite(sheet);
         });
      }

      for (String font : new String[]{"Arial", "ArialBold", "Roboto", "RobotoGlow", "Myriad", "ArialGlow"}) {
         this.pendingTasks.add(() -> {
            this.renderer.getFont(font);
         });
      }

      this.pendingTasks.add(WeaponDef::loadWeapons);
      this.pendingTasks.add(CharacterDef::loadCharacters);
      this.pendingTasks.add(LevelInfo::getLevels);
      this.pendingTasks.add(() -> {
         CharacterModel.getModelAsset(CharacterDef.getByIdOrDefault(GameState.character));
      });
      Iterator files = AssetPreloader.collectAssetFiles().iterator();

      while(files.hasNext()) {
         String file = (String)files.next();
         this.pendingTasks.add(() -> {
            AssetLoader.loadScene(file);
         });
      }

      if (MainGame.isMobile()) {
         this.pendingTasks.add(this::preloadSounds);
      }

      this.startNanos = System.nanoTime();
      this.taskCount = this.pendingTasks.size;
   }

   // Loads sounds in time-boxed batches, requeueing itself until done.
   private void preloadSounds() {
      if (!this.game.getSoundPlayer().preloadBatch(50000000L)) {
         // Inserting at the front makes the next batch run on the following frame, ahead of
         // anything else.
         this.pendingTasks.insert(0, this::preloadSounds);
      }

   }

   @Override
   public void show() {
      super.show();
      this.loadingText.hide(null);
      this.game.playMusic();
   }

   @Override
   protected boolean shouldCapture() {
      return this.elapsed > 1.2F;
   }

   @Override
   protected boolean handlePress(float x, float y) {
      // Consumes every press so nothing reacts while loading.
      return true;
   }

   @Override
   protected void preUpdate(float delta) {
      this.elapsed += delta;
      // Waits 0.4 s before loading, then runs exactly one task per frame so drawing continues
      // between tasks.
      if (this.elapsed > 0.4F && this.pendingTasks.notEmpty()) {
         this.pendingTasks.removeIndex(0).run();
      }

      this.progressBar.scale = 1.0F - (float)this.pendingTasks.size / (float)this.taskCount;
      // Logs the total load time once, the first frame the queue is empty.
      if (this.pendingTasks.isEmpty() && !this.timingLogged) {
         this.timingLogged = true;
         long duration = System.nanoTime() - this.startNanos;
         Gdx.app.log("CARREGAMENTO", "abertura: " + this.taskCount + " etapas em " + duration / 1000000L + " ms");
      }

      // The 1.6 s minimum keeps the splash up even when loading finishes quickly.
      if (this.pendingTasks.isEmpty() && this.elapsed > 1.6F) {
         this.game.setScreen(new MainMenuScreen(this.game));
         this.dispose();
      }

   }

   @Override
   protected void drawBackground(float delta) {
      this.renderer.batch.setProjectionMatrix(this.renderer.camera.combined);
      this.renderer.batch.begin();
      // Fades in over 0.5 s and grows 1% per second.
      float alpha = MathUtils.clamp(this.elapsed / 0.5F, 0.0F, 1.0F);
      float zoom = 1.0F + this.elapsed * 0.01F;
      // At least as wide as the screen and as a 16:9 image fitted to the screen height, so the
      // centred image covers the screen. A 1280x720 world at time 0 gives 1280x720.
      float width = Math.max(this.renderer.worldWidth, this.renderer.worldHeight * 16.0F / 9.0F) * zoom;
      float height = width * 9.0F / 16.0F;
      this.renderer.batch.setColor(1.0F, 1.0F, 1.0F, alpha);
      this.renderer.batch.draw(this.background, (this.renderer.worldWidth - width) / 2.0F, (this.renderer.worldHeight - height) / 2.0F, width, height);
      // Restores white so later batch draws are not tinted.
      this.renderer.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
      this.renderer.batch.end();
   }

   @Override
   public void dispose() {
      this.background.dispose();
   }
}
