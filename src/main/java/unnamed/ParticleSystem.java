/*
 * Parses text effect descriptors into groups of renderer, zone, emitter, lifetime and per-particle
 * parameter settings, then spawns particles from those groups, moves them each frame and draws
 * each as a coloured, textured quad. Parsed effects and loaded textures are cached, so each
 * descriptor and image is read from disk at most once, even when the read fails. Particles keep a
 * reference to their group and read its renderer and parameter settings again on every frame.
 * Drawing runs consecutive particles that share a texture and blend mode through one
 * immediate-mode pass.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Configuration-driven 3D particle effects.
 * <p>
 * Effect descriptors are {@code .css} files loaded from {@code gwm/Particles/}. This class is
 * data-driven: each group carries its own renderer state, so every particle knows whether it is
 * additive or alpha-transparent, which texture/atlas cell to use, and how to orient itself.
 */
public class ParticleSystem implements Disposable {

	/** Scale from effect units to world units. */
	private static final float UNIT_SCALE = 0.01f;

	// ---------------------------------------------------------------------- data model

	private static final class Renderer {
		/**
		 * Null when the image file is missing; particles of such a group are still simulated but
		 * are skipped when drawing.
		 */
		Texture texture;
		boolean additive;
		boolean faceDirection;
		/**
		 * The parser clamps both to at least 1, so the atlas divisions in drawParticle never
		 * divide by zero.
		 */
		int atlasColumns = 1, atlasRows = 1;
		/**
		 * In effect units; drawParticle multiplies them by UNIT_SCALE and the Size parameter, then
		 * halves them to get the quad's half extents.
		 */
		float sizeW, sizeH;
	}

	/**
	 * Settings for one per-particle quantity. Which fields are read depends on inputType: Normal
	 * uses value, DoubleValue uses birthValue and deadValue, MutableValue picks randomly from the
	 * two birth and two dead values, and Interpolate uses the times/values curve.
	 */
	private static final class ModelParam {
		boolean enabled;
		String inputType = "Normal";          // Normal | DoubleValue | MutableValue | Interpolate
		float value, birthValue, deadValue;
		float birthValue1, birthValue2, deadValue1, deadValue2;
		/**
		 * Both start empty, so interpolateCurve falls back to value until an Interpolate block
		 * fills them; the parser always gives them the same length.
		 */
		float[] times = new float[0], values = new float[0];
	}

	/** Order of the per-particle model parameters - matches the {@code ModelParam/ParamType} names. */
	private static final String[] PARAM_NAMES = {
		"Red", "Green", "Blue", "Alpha", "Size", "Mass", "Angle", "TextureIndex", "RotateSpeed"};

	/**
	 * Each index must match the position of its name in PARAM_NAMES; Mass (index 5) has no
	 * constant and is never read while simulating or drawing.
	 */
	private static final int RED_INDEX = 0;
	private static final int GREEN_INDEX = 1;
	private static final int BLUE_INDEX = 2;
	private static final int ALPHA_INDEX = 3;
	private static final int SIZE_INDEX = 4;
	private static final int ANGLE_INDEX = 6;
	private static final int TEXTURE_INDEX_INDEX = 7;
	private static final int ROTATE_SPEED_INDEX = 8;

	/** Value used when a parameter is disabled: neutral colour, full opacity, native size. */
	private static final float[] DEFAULT_VALUES = {1, 1, 1, 1, 1, 1, 0, 0, 0};

	/**
	 * One emitter inside an effect; every particle it spawns keeps a reference to it and reads its
	 * physics, renderer and params for its whole life.
	 */
	private static final class Group {
		String name;
		Renderer renderer;
		float friction;
		final Vector3 gravity = new Vector3();

		/**
		 * Zone centre in effect units; it is added to the random spawn offset before scaling to
		 * world units.
		 */
		final Vector3 position = new Vector3();
		float radius;                              // spawn sphere radius

