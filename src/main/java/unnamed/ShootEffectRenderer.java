/*
 * Draws one short-lived muzzle effect per render call with additive blending, keeping all per-shot
 * state in a FlashParticle. The caller seeds a particle with initFlash or initSpark and then calls
 * render every frame. render advances the particle's timers, builds a model matrix from the
 * position, forward and up hints, and emits up to two textured batches through one
 * ImmediateModeRenderer20. When hasFlame is set, two crossed quads show a cell of the 5x4 sheet
 * chosen by elapsed age. While sparkLife is positive, a single static quad facing forward is
 * drawn. The matrices and scratch vectors are reused on every call, so render calls on one
 * instance must not overlap.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

/**
 * Renders muzzle-flash billboards with additive blending:
 *
 *  - `ShootFire.png` is a 5x4 flipbook that animates at 0.01 s per frame and
 *    is drawn on two crossed planes along the forward axis.
 *  - `ShootSpark.png` is a single static sparkle quad.
 *
 * The caller passes the muzzle position in world space; this renderer
 * orients the quads along the given forward axis.
 */
public class ShootEffectRenderer implements Disposable {

    /** Flipbook layout in ShootFire.png: 5 columns x 4 rows. */
    private static final int   FLASH_COLUMNS    = 5;
    /**
     * Together with FLASH_COLUMNS this gives 20 cells; the frame index wraps modulo 20, so at 0.01
     * s per frame the sheet would repeat every 0.2 s.
     */
    private static final int   FLASH_ROWS       = 4;
    /** Per-frame duration in seconds. */
    private static final float FRAME_DURATION   = 0.01f;
    /** Half edge length of the flame quad at scale 1. */
    private static final float FLASH_QUAD       = 50f;
    /** Half edge length of the spark quad at scale 1. */
    private static final float SPARK_QUAD       = 25f;

    /** State of one muzzle flash. */
    public static class FlashParticle {
        /** Total remaining life. */
        float life;
        /** Remaining spark lifetime. */
        float sparkLife;
        /** Current animation frame timer. */
        float age;
        /** Per-particle scale roll. */
        float scale;
        /** Random in-plane rotation in degrees. */
        float rotation;
        /** Whether the flame flipbook is drawn. */
        boolean hasFlame;

        /**
         * With hasFlame false only the spark quad is drawn, and since sparkLife (0.15) outlasts
         * life (0.10) it shows for the particle's whole life; scale lands in [0.6, 1.2). age is
         * not written here; update resets it to zero when a particle expires.
         */
        public void initFlash() {
            life        = 0.10f;
            sparkLife   = 0.15f;
            hasFlame   = false;
            scale       = 0.6f + MathUtils.random() * 0.6f;
            rotation    = MathUtils.random() * 360f;
        }

        /**
         * Sets hasFlame, so the crossed flipbook planes are drawn for the 0.15 s life, with scale
         * in [0.6, 1.6). sparkLife is 0.13 s on half of the shots and 0.15 s on the others.
         */
        public void initSpark() {
            life        = 0.15f;
            hasFlame   = true;
            scale       = 0.6f + MathUtils.random() * 1.0f;
            rotation    = MathUtils.random() * 360f;
            /* Half of the shots get a slightly shorter spark. */
            sparkLife = MathUtils.random() < 0.5f ? 0.13f : 0.15f;
        }

        public boolean isAlive() {
            return life > 0f;
        }

        /** Update internal timers; called once per frame before render. */
        void update(float delta) {
            // Once life runs out it is clamped to exactly 0 and age is reset, so a reused particle
            // starts its flipbook at frame 0; sparkLife stops decaying from then on.
            life -= delta;
            if(life <= 0f) {
                life = 0f;
                age  = 0f;
                return;
            }
            age += delta;
            // Clamped at zero so the render test sparkLife > 0 turns false and stays false.
            sparkLife = Math.max(0f, sparkLife - delta);
        }
    }


