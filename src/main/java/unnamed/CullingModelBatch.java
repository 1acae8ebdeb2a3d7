/*
 * Extends ModelBatch rendering with per-renderable frustum culling, done only when the provider is
 * a Scene and a camera is set. After the provider appends its renderables, each new one is either
 * removed as invisible or given the environment and a shader as usual. Skinned renderables are
 * tested with a fixed sphere above their world translation; the rest use a local bounding sphere
 * cached per mesh part range, moved by the world transform and scaled by its largest axis scale.
 */
package unnamed;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.utils.RenderableSorter;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.LongMap;
import com.badlogic.gdx.utils.ObjectMap;

import net.mgsx.gltf.scene3d.scene.Scene;

/** Model batch that frustum-culls the renderables of a {@link Scene} when a camera is set.
 * Skinned renderables are tested with a fixed sphere above their origin; all others use
 * cached mesh part bounds transformed by their world matrix. */
public class CullingModelBatch extends ModelBatch {

	/**
	 * For skinned renderables, the test sphere has this radius and sits this far above the world
	 * translation.
	 */
	public static final float BONE_RADIUS = 4f;
	public static final float BONE_HEIGHT_OFFSET = 1f;

	/** Reusable scratch vector for culling tests. */
	private final Vector3 tmpCenter = new Vector3();
	/**
	 * Per mesh, maps a part's offset and size to {centerX, centerY, centerZ, radius} in local
	 * space; entries are never removed.
	 */
	private final ObjectMap<Mesh, LongMap<float[]>> meshBounds = new ObjectMap<>();

	public CullingModelBatch(ShaderProvider shaderProvider, RenderableSorter renderableSorter) {
		super(shaderProvider, renderableSorter);
	}

	@Override
	public void render(RenderableProvider renderableProvider, Environment environment) {
		// Only renderables appended by this call are examined, leaving those queued earlier
		// untouched.
		final int offset = renderables.size;
		renderableProvider.getRenderables(renderables, renderablesPool);
		final boolean cull = camera != null && renderableProvider instanceof Scene;
		for (int i = offset; i < renderables.size; i++) {
			final Renderable renderable = renderables.get(i);
			if (cull && !isVisible(renderable)) {
				// Stepping i back revisits the index the next renderable has shifted into.
				renderables.removeIndex(i--);
			} else {
				renderable.environment = environment;
				renderable.shader = shaderProvider.getShader(renderable);
			}
		}
	}

	private boolean isVisible(Renderable renderable) {
		final Matrix4 transform = renderable.worldTransform;
		if (renderable.bones != null) {
			// getTranslation writes into tmpCenter and returns it, so only the scratch vector's y
			// is raised.
			transform.getTranslation(tmpCenter).y += BONE_HEIGHT_OFFSET;
			return camera.frustum.sphereInFrustum(tmpCenter, BONE_RADIUS);
		}
		if (renderable.meshPart.mesh == null) return true;
		// Cached local-space bounding sphere, transformed to world space and scaled by the largest axis scale.
		final float[] bounds = getBounds(renderable.meshPart);
		// Using the largest axis scale keeps the sphere large enough under non-uniform scaling, so
		// culling errs towards drawing.
		final float scale = Math.max(transform.getScaleX(), Math.max(transform.getScaleY(), transform.getScaleZ()));
		return camera.frustum.sphereInFrustum(tmpCenter.set(bounds[0], bounds[1], bounds[2]).mul(transform), bounds[3] * scale);
	}

	private float[] getBounds(MeshPart meshPart) {
		LongMap<float[]> entries = meshBounds.get(meshPart.mesh);
		if (entries == null) meshBounds.put(meshPart.mesh, entries = new LongMap<>());
		// Offset in the high 32 bits and size in the low ones: offset 3 and size 36 give
		// 0x0000000300000024.
		final long key = ((long)meshPart.offset << 32) | meshPart.size;
		float[] bounds = entries.get(key);
		if (bounds == null) {
			// A negative radius means the part's bounds have not been computed yet.
			if (meshPart.radius < 0f) meshPart.update();
			bounds = new float[] {meshPart.center.x, meshPart.center.y, meshPart.center.z, meshPart.radius};
			entries.put(key, bounds);
		}
		return bounds;
	}
}
