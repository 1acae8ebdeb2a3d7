/*
 * Builds parts of the main menu: the clan chest panel with its progress bar and one card per chest
 * level, the confirm-and-send flow for opening a chest level, the check and send step for creating
 * a clan, fixed sample clan data, and the friends popup. clanInfo is the shared clan state that
 * the chest panel, the chest purchase and the clan creation all read. Pressing a chest card's
 * button leads to confirmBuyChest, which records chestFrame and sends a ClanAction. openFriends
 * replaces any earlier friends popup and stores the new widgets in fields that later handlers use.
 */
package unnamed;
import com.bravobex.game.net.AccountNetwork;
import java.util.Locale;
import java.util.function.Consumer;

public class MainMenuScreen extends MenuScreen2 {
    /**
     * Menu sections; ordinal values follow declaration order, with HOME as 0 and PASS as 7.
     */
    private enum Tab {
        HOME,
        INVENTORY,
        SHOP,
        MULTIPLAYER,
        RANKING,
        QUESTS,
        CLAN,
        PASS
    }

    private static final int ROW_COUNT = 4;

    /**
     * Pairs a widget with a current and a target float, and a Consumer that is handed a Float
     * value to apply.
     */
    private static class ValueAnimation {
        Widget node;
        float current;
        float target;
        Consumer<Float> apply;
    }

    private Widget rootPanel;

    private static final int DEFAULT_VIEW = 1;

    private static final int LIST_ROWS = 3, LIST_COLUMNS = 4;

    // a widget with a target position and a speed
    private static final class Tween {
        Widget node;
        float x, y;
        /**
         * Every new Tween starts with speed 1.5 unless it is set otherwise.
         */
        float speed = 1.5f;
    }

    /**
     * Root of the open friends popup, kept so that a later openFriends call can close it before
     * opening a new one.
     */
    private Widget friendsPanel;

    /**
     * Second child of friendsPanel, taken as the "Friend/Popup" layout; every friends widget is
     * added under it.
     */
    private Widget friendsPopup;

    /**
     * Container added last inside friendsPopup, just before rebuildFriendList(0) runs.
     */
    private Widget footer;

    /**
     * Nickname input of the friends popup; pressing Enter in it and pressing the ADD button both
     * call submitNickname.
     */
    private TextInput nickField;

    /**
     * Clan data read by buildChestPanel, confirmBuyChest and createClan; createClan dereferences
     * it without a null check, so it must be set before that call.
     */
    private AccountNetwork.ClanInfo clanInfo;

    private TextInput clanNameField, clanTagField;

    /**
     * Frame name of the chest level last confirmed for opening, set in confirmBuyChest before the
     * request is sent.
     */
    private String chestFrame;

    private static final class ItemRow {
        String title;
        String detail;
        String icon;
        String frame;
        ListItem item;
    }

    static final String[] LABELS;

    /**
     * Hex colour with no leading '#', in the same form as the colour strings passed to the widget
     * descriptors.
     */
    static final String GOLD_COLOR = "d4a017";

