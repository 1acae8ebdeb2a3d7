// Stand-in for the gdx-gltf library's class net.mgsx.gltf.scene3d.shaders.PBRShaderConfig (a
// renderer setting, not rebuilt): libGDX's DefaultShader.Config plus the sRGB mode, which the
// stand-in shader does not read.
package net.mgsx.gltf.scene3d.shaders;

import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;

public class PBRShaderConfig extends DefaultShader.Config {
    public enum SRGB {NONE, FAST, ACCURATE}

    public SRGB manualSRGB = SRGB.ACCURATE;
}
