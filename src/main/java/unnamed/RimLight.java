/*
 * Adds an optional rim glow and gold reflection to PBR materials. RimShaderProvider turns a
 * material's RimColorAttribute or gold attribute into preprocessor flags. RimShader feeds the
 * matching uniforms, and buildFragmentShader splices the GLSL that reads them into the default PBR
 * fragment shader. PulseFader and BlinkTimer turn frame deltas into intensities, and applyRimColor
 * stores an intensity in the alpha of each material's rim attribute.
 */
package unnamed;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.math.MathUtils;

import java.util.Iterator;

import net.mgsx.gltf.scene3d.shaders.PBRShader;
import net.mgsx.gltf.scene3d.shaders.PBRShaderConfig;
import net.mgsx.gltf.scene3d.shaders.PBRShaderProvider;

/** Rim-light and gold-reflection shader pieces for PBR materials. */
public final class RimLight {
    private RimLight() {}

    public static class RimColorAttribute extends ColorAttribute {
        public static final String NAME = "rimColor";
        /**
         * register hands out a fresh attribute type bit for the name, so the rim colour never
         * collides with the stock colour types.
         */
        public static final long TYPE = register(NAME);

        static {
            // ColorAttribute rejects types outside its Mask when constructed, so this bit must be
            // added before any RimColorAttribute is made.
            Mask |= TYPE;
        }

        public RimColorAttribute(Color color) {
            super(TYPE, color);
        }

        public RimColorAttribute duplicate() {
            return new RimColorAttribute(color);
        }

        /**
         * Returning the subclass keeps the rim type when a material is copied.
         */
        @Override
        public Attribute copy() {
            return duplicate();
        }
    }

    public static class RimShaderProvider extends PBRShaderProvider {
        public RimShaderProvider(PBRShaderConfig config) {
            super(config);
        }

        /**
         * Each flag is appended only when the renderable's material carries the attribute, so
         * other materials compile without those blocks.
         */
        @Override
        protected PBRShader createShader(Renderable renderable, PBRShaderConfig config, String prefix) {
            if (renderable.material.has(RimColorAttribute.TYPE)) {
                prefix += "#define rimColorFlag\n";
            }
            if (renderable.material.has(GoldEnvmapMaterials.GoldReflectAttribute.goldReflectType)) {
                prefix += "#define goldFlag\n";
            }
            return new RimShader(renderable, config, prefix);
        }
    }

    private static class RimShader extends PBRShader {
        RimShader(Renderable renderable, PBRShaderConfig config, String prefix) {
            super(renderable, config, prefix);
            register(new Uniform("u_rimColor"), new LocalSetter() {
                @Override
                public void set(BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
                    RimColorAttribute rimAttribute = (RimColorAttribute) combinedAttributes.get(RimColorAttribute.TYPE);
                    // Without a rim attribute the uniform gets all zeros, and the rim term, scaled
                    // by alpha, adds nothing.
                    if (rimAttribute == null) {
                        shader.set(inputID, 0f, 0f, 0f, 0f);
                    } else {
                        shader.set(inputID, rimAttribute.color.r, rimAttribute.color.g, rimAttribute.color.b, rimAttribute.color.a);
                    }
                }
            });
            register(new Uniform("u_goldEnv"), new LocalSetter() {
                @Override
                public void set(BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
                    GoldEnvmapMaterials.GoldReflectAttribute gold = (GoldEnvmapMaterials.GoldReflectAttribute) combinedAttributes.get(GoldEnvmapMaterials.GoldReflectAttribute.goldReflectType);
                    // The texture binder picks a texture unit, and that unit number is what the
                    // sampler uniform receives.
                    if (gold != null) {
                        shader.set(inputID, shader.context.textureBinder.bind(gold.envmap));
                    }
                }
            });
            register(new Uniform("u_goldMask"), new LocalSetter() {
                @Override
                public void set(BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
                    GoldEnvmapMaterials.GoldReflectAttribute gold = (GoldEnvmapMaterials.GoldReflectAttribute) combinedAttributes.get(GoldEnvmapMaterials.GoldReflectAttribute.goldReflectType);
                    if (gold != null) {
                        shader.set(inputID, shader.context.textureBinder.bind(gold.maskTexture));
                    }
                }
            });
        }
    }

