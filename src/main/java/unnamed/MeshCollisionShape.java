/*
 * Builds Bullet collision shapes for a level from world-space triangles. Model triangles are
 * transformed by their node's global transform and passed through MapColliders. Any extra
 * triangles are added only where existing geometry does not already lie just below them. Every
 * added triangle extends the bounds, appends its plane to planeData and its vertices to
 * triangleData. triangleData then feeds LedgeMeshBuilder, whose ledges are added before the main
 * shape is built, and whose positions form a second, refined shape. dispose releases both shapes
 * and their meshes.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.physics.bullet.collision.btBvhTriangleMeshShape;
import com.badlogic.gdx.physics.bullet.collision.btTriangleMesh;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;

public class MeshCollisionShape implements Disposable {
    public final btTriangleMesh triangleMesh;
    public final btBvhTriangleMeshShape shape;
    /**
     * Starts as an inverted infinite box, so the first extended vertex defines it.
     */
    public final BoundingBox bounds = new BoundingBox().inf();
    public int triangleCount;
    /**
     * Stays null when the generator returns no positions, as does refinedShape.
     */
    private btTriangleMesh refinedMesh;

    public btBvhTriangleMeshShape refinedShape;
    public int refinedTriangleCount;
    public int baseTriangleCount;
    /**
     * Nine floats per added triangle. It is the source for the coverage BVH and for
     * LedgeMeshBuilder, and buildRefinedShape clears it.
     */
    private final FloatArray triangleData = new FloatArray();
    /**
     * Four floats per added triangle: unit normal x, y, z, then its distance. These are in the
     * same order as the triangles in triangleMesh.
     */
    public final FloatArray planeData = new FloatArray();
    /**
     * Scratch vectors shared by addTriangles and addTriangle, so no vector is allocated per
     * triangle.
     */
    private final Vector3 edge1 = new Vector3();
    private final Vector3 edge2 = new Vector3();
    private final Vector3 normal = new Vector3();

    public MeshCollisionShape(Model model, float[] extraTriangles, String levelName) {
        // The two flags select 32-bit indices and 3-component vertices.
        triangleMesh = new btTriangleMesh(true, false);
        // Updates each node's globalTransform before collectPartTriangles reads it.
        model.calculateTransforms();
        FloatArray rawTriangles = new FloatArray();
        for (Node node : model.nodes) {
            collectNodeTriangles(node, rawTriangles);
        }
        addTriangles(MapColliders.applyColliders(levelName, rawTriangles.toArray()), false);
        // Runs after the base triangles so the coverage test can see them.
        addFilteredTriangles(extraTriangles);

        // Receives every triangle added so far, including the extra triangles that were kept.
        LedgeMeshBuilder.GeneratedMesh generated = LedgeMeshBuilder.buildMesh(triangleData.toArray());
        addTriangles(generated.ledges, false);

        // Built only after all triangles are in the mesh. The flag turns on quantized AABB
        // compression.
        shape = new btBvhTriangleMeshShape(triangleMesh, true);
        buildRefinedShape(generated);
    }

    public MeshCollisionShape(float[] baseTriangles, float[] extraTriangles) {
        triangleMesh = new btTriangleMesh(true, false);
        addTriangles(baseTriangles, false);
        addFilteredTriangles(extraTriangles);

        LedgeMeshBuilder.GeneratedMesh generated = LedgeMeshBuilder.buildMesh(triangleData.toArray());
        addTriangles(generated.ledges, false);

        shape = new btBvhTriangleMeshShape(triangleMesh, true);
        buildRefinedShape(generated);
    }

    /**
     * Returns null when no nav file is found. addFilteredTriangles and filterTriangles both accept
     * null.
     */
    public static float[] loadFileTriangles(Level level) {
        String path = BotWorldCache.findNavFile(level.name);
        if (path != null && Gdx.files.internal(path).exists()) {
            GlbMesh mesh = GlbMesh.loadMesh(Gdx.files.internal(path));
            return mesh.toTriangleVertices();
        }
        return null;
    }

    private void addFilteredTriangles(float[] triangles) {
        if (triangles == null) return;
        // Rebuilt on each call from the triangles added so far.
        TriangleBvh worldBvh = new TriangleBvh(triangleData.toArray());
        FloatArray kept = new FloatArray();
        // A trailing partial triangle is ignored. With 20 floats, only the triangles at 0 and 9
        // are read.
        for (int i = 0; i + 8 < triangles.length; i += 9) {
            if (!isTriangleCovered(worldBvh, triangles, i)) {
                kept.addAll(triangles, i, 9);
            }
        }
        // walkableOnly also drops kept triangles whose normal y is below 0.5.
        addTriangles(kept.toArray(), true);
    }

    /**
     * A static variant that checks coverage against the given triangles and returns the survivors
     * instead of adding them. Null candidates give an empty array.
     */
    public static float[] filterTriangles(float[] bvhSource, float[] candidates) {
        if (candidates == null) return new float[0];
        TriangleBvh worldBvh = new TriangleBvh(bvhSource);
        FloatArray kept = new FloatArray();
        for (int i = 0; i + 8 < candidates.length; i += 9) {
            if (isTriangleCovered(worldBvh, candidates, i)) {
                continue;
            }

            // Keep only non-degenerate triangles whose normal points mostly upward
            float ux = candidates[i + 3] - candidates[i];
            float uy = candidates[i + 4] - candidates[i + 1];
            float uz = candidates[i + 5] - candidates[i + 2];
            float vx = candidates[i + 6] - candidates[i];
            float vy = candidates[i + 7] - candidates[i + 1];
            float vz = candidates[i + 8] - candidates[i + 2];
            // The normal follows the winding u × v. For the triangle (0,0,0), (0,0,1), (1,0,0), n
            // is (0,1,0) and the triangle is kept. With the winding reversed, n is (0,-1,0) and it
            // is dropped.
            float nx = uy * vz - uz * vy;
            float ny = uz * vx - ux * vz;
            float nz = ux * vy - uy * vx;
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (len < 1e-9f || (ny / len) < 0.5f) continue;
            kept.addAll(candidates, i, 9);
        }
        return kept.toArray();
    }

    // A triangle is covered when the centroid and a point near each corner all have geometry just below them
    private static boolean isTriangleCovered(TriangleBvh worldBvh, float[] triangles, int base) {
        float cx = (triangles[base] + triangles[base + 3] + triangles[base + 6]) / 3f;
        float cy = (triangles[base + 1] + triangles[base + 4] + triangles[base + 7]) / 3f;
        float cz = (triangles[base + 2] + triangles[base + 5] + triangles[base + 8]) / 3f;
        if (!isPointCovered(worldBvh, cx, cy, cz)) return false;

        for (int v = 0; v < 9; v += 3) {
            float px = triangles[base + v];
            float py = triangles[base + v + 1];
            float pz = triangles[base + v + 2];
            // Each corner is moved 20% toward the centroid, so the test point lies inside the
            // triangle. For example, corner (0,0,0) with centroid (3,0,0) is tested at (0.6,0,0).
            px += (cx - px) * 0.2f;
            py += (cy - py) * 0.2f;
            pz += (cz - pz) * 0.2f;
            if (!isPointCovered(worldBvh, px, py, pz)) return false;
        }
        return true;
    }

    private static boolean isPointCovered(TriangleBvh worldBvh, float x, float y, float z) {
        float maxDrop = 1.3f;
        // The ray starts 0.3 above the point and points straight down with a limit of 1.3. The
        // point counts as covered when a surface is hit between 0.3 above it and 1.0 below it.
        return worldBvh.raycast(x, y + 0.3f, z, 0f, -1f, 0f, maxDrop) < maxDrop;
    }

    private void addTriangles(float[] triangleVertices, boolean walkableOnly) {
        Vector3 v1 = new Vector3();
        Vector3 v2 = new Vector3();
        Vector3 v3 = new Vector3();

        for (int i = 0; i + 8 < triangleVertices.length; i += 9) {
            v1.set(triangleVertices[i], triangleVertices[i + 1], triangleVertices[i + 2]);
            v2.set(triangleVertices[i + 3], triangleVertices[i + 4], triangleVertices[i + 5]);
            v3.set(triangleVertices[i + 6], triangleVertices[i + 7], triangleVertices[i + 8]);
            // Rejects triangles whose winding normal is more than 60 degrees from straight up.
            // addTriangle then recomputes the same normal.
            if (walkableOnly && normal.set(edge1.set(v2).sub(v1)).crs(edge2.set(v3).sub(v1)).nor().y < 0.5f) continue;
            addTriangle(v1, v2, v3);
        }
    }

    private void buildRefinedShape(LedgeMeshBuilder.GeneratedMesh generated) {
        triangleData.clear();
        // Holds the number of ledge triangles from the generator.
        baseTriangleCount = generated.ledges.length / 9;

        float[] verts = generated.positions;
        // With no positions, refinedShape stays null and refinedTriangleCount stays 0.
        if (verts.length == 0) return;

        refinedMesh = new btTriangleMesh(true, false);
        Vector3 v1 = new Vector3();
        Vector3 v2 = new Vector3();
        Vector3 v3 = new Vector3();

        for (int i = 0; i + 8 < verts.length; i += 9) {
            v1.set(verts[i], verts[i + 1], verts[i + 2]);
            v2.set(verts[i + 3], verts[i + 4], verts[i + 5]);
            v3.set(verts[i + 6], verts[i + 7], verts[i + 8]);
            // The false argument adds the vertices without merging duplicates.
            refinedMesh.addTriangle(v1, v2, v3, false);
        }
        refinedTriangleCount = verts.length / 9;

        refinedShape = new btBvhTriangleMeshShape(refinedMesh, true);
    }

    private void collectNodeTriangles(Node node, FloatArray triangles) {
        for (NodePart part : node.parts) {
            // Only plain triangle lists are read, since the loop below takes three consecutive
            // entries per triangle.
            if (!part.enabled || part.meshPart.primitiveType != GL20.GL_TRIANGLES) continue;
            collectPartTriangles(node, part.meshPart, triangles);
        }
        for (Node child : node.getChildren()) {
            collectNodeTriangles(child, triangles);
        }
    }

    private void collectPartTriangles(Node node, MeshPart part, FloatArray triangles) {
        Mesh mesh = part.mesh;
        // Byte sizes are divided by 4 to give counts of floats.
        int vertexSize = mesh.getVertexSize() / 4;
        int positionOffset = mesh.getVertexAttribute(Usage.Position).offset / 4;
        // Copies the whole vertex buffer for each part, even when parts share one mesh.
        float[] vertices = new float[mesh.getNumVertices() * vertexSize];
        mesh.getVertices(vertices);
        short[] indices = null;
        if (mesh.getNumIndices() > 0) {
            indices = new short[mesh.getNumIndices()];
            mesh.getIndices(indices);
        }

        Vector3 v1 = new Vector3();
        Vector3 v2 = new Vector3();
        Vector3 v3 = new Vector3();
        // offset and size index into the index buffer, or into the vertices directly when the mesh
        // has no indices.
        for (int i = part.offset; i + 2 < part.offset + part.size; i += 3) {
            // Converts the vertex into world space.
            readVertex(vertices, indices, i, vertexSize, positionOffset, v1).mul(node.globalTransform);
            readVertex(vertices, indices, i + 1, vertexSize, positionOffset, v2).mul(node.globalTransform);
            readVertex(vertices, indices, i + 2, vertexSize, positionOffset, v3).mul(node.globalTransform);
            triangles.addAll(v1.x, v1.y, v1.z, v2.x, v2.y, v2.z, v3.x, v3.y, v3.z);
        }
    }

    // Adds the triangle to the collision mesh and records its plane (normal and distance)
    private void addTriangle(Vector3 v1, Vector3 v2, Vector3 v3) {
        triangleMesh.addTriangle(v1, v2, v3, false);
        normal.set(edge1.set(v2).sub(v1)).crs(edge2.set(v3).sub(v1)).nor();
        // The distance d = n · v1 gives the plane n · p = d. For n = (0,1,0) and v1.y = 2, d is 2.
        planeData.addAll(normal.x, normal.y, normal.z, normal.dot(v1));
        bounds.ext(v1).ext(v2).ext(v3);
        triangleData.addAll(v1.x, v1.y, v1.z, v2.x, v2.y, v2.z, v3.x, v3.y, v3.z);
        triangleCount++;
    }

    private static Vector3 readVertex(float[] vertices, short[] indices, int index, int vertexSize,
                                      int positionOffset, Vector3 out) {
        // Reads the short as unsigned, so a stored index of 40000 is not treated as negative.
        int vertexIndex = indices == null ? index : indices[index] & 0xFFFF;
        int offset = vertexIndex * vertexSize + positionOffset;
        return out.set(vertices[offset], vertices[offset + 1], vertices[offset + 2]);
    }

    @Override
    public void dispose() {
        // Each shape is disposed before the mesh it was built on. The refined pair is skipped when
        // it was never created.
        shape.dispose();
        triangleMesh.dispose();
        if (refinedShape != null) refinedShape.dispose();
        if (refinedMesh != null) refinedMesh.dispose();
    }
}
