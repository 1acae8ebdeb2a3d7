/*
 * Finds the open border edges of upward-facing triangles in a flat soup of nine floats per
 * triangle and builds geometry beside them. buildMeshLimited runs the same routine twice. The
 * first pass makes flat ledge triangles reaching outward where a surface lies just below; these
 * are appended to the source. The second pass then raises vertical wall quads on the remaining
 * open edges, capped by overhead clearance. Edges match by positions rounded to thousandths, and
 * probing uses raycasts on a TriangleBvh built from each pass's input.
 */
package unnamed;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ObjectIntMap;

/** Builds ledge triangles and wall strips along the open edges of the floor triangles of a triangle soup. */
public final class LedgeMeshBuilder {
	static final float MAX_CLEARANCE = 3.0f;
	static final float MIN_FLOOR_NORMAL_Y = 0.64f;
	static final float RAY_LENGTH = 40.0f;
	static final float MAX_LEDGE_HEIGHT = 1.5f;
	static final float UNIT_STEP = 1.0f;
	static final float MIN_LEDGE_DEPTH = 0.3f;

	private LedgeMeshBuilder() {}

	public static final class GeneratedMesh {
		public final float[] positions;
		public final float[] ledges;

		GeneratedMesh(float[] positions, float[] ledges) {
			this.positions = positions;
			this.ledges = ledges;
		}
	}

	public static GeneratedMesh buildMesh(float[] triangles) {
		return buildMeshLimited(triangles, triangles.length / 9);
	}

	public static GeneratedMesh buildMeshLimited(float[] triangles, int maxSourceTriangles) {
		float[] ledges = buildLedges(triangles, true, triangles.length / 9);
		float[] merged = new float[triangles.length + ledges.length];
		System.arraycopy(triangles, 0, merged, 0, triangles.length);
		System.arraycopy(ledges, 0, merged, triangles.length, ledges.length);

		// The ledge pass always scans every source triangle. If the limit equals the full count,
		// the wall pass scans the merged soup, new ledges included. Otherwise, for a limit of 50
		// out of 100 sources, only the first 50 are scanned.
		int sourceLimit = maxSourceTriangles == triangles.length / 9 ? merged.length / 9
				: maxSourceTriangles;
		return new GeneratedMesh(buildLedges(merged, false, sourceLimit), ledges);
	}

	// ----- Ledge Builder -----

