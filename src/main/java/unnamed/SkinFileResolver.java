/*
 * Maps a skin image path to a model file and serves that model with its images replaced by the
 * skin bytes, held in memory. resolve checks registered overrides first, then derives the model
 * path from a /skins/ folder. open reads both files and wraps the result in a handle that reports
 * itself as an existing internal file.
 */
package unnamed;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.ObjectMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Locale;

/** Serves skin PNGs as their GLB model with the skin image embedded, held in memory. */
public final class SkinFileResolver {
	public static final String SKIN_TYPE = "skin";

	private static final String SKINS_DIR = "/skins/";
	private static final ObjectMap<String, String> overrides = new ObjectMap<>();

	private SkinFileResolver() {}

	public static synchronized void registerOverride(String image, String glb) {
		if (image == null || glb == null) return;
		overrides.put(image, glb);
	}

	public static String resolve(String path) {
		// Only .png paths, in any letter case, are considered, and overrides skip the /skins/
		// rule. For example, models/skins/red.png becomes models/red.glb: everything from the last
		// /skins/ up to the file name is dropped.
		if (path == null || !path.toLowerCase(Locale.ROOT).endsWith(".png")) return null;
		synchronized (SkinFileResolver.class) {
			String override = overrides.get(path);
			if (override != null) return override;
		}

		int marker = path.lastIndexOf(SKINS_DIR);
		if (marker < 0) return null;

		int slash = path.lastIndexOf('/');
		String name = path.substring(slash + 1);
		return path.substring(0, marker) + '/' + name.substring(0, name.length() - 4) + ".glb";
	}

	public static FileHandle open(String png) {
		String glb = resolve(png);
		if (glb == null) return Gdx.files.internal(png);

		byte[] bytes = GlbFile.parse2(Gdx.files.internal(glb).readBytes()).replaceAllImages(Gdx.files.internal(png).readBytes(), SKIN_TYPE);
		return new DecodedFileHandle(png, bytes);
	}

	private static final class DecodedFileHandle extends FileHandle {
		private final String path;
		private final byte[] data;

		DecodedFileHandle(String path, byte[] data) {
			super(new File(path), Files.FileType.Internal);
			this.path = path;
			this.data = data;
		}

		@Override
		public String path() {
			return path;
		}

		@Override
		public InputStream read() {
			return new ByteArrayInputStream(data);
		}

		/**
		 * Returns a copy so callers cannot change the bytes that later reads return.
		 */
		@Override
		public byte[] readBytes() {
			return data.clone();
		}

		@Override
		public boolean exists() {
			return true;
		}

		@Override
		public long length() {
			return data.length;
		}

		@Override
		public FileHandle parent() {
			return Gdx.files.internal(path).parent();
		}
	}
}
