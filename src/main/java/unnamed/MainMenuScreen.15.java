/*
 * Builds and refreshes the friends panel, the match history list with its per-match scoreboard,
 * and the friend chat popup on the main menu. Friend data from friends() is split into incoming
 * requests and everyone else, and the widgets are rebuilt inside the footer container. History and
 * scoreboard are requested from App.account, and updateNetwork polls for the replies every frame,
 * using the shared pressTime counter for a 10-second timeout. Each close method nulls its panel
 * fields, so a reply that arrives late or a second open call sees the panel as gone and builds a
 * fresh one.
 */
package unnamed;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountNetwork;
import java.util.function.Consumer;

/**
 * Main menu screen.
 */
public class MainMenuScreen extends MenuScreen2 {
    private static final int GROUP_SIZE = 4;

    private static class Tween2 {
        Widget target;
        float startX, startY;
        Consumer<Float> onChange;
    }

    private AccountNetwork.Gift pendingGift;
    private int giftSlot = -1;
    private boolean giftShown;
    private Widget giftPanel;
    private float scrollOffset;
    private static final int LIST_ROWS = 3, LIST_COLUMNS = 4;

    private int tabIndex = 0;
    private String filterText = "";
    private TextInput filterInput;
    private boolean filterActive;
    private float filterTimer;
    private float filterOffset;
    /** Friends panel, its popup and the list container rebuilt on every refresh. */
    private Widget friendsPanel, friendsPopup, footer;
    /**
     * Scroller for the friends list; a new one replaces it on every rebuild, and closeFriendsPanel
     * nulls it.
     */
    private FlickScroller clanScroll;
    private TextInput nickField;
    /** Match history/scoreboard panels and the in-flight request state. */
    private Widget historyPanel, historyContent;
    /**
     * Scroller for the match history list; updateNetwork steps its momentum each frame while it
     * exists.
     */
    private FlickScroller boxesKnob;
    private Widget scorePanel;
    /**
     * Seconds waited for the pending history or scoreboard reply; reset to 0 when a request is
     * sent, and shared by both waits.
     */
    private float pressTime;
    /**
     * Set when a request is sent and cleared when its reply is shown or times out; they gate the
     * polling in updateNetwork.
     */
    private boolean awaitingHistory, awaitingScore;
    /** Friend chat panel. */
    private Widget chatPanel, chatDialog, chatContent;
    private TextInput chatInput;
    /**
     * Friend whose conversation the chat popup shows; set on every refreshFriendChat call.
     */
    private int openChatFriendId;

    private static final class WeaponEntry {
        String title;
        String subtitle;
        String detail;
        String icon;
        WeaponDef weapon;
    }

    static final String COLOR_PURPLE = "7b3fc4";
    static final String COLOR_LIGHT_PURPLE = "c58bff";
    static final String[] ICON_NAMES;
    static final String[] ICON_LABELS;
    static final String COLOR_GOLD = "d4a017";

