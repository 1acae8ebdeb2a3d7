/*
 * Turns WAV file handles into data a playback backend can read: MS ADPCM audio is decoded to
 * 16-bit PCM, and 16-bit stereo PCM can be averaged down to mono. Every parser walks RIFF chunks
 * through findChunk and reads fmt fields at fixed little-endian offsets from the start of that
 * chunk. The public entry points work in two modes chosen by the shared static cacheDir. When it
 * is set, results are written under that directory and returned as absolute handles, reusing
 * earlier files; when it is null, results come back as in-memory handles. Non-ADPCM input passes
 * through unchanged in both modes.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class AudioConverter {

    /**
     * When non-null, every conversion goes through resolveCachedFile and the disk; when null,
     * converted bytes live only in MemoryFileHandle instances. It is read on each call, so setting
     * it later affects only later conversions.
     */
    public static File cacheDir;

    /**
     * All music shares this one cache file, so converting a new track overwrites the previous one;
     * the .fonte marker beside it records which source it currently holds.
     */
    private static final String currentMusicName = "musica_atual.wav";

    private AudioConverter() {
    }

    public static FileHandle convertWav(FileHandle fh) {
        return convertWavForPlayback(fh, false);
    }

    public static FileHandle convertWavForPlayback(FileHandle fh, boolean music) {
        // In cache mode the format check happens inside readDecodedBytes, so even pass-through
        // files are copied into the cache.
        if (cacheDir != null) return resolveCachedFile(fh, music, false);

        // Offsets count from the start of the fmt chunk header: after its 8-byte id and size, +8
        // is the format tag and +10 the channel count.
        ByteBuffer data = ByteBuffer.wrap(fh.readBytes()).order(ByteOrder.LITTLE_ENDIAN);
        int fmt = findChunk(data, "fmt ");
        // Format tag 2 is MS ADPCM; anything else is passed through unchanged
        if (fmt < 0 || data.getShort(fmt + 8) != 2) return fh;
        return new MemoryFileHandle(fh.name(), decodeAdpcm(data, fmt));
    }

    public static FileHandle toMonoHandle(FileHandle fh) {
        if (cacheDir != null) return resolveCachedFile(fh, false, true);
        // ADPCM is decoded first so toMono sees PCM; toMono still leaves anything other than
        // 16-bit stereo PCM as it is.
        return new MemoryFileHandle(fh.name(), toMono(readDecodedBytes(fh)));
    }

    public static int getChannelCount(FileHandle fh) {
        try (InputStream input = fh.read()) {
            // Only up to 512 bytes are parsed, so a fmt chunk beyond them is not found and the
            // count falls back to 1, as it does for read errors and missing headers.
            byte[] header = new byte[512];
            int read = Math.max(0, input.read(header));
            ByteBuffer data = ByteBuffer.wrap(header, 0, read).order(ByteOrder.LITTLE_ENDIAN);
            int fmt = findChunk(data, "fmt ");
            return fmt < 0 ? 1 : data.getShort(fmt + 10);
        } catch (Exception ignored) {
            return 1;
        }
    }

    // Averages 16-bit stereo PCM down to mono; other formats are returned as-is
    static byte[] toMono(byte[] bytes) {
        ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int fmt = findChunk(data, "fmt ");
        int dataChunk = findChunk(data, "data");
        // Requires format tag 1 (PCM), 2 channels and 16 bits per sample at +22; everything else
        // is returned untouched.
        if (fmt < 0 || dataChunk < 0 || data.getShort(fmt + 8) != 1
                || data.getShort(fmt + 10) != 2 || data.getShort(fmt + 22) != 16) {
            return bytes;
        }

        int rate = data.getInt(fmt + 12);
        // The declared data size is clamped to the bytes actually present, so a truncated file
        // converts what it has; each stereo frame is 4 bytes, e.g. 4002 bytes give 1000 frames and
        // the trailing partial frame is dropped.
        int size = Math.min(data.getInt(dataChunk + 4), data.limit() - dataChunk - 8);
        int frames = size / 4;
        // The output is a fresh 44-byte header plus 2 bytes per frame, with byte rate rate*2 and
        // block align 2 for one 16-bit channel; other input chunks are not carried over.
        ByteBuffer output = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        output.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVE".getBytes());
        output.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        output.put("data".getBytes()).putInt(frames * 2);

        for (int pos = dataChunk + 8, i = 0; i < frames; i++, pos += 4) {
            // Both channels are summed as int before halving, so the sum cannot wrap, e.g. 30000
            // and 20000 give 25000.
            output.putShort((short) ((data.getShort(pos) + data.getShort(pos + 2)) / 2));
        }
        return output.array();
    }

    private static byte[] readDecodedBytes(FileHandle fh) {
        byte[] bytes = fh.readBytes();
        ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int fmt = findChunk(data, "fmt ");
        return fmt >= 0 && data.getShort(fmt + 8) == 2 ? decodeAdpcm(data, fmt) : bytes;
    }

    // Writes the converted audio into the cache directory and returns a handle to it;
    // music is cached under a single name and validated against a ".fonte" marker file
    private static FileHandle resolveCachedFile(FileHandle fh, boolean music, boolean mono) {
        File file = music ? new File(cacheDir, currentMusicName)
                : new File(cacheDir, (mono ? "sons_mono/" : "sons/") + fh.path().replace('\\', '/'));
        File marker = new File(file.getPath() + ".fonte");
        String source = fh.path() + "|" + fh.length();

        try {
            // Non-music files are reused whenever they exist, even if the source changed; music is
            // regenerated whenever the marker does not match the source path and length.
            if (!file.isFile() || music && !source.equals(readTextOrNull(marker))) {
                byte[] output = mono ? toMono(readDecodedBytes(fh)) : readDecodedBytes(fh);
                File parent = file.getParentFile();
                if (parent != null) parent.mkdirs();

                // Writing to a .tmp file first and moving it over the target afterwards means an
                // interrupted write leaves no partial file under the name that isFile checks.
                File temp = new File(file.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(temp)) { out.write(output); }
                if (file.exists() && !file.delete()) throw new IOException("nao apagou " + file);
                if (!temp.renameTo(file)) throw new IOException("nao renomeou " + temp);
                // The marker is written only after the rename succeeds, so a failed conversion
                // leaves a mismatching marker and forces another attempt next time.
                if (music) {
                    try (FileOutputStream out = new FileOutputStream(marker)) {
                        out.write(source.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            return Gdx.files.absolute(file.getPath());
        } catch (IOException e) {
            Gdx.app.error("AudioFiles", "cache de audio: " + e.getMessage());
            // Any I/O failure falls back to decoding again in memory, so the caller still gets
            // playable data without a cache file.
            return new MemoryFileHandle(fh.name(), mono ? toMono(readDecodedBytes(fh)) : readDecodedBytes(fh));
        }
    }

    private static String readTextOrNull(File file) {
        if (!file.isFile()) return null;
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return null;
        }
    }

    // Decodes MS ADPCM sample data into a 16-bit PCM WAV file
    static byte[] decodeAdpcm(ByteBuffer data, int fmt) {
        int channels = data.getShort(fmt + 10);
        int rate = data.getInt(fmt + 12);
        // Block align and samples-per-block are read unsigned; the coefficient count at +28 is
        // followed at +30 by coef1/coef2 pairs, 4 bytes each.
        int block = data.getShort(fmt + 20) & 0xffff;
        int samplesPerBlock = data.getShort(fmt + 26) & 0xffff;
        int coefficients = data.getShort(fmt + 28) & 0xffff;
        int[] coef1 = new int[coefficients], coef2 = new int[coefficients];
        for (int i = 0; i < coefficients; i++) {
            coef1[i] = data.getShort(fmt + 30 + i * 4);
            coef2[i] = data.getShort(fmt + 32 + i * 4);
        }

        int dataChunk = findChunk(data, "data");
        int dataSize = Math.min(data.getInt(dataChunk + 4), data.limit() - dataChunk - 8);
        int pos = dataChunk + 8;
        // Rounding up keeps a final short block, e.g. 1000 bytes with 256-byte blocks give 4
        // blocks, the last 232 bytes long; pcm is sized for full blocks, which bounds out even
        // then.
        int blocks = (dataSize + block - 1) / block;
        short[] pcm = new short[blocks * samplesPerBlock * channels];
        int out = 0;

        int[] predictor = new int[channels], delta = new int[channels];
        int[] history1 = new int[channels], history2 = new int[channels];
        for (int b = 0; b < blocks; b++) {
            int blockPos = pos + b * block;
            int blockEnd = Math.min(blockPos + block, pos + dataSize);
            // Each block needs a 7-byte header per channel
            if (blockEnd - blockPos < 7 * channels) break;

            // The predictor index is clamped to the coefficient table so a bad header byte cannot
            // index past it.
            for (int c = 0; c < channels; c++) predictor[c] = Math.min(data.get(blockPos++) & 0xff, coefficients - 1);
            for (int c = 0; c < channels; c++, blockPos += 2) delta[c] = data.getShort(blockPos);
            for (int c = 0; c < channels; c++, blockPos += 2) history1[c] = data.getShort(blockPos);
            for (int c = 0; c < channels; c++, blockPos += 2) history2[c] = data.getShort(blockPos);
            // The two history samples are the first outputs of each block, the older one first.
            for (int c = 0; c < channels; c++) pcm[out++] = (short) history2[c];
            for (int c = 0; c < channels; c++) pcm[out++] = (short) history1[c];

            int channel = 0;
            // Nibbles are interleaved across channels, high nibble first; with 2 channels each
            // byte yields one sample for each channel.
            for (; blockPos < blockEnd; blockPos++) {
                int byteValue = data.get(blockPos) & 0xff;
                int[] nibbles = {byteValue >> 4, byteValue & 0x0f};
                for (int nibble : nibbles) {
                    // Nibbles are 4-bit two's complement: 0xF becomes -1 and 0x8 becomes -8.
                    int signed = nibble >= 8 ? nibble - 16 : nibble;
                    int sample = (history1[channel] * coef1[predictor[channel]] + history2[channel] * coef2[predictor[channel]] >> 8)
                            + signed * delta[channel];
                    sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
                    history2[channel] = history1[channel];
                    history1[channel] = sample;
                    // Delta is scaled by the table entry for the raw nibble over 256 and never
                    // drops below 16.
                    delta[channel] = Math.max(16, (adaptationTable[nibble] * delta[channel]) >> 8);
                    pcm[out++] = (short) sample;
                    channel = (channel + 1) % channels;
                }
            }
        }

        // Only the samples actually produced are written, so a block skipped by the header check
        // shortens the result.
        ByteBuffer output = ByteBuffer.allocate(44 + out * 2).order(ByteOrder.LITTLE_ENDIAN);
        output.put("RIFF".getBytes()).putInt(36 + out * 2).put("WAVE".getBytes());
        output.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        output.put("data".getBytes()).putInt(out * 2);
        for (int i = 0; i < out; i++) output.putShort(pcm[i]);
        return output.array();
    }

    // Returns the offset of the RIFF chunk with the given id, or -1
    private static int findChunk(ByteBuffer data, String wantedId) {
        // Scanning starts at 12, after the RIFF id, its size and the WAVE form type.
        for (int pos = 12; pos + 8 <= data.limit(); ) {
            int size = data.getInt(pos + 4);
            if (data.get(pos) == wantedId.charAt(0) && data.get(pos + 1) == wantedId.charAt(1)
                    && data.get(pos + 2) == wantedId.charAt(2) && data.get(pos + 3) == wantedId.charAt(3)) {
                return pos;
            }
            // Chunks are padded to even length, so a 5-byte chunk advances the scan by 8 + 6 = 14.
            pos += 8 + (size + 1 & ~1);
        }
        return -1;
    }

    private static final int[] adaptationTable = {
            230, 230, 230, 230, 307, 409, 512, 614,
            768, 614, 512, 409, 307, 230, 230, 230
    };

    /**
     * Serves decoded bytes from memory; the File given to super carries only the name and does not
     * exist on disk. readBytes returns the held array itself, so callers share it.
     */
    private static class MemoryFileHandle extends FileHandle {
        private final byte[] data;

        MemoryFileHandle(String path, byte[] bytes) {
            super(new File(path), com.badlogic.gdx.Files.FileType.Absolute);
            data = bytes;
        }

        @Override public InputStream read() { return new ByteArrayInputStream(data); }
        @Override public byte[] readBytes() { return data; }
        @Override public long length() { return data.length; }
        @Override public boolean exists() { return true; }
    }
}