		boolean spheric;
		/**
		 * Spawned all at once by each spawn call; zero or a negative value spawns nothing.
		 */
		int tank;                                 // particles emitted per spawn
		float forceMin, forceMax;                  // launch speed range
		/**
		 * spawnParticle picks a random angle in this range and halves it, so AngleMax 90 tilts a
		 * particle at most 45 degrees from direction.
		 */
		float angleMin, angleMax;                  // cone opening for spheric emission (degrees)
		/**
		 * Normalised after every Emitter block, and reset to +Y if it was zero.
		 */
		final Vector3 direction = new Vector3(0, 1, 0);

		/**
		 * If maxLifeTime is below minLifeTime, every particle lives exactly minLifeTime.
		 */
		float minLifeTime = 1, maxLifeTime = 1;
		/**
		 * Filled with fresh entries when the Group block is parsed, so no entry is ever null when
		 * getParamValue reads it.
		 */
		final ModelParam[] params = new ModelParam[PARAM_NAMES.length];
	}

	/** A parsed particle effect. */
	public static class Effect {
		/**
		 * Groups in descriptor order; since particles are drawn in spawn order, this also orders
		 * their drawing within one spawn.
		 */
		final Array<Group> groups = new Array<Group>();
	}

	private static final class Particle {
		Group group;
		final Vector3 position = new Vector3();
		final Vector3 velocity = new Vector3();
		/**
		 * age grows by delta each update; the particle is removed once age reaches lifetime.
		 */
		float age, lifetime;
		/**
		 * Fixed at spawn time; getParamValue blends linearly from startValues to endValues over
		 * the particle's life, except for Interpolate parameters.
		 */
		final float[] startValues = new float[PARAM_NAMES.length];
		final float[] endValues = new float[PARAM_NAMES.length];
	}

	// ---------------------------------------------------------------------- fields

	// Parsed effects and loaded textures, cached by name/path (including failed loads as null).
	private final ObjectMap<String, Effect> effects = new ObjectMap<String, Effect>();
	/**
	 * Keyed by the normalised .png path that loadTexture builds.
	 */
	private final ObjectMap<String, Texture> textures = new ObjectMap<String, Texture>();

	/**
	 * Live particles in spawn order; removeIndex keeps that order, so draw order stays stable
	 * between frames.
	 */
	private final Array<Particle> particles = new Array<Particle>();
	/**
	 * Room for 6144 vertices with colours and one texture coordinate set and no normals;
	 * updateAndRender flushes at 6000 so a pass never overflows.
	 */
	private final ImmediateModeRenderer20 batch = new ImmediateModeRenderer20(6144, false, true, 1);

	/**
	 * Scratch vectors reused on every call; cornerA also serves as the random tilt axis in
	 * spawnParticle.
	 */
	private final Vector3 right = new Vector3(), up = new Vector3();
	private final Vector3 cornerA = new Vector3(), cornerB = new Vector3();
	private final Vector3 tmp = new Vector3();

	// ---------------------------------------------------------------------- loading

	/** Loads an effect from {@code gwm/Particles/<name>.css}, or {@code null} if it cannot be read. */
	public Effect getEffect (String name) {
		// containsKey rather than a null test, so a cached failed load returns null at once
		// without touching the disk again.
		if (effects.containsKey(name)) return effects.get(name);
		Effect effect = null;
		FileHandle file = Gdx.files.internal("gwm/Particles/" + name + ".css");
		if (file.exists()) effect = parseEffect(file.readString("UTF-8"));
		effects.put(name, effect);
		return effect;
	}

	/**
	 * Matches a word followed by a brace-enclosed body; DOTALL lets the body span lines, and the
	 * lazy match ends it at the first closing brace, so nested braces are not supported. "Zone {
	 * Radius: 5| }" yields block "Zone" with body " Radius: 5| ".
	 */
	private static final Pattern BLOCK_PATTERN = Pattern.compile("(\\w+)\\s*\\{(.*?)\\}", Pattern.DOTALL);
	/**
	 * A key, a colon and a value ending in '|' on the same line; the value cannot contain '|' or a
	 * line break. "ForceMin : 2.5|" yields the pair ForceMin and "2.5" after trimming.
	 */
	private static final Pattern PAIR_PATTERN = Pattern.compile("(\\w+)\\s*:\\s*([^|\\r\\n]*)\\|");

