/*
 * Loads a per-zone map image and a 4x4 float matrix and uses them to project world positions onto
 * the image. drawMap draws the image as a rotated quad clipped to a node rectangle, clamps icons
 * to the rectangle's edge, and puts a player marker at the centre. If either file is missing or
 * the matrix data is short, nothing loads, isLoaded returns false and drawMap does nothing. The
 * Vector2 and Vector3 fields are scratch space overwritten on every projection.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Top-down mini-map: the map texture is clipped to a rectangle and rotated so it stays
 * aligned with the viewing direction, and icons are drawn on top.
 */
public class MiniMap implements Disposable {

	/** Reference width the map texture is scaled to. */
	private static final float TEXTURE_SIZE = 512f;
	/**
	 * Read as 16 little-endian floats. projectToMap treats entries 12, 13 and 15 as the
	 * translation column.
	 */
	private final float[] matrix = new float[16];
	private Texture mapTexture;
	/**
	 * Four vertices of five floats each (x, y, packed colour, u, v), in the layout
	 * SpriteBatch.draw expects.
	 */
	private final float[] vertices = new float[20];
	private final Vector2 origin = new Vector2();
	private final Vector2 scratch = new Vector2();
	private final Vector2 axisX = new Vector2();
	private final Vector2 axisY = new Vector2();
	private final Vector3 worldPos = new Vector3();

	/** An icon drawn at a world position on the map. */
	public static final class MapIcon {
		public final Vector3 position = new Vector3();
		public String label;
	}

	public MiniMap(String zone) {
		FileHandle matFile = Gdx.files.internal("gwm/Textures/MiniMap/" + zone + ".mat");
		FileHandle pngFile = Gdx.files.internal("gwm/Textures/MiniMap/" + zone + "_H.png");
		// Prefers the _H image and falls back to _M.
		if (!pngFile.exists()) {
			pngFile = Gdx.files.internal("gwm/Textures/MiniMap/" + zone + "_M.png");
		}
		if (!matFile.exists() || !pngFile.exists()) return;

		ByteBuffer bb = ByteBuffer.wrap(matFile.readBytes()).order(ByteOrder.LITTLE_ENDIAN);
		// 64 bytes is exactly the 16 four-byte floats. Shorter data leaves the map unloaded.
		if (bb.remaining() < 64) return;
		for (int i = 0; i < 16; i++) {
			matrix[i] = bb.getFloat();
		}

		// The true flag generates mipmaps, which the MipMapLinearLinear minification filter needs.
		mapTexture = new Texture(pngFile, true);
		mapTexture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
	}

	public boolean isLoaded() {
		return mapTexture != null;
	}

	/** Projects a world position onto the map, in minimap pixel space (origin top-left). */
	private Vector2 projectToMap(Vector3 pos, Vector2 out) {
		// World x is negated and all axes are scaled by 100 before the matrix is applied. Only the
		// x, y and w rows are computed.
		final float worldX = -pos.x * 100f;
		final float worldY = pos.y * 100f;
		final float worldZ = pos.z * 100f;
		float clipX = worldX * matrix[0] + worldY * matrix[4] + worldZ * matrix[8] + matrix[12];
		float clipY = worldX * matrix[1] + worldY * matrix[5] + worldZ * matrix[9] + matrix[13];
		float clipW = worldX * matrix[3] + worldY * matrix[7] + worldZ * matrix[11] + matrix[15];
		// A zero w is replaced by 1 so the divide stays finite.
		if (clipW == 0f) clipW = 1f;
		// Maps clip coordinates from −1..1 to texture pixels and flips y. Clip (0, 0) lands at the
		// texture centre, and clip y = 1 lands at the top row.
		return out.set((clipX / clipW + 1f) * 0.5f * mapTexture.getWidth(),
				(1f - clipY / clipW) * 0.5f * mapTexture.getHeight());
	}

