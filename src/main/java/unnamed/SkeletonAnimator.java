/*
 * Drives a libGDX ModelInstance from the skeleton described by a SkeletonData, sampling one or two
 * AnimationClips each update and writing the resulting poses into the instance's nodes and
 * skinning matrices. The constructor matches skeleton nodes to instance nodes by name and fits a
 * root transform that maps skeleton space onto the model. It also stores per-node offsets so the
 * bind pose reproduces the model's original global transforms. play and its variants swap the two
 * AnimationState slots so the old clip can crossfade into the new one. updateAndApply advances
 * both, and computePose blends them, builds bone matrices parent-first, converts them into node
 * local transforms and refreshes the bone matrices used for skinning.
 */
package unnamed;

import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import java.util.Arrays;
import unnamed.AnimationSet.AnimationClip;
import unnamed.AnimationSet.BoneTrack;

public class SkeletonAnimator {
   public final ModelInstance instance;
   public final SkeletonData data;
   /**
    * Skeleton-to-model root transform found by fitRootTransform; stays identity when fewer than
    * four bind-posed nodes match.
    */
   public final Matrix4 transform = new Matrix4();
   /**
    * Instance node for each skeleton index, or null where getNode found no node with that name;
    * null entries are skipped when writing poses.
    */
   private final Node[] nodes;
   /**
    * Per-node correction chosen so that transform * bindGlobal * offset equals the node's global
    * transform at construction time.
    */
   private final Matrix4[] nodeOffsets;
   /**
    * Skeleton index of the instance node's parent, or -1 when that parent is not a matched
    * skeleton node with a lower index.
    */
   private final int[] parentIndices;
   /**
    * Fixed inverse of the parent's construction-time global transform, used only when
    * parentIndices[i] is -1; identity for a root node.
    */
   private final Matrix4[] parentInverses;
   private final Vector3[] translations;
   private final Vector3[] scales;
   private final Vector3[] fromTranslations;
   private final Vector3[] fromScales;
   private final Quaternion[] rotations;
   private final Quaternion[] fromRotations;
   private final Matrix4[] boneTransforms;
   private final Matrix4[] skinTransforms;
   /**
    * Allocated only for nodes that are the parent of some matched node; computePose refills it
    * with the inverse of that node's current skin transform.
    */
   private final Matrix4[] childInverses;
   private final Matrix4 localPose = new Matrix4();
   private final Matrix4 scratchMatrix = new Matrix4();
   private final Matrix4 scratchMatrix2 = new Matrix4();
   private final Vector3 scratchVector = new Vector3();
   /**
    * Per-node rotations premultiplied onto the bone transform after it is built; null means no
    * override.
    */
   private final Quaternion[] overrideRotations;
   /**
    * Per-node matrices that replace the whole bone transform in skeleton space, so children of the
    * overridden node follow it.
    */
   private final Matrix4[] overrideTransforms;
   public boolean paused;
   /**
    * current is the clip being faded in, and previous is the one fading out; play swaps the two
    * objects instead of allocating new ones.
    */
   private AnimationState current = new AnimationState();
   private AnimationState previous = new AnimationState();
   private float blendTime;
   private float blendDuration;

