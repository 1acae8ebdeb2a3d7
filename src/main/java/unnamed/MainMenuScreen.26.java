package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.GameClient;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntFunction;

public class MainMenuScreen extends BaseScreen {
    private static final int THREE = 3;
    private static final int FOUR = 4;
    private static final float[] COLUMN_WIDTHS = {140.0F, 130.0F, 130.0F, 112.0F, 166.0F, 124.0F};
    /** Posição inicial de cada coluna: soma das larguras anteriores + 2 de espaçamento. */
    private static final float[] COLUMN_OFFSETS = new float[COLUMN_WIDTHS.length];
    private GameClient client;
    private volatile String connectError;
    private volatile boolean connecting;               // true quando a thread de conexão termina com sucesso
    private boolean needsRefresh;
    private float bannerY;

    private static class Tween2 { Widget node; float startX, startY; Consumer<Float> onChange; }

    private final Array<Tween2> sliders = new Array<>();     // sliders do popup de opções
    private Widget popupPanel;
    private Runnable onClose;                          // marca uma criação de sala em andamento
    private float animTime3;
    private Widget activePanel;
    private static final int DEFAULT_VIEW = 1;
    private static final Color[] HIGHLIGHT_COLORS;
    private static final Color COLOR_YELLOW;
    private static final Color COLOR_ORANGE;
    private static final Color COLOR_GREEN;
    private static final Color COLOR_DARK_GRAY;
    private Widget firstPanel;
    private Widget secondPanel;
    private Widget thirdPanel;
    private Widget fourthPanel;
    private Widget fifthPanel;
    private Widget sixthPanel;
    private Widget seventhPanel;
    private Widget eighthPanel;
    private static final GlyphLayout MEASURE_LAYOUT;
    private static int cachedFirstIndex;
    private static int cachedSecondIndex;

    private static final class WidgetAnimation {
        Widget widget;
        float startValue;
        float endValue;
        float duration = 1.5F;
    }
    /** Células da borda de uma grade 4x4, percorridas em volta. */
    private static final int[][] BORDER_CELLS;
    private static final float[] SLOT_X;
    private static final float[] CELL_X;
    private static final float[] CELL_WIDTHS;
    /** Ouro, prata e bronze. */
    private static final String[] MEDAL_COLORS;
    private static final GlyphLayout TEXT_LAYOUT;
    private static final ItemDef WEAPON_BAG_ITEM;
    private static final ItemDef HEALTH_REGEN_ITEM;
    private static final ItemDef RENAME_CARD_ITEM;
    private static final String[][] EQUIPMENT_CATEGORIES;
    private static final String[] ACCENT_COLORS;
    private static final String[] TAB_TITLES;
    private static final String[][] WEAPON_CATEGORIES;

    private enum StoreTab {
        INVENTORY,
        WEAPON,
        SKINS,
        CHARACTER,
        CONSUMER,
        VIP,
        BOXES,
        MARKET
    }
    private static final int[] FILTER_INDICES;

    private static final class ItemEntry {
        String name;
        String icon;
        String category;
        String description;
        GameItem item;
    }
    private static final String[] SKIN_COLLECTIONS;
    static final String[] LIMITED_COLLECTIONS;
    private static final Set<String> COLLECTION_NAMES;
    static final String[] PREMIUM_COLLECTIONS;

