/*
 * Builds the main menu screen's Lucky Spin window and supplies fixed demo season-pass and
 * daily-quest data. openSpinWindow creates the overlay and stores its parts in the label fields,
 * and refreshWheel clears and rebuilds the content from Session.account.wheel each time a tab or
 * the state changes. A spin starts in spin2, which sends a Spin request and raises the spinning
 * flags. Closing the window nulls the shared widget fields, which makes the refresh and timer
 * methods do nothing. The two static demo builders fill AccountNetwork state objects from parallel
 * arrays that share one index.
 */
package unnamed;
import com.bravobex.game.net.AccountNetwork;
import java.util.function.Consumer;

/**
 * Screen class; the wheel code keeps all of its UI and spin state in instance fields, so only one
 * spin window exists per screen.
 */
public class MainMenuScreen extends BaseScreen {

    // ---- estados (UI dos sub-conteudos) ----
    private enum MenuTab { HOME, INVENTORY, SHOP, MULTIPLAYER, RANKING, QUESTS, CLAN, PASS }
    private final Widget contentRoot;
    private static final int GROUP_SIZE = 4;

    private static class ValueTween {
        Widget node; float from, to; Consumer<Float> setter;
    }
    private boolean confirmed;
    private Widget root;
    private TextInput popupMode;
    private TextInput nextPopupMode;
    private String statusText = "";
    private String cashBalance = "";
    private float elapsed;
    private Runnable onClose;
    private boolean autoLoginTried;
    private Widget rootPanel;

    private static final class Tween {
        Widget node; float x, y; float speed = 1.5F;
    }
    private Widget wheelMenuButton;            // botao da roleta no menu (texto + aviso de giros)
    private Widget spinWindowRoot;                  // overlay da janela Lucky Spin
    /**
     * Holds the wheel dialog sprite built in openSpinWindow, which is the parent of the title bar,
     * close button and content, despite the field's name.
     */
    private Widget subtitleLabel;
    /**
     * Holds the "WheelContent" container that refreshWheel empties and refills; it is null while
     * the window is closed, and refreshWheel uses that to skip rebuilding.
     */
    private Widget footerLabel;
    /**
     * Holds the 160x110 focus sprite that positionWheelFocus moves over the current card.
     */
    private Widget valueLabel;
    /**
     * Holds the timer text in the title bar that updateWheelTimer rewrites.
     */
    private Widget hintLabel;

    /**
     * Display description of one gift. refreshWheel passes title and subtitle to buildItemSlot,
     * shows the gift's coin amount instead of detail when owned is true, and adds an orange corner
     * text only when itemId is non-empty.
     */
    private static final class LoginData {
        String title = "Consumer01";
        String subtitle;
        String detail;
        String itemId = "";
        Item item;
        boolean owned;
        String note;
    }

    private enum InventoryTab { INVENTORY, WEAPON, SKINS, CHARACTER, CONSUMER, VIP, BOXES, MARKET }

    private static final class ItemEntry {
        String key;
        String name;
        String detail;
        String extra;
        Item item;
    }
    static final String ACCENT_COLOR = "c58bff";
    static final String[] LABELS;

