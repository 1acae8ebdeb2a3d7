// Stand-in for the gdx-gltf library's class net.mgsx.gltf.scene3d.shaders.PBRShader (a renderer,
// not rebuilt): libGDX's DefaultShader, fed the glTF base colour texture and factor as its diffuse
// texture and colour. The provider calls init() after construction.
package net.mgsx.gltf.scene3d.shaders;

import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;

import net.mgsx.gltf.scene3d.attributes.PBRColorAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute;

public class PBRShader extends DefaultShader {
    private final TextureAttribute diffuseTexture = new TextureAttribute(TextureAttribute.Diffuse);
    private final ColorAttribute diffuseColor = new ColorAttribute(ColorAttribute.Diffuse);

    public PBRShader(Renderable renderable, PBRShaderConfig config, String prefix) {
        super(renderable, config, prefix);
    }

    @Override
    public void render(Renderable renderable, Attributes combinedAttributes) {
        TextureAttribute baseTexture = (TextureAttribute) combinedAttributes.get(PBRTextureAttribute.BaseColorTexture);
        if (baseTexture != null) {
            diffuseTexture.textureDescription.set(baseTexture.textureDescription);
            diffuseTexture.offsetU = baseTexture.offsetU;
            diffuseTexture.offsetV = baseTexture.offsetV;
            diffuseTexture.scaleU = baseTexture.scaleU;
            diffuseTexture.scaleV = baseTexture.scaleV;
            combinedAttributes.set(diffuseTexture);
        }
        ColorAttribute baseColor = (ColorAttribute) combinedAttributes.get(PBRColorAttribute.BaseColorFactor);
        if (baseColor != null) {
            diffuseColor.color.set(baseColor.color);
            combinedAttributes.set(diffuseColor);
        }
        super.render(renderable, combinedAttributes);
    }
}
