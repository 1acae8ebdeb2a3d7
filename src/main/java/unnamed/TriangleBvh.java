/*
 * Builds a bounding-volume hierarchy over a triangle soup and answers ray and segment queries
 * against it. The constructor computes triangle centroids and splits ranges recursively at the
 * median centroid along the longest box axis. It then copies the triangles into tree order, so
 * each leaf owns a contiguous run. Queries walk the tree with an explicit stack and skip nodes
 * whose box the ray misses or enters beyond the current nearest hit. Leaf triangles are tested
 * with Moller-Trumbore, and raycast, raycastNormal and hasLineOfSight all share this traversal.
 */
package unnamed;

/**
 * BVH (árvore de volumes envolventes) sobre triângulos, em arrays planos pra
 * não alocar objeto nenhum no caminho quente.
 *
 * <p>Raio sem {@code culled} aceita acerto nas duas faces.
 */
public final class TriangleBvh {

   /**
    * Ranges of four or fewer triangles become leaves.
    */
   private static final int LEAF_SIZE = 4;

   private final float[] triangles;     // 9 floats por triângulo, na ordem da árvore
   private final float[] bounds;        // minX,minY,minZ,maxX,maxY,maxZ por nó
   private final int[] nodes;           // right (-1 = folha; o esquerdo é node + 1), start, count
   /**
    * Next free node slot during construction.
    */
   private int nodeCount;

   public TriangleBvh(GlbMesh mesh) {
      this(mesh.toTriangleVertices());
   }

   public TriangleBvh(float[] triangles) {
      // Trailing floats that do not make a full nine-float triangle are ignored.
      int count = triangles.length / 9;
      int[] order = new int[count];
      float[] centroids = new float[count * 3];
      for (int t = 0; t < count; t++) {
         order[t] = t;
         for (int a = 0; a < 3; a++) {
            // The centroid is the mean of the three vertices on axis a.
            centroids[t * 3 + a] = (triangles[t * 9 + a]
               + triangles[t * 9 + 3 + a] + triangles[t * 9 + 6 + a]) / 3f;
         }
      }
      // Median splits always leave both halves non-empty, so a tree over count triangles has at
      // most 2 * count - 1 nodes; Math.max keeps a root slot when there are no triangles.
      int maxNodes = Math.max(1, 2 * count);
      this.bounds = new float[maxNodes * 6];
      this.nodes = new int[maxNodes * 3];
      // Only permutes order; the source triangle array is not modified.
      buildNode(triangles, centroids, order, 0, count);

      // Reordena os triângulos na ordem final da árvore: cada folha vira um
      // trecho contíguo, travessia com memória sequencial.
      this.triangles = new float[count * 9];
      for (int t = 0; t < count; t++) {
         // Position t in tree order takes triangle order[t], which is the order the node
         // start/count ranges refer to.
         System.arraycopy(triangles, order[t] * 9, this.triangles, t * 9, 9);
      }
   }

   public int triangleCount() {
      return triangles.length / 9;
   }

