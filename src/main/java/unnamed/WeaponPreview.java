/*
 * Renders weapon models as glTF PBR scenes in two ways: a live view of one selected weapon drawn
 * into a screen sub-viewport, and cached off-screen photos painted by UI widgets. Both paths build
 * a PreviewModel by loading the body and snapping the magazine, sight and part onto named body
 * nodes. renderPreview then orbits a shared camera to fit the model's bounds. Photos are requested
 * through getPhoto, which queues the weapon, and produced later by renderPending within a
 * per-frame time budget; the returned region stays null until then. One lazily created instance
 * owns the lights, environment maps and framebuffers, and dispose releases them together.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import java.util.Objects;

import net.mgsx.gltf.scene3d.attributes.PBRCubemapAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute;
import net.mgsx.gltf.scene3d.lights.DirectionalLightEx;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneAsset;
import net.mgsx.gltf.scene3d.scene.SceneManager;
import net.mgsx.gltf.scene3d.shaders.PBRShaderProvider;
import net.mgsx.gltf.scene3d.utils.IBLBuilder;

/** 3D display of a weapon (body + attached magazine and sight). */
public final class WeaponPreview implements Disposable {

    private static WeaponPreview instance;
    public static WeaponPreview getInstance(){ if(instance == null) instance = new WeaponPreview(); return instance; }
    /**
     * Drops the reference without disposing anything, unlike disposeInstance.
     */
    public static void resetInstance(){ instance = null; }
    /** Called every frame before the UI: renders photos that are pending (bounded). */
    public static void updateStatic(float budgetMs){ if(instance != null) instance.renderPending(budgetMs); }
    public static void disposeInstance(){ if(instance != null) instance.dispose(); instance = null; }

    private final SceneManager sceneManager;
    private final PerspectiveCamera camera;
    private final Cubemap diffuseEnv;
    private final Cubemap specularEnv;
    private final Texture brdfLut;

    /** A weapon preview: built once, re-rendered per view. */
    private static final class PreviewModel {
        final Array<Scene> scenes = new Array<Scene>();
        /**
         * scenes holds every placed piece; assets holds only those loaded outside AssetLoader,
         * which disposeAssets releases, while cached assets are left alone.
         */
        final Array<SceneAsset> assets = new Array<SceneAsset>();
        final BoundingBox bounds = new BoundingBox();
        final Vector3 center = new Vector3();
        final Vector3 dimensions = new Vector3();
        /**
         * Extra yaw in degrees; it is set to defaultYaw when the model is long along z, so it is
         * framed like a model long along x.
         */
        float fitAngle;

        void disposeAssets(){
            for(SceneAsset asset : assets) asset.dispose();
            assets.clear();
            scenes.clear();
        }
    }

    private PreviewModel preview;
    private String currentKey;
    private float yaw = START_YAW, pitch = DEFAULT_PITCH;
    private float spin, idleTime;

    /**
     * SPIN_LIMIT is both the idle turn rate in degrees per second and the spin magnitude below
     * which idle turning resumes.
     */
    private static final float START_YAW = 0f, DEFAULT_PITCH = 6f, SPIN_LIMIT = 14f;

    /** Yaw offset for models whose long axis is z. */
    static float defaultYaw = -90f;

