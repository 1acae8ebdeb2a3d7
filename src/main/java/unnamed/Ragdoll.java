/*
 * Loads a ragdoll description for the male or female skeleton from XML once per path and caches
 * it. It builds one capsule rigid body per described bone, at that bone's current pose, and joins
 * them with hinge or cone-twist constraints in the shared physics world. While the ragdoll exists,
 * the animator is paused, and each update writes the body poses back as bone override transforms
 * through the inverse skeleton-to-world transform and each body's stored local offset. Impulses
 * and spine queries find bodies by bone name. dispose removes everything from the world and hands
 * the bones back to the animator.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.collision.btCapsuleShape;
import com.badlogic.gdx.physics.bullet.dynamics.btConeTwistConstraint;
import com.badlogic.gdx.physics.bullet.dynamics.btHingeConstraint;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody;
import com.badlogic.gdx.physics.bullet.dynamics.btTypedConstraint;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.XmlReader;

/** Converte um personagem animado em um conjunto de corpos rígidos ligados por restrições, copiando suas transformações de volta para os ossos. */
public class Ragdoll implements Disposable {

    /**
     * Passed to addRigidBody as the bodies' collision group, with 2 as the mask.
     */
    private static final short COLLISION_GROUP = (short)0x0040;
    private static final float IMPULSE_SCALE = 4f;
    /**
     * Static and keyed by file path, so every ragdoll of the same sex shares one parsed
     * description. A missing file is cached as null.
     */
    private static final ObjectMap<String, RagdollData> CACHE = new ObjectMap<>();

    private static class RagdollData {
        final Array<RigidData> rigids = new Array<>();
        final Array<ConstraintData> constraints = new Array<>();
    }

    private static class RigidData {
        String name;
        final Vector3 position = new Vector3();
        final Vector3 rotation = new Vector3(); // graus, aplicados em Z, Y, X
        /**
         * Read from the XML with defaults of mass 50, radius 5 and height 0. Radius and height are
         * scaled by the skeleton's world scale, and mass by 0.1.
         */
        float mass, radius, height;
    }

    private static class ConstraintData {
        String bodyA, bodyB;
        /**
         * 0 builds a hinge; any other value, including the default of 1, builds a cone-twist.
         */
        int type;
        final Vector3 pivot = new Vector3(), axis = new Vector3();
        float minAngle, maxAngle;
    }

    private static RagdollData loadRagdollData (boolean female) {
        String path = "gwm/3D/Character/Extern/Ragdoll" + (female ? "Female" : "Male") + ".xml";
        RagdollData cached = CACHE.get(path);
        // containsKey distinguishes a cached null (missing file) from a path never loaded, so a
        // missing file is checked only once.
        if (cached != null || CACHE.containsKey(path)) return cached;
        FileHandle file = Gdx.files.internal(path);
        RagdollData d = null;
        if (file.exists()) {
            d = new RagdollData();
            XmlReader.Element root = new XmlReader().parse(file);
            for (XmlReader.Element r : root.getChildByName("Rigids").getChildrenByName("Rigid")) {
                RigidData rb = new RigidData();
                rb.name = r.getAttribute("name");
                parseVector(r.getAttribute("pos"), rb.position);
                parseVector(r.getAttribute("rot"), rb.rotation);
                rb.mass = r.getFloatAttribute("mass", 50f);
                rb.radius = r.getFloatAttribute("radius", 5f);
                rb.height = r.getFloatAttribute("height", 0f);
                d.rigids.add(rb);
            }
            for (XmlReader.Element c : root.getChildByName("Constraints").getChildrenByName("Constraint")) {
                ConstraintData cd = new ConstraintData();
                cd.bodyA = c.getAttribute("bodyA");
                cd.bodyB = c.getAttribute("bodyB");
                cd.type = c.getIntAttribute("type", 1);
                parseVector(c.getAttribute("pivotA"), cd.pivot);
                parseVector(c.getAttribute("inAxisA"), cd.axis);
                cd.minAngle = c.getFloatAttribute("minAngle", -30f);
                cd.maxAngle = c.getFloatAttribute("maxAngle", 30f);
                d.constraints.add(cd);
            }
        }
        CACHE.put(path, d);
        return d;
    }

    /**
     * Expects at least three comma-separated floats; extra fields are ignored, and fewer throw.
     */
    private static void parseVector (String s, Vector3 out) {
        String[] a = s.split(",");
        out.set(Float.parseFloat(a[0].trim()), Float.parseFloat(a[1].trim()), Float.parseFloat(a[2].trim()));
    }

