/*
 * Changes collision triangle soups, given as flat float arrays of 9 floats per triangle, before
 * they are used. For paths that match a preset suffix, filterColliderTriangles removes triangles
 * that lie fully inside a preset's flat box, adds a replacement rectangle for each preset that
 * removed something, and appends hand-built extra triangles. applyColliders then runs
 * adjustStepEdges on every mesh. That pass finds near-vertical faces along the open upper edge of
 * low raised surfaces, checks with BVH raycasts that the surroundings look like a small step, and
 * clips those faces, plus the coplanar faces joined to them, down to the outside ground height.
 * All state is static and made once, so the methods can be called in any order.
 */
package unnamed;

import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.ObjectIntMap;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.Arrays;

/** Hand-made collision corrections for specific map collision meshes. */
public final class MapColliders {
    private MapColliders() {}

    /**
     * A region of one mesh whose triangles are removed: every vertex must have its third component
     * within 0.01 of depth and its first and second components inside [minX, maxX] and [minY,
     * maxY].
     */
    private static final class ColliderPreset {
        final String path;
        final float depth;
        final float minX;
        final float maxX;
        final float minY;
        final float maxY;
        final float[] extraPoints;

        ColliderPreset(String path, float depth, float minX, float maxX, float minY, float maxY, float[] extraPoints) {
            this.path = path;
            this.depth = depth;
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
            this.extraPoints = extraPoints;
        }
    }

    private static final ColliderPreset[] colliderPresets = new ColliderPreset[] {
        new ColliderPreset("Map10/Map10_Col.glb", -18.12352f, -10.62f, -3.05f, 4.41f, 8.4f, new float[] {-10.613495f, -7.67f})
    };

    /**
     * Each row is a path suffix and a float array of triangles that is appended whole to any mesh
     * whose path ends with that suffix.
     */
    private static final Object[][] meshPresets = new Object[][] {
        new Object[] {"Map05/Map05_Col.glb", new float[] {
            -16.19f, 4.13f, -10.35f,
            -16.19f, 0.01f, -7.78f,
            -16.19f, 0.01f, -10.35f
        }},
        new Object[] {"Map05/Map05_Col.glb", buildBox(-21.379f, -21.179f, 4.03f, 7.01f, -16.27f, -3.68f)},
        new Object[] {"Map05/Map05_Col.glb", buildBox(-21.379f, -21.179f, 4.03f, 7.01f, -1.57f, 1.42f)},
        new Object[] {"Map05/Map05_Col.glb", buildBox(-21.379f, -21.179f, 4.03f, 7.01f, 3.52f, 19.25f)},
        new Object[] {"Map05/Map05_Col.glb", buildQuad(19.325f, -2.63f, 2.72f, -0.01f, 3.94f, false)}
    };

    /**
     * Builds one vertical rectangle as two triangles, with the value passed as x in the third
     * component of every vertex and minZ/maxZ in the first. facingPositiveX only reverses the
     * winding, which flips the face normal.
     */
    private static float[] buildQuad(float x, float minZ, float maxZ, float minY, float maxY, boolean facingPositiveX) {
        if (facingPositiveX) {
            return new float[] {
                minZ, minY, x, maxZ, minY, x, maxZ, maxY, x,
                minZ, minY, x, maxZ, maxY, x, minZ, maxY, x
            };
        }
        return new float[] {
            minZ, minY, x, maxZ, maxY, x, maxZ, minY, x,
            minZ, minY, x, minZ, maxY, x, maxZ, maxY, x
        };
    }

    /**
     * Like buildQuad but with the fixed value z in the first component and the range in the third;
     * flipped reverses the winding.
     */
    private static float[] buildSideQuad(float z, float minX, float maxX, float minY, float maxY, boolean flipped) {
        if (flipped) {
            return new float[] {
                z, minY, minX, z, maxY, maxX, z, minY, maxX,
                z, minY, minX, z, maxY, minX, z, maxY, maxX
            };
        }
        return new float[] {
            z, minY, minX, z, minY, maxX, z, maxY, maxX,
            z, minY, minX, z, maxY, maxX, z, maxY, minX
        };
    }