	/**
	 * Blocks are applied in document order, with shared state: a Renderer must come before the
	 * Group that names it, Zone, Emitter, Model and ModelParam blocks apply to the latest Group,
	 * and Interpolate applies to the latest ModelParam.
	 */
	private Effect parseEffect (String text) {
		Effect effect = new Effect();
		ObjectMap<String, Renderer> renderers = new ObjectMap<String, Renderer>();
		Group group = null;
		ModelParam modelParam = null;

		Matcher blockMatcher = BLOCK_PATTERN.matcher(text);
		while (blockMatcher.find()) {
			String block = blockMatcher.group(1);
			Array<String[]> pairs = new Array<String[]>();
			Matcher pairMatcher = PAIR_PATTERN.matcher(blockMatcher.group(2));
			while (pairMatcher.find())
				pairs.add(new String[] {pairMatcher.group(1), pairMatcher.group(2).trim()});

			switch (block) {
			case "Renderer": {
				Renderer renderer = new Renderer();
				String renderName = "";
				for (String[] pair : pairs) {
					switch (pair[0]) {
					case "Name": renderName = pair[1]; break;
					case "Texture": renderer.texture = loadTexture(pair[1]); break;
					// Any value starting with "Add" selects additive blending; everything else
					// uses alpha blending.
					case "Blend": renderer.additive = pair[1].startsWith("Add"); break;
					case "Orientation": renderer.faceDirection = pair[1].startsWith("Direction"); break;
					// The value is truncated to an int and clamped to at least 1, so "0" or
					// unparsable text gives one column.
					case "AtlasDimensionsX": renderer.atlasColumns = Math.max(1, (int)parseFloat(pair[1])); break;
					case "AtlasDimensionsY": renderer.atlasRows = Math.max(1, (int)parseFloat(pair[1])); break;
					case "SizeW": renderer.sizeW = parseFloat(pair[1]); break;
					case "SizeH": renderer.sizeH = parseFloat(pair[1]); break;
					}
				}
				// A later Renderer with the same name replaces the earlier one, but only for
				// groups parsed after it.
				renderers.put(renderName, renderer);
				break;
			}
			case "Group": {
				group = new Group();
				for (int i = 0; i < PARAM_NAMES.length; i++) group.params[i] = new ModelParam();
				for (String[] pair : pairs) {
					if (pair[0].equals("Name")) group.name = pair[1];
					else if (pair[0].equals("Friction")) group.friction = parseFloat(pair[1]);
					else if (pair[0].equals("Gravity")) parseVector(pair[1], group.gravity);
					else if (pair[0].equals("Renderer")) group.renderer = renderers.get(pair[1]);
				}
				effect.groups.add(group);
				break;
			}
			case "Zone":
				// Blocks that appear before any Group are ignored.
				if (group == null) break;
				for (String[] pair : pairs) {
					if (pair[0].equals("Position")) parseVector(pair[1], group.position);
					else if (pair[0].equals("Radius")) group.radius = parseFloat(pair[1]);
				}
				break;
			case "Emitter":
				if (group == null) break;
				for (String[] pair : pairs) {
					switch (pair[0]) {
					case "Type": group.spheric = pair[1].contains("Spheric"); break;
					case "Tank": group.tank = (int)parseFloat(pair[1]); break;
					case "ForceMin": group.forceMin = parseFloat(pair[1]); break;
					case "ForceMax": group.forceMax = parseFloat(pair[1]); break;
					case "Direction": parseVector(pair[1], group.direction); break;
					case "AngleMin": group.angleMin = parseFloat(pair[1]); break;
					case "AngleMax": group.angleMax = parseFloat(pair[1]); break;
					}
				}
				// A missing or zero direction falls back to +Y, so normalising always leaves a
				// unit vector for the spheric cone.
				if (group.direction.isZero()) group.direction.set(0, 1, 0);
				group.direction.nor();
				break;
			case "Model":
				if (group == null) break;
				for (String[] pair : pairs) {
					if (pair[0].equals("MinLifeTime")) group.minLifeTime = parseFloat(pair[1]);
					else if (pair[0].equals("MaxLifeTime")) group.maxLifeTime = parseFloat(pair[1]);
				}
				break;
			case "ModelParam":
				// Cleared first, so an Interpolate block after an unknown or orphaned ModelParam
				// cannot attach to an earlier parameter.
				modelParam = null;
				if (group == null) break;
				String paramType = null;
				for (String[] pair : pairs)
					if (pair[0].equals("ParamType")) paramType = pair[1];
				for (int i = 0; i < PARAM_NAMES.length; i++) {
					// An unknown ParamType leaves modelParam null; a repeated type overwrites the
					// fields of the same entry.
					if (PARAM_NAMES[i].equals(paramType)) modelParam = group.params[i];
				}
				if (modelParam == null) break;
				for (String[] pair : pairs) {
					switch (pair[0]) {
					case "Enable": modelParam.enabled = pair[1].equals("true"); break;
					case "InputType": modelParam.inputType = pair[1]; break;
					case "Value": modelParam.value = parseFloat(pair[1]); break;
					case "BirthValue": modelParam.birthValue = parseFloat(pair[1]); break;
					case "DeadValue": modelParam.deadValue = parseFloat(pair[1]); break;
					case "BirthValue1": modelParam.birthValue1 = parseFloat(pair[1]); break;
					case "BirthValue2": modelParam.birthValue2 = parseFloat(pair[1]); break;
					case "DeadValue1": modelParam.deadValue1 = parseFloat(pair[1]); break;
					case "DeadValue2": modelParam.deadValue2 = parseFloat(pair[1]); break;
					}
				}
				break;
			case "Interpolate": {
				ModelParam target = modelParam;
				if (target == null) break;
				Array<Float> times = new Array<Float>();
				Array<Float> values = new Array<Float>();
				for (String[] pair : pairs) {
					if (pair[0].equals("Time")) times.add(parseFloat(pair[1]));
					else if (pair[0].equals("Value")) values.add(parseFloat(pair[1]));
				}
				// Time and Value entries are paired in order and unmatched extras are dropped:
				// Time 0, Value 1, Time 1, Value 0, Time 2 gives two points.
				int points = Math.min(times.size, values.size);
				target.times = new float[points];
				target.values = new float[points];
				for (int i = 0; i < points; i++) {
					target.times[i] = times.get(i);
					target.values[i] = values.get(i);
				}
				// Cleared so a second Interpolate block cannot overwrite this curve without a new
				// ModelParam.
				modelParam = null;
				break;
			}
			default:
				break;
			}
		}
		return effect;
	}

