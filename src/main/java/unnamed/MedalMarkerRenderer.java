/*
 * Draws a camera-facing medal icon that bobs above each position in an integer-keyed map, all
 * through one DecalBatch. The constructor looks up the icon once. render must then be called every
 * frame with the current map and camera. It reuses a growing pool of decals, so each pool slot is
 * allocated only once. When the icon could not be found, nothing is ever drawn, though the time
 * accumulator still advances.
 */
package unnamed;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntMap;

/**
 * Renders floating medal markers above dropped medal locations in the world.
 */
final class MedalMarkerRenderer implements Disposable {

    static final float DECAL_SIZE = 0.40f;
    static final float HOVER_HEIGHT = 0.45f;

    private final CameraGroupStrategy strategy;
    private final DecalBatch batch;
    private final TextureRegion medalRegion;
    private final Array<Decal> decals = new Array<Decal>();
    private final Vector3 lookTarget = new Vector3();
    private float time;

    MedalMarkerRenderer(PerspectiveCamera camera, UiViewport vp) {
        strategy = new CameraGroupStrategy(camera);
        batch = new DecalBatch(strategy);
        SpriteSheet sheet = vp.getSprite("InGameIcon");
        SpriteSheet.FrameGroup fg = sheet == null ? null : sheet.findGroup("F_DROP_MEDAL");
        // Null when the sheet or its frame group is missing; render then returns before drawing
        // anything.
        medalRegion = fg == null ? null : fg.frames.first().region;
    }

    void render(IntMap<Vector3> map, PerspectiveCamera camera, float delta) {
        time += delta;
        // Time is advanced before the early return, so the bob phase stays continuous when markers
        // appear later.
        if (medalRegion == null || map.size == 0) return;
        int used = 0;
        for (IntMap.Entry<Vector3> e : map) {
            Vector3 pos = e.value;
            // Markers farther than 60 units are skipped (squared distance against 3600) and do not
            // use up a pooled decal.
            if (camera.position.dst2(pos) > 60f * 60f) continue;
            Decal d;
            if (used < decals.size) {
                d = decals.get(used);
            } else {
                d = Decal.newDecal(DECAL_SIZE, DECAL_SIZE, medalRegion, true);
                decals.add(d);
            }
            used++;
            // Adding the entry key shifts the phase so markers do not bob in unison. The amplitude
            // is 0.08 and the speed 3 rad/s, a period of about 2.1 s.
            float bob = MathUtils.sin(time * 3f + e.key) * 0.08f;
            d.setPosition(pos.x, pos.y + HOVER_HEIGHT + bob, pos.z);
            // The look target is levelled to the marker's own height, so the decal only turns
            // about the vertical axis toward the camera and never tilts.
            lookTarget.set(camera.position.x, pos.y + HOVER_HEIGHT + bob, camera.position.z);
            d.lookAt(lookTarget, Vector3.Y);
            batch.add(d);
        }
        batch.flush();
    }

    @Override
    public void dispose() {
        batch.dispose();
        strategy.dispose();
    }
}
