/*
 * Builds and drives the main menu's tabs; the code shown here covers the daily quests and the
 * battle pass. A quest claim goes out through claimQuest and sets claimPending. Each frame,
 * updateQuests counts down the reset timer, collects the claim result, and rebuilds the quest tab
 * when the client's quest version changes. The pass tab is built by rebuildPass from the PassState
 * held in App.accountClient.pass. It first clears every node field it owns, then builds the
 * header, the tabs and either the mission panel or the reward track. Static helpers turn points
 * into levels, claimable counts and scroll offsets.
 */
package unnamed;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.GameClient;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Main menu screen. */
public class MainMenuScreen extends BaseScreen {
    /**
     * currentTab holds one of these; updateQuests checks it against QUESTS, and openPass switches
     * to PASS.
     */
    private enum MenuTab {
        HOME,
        INVENTORY,
        SHOP,
        MULTIPLAYER,
        RANKING,
        QUESTS,
        CLAN,
        PASS
    }
    /**
     * Parent node that rebuildPass adds each new pass layout under.
     */
    private final UiNode root2;
    private static final int GRID_COLUMNS = 4;
    private MenuTab currentTab;
    /** Latest room list (may be empty). */
    private volatile AccountNetwork.RoomEntry[] roomEntries = new AccountNetwork.RoomEntry[0];
    private volatile boolean needsRefresh;
    private float roomPollTimer;
    private GameClient gameClient;
    private volatile String roomError;
    private volatile boolean roomBusy;
    private boolean roomJoined;
    private float roomTimer;

    /** A tween on a node. */
    private static class Tween2 {
        UiNode target;
        float startX, startY;
        Consumer<Float> onChange;
    }

    private UiNode overlayNode;
    private boolean dirty2;
    private boolean overlayVisible;
    private UiNode selectedNode;
    private float selectedTimer;
    private UiNode questTimerLabel;
    private ScrollPanel questScroller;

    /**
     * Starts at -1, so unless the client's questsVersion is also -1, the first updateQuests call
     * that has a client sees a mismatch and runs syncQuests.
     */
    private int questsVersionSeen = -1;
    /** Seconds until the quests reset. */
    private float questResetSeconds;
    /**
     * Set by claimQuest just before sending and cleared when updateQuests receives a result; while
     * it is true, further claims return early.
     */
    private boolean claimPending;
    /**
     * passButton, buyPassButton and passInfoButton are the menu buttons that refreshPassButtons
     * relabels and shows or hides; each may be null, and the method checks before use.
     */
    private UiNode passButton;
    private UiNode buyPassButton;
    private UiNode passInfoButton;
    /**
     * This field and the node fields below it are nulled at the start of every rebuildPass and
     * only filled again if the build gets past its early returns.
     */
    private UiNode trackNode;
    private UiNode badgeLabel;
    private UiNode rightInfoLabel;
    private UiNode leftInfoLabel;
    private UiNode countdownLabel;
    private UiNode showcaseIcon;
    private UiNode showcaseTitle;
    private UiNode showcaseDetail;
    private UiNode showcaseSubtitle;
    private UiNode showcaseDots;
    private UiNode progressNode;
    private UiNode glowImage;

    private static final class MarqueeItem {
        UiNode node;
        float x;
        float y;
        float duration = 1.5F;
    }

    private final Array<MarqueeItem> marqueeItems = new Array<>();

    /**
     * Defaults to the "Consumer01" icon and an empty note; the other fields start null or false.
     */
    private static final class ShopItem {
        String iconName = "Consumer01";
        String title;
        String description;
        String note = "";
        ItemDef item;
        boolean owned;
        String tag;
    }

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

    private static final class RewardInfo {
        String iconName;
        String title;
        String description;
        String note;
        ItemDef item;
    }
    /**
     * Colours are written as six hex digits without '#', the same form passed as "color" to
     * makeDescriptor.
     */
    static final String PURPLE_HEX = "c58bff";
    static final String GOLD_HEX = "d4a017";

