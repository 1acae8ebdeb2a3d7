/*
 * Drives the first-person weapon view: a private scene manager and a camera fixed at the origin
 * render an animated arms rig, and the weapon, magazine, scope and part scenes are placed on bones
 * of that rig every frame. equip loads the scenes, picks the node names and precomputes the pivot,
 * scope and magazine offset matrices. fire, startReload, playThrow and playAttack start one-shot
 * clips through a small state machine. update advances that state, picks the looping idle clip and
 * applies bob, lowering and recoil, then places the attached scenes from the advanced skeleton.
 * getAimPoint and pickLaserTarget map points from this view camera onto the world camera's pick
 * ray, and render draws the scenes, the muzzle flash and the laser billboard.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Disposable;

import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneManager;

import unnamed.AnimationSet.AnimationClip;

/**
 * First-person weapon renderer: the animated arms rig plus the weapon, magazine, scope and
 * part scenes placed on its nodes.
 */
public class WeaponView implements Disposable {

    /**
     * Last fallback bone in updateScene when neither the requested node nor gunPositionNode exists
     * in the rig.
     */
    private static final String defaultPositionNode = "gun_position-node";

    /** Gun node for the weapon scene — default "gun_position-node"; updated per weapon in equip. */
    private String gunPositionNode = defaultPositionNode;
    /** Magazine node used during the reload window — "G_mag_R-node", or "G_mag_R_L-node" for left-hand rigs. */
    private String magazineNode = "G_mag_R-node";
    /** Part node — "G_part_1-node", or "L_G_part_1-node" for left-hand rigs. */
    private String partNode = "G_part_1-node";

    /** View camera field of view. */
    public static final float aimFov = 54f;

    /**
     * Supplies model loading, the shared lighting environment and the world camera used for aim
     * and sway mapping.
     */
    private final GameWorld renderContext;
    /**
     * A separate manager so the weapon is drawn with the view camera's own near and far planes
     * while still sharing the world environment for lighting.
     */
    private final SceneManager sceneManager;
    /**
     * Stays at the origin looking down -Z, so view-scene transforms are already in this camera's
     * eye space.
     */
    private final PerspectiveCamera camera;
    private final SoundBank soundPlayer;

    private final AnimationSet animations;
    private final String animPrefix;
    /**
     * Arms rig scene; it is set together with animController, so update reads it only after the
     * animController null check.
     */
    private Scene armsScene;

    /** One attached mesh item. */
    private static class SceneSlot {
        /**
         * Null when the slot has no model path or the file does not exist.
         */
        Scene scene;
    }

    private Scene weaponScene; // weapon model
    private final SceneSlot magazineSlot   = new SceneSlot(); // magazine
    private final SceneSlot scopeSlot = new SceneSlot(); // scope
    /** Weapon part, optionally offset around the pivot. */
    private final SceneSlot partSlot = new SceneSlot();
    /** Skeleton animator for the arms rig; null if the rig failed to load. */
    private SkeletonAnimator animController;

    /**
     * Null until the first equip; update, getFireDuration and the laser methods check it before
     * use.
     */
    private WeaponDef weaponData;

    /**
     * DRAW, FIRE, RELOAD and MELEE are one-shot states; update returns them to IDLE when their
     * clip ends or the ammo reload ends.
     */
    private WeaponState state = WeaponState.IDLE;

    // shotgun shell reload
    private int reloadStage;
    /**
     * Make each timed reload sound play once per full-clip reload; startReload clears them.
     */
    private boolean firstSfxPlayed;
    private boolean secondSfxPlayed;
    /**
     * Ranges 0..1: each shot adds 0.6 and update removes 8 per second, so two quick shots give 0.6
     * then 1.0 (capped) and a full kick fades in 0.125 s.
     */
    private float recoil;
    /**
     * Advances only while walking, so the bob freezes in place instead of snapping back to phase
     * zero.
     */
    private float bobPhase;
    private float bobAmount; // smoothed movement amount
    /**
     * Clip time of the previous frame; during shell stage 2 a smaller current time means the
     * looping Reload2 clip wrapped, which triggers a shell sound.
     */
    private float lastReloadTime;

    /**
     * Only ever true when the weapon has a ScopeAim clip, enforced by setAiming and cleared by
     * equip.
     */
    private boolean aiming;
    /** When true, the view weapon is not rendered and the laser is not picked. */
    public boolean paused;

    /** ScopeAim clip for the current weapon (null if none). */
    private AnimationClip scopeAnim;

