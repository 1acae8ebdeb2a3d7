/*
 * Represents one networked player on the client. Server snapshots arrive through applyState and
 * set a target position and yaw, which update eases toward each frame; the resulting smoothed
 * velocity drives the run-direction animation, the collision capsule and the ragdoll launch.
 * update also decides visibility, adding or removing the body, weapon, scope, magazine and
 * backpack scenes together under the inScene flag, and then attaches those scenes to rig bones. On
 * death a ragdoll takes over the body and is torn down after 10 seconds or on respawn. Weapon and
 * backpack swaps reload models and must keep scene membership consistent with inScene, alive and
 * the ragdoll state.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.physics.bullet.collision.btCapsuleShape;
import com.badlogic.gdx.physics.bullet.collision.btCollisionObject;
import com.badlogic.gdx.utils.Disposable;
import com.bravobex.game.net.Network;

import net.mgsx.gltf.scene3d.scene.Scene;

public class Player implements Disposable {

    /**
     * Added to yaw when the body transform is built in update. At 180 the model is turned half a
     * turn from the yaw, and because the field is public and mutable, changing it affects every
     * player.
     */
    public static float maxAngle = 180f;

    private static final String gunPointNode = "gun_point-node";
    /**
     * Degree limits on the smoothed pitch: the spine takes up to 40 and any excess spills onto the
     * neck, up to 30 more.
     */
    private static final float spinePitchLimit = 40f;
    private static final float neckPitchLimit  = 30f;

    private static final Vector3 spineAxis = new Vector3(-1, 0, 0);

    public final Network.PlayerInfo playerInfo;
    public final FootstepSound footsteps = new FootstepSound();
    public boolean alive;
    public boolean crouching;
    /**
     * maxArmor is reset to 0 on respawn in applyState and then raised to the highest armor seen,
     * so it tracks the peak armor for the current life.
     */
    public int health = 100, armor, maxArmor;
    public float yaw, pitch;
    public final ShootEffectRenderer.FlashParticle muzzleFlash = new ShootEffectRenderer.FlashParticle();

    private final GameWorld game;

    /**
     * Created lazily in updatePhysics and null whenever the player is inactive or ragdolled.
     * collisionCrouched records which shape the collider holds, so the shape is swapped only on a
     * change.
     */
    private btCollisionObject collider;
    private boolean collisionCrouched;
    private static btCapsuleShape standingShape, crouchShape;
    /**
     * The capsule's cylinder part is the height minus two radii: 1.8 - 0.7 = 1.1 when standing and
     * 1.25 - 0.7 = 0.55 when crouching.
     */
    public static final float standingHeight = 1.8f, crouchHeight = 1.25f;
    public static final float collisionRadius = 0.35f;

    private final Matrix4 collisionTransform = new Matrix4();

    private final Vector3 frustumCenter = new Vector3();

    private LodUtils.LodSelector lodSelector;
    /**
     * body stays null when the character model file is missing; addToScene then does nothing, so
     * the player is never shown.
     */
    private Scene body, weapon, scope, magazine, backpack;
    private String backName;
    private static final String backpackNode = "pos_backbag-node";
    /**
     * Applied only when the backpack falls back to the Spine3-node bone, in bone space before
     * modelScale.
     */
    public static final Matrix4 backpackOffset = new Matrix4()
            .translate(15.68f, 6.86f, .03f)
            .rotate(new Quaternion(0f, -0.7085f, 0f, 0.7057f));

    private SkeletonAnimator rig;
    private AnimationSet animations;

    /**
     * Prepended to every clip lookup. It stays empty when there is no rig, and then no lookups
     * happen.
     */
    private String animPrefix = "";
    /**
     * Empty when the weapon has no aim clips, which makes findAnim fall back to the weapon-less
     * clip names.
     */
    private String weaponAnimName = "";
    /**
     * True while body and attachments are registered with the scene manager. addToScene and
     * removeFromScene check it, so repeated calls are no-ops.
     */
    private boolean inScene;

    /**
     * reloadTime counts down from 2 seconds. aimBlend runs from 0 to 1 and eases the laser toward
     * the weapon's axis.
     */
    private float reloadTime, aimBlend;
    private final Vector3 sightDir = new Vector3();

    private String gunNodeName = gunPointNode;

    /**
     * currentAnim is the one-shot attack or throw clip, animTime is the seconds left in it, and
     * attackStage runs from 0 to 2. Stage 2 ends the chain.
     */
    private AnimationSet.AnimationClip currentAnim;
    private float animTime;
    private int attackStage;
    private boolean heavy;
    private float pitchSmoothed;
    private Ragdoll ragdoll;
    private final boolean female;
    /**
     * tintApplied records that a nonzero rim colour is on the models, so one extra call with zero
     * intensity clears it.
     */
    private boolean regenerating, shielded, tintApplied;

    private final RimLight.PulseFader regenFader = new RimLight.PulseFader();
    private final RimLight.BlinkTimer shieldFader = new RimLight.BlinkTimer();

    private final Vector3 position = new Vector3();

    private final Vector3 muzzlePoint = new Vector3();
    private final Vector3 rightAxis = new Vector3();
    private final Vector3 upAxis = new Vector3();

    /**
     * Network interpolation state. timeSinceUpdate counts seconds since the last applyState, and a
     * gap above 0.35 s marks the player as stale. runDirection is "" for forward, or "Back",
     * "Left" or "Right".
     */
    private final Vector3 targetPosition = new Vector3();
    private final Vector3 velocity = new Vector3();
    private final Vector3 lastPosition = new Vector3();
    private float targetYaw;
    private boolean hasState;
    private boolean moving;
    private float timeSinceUpdate;
    private boolean running;
    private String runDirection = "";

    private final BoundingBox hitBox = new BoundingBox();
    private final Matrix4 weaponMatrix = new Matrix4();
    private final Matrix4 scopeMatrix = new Matrix4();
    private final Matrix4 magMatrix = new Matrix4();

    /**
     * Applied last to every bone-attached transform. The node offsets in setWeapon are multiplied
     * by 100 to match this scale.
     */
    private static final Matrix4 modelScale = new Matrix4().setToScaling(100, 100, 100);

    public Player(Network.PlayerInfo info, GameWorld game) {
        this.playerInfo = info;
        this.game = game;

        CharacterDef character = CharacterDef.getByIdOrDefault(info.character);
        female = character.female;

        if (Gdx.files.internal(character.thirdPersonModel).exists()) {
            // The rig and animations are created only when skeleton data and an animation set both
            // exist. Every other use of animations is guarded by animations or rig being non-null.
            body = new Scene(game.loadScene(character.thirdPersonModel).scene);
            lodSelector = new LodUtils.LodSelector(body);

            SkeletonData data = SkeletonData.load(character.thirdPersonModel);
            if (data != null && character.thirdPersonAnim != null && !character.thirdPersonAnim.isEmpty()) {
                rig = new SkeletonAnimator(body.modelInstance, data);
                animations = AnimationSet.load(character.thirdPersonAnim);
                animPrefix = character.animationHint + "@";
            }
        }

        // inScene is still false at this point, so setWeapon only loads models and picks
        // weaponAnimName.
        setWeapon(WeaponDef.getByOnlineId(info.weapon));
        String initialBackpack = info.back;
        info.back = null;
        setBackpack(initialBackpack);
    }

    /**
     * Swaps the worn backpack, loading the item's model when it exists.
     */
    public void setBackpack(String name) {
        // Null-safe equality: the same name, including both null, returns here, so the repeated
        // setBackpack calls from syncInfo never reload the model.
        if (name == null ? backName == null : name.equals(backName)) return;
        if (backpack != null && inScene) game.sceneManager.removeScene(backpack);
        backName = name;
        playerInfo.back = name;
        backpack = null;
        ItemDef item = ItemDef.findByName(name);
        if (item != null && item.model != null && Gdx.files.internal(item.model).exists()) {
            backpack = new Scene(game.loadScene(item.model).scene);
        }
        // Added only when the player is shown and not ragdolled. Otherwise addToScene or
        // stopRagdoll adds it later.
        if (backpack != null && inScene && alive && ragdoll == null) {
            game.sceneManager.addScene(backpack);
        }
    }

    /**
     * Adopts the match scoreboard stats and team, and applies the server's current weapon and backpack.
     */
    public void syncInfo(Network.PlayerInfo info) {
        playerInfo.kills = info.kills;
        playerInfo.deaths = info.deaths;
        playerInfo.headshots = info.headshots;
        playerInfo.team = info.team;
        // Weapon models are reloaded only when the online id changes; the backpack does its own
        // equality check.
        if (info.weapon != playerInfo.weapon) setWeapon(WeaponDef.getByOnlineId(info.weapon));
        setBackpack(info.back);
    }

    /**
     * Swaps the held weapon, updating model and animation set to the new carry form.
     */
    public void setWeapon(WeaponDef weaponDef) {
        playerInfo.weapon = weaponDef.onlineId;
        // The old weapon scenes are removed while still referenced. active remembers whether to
        // re-add everything after the swap.
        boolean active = inScene;
        removeFromScene();

        weapon = weaponDef.modelPath != null && Gdx.files.internal(weaponDef.modelPath).exists()
                ? new Scene(game.loadScene(weaponDef.modelPath).scene)
                : null;

        scope = weaponDef.scopePath != null && Gdx.files.internal(weaponDef.scopePath).exists()
                ? new Scene(game.loadScene(weaponDef.scopePath).scene)
                : null;

        // A magazine is loaded only with a weapon, and it is dropped again below if the weapon has
        // no mag_point node.
        magazine = weapon == null || weaponDef.magazinePath == null || !Gdx.files.internal(weaponDef.magazinePath).exists()
                ? null
                : new Scene(game.loadScene(weaponDef.magazinePath).scene);

        weaponMatrix.idt();
        scopeMatrix.idt();
        Node scopeNode = weapon == null ? null : weapon.modelInstance.getNode("scope_point", true);
        // Offset is the node's model-space translation scaled by 100 to match modelScale. Without
        // a scope_point node, scopeMatrix stays identity and the scope sits on the hand bone.
        if (scopeNode != null) scopeMatrix.translate(scopeNode.globalTransform.getTranslation(new Vector3()).scl(100f));
        magMatrix.idt();
        Node magNode = weapon == null ? null : weapon.modelInstance.getNode("mag_point", true);
        if (magNode != null) magMatrix.translate(magNode.globalTransform.getTranslation(new Vector3()).scl(100f));
        else magazine = null;

        // If the chosen bone is missing from the rig, updateWeaponScene falls back to the gun
        // point bone.
        gunNodeName = weaponDef.bomb ? "Bomb_R-node" : weaponDef.melee ? "melee_position-node" : gunPointNode;

        animTime = 0;
        String animName = weaponDef.getAnimationType();

        // The weapon type is kept only if at least one of "<prefix><type>StandingAim" or
        // "<prefix><type>RunAim" exists.
        weaponAnimName = animations == null || animName.isEmpty() || (
                animations.getClip(animPrefix + animName + "StandingAim") == null &&
                animations.getClip(animPrefix + animName + "RunAim") == null ) ? "" : animName;

        if (active) addToScene();

        // addToScene adds every attachment, so for a dead or ragdolled player the weapon pieces
        // are pulled back out, matching what startRagdoll hides.
        if (ragdoll != null || !alive) {
            if (weapon != null) game.sceneManager.removeScene(weapon);
            if (scope != null) game.sceneManager.removeScene(scope);
            if (magazine != null) game.sceneManager.removeScene(magazine);
            if (backpack != null && ragdoll != null) game.sceneManager.removeScene(backpack);
        }
    }

    public void startReload() {
        // Drives the reload clip in chooseAnim and the laser blend in computeMuzzle.
        reloadTime = 2f;
    }

    public void startGrenadeThrow() {
        if (animations == null) return;
        AnimationSet.AnimationClip throwAnim = animations.getClip(animPrefix + "Grenade" +
                (crouching ? "CrouchThrow" : "StandingThrow"));

        // A missing crouch throw falls back to the standing throw.
        if (throwAnim == null) throwAnim = animations.getClip(animPrefix + "GrenadeStandingThrow");
        if (throwAnim == null) return;
        currentAnim = throwAnim;
        animTime = throwAnim.duration;
        // Stage 2 stops update from chaining into playAttack when the throw ends.
        attackStage = 2;
        if (rig != null && inScene) rig.play(throwAnim, false, 1f, .1f);
    }

    /**
     * Starts a three-stage attack sequence; each stage chains to the next
     * when its clip has finished.
     */
    public void startAttack(boolean heavyAttack, int stage) {
        // heavy selects clip number 3 instead of 1 for all three stages.
        heavy = heavyAttack;
        playAttack(0);
    }

    private void playAttack(int stage) {
        attackStage = stage;
        // Builds names such as "<prefix><type>StandingAttack1A" for a light first stage, or
        // "...3C" for a heavy last stage.
        AnimationSet.AnimationClip attack = animations == null || weaponAnimName.isEmpty()
                ? null : animations.getClip(animPrefix + weaponAnimName + "StandingAttack" + (heavy ? 3 : 1) + "ABC".charAt(stage));
        if (attack == null) {
            // With no clip, animTime is zeroed, so update chains no further and chooseAnim goes
            // back to idle or run clips.
            animTime = 0;
            return;
        }
        currentAnim = attack;
        animTime = attack.duration;
        // The first stage blends in over 0.1 s and later stages over 0.02 s, so the chain reads as
        // one motion.
        if (rig != null && inScene) rig.play(attack, false, 1f, stage == 0 ? .1f : .02f);
    }

    /**
     * Sets the world-space target for this player, which is interpolated
     * toward in update, and adopts the rest of the server state.
     */
    public void applyState(Network.PlayerState state) {
        // Computed before timeSinceUpdate is reset. After a gap of, say, 0.5 s the player snaps to
        // the new state instead of gliding across the gap.
        boolean resync = hasState && timeSinceUpdate > 0.35f;
        timeSinceUpdate = 0;
        targetPosition.set(state.x, state.y, state.z);
        targetYaw = state.yaw;
        pitch = state.pitch;
        crouching = state.crouch;
        // A respawn resets maxArmor before the new armor value is folded in.
        if (state.alive && !alive) maxArmor = 0;
        alive = state.alive;
        health = state.health;
        armor = state.armor + state.headArmor;
        maxArmor = Math.max(maxArmor, armor);
        moving = state.moving;
        regenerating = state.regen;
        shielded = state.shielded;
        // On the first state or a resync, position, lastPosition and velocity are reset together,
        // so the next update computes zero velocity instead of a huge jump.
        if (!hasState || resync) {
            position.set(targetPosition);
            lastPosition.set(targetPosition);
            velocity.setZero();
            yaw = targetYaw;
            hasState = true;
        }
    }

    public boolean isActive() {
        // Uses the same 0.35 s staleness window as resync and visibility.
        return alive && hasState && timeSinceUpdate <= 0.35f;
    }

    /**
     * Jumps this player to the given coordinates immediately,
     * no interpolation.
     */
    public void snapTo(float x, float y, float z, float yaw) {
        position.set(x, y, z);
        targetPosition.set(x, y, z);
        lastPosition.set(position);
        velocity.setZero();
        this.targetYaw = yaw;
        this.yaw = yaw;
        alive = true;
        hasState = true;
    }

    public void update(float deltaTime) {
        timeSinceUpdate += deltaTime;

        // Smoothing factor: at 60 fps delta is about 0.0167, giving about 0.25 per frame. Frames
        // of 1/15 s or longer cap it at 1, so lerp never overshoots.
        float smooth = Math.min(1f, deltaTime * 15f);
        position.lerp(targetPosition, smooth);
        // Wraps the difference to the range -180 to 180. For target 350 and yaw 10: (340 + 540) %
        // 360 - 180 = -20, so the player turns 20 degrees the short way.
        float yawDiff = ((targetYaw - yaw) % 360f + 540f) % 360f - 180f;
        yaw += yawDiff * smooth;

        if (deltaTime > 0f)
            velocity.lerp(lastPosition.sub(position).scl(-1f / deltaTime), Math.min(1f, deltaTime * 10f));
        lastPosition.set(position);
        // Runs after the position moves, so the capsule follows this frame's position.
        updatePhysics();
        reloadTime  -= deltaTime;

        if (animTime > 0) {
            animTime -= deltaTime;
            // Chains stage 0 to 1 to 2. A throw or the final stage leaves attackStage at 2 and
            // stops here.
            if (animTime <= 0 && attackStage < 2) playAttack(attackStage + 1);
        }

        // A respawn ends the ragdoll. A death starts one only for a shown, rigged body.
        if (alive && ragdoll != null) stopRagdoll();
        if (!alive && inScene && ragdoll == null && rig != null) startRagdoll();

        if (ragdoll != null) {
            ragdoll.update(deltaTime);
            if (ragdoll.elapsedTime > 10f) {
                stopRagdoll();
                removeFromScene();
            }
            // While ragdolled the ragdoll drives the body, so pose, tint and attachment updates
            // are skipped.
            return;
        }

        boolean visible = alive && timeSinceUpdate <= 0.35f;
        // The else binds to the inner if, so the scenes are removed only when the player is not
        // visible but still in the scene.
        if (visible != inScene) if (visible) addToScene();
        else removeFromScene();
        if (body == null || !inScene) return;

        float regenIntensity = regenFader.pulse(deltaTime, regenerating && alive);
        float shieldIntensity = shieldFader.blink(deltaTime, shielded && alive);
        Color tint = RimLight.GREEN;
        // The shield takes precedence over regeneration and swaps the green rim for red.
        if (shieldIntensity > 0f) {
            regenIntensity = shieldIntensity;
            tint = RimLight.RED;
        }

        if (regenIntensity > 0f || tintApplied) {
            RimLight.applyRimColor(body.modelInstance, regenIntensity, tint);
            if (weapon != null) RimLight.applyRimColor(weapon.modelInstance, regenIntensity, tint);
            if (scope != null) RimLight.applyRimColor(scope.modelInstance, regenIntensity, tint);
            if (magazine != null) RimLight.applyRimColor(magazine.modelInstance, regenIntensity, tint);

            // Once intensity reaches 0, this last call has already written a zero rim, and no more
            // calls follow.
            tintApplied = regenIntensity > 0f;
        }

        Camera camera = game.sceneManager.camera;
        if (lodSelector != null && camera != null) {
            // Non-perspective cameras use a fixed 54 degree value for the LOD choice.
            float fov = camera instanceof PerspectiveCamera ? ((PerspectiveCamera) camera).fieldOfView : 54f;
            lodSelector.updateLod(camera.position.dst(position), fov);
        }

        if (rig != null) {
            pitchSmoothed += (pitch - pitchSmoothed) * smooth;
            // The pitch is split between bones. For example, 55 gives spine 40 and neck 15, and 80
            // gives spine 40 and neck 30.
            float spineAngle = MathUtils.clamp(pitchSmoothed, -spinePitchLimit, spinePitchLimit);
            rig.setOverrideRotation("Spine3-node", spineAxis, spineAngle);
            rig.setOverrideRotation("NeckHead-node", spineAxis, MathUtils.clamp(pitchSmoothed - spineAngle, -neckPitchLimit, neckPitchLimit));

            AnimationSet.AnimationClip anim = chooseAnim();
            AnimationSet.AnimationClip previous = rig.getAnimation();
            // Switching between run clips keeps the stride phase. At 0.4 s into a 1.0 s clip, a
            // 0.8 s clip starts at 0.32 s.
            if (anim != null && anim != previous && isRunAnim(anim) && isRunAnim(previous) && previous.duration > 0)
                rig.playFrom(anim, true, 1f, .2f, rig.getTime() / previous.duration * anim.duration);
            else if (anim != null) rig.playIfChanged(anim, anim != currentAnim, 1f, .2f);

            rig.updateAndApply(deltaTime, isInView());
        }
        // Rebuilt every frame from position and yaw. A rig-less crouch is approximated by
        // squashing the height to 70%.
        body.modelInstance.transform.setToTranslation(position).rotate(Vector3.Y, yaw + maxAngle);
        if (rig == null && crouching) body.modelInstance.transform.scale(1f, 0.7f, 1f);

        // The attachments copy the body transform, so they must follow the line above.
        updateWeaponScene(weapon, weaponMatrix);
        updateWeaponScene(scope, scopeMatrix);
        updateWeaponScene(magazine, magMatrix);

        updateBackpack();
    }

    /**
     * Parents the backpack to the rig's backpack bone, falling back to the
     * spine bone with a fixed offset, or to a fixed offset from the root
     * when there is no rig.
     */
    private void updateBackpack() {
        if (backpack == null) return;
        // Copies the body transform into the backpack's transform, which is then composed in
        // place.
        Matrix4 t = backpack.modelInstance.transform.set(body.modelInstance.transform);
        Matrix4 attach = rig == null ? null : rig.getBoneTransformByName(backpackNode);
        Matrix4 spine = attach == null && rig != null ? rig.getBoneTransformByName("Spine3-node") : null;
        if (attach == null && spine == null) {
            t.translate(0f, 1.3f, 0.15f);
            return;
        }
        // Composition order: body, rig, bone, optional spine offset, then scale.
        t.mul(rig.transform).mul(attach != null ? attach : spine);
        if (attach == null) t.mul(backpackOffset);
        t.mul(modelScale);
    }

    private AnimationSet.AnimationClip chooseAnim() {
        String prefix = crouching ? "Crouch" : "";
        // Priority order: an active one-shot clip, then reload, then idle aim or run.
        if (animTime > 0 && currentAnim != null) return currentAnim;
        if (reloadTime > 0) {
            AnimationSet.AnimationClip reload = findAnim(crouching ? "CrouchReload" : "StandingReload", false);
            if (reload != null) return reload;
        }

        float xz = velocity.len();
        // Hysteresis: running starts above speed 0.6 and stops below 0.3, unless the server's
        // moving flag holds it on.
        running = moving || xz > (running ? .3f : 0.6f);
        if (!running) return findAnim(crouching ? "CrouchAim" : "StandingAim", true);

        float r = yaw * MathUtils.degreesToRadians;
        // Projects velocity onto the facing, whose forward axis (-sin, -cos) matches
        // computeMuzzle. At yaw 0, velocity (0, 0, -2) gives forward 2 and lateral 0.
        float forward = -MathUtils.sin(r) * velocity.x - MathUtils.cos(r) * velocity.z;
        float lateral = MathUtils.cos(r) * velocity.x - MathUtils.sin(r) * velocity.z;
        float f = Math.abs(forward), l = Math.abs(lateral);
        // Below 0.3 the previous direction is kept, so the clip does not flicker while stopping.
        if (xz > 0.3f) {
            boolean wasStrafe = !runDirection.isEmpty() && !runDirection.equals("Back");
            // Switching between strafe and forward/back needs the other component to exceed by
            // 30%. With lateral 1, forward 1.2 keeps strafing and forward 1.4 switches.
            if (wasStrafe ? f > l * 1.3f : l > f * 1.3f) wasStrafe = !wasStrafe;
            runDirection = wasStrafe ? (lateral > 0f ? "Right" : "Left") : (forward >= 0f ? "" : "Back");
        }
        // Crouching while moving backward yields "CrouchRunBackAim", and forward yields "RunAim".
        return findAnim(prefix + "Run" + runDirection + "Aim", true);
    }

    private static boolean isRunAnim(AnimationSet.AnimationClip anim) {
        return anim != null && anim.name.contains("Run") && anim.name.endsWith("Aim");
    }

    private AnimationSet.AnimationClip findAnim(String suffix, boolean combat) {
        // Lookup order: the weapon-specific clip, then the grenade set for C4, then the bare name.
        // A non-combat lookup such as reload skips the weapon clip.
        AnimationSet.AnimationClip anim = combat && !weaponAnimName.isEmpty()
                ? animations.getClip(animPrefix + weaponAnimName + suffix) : null;
        if (anim == null && combat && "C4".equals(weaponAnimName)) anim = animations.getClip(animPrefix + "Grenade" + suffix);
        return anim != null ? anim : animations.getClip(animPrefix + suffix);
    }

    private void updateWeaponScene(Scene weaponScene, Matrix4 offset) {
        if (weaponScene == null) return;

        Matrix4 matrix = weaponScene.modelInstance.transform.set(body.modelInstance.transform);
        // Falls back to the gun point bone. Without a rig or bone, a fixed body-space offset is
        // used.
        Matrix4 hand = rig == null ? null : rig.getBoneTransformByName(gunNodeName);
        if (hand == null && rig != null) hand = rig.getBoneTransformByName(gunPointNode);
        if (hand == null) {
            matrix.translate(0.2f, 1.3f, -0.3f);
            return;
        }

        matrix.mul(rig.transform).mul(hand);
        if (offset != null) matrix.mul(offset);
        matrix.mul(modelScale);
    }

    /**
     * Kills the player, starting the ragdoll if possible, and pushes a fresh
     * ragdoll away from the given origin.
     */
    public void knockback(Vector3 origin, float impulse, boolean explosion) {
        // alive is cleared at once, and the next applyState can set it again.
        alive = false;
        if (ragdoll == null && inScene && rig != null) startRagdoll();
        // An impulse is applied only within the first 0.5 s of the ragdoll.
        if (ragdoll == null || origin == null || ragdoll.elapsedTime >= 0.5f) return;

        Vector3 direction = new Vector3(position).sub(origin);
        direction.y = 0f;
        // The push is horizontal. If the origin sits directly above or below, +Z is used.
        if (direction.isZero(0.001f)) direction.set(0f, 0f, 1f);
        ragdoll.applyImpulse(direction, impulse, explosion);
    }

    private void startRagdoll() {
        // Clears the aim bends so the ragdoll starts from the animated pose alone.
        rig.setOverrideRotation("Spine3-node", spineAxis, 0f);
        rig.setOverrideRotation("NeckHead-node", spineAxis, 0f);
        ragdoll = Ragdoll.create(game, rig, body.modelInstance.transform, female, velocity);
        // If creation fails the player is just hidden. update does not retry, because it needs
        // inScene to be true.
        if (ragdoll == null) {
            removeFromScene();
            return;
        }
        if (weapon != null) game.sceneManager.removeScene(weapon);
        if (scope != null) game.sceneManager.removeScene(scope);
        if (magazine != null) game.sceneManager.removeScene(magazine);
        if (backpack != null) game.sceneManager.removeScene(backpack);
    }

    private void stopRagdoll() {
        ragdoll.dispose();
        ragdoll = null;

        // Attachments return only if the body is still registered.
        if (inScene) {
            if (weapon != null) game.sceneManager.addScene(weapon);
            if (scope != null) game.sceneManager.addScene(scope);
            if (magazine != null) game.sceneManager.addScene(magazine);
            if (backpack != null) game.sceneManager.addScene(backpack);
        }
    }

    private void addToScene() {
        if (inScene || body == null) return;
        game.sceneManager.addScene(body);
        if (weapon != null) game.sceneManager.addScene(weapon);
        if (scope != null) game.sceneManager.addScene(scope);
        if (magazine != null) game.sceneManager.addScene(magazine);
        if (backpack != null) game.sceneManager.addScene(backpack);
        inScene = true;
    }

    private void updatePhysics() {
        // The local shadows the field. A collider exists only while the player is active and not
        // ragdolled.
        boolean alive = isActive() && ragdoll == null;
        if (!alive) {
            removePhysics();
            return;
        }

        // Created once and shared by every player.
        if (standingShape == null) {
            float r = 0.35f;
            standingShape = new btCapsuleShape(r, standingHeight - 2f * r);
            crouchShape = new btCapsuleShape(r, crouchHeight - 2f * r);
        }

        if (collider == null) {
            collider = new btCollisionObject();
            collider.setCollisionShape(crouching ? crouchShape : standingShape);
            collisionCrouched = crouching;
            // Registered with collision group 256 and mask 32.
            game.physicsWorld.addCollisionObject(collider, 256, 32);
        }
        else if (collisionCrouched != crouching) {
            collider.setCollisionShape(crouching ? crouchShape : standingShape);
            collisionCrouched = crouching;
        }

        float stand = crouching ? crouchHeight : standingHeight;
        // The capsule is centred on its transform, so it is raised by half the height: 0.9 when
        // standing.
        collider.setWorldTransform(collisionTransform.setToTranslation(position.x, position.y + stand * .5f, position.z));
    }

    private void removePhysics() {
        if (collider == null) return;

        game.physicsWorld.removeCollisionObject(collider);
        collider.dispose();
        collider = null;
    }

    private void removeFromScene() {
        if (!inScene) return;

        game.sceneManager.removeScene(body);
        if (weapon != null) game.sceneManager.removeScene(weapon);
        if (scope != null) game.sceneManager.removeScene(scope);
        if (magazine != null) game.sceneManager.removeScene(magazine);
        if (backpack != null) game.sceneManager.removeScene(backpack);
        inScene = false;
    }

    /**
     * Writes the world-space muzzle point of the held weapon while it is
     * shown. Returns whether a point was written.
     */
    public boolean tryTransformToWeapon(Vector3 out) {
        if (weapon == null || !inScene) return false;
        WeaponDef weaponDef = WeaponDef.getByOnlineId(playerInfo.weapon);
        if (!SceneTransforms.getMuzzlePoint(weapon, weaponDef, out)) return false;
        // The point comes back in weapon model space and is moved to world space here.
        out.mul(weapon.modelInstance.transform);
        return true;
    }

    /**
     * Computes the laser of a laser-equipped weapon: its world-space start
     * point on the weapon, and an origin and direction from the eye along the
     * view, blended toward the weapon's own axis and start point while
     * reloading. Returns whether a laser was computed.
     */
    public boolean computeMuzzle(Vector3 muzzle, Vector3 origin, Vector3 direction) {
        WeaponDef weaponDef = WeaponDef.getByOnlineId(playerInfo.weapon);
        if (weaponDef == null || weaponDef.laserColor == null) return false;
        if (weapon == null || !inScene || !alive) return false;
        if (!SceneTransforms.getLaserPoint(weapon, muzzle)) return false;
        muzzle.mul(weapon.modelInstance.transform);

        // Eye height is 1.7 standing and 1.0 crouching.
        origin.set(position).add(0f, crouching ? 1.0f : 1.7f, 0f);
        float ry = yaw * MathUtils.degreesToRadians;
        float rp = pitch * MathUtils.degreesToRadians;
        // Yaw 0 and pitch 0 give (0, 0, -1).
        direction.set(
                -MathUtils.sin(ry) * MathUtils.cos(rp),
                MathUtils.sin(rp),
                -MathUtils.cos(ry) * MathUtils.cos(rp))
                .nor();

        // Steps happen per call, not per second: about 7 calls to blend in during a reload and
        // about 15 to blend out.
        aimBlend = MathUtils.clamp(aimBlend + (reloadTime > 0 ? 0.16f : -0.07f), 0f, 1f);
        if (aimBlend > 0f) {
            float blend = Interpolation.smooth.apply(aimBlend);
            // The weapon's local X axis serves as its sight direction.
            sightDir.set(Vector3.X).rot(weapon.modelInstance.transform).nor();
            direction.lerp(sightDir, blend).nor();
            origin.lerp(muzzle, blend);
        }
        return true;
    }

    /**
     * Renders the muzzle flash at the held weapon's muzzle point while the
     * flash is alive.
     */
    public void renderSight(ShootEffectRenderer renderer, Camera camera, float delta) {
        if (!muzzleFlash.isAlive()) return;

        WeaponDef weaponDef = WeaponDef.getByOnlineId(playerInfo.weapon);
        if (weapon == null || !inScene || !alive) return;
        if (!SceneTransforms.getMuzzlePoint(weapon, weaponDef, muzzlePoint)) return;

        Matrix4 transform = weapon.modelInstance.transform;
        muzzlePoint.mul(transform);
        rightAxis.set(Vector3.X).rot(transform);
        upAxis.set(Vector3.Y).rot(transform);
        // The flash size scales with the weapon's modelScale.
        renderer.render(camera, muzzleFlash, muzzlePoint, rightAxis, upAxis, 0.01f * weaponDef.modelScale, weaponDef.muzzleColor, delta);
    }

    private boolean isInView() {
        Camera camera = game.sceneManager.camera;
        // A radius 4 sphere centred 1 above the feet. With no camera, the player counts as in
        // view.
        return camera == null || camera.frustum.sphereInFrustum(frustumCenter.set(position).add(0, 1f, 0), 4f);
    }

    public boolean isRunning() {
        // 2.25 is 1.5 squared, so horizontal speed must exceed 1.5 and vertical speed stay below
        // 2.
        return isActive() && inScene && !crouching && velocity.x * velocity.x + velocity.z * velocity.z > 2.25f && Math.abs(velocity.y) < 2f;
    }

    public boolean hasState() {
        return hasState;
    }

    public Vector3 getPosition() {
        return position;
    }

    public float getHeight() {
        return crouching ? crouchHeight : standingHeight;
    }

    /**
     * Hit test against an axis-aligned box of half-width 0.35 and the
     * player's height; hits in the top 0.3 count as head hits.
     */
    public float intersectRay(Ray ray, boolean[] head) {
        if (!isActive()) return -1f;

        float r = 0.35f;
        hitBox.set(new Vector3(position.x - r, position.y, position.z - r),
                new Vector3(position.x + r, position.y + getHeight(), position.z + r));
        Vector3 hit = new Vector3();
        if (!Intersector.intersectRayBounds(ray, hitBox, hit)) return -1f;
        // The head zone starts above 1.5 standing or 0.95 crouching.
        head[0] = hit.y > position.y + getHeight() - 0.3f;
        return hit.dst(ray.origin);
    }

    @Override
    public void dispose() {
        // stopRagdoll re-adds attachments when inScene, and removeFromScene then takes everything
        // out, so nothing stays registered.
        if (ragdoll != null) stopRagdoll();
        removePhysics();
        removeFromScene();
    }
}
