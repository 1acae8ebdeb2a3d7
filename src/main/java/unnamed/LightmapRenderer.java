/*
 * Draws model mesh parts by hand with two shader programs of its own. addLightmap and
 * addAlphaMasked both turn a model's renderables into RenderEntry objects through
 * collectRenderEntries. That method converts each mesh to position plus two UV sets with
 * convertMesh and records a world-space bounding sphere. Lightmapped entries are grouped in one
 * batch per call, each with a single lightmap texture, while alpha-tested entries go into one
 * list. render draws all lightmap batches first and then the masked entries, skipping any entry
 * whose sphere lies outside the camera frustum. Shaders, textures and converted meshes are created
 * on first need, cached in maps and released together by dispose.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.mgsx.gltf.scene3d.attributes.PBRColorAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute;

// Renderiza a mao, com shaders proprios, os meshparts de materiais:
//  - "Lightmap": textura de cor multiplicada por um mapa de iluminacao;
//  - "AlphaTest": alpha-test na alpha da textura de cor ou numa mascara propria,
//    com faces duplas.
public class LightmapRenderer implements Disposable {

    /**
     * Captures the word characters of the first Material="..." attribute in the model file text;
     * callers look only at the first match.
     */
    private static final Pattern materialPattern = Pattern.compile("Material=\"(\\w+)\"");
    /**
     * Captures the text between the first Texture tag pair; findLightmapTexture trims it before
     * returning it.
     */
    private static final Pattern texturePattern = Pattern.compile("<Texture>([^<]+)</Texture>");

    /**
     * One drawable mesh part with the per-draw state that renderEntry uploads: color texture,
     * optional mask, tint, UV offset and scale, culling choice, and a world-space sphere for
     * frustum tests.
     */
    private static final class RenderEntry {
        final Renderable renderable;
        Texture texture;
        Texture maskTexture;
        final Color tint = new Color(Color.WHITE);
        /**
         * Sent as u_uvTransform (offsetU, offsetV, scaleU, scaleV); the defaults 0, 0, 1, 1 leave
         * texture coordinates unchanged when the material has no base color texture.
         */
        float offsetU, offsetV, scaleU = 1f, scaleV = 1f;
        boolean cullBackFaces = true;

        final Vector3 boundsCenter = new Vector3();
        float boundsRadius;

        RenderEntry(Renderable renderable) {
            this.renderable = renderable;
        }
    }

    /**
     * Entries from one addLightmap call that share one lightmap texture, which render binds once
     * on unit 1 before drawing them.
     */
    private static final class LightmapBatch {
        final Array<RenderEntry> entries = new Array<RenderEntry>();
        Texture lightmap;
    }

    private final Array<LightmapBatch> lightmapBatches = new Array<LightmapBatch>();
    private final Array<RenderEntry> maskedEntries = new Array<RenderEntry>();

    private final ObjectMap<String, Texture> lightmapTextures = new ObjectMap<String, Texture>();
    private final ObjectMap<String, Texture> maskTextures = new ObjectMap<String, Texture>();
    /**
     * Maps each source mesh to its converted copy, so a mesh shared by several parts or models is
     * converted and later disposed only once.
     */
    private final ObjectMap<Mesh, Mesh> convertedMeshes = new ObjectMap<Mesh, Mesh>();

    /**
     * Supplies fresh Renderable objects to ModelInstance.getRenderables in collectRenderEntries.
     */
    private final Pool<Renderable> renderablePool = new Pool<Renderable>() {
        protected Renderable createRenderable() {
            return new Renderable();
        }

        @Override
        protected Renderable newObject() {
            return createRenderable();
        }
    };

    /**
     * Scratch matrix reused by every renderEntry call to hold camera.combined times the world
     * transform without allocating per draw.
     */
    private final Matrix4 combinedTransform = new Matrix4();
    /**
     * Scratch box that calculateBoundingBox fills and collectRenderEntries then moves into world
     * space.
     */
    private final BoundingBox tmpBounds = new BoundingBox();

    private ShaderProgram lightmapShader;
    private ShaderProgram alphaShader;
    private Texture whiteTexture;

    // Le o arquivo do modelo e devolve a textura do mapa de iluminacao, se o material
    // for "Lightmap".
    public static String findLightmapTexture(String elu) {
        // A null path or missing file gives null, as does a model whose first Material attribute
        // is not Lightmap or that has no Texture tag.
        FileHandle handle = elu == null ? null : AssetPaths.getFileHandle(elu);
        if (handle == null || !handle.exists()) return null;
        String content = handle.readString("UTF-8");
        Matcher mat = materialPattern.matcher(content);
        if (!mat.find() || !mat.group(1).equals("Lightmap")) return null;
        Matcher tex = texturePattern.matcher(content);
        return tex.find() ? tex.group(1).trim() : null;
    }

    public static boolean isAlphaTest(String elu) {
        // Same lookup as findLightmapTexture, but true only when the first Material attribute is
        // exactly AlphaTest; a null path or missing file gives false.
        FileHandle handle = elu == null ? null : AssetPaths.getFileHandle(elu);
        if (handle == null || !handle.exists()) return false;
        Matcher mat = materialPattern.matcher(handle.readString("UTF-8"));
        return mat.find() && mat.group(1).equals("AlphaTest");
    }

    // Parser minimo de GLB: nome de cada material com baseColorTexture -> nome da imagem
    // que ele usa.
    public static final String texturePrefix = "gwm/3D/Enviroment/Texture/";

    public static ObjectMap<String, String> readBaseColorTextures(FileHandle glb) {
        ObjectMap<String, String> result = new ObjectMap<String, String>();
        byte[] bytes = glb.readBytes();
        // A GLB starts with a 12-byte header followed by the first chunk's length and type, so the
        // JSON text begins at byte 20; shorter files give an empty map.
        if (bytes.length < 20) return result;

        // Assembles the little-endian 32-bit chunk length; for example, bytes 0x10, 0x02, 0, 0
        // give 0x0210 = 528, so bytes 20 to 547 are decoded as UTF-8 JSON.
        int jsonLength = (bytes[12] & 0xFF) | ((bytes[13] & 0xFF) << 8)
                | ((bytes[14] & 0xFF) << 16) | ((bytes[15] & 0xFF) << 24);
        JsonValue root = new JsonReader().parse(new String(bytes, 20, jsonLength, StandardCharsets.UTF_8));

        JsonValue materials = root.get("materials");
        JsonValue gltfTextures = root.get("textures");
        JsonValue images = root.get("images");
        // Without the materials, textures and images arrays no mapping can be formed, so the
        // result stays empty.
        if (materials == null || gltfTextures == null || images == null) return result;

        for (JsonValue material = materials.child; material != null; material = material.next) {
            JsonValue pbr = material.get("pbrMetallicRoughness");
            JsonValue baseColor = pbr == null ? null : pbr.get("baseColorTexture");
            if (baseColor == null) continue;

            // Follows the glTF chain from material to textures[index] to images[source]; only
            // images that carry a name produce an entry.
            JsonValue texture = gltfTextures.get(baseColor.getInt("index"));
            JsonValue image = texture == null || texture.getInt("source", -1) < 0 ? null : images.get(texture.getInt("source"));
            if (image != null && image.has("name")) {
                // All unnamed materials share one default key and overwrite each other, and a
                // later duplicate name replaces an earlier one.
                result.put(material.getString("name", ""), image.getString("name"));
            }
        }
        return result;
    }

    // Caminhos das texturas de cor que a cena usa.
    public static Array<String> lightmapTexturePaths(FileHandle glb) {
        Array<String> paths = new Array<String>();
        for (String image : readBaseColorTextures(glb).values()) {
            // For an image named rock this yields texturePrefix + "rock_.png"; materials that
            // share an image produce duplicate paths.
            paths.add(texturePrefix + image + "_.png");
        }
        return paths;
    }

    // Registra os meshparts do modelo para serem renderizados com o shader de lightmap.
    public boolean addLightmap(Model model, String lightmapPath) {
        // Fails before compiling the shader or touching the model when the lightmap file is
        // missing.
        FileHandle lightmapFile = AssetPaths.getFileHandle(lightmapPath);
        if (!lightmapFile.exists()) {
            Gdx.app.error("LightmapRenderer", "lightmap nao encontrado: " + lightmapFile.path());
            return false;
        }

        // Compiled once, on the first call that finds its lightmap, and shared by every later
        // batch.
        if (lightmapShader == null) {
            lightmapShader = new ShaderProgram(lightmapVertexSource, lightmapFragmentSource);
            if (!lightmapShader.isCompiled()) {
                Gdx.app.error("LightmapRenderer", "shader: " + lightmapShader.getLog());
                lightmapShader.dispose();
                lightmapShader = null;
                return false;
            }
        }

        // Null means some mesh part lacked usable texture coordinates, and nothing from this model
        // is registered.
        Array<RenderEntry> entries = collectRenderEntries(model);
        if (entries == null) return false;

        LightmapBatch batch = new LightmapBatch();
        // Lightmaps are cached by path string, so models that share one reuse the same Texture,
        // although each call still creates its own batch.
        batch.lightmap = lightmapTextures.get(lightmapPath);
        if (batch.lightmap == null) {
            // Tries Etc1Textures first and falls back to a mipmapped Texture read from the file
            // when that returns null; the trilinear min filter relies on those mipmaps.
            batch.lightmap = Etc1Textures.loadTexture(lightmapFile.path());
            if (batch.lightmap == null) batch.lightmap = new Texture(lightmapFile, true);
            batch.lightmap.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
            lightmapTextures.put(lightmapPath, batch.lightmap);
        }
        // Lightmapped geometry is always drawn with back faces culled.
        for (int i = 0, n = entries.size; i < n; i++) {
            entries.get(i).cullBackFaces = true;
        }
        batch.entries.addAll(entries);
        lightmapBatches.add(batch);
        return true;
    }

    // Registra os meshparts com material AlphaTest para render com alpha-test e faces
    // duplas. Usa como mascara a textura "<nome>_.png" da textura de cor, quando existe.
    public boolean addAlphaMasked(Model model, FileHandle glb) {
        if (alphaShader == null) {
            // Pairs the shared vertex shader with the alpha fragment shader, which ignores the
            // second UV set the vertex shader passes through.
            alphaShader = new ShaderProgram(lightmapVertexSource, alphaFragmentSource);
            if (!alphaShader.isCompiled()) {
                Gdx.app.error("LightmapRenderer", "shader alpha: " + alphaShader.getLog());
                alphaShader.dispose();
                alphaShader = null;
                return false;
            }
        }

        Array<RenderEntry> entries = collectRenderEntries(model);
        if (entries == null) return false;

        // The part's material id is matched against glTF material names to find its color image,
        // whose "_.png" sibling becomes the mask; a missing file leaves maskTexture null and the
        // shader uses the color alpha.
        ObjectMap<String, String> baseColor = readBaseColorTextures(glb);
        for (int i = 0, n = entries.size; i < n; i++) {
            RenderEntry entry = entries.get(i);
            // Both faces are drawn so thin cut-out surfaces stay visible from either side.
            entry.cullBackFaces = false;
            String texture = baseColor.get(entry.renderable.material.id);
            if (texture != null) {
                entry.maskTexture = loadCachedTexture(texturePrefix + texture + "_.png");
            }
        }
        maskedEntries.addAll(entries);
        return true;
    }

    private Texture loadCachedTexture(String path) {
        // Uses containsKey rather than a null check because a missing file is cached as null and
        // must not be looked up on disk again.
        if (maskTextures.containsKey(path)) return maskTextures.get(path);
        // Mask paths go straight to Gdx.files.internal, unlike lightmap paths, which go through
        // AssetPaths.
        FileHandle file = Gdx.files.internal(path);
        Texture texture = null;
        if (file.exists()) {
            texture = Etc1Textures.loadTexture(path);
            if (texture == null) texture = new Texture(file, true);
            texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
            // Repeat wrap lets the mask tile like the color texture, since both sample the same
            // transformed v_uv0.
            texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        }
        maskTextures.put(path, texture);
        return texture;
    }

    // Coleta os meshparts do modelo com bounds para culling e a mesh convertida.
    // Null se algum nao tem coordenadas de textura ou nao pode ser convertido.
    private Array<RenderEntry> collectRenderEntries(Model model) {
        Array<Renderable> renderables = new Array<Renderable>();
        // A throwaway ModelInstance yields one Renderable per node part, with its world transform
        // filled in.
        new ModelInstance(model).getRenderables(renderables, renderablePool);

        Array<RenderEntry> entries = new Array<RenderEntry>();
        for (int i = 0, n = renderables.size; i < n; i++) {
            Renderable renderable = renderables.get(i);
            // The first part without texture coordinates rejects the whole model, so a model is
            // registered entirely or not at all.
            if (renderable.meshPart.mesh.getVertexAttributes().findByUsage(VertexAttributes.Usage.TextureCoordinates) == null) {
                return null;
            }

            // Bounds come from the original mesh over this part's range only, before the mesh is
            // swapped for the converted copy.
            renderable.meshPart.mesh.calculateBoundingBox(tmpBounds,
                    renderable.meshPart.offset, renderable.meshPart.size);
            Mesh converted = convertMesh(renderable.meshPart.mesh);
            if (converted == null) return null;

            RenderEntry entry = new RenderEntry(renderable);
            // Moves the box into world space and keeps a sphere around it; a 2x2x1 box has a
            // diagonal of 3, giving a radius of 1.5 about its center.
            tmpBounds.mul(renderable.worldTransform);
            tmpBounds.getCenter(entry.boundsCenter);
            entry.boundsRadius = tmpBounds.getDimensions(new Vector3()).len() * 0.5f;
            // The part's offset, size and primitive type stay valid because the converted mesh
            // keeps the same vertex order and the same indices.
            renderable.meshPart.mesh = converted;

            TextureAttribute diffuse = (TextureAttribute) renderable.material.get(PBRTextureAttribute.BaseColorTexture);
            if (diffuse != null) {
                // The descriptor's wrap and filter are set on the Texture object itself, since
                // these shaders sample it without the descriptor; only complete pairs are applied.
                entry.texture = diffuse.textureDescription.texture;
                TextureDescriptor descriptor = diffuse.textureDescription;
                if (descriptor.uWrap != null && descriptor.vWrap != null) {
                    entry.texture.setWrap(descriptor.uWrap, descriptor.vWrap);
                }
                if (descriptor.minFilter != null && descriptor.magFilter != null) {
                    entry.texture.setFilter(descriptor.minFilter, descriptor.magFilter);
                }
                // These become v_uv0 = offset + uv * scale; for example, offset (0.5, 0) and scale
                // (2, 2) map uv (0.25, 0.25) to (1.0, 0.5).
                entry.offsetU = diffuse.offsetU;
                entry.offsetV = diffuse.offsetV;
                entry.scaleU = diffuse.scaleU;
                entry.scaleV = diffuse.scaleV;
            }

            PBRColorAttribute baseColor = (PBRColorAttribute) renderable.material.get(PBRColorAttribute.BaseColorFactor);
            // The glTF base color factor becomes the tint multiplied into the color; without one,
            // the tint stays white.
            if (baseColor != null) entry.tint.set(baseColor.color);
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Applies the per-entry UV transform to the first UV set only, passes the second (lightmap)
     * set through unchanged, and expects u_projViewWorld to already include the world transform.
     */
    private static final String lightmapVertexSource =
            "attribute vec3 a_position;\n"
            + "attribute vec2 a_texCoord0;\n"
            + "attribute vec2 a_texCoord1;\n"
            + "uniform mat4 u_projViewWorld;\n"
            + "uniform vec4 u_uvTransform;\n"
            + "varying vec2 v_uv0;\n"
            + "varying vec2 v_uv1;\n"
            + "void main() {\n"
            + "  v_uv0 = u_uvTransform.xy + a_texCoord0 * u_uvTransform.zw;\n"
            + "  v_uv1 = a_texCoord1;\n"
            + "  gl_Position = u_projViewWorld * vec4(a_position, 1.0);\n"
            + "}\n";

    /**
     * Writes alpha 1 for every fragment, so output is opaque and no blending is needed.
     */
    private static final String lightmapFragmentSource =
            "#ifdef GL_ES\n"
            + "precision mediump float;\n"
            + "#endif\n"
            + "uniform sampler2D u_diffuse;\n"
            + "uniform sampler2D u_lightmap;\n"
            + "uniform vec4 u_color;\n"
            + "varying vec2 v_uv0;\n"
            + "varying vec2 v_uv1;\n"
            + "void main() {\n"
            + "  vec3 diffuse = texture2D(u_diffuse, v_uv0).rgb * u_color.rgb;\n"
            // a iluminacao do lightmap e amplificada por 1.6.
            + "  vec3 light = texture2D(u_lightmap, v_uv1).rgb * 1.6;\n"
            + "  gl_FragColor = vec4(diffuse * light, 1.0);\n"
            + "}\n";

    // AlphaTest: descarta onde o alpha (da textura ou da mascara) e menor que 0.5;
    // o resto sai opaco.
    private static final String alphaFragmentSource =
            "#ifdef GL_ES\n"
            + "precision mediump float;\n"
            + "#endif\n"
            + "uniform sampler2D u_diffuse;\n"
            + "uniform sampler2D u_mask;\n"
            + "uniform float u_useMask;\n"
            + "uniform vec4 u_color;\n"
            + "varying vec2 v_uv0;\n"
            + "void main() {\n"
            + "  vec4 diffuse = texture2D(u_diffuse, v_uv0);\n"
            + "  float a = mix(diffuse.a, texture2D(u_mask, v_uv0).r, u_useMask);\n"
            + "  if (a < 0.5) discard;\n"
            + "  gl_FragColor = vec4(diffuse.rgb * u_color.rgb, 1.0);\n"
            + "}\n";

    // Converte a mesh para uma so com posicao e duas coordenadas de textura
    // (a_position, a_texCoord0, a_texCoord1), como o vertex shader espera. Sem uma
    // segunda coordenada de textura, a primeira e repetida.
    private Mesh convertMesh(Mesh source) {
        // Returns the stored copy when this source mesh was converted before, even if another
        // model converted it.
        Mesh cached = convertedMeshes.get(source);
        if (cached != null) return cached;

        VertexAttributes attrs = source.getVertexAttributes();
        VertexAttribute position = attrs.findByUsage(VertexAttributes.Usage.Position);
        VertexAttribute uv0 = null;
        VertexAttribute uv1 = null;
        // Picks texture coordinate attributes by unit; other units are ignored, and a later
        // attribute with the same unit replaces an earlier one.
        for (VertexAttribute attribute : attrs) {
            if (attribute.usage != VertexAttributes.Usage.TextureCoordinates) continue;
            if (attribute.unit == 0) uv0 = attribute;
            else if (attribute.unit == 1) uv1 = attribute;
        }
        // Without a position or UV unit 0 the mesh cannot feed the shader, so the caller rejects
        // the model.
        if (position == null || uv0 == null) return null;
        if (uv1 == null) uv1 = uv0;

        // Works in float units by dividing byte sizes and offsets by 4; position (3) + normal (3)
        // + uv (2) is 32 bytes, a stride of 8 floats.
        int stride = attrs.vertexSize / 4;
        int numVertices = source.getNumVertices();

        float[] src = new float[numVertices * stride];
        source.getVertices(src);

        // Seven floats per vertex: x, y, z, u0, v0, u1, v1, in the same order as the attributes of
        // the new mesh.
        float[] dst = new float[numVertices * 7];
        int positionOffset = position.offset / 4;
        int uv0Offset = uv0.offset / 4;
        int uv1Offset = uv1.offset / 4;
        int s = 0;
        int d = 0;
        // Steps the source by its stride and the destination by 7 on each vertex.
        for (int i = 0; i < numVertices; i++, s += stride, d += 7) {
            dst[d] = src[s + positionOffset];
            dst[d + 1] = src[s + positionOffset + 1];
            dst[d + 2] = src[s + positionOffset + 2];
            dst[d + 3] = src[s + uv0Offset];
            dst[d + 4] = src[s + uv0Offset + 1];
            dst[d + 5] = src[s + uv1Offset];
            dst[d + 6] = src[s + uv1Offset + 1];
        }

        int numIndices = source.getNumIndices();
        Mesh mesh = new Mesh(true, numVertices, numIndices,
                VertexAttribute.Position(),
                VertexAttribute.TexCoords(0),
                VertexAttribute.TexCoords(1));
        mesh.setVertices(dst);
        // Indices are copied unchanged so part offsets and sizes still address the same triangles;
        // a non-indexed mesh gets no index buffer.
        if (numIndices > 0) {
            short[] indices = new short[numIndices];
            source.getIndices(indices);
            mesh.setIndices(indices);
        }
        convertedMeshes.put(source, mesh);
        return mesh;
    }

    public void render(Camera camera) {
        // With nothing registered, no GL state is touched.
        if (lightmapBatches.isEmpty() && maskedEntries.isEmpty()) return;

        // A 1x1 white texture is bound for entries without a color texture, so sampling returns 1
        // and only the tint shows.
        if (whiteTexture == null) {
            com.badlogic.gdx.graphics.Pixmap pixmap = new com.badlogic.gdx.graphics.Pixmap(1, 1,
                    com.badlogic.gdx.graphics.Pixmap.Format.RGB888);
            pixmap.setColor(Color.WHITE);
            pixmap.fill();
            whiteTexture = new Texture(pixmap);
            pixmap.dispose();
        }

        GL20 gl = Gdx.gl;
        // Opaque pass with depth test and depth writes on and blending off; LEQUAL lets a surface
        // at equal depth to an earlier draw still pass.
        gl.glEnable(GL20.GL_DEPTH_TEST);
        gl.glDepthFunc(GL20.GL_LEQUAL);
        gl.glDepthMask(true);
        gl.glDisable(GL20.GL_BLEND);
        // cull das faces de tras; comeca desligado e cada entry liga ou desliga conforme precisa.
        gl.glCullFace(GL20.GL_BACK);
        gl.glDisable(GL20.GL_CULL_FACE);
        // Tracks the current cull state so renderEntry toggles GL_CULL_FACE only when an entry
        // needs a different setting.
        boolean cullBackFaces = false;

        if (lightmapShader != null && lightmapBatches.notEmpty()) {
            lightmapShader.bind();
            // Sampler units are 0 for color and 1 for the lightmap, and each batch binds its
            // lightmap once before its entries.
            lightmapShader.setUniformi("u_diffuse", 0);
            lightmapShader.setUniformi("u_lightmap", 1);
            for (int i = 0, n = lightmapBatches.size; i < n; i++) {
                LightmapBatch batch = lightmapBatches.get(i);
                batch.lightmap.bind(1);
                for (int j = 0, m = batch.entries.size; j < m; j++) {
                    cullBackFaces = renderEntry(lightmapShader, batch.entries.get(j), camera, cullBackFaces);
                }
            }
        }

        if (alphaShader != null && maskedEntries.notEmpty()) {
            alphaShader.bind();
            alphaShader.setUniformi("u_diffuse", 0);
            alphaShader.setUniformi("u_mask", 1);
            for (int i = 0, n = maskedEntries.size; i < n; i++) {
                RenderEntry entry = maskedEntries.get(i);
                // Without a mask, unit 1 keeps whatever was bound last; u_useMask 0 makes mix
                // ignore that sample and use the color alpha.
                if (entry.maskTexture != null) entry.maskTexture.bind(1);
                alphaShader.setUniformf("u_useMask", entry.maskTexture != null ? 1f : 0f);
                cullBackFaces = renderEntry(alphaShader, entry, camera, cullBackFaces);
            }
        }

        // Leaves culling and depth testing off and texture unit 0 active for whatever renders
        // next.
        gl.glDisable(GL20.GL_CULL_FACE);
        gl.glDisable(GL20.GL_DEPTH_TEST);
        gl.glActiveTexture(GL20.GL_TEXTURE0);
    }

    private boolean renderEntry(ShaderProgram shader, RenderEntry entry, Camera camera, boolean cullBackFaces) {
        // An entry outside the frustum is skipped, and the cull state is returned unchanged so the
        // caller keeps tracking it.
        if (!camera.frustum.sphereInFrustum(entry.boundsCenter, entry.boundsRadius)) {
            return cullBackFaces;
        }
        if (entry.cullBackFaces != cullBackFaces) {
            cullBackFaces = entry.cullBackFaces;
            if (cullBackFaces) Gdx.gl.glEnable(GL20.GL_CULL_FACE);
            else Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        }
        Texture diffuse = entry.texture != null ? entry.texture : whiteTexture;
        diffuse.bind(0);
        shader.setUniformf("u_color", entry.tint);
        shader.setUniformf("u_uvTransform", entry.offsetU, entry.offsetV, entry.scaleU, entry.scaleV);
        // Combines projection-view and world transform on the CPU into the scratch matrix, which
        // the shader receives as u_projViewWorld.
        shader.setUniformMatrix("u_projViewWorld",
                combinedTransform.set(camera.combined).mul(entry.renderable.worldTransform));
        // Draws with the part's own offset, size and primitive type over the converted mesh.
        entry.renderable.meshPart.render(shader);
        return cullBackFaces;
    }

    @Override
    public void dispose() {
        // Releases what this renderer compiled, loaded or converted; color textures referenced by
        // entries are left alone.
        if (lightmapShader != null) lightmapShader.dispose();
        if (alphaShader != null) alphaShader.dispose();
        if (whiteTexture != null) whiteTexture.dispose();
        for (Texture texture : lightmapTextures.values()) texture.dispose();
        for (Texture texture : maskTextures.values()) {
            // textura inexistente fica cacheada como null.
            if (texture != null) texture.dispose();
        }
        for (Mesh mesh : convertedMeshes.values()) mesh.dispose();
        lightmapTextures.clear();
        maskTextures.clear();
        convertedMeshes.clear();
        lightmapBatches.clear();
        maskedEntries.clear();
    }
}