	/**
	 * @param node node (popup coordinates, top-left origin) the map is drawn into
	 * @param playerPos player world position
	 * @param yaw player yaw in degrees (0 = facing -z)
	 */
	public void drawMap(UiViewport popup, Widget node, Vector3 playerPos, float yaw, Array<MapIcon> icons) {
		if (mapTexture == null || !node.visible) return;

		SpriteSheet iconRenderer = popup.getSprite("InGameIcon");

		final float radian = yaw * MathUtils.degreesToRadians;
		final float sin = MathUtils.sin(radian);
		final float cos = MathUtils.cos(radian);

		// derive the on-map directions by projecting points around the player
		projectToMap(playerPos, origin);
		// Projects one world unit forward (−sin, 0, −cos) and one to the side (cos, 0, −sin) to
		// get unit on-map directions. axisX is the viewing direction and axisY is sideways. At yaw
		// 0 these are world −z and +x.
		projectToMap(worldPos.set(playerPos).add(-sin, 0f, -cos), axisX).sub(origin).nor();
		projectToMap(worldPos.set(playerPos).add(cos, 0f, -sin), axisY).sub(origin).nor();

		// A 1024-pixel-wide texture gives a scale of 0.5, so map detail appears at the same size
		// for any texture resolution.
		final float scale = TEXTURE_SIZE / mapTexture.getWidth();
		final float centerX = node.posX + node.width / 2f;
		final float centerY = node.posY + node.height / 2f;

		SpriteBatch batch = popup.batch;
		batch.setProjectionMatrix(popup.camera.combined);
		batch.begin();
		batch.setColor(Color.WHITE);

		// The scissor clips only the map quad. It is popped before icons, which are clamped to the
		// border instead.
		popup.pushScissor(node.posX, node.posY, node.width, node.height);

		// map texture corners, rotated around the player into the node rectangle
		final float colorBits = Color.WHITE.toFloatBits();
		float[][] corners = {
				{0, 0, 0, 0},
				{mapTexture.getWidth(), 0, 1, 0},
				{mapTexture.getWidth(), mapTexture.getHeight(), 1, 1},
				{0, mapTexture.getHeight(), 0, 1},
		};
		for (int i = 0; i < 4; i++) {
			float dx = (corners[i][0] - origin.x) * scale;
			float dy = (corners[i][1] - origin.y) * scale;
			// Rotates each corner about the player. The sideways component becomes screen x, and
			// the forward component moves up from the centre. The top-left y is then flipped into
			// the batch's bottom-up space with worldHeight.
			vertices[i * 5] = centerX + dx * axisY.x + dy * axisY.y;
			vertices[i * 5 + 1] = popup.worldHeight - (centerY - (dx * axisX.x + dy * axisX.y));
			vertices[i * 5 + 2] = colorBits;
			vertices[i * 5 + 3] = corners[i][2];
			vertices[i * 5 + 4] = corners[i][3];
		}
		batch.draw(mapTexture, vertices, 0, vertices.length);

		popup.popScissor();

		// icons are clamped onto the rectangle border
		if (iconRenderer != null) {
			final float halfW = node.width / 2f;
			final float halfH = node.height / 2f;
			for (MapIcon icon : icons) {
				// Uses the same scale and rotation as the map quad. rotY is negated so a positive
				// forward component moves the icon up.
				projectToMap(icon.position, scratch).sub(origin).scl(scale);
				float rotX = scratch.x * axisY.x + scratch.y * axisY.y;
				float rotY = -(scratch.x * axisX.x + scratch.y * axisX.y);
				float absX = Math.abs(rotX);
				float absY = Math.abs(rotY);
				// Scales an outside icon back along its direction until it touches the border.
				// With half sizes 100 by 80 and a position of (200, 40), factor = min(0.5, 2) =
				// 0.5, giving (100, 20) on the right edge.
				if (absX > halfW || absY > halfH) {
					float factor = Math.min(absX > 0 ? halfW / absX : Float.MAX_VALUE,
							absY > 0 ? halfH / absY : Float.MAX_VALUE);
					rotX *= factor;
					rotY *= factor;
				}
				iconRenderer.drawCentered(batch, iconRenderer.findGroup(icon.label),
						centerX + rotX, centerY + rotY, iconRenderer.scale, 0f, popup.worldHeight);
			}

			// player arrow at the center
			iconRenderer.drawCentered(batch, iconRenderer.findGroup("F_MINIMAP_PLAYER"), centerX, centerY,
					iconRenderer.scale, 0f, popup.worldHeight);
		}

		batch.end();
	}

	@Override
	public void dispose() {
		if (mapTexture != null) {
			mapTexture.dispose();
		}
		// Cleared so isLoaded returns false and drawMap returns early after disposal.
		mapTexture = null;
	}
}
