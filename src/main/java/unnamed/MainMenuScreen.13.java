/*
 * Builds and runs the clan-war part of the main menu. buildClanWarPanel lays out three columns
 * from the clan info and the current war state: open parties on the left, the player's own party
 * in the middle, and match status with recent wars on the right. Every action button ends in
 * sendWar with a numeric code. update3 runs each frame: it ticks a local search timer, rebuilds
 * the clan tab when the account's war version no longer matches the one recorded at build time,
 * and handles pending war events. The panel builder and update3 share clanWarVersionSeen,
 * elapsedSeconds and selectedPanel.
 */
package unnamed;
import com.badlogic.gdx.graphics.Color;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.GameClient;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class MainMenuScreen extends MenuScreen2 {

        private enum MenuTab { HOME, INVENTORY, SHOP, MULTIPLAYER, RANKING, QUESTS, CLAN, PASS }
        /**
         * update3 compares this against CLAN to decide whether a version change should rebuild the
         * visible tab right away.
         */
        private MenuTab currentTab;
    /**
     * update3 treats a non-null client as being in a game and shows no result or invite pop-ups
     * while it is set.
     */
    private GameClient client;

    private static class WidgetTween {
        Widget widget;
        float from;
        float to;
        Consumer<Float> onUpdate;
    }
    private Widget trackedWidget;
    private float trackedTime;
    private static final int DEFAULT_SLOT = 0;

    private static final class TimedWidget {
        Widget widget;
        float elapsed;
        float delay;
        float duration = 1.5F;
    }
    /**
     * Source of the clan id, tag, war record, recent wars and member list used by the panel and
     * the invite dialog.
     */
    private AccountNetwork.ClanInfo clanInfo;
    /**
     * The value 3 selects the war sub-tab; update3 rebuilds only on that sub-tab, and accepting an
     * invite sets it to 3 before opening the tab.
     */
    private int clanTab;

    /**
     * Starts at -1, before any panel build; buildClanWarPanel sets it to the account's current war
     * version, or 0 when there is no account.
     */
    private int clanWarVersionSeen = -1;
    /**
     * Seconds since the panel was last built, added to the searchSeconds value from the server so
     * the timer keeps counting between server updates.
     */
    private float elapsedSeconds;
    /**
     * Holds the search timer label only while the party is searching; it is null otherwise, so
     * update3 leaves the text alone.
     */
    private Widget selectedPanel;

    private enum ShopCategory { INVENTORY, WEAPON, SKINS, CHARACTER, CONSUMER, VIP, BOXES, MARKET }

    private static final class ItemCard {
        String id;
        String name;
        String icon;
        String description;
        ItemDef item;
    }

    static final String colorPurple = "7b3fc4";
        static final String colorLilac = "c58bff";
        static final String colorGold = "d4a017";

        /**
         * Set from a found match, or "" when the match carries no password, just before connecting
         * to its room.
         */
        private String roomPassword = "";

    /** Desenha a guerra de cl\u00e3s dentro da aba Cl\u00e3. */
    private void buildClanWarPanel(Widget root) {
        AccountNetwork.ClanInfo info = clanInfo;
        // Cleared first so that a rebuild without an active search leaves update3 no stale timer
        // label to write to.
        selectedPanel = null;
        // A clan id of 0 means the player has no clan, so only the hint is shown and nothing else
        // is built.
        if (info.id == 0) {
            addLabel(root, "NoClan",
                    Lang.pick("Entre num cl\u00e3 para jogar a guerra de cl\u00e3s.", "Join a clan to play clan wars."),
                    0, 120, 865, 40, "Roboto", "ffffff", "Center", 0.8f).fitToBox = true;
            return;
        }
        AccountNetwork.ClanWarState cw = getClanWar();
        // vers\u00e3o vista: o update3 reconstr\u00f3i a aba quando ela muda
        clanWarVersionSeen = App.account == null ? 0 : App.account.clanWarVersion;
        // The timer restarts from the server's searchSeconds on each rebuild, so local time is
        // never counted twice.
        elapsedSeconds = 0;

        // Faixa do pr\u00f3prio cl\u00e3 no topo.
        Widget top = root.addChild(new Widget(makeDescriptor("WarTop", new String[] {
                "type", "Rect", "color", "000000", "opacity", "60", "width", "865", "height", "34"})));
        addLabel(top, "Clan", "[" + info.tag + "] " + info.name,
                12, 0, 380, 34, "ArialBold", "ff9000", "Left", 0.85f).forceWrap = true;
        addLabel(top, "Mmr", "MMR " + info.warMmr + "     " + Lang.pick("V/D ", "W/L ") + info.warWins + " / " + info.warLosses,
                400, 0, 453, 34, "ArialBold", "ffffff", "Right", 0.85f);

        // A null state means the war data has not arrived yet; the clan header above is still
        // shown.
        if (cw == null) {
            addLabel(root, "Loading", Lang.pick("Carregando...", "Loading..."), 0, 140, 865, 40, "Arial", "9B9B9B", "Center", 0.85f);
            return;
        }
        if (!cw.enabled) {
            addLabel(root, "Off",
                    Lang.pick("A guerra de cl\u00e3s est\u00e1 desligada no servidor.", "Clan wars are turned off on the server."),
                    0, 140, 865, 40, "Arial", "9B9B9B", "Center", 0.85f);
            return;
        }

        // Party ids are positive, so any myParty of 0 or less means the player is in no party.
        boolean hasParty = cw.myParty > 0;
        boolean iAmLeader = false;
        AccountNetwork.ClanWarMember mine = null;
        if (cw.members != null) {
            for (AccountNetwork.ClanWarMember m : cw.members) {
                // If no member matches the player id, mine stays null and iAmLeader stays false,
                // which hides the ready toggle and all leader actions.
                if (m.id == getPlayerId()) { mine = m; iAmLeader = m.leader; }
            }
        }

        final float panelY = 42;
        final float panelH = 300;

        // Coluna esquerda: grupos abertos esperando entrar.
        Widget left = root.addChild(new Widget(makeDescriptor("WarLeft", new String[] {
                "type", "Rect", "color", "000000", "opacity", "45", "width", "243", "height", String.valueOf(panelH),
                "paddingY", String.valueOf(panelY)})));
        addHeader(left, Lang.pick("GRUPOS DO CL\u00c3", "CLAN PARTIES"), 0, 243);
        int partiesCount = cw.parties == null ? 0 : cw.parties.length;
        if (partiesCount == 0) {
            addLabel(left, "None", Lang.pick("Nenhum grupo aberto.", "No open party."), 0, 40, 243, 30, "Arial", "9B9B9B", "Center", 0.8f);
        }
        // At most five parties are listed, in rows 46 apart starting at y 32; for example the
        // third row (i = 2) sits at 124.
        for (int i = 0; i < partiesCount && i < 5; i++) {
            AccountNetwork.ClanWarParty p = cw.parties[i];
            Widget row = left.addChild(new Widget(makeDescriptor("Party" + i, new String[] {
                    "type", "Rect", "color", p.id == cw.myParty ? "7a4300" : "000000", "opacity", (i % 2 == 0 ? "45" : "25"),
                    "width", "243", "height", "44", "paddingY", String.valueOf(32.0f + i * 46.0f)})));
            addLabel(row, "Leader", p.leader, 8, 2, 150, 22, "ArialBold", "ffffff", "Left", 0.8f).forceWrap = true;
            String st = p.playing ? Lang.pick("EM GUERRA", "AT WAR")
                    : p.searching ? Lang.pick("PROCURANDO", "SEARCHING") : Lang.pick("ABERTO", "OPEN");
            addLabel(row, "Status", p.members + "/" + cw.maxSize + "  -  " + st, 8, 22, 150, 18, "Arial",
                    p.searching || p.playing ? "ff9000" : "9B9B9B", "Left", 0.65f);
            // JOIN appears only on another party that is neither searching nor playing and still
            // has a free slot below cw.maxSize.
            if (p.id != cw.myParty && !p.searching && !p.playing && p.members < cw.maxSize) {
                final int partyId = p.id;
                // 1 = entrar no grupo
                addButton(row, "Join", "F_BUTTON_GREEN", Lang.pick("ENTRAR", "JOIN"),
                        163, 6, 72, 32, () -> sendWar(1, partyId, 0));
            }
        }
        // CREATE PARTY is offered only to a player without a party, placed at panelH - 48 = 252.
        if (!hasParty) {
            // 0 = criar grupo
            addButton(left, "Create", "F_BUTTON_GREEN", Lang.pick("CRIAR GRUPO", "CREATE PARTY"),
                    41, panelH - 48, 160, 40, () -> sendWar(0, 0, 0));
        }

        // Coluna do meio: o grupo em si (membros, ready, convidar).
        Widget middle = root.addChild(new Widget(makeDescriptor("WarMid", new String[] {
                "type", "Rect", "color", "000000", "opacity", "45", "width", "335", "height", String.valueOf(panelH),
                "paddingX", "253", "paddingY", String.valueOf(panelY)})));
        // The member count is not capped; rows are 38 apart from y 32, so a seventh member (i = 6)
        // lands at 260.
        int members = cw.members == null ? 0 : cw.members.length;
        addHeader(middle, Lang.pick("MEU GRUPO", "MY PARTY") + (hasParty ? "  " + members + "/" + cw.maxSize : ""), 0, 335);
        if (!hasParty) {
            addTextBlock(middle, "Hint", Lang.pick("Monte um grupo com " + cw.minSize + " a " + cw.maxSize + " membros do cl\u00e3 (CRIAR GRUPO ou ENTRAR num grupo aberto). "
                            + "Todos ficam PRONTOS e o l\u00edder do grupo aperta COME\u00c7AR: o servidor procura outro cl\u00e3 do mesmo tamanho e MMR parecido.\n\n"
                            + "A guerra \u00e9 " + cw.minSize + "x" + cw.minSize + " a " + cw.maxSize + "x" + cw.maxSize + ", TDM ou Bomb. "
                            + "Vale MMR para o cl\u00e3 e o ba\u00fa do cl\u00e3 em dobro.",
                    "Make a party of " + cw.minSize + " to " + cw.maxSize + " clan members "
                            + "(CREATE PARTY or JOIN an open one). Everyone gets READY and the party leader presses START: the server looks for another clan of the same size and "
                            + "similar MMR.\n\n"
                            + "Wars are " + cw.minSize + "v" + cw.minSize + " to " + cw.maxSize + "v" + cw.maxSize + ", TDM or Bomb. "
                            + "They count for clan MMR and double clan chest points."), 12, 40, 311, 240, "ffffff", 0.72f)
                    .fitToBox = true;
        }
        for (int i = 0; i < members; i++) {
            AccountNetwork.ClanWarMember m = cw.members[i];
            Widget row = middle.addChild(new Widget(makeDescriptor("Member" + i, new String[] {
                    "type", "Rect", "color", m.id == getPlayerId() ? "7a4300" : "000000", "opacity", (i % 2 == 0 ? "45" : "25"),
                    "width", "335", "height", "36", "paddingY", String.valueOf(32.0f + i * 38.0f)})));
            Widget level = row.addChild(new Widget(makeDescriptor("Rank", new String[] {
                    "width", "36", "height", "36", "paddingX", "4"})));
            // The rank icon comes from the member's total XP converted to a level.
            addRankIcon(rankIcons, level, ExperienceConfig.getLevelForXp(m.xp), 28);
            // The name box shrinks from 175 to 150 for VIP members so it does not overlap the VIP
            // icon at x 198.
            addLabel(row, "Name", m.nick, 44, 0, m.vip ? 150 : 175, 36, "ArialBold", m.leader ? "ff9000" : "ffffff", "Left", 0.8f).forceWrap = true;
            // VIP direto na c\u00e9lula.
            if (m.vip) {
                addIcon(row.addChild(new Widget(makeDescriptor("VIP", new String[] { "width", "24", "height", "36", "paddingX", "198" }))),
                        "MenuUI", PlayerState.vipIconKey(m.vipLevel), 22, 22);
            }
            Widget lead = row.addChild(new Widget(makeDescriptor("Mark", new String[] {
                    "width", "30", "height", "36", "paddingX", "228"})));
            if (m.leader) addIcon(lead, "MenuUI", "F_KEY", 24, 24);
            Widget ready = row.addChild(new Widget(makeDescriptor("Check", new String[] {
                    "width", "30", "height", "36", "paddingX", "258"})));
            if (m.ready) addIcon(ready, "MenuUI", "F_CHECK_OK", 24, 24);
            // Only the party leader gets a kick button, only on other members, and only while the
            // party is neither searching nor playing; the removal is sent after a confirmation.
            if (iAmLeader && !m.leader && !cw.searching && !cw.playing) {
                final int memberId = m.id;
                final String nick = m.nick;
                // 8 = tirar do grupo
                addButton(row, "Kick", "F_BUTTON_RED", "X", 293, 4, 34, 28,
                        () -> showConfirm(Lang.pick("Tirar " + nick + " do grupo?", "Remove " + nick + " from the party?"),
                                () -> sendWar(8, 0, memberId)))
                        .findChild("Text").speed = 0.8f;
            }
        }
        // The action bar sits at panelH - 46 = 254 and is hidden entirely while a war is being
        // played.
        if (hasParty && !cw.playing) {
            float by = panelH - 46;
            if (iAmLeader && !cw.searching) {
                addButton(middle, "Invite", "F_BTN_SMALL", Lang.pick("CONVIDAR", "INVITE"), 8, by, 100, 38,
                        this::openInviteDialog);
            }
            if (!cw.searching) {
                // 2 = sair do grupo
                addButton(middle, "Leave", "F_BTN_SMALL", Lang.pick("SAIR", "LEAVE"), 116, by, 100, 38,
                        () -> sendWar(2, 0, 0));
            }
            // The toggle is for non-leaders only. It captures the ready flag as built, and the
            // rebuild after the next version change flips its label and code.
            if (!iAmLeader && mine != null && !cw.searching) {
                boolean ready = mine.ready;
                // 4 = pronto, 5 = n\u00e3o pronto
                addButton(middle, "Ready", ready ? "F_BUTTON_ORANGE" : "F_BUTTON_GREEN",
                        ready ? Lang.pick("N\u00c3O PRONTO", "UNREADY") : Lang.pick("PRONTO", "READY"), 224, by, 103, 38,
                        () -> sendWar(ready ? 5 : 4, 0, 0));
            }
        }

        // Coluna direita: status da busca/partida e hist\u00f3rico curto.
        Widget right = root.addChild(new Widget(makeDescriptor("WarRight", new String[] {
                "type", "Rect", "color", "000000", "opacity", "45", "width", "267", "height", String.valueOf(panelH),
                "paddingX", "598", "paddingY", String.valueOf(panelY)})));
        addHeader(right, Lang.pick("PARTIDA", "MATCH"), 0, 267);
        String msg;
        // The status text takes the first matching case: playing, then searching, then in a party,
        // then no party.
        if (cw.playing) {
            msg = Lang.pick("SEU GRUPO EST\u00c1 EM GUERRA", "YOUR PARTY IS AT WAR");
        } else if (cw.searching) {
            msg = Lang.pick("PROCURANDO PARTIDA", "FINDING MATCH");
        } else if (hasParty) {
            msg = iAmLeader ? Lang.pick("Todos prontos? Aperte COME\u00c7AR.", "Everyone ready? Press START.")
                    : Lang.pick("Aguardando o l\u00edder do grupo", "Waiting for the party leader");
        } else {
            msg = Lang.pick("Crie ou entre num grupo", "Create or join a party");
        }
        // The status text is orange while searching and white otherwise.
        addLabel(right, "Status", msg, 8, 34, 251, 26, "ArialBold", cw.searching ? "ff9000" : "ffffff", "Center", 0.8f).forceWrap = true;
        // The label is kept in selectedPanel so that update3 can rewrite its text each frame.
        if (cw.searching) {
            // o contador sobe localmente (elapsedSeconds) em update3
            selectedPanel = addLabel(right, "Timer", formatTime(cw.searchSeconds), 8, 60, 251, 40, "Roboto", "ffffff", "Center", 1.1f);
        }
        // Both language variants are built, and the count of other searching parties replaces the
        // "none" text when it is above zero.
        addLabel(right, "Others", Lang.pick(cw.searchingClans == 0 ? "Nenhum outro cl\u00e3 procurando agora"
                        : cw.searchingClans + " grupo(s) de outros cl\u00e3s procurando",
                cw.searchingClans == 0 ? "No other clan searching now"
                        : cw.searchingClans + " party(ies) from other clans searching"), 8, 100, 251, 22, "Arial", "9B9B9B", "Center", 0.7f).forceWrap = true;
        // A leader of an idle party sees START; any member of a searching party sees STOP in the
        // same spot.
        if (hasParty && iAmLeader && !cw.searching && !cw.playing) {
            // 6 = come\u00e7ar a busca
            addButton(right, "Start", "F_BUTTON_GREEN", Lang.pick("COME\u00c7AR", "START"),
                    48, 126, 172, 46, () -> sendWar(6, 0, 0));
        } else if (hasParty && cw.searching) {
            // 7 = parar a busca
            addButton(right, "Stop", "F_BUTTON_ORANGE", Lang.pick("PARAR", "STOP"),
                    48, 126, 172, 46, () -> sendWar(7, 0, 0));
        }

        addLabel(right, "HistoryTitle", Lang.pick("\u00daLTIMAS GUERRAS", "LAST WARS"), 8, 180, 251, 20, "Arial", "ff9000", "Left", 0.72f);
        // Shows at most the first four wars of the clan record, in rows 24 apart from y 202; the
        // fourth row is at 274.
        int wars = info.wars == null ? 0 : Math.min(info.wars.length, 4);
        if (wars == 0) {
            addLabel(right, "NoWars", Lang.pick("Nenhuma ainda", "None yet"), 8, 202, 251, 20, "Arial", "9B9B9B", "Left", 0.7f);
        }
        for (int i = 0; i < wars; i++) {
            AccountNetwork.ClanWarEntry w = info.wars[i];
            // Result 1 is a win and 2 is a loss; any other value is shown as E in white.
            String verb = w.result == 1 ? Lang.pick("V", "W") : w.result == 2 ? Lang.pick("D", "L") : "E";
            String color = w.result == 1 ? "41ec1a" : w.result == 2 ? "ff4d6d" : "ffffff";
            float y = 202 + i * 24;
            addLabel(right, "WarRes" + i, verb, 8, y, 20, 22, "ArialBold", color, "Center", 0.75f);
            addLabel(right, "WarVs" + i, "[" + w.enemyTag + "] " + w.score + " x " + w.enemyScore + (w.forfeit ? " W.O." : ""),
                    30, y, 160, 22, "Arial", "ffffff", "Left", 0.7f).forceWrap = true;
            // Rated wars show a signed change, such as +12 or -8, with 0 shown as +0 in grey.
            // Unrated wars show a dash.
            addLabel(right, "WarMmr" + i, w.rated ? (w.mmrChange >= 0 ? "+" : "") + w.mmrChange : "-",
                    190, y, 69, 22, "Arial", w.mmrChange > 0 ? "41ec1a" : w.mmrChange < 0 ? "ff4d6d" : "9B9B9B", "Right", 0.7f);
        }
    }

    /** Abre a lista de membros online do cl\u00e3 fora do grupo para convidar. */
    private void openInviteDialog() {
        AccountNetwork.ClanWarState cw = getClanWar();
        // Returns without a message when the clan members or the war state are not loaded.
        if (clanInfo == null || clanInfo.members == null || cw == null) return;
        // Holds the ids of the current war-party members, so they are left out of the invite list.
        Set inGroup = new HashSet();
        if (cw.members != null) {
            for (AccountNetwork.ClanWarMember m : cw.members) inGroup.add(m.id);
        }
        List options = new ArrayList();
        for (AccountNetwork.ClanMember m : clanInfo.members) {
            // Skips offline members, members already in the war party, and the player.
            if (!m.online || inGroup.contains(m.id) || m.id == getPlayerId()) continue;
            final int memberId = m.id;
            // 3 = convidar
            options.add(new MenuScreen2.MenuOption(m.nick, "F_ICON_CLAN_SMALL", () -> sendWar(3, 0, memberId)));
            // The list is capped at six entries, in the clan member list's order.
            if (options.size() >= 6) break;
        }
        if (options.isEmpty()) {
            showMessage(Lang.pick("Nenhum membro do cl\u00e3 online fora do grupo agora.", "No clan member online outside the party right now."));
            return;
        }
        // Each chosen entry sends an invite for that member's id.
        showPlayerMenu(Lang.pick("CONVIDAR PARA O GRUPO", "INVITE TO PARTY"), (MenuScreen2.MenuOption[]) options.toArray(new MenuScreen2.MenuOption[0]));
    }

    /** Atualiza o contador e os avisos da guerra de cl\u00e3s. */
    private void update3(float delta) {
        // Without an account there is no war state or event to handle, and the local timer does
        // not advance.
        if (App.account == null) return;
        // contador local da busca e atualiza\u00e7\u00e3o da aba Cl\u00e3 quando a vers\u00e3o muda
        elapsedSeconds += delta;
        AccountNetwork.ClanWarState csw = App.account.clanWar;
        if (selectedPanel != null && csw != null && csw.searching) {
            // For example, searchSeconds 45 and elapsedSeconds 3.9 gives 45 + 3 = 48 seconds,
            // because the cast truncates.
            selectedPanel.text = formatTime(csw.searchSeconds + (int) elapsedSeconds);
        }
        // Rebuilds only when the war sub-tab of the clan tab is visible; otherwise the version
        // mismatch stays until the panel is next built.
        if (currentTab == MenuTab.CLAN && clanTab == 3 && clanWarVersionSeen != App.account.clanWarVersion) {
            refreshTab(); // reconstr\u00f3i a aba na hora
        }
        String warMsg = App.account.takeWarReason();
        // A non-null reason text is shown as an orange notification titled clan war.
        if (warMsg != null) App.notifier.show(Lang.pick("GUERRA DE CL\u00c3S", "CLAN WAR"), warMsg, Color.valueOf("ff9000"));
        // Partida achada: guarda a senha e conecta ao host da partida.
        AccountNetwork.ClanWarFound found = App.account.takeWarFound();
        // A found match is handled before the pause and in-game check, so it connects even from
        // those states. The return defers the other events to a later frame.
        if (found != null) {
            playSound("sfx_mp_xp_gain");
            App.notifier.show(Lang.pick("SUA PARTIDA EST\u00c1 PRONTA!", "YOUR GAME IS READY!"),
                    "[" + found.myTag + "] x [" + found.enemyTag + "]", Color.valueOf("ff9000"));
            roomPassword = found.password == null ? "" : found.password;
            // The host from the match is passed through resolveHost, and the port is given for
            // both port arguments.
            connectToRoom(App.account.resolveHost(found.host), found.port, found.port);
            return;
        }
        // Pop-ups s\u00f3 quando o jogador est\u00e1 no menu (n\u00e3o em cima do pause nem na partida).
        if (isPauseMenuOpen() || client != null || isMatchRunning()) return;
        AccountNetwork.ClanWarResult result = App.account.takeWarResult();
        // At most one pop-up is opened per frame; a result is shown first, and an invite is not
        // read on that frame.
        if (result != null) {
            showWarResult(result);
            return;
        }
        AccountNetwork.ClanWarInvite invite = App.account.takeWarInvite();
        if (invite != null) {
            final int partyId = invite.partyId;
            showYesNo(Lang.pick(invite.from + " chamou voc\u00ea para o grupo de guerra do cl\u00e3.\nEntrar no grupo?",
                            invite.from + " invited you to the clan war party.\nJoin the party?"),
                    () -> {
                        sendWar(1, partyId, 0);
                        // The sub-tab is set before refreshing or switching tabs, so the war panel
                        // is what gets built.
                        clanTab = 3;
                        if (currentTab == MenuTab.CLAN) refreshTab(); else showTab(MenuTab.CLAN);
                    },
                    // 9 = recusar o convite
                    () -> sendWar(9, partyId, 0));
        }
    }

    /**
     * Shows a cancellation notice or a result summary for a finished war, with MMR details when
     * the war was rated.
     */
    private void showWarResult(AccountNetwork.ClanWarResult r) {
        // A null enemy name leaves only the bracketed tag.
        String enemy = "[" + r.enemyTag + "] " + (r.enemyName == null ? "" : r.enemyName);
        // A cancelled war shows only the enemy and the optional reason, with no score, sound or
        // MMR.
        if (r.cancelled) {
            showMessage(Lang.pick("Guerra contra " + enemy + " cancelada.\n", "War against " + enemy + " cancelled.\n")
                    + (r.reason == null ? "" : r.reason));
            return;
        }
        // Result 1 is a clan victory, 2 is a defeat, and any other value is a draw.
        String title = r.result == 1 ? Lang.pick("VIT\u00d3RIA DO CL\u00c3!", "CLAN VICTORY!")
                : r.result == 2 ? Lang.pick("DERROTA DO CL\u00c3", "CLAN DEFEAT") : Lang.pick("EMPATE", "DRAW");
        StringBuilder sb = new StringBuilder(title).append("\n")
                .append(Lang.pick("Contra ", "Against ")).append(enemy).append("\n")
                .append(r.score).append(" x ").append(r.enemyScore)
                .append(r.forfeit ? " (W.O.)" : "");
        if (r.rated) {
            // The change is mmrAfter minus mmrBefore. For example, 1000 to 1015 prints (+15), and
            // 1000 to 990 prints (-10), since a negative number carries its own sign.
            sb.append("\nMMR ").append(r.mmrBefore).append(" \u2192 ").append(r.mmrAfter)
              .append(" (").append(r.mmrAfter >= r.mmrBefore ? "+" : "")
              .append(r.mmrAfter - r.mmrBefore).append(")");
        } else if (r.reason != null) {
            sb.append("\n").append(r.reason);
        }
        // The level-up sound plays only on a win; a loss or draw plays the menu confirm sound.
        playSound(r.result == 1 ? "sfx_level_up" : "sfx_menu_confirm");
        showMessage(sb.toString());
    }

}