    private WeaponPreview(){
        sceneManager = new SceneManager(GameWorld.createShaderProvider(false), PBRShaderProvider.createDefaultDepth(64));
        // 28° vertical field of view; the viewport size and clip planes are overwritten for every
        // render.
        camera = new PerspectiveCamera(28f, 1f, 1f);

        // Warm key light from above and in front, plus an orange fill from roughly the opposite
        // side.
        DirectionalLightEx key = new DirectionalLightEx();
        key.direction.set(0.35f, -0.65f, -1f).nor();
        key.color.set(1f, 0.95f, 0.9f, 1f);
        key.intensity = 3.4f;
        sceneManager.environment.add(key);
        DirectionalLightEx fill = new DirectionalLightEx();
        fill.direction.set(-0.7f, -0.2f, 0.8f).nor();
        fill.color.set(1f, 0.6f, 0.3f, 1f);
        fill.intensity = 1.6f;
        sceneManager.environment.add(fill);

        // Indoor IBL built from the key light
        IBLBuilder ibl = IBLBuilder.createIndoor(key);
        // The irradiance and radiance cubemaps live as long as the instance; the builder is
        // disposed as soon as they exist.
        diffuseEnv = ibl.buildIrradianceMap(32);
        specularEnv = ibl.buildRadianceMap(6);
        ibl.dispose();
        brdfLut = new Texture(Gdx.files.classpath("net/mgsx/gltf/shaders/brdfLUT.png"));
        sceneManager.setAmbientLight(1.1f);
        sceneManager.environment.set(new PBRTextureAttribute(PBRTextureAttribute.BRDFLUTTexture, brdfLut));
        sceneManager.environment.set(PBRCubemapAttribute.createSpecularEnv(specularEnv));
        sceneManager.environment.set(PBRCubemapAttribute.createDiffuseEnv(diffuseEnv));
        sceneManager.setCamera(camera);
    }

    private static String weaponKey(WeaponDef wd){
        // The key joins the four asset paths, so WeaponDefs with equal paths share a preview and a
        // photo. A null path contributes the text "null".
        return wd == null ? null : wd.modelPath + "|" + wd.magazinePath + "|" + wd.scopePath + "|" + wd.partPath;
    }

    public void setWeapon(WeaponDef wd){
        String key = weaponKey(wd);
        // An equal key means the same models, so the current view angle is kept instead of reset.
        if(Objects.equals(key, currentKey)) return;
        currentKey = key;
        if(preview != null) preview.disposeAssets();
        // useCache true means the live view borrows AssetLoader assets; disposeAssets then only
        // clears the lists.
        preview = wd == null ? null : buildPreview(wd, true);
        yaw = START_YAW;
        pitch = DEFAULT_PITCH;
        spin = 0;
        idleTime = 0;
    }

    /** Dragging turns the weapon and sets a spin that decays in tick. */
    public void drag(float dx, float dy){
        // Example: dx = 2 sets spin to -40°/s and turns yaw by -1.8° at once; pitch stays between
        // -35 and 45.
        spin = -dx * 20f;
        yaw -= dx * 0.9f;
        pitch = MathUtils.clamp(pitch + dy * 0.5f, -35f, 45f);
        idleTime = 0;
    }

    /** Applies the decaying spin; after 2.5 s without dragging the weapon slowly turns by itself. */
    public void tick(float delta){
        idleTime += delta;
        yaw += spin * delta;
        // Spin is scaled by 1 - 4·delta per frame, about 0.933 at 60 fps, and drops to zero when
        // delta is 0.25 s or more.
        spin *= Math.max(0f, 1f - delta * 4f);
        // The idle turn eases in over one second past the 2.5 s mark: at idleTime 3.0 it runs at
        // half of 14°/s.
        if(idleTime > 2.5f && Math.abs(spin) < SPIN_LIMIT) yaw -= SPIN_LIMIT * delta * Math.min(1f, idleTime - 2.5f);
    }

    public void draw(UiViewport vp, float x, float y, float w, float h){
        if(preview == null) return;
        int gw = Gdx.graphics.getWidth(), gh = Gdx.graphics.getHeight();
        int vx = Math.round(x * gw / vp.worldWidth);
        int vw = Math.round(w * gw / vp.worldWidth);
        int vh = Math.round(h * gh / vp.worldHeight);
        // UI y grows downward while GL viewports start at the bottom, hence the flip. Example:
        // world height 720, y 100, h 200 and a 1440-pixel screen give vy = (720 - 100 - 200) · 2 =
        // 840.
        int vy = Math.round((vp.worldHeight - y - h) * gh / vp.worldHeight);
        HdpiUtils.glViewport(vx, vy, vw, vh);
        // Only depth is cleared, so the menu behind stays visible around the model.
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        renderPreview(preview, yaw, pitch, vw, vh, true);
        // Restores the full-screen viewport for the rest of the UI.
        HdpiUtils.glViewport(0, 0, gw, gh);
    }

