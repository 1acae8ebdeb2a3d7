/*
 * Reads sound names, file paths, gains, roll-off distances and emitter limits from the audio XML,
 * and plays sounds through libGDX Sound with lazy, cached loading. play and playAt only queue a
 * request. playPending plays the loudest queued requests, up to maxSimultaneous, and throws the
 * rest away. playNow resolves playlists, uses a mono copy for positional sounds, and enforces
 * per-name emitter limits using start times and stored play ids. The caches also store null for
 * sounds that failed to load, so each file is tried once until dispose clears them.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BooleanArray;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ObjectMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registry of every sound effect in the game, backed by
 * {@code gwm/Config/Audio.xml}. Each entry maps a sound name to a WAV file
 * (the *.mwav extension in the XML is read as *.wav). A name that names a
 * playlist resolves to a random entry of that playlist.
 */
public class SoundBank implements Disposable {

    /**
     * Captures the tag name, with a leading slash for closing tags, and the raw attribute text.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("<(/?\\w+)([^>]*)>");
    private final ObjectMap<String, String> paths = new ObjectMap<>();
    private final ObjectMap<String, Float> gains = new ObjectMap<>();
    private final ObjectMap<String, Integer> emitterLimits = new ObjectMap<>();
    /**
     * Ids of instances started per resolved name, oldest first, used to stop the oldest once a
     * name reaches its limit.
     */
    private final ObjectMap<String, PlayHandles> playHandles = new ObjectMap<>();
    private final ObjectMap<String, Array<String>> playlists = new ObjectMap<>();
    private final ObjectMap<String, Sound> sounds = new ObjectMap<>();
    private final ObjectMap<String, Sound> monoSounds = new ObjectMap<>();
    private final ObjectMap<String, Float> rollOffs = new ObjectMap<>();
    public float volume = 1.0F;
    public static int maxSimultaneous = 12;
    public static int maxQueued = Integer.MAX_VALUE;
    private static final float priorityCutoff = 0.6F;
    /**
     * End times, in seconds since startTime, of every started sound across all names.
     */
    private final FloatArray queueEnds = new FloatArray();
    private static final float minDistance = 0.03F;
    /**
     * Per-name duration in seconds from wavDuration, used as the emitter window; names not yet
     * loaded use 0.5.
     */
    private final ObjectMap<String, Float> cooldowns = new ObjectMap<>();
    private final long startTime = System.nanoTime();
    private final ObjectMap<String, FloatArray> recentStarts = new ObjectMap<>();
    /**
     * Four parallel lists form the request queue: pendingPriorities holds loudness.
     */
    final Array<String> pendingNames = new Array<>();
    final FloatArray pendingPriorities = new FloatArray();
    final FloatArray pendingPans = new FloatArray();
    private final BooleanArray pendingPositional = new BooleanArray();
    private static final float defaultRollOff = 30.0F;
    private static final float minPanGain = 0.75F;
    private static final float panDistance = 1.5F;

