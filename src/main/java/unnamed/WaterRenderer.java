/*
 * Draws water layers with a custom shader. load parses a material file with regexes for its type,
 * its two texture paths and its two scroll speeds, collects the model's renderables, and creates
 * the shared shader on first use. update advances a millisecond clock that wraps every hour.
 * render binds each layer's textures, turns speed times clock into fractional UV offsets, and
 * draws every renderable with its world and normal matrices. Textures are cached by path and can
 * be shared across layers, so dispose frees each one once. render draws nothing until load has
 * registered a layer and the shader has compiled.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renderiza a água dos materiais Water/WaterSpec.
 *
 * Cada material recebe um par de texturas (normal + cor); o mapa de cor é
 * amostrado pelo ângulo de visão e duas camadas de normais deslizam com a
 * velocidade lida do arquivo de material. Materiais WaterSpec recebem também
 * um highlight especular do sol.
 */
public class WaterRenderer implements Disposable {

    /**
     * Captures the word after Material=, and only the first match is used, both in isWaterMaterial
     * and in load.
     */
    private static final Pattern MATERIAL_PATTERN = Pattern.compile(
            "Material=\"(\\w+)\"");
    /**
     * Captures the text of each Texture element in file order; load takes the first as the normal
     * map and the second as the color ramp.
     */
    private static final Pattern TEXTURE_PATTERN = Pattern.compile(
            "<Texture>([^<]+)</Texture>");
    /**
     * Group 1 is the layer index 0 or 1, and groups 2 and 3 are the U and V speeds separated by a
     * semicolon, so name="SpeedXY1" value="0.02;-0.01" fills uvOffsets[2] and uvOffsets[3].
     */
    private static final Pattern SPEED_PATTERN = Pattern.compile(
            "name=\"SpeedXY([01])\"\\s+value=\"([-\\d.eE]+);([-\\d.eE]+)\"");

    /**
     * Passes world position and world-space normal to the fragment stage, along with two UV sets
     * that are the mesh UV shifted by each layer's offset.
     */
    private static final String VERTEX_SHADER = "" +
            "attribute vec3 a_position;\n" +
            "attribute vec3 a_normal;\n" +
            "attribute vec2 a_texCoord0;\n" +
            "uniform mat4 u_projView;\n" +
            "uniform mat4 u_world;\n" +
            "uniform mat3 u_normalMatrix;\n" +
            "uniform vec2 u_uvOffset0;\n" +
            "uniform vec2 u_uvOffset1;\n" +
            "varying vec3 v_pos;\n" +
            "varying vec3 v_normal;\n" +
            "varying vec2 v_uv0;\n" +
            "varying vec2 v_uv1;\n" +
            "void main() {\n" +
            "  vec4 w = u_world * vec4(a_position, 1.0);\n" +
            "  v_pos = w.xyz;\n" +
            "  v_normal = normalize(u_normalMatrix * a_normal);\n" +
            "  v_uv0 = a_texCoord0 + u_uvOffset0;\n" +
            "  v_uv1 = a_texCoord0 + u_uvOffset1;\n" +
            "  gl_Position = u_projView * w;\n" +
            "}\n";

    // soma as duas camadas de normal deslizantes e busca a cor pelo ângulo
    // entre a normal perturbada e a direção da câmera
    private static final String FRAGMENT_SHADER = "" +
            "#ifdef GL_ES\n" +
            "precision highp float;\n" +
            "#endif\n" +
            "uniform sampler2D u_normalTex;\n" +
            "uniform sampler2D u_colorTex;\n" +
            "uniform vec3 u_camera;\n" +
            "uniform vec3 u_lightDir;\n" +
            "uniform float u_spec;\n" +
            "varying vec3 v_pos;\n" +
            "varying vec3 v_normal;\n" +
            "varying vec2 v_uv0;\n" +
            "varying vec2 v_uv1;\n" +
            "void main() {\n" +
            "  vec3 t = texture2D(u_normalTex, v_uv0).xyz + texture2D(u_normalTex, v_uv1).xyz - 1.0;\n" +
            "  vec3 base = v_normal.y < 0.0 ? -v_normal : v_normal;\n" +
            "  vec3 n = normalize(base + vec3(t.x, t.z, t.y));\n" +
            "  vec3 e = normalize(u_camera - v_pos);\n" +
            "  vec3 color = texture2D(u_colorTex, vec2(0.0, dot(n, e))).rgb;\n" +
            "  if (u_spec > 0.0) {\n" +
            "    vec3 h = normalize(u_lightDir + e);\n" +
            "    color += vec3(u_spec * pow(max(dot(n, h), 0.0), 60.0));\n" +
            "  }\n" +
            "  gl_FragColor = vec4(color, 1.0);\n" +
            "}\n";

