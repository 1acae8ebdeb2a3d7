/*
 * Loads and caches skeleton descriptions stored as JSON next to models, and parses each
 * description into parallel per-node arrays indexed by file order. Every node keeps its id, name,
 * parent index, local matrix and optional bind matrix. The local matrix is also split into
 * translation, rotation and scale to form the rest pose. Static lookups are synchronized and can
 * be redirected to another path.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;

public class SkeletonData {
   public final int nodeCount;
   public final String[] nodeIds;
   public final String[] nodeNames;
   public final int[] parentIndices;
   public final Matrix4[] localTransforms;
   public final Matrix4[] bindTransforms;
   public final Vector3[] translations;
   public final Vector3[] scales;
   public final Quaternion[] rotations;
   private final ObjectMap<String, Integer> idToIndex = new ObjectMap<>();
   /**
    * Keyed by the requested model path; a missing file is cached as null, so later loads return
    * null without checking the disk again.
    */
   private static final ObjectMap<String, SkeletonData> cache = new ObjectMap<>();
   private static final ObjectMap<String, String> pathOverrides = new ObjectMap<>();

   /**
    * Evicts the cached entry so the next load reads from the new target; a null path, or one
    * redirected to itself, is ignored.
    */
   public static synchronized void overridePath(String originalPath, String targetPath) {
      if (originalPath != null && targetPath != null && !originalPath.equals(targetPath)) {
         pathOverrides.put(originalPath, targetPath);
         cache.remove(originalPath);
      }
   }

   public static synchronized SkeletonData load(String modelPath) {
      if (cache.containsKey(modelPath)) {
         return cache.get(modelPath);
      } else {
         // Only a trailing .glb is swapped, so "models/a.glb" reads "models/a.skel.json", and
         // other paths are used unchanged.
         String path = pathOverrides.get(modelPath, modelPath).replaceAll("\\.glb$", ".skel.json");
         FileHandle file = Gdx.files.internal(path);
         SkeletonData data = file.exists() ? new SkeletonData(new JsonReader().parse(file)) : null;
         cache.put(modelPath, data);
         return data;
      }
   }

   /**
    * Expects a "nodes" array; each entry needs id, name, parent (−1 for a root) and a 16-float
    * local matrix, and may carry a bind matrix.
    */
   public SkeletonData(JsonValue json) {
      JsonValue nodes = json.get("nodes");
      this.nodeCount = nodes.size;
      this.nodeIds = new String[this.nodeCount];
      this.nodeNames = new String[this.nodeCount];
      this.parentIndices = new int[this.nodeCount];
      this.localTransforms = new Matrix4[this.nodeCount];
      this.bindTransforms = new Matrix4[this.nodeCount];
      this.translations = new Vector3[this.nodeCount];
      this.scales = new Vector3[this.nodeCount];
      this.rotations = new Quaternion[this.nodeCount];
      int index = 0;

      JsonValue node;
      for(node = nodes.child; node != null; node = node.next) {
         this.nodeIds[index] = node.getString("id");
         this.nodeNames[index] = node.getString("name");
         this.parentIndices[index] = node.getInt("parent");
         this.localTransforms[index] = toMatrix4(node.get("local").asFloatArray());
         if (node.has("bind")) {
            this.bindTransforms[index] = toMatrix4(node.get("bind").asFloatArray());
         }

         this.translations[index] = this.localTransforms[index].getTranslation(new Vector3());
         // The decomposition gives the rest pose that the animator uses for nodes a clip does not
         // animate.
         this.rotations[index] = this.localTransforms[index].getRotation(new Quaternion(), true);
         this.scales[index] = this.localTransforms[index].getScale(new Vector3());
         // If two nodes share an id, the later index wins the lookup.
         this.idToIndex.put(this.nodeIds[index], index);
         ++index;
      }

   }

   /**
    * Returns −1 for unknown ids; callers check this before indexing.
    */
   public int indexOf(String nodeId) {
      return this.idToIndex.get(nodeId, -1);
   }

   // Converts a row-major float array into libGDX's column-major matrix layout.
   private static Matrix4 toMatrix4(float[] values) {
      Matrix4 matrix = new Matrix4();

      // Transposes the array, so values[3] (row 0, column 3) lands in val[12], the x translation.
      for(int row = 0; row < 4; ++row) {
         for(int col = 0; col < 4; ++col) {
            matrix.val[col * 4 + row] = values[row * 4 + col];
         }
      }

      return matrix;
   }
}
