// Stand-in for the gdx-gltf library's class net.mgsx.gltf.data.GLTF (the glTF JSON model); only the
// fields this project reads are kept.
package net.mgsx.gltf.data;

import com.badlogic.gdx.utils.Array;

import net.mgsx.gltf.data.material.GLTFMaterial;
import net.mgsx.gltf.data.texture.GLTFImage;
import net.mgsx.gltf.data.texture.GLTFTexture;

public class GLTF {
    public Array<GLTFMaterial> materials;
    public Array<GLTFTexture> textures;
    public Array<GLTFImage> images;
}