    /**
     * One registered water layer; all its renderables share this layer's textures, offsets and
     * specular flag.
     */
    private static final class WaterMaterial {
        final Array<Renderable> renderables = new Array<Renderable>();
        Texture normalTexture;
        Texture colorTexture;
        /** SpeedXY0/SpeedXY1 — u0 v0 u1 v1 */
        final float[] uvOffsets = new float[4];
        /**
         * True only when the material type is WaterSpec; render then sends a specular strength of
         * 0.6, otherwise 0.
         */
        boolean specular;
    }

    /**
     * Holds layers in load order, and render draws them in that order.
     */
    private final Array<WaterMaterial> layers = new Array<WaterMaterial>();
    /**
     * Keyed by the trimmed texture path, so two materials naming the same file reuse one Texture,
     * and its wrap mode is whatever the first loader set.
     */
    private final ObjectMap<String, Texture> textureCache = new ObjectMap<String, Texture>();
    /**
     * Supplies the Renderable objects that getRenderables fills for each layer.
     */
    private final Pool<Renderable> renderablePool = new Pool<Renderable>() {
        @Override
        protected Renderable newObject() {
            return new Renderable();
        }
    };

    private ShaderProgram shader;
    /**
     * Scratch matrix reused for every renderable's normal matrix, so render allocates none per
     * draw.
     */
    private final Matrix3 normalMatrix = new Matrix3();
    /**
     * Unit direction pointing toward the sun, as the shader's half-vector needs.
     */
    private final Vector3 lightDir = new Vector3();
    /**
     * Milliseconds of accumulated time, which update keeps at or below one hour.
     */
    private float time;

    /**
     * Reads the file at the material path and reports whether its first Material= value is exactly
     * Water or WaterSpec; a null path, a null handle or a missing file give false.
     */
    public static boolean isWaterMaterial(String material) {
        if (material == null) return false;
        FileHandle xrayMtl = AssetPaths.getFileHandle(material);
        if (xrayMtl == null || !xrayMtl.exists()) return false;
        Matcher matcher = MATERIAL_PATTERN.matcher(xrayMtl.readString("UTF-8"));
        return matcher.find()
                && (matcher.group(1).equals("Water") || matcher.group(1).equals("WaterSpec"));
    }

    /** @param sunDirection direção em que a luz viaja (do sol até o mundo) */
    public WaterRenderer(Vector3 sunDirection) {
        // Negates and normalizes the given travel direction without changing the caller's vector,
        // so (0,-2,0) becomes (0,1,0), pointing up toward the sun.
        lightDir.set(sunDirection).scl(-1).nor();
    }

    /**
     * Registra uma camada d'água do modelo a partir do arquivo de material
     * indicado.
     */
    public void load(Model model, String xrayMtlPath) {
        // Unlike isWaterMaterial, this makes no null or existence check before reading.
        String xrayMtl = AssetPaths.getFileHandle(xrayMtlPath).readString("UTF-8");
        WaterMaterial layer = new WaterMaterial();

        Matcher materialMatcher = MATERIAL_PATTERN.matcher(xrayMtl);
        // A file with no Material= match, or one whose type is plain Water, gives a non-specular
        // layer.
        layer.specular = materialMatcher.find() && materialMatcher.group(1).equals("WaterSpec");

        Array<String> textures = new Array<String>();
        Matcher textureMatcher = TEXTURE_PATTERN.matcher(xrayMtl);
        while (textureMatcher.find()) {
            textures.add(textureMatcher.group(1).trim());
        }
        // With fewer than two textures, the method logs an error and returns before registering
        // the layer or creating the shader; textures after the second are ignored.
        if (textures.size < 2) {
            Gdx.app.error("WaterRenderer", xrayMtlPath + ": sem as duas texturas");
            return;
        }
        // Repeat wrapping lets the scrolling UVs tile the normal map, while the color ramp is
        // clamped so lookups at 0 or 1 do not wrap to the opposite edge.
        layer.normalTexture = loadTexture(textures.get(0), Texture.TextureWrap.Repeat);
        layer.colorTexture = loadTexture(textures.get(1), Texture.TextureWrap.ClampToEdge);

        // A missing speed entry leaves its offsets at zero, so that normal layer stays still; a
        // repeated index overwrites the earlier values.
        Matcher speedMatcher = SPEED_PATTERN.matcher(xrayMtl);
        while (speedMatcher.find()) {
            // The regex admits only 0 or 1, so 2 * arm + 1 stays within the four-slot array.
            int arm = Integer.parseInt(speedMatcher.group(1));
            layer.uvOffsets[2 * arm] = Float.parseFloat(speedMatcher.group(2));
            layer.uvOffsets[2 * arm + 1] = Float.parseFloat(speedMatcher.group(3));
        }

        // The renderables come from a new instance with identity transform, so their world
        // transforms carry only the model's own node transforms.
        ModelInstance instance = new ModelInstance(model);
        instance.getRenderables(layer.renderables, renderablePool);
        layers.add(layer);
        // The bounding box is computed only for this log line.
        Gdx.app.log("WaterRenderer", xrayMtlPath + " em "
                + instance.calculateBoundingBox(new BoundingBox()));

        // The shader is created once, by the first load that reaches this point; a compile failure
        // is only logged, and render then skips drawing.
        if (shader == null) {
            shader = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            if (!shader.isCompiled()) {
                Gdx.app.error("WaterRenderer", "shader: " + shader.getLog());
            }
        }
    }

