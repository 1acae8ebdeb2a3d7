/*
 * Loads sprite graphics in one of two ways: a whole image as a single "icon" group, or a
 * little-endian binary file that names a texture, lists sprite rectangles on it, and may add named
 * groups built from those sprites. A group is a set of frames, each a texture region with its own
 * offset, and its size is the bounding box of those frames. Drawing takes top-down coordinates and
 * flips them against stageHeight. It can scale a group to fill a box or scale and rotate it about
 * its centre.
 */
package unnamed;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.ObjectMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public class SpriteSheet implements Disposable {
   public static final String PNG_PREFIX = "png:";
   public final Texture texture;
   /**
    * Set to 0.5 for a file name ending in "_H" and for the single-image constructor, otherwise 1.
    * The draw methods here do not apply it.
    */
   public final float scale;
   private final ObjectMap<String, FrameGroup> groups = new ObjectMap();
   /**
    * Set only by the single-image constructor; once set, every name resolves to this group.
    */
   private FrameGroup fallbackGroup;

   public SpriteSheet(FileHandle rsbFile, boolean single) {
      // The texture is built with mipmaps, which the MipMapLinearLinear minifying filter needs.
      this.texture = new Texture(rsbFile, true);
      this.texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
      this.scale = 0.5F;
      FrameGroup group = new FrameGroup("icon");
      TextureRegion region = new TextureRegion(this.texture);
      group.frames.add(new Frame(region, 0.0F, 0.0F));
      group.width = (float)region.getRegionWidth();
      group.height = (float)region.getRegionHeight();
      this.groups.put(group.name, group);
      this.fallbackGroup = group;
   }

   public SpriteSheet(FileHandle rsbFile) {
      ByteBuffer r = ByteBuffer.wrap(rsbFile.readBytes()).order(ByteOrder.LITTLE_ENDIAN);
      // The texture's file name is stored at byte 8, read up to 512 bytes or the first zero, and
      // loaded from the same folder.
      String textureName = readString(r, 8, 512);
      this.scale = rsbFile.nameWithoutExtension().endsWith("_H") ? 0.5F : 1.0F;
      this.texture = AlphaMaskLoader.loadTexture(rsbFile.sibling(textureName), true);
      this.texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
      // Sprite records: 88 bytes each, source rectangle at offset 72
      int p = 520;
      int spriteCount = r.getInt(p);
      p += 4;
      IntMap<TextureRegion> regions = new IntMap();

      for(int i = 0; i < spriteCount; ++i) {
         // Sprites are keyed by id; if an id repeats, the later record replaces the earlier one.
         int spriteId = r.getInt(p);
         int srcX = r.getInt(p + 72);
         int srcY = r.getInt(p + 76);
         int width = r.getInt(p + 80);
         int height = r.getInt(p + 84);
         regions.put(spriteId, new TextureRegion(this.texture, srcX, srcY, width, height));
         p += 88;
      }

      // Optional group section: 72-byte header followed by 20-byte frame records
      if (p + 4 <= r.limit()) {
         int groupCount = r.getInt(p);
         p += 4;

         for(int g = 0; g < groupCount; ++g) {
            // Each group header carries its name at +4 (up to 64 bytes) and its frame count at
            // +68.
            FrameGroup group = new FrameGroup(readString(r, p + 4, 64));
            int frameCount = r.getInt(p + 68);
            p += 72;

            for(int f = 0; f < frameCount; ++f) {
               TextureRegion region = regions.get(r.getInt(p));
               // Frames that name an unknown sprite id are skipped, but their 20 bytes are still
               // stepped over.
               if (region != null) {
                  Frame frame = new Frame(region, (float)r.getInt(p + 4), (float)r.getInt(p + 8));
                  group.frames.add(frame);
                  // Group size is the furthest frame edge; a frame at offset 10 with width 30
                  // makes width at least 40.
                  group.width = Math.max(group.width, frame.offsetX + (float)region.getRegionWidth());
                  group.height = Math.max(group.height, frame.offsetY + (float)region.getRegionHeight());
               }

               p += 20;
            }

            this.groups.put(group.name, group);
         }

      }
   }

   public FrameGroup findGroup(String name) {
      // Without a fallback, an unknown name returns null, which both draw methods treat as nothing
      // to draw.
      return this.fallbackGroup != null ? this.fallbackGroup : this.groups.get(name);
   }

   public boolean hasGroup(String name) {
      return this.fallbackGroup != null || this.groups.containsKey(name);
   }

   public void drawFitted(Batch batch, FrameGroup group, float x, float y, float width, float height, float stageHeight) {
      // Groups with zero or negative size are skipped, which also keeps the divisions below
      // finite.
      if (group != null && !(group.width <= 0.0F) && !(group.height <= 0.0F)) {
         float scaleX = width / group.width;
         float scaleY = height / group.height;
         Iterator it = group.frames.iterator();

         while(it.hasNext()) {
            Frame frame = (Frame)it.next();
            float w = (float)frame.region.getRegionWidth() * scaleX;
            float h = (float)frame.region.getRegionHeight() * scaleY;
            // The y position flips top-down layout into the batch's bottom-up space: the frame's
            // top edge is converted, then its height is subtracted.
            batch.draw(frame.region, x + frame.offsetX * scaleX, stageHeight - (y + frame.offsetY * scaleY) - h, w, h);
         }

      }
   }

   public void drawCentered(Batch rs, FrameGroup group, float centerX, float centerY, float scale, float angleDegrees, float stageHeight) {
      if (group != null) {
         Iterator it = group.frames.iterator();

         while(it.hasNext()) {
            Frame frame = (Frame)it.next();
            float w = (float)frame.region.getRegionWidth() * scale;
            float h = (float)frame.region.getRegionHeight() * scale;
            // Frames are placed relative to the group's centre, so centerX/centerY mark the middle
            // of the whole group.
            float x = centerX + (frame.offsetX - group.width / 2.0F) * scale;
            float y = centerY + (frame.offsetY - group.height / 2.0F) * scale;
            // The origin is given relative to the frame's drawn corner, so each frame rotates
            // about the shared group centre rather than its own centre.
            rs.draw(frame.region, x, stageHeight - y - h, centerX - x, stageHeight - centerY - (stageHeight - y - h), w, h, 1.0F, 1.0F, angleDegrees);
         }

      }
   }

   /**
    * Scans from offset until a zero byte, maxLength bytes, or the buffer's end, then decodes the
    * bytes before it as UTF-8.
    */
   private static String readString(ByteBuffer buffer, int offset, int maxLength) {
      int end;
      for(end = offset; end < offset + maxLength && end < buffer.limit() && buffer.get(end) != 0; ++end) {
      }

      byte[] data = new byte[end - offset];

      for(int i = 0; i < data.length; ++i) {
         data[i] = buffer.get(offset + i);
      }

      return new String(data, StandardCharsets.UTF_8);
   }

   @Override
   public void dispose() {
      // Only the texture is released; the regions made from it become unusable.
      this.texture.dispose();
   }

   public static class Frame {
      public final TextureRegion region;
      public final float offsetX;
      public final float offsetY;

      Frame(TextureRegion region, float offsetX, float offsetY) {
         this.region = region;
         this.offsetX = offsetX;
         this.offsetY = offsetY;
      }
   }

   public static class FrameGroup {
      public final String name;
      public final Array<Frame> frames = new Array();
      public float width;
      public float height;

      FrameGroup(String name) {
         this.name = name;
      }
   }
}
