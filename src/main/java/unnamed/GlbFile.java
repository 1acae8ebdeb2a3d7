/*
 * Edits the embedded images of a binary glTF container without touching any other data. parse2
 * splits the bytes into a parsed JSON tree and the raw BIN chunk, and listImages and
 * getTextureSourceIndices only read them. replaceImage rewrites that tree and buffer in place and
 * returns freshly serialized bytes, so successive replacements on one instance build on each
 * other, and replaceAllImages relies on that. buildGlb performs the final serialization for both
 * replace paths.
 */
package unnamed;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Manipula .glb preservando geometria/animações/materiais: só o JSON (metadados das imagens e bufferViews) e o
 * buffer binário (que cresce/encolhe) mudam. Lê um .glb, lista/troca as imagens embutidas e serializa de volta.
 *
 * Formato .glb:
 *   header: magic "glTF" + versão(4) + tamanhoTotal(4)
 *   chunks: [tamanho(4) + tipo(4) + dados]... — tipo 0x4E4F534A = JSON, 0x004E4942 = BIN
 * O JSON tem: images[{bufferView, mimeType, name}], bufferViews[{buffer, byteOffset, byteLength}], buffers[{byteLength}].
 * Trocar uma imagem: recalcula byteOffset/byteLength de todos os bufferViews
 * e atualiza buffers[0].byteLength (tamanho total do BIN).
 */
public final class GlbFile {

    /** Uma imagem embutida num .glb. índice = posição no array "images" do JSON (usado pra trocá-la). */
    public static final class GlbImage {
        /**
         * Counts every entry of "images", including those skipped for lacking a bufferView, so it
         * can be passed straight to replaceImage.
         */
        public final int index;
        public final String name;
        public final String mimeType;
        /**
         * A separate copy cut out of the BIN chunk, so changing it leaves the file untouched.
         */
        public final byte[] data;
        GlbImage(int index, String name, String mimeType, byte[] data) {
            this.index = index; this.name = name; this.mimeType = mimeType; this.data = data;
        }
    }

    private static final int GLB_MAGIC = 0x46546C67;   // "glTF"
    private static final int CHUNK_JSON = 0x4E4F534A;  // "JSON"
    private static final int CHUNK_BIN = 0x004E4942;   // "BIN\0"

    /**
     * Mutated in place by replaceImage, which updates names, offsets and lengths.
     */
    private final JsonValue json;     // raiz do JSON do glTF
    /**
     * Replaced by the rebuilt buffer after every replaceImage, so it always matches the offsets
     * held in json.
     */
    private byte[] binary;                    // chunk BIN (buffer)

    private GlbFile(JsonValue json, byte[] binary) {
        this.json = json; this.binary = binary;
    }

    public static GlbFile parse2(byte[] glbBytes) {
        // All header and chunk fields of the container are little-endian.
        ByteBuffer bb = ByteBuffer.wrap(glbBytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bb.getInt() != GLB_MAGIC) throw new IllegalArgumentException("nao e um .glb");
        // The version is read only to advance the position; output always writes 2.
        bb.getInt();                          // versão
        int totalLength = bb.getInt();
        JsonValue json = null;
        // Stays empty when the file has no BIN chunk.
        byte[] binary = new byte[0];

        // Needs room for an 8-byte chunk header within both the declared total and the real array.
        // A chunk length larger than the remaining bytes makes bb.get throw. If a chunk type
        // repeats, the last one wins.
        while (bb.position() + 8 <= Math.min(totalLength, glbBytes.length)) {
            int chunkLength = bb.getInt();
            int chunkType = bb.getInt();
            byte[] chunkData = new byte[chunkLength];
            bb.get(chunkData);
            // Trailing space padding in the JSON chunk is ordinary JSON whitespace, so the parser
            // accepts it.
            if (chunkType == CHUNK_JSON) json = new JsonReader().parse(new String(chunkData, StandardCharsets.UTF_8));
            else if (chunkType == CHUNK_BIN) binary = chunkData;
        }
        if (json == null) throw new IllegalArgumentException(".glb sem JSON");
        return new GlbFile(json, binary);
    }

    /** Lista as imagens embutidas extraindo os bytes direto do chunk BIN via bufferView. */
    public Array<GlbImage> listImages() {
        Array<GlbImage> out = new Array<>();
        JsonValue images = json.get("images");
        if (images == null) return out;
        int i = 0;
        for (JsonValue image = images.child; image != null; image = image.next, i++) {
            if (!image.has("bufferView")) continue;       // imagem sem bufferView: ignora
            // Reads from the single BIN chunk whatever buffer the view names.
            JsonValue bufferView = json.get("bufferViews").get(image.getInt("bufferView"));
            // byteOffset may be absent in glTF, and then it means 0.
            int offset = bufferView.getInt("byteOffset", 0);
            int length = bufferView.getInt("byteLength");
            byte[] data = new byte[length];
            System.arraycopy(binary, offset, data, 0, length);
            out.add(new GlbImage(i, image.getString("name", "imagem" + i),
                    image.getString("mimeType", "image/png"), data));
        }
        return out;
    }

