// Stand-in for the gdx-gltf library's class net.mgsx.gltf.scene3d.attributes.PBRColorAttribute
// (a renderer attribute, not rebuilt): the base colour factor type, registered with libGDX's
// ColorAttribute.
package net.mgsx.gltf.scene3d.attributes;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;

public class PBRColorAttribute extends ColorAttribute {
    public static final long BaseColorFactor = register("BaseColorFactor");

    static {
        Mask |= BaseColorFactor;
    }

    public PBRColorAttribute(long type, Color color) {
        super(type, color);
    }

    @Override
    public Attribute copy() {
        return new PBRColorAttribute(type, color);
    }
}
