/*
 * Builds a Recast/Detour navmesh once in the constructor from a GlbMesh's vertices and indices.
 * All queries then go through a single NavMeshQuery with a default filter and one shared random
 * generator. Each query starts by snapping its points with snapToNavMesh, and a poly ref of 0
 * means failure throughout. randomPointNear, findPath and moveAlong are all built on that snap.
 * Points cross the library boundary as new float arrays through toFloats and fromFloats, so every
 * call allocates.
 */
package unnamed;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.List;

import org.recast4j.detour.DefaultQueryFilter;
import org.recast4j.detour.FindNearestPolyResult;
import org.recast4j.detour.FindRandomPointResult;
import org.recast4j.detour.MeshData;
import org.recast4j.detour.MoveAlongSurfaceResult;
import org.recast4j.detour.NavMesh;
import org.recast4j.detour.NavMeshBuilder;
import org.recast4j.detour.NavMeshDataCreateParams;
import org.recast4j.detour.NavMeshQuery;
import org.recast4j.detour.QueryFilter;
import org.recast4j.detour.Result;
import org.recast4j.detour.StraightPathItem;
import org.recast4j.recast.AreaModification;
import org.recast4j.recast.PolyMesh;
import org.recast4j.recast.PolyMeshDetail;
import org.recast4j.recast.RecastBuilder;
import org.recast4j.recast.RecastBuilderConfig;
import org.recast4j.recast.RecastConfig;
import org.recast4j.recast.RecastConstants;
import org.recast4j.recast.geom.SimpleInputGeomProvider;

/**
 * Encapsula a navmesh e a query do Detour, com queries prontas para caminhos, pontos aleatorios perto de um ponto e andar sobre a superficie.
 */
public final class NavMeshWrapper {

	private static final float CELL_SIZE = 0.15f;
	private static final float CELL_HEIGHT = 0.03f;
	private static final float WALKABLE_HEIGHT = 1.8f;
	private static final float WALKABLE_RADIUS = 0.15f;
	private static final float WALKABLE_CLIMB = 0.5f;
	private static final float WALKABLE_SLOPE = 60f;
	private static final int MIN_REGION_AREA = 8;
	private static final int MERGE_REGION_AREA = 20;
	private static final int VERTS_PER_POLY = 6;
	private static final float MAX_EDGE_LENGTH = 0.12f;
	private static final float MAX_SIMPLIFICATION_ERROR = 1.3f;
	private static final float DETAIL_SAMPLE_DIST = 6f;
	private static final float DETAIL_SAMPLE_ERROR = 1f;
	/**
	 * Half-extents of the nearest-polygon search box: 1 horizontally and 2 vertically. A point
	 * farther than that from every polygon fails to snap.
	 */
	private static final float[] QUERY_EXTENTS = { 1f, 2f, 1f };
	/**
	 * The polygon corridor from findPath is cut to 256 entries, and the straight path to 64
	 * points.
	 */
	private static final int MAX_PATH_POLYS = 256;
	private static final int MAX_STRAIGHT_PATH = 64;

	private final NavMeshQuery query;
	private final QueryFilter filter = new DefaultQueryFilter();
	/**
	 * One generator is shared by every randomPointNear call.
	 */
	private final NavMeshQuery.FRand random = new NavMeshQuery.FRand();

	public final int polyCount;

	/** Constroi a navmesh a partir da malha de navegacao do level. */
	public NavMeshWrapper (GlbMesh collisionMesh) {
		RecastConfig recastConfig = new RecastConfig(RecastConstants.PartitionType.WATERSHED, CELL_SIZE, CELL_HEIGHT, WALKABLE_HEIGHT, WALKABLE_RADIUS,
			WALKABLE_CLIMB, WALKABLE_SLOPE, MIN_REGION_AREA, MERGE_REGION_AREA, MAX_EDGE_LENGTH, MAX_SIMPLIFICATION_ERROR, VERTS_PER_POLY,
			DETAIL_SAMPLE_DIST, DETAIL_SAMPLE_ERROR, new AreaModification(63));

		SimpleInputGeomProvider input = new SimpleInputGeomProvider(collisionMesh.vertices, collisionMesh.indices);
		RecastBuilderConfig builderConfig = new RecastBuilderConfig(recastConfig, input.getMeshBoundsMin(), input.getMeshBoundsMax());
		// The whole input geometry is voxelised between its own bounds in a single build.
		RecastBuilder.RecastBuilderResult builderResult = new RecastBuilder().build(input, builderConfig);
		PolyMesh polyMesh = builderResult.getMesh();
		PolyMeshDetail detailMesh = builderResult.getMeshDetail();

		// Every polygon gets a nonzero flag so that the default query filter accepts it.
		for (int i = 0; i < polyMesh.npolys; i++)
			polyMesh.flags[i] = 1;

		NavMeshDataCreateParams params = new NavMeshDataCreateParams();
		params.verts = polyMesh.verts;
		params.vertCount = polyMesh.nverts;
		params.polys = polyMesh.polys;
		params.polyAreas = polyMesh.areas;
		params.polyFlags = polyMesh.flags;
		params.polyCount = polyMesh.npolys;
		params.nvp = polyMesh.nvp;
		params.detailMeshes = detailMesh.meshes;
		params.detailVerts = detailMesh.verts;
		params.detailVertsCount = detailMesh.nverts;
		params.detailTris = detailMesh.tris;
		params.detailTriCount = detailMesh.ntris;
		params.walkableHeight = WALKABLE_HEIGHT;
		params.walkableRadius = WALKABLE_RADIUS;
		params.walkableClimb = WALKABLE_CLIMB;
		params.bmin = polyMesh.bmin;
		params.bmax = polyMesh.bmax;
		params.cs = CELL_SIZE;
		params.ch = CELL_HEIGHT;
		params.buildBvTree = true;

		MeshData meshData = NavMeshBuilder.createNavMeshData(params);
		// Callers get an exception rather than a query over an empty mesh.
		if (meshData == null) throw new IllegalStateException("Navmesh vazia");

		query = new NavMeshQuery(new NavMesh(meshData, 6, 0));
		polyCount = polyMesh.npolys;
	}

