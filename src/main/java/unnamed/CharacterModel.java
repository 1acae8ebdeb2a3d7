/*
 * Shows an animated character preview that can carry a weapon, the scenes loaded from the weapon's
 * scope and magazine paths, and a backpack, and renders it into a screen viewport under two
 * directional lights and image-based lighting. setModel, setWeapon and setBackpack swap scenes in
 * the SceneManager and return early when their input has not changed. update advances the yaw spin
 * and the animator, then places each attachment on a bone of the posed model. renderViewport sets
 * up the camera and draws. Lighting resources either come from a shared Environment2, which this
 * object never disposes, or are baked and owned here. Call update before rendering so attachments
 * follow the current pose.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.utils.DepthShaderProvider;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import net.mgsx.gltf.scene3d.attributes.PBRCubemapAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute;
import net.mgsx.gltf.scene3d.lights.DirectionalLightEx;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneAsset;
import net.mgsx.gltf.scene3d.scene.SceneManager;
import net.mgsx.gltf.scene3d.shaders.PBRShaderProvider;
import net.mgsx.gltf.scene3d.utils.IBLBuilder;

public class CharacterModel implements Disposable {

	/** Clears all loaded scenes and resets the effect cache. */
	public static void preload() {
		AssetLoader.clearAllScenes();
		WeaponPreview.resetInstance();
	}

	/**
	 * Shared lighting/IBL resources, built once and reused by every model view that is given
	 * them.
	 */
	public static final class Environment2 implements Disposable {
		/**
		 * Read directly by CharacterModel's constructor, which reuses these providers and maps
		 * instead of building its own.
		 */
		final ShaderProvider shaderProvider;
		final DepthShaderProvider depthProvider;
		final Cubemap irradianceMap;
		final Cubemap radianceMap;
		final Texture brdfTexture;

		/**
		 * Builds the same lighting set a standalone CharacterModel bakes. The indoor IBL builder
		 * is seeded with a fresh key light and disposed once both cubemaps exist, because only the
		 * maps are kept.
		 */
		public Environment2() {
			shaderProvider = GameWorld.createShaderProvider(false);
			depthProvider = PBRShaderProvider.createDefaultDepth(64);
			IBLBuilder iblBuilder = IBLBuilder.createIndoor(createKeyLight());
			irradianceMap = iblBuilder.buildIrradianceMap(32);
			radianceMap = iblBuilder.buildRadianceMap(6);
			iblBuilder.dispose();
			brdfTexture = new Texture(Gdx.files.classpath("net/mgsx/gltf/shaders/brdfLUT.png"));
		}

		@Override
		public void dispose() {
			// Frees everything built in the constructor. CharacterModel.dispose returns early for
			// shared environments, so the owner must call this once every model using it is
			// finished.
			shaderProvider.dispose();
			depthProvider.dispose();
			irradianceMap.dispose();
			radianceMap.dispose();
			brdfTexture.dispose();
		}
	}

	/**
	 * Returns a new light on each call, so the IBL bake and each scene environment get separate
	 * instances with identical settings. The direction is normalised after it is set.
	 */
	private static DirectionalLightEx createKeyLight() {
		DirectionalLightEx keyLight = new DirectionalLightEx();
		keyLight.direction.set(.5f, -.6f, -1f).nor();
		keyLight.color.set(1f, .93f, .85f, 1f);
		keyLight.intensity = 2.4f;
		return keyLight;
	}

	private final SceneManager sceneManager;
	/**
	 * The 1x1 viewport given here is replaced by the target rectangle's size on every
	 * renderViewport call.
	 */
	private final PerspectiveCamera camera = new PerspectiveCamera(26, 1f, 1f);

	private final Cubemap irradianceMap;
	private final Cubemap radianceMap;
	private final Texture brdfLut;
	private final Environment2 environment;

	private Scene modelScene;
	private Scene weaponScene;
	private Scene scopeScene;
	private Scene magazineScene;

	/**
	 * Translation to the attach node in the weapon model, scaled by 100. In update it is
	 * multiplied after the gun bone and before UNIT_SCALE.
	 */
	private final Matrix4 scopeOffset = new Matrix4();
	private final Matrix4 magazineOffset = new Matrix4();

	private SkeletonAnimator animator;
	private AnimationSet animations;
	/**
	 * Prefix of clip names for the current model. A hint "X" gives "X@". It keeps its old value
	 * when a new model has no animations.
	 */
	private String animPrefix = "";
	private WeaponDef weapon;
	private CharacterDef model;
	/**
	 * The three item paths joined with "|", used only to detect a change. Null means no weapon.
	 */
	private String weaponKey;

	// model yaw in degrees, its decaying angular speed, and elapsed time
	private float yaw = -28f;
	/**
	 * Degrees per second, set by kick and decayed in update.
	 */
	private float yawSpeed;
	private float time;

	// scale applied to the attached models
	private static final Matrix4 UNIT_SCALE = new Matrix4().setToScaling(100f, 100f, 100f);

	// backpack scene and the model path it was loaded from
	private Scene backpackScene;
	/**
	 * Path compared by setBackpack to skip reloading. Null means no backpack.
	 */
	private String backpackPath;

	public CharacterModel() {
		this(null);
	}

	/**
	 * With a shared environment the scene manager reuses its shader providers and IBL maps.
	 * Otherwise it creates its own providers and bakes IBL from this model's key light.
	 */
	public CharacterModel(Environment2 shared) {
		this.environment = shared;
		sceneManager = shared != null
				? new SceneManager(shared.shaderProvider, shared.depthProvider)
				: new SceneManager(GameWorld.createShaderProvider(false), PBRShaderProvider.createDefaultDepth(64));
		DirectionalLightEx keyLight = createKeyLight();
		sceneManager.environment.add(keyLight);
		// Second light from the opposite side, with a more orange colour and a lower intensity
		// than the key light.
		DirectionalLightEx fillLight = new DirectionalLightEx();
		fillLight.direction.set(-.8f, -.2f, .9f).nor();
		fillLight.color.set(1f, .55f, .2f, 1f);
		fillLight.intensity = 1.6f;
		sceneManager.environment.add(fillLight);

		if (shared != null) {
			irradianceMap = shared.irradianceMap;
			radianceMap = shared.radianceMap;
			brdfLut = shared.brdfTexture;
		} else {
			// no shared environment: bake and own the IBL resources
			IBLBuilder iblBuilder = IBLBuilder.createIndoor(keyLight);
			irradianceMap = iblBuilder.buildIrradianceMap(32);
			radianceMap = iblBuilder.buildRadianceMap(6);
			iblBuilder.dispose();
			brdfLut = new Texture(Gdx.files.classpath("net/mgsx/gltf/shaders/brdfLUT.png"));
		}

		sceneManager.setAmbientLight(0.6f);
		// These three attributes give the PBR shaders their BRDF lookup and specular and diffuse
		// environment maps. Without them, image-based lighting has no input.
		sceneManager.environment.set(new PBRTextureAttribute(PBRTextureAttribute.BRDFLUTTexture, brdfLut));
		sceneManager.environment.set(PBRCubemapAttribute.createSpecularEnv(radianceMap));
		sceneManager.environment.set(PBRCubemapAttribute.createDiffuseEnv(irradianceMap));

		sceneManager.setCamera(camera);
	}

	public static SceneAsset getModelAsset(CharacterDef def) {
		return loadAsset(def.thirdPersonModel);
	}

	private static SceneAsset loadAsset(String path) {
		return AssetLoader.loadScene(path);
	}

	public void setModel(CharacterDef def) {
		// Skips work when the same definition is already shown, or when null is set again. If the
		// same non-null def has no scene because its asset failed to load, the load is tried
		// again.
		if (def == model && (modelScene != null || def == null)) return;
		model = def;
		if (modelScene != null) sceneManager.removeScene(modelScene);
		modelScene = null;
		animator = null;

		// A failed load leaves modelScene null, which makes update skip posing and render draw
		// nothing.
		SceneAsset asset = def == null ? null : getModelAsset(def);
		if (asset == null) return;
		modelScene = new Scene(asset.scene);
		LodUtils.disableNonBaseLods(modelScene);
		sceneManager.addScene(modelScene);

		SkeletonData info = SkeletonData.load(def.thirdPersonModel);
		animations = null;
		// An animator is only created when the model has SkeletonData and the definition names an
		// animation set. Otherwise the model stays static and animator stays null.
		if (info != null && !def.thirdPersonAnim.isEmpty()) {
			animator = new SkeletonAnimator(modelScene.modelInstance, info);
			animations = AnimationSet.load(def.thirdPersonAnim);
			animPrefix = def.animationHint + "@";
			animator.play(findAnimation(), true, 1f, 0f);
		}
	}

	/**
	 * Picks the default clip in this order: the weapon's idle hint, the typed Idle clip, the typed
	 * StandingAim clip, the plain StandingIdle clip, then the plain StandingAim clip. It returns
	 * null when none exist. Callers only reach it with an animator, which means animations was
	 * loaded.
	 */
	private AnimationSet.AnimationClip findAnimation() {
		String type = weapon == null ? "" : weapon.getAnimationType();
		// fall back to ungrouped clips when there is no aim clip for this weapon type
		if (animations.getClip(animPrefix + type + "StandingAim") == null) {
			type = "";
		}
		AnimationSet.AnimationClip anim = null;
		if (weapon != null && !weapon.animationIdleHint.isEmpty()) {
			anim = animations.getClip(animPrefix + weapon.animationIdleHint);
		}
		if (anim == null && !type.isEmpty()) {
			anim = animations.getClip(animPrefix + type + "Idle");
			if (anim == null) {
				anim = animations.getClip(animPrefix + type + "StandingAim");
			}
		}
		if (anim == null) {
			anim = animations.getClip(animPrefix + "StandingIdle");
		}
		if (anim == null) {
			anim = animations.getClip(animPrefix + "StandingAim");
		}
		return anim;
	}

	public void setBackpack(ItemDef item) {
		String path = item == null ? null : item.model;
		// Objects.equals treats two nulls as equal, so removing an absent backpack does nothing.
		if (java.util.Objects.equals(path, backpackPath)) return;
		backpackPath = path;
		if (backpackScene != null) sceneManager.removeScene(backpackScene);
		backpackScene = null;
		SceneAsset asset = path == null ? null : loadAsset(path);
		if (asset == null) return;
		backpackScene = new Scene(asset.scene);
		sceneManager.addScene(backpackScene);
	}

	public void setWeapon(WeaponDef item) {
		// All three paths are in the key, so changing only the scope or magazine path still
		// rebuilds every attachment. Two items with equal paths count as the same weapon.
		String key = item == null ? null : item.modelPath + "|" + item.scopePath + "|" + item.magazinePath;
		if (java.util.Objects.equals(key, weaponKey)) return;
		weaponKey = key;
		// Stored before findAnimation so the chosen clip reflects the new weapon. The clip change
		// blends over 0.25.
		weapon = item;
		if (animator != null) {
			AnimationSet.AnimationClip anim = findAnimation();
			if (anim != null) {
				animator.playIfChanged(anim, true, 1f, 0.25f);
			}
		}

		if (weaponScene != null) sceneManager.removeScene(weaponScene);
		if (scopeScene != null) sceneManager.removeScene(scopeScene);
		if (magazineScene != null) sceneManager.removeScene(magazineScene);
		// All attachments are cleared before reloading, so a weapon whose model fails to load
		// leaves nothing attached.
		weaponScene = scopeScene = magazineScene = null;

		SceneAsset asset = item == null ? null : loadAsset(item.modelPath);
		if (asset == null) return;

		weaponScene = new Scene(asset.scene);
		sceneManager.addScene(weaponScene);

		// The extra scene is only attached when its asset loads and the weapon model has the named
		// node, searched recursively. Otherwise it stays null and update skips it.
		SceneAsset scopeAsset = loadAsset(item.scopePath);
		Node scopeNode = weaponScene.modelInstance.getNode("scope_point", true);
		if (scopeAsset != null && scopeNode != null) {
			scopeScene = new Scene(scopeAsset.scene);
			// Scaling by 100 matches UNIT_SCALE. A weapon point q lands at gun·100q, and a scope
			// point p lands at gun·(offset+100p), so offset = 100·node position puts the scope
			// origin on the node.
			scopeOffset.setToTranslation(scopeNode.globalTransform.getTranslation(new Vector3()).scl(100f));
			sceneManager.addScene(scopeScene);
		}

		SceneAsset magAsset = loadAsset(item.magazinePath);
		Node magNode = weaponScene.modelInstance.getNode("mag_point", true);
		if (magAsset != null && magNode != null) {
			magazineScene = new Scene(magAsset.scene);
			magazineOffset.setToTranslation(magNode.globalTransform.getTranslation(new Vector3()).scl(100f));
			sceneManager.addScene(magazineScene);
		}
	}

	/** Animation names for the current model, with the hint prefix stripped, sorted. */
	public Array<String> listAnimations() {
		Array<String> result = new Array<>();
		if (animations == null) return result;
		// Clips under other prefixes are skipped. With prefix "X@", "X@Idle" becomes "Idle".
		for (String name : animations.clips.keys()) {
			if (name.startsWith(animPrefix)) {
				result.add(name.substring(animPrefix.length()));
			}
		}
		result.sort();
		return result;
	}

	/**
	 * Rebuilds the model scene, keeping the current clip and its playback time so the result
	 * stays at the same pose.
	 */
	public void reloadModel(CharacterDef def) {
		// Both values are read before setModel, because setModel discards the animator. If def is
		// unchanged and loaded, setModel keeps the animator and the same clip restarts at the same
		// time.
		AnimationSet.AnimationClip current = animator == null ? null : animator.getAnimation();
		float time = animator == null ? 0f : animator.getTime();
		setModel(def);
		if (animator != null && current != null) {
			animator.playFrom(current, true, 1f, 0f, time);
		}
	}

	public void playAnimation(String name) {
		if (animator == null) return;
		// Null chooses the default clip through findAnimation. Otherwise the name is given without
		// the model prefix. Unknown names are ignored.
		AnimationSet.AnimationClip clip = name == null ? findAnimation() : animations.getClip(animPrefix + name);
		if (clip != null) {
			animator.play(clip, true, 1f, 0.15f);
		}
	}

	public void playAim() {
		if (animator == null) return;
		String type = weapon == null ? "" : weapon.getAnimationType();
		// Falls back from the weapon-typed aim clip to the plain one. It plays without blending.
		AnimationSet.AnimationClip anim = animations.getClip(animPrefix + type + "StandingAim");
		if (anim == null) {
			anim = animations.getClip(animPrefix + "StandingAim");
		}
		if (anim != null) {
			animator.play(anim, true, 1f, 0f);
		}
	}

	public void setAimYaw(float deg) {
		yaw = deg;
		// Stopping the spin keeps a pending kick from moving the model off the given angle.
		yawSpeed = 0f;
	}

	/**
	 * Multiplies the camera distance of 4.9. cameraOffsetY shifts both the eye and the look target
	 * vertically, so the view angle is unchanged.
	 */
	public float cameraZoom = 1f;
	public float cameraOffsetY = 0f;

	/** World position of a skeleton node, following the live animation. */
	public Vector3 getNodePosition(String nodeId) {
		if (animator == null || modelScene == null || nodeId == null) return null;
		// Matching ignores case, punctuation and a trailing "node". "Spine3-node" and "spine3"
		// both become "spine3". Each skeleton entry is compared by both name and id.
		final String wanted = normalizeNodeName(nodeId);

		for (int i = 0; i < animator.data.nodeCount; i++) {
			String nodeName = normalizeNodeName(animator.data.nodeNames[i]);
			if (wanted.equals(nodeName)
					|| wanted.equals(normalizeNodeName(animator.data.nodeIds[i]))) {
				// Applies the same chain used to place attachments: model yaw, then the animator's
				// root transform, then the bone's current transform. It returns a new vector, or
				// null when nothing matches.
				return new Matrix4(modelScene.modelInstance.transform)
						.mul(animator.transform)
						.mul(animator.getBoneTransform(i))
						.getTranslation(new Vector3());
			}
		}
		return null;
	}

	private static String normalizeNodeName(String value) {
		if (value == null) return "";
		String normalized = value.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
		if (normalized.endsWith("node")) {
			normalized = normalized.substring(0, normalized.length() - 4);
		}
		return normalized;
	}

	public PerspectiveCamera getCamera() {
		return camera;
	}

	/** World-space segment endpoints of the skeleton for debug visualization. */
	public void collectBonePoints(Array<Vector3> points) {
		points.clear();
		if (animator == null || modelScene == null) return;
		final Matrix4 world = new Matrix4(modelScene.modelInstance.transform).mul(animator.transform);
		for (int i = 0; i < animator.data.nodeCount; i++) {
			int parent = animator.data.parentIndices[i];
			// Root bones add nothing. Every other bone adds a child point followed by its parent
			// point, so the list always has an even size.
			if (parent < 0) continue;
			points.add(new Matrix4(world).mul(animator.getBoneTransform(i)).getTranslation(new Vector3()));
			points.add(new Matrix4(world).mul(animator.getBoneTransform(parent)).getTranslation(new Vector3()));
		}
	}

	/** Adds a yaw impulse whose spin decays over a short while. */
	public void kick(float impulse) {
		// With an impulse of 1, yaw jumps by 0.9 degrees at once and then spins at 18 degrees per
		// second while update decays it.
		yawSpeed = impulse * 18f;
		yaw += impulse * 0.9f;
	}

	public void update(float delta) {
		time += delta;
		yaw += yawSpeed * delta;
		// Each second the speed shrinks by a factor of 1 − 4·delta, floored at 0. At 60 fps that
		// is about 0.933 per frame. A frame of 0.25 s or longer stops the spin at once.
		yawSpeed *= Math.max(0f, 1f - delta * 4f);
		if (modelScene != null) {
			if (animator != null) {
				animator.update(delta);
			}
			// setToRotation replaces the whole transform, so yaw is an absolute angle and nothing
			// builds up between frames.
			modelScene.modelInstance.transform.setToRotation(Vector3.Y, yaw);

			// The weapon and its extra scenes hang from this bone. Without an animator or the
			// bone, the weapon is moved to a fixed point 10 units below the origin.
			Matrix4 gun = animator == null ? null : animator.getBoneTransformByName("gun_point-node");
			if (weaponScene != null && gun != null) {
				weaponScene.modelInstance.transform
						.set(modelScene.modelInstance.transform).mul(animator.transform).mul(gun).mul(UNIT_SCALE);

				if (scopeScene != null) {
					scopeScene.modelInstance.transform
							.set(modelScene.modelInstance.transform).mul(animator.transform).mul(gun).mul(scopeOffset).mul(UNIT_SCALE);
				}
				if (magazineScene != null) {
					magazineScene.modelInstance.transform
							.set(modelScene.modelInstance.transform).mul(animator.transform).mul(gun).mul(magazineOffset).mul(UNIT_SCALE);
				}
			} else if (weaponScene != null) {
				weaponScene.modelInstance.transform.setToTranslation(0, -10f, 0f);
			}

			if (backpackScene != null) {
				// Prefers a dedicated back-bag bone. It falls back to the Spine3 bone plus
				// Player.backpackOffset. With neither, the backpack is moved to the
				// same fixed point as an unattached weapon.
				Matrix4 bag = animator == null ? null : animator.getBoneTransformByName("pos_backbag-node");
				Matrix4 spine = bag == null && animator != null ? animator.getBoneTransformByName("Spine3-node") : null;
				Matrix4 backpackTransform = backpackScene.modelInstance.transform;
				// without a back-bag node the backpack follows the spine with a fixed offset
				if (bag == null && spine == null) {
					backpackTransform.setToTranslation(0, -10f, 0f);
				} else {
					backpackTransform.set(modelScene.modelInstance.transform).mul(animator.transform)
							.mul(bag != null ? bag : spine);
					if (bag == null) {
						backpackTransform.mul(Player.backpackOffset);
					}
					backpackTransform.mul(UNIT_SCALE);
				}
			}
		}
		// Runs every frame, even without a model, so the scene manager keeps advancing.
		sceneManager.update(delta);
	}

	/**
	 * Renders the model into a rectangle given in popup world units, with y measured from
	 * the top.
	 */
	public void renderInRect(UiViewport popup, float x, float y, float width, float height) {
		if (modelScene == null) return;
		int screenWidth = Gdx.graphics.getWidth();
		int screenHeight = Gdx.graphics.getHeight();
		// Converts popup world units to pixels and flips y, because GL viewports start at the
		// bottom left. With worldHeight 720, screen height 1440, y 100 and height 200, py =
		// (720−100−200)·2 = 840.
		int px = Math.round(x * screenWidth / popup.worldWidth);
		int pWidth = Math.round(width * screenWidth / popup.worldWidth);
		int pHeight = Math.round(height * screenHeight / popup.worldHeight);
		int py = Math.round((popup.worldHeight - y - height) * screenHeight / popup.worldHeight);
		renderViewport(px, py, pWidth, pHeight);
	}

	public void renderViewport(int viewportX, int viewportY, int width, int height) {
		if (modelScene == null || width <= 0 || height <= 0) return;

		int screenWidth = Gdx.graphics.getWidth();
		int screenHeight = Gdx.graphics.getHeight();

		// The camera's aspect follows the target rectangle, so the model is not stretched in
		// narrow or wide viewports.
		camera.viewportWidth = width;
		camera.viewportHeight = height;
		camera.position.set(0, 1.02f + cameraOffsetY, 4.9f * cameraZoom);
		camera.lookAt(0, 0.93f + cameraOffsetY, 0);
		camera.near = 0.1f;
		camera.far = 30f;
		camera.update();

		// HdpiUtils converts logical sizes to backbuffer pixels. The full-screen viewport is
		// restored afterwards so later drawing is not confined to this rectangle.
		HdpiUtils.glViewport(viewportX, viewportY, width, height);
		sceneManager.render();
		HdpiUtils.glViewport(0, 0, screenWidth, screenHeight);
	}

	public static void unloadAsset(String path) {
		AssetLoader.unload(path);
	}

	/** Reloads the current model and weapon scenes. */
	public void refresh() {
		CharacterDef savedModel = model;
		WeaponDef savedWeapon = weapon;
		// Clearing model and weaponKey defeats the early returns in setModel and setWeapon, so
		// both rebuild from their assets even when unchanged.
		model = null;
		weaponKey = null;
		if (savedModel != null) setModel(savedModel);
		setWeapon(savedWeapon);
	}

	/** Disposes the effect cache and clears the persistent scenes. */
	public static void release() {
		WeaponPreview.disposeInstance();
		AssetLoader.clearPersistentScenes();
	}

	@Override
	public void dispose() {
		// shared resources are disposed by their owner
		if (environment != null) return;
		// Only reached when this instance created its own scene manager and baked its own maps.
		sceneManager.dispose();
		irradianceMap.dispose();
		radianceMap.dispose();
		brdfLut.dispose();
	}
}