    /** Builds the weapon body with its magazine, sight and part attached and measures its bounds.
     *  Unless useCache, assets not already in AssetLoader are loaded separately and owned by the model. */
    private static PreviewModel buildPreview(WeaponDef wd, boolean useCache){
        PreviewModel p = new PreviewModel();
        Scene body = loadScene(p, wd.modelPath, useCache);
        // Without a body nothing is attached. The empty model then draws nothing, because
        // renderPreview returns when there are no scenes.
        if(body == null) return p;
        Scene mag = loadScene(p, wd.magazinePath, useCache);
        alignToNode(body, mag, "mag_point");
        Scene scope = loadScene(p, wd.scopePath, useCache);
        alignToNode(body, scope, "scope_point");
        Scene part = loadScene(p, wd.partPath, useCache);
        // Either part_1 or part1 is accepted as the part node id, with part_1 preferred.
        String partRef = body.modelInstance.getNode("part_1", true) != null ? "part_1" : "part1";
        alignToNode(body, part, partRef);
        // inf empties the box; each scene's box is transformed into world space before extending
        // it, so attached parts count.
        p.bounds.inf();
        BoundingBox bb = new BoundingBox();
        for(Scene s : p.scenes){
            s.modelInstance.calculateBoundingBox(bb);
            bb.mul(s.modelInstance.transform);
            p.bounds.ext(bb);
        }
        p.bounds.getCenter(p.center);
        p.bounds.getDimensions(p.dimensions);
        // Example: dimensions x 0.2 and z 0.9 exceed the 1.2 ratio, so fitAngle becomes
        // defaultYaw.
        p.fitAngle = p.dimensions.z > p.dimensions.x * 1.2f ? defaultYaw : 0f;
        return p;
    }

    private static Scene loadScene(PreviewModel p, String path, boolean useCache){
        if(path == null) return null;
        // A separate load happens only for photos (useCache false) on paths AssetLoader does not
        // hold. Those assets are recorded for disposal; cached assets, and the fallback when the
        // separate load returns null, stay shared.
        SceneAsset asset = !useCache && !AssetLoader.isCached(path) ? AssetLoader.loadSceneUncached(path) : null;
        if(asset != null) p.assets.add(asset);
        else asset = AssetLoader.loadScene(path);
        if(asset == null) return null;
        Scene scene = new Scene(asset.scene);
        p.scenes.add(scene);
        return scene;
    }

    private static void alignToNode(Scene body, Scene attached, String nodeId){
        if(attached == null) return;
        Node node = nodeId == null ? null : body.modelInstance.getNode(nodeId, true);
        // Only the node's translation is copied; its rotation and scale are not. A missing node
        // leaves the part's transform unchanged.
        if(node != null) attached.modelInstance.transform.setToTranslation(node.globalTransform.getTranslation(new Vector3()));
    }