   public SkeletonAnimator(ModelInstance instance, SkeletonData data) {
      this.instance = instance;
      this.data = data;
      int count = data.nodeCount;
      this.nodes = new Node[count];
      this.nodeOffsets = new Matrix4[count];
      this.parentIndices = new int[count];
      this.parentInverses = new Matrix4[count];
      this.translations = createVectors(count);
      this.scales = createVectors(count);
      this.fromTranslations = createVectors(count);
      this.fromScales = createVectors(count);
      this.rotations = createQuaternions(count);
      this.fromRotations = createQuaternions(count);
      this.boneTransforms = createMatrices(count);
      this.skinTransforms = createMatrices(count);
      this.childInverses = new Matrix4[count];
      this.overrideRotations = new Quaternion[count];
      this.overrideTransforms = new Matrix4[count];
      // Node global transforms must be up to date before they are read below as the target pose.
      instance.calculateTransforms();
      Matrix4[] globals = createMatrices(count);

      int i;
      for(i = 0; i < count; ++i) {
         this.nodes[i] = instance.getNode(data.nodeNames[i], true);
         Matrix4 local = data.localTransforms[i];
         // Bind-pose global per node, taken from the explicit bind matrix if one is present,
         // otherwise composed from the parent's global and the local matrix; this needs every
         // parent index to be lower than its child's index.
         if (data.bindTransforms[i] != null) {
            globals[i].set(data.bindTransforms[i]);
         } else if (data.parentIndices[i] >= 0) {
            globals[i].set(globals[data.parentIndices[i]]).mul(local);
         } else {
            globals[i].set(local);
         }
      }

      this.fitRootTransform(globals);

      for(i = 0; i < count; ++i) {
         if (this.nodes[i] != null) {
            // inv(transform * global) * nodeGlobal, so at bind pose the skin transform computed in
            // computePose equals the node's original global transform exactly.
            this.nodeOffsets[i] = (new Matrix4(this.transform)).mul(globals[i]).inv().mul(this.nodes[i].globalTransform);
            this.parentIndices[i] = -1;
            Node parent = this.nodes[i].getParent();

            int parentIndex;
            // The search covers only lower indices, and it keeps the last match because it does
            // not break out of the loop.
            for(parentIndex = 0; parentIndex < i; ++parentIndex) {
               if (this.nodes[parentIndex] == parent && parent != null) {
                  this.parentIndices[i] = parentIndex;
               }
            }

            // Nodes whose parent is outside the skeleton get a frozen parent inverse; nodes with a
            // skeleton parent instead register that parent so it gets a live childInverses entry.
            if (this.parentIndices[i] < 0) {
               this.parentInverses[i] = parent == null ? new Matrix4() : (new Matrix4(parent.globalTransform)).inv();
            } else if (this.childInverses[this.parentIndices[i]] == null) {
               this.childInverses[this.parentIndices[i]] = new Matrix4();
            }
         }
      }

      // Applies the rest pose straight away, so the instance is posed correctly before the first
      // update.
      this.computePose();
   }

   // Fits an affine transform mapping bind-pose positions onto the model's node positions (least squares).
   private void fitRootTransform(Matrix4[] globals) {
      double[][] ata = new double[4][4];
      double[][] atb = new double[4][3];
      Vector3 source = new Vector3();
      Vector3 target = new Vector3();
      int count = 0;

      // Builds the normal equations AᵀA and AᵀB, where each matched node adds the homogeneous bind
      // position [x, y, z, 1] as a row of A and its model position as a row of B.
      for(int i = 0; i < this.data.nodeCount; ++i) {
         if (this.nodes[i] != null && this.data.bindTransforms[i] != null) {
            globals[i].getTranslation(source);
            this.nodes[i].globalTransform.getTranslation(target);
            double[] input = new double[]{source.x, source.y, source.z, 1.0};
            double[] output = new double[]{target.x, target.y, target.z};

            for(int row = 0; row < 4; ++row) {
               for(int col = 0; col < 4; ++col) {
                  ata[row][col] += input[row] * input[col];
               }

               for(int col = 0; col < 3; ++col) {
                  atb[row][col] += input[row] * output[col];
               }
            }

            ++count;
         }
      }

      this.transform.idt();
      // Four points are the minimum for the 12 unknowns of an affine map; with fewer, the
      // transform stays identity and no normalization happens.
      if (count >= 4) {
         double[][] solution = solveLeastSquares(ata, atb);

         // Solution row r goes into matrix column r, so row 3 becomes the translation; a pure
         // shift by (1, 2, 3) yields identity rows 0 to 2 and val[12..14] = 1, 2, 3.
         for(int col = 0; col < 3; ++col) {
            for(int row = 0; row < 4; ++row) {
               this.transform.val[row * 4 + col] = (float)solution[row][col];
            }
         }

         this.normalizeRootTransform(globals);
      }
   }

