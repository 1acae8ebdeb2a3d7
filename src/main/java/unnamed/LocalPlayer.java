/*
 * Drives a first-person capsule character and its camera from mouse, keyboard and touch input.
 * Each frame, move turns yaw, pitch and the input vector into a smoothed horizontal direction and
 * a 0..1 speed factor, and hands the result to the character controller. A fixed 1/120 s step,
 * reachable only through updateTask, advances the controller, records the last grounded position
 * and adds a camera offset when the height jumps while grounded. updateCamera then reads the
 * physics position and rejects or rescues bad ones. It interpolates between physics snapshots and
 * places the camera at a smoothed eye height. updateFallDistance tracks airborne height so
 * landings can be turned into damage by fallDamage.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.physics.bullet.collision.btCapsuleShape;
import com.badlogic.gdx.utils.Disposable;

/** Controlador do jogador local: lê mouse/teclado/toque, move o controlador de personagem e posiciona a câmera em primeira pessoa.
 * O personagem é representado por uma cápsula. */
public class LocalPlayer implements Disposable {

    /**
     * Bullet capsule heights exclude the hemispherical caps, so the constructor passes 1.8 - 2 *
     * 0.35 = 1.1, giving a total height of STAND_HEIGHT.
     */
    public static final float CAPSULE_RADIUS = 0.35f;
    /** Constantes de altura e velocidade do personagem. */
    public static final float STAND_HEIGHT = 1.8f;
    /**
     * Eye heights are measured up from the feet, which sit half of STAND_HEIGHT (0.9) below the
     * capsule centre.
     */
    public static final float EYE_HEIGHT = 1.7f;
    public static final float CROUCH_EYE_HEIGHT = 1.0f;
    public static final float STEP_HEIGHT = 0.45f;
    public static final float MAX_SLOPE_DEG = 55f;

    /**
     * These are units per second; move scales them by speedMultiplier, the last input magnitude
     * and the 0..1 speed factor, then by 1/120. A full walk gives 5 / 120 ≈ 0.042 per physics
     * step.
     */
    public float walkSpeed = 5f;
    public float crouchSpeed = 1.5f;
    /** Tempo total acumulado dos passos de física. */
    public double elapsedTime;
    /** Multiplicador da velocidade de movimento. */
    public float speedMultiplier = 1f;
    /** Avanço automático (anda para frente e pula ao tocar o chão) e balanço lateral automático. */
    public boolean autoRun;
    /**
     * While swaying and active, move overrides the strafe input with a value that flips between +1
     * and -1 every 0.3 s.
     */
    public boolean swaying;
    /**
     * Advances only while swaying and active, and is never reset.
     */
    private float bobTimer;

    private final GameWorld world;
    public final PerspectiveCamera camera;
    private final btCapsuleShape capsule;
    private final CharacterController controller;

    /** Estado de orientação e movimento. */
    public float yaw, pitch;
    public boolean crouching;
    public boolean moving;
    public boolean landed;
    public boolean active;
    public boolean paused;
    public boolean locked;
    /** Força o agachamento enquanto o jogador está ativo. */
    public boolean forceCrouch;
    public int health = 100, score, kills;
    /** Armadura atual (corpo + cabeça) e a maior desta vida, como em Player; o HUD mostra a barra. */
    public int armor, maxArmor;
    /** Multiplicadores de mira/sensibilidade usados por efeitos. */
    public float sensitivity = 1f, aimScale = 1f;
    /** Acumuladores e buffers reutilizados por quadro (sem alocação). */
    private final Vector3 moveForce = new Vector3(), position = new Vector3();
    /**
     * lastSafePosition is the capsule centre last accepted by updateCamera; lastValidPosition is
     * the last finite centre seen while grounded in a physics step. Each is the rescue target for
     * a different failure.
     */
    private final Vector3 lastSafePosition = new Vector3(), lastValidPosition = new Vector3();
    private static final float FALL_LIMIT_DELTA = 15f;
    /**
     * Controller position before the latest physics step; updateCamera blends from it towards the
     * current position.
     */
    private final Vector3 prevPosition = new Vector3(); // interpolação de renderização
    /**
     * Lets the fixed physics step be run by outside code without exposing onPhysicsStep itself.
     */
    public final Runnable updateTask;
    /** Buffer reutilizado da posição lida da física. */
    private final Vector3 physicsPosition = new Vector3();
    /** Altura atual da camera acima dos pes do personagem. */
    private float eyeOffset = EYE_HEIGHT;
    /** Deslocamento vertical suavizado da câmera em degraus e impactos no chão. */
    private float cameraShake;