    /** Adds the "XP +n" box to a quest card; green when highlighted. */
    private void addQuestXp(UiNode parent, int xp, boolean highlight) {
        // Descriptors take their attributes as a flat array of key/value pairs. The box is 120x75,
        // pinned to the parent's top-right corner and inset 176 from the right.
        UiDescriptor box = makeDescriptor("QuestXp",
                new String[]{"width", "120", "height", "75", "alignX", "Right", "alignY", "Top", "paddingX", "176",
                "paddingY", "5"});
        box.children.add(makeDescriptor("Info",
                new String[]{"type", "Text", "value", "XP", "width", "120", "height", "30", "alignX", "Left", "alignY",
                "Top", "paddingY", "10", "font", "Arial", "textAlignX", "Center", "textAlignY", "Middle", "color",
                "9b9b9b"}));
        // Sits 25 units below the "XP" caption (paddingY 35 vs 10), showing "+" followed by
        // formatCoins(xp).
        box.children.add(makeDescriptor("Value",
                new String[]{"type", "Text", "value", "+" + formatCoins(xp), "width", "120", "height", "30", "alignX", "Left",
                "alignY", "Top", "paddingY", "35", "font", "ArialBold", "textAlignX", "Center", "textAlignY", "Middle",
                "color", highlight ? "41ec1a" : "4fc3f7"}));
        parent.addChild(new UiNode(box));
    }

    /** 2 = already claimed, 0 = ready to claim, 1 = in progress. */
    private static int questStatus(AccountNetwork.QuestState state, int index) {
        // The claimed flag is checked before progress, so a claimed quest reports 2 even when its
        // progress is still at or above target. For example, progress 5 of 5 unclaimed gives 0,
        // and 3 of 5 gives 1. index must be valid for all three arrays.
        return state.claimed[index] ? 2 : state.progress[index] >= state.targets[index] ? 0 : 1;
    }

    /**
     * Does nothing until the quest tab has created its timer label.
     */
    private void updateQuestTimerLabel() {
        if (questTimerLabel == null) {
            return;
        }
        // Negatives clamp to zero and fractions are dropped. For example, 3725.8 s becomes 3725,
        // which reads 3725/3600 = 1, 3725/60 % 60 = 2, 3725 % 60 = 5, giving "01:02:05".
        int seconds = Math.max(0, (int) questResetSeconds);
        questTimerLabel.text = String.format("%02d:%02d:%02d", Integer.valueOf(seconds / 3600),
                Integer.valueOf(seconds / 60 % 60), Integer.valueOf(seconds % 60));
    }

    private void claimQuest(String type) {
        AccountNetwork.QuestState state = questState();
        // Only one claim may be in flight, and nothing can be claimed before quest state has
        // arrived.
        if (claimPending || state == null) {
            return;
        }
        if (App.accountClient != null && App.accountClient.loggedIn()) {
            AccountNetwork.ClaimQuest quest = new AccountNetwork.ClaimQuest();
            quest.type = type;
            // The request carries the day from the client's current quest state, alongside the
            // quest type.
            quest.day = state.day;
            // The flag is raised before the send, so repeated taps during the round trip are
            // ignored by the guard above.
            claimPending = true;
            App.accountClient.send(quest);
            showLoading(Localizer2.pick("Recebendo...", "Collecting..."));
            return;
        }
        // Reached only when there is no logged-in account client.
        promptLogin();
    }

