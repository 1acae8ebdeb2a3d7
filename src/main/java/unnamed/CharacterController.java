/*
 * Moves a kinematic capsule through a Bullet collision world, one update call per step. Each
 * update depenetrates first, records the objects the capsule overlaps so the sweeps ignore them,
 * and applies the stored horizontal displacement: through a step-up attempt when grounded, or a
 * plain slide when airborne. It then either snaps down to ground or integrates gravity with a
 * vertical sweep. Every sweep goes through sweepFraction, which leaves the hit normal in
 * sweepNormal, and advanceAlong, which stops short of the hit. Callbacks and scratch vectors are
 * shared across helpers, so each result must be read before the next query overwrites it.
 */
package unnamed;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.collision.ClosestConvexResultCallback;
import com.badlogic.gdx.physics.bullet.collision.ClosestRayResultCallback;
import com.badlogic.gdx.physics.bullet.collision.ContactResultCallback;
import com.badlogic.gdx.physics.bullet.collision.LocalConvexResult;
import com.badlogic.gdx.physics.bullet.collision.btCapsuleShape;
import com.badlogic.gdx.physics.bullet.collision.btCollisionObject;
import com.badlogic.gdx.physics.bullet.collision.btCollisionObjectWrapper;
import com.badlogic.gdx.physics.bullet.collision.btCollisionWorld;
import com.badlogic.gdx.physics.bullet.collision.btManifoldPoint;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.LongArray;

/**
 * Kinematic capsule character controller: sweep-based movement with sliding, step-up, slope limiting, ground snapping, jumping and gravity.
 *
 * The capsule is swept along the movement vector; on a hit the remaining motion is projected onto the hit plane. A step-up is only tried while grounded, and the raised position is accepted only with ground support. All allocations happen at construction only.
 */
public class CharacterController implements Disposable {

    /** Gap kept from hit surfaces, in world units. */
    private static final float SKIN_WIDTH = 0.01f;
    /** Extra distance probed below a step, and the largest drop onto unwalkable ground that keeps the character grounded. */
    private static final float STEP_DOWN_MARGIN = 0.03f;
    /** Upper bound on slide iterations per move, keeps worst-case cost bounded. */
    private static final int MAX_ITERATIONS = 4;
    /** Extra distance ahead of the capsule edge at which footing is probed after a step-up. */
    private static final float LEDGE_MARGIN = 0.15f;

    /** Downward acceleration in units/s^2. */
    public float gravity = 23.544003f;
    /** Initial vertical leap speed in units/s. */
    public float jumpSpeed = 7.5f;
    /** Terminal downward speed in units/s. */
    public float maxFallSpeed = 55f;
    /** Maximum vertical step the character may climb, in world units. */
    public final float stepHeight;

    /** Cosine of the steepest walkable slope angle. */
    private final float maxSlopeCos;

    /** Capsule center position. */
    public final Vector3 position = new Vector3();

    /**
     * Vertical speed in units/s, positive upward; set to jumpSpeed by a jump, reduced by gravity
     * while airborne, and zeroed on landing, on ceiling hits and by upward depenetration.
     */
    private float verticalVelocity;
    /**
     * grounded selects between step-up plus ground snapping and the airborne gravity path;
     * jumpRequested is consumed and cleared by the next update, so a request made while airborne
     * is dropped rather than kept.
     */
    private boolean grounded, jumpRequested;
    /** Current horizontal movement request, only the XZ components are used. */
    private final Vector3 moveDirection = new Vector3();

    private final btCollisionWorld world;
    private final btCapsuleShape capsule;
    /**
     * Collision object carrying the capsule shape, placed at position only for the contactTest
     * queries in resolveOverlap and update.
     */
    private final btCollisionObject ghostObject = new btCollisionObject();
    /**
     * One instance of each callback is reused for every query, so each is reset before use.
     */
    private final SlopeSweepCallback sweepCallback = new SlopeSweepCallback();
    private final PenetrationCallback penetrationCallback = new PenetrationCallback();
    private final ContactCollector contactCollector = new ContactCollector();
    /** Ray test used to verify footing before committing to a climb. */
    private final ClosestRayResultCallback rayCallback = new ClosestRayResultCallback(Vector3.Zero, Vector3.Y);