   // Turns the fitted affine transform into a uniformly scaled rotation plus an averaged translation.
   private void normalizeRootTransform(Matrix4[] globals) {
      float[] fv = this.transform.val;
      Vector3 x = new Vector3(fv[0], fv[1], fv[2]);
      Vector3 y = new Vector3(fv[4], fv[5], fv[6]);
      Vector3 z = new Vector3(fv[8], fv[9], fv[10]);
      // Uses the mean length of the x and y axes as the uniform scale; for example, axis lengths
      // 2.0 and 2.2 give 2.1, and the z axis length is ignored.
      float scale = (x.len() + y.len()) * 0.5F;
      if (!(scale < 1.0E-9F)) {
         x.nor();
         // Gram-Schmidt step: removes the x component from y, then normalizes it, so the two axes
         // are orthonormal.
         y.mulAdd(x, -y.dot(x)).nor();
         Vector3 accepted = (new Vector3(x)).crs(y);
         // z is rebuilt as x × y, and its sign is flipped to match the fitted z axis so that
         // mirrored fits keep their handedness.
         if (accepted.dot(z) < 0.0F) {
            accepted.scl(-1.0F);
         }

         Matrix4 rigid = new Matrix4();
         float[] val = rigid.val;
         val[0] = x.x * scale;
         val[1] = x.y * scale;
         val[2] = x.z * scale;
         val[4] = y.x * scale;
         val[5] = y.y * scale;
         val[6] = y.z * scale;
         val[8] = accepted.x * scale;
         val[9] = accepted.y * scale;
         val[10] = accepted.z * scale;
         Vector3 world = new Vector3();
         Vector3 node = new Vector3();
         Vector3 translation = new Vector3();
         int count = 0;

         // The translation is the average offset between each node's model position and its bind
         // position under the rotation-and-scale-only matrix.
         for(int i = 0; i < this.data.nodeCount; ++i) {
            if (this.nodes[i] != null && this.data.bindTransforms[i] != null) {
               globals[i].getTranslation(world).mul(rigid);
               this.nodes[i].globalTransform.getTranslation(node);
               translation.add(node.sub(world));
               ++count;
            }
         }

         // count is at least four here, because this method runs only after fitRootTransform found
         // that many matches.
         translation.scl(1.0F / count);
         val[12] = translation.x;
         val[13] = translation.y;
         val[14] = translation.z;
         this.transform.set(rigid);
      }
   }

   // Gauss-Jordan elimination with partial pivoting on the normal equations.
   private static double[][] solveLeastSquares(double[][] ata, double[][] atb) {
      int n = 4;
      int out = 3;
      double[][] m = new double[n][n + out];

      for(int r = 0; r < n; ++r) {
         System.arraycopy(ata[r], 0, m[r], 0, n);
         System.arraycopy(atb[r], 0, m[r], n, out);
      }

      // Reduces the 4×7 augmented matrix to reduced row-echelon form, so the right three columns
      // end up holding the 4×3 solution.
      for(int step = 0; step < n; ++step) {
         int pivot = step;

         int i;
         for(i = step + 1; i < n; ++i) {
            if (Math.abs(m[i][step]) > Math.abs(m[pivot][step])) {
               pivot = i;
            }
         }

         double[] swap = m[step];
         m[step] = m[pivot];
         m[pivot] = swap;
         double diagonal = m[step][step];
         // A pivot below 1e-12 skips that step entirely, leaving the column uneliminated and
         // avoiding a division by almost zero.
         if (!(Math.abs(diagonal) < 1.0E-12)) {
            for(i = 0; i < n + out; ++i) {
               m[step][i] /= diagonal;
            }

            for(i = 0; i < n; ++i) {
               if (i != step) {
                  double factor = m[i][step];

                  for(int col = 0; col < n + out; ++col) {
                     m[i][col] -= factor * m[step][col];
                  }
               }
            }
         }
      }

      double[][] result = new double[n][out];

      for(int row = 0; row < n; ++row) {
         System.arraycopy(m[row], n, result[row], 0, out);
      }

      return result;
   }