    /** Rebuilds the friends panel in place (after any change) keeping the popup open. */
    private void rebuildFriendList(float delta) {
        // Clears and refills footer, so footer must be non-null here (it is nulled only by
        // closeFriendsPanel).
        refreshFriends();
        footer.children.clear();

        AccountNetwork.Friend[] all = friends();
        int online = 0, total = 0;
        Array<AccountNetwork.Friend> requests = new Array<AccountNetwork.Friend>();
        Array<AccountNetwork.Friend> people = new Array<AccountNetwork.Friend>();
        // State 1 entries are incoming requests and all others go to the list. Only state 0 counts
        // toward the footer totals, so sent requests (state 2) are listed but never counted. For
        // example, states [0 online, 0 offline, 2, 1] give 1 request, 3 listed, total 2, online 1.
        for (AccountNetwork.Friend f : all) {
            if (f.state == 1) requests.add(f); else people.add(f);
            if (f.state == 0) { total++; if (f.online) online++; }
        }
        // Orders by sortRank first and breaks ties by nickname ignoring case, so "amy" and "Bob"
        // sort as amy, Bob within the same rank.
        people.sort((a, b) -> sortRank(a) != sortRank(b) ? sortRank(a) - sortRank(b)
            : a.nick.compareToIgnoreCase(b.nick));

        // "FRIEND REQUESTS" section: header with a count, the empty-state hint or up to 5 requests.
        footer.addChild(new Widget(makeDescriptor("RequestsHeader", new String[]{"type", "Rect", "color",
            "000000", "opacity", "30", "width", "330", "height", "26", "paddingX", "20", "paddingY", "112"})))
            .addChild(new Widget(makeDescriptor("Text", new String[]{"type", "Text", "font", "Arial", "color",
            "ff9000", "width", "320", "height", "26", "paddingX", "10", "textAlignY", "Middle"})))
            .text = LanguageText.pick("PEDIDOS DE AMIZADE", "FRIEND REQUESTS")
            + (requests.size > 0 ? " (" + requests.size + ")" : "");

        // The hint replaces the request rows only when there are none; the loop below adds nothing
        // in that case.
        if (requests.isEmpty()) {
            Widget hint = footer.addChild(new Widget(makeDescriptor("NoRequests", new String[]{"type", "Text", "font", "Arial",
                "color", "9B9B9B", "width", "330", "height", "60", "paddingX", "20", "paddingY", "145",
                "textAlignX", "Center", "textAlignY", "Middle"})));
            hint.fitToBox = true;
            hint.text = LanguageText.pick("Nenhum pedido.\nQuando algu\u00e9m pedir sua amizade, aparece aqui.",
                "No requests.\nWhen someone adds you, it shows up here.");
        }
        // At most 5 request rows, stacked 44 px apart from y=142. The fifth row (i0=4) sits at 318
        // and ends at 358, just above the "more" line at 362.
        for (int i0 = 0; i0 < Math.min(requests.size, 5); i0++) {
            AccountNetwork.Friend r0 = requests.get(i0);
            Widget req = footer.addChild(new Widget(makeDescriptor("Request" + i0,
                new String[]{"type", "Rect", "color", "000000", "opacity", "35", "width", "330", "height",
                String.valueOf(40.0F)})));
            req.setOffset(20, 142 + i0 * 44);
            Widget rn = req.addChild(new Widget(makeDescriptor("Rank", new String[]{"width", "40", "height", String.valueOf(40.0F)})));
            addRankIcon(viewport, rn, ExperienceConfig.getLevelForXp(r0.xp), 30);
            req.addChild(new Widget(makeDescriptor("Name", new String[]{"type", "Text", "font", "ArialBold", "color",
                "ffffff", "width", "130", "height", String.valueOf(40.0F), "paddingX", "42", "textAlignY", "Middle"}))).text = r0.nick;
            // Captures the nickname string, not the friend object, for the accept/decline
            // callbacks.
            String nk0 = r0.nick;
            addTextButton(req, "F_BUTTON_GREEN", LanguageText.pick("ACEITAR", "ACCEPT"), 172, () -> answerFriendRequest(nk0, true));
            addTextButton(req, "F_BUTTON_RED", LanguageText.pick("RECUSAR", "DECLINE"), 252, () -> answerFriendRequest(nk0, false));
        }
        // Shows how many requests were left out beyond the first five; for 8 requests it reads
        // "+3".
        if (requests.size > 5) footer.addChild(new Widget(makeDescriptor("MoreRequests", new String[]{"type", "Text",
            "font", "Arial", "color", "9B9B9B", "width", "330", "height", "20", "paddingX", "20",
            "paddingY", String.valueOf(362.0F), "textAlignX", "Center"}))).text = LanguageText.pick(
            "+" + (requests.size - 5) + " pedidos (responda estes primeiro)",
            "+" + (requests.size - 5) + " more (answer these first)");

        // Friends list, ordered by sortRank() and then by nickname.
        UiElement listDesc = viewport.uiLayout.findChild("Friend/ListMember");
        Widget list = footer.addChild(new Widget(listDesc));
        // A fresh scroller is bound to the new list container on every rebuild; each member is
        // registered with it below.
        clanScroll = new FlickScroller(list, delta);
        if (people.isEmpty()) {
            showEmptyMessage(list, LanguageText.pick(
                "Voc\u00ea ainda n\u00e3o tem amigos.\nAdicione pelo apelido ao lado\nou clicando no nome de\nalgu\u00e9m na sala.",
                "No friends yet.\nAdd one by nickname or\nclick a name in a room."));
        }
        UiElement memberItem = viewport.uiLayout.findChild("Friend/ListMemberItem");
        for (int i0 = 0; i0 < people.size; i0++) {
            AccountNetwork.Friend f = people.get(i0);
            Widget member = new Widget(memberItem);
            list.addChild(member);
            // Rows are placed every 60 px with a height of 58, which leaves a 2 px gap between
            // members.
            clanScroll.addChild(member, 0, i0 * 60, 58);
            // Alternating row backgrounds: even rows 0.45, odd rows 0.3.
            member.findChild("BG").alpha = i0 % 2 == 0 ? 0.45f : 0.3f;
            member.findChild("Notification").visible = f.unread > 0;

            addRankIcon(viewport, member.findChild("Avatar"), ExperienceConfig.getLevelForXp(f.xp), 42);
            member.setChildText("Name", f.nick);
            Widget vipIcon0 = member.findChild("VIP");
            vipIcon0.visible = f.vip;
            // With the VIP badge shown, the name is narrowed to 161 so it stays clear of the badge
            // placed at x=240.
            if (vipIcon0.visible) resizeButton(member, "Name", 161);
            vipIcon0.regionName = PlayerState.vipIconKey(f.vipLevel);
            vipIcon0.offsetX = 240;
            vipIcon0.offsetY = 14;

            Widget status = member.findChild("Status");
            // State 2 is a request this player sent, so its status shows "Request sent" instead of
            // the online state.
            if (f.state == 2) {
                status.text = LanguageText.pick("Pedido enviado", "Request sent");
                status.color = Color.valueOf("ff9000");
            } else {
                setFriendStatus(status, f);
                if (!f.online) member.findChild("Name").color = Color.valueOf("bbbbbb");
            }

            String nk = f.nick;
            int friendId = f.id;
            // A pending sent request offers only cancel, which uses the same removeFriend call as
            // unfriending. Accepted friends get chat, profile and an unfriend option wrapped in a
            // confirmation, with addSendJoinOption applied to the whole option list.
            setAction(member, f.state == 2
                ? () -> showPlayerMenu(nk, new MenuOption[]{new MenuOption(LanguageText.pick("CANCELAR PEDIDO", "CANCEL REQUEST"),
                    "F_ICON_ADD_FRIEND_SMALL", () -> removeFriend(friendId))})
                : () -> showPlayerMenu(nk,
                    addSendJoinOption(nk, new MenuOption(LanguageText.pick("CONVERSAR", "CHAT"), "F_ICON_CHAT_SMALL",
                        () -> openFriendChat(friendId)), viewProfileOption(nk),
                    new MenuOption(LanguageText.pick("DESFAZER AMIZADE", "UNFRIEND"), "F_ICON_FRIEND_SMALL",
                        () -> showConfirm(LanguageText.pick("Desfazer a amizade com \"" + nk + "\"?",
                            "Unfriend \"" + nk + "\"?"), () -> removeFriend(friendId))))));
        }
        // Positions run only after every member has been registered with the scroller.
        clanScroll.applyPosition();

        Widget count = footer.addChild(new Widget(makeDescriptor("Footer", new String[]{"type", "Text", "font",
            "Arial", "color", "ffffff", "width", "270", "height", "35", "paddingX", "380",
            "paddingY", "360", "textAlignY", "Middle"})));
        // For example, 3 of 7 accepted friends online reads "3 of 7 online".
        count.text = LanguageText.pick(
            online + " de " + total + " online", online + " of " + total + " online");
        friendsPopup.setChildText("Member", "");
    }