    // scratch
    private final Vector3 rayFrom = new Vector3(), rayTo = new Vector3(), hitNormal = new Vector3();
    /**
     * fromTransform serves both as the ghost object's transform and as the sweep start, so it is
     * rewritten before every query.
     */
    private final Matrix4 fromTransform = new Matrix4(), toTransform = new Matrix4();
    /**
     * sweepNormal is written by every sweepFraction call that hits, so callers read it right after
     * their own sweep, before another sweep overwrites it.
     */
    private final Vector3 sweepNormal = new Vector3(), targetPos = new Vector3(), correction = new Vector3(), pushDir = new Vector3();
    private final Vector3 startPos = new Vector3(), candidatePos = new Vector3(), stepStart = new Vector3();
    private final Vector3 offsetDir = new Vector3();
    /**
     * lastGroundPos is the most recent position where resolveOverlap found no contact at all;
     * lastNormal and crossDir serve the crease handling in moveAndSlide.
     */
    private final Vector3 lastGroundPos = new Vector3(), lastNormal = new Vector3(), crossDir = new Vector3();
    /**
     * False until a contact-free position has been recorded, and reset by teleport so the capsule
     * is never pulled back to a spot from before the teleport.
     */
    private boolean hasLastGround;

    public CharacterController(btCollisionWorld world, btCapsuleShape capsule, float stepHeight, float maxSlopeDeg) {
        this.world = world;
        this.capsule = capsule;
        this.stepHeight = stepHeight;
        // Slopes are compared by normal Y against this cosine: maxSlopeDeg 45 gives about 0.707,
        // so a surface whose unit normal has y 0.8 is walkable and one with 0.6 is treated as a
        // wall.
        this.maxSlopeCos = MathUtils.cosDeg(maxSlopeDeg);

        ghostObject.setCollisionShape(capsule);
        int group = 1 << 5;
        int mask = 2 | 64;
        sweepCallback.setCollisionFilterGroup(group);
        // The sweep mask adds 0x100, which equals the contact collector's mask of 256; objects in
        // that group block sweeps unless the collector found them already overlapping the capsule
        // at the start of the update.
        sweepCallback.setCollisionFilterMask((short)(mask | 0x100));
        contactCollector.setCollisionFilterGroup(group);
        contactCollector.setCollisionFilterMask(256);
        // objects overlapping the capsule are skipped by the sweep
        sweepCallback.ignoredObjects = contactCollector.collidedObjects;
        penetrationCallback.setCollisionFilterGroup(group);
        rayCallback.setCollisionFilterGroup(group);
        // Footing rays only report objects matching mask 2, and the depenetration mask lacks the
        // 256 bit, so objects in that group never push the capsule out and never count as support.
        rayCallback.setCollisionFilterMask(2);
        penetrationCallback.setCollisionFilterMask(mask);
    }

    /** Sets the triangle-mesh ground object and its per-triangle plane data (4 floats per triangle), or null to clear. */
    public void setGroundObject(btCollisionObject ground, float[] triNormals) {
        // A null ground stores pointer 0 in both callbacks; the same array serves the sweep filter
        // and the depenetration filter, indexed by Bullet triangle index times 4.
        long ptr = ground == null ? 0 : btCollisionObject.getCPtr(ground);
        sweepCallback.ownPtr = ptr;
        penetrationCallback.triangleObjPtr = ptr;
        sweepCallback.triangleNormals = penetrationCallback.triangleData = triNormals;
    }

    /** Horizontal movement direction, the world Y component is ignored. */
    public void setMoveDirection(Vector3 direction) {
        // The stored vector is applied as a displacement in each update without dt scaling, so the
        // caller passes the distance for one step.
        moveDirection.set(direction.x, 0, direction.z);
    }

    public void jump() {
        // Takes effect only if the character is grounded at the next update.
        jumpRequested = true;
    }

    public boolean isGrounded() {
        return grounded;
    }

    /**
     * Returns the same grounded flag as isGrounded.
     */
    public boolean hasGroundContact() {
        return grounded;
    }

    /** Teleports the capsule and resets motion state. */
    public void teleport(Vector3 position) {
        // Clearing hasLastGround keeps resolveOverlap from snapping the capsule back to a
        // contact-free spot near the old location.
        this.position.set(position);
        hasLastGround = false;
        verticalVelocity = 0;
        grounded = false;
        jumpRequested = false;
    }

