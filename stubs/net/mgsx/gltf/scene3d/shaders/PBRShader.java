// Stand-in for the gdx-gltf library's class net.mgsx.gltf.scene3d.shaders.PBRShader (a renderer,
// not rebuilt): libGDX's DefaultShader, fed the glTF base colour texture and factor as its diffuse
// texture and colour. The provider calls init() after construction.
package net.mgsx.gltf.scene3d.shaders;

import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;

import net.mgsx.gltf.scene3d.attributes.PBRColorAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute;

public class PBRShader extends DefaultShader {
    /**
     * DefaultShader only looks up its diffuse uniforms for materials with ColorAttribute.Diffuse
     * or TextureAttribute.Diffuse, so they are registered again under the glTF base colour types.
     */
    public PBRShader(Renderable renderable, PBRShaderConfig config, String prefix) {
        super(renderable, config, prefix);
        register(new Uniform("u_diffuseColor", PBRColorAttribute.BaseColorFactor), new LocalSetter() {
            @Override
            public void set(BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
                shader.set(inputID, ((ColorAttribute) combinedAttributes.get(PBRColorAttribute.BaseColorFactor)).color);
            }
        });
        register(new Uniform("u_diffuseTexture", PBRTextureAttribute.BaseColorTexture), new LocalSetter() {
            @Override
            public void set(BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
                TextureAttribute texture = (TextureAttribute) combinedAttributes.get(PBRTextureAttribute.BaseColorTexture);
                shader.set(inputID, shader.context.textureBinder.bind(texture.textureDescription));
            }
        });
        register(new Uniform("u_diffuseUVTransform", PBRTextureAttribute.BaseColorTexture), new LocalSetter() {
            @Override
            public void set(BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
                TextureAttribute texture = (TextureAttribute) combinedAttributes.get(PBRTextureAttribute.BaseColorTexture);
                shader.set(inputID, texture.offsetU, texture.offsetV, texture.scaleU, texture.scaleV);
            }
        });
    }
}
