/*
 * Shows short-lived notification cards in the top-right corner of the screen. addFriendNotice
 * turns a numbered account notice into a localized title, message and accent colour and queues it
 * through add. render, called every frame with the frame time, draws the oldest queued cards
 * first. Each card slides in, fades out near the end of its lifetime and is removed once that
 * lifetime is over. Cards age only while they are among those drawn, so queued cards wait their
 * turn instead of expiring unseen.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountNetwork;

import java.util.Locale;

/** Temporary in-game toasts for relevant account events. */
public class FriendNoticePopup {
    /**
     * Seconds: the card slides in during FADE_IN and its alpha falls to zero over the last
     * FADE_OUT of its duration.
     */
    private static final float TOAST_DURATION = 4.5f, FADE_IN = 0.25f, FADE_OUT = 0.5f;
    private static final int MAX_VISIBLE = 3;
    private static final float TOAST_WIDTH = 300f, TOAST_HEIGHT = 50f, SPACING = 6f;
    /**
     * TOP_Y is measured down from the top edge to the first card, and MARGIN is the gap kept from
     * the right edge.
     */
    private static final float TOP_Y = 100f, MARGIN = 12f;

    private static class Toast {
        String title, text;
        Color color;
        float age, duration = TOAST_DURATION;
    }

    /**
     * Kept in arrival order; index 0 is the oldest and is drawn at the top.
     */
    private final Array<Toast> toasts = new Array<>();
    private final Matrix4 projection = new Matrix4();
    private final GlyphLayout layout = new GlyphLayout();

    /**
     * The colour is kept by reference and read on every frame the card is drawn.
     */
    public void add(String title, String text, Color color) {
        Toast toast = new Toast();
        toast.title = title;
        toast.text = text;
        toast.color = color;
        toasts.add(toast);
    }

