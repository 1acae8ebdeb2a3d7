/*
 * Builds and draws an end-of-match podium overlay for a list of winners. The constructor lays out
 * one slot per winner and builds the title, name and stat nodes. The owner must call
 * captureBackground to grab a blurred copy of the current frame, and setupBoxes can add rank
 * boxes. The owner then calls update and draw each frame. update advances a shared timer that
 * drives the fade, reveals one box at a time and builds one 3D model per call. dispose releases
 * the models, the loader, the framebuffer and both textures.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.bravobex.game.net.Network;

import java.nio.ByteBuffer;

// End-of-match winners podium: blurred backdrop, one 3D model per winner with name and
// stats, and staged rank boxes.
public final class PodiumView implements Disposable {
    public static final int MAX_TOP_PLAYERS = 5;

    /** Orders players by kills, deaths and id. A winning team keeps that team's top 5; a negative
     *  winner puts player -winner first in an overall top 3; 0 or a draw gives an empty list. */
    public static Array<Network.PlayerInfo> rankPlayers(Iterable<Network.PlayerInfo> infos, int winner) {
        Array<Network.PlayerInfo> out = new Array<>();
        if (winner == 0 || winner == Network.WINNER_DRAW) return out;
        boolean top5 = winner > 0;
        for (Network.PlayerInfo info : infos) {
            if (info == null) continue;
            if (top5 && info.team != winner) continue;
            out.add(info);
        }
        // For example, with a winning team, a player with 5 kills and 1 death ranks above one
        // with 5 kills and 2 deaths, and ids break the remaining ties. With winner -7, player 7
        // sorts ahead of everyone whatever their stats.
        out.sort((a, b) -> {
            if (!top5) {
                if (a.id == -winner) return -1;
                if (b.id == -winner) return 1;
            }
            if (a.kills != b.kills) return b.kills - a.kills;
            if (a.deaths != b.deaths) return a.deaths - b.deaths;
            return a.id - b.id;
        });
        // Keeps at most five entries for a team ranking and three for the overall ranking; shorter
        // lists are left as they are.
        out.truncate(top5 ? MAX_TOP_PLAYERS : 3);
        return out;
    }

    /**
     * Holds one winner's layout and render state; x, y, width and height are in UiViewport world
     * units, the same space used for node offsets.
     */
    private static final class Slot {
        Network.PlayerInfo player;
        WeaponDef weapon;
        CharacterModel model;
        float x, y, width, height;
        boolean winner;
    }

    private final UiViewport viewport;
    private final Array<Slot> slots = new Array<>();
    private final Widget root;

    /**
     * The blurred backdrop from captureBackground; it stays null until that runs, and draw then
     * shows only the dark fill.
     */
    private Texture snapshot;
    private Texture glowTexture;
    private boolean closed;
    /**
     * Total time since creation; the fade alpha and the delay before the first rank box are both
     * derived from it.
     */
    private float elapsed;
    private static final float FADE_DURATION = 0.45f;

    // footer zone for the name and stat lines
    private static final float FOOTER_HEIGHT = 150f;
    // staged reveal: the rank boxes appear one by one
    private static final int MAX_BOXES = 6;
    private static final float ICON_WIDTH = 62f;
    private final Array<Widget> boxes = new Array<>();
    /**
     * Counts the boxes already shown; the boxes at or beyond this index remain hidden until
     * revealTimer runs out again.
     */
    private int revealedCount;
    private float revealTimer;
    private SoundBank sound;
    private CharacterModel.Environment2 modelLoader;
    /**
     * Created lazily on the first model load and reused for every later model.
     */
    private FrameBuffer frameBuffer;

    public PodiumView(UiViewport viewport, Array<Network.PlayerInfo> winners, Array<WeaponDef> weapons) {
        this.viewport = viewport;
        this.root = new Widget(MenuScreen.makeRootDescriptor("Podium"));

        // the winner in the centre, 2nd on the left and 3rd on the right, and so on outwards
        int count = winners.size;
        // posOrder maps a rank to a column. With count 3, the centre column is 1, so rank 0 maps
        // to 1, rank 1 to 0 and rank 2 to 2. With count 5, the order is 2, 1, 3, 0, 4.
        int[] posOrder = new int[count];
        int borda = count / 2; // centre slot position
        for (int i = 0; i < count; i++) {
            int pairOffset = (i + 1) / 2; // ranks pair up: 2&3, 4&5
            posOrder[i] = i % 2 == 1 ? borda - pairOffset : borda + pairOffset;
        }
        // Columns are at most 185 wide and share the width minus a 40 margin, split as if there
        // were at least three. With worldWidth 800 and three winners, 760/3 = 253 is capped to
        // 185, which leaves totalLeft = (800 - 555)/2 = 122.5.
        float slotWidth = Math.min(185f, (viewport.worldWidth - 40f) / Math.max(count, 3));
        float totalWidth = slotWidth * count;
        float totalLeft = (viewport.worldWidth - totalWidth) / 2f;
        for (int i = 0; i < count; i++) {
            Slot slot = new Slot();
            slot.player = winners.get(i);
            slot.winner = i == 0;
            // A non-null entry at the same index in the weapons list wins; otherwise the weapon is
            // looked up from the player's own weapon field. A hidden item leaves the slot unarmed.
            WeaponDef gun = weapons != null && i < weapons.size && weapons.get(i) != null
                    ? weapons.get(i) : WeaponDef.getByOnlineId(slot.player.weapon);
            slot.weapon = (gun == null || !gun.shopVisible) ? null : gun;
            float sizeMul = slot.winner ? 1.12f : 1.0f;
            // Reserves the footer and a 62-unit strip, and divides by the winner's 1.12 scale so
            // that even the enlarged frame fits. With worldHeight 480, this gives 268/1.12 ≈
            // 239.3, and the winner's frame is 268 tall.
            float maxHeight = (viewport.worldHeight - FOOTER_HEIGHT - ICON_WIDTH) / 1.12f;
            slot.width = slotWidth * sizeMul;
            slot.height = maxHeight * sizeMul;
            // The winner's wider frame is centred on its column. With slotWidth 185 it is 207.2
            // wide, so it shifts left by 11.1.
            slot.x = totalLeft + posOrder[i] * slotWidth + (slotWidth - slot.width) / 2f;
            // For every slot, y + height equals worldHeight - FOOTER_HEIGHT, so all frames end on
            // the same line. In the 480 example, the winner starts at 62 and the others at about
            // 90.7.
            slot.y = viewport.worldHeight - FOOTER_HEIGHT - slot.height;
            slots.add(slot);
        }
        buildLayout();
    }

    private void buildLayout() {
        // "VENCEDORES" header ABOVE the slots — stat lines fill the footer zone BELOW them
        Widget title = root.addChild(new Widget(MenuScreen.makeDescriptor("Title",
                new String[]{"type", "Text", "font", "RobotoGlow", "color", "ffcc33",
                        "width", String.valueOf(viewport.worldWidth), "height", "44",
                        "textAlignX", "Center", "textAlignY", "Middle"})));
        title.text = Localizer2.pick("VENCEDORES", "WINNERS");
        title.setOffset(0, 16);
        for (Slot slot : slots) {
            // name, level line and an MVP crown, just under the model frame
            float baseY = slot.y + slot.height;
            Widget name = root.addChild(new Widget(MenuScreen.makeDescriptor("Name",
                    new String[]{"type", "Text", "font", slot.winner ? "ArialBold" : "Arial",
                            "color", slot.winner ? "ffcc33" : "ffffff",
                            "width", String.valueOf(slot.width + 10), "height", "24",
                            "textAlignX", "Center", "textAlignY", "Middle", "textShadow", "true"})));
            name.text = PlayerNameFormatter.formatName(slot.player);
            name.palette = PlayerNameFormatter.RARITY_COLORS;
            name.setOffset(slot.x - 5, baseY + 4);

            Widget stats = root.addChild(new Widget(MenuScreen.makeDescriptor("Stats",
                    new String[]{"type", "Text", "font", "Myriad",
                            "color", "c8c8c8", "width", String.valueOf(slot.width), "height", "20",
                            "textAlignX", "Center", "textAlignY", "Middle"})));
            stats.text = Localizer2.pick("Nível ", "Level ") + slot.player.level + "  ·  "
                    + slot.player.kills + Localizer2.pick(" abates", " kills");
            stats.setOffset(slot.x, baseY + 28);

            if (slot.winner) {
                // crown sits to the LEFT of the centered name
                BitmapFont font = viewport.getFont("ArialBold");
                // Colour tags are stripped first so that only the visible glyphs are measured.
                float nameW = new GlyphLayout(font, PlayerNameFormatter.stripColorTags(name.text)).width;
                // The text width is clamped to the slot width, and the crown (28 wide) is placed
                // 32 units to the left of the text. With slot.x 300, width 207.2 and a name 100
                // wide, nameLeft is 353.6 and the crown sits at 321.6.
                float nameLeft = slot.x + slot.width / 2f - Math.min(nameW, slot.width) / 2f;
                Widget crown = root.addChild(new Widget(MenuScreen.makeDescriptor("MVP",
                        new String[]{"type", "Sprite", "sprite", "MenuUI", "frame", "F_MVP",
                                "width", "28", "height", "28", "stretch", "true"})));
                crown.setOffset(nameLeft - 32, baseY + 2);
            }
        }
    }

    /** Adds up to six hidden rank boxes (nick + rank icon) that {@link #update} reveals one by one.
     *  Does nothing when there is nothing to show or the boxes already exist. */
    public void setupBoxes(String[] nicks, int[] frames, SoundBank sound) {
        // The number of boxes is the shorter of the two arrays, capped at six. A null array gives
        // zero, which makes the call a no-op.
        int shown = nicks == null || frames == null ? 0 : Math.min(MAX_BOXES, Math.min(nicks.length, frames.length));
        if (shown == 0 || boxes.notEmpty()) return;
        this.sound = sound;
        float worldWidth = viewport.worldWidth;
        float worldHeight = viewport.worldHeight;
        // Boxes are at most 130 wide. Otherwise they share what is left after 390 units are
        // reserved. With worldWidth 800 and six nicks, each box is 410/6 ≈ 68.3 wide, and the row
        // is centred.
        float boxWidth = Math.min(130f, (worldWidth - 130f * 3) / shown);
        float totalLeft = (worldWidth - boxWidth * shown) / 2f;
        for (int i = 0; i < shown; i++) {
            Widget box = root.addChild(new Widget(MenuScreen.makeDescriptor("Box",
                    new String[]{"width", String.valueOf(boxWidth), "height", "70"})));
            box.setOffset(totalLeft + i * boxWidth, worldHeight - 96f);
            Widget icon = box.addChild(new Widget(MenuScreen.makeDescriptor("Icon",
                    new String[]{"type", "Image", "width", "62", "height", "44"})));
            // Centres the 62-wide icon inside the box; in the 68.3-wide example, it sits 3.2 units
            // in.
            icon.setOffset((boxWidth - ICON_WIDTH) / 2f, 0f);
            // negative frame or missing sprite → icon stays blank
            SpriteSheet atlas = frames[i] < 0 ? null
                    : viewport.getSprite(BoxRegistry.getBoxSprite(frames[i]));
            SpriteSheet.FrameGroup frame = atlas == null ? null
                    : atlas.findGroup(BoxRegistry.getBoxFrame(frames[i]));
            if (frame != null) icon.texture = frame.frames.first().region;
            Widget nick = box.addChild(new Widget(MenuScreen.makeDescriptor("Nick",
                    new String[]{"type", "Text", "font", "Myriad", "color", "ffcc33",
                            "width", String.valueOf(boxWidth - 4f), "height", "20",
                            "textAlignX", "Center", "textAlignY", "Middle"})));
            nick.text = nicks[i];
            nick.setOffset(2f, 46f);
            // Every box starts hidden; update makes them visible in order.
            box.visible = false;
            boxes.add(box);
        }
        revealedCount = 0;
        // first box after the fade-in (at least 0.3 s); the rest every 0.5 s
        revealTimer = Math.max(0.3f, FADE_DURATION - elapsed);
    }

    public boolean isOpen() { return !closed; }

    /** Captures the current frame and keeps a blurred copy as the backdrop. */
    public void captureBackground() {
        closed = false;
        // A zero-sized back buffer skips the capture, and snapshot stays null.
        int width = Gdx.graphics.getBackBufferWidth();
        int height = Gdx.graphics.getBackBufferHeight();
        if (width <= 0 || height <= 0) return;
        // grab at a coarse resolution and smooth it twice
        Pixmap full = Pixmap.createFromFrameBuffer(0, 0, width, height);
        // Factor 16 shrinks a 1920x1080 frame to 120x67 before the two 3x3 blurs. A cheap blur at
        // this size covers a wide area of the full frame.
        Pixmap blurred = downscale(full, BLUR_RADIUS);
        full.dispose();
        boxBlur(blurred);
        boxBlur(blurred);
        snapshot = new Texture(blurred);
        snapshot.setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Linear,
                com.badlogic.gdx.graphics.Texture.TextureFilter.Linear);
        blurred.dispose();
    }

    // Downsample by averaging a sparse grid of source pixels into a
    // (w/factor x h/factor) RGBA pixmap.
    private static final int BLUR_RADIUS = 16;

    private static Pixmap downscale(Pixmap src, int factor) {
        int sw = src.getWidth(), sh = src.getHeight();
        // Each output dimension is at least 1 pixel, so a source smaller than the factor still
        // yields one pixel.
        int dw = Math.max(1, sw / factor), dh = Math.max(1, sh / factor);
        ByteBuffer px = src.getPixels();
        // The pixels are copied to a byte array, and the buffer is rewound so that its position is
        // left at the start for later readers.
        byte[] buf = new byte[px.remaining()];
        px.get(buf);
        px.rewind();
        // The read assumes tightly packed rows, with either 3 or 4 bytes per pixel; only the first
        // three bytes (RGB) are summed.
        int bpp = src.getFormat() == com.badlogic.gdx.graphics.Pixmap.Format.RGB888 ? 3 : 4;
        // With factor 16, step is 4 and sampling starts at offset 2 in each block. Each output
        // pixel therefore averages a 4x4 grid (columns and rows 2, 6, 10 and 14), which is 16 of
        // its 256 source pixels.
        int step = Math.max(1, factor / 4);
        Pixmap out = new Pixmap(dw, dh, com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888);
        out.setBlending(com.badlogic.gdx.graphics.Pixmap.Blending.None);
        for (int oy = 0; oy < dh; oy++) {
            for (int ox = 0; ox < dw; ox++) {
                int r = 0, g = 0, b = 0, used = 0;
                for (int y = oy * factor + step / 2; y < Math.min(sh, oy * factor + factor); y += step) {
                    for (int x = ox * factor + step / 2; x < Math.min(sw, ox * factor + factor); x += step) {
                        int i = (y * sw + x) * bpp;
                        r += buf[i] & 0xff;
                        g += buf[i + 1] & 0xff;
                        b += buf[i + 2] & 0xff;
                        used++;
                    }
                }
                // Packs the averages as RGBA8888, with red in the top byte, and forces full
                // opacity.
                out.drawPixel(ox, oy, r / used << 24 | g / used << 16 | b / used << 8 | 0xff);
            }
        }
        return out;
    }

    // In-place 3x3 box blur, reading from a copy of the pixels.
    private static void boxBlur(Pixmap pixmap) {
        int width = pixmap.getWidth();
        int height = pixmap.getHeight();
        // Reads come from this copy, so pixels already blurred in this pass do not feed their
        // neighbours.
        int[] source = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) source[y * width + x] = pixmap.getPixel(x, y);
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rAccum = 0;
                int gAccum = 0;
                int bAccum = 0;
                int count = 0;
                for (int oy = -1; oy <= 1; oy++) {
                    for (int ox = -1; ox <= 1; ox++) {
                        // Edge pixels clamp to the border, so each pixel always averages nine
                        // samples, and a border sample can count more than once.
                        int sx = MathUtils.clamp(x + ox, 0, width - 1);
                        int sy = MathUtils.clamp(y + oy, 0, height - 1);
                        int color = source[sy * width + sx];
                        rAccum += (color >>> 24) & 0xff;
                        gAccum += (color >>> 16) & 0xff;
                        bAccum += (color >>> 8) & 0xff;
                        count++;
                    }
                }
                pixmap.drawPixel(x, y, (rAccum / count) << 24 | (gAccum / count) << 16
                        | (bAccum / count) << 8 | 0xff);
            }
        }
    }

    // Lazily built 64x128 glow: a cone that widens row by row and fades out in the last rows.
    private Texture createGlowTexture() {
        // The texture is built on the first draw and cached until dispose.
        if (glowTexture != null) return glowTexture;
        Pixmap pixmap = new Pixmap(64, 128, com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888);
        pixmap.setBlending(com.badlogic.gdx.graphics.Pixmap.Blending.None);
        for (int y = 0; y < 128; y++) {
            float v = y / 127f;
            // The half-width of the cone, as a fraction of the texture width, grows from 0.18 on
            // row 0 to 0.5 on the last row.
            float width = 0.18f + 0.32f * v;
            for (int x = 0; x < 64; x++) {
                float core = MathUtils.clamp(1f - Math.abs(x / 63f - 0.5f) / width, 0f, 1f);
                // Squaring the falloff softens the edges. Rows past v = 0.85 fade linearly to
                // zero. For example, the centre pixel at v = 0.5 has an alpha of 0.775, and at v =
                // 0.9 it drops to about 0.63.
                float alpha = core * core * (0.55f + 0.45f * v) * (v > 0.85f ? (1f - v) / 0.15f : 1f);
                pixmap.drawPixel(x, y, Color.rgba8888(1f, 0.85f, 0.6f, alpha));
            }
        }
        glowTexture = new Texture(pixmap);
        glowTexture.setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Linear,
                com.badlogic.gdx.graphics.Texture.TextureFilter.Linear);
        pixmap.dispose();
        return glowTexture;
    }

    public void update(float delta) {
        elapsed += delta;
        // Only one box can appear per update, and the timer then resets to 0.5 s; each reveal
        // plays the reward sound if a SoundBank was given.
        if (revealedCount < boxes.size && (revealTimer -= delta) <= 0f) {
            boxes.get(revealedCount++).visible = true;
            revealTimer = 0.5f;
            if (sound != null) sound.playSimple("sfx_menu_cash_reward");
        }
        // Models load one per frame, so the podium shows while loading continues. With three
        // winners, all models are ready after four updates.
        loadNextModel();
        for (Slot slot : slots) if (slot.model != null) slot.model.update(delta);
    }

    // One step per call: first the shared model loader, then one slot model per call until
    // every slot has one.
    private void loadNextModel() {
        if (allModelsLoaded()) return;
        // The first call only creates the shared loader, so models start appearing from the second
        // call.
        if (modelLoader == null) {
            modelLoader = new CharacterModel.Environment2();
            return;
        }
        Slot pending = null;
        for (Slot slot : slots) if (slot.model == null) { pending = slot; break; }
        // pending is never null here: allModelsLoaded returned false while a loader exists, so at
        // least one slot still lacks a model.
        pending.model = new CharacterModel(modelLoader);
        pending.model.setModel(CharacterDef.getByIdOrDefault(pending.player.character));
        // the player's character, weapon and backpack
        pending.model.setWeapon(pending.weapon);
        pending.model.setBackpack(ItemDef.findByName(pending.player.back));
        if (pending.winner) pending.model.playAim(); // aiming pose for the winner
        // side slots turn slightly more the further they sit from the centre
        float cardCenter = pending.x + pending.width / 2f - viewport.worldWidth / 2f;
        pending.model.setAimYaw(pending.winner ? -18f : -18f - cardCenter * 0.04f);
        pending.model.update(0); // apply the pose right away
        // render the new model once into a small off-screen buffer
        if (frameBuffer == null) {
            frameBuffer = new FrameBuffer(
                    com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888, 32, 64, true);
        }
        frameBuffer.begin();
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        pending.model.renderViewport(0, 0, 32, 64);
        frameBuffer.end();
    }

    public boolean allModelsLoaded() {
        // Reports false until the loader exists, even when there are no slots.
        if (modelLoader == null) return false;
        for (Slot slot : slots) if (slot.model == null) return false;
        return true;
    }

    public void draw() {
        // Eased from 0 to 1 over the first 0.45 s. Every pass multiplies by it, so the whole
        // overlay fades in together.
        float alpha = Interpolation.fade.apply(MathUtils.clamp(elapsed / FADE_DURATION, 0f, 1f));
        float worldWidth = viewport.worldWidth;
        float worldHeight = viewport.worldHeight;

        // --- pass 1: dark background, dimmed blurred snapshot, footer panel and glows ---
        viewport.batch.setProjectionMatrix(viewport.getTransform());
        viewport.batch.begin();
        viewport.batch.setColor(0.02f, 0.02f, 0.03f, alpha);
        viewport.batch.draw(viewport.whiteRegion, 0, 0, worldWidth, worldHeight);
        if (snapshot != null) {
            // the game scene shows through at a readable fraction (0.42)
            viewport.batch.setColor(0.42f, 0.42f, 0.45f, alpha);
            // flipY is set because a frame-buffer read stores the bottom row first.
            viewport.batch.draw(snapshot, 0, 0, worldWidth, worldHeight, 0, 0, snapshot.getWidth(), snapshot.getHeight(), false, true);
        }
        // a translucent panel behind the name/level text in the footer
        viewport.batch.setColor(0f, 0f, 0f, 0.55f * alpha);
        viewport.batch.draw(viewport.whiteRegion, 0, 0, worldWidth, FOOTER_HEIGHT);
        Texture glow = createGlowTexture();
        for (Slot slot : slots) {
            // a pillar of light behind each slot, brighter for the winner
            viewport.batch.setColor(1f, 1f, 1f, (slot.winner ? 0.55f : 0.38f) * alpha);
            float glowWidth = slot.width * 1.25f;
            viewport.batch.draw(glow, slot.x + (slot.width - glowWidth) / 2f, FOOTER_HEIGHT - 6f,
                    glowWidth, worldHeight - FOOTER_HEIGHT - 20f);
        }
        viewport.batch.setColor(1, 1, 1, 1);
        viewport.batch.end();

        // --- pass 2: 3D models in their slots, once the fade is past halfway
        if (alpha > 0.5f) {
            // Clears depth so that earlier scene depth cannot hide the models; colour is kept, so
            // the 2D backdrop stays visible.
            Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
            for (Slot slot : slots) if (slot.model != null) {
                slot.model.renderInRect(viewport, slot.x, slot.y, slot.width, slot.height);
            }
        }

        // --- pass 3: podium UI (title, names, stats and rank boxes), faded with the overlay ---
        root.update(0);
        root.layout(viewport, 0, 0, worldWidth, worldHeight);

        viewport.batch.setProjectionMatrix(viewport.getTransform());
        viewport.batch.begin();
        root.draw(viewport, alpha, false, false);
        viewport.batch.setColor(1, 1, 1, 1);
        viewport.batch.end();
    }

    @Override public void dispose() {
        closed = true;
        // The slot models are freed before the loader they share.
        for (Slot slot : slots) if (slot.model != null) slot.model.dispose();
        slots.clear();
        if (modelLoader != null) modelLoader.dispose();
        if (frameBuffer != null) frameBuffer.dispose();
        modelLoader = null;
        frameBuffer = null;
        if (snapshot != null) snapshot.dispose();
        if (glowTexture != null) glowTexture.dispose();
        glowTexture = null;
        snapshot = null;
    }
}