    private void renderPreview(PreviewModel p, float yawDeg, float pitchDeg, int vw, int vh, boolean fillWidth){
        if(p.scenes.size == 0 || vw <= 0 || vh <= 0) return;
        float aspect = (float)vw / vh;
        float tanV = (float)Math.tan(camera.fieldOfView * 0.5f * MathUtils.degreesToRadians);
        float tanH = tanV * aspect;
        float length = Math.max(p.dimensions.x, p.dimensions.z);
        // The distance is the larger of what the length needs across the width and what the height
        // needs across the vertical field. Example: 28° gives tanV ≈ 0.249 and, at aspect 2.6,
        // tanH ≈ 0.648. A weapon 1.0 long and 0.3 high then needs max(0.77, 0.60) = 0.77.
        float distV = Math.max(length * 0.5f / tanH, p.dimensions.y * 0.5f / tanV);
        float margin = fillWidth ? 1.02f : 1.04f;
        // The live view (fillWidth) adds 12% of the length; photos add half the shorter horizontal
        // extent.
        float radius = distV * margin + (fillWidth ? length * 0.12f : Math.min(p.dimensions.x, p.dimensions.z) * 0.5f);
        float pitchRad = pitchDeg * MathUtils.degreesToRadians;
        float yawRad = (yawDeg + p.fitAngle) * MathUtils.degreesToRadians;
        // The camera sits on a sphere around the center, with yaw turning around Y and pitch
        // raising it. At yaw 0 and pitch 0 it lies on +z.
        camera.position.set(p.center).add(
            MathUtils.sin(yawRad) * MathUtils.cos(pitchRad) * radius,
            MathUtils.sin(pitchRad) * radius,
            MathUtils.cos(yawRad) * MathUtils.cos(pitchRad) * radius);
        camera.direction.set(p.center).sub(camera.position).nor();
        Vector3 right = new Vector3(MathUtils.cos(yawRad), 0, -MathUtils.sin(yawRad));
        // Up is derived from the yaw's right vector crossed with the view direction, so it stays
        // perpendicular to the view at any pitch.
        camera.up.set(right).crs(camera.direction).nor();
        // Near and far scale with the distance at a 2000:1 ratio, and the near plane never goes
        // below 0.0001.
        camera.near = Math.max(0.0001f, radius / 200f);
        camera.far = radius * 10f;
        camera.viewportWidth = vw;
        camera.viewportHeight = vh;
        camera.update();
        // Scenes are added only for this draw and removed afterwards, so one SceneManager serves
        // both the live view and the photos.
        for(Scene s : p.scenes) sceneManager.addScene(s);
        sceneManager.update(0f);
        sceneManager.render();
        for(Scene s : p.scenes) sceneManager.removeScene(s);
    }

    // ===== off-screen photos (cached FrameBuffers) =====

    /** Natural aspect of the preview (w/h), used by the fit in createWidget. */
    public static float getPreviewAspect(WeaponDef wd){
        // Grenades and pistols use 1.6 and everything else 2.6, giving photos of 256×160 or
        // 416×160.
        return wd != null && (wd.grenade || "Pistol".equals(wd.category)) ? 1.6f : 2.6f;
    }

    private static final int PHOTO_SIZE = 160;
    private final com.badlogic.gdx.utils.ObjectMap<String, FrameBuffer> framebuffers = new com.badlogic.gdx.utils.ObjectMap<String, FrameBuffer>();
    private final com.badlogic.gdx.utils.ObjectMap<String, TextureRegion> photoRegions = new com.badlogic.gdx.utils.ObjectMap<String, TextureRegion>();
    private final Array<WeaponDef> pendingWeapons = new Array<WeaponDef>();

    /** Photo of the weapon, rendered off-screen into a cache (lazy). Returns null and queues
     *  the weapon while the photo is not rendered yet. */
    public TextureRegion getPhoto(WeaponDef wd){
        if(wd == null || wd.modelPath == null) return null;
        String key = weaponKey(wd);
        TextureRegion cached = photoRegions.get(key);
        // A weapon is queued at most once: not when it is already queued (compared by identity)
        // and not when its key already has a framebuffer.
        if(cached == null && !pendingWeapons.contains(wd, true) && !framebuffers.containsKey(key)) pendingWeapons.add(wd);
        return cached;
    }

