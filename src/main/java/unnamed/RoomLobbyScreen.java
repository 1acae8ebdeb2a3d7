/*
 * Runs the lobby of an online room. It has a room tab with the map, setting rows, two player
 * canvases, chat, a weapon slot and action buttons, an inventory tab that takes its place, and a
 * popup for inviting friends. The constructor builds the fixed widgets once. refreshLobby rebuilds
 * everything that depends on session.lobby and session.players, and update calls it only when
 * polled messages or the running match clock mark the view dirty. Arrows, team headers, kicks,
 * chat, ready and start only send messages through session, so what is shown changes when the
 * server's state comes back through session.poll. Scroll and touch input goes to the friends list
 * while the popup is open, otherwise to the shop content.
 */
package unnamed;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.GameClient;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

// lobby de uma sala online: configuracoes (mapa, kills, tempo), os 2 times/jogadores, chat e convites
public class RoomLobbyScreen extends MenuScreen2 {
    /**
     * Match lengths in seconds: 300 is shown as "5 min". nearestOption snaps the current limit to
     * this list and steps along it.
     */
    private static final int[] TIME_LIMITS = {300, 600, 900, 1200, 1800}; // 5..30min
    /**
     * Rows drawn per team canvas. Without teams a column can grow past this, and its rows then
     * shrink.
     */
    private static final int MAX_TEAM_SLOTS = 5;
    private static final GlyphLayout LABEL_LAYOUT = new GlyphLayout();

    /**
     * Default height of a player row, also used as the spacing between chat lines. refreshLobby
     * shrinks player rows when a column holds more than 5.
     */
    private static final float ROW_HEIGHT = 35;
    /**
     * Y of the second canvas when both columns use full-height rows: a 24px header plus 5 rows of
     * 35 is 199, so 205 leaves a small gap.
     */
    private static final float TEAM_SECTION_Y = 205;
    /**
     * Shared room connection and state. Every view reads from it and every change is sent through
     * it.
     */
    private final Session session;
    private final Widget matchPanel, teamsContainer, chatList, notifications, inventoryPage,
            selectHighlight;

    /**
     * Non-null only while the inventory tab's shop is built. onScroll and the touch handlers use
     * null to mean there is nothing to scroll.
     */
    private FlickScroller shopScroll;
    
    /**
     * shopScrollY keeps the shop position across rebuilds. lastTouchY is shared by the shop and
     * friends drags to compute each drag delta.
     */
    private float shopScrollY, lastTouchY;
    private boolean shopDragging;
    private final Widget[] teamCanvases = new Widget[2];
    private final Widget mapImage, mapTitle, mapLeftButton, mapRightButton;
    private final Widget killsRow, killsValue, timeRow, playersRow, modeRow, autoAimRow;

    /** botoes {menos, mais} de cada config */
    private final Widget[] switchButtons = new Widget[8];
    /**
     * Index into switchButtons: setting*2 holds the minus arrow and setting*2+1 the plus arrow, so
     * 4 settings fill the 8 slots.
     */
    private static final int SETTING_SCORE = 0, SETTING_TIME = 1, SETTING_MODE = 2, SETTING_AUTO_AIM = 3;
    /**
     * Each setting row is 34 tall and rows are 36 apart, so row 4 (players) sits at y 144.
     */
    private static final float SWITCH_HEIGHT = 34, ROW_STEP = 36;
    private final Widget startButton, readyButton, teamButton, inviteFriendsButton, joinButton;
    private final Widget weaponSlot; // arma do slot da sala (troca com setas)
    private final Widget[] weaponBags = new Widget[2];
    private final TextInput chatInput; // campo de digitar do chat
    /**
     * Index 0..3 into the active bag. cycleWeapon keeps it in range with mod 4.
     */
    private int selectedWeapon; // indice das armas possiveis no slot
    /**
     * Starts at -1 so the first refreshChat always builds the four chat rows, even when the chat
     * is empty (size 0).
     */
    private int lastChatSize = -1;
    /**
     * Set by startMatch. Stops the autoStartMatch auto-start in update from sending StartMatch again.
     */
    private boolean matchStarted;
    /**
     * Seconds since this screen opened. Drives the button pulse and the delayed actions in update.
     */
    private float elapsed;

    /**
     * Build order matters: refreshWeaponSlot and refreshLobby at the end read widgets created
     * above, so they must stay last.
     */
    public RoomLobbyScreen(MainGame game, Session session) {
        super(game);
        this.session = session;
        addTopAndBottomBars();

        // The home button does not leave at once; confirmQuit asks first and only then closes the
        // session.
        Widget back = setAction(addToRoot("BaseMenu/HomeButton"), this::confirmQuit);
        back.setChildText("Text", Texts.translate("TXT_QUIT").toUpperCase());
        // showInventory moves this highlight to x 168 under the ROOM button or x 334 under
        // INVENTORY.
        selectHighlight = root.addChild(new Widget(makeDescriptor("Select", "type", "Sprite", "sprite", "MenuUI", "frame", "F_SELECT", "width", "162", "height", "65")));
        selectHighlight.setOffset(168, 0);
        Widget roomBtn = setAction(addToRoot("BaseMenu/TopBarButton"), () -> showInventory(false));
        roomBtn.setOffset(170, 0);
        roomBtn.findChild("Text").text = Texts.translate("TXT_ROOM");
        Widget invBtn = setAction(addToRoot("BaseMenu/TopBarButton"), () -> showInventory(true));
        invBtn.setOffset(336, 0);
        invBtn.findChild("Text").text = Texts.translate("TXT_INVENTORY");
        Widget left = root.addChild(new Widget(makeDescriptor("Split", "type", "Sprite", "sprite", "MenuUI", "frame", "F_SPLIT", "width", "2", "height", "65")));
        left.setOffset(163, 0);
        Widget right = root.addChild(new Widget(makeDescriptor("Split", "type", "Sprite", "sprite", "MenuUI", "frame", "F_SPLIT", "width", "2", "height", "65")));
        right.setOffset(333, 0);

        // faixa de notificacoes
        notifications = root.addChild(new Widget(renderer.uiLayout.getElement("BaseMenu/Notifications")
                .withWidth(renderer.worldWidth - 140)));
        // The bar is 140px narrower than the world width, and forceWrap lets a long room name plus
        // status break across lines.
        notifications.findChild("Text").forceWrap = true;

        // painel principal da sala
        Widget state = addWidget("BaseMenu/StateUI", addToRoot("BaseMenu/StateCanvas"));
        // matchPanel is the whole room tab. showInventory hides it while the inventory page is
        // shown in the same StateCanvas.
        matchPanel = addWidget("CreateMatch/Container", state);

        // pagina de inventario, oculta por padrao
        inventoryPage = state.addChild(new Widget(makeRootDescriptor("InventoryPage")));
        inventoryPage.visible = false;

        // canvas dos 2 times
        teamsContainer = matchPanel.addChild(new Widget(makeRootDescriptor("Teams")));
        for (int team = 0; team < 2; team++) {
            Widget arena = addWidget("CreateMatch/CanvasTeam", teamsContainer);
            // First positions only: refreshLobby moves the second canvas again whenever it
            // rebuilds the rows.
            arena.setOffset(0, team * TEAM_SECTION_Y);
            teamCanvases[team] = arena;
        }

        // mapa (com setas para trocar quando for o dono)
        Widget mapPanel = addWidget("CreateMatch/Map", matchPanel);
        mapImage = mapPanel.findChild("IMG");
        mapTitle = addWidget("CreateMatch/MapTitle", mapPanel);
        // These three title markers are hidden here and nothing in this screen turns them back on.
        for (String key : new String[]{"Sniper", "Knife", "Grenade"}) {
            mapTitle.findChild(key).visible = false;
        }
        mapLeftButton = setAction(addWidget("CreateMatch/MapButtonLeft", mapPanel), () -> changeMap(-1));
        mapRightButton = setAction(addWidget("CreateMatch/MapButtonRight", mapPanel), () -> changeMap(1));

        // linhas de configuracao
        Widget config = addWidget("CreateMatch/OptionContainer", matchPanel);
        // The value box width is 236 - valueWidth - 40, so passing 66 gives the mode text 130px
        // instead of the 68px the other rows get. The 0.78 scale fits the longer mode names.
        modeRow = addSettingRow(config, 0, Localizer2.pick("Modo:", "Mode:"), SETTING_MODE, 66);
        modeRow.fontScale = 0.78f;
        modeRow.offsetY = 3;
        autoAimRow = addSettingRow(config, 1, Texts.translate("TXT_AUTO_AIM") + ":",
                SETTING_AUTO_AIM, 128);
        // addSettingRow returns the Value widget, so killsRow is the text that shows the score
        // limit number.
        killsRow = addSettingRow(config, 2, Localizer2.pick("Abates:", "Kills:"), SETTING_SCORE, 128);
        // Value's parent is the SwitchValue box, and that box's parent is the row item.
        // refreshLobby retitles this row between "Rounds:" and "Kills:".
        killsValue = killsRow.parent.parent; // linha SwitchText dos abates
        timeRow = addSettingRow(config, 3, Texts.translate("TXT_TIME") + ":", SETTING_TIME, 128);
        // Setting -1 creates no arrows, so this row only shows the player count in a 160px box at
        // x 112.
        playersRow = addSettingRow(config, 4, Texts.translate("TXT_PLAYERS") + ":", -1, 128);

        // chat da sala (campo de digitar + enviar + lista de mensagens)
        Widget chat = addWidget("CreateMatch/ChatText", matchPanel);
        // Chat messages are capped at 80 characters. Pressing submit and clicking SEND both go
        // through sendChat.
        chatInput = addTextInput(chat, "");
        chatInput.maxLength = 80;
        chatInput.enterAction = this::sendChat;
        chatInput.placeholder = Localizer2.pick("Clique para escrever...", "Click to type...");
        // The typing field wraps its text instead of running past its box.
        chat.findChild("MSG").fitToBox = true;
        setAction(addWidget("CreateMatch/SendButton", matchPanel), this::sendChat);
        addWidget("CreateMatch/ListChatBG", matchPanel);
        chatList = addWidget("CreateMatch/ListChat", matchPanel);

        // botoes inferiores + slot de arma + bolsas/setas
        Widget controls = addWidget("CreateMatch/BagGroup", matchPanel);
        addWidget("CreateMatch/WeaponSlotSplit", controls);
        weaponBags[0] = setAction(addWidget("CreateMatch/WeaponBag1", controls), () -> selectBag(0));
        weaponBags[1] = setAction(addWidget("CreateMatch/WeaponBag2", controls), () -> selectBag(1));
        weaponSlot = addWidget("CreateMatch/WeaponSlot", controls);
        // Clicking the weapon picture opens the inventory with focusedWeaponSlot pointing at the
        // shown slot and the shop scrolled to the top.
        setAction(weaponSlot.findChild("IMG"), () -> {
            selectedTab = selectedWeapon;
            shopScrollY = 0;
            showInventory(true);
        });
        // The arrows only change which of the active bag's 4 weapons is previewed. Nothing is sent
        // until a bag is chosen or the loadout is applied.
        setAction(addWidget("CreateMatch/WPLeft", weaponSlot), () -> cycleWeapon(-1));
        setAction(addWidget("CreateMatch/WPRight", weaponSlot), () -> cycleWeapon(1));
        startButton = setAction(addWidget("CreateMatch/StartButton", matchPanel), this::startMatch);
        readyButton = setAction(addWidget("CreateMatch/ReadyButton", matchPanel), this::toggleReady);
        // partida ja comecou: entrar durante a rodada
        joinButton = setAction(addWidget("CreateMatch/StartButton", matchPanel), this::joinMatch);
        joinButton.findChild("Start").visible = false;
        Widget joinText = joinButton.addChild(new Widget(makeDescriptor("JoinText", "type", "Text", "width", "172",
                "height", "50", "font", "ArialBold", "color", "ffffff", "textAlignX", "Center",
                "textAlignY", "Middle")));
        joinText.text = Localizer2.pick("ENTRAR NA PARTIDA", "JOIN MATCH");
        joinText.fontScale = 0.8f;
        // refreshLobby shows it only in team modes outside clan wars.
        teamButton = setAction(addWidget("CreateMatch/InviteButton", matchPanel), this::switchTeam);
        teamButton.setChildText("Title", Localizer2.pick("TIME", "TEAM"));
        // mesmo estilo do botao TIME: abre o popup de convite de amigos
        inviteFriendsButton = setAction(addWidget("CreateMatch/InviteButton", matchPanel), this::openInviteFriends);
        inviteFriendsButton.setChildText("Title", Localizer2.pick("CONVIDAR", "INVITE"));
        inviteFriendsButton.findChild("Title").fontScale = 0.85f;

        // Fills the weapon slot and the lobby from the current GameState and session before the
        // first frame.
        refreshWeaponSlot();
        refreshLobby();
        // The startGameName value "inventory" opens the inventory tab right away.
        if ("inventory".equals(MainGame.startGameName)) {
            showInventory(true);          // abre a aba inventario pra olhar
        }
        // The value "longtext" pushes three long lines into session.chat, which refreshChat then
        // wraps into its four rows.
        if ("longtext".equals(MainGame.startGameName)) {
            session.chat.add("Viajants: oi pessoal, alguem quer jogar bomb no mapa da piramide depois dessa partida? chamem os amigos");
            session.chat.add("Matador99: bora");
            session.chat.add("SniperBR: kkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkk");
        }
        // invite/inviteoff: abre o popup de convite logo depois de entrar na sala
        autoInviteP = ("invite".equals(MainGame.startGameName)
                || "inviteoff".equals(MainGame.startGameName)) && game.accountClient != null;
    }

