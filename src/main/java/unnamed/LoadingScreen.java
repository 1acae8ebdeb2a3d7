/*
 * Shows the target map's background, name and mode while a match is about to start, then hands
 * over to GameScreen after a short delay. The constructor builds the widgets, show swaps the
 * music, and preUpdate fades in the background. preUpdate switches screens once both a frame count
 * and a time threshold pass.
 */
package unnamed;

import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;

/**
 * Loading screen shown before a match starts.
 */
public class LoadingScreen extends MenuScreen {
  private final Session session;
  private final Network.MatchStart start;
  private final Widget background;
  private int frames;
  private float age;

  public LoadingScreen(MainGame game, Session session, Network.MatchStart start) {
    super(game);
    this.session = session;
    this.start = start;
    LevelInfo level = LevelInfo.getLevel(start.map);
    background = addToRoot("LoadingUI/Background");
    // map loading background = the map's frame from the "Map" sprite sheet
    SpriteSheet sheet = renderer.getSprite("Map");
    // Falls back to the layout's default background when the sheet or frame is missing.
    SpriteSheet.FrameGroup frame = sheet == null ? null : sheet.findGroup(level.frame);
    if (frame != null) background.findChild("BG").texture = frame.frames.first().region;
    Widget info = addToRoot("LoadingUI/MapName");
    info.setChildText("Name", Texts.translate(level.name));
    info.setChildText("Mode", Texts.translate(LevelInfo.modeLabel(start.mode)));
    info.show();
    addToRoot("LoadingUI/Minimap").visible = false;
    addToRoot("LoadingUI/LoadingText").show();
  }

  @Override
  public void show() {
    super.show();
    game.stopMusic();
    game.soundPlayer.playSimple("mus_mp_match_starts");
  }

  @Override
  protected boolean shouldCapture() {
    // Capture is allowed only when the game starts directly on this screen, after 0.35 s and so
    // before the 0.45 s switch.
    return "loading".equals(MainGame.startScreenName) && age > 0.35f;
  }

  @Override
  protected void preUpdate(float delta) {
    age += delta;
    // Fades to 0.85 alpha, reaching it after about 0.33 s.
    background.findChild("BG").alpha = Math.min(1f, age * 3f) * 0.85f;
    // Wait a few frames and a short delay before switching to the match screen.
    if (++frames > 3 && age > 0.45f) {
      GameScreen game = new GameScreen(this.game, session, start);
      this.game.setScreen(game);
      // Disposed only after setScreen, so the new screen is already current.
      dispose();
    }
  }
}
