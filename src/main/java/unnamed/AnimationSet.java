/*
 * Reads a binary file of skeletal animations into named clips. Each clip holds one track per bone,
 * with a rest pose and keyframe arrays. load() caches each parsed set by file name, so every
 * caller shares one instance per file. Sampling finds the last key at or before the time by binary
 * search, then blends it with the next key: slerp for rotations, linear interpolation for position
 * and scale. A bone with no keys of a kind returns its rest value.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.ObjectMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Conjunto de animacoes de um esqueleto, lido de um arquivo binario little-endian:
 *
 * <pre>
 * [u32 animation_count]
 * for each animation:
 *   [str name]
 *   [f32 duration]
 *   [u32 track_count]
 *   for each track:
 *     [str bone_id]
 *     [4 x f32] rotation: x, y, z, w            (pose de repouso do osso)
 *     [3 x f32] translation: x, y, z
 *     [3 x f32] scale: x, y, z
 *     [8 x f32] nao usado
 *     [u32 rotation_count] ([f32 time] [4 x f32 quaternion: x, y, z, w])*
 *     [u32 position_count] ([f32 time] [3 x f32 position: x, y, z])*
 *     [u32 scale_count]    ([f32 time] [3 x f32 scale: x, y, z])*
 *     [u32 count]          (entradas de 16 bytes, nao usadas)
 *
 * [str] := [u32 byte_length][utf-8 bytes]
 * </pre>
 *
 * <p>Os arquivos sao lidos de {@code gwm/3D/Animation/} e cacheados por nome em {@link #load(String)}.
 */
public class AnimationSet {

    /** Temporarios reutilizados na interpolacao. */
    private static final Quaternion tmpRotation = new Quaternion();
    /**
     * These temporaries are static and shared by every track, so sampling has to happen on one
     * thread at a time.
     */
    private static final Vector3 tmpTranslation = new Vector3();

    /** Track animada de um osso: pose de repouso e keys de rotacao, posicao e escala. */
    public static class BoneTrack {
        public final String boneName;
        public final Quaternion rotation = new Quaternion();
        public final Vector3 position = new Vector3();
        public final Vector3 scale = new Vector3();

        float[] rotationTimes;
        float[] rotationValues;
        float[] positionTimes;
        float[] positionValues;
        float[] scaleTimes;
        float[] scaleValues;

        BoneTrack(String boneName) {
            this.boneName = boneName;
        }

        /**
         * Rotacao no tempo dado: SLERP entre as keys vizinhas.
         */
        public void sampleRotation(float time, Quaternion out) {
            if (rotationTimes.length == 0) { // osso sem animacao: pose de repouso
                out.set(rotation);
                return;
            }
            int index = findKeyIndex(rotationTimes, time);
            // Keys are stored in flat arrays, four floats per rotation key, so key k starts at k *
            // 4.
            out.set(rotationValues[index * 4], rotationValues[index * 4 + 1],
                    rotationValues[index * 4 + 2], rotationValues[index * 4 + 3]);
            if (index + 1 < rotationTimes.length) {
                float blend = keyFraction(rotationTimes, index, time);
                // A zero blend leaves the current key unchanged and skips the slerp.
                if (blend > 0f) {
                    int o = (index + 1) * 4;
                    out.slerp(tmpRotation.set(rotationValues[o], rotationValues[o + 1], rotationValues[o + 2], rotationValues[o + 3]), blend);
                }
            }
        }

        public void samplePosition(float time, Vector3 out) {
            if (positionTimes.length == 0) { // sem animacao de position: usa a do osso
                out.set(position);
                return;
            }
            interpolateVector(positionTimes, positionValues, time, out);
        }

        public void sampleScale(float time, Vector3 out) {
            if (scaleTimes.length == 0) {   // sem animacao de escala: pose de repouso
                out.set(scale);
                return;
            }
            interpolateVector(scaleTimes, scaleValues, time, out);
        }

        /**
         * Position and scale keys use three floats each. After the last key, the vector holds that
         * key's value.
         */
        private static void interpolateVector(float[] times, float[] values, float time, Vector3 out) {
            int index = findKeyIndex(times, time);
            out.set(values[index * 3], values[index * 3 + 1], values[index * 3 + 2]);
            if (index + 1 < times.length) {
                float blend = keyFraction(times, index, time);
                int o = (index + 1) * 3;
                out.lerp(tmpTranslation.set(values[o], values[o + 1], values[o + 2]), blend);
            }
        }

        /** Indice da ultima key com {@code times[i] <= time}, clampado ao intervalo. */
        private static int findKeyIndex(float[] times, float time) {
            // For times {0, 0.5, 1} and time 0.7: mid is 1 and 0.5 <= 0.7, so lo becomes 1; then
            // mid is 2 and 1 > 0.7, so hi becomes 1, and the result is 1. Rounding mid upward
            // makes sure lo always advances, so the loop cannot get stuck.
            int lo = 0, hi = times.length - 1;
            if (time <= times[lo]) return lo;
            if (time >= times[hi]) return hi;
            while (lo < hi) {
                int mid = (lo + hi + 1) >>> 1;
                if (times[mid] <= time) lo = mid;
                else hi = mid - 1;
            }
            return lo;
        }