    public LocalPlayer (GameWorld world, PerspectiveCamera camera) {
        this.world = world;
        this.camera = camera;
        this.capsule = new btCapsuleShape(CAPSULE_RADIUS, STAND_HEIGHT - 2 * CAPSULE_RADIUS);
        this.controller = new CharacterController(world.physicsWorld, capsule, STEP_HEIGHT, MAX_SLOPE_DEG);
        // The ground object and height data come from the world and are handed to the controller
        // once, at construction.
        controller.setGroundObject(world.groundObject, world.groundPlanes);
        this.updateTask = this::onPhysicsStep;
    }

    /**
     * p is taken as the feet; the centre goes 0.95 above it, which is 0.05 more than half the
     * capsule height. updateCamera(0) skips the jump check and interpolation, snaps the eye height
     * and clears shake, so peakY and lastGroundY are read from the refreshed feet position.
     */
    public void spawn (Vector3 p) {
        position.set(p);
        lastSafePosition.set(p).add(0, 0.95f, 0);
        lastValidPosition.set(lastSafePosition);
        controller.teleport(lastSafePosition);
        prevPosition.set(lastSafePosition);
        updateCamera(0);
        peakY = lastGroundY = position.y;
    }

    /** Coloca o jogador na posição com a guinada dada e reinicia seu estado. */
    public void spawnFacing (Vector3 p, float yawDegrees) {
        position.set(p);
        lastSafePosition.set(p).add(0, 0.95f, 0);
        lastValidPosition.set(lastSafePosition);
        controller.teleport(lastSafePosition);
        prevPosition.set(lastSafePosition);
        yaw = yawDegrees;
        pitch = 0f;
        active = true;
        health = 100;
        crouching = false;
        peakSpeed = 0f;
        speed = 0f;
        moveDirection.setZero();
        updateCamera(0);
        wasGrounded = false;
        peakY = lastGroundY = position.y;
    }

    /** Intensidade do último input de movimento (mantida enquanto não há input). */
    private float moveScale = 1f;