    /** Online friends first, then offline friends, then friendship requests sent awaiting a reply. */
    private static int sortRank(AccountNetwork.Friend f) {
        // Online accepted friends rank 0, offline ones 1, sent requests 2. A state 1 friend would
        // rank by online flag, but those are routed to the requests section before sorting.
        return f.state == 2 ? 2 : (f.online ? 0 : 1);
    }

    /** Valida e envia um pedido de amizade pelo apelido digitado. */
    private void submitNickname() {
        // A missing field is treated like an empty entry, so the method returns without sending.
        String nick = nickField == null ? "" : nickField.getText().trim();
        if (nick.isEmpty()) return;
        // Invalid nicknames play the locked sound and keep the typed text so it can be corrected.
        if (!AccountNetwork.validNick(nick)) {
            App.notifier.showMessage(LanguageText.pick("AMIGOS", "FRIENDS"), LanguageText.pick("Apelido inv\u00e1lido", "Invalid nickname"), Color.valueOf("ed1a4c"));
            playSound("sfx_shop_locked");
            return;
        }
        sendFriendRequest(nick);
        // The field is cleared only after a valid request is handed to sendFriendRequest.
        nickField.setText("");
    }

    /** Removes or cancels a friendship relation on the server. */
    private void removeFriend(int id) {
        // Nothing is sent when no account connection can be ensured.
        if (!ensureAccountConnected()) return;
        AccountNetwork.RemoveFriend packet = new AccountNetwork.RemoveFriend();
        packet.id = id;
        App.account.send(packet);
    }

