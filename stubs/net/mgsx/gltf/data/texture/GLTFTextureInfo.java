// Stand-in for the gdx-gltf library's class net.mgsx.gltf.data.texture.GLTFTextureInfo; only the
// fields this project reads are kept.
package net.mgsx.gltf.data.texture;

public class GLTFTextureInfo {
    public Integer index;
}