    /**
     * Returns the cached texture for the path, or loads it with mipmaps, trilinear minification
     * and the given wrap, then caches it.
     */
    private Texture loadTexture(String xrayTexture, Texture.TextureWrap wrap) {
        Texture texture = textureCache.get(xrayTexture);
        if (texture == null) {
            texture = new Texture(AssetPaths.getFileHandle(xrayTexture), true);
            texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
            texture.setWrap(wrap, wrap);
            textureCache.put(xrayTexture, texture);
        }
        return texture;
    }

    public void update(float deltaSeconds) {
        // tempo em ms, reiniciado a cada hora
        time += deltaSeconds * 1000f;
        // Subtracting instead of zeroing keeps the leftover time, and keeping the value bounded
        // limits float precision loss in speed * time.
        if (time > 3600000f) {
            time -= 3600000f;
        }
    }

    public void render(Camera camera) {
        if (layers.isEmpty() || shader == null || !shader.isCompiled()) return;
        GL20 gl = Gdx.gl;
        // Depth test with LEQUAL and depth writes on, culling and blending off, so water is drawn
        // opaque and from both sides.
        gl.glEnable(GL20.GL_DEPTH_TEST);
        gl.glDepthFunc(GL20.GL_LEQUAL);
        gl.glDepthMask(true);
        gl.glDisable(GL20.GL_CULL_FACE);
        gl.glDisable(GL20.GL_BLEND);

        // Per-frame uniforms are set once here; the sampler units 0 and 1 match the texture bind
        // calls inside the loop.
        shader.bind();
        shader.setUniformMatrix("u_projView", camera.combined);
        shader.setUniformf("u_camera", camera.position);
        shader.setUniformf("u_lightDir", lightDir);
        shader.setUniformi("u_normalTex", 0);
        shader.setUniformi("u_colorTex", 1);
        for (WaterMaterial layer : layers) {
            layer.colorTexture.bind(1);
            layer.normalTexture.bind(0);
            // Only the fractional part is sent: with speed 0.0001 and time 12500 ms, 1.25 becomes
            // 0.25, which the Repeat wrap shows identically.
            shader.setUniformf("u_uvOffset0", fractionOf(layer.uvOffsets[0] * time),
                    fractionOf(layer.uvOffsets[1] * time));
            shader.setUniformf("u_uvOffset1", fractionOf(layer.uvOffsets[2] * time),
                    fractionOf(layer.uvOffsets[3] * time));
            shader.setUniformf("u_spec", layer.specular ? 0.6f : 0f);
            for (Renderable renderable : layer.renderables) {
                shader.setUniformMatrix("u_world", renderable.worldTransform);
                // The inverse transpose of the world matrix's upper 3x3 keeps normals
                // perpendicular to the surface under non-uniform scale.
                shader.setUniformMatrix("u_normalMatrix",
                        normalMatrix.set(renderable.worldTransform).inv().transpose());
                renderable.meshPart.render(shader);
            }
        }
        // Only depth testing is switched off again; the other state set above stays as left.
        gl.glDisable(GL20.GL_DEPTH_TEST);
    }

    /**
     * Subtracts the floor, so the result is always in [0,1), negatives included: -1.25 gives 0.75.
     */
    private static float fractionOf(float value) {
        return value - (float) Math.floor(value);
    }

    @Override
    public void dispose() {
        // Textures are freed through the cache, so a texture shared by several layers is disposed
        // only once.
        if (shader != null) shader.dispose();
        for (Texture texture : textureCache.values()) {
            texture.dispose();
        }
        textureCache.clear();
        layers.clear();
    }
}