    /** Closes the friends panel, dropping the rebuild targets. */
    private void closeFriendsPanel() {
        if (friendsPanel == null) return;
        Widget panel = friendsPanel;
        // Clearing every rebuild target makes the next open build a new panel and stops later code
        // from writing into the closed one.
        footer = null; friendsPopup = null; friendsPanel = null; clanScroll = null; nickField = null;
        closePopup(panel, null);
    }

    /** Weapon named by MainGame.startRoomName, or the active weapon when there is none. */
    private static WeaponDef getLocalProfile() {
        // A name with no matching weapon, or no name at all, falls back to the active weapon.
        WeaponDef hero = MainGame.startRoomName == null ? null : WeaponDef.getByNameOrDefault(MainGame.startRoomName);
        return hero != null ? hero : PlayerState.getActiveWeapon();
    }

    // --- Match history: every multiplayer match, and its scoreboard on click ---

    /** Opens the match history panel and requests the list from the server. */
    private void openHistory() {
        // Without a logged-in account the login prompt opens instead, unless MainGame.isBusy() is
        // true; in that case the panel opens anyway and the send below is skipped when App.account
        // is null.
        if (!MainGame.isBusy() && (App.account == null || !App.account.loggedIn())) {
            showLoginPrompt();
            return;
        }
        // Only one history panel at a time; a second call while it is open does nothing.
        if (historyPanel != null) return;
        historyPanel = openPopup(new String[]{"HistoryScore/BG", "HistoryScore/Dialog"});
        // Index 1 is the dialog, the second of the two layouts passed to openPopup.
        Widget dialog = historyPanel.children.get(1);
        dialog.setChildText("Title", LanguageText.pick("HIST\u00d3RICO DE PARTIDAS", "MATCH HISTORY"));
        dialog.setChildText("MatchInfo", "");
        fillHistoryRow(dialog,
            LanguageText.pick("Partida", "Match"),
            LanguageText.pick("Modo", "Mode"),
            Texts.translate("TXT_RESULT"),
            LanguageText.pick("Abates / Mortes / Cabe\u00e7a", "Kills / Deaths / Head"));
        setAction(addWidget("HistoryScore/Close", dialog), this::closeHistory);
        // The rows go into a separate container, so showMatchHistory can clear it without removing
        // the title, header row or close button.
        historyContent = dialog.addChild(new Widget(makeRootDescriptor("HistoryContent")));
        // Starts the wait and resets the shared timer before the request goes out.
        awaitingHistory = true;
        pressTime = 0;
        showEmptyMessage(historyContent, LanguageText.pick("Carregando...", "Loading..."));
        if (App.account != null) App.account.send(new AccountNetwork.GetMatchHistory());
    }

    /** Fills a history row (the header included) with its four columns. */
    private static void fillHistoryRow(Widget row, String name, String equipment, String rank, String kd) {
        row.setChildText("Name", name);
        row.setChildText("Equipment", equipment);
        row.setChildText("Rank", rank);
        row.setChildText("KD", kd);
        row.findChild("Name").offsetX = 14;
    }

