/*
 * Loads the two-node quad fixture from a temporary file and checks that GlbMesh turns its indexed
 * triangles into a flat list of positions. Each position carries the root's and the child's
 * translations added together.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.badlogic.gdx.files.FileHandle;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlbMeshTest {
    @Test
    void flattensNodeTreeIntoWorldSpaceTriangles(@TempDir Path dir) throws Exception {
        File file = Files.write(dir.resolve("quad.glb"), GlbFixture.twoNodeQuad()).toFile();

        // Indices 0,1,2 and 0,2,3 give 6 corners, 18 floats; for example corner (1, 0, 1) plus (1,
        // 2, 3) plus (0, 0, 5) gives (2, 2, 9).
        GlbMesh mesh = GlbMesh.loadMesh(new FileHandle(file));

        // Quad corners moved by root (1, 2, 3) plus child (0, 0, 5).
        assertArrayEquals(new float[]{1, 2, 8, 2, 2, 8, 2, 2, 9, 1, 2, 8, 2, 2, 9, 1, 2, 9},
            mesh.toTriangleVertices(), 1e-6f);
    }
}