    private void updateQuests(float delta) {
        if (questScroller != null) {
            questScroller.update(delta);
        }
        // Counts down only while the label exists and time remains. Once the value reaches zero it
        // stops decreasing, so onQuestResetElapsed runs once each time questResetSeconds is set
        // positive.
        if (questTimerLabel != null && questResetSeconds > 0.0F) {
            questResetSeconds -= delta;
            updateQuestTimerLabel();
            if (questResetSeconds <= 0.0F) {
                onQuestResetElapsed();
            }
        }
        if (App.accountClient == null) {
            return;
        }
        // Any non-null result ends the pending claim and the loading overlay, whether it succeeded
        // or not.
        AccountNetwork.ClaimQuestResult result = App.accountClient.takeClaim();
        if (result != null) {
            claimPending = false;
            hideLoading();
            if (result.ok) {
                playSound("sfx_menu_cash_reward");
                refreshHeader();
                // The coins part is always shown; the XP part is appended only when result.xp is
                // positive, separated by two spaces.
                String text = "+" + formatCoins(result.coins) + " " + Localizer2.pick("moedas", "coins");
                if (result.xp > 0) {
                    text = text + "  +" + formatCoins(result.xp) + " XP";
                }
                App.notifier.show(Texts.get("TXT_REWARD"), text, Color.valueOf("41ec1a"));
                // A second notice appears only when the claim raised the player's level.
                if (result.levelAfter > result.levelBefore) {
                    App.notifier.show(Localizer2.pick("NOVO N\u00cdVEL", "LEVEL UP"),
                            Localizer2.pick("N\u00edvel ", "Level ") + result.levelAfter, Color.valueOf("ff9000"));
                }
            } else {
                showError(result.reason);
            }
        }
        // Runs every frame even without a claim result. When the quest tab is open, it is rebuilt
        // in place.
        if (questsVersionSeen != App.accountClient.questsVersion) {
            syncQuests();
            if (currentTab == MenuTab.QUESTS) {
                // Rebuild the open quest tab but keep its scroll position.
                float offset = questScroller == null ? 0.0F : questScroller.offset;
                refreshTab();
                // questScroller is read again after refreshTab because the rebuild may have
                // assigned a new panel. The saved offset is written onto whichever panel is
                // current and then applied.
                if (questScroller != null) {
                    questScroller.offset = offset;
                    questScroller.applyOffset();
                }
            }
        }
    }

    /**
     * One column node per pass level, added in level order by buildRewardTrack and cleared on each
     * rebuild.
     */
    private final Array<UiNode> rewardSlots = new Array<>();
    /**
     * Clickable pass buttons collected during rebuildPass: claim-all, complete, and the unlock
     * button when no complete button shares its row.
     */
    private final Array<UiNode> actionButtons = new Array<>();
    private ScrollPanel trackScroller;
    private ScrollPanel missionScroller;
    private boolean showMissions;
    private boolean dragActive;
    private boolean flingActive;
    private float levelAnimTime;
    private float scrollTime;
    /**
     * -1 means no pending scroll target. rebuildPass and the highlights click set a real offset
     * and reset scrollTime to 0.
     */
    private float scrollTarget = -1.0F;
    private float scrollOffset;
    private long lastTouchTime;
    /**
     * -1 marks the pass as not yet shown; openPass resets it so the next rebuildPass recomputes
     * the displayed level and scroll target.
     */
    private float displayLevel = -1.0F;
    private float dragStartX;
    private float countdown;
    private float badgePulse;
    private int selectedLevel = -1;
    /**
     * Static, so these values outlive a screen instance. cachedSeason is compared in rebuildPass
     * to detect a season change.
     */
    private static int cachedPoints;
    private static int cachedSeason;
    /**
     * 1-based levels shown in the highlights panel, indexed by cycleIndex modulo its size.
     */
    private final List<Integer> cycleSlots = new ArrayList<>();
    private int cycleIndex;
    private float cycleTimer;
    private float cycleFade;
    private static final float CYCLE_INTERVAL = 3.2F;
    private UiNode popupNode;
    private UiNode popupBody;
    private MenuPopup activePopup;
    private boolean popupClosing;
    private float popupTimer;

    /**
     * Null when there is no account client, or before the client has stored any pass state.
     */
    private AccountNetwork.PassState passState() { return App.accountClient == null ? null : App.accountClient.pass; }

    /**
     * Does nothing when logged out; rebuildPass then shows a no-connection message instead of
     * waiting.
     */
    private void requestPass() {
        if (App.accountClient != null && App.accountClient.loggedIn()) {
            App.accountClient.send(new AccountNetwork.GetPass());
        }
    }

    /** Levels offered this season. */
    private static int freeCount(AccountNetwork.PassState st) {
        // The length of the free array defines how many levels the season has; null state or a
        // null array gives 0.
        return st == null || st.free == null ? 0 : st.free.length;
    }