    public SoundBank() {
        String xml = Gdx.files.internal("gwm/Config/Audio.xml").readString("UTF-8");
        Array<String> current = null;

        // Comments are removed first so that tags inside them are not parsed.
        xml = xml.replaceAll("(?s)<!--.*?-->", "");
        Matcher m = TAG_PATTERN.matcher(xml);

        while (m.find()) {
            String tag = m.group(1);
            String attrs = m.group(2);

            if (tag.equals("playlist")) {
                String name = readAttribute(attrs, "name");
                // A playlist tag opens a list that later sound tags without a path join; a
                // playlist with no name leaves no list open.
                current = name == null ? null : new Array<>();

                if (name != null) {
                    this.playlists.put(name, current);
                }
            } else if (tag.equals("sound")) {
                String name = readAttribute(attrs, "name");
                String path = readAttribute(attrs, "path");

                if (name == null) {
                    continue;
                }

                if (path != null) {
                    this.paths.put(name, path.replace(".mwav", ".wav"));
                    String g = readAttribute(attrs, "gain");
                    // gain and rollOff accept a trailing f. rollOff is divided by 100, so "1500"
                    // gives 15.0; a missing or unparsable value gives 30. numEmitter is at least
                    // 1.
                    this.gains.put(name, g == null ? 1.0F : Float.parseFloat(g.replace("f", "")));
                    String r = readAttribute(attrs, "rollOff");
                    try {
                        this.rollOffs.put(name, r == null ? 30.0F : Float.parseFloat(r.replace("f", "").trim()) / 100.0F);
                    } catch (NumberFormatException e) {
                        this.rollOffs.put(name, 30.0F);
                    }

                    String eg = readAttribute(attrs, "numEmitter");
                    this.emitterLimits.put(name, eg == null ? 1 : Math.max(1, Integer.parseInt(eg.trim())));
                } else if (current != null) {
                    current.add(name);
                }
            } else if (!tag.startsWith("/")) {
                current = null;
            }
        }

        for (Array<String> list : this.playlists.values()) {
            // Entries with no path are removed, walking backwards so that removals do not shift
            // indexes not yet checked.
            for (int j = list.size - 1; j >= 0; j--) {
                if (!this.paths.containsKey(list.get(j))) {
                    list.removeIndex(j);
                }
            }
        }
    }

    private static String readAttribute(String attrs, String name) {
        // \b stops "name" from matching inside another attribute such as "myname"; the value must
        // be in double quotes.
        Matcher am = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(attrs);
        return am.find() ? am.group(1) : null;
    }

    public void play(String name, float loudness, float pan) {
        this.enqueue(name, loudness, pan, false);
    }

    private static final String monoPrefix = "mono:";

    private void enqueue(String name, float loudness, float pan, boolean positional) {
        // Requests quieter than 0.03 never reach the queue.
        if (name == null || name.isEmpty() || loudness < 0.03F) {
            return;
        }

        this.pendingNames.add(name);
        this.pendingPriorities.add(loudness);
        this.pendingPans.add(pan);
        this.pendingPositional.add(positional);
    }

    public float getRollOff(String name) {
        Array<String> pl = this.playlists.get(name);
        // A playlist uses its first entry's roll-off, because the entry actually played is picked
        // later at random.
        String resolved = pl != null && pl.notEmpty() ? pl.first() : name;
        return this.rollOffs.get(resolved, defaultRollOff);
    }

    public void playAt(String name, Vector3 soundPos, Camera cam, float volume) {
        if (name == null || soundPos == null || cam == null) {
            return;
        }

        float dx = soundPos.x - cam.position.x;
        float dy = soundPos.y - cam.position.y;
        float dz = soundPos.z - cam.position.z;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float maxDist = this.getRollOff(name);

        // Nothing is queued at or beyond the roll-off distance. Loudness falls linearly: at
        // distance 10 with roll-off 30 it becomes volume × 2/3.
        if (distance >= maxDist) {
            return;
        }
        // distance attenuation (rolloff gain model)
        float vol = volume * (1.0F - distance / maxDist);

        // stereo pan: project onto the listener's right vector in the XZ plane.
        // panX > 0 plays through the right ear, < 0 through the left.
        float pan = 0.0F;
        float facingX = cam.direction.x;
        float facingZ = cam.direction.z;
        float facingLen = (float) Math.sqrt(facingX * facingX + facingZ * facingZ);
        float dist2d = (float) Math.sqrt(dx * dx + dz * dz);

        // A camera looking straight up or down, or a sound directly above or below, skips both the
        // facing gain and the pan.
        if (facingLen > 1.0E-4F && dist2d > 1.0E-4F) {
            float fx = facingX / facingLen;
            float fz = facingZ / facingLen;
            float ndx = dx / dist2d;
            float ndz = dz / dist2d;
            float dot = fx * ndx + fz * ndz;
            float panX = -fz * ndx + fx * ndz;
            // dot is 1 straight ahead and -1 behind, scaling loudness from 1.0 down to 0.75. Pan
            // shrinks for close sources: at a horizontal distance of 0.75 it is half of panX.
            vol *= minPanGain + (1.0F - minPanGain) * ((dot + 1.0F) * 0.5F);
            pan = panX * Math.min(1.0F, dist2d / panDistance);
        }

        this.enqueue(name, vol, MathUtils.clamp(pan, -1.0F, 1.0F), true);
    }

