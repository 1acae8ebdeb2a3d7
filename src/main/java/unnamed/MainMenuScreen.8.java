/*
 * Draws and animates the battle pass part of a main menu screen. The draw helpers paint a progress
 * bar, a level track, rotating gift rays and carousel dots by tinting one white texture region,
 * flipping top-down widget coordinates into the batch's bottom-up space. Each frame, updatePass
 * consumes claim results, reacts to new pass state versions, eases the shown level toward the
 * server level, and runs the countdowns, marquees, pulses and the gift carousel. Touches start in
 * findWidgetAt and move in dragTo; updatePass then coasts, eases and clamps the shared passScroll.
 * The claim popup stores a pop-in delay in each card's userData, which updateGiftPopup counts
 * down.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.bravobex.game.net.AccountNetwork;
import java.util.function.Consumer;

public class MainMenuScreen extends BaseScreen {

    private static final class ItemInfo {
        String title;
        String subtitle;
        String subtitle2;
        String footer;
        GameItem item;
    }

    private static class AnimatedValue {
        Widget widget;
        float value;
        float target;
        Consumer<Float> onChange;
    }

    static final String colorPurple = "7b3fc4";
    static final String colorGold = "d4a017";

    /**
     * Only PASS is tested here: updatePass stops after its network checks, and findWidgetAt
     * ignores touches, unless PASS is the current tab.
     */
    private enum MenuTab {
        HOME, INVENTORY, SHOP, MULTIPLAYER, RANKING, QUESTS, CLAN, PASS
    }

    private enum InventoryTab {
        INVENTORY, WEAPON, SKINS, CHARACTER, CONSUMER, VIP, BOXES, MARKET
    }

    /** Display data of a reward: which item, how it is worded and how its preview is sized. */
    private static final class LoginData {
        String itemId = "Consumer01";
        String title;
        String subtitle;
        /**
         * Starts as an empty string so the rarity label and the claim cards can call isEmpty on it
         * or draw it as is.
         */
        String detail = "";
        GameItem item;
        /**
         * When true, previews are built smaller: 90x70 instead of 180x100 in the gift panel, and
         * 60x48 instead of 110x66 on claim cards.
         */
        boolean owned;
        String icon;
    }

    /**
     * Phase source for every periodic effect here: shine sweep, ray rotation, button pulses,
     * season glow blink and the preview's idle float.
     */
    private float animTime;
    private MenuTab currentTab;
    private volatile String connectError;
    private boolean connecting;
    private Widget tabListRoot;
    private float connectTimer = -1f;
    private Widget cashLabel;
    private float wheelScrollDelta;
    private static final Color highlightColor;
    private static final Color COLOR_HIGHLIGHT;
    /**
     * Reused for every width measurement in addScrollingText, so no layout is allocated per call.
     */
    private static final GlyphLayout layoutCache;

    // Battle pass window
    private Widget detailPanel, detailActor, deathsLabel, buyPanel;
    private Widget giftPanel, giftNameLabel, giftLevelLabel, giftRarityLabel;
    private Widget glowImage;
    /** Reward buttons pulsed in the tick; the "unlock" one pulses on its own rhythm. */
    private final com.badlogic.gdx.utils.Array<Widget> actionButtons = new com.badlogic.gdx.utils.Array<>();
    /**
     * Stepped every frame on the pass tab; its position is saved and restored around refreshTab,
     * so a new pass version does not jump the view.
     */
    private FlickScroller cardScroll;
    /**
     * Cleared as soon as any claim result arrives, whether it succeeded or failed.
     */
    private boolean claimPending3;

    // ---- marquee (text that scrolls when it does not fit) ----

    private static final class Tween { Widget node; float x, y, speed=1.5f; }
    private final com.badlogic.gdx.utils.Array<Tween> marqueeItems = new com.badlogic.gdx.utils.Array();

    private Widget spinButton, spinWindowRoot, subtitleLabel, footerLabel;
    private Widget spinInfoLabel, spinStatusLabel;
    /**
     * While true, touches on the detail panel are not taken as drags.
     */
    private boolean missionsTab;
    // ---- battle pass ----
    /** Currently displayed level (animates towards the server level). */
    private float displayedLevel = -1f;
    /** Set to 1 when a level is crossed, then decays. */
    private float glowScale;
    /**
     * Compared with App.account.passVersion every frame; any difference triggers the announcements
     * and the button and tab refresh.
     */
    private int lastPassVersion = -1;
    /**
     * Seconds left in the season or until it starts; counted down locally between server updates.
     */
    private float countdown;
    /**
     * Seconds until the reset shown in bottomPanel; counted down with countdown.
     */
    private float pulse;
    private Widget seasonTimerLabel;
    private Widget bottomPanel;
    /** Levels whose premium gifts are shown in the preview carousel. */
    private final java.util.List<Integer> cycleSlots = new java.util.ArrayList<>();
    /**
     * Always read modulo cycleSlots.size(), so it stays in range if the slot list shrinks.
     */
    private int cycleIndex;
    private float cycleTimer;

    // remembered points/season to detect level-ups
    private static int cachedPoints, cachedSeason;

    /**
     * Set to 1 when the carousel changes and decays at 3.5 per second; updatePass squares it to
     * drive the jump and the fade.
     */
    private float giftPulse;

    /**
     * The fill is the fractional part of displayedLevel, so 4.3 fills 30% of the inner width; at
     * or past the last free level the bar is full. A darker full-height fill sits under a brighter
     * upper 55% band, giving a two-tone bevel.
     */
    private void drawProgressBar(UiViewport vp, Widget panel, float a) {
        AccountNetwork.PassState p = passState();
        if (p == null) return;
        SpriteBatch batch = vp.batch;
        boolean done = displayedLevel >= freeCount(p);
        // Fill fraction inside the current level.
        float frac = done ? 1f : (displayedLevel - (float) Math.floor(displayedLevel));
        // Flips from top-down panel coordinates: with vp.height 720, panel.y 100 and height 20,
        // the bar starts at y 602, 2 px inside the panel.
        float bx = panel.x + 2f, by = vp.height - panel.y - panel.height + 2f;
        float fw = (panel.width - 4f) * frac;
        float bh = panel.height - 4f;
        Color tone = (done || p.premium) ? highlightColor : COLOR_HIGHLIGHT;
        batch.setColor(tone.r * 0.75f, tone.g * 0.75f, tone.b * 0.75f, a);
        batch.draw(vp.whiteRegion, bx, by, fw, bh);
        batch.setColor(tone.r, tone.g, tone.b, a);
        batch.draw(vp.whiteRegion, bx, by + bh * 0.45f, fw, bh * 0.55f);
        // Moving shine sweep along the filled part.
        if (fw > 8) {
            // The phase runs from -0.2 to 1.2 of the bar width, so the sweep starts and ends off
            // the bar; one pass takes 1.4 / 0.45, about 3.1 s.
            float sx = bx + ((animTime * 0.45f) % 1.4f - 0.2f) * (panel.width - 4f);
            vp.pushScissor(panel.x + 2f, panel.y + 2f, fw, bh);
            for (int i = 0; i < 6; i++) {
                // Strip alphas are 0.072, 0.168, 0.264, 0.36, 0.264 and 0.168 of a, so the band
                // peaks at its fourth strip.
                batch.setColor(1f, 1f, 1f, 0.06f * (6 - Math.abs(i - 3) * 1.6f) * a);
                batch.draw(vp.whiteRegion, sx + i * 5f, by, 5f, bh);
            }
            vp.popScissor();
        }
        // Subtle separators at each quarter of the bar.
        batch.setColor(0f, 0f, 0f, 0.35f * a);
        for (int i = 1; i < 4; i++) {
            // Marks 25%, 50% and 75% of the inner width, over filled and empty parts alike.
            float sx = panel.x + 2f + (panel.width - 4f) * i / 4f;
            batch.draw(vp.whiteRegion, sx, by, 1f, bh);
        }
    }

    /**
     * Level slots are 100 px apart, with centers 50 px into each slot and shifted by passScroll.
     * The track spans from level 1's center to the last free level's center. Progress is drawn up
     * to displayedLevel, held at the start below level 1 and capped at the end; for example 3.6
     * ends at panel.x + 310 - passScroll.
     */
    private void drawLevelMarker(UiViewport vp, Widget panel, float a) {
        AccountNetwork.PassState p = passState();
        if (p == null) return;
        SpriteBatch batch = vp.batch;
        // The track's bottom edge sits 13 px below the panel's top edge, and the track is 4 px
        // high.
        float y = vp.height - panel.y - 13f;
        float startX = panel.x + 50f - passScroll;
        float endX = panel.x + (freeCount(p) - 1) * 100f + 50f - passScroll;
        float curX = panel.x + (Math.max(1, displayedLevel) - 1) * 100f + 50f - passScroll;
        vp.pushScissor(panel.x, panel.y, panel.width, panel.height);
        batch.setColor(0.23f, 0.25f, 0.27f, a);
        batch.draw(vp.whiteRegion, startX, y, endX - startX, 4f);
        if (displayedLevel >= 1f) {
            Color c = p.premium ? highlightColor : COLOR_HIGHLIGHT;
            batch.setColor(c.r, c.g, c.b, a);
            batch.draw(vp.whiteRegion, startX, y, Math.min(curX, endX) - startX, 4f);
        }
        vp.popScissor();
    }

    /**
     * Tints the rays with the rarity color of the premium gift currently in the carousel, with a
     * fixed fallback when the gift is missing or has rarity 0. Levels are 1-based, hence level - 1
     * into p.paid.
     */
    private void drawGiftRays(UiViewport vp, Widget panel, float a) {
        AccountNetwork.PassState p = passState();
        if (p == null || cycleSlots.isEmpty()) return;
        int level = cycleSlots.get(cycleIndex % cycleSlots.size());
        AccountNetwork.Gift gift = p.paid[level - 1];
        Color c = Color.valueOf(gift != null && gift.rarity > 0
                ? Rarity.getRarityColor(gift.rarity) : "ffc83d");
        SpriteBatch batch = vp.batch;
        float cx = panel.x + panel.width / 2f, cy = vp.height - (panel.y + panel.height / 2f);
        vp.pushScissor(panel.x, panel.y, panel.width, panel.height);
        // Turning light rays.
        int n = 14;
        for (int i = 0; i < n; i++) {
            // Fourteen rays 360/14 degrees apart turn at 14 degrees per second. The origin is at
            // each ray's left end, so each ray reaches 130 px out from the center, and alternate
            // rays are dimmer.
            float aAng = animTime * 14f + i * (360f / n);
            float alpha = (i % 2 == 0 ? 0.16f : 0.09f) * a;
            batch.setColor(c.r, c.g, c.b, alpha);
            batch.draw(vp.whiteRegion, cx, cy - 7f, 0f, 7f, 130f, 14f, 1f, 1f, aAng);
        }
        // Soft rotating squares of growing size.
        for (int i = 0; i < 3; i++) {
            // Sizes are 46, 64 and 82 px; they turn the opposite way at 30 degrees per second,
            // each offset by 30 degrees.
            float s = 46f + i * 18f + 0f;
            batch.setColor(c.r, c.g, c.b, 0.07f * a);
            batch.draw(vp.whiteRegion, cx - s / 2f, cy - s / 2f, s / 2f, s / 2f, s, s,
                    1f, 1f, -animTime * 30f + i * 30f);
        }
        vp.popScissor();
    }

    /** Carousel indicator dots. */
    private void drawPageDots(UiViewport vp, Widget panel, float a) {
        int n = cycleSlots.size();
        if (n <= 1) return;
        SpriteBatch batch = vp.batch;
        float gap = 12f;
        float x0 = panel.x + panel.width / 2f - (n - 1) * gap / 2f;
        float cy = vp.height - (panel.y + panel.height / 2f);
        for (int i = 0; i < n; i++) {
            boolean active = i == cycleIndex % n;
            float r = active ? 7f : 5f;
            if (active) batch.setColor(COLOR_HIGHLIGHT.r, COLOR_HIGHLIGHT.g, COLOR_HIGHLIGHT.b, a);
            else batch.setColor(1f, 1f, 1f, 0.35f * a);
            float dx = x0 + i * gap - r / 2f;
            batch.draw(vp.whiteRegion, dx, cy - r / 2f, r / 2f, r / 2f, r, r, 1f, 1f, 45f);
        }
    }

    /**
     * Rebuilds the panel's content from scratch on every call and blanks the labels when no
     * premium gift is queued. animate = true starts the jump and fade that updatePass plays; false
     * shows the gift at rest.
     */
    private void showGiftPreview(AccountNetwork.PassState p, boolean animate) {
        if (giftPanel == null) return;
        giftPanel.children.clear();
        if (cycleSlots.isEmpty()) {
            giftRarityLabel.text = ""; giftLevelLabel.text = ""; giftNameLabel.text = "";
            return;
        }
        int level = cycleSlots.get(cycleIndex % cycleSlots.size());
        AccountNetwork.Gift gift = p.paid[level - 1];
        LoginData d = describeGift(gift);
        buildItemSlot(giftPanel, d.item, d.itemId, d.title,
                d.owned ? 90f : 180f, d.owned ? 70f : 100f);
        giftNameLabel.text = d.subtitle == null ? "" : d.subtitle.toUpperCase();
        // Rarity name and detail are joined with a dash; with rarity 0 only the detail is shown.
        giftRarityLabel.text = gift.rarity > 0
                ? Rarity.getRarityName(gift.rarity) + (d.detail.isEmpty() ? "" : "  -  " + d.detail)
                : d.detail;
        giftRarityLabel.textColor = Color.valueOf(gift.rarity > 0 ? Rarity.getRarityColor(gift.rarity) : "ffc83d");
        giftLevelLabel.text = Lang.pick("NÍVEL ", "LEVEL ") + level + "  -  PREMIUM";
        giftPulse = animate ? 1f : 0f;   // pop on change
    }

    /**
     * The timer reads "ends in" while the season is active, "starts in" while secondsToStart is
     * positive, and otherwise reports the season as over. Both timers are truncated to whole
     * seconds and floored at 0.
     */
    private void updateLabels(AccountNetwork.PassState p) {
        if (seasonTimerLabel != null && p != null) {
            int s = Math.max(0, (int) countdown);
            seasonTimerLabel.text = p.active ? Lang.pick("TERMINA EM ", "ENDS IN ") + formatDuration(s)
                    : p.secondsToStart > 0 ? Lang.pick("COMEÇA EM ", "STARTS IN ") + formatDuration(s)
                    : Lang.pick("TEMPORADA ENCERRADA: NÃO DÁ MAIS PONTOS", "SEASON OVER: NO MORE POINTS");
        }
        if (bottomPanel != null)
            bottomPanel.text = Lang.pick("renovam em ", "reset in ") + formatCountdown(Math.max(0, (int) pulse));
    }

    /**
     * Picks the text for the active language; a missing second text falls
     * back to the first one.
     */
    private static String localize(String pt, String en) {
        String p = pt == null ? "" : pt;
        // Null Portuguese text becomes empty, so localize(null, "") gives an empty string in both
        // languages.
        return Lang.pick(p, en == null || en.isEmpty() ? p : en);
    }

    /**
     * Shows the two largest units: 90061 s gives "1 DAY AND 1 HOUR" (minutes dropped), 3660 gives
     * "1 HOUR AND 1 MIN", and 59 gives "59 S". With whole hours the minutes still show as "0 MIN".
     */
    private static String formatDuration(int seconds) {
        int days = seconds / 86400;
        int hours = (seconds / 3600) % 24;
        int minutes = (seconds / 60) % 60;
        if (days > 0) {
            String main = days + (days == 1 ? Lang.pick(" DIA", " DAY") : Lang.pick(" DIAS", " DAYS"));
            return hours > 0 ? main + Lang.pick(" E ", " AND ") + hours + (hours == 1 ? Lang.pick(" HORA", " HOUR") : Lang.pick(" HORAS", " HOURS")) : main;
        }
        if (hours > 0) return hours + (hours == 1 ? Lang.pick(" HORA", " HOUR") : Lang.pick(" HORAS", " HOURS")) + Lang.pick(" E ", " AND ") + minutes + " MIN";
        return minutes > 0 ? minutes + " MIN" : seconds + " S";
    }

    /**
     * Measures at the scaled size and restores the shared font scale before either path builds
     * text. Text that fits is placed as is. Longer text is drawn twice with the same ten-space gap
     * that was measured, and x is set to width plus gap. Once the offset reaches -x, the second
     * copy stands where the first began, so resetting to 0 is seamless.
     */
    private void addScrollingText(Widget root, String color, float x, float y, float w, float h, String text, float size, String align) {
        Widget p = addPassRect(root, "000000", 0, x, y, w, h); p.clipChildren = true;
        BitmapFont f = Fonts.getFont("Arial");
        float old = f.getData().scaleX;
        f.getData().setScale(old * size);
        layoutCache.setText(f, text); float tw = layoutCache.width;
        layoutCache.setText(f, "          "); float gap = layoutCache.width;
        f.getData().setScale(old);
        if (tw <= w) { addPassText(p, "Arial", color, 0, 0, w, h, text, size, align); return; }
        Tween tw_node = new Tween();
        tw_node.node = addPassText(p, "Arial", color, 0, 0, tw*2+gap+20, h, text+"          "+text, size, "Left");
        tw_node.x = tw+gap;
        marqueeItems.add(tw_node);
    }

    /**
     * Each entry first waits out its pause, keeping its last offset, then moves left at 45 px per
     * second until it reaches -x. It then snaps back and pauses 1.5 s again. With a 200 px text
     * and a 40 px gap, one loop takes about 5.3 s plus the pause.
     */
    private void updateMarquees(float delta) {
        for (Tween t : marqueeItems) {
            if (t.speed>0) { t.speed-=delta; continue; }
            t.y-= delta*45f;
            if (t.y <= -t.x) { t.y=0; t.speed=1.5f; }
            t.node.offsetX = t.y;
        }
    }

    /**
     * Shows two units: 90061 gives "1d 1h", 3725 gives "1h 2m" and 65 gives "1m 5s".
     */
    private static String formatCountdown(int s) {
        int d = s / 86400;
        int h = (s / 3600) % 24;
        int m = (s / 60) % 60;
        return d > 0 ? d + "d " + h + "h" : h > 0 ? h + "h " + m + "m" : m + "m " + s % 60 + "s";
    }

    /**
     * Climbs displayedLevel toward progressLevel at 2.2 times the remaining gap per second, never
     * slower than 0.35; a gap of 2 climbs at 4.4 levels per second. A target below the shown level
     * snaps at once. Starting from -1, the first display animates up from below zero.
     */
    private void updateLevel(float delta) {
        AccountNetwork.PassState p = passState();
        if (p == null || detailActor == null) return;
        float target = progressLevel(p);
        if (displayedLevel < target) {
            float before = displayedLevel;
            // Climb toward the server total, faster when the lag is large.
            float speed = Math.max(0.35f, (target - displayedLevel) * 2.2f);
            displayedLevel = Math.min(target, displayedLevel + speed * delta);
            // Punch fires when a full level has been crossed.
            if ((int) displayedLevel > (int) before) {
                glowScale = 1f;
                // Calls with zero delta cross silently, so a refresh does not replay the level
                // sound.
                if (delta > 0) playSound("sfx_mp_xp_gain");
            }
        } else displayedLevel = target;
        // The level-up glow fades in 0.4 s.
        glowScale = Math.max(0f, glowScale - delta * 2.5f);
        int shown = (int) displayedLevel;
        detailActor.text = String.valueOf(shown);
        boolean maxed = shown >= freeCount(p);
        buyPanel.text = maxed ? Lang.pick("NÍVEL MÁXIMO!", "MAX LEVEL!") : Lang.pick("PRÓXIMO: NÍVEL ", "NEXT: LEVEL ") + (shown + 1);
        // Points into the current level come from the fractional part: 4.25 with 1000 points per
        // level shows "250 / 1000 PP".
        int earned = maxed ? p.pointsPerLevel : Math.round((displayedLevel - shown) * p.pointsPerLevel);
        deathsLabel.text = maxed ? formatCoins(p.points) + " PP" : formatCoins(earned) + " / " + formatCoins(p.pointsPerLevel) + " PP";
    }

    /**
     * Claim results and version changes are handled before the tab check, so balances and cached
     * points stay current on every tab. Animation, timers and scrolling only run on the pass tab.
     */
    private void updatePass(float delta) {
        // consume battle-pass claim results
        if (App.account != null) {
            AccountNetwork.PassClaimResult r = App.account.takePassClaim();
            if (r != null) {
                claimPending3 = false;
                resetClaimState();
                if (r.ok) {
                    refreshBalanceLabels();
                    playSound("sfx_menu_cash_reward");
                    if (r.gifts != null && r.gifts.length == 1)
                        showGiftPopup(r.gifts[0]);
                    else if (r.gifts != null && r.gifts.length > 1)
                        showClaimPopup(r.gifts);
                } else showMessage(localize(r.reason, r.reasonEn));
            }

            // react to a new pass state version
            if (lastPassVersion != App.account.passVersion) {
                lastPassVersion = App.account.passVersion;
                // ---- battle-pass announcements: points gained and level-up ----
                AccountNetwork.PassState pn = passState();
                if (pn != null && pn.season == cachedSeason && cachedPoints >= 0 && pn.points > cachedPoints && pn.pointsPerLevel > 0) {
                    // The previous level is taken from the cached points and capped at the free
                    // level count: 2500 points at 1000 per level gives level 2. A higher unlocked
                    // level adds a second toast.
                    int plvl = Math.min(freeCount(pn), cachedPoints / pn.pointsPerLevel);
                    int nlvl = unlockedLevels(pn);
                    App.toasts.show(Lang.pick("PASSE DE BATALHA", "BATTLE PASS"),
                            "+" + formatCoins(pn.points - cachedPoints) + " PP", highlightColor);
                    if (nlvl > plvl)
                        App.toasts.show(Lang.pick("PASSE: NOVO NÍVEL", "PASS: LEVEL UP"), Lang.pick("Nível ", "Level ") + nlvl, COLOR_HIGHLIGHT);
                }
                if (pn != null) { cachedPoints = pn.points; if (cachedSeason < 0) cachedSeason = pn.season; }

                refreshPassButtons();
                if (currentTab == MenuTab.PASS) {
                    // refreshTab rebuilds the cards, so the scroll position is saved first and
                    // applied back after.
                    float scroll = cardScroll == null ? 0f : cardScroll.position;
                    refreshTab();
                    if (cardScroll != null) { cardScroll.position = scroll; cardScroll.applyPosition(); }
                }
            }
        }
        if (currentTab != MenuTab.PASS) return;
        AccountNetwork.PassState p = passState();
        // local countdown timers
        if (countdown > 0 || pulse > 0) {
            countdown = Math.max(0, countdown - delta);
            pulse = Math.max(0, pulse - delta);
            updateLabels(p);
        }
        updateLevel(delta);
        updateMarquees(delta);
        
        if (glowImage != null && p != null && p.active)
            glowImage.alpha = countdown < 86400 ? 0.7f + 0.3f * MathUtils.sin(animTime * 6f) : 1f;
        if (cardScroll != null) cardScroll.stepMomentum(delta);
        // pulsing reward buttons
        float purch = 0.72f + 0.28f * MathUtils.sin(animTime * 5f);
        for (Widget b : actionButtons) {
            b.glow = "unlock".equals(b.userData) ? 0.8f + 0.2f * MathUtils.sin(animTime * 4f) : purch;
        }
        // preview slot: cycle gifts; pop when the shown reward changes
        if (giftPanel != null && p != null) {
            cycleTimer += delta;
            // Advances every 3.2 s, and only when there is more than one gift to show.
            if (cycleSlots.size() > 1 && cycleTimer >= 3.2f) {
                cycleTimer = 0f;
                cycleIndex = (cycleIndex + 1) % cycleSlots.size();
                showGiftPreview(p, true);
            }
            giftPulse = Math.max(0, giftPulse - delta * 3.5f);
            // Squaring makes the jump short: giftPulse 0.5 gives gp 0.25, a 15 px offset and 0.75
            // alpha; the whole pop lasts about 0.29 s.
            float gp = giftPulse * giftPulse;        // quick punch up, smooth settle
            giftPanel.offsetX = 60f * gp;                   // small jump on change
            giftPanel.offsetY = 4f * MathUtils.sin(animTime * 2.2f); // steady idle float
            giftPanel.alpha = 1f - gp;                   // content fades while it jumps
            giftLevelLabel.alpha = giftRarityLabel.alpha = giftNameLabel.alpha = 1f - gp;
        }
        // buyEnabled is the drag-in-progress flag; lifting the finger ends the drag so easing and
        // coasting can take over.
        if (buyEnabled && !Gdx.input.isTouched()) buyEnabled = false;
        if (detailPanel != null && p != null) {
            float max = maxScroll(p);
            if (!buyEnabled) {
                // A pending focus target is eased toward at about five times delta per frame, then
                // snapped and cleared (-1) within 0.5 px. Otherwise the scroll coasts on its
                // velocity.
                if (focusX >= 0) {
                    passScroll += (focusX - passScroll) * Math.min(1f, delta * 5f);
                    if (Math.abs(focusX - passScroll) < 0.5f) { passScroll = focusX; focusX = -1f; }
                } else if (scrollVelocity != 0) {
                    passScroll += scrollVelocity * delta;
                    // Keeps 4% of the speed per second whatever the frame rate; at 60 fps each
                    // frame multiplies by about 0.948. Below 5 px/s it stops.
                    scrollVelocity *= (float) Math.pow(0.04f, delta); // coast with deceleration
                    if (Math.abs(scrollVelocity) < 5f) scrollVelocity = 0;
                }
            }
            // Hitting either end kills the momentum, so the scroll does not push against the edge.
            float clamped = MathUtils.clamp(passScroll, 0, max);
            if (clamped != passScroll) scrollVelocity = 0;
            passScroll = clamped;
            layoutRewardSlots();
        }
    }

    /**
     * dragAmount holds the last touch x and dragStartNanos the time of the last drag event.
     */
    private float dragAmount; private long dragStartNanos; private boolean buyEnabled;
    /**
     * focusX is -1 when no focus target is pending.
     */
    private float passScroll; private float scrollVelocity; private float focusX = -1f;

    /**
     * Starts a drag only on the pass tab, outside the missions view, with no popup open, and only
     * for a touch inside the detail panel. It stops any coasting or focus easing and returns true
     * to consume the touch.
     */
    private boolean findWidgetAt(float x, float y) {
        if (currentTab != MenuTab.PASS || missionsTab || detailPanel == null || hasPopup()) return false;
        if (detailPanel.contains(x, y)) {
            buyEnabled = true; dragAmount = x; scrollVelocity = 0; focusX = -1f; dragStartNanos = System.nanoTime();
            return true;
        }
        return false;
    }

    /**
     * Scroll moves opposite to the finger. Velocity moves 40% of the way toward the speed of this
     * move, timed since the last event with a 1 ms floor: 10 px left in 16 ms targets +625 px/s,
     * and from rest gives 250.
     */
    private boolean dragTo(float x) {
        if (!buyEnabled) return false;
        long now = System.nanoTime();
        float dt = Math.max(0.001f, (now - dragStartNanos) / 1_000_000_000f);
        dragStartNanos = now;
        float dx = x - dragAmount; dragAmount = x;
        passScroll -= dx;
        scrollVelocity = MathUtils.lerp(scrollVelocity, -dx / dt, 0.4f);
        AccountNetwork.PassState p = passState();
        if (p != null) passScroll = MathUtils.clamp(passScroll, 0, maxScroll(p));
        layoutRewardSlots();
        return true;
    }

    /** Claim popup: every reward granted at once, each wrapped in a rarity-colored card
     *  in a scrollable grid. */
    private void showClaimPopup(AccountNetwork.Gift[] gifts) {
        playSound("sfx_level_up");
        Widget w = openPopup(new String[]{"Option/BG", "Option/Popup"});
        Widget content = w.children.get(1);
        content.setChildText("Title", Lang.pick("PRÊMIOS DO PASSE RECEBIDOS", "BATTLE PASS REWARDS CLAIMED") + " (" + gifts.length + ")");
        Widget dark = new Widget(makeDescriptor("Solid", new String[]{"type", "Rect", "width", "684", "height", "376", "color", "2a2e33"}));
        dark.setOffset(2, 32); dark.parent = content;
        // Inserted at index 1, so the dark backing is drawn after the first child and before the
        // popup's later content.
        content.children.insert(1, dark);
        // Closing clears giftList, so updateGiftPopup stops stepping the grid.
        setAction(addWidget("Option/Close", content), () -> { giftList = null; closePopup(w, (Runnable) null); });
        Widget listRoot = content.addChild(new Widget(makeDescriptor("List",
                new String[]{"width", "660", "height", "360"})));
        listRoot.setOffset(14, 40);
        giftList = new FlickScroller(listRoot, 0f);
        int cols = 5;
        float cardW = 124f, cardH = 150f, pitch = 132f, rowPitch = 158f;
        for (int i = 0; i < gifts.length; i++) {
            AccountNetwork.Gift gift = gifts[i];
            String col = gift.rarity > 0 ? Rarity.getRarityColor(gift.rarity) : "7d8186";
            // The full card is in the rarity color, and the dark rectangle inset by 2 px leaves a
            // colored border.
            Widget card = new Widget(makeDescriptor("Card", new String[]{"type", "Rect", "color", col, "width", "124", "height", "150"}));
            listRoot.addChild(card);
            addPassRect(card, "1a1c1f", 100, 2, 2, cardW - 4, cardH - 4);
            addPassRect(card, col, 28, 2, 84, cardW - 4, 64);
            LoginData d = describeGift(gift);
            Widget slot = card.addChild(new Widget(makeDescriptor("Icon", new String[]{"width", "120", "height", "76"})));
            slot.setOffset(2, 6);
            buildItemSlot(slot, d.item, d.itemId, d.title, d.owned ? 60f : 110f, d.owned ? 48f : 66f);
            addPassText(card, "ArialBold", "ffffff", 4, 92, cardW - 8, 22, d.subtitle == null ? "" : d.subtitle.toUpperCase(), 0.7f, "Center").autoFit = true;
            addPassText(card, "Arial", col, 4, 116, cardW - 8, 20, d.detail, 0.7f, "Center");
            // staggered pop-in
            card.alpha = 0f;
            card.userData = i * 0.08f;
            giftList.addChild(card, (i % cols) * pitch, (i / cols) * rowPitch, cardW + 26f);
        }
        giftList.applyPosition();
    }

    /** Scroller of the claim popup; its cards pop in one by one. */
    private FlickScroller giftList;

    /**
     * Drops the scroller when the popup was closed some other way. Each card counts its delay
     * down, then fades in at 4 per second: card 5 starts at 0.4 s and is fully shown by about 0.65
     * s.
     */
    private void updateGiftPopup(float delta) {
        if (giftList != null && !hasPopup()) giftList = null; // popup closed externally
        if (giftList == null) return;
        giftList.stepMomentum(delta);
        for (Widget card : giftList.node.children) {
            if (!(card.userData instanceof Float)) continue;
            float wait = (Float) card.userData - delta;
            card.userData = wait;
            if (wait <= 0) card.alpha = Math.min(1f, card.alpha + delta * 4f);
        }
    }

}