    /** Talvez {@code null} se o esqueleto ou o ragdoll está indisponível. */
    public static Ragdoll create (
        GameWorld world, SkeletonAnimator anim, Matrix4 model, boolean female, Vector3 linearVel) {
        RagdollData d = loadRagdollData(female);
        if (d == null || anim == null || d.rigids.size == 0) return null;
        for (RigidData r : d.rigids)
            if (anim.data.indexOf(r.name) < 0) return null; // esqueletos incompatíveis
        return new Ragdoll(world, anim, model, d, linearVel);
    }

    private final GameWorld world;
    private final SkeletonAnimator anim;
    /**
     * Maps skeleton space to world space (model times the animator's transform); its inverse maps
     * bodies back in update.
     */
    private final Matrix4 bodyTransform = new Matrix4();
    private final Matrix4 inverseBodyTransform = new Matrix4();
    /**
     * Taken from the length of the X-axis column. With a 0.01 model scale, a radius of 5 becomes
     * 0.05.
     */
    private final float scale;
    private final Array<btRigidBody> bodies = new Array<>();
    private final Array<btRigidBody.btRigidBodyConstructionInfo> constructionInfos = new Array<>();
    private final Array<btCapsuleShape> shapes = new Array<>();
    private final Array<btTypedConstraint> constraints = new Array<>();
    private final ObjectMap<String, btRigidBody> bodiesByName = new ObjectMap<>();
    private final int[] boneIndices;
    /**
     * Inverse of each rigid's offset from its bone, so update can recover the bone from the body
     * pose.
     */
    private final Matrix4[] localOffsets;
    private final Matrix4 tmpWorld = new Matrix4(), tmpBody = new Matrix4();
    public float elapsedTime;

    private Ragdoll (GameWorld world, SkeletonAnimator anim, Matrix4 model, RagdollData d, Vector3 linearVel) {
        this.world = world;
        this.anim = anim;
        bodyTransform.set(model).mul(anim.transform);
        inverseBodyTransform.set(bodyTransform).inv();
        float[] v = bodyTransform.val;
        scale = (float)Math.sqrt(v[Matrix4.M00] * v[Matrix4.M00] + v[Matrix4.M10] * v[Matrix4.M10]
            + v[Matrix4.M20] * v[Matrix4.M20]);
        boneIndices = new int[d.rigids.size];
        localOffsets = new Matrix4[d.rigids.size];
        Vector3 inertia = new Vector3();
        for (int i = 0; i < d.rigids.size; i++) {
            RigidData r = d.rigids.get(i);
            boneIndices[i] = anim.data.indexOf(r.name);
            // The offset is translated first, then rotated about Z, Y and X in degrees.
            Matrix4 offset = new Matrix4().translate(r.position).rotate(Vector3.Z, r.rotation.z)
                .rotate(Vector3.Y, r.rotation.y).rotate(Vector3.X, r.rotation.x);
            localOffsets[i] = new Matrix4(offset).inv();
            // The body's world pose is the skeleton transform times the bone times the offset,
            // with scale stripped because rigid bodies take only position and rotation.
            Matrix4 world2 = copyTransform(tmpWorld.set(bodyTransform).mul(anim.getBoneTransform(boneIndices[i])).mul(offset),
                new Matrix4());
            btCapsuleShape shape = new btCapsuleShape(
                Math.max(0.01f, r.radius * scale), r.height * scale);
            float mass = r.mass * 0.1f;
            shape.calculateLocalInertia(mass, inertia);
            // No motion state is given, so the pose is set directly and read back with
            // getWorldTransform.
            btRigidBody.btRigidBodyConstructionInfo ci = new btRigidBody.btRigidBodyConstructionInfo(mass, null, shape, inertia);
            btRigidBody body = new btRigidBody(ci);
            body.setWorldTransform(world2);
            body.setDamping(0.05f, 0.6f);
            body.setFriction(0.8f);
            body.setLinearVelocity(linearVel);
            // Continuous collision detection starts at half the scaled radius, which helps small,
            // fast limbs avoid passing through geometry.
            body.setCcdMotionThreshold(r.radius * scale * 0.5f);
            body.setCcdSweptSphereRadius(r.radius * scale * 0.5f);
            world.physicsWorld.addRigidBody(body, COLLISION_GROUP, 2);
            shapes.add(shape);
            constructionInfos.add(ci);
            bodies.add(body);
            bodiesByName.put(r.name, body);
        }
        for (ConstraintData c : d.constraints) {
            btRigidBody a = bodiesByName.get(c.bodyA), b = bodiesByName.get(c.bodyB);
            // Constraints naming an unknown body are skipped without error.
            if (a == null || b == null) continue;
            Matrix4 frameA = new Matrix4();
            // Bullet hinges turn about the frame's Z axis, so Z is rotated onto the configured
            // axis. For cone-twist, the axis fields hold Euler angles in degrees instead.
            if (c.type == 0) { // dobradiça
                Quaternion q = new Quaternion().setFromCross(Vector3.Z, new Vector3(c.axis).nor());
                frameA.set(q);
            } else frameA.setFromEulerAngles(c.axis.y, c.axis.x, c.axis.z); // cone-twist
            // The pivot is given in body A's unscaled local space, so it is scaled like the
            // shapes.
            frameA.setTranslation(new Vector3(c.pivot).scl(scale));
            Matrix4 frameB = new Matrix4();
            b.getWorldTransform(frameB);
            a.getWorldTransform(tmpBody);
            // Computed from the current poses, so each joint starts satisfied and the bodies do
            // not snap when simulation begins.
            frameB.inv().mul(tmpBody).mul(frameA); // frame B coincide no mundo com o frame A
            btTypedConstraint tc;
            if (c.type == 0) {
                btHingeConstraint h = new btHingeConstraint(a, b, frameA, frameB);
                // The limits are widened to include 0, so the starting pose is inside them. For
                // example, 10..60 becomes 0..60 degrees.
                h.setLimit(Math.min(0, c.minAngle) * MathUtils.degreesToRadians,
                    Math.max(0, c.maxAngle) * MathUtils.degreesToRadians);
                tc = h;
            } else {
                btConeTwistConstraint cn = new btConeTwistConstraint(a, b, frameA, frameB);
                float swing = Math.abs(c.maxAngle) * MathUtils.degreesToRadians;
                // Both swing spans use |maxAngle| and the twist uses half of it: 30 gives about
                // 0.52 rad of swing and 0.26 rad of twist.
                cn.setLimit(swing, swing, swing * 0.5f);
                tc = cn;
            }
            // true disables collisions between the two bodies the constraint links.
            world.physicsWorld.addConstraint(tc, true);
            constraints.add(tc);
        }
        anim.paused = true; // o ragdoll assume o controle dos ossos
        // Writes the initial overrides at once, so the first rendered frame already matches the
        // bodies.
        update(0f);
    }

