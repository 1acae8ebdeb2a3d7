// Stand-in for the gdx-gltf library's class net.mgsx.gltf.loaders.glb.GLBLoader (a loader, not
// rebuilt): reads a binary glTF from the handle's bytes into a libGDX Model with the default
// scene's node tree (ids are the glTF node names, local transforms kept), triangle meshes
// (positions, normals, two UV sets, bone weights), materials (ids are the glTF material names)
// with base colour texture and factor, and skins. Only images embedded in the binary chunk are
// read; animations, cameras, lights and other material maps are not.
package net.mgsx.gltf.loaders.glb;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import net.mgsx.gltf.data.GLTF;
import net.mgsx.gltf.scene3d.attributes.PBRColorAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute;
import net.mgsx.gltf.scene3d.scene.SceneAsset;
import net.mgsx.gltf.scene3d.scene.SceneModel;

public class GLBLoader {
    private JsonValue root;
    private ByteBuffer bin;
    private Model model;
    private final IntMap<Texture> textures = new IntMap<>();
    private final IntMap<Material> materials = new IntMap<>();
    private Material defaultMaterial;

    /** The bytes come from the handle alone: its name may not say what it holds. */
    public SceneAsset load(FileHandle file, boolean withData) {
        // gdx-gltf's GLBLoader also has a one-argument load(FileHandle); this stub offers only
        // this two-argument form.
        ByteBuffer glb = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN);
        if (glb.getInt(0) != 0x46546C67) throw new GdxRuntimeException("not a binary glTF: " + file.path());
        // Chunks follow the 12-byte header: JSON first, then an optional BIN chunk.
        for (int at = 12; at + 8 <= glb.limit(); ) {
            int length = glb.getInt(at);
            int type = glb.getInt(at + 4);
            if (type == 0x4E4F534A) {
                root = new JsonReader().parse(new String(glb.array(), at + 8, length, StandardCharsets.UTF_8));
            } else if (type == 0x004E4942) {
                bin = ByteBuffer.wrap(glb.array(), at + 8, length).slice().order(ByteOrder.LITTLE_ENDIAN);
            }
            at += 8 + length;
        }

        model = new Model();
        JsonValue nodes = root.get("nodes");
        Node[] built = new Node[nodes == null ? 0 : nodes.size];
        for (int i = 0; i < built.length; i++) built[i] = createNode(nodes.get(i), i);
        boolean[] isChild = new boolean[built.length];
        for (int i = 0; i < built.length; i++) {
            JsonValue children = nodes.get(i).get("children");
            if (children == null) continue;
            for (JsonValue child : children) {
                built[i].addChild(built[child.asInt()]);
                isChild[child.asInt()] = true;
            }
        }
        for (int i = 0; i < built.length; i++) addParts(nodes.get(i), built[i], built);

        // The default scene's roots, or every parentless node without scenes.
        JsonValue scenes = root.get("scenes");
        if (scenes != null && scenes.size > 0) {
            JsonValue roots = scenes.get(root.getInt("scene", 0)).get("nodes");
            if (roots != null) for (JsonValue index : roots) model.nodes.add(built[index.asInt()]);
        } else {
            for (int i = 0; i < built.length; i++) if (!isChild[i]) model.nodes.add(built[i]);
        }
        model.calculateTransforms();