    private void buildOptionsMenu() {
        // popup de opções; [X] salva e fecha
        sliders.clear();
        Widget popup = popupPanel = openPopup(new String[]{"Option/BG", "Option/Popup"});
        Widget popupBody = popup.children.get(1);
        setAction(addWidget("Option/Close", popupBody), () -> {
            PlayerState.save();
            sliders.clear();
            popupPanel = null;
            playSound("sfx_menu_back_popup");
            closePopup(popup, this::refreshTab);
        });
        Widget audioCanvas = addWidget("Option/AudioCanvas", popupBody);
        audioCanvas.setChildText("Sfx", LanguageText.pick("EFEITOS", "EFFECTS"));
        audioCanvas.setChildText("Interface", LanguageText.pick("VISÃO (FOV)", "FIELD OF VIEW"));
        addSlider(audioCanvas, 50, 0, 1, PlayerState.volume, value -> { PlayerState.volume = value; App.soundBank.volume = value; });
        addSlider(audioCanvas, 90, 0, 1, PlayerState.volume, value -> { PlayerState.volume = value; App.soundBank.volume = value; });
        addSlider(audioCanvas, 130, 0, 1, PlayerState.musicVolume, App::setMusicVolume);
        addSlider(audioCanvas, 170, 45, 90, PlayerState.fov54, value -> PlayerState.fov54 = value);
        // rótulo MIRA (copiado do rótulo "Interface") e o botão PERSONALIZAR abaixo do slider de FOV
        Widget crosshairLabel = audioCanvas.addChild(new Widget(audioCanvas.findChild("Interface").data));
        crosshairLabel.setOffset(-20, 214);
        crosshairLabel.text = LanguageText.pick("MIRA", "CROSSHAIR");
        Widget customizeAudio = setAction(addWidget("Option/CustomLayout", audioCanvas), () -> openCustomLayout());
        customizeAudio.setOffset(120, 205);
        customizeAudio.setChildText("Title", LanguageText.pick("PERSONALIZAR", "CUSTOMIZE"));
        Widget controlCanvas = addWidget("Option/ControlCanvas", popupBody);
        if (controlCanvas.findChild("Sensitive") != null) controlCanvas.findChild("Sensitive").text = LanguageText.pick("SENSIBILIDADE", "SENSITIVITY");
        controlCanvas.findChild("DPad").visible = false;        // ocultos; reaparecem abaixo conforme o tipo de controle
        controlCanvas.findChild("Shootpad").visible = false;
        if (TouchControls.enabled) {
            addSwitch(controlCanvas, 50, PlayerState.touchDynamicShoot2 ? "TXT_DYNAMIC" : "TXT_BASIC", index -> {
                PlayerState.touchDynamicShoot2 = !PlayerState.touchDynamicShoot2;
                return PlayerState.touchDynamicShoot2 ? "TXT_DYNAMIC" : "TXT_BASIC";
            });
        } else {
            controlCanvas.children.get(1).text = LanguageText.pick("INVERTER Y", "INVERT Y");
            addSwitch(controlCanvas, 50, PlayerState.invertMouse ? "TXT_YES" : "TXT_NO", index -> {
                PlayerState.invertMouse = !PlayerState.invertMouse;
                return PlayerState.invertMouse ? "TXT_YES" : "TXT_NO";
            });
        }
        addSlider(controlCanvas, 90, 0.1f, 4, PlayerState.mouseSensitivity, value -> PlayerState.mouseSensitivity = value);
        if (TouchControls.enabled) {
            controlCanvas.findChild("DPad").visible = true;
            controlCanvas.findChild("Shootpad").visible = true;
            addSwitch(controlCanvas, 130, PlayerState.touchDpadLarge ? "TXT_LARGE" : "TXT_SMALL", index -> {
                PlayerState.touchDpadLarge = !PlayerState.touchDpadLarge;
                return PlayerState.touchDpadLarge ? "TXT_LARGE" : "TXT_SMALL";
            });
            addSwitch(controlCanvas, 170, PlayerState.touchShootLarge ? "TXT_LARGE" : "TXT_SMALL", index -> {
                PlayerState.touchShootLarge = !PlayerState.touchShootLarge;
                return PlayerState.touchShootLarge ? "TXT_LARGE" : "TXT_SMALL";
            });
            setAction(addWidget("Option/CustomLayout", controlCanvas), () -> openLayoutCustomizer(
                    new TouchControls(touchHost, (x, y) -> handleLayoutDrag(x, y)), null))
                    .setChildText("Title", "TXT_CHANGE_POSITION");
        }
        if (!TouchControls.enabled) {
            controlCanvas.findChild("DPad").visible = true;
            controlCanvas.setChildText("DPad", LanguageText.pick("TECLAS", "KEYS"));
            // botão abre o popup de configuração das teclas
            Widget configure = setAction(addWidget("Option/CustomLayout", controlCanvas), this::buildKeysMenu);
            configure.setOffset(120, 127);
            configure.setChildText("Title", LanguageText.pick("CONFIGURAR", "CONFIGURE"));
        }
        addSwitch(addWidget("Option/LanguageCanvas", popupBody), 50, languageName(), index -> {
            PlayerState.language = PlayerState.language.equals("pt") ? "en" : "pt";
            Texts.setLanguage(PlayerState.language);
            return languageName();
        });
        Widget graphicsCanvas = addWidget("Option/GraphicsCanvas", popupBody);
        addSwitch(graphicsCanvas, 50, graphicsQualityName(), index -> {
            PlayerState.graphicsLevel = (PlayerState.graphicsLevel + index + 3) % 3;
            return graphicsQualityName();
        });
        if (MainGame.isMobile() || TouchControls.enabled) {
            Widget fpsLabel = graphicsCanvas.addChild(new Widget(makeDescriptor("Fps",
                    new String[]{"type", "Text", "font", "Arial", "color", "ffffff", "width", "100", "height", "30",
                    "paddingY", "88", "textAlignX", "Right", "textAlignY", "Top"})));
            fpsLabel.text = "FPS";
            addSwitch(graphicsCanvas, 88, String.valueOf(PlayerState.fpsLimit), index -> {
                int cur = 0;  // acha o índice atual; avança/volta na lista
                for (int k = 0; k < PlayerState.fpsOptions.length; k++) if (PlayerState.fpsOptions[k] == PlayerState.fpsLimit) cur = k;
                PlayerState.fpsLimit = PlayerState.fpsOptions[(cur + index + PlayerState.fpsOptions.length) % PlayerState.fpsOptions.length];
                PlayerState.save();
                MainGame.applyFrameRate();
                return String.valueOf(PlayerState.fpsLimit);
            });
        }
    }