   private int buildNode(float[] source, float[] centroids, int[] order, int start, int count) {
      // Preorder numbering: this node takes its slot before any of its children.
      int node = nodeCount++;
      float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
      float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
      for (int i = start; i < start + count; i++) {
         int t = order[i] * 9;
         for (int v = 0; v < 9; v += 3) {
            minX = Math.min(minX, source[t + v]);
            minY = Math.min(minY, source[t + v + 1]);
            minZ = Math.min(minZ, source[t + v + 2]);
            maxX = Math.max(maxX, source[t + v]);
            maxY = Math.max(maxY, source[t + v + 1]);
            maxZ = Math.max(maxZ, source[t + v + 2]);
         }
      }
      int b = node * 6;
      bounds[b] = minX; bounds[b + 1] = minY; bounds[b + 2] = minZ;
      bounds[b + 3] = maxX; bounds[b + 4] = maxY; bounds[b + 5] = maxZ;
      nodes[node * 3 + 1] = start;
      nodes[node * 3 + 2] = count;

      // Leaves keep -1 in the right-child slot, which is the leaf test used during traversal.
      if (count <= LEAF_SIZE) {
         nodes[node * 3] = -1;
         return node;
      }

      float dx = maxX - minX;
      float dy = maxY - minY;
      float dz = maxZ - minZ;
      // Splits along the longest extent of the node box, with ties preferring x, then y; extents
      // 4, 9, 9 choose y.
      int axis = dx >= dy && dx >= dz ? 0 : (dy >= dz ? 1 : 2);
      // The left half gets count / 2 triangles, e.g. count 11 gives 5 left and 6 right.
      int split = start + count / 2;
      partition(centroids, order, start, start + count - 1, split, axis);

      // O filho esquerdo é sempre criado logo após o nó (node + 1); só o direito é guardado.
      buildNode(source, centroids, order, start, split - start);
      // The right child is built after the whole left subtree, so its index is only known now and
      // is stored in the parent's slot.
      int right = buildNode(source, centroids, order, split, start + count - split);
      nodes[node * 3] = right;
      return node;
   }

   /** Rearranja {@code order[lo..hi]} até a posição {@code target} bater com o
    * corte por mediana no eixo; metade pra cada lado nunca é vazia. */
   private static void partition(float[] centroids, int[] order, int lo, int hi, int target, int axis) {
      // Quickselect with a Hoare-style partition: each pass narrows [lo, hi] to the side holding
      // target. It stops once target lies between the crossed indices; entries before target are
      // then no greater on this axis, and entries after it no smaller.
      while (hi > lo) {
         // The pivot is the middle entry's centroid on the split axis; the unsigned shift averages
         // lo and hi without int overflow.
         float pivot = centroids[order[(lo + hi) >>> 1] * 3 + axis];
         int i = lo, j = hi;
         while (i <= j) {
            while (centroids[order[i] * 3 + axis] < pivot) i++;
            while (centroids[order[j] * 3 + axis] > pivot) j--;
            if (i <= j) {
               int swap = order[i]; order[i] = order[j]; order[j] = swap;
               i++; j--;
            }
         }
         // Narrows to whichever side still holds target; if target sits strictly between j and i,
         // its entries equal the pivot and are already in place.
         if (target <= j) hi = j;
         else if (target >= i) lo = i;
         else return;
      }
   }

   /**
    * Menor distância de acerto dentro do alcance, ou {@code maxT} se o raio
    * não acerta nada.
    */
   public float raycast(float ox, float oy, float oz, float dx, float dy, float dz, float maxT) {
      return raycastCulled(ox, oy, oz, dx, dy, dz, maxT, false);
   }

   /** {@code culled = true}: só acerta face voltada pra origem do raio. */
   public float raycastCulled(float ox, float oy, float oz, float dx, float dy, float dz,
                              float maxT, boolean culled) {
      // Starts at maxT, so only hits nearer than the range count, and the box test prunes with the
      // shrinking nearest distance.
      float closest = maxT;
      // Reciprocals are computed once, so boxHit multiplies instead of dividing for every node.
      float idx = 1f / dx, idy = 1f / dy, idz = 1f / dz;
      int[] stack = new int[64];
      int top = 0;
      // Traversal begins at the root, node 0.
      stack[top++] = 0;
      while (top > 0) {
         int node = stack[--top];
         if (!boxHit(node, ox, oy, oz, idx, idy, idz, closest)) continue;
         int right = nodes[node * 3];
         if (right < 0) {
            int start = nodes[node * 3 + 1];
            int end = start + nodes[node * 3 + 2];
            for (int t = start; t < end; t++) {
               float hit = triangleHit(t * 9, ox, oy, oz, dx, dy, dz, culled);
               // Negative results, meaning no hit or a hit behind the origin, are rejected.
               if (hit >= 0f && hit < closest) closest = hit;
            }
         } else if (top + 2 <= stack.length) {
            stack[top++] = right;
            stack[top++] = node + 1;
         }
      }
      return closest;
   }