        SceneAsset asset = new SceneAsset();
        asset.scene = new SceneModel();
        asset.scene.model = model;
        if (withData) {
            // gdx-gltf hands back the parsed model it loaded from. Here the JSON chunk is bound a
            // second time into the GLTF stub, so only the fields that stub declares are filled and
            // all other JSON is ignored.
            Json json = new Json();
            json.setIgnoreUnknownFields(true);
            asset.data = json.readValue(GLTF.class, root);
        }
        return asset;
    }

    private Node createNode(JsonValue json, int index) {
        Node node = new Node();
        node.id = json.getString("name", "glNode " + index);
        if (json.has("matrix")) {
            Matrix4 matrix = new Matrix4(json.get("matrix").asFloatArray());
            matrix.getTranslation(node.translation);
            matrix.getRotation(node.rotation, true);
            matrix.getScale(node.scale);
        } else {
            if (json.has("translation")) {
                float[] t = json.get("translation").asFloatArray();
                node.translation.set(t[0], t[1], t[2]);
            }
            if (json.has("rotation")) {
                float[] r = json.get("rotation").asFloatArray();
                node.rotation.set(r[0], r[1], r[2], r[3]);
            }
            if (json.has("scale")) {
                float[] s = json.get("scale").asFloatArray();
                node.scale.set(s[0], s[1], s[2]);
            }
        }
        return node;
    }

    /** One part per primitive; a skinned node's parts get its joints and inverse bind matrices. */
    private void addParts(JsonValue json, Node node, Node[] built) {
        if (!json.has("mesh")) return;
        JsonValue mesh = root.get("meshes").get(json.getInt("mesh"));
        JsonValue skin = json.has("skin") ? root.get("skins").get(json.getInt("skin")) : null;
        int p = 0;
        for (JsonValue primitive : mesh.get("primitives")) {
            NodePart part = new NodePart(createMeshPart(primitive, mesh.getString("name", node.id) + "-" + p++),
                primitive.has("material") ? material(primitive.getInt("material")) : defaultMaterial());
            if (skin != null) {
                int[] joints = skin.get("joints").asIntArray();
                float[] inverse = skin.has("inverseBindMatrices") ? readFloats(skin.getInt("inverseBindMatrices")) : null;
                part.invBoneBindTransforms = new ArrayMap<>(true, joints.length, Node.class, Matrix4.class);
                part.bones = new Matrix4[joints.length];
                for (int j = 0; j < joints.length; j++) {
                    Matrix4 bind = new Matrix4();
                    if (inverse != null) System.arraycopy(inverse, j * 16, bind.val, 0, 16);
                    part.invBoneBindTransforms.put(built[joints[j]], bind);
                    part.bones[j] = new Matrix4();
                }
            }
            node.parts.add(part);
        }
    }

    private MeshPart createMeshPart(JsonValue primitive, String id) {
        JsonValue attributes = primitive.get("attributes");
        Array<VertexAttribute> layout = new Array<>();
        Array<float[]> sources = new Array<>();
        int count = root.get("accessors").get(attributes.getInt("POSITION")).getInt("count");
        addSource(layout, sources, attributes, "POSITION", VertexAttribute.Position());
        addSource(layout, sources, attributes, "NORMAL", VertexAttribute.Normal());
        addSource(layout, sources, attributes, "TEXCOORD_0", VertexAttribute.TexCoords(0));
        addSource(layout, sources, attributes, "TEXCOORD_1", VertexAttribute.TexCoords(1));
        if (attributes.has("JOINTS_0") && attributes.has("WEIGHTS_0")) {
            // libGDX keeps one (bone index, weight) pair per attribute.
            float[] joints = readFloats(attributes.getInt("JOINTS_0"));
            float[] weights = readFloats(attributes.getInt("WEIGHTS_0"));
            for (int b = 0; b < 4; b++) {
                float[] pair = new float[count * 2];
                for (int v = 0; v < count; v++) {
                    pair[v * 2] = joints[v * 4 + b];
                    pair[v * 2 + 1] = weights[v * 4 + b];
                }
                layout.add(VertexAttribute.BoneWeight(b));
                sources.add(pair);
            }
        }

        VertexAttributes vertexAttributes = new VertexAttributes(layout.toArray(VertexAttribute.class));
        int stride = vertexAttributes.vertexSize / 4;
        float[] vertices = new float[count * stride];
        for (int a = 0, offset = 0; a < layout.size; a++) {
            int size = layout.get(a).numComponents;
            float[] source = sources.get(a);
            for (int v = 0; v < count; v++) System.arraycopy(source, v * size, vertices, v * stride + offset, size);
            offset += size;
        }

        float[] indexValues = primitive.has("indices") ? readFloats(primitive.getInt("indices")) : null;
        if (indexValues != null && count > 65536) throw new GdxRuntimeException("mesh " + id + " has more than 65536 indexed vertices");
        short[] indices = new short[indexValues == null ? 0 : indexValues.length];
        for (int i = 0; i < indices.length; i++) indices[i] = (short) (int) indexValues[i];

        Mesh mesh = new Mesh(true, count, indices.length, vertexAttributes);
        mesh.setVertices(vertices);
        if (indices.length > 0) mesh.setIndices(indices);
        model.meshes.add(mesh);
        model.manageDisposable(mesh);
        // glTF primitive modes carry the GL primitive type numbers.
        MeshPart part = new MeshPart(id, mesh, 0, indices.length > 0 ? indices.length : count, primitive.getInt("mode", GL20.GL_TRIANGLES));
        part.update();
        model.meshParts.add(part);
        return part;
    }

    private void addSource(Array<VertexAttribute> layout, Array<float[]> sources, JsonValue attributes, String name, VertexAttribute attribute) {
        if (!attributes.has(name)) return;
        layout.add(attribute);
        sources.add(readFloats(attributes.getInt(name)));
    }

    private Material defaultMaterial() {
        if (defaultMaterial == null) {
            defaultMaterial = new Material("default", new PBRColorAttribute(PBRColorAttribute.BaseColorFactor, Color.WHITE));
            model.materials.add(defaultMaterial);
        }
        return defaultMaterial;
    }

    private Material material(int index) {
        Material material = materials.get(index);
        if (material != null) return material;
        JsonValue json = root.get("materials").get(index);
        material = new Material(json.getString("name", "material " + index));
        JsonValue pbr = json.get("pbrMetallicRoughness");
        if (pbr != null) {
            float[] factor = pbr.has("baseColorFactor") ? pbr.get("baseColorFactor").asFloatArray() : new float[]{1f, 1f, 1f, 1f};
            Color color = new Color(factor[0], factor[1], factor[2], factor[3]);
            material.set(new PBRColorAttribute(PBRColorAttribute.BaseColorFactor, color));
            JsonValue info = pbr.get("baseColorTexture");
            if (info != null) {
                PBRTextureAttribute attribute = new PBRTextureAttribute(PBRTextureAttribute.BaseColorTexture, texture(info.getInt("index")));
                attribute.uvIndex = info.getInt("texCoord", 0);
                JsonValue transform = info.has("extensions") ? info.get("extensions").get("KHR_texture_transform") : null;
                if (transform != null) {
                    if (transform.has("offset")) {
                        attribute.offsetU = transform.get("offset").getFloat(0);
                        attribute.offsetV = transform.get("offset").getFloat(1);
                    }
                    if (transform.has("scale")) {
                        attribute.scaleU = transform.get("scale").getFloat(0);
                        attribute.scaleV = transform.get("scale").getFloat(1);
                    }
                }
                material.set(attribute);
            }
        }
        String alphaMode = json.getString("alphaMode", "OPAQUE");
        if (alphaMode.equals("BLEND")) {
            material.set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA));
        } else if (alphaMode.equals("MASK")) {
            material.set(FloatAttribute.createAlphaTest(json.getFloat("alphaCutoff", 0.5f)));
        }
        if (json.getBoolean("doubleSided", false)) material.set(IntAttribute.createCullFace(GL20.GL_NONE));
        materials.put(index, material);
        model.materials.add(material);
        return material;
    }

    /** Decodes the texture's embedded image once; the model owns and frees it. */
    private Texture texture(int index) {
        Texture texture = textures.get(index);
        if (texture != null) return texture;
        JsonValue json = root.get("textures").get(index);
        JsonValue image = root.get("images").get(json.getInt("source"));
        if (!image.has("bufferView")) throw new GdxRuntimeException("only embedded glTF images are supported");
        JsonValue view = root.get("bufferViews").get(image.getInt("bufferView"));
        Pixmap pixmap = new Pixmap(bin.array(), bin.arrayOffset() + view.getInt("byteOffset", 0), view.getInt("byteLength"));

        JsonValue sampler = json.has("sampler") ? root.get("samplers").get(json.getInt("sampler")) : null;
        int minFilter = sampler == null ? GL20.GL_LINEAR_MIPMAP_LINEAR : sampler.getInt("minFilter", GL20.GL_LINEAR_MIPMAP_LINEAR);
        int magFilter = sampler == null ? GL20.GL_LINEAR : sampler.getInt("magFilter", GL20.GL_LINEAR);
        boolean mipMaps = minFilter != GL20.GL_LINEAR && minFilter != GL20.GL_NEAREST;
        texture = new Texture(new PixmapTextureData(pixmap, null, mipMaps, true));
        texture.setFilter(filter(minFilter), filter(magFilter));
        texture.setWrap(wrap(sampler == null ? GL20.GL_REPEAT : sampler.getInt("wrapS", GL20.GL_REPEAT)),
            wrap(sampler == null ? GL20.GL_REPEAT : sampler.getInt("wrapT", GL20.GL_REPEAT)));
        model.manageDisposable(texture);
        textures.put(index, texture);
        return texture;
    }

    private static Texture.TextureFilter filter(int gl) {
        for (Texture.TextureFilter filter : Texture.TextureFilter.values()) if (filter.getGLEnum() == gl) return filter;
        return Texture.TextureFilter.Linear;
    }

    private static Texture.TextureWrap wrap(int gl) {
        for (Texture.TextureWrap wrap : Texture.TextureWrap.values()) if (wrap.getGLEnum() == gl) return wrap;
        return Texture.TextureWrap.Repeat;
    }

    /** An accessor's values as floats, count times the type's components; normalized integers are scaled to 0..1. */
    private float[] readFloats(int accessorIndex) {
        JsonValue accessor = root.get("accessors").get(accessorIndex);
        int count = accessor.getInt("count");
        String type = accessor.getString("type");
        int components = type.equals("SCALAR") ? 1 : type.equals("MAT4") ? 16 : type.charAt(3) - '0';
        int componentType = accessor.getInt("componentType");
        int bytes = componentType == 5126 || componentType == 5125 ? 4 : componentType == 5123 || componentType == 5122 ? 2 : 1;
        boolean normalized = accessor.getBoolean("normalized", false);
        float[] out = new float[count * components];
        // An accessor without a buffer view is all zeros.
        if (!accessor.has("bufferView")) return out;
        JsonValue view = root.get("bufferViews").get(accessor.getInt("bufferView"));
        int start = view.getInt("byteOffset", 0) + accessor.getInt("byteOffset", 0);
        int stride = view.getInt("byteStride", components * bytes);
        for (int i = 0; i < count; i++) {
            for (int c = 0; c < components; c++) {
                int at = start + i * stride + c * bytes;
                float value;
                switch (componentType) {
                    case 5126: value = bin.getFloat(at); break;
                    case 5125: value = bin.getInt(at) & 0xFFFFFFFFL; break;
                    case 5123: value = bin.getShort(at) & 0xFFFF; if (normalized) value /= 65535f; break;
                    case 5122: value = bin.getShort(at); if (normalized) value = Math.max(value / 32767f, -1f); break;
                    case 5121: value = bin.get(at) & 0xFF; if (normalized) value /= 255f; break;
                    default: value = bin.get(at); if (normalized) value = Math.max(value / 127f, -1f); break;
                }
                out[i * components + c] = value;
            }
        }
        return out;
    }
}