    // passe de temporada de demonstracao (dados fixos)
    private static AccountNetwork.PassState createDemoPassState(boolean premium) {
        // Every value below is fixed, so only the premium flag differs between calls.
        AccountNetwork.PassState state = new AccountNetwork.PassState();
        state.season = 1;
        state.name = "TEMPORADA 1: NATAL DE CHUMBO";
        state.nameEn = "SEASON 1: CHRISTMAS OF LEAD";
        state.theme = "O Papai Noel trocou o saco de presentes por um de balas";
        state.themeEn = "Santa swapped his bag of gifts for a bag of bullets";
        state.active = true;
        state.premium = premium;
        state.premiumVip = 3;
        state.secondsLeft = 2001600;
        state.weekSecondsLeft = 284400;
        state.pointsPerLevel = 1000;
        state.points = 7640;
        state.matchPoints = 60;
        state.winPoints = 40;
        state.mvpPoints = 40;
        state.killPoints = 5;
        state.questPoints = 50;
        // {tipo, item, dias ou quantidade, raridade}
        Object[][] rows = {{2, "p:9", 7, 2}, {7, null, 3, 0}, {0, null, 1000, 0}, {2, "M4A1 CAMO", 7, 2}, {8, null, 1, 0},
                {0, null, 1500, 0}, {6, "BOOTS_2", 7, 2}, {7, null, 5, 0}, {2, "MP5K CAMO", 7, 2},
                {2, "AWM CAMO", 15, 3}, {0, null, 2000, 0}, {6, "HELMET_2", 7, 2}, {8, null, 1, 0},
                {2, "DESERT EAGLE CAMO", 7, 2}, {3, "10", 15, 3}, {0, null, 2500, 0}, {6, "ARMOR_2", 7, 2},
                {7, null, 5, 0}, {2, "P90 CAMO", 15, 2}, {6, "SKATEBOARD", 15, 3}, {0, null, 3000, 0}, {8, null, 1, 0},
                {6, "GLOVES_2", 15, 2}, {7, null, 8, 0}, {2, "SCAR L CAMO", 30, 3}, {0, null, 3000, 0},
                {6, "BOOTS_3", 15, 3}, {8, null, 2, 0}, {2, "SPAS 12 CAMO", 30, 3}, {3, "13", 0, 4}, {0, null, 4000, 0},
                {6, "HELMET_3", 15, 3}, {7, null, 10, 0}, {2, "M4A1 CAMO", 30, 3}, {6, "ROCKGUITAR", 15, 4},
                {0, null, 5000, 0}, {6, "ARMOR_3", 15, 3}, {8, null, 2, 0}, {2, "P90 NASTY ANGEL", 3, 4},
                {2, "AK47 GONZO FISH", 5, 4}, {0, null, 5000, 0}, {6, "GLOVES_3", 30, 3}, {7, null, 15, 0},
                {8, null, 2, 0}, {2, "IMBEL IA2 MALIGNANT", 1, 4}, {0, null, 8000, 0}, {8, null, 2, 0},
                {2, "M4A1 CAMO", 30, 4}, {0, null, 10000, 0}, {2, "AK47 DEATH WING", 0, 5}};
        // All five per-row arrays share this length, so index i refers to the same row in free,
        // paid and both claimed and featured arrays.
        int length = rows.length;
        state.free = new AccountNetwork.Gift[length];
        state.paid = new AccountNetwork.Gift[length];
        state.freeClaimed = new boolean[length];
        state.paidClaimed = new boolean[length];
        state.featured = new boolean[length];
        for (int i = 0; i < length; i++) {
            AccountNetwork.Gift gift = new AccountNetwork.Gift();
            gift.kind = (Integer) rows[i][0];
            gift.item = (String) rows[i][1];
            // Kinds 2, 3 and 6 read the third column as days; every other kind reads it as an
            // amount.
            if (gift.kind != 2 && gift.kind != 3 && gift.kind != 6) {
                gift.amount = (Integer) rows[i][2];
            } else {
                // A "p:" prefix is removed from a kind-3 item when present; items without it are
                // kept as written.
                if (gift.kind == 3 && gift.item.startsWith("p:")) {
                    gift.item = gift.item.substring(2);
                }
                gift.days = (Integer) rows[i][2];
            }
            gift.rarity = (Integer) rows[i][3];
            state.paid[i] = gift;
            // Featured needs both rarity of at least 3 and a multiple-of-five position; for
            // example i=9 (AWM CAMO, rarity 3) is featured, while i=4 (rarity 0) is not.
            state.featured[i] = gift.rarity >= 3 && (i + 1) % 5 == 0;
            // Free gifts exist only at even indices and at every fifth index; all other entries of
            // state.free stay null.
            if (i % 2 == 0 || (i + 1) % 5 == 0) {
                AccountNetwork.Gift freeGift = new AccountNetwork.Gift();
                int column = i % 3;
                // Every fifth index gets kind 8, otherwise column 0 gets kind 0 and other columns
                // get kind 7. For example, i=0 gives kind 0 with 300, i=2 gives kind 7 with 2, i=6
                // gives kind 0 with 600, i=4 gives kind 8 with min(2,0)=0, and i=24 gives kind 8
                // with 1.
                freeGift.kind = (i + 1) % 5 == 0 ? 8 : column == 0 ? 0 : 7;
                freeGift.amount = freeGift.kind == 8 ? Math.min(2, i / 20) : freeGift.kind == 0 ? 300 + i * 50 : 2 + i / 10;
                state.free[i] = freeGift;
            }
        }
        // Marks the first three rows as claimed; a free row counts only if a free gift exists
        // there (i=0 and i=2 true, i=1 false), and paid rows follow premium.
        for (int i = 0; i < 3; i++) {
            state.freeClaimed[i] = state.free[i] != null;
            state.paidClaimed[i] = premium;
        }
        // Mission arrays are parallel: the type, target, progress and point values at one index
        // describe one mission.
        String[] types = {"PlayMatch", "WinPvP", "KillEnemy", "HeadShotEnemy", "BombAction", "CollectStars", "DailyQuest",
                "PlayMinutes", "KillEnemy", "MVP", "Rampage", "PlayMatch"};
        int[] targets = {15, 8, 100, 30, 5, 20, 15, 120, 1000, 25, 15, 100};
        int[] progress = {15, 3, 64, 30, 1, 7, 9, 85, 342, 6, 2, 31};
        int[] points = {1000, 1000, 1200, 1000, 800, 600, 1000, 1000, 5000, 4000, 3000, 4000};
        state.missionTypes = types;
        state.missionTargets = targets;
        state.missionProgress = progress;
        state.missionPoints = points;
        state.missionWeekly = new boolean[types.length];
        state.missionDone = new boolean[types.length];
        // The first eight missions are weekly; a mission is done once progress reaches target, so
        // index 0 (15 of 15) and index 3 (30 of 30) are done, and index 1 (3 of 8) is not.
        for (int i = 0; i < types.length; i++) {
            state.missionWeekly[i] = i < 8;
            state.missionDone[i] = progress[i] >= targets[i];
        }
        return state;
    }

