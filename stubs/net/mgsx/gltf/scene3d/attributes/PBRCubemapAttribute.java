// Stand-in for the gdx-gltf library's class net.mgsx.gltf.scene3d.attributes.PBRCubemapAttribute
// (a renderer attribute, not rebuilt): the image-based lighting cubemap types, registered with
// libGDX's CubemapAttribute. The stand-in shaders do not read them.
package net.mgsx.gltf.scene3d.attributes;

import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.attributes.CubemapAttribute;

public class PBRCubemapAttribute extends CubemapAttribute {
    public static final long SpecularEnv = register("SpecularEnv");
    public static final long DiffuseEnv = register("DiffuseEnv");

    static {
        Mask |= SpecularEnv | DiffuseEnv;
    }

    public PBRCubemapAttribute(long type, Cubemap cubemap) {
        super(type, cubemap);
    }

    public static PBRCubemapAttribute createSpecularEnv(Cubemap cubemap) {
        return new PBRCubemapAttribute(SpecularEnv, cubemap);
    }

    public static PBRCubemapAttribute createDiffuseEnv(Cubemap cubemap) {
        return new PBRCubemapAttribute(DiffuseEnv, cubemap);
    }

    @Override
    public Attribute copy() {
        return new PBRCubemapAttribute(type, textureDescription.texture);
    }
}