    /** Renders pending photos until the time budget (in milliseconds) is spent. */
    public void renderPending(float budgetMs){
        if(pendingWeapons.size == 0) return;
        // Holds the start time. Elapsed time is checked only after a photo finishes, so every call
        // renders at least one photo.
        long deadline = System.nanoTime();
        int gw = Gdx.graphics.getWidth(), gh = Gdx.graphics.getHeight();
        while(pendingWeapons.size > 0){
            WeaponDef wd = pendingWeapons.removeIndex(0);
            String key = weaponKey(wd);
            // A different WeaponDef with the same key may already have been rendered.
            if(framebuffers.containsKey(key)) continue; // already rendered
            int h = PHOTO_SIZE, w = Math.round(PHOTO_SIZE * getPreviewAspect(wd));
            FrameBuffer fb;
            try {
                fb = new FrameBuffer(com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888, w, h, true);
            } catch (RuntimeException e){
                Gdx.app.error("WeaponStage", "sem FrameBuffer para a foto: " + e.getMessage());
                // The whole queue is dropped here. Those weapons have no framebuffer, so later
                // getPhoto calls queue them again.
                pendingWeapons.clear();
                return;
            }
            // useCache false, so assets loaded just for this photo are owned by the model and
            // disposed right after capture.
            PreviewModel pm = buildPreview(wd, false);
            fb.begin();
            Gdx.gl.glViewport(0, 0, w, h);
            // A transparent clear lets the photo show over any UI background.
            Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
            renderPreview(pm, 0f, DEFAULT_PITCH, w, h, false);
            fb.end();
            pm.disposeAssets(); // the FBO captured the frame: the models are no longer needed
            com.badlogic.gdx.graphics.Texture tex = fb.getColorBufferTexture();
            tex.setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Linear, com.badlogic.gdx.graphics.Texture.TextureFilter.Linear);
            TextureRegion region = new TextureRegion(tex);
            region.flip(false, true); // FBO textures come Y-inverted
            framebuffers.put(key, fb);
            photoRegions.put(key, region);
            if((System.nanoTime() - deadline) / 1000000f >= budgetMs) break; // the rest waits for the next frame
        }
        // Restores the full-screen viewport after the off-screen passes.
        HdpiUtils.glViewport(0, 0, gw, gh);
    }

    public static boolean hasModel(WeaponDef wd){
        // Checks that the model exists as an internal asset; weapons without one get no widget and
        // no prefetch.
        return wd != null && wd.modelPath != null && Gdx.files.internal(wd.modelPath).exists();
    }

    /** Adds a weapon photo widget of the given size to the parent. */
    public static Widget attachPreview(Widget stage, WeaponDef wd, float width, float height){
        if(stage != null && hasModel(wd)) return stage.addChild(createWidget(wd, width, height));
        return null;
    }

    /** Prefetch: queues a photo render. */
    public static void prefetch(WeaponDef wd){ if(hasModel(wd)) getInstance().getPhoto(wd); }

    public static Widget createWidget(final WeaponDef wd, float width, float height){
        // aspect-fluid fit: the largest area that fits without cropping
        float aspect = getPreviewAspect(wd);
        // Example: a 300×100 box with aspect 2.6 gives width min(300, 260) = 260 and height 100.
        float renderedWidth = Math.min(width, height * aspect);
        UiElement el = MenuScreen.makeDescriptor("Weapon3D",
            new String[]{"width", String.valueOf(renderedWidth), "height", String.valueOf(renderedWidth / aspect), "alignX", "Center", "alignY", "Middle"});
        Widget wg = new Widget(el);
        wg.painter = (v, obj, alpha) -> {
            // The painter polls getPhoto every frame, which also queues the render, and draws
            // nothing until the photo exists.
            TextureRegion photo = getInstance().getPhoto(wd);
            if(photo == null) return;
            v.batch.setColor(1f, 1f, 1f, alpha);
            // Converts the element's top-down y to the batch's bottom-up y.
            v.batch.draw(photo, obj.posX, v.worldHeight - obj.posY - obj.height, obj.width, obj.height);
        };
        return wg;
    }

    @Override
    public void dispose(){
        if(preview != null) preview.disposeAssets();
        preview = null;
        // Disposing a framebuffer also frees the texture behind its photo region, so the regions
        // are cleared together with them.
        for(FrameBuffer fb : framebuffers.values()) fb.dispose();
        framebuffers.clear();
        photoRegions.clear();
        pendingWeapons.clear();
        sceneManager.dispose();
        diffuseEnv.dispose();
        specularEnv.dispose();
        brdfLut.dispose();
    }
}