   /**
    * The outgoing current state becomes previous so computePose can blend from it; the new clip
    * always starts at time 0.
    */
   public void play(AnimationClip clip, boolean loop, float speed, float fadeDuration) {
      AnimationState recycled = this.previous;
      this.previous = this.current;
      this.current = recycled;
      this.current.animation = clip;
      this.current.time = 0.0F;
      this.current.looping = loop;
      this.current.speed = speed;
      this.blendDuration = fadeDuration;
      this.blendTime = 0.0F;
      // With no fade, the previous clip is dropped at once and the new clip takes full effect.
      if (fadeDuration <= 0.0F) {
         this.previous.animation = null;
      }

   }

   /**
    * time is set after play because play resets it to 0.
    */
   public void playFrom(AnimationClip clip, boolean loop, float speed, float fadeDuration, float time) {
      this.play(clip, loop, speed, fadeDuration);
      this.current.time = time;
   }

   /**
    * Restarts only when a different clip is asked for; the same clip keeps its time, and only its
    * speed is updated.
    */
   public void playIfChanged(AnimationClip clip, boolean loop, float speed, float fadeDuration) {
      if (this.current.animation != clip) {
         this.play(clip, loop, speed, fadeDuration);
      } else {
         this.current.speed = speed;
      }

   }

   public AnimationClip getAnimation() {
      return this.current.animation;
   }

   public float getTime() {
      return this.current.time;
   }

   /**
    * True when no clip is playing, or when a non-looping clip has reached its duration; a looping
    * clip is never complete.
    */
   public boolean isComplete() {
      return this.current.animation == null || !this.current.looping && this.current.time >= this.current.animation.duration;
   }

   public void update(float deltaTime) {
      this.updateAndApply(deltaTime, true);
   }

   /**
    * While paused, time and blend progress stand still, but the pose can still be reapplied, for
    * example after overrides change.
    */
   public void updateAndApply(float deltaTime, boolean apply) {
      if (!this.paused) {
         advanceState(this.current, deltaTime);
         if (this.previous.animation != null) {
            advanceState(this.previous, deltaTime);
            this.blendTime += deltaTime;
            // When the fade window ends, the old clip is released so later poses come from current
            // alone.
            if (this.blendTime >= this.blendDuration) {
               this.previous.animation = null;
            }
         }
      }

      if (apply) {
         this.computePose();
      }

   }

   /**
    * Looping clips wrap by modulo, so time 2.3 on a 2.0 s clip becomes 0.3; non-looping clips
    * clamp at the duration, and a zero-duration loop is not wrapped.
    */
   private static void advanceState(AnimationState state, float deltaTime) {
      if (state.animation != null) {
         state.time += deltaTime * state.speed;
         float duration = state.animation.duration;
         if (state.looping) {
            if (duration > 0.0F) {
               state.time %= duration;
            }
         } else if (state.time > duration) {
            state.time = duration;
         }

      }
   }

   /**
    * Starts every node from the rest pose in SkeletonData and overwrites it only for nodes whose
    * id has a track in the clip.
    */
   private void applyAnimation(AnimationState state, Vector3[] translations, Quaternion[] rotations, Vector3[] scales) {
      for(int i = 0; i < this.data.nodeCount; ++i) {
         translations[i].set(this.data.translations[i]);
         rotations[i].set(this.data.rotations[i]);
         scales[i].set(this.data.scales[i]);
         BoneTrack track = state.animation == null ? null : state.animation.tracks.get(this.data.nodeIds[i]);
         if (track != null) {
            track.samplePosition(state.time, translations[i]);
            track.sampleRotation(state.time, rotations[i]);
            track.sampleScale(state.time, scales[i]);
         }
      }

   }

