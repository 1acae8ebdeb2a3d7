// Stand-in for the gdx-gltf library's class net.mgsx.gltf.data.material.GLTFpbrMetallicRoughness;
// only the fields this project reads are kept.
package net.mgsx.gltf.data.material;

import net.mgsx.gltf.data.texture.GLTFTextureInfo;

public class GLTFpbrMetallicRoughness {
    public GLTFTextureInfo baseColorTexture;
}
