// Stand-in for the gdx-gltf library's class net.mgsx.gltf.scene3d.scene.SceneRenderableSorter (a
// renderer helper, not rebuilt): sorts with libGDX's default order.
package net.mgsx.gltf.scene3d.scene;

import com.badlogic.gdx.graphics.g3d.utils.DefaultRenderableSorter;

public class SceneRenderableSorter extends DefaultRenderableSorter {
}
