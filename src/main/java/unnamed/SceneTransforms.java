/*
 * Static helpers that read named nodes of a weapon scene: a pivot correction matrix, an offset
 * matrix from six floats, and the laser and muzzle positions in model space. A missing scene or
 * node gives an identity matrix or a false return, so callers can skip placement instead of
 * failing.
 */
package unnamed;

import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import net.mgsx.gltf.scene3d.scene.Scene;

/** Math on weapon scene nodes (pivot, offsets, laser and muzzle points). */
public final class SceneTransforms {

    private SceneTransforms() {
    }

    /** Pivot correction for the gun root from the G_Sub_Pivot node: parent rotation,
     *  inverse local transform, inverse parent rotation. Identity if the node is missing. */
    public static Matrix4 getPivotTransform(Scene scene, Matrix4 out) {
        // Starts as identity so every early return yields no correction.
        out.idt();
        if (scene == null) return out;
        Node pivotNode = scene.modelInstance.getNode("G_Sub_Pivot", true);
        if (pivotNode == null) return out;
        Matrix4 parentMat = new Matrix4();
        // Only the parent's rotation is used; its translation and scale are ignored.
        if (pivotNode.hasParent()) {
            parentMat.set(pivotNode.getParent().globalTransform.getRotation(new Quaternion(), true));
        }
        // Built from the node's local translation and rotation; local scale is ignored.
        Matrix4 localMat = new Matrix4().set(pivotNode.translation, pivotNode.rotation);
        // Undoes the pivot's local transform, viewed in the parent's rotated frame: R × L^-1 ×
        // R^-1.
        return out.set(parentMat).mul(localMat.inv()).mul(parentMat.inv());
    }

    public static Matrix4 buildOffsetMatrix(float[] attachPositions, Matrix4 out) {
        out.idt();

        // Fewer than six values leave identity; extra values are ignored.
        if (attachPositions != null && attachPositions.length >= 6) {
            // Translates first, then rotates about X, Y and Z in degrees, each in the
            // already-rotated frame.
            return out.translate(attachPositions[0], attachPositions[1], attachPositions[2])
                    .rotate(Vector3.X, attachPositions[3])
                    .rotate(Vector3.Y, attachPositions[4])
                    .rotate(Vector3.Z, attachPositions[5]);
        }
        return out;
    }

    /** laser_point position in model space. Returns false if the node is missing. */
    public static boolean getLaserPoint(Scene scene, Vector3 out) {
        // out is untouched when false is returned.
        Node node = scene == null ? null : scene.modelInstance.getNode("laser_point", true);
        if (node == null) return false;
        node.globalTransform.getTranslation(out);
        return true;
    }

    /**
     * Muzzle position in model space: the muzzle_point node (or origin) plus the weapon's
     * offsets scaled by 0.01. Returns false if neither exists.
     */
    public static boolean getMuzzlePoint(Scene scene, WeaponDef weapon, Vector3 out) {
        // Offsets alone are enough: without the node the point starts at the model origin.
        Node node = scene == null ? null : scene.modelInstance.getNode("muzzle_point", true);
        float[] offsets = weapon == null ? null : weapon.attachOffsets;
        if (node == null && offsets == null) return false;
        if (node != null) node.globalTransform.getTranslation(out);
        else out.setZero();
        // Offsets are in hundredths: {10, 0, -5} adds (0.1, 0, -0.05); arrays shorter than three
        // add nothing.
        if (offsets != null && offsets.length >= 3) out.add(offsets[0] * 0.01f, offsets[1] * 0.01f, offsets[2] * 0.01f);
        return true;
    }
}