    /**
     * aimed gates both look and key input, while active, paused and locked gate only movement.
     * forceCrouch, swaying and autoRun still apply when aimed is false.
     */
    public void move (float delta, boolean aimed) {
        if (aimed) {
            float sens = GameState.mouseSensitivity * (TouchControls.enabled ? 0.1f : MOUSE_SCALE) * sensitivity * aimScale;
            float dx = TouchControls.enabled ? TouchControls.consumeLookDeltaX() : MouseInput.getDeltaX();
            float dy = TouchControls.enabled ? TouchControls.consumeLookDeltaY() : MouseInput.getDeltaY();
            yaw -= dx * sens;
            pitch -= dy * sens * (GameState.invertMouse ? -1 : 1);
            // Keeping pitch inside ±88 degrees keeps the look direction from becoming parallel to
            // the Y up vector set on the camera.
            pitch = MathUtils.clamp(pitch, -88f, 88f);
        }
        float mx = 0, my = 0;
        if (aimed && active && !paused && !locked) {
            if (KeyBindings.isPressed(KeyBindings.Action.FORWARD)) my += 1f;
            if (KeyBindings.isPressed(KeyBindings.Action.BACK)) my -= 1f;
            if (KeyBindings.isPressed(KeyBindings.Action.RIGHT)) mx += 1f;
            if (KeyBindings.isPressed(KeyBindings.Action.LEFT)) mx -= 1f;
            mx += TouchControls.getStickX();
            my += TouchControls.getStickY();
            // Diagonal keys give (1, 1) with length 1.414, which is scaled to (0.707, 0.707).
            // Stick input shorter than 1 is kept, so partial tilts walk slower.
            float inputLen = (float)Math.sqrt(mx * mx + my * my);
            if (inputLen > 1f) {
                mx /= inputLen;
                my /= inputLen;
            }
            crouching = KeyBindings.isPressed(KeyBindings.Action.CROUCH);
            // On touch, holding jump jumps again on every grounded frame; the keyboard needs a
            // fresh press. Both need ground contact and no crouch.
            if (KeyBindings.isJustPressed(KeyBindings.Action.JUMP) || TouchControls.enabled && KeyBindings.isPressed(KeyBindings.Action.JUMP))
                if (controller.hasGroundContact() && !crouching) controller.jump();
        }
        if (forceCrouch) {
			if (active) crouching = true;
		}
        if (swaying) {
			if (active) {
				bobTimer += delta;
				mx = (int)(bobTimer / 0.3f) % 2 == 0 ? 1f : -1f;
			}
		}
        if (autoRun) {
			if (active) {
				// Set after normalisation, so a strafe plus autoRun can exceed length 1; moveScale
				// is capped at 1 below.
				my = 1f;
				if (controller.hasGroundContact()) controller.jump();
			}
		}
        landed = false;
        float len = (float)Math.sqrt(mx * mx + my * my);
        if (len > 0f) moveScale = Math.min(1f, len);
        // This local is the movement speed in units; this.speed is the 0..1 acceleration factor
        // that multiplies it.
        final float speed = (crouching ? crouchSpeed : walkSpeed) * speedMultiplier * moveScale;
        float yrad = yaw * MathUtils.degreesToRadians;
        float s = MathUtils.sin(yrad);
        float cs = MathUtils.cos(yrad);
        moving = mx != 0 || my != 0;
        // A dot product below -0.01 with the stored direction means the input turned more than
        // about 90 degrees. The factor then falls at 2 * 6 = 12 per second, and the direction
        // switches only when it reaches 0. From 1 at 1/60 s frames, that takes five frames.
        if (moving && this.speed > 0f && !moveDirection.isZero() && moveDirection.dot(mx, my) < -0.01f) {
			// Desacelera antes de inverter a direcao.
			peakSpeed = Math.max(peakSpeed, this.speed);
			this.speed = Math.max(0f, this.speed - delta * ACCEL_FACTOR * FRICTION_FACTOR);
			if (this.speed == 0f) moveDirection.set(mx, my).nor();
		} else {
			if (moving) moveDirection.set(mx, my).nor();
			// After a reversal, the factor climbs back at 12 per second to the remembered peak,
			// then the peak is cleared.
			if (moving && this.speed < peakSpeed) {
				// Acelera ate a velocidade maxima registrada antes da inversao.
				this.speed = Math.min(peakSpeed, this.speed + delta * ACCEL_FACTOR * FRICTION_FACTOR);
				if (this.speed >= peakSpeed) peakSpeed = 0f;
			} else {
				// Acelera com input ou desacelera sem ele, entre 0 e 1.
				peakSpeed = 0f;
				// Normal ramp at 2 per second, so going from rest to full speed takes 0.5 s.
				this.speed = MathUtils.clamp(this.speed + (moving ? delta : -delta) * ACCEL_FACTOR, 0f, 1f);
			}
		}
        if (!active) {
            peakSpeed = 0f;
            this.speed = 0f;
        }
        // Rotates the input by yaw. At yaw 0, forward (0, 1) maps to (0, 0, -1), matching
        // getLookDirection, and right maps to (+1, 0, 0).
        moveForce.set(-s * moveDirection.y + cs * moveDirection.x, 0, -cs * moveDirection.y - s * moveDirection.x);
        // moveDir keeps the last nonzero world direction, so the character keeps sliding that way
        // while the factor decays.
        if (!moveForce.isZero()) moveDir.set(moveForce).nor();
        moveForce.set(moveDir).scl(speed * this.speed * (1f / 120f));
        if (moveForce.len2() < 1e-8f) moveForce.setZero();
        controller.setMoveDirection(moveForce);
    }

