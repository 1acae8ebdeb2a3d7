/*
 * Simulates thrown projectiles as Bullet sphere bodies in the shared GameWorld, optionally pairing
 * each with a model scene, and draws fading trails behind those flagged smoke. addGrenade creates
 * the body and scene. update then reads each body's transform and velocity every frame to move the
 * model, fire impact callbacks, record trail points and expire grenades, and render draws the
 * recorded points as strips. The fields point, transform and scratch are scratch state overwritten
 * for each grenade in turn. remove and dispose release the Bullet objects each grenade owns.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.physics.bullet.collision.btSphereShape;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;

import net.mgsx.gltf.scene3d.scene.Scene;

/**
 * Thrown grenades simulated as Bullet sphere bodies, each with an optional model and,
 * for trailed grenades, a fading billboard trail.
 */
public class GrenadeTrails implements Disposable {

    /** Seconds from the throw until a trailed grenade detonates. */
    public static final float FUSE = 2f;

    /** Launch speed of a thrown grenade. */
    public static final float THROW_SPEED = 20f;

    public static final float TRAIL_STEP = 0.1f;

    /** Velocity change that counts as an impact. */
    private static final float IMPACT_SPEED_DELTA = 0.8333333f;
    private static final short COLLISION_GROUP = 128;
    /**
     * Damping applied once a grenade has bounced up out of a fall, replacing the 0.05/0.5 set at
     * spawn.
     */
    private static final float SETTLED_LINEAR_DAMPING = 0.75f;
    private static final float SETTLED_ANGULAR_DAMPING = 0.9f;

    private final GameWorld world;
    private final String modelPath;

    /** Callbacks fired from {@link #update}. */
    public interface GrenadeListener {
        void onDetonate(Grenade grenade, Vector3 position);

        void onImpact(Grenade grenade, Vector3 position);
    }

    /** A single flying grenade. */
    public static class Grenade {
        public final int ownerId;
        /** Trailed grenades record a trail and detonate when the fuse runs out; others can be retrieved. */
        public final boolean smoke;
        Scene scene;
        btRigidBody body;
        btRigidBody.btRigidBodyConstructionInfo constructionInfo;
        btSphereShape shape;
        /**
         * Counts down from FUSE during update; elapsed() is derived from it, so trail timestamps
         * share this clock.
         */
        float timer = FUSE;
        /**
         * Starts at zero, so the first qualifying velocity change fires an impact at once.
         */
        float impactCooldown;
        /** Set after the first upward bounce from a fall; the body is damped harder from then on. */
        boolean settled;
        final Vector3 velocity = new Vector3();          // velocity seen on the previous update
        /**
         * Parallel to trailTimes: the point and the timestamp at the same index belong together.
         */
        final Array<Vector3> allTimeTrailPoints = new Array<>();
        final FloatArray trailTimes = new FloatArray();

        /** Seconds since the throw. */
        float elapsed() {
            return FUSE - timer;
        }

        Grenade(int ownerId, boolean smoke) { this.ownerId = ownerId; this.smoke = smoke; }
    }

    private final Array<Grenade> grenades = new Array<>();
    private final Matrix4 transform = new Matrix4();
    private final Vector3 point = new Vector3();
    private final Vector3 scratch = new Vector3();
    /** Collision radius, taken from the first loaded model; negative until known. */
    private float radius = -1f;
    private static final float TRAIL_MIN_GAP = 0.10f;
    private static final float TRAIL_POINT_SPACING = 0.05f;
    /** Age after which a trail point has fully faded. */
    private static final float TRAIL_DURATION = 0.35f;

    /**
     * Holds at most 12000 vertices with colours and one texture-coordinate set, which is 2000
     * six-vertex trail segments per render call.
     */
    private final ImmediateModeRenderer20 trailRenderer = new ImmediateModeRenderer20(12000, false, true, 1);
    private Texture trailTexture;
    private final Vector3 side = new Vector3(), axis = new Vector3(), toCam = new Vector3();

