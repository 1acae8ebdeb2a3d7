/*
 * Loads a binary glTF file into one flat triangle mesh in world space. loadMesh checks the header
 * and parses the JSON chunk. It then walks the scene graph through GlbSceneBuilder, which
 * multiplies node transforms down the tree. The builder appends each triangle primitive's
 * transformed positions and rebased indices to shared growable arrays. The result can be flattened
 * to nine floats per triangle and, by default, passed through MapColliders.applyColliders, whose
 * output replaces the mesh only when it returns a different array.
 */
package unnamed;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Malha de um GLB reduzida a um conjunto de triângulos.
 *
 * <p>O parser suporta só o necessário para pegar geometria: JSON chunk + BIN chunk,
 * percorrendo a cena aplicando as matrizes (translation/rotation/scale/
 * matrix) dos nós. Materiais, texturas e animação são ignorados aqui.
 */
public final class GlbMesh {

   /** Posições x,y,z já no espaço do mundo, sem deduplicação. */
   public final float[] vertices;
   /** Índices de três em três (triângulos), no espaço de {@link #vertices}. */
   public final int[] indices;

   /**
    * Stores both arrays as given; every index must be below vertices.length / 3 for
    * toTriangleVertices to stay in bounds.
    */
   private GlbMesh(float[] vertices, int[] indices) {
      this.vertices = vertices;
      this.indices = indices;
   }

   public int triangleCount() {
      // Integer division drops any trailing one or two indices that do not form a full triangle.
      return indices.length / 3;
   }

   /** Achata em x,y,z por vértice, três vértices por triângulo. */
   public float[] toTriangleVertices() {
      int tris = triangleCount();
      // Shared vertices are copied once per use, so 2 triangles over 4 vertices yield 18 floats,
      // not 12.
      float[] out = new float[tris * 9];
      for (int t = 0; t < tris; t++) {
         for (int v = 0; v < 3; v++) {
            int i = indices[t * 3 + v];
            // Copies the three coordinates of vertex i, which start at i * 3, into slot v of
            // triangle t at t * 9 + v * 3.
            System.arraycopy(vertices, i * 3, out, t * 9 + v * 3, 3);
         }
      }
      return out;
   }

   public static GlbMesh loadMesh(FileHandle handle) {
      // Defaults to applying colliders.
      return loadMesh(handle, true);
   }

   /**
    * @param withColliders aplica {@code MapColliders.applyColliders} aos triângulos;
    *    com {@code false} devolve a malha como está no arquivo.
    */
   public static GlbMesh loadMesh(FileHandle handle, boolean withColliders) {
      // Reads the whole file in little-endian order, which the binary glTF container uses for all
      // header and chunk fields.
      ByteBuffer bin = ByteBuffer.wrap(handle.readBytes())
         .order(ByteOrder.LITTLE_ENDIAN);
      if (bin.getInt(0) != 0x46546C67) { // "glTF"
         throw new IllegalArgumentException("Nao e um .glb: " + handle.path());
      }

      // The 12-byte file header is followed by the JSON chunk header, with its length at byte 12
      // and its type at 16, and then the JSON text from byte 20.
      int jsonLength = bin.getInt(12);
      String json = new String(bin.array(), 20, jsonLength, StandardCharsets.UTF_8);
      JsonValue root = new JsonReader().parse(json);

      // Skips the file header, the JSON chunk header and text, and the BIN chunk header, so
      // accessor offsets are added to this value to reach binary data; with jsonLength 1000 the
      // payload starts at byte 1028.
      int binOffset = 12 + 8 + jsonLength + 8;
      GlbSceneBuilder builder = new GlbSceneBuilder(root, bin, binOffset);

      JsonValue nodes = root.get("nodes");
      // Uses the scene chosen by the root "scene" field, or scene 0 when that field is absent.
      JsonValue scene = root.has("scenes")
         ? root.get("scenes").get(root.getInt("scene", 0)) : null;
      if (scene != null && scene.has("nodes")) {
         for (JsonValue node : scene.get("nodes")) {
            // Each root starts from an identity matrix.
            builder.visitNode(nodes, node.asInt(), new Matrix4());
         }
      } else {
         // Sem cena padrão: começa pelos nós que ninguém referencia como filho.
         boolean[] isChild = new boolean[nodes.size];
         // Marks every node listed as some node's child, so the loop below starts only from roots;
         // a node listed as a child is never started as a root.
         for (JsonValue node : nodes) {
            if (node.has("children")) {
               for (JsonValue child : node.get("children")) isChild[child.asInt()] = true;
            }
         }
         for (int i = 0; i < nodes.size; i++) {
            if (!isChild[i]) builder.visitNode(nodes, i, new Matrix4());
         }
      }

      // Positions are already in world space, and the indices point into this combined vertex
      // array.
      GlbMesh raw = new GlbMesh(builder.positions.toArray(), builder.indices.toArray());
      if (!withColliders) return raw;
      float[] tris = raw.toTriangleVertices();
      float[] rewritten = MapColliders.applyColliders(handle.path(), tris);
      // Identity comparison: the same array instance keeps the indexed mesh as is. Any other array
      // is already flat, one vertex per three floats, so it gets identity indices from dense.
      return rewritten == tris ? raw : new GlbMesh(rewritten, dense(rewritten.length / 3));
   }

   /**
    * Returns 0, 1, ..., count - 1, e.g. [0, 1, 2, 3, 4, 5] for count 6, so every consecutive
    * vertex triple forms one triangle.
    */
   private static int[] dense(int count) {
      int[] out = new int[count];
      for (int i = 0; i < count; i++) out[i] = i;
      return out;
   }

