/*
 * Runs one agent as a state machine that update steps once per frame. Idle picks a random navmesh
 * point and a path to it. Patrol walks that path while scanning for enemies, and align and follow
 * turn the body in place. The two attack states keep a target in view, while lost and search plan
 * a new path toward where the target was. Movement and facing are written back into the agent's
 * Network.PlayerState. Target checks only work for agents that the given Visibility last
 * refreshed. The scratch vectors tmp, tmpDir and tmpVec are shared by all helpers, so their
 * contents only last until the next helper call.
 */
package unnamed;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.Network;

/**
 * Bot autonomo: patrulha pelo navmesh, procura alvos visiveis, se vira para eles e ataca; quando perde o alvo, procura de novo.
 */
public final class Bot {

	public static final int DIFFICULTY_EASY = 0;
	public static final int DIFFICULTY_MEDIUM = 1;
	public static final int DIFFICULTY_HARD = 2;

	private static final int STATE_IDLE = 0;
	private static final int STATE_PATROL = 1;
	private static final int STATE_ALIGN = 2;
	private static final int STATE_FOLLOW = 3;
	private static final int STATE_PICK_ATTACK = 4;
	private static final int STATE_CROUCH_ATTACK = 5;
	private static final int STATE_STAND_ATTACK = 6;
	private static final int STATE_LOST = 7;
	private static final int STATE_SEARCH = 8;

	private static final float SIGHT_RANGE = 100f;
	private static final float SEARCH_RADIUS = 3.0f;
	private static final float ENGAGE_RANGE = 100f;
	private static final float ARRIVE_RADIUS = 0.4f;
	private static final float TURN_SPEED_FACTOR = 0.2f;
	private static final float LOOK_TURN_RATE = 0.3f;
	private static final float MAX_TURN_ANGLE = 60f;
	private static final float AIM_TOLERANCE = 10f;
	private static final float INTEREST_ANGLE = 20f;
	private static final float MAX_PITCH = 60f;
	private static final float THREAT_ANGLE = 30f;
	private static final float AIM_HEIGHT_OFFSET = 1.4f;
	private static final float STANDING_EYE_HEIGHT = 1.8f;
	private static final float MOVE_SPEED_BONUS = 1.25f;
	/**
	 * Indexed by difficulty. An armed reactionTimer is 1000 plus random() times this value, so
	 * easy waits 1000 to 3000 ms and hard waits 1000 to 2000 ms before strafing starts.
	 */
	private static final float[] REACTION_DELAYS = { 2000f, 1500f, 1000f };
	private static final float STEP_HEIGHT = 0.6f; // altura do corpo do bot pro raio vertical
	/**
	 * At 0.002 per ms, going from standing still to full speed, or back, takes 500 ms.
	 */
	private static final float SPEED_BLEND_RATE = 0.002f; // variacao de speedRatio por ms ao acelerar/parar

	public final Visibility.Agent player;
	public final int difficulty;
	public float walkSpeed = 5f;
	public float crouchSpeed = 1.5f;
	public float speedScale = 1f;

	public boolean strafing;

	public final Vector3 aimPoint = new Vector3();

	private int state = STATE_IDLE;
	private Visibility.Agent target;
	private final Array<Vector3> path = new Array<>();
	private int pathIndex;
	private float repathTimer;
	private float reactionTimer;
	private float strafeTimer;
	private float blockedTimer;
	private boolean moving;
	private boolean crouching;
	/**
	 * Multiplies the walking speed in walkPath. Because reset sets it to 0, the bot always speeds
	 * up gradually instead of starting at full speed.
	 */
	private float speedRatio; // 0 parado, 1 andando na velocidade total
	/**
	 * Last navmesh polygon returned by moveAlong. A value of 0 makes moveAlong snap the position
	 * to the mesh again.
	 */
	private long polyRef;

	private final Vector3 facing = new Vector3(0, 0, -1);
	private final Vector3 position = new Vector3();
	private final Vector3 tmp = new Vector3();
	private final Vector3 tmpDir = new Vector3();
	private final Vector3 tmpVec = new Vector3();