    /**
     * Advances the capsule by the stored horizontal move direction plus gravity/jump.
     */
    public void update(float dt) {
        // Depenetration runs first so that the contact test and all sweeps start from a
        // non-overlapping position; resolveOverlap may have moved position, so the ghost transform
        // is set again for the contact test.
        resolveOverlap();
        ghostObject.setWorldTransform(fromTransform.setToTranslation(position));
        // collect the objects the sweeps of this update should ignore
        contactCollector.begin(ghostObject);
        world.contactTest(ghostObject, contactCollector);

        // The jump is applied before movement, so a jumping character takes the airborne slide
        // path in this update instead of the step-up.
        if (jumpRequested && grounded) {
            verticalVelocity = jumpSpeed;
            grounded = false;
        }
        jumpRequested = false;

        // Grounded moves go through tryStepUp, which also performs the plain slide; airborne moves
        // only slide, with unwalkable hits flattened to horizontal walls.
        if (!moveDirection.isZero()) {
            if (grounded) {
                tryStepUp();
            } else {
                moveAndSlide(position, moveDirection, true);
            }
        }

        if (grounded) {
            snapToGround();
        } else {
            // Example: with gravity 23.544 and dt 1/60 the speed drops by about 0.392 per update,
            // clamped at -maxFallSpeed; dy is the distance for this step.
            verticalVelocity = Math.max(verticalVelocity - gravity * dt, -maxFallSpeed);
            float dy = verticalVelocity * dt;
            float prevY = position.y;
            targetPos.set(position).add(0, dy, 0);
            float fraction = sweepFraction(position, targetPos);
            advanceAlong(position, targetPos, fraction);
            if (fraction < 1) {
                // Falling onto a walkable surface lands; rising into a surface whose normal points
                // down by more than 0.3 is a ceiling hit that stops the rise; anything else, such
                // as a steep slope, slides the leftover vertical distance along the surface.
                if (dy < 0 && sweepNormal.y >= maxSlopeCos) {
                    land();
                } else if (dy > 0 && sweepNormal.y < -0.3f) {
                    verticalVelocity = 0;
                } else {
                    // slide the remaining vertical motion along the hit surface
                    correction.set(0, targetPos.y - position.y, 0);
                    // correction took its value from the fall sweep's targetPos before
                    // moveAndSlide overwrites targetPos. Example for the landed test: with dy
                    // -0.4, the character lands if the slide lowered it by less than 0.04.
                    moveAndSlide(position, correction, false);
                    // barely moved down while falling: treat as landed
                    if (dy < 0 && prevY - position.y < -dy * 0.1f) land();
                }
            }
        }
    }

    /**
     * Called after the capsule was already moved against the surface, so it only changes state.
     */
    private void land() {
        grounded = true;
        verticalVelocity = 0;
    }

    // --- movement internals ---

    /**
     * Attempts to climb a step the horizontal movement is running into.
     */
    private void tryStepUp() {
        // First tries the plain slide on a copy; if it covers at least 98% of the requested
        // squared distance (a move of 0.1 needs 0.0098 squared), it is taken. Otherwise the
        // capsule is swept up by up to stepHeight, slid forward, and swept back down by the
        // climbed height plus STEP_DOWN_MARGIN. The raised spot is used only if it lands, gets
        // further than the plain slide, does not end lower than the start and passes
        // hasGroundSupport.
        startPos.set(position);
        candidatePos.set(position);
        moveAndSlide(candidatePos, moveDirection, true);
        float horizontalDist2 = moveDirection.len2();
        float movedDist2 = horizontalDist2(startPos, candidatePos);
        if (movedDist2 >= horizontalDist2 * 0.98f) {
            // nothing blocked the move
            position.set(candidatePos);
            return;
        }

        stepStart.set(startPos);
        targetPos.set(stepStart).add(0, stepHeight, 0);
        advanceAlong(stepStart, targetPos, sweepFraction(stepStart, targetPos));
        float climbed = stepStart.y - startPos.y;
        // If the upward sweep advanced no more than SKIN_WIDTH there is no room above, so the
        // step-up is abandoned.
        if (climbed > SKIN_WIDTH) {
            moveAndSlide(stepStart, moveDirection, true);
            targetPos.set(stepStart).add(0, -climbed - STEP_DOWN_MARGIN, 0);
            float fraction = sweepFraction(stepStart, targetPos);
            // A down sweep that finds nothing within the climbed height plus margin leaves the
            // raised position over a drop, so the climb is rejected.
            if (fraction < 1) {
                // A steep landing can still pass if canStandAt finds walkable footing at the
                // leading edge.
                boolean landedOnWalkable = sweepNormal.y >= maxSlopeCos;
                advanceAlong(stepStart, targetPos, fraction);
                // the step must get further horizontally than the plain slide
                boolean forward = horizontalDist2(startPos, stepStart) > movedDist2 + 1e-6f;
                if ((landedOnWalkable || canStandAt(stepStart, startPos.y))
                        && forward
                        // the step never ends below the start
                        && stepStart.y > startPos.y - SKIN_WIDTH
                        && hasGroundSupport(stepStart, startPos.y)) {
                    position.set(stepStart);
                    return;
                }
            }
        }
        // step-up failed: keep the horizontal slide
        position.set(candidatePos);
    }

