/*
 * Collects bullet trail segments during a frame and draws them all in one additive batch in
 * renderTrails; the segments then go back to a pool, so each trail shows for a single render call.
 * Each segment runs from a start point to an end point filled in by a GameWorld raycast of range
 * 60. When the ray hits, the segment is capped with a brighter end and a glow quad at the hit.
 * Strips are built to face the camera from the view ray, and glows are camera-aligned quads using
 * the same texture. beginBatch and endBatch wrap every draw, switching to additive blending and
 * restoring normal alpha blending afterwards.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

public class TrailRenderer implements Disposable {
    public static final float MAX_ANGLE = 60.0f;
    public static final float TRAIL_FADE_DISTANCE = 0.07f;
    /**
     * Smallest width of the glow at a hit point; above this floor the glow scales with distance.
     */
    public static final float MIN_WIDTH = 0.1f;
    /**
     * Floor for the strip width, and the fixed width at the start end.
     */
    private static final float MIN_LINE_WIDTH = 0.012f;
    private static final float FADED_ALPHA = 0.1f;
    /**
     * Segments accepted per frame. The renderer's 16*6*3 = 288 vertices cover one strip and two
     * glows for each of them.
     */
    private static final int MAX_SEGMENTS = 16;

    private static final class TrailSegment {
        final Vector3 start = new Vector3();
        final Vector3 end = new Vector3();
        final Color color = new Color();
        float width;
        boolean capped;
    }

    private final Array<TrailSegment> segments = new Array<TrailSegment>();
    /**
     * Segments returned by renderTrails, reused by addSegment before any new one is allocated.
     */
    private final Array<TrailSegment> freeSegments = new Array<TrailSegment>();
    private final ImmediateModeRenderer20 renderer = new ImmediateModeRenderer20(MAX_SEGMENTS * 6 * 3, false, true, 1);
    private final Texture trailTexture;
    private final Vector3 edgeStart = new Vector3();
    private final Vector3 edgeEnd = new Vector3();
    private final Vector3 segmentDir = new Vector3();
    private final Vector3 corner = new Vector3();
    private final Vector3 cameraRight = new Vector3();
    private final Vector3 cameraUp = new Vector3();

    public TrailRenderer() {
        trailTexture = new Texture(Gdx.files.internal("gwm/Textures/Billboard/TrailLight.png"), true);
        trailTexture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
    }

    /**
     * Ignored when 16 segments are already queued or when color is null. rayOrigin and direction
     * drive the raycast, while start is only where the visible strip begins, so the two points may
     * differ.
     */
    public void addSegment(GameWorld room, Vector3 start, Vector3 rayOrigin, Vector3 direction, Color color, float width) {
        if (segments.size >= MAX_SEGMENTS || color == null) {
            return;
        }

        TrailSegment segment = freeSegments.size > 0 ? freeSegments.pop() : new TrailSegment();
        segment.start.set(start);
        // segment.end is handed to room.raycast as the output with range 60, and capped records
        // what hasHit then reports.
        room.raycast(rayOrigin, direction, 60.0f, segment.end);
        segment.capped = room.hasHit();
        // On a hit, the end moves back by 0.02 times direction, toward rayOrigin.
        if (segment.capped) {
            // pull the end point slightly back from the hit surface
            segment.end.mulAdd(direction, -0.02f);
        }
        segment.color.set(color);
        segment.width = width;
        segments.add(segment);
    }

    /**
     * Each queued segment is drawn once and then returned to the pool. When nothing is queued, GL
     * state is left untouched.
     */
    public void renderTrails(Camera camera) {
        if (segments.size == 0) {
            return;
        }

        beginBatch(camera);
        for (TrailSegment segment : segments) {
            drawSegment(camera, segment);
            if (segment.capped) {
                // The hit glow grows 0.02 per unit of camera distance: 20 units gives 0.4, and
                // closer than 5 units the 0.1 floor applies.
                drawBillboard(camera, segment.end, Math.max(MIN_WIDTH, segment.end.dst(camera.position) * 0.02f), segment.color, 1.0f);
            }
            // A zero or negative width skips the glow at the start point.
            if (segment.width > 0.0f) {
                drawBillboard(camera, segment.start, segment.width, segment.color, 1.0f);
            }
        }
        endBatch();
        freeSegments.addAll(segments);
        segments.clear();
    }

    /**
     * Draws one glow at once in its own batch, separate from the queued segments.
     */
    public void renderBillboard(Camera camera, Vector3 position, float width, Color color) {
        beginBatch(camera);
        drawBillboard(camera, position, width, color, 1.0f);
        endBatch();
    }

    private void beginBatch(Camera camera) {
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        Gdx.gl.glDepthMask(false);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        // A destination factor of GL_ONE makes trails additive, brightening what lies behind them;
        // endBatch puts SRC_ALPHA, ONE_MINUS_SRC_ALPHA back.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        trailTexture.bind(0);
        renderer.begin(camera.combined, GL20.GL_TRIANGLES);
        renderer.getShader().setUniformi("u_sampler0", 0);
    }

    private void endBatch() {
        renderer.end();
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private void drawSegment(Camera camera, TrailSegment segment) {
        segmentDir.set(segment.end).sub(segment.start);
        // Segments shorter than 0.01 units get no strip, though renderTrails still draws their
        // glows.
        if (segmentDir.len2() < 0.0001f) {
            return;
        }
        segmentDir.nor();

        float startWidth = MIN_LINE_WIDTH;
        // The far end widens by 0.0025 per unit of camera distance: 20 units gives 0.05, and below
        // 4.8 units the 0.012 floor holds.
        float endWidth = Math.max(MIN_LINE_WIDTH, segment.end.dst(camera.position) * 0.0025f);

        // side vectors perpendicular to both the segment and the view ray
        edgeStart.set(segment.start).sub(camera.position).crs(segmentDir);
        edgeEnd.set(segment.end).sub(camera.position).crs(segmentDir);

        // When the camera looks straight along the segment, the cross product vanishes and leaves
        // no sideways direction, so the strip is skipped.
        if (edgeStart.isZero() || edgeEnd.isZero()) {
            return;
        }

        edgeStart.nor().scl(startWidth * 0.5f);
        edgeEnd.nor().scl(endWidth * 0.5f);

        Color color = segment.color;
        float startAlpha = 0.9f;
        // Alpha fades from 0.9 at the start to 0.45 at a hit, or to 0.1 when the ray missed.
        float endAlpha = segment.capped ? 0.45f : FADED_ALPHA;

        // Two triangles across the strip. v is 0 on the minus side and 1 on the plus side while u
        // stays 0.5, so the texture's middle column sets the cross-section.
        addVertex(segment.start.x - edgeStart.x, segment.start.y - edgeStart.y, segment.start.z - edgeStart.z, 0.0f, color, startAlpha);
        addVertex(segment.start.x + edgeStart.x, segment.start.y + edgeStart.y, segment.start.z + edgeStart.z, 1.0f, color, startAlpha);
        addVertex(segment.end.x + edgeEnd.x, segment.end.y + edgeEnd.y, segment.end.z + edgeEnd.z, 1.0f, color, endAlpha);
        addVertex(segment.start.x - edgeStart.x, segment.start.y - edgeStart.y, segment.start.z - edgeStart.z, 0.0f, color, startAlpha);
        addVertex(segment.end.x + edgeEnd.x, segment.end.y + edgeEnd.y, segment.end.z + edgeEnd.z, 1.0f, color, endAlpha);
        addVertex(segment.end.x - edgeEnd.x, segment.end.y - edgeEnd.y, segment.end.z - edgeEnd.z, 0.0f, color, endAlpha);
    }

    private void addVertex(float x, float y, float z, float v, Color color, float alpha) {
        renderer.color(color.r, color.g, color.b, alpha);
        renderer.texCoord(0.5f, v);
        renderer.vertex(x, y, z);
    }

    /**
     * cameraRight comes from direction × up, and cameraUp is camera.up as it is; both are scaled
     * to half the width, and the corners are position ± those vectors.
     */
    private void drawBillboard(Camera camera, Vector3 position, float width, Color color, float alpha) {
        float half = width * 0.5f;
        cameraRight.set(camera.direction).crs(camera.up).nor().scl(half);
        cameraUp.set(camera.up).nor().scl(half);

        addBillboardVertex(position, -1, -1, 0.0f, 1.0f, color, alpha);
        addBillboardVertex(position, 1, -1, 1.0f, 1.0f, color, alpha);
        addBillboardVertex(position, 1, 1, 1.0f, 0.0f, color, alpha);
        addBillboardVertex(position, -1, -1, 0.0f, 1.0f, color, alpha);
        addBillboardVertex(position, 1, 1, 1.0f, 0.0f, color, alpha);
        addBillboardVertex(position, -1, 1, 0.0f, 0.0f, color, alpha);
    }

    /**
     * right and up are -1 or 1 and select the corner.
     */
    private void addBillboardVertex(Vector3 position, int right, int up, float u, float v, Color color, float alpha) {
        corner.set(position).mulAdd(cameraRight, right).mulAdd(cameraUp, up);
        renderer.color(color.r, color.g, color.b, alpha);
        renderer.texCoord(u, v);
        renderer.vertex(corner.x, corner.y, corner.z);
    }

    @Override
    public void dispose() {
        renderer.dispose();
        trailTexture.dispose();
    }
}