	/** With {@code ledgePass} set, returns horizontal ledge triangles; otherwise vertical wall strips. */
	private static float[] buildLedges(float[] triangles, boolean ledgePass, int maxSourceTriangles) {
		int triangleCount = triangles.length / 9;
		ObjectIntMap<String> edgeCounts = new ObjectIntMap<>();
		for (int tri = 0; tri < triangleCount; tri++) {
			for (int edge = 0; edge < 3; edge++) {
				// An edge shared by two triangles reaches 2 under its direction-free key; a border
				// edge stays at 1.
				edgeCounts.getAndIncrement(edgeKey(triangles, tri, edge, (edge + 1) % 3), 0, 1);
			}
		}

		TriangleBvh bvh = new TriangleBvh(triangles);
		FloatArray positions = new FloatArray();
		FloatArray ledges = new FloatArray();
		Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3(),
				ab = new Vector3(), ac = new Vector3(),
				edgeA = new Vector3(), edgeB = new Vector3(),
				normal = new Vector3(), edgeDir = new Vector3(),
				outward = new Vector3();

		for (int tri = 0, count = Math.min(triangleCount, maxSourceTriangles); tri < count; tri++) {
			readVertex(triangles, tri, 0, a);
			readVertex(triangles, tri, 1, b);
			readVertex(triangles, tri, 2, c);
			// The normal is (b - a) x (c - a). Degenerate triangles are skipped, and only those
			// with normalised y of at least 0.64 count as floor, so downward-wound triangles never
			// qualify.
			normal.set(ab.set(b).sub(a)).crs(ac.set(c).sub(a));
			if (normal.len2() < 1e-10f) continue;
			normal.nor();
			if (normal.y < MIN_FLOOR_NORMAL_Y) continue;

			for (int edge = 0; edge < 3; edge++) {
				int nextEdge = (edge + 1) % 3;
				// Only edges not shared with another triangle
				if (edgeCounts.get(edgeKey(triangles, tri, edge, nextEdge), 0) != 1) continue;

				readVertex(triangles, tri, edge, edgeA);
				readVertex(triangles, tri, nextEdge, edgeB);
				readVertex(triangles, tri, (edge + 2) % 3, c);
				edgeDir.set(edgeB).sub(edgeA);
				float length = edgeDir.len();
				if (length < 0.05f) continue;
				edgeDir.scl(1f / length);

				// Runs from the opposite vertex to the edge, minus its along-edge part, flattened
				// to XZ, so it points horizontally away from the triangle.
				outward.set(edgeA).sub(c);
				outward.mulAdd(edgeDir, -outward.dot(edgeDir));
				outward.y = 0f;
				if (outward.len2() < 1e-8f) continue;
				outward.nor();

				// Pieces are at most one unit long: a 2.5 edge gives 3 pieces of about 0.83. a and
				// b now hold piece ends; triangle vertices are reread per edge, so this reuse is
				// harmless.
				int segments = Math.max(1, (int) Math.ceil(length / UNIT_STEP));
				for (int segment = 0; segment < segments; segment++) {
					a.set(edgeA).lerp(edgeB, segment / (float) segments);
					b.set(edgeA).lerp(edgeB, (segment + 1) / (float) segments);
					float segmentLength = length / segments;
					if (!isWalkable(bvh, a, b, outward, segmentLength)) continue;

					// The wall pass never probes, so its height is 0 and only the clearance branch
					// runs.
					float height = ledgePass ? probeLedgeHeight(bvh, a, b, outward, segmentLength) : 0f;
					if (ledgePass && height <= 0f) continue;
					if (height > 0f) {
						float outerA0x = a.x + outward.x * height;
						float outerA0z = a.z + outward.z * height;
						float outerA1x = b.x + outward.x * height;
						float outerA1z = b.z + outward.z * height;
						addTriangle(ledges, a.x, a.y, a.z, b.x, b.y, b.z, outerA1x, b.y, outerA1z);
						addTriangle(ledges, a.x, a.y, a.z, outerA1x, b.y, outerA1z, outerA0x, a.y, outerA0z);
						continue;
					}

					// Smallest of the probes at both ends and at the middle (c is reused as the
					// midpoint), capped at 3.
					float clearance = Math.min(MAX_CLEARANCE,
							Math.min(probeClearance(bvh, a), probeClearance(bvh, b)));
					clearance = Math.min(clearance, probeClearance(bvh, c.set(a).add(b).scl(0.5f)));
					if (clearance < MIN_LEDGE_DEPTH) continue;

					positions.addAll(
							a.x, a.y, a.z, b.x, b.y, b.z, b.x, b.y + clearance, b.z,
							a.x, a.y, a.z, b.x, b.y + clearance, b.z, a.x, a.y + clearance, a.z);
				}
			}
		}
		return ledgePass ? ledges.toArray() : positions.toArray();
	}

	// ----- Geometry Classification -----

	/** Adds the triangle with its vertices in a fixed winding order in the XZ plane. */
	private static void addTriangle(FloatArray vertices, float ax, float ay, float az,
	                                float bx, float by, float bz, float cx, float cy, float cz) {
		// area2 equals the y part of (b - a) x (c - a), so each ledge gets an upward normal and
		// passes the floor test in the wall pass.
		float area2 = (bz - az) * (cx - ax) - (bx - ax) * (cz - az);
		if (area2 >= 0f) {
			vertices.addAll(ax, ay, az, bx, by, bz, cx, cy, cz);
		} else {
			vertices.addAll(ax, ay, az, cx, cy, cz, bx, by, bz);
		}
	}