    /**
     * Fills f from clanInfo, read once into d. With no clan (null or id 0), or with no level
     * thresholds, it adds a single message and returns. Otherwise it adds the points header, the
     * progress bar, the rules text, the star count, the reset countdown and one card per level.
     */
    private void buildChestPanel(Widget f) {
        final AccountNetwork.ClanInfo d = clanInfo;
        f.addChild(new Widget(makeDescriptor("Panel",
                new String[] { "type", "Rect", "color", "000000", "opacity", "45", "width", "865", "height", "92" })));
        if (d == null || d.id == 0) {
            addText(f, "NoClan", LanguageText.pick("Entre num clã para usar o baú.", "Join a clan to use the chest."), 0,
                    26, 865, 40, "Roboto", "9B9B9B", "Center", 0.8f);
            return;
        }

        // A null threshold array counts as empty, so it leads to the same "chest is off" message.
        int[] lv = d.chestLevelPoints == null ? new int[0] : d.chestLevelPoints;
        if (lv.length == 0) {
            addText(f, "Off", LanguageText.pick("O baú do clã está desligado no servidor.", "The clan chest is off on the server."),
                    0, 26, 865, 40, "Roboto", "9B9B9B", "Center", 0.8f);
            return;
        }

        // next becomes the first level whose threshold is still above the clan's points, or stays
        // -1 when every level is reached; with lv {100,300,600} and 350 points, next is 2.
        int next = -1;
        for (int i = 0; i < lv.length; i++)
            if (d.chestPoints < lv[i]) {
                next = i;
                break;
            }

        // clan points and the progress toward the next level
        addText(f, "Points", LanguageText.pick("PONTOS DO CLÃ NO MÊS: ", "CLAN POINTS THIS MONTH: ") + formatCoins(d.chestPoints), 15, 6, 560, 28, "ArialBold",
                "ffffff", "Left", 0.8f);
        float pct;
        String label;
        if (next < 0) {
            pct = 1;
            label = LanguageText.pick("Todos os níveis liberados!", "All levels unlocked!");
        } else {
            // Progress is measured inside the current band. With lv {100,300,600} and 350 points,
            // from is 300 and pct is 50/300, about 0.17. Math.max(1, …) stops a division by zero
            // when two thresholds are equal, and the clamp keeps pct between 0 and 1.
            int from = next == 0 ? 0 : lv[next - 1];
            pct = Math.max(0, Math.min(1, (float) (d.chestPoints - from) / Math.max(1, lv[next] - from)));
            label = LanguageText.pick("Nível " + (next + 1) + " libera com " + formatCoins(lv[next]) + " pontos",
                    "Level " + (next + 1) + " unlocks at " + formatCoins(lv[next]) + " points");
        }
        f.addChild(new Widget(makeDescriptor("BarBG",
                new String[] { "type", "Rect", "color", "000000", "width", "540", "height", "20", "paddingX", "15",
                        "paddingY", "38" })));
        // The bar's scale is set to pct, so the 538-wide fill shrinks in proportion; it sits 1 px
        // inside the 540x20 background.
        f.addChild(new Widget(makeDescriptor("Bar",
                new String[] { "type", "Rect", "color", "ff6600", "width", "538", "height", "18", "paddingX", "16",
                        "paddingY", "39" }))).scale = pct;
        addText(f, "BarText", label, 15, 38, 540, 20, "Arial", "ffffff", "Center", 0.65f);
        addText(f, "Rule",
                LanguageText.pick(
                        "Pontos: partida +" + d.chestPerMatch + ", abate +" + d.chestPerKill + ", vitória +"
                                + d.chestPerWin + ". Estrelas caem dos inimigos: passe por cima para pegar.",
                        "Points: match +" + d.chestPerMatch + ", kill +" + d.chestPerKill + ", win +" + d.chestPerWin
                                + ". Stars drop from enemies: walk over them."),
                15, 62, 560, 24, "Arial", "9B9B9B", "Left", 0.62f);

        // right side: your stars and the season countdown

        addIcon(f.addChild(new Widget(makeDescriptor("StarIcon",
                new String[] { "width", "44", "height", "44", "paddingX", "600", "paddingY", "8" }))), "InGameIcon",
                "F_DROP_MEDAL", 44, 44);
        addText(f, "Stars", LanguageText.pick("SUAS ESTRELAS: ", "YOUR STARS: ") + PlayerState.stars, 650, 8, 210, 40, "ArialBold",
                "ff9000", "Left", 0.8f);
        // Splits the remaining seconds into whole days and leftover hours and drops the minutes;
        // 200000 s gives 2d 7h.
        int days = d.chestSecondsLeft / 86400, hours = d.chestSecondsLeft % 86400 / 3600;
        addText(f, "Season", LanguageText.pick("Zera em " + days + "d " + hours + "h", "Resets in " + days + "d " + hours + "h"), 600,
                55, 255, 28, "Arial", "9B9B9B", "Left", 0.7f);

        // Cards of levels

        int n = lv.length;
        // n cards and n-1 gaps of 6 share the 865 width; with n=4, cw is (865-18)/4 = 211.75 and
        // card i starts at i*217.75.
        float gap = 6, cw = (865 - gap * (n - 1)) / n;
        for (int i = 0; i < n; i++) {
            final int idx = i, level = i + 1;
            final float x = idx * (cw + gap);
            // The opened and stars-cost arrays may be null or shorter than lv; a missing entry
            // means not opened and a cost of 0.
            boolean opened = d.chestOpened != null && idx < d.chestOpened.length && d.chestOpened[idx],
                    reached = d.chestPoints >= lv[idx];
            final int cost = d.chestLevelStars != null && idx < d.chestLevelStars.length ? d.chestLevelStars[idx] : 0;
            Widget card = f.addChild(new Widget(makeDescriptor("Card" + idx,
                    new String[] { "type", "Rect", "color", "000000", "opacity", reached ? "55" : "35", "width",
                            String.valueOf(cw), "height", "238", "paddingX", String.valueOf(x), "paddingY", "100" })));

            // header: green = opened, blue = reachable, grey = locked
            addText(card.addChild(new Widget(makeDescriptor("Head",
                    new String[] { "type", "Rect", "color", opened ? "15a835" : reached ? "228eaa" : "444444",
                            "width", String.valueOf(cw), "height", "26" }))), "Title",
                    LanguageText.pick("NÍVEL ", "LEVEL ") + level, 0, 0, cw, 26, "ArialBold", "ffffff", "Center",
                    0.72f);

            // chest image for the level, translucent while it is still locked
            Widget img = addIcon(card.addChild(new Widget(makeDescriptor("Img",
                    new String[] { "width", String.valueOf(cw), "height", "80", "paddingY", "32" }))), "Consumer01",
                    d.chestLevelFrames != null && idx < d.chestLevelFrames.length ? d.chestLevelFrames[idx]
                            : "F_CHRISTMAS_BOX",
                    cw - 14, 76);
            // addIcon can return null here, so alpha is only set when a widget came back.
            if (img != null && !reached)
                img.alpha = 0.35f;
            addText(card, "Need", formatCoins(lv[idx]) + LanguageText.pick(" pts", " pts"), 0, 116, cw, 22, "Arial",
                    reached ? "41ec1a" : "9B9B9B", "Center", 0.68f);

            // the cost row is centered

            addIcon(card.addChild(new Widget(makeDescriptor("CostIcon", new String[] { "width", "24", "height", "24",
                    "paddingX", String.valueOf(cw / 2 - 30), "paddingY", "142" }))), "InGameIcon", "F_DROP_MEDAL", 24,
                    24);
            // The 24-wide icon starts at cw/2-30 and ends at cw/2-6, and the number starts 2 px
            // after it, so icon and number sit around the centre.
            addText(card, "Cost", String.valueOf(cost), cw / 2 - 4, 142, 50, 24, "ArialBold", "ff9000", "Left", 0.75f);

            // a label for opened or locked levels, else the button that opens the chest
            
            float pad = 6, btnW = cw - pad * 2;
            if (opened) {
                addText(card, "Done", LanguageText.pick("ABERTO", "OPENED"), 0, 184, cw, 36, "ArialBold", "41ec1a", "Center",
                        0.8f);
            } else if (!reached) {
                addText(card, "Locked", LanguageText.pick("BLOQUEADO", "LOCKED"), 0, 184, cw, 36, "ArialBold", "9B9B9B", "Center",
                        0.7f);
            } else {
                // A reached level still gets a clickable button when stars are short; it is only
                // dimmed and uses the quest frame, and confirmBuyChest then shows the shortage
                // message.
                boolean ok = PlayerState.stars >= cost;
                Widget btn = addButton(card, "Open", ok ? "F_BUTTON_GREEN" : "F_BUTTON_QUEST",
                        LanguageText.pick("ABRIR", "OPEN"), pad, 184, btnW, 40, () -> confirmBuyChest(level, cost));
                if (!ok)
                    btn.alpha = 0.6f;
            }
        }
    }