	public Bot (Visibility.Agent player, int difficulty) {
		this.player = player;
		// Clamping keeps difficulty a valid index into REACTION_DELAYS.
		this.difficulty = MathUtils.clamp(difficulty, DIFFICULTY_EASY, DIFFICULTY_HARD);
	}

	/**
	 * Puts the bot back in idle and rebuilds facing from the agent's current yaw and pitch.
	 */
	public void reset () {
		state = STATE_IDLE;
		target = null;
		path.clear();
		blockedTimer = 0f;
		strafeTimer = 0f;
		reactionTimer = 0f;
		repathTimer = 0f;
		clearFlags();
		speedRatio = 0f;
		polyRef = 0L;
		Visibility.getAimDirection(player.getState(), facing);
		// Dropping y and renormalising keeps facing a horizontal unit vector, which rotateToward
		// and the yaw formula in update rely on.
		facing.y = 0f;
		facing.nor();
	}

	private void clearFlags () {
		moving = false;
		strafing = false;
		crouching = false;
	}

	/**
	 * delta is scaled by 1000 into dt, and every timer here counts in those units.
	 */
	public void update (float delta, BotWorldCache world, Visibility visibility) {
		NavMeshWrapper navMesh = world.navMesh;
		Network.PlayerState state = player.getState();
		// A dead agent is left untouched, so all timers stay frozen until it is alive again.
		if (!state.alive) return;

		float dt = delta * 1000f;
		position.set(state.x, state.y, state.z);
		boolean movedThisFrame = false;

		if (this.state != STATE_CROUCH_ATTACK && this.state != STATE_STAND_ATTACK) {
			// Outside the attack states a spent timer is re-armed, so each attack starts with a
			// fresh reaction delay. aimAtTarget sets -1 on losing sight to force this.
			if (reactionTimer <= 0f) reactionTimer = 1000f + NavMeshWrapper.random() * REACTION_DELAYS[difficulty];

			// Idle moves to patrol in the same frame. If no random point is found, the path is
			// empty, walkPath sends the bot back to idle, and it tries again next frame.
			if (this.state == STATE_IDLE) {
				moving = false;
				strafing = false;
				if (navMesh.randomPointNear(position, SIGHT_RANGE, tmp))
					navMesh.findPath(position, tmp, path);
				else
					path.clear();
				pathIndex = 0;
				target = null;
				this.state = STATE_PATROL;
			}

			// Only patrol can actually move the agent, so it alone decides state.moving.
			if (this.state == STATE_PATROL) movedThisFrame = walkPath(dt, world, visibility);
		}

		// The handlers run in this fixed order within one frame. A transition made by an earlier
		// handler can therefore run a later one at once, for example patrol to PICK_ATTACK to an
		// attack state.
		if (this.state == STATE_ALIGN) alignToPath(dt);
		if (this.state == STATE_FOLLOW) followTarget(dt);

		if (this.state == STATE_PICK_ATTACK) {
			// PICK_ATTACK lasts at most one frame. It picks one of the two attack states at
			// random.
			this.state = MathUtils.randomBoolean() ? STATE_CROUCH_ATTACK : STATE_STAND_ATTACK;
			// Only STATE_CROUCH_ATTACK turns crouching on, and it stays on until clearFlags runs.
			if (this.state == STATE_CROUCH_ATTACK) crouching = true;
		}

		if (this.state == STATE_CROUCH_ATTACK || this.state == STATE_STAND_ATTACK) {
			moving = false;
			aimAtTarget(dt, visibility);
		}

		if (this.state == STATE_LOST) findTargetPath(navMesh);
		if (this.state == STATE_SEARCH) searchTarget(dt, navMesh, visibility);

		// Dropping a dead target makes the follow, lost and search handlers fall back to idle on
		// their next run.
		if (target != null && !target.getState().alive) target = null;

		// With a 16 ms frame, speedRatio rises or falls by 0.032, so it needs about 31 frames to
		// go from 0 to 1.
		speedRatio = MathUtils.clamp(speedRatio + (moving ? SPEED_BLEND_RATE : -SPEED_BLEND_RATE) * dt, 0f, 1f);

		state.moving = movedThisFrame;
		state.crouch = crouching;
		// Inverts getAimDirection at zero pitch: facing (0,0,-1) gives atan2(0,1), which is 0
		// degrees.
		state.yaw = MathUtils.atan2(-facing.x, -facing.z) * MathUtils.radiansToDegrees;

		// Pitch is measured from an eye height of 1 (crouching) or 1.7 above the feet to aimPoint.
		// With aimPoint 3 ahead at +1.4, view.y is -0.3, which gives about -5.7 degrees, clamped
		// to plus or minus 60.
		Vector3 view = tmp.set(aimPoint).sub(state.x, state.y + (crouching ? 1f : 1.7f), state.z);
		float horz = (float)Math.sqrt(view.x * view.x + view.z * view.z);
		state.pitch = MathUtils.clamp(MathUtils.atan2(view.y, Math.max(horz, 0.01f)) * MathUtils.radiansToDegrees, -MAX_PITCH, MAX_PITCH);
	}