    // --- constroi uma linha de configuracao (label + valor + [-][+]) ---
    /**
     * @return o Value da linha, onde o valor da configuracao e mostrado
     */
    private Widget addSettingRow(Widget parent, int row, String label, int setting, float valueWidth) {
        // Every row is a SwitchText item sized 278x34, placed row*36 down the option container.
        Widget item = parent.addChild(new Widget(renderer.uiLayout.getElement("CreateMatch/SwitchText")
                .withSize(278, SWITCH_HEIGHT)));
        item.setOffset(0, row * ROW_STEP);
        item.setChildText("Title", label);
        item.findChild("Title").offsetY = -4;
        Widget xSwitch = item.addChild(new Widget(renderer.uiLayout.getElement("CreateMatch/SwitchValue")
                .withWidth(setting >= 0 ? 236 - valueWidth - 40 : 160)));
        // With arrows, the value box starts 40px right of the minus arrow. For valueWidth 128 it
        // sits at x 168 and is 68 wide, between arrows at 128 and 236. Without arrows it starts at
        // x 112.
        xSwitch.setOffset(setting >= 0 ? valueWidth + 40 : 112, -5);
        if (setting >= 0) { // linhas informativas so mostram o valor, sem setas
            final int s = setting;
            // The setting index is copied to the final s so each arrow's lambda keeps its own
            // setting. Direction -1 or +1 goes to changeSetting.
            switchButtons[setting * 2] = setAction(addWidget("CreateMatch/SwitchLeft", item), () -> changeSetting(s, -1));
            switchButtons[setting * 2 + 1] = setAction(addWidget("CreateMatch/SwitchRight", item), () -> changeSetting(s, 1));
            switchButtons[setting * 2].setOffset(valueWidth, -2);
            switchButtons[setting * 2 + 1].setOffset(236, -2);
        }
        // Returns the Value child, so callers can write the setting's text straight into it.
        return xSwitch.findChild("Value");
    }

