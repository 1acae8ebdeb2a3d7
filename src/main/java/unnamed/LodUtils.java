/*
 * Switches which node parts of a glTF scene are drawn by setting NodePart.enabled:
 * disableNonBaseLods hides every lod_ node except lod_0, while LodSelector gathers the parts of
 * lod_0 to lod_2 and shows exactly one level per updateLod call, choosing it from a scale-adjusted
 * distance with hysteresis and falling back to a finer level when a level has no parts.
 */
package unnamed;

import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.utils.Array;

import net.mgsx.gltf.scene3d.scene.Scene;

/** Distance-based level-of-detail for scenes whose nodes are named lod_0/lod_1/lod_2; switching toggles NodePart.enabled. */
public final class LodUtils {

    /** Effective distance above which level 1 is used. */
    public static final float LOD1_DISTANCE = 5f;
    /** Effective distance above which level 2 is used. */
    public static final float LOD2_DISTANCE = 10f;

    private LodUtils() {
    }

    /**
     * Hides every LOD node except lod_0.
     */
    public static void disableNonBaseLods(Scene scene) {
        for (Node node : scene.modelInstance.nodes) {
            // Matches any id starting with lod_, including longer ids that LodSelector does not
            // collect.
            if (node.id.startsWith("lod_") && !node.id.equals("lod_0")) {
                for (NodePart part : node.parts) part.enabled = false;
            }
        }
    }

    /** Per-scene LOD switcher, holds the parts of all LOD levels. */
    public static final class LodSelector {
        private final Array<NodePart>[] lodParts;
        /**
         * -1 means no level is shown yet, so the first showLevel always applies and hysteresis is
         * skipped until then.
         */
        private int currentLevel = -1;

        public LodSelector(Scene scene) {
            lodParts = new Array[3];
            for (int i = 0; i < 3; i++) lodParts[i] = new Array<>();
            for (Node node : scene.modelInstance.nodes) {
                // only nodes named exactly "lod_N"
                if (node.id.startsWith("lod_") && node.id.length() == 5) {
                    // The fifth character minus '0' gives the digit, so lod_2 gives 2; other
                    // characters fall outside 0 to 2 and are skipped.
                    int level = node.id.charAt(4) - '0';
                    if (level >= 0 && level < 3) lodParts[level].addAll(node.parts);
                }
            }
            showLevel(0);
        }

        /**
         * Selects the level for the given distance and object scale.
         */
        public void updateLod(float distance, float scale) {
            // scales below 54 shrink the effective distance
            float effective = distance * Math.min(1f, scale / 54f);
            // Example: distance 12 at scale 27 gives an effective 6, so level 1. With hysteresis,
            // at level 1 an effective 10.3 would pick level 2, but it lies within 0.5 of
            // LOD2_DISTANCE, so level 1 stays.
            int level = effective > LOD2_DISTANCE ? 2 : (effective > LOD1_DISTANCE ? 1 : 0);
            // Hysteresis: keep the current level while within 0.5 of the
            // threshold between the two levels.
            if (currentLevel >= 0 && level != currentLevel
                && Math.abs(effective - (Math.max(level, currentLevel) == 2 ? LOD2_DISTANCE : LOD1_DISTANCE)) < 0.5f) level = currentLevel;
            showLevel(level);
        }

        private void showLevel(int level) {
            // fall back to the next finer level that has parts
            while (level > 0 && lodParts[level].isEmpty()) level--;
            if (level == currentLevel) return;
            currentLevel = level;
            for (int i = 0; i < 3; i++) {
                boolean visible = i == level;
                // Every part of every level is written, so exactly one level ends up enabled.
                for (int j = 0, n = lodParts[i].size; j < n; j++) lodParts[i].get(j).enabled = visible;
            }
        }
    }
}