    /** Lê a posição física e atualiza a câmera primeira pessoa (posicao dos olhos). */
    public void updateCamera (float delta) {
        // physicsPosition also serves as the output buffer of getLookDirection, so it holds the
        // physics position only until the camera direction is set.
        physicsPosition.set(controller.position);
        // A non-finite result, a point more than 50 outside the scene bounds, or a per-frame jump
        // of 5 or more units (squared 25) restores the last accepted position.
        if (!isFinite(physicsPosition) || !isWithinBounds(physicsPosition, delta)) {
            Gdx.app
                .log(
                    "LocalPlayer",
                    "fisica gerou posicao invalida " + physicsPosition + ": voltando para " + lastSafePosition);
            placeAt(lastSafePosition);
            physicsPosition.set(lastSafePosition);
        } else if (physicsPosition.y < world.groundBounds.min.y - FALL_LIMIT_DELTA) {
            Gdx.app
                .log("LocalPlayer", "caiu para fora do mapa em " + physicsPosition + ": voltando para " + lastValidPosition);
            placeAt(lastValidPosition);
            physicsPosition.set(lastValidPosition);
        } else {
            lastSafePosition.set(physicsPosition);
        }
        // Only for moves under 1 unit; bigger moves, such as teleports, are shown at once. The
        // blend runs from before the latest step to its result, by the world's alpha clamped to
        // 0..1.
        if (delta > 0 && prevPosition.dst2(physicsPosition) < 1) {
            // O passo fixo de 120 Hz pode repetir a posicao durante varios quadros. Interpola entre
            // os snapshots de fisica em vez de prender o personagem.
            physicsPosition.set(prevPosition).lerp(lastSafePosition, MathUtils.clamp(world.getInterpolationAlpha(), 0f, 1f));
        }
        position.set(physicsPosition);
        position.y -= STAND_HEIGHT * 0.5f; // centro da cápsula -> pés
        float eyeTarget = crouching ? CROUCH_EYE_HEIGHT : EYE_HEIGHT;
        // The rate of 12 closes 20% of the remaining gap per frame at delta 1/60; delta 0 snaps
        // the eye height.
        eyeOffset = delta <= 0 ? eyeTarget : MathUtils.lerp(eyeOffset, eyeTarget, Math.min(1f, delta * 12f));
        // Decays by exp(-18 * delta), about 0.74 per 1/60 s frame.
        cameraShake = delta <= 0 ? 0 : cameraShake * (float)Math.exp(-delta * SHAKE_DECAY);
        camera.position.set(position.x, position.y + eyeOffset + cameraShake, position.z);
        camera.direction.set(getLookDirection(physicsPosition));
        camera.up.set(Vector3.Y);
        camera.update();
    }

    /**
     * Clears shake, movement and fall tracking so a rescue is not reported as a fall or a step.
     * peakY is stored at feet height, p minus 0.9.
     */
    private void placeAt (Vector3 p) {
        controller.teleport(p);
        cameraShake = 0;
        controller.setMoveDirection(Vector3.Zero);
        prevPosition.set(p);
        lastSafePosition.set(p);
        peakY = lastGroundY = p.y - STAND_HEIGHT * 0.5f;
        wasGrounded = false;
    }

    /** Passo de física fixo de 1/120 s: avança o controlador de personagem e guarda a última posição válida no chão. */
    private void onPhysicsStep () {
        elapsedTime += 1f / 120f;
        prevPosition.set(controller.position);
        boolean wasGrounded = controller.isGrounded();
        controller.update(1f / 120f);
        // Only finite grounded positions become the rescue target for falls out of the map.
        if (controller.isGrounded() && isFinite(controller.position)) lastValidPosition.set(controller.position);
        float dy = controller.position.y - prevPosition.y;
        // A grounded height change over 0.07, such as a 0.3 stair, offsets the camera by -0.3
        // (clamped to ±0.45). updateCamera then decays the offset, so the view eases over the
        // step.
        if (wasGrounded && controller.isGrounded() && Math.abs(dy) > LANDING_THRESHOLD)
            cameraShake = MathUtils.clamp(cameraShake - dy, -0.45f, 0.45f);
    }