    /** Copia apenas posição e orientação, descartando a escala. */
    private static Matrix4 copyTransform (Matrix4 source, Matrix4 out) {
        // getRotation with normalisation on lets scaled matrices still produce a valid unit
        // quaternion.
        return out.set(source.getTranslation(new Vector3()), source.getRotation(new Quaternion(), true));
    }

    /** Aplica um impulso na direção dada ao pescoço (headshot) ou à coluna. */
    public void applyImpulse (Vector3 dir, float power, boolean headshot) {
        // Falls back to the first body if the named bone is absent.
        btRigidBody body = bodiesByName.get(headshot ? "Neck1-node" : "Spine3-node");
        if (body == null) body = bodies.first();
        // Scaling by mass makes the velocity change independent of the body. power 0.1 is clamped
        // to 0.2, giving 4 * 0.2 = 0.8 along dir plus 1 upwards. A body with zero inverse mass is
        // treated as mass 1.
        float mass = body.getInvMass() > 0 ? 1f / body.getInvMass() : 1f;
        Vector3 impulse = new Vector3(dir).nor().scl(IMPULSE_SCALE * Math.max(0.2f, power) * mass);
        impulse.y += mass; // empurra um pouco para cima
        body.applyCentralImpulse(impulse);
        body.activate();
    }

    /**
     * Turns each body's world pose into a bone transform in skeleton space: inverse skeleton
     * transform, then the body, then the scale stripped at creation put back, then the inverse
     * offset.
     */
    public void update (float delta) {
        elapsedTime += delta;
        for (int i = 0; i < bodies.size; i++) {
            bodies.get(i).getWorldTransform(tmpBody);
            tmpWorld.set(inverseBodyTransform).mul(tmpBody).scale(scale, scale, scale).mul(localOffsets[i]);
            anim.setOverrideTransform(boneIndices[i], tmpWorld);
        }
        anim.refresh();
    }

    /** Posição da coluna vertebral. */
    public Vector3 getSpinePosition (Vector3 out) {
        // Returns the world position of the spine body, or of the first body when that name is
        // absent.
        btRigidBody b = bodiesByName.get("Spine3-node");
        if (b == null) b = bodies.first();
        b.getWorldTransform(tmpBody);
        return tmpBody.getTranslation(out);
    }

    @Override
    public void dispose () {
        // Constraints are removed before the bodies they reference; shapes and construction infos
        // are released last. Clearing overrides and unpausing returns the bones to the animator.
        for (btTypedConstraint c : constraints) {
            world.physicsWorld.removeConstraint(c);
            c.dispose();
        }
        for (btRigidBody b : bodies) {
            world.physicsWorld.removeRigidBody(b);
            b.dispose();
        }
        for (btRigidBody.btRigidBodyConstructionInfo ci : constructionInfos)
            ci.dispose();
        for (btCapsuleShape s : shapes)
            s.dispose();
        constraints.clear();
        bodies.clear();
        anim.clearOverrides();
        anim.paused = false;
    }
}
