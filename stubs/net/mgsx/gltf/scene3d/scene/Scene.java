// Stand-in for the gdx-gltf library's class net.mgsx.gltf.scene3d.scene.Scene (a renderer, not
// rebuilt): one ModelInstance of a SceneModel, handed to the batch as a RenderableProvider.
package net.mgsx.gltf.scene3d.scene;

import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;

public class Scene implements RenderableProvider {
    /** Own nodes, transform and copied materials, so each Scene can be moved and tinted alone. */
    public final ModelInstance modelInstance;

    public Scene(SceneModel sceneModel) {
        modelInstance = new ModelInstance(sceneModel.model);
    }

    @Override
    public void getRenderables(Array<Renderable> renderables, Pool<Renderable> pool) {
        modelInstance.getRenderables(renderables, pool);
    }
}