    /** Queues a toast describing an account notice. */
    public void addFriendNotice(AccountNetwork.FriendNotice notice) {
        // A missing nick becomes an empty string, so the built messages never contain "null".
        String name = notice.nick == null ? "" : notice.nick;
        String title = Localizer2.pick("AMIGOS", "FRIENDS");
        Color green = Color.valueOf("8dc63f"), yellow = Color.valueOf("ff9000"),
                red = Color.valueOf("ed1a4c");
        // Server broadcast sticks around longer (9s vs 4.5s)
        if (notice.kind == 27) {
            add(Localizer2.pick("SERVIDOR", "SERVER"),
                    notice.text == null ? "" : notice.text, yellow);
            // add appends, so peek returns the card queued on the line before.
            toasts.peek().duration = 9f;
            return;
        }
        // Kinds with no case of their own, including 8 and any value above 27, fall to the default
        // friend-limit message.
        switch (notice.kind) {
            case 0:
                add(title, Localizer2.pick("Seu amigo " + name + " est\u00e1 online", "Your friend " + name + " is online"), green);
                break;
            case 1:
                add(title, Localizer2.pick(name + " quer ser seu amigo", name + " wants to be your friend"), yellow);
                break;
            case 2:
                add(title, Localizer2.pick(name + " agora \u00e9 seu amigo", name + " is now your friend"), green);
                break;
            case 3:
                add(title, Localizer2.pick("Pedido de amizade enviado a " + name, "Friend request sent to " + name), yellow);
                break;
            case 4:
                add(title, Localizer2.pick("Jogador \"" + name + "\" n\u00e3o encontrado", "Player \"" + name + "\" not found"), red);
                break;
            case 5:
                add(title, Localizer2.pick("Voc\u00ea n\u00e3o pode adicionar a si mesmo", "You can't add yourself"), red);
                break;
            case 6:
                add(title, Localizer2.pick(name + " j\u00e1 \u00e9 seu amigo", name + " is already your friend"), yellow);
                break;
            case 7:
                add(title, Localizer2.pick("Voc\u00ea j\u00e1 pediu amizade a " + name, "You already sent " + name + " a request"), yellow);
                break;
            case 9:
                add(Localizer2.pick("CONVITE", "INVITE"), Localizer2.pick("Convite enviado a " + name, "Invite sent to " + name), green);
                break;
            case 10:
                add(Localizer2.pick("CONVITE", "INVITE"), Localizer2.pick(name + " n\u00e3o est\u00e1 online", name + " is not online"), red);
                break;
            case 11:
                add(Localizer2.pick("CONVITE", "INVITE"), Localizer2.pick("Sua sala n\u00e3o est\u00e1 no servidor", "Your room is not on the server"), red);
                break;
            case 12:
                add(Localizer2.pick("CONVITE", "INVITE"), Localizer2.pick("A sala n\u00e3o aceita o aparelho de " + name, "The room doesn't accept " + name + "'s device"), red);
                break;
            case 13:
                add(Localizer2.pick("CONVITE", "INVITE"), Localizer2.pick(name + " convidou voc\u00ea para a sala", name + " invited you to a room"), green);
                break;
            case 14: {
                // Message preview, truncated, with the sender in the title
                String body = notice.text == null ? "" : notice.text;
                // Texts longer than 34 characters keep their first 32 plus "...", so a
                // 50-character message shows as 35; a text of exactly 34 is kept whole.
                if (body.length() > 34) body = body.substring(0, 32) + "...";
                add(Localizer2.pick("MENSAGEM DE ", "MESSAGE FROM ") + name, body, Color.valueOf("39d1e8"));
                break;
            }
            case 15:
                add(Localizer2.pick("CL\u00c3", "CLAN"), Localizer2.pick(name + " convidou voc\u00ea para o cl\u00e3 " + textOf(notice), name + " invited you to the clan " + textOf(notice)), yellow);
                break;
            case 16:
                add(Localizer2.pick("CL\u00c3", "CLAN"), Localizer2.pick(name + " quer entrar no seu cl\u00e3", name + " wants to join your clan"), yellow);
                break;
            case 17:
                add(Localizer2.pick("CL\u00c3", "CLAN"), Localizer2.pick("Voc\u00ea entrou no cl\u00e3 " + textOf(notice), "You joined the clan " + textOf(notice)), green);
                break;
            case 18:
                add(Localizer2.pick("CL\u00c3", "CLAN"), Localizer2.pick("Voc\u00ea foi expulso do cl\u00e3 " + textOf(notice), "You were kicked from the clan " + textOf(notice)), red);
                break;
            case 19:
                add(Localizer2.pick("CL\u00c3", "CLAN"), Localizer2.pick("O cl\u00e3 " + textOf(notice) + " foi desfeito", "The clan " + textOf(notice) + " was disbanded"), red);
                break;
            case 20:
                add(Localizer2.pick("CL\u00c3", "CLAN"), Localizer2.pick(name + " entrou no cl\u00e3", name + " joined the clan"), green);
                break;
            case 21:
                add(Localizer2.pick("CL\u00c3", "CLAN"), Localizer2.pick("Agora voc\u00ea \u00e9 o l\u00edder do cl\u00e3 " + textOf(notice), "You are now the leader of " + textOf(notice)), green);
                break;
            case 22:
                add(Localizer2.pick("CL\u00c3", "CLAN"), Localizer2.pick("Convite do cl\u00e3 enviado a " + name, "Clan invite sent to " + name), green);
                break;
            // server-provided clan message
            case 23:
                add(Localizer2.pick("CL\u00c3", "CLAN"), textOf(notice), red);
                break;
            case 24:
                add(Localizer2.pick("CL\u00c3", "CLAN"),
                        Localizer2.pick(name + " fez de voc\u00ea vice-l\u00edder do cl\u00e3 " + textOf(notice)
                                        + ": agora voc\u00ea convida e aceita pedidos",
                                name + " made you vice leader of " + textOf(notice)
                                        + ": you can now invite and accept requests"), green);
                break;
            case 25:
                add(Localizer2.pick("CL\u00c3", "CLAN"),
                        Localizer2.pick("Voc\u00ea n\u00e3o \u00e9 mais vice-l\u00edder do cl\u00e3 " + textOf(notice),
                                "You are no longer vice leader of " + textOf(notice)), red);
                break;
            case 26: {
                // payload: hours;totalSeconds;percent
                String[] parts = notice.text == null ? new String[0] : notice.text.split(";");
                String hours = parts.length > 0 ? parts[0] : "?";
                String percent = parts.length > 2 ? parts[2] : "?";
                int total = 0;
                try {
                    // A missing or non-numeric total leaves 0, which is shown as "0h".
                    total = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                } catch (NumberFormatException ignored) {
                }
                // Minutes are shown only when non-zero, padded to two digits: 5400 gives "1h30",
                // 3660 gives "1h01" and 3600 gives "1h".
                String totalLabel = total / 3600 + "h"
                        + (total % 3600 / 60 > 0 ? String.format(Locale.ROOT, "%02d", total % 3600 / 60) : "");
                // The case-insensitive comparison with the local player's name switches the
                // message to the second-person form.
                boolean self = name.equalsIgnoreCase(GameState.playerName);
                add(Localizer2.pick("CL\u00c3 +" + percent + "% XP", "CLAN +" + percent + "% XP"),
                        self
                                ? Localizer2.pick("Voc\u00ea ativou " + hours + "h (total " + totalLabel + ")",
                                "You activated " + hours + "h (total " + totalLabel + ")")
                                : Localizer2.pick(name + " ativou " + hours + "h (total " + totalLabel + ")",
                                name + " activated " + hours + "h (total " + totalLabel + ")"), green);
                break;
            }
            default:
                add(title, Localizer2.pick("Limite de 100 amigos atingido", "Friend limit (100) reached"), red);
                break;
        }
    }

