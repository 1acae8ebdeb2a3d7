/*
 * Keeps a list of travelling beam shots and draws each one per frame as a textured quad turned to
 * face the camera. addBeam stores a start point, a unit direction, a length and a speed for each
 * beam. render moves every beam forward by speed times delta and draws only the short trail behind
 * its front. When a beam passes its length, render removes it and passes the end point to the
 * BulletImpactEffects callback as an impact and/or blood splat. All beams share one immediate-mode
 * renderer, one texture and a set of scratch vectors, so render has to run where Gdx.gl calls are
 * valid.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

/** Renders short-lived beam shots with simple camera-facing quads. */
public class BeamRenderer implements Disposable {
    public static final float BEAM_FADE_DISTANCE = 4f;
    public static final float BEAM_WIDTH_SCALE = 0.03f;
    public static final float BEAM_MAX_LENGTH = 3f;
    public static final float BEAM_FADE_STEP = 0.06f;
    public static final float BEAM_SPEED = 2.5f;
    public static final float BEAM_OFFSET = 0.4f;
    public static final float BEAM_TRAIL_LENGTH = 0.1f;

    private final BulletImpactEffects callback;

    /**
     * One shot: a point on it is start plus direction times a distance, and travelled is the
     * distance its front has covered so far.
     */
    private static class Beam {
        final Vector3 start = new Vector3();
        final Vector3 direction = new Vector3();
        float length;
        float travelled;
        float speed;
        float width;
        float trailLength;
        float fadeStart;
        Vector3 target;
        /**
         * A negative targetId means no blood splat is spawned for this beam.
         */
        int targetId = -1;
        int effectId;
    }

    private final Array<Beam> segments = new Array<Beam>();
    /**
     * Holds 600 vertices, which is 100 quads of 6 vertices each, so render stops drawing once it
     * has emitted 100 quads in a frame.
     */
    private final ImmediateModeRenderer20 renderer = new ImmediateModeRenderer20(100 * 6, false, true, 1);

    private final Texture texture;
    /**
     * Scratch vectors are reused by every call, so a value written into one is only valid until
     * the next call writes over it.
     */
    private final Vector3 tmpStart = new Vector3();
    private final Vector3 tmpEnd = new Vector3();
    private final Vector3 tmpNormal = new Vector3();
    private final Vector3 tmpOffset = new Vector3();

    public BeamRenderer(BulletImpactEffects callback) {
        this.callback = callback;
        // The second argument asks for mipmaps, which the MipMapLinearLinear minification filter
        // on the next line needs.
        texture = new Texture(Gdx.files.internal("gwm/Particles/Texture/BulletsBeam.png"), true);
        texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
    }

    /**
     * The shorter overloads fill in the defaults: no impact target, targetId -1 (no blood) and
     * effectId 0.
     */
    public void addBeam(Vector3 start, Vector3 end, float speed, float width, float trailLength, boolean fadeImmediately) {
        addBeam(start, end, speed, width, trailLength, fadeImmediately, null);
    }

    public void addBeam(Vector3 start, Vector3 end, float speed, float width, float trailLength, boolean fadeImmediately, Vector3 target) {
        addBeam(start, end, speed, width, trailLength, fadeImmediately, target, -1);
    }

    public void addBeam(Vector3 start, Vector3 end, float speed, float width, float trailLength, boolean fadeImmediately, Vector3 target, int targetId) {
        addBeam(start, end, speed, width, trailLength, fadeImmediately, target, targetId, 0);
    }

    public void addBeam(Vector3 start, Vector3 end, float speed, float width, float trailLength, boolean fadeImmediately, Vector3 target, int targetId, int effectId) {
        Beam beam = new Beam();
        beam.targetId = targetId;
        beam.effectId = effectId;
        // The target is copied, so later changes to the caller's vector do not move the impact.
        if (target != null) beam.target = new Vector3(target);
        // Until travelled goes past fadeStart the beam is advanced but not drawn; fadeImmediately
        // true makes it visible from the first frame.
        beam.fadeStart = fadeImmediately ? 0f : BEAM_FADE_DISTANCE;
        // Speeds below 1 are raised to 1, then scaled by 10, so a speed of 2.5 gives 25 units per
        // second and 0.2 gives 10.
        beam.speed = Math.max(1f, speed) * 10f;
        beam.width = width;
        beam.trailLength = trailLength;
        beam.start.set(start);
        beam.direction.set(end).sub(start);
        beam.length = beam.direction.len();
        // Beams shorter than BEAM_OFFSET + 0.1 (0.5) are never queued; their impact and splat are
        // spawned at once, with no camera.
        if (beam.length < BEAM_OFFSET + 0.1f) {
            if (callback != null && beam.target != null) callback.spawnImpact(end, beam.target, beam.effectId, null);
            if (callback != null && targetId >= 0) callback.spawnBloodSplat(end, tmpOffset.set(end).sub(start), targetId, null);
            return;
        }
        // Normalising only after the length check means a zero-length beam never divides by zero.
        beam.direction.scl(1f / beam.length);
        segments.add(beam);
    }

