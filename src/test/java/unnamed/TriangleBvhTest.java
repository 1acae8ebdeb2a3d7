/*
 * Loads a two-node quad fixture through a temporary GLB file into a TriangleBvh, then checks one
 * ray hit, one ray miss and one blocked line of sight.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.badlogic.gdx.files.FileHandle;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TriangleBvhTest {
    @Test
    void raysHitAndMissTheLoadedQuad(@TempDir Path dir) throws Exception {
        File file = Files.write(dir.resolve("quad.glb"), GlbFixture.twoNodeQuad()).toFile();
        TriangleBvh bvh = new TriangleBvh(GlbMesh.loadMesh(new FileHandle(file)));

        // The quad lies at y = 2, spanning x 1..2 and z 8..9.
        assertEquals(8f, bvh.raycast(1.5f, 10f, 8.5f, 0f, -1f, 0f, 100f), 1e-5f);
        // x = 5 lies outside the quad's 1..2 span, so the miss returns the 100 maximum distance
        // passed in.
        assertEquals(100f, bvh.raycast(5f, 10f, 8.5f, 0f, -1f, 0f, 100f));
        // This segment runs from y = 5 down to y = -5 and crosses the quad's plane at y = 2.
        assertFalse(bvh.hasLineOfSight(1.5f, 5f, 8.5f, 1.5f, -5f, 8.5f));
    }
}
