/*
 * Renders libGDX renderables whose materials carry glTF PBR base-colour attributes with a small
 * per-vertex lit shader, compiled in up to four variants chosen by two preprocessor flags. SKINNED
 * adds bone blending, and GOLD adds a sphere-mapped reflection masked by a texture. Lighting is a
 * clamped Lambert term plus constant ambient, scaled, and then offset by a squared rim term; all
 * of it is computed in the vertex stage and interpolated. PbrShaderProvider decides per renderable
 * which variant applies, creates each variant once and caches it, and hands everything else, or
 * everything after a compile failure, to the provider it wraps. Within a pass, begin sets the
 * camera-wide uniforms and render sets per-material state and draws.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DirectionalLightsAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;

import net.mgsx.gltf.scene3d.attributes.PBRColorAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute;

/**
 * Simple shader for models with PBR materials, optionally skinned and with a
 * gold reflection layer.
 */
public class PbrGoldShader implements Shader {

    /*
     * Constant ambient light added on top of the directional light.
     * LIGHT_SCALE brightens the resulting light factor.
     */
    private static final float AMBIENT_LIGHT = 0.45f;
    /**
     * Both constants are pasted into the GLSL text as literals. Example: a vertex with N·L = 0.2
     * gets min(1, 0.2 + 0.45) = 0.65, then 0.65 × 1.05 = 0.6825; a vertex facing the light fully
     * saturates at 1.0 × 1.05 = 1.05.
     */
    private static final float LIGHT_SCALE = 1.05f;

    // Vertex and fragment shader sources; the constructor prepends the defines.
    private static final String VERTEX_SOURCE =
        "attribute vec3 a_position;\n" +
        "attribute vec3 a_normal;\n" +
        "attribute vec2 a_texCoord0;\n" +
        "#ifdef SKINNED\n" +
        "attribute vec2 a_boneWeight0;\n" +
        "attribute vec2 a_boneWeight1;\n" +
        "attribute vec2 a_boneWeight2;\n" +
        "attribute vec2 a_boneWeight3;\n" +
        "uniform mat4 u_bones[NUM_BONES];\n" +
        "#endif\n" +
        "uniform mat4 u_projView;\n" +
        "uniform mat4 u_world;\n" +
        "uniform vec3 u_cameraPos;\n" +
        "uniform vec3 u_lightDir;\n" +
        "uniform vec4 u_uvTransform;\n" +
        "uniform vec4 u_rimColor;\n" +
        "varying vec2 v_uv;\n" +
        "varying vec3 v_light;\n" +
        "varying vec3 v_rim;\n" +
        "#ifdef GOLD\n" +
        "varying vec2 v_goldUV;\n" +
        "#endif\n" +
        "void main() {\n" +
        "  mat4 world = u_world;\n" +
        "#ifdef SKINNED\n" +
        "  mat4 skin = a_boneWeight0.y * u_bones[int(a_boneWeight0.x)]\n" +
        "      + a_boneWeight1.y * u_bones[int(a_boneWeight1.x)]\n" +
        "      + a_boneWeight2.y * u_bones[int(a_boneWeight2.x)]\n" +
        "      + a_boneWeight3.y * u_bones[int(a_boneWeight3.x)];\n" +
        "  world = world * skin;\n" +
        "#endif\n" +
        "  vec4 pos = world * vec4(a_position, 1.0);\n" +
        "  vec3 n = (world * vec4(a_normal, 0.0)).xyz;\n" +
        "  float len = length(n);\n" +
        "  n = len > 0.0001 ? n / len : vec3(0.0, 1.0, 0.0);\n" +
        "  float ndl = min(1.0, max(dot(n, u_lightDir), 0.0) + " + AMBIENT_LIGHT + ");\n" +
        "  v_light = vec3(ndl * " + LIGHT_SCALE + ");\n" +
        "  vec3 view = normalize(u_cameraPos - pos.xyz);\n" +
        "  float rim = 1.0 - max(0.0, dot(n, view));\n" +
        "  v_rim = rim * rim * u_rimColor.rgb * u_rimColor.a;\n" +
        "#ifdef GOLD\n" +
        "  vec3 r = reflect(-view, n);\n" +
        "  float m = 2.0 * sqrt(r.x * r.x + r.y * r.y + (r.z + 1.0) * (r.z + 1.0));\n" +
        "  v_goldUV = r.xy / max(m, 0.0001) + 0.5;\n" +
        "#endif\n" +
        "  v_uv = u_uvTransform.xy + a_texCoord0 * u_uvTransform.zw;\n" +
        "  gl_Position = u_projView * pos;\n" +
        "}\n";