    private Widget[][] keyButtons;          // [ação][0|1] = widget KeyBox 92x30 na cena
    private KeyBindings.Action atlas;          // bind aguardando nova tecla (null = nenhum)
    private int dragIndex;                  // coluna (0|1) do bind aguardando
    private float dragX;                    // cooldown que bloqueia cliques logo após capturar um botão do mouse
    private static final int[] DISPLAY_ORDER;

    /**
     * Popup de configuração das teclas: duas colunas de ações, cada ação com 2 caixas de tecla.
     * Clicar numa caixa a deixa aguardando a nova tecla (mostra "...").
     */
    private void buildKeysMenu() {
        Widget popup = openPopup(new String[]{"Option/BG", "Option/Popup"});
        Widget popupBody = popup.children.get(1);
        popupBody.setChildText("Title", LanguageText.pick("TECLAS", "KEYS"));
        setAction(addWidget("Option/Close", popupBody), () -> {
            if (dragX > 0) return;
            atlas = null;
            keyButtons = null;
            PlayerState.save();   // persiste o rebind
            playSound("sfx_menu_back_popup");
            closePopup(popup, null);
        });
        KeyBindings.Action[] actions = KeyBindings.Action.values();
        int half = (actions.length + 1) / 2;                // coluna esquerda = a primeira metade das ações
        keyButtons = new Widget[actions.length][2];
        for (int i = 0; i < actions.length; i++) {
            KeyBindings.Action action = actions[i];
            float rowX = i < half ? 12 : 346;               // col esquerda a partir de 12; direita a partir de 346
            float rowY = 44 + (i % half) * Math.min(34f, 290f / Math.max(1, half - 1));
            Widget label = popupBody.addChild(new Widget(makeDescriptor("Key" + i,
                    new String[]{"type", "Text", "font", "Arial", "color", "ffffff", "width", "130", "height", "30",
                    "textAlignX", "Right", "textAlignY", "Middle"})));
            label.setOffset(rowX, rowY);
            label.text = action.label();
            label.fontScale = 0.85f;
            for (int field = 0; field < 2; field++) {       // tecla principal (0) e secundária (1)
                final int fieldIndex = field;
                Widget keyBox = setAction(popupBody.addChild(createKeyBox()), () -> {
                    if (dragX > 0) return;
                    atlas = action;
                    dragIndex = fieldIndex;
                    refreshKeyLabels();
                });
                keyBox.setOffset(rowX + 136 + field * 96, rowY);
                keyButtons[i][field] = keyBox;
            }
        }
        // botão PADRÃO (restaura os binds padrão) + dica de uso, no rodapé do popup
        Widget resetButton = setAction(addWidget("Option/CustomLayout", popupBody), () -> {
            if (dragX > 0) return;
            KeyBindings.resetDefaults();
            atlas = null;
            playSound("sfx_menu_confirm");
            refreshKeyLabels();
        });
        resetButton.setOffset(20, 366);
        resetButton.setChildText("Title", LanguageText.pick("PADRÃO", "DEFAULTS"));
        Widget hint = popupBody.addChild(new Widget(makeDescriptor("KeyHint",
                new String[]{"type", "Text", "font", "Myriad", "color", "9B9B9B", "width", "470", "height", "30",
                "textAlignX", "Left", "textAlignY", "Middle"})));
        hint.setOffset(200, 366);
        hint.text = LanguageText.pick("Clique numa tecla e aperte a nova (ou um botão do mouse). ESC cancela, Backspace limpa.", "Click a key and press the new one (or a mouse button). ESC cancels, Backspace clears.");
        hint.fitToBox = true;
        hint.fontScale = 0.8f;
        refreshKeyLabels();
    }

