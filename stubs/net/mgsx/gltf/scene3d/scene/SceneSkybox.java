// Stand-in for the gdx-gltf library's class net.mgsx.gltf.scene3d.scene.SceneSkybox (a renderer,
// not rebuilt): it only holds the cubemap; the stand-in SceneManager does not draw a sky.
package net.mgsx.gltf.scene3d.scene;

import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.utils.Disposable;

public class SceneSkybox implements Disposable {
    public final Cubemap cubemap;

    public SceneSkybox(Cubemap cubemap) {
        this.cubemap = cubemap;
    }

    /** The cubemap belongs to the caller, so nothing is freed here. */
    @Override
    public void dispose() {
    }
}
