// Stand-in for the gdx-gltf library's class net.mgsx.gltf.scene3d.shaders.PBRShaderProvider (a
// renderer, not rebuilt): hands every renderable on to a PBRShader, which is libGDX's
// DefaultShader reading the glTF base colour.
package net.mgsx.gltf.scene3d.shaders;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.shaders.DepthShader;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.graphics.g3d.utils.DepthShaderProvider;

import net.mgsx.gltf.scene3d.attributes.PBRColorAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute;

public class PBRShaderProvider extends DefaultShaderProvider {
    public PBRShaderProvider(PBRShaderConfig config) {
        super(config);
    }

    public static PBRShaderConfig createDefaultConfig() {
        return new PBRShaderConfig();
    }

    public static DepthShaderProvider createDefaultDepth(int maxBones) {
        DepthShader.Config config = new DepthShader.Config();
        config.numBones = maxBones;
        return new DepthShaderProvider(config);
    }

    public static String getDefaultFragmentShader() {
        return DefaultShader.getDefaultFragmentShader();
    }

    /** The DefaultShader prefix, plus its diffuse flags where the material has a glTF base colour. */
    @Override
    protected Shader createShader(Renderable renderable) {
        String prefix = DefaultShader.createPrefix(renderable, config);
        if (renderable.material.has(PBRTextureAttribute.BaseColorTexture)) {
            prefix += "#define diffuseTextureFlag\n#define diffuseTextureCoord texCoord0\n";
        }
        if (renderable.material.has(PBRColorAttribute.BaseColorFactor)) {
            prefix += "#define diffuseColorFlag\n";
        }
        return createShader(renderable, (PBRShaderConfig) config, prefix);
    }

    protected PBRShader createShader(Renderable renderable, PBRShaderConfig config, String prefix) {
        return new PBRShader(renderable, config, prefix);
    }
}