    /** Rebuilds the history list inside the panel and clears the loading message. */
    private void showMatchHistory(AccountNetwork.MatchHistory data) {
        // A reply arriving after the panel was closed is dropped, because closeHistory nulls
        // historyContent.
        if (historyContent == null) return;
        awaitingHistory = false;
        historyContent.children.clear();
        // A null reply or null match array is shown as an empty history.
        AccountNetwork.HistoryEntry[] list = data != null && data.matches != null ? data.matches : new AccountNetwork.HistoryEntry[0];
        Widget histList = historyContent.addChild(new Widget(makeDescriptor("HistoryList",
            new String[]{"width", "650", "height", "330", "paddingX", "16", "paddingY", "68"})));
        boxesKnob = new FlickScroller(histList, 0);
        if (list.length == 0) showEmptyMessage(histList, LanguageText.pick(
            "Nenhuma partida ainda.\nJogue uma partida multijogador (2+ jogadores, 1+ minuto).",
            "No matches yet.\nPlay a multiplayer match (2+ players, 1+ minute)."));
        // Indexed by the result code: 0 draw, 1 won, 2 lost, 3 left.
        String[] RESULT = {LanguageText.pick("EMPATE", "DRAW"), LanguageText.pick("GANHOU", "WON"),
            LanguageText.pick("PERDEU", "LOST"), LanguageText.pick("SAIU", "LEFT")};
        UiElement itemLayout = viewport.uiLayout.findChild("HistoryScore/Item").withWidth(650);
        for (int i1 = 0; i1 < list.length; i1++) {
            AccountNetwork.HistoryEntry m = list[i1];
            Widget row2 = new Widget(itemLayout);
            histList.addChild(row2);
            // Rows are placed every 32 px with a height of 30.
            boxesKnob.addChild(row2, 0, i1 * 32, 30);
            row2.offsetY = 0;
            row2.findChild("BG").alpha = i1 % 2 == 0 ? 0.5f : 0.3f;
            row2.findChild("VIP").visible = false;
            row2.findChild("MVP").visible = m.mvp;
            // A null or empty map name leaves lvl null, and both the map and mode columns then
            // show "-".
            LevelInfo lvl = m.map != null && !m.map.isEmpty() ? LevelInfo.getLevel(m.map) : null;
            String text1 = formatChatTime(m.date) + "   " + (lvl == null ? "-" : Texts.translate(lvl.name));
            row2.setChildText("Text1", text1);
            measureLayout.setText(viewport.getFont("Arial"), text1);
            // Shrinks the date-and-map text to fit 205 px, capped at 0.85. A 300 px text gives
            // 205/300 ≈ 0.68, and a 200 px text gives 1.025, which is capped to 0.85. The max(1,
            // …) guards against dividing by zero on an empty measurement.
            row2.findChild("Text1").fontScale = Math.min(0.85f, 205 / Math.max(1, measureLayout.width));
            // Mode codes map 1 to FFA, 3 to Knife, 4 to Rounds and 2 to Bomb; any other code shows
            // Team.
            row2.setChildText("Text2", lvl == null ? "-"
                : m.mode == 1 ? LanguageText.pick("Todos", "FFA")
                    : m.mode == 3 ? LanguageText.pick("Faca", "Knife")
                        : m.mode == 4 ? LanguageText.pick("Rounds", "Rounds")
                            : m.mode == 2 ? LanguageText.pick("Bomba", "Bomb") : LanguageText.pick("Equipe", "Team"));
            // Clamps the result into the RESULT range; -1 shows as DRAW and 5 as LEFT.
            int result = Math.max(0, Math.min(3, m.result));
            row2.setChildText("Text3", RESULT[result]);
            // Won, draw, and lost/left each get a different text color.
            row2.findChild("Text3").color = Color.valueOf(result == 1 ? "41ec1a" : result == 0 ? "ffffff" : "ed1a4c");
            row2.setChildText("Text4", m.kills + " / " + m.deaths + " / " + m.headshots);
            final int matchId = m.matchId;
            // Only entries with a positive matchId are clickable.
            if (matchId > 0) setAction(row2, () -> requestMatchScore(matchId));
        }
        boxesKnob.applyPosition();
        Widget hint = historyContent.addChild(new Widget(makeDescriptor("Tip", new String[]{"type", "Text",
            "font", "Arial", "color", "9B9B9B", "width", "300", "height", "30", "paddingX", "330",
            "paddingY", "2", "textAlignX", "Right", "textAlignY", "Middle"})));
        hint.fontScale = 0.8f;
        // The tip appears only when there is at least one match to click.
        hint.text = list.length > 0 ? LanguageText.pick("Clique numa partida para ver o placar", "Click a match to see the scoreboard")
            : "";
    }