    /** Levels reached by the player (capped at what the season offers). */
    private static int unlockedLevels(AccountNetwork.PassState st) {
        // Uses integer division, capped at the level count. For example, 1250 points at 100 per
        // level gives 12; with 10 levels it gives 10. A non-positive pointsPerLevel returns 0
        // before any division.
        return st == null || st.pointsPerLevel <= 0 ? 0
                : Math.min(freeCount(st), st.points / st.pointsPerLevel);
    }

    /**
     * Each unclaimed free reward counts once, and each unclaimed premium reward counts once more
     * if the player owns premium. For example, with 3 levels reached, level 1's free reward
     * claimed and 3 premium rewards waiting, the count is 2 + 3 = 5.
     */
    private static int claimableCount(AccountNetwork.PassState st) {
        int n = 0;
        int unlocked = unlockedLevels(st);
        // unlockedLevels already tolerates null; this check guards the array access and notStarted
        // below.
        if (st == null || notStarted(st)) return 0;
        for (int i = 0; i < unlocked; i++) {
            if (st.free[i] != null && !st.freeClaimed[i]) n++;
            if (st.premium && st.paid[i] != null && !st.paidClaimed[i]) n++;
        }
        return n;
    }

    /**
     * True only for an inactive season that still has time before it starts; st must be non-null.
     */
    private static boolean notStarted(AccountNetwork.PassState st) {
        return !st.active && st.secondsToStart > 0;
    }

    private void refreshPassButtons() {
        if (passButton == null) return;
        int claim = claimableCount(passState());
        // The claimable count is appended in parentheses, and the notification child is shown,
        // only when it is above zero.
        passButton.setChildText("Text", Localizer2.pick("PASSE", "PASS") + (claim > 0 ? " (" + claim + ")" : ""));
        passButton.findChild("Notification").visible = claim > 0;
        if (buyPassButton != null) {
            AccountNetwork.PassState st = passState();
            // The buy button shows only during an active, started season that the player hasn't
            // bought; the info button takes its place otherwise. With no state, the VIP name falls
            // back to index 3.
            buyPassButton.visible = st != null && st.season > 0 && st.active && !st.premium && !notStarted(st);
            if (passInfoButton != null) passInfoButton.visible = !buyPassButton.visible;
            String vip = GameState.vipName(st == null ? 3 : st.premiumVip);
            buyPassButton.setChildText("Text", Localizer2.pick("COMPRAR PASSE " + vip + "  >",
                    "GET THE " + vip + " PASS  >"));
        }
    }

    private void openPass() {
        // These resets make the following rebuildPass behave like a first open: new displayed
        // level, new scroll target, highlights starting from the first slot.
        displayLevel = -1f; levelAnimTime = 0f; scrollTarget = -1f; scrollTime = 0f;
        cycleIndex = 0; cycleTimer = 0f;
        // The missions tab opens first only when the game's start screen name is exactly
        // "passmissions".
        showMissions = "passmissions".equals(MainGame.startScreenName);
        requestPass();
        showTab(MenuTab.PASS);
    }

    /**
     * Offset, text and font scale are set after the node is built, and the node is returned so
     * callers can chain settings such as forceWrap.
     */
    private UiNode addPassText(UiNode parent, String font, String color, float x, float y,
                        float w, float h, String text, float fs, String align) {
        UiNode n = parent.addChild(new UiNode(makeDescriptor("T", new String[]{"type", "Text", "font", font,
                "color", color, "width", String.valueOf(w), "height", String.valueOf(h),
                "textAlignX", align, "textAlignY", "Middle"})));
        n.setOffset(x, y); n.text = text; n.fontScale = fs; return n;
    }

    /**
     * alpha becomes the descriptor's "opacity". Callers pass values from 0 to 100, with 0 for
     * invisible hit boxes and 100 for solid fills.
     */
    private UiNode addPassRect(UiNode parent, String hex, int alpha, float x, float y, float w, float h) {
        UiNode n = parent.addChild(new UiNode(makeDescriptor("R", new String[]{"type", "Rect", "color", hex,
                "opacity", String.valueOf(alpha), "width", String.valueOf(w), "height", String.valueOf(h)})));
        n.setOffset(x, y); return n;
    }