    public void render(Camera camera, float delta) {
        // Callback effects are drawn every frame, even when there are no beams.
        if (callback != null) callback.renderEffects(camera, delta);
        if (segments.size == 0) return;

        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        // Additive blending with depth writes off lets beams glow over one another without hiding
        // each other, while the depth test still hides them behind solid geometry.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        Gdx.gl.glDepthMask(false);

        texture.bind(0);
        renderer.begin(camera.combined, GL20.GL_TRIANGLES);
        renderer.getShader().setUniformi("u_sampler0", 0);
        int quads = 0;
        // The loop runs backwards so removeIndex does not skip the element that moves into slot i.
        for (int i = segments.size - 1; i >= 0; i--) {
            Beam segment = segments.get(i);
            segment.travelled += segment.speed * delta;
            // Finished beams report their exact end point (start + direction × length), not the
            // overshot front.
            if (segment.travelled > segment.length) {
                if (callback != null && segment.target != null) callback.spawnImpact(tmpEnd.set(segment.direction).scl(segment.length).add(segment.start),
                    segment.target, segment.effectId, camera);
                if (callback != null && segment.targetId >= 0) callback.spawnBloodSplat(tmpEnd.set(segment.direction).scl(segment.length).add(segment.start),
                    segment.direction, segment.targetId, camera);
                segments.removeIndex(i);
                continue;
            }
            // Beams past the 100-quad cap still advance and can still finish; they are just not
            // drawn this frame.
            if (segment.travelled <= segment.fadeStart || quads >= 100) continue;

            float front = Math.min(segment.length, segment.travelled);
            // Example: travelled 10 with trailLength 0.1 draws from 9.9 to 10; early on the back
            // is clamped to 0 at the start.
            float back = Math.max(0f, segment.travelled - segment.trailLength);
            tmpStart.set(segment.direction).scl(back).add(segment.start);
            tmpEnd.set(segment.direction).scl(front).add(segment.start);
            // 0.04 is 0.2 squared, which avoids a square root in the distance test.
            if (tmpStart.dst2(camera.position) < 0.040000003f) continue; // skip segments starting too close to the camera

            tmpOffset.set(tmpStart).sub(camera.position);
            // Crossing the view vector with the beam direction gives a side vector perpendicular
            // to both, so the quad faces the camera; scaling it by half the width makes the total
            // width equal width. It is zero when the camera looks straight along the beam.
            tmpNormal.set(tmpOffset).crs(segment.direction).nor().scl(segment.width * 0.5f);
            if (tmpNormal.isZero()) continue;

            addQuad(tmpStart, tmpEnd, tmpNormal);
            quads++;
        }
        renderer.end();

        // Restores depth writes and standard alpha blending; GL_BLEND stays enabled.
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Two triangles per quad: u runs from 0 at the back to 1 at the front, and v runs across the
     * width.
     */
    private void addQuad(Vector3 start, Vector3 end, Vector3 offset) {
        addVertex(start.x - offset.x, start.y - offset.y, start.z - offset.z, 0f, 0f);
        addVertex(start.x + offset.x, start.y + offset.y, start.z + offset.z, 0f, 1f);
        addVertex(end.x + offset.x, end.y + offset.y, end.z + offset.z, 1f, 1f);
        addVertex(start.x - offset.x, start.y - offset.y, start.z - offset.z, 0f, 0f);
        addVertex(end.x + offset.x, end.y + offset.y, end.z + offset.z, 1f, 1f);
        addVertex(end.x - offset.x, end.y - offset.y, end.z - offset.z, 1f, 0f);
    }

    private void addVertex(float x, float y, float z, float u, float v) {
        // Every vertex is opaque white, so colour and alpha come from the texture alone.
        renderer.color(1f, 1f, 1f, 1f);
        renderer.texCoord(u, v);
        renderer.vertex(x, y, z);
    }

    @Override
    public void dispose() {
        renderer.dispose();
        texture.dispose();
    }
}