    /**
     * True if a ray cast down one radius ahead of {@code at} hits a walkable surface above the capsule bottom for center height {@code atY}.
     */
    private boolean canStandAt(Vector3 at, float atY) {
        // The ray starts at the center height of at, shifted one radius along the move direction,
        // and ends at the capsule bottom for center height atY; rayTo is reused to receive the hit
        // point. Example: atY 1, half height 0.5 and radius 0.3 put the bottom at 0.2, so a
        // walkable hit at y 0.25 passes and one at 0.205 does not.
        float r = capsule.getRadius();
        float groundCenterY = atY - capsule.getHalfHeight() - r;
        // probe at the leading edge instead of the capsule center
        offsetDir.set(moveDirection).nor().scl(r);
        rayFrom.set(at.x + offsetDir.x, at.y, at.z + offsetDir.z);
        rayTo.set(rayFrom.x, groundCenterY, rayFrom.z);
        // The callback is reset by hand because the same instance serves every ray.
        rayCallback.setCollisionObject(null);
        rayCallback.setClosestHitFraction(1);
        rayCallback.setRayFromWorld(rayFrom);
        rayCallback.setRayToWorld(rayTo);
        world.rayTest(rayFrom, rayTo, rayCallback);
        if (!rayCallback.hasHit()) return false;
        rayCallback.getHitNormalWorld(hitNormal);
        rayCallback.getHitPointWorld(rayTo);
        return Math.abs(hitNormal.nor().y) >= maxSlopeCos
            // the hit must lie above the capsule bottom at the start height
            && rayTo.y > groundCenterY + 0.01f;
    }

    /**
     * True if walkable footing exists just past the leading edge of the capsule at {@code at}, along the current move direction.
     */
    private boolean hasGroundSupport(Vector3 at, float feetY) {
        // Reads the startPos field set by tryStepUp, so it only applies within a step-up attempt.
        // The first ray, straight down under startPos, can lower the probe limit to the ground
        // found there. The second ray, from at shifted radius plus LEDGE_MARGIN ahead, must then
        // hit a walkable surface no lower than that limit minus STEP_DOWN_MARGIN. Example: radius
        // 0.3 puts the probe 0.45 ahead of the center.
        float r = capsule.getRadius();
        float centerY = feetY - capsule.getHalfHeight() - r;
        // lower the probe depth to the ground found under the start position
        float targetCenterY = centerY;
        rayFrom.set(startPos.x, feetY, startPos.z);
        rayTo.set(startPos.x, centerY - stepHeight, startPos.z);
        rayCallback.setCollisionObject(null);
        rayCallback.setClosestHitFraction(1);
        rayCallback.setRayFromWorld(rayFrom);
        rayCallback.setRayToWorld(rayTo);
        world.rayTest(rayFrom, rayTo, rayCallback);
        if (rayCallback.hasHit()) {
            rayCallback.getHitPointWorld(rayTo);
            // min only ever lowers the limit, so ground found above centerY leaves it unchanged.
            targetCenterY = Math.min(targetCenterY, rayTo.y);
        }
        offsetDir.set(moveDirection).nor().scl(r + LEDGE_MARGIN);
        rayFrom.set(at.x + offsetDir.x, at.y, at.z + offsetDir.z);
        rayTo.set(rayFrom.x, targetCenterY - STEP_DOWN_MARGIN, rayFrom.z);
        rayCallback.setCollisionObject(null);
        rayCallback.setClosestHitFraction(1);
        rayCallback.setRayFromWorld(rayFrom);
        rayCallback.setRayToWorld(rayTo);
        world.rayTest(rayFrom, rayTo, rayCallback);
        if (!rayCallback.hasHit()) return false;
        rayCallback.getHitNormalWorld(hitNormal);
        return Math.abs(hitNormal.nor().y) >= maxSlopeCos;
    }

