// Stand-in for the gdx-gltf library's class net.mgsx.gltf.data.texture.GLTFTexture; only the
// fields this project reads are kept.
package net.mgsx.gltf.data.texture;

public class GLTFTexture {
    public Integer source;
}