    // --- estado ---
    private void refreshLobby() {
        // Rebuilds the whole room tab from session state. It is called once at construction and
        // then from update when the state may have changed.
        Network.LobbyState lobby = session.lobby;
        final boolean war = session.clanWar();
        // In a clan war nobody counts as owner here, so the map arrows, setting arrows and START
        // button stay hidden for everyone.
        final boolean owner = session.isOwner() && !war; // partida de clas não tem dono nem config
        // Whether the current mode splits players into teams 1 and 2. This decides how players are
        // assigned to the two canvases below.
        boolean team = Network.teams(lobby.mode);
        Network.PlayerInfo me = session.me();

        LevelInfo level = LevelInfo.getLevel(lobby.map);
        mapImage.texture = findRegion("Map", level.frame);
        mapTitle.setChildText("Title", Texts.translate(level.name));
        // The map can only be changed by the owner while the room is idle (state 0).
        mapLeftButton.visible = mapRightButton.visible = owner && lobby.state == 0;

        modeRow.text = Texts.translate(LevelInfo.modeLabel(lobby.mode));
        autoAimRow.text = Texts.translate(lobby.autoAim ? "TXT_ON" : "TXT_OFF");
        killsRow.text = String.valueOf(lobby.scoreLimit);
        // Round-based modes relabel the score limit row as rounds.
        killsValue.setChildText("Title", Network.rounds(lobby.mode)
                ? Localizer2.pick("Rounds:", "Rounds:") : Localizer2.pick("Abates:", "Kills:"));
        // modos por round mostram o tempo do round; os demais, o tempo da partida
        boolean rounds = Network.rounds(lobby.mode);
        // Round modes show a fixed 120 seconds, which appears as "2 min/round". Other modes show
        // timeLimit/60, so 900 becomes "15 min".
        int roundSecs = (lobby.mode == 4 ? 120 : 120);
        timeRow.text = rounds ? (roundSecs / 60) + " min/round"
                : lobby.timeLimit / 60 + " min";
        // The maximum shown is never below the current count, e.g. 7 players in a room with
        // maxPlayers 6 shows "7 / 7".
        playersRow.text = session.players.size + " / "
                + Math.max(lobby.maxPlayers, session.players.size);
        // setas de configuracao so para o dono, com a sala ociosa
        for (Widget b : switchButtons) {
            // All arrows are set from owner and idle state first, then the time and score pairs
            // are hidden per mode. Hiding has to come after, or this loop would show them again.
            if (b != null) b.visible = owner && lobby.state == 0;
        }
        if (rounds) { // modos por round: setas de tempo somem
            switchButtons[SETTING_TIME * 2].visible = switchButtons[SETTING_TIME * 2 + 1].visible = false;
        }
        if (lobby.mode == 2) { // modo 2: setas de abates somem
            switchButtons[SETTING_SCORE * 2].visible = switchButtons[SETTING_SCORE * 2 + 1].visible = false;
        }        

        // lista de jogadores (os reais + bots locais de playtest), ordenada por id
        Array<Network.PlayerInfo> players = new Array<>();
        // The players are copied into an Array so the list can be extended and sorted without
        // touching session.players.
        for (Network.PlayerInfo p : session.players.values()) players.add(p);
        // When startRoomName is "lobby", forcedBotCount > 0 and screenshotPath is set, forcedBotCount
        // extra PlayerInfo entries are added with ids starting at 900. They exist only in this
        // local list.
        if ("lobby".equals(MainGame.startRoomName) && MainGame.forcedBotCount > 0 && MainGame.screenshotPath != null) {
            for (int b = 0; b < MainGame.forcedBotCount; b++) {
                Network.PlayerInfo bot = new Network.PlayerInfo();
                bot.id = 900 + b;
                // nomes longos em algumas linhas pra testar a quebra do nome
                bot.name = (b % 3 == 0) ? ("JogadorComNomeLongo" + b) : ("Jogador " + (b + 1));
                bot.level = 1 + b * 3;
                bot.vip = (b % 4 == 0); // alguns bots sao VIP pra testar o layout do badge
                bot.vipLevel = bot.vip ? 3 : 0;
                bot.ready = (b % 2 == 0);
                bot.platform = b % 2;
                players.add(bot);
            }
        }
        // Sorting by id ascending keeps each player in the same slot across refreshes, whatever
        // order session.players returns.
        players.sort((cA, cB) -> cA.id - cB.id);

        // times: 5 vagas por time; sem times: jogadores divididos em 2 colunas
        int maxPerTeam = team ? MAX_TEAM_SLOTS : Math.max(MAX_TEAM_SLOTS,
                (Math.max(lobby.maxPlayers, players.size) + 1) / 2);
        // mais de 5 por coluna: encolhe a linha pra caber
        float ROW = maxPerTeam > MAX_TEAM_SLOTS
                ? Math.min(ROW_HEIGHT, (float) Math.floor(386f / (2 * maxPerTeam))) : ROW_HEIGHT;
        // Example without teams and maxPlayers 16: maxPerTeam = max(5, 17/2) = 8, and ROW =
        // min(35, floor(386/16)) = 24. The second canvas then starts at 24 + 8*24 = 216. With
        // teams, rows are always 5 of 35 and the second canvas sits at 205.
        for (int team2 = 0; team2 < 2; team2++) {
            Widget arena = teamCanvases[team2];
            // Both canvases are cleared and rebuilt every refresh, so the old rows and their click
            // handlers are dropped along with the children.
            arena.children.clear();
            arena.setOffset(0, team2 == 0 ? 0 : (team || maxPerTeam == MAX_TEAM_SLOTS
                    ? TEAM_SECTION_Y : 24 + maxPerTeam * ROW));

            // jogadores deste canvas: pelo time ou, sem times, pela posicao na lista
            Array<Network.PlayerInfo> members = new Array<>();
            // With teams, a player belongs here when player.team equals canvas+1. Without teams,
            // the sorted index splits the list: with maxPerTeam 8, indices 0..7 go left and 8..15
            // go right. maxPerTeam is at least half the list rounded up, so no index reaches a
            // third column.
            for (int i = 0; i < players.size; i++) {
                Network.PlayerInfo player = players.get(i);
                if (team ? player.team == team2 + 1 : (i / maxPerTeam == team2)) {
                        members.add(player);
                    }
            }
            // The header is blue for team 1, red for team 2, and grey when there are no teams.
            Widget title = arena.addChild(new Widget(makeDescriptor("Header", "type", "Rect", "width", "278",
                    "height", "22", "color", team ? (team2 == 0 ? "228ea9" : "ed1a4c") : "555555", "opacity", "90")));
            Widget titleText = title.addChild(new Widget(makeDescriptor("Label", "type", "Text", "width", "268", "height", "22",
                    "paddingX", "10", "font", "ArialBold", "textAlignY", "Middle", "color", "ffffff")));
            // The team capacity is half of maxPlayers rounded up with a floor of 2, e.g. 10 gives
            // "3/5" and 0 gives "1/1". Without teams the header shows the total count instead.
            titleText.text = team ? session.teamName(team2 + 1) + "   " + members.size + "/"
                    + ((Math.max(lobby.maxPlayers, 2) + 1) / 2)
                    : Texts.translate("TXT_PLAYERS") + "   " + players.size
                    + "/" + Math.max(lobby.maxPlayers, players.size);
            // Without teams only the first column gets a header, and the second column appears
            // only when the players overflow the first.
            title.visible = team || team2 == 0;
            arena.visible = team || team2 == 0 || players.size > maxPerTeam; // sem times: segunda coluna so quando precisa

            // com times: clicar no cabecalho de outro time entra nele
            if (team && me != null && me.team != team2 + 1 && lobby.state != 2
                    && !session.clanWar()) {
                final int targetTeam = team2 + 1;
                setAction(title, () -> session.send(setTeamRequest(targetTeam)));
            }

            // uma linha por vaga
            final UiElement rowTemplate = createPlayerTemplate(ROW - 2);
            for (int i = 0; i < maxPerTeam; i++) {
                Widget item = arena.addChild(new Widget(rowTemplate));
                // Rows start below the 24px header when it is shown. A headerless second column
                // starts at 0, because its canvas was already moved down.
                item.setOffset(0, (title.visible ? 24 : 0) + i * ROW);
                item.findChild("MVP").visible = false;
                Network.PlayerInfo player = i < members.size ? members.get(i) : null;
                // o badge VIP vai depois do nome
                item.findChild("VIP").visible = false;
                // The key icon marks the room owner, whose id comes from lobby.ownerId.
                item.findChild("Key").visible = (player != null && player.id == lobby.ownerId);
                // dono da sala: o icone de pronto ocupa a vaga mas fica invisivel
                item.findChild("Ready").visible = player != null && (player.ready || player.id == lobby.ownerId);
                item.findChild("Ready").alpha = player != null && player.id == lobby.ownerId ? 0f : 1f;

                if (player != null) {
                    // The rank icon is capped at 30px and is 6 smaller than the row, e.g. ROW 24
                    // gives 18.
                    addRankIcon(renderer, item.findChild("Icon"), player.level, Math.min(30, ROW - 6));
                }
                item.findChild("Key").offsetX = KEY_ICON_X;
                // o nome encolhe para caber o badge VIP e o icone de pronto
                Widget name = resizeButton(item, "PlayerName",
                        195 - (player != null && player.vip ? (20 + 6) : 0) - (player != null ? 22 : 0));
                // The name box was just sized to 195 px, minus 26 for a VIP badge and minus 22 for
                // any player. So a VIP gets 147, a regular player 173 and an empty slot 195, and
                // PlayerNameFormatter's text wraps inside that width.
                name.text = player == null ? "" : PlayerNameFormatter.formatName(player);
                name.palette = PlayerNameFormatter.RARITY_COLORS;
                name.forceWrap = true;
                if (ROW < ROW_HEIGHT) name.fontScale = 0.85f; // salas cheias: fonte menor
                // Only the local player's name is tinted orange; null leaves the template color.
                name.color = (player != null && player.id == session.myId)
                        ? Color.valueOf("ff9000") : null;
                // afterName is the x where the platform icon starts: after the VIP badge when
                // there is one, otherwise right after the measured name.
                float afterName;
                if (player != null && player.vip) {
                    afterName = addVipBadge(item, name, name.text, player.vipLevel);
                } else {
                    afterName = textWidth(name, name.text);
                }
                // The platform box is pushed right by paddingX afterName and takes the full row
                // height, so the icon lines up with the name whatever its length.
                if (player != null) {
                    // icone da plataforma logo apos o nome/VIP (altura da linha)
                    addPlatformIcon(item.addChild(new Widget(makeDescriptor("PlatformBox", "width", "20",
                            "height", String.valueOf(item.data.height), "paddingX", String.valueOf(afterName))
                    )), player.platform, 18);
                }
                if (player == null) {
                    item.findChild("BG").alpha = 0.45f; // slot vazio
                }

                // Only rows of other human players get a click handler; the own row, bots and
                // empty slots do nothing.
                if (player != null && player.id != session.myId && !player.bot) {
                    final String nick = player.name;
                    final int playerId = player.id;
                    setAction(item, () -> {
                        // The kick permission is checked again at click time, since ownership or
                        // clan war status can change after the row was built.
                        boolean canKick = session.isOwner() && !session.clanWar(); // partida de clã não expulsa
                        // When logged in to the account server, a profile popup opens with a kick
                        // action, or with null when kicking is not allowed.
                        if (game.accountClient != null && game.accountClient.loggedIn()) {
                            // logado no servidor de contas: popup de perfil
                            showPlayerPopup(nick, canKick ? () -> kickPlayer(playerId) : null);
                        } else {
                            // Without an account login, a menu is built instead. For the owner
                            // outside clan wars, the array grows by one to add a kick entry that
                            // asks for confirmation before kickPlayer.
                            MenuOption[] options = addSendJoinOption(nick, friendMenuOption(nick), viewProfileOption(nick));
                            if (session.isOwner() && !session.clanWar()) {
                                options = Arrays.copyOf(options, options.length + 1);
                                options[options.length - 1] = new MenuOption(
                                        Localizer2.pick("EXPULSAR DA SALA", "KICK FROM ROOM"),
                                        null, () -> showConfirm(Localizer2.pick(
                                                "Expulsar " + nick + " da sala? Ele não consegue entrar de novo nesta sala.",
                                                "Kick " + nick + " from the room? They can't join this room again."),
                                                () -> kickPlayer(playerId)));
                            }
                            showPlayerMenu(nick, options);
                        }
                    });
                }
            }
        }
        // botoes: config só com sala ociosa; durante a rodada aparece o ENTRAR NA PARTIDA
        boolean playing = lobby.state == 1;
        // ending is true for any non-idle state, including state 1, so START and READY are
        // disabled in every state except idle.
        boolean ending = lobby.state != 0;
        // The owner gets START and the others get READY; neither shows while the match is running,
        // when JOIN takes their place.
        startButton.visible = owner && !playing;
        readyButton.visible = !owner && !playing && !war; // partida de clas começa sozinha
        joinButton.visible = playing;
        startButton.enabled = !ending;
        readyButton.enabled = !ending;
        boolean ready = (me != null && me.ready);
        readyButton.findChild("Ready").visible = !ready;
        readyButton.findChild("Unready").visible = ready;
        // botao TIME: troca de time
        teamButton.visible = team && !war;
        // The TEAM button stays usable while idle and during play, so a player can pick a side
        // before joining. It is disabled only in the other non-idle states.
        teamButton.enabled = !ending || playing;
        inviteFriendsButton.visible = !war; // partida de clã vem convocada, não convida
        inviteFriendsButton.enabled = !ending;
        // The TEAM button is shifted 106px left, since it uses the same layout as the INVITE
        // button.
        teamButton.offsetX = -106f;

        // notificacao: status da sala
        int stillWaiting = 0;
        for (Network.PlayerInfo other : session.players.values()) {
            if (!other.ready && other.id != lobby.ownerId && !other.bot) stillWaiting++;
        }
        String status;
        // Status priority: clan war before start, then match running with the clock, then ended,
        // then the owner's or guest's waiting text.
        if (war && !playing && !ending) {
            status = Localizer2.pick("GUERRA DE CLÃS: " + session.teamName(1)
                            + " x " + session.teamName(2) + ". Começa sozinha quando todos entrarem.",
                    "CLAN WAR: " + session.teamName(1) + " x " + session.teamName(2)
                            + ". Starts by itself when everyone is in.");
        } else if (playing) {                                                                       
            // The running match shows the local countdown, e.g. 125.7 seconds becomes "2:05".
            status = Localizer2.pick("Partida em andamento (" + formatTime(session.timeLeft)
                    + "). Escolha o time e toque em ENTRAR NA PARTIDA.",
                    "Match in progress (" + formatTime(session.timeLeft)
                            + "). Pick your team and tap JOIN MATCH.");
        } else if (ending) {
            status = Texts.translate("TXT_STATUS_END_MATCH");                                                                                                          
        } else if (owner) {
            status = stillWaiting == 0
                    ? Localizer2.pick("Todos prontos! Clique em COMEÇAR.",
                    "Everyone is ready! Click START.")
                    : Localizer2.pick("Aguardando " + stillWaiting + " jogador(es) ficar(em) pronto(s)",
                    "Waiting for " + stillWaiting + " player(s) to get ready");
        } else {
            status = me != null && me.ready
                    ? Localizer2.pick("Aguardando o dono da sala iniciar",
                    "Waiting for the room owner to start")
                    : Localizer2.pick("Clique em PRONTO quando estiver preparado",
                    "Click READY when you are set");
        }
        // The room name, when set, is prefixed to the status, joined by "  -  ".
        notifications.setChildText("Text", (lobby.roomName == null ? "" : lobby.roomName + "  -  ") + status);
    }