    /** Recalcula a orientação da câmera. */
    public void refreshCamera () {
        // Uses physicsPosition as scratch only; position and the camera location are left
        // unchanged.
        camera.direction.set(getLookDirection(physicsPosition));
        camera.up.set(Vector3.Y);
        camera.update();
    }

    private boolean isWithinBounds (Vector3 candidate, float delta) {
        // When the scene bounds are not valid, the box test is skipped and only the distance test
        // applies.
        BoundingBox bounds = world.sceneBounds;
        float margin = 50f;
        if (bounds.isValid() && (candidate.x < bounds.min.x - margin || candidate.x > bounds.max.x + margin
            || candidate.y < bounds.min.y - margin || candidate.y > bounds.max.y + margin || candidate.z < bounds.min.z
                - margin || candidate.z > bounds.max.z + margin))
			return false;
        // delta 0, as used at spawn, skips the distance test.
        return delta <= 0 || candidate.dst2(lastSafePosition) < 25f;
    }

    private static final float MOUSE_SCALE = 0.03f; // escala de sensibilidade do mouse

    private static boolean isFinite (Vector3 v) {
        return Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z);
    }

    /** Direção para onde a câmera está olhando, conforme guinada e inclinação. */
    public Vector3 getLookDirection (Vector3 out) {
        float yr = yaw * MathUtils.degreesToRadians, pr = pitch * MathUtils.degreesToRadians;
        return out.set(-MathUtils.sin(yr) * MathUtils.cos(pr), MathUtils.sin(pr), -MathUtils.cos(yr) * MathUtils.cos(pr))
            .nor();
    }

    /**
     * Returns the internal feet position, not a copy; callers must not modify it.
     */
    public Vector3 getPosition () {
        return position;
    }

    public boolean isGrounded () {
        return controller.isGrounded();
    }

    /** Retorna se o personagem está andando em pé no chão com velocidade suficiente. */
    public boolean isRunning () {
        // The 0.3 threshold applies to the 0..1 acceleration factor, not to the speed in units.
        return active && moving && !crouching && speed > 0.3f && controller.isGrounded();
    }

    /** Contato com o chão no último quadro e alturas usadas para medir quedas. */
    private boolean wasGrounded;
    /**
     * Both are feet heights. peakY is the highest point of the current airborne stretch, and
     * lastGroundY is the height of the last grounded update.
     */
    private float peakY, lastGroundY;
    public float fallDistance;
    /** Fator de aceleração horizontal (0..1) e o valor guardado ao inverter a direção. */
    private float speed, peakSpeed;
    /** Direção do input de movimento normalizada. */
    private final Vector2 moveDirection = new Vector2();
    /** Última direção de movimento no mundo, normalizada. */
    private final Vector3 moveDir = new Vector3();
    /** Queda mínima sem dano e o dano por unidade de queda acima dela. */
    public static final float FALL_THRESHOLD = 3.5f, FALL_DAMAGE_SCALE = 15f;
    private static final float LANDING_THRESHOLD = 0.07f;
    private static final float SHAKE_DECAY = 18f;
    /** Velocidades para acelerar ou desacelerar o movimento por segundo. */
    private static final float ACCEL_FACTOR = 2f, FRICTION_FACTOR = 6f;

    /** Atualiza a queda acumulada depois do passo de física do quadro. Retorna a queda encerrada no pouso. */
    public float updateFallDistance () {
        boolean grounded = controller.isGrounded();
        float f = 0;
        fallDistance = 0;
        if (!grounded) peakY = wasGrounded ? position.y : Math.max(peakY, position.y);
        else {
            if (!wasGrounded) {
                f = Math.max(0, peakY - position.y);
                fallDistance = Math.max(0, lastGroundY - position.y);
            }
            lastGroundY = position.y;
        }
        wasGrounded = grounded;
        if (!active) fallDistance = 0;
        return active ? f : 0;
    }

    public static int fallDamage (float f) {
        return f <= FALL_THRESHOLD ? 0 : Math.round((f - FALL_THRESHOLD) * FALL_DAMAGE_SCALE);
    }

    @Override
    public void dispose () {
        // The controller is released before the capsule shape it was built with.
        controller.dispose();
        capsule.dispose();
    }
}