    /**
     * Per fragment, the base texel times u_color is discarded below u_alphaTest. With GOLD, the
     * colour is mixed toward itself times the environment texel, weighted by the mask's blue
     * channel. The result is then multiplied by the interpolated light, with the rim added. The
     * gold UV comes from the vertex stage's sphere-map formula: for a reflection r = (0, 0, 1), m
     * = 2·√4 = 4 and the lookup lands at the centre (0.5, 0.5).
     */
    private static final String FRAGMENT_SOURCE =
        "#ifdef GL_ES\n" +
        "precision mediump float;\n" +
        "#endif\n" +
        "uniform sampler2D u_diffuse;\n" +
        "uniform vec4 u_color;\n" +
        "uniform float u_alphaTest;\n" +
        "varying vec2 v_uv;\n" +
        "varying vec3 v_light;\n" +
        "varying vec3 v_rim;\n" +
        "#ifdef GOLD\n" +
        "uniform sampler2D u_goldEnv;\n" +
        "uniform sampler2D u_goldMask;\n" +
        "varying vec2 v_goldUV;\n" +
        "#endif\n" +
        "void main() {\n" +
        "  vec4 c = texture2D(u_diffuse, v_uv) * u_color;\n" +
        "  if (c.a < u_alphaTest) discard;\n" +
        "#ifdef GOLD\n" +
        "  c.rgb = mix(c.rgb, c.rgb * texture2D(u_goldEnv, v_goldUV).rgb, texture2D(u_goldMask, v_uv).b);\n" +
        "#endif\n" +
        "  gl_FragColor = vec4(c.rgb * v_light + v_rim, c.a);\n" +
        "}\n";

    private final ShaderProgram program;
    private final boolean skinned;
    private final boolean gold;
    private final int maxBones;
    private final float[] boneBuffer;
    /**
     * Starting direction, already pointing toward the light. render overwrites it from the
     * environment's first directional light, and the new value carries over into later begin
     * calls.
     */
    private final Vector3 lightDir = new Vector3(0.4f, 1f, 0.3f).nor();
    /**
     * Never modified; fills bone slots that have no matrix.
     */
    private final Matrix4 identity = new Matrix4();

    /**
     * Held between begin and the draws of one pass; environment remembers the last environment
     * seen, so lights are re-read only when it changes.
     */
    private RenderContext context;
    private Environment environment;

    public PbrGoldShader(boolean skinned, boolean gold, int maxBones) {
        this.skinned = skinned;
        this.gold = gold;
        this.maxBones = maxBones;
        // Sixteen floats per bone slot. In the vertex stage each a_boneWeightN holds a bone index
        // in x and its weight in y, and the four weighted matrices are summed and applied after
        // u_world.
        this.boneBuffer = skinned ? new float[maxBones * 16] : null;
        // The same defines go before both sources so the #ifdef blocks in each stage agree;
        // NUM_BONES sizes the u_bones array.
        String prefix = (skinned ? "#define SKINNED\n#define NUM_BONES " + maxBones + "\n" : "")
            + (gold ? "#define GOLD\n" : "");
        this.program = new ShaderProgram(prefix + VERTEX_SOURCE, prefix + FRAGMENT_SOURCE);
        // A compile or link failure throws with the GL log; PbrShaderProvider catches this and
        // stops creating variants.
        if(!program.isCompiled())
            throw new GdxRuntimeException("OriginalShader: " + program.getLog());
    }

    @Override
    public void init() {
    }

    @Override
    public int compareTo(Shader shader) {
        // Reports every pair of shaders as equal.
        return 0;
    }

    @Override
    public boolean canRender(Renderable renderable) {
        // A variant accepts only renderables whose skinning, bone count and gold attribute all
        // match its flags. Example: a variant built skinned with maxBones 24 rejects a renderable
        // with 30 bones and any unskinned one.
        if((renderable.bones != null) != skinned)
            return false;
        if(skinned && renderable.bones.length > maxBones)
            return false;
        boolean hasGoldEnv = renderable.material != null
            && renderable.material.has(GoldEnvmapMaterials.GoldReflectAttribute.goldReflectType);
        return hasGoldEnv == gold;
    }

    @Override
    public void begin(Camera camera, RenderContext context) {
        // Resetting environment to null makes the first renderable with a non-null environment in
        // each pass reload the light direction; the direction uploaded here is whatever the
        // previous pass left in lightDir.
        this.context = context;
        this.environment = null;
        program.bind();
        program.setUniformMatrix("u_projView", camera.combined);
        program.setUniformf("u_cameraPos", camera.position);
        program.setUniformf("u_lightDir", lightDir);
        context.setDepthTest(GL20.GL_LEQUAL);
    }