    // missoes diarias de demonstracao (dados fixos)
    private static AccountNetwork.QuestState createDemoQuestState() {
        // All quest arrays are parallel with 20 entries each, one per type.
        AccountNetwork.QuestState state = new AccountNetwork.QuestState();
        state.types = new String[]{"KillEnemy", "HeadShotEnemy", "KillEnemyByRiffle", "KillEnemyBySMG",
                "KillEnemyBySniper", "KillEnemyByShotgun", "KillEnemyByMG", "KillEnemyByHandgun", "KillEnemyByMelee",
                "KillEnemyByGrenade", "Rampage", "WinPvP", "MVP", "CompleteFreeMatch", "CompleteTeamMatch",
                "CompleteBombMatch", "KillBot", "PurchaseWeapon", "PurchaseConsumer", "UpgradeWeapon"};
        state.targets = new int[]{20, 4, 4, 4, 4, 4, 4, 4, 2, 2, 1, 2, 1, 1, 1, 1, 30, 1, 2, 1};
        state.progress = new int[]{20, 4, 2, 4, 0, 1, 0, 3, 0, 1, 0, 1, 1, 1, 0, 0, 12, 0, 1, 0};
        state.coins = new int[]{1000, 800, 800, 800, 800, 800, 800, 800, 800, 800, 800, 500, 800, 500, 500, 500, 900,
                2000, 800, 2000};
        // clone gives xp its own int array with the same values as coins, so changing one leaves
        // the other unchanged.
        state.xp = state.coins.clone();
        // Sized to match the 20 types; only index 3 (KillEnemyBySMG, progress 4 of 4) starts
        // claimed.
        state.claimed = new boolean[20];
        state.claimed[3] = true;
        state.secondsToChange = 19930;
        return state;
    }

    // ---- Lucky Spin ----
    private final Widget[] cards = new Widget[12];
    /**
     * Starts at -1 so it differs from any real version until updateSpinButton records one (0 when
     * there is no account).
     */
    private int lastWheelVersion = -1;
    private int selectedWheelTab = -1; // -1 = escolher pelo levantamento (FREE>VIP>coin)
    /**
     * Card index under the focus; positionWheelFocus wraps it with floorMod, so 13 maps to card 1
     * and -1 maps to card 11.
     */
    private int wheelIndex;
    /**
     * spin2 resets this and the fields below at each spin start; -1 in spinIndex and spinTarget
     * and a null spinResult mark values that have not been set.
     */
    private int spinIndex = -1;
    private boolean spinning;
    private boolean awaitingSpin;
    private float spinTime;
    private float spinAngle;
    private float spinTarget = -1f;
    private float elapsed2;         // segundos ate os premios trocarem
    private AccountNetwork.SpinResult spinResult;
    /**
     * Grid column and row for each of the 12 cards; they are scaled by 150 and 100 pixels for both
     * cards and focus.
     */
    private static final int[][] CARD_POSITIONS;
    private static final float AREA_PAD_X = 250f;
    private static final float AREA_PAD_Y = 40f;