    /** Caixa de tecla 92x30 (fundo translúcido + nome da tecla centralizado). */
    private Widget createKeyBox() {
        Widget box = new Widget(makeDescriptor("KeyBox", new String[]{"width", "92", "height", "30"}));
        box.addChild(new Widget(makeDescriptor("BG", new String[]{"type", "Rect", "width", "92", "height", "30", "color", "000000", "opacity", "55", "opacityHover", "30"})));
        Widget title = box.addChild(new Widget(makeDescriptor("Title", new String[]{"type", "Text", "width", "92", "height", "30",
                "font", "Myriad", "color", "ffffff", "textAlignX", "Center", "textAlignY", "Middle"})));
        title.fontScale = 0.9f;
        return box;
    }

    /** Atualiza o texto de cada caixa de tecla: nome da tecla atual ou "..." se é o bind ativo aguardando nova tecla. */
    private void refreshKeyLabels() {
        if (keyButtons == null) return;
        KeyBindings.Action[] actions = KeyBindings.Action.values();
        for (int i = 0; i < actions.length; i++) {
            for (int field = 0; field < 2; field++) {
                Widget title = keyButtons[i][field].findChild("Title");
                boolean capturing = atlas == actions[i] && dragIndex == field;
                title.text = capturing ? "..." : KeyBindings.keyName(actions[i].key(field));
                title.color = capturing ? Color.valueOf("ff9000") : null;   // laranja no bind aguardando
            }
        }
    }

    /** Aplica a tecla capturada ao bind aguardando e volta ao estado normal. */
    private void assignKey(int keyCode) {
        KeyBindings.bind(atlas, dragIndex, keyCode);
        atlas = null;
        playSound("sfx_menu_select");
        refreshKeyLabels();
    }

    /** Update do modo de captura: se há um bind aguardando, o próximo botão do mouse pressionado o substitui. */
    private void updateKeyCapture(float delta) {
        dragX = Math.max(0, dragX - delta);
        if (atlas == null || dragX > 0) return;
        // botão do mouse vira o código 1000 + botão
        for (int b = 0; b <= 4; b++) if (Gdx.input.isButtonJustPressed(b)) { dragX = 0.4f; assignKey(1000 + b); return; }
    }

    private static String languageName() { return PlayerState.language.equals("pt") ? "Português" : "English"; }
    private static String graphicsQualityName() { return Texts.translate(PlayerState.graphicsLevel == 0 ? "TXT_LOW" : (PlayerState.graphicsLevel == 1 ? "TXT_MEDIUM" : "TXT_HIGH")); }

    private void addSlider(Widget panel, float y, float min, float max, float value, Consumer<Float> onChange) {
        Widget option = addWidget("Option/Slider", panel);
        option.setOffset(120, y - 8);
        option.findChild("Slider").scale = (value - min) / (max - min);
        Tween2 t = new Tween2();
        t.node = option;
        t.startX = min;
        t.startY = max;
        t.onChange = onChange;
        sliders.add(t);
    }

    /** Seletor ◄ ► cujo valor vem do callback (-1 = esquerda, 1 = direita). */
    private void addSwitch(Widget panel, float y, String text, IntFunction<String> formatter) {
        Widget control = addWidget("Option/SwitchControl", panel);
        control.setOffset(120, y - 8);
        Widget value = addWidget("Option/SwitchValue", control).findChild("Value");
        value.text = text;
        setAction(addWidget("Option/SwitchLeft", control), () -> value.text = formatter.apply(-1));
        setAction(addWidget("Option/SwitchRight", control), () -> value.text = formatter.apply(1));
    }

    /** Índice inicial: o de MainGame quando definido, senão o modo salvo. */
    private static int defaultMapIndex() {
        return MainGame.screenIndex >= 0 ? MainGame.screenIndex : PlayerState.mode;
    }

