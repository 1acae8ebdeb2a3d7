/*
 * Loads a texture and, when a mask image sits next to it, multiplies the texture's alpha by the
 * mask's first channel before upload. The mask name inserts "_" before the extension. RGBA8888
 * pairs go through a direct byte pass and other formats through per-pixel reads. Both paths sample
 * the mask by nearest neighbour when the sizes differ.
 */
package unnamed;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import java.nio.ByteBuffer;

public final class AlphaMaskLoader {

    private AlphaMaskLoader() {}

    public static FileHandle findAlphaFile(FileHandle textureFile) {
        // For "wall.png" this looks for "wall_.png" in the same folder; if it is absent, null
        // makes loadTexture build a plain texture.
        FileHandle mask = textureFile.sibling(textureFile.nameWithoutExtension() + "_."
            + textureFile.extension());
        return mask.exists() ? mask : null;
    }

    public static Texture loadTexture(FileHandle textureFile, boolean mipmaps) {
        return loadTextureWithMask(textureFile, findAlphaFile(textureFile), mipmaps);
    }

    public static Texture loadTextureWithMask(FileHandle textureFile, FileHandle alphaFile,
            boolean mipmaps) {
        if (alphaFile == null || !alphaFile.exists()) {
            return new Texture(textureFile, mipmaps);
        }

        Pixmap color = new Pixmap(textureFile);
        Pixmap alpha = new Pixmap(alphaFile);

        // getPixel returns RGBA8888 values whatever the source format, so here the low byte is
        // alpha and the top byte is the mask's red channel.
        if (color.getFormat() != Pixmap.Format.RGBA8888 || alpha.getFormat() != Pixmap.Format.RGBA8888) {
            Pixmap merged = new Pixmap(color.getWidth(), color.getHeight(), Pixmap.Format.RGBA8888);
            merged.setBlending(Pixmap.Blending.None);

            int width = color.getWidth();
            int height = color.getHeight();
            int alphaWidth = alpha.getWidth();
            int alphaHeight = alpha.getHeight();

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int packedColor = color.getPixel(x, y);
                    // Mask coordinates scale by integer division: with a 256-wide texture and a
                    // 128-wide mask, x = 200 reads mask column 100.
                    int sourceAlpha = alpha.getPixel(x * alphaWidth / width, y * alphaHeight / height) >>> 24 & 255;
                    merged.drawPixel(x, y, packedColor & 0xFFFFFF00
                        | (packedColor & 0xFF) * sourceAlpha / 255);
                }
            }

            Texture texture = new Texture(merged, mipmaps);
            color.dispose();
            alpha.dispose();
            merged.dispose();
            return texture;
        }

        Pixmap result = applyAlphaMask(color, alpha);
        Texture texture = new Texture(result, mipmaps);
        color.dispose();
        alpha.dispose();
        return texture;
    }

    private static Pixmap applyAlphaMask(Pixmap color, Pixmap alpha) {
        int width = color.getWidth();
        int height = color.getHeight();
        int alphaWidth = alpha.getWidth();
        int alphaHeight = alpha.getHeight();

        ByteBuffer colorBuffer = color.getPixels();
        ByteBuffer alphaBuffer = alpha.getPixels();

        byte[] colorBytes = new byte[width * height * 4];
        byte[] alphaBytes = new byte[alphaWidth * alphaHeight * 4];

        colorBuffer.position(0);
        colorBuffer.get(colorBytes);
        alphaBuffer.position(0);
        alphaBuffer.get(alphaBytes);

        boolean sameSize = width == alphaWidth && height == alphaHeight;

        for (int y = 0; y < height; y++) {
            int sourceY = sameSize ? y : y * alphaHeight / height;

            for (int x = 0; x < width; x++) {
                int offset = (y * width + x) * 4;
                int sourceX = sameSize ? x : x * alphaWidth / width;
                int alphaOffset = (sourceY * alphaWidth + sourceX) * 4;

                int sourceAlpha = alphaBytes[alphaOffset] & 255;
                // New alpha is the old alpha times the mask value over 255: 200 with mask 128
                // gives 25600 / 255 = 100, and a mask of 255 leaves alpha unchanged.
                colorBytes[offset + 3] = (byte) ((colorBytes[offset + 3] & 255) * sourceAlpha / 255);
            }
        }

        // The bytes go back into the color pixmap's own buffer, so the returned pixmap is the same
        // object that the caller disposes after upload.
        colorBuffer.position(0);
        colorBuffer.put(colorBytes);
        colorBuffer.position(0);
        alphaBuffer.position(0);

        return color;
    }
}