    /**
     * Snaps down to the ground if the character walked off a slope or small edge.
     */
    private void snapToGround() {
        // Sweeps down by stepHeight. No hit means the character walked off an edge and starts
        // falling from rest; a walkable hit moves it down onto the surface; an unwalkable hit
        // ungrounds it only if the drop exceeds STEP_DOWN_MARGIN. Example: stepHeight 0.3 and
        // fraction 0.5 give a drop of 0.15, more than 0.03, so it falls.
        targetPos.set(position).add(0, -stepHeight, 0);
        float fraction = sweepFraction(position, targetPos);
        if (fraction >= 1) {
            grounded = false;
            verticalVelocity = 0;
            return;
        }
        float drop = fraction * stepHeight;
        if (sweepNormal.y >= maxSlopeCos) {
            advanceAlong(position, targetPos, fraction);
        } else if (drop > STEP_DOWN_MARGIN) {
            grounded = false;
            verticalVelocity = 0;
        }
        // small drop onto unwalkable ground: stay grounded
    }

    /**
     * Moves {@code position} by {@code movement}, sliding along hit surfaces until the motion is used up or blocked.
     */
    private void moveAndSlide(Vector3 position, Vector3 movement, boolean projectVertical) {
        // Each iteration sweeps the remaining correction, advances to just short of the hit,
        // scales the correction by the unused share of its length and removes its component along
        // the push normal. Example: remaining length 1 with 0.3 advanced keeps 0.7 before
        // projection. offsetDir keeps the original request, so passing correction itself as
        // movement works. The loop ends after MAX_ITERATIONS passes, once the motion is under 1e-5
        // long, or at the breaks below.
        correction.set(movement);
        offsetDir.set(movement);
        boolean hasCrease = false;
        for (int i = 0; i < MAX_ITERATIONS && correction.len2() > 1e-10f; i++) {
            targetPos.set(position).add(correction);
            float fraction = sweepFraction(position, targetPos);
            float remainingLen = correction.len();
            float moved = advanceAlong(position, targetPos, fraction);
            if (fraction >= 1) return; // full move done

            pushDir.set(sweepNormal);
            // With projectVertical, a too-steep normal is flattened so the slide never climbs it;
            // a normal with no horizontal part, such as one pointing straight down, cannot be
            // flattened and ends the slide.
            if (projectVertical && pushDir.y < maxSlopeCos) {
                // unwalkable surface: treat as a vertical wall
                pushDir.y = 0;
                if (pushDir.len2() < 1e-6f) break;
                pushDir.nor();
            }
            // The loop condition keeps remainingLen above zero, so the division is defined.
            correction.scl(Math.max(0, remainingLen - moved) / remainingLen);
            correction.mulAdd(pushDir, -correction.dot(pushDir));
            // Zeroing Y again after the projection keeps the flattened slide horizontal.
            if (projectVertical && pushDir.y < maxSlopeCos) correction.y = 0;

            // second hit pushing against the previous plane: slide along
            // the crease of both planes
            if (hasCrease && correction.dot(lastNormal) < 0) {
                // The cross product of both normals is the crease direction, and the correction is
                // replaced by its projection onto it; parallel normals give no crease.
                crossDir.set(pushDir).crs(lastNormal);
                if (crossDir.len2() < 1e-6f) break;// wedged into a corner
                crossDir.nor();
                correction.set(crossDir).scl(correction.dot(crossDir));
            }
            // Holds this hit's push normal for the crease test in the next iteration.
            lastNormal.set(pushDir);
            hasCrease = true;

            // stop once the remaining motion no longer goes the requested way
            if (correction.dot(offsetDir) <= 0) break;
        }
    }