   private void computePose() {
      this.applyAnimation(this.current, this.translations, this.rotations, this.scales);
      // Blending happens only while a previous clip exists and a positive fade duration was set.
      if (this.previous.animation != null && this.blendDuration > 0.0F) {
         this.applyAnimation(this.previous, this.fromTranslations, this.fromRotations, this.fromScales);
         // Weight of the new clip; for example, 0.1 s into a 0.25 s fade gives alpha 0.4, meaning
         // 60% old pose and 40% new pose.
         float alpha = Math.min(1.0F, this.blendTime / this.blendDuration);

         for(int i = 0; i < this.data.nodeCount; ++i) {
            // lerp and slerp change the from-arrays in place; this is fine because applyAnimation
            // refills them on every call.
            this.translations[i].set(this.fromTranslations[i].lerp(this.translations[i], alpha));
            this.rotations[i].set(this.fromRotations[i].slerp(this.rotations[i], alpha));
            this.scales[i].set(this.fromScales[i].lerp(this.scales[i], alpha));
         }
      }

      // Parents must come before children in data order, so that boneTransforms[parent] is already
      // current when a child reads it.
      for(int i = 0; i < this.data.nodeCount; ++i) {
         this.localPose.set(this.translations[i], this.rotations[i], this.scales[i]);
         int parent = this.data.parentIndices[i];
         if (this.overrideTransforms[i] != null) {
            this.boneTransforms[i].set(this.overrideTransforms[i]);
         } else if (parent >= 0) {
            this.boneTransforms[i].set(this.boneTransforms[parent]).mul(this.localPose);
         } else {
            this.boneTransforms[i].set(this.localPose);
         }

         // The override rotation is premultiplied, so it rotates about the skeleton-space axes;
         // the bone's translation is saved and then restored, so only orientation changes.
         if (this.overrideRotations[i] != null) {
            this.boneTransforms[i].getTranslation(this.scratchVector);
            this.boneTransforms[i].mulLeft(this.scratchMatrix2.set(this.overrideRotations[i])).setTranslation(this.scratchVector);
         }

         Node node = this.nodes[i];
         if (node != null) {
            // Moves the bone into model space through the fitted root transform and the bind
            // correction.
            this.skinTransforms[i].set(this.transform).mul(this.boneTransforms[i]).mul(this.nodeOffsets[i]);
            if (this.childInverses[i] != null) {
               this.childInverses[i].set(this.skinTransforms[i]).inv();
            }

            // Divides out the parent's skin transform, so the node's local transform reproduces
            // the skinned global once the hierarchy is recomputed.
            Matrix4 inverse = this.parentIndices[i] >= 0 ? this.childInverses[this.parentIndices[i]] : this.parentInverses[i];
            node.localTransform.set(inverse).mul(this.skinTransforms[i]);
            node.isAnimated = true;
         }
      }

      // Recomputes global transforms and skinning matrices from the local transforms written
      // above.
      updateSkinning(this.instance);
   }

   /**
    * The first pass must finish updating every global transform before the second pass reads them
    * into bone matrices.
    */
   public static void updateSkinning(ModelInstance instance) {
      int i = 0;

      for(int n = instance.nodes.size; i < n; ++i) {
         instance.nodes.get(i).calculateTransforms(true);
      }

      i = 0;

      for(int n = instance.nodes.size; i < n; ++i) {
         updateBoneTransforms(instance.nodes.get(i));
      }

   }

   private static void updateBoneTransforms(Node node) {
      int i = 0;

      for(int n = node.parts.size; i < n; ++i) {
         NodePart part = node.parts.get(i);
         // Parts are updated only when the inverse bind map and the bones array have the same
         // length, so the arrays line up index by index.
         if (part.enabled && part.invBoneBindTransforms != null && part.bones != null && part.invBoneBindTransforms.size == part.bones.length) {
            int k = 0;

            for(int l = part.invBoneBindTransforms.size; k < l; ++k) {
               part.bones[k].set(part.invBoneBindTransforms.keys[k].globalTransform).mul(part.invBoneBindTransforms.values[k]);
            }
         }
      }

      i = 0;

      for(int n = node.getChildCount(); i < n; ++i) {
         updateBoneTransforms(node.getChild(i));
      }

   }