   /**
    * Accumulates world-space geometry while the scene graph is walked; positions and indices grow
    * across every visited node, so one builder serves the whole load.
    */
   private static final class GlbSceneBuilder {
      final JsonValue json;
      final ByteBuffer buffer;
      final int binOffset;
      final FloatArray positions = new FloatArray();
      final IntArray indices = new IntArray();

      GlbSceneBuilder(JsonValue json, ByteBuffer buffer, int binOffset) {
         this.json = json;
         this.buffer = buffer;
         this.binOffset = binOffset;
      }

      /**
       * The local transform comes from an explicit column-major matrix when present, otherwise
       * from translation, rotation and scale with identity defaults.
       */
      void visitNode(JsonValue nodes, int index, Matrix4 parent) {
         JsonValue node = nodes.get(index);
         Matrix4 local = new Matrix4();
         if (node.has("matrix")) {
            local.set(node.get("matrix").asFloatArray());
         } else {
            Vector3 translation = node.has("translation")
               ? toVector3(node.get("translation").asFloatArray()) : new Vector3();
            Vector3 scale = node.has("scale")
               ? toVector3(node.get("scale").asFloatArray()) : new Vector3(1f, 1f, 1f);
            float[] q = node.has("rotation")
               ? node.get("rotation").asFloatArray() : new float[]{0f, 0f, 0f, 1f};
            // The glTF rotation array is x, y, z, w, the same order as the Quaternion constructor.
            Quaternion rotation = new Quaternion(q[0], q[1], q[2], q[3]);
            local.set(translation, rotation, scale);
         }
         // A fresh copy of parent is multiplied, giving parent * local without changing the
         // caller's matrix, which sibling nodes still use.
         Matrix4 world = new Matrix4(parent).mul(local);

         if (node.has("mesh")) {
            addMesh(json.get("meshes").get(node.getInt("mesh")), world);
         }
         if (node.has("children")) {
            for (JsonValue child : node.get("children")) {
               // A node referenced as a child by more than one parent is added once for each path
               // that reaches it.
               visitNode(nodes, child.asInt(), world);
            }
         }
      }

      void addMesh(JsonValue mesh, Matrix4 matrix) {
         for (JsonValue primitive : mesh.get("primitives")) {
            // 4 = TRIANGLES; os outros modos são ignorados.
            if (primitive.getInt("mode", 4) != 4) continue;
            float[] positions = readPositions(primitive.get("attributes").getInt("POSITION"));
            // Index of the first vertex this primitive adds, used to offset its local indices;
            // with 30 floats already stored, base is 10 and local index 2 becomes 12.
            int base = this.positions.size / 3;

            Vector3 vector = new Vector3();
            for (int i = 0; i + 2 < positions.length; i += 3) {
               // Vector3.mul(Matrix4) applies the full affine transform, including translation.
               vector.set(positions[i], positions[i + 1], positions[i + 2]).mul(matrix);
               this.positions.add(vector.x, vector.y, vector.z);
            }

            int vertexCount = positions.length / 3;
            if (primitive.has("indices")) {
               int[] source = readIndices(primitive.getInt("indices"));
               for (int i = 0; i + 2 < source.length; i += 3) {
                  indices.add(base + source[i], base + source[i + 1], base + source[i + 2]);
               }
            } else {
               // Without an index accessor, vertices are taken three at a time as triangles, and a
               // leftover one or two vertices are dropped.
               for (int i = 0; i + 2 < vertexCount; i += 3) {
                  indices.add(base + i, base + i + 1, base + i + 2);
               }
            }
         }
      }

      /**
       * Returns {absolute byte offset, stride}. The offset adds the BIN chunk start, the buffer
       * view's offset and the accessor's own offset, and the stride falls back to the element size
       * when the view has none.
       */
      private int[] bufferRange(JsonValue accessor, int defaultStride) {
         JsonValue view = json.get("bufferViews").get(accessor.getInt("bufferView"));
         int offset = binOffset + view.getInt("byteOffset", 0)
            + accessor.getInt("byteOffset", 0);
         return new int[]{offset, view.getInt("byteStride", defaultStride)};
      }

      float[] readPositions(int accessorIndex) {
         JsonValue accessor = json.get("accessors").get(accessorIndex);
         int count = accessor.getInt("count");
         // Reads count vec3 elements, each three floats 4 bytes apart, stepping between elements
         // by the view's stride.
         int[] range = bufferRange(accessor, 12); // vec3 float32 empacotado
         float[] out = new float[count * 3];
         for (int i = 0; i < count; i++) {
            int at = range[0] + i * range[1];
            out[i * 3] = buffer.getFloat(at);
            out[i * 3 + 1] = buffer.getFloat(at + 4);
            out[i * 3 + 2] = buffer.getFloat(at + 8);
         }
         return out;
      }

      int[] readIndices(int accessorIndex) {
         JsonValue accessor = json.get("accessors").get(accessorIndex);
         int count = accessor.getInt("count");
         int type = accessor.getInt("componentType");
         // Component size from componentType: 5125 is read as 4 bytes, 5123 as 2, and anything
         // else as 1.
         int bytes = type == 5125 ? 4 : type == 5123 ? 2 : 1;
         int[] range = bufferRange(accessor, bytes);
         int[] out = new int[count];
         for (int i = 0; i < count; i++) {
            int at = range[0] + i * range[1];
            // Short and byte values are masked so they read as unsigned.
            out[i] = bytes == 4 ? buffer.getInt(at)
               : bytes == 2 ? (buffer.getShort(at) & 0xFFFF) : (buffer.get(at) & 0xFF);
         }
         return out;
      }

      private static Vector3 toVector3(float[] v) {
         return new Vector3(v[0], v[1], v[2]);
      }
   }
}
