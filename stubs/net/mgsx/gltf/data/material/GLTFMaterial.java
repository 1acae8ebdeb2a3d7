// Stand-in for the gdx-gltf library's class net.mgsx.gltf.data.material.GLTFMaterial; only the
// fields this project reads are kept.
package net.mgsx.gltf.data.material;

public class GLTFMaterial {
    public String name;
    public GLTFpbrMetallicRoughness pbrMetallicRoughness;
}