	/**
	 * Returns true only when the agent moved more than 0.001 this frame. Every early exit returns
	 * false.
	 */
	private boolean walkPath (float dt, BotWorldCache world, Visibility visibility) {
		moving = true;
		strafing = false;
		if (path.isEmpty()) {
			resetState();
			return false;
		}

		Vector3 target = path.get(pathIndex);
		tmpDir.set(target).sub(position);
		float yGap = tmpDir.y;
		tmpDir.y = 0f;
		// A waypoint counts as reached within 0.4 horizontally and 1 vertically. After the last
		// waypoint the bot resets to idle.
		if (tmpDir.len() < ARRIVE_RADIUS && Math.abs(yGap) < 1f) {
			if (pathIndex + 1 < path.size)
				pathIndex++;
			else
				resetState();
			return false;
		}
		tmpDir.nor();

		// The turn is computed into tmpVec while facing is left unchanged. The budget is dt * 0.2
		// degrees, for example 3.2 degrees per 16 ms. If the gap is still over 60 degrees after
		// this step, the bot turns in place in align instead.
		Vector3 newFacing = rotateToward(tmpVec.set(facing), tmpDir, dt * TURN_SPEED_FACTOR);
		if (Visibility.angleBetween(tmpDir, newFacing) > MAX_TURN_ANGLE) {
			state = STATE_ALIGN;
			return false;
		}

		// Any nearby agent, teammate or not, within 30 degrees of facing stops the bot. The angle
		// is taken in 3D because tmp keeps its height. The give-up limit is drawn again each
		// frame, between 2000 and 5000 ms.
		for (Visibility.Agent other : visibility.getAgents()) {
			if (other == player) continue;
			if (!visibility.isNear(player, other)) continue;

			Network.PlayerState otherState = other.getState();
			tmp.set(otherState.x, otherState.y, otherState.z).sub(position).nor();
			if (Visibility.angleBetween(facing, tmp) < THREAT_ANGLE) {
				moving = false;
				blockedTimer += dt;
				if (blockedTimer > 2000f + NavMeshWrapper.random() * 3000f) {
					blockedTimer = 0f;
					resetState();
					return false;
				}
				// While blocked, a visible enemy still starts an attack.
				if (findTarget(visibility)) state = STATE_PICK_ATTACK;
				return false;
			}
		}
		blockedTimer = 0f;

		// Distance for this frame. For example, 5 * 1 * 1 * 16 / 1000 gives 0.08 at full walking
		// speed.
		float speed = (crouching ? crouchSpeed : walkSpeed) * speedScale * speedRatio * dt / 1000f;
		facing.set(newFacing.x, 0f, newFacing.z).nor();

		tmp.set(facing).scl(speed).add(position);
		// The proposed step is constrained to the navmesh surface, and polyRef keeps track of the
		// polygon the agent is now on.
		polyRef = world.navMesh.moveAlong(polyRef, position, tmp, tmp);
		// Casts down from STEP_HEIGHT above the new point, up to 1.2. A hit at distance 0.3 raises
		// y by 0.3, and a hit at 0.6 leaves y unchanged. A result of 1.2 or more keeps the navmesh
		// height.
		float groundDist = world.walkMesh.raycast(tmp.x, tmp.y + STEP_HEIGHT, tmp.z, 0f, -1f, 0f, 1.2f);
		if (groundDist < 1.2f) tmp.y += STEP_HEIGHT - groundDist;
		boolean movedNow = tmp.dst2(position) > 1.0E-6f;

		// Writing into the shared state is what moves the agent for Visibility and other readers.
		player.getState().x = tmp.x;
		player.getState().y = tmp.y;
		player.getState().z = tmp.z;
		position.set(tmp);

		// While walking, the aim point sits 3 ahead at chest height, which keeps the pitch in
		// update near level.
		updateAim();
		if (findTarget(visibility)) state = STATE_PICK_ATTACK;
		return movedNow;
	}

