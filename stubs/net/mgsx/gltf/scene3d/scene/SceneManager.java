// Stand-in for the gdx-gltf library's class net.mgsx.gltf.scene3d.scene.SceneManager (a renderer,
// not rebuilt): draws its scenes through a libGDX ModelBatch in one environment. Shadows, glTF
// lights and animations and the skybox are not drawn.
package net.mgsx.gltf.scene3d.scene;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.DepthShaderProvider;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

public class SceneManager implements Disposable {
    private final Array<Scene> scenes = new Array<>();
    private ModelBatch batch;
    private final ModelBatch depthBatch;
    private SceneSkybox skyBox;

    public Camera camera;
    public Environment environment = new Environment();

    public SceneManager(ShaderProvider shaderProvider, DepthShaderProvider depthShaderProvider) {
        batch = new ModelBatch(shaderProvider, new SceneRenderableSorter());
        depthBatch = new ModelBatch(depthShaderProvider);
    }

    public ModelBatch getBatch() {
        return batch;
    }

    /** The previous batch is dropped without disposing, as the new one may share its provider. */
    public void setBatch(ModelBatch batch) {
        this.batch = batch;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setAmbientLight(float lum) {
        environment.set(new ColorAttribute(ColorAttribute.AmbientLight, lum, lum, lum, 1f));
    }

    public void setSkyBox(SceneSkybox skyBox) {
        this.skyBox = skyBox;
    }

    public void addScene(Scene scene) {
        scenes.add(scene);
    }

    public void removeScene(Scene scene) {
        scenes.removeValue(scene, true);
    }

    /** No glTF animation or light is driven by the stand-in, so there is nothing to advance. */
    public void update(float delta) {
    }

    public void render() {
        if (camera == null) return;
        batch.begin(camera);
        for (Scene scene : scenes) batch.render(scene, environment);
        batch.end();
    }

    public void updateViewport(float width, float height) {
        if (camera != null) {
            camera.viewportWidth = width;
            camera.viewportHeight = height;
            camera.update(true);
        }
    }

    /** Disposing the batches disposes their shader providers too. */
    @Override
    public void dispose() {
        batch.dispose();
        depthBatch.dispose();
    }
}
