/*
 * Swaps PNG textures for precompressed ETC1 data on mobile GPUs that can decode it. isEtc1Enabled
 * probes the GL format once and loads an index that maps a model path and a lowercase asset name
 * to a .pvr file. applyEtc1Textures walks a freshly loaded glTF to link each material to its
 * base-color image, then reloads that Texture in place from the .pvr. loadTexture builds a
 * standalone texture from the path that etc1Path derives. Etc1TextureData reads the PVR header
 * eagerly and the payload lazily, and uploads every mip level as compressed data.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.ObjectSet;
import com.badlogic.gdx.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import net.mgsx.gltf.data.GLTF;
import net.mgsx.gltf.data.material.GLTFMaterial;
import net.mgsx.gltf.data.texture.GLTFImage;
import net.mgsx.gltf.data.texture.GLTFTexture;
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute;
import net.mgsx.gltf.scene3d.scene.SceneAsset;

public final class Etc1Textures {
	private static final int ETC1_RGB8_FORMAT = 0x8d64;
	private static final int ETC2_RGB8_FORMAT = 0x9274;
	private static final String INDEX_FILE = "gwm/etc1/index.txt";
	/**
	 * Maps a model path to (asset name -> .pvr path). loadIndex fills it once, and it stays null
	 * while the index file is missing.
	 */
	private static ObjectMap<String, ObjectMap<String, String>> index;
	/**
	 * A value of -1 means not yet probed and 0 means ETC1 is off; any other value is the internal
	 * format passed to glCompressedTexImage2D.
	 */
	private static int format = -1;

	private Etc1Textures () {
	}

	public static boolean isEtc1Enabled () {
		// On non-mobile platforms this returns before probing, so format stays -1 and GL is never
		// queried.
		if (!MainGame.isMobile()) return false;
		if (format < 0) {
			format = 0;
			// The ETC1 extension is preferred. On GL ES 3 the ETC2 RGB8 format is used instead,
			// since ETC2 decoders also accept ETC1 blocks.
			if (Gdx.graphics.supportsExtension("GL_OES_compressed_ETC1_RGB8_texture"))
				format = ETC1_RGB8_FORMAT;
			else if (Gdx.gl30 != null)
				format = ETC2_RGB8_FORMAT;
			// Without the index there is nothing to map, so the feature is turned off for the rest
			// of the run.
			if (format != 0 && loadIndex() == null) format = 0;
			Gdx.app.log("Etc1Textures", format == 0 ? "sem ETC1 (texturas PNG)" : "texturas ETC1 0x" + Integer.toHexString(format));
		}
		return format != 0;
	}

	/**
	 * Each line is model|asset|pvr. Lines that don't split into exactly three fields are skipped,
	 * and a repeated model/asset pair keeps the last pvr. Later calls return the cached map.
	 */
	private static ObjectMap<String, ObjectMap<String, String>> loadIndex () {
		if (index != null) return index;
		FileHandle file = Gdx.files.internal(INDEX_FILE);
		if (!file.exists()) return null;
		index = new ObjectMap<>();
		for (String line : file.readString("UTF-8").split("\n")) {
			String[] parts = line.trim().split("\\|");
			if (parts.length != 3) continue;
			ObjectMap<String, String> mats = index.get(parts[0]);
			if (mats == null) index.put(parts[0], mats = new ObjectMap<>());
			mats.put(parts[1], parts[2]);
		}
		return index;
	}

	/** Substitui, no modelo recem-carregado, cada textura PNG por sua variante ETC1 (se houver .pvr no indice). Descarta os
	 * dados GLTF do asset. */
	public static void applyEtc1Textures (SceneAsset sceneAsset, String internalPath) {
		GLTF data = sceneAsset.data;
		// The GLTF data is dropped before any early return, so the asset loses it even when no
		// texture is replaced.
		sceneAsset.data = null;
		if (!isEtc1Enabled() || data == null || data.materials == null || data.textures == null || data.images == null) return;
		// loadIndex cannot be null here, because isEtc1Enabled only returns true after the index
		// has loaded.
		ObjectMap<String, String> modelIndex = loadIndex().get(internalPath);
		if (modelIndex == null) return;

		// material id -> nome do asset da baseColorTexture
		ObjectMap<String, String> assetByMaterial = new ObjectMap<>();
		// Follows material -> baseColorTexture index -> texture.source -> image to get the image
		// name. Materials without a name, a PBR block or a base color are skipped.
		for (GLTFMaterial material : data.materials) {
			if (material.name == null || material.pbrMetallicRoughness == null
				|| material.pbrMetallicRoughness.baseColorTexture == null) continue;
			GLTFTexture texture = data.textures.get(material.pbrMetallicRoughness.baseColorTexture.index);
			if (texture.source == null) continue;
			GLTFImage image = data.images.get(texture.source);
			if (image.name != null) assetByMaterial.put(material.name, image.name);
		}

		ObjectSet<Texture> swapped = new ObjectSet<>();
		int replaced = 0;
		for (Material material : sceneAsset.scene.model.materials) {
			String assetName = assetByMaterial.get(material.id);
			// The lookup uses the asset name lowercased with Locale.ROOT, so index keys must be
			// lowercase to match.
			String pvr = assetName == null ? null : modelIndex.get(assetName.toLowerCase(Locale.ROOT));
			TextureAttribute baseColor = (TextureAttribute)material.get(PBRTextureAttribute.BaseColorTexture);
			if (pvr == null || baseColor == null) continue;
			Texture texture = baseColor.textureDescription.texture;
			// A Texture shared by several materials is reloaded only once. texture.load replaces
			// its GL data in place, so every material holding it sees the ETC1 version.
			if (swapped.contains(texture) || !isTextureSwappable(material, assetName)) continue;
			FileHandle file = Gdx.files.internal(pvr);
			if (!file.exists()) continue;
			try {
				// The managed flag is copied from the current texture data, so reload after a
				// context loss behaves as it did for the PNG.
				texture.load(new Etc1TextureData(file, format, texture.getTextureData().isManaged()));
				swapped.add(texture);
				replaced++;
			} catch (GdxRuntimeException e) {
				Gdx.app.error("Etc1Textures", pvr + ": " + e.getMessage());
			}
		}
		if (replaced > 0) Gdx.app.debug("Etc1Textures", internalPath + ": " + replaced + " texturas ETC1");
	}

	/** gwm/3D/.../x.png -> gwm/etc1/3d/.../x.pvr (em minusculas) */
	public static String etc1Path (String pngPath) {
		String root = "gwm/";
		String relative = pngPath.startsWith(root) ? pngPath.substring(root.length()) : pngPath;
		return root + "etc1/" + relative.replaceAll("\\.[A-Za-z]+$", ".pvr").toLowerCase(Locale.ROOT);
	}

	/**
	 * Returns null when ETC1 is off, the .pvr is missing or it fails to load, so the caller can
	 * fall back to the PNG. The texture is managed and is re-read from the file after a context
	 * loss.
	 */
	public static Texture loadTexture (String pngPath) {
		if (!isEtc1Enabled()) return null;
		FileHandle file = Gdx.files.internal(etc1Path(pngPath));
		if (!file.exists()) return null;
		try {
			Texture texture = new Texture(new Etc1TextureData(file, format, true));
			texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
			return texture;
		} catch (GdxRuntimeException e) {
			Gdx.app.error("Etc1Textures", file.path() + ": " + e.getMessage());
			return null;
		}
	}

	/** ETC1 nao tem alfa: materiais com blending ficam em PNG; alpha test so se houver a mascara _.png. */
	private static boolean isTextureSwappable (Material material, String assetName) {
		BlendingAttribute blending = (BlendingAttribute)material.get(BlendingAttribute.Type);
		if (blending != null && blending.blended) return false;
		if (material.has(FloatAttribute.AlphaTest)) {
			// The mask is looked up only in the fixed environment texture folder, by asset name
			// plus _.png.
			return Gdx.files.internal("gwm/3D/Enviroment/Texture/" + assetName + "_.png").exists();
		}
		return true;
	}

	/**
	 * This is TextureData of type Custom. The constructor reads only the 52-byte header, prepare
	 * copies the payload after headerSize into a direct buffer, and consumeCustomData uploads the
	 * payload and then drops it.
	 */
	private static final class Etc1TextureData implements TextureData {
		private final FileHandle file;
		private final int internalFormat;
		private final boolean managed;
		private int width, height, mipCount, headerSize;
		private ByteBuffer data;

		Etc1TextureData (FileHandle file, int internalFormat, boolean managed) {
			this.file = file;
			this.internalFormat = internalFormat;
			this.managed = managed;
			// The header fields are little-endian ints: header size at 0, height at 4, width at 8,
			// and the mip count minus one at 12.
			ByteBuffer header = ByteBuffer.wrap(readHeaderBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
			headerSize = header.getInt(0);
			height = header.getInt(4);
			width = header.getInt(8);
			mipCount = header.getInt(12) + 1;
		}

		private static byte[] readHeaderBytes (FileHandle file) {
			byte[] bytes = new byte[52];
			InputStream input = file.read();
			try {
				// read may return fewer bytes than asked, so this loops until all 52 are in.
				// Reaching end of stream first throws, and the stream is closed on every path.
				for (int read = 0; read < bytes.length;) {
					int count = input.read(bytes, read, bytes.length - read);
					if (count < 0) throw new GdxRuntimeException("PVR curto");
					read += count;
				}
			} catch (IOException e) {
				throw new GdxRuntimeException(e);
			} finally {
				StreamUtils.closeQuietly(input);
			}
			return bytes;
		}

		@Override
		public TextureDataType getType () {
			return TextureDataType.Custom;
		}

		@Override
		public boolean isPrepared () {
			return data != null;
		}

		@Override
		public void prepare () {
			byte[] bytes = file.readBytes();
			// The buffer holds only the compressed levels, from headerSize to the end of the file.
			data = BufferUtils.newByteBuffer(bytes.length - headerSize);
			data.put(bytes, headerSize, bytes.length - headerSize).flip();
		}

		@Override
		public Pixmap consumePixmap () {
			throw new GdxRuntimeException("ETC1 nao tem Pixmap");
		}

		@Override
		public boolean disposePixmap () {
			return false;
		}

		@Override
		public void consumeCustomData (int target) {
			// This prepares on demand, so a managed texture reloaded after a context loss reads
			// the file again.
			if (data == null) prepare();
			Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1); // dados comprimidos sem alinhamento de linha
			int levelWidth = width, levelHeight = height, offset = 0;
			for (int level = 0; level < mipCount; level++) {
				// Each level takes 8 bytes per 4x4 block, rounded up. For example 256x128 gives
				// 64*32*8 = 16384 bytes, and a 2x2 level still takes one 8-byte block.
				int size = Math.max(1, (levelWidth + 3) / 4) * Math.max(1, (levelHeight + 3) / 4) * 8;
				// If the file is shorter than the header claims, the levels that fit are uploaded
				// and the loop stops.
				if (offset + size > data.capacity()) break;
				// The limit is set before the position so that slice() covers exactly this level's
				// bytes.
				data.limit(offset + size).position(offset);
				Gdx.gl.glCompressedTexImage2D(target, level, internalFormat, levelWidth, levelHeight, 0, size, data.slice());
				offset += size;
				levelWidth = Math.max(1, levelWidth / 2);
				levelHeight = Math.max(1, levelHeight / 2);
			}
			// Restores GL's default row alignment of 4 for later uploads.
			Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 4);
			// Frees the payload after upload; only the header values stay in memory.
			data = null;
		}

		@Override
		public int getWidth () {
			return width;
		}

		@Override
		public int getHeight () {
			return height;
		}

		@Override
		public Pixmap.Format getFormat () {
			// Reported as RGB888 because ETC1 carries no alpha.
			return Pixmap.Format.RGB888;
		}

		@Override
		public boolean useMipMaps () {
			// mipCount is the header value plus one, so a header value of 0 means a single level
			// and no mipmaps.
			return mipCount > 1;
		}

		@Override
		public boolean isManaged () {
			return managed;
		}
	}
}