	/** Pousa um ponto no poligono mais proximo e devolve a ref se der certo. */
	public long snapToNavMesh (Vector3 point, Vector3 output) {
		// Returns 0 on any failure. output may be null when only the ref is wanted, as moveAlong
		// does.
		Result<FindNearestPolyResult> result = query.findNearestPoly(toFloats(point), QUERY_EXTENTS, filter);
		if (result.failed() || result.result == null || result.result.getNearestRef() == 0L) return 0L;
		if (output != null) fromFloats(output, result.result.getNearestPos());
		return result.result.getNearestRef();
	}

	/** Sorteia um ponto da mesh perto do centro, sem sair do raio. */
	public boolean randomPointNear (Vector3 center, float radius, Vector3 output) {
		Vector3 snapped = new Vector3();
		long ref = snapToNavMesh(center, snapped);
		if (ref == 0L) return false;
		Result<FindRandomPointResult> result = query.findRandomPointAroundCircle(ref, toFloats(snapped), radius, filter, random);
		if (result.failed() || result.result == null) return false;
		fromFloats(output, result.result.getRandomPt());
		return true;
	}

	/** Calcula um caminho reto do start pro dest, preenchendo a lista de waypoints. */
	public Array<Vector3> findPath (Vector3 start, Vector3 dest, Array<Vector3> out) {
		// Clearing first means any failure returns an empty list, which Bot's patrol treats as
		// having nothing to walk.
		out.clear();
		Vector3 startSnapped = new Vector3();
		Vector3 destSnapped = new Vector3();
		long startRef = snapToNavMesh(start, startSnapped);
		long destRef = snapToNavMesh(dest, destSnapped);
		if (startRef == 0L || destRef == 0L) return out;

		Result<List<Long>> pathResult = query.findPath(startRef, destRef, toFloats(startSnapped), toFloats(destSnapped), filter);
		if (pathResult.failed() || pathResult.result == null || pathResult.result.isEmpty()) return out;

		// An overlong corridor is cut to its first 256 polygons, and the straight path is built
		// along that.
		List<Long> refs = pathResult.result.size() > MAX_PATH_POLYS ? pathResult.result.subList(0, MAX_PATH_POLYS) : pathResult.result;
		Result<List<StraightPathItem>> straightResult = query.findStraightPath(toFloats(startSnapped), toFloats(destSnapped), refs, MAX_STRAIGHT_PATH, 0);
		if (straightResult.failed() || straightResult.result == null) return out;

		for (StraightPathItem item : straightResult.result)
			out.add(fromFloats(new Vector3(), item.getPos()));

		// tira o waypoint inicial parado no proprio pe
		if (out.size > 1 && out.first().dst2(start) < 1.0E-2f) out.removeIndex(0);
		return out;
	}

	/** Anda pela superficie da mesh de prev pra next, fixando output no chao e devolvendo a ref nova. */
	public long moveAlong (long ref, Vector3 prev, Vector3 next, Vector3 output) {
		// prev and next are copied into arrays before output is written, so output may be the same
		// object as next, as Bot passes it. A missing or stale ref is found again from prev.
		if (ref == 0L || !query.isValidPolyRef(ref, filter)) ref = snapToNavMesh(prev, null);
		if (ref == 0L) {
			// Off the mesh, the move is not constrained at all.
			output.set(next);
			return 0L;
		}

		Result<MoveAlongSurfaceResult> moveResult = query.moveAlongSurface(ref, toFloats(prev), toFloats(next), filter);
		if (moveResult.failed() || moveResult.result == null) {
			// When the query fails, the agent stays at prev but keeps its polygon.
			output.set(prev);
			return ref;
		}
		fromFloats(output, moveResult.result.getResultPos());

		List<Long> visited = moveResult.result.getVisited();
		// The last visited polygon is the one the result point lies on. When nothing was visited,
		// the old ref is kept.
		long newRef = visited.isEmpty() ? ref : visited.get(visited.size() - 1);

		Result<Float> heightResult = query.getPolyHeight(newRef, toFloats(output));
		// Snaps y onto the polygon's detail surface when the height query gives a number.
		if (heightResult.succeeded() && heightResult.result != null && !Float.isNaN(heightResult.result)) output.y = heightResult.result;
		return newRef;
	}

	private static float[] toFloats (Vector3 vector) {
		return new float[] { vector.x, vector.y, vector.z };
	}

	private static Vector3 fromFloats (Vector3 output, float[] floats) {
		return output.set(floats[0], floats[1], floats[2]);
	}

	/**
	 * Uniform in [0, 1). Bot uses it for reaction and blocking delays.
	 */
	static float random () {
		return MathUtils.random();
	}
}