    /**
     * Sweeps the capsule and returns the first-hit fraction in [0,1]. {@link #sweepNormal} receives the hit normal oriented to push the character out of the obstacle.
     */
    private float sweepFraction(Vector3 from, Vector3 to) {
        // A near-zero move returns 1 without a query and leaves sweepNormal unchanged; callers
        // read it only after a fraction below 1. If Bullet reports a degenerate normal, the
        // reversed motion direction is used instead.
        if (from.dst2(to) < 1e-12f) return 1;
        fromTransform.setToTranslation(from);
        toTransform.setToTranslation(to);
        sweepCallback.setHitCollisionObject(null);
        sweepCallback.setClosestHitFraction(1);
        // sweep direction, used by the callback to discard hits not facing against it
        sweepCallback.upDirection.set(to).sub(from);
        // The last argument, the allowed penetration, is 0; the skin gap is added afterwards by
        // advanceAlong.
        world.convexSweepTest(capsule, fromTransform, toTransform, sweepCallback, 0.0f);
        if (!sweepCallback.hasHit()) return 1;
        sweepCallback.getHitNormalWorld(sweepNormal);
        if (sweepNormal.len2() < 1e-8f) sweepNormal.set(from).sub(to);
        sweepNormal.nor();
        // orient the push normal to oppose the motion
        if (sweepNormal.dot(to.x - from.x, to.y - from.y, to.z - from.z) > 0) sweepNormal.scl(-1);
        return sweepCallback.getClosestHitFraction();
    }

    /**
     * Moves {@code position} towards {@code target} by the swept fraction, leaving a small skin gap from the hit. Returns the distance actually advanced.
     */
    private float advanceAlong(Vector3 position, Vector3 target, float fraction) {
        // On a hit it backs off SKIN_WIDTH from the contact distance and never moves backwards.
        // Example: length 2 and fraction 0.5 give 0.99 moved, so position lerps 0.495 of the way;
        // a hit closer than the skin gives 0 and position stays put.
        float length = position.dst(target);
        if (length < 1e-6f) return 0;
        float moved = fraction >= 1 ? length : Math.max(0, fraction * length - SKIN_WIDTH);
        position.lerp(target, moved / length);
        return moved;
    }

    /**
     * Squared XZ distance with Y ignored, compared against squared lengths to avoid square roots.
     */
    private static float horizontalDist2(Vector3 a, Vector3 b) {
        float dx = a.x - b.x, dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    /**
     * Depenetrates the capsule from overlapping geometry.
     */
    private void resolveOverlap() {
        // Each pass tests the capsule at position and adds the accumulated push-out, for up to
        // MAX_ITERATIONS passes, stopping early once no push remains. A pass with no contact at
        // all records lastGroundPos. If the first pass finds deep contact but no usable push, for
        // example +0.05 and -0.05 along x cancelling out, and a contact-free position lies within
        // 1 unit, the capsule moves back there.
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            ghostObject.setWorldTransform(fromTransform.setToTranslation(position));
            penetrationCallback.start(ghostObject, position, capsule.getHalfHeight());
            world.contactTest(ghostObject, penetrationCallback);
            if (!penetrationCallback.getPushOut(pushDir)) {
                // remember the last contact-free position
                if (!penetrationCallback.hasContact()) {
                    lastGroundPos.set(position);
                    hasLastGround = true;
                }

                // deep contact that cannot be resolved: return to the nearby contact-free position
                if (i == 0 && penetrationCallback.hasDeepContact()&& hasLastGround && lastGroundPos.dst2(position) < 1f) {
                    position.set(lastGroundPos);
                }
                return;
            }
            // Pushes accumulate across passes, and each pass re-tests from the pushed position.
            position.add(pushDir);
            // pushed upwards while falling: stop the fall
            if (pushDir.y > 1e-3f && verticalVelocity < 0) verticalVelocity = 0;
        }
    }

    @Override
    public void dispose() {
        // Disposes only what this class created; the world and capsule shape passed to the
        // constructor are left to the caller.
        ghostObject.dispose();
        contactCollector.dispose();
        sweepCallback.dispose();
        rayCallback.dispose();
        penetrationCallback.dispose();
    }

    // --- sweep callback with slope-angle filtering ---

    /**
     * Closest convex-sweep result that skips ignored objects, hits whose normal does not face against the sweep direction, and triangles of the ground object whose stored normal faces along the sweep direction.
     */
    private static final class SlopeSweepCallback extends ClosestConvexResultCallback {
        /** The direction being swept; hits whose normal does not face against it are discarded. */
        final Vector3 upDirection = new Vector3();
        private final Vector3 localNormal = new Vector3();
        /** Pointer of the current ground object. */
        long ownPtr;
        float[] triangleNormals;
        /** Pointers of objects whose hits are ignored. */
        LongArray ignoredObjects;