    @Override
    public void render(Renderable renderable) {
        // Compared by reference, so consecutive renderables sharing one environment object skip
        // the attribute lookup.
        if(renderable.environment != environment) {
            environment = renderable.environment;
            DirectionalLightsAttribute dirLights = renderable.environment == null ? null :
                (DirectionalLightsAttribute)renderable.environment.get(DirectionalLightsAttribute.Type);
            // With no directional light, the previously uploaded direction stays in effect.
            if(dirLights != null && dirLights.lights.size > 0) {
                /* libgdx's DirectionalLight.direction points AWAY from the light,
                   so negate it to get the toward-the-light vector the shader
                   expects. */
                lightDir.set(dirLights.lights.first().direction).scl(-1f).nor();
                program.setUniformf("u_lightDir", lightDir);
            }
        }

        /* Material states -> GL state. */
        Attributes material = renderable.material;
        BlendingAttribute blendAttr = (BlendingAttribute)material.get(BlendingAttribute.Type);
        // A blended material disables depth writes so surfaces behind it still draw; when not
        // blended, the function pair passed is only a default.
        boolean blending = blendAttr != null && blendAttr.blended;
        context.setBlending(blending, blending ? blendAttr.sourceFunction : GL20.GL_SRC_ALPHA,
            blending ? blendAttr.destFunction : GL20.GL_ONE_MINUS_SRC_ALPHA);
        context.setDepthMask(!blending);
        com.badlogic.gdx.graphics.g3d.attributes.IntAttribute cullAttr =
            (com.badlogic.gdx.graphics.g3d.attributes.IntAttribute)material.get(
                com.badlogic.gdx.graphics.g3d.attributes.IntAttribute.CullFace);
        // Without a cull attribute, back faces are culled.
        context.setCullFace(cullAttr == null ? GL20.GL_BACK : cullAttr.value);
        FloatAttribute alphaAttr = (FloatAttribute)material.get(FloatAttribute.AlphaTest);
        // A threshold of 0 never discards, since alpha cannot be below zero.
        program.setUniformf("u_alphaTest", alphaAttr != null ? alphaAttr.value : 0f);

        TextureAttribute texAttr = (TextureAttribute)material.get(PBRTextureAttribute.BaseColorTexture);
        if(texAttr != null) {
            program.setUniformi("u_diffuse", context.textureBinder.bind(texAttr.textureDescription));
            // The vertex stage computes offset + uv × scale, so the attribute's region is applied
            // per vertex.
            program.setUniformf("u_uvTransform", texAttr.offsetU, texAttr.offsetV,
                texAttr.scaleU, texAttr.scaleV);
        } else {
            // The white 1×1 texture makes texel × u_color equal u_color, so colour-only materials
            // take the same path; the identity UV transform leaves coordinates unchanged.
            program.setUniformi("u_diffuse", context.textureBinder.bind(getWhiteTexture()));
            program.setUniformf("u_uvTransform", 0f, 0f, 1f, 1f);
        }

        PBRColorAttribute colorAttr = (PBRColorAttribute)material.get(PBRColorAttribute.BaseColorFactor);
        if(colorAttr != null)
            program.setUniformf("u_color", colorAttr.color);
        else
            program.setUniformf("u_color", 1f, 1f, 1f, 1f);

        // getShader hands a gold variant only to materials holding the gold attribute, and
        // canRender applies the same rule, so goldAttr is looked up with that attribute expected
        // present.
        if(gold) {
            GoldEnvmapMaterials.GoldReflectAttribute goldAttr =
                (GoldEnvmapMaterials.GoldReflectAttribute)material.get(
                    GoldEnvmapMaterials.GoldReflectAttribute.goldReflectType);
            program.setUniformi("u_goldEnv", context.textureBinder.bind(goldAttr.envmap));
            program.setUniformi("u_goldMask", context.textureBinder.bind(goldAttr.maskTexture));
        }

        RimLight.RimColorAttribute rimAttr =
            (RimLight.RimColorAttribute)material.get(RimLight.RimColorAttribute.TYPE);
        // A missing rim attribute sends a zero colour; the rim term is multiplied by alpha, so it
        // then adds nothing.
        if(rimAttr != null)
            program.setUniformf("u_rimColor", rimAttr.color);
        else
            program.setUniformf("u_rimColor", 0f, 0f, 0f, 0f);

        program.setUniformMatrix("u_world", renderable.worldTransform);
        if(skinned) {
            // Bones beyond maxBones are cut off, and unused or null slots get the identity, so
            // every uniform slot is defined. Example: maxBones 4 with two bones fills slots 2 and
            // 3 with identity.
            int bones = Math.min(renderable.bones.length, maxBones);
            for(int i = 0; i < maxBones; i++) {
                Matrix4 transform = i < bones && renderable.bones[i] != null ?
                    renderable.bones[i] : identity;
                System.arraycopy(transform.val, 0, boneBuffer, i * 16, 16);
            }
            // The whole buffer is uploaded on every draw; the length is given in floats, 16 per
            // matrix.
            program.setUniformMatrix4fv("u_bones", boneBuffer, 0, maxBones * 16);
        }

        renderable.meshPart.render(program);
    }

