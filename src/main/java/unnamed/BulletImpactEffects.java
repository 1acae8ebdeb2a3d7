/*
 * Spawns and draws short-lived bullet impact effects: pooled spark, flash and smoke particles,
 * lasting hole decals taken from a 2x2 atlas, and animated blood sprites whose sheets are listed
 * in XML config. spawnImpact and spawnBloodSplat only record state and play a sound. renderEffects
 * is called once per frame with the frame time, and it both advances that state (aging, motion,
 * expiry) and issues the draw calls, so nothing moves while it is not called. All geometry goes
 * through one ImmediateModeRenderer20: beginBatch opens it once per texture and addQuad feeds it
 * quads. The scratch vectors and cameraRight/cameraUp are shared between methods, which is why
 * renderEffects recomputes the camera axes after the spawn code has used them as temporaries.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.XmlReader;

public class BulletImpactEffects implements Disposable {
    private enum EffectType {
        SPARK,
        LIGHT,
        SMOKE
    }

    /**
     * Pooled particle state. kind selects the texture, drag, gravity and quad shape used in
     * renderParticles. position and velocity are final and changed in place, so a pooled instance
     * is reused without allocating.
     */
    private static class Particle {
        EffectType kind;
        final Vector3 position = new Vector3();
        final Vector3 velocity = new Vector3();
        float age;
        float lifetime;
        float startSize;
        float endSize;
    }

    /**
     * One blood animation sheet read from XML: rows x columns frames are played once over lifetime
     * seconds while the quad grows from minSize to maxSize.
     */
    private static class AnimationConfig {
        String url;
        int rows;
        int columns;
        float lifetime;
        float minSize;
        float maxSize;
    }

    /**
     * A hole decal: a centre lifted slightly off the surface, two in-plane axes already turned by
     * a random angle, and a 0-based cell index into the 2x2 impact atlas.
     */
    private static class Decal2 {
        final Vector3 position = new Vector3();
        final Vector3 tangent = new Vector3();
        final Vector3 bitangent = new Vector3();
        int frame;
        float scale;
    }

    private static class ImpactVariant {
        int[] frames;
        float size;

        /**
         * Size is given in hundredths, so 4 becomes 0.04, which addQuad uses as the half-extent
         * along each decal axis.
         */
        ImpactVariant(int[] frames, float sizePercent) {
            this.frames = frames;
            this.size = sizePercent / 100f;
        }
    }

    private static class BloodSplat {
        AnimationConfig config;
        final Vector3 position = new Vector3();
        float age;
    }

    /**
     * Decal caps. When the list is full, the oldest decal is taken out and reused, so holes vanish
     * in the order they were made.
     */
    private static final int MAX_DECALS = 200;
    private static final int MAX_DECALS_LOW_QUALITY = 60;

    /**
     * A particle moves from particles to freeParticles when it expires, and back when
     * spawnParticle pops it.
     */
    private final Array<Particle> particles = new Array<Particle>();
    private final Array<Particle> freeParticles = new Array<Particle>();

    /**
     * Read once at construction, so a later change of graphicsLevel does not affect an existing
     * instance. When true, it lowers the decal cap and turns smoke off.
     */
    private final boolean lowQuality = GameState.graphicsLevel == 0;
    /**
     * Reused buffer for the spawn point pushed off the surface; spawnParticle copies from it, so
     * the next impact can overwrite it.
     */
    private final Vector3 offset = new Vector3();
    private final Array<Decal2> decals = new Array<Decal2>();
    /**
     * 256*6*2 = 3072 vertices, which is 512 six-vertex quads per batch; addQuad drops any quads
     * beyond that.
     */
    private final ImmediateModeRenderer20 renderer = new ImmediateModeRenderer20(256 * 6 * 2, false, true, 1);
    private final Texture sparkTexture;
    private final Texture lightTexture;
    private final Texture smokeTexture;
    private final Texture impactTexture;
    private final SoundBank sounds;

    /**
     * One list per category, in the order billboard, shoot, animation. A category missing from the
     * XML still gets an empty list, so category indices stay fixed.
     */
    private final Array<Array<AnimationConfig>> bloodsByCategory = new Array<Array<AnimationConfig>>();
    /**
     * Blood textures keyed by url, loaded the first time a sprite using them is drawn; they are
     * owned here and released in dispose.
     */
    private final ObjectMap<String, Texture> textureCache = new ObjectMap<String, Texture>();
    private final Array<BloodSplat> bloodSplats = new Array<BloodSplat>();

    /**
     * Defaults indexed by material, in the same order as impactSounds. Cell numbers are 1-based
     * atlas cells and sizes are hundredths; loadImpactConfig may replace any entry.
     */
    private final ImpactVariant[] impactVariants = new ImpactVariant[] {
        new ImpactVariant(new int[] { 3 }, 4f),
        new ImpactVariant(new int[] { 2 }, 5f),
        new ImpactVariant(new int[] { 1, 4 }, 8f)
    };
    private static final String[] impactSounds = new String[] {
        "sfx_bullet_impact_concrete",
        "sfx_bullet_impact_metal",
        "sfx_bullet_impact_wood"
    };

    private final Vector3 scratchDir = new Vector3();
    private final Vector3 scratchA = new Vector3();
    private final Vector3 scratchB = new Vector3();
    private final Vector3 cameraRight = new Vector3();
    private final Vector3 cameraUp = new Vector3();

    /**
     * Loads all four textures and both configs up front, so construction needs a live GL context
     * and an existing blood config file.
     */
    public BulletImpactEffects(SoundBank sounds) {
        this.sounds = sounds;
        sparkTexture = loadTexture("Particles/Texture/Faisca2.png");
        lightTexture = loadTexture("Particles/Texture/Faisca1.png");
        smokeTexture = loadTexture("Particles/Texture/BaseSomkeAnime_A_TX_1024_5x5.png");
        impactTexture = loadTexture("Textures/BulletImpact/BulletImpact.png");

        loadBloodConfig();
        loadImpactConfig();
    }

    /**
     * Replaces impactVariants entries from ImpactConfig.xml, or keeps all defaults when the file
     * is absent. The child order brick, steel, wood maps to indices 0, 1, 2, the same slots as
     * impactSounds.
     */
    private void loadImpactConfig() {
        FileHandle file = Gdx.files.internal("gwm/Config/ImpactConfig.xml");
        if (!file.exists()) return;
        XmlReader.Element root = new XmlReader().parse(file);
        String[] names = new String[] { "brick", "steel", "wood" };
        for (int i = 0; i < names.length; i++) {
            XmlReader.Element impact = root.getChildByName(names[i]);
            impact = impact == null ? null : impact.getChildByName("impact");
            if (impact == null) continue;
            // A missing numframe attribute splits into a single empty string, which fails to parse
            // and so keeps the default for that material.
            String[] splits = impact.getAttribute("numframe", "").split(",");
            int[] frames = new int[splits.length];
            try {
                for (int j = 0; j < splits.length; j++) {
                    // Clamped to 1..4 so that after spawnDecal subtracts one the cell is always
                    // 0..3 in the 2x2 atlas; for example "0,7" yields cells 1 and 4.
                    frames[j] = MathUtils.clamp(Integer.parseInt(splits[j].trim()), 1, 4);
                }
            } catch (NumberFormatException ignored) {
                // a malformed entry keeps the built-in variant
                continue;
            }
            // size is in hundredths here too: the default 4 means 0.04.
            impactVariants[i] = new ImpactVariant(frames, impact.getFloatAttribute("size", 4f));
        }
    }

    /**
     * Fills bloodsByCategory from BloodTextureConfig.xml and always adds exactly three lists, one
     * per name.
     */
    private void loadBloodConfig() {
        XmlReader.Element root = new XmlReader().parse(Gdx.files.internal("gwm/Config/BloodTextureConfig.xml"));
        String[] names = new String[] { "billboard", "shoot", "animation" };
        for (String name : names) {
            Array<AnimationConfig> list = new Array<AnimationConfig>();
            XmlReader.Element category = root.getChildByName(name);
            if (category != null) {
                for (XmlReader.Element blood : category.getChildrenByName("blood")) {
                    AnimationConfig config = new AnimationConfig();
                    config.url = AssetPaths.normalizePath(blood.getAttribute("url"));
                    // Row and column counts are forced to at least 1, so renderBloodSplats never
                    // works with an empty frame count or divides by zero.
                    config.rows = Math.max(1, blood.getIntAttribute("row", 1));
                    config.columns = Math.max(1, blood.getIntAttribute("column", 1));
                    // Converts milliseconds to seconds and hundredths to world units; the defaults
                    // give 0.2 s and sizes from 0.4 to 0.7.
                    config.lifetime = blood.getFloatAttribute("lifetime", 200f) / 1000f;
                    config.minSize = blood.getFloatAttribute("minsize", 40f) / 100f;
                    config.maxSize = blood.getFloatAttribute("maxsize", 70f) / 100f;
                    // Entries whose texture file is missing are dropped, so a category can end up
                    // empty, and then it spawns no sprite.
                    if (Gdx.files.internal(config.url).exists()) {
                        list.add(config);
                    }
                }
            }
            bloodsByCategory.add(list);
        }
    }

    /**
     * The body-hit sound plays even when the chosen category has no usable sheet. A null camera
     * suppresses only the sound.
     */
    public void spawnBloodSplat(Vector3 origin, Vector3 normal, int category, Camera camera) {
        // Out-of-range categories are clamped: 5 maps to the last list (index 2) and -1 to the
        // first.
        Array<AnimationConfig> list = bloodsByCategory.get(MathUtils.clamp(category, 0, bloodsByCategory.size - 1));
        if (list.size > 0) {
            BloodSplat splat = new BloodSplat();
            splat.config = list.random();
            // The sprite sits 0.05 units against the normal, on the opposite side from where
            // impact particles spawn. normal itself is left unchanged because position is set from
            // it first.
            splat.position.set(normal).nor().scl(-0.05f).add(origin);
            bloodSplats.add(splat);
        }
        if (camera != null) {
            sounds.playAt("sfx_impact_bullet_body", origin, camera, 1f);
        }
    }

    /**
     * A cache miss loads the texture and stores it under its url, so later sprites with the same
     * sheet share one texture.
     */
    private Texture getBloodTexture(AnimationConfig config) {
        Texture texture = textureCache.get(config.url);
        if (texture == null) {
            textureCache.put(config.url, texture = loadTexture(Gdx.files.internal(config.url)));
        }
        return texture;
    }

    /**
     * Relative paths are resolved under the internal gwm/ folder.
     */
    private static Texture loadTexture(String path) {
        return loadTexture(Gdx.files.internal("gwm/" + path));
    }

    /**
     * All effect textures pass through AlphaMaskLoader with the flag true and share the same min
     * and mag filtering.
     */
    private static Texture loadTexture(FileHandle file) {
        Texture texture = AlphaMaskLoader.loadTexture(file, true);
        texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
        return texture;
    }

    /**
     * material is clamped to 0..2 and selects both the decal variant and the sound, so
     * impactVariants and impactSounds must stay in the same order.
     */
    public void spawnImpact(Vector3 origin, Vector3 normal, int material, Camera camera) {
        material = MathUtils.clamp(material, 0, impactSounds.length - 1);
        // Particles start 0.05 units in front of the surface. The decal uses the raw origin and
        // applies its own smaller lift.
        offset.set(normal).scl(0.05f).add(origin);

        // Sparks appear on 70% of impacts; (int)(2 + 2r) with r in [0,1) gives 2 or 3 of them.
        if (MathUtils.random() < 0.7f) {
            int count = (int)(2f + 2f * MathUtils.random());
            for (int i = 0; i < count; i++) {
                spawnParticle(EffectType.SPARK, offset, 0.05f, normal, 80.5f, 4f, 10f, 0.05f, 0.18f, 1f, 2.5f, 1f, 1f);
            }
        }

        // One flash per impact. With zero spread and zero speed it stays at offset, and only its
        // size and alpha change.
        spawnParticle(EffectType.LIGHT, offset, 0f, normal, 0f, 0f, 0f, 0.1f, 0.2f, 1f, 2f, 2f, 2.5f);

        // Smoke is skipped entirely in low quality; otherwise it follows the same 70% chance and
        // 2-or-3 count as sparks.
        if (!lowQuality && MathUtils.random() < 0.7f) {
            int count = (int)(2f + 2f * MathUtils.random());
            for (int i = 0; i < count; i++) {
                spawnParticle(EffectType.SMOKE, offset, 0.1f, normal, 45.5f, 1f, 5f, 0.2f, 1f, 0.8f, 1.5f, 1f, 2f);
            }
        }

        spawnDecal(origin, normal, impactVariants[material]);

        if (camera != null) {
            sounds.playAt(impactSounds[material], origin, camera, 1f);
        }
    }

    /**
     * Takes a pooled or new particle and places it at a random point within spread of origin. It
     * gets a velocity inside a cone of coneDeg degrees around dir, and its lifetime and sizes are
     * drawn uniformly from the given ranges. dir is used as the cone axis without normalising, so
     * its length scales the speed.
     */
    private void spawnParticle(EffectType kind, Vector3 origin, float spread, Vector3 dir, float coneDeg, float minSpeed, float maxSpeed, float minLife, float maxLife, float minStartSize, float maxStartSize, float minEndSize, float maxEndSize) {
        // Pooled instances keep their old values, so every field is reassigned below; velocity is
        // zeroed for kinds spawned with no speed.
        Particle p = freeParticles.isEmpty() ? new Particle() : freeParticles.pop();
        p.kind = kind;
        p.age = 0f;
        p.velocity.setZero();

        // random point inside the unit sphere
        do {
            // Rejection sampling: points of the cube that fall outside the unit sphere are
            // redrawn, giving a uniform point in the ball (about 52% of draws are kept).
            scratchDir.set(MathUtils.random(-1f, 1f), MathUtils.random(-1f, 1f), MathUtils.random(-1f, 1f));
        } while (scratchDir.len2() > 1f);

        p.position.set(scratchDir).scl(spread).add(origin);
        if (maxSpeed > 0f) {
            // random direction inside a cone around dir
            float z = MathUtils.cosDeg(MathUtils.random(coneDeg));
            // z is the cosine of a random angle up to coneDeg and radius is its sine, so z*dir
            // plus radius times a unit perpendicular is a unit vector at that angle; 60° gives z
            // 0.5 and radius 0.866.
            float radius = (float)Math.sqrt(1f - z * z);
            // cameraRight and cameraUp are borrowed here as the two axes perpendicular to dir;
            // renderEffects recomputes them from the camera before drawing.
            computeTangent(dir, cameraRight);
            cameraUp.set(dir).crs(cameraRight);
            float angle = MathUtils.random(MathUtils.PI2);
            p.velocity.set(dir).scl(z)
                .mulAdd(cameraRight, radius * MathUtils.cos(angle))
                .mulAdd(cameraUp, radius * MathUtils.sin(angle))
                .scl(MathUtils.random(minSpeed, maxSpeed));
        }
        p.lifetime = MathUtils.random(minLife, maxLife);
        p.startSize = MathUtils.random(minStartSize, maxStartSize);
        p.endSize = MathUtils.random(minEndSize, maxEndSize);
        particles.add(p);
    }

    /**
     * Crosses the Y axis with dir, or X when dir is within about 26° of vertical (|y| >= 0.9), so
     * the cross product never gets close to zero. The result is unit length and perpendicular to
     * dir.
     */
    private static void computeTangent(Vector3 dir, Vector3 out) {
        out.set(Math.abs(dir.y) < 0.9f ? Vector3.Y : Vector3.X).crs(dir).nor();
    }

    /**
     * At the cap the oldest decal (index 0) is removed and reused; otherwise a new one is made.
     * The count therefore never exceeds 60 or 200.
     */
    private void spawnDecal(Vector3 origin, Vector3 normal, ImpactVariant variant) {
        Decal2 decal = decals.size >= (lowQuality ? MAX_DECALS_LOW_QUALITY : MAX_DECALS) ? decals.removeIndex(0) : new Decal2();

        // Picks one listed cell at random and makes it 0-based; frames {1, 4} yield cell 0 or 3.
        decal.frame = variant.frames[MathUtils.random(variant.frames.length - 1)] - 1;
        decal.scale = variant.size;
        // This 0.004-unit lift, together with the polygon offset used at draw time, keeps the
        // decal from z-fighting with the wall.
        decal.position.set(normal).scl(0.004f).add(origin);
        computeTangent(normal, decal.tangent);
        decal.bitangent.set(normal).crs(decal.tangent);

        // Both in-plane axes turn by the same random angle about the normal, which spins the hole
        // image while keeping it on the surface.
        float angle = MathUtils.random(360f);
        decal.tangent.rotate(normal, angle);
        decal.bitangent.rotate(normal, angle);
        decals.add(decal);
    }

    /**
     * Returning early when nothing is live also means no GL state changes that frame.
     */
    public void renderEffects(Camera camera, float deltaTime) {
        if (particles.size == 0 && decals.size == 0 && bloodSplats.size == 0) return;

        // Depth testing with writes off lets scene geometry hide effects without the effects
        // hiding each other; face culling is off so quads show from either side.
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        Gdx.gl.glDepthMask(false);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        if (decals.size > 0) {
            // A negative polygon offset pulls decal depth toward the camera, so the coplanar quad
            // passes the LEQUAL test against the surface.
            Gdx.gl.glEnable(GL20.GL_POLYGON_OFFSET_FILL);
            Gdx.gl.glPolygonOffset(-1f, -1f);
            beginBatch(camera, impactTexture);
            for (Decal2 decal : decals) {
                // impact texture is a 2x2 atlas
                float u = (decal.frame % 2) * 0.5f;
                float v = (decal.frame / 2) * 0.5f;
                addQuad(decal.position,
                    scratchA.set(decal.tangent).scl(decal.scale),
                    scratchB.set(decal.bitangent).scl(decal.scale),
                    u, v, u + 0.5f, v + 0.5f, 1f);
            }
            renderer.end();
            Gdx.gl.glDisable(GL20.GL_POLYGON_OFFSET_FILL);
        }

        // Iterates in reverse so removeIndex does not skip the element that shifts into slot i;
        // expired particles go back to the pool.
        for (int i = particles.size - 1; i >= 0; i--) {
            Particle p = particles.get(i);
            p.age += deltaTime;
            if (p.age >= p.lifetime) {
                freeParticles.add(particles.removeIndex(i));
                continue;
            }
            // Sparks get mild drag and a stronger fall, smoke gets strong drag and a slight fall,
            // and the flash gets neither.
            float drag = p.kind == EffectType.SPARK ? 1f : p.kind == EffectType.SMOKE ? 4f : 0f;
            float gravity = p.kind == EffectType.SPARK ? -0.378f : p.kind == EffectType.SMOKE ? -0.1f : 0f;
            // The linear drag factor is clamped at zero: smoke at 16 ms keeps 1 - 4*0.016 = 0.936
            // of its speed, and any frame of 0.25 s or longer stops it.
            p.velocity.scl(Math.max(0f, 1f - drag * deltaTime));
            p.velocity.y += gravity * deltaTime;
            p.position.mulAdd(p.velocity, deltaTime);
        }

        // Screen-aligned axes taken from the camera; they replace whatever spawnParticle left in
        // the same vectors.
        cameraRight.set(camera.direction).crs(camera.up).nor();
        cameraUp.set(cameraRight).crs(camera.direction).nor();

        // With depth writes off, draw order decides overlap: smoke first, then sparks, then
        // flashes, then blood on top.
        renderParticles(camera, EffectType.SMOKE, smokeTexture);
        renderParticles(camera, EffectType.SPARK, sparkTexture);
        renderParticles(camera, EffectType.LIGHT, lightTexture);
        // Blood sprites age only here, inside renderEffects.
        renderBloodSplats(camera, deltaTime);

        // Restores depth writes and turns the depth test off; blending stays enabled with the
        // alpha function.
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
    }

    /**
     * Draws every particle of one kind in a single batch, opened only when the first such particle
     * is found so no empty batch is issued. t stays below 1 because renderEffects has already
     * removed expired particles.
     */
    private void renderParticles(Camera camera, EffectType kind, Texture texture) {
        boolean started = false;
        for (Particle p : particles) {
            if (p.kind != kind) continue;
            if (!started) {
                beginBatch(camera, texture);
                started = true;
            }

            float t = p.age / p.lifetime;
            float size = MathUtils.lerp(p.startSize, p.endSize, t);
            if (kind == EffectType.SMOKE) {
                // smoke texture is a 5x5 animation sheet
                int frame = Math.min(24, (int)(t * 25f));
                float u = (frame % 5) / 5f;
                float v = (frame / 5) / 5f;
                // Smoke is drawn at half alpha with a half-extent of 0.4 times the interpolated
                // size.
                float r = 0.4f * size;
                addQuad(p.position, scratchA.set(cameraRight).scl(r), scratchB.set(cameraUp).scl(r),
                    u, v, u + 0.2f, v + 0.2f, 0.5f);
            } else if (kind == EffectType.LIGHT) {
                // Fully opaque for the first 90% of life, then a linear fade: t 0.95 gives alpha
                // 0.5.
                float alpha = t < 0.9f ? 1f : (1f - t) / 0.1f;
                float r = 0.05f * size;
                addQuad(p.position, scratchA.set(cameraRight).scl(r), scratchB.set(cameraUp).scl(r),
                    0f, 0f, 1f, 1f, alpha);
            } else {
                // sparks are stretched along their velocity
                scratchB.set(p.velocity).nor();
                // A zero velocity gives no direction to stretch along, so that spark is skipped
                // this frame.
                if (scratchB.isZero()) continue;
                // The width axis is the velocity crossed with the camera-to-particle vector, so
                // the streak faces the viewer; it has half-width 0.15*size and half-length
                // 0.2*size along the motion.
                scratchA.set(scratchB).crs(scratchDir.set(p.position).sub(camera.position)).nor().scl(0.15f * size);
                scratchB.scl(0.2f * size);
                addQuad(p.position, scratchA, scratchB, 0f, 0f, 1f, 1f, 1f);
            }
        }
        if (started) renderer.end();
    }

    /**
     * Ages, expires and draws each blood sprite in its own batch, since each sprite may use a
     * different sheet; reverse iteration keeps removal correct.
     */
    private void renderBloodSplats(Camera camera, float deltaTime) {
        for (int i = bloodSplats.size - 1; i >= 0; i--) {
            BloodSplat splat = bloodSplats.get(i);
            splat.age += deltaTime;
            if (splat.age >= splat.config.lifetime) {
                bloodSplats.removeIndex(i);
                continue;
            }
            AnimationConfig config = splat.config;
            float t = splat.age / config.lifetime;
            int frames = config.rows * config.columns;
            // Frames run row by row: with 2 rows and 4 columns at t 0.5 the frame is 4, giving x 0
            // and y 0.5.
            int frame = Math.min(frames - 1, (int)(t * frames));
            float u = 1f / config.columns;
            float v = 1f / config.rows;
            float x = (frame % config.columns) * u;
            float y = (frame / config.columns) * v;
            // The diameter goes from minSize to maxSize over the lifetime and is halved into the
            // half-extent addQuad expects.
            float r = MathUtils.lerp(config.minSize, config.maxSize, t) / 2f;
            beginBatch(camera, getBloodTexture(config));
            addQuad(splat.position, scratchA.set(cameraRight).scl(r), scratchB.set(cameraUp).scl(r),
                x, y, x + u, y + v, 1f);
            renderer.end();
        }
    }

    /**
     * The texture is bound to unit 0 and the sampler uniform is set after begin, because begin is
     * what binds the renderer's shader.
     */
    private void beginBatch(Camera camera, Texture texture) {
        texture.bind(0);
        renderer.begin(camera.combined, GL20.GL_TRIANGLES);
        renderer.getShader().setUniformi("u_sampler0", 0);
    }

    /**
     * right and up are half-extents: the corners are center ± right ± up, emitted as two triangles
     * that share the bottom-left and top-right corners. When the batch has no room for six more
     * vertices the quad is dropped, not flushed.
     */
    private void addQuad(Vector3 center, Vector3 right, Vector3 up, float u0, float v0, float u1, float v1, float alpha) {
        if (renderer.getNumVertices() + 6 > renderer.getMaxVertices()) return;
        addVertex(center.x - right.x - up.x, center.y - right.y - up.y, center.z - right.z - up.z, u0, v1, alpha);
        addVertex(center.x + right.x - up.x, center.y + right.y - up.y, center.z + right.z - up.z, u1, v1, alpha);
        addVertex(center.x + right.x + up.x, center.y + right.y + up.y, center.z + right.z + up.z, u1, v0, alpha);
        addVertex(center.x - right.x - up.x, center.y - right.y - up.y, center.z - right.z - up.z, u0, v1, alpha);
        addVertex(center.x + right.x + up.x, center.y + right.y + up.y, center.z + right.z + up.z, u1, v0, alpha);
        addVertex(center.x - right.x + up.x, center.y - right.y + up.y, center.z - right.z + up.z, u0, v0, alpha);
    }

    /**
     * The colour is white with the given alpha, so the texture's own colours show unchanged.
     */
    private void addVertex(float x, float y, float z, float u, float v, float alpha) {
        renderer.color(1f, 1f, 1f, alpha);
        renderer.texCoord(u, v);
        renderer.vertex(x, y, z);
    }

    /**
     * Releases the renderer, the four built-in textures and every cached blood texture.
     */
    @Override
    public void dispose() {
        renderer.dispose();
        sparkTexture.dispose();
        lightTexture.dispose();
        smokeTexture.dispose();
        impactTexture.dispose();
        for (Texture texture : textureCache.values()) {
            texture.dispose();
        }
    }
}