        SlopeSweepCallback() {
            super(Vector3.Zero, Vector3.Zero);
        }

        @Override
        public float addSingleResult(LocalConvexResult result, boolean normalInWorldSpace) {
            // Rejected hits return the current closest fraction, leaving the stored result
            // unchanged; the ignore list holds the objects that were already overlapping the
            // capsule when the update began.
            if (ignoredObjects != null && ignoredObjects.size > 0
                && ignoredObjects.contains(btCollisionObject.getCPtr(result.getHitCollisionObject()))) return getClosestHitFraction();

            // The facing test compares the cosine between the normal and the sweep direction with
            // -0.001, so only normals pointing at least slightly against the motion count; scaling
            // by both lengths avoids normalizing.
            result.getHitNormalLocal(localNormal);
            // only surfaces facing against the sweep direction block it
            if (localNormal.dot(upDirection) >= -0.001f * upDirection.len() * localNormal.len()) return getClosestHitFraction();

            // For the ground object, the triangle index picks the stored plane normal; indices
            // outside the array skip this test, and a stored normal facing along the sweep rejects
            // the hit even when the reported normal passed.
            if (triangleNormals != null && btCollisionObject.getCPtr(result.getHitCollisionObject()) == ownPtr) {
                int base = result.getLocalShapeInfo().getTriangleIndex() * 4;
                if (base >= 0 && base + 2 < triangleNormals.length) {
                    // the stored triangle normal must also face against the sweep direction
                    float against = triangleNormals[base] * upDirection.x
                        + triangleNormals[base + 1] * upDirection.y
                        + triangleNormals[base + 2] * upDirection.z;
                    if (against > 0) return getClosestHitFraction();
                }
            }
            return super.addSingleResult(result, normalInWorldSpace);
        }
    }

    /**
     * Collects the unique objects the capsule overlaps by more than a small depth.
     */
    private static final class ContactCollector extends ContactResultCallback {
        /**
         * Holds native object pointers, each at most once because add is skipped when contains
         * finds it.
         */
        final LongArray collidedObjects = new LongArray();
        private long selfPtr;

        /**
         * Must run before each contactTest: it records the capsule's pointer so that the other
         * object of each contact is picked whatever its order, and clears the previous list.
         */
        void begin(btCollisionObject ghostObject) {
            selfPtr = btCollisionObject.getCPtr(ghostObject);
            collidedObjects.clear();
        }

        @Override
        public float addSingleResult(btManifoldPoint cp, btCollisionObjectWrapper colObj0Wrap, int partId0,
                                     int index0, btCollisionObjectWrapper colObj1Wrap, int partId1, int index1) {
            // Bullet reports penetration as a negative distance, so only overlaps deeper than
            // 0.005 are recorded.
            if (-cp.getDistance() <= 0.005f) return 0;
            long ptr0 = btCollisionObject.getCPtr(colObj0Wrap.getCollisionObject());
            long other = ptr0 == selfPtr ? btCollisionObject.getCPtr(colObj1Wrap.getCollisionObject()) : ptr0;
            if (!collidedObjects.contains(other)) collidedObjects.add(other);
            return 0;
        }
    }

    /**
     * Accumulates penetration contacts into a push-out vector: per axis the largest positive and the most negative components are kept and summed.
     */
    private static final class PenetrationCallback extends ContactResultCallback {
        private final Vector3 normal = new Vector3();
        /**
         * Summing the per-axis extremes means two contacts pushing +x by 0.02 and 0.03 give 0.03,
         * not 0.05, while +0.02 and -0.03 give -0.01.
         */
        private final Vector3 pushMax = new Vector3(), pushMin = new Vector3();
        private final Vector3 position = new Vector3(), contactPoint = new Vector3();
        /** The capsule's collision object, so the filter applies in either contact order. */
        private long ownPtr;
        /** Vertical distance from the capsule center within which contacts push only horizontally. */
        private float radius;
        /** Pointer of the current ground object, for the triangle-normal filter. */
        long triangleObjPtr;
        /** 4 floats per triangle: unit normal + plane distance. */
        float[] triangleData;
        private boolean touching;