    public void playPending() {
        int remaining = this.pendingNames.size;

        // Each pass plays the loudest remaining request, with the earliest winning a tie, then
        // nulls its name so it is skipped after. The clearing below drops anything left over
        // rather than keeping it for the next call.
        for (int played = 0; played < maxSimultaneous && remaining > 0; remaining--) {
            int idx = -1;

            for (int i = 0; i < this.pendingNames.size; i++) {
                if (this.pendingNames.get(i) != null && (idx < 0 || this.pendingPriorities.get(i) > this.pendingPriorities.get(idx))) {
                    idx = i;
                }
            }

            if (idx < 0) {
                break;
            }

            this.playNow(this.pendingNames.get(idx), this.pendingPriorities.get(idx), this.pendingPans.get(idx), this.pendingPositional.get(idx));
            this.pendingNames.set(idx, null);
            played++;
        }

        this.pendingNames.clear();
        this.pendingPriorities.clear();
        this.pendingPans.clear();
        this.pendingPositional.clear();
    }

    private void playNow(String name, float loudness, float pan, boolean positional) {
        Array<String> pl = this.playlists.get(name);
        // All limits, gains and throttling below are keyed by the chosen playlist entry, not by
        // the playlist name.
        String resolved = pl != null && pl.notEmpty() ? pl.random() : name;
        Sound sound = positional ? this.loadMono(resolved) : this.loadSound(resolved);

        if (sound == null) {
            return;
        }

        int limit = this.emitterLimits.get(resolved, 1);
        float now = (System.nanoTime() - this.startTime) / 1.0E9F;
        FloatArray starts = this.recentStarts.get(resolved);

        if (starts == null) {
            this.recentStarts.put(resolved, starts = new FloatArray(4));
        }

        // Example: a 0.4 s sound with limit 2 allows two starts in any 0.4 s window; a third start
        // drops the oldest record.
        float span = this.cooldowns.get(resolved, 0.5F);

        for (int i = starts.size - 1; i >= 0; i--) {
            if (now - starts.get(i) >= span) {
                starts.removeIndex(i);
            }
        }

        // On mobile, a request under 0.6 loudness is skipped when its name is at its limit.
        // Otherwise playback goes on and the oldest start record and instance are replaced.
        if (starts.size >= limit && MainGame.isMobile() && loudness < 0.6F) {
            return;
        }

        for (int i = this.queueEnds.size - 1; i >= 0; i--) {
            if (this.queueEnds.get(i) <= now) {
                this.queueEnds.removeIndex(i);
            }
        }

        // With the default maxQueued of Integer.MAX_VALUE this check never skips.
        if (this.queueEnds.size >= maxQueued && loudness < 0.6F) {
            return;
        }

        if (starts.size >= limit) {
            starts.removeIndex(0);
        }

        starts.add(now);
        this.queueEnds.add(now + span);
        PlayHandles handles = this.playHandles.get(resolved);

        if (handles == null) {
            this.playHandles.put(resolved, handles = new PlayHandles());
        }

        // When the backend cannot stop a single instance, the handle list is reset instead.
        if (handles.count >= limit) {
            try {
                sound.stop(handles.pop());
            } catch (UnsupportedOperationException e) {
                handles.count = 0;
            }
        }

        // Volume is loudness times the master volume times the XML gain, at pitch 1. Only positive
        // ids are kept, since libGDX returns -1 when no instance starts.
        long id = sound.play(loudness * this.volume * this.gains.get(resolved, 1.0F), 1.0F, pan);
        if (id > 0L) {
            handles.push(id);
        }
    }