    /**
     * Returns an empty string for a missing text, so string concatenation never inserts "null".
     */
    private static String textOf(AccountNetwork.FriendNotice notice) {
        return notice.text == null ? "" : notice.text;
    }

    public boolean isEmpty() {
        return toasts.isEmpty();
    }

    /** Draws toasts in the top-right corner. */
    public void render(UiViewport uiViewport, float delta) {
        if (toasts.isEmpty()) return;
        // wh keeps the screen's aspect ratio; for example ww 800 on a 1600x900 screen gives wh
        // 450. The max guards against a zero width.
        float ww = UiViewport.computeWorldWidth(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        float wh = ww * Gdx.graphics.getHeight() / Math.max(1, Gdx.graphics.getWidth());
        SpriteBatch batch = uiViewport.batch;
        projection.setToOrtho2D(0, 0, ww, wh);
        // The batch must not already be drawing, since begin is called here, and its projection
        // stays set to these UI units afterwards.
        batch.setProjectionMatrix(projection);
        batch.begin();
        BitmapFont hudFont = uiViewport.getFont("Arial");
        BitmapFont nickFont = uiViewport.getFont("ArialBold");
        SpriteSheet menuUi = uiViewport.getSprite("MenuUI");
        SpriteSheet.FrameGroup icon = menuUi == null ? null : menuUi.findGroup("F_ICON_FRIEND_SMALL");
        float currentY = TOP_Y;
        int visible = 0;
        // The loop stops after MAX_VISIBLE cards, so cards further back are neither drawn nor
        // aged.
        for (int i = 0; i < toasts.size; i++) {
            Toast toast = toasts.get(i);
            if (visible >= MAX_VISIBLE) break;
            visible++;
            toast.age += delta;
            if (toast.age >= toast.duration) {
                // Stepping i back keeps the card that shifts into this index from being skipped,
                // and giving back its visible slot lets a waiting card show in the same frame.
                toasts.removeIndex(i--);
                visible--;
                continue;
            }
            float intro = Math.min(1f, toast.age / FADE_IN);
            // The alpha falls linearly to zero; with duration 4.5 and age 4.25 it is 0.5.
            float fade = toast.age > toast.duration - FADE_OUT
                    ? (toast.duration - toast.age) / FADE_OUT : 1f;
            // At age 0 pow2Out gives 0 and x equals ww, just off the right edge; from age 0.25 on,
            // x settles at ww - 312.
            float travel = (ww - MARGIN - TOAST_WIDTH)
                    + (1f - Interpolation.pow2Out.apply(intro)) * (TOAST_WIDTH + MARGIN);
            batch.setColor(0f, 0f, 0f, 0.9f * fade);
            // currentY counts down from the top, so it is flipped against wh to get the y-up
            // bottom edge of the card.
            batch.draw(uiViewport.whiteRegion, travel, wh - currentY - TOAST_HEIGHT,
                    TOAST_WIDTH, TOAST_HEIGHT);
            batch.setColor(toast.color.r, toast.color.g, toast.color.b, fade);
            // A 4-unit stripe in the card's colour marks its left edge.
            batch.draw(uiViewport.whiteRegion, travel, wh - currentY - TOAST_HEIGHT, 4, TOAST_HEIGHT);
            batch.setColor(1f, 1f, 1f, fade);
            if (icon != null) {
                menuUi.drawFitted(batch, icon, travel + 14f, currentY + TOAST_HEIGHT / 2f - 10f,
                        25f, 20f, wh);
            }
            float textX = travel + 50f;
            float textWidth = TOAST_WIDTH - 60f;
            hudFont.setColor(toast.color.r, toast.color.g, toast.color.b, fade);
            hudFont.draw(batch, toast.title, textX, wh - currentY - 5f);
            float nickScale = nickFont.getData().scaleX;
            layout.setText(nickFont, toast.text);
            // Messages wider than the 240-unit text area shrink to fit; a 300-wide message is
            // drawn at 0.8 of the font's scale.
            if (layout.width > textWidth) nickFont.getData().setScale(nickScale * textWidth / layout.width);
            nickFont.setColor(1f, 1f, 1f, fade);
            nickFont.draw(batch, toast.text, textX, wh - currentY - 24f);
            // The original scale is restored because the font is shared with other UI drawing.
            nickFont.getData().setScale(nickScale);
            currentY += TOAST_HEIGHT + SPACING;
        }
        // The fonts and batch are shared, so their tints are reset to white before the batch is
        // ended.
        hudFont.setColor(Color.WHITE);
        nickFont.setColor(Color.WHITE);
        batch.setColor(Color.WHITE);
        batch.end();
    }
}