    /** Cria a sala com o valor atual de {@code MainGame.activeCount}. */
    private void startRoomOnServer(String map, int mode, int matchType, int maxPlayers) {
        startRoomLocal(map, mode, matchType, maxPlayers, MainGame.activeCount);
    }

    /** Cria a sala: no servidor local se o jogo estiver ocupado, senão pela conta; sem conta mostra a falha. */
    private void startRoomLocal(String map, int mode, int matchType, int maxPlayers, int clientLevel) {
        if (client != null || onClose != null) return;
        // modo indisponível no mapa cai no modo 0
        int validMode = LevelInfo.getLevel(map).isModeAvailable(mode) ? mode : 0;
        int limit = LevelInfo.pickRoundValue(validMode, matchType);
        if (MainGame.isBusy()) {
            startLocalRoom(map, validMode, limit, maxPlayers, clientLevel);
            return;
        }
        if (App.accountClient != null && App.accountClient.loggedIn()) {   // sala ONLINE via conta (create-room)
            App.leaveRoom();
            AccountNetwork.CreateRoom create = new AccountNetwork.CreateRoom();
            create.roomName = PlayerState.roomName.isEmpty() ? LanguageText.pick("Sala de ", "Room of ") + PlayerState.playerName : PlayerState.roomName;
            create.map = map; create.mode = validMode; create.maxPlayers = maxPlayers; create.port = 27960;
            create.clients = PlayerState.roomClients;
            create.scoreLimit = limit; create.autoAim = PlayerState.autoAim; create.password = PlayerState.roomPassword;
            sendCreateRoom(create);
            return;
        }
        showConnectFailure();
    }

    /** Envia o create-room pro account-server e fica na espera. */
    private void sendCreateRoom(AccountNetwork.CreateRoom create) {
        App.accountClient.send(create);
        animTime3 = 0;
        // onClose não nulo bloqueia outra criação de sala enquanto esta espera
        onClose = () -> {};
        showWaitPopup(LanguageText.pick("Criando a sala no servidor...", "Creating the room on the server..."));
    }

    /** Treino vs bots: no servidor local se o jogo estiver ocupado, senão pela conta; sem conta mostra a falha. */
    private void startTrainingRoom(String map, int mode, int scoreLimit, int bots, int botLevel) {
        if (client != null || onClose != null) return;
        App.leaveRoom();
        if (MainGame.isBusy()) {
            startLocalServer(map, mode, scoreLimit, 1, bots, true, botLevel);
            return;
        }
        if (App.accountClient != null && App.accountClient.loggedIn()) {   // com conta: cria o treino num servidor remoto (online)
            AccountNetwork.CreateRoom create = new AccountNetwork.CreateRoom();
            create.roomName = LanguageText.pick("Treino de ", "Training of ") + PlayerState.playerName;
            create.map = map; create.mode = mode; create.maxPlayers = 1; create.scoreLimit = scoreLimit;
            create.autoAim = PlayerState.autoAim; create.training = true; create.bots = bots; create.botLevel = botLevel;
            sendCreateRoom(create);
            return;
        }
        showConnectFailure();
    }

    /** Sobe o LocalServer com a config de sala normal e conecta via loopback. */
    private void startLocalRoom(String map, int mode, int match, int maxPlayers, int clientLevel) {
        startLocalServer(map, mode, match, maxPlayers, clientLevel, false, MainGame.targetFps);
    }

    /** Sobe o LocalServer (treino se {@code training}, senão sala normal) com {@code bots} bots e conecta como cliente do loopback. */
    private void startLocalServer(String map, int mode, int match, int maxPlayers, int bots, boolean training, int testedFps) {
        if (client != null) return;
        // já há um servidor local rodando: derruba o antigo antes de subir o novo
        if (App.localServer != null) { App.localServer.stop(); App.localServer = null; }
        LocalServer.HostConfig cfg = new LocalServer.HostConfig();
        cfg.serverName = map;
        cfg.roundLimit = mode;
        cfg.timeLimit = match;
        cfg.password = PlayerState.roomName.isEmpty() ? LanguageText.pick("Sala de ", "Room of ") + PlayerState.playerName : PlayerState.roomName;
        cfg.maxPlayers = maxPlayers;
        cfg.botCount = bots;
        cfg.allowBots = PlayerState.autoAim;
        cfg.port = training ? -1 : PlayerState.roomClients;
        cfg.description = training ? "" : PlayerState.roomPassword;  // senha da sala; treino não tem
        cfg.friendlyFire = MainGame.activeCount > 0;
        cfg.teamBalance = MainGame.activeCount > 0;
        cfg.mapName = MainGame.buildTag;
        cfg.killLimit = testedFps;
        if (cfg.killLimit >= 0) cfg.friendlyFire = false;
        cfg.spectators = training;
        cfg.ranked = MainGame.forcedOffsets != null;
        cfg.mode = 27960;
        cfg.team = 27961;
        try {
            App.localServer = cfg.createHost();
        } catch (Exception e) {
            Gdx.app.error("Menu", "Falha ao iniciar servidor", e);
            showMessage(Texts.translate("TXT_MSG_CANNOT_CREATEROOM") + "\n" + e.getMessage());
            return;
        }
        roomPassword = training ? "" : PlayerState.roomPassword;
        connectLocal("127.0.0.1");                // loopback
    }

