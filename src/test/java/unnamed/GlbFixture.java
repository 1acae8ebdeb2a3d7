package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes a tiny binary glTF for tests: node "root" (translation 1, 2, 3) with child node "child"
 * (translation 0, 0, 5) holding a unit quad in the XZ plane, 4 vertices and 2 indexed triangles.
 */
public final class GlbFixture {
    private GlbFixture() {}

    public static byte[] twoNodeQuad() {
        return quad("{\"name\":\"root\",\"translation\":[1,2,3],\"children\":[1]},"
            + "{\"name\":\"child\",\"translation\":[0,0,5],\"mesh\":0}",
            new float[]{0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1});
    }

    /**
     * The same file with other nodes: {@code nodes} are the JSON node objects (node 0 is the scene's
     * root) and {@code positions} the quad's 4 corners (x, y, z each).
     */
    public static byte[] quad(String nodes, float[] positions) {
        String json = "{\"asset\":{\"version\":\"2.0\"},\"scene\":0,\"scenes\":[{\"nodes\":[0]}],"
            + "\"nodes\":[" + nodes + "],"
            + "\"meshes\":[{\"primitives\":[{\"attributes\":{\"POSITION\":0},\"indices\":1}]}],"
            + "\"accessors\":[{\"bufferView\":0,\"componentType\":5126,\"count\":4,\"type\":\"VEC3\"},"
            + "{\"bufferView\":1,\"componentType\":5123,\"count\":6,\"type\":\"SCALAR\"}],"
            + "\"bufferViews\":[{\"buffer\":0,\"byteOffset\":0,\"byteLength\":48},"
            + "{\"buffer\":0,\"byteOffset\":48,\"byteLength\":12}],"
            + "\"buffers\":[{\"byteLength\":60}]}";
        while (json.length() % 4 != 0) json += " ";
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer glb = ByteBuffer.allocate(12 + 8 + text.length + 8 + 60).order(ByteOrder.LITTLE_ENDIAN);
        glb.putInt(0x46546C67).putInt(2).putInt(glb.capacity());
        glb.putInt(text.length).putInt(0x4E4F534A).put(text);
        glb.putInt(60).putInt(0x004E4942);
        for (float p : positions) glb.putFloat(p);
        for (short i : new short[]{0, 1, 2, 0, 2, 3}) glb.putShort(i);
        return glb.array();
    }
}
