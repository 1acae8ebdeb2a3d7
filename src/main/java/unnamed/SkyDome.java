/*
 * Draws a textured sphere centred on the camera as a background. load picks the texture: on other
 * devices the file as is; on low-end devices a compressed texture or a half-size RGB copy. The
 * constructor sets filtering and wrapping, builds the sphere and compiles the shader. render
 * strips the camera translation, so the sphere turns only with view rotation. It then draws
 * without depth testing or writing, so anything drawn afterwards covers it.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;

public class SkyDome implements Disposable {
	private static final int SEGMENTS = 32;
	private static final int RINGS = 16;

	private static final String VERTEX_SHADER =
			"attribute vec3 a_position;\n"
					+ "attribute vec2 a_texCoord0;\n"
					+ "uniform mat4 u_viewRotProj;\n"
					+ "varying vec2 v_uv;\n"
					+ "void main() {\n"
					+ "  v_uv = a_texCoord0;\n"
					+ "  gl_Position = u_viewRotProj * vec4(a_position, 1.0);\n"
					+ "}\n";

	private static final String FRAGMENT_SHADER =
			"#ifdef GL_ES\n"
					+ "precision mediump float;\n"
					+ "#endif\n"
					+ "uniform sampler2D u_sky;\n"
					+ "varying vec2 v_uv;\n"
					+ "void main() {\n"
					+ "  gl_FragColor = vec4(texture2D(u_sky, v_uv).rgb, 1.0);\n"
					+ "}\n";

	private final Texture texture;
	private final Mesh mesh;
	private final ShaderProgram shader;
	private final Matrix4 transform = new Matrix4();

	private SkyDome(Texture texture) {
		this.texture = texture;
		texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		// Repeat across longitude joins the seam; clamping vertically stops the poles sampling the
		// opposite edge.
		texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.ClampToEdge);

		mesh = createMesh();
		shader = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		// A failed compile is only logged, and render then draws nothing.
		if (!shader.isCompiled()) {
			Gdx.app.error("SkyDome", "shader: " + shader.getLog());
		}
	}

	public static SkyDome load(FileHandle file) {
		// Returns null for a null or missing file.
		if (file == null || !file.exists()) return null;
		if (!MainGame.isLowEndDevice()) return new SkyDome(new Texture(file, false));

		Texture compressed = Etc1Textures.loadTexture(file.path());
		if (compressed != null) return new SkyDome(compressed);

		// Fall back to a half-size copy of the image
		Pixmap source = new Pixmap(file);
		// Integer halving, so a 1025 x 513 image becomes 512 x 256. RGB888 drops alpha, which the
		// shader replaces with 1 anyway.
		Pixmap half = new Pixmap(source.getWidth() / 2, source.getHeight() / 2, Pixmap.Format.RGB888);
		half.setFilter(Pixmap.Filter.BiLinear);
		half.drawPixmap(source, 0, 0, source.getWidth(), source.getHeight(),
				0, 0, half.getWidth(), half.getHeight());
		source.dispose();

		Texture downsampled = new Texture(half);
		half.dispose();
		return new SkyDome(downsampled);
	}

	/**
	 * Builds a unit sphere of 33 columns of 17 vertices, five floats each (xyz, uv). The extra
	 * column repeats longitude 0 at u = 1, so u never wraps inside a triangle. Rings run from
	 * latitude +90 to -90 degrees: segment 0, ring 0 is (0, 1, 0) with uv (0, 0), and segment 0,
	 * ring 8 is (0, 0, 1) with uv (0, 0.5).
	 */
	private static Mesh createMesh() {
		final int columns = SEGMENTS + 1;
		final int rows = RINGS + 1;
		final float[] vertices = new float[columns * rows * 5];
		int vertex = 0;

		for (int segment = 0; segment < columns; segment++) {
			float longitude = MathUtils.PI2 * segment / SEGMENTS;
			float sinLon = MathUtils.sin(longitude);
			float cosLon = MathUtils.cos(longitude);
			for (int ring = 0; ring < rows; ring++) {
				float latitude = MathUtils.HALF_PI - MathUtils.PI * ring / RINGS;
				float cosLat = MathUtils.cos(latitude);
				vertices[vertex++] = -cosLat * sinLon;
				vertices[vertex++] = MathUtils.sin(latitude);
				vertices[vertex++] = cosLat * cosLon;
				vertices[vertex++] = segment / (float) SEGMENTS;
				vertices[vertex++] = ring / (float) RINGS;
			}
		}

		short[] indices = new short[SEGMENTS * RINGS * 6];
		int index = 0;
		for (int segment = 0; segment < SEGMENTS; segment++) {
			for (int ring = 0; ring < RINGS; ring++) {
				// Vertices are stored column by column, so the next ring is +1 and the next column
				// is +rows. The largest index, 560, fits in a short.
				short topLeft = (short) (segment * rows + ring);
				short topRight = (short) (topLeft + 1);
				short bottomLeft = (short) (topLeft + rows);
				short bottomRight = (short) (bottomLeft + 1);
				indices[index++] = topLeft;
				indices[index++] = bottomLeft;
				indices[index++] = topRight;
				indices[index++] = topRight;
				indices[index++] = bottomLeft;
				indices[index++] = bottomRight;
			}
		}

		Mesh result = new Mesh(
				true, vertices.length / 5, indices.length,
				VertexAttribute.Position(), VertexAttribute.TexCoords(0));
		result.setVertices(vertices);
		result.setIndices(indices);
		return result;
	}

	public void render(Camera camera) {
		if (!shader.isCompiled()) return;

		// View rotation only, so the dome stays centred on the camera
		transform.set(camera.view);
		transform.val[Matrix4.M03] = 0f;
		transform.val[Matrix4.M13] = 0f;
		transform.val[Matrix4.M23] = 0f;
		transform.mulLeft(camera.projection);

		GL20 gl = Gdx.gl;
		// Depth test and culling are off so the inside of the sphere always shows. Only the depth
		// mask is restored afterwards; depth test, culling and blending stay disabled for the
		// caller.
		gl.glDisable(GL20.GL_DEPTH_TEST);
		gl.glDepthMask(false);
		gl.glDisable(GL20.GL_CULL_FACE);
		gl.glDisable(GL20.GL_BLEND);

		texture.bind(0);
		shader.bind();
		shader.setUniformi("u_sky", 0);
		shader.setUniformMatrix("u_viewRotProj", transform);
		mesh.render(shader, GL20.GL_TRIANGLES);

		gl.glDepthMask(true);
	}

	@Override
	public void dispose() {
		texture.dispose();
		mesh.dispose();
		shader.dispose();
	}
}