    /**
     * Builds only the four side walls of a box, with no top or bottom: 4 quads of 18 floats, which
     * makes the 72-float capacity. Opposite walls get opposite winding so each faces outward.
     */
    private static float[] buildBox(float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
        FloatArray tris = new FloatArray(6 * 12);
        tris.addAll(buildQuad(maxX, minZ, maxZ, minY, maxY, true));
        tris.addAll(buildQuad(minX, minZ, maxZ, minY, maxY, false));
        tris.addAll(buildSideQuad(minZ, minX, maxX, minY, maxY, false));
        tris.addAll(buildSideQuad(maxZ, minX, maxX, minY, maxY, true));
        return tris.toArray();
    }

    /**
     * Backslashes are turned into forward slashes so Windows-style paths still match the suffixes;
     * a null path never matches.
     */
    public static boolean hasCollider(String path) {
        if (path == null) return false;
        String normalizedPath = path.replace('\\', '/');
        for (ColliderPreset preset : colliderPresets) {
            if (normalizedPath.endsWith(preset.path)) return true;
        }
        for (Object[] meshPreset : meshPresets) {
            if (normalizedPath.endsWith((String)meshPreset[0])) return true;
        }
        return false;
    }

    /**
     * Preset filtering runs first so the step pass also sees the added triangles; the step pass
     * runs for every path, even one with no preset.
     */
    public static float[] applyColliders(String path, float[] vertices) {
        return adjustStepEdges(filterColliderTriangles(path, vertices));
    }

    private static float[] filterColliderTriangles(String path, float[] vertices) {
        if (!hasCollider(path)) return vertices;

        String normalizedPath = path.replace('\\', '/');
        FloatArray filtered = new FloatArray(vertices.length);
        boolean[] usedPreset = new boolean[colliderPresets.length];
        // A trailing group of fewer than 9 floats does not satisfy triangle + 8 < length, so it is
        // dropped from the output.
        for (int triangle = 0; triangle + 8 < vertices.length; triangle += 9) {
            boolean removed = false;
            for (int i = 0; i < colliderPresets.length && !removed; i++) {
                ColliderPreset preset = colliderPresets[i];
                if (normalizedPath.endsWith(preset.path) && insideBox(preset, vertices, triangle)) {
                    removed = true;
                    usedPreset[i] = true;
                }
            }
            if (!removed) filtered.addAll(vertices, triangle, 9);
        }

        for (int i = 0; i < colliderPresets.length; i++) {
            ColliderPreset preset = colliderPresets[i];
            // The replacement rectangle is only added when its preset actually removed at least
            // one triangle from this mesh.
            if (!usedPreset[i] || preset.extraPoints == null) continue;

            float x0 = preset.extraPoints[0];
            float z0 = preset.extraPoints[1];
            // The rectangle is inset by SURFACE_OFFSET from the box's minY and maxY and spans from
            // extraPoints[1] to extraPoints[0] in the first component, at the box depth.
            float y0 = preset.minY + SURFACE_OFFSET;
            float y1 = preset.maxY - SURFACE_OFFSET;
            filtered.addAll(
                z0, y1, preset.depth,
                z0, y0, preset.depth,
                x0, y0, preset.depth
            );
            filtered.addAll(
                x0, y0, preset.depth,
                x0, y1, preset.depth,
                z0, y1, preset.depth
            );
        }

        for (Object[] meshPreset : meshPresets) {
            if (normalizedPath.endsWith((String)meshPreset[0])) filtered.addAll((float[])meshPreset[1]);
        }

        return filtered.toArray();
    }

    /**
     * MAX_STEP_HEIGHT and MIN_STEP_HEIGHT set the range of drops treated as steps; SURFACE_OFFSET
     * insets the preset rectangles.
     */
    private static final float SURFACE_OFFSET = 0.01f;
    static final float MAX_STEP_HEIGHT = 0.16f;
    static final float MIN_STEP_HEIGHT = 0.015f;

