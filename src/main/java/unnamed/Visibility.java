/*
 * Caches pairwise line of sight and closeness for the agents passed to refresh. These are
 * recomputed at most once per 0.1 of delta into flat count × count boolean arrays, ordered like
 * agents. canSee and isNear find agents by identity in that list, so an agent missing from the
 * last refresh always gets false. canSee also applies a field-of-view check from the viewer's yaw
 * and pitch at call time.
 */
package unnamed;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.Network;

/**
 * Visao de agentes com raycast na malha do mapa, tem checagem de distancia bem barata e atualiza a cada REFRESH_INTERVAL.
 */
public final class Visibility {

	private static final float REFRESH_INTERVAL = 0.1f;
	private static final float NEAR_DISTANCE = 1.5f;
	private static final float MAX_SIGHT_DISTANCE = 300f;
	private static final float STANDING_HEIGHT = 1.8f;
	private static final float CROUCH_HEIGHT = 0.5f;
	private static final float FOV_ANGLE = 80f;

	private final TriangleBvh navMap;
	private final Array<Agent> agents = new Array<Agent>();
	/**
	 * The arrays only grow. Lookups use agents.size as the stride, so leftover entries past count
	 * × count are never read.
	 */
	private boolean[] visible = new boolean[0];
	private boolean[] nearby = new boolean[0];
	private float refreshTimer;

	public Visibility (TriangleBvh navMap) {
		this.navMap = navMap;
	}

	/** Recalcula as matrizes visible[i][j] e nearby[i][j] entre os agentes, no maximo uma vez por REFRESH_INTERVAL. */
	public void refresh (float delta, Iterable<? extends Agent> agentsWithState) {
		refreshTimer -= delta;
		// refreshTimer starts at 0, so the first call always recomputes.
		if (refreshTimer > 0f) return;
		refreshTimer = REFRESH_INTERVAL;

		agents.clear();
		for (Agent agent : agentsWithState)
			agents.add(agent);

		int count = agents.size;
		if (visible.length < count * count) {
			visible = new boolean[count * count];
			nearby = new boolean[count * count];
		}

		for (int i = 0; i < count; i++) {
			// Only pairs with j > i are computed and then mirrored. The diagonal is never written,
			// and canSee and isNear reject i == j.
			for (int j = i + 1; j < count; j++) {
				Network.PlayerState a = agents.get(i).getState();
				Network.PlayerState b = agents.get(j).getState();
				boolean isVisible = false;
				boolean isNear = false;
				if (a.alive && b.alive) {
					float dist = Vector3.dst(a.x, a.y, a.z, b.x, b.y, b.z);
					isNear = dist < NEAR_DISTANCE;
					// Pairs beyond 300 apart, or with a dead agent, count as neither near nor
					// visible. The ray runs between eye heights that depend on crouching.
					isVisible = dist <= MAX_SIGHT_DISTANCE
						&& navMap.hasLineOfSight(a.x, a.y + eyeHeight(a), a.z, b.x, b.y + eyeHeight(b), b.z);
				}
				visible[j * count + i] = isVisible;
				visible[i * count + j] = isVisible;
				nearby[j * count + i] = isNear;
				nearby[i * count + j] = isNear;
			}
		}
	}

	private static float eyeHeight (Network.PlayerState state) {
		return state.crouch ? CROUCH_HEIGHT : STANDING_HEIGHT;
	}

	/** Verdadeiro se to esta na linha de visao E dentro do cone de visao do from. */
	public boolean canSee (Agent from, Agent to) {
		int i = agents.indexOf(from, true);
		int j = agents.indexOf(to, true);
		if (i < 0 || j < 0 || i == j) return false;
		if (!visible[i * agents.size + j]) return false;

		Network.PlayerState a = from.getState();
		Network.PlayerState b = to.getState();
		// look includes the height difference between the two agents' feet. Within 80 degrees of
		// the aim direction means a cone 160 degrees wide.
		Vector3 look = new Vector3(b.x - a.x, b.y - a.y, b.z - a.z).nor();
		return angleBetween(getAimDirection(a, new Vector3()), look) < FOV_ANGLE;
	}

	/** Diz se dois agentes estao proximos um do outro, mesmo sem conseguir ver com raycast. */
	public boolean isNear (Agent from, Agent to) {
		int i = agents.indexOf(from, true);
		int j = agents.indexOf(to, true);
		return i >= 0 && j >= 0 && i != j && nearby[i * agents.size + j];
	}

	public Array<Agent> getAgents () {
		return agents;
	}

	/** Converte os angulos yaw/pitch do estado em um vetor de mira unitario. */
	public static Vector3 getAimDirection (Network.PlayerState state, Vector3 output) {
		float yaw = state.yaw * MathUtils.degreesToRadians;
		float pitch = state.pitch * MathUtils.degreesToRadians;
		float horizontal = MathUtils.cos(pitch);
		output.set(-MathUtils.sin(yaw) * horizontal, MathUtils.sin(pitch), -MathUtils.cos(yaw) * horizontal);
		return output;
	}

	public static float angleBetween (Vector3 a, Vector3 b) {
		// Expects unit vectors. The clamp keeps acos defined when rounding pushes the dot product
		// just past plus or minus 1.
		return (float)Math.toDegrees(Math.acos(MathUtils.clamp(a.dot(b), -1f, 1f)));
	}

	/** Agente que entra no sistema de visao e e usado por Bot pra achar alvos. */
	public interface Agent {
		Network.PlayerState getState ();

		int getTeam ();
	}
}