   /**
    * Menor distância de acerto e a normal desse triângulo, na
    * mesma travessia de {@link #raycast}.
    *
    * @param outNormal três floats (nx ny nz), ou null pra não guardar.
    * @return distância do acerto mais próximo, ou {@code maxT} sem acerto.
    */
   public float raycastNormal(float ox, float oy, float oz, float dx, float dy, float dz,
                              float maxT, float[] outNormal) {
      float closest = maxT;
      // Tree-order index of the nearest triangle, or -1 while nothing has been hit.
      int hit = -1;
      float idx = 1f / dx, idy = 1f / dy, idz = 1f / dz;
      int[] stack = new int[64];
      int top = 0;
      stack[top++] = 0;
      while (top > 0) {
         int node = stack[--top];
         if (!boxHit(node, ox, oy, oz, idx, idy, idz, closest)) continue;
         int right = nodes[node * 3];
         if (right < 0) {
            int start = nodes[node * 3 + 1];
            int end = start + nodes[node * 3 + 2];
            for (int t = start; t < end; t++) {
               // Always two-sided here.
               float d = triangleHit(t * 9, ox, oy, oz, dx, dy, dz, false);
               if (d >= 0f && d < closest) {
                  closest = d;
                  hit = t;
               }
            }
         } else if (top + 2 <= stack.length) {
            stack[top++] = right;
            stack[top++] = node + 1;
         }
      }
      // The normal is the normalized cross product of edges v1 - v0 and v2 - v0, so its sign
      // follows the vertex winding, not the ray direction.
      if (hit >= 0 && outNormal != null) {
         int b = hit * 9;
         float e1x = triangles[b + 3] - triangles[b], e1y = triangles[b + 4] - triangles[b + 1],
            e1z = triangles[b + 5] - triangles[b + 2];
         float e2x = triangles[b + 6] - triangles[b], e2y = triangles[b + 7] - triangles[b + 1],
            e2z = triangles[b + 8] - triangles[b + 2];
         float nx = e1y * e2z - e1z * e2y;
         float ny = e1z * e2x - e1x * e2z;
         float nz = e1x * e2y - e1y * e2x;
         float n = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
         if (n > 1e-12f) { // triângulo degenerado deixa outNormal intacto
            outNormal[0] = nx / n;
            outNormal[1] = ny / n;
            outNormal[2] = nz / n;
         }
      }
      return closest;
   }

   /** {@code true} se nenhuma superfície bloqueia o segmento de (ox,oy,oz) a (tx,ty,tz). */
   public boolean hasLineOfSight(float ox, float oy, float oz, float tx, float ty, float tz) {
      return hasLineOfSight(ox, oy, oz, tx, ty, tz, false);
   }

   /**
    * {@code culled = true}: só faces voltadas pra origem bloqueiam; o verso
    * de uma face não conta como obstáculo.
    */
   public boolean hasLineOfSight(float ox, float oy, float oz, float tx, float ty, float tz,
                                 boolean culled) {
      // The direction is normalized, so the returned hit distance is in world units and comparable
      // with length.
      float dx = tx - ox, dy = ty - oy, dz = tz - oz;
      float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
      // Endpoints closer than 1e-4 count as visible without a query.
      if (length < 1e-4f) return true;
      // With the range set to length, raycastCulled returns length when nothing is nearer, so only
      // a hit strictly before the target blocks the view.
      return raycastCulled(ox, oy, oz, dx / length, dy / length, dz / length, length, culled)
         >= length;
   }