    /**
     * Cuts steep faces at the open upper edge of slightly raised surfaces down to the height of the ground beside them,
     * so small steps do not block movement. The cut spreads to coplanar neighbouring faces. Taller walls are left as they are.
     */
    static float[] adjustStepEdges(float[] vertices) {
        int triCount = vertices.length / 9;
        // Edges are counted by their rounded endpoints, so a count of 1 marks an open edge that
        // only one triangle uses.
        ObjectIntMap<String> edgeUseCount = new ObjectIntMap<String>();
        for (int tri = 0; tri < triCount; tri++) {
            for (int edge = 0; edge < 3; edge++) {
                int i0 = tri * 9 + edge * 3;
                int i1 = tri * 9 + ((edge + 1) % 3) * 3;
                edgeUseCount.getAndIncrement(edgeKey(vertices, i0, i1), 0, 1);
            }
        }

        TriangleBvh bvh = null;
        float[] edgeCorrections = null;
        float[] probeNormal = new float[3];
        int adjustedCount = 0;

        for (int tri = 0; tri < triCount; tri++) {
            int offset = tri * 9;
            float e1x = vertices[offset + 3] - vertices[offset];
            float e1y = vertices[offset + 4] - vertices[offset + 1];
            float e1z = vertices[offset + 5] - vertices[offset + 2];
            float e2x = vertices[offset + 6] - vertices[offset];
            float e2y = vertices[offset + 7] - vertices[offset + 1];
            float e2z = vertices[offset + 8] - vertices[offset + 2];
            float nx = e1y * e2z - e1z * e2y;
            float ny = e1z * e2x - e1x * e2z;
            float nz = e1x * e2y - e1y * e2x;
            float length = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Degenerate triangles are skipped, as are faces whose unit normal has a y component
            // above 0.3, so only near-vertical faces are considered.
            if (length < 1e-8f || Math.abs(ny / length) > 0.3f) continue;

            // The normal is projected to the ground plane and normalised there, so the probes
            // below step sideways away from the face.
            float horizontalLength = (float)Math.sqrt(nx * nx + nz * nz);
            float normalX = nx / horizontalLength;
            float normalZ = nz / horizontalLength;
            float maxY = Math.max(vertices[offset + 1], Math.max(vertices[offset + 4], vertices[offset + 7]));
            int highA = -1;
            int highB = -1;
            // Picks the vertices within 0.005 of the top height; at least two are needed to form a
            // top edge.
            for (int i = 0; i < 3; i++) {
                if (maxY - vertices[offset + i * 3 + 1] > 0.005f) continue;
                if (highA < 0) highA = i;
                else highB = i;
            }
            if (highB < 0) continue;
            // Only a top edge with no other triangle attached, an open upper rim, can be a step
            // lip.
            if (edgeUseCount.get(edgeKey(vertices, offset + highA * 3, offset + highB * 3), 0) != 1) continue;

            float x0 = vertices[offset + highA * 3];
            float z0 = vertices[offset + highA * 3 + 2];
            float x1 = vertices[offset + highB * 3];
            float z1 = vertices[offset + highB * 3 + 2];
            double edgeLength = Math.hypot(x1 - x0, z1 - z0);
            // Top edges shorter than 0.3 in plan are ignored.
            if (edgeLength < 0.3f) continue;

            // The BVH is built only when the first candidate face is found, so meshes with no
            // candidates never pay for it.
            if (bvh == null) bvh = new TriangleBvh(vertices);
            int steps = 3;
            boolean isStep = true;
            float lowestGround = Float.POSITIVE_INFINITY;
            for (int step = 1; step <= steps && isStep; step++) {
                // With steps = 3 the samples fall at t = 0.25, 0.5 and 0.75 along the top edge.
                float t = step / (float)(steps + 1);
                float sampleX = x0 + (x1 - x0) * t;
                float sampleZ = z0 + (z1 - z0) * t;
                float outsideX = sampleX + normalX * 0.15f;
                float outsideZ = sampleZ + normalZ * 0.15f;
                float groundY = probeGroundHeight(bvh, outsideX, maxY, outsideZ, probeNormal);
                lowestGround = Math.min(lowestGround, groundY);
                float stepHeight = maxY - groundY;
                // Each sample must pass every test in turn. The drop 0.15 outside must be between
                // MIN and MAX_STEP_HEIGHT, and a missing or steep ground gives negative infinity,
                // which fails. The 2-unit space above the drop must be clear. Ground 0.4 on the
                // opposite side must be within 0.03 of the outside ground. Short downward rays
                // just inside the edge must hit nothing within 0.05.
                isStep = stepHeight >= MIN_STEP_HEIGHT && stepHeight <= MAX_STEP_HEIGHT;
                // The space above the outside drop must be free.
                if (isStep) isStep = bvh.raycast(outsideX, maxY + 0.02f, outsideZ, 0f, 1f, 0f, 2f) >= 2f;
                if (isStep) isStep = Math.abs(probeGroundHeight(bvh, sampleX - normalX * 0.4f, maxY, sampleZ - normalZ * 0.4f, probeNormal) - groundY) < 0.03f;
                for (float inside = 0.05f; isStep && inside <= 0.25f; inside += 0.1f)
                    isStep = bvh.raycast(sampleX - normalX * inside, maxY + 0.03f, sampleZ - normalZ * inside, 0f, -1f, 0f, 0.05f) >= 0.05f;
            }
            if (!isStep) continue;

            if (edgeCorrections == null) {
                edgeCorrections = new float[triCount];
                Arrays.fill(edgeCorrections, Float.NaN);
            }
            // Cut this face at the lowest ground height found outside.
            edgeCorrections[tri] = lowestGround;
            adjustedCount++;
        }
        // When no face qualifies, the input array itself is returned, not a copy.
        if (adjustedCount == 0) return vertices;

        // Lists the triangles that use each edge, so the fill below can find neighbours through
        // shared edges.
        ObjectMap<String, IntArray> edgeTriangles = new ObjectMap<String, IntArray>();
        for (int tri = 0; tri < triCount; tri++) {
            for (int edge = 0; edge < 3; edge++) {
                String key = edgeKey(vertices, tri * 9 + edge * 3, tri * 9 + ((edge + 1) % 3) * 3);
                IntArray triangles = edgeTriangles.get(key);
                if (triangles == null) edgeTriangles.put(key, triangles = new IntArray(2));
                triangles.add(tri);
            }
        }

        IntArray queue = new IntArray();
        for (int tri = 0; tri < triCount; tri++) {
            if (!Float.isNaN(edgeCorrections[tri])) queue.add(tri);
        }
        float[] normalA = new float[3];
        float[] normalB = new float[3];
        // A stack-based flood fill: each corrected triangle passes its cut height to untouched
        // neighbours and queues them, and each triangle is set at most once because only NaN
        // entries are changed.
        while (queue.size > 0) {
            int tri = queue.pop();
            computeTriangleNormal(vertices, tri * 9, normalA);
            for (int edge = 0; edge < 3; edge++) {
                String key = edgeKey(vertices, tri * 9 + edge * 3, tri * 9 + ((edge + 1) % 3) * 3);
                for (int neighbor : edgeTriangles.get(key).toArray()) {
                    if (neighbor == tri || !Float.isNaN(edgeCorrections[neighbor])) continue;
                    // Normals keep their winding, so a neighbour in the same plane but facing the
                    // other way gives a dot product near -1 and is not reached.
                    computeTriangleNormal(vertices, neighbor * 9, normalB);
                    float dot = normalA[0] * normalB[0] + normalA[1] * normalB[1] + normalA[2] * normalB[2];
                    if (dot < 0.99f) continue; // only spread to coplanar neighbours
                    edgeCorrections[neighbor] = edgeCorrections[tri];
                    queue.add(neighbor);
                }
            }
        }

        // Triangles without a correction are copied unchanged; the rest are replaced by the part
        // at or below their cut height.
        FloatArray corrected = new FloatArray(vertices.length);
        for (int tri = 0; tri < triCount; tri++) {
            if (Float.isNaN(edgeCorrections[tri])) corrected.addAll(vertices, tri * 9, 9);
            else clipTriangleAtHeight(vertices, tri * 9, edgeCorrections[tri], corrected);
        }
        return corrected.toArray();
    }