    /** Troca os bytes da imagem {@code imageIndex} por {@code newPngBytes} (png), recalcula os offsets do
     *  buffer e devolve o .glb remontado. */
    public byte[] replaceImage(int imageIndex, byte[] newPngBytes, String newName) {
        // 1) atualiza nome e mimeType da imagem no JSON; o mimeType é sempre png
        JsonValue images = json.get("images");
        JsonValue image = images.get(imageIndex);
        // Read before anything else changes, and it requires the image to have a bufferView.
        int localBufferView = image.getInt("bufferView");
        setStringProperty(image, "name", newName);
        setStringProperty(image, "mimeType", "image/png");

        // 2) remonta o buffer: cada bufferView recebe seus bytes (o da imagem trocada recebe os novos),
        //    alinhados a 4 bytes
        JsonValue views = json.get("bufferViews");
        // The capacity is only an estimate; the stream grows as needed.
        ByteArrayOutputStream binOut = new ByteArrayOutputStream(binary.length + newPngBytes.length);
        int viewIndex = 0;
        // Views are rewritten in order, each taking its position in the new buffer. Example:
        // lengths 10 then 6 give offsets 0 and 12, after 2 padding bytes, and the buffer is padded
        // to 20.
        for (JsonValue view = views.child; view != null; view = view.next, viewIndex++) {
            byte[] data;
            // Any other image that points at this same bufferView also ends up with the new bytes.
            if (viewIndex == localBufferView) data = newPngBytes;
            else {
                int offset = view.getInt("byteOffset", 0);
                int length = view.getInt("byteLength");
                data = new byte[length];
                System.arraycopy(binary, offset, data, 0, length);
            }
            while (binOut.size() % 4 != 0) binOut.write(0);
            setIntProperty(view, "byteOffset", binOut.size());
            setIntProperty(view, "byteLength", data.length);
            binOut.write(data, 0, data.length);
        }
        while (binOut.size() % 4 != 0) binOut.write(0);

        // The final padding above keeps the BIN length a multiple of 4, which the container
        // requires.
        byte[] newBin = binOut.toByteArray();
        JsonValue firstBuffer = json.get("buffers").get(0);
        // Only the first buffer is updated, since everything was rebuilt into the one BIN chunk.
        setIntProperty(firstBuffer, "byteLength", newBin.length);
        // Must be stored, because json now holds offsets into newBin; a later replaceImage would
        // otherwise copy from the old layout.
        this.binary = newBin;
        return buildGlb(this.json, newBin);   // JSON atualizado + binário remontado
    }

    /** Retorna os índices das imagens que são BASE COLOR. O índice vem de
     *  material.pbrMetallicRoughness.baseColorTexture.index -> textures[index].source. */
    public com.badlogic.gdx.utils.IntArray getTextureSourceIndices() {
        com.badlogic.gdx.utils.IntArray out = new com.badlogic.gdx.utils.IntArray();
        JsonValue materials = json.get("materials");
        JsonValue textures = json.get("textures");
        if (materials == null || textures == null) return out;
        for (JsonValue mat = materials.child; mat != null; mat = mat.next) {
            JsonValue pbr = mat.get("pbrMetallicRoughness");
            JsonValue baseColor = pbr == null ? null : pbr.get("baseColorTexture");
            if (baseColor == null) continue;
            // An out-of-range texture index yields null and the material is skipped.
            JsonValue texture = textures.get(baseColor.getInt("index"));
            if (texture == null || !texture.has("source")) continue;
            int imageIndex = texture.getInt("source");
            // Deduplicated so that a texture shared by several materials is replaced only once.
            if (!out.contains(imageIndex)) out.add(imageIndex);     // sem repetir
        }
        return out;
    }

    /** Substitui todas as texturas de BASE COLOR pela mesma imagem. Retorna o último GLB montado, ou o GLB
     *  atual se não houver nenhuma. */
    public byte[] replaceAllImages(byte[] newPngBytes, String newName) {
        byte[] last = null;
        com.badlogic.gdx.utils.IntArray baseColor = getTextureSourceIndices();
        // Each call rebuilds the whole buffer. Because state accumulates, the last result carries
        // every replacement.
        for (int i = 0; i < baseColor.size; i++) last = replaceImage(baseColor.get(i), newPngBytes, newName);
        // With no base-color textures it re-serializes the current state unchanged.
        return last != null ? last : buildGlb(json, binary);
    }

    private static byte[] buildGlb(JsonValue json, byte[] bin) {
        byte[] jsonBytes = json.toJson(JsonWriter.OutputType.json).getBytes(StandardCharsets.UTF_8);
        // Example: 13 JSON bytes round up to 16.
        int jsonPadded = (jsonBytes.length + 3) & ~3;   // JSON alinhado a 4 bytes com espaços (0x20)
        // 12 for the file header, plus an 8-byte header for each of the two chunks.
        int total = 12 + 8 + jsonPadded + 8 + bin.length;
        ByteBuffer out = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(GLB_MAGIC).putInt(2).putInt(total);
        out.putInt(jsonPadded).putInt(CHUNK_JSON).put(jsonBytes);
        for (int i = jsonBytes.length; i < jsonPadded; i++) out.put((byte) ' ');
        // The BIN chunk is written even when empty. Its length is written as given, and
        // replaceImage has already padded it.
        out.putInt(bin.length).putInt(CHUNK_BIN).put(bin);
        return out.array();
    }

    private static void setIntProperty(JsonValue json, String key, int value) {
        JsonValue child = json.get(key);
        // Creates the key when absent; otherwise the existing node is overwritten so its position
        // in the object stays the same.
        if (child == null) json.addChild(key, new JsonValue(value));
        else child.set(value, null);
    }

    private static void setStringProperty(JsonValue json, String key, String value) {
        JsonValue child = json.get(key);
        if (child == null) json.addChild(key, new JsonValue(value));
        else child.set(value);
    }

}
