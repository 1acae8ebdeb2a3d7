/*
 * Builds and drives the season pass menu: free and premium reward cards, a reward detail popup
 * with a rotating model viewer, the claim and complete-pass requests, the mission list, and a
 * pulsing diamond glow behind a level marker. buildRewardSlot makes one card per gift and
 * layoutRewardSlots slides the cards by passScroll. A card click goes to onRewardClicked, which
 * shows a message or confirm, opens showRewardPopup, or calls sendClaimRequest. Claim and complete
 * requests share the claimPending3 flag, so while one is pending further requests are ignored. The
 * popup's viewer state (mapScroller, levelLabel, levelBadge) is drawn by renderPopup each frame
 * and released together by hidePopup.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountNetwork;

// Rewards pass: its reward cards, the reward popup, the completion and claim flows,
// the mission list, and the glow drawn behind the level marker.
public class MainMenuScreen extends MenuScreen2 {
    private final Widget pageRoot1;
    private static final int ROW_COUNT = 4;
    /**
     * Holds one entry per width in TAB_WIDTHS.
     */
    private static final float[] SELECT_OFFSETS = new float[MainMenuScreen.TAB_WIDTHS.length];
    private float animTime;
    /**
     * Volatile, so a value written on one thread is visible to reads on another.
     */
    private volatile String connectError;
    private Widget popupPanel;
    private Tween2 onNextHighlighted;
    private boolean dirty;
    private boolean dirty2;
    private float connectTimer = -1.0f;
    private Widget rootPanel;
    private float scrollOffset;
    private int currentIndex = 0;
    private static final Color[] colorGreen;
    private static final Color highlightColor;
    private static final Color COLOR_HIGHLIGHT;
    private Widget detailActor;
    private Widget bottomPanel;
    /**
     * Cards positioned by layoutRewardSlots, one per 100 px step along the pass.
     */
    private final Array<Widget> rewardSlots = new Array<>();
    /**
     * Only cards that are reached, unlocked and unclaimed are added here, by buildRewardSlot.
     */
    private final Array<Widget> actionButtons = new Array<>();
    private FlickScroller cardScroll;
    /**
     * Set just before a ClaimPass or CompletePass packet is sent; while true, sendClaimRequest and
     * onCompletePassClicked return without sending.
     */
    private boolean claimPending3;
    /**
     * Horizontal scroll in pixels, subtracted from every slot's x in layoutRewardSlots.
     */
    private float passScroll;
    /**
     * Starts at -1; drawGlow compares it with freeCount to pick the marker's wrap scale.
     */
    private float displayedLevel = -1.0f;
    /**
     * Each unit of this value enlarges the glow by 18% in drawGlow.
     */
    private float glowScale;
    /**
     * Seeded from pass.weekSecondsLeft when the weekly missions heading is built.
     */
    private float pulse;
    /**
     * Holds the popup root from showRewardPopup; renderPopup treats a null parent as the popup
     * having closed.
     */
    private Widget levelBadge;
    /**
     * Dark rectangle inside the popup whose bounds renderPopup uses as the viewer's drawing area.
     */
    private Widget levelLabel;
    /**
     * Model viewer for the open popup; only one exists at a time because showRewardPopup calls
     * hidePopup, which disposes the previous one.
     */
    private GunViewer mapScroller;
    private boolean dirtyLayout;

    private static final class Tween{
        Widget node;
        float x;
        float y;
        float speed=1.5f;
    }

    /**
     * Description of a gift returned by describeGift; detail defaults to an empty string so
     * callers can call isEmpty on it directly, while subtitle may be null and every caller checks
     * it.
     */
    private static final class LoginData {
        String itemId = "Consumer01";
        String title;
        String subtitle;
        String detail = "";
        GameItem item;
        boolean owned;
        String icon;
    }

    /**
     * -1 until onBuyVipClicked sets it to a tier from 0 to 3.
     */
    private int selectedVipCategory = -1;

    private enum ShopTab {
        INVENTORY,
        WEAPON,
        SKINS,
        CHARACTER,
        CONSUMER,
        VIP,
        BOXES,
        MARKET
    }

    private ShopTab shopTab = ShopTab.INVENTORY;
    private GameItem selectedItem;

    private static final class ItemInfo {
        String itemId;
        String title;
        String subtitle;
        String detail;
        GameItem item;
    }
    static final String ACCENT_PURPLE = "7b3fc4";
    static final String ACCENT_GOLD = "d4a017";

    /**
     * Builds the 90x116 card for one gift at x, where isPremium is the 1-based pass level and
     * premium selects the paid track; a null gift gets only a dark placeholder with no click
     * action.
     */
    private void buildRewardSlot(Widget rewards, float x, AccountNetwork.Gift gift, boolean premium, int isPremium, AccountNetwork.PassState paidClaimed) {
        if (gift == null) {
            addPassRect(rewards, "000000", 22, 5.0f, x, 90.0f, 116.0f);
            return;
        }
        // For example, level 5 with 4 unlocked levels is not reached.
        boolean reached = isPremium <= unlockedLevels(paidClaimed);
        // Claimed flag from the track matching the card, indexed level minus one, so the level
        // must be at least 1.
        boolean lt=(premium ? paidClaimed.paidClaimed[isPremium - 1] : paidClaimed.freeClaimed[isPremium - 1]);
        boolean lock = premium && !paidClaimed.premium;
        String claimed;
        // Rarity colour wins when rarity is positive; otherwise each track has its own default
        // colour, reused for the header strip and the detail text.
        claimed = gift.rarity > 0 ? BoxRegistry.getRarityColor(gift.rarity) : (premium ? "c9a24a" : "7d8186");
        // The click handler carries the same level and track, so onRewardClicked re-checks them
        // against the current pass state.
        Widget card = setAction(addPassRect(rewards, claimed, 100, 5.0f, x, 90.0f, 116.0f), () -> this.onRewardClicked(isPremium, premium));
        addPassRect(card, (premium ? "2b2416" : "22262b"), 100, 2.0f, 2.0f, 86.0f, 112.0f);
        addPassRect(card, claimed, 28, 2.0f, 58.0f, 86.0f, 56.0f);
        LoginData d = describeGift(gift);
        Widget art = card.addChild(new Widget(makeDescriptor("Icon", new String[]{"width", "86", "height", "56"})));
        art.setOffset(2.0f, 6.0f);
        // Owned items get a smaller icon, 44x36 instead of 80x48.
        buildItemSlot(art, d.item, d.itemId, d.title, d.owned ? 44.0f : 80.0f, d.owned ? 36.0f : 48.0f);
        addPassText(card, "ArialBold", "ffffff", 4.0f, 64.0f, 82.0f, 18.0f, (d.subtitle == null ? "" : d.subtitle.toUpperCase()), 0.6f, "Center").forceWrap = true;
        addPassText(card, "Arial", "ffffff", 4.0f, 80.0f, 82.0f, 14.0f, d.detail, 0.58f, "Center").color = Color.valueOf(claimed);
        // States are checked in a fixed order: claimed overlay first, then a not-started season
        // dims the card to 0.5, then a locked premium card, then the normal case; a claimed card
        // never shows a lock or claim button.
        if(lt){
            addPassRect(card, "000000", 60, 2.0f, 2.0f, 86.0f, 112.0f);
            addIcon(addPassRect(card, "000000", 0, 2.0f, 20.0f, 86.0f, 50.0f), "MenuUI", "F_CHECK_OK", 34.0f, 34.0f);
            addPassText(card, "ArialBold", "41ec1a", 2.0f, 92.0f, 86.0f, 20.0f, (LanguageText.pick("RECEBIDO", "CLAIMED")), 0.6f, "Center");
        }else if(notStarted(paidClaimed)){
            card.alpha=.5f;
        }
        else if (lock) {
            addPassRect(card, "000000", 35, 2.0f, 2.0f, 86.0f, 112.0f);
            addIcon(addPassRect(card, "000000", 0, 62.0f, 2.0f, 26.0f, 26.0f), "MenuUI", "F_SHOP_LOCK", 22.0f, 22.0f);
            // A locked premium card is dimmed when not yet reached; once reached it shows a banner
            // with the VIP name that unlocks the premium track.
            if(!reached)card.alpha=.7f;
            else addPassText(addPassRect(card, "6b5a2e", 100, 2.0f, 96.0f, 86.0f, 18.0f), "ArialBold", "ffc83d", 0.0f, 0.0f, 86.0f, 18.0f, PlayerState.vipName(paidClaimed.premiumVip), 0.6f, "Center").forceWrap = true;
        } else {
            if(!reached){
                card.alpha=.6f;
            }else{
                addPassText(addPassRect(card, "2e8b1e", 100, 2.0f, 96.0f, 86.0f, 18.0f), "ArialBold", "ffffff", 0.0f, 0.0f, 86.0f, 18.0f, (LanguageText.pick("RESGATAR", "CLAIM")), 0.6f, "Center");
                // Only this branch shows a CLAIM banner and registers the card as an action
                // button.
                actionButtons.add(card);
            }
        }
    }
    /**
     * Places slot i at i*100 - passScroll and hides slots outside the open range (-100, 578); with
     * passScroll 250, slot 1 at -150 is hidden, slot 2 at -50 and slot 8 at 550 are shown, and
     * slot 9 at 650 is hidden.
     */
    private void layoutRewardSlots() {
        for (int i = 0; i < this.rewardSlots.size; i++) {
            Widget slot = this.rewardSlots.get(i);
            float sx = i * 100.0f - this.passScroll;
            boolean show = sx > -100.0f && sx < 578.0f;
            slot.visible = show;
            slot.setOffset(sx, 0.0f);
        }
    }
    /**
     * Reads the pass state again at click time and ignores levels outside 1..freeCount for both
     * tracks, as well as null gifts.
     */
    private void onRewardClicked(int isPremium, boolean premium) {
        AccountNetwork.PassState paidClaimed = passState();
        if (paidClaimed != null && isPremium >= 1 && isPremium <= freeCount(paidClaimed)) {
            AccountNetwork.Gift gift = premium ? paidClaimed.paid[isPremium - 1] : paidClaimed.free[isPremium - 1];
            if (gift == null) return;

            LoginData d = describeGift(gift);
            String what = (d.subtitle == null ? "" : d.subtitle.toUpperCase()) + (d.detail.isEmpty() ? "" : " (" + d.detail + ")");
            boolean claimed = premium ? paidClaimed.paidClaimed[isPremium - 1] : paidClaimed.freeClaimed[isPremium - 1];
            // Gifts of kinds 2 and 3 open the viewer popup; any other kind is settled here using
            // the same precedence as the card drawing: claimed, season not started, premium
            // locked, level not reached, otherwise an immediate claim.
            if (gift.kind != 2 && gift.kind != 3) {
                if (claimed) {
                    this.showMessage(what + "\n" + (LanguageText.pick("Você já recebeu este prêmio.", "You already claimed this reward.")));
                } else if (notStarted(paidClaimed)) {
                    this.showMessage(what + "\n" + (LanguageText.pick("A temporada ainda não começou.", "The season has not started yet.")));
                } else if (premium && !paidClaimed.premium) {
                    // Confirming leads to the VIP shop tab through onBuyVipClicked.
                    this.showConfirm(
                            what + "\n" + (LanguageText.pick("Prêmio PREMIUM do nível ", "PREMIUM reward of level ")) + isPremium + ".\n" + (LanguageText.pick("Comprando o " + PlayerState.vipName(paidClaimed.premiumVip) + ", o premium desta temporada fica liberado de vez (mesmo depois que o VIP acabar), com os prêmios dos níveis que você já alcançou. Ver o " + PlayerState.vipName(paidClaimed.premiumVip) + " na loja?", "Buying " + PlayerState.vipName(paidClaimed.premiumVip) + " unlocks this season's premium for good (even after the VIP ends), including the levels you already reached. See " + PlayerState.vipName(paidClaimed.premiumVip) + " in the shop?")),
                            this::onBuyVipClicked
                    );
                } else if (isPremium > unlockedLevels(paidClaimed)) {
                    this.showMessage(what + "\n" + (LanguageText.pick("Chegue ao nível " + isPremium + " do passe para receber.", "Reach pass level " + isPremium + " to claim it.")));
                } else {
                    this.sendClaimRequest(isPremium, premium, false);
                }
            } else {
                this.showRewardPopup(paidClaimed, gift, d, isPremium, premium, claimed);
            }
        }
    }
    /**
     * Opens the detail popup for one gift with a model preview and, when something can be done, a
     * single action button; hidePopup runs first so any previous viewer is disposed.
     */
    private void showRewardPopup(AccountNetwork.PassState pass, AccountNetwork.Gift gift, LoginData data, int level, boolean premium, boolean claimed) {
        this.hidePopup();

        Widget p = this.openPopup(new String[]{"Option/BG", "Option/Popup"});
        // The second child is used as the panel, matching the order passed to openPopup.
        Widget panel=p.children.get(1);
        panel.setChildText("Title", (data.subtitle == null ? "" : data.subtitle.toUpperCase()));
        // Stored so renderPopup can notice when the popup is removed by any path.
        this.levelBadge = p;
        setAction(addWidget("Option/Close", panel), () -> {
           this.playSound("sfx_menu_back_popup");
           this.closePopup(p, null);
           this.hidePopup();
        });
        // Viewer area is 380x356; the drag hint sits at y 330 inside it, and renderPopup trims 24
        // px from the bottom so the model does not cover the hint.
        levelLabel =addPassRect(panel, "000000", 45,16.0f, 40.0f, 380.0f, 356.0f);
        String fb="9b9b9b";
        String left=(LanguageText.pick("Arraste para girar", "Drag to rotate"));
        if(!TouchControls.enabled) left=(LanguageText.pick("Arraste com o mouse para girar", "Drag with the mouse to rotate"));
        addPassText(levelLabel, "Arial", fb, 0.0f, 330.0f, 380.0f, 22.0f, left, 0.7f, "Center");

        this.mapScroller = new GunViewer();

        // For kind 3 the item string is parsed as a character id, and Integer.parseInt throws on
        // non-numeric text; a null result falls back to the player's own character, holding the
        // local profile's weapon.
        if (gift.kind == 3) {
            Character c = Character.getByIdOrDefault(Integer.parseInt(gift.item));
            this.mapScroller.setModel(c != null ? c : Character.getByIdOrDefault(PlayerState.character));
            this.mapScroller.setWeapon(getLocalProfile());
        } else {
            this.mapScroller.setModel(Character.getByIdOrDefault(PlayerState.character));
            // Other kinds show the player's character holding the gift's item, or the local
            // profile when describeGift found no item.
            this.mapScroller.setWeapon(data.item != null ? data.item : getLocalProfile());
        }
        String cc = (gift.rarity > 0 ? BoxRegistry.getRarityColor(gift.rarity) : (premium ? "c9a24a" : "9b9b9b"));
        addPassText(panel, "Roboto", "ffffff", 412.0f, 50.0f, 260.0f, 34.0f, (data.subtitle == null ? "" : data.subtitle.toUpperCase()), 0.9f, "Left").forceWrap = true;
        addPassText(panel, "ArialBold", cc, 412.0f, 88.0f, 260.0f, 22.0f, (data.detail.isEmpty() ? (LanguageText.pick("PERMANENTE", "PERMANENT")) : data.detail), 0.8f, "Left");
        addPassText(panel, "Arial", "ffffff", 412.0f, 116.0f, 260.0f, 22.0f, (LanguageText.pick("Nível ", "Level ")) + level + "  -  " + (premium ? "PREMIUM" : (LanguageText.pick("GRÁTIS", "FREE"))), 0.8f, "Left");
        Runnable action=null;
        String buttonText=null;
        String text;
        // Same precedence as onRewardClicked; only the premium-locked and claimable cases set a
        // button label and action.
        if(claimed){
            text=(LanguageText.pick("Você já recebeu este prêmio.", "You already claimed this reward."));
        }else if (notStarted(pass)) {
            text=(LanguageText.pick("A temporada ainda não começou.", "The season has not started yet."));
        } else if (premium && !pass.premium) {// Premium reward locked
            text=(LanguageText.pick("Prêmio PREMIUM: libere com o ", "PREMIUM reward: unlock it with ")) + PlayerState.vipName(pass.premiumVip) + ".";
            buttonText=(LanguageText.pick("VER O ", "SEE ")) + PlayerState.vipName(pass.premiumVip);
            action=this::onBuyVipClicked;
        } else if (level > unlockedLevels(pass)) {// Locked because level hasn't been reached yet
            text=(LanguageText.pick("Chegue ao nível " + level + " do passe para receber.", "Reach pass level " + level + " to claim it."));
        } else {// Claimable!
            text=(LanguageText.pick("Pronto para receber!", "Ready to claim!"));
            buttonText=(LanguageText.pick("RESGATAR", "CLAIM"));
            action=()->sendClaimRequest(level, premium, false);
        }
        // Any icon text is placed above the status line with a blank line between.
        if (data.icon != null) {
            text=data.icon + "\n\n" + text;
        }
        addPassText(panel, "Arial", "c9c9c9", 412.0f,150.0f, 260.0f, 120.0f, text, 0.8f, "Left").fitToBox=true;
        // The button closes the popup and disposes the viewer before running the action, so the
        // shop switch or wait popup starts after cleanup.
        if (action != null) {
            final Runnable onClick = action;
            Widget btn = addPassRect(panel, (premium && !pass.premium ? "f47513" : "2e8b1e"), 100, 412.0f, 330.0f, 260.0f, 40.0f);
            btn = setAction(btn, () -> {
                this.closePopup(p, null);
                this.hidePopup();
                onClick.run();
            });
            addPassText(btn, "ArialBold", "ffffff", 0.0f, 0.0f, 260.0f, 40.0f, buttonText, 0.85f, "Center").forceWrap = true;
        }
    }
    /**
     * Releases the viewer and clears every popup reference together; the null check lets it run
     * when no popup is open.
     */
    private void hidePopup() {
        if (this.mapScroller != null) {
            this.mapScroller.dispose();
        }
        this.mapScroller = null;
        this.levelLabel = null;
        this.levelBadge=null;
        this.dirtyLayout = false;

    }

    /**
     * Called per frame; does nothing without an open popup and cleans up once the popup root has
     * been detached, so a popup closed by other code does not keep its viewer.
     */
    private void renderPopup() {
        if (this.mapScroller == null || this.levelLabel == null) return;
        if (this.levelBadge.parent == null) {
            this.hidePopup();
            return;
        }
        Gdx.gl.glClear(256);
        int pad=24;
        this.mapScroller.renderInRect(renderer, levelLabel.posX, levelLabel.posY, levelLabel.width, levelLabel.height-pad);
    }

    /**
     * Returns 3 when there is no pass or its season is 0, otherwise premiumVip clamped to 0..3;
     * for example 5 gives 3 and -1 gives 0.
     */
    private int getVipTier() {
        AccountNetwork.PassState pass = this.passState();
        return pass == null || pass.season == 0 ? 3 : MathUtils.clamp(pass.premiumVip, 0, 3);
    }

    /**
     * Switches the shop to the VIP tab with the pass's tier preselected; unlike getVipTier, season
     * 0 is not treated specially here.
     */
    private void onBuyVipClicked() {
        AccountNetwork.PassState pass = this.passState();
        this.shopTab = ShopTab.VIP;
        this.selectedVipCategory = pass == null ? 3 : MathUtils.clamp(pass.premiumVip, 0, 3);
        this.selectedItem = null;
        this.toggleTab();
    }
    /**
     * Rejects a pending request, a missing pass or a non-positive price, then checks login and
     * local cash before asking for confirmation.
     */
    private void onCompletePassClicked(AccountNetwork.PassState state) {
        if (this.claimPending3 || state == null || state.completePrice <= 0) return;
        if (App.accountClient == null || !App.accountClient.loggedIn()) {
            this.showConnectFailure();
            return;
        }
        if (PlayerState.cash < state.completePrice) {
            this.showMessage((LanguageText.pick("Cash insuficiente: completar o passe custa " + formatCoins(state.completePrice) + " cash.", "Not enough cash: completing the pass costs " + formatCoins(state.completePrice) + " cash.")));
            return;
        }
        // Season and price are captured now so the packet carries the values shown in the confirm
        // text even if the pass state changes meanwhile.
        final int season = state.season;
        final int price = state.completePrice;
        this.showConfirm(buildCompleteMessage(state), () -> {
            // Re-checked because time passes between showing the confirm and the player accepting
            // it.
            if (this.claimPending3 || App.accountClient == null || !App.accountClient.loggedIn()) return;
            AccountNetwork.CompletePass pkt = new AccountNetwork.CompletePass();
            pkt.season = season;
            pkt.price = price;
            this.claimPending3 = true;
            App.accountClient.send(pkt);
            this.showWaitPopup((LanguageText.pick("Completando...", "Completing...")));
        });
    }

    /**
     * The target level is freeCount, the last level; the text differs because a non-premium player
     * also unlocks the premium track.
     */
    private static String buildCompleteMessage(AccountNetwork.PassState state) {
        int reach = freeCount(state);
        String body;
        if (state.premium) {
            body = (LanguageText.pick("Você vai direto ao nível " + reach + " (faltam " + state.completeLevels + ") e recebe todos os prêmios que faltam.", "You jump to level " + reach + " (" + state.completeLevels + " to go) and get every reward left."));
        } else {
            body = (LanguageText.pick("Você vai ao nível " + reach + " e libera o PREMIUM desta temporada: recebe todos os prêmios grátis e premium.", "You jump to level " + reach + " and unlock this season's PREMIUM: you get every free and premium reward."));
        }
        return (LanguageText.pick("COMPLETAR O PASSE por " + formatCoins(state.completePrice) + " cash?\n", "COMPLETE THE PASS for " + formatCoins(state.completePrice) + " cash?\n")) + body;
    }

    /**
     * Sends one ClaimPass for a level and track, or with takeAll set, for the packet's all flag;
     * the pending flag is set before sending so repeated taps send nothing more.
     */
    private void sendClaimRequest(int level, boolean premium, boolean takeAll) {
        AccountNetwork.PassState state = this.passState();
        if (this.claimPending3 || state == null) return;
        if (App.accountClient == null || !App.accountClient.loggedIn()) {
            this.showConnectFailure();
            return;
        }
        AccountNetwork.ClaimPass pkt = new AccountNetwork.ClaimPass();
        pkt.season = state.season;
        pkt.level = level;
        pkt.paid = premium;
        pkt.all = takeAll;
        this.claimPending3 = true;
        App.accountClient.send(pkt);
        this.showWaitPopup((LanguageText.pick("Recebendo...", "Collecting...")));
    }

    /**
     * Returns {title, description} for a mission id; the five built-in ids have inline texts,
     * where the <1> and <0> markers around the target go to a text widget whose palette
     * buildMissionPanel sets to colorGreen.
     */
    private static String[] getMissionText(String id, int target) {
        switch (id) {
            case "PlayMatch": {
                return new String[]{(LanguageText.pick("JOGADOR ASSÍDUO", "REGULAR")), (LanguageText.pick("Termine <1>" + target + "<0> partidas.", "Finish <1>" + target + "<0> matches."))};
            }
            case "PlayMinutes": {
                return new String[]{(LanguageText.pick("TEMPO DE JOGO", "PLAY TIME")), (LanguageText.pick("Jogue <1>" + target + "<0> minutos em partidas.", "Play <1>" + target + "<0> minutes in matches."))};
            }
            case "BombAction": {
                return new String[]{(LanguageText.pick("ESPECIALISTA EM BOMBA", "BOMB EXPERT")), (LanguageText.pick("Plante ou desarme a bomba <1>" + target + "<0> vezes.", "Plant or defuse the bomb <1>" + target + "<0> times."))};
            }
            case "CollectStars": {
                return new String[]{(LanguageText.pick("CAÇADOR DE ESTRELAS", "STAR HUNTER")), (LanguageText.pick("Pegue <1>" + target + "<0> estrelas no chão das partidas.", "Pick up <1>" + target + "<0> stars in matches."))};
            }
            case "DailyQuest": {
                return new String[]{(LanguageText.pick("DEDICADO", "DEDICATED")), (LanguageText.pick("Receba <1>" + target + "<0> missões diárias.", "Claim <1>" + target + "<0> daily quests."))};
            }
        }
        // Any other id falls back to achievement strings: the title is translated, and the
        // description is formatted with the target unless it is empty.
        String[] ach = MainMenuScreen.achievementStrings(id);
        return new String[]{Texts.translate(ach[0]), ach[1].isEmpty() ? "" : Texts.format(ach[1], target)};
    }
    /**
     * Builds the point guide line, then a scrolling list at y 152 with weekly missions first and
     * season missions second; a heading is skipped when its group has no missions.
     */
    private void buildMissionPanel(Widget form, AccountNetwork.PassState pass) {
        String guide=(LanguageText.pick("Como ganhar pontos (PP): partida ", "How to earn points (PP): match ")) + "+" + pass.matchPoints + (LanguageText.pick("   |   vitória ", "   |   win ")) + "+" + pass.winPoints + "   |   MVP +" + pass.mvpPoints + (LanguageText.pick("   |   abate ", "   |   kill ")) + "+" + pass.killPoints + (LanguageText.pick("   |   missão diária ", "   |   daily quest ")) + "+" + pass.questPoints + (LanguageText.pick("   |   missões abaixo", "   |   missions below"));
        addPassText(form, "Arial", "c8c8c8", 4.0f, 128.0f, 856.0f, 20.0f, guide, 0.72f, "Left");
        Widget scroll = form.addChild(new Widget(makeDescriptor("Missions", new String[]{"width", "860", "height", "248"})));
        scroll.setOffset(0.0f, 152.0f);
        int missionCount = pass.missionTypes == null ? 0 : pass.missionTypes.length;
        if (missionCount == 0) {
            this.showEmptyMessage(scroll, (LanguageText.pick("Nenhuma missão nesta temporada.", "No missions this season.")));
            return;
        }
        // Rows are stacked downward at 30 px per heading and 50 px per row; with 2 weekly and 1
        // season mission, the headings land at 0 and 130 and the rows at 30, 80 and 160.
        this.cardScroll = new FlickScroller(scroll, 0.0f);
        float y = 0.0f;
        for (int part = 0; part < 2; ++part) {
            boolean weekly = part == 0;
            boolean any = false;
            for (int i = 0; i < missionCount; ++i) {
                // Part 0 = weekly, part 1 = season
                any |= pass.missionWeekly[i] == weekly;
            }
            if (!any) continue;
            Widget heading = new Widget(makeDescriptor("Header", new String[]{"width", "860", "height", "28"}));
            scroll.addChild(heading);
            addPassText(heading, "ArialBold", "ff9000", 8.0f, 0.0f, 500.0f, 28.0f, weekly ? (LanguageText.pick("MISSÕES DA SEMANA", "WEEKLY MISSIONS")) : (LanguageText.pick("MISSÕES DA TEMPORADA", "SEASON MISSIONS")), 0.85f, "Left");
            if (weekly) {
                // Only the weekly heading gets a right-aligned countdown label, filled by
                // updateLabels from the seeded seconds.
                this.bottomPanel = addPassText(heading, "Arial", "9b9b9b", 450.0f, 0.0f, 400.0f, 28.0f, "", 0.75f, "Right");
                this.pulse = pass.weekSecondsLeft;
                this.updateLabels(pass);
            }
            this.cardScroll.addChild(heading, 0.0f, y, 28.0f);
            y += 30.0f;
            for (int slot = 0; slot < missionCount; ++slot) {
                if (pass.missionWeekly[slot] != weekly) continue;
                Widget row = new Widget(makeDescriptor("Row", new String[]{"width", "860", "height", "48"}));
                scroll.addChild(row);
                boolean done = pass.missionDone[slot];
                addPassRect(row, (done ? "1d3d12" : "000000"), (done ? 80 : 48), 0.0f, 0.0f, 860.0f, 46.0f);
                String[] txt =getMissionText(pass.missionTypes[slot], pass.missionTargets[slot]);
                addPassText(row, "ArialBold", "ffffff", 14.0f, 3.0f, 430.0f, 22.0f, txt[0], 0.82f, "Left");
                addPassText(row, "Arial", "9b9b9b", 14.0f, 23.0f, 430.0f, 20.0f, txt[1], 0.75f, "Left").palette=colorGreen;
                // Progress is clamped to 1 and is 0 when the target is not positive; 3 of 4 sets
                // the fill's scale to 0.75.
                float ratio =(pass.missionTargets[slot] <= 0 ? 0.0f : Math.min(1.0f, (float)pass.missionProgress[slot] / pass.missionTargets[slot]));
                float barW = 220.0f;
                Widget track = addPassRect(row, "1a1c1f", 100, 460.0f, 19.0f, barW, 10.0f);
                Widget fill = addPassRect(track, (done ? "41ec1a" : "ff9000"), 100, 0.0f, 0.0f, barW, 10.0f);
                fill.scale = ratio;
                addPassText(row, "ArialBold", (done ? "41ec1a" : "ffffff"), 688.0f, 9.0f, 70.0f, 28.0f, pass.missionProgress[slot] + "/" + pass.missionTargets[slot], 0.78f, "Left");
                addPassText(row, "ArialBold", (done ? "41ec1a" : "ffc83d"), 750.0f, 9.0f, 100.0f, 28.0f, (done ? (LanguageText.pick("FEITA", "DONE")) : "+" + MainMenuScreen.formatCoins(pass.missionPoints[slot]) + " PP"), 0.8f, "Right");
                if (done) {
                    row.alpha = 0.75f;
                }
                this.cardScroll.addChild(row, 0.0f, y, 48.0f);
                y += 50.0f;
            }
        }
        // Applied once after all children are added so the initial scroll position covers the full
        // list.
        this.cardScroll.applyPosition();
    }

    /**
     * Draws a diamond marker centred on the widget, turning its top-down position into batch
     * coordinates by subtracting from worldHeight; premium passes use a different colour.
     */
    private void drawGlow(UiViewport ui, Widget centerAt, float opacity) {
        SpriteBatch sb = ui.batch;
        float cx = centerAt.posX + centerAt.width / 2.0f;
        float cy = ui.worldHeight - (centerAt.posY + centerAt.height / 2.0f);
        AccountNetwork.PassState state = this.passState();

        Color c = (state != null && state.premium ? MainMenuScreen.highlightColor : MainMenuScreen.COLOR_HIGHLIGHT);

        // With glowScale 1 the marker is 59 px, the outer glow 70.8 px and the inner fill 53 px.
        float scaleFactor = 1.0f + 0.18f * this.glowScale;
        float size = 50.0f * scaleFactor;
        // Outer glow: two counter-rotating diamonds
        float glowSize = size * 1.2f;
        // Outer alpha swings between 0.08 and 0.28 of opacity at 3 radians per second, while the
        // two diamonds turn from 45 degrees at +25 and -18 degrees per second.
        sb.setColor(c.r, c.g, c.b, (0.18f + 0.1f * MathUtils.sin(this.animTime * 3.0f)) * opacity);
        sb.draw(ui.whiteRegion, cx - glowSize / 2.0f, cy - glowSize / 2.0f, glowSize / 2.0f, glowSize / 2.0f, glowSize, glowSize, 1.0f, 1.0f, 45.0f + this.animTime * 25.0f);
        sb.draw(ui.whiteRegion, cx - glowSize / 2.0f, cy - glowSize / 2.0f, glowSize / 2.0f, glowSize / 2.0f, glowSize, glowSize, 1.0f, 1.0f, 45.0f - this.animTime * 18.0f);
        sb.setColor(c.r, c.g, c.b, opacity);
        sb.draw(ui.whiteRegion, cx - size / 2.0f, cy - size / 2.0f, size / 2.0f, size / 2.0f, size, size, 1.0f, 1.0f, 45.0f);
        float innerSize = size - 6.0f;
        // A dark diamond 6 px smaller is drawn over the solid one, leaving a 3 px coloured rim.
        sb.setColor(0.1f, 0.11f, 0.12f, opacity);
        sb.draw(ui.whiteRegion, cx - innerSize / 2.0f, cy - innerSize / 2.0f, innerSize / 2.0f, innerSize / 2.0f, innerSize, innerSize, 1.0f, 1.0f, 45.0f);
        if (this.detailActor != null) {
            // The marker's text shrinks to 0.9 once the displayed level reaches the last level,
            // and it follows the same scale factor as the glow.
            this.detailActor.wrapScale = (this.displayedLevel >= freeCount(state) ? 0.9f : 1.0f) * scaleFactor;
        }
    }
}