    /** Conecta num servidor local no loopback, com as portas padrão. */
    private void connectLocal(String host) { connectToServer(host, 27960, 27961); }

    /** Última senha digitada/usada — vale só pra tentativa atual de conexão. */
    private String roomPassword = "";
    /** Parâmetros da conexão atual [host, porta, porta de jogo]. */
    private String[] connectArgs = {"", "0", "0"};
    /** Tamanho máximo da senha. */
    private static final int MAX_PASSWORD_LENGTH = 16;
    private float promptTimer;
    private Widget promptPanel;

    static {
        for (int i = 1; i < COLUMN_OFFSETS.length; i++) {
            COLUMN_OFFSETS[i] = COLUMN_OFFSETS[i - 1] + COLUMN_WIDTHS[i - 1] + 2.0F;
        }
        HIGHLIGHT_COLORS = new Color[]{null, Color.valueOf("ff9000")};
        COLOR_YELLOW = Color.valueOf("ffc83d");
        COLOR_ORANGE = Color.valueOf("ff9000");
        COLOR_GREEN = Color.valueOf("41ec1a");
        COLOR_DARK_GRAY = Color.valueOf("2a2e33");
        MEASURE_LAYOUT = new GlyphLayout();
        cachedFirstIndex = -1;
        cachedSecondIndex = -1;
        BORDER_CELLS = new int[][]{{0, 0}, {1, 0}, {2, 0}, {3, 0}, {3, 1}, {3, 2}, {3, 3}, {2, 3}, {1, 3}, {0, 3}, {0, 2}, {0, 1}};
        SLOT_X = new float[]{310.0F, 390.0F, 470.0F};
        CELL_X = new float[]{258.0F, 320.0F, 395.0F, 462.0F};
        CELL_WIDTHS = new float[]{62.0F, 75.0F, 67.0F, 90.0F};
        MEDAL_COLORS = new String[]{"ffd700", "c0c0c0", "cd7f32"};
        TEXT_LAYOUT = new GlyphLayout();
        WEAPON_BAG_ITEM = new ItemDef(2, "TXT_WEAPON_BAG", "F_WEAPON_BAG", "BAG2");
        HEALTH_REGEN_ITEM = new ItemDef(5, "TXT_HEALTH_REGENERATION", "F_HEALTH_REGEN", null);
        RENAME_CARD_ITEM = new ItemDef(6, "TXT_RENAME_CARD", "F_RENAME_CARD", null);
        EQUIPMENT_CATEGORIES = new String[][]{{"TXT_CATEGORY_CONSUMER", "F_WEAPON_BAG", null},
                {"TXT_CATEGORY_ARMOR", "F_ARMOR_1", "Armor"}, {"TXT_CATEGORY_HELMET", "F_HELMET_1", "Helmet"},
                {"TXT_CATEGORY_BOOTS", "F_BOOTS_1", "Boots"}, {"TXT_CATEGORY_GLOVES", "F_GLOVES_1", "Gloves"},
                {"TXT_CATEGORY_MAG", "F_RIFLE_MAG", "\u0001mag"}, {"\u0001kit", "F_ARMOR_3", "\u0001kit"},
                {"TXT_BACKBAG", "F_BAG_01", "BackBag"}};
        ACCENT_COLORS = new String[]{"2f6fd6", "e8b10a", "3b4a8f", "21b573"};
        TAB_TITLES = new String[]{"TXT_INVENTORY", null, null, "TXT_CHARACTER", "TXT_CONSUMER", "TXT_VIP", null, null};
        WEAPON_CATEGORIES = new String[][]{{"Assault Riffle", "F_GUN_RIFFLE", "TXT_CATEGORY_RIFFLE"},
                {"SMG", "F_GUN_SMG", "TXT_CATEGORY_SMG"}, {"Shotgun", "F_GUN_SHOTGUN", "TXT_CATEGORY_SHOTGUN"},
                {"Sniper", "F_GUN_SNIPER", "TXT_CATEGORY_SNIPER"}, {"MG", "F_GUN_MG", "TXT_CATEGORY_MG"},
                {"Pistol", "F_GUN_PISTOL", "TXT_CATEGORY_PISTOL"}, {"Melee", "F_MELEE", "TXT_CATEGORY_KNIFE"},
                {"Grenade", "F_GRENADE", "TXT_GRENADE"}};
        FILTER_INDICES = new int[]{-1, 0, 1, 2};
        SKIN_COLLECTIONS = new String[]{"CAMO", "HALLOWEEN", "G-SPORT", "GOLD", "\u0001special", "SANTA"};
        LIMITED_COLLECTIONS = new String[]{"SANTA"};
        COLLECTION_NAMES = new HashSet<>();
        PREMIUM_COLLECTIONS = new String[]{"GOLD"};
        DISPLAY_ORDER = new int[]{0, 2, 4, 3, 1};
    }