    /**
     * Returns null when there is no account, which every caller checks before reading the wheel.
     */
    private AccountNetwork.WheelState getWheelState() {
        return Session.account == null ? null : Session.account.wheel;
    }

    private void updateSpinButton() {
        // The version is recorded before the button null check, so it is updated even when the
        // menu button does not exist.
        lastWheelVersion = Session.account == null ? 0 : Session.account.wheelVersion;
        if (wheelMenuButton == null) return;
        AccountNetwork.WheelState w = getWheelState();
        // Free and VIP spins are summed; for example, 2 free and 1 VIP give "LUCKY SPIN (3)" with
        // the notification shown, while 0 gives the plain label with no notification.
        int spinsLeft = w == null ? 0 : w.freeLeft + w.vipLeft;
        wheelMenuButton.setChildText("Text", LanguageText.pick("ROLETA", "LUCKY SPIN") + (spinsLeft > 0 ? " (" + spinsLeft + ")" : ""));
        wheelMenuButton.findChild("Notification").visible = spinsLeft > 0;
    }

    private void requestWheel() {
        // Sends nothing unless an account exists and is logged in.
        if (Session.account == null || !Session.account.loggedIn()) return;
        Session.account.send(new AccountNetwork.GetWheel());
    }

    private void openSpinWindow() {
        // The login check is skipped while MainGame.isBusy() is true, so the window can still open
        // in that state.
        if (!MainGame.isBusy() && (Session.account == null || !Session.account.loggedIn())) {
            showConnectFailure();
            return;
        }
        // A second open while the window exists does nothing, which keeps one set of shared widget
        // fields.
        if (spinWindowRoot != null) return;

        spinWindowRoot = createRoot("Friend/BG");
        subtitleLabel = spinWindowRoot.addChild(new Widget(makeDescriptor("WheelWindow",
                "type", "Sprite", "sprite", "Dialog", "frame", "F_DIALOG_LARGE", "width", "870",
                "height", "452", "alignX", "Center", "alignY", "Middle", "stretch", "true",
                "animator", "in:FlyInTop;out:FlyOutTop")));
        subtitleLabel.show();

        Widget title = subtitleLabel.addChild(new Widget(makeDescriptor("TitleBG",
                "type", "Rect", "color", "000000", "width", "866", "height", "30",
                "paddingX", "2", "paddingY", "2")));
        title.addChild(new Widget(makeDescriptor("Title", "type", "Text", "font", "Arial",
                "color", "ffffff", "width", "300", "height", "30", "paddingX", "18", "textAlignY", "Middle")))
             .text = LanguageText.pick("ROLETA DA SORTE", "LUCKY SPIN");
        // contagem ate os premios trocarem
        hintLabel = title.addChild(new Widget(makeDescriptor("Timer", "type", "Text", "font", "Arial",
                "color", "ff9000", "width", "400", "height", "30", "paddingX", "400", "textAlignX", "Right", "textAlignY", "Middle")));

        Widget closeBtn = subtitleLabel.addChild(new Widget(makeDescriptor("Close", "width", "50", "height", "34", "alignX", "Right")));
        addIcon(closeBtn, "MenuUI", "F_CLOSE", 15, 15);
        setAction(closeBtn, this::closeSpinWindow);

        footerLabel = subtitleLabel.addChild(new Widget(makeRootDescriptor("WheelContent")));
        // Resets the tab choice so refreshWheel picks the default from the remaining spins. The
        // cached state (or the loading text) is drawn first, and requestWheel then asks for fresh
        // data.
        selectedWheelTab = -1;
        refreshWheel();
        requestWheel();
    }

    private void closeSpinWindow() {
        // Closing is refused while a spin is running.
        if (spinWindowRoot == null || spinning) return;
        Widget r = spinWindowRoot;
        spinWindowRoot = null;
        // Nulling these before closePopup makes later refreshWheel and updateWheelTimer calls
        // return early instead of touching the closing widgets.
        hintLabel = null; valueLabel = null; footerLabel = null; subtitleLabel = null;
        closePopup(r, null);
    }

