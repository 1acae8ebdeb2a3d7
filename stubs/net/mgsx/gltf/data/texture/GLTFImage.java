// Stand-in for the gdx-gltf library's class net.mgsx.gltf.data.texture.GLTFImage; only the fields
// this project reads are kept.
package net.mgsx.gltf.data.texture;

public class GLTFImage {
    public String name;
}