    /** Asks the server for a match scoreboard; the score panel opens when it arrives. */
    private void requestMatchScore(int matchId) {
        // One scoreboard at a time: clicks are ignored while a panel is open or a request is
        // pending.
        if (scorePanel != null || awaitingScore) return;
        // While busy and not logged in, the scoreboard is built locally from fakeMatchScore and no
        // request is sent.
        if (MainGame.isBusy() && (App.account == null || !App.account.loggedIn())) { // offline -> sample scoreboard
            showMatchScore(fakeMatchScore(matchId));
            return;
        }
        awaitingScore = true;
        pressTime = 0;
        AccountNetwork.GetMatchScore req = new AccountNetwork.GetMatchScore();
        req.matchId = matchId;
        App.account.send(req);
    }

    /** Builds the score panel for one match, one row per player. */
    private void showMatchScore(AccountNetwork.MatchScore data) {
        // Cleared first, so a failed reply also ends the wait.
        awaitingScore = false;
        // A server reason is shown as given; a null reply or missing lines shows the not-found
        // text.
        if (data == null || data.reason != null || data.lines == null) {
            showMessage(data != null && data.reason != null ? data.reason : LanguageText.pick("Placar n\u00e3o encontrado.", "Scoreboard not found."));
            return;
        }
        scorePanel = openPopup(new String[]{"HistoryScore/BG", "HistoryScore/Dialog"});
        Widget dialog = scorePanel.children.get(1);
        LevelInfo lvl = LevelInfo.getLevel(data.map);
        dialog.setChildText("Title", Texts.translate(lvl.name) + "  -  " + Texts.translate(LevelInfo.modeLabel(data.mode))
            + "  -  " + formatChatTime(data.date) + " (" + Math.max(1, data.duration / 60) + " min)");
        dialog.findChild("Title").fontScale = 0.85f;
        dialog.setChildText("MatchInfo", "");
        // The history panel is hidden while the scoreboard is shown and made visible again by the
        // close action.
        if (historyPanel != null) historyPanel.visible = false;
        fillHistoryRow(dialog, Texts.translate("TXT_NAME"), Texts.translate("TXT_RESULT"), Texts.translate("TXT_RANK"),
            LanguageText.pick("Abates / Mortes / Cabe\u00e7a", "Kills / Deaths / Head"));
        Widget close = addWidget("HistoryScore/Close", dialog);
        // The close action keeps its own reference, because scorePanel is nulled before closePopup
        // runs.
        Widget panel = scorePanel;
        setAction(close, () -> {
            scorePanel = null;
            if (historyPanel != null) historyPanel.visible = true;
            closePopup(panel, null);
        });
        String[] RESULT = {LanguageText.pick("EMPATE", "DRAW"), LanguageText.pick("GANHOU", "WON"),
            LanguageText.pick("PERDEU", "LOST"), LanguageText.pick("SAIU", "LEFT")};
        Widget scores = dialog.addChild(new Widget(makeDescriptor("ScoreList",
            new String[]{"width", "650", "height", "330", "paddingX", "16", "paddingY", "68", "clip", "true"})));
        scores.clip = true;
        UiElement itemLayout = viewport.uiLayout.findChild("HistoryScore/Item").withWidth(650);
        // At most 11 player rows, 30 px apart; extra lines are not drawn.
        for (int i1 = 0; i1 < data.lines.length && i1 < 11; i1++) {
            AccountNetwork.ScoreLine row2 = data.lines[i1];
            Widget item = scores.addChild(new Widget(itemLayout));
            item.setOffset(0, i1 * 30);
            // The local player's row, matched by name ignoring case, gets a 0.9 alpha and its own
            // color; the others alternate 0.5 and 0.3.
            item.findChild("BG").alpha = row2.nick.equalsIgnoreCase(PlayerState.playerName) ? 0.9f : i1 % 2 == 0 ? 0.5f : 0.3f;
            if (row2.nick.equalsIgnoreCase(PlayerState.playerName)) item.findChild("BG").color = Color.valueOf("228eaa");
            item.findChild("VIP").visible = false;
            item.findChild("MVP").visible = row2.mvp;
            item.setChildText("Text1", row2.bot ? row2.nick + "  (bot)" : row2.nick);
            if (row2.bot) item.findChild("Text1").color = Color.valueOf("9B9B9B");
            int result = Math.max(0, Math.min(3, row2.result));
            item.setChildText("Text2", RESULT[result]);
            item.findChild("Text2").color = Color.valueOf(result == 1 ? "41ec1a" : result == 0 ? "ffffff" : "ed1a4c");
            // Players with level 0 or below, such as the bots in the local scoreboard, show "-"
            // instead of a rank icon.
            if (row2.level > 0) {
                Widget rank = item.addChild(new Widget(makeDescriptor("Rank", new String[]{"width", "80", "height", "30", "paddingX", "368"})));
                addRankIcon(viewport, rank, row2.level, 26);
            } else item.setChildText("Text3", "-");
            item.setChildText("Text4", row2.kills + " / " + row2.deaths + " / " + row2.headshots);
        }
    }