    // asks to open a clan chest level for stars, then sends the request to the server

    private void confirmBuyChest(final int level, int cost) {
        // Stars are checked again at click time, because the button stays clickable even when the
        // player can't pay.
        if (PlayerState.stars < cost) {
            showMessage(LanguageText.pick(
                    "Você precisa de " + cost + " estrelas (tem " + PlayerState.stars + "). Elas caem dos inimigos nas partidas.",
                    "You need " + cost + " stars (you have " + PlayerState.stars + "). They drop from enemies in matches."));
            return;
        }
        // Without a logged-in account nothing is sent and the connect-failure message is shown.
        if (App.account == null || !App.account.loggedIn()) {
            showConnectFailure();
            return;
        }
        // chest frame of the chosen level
        chestFrame = clanInfo != null && clanInfo.chestLevelFrames != null && level >= 1
                && level <= clanInfo.chestLevelFrames.length ? clanInfo.chestLevelFrames[level - 1]
                : "F_CHRISTMAS_BOX";
        showConfirm(
                LanguageText.pick("Abrir o baú do nível " + level + " por " + cost + " estrelas?",
                        "Open the level " + level + " chest for " + cost + " stars?"),
                () -> {
                    // Runs only when the player confirms; it sends the 1-based level, then plays
                    // the confirm sound and shows the wait popup.
                    AccountNetwork.ClanAction a = new AccountNetwork.ClanAction();
                    a.action = 11;
                    a.level = level;
                    App.account.send(a);
                    playSound("sfx_menu_confirm");
                    showWaitPopup(LanguageText.pick("Abrindo o baú...", "Opening the chest..."));
                });
    }

