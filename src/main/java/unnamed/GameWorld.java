/*
 * Builds one playable level and runs it. The constructor sets up PBR lighting and a sky, sends
 * each level mesh to the water renderer, the lightmap/alpha-mask overlays or the SceneManager,
 * then creates a Bullet world with the ground collider, optional refined barriers and bullet-only
 * meshes. update steps physics at a fixed rate and render draws sky, overlays, scene and water in
 * that order. The ray methods share one callback whose last result hasHit, getHitNormal and
 * getHitUserValue read. Everything created here is disposed in insertion order, but shared models
 * from AssetLoader are not.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.physics.bullet.Bullet;
import com.badlogic.gdx.physics.bullet.collision.ClosestRayResultCallback;
import com.badlogic.gdx.physics.bullet.collision.btBroadphaseInterface;
import com.badlogic.gdx.physics.bullet.collision.btBvhTriangleMeshShape;
import com.badlogic.gdx.physics.bullet.collision.btCollisionDispatcher;
import com.badlogic.gdx.physics.bullet.collision.btCollisionObject;
import com.badlogic.gdx.physics.bullet.collision.btDbvtBroadphase;
import com.badlogic.gdx.physics.bullet.collision.btDefaultCollisionConfiguration;
import com.badlogic.gdx.physics.bullet.collision.btGhostPairCallback;
import com.badlogic.gdx.physics.bullet.collision.btTriangleMesh;
import com.badlogic.gdx.physics.bullet.dynamics.btDiscreteDynamicsWorld;
import com.badlogic.gdx.physics.bullet.dynamics.btSequentialImpulseConstraintSolver;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ObjectMap;

import net.mgsx.gltf.scene3d.attributes.PBRCubemapAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute;
import net.mgsx.gltf.scene3d.lights.DirectionalLightEx;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneAsset;
import net.mgsx.gltf.scene3d.scene.SceneManager;
import net.mgsx.gltf.scene3d.scene.SceneRenderableSorter;
import net.mgsx.gltf.scene3d.scene.SceneSkybox;
import net.mgsx.gltf.scene3d.shaders.PBRShaderConfig;
import net.mgsx.gltf.scene3d.shaders.PBRShaderProvider;
import net.mgsx.gltf.scene3d.utils.IBLBuilder;

public class GameWorld implements Disposable {
	public static final float STEP_SECONDS = 1 / 120f;
	/**
	 * Caps how many fixed steps one frame can run, bounding catch-up after a slow frame.
	 */
	private static final int MAX_STEPS = 5;
	/** limite de ossos por modelo animado */
	public static final int MAX_BONES = 64;
	/**
	 * These are Bullet filter bits: a pair collides only when each object's group shares a bit
	 * with the other's mask.
	 */
	public static final short FILTER_STATIC = 64;
	public static final short FILTER_SHOOT = 128;
	public static final short FILTER_GROUND = 256;

	public final Level level;
	public final SceneManager sceneManager;
	public final btDiscreteDynamicsWorld physicsWorld;
	public final BoundingBox sceneBounds = new BoundingBox();

	private final WaterRenderer water;
	private final LightmapRenderer overlays;
	private SkyDome sky;
	private final Camera camera;
	public final btCollisionObject groundObject;
	public final float[] groundPlanes;
	public final BoundingBox groundBounds = new BoundingBox();
	private final Array<Disposable> disposables = new Array<>();
	private float accumulator;
	/**
	 * Reused by every ray test. Its hit state stays valid until the next test, which the hit
	 * getters rely on.
	 */
	private final ClosestRayResultCallback rayCallback = new ClosestRayResultCallback(Vector3.Zero, Vector3.Z);
	// grupo 2: objeto de colisao do chao
	private short rayMask = 2;

	public GameWorld (Level level, Camera camera) {
		this.level = level;
		this.camera = camera;
		sceneManager = createSceneManager();
		sceneManager.setBatch(new CullingModelBatch(sceneManager.getBatch().getShaderProvider(), new SceneRenderableSorter()));
		sceneManager.setCamera(camera);

		DirectionalLightEx sun = new DirectionalLightEx();
		// sunPosition points toward the sun, so it is negated to get the light direction. A
		// missing or zero vector falls back to a fixed slanted direction.
		if (level.sunPosition != null && !level.sunPosition.isZero())
			sun.direction.set(level.sunPosition).scl(-1).nor();
		else
			sun.direction.set(-0.4f, -1f, -0.3f).nor();
		sun.color.set(Color.WHITE);
		sun.intensity = 2.2f;
		sceneManager.environment.add(sun);

		IBLBuilder ibl = IBLBuilder.createOutdoor(sun);
		// Quality level 0 uses smaller cubemaps, and the irradiance map is also reduced on mobile.
		Cubemap environmentCubemap = ibl.buildEnvMap(GameState.graphicsLevel == 0 ? 256 : 512);
		Cubemap diffuseCubemap = ibl.buildIrradianceMap(GameState.graphicsLevel == 0 || MainGame.isMobile() ? 32 : 128);
		Cubemap specularCubemap = ibl.buildRadianceMap(GameState.graphicsLevel == 0 ? 6 : 8);
		ibl.dispose();
		Texture brdfLUT = new Texture(Gdx.files.classpath("net/mgsx/gltf/shaders/brdfLUT.png"));
		sceneManager.setAmbientLight(1);
		sceneManager.environment.set(new PBRTextureAttribute(PBRTextureAttribute.BRDFLUTTexture, brdfLUT));
		sceneManager.environment.set(PBRCubemapAttribute.createSpecularEnv(specularCubemap));
		sceneManager.environment.set(PBRCubemapAttribute.createDiffuseEnv(diffuseCubemap));
		// The environment cubemap is kept even when SkyDome replaces the skybox, so it is listed
		// for disposal here.
		disposables.addAll(environmentCubemap, diffuseCubemap, specularCubemap, brdfLUT);

		// ceu do nivel no lugar do skybox do IBL
		sky = level.skyTexture == null ? null : SkyDome.load(AssetPaths.getFileHandle(level.skyTexture));
		if (sky != null)
			disposables.add(sky);
		else {
			SceneSkybox skybox = new SceneSkybox(environmentCubemap);
			sceneManager.setSkyBox(skybox);
			disposables.add(skybox);
		}
		// inf() empties the box, so the first ext takes the real bounds.
		sceneBounds.inf();

		water = new WaterRenderer(sun.direction);
		disposables.add(water);
		overlays = new LightmapRenderer();
		disposables.add(overlays);
		for (String filename : level.meshFiles) { // agua/lightmap/alpha test saem do modelo principal
			String materialName = level.materialByMesh.get(filename);
			// Water meshes go to WaterRenderer and are not added to sceneBounds.
			if (WaterRenderer.isWaterMaterial(materialName))
				water.load(loadScene(filename).scene.model, materialName);
			else {
				String lightmapTexture = LightmapRenderer.findLightmapTexture(materialName);
				// Since && binds tighter than ||, a failed addLightmap still tries the alpha-mask
				// path. The repeated loadScene calls rely on AssetLoader returning the same asset.
				if (lightmapTexture != null && overlays.addLightmap(loadScene(filename).scene.model, lightmapTexture)
					|| LightmapRenderer.isAlphaTest(materialName)
					&& overlays.addAlphaMasked(loadScene(filename).scene.model, Gdx.files.internal(filename))) {
					// o modelo entra no bounds, mas nao vai para o SceneManager
					sceneBounds.ext(new ModelInstance(loadScene(filename).scene.model).calculateBoundingBox(new BoundingBox()));
				} else {
					// All other meshes get their own Scene around the cached asset's scene.
					Scene scene = new Scene(loadScene(filename).scene);
					sceneManager.addScene(scene);
					BoundingBox box = new BoundingBox();
					scene.modelInstance.calculateBoundingBox(box);
					sceneBounds.ext(box);
				}
			}
		}

		btDefaultCollisionConfiguration collisionConfig = new btDefaultCollisionConfiguration();
		btCollisionDispatcher collisionDispatcher = new btCollisionDispatcher(collisionConfig);
		btBroadphaseInterface broadphase = new btDbvtBroadphase();
		btSequentialImpulseConstraintSolver solver = new btSequentialImpulseConstraintSolver();
		btGhostPairCallback ghostPairCallback = new btGhostPairCallback();
		broadphase.getOverlappingPairCache().setInternalGhostPairCallback(ghostPairCallback);
		physicsWorld = new btDiscreteDynamicsWorld(collisionDispatcher, broadphase, solver, collisionConfig);
		// Gravity is twice the standard 9.81.
		physicsWorld.setGravity(new Vector3(0, -2f * 9.81f, 0));
		disposables.addAll(physicsWorld, solver, broadphase, collisionDispatcher, collisionConfig, ghostPairCallback, rayCallback);

		// Without a dedicated collider file, the first mesh also serves as the ground collider.
		String colliderName = level.colliderFile != null ? level.colliderFile : level.meshFiles.first();
		MeshCollisionShape collisionShape = new MeshCollisionShape(loadScene(colliderName).scene.model,
			MeshCollisionShape.loadFileTriangles(level), colliderName);
		groundBounds.set(collisionShape.bounds);
		groundObject = new btCollisionObject();
		groundPlanes = collisionShape.planeData.toArray();
		groundObject.setCollisionShape(collisionShape.shape);
		groundObject.setCollisionFlags(groundObject.getCollisionFlags() | btCollisionObject.CollisionFlags.CF_STATIC_OBJECT);
		groundObject.setRollingFriction(1f);
		// grupo 2, colide com todos os grupos menos o proprio
		physicsWorld.addCollisionObject(groundObject, 2, -3);
		disposables.addAll(groundObject, collisionShape);
		// barreiras/pontes refinadas em grupo proprio (64), que so colide com o grupo 32: o raio da bala nao as ve
		if (collisionShape.refinedShape != null) {
			btCollisionObject refinedObject = new btCollisionObject();
			refinedObject.setCollisionShape(collisionShape.refinedShape);
			refinedObject.setCollisionFlags(refinedObject.getCollisionFlags() | btCollisionObject.CollisionFlags.CF_STATIC_OBJECT);
			physicsWorld.addCollisionObject(refinedObject, FILTER_STATIC, 32);
			// Inserted before collisionShape, the last entry, so refinedObject is disposed before
			// the shape that holds refinedShape.
			disposables.insert(disposables.size - 1, refinedObject);
		}
		int shootTriangles = addShootMeshes();
		// The refined and base triangle counts are halved in the log, where they are reported as
		// barriers and bridges.
		Gdx.app.log("GameWorld", level.name + ": " + level.meshFiles.size + " modelos"
			+ ", colisao " + colliderName + " (" + collisionShape.triangleCount + " triangulos"
			+ ", " + (collisionShape.refinedTriangleCount / 2) + " barreiras"
			+ ", " + (collisionShape.baseTriangleCount / 2) + " pontes)"
			+ ", tiros " + level.collisionByMesh.size + " modelos (" + shootTriangles + " triangulos)");
	}

	/** Malhas exclusivas da bala: objeto estatico (userValue = valor de collisionByMesh) no grupo FILTER_SHOOT. */
	private int addShootMeshes () {
		int triangles = 0;
		for (ObjectMap.Entry<String, Integer> entry : level.collisionByMesh) {
			float[] vertices = GlbMesh.loadMesh(Gdx.files.internal(entry.key)).toTriangleVertices();
			// Meshes with no vertices add no collision object.
			if (vertices.length == 0) continue;
			btTriangleMesh mesh = new btTriangleMesh(true, false);
			Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
			for (int v = 0; v + 8 < vertices.length; v += 9) {
				mesh.addTriangle(a.set(vertices[v], vertices[v + 1], vertices[v + 2]), b.set(vertices[v + 3], vertices[v + 4], vertices[v + 5]),
					c.set(vertices[v + 6], vertices[v + 7], vertices[v + 8]), false);
			}
			btBvhTriangleMeshShape shape = new btBvhTriangleMeshShape(mesh, true);
			btCollisionObject object = new btCollisionObject();
			object.setCollisionShape(shape);
			object.setCollisionFlags(object.getCollisionFlags() | btCollisionObject.CollisionFlags.CF_STATIC_OBJECT);
			object.setUserValue(entry.value);
			// Group and mask are both FILTER_SHOOT, so the ground (group 2) and barriers (group
			// 64) never pair with these; only rays whose group and mask include that bit hit them.
			physicsWorld.addCollisionObject(object, FILTER_SHOOT, FILTER_SHOOT);
			// The mesh must outlive the shape built on it, so the mesh, shape and object are all
			// kept for dispose.
			disposables.addAll(object, shape, mesh);
			triangles += vertices.length / 9;
		}
		if (triangles > 0) rayMask = FILTER_SHOOT; // com malhas de tiro, o raio padrao bate nelas e nao no chao
		return triangles;
	}

	static {
		// Bullet.init runs before any instance exists, and so before the rayCallback field
		// initializer of the first GameWorld.
		Bullet.init();
	}

	/** Provider PBR com o fragment shader de RimLight; {@code pbr} liga o sRGB manual rapido. */
	public static RimLight.RimShaderProvider createShaderProvider (boolean pbr) {
		PBRShaderConfig config = PBRShaderProvider.createDefaultConfig();
		// Color shaders here and depth shaders in createSceneManager are both built for MAX_BONES
		// bones.
		config.numBones = MAX_BONES;
		if (pbr) config.manualSRGB = PBRShaderConfig.SRGB.FAST;
		config.fragmentShader = RimLight.buildFragmentShader();
		return new RimLight.RimShaderProvider(config);
	}

	public static SceneManager createSceneManager () {
		ShaderProvider shaderProvider = createShaderProvider(GameState.graphicsLevel == 0);
		// Quality level 0 gets fast manual sRGB and wraps the provider in
		// PbrGoldShader.PbrShaderProvider.
		if (GameState.graphicsLevel == 0) shaderProvider = new PbrGoldShader.PbrShaderProvider(shaderProvider, MAX_BONES);
		return new SceneManager(shaderProvider, PBRShaderProvider.createDefaultDepth(MAX_BONES));
	}

	/** Modelo compartilhado: o GameWorld nao e o dono, nao descarrega. */
	public SceneAsset loadScene (String filename) {
		SceneAsset asset = AssetLoader.loadScene(filename); // cache em AssetLoader
		// A missing model throws instead of returning null, which aborts level construction.
		if (asset == null) throw new GdxRuntimeException("modelo nao encontrado: " + filename);
		return asset;
	}

	public void update (float deltaSeconds, Runnable prePhysics) {
		// Frame time is capped at 5 steps, about 0.0417 s. For example, a 0.1 s frame adds only
		// 0.0417 s and runs 5 steps; the remaining time is dropped.
		accumulator += Math.min(deltaSeconds, STEP_SECONDS * MAX_STEPS);
		while (accumulator >= STEP_SECONDS) {
			// prePhysics runs before every fixed step, so its input applies per step rather than
			// per frame.
			if (prePhysics != null) prePhysics.run();
			// With maxSubSteps 0, Bullet takes exactly one step of STEP_SECONDS without its own
			// interpolation.
			physicsWorld.stepSimulation(STEP_SECONDS, 0, STEP_SECONDS);
			accumulator -= STEP_SECONDS;
		}
		// Animations and water use the real frame delta, not the fixed step.
		sceneManager.update(deltaSeconds);
		water.update(deltaSeconds);
	}

	/** fracao do proximo passo fixo ja acumulada, para interpolacao. */
	public float getInterpolationAlpha () {
		// The value lies between 0 and 1 after update; for example, 0.004 s left over gives 0.48.
		return accumulator / STEP_SECONDS;
	}

	public void render () {
		if (sky != null) sky.render(camera);
		overlays.render(camera);
		sceneManager.render();
		water.render(camera);
	}

	public float raycast (Vector3 from, Vector3 direction, float distance, Vector3 hit) {
		// By default this hits only the ground; once any bullet mesh exists, it hits only bullet
		// meshes.
		return rayTest(from, direction, distance, hit, rayMask);
	}

	/** Raio so contra o chao (grupo 2): ignora as malhas de tiro e as barreiras refinadas. */
	public float raycastGround (Vector3 from, Vector3 direction, float distance, Vector3 hit) {
		return rayTest(from, direction, distance, hit, (short)2);
	}

	private float rayTest (Vector3 from, Vector3 direction, float distance, Vector3 hit, short mask) {
		// The end point is from + direction * distance. direction is not normalized here, so the
		// ray length also scales with the length of direction.
		Vector3 to = new Vector3(direction).scl(distance).add(from);
		// The shared callback is reset before each test so no result carries over from the
		// previous one.
		rayCallback.setCollisionObject(null);
		rayCallback.setClosestHitFraction(1);
		rayCallback.setRayFromWorld(from);
		rayCallback.setRayToWorld(to);
		// The ray group 129 (FILTER_SHOOT|1) lacks bit 32, so refined barriers never block rays.
		// The ground mask -3 accepts this group.
		rayCallback.setCollisionFilterGroup(FILTER_SHOOT | 1);
		rayCallback.setCollisionFilterMask(mask);
		physicsWorld.rayTest(from, to, rayCallback);
		// With no hit, the method returns the full distance and puts the ray end in hit.
		if (!rayCallback.hasHit()) {
			if (hit != null) hit.set(to);
			return distance;
		}
		if (hit != null) rayCallback.getHitPointWorld(hit);
		// For example, distance 10 with hit fraction 0.35 returns 3.5.
		return rayCallback.getClosestHitFraction() * distance;
	}

	/**
	 * Reads the normal from the last ray test, so it is meaningful only while hasHit is true.
	 */
	public Vector3 getHitNormal (Vector3 out) {
		rayCallback.getHitNormalWorld(out);
		return out.nor();
	}

	public boolean hasHit () {
		return rayCallback.hasHit();
	}

	/** userValue da malha de tiro atingida, ou 0 no chao/sem impacto. */
	public int getHitUserValue () {
		btCollisionObject object = rayCallback.hasHit() ? rayCallback.getCollisionObject() : null;
		// A ground hit returns 0, the same as a miss.
		return object == null || object == groundObject ? 0 : object.getUserValue();
	}

	public void resize (int width, int height) {
		sceneManager.updateViewport(width, height);
	}

	@Override
	public void dispose () {
		// The SceneManager is disposed first, then the owned resources in the order they were
		// added.
		sceneManager.dispose();
		for (int i = 0; i < disposables.size; i++) disposables.get(i).dispose();
	}
}