	/** Returns the first outward distance at which every sample has a surface just below, plus a margin; 0 if none. */
	private static float probeLedgeHeight(TriangleBvh bvh, Vector3 a, Vector3 b,
	                                      Vector3 outward, float sampleLength) {
		// Tries outward distances 0.55, 0.70, up to 1.45. A sample is supported when a downward
		// ray from 0.35 above returns less than 0.7, meaning a surface within 0.35 of the edge
		// height. A 0.83 piece gets 2 samples, at t = 0.25 and t = 0.75.
		int samples = Math.max(2, (int) (sampleLength / 0.5f) + 1);
		for (float height = 0.55f; height <= MAX_LEDGE_HEIGHT; height += 0.15f) {
			boolean supported = true;
			for (int sample = 0; sample < samples && supported; sample++) {
				float t = (sample + 0.5f) / samples;
				float x = a.x + (b.x - a.x) * t + outward.x * height;
				float y = a.y + (b.y - a.y) * t + 0.35f;
				float z = a.z + (b.z - a.z) * t + outward.z * height;
				supported = bvh.raycast(x, y, z, 0f, -1f, 0f, 0.7f) < 0.7f;
			}
			if (supported) return height + 0.1f;
		}
		return 0f;
	}

	private static float probeClearance(TriangleBvh bvh, Vector3 p) {
		return bvh.raycast(p.x, p.y + 0.02f, p.z, 0f, 1f, 0f,
				3.05f) - 0.05f;
	}

	/**
	 * Rejects a piece if, 0.4 outward, a downward ray from 0.5 up returns under 40, or if neither
	 * the 0.5 nor the 2 height line to that point is clear. It also rejects it if a downward ray
	 * from 1.6 up returns under 1.3.
	 */
	private static boolean isWalkable(TriangleBvh bvh, Vector3 a, Vector3 b, Vector3 outward, float sampleLength) {
		int samples = Math.max(2, (int) (sampleLength / 0.5f) + 1);
		for (int sample = 0; sample < samples; sample++) {
			float t = (sample + 0.5f) / samples;
			float examinedX = a.x + (b.x - a.x) * t + outward.x * 0.4f;
			float examinedY = a.y + (b.y - a.y) * t;
			float examinedZ = a.z + (b.z - a.z) * t + outward.z * 0.4f;
			if (bvh.raycast(examinedX, examinedY + 0.5f, examinedZ, 0f, -1f, 0f, RAY_LENGTH) < RAY_LENGTH) {
				return false;
			}
			float safeX = a.x + (b.x - a.x) * t;
			float safeZ = a.z + (b.z - a.z) * t;
			if (!bvh.hasLineOfSight(safeX, examinedY + 0.5f, safeZ, examinedX, examinedY + 0.5f, examinedZ, true)
					&& !bvh.hasLineOfSight(safeX, examinedY + 2f, safeZ, examinedX, examinedY + 2f, examinedZ, true)) {
				return false;
			}
			if (bvh.raycast(examinedX, examinedY + 1.6f, examinedZ, 0f, -1f, 0f,
					1.3f) < 1.3f) {
				return false;
			}
		}
		return true;
	}

	// ----- Vertex Helpers -----

	private static String edgeKey(float[] triangles, int tri, int first, int second) {
		String a = vertexKey(triangles, tri * 9 + first * 3);
		String b = vertexKey(triangles, tri * 9 + second * 3);
		return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
	}

	private static String vertexKey(float[] triangles, int offset) {
		// Rounds to thousandths, so 1.2344 and 1.2336 both give 1234 and nearby copies of a vertex
		// match.
		return Math.round(triangles[offset] * 1000f) + ","
				+ Math.round(triangles[offset + 1] * 1000f) + ","
				+ Math.round(triangles[offset + 2] * 1000f);
	}

	private static void readVertex(float[] triangles, int tri, int vertex, Vector3 out) {
		int offset = tri * 9 + vertex * 3;
		out.set(triangles[offset], triangles[offset + 1], triangles[offset + 2]);
	}
}
