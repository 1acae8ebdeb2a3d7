package unnamed;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.GameClient;
import com.bravobex.game.net.LanDiscovery;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

public class MainMenuScreen extends BaseScreen {

    private String searchText = "";
    private String filterText = "";
    private float scrollOffset;
    private UiNode scrollContent;
    private int hoveredIndex = -1;
    private boolean dragging;
    private UiNode listPanel;
    private UiNode detailPanel;
    private static final int FIRST_ROW = 1;

    private int pageIndex = 0;
    private String historyTitle = "";
    private boolean popupOpen;
    private boolean openRooms;
    private boolean outdatedVersion;
    private static final float ROW_HEIGHT = 46.0F;
    private static final float ROW_OFFSET = -30.0F;
    private UiNode headerPanel;
    private UiNode footerPanel;
    private static final Color ACTIVE_COLOR;
    private static final Color INACTIVE_COLOR;
    private UiNode optionsPanel;
    private UiNode popupPanel;
    private UiNode overlayPanel;
    private UiNode sidePanel;
    private UiNode infoPanel;
    private UiNode menuPanel;
    private int lastPassVersion = -1;

    private static final class TimedNode {
        UiNode node;
        float elapsed;
        float delay;
        float duration = 1.5F;
    }
    private int selectedWheelTab = -1;
    private int wheelIndex;

    private int category = 0;
    private final AccountNetwork.Ranking[] rankings = new AccountNetwork.Ranking[12];
    private int platform = -1;
    private AccountNetwork.ClanInfo clanInfo;
    private AccountNetwork.ClanEntry[] clanEntries;
    private int clanTab;
    private int backTarget;

    private static final class ConsumerItem {
        String frame = "Consumer01";
        String title;
        String description;
        String tag = "";
        GameItem weapon;
        boolean owned;
        String key;
    }
    private static final String[][] KIT_TABLE;
    private int highlightedEntry;

    private int selectedVipCategory = -1;

    private enum ShopCategory {
        INVENTORY,
        WEAPON,
        SKINS,
        CHARACTER,
        CONSUMER,
        VIP,
        BOXES,
        MARKET
    }

    private ShopCategory currentTab2 = ShopCategory.INVENTORY;
    private GameItem selectedItem;
    private GameItem shopWeapon;
    private CharacterDef selectedCharacter;
    private UiNode giftPopup;
    private UiNode clanButton;

    private int marketFilter = -1;
    private AccountNetwork.MarketData marketData;

    private float lastMarketRequest = -999.0F;
    private int marketFilter2 = 0;
    private int boxFilter = -1;

    private static final class ItemInfo {
        String title;
        String subtitle;
        String description;
        String frame;
        GameItem weapon;
    }
    static final String PURPLE_HEX = "7b3fc4";

    private boolean allSkins = true;
    private GameItem filterSkin;
    static final String[] TEXTS_PT;
    static final String[] TEXTS_EN;
    static final String GOLD_HEX = "d4a017";
    private GameItem selectedSkin;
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

    private final CharacterModel characterView = new CharacterModel();
    private final UiNode characterCanvas;
    private final UiNode centerRoot;
    private final UiNode statusText;
    private UiNode activeContent;
    private final UiNode[] tabButtons = new UiNode[6];
    private static final int TAB_INVENTORY = 1;
    private static final int TAB_SHOP = 2;
    private static final int TAB_TRAINING = 3;
    private static final int TAB_MULTIPLAYER = 4;
    private static final int TAB_RANKING = 5;
    private static final float[] TAB_WIDTHS = {140.0F, 130.0F, 130.0F, 112.0F, 166.0F, 124.0F};
    private static final float[] TAB_X = new float[TAB_WIDTHS.length];
    private MenuTab currentTab;
    private float tabAnimTime;
    private Array<LanDiscovery.Room> lanRooms = new Array<>();
    private volatile Array<LanDiscovery.Room> discoveredRooms;
    private volatile AccountNetwork.RoomEntry[] onlineRooms = new AccountNetwork.RoomEntry[0];
    private volatile boolean roomsLoading;
    private float roomRefreshTimer;
    private UiNode roomList;
    private GameClient client;
    private volatile String connectError;
    private volatile boolean connected;
    private boolean searching;
    private float searchTime;

    private static class Slider {
        UiNode node;
        float min;
        float max;
        Consumer<Float> onChange;
    }

    private final Array<Slider> sliders = new Array<>();
    private UiNode sliderPanel;
    private Slider activeSlider;
    private boolean draggingSlider;
    private float dragStartX;
    private boolean keyListening;
    private boolean keyWaiting;
    private UiNode dialogPanel;
    private UiNode previewPanel;
    private InputField primaryInput;
    private InputField secondaryInput;
    private InputField extraInput;