   /**
    * Slab test: intersects the ray's parameter intervals between each axis's pair of planes. The
    * box counts as hit when the combined interval is non-empty, ends at or after the origin and
    * starts no later than maxT; origin x 0, direction x 1 and a box from x 2 to 5 give [2, 5] on
    * that axis.
    */
   private boolean boxHit(int node, float ox, float oy, float oz,
                          float idx, float idy, float idz, float maxT) {
      int b = node * 6;
      float t1 = (bounds[b] - ox) * idx;
      float t2 = (bounds[b + 3] - ox) * idx;
      // NaN only when the direction is zero on this axis and the origin lies on a slab plane.
      if (Float.isNaN(t1) || Float.isNaN(t2)) { t1 = Float.NEGATIVE_INFINITY; t2 = Float.POSITIVE_INFINITY; }
      float enter = Math.min(t1, t2);
      float exit = Math.max(t1, t2);
      t1 = (bounds[b + 1] - oy) * idy;
      t2 = (bounds[b + 4] - oy) * idy;
      if (Float.isNaN(t1) || Float.isNaN(t2)) { t1 = Float.NEGATIVE_INFINITY; t2 = Float.POSITIVE_INFINITY; }
      enter = Math.max(enter, Math.min(t1, t2));
      exit = Math.min(exit, Math.max(t1, t2));
      t1 = (bounds[b + 2] - oz) * idz;
      t2 = (bounds[b + 5] - oz) * idz;
      if (Float.isNaN(t1) || Float.isNaN(t2)) { t1 = Float.NEGATIVE_INFINITY; t2 = Float.POSITIVE_INFINITY; }
      enter = Math.max(enter, Math.min(t1, t2));
      exit = Math.min(exit, Math.max(t1, t2));
      return exit >= Math.max(enter, 0f) && enter <= maxT;
   }

   /** Moller-Trumbore: parâmetro de distância do acerto, ou -1 sem acerto ou com
    * raio paralelo ao plano. Acerto atrás da origem sai com distância negativa. */
   private float triangleHit(int t, float ox, float oy, float oz,
                             float dx, float dy, float dz, boolean culled) {
      float e1x = triangles[t + 3] - triangles[t];
      float e1y = triangles[t + 4] - triangles[t + 1];
      float e1z = triangles[t + 5] - triangles[t + 2];
      float e2x = triangles[t + 6] - triangles[t];
      float e2y = triangles[t + 7] - triangles[t + 1];
      float e2z = triangles[t + 8] - triangles[t + 2];

      // h = d x e2; its dot product with e1 is the determinant, which is near zero when the ray
      // runs parallel to the triangle plane.
      float hx = dy * e2z - dz * e2y;
      float hy = dz * e2x - dx * e2z;
      float hz = dx * e2y - dy * e2x;
      float denominator = e1x * hx + e1y * hy + e1z * hz;
      // culled: só det positivo (face cuja normal aponta pra origem do raio) conta.
      if (culled ? denominator < 1e-9f : Math.abs(denominator) < 1e-9f) return -1f;
      // Reached only when the determinant has passed the 1e-9 threshold, so the reciprocal is
      // finite.
      float invDet = 1f / denominator;

      float sx = ox - triangles[t];
      float sy = oy - triangles[t + 1];
      float sz = oz - triangles[t + 2];
      // u is the barycentric weight of the second vertex; outside [0, 1] the hit lies off the
      // triangle.
      float u = (sx * hx + sy * hy + sz * hz) * invDet;
      if (u < 0f || u > 1f) return -1f;

      float qx = sy * e1z - sz * e1y;
      float qy = sz * e1x - sx * e1z;
      float qz = sx * e1y - sy * e1x;
      // v is the weight of the third vertex; u + v above 1 puts the point beyond the far edge.
      float v = (dx * qx + dy * qy + dz * qz) * invDet;
      if (v < 0f || u + v > 1f) return -1f;

      // Distance along the direction, measured in units of its length; it can be negative, which
      // callers reject.
      return (e2x * qx + e2y * qy + e2z * qz) * invDet;
   }
}