    /** Builds (or fully rebuilds) the pass screen for the current server state. */
    private void rebuildPass() {
        rewardSlots.clear(); actionButtons.clear();
        glowImage = null; progressNode = null; countdownLabel = null; leftInfoLabel = null; rightInfoLabel = null; badgeLabel = null;
        trackNode = null; marqueeItems.clear(); showcaseDots = null; showcaseSubtitle = null; showcaseDetail = null;
        showcaseTitle = null; showcaseIcon = null; trackScroller = null;

        UiNode root = root2.addChild(new UiNode(makeDescriptor("Pass", new String[]{"width", "860", "height", "400"})));
        AccountNetwork.PassState st = passState();
        boolean online = App.accountClient != null && App.accountClient.loggedIn();
        // With no state yet, it asks for it again and shows either a loading or a no-connection
        // message, depending on the login state.
        if (st == null) {
            requestPass();
            showEmptyMessage(root, online ? Localizer2.pick("Carregando...", "Loading...")
                    : Localizer2.pick("Sem conexão com o servidor.", "No connection to the server."));
            return;
        }
        // A season number of 0, or a season with no levels, gets only a message with no track or
        // header.
        if (st.season == 0 || freeCount(st) == 0) {
            showEmptyMessage(root, Localizer2.pick("Nenhuma temporada do passe agora. Volte em breve!",
                    "No battle pass season right now. Come back soon!"));
            return;
        }

        int unlocked = unlockedLevels(st);
        float level = progressLevel(st);
        // Example: progress level 12.5 of 30 gives a displayed level of 12. A completed pass at 30
        // of 30 gives 29, one below the end.
        if (displayLevel < 0f || cachedSeason != st.season) {
            // First open or new season: reset the displayed level and the scroll target.
            displayLevel = Math.max(0f, (float) Math.floor(level)
                    - (level >= freeCount(st) ? 1f : 0f));
            cachedSeason = st.season;
            scrollTarget = scrollPosition(st);
        }
        // Stored on every build, unlike cachedSeason, which only changes on a first open or a new
        // season.
        cachedPoints = st.points;

        // ===== Header bar =====
        UiNode header = addPassRect(root, "000000", 62, 0, 0, 860, 88);
        addPassRect(header, "ff9000", 100, 0, 86, 860, 2);
        addPassText(header, "ArialBold", "ff9000", 14, 6, 330, 20, Localizer2.pick("PASSE DE BATALHA", "BATTLE PASS"), 0.85f, "Left");
        addPassText(header, "Roboto", "ffffff", 14, 24, 330, 34, localizedText(st.name, st.nameEn), 0.9f, "Left")
                .forceWrap = true;
        addScrollingText(header, "c9c9c9", 14, 60, 330, 20, localizedText(st.theme, st.themeEn), 0.8f, "Left");

        // Season countdown
        glowImage = addPassRect(root, "e8452c", 100, 344, 96, 296, 26);
        addPassRect(glowImage, "3a0d0d", 100, 2, 2, 292, 22);
        countdownLabel = addPassText(glowImage, "ArialBold", "ffffff", 0, 0, 296, 26, "", 0.85f, "Center");
        countdownLabel.forceWrap = true;

        // Counts down to the season's end while it is active, otherwise to its start.
        countdown = st.active ? (float) st.secondsLeft : st.secondsToStart;
        updateLabels(st);

        // Badge
        UiNode badge = header.addChild(new UiNode(makeDescriptor("Badge", new String[]{"width", "76", "height", "76"})));
        badge.setOffset(372, 6);
        badge.painter = this::drawGlow;
        badgeLabel = addPassText(badge, "Roboto", "ffffff", 0, 18, 76, 40, "0", 1f, "Center");

        leftInfoLabel = addPassText(header, "ArialBold", "ffffff", 470, 6, 200, 22, "", 0.85f, "Left");
        rightInfoLabel = addPassText(header, "ArialBold", "ffc83d", 648, 6, 200, 22, "", 0.85f, "Right");

        // Progress bar backdrop
        addPassRect(header, "1a1c1f", 100, 470, 30, 378, 20).painter = this::drawProgressBar;

        // Premium unlock button, or the unlocked banner
        boolean completable = st.active && st.completePrice > 0;
        // With a complete button, the unlock banner is 186 wide (470 to 656) and the complete
        // button fills 662 to 848. Without one, the banner spans 378, ending at the same 848.
        float btnW = completable ? 186f : 378f;
        if (st.premium) {
            UiNode vpass = addPassRect(header, "ffc83d", 100, 470, 56, btnW, 24);
            addPassRect(vpass, "2b2416", 100, 2, 2, btnW - 4, 20);
            addPassText(vpass, "ArialBold", "ffc83d", 0, 0, btnW, 24,
                    completable ? Localizer2.pick("PREMIUM LIBERADO", "PREMIUM UNLOCKED")
                    : Localizer2.pick("PREMIUM LIBERADO NESTA TEMPORADA", "PREMIUM UNLOCKED THIS SEASON"),
                    0.85f, "Center").forceWrap = true;
        } else {
            UiNode vbtn = addClickArea(addPassRect(header, "f47513", 100, 470, 56, btnW, 24), this::onBuyVipClicked);
            vbtn.userData = "unlock";
            addPassText(vbtn, "ArialBold", "ffffff", 0, 0, btnW, 24,
                    completable ? Localizer2.pick("LIBERAR PREMIUM", "UNLOCK PREMIUM")
                    : Localizer2.pick("LIBERAR O PREMIUM COM O ", "UNLOCK PREMIUM WITH ") + GameState.vipName(st.premiumVip),
                    0.85f, "Center").forceWrap = true;
            // Only the wide variant is tracked; the narrow one sits beside the complete button,
            // which is tracked below.
            if (!completable) actionButtons.add(vbtn);
        }

        // Complete pass button
        if (completable) {
            UiNode cbtn = addClickArea(addPassRect(header, "2e8b1e", 100, 662, 56, 186, 24),
                    () -> onCompletePassClicked(st));
            cbtn.userData = "complete";
            addPassText(cbtn, "ArialBold", "ffffff", 0, 0, 186, 24,
                    Localizer2.pick("COMPLETAR: ", "COMPLETE: ") + formatCoins(st.completePrice) + " CASH",
                    0.85f, "Center").forceWrap = true;
            actionButtons.add(cbtn);
        }

        // ===== Tabs =====
        addTabButton(root, 0, Localizer2.pick("RECOMPENSAS", "REWARDS"), !showMissions, () -> {
            showMissions = false; refreshTab();
        });
        // Counts finished missions for a label such as "MISSIONS 2/5"; the count is omitted when
        // missionTypes is null.
        int ddone = 0;
        if (st.missionDone != null) for (boolean x : st.missionDone) if (x) ddone++;
        addTabButton(root, 166, Localizer2.pick("MISSÕES", "MISSIONS")
                + (st.missionTypes == null ? "" : " " + ddone + "/" + st.missionTypes.length), showMissions, () -> {
            showMissions = true; refreshTab();
        });

        // Claim all
        int claim = claimableCount(st);
        // Claim-all replaces the hint text. An inactive season with nothing to claim shows
        // neither.
        if (claim > 0) {
            UiNode all = addClickArea(addPassRect(root, "2e8b1e", 100, 650, 96, 210, 26),
                    () -> sendClaimRequest(0, false, true));
            addPassText(all, "ArialBold", "ffffff", 0, 0, 210, 26,
                    Localizer2.pick("RESGATAR TUDO (", "CLAIM ALL (") + claim + ")", 0.85f, "Center");
            actionButtons.add(all);
        } else if (st.active) {
            addScrollingText(root, "9b9b9b", 650, 96, 210, 26,
                    Localizer2.pick("Jogue partidas e complete missões para subir de nível",
                            "Play matches and complete missions to level up"), 0.75f, "Right");
        }

        // Only one body is built per rebuild; switching tabs calls refreshTab to build the other.
        if (showMissions) buildMissionPanel(root, st);
        else buildRewardTrack(root, st, unlocked);
        // Called once with zero delta after all nodes exist.
        updateLevel(0f);
    }