    /**
     * Priority is free, then VIP, then coins: free spins left give tab 0, otherwise VIP spins left
     * give tab 1, otherwise tab 2.
     */
    private int pickDefaultSpinTab(AccountNetwork.WheelState w) {
        if (w.freeLeft > 0) return 0;
        if (w.vipLeft > 0) return 1;
        return 2;
    }

    /**
     * Rebuilds the whole content from scratch on each call, so it is called again after every tab
     * click or state change rather than patching widgets.
     */
    private void refreshWheel() {
        updateSpinButton();
        if (footerLabel == null) return;
        footerLabel.children.clear();
        AccountNetwork.WheelState w = getWheelState();
                // A default is chosen only when no tab is selected, so a tab the user clicked
                // survives later refreshes.
                if (w != null && selectedWheelTab < 0) selectedWheelTab = pickDefaultSpinTab(w);

        AccountNetwork.Gift[] slots = (w == null) ? null : pickSlots(w, selectedWheelTab);
        // Fewer than 12 slots, even after the pickSlots fallback, shows the "off" message; a null
        // state shows the loading text instead.
        if (w == null || slots == null || slots.length < 12) {
            showStatus(footerLabel, w == null ? LanguageText.pick("Carregando a roleta...", "Loading...") : LanguageText.pick("Roleta desligada no servidor.", "Lucky spin is off on the server."));
            return;
        }
        // The countdown restarts from the server value on every rebuild.
        elapsed2 = w.secondsToChange;

        // abas: gratis / VIP / moedas
        String[] tabIcons = {"F_EVENT_FREE", "F_VIP", "F_COIN"};
        // For example, 1 of 3 free spins reads "FREE   1/3"; a vipTotal of 0 shows the VIP-only
        // note instead of a count, and a coin price of 0 or less reads as off.
        String[] tabTitles = {
            LanguageText.pick("GRÁTIS", "FREE") + "   " + w.freeLeft + "/" + w.freeTotal,
            "VIP   " + (w.vipTotal > 0 ? (w.vipLeft + "/" + w.vipTotal) : LanguageText.pick("(só VIP)", "(VIP only)")),
            (w.coinPrice > 0 ? formatCoins(w.coinPrice) : LanguageText.pick("DESLIGADO", "OFF")) };
        UiElement tabTpl = UiAssets.layouts.get("SpinReward/ListSpinItem").withSize(222, 50);
        for (int i = 0; i < 3; i++) {
            final int tabIndex = i;
            Widget tabButton = footerLabel.addChild(new Widget(tabTpl));
            // Tabs are stacked 56 pixels apart from y=46, giving y values of 46, 102 and 158.
            tabButton.setOffset(14, 46 + i * 56);
            tabButton.findChild("BG").regionName = "F_LUCKYWHEEL_ITEM";
            tabButton.findChild("BGFocus").visible = (i == selectedWheelTab);
            Widget tabIconBox = tabButton.addChild(new Widget(makeDescriptor("Icon", "width", "90", "height", "50")));
            addIcon(tabIconBox, "MenuUI", tabIcons[i], 70, 38);
            tabButton.setChildText("Text", tabTitles[i]);
            tabButton.findChild("Text").offsetX = -10f;
            // Only the free and VIP tabs can show the notification, and only when they have spins
            // left.
            tabButton.findChild("Notification").visible =
                i == 0 ? w.freeLeft > 0 : (i == 1 && w.vipLeft > 0);
            // Tab clicks are ignored during a spin so the card set cannot change under the
            // animation.
            setAction(tabButton, () -> {
                if (spinning) return;
                selectedWheelTab = tabIndex;
                refreshWheel();
            });
        }
        // texto de ajuda
        Widget helpText = footerLabel.addChild(new Widget(makeDescriptor("Help", "type", "Text",
            "font", "Arial", "color", "9B9B9B", "width", "222", "height", "160",
            "paddingX", "14", "paddingY", "230", "textAlignX", "Center", "textAlignY", "Top")));
        helpText.fitToBox = true;
        helpText.text = LanguageText.pick(
            "A roleta VIP tem prêmios melhores (edições especiais).\nOs giros grátis voltam todo dia e os prêmios mudam a cada 24 horas.",
            "The VIP wheel has better prizes (special editions).\nFree spins come back every day and prizes change every 24 hours.");

        // área dos 12 itens
        Widget spinArea = footerLabel.addChild(new Widget(makeDescriptor("Area", "type", "Rect", "color", "000000", "opacity", "35",
            "width", "600", "height", "400", "paddingX", String.valueOf(AREA_PAD_X), "paddingY", String.valueOf(AREA_PAD_Y))));
        // focus 160x110 around selected card
        valueLabel = spinArea.addChild(new Widget(makeDescriptor("Focus", "type", "Sprite", "sprite", "Dialog", "frame", "F_LUCKYWHEEL_FOCUS",
            "width", "160", "height", "110", "stretch", "true")));
        for (int i = 0; i < 12; i++) {
            LoginData descriptor = describeGift(slots[i]);
            Widget spinSlot = spinArea.addChild(new Widget(makeDescriptor("Card" + i, "type", "Sprite", "sprite", "Dialog", "frame", "F_LUCKYWHEEL_ITEM",
                "width", "140", "height", "90", "stretch", "true")));
            // For example, grid position (2,1) places a card at (305,105); the 150x100 step leaves
            // a 10-pixel gap between the 140x90 cards.
            spinSlot.setOffset(CARD_POSITIONS[i][0] * 150f + 5, CARD_POSITIONS[i][1] * 100f + 5);
            Widget slotIcon = spinSlot.addChild(new Widget(makeDescriptor("IconBox", "width", "140", "height", "58")));
            buildItemSlot(slotIcon, descriptor.item, descriptor.title, descriptor.subtitle, 118, 50);
            Widget slotName = spinSlot.addChild(new Widget(makeDescriptor("Name", "type", "Text", "font", "Arial",
                "color", "ffffff", "width", "136", "height", "26", "paddingX", "2", "paddingY", "60", "textAlignX", "Center", "textAlignY", "Middle")));
            // An owned description shows the gift's coin amount; otherwise it shows the detail
            // text.
            slotName.text = descriptor.owned ? formatCoins(slots[i].amount) : descriptor.detail;
            slotName.fontScale = 0.8f;
            if (!descriptor.itemId.isEmpty()) {
                Widget expireText = spinSlot.addChild(new Widget(makeDescriptor("Time", "type", "Text", "font", "Myriad", "color", "ff9000",
                    "width", "132", "height", "20", "paddingY", "4", "textAlignX", "Right", "textAlignY", "Middle")));
                expireText.text = descriptor.itemId;
            }
            cards[i] = spinSlot;
        }
        // Placed after the cards exist so the focus sits on the current wheelIndex.
        positionWheelFocus();

        Widget subTabs = spinArea.addChild(new Widget(makeDescriptor("Info", "type", "Text", "font", "Arial",
            "color", "ffffff", "width", "300", "height", "50", "paddingX", "150", "paddingY", "112", "textAlignX", "Center", "textAlignY", "Middle")));
        subTabs.fitToBox = true;
        boolean spinEnabled;
        // Each tab sets both the spin permission and the info text. Free and VIP need spins left;
        // coins need a positive price and enough coins, so a price of 500 with 300 coins gives
        // "Not enough coins" and a disabled button.
        if (selectedWheelTab == 0) {
            spinEnabled = w.freeLeft > 0;
            subTabs.text = spinEnabled
                    ? LanguageText.pick("Giro grátis! " + w.freeLeft + " de " + w.freeTotal + " hoje", "Free spin! " + w.freeLeft + " of " + w.freeTotal + " today")
                    : LanguageText.pick("Sem giros grátis hoje.\nVolte amanhã ou gire com moedas.", "No free spins today.\nCome back tomorrow or spin with coins.");
        } else if (selectedWheelTab == 1) {
            spinEnabled = w.vipLeft > 0;
            subTabs.text = w.vipTotal == 0
                    ? LanguageText.pick("Giros diários de quem tem VIP\n(VIP 2 e VIP 3 ganham mais).", "Daily spins for VIP players\n(VIP 2 and VIP 3 get more).")
                    : spinEnabled
                    ? LanguageText.pick("Giro VIP: " + w.vipLeft + " de " + w.vipTotal + " hoje", "VIP spin: " + w.vipLeft + " of " + w.vipTotal + " today")
                    : LanguageText.pick("Giros VIP de hoje já usados.", "Today's VIP spins already used.");
        } else {
            spinEnabled = w.coinPrice > 0 && GameState.coins >= w.coinPrice;
            subTabs.text = w.coinPrice <= 0 ? LanguageText.pick("Giro pago desligado.", "Paid spin is off.")
                    : GameState.coins >= w.coinPrice ? LanguageText.pick("Girar por moedas", "Spin with coins")
                    : LanguageText.pick("Moedas insuficientes", "Not enough coins");
        }

        // The price row appears only on the coin tab, and only while paid spins are on.
        if (selectedWheelTab == 2 && w.coinPrice > 0) {
            Widget coinRow = spinArea.addChild(new Widget(makeDescriptor("Price", "width", "200", "height", "34",
                "paddingX", "200", "paddingY", "160")));
            addIcon(coinRow.addChild(new Widget(makeDescriptor("Coin", "width", "40", "height", "34", "paddingX", "40"))),
                "MenuUI", "F_COIN", 30, 30);
            coinRow.addChild(new Widget(makeDescriptor("Value", "type", "Text", "font", "ArialBold",
                "color", "ff9000", "width", "120", "height", "34", "paddingX", "84", "textAlignY", "Middle")))
                   .text = formatCoins(w.coinPrice);
        }
        // botão de girar
        Widget spinButton = spinArea.addChild(new Widget(makeDescriptor("Spin", "type", "Sprite", "sprite", "MenuUI", "frame", "F_BUTTON",
            "width", "170", "height", "50", "paddingX", "215", "paddingY", "205", "opacityHover", "80", "stretch", "true")));
        spinButton.addChild(new Widget(makeDescriptor("Text", "type", "Text", "font", "Roboto",
            "color", spinEnabled ? "ffffff" : "777777", "width", "170", "height", "44", "textAlignX", "Center", "textAlignY", "Middle"))).text = Texts.translate("TXT_SPIN");
        // A disabled button gets no action and is dimmed instead.
        if (spinEnabled) setAction(spinButton, this::spin2);
        else               spinButton.alpha = 0.6f;
        updateWheelTimer();
    }