    /** box do badge (24px) com o icone do nivel VIP, logo apos o nome */
    private float addVipBadge(Widget parent, Widget name, String playerName, int level) {
        // The badge box starts where the measured name ends. The returned x adds its 24px width
        // and a 2px gap, e.g. a name ending at 100 puts the platform icon at 126.
        final float offset = textWidth(name, playerName);
        Widget vip = parent.addChild(new Widget(makeDescriptor("VipBadge", "width", "24",
                "height", String.valueOf(parent.data.height), "paddingX", String.valueOf(offset))));
        // The VIP icon is square, at most 22px and 4px smaller than the row, e.g. a 22px row gives
        // 18.
        float size = Math.min(22, parent.data.height - 4);
        addIcon(vip, "MenuUI", GameState.vipIconKey(level), size, size);
        return offset + 24 + 2;
    }

    private UiElement createPlayerTemplate(float rowHeight) {
        final UiElement base = renderer.uiLayout.getElement("CreateMatch/TeamItem")
                .withSize(278, rowHeight);
        // Rows of 33 or more (full 35-px rows minus 2) use the layout as defined.
        if (rowHeight >= 33) {
            return base; // tamanho padrão: template intocado
        }
        // linhas compactas: icones e nome ajustados a altura da linha
        final String square = String.valueOf(rowHeight - 4);
        final String pad = "2";
        for (int i = 0; i < base.children.size; i++) {
            UiElement child = base.children.get(i);
            // Each matching child is replaced in place by its resized version. Children with other
            // ids keep their layout values.
            switch (child.id) {
                case "Icon" -> base.children.set(i, child.withAttributes(
                        "width", square, "height", square, "paddingY", pad));
                case "VIP", "MVP", "Key", "Ready" -> base.children.set(i, child.withAttributes(
                        "width", square, "height", square, "paddingY", pad, "stretch", "true"));
                case "PlayerName" -> base.children.set(i, child.withAttributes(
                        "height", String.valueOf(rowHeight), "paddingY", "0", "textAlignY", "Middle"));
            }
        }
        return base;
    }

    // --- chat da sala ---

    /** largura renderizada de um label (fonte real + padding) pro box do ícone começar logo apos */
    private float textWidth(Widget name, String text) {
        // The label's left padding plus the rendered width of the text in its own font, plus a 6px
        // gap. This is the x where a following icon should start.
        return name.data.paddingX + PlayerNameFormatter.fitWidth(renderer.getFont(
                name.data.font), text, name.data.width) + 6;
    }

    /**
     * The chat always draws exactly this many rows; when there are fewer lines, empty dimmed rows
     * fill the top.
     */
    private static final int CHAT_LINES = 4;
    /**
     * The width each chat message is wrapped to before it is split into rows.
     */
    private static final float CHAT_WRAP_WIDTH = 258;
    /**
     * Horizontal offset of the owner's key icon inside a player row.
     */
    private static final float KEY_ICON_X = 244;

    private void refreshChat() {
        // The rebuild runs only when the number of messages changed since the last build, so
        // calling this every frame from update costs little.
        if (lastChatSize == session.chat.size) return;
        lastChatSize = session.chat.size;
        chatList.children.clear();
        final int visibleLines = CHAT_LINES;
        // linha longa quebra em varias linhas; mostra as ultimas
        BitmapFont chatFont = renderer.getFont(renderer.uiLayout.getElement(
                "CreateMatch/ChatItem").findChild("Message").font);
        Array<String> lines = new Array<>();
        // Walks messages from newest to oldest and inserts each one's wrapped lines at the front,
        // last line first, so the result reads oldest to newest. It stops at 4 lines. If the
        // newest message wraps to 3 lines and the one before to 2, only that earlier message's
        // last line is kept.
        for (int m = session.chat.size - 1; m >= 0 && lines.size < visibleLines; m--) {
            Array<String> wrapped = wrapText(chatFont, session.chat.get(m), CHAT_WRAP_WIDTH);
            for (int line = wrapped.size - 1; line >= 0 && lines.size < visibleLines; line--) {
                lines.insert(0, wrapped.get(line));
            }
        }
        // Lines are bottom-aligned. With 2 lines, rows 0 and 1 get msgIndex -2 and -1 and stay
        // empty and dimmed, and rows 2 and 3 show the text.
        for (int line = 0; line < visibleLines; line++) {
            int msgIndex = line - (visibleLines - lines.size);
            Widget item = addWidget("CreateMatch/ChatItem", chatList);
            item.setOffset(0, line * ROW_HEIGHT);
            item.setChildText("Message", msgIndex >= 0 ? lines.get(msgIndex) : "");
            if (msgIndex < 0) item.findChild("BG").alpha = 0.4f; // linhas vazias
        }
    }