    /** The active tab gets a click area that does nothing. */
    private void addTabButton(UiNode parent, float x, String label, boolean active, Runnable onClick) {
        // Tabs are 160 wide; the second is placed at x 166, leaving a 6-unit gap.
        UiNode tab = addPassRect(parent, active ? "f47513" : "2a2e33", active ? 100 : 90, x, 96, 160, 26);
        addPassText(addClickArea(tab, active ? () -> {} : onClick), "ArialBold", active ? "ffffff" : "c8c8c8",
                0, 0, 160, 26, label, 0.85f, "Center");
    }

    /** Exact progress level (fractional points spill into the next level). */
    private static float progressLevel(AccountNetwork.PassState st) {
        // Float division keeps partial progress. For example, 1250 points at 100 per level gives
        // 12.5, capped at the level count.
        if (st == null || st.pointsPerLevel <= 0) return 0;
        return Math.min(freeCount(st), (float) st.points / st.pointsPerLevel);
    }

    /** Horizontal scroll that centres the first unclaimed reward, or the next level. */
    private float scrollPosition(AccountNetwork.PassState st) {
        // The target is a 1-based level. It defaults to the level after the last one reached,
        // capped at the level count; the first reached level with any unclaimed reward overrides
        // it.
        int unlocked = unlockedLevels(st);
        int target = Math.min(freeCount(st), unlocked + 1);
        for (int i = 0; i < unlocked; i++) {
            if ((st.free[i] != null && !st.freeClaimed[i])
                    || (st.premium && st.paid[i] != null && !st.paidClaimed[i])) { target = i + 1; break; }
        }
        // Column n starts at (n-1)*100, and its centre minus 289 (half the 578-wide track) centres
        // it. Level 10 gives 900 + 50 - 289 = 661, clamped to the scroll range.
        return MathUtils.clamp((target - 1) * 100.0F + 50.0F - 289f,
                0, maxScroll(st));
    }