    public GrenadeTrails(GameWorld world, String modelPath) {
        this.world = world;
        this.modelPath = modelPath;
    }

    /** Spawns a grenade at {@code pos}, launched along {@code vel}. */
    public Grenade addGrenade(int ownerId, boolean smoke, Vector3 pos, Vector3 vel) {
        Grenade g = new Grenade(ownerId, smoke);
        if (modelPath != null && Gdx.files.internal(modelPath).exists()) {
            g.scene = new Scene(world.loadScene(modelPath).scene);
            if (radius < 0f) {
                BoundingBox box = new BoundingBox();
                g.scene.modelInstance.calculateBoundingBox(box);
                // Half the largest bounding-box extent, floored at 0.02; for example, a 0.1 × 0.06
                // × 0.06 box gives 0.05.
                radius = Math.max(0.02f, Math.max(box.getWidth(), Math.max(box.getHeight(), box.getDepth())) * 0.5f);
            }
            world.sceneManager.addScene(g.scene);
        }
        if (radius < 0f) {
            // Used when no model could be loaded to measure.
            radius = 0.04f;
        }
        float mass = 5f;
        g.shape = new btSphereShape(radius);
        Vector3 inertia = new Vector3();
        g.shape.calculateLocalInertia(mass, inertia);
        // With a null motion state, transforms are read straight from the body.
        g.constructionInfo = new btRigidBody.btRigidBodyConstructionInfo(mass, null, g.shape, inertia);
        g.body = new btRigidBody(g.constructionInfo);
        g.body.setWorldTransform(transform.setToTranslation(pos));
        g.body.setFriction(0.6f);
        g.body.setRollingFriction(0.3f);
        g.body.setRestitution(0.3f);
        g.body.setDamping(0.05f, 0.5f);
        // Continuous collision thresholds scale with the radius; with a radius of 0.05 they are
        // 0.025 and 0.04, which keeps a fast throw from passing through thin geometry.
        g.body.setCcdMotionThreshold(radius * 0.5f);
        g.body.setCcdSweptSphereRadius(radius * 0.8f);
        // Only the direction of vel is used, and the speed is always THROW_SPEED; a zero vector
        // stays zero after nor, giving a motionless body.
        g.body.setLinearVelocity(scratch.set(vel).nor().scl(THROW_SPEED));
        // Spin about the axis perpendicular to the throw direction and up; a straight vertical
        // throw gives a zero cross product and no spin.
        g.body.setAngularVelocity(scratch.set(vel).crs(Vector3.Y).nor().scl(-8f));
        // Bullet lets two bodies collide only when each one's group matches the other's mask, so
        // this body collides only with bodies in group 2 whose mask includes 128.
        world.physicsWorld.addRigidBody(g.body, COLLISION_GROUP, 2);
        // Seeds the previous-frame velocity, so the first update does not read the launch itself
        // as an impact.
        g.velocity.set(vel).nor().scl(THROW_SPEED);
        if (smoke) {
            g.allTimeTrailPoints.add(new Vector3(pos));
            g.trailTimes.add(0f);
        }
        grenades.add(g);
        // Sets point and the model transform to the spawn position right away.
        syncTransform(g);
        return g;
    }

    /** Removes the owner's untrailed grenade and writes its position to {@code out}; false if there is none. */
    public boolean retrieve(int ownerId, Vector3 out) {
        // Takes the first matching untrailed grenade in spawn order.
        for (int i = 0; i < grenades.size; i++) {
            Grenade g = grenades.get(i);
            if (g.ownerId == ownerId && !g.smoke) {
                g.body.getWorldTransform(transform);
                transform.getTranslation(out);
                remove(i);
                return true;
            }
        }
        return false;
    }