    /**
     * A single layout reused by every wrapText call to measure text instead of allocating one per
     * word.
     */
    private static final GlyphLayout WRAP_LAYOUT = new GlyphLayout();
    /**
     * Non-null while the invite popup is open. openInviteFriends returns early when it is set, and
     * update uses it to decide whether to refresh the list.
     */
    private Widget friendsPopup;
    private Widget friendsContent;
    private FlickScroller friendsScroll;
    private boolean friendsDragging;

    /**
     * quebra o texto em varias linhas pro caber na largura (palavra por palavra);
     * palavra maior que a linha vem particionada
     */
    private static Array<String> wrapText(BitmapFont font, String text, float maxWidth) {
        // Greedy word wrap: words are appended while the measured line fits maxWidth. A word that
        // does not fit closes the current line, and a word wider than a whole line is cut into
        // pieces.
        Array<String> lines = new Array<>();
        StringBuilder current = new StringBuilder();
        // The text is split on single spaces, so two spaces in a row produce an empty word, which
        // is then joined with spaces like any other.
        for (String word : text.split(" ")) {
            String candidate = current.length() == 0 ? word : current + " " + word;
            WRAP_LAYOUT.setText(font, candidate);
            // The candidate fits, so it replaces the current line and the next word is tried
            // against it.
            if (WRAP_LAYOUT.width <= maxWidth) {
                current.setLength(0);
                current.append(candidate);
                continue;
            }
            // a linha atual fecha e a palavra comeca uma nova (se couber); pode virar varias linhas
            if (current.length() > 0) {
                lines.add(current.toString());
                current.setLength(0);
            }
            String rest = word; // palavra maior que a linha: parte em pedacos
            while (true) {
                WRAP_LAYOUT.setText(font, rest);
                if (WRAP_LAYOUT.width <= maxWidth) {
                    current.append(rest);
                    break;
                }
                // The cut starts at one character short of the whole word and walks down until the
                // prefix fits. If nothing fits it stops at 1, so a line holds at least one
                // character. The remainder goes around the loop again until it fits and becomes
                // the new current line.
                int cut = rest.length() - 1;
                while (cut > 1) {
                    WRAP_LAYOUT.setText(font, rest.substring(0, cut));
                    if (WRAP_LAYOUT.width <= maxWidth) break;
                    cut--;
                }
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut);
            }
        }
        // The trailing line is added. An empty message still yields one empty line, so it takes
        // one chat row.
        if (current.length() > 0 || lines.isEmpty()) lines.add(current.toString());
        return lines;
    }
                  
    // --- eventos ---
    /** slot de arma do room: exibe a arma da bolsa ATIVA */
    private void refreshWeaponSlot() {
        // The slot shows the weapon named at selectedWeapon in the active bag. When that name
        // finds no WeaponDef, it falls back to GameState's active weapon.
        WeaponDef weapon = WeaponDef.findByName(GameState.bags[GameState.activeBag][selectedWeapon]);
        if (weapon == null) weapon = GameState.getActiveWeapon();
        int usedBag = GameState.activeBag;
        // The slot shows only the weapon name; the level and damage texts are cleared.
        weaponSlot.setChildText("Gun", weapon.name).setChildText("LV", "").setChildText("Damages", "");
        Widget portrait = weaponSlot.findChild("IMG");
        // The portrait is cleared before the icon is added, otherwise icons from earlier refreshes
        // would pile up.
        portrait.children.clear();
        addItemIcon(portrait, weapon, 160, 60);
        // bolsas: opacidade cheia na atual, 0.25 na outra
        weaponBags[0].findChild("BG1").alpha = usedBag == 0 ? 1f : 0.25f;
        weaponBags[1].findChild("BG1").alpha = usedBag == 1 ? 1f : 0.25f;
        // Bag 2's label shows "2" when it is owned and "+" otherwise.
        weaponBags[1].setChildText("Text", GameState.bag2Owned ? "2" : "+"); // "+" quando não tem a bolsa 2
    }

    private static Network.SetTeam setTeamRequest(int team) {
        // Builds the team-change request. The server decides, and the new team shows up through a
        // later lobby update.
        Network.SetTeam msg = new Network.SetTeam();
        msg.team = team;
        return msg;
    }

    /** troca para o outro time */
    private void switchTeam() {
        Network.PlayerInfo player = session.me();
        // Team 1 asks for 2 and any other team asks for 1. Without the own PlayerInfo, nothing is
        // sent.
        if (player != null) session.send(setTeamRequest(player.team == 1 ? 2 : 1));
    }

    private static String formatTime(float seconds) {
        // Negative time is clamped to 0 and fractions are dropped, so 125.7 becomes "2:05" and -3
        // becomes "0:00". Seconds under 10 get a leading zero.
        int value = Math.max(0, (int) seconds);
        return value / 60 + ":" + (value % 60 < 10 ? "0" : "") + value % 60;
    }

    /** partida ja rodando: entra direto nela */
    private void joinMatch() {
        // Joining is only possible while the match is running (state 1). Otherwise the click does
        // nothing.
        if (session.lobby.state != 1) return;
        playSound("sfx_menu_confirm");
        session.send(new Network.JoinMatch());
        // JoinMatch is sent, then the loading screen opens with the match built from the current
        // time left. This screen is disposed only after the swap.
        game.setScreen(new LoadingScreen(game, session, session.match(session.timeLeft)));
        dispose();
    }

    private void toggleReady() {
        Network.PlayerInfo me = session.me();
        Network.SetReady msg = new Network.SetReady();
        // Sends the opposite of the current ready flag. Without the own PlayerInfo, it sends ready
        // = true.
        msg.ready = !(me != null && me.ready);
        session.send(msg);
        playSound(msg.ready ? "sfx_menu_confirm" : "sfx_menu_back_popup");
    }

    private void startMatch() {
        // Refuses to start while any human other than the owner is not ready. This is the same
        // rule that drives the stillWaiting count in the status text.
        for (Network.PlayerInfo other : session.players.values()) {
            if (!other.ready && other.id != session.lobby.ownerId && !other.bot) {
                showMessage(Texts.translate("TXT_ALERT_READY"));
                return;
            }
        }
        playSound("sfx_menu_confirm");
        session.send(new Network.StartMatch());
        // Marks the start as requested. The screen only changes when MatchStart arrives in update.
        matchStarted = true;
    }

    // mapas pelos quais as setas navegam, conforme o modo escolhido
    private void changeMap(int direction) {
        // Collects the playable maps that support the lobby's current mode, in LevelInfo order.
        // The arrows step through this list.
        Array<LevelInfo> available = new Array<>();
        for (LevelInfo level : LevelInfo.getLevels()) {
            if (Level.isPlayableMap(level.levelId) && level.isModeAvailable(session.lobby.mode)) {
                available.add(level);
            }
        }
        if (available.isEmpty()) return;
        // If the current map is not in the list, indexOf gives -1 and navigation starts from index
        // 0.
        int currentIndex = Math.max(0, available.indexOf(LevelInfo.getLevel(session.lobby.map), true));
        // Adding the list size keeps the index non-negative: with 4 maps, index 0 and direction -1
        // gives (0-1+4)%4 = 3, so it wraps to the last map.
        LevelInfo next = available.get((currentIndex + direction + available.size) % available.size);
        // Only the map changes; the other settings are copied from the lobby, because
        // LobbySettings carries all fields at once.
        Network.LobbySettings settings = currentSettings();
        settings.map = next.levelId;
        if (!next.isModeAvailable(settings.mode)) {
            // mapa não suporta o modo atual: cai no modo 0
            settings.mode = 0;
            settings.scoreLimit = LevelInfo.pickRoundValue(settings.mode, settings.scoreLimit);
        }
        // The new map shows up when the server's updated lobby state comes back.
        session.send(settings);
    }

    // setas das configuracoes: abates, tempo, modo e auto-aim
    private void changeSetting(int setting, int direction) {
        Network.LobbySettings settings = currentSettings();
        if (setting == SETTING_SCORE) {
            // The score limit snaps to the nearest option for the mode, then steps one option in
            // the arrow's direction.
            settings.scoreLimit = nearestOption(LevelInfo.getRoundOptions(settings.mode), settings.scoreLimit, direction);
        } else if (setting == SETTING_TIME) {
            // Example: timeLimit 700 is nearest to 600, and +1 gives 900. For 750, exactly between
            // two options, the earlier one (600) wins.
            settings.timeLimit = nearestOption(TIME_LIMITS, settings.timeLimit, direction);
        } else if (setting == SETTING_MODE) {
            settings.mode = cycleMode(settings.mode, direction);
            // modo não suporta a quantidade de jogadores da sala: avisa e não troca
            int humans = 0;
            for (Network.PlayerInfo player : session.players.values()) if (!player.bot) humans++;
            // When the room has more humans than the new mode allows, a message is shown and
            // nothing is sent, so the mode stays as it was.
            if (humans > LevelInfo.maxPlayersFor(settings.mode)) {
                showMessage(Localizer2.pick("A sala tem " + humans + " jogadores e o modo "
                                + Texts.translate(LevelInfo.modeLabel(settings.mode)) + " vai até "
                                + LevelInfo.maxPlayersFor(settings.mode) + " (5 x 5).",
                        "The room has " + humans + " players and "
                                + Texts.translate(LevelInfo.modeLabel(settings.mode)) + " allows up to "
                                + LevelInfo.maxPlayersFor(settings.mode) + " (5 x 5)."));
                return;
            }
            // ajusta o limite de abates ao modo e o mapa pro 1o compativel
            settings.scoreLimit = LevelInfo.pickRoundValue(settings.mode, settings.scoreLimit);
            if (!LevelInfo.getLevel(settings.map).isModeAvailable(settings.mode)) {
                for (LevelInfo level : LevelInfo.getLevels()) {
                    if (Level.isPlayableMap(level.levelId) && level.isModeAvailable(settings.mode)) {
                        settings.map = level.levelId;
                        break;
                    }
                }
            }
        } else {
            settings.autoAim = !settings.autoAim;
        }
        // Only mode and auto-aim changes are saved to GameState, together with the adjusted score
        // limit. Map, time and score arrows are not saved.
        if (setting == SETTING_MODE || setting == SETTING_AUTO_AIM) { // persiste modo e auto-aim
            GameState.mode = settings.mode;
            GameState.scoreLimit = settings.scoreLimit;
            GameState.autoAim = settings.autoAim;
            GameState.save();
        }
        playSound("sfx_menu_select");
        // All edits are sent as a full LobbySettings, and the rows update only when the server's
        // lobby state returns.
        session.send(settings);
    }

    /** snapshot das configs atuais; o edit envia um campo e segura os outros */
    private Network.LobbySettings currentSettings() {
        // Copies every lobby setting, so an edit can change one field and send the rest unchanged.
        Network.LobbySettings settings = new Network.LobbySettings();
        settings.map = session.lobby.map;
        settings.scoreLimit = session.lobby.scoreLimit;
        settings.timeLimit = session.lobby.timeLimit;
        settings.mode = session.lobby.mode;
        settings.autoAim = session.lobby.autoAim;
        return settings;
    }

    // ciclo das setas do MODO
    static int cycleMode(int mode, int direction) {
        // The arrows move through modes in this order, not by number: mode 1 with +1 goes to 3,
        // and mode 0 with -1 wraps to 2.
        int[] order = {0, 4, 1, 3, 2};
        int index = 0;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == mode) index = i; // modo desconhecido cai no inicio do ciclo
        }
        // Any negative direction steps back and anything else, including 0, steps forward. Adding
        // the length keeps the index non-negative.
        return order[(index + (direction < 0 ? -1 : 1) + order.length) % order.length];
    }

    /** valor da lista mais proximo do atual, deslocado pela direcao */
    private static int nearestOption(int[] list, int value, int direction) {
        // A linear search for the closest entry. The strict < keeps the first of two equally close
        // entries.
        int index = 0;
        for (int i = 1; i < list.length; i++) {
            if (Math.abs(list[i] - value) < Math.abs(list[index] - value)) index = i;
        }
        // Clamping means stepping past either end stays on the end value, e.g. 1800 with +1 stays
        // 1800.
        return list[MathUtils.clamp(
                index + direction, 0, list.length - 1)];
    }

    // --- loadout da sala: escolha da bolsa ativa ---
    private void selectBag(int bagIndex) {
        // Bag 2 cannot be selected until bag2Owned is true. The player is told where to buy it
        // instead.
        if (bagIndex == 1 && !GameState.bag2Owned) {
            showMessage(Localizer2.pick("Compre a BOLSA 2 no menu (CASA ou LOJA > Inventario).",
                    "Buy BAG 2 in the menu (HOME or SHOP > Inventory)."));
            return;
        }
        // The bag choice is saved to GameState first, so focusedIndex reads the new active bag.
        GameState.selectBag(bagIndex);
        GameState.save();
        playSound("sfx_menu_weapon_equip");
        // focusedIndex also calls refreshWeaponSlot, so the slot and bag opacity update here too.
        focusedIndex(); // envia a arma ativa da bolsa selecionada ao servidor
    }

    /** setas navegam entre as 4 armas da bolsa ativa */
    private void cycleWeapon(int direction) {
        // Adding 4 before the mod keeps the index in 0..3, e.g. 0 with -1 becomes 3.
        selectedWeapon = (selectedWeapon + direction + 4) % 4;
        refreshWeaponSlot();
    }

    // --- pagina de inventario (aba do room) ---
    private void showInventory(boolean show) {
        // Asking for the tab that is already shown does nothing, so no sound plays and no rebuild
        // happens.
        if (show == inventoryPage.visible) return;
        playSound(show ? "sfx_menu_confirm" : "sfx_menu_back_popup");
        matchPanel.visible = !show;
        inventoryPage.visible = show;
        selectHighlight.setOffset(show ? 334 : 168, 0);
        if (show) {
            onInventoryRefresh(false);
        } else {
            // The shop widgets are dropped and shopScroll is nulled, so scroll and touch input
            // stop going to it. shopScrollY still holds the position for the next visit.
            inventoryPage.children.clear(); // solta a loja quando sair da aba
            shopScroll = null;
            refreshWeaponSlot(); // equipar la pode ter trocado o loadout: atualiza o slot de arma
        }
    }

  

    @Override
    protected void onInventoryRefresh(boolean first) {
        if (first) shopScrollY = 0; // aba nova: volta pro topo
        // The page is rebuilt from scratch: the menu bar with its back button and hint, then the
        // scrolling shop created at shopScrollY, so the position is kept across rebuilds.
        inventoryPage.children.clear();
        Widget info = addWidget("Shop/MenuBar", inventoryPage);
        Widget back = setAction(info.addChild(new Widget(renderer.uiLayout.getElement("Shop/Button")
                .withWidth(240))), () -> showInventory(false));
        back.setOffset(48, 3);
        back.setChildText("Text", Localizer2.pick("< VOLTAR PARA A SALA", "< BACK TO THE ROOM"));
        Widget hint = info.addChild(new Widget(makeDescriptor("Info", "type", "Text", "font", "Myriad", "color", "cecece",
                "width", "520", "height", "46", "alignX", "Right", "paddingX", "48", "paddingY", "3",
                "textAlignX", "Right", "textAlignY", "Middle")));
        hint.text = Localizer2.pick("O que você equipar aqui vale na partida",
                "What you equip here is used in the match");
        // conteudo com scroll (desliza com o dedo)
        shopScroll = buildInventory(addWidget("Shop/Content", inventoryPage), shopScrollY);
    }

   
    /** envia ao servidor a arma primária + arma ativa da bolsa ativa e os gears */
    @Override
    protected void focusedIndex() {
        sendLoadout(session);
        // The slot is refreshed after sending, so it matches the loadout just sent.
        refreshWeaponSlot();
    }

    /** Envia a loadout e os gears da bolsa ativa; a troca de bolsa do GameScreen tambem usa. */
    static void sendLoadout(Session session) {
        // Sends the primary weapon and the active bag's active weapon, then the combined gear
        // stats, as two separate messages.
        session.send(Network.SelectLoadout.of(GameState.getPrimaryWeapon(), GameState.getActiveWeapon()));
        ItemDef.EquipmentStats stats = GameState.aggregateGearStats();
        Network.SetGear gear = new Network.SetGear();
        gear.armor = stats.armor;
        gear.headArmor = stats.headArmor;
        gear.armorRatio = stats.armorRatio;
        gear.headArmorRatio = stats.headArmorRatio;
        gear.fallReduction = stats.fallReduction;
        // With no back bag equipped, the field is sent as null.
        gear.back = stats.backBag == null ? null : stats.backBag.name;
        gear.extras = GameState.getAvailableGear();
        session.send(gear);
    }

    // --- rolagem do conteudo ---
  
    @Override
    protected boolean handleScroll(float delta) {
        // While the friends popup is open it takes all wheel input. Velocity is zeroed so a
        // running fling does not fight the wheel step of 60 per unit.
        if (friendsScroll != null) { // o popup de amigos segura a rolagem
            friendsScroll.velocity = 0;
            friendsScroll.scrollBy(delta * FRIENDS_SCROLL_SPEED);
            return true;
        }
        // The shop scrolls 70 per wheel unit, but only when no popup is on top of it.
        if (shopScroll != null && !hasPopup()) { // a loja por baixo do popup fica parada
            shopScroll.velocity = 0;
            shopScroll.scrollBy(delta * 70);
            return true;
        }
        return false;
    }

    @Override
    protected void onPress(float x, float y) {
        // com o popup de amigos aberto, o drag rola a LISTA deles (não a loja)
        if (friendsScroll != null) {
            // A drag on the friends list starts only inside its area. lastTouchY is recorded
            // either way, and the shop never starts a drag while the popup is open.
            friendsDragging = friendsScroll.node.containsPoint(x, y);
            if (friendsDragging) friendsScroll.beginDrag();
            lastTouchY = y;
            return;
        }
        // The shop drag starts only when the shop exists, no popup is open and the touch is inside
        // the shop area.
        shopDragging = shopScroll != null && !hasPopup()
                && shopScroll.node.containsPoint(x, y);
        if (shopDragging) shopScroll.beginDrag();
        lastTouchY = y;
    }

    @Override
    protected boolean handleDrag(float x, float y) {
        if (friendsDragging && friendsScroll != null) {
            // Each move scrolls by the change in y since the last event, then stores y so the next
            // delta is relative.
            friendsScroll.dragBy(y - lastTouchY);
            lastTouchY = y;
            return true;
        }
        if (shopDragging && shopScroll != null) {
            shopScroll.dragBy(y - lastTouchY);
            lastTouchY = y;
            return true;
        }
        return false;
    }

    @Override
    protected boolean handleRelease(float x, float y) {
        // Both drags end here and both flags are cleared. Returning false does not consume the
        // release.
        if (shopDragging && shopScroll != null) shopScroll.endDrag();
        if (friendsDragging && friendsScroll != null) friendsScroll.endDrag();
        friendsDragging = shopDragging = false;
        return false;
    }

    private void sendChat() {
        String text = chatInput.getText();
        // Empty input sends nothing. After sending, the field is cleared, and the message appears
        // only once it is in session.chat.
        if (text.isEmpty()) return;
        Network.ChatMessage msg = new Network.ChatMessage();
        msg.text = text;
        session.send(msg);
        chatInput.setText("");
    }

    private void kickPlayer(int userId) {
        // Sends the kick request for a player's id. The row disappears when the server's
        // PlayerLeft or lobby update arrives.
        Network.KickPlayer kick = new Network.KickPlayer();
        kick.id = userId;
        session.send(kick);
    }

    // --- popup de convite de amigos ---
    private int friendsVersionSeen = -1;
    /**
     * Used once, only while owner, half a second after opening; update clears it before opening
     * the popup.
     */
    private boolean autoInviteP; // abre o popup de convite uma vez (modo de teste invite/inviteoff)
    private boolean friendsOverride, friendsLoggedInSeen; // override = amigos de exemplo, sem o servidor de contas
    /**
     * Maps a friend's user id to the time the invite was sent. While under 15 s, the row shows
     * SENT; update removes expired entries.
     */
    private final Map<Integer, Long> inviteSentTimes = new HashMap<>(); // userId -> quando convidou
    private static final long INVITE_COOLDOWN_MS = 15_000;
    private static final float FRIENDS_SCROLL_SPEED = 60;

    private void openInviteFriends() {
        // Only one popup at a time. When no account connection is up and the game is not busy, a
        // reconnect is started so the list can load.
        if (friendsPopup != null) return;
        if (!MainGame.isBusy() && !accountAvailable()) game.resetReconnect();
        friendsPopup = openPopup(new String[]{"Friend/BG", "Friend/Popup"});
        // Child 1 is the "Friend/Popup" element, the second entry passed to openPopup, after the
        // background.
        Widget popup = friendsPopup.children.get(1);
        popup.setChildText("Title", Localizer2.pick("CONVIDAR AMIGOS", "INVITE FRIENDS"));
        setAction(addWidget("Friend/Close", popup), this::closeInviteFriends);
        Widget info = popup.addChild(new Widget(makeDescriptor("Info", "type", "Text", "font", "Arial", "color", "ffffff",
                "width", "320", "height", "200", "paddingX", "25", "paddingY", "60", "textAlignY", "Top")));
        info.fitToBox = true;
        info.text = Localizer2.pick(
                "Chame seus amigos para esta sala.\n\nQuem estiver online recebe o convite na hora e entra direto pelo menu (o convite vale por 2 minutos).\n\nPara chamar quem não é seu amigo, adicione pelo botão AMIGOS do menu.",
                "Call your friends to this room.\n\nFriends that are online get the invite right away "
                        + "and join straight from the menu (the invite lasts 2 minutes).\n\nTo call "
                        + "someone else, add them with the FRIENDS button in the menu.");
        addWidget("Friend/MemberBG", popup); // fundo atras da lista
        addWidget("Friend/FollowButton", popup).setChildText("Title", Localizer2.pick("Amigos", "Friends"));
        friendsContent = popup.addChild(new Widget(makeRootDescriptor("InviteContent")));
        // Asks the account client for a fresh friends list when the popup opens. refreshFriends
        // shows the cached list until the new version arrives.
        if (game.accountClient != null) game.accountClient.requestFriends(true); // pede a lista atual ao abrir
        refreshFriends();
    }

    private void closeInviteFriends() {
        if (friendsPopup == null) return;
        // Clearing these fields makes update, onScroll and the touch handlers stop treating the
        // popup as open.
        Widget popup = friendsPopup;
        friendsContent = null;
        friendsPopup = null;
        friendsScroll = null;
        friendsDragging = false;
        closePopup(popup, null);
    }

    private boolean accountAvailable() {
        // True when the sample friends are in use or the account client is logged in.
        // refreshFriends and update compare this with friendsLoggedInSeen to notice reconnects.
        return friendsOverride || (game.accountClient != null && game.accountClient.loggedIn());
    }

    /** popula a lista a partir do cache do cliente de contas */
    private void refreshFriends() {
        // Does nothing once the popup is closed. The version and login state are recorded first,
        // so update only triggers a rebuild when either changes.
        if (friendsContent == null) return;
        friendsVersionSeen = game.accountClient == null ? 0 : game.accountClient.friendsVersion;
        friendsLoggedInSeen = accountAvailable();
        // The old scroll position is kept, so rebuilding the list after a status change does not
        // jump back to the top.
        final float keepScroll = friendsScroll == null ? 0 : friendsScroll.position;
        friendsContent.children.clear();
        if (!friendsLoggedInSeen) {
            // sem servidor de contas ou conta aberta em outro aparelho: so a mensagem
            Widget content = friendsContent.addChild(new Widget(renderer.uiLayout.getElement(
                    "Friend/ListMember")));
            // A non-zero sessionEnded gets the other-device message; anything else gets the
            // reconnecting message.
            boolean superseded = game.accountClient != null && game.accountClient.sessionEnded != 0;
            showEmptyMessage(content, superseded
                    ? Localizer2.pick("Sua conta foi aberta em outra janela ou aparelho.\nVolte ao menu e toque em JOGAR AQUI.",
                            "Your account was opened in another window or device.\nGo back to the menu and tap PLAY HERE.")
                    : Localizer2.pick("Reconectando ao servidor de contas...\nA lista de amigos aparece em instantes.",
                            "Reconnecting to the account server...\nYour friends list will show up in a moment."));
            return;
        }
        // amigos aceitos (state 0), online primeiro e depois por nome
        Array<AccountNetwork.Friend> friends = new Array<>();
        if (game.accountClient != null) {
            for (AccountNetwork.Friend friend : game.accountClient.friends) {
                // Only friends with state 0 are listed. They are sorted online first, then by nick
                // ignoring case.
                if (friend.state == 0) friends.add(friend);
            }
        }
        friends.sort((fa, fb) -> fa.online != fb.online ? (fa.online ? -1 : 1)
                : fa.nick.compareToIgnoreCase(fb.nick));
        int online = 0;
        Widget list = friendsContent.addChild(new Widget(renderer.uiLayout.getElement("Friend/ListMember")));
        friendsScroll = new FlickScroller(list, keepScroll);
        UiElement memberTemplate = renderer.uiLayout.getElement("Friend/ListMemberItem");
        for (int i = 0; i < friends.size; i++) {
            AccountNetwork.Friend friend = friends.get(i);
            Widget item = new Widget(memberTemplate);
            list.addChild(item);
            // Rows are placed 60px apart and 58 tall, so a 2px gap separates them.
            friendsScroll.addChild(item, 0, i * 60, 58);
            item.findChild("BG").alpha = i % 2 == 0 ? 0.45f : 0.3f; // linhas alternadas
            item.findChild("Notification").visible = false;
            addRankIcon(renderer, item.findChild("Avatar"), ExperienceConfig.getLevelForXp(friend.xp), 42);
            item.setChildText("Name", friend.nick);
            item.findChild("VIP").visible = false;
            setFriendStatus(item.findChild("Status"), friend);
            if (friend.online) {
                online++;
                final int userId = friend.id;
                // convite recente: mostra ENVIADO ate o cooldown acabar
                Long s = inviteSentTimes.get(userId);
                // A friend invited under 15 s ago gets an orange SENT button that does nothing;
                // everyone else online gets the green INVITE button.
                if (s != null && System.currentTimeMillis() - s < INVITE_COOLDOWN_MS) {
                    addTextButton(item, "F_BUTTON_ORANGE", Localizer2.pick("ENVIADO", "SENT"),
                            196, () -> { });
                } else {
                    addTextButton(item, "F_BUTTON_GREEN", Localizer2.pick("CONVIDAR", "INVITE"),
                            196, () -> inviteFriend(userId));
                }
            } else {
                item.findChild("Name").color = Color.valueOf("bbbbbb");
                addOfflineLabel(item, 196);
            }
        }
        // The scroll limits are recalculated after all rows are added, so the list cannot scroll
        // past its last row.
        friendsScroll.applyPosition();
        if (friends.isEmpty()) showEmptyMessage(list,
                Localizer2.pick("Você ainda não tem amigos.\nAdicione pelo botão AMIGOS do menu.",
                        "No friends yet.\nAdd some with the FRIENDS button in the menu."));
        // The footer counts online friends against all listed friends, e.g. "3 of 8 online".
        friendsContent.addChild(new Widget(makeDescriptor("Footer", "type", "Text", "font", "Arial", "color", "ffffff",
                "width", "270", "height", "35", "paddingX", "380", "paddingY", "360", "textAlignY", "Middle")))
                .text = Localizer2.pick(online + " de " + friends.size + " online",
                online + " of " + friends.size + " online");
    }

    private void addOfflineLabel(Widget item, float rightEdge) {
        Widget button = item.addChild(new Widget(makeDescriptor("Presence", "type", "Text", "font", "Arial", "color",
                "8a8a8a", "width", "74", "height", "30", "alignY", "Middle", "textAlignX", "Center",
                "textAlignY", "Middle")));
        // The OFFLINE text takes the place of the button, at the same x (196).
        button.offsetX = rightEdge;
        button.text = "OFFLINE";
        button.fontScale = 0.75f;
    }

    private void inviteFriend(int userId) {
        // With the sample friends, no request is sent; only the timestamp is stored so the row
        // switches to SENT.
        if (friendsOverride) { // amigos de exemplo: so marca o convite
            inviteSentTimes.put(userId, System.currentTimeMillis());
            refreshFriends();
            return;
        }
        // Without an account login, a reconnect is started and the list is redrawn with the
        // reconnecting message instead of sending.
        if (game.accountClient == null || !game.accountClient.loggedIn()) {
            game.resetReconnect(); // sem servidor de contas: reconecta
            refreshFriends();
            return;
        }
        AccountNetwork.InviteFriend request = new AccountNetwork.InviteFriend();
        request.friendId = userId;
        game.accountClient.send(request);
        // The send time is recorded after sending. The SENT state lasts until update's cooldown
        // check removes it.
        inviteSentTimes.put(userId, System.currentTimeMillis());
        playSound("sfx_menu_confirm");
        refreshFriends();
    }

    private void confirmQuit() { // botao HOME: confirma antes de sair da sala
        // Only confirming in the dialog calls quitRoom.
        showConfirm(Texts.translate("TXT_QUESTION_QUIT_ROOM"), this::quitRoom);
    }

    private void quitRoom() {
        // The session is closed before the message screen is shown, so nothing further is polled
        // from this room.
        session.close();
        game.showMessageScreen(null);
    }

    @Override
    protected void preUpdate(float delta) {
        // The room's map is preloaded every frame while a lobby exists, so loading is quicker when
        // the match starts.
        if (session.lobby != null) { // pre-carrega o mapa da sala
            AssetPreloader.preloadNext(session.lobby.map);
        }
        elapsed += delta;
   
        boolean dirty = false;
        Object message;
        // Drains all queued messages each frame. Kick, disconnect, room closed and MatchStart
        // leave the screen at once and skip the rest of the queue and the frame.
        while ((message = session.poll()) != null) {
            if (message instanceof Network.Kicked kicked) {
                game.showMessageScreen(kicked.reason);
                return;
            }
            if (message == GameClient.DISCONNECTED || message instanceof Network.RoomClosed) {
                game.showMessageScreen(message instanceof Network.RoomClosed
                        ? Localizer2.pick("O dono fechou a sala.", "The room owner closed the room.")
                        : Texts.translate("TXT_LOBBY_DISCONNECTED"));
                return;
            }
            if (message instanceof Network.MatchStart start) {
                game.setScreen(new LoadingScreen(game, session, start));
                dispose();
                return;
            }
            // Any message that changes players, lobby state or score only marks the view dirty, so
            // refreshLobby runs at most once per frame.
            if (message instanceof Network.LobbyState || message instanceof Network.PlayerInfo
                    || message instanceof Network.PlayerLeft || message instanceof Network.MatchEnd
                    || message instanceof Network.ScoreUpdate) {
                dirty = true;
            }
        }
        // While playing, the remaining time is counted down locally. The lobby is rebuilt only
        // when the whole second changes, e.g. 30.9 to 30.88 does not, but 30.01 to 29.99 does.
        if (session.lobby.state == 1) {
            int before = (int) session.timeLeft;
            session.timeLeft = Math.max(0, session.timeLeft - delta);
            if ((int) session.timeLeft != before) dirty = true; // atualiza so quando o segundo vira
        }
        if (dirty) refreshLobby();
        // Called every frame; refreshChat returns early unless the number of messages changed.
        refreshChat();

        // modo de teste invite/inviteoff: abre o popup de convite (invite usa amigos de exemplo)
        if (autoInviteP && session.isOwner() && elapsed > 0.5f) {
            autoInviteP = false;
            boolean offline = "inviteoff".equals(MainGame.startGameName);
            friendsOverride = !offline;
            if (friendsOverride) {
                game.accountClient.friends = sampleFriends();
                game.accountClient.friendsVersion++;
            }
            openInviteFriends();
        }

        if (friendsPopup != null) {
            // When the account connection comes or goes, a fresh list is requested (except with
            // sample friends) and the popup is redrawn.
            if (accountAvailable() != friendsLoggedInSeen) { // reconectou -> recarrega a lista
                if (!friendsOverride && game.accountClient != null) {
                    game.accountClient.requestFriends(true);
                }
                refreshFriends();
            }
            // mantem a lista de amigos atualizada
            if (game.accountClient != null && !friendsOverride) {
                // requestFriends(false) is called every frame while the popup is open. Any change
                // shows up through friendsVersion on a later frame.
                game.accountClient.requestFriends(false);
            }
            // amigos/status chegaram atualizados -> reatualiza a lista do popup
            if (game.accountClient != null && friendsVersionSeen != game.accountClient.friendsVersion) {
                refreshFriends();
            }
            if (!inviteSentTimes.isEmpty()) { // expirou o cooldown -> o CONVIDAR volta a aparecer
                long now = System.currentTimeMillis();
                // Invites older than 15 s are removed, and the list is redrawn only when something
                // expired, so their INVITE buttons come back.
                if (inviteSentTimes.values().removeIf(s -> now - s >= INVITE_COOLDOWN_MS)) refreshFriends();
            }
            if (friendsScroll != null) friendsScroll.stepMomentum(delta);
        }
        if (shopScroll != null) {
            shopScroll.stepMomentum(delta);
            // The live scroll position is copied every frame, so it survives rebuilds and leaving
            // the tab.
            shopScrollY = shopScroll.position; // sobrevive a rebuild e saida da aba
        }
        // pulso nos botoes COMEÇAR e PRONTO
        float pulse = 0.8f + 0.2f * MathUtils.sin(elapsed * 5);
        startButton.findChild("Start").alpha = pulse;
        readyButton.findChild("Ready").alpha = pulse;

        // modo convidado: o dono inicia a partida sozinho depois de um pequeno atraso
        if (MainGame.autoStartMatch && session.isOwner() && !matchStarted && elapsed > 0.5f) {
            MainGame.autoStartMatch = false;
            startMatch();
        }
        // latejoin: entra na partida ja em curso 1s depois de abrir
        if ("latejoin".equals(MainGame.startGameName) && elapsed > 1 && session.lobby != null
                && session.lobby.state == 1) {
            // With startGameName "latejoin", the match is joined once the screen has been open
            // over a second and the lobby state is 1.
            joinMatch();
        }
    }

    @Override
    protected boolean handleKey(int keycode) {
        // Common keys go first. ESC then closes the inventory tab, or asks to quit from the room
        // tab, but only when no popup is open.
        if (onBackKey(keycode)) return true;
        if (keycode == Keys.ESCAPE && !hasPopup()) {
            if (inventoryPage.visible) showInventory(false);
            else confirmQuit();
            return true;
        }
        return false;
    }

    @Override
    protected boolean shouldCapture() {
        // True only when startRoomName is "lobby" and elapsed exceeds defaultScale, capped at 30
        // seconds.
        return ("lobby".equals(MainGame.startRoomName)
                && elapsed > Math.min(MainGame.screenshotDelay, 30f));
    }
}