    private static float maxScroll(AccountNetwork.PassState st) {
        // Total column width minus the visible 578. For example, 30 levels give 2422, and 5 or
        // fewer give 0 (no scrolling).
        return Math.max(0, freeCount(st) * 100.0F - 578f);
    }

    /** Builds the highlights panel, the row labels and the scrolling reward track. */
    private void buildRewardTrack(UiNode root, AccountNetwork.PassState st, int unlocked) {
        // Highlights panel: featured premium levels, otherwise the last three premium rewards.
        cycleSlots.clear();
        // Featured levels count only if they have a premium reward. Otherwise the fallback walks
        // back from the last level and inserts at the front, so up to three premium levels stay in
        // ascending order.
        for (int i = 0; i < freeCount(st); i++)
            if (st.featured != null && st.featured[i] && st.paid[i] != null) cycleSlots.add(i + 1);
        if (cycleSlots.isEmpty()) {
            for (int i = freeCount(st) - 1; i >= 0 && cycleSlots.size() < 3; i--)
                if (st.paid[i] != null) cycleSlots.add(0, i + 1);
        }
        // A click scrolls the track to the currently shown highlight, using the same centring
        // formula as scrollPosition.
        UiNode gift = addClickArea(addPassRect(root, "000000", 58, 0, 128, 202, 272), () -> {
            if (cycleSlots.isEmpty()) return;
            int lvl = cycleSlots.get(cycleIndex % cycleSlots.size());
            scrollTarget = MathUtils.clamp((lvl - 1) * 100.0F + 50.0F - 289f, 0, maxScroll(st));
            scrollTime = 0f;
        });
        addPassText(gift, "ArialBold", "ff9000", 0, 4, 202, 20, Localizer2.pick("DESTAQUES DA TEMPORADA", "SEASON HIGHLIGHTS"), 0.75f, "Center");
        UiNode rays = gift.addChild(new UiNode(makeDescriptor("Rays", new String[]{"width", "202", "height", "150"})));
        rays.setOffset(0, 30); rays.painter = this::drawGiftRays;
        showcaseIcon = gift.addChild(new UiNode(makeDescriptor("ShowIcon", new String[]{"width", "190", "height", "110"})));
        showcaseIcon.setOffset(6, 50);
        showcaseTitle = addPassText(gift, "Roboto", "ffffff", 6, 176, 190, 26, "", 0.7f, "Center");
        showcaseTitle.forceWrap = true;
        showcaseSubtitle = addPassText(gift, "ArialBold", "ffffff", 6, 202, 190, 18, "", 0.7f, "Center");
        showcaseDetail = addPassText(gift, "Arial", "c8c8c8", 6, 222, 190, 18, "", 0.72f, "Center");
        showcaseDots = gift.addChild(new UiNode(makeDescriptor("Dots", new String[]{"width", "202", "height", "14"})));
        showcaseDots.setOffset(0, 248);
        showcaseDots.painter = this::drawPageDots;
        showGiftPreview(st, false);

        // Track area: clipped, holds one column per level.
        trackNode = root.addChild(new UiNode(makeDescriptor("Track", new String[]{"width", String.valueOf(578f), "height", String.valueOf(272f)})));
        trackNode.setOffset(282, 128);
        trackNode.clip = true; trackNode.painter = this::drawLevelMarker;

        // The label strip spans x 212 to 278, just left of the track at 282.
        UiNode labels = root.addChild(new UiNode(makeDescriptor("Labels", new String[]{"width", "66", "height", String.valueOf(272f)})));
        labels.setOffset(212, 128);
        // Row labels: premium on top, free below.
        UiNode prem = addPassRect(labels, st.premium ? "ffc83d" : "6b5a2e", 100, 0, 30, 66, 116);
        addPassRect(prem, "2b2416", 100, 2, 2, 62, 112);
        addIcon(addPassRect(prem, "000000", 0, 2, 14, 62, 44), "MenuUI", st.premium ? "F_STAR" : "F_SHOP_LOCK", 34f, 34f);
        addPassText(prem, "ArialBold", "ffc83d", 2, 62, 62, 20, "PREMIUM", 0.62f, "Center");
        addPassText(prem, "Arial", "c8c8c8", 2, 82, 62, 18,
                st.premium ? Localizer2.pick("ATIVO", "ACTIVE") : GameState.vipName(st.premiumVip).replace("VIP ", ""), 0.66f, "Center");
        // Tapping the premium label opens the purchase flow only while premium is not owned.
        if (!st.premium) addClickArea(prem, this::onBuyVipClicked);

        UiNode free = addPassRect(labels, "9b9b9b", 100, 0, 152, 66, 116);
        addPassRect(free, "22262b", 100, 2, 2, 62, 112);
        addPassText(free, "ArialBold", "ffffff", 2, 40, 62, 20, Localizer2.pick("GRÁTIS", "FREE"), 0.7f, "Center");
        addPassText(free, "Arial", "c8c8c8", 2, 62, 62, 18, Localizer2.pick("todos", "everyone"), 0.66f, "Center");

        // One column per level: level number, premium reward, free reward.
        for (int i = 0; i < freeCount(st); i++) {
            int level = i + 1;
            UiNode col = trackNode.addChild(new UiNode(makeDescriptor("Col", new String[]{"width", String.valueOf(100.0F), "height", String.valueOf(272f)})));
            // level is 1-based, so level n counts as reached when at least n levels are unlocked.
            boolean reached = level <= unlocked;
            addPassText(addPassRect(col, reached ? "ff9000" : "3a3f45", 100, 30, 1, 40, 20),
                    "ArialBold", reached ? "ffffff" : "9b9b9b", 0, 0, 40, 20, String.valueOf(level), 0.8f, "Center");
            // Premium slot at y 30 and free slot at y 152. Both arrays are indexed by level; a
            // null entry is passed through as is.
            buildRewardSlot(col, 30, st.paid[i], true, level, st);
            buildRewardSlot(col, 152, st.free[i], false, level, st);
            rewardSlots.add(col);
        }
        // Called once, after every column has been added to rewardSlots.
        layoutRewardSlots();
    }
}