    /**
     * Falls back to w.slots when the chosen tab's list is missing or has fewer than 12 entries.
     * The result can still be null, which refreshWheel checks.
     */
    private static AccountNetwork.Gift[] pickSlots(AccountNetwork.WheelState w, int kind) {
        AccountNetwork.Gift[] s = kind == 1 ? w.vipSlots : (kind == 2 ? w.coinSlots : w.slots);
        return (s != null && s.length >= 12) ? s : w.slots;
    }

    private void positionWheelFocus() {
        // Returns early when the window is closed or no focus widget exists yet.
        if (valueLabel == null) return;
        int i = Math.floorMod(wheelIndex, 12);
        valueLabel.setOffset(CARD_POSITIONS[i][0] * 150, CARD_POSITIONS[i][1] * 100);
        valueLabel.offsetX = valueLabel.offsetY = -5;
    }

    /** atualiza a contagem ate os premios novos. */
    private void updateWheelTimer() {
        if (hintLabel == null) return;
        // Negative remaining time is clamped to 0; for example, 3725 seconds shows "01:02:05".
        int s = Math.max(0, (int) elapsed2);
        hintLabel.text = LanguageText.pick("Prêmios novos em ", "New prizes in ") + String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    private void spin2() {
        AccountNetwork.WheelState w = getWheelState();
        // Ignored during a spin or when no wheel state is loaded.
        if (spinning || w == null) return;
        // Uses the same busy bypass as openSpinWindow.
        if (!MainGame.isBusy() && (Session.account == null || !Session.account.loggedIn())) { showConnectFailure(); return; }
        AccountNetwork.Spin spin = new AccountNetwork.Spin();
        // The selected tab (0 free, 1 VIP, 2 coins) is sent together with the wheel's day value.
        spin.kind = selectedWheelTab;
        spin.day  = w.day;
        // While busy with no account, nothing is sent, but the spin flags below are still set.
        if (Session.account != null) Session.account.send(spin);
        playSound("sfx_menu_confirm");
        // gira ate chegar o resultado do servidor
        spinning = true; awaitingSpin = true; spinAngle = 0f;
        // Clears the previous result and target so a new spin starts without leftover values.
        spinIndex = -1; spinTime = 0f; spinTarget = -1f; spinResult = null;
    }
}