    /**
     * Clips one triangle against the horizontal plane at targetY and keeps the part at or below
     * it, which is at most four vertices, hence 12 floats. Example: y values 0, 0, 0.1 with
     * targetY 0.05 keep both low vertices and add two crossing points at t = 0.5, giving a quad
     * that becomes two triangles. A triangle entirely above the plane produces no output.
     */
    private static void clipTriangleAtHeight(float[] vertices, int offset, float targetY, FloatArray output) {
        float[] polygon = new float[12];
        int count = 0;
        for (int edge = 0; edge < 3; edge++) {
            int i0 = offset + edge * 3;
            int i1 = offset + ((edge + 1) % 3) * 3;
            boolean below0 = vertices[i0 + 1] <= targetY;
            boolean below1 = vertices[i1 + 1] <= targetY;
            if (below0) {
                polygon[count++] = vertices[i0];
                polygon[count++] = vertices[i0 + 1];
                polygon[count++] = vertices[i0 + 2];
            }
            // The vertices lie on opposite sides of the plane, so their y values differ and the
            // division cannot be by zero.
            if (below0 != below1) {
                float t = (targetY - vertices[i0 + 1]) / (vertices[i1 + 1] - vertices[i0 + 1]);
                polygon[count++] = vertices[i0] + (vertices[i1] - vertices[i0]) * t;
                polygon[count++] = targetY;
                polygon[count++] = vertices[i0 + 2] + (vertices[i1 + 2] - vertices[i0 + 2]) * t;
            }
        }
        // Fan-triangulates the clipped polygon from its first vertex, so a 3-vertex result gives
        // one triangle and a 4-vertex result gives two.
        for (int i = 3; i + 3 < count; i += 3) {
            if (Math.abs(polygon[i + 1] - polygon[1]) < 1e-4f && Math.abs(polygon[i + 4] - polygon[1]) < 1e-4f
                && Math.abs(polygon[1] - targetY) < 1e-4f) continue; // skip triangles lying flat on the cut height
            output.addAll(
                polygon[0], polygon[1], polygon[2],
                polygon[i], polygon[i + 1], polygon[i + 2],
                polygon[i + 3], polygon[i + 4], polygon[i + 5]
            );
        }
    }