	private Texture loadTexture (String tgaPath) {
		// Descriptors name .tga files; backslashes become slashes and a trailing .tga becomes
		// .png, so "Fx\spark.tga" is loaded as "Fx/spark.png".
		String path = tgaPath.replace('\\', '/').replaceAll("\\.tga$", ".png");
		if (textures.containsKey(path)) return textures.get(path);
		Texture texture = null;
		FileHandle file = Gdx.files.internal("gwm/Particles/" + path);
		if (file.exists()) texture = AlphaMaskLoader.loadTexture(file, false);
		// Linear filtering in both directions, since quads are scaled freely.
		if (texture != null) texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		textures.put(path, texture);
		return texture;
	}

	private static float parseFloat (String text) {
		try {
			// Malformed numbers yield 0 instead of throwing, so one bad field cannot abort
			// parsing.
			return Float.parseFloat(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void parseVector (String text, Vector3 out) {
		String[] parts = text.split(",");
		// Fewer than three comma-separated parts leave out unchanged; parts beyond the third are
		// ignored.
		if (parts.length >= 3) out.set(parseFloat(parts[0]), parseFloat(parts[1]), parseFloat(parts[2]));
	}

	// ---------------------------------------------------------------------- spawning

	/** Spawns a shot of effect {@code name} centred on the given world position. */
	public void spawn (String name, Vector3 worldPosition) {
		Effect effect = getEffect(name);
		// A missing or unreadable effect spawns nothing.
		if (effect == null) return;
		for (Group group : effect.groups) {
			for (int i = 0; i < group.tank; i++)
				spawnParticle(group, worldPosition);
		}
	}

	private void spawnParticle (Group group, Vector3 origin) {
		Particle particle = new Particle();
		particle.group = group;
		// Uniform between minLifeTime and the larger of the two bounds.
		particle.lifetime = MathUtils.random(group.minLifeTime, Math.max(group.minLifeTime, group.maxLifeTime));

		// spawn position inside the zone radius (model units), offset to the entity.
		tmp.setToRandomDirection().scl(group.radius * (float)Math.cbrt(MathUtils.random()));
		// Zone centre plus offset is scaled to world units first, then the world-space origin is
		// added unscaled.
		particle.position.set(group.position).add(tmp).scl(ParticleSystem.UNIT_SCALE).add(origin);

		float force = MathUtils.random(group.forceMin, Math.max(group.forceMin, group.forceMax)) * ParticleSystem.UNIT_SCALE;
		if (group.spheric) {
			// The random cone angle is halved to give the tilt away from direction, in degrees.
			float cone = MathUtils.random(group.angleMin, group.angleMax) * 0.5f;
			perpendicularTo(group.direction, cornerA);
			// Spinning the perpendicular axis randomly about direction spreads the tilt evenly
			// around the cone.
			cornerA.rotate(group.direction, MathUtils.random(360f));
			particle.velocity.set(group.direction).rotate(cornerA, cone).scl(force);
		} else {
			// Velocity points outward from the zone centre along the spawn offset; with radius 0
			// the offset is zero, so the particle moves only under gravity.
			particle.velocity.set(tmp).nor().scl(force);
		}

		for (int i = 0; i < PARAM_NAMES.length; i++) {
			ModelParam param = group.params[i];
			if (!param.enabled) {
				particle.startValues[i] = particle.endValues[i] = DEFAULT_VALUES[i];
			} else if (param.inputType.equals("DoubleValue")) {
				particle.startValues[i] = param.birthValue;
				particle.endValues[i] = param.deadValue;
			} else if (param.inputType.equals("MutableValue")) {
				particle.startValues[i] = MathUtils.random(param.birthValue1, param.birthValue2);
				particle.endValues[i] = MathUtils.random(param.deadValue1, param.deadValue2);
			} else {
				// Both Normal and Interpolate land here; Interpolate values are replaced by the
				// curve when read.
				particle.startValues[i] = particle.endValues[i] = param.value;
			}
		}
		particles.add(particle);
	}

	private static void perpendicularTo (Vector3 axis, Vector3 out) {
		// Crossing with X, or with Y when the axis is nearly parallel to X, keeps the cross
		// product well away from zero length.
		out.set(Math.abs(axis.x) < 0.9f ? Vector3.X : Vector3.Y).crs(axis).nor();
	}

	// ---------------------------------------------------------------------- simulation

	private static float getParamValue (Particle particle, int paramIndex, float progress) {
		ModelParam param = particle.group.params[paramIndex];
		if (param.enabled && param.inputType.equals("Interpolate"))
			return interpolateCurve(param, progress);
		// Linear blend by progress in 0..1: start 1, end 0 at progress 0.25 gives 0.75.
		return particle.startValues[paramIndex] + (particle.endValues[paramIndex] - particle.startValues[paramIndex]) * progress;
	}

	/**
	 * Piecewise-linear curve over times in ascending order, clamped to the first and last values
	 * outside them. With times {0, 0.5, 1}, values {0, 1, 0} and progress 0.75, i is 2, t is 0.5
	 * and the result is 0.5.
	 */
	private static float interpolateCurve (ModelParam param, float progress) {
		int count = param.times.length;
		if (count == 0) return param.value;
		if (progress <= param.times[0]) return param.values[0];
		for (int i = 1; i < count; i++) {
			if (progress <= param.times[i]) {
				float span = param.times[i] - param.times[i - 1];
				// A zero or negative span, from repeated times, jumps straight to the later value.
				float t = span <= 0 ? 1 : (progress - param.times[i - 1]) / span;
				return param.values[i - 1] + (param.values[i] - param.values[i - 1]) * t;
			}
		}
		return param.values[count - 1];
	}

	/** Advances the simulation and draws everything with the given camera. */
	public void updateAndRender (Camera camera, float delta) {
		// gravity is given in effect units; convert to world units.
		final float s = ParticleSystem.UNIT_SCALE;
		// simulate
		for (int i = particles.size - 1; i >= 0; i--) {
			// Walking backwards lets removeIndex drop an element without skipping the next one.
			Particle particle = particles.get(i);
			particle.age += delta;
			if (particle.age >= particle.lifetime) {
				particles.removeIndex(i);
				continue;
			}
			Group group = particle.group;
			// Explicit Euler step: gravity changes velocity first, then the updated velocity moves
			// the position.
			particle.velocity.mulAdd(group.gravity, delta * s);
			// Linear damping clamped at zero so a large friction times delta stops the particle
			// instead of reversing it; friction 2 with delta 0.1 keeps 80% of the speed.
			if (group.friction > 0) particle.velocity.scl(Math.max(0f, 1f - group.friction * delta));
			particle.position.mulAdd(particle.velocity, delta);
		}
		// With no particles left, the GL state is left untouched.
		if (particles.size == 0) return;

		// render
		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		// Depth test stays on but depth writes are off, so opaque geometry hides particles while
		// particles never hide each other.
		Gdx.gl.glDepthMask(false);
		Gdx.gl.glEnable(GL20.GL_BLEND);

		Texture boundTexture = null;
		boolean boundAdditive = false;
		int vertexCount = 0;
		for (Particle particle : particles) {
			Renderer renderer = particle.group.renderer;
			if (renderer == null || renderer.texture == null) continue;

			// A new pass starts when the texture or blend mode changes, or once 6000 vertices
			// (1000 quads at 6 each) are queued, below the 6144-vertex capacity.
			if (renderer.texture != boundTexture || renderer.additive != boundAdditive
				|| vertexCount >= 6000) {
				// The previous pass is flushed before the blend function changes, so its quads are
				// drawn with their own blend mode.
				if (boundTexture != null) batch.end();
				boundTexture = renderer.texture;
				boundAdditive = renderer.additive;
				// Additive adds the alpha-weighted colour onto what is already drawn; otherwise it
				// is the usual alpha blend.
				Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, boundAdditive ? GL20.GL_ONE : GL20.GL_ONE_MINUS_SRC_ALPHA);
				boundTexture.bind(0);
				batch.begin(camera.combined, GL20.GL_TRIANGLES);
				batch.getShader().setUniformi("u_sampler0", 0);
				vertexCount = 0;
			}
			drawParticle(camera, particle, renderer);
			vertexCount += 6;
		}
		if (boundTexture != null) batch.end();

		// Restores depth writes and standard alpha blending for rendering that follows.
		Gdx.gl.glDepthMask(true);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
	}

	private void drawParticle (Camera camera, Particle particle, Renderer renderer) {
		// Clamped because a particle can be drawn in the same frame its age reaches the clamp
		// range.
		float progress = Math.min(1f, particle.age / particle.lifetime);
		// renderer sizes are given in effect units; convert to world units.
		final float s = ParticleSystem.UNIT_SCALE;
		float particleScale = getParamValue(particle, SIZE_INDEX, progress);
		// sizeW 200 with a Size value of 1.5 gives a half width of 200 × 0.01 × 1.5 × 0.5 = 1.5
		// world units.
		float halfWidth = renderer.sizeW * s * particleScale * 0.5f;
		float halfHeight = renderer.sizeH * s * particleScale * 0.5f;

		// Up runs along the velocity and right is perpendicular to both velocity and the view
		// vector, so the quad stretches along its motion while still facing the camera; zero
		// velocity falls back to camera up.
		if (renderer.faceDirection) {
			up.set(particle.velocity);
			if (up.isZero(1e-6f)) up.set(camera.up);
			up.nor();
			right.set(up).crs(tmp.set(camera.position).sub(particle.position)).nor();
		} else {
			// Angle plus RotateSpeed times age, in degrees, spins the camera-facing quad about the
			// view direction.
			float angle = getParamValue(particle, ANGLE_INDEX, progress)
				+ getParamValue(particle, ROTATE_SPEED_INDEX, progress) * particle.age;
			right.set(camera.direction).crs(camera.up).nor();
			up.set(camera.up);
			if (angle != 0) {
				right.rotate(camera.direction, angle);
				up.rotate(camera.direction, angle);
			}
		}
		right.scl(halfWidth);
		up.scl(halfHeight);

		// atlas cell for this particle (texture-index animation).
		int cell = renderer.atlasColumns * renderer.atlasRows;
		// In a 4×2 atlas, index 5 is column 1, row 1, giving u 0.25 to 0.5 and v 0.5 to 1.0;
		// out-of-range indices are clamped to the first or last cell.
		int index = MathUtils.clamp((int)getParamValue(particle, TEXTURE_INDEX_INDEX, progress), 0, cell - 1);
		float u = (float)(index % renderer.atlasColumns) / renderer.atlasColumns;
		float v = (float)(index / renderer.atlasColumns) / renderer.atlasRows;
		float u2 = u + 1f / renderer.atlasColumns;
		float v2 = v + 1f / renderer.atlasRows;

		float red = getParamValue(particle, RED_INDEX, progress);
		float green = getParamValue(particle, GREEN_INDEX, progress);
		float blue = getParamValue(particle, BLUE_INDEX, progress);
		float alpha = getParamValue(particle, ALPHA_INDEX, progress);
		// Each channel is clamped to 0..1 before packing, since curves or random ranges may exceed
		// it.
		float color = Color.toFloatBits(MathUtils.clamp(red, 0, 1), MathUtils.clamp(green, 0, 1),
			MathUtils.clamp(blue, 0, 1), MathUtils.clamp(alpha, 0, 1));

		// quad around particle: (-w,-h) (+w,-h) (+w,+h) (-w,+h)
		cornerA.set(particle.position).sub(right).sub(up);
		cornerB.set(particle.position).add(right).add(up);

		// Two triangles, cornerA–bottom-right–cornerB and cornerA–cornerB–top-left; the bottom
		// corners use v2, so the texture's top row is drawn at the quad's top.
		batch.color(color); batch.texCoord(u, v2); batch.vertex(cornerA.x, cornerA.y, cornerA.z);
		batch.color(color); batch.texCoord(u2, v2); batch.vertex(particle.position.x + right.x - up.x, particle.position.y + right.y - up.y, particle.position.z + right.z - up.z);
		batch.color(color); batch.texCoord(u2, v); batch.vertex(cornerB.x, cornerB.y, cornerB.z);

		batch.color(color); batch.texCoord(u, v2); batch.vertex(cornerA.x, cornerA.y, cornerA.z);
		batch.color(color); batch.texCoord(u2, v); batch.vertex(cornerB.x, cornerB.y, cornerB.z);
		batch.color(color); batch.texCoord(u, v); batch.vertex(particle.position.x - right.x + up.x, particle.position.y - right.y + up.y, particle.position.z - right.z + up.z);
	}

	@Override
	public void dispose () {
		// Textures shared by cached effects are freed here too, so those effects cannot be drawn
		// after dispose.
		batch.dispose();
		for (Texture texture : textures.values()) {
			if (texture != null) texture.dispose();
		}
	}
}
