// Stand-in for the gdx-gltf library's class net.mgsx.gltf.scene3d.scene.SceneAsset: what the
// stand-in GLBLoader returns.
package net.mgsx.gltf.scene3d.scene;

import com.badlogic.gdx.utils.Disposable;

import net.mgsx.gltf.data.GLTF;

public class SceneAsset implements Disposable {
    public SceneModel scene;
    /** The glTF JSON model, kept only when the loader is asked for it. */
    public GLTF data;

    /** The model owns its meshes and textures, so they are freed with it. */
    @Override
    public void dispose() {
        scene.model.dispose();
    }
}
