/*
 * Builds minimal 16-bit PCM WAV headers in temp files and checks that SoundBank.wavDuration
 * divides the declared data size by the byte rate, with a fixed fallback when the data chunk
 * declares zero bytes.
 */
package unnamed;

import com.badlogic.gdx.files.FileHandle;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SoundBankTest {

    /** RIFF header with a 16-byte fmt chunk and a data chunk that declares dataBytes. */
    private static FileHandle wav(int rate, int channels, int dataBytes) throws IOException {
        // 44 bytes: the 12-byte RIFF header, the fmt chunk (8 header plus 16) and the 8-byte data
        // header; no sample bytes are written, so only the declared size counts.
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the 36 header bytes after it plus the data bytes.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        // The byte rate is rate × channels × 2 and the block align is channels × 2, both for
        // 16-bit samples.
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        File f = File.createTempFile("snd", ".wav");
        // The temp file is removed when the JVM exits.
        f.deleteOnExit();
        FileHandle h = new FileHandle(f);
        h.writeBytes(b.array(), false);
        return h;
    }

    @Test
    void wavDurationDividesDataBytesByTheByteRate() throws IOException {
        // 88200 / (44100 × 1 × 2) = 1.0 s for mono, and 88200 / 176400 = 0.5 s for stereo.
        assertEquals(1.0f, SoundBank.wavDuration(wav(44100, 1, 88200)), 1e-6f);
        assertEquals(0.5f, SoundBank.wavDuration(wav(44100, 2, 88200)), 1e-6f);
        // no data chunk: the fallback window
        assertEquals(0.5f, SoundBank.wavDuration(wav(22050, 1, 0)), 1e-6f);
    }
}