    /** Receives the match history and scoreboard, and times out the waits after 10 seconds. */
    private void updateNetwork(float delta) {
        // Without an account object nothing is polled, so neither wait can time out.
        if (App.account == null) return;
        if (awaitingHistory) {
            AccountNetwork.MatchHistory data = App.account.takeHistory();
            if (data != null) showMatchHistory(data);
            else if ((pressTime += delta) > 10) {
                awaitingHistory = false;
                closeHistory();
                showMessage(LanguageText.pick("O servidor n\u00e3o respondeu. Tente de novo.", "The server did not answer. Try again."));
            }
        }
        if (awaitingScore) {
            AccountNetwork.MatchScore data = App.account.takeMatchScore();
            if (data != null) showMatchScore(data);
            else if ((pressTime += delta) > 10) {
                awaitingScore = false;
                showMessage(LanguageText.pick("O servidor n\u00e3o respondeu. Tente de novo.", "The server did not answer. Try again."));
            }
        }
        // Keeps the history list flicking between frames.
        if (boxesKnob != null) boxesKnob.stepMomentum(delta);
    }

    /**
     * Does nothing when no history panel is open; nulling historyContent makes a late reply a
     * no-op in showMatchHistory.
     */
    private void closeHistory() {
        if (historyPanel == null) return;
        Widget panel = historyPanel;
        historyContent = null;
        historyPanel = null;
        boxesKnob = null;
        closePopup(panel, null);
    }

    // --- Sample data so the history panels can be shown without a server ---

    private static AccountNetwork.MatchHistory fakeMatchHistory() {
        AccountNetwork.MatchHistory data = new AccountNetwork.MatchHistory();
        // Builds 12 entries spaced 5,400,000 ms (90 minutes) apart, going back from now.
        data.matches = new AccountNetwork.HistoryEntry[12];
        long now = System.currentTimeMillis();
        for (int i1 = 0; i1 < data.matches.length; i1++) {
            AccountNetwork.HistoryEntry m = new AccountNetwork.HistoryEntry();
            m.matchId = i1 + 1;
            m.date = now - i1 * 5400000L;
            // Maps cycle through MapCatalog.MAP_NAMES in order.
            m.map = MapCatalog.MAP_NAMES[i1 % MapCatalog.MAP_NAMES.length];
            // Every third entry (0, 3, 6, 9) uses mode 1 and the rest mode 0.
            m.mode = i1 % 3 == 0 ? 1 : 0;
            m.result = new int[] {1, 2, 1, 0, 3, 1, 2, 2, 1, 1, 2, 1}[i1];
            // Left to right, i1*7 is taken modulo 20 before adding 5; for i1=3, 21%20=1 gives 6
            // kills, and the deaths line gives 3+15%11=7.
            m.kills = 5 + i1 * 7 % 20;
            m.deaths = 3 + i1 * 5 % 11;
            // Headshots alternate between 0 and 3.
            m.headshots = i1 * 3 % 6;
            m.mvp = i1 == 0 || i1 == 5;
            data.matches[i1] = m;
        }
        return data;
    }