    /** Abre o popup de senha: OK (ou Enter) conecta com a senha digitada; Cancel só fecha. */
    private void showPasswordPrompt(String host, int port, int gamePort, String error) {
        Widget popup = openPopup(new String[]{"Password/BG", "Password/Popup"});
        Widget popupBody = popup.children.get(1);
        popupBody.setChildText("Title", LanguageText.pick("SALA COM SENHA", "PASSWORD-PROTECTED ROOM"));
        TextInput input = addTextInput(addWidget("Password/TextEdit", popupBody), "");
        input.maxLength = MAX_PASSWORD_LENGTH;
        input.placeholder = LanguageText.pick("senha da sala", "room password");
        // com erro: texto vermelho; sem erro: dica em cinza
        Widget input2 = new Widget(makeDescriptor("Info",
                new String[]{"type", "Text", "font", "Arial", "color", error != null ? "ed1a4c" : "9B9B9B",
                "width", "350", "height", "20", "paddingX", "20", "paddingY", "88", "textAlignY", "Middle"}));
        popupBody.addChild(input2).text = error != null ? error
                : LanguageText.pick("Peça a senha para o dono da sala.", "Ask the room owner for the password.");
        Runnable join = () -> {
            String typed = input.getText();
            if (typed.isEmpty()) return;
            closePopup(popup, () -> {
                roomPassword = typed;                    // senha digitada confirma a tentativa atual
                connectToServer(host, port, gamePort);
            });
        };
        input.enterAction = join;
        setFocusedInput(input);
        setAction(addWidget("Password/OK", popupBody), join).setChildText("Title", LanguageText.pick("ENTRAR", "JOIN"));
        setAction(addWidget("Password/Cancel", popupBody), () -> closePopup(popup, null));
    }

    /** Conecta numa thread própria; o resultado fica em {@code connecting} ou {@code connectError}. */
    private void connectToServer(String host, int port, int gamePort) {
        if (client != null) return;
        connectArgs = new String[]{host, String.valueOf(port), String.valueOf(gamePort)};
        showWaitPopup("TXT_CONNECTING");
        connectError = null;
        connecting = false;
        needsRefresh = false;
        bannerY = 0;
        GameClient newClient = new GameClient();
        client = newClient;
        Thread connectThread = new Thread(() -> {
            try {
                newClient.connect(host, port > 0 ? port : 27960,
                        gamePort > 0 ? gamePort : 27961);
                connecting = true;
            } catch (Exception e) {
                Gdx.app.error("Menu", "Falha ao conectar em " + host, e);
                connectError = Texts.translate("TXT_MSG_CANNOT_CONNECT");
            }
        }, "Connect");
        connectThread.setDaemon(true);
        connectThread.start();
    }

    /** Desconecta e mostra a mensagem. */
    private void connectAndShow(String message) {
        disconnectAndReset();
        showMessage(message);
    }

    private void disconnectAndReset() {
        if (client != null) client.close();
        client = null;
        App.leaveRoom();
        reloadMenu();
    }
}