    /**
     * Finds the last main, the first "// final frag color" after it, the next #endif, and the end
     * of that line, where the rim block goes. If any anchor is missing, the default source is
     * returned unchanged.
     */
    public static String buildFragmentShader() {
        String def = PBRShaderProvider.getDefaultFragmentShader();
        int mainStart = def.lastIndexOf("void main() {");
        int finalColor = def.indexOf("// final frag color", mainStart);
        int endifAfter = finalColor < 0 ? -1 : def.indexOf("#endif", finalColor);
        int insertAt = endifAfter < 0 ? -1 : def.indexOf('\n', endifAfter);

        if (mainStart < 0 || insertAt < 0) {
            return def;
        }

        // Rim strength rises as the normal turns from the view vector: with dot(n, v) = 0.5,
        // rimView is 0.5 and 0.25 times colour times alpha is added; head-on adds nothing.
        String rimCode = "#ifdef rimColorFlag\n" +
                "    float rimView = 1.0 - max(0.0, dot(n, v));\n" +
                "    out_FragColor.rgb += rimView * rimView * u_rimColor.rgb * u_rimColor.a;\n" +
                "#endif\n";
        // Placed just before main so they sit at file scope, each under the flag its setter
        // depends on.
        String goldUniforms = "#ifdef rimColorFlag\n" +
                "uniform vec4 u_rimColor;\n" +
                "#endif\n" +
                "#ifdef goldFlag\n" +
                "uniform sampler2D u_goldEnv;\n" +
                "uniform sampler2D u_goldMask;\n" +
                "#endif\n";

        // Runs from main's start through the insertion line, then the rim block; the rest of the
        // default source is appended after it.
        String mainBody = def.substring(mainStart, insertAt + 1) + rimCode;
        String goldAnchor = "vec4 baseColor = getBaseColor();";
        int goldAt = mainBody.indexOf(goldAnchor);
        if (goldAt >= 0) {
            int afterBase = goldAt + goldAnchor.length();
            // Sphere-map lookup from the reflected view direction: a reflection of (0, 0, 1) gives
            // goldM = 4 and samples the texture centre. The mask's blue channel blends the base
            // colour toward base times environment; without a diffuse texture the mask is 1.
            String goldCode = "\n" +
                    "#ifdef goldFlag\n" +
                    "    {\n" +
                    "    vec3 goldR = reflect(normalize(v_position - u_cameraPosition.xyz), getNormal());\n" +
                    "    float goldM = 2.0 * sqrt(goldR.x * goldR.x + goldR.y * goldR.y + (goldR.z + 1.0) * (goldR.z + 1.0));\n" +
                    "    vec3 goldEnv = SRGBtoLINEAR(texture2D(u_goldEnv, goldR.xy / max(goldM, 0.0001) + 0.5)).rgb;\n" +
                    "#ifdef diffuseTextureFlag\n" +
                    "    float goldMask = texture2D(u_goldMask, v_diffuseUV).b;\n" +
                    "#else\n" +
                    "    float goldMask = 1.0;\n" +
                    "#endif\n" +
                    "    baseColor.rgb = mix(baseColor.rgb, baseColor.rgb * goldEnv, goldMask);\n" +
                    "    }\n" +
                    "#endif\n";
            mainBody = mainBody.substring(0, afterBase) + goldCode + mainBody.substring(afterBase);
        }

        return def.substring(0, mainStart) + goldUniforms + mainBody + def.substring(insertAt + 1);
    }

    public static class PulseFader {
        private static final float FULL_LEVEL = 200.0f;
        private float level;
        private float phase;

        /**
         * Active holds level at 200; inactive drains it by elapsed milliseconds. Phase gains 0.2
         * degrees per millisecond, 3.2 for a 16 ms frame, and restarts from 0 after 360.
         */
        public float pulse(float delta, boolean active) {
            float ms = delta * 1000.0f;
            if (active) {
                level = FULL_LEVEL;
            } else {
                level = Math.max(0.0f, level - ms);
            }

            phase += ms * 0.2f;
            if (phase > 360.0f) phase = 0.0f;

            // Envelope stays 1 until level drops below 200 / 3, about 133 ms after release, and
            // reaches 0 at 200 ms. Output swings between half and full envelope; at envelope 1 and
            // phase 30 it is 0.75.
            float envelope = MathUtils.clamp(level / (FULL_LEVEL / 3.0f), 0.0f, 1.0f);
            return envelope * 0.5f + Math.abs(MathUtils.sinDeg(phase)) * envelope * 0.5f;
        }
    }

    public static class BlinkTimer {
        private float time;

        /**
         * While active, time * 4 mod 1 cycles four times a second: 0.1 s gives 0.4, so 1.0; 0.2 s
         * gives 0.8, so 0.15. Going inactive resets time, so the next activation starts bright.
         */
        public float blink(float delta, boolean active) {
            if (!active) {
                time = 0.0f;
                return 0.0f;
            }

            time += delta;
            return time * 4.0f % 1.0f < 0.5f ? 1.0f : 0.15f;
        }
    }

    private static final Color TEMP_COLOR = new Color();
    public static final Color GREEN = new Color(0.0f, 1.0f, 0.0f, 1.0f);
    public static final Color RED = new Color(1.0f, 0.08f, 0.05f, 1.0f);

    public static void applyRim(ModelInstance instance, float intensity) {
        applyRimColor(instance, intensity, GREEN);
    }

    /**
     * The rgb comes from color and alpha holds the intensity. Zero or negative intensity removes
     * the attribute, so the rim flag is dropped the next time a shader is created for that
     * material. A null instance is ignored.
     */
    public static void applyRimColor(ModelInstance instance, float intensity, Color color) {
        if (instance == null) return;
        for (Material material : instance.materials) {
            if (intensity <= 0.0f) {
                if (material.has(RimColorAttribute.TYPE)) {
                    material.remove(RimColorAttribute.TYPE);
                }
                continue;
            }

            RimColorAttribute rim = (RimColorAttribute) material.get(RimColorAttribute.TYPE);
            if (rim == null) {
                // An existing attribute is updated in place; only a missing one is created, from
                // the shared scratch colour.
                material.set(new RimColorAttribute(TEMP_COLOR.set(color.r, color.g, color.b, intensity)));
            } else {
                rim.color.set(color.r, color.g, color.b, intensity);
            }
        }
    }
}