	/**
	 * Turns in place at the patrol turn rate and goes back to patrol once within 10 degrees of the
	 * current waypoint.
	 */
	private void alignToPath (float dt) {
		moving = false;
		strafing = false;
		if (pathIndex >= path.size) {
			state = STATE_IDLE;
			return;
		}
		tmpDir.set(path.get(pathIndex)).sub(position);
		tmpDir.y = 0f;
		tmpDir.nor();
		rotateToward(facing, tmpDir, dt * TURN_SPEED_FACTOR);
		updateAim();
		if (Visibility.angleBetween(tmpDir, facing) < AIM_TOLERANCE) state = STATE_PATROL;
	}

	/**
	 * Turns toward the target at 0.3 degrees per ms. Within 20 degrees it goes to PICK_ATTACK,
	 * which picks an attack state in the same frame.
	 */
	private void followTarget (float dt) {
		moving = false;
		strafing = false;
		if (target == null) {
			state = STATE_IDLE;
			return;
		}
		Network.PlayerState ts = target.getState();
		tmpDir.set(ts.x, ts.y, ts.z).sub(position);
		tmpDir.y = 0f;
		tmpDir.nor();
		rotateToward(facing, tmpDir, dt * LOOK_TURN_RATE);
		updateAim();
		if (Visibility.angleBetween(tmpDir, facing) < INTEREST_ANGLE) state = STATE_PICK_ATTACK;
	}

	private void aimAtTarget (float dt, Visibility visibility) {
		if (target == null || !target.getState().alive) {
			state = STATE_IDLE;
			clearFlags();
			return;
		}

		Network.PlayerState ts = target.getState();
		// Aims at 0.85 above a crouching target's feet and at 1.4 above a standing one's.
		float aimHeight = ts.crouch ? 0.85f : AIM_HEIGHT_OFFSET;
		aimPoint.set(ts.x, ts.y + aimHeight, ts.z);

		// canSee uses the last refresh's line-of-sight table plus the bot's current yaw and pitch.
		// This is why aimPoint is updated first, since aimPoint feeds the next pitch.
		if (!visibility.canSee(player, target)) {
			strafing = false;
			state = STATE_LOST;
			reactionTimer = -1f;
			return;
		}

		tmpDir.set(ts.x, ts.y, ts.z).sub(position);
		tmpDir.y = 0f;
		tmpDir.nor();
		// A target more than 60 degrees off is not snapped to. The bot first turns toward it in
		// follow.
		if (Visibility.angleBetween(tmpDir, facing) > MAX_TURN_ANGLE) {
			strafing = false;
			state = STATE_FOLLOW;
			return;
		}
		facing.set(tmpDir);

		// No strafing happens until the reaction delay armed before the attack has run out.
		if (reactionTimer > 0f) {
			reactionTimer -= dt;
			strafing = false;
			return;
		}

		// Easy alternates 600 ms of strafing with 1000 ms without it. Medium and hard strafe
		// continuously.
		if (difficulty == DIFFICULTY_EASY) {
			strafeTimer -= dt;
			if (strafeTimer > 0f) return;
			strafing = !strafing;
			strafeTimer = strafing ? 600f : 1000f;
		} else
			strafing = true;
	}