        /**
         * Resets the accumulators; radius receives the capsule half height from resolveOverlap,
         * which sets the band for horizontal pushes.
         */
        void start(btCollisionObject ghostObject, Vector3 position, float radius) {
            ownPtr = btCollisionObject.getCPtr(ghostObject);
            this.radius = radius;
            this.position.set(position);
            pushMax.setZero();
            pushMin.setZero();
            touching = false;
        }

        /** Writes the push-out vector; false if nothing is touching or the push is negligible. */
        boolean getPushOut(Vector3 out) {
            if (!touching) return false;
            out.set(pushMax).add(pushMin);
            return out.len2() > 1e-8f;
        }

        boolean hasContact() {
            return touching;
        }

        boolean hasDeepContact() {
            // Deep means either accumulated vector is longer than 0.02, even when their sum
            // cancels out.
            return touching && Math.max(pushMax.len(), pushMin.len()) > 0.02f;
        }

        @Override
        public float addSingleResult(btManifoldPoint cp, btCollisionObjectWrapper colObj0Wrap, int partId0,
                                     int index0, btCollisionObjectWrapper colObj1Wrap, int partId1, int index1) {
            float intr = -cp.getDistance();
            if (intr <= 0.001f) return 0;
            // The normal is turned so that it points in the direction that moves the capsule out,
            // whichever side of the pair the capsule is on.
            boolean self0 = btCollisionObject.getCPtr(colObj0Wrap.getCollisionObject()) == ownPtr;
            btCollisionObjectWrapper other = self0 ? colObj1Wrap : colObj0Wrap;
            cp.getNormalWorldOnB(normal);
            if (!self0) normal.scl(-1);

            // For triangles of the ground object, check against the
            // triangle's plane and replace contact normals that deviate
            // strongly from the triangle normal.
            int base = -1;
            if (triangleData != null && btCollisionObject.getCPtr(other.getCollisionObject()) == triangleObjPtr) {
                // The triangle index comes from the other object's side of the pair and is scaled
                // by 4 to address its plane; an index past the array end disables the triangle
                // filter for this contact.
                base = (self0 ? index1 : index0) * 4;
                if (base + 3 >= triangleData.length) base = -1;
                if (base >= 0) {
                    // ignore triangles whose plane the capsule center is behind
                    float dist = triangleData[base] * position.x + triangleData[base + 1] * position.y + triangleData[base + 2] * position.z - triangleData[base + 3];
                    // dist is the signed distance of the capsule center from the plane (normal dot
                    // center minus d); a negative value puts the center behind the triangle, so
                    // the contact is skipped.
                    if (dist < 0) return 0;
                    // A contact normal whose dot with the triangle normal is below 0.5, more than
                    // 60 degrees away, is replaced by the triangle normal.
                    if (normal.x * triangleData[base] + normal.y * triangleData[base + 1] + normal.z * triangleData[base + 2] < 0.5f) {
                        normal.set(triangleData[base], triangleData[base + 1], triangleData[base + 2]);
                    }
                }
            }
            // contact point on the other object
            if (self0) cp.getPositionWorldOnB(contactPoint);
            else cp.getPositionWorldOnA(contactPoint);
            // contacts within the vertical band around the center push
            // horizontally away from the contact point
            if (Math.abs(contactPoint.y - position.y) < radius) {
                // Example: center (0,1,0), band 0.5 and contact (0.2,1.1,0) lie within the band
                // and give the push direction (-1,0,0).
                normal.set(position.x - contactPoint.x, 0, position.z - contactPoint.z);
                // A contact right on the center axis has no horizontal direction and is dropped.
                if (normal.len2() < 1e-6f) return 0;
                normal.nor();
                // push direction against the triangle's plane: use the
                // triangle's horizontal normal instead
                if (base >= 0 && normal.x * triangleData[base] + normal.z * triangleData[base + 2] < 0) {
                    if (triangleData[base + 1] < -0.3f) return 0; // steep underside
                    normal.set(triangleData[base], 0, triangleData[base + 2]);
                    if (normal.len2() < 1e-4f) return 0;
                    normal.nor();
                }
            }
            // The direction is scaled by penetration depth before it joins the per-axis extremes.
            normal.scl(intr);
            pushMax.set(Math.max(pushMax.x, normal.x), Math.max(pushMax.y, normal.y), Math.max(pushMax.z, normal.z));
            pushMin.set(Math.min(pushMin.x, normal.x), Math.min(pushMin.y, normal.y), Math.min(pushMin.z, normal.z));
            touching = true;
            return 0;
        }
    }
}
