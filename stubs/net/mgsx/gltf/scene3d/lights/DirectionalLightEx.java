// Stand-in for the gdx-gltf library's class net.mgsx.gltf.scene3d.lights.DirectionalLightEx (a
// renderer light, not rebuilt): a libGDX DirectionalLight with an intensity the stand-in shaders
// do not read.
package net.mgsx.gltf.scene3d.lights;

import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;

public class DirectionalLightEx extends DirectionalLight {
    public float intensity = 1f;
}