    public WeaponView(GameWorld renderContext, CharacterDef character, SoundBank soundPlayer) {
        this.renderContext = renderContext;
        this.soundPlayer = soundPlayer;
        // The environment is shared by reference, so lighting changes in the world scene also
        // light the weapon.
        this.sceneManager = GameWorld.createSceneManager();
        this.sceneManager.environment = renderContext.sceneManager.environment;
        // The 60 degree field of view is replaced by aimFov on the first update.
        this.camera = new PerspectiveCamera(60f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // A very short depth range suits geometry held right in front of the camera.
        camera.near = 0.01f;
        camera.far = 10f;

        // camera at origin looking -Z
        camera.position.setZero();
        camera.direction.set(0, 0, -1);
        camera.update();

        sceneManager.setCamera(camera);

        animations = AnimationSet.load(character.firstPersonAnim);
        animPrefix = character.fpAnimationHint + "@";

        // skeleton rig for the arms model
        SkeletonData skelData = SkeletonData.load(character.firstPersonModel);
        // Both the skeleton data and the model file are required; otherwise the rig stays unloaded
        // and update only steps the scene manager.
        if (skelData != null && Gdx.files.internal(character.firstPersonModel).exists()) {
            armsScene = new Scene(renderContext.loadScene(character.firstPersonModel).scene);
            animController = new SkeletonAnimator(armsScene.modelInstance, skelData);
            sceneManager.addScene(armsScene);
        }
    }

    /** Clip for the current weapon; rifles fall back to the M4A1 clip. */
    private AnimationClip findAnim(String name) {
        // Weapon-specific clip first, built from the weapon's animationHint.
        AnimationClip clip = animations.getClip(animPrefix + weaponData.animationHint + "_" + name);
        // fallback → M4A1 (grenade/melee/bomb never use rifle clips)
        if (clip == null && !weaponData.melee && !weaponData.grenade && !weaponData.bomb) {
            // Firearms without their own clip borrow the M4A1 clip of the same name.
            clip = animations.getClip(animPrefix + "M4A1_" + name);
        }
        return clip;
    }

    /**
     * Swaps in a new weapon: reloads every scene, recomputes node names and offset matrices,
     * clears aiming and bomb state, and starts the draw clip with its sound.
     */
    public void equip(WeaponDef weaponDef) {
        AnimationClip anim;
        weaponData = weaponDef;

        // replace primary scene
        if (weaponScene != null) sceneManager.removeScene(weaponScene);
        // Null when modelPath is missing, which leaves the weapon and offset nodes absent for this
        // weapon.
        weaponScene = loadScene(weaponDef.modelPath);

        // node layout differs by weapon type and active hand
        boolean hybrid = weaponDef.rightHandReload;
        // Priority is bomb, then melee, then hybrid left-hand layout, then the default gun node.
        gunPositionNode = weaponDef.bomb
                ? "Bomb_R-node"
                : (weaponDef.melee
                        ? "melee_R_position-node"
                        : (hybrid ? "L_gun_position-node" : defaultPositionNode));
        magazineNode = hybrid ? "G_mag_R_L-node" : "G_mag_R-node";
        partNode = hybrid ? "L_G_part_1-node" : "G_part_1-node";

        // magazine / scope / part scenes
        loadSlot(magazineSlot, weaponDef.magazinePath);
        loadSlot(scopeSlot, weaponDef.scopePath);
        loadSlot(partSlot, weaponDef.partPath);

        // gun root matrix: G_Sub_Pivot correction
        SceneTransforms.getPivotTransform(weaponScene, gunTransform);

        // Reset so an offset from the previous weapon never leaks into one without
        // attachPositions.
        pivotOffset = null;
        if (weaponDef.attachPositions != null) {
            Matrix4 offsetMatrix = SceneTransforms.buildOffsetMatrix(weaponDef.attachPositions, new Matrix4());

            // Conjugates the offset by the pivot correction (G * O * G^-1), expressing it around
            // the gun node so updateAttachment can move the part the same way as the weapon.
            pivotOffset = new Matrix4(gunTransform).mul(offsetMatrix).mul(new Matrix4(gunTransform).inv());
            // The weapon itself gets the offset appended after the pivot correction.
            gunTransform.mul(offsetMatrix);
        }

        // scope offset — from scope_point node (meters → scaled like weaponScene)
        scopeTransform.set(gunTransform);
        // Both offset nodes are read only when the weapon scene loaded.
        Node scopePointNode = weaponScene == null ? null : weaponScene.modelInstance.getNode("scope_point", true);
        if (scopePointNode != null) {
            // The node translation is in model meters; ×100 matches modelScale, which applies
            // before this offset in the chain, so 0.05 m becomes 5 units.
            scopeTransform.translate(scopePointNode.globalTransform.getTranslation(new Vector3()).scl(100));
        }

        // magazine offset — from mag_point node
        magTransform.set(gunTransform);
        Node magPointNode = weaponScene == null ? null : weaponScene.modelInstance.getNode("mag_point", true);
        if (magPointNode != null) {
            magTransform.translate(magPointNode.globalTransform.getTranslation(new Vector3()).scl(100));
        }

        // cache scoped-sight clip
        scopeAnim = findScopeAnim(weaponDef);
        aiming = false;
        bombActive = false;

        // draw plays the Recharge clip
        anim = findAnim("Recharge");
        // With no Recharge clip playState leaves the view in IDLE, so the draw is skipped instead
        // of waiting on a clip that never runs.
        playState(WeaponState.DRAW, anim, 1.0f);

        // draw sfx (melee uses own deploy sfx)
        String drawSfx = weaponDef.melee ? "sfx_deploy_knife" : "sfx_deploy_maingun";
        soundPlayer.play(drawSfx, 0.7f, 0f);
    }

    /** Scoped sight loop — *_ScopeAim clip; null if the weapon has none. */
    private AnimationClip findScopeAnim(WeaponDef weapon) {
        // Melee weapons and empty or missing ScopeAim names never get a scoped pose.
        if (weapon.melee || weapon.scopeAimAnimation == null || weapon.scopeAimAnimation.isEmpty()) {
            return null;
        }
        String name = animPrefix + weapon.scopeAimAnimation + "_ScopeAim";
        AnimationClip clip = animations.getClip(name);
        if (clip != null) {
            return clip;
        }
        // otherwise any clip whose name starts with the ScopeAim name
        for (AnimationClip candidate : animations.clips.values()) {
            if (candidate.name.startsWith(name)) {
                return candidate;
            }
        }
        return null;
    }

    /** Plays the Throw clip. Returns its duration; 0.6 if missing. */
    public float playThrow() {
        // Without a Throw clip the state is left unchanged and the 0.6 s default still lets the
        // caller time the throw.
        AnimationClip clip = findAnim("Throw");
        if (clip == null) return 0.6f;
        state = WeaponState.FIRE;
        // Plays directly rather than through playState, with a 0.1 s blend.
        if (animController != null) animController.play(clip, false, 1f, 0.1f);
        return clip.duration;
    }

    /**
     * Removes only the weapon and part scenes from the scene manager; the magazine and scope slots
     * are removed when loadSlot next replaces them.
     */
    public void release() {
        if (weaponScene != null) sceneManager.removeScene(weaponScene);
        if (partSlot.scene != null) sceneManager.removeScene(partSlot.scene);
    }

    /** Bomb armed — idle uses the Active clip. */
    public void setBombActive(boolean active) {
        // Only a bomb weapon can be armed; any other weapon forces false.
        bombActive = active && weaponData != null && weaponData.bomb;
    }

    /** Whether the current weapon has a ScopeAim clip. */
    public boolean hasScopeAnim() {
        return scopeAnim != null;
    }

    public void setAiming(boolean active) {
        // Requests to aim are dropped for weapons without a ScopeAim clip.
        aiming = active && scopeAnim != null;
    }

    /** Called externally when player fires */
    public void fire() {
        // Kick stacks but saturates at 1, so rapid fire cannot push the gun further back.
        recoil = Math.min(1f, recoil + 0.6f);
        // The muzzle flash starts even when the Fire clip is skipped below.
        muzzleFlash.initFlash();
        // aiming — keep the ScopeAim pose
        if (aiming) return;
        // During a reload the reload pose keeps running; only recoil and flash show the shot.
        if (state != WeaponState.RELOAD) {
            playState(WeaponState.FIRE, findAnim("Fire"), 1.0f);
        }
    }

    /** fp reload clip length for progress timer (full clip or shotgun shells). */
    public float getReloadDuration(WeaponAmmo ammo) {
        // Seconds the view reload will take, used as the ammo reload timer: a weapon's own Reload
        // clip, otherwise the shell sequence, otherwise the borrowed Reload clip.
        AnimationClip full = findAnim("Reload");
        // weapon has its own single reload clip → use full length
        if (full != null && animations.getClip(animPrefix + weaponData.animationHint + "_Reload") != null) {
            return full.duration;
        }
        AnimationClip shell1 = findAnim("Reload1");
        AnimationClip shell2 = findAnim("Reload2");
        AnimationClip shell3 = findAnim("Reload3");
        if (shell1 != null && shell2 != null && shell3 != null) {
            // Shells to load, at least one: capacity 8, magAmmo 5 and reserve 10 give min(3, 10) =
            // 3, so the total is Reload1 + 3 × Reload2 + Reload3.
            int shells = Math.max(1, Math.min(ammo.getMagCapacity() - ammo.magAmmo, ammo.reserveAmmo));
            return shell1.duration + shell2.duration * shells + shell3.duration;
        }
        return full != null ? full.duration : ammo.data.reloadTime;
    }

    /**
     * Start reload fp pose. Weapons without their own Reload clip but with Reload1 use staged shell clips.
     */
    public void startReload() {
        // Reset every per-reload flag before choosing the reload style.
        secondSfxPlayed = false;
        firstSfxPlayed = false;
        reloadStage = 0;
        lastReloadTime = 0f;
        // Shell reload when the weapon lacks its own Reload clip but Reload1 resolves, directly or
        // through the M4A1 fallback.
        boolean shellReload = animations.getClip(animPrefix + weaponData.animationHint + "_Reload") == null
                && findAnim("Reload1") != null;
        if (shellReload) {
            // Stage 1 is the opening clip; update then moves to the looping Reload2 and finally
            // Reload3.
            reloadStage = 1;
            playState(WeaponState.RELOAD, findAnim("Reload1"), 1f);
            soundPlayer.play("sfx_sg_reload01", 0.8f, 0f);
        } else {
            // Stage 0 marks a full-clip reload, which uses the timed reload sounds and magazine
            // window instead.
            playState(WeaponState.RELOAD, findAnim("Reload"), 1f);
        }
    }

    /** Leaves the reload state. */
    public void cancelReload() {
        // Changes only the view state; the ammo timer is cancelled separately through WeaponAmmo.
        if (state == WeaponState.RELOAD) state = WeaponState.IDLE;
    }

    /** Per-frame animation, movement bob and scene placement. */
    public void update(float delta, LocalPlayer player, WeaponAmmo ammo) {
        // Decays before anything reads recoil this frame.
        recoil = Math.max(0, recoil - delta * 8);

        // fixed view FOV
        camera.fieldOfView = aimFov;
        camera.update();

        // Without a rig or a weapon there is nothing to animate or place, but scenes still step.
        if (animController == null || weaponData == null) {
            sceneManager.update(delta);
            return;
        }

        // reload finished on the ammo side — leave reload state
        if (state == WeaponState.RELOAD && !ammo.isReloading()) {
            // The ammo timer is the authority on reload length; the view follows it.
            state = WeaponState.IDLE;
        }

        if (state == WeaponState.RELOAD) {
            // Reload progress is driven by clip time and the ammo timer, not by clip completion.
            updateShotgunReload(ammo);
        } else if (state != WeaponState.IDLE) {
            // one-shot states return to idle when the clip completes; grenade draw ends after 0.5s
            boolean drawEnd = state == WeaponState.DRAW && weaponData.grenade
                    && animController.getTime() >= 0.5f;
            // A grenade draw ends early at 0.5 s even if its Recharge clip is longer.
            if (animController.isComplete() || drawEnd) state = WeaponState.IDLE;
        }

        if (state == WeaponState.IDLE) {
            AnimationClip idle;

            // bomb held — Active clip once armed, else the C4 clip
            if (weaponData.bomb) {
                // The C4 clip is looked up without a weapon hint, so all bombs share it.
                idle = bombActive ? findAnim("Active") : animations.getClip(animPrefix + "C4");
                // playIfChanged keeps a looping clip running instead of restarting it every frame.
                if (idle != null) animController.playIfChanged(idle, true, 1f, 0.15f);
            } else if (weaponData.melee || weaponData.grenade) {
                // melee/grenade — Run while moving, else hold the Recharge pose
                idle = findAnim("Run");
                AnimationClip charge = findAnim("Recharge");
                // Run plays only while moving on the ground; otherwise the Recharge pose is held.
                if (player.moving && player.isGrounded() && idle != null) {
                    animController.playIfChanged(idle, true, 1f, 0.2f);
                } else if (charge != null) {
                    // play up to the clamped time once and hold the pose
                    float hold = clampAnimTime(charge);
                    // Restarts only when another clip is active or time passed hold + 0.01, so the
                    // held pose is not replayed every frame.
                    if (animController.getAnimation() != charge
                            || animController.getTime() > hold + 0.01f) {
                        animController.playFrom(charge, false, 0f, 0.2f, hold);
                    }
                }
            } else {
                // rifles — Run, ScopeAim while aiming, else Aim
                idle = !player.landed && player.moving && player.isGrounded() ? findAnim("Run")
                        : aiming ? scopeAnim : findAnim("Aim");
                // The shorter 0.12 s blend makes entering and leaving the scope pose snappier than
                // the 0.2 s default.
                if (idle != null) animController.playIfChanged(idle, true, 1f, aiming ? 0.12f : 0.2f);
            }
        }

        // advance the skeleton before placing attached scenes
        animController.update(delta);

        // movement bob
        boolean walking = player.moving && player.isGrounded() && !player.landed;
        // Walking excludes the landed flag, so the bob stops for that state as it does when
        // airborne or still.
        if (walking) {
            // Phase grows 9 radians per second, or 6 while crouching.
            bobPhase += delta * (player.crouching ? 6 : 9);
        }
        // Aiming cuts the bob to a quarter.
        float bobTarget = walking ? (aiming ? 0.25f : 1f) : 0f;
        // Exponential approach: at delta 1/60 the factor is about 0.117, so bob goes from 0 to
        // 0.117 of its target in the first frame.
        bobAmount += (bobTarget - bobAmount) * Math.min(1f, delta * 7f);
        float bob = bobAmount;
        // Side sway follows sin while the vertical dip uses |cos|, giving two dips per
        // side-to-side cycle.
        float bobX = MathUtils.sin(bobPhase) * 0.6f * bob;
        float bobY = Math.abs(MathUtils.cos(bobPhase)) * 0.5f * bob;

        // composite gun matrix — flip/scale, bob, grenade idle offset, recoil
        float armLaunch = weaponData.grenade && state == WeaponState.IDLE ? aimLowerAmount : 0f;
        // Smoothed at rate 10 so the arm moves rather than jumping.
        lowerAmount += (armLaunch - lowerAmount) * Math.min(1f, delta * 10f);
        // The translation runs inside modelFlip's mirrored 0.01 scale, so a full recoil of 1 moves
        // the gun 0.015 along +Z, toward the camera.
        gunMatrix.set(modelFlip)
                .translate(bobX, -bobY + lowerAmount, -recoil * 1.5f);

        // The rig gets gunMatrix times the inverse of the animator's transform.
        armsScene.modelInstance.transform
                .set(gunMatrix)
                .mul(tmpMatrix.set(animController.transform).inv());

        // All attachment placement below reads bones the skeleton computed in this frame's
        // animController.update.
        updateScene(weaponScene, gunPositionNode, gunTransform);

        // scope follows the gun node at the scope_point offset
        updateScene(scopeSlot.scene, gunPositionNode, scopeTransform);

        // magazine follows the magazine node during the reload window, else the gun
        if (shouldUseReloadMatrix()) {
            // A null offset puts the magazine on the hand node itself while it is being swapped.
            updateScene(magazineSlot.scene, magazineNode, null);
        } else {
            updateScene(magazineSlot.scene, gunPositionNode, magTransform);
        }

        updateAttachment();

        // Stepped last so every transform set above is used this frame.
        sceneManager.update(delta);
    }

    /**
     * After equip holds the pivot correction plus any attach offset; scope and magazine matrices
     * start from it.
     */
    private final Matrix4 gunTransform = new Matrix4(); // stored for reuse
    private final Matrix4 scopeTransform = new Matrix4(); // scope_point offset
    private final Matrix4 magTransform = new Matrix4(); // mag_point offset
    /**
     * Null when the weapon has no attachPositions; updateAttachment then places the part without
     * pivoting.
     */
    private Matrix4 pivotOffset;
    /**
     * Rebuilt each update and used as the base of every attached scene's transform.
     */
    private final Matrix4 gunMatrix = new Matrix4();
    /**
     * Scratch matrix shared by update and updateAttachment; it holds nothing between calls.
     */
    private final Matrix4 tmpMatrix = new Matrix4();

    /** Mirrors X and Z and scales to view units. */
    private static final Matrix4 modelFlip = new Matrix4().setToScaling(-0.01f, 0.01f, -0.01f);

    // meters → view units
    private static final Matrix4 modelScale = new Matrix4().setToScaling(100, 100, 100);

    public static final String bombNode = "Bomb_R-node";

    /**
     * Reset by equip and only settable for bomb weapons.
     */
    private boolean bombActive;

    // muzzle flash, placed at the muzzle point
    private final ShootEffectRenderer flashRenderer = new ShootEffectRenderer();
    /**
     * Started by fire and drawn by render while alive.
     */
    private final ShootEffectRenderer.FlashParticle muzzleFlash = new ShootEffectRenderer.FlashParticle();
    /**
     * Scratch vectors reused by render each frame.
     */
    private final Vector3 flashPos = new Vector3();
    private final Vector3 flashDir = new Vector3();
    private final Vector3 flashUp = new Vector3();

    /** Laser-sight billboard renderer. */
    public TrailRenderer sight;
    /**
     * Scratch for the laser point position in render.
     */
    private final Vector3 sightPos = new Vector3();

    // sway smoothing state
    private final Quaternion restRot = new Quaternion();
    /**
     * Current weapon rotation, read from the weapon transform each sway update.
     */
    private final Quaternion weaponRot = new Quaternion();
    /**
     * Rotation of the weapon relative to restRot.
     */
    private final Quaternion deltaRot = new Quaternion();
    /**
     * Inverse of the world camera's view matrix, used to take the sway direction into world space.
     */
    private final Matrix4 viewInv = new Matrix4();
    private final Vector3 tmpDir = new Vector3();
    /**
     * 0..1 sway weight: rises 10 per second during reload or draw and falls 4 per second
     * otherwise.
     */
    private float rotateBlend;
    /** Grenade Recharge hold time cap in seconds. */
    private static final float meleeBlendCap = 0.5f;


    /** Grenade idle arm offset. */
    private static final float aimLowerAmount = 4f;
    /**
     * Current smoothed value of the grenade Y offset.
     */
    private float lowerAmount;

    /** Grenade Recharge plays at most 0.5s; other clips play in full. */
    private float clampAnimTime(AnimationClip clip) {
        // e.g. a 1.2 s Recharge clip holds at 0.5 s, a 0.3 s one at 0.3 s; non-grenade clips use
        // their full length.
        return weaponData.grenade ? Math.min(0.5f, clip.duration) : clip.duration;
    }

    /** 90% of the Fire clip length for clips over 0.5s, else 0. */
    public float getFireDuration() {
        // e.g. a 0.8 s Fire clip gives 0.72 s, while a 0.4 s clip gives 0.
        if (weaponData == null) return 0;
        AnimationClip clip = findAnim("Fire");
        return clip != null && clip.duration > 0.5f ? clip.duration * 0.9f : 0f;
    }

    private Scene loadScene(String path) {
        // A missing file gives null rather than an error, so weapons may omit any scene.
        if (path == null || !Gdx.files.internal(path).exists()) return null;
        // Each call wraps the loaded model in a new Scene and registers it with the view manager;
        // callers remove it themselves.
        Scene scene = new Scene(renderContext.loadScene(path).scene);
        sceneManager.addScene(scene);
        return scene;
    }

    /** Load one equipment item into a slot. */
    private void loadSlot(SceneSlot slot, String modelPath) {
        // Removes the old scene before loading so a slot never keeps two models.
        if (slot.scene != null) sceneManager.removeScene(slot.scene);
        slot.scene = loadScene(modelPath);
    }

    private void playState(WeaponState next, AnimationClip anim, float speed) {
        // A missing clip drops straight to IDLE so the state machine never waits on a clip that
        // never runs.
        state = anim != null ? next : WeaponState.IDLE;
        if (animController != null && anim != null) {
            // Fire blends in 0.03 s for quick response; other one-shots use 0.12 s.
            animController.play(anim, false, speed, next == WeaponState.FIRE ? 0.03f : 0.12f);
        }
    }

    // ── view weapon states ──
    private enum WeaponState { IDLE, DRAW, FIRE, RELOAD, MELEE }

    /**
     * fp melee swing — Attack1x, or Attack3x when heavy; x = A/B/C by combo index.
     * Returns clip duration (sec), 0 if missing.
     */
    public float playAttack(boolean knife, int combo) {
        // The combo index is clamped to 0..2: knife true and combo 1 gives "Attack3B", and combo 5
        // falls to 'C'.
        AnimationClip clip = findAnim("Attack" + (knife ? 3 : 1) + "ABC".charAt(Math.max(0, Math.min(2, combo))));
        if (clip == null) return 0;
        playState(WeaponState.MELEE, clip, 1f);
        return clip.duration;
    }

    /** 0..1 fp melee swing progress (-1 if not swinging). */
    public float getMeleeProgress() {
        // Returns -1 whenever no melee swing is in progress or nothing is playing.
        if (state != WeaponState.MELEE || animController == null || animController.getAnimation() == null) return -1f;
        // The 0.01 floor avoids dividing by zero for an empty clip.
        return Math.min(1f, animController.getTime() / Math.max(0.01f, animController.getAnimation().duration));
    }

    /** Draw clip still playing. */
    public boolean isDrawing() {
        // False once the clip completes even if update has not yet moved the state to IDLE.
        return state == WeaponState.DRAW && animController != null && !animController.isComplete();
    }

    private boolean shouldUseReloadMatrix() {
        // Only full-clip reloads (stage 0) move the magazine to the hand node.
        if (state != WeaponState.RELOAD || reloadStage != 0 || animController == null) return false;
        float t = animController.getTime();
        // The window runs from reloadTime1 to reloadTime2, e.g. 0.4 s to 1.1 s; a negative
        // reloadTime1 disables it.
        return weaponData.reloadTime1 >= 0 && t >= weaponData.reloadTime1 && t < weaponData.reloadTime2;
    }

    private void updateShotgunReload(WeaponAmmo ammo) {
        // Stage 0 only plays the two timed sounds; stages 1 to 3 sequence the shell clips.
        float t = animController.getTime();
        if (reloadStage == 0) {
            // Each sound fires once when clip time first reaches its threshold; negative
            // thresholds disable it.
            if (!firstSfxPlayed && weaponData.reloadTime1 >= 0 && t >= weaponData.reloadTime1) {
                firstSfxPlayed = true;
                if (weaponData.reloadSound1 != null && !weaponData.reloadSound1.isEmpty())
                    soundPlayer.play(weaponData.reloadSound1, 0.8f, 0f);
            }
            if (!secondSfxPlayed && weaponData.reloadTime2 >= 0 && t >= weaponData.reloadTime2) {
                secondSfxPlayed = true;
                if (weaponData.reloadSound2 != null && !weaponData.reloadSound2.isEmpty())
                    soundPlayer.play(weaponData.reloadSound2, 0.8f, 0f);
            }
            return;
        }
        // Stage 1 ends when Reload1 completes, then the looping Reload2 starts.
        if (reloadStage == 1 && animController.isComplete()) {
            reloadStage = 2;
            animController.play(findAnim("Reload2"), true, 1f, 0.05f);
            soundPlayer.play("sfx_sg_reload_single", 0.8f, 0f);
        } else if (reloadStage == 2) {
            // One shell sound per Reload2 loop, detected by clip time wrapping.
            if (t < lastReloadTime) soundPlayer.play("sfx_sg_reload_single", 0.8f, 0f);
            AnimationClip r3 = findAnim("Reload3");
            // Switches to the closing clip once the ammo timer's remaining time fits Reload3, e.g.
            // Reload3 of 0.5 s starts at 0.48 s left, so both end together.
            if (r3 != null && ammo.getReloadTimer() <= r3.duration) {
                reloadStage = 3;
                animController.play(r3, false, 1f, 0.05f);
                soundPlayer.play("sfx_sg_reload02", 0.8f, 0f);
            }
        }
        // Recorded after any clip switch so the wrap check compares times within one clip.
        lastReloadTime = animController.getTime();
    }

    private void updateScene(Scene sceneInstance, String node, Matrix4 posOffset) {
        // Missing slot scenes are skipped, so weapons without a scope or magazine model cost
        // nothing.
        if (sceneInstance == null) return;
        // Falls back to the current gun node and then the default node if the rig lacks the
        // requested bone.
        Matrix4 nodeMat = animController.getBoneTransformByName(node);
        if (nodeMat == null) nodeMat = animController.getBoneTransformByName(gunPositionNode);
        if (nodeMat == null) nodeMat = animController.getBoneTransformByName(defaultPositionNode);
        // Composes gunMatrix × bone × optional offset × modelScale into the scene's own transform.
        Matrix4 transform = sceneInstance.modelInstance.transform.set(gunMatrix).mul(nodeMat);
        if (posOffset != null) transform.mul(posOffset);
        transform.mul(modelScale);
    }

    /** Places the part scene on its node, applying the pivot offset around the gun node when set. */
    private void updateAttachment() {
        // Nothing to place when the weapon has no part model.
        if (partSlot.scene == null) return;
        // The gun bone is only needed when an attach offset exists.
        Matrix4 pivotMat = pivotOffset == null ? null : animController.getBoneTransformByName(gunPositionNode);
        Matrix4 partMat = animController.getBoneTransformByName(partNode);
        if (pivotMat != null && partMat != null) {
            // Applies the attach offset around the gun bone (pivot × offset × pivot^-1) before the
            // part bone, so the part moves with the shifted weapon.
            partSlot.scene.modelInstance.transform.set(gunMatrix)
                    .mul(pivotMat).mul(pivotOffset)
                    .mul(tmpMatrix.set(pivotMat).inv())
                    .mul(partMat).mul(modelScale);
            return;
        }
        // Without an offset or a bone, the part goes on its node like any other slot.
        updateScene(partSlot.scene, partNode, null);
    }

    /**
     * Muzzle point projected by the view camera onto the world camera's pick ray at the same
     * distance; 0.75 ahead of the world camera if there is no muzzle point.
     */
    public Vector3 getAimPoint(Vector3 nid) {
        // Returns nid set to a world point matching the muzzle as seen in the view, so shots start
        // where the on-screen muzzle appears.
        Camera worldCamera = renderContext.sceneManager.camera;
        // Without a muzzle point the aim point sits 0.75 units along the world camera's direction.
        if (!SceneTransforms.getMuzzlePoint(weaponScene, weaponData, nid)) return nid.set(worldCamera.position).mulAdd(worldCamera.direction, 0.75f);

        // The weapon transform takes the point into view-camera space, since that camera sits at
        // the origin.
        nid.mul(weaponScene.modelInstance.transform);

        // Distance from the view camera, reused as the distance along the world ray.
        float d = nid.len();

        // project yields window coordinates with Y up.
        camera.project(nid);

        // getPickRay expects Y down, hence the height minus y flip.
        Ray ray = worldCamera.getPickRay(nid.x, Gdx.graphics.getHeight() - nid.y);

        // The point lies at the same distance along the world ray as the muzzle was from the view
        // camera.
        return nid.set(ray.direction).scl(d).add(ray.origin);
    }

    /** Laser point mapped into world space like getAimPoint; false if paused or there is no laser. */
    public boolean pickLaserTarget(Vector3 dest) {
        // Null-guarded before any scene lookup; dest is left unchanged on false.
        if (paused || weaponData == null || weaponData.laserColor == null) return false;
        // Returns false without touching the mapping when the weapon model has no laser_point
        // node.
        if (!SceneTransforms.getLaserPoint(weaponScene, dest)) return false;
        dest.mul(weaponScene.modelInstance.transform);
        Camera worldCamera = renderContext.sceneManager.camera;
        float d = dest.len();
        camera.project(dest);
        Ray ray = worldCamera.getPickRay(dest.x, Gdx.graphics.getHeight() - dest.y);
        // Same distance-preserving mapping onto the world pick ray as getAimPoint.
        dest.set(ray.direction).scl(d).add(ray.origin);
        return true;
    }

    // ── sway ──

    /**
     * Blends the forward direction toward the weapon's rotation change during reload and draw,
     * in world space. Returns the blend amount.
     */
    public float updateSway(Vector3 dir, float delta) {
        // Sway follows the weapon only while reloading or drawing.
        boolean moving = state == WeaponState.RELOAD || state == WeaponState.DRAW;
        if (weaponScene != null) weaponScene.modelInstance.transform.getRotation(weaponRot, true);
        else weaponRot.set(restRot);
        // The rest pose is captured only when fully settled, so the reference does not drift
        // during a blend.
        if (!moving && rotateBlend <= 0) restRot.set(weaponRot);
        // Clamped to 0..1 so the weight saturates instead of growing without bound.
        rotateBlend = MathUtils.clamp(rotateBlend + (moving ? delta * 10f : -delta * 4f), 0, 1);
        // smooth interpolation eases the weight in and out.
        float blend = Interpolation.smooth.apply(rotateBlend);
        // rotation relative to the rest pose
        deltaRot.set(restRot).conjugate().mulLeft(weaponRot);
        tmpDir.set(0, 0, -1);
        deltaRot.transform(tmpDir);
        // At blend 0 the direction is straight ahead (-Z); at 1 it fully follows the weapon's
        // rotation change.
        dir.set(0, 0, -1).lerp(tmpDir, blend).nor();
        // The inverse view matrix takes the view-space direction into world space for the caller.
        dir.rot(viewInv.set(renderContext.sceneManager.camera.view).inv()).nor();
        return blend;
    }

    /** Laser color of the current weapon, or null. */
    public Color getLaserColor() {
        return weaponData == null ? null : weaponData.laserColor;
    }

    /** Applies a rim highlight to every weapon scene. */
    public void applyHighlight(float level, Color color) {
        // Covers the arms rig and all slots; null scenes are skipped.
        Scene[] scenes = {armsScene, weaponScene, magazineSlot.scene, scopeSlot.scene, partSlot.scene};
        for (Scene scene : scenes) {
            if (scene != null) RimLight.applyRimColor(scene.modelInstance, level, color);
        }
    }

    /** Renders the view weapon, the muzzle flash and the laser billboard. */
    public void render(float delta) {
        // Skips scenes, flash and laser together.
        if (paused) return;

        sceneManager.render();

        // muzzle flash
        if (muzzleFlash.isAlive() && SceneTransforms.getMuzzlePoint(weaponScene, weaponData, flashPos)) {
            // The flash is oriented by the weapon's X axis with Y as up, sized 0.01 × the weapon's
            // modelScale.
            Matrix4 viewTransform = weaponScene.modelInstance.transform;
            flashPos.mul(viewTransform);
            flashDir.set(Vector3.X).rot(viewTransform);
            flashUp.set(Vector3.Y).rot(viewTransform);
            flashRenderer.render(camera, muzzleFlash, flashPos, flashDir, flashUp, 0.01f * weaponData.modelScale, weaponData.muzzleColor, delta);
        }

        // laser-sight billboard
        if (sight != null && weaponData != null && weaponData.laserColor != null && SceneTransforms.getLaserPoint(weaponScene, sightPos)) {
            // The laser point is taken into view space before drawing a 0.07-unit billboard.
            sightPos.mul(weaponScene.modelInstance.transform);
            sight.renderBillboard(camera, sightPos, 0.07f, weaponData.laserColor);
        }
    }

    public void resize(int width, int height) {
        // Keeps the view camera's aspect in step with the window.
        camera.viewportWidth = width;
        camera.viewportHeight = height;
        camera.update();
        sceneManager.updateViewport(width, height);
    }

    @Override
    public void dispose() {
        // The weapon's SceneManager and ShootEffectRenderer are released here.
        sceneManager.dispose();
        flashRenderer.dispose();
    }
}