    /**
     * A capacity of 12 vertices matches the largest batch: two flame quads of two triangles each,
     * 2 × 6 = 12. Colours and one texture-coordinate set are enabled; normals are not.
     */
    private final ImmediateModeRenderer20 renderer =
        new ImmediateModeRenderer20(12, false, true, 1);
    private final Texture flashTexture;
    private final Texture sparkTexture;
    private final Matrix4 modelMatrix = new Matrix4();
    private final Matrix4 mvpMatrix   = new Matrix4();

    /* Reused scratch vectors so the per-frame billboard build allocates
       nothing. */
    private final Vector3 tempRight   = new Vector3();
    private final Vector3 tempUp      = new Vector3();
    private final Vector3 tempForward = new Vector3();

    public ShootEffectRenderer() {
        this.flashTexture = loadTexture("ShootFire.png");
        this.sparkTexture = loadTexture("ShootSpark.png");
    }

    private static Texture loadTexture(String name) {
        // The true flag generates mipmaps, which the MipMapLinearLinear minification filter needs;
        // paths resolve against the internal assets folder.
        Texture tex = new Texture(Gdx.files.internal("gwm/Particles/Texture/" + name), true);
        tex.setFilter(Texture.TextureFilter.MipMapLinearLinear,
                      Texture.TextureFilter.Linear);
        return tex;
    }