    public void update(float dt, GrenadeListener listener) {
        // Runs backwards because remove(i) shifts every later entry down.
        for (int i = grenades.size - 1; i >= 0; i--) {
            Grenade g = grenades.get(i);
            // Refreshes point, which the impact, trail and detonation steps below all read.
            syncTransform(g);

            g.impactCooldown -= dt;
            scratch.set(g.body.getLinearVelocity());
            // Needs an expired cooldown, a velocity change above the threshold and a previous
            // speed above it. A fall at (0,-5,0) that bounces to (0,1.5,0) changes by 6.5 and
            // fires, then blocks further impacts for 0.15 s.
            if (g.impactCooldown <= 0f && g.velocity.dst(scratch) > IMPACT_SPEED_DELTA
                    && g.velocity.len() > IMPACT_SPEED_DELTA) {
                g.impactCooldown = 0.15f;
                // point is the shared field that the next syncTransform overwrites; onDetonate, by
                // contrast, receives its own copy.
                listener.onImpact(g, point);
            }
            // Triggers when the previous vertical speed was below -0.5 and rose by more than 0.5;
            // for example, -3 to 0.8 is a rise of 3.8.
            if (!g.settled && g.velocity.y < -0.5f && scratch.y - g.velocity.y > 0.5f) {
                g.settled = true;
                g.body.setDamping(SETTLED_LINEAR_DAMPING, SETTLED_ANGULAR_DAMPING);
            }
            g.velocity.set(scratch);

            if (g.smoke) {
                // New points are kept at least TRAIL_POINT_SPACING apart, so a resting grenade
                // adds no points.
                if (g.allTimeTrailPoints.size == 0 || g.allTimeTrailPoints.peek()
                        .dst(point) >= TRAIL_POINT_SPACING) {
                    g.allTimeTrailPoints.add(new Vector3(point));
                    g.trailTimes.add(g.elapsed());
                }
                // Drop points that have fully faded, always keeping the newest one.
                while (g.allTimeTrailPoints.size > 1 && g.elapsed() - g.trailTimes.first() > TRAIL_DURATION) {
                    g.allTimeTrailPoints.removeIndex(0);
                    g.trailTimes.removeIndex(0);
                }
            }

            // Untrailed grenades never detonate and are removed once the timer passes -3, that is,
            // five seconds after the throw.
            g.timer -= dt;
            if (g.smoke && g.timer <= 0f) {
                listener.onDetonate(g, new Vector3(point));
                // Removed after the callback, so the listener still sees a live grenade.
                remove(i);
            } else if (!g.smoke && g.timer < -3f) {
                remove(i);
            }
        }
    }