    @Override
    public void end() {
    }

    @Override
    public void dispose() {
        program.dispose();
    }

    public static void resetWhiteTexture() {
        // Only drops the cached reference; the next getWhiteTexture call builds and uploads a new
        // texture.
        whiteTexture = null;
    }

    private static Texture getWhiteTexture() {
        if(whiteTexture == null) {
            // The pixmap is needed only for the upload in the Texture constructor and is disposed
            // right after it.
            Pixmap px = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            px.setColor(1f, 1f, 1f, 1f);
            px.fill();
            whiteTexture = new Texture(px);
            px.dispose();
        }
        return whiteTexture;
    }

    /**
     * Shared by every shader instance and variant; disposing a shader leaves it in place.
     */
    private static Texture whiteTexture;

    /**
     * Routes renderables carrying PBR materials to the matching
     * PbrGoldShader variant, with the previous provider as fallback.
     * GLTF materials arrive as PBRTextureAttribute / PBRColorAttribute.
     */
    public static class PbrShaderProvider implements ShaderProvider {
        private final ShaderProvider baseProvider;
        private final int maxBones;
        /**
         * Indexed [skinned][gold], each 0 or 1, so at most four programs exist per provider.
         */
        private final PbrGoldShader[][] shaderCache = new PbrGoldShader[2][2];
        /**
         * Set by the first compile failure. From then on no variant is created or returned, and
         * all renderables go to baseProvider, including those whose variant had already compiled.
         */
        private boolean failed;

        public PbrShaderProvider(ShaderProvider baseProvider, int maxBones) {
            this.baseProvider = baseProvider;
            this.maxBones = maxBones;
        }

        @Override
        public Shader getShader(Renderable renderable) {
            // A renderable already holding a fitting PbrGoldShader keeps it without any cache
            // lookup.
            if(renderable.shader instanceof PbrGoldShader && renderable.shader.canRender(renderable))
                return renderable.shader;

            // Eligible only with a base-colour texture or factor and at most maxBones bones;
            // larger skeletons fall through to the base provider.
            if(!failed && renderable.material != null
                && (renderable.material.has(PBRTextureAttribute.BaseColorTexture)
                    || renderable.material.has(PBRColorAttribute.BaseColorFactor))
                && (renderable.bones == null || renderable.bones.length <= maxBones)) {
                int skinnedIndex = renderable.bones != null ? 1 : 0;
                int goldIndex = renderable.material.has(GoldEnvmapMaterials.GoldReflectAttribute.goldReflectType) ? 1 : 0;
                if(shaderCache[skinnedIndex][goldIndex] == null)
                    shaderCache[skinnedIndex][goldIndex] = createShader(skinnedIndex == 1, goldIndex == 1);
                // Still null here only when createShader has just failed.
                if(shaderCache[skinnedIndex][goldIndex] != null)
                    return shaderCache[skinnedIndex][goldIndex];
            }

            // ObjectSet.add returns false for a known id, so each material id is logged once per
            // provider, whatever the reason for falling back.
            if(renderable.material != null && loggedMaterials.add(renderable.material.id))
                Gdx.app.log("OriginalShader", "PBR: material " + renderable.material.id
                    + " bones " + (renderable.bones == null ? 0 : renderable.bones.length)
                    + " attrs " + renderable.meshPart.mesh.getVertexAttributes());
            return baseProvider.getShader(renderable);
        }

        private final com.badlogic.gdx.utils.ObjectSet<String> loggedMaterials =
            new com.badlogic.gdx.utils.ObjectSet<>();

        private PbrGoldShader createShader(boolean skinned, boolean gold) {
            try {
                return new PbrGoldShader(skinned, gold, maxBones);
            } catch(GdxRuntimeException e) {
                Gdx.app.error("OriginalShader", e.getMessage());
                failed = true;
                return null;
            }
        }

        @Override
        public void dispose() {
            // The wrapped provider is disposed along with the cached variants, so its lifetime
            // ends with this one.
            for(PbrGoldShader[] row : shaderCache)
                for(PbrGoldShader shader : row)
                    if(shader != null)
                        shader.dispose();
            baseProvider.dispose();
        }
    }
}