    // sample clan data

    private static AccountNetwork.ClanInfo sampleClan(boolean mine) {
        AccountNetwork.ClanInfo d = new AccountNetwork.ClanInfo();
        d.maxMembers = 20;
        d.createLevel = 10;
        d.joinLevel = 10;
        d.createCoins = 15000;
        d.createCash = 15;
        d.requested = new int[] { 3 };
        d.members = new AccountNetwork.ClanMember[0];
        d.requests = new AccountNetwork.ClanMember[0];
        d.invites = new AccountNetwork.ClanEntry[0];
        if (!mine) {
            AccountNetwork.ClanEntry e = new AccountNetwork.ClanEntry();
            e.id = 7;
            e.name = "WWWWWWWWWWWWWWWWWWWW";
            e.tag = "WWWWW";
            e.leader = "Matador99";
            e.members = 12;
            d.invites = new AccountNetwork.ClanEntry[] { e };
            return d;
        }
        d.id = 1;
        d.name = "Gangue do Viaduto";
        d.tag = "GDV";
        d.leaderId = -1; // you're the leader
        String[] names = { "Andarilho", "WWWWWWWWWWWWWWWW", "SniperBR", "Faquinha", "Rambo_2" };
        d.members = new AccountNetwork.ClanMember[names.length];
        for (int i = 0; i < names.length; i++) {
            AccountNetwork.ClanMember m = new AccountNetwork.ClanMember();
            // The first member gets id -1, matching leaderId -1, and is the leader; the others get
            // ids 101 to 104. XP runs 20000, 40000 … 100000, members at even indexes are online,
            // index 2 is vice, and indexes 1 and 3 are VIP.
            m.id = i == 0 ? -1 : 100 + i;
            m.nick = names[i];
            m.xp = 20000 * (i + 1);
            m.online = i % 2 == 0;
            m.leader = i == 0;
            m.vice = i == 2;
            m.vip = i == 1 || i == 3;
            m.vipLevel = i;
            d.members[i] = m;
        }
        AccountNetwork.ClanMember req = new AccountNetwork.ClanMember();
        req.id = 200;
        req.nick = "MMMMMMMMMMMMMMMM";
        req.xp = 9000;
        d.requests = new AccountNetwork.ClanMember[] { req };
        return d;
    }

    /**
     * Turns each row (name, tag, leader, member count) into a ClanEntry with ids 1 to 5; parseInt
     * reads the fourth column.
     */
    private static AccountNetwork.ClanEntry[] sampleClanList() {
        String[][] s = { { "WWWWWWWWWWWWWWWWWWWW", "WWWWW", "MMMMMMMMMMMMMMMM", "12" },
                { "Os Cangaceiros", "CANG", "Lampiao", "9" }, { "Tropa de Elite", "BOPE", "Nascimento", "20" },
                { "Sniper Squad", "SNP", "Atirador", "4" }, { "Gang Norte", "GN", "Boladao", "2" } };
        AccountNetwork.ClanEntry[] r = new AccountNetwork.ClanEntry[s.length];
        for (int i = 0; i < s.length; i++) {
            AccountNetwork.ClanEntry e = new AccountNetwork.ClanEntry();
            e.id = i + 1;
            e.name = s[i][0];
            e.tag = s[i][1];
            e.leader = s[i][2];
            e.members = Integer.parseInt(s[i][3]);
            r[i] = e;
        }
        return r;
    }