    /**
     * FIFO of play ids: push appends and doubles the array when full, and pop takes index 0 and
     * shifts the rest down. pop runs only when count is at least the emitter limit, which is at
     * least 1.
     */
    private static final class PlayHandles {

        long[] handles = new long[16];
        int count;

        void push(long id) {
            if (this.count == this.handles.length) {
                this.handles = Arrays.copyOf(this.handles, this.count * 2);
            }

            this.handles[this.count++] = id;
        }

        long pop() {
            long id = this.handles[0];
            System.arraycopy(this.handles, 1, this.handles, 0, --this.count);
            return id;
        }
    }

    public boolean hasSound(String name) {
        Array<String> list = this.playlists.get(name);
        return this.paths.containsKey(name) || list != null && list.notEmpty();
    }

    public void playSimple(String name) {
        this.play(name, 1.0F, 0.0F);
    }

    public Array<String> getNames() {
        // Only names with a path are returned; playlist names are left out.
        return this.paths.keys().toArray();
    }

    /**
     * Loads stereo copies only, never mono ones.
     */
    public void preload(String name) {
        Array<String> list = this.playlists.get(name);
        if (list != null) {
            for (String n : list) {
                this.loadSound(n);
            }
        } else {
            this.loadSound(name);
        }
    }

    // ---- throttled preloading ----
    // Each preloadBatch call loads sounds until its time budget runs out, so the
    // work spreads over several calls; the first call snapshots the work list.
    private static final String[] folderPrefixes = { "Weapons/", "Impacts/", "Footstep/", "Beep/", "Melee/", "Character/", "Movement/", "Shellcasings/", "Effects/" };
    private Array<String> preloadNames;
    private int preloadIndex;

    public void preloadMonoFolders() {
        for (ObjectMap.Entry<String, String> e : this.paths) {
            for (String prefix : folderPrefixes) {
                // Prefixes are matched against the file path, not the sound name.
                if (e.value.startsWith(prefix)) {
                    this.loadMono(e.key);
                    break;
                }
            }
        }
    }

    public void preloadMono(String name) {
        Array<String> list = this.playlists.get(name);
        if (list != null) {
            for (String n : list) {
                this.loadMono(n);
            }
        } else {
            this.loadMono(name);
        }
    }

    private Sound loadMono(String name) {
        if (this.monoSounds.containsKey(name)) {
            Sound s = this.monoSounds.get(name);
            // A cached null means there is no mono copy, so the sound from loadSound is used.
            return s != null ? s : this.loadSound(name);
        }

        Sound sound = null;
        String path = this.paths.get(name);
        if (path != null) {
            FileHandle file = Gdx.files.internal("gwm/Audio/" + path);
            // Only two-channel files get a mono copy; mono files store null here. loadSound is
            // always called so that the name's cooldown gets recorded.
            if (file.exists() && AudioConverter.getChannelCount(file) == 2) {
                try {
                    sound = Gdx.audio.newSound(AudioConverter.toMonoHandle(file));
                } catch (Exception e) {
                    Gdx.app.error("SoundBank", "Falha ao carregar (mono) " + file + ": " + e.getMessage());
                }
            }
        }

        this.monoSounds.put(name, sound);
        Sound map = this.loadSound(name);
        return sound != null ? sound : map;
    }

    public void evictCache(String name) {
        // Runs AudioConverter.convertWav again on this name's file; the loaded Sound caches are
        // left as they are.
        String path = this.paths.get(name);
        if (path == null) {
            return;
        }
        FileHandle source = Gdx.files.internal("gwm/Audio/" + path);
        if (source.exists()) {
            AudioConverter.convertWav(source);
        }
    }