	/**
	 * findTarget may replace or clear target, so target is checked again after the call. Without
	 * sight, every 1000 ms the bot picks a random point within SEARCH_RADIUS of the target and
	 * patrols there. If no point is found, it waits another second.
	 */
	private void searchTarget (float dt, NavMeshWrapper navMesh, Visibility visibility) {
		if (target != null) {
			boolean seen = findTarget(visibility);
			if (target != null) {
				if (seen) {
					state = STATE_PICK_ATTACK;
					return;
				}
				repathTimer -= dt;
				if (repathTimer >= 0f) return;
				repathTimer = 1000f;
				Network.PlayerState ts = target.getState();
				if (!navMesh.randomPointNear(tmp.set(ts.x, ts.y, ts.z), SEARCH_RADIUS, tmpVec)) return;
				navMesh.findPath(position, tmpVec, path);
				pathIndex = 0;
				state = STATE_PATROL;
				return;
			}
		}
		state = STATE_IDLE;
	}

	/**
	 * First attempt after losing sight. If no point near the target is found, the bot switches to
	 * search with a 1000 ms wait.
	 */
	private void findTargetPath (NavMeshWrapper world) {
		strafing = false;
		if (target == null) {
			state = STATE_IDLE;
			return;
		}
		Network.PlayerState targetState = target.getState();
		if (!world.randomPointNear(tmp.set(targetState.x, targetState.y, targetState.z), SEARCH_RADIUS, tmpVec)) {
			state = STATE_SEARCH;
			repathTimer = 1000f;
			return;
		}
		world.findPath(position, tmpVec, path);
		pathIndex = 0;
		state = STATE_PATROL;
	}

	private void resetState () {
		state = STATE_IDLE;
		clearFlags();
	}

	/**
	 * Picks the nearest visible agent closer than SIGHT_RANGE. Team 0 treats everyone as an enemy.
	 * When nothing is seen, the old target is kept unless it was found dead.
	 */
	private boolean findTarget (Visibility visibility) {
		int team = player.getTeam();
		float bestDist = SIGHT_RANGE;
		boolean found = false;
		for (Visibility.Agent other : visibility.getAgents()) {
			if (other == player) continue;

			Network.PlayerState otherState = other.getState();
			if (!otherState.alive) {
				if (other == target) target = null;
				continue;
			}
			if (team != 0 && other.getTeam() == team) continue;

			float dist = position.dst(otherState.x, otherState.y, otherState.z);
			// bestDist shrinks with each hit, so only strictly closer visible agents replace the
			// current choice.
			if (dist >= bestDist) continue;

			if (visibility.canSee(player, other)) {
				target = other;
				bestDist = dist;
				found = true;
			}
		}
		return found;
	}

	private void updateAim () {
		aimPoint.set(facing).scl(3f).add(position).add(0f, AIM_HEIGHT_OFFSET, 0f);
	}

	/**
	 * Rotates from in place by at most maxDeg around from × to, and returns from. Within maxDeg it
	 * snaps exactly. Opposite vectors have a zero cross product, so they turn around the Y axis.
	 */
	static Vector3 rotateToward (Vector3 from, Vector3 to, float maxDeg) {
		float angle = Visibility.angleBetween(from, to);
		if (angle <= maxDeg || angle < 0.001f) return from.set(to);
		Vector3 axis = new Vector3(from).crs(to);
		if (axis.isZero(1.0E-6f)) axis.set(Vector3.Y);
		return from.rotate(axis.nor(), maxDeg).nor();
	}
}
