// Stand-in for the gdx-gltf library's class net.mgsx.gltf.scene3d.scene.SceneModel: the libGDX
// Model built from one glTF scene.
package net.mgsx.gltf.scene3d.scene;

import com.badlogic.gdx.graphics.g3d.Model;

public class SceneModel {
    public Model model;
}