    private static AccountNetwork.MatchScore fakeMatchScore(int matchId) {
        AccountNetwork.MatchScore data = new AccountNetwork.MatchScore();
        data.matchId = matchId;
        // Always the first map in mode 0, lasting 600 s (shown as 10 min) and dated one hour ago.
        data.map = MapCatalog.MAP_NAMES[0];
        data.mode = 0;
        data.duration = 600;
        data.date = System.currentTimeMillis() - 3600000L;
        // Each row holds autoboxed values that the loop below casts back in the commented order,
        // so the column order must match those casts.
        Object[][] rows = {
            // nick, kills, deaths, head, result, mvp, bot, level
            {"Andarilho", 22, 8, 6, 1, true, false, 18}, {"Matador99", 19, 10, 4, 2, false, false, 31},
            {"Zezinho", 15, 12, 2, 1, false, false, 9}, {"Bot 2", 12, 14, 1, 2, false, true, 0},
            {"Lua-BR", 9, 13, 3, 1, false, false, 14}, {"Sniper_Mae", 7, 15, 5, 2, false, false, 22},
            {"Bot 1", 4, 16, 0, 1, false, true, 0}, {"NovatoX", 2, 9, 0, 3, false, false, 2},
        };
        data.lines = new AccountNetwork.ScoreLine[rows.length];
        for (int i1 = 0; i1 < rows.length; i1++) {
            AccountNetwork.ScoreLine r = new AccountNetwork.ScoreLine();
            r.nick = (String)rows[i1][0];
            r.kills = (Integer)rows[i1][1];
            r.deaths = (Integer)rows[i1][2];
            r.headshots = (Integer)rows[i1][3];
            r.result = (Integer)rows[i1][4];
            r.mvp = (Boolean)rows[i1][5];
            r.bot = (Boolean)rows[i1][6];
            r.level = (Integer)rows[i1][7];
            // A result of 3 marks the player as having left.
            r.left = r.result == 3;
            data.lines[i1] = r;
        }
        return data;
    }

    private int selectedIndex = -1, hoveredIndex = -1;

    private static final float ROW_HEIGHT = 60, ROW_GAP = 4;

    private static final GlyphLayout measureLayout;

    private static final String christmasBoxIcon = "F_CHRISTMAS_BOX";
    private boolean autoLoginTried;
    private Widget giftContent;
    private Widget giftPanel2;

    /** Opens the friend chat popup (built once) and points it at the given friend. */
    private void openFriendChat(int friendId) {
        // While not busy, the chat opens only with an account connection.
        if (!MainGame.isBusy() && !ensureAccountConnected()) return;
        // The popup is built only on the first call; later calls only repoint it through
        // refreshFriendChat.
        if (chatPanel == null) {
            chatPanel = openPopup(new String[]{"FriendChat/BG", "FriendChat/Popup"});
            chatDialog = chatPanel.children.get(1);
            chatDialog.setChildText("Title", LanguageText.pick("CONVERSA", "CHAT"));
            setAction(addWidget("FriendChat/Close", chatDialog), this::closeFriendChat);
            addWidget("FriendChat/MemberBG", chatDialog);
            addWidget("FriendChat/FollowButton", chatDialog).setChildText("Title",
                LanguageText.pick("Amigos", "Friends"));
            addWidget("FriendChat/ChatBG", chatDialog);
            Widget chat = addWidget("FriendChat/Chat", chatDialog);
            chat.findChild("MSG").fitToBox = true;
            chatInput = addTextInput(chat, "");
            // Messages are capped at 150 characters.
            chatInput.maxLength = 150;
            chatInput.placeholder = LanguageText.pick("Escreva a mensagem...", "Type a message...");
            // Both the Enter key and the Send button go through sendChatMessage.
            chatInput.enterAction = this::sendChatMessage;
            setAction(addWidget("FriendChat/Send", chatDialog), this::sendChatMessage).setChildText("Title",
                LanguageText.pick("ENVIAR", "SEND"));
            // Messages go into a separate container so they can be refreshed without rebuilding
            // the dialog.
            chatContent = chatDialog.addChild(new Widget(makeRootDescriptor("ChatContent")));
        }
        refreshFriendChat(friendId);
    }

    /** (Re)points the open chat at a friend and asks the server for its history. */
    private void refreshFriendChat(int friendId) {
        // The local id is set even without an account, while the server request and
        // App.account.openChat are updated only when one exists.
        openChatFriendId = friendId;
        if (App.account != null) {
            App.account.openChat = friendId;
            AccountNetwork.GetFriendChat get = new AccountNetwork.GetFriendChat();
            get.friendId = friendId;
            App.account.send(get);
        }
        if (chatInput != null) {
            chatInput.setText(""); // new conversation: clear any unsent draft
        }
        // Keyboard focus moves to the input only on non-mobile platforms.
        if (!MainGame.isMobile()) setFocusedInput(chatInput);
        refreshChatList(true);
    }
}