   /**
    * Computes a skeleton-space transform for any clip and time without touching the animator's
    * state. The string is looked up among node ids, and null is returned if it is not found. For a
    * chain root→A→B, out becomes L_B, then L_A·L_B, then L_root·L_A·L_B. The root fit, overrides
    * and blending are not applied.
    */
   public Matrix4 getNodeTransform(AnimationClip clip, float time, String nodeName, Matrix4 out) {
      int nodeIndex = this.data.indexOf(nodeName);
      if (nodeIndex < 0) {
         return null;
      } else {
         out.idt();
         Vector3 translation = new Vector3();
         Vector3 scale = new Vector3();
         Quaternion rotation = new Quaternion();
         Matrix4 local = new Matrix4();

         for(int index = nodeIndex; index >= 0; index = this.data.parentIndices[index]) {
            translation.set(this.data.translations[index]);
            rotation.set(this.data.rotations[index]);
            scale.set(this.data.scales[index]);
            BoneTrack track = clip == null ? null : clip.tracks.get(this.data.nodeIds[index]);
            if (track != null) {
               track.samplePosition(time, translation);
               track.sampleRotation(time, rotation);
               track.sampleScale(time, scale);
            }

            out.mulLeft(local.set(translation, rotation, scale));
         }

         return out;
      }
   }

   /**
    * An angle of 0 removes the override; otherwise the node's quaternion is allocated once and
    * reused afterwards. Unknown ids are ignored.
    */
   public void setOverrideRotation(String nodeName, Vector3 axis, float degrees) {
      int index = this.data.indexOf(nodeName);
      if (index >= 0) {
         if (degrees == 0.0F) {
            this.overrideRotations[index] = null;
         } else {
            Quaternion rotation;
            if (this.overrideRotations[index] == null) {
               rotation = this.overrideRotations[index] = new Quaternion();
            } else {
               rotation = this.overrideRotations[index];
            }

            rotation.set(axis, degrees);
         }

      }
   }

   /**
    * Copies the matrix into a matrix this animator owns, so the caller may reuse its own; null
    * clears the override. Takes effect on the next computePose.
    */
   public void setOverrideTransform(int nodeIndex, Matrix4 matrix) {
      if (matrix == null) {
         this.overrideTransforms[nodeIndex] = null;
      } else {
         Matrix4 carried;
         if (this.overrideTransforms[nodeIndex] == null) {
            carried = this.overrideTransforms[nodeIndex] = new Matrix4();
         } else {
            carried = this.overrideTransforms[nodeIndex];
         }

         carried.set(matrix);
      }

   }

   /**
    * Resets only the transform overrides; rotation overrides remain until they are set back to
    * angle 0.
    */
   public void clearOverrides() {
      Arrays.fill(this.overrideTransforms, null);
   }

   public void refresh() {
      this.computePose();
   }

   /**
    * Returns the live internal matrix, which every computePose overwrites; copy it if the value
    * must persist.
    */
   public Matrix4 getBoneTransform(int nodeIndex) {
      return this.boneTransforms[nodeIndex];
   }

   public Matrix4 getBoneTransformByName(String nodeName) {
      int nodeIndex = this.data.indexOf(nodeName);
      return nodeIndex < 0 ? null : this.boneTransforms[nodeIndex];
   }

   private static Vector3[] createVectors(int count) {
      Vector3[] result = new Vector3[count];

      for(int i = 0; i < count; ++i) {
         result[i] = new Vector3();
      }

      return result;
   }

   private static Quaternion[] createQuaternions(int count) {
      Quaternion[] result = new Quaternion[count];

      for(int i = 0; i < count; ++i) {
         result[i] = new Quaternion();
      }

      return result;
   }

   private static Matrix4[] createMatrices(int count) {
      Matrix4[] result = new Matrix4[count];

      for(int i = 0; i < count; ++i) {
         result[i] = new Matrix4();
      }

      return result;
   }

   /**
    * Playback cursor for one slot; time is in clip seconds and is scaled by speed as it advances.
    */
   private static class AnimationState {
      AnimationClip animation;
      float time;
      float speed = 1.0F;
      boolean looping;
   }
}