        /** Fracao entre a key {@code idx} e a proxima, limitada a [0, 1]. */
        private static float keyFraction(float[] times, int idx, float time) {
            float span = times[idx + 1] - times[idx];
            // Two keys with the same time give a zero span, and returning 0 avoids dividing by
            // zero.
            if (span <= 0f) return 0f;
            // Continuing the example, key 1 to key 2 spans 0.5, so the fraction is (0.7 - 0.5) /
            // 0.5 = 0.4.
            return Math.max(0f, Math.min(1f, (time - times[idx]) / span));
        }
    }

    /** Animacao nomeada do conjunto: duracao + tracks por nome de osso. */
    public static class AnimationClip {
        public final String name;
        public final float duration;
        public final ObjectMap<String, BoneTrack> tracks = new ObjectMap<>();

        AnimationClip(String name, float duration) {
            this.name = name;
            this.duration = duration;
        }
    }

    /**
     * A later clip with the same name replaces an earlier one.
     */
    public final ObjectMap<String, AnimationClip> clips = new ObjectMap<>();

    /** Cache dos conjuntos ja lidos, por nome de arquivo. */
    private static final ObjectMap<String, AnimationSet> cache = new ObjectMap<>();

    /** Le e cacheia o conjunto de animacoes pelo nome do arquivo. */
    public static synchronized AnimationSet load(String binFile) {
        // Sets are never removed from the cache. Because the method is synchronized, two threads
        // cannot parse the same file twice.
        AnimationSet set = cache.get(binFile);
        if (set == null) {
            set = new AnimationSet(Gdx.files.internal("gwm/3D/Animation/" + binFile).readBytes());
            cache.put(binFile, set);
        }
        return set;
    }

    public AnimationSet(byte[] data) {
        // The reads follow the file layout strictly, and data that ends early makes a ByteBuffer
        // read throw partway through parsing.
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int animCount = buf.getInt();
        for (int a = 0; a < animCount; a++) {
            String name = readString(buf);
            // Java evaluates arguments from left to right, so the name is read before the
            // duration, as the layout requires.
            AnimationClip clip = new AnimationClip(name, buf.getFloat());
            int trackCount = buf.getInt();
            for (int t = 0; t < trackCount; t++) {
                BoneTrack track = new BoneTrack(readString(buf));
                // The four reads run in argument order, which matches the x, y, z, w order in the
                // file.
                track.rotation.set(buf.getFloat(), buf.getFloat(), buf.getFloat(), buf.getFloat());
                track.position.set(buf.getFloat(), buf.getFloat(), buf.getFloat());
                track.scale.set(buf.getFloat(), buf.getFloat(), buf.getFloat());
                // 8 floats nao usados: pula 32 bytes
                buf.position(buf.position() + 32);

                int rotationCount = buf.getInt();
                track.rotationTimes = new float[rotationCount];
                // Each key stores its time in the times array and its four components in the
                // values array.
                track.rotationValues = new float[rotationCount * 4];
                for (int k = 0; k < rotationCount; k++) {
                    track.rotationTimes[k] = buf.getFloat();
                    for (int j = 0; j < 4; j++)
                        track.rotationValues[k * 4 + j] = buf.getFloat();
                }
                int positionCount = buf.getInt();
                track.positionTimes = new float[positionCount];
                track.positionValues = new float[positionCount * 3];
                for (int k = 0; k < positionCount; k++) {
                    track.positionTimes[k] = buf.getFloat();
                    for (int j = 0; j < 3; j++)
                        track.positionValues[k * 3 + j] = buf.getFloat();
                }
                int scaleCount = buf.getInt();
                track.scaleTimes = new float[scaleCount];
                track.scaleValues = new float[scaleCount * 3];
                for (int k = 0; k < scaleCount; k++) {
                    track.scaleTimes[k] = buf.getFloat();
                    for (int j = 0; j < 3; j++)
                        track.scaleValues[k * 3 + j] = buf.getFloat();
                }
                // contagem + entradas de 16 bytes nao usadas: pula
                int morphCount = buf.getInt();
                // Each of these entries is 16 bytes, so skipping count * 16 bytes moves to the
                // next track.
                buf.position(buf.position() + morphCount * 16);
                // A repeated bone name in the same clip replaces the earlier track.
                clip.tracks.put(track.boneName, track);
            }
            clips.put(clip.name, clip);
        }
    }

    public AnimationClip getClip(String name) {
        return clips.get(name);
    }

    private static String readString(ByteBuffer buf) {
        // Each string starts with a u32 byte length, and those bytes are then decoded as UTF-8.
        byte[] bytes = new byte[buf.getInt()];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