    private Sound loadSound(String name) {
        // Nulls are cached too, so a missing or failing file is not retried.
        if (this.sounds.containsKey(name)) {
            return this.sounds.get(name);
        }

        Sound sound = null;
        String path = this.paths.get(name);
        if (path != null) {
            FileHandle file = Gdx.files.internal("gwm/Audio/" + path);
            if (file.exists()) {
                try {
                    FileHandle decoded = AudioConverter.convertWav(file);
                    sound = Gdx.audio.newSound(decoded);
                    this.cooldowns.put(name, wavDuration(decoded));
                } catch (Exception e) {
                    Gdx.app.error("SoundBank", "Falha ao carregar " + file + ": " + e.getMessage());
                }
            }
        }

        this.sounds.put(name, sound);
        return sound;
    }

    static float wavDuration(FileHandle file) {
        int rate = 0;
        int dataBytes = -1;

        try {
            byte[] head = file.readBytes();
            ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            // Walks the RIFF chunks after the 12-byte header; each chunk has a 4-byte tag and a
            // little-endian size, and an odd size is padded by one byte.
            int p = 12;

            while (p + 8 <= head.length) {
                String tag = new String(head, p, 4, StandardCharsets.US_ASCII);
                int size = b.getInt(p + 4);
                if (tag.equals("fmt ")) {
                    // The byte rate sits 8 bytes into the fmt body, after the format, channel and
                    // sample rate fields.
                    rate = b.getInt(p + 8 + 8);
                } else if (tag.equals("data")) {
                    dataBytes = size;
                }

                if (size < 0) {
                    break;
                }

                p += 8 + size + (size & 1);
            }
        } catch (RuntimeException e) {
            return 0.5F;
        }

        // Data size divided by the byte rate: 88200 bytes of 44100 Hz 16-bit mono give 1.0. A missing
        // chunk, bad size or read error gives 0.5.
        return rate > 0 && dataBytes > 0 ? (float) dataBytes / (float) rate : 0.5F;
    }

    public boolean preloadBatch(long budgetNanos) {
        // The first call snapshots every path name plus a "mono:" entry for each folder-prefixed
        // path; preloadIndex carries over, so later calls resume where the last one stopped.
        if (this.preloadNames == null) {
            this.preloadNames = new Array<>();

            for (String name : this.getNames()) {
                this.preloadNames.add(name);
            }

            for (ObjectMap.Entry<String, String> e : this.paths) {
                for (String prefix : folderPrefixes) {
                    if (e.value.startsWith(prefix)) {
                        this.preloadNames.add("mono:" + e.key);
                        break;
                    }
                }
            }
        }
        long deadline = System.nanoTime() + budgetNanos;

        // The do-while loads at least one sound per call even with a zero budget, and a single
        // load may overrun the deadline.
        do {
            if (this.preloadIndex >= this.preloadNames.size) {
                return true;
            }

            String n = this.preloadNames.get(this.preloadIndex++);
            if (n.startsWith("mono:")) {
                this.loadMono(n.substring("mono:".length()));
            } else {
                this.loadSound(n);
            }
        } while (System.nanoTime() < deadline);

        return this.preloadIndex >= this.preloadNames.size;
    }

    public boolean isPreloadDone() {
        // False until preloadBatch has been called.
        return this.preloadNames != null && this.preloadIndex >= this.preloadNames.size;
    }

    /**
     * Stops playback and clears queue and throttling state, but keeps the loaded Sounds cached.
     */
    public void reset() {
        for (Sound sound : this.sounds.values()) {
            if (sound != null) {
                sound.stop();
            }
        }

        for (Sound sound : this.monoSounds.values()) {
            if (sound != null) {
                sound.stop();
            }
        }

        this.playHandles.clear();
        this.recentStarts.clear();
        this.queueEnds.clear();
        this.pendingNames.clear();
        this.pendingPriorities.clear();
        this.pendingPans.clear();
        this.pendingPositional.clear();
    }

    @Override
    public void dispose() {
        // After both caches are emptied, later play calls load files again.
        for (Sound sound : this.sounds.values()) {
            if (sound != null) {
                sound.dispose();
            }
        }

        for (Sound sound : this.monoSounds.values()) {
            if (sound != null) {
                sound.dispose();
            }
        }

        this.sounds.clear();
        this.monoSounds.clear();
    }
}
