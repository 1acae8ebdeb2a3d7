// Stand-in for the gdx-gltf library's class net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute
// (a renderer attribute, not rebuilt): the texture types this project uses, registered with
// libGDX's TextureAttribute.
package net.mgsx.gltf.scene3d.attributes;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;

public class PBRTextureAttribute extends TextureAttribute {
    public static final long BaseColorTexture = register("diffuseTexture_PBR");
    public static final long BRDFLUTTexture = register("brdfLUTSampler");

    static {
        Mask |= BaseColorTexture | BRDFLUTTexture;
    }

    public PBRTextureAttribute(long type, Texture texture) {
        super(type, texture);
    }

    public PBRTextureAttribute(PBRTextureAttribute copyFrom) {
        super(copyFrom);
    }

    @Override
    public Attribute copy() {
        return new PBRTextureAttribute(this);
    }
}