    private void createClan(boolean useCash) {
        // Runs of spaces collapse to one; the tag is upper-cased with Locale.ROOT so that locale
        // case rules cannot change which letters it holds.
        String name = textOf(clanNameField).trim().replaceAll(" +", " ");
        String tag = textOf(clanTagField).trim().toUpperCase(Locale.ROOT);
        // The first character must be a letter or digit, followed by 2 to 19 letters, digits or
        // spaces, for 3 to 20 characters in all; "Os  Cangaceiros" becomes "Os Cangaceiros" and
        // passes.
        if (!name.matches("[A-Za-z0-9][A-Za-z0-9 ]{2,19}")) {
            showMessage(LanguageText.pick("Nome do clã: 3 a 20 letras, números ou espaços",
                    "Clan name: 3 to 20 letters, digits or spaces"));
            return;
        }
        // The tag is checked after upper-casing, so typing "bope" passes as "BOPE".
        if (!tag.matches("[A-Z0-9]{2,5}")) {
            showMessage(LanguageText.pick("Tag do clã: 2 a 5 letras ou números", "Clan tag: 2 to 5 letters or digits"));
            return;
        }
        // Picks the cash or the coin price; a cash price is shown as a plain number, while coins
        // go through formatCoins.
        int price = useCash ? clanInfo.createCash : clanInfo.createCoins;
        showConfirm(LanguageText.pick("Criar o clã \"[" + tag + "] " + name + "\"?\nCusta ", "Create the clan \"[" + tag + "] " + name + "\"?\nCosts ")
                + (useCash ? price + LanguageText.pick(" de dinheiro", " cash") : formatCoins(price) + LanguageText.pick(" moedas", " coins")),
                () -> {
                    AccountNetwork.CreateClan c = new AccountNetwork.CreateClan();
                    c.name = name;
                    c.tag = tag;
                    c.cash = useCash;
                    // The wait popup is shown before the CreateClan request is sent, and only
                    // after the player confirms.
                    showWaitPopup(LanguageText.pick("Criando o clã...", "Creating the clan..."));
                    App.account.send(c);
                });
    }

    // the friends list popup

    private void openFriends() {
        // The login check is skipped while MainGame.isBusy() returns true.
        if (!MainGame.isBusy() && (App.account == null || !App.account.loggedIn())) {
            showConnectFailure();
            return;
        }
        // Closing the earlier popup first leaves only one open, and the fields below then point at
        // the new widgets.
        if (friendsPanel != null)
            closePopup(friendsPanel, (Runnable) null);
        friendsPanel = openPopup(new String[] { "Friend/BG", "Friend/Popup" });
        friendsPopup = friendsPanel.children.get(1);
        friendsPopup.setChildText("Title", LanguageText.pick("AMIGOS", "FRIENDS"));

        // The friends request is sent only when an account object exists, which can be false when
        // the busy case skipped the login check.
        if (App.account != null)
            App.account.requestFriends(true);

        setAction(addWidget("Friend/Close", friendsPopup), this::closeFriendsPanel);

        // the add-by-nickname row: an input field and the ADD button

        friendsPopup.addChild(new Widget(makeDescriptor("AddLabel", new String[] { "type", "Text", "font", "Arial",
                "color", "9B9B9B", "width", "330", "height", "24", "paddingX", "20", "paddingY", "40",
                "textAlignY", "Middle" }))).text = LanguageText.pick("Adicionar pelo apelido:", "Add by nickname:");
        // The input box is resized to 215x34 and placed at (20,66), and its text is moved 3 px
        // down.
        Widget inAdd = friendsPopup.addChild(new Widget(UiLayouts.menu.get("AddFriend/InputEdit").withSize(215, 34)));
        inAdd.setOffset(20, 66);
        inAdd.findChild("Text").offsetY = 3;
        nickField = addTextInput(inAdd, "");
        // Nicknames are capped at 16 characters.
        nickField.maxLength = 16;
        nickField.allowedChars = "_-";
        nickField.placeholder = LanguageText.pick("apelido", "nickname");
        nickField.enterAction = this::submitNickname;
        Widget bAdd = friendsPopup.addChild(new Widget(makeDescriptor("AddButton", new String[] { "type", "Sprite",
                "sprite", "MenuUI", "frame", "F_BUTTON_GREEN", "width", "105", "height", "36", "opacityHover", "70",
                "stretch", "true" })));
        // The 105-wide ADD button starts at x=242, 7 px after the 215-wide input that ends at 235.
        bAdd.setOffset(242, 65);
        bAdd.addChild(new Widget(makeDescriptor("Text", new String[] { "type", "Text", "font", "ArialBold", "color",
                "ffffff", "width", "105", "height", "34", "textAlignX", "Center", "textAlignY", "Middle" }))).text = LanguageText.pick("ADICIONAR", "ADD");
        setAction(bAdd, this::submitNickname);
        addWidget("Friend/MemberBG", friendsPopup);
        addWidget("Friend/FollowButton", friendsPopup);

        // The list container is added after the fixed widgets, then rebuildFriendList(0) fills it.
        footer = friendsPopup.addChild(new Widget(makeRootDescriptor("FriendsContent")));
        rebuildFriendList(0);
    }

}