    /** Renders the trails as camera-facing strips (depth-tested, additive, no depth writes). */
    public void render(Camera camera) {
        // A strip needs at least two points, so rendering is skipped when no grenade has one.
        boolean hasTrail = false;
        for (Grenade g : grenades) {
            if (g.allTimeTrailPoints.size >= 2) {
                hasTrail = true;
            }
        }
        if (!hasTrail) {
            return;
        }
        if (trailTexture == null) {
            // Loaded lazily once; if the file is missing, nothing is drawn and the check repeats
            // next frame.
            FileHandle handle = Gdx.files.internal("gwm/Textures/Billboard/GrenadeTrail.png");
            if (!handle.exists()) {
                return;
            }
            trailTexture = new Texture(handle);
            trailTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        // Trails are hidden behind scene geometry, but with depth writes off and additive blending
        // they never hide each other.
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthMask(false);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        trailTexture.bind(0);
        trailRenderer.begin(camera.combined, GL20.GL_TRIANGLES);
        // Points the shader sampler at unit 0, where the texture was just bound.
        trailRenderer.getShader().setUniformi("u_sampler0", 0);
        for (Grenade g : grenades) {
            Array<Vector3> points = g.allTimeTrailPoints;
            // Stop when the vertex buffer is full; never flush mid begin/end.
            for (int j = 1; j < points.size && trailRenderer.getNumVertices() + 6 <= trailRenderer.getMaxVertices(); j++) {
                Vector3 a = points.get(j - 1);
                Vector3 b = points.get(j);
                // The last segment reaches to the grenade's current position.
                Vector3 end = j == points.size - 1 ? bodyPosition(g) : b;
                axis.set(end).sub(a);
                if (!axis.isZero(1e-6f)) {
                    toCam.set(camera.position).sub(a);
                    // Perpendicular to both the segment and the view direction, scaled to a
                    // half-width of 0.05; when the segment points at the camera, the cross product
                    // is zero and the strip collapses.
                    side.set(axis).crs(toCam).nor().scl(0.05f);
                    // v runs along the trail; with 4 points, segment starts sit at 0, 0.25 and
                    // 0.5.
                    float aV = (float) (j - 1) / points.size;
                    float bV = (float) j / points.size;
                    float aAlpha = trailAlpha(g, j - 1);
                    // The newest end stays fully opaque, because it is drawn at the live body
                    // position.
                    float bAlpha = j == points.size - 1 ? 1f : trailAlpha(g, j);
                    // Two triangles per segment: (a−, a+, end+) and (a−, end+, end−).
                    addTrailVertex(a.x - side.x, a.y - side.y, a.z - side.z, 0f, aV, aAlpha);
                    addTrailVertex(a.x + side.x, a.y + side.y, a.z + side.z, 1f, aV, aAlpha);
                    addTrailVertex(end.x + side.x, end.y + side.y, end.z + side.z, 1f, bV, bAlpha);
                    addTrailVertex(a.x - side.x, a.y - side.y, a.z - side.z, 0f, aV, aAlpha);
                    addTrailVertex(end.x + side.x, end.y + side.y, end.z + side.z, 1f, bV, bAlpha);
                    addTrailVertex(end.x - side.x, end.y - side.y, end.z - side.z, 0f, bV, bAlpha);
                }
            }
        }
        trailRenderer.end();
        // Restores depth writes and standard alpha blending; blending and depth testing stay
        // enabled.
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * A separate output vector, so drawing the trail head leaves point unchanged.
     */
    private final Vector3 headPos = new Vector3();

    private Vector3 bodyPosition(Grenade g) {
        g.body.getWorldTransform(transform);
        return transform.getTranslation(headPos);
    }

    /** Opacity of a trail point, fading linearly to zero over {@link #TRAIL_DURATION}. */
    private static float trailAlpha(Grenade g, int index) {
        // A point recorded at 0.1 s has alpha 1 − 0.175 / 0.35 = 0.5 at 0.275 s, and 0 from 0.45 s
        // on.
        return Math.max(0f, 1f - (g.elapsed() - g.trailTimes.get(index)) / TRAIL_DURATION);
    }

    private void addTrailVertex(float x, float y, float z, float u, float v, float alpha) {
        // Colour and texture coordinate must be set before vertex(), which takes them for that
        // vertex.
        trailRenderer.color(1f, 1f, 1f, alpha);
        trailRenderer.texCoord(u, v);
        trailRenderer.vertex(x, y, z);
    }

    /** Copies the body's transform into {@code point} and onto the model. */
    private void syncTransform(Grenade g) {
        g.body.getWorldTransform(transform);
        transform.getTranslation(point);
        if (g.scene != null) {
            g.scene.modelInstance.transform.set(transform);
        }
    }

    private void remove(int index) {
        Grenade g = grenades.removeIndex(index);
        if (g.scene != null) {
            world.sceneManager.removeScene(g.scene);
        }
        // The body leaves the dynamics world before it and its construction info and shape are
        // disposed.
        world.physicsWorld.removeRigidBody(g.body);
        g.body.dispose();
        g.constructionInfo.dispose();
        g.shape.dispose();
    }

    @Override
    public void dispose() {
        // Removing from the end avoids shifting the array on each step.
        while (grenades.size > 0) {
            remove(grenades.size - 1);
        }
        trailRenderer.dispose();
        if (trailTexture != null) trailTexture.dispose();
    }
}