    public MainMenuScreen(MainGame game) {
        super(game);

        characterView.setModel(CharacterDef.getByIdOrDefault(GameState.character));
        characterView.getModelAsset(getLocalProfile());

        buildBaseLayout();

        tabButtons[0] = createWidget("BaseMenu/HomeButton");
        tabButtons[1] = createButton("BaseMenu/TopBarButton", TAB_INVENTORY,
            Localizer2.pick("INVENTÁRIO", "INVENTORY"), false);
        tabButtons[2] = createButton("BaseMenu/TopBarButton", TAB_SHOP,
            Localizer2.pick("LOJA &\nMERCADO", "SHOP &\nMARKET"), true);
        tabButtons[3] = createButton("BaseMenu/TopBarButton", TAB_TRAINING,
            Localizer2.pick("TREINO", "TRAINING"), false);
        tabButtons[4] = createButton("BaseMenu/TopBarMPButton",
            TAB_MULTIPLAYER, Localizer.translate("TXT_MULTIPLAYER"), false);
        tabButtons[5] = createButton("BaseMenu/TopBarButton", TAB_RANKING,
            Localizer2.pick("RANKING", "RANKING"), false);

        final MenuTab[] tabs = {MenuTab.HOME, MenuTab.INVENTORY, MenuTab.SHOP,
            null /* TRAINING */, MenuTab.MULTIPLAYER, MenuTab.RANKING};

        for (int i = 0; i < tabButtons.length; i++) {
            tabButtons[i].setOffset(TAB_X[i], 0);
            addChild(tabButtons[i]);

            if (i == TAB_TRAINING) {
                setAction(tabButtons[i], () -> openRoomSetup(true));
            } else {
                MenuTab tab = tabs[i];
                setAction(tabButtons[i], () -> {
                    if (tab == MenuTab.INVENTORY || tab == MenuTab.SHOP) {
                        switchTab(tab);
                    } else {
                        showTab(tab);
                    }
                });
            }

            if (i > 0) {
                UiNode divider = root.addChild(new UiNode(makeDescriptor("Split",
                    new String[] {
                        "type",   "Sprite",
                        "sprite", "MenuUI",
                        "frame",  "F_SPLIT",
                        "width",  "2",
                        "height", "65"
                    })));
                divider.setOffset(TAB_X[i] - 3.0f, 0);
            }
        }

        setAction(createWidget("BaseMenu/Option"), this::buildOptionsMenu);

        buildHud();

        statusText = createWidget("BaseMenu/Notifications");
        statusText.findChild("Text").forceWrap = true;

        giftPopup = createWidget("BaseMenu/Credit");
        giftPopup.findChild("AddCoinIcon").visible = false;

        for (String child : new String[] { "CashIcon", "AddCashIcon", "Value2" }) {
            setAction(giftPopup.findChild(child), this::showRedeemCodeDialog);
        }

        clanButton = createWidget("BaseMenu/Medal");

        refreshBalanceLabels();

        UiNode canvas = createWidget("BaseMenu/StateCanvas");
        UiNode state = addWidget("BaseMenu/StateUI", canvas);
        characterCanvas = addWidget("BaseMenu/CharacterCanvas", canvas);
        centerRoot = state.addChild(new UiNode(createContentNode("TabContent")));

        // Telas de início: preenchem o estado local com dados de exemplo
        String debug = MainGame.startScreenName;
        if ("backhome".equals(debug)) {
            GameState.ownedGear.add("ROCKGUITAR");
            String old = GameState.findEquippedBySlot("BackBag");
            if (old != null) {
                GameState.equippedGear.remove(old);
            }
            GameState.equippedGear.add("ROCKGUITAR");
        }
        if ("backinv".equals(debug)) {
            Iterator it = ItemDef.getItems().iterator();
            while (it.hasNext()) {
                ItemDef si = (ItemDef)it.next();
                GameState.ownedGear.add(si.name);
            }
            GameState.equippedGear.add("BAG");
            inventoryPage = 3;
        }
        if ("gear".equals(debug)) {
            for (String key : new String[] { "ARMOR_3", "HELMET_1", "BOOTS_2", "GLOVES_1", "BAG", "ROCKGUITAR" }) {
                GameState.ownedGear.add(key);
            }
            GameState.equippedGear.add("ARMOR_3");
            GameState.equippedGear.add("BOOTS_2");
            GameState.equippedGear.add("BAG");
            inventoryPage = 3;
        }
        if ("vip".equals(debug) || "vip3".equals(debug)) {
            int[][] prices = {new int[0], {3, 15000, 20, 7, 30000, 40, 30, 100000, 120}, new int[0], {23, 0, 360}};
            String[][] items = {new String[0],
                {"AK47 CAMO", "M4A1 CAMO", "M4A4 CAMO", "SCAR L CAMO", "MP5K CAMO", "P90 CAMO", "SPAS 12 CAMO",
                    "AWM CAMO", "P99 CAMO", "DESERT EAGLE CAMO"}, new String[0], new String[0]};

            for (int i2 = 0; i2 < 4; i2++) {
                GameState.slotItems[i2] = new ConsumerPrice();
                for (int j2 = 0; j2 + 2 < prices[i2].length; j2 += 3) {
                    GameState.slotItems[i2].add(prices[i2][j2], prices[i2][j2 + 1], prices[i2][j2 + 2]);
                }

                GameState.levelItems[i2].clear();

                for (int j2 = 0; j2 <= i2; j2++) {
                    Collections.addAll(GameState.levelItems[i2], items[j2]);
                }
            }

            GameState.setExpiry(GameState.vipEntry(1), 428400000L);
            currentTab2 = ShopCategory.VIP;
            selectedVipCategory = "vip3".equals(debug) ? 3 : 1;
        }

        if ("backshop".equals(debug)) {
            Iterator it = ItemDef.getItems().iterator();
            while (it.hasNext()) {
                ItemDef si = (ItemDef)it.next();

                ConsumerPrice price = new ConsumerPrice();
                price.add(3, 4000, 8);
                price.add(7, 7000, 14);
                price.add(15, 11000, 22);
                GameState.itemsByName.put(si.name.toUpperCase(), price);
            }

            GameState.ownedGear.add("ROCKGUITAR");
            GameState.equippedGear.add("ROCKGUITAR");
            GameState.setExpiry(GameState.gearEntry("ROCKGUITAR"), 529200000L);

            for (int i2 = 0; i2 < KIT_TABLE.length; i2++) {
                if ("BackBag".equals(KIT_TABLE[i2][2])) {
                    highlightedEntry = i2;
                }
            }
            currentTab2 = ShopCategory.CONSUMER;
        }

        if ("xp".equals(MainGame.startGameName)) {
            GameState.xp = RandomRange.next(7) + (RandomRange.next(8) - RandomRange.next(7)) * 62 / 100;
        }

        if ("kitshop".equals(debug)) {
            GameState.fallbackWeapon = new ConsumerPrice();
            GameState.fallbackWeapon.add(10, 1500, 3);
            GameState.fallbackWeapon.add(25, 2500, 5);
            GameState.fallbackWeapon.add(55, 4000, 9);

            GameState.shopVisible = 7;
            GameState.fallbackMelee = new ConsumerPrice();
            GameState.fallbackMelee.add(1, 50000, 25);
            GameState.coins = 1;

            GameState.cash = new ConsumerPrice();
            GameState.cash.add(1, 0, 15);
            GameState.cash.add(2, 0, 25);

            for (String key : new String[]{"RIFLE_MAG", "MG_MAG", "SMG_MAG", "SHOTGUN_MAG", "SNIPER_MAG", "HANDGUN_MAG", "REBORN_CARD"}) {
                ConsumerPrice price = new ConsumerPrice();
                price.add(3, 6000, 10);
                price.add(7, 12000, 19);
                price.add(15, 24000, 34);
                GameState.itemsByName.put(key, price);
            }

            for (int i2 = 1; i2 <= 3; i2++) {
                ConsumerPrice price = new ConsumerPrice();
                price.add(3, 16200 + 5000 * (i2 - 1), 29 + 10 * (i2 - 1));
                price.add(7, 32000 + 9000 * (i2 - 1), 54 + 15 * (i2 - 1));
                price.add(15, 66000 + 17000 * (i2 - 1), 92 + 28 * (i2 - 1));
                GameState.catalogById.put("ARMOR_KIT_" + i2, price);
                GameState.loadoutPresets.put("ARMOR_KIT_" + i2, new String[]{"BOOTS_" + i2, "HELMET_" + i2, "ARMOR_" + i2, "GLOVES_" + i2});
                GameState.weaponCounts.put("ARMOR_KIT_" + i2, 10);
            }

            String target = !"mags".equals(MainGame.startGameName) && !"maginfo".equals(MainGame.startGameName)
                ? (!"kits".equals(MainGame.startGameName) && !"kitinfo".equals(MainGame.startGameName) ? null : "\u0001kit")
                : "\u0001mag";
            for (int i2 = 0; i2 < KIT_TABLE.length; i2++) {
                if (target != null && target.equals(KIT_TABLE[i2][2])) {
                    highlightedEntry = i2;
                }
            }
            currentTab2 = ShopCategory.CONSUMER;

            if ("xpcard".equals(MainGame.startGameName)) {
                GameState.clanId = 1;
                GameState.clanXpEndTime = GameState.currentMillis() + 4800000L;
            }
        }

        if ("charshop".equals(debug) || "charshoptimed".equals(debug)) {
            GameState.ownedCharacters.add(2);
            GameState.ownedCharacters.add(4);
            GameState.setExpiry(GameState.characterEntry(4), 277200000L);
            selectedCharacter = CharacterDef.getByIdOrDefault("charshoptimed".equals(debug) ? 4 : 3);
            if ("tommy".equals(MainGame.startGameName)) {
                selectedCharacter = CharacterDef.getByIdOrDefault(1084);
            }
            currentTab2 = ShopCategory.CHARACTER;
        }

        if ("kitinventory".equals(debug)) {
            GameState.ownedGear.add("ARMOR_3");
            GameState.equippedGear.add("ARMOR_3");
            GameState.shopVisible = 7;
            GameState.coins = 1;
            GameState.clanXpCardCounts = new int[]{1, 2};
            GameState.clanXpBonus = new int[]{2, 1};
            inventoryPage = 3;
        }

        if ("xpinventory".equals(debug)) {
            GameState.clanXpCardCounts = new int[]{1, 2};
            GameState.clanXpBonus = new int[]{2, 1};
            GameState.clanId = 1;
            GameState.clanName = "Gangue do Viaduto";
            inventoryPage = 3;
        }

        if ("unequip".equals(MainGame.startGameName)) {
            GameState.clearSlot(0);
            GameState.clearSlot(1);
        }

        boolean inventory = "inventory".equals(debug) || "xpinventory".equals(debug) || "inventoryinfo".equals(debug)
            || "inventory1".equals(debug) || "inventory3".equals(debug) || "inventory4".equals(debug);
        if ("inventory1".equals(debug)) {
            inventoryPage = 1;
        }
        if ("inventory3".equals(debug)) {
            inventoryPage = 3;
            GameState.ownedItems.add(GameItem.defaultItem().name);
        }
        if ("inventory4".equals(debug)) {
            inventoryPage = 4;
        }

        if (debug != null) {
            GameItem.loadSkins(skinBaseNames());
        }

        if ("upgrade".equals(debug) || "upgrademax".equals(debug) || "weaponinfo".equals(debug)
            || "weaponshop".equals(debug) || "skinshop".equals(debug) || inventory) {
            AccountNetwork.ShopTable st = new AccountNetwork.ShopTable();
            st.upgradeWeapons = new String[]{"AK47", "AK47", "AK47", "AK47"};
            st.upgradeTo = new int[]{1, 2, 3, 4};
            st.upgradeCoins = new int[]{10000, 15000, 20000, 25000};
            st.upgradePlayerLevel = new int[]{10, 15, 20, 25};
            UpgradeRules.load(st);

            GameState.ownedItems.add("AK47");
            GameState.weaponLevels.put("AK47", "upgrademax".equals(debug) ? 4 : 2);
            if (inventory) {
                GameState.setWeaponExpiry(GameState.weaponEntry("AK47"), 604800000L);
            }
            if (!inventory) {
                GameState.weaponLevels.put("M4A1", 1);
            }

            GameState.lastDeaths = 23500;
            GameState.xp = RandomRange.next(22);
            GameState.ownedItems.add("DESERT EAGLE");
            GameState.ownedItems.add("DESERT EAGLE CAMO");

            GameItem.loadSkins(skinBaseNames());
            GameState.ownedItems.add("AK47 GOLD");
            GameState.skinChoices.put("AK47", "AK47 GOLD");
            GameState.lockedSkins.add("AWM CAMO");
            GameState.setSkinChoice(GameItem.findWeapon("AK47"), GameItem.findItem("AK47 GOLD"));

            if ("inventory4".equals(debug)) {
                GameState.ownedItems.add("AK47 CAMO");
                GameState.ownedItems.add("M4A1 CAMO");
                GameState.healthKits.add("M4A1 CAMO");
            }

            if ("weaponshop".equals(debug)) {
                currentTab2 = ShopCategory.WEAPON;
            } else if ("skinshop".equals(debug)) {
                currentTab2 = ShopCategory.SKINS;
                if ("all".equals(MainGame.startGameName)) {
                    allSkins = false;
                }
                if (MainGame.startRoomName != null) {
                    filterSkin = GameItem.findItem(MainGame.startRoomName.replace('_', ' '));
                }
            } else if ("weaponinfo".equals(debug)) {
                currentTab2 = ShopCategory.WEAPON;
                selectedItem = GameItem.findWeapon("AK47");
                if ("skinsale".equals(MainGame.startGameName)) {
                    selectedSkin = GameItem.findItem("AK47 CAMO");
                }
                if ("skinmine".equals(MainGame.startGameName)) {
                    selectedSkin = GameItem.findItem("AK47 GOLD");
                }
                if (selectedSkin != null) {
                    currentTab2 = ShopCategory.SKINS;
                }
            } else if ("inventoryinfo".equals(debug)) {
                selectedItem = GameItem.findWeapon("AK47");
                selectedSkin = GameState.findOwned(selectedItem);
            } else if (!inventory) {
                shopWeapon = GameItem.findWeapon("AK47");
            }
        }

        if ("inventory4".equals(debug) && ("locked".equals(MainGame.startGameName) || "skinsof".equals(MainGame.startGameName))) {
            currentTab2 = ShopCategory.INVENTORY;
            buildWeaponShopPanel();
            currentTab2 = ShopCategory.SKINS;
            if ("skinsof".equals(MainGame.startGameName)) {
                filterSkin = GameItem.findWeapon("AK47");
            } else {
                selectedItem = GameItem.findWeapon("AWM");
                selectedSkin = GameItem.findItem("AWM CAMO");
            }
        }

        if (("weaponinfo".equals(debug) || "inventoryinfo".equals(debug)) && MainGame.startRoomName != null
            && GameItem.findItem(MainGame.startRoomName.replace('_', ' ')) != null) {
            GameItem wanted = GameItem.findItem(MainGame.startRoomName.replace('_', ' '));
            selectedItem = GameItem.baseWeapon(wanted);
            selectedSkin = GameItem.isSkin(wanted) ? wanted : null;
            if ("weaponinfo".equals(debug) && selectedSkin != null) {
                currentTab2 = ShopCategory.SKINS;
            }
        }

        openRooms = "rooms".equals(debug);

        showTab(!"multiplayer".equals(debug) && !"create".equals(debug) && !openRooms
            ? (inventory || "vip".equals(debug) || "vip3".equals(debug) || "shop".equals(debug)
                || "gear".equals(debug) || "backinv".equals(debug) || "backshop".equals(debug)
                || "kitshop".equals(debug) || "kitinventory".equals(debug) || "charshop".equals(debug)
                || "charshoptimed".equals(debug) || "upgrade".equals(debug) || "upgrademax".equals(debug)
                || "weaponinfo".equals(debug) || "weaponshop".equals(debug) || "skinshop".equals(debug)
                ? tabOf(currentTab2)
                : MenuTab.HOME)
            : MenuTab.MULTIPLAYER);

        if ("kitshop".equals(debug) && "xpcard".equals(MainGame.startGameName)) {
            Iterator it = buildConsumerEntries().iterator();
            while (it.hasNext()) {
                ShopEntry entry = (ShopEntry)it.next();
                if (entry.kind == 7) {
                    buildShopEntry(entry);
                }
            }
        }

        if ("kitshop".equals(debug)
            && ("maginfo".equals(MainGame.startGameName) || "kitinfo".equals(MainGame.startGameName)
                || "reborn".equals(MainGame.startGameName))) {
            Iterator it = buildConsumerEntries().iterator();
            while (it.hasNext()) {
                ShopEntry entry = (ShopEntry)it.next();
                boolean match;
                if ("kitinfo".equals(MainGame.startGameName)) {
                    match = entry.isArmorKit();
                } else {
                    match = "reborn".equals(MainGame.startGameName)
                        ? entry.iconRegion != null && "RebornCard".equals(entry.iconRegion.name)
                        : entry.iconRegion != null && "RIFLE_MAG".equals(entry.iconRegion.key);
                }

                if (match) {
                    buildShopEntry(entry);
                    break;
                }
            }
        }

        if (!MainGame.devMode || !MainGame.forcedStartFlag) {
            if (MainGame.devMode) {
                MainGame.devMode = false;
                MainGame.guestMode = !"lobby".equals(debug);
                startMatch(lobbyMap(), lobbyMode(), GameState.matchSettings, MapDef.get(lobbyMap()).forMode(lobbyMode()));
            } else if (MainGame.pendingUser != null) {
                String user = MainGame.pendingUser;
                MainGame.pendingUser = null;
                connectAndShow(user);
            } else {
                if ("lobby".equals(debug)) {
                    startMatch(lobbyMap(), lobbyMode(), GameState.matchSettings, MapDef.get(lobbyMap()).forMode(lobbyMode()));
                } else if ("options".equals(debug)) {
                    buildOptionsMenu();
                } else if ("keys".equals(debug)) {
                    buildOptionsMenu();
                    buildKeysMenu();
                } else if ("crosshair".equals(debug)) {
                    buildOptionsMenu();
                    buildCrosshairMenu();
                } else if ("create".equals(debug)) {
                    openRoomSetup(false);
                } else if ("training".equals(debug)) {
                    openRoomSetup(true);
                } else if ("account".equals(debug)) {
                    if (GameState.email.isEmpty()) {
                        GameState.email = "andarilho@mail.example";
                    }
                    showAccountPopup();
                } else if ((debug != null && debug.startsWith("clan")) || "myclan".equals(debug)) {
                    clanInfo = sampleClan("myclan".equals(debug) || "clanchest".equals(debug));
                    if ("clanchest".equals(debug)) {
                        clanInfo.chestPoints = 2600;
                        clanInfo.chestLevelPoints = new int[]{0, 800, 2000, 4000, 7000, 8500, 10000};
                        clanInfo.chestLevelStars = new int[]{5, 20, 40, 70, 100, 130, 150};
                        clanInfo.chestLevelFrames = new String[]{"F_GIFT_BOX", "F_WP_BOX", "F_WP_BOX", "F_WP_BOX", "F_GOLD_BOX", "F_GOLD_BOX", "F_GOLD_BOX"};
                        clanInfo.chestOpened = new boolean[]{true, false, false, false, false, false, false};
                        clanInfo.chestSecondsLeft = 1054800;
                        clanInfo.chestPerMatch = 2;
                        clanInfo.chestPerKill = 1;
                        clanInfo.chestPerWin = 5;
                        GameState.bags = 57;
                    }
                    clanEntries = sampleClanList();
                    if ("myclan".equals(debug)) {
                        GameState.clanId = clanInfo.id;
                        GameState.clanTag = clanInfo.tag;
                        GameState.clanLeader = true;
                        GameState.clanXpEndTime = GameState.currentMillis() + 4800000L;
                        GameState.clanXpBoost = 0.3f;
                        clanInfo.xpBoostSeconds = 4800;
                        clanInfo.xpBoostBonus = 0.3f;
                        if (clanInfo.members != null && clanInfo.members.length > 1) {
                            clanInfo.xpBoostBy = clanInfo.members[1].nick;
                        }
                    } else {
                        GameState.clanInvites = clanInfo.invites.length;
                    }
                    refreshClanTitle();
                    openClanTab();
                    if ("clanpick".equals(debug) || "clancreate".equals(debug) || "clanchest".equals(debug)) {
                        backTarget = "clanpick".equals(debug) ? 2 : "clancreate".equals(debug) ? -1 : 0;
                        if ("clanchest".equals(debug)) {
                            clanTab = 2;
                        }
                        refreshTab();
                    }
                } else if ("boxes".equals(debug) || "market".equals(debug)) {
                    AccountNetwork.Gift[] gifts = createTestGifts();
                    List list = new ArrayList();
                    int[] counts = new int[]{0, 0, 0, 1, 2, 0, 1, 3, 2};
                    int[] hours = new int[]{700, 20, 0, 300, 72, 5, 600, 48, 0};
                    for (int i2 = 0; i2 < counts.length; i2++) {
                        AccountNetwork.Gift gift = new AccountNetwork.Gift();
                        gift.code = "CAIXA" + i2;
                        gift.kind = 8;
                        gift.amount = counts[i2];
                        gift.expiresIn = hours[i2] * 3600;
                        list.add(gift);
                    }
                    list.add(gifts[0]);
                    GameState.setGifts((AccountNetwork.Gift[]) list.toArray(new AccountNetwork.Gift[0]));
                    Colors.loadFromShop(buildShopTable(gifts));
                    marketData = createSampleMarket();
                    lastMarketRequest = 1.0E9F;
                    GameState.lastDeaths = 25000;
                    currentTab2 = "market".equals(debug) ? ShopCategory.MARKET : ShopCategory.BOXES;
                    if ("marketmine".equals(MainGame.startGameName)) {
                        marketFilter2 = 1;
                    }
                    if ("markethistory".equals(MainGame.startGameName)) {
                        marketFilter2 = 2;
                    }
                    if ("boxesgold".equals(MainGame.startGameName)) {
                        marketFilter = 2;
                    }
                    showTab(tabOf(currentTab2));
                    if ("boxprizes".equals(MainGame.startGameName)) {
                        openBoxDetail(0);
                    }
                    if ("boxprizesgold".equals(MainGame.startGameName)) {
                        openBoxDetail(2);
                    }
                    if ("sell".equals(MainGame.startGameName)) {
                        openSellDialog((AccountNetwork.Gift)list.get(4));
                    }
                    if ("marketbuy".equals(MainGame.startGameName)) {
                        confirmBuy(marketData.offers[2]);
                    }
                    if ("marketbuymine".equals(MainGame.startGameName)) {
                        confirmBuy(marketData.offers[0]);
                    }
                    if ("marketsee".equals(MainGame.startGameName)) {
                        openListing(marketData.offers[2]);
                    }
                    if ("marketseemine".equals(MainGame.startGameName)) {
                        openListing(marketData.offers[0]);
                    }
                    if ("marketboxes".equals(MainGame.startGameName)) {
                        boxFilter = 0;
                    }
                    if ("marketweapons".equals(MainGame.startGameName)) {
                        boxFilter = 1;
                    }
                    if ("marketsold".equals(MainGame.startGameName)) {
                        AccountNetwork.MarketSold sold = new AccountNetwork.MarketSold();
                        sold.count = 2;
                        sold.kind = 0;
                        sold.item = "2";
                        sold.price = 4500;
                        sold.received = 8100;
                        showMarketSold(sold);
                    }
                } else if ("gifts".equals(debug) || "nogifts".equals(debug)) {
                    if ("gifts".equals(debug)) {
                        GameState.setGifts(Arrays.copyOfRange(createTestGifts(), 3, 9));
                    }
                    closeMarketDialog();
                    saveState();
                } else if ("outdated".equals(debug)) {
                    outdatedVersion = true;
                    showOutdatedPopup();
                } else if ("sessionended".equals(debug)) {
                    MainGame.startGameName = "sessionended";
                    game.accountClient.sessionEnded = 1;
                    showSessionEndedPopup(game.accountClient);
                } else if ("giftcode".equals(debug)) {
                    showRedeemCodeDialog();
                } else if ("profile".equals(debug)) {
                    ProfileFlow.open(ProfilePopup.ownProfile(),
                        "profilekick".equals(MainGame.startGameName) ? () -> {} : null);
                    if ("seasons".equals(MainGame.startGameName)) {
                        ProfileFlow.openSeasons();
                    }
                } else if ("wheel".equals(debug) || "wheelcoin".equals(debug) || "wheelvip".equals(debug)) {
                    game.accountClient.wheel = getWheelState();
                    game.accountClient.wheelVersion++;
                    openSpinWindow();
                    if (!"wheel".equals(debug)) {
                        selectedWheelTab = "wheelvip".equals(debug) ? 1 : 2;
                        refreshWheel();
                    }
                    wheelIndex = 5;
                    positionWheelFocus();
                } else if ("guerra".equals(debug) || "guerrabusca".equals(debug)) {
                    openClanWar("guerrabusca".equals(debug));
                    clanTab = 3;
                    showTab(MenuTab.CLAN);
                } else if ("boxreel".equals(debug)) {
                    openDemoPackage();
                } else if ("ranking".equals(debug) || "rankclans".equals(debug)) {
                    rankings[indexOfInt(0, -1)] = createDemoRanking();
                    rankings[indexOfInt(3, -1)] = buildSampleRanking();
                    if ("pc".equals(MainGame.startGameName) || "mobile".equals(MainGame.startGameName)) {
                        platform = "pc".equals(MainGame.startGameName) ? 0 : 1;
                        AccountNetwork.Ranking ranking = createDemoRanking();
                        AccountNetwork.Ranking filtered = new AccountNetwork.Ranking();
                        List list = new ArrayList();
                        for (AccountNetwork.RankEntry entry : ranking.top) {
                            if (entry.platform == platform) {
                                list.add(entry);
                            }
                        }
                        filtered.top = (AccountNetwork.RankEntry[]) list.toArray(new AccountNetwork.RankEntry[0]);
                        filtered.platform = platform;
                        filtered.myPosition = 2;
                        rankings[indexOfInt(0, platform)] = filtered;
                    }
                    if ("rankclans".equals(debug)) {
                        category = 3;
                    }
                    showTab(MenuTab.RANKING);
                } else if ("pass".equals(debug) || "passvip".equals(debug) || "passmissions".equals(debug)
                    || "passhome".equals(debug) || "passrewards".equals(debug) || "passclaimed".equals(debug)
                    || "passcomplete".equals(debug) || "passcompletevip".equals(debug)) {
                    game.accountClient.pass = buildPassState("passvip".equals(debug) || "passcompletevip".equals(debug));
                    if (debug.startsWith("passcomplete")) {
                        AccountNetwork.PassState ps = game.accountClient.pass;
                        ps.completeDays = 3;
                        ps.completeLevels = progressLevel(ps) - maxScroll(ps);
                        ps.completePrice = (ps.premium ? 0 : 540) + ps.completeLevels * 8;
                        ps.secondsLeft = 190800;
                    }
                    if ("passclaimed".equals(debug)) {
                        Arrays.fill(game.accountClient.pass.freeClaimed, true);
                        Arrays.fill(game.accountClient.pass.paidClaimed, true);
                    }
                    game.accountClient.passVersion++;
                    lastPassVersion = game.accountClient.passVersion;
                    if ("passhome".equals(debug)) {
                        refreshPassButtons();
                    } else {
                        openPass();
                    }
                    if ("passview".equals(MainGame.startGameName)) {
                        buildRewardTrack(4, true);
                    }
                    if ("passviewchar".equals(MainGame.startGameName)) {
                        buildRewardTrack(15, true);
                    }
                    if ("completeask".equals(MainGame.startGameName)) {
                        showConfirm(buildCompleteMessage(game.accountClient.pass), () -> {});
                    }
                    if ("passrewards".equals(debug)) {
                        AccountNetwork.PassState ps = game.accountClient.pass;
                        showClaimPopup(new AccountNetwork.Gift[]{ps.paid[3], ps.free[4], ps.paid[4], ps.paid[5], ps.paid[6], ps.free[6], ps.paid[7]});
                    }
                } else if ("quests".equals(debug) || "questhome".equals(debug)) {
                    game.accountClient.quests = buildQuestState();
                    game.accountClient.questsVersion++;
                    if ("quests".equals(debug)) {
                        showTab(MenuTab.QUESTS);
                    } else {
                        showQuestsHome();
                    }
                } else if ("history".equals(debug) || "historyscore".equals(debug)) {
                    openHistory();
                    addChild(fakeMatchHistory());
                    if ("historyscore".equals(debug)) {
                        addChild(fakeMatchScore(1));
                    }
                } else if ("friendchat".equals(debug)) {
                    game.accountClient.friends = sampleFriends();
                    for (AccountNetwork.Friend f : game.accountClient.friends) {
                        if (f.nick.equals("Zezinho")) {
                            f.unread = 2;
                        }
                    }
                    game.accountClient.friendsVersion++;
                    String[][] trocas = {{"0", "e ai, bora jogar uma?"},{"1", "bora! cria a sala que eu entro"},{"0", "criei, ja te mandei o convite. mapa do navio, mata-mata em equipe, 10 minutos"},{"1", "chegando"},{"1", "trouxe a AK com 5 estrelas kkkk"},{"0", "vou de sniper entao"}};
                    List lista = new ArrayList();
                    long agora = System.currentTimeMillis() - trocas.length * 60000L;
                    for (String[] t : trocas) {
                        AccountNetwork.FriendMessage m = new AccountNetwork.FriendMessage();
                        m.friendId = 3;
                        m.mine = t[0].equals("1");
                        m.text = t[1];
                        m.time = agora += 60000L;
                        lista.add(m);
                    }
                    game.accountClient.chats.put(3, lista);
                    game.accountClient.chatVersion++;
                    openFriendChat(3);
                } else if ("invite".equals(debug)) {
                    AccountNetwork.RoomInvite invite = new AccountNetwork.RoomInvite();
                    invite.from = "Matador99";
                    invite.room = new AccountNetwork.RoomEntry();
                    invite.room.name = "Sala do Matador";
                    invite.room.map = MapRegistry.MAP_NAMES[0];
                    invite.room.mode = 0;
                    invite.room.players = 3;
                    invite.room.maxPlayers = 10;
                    invite.room.host = "127.0.0.1";
                    showRoomInvite(invite);
                } else if ("friends".equals(debug)) {
                    game.accountClient.friends = sampleFriends();
                    game.accountClient.friendsVersion++;
                    refreshFriends();
                    openFriends();
                    AccountNetwork.FriendNotice fn = new AccountNetwork.FriendNotice();
                    fn.nick = "Matador99";
                    game.friendNotices.push(fn);
                    fn.kind = 1;
                    fn.nick = "Bala_Perdida";
                    game.friendNotices.push(fn);
                    if ("menu".equals(MainGame.startGameName)) {
                        showPlayerMenu("Jogador123", new MenuOption[]{friendMenuOption("Jogador123"), friendMenuOption("Matador99")});
                    }
                } else if ("login".equals(debug) || "register".equals(debug)) {
                    showLogin("register".equals(debug), null);
                } else if ("forgot".equals(debug)) {
                    showResetRequest("Andarilho");
                } else if ("forgot2".equals(debug)) {
                    historyTitle = "Andarilho";
                    showResetCodeForm();
                } else if ("verify".equals(debug)) {
                    GameState.email = "andarilho@mail.example";
                    showEmailVerifyForm(false);
                } else if ("changeemail".equals(debug)) {
                    showChangeEmailForm();
                } else if ("giftcode".equals(debug)) {
                    showRedeemCodeDialog();
                } else if (debug != null && debug.startsWith("prize")) {
                    AccountNetwork.Gift[] gifts = createTestGifts();
                    showGiftPopup(gifts[Math.min(gifts.length - 1, debug.length() > 5 ? debug.charAt(5) - 48 : 0)]);
                }
            }
        }

        if (!MainGame.isBusy() && game.accountClient != null && !game.accountClient.loggedIn()) {
            connect();
        }
    }

}
