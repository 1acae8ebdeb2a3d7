/*
 * Builds bot geometry per level and keeps it in caches keyed by level name. The navmesh comes from
 * the file named in the level's config XML. The walk mesh comes from the collider file or the
 * first mesh file. The shoot mesh comes from the collisionByMesh files, or is the walk mesh
 * itself. load and loadCollision are synchronized on the class and share the caches, and
 * loadCollision reuses load's shoot mesh when one exists. A level without a navmesh is never
 * cached, so load repeats the file lookup on every call.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cache por level da navmesh, da colisao do chao e da geometria de tiro usadas pelos bots.
 */
public final class BotWorldCache {

	/**
	 * Captures the value attribute that follows a name attribute equal to NavMesh, with whitespace
	 * between them.
	 */
	private static final Pattern NAV_NAME_PATTERN = Pattern.compile("name=\"NavMesh\"\\s+value=\"([^\"]+)\"");
	private static final ObjectMap<String, BotWorldCache> navCache = new ObjectMap<String, BotWorldCache>();

	/** Navmesh por onde os bots andam. */
	public final NavMeshWrapper navMesh;
	/** Colisao do chao. */
	public final TriangleBvh walkMesh;
	/** Geometria usada para os tiros. */
	public final TriangleBvh shootMesh;

	private BotWorldCache (NavMeshWrapper navMesh, TriangleBvh walkMesh, TriangleBvh shootMesh) {
		this.navMesh = navMesh;
		this.walkMesh = walkMesh;
		this.shootMesh = shootMesh;
	}

	/** Carrega a navmesh e constroi a malha de tiro do level, com cache por level; retorna null se o level nao tiver navmesh. */
	public static synchronized BotWorldCache load (Level level) {
		BotWorldCache cached = navCache.get(level.name);
		if (cached != null) return cached;

		// Used only for the load time shown in the log line.
		long start = System.nanoTime();
		String navFileName = findNavFile(level.name);
		FileHandle navFile = navFileName == null ? null : Gdx.files.internal(navFileName);
		if (navFile == null || !navFile.exists()) {
			Gdx.app.error("BotWorld", level.name + ": sem navmesh, bots ficam parados");
			return null;
		}

		String walkMeshFile = level.colliderFile != null ? level.colliderFile : level.meshFiles.first();
		// The NavMeshWrapper constructor throws when the mesh comes out empty. Nothing is cached
		// in that case.
		NavMeshWrapper navMesh = new NavMeshWrapper(GlbMesh.loadMesh(navFile));
		TriangleBvh walkMesh = new TriangleBvh(GlbMesh.loadMesh(Gdx.files.internal(walkMeshFile)));
		BotWorldCache result = new BotWorldCache(navMesh, walkMesh, buildShootMesh(level, walkMesh));
		navCache.put(level.name, result);
		Gdx.app.log("BotWorld", level.name + ": navmesh " + navMesh.polyCount + " poligonos, colisao " + walkMesh.triangleCount() + " triangulos, tiros "
			+ result.shootMesh.triangleCount() + " triangulos (" + (System.nanoTime() - start) / 1000000L + " ms)");
		return result;
	}

	private static final ObjectMap<String, TriangleBvh> collisionCache = new ObjectMap<String, TriangleBvh>();

	/** Malha de tiro do level, a mesma que load monta, reaproveitada do cache da navmesh se existir. */
	public static synchronized TriangleBvh loadCollision (Level level) {
		BotWorldCache full = navCache.get(level.name);
		// Once load has succeeded, its shoot mesh takes priority even over an earlier
		// collisionCache entry.
		if (full != null) return full.shootMesh;
		TriangleBvh cached = collisionCache.get(level.name);
		if (cached != null) return cached;

		TriangleBvh floor = null;
		// The floor is only loaded when there are no collision meshes, because buildShootMesh uses
		// its second argument only in that case.
		if (level.collisionByMesh.size == 0) {
			String floorFile = level.colliderFile != null ? level.colliderFile : level.meshFiles.first();
			floor = new TriangleBvh(GlbMesh.loadMesh(Gdx.files.internal(floorFile)));
		}
		TriangleBvh result = buildShootMesh(level, floor);
		collisionCache.put(level.name, result);
		return result;
	}

	/** Junta a geometria das meshes de colisao do level, ou usa o chao como fallback se nao houver nenhuma. */
	static TriangleBvh buildShootMesh (Level level, TriangleBvh walkMesh) {
		FloatArray geometry = new FloatArray();
		for (String meshFile : level.collisionByMesh.keys())
			geometry.addAll(GlbMesh.loadMesh(Gdx.files.internal(meshFile)).toTriangleVertices());
		// With no triangles collected, the walk mesh instance itself is returned, so it is shared
		// rather than rebuilt.
		return geometry.size == 0 ? walkMesh : new TriangleBvh(geometry.toArray());
	}

	/** Procura o nome do arquivo com a navmesh dentro da configuracao do level. */
	public static String findNavFile (String levelName) {
		// The config path comes from the level name. A missing config yields null, which load
		// treats as a level without a navmesh.
		FileHandle configFile = Gdx.files.internal("gwm/Level/" + levelName + "Config.xml");
		if (!configFile.exists()) return null;
		Matcher matcher = NAV_NAME_PATTERN.matcher(configFile.readString("UTF-8"));
		// Only the first match in the config is used.
		return matcher.find() ? AssetPaths.normalizePath(matcher.group(1)) : null;
	}
}