    private static void computeTriangleNormal(float[] vertices, int offset, float[] out) {
        float e1x = vertices[offset + 3] - vertices[offset];
        float e1y = vertices[offset + 4] - vertices[offset + 1];
        float e1z = vertices[offset + 5] - vertices[offset + 2];
        float e2x = vertices[offset + 6] - vertices[offset];
        float e2y = vertices[offset + 7] - vertices[offset + 1];
        float e2z = vertices[offset + 8] - vertices[offset + 2];
        float nx = e1y * e2z - e1z * e2y;
        float ny = e1z * e2x - e1x * e2z;
        float nz = e1x * e2y - e1y * e2x;
        float length = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero-length normal is left unscaled rather than divided by zero.
        if (length < 1e-12f) length = 1f;
        out[0] = nx / length;
        out[1] = ny / length;
        out[2] = nz / length;
    }

    /**
     * Casts straight down from 0.02 above startY for at most 0.32. A miss, or a surface whose
     * normal y is below 0.7 (too steep), gives negative infinity; otherwise the hit height is
     * returned.
     */
    private static float probeGroundHeight(TriangleBvh bvh, float x, float startY, float z, float[] normal) {
        float distance = bvh.raycastNormal(x, startY + 0.02f, z, 0f, -1f, 0f, 0.32f, normal);
        if (distance >= 0.32f || Math.abs(normal[1]) < 0.7f) return Float.NEGATIVE_INFINITY;
        return startY + 0.02f - distance;
    }

    /**
     * Rounds coordinates to thousandths and orders the two endpoints, so the same edge gives the
     * same key whichever triangle lists it and in whichever direction.
     */
    private static String edgeKey(float[] vertices, int offset0, int offset1) {
        String key0 = Math.round(vertices[offset0] * 1000f) + "," + Math.round(vertices[offset0 + 1] * 1000f) + "," + Math.round(vertices[offset0 + 2] * 1000f);
        String key1 = Math.round(vertices[offset1] * 1000f) + "," + Math.round(vertices[offset1 + 1] * 1000f) + "," + Math.round(vertices[offset1 + 2] * 1000f);
        return key0.compareTo(key1) < 0 ? key0 + "|" + key1 : key1 + "|" + key0;
    }

    /**
     * All three vertices must pass the depth and bounds test; one vertex outside keeps the
     * triangle.
     */
    private static boolean insideBox(ColliderPreset preset, float[] vertices, int triangle) {
        for (int i = 0; i < 9; i += 3) {
            float x = vertices[triangle + i];
            float y = vertices[triangle + i + 1];
            float z = vertices[triangle + i + 2];
            if (Math.abs(z - preset.depth) > 0.01f) return false;
            if (x < preset.minX || x > preset.maxX || y < preset.minY || y > preset.maxY) return false;
        }
        return true;
    }
}