    /**
     * Advance and render a flash particle. Caller has already positioned the
     * particle in world space (typically the barrel tip).
     * Safe to call with `flash.isAlive() == false`; rendering is skipped.
     *
     * `direction` is the local +Z axis (forward); `up` is a roughly
     * orthogonal hint that controls the in-plane orientation.
     */
    public void render(Camera camera, FlashParticle flash, Vector3 position,
                       Vector3 direction, Vector3 up, float scaleMultiplier,
                       Color tint, float deltaTime) {
        // The first check skips dead particles without touching their timers; the second catches
        // particles that expire during this frame's update, so nothing is drawn on the frame life
        // reaches zero.
        if(!flash.isAlive())
            return;
        flash.update(deltaTime);
        if(!flash.isAlive())
            return;

        /* Orthonormal frame: Z = forward, Y = up, then the random roll
           around Z and the scale. */
        tempForward.set(direction).nor();
        // right = up × forward. nor() leaves a zero vector unchanged, so when up is parallel to
        // forward the product stays zero and the world X axis is used instead.
        tempRight.set(up).crs(tempForward).nor();
        if(tempRight.isZero())
            tempRight.set(Vector3.X);
        // Recomputed from forward and right so the three axes are orthonormal even when the up
        // hint is not exactly perpendicular.
        tempUp.set(tempForward).crs(tempRight).nor();
        // Matrix4.set with axis vectors writes them as rows; the transpose moves them into
        // columns, so local X, Y, Z map onto right, up and forward.
        modelMatrix.set(tempRight, tempUp, tempForward, Vector3.Zero).tra();
        modelMatrix.setTranslation(position);
        // rotate and scale multiply on the right, so they act in the local frame: the roll spins
        // the quads around forward and the uniform scale is about the muzzle point, while the
        // translation stays at position.
        modelMatrix.rotate(Vector3.Z, flash.rotation);
        modelMatrix.scale(flash.scale * scaleMultiplier,
                          flash.scale * scaleMultiplier,
                          flash.scale * scaleMultiplier);

        // mvp = camera projection-view × model; the vertices below are in local units and are
        // placed entirely by this matrix.
        mvpMatrix.set(camera.combined).mul(modelMatrix);

        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        // Depth is tested so geometry in front hides the flash, but it is not written, so
        // overlapping quads do not cut each other out; culling is off because the planes are seen
        // from both sides.
        Gdx.gl.glDepthMask(false);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        // Source colour times alpha is added to the framebuffer, so dark texels add nothing and
        // the result does not depend on draw order.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);

        float packedColor = tint.toFloatBits();

        /* Flame flipbook first, then the spark. */
        if(flash.hasFlame) {
            // Example: age 0.037 s gives frame 3, so column 3, row 0 and UVs u 0.6 to 0.8, v 0 to
            // 0.25. With a 0.15 s life, age stays below 0.15 and reaches at most frame 14 (column
            // 4, row 2).
            int frameFlat = ((int)(flash.age / FRAME_DURATION))
                % (FLASH_COLUMNS * FLASH_ROWS);
            int column = frameFlat % FLASH_COLUMNS;
            int row    = frameFlat / FLASH_COLUMNS;
            float u0 = column / (float)FLASH_COLUMNS;
            float v0 = row    / (float)FLASH_ROWS;
            float u1 = u0 + 1f / FLASH_COLUMNS;
            float v1 = v0 + 1f / FLASH_ROWS;

            // Both flame planes run from the muzzle (z = 0) forward to z = 100 and span ±50
            // sideways at scale 1, so the flame extends out of the barrel instead of being centred
            // on it.
            flashTexture.bind(0);
            renderer.begin(mvpMatrix, GL20.GL_TRIANGLES);
            // Set after begin, which binds the renderer's shader, so the sampler points at unit 0
            // where the texture was just bound.
            renderer.getShader().setUniformi("u_sampler0", 0);
            /* Plane spanned by the local X axis and the forward axis. */
            addQuad(packedColor,
                    FLASH_QUAD,  0f, 0f, FLASH_QUAD,  0f, 2f * FLASH_QUAD,
                    -FLASH_QUAD, 0f, 2f * FLASH_QUAD, -FLASH_QUAD, 0f, 0f,
                    u0, v0, u1, v1);
            /* Plane spanned by the local Y axis and the forward axis. */
            addQuad(packedColor,
                    0f, FLASH_QUAD,  0f,  0f, FLASH_QUAD,  2f * FLASH_QUAD,
                    0f, -FLASH_QUAD, 2f * FLASH_QUAD,  0f, -FLASH_QUAD, 0f,
                    u0, v0, u1, v1);
            renderer.end();
        }

        // Independent of hasFlame, so a particle can draw the flipbook, the spark, or both in the
        // same frame.
        if(flash.sparkLife > 0f) {
            sparkTexture.bind(0);
            renderer.begin(mvpMatrix, GL20.GL_TRIANGLES);
            renderer.getShader().setUniformi("u_sampler0", 0);
            // A 50 × 50 square in the local XY plane centred on the muzzle, so it faces along
            // forward and uses the whole texture.
            addQuad(packedColor,
                    SPARK_QUAD, -SPARK_QUAD, 0f,
                    SPARK_QUAD,  SPARK_QUAD, 0f,
                    -SPARK_QUAD, SPARK_QUAD, 0f,
                    -SPARK_QUAD, -SPARK_QUAD, 0f,
                    0f, 0f, 1f, 1f);
            renderer.end();
        }

        // Restores depth writes, turns depth testing off and returns to the usual alpha blend
        // function; blending itself and face culling stay as set above.
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private void addQuad(float color,
                         float x0, float y0, float z0,
                         float x1, float y1, float z1,
                         float x2, float y2, float z2,
                         float x3, float y3, float z3,
                         float u0, float v0, float u1, float v1) {
        // Triangles (0,1,2) and (0,2,3). Corner 0 takes (u0,v0), 1 takes (u1,v0), 2 takes (u1,v1)
        // and 3 takes (u0,v1), so corners must be passed in order around the quad.
        addVertex(color, x0, y0, z0, u0, v0);
        addVertex(color, x1, y1, z1, u1, v0);
        addVertex(color, x2, y2, z2, u1, v1);
        addVertex(color, x0, y0, z0, u0, v0);
        addVertex(color, x2, y2, z2, u1, v1);
        addVertex(color, x3, y3, z3, u0, v1);
    }

    private void addVertex(float color, float x, float y, float z,
                           float u, float v) {
        // Colour and texture coordinate are attributes for the following vertex call, so they must
        // be set first.
        renderer.color(color);
        renderer.texCoord(u, v);
        renderer.vertex(x, y, z);
    }

    @Override
    public void dispose() {
        renderer.dispose();
        flashTexture.dispose();
        sparkTexture.dispose();
    }
}
