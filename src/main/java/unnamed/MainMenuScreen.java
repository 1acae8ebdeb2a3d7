package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.bravobex.game.net.AccountClient;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.GameClient;
import com.bravobex.game.net.LanDiscovery;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import static unnamed.Localizer2.pick;

public class MainMenuScreen extends MenuScreen2 {


    private String searchText = "";
    private String filterText = "";
    private float onlinePollTimer;
    private Widget scrollContent;
    private int lastChatVersion = -1;
    private boolean dragging;
    private Widget listPanel;
    private Widget trackPanel;
    private static final int FIRST_ROW = 1;

    private int pageIndex = 0;
    private String nickToConfirm = "";
    private boolean popupOpen;
    private boolean openRooms;
    private boolean outdatedVersion;
    private static final float ROW_HEIGHT = 46.0F;
    private static final float ROW_OFFSET = -30.0F;
    private Widget headerPanel;
    private Widget footerPanel;
    private Widget optionsPanel;
    private Widget popupPanel;
    private Widget overlayPanel;
    private Widget sidePanel;
    private Widget infoPanel;
    private Widget menuPanel;
    private int lastPassVersion = -1;

    private static final class TimedNode {
        Widget node;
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
    private int selectedClanId;

    private static final class ConsumerItem {
        String frame = "Consumer01";
        String title;
        String description;
        String tag = "";
        WeaponDef weapon;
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
    private WeaponDef selectedItem;
    private WeaponDef shopWeapon;
    private CharacterDef selectedCharacter;
    private Widget balanceLabels;
    private Widget medalButton;

    private int marketFilter = -1;
    private AccountNetwork.MarketData marketData;

    private float lastMarketRequest = -999.0F;
    private int marketPage = 0;
    private int boxFilter = -1;

    private static final class ItemInfo {
        String title;
        String subtitle;
        String description;
        String frame;
        WeaponDef weapon;
    }
    static final String PURPLE_HEX = "7b3fc4";

    private boolean allSkins = true;
    private WeaponDef filterSkin;
    static final String GOLD_HEX = "d4a017";
    private WeaponDef selectedSkin;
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

    private final CharacterModel previewModel = new CharacterModel();
    private final Widget characterCanvas;
    private final Widget root2;
    private final Widget categoryTabs;
    private Widget activeContent;
    private final Widget[] tabButtons = new Widget[6];
    private static final int TAB_INVENTORY = 1;
    private static final int TAB_SHOP = 2;
    private static final int TAB_TRAINING = 3;
    private static final int TAB_MULTIPLAYER = 4;
    private static final int TAB_RANKING = 5;
    private static final float[] TAB_WIDTHS = {140.0F, 130.0F, 130.0F, 112.0F, 166.0F, 124.0F};
    private static final float[] SELECT_OFFSETS = new float[TAB_WIDTHS.length];
    private MenuTab currentTab;
    private float tabAnimTime;
    private volatile Array<LanDiscovery.Room> lanRooms = new Array<>();
    private volatile Array<LanDiscovery.Room> discoveredRooms;
    private volatile AccountNetwork.RoomEntry[] onlineRooms = new AccountNetwork.RoomEntry[0];
    private volatile boolean roomsLoading;
    private float roomRefreshTimer;
    private Widget roomList;
    private GameClient client;
    private volatile String connectError;
    private volatile boolean connected;
    private boolean searching;
    private float searchTime;

    private static class Slider {
        Widget node;
        float min;
        float max;
        Consumer<Float> onChange;
    }
    private Widget sliderPanel;
    private Slider activeSlider;
    private boolean draggingSlider;
    private float dragStartX;
    private boolean keyListening;
    private boolean keyWaiting;
    private Widget dialogPanel;
    private Widget previewPanel;
    private TextInput primaryInput;
    private TextInput secondaryInput;
    private TextInput extraInput;

    public MainMenuScreen(MainGame game) {
        super(game);

        previewModel.setModel(CharacterDef.getByIdOrDefault(GameState.character));
        previewModel.setWeapon(getPreviewWeapon());

        addTopAndBottomBars();

        tabButtons[0] = addToRoot("BaseMenu/HomeButton");
        tabButtons[1] = createButton("BaseMenu/TopBarButton", TAB_INVENTORY,
            Localizer2.pick("INVENTÁRIO", "INVENTORY"), false);
        tabButtons[2] = createButton("BaseMenu/TopBarButton", TAB_SHOP,
            Localizer2.pick("LOJA &\nMERCADO", "SHOP &\nMARKET"), true);
        tabButtons[3] = createButton("BaseMenu/TopBarButton", TAB_TRAINING,
            Localizer2.pick("TREINO", "TRAINING"), false);
        tabButtons[4] = createButton("BaseMenu/TopBarMPButton",
            TAB_MULTIPLAYER, Texts.translate("TXT_MULTIPLAYER"), false);
        tabButtons[5] = createButton("BaseMenu/TopBarButton", TAB_RANKING,
            Localizer2.pick("RANKING", "RANKING"), false);

        final MenuTab[] tabs = {MenuTab.HOME, MenuTab.INVENTORY, MenuTab.SHOP,
            null /* TRAINING */, MenuTab.MULTIPLAYER, MenuTab.RANKING};

        for (int i = 0; i < tabButtons.length; i++) {
            tabButtons[i].setOffset(SELECT_OFFSETS[i], 0);

            if (i == TAB_TRAINING) {
                setAction(tabButtons[i], () -> showCreateMatchPopup(true));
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
                Widget divider = root.addChild(new Widget(makeDescriptor("Split",
                    new String[] {
                        "type",   "Sprite",
                        "sprite", "MenuUI",
                        "frame",  "F_SPLIT",
                        "width",  "2",
                        "height", "65"
                    })));
                divider.setOffset(SELECT_OFFSETS[i] - 3.0f, 0);
            }
        }

        setAction(addToRoot("BaseMenu/Option"), this::buildOptionsMenu);

        buildHud();

        categoryTabs = addToRoot("BaseMenu/Notifications");
        categoryTabs.findChild("Text").forceWrap = true;

        balanceLabels = addToRoot("BaseMenu/Credit");
        balanceLabels.findChild("AddCoinIcon").visible = false;

        for (String child : new String[] { "CashIcon", "AddCashIcon", "Value2" }) {
            setAction(balanceLabels.findChild(child), this::showRedeemCodeDialog);
        }

        marketLabel = addToRoot("BaseMenu/Medal");

        refreshBalanceLabels();

        Widget canvas = addToRoot("BaseMenu/StateCanvas");
        Widget state = addWidget("BaseMenu/StateUI", canvas);
        characterCanvas = addWidget("BaseMenu/CharacterCanvas", canvas);
        root2 = state.addChild(new Widget(makeRootDescriptor("TabContent")));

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
            selectedTab = 3;
        }
        if ("gear".equals(debug)) {
            for (String key : new String[] { "ARMOR_3", "HELMET_1", "BOOTS_2", "GLOVES_1", "BAG", "ROCKGUITAR" }) {
                GameState.ownedGear.add(key);
            }
            GameState.equippedGear.add("ARMOR_3");
            GameState.equippedGear.add("BOOTS_2");
            GameState.equippedGear.add("BAG");
            selectedTab = 3;
        }
        if ("vip".equals(debug) || "vip3".equals(debug)) {
            int[][] prices = {new int[0], {3, 15000, 20, 7, 30000, 40, 30, 100000, 120}, new int[0], {23, 0, 360}};
            String[][] items = {new String[0],
                {"AK47 CAMO", "M4A1 CAMO", "M4A4 CAMO", "SCAR L CAMO", "MP5K CAMO", "P90 CAMO", "SPAS 12 CAMO",
                    "AWM CAMO", "P99 CAMO", "DESERT EAGLE CAMO"}, new String[0], new String[0]};

            for (int i2 = 0; i2 < 4; i2++) {
                GameState.vipPrices[i2] = new PriceList();
                for (int j2 = 0; j2 + 2 < prices[i2].length; j2 += 3) {
                    GameState.vipPrices[i2].add(prices[i2][j2], prices[i2][j2 + 1], prices[i2][j2 + 2]);
                }

                GameState.vipLevelWeapons[i2].clear();

                for (int j2 = 0; j2 <= i2; j2++) {
                    Collections.addAll(GameState.vipLevelWeapons[i2], items[j2]);
                }
            }

            GameState.startTimer(GameState.vipKey(1), 428400000L);
            currentTab2 = ShopCategory.VIP;
            selectedVipCategory = "vip3".equals(debug) ? 3 : 1;
        }

        if ("backshop".equals(debug)) {
            Iterator it = ItemDef.getItems().iterator();
            while (it.hasNext()) {
                ItemDef si = (ItemDef)it.next();

                PriceList price = new PriceList();
                price.add(3, 4000, 8);
                price.add(7, 7000, 14);
                price.add(15, 11000, 22);
                GameState.itemsByName.put(si.name.toUpperCase(), price);
            }

            GameState.ownedGear.add("ROCKGUITAR");
            GameState.equippedGear.add("ROCKGUITAR");
            GameState.startTimer(GameState.gearKey("ROCKGUITAR"), 529200000L);

            for (int i2 = 0; i2 < KIT_TABLE.length; i2++) {
                if ("BackBag".equals(KIT_TABLE[i2][2])) {
                    highlightedEntry = i2;
                }
            }
            currentTab2 = ShopCategory.CONSUMER;
        }

        if ("xp".equals(MainGame.startGameName)) {
            GameState.xp = ExperienceConfig.getXpForLevel(7) + (ExperienceConfig.getXpForLevel(8) - ExperienceConfig.getXpForLevel(7)) * 62 / 100;
        }

        if ("kitshop".equals(debug)) {
            GameState.healthKitPrices = new PriceList();
            GameState.healthKitPrices.add(10, 1500, 3);
            GameState.healthKitPrices.add(25, 2500, 5);
            GameState.healthKitPrices.add(55, 4000, 9);

            GameState.healthKits = 7;
            GameState.renameCardPrices = new PriceList();
            GameState.renameCardPrices.add(1, 50000, 25);
            GameState.renameCards = 1;

            GameState.clanXpCardPrices = new PriceList();
            GameState.clanXpCardPrices.add(1, 0, 15);
            GameState.clanXpCardPrices.add(2, 0, 25);

            for (String key : new String[]{"RIFLE_MAG", "MG_MAG", "SMG_MAG", "SHOTGUN_MAG", "SNIPER_MAG", "HANDGUN_MAG", "REBORN_CARD"}) {
                PriceList price = new PriceList();
                price.add(3, 6000, 10);
                price.add(7, 12000, 19);
                price.add(15, 24000, 34);
                GameState.itemsByName.put(key, price);
            }

            for (int i2 = 1; i2 <= 3; i2++) {
                PriceList price = new PriceList();
                price.add(3, 16200 + 5000 * (i2 - 1), 29 + 10 * (i2 - 1));
                price.add(7, 32000 + 9000 * (i2 - 1), 54 + 15 * (i2 - 1));
                price.add(15, 66000 + 17000 * (i2 - 1), 92 + 28 * (i2 - 1));
                GameState.gearKitPrices.put("ARMOR_KIT_" + i2, price);
                GameState.gearKitItems.put("ARMOR_KIT_" + i2, new String[]{"BOOTS_" + i2, "HELMET_" + i2, "ARMOR_" + i2, "GLOVES_" + i2});
                GameState.gearKitDiscounts.put("ARMOR_KIT_" + i2, 10);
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
            GameState.startTimer(GameState.characterKey(4), 277200000L);
            selectedCharacter = CharacterDef.getByIdOrDefault("charshoptimed".equals(debug) ? 4 : 3);
            if ("tommy".equals(MainGame.startGameName)) {
                selectedCharacter = CharacterDef.getByIdOrDefault(1084);
            }
            currentTab2 = ShopCategory.CHARACTER;
        }

        if ("kitinventory".equals(debug)) {
            GameState.ownedGear.add("ARMOR_3");
            GameState.equippedGear.add("ARMOR_3");
            GameState.healthKits = 7;
            GameState.renameCards = 1;
            GameState.clanXpCardCounts = new int[]{1, 2};
            GameState.clanXpCardHours = new int[]{2, 1};
            selectedTab = 3;
        }

        if ("xpinventory".equals(debug)) {
            GameState.clanXpCardCounts = new int[]{1, 2};
            GameState.clanXpCardHours = new int[]{2, 1};
            GameState.clanId = 1;
            GameState.clanName = "Gangue do Viaduto";
            selectedTab = 3;
        }

        if ("unequip".equals(MainGame.startGameName)) {
            GameState.clearSlot(0);
            GameState.clearSlot(1);
        }

        boolean inventory = "inventory".equals(debug) || "xpinventory".equals(debug) || "inventoryinfo".equals(debug)
            || "inventory1".equals(debug) || "inventory3".equals(debug) || "inventory4".equals(debug);
        if ("inventory1".equals(debug)) {
            selectedTab = 1;
        }
        if ("inventory3".equals(debug)) {
            selectedTab = 3;
            GameState.ownedItems.add(WeaponDef.getByOnlineId(WeaponDef.DEFAULT_ID).name);
        }
        if ("inventory4".equals(debug)) {
            selectedTab = 4;
        }

        if (debug != null) {
            WeaponDef.setAliases(skinBaseNames());
        }

        if ("upgrade".equals(debug) || "upgrademax".equals(debug) || "weaponinfo".equals(debug)
            || "weaponshop".equals(debug) || "skinshop".equals(debug) || inventory) {
            AccountNetwork.ShopTable st = new AccountNetwork.ShopTable();
            st.upgradeWeapons = new String[]{"AK47", "AK47", "AK47", "AK47"};
            st.upgradeTo = new int[]{1, 2, 3, 4};
            st.upgradeCoins = new int[]{10000, 15000, 20000, 25000};
            st.upgradePlayerLevel = new int[]{10, 15, 20, 25};
            UpgradeTable.load(st);

            GameState.ownedItems.add("AK47");
            GameState.weaponLevels.put("AK47", "upgrademax".equals(debug) ? 4 : 2);
            if (inventory) {
                GameState.startTimer(GameState.weaponKey("AK47"), 604800000L);
            }
            if (!inventory) {
                GameState.weaponLevels.put("M4A1", 1);
            }

            GameState.coins = 23500;
            GameState.xp = ExperienceConfig.getXpForLevel(22);
            GameState.ownedItems.add("DESERT EAGLE");
            GameState.ownedItems.add("DESERT EAGLE CAMO");

            WeaponDef.setAliases(skinBaseNames());
            GameState.ownedItems.add("AK47 GOLD");
            GameState.skinChoices.put("AK47", "AK47 GOLD");
            GameState.lockedSkins.add("AWM CAMO");
            GameState.setSkinChoice(WeaponDef.findByName("AK47"), WeaponDef.findByName("AK47 GOLD"));

            if ("inventory4".equals(debug)) {
                GameState.ownedItems.add("AK47 CAMO");
                GameState.ownedItems.add("M4A1 CAMO");
                GameState.expiredItems.add("M4A1 CAMO");
            }

            if ("weaponshop".equals(debug)) {
                currentTab2 = ShopCategory.WEAPON;
            } else if ("skinshop".equals(debug)) {
                currentTab2 = ShopCategory.SKINS;
                if ("all".equals(MainGame.startGameName)) {
                    allSkins = false;
                }
                if (MainGame.startRoomName != null) {
                    filterSkin = WeaponDef.findByName(MainGame.startRoomName.replace('_', ' '));
                }
            } else if ("weaponinfo".equals(debug)) {
                currentTab2 = ShopCategory.WEAPON;
                selectedItem = WeaponDef.findByName("AK47");
                if ("skinsale".equals(MainGame.startGameName)) {
                    selectedSkin = WeaponDef.findByName("AK47 CAMO");
                }
                if ("skinmine".equals(MainGame.startGameName)) {
                    selectedSkin = WeaponDef.findByName("AK47 GOLD");
                }
                if (selectedSkin != null) {
                    currentTab2 = ShopCategory.SKINS;
                }
            } else if ("inventoryinfo".equals(debug)) {
                selectedItem = WeaponDef.findByName("AK47");
                selectedSkin = GameState.findOwned(selectedItem);
            } else if (!inventory) {
                upgradeWeapon = WeaponDef.findByName("AK47");
            }
        }

        if ("inventory4".equals(debug) && ("locked".equals(MainGame.startGameName) || "skinsof".equals(MainGame.startGameName))) {
            currentTab2 = ShopCategory.INVENTORY;
            saveState();
            currentTab2 = ShopCategory.SKINS;
            if ("skinsof".equals(MainGame.startGameName)) {
                filterSkin = WeaponDef.findByName("AK47");
            } else {
                selectedItem = WeaponDef.findByName("AWM");
                selectedSkin = WeaponDef.findByName("AWM CAMO");
            }
        }

        if (("weaponinfo".equals(debug) || "inventoryinfo".equals(debug)) && MainGame.startRoomName != null
            && WeaponDef.findByName(MainGame.startRoomName.replace('_', ' ')) != null) {
            WeaponDef wanted = WeaponDef.findByName(MainGame.startRoomName.replace('_', ' '));
            selectedItem = WeaponDef.resolveAlias(wanted);
            selectedSkin = WeaponDef.isAliased(wanted) ? wanted : null;
            if ("weaponinfo".equals(debug) && selectedSkin != null) {
                currentTab2 = ShopCategory.SKINS;
            }
        }

        openRooms = "rooms".equals(debug);
        if (openRooms) pendingRooms = createSampleRooms();

        showTab(!"multiplayer".equals(debug) && !"create".equals(debug) && !openRooms
            ? (inventory || "vip".equals(debug) || "vip3".equals(debug) || "shop".equals(debug)
                || "gear".equals(debug) || "backinv".equals(debug) || "backshop".equals(debug)
                || "kitshop".equals(debug) || "kitinventory".equals(debug) || "charshop".equals(debug)
                || "charshoptimed".equals(debug) || "upgrade".equals(debug) || "upgrademax".equals(debug)
                || "weaponinfo".equals(debug) || "weaponshop".equals(debug) || "skinshop".equals(debug)
                ? tabFor(currentTab2)
                : MenuTab.HOME)
            : MenuTab.MULTIPLAYER);

        if ("kitshop".equals(debug) && "xpcard".equals(MainGame.startGameName)) {
            Iterator it = buildConsumerEntries().iterator();
            while (it.hasNext()) {
                ShopEntry entry = (ShopEntry)it.next();
                if (entry.kind == 7) {
                    openShopEntry(entry);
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
                        ? entry.entry != null && "RebornCard".equals(entry.entry.type)
                        : entry.entry != null && "RIFLE_MAG".equals(entry.entry.name);
                }

                if (match) {
                    openShopEntry(entry);
                    break;
                }
            }
        }

        if (!MainGame.autoHost || !MainGame.warmSounds) {
            if (MainGame.autoHost) {
                MainGame.autoHost = false;
                MainGame.autoStartMatch = !"lobby".equals(debug);
                startRoomOnServer(startMapName(), defaultMode(), GameState.scoreLimit, LevelInfo.getLevel(startMapName()).getMaxPlayers(defaultMode()));
            } else if (MainGame.joinHost != null) {
                String user = MainGame.joinHost;
                MainGame.joinHost = null;
                connectLocal(user);
            } else {
                if ("lobby".equals(debug)) {
                    startRoomOnServer(startMapName(), defaultMode(), GameState.scoreLimit, LevelInfo.getLevel(startMapName()).getMaxPlayers(defaultMode()));
                } else if ("options".equals(debug)) {
                    buildOptionsMenu();
                } else if ("keys".equals(debug)) {
                    buildOptionsMenu();
                    buildKeysMenu();
                } else if ("crosshair".equals(debug)) {
                    buildOptionsMenu();
                    showOverlay();
                } else if ("create".equals(debug)) {
                    showCreateMatchPopup(false);
                } else if ("training".equals(debug)) {
                    showCreateMatchPopup(true);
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
                        GameState.stars = 57;
                    }
                    clanEntries = sampleClanList();
                    if ("myclan".equals(debug)) {
                        GameState.clanId = clanInfo.id;
                        GameState.clanTag = clanInfo.tag;
                        GameState.clanLeader = true;
                        GameState.clanXpEndTime = GameState.currentMillis() + 4800000L;
                        GameState.clanXpBonus = 0.3f;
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
                        selectedClanId = "clanpick".equals(debug) ? 2 : "clancreate".equals(debug) ? -1 : 0;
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
                    BoxRegistry.loadFromShop(buildShopTable(gifts));
                    marketData = createSampleMarket();
                    lastMarketRequest = 1.0E9F;
                    GameState.coins = 25000;
                    currentTab2 = "market".equals(debug) ? ShopCategory.MARKET : ShopCategory.BOXES;
                    if ("marketmine".equals(MainGame.startGameName)) {
                        marketPage = 1;
                    }
                    if ("markethistory".equals(MainGame.startGameName)) {
                        marketPage = 2;
                    }
                    if ("boxesgold".equals(MainGame.startGameName)) {
                        marketFilter = 2;
                    }
                    showTab(tabFor(currentTab2));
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
                        marketKindFilter = 0;
                    }
                    if ("marketweapons".equals(MainGame.startGameName)) {
                        marketKindFilter = 1;
                    }
                    if ("marketsold".equals(MainGame.startGameName)) {
                        AccountNetwork.MarketSold sold = new AccountNetwork.MarketSold();
                        sold.count = 2;
                        sold.kind = 0;
                        sold.item = "2";
                        sold.price = 4500;
                        sold.received = 8100;
                        onMarketEvent(sold);
                    }
                } else if ("gifts".equals(debug) || "nogifts".equals(debug)) {
                    if ("gifts".equals(debug)) {
                        GameState.setGifts(Arrays.copyOfRange(createTestGifts(), 3, 9));
                    }
                    refreshGiftsButton();
                    showGiftPopup();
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
                    popupMenu.showProfile(ProfilePopup.createSampleProfile(),
                        "profilekick".equals(MainGame.startGameName) ? () -> {} : null);
                    if ("seasons".equals(MainGame.startGameName)) {
                        popupMenu.showSeasons();
                    }
                } else if ("wheel".equals(debug) || "wheelcoin".equals(debug) || "wheelvip".equals(debug)) {
                    game.accountClient.wheel = buildDemoWheel();
                    game.accountClient.wheelVersion++;
                    openSpinWindow();
                    if (!"wheel".equals(debug)) {
                        selectedWheelTab = "wheelvip".equals(debug) ? 1 : 2;
                        refreshWheel();
                    }
                    wheelIndex = 5;
                    positionWheelFocus();
                } else if ("guerra".equals(debug) || "guerrabusca".equals(debug)) {
                    setupDemoClan("guerrabusca".equals(debug));
                    clanTab = 3;
                    showTab(MenuTab.CLAN);
                } else if ("boxreel".equals(debug)) {
                    openDemoPackage();
                } else if ("ranking".equals(debug) || "rankclans".equals(debug)) {
                    rankings[rankingSlot(0, -1)] = createDemoRanking();
                    rankings[rankingSlot(3, -1)] = sampleClanRanking();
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
                        rankings[rankingSlot(0, platform)] = filtered;
                    }
                    if ("rankclans".equals(debug)) {
                        category = 3;
                    }
                    showTab(MenuTab.RANKING);
                } else if ("pass".equals(debug) || "passvip".equals(debug) || "passmissions".equals(debug)
                    || "passhome".equals(debug) || "passrewards".equals(debug) || "passclaimed".equals(debug)
                    || "passcomplete".equals(debug) || "passcompletevip".equals(debug)) {
                    game.accountClient.pass = createDemoPassState("passvip".equals(debug) || "passcompletevip".equals(debug));
                    if (debug.startsWith("passcomplete")) {
                        AccountNetwork.PassState ps = game.accountClient.pass;
                        ps.completeDays = 3;
                        ps.completeLevels = freeCount(ps) - unlockedLevels(ps);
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
                        onRewardClicked(4, true);
                    }
                    if ("passviewchar".equals(MainGame.startGameName)) {
                        onRewardClicked(15, true);
                    }
                    if ("completeask".equals(MainGame.startGameName)) {
                        showConfirm(buildCompleteMessage(game.accountClient.pass), () -> {});
                    }
                    if ("passrewards".equals(debug)) {
                        AccountNetwork.PassState ps = game.accountClient.pass;
                        showClaimPopup(new AccountNetwork.Gift[]{ps.paid[3], ps.free[4], ps.paid[4], ps.paid[5], ps.paid[6], ps.free[6], ps.paid[7]});
                    }
                } else if ("quests".equals(debug) || "questhome".equals(debug)) {
                    game.accountClient.quests = createDemoQuestState();
                    game.accountClient.questsVersion++;
                    if ("quests".equals(debug)) {
                        showTab(MenuTab.QUESTS);
                    } else {
                        refreshQuestBadge();
                    }
                } else if ("history".equals(debug) || "historyscore".equals(debug)) {
                    openHistory();
                    showMatchHistory(fakeMatchHistory());
                    if ("historyscore".equals(debug)) {
                        showMatchScore(fakeMatchScore(1));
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
                    invite.room.map = Level.MAP_NAMES[0];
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
                    game.friendNotices.addFriendNotice(fn);
                    fn.kind = 1;
                    fn.nick = "Bala_Perdida";
                    game.friendNotices.addFriendNotice(fn);
                    if ("menu".equals(MainGame.startGameName)) {
                        showPlayerMenu("Jogador123", new MenuOption[]{friendMenuOption("Jogador123"), friendMenuOption("Matador99")});
                    }
                } else if ("login".equals(debug) || "register".equals(debug)) {
                    showLogin("register".equals(debug), null);
                } else if ("forgot".equals(debug)) {
                    showResetRequest("Andarilho");
                } else if ("forgot2".equals(debug)) {
                    nickToConfirm = "Andarilho";
                    showResetCodeForm();
                } else if ("verify".equals(debug)) {
                    GameState.email = "andarilho@mail.example";
                    showEmailVerifyForm(false);
                } else if ("changeemail".equals(debug)) {
                    showChangeEmailForm();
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

    /*
    * Runs the main menu's account layer: the per-frame update2 times out connection attempts, drains
    * the account client's event queue and routes each server reply (auth, purchases, clans, rooms,
    * online count) to handlers that update GameState and the menu. connect and sendLogin start a
    * session with the saved token and fall back to the login popup built by showLogin, whose
    * submitLogin sends a Register or Login packet. Flags and timers such as dirty2, buyPending,
    * redeemPending, roomRequestCallback and connectTimer mark requests in flight; each reply or
    * timeout clears its own flag, while a disconnect, session end or outdated client clears them
    * all and resetLoginState tears the popup down.
    */

    /**
    * update2 must be called once per frame with the frame time in seconds, since every timeout and
    * countdown here (connect 15 s, online poll 15 s, redeem 10 s, room 8 s) advances by that delta.
    */

    private static final int ROW_COUNT = 4;

    /**
     * True from the moment submitLogin sends a Register or Login until an AuthResult, disconnect
     * or outdated client arrives; while set, submitLogin ignores further submits.
     */
    private boolean dirty2;

    /**
     * True when the login popup is in create-account mode; it also gates the nickname availability
     * check in update2, so showPopup forces it false.
     */
    private boolean confirmed;
    /**
     * Password input of the login popup; pressing Enter in it calls submitLogin.
     */
    private TextInput nextPopupMode;
    /**
     * Background widget of the open login or account popup; non-null means a popup is open, and
     * resetLoginState closes it and nulls it.
     */
    private Widget accountPopup;
    /**
     * Inner panel of the open popup, holding the Warning text; setWarning and showWarning do
     * nothing while it is null.
     */
    private Widget accountPopupBody;
    /**
     * E-mail input, created only in create-account mode, so submitLogin reads it only when
     * confirmed is true.
     */
    private TextInput emailField;
    /**
     * Nickname input of the login popup; NickStatus replies and the typing check in update2
     * compare against its text.
     */
    private TextInput contentRoot;

    private static final class Tween {
        Widget node;
        float x;
        float y;
        float speed = 1.5f;
    }

    private Widget header;

    /**
     * Replaced as a whole on every RoomList and never null, because a null list becomes an empty
     * array; volatile makes each new array reference visible to any other thread that reads it.
     */
    private volatile AccountNetwork.RoomEntry[] roomEntries = new AccountNetwork.RoomEntry[0];

    private static class ValueTween {
        Widget widget;
        float time;
        float duration;
        Consumer<Float> apply;
    }

    /**
     * Code of the item whose purchase is awaited; the BuyResult handler reads and clears it so it
     * applies to a single reply.
     */
    private String pendingItemCode;

    private static final class LoginData {
        String itemId = "Consumer01";
        String title;
        String subtitle;
        String detail = "";
        WeaponDef item;
        boolean owned;
        String icon;
    }

    private String roomPassword = "";
    private Widget giftsSlot;

    private Widget marketLabel;
    /**
     * Snapshots of GameState.expiredCount and ShopDataLoader.loadCount; when either counter moves,
     * update2 takes a new snapshot and calls refreshTab once.
     */
    private int menuScreen = GameState.expiredCount;
    private int menuSection = ShopDataLoader.loadCount;

    /**
     * Idle at -1; the disconnect paths put it back to -1.
     */
    private float pendingTimer = -1;
    /**
     * Allows one silent reconnect with the saved token after a disconnect; a successful AuthResult
     * clears it so a later drop may try again.
     */
    private boolean autoLoginTried;
    /**
     * 0 shows the clan list, which ClanList replies refresh; the ClanInfo handler sets it to 1
     * when the player's clan id goes from 0 to nonzero.
     */

    private FlickScroller clanListScroller;
    static final String colorLilac = "c58bff";
    private FlickScroller clanPaneScroller;
    static final String[] ICON_NAMES;
    static final String colorGold = "d4a017";

    private Widget friendsPanel;
    private FlickScroller clanScroll;
    /**
     * Last friends-list version handled; whenever the client's friendsVersion differs, update2
     * rebuilds the open friends panel or refreshes the friends data.
     */
    private int friendsVersion = -1;
    /**
     * Starts at Integer.MIN_VALUE so that, for any player id other than that value, the first
     * update2 runs refreshClanTitle.
     */
    private int lastClanStateHash = Integer.MIN_VALUE;
    private String chestFrame;
    private Widget chatPanel;

    /**
     * statusText holds the nickname text of the previous frame and cashBalance the last nickname
     * already checked; together they debounce the availability check in update2.
     */
    private String statusText = "";
    private String cashBalance = "";
    /**
     * Seconds the typed nickname has stayed unchanged; reset to 0 whenever the text changes.
     */
    private float elapsed;
    /**
     * Callback for a pending room request; non-null marks the request in flight, and it is cleared
     * on RoomResult, on disconnect or after 8 s.
     */
    private Runnable roomRequestCallback;
    private float roomRequestTimer;
    /**
     * Purchase in flight; cleared when a BuyResult arrives or the client turns out outdated.
     */
    private boolean buyPending;
    private boolean upgradePending;
    /**
     * Redeem request in flight; while set, update2 shakes redeemSlot and gives up after 10 s.
     */
    private boolean redeemPending;
    private float redeemTimer;
    private Widget redeemSlot;
    private Widget giftPopup;
    private AccountNetwork.Gift pendingGift;
    /**
     * -1 when idle; otherwise the seconds since a connection attempt began, which update2 abandons
     * after 15 s.
     */
    private float connectTimer = -1;
    /**
     * Online-players widget built in buildHud: a green dot plus a "PLAYERS: n" text, hidden until
     * a count arrives.
     */
    private Widget onlineCounter;
    private Widget versionLabel;
    private Texture background;
    /**
     * Countdown in seconds to the next GetOnline request; kept at 0 while logged out so the first
     * logged-in frame asks at once.
     */


    private static final int noSelection = 0;
    private static final int DEFAULT_VIEW = 1;
    private static final int CLAN_VIEW = 2;

    private static final int LIST_ROWS = 3;
    private static final int LIST_COLUMNS = 4;

    /**
     * Logged-in clients return at once. Otherwise the wait popup appears and the 15 s timer
     * starts; an already connected client logs in now, while a fresh connection logs in later when
     * update2 sees the CONNECTED event and calls sendLogin.
     */
    private void connect() {
        AccountClient client = game.accountClient;
        if (client.loggedIn()) return;
        // Any nonzero sessionEnded stops the attempt and shows the session-ended popup instead of
        // reconnecting.
        if (client.sessionEnded != 0) {
            connectTimer = -1;
            hideWaitPopup();
            showSessionEndedPopup(client);
            return;
        }
        showWaitPopup(Localizer2.pick("Conectando ao servidor...", "Connecting to the server..."));
        connectTimer = 0;
        if (client.connected()) sendLogin(client);
        else client.connect();
    }

    /**
     * A non-empty saved token is sent as a token login with platform, country and device data;
     * DeviceId.awaitDeviceId may block for a time bounded by 3000L. With no token, the timer and
     * wait popup are dropped and the login popup opens in login mode.
     */
    private void sendLogin(AccountClient client) {
        if (!GameState.accountToken.isEmpty()) {
            AccountNetwork.Login login = new AccountNetwork.Login();
            login.token = GameState.accountToken;
            login.platform = MainGame.getPlatformCode();
            login.country = MainGame.getCountry2();
            login.device = DeviceId.awaitDeviceId(3000L);
            login.signature = DeviceId.deviceIdHash;
            client.send(login);
        } else {
            connectTimer = -1;
            hideWaitPopup();
            showLogin(false, null);
        }
    }

    /**
     * Adds the version label at the bottom left and the online counter at the bottom right, both
     * positioned by descriptor string pairs.
     */
    private void buildHud() {
        versionLabel = root.addChild(new Widget(makeDescriptor("GameVersion", new String[]
                {"type", "Text", "font", "Arial", "color", "9B9B9B", "width", "200", "height", "14", "alignX",
                        "Left", "alignY", "Bottom", "paddingX", "22", "paddingY", "38", "textAlignX", "Left",
                        "textAlignY", "Middle"})));
        versionLabel.text = Localizer2.pick("Versão ", "Version ") + AppInfo.getVersion();
        versionLabel.fontScale = 0.7f;

        onlineCounter = root.addChild(new Widget(makeDescriptor("Online", new String[]
                {"width", "190", "height", "50", "alignX", "Right", "alignY", "Bottom", "paddingX", "20", "paddingY",
                        "0"})));
        // Draws a filled circle of radius 15 centred in a 32×32 pixmap, turns it into a mipmapped
        // texture for the counter's dot, then disposes the pixmap, since the texture no longer
        // needs it.
        Pixmap pixmap = new Pixmap(32, 32, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf("41ec1a"));
        pixmap.fillCircle(16, 16, 15);
        background = new Texture(pixmap, true);
        background.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
        pixmap.dispose();
        onlineCounter.addChild(new Widget(makeDescriptor("Dot", new String[]
                {"type", "Image", "width", "12", "height", "12", "alignX", "Right", "alignY", "Top", "paddingX", "0",
                        "paddingY", "24"}))).texture = new TextureRegion(background);

        onlineCounter.addChild(new Widget(makeDescriptor("Text", new String[]
                {"type", "Text", "width", "170", "height", "35", "alignX", "Right", "alignY", "Top", "paddingX", "20",
                        "paddingY", "12", "font", "Arial", "textAlignX", "Right", "textAlignY", "Middle", "color",
                        "ffffff"})));
        // The counter stays hidden until the first OnlineCount reply, except while
        // MainGame.isBusy, when it shows 128 at once.
        onlineCounter.visible = false;
        if (MainGame.isBusy()) updatePlayerCount(128);
    }

    /**
     * While logged out, the counter is hidden unless MainGame.isBusy, and the countdown is held at
     * 0. After login, 0 minus the first delta is at most 0, so GetOnline goes out on that frame
     * and the countdown restarts at 15.
     */
    private void updateOnlineCounter(float delta, AccountClient client) {
        if (onlineCounter == null) return;
        if (!client.loggedIn()) {
            if (!MainGame.isBusy()) onlineCounter.visible = false;
            onlinePollTimer = 0;
            return;
        }
        // Asks the server for the online count every 15 seconds.
        onlinePollTimer -= delta;
        if (onlinePollTimer <= 0) {
            onlinePollTimer = 15;
            client.send(new AccountNetwork.GetOnline());
        }
    }

    /**
     * Shows the counter and moves it 110 units left while marketLabel is visible, then writes the
     * player count into its Text child.
     */
    private void updatePlayerCount(int players) {
        if (onlineCounter == null) return;
        onlineCounter.visible = true;
        onlineCounter.offsetX = (marketLabel != null && marketLabel.visible) ? -110 : 0;
        onlineCounter.setChildText("Text", Localizer2.pick("JOGADORES: ", "PLAYERS: ") + players);
    }

    /**
     * Called every frame. Order matters: timeouts and the outdated check run first, then the event
     * queue is drained, then the nickname check, clan and friends refreshes and the other screen
     * updaters run, so handlers see this frame's replies before the pending-request timers
     * advance.
     */
    private void update2(float delta) {
        if (menuScreen != GameState.expiredCount || menuSection != ShopDataLoader.loadCount) {
            menuScreen = GameState.expiredCount;
            menuSection = ShopDataLoader.loadCount;
            refreshTab();
        }
        AccountClient client = game.accountClient;
        if (client == null) return;
        // Once the attempt passes 15 s, the wait popup closes; the failure message appears only if
        // login has not completed by then.
        if (connectTimer >= 0) {
            connectTimer += delta;
            if (connectTimer > 15) {
                connectTimer = -1;
                hideWaitPopup();
                if (!client.loggedIn()) showConnectFailure();
            }
        }
        updateOnlineCounter(delta, client);
        // Unless outdatedIgnored is set, an outdated client drops every pending flag, the timer
        // and the login popup, then shows the session-ended popup.
        if (client.outdated() && !outdatedIgnored) {
            connectTimer = -1;
            hideWaitPopup();
            busy2 = false;
            upgradePending = false;
            questClaimPending = false;
            claimPending3 = false;
            redeemPending = false;
            buyPending = false;
            dirty2 = false;
            resetLoginState();
            showSessionEndedPopup(client);
        }
        Object event;
        // Drains every queued event this frame; each continue skips straight to the next event.
        while ((event = client.poll()) != null) {
            if (event == AccountClient.CONNECTED) {
                sendLogin(client);
                continue;
            }
            if (event == AccountClient.DISCONNECTED) {
                // A DISCONNECTED event is ignored if the client has already connected again.
                if (client.connected()) continue;
                // A server-ended session clears all in-flight state, including the room callback
                // and the redeem slot, and shows the session-ended popup instead of retrying.
                if (client.sessionEnded != 0) {
                    connectTimer = -1;
                    hideWaitPopup();
                    busy2 = false;
                    upgradePending = false;
                    questClaimPending = false;
                    claimPending3 = false;
                    redeemPending = false;
                    buyPending = false;
                    dirty2 = false;
                    pendingTimer = -1;
                    redeemSlot = null;
                    roomRequestCallback = null;
                    resetLoginState();
                    showSessionEndedPopup(client);
                    continue;
                }
                // One silent reconnect attempt with the saved token.
                if (!autoLoginTried && GameState.accountToken.length() > 0) {
                    autoLoginTried = true;
                    connectTimer = -1;
                    hideWaitPopup();
                    connect();
                    continue;
                }
                // Once the silent retry is spent or no token is saved, all in-flight state is
                // cleared and the connection failure is shown.
                connectTimer = -1;
                hideWaitPopup();
                busy2 = false;
                upgradePending = false;
                questClaimPending = false;
                claimPending3 = false;
                redeemPending = false;
                buyPending = false;
                dirty2 = false;
                pendingTimer = -1;
                redeemSlot = null;
                roomRequestCallback = null;
                resetLoginState();
                showConnectFailure();
                continue;
            }
            if (event instanceof AccountNetwork.AuthResult r) {
                onAuthResult(r);
            } else if (event instanceof AccountNetwork.PasswordResetResult g) {
                handleResetResult(g);
            } else if (event instanceof AccountNetwork.EmailResult e) {
                handleEmailResult(e);
            } else if (event instanceof AccountNetwork.NickStatus n) {
                // Only applied in create mode and only when the reply names the text now typed,
                // ignoring case, so a late reply for an earlier nickname is dropped.
                if (confirmed && contentRoot != null && n.nick != null
                        && n.nick.equalsIgnoreCase(contentRoot.getText())) {
                    setWarning(n.available
                            ? Localizer2.pick("Apelido disponivel!", "Nickname available!")
                            : n.reason, n.available);
                }
            } else if (event instanceof AccountNetwork.BuyResult b) {
                // The awaited code is taken before branching. An aliased item that is now owned is
                // equipped through equipSkin2 with its resolved alias, and continue skips the
                // refreshTab call.
                buyPending = false;
                hideWaitPopup();
                String code = pendingItemCode;
                pendingItemCode = null;
                if (b.ok) {
                    playSound("sfx_shop_buy");
                    refreshBalanceLabels();
                    WeaponDef w = code == null ? null : WeaponDef.findByName(code);
                    if (w != null && WeaponDef.isAliased(w) && GameState.ownedItems.contains(w.name)) {
                        equipSkin2(WeaponDef.resolveAlias(w), w);
                        continue;
                    }
                    refreshTab();
                } else {
                    showMessage(b.reason);
                }
            } else if (event instanceof AccountNetwork.UpgradeResult u) {
                onUpgradeResult(u);
            } else if (event instanceof AccountNetwork.RedeemResult rd) {
                onRedeemResult(rd);
            } else if (event instanceof AccountNetwork.MarketData || event instanceof AccountNetwork.MarketResult
                    || event instanceof AccountNetwork.MarketSold) {
                onMarketEvent(event);
            } else if (event instanceof AccountNetwork.ClanInfo ci) {
                // With the condition as written, the switch to clanTab 1 happens only when a
                // previous ClanInfo with id 0 is replaced by one with a nonzero id; the very first
                // ClanInfo, where old is null, never switches.
                AccountNetwork.ClanInfo old = clanInfo;
                clanInfo = ci;
                if ((old == null || old.id == 0) && clanInfo.id != 0 && old != null) {
                    clanTab = 1;
                    selectedClanId = 0;
                }
                if (currentTab == MenuTab.CLAN) refreshTab();
            } else if (event instanceof AccountNetwork.ClanList cl) {
                // A null clan list is stored as an empty array, so clanEntries from this path is
                // never null.
                clanEntries = cl.clans == null ? new AccountNetwork.ClanEntry[0] : cl.clans;
                if (currentTab == MenuTab.CLAN && clanTab == 0) refreshTab();
            } else if (event instanceof AccountNetwork.ClanResult cr) {
                hideWaitPopup();
                // While pendingClanJoin is set, the result is consumed silently, failures
                // included, and the flag is cleared.
                if (busy) {
                    busy = false;
                } else if (!cr.ok) {
                    showMessage(cr.reason == null ? Texts.translate("TXT_CLAN_JOIN_FAILED") : cr.reason);
                } else if (cr.prize != null) {
                    refreshBalanceLabels();
                    if (cr.reel != null && cr.reel.length > 0)
                        openPackage(Localizer2.pick("BAÚ DO CLÃ", "CLAN CHEST"), "Consumer01", chestFrame, cr.prize,
                                cr.reel);
                    else showGiftPopup(cr.prize);
                } else {
                    playSound("sfx_menu_confirm");
                    refreshBalanceLabels();
                }
            } else if (event instanceof AccountNetwork.RenameResult rn) {
                onRenameResult(rn);
            } else if (event instanceof AccountNetwork.OnlineCount) {
                updatePlayerCount(((AccountNetwork.OnlineCount) event).players);
            } else if (event instanceof AccountNetwork.RoomList rl) {
                roomEntries = rl.rooms == null ? new AccountNetwork.RoomEntry[0] : rl.rooms;
            } else if (event instanceof AccountNetwork.RoomResult rr) {
                // The callback is taken and cleared first, which also stops the 8 s timeout. A
                // null callback means the request already timed out or was cancelled by a
                // disconnect, so the late result is ignored.
                Runnable cb = roomRequestCallback;
                roomRequestCallback = null;
                hideWaitPopup();
                if (cb == null) continue;
                if (rr.ok && rr.dedicated) {
                    // The server's password wins when non-empty; otherwise GameState.roomPassword
                    // is used, and the resolved host and port go to connectToServer.
                    roomPassword = rr.password == null || rr.password.isEmpty() ? GameState.roomPassword : rr.password;
                    connectToServer(game.accountClient.resolveHost(rr.host), rr.port, rr.port);
                } else if (rr.ok) {
                    showMessage(Localizer2.pick("O servidor precisa ser atualizado para criar salas.",
                            "The server must be updated to create rooms."));
                } else {
                    showMessage(rr.reason);
                }
            }
        }
        // Checks the typed nickname once it has stayed unchanged for a moment.
        if (accountPopup != null && confirmed && contentRoot != null) {
            String typed = contentRoot.getText();
            if (!typed.equals(statusText)) {
                statusText = typed;
                elapsed = 0;
            } else {
                elapsed += delta;
            }
            // Example: typing "abc" and pausing over 0.6 s sends one CheckNick; later frames with
            // the same text do nothing, because cashBalance already holds it. An invalid nickname
            // shows the hint locally and sends no packet.
            if (elapsed > 0.6f && !typed.isEmpty() && !typed.equalsIgnoreCase(cashBalance)) {
                cashBalance = typed;
                if (!AccountNetwork.validNick(typed)) {
                    setWarning(getNickHint(), false);
                } else {
                    AccountNetwork.CheckNick cn = new AccountNetwork.CheckNick();
                    cn.nick = typed;
                    client.send(cn);
                }
            }
        }
        if (giftChanges != GameState.giftChanges) {
            refreshGiftsButton();
            if (isShopOrInventory()) refreshTab();
        }
        // When clanStateHash no longer matches lastClanStateHash, the clan title is refreshed and,
        // on the clan tab, fresh clan data is requested if logged in.
        if (lastClanStateHash != clanStateHash()) {
            refreshClanTitle();
            if (currentTab == MenuTab.CLAN && game.accountClient != null && game.accountClient.loggedIn())
                game.accountClient.send(new AccountNetwork.GetClan());
        }
        if (clanListScroller != null) clanListScroller.stepMomentum(delta);
        if (clanPaneScroller != null) clanPaneScroller.stepMomentum(delta);
        if (game.accountClient != null && friendsVersion != game.accountClient.friendsVersion) {
            // The open friends panel is rebuilt at the current clanScroll position, or 0 without
            // one, so an update does not jump the list.
            if (friendsPanel != null) rebuildFriendList(clanScroll == null ? 0 : clanScroll.position);
            else refreshFriends();
        }
        if (clanScroll != null) clanScroll.stepMomentum(delta);
        // While the friends or chat panel is open, this call runs on every frame.
        if (friendsPanel != null || chatPanel != null) {
            if (game.accountClient != null) game.accountClient.requestFriends(false);
        }
        updateChatLists(delta);
        pollRoomInvite();
        fakeMatchHistory();
        update3(delta);
        updateNetwork(delta);
        tickRankings(delta);
        updateSpin(delta);
        updateSpin2(delta);
        updateQuests(delta);
        updatePass(delta);
        updateGiftPopup(delta);
        tickTimers(delta);
        // The shake offset is sin(redeemTimer × 45) × 4, staying within ±4 units; at redeemTimer
        // 0.035 the angle is about 1.57 and the offset nears 4. After 10 s the request is
        // abandoned with a retry message.
        if (redeemPending) {
            redeemTimer += delta;
            if (redeemSlot != null) redeemSlot.offsetX = MathUtils.sin(redeemTimer * 45) * 4;
            if (redeemTimer > 10) {
                redeemPending = false;
                redeemSlot = null;
                hideWaitPopup();
                showMessage(Localizer2.pick("O servidor nao respondeu. Tente de novo.",
                        "The server did not answer. Try again."));
            }
        }
        // roomRequestTimer grows only while a room request is pending; past 8 s the callback is dropped
        // and a retry message is shown.
        if (roomRequestCallback != null) {
            roomRequestTimer += delta;
            if (roomRequestTimer > 8) {
                roomRequestCallback = null;
                hideWaitPopup();
                showMessage(Localizer2.pick("O servidor nao respondeu. Tente de novo.",
                        "The server did not answer. Try again."));
            }
        }
    }

    /**
     * Handles four outcomes: success, version mismatch, failed manual login or registration, and
     * failed token login. The timer and wait popup are dropped in every case.
     */
    private void onAuthResult(AccountNetwork.AuthResult response) {
        connectTimer = -1;
        hideWaitPopup();
        if (response.ok) {
            // Must be read before dirty2 is cleared: it is true only when this reply answers a
            // registration sent from the popup, and it is passed to maybeOfferEmailVerify.
            boolean createdNow = dirty2 && confirmed;
            dirty2 = false;
            autoLoginTried = false;
            // A reply without a token keeps the saved one; the profile is applied and saved before
            // the popup closes and the balances and tab are redrawn.
            if (response.token != null && !response.token.isEmpty()) GameState.accountToken = response.token;
            GameState.applyProfile(response.profile, true);
            GameState.save();
            if (accountPopup != null) playSound("sfx_menu_confirm");
            resetLoginState();
            refreshBalanceLabels();
            refreshTab();
            maybeOfferEmailVerify(createdNow);
        } else if (response.reason != null && response.reason.startsWith("Versao do jogo diferente")
                && game.accountClient != null) {
            dirty2 = false;
            resetLoginState();
            game.accountClient.markOutdated();
            showSessionEndedPopup(game.accountClient);
        } else if (dirty2) {
            dirty2 = false;
            setWarning(response.reason, false);
        } else {
            // A rejected token login erases and saves the empty token, so the next connect opens
            // the login popup instead of retrying it.
            GameState.accountToken = "";
            GameState.save();
            showLogin(false, response.reason);
        }
    }

    /**
     * The 3–16 length rule matches the nickname input's maxLength of 16 set in showLogin.
     */
    private static String getNickHint() {
        return Localizer2.pick("Apelido: 3 a 16 letras, numeros, _ ou -", "Nickname: 3 to 16 letters, digits, _ or -");
    }

    /**
     * Nulls every popup reference together so that setWarning and the nickname check in update2
     * become no-ops, and resets formMode to 0; it is called before any new popup is built.
     */
    private void resetLoginState() {
        if (accountPopup != null) closePopup(accountPopup, null);
        accountPopupBody = null;
        accountPopup = null;
        nextPopupMode = null;
        emailField = null;
        contentRoot = null;
        codeEdit = null;
        formMode = 0;
    }

    /**
     * Each call rebuilds the popup from scratch, so switching modes with the create/login toggle
     * clears what was typed. Pressing Enter moves from nickname to e-mail to password in create
     * mode, or from nickname to password in login mode, and Enter in the password field submits.
     */
    private void showLogin(boolean createMode, String warning) {
        resetLoginState();
        confirmed = createMode;
        Widget bg = openPopup(new String[]{"Login/BG", "Login/Popup"});
        accountPopup = bg;
        // The popup's second child is the panel that holds the title, the fields and the Warning
        // text.
        Widget tar = bg.children.get(1);
        accountPopupBody = tar;
        tar.setChildText("Title", createMode ? Localizer2.pick("CRIAR CONTA", "CREATE ACCOUNT") : Localizer2.pick("ENTRAR", "LOGIN"));
        Widget loginText = addWidget("Login/UsernameLabel", tar).setChildText("Text", Localizer2.pick("APELIDO", "NICKNAME"));
        Widget loginField = addWidget("Login/UsernameEdit", tar);
        contentRoot = addTextInput(loginField, "");
        contentRoot.maxLength = 16;
        contentRoot.allowedChars = "_-";
        Widget passText = addWidget("Login/PasswordLabel", tar).setChildText("Text", Localizer2.pick("SENHA", "PASSWORD"));
        Widget passField = addWidget("Login/PasswordEdit", tar);
        nextPopupMode = addTextInput(passField, "");
        nextPopupMode.maxLength = 32;
        nextPopupMode.masked = true;
        if (createMode) {
            // The e-mail row reuses the password row layout, so the rows are shifted.
            loginField.offsetY = -8;
            loginText.offsetY = -8;
            Widget emailText = addWidget("Login/PasswordLabel", tar).setChildText("Text", "E-MAIL");
            Widget emailBox = addWidget("Login/PasswordEdit", tar);
            emailBox.offsetY = -13;
            emailText.offsetY = -13;
            emailField = addTextInput(emailBox, "");
            emailField.maxLength = 64;
            emailField.allowedChars = "@._-+";
            passField.offsetY = 22;
            passText.offsetY = 22;
            tar.findChild("Warning").offsetY = 14;
            contentRoot.enterAction = () -> setFocusedInput(emailField);
            emailField.enterAction = () -> setFocusedInput(nextPopupMode);
        } else {
            contentRoot.enterAction = () -> setFocusedInput(nextPopupMode);
            Widget forgotBtn = setAction(addWidget("Login/ForgotPass", tar),
                    () -> showResetRequest(contentRoot == null ? "" : contentRoot.getText()));
            forgotBtn.setChildText("Title", Localizer2.pick("Esqueci a senha", "Forgot password"));
            forgotBtn.offsetY = -6;
            tar.findChild("Warning").offsetY = 14;
        }
        nextPopupMode.enterAction = this::submitLogin;
        // Clearing both debounce strings makes the first pause in the new popup trigger a nickname
        // check.
        statusText = "";
        cashBalance = "";
        setFocusedInput(contentRoot);
        if (warning != null) setWarning(warning, false);
        else if (createMode) showWarning(getNickHint());
        else showWarning(Localizer2.pick("Entre com a sua conta ou crie uma nova", "Log in to your account or create a new one"));
        setAction(addWidget("Login/CreateNewAccount", tar),
                () -> showLogin(!confirmed, null)).setChildText("Title",
                createMode ? Localizer2.pick("Ja tenho conta", "I have an account") : Localizer2.pick("Criar conta", "Create account"));
        setAction(addWidget("Login/Login", tar),
                this::submitLogin).setChildText("TextTitle", createMode ? Localizer2.pick("CRIAR", "CREATE") : "TXT_LOGIN");
        // Cancel quits the whole application rather than only closing the popup.
        setAction(addWidget("Login/Cancel", tar), () -> Gdx.app.exit()).setChildText("TextTitle", "TXT_QUIT");
    }

    /**
     * Like setWarning, but recolours the text neutral grey for hints that are not errors.
     */
    private void showWarning(String text) {
        setWarning(text, false);
        if (accountPopupBody != null) accountPopupBody.findChild("Warning").color = Color.valueOf("9B9B9B");
    }

    /**
     * Shows the text in green when good and in red otherwise; null shows an empty warning.
     */
    private void setWarning(String text, boolean good) {
        if (accountPopupBody == null) return;
        accountPopupBody.setChildText("Warning", text == null ? "" : text);
        accountPopupBody.findChild("Warning").color = good ? Color.valueOf("41ec1a") : Color.valueOf("ed1a4c");
    }

    /**
     * The dirty2 guard drops repeat submits from Enter and the button while a request is in
     * flight. Checks run in the order nickname, e-mail (create mode only), password, and each
     * failure focuses its field. dirty2 is set before sending so the reply can be matched to this
     * submit.
     */
    private void submitLogin() {
        if (dirty2) return;
        if (contentRoot == null) return;
        String username = contentRoot.getText();
        String password = nextPopupMode.getText();
        if (!AccountNetwork.validNick(username)) {
            setWarning(getNickHint(), false);
            setFocusedInput(contentRoot);
            return;
        }
        if (confirmed && !AccountNetwork.validEmail(emailField.getText())) {
            setWarning(Localizer2.pick("Digite um e-mail valido (ex.: nome@gmail.com)",
                    "Type a valid e-mail (e.g. name@gmail.com)"), false);
            setFocusedInput(emailField);
            return;
        }
        if (!AccountNetwork.validPassword(password)) {
            setWarning(Localizer2.pick("Senha: 4 a 32 caracteres", "Password: 4 to 32 characters"), false);
            setFocusedInput(nextPopupMode);
            return;
        }
        dirty2 = true;
        if (confirmed) {
            AccountNetwork.Register r = new AccountNetwork.Register();
            r.nick = username;
            r.email = emailField.getText();
            r.password = password;
            r.lang = getLanguageCode();
            r.platform = MainGame.getPlatformCode();
            r.country = MainGame.getCountry2();
            r.device = DeviceId.awaitDeviceId(3000L);
            r.signature = DeviceId.deviceIdHash;
            game.accountClient.send(r);
            showWaitPopup(Localizer2.pick("Criando a conta...", "Creating the account..."));
        } else {
            AccountNetwork.Login l = new AccountNetwork.Login();
            l.nick = username;
            l.password = password;
            l.platform = MainGame.getPlatformCode();
            l.country = MainGame.getCountry2();
            l.device = DeviceId.awaitDeviceId(3000L);
            l.signature = DeviceId.deviceIdHash;
            game.accountClient.send(l);
            showWaitPopup(Localizer2.pick("Entrando...", "Logging in..."));
        }
    }

    private int formMode = 0;
    private TextInput codeEdit;
    private boolean busy2;
    private float answerWaitTime;
    private float dragStartY;
    private boolean optionFlag;
    private boolean outdatedIgnored;
    private static final float PANEL_WIDTH = 215;
    private static final float PANEL_OFFSET = -30;
    private Widget leftPanel;
    private Widget consumerRoot;

    /**
     * Any language other than "pt", null included, maps to "en".
     */
    private static String getLanguageCode() {
        return "pt".equals(GameState.language) ? "pt" : "en";
    }

    /**
     * Maps a server result code to text: waitSeconds is read for code 4 and triesLeft for code 2.
     * For example errorMessage(4, 30, 0) gives "Wait 30 s to request another
     * code"; codes such as 0, 1 and 10 fall to the generic message.
     */
    private static String errorMessage(int code, int waitSeconds, int triesLeft) {
        switch (code) {
            case 2:
                return Localizer2.pick("Código errado. Tentativas: " + triesLeft, "Wrong code. Tries left: " + triesLeft);
            case 3:
                return Localizer2.pick("Código vencido ou sem tentativas: peça outro",
                        "Code expired or out of tries: request a new one");
            case 4:
                return Localizer2.pick("Espere " + waitSeconds + " s para pedir outro código", "Wait " + waitSeconds
                        + " s to request another code");
            case 5:
                return Localizer2.pick("O servidor ainda não envia e-mails. Fale com a gente no Discord.",
                        "The server doesn't send e-mails yet. Talk to us on Discord.");
            case 6:
                return Localizer2.pick("Senha incorreta", "Wrong password");
            case 7:
                return Localizer2.pick("Digite um e-mail válido (ex.: nome@gmail.com)",
                        "Type a valid e-mail (e.g. name@gmail.com)");
            case 8:
                return Localizer2.pick("Esse e-mail já é de outra conta", "That e-mail belongs to another account");
            case 9:
                return Localizer2.pick("O seu e-mail já está confirmado", "Your e-mail is already confirmed");
            case 11:
                return Localizer2.pick("Esse já é o seu e-mail", "That is already your e-mail");
            case 12:
                return Localizer2.pick("Senha: 4 a 32 caracteres", "Password: 4 to 32 characters");
            case 13:
                return Localizer2.pick("Muitas tentativas. Espere um pouco.", "Too many tries. Wait a little.");
            default:
                return Localizer2.pick("Algo deu errado. Tente de novo.", "Something went wrong. Try again.");
        }
    }

    /**
     * Base for the other account popups: it closes any open popup, stores the mode in
     * formMode, forces confirmed false so the nickname check stays off, and returns the inner
     * panel for the caller to fill.
     */
    private Widget showPopup(int mode, String title) {
        resetLoginState();
        formMode = mode;
        confirmed = false;
        Widget bg = openPopup(new String[]{"Login/BG", "Login/Popup"});
        accountPopup = bg;
        Widget tar = bg.children.get(1);
        accountPopupBody = tar;
        tar.setChildText("Title", title);
        return tar;
    }

    /**
     * Without a connection, only a warning is shown in the open popup and busy2 stays false.
     * Otherwise busy2 marks the request in flight, the packet is sent, and the wait popup appears
     * with messageKey as its text when one is given.
     */
    private void sendRequest(Object packet, String messageKey) {
        if (game.accountClient == null || !game.accountClient.connected()) {
            setWarning(Localizer2.pick("Sem conexão com o servidor", "No connection to the server"), false);
            return;
        }
        busy2 = true;
        answerWaitTime = 0;
        game.accountClient.send(packet);
        if (messageKey != null) showWaitPopup(messageKey);
    }

    /*
    * Runs the account forms of the main menu: password recovery in two steps, e-mail confirmation and
    * e-mail change. It also shows the network-failure, session-ended and outdated-client popups, and
    * builds sample rooms, gifts, market data and a shop table. Each form reuses the same Login popup
    * nodes, relabels them and wires buttons and Enter keys to submit methods. Those methods check
    * input locally and pass a request to sendRequest. Replies arrive at handleResetResult and
    * handleEmailResult, which clear busy and either move to the next form or show a warning. The
    * fields busy, formMode, answerWaitTime, resendCooldown and the shared text inputs link these steps, and
    * tickTimers(delta) advances the cooldown and the timeout.
    */

    private Widget videoEditRoot;
    private TextInput playerEdit;
    private Widget popupRoot;
    /**
     * Number of the form now shown, compared with STEP_RESET_CODE, MODE_EMAIL_VERIFY and
     * MODE_EMAIL_CHANGE. handleEmailResult treats 0 as no form open and then reports errors in a
     * message box instead of the inline warning.
     */

    /**
     * While true, every send and submit method returns at once. The result handlers and the
     * 12-second timeout in tickTimers set it back to false.
     */

    /**
     * Seconds added up by tickTimers while busy is true. Once the total passes 12, the wait is
     * dropped with a server-did-not-answer warning.
     */

    /**
     * Resend cooldown in seconds. It is set to 60 when a code goes out and counted down by
     * tickTimers. While it is positive, resends are refused with errorMessage(4, seconds left, 0).
     */
    private float resendCooldown;
    /**
     * Keeps showSessionEndedPopup from stacking a second popup. Only the play-here button clears
     * it.
     */
    private boolean sessionPopupShown;
    private Widget profileRoot;


// Password recovery: modes 1 (identifier) and 2 (code + new password).
    //   1 - identifier (nickname/e-mail) to receive the code
    //   2 - 6-digit code + new password
    private static final int STEP_RESET_CODE = 2;

    /**
     * Opens the first recovery step: one field prefilled with identifier, or empty when it is
     * null, limited to 64 characters with allowedChars set to @._-+. Enter and SEND both call
     * sendResetRequest, and BACK returns to the login form.
     */
    private void showResetRequest(String identifier) {
        Widget popup = showPopup(1, Localizer2.pick("RECUPERAR SENHA", "RESET PASSWORD"));
        addWidget("Login/UsernameLabel", popup).setChildText("Text", Localizer2.pick("CONTA", "ACCOUNT"));
        playerEdit = addTextInput(addWidget("Login/UsernameEdit", popup), identifier == null ? "" : identifier);
        playerEdit.maxLength = 64;
        playerEdit.allowedChars = "@._-+";
        playerEdit.placeholder = Localizer2.pick("apelido ou e-mail", "nickname or e-mail");
        playerEdit.enterAction = () -> sendResetRequest(playerEdit.getText());
        showWarning(Localizer2.pick("Enviaremos um código para o e-mail da conta", "We'll send a code to the account's e-mail"));
        setAction(addWidget("Login/Login", popup), () -> sendResetRequest(playerEdit.getText()))
                .setChildText("TextTitle", Localizer2.pick("ENVIAR", "SEND"));
        setAction(addWidget("Login/Cancel", popup), () -> showLogin(false, null))
                .setChildText("TextTitle", Localizer2.pick("VOLTAR", "BACK"));
        setFocusedInput(playerEdit);
    }

    private void sendResetRequest(String text) {
        if (busy2) {
            return;
        }
        // Null and whitespace-only input both become an empty identifier and stop here with a
        // warning, so no request goes out without an account name.
        String identifier = text == null ? "" : text.trim();
        if (identifier.isEmpty()) {
            setWarning(Localizer2.pick("Digite o apelido ou o e-mail da conta", "Type the account's nickname or e-mail"), false);
            return;
        }
        // The cooldown is checked only from the code step, so from the first step a request goes
        // out even while a timer runs. With 12.3 seconds left, ceil gives 13 for the message.
        if (formMode == STEP_RESET_CODE && resendCooldown > 0) {
            setWarning(errorMessage(4, (int) Math.ceil(resendCooldown), 0), false);
            return;
        }
        // Remembered so the code form's confirm and resend buttons target the same account without
        // retyping it.
        nickToConfirm = identifier;
        AccountNetwork.PasswordResetRequest request = new AccountNetwork.PasswordResetRequest();
        request.who = identifier;
        request.lang = getLanguageCode();
        sendRequest(request, Localizer2.pick("Enviando...", "Sending..."));
    }

    /**
     * Second recovery step: a 6-character code field and a masked new-password field of up to 32
     * characters. Enter in the code field moves focus to the password, and Enter there submits.
     * The resend link sends nickToConfirm again and is subject to the cooldown.
     */
    private void showResetCodeForm() {
        Widget popup = showPopup(STEP_RESET_CODE, Localizer2.pick("RECUPERAR SENHA", "RESET PASSWORD"));
        addWidget("Login/UsernameLabel", popup).setChildText("Text", Localizer2.pick("CÓDIGO", "CODE"));
        codeEdit = addTextInput(addWidget("Login/UsernameEdit", popup), "");
        codeEdit.maxLength = 6;
        codeEdit.allowedChars = "";
        codeEdit.placeholder = Localizer2.pick("6 números", "6 digits");
        addWidget("Login/PasswordLabel", popup).setChildText("Text", Localizer2.pick("SENHA NOVA", "NEW PASSWORD"));
        passwordEdit = addTextInput(addWidget("Login/PasswordEdit", popup), "");
        passwordEdit.maxLength = 32;
        passwordEdit.masked = true;
        codeEdit.enterAction = () -> setFocusedInput(passwordEdit);
        passwordEdit.enterAction = this::submitResetCode;
        showWarning(Localizer2.pick("Se a conta existir, o código chegou no e-mail dela (olhe o spam)",
                "If the account exists, the code was sent to its e-mail (check spam)"));
        setAction(addWidget("Login/CreateNewAccount", popup), () -> sendResetRequest(nickToConfirm))
                .setChildText("Title", Localizer2.pick("Reenviar código", "Resend code"));
        setAction(addWidget("Login/Login", popup), this::submitResetCode)
                .setChildText("TextTitle", Localizer2.pick("CONFIRMAR", "CONFIRM"));
        setAction(addWidget("Login/Cancel", popup), () -> showLogin(false, null))
                .setChildText("TextTitle", Localizer2.pick("VOLTAR", "BACK"));
        setFocusedInput(codeEdit);
    }

    private void submitResetCode() {
        if (busy2 || codeEdit == null || passwordEdit == null) {
            return;
        }
        // Non-digits are stripped before counting, so "12-34-56" becomes 123456 and passes, while
        // "12345" fails and focus returns to the code field.
        String code = codeEdit.getText().replaceAll("[^0-9]", "");
        if (code.length() != 6) {
            setWarning(Localizer2.pick("Digite os 6 números do código", "Type the 6 digits of the code"), false);
            setFocusedInput(codeEdit);
            return;
        }
        // The password rule lives in AccountNetwork.validPassword. A failure shows
        // errorMessage(12, 0, 0) and puts focus on the password field.
        if (!AccountNetwork.validPassword(passwordEdit.getText())) {
            setWarning(errorMessage(12, 0, 0), false);
            setFocusedInput(passwordEdit);
            return;
        }
        AccountNetwork.PasswordResetConfirm confirm = new AccountNetwork.PasswordResetConfirm();
        confirm.who = nickToConfirm;
        confirm.code = code;
        confirm.password = passwordEdit.getText();
        confirm.lang = getLanguageCode();
        sendRequest(confirm, Localizer2.pick("Trocando a senha...", "Changing the password..."));
    }

    private void handleResetResult(AccountNetwork.PasswordResetResult result) {
        busy2 = false;
        hideWaitPopup();
        if (result.done) {
            // The new password is read back from the form first because the automatic login below
            // needs it. If passwordEdit is null, the login goes out with an empty password.
            String newPassword = passwordEdit == null ? "" : passwordEdit.getText();
            playSound("sfx_menu_confirm");
            setWarning(Localizer2.pick("Senha alterada!", "Password changed!"), true);
            AccountNetwork.Login login = new AccountNetwork.Login();
            login.nick = result.nick;
            login.password = newPassword;
            login.platform = MainGame.getPlatformCode();
            login.country = MainGame.getCountry2();
            // Waits for the device id with a 3000L limit before filling the login, then adds the
            // stored hash as the signature.
            login.device = DeviceId.awaitDeviceId(3000L);
            login.signature = DeviceId.deviceIdHash;
            dirty2 = true;
            game.accountClient.send(login);
            showWaitPopup(Localizer2.pick("Senha alterada! Entrando...", "Password changed! Logging in..."));
            return;
        }
        // Status 1 means a code was sent. The 60-second cooldown starts. The code form opens
        // unless it is already showing, in which case only a code-resent notice appears.
        if (result.status == 1) {
            boolean onCodeScreen = formMode == STEP_RESET_CODE;
            resendCooldown = 60.0F;
            if (!onCodeScreen) {
                showResetCodeForm();
            } else {
                setWarning(Localizer2.pick("Código reenviado (olhe também o spam)", "Code sent again (check spam too)"), true);
            }
            return;
        }
        // Any other status becomes a localized error built from the status, the wait in seconds
        // and the tries left.
        setWarning(errorMessage(result.status, result.waitSeconds, result.triesLeft), false);
    }

// ---- E-mail verification ---------------------------------------------------

    private AccountNetwork.Profile currentProfile() {
        // Null when there is no account client or when the client has no profile yet.
        return game.accountClient == null ? null : game.accountClient.profile;
    }

    private void showEmailVerifyForm(boolean requestNow) {
        Widget popup = showPopup(MODE_EMAIL_VERIFY, Localizer2.pick("CONFIRMAR E-MAIL", "CONFIRM E-MAIL"));
        addWidget("Login/UsernameLabel", popup).setChildText("Text", Localizer2.pick("CÓDIGO", "CODE"));
        codeEdit = addTextInput(addWidget("Login/UsernameEdit", popup), "");
        codeEdit.maxLength = 6;
        codeEdit.allowedChars = "";
        codeEdit.placeholder = Localizer2.pick("6 números", "6 digits");
        codeEdit.enterAction = this::submitEmailCode;
        AccountNetwork.Profile profile = currentProfile();
        // The reward shown is the profile's emailReward. With no profile, it is 1000 when
        // MainGame.isBusy() is true and 0 otherwise. A reward of 0 or less leaves the label empty.
        int reward = profile == null
                ? (MainGame.isBusy() ? 1000 : 0)
                : profile.emailReward;
        Widget help = addWidget("Login/PasswordLabel", popup);
        help.setChildText("Text", reward > 0 ? Localizer2.pick("PRÊMIO: " + reward + " MOEDAS", "REWARD: " + reward + " COINS") : "");
        help.findChild("Text").color = Color.valueOf("ffd200");
        Widget change = setAction(addWidget("Login/ForgotPass", popup), this::showChangeEmailForm);
        change.setChildText("Title", Localizer2.pick("E-mail errado? Trocar e-mail", "Wrong e-mail? Change it"));
        change.offsetY = -6.0F;
        popup.findChild("Warning").offsetY = 14.0F;
        // The masked address comes from the profile when one exists, otherwise from
        // GameState.email.
        String address = profile != null ? AccountNetwork.maskEmail(profile.email) : AccountNetwork.maskEmail(GameState.email);
        showWarning(Localizer2.pick("Código enviado para " + address + " (olhe o spam)",
                "Code sent to " + address + " (check spam)"));
        setAction(addWidget("Login/CreateNewAccount", popup), () -> sendEmailVerify(true))
                .setChildText("Title", Localizer2.pick("Reenviar código", "Resend code"));
        setAction(addWidget("Login/Login", popup), this::submitEmailCode)
                .setChildText("TextTitle", Localizer2.pick("CONFIRMAR", "CONFIRM"));
        setAction(addWidget("Login/Cancel", popup), this::resetLoginState)
                .setChildText("TextTitle", Localizer2.pick("DEPOIS", "LATER"));
        setFocusedInput(codeEdit);
        // With requestNow, the first code is asked for as a non-resend request, which skips the
        // cooldown check. The form is already built, so the reply can update its warning.
        if (requestNow) {
            showWarning(Localizer2.pick("Enviando o código...", "Sending the code..."));
            sendEmailVerify(false);
        }
    }

    private void sendEmailVerify(boolean resend) {
        if (busy2) {
            return;
        }
        // Only resends are throttled; a first request always goes through when not busy.
        if (resend && resendCooldown > 0) {
            setWarning(errorMessage(4, (int) Math.ceil(resendCooldown), 0), false);
            return;
        }
        AccountNetwork.EmailVerifyRequest request = new AccountNetwork.EmailVerifyRequest();
        request.resend = resend;
        request.lang = getLanguageCode();
        sendRequest(request, null);
        // The cooldown starts locally right after a resend is passed to sendRequest, so a second
        // press within 60 seconds is refused even before the server answers.
        if (resend) {
            resendCooldown = 60.0F;
        }
    }

    private void submitEmailCode() {
        if (busy2 || codeEdit == null) {
            return;
        }
        // Same digit stripping and length check as the reset code, but here focus is not moved on
        // failure.
        String code = codeEdit.getText().replaceAll("[^0-9]", "");
        if (code.length() != 6) {
            setWarning(Localizer2.pick("Digite os 6 números do código", "Type the 6 digits of the code"), false);
            return;
        }
        AccountNetwork.EmailVerifyConfirm verify = new AccountNetwork.EmailVerifyConfirm();
        verify.code = code;
        sendRequest(verify, Localizer2.pick("Confirmando...", "Confirming..."));
    }

    /**
     * Builds the change form: a new-address field with allowedChars @._-+ and a masked
     * current-password field. Enter steps from address to password and then submits, and BACK
     * closes through resetLoginState.
     */
    private void showChangeEmailForm() {
        Widget popup = showPopup(MODE_EMAIL_CHANGE, Localizer2.pick("TROCAR E-MAIL", "CHANGE E-MAIL"));
        addWidget("Login/UsernameLabel", popup).setChildText("Text", Localizer2.pick("E-MAIL NOVO", "NEW E-MAIL"));
        emailEdit = addTextInput(addWidget("Login/UsernameEdit", popup), "");
        emailEdit.maxLength = 64;
        emailEdit.allowedChars = "@._-+";
        addWidget("Login/PasswordLabel", popup).setChildText("Text", Localizer2.pick("SENHA", "PASSWORD"));
        passwordEdit = addTextInput(addWidget("Login/PasswordEdit", popup), "");
        passwordEdit.maxLength = 32;
        passwordEdit.masked = true;
        emailEdit.enterAction = () -> setFocusedInput(passwordEdit);
        passwordEdit.enterAction = this::submitEmailChange;
        showWarning(Localizer2.pick("A senha atual confirma que é você", "Your current password confirms it's you"));
        setAction(addWidget("Login/Login", popup), this::submitEmailChange)
                .setChildText("TextTitle", Localizer2.pick("TROCAR", "CHANGE"));
        setAction(addWidget("Login/Cancel", popup), this::resetLoginState)
                .setChildText("TextTitle", Localizer2.pick("VOLTAR", "BACK"));
        setFocusedInput(emailEdit);
    }

    private void submitEmailChange() {
        if (busy2 || emailEdit == null || passwordEdit == null) {
            return;
        }
        String email = emailEdit.getText().trim().toLowerCase();
        if (!AccountNetwork.validEmail(email)) {
            setWarning(errorMessage(7, 0, 0), false);
            setFocusedInput(emailEdit);
            return;
        }
        // Only emptiness is checked here; the password itself travels in the request with the new
        // address.
        if (passwordEdit.getText().isEmpty()) {
            setWarning(Localizer2.pick("Digite a sua senha", "Type your password"), false);
            setFocusedInput(passwordEdit);
            return;
        }
        AccountNetwork.ChangeEmail change = new AccountNetwork.ChangeEmail();
        change.email = email;
        change.password = passwordEdit.getText();
        change.lang = getLanguageCode();
        sendRequest(change, Localizer2.pick("Trocando o e-mail...", "Changing the e-mail..."));
    }

    private void handleEmailResult(AccountNetwork.EmailResult result) {
        busy2 = false;
        hideWaitPopup();
        // Status 0 means confirmed: the form closes, the balance labels refresh, and the message
        // names the coin count when result.coins is positive.
        if (result.status == 0) {
            resetLoginState();
            playSound("sfx_menu_confirm");
            refreshBalanceLabels();
            showMessage(result.coins > 0
                    ? Localizer2.pick("E-mail confirmado! Você ganhou " + result.coins + " moedas.",
                    "E-mail confirmed! You got " + result.coins + " coins.")
                    : Localizer2.pick("E-mail confirmado!", "E-mail confirmed!"));
            return;
        }
        // Status 9 also closes the form, but reports its error in a message box.
        if (result.status == 9) {
            resetLoginState();
            showMessage(errorMessage(result.status, 0, 0));
            return;
        }
        // Status 1 means a code went out. If the verify form is not open, it is opened without a
        // new request and the 60-second cooldown starts. Either way the warning shows the address
        // from the reply.
        if (result.status == 1) {
            if (formMode != MODE_EMAIL_VERIFY) {
                showEmailVerifyForm(false);
                resendCooldown = 60.0F;
            }
            setWarning(Localizer2.pick("Código enviado para " + result.email + " (olhe o spam)",
                    "Code sent to " + result.email + " (check spam)"), true);
            return;
        }
        // With no form open, the error goes to a message box, since there is no inline warning to
        // write to.
        if (formMode == 0) {
            showMessage(errorMessage(result.status, result.waitSeconds, result.triesLeft));
        } else {
            setWarning(errorMessage(result.status, result.waitSeconds, result.triesLeft), false);
        }
    }

    private void maybeOfferEmailVerify(boolean force) {
        AccountNetwork.Profile profile = currentProfile();
        // Nothing is offered without a profile, when emailOn is false, or when the address is
        // already verified.
        if (profile == null || !profile.emailOn || profile.emailVerified) {
            return;
        }
        if (force) {
            showEmailVerifyForm(true);
            return;
        }
        // Whole days since the epoch in UTC, at 86,400,000 ms per day. The reminder appears at
        // most once per UTC day, and the day is saved before the message so a later visit that day
        // skips it.
        long today = System.currentTimeMillis() / (24 * 3600 * 1000L);
        if (GameState.mailRemindDay == today) {
            return;
        }
        GameState.mailRemindDay = today;
        GameState.save();
        // The suffix is either the localized reward phrase or a plain period. The English text
        // appends the same suffix, so both languages end the sentence the same way.
        String reward = profile.emailReward > 0
                ? Localizer2.pick(" e ganhe " + profile.emailReward + " moedas!", " and get " + profile.emailReward + " coins!")
                : ".";
        showMessage(Localizer2.pick("Confirme o seu e-mail para recuperar a conta se esquecer a senha" + reward,
                "Confirm your e-mail so you can recover your account if you forget the password" + (reward.equals(".") ? "." : reward)),
                () -> showEmailVerifyForm(true));
    }

    /** Message box whose OK closes it and then runs the action. */
    private void showMessage(String text, Runnable action) {
        Widget popup = openPopup(new String[]{"MessageBox/BG", "MessageBox/Popup"});
        Widget box = popup.children.get(1);
        box.findChild("Message").fitToBox = true;
        box.setChildText("Message", text);
        setAction(addWidget("MessageBox/OK", box), () -> closePopup(popup, action));
    }

    /**
     * Runs both timers from the frame delta. The cooldown drains towards zero and may dip slightly
     * below it, which still counts as expired. The busy clock grows until it passes 12, about 721
     * frames at 1/60 s each.
     */
    private void tickTimers(float delta) {
        if (resendCooldown > 0) {
            resendCooldown -= delta;
        }
        if (busy2) {
            answerWaitTime += delta;
            if (answerWaitTime > 12f) {
                busy2 = false;
                hideWaitPopup();
                setWarning(Localizer2.pick("O servidor não respondeu. Tente de novo.",
                        "The server did not answer. Try again."), false);
            }
        }
    }

    private static Array<LanDiscovery.Room> createSampleRooms() {
        String[][] seed = {
                {"Sala do Duda", "Duda", "BR"},
                {"WWWWWWWWWWWWWWWWWWWWWWWW", "MMMMMMMMMMMMMMMM", "PT"},
                {"Night ops", "Mike", "US"},
                {"Los pibes", "Nico", "AR"},
                {"Sem pais", "Anon", ""},
                {"Sala cheia", "Ana", "BR"}
        };
        Array<LanDiscovery.Room> rooms = new Array<>();
        for (int i = 0; i < seed.length; i++) {
            LanDiscovery.Room room = new LanDiscovery.Room();
            room.host = "127.0.0." + (2 + i);
            room.name = seed[i][0];
            room.owner = seed[i][1];
            room.country = seed[i][2];
            // Maps cycle through MapRegistry.MAP_NAMES by index, and mode alternates between 0 and
            // 1.
            room.map = Level.MAP_NAMES[i % Level.MAP_NAMES.length];
            room.mode = i % 2;
            room.maxPlayers = 10;
            // Rooms 0 to 4 hold 1 to 5 players, and room 5 is full at 10 of 10. State is 1 for
            // rooms 0 and 3, pings run from 20 to 95 in steps of 15, and rooms 1 and 2 are locked.
            room.players = i == 5 ? 10 : 1 + i;
            room.state = i % 3 == 0 ? 1 : 0;
            room.pingMs = 20 + i * 15;
            room.locked = i == 1 || i == 2;
            rooms.add(room);
        }
        return rooms;
    }

    /** Vale-presentes de teste. */
    private static AccountNetwork.Gift[] createTestGifts() {
        // Each row is kind, amount and days. The items array at the same index supplies the item
        // string, which is null for most rows. Codes run from TESTE0 to TESTE8.
        int[][] shape = {
                {0, 5000, 0},
                {1, 100, 0},
                {2, 0, 7},
                {3, 0, 3},
                {4, 0, 0},
                {5, 0, 30},
                {8, 2, 0},
                {8, 1, 0},
                {8, 0, 0}
        };
        String[] items = {null, null, "AK47 CAMO", "3", null, null, null, null, null};
        AccountNetwork.Gift[] out = new AccountNetwork.Gift[shape.length];
        for (int i = 0; i < shape.length; i++) {
            AccountNetwork.Gift g = new AccountNetwork.Gift();
            g.code = "TESTE" + i;
            g.kind = shape[i][0];
            g.amount = shape[i][1];
            g.days = shape[i][2];
            g.item = items[i];
            out[i] = g;
        }
        return out;
    }

    /** Mercado fictício local: alguns anúncios de gente fantasma, os seus e um histórico. */
    private static AccountNetwork.MarketData createSampleMarket() {
        AccountNetwork.MarketData m = new AccountNetwork.MarketData();
        m.enabled = true;
        // A fee of 10 percent matches the history payout below: a sold deal receives price minus
        // price/10, so 5200 gives 4680.
        m.feePercent = 10;
        m.minPrice = 100;
        m.maxPrice = 10000000;
        m.maxListings = 10;
        m.minLevel = 5;
        // kinds, items and lastPrice are parallel arrays of three entries, one per item.
        m.kinds = new int[]{0, 0, 0};
        m.items = new String[]{"0", "1", "2"};
        m.lastPrice = new int[]{700, 1750, 5200};
        // {id, tipo, item, preço, idade(s), vendedor, é-meu}
        Object[][] offers = {
                {11, 0, "2", 4800, 7200, "Andarilho", true},
                {10, 0, "0", 650, 600, "Matador99", false},
                {9, 0, "2", 4500, 3000, "ZeDaBala", false},
                {8, 0, "1", 1800, 9000, "Lia", false},
                {7, 0, "0", 900, 300, "Andarilho", true},
                {6, 1, "AK47 GOLD", 25000, 20000, "Rei_do_Crime", false},
                {5, 0, "0", 700, 40000, "Bruno", false},
        };
        // Columns are cast from Object, so a value of the wrong type in a row throws
        // ClassCastException when this runs.
        m.offers = new AccountNetwork.MarketListing[offers.length];
        for (int i = 0; i < offers.length; i++) {
            AccountNetwork.MarketListing l = new AccountNetwork.MarketListing();
            l.id = (Integer) offers[i][0];
            l.kind = (Integer) offers[i][1];
            l.item = (String) offers[i][2];
            l.price = (Integer) offers[i][3];
            l.age = (Integer) offers[i][4];
            l.seller = (String) offers[i][5];
            l.mine = (Boolean) offers[i][6];
            m.offers[i] = l;
        }
        // Each row is {id, item, price, age}, and kind is always 0. The two rows carry the same
        // item, price and age as the offers marked as mine above.
        int[][] mine = {
                {1, 2, 4800, 7200},
                {2, 0, 900, 300},
        };
        m.mine = new AccountNetwork.MarketListing[mine.length];
        for (int i = 0; i < mine.length; i++) {
            AccountNetwork.MarketListing l = new AccountNetwork.MarketListing();
            l.id = mine[i][0];
            l.kind = 0;
            l.item = String.valueOf(mine[i][1]);
            l.price = mine[i][2];
            l.age = mine[i][3];
            m.mine[i] = l;
        }
        // Each row is {item, price, sold flag, age}. Unsold deals receive 0, and a sold 1750
        // receives 1575 through integer division.
        int[][] hist = {
                {2, 5200, 1, 3600},
                {0, 700, 0, 90000},
                {1, 1750, 1, 200000},
        };
        m.history = new AccountNetwork.MarketDeal[hist.length];
        for (int i = 0; i < hist.length; i++) {
            AccountNetwork.MarketDeal d = new AccountNetwork.MarketDeal();
            d.kind = 0;
            d.item = String.valueOf(hist[i][0]);
            d.price = hist[i][1];
            d.sold = hist[i][2] == 1;
            d.received = d.sold ? d.price - d.price / 10 : 0;
            d.age = hist[i][3];
            m.history[i] = d;
        }
        return m;
    }

    /**
     * Expects mobyGifts to hold at least five entries, since the templates read indices 0 to 4. A
     * shorter array throws ArrayIndexOutOfBoundsException.
     */
    private static AccountNetwork.ShopTable buildShopTable(AccountNetwork.Gift[] mobyGifts) {
        AccountNetwork.ShopTable table = new AccountNetwork.ShopTable();
        table.boxIds = new int[]{0, 1, 2, 3};
        // A caixa 3 tem nome, moldura e cor próprios.
        table.boxNames = new String[]{null, null, null, "CAIXA DE NATAL"};
        table.boxSprites = new String[]{null, null, null, null};
        table.boxFrames = new String[]{null, null, null, "F_CHRISTMAS_BOX"};
        table.boxColors = new String[]{null, null, null, "ed1b4c"};
        // Prêmios por caixa
        List<AccountNetwork.Gift> prizes = new ArrayList<>();
        List<Integer> prizeBoxes = new ArrayList<>();
        // The seven drop percentages add up to 100 and line up index by index with the seven
        // templates and rarities.
        float[] dropPercent = {40f, 25f, 15f, 10f, 6f, 3.5f, 0.5f};
        int[] prizeRarity = {1, 1, 2, 2, 3, 4, 5};
        AccountNetwork.Gift[] templates = {
                mobyGifts[0], mobyGifts[2], mobyGifts[3], mobyGifts[4],
                mobyGifts[2], mobyGifts[3], mobyGifts[2]};
        // Four boxes times seven templates gives 28 prizes. The box number of each prize is
        // recorded in a parallel list at the same position.
        for (int box = 0; box < 4; box++) {
            for (int i = 0; i < templates.length; i++) {
                // A new Gift is made per entry so one box can differ from another, as with kind -1
                // on prize index 20, the last prize of box 2.
                AccountNetwork.Gift gift = new AccountNetwork.Gift();
                // o último prêmio da caixa 2 tem kind -1
                gift.kind = (box == 2 && i == templates.length - 1) ? -1 : templates[i].kind;
                gift.amount = templates[i].amount;
                gift.days = templates[i].days;
                gift.item = templates[i].item;
                gift.rarity = prizeRarity[i];
                prizes.add(gift);
                prizeBoxes.add(box);
            }
        }
        table.boxPrizeBox = prizeBoxes.stream().mapToInt(Integer::intValue).toArray();
        table.boxPrizes = prizes.toArray(new AccountNetwork.Gift[0]);
        table.boxPrizeChance = new float[table.boxPrizes.length];
        for (int i = 0; i < table.boxPrizes.length; i++) {
            // i % 7 repeats the same odds in every box: entry 9 is box 1's third prize at 15
            // percent.
            table.boxPrizeChance[i] = dropPercent[i % dropPercent.length];
        }
        return table;
    }

    private static String startMapName() {
        // A forcedMap, when set, takes priority over the saved map name.
        return MainGame.forcedMap != null ? MainGame.forcedMap : GameState.mapName;
    }

    /** Não deu para falar com o servidor (rede): oferece tentar de novo. */
    private void showConnectFailure() {
        // No popup is shown while MainGame.isBusy() is true.
        if (MainGame.isBusy()) {
            return;
        }
        Widget popup = openPopup(new String[]{"MessageBox/BG", "MessageBox/Popup"});
        // Child 1 is the popup and child 0 the background, in the order of the paths passed to
        // createOverlay.
        Widget root = popup.children.get(1);
        root.findChild("Message").fitToBox = true;
        root.setChildText("Message", Localizer2.pick("Falha ao conectar ao servidor.\nVerifique sua internet ou tente mais tarde.",
                "Could not connect to the server.\nCheck your internet or try again later."));
        // RETRY closes the popup and then calls connect.
        setAction(addWidget("MessageBox/OK", root), () -> closePopup(popup, this::connect))
                .setChildText("TextTitle", Localizer2.pick("TENTAR DE NOVO", "RETRY"));
    }

    /**
     * Outro aparelho/janela assumiu esta conta, ou o servidor desconectou: avisa e deixa
     * voltar a jogar aqui.
     */
    private void showSessionEndedPopup(AccountClient client) {
        // && binds before ||, so this stops when a popup is already up, or when MainGame is busy
        // with anything other than the "sessionended" start name.
        if (sessionPopupShown || MainGame.isBusy() && !"sessionended".equals(MainGame.startGameName)) {
            return;
        }
        sessionPopupShown = true;
        // An outdated client gets the update popup instead, and the flag stays set.
        if (client.outdated()) {
            showOutdatedPopup();
            return;
        }
        // A sessionEnded of 2 picks the server-disconnect text; any other value picks the
        // account-opened-elsewhere text.
        boolean supersededElsewhere = client.sessionEnded != 2;
        Widget popup = openPopup(new String[]{"MessageBox/BG", "MessageBox/Popup"});
        Widget root = popup.children.get(1);
        root.findChild("Message").fitToBox = true;
        root.setChildText("Message", supersededElsewhere
                ? Localizer2.pick("Sua conta foi aberta em outra janela ou aparelho.\nEsta janela foi desconectada.",
                "Your account was opened in another window or device.\nThis window was disconnected.")
                : Localizer2.pick("Você foi desconectado pelo servidor.", "You were disconnected by the server."));
        // Order on PLAY HERE: the flag is cleared first so a later ending can show again, then
        // resumeSession runs, then connect.
        setAction(addWidget("MessageBox/OK", root), () -> closePopup(popup, () -> {
            sessionPopupShown = false;
            client.resumeSession();
            connect();
        })).setChildText("TextTitle", Localizer2.pick("JOGAR AQUI", "PLAY HERE"));
    }

    /** Cliente desatualizado: manda baixar a versão nova. */
    private void showOutdatedPopup() {
        Widget popup = openPopup(new String[]{"MessageBox/BG", "MessageBox/Popup"}).children.get(1);
        popup.findChild("Message").fitToBox = true;
        popup.setChildText("Message", Localizer2.pick(
                "NOVA VERSÃO DISPONÍVEL!\nSeu jogo (versão " + AppInfo.getVersion() + ") está desatualizado. "
                        + "Baixe a versão nova no site para continuar jogando.",
                "NEW VERSION AVAILABLE!\nYour game (version " + AppInfo.getVersion() + ") is out of date. "
                        + "Download the new version from the website to keep playing."));
        // UPDATE NOW opens the download page and then exits the app; the NO button exits straight
        // away.
        setAction(addWidget("MessageBox/YES", popup), () -> {
            Gdx.net.openURI("https://game-site.example/download");
            Gdx.app.exit();
        }).setChildText("TextTitle", Localizer2.pick("ATUALIZAR AGORA", "UPDATE NOW"));
        setAction(addWidget("MessageBox/NO", popup), () -> Gdx.app.exit()).setChildText("TextTitle", "TXT_QUIT");
    }
    /**
     * Shared by the recovery, verify and change forms. Each form replaces the inputs it uses, and
     * the submit methods return early while the ones they need are null.
     */

    private TextInput passwordEdit;
    private TextInput emailEdit;
    /**
     * Starts empty and holds the identifier from the latest sendResetRequest. submitResetCode
     * sends it as who, and the resend link reuses it.
     */


    /** Tela de e-mail: confirmar o código recebido (e-mail atual). */
    private static final int MODE_EMAIL_VERIFY = 3;
    /** Tela de e-mail: trocar o endereço (senha + e-mail novo). */
    private static final int MODE_EMAIL_CHANGE = 4;
    static final String COL_GOLD = "d4a017";

    /*
    * Runs the main menu screen: a row of tab buttons above a content node (root2) that is rebuilt
    * every time the active tab changes. Every tab change goes through showTab. switchTab and
    * showCategoryTab reach it directly, and refreshTab reaches it after clearing currentTab. showTab
    * empties root2 and nulls every per-tab node field, then moves the selection highlight and reloads
    * the preview model from the saved character and profile. It then calls the builder for that tab
    * and sets the header line. Shop and inventory share one screen and are told apart by currentTab2.
    * The file also sends purchases to the account service, runs the account popup and logout, and
    * draws the level XP bar.
    */

    /**
     * Preview model that is reloaded with the saved character and the local profile on every tab
     * change.
     */

    /** highlight behind the selected tab button */
    private Widget selectHighlight;
    /**
     * Slot 0 is used as the insertion point for the selection highlight, so the highlight lands
     * just before the tab buttons in root's child list.
     */

    private static final int GRID_COLUMNS = 4;
    /**
     * Widths of the tab buttons, indexed by tab-bar position; the selection highlight takes the
     * width of the selected slot.
     */
    private Array<LanDiscovery.Room> rooms = new Array<>();
    /**
     * Declared volatile so that a value written on another thread is visible to the thread that
     * reads it.
     */
    private volatile Array<LanDiscovery.Room> pendingRooms;

    private static class Tween2{
        Widget target;
        float startX, startY;
        Consumer<Float> onChange;
    }
    private boolean loadPending;
    private Widget giftsButton;

    private int currentPage = 0;
    private FlickScroller rankList;

    private int selectedSlot = -1;
    private static final float PANEL_WIDTH2 = 100f;
    private Widget rightPanel;
    private Widget listNode;
    private Widget buyPassButton;
    private FlickScroller questGrid;
    private boolean draggingCharacter;
    private Widget cardImage;
    /**
     * Starts at -1, which matches neither 0 (PC) nor 1 (mobile), so the ranking header then gets
     * no platform suffix.
     */

    private FlickScroller clanGrid;
    private Widget zoomPanel;
    private Widget spinButton;
    private FlickScroller passGrid;
    private FlickScroller shopGrid;
    /**
     * Sub-category within the shop or inventory; tabFor decides which of the two menu tabs it
     * belongs to.
     */

    private float categoryScroll;
    private float consumerScrollOffset;
    private WeaponDef upgradeWeapon;
    private Widget characterView;
    private Object[] cachedItems;
    private Widget weaponPreviewArea;

    private void buy(int kind, String name, int characterId, boolean cash, int days){
        // While a purchase is in flight, repeated calls return without sending a second request.
        if(buyPending)
            return;
        if(game.accountClient != null && game.accountClient.loggedIn()){
            AccountNetwork.Buy buy = new AccountNetwork.Buy();
            buy.kind = kind;
            buy.name = name;
            buy.characterId = characterId;
            buy.cash = cash;
            buy.days = days;
            // The flag is set before the send, so a second click made during the send is also
            // ignored.
            buyPending = true;
            game.accountClient.send(buy);
            showWaitPopup(Localizer2.pick("Comprando...", "Buying..."));
            return;
        }
        // Only reached when there is no account or it is not logged in; nothing is sent in that
        // case.
        showConnectFailure();
    }

    /** a tab-bar button from its template, with its own label sized to the tab's width */
    private Widget createButton(String template, int index, String label, boolean bold){
        // The index selects the tab-bar slot, so it must be below TAB_WIDTHS.length (6).
        float width = TAB_WIDTHS[index];
        Widget button = root.addChild(new Widget(renderer.uiLayout.getElement(template).withWidth(width)));
        Widget oldText = button.findChild("Text");
        // The template's own label is removed so that only the label built below is drawn.
        if(oldText != null)
            button.children.removeValue(oldText, true);
        Widget text = button.addChild(new Widget(makeDescriptor("Text",
                new String[]{"type", "Text", "font", bold ? "ArialBold" : "Roboto", "width", String.valueOf(width), "height",
                        bold ? "52" : "36", "alignX", "Left", "alignY", "Top", "paddingX", "0", "paddingY", bold ? "-2" : "15",
                        "textAlignX", "Center", "textAlignY", bold ? "Middle" : "Top", "color", "ffffff", "opacityHover", "80"})));
        text.text = label;
        if(!bold){
            // shrink the label so it fits inside the button
            layoutCache.setText(renderer.getFont("Roboto"), label);
            // Worked example: a width of 140 and a measured label of 180 give min(1, 126/180) =
            // 0.7. An empty label measures 0, which Math.max turns into 1, so the scale stays at
            // 1.
            text.fontScale = Math.min(1f, (width - 14f) / Math.max(1f, layoutCache.width));
        }
        return button;
    }

    private static MenuTab tabFor(ShopCategory shopCategory){
        // INVENTORY and BOXES map to the inventory tab; every other category maps to the shop.
        return shopCategory != ShopCategory.INVENTORY && shopCategory != ShopCategory.BOXES ? MenuTab.SHOP : MenuTab.INVENTORY;
    }

    private boolean isShopOrInventory(){
        return currentTab == MenuTab.SHOP || currentTab == MenuTab.INVENTORY;
    }

    private void showCategoryTab(){
        MenuTab tab = tabFor(currentTab2);
        // If the category's tab is already active, showTab would return early, so the tab is
        // refreshed instead.
        if(currentTab == tab)
            refreshTab();
        else
            showTab(tab);
    }

    private void switchTab(MenuTab tab){
        if(currentTab == tab)
            return;
        // Leaving a tab drops the cached items, the selections and both scroll offsets, so the new
        // tab starts at the top with nothing picked.
        cachedItems = null;
        // Inventory opens on its INVENTORY category, and every other tab defaults to WEAPON.
        currentTab2 = tab == MenuTab.INVENTORY ? ShopCategory.INVENTORY : ShopCategory.WEAPON;
        selectedItem = null;
        upgradeWeapon = null;
        selectedCharacter = null;
        consumerScrollOffset = 0f;
        categoryScroll = 0f;
        showTab(tab);
    }

    private void showTab(MenuTab tab){
        // Calling this for the current tab does nothing; refreshTab clears currentTab first to
        // force a rebuild.
        if(currentTab == tab)
            return;
        currentTab = tab;
        // Entering the shop or inventory while the stored category belongs to the other tab resets
        // the category to that tab's default and drops the selection. For example, entering
        // INVENTORY while the category is SKINS resets it to INVENTORY.
        if(isShopOrInventory() && tabFor(currentTab2) != tab){
            currentTab2 = tab == MenuTab.INVENTORY ? ShopCategory.INVENTORY : ShopCategory.WEAPON;
            selectedItem = null;
            upgradeWeapon = null;
        }

        // The content is emptied and every node reference is nulled so that the builder called
        // below starts from nothing and no field keeps a node from the previous tab.
        root2.children.clear();
        weaponPreviewArea = null;
        roomList = null;
        listNode = null;
        consumerRoot = null;
        rightPanel = null;
        trackPanel = null;
        cardImage = null;
        wheelMenuButton = null;
        giftsButton = null;
        buyPassButton = null;
        questGrid = null;
        draggingCharacter = false;
        clanGrid = null;
        zoomPanel = null;
        rankList = null;
        leftPanel = null;
        shopGrid = null;
        passGrid = null;

        // Maps the tab to its tab-bar slot: MULTIPLAYER is 4, RANKING 5, INVENTORY 1 and SHOP 2.
        // HOME, QUESTS, CLAN and PASS all use slot 0.
        int tabIndex = tab == MenuTab.MULTIPLAYER ? 4 : tab == MenuTab.RANKING ? 5 : tab == MenuTab.INVENTORY ? 1 : tab == MenuTab.SHOP ? 2 : 0;
        if(selectHighlight != null)
            selectHighlight.removeFromParent();
        selectHighlight = new Widget(makeDescriptor("Select",
                new String[]{"type", "Sprite", "sprite", "MenuUI", "frame", "F_SELECT", "width", String.valueOf(TAB_WIDTHS[tabIndex]), "height", "65", "stretch", "true"}));
        // Inserting before the first tab button draws the highlight underneath the buttons.
        // Array.indexOf returns -1 when the button is missing, and Math.max then puts the
        // highlight at the front.
        root.children.insert(Math.max(0, root.children.indexOf(tabButtons[0], true)), selectHighlight);
        // The node goes straight into the children Array, so its parent link has to be set here by
        // hand.
        selectHighlight.parent = root;
        selectHighlight.setOffset(SELECT_OFFSETS[tabIndex], 0f);

        characterCanvas.visible = tab == MenuTab.HOME;
        if(versionLabel != null)
            versionLabel.visible = tab == MenuTab.HOME;
        // The 3D canvas reference is kept only on HOME, where the canvas is visible.
        characterView = tab == MenuTab.HOME ? characterCanvas : null;
        previewModel.setModel(CharacterDef.getByIdOrDefault(GameState.character));
        previewModel.setWeapon(getPreviewWeapon());
        // Cleared before the builder runs, so a hint set by that builder survives and replaces the
        // header text at the end.
        equipHint = null;

        if(tab == MenuTab.HOME)
            buildMainMenu();
        else if(tab == MenuTab.MULTIPLAYER)
            buildLobby();
        else if(tab == MenuTab.RANKING)
            buildLeaderboard();
        else if(tab == MenuTab.QUESTS)
            buildQuestTab();
        else if(tab == MenuTab.CLAN)
            rebuildClanPanel();
        else if(tab == MenuTab.PASS)
            rebuildPass();
        else
            buildShop();

        // On RANKING the platform suffix is added unless category is 3. Platform 0 adds "on PC", 1
        // adds "on mobile" and any other value adds nothing.
        categoryTabs.setChildText("Text", tab == MenuTab.MULTIPLAYER ? Localizer2.pick("Escolha uma sala ou crie a sua", "Pick a room or create yours") : tab == MenuTab.RANKING
                ? Localizer2.pick("Os 100 melhores do jogo", "The game's top 100") + (category == 3 ? "" : platform == 0 ? Localizer2.pick(" no PC", " on PC") : platform == 1 ? Localizer2.pick(" no celular", " on mobile") : "")
                : tab == MenuTab.QUESTS ? Localizer2.pick("Complete as missões e receba moedas e XP", "Complete the quests and collect coins and XP")
                : tab == MenuTab.CLAN ? Localizer2.pick("Entre num clã ou crie o seu", "Join a clan or create yours")
                : tab == MenuTab.PASS ? Localizer2.pick("Suba de nível e resgate os prêmios do passe", "Level up and claim the pass rewards")
                : tab == MenuTab.INVENTORY ? Localizer2.pick("Suas armas, itens e caixas", "Your weapons, items and boxes") : tab == MenuTab.SHOP && currentTab2 == ShopCategory.WEAPON ? Localizer2.pick("Arma muda o jogo. Visual: aba SKINS", "Weapons change the game. Looks: SKINS tab") : tab == MenuTab.SHOP && currentTab2 == ShopCategory.SKINS ? Localizer2.pick("Skin muda só a aparência da sua arma", "A skin only changes your weapon's looks") : tab == MenuTab.SHOP ? Localizer2.pick("Compre na loja ou negocie no MERCADO", "Buy in the shop or trade in the MARKET") : Localizer2.pick("Bem-vindo, ", "Welcome, ") + GameState.playerName + "!");
        if(equipHint != null)
            categoryTabs.setChildText("Text", equipHint);
    }

    private void refreshTab(){
        MenuTab t = currentTab;
        // Nulling currentTab makes showTab's same-tab check fail, so the current tab is fully
        // rebuilt.
        currentTab = null;
        showTab(t);
    }

    private Widget addNameLabel(Widget self, Widget row){
        float x = 150;
        String font = "ArialBold";
        GlyphLayout gl = new GlyphLayout();
        gl.setText(renderer.getFont(font), GameState.playerName);
        // an over-wide name falls back to the narrower font
        if(gl.width > x) font = "Arial";
        Widget label = self.addChild(new Widget(makeDescriptor("Name",
                new String[]{"type", "Text", "font", font, "color", "ffffff", "width", String.valueOf(x), "height", "30",
                        "paddingX", String.valueOf(row.data.width), "paddingY", "1", "textAlignY", "Middle"})));
        label.text = GameState.playerName;
        return label;
    }

    private void showAccountPopup(){
        Widget m = openPopup(new String[]{"MessageBox/BG", "MessageBox/Popup"});
        Widget self = m.children.get(1);
        self.findChild("Message").fitToBox = true;
        self.setChildText("Title", Localizer2.pick("CONTA", "ACCOUNT"));
        AccountNetwork.Profile me = currentProfile();
        // With no profile, the e-mail offer appears only when MainGame.isBusy() is true, and it
        // then shows a fixed reward of 1000.
        boolean guestOffer = me == null && MainGame.isBusy();
        boolean verified = me != null && me.emailVerified;
        boolean emailShown = guestOffer || (me != null && me.emailOn);
        // The confirmed or unconfirmed status is shown only when an e-mail is stored and the
        // e-mail option is on.
        String status = !GameState.email.isEmpty() && emailShown
                ? verified ? Localizer2.pick("  (confirmado)", "  (confirmed)") : Localizer2.pick("  (não confirmado)", "  (not confirmed)")
                : "";
        self.setChildText("Message", GameState.playerName + (GameState.email.isEmpty() ? "" : "\n" + GameState.email + status));
        if(emailShown){
            // When guestOffer is false, emailShown can only be true because me is non-null, so
            // reading me.emailReward here is always on a profile.
            int reward = guestOffer ? 1000 : me.emailReward;
            // A verified address leads to the change-e-mail screen, and an unverified one to the
            // e-mail form. Either way, the popup closes first.
            Widget email = setAction(addWidget("Login/ForgotPass", self), () -> closePopup(m, verified ? this::showChangeEmailForm : () -> showEmailVerifyForm(true)));
            email.setChildText("Title", verified ? Localizer2.pick("Trocar e-mail", "Change e-mail")
                    : Localizer2.pick("Confirmar e-mail", "Confirm e-mail")
                    + (reward > 0 ? Localizer2.pick(" (+" + reward + " moedas)", " (+" + reward + " coins)") : ""));
            // The added link and the message are both moved up so that they fit above the YES and
            // NO buttons.
            email.offsetY = -42f;
            self.findChild("Message").offsetY = -14f;
        }
        setAction(addWidget("MessageBox/YES", self), () -> closePopup(m, this::logOut)).setChildText("TextTitle", Localizer2.pick("SAIR DA CONTA", "LOG OUT"));
        setAction(addWidget("MessageBox/NO", self), () -> closePopup(m, null)).setChildText("TextTitle", Localizer2.pick("FECHAR", "CLOSE"));
    }

    /** clears the stored account and reconnects */
    private void logOut(){
        // The token and e-mail are cleared and saved before reconnecting, so the next session
        // starts as a new login.
        GameState.accountToken = "";
        GameState.email = "";
        GameState.save();
        playSound("sfx_menu_back_popup");
        if(game.accountClient != null){
            game.accountClient.resumeSession();
            game.accountClient.profile = null;
            // If the account link is still connected, the login screen is shown instead of opening
            // a new connection.
            if(game.accountClient.connected()){ showLogin(false, null); return; }
        }
        connect();
    }

    /** how far into the current level xp is, 0..1 */
    static float xpProgress(int xp){
        int level = ExperienceConfig.getLevelForXp(xp);
        if(level >= ExperienceConfig.getMaxLevel()) return 1f;
        int lowerXp = ExperienceConfig.getXpForLevel(level);
        int upperXp = ExperienceConfig.getXpForLevel(level + 1);
        // Without this check, a zero-width level span would divide by zero. A span that runs
        // backwards also returns full.
        if(upperXp <= lowerXp) return 1f;           // avoids a divide by zero
        // Worked example: if the level starts at 100 XP and the next starts at 300, then 250 XP
        // gives 150/200 = 0.75.
        return Math.max(0f, Math.min(1f, (xp - lowerXp) / (float)(upperXp - lowerXp)));
    }

    /** the xp bar under the level, with the percentage at its right end; MAX at the level cap */
    private void addXpBar(Widget self, int lv){
        float progress = xpProgress(GameState.xp);
        boolean atCap = lv >= ExperienceConfig.getMaxLevel();
        float width = 152;
        self.addChild(new Widget(makeDescriptor("XpBarBG",
                new String[]{"type", "Rect", "color", "000000", "opacity", "70", "width", String.valueOf(width), "height", "4",
                        "alignX", "Left", "alignY", "Top", "paddingX", "60", "paddingY", "54"})));
        // A zero-progress bar is skipped entirely, and any non-zero progress is drawn at least 1
        // unit wide.
        if(progress > 0)
            self.addChild(new Widget(makeDescriptor("XpBar",
                    new String[]{"type", "Rect", "color", "f39c12", "width", String.valueOf(Math.max(1f, width * progress)),
                            "height", "4", "alignX", "Left", "alignY", "Top", "paddingX", "60", "paddingY", "54"})));
        Widget amount = self.addChild(new Widget(makeDescriptor("XpPercent",
                new String[]{"type", "Text", "font", "ArialGlow", "color", "f39c12", "width", "60", "height", "20",
                        "alignX", "Left", "alignY", "Top", "paddingX", String.valueOf(60f + width - 60f), "paddingY", "34", "textAlignX", "Right", "textAlignY", "Middle"})));
        // The percentage is floored, so 0.999 shows as 99%. It reads 100% only once progress is
        // exactly 1.
        amount.text = atCap ? "MAX" : (int) Math.floor(progress * 100) + "%";
        if(!atCap){
            int levelXp = ExperienceConfig.getXpForLevel(lv + 1);
            int floorXp = ExperienceConfig.getXpForLevel(lv);
            // Tapping the percentage shows XP earned inside the level over the level's full span.
            // For example, 250 XP with levels at 100 and 300 shows "150 / 200".
            setAction(amount, () -> showMessage(Localizer2.pick("XP para o nível ", "XP to level ") + (lv + 1) + ": " + Math.max(0, GameState.xp - floorXp) + " / " + (levelXp - floorXp)));
        }
    }

    /*
    * Builds two tabs of the main menu out of named layout elements: the home tab with the player
    * profile, last match, weapon loadout and side buttons, and the daily quest tab. Player figures
    * come from PlayerState. Quest, spin and pass state come from App.account, and a request is sent
    * whenever that state is still null. The side buttons are created once by createStateButton and
    * then filled in by their refresh methods. The quest tab reads the same QuestState as
    * refreshQuestBadge, which also records the account's questsVersion. Every widget hangs under
    * root2, so each build adds a fresh tree beneath it.
    */

    /**
      * showTab takes these values; the quest side button passes QUESTS to open the tab built by
      * buildQuestTab.
      */

     private float menuTime;
    /**
      * The volatile room and connection fields make a write on one thread visible to another
      * thread that reads them.
      */
    /**
      * Starts as an empty array, not null, so code that reads it before any room list arrives sees
      * zero rooms.
      */

     private volatile boolean roomsLoaded;
     private float roomsRefreshTimer;
     private Widget roomListPanel;
     private GameClient gameClient;
     private volatile String connectionStatus;
     private volatile boolean connecting;
     private boolean roomsDirty;
     private boolean joinPending;
     private Widget roomDetailPanel;
     /**
      * Starts at -1, which is not a valid array index.
      */
     private int selectedRoomIndex = -1;
     private boolean roomListDirty;
     private Widget roomScroll;
     private Widget joinButton;
     private float scrollY;
     private String roomFilter = "";
     private boolean filterActive;
     private static final float LARGE_ICON_SIZE = 46.0F;
     private Widget questButton;
     private Widget questTimerLabel;
     private FlickScroller questScroller;

     private static final class FloatingLabel {
          Widget widget;
          float x;
          float y;
          float lifetime = 1.5F;
     }
     private Widget wheelMenuButton;
     private Widget friendsButton;
     private Widget clanButton;
     static final String colorPurple = "7b3fc4";
     private WeaponDef selectedWeapon;

     /**
      * The content and profile widgets are created first, and every later block attaches to them
      * or to root2.
      */
     private void buildMainMenu() {
          Widget content = addWidget("MainMenu/Content", root2);
          Widget profile = addWidget("MainMenu/Profile", content);
          // The level is derived from the stored experience on every build, so it is never cached
          // on the screen.
          int level = ExperienceConfig.getLevelForXp(GameState.xp);
          addRankIcon(renderer, profile.findChild("Avatar"), level, 50.0F);
          boolean vip = GameState.hasVip();
          // The VIP badge is shown only for VIP players, and its icon depends on the current VIP
          // level.
          profile.findChild("VIP").visible = vip;
          if (vip) {
               profile.findChild("VIP").regionName = GameState.vipIconKey(GameState.highestVipLevel());
          }
          Widget nameLabel = profile.findChild("PlayerName");
          // The layout's own name label is hidden, and buildNameLabel supplies a clickable
          // replacement that opens onPlayerNameClicked.
          nameLabel.visible = false;
          Widget nameButton = addNameLabel(profile, nameLabel);
          // The level text goes into LevelVIP for VIP players and into Level otherwise, and the
          // next line blanks the other one, so exactly one level label shows text.
          profile.setChildText(vip ? "LevelVIP" : "Level", Texts.format("TXT_LEVEL", level));
          profile.setChildText(vip ? "Level" : "LevelVIP", "");
          addXpBar(profile, level);
          setAction(nameButton, this::showAccountPopup);
          if (vip) {
               // The VIP level is captured when the menu is built, but the tooltip text is
               // assembled at click time, so the remaining time is current. Bonuses are fractions
               // scaled to percent, so 0.15 shows as 15.
               int vipLevel = GameState.highestVipLevel();
               setAction(profile.findChild("VIP"),
                       () -> showMessage(GameState.vipName(vipLevel) + "  -  "
                       + Texts.format("TXT_REMAIN", GameState.formatDuration(GameState.getRemainingTime(GameState.vipKey(vipLevel)))) + "\n"
                       + Texts.format("TXT_VIP_BONUS_2", Math.round(GameState.getVipXpBonus() * 100.0F)) + "\n"
                       + Texts.format("TXT_VIP_BONUS_1", Math.round(GameState.getVipCoinBonus() * 100.0F)) + "\n"
                       + Localizer2.pick("Giros VIP na roleta: ", "VIP wheel spins: ") + GameState.vipLevelSpins[vipLevel]
                       + Localizer2.pick("/dia", "/day")));
          }
          // These are the vertical offsets of the five stat rows, matched by index to statTitles.
          // The rows are 29 apart, except for a 35 gap before the ranking row (58 to 93).
          float[] rowOffsets = {0.0F, 29.0F, 58.0F, 93.0F, 122.0F};
          // One layout element sized 215 by 27 is shared by all five stat rows.
          UiElement statLayout = renderer.uiLayout.getElement("MainMenu/ProfileData").withSize(215.0F, 27.0F);
          String[] statTitles = {Texts.translate("TXT_MATCH"), Texts.translate("TXT_KILLDEATH"),
                  Localizer2.pick("Ganhou/Perdeu/Saiu", "Won/Lost/Left"),
                  Localizer2.pick("Classifica\u00e7\u00e3o", "Ranking"), Texts.translate("TXT_MVP")};
          for (int i = 0; i < statTitles.length; i++) {
               Widget stat = profile.addChild(new Widget(statLayout));
               stat.offsetY = rowOffsets[i];
               stat.setChildText("Title", statTitles[i]);
               stat.findChild("Title").fontScale = 0.72F;
               // Row 1 shows kills/deaths and row 2 shows wins/losses/quits, with the good value
               // in green and the bad ones in red. The other rows show a single white value.
               if (i == 1) {
                    addTextRowScaled(stat, new String[] {String.valueOf(GameState.kills), "/", String.valueOf(GameState.deaths)},
                            new String[] {"41ec1a", "ffffff", "ed1a4c"}, 0.8F);
               } else if (i == 2) {
                    addTextRowScaled(stat, new String[] {String.valueOf(GameState.wins), "/", String.valueOf(GameState.losses), "/",
                            String.valueOf(GameState.quits)},
                            new String[] {"41ec1a", "ffffff", "ed1a4c", "ffffff", "ed1a4c"}, 0.8F);
               } else {
                    // Index 0 is matches, 3 is ranking and 4 is MVP count. A rank position of 0 or
                    // below shows "-" instead of a number.
                    addTextRowScaled(stat, new String[] {i == 0 ? String.valueOf(GameState.matches)
                            : i == 3 ? GameState.ranking > 0 ? String.valueOf(GameState.ranking) : "-"
                            : String.valueOf(GameState.mvp)},
                            new String[] {"ffffff"}, 0.8F);
               }
          }
          // This button has the same size and offset (153) as seasonsButton below, so the two
          // overlap. It is hidden here, which leaves the seasons button in view. Its text is 191
          // wide, which is 215 minus 12 of padding on each side.
          buyPassButton = profile.addChild(new Widget(makeDescriptor("BuyPass",
                  new String[] {"type", "Rect", "color", "ffc83d", "opacity", "100", "width", String.valueOf(215.0F),
                  "height", "21", "alignX", "Right", "alignY", "Top", "paddingX", "0", "paddingY", "60", "opacityHover",
                  "80"})));
          buyPassButton.offsetY = 153.0F;
          Widget buyPassText = buyPassButton.addChild(new Widget(makeDescriptor("Text",
                  new String[] {"type", "Text", "font", "ArialBold", "color", "2a1800", "width", String.valueOf(191.0F),
                  "paddingX", "12", "height", "21", "textAlignX", "Center", "textAlignY", "Middle"})));
          buyPassText.fontScale = 0.72F;
          buyPassText.forceWrap = true;
          setAction(buyPassButton, this::onBuyVipClicked);
          buyPassButton.visible = false;
          // The seasons button opens the current player's own seasons.
          seasonsButton = profile.addChild(new Widget(makeDescriptor("Seasons",
                  new String[] {"type", "Rect", "color", "000000", "opacity", "70", "width", String.valueOf(215.0F),
                  "height", "21", "alignX", "Right", "alignY", "Top", "paddingX", "0", "paddingY", "60", "opacityHover",
                  "90"})));
          seasonsButton.offsetY = 153.0F;
          Widget seasonsText = seasonsButton.addChild(new Widget(makeDescriptor("Text",
                  new String[] {"type", "Text", "font", "ArialBold", "color", "ffc83d", "width", String.valueOf(191.0F),
                  "paddingX", "12", "height", "21", "textAlignX", "Center", "textAlignY", "Middle"})));
          seasonsText.fontScale = 0.72F;
          seasonsText.forceWrap = true;
          seasonsText.text = Localizer2.pick("MINHAS TEMPORADAS  >", "MY SEASONS  >");
          setAction(seasonsButton, () -> showPlayerOptions(GameState.playerName));
          setAction(profile.findChild("Avatar"), () -> showPlayerPopup(GameState.playerName, null));
          // Clicking the whole history block opens the history view. The chained addChild returns
          // the inner text widget, so moreText is the label inside the dark background strip.
          Widget history = setAction(addWidget("MainMenu/History", content), this::openHistory);
          Widget moreText = history.addChild(new Widget(makeDescriptor("MoreBG",
                  new String[] {"type", "Rect", "color", "000000", "opacity", "65", "width", "96", "height", "22",
                  "alignX", "Right", "paddingY", "27"})))
                  .addChild(new Widget(makeDescriptor("More",
                  new String[] {"type", "Text", "font", "Arial", "color", "ffffff", "width", "92", "height", "22",
                  "textAlignX", "Center", "textAlignY", "Middle"})));
          moreText.fontScale = 0.8F;
          moreText.text = Localizer2.pick("HIST\u00d3RICO >", "HISTORY >");
          // The last match is looked up only when an id is stored, and fromId may still yield
          // null. Both cases fall through to the "No matches yet" title.
          LevelInfo lastMatch = GameState.lastMap.isEmpty() ? null : LevelInfo.getLevel(GameState.lastMap);
          if (lastMatch != null) {
               history.findChild("IMG").texture = findRegion("Map", lastMatch.frameHistory);
          }
          Widget historyText = addWidget("MainMenu/HistoryText", history);
          historyText.setChildText("Title", lastMatch == null ? Localizer2.pick("Nenhuma partida ainda", "No matches yet")
                  : Texts.translate(lastMatch.name));
          historyText.findChild("Title").forceWrap = true;
          if (lastMatch != null) {
               String[] resultNames = {Localizer2.pick("EMPATE", "DRAW"), Localizer2.pick("GANHOU", "WON"),
                       Localizer2.pick("PERDEU", "LOST"), Localizer2.pick("SAIU", "LEFT")};
               // The stored result is clamped into 0..3 so it always indexes resultNames; for
               // example, 5 becomes 3 (LEFT). Result 1 is green, 0 is white and every other result
               // is red.
               int result = MathUtils.clamp(GameState.lastResult, 0, 3);
               Widget resultRow = addWidget("MainMenu/HistoryDetail", history);
               // The result, kill/death and streak rows sit 29 apart, at 147, 176 and 205.
               resultRow.offsetY = 147.0F;
               resultRow.setChildText("Title", Texts.translate("TXT_RESULT"));
               addTextRow(resultRow, new String[] {resultNames[result]},
                       new String[] {result == 1 ? "41ec1a" : result == 0 ? "ffffff" : "ed1a4c"});
               Widget killDeathRow = addWidget("MainMenu/HistoryDetail", history);
               killDeathRow.offsetY = 176.0F;
               killDeathRow.setChildText("Title", Texts.translate("TXT_KILLDEATH"));
               addTextRow(killDeathRow, new String[] {String.valueOf(GameState.lastKills), "/", String.valueOf(GameState.lastDeaths)},
                       new String[] {"41ec1a", "ffffff", "ed1a4c"});
               Widget streakRow = addWidget("MainMenu/HistoryDetail", history);
               streakRow.offsetY = 205.0F;
               streakRow.setChildText("Title", Texts.translate("TXT_KILLSTREAK"));
               addTextRow(streakRow, new String[] {"x" + GameState.lastStreak}, new String[] {"ed1a4c"});
          }
          String[] slotPaths = {"MainMenu/WeaponSlot1", "MainMenu/WeaponSlot2", "MainMenu/WeaponSlot3", "MainMenu/WeaponSlot4"};
          String[] placeholderFrames = {"F_GUN_RIFFLE", "F_GUN_PISTOL", "F_MELEE", "F_GRENADE"};
          // One slot per weapon of the active loadout; empty slots show a faded placeholder icon.
          for (int slot = 0; slot < 4; slot++) {
               // A final copy of the loop counter lets each slot's click lambda keep its own
               // index.
               final int slotIndex = slot;
               Widget slotWidget = setAction(addWidget(slotPaths[slot], content), () -> openInventory(slotIndex));
               // The weapon name comes from the active loadout. An unknown or empty name gives a
               // null weapon, which is shown as TXT_NOEQUIP.
               WeaponDef weapon = WeaponDef.findByName(GameState.bags[GameState.activeBag][slot]);
               Widget gun = slotWidget.findChild("Gun");
               if (gun != null) {
                    // The layout's Gun label is swapped for a copy with a narrower width so long
                    // names wrap. With a 300-wide slot, slot 0 gets 300 - 30 - 80 = 190, leaving
                    // room for its level text, and the other slots get 270.
                    slotWidget.children.removeValue(gun, true);
                    Widget gunLabel = slotWidget.addChild(new Widget(gun.data.withWidth(
                            slotWidget.data.width - 30.0F - (slot == 0 ? 80.0F : 0.0F))));
                    gunLabel.forceWrap = true;
                    gunLabel.text = weapon == null ? Texts.translate("TXT_NOEQUIP") : weapon.name;
               }
               if (slotWidget.findChild("LV") != null) {
                    // Only slot 0 with an equipped weapon shows an upgrade level, because slot
                    // never goes below 0 here.
                    slotWidget.setChildText("LV", weapon != null && slot <= 0 ? Texts.format("TXT_WEAPON_LEVEL", GameState.getWeaponLevel(weapon.name)) : "");
               }
               if (slotWidget.findChild("Damages") != null) {
                    slotWidget.findChild("Damages").visible = false;
               }
               // Icons go into the slot's IMG child when the layout has one, and into the slot
               // itself otherwise.
               Widget iconParent = slotWidget.findChild("IMG") != null ? slotWidget.findChild("IMG") : slotWidget;
               // A placeholder is drawn when there is no weapon or addItemIcon returns null. It is
               // faded to 0.3 only in the no-weapon case, so a weapon without an icon shows a
               // full-opacity placeholder.
               if (weapon == null || addItemIcon(iconParent, weapon, slotWidget.data.width - 30.0F, 38.0F) == null) {
                    Widget placeholder = addIcon(iconParent, "MenuUI", placeholderFrames[slot], slotWidget.data.width - 60.0F, 30.0F);
                    if (placeholder != null && weapon == null) {
                         placeholder.alpha = 0.3F;
                    }
               }
          }
          addWidget("MainMenu/WeaponSlotSplit", content);
          Widget firstBag = setAction(addWidget("MainMenu/WeaponBag1", content), () -> equipSlot(0));
          // The second bag selects loadout 1 only after it is unlocked. Before that it offers the
          // unlock and shows "+" instead of "2".
          Widget secondBag = setAction(addWidget("MainMenu/WeaponBag2", content), () -> {
               if (GameState.bag2Owned) {
                    equipSlot(1);
               } else {
                    showBuyBag2Hint();
               }
          });
          secondBag.setChildText("Text", GameState.bag2Owned ? "2" : "+");
          (GameState.activeBag == 0 ? secondBag : firstBag).findChild("BG1").alpha = 0.25F;
          Widget stateContent = addWidget("MainMenu/StateContent", root2);
          // The side buttons are stacked 46 apart, at offsets 60, 14, -32, -78, -124 and -170.
          // Each one is refreshed right after it is created, and the spin, quest and pass buttons
          // also request their state when none has arrived yet.
          giftsButton = createStateButton(stateContent, this::showGiftPopup, 60.0F, "Consumer01", "F_CHRISTMAS_BOX", 46.0F);
          refreshGiftsButton();
          friendsButton = createStateButton(stateContent, this::openFriends, 14.0F, "MenuUI", "F_FRIENDS", 40.0F);
          // While the friends panel is open, update2 rebuilds the list and this button on the next version.
          if (friendsPanel == null) refreshFriends();
          wheelMenuButton = createStateButton(stateContent, this::openSpinWindow, -32.0F, "MenuUI", "F_SPIN_ICON", 40.0F);
          updateSpinButton();
          if (getWheelState() == null) {
               requestWheel();
          }
          questButton = createStateButton(stateContent, () -> showTab(MenuTab.QUESTS), -78.0F, "MenuUI", "F_QUEST_ICON", 40.0F);
          refreshQuestBadge();
          if (getQuestState() == null) {
               requestQuests();
          }
          clanButton = createStateButton(stateContent, this::openClanTab, -124.0F, "Dialog", "F_CLAN", 46.0F);
          refreshClanTitle();
          passButton = createStateButton(stateContent, this::openPass, -170.0F, "MenuUI", "F_STAR", 40.0F);
          // The pass button's label gets its own colour before refreshPassButton runs.
          passButton.findChild("Text").color = highlightColor;
          refreshPassButtons();
          if (passState() == null) {
               requestPass();
          }
     }

     /** Side button with a wide background and its own icon sprite, placed at the given vertical offset. */
     private Widget createStateButton(Widget parent, Runnable runnable, float offsetY, String sprite, String frame, float iconSize) {
          // Every side button reuses the quest button layout, moved 30 to the left.
          Widget button = setAction(addWidget("MainMenu/QuestButton", parent), runnable);
          button.offsetY = offsetY;
          button.offsetX = -30.0F;
          // The template's own icon and background are hidden and replaced by the wide sprite and
          // the icon added below.
          button.findChild("Icon").visible = false;
          button.findChild("BG").visible = false;
          Widget wideBackground = button.addChild(new Widget(makeDescriptor("WideBG",
                  new String[] {"type", "Sprite", "sprite", "MenuUI", "frame", "F_BUTTON_GIFTCODE", "width", "165",
                  "height", "30", "paddingX", "20", "paddingY", "15", "opacityHover", "80", "stretch", "true"})));
          // Moving the wide background to index 0 puts it ahead of the text and notification in
          // the child list.
          button.children.removeValue(wideBackground, true);
          button.children.insert(0, wideBackground);
          // The notification marker is shifted 30 to the right to sit on the wider button.
          button.findChild("Notification").offsetX = 30.0F;
          // The icon sits in a 50 by 50 holder and is sized by iconSize, so a 46 icon fills more
          // of the holder than a 40 one.
          addIcon(button.addChild(new Widget(makeDescriptor("StateIcon", new String[] {"width", "50", "height", "50"}))),
                  sprite, frame, iconSize, iconSize);
          return button;
     }

     /**
      * Starts at -1 and is overwritten by refreshQuestBadge with the account's questsVersion, or
      * with 0 when there is no account.
      */
     private int questsVersionSeen = -1;
     /**
      * Set from the server's secondsToChange each time the quest tab is built.
      */
     private float questResetSeconds;
     private boolean questsDirty;
     private static final Color[] infoPalette;
     private static final float killsLimit = 282.0F;
     private static final float winsMidLimit = 128.0F;
     private static final float panelWidth = 578.0F;
     private static final float panelHeight = 272.0F;
     private Widget passButton;
     private Widget seasonsButton;
     private Widget passPanel;
     private Widget passHeader;
     private Widget passLevelLabel;
     private Widget passXpBar;
     private Widget passTrack;
     private Widget passFreeRow;
     private Widget passPremiumRow;
     private Widget passClaimButton;
     private Widget passTimerLabel;
     private Widget passBuyPanel;
     private Widget passInfoLabel;
     private static final float LIST_WIDTH = 330.0F;
     private static final float MOVE_SPEED = 1.5F;
     private static final String blankText = "          ";
     private static final GlyphLayout layoutCache;
     private static final float POPUP_WIDTH = 344.0F;
     private static final float POPUP_HEIGHT = 296.0F;

     /**
      * Returns null both when there is no account and when no quest state has been received.
      */
     private AccountNetwork.QuestState getQuestState() {
          return game.accountClient == null ? null : game.accountClient.quests;
     }

     /**
      * Nothing is sent when logged out, so callers that request quests must also cope with the
      * state staying null.
      */
     private void requestQuests() {
          if (game.accountClient != null && game.accountClient.loggedIn()) {
               game.accountClient.send(new AccountNetwork.GetQuests());
          }
     }

     /**
      * The version is recorded before the null-button check, so it stays current even when the
      * badge cannot be drawn.
      */
     private void refreshQuestBadge() {
          questsVersionSeen = game.accountClient == null ? 0 : game.accountClient.questsVersion;
          if (questButton == null) {
               return;
          }
          // A quest counts as claimable when it is unclaimed and its progress has reached its
          // target. For example, progress 5 of target 5 counts, and two such quests give the label
          // "(2)" and a visible notification. The claimed, progress and targets arrays are indexed
          // in step with types.
          int count = 0;
          AccountNetwork.QuestState state = getQuestState();
          if (state != null && state.types != null) {
               for (int i = 0; i < state.types.length; i++) {
                    if (!state.claimed[i] && state.progress[i] >= state.targets[i]) {
                         count++;
                    }
               }
          }
          questButton.setChildText("Text", Texts.translate("TXT_QUEST") + (count > 0 ? " (" + count + ")" : ""));
          questButton.findChild("Notification").visible = count > 0;
     }

     /**
      * Maps a quest type to a pair of text keys: a title and a description that takes the target
      * count. An unknown type is returned as its own title key, with an empty description.
      */
     private static String[] achievementStrings(String type) {
          switch (type) {
               case "KillEnemy":
                    return new String[] {"TXT_ACHIEVEMENT_KILLER", "TXT_ACHIEVEMENT_KILL_ENEMIES"};
               case "KillEnemyByRiffle":
                    return new String[] {"TXT_ACHIEVEMENT_RIFFLE", "TXT_ACHIEVEMENT_KILL_ENEMIES_BY_RIFFLE"};
               case "KillEnemyBySMG":
                    return new String[] {"TXT_ACHIEVEMENT_SMG", "TXT_ACHIEVEMENT_KILL_ENEMIES_BY_SMG"};
               case "KillEnemyByShotgun":
                    return new String[] {"TXT_ACHIEVEMENT_SHOTGUN", "TXT_ACHIEVEMENT_KILL_ENEMIES_BY_SHOTGUN"};
               case "KillEnemyBySniper":
                    return new String[] {"TXT_ACHIEVEMENT_SNIPER", "TXT_ACHIEVEMENT_KILL_ENEMIES_BY_SNIPER"};
               case "KillEnemyByMG":
                    return new String[] {"TXT_ACHIEVEMENT_MG", "TXT_ACHIEVEMENT_KILL_ENEMIES_BY_MG"};
               case "KillEnemyByHandgun":
                    return new String[] {"TXT_ACHIEVEMENT_HANDGUN", "TXT_ACHIEVEMENT_KILL_ENEMIES_BY_HANDGUN"};
               case "KillEnemyByMelee":
                    return new String[] {"TXT_ACHIEVEMENT_ASSASSIN", "TXT_ACHIEVEMENT_KILL_ENEMIES_BY_MELEE_WEAPON"};
               case "KillEnemyByGrenade":
                    return new String[] {"TXT_ACHIEVEMENT_TERRORIST", "TXT_ACHIEVEMENT_KILL_ENEMIES_BY_GRENADE"};
               case "HeadShotEnemy":
                    return new String[] {"TXT_ACHIEVEMENT_HEADSHOT", "TXT_ACHIEVEMENT_HEADSHOT_ENEMIES"};
               case "Rampage":
                    return new String[] {"TXT_ACHIEVEMENT_GET_RAMPAGE", "TXT_ACHIEVEMENT_GET_KILLSTREAK_RAMPAGE"};
               case "WinPvP":
                    return new String[] {"TXT_ACHIEVEMENT_WIN_PVP", "TXT_ACHIEVEMENT_WIN_PVP_INFO"};
               case "MVP":
                    return new String[] {"TXT_ACHIEVEMENT_MVP", "TXT_ACHIEVEMENT_MVP_INFO"};
               case "CompleteFreeMatch":
                    return new String[] {"TXT_ACHIEVEMENT_PLAY_FREE_MATCH", "TXT_ACHIEVEMENT_PLAY_FREE_MATCH_INFO"};
               case "CompleteTeamMatch":
                    return new String[] {"TXT_ACHIEVEMENT_PLAY_TEAMDM_MATCH", "TXT_ACHIEVEMENT_PLAY_TEAMDM_MATCH_INFO"};
               case "CompleteBombMatch":
                    return new String[] {"TXT_ACHIEVEMENT_PLAY_BOMB_MATCH", "TXT_ACHIEVEMENT_PLAY_BOMB_MATCH_INFO"};
               case "KillBot":
                    return new String[] {"TXT_ACHIEVEMENT_KILL_BOT", "TXT_ACHIEVEMENT_KILL_BOT_INFO"};
               case "PurchaseWeapon":
                    return new String[] {"TXT_ACHIEVEMENT_PURCHASE_WEAPON", "TXT_ACHIEVEMENT_PURCHASE_WEAPON_INFO"};
               case "PurchaseConsumer":
                    return new String[] {"TXT_ACHIEVEMENT_PURCHASE_CONSUMER", "TXT_ACHIEVEMENT_PURCHASE_CONSUMER_INFO"};
               case "UpgradeWeapon":
                    return new String[] {"TXT_ACHIEVEMENT_UPGRADE_WEAPON", "TXT_ACHIEVEMENT_UPGRADE_WEAPON_INFO"};
               default:
                    return new String[] {type, ""};
          }
     }

     private void buildQuestTab() {
          Widget titleBar = addWidget("Quest/TitleBar", root2);
          String title = Texts.translate("TXT_DAILYQUEST");
          // The caption is at least 160 wide, and wider when the title needs it. A title measuring
          // 150 in the Roboto font gives 190.
          float max = Math.max(160f, new GlyphLayout(renderer.getFont("Roboto"), title).width + 40f);
          Widget caption = titleBar.addChild(new Widget(renderer.uiLayout.getElement("Quest/CaptionQuest")
                  .withWidth(max)));
          caption.findChild("Notification").visible = false;
          caption.setChildText("Text", title);
          caption.findChild("BG").visible = false;
          // The wide background matches the caption width and is moved to index 0, ahead of the
          // caption's text.
          Widget captionWide = caption.addChild(new Widget(makeDescriptor("WideBG",
                  new String[] {"type", "Sprite", "sprite", "Dialog", "frame", "F_QUESTBUTTON_ACTIVE",
                  "width", String.valueOf(max), "height", "50", "stretch", "true"})));
          caption.children.removeValue(captionWide, true);
          caption.children.insert(0, captionWide);
          addWidget("Quest/TabLine", titleBar);
          Widget action = addWidget("Quest/Action", titleBar);
          action.setChildText("Action", Localizer2.pick("RENOVA EM", "RESETS IN"));
          questTimerLabel = action.findChild("TimeOut");
          Widget content = addWidget("Quest/Content", root2);
          AccountNetwork.QuestState state = getQuestState();
          boolean loggedIn = game.accountClient != null && game.accountClient.loggedIn();
          // With no state yet, the tab asks for quests and shows either a loading or a
          // no-connection message, depending on login. It then returns before any row or timer
          // value is set.
          if (state == null) {
               requestQuests();
               showEmptyMessage(content, loggedIn ? Localizer2.pick("Carregando...", "Loading...")
                       : Localizer2.pick("Sem conex\u00e3o com o servidor.", "No connection to the server."));
               questTimerLabel.text = "";
               return;
          }
          // The countdown is seeded from the server value before updateTimer is called.
          questResetSeconds = state.secondsToChange;
          updateQuestTimerLabel();
          if (state.types == null || state.types.length == 0) {
               showEmptyMessage(content, Localizer2.pick("Nenhuma miss\u00e3o hoje.", "No quests today."));
               return;
          }
          questScroller = new FlickScroller(content, 0f);
          // A boxed Integer index array is needed because Arrays.sort with a comparator works only
          // on objects. That sort is stable, so quests with equal questStatus keep their server
          // order.
          Integer[] order = new Integer[state.types.length];
          for (int i2 = 0; i2 < order.length; i2++) {
               order[i2] = i2;
          }
          Arrays.sort(order, (integer, integer1) -> Integer.compare(questStatus(state, integer), questStatus(state, integer1)));
          for (int i2 = 0; i2 < order.length; i2++) {
               int intValue = order[i2];
               // The state fields are read through the sorted index, while the row's position uses
               // the loop counter, so rows appear in status order.
               boolean done = state.progress[intValue] >= state.targets[intValue];
               boolean claimed = state.claimed[intValue];
               Widget row = new Widget(renderer.uiLayout.getElement("Quest/ContentItem"));
               content.addChild(row);
               // Rows are spaced 92 apart, so the third row sits at y = 184.
               questScroller.addChild(row, 0f, i2 * 92f, 90f);
               String[] achievement = achievementStrings(state.types[intValue]);
               row.setChildText("Title", Texts.translate(achievement[0]));
               // The description key is formatted with the quest's target count.
               row.setChildText("Info", Texts.format(achievement[1], state.targets[intValue]));
               row.findChild("Info").palette = infoPalette;
               Widget complete = addWidget("Quest/Complete", row);
               complete.setChildText("Info", Texts.translate(done ? "TXT_COMPLETE" : "TXT_DOING"));
               // The <1> and <0> tags pick entries of the palette set on the next line. The
               // progress number is drawn green when done and orange otherwise, and the "/target"
               // part is drawn white.
               complete.setChildText("Value", "<1>" + state.progress[intValue] + "<0>/" + state.targets[intValue]);
               complete.findChild("Value").palette = new Color[] {Color.WHITE, Color.valueOf(done ? "41ec1a" : "ff9000")};
               complete.findChild("Value").color = Color.WHITE;
               // XP is read only when the xp array exists and covers this index; otherwise it
               // counts as 0 and no XP row is added.
               int xp = state.xp != null && intValue < state.xp.length ? state.xp[intValue] : 0;
               if (xp > 0) {
                    addQuestXp(row, xp, claimed);
               }
               // A quest that is done but unclaimed gets a claim button bound to its type, and its
               // row background turns dark green.
               if (done && !claimed) {
                    String type = state.types[intValue];
                    Widget claim = setAction(addWidget("Quest/RewardButtonFinished", row), () -> claimQuest(type));
                    claim.setChildText("Info", Texts.translate("TXT_CLAIM"));
                    claim.setChildText("Value", formatCoins(state.coins[intValue]));
                    claim.findChild("CashIcon").visible = false;
                    row.findChild("BG").color = Color.valueOf("1d3d12");
               } else {
                    Widget reward = addWidget("Quest/RewardButton", row);
                    reward.setChildText("Info", Texts.translate(claimed ? "TXT_CLAIMED" : "TXT_REWARD"));
                    reward.setChildText("Value", formatCoins(state.coins[intValue]));
                    reward.findChild("CashIcon").visible = false;
                    // Claimed quests are drawn at half opacity, with the reward label in green.
                    if (claimed) {
                         row.alpha = 0.5f;
                         reward.findChild("Info").color = Color.valueOf("41ec1a");
                    }
               }
          }
          // Positions are applied once, after all rows have been added to the grid.
          questScroller.applyPosition();
     }

    /*
    * Builds and drives the main menu's tabs; the code shown here covers the daily quests and the
    * battle pass. A quest claim goes out through claimQuest and sets claimPending. Each frame,
    * updateQuests counts down the reset timer, collects the claim result, and rebuilds the quest tab
    * when the client's quest version changes. The pass tab is built by rebuildPass from the PassState
    * held in App.accountClient.pass. It first clears every node field it owns, then builds the
    * header, the tabs and either the mission panel or the reward track. Static helpers turn points
    * into levels, claimable counts and scroll offsets.
    */

    /** Main menu screen. */

    /**
     * currentTab holds one of these; updateQuests checks it against QUESTS, and openPass switches
     * to PASS.
     */

    /**
     * Parent node that rebuildPass adds each new pass layout under.
     */

    /** Latest room list (may be empty). */

    private volatile boolean needsRefresh;
    private float roomPollTimer;
    private volatile String roomError;
    private volatile boolean roomBusy;
    private boolean roomJoined;
    private float roomTimer;
    /** A tween on a node. */


    private Widget overlayNode;
    private boolean overlayVisible;
    private Widget selectedNode;
    private float selectedTimer;
    /**
     * Starts at -1, so unless the client's questsVersion is also -1, the first updateQuests call
     * that has a client sees a mismatch and runs syncQuests.
     */

    /** Seconds until the quests reset. */

    /**
     * Set by claimQuest just before sending and cleared when updateQuests receives a result; while
     * it is true, further claims return early.
     */
    private boolean questClaimPending;
    /**
     * passButton, buyPassButton and seasonsButton are the menu buttons that refreshPassButtons
     * relabels and shows or hides; each may be null, and the method checks before use.
     */

    /**
     * This field and the node fields below it are nulled at the start of every rebuildPass and
     * only filled again if the build gets past its early returns.
     */

    private Widget detailActor;
    private Widget deathsLabel;
    private Widget buyPanel;
    private Widget seasonTimerLabel;
    private Widget giftPanel;
    private Widget giftNameLabel;
    private Widget giftRarityLabel;
    private Widget giftLevelLabel;
    private Widget showcaseDots;
    private Widget progressNode;
    private Widget glowImage;

    private static final class MarqueeItem {
        Widget node;
        float x;
        float y;
        float duration = 1.5F;
    }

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

    /** Adds the "XP +n" box to a quest card; green when highlighted. */
    private void addQuestXp(Widget parent, int xp, boolean highlight) {
        // Descriptors take their attributes as a flat array of key/value pairs. The box is 120x75,
        // pinned to the parent's top-right corner and inset 176 from the right.
        UiElement box = makeDescriptor("QuestXp",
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
        parent.addChild(new Widget(box));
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
        AccountNetwork.QuestState state = getQuestState();
        // Only one claim may be in flight, and nothing can be claimed before quest state has
        // arrived.
        if (questClaimPending || state == null) {
            return;
        }
        if (game.accountClient != null && game.accountClient.loggedIn()) {
            AccountNetwork.ClaimQuest quest = new AccountNetwork.ClaimQuest();
            quest.type = type;
            // The request carries the day from the client's current quest state, alongside the
            // quest type.
            quest.day = state.day;
            // The flag is raised before the send, so repeated taps during the round trip are
            // ignored by the guard above.
            questClaimPending = true;
            game.accountClient.send(quest);
            showWaitPopup(Localizer2.pick("Recebendo...", "Collecting..."));
            return;
        }
        // Reached only when there is no logged-in account client.
        showConnectFailure();
    }

    private void updateQuests(float delta) {
        if (questScroller != null) {
            questScroller.stepMomentum(delta);
        }
        // Counts down only while the label exists and time remains. Once the value reaches zero it
        // stops decreasing, so onQuestResetElapsed runs once each time questResetSeconds is set
        // positive.
        if (questTimerLabel != null && questResetSeconds > 0.0F) {
            questResetSeconds -= delta;
            updateQuestTimerLabel();
            if (questResetSeconds <= 0.0F) {
                requestQuests();
            }
        }
        if (game.accountClient == null) {
            return;
        }
        // Any non-null result ends the pending claim and the loading overlay, whether it succeeded
        // or not.
        AccountNetwork.ClaimQuestResult result = game.accountClient.takeClaim();
        if (result != null) {
            questClaimPending = false;
            hideWaitPopup();
            if (result.ok) {
                playSound("sfx_menu_cash_reward");
                refreshBalanceLabels();
                // The coins part is always shown; the XP part is appended only when result.xp is
                // positive, separated by two spaces.
                String text = "+" + formatCoins(result.coins) + " " + Localizer2.pick("moedas", "coins");
                if (result.xp > 0) {
                    text = text + "  +" + formatCoins(result.xp) + " XP";
                }
                game.friendNotices.add(Texts.translate("TXT_REWARD"), text, Color.valueOf("41ec1a"));
                // A second notice appears only when the claim raised the player's level.
                if (result.levelAfter > result.levelBefore) {
                    game.friendNotices.add(Localizer2.pick("NOVO N\u00cdVEL", "LEVEL UP"),
                            Localizer2.pick("N\u00edvel ", "Level ") + result.levelAfter, Color.valueOf("ff9000"));
                }
            } else {
                showMessage(result.reason);
            }
        }
        // Runs every frame even without a claim result. When the quest tab is open, it is rebuilt
        // in place.
        if (questsVersionSeen != game.accountClient.questsVersion) {
            refreshQuestBadge();
            if (currentTab == MenuTab.QUESTS) {
                // Rebuild the open quest tab but keep its scroll position.
                float offset = questScroller == null ? 0.0F : questScroller.position;
                refreshTab();
                // questScroller is read again after refreshTab because the rebuild may have
                // assigned a new panel. The saved offset is written onto whichever panel is
                // current and then applied.
                if (questScroller != null) {
                    questScroller.position = offset;
                    questScroller.applyPosition();
                }
            }
        }
    }

    /**
     * One column node per pass level, added in level order by buildRewardTrack and cleared on each
     * rebuild.
     */
    private final Array<Widget> rewardSlots = new Array<>();
    /**
     * Clickable pass buttons collected during rebuildPass: claim-all, complete, and the unlock
     * button when no complete button shares its row.
     */
    private final Array<Widget> actionButtons = new Array<>();
    private FlickScroller trackScroller;
    private FlickScroller missionScroller;
    private boolean missionsTab;
    private boolean dragActive;
    private boolean flingActive;
    private float levelAnimTime;
    private float scrollTime;
    /**
     * -1 means no pending scroll target. rebuildPass and the highlights click set a real offset
     * and reset scrollTime to 0.
     */
    private float focusX = -1.0F;
    private long lastTouchTime;
    /**
     * -1 marks the pass as not yet shown; openPass resets it so the next rebuildPass recomputes
     * the displayed level and scroll target.
     */
    private float displayedLevel = -1.0F;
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
    private Widget popupNode;
    private Widget popupBody;
    private boolean popupClosing;
    private float popupTimer;

    /**
     * Null when there is no account client, or before the client has stored any pass state.
     */
    private AccountNetwork.PassState passState() { return game.accountClient == null ? null : game.accountClient.pass; }

    /**
     * Does nothing when logged out; rebuildPass then shows a no-connection message instead of
     * waiting.
     */
    private void requestPass() {
        if (game.accountClient != null && game.accountClient.loggedIn()) {
            game.accountClient.send(new AccountNetwork.GetPass());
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
            if (seasonsButton != null) seasonsButton.visible = !buyPassButton.visible;
            String vip = GameState.vipName(st == null ? 3 : st.premiumVip);
            buyPassButton.setChildText("Text", Localizer2.pick("COMPRAR PASSE " + vip + "  >",
                    "GET THE " + vip + " PASS  >"));
        }
    }

    private void openPass() {
        // These resets make the following rebuildPass behave like a first open: new displayed
        // level, new scroll target, highlights starting from the first slot.
        displayedLevel = -1f; levelAnimTime = 0f; focusX = -1f; scrollTime = 0f;
        cycleIndex = 0; cycleTimer = 0f;
        // The missions tab opens first only when the game's start screen name is exactly
        // "passmissions".
        missionsTab = "passmissions".equals(MainGame.startScreenName);
        requestPass();
        showTab(MenuTab.PASS);
    }

    /**
     * Offset, text and font scale are set after the node is built, and the node is returned so
     * callers can chain settings such as forceWrap.
     */
    private Widget addPassText(Widget parent, String font, String color, float x, float y,
                        float w, float h, String text, float fs, String align) {
        Widget n = parent.addChild(new Widget(makeDescriptor("T", new String[]{"type", "Text", "font", font,
                "color", color, "width", String.valueOf(w), "height", String.valueOf(h),
                "textAlignX", align, "textAlignY", "Middle"})));
        n.setOffset(x, y); n.text = text; n.fontScale = fs; return n;
    }

    /**
     * alpha becomes the descriptor's "opacity". Callers pass values from 0 to 100, with 0 for
     * invisible hit boxes and 100 for solid fills.
     */
    private Widget addPassRect(Widget parent, String hex, int alpha, float x, float y, float w, float h) {
        Widget n = parent.addChild(new Widget(makeDescriptor("R", new String[]{"type", "Rect", "color", hex,
                "opacity", String.valueOf(alpha), "width", String.valueOf(w), "height", String.valueOf(h)})));
        n.setOffset(x, y); return n;
    }

    /** Builds (or fully rebuilds) the pass screen for the current server state. */
    private void rebuildPass() {
        rewardSlots.clear(); actionButtons.clear();
        glowImage = null; progressNode = null; seasonTimerLabel = null; buyPanel = null; deathsLabel = null; detailActor = null;
        trackPanel = null; marqueeItems.clear(); showcaseDots = null; giftLevelLabel = null; giftRarityLabel = null;
        giftNameLabel = null; giftPanel = null; cardScroll = null;

        Widget root = root2.addChild(new Widget(makeDescriptor("Pass", new String[]{"width", "860", "height", "400", "paddingY", "30"})));
        AccountNetwork.PassState st = passState();
        boolean online = game.accountClient != null && game.accountClient.loggedIn();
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
        if (displayedLevel < 0f || cachedSeason != st.season) {
            // First open or new season: reset the displayed level and the scroll target.
            displayedLevel = Math.max(0f, (float) Math.floor(level)
                    - (level >= freeCount(st) ? 1f : 0f));
            cachedSeason = st.season;
            focusX = scrollPosition(st);
        }
        // Stored on every build, unlike cachedSeason, which only changes on a first open or a new
        // season.
        cachedPoints = st.points;

        // ===== Header bar =====
        Widget header = addPassRect(root, "000000", 62, 0, 0, 860, 88);
        addPassRect(header, "ff9000", 100, 0, 86, 860, 2);
        addPassText(header, "ArialBold", "ff9000", 14, 6, 330, 20, Localizer2.pick("PASSE DE BATALHA", "BATTLE PASS"), 0.85f, "Left");
        addPassText(header, "Roboto", "ffffff", 14, 24, 330, 34, localize(st.name, st.nameEn), 0.9f, "Left")
                .forceWrap = true;
        addScrollingText(header, "c9c9c9", 14, 60, 330, 20, localize(st.theme, st.themeEn), 0.8f, "Left");

        // Season countdown
        glowImage = addPassRect(root, "e8452c", 100, 344, 96, 296, 26);
        addPassRect(glowImage, "3a0d0d", 100, 2, 2, 292, 22);
        seasonTimerLabel = addPassText(glowImage, "ArialBold", "ffffff", 0, 0, 296, 26, "", 0.85f, "Center");
        seasonTimerLabel.forceWrap = true;

        // Counts down to the season's end while it is active, otherwise to its start.
        countdown = st.active ? (float) st.secondsLeft : st.secondsToStart;
        updateLabels(st);

        // Badge
        Widget badge = header.addChild(new Widget(makeDescriptor("Badge", new String[]{"width", "76", "height", "76"})));
        badge.setOffset(372, 6);
        badge.painter = this::drawGlow;
        detailActor = addPassText(badge, "Roboto", "ffffff", 0, 18, 76, 40, "0", 1f, "Center");

        buyPanel = addPassText(header, "ArialBold", "ffffff", 470, 6, 200, 22, "", 0.85f, "Left");
        deathsLabel = addPassText(header, "ArialBold", "ffc83d", 648, 6, 200, 22, "", 0.85f, "Right");

        // Progress bar backdrop
        addPassRect(header, "1a1c1f", 100, 470, 30, 378, 20).painter = this::drawProgressBar;

        // Premium unlock button, or the unlocked banner
        boolean completable = st.active && st.completePrice > 0;
        // With a complete button, the unlock banner is 186 wide (470 to 656) and the complete
        // button fills 662 to 848. Without one, the banner spans 378, ending at the same 848.
        float btnW = completable ? 186f : 378f;
        if (st.premium) {
            Widget vpass = addPassRect(header, "ffc83d", 100, 470, 56, btnW, 24);
            addPassRect(vpass, "2b2416", 100, 2, 2, btnW - 4, 20);
            addPassText(vpass, "ArialBold", "ffc83d", 0, 0, btnW, 24,
                    completable ? Localizer2.pick("PREMIUM LIBERADO", "PREMIUM UNLOCKED")
                    : Localizer2.pick("PREMIUM LIBERADO NESTA TEMPORADA", "PREMIUM UNLOCKED THIS SEASON"),
                    0.85f, "Center").forceWrap = true;
        } else {
            Widget vbtn = setAction(addPassRect(header, "f47513", 100, 470, 56, btnW, 24), this::onBuyVipClicked);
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
            Widget cbtn = setAction(addPassRect(header, "2e8b1e", 100, 662, 56, 186, 24),
                    () -> onCompletePassClicked(st));
            cbtn.userData = "complete";
            addPassText(cbtn, "ArialBold", "ffffff", 0, 0, 186, 24,
                    Localizer2.pick("COMPLETAR: ", "COMPLETE: ") + formatCoins(st.completePrice) + " CASH",
                    0.85f, "Center").forceWrap = true;
            actionButtons.add(cbtn);
        }

        // ===== Tabs =====
        addTabButton(root, 0, Localizer2.pick("RECOMPENSAS", "REWARDS"), !missionsTab, () -> {
            missionsTab = false; refreshTab();
        });
        // Counts finished missions for a label such as "MISSIONS 2/5"; the count is omitted when
        // missionTypes is null.
        int ddone = 0;
        if (st.missionDone != null) for (boolean x : st.missionDone) if (x) ddone++;
        addTabButton(root, 166, Localizer2.pick("MISSÕES", "MISSIONS")
                + (st.missionTypes == null ? "" : " " + ddone + "/" + st.missionTypes.length), missionsTab, () -> {
            missionsTab = true; refreshTab();
        });

        // Claim all
        int claim = claimableCount(st);
        // Claim-all replaces the hint text. An inactive season with nothing to claim shows
        // neither.
        if (claim > 0) {
            Widget all = setAction(addPassRect(root, "2e8b1e", 100, 650, 96, 210, 26),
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
        if (missionsTab) buildMissionPanel(root, st);
        else buildRewardTrack(root, st, unlocked);
        // Called once with zero delta after all nodes exist.
        updateLevel(0f);
    }

    /** The active tab gets a click area that does nothing. */
    private void addTabButton(Widget parent, float x, String label, boolean active, Runnable onClick) {
        // Tabs are 160 wide; the second is placed at x 166, leaving a 6-unit gap.
        Widget tab = addPassRect(parent, active ? "f47513" : "2a2e33", active ? 100 : 90, x, 96, 160, 26);
        addPassText(setAction(tab, active ? () -> {} : onClick), "ArialBold", active ? "ffffff" : "c8c8c8",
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
    private void buildRewardTrack(Widget root, AccountNetwork.PassState st, int unlocked) {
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
        Widget gift = setAction(addPassRect(root, "000000", 58, 0, 128, 202, 272), () -> {
            if (cycleSlots.isEmpty()) return;
            int lvl = cycleSlots.get(cycleIndex % cycleSlots.size());
            focusX = MathUtils.clamp((lvl - 1) * 100.0F + 50.0F - 289f, 0, maxScroll(st));
            scrollTime = 0f;
        });
        addPassText(gift, "ArialBold", "ff9000", 0, 4, 202, 20, Localizer2.pick("DESTAQUES DA TEMPORADA", "SEASON HIGHLIGHTS"), 0.75f, "Center");
        Widget rays = gift.addChild(new Widget(makeDescriptor("Rays", new String[]{"width", "202", "height", "150"})));
        rays.setOffset(0, 30); rays.painter = this::drawGiftRays;
        giftPanel = gift.addChild(new Widget(makeDescriptor("ShowIcon", new String[]{"width", "190", "height", "110"})));
        giftPanel.setOffset(6, 50);
        giftNameLabel = addPassText(gift, "Roboto", "ffffff", 6, 176, 190, 26, "", 0.7f, "Center");
        giftNameLabel.forceWrap = true;
        giftLevelLabel = addPassText(gift, "ArialBold", "ffffff", 6, 202, 190, 18, "", 0.7f, "Center");
        giftRarityLabel = addPassText(gift, "Arial", "c8c8c8", 6, 222, 190, 18, "", 0.72f, "Center");
        showcaseDots = gift.addChild(new Widget(makeDescriptor("Dots", new String[]{"width", "202", "height", "14"})));
        showcaseDots.setOffset(0, 248);
        showcaseDots.painter = this::drawPageDots;
        showGiftPreview(st, false);

        // Track area: clipped, holds one column per level.
        trackPanel = root.addChild(new Widget(makeDescriptor("Track", new String[]{"width", String.valueOf(578f), "height", String.valueOf(272f)})));
        trackPanel.setOffset(282, 128);
        trackPanel.clip = true; trackPanel.painter = this::drawLevelMarker;

        // The label strip spans x 212 to 278, just left of the track at 282.
        Widget labels = root.addChild(new Widget(makeDescriptor("Labels", new String[]{"width", "66", "height", String.valueOf(272f)})));
        labels.setOffset(212, 128);
        // Row labels: premium on top, free below.
        Widget prem = addPassRect(labels, st.premium ? "ffc83d" : "6b5a2e", 100, 0, 30, 66, 116);
        addPassRect(prem, "2b2416", 100, 2, 2, 62, 112);
        addIcon(addPassRect(prem, "000000", 0, 2, 14, 62, 44), "MenuUI", st.premium ? "F_STAR" : "F_SHOP_LOCK", 34f, 34f);
        addPassText(prem, "ArialBold", "ffc83d", 2, 62, 62, 20, "PREMIUM", 0.62f, "Center");
        addPassText(prem, "Arial", "c8c8c8", 2, 82, 62, 18,
                st.premium ? Localizer2.pick("ATIVO", "ACTIVE") : GameState.vipName(st.premiumVip).replace("VIP ", ""), 0.66f, "Center");
        // Tapping the premium label opens the purchase flow only while premium is not owned.
        if (!st.premium) setAction(prem, this::onBuyVipClicked);

        Widget free = addPassRect(labels, "9b9b9b", 100, 0, 152, 66, 116);
        addPassRect(free, "22262b", 100, 2, 2, 62, 112);
        addPassText(free, "ArialBold", "ffffff", 2, 40, 62, 20, Localizer2.pick("GRÁTIS", "FREE"), 0.7f, "Center");
        addPassText(free, "Arial", "c8c8c8", 2, 62, 62, 18, Localizer2.pick("todos", "everyone"), 0.66f, "Center");

        // One column per level: level number, premium reward, free reward.
        for (int i = 0; i < freeCount(st); i++) {
            int level = i + 1;
            Widget col = trackPanel.addChild(new Widget(makeDescriptor("Col", new String[]{"width", String.valueOf(100.0F), "height", String.valueOf(272f)})));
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

    /*
    * Builds and drives the season pass menu: free and premium reward cards, a reward detail popup
    * with a rotating model viewer, the claim and complete-pass requests, the mission list, and a
    * pulsing diamond glow behind a level marker. buildRewardSlot makes one card per gift and
    * layoutRewardSlots slides the cards by passScroll. A card click goes to onRewardClicked, which
    * shows a message or confirm, opens showRewardPopup, or calls sendClaimRequest. Claim and complete
    * requests share the claimPending3 flag, so while one is pending further requests are ignored. The
    * popup's viewer state (rewardModel, levelLabel, levelBadge) is drawn by renderPopup each frame
    * and released together by hidePopup.
    */

    // Rewards pass: its reward cards, the reward popup, the completion and claim flows,

    // the mission list, and the glow drawn behind the level marker.

    /**
     * Holds one entry per width in TAB_WIDTHS.
     */
    private float animTime;
    /**
     * Volatile, so a value written on one thread is visible to reads on another.
     */

    private Tween2 onNextHighlighted;
    private int currentIndex = 0;
    private static final Color highlightColor;
    private static final Color COLOR_HIGHLIGHT;
    private Widget bottomPanel;
    /**
     * Cards positioned by layoutRewardSlots, one per 100 px step along the pass.
     */

    /**
     * Only cards that are reached, unlocked and unclaimed are added here, by buildRewardSlot.
     */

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
    private Widget rewardViewArea;
    /**
     * Model viewer for the open popup; only one exists at a time because showRewardPopup calls
     * hidePopup, which disposes the previous one.
     */
    private CharacterModel rewardModel;
    private boolean draggingRewardModel;
    /**
     * Description of a gift returned by describeGift; detail defaults to an empty string so
     * callers can call isEmpty on it directly, while subtitle may be null and every caller checks
     * it.
     */

    /**
     * -1 until onBuyVipClicked sets it to a tier from 0 to 3.
     */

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
        addRewardIcon(art, d.item, d.itemId, d.title, d.owned ? 44.0f : 80.0f, d.owned ? 36.0f : 48.0f);
        addPassText(card, "ArialBold", "ffffff", 4.0f, 64.0f, 82.0f, 18.0f, (d.subtitle == null ? "" : d.subtitle.toUpperCase()), 0.6f, "Center").forceWrap = true;
        addPassText(card, "Arial", "ffffff", 4.0f, 80.0f, 82.0f, 14.0f, d.detail, 0.58f, "Center").color = Color.valueOf(claimed);
        // States are checked in a fixed order: claimed overlay first, then a not-started season
        // dims the card to 0.5, then a locked premium card, then the normal case; a claimed card
        // never shows a lock or claim button.
        if(lt){
            addPassRect(card, "000000", 60, 2.0f, 2.0f, 86.0f, 112.0f);
            addIcon(addPassRect(card, "000000", 0, 2.0f, 20.0f, 86.0f, 50.0f), "MenuUI", "F_CHECK_OK", 34.0f, 34.0f);
            addPassText(card, "ArialBold", "41ec1a", 2.0f, 92.0f, 86.0f, 20.0f, (Localizer2.pick("RECEBIDO", "CLAIMED")), 0.6f, "Center");
        }else if(notStarted(paidClaimed)){
            card.alpha=.5f;
        }
        else if (lock) {
            addPassRect(card, "000000", 35, 2.0f, 2.0f, 86.0f, 112.0f);
            addIcon(addPassRect(card, "000000", 0, 62.0f, 2.0f, 26.0f, 26.0f), "MenuUI", "F_SHOP_LOCK", 22.0f, 22.0f);
            // A locked premium card is dimmed when not yet reached; once reached it shows a banner
            // with the VIP name that unlocks the premium track.
            if(!reached)card.alpha=.7f;
            else addPassText(addPassRect(card, "6b5a2e", 100, 2.0f, 96.0f, 86.0f, 18.0f), "ArialBold", "ffc83d", 0.0f, 0.0f, 86.0f, 18.0f, GameState.vipName(paidClaimed.premiumVip), 0.6f, "Center").forceWrap = true;
        } else {
            if(!reached){
                card.alpha=.6f;
            }else{
                addPassText(addPassRect(card, "2e8b1e", 100, 2.0f, 96.0f, 86.0f, 18.0f), "ArialBold", "ffffff", 0.0f, 0.0f, 86.0f, 18.0f, (Localizer2.pick("RESGATAR", "CLAIM")), 0.6f, "Center");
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
                    this.showMessage(what + "\n" + (Localizer2.pick("Você já recebeu este prêmio.", "You already claimed this reward.")));
                } else if (notStarted(paidClaimed)) {
                    this.showMessage(what + "\n" + (Localizer2.pick("A temporada ainda não começou.", "The season has not started yet.")));
                } else if (premium && !paidClaimed.premium) {
                    // Confirming leads to the VIP shop tab through onBuyVipClicked.
                    this.showConfirm(
                            what + "\n" + (Localizer2.pick("Prêmio PREMIUM do nível ", "PREMIUM reward of level ")) + isPremium + ".\n" + (Localizer2.pick("Comprando o " + GameState.vipName(paidClaimed.premiumVip) + ", o premium desta temporada fica liberado de vez (mesmo depois que o VIP acabar), com os prêmios dos níveis que você já alcançou. Ver o " + GameState.vipName(paidClaimed.premiumVip) + " na loja?", "Buying " + GameState.vipName(paidClaimed.premiumVip) + " unlocks this season's premium for good (even after the VIP ends), including the levels you already reached. See " + GameState.vipName(paidClaimed.premiumVip) + " in the shop?")),
                            this::onBuyVipClicked
                    );
                } else if (isPremium > unlockedLevels(paidClaimed)) {
                    this.showMessage(what + "\n" + (Localizer2.pick("Chegue ao nível " + isPremium + " do passe para receber.", "Reach pass level " + isPremium + " to claim it.")));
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
        rewardViewArea =addPassRect(panel, "000000", 45,16.0f, 40.0f, 380.0f, 356.0f);
        String fb="9b9b9b";
        String left=(Localizer2.pick("Arraste para girar", "Drag to rotate"));
        if(!TouchControls.enabled) left=(Localizer2.pick("Arraste com o mouse para girar", "Drag with the mouse to rotate"));
        addPassText(rewardViewArea, "Arial", fb, 0.0f, 330.0f, 380.0f, 22.0f, left, 0.7f, "Center");

        this.rewardModel = new CharacterModel();

        // For kind 3 the item string is parsed as a character id, and Integer.parseInt throws on
        // non-numeric text; a null result falls back to the player's own character, holding the
        // local profile's weapon.
        if (gift.kind == 3) {
            CharacterDef c = CharacterDef.getByIdOrDefault(Integer.parseInt(gift.item));
            this.rewardModel.setModel(c != null ? c : CharacterDef.getByIdOrDefault(GameState.character));
            this.rewardModel.setWeapon(getPreviewWeapon());
        } else {
            this.rewardModel.setModel(CharacterDef.getByIdOrDefault(GameState.character));
            // Other kinds show the player's character holding the gift's item, or the local
            // profile when describeGift found no item.
            this.rewardModel.setWeapon(data.item != null ? data.item : getPreviewWeapon());
        }
        String cc = (gift.rarity > 0 ? BoxRegistry.getRarityColor(gift.rarity) : (premium ? "c9a24a" : "9b9b9b"));
        addPassText(panel, "Roboto", "ffffff", 412.0f, 50.0f, 260.0f, 34.0f, (data.subtitle == null ? "" : data.subtitle.toUpperCase()), 0.9f, "Left").forceWrap = true;
        addPassText(panel, "ArialBold", cc, 412.0f, 88.0f, 260.0f, 22.0f, (data.detail.isEmpty() ? (Localizer2.pick("PERMANENTE", "PERMANENT")) : data.detail), 0.8f, "Left");
        addPassText(panel, "Arial", "ffffff", 412.0f, 116.0f, 260.0f, 22.0f, (Localizer2.pick("Nível ", "Level ")) + level + "  -  " + (premium ? "PREMIUM" : (Localizer2.pick("GRÁTIS", "FREE"))), 0.8f, "Left");
        Runnable action=null;
        String buttonText=null;
        String text;
        // Same precedence as onRewardClicked; only the premium-locked and claimable cases set a
        // button label and action.
        if(claimed){
            text=(Localizer2.pick("Você já recebeu este prêmio.", "You already claimed this reward."));
        }else if (notStarted(pass)) {
            text=(Localizer2.pick("A temporada ainda não começou.", "The season has not started yet."));
        } else if (premium && !pass.premium) {// Premium reward locked
            text=(Localizer2.pick("Prêmio PREMIUM: libere com o ", "PREMIUM reward: unlock it with ")) + GameState.vipName(pass.premiumVip) + ".";
            buttonText=(Localizer2.pick("VER O ", "SEE ")) + GameState.vipName(pass.premiumVip);
            action=this::onBuyVipClicked;
        } else if (level > unlockedLevels(pass)) {// Locked because level hasn't been reached yet
            text=(Localizer2.pick("Chegue ao nível " + level + " do passe para receber.", "Reach pass level " + level + " to claim it."));
        } else {// Claimable!
            text=(Localizer2.pick("Pronto para receber!", "Ready to claim!"));
            buttonText=(Localizer2.pick("RESGATAR", "CLAIM"));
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
        if (this.rewardModel != null) {
            this.rewardModel.dispose();
        }
        this.rewardModel = null;
        this.rewardViewArea = null;
        this.levelBadge=null;
        this.draggingRewardModel = false;

    }

    /**
     * Called per frame; does nothing without an open popup and cleans up once the popup root has
     * been detached, so a popup closed by other code does not keep its viewer.
     */
    private void renderPopup() {
        if (this.rewardModel == null || this.rewardViewArea == null) return;
        if (this.levelBadge.parent == null) {
            this.hidePopup();
            return;
        }
        Gdx.gl.glClear(256);
        int pad=24;
        this.rewardModel.renderInRect(renderer, rewardViewArea.posX, rewardViewArea.posY, rewardViewArea.width, rewardViewArea.height-pad);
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
        this.currentTab2 = ShopCategory.VIP;
        this.selectedVipCategory = pass == null ? 3 : MathUtils.clamp(pass.premiumVip, 0, 3);
        this.selectedItem = null;
        this.showCategoryTab();
    }
    /**
     * Rejects a pending request, a missing pass or a non-positive price, then checks login and
     * local cash before asking for confirmation.
     */
    private void onCompletePassClicked(AccountNetwork.PassState state) {
        if (this.claimPending3 || state == null || state.completePrice <= 0) return;
        if (game.accountClient == null || !game.accountClient.loggedIn()) {
            this.showConnectFailure();
            return;
        }
        if (GameState.cash < state.completePrice) {
            this.showMessage((Localizer2.pick("Cash insuficiente: completar o passe custa " + formatCoins(state.completePrice) + " cash.", "Not enough cash: completing the pass costs " + formatCoins(state.completePrice) + " cash.")));
            return;
        }
        // Season and price are captured now so the packet carries the values shown in the confirm
        // text even if the pass state changes meanwhile.
        final int season = state.season;
        final int price = state.completePrice;
        this.showConfirm(buildCompleteMessage(state), () -> {
            // Re-checked because time passes between showing the confirm and the player accepting
            // it.
            if (this.claimPending3 || game.accountClient == null || !game.accountClient.loggedIn()) return;
            AccountNetwork.CompletePass pkt = new AccountNetwork.CompletePass();
            pkt.season = season;
            pkt.price = price;
            this.claimPending3 = true;
            game.accountClient.send(pkt);
            this.showWaitPopup((Localizer2.pick("Completando...", "Completing...")));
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
            body = (Localizer2.pick("Você vai direto ao nível " + reach + " (faltam " + state.completeLevels + ") e recebe todos os prêmios que faltam.", "You jump to level " + reach + " (" + state.completeLevels + " to go) and get every reward left."));
        } else {
            body = (Localizer2.pick("Você vai ao nível " + reach + " e libera o PREMIUM desta temporada: recebe todos os prêmios grátis e premium.", "You jump to level " + reach + " and unlock this season's PREMIUM: you get every free and premium reward."));
        }
        return (Localizer2.pick("COMPLETAR O PASSE por " + formatCoins(state.completePrice) + " cash?\n", "COMPLETE THE PASS for " + formatCoins(state.completePrice) + " cash?\n")) + body;
    }

    /**
     * Sends one ClaimPass for a level and track, or with takeAll set, for the packet's all flag;
     * the pending flag is set before sending so repeated taps send nothing more.
     */
    private void sendClaimRequest(int level, boolean premium, boolean takeAll) {
        AccountNetwork.PassState state = this.passState();
        if (this.claimPending3 || state == null) return;
        if (game.accountClient == null || !game.accountClient.loggedIn()) {
            this.showConnectFailure();
            return;
        }
        AccountNetwork.ClaimPass pkt = new AccountNetwork.ClaimPass();
        pkt.season = state.season;
        pkt.level = level;
        pkt.paid = premium;
        pkt.all = takeAll;
        this.claimPending3 = true;
        game.accountClient.send(pkt);
        this.showWaitPopup((Localizer2.pick("Recebendo...", "Collecting...")));
    }

    /**
     * Returns {title, description} for a mission id; the five built-in ids have inline texts,
     * where the <1> and <0> markers around the target go to a text widget whose palette
     * buildMissionPanel sets to infoPalette.
     */
    private static String[] getMissionText(String id, int target) {
        switch (id) {
            case "PlayMatch": {
                return new String[]{(Localizer2.pick("JOGADOR ASSÍDUO", "REGULAR")), (Localizer2.pick("Termine <1>" + target + "<0> partidas.", "Finish <1>" + target + "<0> matches."))};
            }
            case "PlayMinutes": {
                return new String[]{(Localizer2.pick("TEMPO DE JOGO", "PLAY TIME")), (Localizer2.pick("Jogue <1>" + target + "<0> minutos em partidas.", "Play <1>" + target + "<0> minutes in matches."))};
            }
            case "BombAction": {
                return new String[]{(Localizer2.pick("ESPECIALISTA EM BOMBA", "BOMB EXPERT")), (Localizer2.pick("Plante ou desarme a bomba <1>" + target + "<0> vezes.", "Plant or defuse the bomb <1>" + target + "<0> times."))};
            }
            case "CollectStars": {
                return new String[]{(Localizer2.pick("CAÇADOR DE ESTRELAS", "STAR HUNTER")), (Localizer2.pick("Pegue <1>" + target + "<0> estrelas no chão das partidas.", "Pick up <1>" + target + "<0> stars in matches."))};
            }
            case "DailyQuest": {
                return new String[]{(Localizer2.pick("DEDICADO", "DEDICATED")), (Localizer2.pick("Receba <1>" + target + "<0> missões diárias.", "Claim <1>" + target + "<0> daily quests."))};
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
        String guide=(Localizer2.pick("Como ganhar pontos (PP): partida ", "How to earn points (PP): match ")) + "+" + pass.matchPoints + (Localizer2.pick("   |   vitória ", "   |   win ")) + "+" + pass.winPoints + "   |   MVP +" + pass.mvpPoints + (Localizer2.pick("   |   abate ", "   |   kill ")) + "+" + pass.killPoints + (Localizer2.pick("   |   missão diária ", "   |   daily quest ")) + "+" + pass.questPoints + (Localizer2.pick("   |   missões abaixo", "   |   missions below"));
        addPassText(form, "Arial", "c8c8c8", 4.0f, 128.0f, 856.0f, 20.0f, guide, 0.72f, "Left");
        Widget scroll = form.addChild(new Widget(makeDescriptor("Missions", new String[]{"width", "860", "height", "248"})));
        scroll.setOffset(0.0f, 152.0f);
        int missionCount = pass.missionTypes == null ? 0 : pass.missionTypes.length;
        if (missionCount == 0) {
            this.showEmptyMessage(scroll, (Localizer2.pick("Nenhuma missão nesta temporada.", "No missions this season.")));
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
            addPassText(heading, "ArialBold", "ff9000", 8.0f, 0.0f, 500.0f, 28.0f, weekly ? (Localizer2.pick("MISSÕES DA SEMANA", "WEEKLY MISSIONS")) : (Localizer2.pick("MISSÕES DA TEMPORADA", "SEASON MISSIONS")), 0.85f, "Left");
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
                addPassText(row, "Arial", "9b9b9b", 14.0f, 23.0f, 430.0f, 20.0f, txt[1], 0.75f, "Left").palette=infoPalette;
                // Progress is clamped to 1 and is 0 when the target is not positive; 3 of 4 sets
                // the fill's scale to 0.75.
                float ratio =(pass.missionTargets[slot] <= 0 ? 0.0f : Math.min(1.0f, (float)pass.missionProgress[slot] / pass.missionTargets[slot]));
                float barW = 220.0f;
                Widget track = addPassRect(row, "1a1c1f", 100, 460.0f, 19.0f, barW, 10.0f);
                Widget fill = addPassRect(track, (done ? "41ec1a" : "ff9000"), 100, 0.0f, 0.0f, barW, 10.0f);
                fill.scale = ratio;
                addPassText(row, "ArialBold", (done ? "41ec1a" : "ffffff"), 688.0f, 9.0f, 70.0f, 28.0f, pass.missionProgress[slot] + "/" + pass.missionTargets[slot], 0.78f, "Left");
                addPassText(row, "ArialBold", (done ? "41ec1a" : "ffc83d"), 750.0f, 9.0f, 100.0f, 28.0f, (done ? (Localizer2.pick("FEITA", "DONE")) : "+" + MainMenuScreen.formatCoins(pass.missionPoints[slot]) + " PP"), 0.8f, "Right");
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
            this.detailActor.fontScale = (this.displayedLevel >= freeCount(state) ? 0.9f : 1.0f) * scaleFactor;
        }
    }

    /*
    * Draws and animates the battle pass part of a main menu screen. The draw helpers paint a progress
    * bar, a level track, rotating gift rays and carousel dots by tinting one white texture region,
    * flipping top-down widget coordinates into the batch's bottom-up space. Each frame, updatePass
    * consumes claim results, reacts to new pass state versions, eases the shown level toward the
    * server level, and runs the countdowns, marquees, pulses and the gift carousel. Touches start in
    * beginPassDrag and move in dragTo; updatePass then coasts, eases and clamps the shared passScroll.
    * The claim popup stores a pop-in delay in each card's userData, which updateGiftPopup counts
    * down.
    */


    private static class AnimatedValue {
        Widget widget;
        float value;
        float target;
        Consumer<Float> onChange;
    }
    /**
     * Only PASS is tested here: updatePass stops after its network checks, and beginPassDrag
     * ignores touches, unless PASS is the current tab.
     */


    private enum InventoryTab {
        INVENTORY, WEAPON, SKINS, CHARACTER, CONSUMER, VIP, BOXES, MARKET
    }
    /** Display data of a reward: which item, how it is worded and how its preview is sized. */

    /**
     * Phase source for every periodic effect here: shine sweep, ray rotation, button pulses,
     * season glow blink and the preview's idle float.
     */

    private Widget tabListRoot;
    private Widget cashLabel;
    private float wheelScrollDelta;
    /**
     * Reused for every width measurement in addScrollingText, so no layout is allocated per call.
     */

    // Battle pass window
    /** Reward buttons pulsed in the tick; the "unlock" one pulses on its own rhythm. */
    /**
     * Stepped every frame on the pass tab; its position is saved and restored around refreshTab,
     * so a new pass version does not jump the view.
     */

    /**
     * Cleared as soon as any claim result arrives, whether it succeeded or failed.
     */

    // ---- marquee (text that scrolls when it does not fit) ----
    private final com.badlogic.gdx.utils.Array<Tween> marqueeItems = new com.badlogic.gdx.utils.Array();

    private Widget spinWindowRoot, wheelWindow, wheelContent;
    private Widget spinInfoLabel, spinStatusLabel;
    /**
     * While true, touches on the detail panel are not taken as drags.
     */

    // ---- battle pass ----
    /** Currently displayed level (animates towards the server level). */
    /** Set to 1 when a level is crossed, then decays. */

    /**
     * Compared with App.account.passVersion every frame; any difference triggers the announcements
     * and the button and tab refresh.
     */

    /**
     * Seconds left in the season or until it starts; counted down locally between server updates.
     */

    /**
     * Seconds until the reset shown in bottomPanel; counted down with countdown.
     */

    /** Levels whose premium gifts are shown in the preview carousel. */
    /**
     * Always read modulo cycleSlots.size(), so it stays in range if the slot list shrinks.
     */

    // remembered points/season to detect level-ups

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
        float bx = panel.posX + 2f, by = vp.worldHeight - panel.posY - panel.height + 2f;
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
            vp.pushScissor(panel.posX + 2f, panel.posY + 2f, fw, bh);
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
            float sx = panel.posX + 2f + (panel.width - 4f) * i / 4f;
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
        float y = vp.worldHeight - panel.posY - 13f;
        float startX = panel.posX + 50f - passScroll;
        float endX = panel.posX + (freeCount(p) - 1) * 100f + 50f - passScroll;
        float curX = panel.posX + (Math.max(1, displayedLevel) - 1) * 100f + 50f - passScroll;
        vp.pushScissor(panel.posX, panel.posY, panel.width, panel.height);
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
                ? BoxRegistry.getRarityColor(gift.rarity) : "ffc83d");
        SpriteBatch batch = vp.batch;
        float cx = panel.posX + panel.width / 2f, cy = vp.worldHeight - (panel.posY + panel.height / 2f);
        vp.pushScissor(panel.posX, panel.posY, panel.width, panel.height);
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
        float x0 = panel.posX + panel.width / 2f - (n - 1) * gap / 2f;
        float cy = vp.worldHeight - (panel.posY + panel.height / 2f);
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
        addRewardIcon(giftPanel, d.item, d.itemId, d.title,
                d.owned ? 90f : 180f, d.owned ? 70f : 100f);
        giftNameLabel.text = d.subtitle == null ? "" : d.subtitle.toUpperCase();
        // Rarity name and detail are joined with a dash; with rarity 0 only the detail is shown.
        giftRarityLabel.text = gift.rarity > 0
                ? BoxRegistry.getRarityName(gift.rarity) + (d.detail.isEmpty() ? "" : "  -  " + d.detail)
                : d.detail;
        giftRarityLabel.color = Color.valueOf(gift.rarity > 0 ? BoxRegistry.getRarityColor(gift.rarity) : "ffc83d");
        giftLevelLabel.text = Localizer2.pick("NÍVEL ", "LEVEL ") + level + "  -  PREMIUM";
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
            seasonTimerLabel.text = p.active ? Localizer2.pick("TERMINA EM ", "ENDS IN ") + formatDuration(s)
                    : p.secondsToStart > 0 ? Localizer2.pick("COMEÇA EM ", "STARTS IN ") + formatDuration(s)
                    : Localizer2.pick("TEMPORADA ENCERRADA: NÃO DÁ MAIS PONTOS", "SEASON OVER: NO MORE POINTS");
        }
        if (bottomPanel != null)
            bottomPanel.text = Localizer2.pick("renovam em ", "reset in ") + formatCountdown(Math.max(0, (int) pulse));
    }

    /**
     * Picks the text for the active language; a missing second text falls
     * back to the first one.
     */
    private static String localize(String pt, String en) {
        String p = pt == null ? "" : pt;
        // Null Portuguese text becomes empty, so localize(null, "") gives an empty string in both
        // languages.
        return Localizer2.pick(p, en == null || en.isEmpty() ? p : en);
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
            String main = days + (days == 1 ? Localizer2.pick(" DIA", " DAY") : Localizer2.pick(" DIAS", " DAYS"));
            return hours > 0 ? main + Localizer2.pick(" E ", " AND ") + hours + (hours == 1 ? Localizer2.pick(" HORA", " HOUR") : Localizer2.pick(" HORAS", " HOURS")) : main;
        }
        if (hours > 0) return hours + (hours == 1 ? Localizer2.pick(" HORA", " HOUR") : Localizer2.pick(" HORAS", " HOURS")) + Localizer2.pick(" E ", " AND ") + minutes + " MIN";
        return minutes > 0 ? minutes + " MIN" : seconds + " S";
    }

    /**
     * Measures at the scaled size and restores the shared font scale before either path builds
     * text. Text that fits is placed as is. Longer text is drawn twice with the same ten-space gap
     * that was measured, and x is set to width plus gap. Once the offset reaches -x, the second
     * copy stands where the first began, so resetting to 0 is seamless.
     */
    private void addScrollingText(Widget root, String color, float x, float y, float w, float h, String text, float size, String align) {
        Widget p = addPassRect(root, "000000", 0, x, y, w, h); p.clip = true;
        BitmapFont f = renderer.getFont("Arial");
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
        buyPanel.text = maxed ? Localizer2.pick("NÍVEL MÁXIMO!", "MAX LEVEL!") : Localizer2.pick("PRÓXIMO: NÍVEL ", "NEXT: LEVEL ") + (shown + 1);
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
        if (game.accountClient != null) {
            AccountNetwork.PassClaimResult r = game.accountClient.takePassClaim();
            if (r != null) {
                claimPending3 = false;
                hideWaitPopup();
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
            if (lastPassVersion != game.accountClient.passVersion) {
                lastPassVersion = game.accountClient.passVersion;
                // ---- battle-pass announcements: points gained and level-up ----
                AccountNetwork.PassState pn = passState();
                if (pn != null && pn.season == cachedSeason && cachedPoints >= 0 && pn.points > cachedPoints && pn.pointsPerLevel > 0) {
                    // The previous level is taken from the cached points and capped at the free
                    // level count: 2500 points at 1000 per level gives level 2. A higher unlocked
                    // level adds a second toast.
                    int plvl = Math.min(freeCount(pn), cachedPoints / pn.pointsPerLevel);
                    int nlvl = unlockedLevels(pn);
                    game.friendNotices.add(Localizer2.pick("PASSE DE BATALHA", "BATTLE PASS"),
                            "+" + formatCoins(pn.points - cachedPoints) + " PP", highlightColor);
                    if (nlvl > plvl)
                        game.friendNotices.add(Localizer2.pick("PASSE: NOVO NÍVEL", "PASS: LEVEL UP"), Localizer2.pick("Nível ", "Level ") + nlvl, COLOR_HIGHLIGHT);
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
            b.alpha = "unlock".equals(b.userData) ? 0.8f + 0.2f * MathUtils.sin(animTime * 4f) : purch;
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
        // passDragging is the drag-in-progress flag; lifting the finger ends the drag so easing and
        // coasting can take over.
        if (passDragging && !Gdx.input.isTouched()) passDragging = false;
        if (trackPanel != null && p != null) {
            float max = maxScroll(p);
            if (!passDragging) {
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
    private float dragAmount; private long dragStartNanos; private boolean passDragging;
    /**
     * focusX is -1 when no focus target is pending.
     */
private float scrollVelocity; 

    /**
     * Starts a drag only on the pass tab, outside the missions view, with no popup open, and only
     * for a touch inside the detail panel. It stops any coasting or focus easing and returns true
     * to consume the touch.
     */
    private boolean beginPassDrag(float x, float y) {
        if (currentTab != MenuTab.PASS || missionsTab || trackPanel == null || hasPopup()) return false;
        if (trackPanel.containsPoint(x, y)) {
            passDragging = true; dragAmount = x; scrollVelocity = 0; focusX = -1f; dragStartNanos = System.nanoTime();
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
        if (!passDragging) return false;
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
        content.setChildText("Title", Localizer2.pick("PRÊMIOS DO PASSE RECEBIDOS", "BATTLE PASS REWARDS CLAIMED") + " (" + gifts.length + ")");
        Widget dark = new Widget(makeDescriptor("Solid", new String[]{"type", "Rect", "width", "684", "height", "376", "color", "2a2e33"}));
        dark.setOffset(2, 32); dark.parent = content;
        // Inserted at index 1, so the dark backing is drawn after the first child and before the
        // popup's later content.
        content.children.insert(1, dark);
        // Closing clears giftList, so updateGiftPopup stops stepping the grid.
        setAction(addWidget("Option/Close", content), () -> { giftList = null; closePopup(w, null); });
        Widget listRoot = content.addChild(new Widget(makeDescriptor("List",
                new String[]{"width", "660", "height", "360"})));
        listRoot.setOffset(14, 40);
        giftList = new FlickScroller(listRoot, 0f);
        int cols = 5;
        float cardW = 124f, cardH = 150f, pitch = 132f, rowPitch = 158f;
        for (int i = 0; i < gifts.length; i++) {
            AccountNetwork.Gift gift = gifts[i];
            String col = gift.rarity > 0 ? BoxRegistry.getRarityColor(gift.rarity) : "7d8186";
            // The full card is in the rarity color, and the dark rectangle inset by 2 px leaves a
            // colored border.
            Widget card = new Widget(makeDescriptor("Card", new String[]{"type", "Rect", "color", col, "width", "124", "height", "150"}));
            listRoot.addChild(card);
            addPassRect(card, "1a1c1f", 100, 2, 2, cardW - 4, cardH - 4);
            addPassRect(card, col, 28, 2, 84, cardW - 4, 64);
            LoginData d = describeGift(gift);
            Widget slot = card.addChild(new Widget(makeDescriptor("Icon", new String[]{"width", "120", "height", "76"})));
            slot.setOffset(2, 6);
            addRewardIcon(slot, d.item, d.itemId, d.title, d.owned ? 60f : 110f, d.owned ? 48f : 66f);
            addPassText(card, "ArialBold", "ffffff", 4, 92, cardW - 8, 22, d.subtitle == null ? "" : d.subtitle.toUpperCase(), 0.7f, "Center").fitToBox = true;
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

    /*
    * Builds the main menu screen's Lucky Spin window and supplies fixed demo season-pass and
    * daily-quest data. openSpinWindow creates the overlay and stores its parts in the label fields,
    * and refreshWheel clears and rebuilds the content from Session.account.wheel each time a tab or
    * the state changes. A spin starts in spin2, which sends a Spin request and raises the spinning
    * flags. Closing the window nulls the shared widget fields, which makes the refresh and timer
    * methods do nothing. The two static demo builders fill AccountNetwork state objects from parallel
    * arrays that share one index.
    */

    /**
    * Screen class; the wheel code keeps all of its UI and spin state in instance fields, so only one
    * spin window exists per screen.
    */

    // ---- estados (UI dos sub-conteudos) ----

    private static final int GROUP_SIZE = 4;
    private TextInput popupMode;
    /**
     * Holds the wheel dialog sprite built in openSpinWindow, which is the parent of the title bar,
     * close button and content.
     */
    /**
     * Holds the "WheelContent" container that refreshWheel empties and refills; it is null while
     * the window is closed, and refreshWheel uses that to skip rebuilding.
     */
    /**
     * Holds the 160x110 focus sprite that positionWheelFocus moves over the current card.
     */
    private Widget wheelFocus;
    /**
     * Holds the timer text in the title bar that updateWheelTimer rewrites.
     */
    private Widget wheelTimerLabel;
    /**
     * Display description of one gift. refreshWheel passes title and subtitle to buildItemSlot,
     * shows the gift's coin amount instead of detail when owned is true, and adds an orange corner
     * text only when itemId is non-empty.
     */

    static final String ACCENT_COLOR = "c58bff";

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
        Object[][] rows = {{3, "p:9", 7, 2}, {7, null, 3, 0}, {0, null, 1000, 0}, {2, "M4A1 CAMO", 7, 2}, {8, null, 1, 0},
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
    /**
     * Card index under the focus; positionWheelFocus wraps it with floorMod, so 13 maps to card 1
     * and -1 maps to card 11.
     */

    /**
     * spin2 resets this and the fields below at each spin start; -1 in spinIndex and spinTarget
     * and a null spinResult mark values that have not been set.
     */
    private int spinIndex = -1;
    private boolean spinning;
    private boolean awaitingSpin;
    private float spinTime;
    private float spinWaitTime;
    private float spinTarget = -1f;
    private float resultDelay;         // segundos ate os premios trocarem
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
        return game.accountClient == null ? null : game.accountClient.wheel;
    }

    private void updateSpinButton() {
        // The version is recorded before the button null check, so it is updated even when the
        // menu button does not exist.
        lastWheelVersion = game.accountClient == null ? 0 : game.accountClient.wheelVersion;
        if (wheelMenuButton == null) return;
        AccountNetwork.WheelState w = getWheelState();
        // Free and VIP spins are summed; for example, 2 free and 1 VIP give "LUCKY SPIN (3)" with
        // the notification shown, while 0 gives the plain label with no notification.
        int spinsLeft = w == null ? 0 : w.freeLeft + w.vipLeft;
        wheelMenuButton.setChildText("Text", Localizer2.pick("ROLETA", "LUCKY SPIN") + (spinsLeft > 0 ? " (" + spinsLeft + ")" : ""));
        wheelMenuButton.findChild("Notification").visible = spinsLeft > 0;
    }

    private void requestWheel() {
        // Sends nothing unless an account exists and is logged in.
        if (game.accountClient == null || !game.accountClient.loggedIn()) return;
        game.accountClient.send(new AccountNetwork.GetWheel());
    }

    private void openSpinWindow() {
        // The login check is skipped while MainGame.isBusy() is true, so the window can still open
        // in that state.
        if (!MainGame.isBusy() && (game.accountClient == null || !game.accountClient.loggedIn())) {
            showConnectFailure();
            return;
        }
        // A second open while the window exists does nothing, which keeps one set of shared widget
        // fields.
        if (spinWindowRoot != null) return;

        spinWindowRoot = openPopup("Friend/BG");
        wheelWindow = spinWindowRoot.addChild(new Widget(makeDescriptor("WheelWindow",
                "type", "Sprite", "sprite", "Dialog", "frame", "F_DIALOG_LARGE", "width", "870",
                "height", "452", "alignX", "Center", "alignY", "Middle", "stretch", "true",
                "animator", "in:FlyInTop;out:FlyOutTop")));
        wheelWindow.show();

        Widget title = wheelWindow.addChild(new Widget(makeDescriptor("TitleBG",
                "type", "Rect", "color", "000000", "width", "866", "height", "30",
                "paddingX", "2", "paddingY", "2")));
        title.addChild(new Widget(makeDescriptor("Title", "type", "Text", "font", "Arial",
                "color", "ffffff", "width", "300", "height", "30", "paddingX", "18", "textAlignY", "Middle")))
             .text = Localizer2.pick("ROLETA DA SORTE", "LUCKY SPIN");
        // contagem ate os premios trocarem
        wheelTimerLabel = title.addChild(new Widget(makeDescriptor("Timer", "type", "Text", "font", "Arial",
                "color", "ff9000", "width", "400", "height", "30", "paddingX", "400", "textAlignX", "Right", "textAlignY", "Middle")));

        Widget closeBtn = wheelWindow.addChild(new Widget(makeDescriptor("Close", "width", "50", "height", "34", "alignX", "Right")));
        addIcon(closeBtn, "MenuUI", "F_CLOSE", 15, 15);
        setAction(closeBtn, this::closeSpinWindow);

        wheelContent = wheelWindow.addChild(new Widget(makeRootDescriptor("WheelContent")));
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
        wheelTimerLabel = null; wheelFocus = null; wheelContent = null; wheelWindow = null;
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
        if (wheelContent == null) return;
        wheelContent.children.clear();
        AccountNetwork.WheelState w = getWheelState();
                // A default is chosen only when no tab is selected, so a tab the user clicked
                // survives later refreshes.
                if (w != null && selectedWheelTab < 0) selectedWheelTab = pickDefaultSpinTab(w);

        AccountNetwork.Gift[] slots = (w == null) ? null : pickSlots(w, selectedWheelTab);
        // Fewer than 12 slots, even after the pickSlots fallback, shows the "off" message; a null
        // state shows the loading text instead.
        if (w == null || slots == null || slots.length < 12) {
            showEmptyMessage(wheelContent, w == null ? Localizer2.pick("Carregando a roleta...", "Loading...") : Localizer2.pick("Roleta desligada no servidor.", "Lucky spin is off on the server."));
            return;
        }
        // The countdown restarts from the server value on every rebuild.
        resultDelay = w.secondsToChange;

        // abas: gratis / VIP / moedas
        String[] tabIcons = {"F_EVENT_FREE", "F_VIP", "F_COIN"};
        // For example, 1 of 3 free spins reads "FREE   1/3"; a vipTotal of 0 shows the VIP-only
        // note instead of a count, and a coin price of 0 or less reads as off.
        String[] tabTitles = {
            Localizer2.pick("GRÁTIS", "FREE") + "   " + w.freeLeft + "/" + w.freeTotal,
            "VIP   " + (w.vipTotal > 0 ? (w.vipLeft + "/" + w.vipTotal) : Localizer2.pick("(só VIP)", "(VIP only)")),
            (w.coinPrice > 0 ? formatCoins(w.coinPrice) : Localizer2.pick("DESLIGADO", "OFF")) };
        UiElement tabTpl = renderer.uiLayout.getElement("SpinReward/ListSpinItem").withSize(222, 50);
        for (int i = 0; i < 3; i++) {
            final int tabIndex = i;
            Widget tabButton = wheelContent.addChild(new Widget(tabTpl));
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
        Widget helpText = wheelContent.addChild(new Widget(makeDescriptor("Help", "type", "Text",
            "font", "Arial", "color", "9B9B9B", "width", "222", "height", "160",
            "paddingX", "14", "paddingY", "230", "textAlignX", "Center", "textAlignY", "Top")));
        helpText.fitToBox = true;
        helpText.text = Localizer2.pick(
            "A roleta VIP tem prêmios melhores (edições especiais).\nOs giros grátis voltam todo dia e os prêmios mudam a cada 24 horas.",
            "The VIP wheel has better prizes (special editions).\nFree spins come back every day and prizes change every 24 hours.");

        // área dos 12 itens
        Widget spinArea = wheelContent.addChild(new Widget(makeDescriptor("Area", "type", "Rect", "color", "000000", "opacity", "35",
            "width", "600", "height", "400", "paddingX", String.valueOf(AREA_PAD_X), "paddingY", String.valueOf(AREA_PAD_Y))));
        // focus 160x110 around selected card
        wheelFocus = spinArea.addChild(new Widget(makeDescriptor("Focus", "type", "Sprite", "sprite", "Dialog", "frame", "F_LUCKYWHEEL_FOCUS",
            "width", "160", "height", "110", "stretch", "true")));
        for (int i = 0; i < 12; i++) {
            LoginData descriptor = describeGift(slots[i]);
            Widget spinSlot = spinArea.addChild(new Widget(makeDescriptor("Card" + i, "type", "Sprite", "sprite", "Dialog", "frame", "F_LUCKYWHEEL_ITEM",
                "width", "140", "height", "90", "stretch", "true")));
            // For example, grid position (2,1) places a card at (305,105); the 150x100 step leaves
            // a 10-pixel gap between the 140x90 cards.
            spinSlot.setOffset(CARD_POSITIONS[i][0] * 150f + 5, CARD_POSITIONS[i][1] * 100f + 5);
            Widget slotIcon = spinSlot.addChild(new Widget(makeDescriptor("IconBox", "width", "140", "height", "58")));
            addRewardIcon(slotIcon, descriptor.item, descriptor.itemId, descriptor.title, 118, 50);
            Widget slotName = spinSlot.addChild(new Widget(makeDescriptor("Name", "type", "Text", "font", "Arial",
                "color", "ffffff", "width", "136", "height", "26", "paddingX", "2", "paddingY", "60", "textAlignX", "Center", "textAlignY", "Middle")));
            // An owned description shows the gift's coin amount; otherwise it shows the detail
            // text.
            slotName.text = descriptor.owned ? formatCoins(slots[i].amount) : descriptor.subtitle;
            slotName.fontScale = 0.8f;
            if (!descriptor.detail.isEmpty()) {
                Widget expireText = spinSlot.addChild(new Widget(makeDescriptor("Time", "type", "Text", "font", "Myriad", "color", "ff9000",
                    "width", "132", "height", "20", "paddingY", "4", "textAlignX", "Right", "textAlignY", "Middle")));
                expireText.text = descriptor.detail;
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
                    ? Localizer2.pick("Giro grátis! " + w.freeLeft + " de " + w.freeTotal + " hoje", "Free spin! " + w.freeLeft + " of " + w.freeTotal + " today")
                    : Localizer2.pick("Sem giros grátis hoje.\nVolte amanhã ou gire com moedas.", "No free spins today.\nCome back tomorrow or spin with coins.");
        } else if (selectedWheelTab == 1) {
            spinEnabled = w.vipLeft > 0;
            subTabs.text = w.vipTotal == 0
                    ? Localizer2.pick("Giros diários de quem tem VIP\n(VIP 2 e VIP 3 ganham mais).", "Daily spins for VIP players\n(VIP 2 and VIP 3 get more).")
                    : spinEnabled
                    ? Localizer2.pick("Giro VIP: " + w.vipLeft + " de " + w.vipTotal + " hoje", "VIP spin: " + w.vipLeft + " of " + w.vipTotal + " today")
                    : Localizer2.pick("Giros VIP de hoje já usados.", "Today's VIP spins already used.");
        } else {
            spinEnabled = w.coinPrice > 0 && GameState.coins >= w.coinPrice;
            subTabs.text = w.coinPrice <= 0 ? Localizer2.pick("Giro pago desligado.", "Paid spin is off.")
                    : GameState.coins >= w.coinPrice ? Localizer2.pick("Girar por moedas", "Spin with coins")
                    : Localizer2.pick("Moedas insuficientes", "Not enough coins");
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
        if (wheelFocus == null) return;
        int i = Math.floorMod(wheelIndex, 12);
        wheelFocus.setOffset(CARD_POSITIONS[i][0] * 150, CARD_POSITIONS[i][1] * 100);
        wheelFocus.offsetX = wheelFocus.offsetY = -5;
    }

    /** atualiza a contagem ate os premios novos. */
    private void updateWheelTimer() {
        if (wheelTimerLabel == null) return;
        // Negative remaining time is clamped to 0; for example, 3725 seconds shows "01:02:05".
        int s = Math.max(0, (int) resultDelay);
        wheelTimerLabel.text = Localizer2.pick("Prêmios novos em ", "New prizes in ") + String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    private void spin2() {
        AccountNetwork.WheelState w = getWheelState();
        // Ignored during a spin or when no wheel state is loaded.
        if (spinning || w == null) return;
        // Uses the same busy bypass as openSpinWindow.
        if (!MainGame.isBusy() && (game.accountClient == null || !game.accountClient.loggedIn())) { showConnectFailure(); return; }
        AccountNetwork.Spin spin = new AccountNetwork.Spin();
        // The selected tab (0 free, 1 VIP, 2 coins) is sent together with the wheel's day value.
        spin.kind = selectedWheelTab;
        spin.day  = w.day;
        // While busy with no account, nothing is sent, but the spin flags below are still set.
        if (game.accountClient != null) game.accountClient.send(spin);
        playSound("sfx_menu_confirm");
        // gira ate chegar o resultado do servidor
        spinning = true; awaitingSpin = true; spinWaitTime = 0f;
        // Clears the previous result and target so a new spin starts without leftover values.
        spinIndex = -1; spinTime = 0f; spinTarget = -1f; spinResult = null;
    }

    /*
    * Runs two parts of the main menu: the prize wheel spin, and the leaderboard tab that fetches,
    * caches and draws rankings. The wheel is driven each frame by updateSpin, which waits for the
    * server's spin result, turns the result slot into a countdown of ticks, slows the ticks near the
    * end, and then shows the prize. Leaderboard data comes back through tickRankings into a cache of
    * twelve slots keyed by category and platform. buildLeaderboard reads the slot for the current
    * selection, asks the server only when that slot is empty or stale, and fills the rows with
    * fillSoloRanking or fillClanRanking. The demo builders produce fixed wheel and ranking data in
    * the same shapes the network code delivers.
    */

    /**
    * Menu principal: abas de inicio, inventario, loja, multijogador, ranking,
    * missoes, cla e passe.
    */

    private Widget rowLabel;
    /**
     * Stays at -1 until the first refresh, so any wheelVersion different from it triggers a
     * redraw.
     */

    /**
     * Number of wheel ticks left before the wheel stops; a negative value means no target is set
     * yet.
     */

    /**
     * Time carried over between ticks, so several ticks can fire in one frame when the frame delta
     * exceeds the tick step.
     */

    /**
     * Counts seconds spent waiting for the server's spin answer; past 10 the wait is abandoned.
     */

    /**
     * Length of the pause after the last tick before the prize shows; negative while the wheel is
     * still turning.
     */

    private static final class AccountForm {
        String login = "Consumer01";
        String password;
        String confirm;
        String status = "";
        MenuOption onDone;
        boolean busy;
        String error;
    }

    private static final class DialogSpec {
        String title;
        String message;
        String confirmText;
        String cancelText;
        MenuOption action;
    }

    static final String COLOR_PURPLE = "7b3fc4";

    /**
     * Called every frame with the frame delta d, and works in stages. It picks up a new wheel
     * version, runs the re-request delay, waits for the spin answer, runs the ticks until
     * spinIndex reaches zero, and then holds a 0.6 s pause before the prize appears. Each early
     * return keeps later stages from running in the same frame.
     */
    private void updateSpin(float d) {
        // um sorteio novinho chegou? redesenha
        boolean versionChanged = game.accountClient != null
            && lastWheelVersion != game.accountClient.wheelVersion && !spinning;
        // Redrawing is skipped while spinning so that a new wheel version cannot reset the wheel
        // mid-animation. If the VIP tab (1) is selected but the new state has no VIP spins, the
        // selection is cleared before the redraw.
        if (versionChanged) {
            AccountNetwork.WheelState state = getWheelState();
            if (state != null && selectedWheelTab == 1 && state.vipTotal == 0) {
                selectedWheelTab = -1;
            }
            refreshWheel();
        }
        if (spinWindowRoot == null) return;
        // atraso antes de pedir a roda de novo
        if (resultDelay > 0) {
            resultDelay -= d;
            if (resultDelay <= 0 && !spinning) requestWheel();
            updateWheelTimer();
        }
        // Everything below applies only to an active spin.
        if (!spinning) return;
        // Until the result arrives the wheel keeps ticking at the fast constant step, because
        // spinIndex has no target yet.
        if (awaitingSpin) {
            AccountNetwork.SpinResult result = game.accountClient == null ? null
                : game.accountClient.takeSpin();
            spinWaitTime += d;
            if (result != null) {
                awaitingSpin = false;
                // A refused spin stops the wheel at once and shows the server's reason, or a
                // default text when the reason is null.
                if (!result.ok) {
                    spinning = false;
                    showMessage(result.reason == null
                        ? Localizer2.pick(
                            "Não deu para girar.", "Could not spin.") : result.reason);
                    refreshWheel();
                    return;
                }
                spinResult = result;
                // o slot sorteado vira o ponto de desaceleracao
                spinIndex = 24 + Math.floorMod(result.slot - wheelIndex, 12);
            } else if (spinWaitTime > 10) {
                // servidor mudo: devolve o botao em vez de travar pra sempre
                awaitingSpin = false;
                spinning = false;
                showMessage(Localizer2.pick(
                    "O servidor não respondeu. Tente de novo.",
                    "The server did not answer. Try again."));
                return;
            }
        }
        // roleta rodou, pausa, aparece o premio
        if (spinTarget >= 0) {
            // Counts down the 0.6 s pause; when it runs out the spin ends, balances and the wheel
            // refresh, and the prize popup opens if there is one.
            spinTarget -= d;
            if (spinTarget < 0) {
                spinning = false;
                refreshBalanceLabels();
                refreshWheel();
                if (spinResult != null && spinResult.prize != null) {
                    showGiftPopup(spinResult.prize);
                }
            }
            return;
        }
        // animacao da roleta: tick que desacelera conforme chega perto do alvo
        float step = spinIndex < 0 ? 0.045f
            : 0.045f + Math.max(0, 14 - spinIndex) * 0.022f;
        spinTime += d;
        // Checking spinTarget in the loop stops extra ticks in the same frame once the final slot
        // is reached.
        while (spinTime >= step && spinTarget < 0) {
            spinTime -= step;
            wheelIndex = Math.floorMod(wheelIndex + 1, 12);
            positionWheelFocus();
            playSound("sfx_menu_select");
            // The countdown only runs once a target exists. Reaching zero starts the prize pause
            // and plays the gain sound.
            if (spinIndex > 0) {
                spinIndex--;
                if (spinIndex == 0) {
                    spinTarget = 0.6f;
                    playSound("sfx_mp_xp_gain");
                }
            }
        }
    }

    /**
     * Builds a fixed wheel with twelve regular and twelve VIP slots and preset spin counts. Each
     * row is read by buildGifts as kind, amount, item and days.
     */
    private static AccountNetwork.WheelState buildDemoWheel() {
        Object[][] gs = {
            {0, 500, null, 0}, {2, 0, "XCR", 1}, {7, 3, null, 0},
            {3, 0, "2", 2}, {0, 5000, null, 0}, {2, 0, "AUG A3", 2},
            {2, 0, "UMP", 1}, {0, 100, null, 0}, {2, 0, "FIRE AXE", 1},
            {7, 5, null, 0}, {0, 1000, null, 0}, {2, 0, "XCR", 2}
        };
        Object[][] vs = {
            {0, 1500, null, 0}, {2, 0, "AWM CAMO", 2}, {2, 0, "AK47 GOLD", 7},
            {3, 0, "10", 2}, {0, 6000, null, 0}, {2, 0, "DESERT EAGLE GOLD", 3},
            {2, 0, "M4A1 GOLD", 3}, {0, 200, null, 0}, {2, 0, "KATANA GOLD", 7},
            {2, 0, "BARRETT M82A2 CAMO", 2}, {0, 700, null, 0}, {2, 0, "AWM GOLD", 7}
        };
        AccountNetwork.WheelState state = new AccountNetwork.WheelState();
        state.slots = buildGifts(gs);
        // The coin wheel uses the same array as the regular wheel, so both show the same gifts.
        state.coinSlots = state.slots;
        state.vipSlots = buildGifts(vs);
        state.freeLeft = 1; state.freeTotal = 2;
        state.vipLeft = 2; state.vipTotal = 2;
        state.coinPrice = 1000; state.coinTotal = 5; state.coinLeft = 5;
        // 13 h 22 min 10 s, that is 48130 seconds.
        state.secondsToChange = 13 * 3600 + 22 * 60 + 10;
        return state;
    }

    /**
     * Casts each spec row positionally: index 0 is kind, 1 is amount, 2 is item, 3 is days. A row
     * of another shape throws ClassCastException or ArrayIndexOutOfBoundsException.
     */
    private static AccountNetwork.Gift[] buildGifts(Object[][] specs) {
        AccountNetwork.Gift[] gifts = new AccountNetwork.Gift[specs.length];
        for (int i = 0; i < specs.length; i++) {
            AccountNetwork.Gift g = new AccountNetwork.Gift();
            g.kind = (Integer) specs[i][0];
            g.amount = (Integer) specs[i][1];
            g.item = (String) specs[i][2];
            g.days = (Integer) specs[i][3];
            gifts[i] = g;
        }
        return gifts;
    }
    /**
     * Cache of the last ranking received, indexed by rankingSlot: four categories times three
     * platform variants.
     */
    /**
     * Seconds since each cache slot was filled; tickRankings ages every slot each frame.
     */
    private final float[] rankingAge = new float[rankings.length];
    /**
     * Allows only one outstanding ranking request; it is cleared when any ranking arrives or when
     * the platform filter changes.
     */
    private boolean rankRequested;

    /**
     * Maps category and platform to a cache index, with the platform variant 0 for all, 1 for PC
     * and 2 for any other value. Example: category 2 with platform 1 gives 2 * 3 + 2 = 8. Clans
     * (category 3) always use 9.
     */
    private static int rankingSlot(int category, int platform) {
        // clas nao tem plataforma: uma chave so por categoria
        return category * 3 + (category == 3 || platform == -1 ? 0 : platform == 0 ? 1 : 2);
    }

    private String platformSuffix() {
        return platform == 0 ? " - PC"
            : platform == 1 ? Localizer2.pick(" - CELULAR", " - MOBILE")
            : "";
    }

    private int currentRankingSlot() {
        return rankingSlot(category, platform);
    }

    /**
     * Category 0, and any value outside 1 to 3, fall back to the kills title.
     */
    private static String categoryTitle(int category) {
        switch (category) {
            case 1: return Localizer2.pick("NÍVEL", "LEVEL");
            case 2: return Localizer2.pick("TIROS NA CABEÇA", "HEADSHOTS");
            case 3: return Localizer2.pick("CLÃS", "CLANS");
            default: return Localizer2.pick("ABATES", "KILLS");
        }
    }

    /**
     * The x and y arguments become the padding offsets and right and bottom become width and
     * height, so columns are placed by padding inside the parent.
     */
    private Widget addLabel(Widget parent, String name, String text,
                            float x, float right, float y, float bottom, String color) {
        Widget label = parent.addChild(new Widget(makeDescriptor(name, new String[] {
            "type", "Text", "font", "Arial",
            "width", String.valueOf(right), "height", String.valueOf(bottom),
            "paddingX", String.valueOf(x), "paddingY", String.valueOf(y),
            "textAlignX", "Center", "textAlignY", "Middle", "color", color
        })));
        label.text = text;
        label.forceWrap = true;
        return label;
    }

    /**
     * Uses Locale.ROOT so the decimal separator is always a dot. With no deaths it shows the kill
     * count, or "-" when there are none. Example: 10 kills and 4 deaths give "2.50".
     */
    private static String formatRatio(int kills, int deaths) {
        if (deaths <= 0) return kills > 0 ? String.valueOf(kills) : "-";
        return String.format(Locale.ROOT, "%.2f", (float) kills / deaths);
    }

    /**
     * Rebuilds the whole leaderboard under root2 from category, platform and the cached slot.
     * rankList is reset first, so the Top 100 and My position buttons do nothing until rows exist.
     */
    private void buildLeaderboard() {
        rankList = null;
        boolean clanTab = category == 3;
        Widget minhaPosicao = addWidget("Leaderboard/MyRank", root2);
            minhaPosicao.setChildText("Name", clanTab
                ? Localizer2.pick("Posição do meu clã", "My clan's position")
                : Localizer2.pick("Minha posição", "My position"));
        minhaPosicao.setChildText("RankName",
            categoryTitle(category) + (clanTab ? "" : platformSuffix()));
        AccountNetwork.Ranking loaded = rankings[currentRankingSlot()];
            minhaPosicao.setChildText("Rank",
            loaded != null && loaded.myPosition > 0 ? "#" + loaded.myPosition : "-");
        addWidget("Leaderboard/TabLine1", root2);
        Widget listaLb = addWidget("Leaderboard/ListLB", root2);
        // One category tab per ROW_COUNT entry, placed 50 px apart. A click on the current
        // category is ignored to avoid a needless rebuild.
        for (int i = 0; i < ROW_COUNT; i++) {
            final int index = i;
            Widget tab = listaLb.addChild(new Widget(renderer.uiLayout.getElement(
                "Leaderboard/ListLBItem")));
            tab.setOffset(0f, i * 50f);
            tab.setChildText("Title", categoryTitle(i));
            if (i == category) {
                tab.findChild("BG").regionName = "F_EVENT_BUTTON_FOCUS";
                tab.findChild("Title").color = Color.valueOf("ff9000");
            }
            setAction(tab, () -> {
                if (category == index) return;
                category = index;
                refreshTab();
            });
        }
        Widget lista = addWidget("Leaderboard/Content", root2);
        lista.findChild("Country").visible = false;
        lista.findChild("Score").visible = false;
        if (clanTab) {
            lista.setChildText("Name", Localizer2.pick("Clã", "Clan"));
            lista.findChild("Level").visible = false;
            String[] head = {"MMR", Localizer2.pick("V/D", "W/L"),
                Localizer2.pick("Membros", "Members"),
                Localizer2.pick("Abates", "Kills")};
            for (int h = 0; h < head.length; h++) {
                addLabel(lista, "Head" + h, head[h],
                    clanColumnOffsets[h], clanColumnWidths[h], 40f, 25f,
                    h == 0 ? "ffffff" : "ff9000");
            }
        } else {
            lista.setChildText("Name", Localizer2.pick("Nome", "Name"));
            lista.setChildText("Level", Localizer2.pick("Nível", "Level"));
            if (category == 1) {
                lista.findChild("Level").color = Color.WHITE;
            }
            String[] head = {Localizer2.pick("Abates", "Kills"),
                "HS", "K/D"};
            // Maps each column to the category it ranks by. A header is white when it matches the
            // current category and orange otherwise; the K/D column (-1) never matches.
            int[] forCategory = {0, 2, -1};
            for (int h = 0; h < head.length; h++) {
                addLabel(lista, "Head" + h, head[h],
                    rowY[h], STAT_WIDTH, 40f, 25f,
                    forCategory[h] == category ? "ffffff" : "ff9000");
            }
        }
        Widget geral = addWidget("Leaderboard/ButtonGlobal", lista);
            geral.setChildText("Name", Localizer2.pick("Mundo", "World"));
            geral.findChild("BGD").visible = false;
        addWidget("Leaderboard/TabLine2", lista);
        Widget top100 = addWidget("Leaderboard/Top100", lista);
            top100.setChildText("Name", "Top 100");
            // Jumps the list back to the top and cancels any flick momentum.
            setAction(top100, () -> {
                if (rankList != null) {
                    rankList.velocity = 0;
                    rankList.position = 0;
                    rankList.applyPosition();
                }
            });
        Widget myPos = setAction(addWidget("Leaderboard/MyPos", lista),
            this::scrollToMyRank);
            myPos.setChildText("Name", clanTab
                ? Localizer2.pick("Meu clã", "My clan")
                : Localizer2.pick("Eu", "Me"));
        if (!clanTab) {
            // so ranking de jogador tem filtro por plataforma
            Widget platformButton = addWidget("Leaderboard/MyPos", lista);
            platformButton.offsetX = -93;
            boolean filtered = platform != -1;
            platformButton.setChildText("Name", platform == 0 ? "PC"
                : platform == 1 ? Localizer2.pick("Celular", "Mobile")
                : Localizer2.pick("Todos", "All"));
            if (filtered) {
                platformButton.findChild("Name").color = Color.valueOf("ff9000");
                Widget icon = addPlatformIcon(platformButton, platform, 16f);
                if (icon != null) icon.setOffset(6, 8);
            }
            // Cycles through all, PC, mobile and back to all. rankRequested is cleared so the new
            // selection can send its own request even if one is pending.
            setAction(platformButton, () -> {
                platform = platform == -1 ? 0 : platform == 0 ? 1 : -1;
                rankRequested = false;
                refreshTab();
            });
        }
        // The WaitIcon spins in tickRankings while it is visible.
        rowLabel = lista.findChild("WaitIcon");
        Widget listaProp = addWidget("Leaderboard/List", lista);
        // pede o ranking se ainda nao tem ou se ja esta velho
        boolean connected = game.accountClient != null && game.accountClient.loggedIn();
        // Requests when the slot is empty or older than RANKING_STALE_SECONDS, but stale data is
        // still drawn while the new copy loads.
        if (loaded == null || rankingAge[currentRankingSlot()] > RANKING_STALE_SECONDS) requestRanking();
        // The spinner shows only while connected with no data, since without a connection nothing
        // will arrive.
        rowLabel.visible = loaded == null && connected;
        // Without data no scroller is made, and the method returns before any rows are added.
        if (loaded == null) {
            if (!connected) {
                showEmptyMessage(listaProp, Localizer2.pick(
                    "Sem conexão com o servidor.", "No connection to the server."));
            }
            return;
        }
        rankList = new FlickScroller(listaProp, 0);
        if (clanTab) fillClanRanking(listaProp, loaded); else fillSoloRanking(listaProp, loaded);
        rankList.applyPosition();
    }

    private static final float ROW_HEIGHT2 = 40f;
    private static final float RANKING_STALE_SECONDS = 60f;

    // colunas das estatisticas, no cabecalho e na linha
    private static final float[] rowY;
    private static final float STAT_WIDTH = 80f;
    // colunas do ranking de clas, no cabecalho e na linha
    private static final float[] clanColumnOffsets;
    private static final float[] clanColumnWidths;
    private static final float PANEL_WIDTH3 = 206f;
    private static final float AVATAR_OFFSET = 50f;
    private static final String[] RANK_COLORS;
    private FlickScroller listScroller;
    private TextInput searchInput;

    /**
     * Places row number position at y = position * 40 with a 38 px height, leaving a 2 px gap.
     * Rows alternate opacity, the player's own row gets a brown background, and the first three
     * positions use RANK_COLORS. The shown number is 1-based.
     */
    private Widget addRankRow(Widget list, int position, boolean you) {
        Widget row = new Widget(renderer.uiLayout.getElement("Leaderboard/ListItem"));
        list.addChild(row);
        rankList.addChild(row, 0, position * ROW_HEIGHT2, 38f);
        row.findChild("BG").alpha = position % 2 == 0 ? 1f : 0.6f;
        if (you) row.findChild("BG").color = Color.valueOf("7a4300");
        Widget pos = row.findChild("Pos");
        pos.text = String.valueOf(position + 1);
        if (position < 3) pos.color = Color.valueOf(RANK_COLORS[position]);
        row.findChild("Country").visible = false;
        row.findChild("Score").visible = false;
        return row;
    }

    /**
     * The empty notice does not return early; with zero entries the loop simply adds no rows. The
     * player's own row is matched by nick, ignoring case.
     */
    private void fillSoloRanking(Widget list, AccountNetwork.Ranking ranking) {
        if (ranking.top.length == 0) {
            showEmptyMessage(list,
                Localizer2.pick("Ninguém no ranking ainda.", "Nobody ranked yet."));
        }
        for (int i = 0; i < ranking.top.length; i++) {
            AccountNetwork.RankEntry entry = ranking.top[i];
            boolean you = entry.nick.equalsIgnoreCase(GameState.playerName);
            Widget row = addRankRow(list, i, you);
            boolean hasPlatform = entry.platform != -1;
            // a largura do nome desconta os icones de VIP e de plataforma
            float nameRight = 156f
                - (entry.vip ? 22f : 0f) - (hasPlatform ? 20f : 0f);
            Widget nameSlot = row.findChild("Name");
            // The template Name widget is swapped for a copy with the narrower width, so the name
            // wraps before the icons.
            row.children.removeValue(nameSlot, true);
            Widget named = row.addChild(new Widget(nameSlot.data.withWidth(nameRight)));
            named.text = PlayerNameFormatter.formatNameWithClan(entry.nick, entry.clan);
            named.palette = PlayerNameFormatter.RARITY_COLORS;
            named.forceWrap = true;
            if (you) named.color = Color.valueOf("ff9000");
            // Icons start 4 px after the fitted end of the name, measured from the 50 px avatar
            // offset, and each placed icon moves the cursor right.
            float cursor
                = AVATAR_OFFSET + PlayerNameFormatter.fitWidth(renderer.getFont("Arial"),
                named.text, nameRight) + 4f;
            if (entry.vip) {
                Widget vip = row.addChild(new Widget(makeDescriptor("Vip", new String[] {
                    "width", "22", "height", "40", "paddingX", String.valueOf(cursor)
                })));
                addIcon(vip, "MenuUI", GameState.vipIconKey(entry.vipLevel), 20f, 20f);
                cursor += 22f;
            }
            if (hasPlatform) {
                Widget box = row.addChild(new Widget(makeDescriptor("PlatformBox", new String[] {
                    "width", "20", "height", "40", "paddingX", String.valueOf(cursor)
                })));
                addPlatformIcon(box, entry.platform, 18f);
            }
            // The level shown is derived from XP, not sent directly.
            int level = ExperienceConfig.getLevelForXp(entry.xp);
            addRankIcon(renderer, row.findChild("Icon"), level, 30f);
            row.setChildText("Level", String.valueOf(level));
            if (category == 1) row.findChild("Level").color = Color.valueOf("ff9000");
            String[] cols = {
                String.valueOf(entry.kills),
                String.valueOf(entry.headshots),
                formatRatio(entry.kills, entry.deaths)
            };
            int[] forCategory = {0, 2, -1};
            for (int i2 = 0; i2 < cols.length; i2++) {
                addLabel(row, "Stat" + i2, cols[i2],
                    rowY[i2], STAT_WIDTH, 0f, 40f,
                    forCategory[i2] == category ? "ff9000" : "ffffff");
            }
            // linha de outro jogador abre o perfil dele
            if (!you) {
                final String target = entry.nick;
                setAction(row, () -> showPlayerPopup(target, null));
            }
        }
    }

    /**
     * A null clan array is treated as empty. A clan counts as the player's own only when the
     * player has a positive clanId.
     */
    private void fillClanRanking(Widget list, AccountNetwork.Ranking ranking) {
        AccountNetwork.ClanRankEntry[] clans
            = ranking.clans == null ? new AccountNetwork.ClanRankEntry[0]
            : ranking.clans;
        if (clans.length == 0) {
            showEmptyMessage(list,
                Localizer2.pick("Nenhum clã ainda.", "No clans yet."));
        }
        for (int i = 0; i < clans.length; i++) {
            AccountNetwork.ClanRankEntry clan = clans[i];
            boolean mine = GameState.clanId > 0 && clan.id == GameState.clanId;
            Widget row = addRankRow(list, i, mine);
            row.findChild("Icon").visible = false;
            row.findChild("Level").visible = false;
            Widget nameNode = row.findChild("Name");
            row.children.removeValue(nameNode, true);
            // Ends the name before the first stat column, allowing for the avatar offset and a 4
            // px gap.
            float nameRight
                = clanColumnOffsets[0] - AVATAR_OFFSET - 4f;
            Widget name = row.addChild(new Widget(nameNode.data.withWidth(nameRight)));
            name.text = PlayerNameFormatter.formatNameWithClan(clan.name, clan.tag);
            name.palette = PlayerNameFormatter.RARITY_COLORS;
            name.forceWrap = true;
            if (mine) name.color = Color.valueOf("ff9000");
            String[] cols = {
                String.valueOf(clan.mmr), clan.wins + "/" + clan.losses,
                String.valueOf(clan.members), String.valueOf(clan.kills)
            };
            for (int i2 = 0; i2 < cols.length; i2++) {
                addLabel(row, "Stat" + i2, cols[i2],
                    clanColumnOffsets[i2], clanColumnWidths[i2], 0f, 40f,
                    i2 == 0 ? "ff9000" : "ffffff");
            }
        }
    }

    /**
     * Does nothing while a request is pending or when not logged in. Clans always ask with
     * platform -1, matching the single clan slot in rankingSlot.
     */
    private void requestRanking() {
        if (rankRequested || game.accountClient == null || !game.accountClient.loggedIn()) return;
        AccountNetwork.GetRanking get = new AccountNetwork.GetRanking();
        get.category = category;
        get.platform = category == 3 ? -1 : platform;
        game.accountClient.send(get);
        rankRequested = true;
    }

    /**
     * Needs both a built list and cached data. It centres the matching row with position = i * 40
     * - height / 2 + 20; for example row 10 in a 300 px view gives 270. When no row matches, a
     * notice reports the position or that there is none.
     */
    private void scrollToMyRank() {
        AccountNetwork.Ranking ranking = rankings[currentRankingSlot()];
        if (rankList == null || ranking == null) return;
        // procura a linha do jogador (ou do seu cla) e rola ate ela;
        // fora da lista, avisa a posicao
        if (category == 3) {
            AccountNetwork.ClanRankEntry[] clans
                = ranking.clans == null ? new AccountNetwork.ClanRankEntry[0]
                : ranking.clans;
            for (int i = 0; i < clans.length; i++) {
                if (GameState.clanId > 0 && clans[i].id == GameState.clanId) {
                    rankList.velocity = 0;
                    rankList.position = i * ROW_HEIGHT2
                        - rankList.node.height / 2 + ROW_HEIGHT2 / 2;
                    rankList.applyPosition();
                    return;
                }
            }
            game.friendNotices.add(
                Localizer2.pick("RANKING", "RANKING"),
                GameState.clanId <= 0
                    ? Localizer2.pick("Você não está num clã", "You are not in a clan")
                    : ranking.myPosition > 0
                    ? Localizer2.pick("Seu clã está em #" + ranking.myPosition + " (fora do top 100)", "Your clan is #" + ranking.myPosition + " (outside the top 100)")
                    : Localizer2.pick("Seu clã ainda não está no ranking", "Your clan is not ranked yet"),
                Color.valueOf("ff9000"));
            return;
        }
        for (int i = 0; i < ranking.top.length; i++) {
            if (ranking.top[i].nick.equalsIgnoreCase(GameState.playerName)) {
                rankList.velocity = 0;
                rankList.position = i * ROW_HEIGHT2 - rankList.node.height / 2
                    + ROW_HEIGHT2 / 2;
                rankList.applyPosition();
                return;
            }
        }
        game.friendNotices.add(
            Localizer2.pick("RANKING", "RANKING"),
            ranking.myPosition > 0
                ? Localizer2.pick("Você está em #" + ranking.myPosition + " (fora do top 100)", "You are #" + ranking.myPosition + " (outside the top 100)")
                : Localizer2.pick("Você ainda não está no ranking", "You are not ranked yet"),
            Color.valueOf("ff9000"));
    }

    /**
     * Called every frame. It ages the cache, spins the loading icon, advances list momentum, and
     * stores at most one received ranking per call.
     */
    private void tickRankings(float delta) {
        for (int i = 0; i < rankingAge.length; i++) rankingAge[i] += delta;
        // girar o ícone de "carregando"
        if (rowLabel != null && rowLabel.visible) {
            // Turns at 360 degrees per second, with the delta capped at 0.1 s so a long frame
            // cannot jump the icon.
            rowLabel.rotation -= Math.min(delta, 0.1f) * 360f;
        }
        if (rankList != null) rankList.stepMomentum(delta);
        if (game.accountClient == null) return;
        AccountNetwork.Ranking ranking = game.accountClient.takeRanking();
        if (ranking == null) return;
        rankRequested = false;
        // A null top list is replaced with an empty one so the fill and scroll code can read its
        // length.
        if (ranking.top == null) ranking.top = new AccountNetwork.RankEntry[0];
        // The category is clamped to 0 to 3 so a value out of range cannot index past the cache;
        // the slot comes from the ranking's own category and platform, not the current selection.
        int slot = rankingSlot(MathUtils.clamp(ranking.category, 0, 3), ranking.platform);
        boolean firstResult = rankings[slot] == null;
        rankings[slot] = ranking;
        rankingAge[slot] = 0f;
        // ranking novo da aba aberta: redesenha mantendo a rolagem
        // (na primeira vez comeca do topo)
        if (currentTab == MenuTab.RANKING && slot == currentRankingSlot()) {
            // A refresh keeps the current scroll, except for the first data in that slot, which
            // starts from the top.
            float held = rankList != null && !firstResult ? rankList.position : 0f;
            refreshTab();
            if (rankList != null) {
                rankList.position = held;
                rankList.applyPosition();
            }
        }
    }

    // ranking de demonstracao
    private static AccountNetwork.Ranking createDemoRanking() {
        String[] nicks = {
            "Matador99", "Sniper_Mae", "Zezinho", "Viajants", "Carla-BR",
            "Bala_Perdida", "NovatoX", "Rambo_BR", "K1ller", "Pato"
        };
        String[] clanNames = {
            "MAFIA", null, "BR", "MAFIA", null, "KING", null, "BR", null, null
        };
        AccountNetwork.Ranking ranking = new AccountNetwork.Ranking();
        ranking.category = 0;
        ranking.myPosition = 4;
        ranking.top = new AccountNetwork.RankEntry[nicks.length];
        for (int i = 0; i < nicks.length; i++) {
            AccountNetwork.RankEntry entry = new AccountNetwork.RankEntry();
            entry.nick = nicks[i];
            entry.xp = 900000 / (i + 1);
            entry.kills = 5200 / (i + 1) + i * 37;
            entry.deaths = 3000 / (i + 1);
            entry.headshots = entry.kills / 3;
            entry.wins = 300 / (i + 1);
            entry.mvp = 80 / (i + 1);
            entry.vip = i % 3 == 0;
            entry.vipLevel = i % 4;
            // Every third entry, starting at i = 2, has no platform (-1). The others alternate, PC
            // (0) for even i and mobile (1) for odd.
            entry.platform = i % 3 == 2 ? -1 : i % 2 == 0 ? 0 : 1;
            entry.clan = clanNames[i];
            ranking.top[i] = entry;
        }
        return ranking;
    }

    /*
    * Builds the clan section and friends button of the main menu from the shared
    * AccountService.accountClient and PlayerState. It sends clan requests to the account server and
    * lays out most widgets in code. A rebuild of the clan panel saves any typed text, draws the tab
    * bar with notification dots, and then hands off to one builder chosen by clanTab. In the list
    * tab, selectedClanId picks the right-hand pane: a clan id shows that clan, -1 shows the create form,
    * and 0 shows invites. Tab and row clicks change clanTab or selectedClanId and then call refreshTab.
    */

   private float t0;


   // Sample clan ranking with fixed demo entries
   private static AccountNetwork.Ranking sampleClanRanking() {
      // Each row holds a clan name, tag and leader name, in that order; these fill the entry's
      // name, tag and leader fields below.
      String[][] rows = {{"Mafia Brasil", "MAFIA", "Matador99"}, {"Os Reis", "KING", "Carla-BR"},
         {"Brasil Elite", "BR", "Zezinho"}, {"Snipers do Norte", "SNIPE", "Sniper_Mae"},
         {"Novatos", "NOOB", "NovatoX"}};
      AccountNetwork.Ranking ranking = new AccountNetwork.Ranking();
      ranking.category = 3;
      ranking.myPosition = 1;
      // top is set to an empty array rather than left null, so code that walks the player entries
      // finds none.
      ranking.top = new AccountNetwork.RankEntry[0];
      ranking.clans = new AccountNetwork.ClanRankEntry[rows.length];
      for (int n = 0; n < rows.length; n++) {
         AccountNetwork.ClanRankEntry entry = new AccountNetwork.ClanRankEntry();
         entry.id = n + 1;
         entry.name = rows[n][0];
         entry.tag = rows[n][1];
         entry.leader = rows[n][2];
         // The stats fall as the index rises. For n = 0..4, members run 20, 17, 14, 11, 8; kills
         // run 12000, 6000, 4000, 3000, 2400 (integer division); mmr drops by 45 from 1180 to
         // 1000; wins run 14, 11, 8, 5, 2; losses run 3 to 7.
         entry.members = 20 - n * 3;
         entry.kills = 12000 / (n + 1);
         entry.mmr = 1180 - n * 45;
         entry.wins = 14 - n * 3;
         entry.losses = 3 + n;
         ranking.clans[n] = entry;
      }
      return ranking;
   }
    /**
    * Friends version last recorded by refreshFriends, or 0 when there was no client; it starts at
    * -1.
    */

   private static final float ROW_HEIGHT5 = 60;
   private static final float CLAN_BUTTON_HEIGHT = 44;
   private static final float CLAN_COLUMN_WIDTH = 161;
   private static final int CLAN_PAGE_SIZE = 5;
   private TextInput clanNameField, clanTagField, searchField, introField;

   private AccountNetwork.Friend[] friends() {
      // With no client this returns an empty array, so the loop in refreshFriends still runs and
      // finds no friends.
      return game.accountClient == null ? new AccountNetwork.Friend[0] : game.accountClient.friends;
   }
   private void refreshFriends() {
      // The version is stored before the null-button return, so it is still recorded when the
      // button does not exist yet.
      friendsVersion = game.accountClient == null ? 0 : game.accountClient.friendsVersion;
      if (friendsButton == null) return;
      int online = 0, requests = 0;
      for (AccountNetwork.Friend f : friends()) {
         if (f.online) online++;
         // Friends in state 1 are counted as requests; only online friends are counted for the
         // label.
         if (f.state == 1) requests++;
      }
      // The online count is added only when above zero. For example, three online friends give
      // "FRIENDS (3)" and none give "FRIENDS".
      friendsButton.setChildText("Text", Localizer2.pick("AMIGOS", "FRIENDS") + (online > 0 ? " (" + online + ")" : ""));
      // The dot shows for any state-1 friend or any unread total above zero. Without a client,
      // only the request count matters.
      boolean unread = requests > 0 || game.accountClient != null && game.accountClient.unreadTotal() > 0;
      friendsButton.findChild("Notification").visible = unread;
   }
    /**
    * Last clanStateHash value recorded by refreshClanTitle; it starts at Integer.MIN_VALUE.
    */

   /**
    * These indices match the order of tabNames and tabLabels in rebuildClanPanel, which uses
    * clanTab to index them.
    */
   private static final int TAB_LIST = 0, TAB_MY_CLAN = 1, TAB_CHEST = 2, TAB_WAR = 3;
   /**
    * Same value that selectedClanId takes to mean the create form.
    */
   private static final int SELECT_CREATE = -1;
   /**
    * Vertical step between clan list rows, so row n sits at n * 62; each row is 60 high.
    */
   private static final float ROW_SPACING = 62;
   private static final float MEMBER_ROW_HEIGHT = 38;
   private static final float REQUEST_ROW_HEIGHT = 42;
   private static final String ORANGE_HEX = "ff9000";
   private static final String GREY_HEX = "9B9B9B";
   private static final String GREEN_HEX = "41ec1a";

   /**
    * Returns the vice flag of the member whose id equals getPlayerId(). It returns false for a
    * null clan, null members, or a player who is not listed.
    */
   private boolean isViceLeader(AccountNetwork.ClanInfo c) {
      if (c == null || c.members == null) return false;
      for (AccountNetwork.ClanMember m : c.members)
         if (m.id == getPlayerId()) return m.vice;
      return false;
   }
   private int clanStateHash() {
      // Packs the clan id, invite count and role flags into one int. For example, clanId 5, 2
      // invites, leader and not vice give 155 + 6 + 1 = 162.
      return GameState.clanId * 31 + GameState.clanInvites * 3 + (GameState.clanLeader ? 1 : 0) + (GameState.clanVice ? 7 : 0);
   }
   private void refreshClanTitle() {
      lastClanStateHash = clanStateHash();
      if (clanButton == null) return;
      // The tag is added in brackets only while the player is in a clan and the tag is not empty.
      clanButton.setChildText("Text", Texts.translate("TXT_CLAN") + (GameState.clanId != 0 && !GameState.clanTag.isEmpty() ? " [" + GameState.clanTag + "]" : ""));
      // The dot shows only for a player with no clan who has pending invites.
      clanButton.findChild("Notification").visible = GameState.clanId == 0 && GameState.clanInvites > 0;
   }

   private void openClanTab() {
      // The login check is skipped while MainGame.isBusy() is true. Otherwise a missing or
      // logged-out client shows the failure and stops here.
      if (!MainGame.isBusy() && (game.accountClient == null || !game.accountClient.loggedIn())) {
         showConnectFailure();
         return;
      }
      // Opens My clan when the player already belongs to a clan, and the list otherwise. Resetting
      // selectedClanId clears any selection.
      clanTab = GameState.clanId != 0 ? TAB_MY_CLAN : 0;
      selectedClanId = 0;
      // If the clan tab is already showing, it is refreshed in place rather than opened again.
      if (currentTab == MenuTab.CLAN) refreshTab();
      else showTab(MenuTab.CLAN);
      // The clan fetch and an empty-query search go out only when logged in, so the tab can still
      // open while busy and offline.
      if (game.accountClient != null && game.accountClient.loggedIn()) {
         game.accountClient.send(new AccountNetwork.GetClan());
         searchClans("");
      }
   }
   private void searchClans(String query) {
      // Does nothing when offline; unlike sendClanAction, it shows no failure message.
      if (game.accountClient == null || !game.accountClient.loggedIn()) return;
      AccountNetwork.SearchClans s = new AccountNetwork.SearchClans();
      s.query = query;
      game.accountClient.send(s);
   }
   /**
    * The action code and ids are sent unchanged. The confirm sound plays only after a send, not on
    * the offline path.
    */
   private void sendClanAction(int action, int clanId, int accountId) {
      if (game.accountClient == null || !game.accountClient.loggedIn()) {
         showConnectFailure();
         return;
      }
      AccountNetwork.ClanAction a = new AccountNetwork.ClanAction();
      a.action = action;
      a.clanId = clanId;
      a.accountId = accountId;
      game.accountClient.send(a);
      playSound("sfx_menu_confirm");
   }


   private Widget addAlignedText(Widget parent, String name, String text, float x, float y, float w, float h,
                                 String font, String color, String alignX, float wrapScale) {
      // paddingX and paddingY place the text inside its parent. The text is always centred
      // vertically, and its horizontal alignment comes from alignX.
      Widget node = parent.addChild(new Widget(makeDescriptor(name, new String[]{"type", "Text",
         "font", font, "color", color, "width", String.valueOf(w), "height", String.valueOf(h),
         "paddingX", String.valueOf(x), "paddingY", String.valueOf(y), "textAlignY", "Middle",
         "textAlignX", alignX})));
      node.text = text;
      node.fontScale = wrapScale;
      return node;
   }
   private Widget addTextLabel(Widget parent, String name, String text, float x, float y, float w, float h,
                               String color, float wrapScale) {
      // Unlike addAlignedText, this always uses Arial, aligns top-left, and sets fitToBox so long
      // text fits the box.
      Widget node = parent.addChild(new Widget(makeDescriptor(name, new String[]{"type", "Text", "font", "Arial",
         "color", color, "width", String.valueOf(w), "height", String.valueOf(h),
         "paddingX", String.valueOf(x), "paddingY", String.valueOf(y), "textAlignY", "Top", "textAlignX", "Left"})));
      node.text = text;
      node.fontScale = wrapScale;
      node.fitToBox = true;
      return node;
   }
   private TextInput addInputField(Widget parent, float x, float y, float width, String text,
                                   int maxLength, String characters, String placeholder) {
      // Copies the layout's input element at the given width and a fixed height of 34, then
      // positions it at x, y.
      Widget node = parent.addChild(new Widget(renderer.uiLayout.getElement("AddFriend/InputEdit").withSize(width, 34)));
      node.setOffset(x, y);
      // Moves the inner text 3 units down inside the 34-high box.
      node.findChild("Text").offsetY = 3;
      // The limits below are set on the returned TextInput, so each caller chooses its own length,
      // character set and placeholder.
      TextInput input = this.addTextInput(node, text);
      input.maxLength = maxLength;
      input.allowedChars = characters;
      input.placeholder = placeholder;
      return input;
   }
   private Widget addButton(Widget parent, String name, String frame, String text, float x, float y, float w, float h, Runnable action) {
      Widget button = parent.addChild(new Widget(makeDescriptor(name, new String[]{"type", "Sprite", "sprite", "MenuUI", "frame",
         frame, "width", String.valueOf(w), "height", String.valueOf(h), "opacityHover", "70", "stretch", "true"})));
      button.setOffset(x, y);
      Widget label = button.addChild(new Widget(makeDescriptor("Text", new String[]{"type", "Text", "font", "ArialBold", "color", "ffffff",
         "width", String.valueOf(w), "height", String.valueOf(h - 2), "textAlignX", "Center", "textAlignY", "Middle"})));
      label.text = text;
      glyphLayout.setText(renderer.getFont("ArialBold"), text);
      // Scales the label to fit the button, keeping 12 units of margin and never going above 0.9.
      // For example, w = 210 and a text width of 300 give 198 / 300 = 0.66. Math.max(1, ...)
      // avoids dividing by zero for empty text.
      label.fontScale = Math.min(0.9f, (w - 12) / Math.max(1, glyphLayout.width));
      // With a null action the button is returned without a click handler.
      return action == null ? button : setAction(button, action);
   }
   private void addBadge(Widget parent, String tag, float x, float y, float size) {
      // Draws a translucent square of the given size at x, y, with a 3-high strip along its top
      // edge and the tag centred inside.
      Widget badge = parent.addChild(new Widget(makeDescriptor("Badge", new String[]{"type", "Rect", "color", "000000",
         "opacity", "70", "width", String.valueOf(size), "height", String.valueOf(size), "paddingX", String.valueOf(x), "paddingY", String.valueOf(y)})));
      badge.addChild(new Widget(makeDescriptor("Edge", new String[]{"type", "Rect", "color", "ff9000", "width", String.valueOf(size), "height", "3"})));
      Widget text = addAlignedText(badge, "Tag", tag, 0, 0, size, size, "ArialBold", "ff9000", "Center", 1);
      glyphLayout.setText(renderer.getFont("ArialBold"), tag);
      // The tag grows with badge size but must fit within size - 8. For size 50 and a tag 60 wide:
      // min(1.25, 42 / 60) = 0.7.
      text.fontScale = Math.min(size / 40, (size - 8) / Math.max(1, glyphLayout.width));
   }
   private void addEventTitle(Widget parent, String title, float y, float width) {
      // Event header taken from the layout at a fixed height of 35. Its title is scaled to 0.75
      // and moved down 6.
      Widget header = parent.addChild(new Widget(renderer.uiLayout.getElement("Clan/EventTitle").withSize(width, 35)));
      header.setOffset(0, y);
      header.setChildText("Title", title);
      header.findChild("Title").fontScale = 0.75f;
      header.findChild("Title").offsetY = 6;
   }
   private void addHeader(Widget parent, String title, float y, float width) {
      // A dark 28-high bar at y, with the title inset 10 units on each side.
      Widget header = parent.addChild(new Widget(makeDescriptor("Header", new String[]{"type", "Rect", "color", "000000",
         "opacity", "85", "width", String.valueOf(width), "height", "28", "paddingY", String.valueOf(y)})));
      addAlignedText(header, "Text", title, 10, 0, width - 20, 28, "Arial", "ff9000", "Left", 0.85f);
   }

   private int getPlayerId() {
      // Returns -1 when there is no client or no profile yet.
      return game.accountClient != null && game.accountClient.profile != null ? game.accountClient.profile.id : -1;
   }
   private static String textOf(TextInput input) { return input == null ? "" : input.getText(); }

   private void rebuildClanPanel() {
      // The typed text is read before the fields are nulled and rebuilt, so the search, create and
      // intro inputs keep their contents across rebuilds.
      String createName = textOf(clanNameField), createTag = textOf(clanTagField);
      String search = textOf(searchField), intro = textOf(introField);
      introField = null; searchField = null; clanTagField = null; clanNameField = null;
      // Scroller references are cleared; of the builders here, only the search panel creates
      // clanListScroller again.
      clanPaneScroller = null; clanListScroller = null;
      Widget tabs = addWidget("Clan/TitleBar", root2);

      String[] tabNames = {"Clan/CaptionClan", "Clan/CaptionMyClan", "Clan/CaptionClanChest", "Clan/CaptionLeaderboard"};
      String[] tabLabels = {Texts.translate("TXT_CLAN"), Localizer2.pick("MEU CLÃ", "MY CLAN"),
         Localizer2.pick("CAIXA DO CLÃ", "CLAN CHEST"), Localizer2.pick("GUERRA", "WAR")};
      // The player counts as a manager when the loaded clan has a non-zero id and the player is
      // its leader or a vice.
      boolean manager = clanInfo != null && clanInfo.id != 0 && (clanInfo.leaderId == getPlayerId() || isViceLeader(clanInfo));
      AccountNetwork.ClanWarState war = getClanWarState();
      // One dot per tab, in tab order. Invites apply only without a clan, join requests only for
      // managers, the chest never gets a dot, and war shows one while it is searching.
      boolean[] notifications = {GameState.clanId == 0 && GameState.clanInvites > 0, manager && clanInfo.requests != null && clanInfo.requests.length > 0,
         false, war != null && war.searching};
      float x = 0;
      GlyphLayout layout = new GlyphLayout();
      for (int n = 0; n < tabNames.length; n++) {
         layout.setText(renderer.getFont("Roboto"), tabLabels[n]);
         // Each tab is at least 150 wide, or the text width plus 40 if that is larger. Tabs are
         // laid out left to right with a 5-unit gap.
         float w = Math.max(150, layout.width + 40);
         final int index = n;
         Widget tab = setAction(tabs.addChild(new Widget(renderer.uiLayout.getElement(tabNames[n]).withWidth(w))), () -> {
            // Clicking the tab that is already active does nothing, so it plays no sound and sends
            // no request.
            if (clanTab == index) return;
            clanTab = index;
            selectedClanId = 0;
            playSound("sfx_menu_confirm");
            // Switching to the war tab also asks the server for war data, but only when logged in.
            if (index == TAB_WAR && game.accountClient != null && game.accountClient.loggedIn())
               game.accountClient.war(10, 0, 0);
            refreshTab();
         });
         tab.setOffset(x, 0);
         tab.setChildText("Text", tabLabels[n]);
         // The layout's own background is hidden and replaced by a stretched sprite whose frame
         // shows whether this tab is the selected one.
         tab.findChild("BG").visible = false;
         Widget selectedBg = tab.addChild(new Widget(makeDescriptor("WideBG", new String[]{"type", "Sprite", "sprite", "Dialog",
            "frame", n == clanTab ? "F_QUESTBUTTON_ACTIVE" : "F_QUESTBUTTON_DEACTIVE", "width", String.valueOf(w),
            "height", "50", "stretch", "true"})));
         // move the tab background behind the other children
         tab.children.removeValue(selectedBg, true);
         // The new background was appended last; moving it to index 0 makes it draw first, behind
         // the text and notification dot.
         tab.children.insert(0, selectedBg);
         tab.findChild("Notification").visible = notifications[n];
         x += w + 5;
      }
      addWidget("Clan/TabLine", tabs);

      Widget content = addWidget("Clan/Content", root2);
      // With no clan info yet, only a loading or offline message is shown. This return keeps the
      // builders below from reading fields of a null clanInfo.
      if (clanInfo == null) {
         showEmptyMessage(content, game.accountClient != null && game.accountClient.loggedIn()
            ? Localizer2.pick("Carregando o clã...", "Loading the clan...") : Localizer2.pick("Sem conexão com o servidor.", "No connection to the server."));
         return;
      }
      if (clanTab == TAB_LIST) buildSearchPanel(content, createName, createTag, search);
      else if (clanTab == TAB_MY_CLAN) buildMyClan(content, intro);
      else if (clanTab == TAB_WAR) buildClanWarPanel(content);
      else buildChestPanel(content);
   }

   private void buildSearchPanel(Widget panel, String createName, String createTag, String search) {
      AccountNetwork.ClanInfo me = clanInfo;
      searchField = addInputField(panel, 0, 0, 215, search, 20, " ", Localizer2.pick("nome ou tag do clã", "clan name or tag"));
      // Both pressing Enter and clicking the button search with the field's current text.
      searchField.enterAction = () -> searchClans(searchField.getText());
      Widget searchAction = setAction(addWidget("Clan/SearchClanButton", panel), () -> searchClans(searchField.getText()));
      searchAction.setOffset(220, 0);
      searchAction.setChildText("Title", Localizer2.pick("BUSCAR", "SEARCH"));

      boolean canCreate = GameState.clanId == 0;
      // The list is 40 units taller (298 instead of 258) when the create section below it is not
      // shown.
      Widget listClan = panel.addChild(new Widget(renderer.uiLayout.getElement("Clan/ListClan").withSize(320, canCreate ? 258 : 298)));
      clanListScroller = new FlickScroller(listClan, 0);
      // A null clanEntries means results have not arrived and shows Loading; an empty array shows
      // No clan found.
      AccountNetwork.ClanEntry[] list = clanEntries == null ? new AccountNetwork.ClanEntry[0] : clanEntries;
      if (list.length == 0) showEmptyMessage(listClan, clanEntries == null
         ? Localizer2.pick("Carregando...", "Loading...") : Localizer2.pick("Nenhum clã encontrado.", "No clan found."));
      Set<Integer> pending = new HashSet<>();
      // Ids of clans the player has already asked to join; they mark rows and choose the join or
      // cancel button.
      if (me.requested != null) for (int id : me.requested) pending.add(id);

      AccountNetwork.ClanEntry selected = null;
      for (int n = 0; n < list.length; n++) {
         AccountNetwork.ClanEntry entry = list[n];
         // A row is selected when its id equals selectedClanId.
         boolean chosen = entry.id == selectedClanId;
         if (chosen) selected = entry;
         Widget row = new Widget(renderer.uiLayout.getElement("Clan/ListClanItem"));
         listClan.addChild(row);
         clanListScroller.addChild(row, 0, n * ROW_SPACING, 60);
         // The selected row uses alpha 2.2, and the other rows alternate between 1 (even) and 0.7
         // (odd).
         row.findChild("BG").alpha = chosen ? 2.2f : n % 2 == 0 ? 1 : 0.7f;
         if (chosen) row.addChild(new Widget(makeDescriptor("Selected", new String[]{"type", "Rect", "color", "ff9000", "width", "4", "height", "60"})));

         addBadge(row, entry.tag, 7, 5, 50);
         resizeButton(row, "Name", 160).forceWrap = true;
         row.setChildText("Name", entry.name);
         resizeButton(row, "Master", 220).forceWrap = true;
         boolean requested = pending.contains(entry.id);
         row.setChildText("Master", requested ? Localizer2.pick("Pedido enviado", "Request sent")
            : Localizer2.pick("Líder: ", "Leader: ") + entry.leader);
         if (requested) row.findChild("Master").color = Color.valueOf(ORANGE_HEX);
         row.setChildText("Member", entry.members + "/" + me.maxMembers);
         if (entry.id == GameState.clanId) row.findChild("Name").color = Color.valueOf(GREEN_HEX);
         int clanId = entry.id;
         setAction(row, () -> {
            // Clicking the selected row clears the selection; clicking another row selects it.
            selectedClanId = selectedClanId == clanId ? 0 : clanId;
            refreshTab();
         });
      }
      // Called once after all rows are registered, so the scroller positions the full list.
      clanListScroller.applyPosition();

      if (canCreate) {
         addAlignedText(panel, "CreateHint", Localizer2.pick("Não achou o seu? Crie um:", "Can't find yours? Create one:"),
            0, 311, 215, 34, "Arial", GREY_HEX, "Left", 0.8f);
         Widget create = setAction(addWidget("Clan/CreateClanButton", panel),
            () -> {selectedClanId = SELECT_CREATE; refreshTab();});
         create.setChildText("Title", Texts.translate("TXT_CREATE"));
      }

      Widget right = addWidget("Clan/RightContent", panel);
      // The create form needs both -1 and no current clan; otherwise a selected clan shows its
      // details, and with neither the invites pane is shown.
      if (selectedClanId == SELECT_CREATE && canCreate) buildCreateClan(right, createName, createTag);
      else if (selected != null) buildClanInfo(right, selected, pending.contains(selected.id));
      else buildInvitesTab(right);
   }

   private void buildClanInfo(Widget panel, AccountNetwork.ClanEntry entry, boolean pending) {
      AccountNetwork.ClanInfo me = clanInfo;
      Widget bigInfo = addWidget("Clan/Info", panel);
      bigInfo.findChild("Icon").visible = false;
      addBadge(bigInfo, entry.tag, 0, 0, 80);
      resizeButton(bigInfo, "Name", 330).forceWrap = true;
      bigInfo.setChildText("Name", "[" + entry.tag + "] " + entry.name);
      bigInfo.setChildText("Master", Localizer2.pick("Líder:", "Leader:"));
      bigInfo.setChildText("MasterName", entry.leader);
      bigInfo.findChild("MasterName").offsetX = -20;
      bigInfo.setChildText("Member", Texts.format("TXT_CLAN_MEMBER",
         entry.members, me.maxMembers));
      resizeButton(bigInfo, "Member", 140);
      bigInfo.findChild("Intro").visible = false;

      boolean mine = entry.id == GameState.clanId;
      boolean full = entry.members >= me.maxMembers;
      // Checks run in a fixed order: own clan, already in another clan, pending request, full,
      // open. The first match wins, so a pending request on a full clan shows the pending text.
      String status = mine ? Localizer2.pick("Este é o seu clã.", "This is your clan.")
         : GameState.clanId != 0 ? Localizer2.pick("Você já está em um clã. Saia dele para entrar em outro.",
         "You are already in a clan. Leave it to join another.")
         : pending ? Localizer2.pick("Pedido enviado: espere o líder aceitar.", "Request sent: wait for the leader to accept.")
         : full ? Localizer2.pick("Este clã está cheio.", "This clan is full.")
         : Localizer2.pick("Peça para entrar: o líder aceita ou recusa.", "Ask to join: the leader accepts or declines.");
      Widget description = panel.addChild(new Widget(makeDescriptor("About", new String[]{"type", "Rect", "color", "000000",
         "opacity", "30", "width", "535", "height", "150", "paddingY", "100"})));
      addHeader(description, Localizer2.pick("SOBRE O CLÃ", "ABOUT THE CLAN"), 0, 535);
      addTextLabel(description, "Text", Localizer2.pick(
         "Membros: " + entry.members + " de " + me.maxMembers + "\nNível para entrar: " + me.joinLevel + "\nA tag [" + entry.tag + "] aparece antes do nome dos membros nas partidas e nas salas.",
         "Members: " + entry.members + " of " + me.maxMembers + "\nLevel to join: " + me.joinLevel + "\nThe tag [" + entry.tag + "] shows before the members' names in matches and rooms."),
         12, 36, 511, 80, "ffffff", 0.85f);
      addAlignedText(description, "Status", status, 12, 116, 511, 28, "Arial",
         pending ? ORANGE_HEX : mine ? GREEN_HEX : GREY_HEX, "Left", 0.85f);

      // The button needs the player to have no clan. It also needs the clan to have room or a
      // request to be pending, so a pending request can still be cancelled on a full clan.
      if (GameState.clanId == 0 && (!full || pending)) {
         int clanId = entry.id;
         addButton(panel, "Join", pending ? "F_BUTTON_RED" : "F_BUTTON_GREEN",
            pending ? Localizer2.pick("CANCELAR PEDIDO", "CANCEL REQUEST") : Localizer2.pick("PEDIR PARA ENTRAR", "ASK TO JOIN"),
            325, panel.data.height - 44, 210, 44, () -> sendClanAction(pending ? 1 : 0, clanId, 0));
      }
   }

    /*
    * Builds the clan pages of a menu screen: a list of pending clan invites, a create-clan form, and
    * a my-clan page with members, an XP bonus line and a management panel. Each builder reads the
    * clanInfo field and adds widgets to the content widget passed in. Text inputs and scrollers are
    * kept in fields. Buttons either call sendClanAction with a numeric code plus a clan id or member
    * id, or change clanSection or clanPage and call refreshTab to rebuild the page. Scrolling lists
    * follow a fixed order: create a FlickScroller, add each row with its y offset, then call finish.
    * Clan war requests go through sendWarAction, which first checks that the account client is logged
    * in.
    */

    /**
    * Menu screen whose clan pages are drawn by the builders below into a content widget supplied by
    * the caller.
    */

    /** Main menu tabs. */

	private static final int MAIN_AREA_COUNT = 4;
	private Widget animatedWidget;
	private float animationTime;
	private static final int ANIMATION_STEP = 1;

	private static final class Pulse {
		Widget target;
		float time;
		float duration;
		float scale = 1.5F;
	}
    /**
	 * Scroller over the member list on the my-clan page, created again on every buildMyClan call
	 * that reaches the member list.
	 */

    /**
	 * Shared by the invites list and the join-requests list, so each build replaces it and only
	 * the most recently built list is held here.
	 */

    /**
	 * Set to 0 by the Find button before refreshTab, so the rebuild shows the first clan section.
	 */

    /**
	 * Set to 0 by the create form's Back button before refreshTab.
	 */


	private static final class ItemCard {
		String id;
		String title;
		String subtitle;
		String icon;
		ItemInfo item;
	}

	/** The INVITES tab of the clan section: pending invites with join/decline buttons. */
	private void buildInvitesTab(Widget content) {
		AccountNetwork.ClanInfo info = this.clanInfo;
		// Null invites count as zero. For example, three invites give the tab text "INVITES (3)",
		// while zero invites add no count.
		int inviteCount = info.invites == null ? 0 : info.invites.length;
		Widget tab = content.addChild(new Widget(renderer.uiLayout.getElement("Clan/ContentTab").withWidth(200.0F)));
		// Both default backgrounds are hidden because the wide sprite added next takes their
		// place.
		tab.findChild("BGD").visible = false;
		tab.findChild("BG").visible = false;
		Widget wideBg = tab.addChild(new Widget(makeDescriptor("WideBG",
				new String[]{"type", "Sprite", "sprite", "Dialog", "frame", "F_LEADERBOARD_WORLD_ACTIVE", "width",
						"200", "height", "32", "stretch", "true"})));
		// Draw the wide backdrop behind the tab's other children.
		tab.children.removeValue(wideBg, true);
		// addChild appended wideBg last, so it is removed first. removeValue with true compares by
		// identity, so only this instance moves.
		tab.children.insert(0, wideBg);
		tab.setChildText("Text", Localizer2.pick("CONVITES", "INVITES") + (inviteCount > 0 ? " (" + inviteCount + ")" : ""));
		addWidget("Clan/TabLine1", content);
		// With no invites the method returns before creating listScroller, so that field keeps the
		// scroller from an earlier build. The text depends on PlayerState.clanListSize: nonzero
		// shows only the pick-a-clan hint, zero shows the no-invites text with info.joinLevel.
		if (inviteCount == 0) {
			addAlignedText(content, "NoInvites",
					GameState.clanId != 0
							? Localizer2.pick("Escolha um cl\u00e3 na lista para ver as informa\u00e7\u00f5es.",
							"Pick a clan from the list to see its details.")
							: Localizer2.pick("Nenhum convite por enquanto.\nEscolha um cl\u00e3 na lista para ver as informa\u00e7\u00f5es e pedir para entrar (n\u00edvel "
							+ info.joinLevel + "), ou crie o seu.",
							"No invites for now.\nPick a clan from the list to see its details and ask to join (level "
									+ info.joinLevel + "), or create yours."), 40.0F, 90.0F, 455.0F, 120.0F, "Arial", "9B9B9B", "Center",
					0.9F).fitToBox = true;
			return;
		}
		// paddingY 42 places the list below the tab line.
		Widget list = content.addChild(new Widget(makeDescriptor("InviteList", new String[]{"width", "535", "height", "300", "paddingY", "42"})));
		clanPaneScroller = new FlickScroller(list, 0.0F);
		for (int index = 0; index < inviteCount; index++) {
			AccountNetwork.ClanEntry entry = info.invites[index];
			Widget row = list.addChild(new Widget(makeDescriptor("Invite" + index,
					new String[]{"type", "Rect", "color", "000000", "opacity", index % 2 == 0 ? "45" : "30", "width",
							"535", "height", String.valueOf(40.0F)})));
			// Rows are 40 high on a 42 stride, leaving a 2 px gap. For example, row 3 starts at y
			// 126.
			clanPaneScroller.addChild(row, 0.0F, index * 42.0F, 40.0F);
			addBadge(row, entry.tag, 4.0F, 3.0F, 34.0F);
			addAlignedText(row, "Name", entry.name, 46.0F, 0.0F, 220.0F, 40.0F, "ArialBold", "ffffff", "Left", 0.85F).forceWrap = true;
			addAlignedText(row, "Info", entry.members + "/" + info.maxMembers + Localizer2.pick("  -  l\u00edder ", "  -  leader ") + entry.leader,
					46.0F, 22.0F, 300.0F, 18.0F, "Arial", "9B9B9B", "Left", 0.7F).forceWrap = true;
			// Copied into a local so both button lambdas capture this row's clan id, not a
			// changing value.
			int id = entry.id;
			// Join and decline pass the clan id as the second argument and 0 as the third, with
			// codes 2 and 3.
			addTextButton(row, "F_BUTTON_GREEN", Localizer2.pick("ENTRAR", "JOIN"), 375.0F, () -> sendClanAction(2, id, 0));
			addTextButton(row, "F_BUTTON_RED", Localizer2.pick("RECUSAR", "DECLINE"), 455.0F, () -> sendClanAction(3, id, 0));
		}
		// Called once, after every row has been added.
		clanPaneScroller.applyPosition();
	}

	/** The create-clan form: name and tag fields, the rules and the pay buttons. */
	private void buildCreateClan(Widget content, String name, String tag) {
		AccountNetwork.ClanInfo info = this.clanInfo;
		addEventTitle(content, Texts.translate("TXT_CREATE_CLAN"), 0.0F, 535.0F);
		addAlignedText(content, "NameLabel", Localizer2.pick("Nome do cl\u00e3", "Clan name"), 0.0F, 44.0F, 300.0F, 22.0F, "Arial", "9B9B9B", "Left",
				0.85F);
		// The name and tag arguments prefill the two inputs. The stored fields let createClan read
		// what the player typed.
		clanNameField = addInputField(content, 0.0F, 68.0F, 330.0F, name, 20, " ", Localizer2.pick("nome do cl\u00e3", "clan name"));
		addAlignedText(content, "TagLabel", Localizer2.pick("Tag (2 a 5)", "Tag (2 to 5)"), 345.0F, 44.0F, 190.0F, 22.0F, "Arial", "9B9B9B", "Left",
				0.85F);
		clanTagField = addInputField(content, 345.0F, 68.0F, 120.0F, tag, 5, "", "TAG");
		// Each part appears only when its price is positive. For example, createCoins 500 and
		// createCash 10 give formatCoins(500) + " coins or 10 cash". With coins only, " or " and
		// the cash part are left out.
		String cost = (info.createCoins > 0 ? formatCoins(info.createCoins) + Localizer2.pick(" moedas", " coins") : "")
				+ (info.createCoins > 0 && info.createCash > 0 ? Localizer2.pick(" ou ", " or ") : "")
				+ (info.createCash > 0 ? info.createCash + Localizer2.pick(" de dinheiro", " cash") : "");
		addAlignedText(content, "Rule",
				Localizer2.pick("Precisa do n\u00edvel " + info.createLevel + ". Custa " + cost + ".",
						"Needs level " + info.createLevel + ". Costs " + cost + "."), 0.0F, 116.0F, 535.0F, 24.0F, "Arial",
				"ff9000", "Left", 0.85F);
		addTextLabel(content, "About",
				Localizer2.pick("Voc\u00ea vira o l\u00edder: convida, aceita pedidos e pode passar a lideran\u00e7a. A tag aparece antes do nome de todos os membros nas partidas e nas salas.",
						"You become the leader: you invite, accept requests and can hand over the leadership. The tag shows before every member's name in matches and rooms."),
				0.0F, 144.0F, 535.0F, 60.0F, "9B9B9B", 0.8F);
		// buttonX moves by 185 (175 width plus a 10 gap) only when the coins button is shown, so a
		// lone cash button sits at x 0.
		float buttonX = 0.0F;
		if (info.createCoins > 0) {
			addButton(content, "CreateCoins", "F_BUTTON_GREEN", Localizer2.pick("CRIAR (MOEDAS)", "CREATE (COINS)"), buttonX, 216.0F, 175.0F, 44.0F,
					() -> createClan(false));
			buttonX += 185.0F;
		}
		if (info.createCash > 0) {
			addButton(content, "CreateCash", "F_BUTTON_ORANGE", Localizer2.pick("CRIAR (DINHEIRO)", "CREATE (CASH)"), buttonX, 216.0F, 175.0F, 44.0F,
					() -> createClan(true));
		}
		// Back resets clanPage and rebuilds, leaving the form.
		Widget back = setAction(addWidget("ShopWeaponUpgradeInfo/Back", content), () -> {
			selectedClanId = 0;
			refreshTab();
		});
		back.setOffset(430.0F, 4.0F);
		back.setChildText("Text", Texts.translate("TXT_BACK"));
	}

	/** The MY CLAN page: clan info, member list, XP boost and the leader/vice management panel. */
	private void buildMyClan(Widget content, String inviteText) {
		AccountNetwork.ClanInfo info = this.clanInfo;
		// A clan id of 0 is handled as "not in a clan": the page shows a hint and a Find button,
		// then returns.
		if (info.id == 0) {
			addAlignedText(content, "NoClan",
					Localizer2.pick("Voc\u00ea ainda n\u00e3o est\u00e1 em um cl\u00e3.\nProcure um na aba CL\u00c3 ou crie o seu.",
							"You are not in a clan yet.\nFind one in the CLAN tab or create yours."), 0.0F, 110.0F, 865.0F,
					60.0F, "Roboto", "ffffff", "Center", 0.8F).fitToBox = true;
			Widget find = addButton(content, "Find", "F_BTN_SMALL", Localizer2.pick("PROCURAR CL\u00c3", "FIND A CLAN"), 352.0F, 190.0F, 160.0F,
					40.0F, () -> {
						clanTab = 0;
						refreshTab();
					});
			// Math.min only lowers the label's scale to 0.85 and never enlarges it.
			find.findChild("Text").fontScale = Math.min(find.findChild("Text").fontScale, 0.85F);
			return;
		}
		// Leadership is decided by comparing leaderId with the player's own account id. Vice
		// status comes from isClanVice.
		boolean leader = info.leaderId == getPlayerId();
		boolean vice = isViceLeader(info);
		int memberCount = info.members == null ? 0 : info.members.length;
		int onlineCount = 0;
		int viceCount = 0;
		String leaderNick = "";
		StringBuilder viceNicks = new StringBuilder();
		// One pass over the members counts vices and online players and joins vice nicks with ", "
		// (for example "A, B"). leaderNick takes the last member flagged as leader.
		if (info.members != null) {
			for (AccountNetwork.ClanMember member : info.members) {
				if (member.leader) {
					leaderNick = member.nick;
				}
				if (member.vice) {
					viceCount++;
					viceNicks.append(viceNicks.length() == 0 ? "" : ", ").append(member.nick);
				}
				if (member.online) {
					onlineCount++;
				}
			}
		}
		Widget infoPanel = addWidget("Clan/MyClanInfo", content);
		Widget avatar = addWidget("Clan/MyClanAvatar", infoPanel);
		avatar.findChild("Upload").visible = false;
		avatar.findChild("BG").visible = false;
		addBadge(avatar, info.tag, 0.0F, 0.0F, 80.0F);
		resizeButton(infoPanel, "Name", 150.0F).forceWrap = true;
		infoPanel.setChildText("Name", info.name);
		infoPanel.setChildText("Member", memberCount + "/" + info.maxMembers);
		Widget intro = addWidget("Clan/MyClanIntro", infoPanel);
		intro.setChildText("IntroInfo",
				Localizer2.pick("L\u00edder: ", "Leader: ") + leaderNick + (viceCount > 0 ? "\n" + Localizer2.pick("Vice: ", "Vice: ") + viceNicks : "") + "\n"
						+ Localizer2.pick("Online: ", "Online: ") + onlineCount + Localizer2.pick(" de ", " of ") + memberCount);
		intro.findChild("IntroInfo").fontScale = 0.8F;
		Widget memberList = infoPanel.addChild(new Widget(renderer.uiLayout.getElement("Clan/MyClanListMemeber").withSize(320.0F, 196.0F)));
		clanPaneScroller = new FlickScroller(memberList, 0.0F);
		for (int index = 0; index < memberCount; index++) {
			AccountNetwork.ClanMember member = info.members[index];
			Widget row = new Widget(renderer.uiLayout.getElement("Clan/MyClanMemberItem"));
			memberList.addChild(row);
			// Member rows use a 38 stride and are 36 high. Row opacity alternates between 1.0 and
			// 0.7 by index.
			clanPaneScroller.addChild(row, 0.0F, index * 38.0F, 36.0F);
			row.findChild("BG").alpha = index % 2 == 0 ? 1.0F : 0.7F;
			row.findChild("Icon").visible = false;
			Widget rankSlot = row.addChild(new Widget(makeDescriptor("Rank", new String[]{"width", "40", "height", "36", "paddingX", "6"})));
			addRankIcon(renderer, rankSlot, ExperienceConfig.getLevelForXp(member.xp), 30.0F);
			// VIP rows get a 120-wide name instead of 150, leaving room for the VIP sprite placed
			// at paddingX 180.
			Widget nameLabel = resizeButton(row, "Name", member.vip ? 120.0F : 150.0F);
			nameLabel.forceWrap = true;
			nameLabel.offsetX = -5.0F;
			row.setChildText("Name", member.nick);
			// Color priority is leader, then vice, then online, then offline grey.
			nameLabel.color = Color.valueOf(member.leader ? "ff9000"
					: member.vice ? "ffc84a" : member.online ? "ffffff" : "bbbbbb");
			addAlignedText(row, "Status",
					(member.leader ? Localizer2.pick("L\u00cdDER  -  ", "LEADER  -  ")
							: member.vice ? Localizer2.pick("VICE  -  ", "VICE  -  ") : "")
							+ Texts.translate(member.online ? "TXT_STATUS_ONLINE" : "TXT_STATUS_OFFLINE"), 55.0F, 19.0F, 150.0F, 14.0F,
					"Arial", member.online ? "8dc63f" : "9B9B9B", "Left", 0.6F);
			if (member.vip) {
				row.addChild(new Widget(makeDescriptor("VIP",
						new String[]{"type", "Sprite", "sprite", "GameUI", "frame", GameState.vipIconKey(member.vipLevel), "width", "24",
								"height", "24", "paddingX", "180", "paddingY", "6"}))).regionName = GameState.vipIconKey(member.vipLevel);
			}
			String nick = member.nick;
			int id = member.id;
			// The player's own row gets no INFO button, so no one can open actions on themselves.
			if (id != getPlayerId()) {
				Widget infoButton = addWidget("Clan/MyClanMemberButton", row);
				// The text is upper-cased with Locale.ROOT so the result does not depend on the
				// device locale, then the long Portuguese word is replaced with INFO.
				infoButton.setChildText("Name", Texts.translate("TXT_INFO").toUpperCase(Locale.ROOT).replace("INFORMA\u00c7\u00c3O", "INFO"));
				infoButton.findChild("Name").fontScale = 0.8F;
				if (leader) {
					boolean memberIsVice = member.vice;
					// At most two vices: the option is shown disabled once both are taken.
					int vicesFull = !memberIsVice && viceCount >= 2 ? 1 : 0;
					// A member who is already a vice gets a remove option (code 13). Otherwise the
					// option promotes with code 12. When vicesFull is set, its action is null and
					// the label reads, for example, "VICES: 2/2".
					MenuOption viceOption = memberIsVice
							? new MenuOption(Localizer2.pick("TIRAR CARGO DE VICE", "REMOVE VICE"), "F_ICON_CLAN_SMALL",
							() -> showConfirm(Localizer2.pick("Tirar o cargo de vice-l\u00edder de " + nick + "?",
									"Remove " + nick + " as vice leader?"), () -> sendClanAction(13, 0, id)))
							: new MenuOption(vicesFull != 0 ? Localizer2.pick("VICES: " + viceCount + "/2", "VICES: " + viceCount + "/2")
							: Localizer2.pick("FAZER VICE-L\u00cdDER", "MAKE VICE LEADER"), "F_ICON_CLAN_SMALL",
							vicesFull != 0 ? null
									: () -> showConfirm(Localizer2.pick("Fazer " + nick
											+ " vice-l\u00edder? Vice convida e aceita pedidos para entrar.",
									"Make " + nick + " vice leader? A vice invites and accepts join requests."),
									() -> sendClanAction(12, 0, id)));
					// The leader's menu offers profile, the vice option, hand over leadership
					// (code 10) and kick (code 7). Every change goes through confirm, and the
					// member id is the third argument.
					setAction(infoButton, () -> showPlayerMenu(nick,
							new MenuOption[]{viewProfileOption(nick), viceOption,
									new MenuOption(Localizer2.pick("PASSAR LIDERAN\u00c7A", "MAKE LEADER"), "F_ICON_CLAN_SMALL",
											() -> showConfirm(Localizer2.pick("Passar a lideran\u00e7a do cl\u00e3 para " + nick + "?",
													"Make " + nick + " the clan leader?"), () -> sendClanAction(10, 0, id))),
									new MenuOption(Localizer2.pick("EXPULSAR DO CL\u00c3", "KICK FROM CLAN"), "F_ICON_FRIEND_SMALL",
											() -> showConfirm(Localizer2.pick("Expulsar " + nick + " do cl\u00e3?", "Kick " + nick + " from the clan?"),
													() -> sendClanAction(7, 0, id)))}));
				} else {
					// Non-leaders only get the profile and add-friend options for other members.
					setAction(infoButton, () -> showPlayerMenu(nick, new MenuOption[]{viewProfileOption(nick), friendMenuOption(nick)}));
				}
			}
		}
		clanPaneScroller.applyPosition();
		boolean hasVice = viceCount > 0;
		// The confirm text has three cases. A leader with other members sees whether the oldest
		// vice or the oldest member takes over, depending on hasVice. A leader alone is told the
		// clan ends. Anyone else sees only TXT_CLAN_QUIT. All three send code 8.
		Widget quit = setAction(addWidget("Clan/MyClanQuit", infoPanel),
				() -> showConfirm(Texts.translate("TXT_CLAN_QUIT") + (leader && memberCount > 1
						? hasVice ? Localizer2.pick("\nO vice mais antigo vira o l\u00edder.", "\nThe oldest vice becomes the leader.")
						: Localizer2.pick("\nO membro mais antigo vira o l\u00edder.", "\nThe oldest member becomes the leader.")
						: leader
						? Localizer2.pick("\nVoc\u00ea \u00e9 o \u00fanico: o cl\u00e3 acaba.", "\nYou are the only one: the clan ends.")
						: ""), () -> sendClanAction(8, 0, 0)));
		quit.setChildText("Text", Localizer2.pick("SAIR DO CL\u00c3", "LEAVE CLAN"));
		quit.findChild("Text").fontScale = 0.8F;
		quit.setOffset(0.0F, 305.0F);
		long boostLeft = GameState.getClanXpRemaining();
		// A positive clanXpBoost is used, otherwise defaultClanXpBoost. For example, 0.25 rounds
		// to 25 and shows "+25%".
		int boostPercent = Math.round((GameState.clanXpBonus > 0.0F ? GameState.clanXpBonus : GameState.defaultClanXpBonus) * 100.0F);
		// The booster's name is appended only when xpBoostBy is non-null and not empty.
		String boostBy = info.xpBoostBy != null && !info.xpBoostBy.isEmpty() ? Localizer2.pick(" por ", " by ") + info.xpBoostBy : "";
		addAlignedText(infoPanel, "XpBoost1",
				boostLeft > 0L ? Localizer2.pick("XP +" + boostPercent + "% NO CL\u00c3", "CLAN XP +" + boostPercent + "%") + boostBy
						: Localizer2.pick("Sem b\u00f4nus de XP no cl\u00e3", "No clan XP bonus"), 112.0F, 302.0F, 208.0F, 17.0F, "Arial",
				boostLeft > 0L ? "41ec1a" : "9B9B9B", "Left", 0.7F).forceWrap = true;
		addAlignedText(infoPanel, "XpBoost2",
				boostLeft > 0L ? Localizer2.pick("falta " + GameState.formatDuration(boostLeft), GameState.formatDuration(boostLeft) + " left")
						: Localizer2.pick("Cart\u00e3o XP: LOJA > Consum\u00edveis", "XP card: SHOP > Consumer"), 112.0F, 320.0F, 208.0F,
				17.0F, "Arial", boostLeft > 0L ? "41ec1a" : "9B9B9B", "Left", 0.7F).forceWrap = true;
		Widget eventInfo = addWidget("Clan/EventInfo", content);
		// Plain members get an explanatory paragraph and return here. Only a leader or vice goes
		// on to the invite and request tools.
		if (!leader && !vice) {
			addEventTitle(eventInfo, Localizer2.pick("MEU CL\u00c3", "MY CLAN"), 0.0F, 535.0F);
			addTextLabel(eventInfo, "MemberHint",
					Localizer2.pick("Sua tag [" + info.tag
									+ "] aparece antes do seu nome nas partidas e nas salas.\n\nO l\u00edder (" + leaderNick + ")"
									+ (viceCount > 0 ? " e os vices" : "")
									+ " convidam jogadores e aceitam pedidos para entrar.\n\nClique em INFO num membro para ver o perfil ou adicionar como amigo.",
							"Your tag [" + info.tag + "] shows before your name in matches and rooms.\n\nThe leader (" + leaderNick + ")"
									+ (viceCount > 0 ? " and the vices" : "")
									+ " invite players and accept join requests.\n\nClick INFO on a member to see the profile or add them as a friend."),
					15.0F, 50.0F, 505.0F, 200.0F, "ffffff", 0.85F);
			return;
		}
		addEventTitle(eventInfo, leader ? Localizer2.pick("ADMINISTRA\u00c7\u00c3O DO CL\u00c3", "CLAN MANAGEMENT")
				: Localizer2.pick("VICE-L\u00cdDER: CONVITES E PEDIDOS", "VICE LEADER: INVITES AND REQUESTS"), 0.0F, 535.0F);
		addAlignedText(eventInfo, "InviteLabel", Localizer2.pick("Convidar pelo apelido:", "Invite by nickname:"), 0.0F, 42.0F, 330.0F, 22.0F,
				"Arial", "9B9B9B", "Left", 0.85F);
		introField = addInputField(eventInfo, 0.0F, 66.0F, 330.0F, inviteText, 16, "_-", Localizer2.pick("apelido", "nickname"));
		// The same runnable serves Enter on the input and the Invite button. It trims the text,
		// ignores an empty nickname and clears the field only after inviting.
		Runnable sendInvite = () -> {
			String nickname = introField.getText().trim();
			if (nickname.isEmpty()) {
				return;
			}
			sendClanJoin(nickname);
			introField.setText("");
		};
		introField.enterAction = sendInvite;
		addButton(eventInfo, "Invite", "F_BUTTON_GREEN", Localizer2.pick("CONVIDAR", "INVITE"), 340.0F, 66.0F, 120.0F, 34.0F, sendInvite);
		int requestCount = info.requests == null ? 0 : info.requests.length;
		addHeader(eventInfo, Localizer2.pick("PEDIDOS PARA ENTRAR", "JOIN REQUESTS") + (requestCount > 0 ? " (" + requestCount + ")" : ""), 112.0F, 535.0F);
		Widget requests = eventInfo.addChild(new Widget(makeDescriptor("Requests", new String[]{"width", "535", "height", "150", "paddingY", "142"})));
		// The empty-state label is added, but the scroller below is still created and finished
		// with no rows.
		if (requestCount == 0) {
			addAlignedText(requests, "NoRequests", Localizer2.pick("Nenhum pedido no momento.", "No requests right now."), 0.0F, 0.0F, 535.0F, 60.0F,
					"Arial", "9B9B9B", "Center", 0.85F);
		}
		// listScroller is replaced here, dropping any invites-list scroller built earlier.
		clanPaneScroller = new FlickScroller(requests, 0.0F);
		for (int index = 0; index < requestCount; index++) {
			AccountNetwork.ClanMember member = info.requests[index];
			Widget row = requests.addChild(new Widget(makeDescriptor("Request" + index,
					new String[]{"type", "Rect", "color", "000000", "opacity", index % 2 == 0 ? "45" : "30", "width",
							"535", "height", String.valueOf(40.0F)})));
			clanPaneScroller.addChild(row, 0.0F, index * 42.0F, 40.0F);
			Widget rankSlot = row.addChild(new Widget(makeDescriptor("Rank", new String[]{"width", "40", "height", "40", "paddingX", "4"})));
			addRankIcon(renderer, rankSlot, ExperienceConfig.getLevelForXp(member.xp), 30.0F);
			addAlignedText(row, "Name", member.nick, 48.0F, 0.0F, 250.0F, 40.0F, "ArialBold", "ffffff", "Left", 0.85F).forceWrap = true;
			int id = member.id;
			// Accept and decline pass the requesting member's id as the third argument, with codes
			// 5 and 6.
			addTextButton(row, "F_BUTTON_GREEN", Localizer2.pick("ACEITAR", "ACCEPT"), 375.0F, () -> sendClanAction(5, 0, id));
			addTextButton(row, "F_BUTTON_RED", Localizer2.pick("RECUSAR", "DECLINE"), 455.0F, () -> sendClanAction(6, 0, id));
		}
		clanPaneScroller.applyPosition();
		// Vices stop after the request list. Only the leader gets the Disband button, which sends
		// code 9 after confirm.
		if (!leader) {
			return;
		}
		addButton(eventInfo, "Disband", "F_BUTTON_RED", Localizer2.pick("DESFAZER CL\u00c3", "DISBAND CLAN"), 375.0F, 300.0F, 160.0F, 36.0F,
				() -> showConfirm(Localizer2.pick("Desfazer o cl\u00e3 \"" + info.name + "\"? Todos saem e n\u00e3o tem volta.",
						"Disband \"" + info.name + "\"? Everyone leaves, no undo."), () -> sendClanAction(9, 0, 0)));
	}

	/**
	 * -1 starts the war selection with no entry chosen.
	 */
	private int warSelection = -1;
	private float warTime;
	private Widget warPanel;
	private String warMessage;
	private Widget warHeader;
	private Widget warBoard;
	private FlickScroller warListScroller;
	private Widget warList;
	private float warScrollY;
	private boolean warDirty;
	private boolean warLoading;
	private static final float WAR_ROW_HEIGHT = 32.0F;
	private Widget warTeamPanel;
	private Widget warEnemyPanel;
	private Widget warLogPanel;
	private FlickScroller warTeamScroller;
	private FlickScroller warLogScroller;
	private TextInput warInput;
	private int warTab;

	/**
	 * Returns null when there is no account client. Callers must handle a null clan war state.
	 */
	private AccountNetwork.ClanWarState getClanWarState() {
		return game.accountClient == null ? null : game.accountClient.clanWar;
	}

	/** Sends a clan war action when logged in, otherwise asks the player to log in. */
	private void sendWarAction(int action, int target, int value) {
		// Sends only when a client exists and reports loggedIn, then plays the confirm sound.
		// Otherwise the player is prompted to log in and nothing is sent.
		if (game.accountClient != null && game.accountClient.loggedIn()) {
			game.accountClient.war(action, target, value);
			playSound("sfx_menu_confirm");
			return;
		}
		showConnectFailure();
	}

	/** Seconds as mm:ss. */
	private static String formatClock(int seconds) {
		// Minutes are total seconds divided by 60, padded to two digits. For example, 125 gives
		// "02:05". Locale.ROOT keeps the digits ASCII.
		return String.format(Locale.ROOT, "%02d:%02d", Integer.valueOf(seconds / 60), Integer.valueOf(seconds % 60));
	}

    /*
    * Builds and runs the clan-war part of the main menu. buildClanWarPanel lays out three columns
    * from the clan info and the current war state: open parties on the left, the player's own party
    * in the middle, and match status with recent wars on the right. Every action button ends in
    * sendWar with a numeric code. update3 runs each frame: it ticks a local search timer, rebuilds
    * the clan tab when the account's war version no longer matches the one recorded at build time,
    * and handles pending war events. The panel builder and update3 share clanWarVersionSeen,
    * elapsedSeconds and selectedPanel.
    */

    /**
         * update3 compares this against CLAN to decide whether a version change should rebuild the
         * visible tab right away.
         */

    /**
     * update3 treats a non-null client as being in a game and shows no result or invite pop-ups
     * while it is set.
     */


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

    /**
     * The value 3 selects the war sub-tab; update3 rebuilds only on that sub-tab, and accepting an
     * invite sets it to 3 before opening the tab.
     */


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
    /**
         * Set from a found match, or "" when the match carries no password, just before connecting
         * to its room.
         */


    /** Desenha a guerra de cl\u00e3s dentro da aba Cl\u00e3. */
    private void buildClanWarPanel(Widget root) {
        AccountNetwork.ClanInfo info = clanInfo;
        // Cleared first so that a rebuild without an active search leaves update3 no stale timer
        // label to write to.
        selectedPanel = null;
        // A clan id of 0 means the player has no clan, so only the hint is shown and nothing else
        // is built.
        if (info.id == 0) {
            addAlignedText(root, "NoClan",
                    Localizer2.pick("Entre num cl\u00e3 para jogar a guerra de cl\u00e3s.", "Join a clan to play clan wars."),
                    0, 120, 865, 40, "Roboto", "ffffff", "Center", 0.8f).fitToBox = true;
            return;
        }
        AccountNetwork.ClanWarState cw = getClanWarState();
        // vers\u00e3o vista: o update3 reconstr\u00f3i a aba quando ela muda
        clanWarVersionSeen = game.accountClient == null ? 0 : game.accountClient.clanWarVersion;
        // The timer restarts from the server's searchSeconds on each rebuild, so local time is
        // never counted twice.
        elapsedSeconds = 0;

        // Faixa do pr\u00f3prio cl\u00e3 no topo.
        Widget top = root.addChild(new Widget(makeDescriptor("WarTop", new String[] {
                "type", "Rect", "color", "000000", "opacity", "60", "width", "865", "height", "34"})));
        addAlignedText(top, "Clan", "[" + info.tag + "] " + info.name,
                12, 0, 380, 34, "ArialBold", "ff9000", "Left", 0.85f).forceWrap = true;
        addAlignedText(top, "Mmr", "MMR " + info.warMmr + "     " + Localizer2.pick("V/D ", "W/L ") + info.warWins + " / " + info.warLosses,
                400, 0, 453, 34, "ArialBold", "ffffff", "Right", 0.85f);

        // A null state means the war data has not arrived yet; the clan header above is still
        // shown.
        if (cw == null) {
            addAlignedText(root, "Loading", Localizer2.pick("Carregando...", "Loading..."), 0, 140, 865, 40, "Arial", "9B9B9B", "Center", 0.85f);
            return;
        }
        if (!cw.enabled) {
            addAlignedText(root, "Off",
                    Localizer2.pick("A guerra de cl\u00e3s est\u00e1 desligada no servidor.", "Clan wars are turned off on the server."),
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
        addHeader(left, Localizer2.pick("GRUPOS DO CL\u00c3", "CLAN PARTIES"), 0, 243);
        int partiesCount = cw.parties == null ? 0 : cw.parties.length;
        if (partiesCount == 0) {
            addAlignedText(left, "None", Localizer2.pick("Nenhum grupo aberto.", "No open party."), 0, 40, 243, 30, "Arial", "9B9B9B", "Center", 0.8f);
        }
        // At most five parties are listed, in rows 46 apart starting at y 32; for example the
        // third row (i = 2) sits at 124.
        for (int i = 0; i < partiesCount && i < 5; i++) {
            AccountNetwork.ClanWarParty p = cw.parties[i];
            Widget row = left.addChild(new Widget(makeDescriptor("Party" + i, new String[] {
                    "type", "Rect", "color", p.id == cw.myParty ? "7a4300" : "000000", "opacity", (i % 2 == 0 ? "45" : "25"),
                    "width", "243", "height", "44", "paddingY", String.valueOf(32.0f + i * 46.0f)})));
            addAlignedText(row, "Leader", p.leader, 8, 2, 150, 22, "ArialBold", "ffffff", "Left", 0.8f).forceWrap = true;
            String st = p.playing ? Localizer2.pick("EM GUERRA", "AT WAR")
                    : p.searching ? Localizer2.pick("PROCURANDO", "SEARCHING") : Localizer2.pick("ABERTO", "OPEN");
            addAlignedText(row, "Status", p.members + "/" + cw.maxSize + "  -  " + st, 8, 22, 150, 18, "Arial",
                    p.searching || p.playing ? "ff9000" : "9B9B9B", "Left", 0.65f);
            // JOIN appears only on another party that is neither searching nor playing and still
            // has a free slot below cw.maxSize.
            if (p.id != cw.myParty && !p.searching && !p.playing && p.members < cw.maxSize) {
                final int partyId = p.id;
                // 1 = entrar no grupo
                addButton(row, "Join", "F_BUTTON_GREEN", Localizer2.pick("ENTRAR", "JOIN"),
                        163, 6, 72, 32, () -> sendWarAction(1, partyId, 0));
            }
        }
        // CREATE PARTY is offered only to a player without a party, placed at panelH - 48 = 252.
        if (!hasParty) {
            // 0 = criar grupo
            addButton(left, "Create", "F_BUTTON_GREEN", Localizer2.pick("CRIAR GRUPO", "CREATE PARTY"),
                    41, panelH - 48, 160, 40, () -> sendWarAction(0, 0, 0));
        }

        // Coluna do meio: o grupo em si (membros, ready, convidar).
        Widget middle = root.addChild(new Widget(makeDescriptor("WarMid", new String[] {
                "type", "Rect", "color", "000000", "opacity", "45", "width", "335", "height", String.valueOf(panelH),
                "paddingX", "253", "paddingY", String.valueOf(panelY)})));
        // The member count is not capped; rows are 38 apart from y 32, so a seventh member (i = 6)
        // lands at 260.
        int members = cw.members == null ? 0 : cw.members.length;
        addHeader(middle, Localizer2.pick("MEU GRUPO", "MY PARTY") + (hasParty ? "  " + members + "/" + cw.maxSize : ""), 0, 335);
        if (!hasParty) {
            addTextLabel(middle, "Hint", Localizer2.pick("Monte um grupo com " + cw.minSize + " a " + cw.maxSize + " membros do cl\u00e3 (CRIAR GRUPO ou ENTRAR num grupo aberto). "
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
            addRankIcon(renderer, level, ExperienceConfig.getLevelForXp(m.xp), 28);
            // The name box shrinks from 175 to 150 for VIP members so it does not overlap the VIP
            // icon at x 198.
            addAlignedText(row, "Name", m.nick, 44, 0, m.vip ? 150 : 175, 36, "ArialBold", m.leader ? "ff9000" : "ffffff", "Left", 0.8f).forceWrap = true;
            // VIP direto na c\u00e9lula.
            if (m.vip) {
                addIcon(row.addChild(new Widget(makeDescriptor("VIP", new String[] { "width", "24", "height", "36", "paddingX", "198" }))),
                        "MenuUI", GameState.vipIconKey(m.vipLevel), 22, 22);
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
                        () -> showConfirm(Localizer2.pick("Tirar " + nick + " do grupo?", "Remove " + nick + " from the party?"),
                                () -> sendWarAction(8, 0, memberId)))
                        .findChild("Text").fontScale = 0.8f;
            }
        }
        // The action bar sits at panelH - 46 = 254 and is hidden entirely while a war is being
        // played.
        if (hasParty && !cw.playing) {
            float by = panelH - 46;
            if (iAmLeader && !cw.searching) {
                addButton(middle, "Invite", "F_BTN_SMALL", Localizer2.pick("CONVIDAR", "INVITE"), 8, by, 100, 38,
                        this::openInviteDialog);
            }
            if (!cw.searching) {
                // 2 = sair do grupo
                addButton(middle, "Leave", "F_BTN_SMALL", Localizer2.pick("SAIR", "LEAVE"), 116, by, 100, 38,
                        () -> sendWarAction(2, 0, 0));
            }
            // The toggle is for non-leaders only. It captures the ready flag as built, and the
            // rebuild after the next version change flips its label and code.
            if (!iAmLeader && mine != null && !cw.searching) {
                boolean ready = mine.ready;
                // 4 = pronto, 5 = n\u00e3o pronto
                addButton(middle, "Ready", ready ? "F_BUTTON_ORANGE" : "F_BUTTON_GREEN",
                        ready ? Localizer2.pick("N\u00c3O PRONTO", "UNREADY") : Localizer2.pick("PRONTO", "READY"), 224, by, 103, 38,
                        () -> sendWarAction(ready ? 5 : 4, 0, 0));
            }
        }

        // Coluna direita: status da busca/partida e hist\u00f3rico curto.
        Widget right = root.addChild(new Widget(makeDescriptor("WarRight", new String[] {
                "type", "Rect", "color", "000000", "opacity", "45", "width", "267", "height", String.valueOf(panelH),
                "paddingX", "598", "paddingY", String.valueOf(panelY)})));
        addHeader(right, Localizer2.pick("PARTIDA", "MATCH"), 0, 267);
        String msg;
        // The status text takes the first matching case: playing, then searching, then in a party,
        // then no party.
        if (cw.playing) {
            msg = Localizer2.pick("SEU GRUPO EST\u00c1 EM GUERRA", "YOUR PARTY IS AT WAR");
        } else if (cw.searching) {
            msg = Localizer2.pick("PROCURANDO PARTIDA", "FINDING MATCH");
        } else if (hasParty) {
            msg = iAmLeader ? Localizer2.pick("Todos prontos? Aperte COME\u00c7AR.", "Everyone ready? Press START.")
                    : Localizer2.pick("Aguardando o l\u00edder do grupo", "Waiting for the party leader");
        } else {
            msg = Localizer2.pick("Crie ou entre num grupo", "Create or join a party");
        }
        // The status text is orange while searching and white otherwise.
        addAlignedText(right, "Status", msg, 8, 34, 251, 26, "ArialBold", cw.searching ? "ff9000" : "ffffff", "Center", 0.8f).forceWrap = true;
        // The label is kept in selectedPanel so that update3 can rewrite its text each frame.
        if (cw.searching) {
            // o contador sobe localmente (elapsedSeconds) em update3
            selectedPanel = addAlignedText(right, "Timer", formatClock(cw.searchSeconds), 8, 60, 251, 40, "Roboto", "ffffff", "Center", 1.1f);
        }
        // Both language variants are built, and the count of other searching parties replaces the
        // "none" text when it is above zero.
        addAlignedText(right, "Others", Localizer2.pick(cw.searchingClans == 0 ? "Nenhum outro cl\u00e3 procurando agora"
                        : cw.searchingClans + " grupo(s) de outros cl\u00e3s procurando",
                cw.searchingClans == 0 ? "No other clan searching now"
                        : cw.searchingClans + " party(ies) from other clans searching"), 8, 100, 251, 22, "Arial", "9B9B9B", "Center", 0.7f).forceWrap = true;
        // A leader of an idle party sees START; any member of a searching party sees STOP in the
        // same spot.
        if (hasParty && iAmLeader && !cw.searching && !cw.playing) {
            // 6 = come\u00e7ar a busca
            addButton(right, "Start", "F_BUTTON_GREEN", Localizer2.pick("COME\u00c7AR", "START"),
                    48, 126, 172, 46, () -> sendWarAction(6, 0, 0));
        } else if (hasParty && cw.searching) {
            // 7 = parar a busca
            addButton(right, "Stop", "F_BUTTON_ORANGE", Localizer2.pick("PARAR", "STOP"),
                    48, 126, 172, 46, () -> sendWarAction(7, 0, 0));
        }

        addAlignedText(right, "HistoryTitle", Localizer2.pick("\u00daLTIMAS GUERRAS", "LAST WARS"), 8, 180, 251, 20, "Arial", "ff9000", "Left", 0.72f);
        // Shows at most the first four wars of the clan record, in rows 24 apart from y 202; the
        // fourth row is at 274.
        int wars = info.wars == null ? 0 : Math.min(info.wars.length, 4);
        if (wars == 0) {
            addAlignedText(right, "NoWars", Localizer2.pick("Nenhuma ainda", "None yet"), 8, 202, 251, 20, "Arial", "9B9B9B", "Left", 0.7f);
        }
        for (int i = 0; i < wars; i++) {
            AccountNetwork.ClanWarEntry w = info.wars[i];
            // Result 1 is a win and 2 is a loss; any other value is shown as E in white.
            String verb = w.result == 1 ? Localizer2.pick("V", "W") : w.result == 2 ? Localizer2.pick("D", "L") : "E";
            String color = w.result == 1 ? "41ec1a" : w.result == 2 ? "ff4d6d" : "ffffff";
            float y = 202 + i * 24;
            addAlignedText(right, "WarRes" + i, verb, 8, y, 20, 22, "ArialBold", color, "Center", 0.75f);
            addAlignedText(right, "WarVs" + i, "[" + w.enemyTag + "] " + w.score + " x " + w.enemyScore + (w.forfeit ? " W.O." : ""),
                    30, y, 160, 22, "Arial", "ffffff", "Left", 0.7f).forceWrap = true;
            // Rated wars show a signed change, such as +12 or -8, with 0 shown as +0 in grey.
            // Unrated wars show a dash.
            addAlignedText(right, "WarMmr" + i, w.rated ? (w.mmrChange >= 0 ? "+" : "") + w.mmrChange : "-",
                    190, y, 69, 22, "Arial", w.mmrChange > 0 ? "41ec1a" : w.mmrChange < 0 ? "ff4d6d" : "9B9B9B", "Right", 0.7f);
        }
    }

    /** Abre a lista de membros online do cl\u00e3 fora do grupo para convidar. */
    private void openInviteDialog() {
        AccountNetwork.ClanWarState cw = getClanWarState();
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
            options.add(new MenuScreen2.MenuOption(m.nick, "F_ICON_CLAN_SMALL", () -> sendWarAction(3, 0, memberId)));
            // The list is capped at six entries, in the clan member list's order.
            if (options.size() >= 6) break;
        }
        if (options.isEmpty()) {
            showMessage(Localizer2.pick("Nenhum membro do cl\u00e3 online fora do grupo agora.", "No clan member online outside the party right now."));
            return;
        }
        // Each chosen entry sends an invite for that member's id.
        showPlayerMenu(Localizer2.pick("CONVIDAR PARA O GRUPO", "INVITE TO PARTY"), (MenuScreen2.MenuOption[]) options.toArray(new MenuScreen2.MenuOption[0]));
    }

    /** Atualiza o contador e os avisos da guerra de cl\u00e3s. */
    private void update3(float delta) {
        // Without an account there is no war state or event to handle, and the local timer does
        // not advance.
        if (game.accountClient == null) return;
        // contador local da busca e atualiza\u00e7\u00e3o da aba Cl\u00e3 quando a vers\u00e3o muda
        elapsedSeconds += delta;
        AccountNetwork.ClanWarState csw = game.accountClient.clanWar;
        if (selectedPanel != null && csw != null && csw.searching) {
            // For example, searchSeconds 45 and elapsedSeconds 3.9 gives 45 + 3 = 48 seconds,
            // because the cast truncates.
            selectedPanel.text = formatClock(csw.searchSeconds + (int) elapsedSeconds);
        }
        // Rebuilds only when the war sub-tab of the clan tab is visible; otherwise the version
        // mismatch stays until the panel is next built.
        if (currentTab == MenuTab.CLAN && clanTab == 3 && clanWarVersionSeen != game.accountClient.clanWarVersion) {
            refreshTab(); // reconstr\u00f3i a aba na hora
        }
        String warMsg = game.accountClient.takeWarReason();
        // A non-null reason text is shown as an orange notification titled clan war.
        if (warMsg != null) game.friendNotices.add(Localizer2.pick("GUERRA DE CL\u00c3S", "CLAN WAR"), warMsg, Color.valueOf("ff9000"));
        // Partida achada: guarda a senha e conecta ao host da partida.
        AccountNetwork.ClanWarFound found = game.accountClient.takeWarFound();
        // A found match is handled before the pause and in-game check, so it connects even from
        // those states. The return defers the other events to a later frame.
        if (found != null) {
            playSound("sfx_mp_xp_gain");
            game.friendNotices.add(Localizer2.pick("SUA PARTIDA EST\u00c1 PRONTA!", "YOUR GAME IS READY!"),
                    "[" + found.myTag + "] x [" + found.enemyTag + "]", Color.valueOf("ff9000"));
            roomPassword = found.password == null ? "" : found.password;
            // The host from the match is passed through resolveHost, and the port is given for
            // both port arguments.
            connectToServer(game.accountClient.resolveHost(found.host), found.port, found.port);
            return;
        }
        // Pop-ups s\u00f3 quando o jogador est\u00e1 no menu (n\u00e3o em cima do pause nem na partida).
        if (hasPopup() || client != null || isWaiting()) return;
        AccountNetwork.ClanWarResult result = game.accountClient.takeWarResult();
        // At most one pop-up is opened per frame; a result is shown first, and an invite is not
        // read on that frame.
        if (result != null) {
            showWarResult(result);
            return;
        }
        AccountNetwork.ClanWarInvite invite = game.accountClient.takeWarInvite();
        if (invite != null) {
            final int partyId = invite.partyId;
            showConfirm(Localizer2.pick(invite.from + " chamou voc\u00ea para o grupo de guerra do cl\u00e3.\nEntrar no grupo?",
                            invite.from + " invited you to the clan war party.\nJoin the party?"),
                    () -> {
                        sendWarAction(1, partyId, 0);
                        // The sub-tab is set before refreshing or switching tabs, so the war panel
                        // is what gets built.
                        clanTab = 3;
                        if (currentTab == MenuTab.CLAN) refreshTab(); else showTab(MenuTab.CLAN);
                    },
                    // 9 = recusar o convite
                    () -> sendWarAction(9, partyId, 0));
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
            showMessage(Localizer2.pick("Guerra contra " + enemy + " cancelada.\n", "War against " + enemy + " cancelled.\n")
                    + (r.reason == null ? "" : r.reason));
            return;
        }
        // Result 1 is a clan victory, 2 is a defeat, and any other value is a draw.
        String title = r.result == 1 ? Localizer2.pick("VIT\u00d3RIA DO CL\u00c3!", "CLAN VICTORY!")
                : r.result == 2 ? Localizer2.pick("DERROTA DO CL\u00c3", "CLAN DEFEAT") : Localizer2.pick("EMPATE", "DRAW");
        StringBuilder sb = new StringBuilder(title).append("\n")
                .append(Localizer2.pick("Contra ", "Against ")).append(enemy).append("\n")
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

    /*
    * Builds parts of the main menu: the clan chest panel with its progress bar and one card per chest
    * level, the confirm-and-send flow for opening a chest level, the check and send step for creating
    * a clan, fixed sample clan data, and the friends popup. clanInfo is the shared clan state that
    * the chest panel, the chest purchase and the clan creation all read. Pressing a chest card's
    * button leads to confirmBuyChest, which records chestFrame and sends a ClanAction. openFriends
    * replaces any earlier friends popup and stores the new widgets in fields that later handlers use.
    */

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
    // a widget with a target position and a speed
    /**
     * Root of the open friends popup, kept so that a later openFriends call can close it before
     * opening a new one.
     */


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

    /**
     * Frame name of the chest level last confirmed for opening, set in confirmBuyChest before the
     * request is sent.
     */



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
            addAlignedText(f, "NoClan", Localizer2.pick("Entre num clã para usar o baú.", "Join a clan to use the chest."), 0,
                    26, 865, 40, "Roboto", "9B9B9B", "Center", 0.8f);
            return;
        }

        // A null threshold array counts as empty, so it leads to the same "chest is off" message.
        int[] lv = d.chestLevelPoints == null ? new int[0] : d.chestLevelPoints;
        if (lv.length == 0) {
            addAlignedText(f, "Off", Localizer2.pick("O baú do clã está desligado no servidor.", "The clan chest is off on the server."),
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
        addAlignedText(f, "Points", Localizer2.pick("PONTOS DO CLÃ NO MÊS: ", "CLAN POINTS THIS MONTH: ") + formatCoins(d.chestPoints), 15, 6, 560, 28, "ArialBold",
                "ffffff", "Left", 0.8f);
        float pct;
        String label;
        if (next < 0) {
            pct = 1;
            label = Localizer2.pick("Todos os níveis liberados!", "All levels unlocked!");
        } else {
            // Progress is measured inside the current band. With lv {100,300,600} and 350 points,
            // from is 300 and pct is 50/300, about 0.17. Math.max(1, …) stops a division by zero
            // when two thresholds are equal, and the clamp keeps pct between 0 and 1.
            int from = next == 0 ? 0 : lv[next - 1];
            pct = Math.max(0, Math.min(1, (float) (d.chestPoints - from) / Math.max(1, lv[next] - from)));
            label = Localizer2.pick("Nível " + (next + 1) + " libera com " + formatCoins(lv[next]) + " pontos",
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
        addAlignedText(f, "BarText", label, 15, 38, 540, 20, "Arial", "ffffff", "Center", 0.65f);
        addAlignedText(f, "Rule",
                Localizer2.pick(
                        "Pontos: partida +" + d.chestPerMatch + ", abate +" + d.chestPerKill + ", vitória +"
                                + d.chestPerWin + ". Estrelas caem dos inimigos: passe por cima para pegar.",
                        "Points: match +" + d.chestPerMatch + ", kill +" + d.chestPerKill + ", win +" + d.chestPerWin
                                + ". Stars drop from enemies: walk over them."),
                15, 62, 560, 24, "Arial", "9B9B9B", "Left", 0.62f);

        // right side: your stars and the season countdown

        addIcon(f.addChild(new Widget(makeDescriptor("StarIcon",
                new String[] { "width", "44", "height", "44", "paddingX", "600", "paddingY", "8" }))), "InGameIcon",
                "F_DROP_MEDAL", 44, 44);
        addAlignedText(f, "Stars", Localizer2.pick("SUAS ESTRELAS: ", "YOUR STARS: ") + GameState.stars, 650, 8, 210, 40, "ArialBold",
                "ff9000", "Left", 0.8f);
        // Splits the remaining seconds into whole days and leftover hours and drops the minutes;
        // 200000 s gives 2d 7h.
        int days = d.chestSecondsLeft / 86400, hours = d.chestSecondsLeft % 86400 / 3600;
        addAlignedText(f, "Season", Localizer2.pick("Zera em " + days + "d " + hours + "h", "Resets in " + days + "d " + hours + "h"), 600,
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
            addAlignedText(card.addChild(new Widget(makeDescriptor("Head",
                    new String[] { "type", "Rect", "color", opened ? "15a835" : reached ? "228eaa" : "444444",
                            "width", String.valueOf(cw), "height", "26" }))), "Title",
                    Localizer2.pick("NÍVEL ", "LEVEL ") + level, 0, 0, cw, 26, "ArialBold", "ffffff", "Center",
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
            addAlignedText(card, "Need", formatCoins(lv[idx]) + Localizer2.pick(" pts", " pts"), 0, 116, cw, 22, "Arial",
                    reached ? "41ec1a" : "9B9B9B", "Center", 0.68f);

            // the cost row is centered

            addIcon(card.addChild(new Widget(makeDescriptor("CostIcon", new String[] { "width", "24", "height", "24",
                    "paddingX", String.valueOf(cw / 2 - 30), "paddingY", "142" }))), "InGameIcon", "F_DROP_MEDAL", 24,
                    24);
            // The 24-wide icon starts at cw/2-30 and ends at cw/2-6, and the number starts 2 px
            // after it, so icon and number sit around the centre.
            addAlignedText(card, "Cost", String.valueOf(cost), cw / 2 - 4, 142, 50, 24, "ArialBold", "ff9000", "Left", 0.75f);

            // a label for opened or locked levels, else the button that opens the chest
            
            float pad = 6, btnW = cw - pad * 2;
            if (opened) {
                addAlignedText(card, "Done", Localizer2.pick("ABERTO", "OPENED"), 0, 184, cw, 36, "ArialBold", "41ec1a", "Center",
                        0.8f);
            } else if (!reached) {
                addAlignedText(card, "Locked", Localizer2.pick("BLOQUEADO", "LOCKED"), 0, 184, cw, 36, "ArialBold", "9B9B9B", "Center",
                        0.7f);
            } else {
                // A reached level still gets a clickable button when stars are short; it is only
                // dimmed and uses the quest frame, and confirmBuyChest then shows the shortage
                // message.
                boolean ok = GameState.stars >= cost;
                Widget btn = addButton(card, "Open", ok ? "F_BUTTON_GREEN" : "F_BUTTON_QUEST",
                        Localizer2.pick("ABRIR", "OPEN"), pad, 184, btnW, 40, () -> confirmBuyChest(level, cost));
                if (!ok)
                    btn.alpha = 0.6f;
            }
        }
    }

    // asks to open a clan chest level for stars, then sends the request to the server

    private void confirmBuyChest(final int level, int cost) {
        // Stars are checked again at click time, because the button stays clickable even when the
        // player can't pay.
        if (GameState.stars < cost) {
            showMessage(Localizer2.pick(
                    "Você precisa de " + cost + " estrelas (tem " + GameState.stars + "). Elas caem dos inimigos nas partidas.",
                    "You need " + cost + " stars (you have " + GameState.stars + "). They drop from enemies in matches."));
            return;
        }
        // Without a logged-in account nothing is sent and the connect-failure message is shown.
        if (game.accountClient == null || !game.accountClient.loggedIn()) {
            showConnectFailure();
            return;
        }
        // chest frame of the chosen level
        chestFrame = clanInfo != null && clanInfo.chestLevelFrames != null && level >= 1
                && level <= clanInfo.chestLevelFrames.length ? clanInfo.chestLevelFrames[level - 1]
                : "F_CHRISTMAS_BOX";
        showConfirm(
                Localizer2.pick("Abrir o baú do nível " + level + " por " + cost + " estrelas?",
                        "Open the level " + level + " chest for " + cost + " stars?"),
                () -> {
                    // Runs only when the player confirms; it sends the 1-based level, then plays
                    // the confirm sound and shows the wait popup.
                    AccountNetwork.ClanAction a = new AccountNetwork.ClanAction();
                    a.action = 11;
                    a.level = level;
                    game.accountClient.send(a);
                    playSound("sfx_menu_confirm");
                    showWaitPopup(Localizer2.pick("Abrindo o baú...", "Opening the chest..."));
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
            showMessage(Localizer2.pick("Nome do clã: 3 a 20 letras, números ou espaços",
                    "Clan name: 3 to 20 letters, digits or spaces"));
            return;
        }
        // The tag is checked after upper-casing, so typing "bope" passes as "BOPE".
        if (!tag.matches("[A-Z0-9]{2,5}")) {
            showMessage(Localizer2.pick("Tag do clã: 2 a 5 letras ou números", "Clan tag: 2 to 5 letters or digits"));
            return;
        }
        // Picks the cash or the coin price; a cash price is shown as a plain number, while coins
        // go through formatCoins.
        int price = useCash ? clanInfo.createCash : clanInfo.createCoins;
        showConfirm(Localizer2.pick("Criar o clã \"[" + tag + "] " + name + "\"?\nCusta ", "Create the clan \"[" + tag + "] " + name + "\"?\nCosts ")
                + (useCash ? price + Localizer2.pick(" de dinheiro", " cash") : formatCoins(price) + Localizer2.pick(" moedas", " coins")),
                () -> {
                    AccountNetwork.CreateClan c = new AccountNetwork.CreateClan();
                    c.name = name;
                    c.tag = tag;
                    c.cash = useCash;
                    // The wait popup is shown before the CreateClan request is sent, and only
                    // after the player confirms.
                    showWaitPopup(Localizer2.pick("Criando o clã...", "Creating the clan..."));
                    game.accountClient.send(c);
                });
    }

    // the friends list popup

    private void openFriends() {
        // The login check is skipped while MainGame.isBusy() returns true.
        if (!MainGame.isBusy() && (game.accountClient == null || !game.accountClient.loggedIn())) {
            showConnectFailure();
            return;
        }
        // Closing the earlier popup first leaves only one open, and the fields below then point at
        // the new widgets.
        if (friendsPanel != null)
            closePopup(friendsPanel, null);
        friendsPanel = openPopup(new String[] { "Friend/BG", "Friend/Popup" });
        friendsPopup = friendsPanel.children.get(1);
        friendsPopup.setChildText("Title", Localizer2.pick("AMIGOS", "FRIENDS"));

        // The friends request is sent only when an account object exists, which can be false when
        // the busy case skipped the login check.
        if (game.accountClient != null)
            game.accountClient.requestFriends(true);

        setAction(addWidget("Friend/Close", friendsPopup), this::closeFriendsPanel);

        // the add-by-nickname row: an input field and the ADD button

        friendsPopup.addChild(new Widget(makeDescriptor("AddLabel", new String[] { "type", "Text", "font", "Arial",
                "color", "9B9B9B", "width", "330", "height", "24", "paddingX", "20", "paddingY", "40",
                "textAlignY", "Middle" }))).text = Localizer2.pick("Adicionar pelo apelido:", "Add by nickname:");
        // The input box is resized to 215x34 and placed at (20,66), and its text is moved 3 px
        // down.
        Widget inAdd = friendsPopup.addChild(new Widget(renderer.uiLayout.getElement("AddFriend/InputEdit").withSize(215, 34)));
        inAdd.setOffset(20, 66);
        inAdd.findChild("Text").offsetY = 3;
        nickField = addTextInput(inAdd, "");
        // Nicknames are capped at 16 characters.
        nickField.maxLength = 16;
        nickField.allowedChars = "_-";
        nickField.placeholder = Localizer2.pick("apelido", "nickname");
        nickField.enterAction = this::submitNickname;
        Widget bAdd = friendsPopup.addChild(new Widget(makeDescriptor("AddButton", new String[] { "type", "Sprite",
                "sprite", "MenuUI", "frame", "F_BUTTON_GREEN", "width", "105", "height", "36", "opacityHover", "70",
                "stretch", "true" })));
        // The 105-wide ADD button starts at x=242, 7 px after the 215-wide input that ends at 235.
        bAdd.setOffset(242, 65);
        bAdd.addChild(new Widget(makeDescriptor("Text", new String[] { "type", "Text", "font", "ArialBold", "color",
                "ffffff", "width", "105", "height", "34", "textAlignX", "Center", "textAlignY", "Middle" }))).text = Localizer2.pick("ADICIONAR", "ADD");
        setAction(bAdd, this::submitNickname);
        addWidget("Friend/MemberBG", friendsPopup);
        addWidget("Friend/FollowButton", friendsPopup);

        // The list container is added after the fixed widgets, then rebuildFriendList(0) fills it.
        footer = friendsPopup.addChild(new Widget(makeRootDescriptor("FriendsContent")));
        rebuildFriendList(0);
    }

    /*
    * Builds and refreshes the friends panel, the match history list with its per-match scoreboard,
    * and the friend chat popup on the main menu. Friend data from friends() is split into incoming
    * requests and everyone else, and the widgets are rebuilt inside the footer container. History and
    * scoreboard are requested from App.account, and updateNetwork polls for the replies every frame,
    * using the shared replyWaitTime counter for a 10-second timeout. Each close method nulls its panel
    * fields, so a reply that arrives late or a second open call sees the panel as gone and builds a
    * fresh one.
    */

    /**
    * Main menu screen.
    */

    private int giftSlot = -1;
    private boolean giftShown;

    private int tabIndex = 0;
    private TextInput filterInput;
    private float filterTimer;
    private float filterOffset;
    /** Friends panel, its popup and the list container rebuilt on every refresh. */
    /**
     * Scroller for the friends list; a new one replaces it on every rebuild, and closeFriendsPanel
     * nulls it.
     */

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
    private float replyWaitTime;
    /**
     * Set when a request is sent and cleared when its reply is shown or times out; they gate the
     * polling in updateNetwork.
     */
    private boolean awaitingHistory, awaitingScore;
    /** Friend chat panel. */
    private Widget chatDialog, chatContent;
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
    static final String COLOR_LIGHT_PURPLE = "c58bff";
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
            .text = Localizer2.pick("PEDIDOS DE AMIZADE", "FRIEND REQUESTS")
            + (requests.size > 0 ? " (" + requests.size + ")" : "");

        // The hint replaces the request rows only when there are none; the loop below adds nothing
        // in that case.
        if (requests.isEmpty()) {
            Widget hint = footer.addChild(new Widget(makeDescriptor("NoRequests", new String[]{"type", "Text", "font", "Arial",
                "color", "9B9B9B", "width", "330", "height", "60", "paddingX", "20", "paddingY", "145",
                "textAlignX", "Center", "textAlignY", "Middle"})));
            hint.fitToBox = true;
            hint.text = Localizer2.pick("Nenhum pedido.\nQuando algu\u00e9m pedir sua amizade, aparece aqui.",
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
            addRankIcon(renderer, rn, ExperienceConfig.getLevelForXp(r0.xp), 30);
            req.addChild(new Widget(makeDescriptor("Name", new String[]{"type", "Text", "font", "ArialBold", "color",
                "ffffff", "width", "130", "height", String.valueOf(40.0F), "paddingX", "42", "textAlignY", "Middle"}))).text = r0.nick;
            // Captures the nickname string, not the friend object, for the accept/decline
            // callbacks.
            String nk0 = r0.nick;
            addTextButton(req, "F_BUTTON_GREEN", Localizer2.pick("ACEITAR", "ACCEPT"), 172, () -> answerFriendRequest(nk0, true));
            addTextButton(req, "F_BUTTON_RED", Localizer2.pick("RECUSAR", "DECLINE"), 252, () -> answerFriendRequest(nk0, false));
        }
        // Shows how many requests were left out beyond the first five; for 8 requests it reads
        // "+3".
        if (requests.size > 5) footer.addChild(new Widget(makeDescriptor("MoreRequests", new String[]{"type", "Text",
            "font", "Arial", "color", "9B9B9B", "width", "330", "height", "20", "paddingX", "20",
            "paddingY", String.valueOf(362.0F), "textAlignX", "Center"}))).text = Localizer2.pick(
            "+" + (requests.size - 5) + " pedidos (responda estes primeiro)",
            "+" + (requests.size - 5) + " more (answer these first)");

        // Friends list, ordered by sortRank() and then by nickname.
        UiElement listDesc = renderer.uiLayout.getElement("Friend/ListMember");
        Widget list = footer.addChild(new Widget(listDesc));
        // A fresh scroller is bound to the new list container on every rebuild; each member is
        // registered with it below.
        clanScroll = new FlickScroller(list, delta);
        if (people.isEmpty()) {
            showEmptyMessage(list, Localizer2.pick(
                "Voc\u00ea ainda n\u00e3o tem amigos.\nAdicione pelo apelido ao lado\nou clicando no nome de\nalgu\u00e9m na sala.",
                "No friends yet.\nAdd one by nickname or\nclick a name in a room."));
        }
        UiElement memberItem = renderer.uiLayout.getElement("Friend/ListMemberItem");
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

            addRankIcon(renderer, member.findChild("Avatar"), ExperienceConfig.getLevelForXp(f.xp), 42);
            member.setChildText("Name", f.nick);
            Widget vipIcon0 = member.findChild("VIP");
            vipIcon0.visible = f.vip;
            // With the VIP badge shown, the name is narrowed to 161 so it stays clear of the badge
            // placed at x=240.
            if (vipIcon0.visible) resizeButton(member, "Name", 161);
            vipIcon0.regionName = GameState.vipIconKey(f.vipLevel);
            vipIcon0.offsetX = 240;
            vipIcon0.offsetY = 14;

            Widget status = member.findChild("Status");
            // State 2 is a request this player sent, so its status shows "Request sent" instead of
            // the online state.
            if (f.state == 2) {
                status.text = Localizer2.pick("Pedido enviado", "Request sent");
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
                ? () -> showPlayerMenu(nk, new MenuOption[]{new MenuOption(Localizer2.pick("CANCELAR PEDIDO", "CANCEL REQUEST"),
                    "F_ICON_ADD_FRIEND_SMALL", () -> removeFriend(friendId))})
                : () -> showPlayerMenu(nk,
                    addSendJoinOption(nk, new MenuOption(Localizer2.pick("CONVERSAR", "CHAT"), "F_ICON_CHAT_SMALL",
                        () -> openFriendChat(friendId)), viewProfileOption(nk),
                    new MenuOption(Localizer2.pick("DESFAZER AMIZADE", "UNFRIEND"), "F_ICON_FRIEND_SMALL",
                        () -> showConfirm(Localizer2.pick("Desfazer a amizade com \"" + nk + "\"?",
                            "Unfriend \"" + nk + "\"?"), () -> removeFriend(friendId))))));
        }
        // Positions run only after every member has been registered with the scroller.
        clanScroll.applyPosition();

        Widget count = footer.addChild(new Widget(makeDescriptor("Footer", new String[]{"type", "Text", "font",
            "Arial", "color", "ffffff", "width", "270", "height", "35", "paddingX", "380",
            "paddingY", "360", "textAlignY", "Middle"})));
        // For example, 3 of 7 accepted friends online reads "3 of 7 online".
        count.text = Localizer2.pick(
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
            game.friendNotices.add(Localizer2.pick("AMIGOS", "FRIENDS"), Localizer2.pick("Apelido inv\u00e1lido", "Invalid nickname"), Color.valueOf("ed1a4c"));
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
        game.accountClient.send(packet);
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
    private static WeaponDef getPreviewWeapon() {
        // A name with no matching weapon, or no name at all, falls back to the active weapon.
        WeaponDef hero = MainGame.startRoomName == null ? null : WeaponDef.findByName(MainGame.startRoomName);
        return hero != null ? hero : GameState.getActiveWeapon();
    }

    // --- Match history: every multiplayer match, and its scoreboard on click ---

    /** Opens the match history panel and requests the list from the server. */
    private void openHistory() {
        // Without a logged-in account the login prompt opens instead, unless MainGame.isBusy() is
        // true; in that case the panel opens anyway and the send below is skipped when App.account
        // is null.
        if (!MainGame.isBusy() && (game.accountClient == null || !game.accountClient.loggedIn())) {
            showConnectFailure();
            return;
        }
        // Only one history panel at a time; a second call while it is open does nothing.
        if (historyPanel != null) return;
        historyPanel = openPopup(new String[]{"HistoryScore/BG", "HistoryScore/Dialog"});
        // Index 1 is the dialog, the second of the two layouts passed to openPopup.
        Widget dialog = historyPanel.children.get(1);
        dialog.setChildText("Title", Localizer2.pick("HIST\u00d3RICO DE PARTIDAS", "MATCH HISTORY"));
        dialog.setChildText("MatchInfo", "");
        fillHistoryRow(dialog,
            Localizer2.pick("Partida", "Match"),
            Localizer2.pick("Modo", "Mode"),
            Texts.translate("TXT_RESULT"),
            Localizer2.pick("Abates / Mortes / Cabe\u00e7a", "Kills / Deaths / Head"));
        setAction(addWidget("HistoryScore/Close", dialog), this::closeHistory);
        // The rows go into a separate container, so showMatchHistory can clear it without removing
        // the title, header row or close button.
        historyContent = dialog.addChild(new Widget(makeRootDescriptor("HistoryContent")));
        // Starts the wait and resets the shared timer before the request goes out.
        awaitingHistory = true;
        replyWaitTime = 0;
        showEmptyMessage(historyContent, Localizer2.pick("Carregando...", "Loading..."));
        if (game.accountClient != null) game.accountClient.send(new AccountNetwork.GetMatchHistory());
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
        if (list.length == 0) showEmptyMessage(histList, Localizer2.pick(
            "Nenhuma partida ainda.\nJogue uma partida multijogador (2+ jogadores, 1+ minuto).",
            "No matches yet.\nPlay a multiplayer match (2+ players, 1+ minute)."));
        // Indexed by the result code: 0 draw, 1 won, 2 lost, 3 left.
        String[] RESULT = {Localizer2.pick("EMPATE", "DRAW"), Localizer2.pick("GANHOU", "WON"),
            Localizer2.pick("PERDEU", "LOST"), Localizer2.pick("SAIU", "LEFT")};
        UiElement itemLayout = renderer.uiLayout.getElement("HistoryScore/Item").withWidth(650);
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
            measureLayout.setText(renderer.getFont("Arial"), text1);
            // Shrinks the date-and-map text to fit 205 px, capped at 0.85. A 300 px text gives
            // 205/300 ≈ 0.68, and a 200 px text gives 1.025, which is capped to 0.85. The max(1,
            // …) guards against dividing by zero on an empty measurement.
            row2.findChild("Text1").fontScale = Math.min(0.85f, 205 / Math.max(1, measureLayout.width));
            // Mode codes map 1 to FFA, 3 to Knife, 4 to Rounds and 2 to Bomb; any other code shows
            // Team.
            row2.setChildText("Text2", lvl == null ? "-"
                : m.mode == 1 ? Localizer2.pick("Todos", "FFA")
                    : m.mode == 3 ? Localizer2.pick("Faca", "Knife")
                        : m.mode == 4 ? Localizer2.pick("Rounds", "Rounds")
                            : m.mode == 2 ? Localizer2.pick("Bomba", "Bomb") : Localizer2.pick("Equipe", "Team"));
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
        hint.text = list.length > 0 ? Localizer2.pick("Clique numa partida para ver o placar", "Click a match to see the scoreboard")
            : "";
    }

    /** Asks the server for a match scoreboard; the score panel opens when it arrives. */
    private void requestMatchScore(int matchId) {
        // One scoreboard at a time: clicks are ignored while a panel is open or a request is
        // pending.
        if (scorePanel != null || awaitingScore) return;
        // While busy and not logged in, the scoreboard is built locally from fakeMatchScore and no
        // request is sent.
        if (MainGame.isBusy() && (game.accountClient == null || !game.accountClient.loggedIn())) { // offline -> sample scoreboard
            showMatchScore(fakeMatchScore(matchId));
            return;
        }
        awaitingScore = true;
        replyWaitTime = 0;
        AccountNetwork.GetMatchScore req = new AccountNetwork.GetMatchScore();
        req.matchId = matchId;
        game.accountClient.send(req);
    }

    /** Builds the score panel for one match, one row per player. */
    private void showMatchScore(AccountNetwork.MatchScore data) {
        // Cleared first, so a failed reply also ends the wait.
        awaitingScore = false;
        // A server reason is shown as given; a null reply or missing lines shows the not-found
        // text.
        if (data == null || data.reason != null || data.lines == null) {
            showMessage(data != null && data.reason != null ? data.reason : Localizer2.pick("Placar n\u00e3o encontrado.", "Scoreboard not found."));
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
            Localizer2.pick("Abates / Mortes / Cabe\u00e7a", "Kills / Deaths / Head"));
        Widget close = addWidget("HistoryScore/Close", dialog);
        // The close action keeps its own reference, because scorePanel is nulled before closePopup
        // runs.
        Widget panel = scorePanel;
        setAction(close, () -> {
            scorePanel = null;
            if (historyPanel != null) historyPanel.visible = true;
            closePopup(panel, null);
        });
        String[] RESULT = {Localizer2.pick("EMPATE", "DRAW"), Localizer2.pick("GANHOU", "WON"),
            Localizer2.pick("PERDEU", "LOST"), Localizer2.pick("SAIU", "LEFT")};
        Widget scores = dialog.addChild(new Widget(makeDescriptor("ScoreList",
            new String[]{"width", "650", "height", "330", "paddingX", "16", "paddingY", "68", "clip", "true"})));
        scores.clip = true;
        UiElement itemLayout = renderer.uiLayout.getElement("HistoryScore/Item").withWidth(650);
        // At most 11 player rows, 30 px apart; extra lines are not drawn.
        for (int i1 = 0; i1 < data.lines.length && i1 < 11; i1++) {
            AccountNetwork.ScoreLine row2 = data.lines[i1];
            Widget item = scores.addChild(new Widget(itemLayout));
            item.setOffset(0, i1 * 30);
            // The local player's row, matched by name ignoring case, gets a 0.9 alpha and its own
            // color; the others alternate 0.5 and 0.3.
            item.findChild("BG").alpha = row2.nick.equalsIgnoreCase(GameState.playerName) ? 0.9f : i1 % 2 == 0 ? 0.5f : 0.3f;
            if (row2.nick.equalsIgnoreCase(GameState.playerName)) item.findChild("BG").color = Color.valueOf("228eaa");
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
                addRankIcon(renderer, rank, row2.level, 26);
            } else item.setChildText("Text3", "-");
            item.setChildText("Text4", row2.kills + " / " + row2.deaths + " / " + row2.headshots);
        }
    }

    /** Receives the match history and scoreboard, and times out the waits after 10 seconds. */
    private void updateNetwork(float delta) {
        // Without an account object nothing is polled, so neither wait can time out.
        if (game.accountClient == null) return;
        if (awaitingHistory) {
            AccountNetwork.MatchHistory data = game.accountClient.takeHistory();
            if (data != null) showMatchHistory(data);
            else if ((replyWaitTime += delta) > 10) {
                awaitingHistory = false;
                closeHistory();
                showMessage(Localizer2.pick("O servidor n\u00e3o respondeu. Tente de novo.", "The server did not answer. Try again."));
            }
        }
        if (awaitingScore) {
            AccountNetwork.MatchScore data = game.accountClient.takeMatchScore();
            if (data != null) showMatchScore(data);
            else if ((replyWaitTime += delta) > 10) {
                awaitingScore = false;
                showMessage(Localizer2.pick("O servidor n\u00e3o respondeu. Tente de novo.", "The server did not answer. Try again."));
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
            m.map = Level.MAP_NAMES[i1 % Level.MAP_NAMES.length];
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
        data.map = Level.MAP_NAMES[0];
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

    private static final float ROW_GAP = 4;

    private static final GlyphLayout measureLayout;

    private static final String christmasBoxIcon = "F_CHRISTMAS_BOX";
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
            chatDialog.setChildText("Title", Localizer2.pick("CONVERSA", "CHAT"));
            setAction(addWidget("FriendChat/Close", chatDialog), this::closeFriendChat);
            addWidget("FriendChat/MemberBG", chatDialog);
            addWidget("FriendChat/FollowButton", chatDialog).setChildText("Title",
                Localizer2.pick("Amigos", "Friends"));
            addWidget("FriendChat/ChatBG", chatDialog);
            Widget chat = addWidget("FriendChat/Chat", chatDialog);
            chat.findChild("MSG").fitToBox = true;
            chatInput = addTextInput(chat, "");
            // Messages are capped at 150 characters.
            chatInput.maxLength = 150;
            chatInput.placeholder = Localizer2.pick("Escreva a mensagem...", "Type a message...");
            // Both the Enter key and the Send button go through sendChatMessage.
            chatInput.enterAction = this::sendChatMessage;
            setAction(addWidget("FriendChat/Send", chatDialog), this::sendChatMessage).setChildText("Title",
                Localizer2.pick("ENVIAR", "SEND"));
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
        if (game.accountClient != null) {
            game.accountClient.openChat = friendId;
            AccountNetwork.GetFriendChat get = new AccountNetwork.GetFriendChat();
            get.friendId = friendId;
            game.accountClient.send(get);
        }
        if (chatInput != null) {
            chatInput.setText(""); // new conversation: clear any unsent draft
        }
        // Keyboard focus moves to the input only on non-mobile platforms.
        if (!MainGame.isMobile()) setFocusedInput(chatInput);
        refreshFriendChat(true);
    }

    /*
    * The class runs the main menu's social and reward flows: a friend chat panel, room invites, a
    * gifts popup with code redemption, a nickname rename dialog and XP card activation. Each flow
    * builds its widgets from layouts or inline descriptors, then sends a request through
    * App.accountClient. A busy flag (redeemPending or renamePending) allows only one request at a time, and
    * the matching result handler clears it. The chat panel is rebuilt whole by refreshFriendChat
    * whenever updateChatLists sees the client's chat or friends version counters change. The two
    * scrollers' positions carry over across each rebuild.
    */

    /**
	 * True from sendRedeemCode until onRedeemResult. While set, openGift and the code dialog's
	 * submit do nothing.
	 */

    /**
	 * Icon of the gift card whose code is being redeemed. It is set in openGift and cleared when
	 * the result arrives.
	 */

    /**
	 * The open gifts popup, or null. It is closed and replaced when the popup is reopened, and
	 * closed after a successful redeem.
	 */

    /**
	 * Gifts button in the footer. refreshGiftsButton skips its label update while this is null.
	 */

	/**
	 * Gift whose code is in flight. It stays null for codes typed in the dialog, so onRedeemResult
	 * then has no sprite or frame to pass on.
	 */
	private AccountNetwork.Gift redeemedGift;
	/**
	 * Value of PlayerState.giftChanges as of the last refreshGiftsButton call.
	 */
	private int giftChanges = -1;
	private boolean stateFlag;
	private Widget secondaryWidget;
	private float secondaryTimer;
	private static final int STEP = 1;
	private float panelX;
	private float panelY;
	private boolean panelShown;
	private boolean panelPending;
	private Widget infoWidget;
	/**
	 * Both scrollers are rebuilt by every refreshFriendChat and nulled by closeFriendChat.
	 */
	private FlickScroller friendsList;
	private FlickScroller chatList;
    /**
	 * Id of the friend whose conversation is shown. 0 means none, and sendChatMessage needs a
	 * value above 0.
	 */

    /**
	 * Holds App.accountClient.chatVersion as of the last chat rebuild, -1 before the first one.
	 * updateChatLists compares it to spot new messages.
	 */

	/**
	 * friendsVersion as of the last rebuild, compared the same way to spot presence or list
	 * changes.
	 */
	private int lastFriendsVersion = -1;
    /**
	 * One shared layout, reused to measure every message's wrapped height.
	 */

	/**
	 * True from sending a Rename request until onRenameResult. It blocks a second rename dialog or
	 * submit meanwhile.
	 */
	private boolean renamePending;
    /**
	 * Password from the accepted invite, or empty when the invite has none. It is set just before
	 * joinRoom.
	 */


	/**
	 * The version counters are recorded first, so updateChatLists does not trigger another rebuild
	 * for the same change. Scroll positions are saved before the old widgets go, because both
	 * scrollers are recreated below. A missing chatList counts as "at bottom", so the first build
	 * lands on the newest message. The 4 pixel slack still treats the view as at bottom when it is
	 * just short of the end.
	 */
	private void refreshFriendChat(boolean scrollToBottom) {
		if (chatContent == null) return;
		lastChatVersion = game.accountClient == null ? 0 : game.accountClient.chatVersion;
		lastFriendsVersion = game.accountClient == null ? 0 : game.accountClient.friendsVersion;
		float friendsScroll = friendsList == null ? 0 : friendsList.position;
		float chatScroll = chatList == null ? 0 : chatList.position;
		boolean wasAtBottom = chatList == null || chatList.position >= chatList.maxScroll() - 4;

		// Everything is rebuilt from scratch below, so old rows and bubbles are dropped here.
		chatContent.children.clear();

		// The friend column lists only friends in state 0
		Array<AccountNetwork.Friend> friendRows = new Array<>();
		for (AccountNetwork.Friend f : friends())
			if (f.state == 0) friendRows.add(f);
		// Online above offline, each group alphabetical
		friendRows.sort((a, b) -> a.online != b.online ? (a.online ? -1 : 1) : a.nick.compareToIgnoreCase(b.nick));

		Widget memberOld = chatContent.addChild(new Widget(renderer.uiLayout.getElement("FriendChat/ListMember")));
		// The new scroller starts at the position the previous one had, so a rebuild does not jump
		// the list.
		friendsList = new FlickScroller(memberOld, friendsScroll);
		AccountNetwork.Friend openFriend = null;
		UiElement memberRow = renderer.uiLayout.getElement("FriendChat/ListMemberItem");
		// Rows sit 60 apart and are 58 tall. For example, the third row (i = 2) starts at y = 120.
		for (int i = 0; i < friendRows.size; i++) {
			AccountNetwork.Friend f = friendRows.get(i);
			if (f.id == openChatFriendId) openFriend = f;
			Widget row = new Widget(memberRow);
			memberOld.addChild(row);
			friendsList.addChild(row, 0, i * 60, 58);
			// Alternating row opacity gives a striped list.
			row.findChild("BG").alpha = i % 2 == 0 ? 0.45f : 0.3f;
			row.findChild("BGA").visible = f.id == openChatFriendId;
			// The unread dot is hidden for the open friend, whose messages are already on screen.
			row.findChild("Notification").visible = f.unread > 0 && f.id != openChatFriendId;
			addRankIcon(renderer, row.findChild("Avatar"), ExperienceConfig.getLevelForXp(f.xp), 42);
			row.setChildText("Name", f.nick);
			Widget vipRow = row.findChild("VIP");
			vipRow.visible = f.vip;
			// A VIP badge narrows the name to 161 (190 - 29) so it does not run under the icon,
			// which sits at x 240.
			if (vipRow.visible) resizeButton(row, "Name", 190-29);
			vipRow.regionName = GameState.vipIconKey(f.vipLevel);
			vipRow.offsetX = 190+50; vipRow.offsetY = 15-1;
			setFriendStatus(row.findChild("Status"), f);
			if (!f.online) row.findChild("Name").color = Color.valueOf("bbbbbb");
			// The id is copied for the lambda. Clicking the friend already open does nothing.
			int fid = f.id;
			setAction(row, () -> {if (fid != openChatFriendId) refreshFriendChat(fid);});
		}
		// The saved position is applied only after every row is added.
		friendsList.applyPosition();

		if (friendRows.isEmpty()) {
			showEmptyMessage(memberOld,
				Localizer2.pick("Você ainda não tem amigos.",
					"No friends yet."));
		}

		Widget namePlayer = addWidget("FriendChat/NamePlayer", chatContent);
		if (openFriend == null)
			namePlayer.setChildText("Name",
				Localizer2.pick("Escolha um amigo",
					"Choose a friend"));
		else {
			// Entries 1 and 2 of this palette pair with the <1> and <2> markers in the status text
			// below. Entry 1 is green for online, entry 2 grey for offline.
			namePlayer.findChild("Name").palette = new Color[] {null, Color.valueOf("8dc63f"), Color.valueOf("9B9B9B")};
			namePlayer.setChildText("Name", openFriend.nick + (openFriend.online
				? "  <1>" + Texts.translate("TXT_STATUS_ONLINE")
				: "  <2>" + Localizer2.pick("offline (recebe quando entrar)",
					"offline (gets it on login)")
				));
		}

		Widget chatOld = chatContent.addChild(new Widget(renderer.uiLayout.getElement("FriendChat/ChatList")));
		chatList = new FlickScroller(chatOld, chatScroll);
		// Null when there is no account client or no conversation stored for this id. Both cases
		// show the empty message.
		List<AccountNetwork.FriendMessage> lines = game.accountClient == null ? null
			: game.accountClient.chats.get(openChatFriendId);
		if (lines == null || lines.isEmpty()) {
			showEmptyMessage(chatOld, openFriend == null ? "" : Localizer2.pick("Nenhuma mensagem ainda.\nMande um oi para "
				+ openFriend.nick + "!", "No messages yet.\nSay hi to " + openFriend.nick + "!"));
		} else {
			BitmapFont font = renderer.getFont("Myriad");
			float y = 0;
			// Bubbles wrap their text 20 less than the list width.
			float bubbleWidth = chatOld.data.width - 20;
			String openName = openFriend == null ? "?" : openFriend.nick;
			for (AccountNetwork.FriendMessage m : lines) {
				// Measure the text to know how tall the bubble has to be.
				measureLayout.setText(font, m.text, Color.WHITE, bubbleWidth, Align.left, true);
				// Height is 28 plus the larger of 18 and the text height + 6. For example, text 14
				// tall gives 28 + 20 = 48, and any very short text gives the minimum of 46. The
				// next bubble starts 4 below.
				float itemHeight = 28 + Math.max(18, measureLayout.height + 6);
				Widget bubble = new Widget(renderer.uiLayout.getElement(m.mine ? "FriendChat/ChatItemMe" : "FriendChat/ChatItem")
					.withSize(chatOld.data.width, itemHeight));
				chatOld.addChild(bubble);
				chatList.addChild(bubble, 0, y, itemHeight);
				bubble.findChild("BG").alpha = m.mine ? 0.45f : 0.3f;
				bubble.setChildText("Name", m.mine ? Localizer2.pick("Você", "You") : openName);
				Widget bubbleText = bubble.findChild("Content");
				bubbleText.fitToBox = true;
				bubbleText.text = m.text;
				bubble.setChildText("Time", formatChatTime(m.time));
				y += itemHeight + 4;
			}
		}
		// New message (or first open) -> scroll to the newest; otherwise keep the read position.
		if (scrollToBottom || wasAtBottom) chatList.position = chatList.maxScroll();
		chatList.applyPosition();
	}

	/**
	 * Messages from today show only HH:mm, older ones dd/MM HH:mm. "Today" means the same year and
	 * day of year in the default time zone. Locale.ROOT keeps the digit format independent of the
	 * device language.
	 */
	private static String formatChatTime(long millis) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(millis);
		boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
			&& now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
		return new SimpleDateFormat(today ? "HH:mm" : "dd/MM HH:mm", Locale.ROOT).format(new Date(millis));
	}

	/**
	 * Sends the typed text to the open friend. Nothing is added to the list here: the bubble
	 * appears once the message is in accountClient.chats and chatVersion changes, which makes
	 * updateChatLists rebuild.
	 */
	private void sendChatMessage() {
		if (chatInput == null || openChatFriendId <= 0) return;
		String text = chatInput.getText();
		if (text.isEmpty()) return;
		chatInput.setText("");
		if (game.accountClient == null || !game.accountClient.loggedIn()) {
			showConnectFailure();
			return;
		}
		AccountNetwork.SendFriendMessage message = new AccountNetwork.SendFriendMessage();
		message.to = openChatFriendId;
		message.text = text;
		game.accountClient.send(message);
	}

	/** Applies scroll momentum and pulls in message updates. */
	private void updateChatLists(float delta) {
		// Does nothing while the chat panel is closed.
		if (chatPanel == null || game.accountClient == null) return;
		if (lastChatVersion != game.accountClient.chatVersion // a new message arrived
			|| lastFriendsVersion != game.accountClient.friendsVersion) // presence or list changed
			refreshFriendChat(false);
		// Momentum is stepped after any rebuild, on the freshly made scrollers.
		if (chatList != null) chatList.stepMomentum(delta);
		if (friendsList != null) friendsList.stepMomentum(delta);
	}

	/**
	 * The popup is kept in a local variable because the fields are nulled before closePopup.
	 * Clearing openChat on the client tells it no conversation is open any more.
	 */
	private void closeFriendChat() {
		if (chatPanel == null) return;
		Widget popup = chatPanel;
		chatContent = chatDialog = chatPanel = null;
		friendsList = chatList = null;
		chatInput = null;
		openChatFriendId = 0;
		if (game.accountClient != null) game.accountClient.openChat = 0;
		closePopup(popup, null);
	}

	private void pollRoomInvite() {
		// Invites wait while another popup, a game client or a wait popup is up. takeInvite is
		// only called once none of these is showing.
		if (game.accountClient == null || hasPopup() || client != null || isWaiting()) return;
		AccountNetwork.RoomInvite invite = game.accountClient.takeInvite();
		if (invite == null) return;
		showRoomInvite(invite);
	}

	private void showRoomInvite(AccountNetwork.RoomInvite invite) {
		AccountNetwork.RoomEntry room = invite.room;
		// For example, room "Arena" with 3 of 8 players reads "Arena" (3/8).
		String name = "\"" + room.name + "\" (" + room.players + "/" + room.maxPlayers + ")";
		showConfirm(Localizer2.pick(invite.from + " convidou você para a sala\n" + name + "\nEntrar agora?",
			invite.from + " invited you to the room\n" + name + "\nJoin now?"), () -> {
			// Device support is checked only when the user accepts, against the room's client list
			// and this platform's code.
			if (!AccountNetwork.roomAllows(room.clients, MainGame.getPlatformCode())) {
				showMessage(Localizer2.pick("Essa sala não aceita o seu aparelho.",
					"This room doesn't accept your device."));
				return;
			}
			// Without an account client the host is used as given.
			String address = game.accountClient == null ? room.host : game.accountClient.resolveHost(room.host);
			roomPassword = invite.password == null ? "" : invite.password;
			connectToServer(address, room.port, room.udpPort);
		});
	}

	/** Frame of the gift's box image. */
	private static String giftFrame(AccountNetwork.Gift gift) {
		// Gifts of kind 8 take the box frame registered for their amount. Every other kind uses
		// one fixed box frame.
		return gift.kind == 8 ? BoxRegistry.getBoxFrame(gift.amount) : "F_CHRISTMAS_BOX";
	}

	private static String giftSprite(AccountNetwork.Gift gift) {
		return gift.kind == 8 ? BoxRegistry.getBoxSprite(gift.amount) : "Consumer01";
	}

	/** The gifts button shows how many gifts are waiting (box gifts are not counted). */
	private void refreshGiftsButton() {
		// The change counter is recorded even when there is no footer to update.
		giftChanges = GameState.giftChanges;
		if (giftsButton == null) return;
		// Counts only gifts that getUnopenedGifts keeps, so box gifts are never part of the
		// number.
		int waiting = getUnopenedGifts().length;
		giftsButton.setChildText("Text", Localizer2.pick("PRESENTES", "GIFTS") + (waiting > 0 ? " (" + waiting + ")" : ""));
		giftsButton.findChild("Notification").visible = waiting > 0;
	}

	/** Gifts the gifts popup shows (box gifts stay out of there). */
	private static AccountNetwork.Gift[] getUnopenedGifts() {
		List<AccountNetwork.Gift> out = new ArrayList<>();
		for (AccountNetwork.Gift g : GameState.gifts) if (!isBoxGift(g)) out.add(g);
		return out.toArray(new AccountNetwork.Gift[0]);
	}

	/** The gifts popup: up to 6 cards with the box image and an OPEN label.
	 * Opening sends the gift code to the server. */
	private void showGiftPopup() {
		// Reopening closes any earlier gifts popup first, so only one is ever tracked.
		if (giftPopup != null) closePopup(giftPopup, null);
		Widget popup = openPopup(new String[] {"OpenPackage/BG", "OpenPackage/Popup"});
		giftPopup = popup;
		Widget panel = popup.children.get(1);
		panel.setChildText("Title", Localizer2.pick("PRESENTES", "GIFTS"));
		panel.findChild("RectBG").visible = false;
		panel.findChild("ImageBG").visible = false;
		AccountNetwork.Gift[] all = getUnopenedGifts();
		// At most 6 cards fit. For example, 9 gifts give 6 cards and a "+3 more" note.
		int shown = Math.min(all.length, 6);
		Widget status = panel.findChild("Status"); // the notice is reused for the leftover count
		status.fitToBox = true;
		if (shown == 0) {
			// With no gifts the notice moves up to 110 into the empty area. Otherwise it sits at
			// 260, below the two card rows.
			status.offsetY = 110;
			status.text = Localizer2.pick("Voce nao tem presentes.\nTem um codigo? Clique em USAR CODIGO.",
				"You have no gifts.\nGot a code? Click REDEEM CODE.");
		} else {
			status.offsetY = 260;
			status.text = all.length > shown ? Localizer2.pick("+" + (all.length - shown) + " depois destes",
				"+" + (all.length - shown) + " more after these") : "";
		}
		for (int i = 0; i < shown; i++) {
			AccountNetwork.Gift gift = all[i];
			// The whole card opens the gift on click.
			Widget card = panel.addChild(new Widget(makeDescriptor("Gift" + i, new String[] {
				"type", "Rect", "color", "000000", "opacity", "45", "opacityHover", "75",
				"width", "126", "height", "122"})));
			// Three columns 133 apart and rows 128 apart. For example, card i = 4 lands in column
			// 1, row 1, at (153, 168).
			card.setOffset(20 + (i % 3) * 133, 40 + (i / 3) * 128);
			Widget icon = card.addChild(new Widget(makeDescriptor("Box", new String[] {"width", "126", "height", "92"})));
			addIcon(icon, giftSprite(gift), giftFrame(gift), 100, 80);
			Widget openHint = card.addChild(new Widget(makeDescriptor("Open", new String[] {
				"type", "Text", "font", "ArialBold", "color", "ff9000",
				"width", "126", "height", "28", "paddingY", "92",
				"textAlignX", "Center", "textAlignY", "Middle"})));
			openHint.text = Localizer2.pick("ABRIR", "OPEN");
			setAction(card, () -> openGift(gift, icon));
		}
		// The code dialog opens on top of the gifts popup without closing it.
		setAction(addWidget("OpenPackage/Open", panel), this::showRedeemCodeDialog)
			.setChildText("Text", Localizer2.pick("USAR CODIGO", "REDEEM CODE"));
		setAction(addWidget("OpenPackage/Close", panel), () -> {
			// The field is cleared before closing, so later handlers do not close this popup a
			// second time.
			giftPopup = null;
			closePopup(popup, null);
		});
	}

	/** Opening a gift card sends its code to the server. */
	private void openGift(AccountNetwork.Gift gift, Widget icon) {
		// Clicks are ignored while another code is being redeemed.
		if (redeemPending) return;
		if (game.accountClient == null || !game.accountClient.loggedIn()) {
			showConnectFailure(); // the gift codes live on the server
			return;
		}
		playSound("sfx_menu_select");
		// The icon and gift are kept so onRedeemResult can show the matching box art.
		redeemSlot = icon;
		redeemedGift = gift;
		sendRedeemCode(gift.code);
	}

	/**
	 * Callers must have checked that App.accountClient exists and is logged in, because this
	 * dereferences it directly. Every path ends in onRedeemResult clearing the flag.
	 */
	private void sendRedeemCode(String code) {
		AccountNetwork.RedeemCode request = new AccountNetwork.RedeemCode();
		request.code = code;
		redeemPending = true;
		redeemTimer = 0;
		game.accountClient.send(request);
	}

	/** Dialog for typing a gift code, plus a link to buy cash on the website.
	 * Checks the shape locally, then asks the server. */
	private void showRedeemCodeDialog() {
		Widget popup = openPopup(new String[] {"InputChat/BG", "InputChat/PopupGiftcode"});
		Widget content = popup.children.get(1);
		content.setChildText("Title", Localizer2.pick("CODIGO DE PRESENTE", "GIFT CODE"));
		Widget inputSlot = addWidget("InputChat/ChatEdit", content);
		inputSlot.offsetY = 10;
		TextInput input = addTextInput(inputSlot, "");
		// Codes up to 120 characters, with these punctuation marks allowed besides letters and
		// digits.
		input.maxLength = 120;
		input.allowedChars = "-./ _,:!?";
		Widget info = content.addChild(new Widget(makeDescriptor("Info", new String[] {
			"type", "Text", "font", "Arial", "color", "9B9B9B",
			"width", "350", "height", "20",
			"paddingX", "20", "paddingY", "40", "textAlignY", "Middle"})));
		info.text = Localizer2.pick("Digite o codigo do presente:", "Type the gift code:");
		Runnable submit = () -> {
			if (redeemPending) return; // one request at a time
			String raw = input.getText().trim();
			// A code whose shape normalizeCode does not recognise is still sent raw. Only empty
			// input is rejected here.
			String code = AccountNetwork.normalizeCode(raw);
			if (code == null && !raw.isEmpty()) code = raw; // unrecognized shape: the server judges
			if (code == null) {
				info.text = Localizer2.pick("Codigo invalido. Confira e digite de novo.", "Invalid code. Check it and try again.");
				info.color = Color.valueOf("ed1a4c");
				playSound("sfx_shop_locked");
				return;
			}
			if (game.accountClient == null || !game.accountClient.loggedIn()) {
				// The codes live on the server: validation needs the account connection.
				closePopup(popup, this::showConnectFailure);
				return;
			}
			closePopup(popup, null);
			// onRedeemResult closes this wait popup whatever the outcome.
			showWaitPopup(Localizer2.pick("Conferindo o codigo...", "Checking the code..."));
			sendRedeemCode(code);
		};
		input.enterAction = submit;
		setFocusedInput(input);
		setAction(addWidget("InputChat/Send", content), submit)
			.setChildText("Title", Localizer2.pick("USAR", "REDEEM"));
		setAction(addWidget("InputChat/Cancel", content), () -> closePopup(popup, null)).setChildText("Title", "TXT_CANCEL");
		// A taller background replaces the dialog's own and is drawn first.
		Widget background = new Widget(makeDescriptor("TallBG", new String[] {
			"type", "Sprite", "sprite", "MenuUI", "frame", "F_MSG_DIALOG",
			"width", "390", "height", "250", "stretch", "true"}));
		// The layout's own background is hidden and replaced by a taller one, sized to fit the
		// extra rows below.
		content.findChild("BG").visible = false;
		content.addChild(background);
		// The new background is moved to index 0 so it is drawn first, beneath every other child.
		content.children.removeValue(background, true);
		content.children.insert(0, background);
		Widget noCode = content.addChild(new Widget(makeDescriptor("NoCode", new String[] {
			"type", "Text", "font", "Arial", "color", "9B9B9B",
			"width", "350", "height", "20",
			"alignX", "Center", "alignY", "Top", "paddingY", "162",
			"textAlignX", "Center", "textAlignY", "Middle"})));
		noCode.text = Localizer2.pick("Ainda não tem código?", "Don't have a code yet?");
		Widget buyRow = content.addChild(new Widget(makeDescriptor("BuyCash", new String[] {
			"width", "350", "height", "44",
			"alignX", "Center", "alignY", "Top", "paddingY", "190"})));
		buyRow.addChild(new Widget(makeDescriptor("BG", new String[] {
			"type", "Sprite", "sprite", "MenuUI", "frame", "F_BUTTON_ORANGE",
			"width", "350", "height", "44",
			"opacityHover", "50", "stretch", "true"})));
		buyRow.addChild(new Widget(makeDescriptor("Title", new String[] {
			"type", "Text", "font", "ArialBold", "color", "ffffff",
			"width", "350", "height", "40",
			"textAlignX", "Center", "textAlignY", "Middle"})));
		buyRow.findChild("Title").forceWrap = true;
		setAction(buyRow, () -> {
			playSound("sfx_menu_select");
			// Opens the cash purchase page through the platform's URI handler.
			Gdx.net.openURI("https://game.example/donation");
		}).setChildText("Title", Localizer2.pick("COMPRAR DINHEIRO NO SITE",
			"BUY CASH ON THE WEBSITE"));
	}

	/** Rename card: asks for a new nickname, confirms and sends it to the server. */
	@Override
	protected void showLeaveRoomHint() {
		// Opens the nickname dialog. Returns early while a rename request is pending or when the
		// account is offline.
		if (renamePending) return; // a rename request is already pending
		if (game.accountClient == null || !game.accountClient.loggedIn()) {
			showConnectFailure();
			return;
		}
		Widget popup = openPopup(new String[] {"InputChat/BG", "InputChat/PopupGiftcode"});
		Widget content = popup.children.get(1);
		content.setChildText("Title", Texts.translate("TXT_RENAME_CARD"));
		Widget inputSlot = addWidget("InputChat/ChatEdit", content);
		inputSlot.offsetY = 10;
		TextInput input = addTextInput(inputSlot, "");
		// Input is capped at the same 16 characters the check below allows, with only _ and - as
		// extra characters.
		input.maxLength = 16;
		input.allowedChars = "_-";
		Widget info = content.addChild(new Widget(makeDescriptor("Info", new String[] {
			"type", "Text", "font", "Arial", "color", "9B9B9B",
			"width", "350", "height", "20",
			"paddingX", "20", "paddingY", "40", "textAlignY", "Middle"})));
		info.text = Localizer2.pick("Novo apelido (3 a 16 letras, numeros, _ ou -):",
			"New nickname (3 to 16 letters, digits, _ or -):");
		Runnable submit = () -> {
			if (renamePending) return;
			String next = input.getText().trim();
			// The name must be 3 to 16 characters from letters, digits, _ and -. For example, "ab"
			// or "a b" are refused.
			if (!next.matches("[A-Za-z0-9_\\-]{3,16}")) {
				info.text = Localizer2.pick("Apelido invalido: 3 a 16 letras, numeros, _ ou -",
					"Invalid nickname: 3 to 16 letters, digits, _ or -");
				info.color = Color.valueOf("ed1a4c");
				playSound("sfx_shop_locked");
				return;
			}
			// Re-entering the current name is refused without spending a card.
			if (next.equals(GameState.playerName)) {
				info.text = Localizer2.pick("Esse ja e o seu apelido.", "That is already your nickname.");
				info.color = Color.valueOf("ed1a4c");
				return;
			}
			// The confirmation opens only after this dialog closes. The pending flag is set only
			// once the user confirms, so cancelling leaves renaming available.
			closePopup(popup, () -> showConfirm(Localizer2.pick("Trocar o apelido para " + next + "?\nGasta 1 cartao de renomear.",
				"Change your nickname to " + next + "?\nUses 1 rename card."), () -> {
				AccountNetwork.Rename request = new AccountNetwork.Rename();
				request.nick = next;
				renamePending = true; // one request at a time
				showWaitPopup(Localizer2.pick("Trocando o apelido...", "Changing the nickname..."));
				game.accountClient.send(request);
			}));
		};
		input.enterAction = submit;
		setFocusedInput(input);
		setAction(addWidget("InputChat/Send", content), submit)
			.setChildText("Title", Localizer2.pick("TROCAR", "CHANGE"));
		setAction(addWidget("InputChat/Cancel", content), () -> closePopup(popup, null))
			.setChildText("Title", "TXT_CANCEL");
	}

	/** XP card: needs a clan, the bonus applies to the whole clan. */
	protected void showActivateCardHint(int hours) {
		if (game.accountClient == null || !game.accountClient.loggedIn()) {
			showConnectFailure();
			return;
		}
		// A clanId of 0 means no clan, and the card needs one.
		if (GameState.clanId == 0) {
			showMessage(Localizer2.pick("Entre em um cl\u00e3 para ativar o cart\u00e3o de XP: o b\u00f4nus vale para o cl\u00e3 todo.",
				"Join a clan to activate the XP card: the bonus is for the whole clan."));
			return;
		}
		// The bonus fraction becomes a whole percent. For example, 0.25 becomes 25.
		int percent = Math.round((GameState.clanXpBonus > 0 ? GameState.clanXpBonus : GameState.defaultClanXpBonus) * 100.0F);
		long remaining = GameState.getClanXpRemaining();
		// When a card is already running, the prompt adds the time left and says the new hours are
		// added on top.
		String extra = remaining > 0L
			? Localizer2.pick("\nJ\u00e1 tem um ativo (falta " + GameState.formatDuration(remaining) + "): soma " + hours + "h.",
				"\nOne is already active (" + GameState.formatDuration(remaining) + " left): adds " + hours + "h.") : "";
		showConfirm(Localizer2.pick("Ativar o cart\u00e3o de " + hours + "h? Todo o cl\u00e3 " + GameState.clanName + " ganha +" + percent + "% de XP." + extra,
			"Activate the " + hours + "h card? The whole clan " + GameState.clanName + " gets +" + percent + "% XP." + extra), () -> {
			AccountNetwork.ClanAction action = new AccountNetwork.ClanAction();
			action.action = 14;
			// The level field carries the card's hours.
			action.level = hours;
			game.accountClient.send(action);
			playSound("sfx_menu_confirm");
		});
	}

	/** Rename done: the new nick is stored and the tab redraws. */
	private void onRenameResult(AccountNetwork.RenameResult result) {
		// The pending flag and wait popup are cleared on every outcome, so a failure allows
		// another try.
		renamePending = false;
		hideWaitPopup();
		if (!result.ok) {
			showMessage(result.reason == null ? Localizer2.pick("Nao foi possivel trocar o apelido",
				"Could not change the nickname") : result.reason);
			return;
		}
		playSound("sfx_level_up");
		// The new name is stored and saved before the tab redraws with it.
		GameState.playerName = result.nick;
		GameState.save();
		refreshTab();
		showMessage(Localizer2.pick("Pronto! Agora voce e " + result.nick + ".",
			"Done! You are now " + result.nick + "."));
	}

	/** Gift code accepted: the gifts popup closes, the wallet refreshes and the reward is shown. */
	private void onRedeemResult(AccountNetwork.RedeemResult result) {
		// Clears the busy state first, so a failed code can be retried right away.
		redeemPending = false;
		redeemSlot = null;
		hideWaitPopup(); // whatever the outcome: the "checking" popup closes
		if (!result.ok || result.gift == null) {
			showMessage(result.reason == null
				? Localizer2.pick("Codigo invalido", "Invalid code") : result.reason);
			return;
		}
		// Success closes the gifts popup, since the list of gifts has changed.
		if (giftPopup != null) closePopup(giftPopup, null);
		giftPopup = null;
		refreshBalanceLabels();
		refreshTab();
		// Taken and cleared, so a later typed code does not reuse this gift's art.
		AccountNetwork.Gift gift = redeemedGift;
		redeemedGift = null;
		// A non-empty reel plays the box opening. Kind 8 gifts are labelled with their character,
		// others with OPEN BOX. Without a reel the reward is shown directly.
		if (result.reel != null && result.reel.length > 0) {
			boolean character = gift != null && gift.kind == 8;
			openPackage(character ? BoxRegistry.getBoxName(gift.amount) : Localizer2.pick("ABRIR CAIXA", "OPEN BOX"),
				gift == null ? null : giftSprite(gift), gift == null ? null : giftFrame(gift), result.gift, result.reel);
		} else {
			showGiftPopup(result.gift);
		}
	}

	/** Item icon when an item is given, else the sprite/frame icon (none without a frame). */
	private Widget addRewardIcon(Widget parent, WeaponDef item, String sprite, String frame, float width, float height) {
		// Returns null when there is neither an item nor a frame, so callers must handle a missing
		// icon.
		if (item != null) {
			return addItemIcon(parent, item, width, height);
		}
		return frame == null ? null : addIcon(parent, sprite, frame, width, height);
	}

	/**
	 * Label for an item: an aliased item shows as SKIN followed by its target weapon's name, any
	 * other item by its own name.
	 */
	static String itemTitle(WeaponDef item) {
		return WeaponDef.isAliased(item) ? "SKIN " + WeaponDef.resolveAlias(item).name : item.name;
	}

	/** Notice shown for cosmetic-only items —
	 *  null when the item is not a skin of another weapon. */
	static String itemNote(WeaponDef item) {
		// The note depends on whether the player already owns the weapon the skin belongs to.
		if (!WeaponDef.isAliased(item)) return null;
		String source = WeaponDef.resolveAlias(item).name;
		return GameState.isOwnedItem(source)
			? Localizer2.pick("Só visual: aparece na sua " + source + ".",
				"Cosmetic only: shows on your " + source + ".")
			: Localizer2.pick("Só visual: precisa da " + source + ". Até ter a arma, a skin fica guardada.",
				"Cosmetic only: needs the " + source + ". It is stored until you own the weapon.");
	}


  private static LoginData describeGift(AccountNetwork.Gift gift) { LoginData data = new LoginData(); data.owned = gift.kind == 0 || gift.kind == 1; if (data.owned) { boolean coin = gift.kind == 0; data.itemId = "MenuUI"; data.title = coin ? "F_COIN" : "F_CASH"; data.subtitle = formatCoins(gift.amount) + " " + (coin ? Localizer2.pick("MOEDAS", "COINS") : Localizer2.pick("DINHEIRO", "CASH")); } else if (gift.kind == 8) { data.itemId = giftSprite(gift); data.title = giftFrame(gift); data.subtitle = BoxRegistry.getBoxName(gift.amount); } else if (gift.kind == 7) { data.title = "F_HEALTH_REGEN"; data.subtitle = Texts.translate("TXT_HEALTH_REGENERATION"); data.detail = "x" + gift.amount; } else { data.detail = PriceList.formatDays(gift.days); if (gift.kind == 5) { data.title = "F_VIP_0"; data.subtitle = Texts.translate("TXT_VIP"); } else if (gift.kind == 4) { data.title = "F_WEAPON_BAG"; data.subtitle = Texts.translate("TXT_WEAPON_BAG"); } else if (gift.kind == 6) { ItemDef item = ItemDef.findByName(gift.item); data.itemId = item == null ? null : item.sprite; data.title = item == null ? null : item.frame; data.subtitle = item == null ? gift.item : Texts.translate(item.key); } else if (gift.kind == 3) { CharacterDef hero = CharacterDef.getByIdOrDefault(Integer.parseInt(gift.item)); data.itemId = hero.sprite; data.title = hero.frame; data.subtitle = hero.name; } else { data.item = WeaponDef.findByName(gift.item); data.subtitle = data.item == null ? gift.item : itemTitle(data.item); data.icon = itemNote(data.item); } } return data; }

  private void showGiftPopup(AccountNetwork.Gift gift) { LoginData data = describeGift(gift); String itemId = data.itemId; String title = data.title, subtitle = data.subtitle, detail = data.detail; WeaponDef item = data.item; playSound(data.owned ? "sfx_menu_cash_reward" : "sfx_level_up"); Widget panel = openPopup(new String[]{"ShowItemEffect/BG", "ShowItemEffect/ItemImage", "ShowItemEffect/CongratText", "ShowItemEffect/ItemInfo", "ShowItemEffect/Girl"}); panel.children.get(2).setChildText("Text", Localizer2.pick("PARABENS! VOCE GANHOU", "CONGRATULATIONS! YOU GOT")); Widget slot = panel.children.get(1); addRewardIcon(slot, item, itemId, title, 360f, 170f); panel.children.get(3).setChildText("Name", subtitle.toUpperCase()).setChildText("Value", detail); if (data.icon != null) { addPassText(panel.children.get(3), "Arial", "f7c600", -100f, 48f, 600f, 20f, data.icon, 0.75f, "Center").forceWrap = true; } setAction(addWidget("ShowItemEffect/CloseBtn", panel), () -> closePopup(panel, null)).setChildText("TextTitle", "TXT_CLOSE"); if (item != null && GameState.ownedItems.contains(item.name) && !isEquippedInSlot(item)) setAction(addWidget("ShowItemEffect/EquipBtn", panel), () -> closePopup(panel, () -> equipItem(item))).setChildText("TextTitle", "TXT_EQUIP"); }

  private final Array<Widget> rewardCards = new Array<>();
  private Widget winningCard;
  private AccountNetwork.Gift pendingGift2;
  private float spinTime2, spinDistance, settleTimer = -1, tickTimer;
  private int lastSlot;
  private static final float CARD_WIDTH2 = 214f, VISIBLE_LIMIT = CARD_WIDTH2 * 2;
  private static final float SPIN_DURATION = 5.5f, SETTLE_HOLD = 1.1f;
  private static final int REEL_LENGTH = 46, MIN_STOP = 36, MAX_STOP = 40;
  private static final ShopEntry COMMON_TIER, HEALTH_REGEN_TAB, EPIC_TIER;

  private static final String MAG_PREFIX = "\u0001mag", KIT_PREFIX = "\u0001kit";

  private void openPackage(String title, String itemId, String icon, AccountNetwork.Gift result, AccountNetwork.Gift[] pool) { if (giftPanel2 != null) closePopup(giftPanel2, null); Widget panel = openPopup(new String[]{"OpenPackage/BG", "OpenPackage/Popup"}); giftPanel2 = panel; Widget box = panel.children.get(1); box.setChildText("Title", title); box.findChild("ImageBG").visible = false; giftContent = box.findChild("Status"); giftContent.text = Localizer2.pick("ABRINDO...", "OPENING..."); giftContent.offsetY = 150; Widget info = addWidget("OpenPackage/PackageInfo", box); info.offsetY = 20; Widget infoBg = info.findChild("BG"); if (icon != null) addIcon(infoBg, itemId == null ? "Consumer01" : itemId, icon, 130, 90); info.setChildText("Title", title); int count = pool == null ? 1 : pool.length; info.setChildText("Info", Localizer2.pick(count + (count == 1 ? " pr\u00eamio poss\u00edvel" : " pr\u00eamios poss\u00edveis"), count + (count == 1 ? " possible prize" : " possible prizes"))); Widget row = addWidget("OpenPackage/ListRewards", box); row.clip = true; addWidget("OpenPackage/Focus", row); List<AccountNetwork.Gift> reward = new ArrayList<>(); if (pool != null) for (AccountNetwork.Gift entry : pool) if (entry != null) reward.add(entry); if (reward.isEmpty()) reward.add(result); int winner = MathUtils.random(MIN_STOP, MAX_STOP); rewardCards.clear(); AccountNetwork.Gift prior = null; for (int i = 0; i < REEL_LENGTH; i++) { AccountNetwork.Gift card = i == winner ? result : reward.get(MathUtils.random(reward.size() - 1)); if (i != winner && reward.size() > 1 && isSameGift(card, prior)) card = reward.get((reward.indexOf(card) + 1) % reward.size()); prior = card; Widget rewardCard = buildRewardCard(row, card); rewardCards.add(rewardCard); if (i == winner) winningCard = rewardCard; } float centre = CARD_WIDTH2 / 2; for (float markX : new float[]{centre - 2, centre + CARD_WIDTH2}) row.addChild(new Widget(makeDescriptor("Mark", new String[]{"type", "Rect", "color", "ff9000", "width", "3", "height", "117"}))).setOffset(markX, 0); setAction(row, () -> spinTime2 = Math.max(spinTime2, SPIN_DURATION)); pendingGift2 = result; spinDistance = winner * CARD_WIDTH2; spinTime2 = 0; lastSlot = 0; tickTimer = 0; settleTimer = -1; scrollRewards(0); playSound("sfx_menu_confirm"); }

  private static boolean isSameGift(AccountNetwork.Gift a, AccountNetwork.Gift b) { return a != null && b != null && a.kind == b.kind && a.amount == b.amount && a.days == b.days && Objects.equals(a.item, b.item); }

  private Widget buildRewardCard(Widget row, AccountNetwork.Gift gift) { LoginData data = describeGift(gift); Widget card = row.addChild(new Widget(makeDescriptor("Card", new String[]{"width", String.valueOf(CARD_WIDTH2), "height", "117"}))); card.clip = true; card.addChild(new Widget(makeDescriptor("Shade", new String[]{"type", "Rect", "color", "000000", "opacity", "35", "width", String.valueOf(CARD_WIDTH2 - 4), "height", "117", "paddingX", "2"}))); boolean ranked = gift.rarity > 0; card.addChild(new Widget(makeDescriptor("Bottom", new String[]{"type", "Rect", "color", ranked ? BoxRegistry.getRarityColor(gift.rarity) : "000000", "opacity", ranked ? "90" : "55", "width", String.valueOf(CARD_WIDTH2 - 4), "height", "24", "paddingX", "2", "paddingY", "93"}))); Widget item = card.addChild(new Widget(renderer.uiLayout.getElement("OpenPackage/RewardsItem"))); for (String node : new String[]{"1", "2", "3", "4", "5", "CashIcon", "CoinIcon", "Value"}) item.findChild(node).visible = false; addRewardIcon(item.addChild(new Widget(makeDescriptor("Icon", new String[]{"width", String.valueOf(CARD_WIDTH2), "height", "90"}))), data.item, data.itemId, data.title, data.owned ? 90f : 180f, data.owned ? 64f : 78f); item.setChildText("Name", data.subtitle == null ? "" : data.subtitle.toUpperCase()); item.findChild("Name").forceWrap = true; item.setChildText("Time", data.detail); item.findChild("Time").color = Color.WHITE; return card; }

  private void scrollRewards(float offset) { float anchor = CARD_WIDTH2 / 2 - offset; for (int i = 0; i < rewardCards.size; i++) { Widget card = rewardCards.get(i); float x = anchor + i * CARD_WIDTH2; card.visible = x > -CARD_WIDTH2 && x < VISIBLE_LIMIT; card.setOffset(x, 0); } }

  // Reel decelerates with a quartic ease-out, ticking as each card passes the marker, then pulses the winning card.
  private void updateSpin2(float delta) { if (pendingGift2 == null) return; if (giftPanel2 == null || giftPanel2.parent == null) { AccountNetwork.Gift gift = pendingGift2; pendingGift2 = null; giftPanel2 = null; showGiftPopup(gift); return; } if (settleTimer >= 0) { settleTimer -= delta; if (winningCard != null) winningCard.alpha = 0.75f + 0.25f * MathUtils.sin(settleTimer * 14); if (settleTimer < 0) { AccountNetwork.Gift gift = pendingGift2; Widget old = giftPanel2; pendingGift2 = null; giftPanel2 = null; closePopup(old, () -> showGiftPopup(gift)); } return; } spinTime2 += delta; float progress = Math.min(1f, spinTime2 / SPIN_DURATION); float eased = 1 - (float) Math.pow(1 - progress, 4); scrollRewards(spinDistance * eased); int slot = (int) ((spinDistance * eased + CARD_WIDTH2 / 2) / CARD_WIDTH2); tickTimer -= delta; if (slot != lastSlot) { lastSlot = slot; if (tickTimer <= 0) { playSound("sfx_menu_select"); tickTimer = 0.05f; } } if (progress >= 1) { settleTimer = SETTLE_HOLD; playSound("sfx_mp_xp_gain"); if (winningCard != null) { Widget name = winningCard.findDescendant("Name"); if (name != null) name.color = Color.valueOf("ff9000"); } giftContent.text = Localizer2.pick("VOC\u00ca GANHOU!", "YOU GOT IT!"); } }

  private void setupDemoClan(boolean searching) { AccountNetwork.ClanInfo clan = new AccountNetwork.ClanInfo(); clan.id = 1; clan.name = "Mafia Brasil"; clan.tag = "MAFIA"; clan.maxMembers = 20; clan.warMmr = 1048; clan.warWins = 5; clan.warLosses = 2; String[] names = {GameState.playerName, "Sniper_Mae", "Zezinho", "Carla-BR", "NovatoX"}; clan.members = new AccountNetwork.ClanMember[names.length]; for (int i = 0; i < names.length; i++) { AccountNetwork.ClanMember member = new AccountNetwork.ClanMember(); member.id = i == 0 ? getPlayerId() : 100 + i; member.nick = names[i]; member.online = i < 4; member.leader = i == 0; member.xp = 90000 / (i + 1); clan.members[i] = member; } clan.leaderId = clan.members[0].id; String[][] battles = {{"BR", "1", "50", "41", "16"}, {"KING", "2", "3", "7", "-14"}, {"SNIPE", "1", "50", "12", "9"}, {"NOOB", "1", "7", "0", "4"}}; clan.wars = new AccountNetwork.ClanWarEntry[battles.length]; for (int i = 0; i < battles.length; i++) { AccountNetwork.ClanWarEntry battle = new AccountNetwork.ClanWarEntry(); battle.enemyTag = battles[i][0]; battle.result = Integer.parseInt(battles[i][1]); battle.score = Integer.parseInt(battles[i][2]); battle.enemyScore = Integer.parseInt(battles[i][3]); battle.mmrChange = Integer.parseInt(battles[i][4]); battle.rated = true; battle.forfeit = i == 3; clan.wars[i] = battle; } clanInfo = clan; AccountNetwork.ClanWarState war = new AccountNetwork.ClanWarState(); war.enabled = true; war.minSize = 2; war.maxSize = 5; war.myParty = 1; war.searching = searching; war.searchSeconds = 83; war.searchingClans = 2; AccountNetwork.ClanWarParty party1 = new AccountNetwork.ClanWarParty(); party1.id = 1; party1.leader = GameState.playerName; party1.members = 3; party1.searching = searching; AccountNetwork.ClanWarParty party2 = new AccountNetwork.ClanWarParty(); party2.id = 2; party2.leader = "Carla-BR"; party2.members = 1; war.parties = new AccountNetwork.ClanWarParty[]{party1, party2}; war.members = new AccountNetwork.ClanWarMember[3]; for (int i = 0; i < 3; i++) { AccountNetwork.ClanWarMember member = new AccountNetwork.ClanWarMember(); member.id = clan.members[i].id; member.nick = clan.members[i].nick; member.xp = clan.members[i].xp; member.leader = i == 0; member.ready = i != 2 || searching; member.vip = i == 1; member.vipLevel = 2; war.members[i] = member; } game.accountClient.clanWar = war; game.accountClient.clanWarVersion++; }

  private void openDemoPackage() { String[][] rows = {{"0", "1000", "0", ""}, {"7", "3", "0", ""}, {"2", "0", "1", "AK47"}, {"2", "0", "1", "AWM CAMO"}, {"6", "0", "1", "HELMET_1"}, {"4", "0", "1", ""}, {"0", "500", "0", ""}, {"2", "0", "1", "M4A1 CAMO"}}; AccountNetwork.Gift[] pool = new AccountNetwork.Gift[rows.length]; for (int i = 0; i < rows.length; i++) { AccountNetwork.Gift gift = new AccountNetwork.Gift(); gift.kind = Integer.parseInt(rows[i][0]); gift.amount = Integer.parseInt(rows[i][1]); gift.days = Integer.parseInt(rows[i][2]); gift.item = rows[i][3]; pool[i] = gift; } openPackage(BoxRegistry.getBoxName(0), "Consumer01", AccountNetwork.BOX_FRAMES[0], pool[7], pool); }

  private static final class ShopEntry {
    final int kind;
    final String title, iconName, iconRegion, itemId;
    final ItemDef entry;
    final int level;

    ShopEntry(int kind, String title, String sprite, String frame) { this.kind = kind; this.title = title; this.iconName = "Consumer01"; this.iconRegion = sprite; this.itemId = frame; this.entry = null; this.level = -1; }

    ShopEntry(ItemDef entry) { this.kind = 4; this.title = entry.key; this.iconName = entry.sprite; this.iconRegion = entry.frame; this.itemId = GameState.gearKey(entry.name); this.entry = entry; this.level = -1; }

    ShopEntry(String key) { this.kind = 8; String number = key.replaceAll("^.*?([0-9]+)$", "$1"); boolean numbered = number.matches("[0-9]+"); this.title = Localizer2.pick("KIT DE ARMADURA", "ARMOR KIT") + (numbered ? " " + number : ""); this.iconName = "Consumer01"; this.iconRegion = numbered && Integer.parseInt(number) >= 1 && Integer.parseInt(number) <= 3 ? "F_ARMOR_" + number : "F_ARMOR_1"; this.itemId = key; this.entry = null; this.level = -1; }

    boolean isArmorKit() { return kind == 8; }

    ShopEntry(int level) { this.kind = 3; this.title = GameState.vipName(level); this.iconName = "Consumer01"; this.iconRegion = "F_VIP_" + level; this.itemId = GameState.vipKey(level); this.entry = null; this.level = level; }

    boolean isConsumable() { return kind == 5 || kind == 6 || kind == 7; }

    int getAmount() { return kind == 7 ? GameState.getClanXpCardCount() : kind == 6 ? GameState.renameCards : GameState.healthKits; }

    String describe(int value) { return kind == 7 ? value + (value == 1 ? Localizer2.pick(" HORA", " HOUR") : Localizer2.pick(" HORAS", " HOURS")) : isConsumable() ? "x" + value : PriceList.formatDays(value); }

    PriceList getInfo() { if (isArmorKit()) { PriceList kit = GameState.gearKitPrices.get(itemId); return kit != null ? kit : new PriceList(); } if (kind == 7) return GameState.clanXpCardPrices; if (kind == 6) return GameState.renameCardPrices; if (isConsumable()) return GameState.healthKitPrices; if (entry != null) { PriceList info = GameState.itemsByName.get(entry.name.toUpperCase()); return info != null ? info : new PriceList(); } return kind == 3 ? GameState.vipPrices[level] : GameState.bag2Prices; }

    boolean isOwned() { if (isArmorKit()) return false; if (isConsumable()) return getAmount() > 0; if (entry != null) return GameState.ownedGear.contains(entry.name); return kind == 3 ? GameState.getRemainingTime(itemId) > 0 : GameState.bag2Owned; }

    long getTimeLeft() { return isOwned() && !isConsumable() ? GameState.getRemainingTime(itemId) : -1; }

    boolean isExpired() { return isOwned() && !isConsumable() && getTimeLeft() < 0; }

    String[] getDetails() { if (isArmorKit()) { String[] keys = GameState.gearKitItems.getOrDefault(itemId, new String[0]); List<String> slots = new ArrayList<>(); String tier = ""; for (String key2 : keys) { ItemDef piece = ItemDef.findByName(key2.trim()); if (piece == null) continue; slots.add("Boots".equals(piece.type) ? Localizer2.pick("botas", "boots") : "Helmet".equals(piece.type) ? Localizer2.pick("capacete", "helmet") : "Armor".equals(piece.type) ? Localizer2.pick("colete", "vest") : "Gloves".equals(piece.type) ? Localizer2.pick("luvas", "gloves") : Texts.translate(piece.key)); if (piece.name.matches(".*_[0-9]+")) tier = piece.name.substring(piece.name.lastIndexOf('_') + 1); } String list = slots.size() <= 1 ? String.join("", slots) : String.join(", ", slots.subList(0, slots.size() - 1)) + Localizer2.pick(" e ", " and ") + slots.get(slots.size() - 1); return new String[]{keys.length + Localizer2.pick(" pe\u00e7as: ", " pieces: ") + list + (tier.isEmpty() ? "" : Localizer2.pick(" (n\u00edvel ", " (level ") + tier + ")"), Localizer2.pick("Todas as pe\u00e7as juntas" + (GameState.gearKitDiscounts.getOrDefault(itemId, 0) > 0 ? " com " + GameState.gearKitDiscounts.getOrDefault(itemId, 0) + "% de desconto" : "") + ". Cada uma ganha os dias.", "All pieces together" + (GameState.gearKitDiscounts.getOrDefault(itemId, 0) > 0 ? " with " + GameState.gearKitDiscounts.getOrDefault(itemId, 0) + "% off" : "") + ". Each gets the days.")}; } if (entry != null && "BackBag".equals(entry.type)) return new String[]{MenuScreen2.describeStats(entry).replace("\n", "   "), Localizer2.pick("Aparece nas costas do seu personagem. S\u00f3 um por vez.", "Shows on your character's back. One at a time.")}; if (entry != null) return new String[]{Texts.translate(entry.description), MenuScreen2.describeStats(entry).replace("\n", "   ")}; if (kind == 7) { int percent = Math.round(GameState.defaultClanXpBonus * 100); long remaining = GameState.getClanXpRemaining(); return new String[]{Localizer2.pick("+" + percent + "% de XP para todo o cl\u00e3. S\u00f3 com cash.", "+" + percent + "% XP for the whole clan. Cash only."), remaining > 0 ? Localizer2.pick("Ativo: falta " + GameState.formatDuration(remaining) + ". Outro soma o tempo.", "Active: " + GameState.formatDuration(remaining) + " left. Another adds time.") : Localizer2.pick("Ative no INVENT\u00c1RIO. Outro cart\u00e3o soma o tempo.", "Activate it in INVENTORY. Another card adds time.")}; } if (kind == 6) return new String[]{Localizer2.pick("Troca o seu apelido (gasta um cart\u00e3o).", "Changes your nickname (uses one card)."), Localizer2.pick("Use em INVENT\u00c1RIO > Consum\u00edveis.", "Use it in INVENTORY > Consumables.")}; if (isConsumable()) return new String[]{Localizer2.pick("Recupera " + GameState.healthKitHeal + " de vida aos poucos (2,5 por segundo).", "Regenerates " + GameState.healthKitHeal + " health over time (2.5 per second)."), Localizer2.pick("Na partida: tecla H ou o bot\u00e3o ao lado da vida.", "In the match: H key or the button next to your health.")}; if (kind == 3) { int spins = GameState.vipLevelSpins[level]; return new String[]{Texts.format("TXT_VIP_BONUS_2", Math.round(GameState.vipXpBonuses[level] * 100)) + "    " + Texts.format("TXT_VIP_BONUS_1", Math.round(GameState.vipCoinBonuses[level] * 100)), Localizer2.pick(spins + (spins == 1 ? " giro" : " giros") + " VIP por dia na roleta. Com mais de um VIP, vale o maior.", spins + " VIP wheel spin" + (spins == 1 ? "" : "s") + " per day. With more than one VIP, the highest counts.")}; } String[] lines = Texts.translate("TXT_DES_WEAPON_BAG").replace("\\n", "\n").split("\n", 2); return new String[]{lines[0], lines.length > 1 ? lines[1] : ""}; }
  }

  private static String getKitTitle(int row) { return KIT_PREFIX.equals(KIT_TABLE[row][0]) ? Localizer2.pick("KITS DE ARMADURA", "ARMOR KITS") : Texts.translate(KIT_TABLE[row][0]); }


    private float bannerY;

    private Widget currentPanel;
    private FlickScroller carousel;
    private FlickScroller itemScroller;

    private static final class ItemDetail {
        String title;
        String subtitle;
        String description;
        String footer;
        WeaponDef item;
    }

    static final String PURPLE = "c58bff";
    static final String GOLD = "d4a017";

    private Array<ShopEntry> buildConsumerEntries() {
        Array<ShopEntry> entries = new Array<ShopEntry>();
        String filter = KIT_TABLE[highlightedEntry][2];
        if (filter == null) {
            entries.add(COMMON_TIER);
            entries.add(HEALTH_REGEN_TAB);
            entries.add(EPIC_TIER);
            
            if (!GameState.clanXpCardPrices.isEmpty())
                entries.add(new ShopEntry(7, Localizer2.pick("CART\u00c3O XP DO CL\u00c3", "CLAN XP CARD"), "F_EXP_CARD", null));

            for (ItemDef item : ItemDef.getItems()) {
                if ("RebornCard".equals(item.type) && GameState.itemsByName.containsKey(item.name.toUpperCase()))
                    entries.add(new ShopEntry(item));
            }
        }else if ("\u0001kit".equals(filter)) {
            for (String name : GameState.gearKitPrices.keySet()) entries.add(new ShopEntry(name));
        }else if ("\u0001mag".equals(filter)) {
            for (ItemDef i : ItemDef.getItems())
                if (ItemDef.getMagazineWeapon(i.type) != null && GameState.itemsByName.containsKey(i.name.toUpperCase())) entries.add(new ShopEntry(i));
        }else{
            for (ItemDef i : ItemDef.getItems())
                if (i.type.equals(filter) && GameState.itemsByName.containsKey(i.name.toUpperCase())) entries.add(new ShopEntry(i));
        }
        return entries;
    }

    private static final String[] categoryColors;
    private static final String[] categoryNames;

    private static final String[][] categories;

    /**
     * Página do VIP:
     *  - 1 caixa por nível no lado esquerdo (mostra se o nível está comprado/ativo);
     *  - clicar no nível mostra no lado direito seus ganhos, skins e os prazos para comprar.
     */
    private void buildVipPage(Widget parent) {
        int activeVip = GameState.highestVipLevel();

        //lista os níveis à venda no servidor ou que o jogador já tem
        List<Integer> buyable = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++) {
            if (GameState.vipPrices[i].size() > 0 || GameState.getRemainingTime(GameState.vipKey(i)) > 0) buyable.add(i);
        }
        if (buyable.isEmpty()) buyable.add(1);

        if (selectedVipCategory < 0 || !buyable.contains(selectedVipCategory)) selectedVipCategory = activeVip >= 0 && buyable.contains(activeVip) ? activeVip : buyable.get(0);
        int nv = selectedVipCategory;
        int passTier = getVipTier();

        addWidget("ShopVIP/VIPTitle", parent).setChildText("Text", "VIP");

        //lado esquerdo: uma caixa por nível (sem linha de preço: estado + ganhos)
        Widget left = addWidget("ShopVIP/Category", parent);
        for (int row = 0; row < buyable.size(); row++) {
            final int lv = buyable.get(row);
            Widget box = setAction(addWidget("ShopVIP/CategoryItem", left), () -> { selectedVipCategory = lv; refreshTab(); });
            box.setOffset(0, row * 70);
            box.findChild("BG").alpha = lv == nv ? 3 : 1;
            addIcon(box.findChild("IMG"), "Consumer01", "F_VIP_" + lv, 55, 60);
            box.setChildText("Text", GameState.vipName(lv));
            box.findChild("Text").offsetY = -10f; //mais perto do top
            box.findChild("Text").color = Color.valueOf(categoryColors[lv]).lerp(Color.WHITE, .45f); //mais clara
            long left2 = GameState.getRemainingTime(GameState.vipKey(lv));
            Widget info = box.addChild(new Widget(makeDescriptor("Status", new String[]{
                "type", "Text", "font", "Arial", "width", "150", "height", "20", "paddingX", "150", "paddingY", "38", "textAlignY", "Middle",
                "color", left2 > 0 ? "41ec1a" : "9B9B9B",
            })));
            info.scale = .75f;
            info.text = left2 > 0 ? (lv == activeVip ? Localizer2.pick("ATIVO", "ACTIVE") : Localizer2.pick("TEM (vale o maior)", "OWNED (highest counts)")) : (lv == passTier ? Localizer2.pick("+ PASSE DE BATALHA", "+ BATTLE PASS") : "+" + Math.round(GameState.vipXpBonuses[lv] * 100) + "% XP  +" + Math.round(GameState.vipCoinBonuses[lv] * 100) + "% $");
            if (left2 <= 0 && lv == passTier) info.color = highlightColor;
        }

        //lado direito: perks, skins e preços do nível em foco
        Widget right = addWidget("Shop/RightContent", parent);
        Color accent = Color.valueOf(categoryColors[nv]);
        long activeLeft = GameState.getRemainingTime(GameState.vipKey(nv));

        Widget band = right.addChild(new Widget(makeDescriptor("Band", new String[]{
            "type", "Rect", "color", categoryColors[nv], "opacity", "85", "width", "550", "height", "34",
        })));
        Widget title = band.addChild(new Widget(makeDescriptor("Name", new String[]{
            "type", "Text", "font", "ArialBold", "color", "ffffff", "width", "250", "height", "34", "paddingX", "14", "textAlignY", "Middle",
        })));
        title.text = GameState.vipName(nv);
        Widget state = band.addChild(new Widget(makeDescriptor("State", new String[]{
            "type", "Text", "font", "Arial", "color", "ffffff", "width", "330", "height", "34", "alignX", "Right", "paddingX", "14", "textAlignX", "Right", "textAlignY", "Middle",
        })));
        state.scale = .85f;
        state.text = activeLeft > 0 ? (nv == activeVip ? Localizer2.pick("ATIVO - ", "ACTIVE - ") : Localizer2.pick("TEM - ", "OWNED - ")) + GameState.formatDuration(activeLeft) : Localizer2.pick("N\u00e3o ativo", "Not active");

        Widget body = right.addChild(new Widget(makeDescriptor("Body", new String[]{
            "type", "Rect", "color", "000000", "opacity", "45", "width", "550", "height", "296", "paddingY", "34",
        })));

        //ícone grande do nível à esquerda
        addIcon(body.addChild(new Widget(makeDescriptor("Icon", new String[]{ "width", "150", "height", "130", "paddingX", "6", "paddingY", "8" }))), "Consumer01", "F_VIP_" + nv, 140, 125);

        //ganhos do nível e as skins que ele libera enquanto durar
        List<String> skins = GameState.vipLevelWeapons[nv];
        int spins = GameState.vipLevelSpins[nv];
        String[][] perks = {
            {"+" + Math.round(GameState.vipXpBonuses[nv] * 100) + "%", Localizer2.pick(" de XP nas partidas", " XP in matches")},
            {"+" + Math.round(GameState.vipCoinBonuses[nv] * 100) + "%", Localizer2.pick(" de moedas nas partidas", " coins in matches")},
            {String.valueOf(spins), Localizer2.pick(spins == 1 ? " giro VIP por dia na roleta" : " giros VIP por dia na roleta", " VIP wheel spin(s) per day")},
            {String.valueOf(skins.size()), Localizer2.pick(skins.size() == 1 ? " skin liberada enquanto durar" : " skins liberadas enquanto durar", " skin(s) unlocked while it lasts")},
        };
        for (int i = 0; i < perks.length; i++) {
            Widget row = body.addChild(new Widget(makeDescriptor("Perk" + i, new String[]{
                "type", "Text", "font", "Arial", "color", "ffffff", "width", "380", "height", "26",
                "paddingX", "165", "paddingY", String.valueOf(8 + 24 * i), "textAlignY", "Middle",
            })));
            row.palette = new Color[]{null, Color.valueOf("41ec1a")}; //<1> verde VIP
            row.scale = .9f;
            row.text = "<1>" + perks[i][0] + "<0>" + perks[i][1];
        }
        Widget perkNote = body.addChild(new Widget(makeDescriptor("Note", new String[]{
            "type", "Text", "font", "Arial", "color", "9B9B9B", "width", "375", "height", "34", "paddingX", "165", "paddingY", "104", "textAlignY", "Top",
        })));
        perkNote.fitToBox = true;
        perkNote.scale = .72f;
        perkNote.text = Localizer2.pick("Comprar o mesmo VIP de novo soma os dias. Com os dois ativos vale o melhor.", "Buying the same VIP again adds days. With both active, the best one counts.");
        if (nv == passTier) { //passe de batalha da temporada: no lugar da nota, vira CTA para o menu Passe
            perkNote.visible = false;
            Widget cta = setAction(addPassRect(body, "ffc83d", 100, 165, 104, 375, 28), this::openPass);
            addPassRect(cta, "2b2416", 100, 2, 2, 371, 24);
            addPassText(cta, "ArialBold", "ffc83d", 0, 0, 375, 28, Localizer2.pick("LIBERA O PASSE PREMIUM DA TEMPORADA  >", "UNLOCKS THE SEASON'S PREMIUM PASS  >"), .8f, "Center");
        } else if (GameState.vipPrices[passTier].size() > 0) {
            perkNote.text = Localizer2.pick("O PASSE PREMIUM da temporada vem no ", "The season's PREMIUM PASS comes with ") + GameState.vipName(passTier) + ". " + Localizer2.pick("Comprar de novo soma os dias.", "Buying again adds days.");
        }
        Widget wTitle = body.addChild(new Widget(makeDescriptor("WeaponsTitle", new String[]{
            "type", "Text", "font", "Arial", "color", "ff9000", "width", "530", "height", "20", "paddingX", "12", "paddingY", "136", "textAlignY", "Middle",
        })));
        wTitle.scale = .8f;
        wTitle.text = skins.isEmpty() ? "" : Localizer2.pick("SKINS LIBERADAS ENQUANTO DURAR (s\u00f3 visual, na arma que voc\u00ea tem)", "SKINS UNLOCKED WHILE IT LASTS (looks only, on weapons you own)");
        wTitle.forceWrap = true;

        //skins do nível em grade 8x2, ou 9x3 quando passam de 16; o resto vira "+N"
        int maxRows = skins.size() > 16 ? 3 : 2;
        int cols = skins.size() > 16 ? 9 : 8;
        float wIconW = skins.size() > 16 ? 59.1f : 66.5f;
        float wIconH = skins.size() > 16 ? 28f : 40f;
        for (int i = 0; i < skins.size() && i < cols * maxRows; i++) {
            final WeaponDef w = WeaponDef.findByName(skins.get(i));
            Widget sq = body.addChild(new Widget(makeDescriptor("W" + i, new String[]{ "type", "Rect", "color", "ffffff", "opacity", "7", "width", String.valueOf(wIconW - 4), "height", String.valueOf(wIconH - 4) })));
            sq.setOffset(9 + (i % cols) * wIconW, 156 + (i / cols) * wIconH);
            if (w != null) {
                addItemIcon(sq, w, wIconW - 12, wIconH - 10);
                setAction(sq, () -> showMessage(w.name + "\n" + Localizer2.pick("Skin liberada enquanto o " + GameState.vipName(nv) + " durar (precisa ter a arma).", "Skin unlocked while " + GameState.vipName(nv) + " lasts (you need the weapon).")));
            }
        }
        
        if (skins.size() > cols * maxRows) {
            Widget more = body.addChild(new Widget(makeDescriptor("More", new String[]{
                "type", "Text", "font", "Arial", "color", "ffffff", "width", "60", "height", "20",
                "paddingX", "478", "paddingY", "136", "textAlignX", "Right", "textAlignY", "Middle",
            })));
            more.scale = .8f;
            more.text = "+" + (skins.size() - cols * maxRows);
        }

        //preços: uma coluna por opção de prazo, com os dias em cima e os botões de compra embaixo
        PriceList pl = GameState.vipPrices[nv];
        ShopEntry vipEntry = new ShopEntry(nv);
        int n = pl.size();
        if (n == 0) body.addChild(new Widget(makeDescriptor("NotForSale", new String[]{ "type", "Text", "font", "Arial", "color", "9B9B9B", "width", "550", "height", "30", "paddingY", "262", "textAlignX", "Center", "textAlignY", "Middle" }))).text = Localizer2.pick("Este n\u00edvel n\u00e3o est\u00e1 \u00e0 venda no servidor.", "This level is not for sale on the server.");
        float cw = 550f / Math.max(1, n);
        boolean onlyCash = n > 0;
        for (int i = 0; i < n; i++) if (pl.coins.get(i) > 0) onlyCash = false;
        if (onlyCash) { //VIP só com cash: aviso ao lado do nome do nível
            float tw = new GlyphLayout(renderer.getFont("ArialBold"), title.text).width;
            Widget note = band.addChild(new Widget(makeDescriptor("CashOnly", new String[]{
                "type", "Text", "font", "Arial", "color", "ffe27a", "width", "200", "height", "34",
                "paddingX", String.valueOf(Math.round(14 + tw + 12)), "textAlignY", "Middle",
            })));
            note.scale = .8f;
            note.text = Localizer2.pick("s\u00f3 com dinheiro (cash)", "cash only");
        }
        for (int i = 0; i < n; i++) {
            int days = pl.days.get(i);
            int coinPrice = pl.coins.get(i);
            int cashPrice = pl.cash.get(i);
            float colX = i * cw;
            Widget dur = body.addChild(new Widget(makeDescriptor("Days" + i, new String[]{
                "type", "Text", "font", "ArialBold", "color", "ffffff", "width", String.valueOf(cw), "height", "20", "textAlignX", "Center", "textAlignY", "Middle",
            })));
            dur.setOffset(colX, 242);
            dur.scale = .8f;
            dur.text = (activeLeft > 0 ? "+" : "") + PriceList.formatDays(days);
            if (nv == passTier) { //passe da temporada: o prazo vai até o fim da temporada
                dur.text = Localizer2.pick("AT\u00c9 O FIM DA TEMPORADA  -  ", "UNTIL THE SEASON ENDS  -  ") + PriceList.formatDays(days);
                if (activeLeft > 0) { //já tem o passe: sem botão de compra
                    Widget have = body.addChild(new Widget(makeDescriptor("Have", new String[]{
                        "type", "Text", "font", "ArialBold", "color", "ffc83d", "width", String.valueOf(cw), "height", "40", "textAlignX", "Center", "textAlignY", "Middle",
                    })));
                    have.setOffset(colX, 262);
                    have.scale = .8f;
                    have.text = Localizer2.pick("VOC\u00ca J\u00c1 TEM O PASSE DESTA TEMPORADA", "YOU ALREADY HAVE THIS SEASON'S PASS");
                    continue;
                }
            }
            if (coinPrice > 0 && cashPrice > 0) { //dois botões (moeda | cash)
                float bw = (cw - 18) / 2f;
                addBuyButton(body, colX + 6, 264, bw, "F_BUTTON_GREEN", "F_COIN", formatCoins(coinPrice), () -> purchaseEntry(vipEntry, days, false));
                addBuyButton(body, colX + 12 + bw, 264, bw, "F_BUTTON_ORANGE", "F_CASH", formatCoins(cashPrice), () -> purchaseEntry(vipEntry, days, true));
            } else {
                float bw = Math.min(cw - 12, 180);
                float bx = colX + (cw - bw) / 2f;
                if (cashPrice > 0) addBuyButton(body, bx, 264, bw, "F_BUTTON_ORANGE", "F_CASH", formatCoins(cashPrice), () -> purchaseEntry(vipEntry, days, true));
                else if (coinPrice > 0) addBuyButton(body, bx, 264, bw, "F_BUTTON_GREEN", "F_COIN", formatCoins(coinPrice), () -> purchaseEntry(vipEntry, days, false));
            }
        }
    }

    private void addBuyButton(Widget parent, float x, float y, float w, String imgId, String coinId, String price, Runnable action) {
        Widget btn = parent.addChild(new Widget(makeDescriptor("Buy" + imgId, new String[]{
            "type", "Sprite", "sprite", "MenuUI", "frame", imgId, "width", String.valueOf(w), "height", "28", "opacityHover", "70", "stretch", "true",
        })));
        btn.setOffset(x, y);
        addIcon(btn.addChild(new Widget(makeDescriptor("Coin", new String[]{ "width", "24", "height", "28", "paddingX", "5" }))), "MenuUI", coinId, 22, 20);
        Widget text = btn.addChild(new Widget(makeDescriptor("Value", new String[]{
            "type", "Text", "font", "ArialBold", "color", "ffffff", "width", String.valueOf(w - 30), "height", "28", "paddingX", "28", "textAlignX", "Center", "textAlignY", "Middle",
        })));
        text.scale = .8f;
        text.text = price;
        setAction(btn, action);
    }

    private void buildConsumerPage(Widget parent) {
        addWidget("ShopConsumer/CategoryTitle", parent);

        Widget categoryWrap = addWidget("ShopConsumer/Category", parent);
        carousel = new FlickScroller(categoryWrap, categoryScroll);

        for (int row = 0; row < KIT_TABLE.length; row++) {
            final int categoryIndex = row;
            Widget categoryBG = setAction(addWidget("ShopConsumer/CategoryItem", categoryWrap), () -> { highlightedEntry = categoryIndex; consumerScrollOffset = 0f; refreshTab(); });
            carousel.addChild(categoryBG, 0, row * 70, 65);
            categoryBG.setChildText("Text", getKitTitle(row));
            categoryBG.findChild("BG").alpha = row == highlightedEntry ? 3 : 1;
            addIcon(categoryBG.findChild("IMG"), "Consumer01", KIT_TABLE[row][1], 55, 55);
        }

        Widget right = addWidget("Shop/RightContent", parent);
        Widget wrap = addWidget("ShopConsumer/Consumer", right);
        Array<ShopEntry> items = buildConsumerEntries();

        itemScroller = new FlickScroller(wrap, consumerScrollOffset);

        for (int i = 0; i < items.size; i++) {
            final ShopEntry entry = items.get(i);
            Widget col = setAction(addWidget("ShopConsumer/ConsumerItem", wrap), () -> openShopEntry(entry));
            itemScroller.addChild(col, i % 2 * 248, i/2 * 170, 165);
            final PriceList info = entry.getInfo();
            final boolean owned = entry.isOwned();

            for (String id : new String[]{ "BGTopRed", "TitleEvent", "Value3", "IconValue2" }) col.findChild(id).visible = false;
            col.findChild("BGTop").visible = !owned;
            col.findChild("BGTopGreen").visible = owned;
            col.setChildText("Title", Texts.translate(entry.title));
            col.findChild("Title").scale = .85f;
            col.findChild("ConsumerInfo").scale = .85f;

            int idx = info.cheapestIndex();
            //item consumível -> o saldo importa, não dura: mostra "Você tem N" em vez de duração
            if (entry.isConsumable()) {
                col.setChildText("ConsumerInfo", owned ? Localizer2.pick("Voc\u00ea tem ", "You have ") + entry.getAmount() : idx >= 0 ? entry.describe(info.days.get(idx)) : "");
            } else {
                col.setChildText("ConsumerInfo", owned ? formatLiveTime(entry.getTimeLeft()) : idx >= 0 && info.days.get(idx) > 0 ? PriceList.formatDays(info.days.get(idx)) : "");
            }

            boolean anyPrice = !entry.isExpired() && idx >= 0; //vencido = sem preço
            Widget coinRow = col.findChild("IconValue1");
            col.findChild("Value1").visible = anyPrice; //coin
            coinRow.visible = anyPrice;
            Widget cashRow = col.findChild("IconValue3");
            col.findChild("Value2").visible = anyPrice; //cash
            cashRow.visible = anyPrice;
            col.findChild("IconValue3").offsetX = 75;
            if (anyPrice) {
                col.setChildText("Value1", formatCoins(info.coins.get(idx))).setChildText("Value2", formatCoins(info.cash.get(idx)));
                col.findChild("IconValue1").visible = col.findChild("Value1").visible = info.coins.get(idx) > 0;
                col.findChild("IconValue3").visible = col.findChild("Value2").visible = info.cash.get(idx) > 0;
            }
            addIcon(col, entry.iconName, entry.iconRegion, 200, 80);
        }
    }

    /*
    * Builds the main menu's shop, inventory and multiplayer lobby panels into the root2 widget tree,
    * and handles item popups, purchases and room discovery. The lobby path runs from searchRooms,
    * which fills the volatile pendingRooms either directly from LAN discovery or from a background
    * thread that converts roomEntries, to refreshRoomList, which draws whatever the rooms array
    * holds. The shop path runs from buildShop, which lays out the category buttons for the current
    * tab and hands the content area to one per-category builder. Selection fields such as
    * currentCategory, selectedItem and upgradeWeapon are reset by callbacks, and then rebuildMenu or
    * refreshTab redraws from them. openShopEntry opens a purchase popup whose buttons lead to
    * purchaseEntry, which checks the balance before calling buyItem.
    */

    /**
     * Item viewer that is handed the local profile again after a slot is equipped and on every
     * onRefresh.
     */

    /**
     * Menu tab buttons; refreshRoomList treats index 4 as the lobby tab and writes the room count
     * into its FindMatch label.
     */

    /**
     * Rooms currently shown in the lobby; both refreshRoomList and quickPlay read from this list.
     */

    /**
     * Result slot that the RoomSearch thread writes, so it is volatile so that another thread
     * reading it sees the new array.
     */

    /**
     * Snapshot of the server room list that searchRooms converts; it starts empty, so converting
     * before any data arrives yields no rooms.
     */

    /**
     * True while a RoomSearch thread is running; searchRooms uses it to avoid starting a second
     * thread, and the thread clears it in a finally block.
     */
    private volatile boolean roomSearchRunning;
    private float refreshTimer;
    /**
     * Null until buildLobby runs; until then refreshRoomList only updates the tab label and
     * returns.
     */

    private Widget activePanel;
    private float panelTime;
    private boolean lanMode;
    private FlickScroller listView;
    private float hoverTime;
    private boolean hoverActive;
    private static final float PANEL_HEIGHT = 282.0F;

    private static final class OfferCard {
        String title;
        String subtitle;
        String detail;
        String icon;
        WeaponDef item;
    }
    private int compareIndex;
    private WeaponDef previewWeapon;
    private Object[] cachedRows;
    private int ammoCount;
    private Widget selectedCard;
    private boolean compareMode;
    /**
     * Cleared before joining any unlocked room, both from a room card and from quickPlay.
     */


    /**
     * Builds the info popup for one shop entry: a title, a status line, the icon, two description
     * lines, close and equip buttons, and one purchase column per duration in the entry's price
     * list.
     */
    private void openShopEntry(ShopEntry item) {
        PriceList info = item.getInfo();
        long timeLeft = item.getTimeLeft();
        boolean owned = item.isOwned();
        boolean expired = item.isExpired();
        Widget panel = openPopup(new String[]{"ConsumerInfo/BG", "ConsumerInfo/Popup"});
        // Index 1 is the second template opened above, the popup body; index 0 is its background.
        Widget popupRoot = panel.children.get(1);
        popupRoot.setChildText("Title", Texts.translate(item.title));
        popupRoot.setChildText("ItemInfo", item.isConsumable()
            ? Localizer2.pick("Voc\u00ea tem ", "You have ") + item.getAmount()
            : (!owned ? "" : expired ? Texts.translate("TXT_FOREVER") : Texts.format("TXT_REMAIN", GameState.formatTimeWithStatus(timeLeft, item.itemId))));
        popupRoot.findChild("RectBG1").visible = false;
        popupRoot.findChild("ImageBG1").visible = false;
        // Adds a 429x150 image area at padding (2, 34) that holds the item icon, drawn at 240x130.
        Widget spotlight = popupRoot.addChild(new Widget(makeDescriptor("Image",
                new String[]{"width", "429", "height", "150", "paddingX", "2", "paddingY", "34"})));
        addIcon(spotlight, item.iconName, item.iconRegion, 240.0F, 130.0F);
        // Both lines[0] and lines[1] are read, so getDetails must return at least two entries.
        String[] lines = item.getDetails();
        addWidget("ConsumerInfo/Des", popupRoot).setChildText("Text", lines[0]).findChild("Text").forceWrap = true;
        addWidget("ConsumerInfo/Des1", popupRoot).setChildText("Text", lines[1]).findChild("Text").forceWrap = true;
        setAction(addWidget("ConsumerInfo/Close", popupRoot), () -> closePopup(panel, null));
        // The equip button appears only for owned entries that have a gear entry; its label is
        // chosen from the equipped state at the moment the popup opens.
        if (item.entry != null && owned) {
            boolean equipped = GameState.equippedGear.contains(item.entry.name);
            // The equip, save, sound and refresh steps are passed to closePopup as its callback,
            // together with this popup.
            setAction(addWidget("ConsumerInfo/Equip", popupRoot), () -> closePopup(panel, () -> {
                GameState.equipGear(item.entry.name);
                GameState.save();
                playSound("sfx_menu_weapon_equip");
                refreshTab();
            })).setChildText("Title", equipped
                ? Localizer2.pick("DESEQUIPAR", "UNEQUIP")
                : Texts.translate("TXT_EQUIP"));
        }
        // Purchase options, one column per duration
        if (!expired && !info.isEmpty()) {
            int count = info.size();
            // Centres the columns in a 430-wide popup: each column is 98 wide with a 6 gap, so the
            // stride is 104; for example, count 3 gives (430 - 294 - 12) / 2 = 62, and the columns
            // sit at x 62, 166 and 270.
            float startX = (430.0F - count * 98.0F - (count - 1) * 6.0F) / 2.0F;
            for (int i = 0; i < count; i++) {
                int days = info.days.get(i);
                int coinPrice = info.coins.get(i);
                int cashPrice = info.cash.get(i);
                float columnX = startX + i * 104.0F;
                Widget days2 = popupRoot.addChild(new Widget(makeDescriptor("DayTitle",
                        new String[]{"type", "Text", "font", "Arial", "color", "cecece", "width", "98", "height", "25",
                        "textAlignX", "Center", "textAlignY", "Middle"})));
                days2.setOffset(columnX, 272.0F);
                // Consumables label the column with describe(days); other items show the formatted
                // duration, with a "+" prefix when the item is already owned and days is positive.
                days2.text = item.isConsumable() ? item.describe(days) : (owned && days > 0 ? "+" : "") + PriceList.formatDays(days);
                // A price of zero leaves that currency's button out of the column; coin buttons
                // sit at y 300 and cash buttons at y 340.
                if (coinPrice > 0) {
                    setAction(addWidget("ConsumerInfo/PurchaseCoin", popupRoot),
                            () -> closePopup(panel, () -> purchaseEntry(item, days, false))).setOffset(columnX, 300.0F)
                            .setChildText("Value", formatCoins(coinPrice));
                }
                if (cashPrice > 0) {
                    setAction(addWidget("ConsumerInfo/PurchaseCash", popupRoot),
                            () -> closePopup(panel, () -> purchaseEntry(item, days, true))).setOffset(columnX, 340.0F)
                            .setChildText("Value", formatCoins(cashPrice));
                }
            }
        }
    }

    /**
     * Looks up the price for the chosen duration, refuses if the matching balance is too low, and
     * otherwise calls buyItem with an id chosen by kind.
     */
    private void purchaseEntry(ShopEntry e, int days, boolean cash) {
        PriceList p = e.getInfo();
        int idx = p.days.indexOf(days);
        // If days is not in the price list, the cost is taken as 0, so the balance check below
        // always passes.
        int cost = idx < 0 ? 0 : (cash ? p.cash.get(idx) : p.coins.get(idx));
        if ((cash ? GameState.cash : GameState.coins) < cost) {
            showMessage(Localizer2.pick("Credito insuficiente.", "Not enough credit."));
            return;
        }
        // The id is the gear entry id if there is one, else "VIP" plus the level when level is 0
        // or more (level 2 gives "VIP2"), else itemId for armor kits, else null.
        buy(e.kind, e.entry != null ? e.entry.name : (e.level >= 0 ? "VIP" + e.level : (e.isArmorKit() ? e.itemId : null)), 0, cash, days);
    }

    /**
     * Opens the popup for the COMMON_TIER entry; showBuyBag2Hint calls this when bag 2 is tapped
     * before it is owned.
     */
    private void showDefault() {
        openShopEntry(COMMON_TIER);
    }

    /**
     * Selects and saves the slot first, so that the viewer and the tab are refreshed from the new
     * selection.
     */
    private void equipSlot(int slot) {
        GameState.selectBag(slot);
        GameState.save();
        previewModel.setWeapon(getPreviewWeapon());
        playSound("sfx_menu_weapon_equip");
        refreshTab();
    }

    /**
     * Builds the lobby with a menu bar holding create, quick play and refresh buttons at x 0, 150
     * and 300, plus a content area with the room list placed 45 below the top, under a tab line at
     * 30.
     */
    private void buildLobby() {
        Widget menuBar = addWidget("LobbyRoom/MenuBar", root2);
        Widget createButton = setAction(addWidget("LobbyRoom/ButtonCreate", menuBar), () -> showCreateMatchPopup(false));
        createButton.setOffset(0.0F, 3.0F);
        // The template's own text is hidden and replaced by a bold label added below, on a green
        // background at 0.9 opacity.
        createButton.findChild("Text").visible = false;
        createButton.findChild("BG").color = Color.valueOf("15a835");
        createButton.findChild("BG").alphaOverride = 0.9F;
        createButton.addChild(new Widget(makeDescriptor("Label",
                new String[]{"type", "Text", "width", "150", "height", "46", "font", "ArialBold", "textAlignX",
                "Center", "textAlignY", "Middle", "color", "ffffff"}))).text = Localizer2.pick("CRIAR SALA", "CREATE ROOM");
        setAction(addWidget("LobbyRoom/ButtonQuickPlay", menuBar), this::quickPlay).setOffset(150.0F, 3.0F).setChildText("Text", "TXT_QUICKPLAY");
        // The refresh button only sets roomRefreshTimer to zero.
        setAction(addWidget("LobbyRoom/Button", menuBar), () -> refreshTimer = 0.0F).setOffset(300.0F, 3.0F)
                .setChildText("Text", Localizer2.pick("ATUALIZAR", "REFRESH"));
        Widget content = addWidget("LobbyRoom/Content", root2);
        Widget lobbyMode = addWidget("LobbyRoom/LobbyMode", content);
        lobbyMode.findChild("BGD").visible = false;
        lobbyMode.findChild("Notification").visible = false;
        lobbyMode.setChildText("Text", lanMode ? Localizer2.pick("Salas na rede local", "LAN rooms") : Localizer2.pick("Salas abertas", "Open rooms"));
        // A tap on the title switches between the server rooms and the LAN rooms.
        setAction(lobbyMode, () -> { lanMode = !lanMode; refreshTab(); });
        addWidget("LobbyRoom/TabLine1", content).setOffset(0.0F, 30.0F);
        roomList = addWidget("LobbyRoom/RoomList", content);
        roomList.setOffset(0.0F, 45.0F);
        // Sets the timer to zero and draws the list at once from the current rooms, so the panel
        // is not empty while waiting.
        refreshTimer = 0.0F;
        refreshRoomList();
    }

    /**
     * Updates the lobby tab's room count, then rebuilds the room cards when the lobby panel
     * exists.
     */
    private void refreshRoomList() {
        Widget lobbyTab = tabButtons[4];
        // For example, 1 room gives "1 room" and 3 give "3 rooms"; with no rooms the label is
        // empty and the tab text goes back to offset 0.
        lobbyTab.setChildText("FindMatch", rooms.size > 0
                ? rooms.size + (rooms.size == 1 ? Localizer2.pick(" sala", " room") : Localizer2.pick(" salas", " rooms"))
                : "");
        lobbyTab.findChild("FindMatch").offsetY = -8.0F;
        lobbyTab.findChild("Text").offsetY = rooms.size > 0 ? -7.0F : 0.0F;
        if (roomList == null) {
            return;
        }
        roomList.children.clear();
        // Shows at most six rooms in two columns: index 3 goes to x 432 (3 % 2 = 1) and y 89 (3 /
        // 2 = 1).
        for (int index = 0; index < rooms.size && index < 6; index++) {
            LanDiscovery.Room room = rooms.get(index);
            // The map found here is used right away for its image and title, so room.map must name
            // a known map.
            LevelInfo map = LevelInfo.getLevel(room.map);
            Widget item = addWidget("LobbyRoom/Item", roomList);
            item.setOffset(index % 2 * 432.0F, index / 2 * 89.0F);
            item.findChild("IMG").texture = findRegion("Map", map.frame);
            item.setChildText("Mode", room.name + "\n" + Texts.translate(LevelInfo.modeLabel(room.mode)) + " - " + Texts.translate(map.name));
            resizeButton(item, "Mode", 271.0F).forceWrap = true;
            resizeButton(item, "Status", 271.0F).forceWrap = true;
            item.setChildText("Status",
                    (room.state == 0 ? Localizer2.pick("Na sala", "In lobby") : Localizer2.pick("Jogando", "Playing")) + "  "
                    + Texts.translate("TXT_PLAYERS") + ": " + room.players + "/" + room.maxPlayers
                    + (room.owner == null ? "" : "  " + room.owner) + "  " + Texts.translate("TXT_PING") + " "
                    + (room.pingMs < 0L ? "-" : room.pingMs + "ms"));
            // Colours the status line when a room is full.
            if (room.players >= room.maxPlayers) {
                item.findChild("Status").color = Color.valueOf("ed1a4c");
            }
            if (!room.country.isEmpty()) {
                item.addChild(new Widget(makeDescriptor("Flag",
                        new String[]{"type", "Sprite", "width", "30", "height", "20", "alignX", "Right", "alignY",
                        "Top", "paddingX", "12", "paddingY", "8", "sprite", "Flag", "frame", room.country, "stretch",
                        "true"})));
            }
            if (room.locked) {
                item.addChild(new Widget(makeDescriptor("Lock",
                        new String[]{"type", "Sprite", "width", "16", "height", "28", "alignX", "Right", "alignY",
                        "Bottom", "paddingX", "18", "paddingY", "12", "sprite", "MenuUI", "frame", "F_SHOP_LOCK"})));
            }
            // Locked rooms go through joinLockedRoom with a null password; open rooms clear
            // roomPassword before joining.
            setAction(item, () -> {
                if (room.locked) {
                    showPasswordPrompt(room.host, room.tcpPort, room.udpPort, null);
                } else {
                    roomPassword = "";
                    connectToServer(room.host, room.tcpPort, room.udpPort);
                }
            });
        }
        // With no rooms, a grey two-line message fills the list area instead.
        if (rooms.isEmpty()) {
            Widget empty = roomList.addChild(new Widget(makeDescriptor("Empty",
                    new String[]{"type", "Text", "width", "-1", "height", "120", "alignY", "Middle", "textAlignX",
                    "Center", "textAlignY", "Middle", "font", "Arial", "color", "9B9B9B"})));
            empty.fitToBox = true;
            empty.text = Localizer2.pick("Nenhuma sala aberta agora.\nCrie uma sala para os seus amigos entrarem.",
                    "No open rooms right now.\nCreate a room for your friends to join.");
        }
    }

    /**
     * In LAN mode pendingRooms is set at once from lanRooms; otherwise a ListRooms request is sent
     * if the account is logged in, and the roomEntries array held at this moment is converted on a
     * background thread.
     */
    private void searchRooms() {
        if (lanMode) {
            pendingRooms = lanRooms();
            return;
        }
        if (game.accountClient != null && game.accountClient.loggedIn()) {
            game.accountClient.send(new AccountNetwork.ListRooms());
        }
        // Only one conversion thread runs at a time; a call made while one is still running sends
        // the request but converts nothing.
        if (roomSearchRunning) {
            return;
        }
        roomSearchRunning = true;
        AccountNetwork.RoomEntry[] entries = roomEntries;
        // The ping is read on the calling thread before the thread starts; it is -1 when there is
        // no account service.
        int ping = game.accountClient == null ? -1 : game.accountClient.serverPing();
        // Host resolution may block, so the list is built off the render thread
        Thread thread = new Thread(() -> {
            try {
                pendingRooms = toRooms(entries, ping);
            } catch (RuntimeException e) {
                // On failure the error is logged and pendingRooms keeps its old value; the finally
                // block still clears roomSearchRunning.
                CrashReporter.writeReport("busca de salas", e);
                return;
            } finally {
                roomSearchRunning = false;
            }
        }, "RoomSearch");
        // As a daemon thread it does not keep the JVM running at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * LAN rooms: returns the last LAN search result and starts the next search on its own
     * thread, since LanDiscovery.search blocks for up to a second.
     */
    private Array<LanDiscovery.Room> lanRooms() {
        if (!lanSearching) {
            lanSearching = true;
            Thread thread = new Thread(() -> {
                try {
                    lanRooms = LanDiscovery.search(null, 1000);
                } finally {
                    lanSearching = false;
                }
            }, "LanSearch");
            thread.setDaemon(true);
            thread.start();
        }
        return lanRooms;
    }

    private volatile boolean lanSearching;

    /**
     * Converts server entries into Room objects, skipping null entries and entries that are not
     * dedicated, then drops rooms whose client list does not allow this client's kind.
     */
    private Array<LanDiscovery.Room> toRooms(AccountNetwork.RoomEntry[] entries, int ping) {
        Array<LanDiscovery.Room> result = new Array<>();
        for (AccountNetwork.RoomEntry entry : entries) {
            if (entry != null) {
                LanDiscovery.Room room = new LanDiscovery.Room();
                // Each host goes through resolveHost when an account service exists, and is copied
                // unchanged otherwise.
                room.host = game.accountClient == null ? entry.host : game.accountClient.resolveHost(entry.host);
                room.udpPort = entry.udpPort;
                room.name = entry.name == null ? "" : entry.name;
                room.owner = entry.owner;
                room.map = entry.map == null ? "" : entry.map;
                room.mode = entry.mode;
                room.players = entry.players;
                room.maxPlayers = entry.maxPlayers;
                room.state = entry.state;
                room.tcpPort = entry.port;
                room.clients = entry.clients;
                room.country = AccountNetwork.country(entry.country);
                room.locked = entry.locked;
                room.pingMs = -1L;
                // Only dedicated servers are listed; they share the account server's ping
                if (entry.dedicated) {
                    room.pingMs = ping;
                    result.add(room);
                }
            }
        }
        // Walks backwards so that removeIndex does not shift entries that have not been checked
        // yet.
        for (int i = result.size - 1; i >= 0; i--) {
            if (!AccountNetwork.roomAllows(result.get(i).clients, MainGame.getPlatformCode())) {
                result.removeIndex(i);
            }
        }
        return result;
    }

    /**
     * Joins the first room in list order that has a free slot and no lock; if there is none, it
     * opens the create-room dialog instead.
     */
    private void quickPlay() {
        for (LanDiscovery.Room room : rooms) {
            if (room.players < room.maxPlayers && !room.locked) {
                roomPassword = "";
                connectToServer(room.host, room.tcpPort, room.udpPort);
                return;
            }
        }
        showCreateMatchPopup(false);
    }

    /**
     * Gives a category button title by ordinal; a non-null categoryNames entry overrides the
     * built-in names for every category after SKINS.
     */
    private static String tabTitle(int index) {
        if (ShopCategory.values()[index] == ShopCategory.INVENTORY) return Localizer2.pick("MEUS ITENS", "MY ITEMS");
        if (ShopCategory.values()[index] == ShopCategory.WEAPON) return Localizer2.pick("ARMAS", "WEAPONS");
        if (ShopCategory.values()[index] == ShopCategory.SKINS) return "SKINS";
        if (categoryNames[index] != null) return Texts.translate(categoryNames[index]);
        if (ShopCategory.values()[index] == ShopCategory.MARKET) return Localizer2.pick("MERCADO", "MARKET");
        // Only BOXES reaches this point unless its categoryNames entry is set; the count of all
        // box gifts is appended, so 3 boxes give "BOXES (3)".
        int boxes = countBoxes(-1);
        return Localizer2.pick("CAIXAS", "BOXES") + (boxes > 0 ? " (" + boxes + ")" : "");
    }
    private int categoryIndex;
    private FlickScroller inventoryGrid;
    private Widget marketPanel;
    /**
     * Starts from the character index that PlayerState holds when the screen is created.
     */
    private int selectedCharacterIndex = GameState.character;

    /**
     * Shows the inventory grid for a section capped at 3, clearing item selections so that the
     * grid is shown rather than a detail view.
     */
    private void openInventory(int section) {
        currentTab2 = ShopCategory.INVENTORY;
        selectedItem = null;
        upgradeWeapon = null;
        selectedTab = Math.min(section, 3);
        consumerScrollOffset = 0.0F;
        showCategoryTab();
    }

    @Override
    protected void onInventoryRefresh(boolean hard) {
        // A hard refresh also scrolls the consumer list back to the top.
        if (hard) {
            consumerScrollOffset = 0.0F;
        }
        refreshTab();
    }

    @Override
    protected void showBuyBag2Hint() {
        showDefault();
    }

    @Override
    protected void showExpiredHint(WeaponDef item) {
        selectItem(item);
    }

    /**
     * Locked skins open the item popup instead of becoming the selection.
     */
    @Override
    protected void onItemClicked(WeaponDef item) {
        if (GameState.lockedSkins.contains(item.name)) {
            selectItem(item);
            return;
        }
        // The selection becomes the resolved alias, while selectedSkin keeps the exact item that
        // was clicked.
        selectedItem = WeaponDef.resolveAlias(item);
        selectedSkin = item;
        compareMode = false;
        compareIndex = 0;
        // Starts on the cheapest price option, or on 0 when cheapestIndex returns a negative
        // value.
        ammoCount = Math.max(0, item.price.cheapestIndex());
        upgradeWeapon = null;
        refreshTab();
    }

    /**
     * Like onItemSelected, except that the skin is looked up among the player's owned items for
     * the resolved alias.
     */
    @Override
    protected void onItemAction(WeaponDef item) {
        selectedItem = WeaponDef.resolveAlias(item);
        selectedSkin = GameState.findOwned(selectedItem);
        compareMode = false;
        compareIndex = 0;
        ammoCount = Math.max(0, item.price.cheapestIndex());
        upgradeWeapon = null;
        refreshTab();
    }

    @Override
    protected void focusedIndex() {
        previewModel.setWeapon(getPreviewWeapon());
    }

    /**
     * Rebuilds the shop bar and content; the cached view references are cleared first, so that
     * views from the previous build are not reused.
     */
    private void buildShop() {
        selectedCard = null;
        carousel = null;
        itemScroller = null;
        characterView = null;
        Widget menuBar = addWidget("Shop/MenuBar", root2);
        Array<ShopCategory> categories = new Array<>();
        // Only the categories that map to the current menu tab get buttons, in enum order.
        for (ShopCategory category : ShopCategory.values()) {
            if (tabFor(category) == currentTab) {
                categories.add(category);
            }
        }
        int size = categories.size;
        float[] widths = new float[size];
        float total = 0.0F;
        GlyphLayout layout = new GlyphLayout();
        for (int i = 0; i < size; i++) {
            layout.setText(renderer.getFont("ArialBold"), tabTitle(categories.get(i).ordinal()));
            // Each button is its title's text width plus 30.
            widths[i] = layout.width + 30.0F;
            total += widths[i];
        }
        // Shrink the buttons when their titles don't fit the bar
        float available = 769.0F - 4.0F * (size - 1);
        float scale = 1.0F;
        if (total > available) {
            scale = available / total;
            for (int i = 0; i < size; i++) {
                widths[i] *= scale;
            }
            total = available;
        }
        // The gap spreads the leftover width across the buttons and is kept between 4 and 60: four
        // buttons totalling 400 would get 123, which is capped to 60; with one button the gap is
        // 0.
        float gap = size < 2 ? 0.0F : Math.min(60.0F, Math.max(4.0F, (769.0F - total) / (size - 1)));
        float x = 48.0F;
        Object previous = null;
        for (int i = 0; i < size; i++) {
            ShopCategory category = categories.get(i);
            // Switching category clears cached rows, the selections and both scroll positions
            // before rebuilding.
            Widget button = setAction(menuBar.addChild(new Widget(renderer.uiLayout.getElement("Shop/Button").withWidth(widths[i]))), () -> {
                this.currentTab2 = category;
                cachedRows = null;
                selectedItem = null;
                upgradeWeapon = null;
                selectedCharacter = null;
                consumerScrollOffset = 0.0F;
                categoryScroll = 0.0F;
                showCategoryTab();
            });
            button.setOffset(x, 3.0F);
            button.setChildText("Text", tabTitle(category.ordinal()));
            if (scale < 1.0F) {
                // Shrinks the font by the same factor as the button.
                button.findChild("Text").fontScale *= scale;
            }
            // The current category gets a MenuSelect overlay of the same width at the same
            // position.
            if (category == currentTab2) {
                menuBar.addChild(new Widget(renderer.uiLayout.getElement("Shop/MenuSelect").withWidth(widths[i]))).setOffset(x, 3.0F);
            }
            x += widths[i] + gap;
        }
        Widget content = addWidget("Shop/Content", root2);
        // upgradeWeapon takes priority; because && binds tighter than ||, a list view is built
        // for any category other than WEAPON, SKINS and INVENTORY, or when nothing is selected,
        // and the detail view otherwise.
        if (upgradeWeapon != null) {
            buildUpgradePanel(content);
        } else if (currentTab2 != ShopCategory.WEAPON && currentTab2 != ShopCategory.SKINS
                && currentTab2 != ShopCategory.INVENTORY || selectedItem == null) {
            if (currentTab2 == ShopCategory.WEAPON) {
                buildWeaponShop(content);
            } else if (currentTab2 == ShopCategory.SKINS) {
                buildShop(content);
            } else if (currentTab2 == ShopCategory.CHARACTER) {
                buildCharacterTab(content);
            } else if (currentTab2 == ShopCategory.CONSUMER) {
                buildConsumerPage(content);
            } else if (currentTab2 == ShopCategory.VIP) {
                buildVipPage(content);
            } else if (currentTab2 == ShopCategory.BOXES) {
                buildConsumerPage2(content);
            } else if (currentTab2 == ShopCategory.MARKET) {
                buildMarket(content);
            } else {
                itemScroller = buildInventory(content, consumerScrollOffset);
            }
        } else {
            buildWeaponInfo(content);
        }
    }
    private Widget detailPopup;
    private FlickScroller prizeList;
    private static final float ITEM_ROW_HEIGHT = 34.0F;
    private static final float SECTION_HEIGHT = 24.0F;

    /**
     * Counts box gifts; a negative page counts all of them, and otherwise only gifts whose amount
     * equals page.
     */
    private static int countBoxes(int page) {
        int count = 0;
        for (AccountNetwork.Gift gift : GameState.gifts) {
            if (isBoxGift(gift) && (page < 0 || gift.amount == page)) count++;
        }
        return count;
    }

    /**
     * Returns false for null gifts, so lists that contain nulls can be scanned safely.
     */
    private static boolean isBoxGift(AccountNetwork.Gift gift) {
        return gift != null && gift.kind == 8;
    }

    /**
     * A negative remaining time becomes Long.MAX_VALUE, so gifts that never expire sort after
     * every gift that does.
     */
    private static long expiresAt(AccountNetwork.Gift gift) {
        long remaining = GameState.getGiftRemaining(gift);
        return remaining < 0 ? Long.MAX_VALUE : remaining;
    }

    /**
     * Box gifts are sorted by their box's registry index first, then by the soonest expiry.
     */
    private static Array<AccountNetwork.Gift> boxGiftsSorted(int page) {
        Array<AccountNetwork.Gift> gifts = new Array<>();
        for (AccountNetwork.Gift gift : GameState.gifts) {
            if (isBoxGift(gift) && (page < 0 || gift.amount == page)) {
                gifts.add(gift);
            }
        }
        gifts.sort((a, b) -> {
            int byTier = Integer.compare(BoxRegistry.findIndex(a.amount), BoxRegistry.findIndex(b.amount));
            if (byTier != 0) return byTier;
            return Long.compare(expiresAt(a), expiresAt(b));
        });
        return gifts;
    }

    /**
     * Gives every registered box id in registry order, followed by gift amounts not already in the
     * list, with each value appearing only once.
     */
    private static IntArray boxAmounts() {
        IntArray amounts = new IntArray();
        for (BoxRegistry.BoxEntry box : BoxRegistry.getBoxes()) {
            amounts.add(box.boxId);
        }
        for (AccountNetwork.Gift gift : GameState.gifts) {
            if (isBoxGift(gift) && !amounts.contains(gift.amount)) amounts.add(gift.amount);
        }
        return amounts;
    }

    /**
     * A negative remaining time means the gift never expires; otherwise the remaining time is
     * formatted with a prefix.
     */
    private static String expiryLabel(AccountNetwork.Gift gift) {
        long remaining = GameState.getGiftRemaining(gift);
        if (remaining < 0) return Localizer2.pick("Não vence", "Never expires");
        return Localizer2.pick("Vence em ", "Expires in ") + GameState.formatDuration(remaining);
    }

    /**
     * Missing market data counts as enabled; the box must also be tradable.
     */
    private boolean canAfford(int page) {
        return (marketData == null || marketData.enabled) && BoxRegistry.isTradable(page);
    }

    /**
     * Adds a small dark "PRIZES" tag at padding (151, 4) that opens the box detail for the given
     * page.
     */
    private void addPrizesTag(Widget parent, int page) {
        Widget tag = parent.addChild(new Widget(makeDescriptor("PrizesTag",
            new String[]{"type", "Rect", "color", "000000", "opacity", "45", "opacityHover", "70", "width", "84",
            "height", "22", "paddingX", "151", "paddingY", "4"})));
        addAlignedText(tag, "Text",
            Localizer2.pick("PRÊMIOS", "PRIZES"),
            0F, 0F, 84F, 22F, "ArialBold", "ffffff", "Center", 0.62F);
        setAction(tag, () -> openBoxDetail(page));
    }

    /*
    * Builds the shop's Box List page, the box detail popup with prize odds, and the market helpers
    * around them. buildConsumerPage2 asks the server for market data when it is missing or stale. It
    * then fills a carousel of box kinds and a two-column grid of owned boxes, filtered by
    * marketFilter. Tapping a card's art calls openBoxDetail, which goes through showBoxDetail. That
    * popup is tracked in detailPopup and its scrolling prize list in prizeList, and closeBoxDetail
    * must clear both. updateMarket runs each frame: it times out pending requests, repaints the sell
    * summary when the typed price changes, and scrolls the open prize list. The market helpers all
    * read the shared marketData snapshot.
    */


    /**
     * Running clock that buildConsumerPage2 compares with lastMarketRequest to decide whether the
     * market data is older than REFRESH_DELAY.
     */

    /** All the text/icon bits a prize row needs. */

    // Shop categories.

    /**
     * Selected shop category; openMarket switches it to MARKET before rebuilding the menu.
     */

    /**
     * Starting scroll of the box-kind carousel; it is passed into a new FlickScroller on every
     * rebuild and reset by openMarket.
     */

    /**
     * Starting scroll of the box card grid; it is reset to 0 whenever a new kind filter is tapped,
     * so the filtered list opens at its top.
     */

    /**
     * Both scrollers are recreated on each page build from the stored scroll offsets.
     */
    /** Box List tab filter: the selected box kind id, or -1 for all boxes. */

    /**
     * Non-null only while the box detail popup is open; closeBoxDetail uses it as its guard.
     */

    /**
     * Scroller of the open popup's prize list; updateMarket advances it only while it is non-null.
     */

    /**
     * Null until the first market answer arrives; buildConsumerPage2 sends a query whenever it is
     * still null.
     */


    /** Last price value parsed from the price input; the summary is repainted
     *  only when it changes. */
    private int previousFilter=-1;

    private void buildConsumerPage2(Widget parent) {
        // Refreshes when there is no data yet or the last query is more than REFRESH_DELAY old.
        // lastMarketRequest only moves when a query is actually sent, so a player who is not
        // logged in is retried on every rebuild.
        if (marketData == null || animTime - lastMarketRequest > REFRESH_DELAY) requestMarketData();
        IntArray boxIds = boxAmounts();
        // Falls back to all boxes when the filtered kind is no longer among the listed ids, so the
        // page never stays on a kind that has vanished from the carousel.
        if (marketFilter >= 0 && !boxIds.contains(marketFilter)) marketFilter = -1;
        addWidget("ShopConsumer/CategoryTitle", parent).setChildText("Text", Localizer2.pick("TIPOS DE CAIXA", "BOX TYPES"));
        Widget category = addWidget("ShopConsumer/Category", parent);
        carousel = new FlickScroller(category, categoryScroll);
        // Row -1 is the "all boxes" entry with boxId -1, and it is placed first. Each entry sits
        // 70 apart, so row 0 lands at y 70 and row 2 at y 210.
        for (int row=-1; row<boxIds.size; row++) {
            final int boxId=row<0?-1:boxIds.get(row);
            final int count=countBoxes(boxId);
            // A tap stores the kind, resets the card grid to its top and rebuilds the tab, so the
            // selection shows on the next build.
            Widget item=setAction(addWidget("ShopConsumer/CategoryItem", category), () -> { marketFilter=boxId; consumerScrollOffset=0; refreshTab(); });
            carousel.addChild(item, 0, (row+1)*70, 65);
            item.setChildText("Text", (boxId<0 ? Localizer2.pick("TODAS", "ALL") : BoxRegistry.getBoxName(boxId))+" ("+count+")");
            item.findChild("Text").forceWrap=true;
            item.findChild("Text").fontScale=0.85f;
            // Kinds with no boxes are dimmed; the "all" entry stays fully opaque even when the
            // player owns nothing.
            item.findChild("Text").alpha=count<=0&&boxId>=0?0.5f:1;
            // Only the entry equal to marketFilter gets the raised background alpha, which marks
            // the current filter.
            item.findChild("BG").alpha=boxId==marketFilter?3:1;
            // The "all" entry has no kind of its own, so it uses a fixed box sprite.
            Widget icon=boxId<0?addIcon(item.findChild("IMG"), "Consumer01", "F_CHRISTMAS_BOX", 55, 55):addIcon(item.findChild("IMG"), BoxRegistry.getBoxSprite(boxId), BoxRegistry.getBoxFrame(boxId), 55, 55);
            if(icon!=null&&count==0&&boxId>=0) icon.alpha=0.4f;
        }

        Widget content = addWidget("ShopConsumer/Consumer", addWidget("Shop/RightContent", parent));
        // Only gifts of the filtered kind are listed, or all boxes when marketFilter is -1.
        Array<AccountNetwork.Gift> gifts = boxGiftsSorted(marketFilter);
        itemScroller=new FlickScroller(content, consumerScrollOffset);
        for (int i=0; i<gifts.size; i++) {
            final AccountNetwork.Gift gift = gifts.get(i);
            final int kind = gift.amount;
            Widget box = createBoxItem(content, kind);
            // Two columns 248 apart and rows 170 apart: card i=3 goes to column 1 (x 248) and row
            // 1 (y 170).
            itemScroller.addChild(box, (i%2)*248, (i/2)*170, 165);
            // The art is the first child that createBoxItem placed in "Img". When the frame is
            // empty, the frame itself is handed to openGift instead.
            final Widget artFrame = box.findChild("Img"), art = artFrame.children.isEmpty() ? null : artFrame.children.first();
            setAction(artFrame, () -> openBoxDetail(kind));
            // Expiry label, in red when less than a day is left.
            final Widget info = box.findChild("ConsumerInfo");
            info.text = expiryLabel(gift);
            long remaining = GameState.getGiftRemaining(gift);
            // Remaining time is in milliseconds; 86400000 is one day. Negative values are
            // excluded, so only a known, short remaining time turns the label red.
            if (remaining>=0 && remaining<86400000L) info.color = Color.valueOf("ff5a5a");
            // When canAfford holds, Open and Sell share the row at 108 wide each. Otherwise a
            // single Open button takes the full 224 width.
            if (canAfford(kind)) {
                addButton(box, "Open", "F_BUTTON_ORANGE", Localizer2.pick("ABRIR", "OPEN"), 8, 132, 108, 26, () -> openGift(gift, art != null ? art : artFrame));
                addButton(box, "Sell", "F_BUTTON_GREEN", Localizer2.pick("VENDER", "SELL"), 124, 132, 108, 26, () -> openSellDialog(gift));
            } else addButton(box, "Open", "F_BUTTON_ORANGE", Localizer2.pick("ABRIR", "OPEN"), 8, 132, 224, 26, () -> openGift(gift, art != null ? art : artFrame));
        }
        // Empty state: the text names the filtered kind, or gives general advice when no filter is
        // set.
        if (gifts.size == 0) {
            String label = marketFilter < 0 ? null : BoxRegistry.getBoxName(marketFilter);
            Widget empty = content.addChild(new Widget(makeDescriptor("Empty", new String[]{"type", "Text", "font", "Arial", "color", "ffffff", "width", "470", "height", "90", "paddingX", "10", "paddingY", "60", "textAlignX", "Center", "textAlignY", "Middle"})));
            empty.fitToBox=true;
            empty.text = label == null ? Localizer2.pick("Você não tem caixas.\nGanhe no fim das partidas online ou compre no MERCADO.", "You have no boxes.\nWin them at the end of online matches or buy them in the MARKET.") : Localizer2.pick("Você não tem "+label+".", "You have no "+label+".");
            // With a kind filter, a prize-list button is added and the Market button moves right
            // to x 260. Without one, the Market button alone sits at x 175.
            if (marketFilter >= 0) { int kind=marketFilter; addButton(content, "Prizes", "F_BUTTON_QUEST", Localizer2.pick("VER PRÊMIOS", "SEE PRIZES"), 90, 165, 140, 40, () -> openBoxDetail(kind)); }
            addButton(content, "Market", "F_BUTTON_GREEN", Localizer2.pick("IR AO MERCADO", "GO TO MARKET"), marketFilter >= 0 ? 260 : 175, 165, 140, 40, () -> openMarket(MARKET_BUY));
        }
    }

    /** One Box List card: the kind's colour, name, prize tag and art. */
    private Widget createBoxItem(Widget parent, int kind) {
        Widget item = addWidget("ShopConsumer/SpinBoxItem", parent);
        // Hide the template's own stripes and tint the top bar in the kind's colour.
        for (String id : new String[]{"BGTopGreen", "BGTopRed", "TitleEvent", "Value1", "Value3", "Des", "IconValue1", "IconValue2", "IconValue3", "IconValue4"}) item.findChild(id).visible = false;
        item.findChild("BGTop").color = Color.valueOf(BoxRegistry.getBoxColor(kind));
        item.findChild("Title").visible = false;
        addAlignedText(item, "Name", BoxRegistry.getBoxName(kind), 10, 0, 138, 30, "Arial", "ffffff", "Left", 0.85f).forceWrap = true;
        addPrizesTag(item, kind);
        // The art goes inside a new "Img" child; buildConsumerPage2 reads that child's first child
        // as the art passed to openGift.
        addIcon(item.addChild(new Widget(makeDescriptor("Img", new String[]{"width", "240", "height", "68", "paddingY", "32"}))), BoxRegistry.getBoxSprite(kind), BoxRegistry.getBoxFrame(kind), 180, 64);
        item.findChild("ConsumerInfo").fontScale = 0.8f;
        return item;
    }

    // ===== Box detail popup ===================================================
    // Tapping a box opens the consumer_info popup with the box art in the head
    // and a list of every possible prize with its chance in %.

    private void openBoxDetail(int kind) {
        // A null listing puts showBoxDetail in owned-box mode, with Open and Market instead of the
        // price with Buy or Cancel.
        showBoxDetail(kind, (AccountNetwork.MarketListing) null);
    }

    /** Same box, but in offer mode: price + Buy/Cancel instead of Open/Market. */
    private void showBoxDetail(int kind, AccountNetwork.MarketListing listing) {
        boolean offer = listing != null;
        // Any popup that is already open is closed first, so only one detail popup and one
        // prizeList exist at a time.
        closeBoxDetail();
        playSound("sfx_menu_select");
        final BoxRegistry.BoxEntry box = BoxRegistry.findBox(kind);
        Widget picker = openPopup(new String[]{"ConsumerInfo/BG", "ConsumerInfo/Popup"});
        detailPopup=picker;
        // Index 1 is the second path opened, the popup body; index 0 is its background.
        final Widget detail = picker.children.get(1);
        detail.setChildText("Title", BoxRegistry.getBoxName(kind));
        int owned = countBoxes(kind);
        // The owned count is shown only outside offer mode and only when the player has at least
        // one of these boxes.
        detail.setChildText("ItemInfo", owned > 0 && !offer ? Localizer2.pick("Você tem ", "You have ")+owned : "");
        for (String id : new String[]{"RectBG1", "ImageBG1", "RectBG2", "ImageBG2"}) detail.findChild(id).visible = false;
        Widget head = detail.addChild(new Widget(makeDescriptor("Head", new String[]{"type", "Rect", "color", "000000", "width", "429", "height", "96", "paddingX", "2", "paddingY", "34"})));
        addIcon(head.addChild(new Widget(makeDescriptor("Img", new String[]{"width", "200", "height", "96", "paddingX", "10"}))),
                BoxRegistry.getBoxSprite(kind), BoxRegistry.getBoxFrame(kind), 180, 86);

        // findBox may return null; prizeCount 0 then leads to the "list hasn't arrived"
        // placeholder instead of rows.
        final int prizeCount = box == null ? 0 : box.prizes.size;
        if (offer) {
            detail.setChildText("Title", Localizer2.pick("OFERTA: ", "OFFER: ")+BoxRegistry.getBoxName(kind));
            addAlignedText(head, "Seller", listing.mine ? Localizer2.pick("SUA OFERTA", "YOUR OFFER") : Localizer2.pick("Vendido por ", "Sold by ")+listing.seller, 215, 4, 205, 24, "ArialBold", listing.mine ?"ff9000" : "ffffff", "Left", 0.75f).forceWrap = true;
            addAlignedText(head, "Age", Localizer2.pick("à venda há ", "on sale for ")+GameState.formatDuration(listing.age*1000L), 215, 26, 205, 20, "Arial", "9B9B9B", "Left", 0.62f).forceWrap=true;
            addIcon(head.addChild(new Widget(makeDescriptor("Coin", new String[]{"width", "26", "height", "26", "paddingX", "215", "paddingY", "60"}))), "MenuUI", currencyIcon(), 24, 24);
            addAlignedText(head, "Price", formatCoins(listing.price), 244, 56, 80, 34, "ArialBold", "ffffff", "Left", 0.9f).forceWrap=true;
            // The popup is closed before the confirm dialog opens, so the two never stack. The
            // player's own listing offers Cancel; any other listing offers Buy.
            if (listing.mine) addButton(head, "Cancel", "F_BUTTON_RED", Localizer2.pick("CANCELAR", "CANCEL"), 326, 56, 98, 34, () -> { closeBoxDetail(); confirmCancel(listing); });
            else addButton(head, "Buy", "F_BUTTON_GREEN", Localizer2.pick("COMPRAR", "BUY"), 326, 56, 98, 34, () -> { closeBoxDetail(); confirmBuy(listing); });
        } else {
            addAlignedText(head, "Kinds", prizeCount == 0 ? "" : Localizer2.pick("Pode sair um destes:", "Contains one of these:"), 215, 8, 205, 26, "ArialBold", "ff9000", "Left", 0.8f);
            // The gift list is looked up again at tap time, so Open uses the current inventory,
            // and does nothing if it has emptied meanwhile.
            if (owned > 0) addButton(head, "Open", "F_BUTTON_ORANGE", Localizer2.pick("ABRIR", "OPEN"), 215, 48, 100, 34, () -> { Array<AccountNetwork.Gift> mine = boxGiftsSorted(kind); closeBoxDetail(); if (mine.notEmpty()) openGift(mine.first(), (Widget) null); });
            if (marketData != null && marketData.enabled && BoxRegistry.isTradable(kind)) {
                // Box listings use kind 0 with the box id as the item text. st[0] is the number of
                // other players' offers and st[1] their lowest price.
                int[] st = marketOfferStats(0, String.valueOf(kind));
                // When an Open button is already in the row, Market shifts to x 320 and narrows to
                // 100.
                addButton(head, "Market", "F_BUTTON_GREEN", st[0] > 0 ? Localizer2.pick("MERCADO ", "MARKET ")+formatCoins(st[1]) : Localizer2.pick("MERCADO", "MARKET"), owned > 0 ? 320 : 215, 48, owned > 0 ? 100 : 140, 34, () -> { closeBoxDetail(); openMarket(MARKET_BUY); });
            }
        }
        // Prize list: every drop this box can roll, grouped by rarity when the
        // prizes carry one: a tinted band per group with the summed %, followed
        // by its rows. Prizes without a rarity keep the plain sort by chance.
        Widget list = detail.addChild(new Widget(makeDescriptor("Prizes", new String[]{"width", "410", "height", "232", "paddingX", "10", "paddingY", "136"})));
        // Scrollable: a box can hold any number of prizes.
        prizeList = new FlickScroller(list, 0);
        if (prizeCount == 0) {
            addAlignedText(list, "None", Localizer2.pick("A lista de prêmios desta caixa ainda não chegou do servidor.", "This box's prize list hasn't arrived from the server yet."), 0, 80, 410, 30, "Arial", "cecece", "Center", 0.8f);
        } else {
            // Sorting indices rather than prizes keeps box.prizes and box.chances aligned by
            // position. The order is rarity ascending, then chance descending: rarities {2,0,2}
            // with chances {5,40,10} give indices 1, 2, 0.
            Integer[] picks = new Integer[prizeCount];
            for (int k=0; k<prizeCount; k++) picks[k] = k;
            Arrays.sort(picks, (a, b) -> {
                int byRarity = Integer.compare(box.prizes.get(a).rarity, box.prizes.get(b).rarity);
                return byRarity != 0 ? byRarity : Float.compare(box.prizeChances.get(b), box.prizeChances.get(a));
            });
            // Running y: a band adds 26 (24 high plus a 2 gap) and a row adds 34 (32 plus 2).
            float y = 0;
            int lastRarity = -1;
            for (int n=0; n<prizeCount; n++) {
                int src = picks[n];
                AccountNetwork.Gift gift = box.prizes.get(src);
                // Rarity group header precedes the FIRST row of each tier.
                if (gift.rarity > 0 && gift.rarity != lastRarity) {
                    float groupPct = 0;
                    // The group total sums every prize of that rarity, not just the sorted
                    // neighbours. For example, 5 and 2.5 give 7.5, which formatChance shows as
                    // "7.5%" or "7,5%".
                    for (int a=0; a<prizeCount; a++) if (box.prizes.get(a).rarity == gift.rarity) groupPct += box.prizeChances.get(a);
                    String groupColor = BoxRegistry.getRarityColor(gift.rarity);
                    Widget band = list.addChild(new Widget(makeDescriptor("Rarity"+gift.rarity, new String[]{"width", "410", "height", String.valueOf(24f)})));
                    prizeList.addChild(band, 0, y, 24f);
                    band.addChild(new Widget(makeDescriptor("BG", new String[]{"type", "Rect", "color", groupColor, "opacity", "35", "width", "410", "height", String.valueOf(24f)})));
                    addAlignedText(band, "Name", BoxRegistry.getRarityName(gift.rarity), 8, 0, 250, 24, "ArialBold", groupColor, "Left", 0.7f);
                    addAlignedText(band, "Chance", formatChance(groupPct), 300, 0, 104, 24, "ArialBold", "ffffff", "Right", 0.7f);
                    y += 26;
                    lastRarity = gift.rarity;
                }
                Widget row = list.addChild(new Widget(makeDescriptor("Row"+n, new String[]{"width", "410", "height", String.valueOf(32f)})));
                prizeList.addChild(row, 0, y, 32f);
                y += 34;
                // Faint alternating stripes make each prize a clear little row.
                row.addChild(new Widget(makeDescriptor("BG", new String[]{"type", "Rect", "color", "000000", "opacity", n%2==0 ? "45" : "25", "width", "410", "height", String.valueOf(32f)})));
                float pct = box.prizeChances.get(src);
                // A prize's own rarity colour wins; without a rarity, the colour comes from its
                // chance through rarityColor.
                String rarity = gift.rarity > 0 ? BoxRegistry.getRarityColor(gift.rarity) : rarityColor(pct);
                row.addChild(new Widget(makeDescriptor("Stripe", new String[]{"type", "Rect", "color", rarity, "width", "4", "height", String.valueOf(32f)})));
                // Kind -1 is a surprise prize: it shows "?" and a fixed name instead of an item
                // slot.
                if (gift.kind == -1) {
                    // A surprise prize: shown as "?" instead of a real item.
                    addAlignedText(row, "Icon", "?", 4, 0, 64, 32, "ArialBold", rarity, "Center", 1f);
                    addAlignedText(row, "Name", Localizer2.pick("ITEM RARO ESPECIAL", "RARE SPECIAL ITEM"), 74, 0, 200, 32, "ArialBold", rarity, "Left", 0.72f).forceWrap = true;
                    addAlignedText(row, "Value", Localizer2.pick("surpresa", "surprise"), 276, 0, 62, 32, "Arial", "cecece", "Center", 0.7f).forceWrap = true;
                } else {
                    LoginData info = describeGift(gift);
                    Widget iconSlot = row.addChild(new Widget(makeDescriptor("Icon", new String[]{"width", "64", "height", String.valueOf(32f), "paddingX", "6"})));
                    addRewardIcon(iconSlot, info.item, info.itemId, info.title, info.owned ? 28 : 60, 28);
                    addAlignedText(row, "Name", info.subtitle == null ? "" : info.subtitle.toUpperCase(), 74, 0, 200, 32, "Arial", "ffffff", "Left", 0.72f).forceWrap = true;
                    addAlignedText(row, "Value", info.detail, 276, 0, 62, 32, "Arial", "41ec1a", "Center", 0.7f).forceWrap = true;
                }
                // The chance shown is the prize's own entry, found by its source index src, not by
                // the sorted position n.
                addAlignedText(row, "Chance", formatChance(pct), 340, 0, 64, 32, "ArialBold", rarity, "Right", 0.75f);
            }
        }
        addAlignedText(detail, "Note", Localizer2.pick("Item permanente que você já tem não sai: vem outro prêmio no lugar.", "Permanent items you already own won't drop: you get another prize instead."), 10, 372, 410, 26, "Arial", "9B9B9B", "Center", 0.62f);
        // The popup's close button goes through closeBoxDetail, so detailPopup and prizeList are
        // cleared as well.
        setAction(addWidget("ConsumerInfo/Close", detail), this::closeBoxDetail);
    }

    /** Closes the detail popup, if one is open. */
    private void closeBoxDetail() {
        if (detailPopup == null) return;
        Widget popup=detailPopup;
        // Both fields are cleared before closing, so a repeated call returns at the guard and
        // updateMarket stops advancing the old scroller.
        detailPopup=null;
        prizeList=null;
        closePopup(popup, null);
    }

    /** Chance label: whole numbers from 10%, one decimal from 1%, two below;
     *  trailing zeros are trimmed (e.g. 1.17% reads "1,2%"). */
    private static String formatChance(float pct) {
        // Three precisions: 23.6 becomes "24", 5.0 becomes "5.0", and 0.5 becomes "0.50". A value
        // just under 10, such as 9.96, formats as "10.0".
        String n = pct >= 10 ? String.valueOf(Math.round(pct)) : pct >= 1 ? String.format(Locale.ROOT, "%.1f", pct) : String.format(Locale.ROOT, "%.2f", pct);
        // Trimming runs only when a decimal point is present, so whole numbers like "10" keep
        // their zeros. "5.0" becomes "5" and "0.50" becomes "0.5".
        if (n.contains(".")) n = n.replaceAll("0+$", "").replaceAll("\\.$", "");
        // The first language variant swaps in a decimal comma; the percent sign is appended in
        // both.
        return Localizer2.pick(n.replace('.', ','), n) + "%";
    }

    /** Colour from a drop chance: white, cyan, purple, then gold for the
     *  rarest odds. */
    private static String rarityColor(float pct) { return pct >= 10 ? "ffffff" : pct >= 3 ? "39d1e8" : pct >= 1 ? "c86bff" : "ff9000"; }
    // ===== Market =============================================================
    /** Seconds waited for a server answer, or -1 when nothing is pending. */
    /**
     * Minimum gap, in animTime units, between automatic market queries from buildConsumerPage2.
     */
    private static final float REFRESH_DELAY = 8f;
    /**
     * Page indexes passed to openMarket and stored in marketPage.
     */
    private static final int MARKET_BUY = 0;
    private static final int MARKET_SELL = 1;
    private static final int MARKET_MINE = 2;
    /** Listing kind shown in the market, or -1 for all. */
    private int marketKindFilter = -1;
    private static final float MARKET_ICON_SIZE = 64f;
    /**
     * updateMarket repaints the sell summary only while both sellPanel and priceInput are set.
     */

    private Widget sellPanel;
    private TextInput priceInput;

    private void requestMarketData() {
        if (game.accountClient != null && game.accountClient.loggedIn()) {
            // The request time is stored before sending, so page rebuilds within REFRESH_DELAY do
            // not send another query.
            lastMarketRequest = animTime;
            game.accountClient.send(new AccountNetwork.MarketQuery());
            return;
        }
    }

    /**
     * Clears the item selections and both scroll offsets, then rebuilds the menu on the chosen
     * market page, starting at the top.
     */
    private void openMarket(int page) {
        this.marketPage = page;
        currentTab2 = ShopCategory.MARKET;
        selectedItem = null;
        upgradeWeapon = null;
        consumerScrollOffset = 0;
        categoryScroll = 0;
        showCategoryTab();
    }

    /** Number of other players' offers for an item and their lowest price. */
    private int[] marketOfferStats(int kind, String item) {
        int count = 0;
        // 0 doubles as "no offer yet", so the first match always sets the value; offers at 120 and
        // 90 yield {2, 90}.
        int lowest = 0;
        if (marketData != null && marketData.offers != null) {
            for (AccountNetwork.MarketListing listing : marketData.offers) {
                // Only other players' listings count. String.valueOf turns a null item into
                // "null", so the comparison never throws.
                if (!listing.mine && listing.kind == kind && String.valueOf(item).equals(listing.item)) {
                    count++;
                    if (lowest == 0 || listing.price < lowest) lowest = listing.price;
                }
            }
        }
        return new int[]{count, lowest};
    }

    /** Last sale price of an item, or 0 when unknown. */
    private int lastSalePrice(int kind, String item) {
        if (marketData != null && marketData.kinds != null && marketData.items != null) {
            for (int i = 0; i < marketData.kinds.length; i++) {
                // kinds, items and lastPrice are parallel arrays read at the same index; the first
                // matching entry wins.
                if (marketData.kinds[i] == kind && String.valueOf(item).equals(marketData.items[i])) {
                    return marketData.lastPrice[i];
                }
            }
            return 0;
        }
        return 0;
    }

    /** Box id of a box listing (kind 0), or -1. */
    private static int parseBoxId(int kind, String item) {
        // Only kind 0 carries a box id; a missing or non-numeric item gives -1, which callers
        // treat as "not a box".
        if (kind == 0 && item != null) {
            try {
                return Integer.parseInt(item);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    private static final class MarketItemInfo {
        String name;
        String sprite;
        String frame;
        String typeLabel;
        WeaponDef weapon;
    }

    /**
     * Fills name, art and type label in one of three ways: box listings get box art, kind 1 looks
     * up a weapon, and anything else shows the raw item text.
     */
    private static MarketItemInfo describeListingItem(int kind, String item) {
        MarketItemInfo info = new MarketItemInfo();
        int boxId = parseBoxId(kind, item);
        if (boxId >= 0) {
            info.name = BoxRegistry.getBoxName(boxId);
            info.sprite = BoxRegistry.getBoxSprite(boxId);
            info.frame = BoxRegistry.getBoxFrame(boxId);
            info.typeLabel = Localizer2.pick("Caixa", "Box");
        } else if (kind == 1) {
            info.weapon = WeaponDef.findByName(item);
            // An unknown weapon id falls back to the raw item text as its name.
            info.name = info.weapon == null ? String.valueOf(item) : itemTitle(info.weapon);
            info.typeLabel = WeaponDef.isAliased(info.weapon) ? "Skin" : Localizer2.pick("Arma", "Weapon");
        } else {
            info.name = String.valueOf(item);
            info.typeLabel = Localizer2.pick("Outro", "Other");
        }
        return info;
    }

    private boolean matchesKindFilter(int kind) {
        // A filter of -1 lets every listing kind through.
        return marketKindFilter < 0 || marketKindFilter == kind;
    }

    private boolean usesCash() {
        // Currency 1 means cash; any other value, or no market data at all, means coins.
        // formatPrice, currencyIcon and playerBalance all follow this choice.
        return marketData != null && marketData.currency == 1;
    }

    private String formatPrice(int price) {
        return formatCoins(price) + (usesCash() ? Localizer2.pick(" de dinheiro", " cash") : Localizer2.pick(" moedas", " coins"));
    }

    private String currencyIcon() {
        return usesCash() ? "F_CASH" : "F_COIN";
    }

    private int playerBalance() {
        return usesCash() ? GameState.cash : GameState.coins;
    }

    /** Sends a request to the server and shows a waiting message, or asks the
     *  player to log in first. */
    private void sendRequest(Object request) {
        // Starting requestTimer at 0 arms the timeout in updateMarket. A player who is not logged
        // in gets the login prompt and no request is sent.
        if (game.accountClient != null && game.accountClient.loggedIn()) {
            showWaitPopup(Localizer2.pick("Aguarde...", "Please wait..."));
            pendingTimer = 0;
            game.accountClient.send(request);
            return;
        }
        showConnectFailure();
    }

    private void updateMarket(float delta) {
        // Give up on a request after 10 seconds without an answer.
        if (pendingTimer >= 0 && (pendingTimer += delta) > 10) {
            pendingTimer = -1;
            hideWaitPopup();
            showMessage(Localizer2.pick("O servidor n\u00e3o respondeu. Tente de novo.", "The server did not answer. Try again."));
        }
        if (priceInput != null && sellPanel != null) {
            // The input is parsed every frame, but the summary is rebuilt only when the parsed
            // value differs from previousFilter.
            int price = parseDigits(priceInput.getText());
            if (price != previousFilter) {
                previousFilter = price;
                updateSummary(price);
            }
        }
        // The prize list scrolls only while the detail popup is open, because closeBoxDetail nulls
        // it.
        if (prizeList != null) prizeList.stepMomentum(delta);
    }

    /*
    * Builds and drives the market tab of the shop screen, and reacts to market events that the
    * account network delivers. buildMarket lays out three sub-tabs (buy, my listings, history), a
    * balance and fee block, and a row of kind-filter chips, then fills a scrolling list from the
    * cached marketData. onMarketEvent stores fresh data, reports the outcome of list, buy and cancel
    * requests, and rebuilds the tab through refreshTab or toggleTab. The confirm dialogs send
    * MarketBuy or MarketCancel requests, and their replies come back through onMarketEvent, which
    * closes the loop. The fields marketPage, boxFilter and consumerScrollOffset decide what the
    * next rebuild shows.
    */


    private Widget content;
    private float panelOffset;
    /**
     * Holds a node with a target position and a speed that defaults to 1.5.
     */

    /**
     * Groups the text, icon and ownership data for one item, with the item id defaulting to
     * "Consumer01".
     */

    /**
     * Selects which shop category is showing; the handlers set it and then call toggleTab so the
     * screen rebuilds on that category.
     */

    /**
     * Scroll layout for the left column of sub-tab entries, rebuilt each time buildMarket runs and
     * seeded with categoryScroll.
     */

    /**
     * Scroll layout for the market list; addListingRow places every row through it, so it must
     * point at the current list before any row is added.
     */

    // Market tab

    /**
     * Last market snapshot from the network; while it is null, buildMarket shows only a loading or
     * log-in note and keeps requesting data.
     */

    /**
     * Holds the animTime at which the last MarketData arrived; the start value of -999 makes any
     * first check count as stale.
     */

    /**
     * Market sub-tab index: 1 shows my listings, 2 shows history, and any other value shows the
     * offers to buy.
     */

    /**
     * Maps each filter chip index to the value stored in boxFilter; a chip is drawn as selected
     * when its mapped value equals boxFilter.
     */
    private static final int[] filterKinds;
    /**
     * Display data that describeItem returns for a kind and item pair; when item is null,
     * openListing falls back to a plain text message.
     */

    /**
     * Dispatches on the runtime type of the event, and each branch returns, so only one kind of
     * event is handled per call.
     */
    private void onMarketEvent(Object event) {
        if (event instanceof AccountNetwork.MarketData) {
            marketData = (AccountNetwork.MarketData) event;
            // Stamps the arrival time, which buildMarket uses to decide whether the data has gone
            // stale.
            lastMarketRequest = animTime;
            // Rebuilds only when the market or boxes category is visible and no popup is open, so
            // an open dialog is not rebuilt out from under the player.
            if (isShopOrInventory() && (currentTab2 == ShopCategory.MARKET || currentTab2 == ShopCategory.BOXES) && !hasPopup()) {
                refreshTab();
            }
            return;
        }
        if (event instanceof AccountNetwork.MarketResult) {
            AccountNetwork.MarketResult result = (AccountNetwork.MarketResult) event;
            // The pending state is cleared and refreshed before the ok check, so a failed request
            // also leaves the waiting state.
            pendingTimer = -1f;
            hideWaitPopup();
            if (!result.ok) {
                // Uses the reason the reply carries when it has one; otherwise it shows a generic
                // localized retry message.
                showMessage(result.reason != null ? result.reason : Localizer2.pick("N\u00e3o deu certo. Tente de novo.", "Something went wrong. Try again."));
                return;
            }
            refreshBalanceLabels();
            String name = describeListingItem(result.kind, result.item).name;
            // A non-negative value means the item belongs to a box row, and the lambda below keeps
            // it as the box filter to jump to.
            int boxIndex = parseBoxId(result.kind, result.item);
            // Action 0 is a new listing, action 1 is a purchase, and any other value is handled as
            // a cancellation.
            if (result.action == 0) {
                closeMarketDialog();
                playSound("sfx_menu_confirm");
                showMessage(Localizer2.pick(
                    "Pronto! " + name + " est\u00e1 \u00e0 venda por " + formatPrice(result.price) + ".\n"
                        + "Quando algu\u00e9m comprar, o dinheiro cai na sua conta (menos a taxa).",
                    "Done! " + name + " is on sale for " + formatPrice(result.price) + ".\n"
                        + "When someone buys it, the money goes to your account (minus the fee)."));
            } else if (result.action == 1) {
                playSound("sfx_shop_buy");
                // A bought box can take the player straight to BOXES with that box preselected;
                // any other item only gets a message.
                if (boxIndex >= 0) {
                    showConfirm(Localizer2.pick(
                        "Voc\u00ea comprou " + name + " por " + formatPrice(result.price) + "!\n"
                            + "Ela j\u00e1 est\u00e1 em CAIXAS. Ir para l\u00e1?",
                        "You bought " + name + " for " + formatPrice(result.price) + "!\n"
                            + "It's already in BOXES. Go there?"),
                        () -> {
                            // Resets both scroll positions before toggleTab, so the boxes list
                            // opens at the top instead of at the old market offset.
                            marketFilter = boxIndex;
                            currentTab2 = ShopCategory.BOXES;
                            categoryScroll = 0;
                            consumerScrollOffset = 0;
                            showCategoryTab();
                        });
                } else {
                    showMessage(Localizer2.pick(
                        "Voc\u00ea comprou " + name + " por " + formatPrice(result.price) + "!",
                        "You bought " + name + " for " + formatPrice(result.price) + "!"));
                }
            } else {
                playSound("sfx_menu_select");
                showMessage(boxIndex >= 0
                    ? Localizer2.pick(
                        "An\u00fancio cancelado. A " + name + " voltou para CAIXAS.",
                        "Listing canceled. The " + name + " is back in BOXES.")
                    : Localizer2.pick("An\u00fancio cancelado.", "Listing canceled."));
            }
            // Rebuilds the tab after every successful result so that balances, counts and lists
            // show the new state.
            refreshTab();
            return;
        }
        if (event instanceof AccountNetwork.MarketSold) {
            AccountNetwork.MarketSold sold = (AccountNetwork.MarketSold) event;
            refreshBalanceLabels();
            playSound("sfx_menu_cash_reward");
            // Currency 1 is labelled as cash, and any other value is labelled as coins.
            String amount = formatCoins(sold.received) + (sold.currency == 1
                ? Localizer2.pick(" de dinheiro", " cash") : Localizer2.pick(" moedas", " coins"));
            String name = describeListingItem(sold.kind, sold.item).name;
            // A count of exactly 1 names the item; any other count reports the number of items and
            // the total received.
            showMessage(sold.count == 1
                ? Localizer2.pick("Voc\u00ea vendeu " + name + " no mercado!\nRecebeu " + amount + ".",
                    "You sold " + name + " in the market!\nYou got " + amount + ".")
                : Localizer2.pick("Voc\u00ea vendeu " + sold.count + " itens no mercado!\nRecebeu " + amount + " no total.",
                    "You sold " + sold.count + " items in the market!\nYou got " + amount + " in total."));
            // Asks for fresh data only while the market tab is showing, so the listing that sold
            // drops out of view.
            if (isShopOrInventory() && currentTab2 == ShopCategory.MARKET) {
                requestMarketData();
            }
        }
    }

    private void buildMarket(Widget root) {
        // Requests data when none is cached or the last arrival is more than 8 animTime units old;
        // the build still goes on with whatever data is cached.
        if (marketData == null || animTime - lastMarketRequest > REFRESH_DELAY) {
            requestMarketData();
        }
        addWidget("ShopConsumer/CategoryTitle", root).setChildText("Text",
            Localizer2.pick("MERCADO", "MARKET"));
        Widget left = addWidget("ShopConsumer/Category", root);
        carousel = new FlickScroller(left, categoryScroll);
        // Falls back to 0 when the snapshot or its mine array is missing, which keeps the label
        // and the listings count from failing on null.
        int myCount = marketData != null && marketData.mine != null ? marketData.mine.length : 0;
        String[] labels = {
            Localizer2.pick("COMPRAR", "BUY"),
            Localizer2.pick("MEUS AN\u00daNCIOS", "MY LISTINGS") + " (" + myCount + ")",
            Localizer2.pick("HIST\u00d3RICO", "HISTORY")
        };
        String[][] icons = {
            {"MenuUI", usesCash() ? "F_CASH" : "F_COIN"},
            {"Consumer01", "F_CHRISTMAS_BOX"},
            {"Consumer01", "F_GOLD_BOX"}
        };
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            // Each entry stores its own index in idx, because a lambda can only capture an
            // effectively final value and not the loop variable.
            Widget p4 = setAction(addWidget("ShopConsumer/CategoryItem", left), () -> {
                marketPage = idx;
                consumerScrollOffset = 0;
                refreshTab();
            });
            // Entries sit 70 apart with a height of 65, so the three of them take up y from 0 to
            // 205.
            carousel.addChild(p4, 0, i * 70, 65);
            p4.setChildText("Text", labels[i]);
            p4.findChild("Text").forceWrap = true;
            p4.findChild("Text").fontScale = 0.85f;
            // The selected sub-tab gets a background alpha of 3 instead of 1, which marks it as
            // active.
            p4.findChild("BG").alpha = (i == marketPage) ? 3f : 1f;
            addIcon(p4.findChild("IMG"), icons[i][0], icons[i][1], 50, 50);
        }

        // Balance and fee details under the tab menu
        Widget part2 = left.addChild(new Widget(makeDescriptor("Balance", new String[]{
            "width", "300", "height", "60"
        })));
        // Placed just below the entries: 3 × 70 + 4 = 214.
        carousel.addChild(part2, 0, labels.length * 70 + 4, 60);
        // The fee and listing limit come from the snapshot, so the block stays empty until data
        // arrives.
        if (marketData != null) {
            addAlignedText(part2, "Fee", Localizer2.pick(
                "Taxa de venda: " + marketData.feePercent + "%",
                "Selling fee: " + marketData.feePercent + "%"),
                20, 0, 260, 24, "Arial", "9B9B9B", "Left", 0.75f);
            addAlignedText(part2, "Listings", Localizer2.pick(
                "An\u00fancios: " + myCount + " de " + marketData.maxListings,
                "Listings: " + myCount + " of " + marketData.maxListings),
                20, 24, 260, 24, "Arial", "9B9B9B", "Left", 0.75f);
        }

        // Kind filter bar: everything vs one category
        Widget right = addWidget("Shop/RightContent", root);
        String[] kindLabels = {
            Localizer2.pick("TUDO", "ALL"),
            Localizer2.pick("CAIXAS", "BOXES"),
            Localizer2.pick("ARMAS", "WEAPONS"),
            Localizer2.pick("OUTROS", "OTHERS")
        };
        // Each chip is offset by i × (132 + 2) and drawn 4 narrower; for example chip 3 starts at
        // x 402 and is 128 wide.
        float filterW = 132, filterGap = 2;
        for (int i = 0; i < kindLabels.length; i++) {
            final int kind = filterKinds[i];
            // The chip whose mapped kind equals boxFilter is drawn orange at full opacity, and the
            // others are drawn black and translucent.
            boolean on = kind == marketKindFilter;
            Widget chip = right.addChild(new Widget(makeDescriptor("Filter" + i, new String[]{
                "type", "Rect", "color", on ? colorOrange : "000000",
                "opacity", on ? "100" : "55", "opacityHover", on ? "100" : "75",
                "width", String.valueOf(filterW - 4), "height", "34",
                "paddingX", String.valueOf(i * (filterW + filterGap))
            })));
            addAlignedText(chip, "Text", kindLabels[i], 0, 0, filterW - 4, 34,
                "ArialBold", "ffffff", "Center", 0.8f);
            // Choosing a chip sets the filter, returns the list to the top and rebuilds the tab.
            setAction(chip, () -> {
                marketKindFilter = kind;
                consumerScrollOffset = 0;
                refreshTab();
            });
        }
        // paddingY 42 places the list just below the 34-high chip row.
        Widget list = right.addChild(new Widget(makeDescriptor("MarketList", new String[]{
            "width", "540", "height", "288", "heightNoWide", "470", "paddingY", "42"
        })));
        // Created before the early returns, so itemScroller always belongs to the list that is
        // showing, even when only a note is drawn.
        itemScroller = new FlickScroller(list, consumerScrollOffset);

        if (marketData == null) {
            // Without data, the note depends on whether a session exists and is logged in.
            addNote(list, game.accountClient != null && game.accountClient.loggedIn()
                ? Localizer2.pick("Abrindo o mercado...", "Opening the market...")
                : Localizer2.pick("Entre na sua conta para usar o mercado.", "Log in to use the market."));
            return;
        }
        // A disabled market shows the reason the server gave, or a generic closed message when
        // there is none.
        if (!marketData.enabled) {
            addNote(list, marketData.reason != null ? marketData.reason
                : Localizer2.pick("O mercado est\u00e1 fechado no momento.", "The market is closed right now."));
            return;
        }
        if (marketPage == 1) {
            buildMyListings(list);
        } else if (marketPage == 2) {
            buildHistory(list);
        } else {
            buildOffers(list);
        }
    }

    /**
     * Adds a centered white text block sized to fit its text; it is used for loading, empty and
     * closed states.
     */
    private void addNote(Widget parent, String text) {
        Widget node = parent.addChild(new Widget(makeDescriptor("Note", new String[]{
            "type", "Text", "font", "Arial", "color", "ffffff",
            "width", "520", "height", "90",
            "paddingX", "10", "paddingY", "50",
            "textAlignX", "Center", "textAlignY", "Middle"
        })));
        node.fitToBox = true;
        node.text = text;
    }

    /**
     * Builds one 540 × 60 list row with a background, an optional box stripe, an item slot, a name
     * and a subtitle, and returns it so callers can add a price and buttons.
     */
    private Widget addListingRow(Widget parent, int row, int kind, String item, String subtitle) {
        MarketItemInfo info = describeListingItem(kind, item);
        Widget p4 = parent.addChild(new Widget(makeDescriptor("Row" + row, new String[]{
            "width", "540", "height", String.valueOf(60f)
        })));
        // Rows advance by 64 with a height of 60, which leaves a 4 pixel gap; row 2, for example,
        // starts at y 128.
        itemScroller.addChild(p4, 0, row * 64, 60);
        p4.addChild(new Widget(makeDescriptor("BG", new String[]{
            "type", "Rect", "color", "000000",
            "opacity", row % 2 == 0 ? "55" : "40",
            "width", "540", "height", String.valueOf(60f)
        })));
        int proof = parseBoxId(kind, item);
        // Only items that map to a box row get a colored stripe, taken from Colors.getBoxColor for
        // that row.
        if (proof >= 0) {
            p4.addChild(new Widget(makeDescriptor("Stripe", new String[]{
                "type", "Rect", "color", BoxRegistry.getBoxColor(proof),
                "width", "5", "height", String.valueOf(60f)
            })));
        }
        Widget icon = p4.addChild(new Widget(makeDescriptor("Icon", new String[]{
            "width", "84", "height", String.valueOf(60f), "paddingX", "8"
        })));
        addRewardIcon(icon, info.weapon, info.sprite, info.frame, 78f, 50f);
        // The text column starts at x 98, just right of the icon area, which ends at 8 + 84 = 92.
        addAlignedText(p4, "Name", info.name.toUpperCase(),
            98, 6, 190, 26, "ArialBold", "ffffff", "Left", 0.78f).forceWrap = true;
        addAlignedText(p4, "Sub", subtitle,
            98, 32, 190, 22, "Arial", "9B9B9B", "Left", 0.66f).forceWrap = true;
        return p4;
    }

    /**
     * Draws the price at x 290, between the row text and the buttons, with an optional small label
     * above it.
     */
    private void addPrice(Widget row, String label, int price) {
        if (label != null) {
            addAlignedText(row, "PriceLabel", label,
                290, 4, 100, 18, "Arial", "9B9B9B", "Left", 0.58f);
        }
        Widget slot = row.addChild(new Widget(makeDescriptor("PriceIcon", new String[]{
            "width", "24", "height", "24", "paddingX", "290", "paddingY", "24"
        })));
        // A price of zero or less shows a grey "-" and no currency icon.
        if (price > 0) {
            addIcon(slot, "MenuUI", currencyIcon(), 22, 22);
        }
        addAlignedText(row, "Price", price > 0 ? formatCoins(price) : "-",
            318, 20, 76, 30, "ArialBold", price > 0 ? "ffffff" : "9B9B9B",
            "Left", 0.85f).forceWrap = true;
    }

    /**
     * Boxes open the box detail with the offer, items with a GameItem open the item selection, and
     * anything else gets a text summary with the seller and price.
     */
    private void openListing(AccountNetwork.MarketListing offer) {
        int box = parseBoxId(offer.kind, offer.item);
        if (box >= 0) {
            showBoxDetail(box, offer);
            return;
        }
        MarketItemInfo info = describeListingItem(offer.kind, offer.item);
        if (info.weapon != null) {
            selectItem(info.weapon);
        } else {
            showMessage(info.name + "\n" + Localizer2.pick("Vendido por ", "Sold by ")
                + offer.seller + "\n" + formatPrice(offer.price));
        }
    }

    private void buildOffers(Widget parent) {
        int row = 0;
        // A missing offers array is treated as empty, so the loop still runs and the empty note
        // appears.
        AccountNetwork.MarketListing[] source = marketData.offers == null
            ? new AccountNetwork.MarketListing[0] : marketData.offers;
        for (AccountNetwork.MarketListing offer : source) {
            // Offers that don't match the current filter are skipped without using up a row index,
            // so the visible rows stay packed together.
            if (!matchesKindFilter(offer.kind)) {
                continue;
            }
            final AccountNetwork.MarketListing lot = offer;
            // Age arrives in seconds and is multiplied by 1000 before formatting; the localized
            // prefix or suffix wraps it as "há X" or "X ago".
            String age = Localizer2.pick("h\u00e1 ", "") + GameState.formatDuration(offer.age * 1000L)
                + Localizer2.pick("", " ago");
            Widget p3 = addListingRow(parent, row++, offer.kind, offer.item,
                (offer.mine ? Localizer2.pick("SUA OFERTA", "YOUR OFFER")
                    : Localizer2.pick("por ", "by ") + offer.seller) + "  \u00b7  " + age);
            // The player's own offers get an orange subtitle and a faint orange overlay.
            if (offer.mine) {
                p3.findChild("Sub").color = Color.valueOf(colorOrange);
                p3.addChild(new Widget(makeDescriptor("Mine", new String[]{
                    "type", "Rect", "color", colorOrange, "opacity", "12",
                    "width", "540", "height", String.valueOf(60f)
                })));
            }
            addPrice(p3, null, offer.price);
            addButton(p3, "See", "F_BUTTON_QUEST", Localizer2.pick("VER", "SEE"),
                398, 11, 62, 38, () -> openListing(lot));
            Widget buy = addButton(p3, "Buy", "F_BUTTON_GREEN", Localizer2.pick("COMPRAR", "BUY"),
                464, 11, 72, 38, () -> confirmBuy(lot));
            // Own offers keep the buy button but dim it to 0.45; confirmBuy then refuses them with
            // a message.
            if (offer.mine) {
                buy.alpha = 0.45f;
            }
        }
        // The empty message depends on boxFilter, with separate wording for the values 1 and 2 and
        // a general one for all others.
        if (row == 0) {
            addNote(parent, marketKindFilter == 1
                ? Localizer2.pick("Nenhuma arma \u00e0 venda.\nEm breve dar\u00e1 para vender armas aqui.",
                    "No weapons for sale.\nSoon you'll be able to sell weapons here.")
                : marketKindFilter == 2
                ? Localizer2.pick("Nada \u00e0 venda aqui ainda.\nEm breve: cart\u00f5es e outros itens.",
                    "Nothing for sale here yet.\nSoon: cards and other items.")
                : Localizer2.pick("Nada \u00e0 venda no momento.\nAnuncie as suas caixas em CAIXAS > VENDER.",
                    "Nothing for sale right now.\nList your boxes in BOXES > SELL."));
        }
    }

    /**
     * Checks in order: own offer, then balance, then a confirm dialog; a request is sent only if
     * the player accepts the dialog.
     */
    private void confirmBuy(AccountNetwork.MarketListing offer) {
        String name = describeListingItem(offer.kind, offer.item).name;
        if (offer.mine) {
            showMessage(Localizer2.pick(
                "Essa oferta \u00e9 sua.\nPara tirar do mercado: MEUS AN\u00daNCIOS > CANCELAR.",
                "This offer is yours.\nTo take it off the market: MY LISTINGS > CANCEL."));
            return;
        }
        int price = offer.price;
        // currencyId() is used as the player's balance both in this check and in the remaining
        // amount the dialog shows.
        if (playerBalance() < price) {
            showMessage(Localizer2.pick(
                "Voc\u00ea precisa de " + formatPrice(price) + " para comprar " + name + ".\n"
                    + "Voc\u00ea tem " + formatPrice(playerBalance()) + ".",
                "You need " + formatPrice(price) + " to buy " + name + ".\n"
                    + "You have " + formatPrice(playerBalance()) + "."));
            return;
        }
        showConfirm(Localizer2.pick(
            "Comprar " + name + " de " + offer.seller + " por " + formatPrice(price) + "?\n"
                + "Voc\u00ea fica com " + formatPrice(playerBalance() - price) + ".",
            "Buy " + name + " from " + offer.seller + " for " + formatPrice(price) + "?\n"
                + "You'll have " + formatPrice(playerBalance() - price) + " left."), () -> {
            AccountNetwork.MarketBuy message = new AccountNetwork.MarketBuy();
            message.id = offer.id;
            // maxPrice is set to the price the player saw in the dialog.
            message.maxPrice = price;
            sendRequest(message);
        });
    }

    /**
     * Sends a MarketCancel for the listing id only after the player confirms; the reply comes back
     * through onMarketEvent.
     */
    private void confirmCancel(AccountNetwork.MarketListing offer) {
        String name = describeListingItem(offer.kind, offer.item).name;
        showConfirm(Localizer2.pick(
            "Tirar " + name + " do mercado?\nEla volta para voc\u00ea.",
            "Take " + name + " off the market?\nIt comes back to you."), () -> {
            AccountNetwork.MarketCancel message = new AccountNetwork.MarketCancel();
            message.id = offer.id;
            sendRequest(message);
        });
    }

    private void buildMyListings(Widget parent) {
        int row = 0;
        AccountNetwork.MarketListing[] source = marketData.mine == null
            ? new AccountNetwork.MarketListing[0] : marketData.mine;
        for (AccountNetwork.MarketListing offer : source) {
            if (!matchesKindFilter(offer.kind)) {
                continue;
            }
            final AccountNetwork.MarketListing lot = offer;
            // Rows show how long the listing has been up, with the same seconds-to-milliseconds
            // conversion as the offers list.
            Widget p3 = addListingRow(parent, row++, offer.kind, offer.item,
                Localizer2.pick("\u00e0 venda h\u00e1 ", "on sale for ")
                    + GameState.formatDuration(offer.age * 1000L));
            addPrice(p3, Localizer2.pick("seu pre\u00e7o", "your price"), offer.price);
            addButton(p3, "See", "F_BUTTON_QUEST", Localizer2.pick("VER", "SEE"),
                398, 11, 62, 38, () -> openListing(lot));
            addButton(p3, "Cancel", "F_BUTTON_RED", Localizer2.pick("CANCELAR", "CANCEL"),
                464, 11, 72, 38, () -> confirmCancel(lot));
        }
        // With no listings that match, the note is followed by a button that switches to BOXES
        // with both scroll positions reset.
        if (row == 0) {
            addNote(parent, Localizer2.pick(
                "Voc\u00ea n\u00e3o tem nada \u00e0 venda.\nPara vender uma caixa: CAIXAS > toque em VENDER.",
                "You have nothing for sale.\nTo sell a box: BOXES > tap SELL."));
            addButton(parent, "Boxes", "F_BUTTON_GREEN", Localizer2.pick("IR PARA CAIXAS", "GO TO BOXES"),
                190, 150, 160, 40, () -> {
                    currentTab2 = ShopCategory.BOXES;
                    consumerScrollOffset = 0;
                    categoryScroll = 0;
                    showCategoryTab();
                });
        }
    }

    private void buildHistory(Widget parent) {
        int row = 0;
        AccountNetwork.MarketDeal[] source = marketData.history == null
            ? new AccountNetwork.MarketDeal[0] : marketData.history;
        for (AccountNetwork.MarketDeal deal : source) {
            if (!matchesKindFilter(deal.kind)) {
                continue;
            }
            String age = Localizer2.pick("h\u00e1 ", "") + GameState.formatDuration(deal.age * 1000L)
                + Localizer2.pick("", " ago");
            // Sold rows also show the listed price next to the amount received, while bought rows
            // show only the action and the age.
            Widget p3 = addListingRow(parent, row++, deal.kind, deal.item,
                (deal.sold ? Localizer2.pick("VENDEU", "SOLD") : Localizer2.pick("COMPROU", "BOUGHT"))
                    + "  \u00b7  " + age
                    + (deal.sold ? Localizer2.pick("  \u00b7  pre\u00e7o ", "  \u00b7  price ") + formatCoins(deal.price) : ""));
            p3.findChild("Sub").color = Color.valueOf(deal.sold ? "41ec1a" : colorCyan);
            // Sales show +received in green and purchases show -price in red, right-aligned in the
            // 380–500 band, with the currency icon at x 506.
            addAlignedText(p3, "Money",
                deal.sold ? "+" + formatCoins(deal.received) : "-" + formatCoins(deal.price),
                380, 0, 120, 60, "ArialBold", deal.sold ? "41ec1a" : "ff5a5a",
                "Right", 0.9f).forceWrap = true;
            Widget currency = p3.addChild(new Widget(makeDescriptor("Coin", new String[]{
                "width", "28", "height", String.valueOf(60f), "paddingX", "506"
            })));
            addIcon(currency, "MenuUI", currencyIcon(), 24, 24);
        }
        if (row == 0) {
            addNote(parent, Localizer2.pick(
                "Nada por aqui ainda.\nSuas compras e vendas no mercado aparecem aqui.",
                "Nothing here yet.\nYour market purchases and sales show up here."));
        }
    }
    /**
     * Starts at -1, a value that no chip index can have.
     */

    /**
     * Orange marks the selected filter chips and the player's own offers.
     */
    private static final String colorOrange = "ff9000";
    private static final String colorCyan = "39d1e8";
    private int pendingSlot;

    // Keeps only the digits, at most ten of them, capped at Integer.MAX_VALUE
    private static int parseDigits(String value) {
        String digits = value == null ? "" : value.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return 0;
        }
        try {
            // At most ten digits are parsed into a long, so the parse cannot overflow;
            // "99999999999" becomes 9999999999, which is then capped to 2147483647.
            long parsed = Long.parseLong(digits.length() > 10 ? digits.substring(0, 10) : digits);
            return (int) Math.min(Integer.MAX_VALUE, parsed);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Price adjustment step, growing with the current value
    private int priceStep(int value) {
        // Cash steps are 1 below 100, 5 below 1000 and 50 from there; a cash value of 250, for
        // example, steps by 5.
        if (usesCash()) {
            return value < 100 ? 1 : value < 1000 ? 5 : 50;
        }
        // Coin steps grow tenfold across the bands: 5000 steps by 100, and 150000 steps by 10000.
        return value < 1000 ? 50 : value < 10000 ? 100 : value < 100000 ? 1000 : 10000;
    }


    private static final class Flash {
        Widget target;
        float time;
        float delay;
        float duration = 1.5F;
    }
    private Widget marketPopup;

    private static final class ItemLabel {
        String name;
        String detail;
        String sprite;
        String frame;
        WeaponDef weapon;
    }

    private void openSellDialog(final AccountNetwork.Gift g) {
        if (marketData == null) {
            requestMarketData();
            showMessage(Localizer2.pick("Abrindo o mercado... tente de novo em um instante.", "Opening the market... try again in a moment."));
            return;
        }

        if (!marketData.enabled) {
            showMessage(marketData.reason != null ? marketData.reason : Localizer2.pick("O mercado está fechado no momento.", "The market is closed right now."));
            return;
        }

        closeMarketDialog();
        playSound("sfx_menu_select");

        int code = g.amount;
        int lowestPrice = marketOfferStats(0, String.valueOf(code))[1];
        int lastPrice = lastSalePrice(0, String.valueOf(code));

        Widget d = openPopup(new String[] {"ConsumerInfo/BG", "ConsumerInfo/Popup"});
        this.marketPopup = d;
        Widget popup = d.children.get(1);

        popup.setChildText("Title", Localizer2.pick("VENDER NO MERCADO", "SELL IN THE MARKET"));
        popup.setChildText("ItemInfo", "");
        for (String id : new String[] {"RectBG1", "ImageBG1", "RectBG2", "ImageBG2"}) {
            popup.findChild(id).visible = false;
        }

        // summary of the box being listed
        Widget info = popup.addChild(new Widget(makeDescriptor("Head", new String[] {
                "type", "Rect",
                "color", "000000",
                "width", "429",
                "height", "96",
                "paddingX", "2",
                "paddingY", "34"})));

        Widget img = info.addChild(new Widget(makeDescriptor("Img", new String[] {"width", "170", "height", "96", "paddingX", "6"})));
        addIcon(img, BoxRegistry.getBoxSprite(code), BoxRegistry.getBoxFrame(code), 150, 84);

        Widget name = addAlignedText(info, "Name", BoxRegistry.getBoxName(code),
                180, 6, 240, 26, "ArialBold", "ffffff", "Left", 0.85f);
        name.forceWrap = true;

        Widget cheapest = addAlignedText(info, "Lowest",
                lowestPrice > 0 ? Localizer2.pick("Mais barata à venda: ", "Cheapest for sale: ") + formatCoins(lowestPrice) : Localizer2.pick("Ninguém vendendo agora", "Nobody selling right now"),
                180, 36, 240, 24, "Arial", "ff9000", "Left", 0.75f);
        cheapest.forceWrap = true;
        addAlignedText(info, "Last",
                lastPrice > 0 ? Localizer2.pick("Última venda: ", "Last sale: ") + formatCoins(lastPrice) : "",
                180, 62, 240, 24, "Arial", "cecece", "Left", 0.75f).forceWrap = true;

        addAlignedText(popup, "PriceLabel", Localizer2.pick("SEU PREÇO", "YOUR PRICE"), 0, 136, 430, 24, "ArialBold", "ffffff", "Center", 0.8f);

        priceInput = addInputField(popup, 135, 164, 160,
                String.valueOf(lowestPrice > 0 ? lowestPrice : lastPrice > 0 ? lastPrice : Math.max(marketData.minPrice, usesCash() ? 10 : 1000)),
                9, "0123456789", "0");

        // manual +/- with the same increments as the quick button
        addButton(popup, "Minus", "F_BUTTON_QUEST", "-", 70, 164, 56, 34, () -> {
            int cur = parseDigits(priceInput.getText());
            priceInput.setText(String.valueOf(Math.max(marketData.minPrice, cur - priceStep(Math.max(1, cur - 1)))));
        });
        addButton(popup, "Plus", "F_BUTTON_QUEST", "+", 304, 164, 56, 34, () -> {
            int cur = parseDigits(priceInput.getText());
            priceInput.setText(String.valueOf(Math.min(marketData.maxPrice, cur + priceStep(cur))));
        });

        if (lowestPrice > 0) {
            final int under = Math.max(marketData.minPrice, lowestPrice - priceStep(lowestPrice));
            addButton(popup, "Under", "F_BUTTON_GREEN", Localizer2.pick("VENDER MAIS RÁPIDO: ", "SELL FASTER: ") + formatCoins(under), 95, 206, 240, 30, () -> {
                priceInput.setText(String.valueOf(under));
            });
        }

        sellPanel = popup.addChild(new Widget(makeDescriptor("Summary", new String[] {"width", "430", "height", "60", "paddingY", "242"})));
        previousFilter = -1;
        updateSummary(parseDigits(priceInput.getText()));

        addTextLabel(popup, "Note",
                Localizer2.pick("A caixa fica à venda até alguém comprar (enquanto isso ela não vence). Cancele quando quiser em MERCADO > MEUS ANÚNCIOS.",
                "The box stays on sale until someone buys it (it doesn't expire meanwhile). Cancel anytime in MARKET > MY LISTINGS."),
                16, 304, 398, 40, "9B9B9B", 0.6f);

        addButton(popup, "Sell", "F_BUTTON_ORANGE", Localizer2.pick("ANUNCIAR", "LIST IT"), 125, 350, 180, 44, () -> {
            int price = parseDigits(priceInput.getText());
            if (price < marketData.minPrice || price > marketData.maxPrice) {
                showMessage(Localizer2.pick("O preço tem que ser de " + formatPrice(marketData.minPrice) + " até " + formatPrice(marketData.maxPrice) + ".",
                        "The price must be from " + formatPrice(marketData.minPrice) + " to " + formatPrice(marketData.maxPrice) + "."));
                return;
            }

            AccountNetwork.MarketSell sell = new AccountNetwork.MarketSell();
            sell.code = g.code;
            sell.price = price;
            sendRequest(sell);
        });

        setAction(addWidget("ConsumerInfo/Close", popup), this::closeMarketDialog);
    }

    /**
     * Rebuilds the fee preview under the price field for the given price.
     */
    private void updateSummary(int price) {
        if (sellPanel == null || marketData == null) return;

        sellPanel.children.clear();
        int fee = (int) ((long) price * marketData.feePercent / 100L);

        addAlignedText(sellPanel, "Fee",
                Localizer2.pick("Taxa do mercado (" + marketData.feePercent + "%): -", "Market fee (" + marketData.feePercent + "%): -") + formatCoins(fee),
                0, 0, 430, 22, "Arial", "cecece", "Center", 0.72f);
        addAlignedText(sellPanel, "Get", Localizer2.pick("VOCÊ RECEBE: ", "YOU GET: ") + formatPrice(price - fee),
                0, 24, 430, 30, "ArialBold", "41ec1a", "Center", 0.95f).forceWrap = true;
    }

    private void closeMarketDialog() {
        if (marketPopup == null) return;

        Widget d = marketPopup;
        sellPanel = null;
        marketPopup = null;
        priceInput = null;
        closePopup(d, null);
    }

    private void selectItem(WeaponDef item) {
        saveState();

        String targetCategory = item.melee ? "Melee" : item.grenade ? "Grenade" : item.category;
        for (int i = 0; i < categories.length; i++) {
            if (categories[i][0].equals(targetCategory)) {
                categoryIndex = i;
            }
        }
        currentTab2 = WeaponDef.isAliased(item) ? ShopCategory.SKINS : ShopCategory.WEAPON;
        selectedItem = WeaponDef.resolveAlias(item);
        selectedSkin = WeaponDef.isAliased(item) ? item : null;
        upgradeWeapon = null;
        ammoCount = Math.max(0, item.price.cheapestIndex());
        consumerScrollOffset = 0;
        categoryScroll = 0;
        showCategoryTab();
    }

    private void addRemainText(Widget parent, long endTimestamp, String prefix, float offsetY) {
        Widget w = parent.addChild(new Widget(makeDescriptor("Remain", new String[] {
                "type", "Text",
                "font", "Myriad",
                "color", "41ec1a",
                "width", "300",
                "height", "30",
                "alignX", "Right",
                "alignY", "Bottom",
                "textAlignX", "Right",
                "textAlignY", "Middle"
        })));
        w.text = Texts.format("TXT_REMAIN", GameState.formatTimeWithStatus(endTimestamp, prefix));
        w.offsetY = offsetY;
    }

    private void equipItem(WeaponDef item) {
        if (isEquippedInSlot(item)) {
            if (slotOf(item) == 2) {
                return;
            }
            GameState.clearSlot(slotOf(item));
        } else {
            GameState.setSlotWeapon(slotOf(item), GameState.getDisplayName(WeaponDef.resolveAlias(item)));
        }

        GameState.save();
        previewModel.setWeapon(getPreviewWeapon());
        playSound("sfx_menu_weapon_equip");
        refreshTab();
    }

    /**
     * Lists the other weapons of the same type, owned ones first; unowned ones only when they can be bought.
     */
    private static Array<WeaponDef> findSimilarItems(WeaponDef item) {
        Array<WeaponDef> briefs = new Array<>();
        Array<WeaponDef> obtainable = new Array<>();

        for (WeaponDef def : item.melee ? WeaponDef.getMelee() : WeaponDef.loadWeapons()) {
            if (def == item || def.grenade || WeaponDef.isAliased(def)) {
                continue;
            }

            // melee compares against every melee weapon, guns only within their own category
            if (!item.melee && !def.category.equals(item.category)) {
                continue;
            }

            boolean owned = GameState.ownedItems.contains(def.name);
            if (owned || !def.price.isEmpty()) {
                (owned ? briefs : obtainable).add(def);
            }
        }

        briefs.addAll(obtainable);
        return briefs;
    }

    private void addCompareSection(Widget parent, WeaponDef a, boolean addSkins) {
        Array<WeaponDef> candidates = findSimilarItems(a);
        if (candidates.isEmpty()) {
            if (addSkins) {
                buildSkinList(parent, a, false);
            }
            return;
        }

        compareIndex = Math.floorMod(compareIndex, candidates.size);
        WeaponDef b = candidates.get(compareIndex);

        WeaponDef upA = GameState.ownedItems.contains(a.name) ? GameState.upgrade(a) : a;
        WeaponDef upB = GameState.ownedItems.contains(b.name) ? GameState.upgrade(b) : b;

        Widget panel = parent.addChild(new Widget(makeDescriptor("Compare", new String[] {
                "width", "300",
                "height", "236",
                "paddingX", "5",
                "paddingY", "36"
        })));
        panel.addChild(new Widget(makeDescriptor("BG", new String[] {
                "type", "Rect",
                "color", "000000",
                "opacity", "55",
                "width", "300",
                "height", "236"
        })));

        addTextNode(panel, "Title", Localizer2.pick("COMPARAR COM", "COMPARE WITH"), 10, 2, 280, 22, "ff9000", "Left", 0.8f);
        if (addSkins) {
            addToggleButton(panel, "SKINS", () -> compareMode = false);
        }
        Widget prev = panel.addChild(new Widget(makeDescriptor("Prev", new String[] {"width", "36", "height", "56", "paddingX", "2", "paddingY", "22"})));
        setAction(prev, () -> { compareIndex--; refreshTab(); }).addChild(new Widget(makeDescriptor("Arrow", new String[] {"type", "Sprite", "sprite", "GameUI", "frame", "F_OPTION_LEFT", "width", "14", "height", "18", "alignX", "Center", "alignY", "Middle", "color", "ff9000", "opacityHover", "50"})));
        Widget next = panel.addChild(new Widget(makeDescriptor("Next", new String[] {"width", "36", "height", "56", "paddingX", "262", "paddingY", "22"})));
        setAction(next, () -> { compareIndex++; refreshTab(); }).addChild(new Widget(makeDescriptor("Arrow", new String[] {"type", "Sprite", "sprite", "GameUI", "frame", "F_OPTION_RIGHT", "width", "14", "height", "18", "alignX", "Center", "alignY", "Middle", "color", "ff9000", "opacityHover", "50"})));

        addItemIcon(panel.addChild(new Widget(makeDescriptor("OtherIcon", new String[] {"width", "220", "height", "40", "paddingX", "40", "paddingY", "22"}))), b, 200, 38);
        boolean owned = GameState.ownedItems.contains(b.name);
        addTextNode(panel, "Other", b.name + (owned ? "" : Localizer2.pick("  (loja)", "  (shop)")), 40, 62, 220, 18, "ffffff", "Center", 0.75f).forceWrap = true;

        String[] labels = {
                Localizer2.pick("Dano", "Damage"), Localizer2.pick("Alcance", "Range"), Localizer2.pick("Taxa de tiros", "Fire rate"),
                Localizer2.pick("Precisão", "Accuracy"), Localizer2.pick("Balas", "Ammo"), Localizer2.pick("Velocidade", "Move speed"),
                Localizer2.pick("Perfuração", "Piercing"),
        };
        // every stat normalized to 0..1 for both weapons
        float[] valuesA = toStatValues(upA);
        float[] valuesB = toStatValues(upB);
        // the speed row is shown inverted in the comparison
        valuesA[5] = 1.0f - valuesA[5];
        valuesB[5] = 1.0f - valuesB[5];

        // stats won by each side, shown in the legend
        int[] wins = new int[2];
        float rowY = 106;
        for (int i = 0; i < labels.length; i++) {
            // the ammo row compares magazine sizes instead of normalized values
            boolean ammoRow = i == 4;
            float valueA = ammoRow ? upA.numBullets : valuesA[i];
            float valueB = ammoRow ? upB.numBullets : valuesB[i];
            boolean tie = Math.abs(valueA - valueB) < 0.0005f;

            boolean aBetter = !tie && valueA > valueB;
            boolean bBetter = !tie && valueB > valueA;
            if (aBetter) {
                wins[0]++;
            }
            if (bBetter) {
                wins[1]++;
            }

            if (i % 2 == 0) {
                panel.addChild(new Widget(makeDescriptor("Row", new String[] {"type", "Rect", "color", "ffffff", "opacity", "6", "width", "290", "height", "18", "paddingX", "5", "paddingY", String.valueOf(rowY)})));
            }

            addTextNode(panel, "Label", labels[i], 10, rowY, 100, 18, "cecece", "Left", 0.7f);
            if (ammoRow) {
                addTextNode(panel, "A", upA.numBullets + "/" + upA.totalBullets, 112, rowY, 85, 18, "ff9000", "Center", 0.75f).alpha = bBetter ? 0.55f : 1f;
                addTextNode(panel, "B", upB.numBullets + "/" + upB.totalBullets, 197, rowY, 85, 18, "39d1e8", "Center", 0.75f).alpha = aBetter ? 0.55f : 1f;
            } else {
                // the loser's bar is the dimmer one, so the eye lands on the winning color
                addStatBar(panel, rowY + 3, valuesA[i], "ff9000", bBetter);
                addStatBar(panel, rowY + 10, valuesB[i], "39d1e8", aBetter);
            }
            rowY += 18;
        }

        addLegendEntry(panel, 10, a.name + " (" + wins[0] + ")", "ff9000");
        addLegendEntry(panel, 155, b.name + " (" + wins[1] + ")", "39d1e8");
    }

    private void addStatBar(Widget parent, float y, float value, String color, boolean ghost) {
        float width = 170f * MathUtils.clamp(value, 0.03f, 1f);
        parent.addChild(new Widget(makeDescriptor("Track", new String[] {"type", "Rect", "color", "000000", "opacity", "70", "width", "170", "height", "5", "paddingX", "112", "paddingY", String.valueOf(y)})));

        Widget bar = parent.addChild(new Widget(makeDescriptor("Bar", new String[] {"type", "Rect", "color", color, "width", String.valueOf(width), "height", "5", "paddingX", "112", "paddingY", String.valueOf(y)})));
        if (ghost) {
            // the losing side stays visible, only muted
            bar.alpha = 0.4f;
        }
    }

    private void addLegendEntry(Widget parent, float x, String text, String color) {
        parent.addChild(new Widget(makeDescriptor("Swatch", new String[] {"type", "Rect", "color", color, "width", "10", "height", "10", "paddingX", String.valueOf(x), "paddingY", "89"})));
        addTextNode(parent, "Legend", text, x + 14, 84, 125, 20, color, "Left", 0.75f).forceWrap = true;
    }

    private Widget addTextNode(Widget parent, String name, String text, float x, float y, float w, float h,
                               String color, String align, float scale) {
        Widget w2 = parent.addChild(new Widget(makeDescriptor(name, new String[] {
                "type", "Text",
                "font", "ArialBold",
                "color", color,
                "width", String.valueOf(w),
                "height", String.valueOf(h),
                "paddingX", String.valueOf(x),
                "paddingY", String.valueOf(y),
                "textAlignX", align,
                "textAlignY", "Middle"
        })));
        w2.text = text;
        w2.fontScale = scale;
        return w2;
    }

    /**
     * The seven stat sliders for one weapon.
     */
    private void addStatSliders(Widget parent, String sliderName, WeaponDef weapon) {
        addComparedStatSliders(parent, sliderName, weapon, null, null);
    }

    private void addComparedStatSliders(Widget parent, String sliderName, WeaponDef weapon,
                                        String ghostName, WeaponDef ghost) {
        parent.findChild("Compare").visible = false;

        float[] values = toStatValues(weapon);
        float[] target = ghost == null ? null : toStatValues(ghost);
        for (int i = 0; i < 7; i++) {
            Widget slider = addWidget(sliderName, parent);
            slider.setOffset(150, i * 20 + 8);
            slider.findChild("Slider").scale = MathUtils.clamp(values[i], 0.03f, 1f);
            // marks where the other weapon's value would end, green if higher, red if lower
            if (target != null && Math.abs(target[i] - values[i]) > 0.0005f) {
                Widget aim = addWidget(ghostName, parent);
                aim.setOffset(150 + 104 * MathUtils.clamp(target[i], 0.03f, 1f) - 1, i * 20 + 8);
                aim.findChild("BG").color = target[i] > values[i] ? Color.valueOf("41ec1a") : Color.valueOf("ed1a4c");
            }
        }
    }

    /**
     * Normalized values for the seven stat rows: damage, range, fire rate, accuracy, ammo, move speed, piercing.
     */
    private static float[] toStatValues(WeaponDef w) {
        if (w.melee) {
            return new float[] {
                    w.damage2 / 170f, 0.1f, 0.5f, 1, 0, -w.moveSpeed / 0.2f, w.damage / 50f,
            };
        }
        if (w.grenade) {
            return new float[] {
                    w.damage / 100f, w.rangeFar / 20f, 0, 0, 0.1f, -w.moveSpeed / 0.2f, 0.5f,
            };
        }

        // a wider spread lowers the accuracy bar
        float spread = MathUtils.clamp(w.maxVibrateAngle * w.focusMax * 0.01f, 1f, 1.8f);
        float armorAvg = MathUtils.clamp((w.armor + w.armorHead) * 0.5f, 0.5f, 1f);

        return new float[] {
                (MathUtils.clamp(w.damage * w.bulletPerShoot, 10f, 30f) - 10f) / 20f,
                (MathUtils.clamp(w.rangeFar, 10f, 200f) - 10f) / 190f,
                w.bulletPerMin <= 0 ? 0 : (MathUtils.clamp(w.bulletPerMin, 40f, 650f) - 40f) / 610f,
                1 - (spread - 1) * 1.25f,
                (MathUtils.clamp(w.numBullets, 5f, 70f) - 5f) / 65f,
                1 - (Math.max(Math.min(w.moveSpeed, 0f), -0.2f) + 0.2f) * 5f,
                armorAvg * 2f - 1f
        };
    }

    private void buildCategoryList(Widget weaponRoot, String namePre) {
        addWidget(namePre + "/CategoryTitle", weaponRoot);
        Widget category = addWidget(namePre + "/Category", weaponRoot);
        carousel = new FlickScroller(category, categoryScroll);
        for (int i = 0; i < categories.length; i++) {
            final int index = i;
            Widget item = setAction(addWidget(namePre + "/CategoryItem", category), () -> {
                this.categoryIndex = index;
                selectedItem = null;
                consumerScrollOffset = 0;
                refreshTab();
            });

            // the items stack downward, 70 px apart
            carousel.addChild(item, 0, i * 70, 65);
            if (item.findChild("Event") != null) {
                item.findChild("Event").visible = false;
            }
            if (item.findChild("New") != null) {
                item.findChild("New").visible = false;
            }
            item.setChildText("Text", Texts.translate(categories[i][2]));
            item.findChild("BG").alpha = i == categoryIndex ? 3 : 1;

            Widget icon = item.addChild(new Widget(makeDescriptor("Icon", new String[] {"width", "150", "height", "65"})));
            addIcon(icon, "MenuUI", categories[i][1], 120, 40);
        }
    }

    private Array<WeaponDef> getWeaponsForCategory() {
        Array<WeaponDef> weapons = new Array<>();
        String cat = categories[categoryIndex][0];

        if ("Melee".equals(cat)) {
            for (WeaponDef w : WeaponDef.getMelee()) {
                if (w.shopVisible && !WeaponDef.isAliased(w)) {
                    weapons.add(w);
                }
            }
        } else if ("Grenade".equals(cat)) {
            if (WeaponDef.getGrenade() != null) {
                weapons.add(WeaponDef.getGrenade());
            }
        } else {
            for (WeaponDef w : WeaponDef.loadWeapons()) {
                if (cat.equals(w.category) && w.shopVisible && w.modelPath != null && !WeaponDef.isAliased(w)) {
                    weapons.add(w);
                }
            }
        }

        return weapons;
    }

    private void buildWeaponShop(Widget content) {
        buildCategoryList(content, "ShopWeapon");

        Widget rightContent = addWidget("Shop/RightContent", content);
        Widget weaponList = addWidget("ShopWeapon/Weapons", rightContent);
        Array<WeaponDef> items = getWeaponsForCategory();

        itemScroller = new FlickScroller(weaponList, consumerScrollOffset);
        for (int i = 0; i < items.size; i++) {
            final WeaponDef w = items.get(i);
            Widget weaponItem = setAction(addWidget("ShopWeapon/WeaponItem", weaponList), () -> {
                this.selectedItem = w;
                selectedSkin = null;
                ammoCount = Math.max(0, w.price.cheapestIndex());
                refreshTab();
            });
            itemScroller.addChild(weaponItem, (i % 2) * 248, (i / 2) * 168, 165);

            boolean owned = GameState.ownedItems.contains(w.name);
            boolean expired = false;
            long timeRemain = owned ? GameState.getRemainingTime(GameState.weaponKey(w.name)) : -1;

            for (String key : new String[] {
                    "BGTopGrey",
                    "TitleEvent",
                    "IconLock",
                    "LockText",
                    "Value1",
                    "Value2",
                    "Value3",
                    "IconValue1",
                    "IconValue2",
                    "Event"
            }) {
                weaponItem.findChild(key).visible = false;
            }

            weaponItem.findChild("BGTop").visible = (!owned && !expired);
            weaponItem.findChild("BGTopGreen").visible = owned;
            weaponItem.findChild("BGTopRed").visible = expired;

            weaponItem.findChild("Expired").visible = expired;
            weaponItem.findChild("Expired").offsetY = -30;

            int base = w.price.cheapestIndex();
            boolean hasPriceOld = base >= 0 && w.price.days.get(base) > 0;
            weaponItem.findChild("PriceOld").visible = !owned && !expired && hasPriceOld;
            if (hasPriceOld) {
                weaponItem.setChildText("PriceOld", PriceList.formatDays(w.price.days.get(base)));
            }

            weaponItem.setChildText("Title", w.name);

            weaponItem.findChild("Bought").visible = owned;
            if (timeRemain >= 0) {
                weaponItem.setChildText("Bought",
                        GameState.formatTimeWithStatus(timeRemain, GameState.weaponKey(w.name)));
            }

            weaponItem.findChild("IconValue1_").visible = !owned && w.coin > 0;
            weaponItem.findChild("IconValue2_").visible = !owned && w.cash > 0;

            weaponItem.setChildText("Value1_", !owned && w.coin > 0 ? formatCoins(w.coin) : "");
            weaponItem.setChildText("Value2_", !owned && w.cash > 0 ? formatCoins(w.cash) : "");

            addItemIcon(weaponItem, w, 200, 80);
        }
    }
    private static final String SPECIAL_MARKER = "\u0001special";
    private Widget previewWidget;
    private boolean draggingPreview;
    private float previewDragX;
    private float previewDragY;
    private String selectedKey;
    private static final String USE_MARKER = "\u0001use";

    // ============================ Account ============================


    // ============================ State =============================
    // ---- Shop / weapons tab ----------------------------------------------


    private static final String[] skinNames;
    /** Series keys kept out of the shop listing. */

    /** Gift items of the pass tracks, kept out of the shop listing. */
    private static final Set<String> giftItems;

    /** Exclusive skin series: rentable, but only sold for cash. */
    static final String[] rentedOnce;
    /** Selected entry of the price list */

    /** Skin being viewed on the weapon panel (null = show the bare weapon) */


    private Widget[][] keyButtons;


    private static final int[] columnCounts;

    private int captureSlot;
    private float captureCooldown;
    private static final float rowHeight2 = 26f;

    /** Refreshes the set of gift items from the free and paid pass tracks. */
    private void refreshGiftItems() {
        giftItems.clear();
        AccountNetwork.PassState state = passState();
        if (state == null) return;
        for (AccountNetwork.Gift[] track : new AccountNetwork.Gift[][]{state.free, state.paid}) {
            if (track == null) continue;
            for (AccountNetwork.Gift gift : track) {
                if (gift != null && gift.item != null) giftItems.add(gift.item.toUpperCase(java.util.Locale.ROOT));
            }
        }
    }

    /** Skins kept out of the shop listing: hidden series and pass gifts. */
    static boolean isHiddenItem(WeaponDef item) {
        return item != null && WeaponDef.isAliased(item)
            && (java.util.Arrays.asList(ICON_NAMES).contains(displayKey(item))
            || giftItems.contains(item.name.toUpperCase(java.util.Locale.ROOT)));
    }

    /**
     * Returns the visible items belonging to the same alias chain as {@code item}.
     */
    private static Array<WeaponDef> visibleItemsOf(WeaponDef item) {
        Array<WeaponDef> result = new Array<>();
        Array<WeaponDef> aliases = WeaponDef.getAliasesOf(item);
        for (int i = 0; i < aliases.size; i++) if (!isHiddenItem(aliases.get(i))) result.add(aliases.get(i));
        return result;
    }

    /** All aliased items of the weapon and melee lists that are not hidden. */
    private static Array<WeaponDef> allSelectableItems() {
        Array<WeaponDef> all = new Array<>();
        for (Array<WeaponDef> src : java.util.Arrays.asList(WeaponDef.loadWeapons(), WeaponDef.getMelee())) {
            for (int i = 0; i < src.size; i++) {
                WeaponDef w = src.get(i);
                if (WeaponDef.isAliased(w) && !isHiddenItem(w)) all.add(w);
            }
        }
        return all;
    }

    /** Listing key: the item name without the base weapon's prefix ("AK47 TURTY GREEN" -> "TURTY GREEN"). */
    private static String displayKey(WeaponDef w) {
        String base = WeaponDef.resolveAlias(w).name;
        String name = w.name;
        String key = name.length() > base.length() && name.regionMatches(true, 0, base, 0, base.length())
            ? name.substring(base.length()) : name;
        return key.trim().toUpperCase(java.util.Locale.ROOT);
    }

    /** Characters grouped by listing key, in the carousel order. */
    private static Array<Object[]> groupedCategories() {
        java.util.Map<String, Array<WeaponDef>> groups = new java.util.LinkedHashMap<>();
        for (WeaponDef w : allSelectableItems()) {
            groups.computeIfAbsent(displayKey(w), k -> new Array<>()).add(w);
        }
        java.util.Map<String, Array<WeaponDef>> order = new java.util.LinkedHashMap<>();
        Array<WeaponDef> special = new Array<>();
        for (java.util.Map.Entry<String, Array<WeaponDef>> e : groups.entrySet()) {
            if (e.getValue().size == 1 && !java.util.Arrays.asList(skinNames).contains(e.getKey())) {
                special.addAll(e.getValue());
            } else order.put(e.getKey(), e.getValue());
        }
        if (special.notEmpty()) order.put(SPECIAL_MARKER, special);
        Array<String> sorted = new Array<>();
        for (String s : skinNames) if (order.containsKey(s) && !s.equals(SPECIAL_MARKER) && !s.equals("SANTA")) sorted.add(s);
        for (String s : order.keySet()) if (!sorted.contains(s, false) && !s.equals(SPECIAL_MARKER) && !s.equals("SANTA")) sorted.add(s);
        if (order.containsKey(SPECIAL_MARKER)) sorted.add(SPECIAL_MARKER);
        if (order.containsKey("SANTA")) sorted.add("SANTA");
        Array<Object[]> result = new Array<>();
        for (String key : sorted) result.add(new Object[]{key, order.get(key)});
        return result;
    }

    /** Exclusive skin: rentable, but only for cash. */
    static boolean isExclusive(WeaponDef w) {
        return w != null && WeaponDef.isAliased(w) && java.util.Arrays.asList(rentedOnce).contains(displayKey(w));
    }

    /** Carousel slot label; exclusive series get the exclusive suffix. */
    private static String categoryLabel(String key) {
        if (java.util.Arrays.asList(rentedOnce).contains(key)) return key + " EXCLUSIVE";
        if (key.equals(SPECIAL_MARKER)) return Localizer2.pick("EDI\u00c7\u00d5ES ESPECIAIS", "SPECIAL EDITIONS");
        if (key.equals("SANTA")) return Localizer2.pick("NATAL", "CHRISTMAS");
        return key;
    }

    /** Whether the player owns the base weapon or has the item itself. */
    private static boolean isOwnedOrStored(WeaponDef w) {
        return GameState.ownedItems.contains(WeaponDef.resolveAlias(w).name) || GameState.isAvailable(w.name);
    }

    /** Remembers the shop screen state (filter, carousel slot) to return exactly there. */
    private void saveState() {
        if (currentTab2 == ShopCategory.INVENTORY) {
            cachedItems = new Object[]{selectedTab, selectedItem, selectedSkin, compareMode, consumerScrollOffset};
        }
    }

    /** Returns to the remembered filter. */
    private boolean restoreState() {
        if (cachedItems == null) return false;
        Object[] state = cachedItems;
        cachedItems = null;
        currentTab2 = ShopCategory.INVENTORY;
        selectedTab = (Integer) state[0];
        selectedItem = (WeaponDef) state[1];
        selectedSkin = (WeaponDef) state[2];
        compareMode = (Boolean) state[3];
        upgradeWeapon = null;
        categoryScroll = 0f;
        consumerScrollOffset = selectedItem == null ? (Float) state[4] : 0f;
        showCategoryTab();
        return true;
    }

    /** Opens the skin list of the item's base weapon. */
    private void openSkinList(WeaponDef item) {
        saveState();
        currentTab2 = ShopCategory.SKINS;
        filterSkin = WeaponDef.resolveAlias(item);
        selectedItem = null;
        selectedSkin = null;
        upgradeWeapon = null;
        consumerScrollOffset = 0f;
        categoryScroll = 0f;
        showCategoryTab();
    }

    /** Opens the weapon page of the item's base weapon. */
    private void openWeaponList(WeaponDef item) {
        WeaponDef base = WeaponDef.resolveAlias(item);
        saveState();
        String category = base.melee ? "Melee" : base.grenade ? "Grenade" : base.category;
        for (int i = 0; i < categories.length; i++) {
            if (categories[i][0].equals(category)) categoryIndex = i;
        }
        currentTab2 = ShopCategory.WEAPON;
        selectedItem = base;
        selectedSkin = null;
        upgradeWeapon = null;
        ammoCount = Math.max(0, base.price.cheapestIndex());
        consumerScrollOffset = 0f;
        categoryScroll = 0f;
        showCategoryTab();
    }

    /** Note explaining that trying a skin only changes the appearance, stats come from the base weapon. */
    private void addSkinNote(Widget panel, WeaponDef base, WeaponDef skin) {
        Widget note = panel.addChild(new Widget(makeDescriptor("SkinNote", "width", "222", "height", "96", "alignX", "Left", "alignY", "Bottom", "paddingY", "16")));
        note.addChild(new Widget(makeDescriptor("BG", "type", "Rect", "color", colorPurple, "opacity", "35", "width", "222", "height", "96")));
        note.addChild(new Widget(makeDescriptor("Bar", "type", "Rect", "color", colorPurple, "width", "5", "height", "96")));
        addTextNode(note, "Head", skin == null ? Localizer2.pick("ARMA NORMAL (sem skin)", "STANDARD WEAPON (no skin)") : "SKIN  " + categoryLabel(categoryOf(skin)),
            14f, 6f, 200f, 24f, colorLilac, "Left", 0.8f).forceWrap = true;
        Widget text = note.addChild(new Widget(makeDescriptor("Text", "type", "Text", "font", "Myriad", "color",
            "ffffff", "width", "200", "height", "60", "paddingX", "14", "paddingY", "32", "textAlignX", "Left", "textAlignY", "Top")));
        text.text = skin == null
            ? Localizer2.pick("Veja como a " + base.name + " fica sem skin. Comprar ou alugar a arma: aba ARMAS.",
                "See the " + base.name + " without a skin. Buy or rent the weapon: WEAPONS tab.")
            : isExclusive(skin)
                ? Localizer2.pick("Exclusiva: s\u00f3 na loja e s\u00f3 com cash. S\u00f3 muda a apar\u00eancia; os n\u00fameros s\u00e3o os da sua "
                    + base.name + ".",
                    "Exclusive: shop only, cash only. Only changes the looks; the numbers are those of your " + base.name + ".")
                : Localizer2.pick("S\u00f3 muda a apar\u00eancia. Dano, alcance, precis\u00e3o e estrelas s\u00e3o os da sua "
                    + base.name + ".", "Only changes the looks. Damage, range, accuracy and stars are those of your " + base.name + ".");
        text.fitToBox = true;
        text.fontScale = 0.8f;
    }

    /** Carousel slot key the skin belongs to (only defs returned by {@link #groupedCategories()}). */
    private static String categoryOf(WeaponDef skin) {
        for (Object[] entry : groupedCategories()) {
            @SuppressWarnings("unchecked") Array<WeaponDef> items = (Array<WeaponDef>) entry[1];
            if (items.contains(skin, true)) return (String) entry[0];
        }
        return SPECIAL_MARKER;
    }

    /**
     * Skin themes: theme carousel on the left, skins of the selected theme in a grid on the right.
     */
    private void buildShop(Widget panel) {
        refreshGiftItems();
        Array<Object[]> cats = groupedCategories();
        pendingSlot = cats.size == 0 ? 0 : MathUtils.clamp(pendingSlot, 0, cats.size - 1);
        // Back button when opened from another page
        if (cachedItems != null) setAction(addWidget("ShopWeaponUpgradeInfo/Back", panel), this::restoreState)
            .setChildText("Text", Texts.translate("TXT_BACK"));
        else addWidget("ShopWeapon/CategoryTitle", panel)
            .setChildText("Text", Localizer2.pick("TEMAS DE SKIN", "SKIN THEMES"));

        // Theme list
        Widget categoryRoot = addWidget("ShopWeapon/Category", panel);
        carousel = new FlickScroller(categoryRoot, categoryScroll);

        // "Only my weapons" filter, or the single weapon filter
        Widget filterBox = setAction(categoryRoot.addChild(new Widget(makeDescriptor("Filter", "width", "300", "height", "40"))), () -> {
            if (filterSkin != null) filterSkin = null;
            else allSkins = !allSkins;
            consumerScrollOffset = 0f;
            refreshTab();
        });
        carousel.addChild(filterBox, 0f, 0f, 40f);
        filterBox.addChild(new Widget(makeDescriptor("BG", "type", "Rect", "color", "000000", "opacity", "55", "width", "300", "height", "40", "opacityHover", "70")));
        boolean mine = filterSkin != null || allSkins;
        filterBox.addChild(new Widget(makeDescriptor("Box", "type", "Rect", "color", "ffffff", "opacity", "80", "width", "18", "height", "18", "paddingX", "14", "paddingY", "11")));
        filterBox.addChild(new Widget(makeDescriptor("Check", "type", "Rect", "color", mine ? colorPurple : "000000", "width", "14", "height", "14", "paddingX", "16", "paddingY", "13")));
        addTextNode(filterBox, "Text", filterSkin != null
                ? Localizer2.pick("S\u00f3 a " + filterSkin.name + "  (tocar = todas)", "Only " + filterSkin.name + "  (tap = all)")
                : Localizer2.pick("S\u00f3 das minhas armas", "Only my weapons"), 42f, 0f, 250f, 40f, "ffffff", "Left", 0.75f).forceWrap = true;
        for (int i = 0; i < cats.size; i++) {
            int slot = i;
            Array<WeaponDef> items = (Array<WeaponDef>) cats.get(i)[1];
            int mineCount = 0;
            for (WeaponDef w : items) if (!allSkins || isOwnedOrStored(w)) mineCount++;
            Widget row = setAction(addWidget("ShopWeapon/CategoryItem", categoryRoot), () -> {
                pendingSlot = slot;
                filterSkin = null;
                consumerScrollOffset = 0f;
                refreshTab();
            });
            carousel.addChild(row, 0f, 44f + i * 70f, 65f);
            // Hide the event and new badges
            if (row.findChild("Event") != null) row.findChild("Event").visible = false;
            if (row.findChild("New") != null) row.findChild("New").visible = false;
            row.setChildText("Text", categoryLabel((String) cats.get(i)[0]) + "  (" + mineCount + ")");
            row.findChild("Text").forceWrap = true;
            boolean active = filterSkin == null && i == pendingSlot;
            row.findChild("BG").alpha = active ? 3f : 1f;
            if (active) row.addChild(new Widget(makeDescriptor("Sel", "type", "Rect", "color", colorPurple, "width", "5", "height", "65")));
            // Icon of the theme: its AK47 skin when there is one, else the first skin
            WeaponDef repr = items.first();
            for (WeaponDef w : items) {
                if ("AK47".equals(WeaponDef.resolveAlias(w).name)) repr = w;
            }
            addItemIcon(row.addChild(new Widget(makeDescriptor("Icon", "width", "150", "height", "65"))), repr, 120f, 44f);
        }

        // Skins offered by the selected filter
        Array<WeaponDef> shownWeapons = new Array<>();
        if (filterSkin != null) shownWeapons.addAll(visibleItemsOf(filterSkin));
        else if (cats.notEmpty()) {
            for (WeaponDef w : (Array<WeaponDef>) cats.get(pendingSlot)[1]) {
                if (!allSkins || isOwnedOrStored(w)) shownWeapons.add(w);
            }
        }
        Widget area = addWidget("ShopWeapon/Weapons", addWidget("Shop/RightContent", panel));
        itemScroller = new FlickScroller(area, consumerScrollOffset);   // scroll vertical da grade
        if (shownWeapons.isEmpty()) {
            Widget hint = area.addChild(new Widget(makeDescriptor("Empty", "type", "Text", "font", "Myriad", "color",
                "cecece", "width", "440", "height", "120", "alignX", "Center", "paddingY", "60", "textAlignX", "Center", "textAlignY", "Middle")));
            hint.text = Localizer2.pick("Nenhuma skin deste tema para as suas armas.\nToque em \"S\u00f3 das minhas armas\" para ver todas.",
                "No skin of this theme for your weapons.\nTap \"Only my weapons\" to see them all.");
            hint.fitToBox = true;
            hint.fontScale = 0.9f;
        }
        // 2-column grid of skins from the selected theme
        for (int i = 0; i < shownWeapons.size; i++) {
            WeaponDef skin = shownWeapons.get(i);
            WeaponDef base = WeaponDef.resolveAlias(skin);
            Widget card = setAction(addWidget("ShopWeapon/WeaponItem", area), () -> {
                selectedItem = base;
                selectedSkin = skin;   // preview opens trying this skin
                ammoCount = 0;
                refreshTab();
            });
            itemScroller.addChild(card, (i % 2) * 248f, (i / 2) * 168f, 165f);
            // Base WeaponItem is an event card: show only this skin's purple header and name
            for (String unused : new String[]{"BGTopGreen", "BGTopRed", "BGTopGrey", "TitleEvent",
                    "IconLock", "LockText", "Value1", "Value2", "Value3", "IconValue1", "IconValue2", "Event", "Expired", "PriceOld"}) {
                if (card.findChild(unused) != null) card.findChild(unused).visible = false;
            }
            card.findChild("BGTop").color = Color.valueOf(colorPurple);
            card.setChildText("Title", skin.name);
            card.findChild("Title").forceWrap = true;
            // Tag: SKIN or EXCLUSIVE, and the base weapon the skin is for
            boolean has = GameState.ownedItems.contains(base.name);
            boolean exclusive = isExclusive(skin);
            float tagW = exclusive ? 74f : 44f;
            Widget tag = card.addChild(new Widget(makeDescriptor("Tag", "width", String.valueOf(tagW), "height", "18", "paddingX", "8", "paddingY", "36")));
            tag.addChild(new Widget(makeDescriptor("BG", "type", "Rect", "color", exclusive ? "d4a017" : colorPurple, "width", String.valueOf(tagW), "height", "18")));
            addTextNode(tag, "Text", exclusive ? "EXCLUSIVE" : "SKIN", 0f, 0f, tagW, 18f, "ffffff", "Center", 0.6f).forceWrap = true;
            addTextNode(card, "For", has ? Localizer2.pick("para ", "for ") + base.name : Localizer2.pick("precisa da ", "needs the ") + base.name, tagW + 14f, 35f, 190f - tagW, 20f, has ? "cecece" : "f7c600", "Left", 0.62f).forceWrap = true;
            String[] status = availability(base, skin);
            boolean available = status == null;
            // Coin and cash prices only when the skin is on sale
            card.findChild("IconValue1_").visible = available && skin.coin > 0;
            card.findChild("IconValue2_").visible = available && skin.cash > 0;
            card.setChildText("Value1_", available && skin.coin > 0 ? formatCoins(skin.coin) : "");
            card.setChildText("Value2_", available && skin.cash > 0 ? formatCoins(skin.cash) : "");
            // Otherwise the status label in place of the price
            card.findChild("Bought").visible = !available;
            if (!available) {
                card.setChildText("Bought", status[0]);
                card.findChild("Bought").color = Color.valueOf(status[1]);
            }
            addItemIcon(card, skin, 200f, 80f);
        }
    }

    /**
     * Grid card state: null when the skin is on sale,
     * otherwise the label and color shown in place of the price.
     */
    private static String[] availability(WeaponDef base, WeaponDef skin) {
        if (GameState.ownedItems.contains(skin.name)) {
            return GameState.findOwned(base) == skin
                ? new String[]{Localizer2.pick("EM USO", "IN USE"), "41ec1a"}
                : new String[]{Localizer2.pick("TENHO", "OWNED"), "41ec1a"};
        }
        if (GameState.lockedSkins.contains(skin.name)) return new String[]{Localizer2.pick("GUARDADA", "STORED"), "f7c600"};
        if (skin.price.isEmpty() || !skin.shopVisible) return new String[]{Localizer2.pick("S\u00d3 EM EVENTO", "EVENTS ONLY"), "9B9B9B"};
        return null;
    }

    /** Duration switch of a price list, with the coin and cash buy buttons for the selected entry. */
    private void addUpgradeSwitch(Widget panel, String buyCoinsToken, String buyCashToken, PriceList prices, boolean durationOption, float buttonY, java.util.function.BiConsumer<Integer, Boolean> buy) {
        ammoCount = MathUtils.clamp(ammoCount, 0, prices.size() - 1);
        int days = prices.days.get(ammoCount);
        int coins = prices.coins.get(ammoCount);
        int cash = prices.cash.get(ammoCount);
        Widget sw = addWidget("ShopWeaponInfo/SwitchPrice", panel);
        sw.offsetY = -110f - buttonY;
        addWidget("ShopWeaponInfo/SwitchValue", sw).setChildText("Value", (durationOption && days > 0 ? "+" : "") + PriceList.formatDays(days));
        if (prices.size() > 1) {
            setAction(addWidget("ShopWeaponInfo/SwitchLeft", sw), () -> { ammoCount = (ammoCount + prices.size() - 1) % prices.size(); refreshTab(); });
            setAction(addWidget("ShopWeaponInfo/SwitchRight", sw), () -> { ammoCount = (ammoCount + 1) % prices.size(); refreshTab(); });
        }
        if (coins > 0) {
            setAction(addWidget(buyCoinsToken, panel), () -> buy.accept(days, false))
                    .setChildText("Text", formatCoins(coins)).offsetY = -buttonY;
        }
        if (cash > 0) {
            setAction(addWidget(buyCashToken, panel), () -> buy.accept(days, true))
                    .setChildText("Text", formatCoins(cash)).offsetY = -buttonY;
        }
    }

    /**
     * Maps each item name ending in a known skin suffix to the name of its base weapon.
     */
    private static java.util.Map<String, String> skinBaseNames() {
        java.util.Map<String, String> map = new java.util.HashMap<>();
        String[] suffixes = {" CAMO", " GOLD", " G-SPORT", " SANTA", " GONZO FISH", " DEATH WING",
            " MALIGNANT", " NASTY ANGEL", " SKULL RAPPER"};
        Array<WeaponDef> all = new Array<>(WeaponDef.loadWeapons());
        all.addAll(WeaponDef.getMelee());
        for (WeaponDef w : all) {
            for (String suffix : suffixes) {
                if (w.name.endsWith(suffix) && WeaponDef.findByName(w.name.substring(0, w.name.length() - suffix.length())) != null) {
                    map.put(w.name, w.name.substring(0, w.name.length() - suffix.length()));
                }
            }
        }
        return map;
    }

    /** Adds the 3D weapon preview and its drag hint, when the weapon has a model. */
    private void add3DWeapon(Widget panel, WeaponDef item, boolean narrow) {
        float w = narrow ? 310f : 490f;
        if (!WeaponPreview.hasModel(item)) {
            return;
        }
        weaponPreviewArea = panel.addChild(new Widget(makeDescriptor("Weapon3D", "width", String.valueOf(w), "height",
            "116", "paddingY", "62")));
        WeaponPreview.getInstance().setWeapon(item);
        Widget hint = panel.addChild(new Widget(makeDescriptor("DragHint", "type", "Text", "font", "Myriad", "color",
            "9B9B9B", "width", String.valueOf(w), "height", "14", "paddingY", "60", "textAlignX", "Right", "textAlignY", "Middle")));
        hint.text = Localizer2.pick("arraste para girar", "drag to rotate");
        hint.fontScale = 0.65f;
    }

    /*
    * Builds the shop and inventory detail views of a menu screen: a weapon info page with a skin list
    * or comparison and its purchase, equip and skin controls, plus a separate upgrade page with costs
    * and a star path. Each builder reads screen state (currentTab2, selectedItem, selectedSkin,
    * compareMode, upgradeWeapon) and adds widgets under a given root. Click handlers change that
    * state and then call refreshTab, which rebuilds the page from scratch. Ownership, levels,
    * currency and equipped skins come from PlayerState, and skin changes are saved locally before
    * being sent to the account server when logged in. Bottom-anchored right-side controls report
    * their stacked height so later buttons and the 3D weapon can be placed above them.
    */

    /**
	 * Weapon preview, refreshed with the local profile after every skin equip.
	 */

	private Widget filterNode;
    /**
	 * Active shop tab; it decides which left-hand panel buildWeaponInfo draws and how hasSkins is
	 * counted.
	 */

    /**
	 * Skin highlighted in the detail view, or null for the base weapon; buildWeaponInfo clears it
	 * whenever it does not resolve to the same base as selectedItem.
	 */

    /**
	 * Weapon whose upgrade page is open; onUpgrade sets it to the base weapon and that page's Back
	 * button clears it.
	 */

    /**
	 * Set to the skin name just before a skin purchase is confirmed.
	 */

    /**
	 * When true, the inventory tab shows the comparison instead of the skin list; the COMPARE
	 * toggle sets it.
	 */

    /**
	 * Set by skin-list row clicks: the base price quantity, floored at 0, for the default row, and
	 * 0 for any skin.
	 */

    /**
	 * Hex colors without a leading '#', in the form passed to widget descriptors and text nodes.
	 */

	/**
	 * Lays out the weapon detail page: a Back button and a left panel chosen by tab, then a right
	 * box with name, stats or skin note, purchase or equip controls and the 3D model. infoBottom
	 * tracks the height taken by bottom-anchored controls; e.g. an owned inventory weapon with
	 * days >= 0 gets 182 from the purchase switch, the upgrade button goes at offset -190, and the
	 * total becomes 240, so the model gets the flag for more than 150.
	 */
	private void buildWeaponInfo(Widget root) {
		refreshGiftItems();
		WeaponDef item = WeaponDef.resolveAlias(selectedItem);
		boolean showSkinList = currentTab2 == ShopCategory.SKINS;
		// The WEAPON tab never keeps a skin, and a skin left over from a different base weapon is
		// dropped before anything reads it.
		if (currentTab2 == ShopCategory.WEAPON || selectedSkin != null && WeaponDef.resolveAlias(selectedSkin)
				!= item) {
			selectedSkin = null;
		}
		// Inventory counts every alias of the weapon, while other tabs count only visibleItemsOf,
		// so the same weapon can have skins on one tab and none on another.
		boolean hasSkins = (currentTab2 == ShopCategory.INVENTORY ? WeaponDef.getAliasesOf(item) : visibleItemsOf(
				item)).size > 0;
		if (currentTab2 == ShopCategory.WEAPON) {
			// In the WEAPON tab, Back first tries restoreState and clears the selection only when
			// that returns false.
			setAction(addWidget("ShopWeaponUpgradeInfo/Back", root), () -> {
				if (restoreState()) {
					return;
				}
				selectedItem = null;
				refreshTab();
			}).setChildText("Text", Texts.translate("TXT_BACK"));
			addCompareSection(root, item, false);
		} else if (currentTab2 != ShopCategory.INVENTORY && !showSkinList) {
			buildCategoryList(root, "ShopWeaponInfo");
		} else {
			setAction(addWidget("ShopWeaponUpgradeInfo/Back", root), () -> {
				// Inventory always clears both selections; other tabs clear them only if
				// restoreState returns false, and short-circuiting means restoreState is never
				// called on the inventory tab.
				if (currentTab2 == ShopCategory.INVENTORY || !restoreState()) {
					selectedItem = null;
					selectedSkin = null;
					refreshTab();
				}
			}).setChildText("Text", Texts.translate("TXT_BACK"));
			// The inventory tab shows the comparison when the weapon has no aliases, since the
			// skin list would then hold only the default row.
			if (currentTab2 == ShopCategory.INVENTORY && (compareMode || !hasSkins)) {
				addCompareSection(root, item, hasSkins);
			} else {
				buildSkinList(root, item, currentTab2 == ShopCategory.INVENTORY);
			}
		}
		// Name and 3D model follow the selected skin, while ownership, remaining time, stats and
		// prices stay keyed on the base item.
		WeaponDef viewed = selectedSkin != null ? selectedSkin : item;
		Widget box = addWidget("ShopWeaponInfo/Weapon", addWidget("Shop/RightContent", root));
		boolean owned = GameState.ownedItems.contains(item.name);
		// -1 for unowned weapons; owned ones use the remaining time stored under the weapon key.
		long days = owned ? GameState.getRemainingTime(GameState.weaponKey(item.name)) : -1;
		addWidget("ShopWeaponInfo/WeaponName", box).setChildText("Name", viewed.name);
		if (showSkinList) {
			addSkinNote(box, item, selectedSkin);
		} else {
			// Owned weapons show the stats of PlayerState.upgrade(item); others show the base
			// definition.
			addStatSliders(addWidget("ShopWeaponInfo/WeaponStats", box), "ShopWeaponInfo/StatsSlider",
					owned ? GameState.upgrade(item) : item);
		}
		if (currentTab2 == ShopCategory.WEAPON && hasSkins) {
			// The count uses visibleItemsOf, matching how hasSkins was computed on this tab.
			int skinCount = visibleItemsOf(item).size;
			Widget button = setAction(box.addChild(new Widget(
							makeDescriptor("SeeSkins", new String[]{ "width", "150", "height", "28", "alignX", "Right", "alignY", "Top", "paddingY", "6" }))),
					() -> openSkinList(item));
			button.addChild(new Widget(
					makeDescriptor("BG", new String[]{ "type", "Rect", "color", "7b3fc4", "width", "150", "height", "28", "opacityHover", "75",
					})));
			addTextNode(button, "Text",
					Localizer2.pick("VER SKINS (" + skinCount + ")", "SEE SKINS (" + skinCount + ")"), 0.0f, 0.0f,
					150.0f, 28.0f,
					"ffffff", "Center", 0.7f);
		}
		// Stars are drawn only for owned, star-rated weapons past level 0, offset by 38 units.
		if (!showSkinList && owned && StarRating.hasMembers(item) && GameState.getWeaponLevel(item.name) > 0) {
			Widget stars = addWidget("ShowItemEffect/ListStar", box);
			stars.setOffset(0.0f, 38.0f);
			StarRating.setStars(stars, GameState.getWeaponLevel(item.name));
		}
		if (owned && !showSkinList) {
			// The label ends with the active bag as a 1-based number, e.g. activeBag 0 shows 1; an
			// already equipped weapon gets a half-transparent background.
			boolean equipped = isEquippedInSlot(item);
			Widget equip = setAction(addWidget("ShopWeaponEquip/Equip", root), () -> equipItem(item));
			equip.setChildText("Text",
					Texts.translate(equipped ? "TXT_EQUIPPED" : "TXT_EQUIP") + " "
							+ (GameState.activeBag + 1));
			if (equipped) {
				equip.findChild("BG").alpha = 0.5f;
			}
		}
		float infoBottom;
		// Each branch yields the height its bottom controls occupy: 50 for one action button, 152
		// or 182 for the purchase switch without or with remaining-time text, 0 when nothing is
		// placed.
		if (selectedSkin != null) {
			infoBottom = addSkinInfo(box, item, selectedSkin, owned);
		} else if (showSkinList) {
			if (owned) {
				if (GameState.findOwned(item) == null) {
					addInfoText(box, Localizer2.pick("EM USO (sem skin)", "IN USE (no skin)"), "41ec1a", 0.0f);
				} else {
					addActionButton(box, Localizer2.pick("USAR SEM SKIN", "USE NO SKIN"), "15a835",
							() -> equipSkin2(item, null));
				}
				infoBottom = 50.0f;
			} else if (!item.price.isEmpty()) {
				addActionButton(box, Localizer2.pick("VER EM ARMAS", "SEE IN WEAPONS"), "228eaa",
						() -> openWeaponList(item));
				infoBottom = 50.0f;
			} else {
				infoBottom = 0.0f;
			}
		} else if ((!owned || days >= 0) && !item.price.isEmpty()) {
			if (owned) {
				addRemainText(box, days, GameState.weaponKey(item.name), -150.0f);
			}
			// Compra sempre contra o preco base da arma, mesmo quando
			// viewed e uma skin (chaveado por item.name, nao pela skin).
			addUpgradeSwitch(box, "ShopWeaponInfo/PurchaseCoin", "ShopWeaponInfo/PurchaseCash", item.price,
					owned, 0.0f,
					(price, cash) -> confirmPurchase(item, price, cash));
			infoBottom = owned ? 182.0f : 152.0f;
		} else {
			infoBottom = 0.0f;
		}
		// Only owned, star-rated, non-VIP weapons on the inventory tab get an Upgrade button.
		boolean canUpgrade = currentTab2 == ShopCategory.INVENTORY && owned && StarRating.hasMembers(item)
				&& !GameState.isVipWeapon(item.name);
		if (canUpgrade) {
			Widget upgrade = setAction(addWidget("ShopWeaponEquip/Upgrade", box), () -> onUpgrade(item));
			// Placed 8 units above whatever is already stacked; with nothing below it keeps its
			// layout position, and the stack grows by 58 or 50 accordingly.
			if (infoBottom > 0.0f) {
				upgrade.offsetY = -(infoBottom + 8.0f);
			}
			infoBottom += infoBottom > 0.0f ? 58.0f : 50.0f;
		}
		// The last argument is true only once the stack is taller than 150, e.g. a 152 purchase
		// switch alone.
		add3DWeapon(box, viewed, infoBottom > 150.0f);
	}

	// Mostra o estado da skin selecionada e a acao valida para ela.
	private float addSkinInfo(Widget box, WeaponDef item, WeaponDef skin, boolean owned) {
		// Returns the height used by the bottom-anchored controls it adds, which buildWeaponInfo
		// uses to stack the upgrade button and size the model; info text at 52 sits just above a
		// 50-high action button.
		if (GameState.ownedItems.contains(skin.name)) {
			if (GameState.findOwned(item) == skin) {
				addInfoText(box, Localizer2.pick("SKIN EM USO", "SKIN IN USE"), "41ec1a", 0.0f);
			} else {
				addActionButton(box, Localizer2.pick("USAR SKIN", "USE SKIN"), "15a835",
						() -> equipSkin2(item, skin));
			}
			if (GameState.isVipWeapon(skin.name)) {
				addInfoText(box, Localizer2.pick("Emprestada pelo VIP", "Lent by VIP"), "f7c600", 52.0f);
				return 100.0f;
			}
			return 50.0f;
		}
		// A stored skin without its base weapon: an event-priced base only gets a note, others get
		// a BUY shortcut to the weapons list with the note above it, 102 in total.
		if (GameState.lockedSkins.contains(skin.name)) {
			if (item.price.isEmpty()) {
				addInfoText(box, Localizer2.pick(
						"Voc\u00ea j\u00e1 tem esta skin.\nCompre ou alugue a " + item.name + " para usar.",
						"You own this skin.\nBuy or rent the " + item.name + " to use it."), "f7c600", 0.0f);
				return 50.0f;
			}
			addActionButton(box, Localizer2.pick("COMPRAR ", "BUY ") + item.name, "228eaa",
					() -> openWeaponList(item));
			addInfoText(box, Localizer2.pick(
					"Voc\u00ea j\u00e1 tem esta skin. Ela volta quando tiver a " + item.name + ".",
					"You own this skin. It comes back when you have the " + item.name + "."), "f7c600", 52.0f);
			return 102.0f;
		}
		// Event skins cannot be bought here and only show where they come from.
		if (skin.price.isEmpty()) {
			addInfoText(box, Localizer2.pick(
					"Sai em eventos, passe,\ncaixas, roleta e c\u00f3digos.",
					"Comes from events, pass,\nboxes, wheel and codes."), "9B9B9B", 0.0f);
			return 50.0f;
		}
		// Compra a SKIN (skin.price), nao a arma, e guarda o nome da skin.
		addUpgradeSwitch(box, "ShopWeaponInfo/PurchaseCoin", "ShopWeaponInfo/PurchaseCash", skin.price, false, 0.0f,
				(price, cash) -> {
					pendingItemCode = skin.name;
					confirmPurchase(skin, price, cash);
				});
		// With the base owned, the purchase switch alone takes 152.
		if (owned) {
			return 152.0f;
		}
		// Sem a arma, falta a base: avisa e oferece atalho.
		addInfoText(box, Localizer2.pick("Para usar, precisa da " + item.name,
				"To use it you need the " + item.name), "f7c600", 146.0f);
		// On the SKINS tab a non-event base also gets a SEE THE shortcut 198 units up, bringing
		// the stack to 232; otherwise the need-the-weapon note ends it at 196.
		if (currentTab2 == ShopCategory.SKINS && !item.price.isEmpty()) {
			Widget button = setAction(box.addChild(new Widget(
					makeDescriptor("BuyBase", new String[]{ "width", "172", "height", "30", "alignX", "Right", "alignY", "Bottom" }))),
					() -> openWeaponList(item));
			button.offsetY = -198.0f;
			button.addChild(new Widget(
					makeDescriptor("BG", new String[]{ "type", "Rect", "color", "228eaa", "width", "172", "height", "30", "opacityHover", "75" })));
			Widget txt = addTextNode(button, "Text", Localizer2.pick("VER A ", "SEE THE ") + item.name, 0.0f, 0.0f,
					172.0f, 30.0f, "ffffff", "Center", 0.7f);
			txt.forceWrap = true;
			return 232.0f;
		}
		return 196.0f;
	}

	// Equipa a skin no slot da arma original e avisa o servidor.
	// skin null volta para a versao base.
	private void equipSkin2(WeaponDef item, WeaponDef skin) {
		// The choice is stored and saved first, so it holds locally even with no account client;
		// the server message sends an empty skin name for the default.
		GameState.setSkinChoice(item, skin);
		GameState.save();
		if (game.accountClient != null && game.accountClient.loggedIn()) {
			AccountNetwork.SetWeaponSkin msg = new AccountNetwork.SetWeaponSkin();
			msg.weapon = item.name;
			msg.skin = skin == null ? "" : skin.name;
			game.accountClient.send(msg);
		}
		// Choosing the default keeps the current selectedSkin, so the highlight stays on the last
		// skin viewed.
		if (skin != null) {
			selectedSkin = skin;
		}
		// The preview and page are rebuilt from the new choice.
		previewModel.setWeapon(getPreviewWeapon());
		playSound("sfx_menu_weapon_equip");
		refreshTab();
	}

	// Lista de skins da arma: a versao padrao e as skins visiveis, cada uma
	// com seu estado.
	private void buildSkinList(Widget root, WeaponDef item, boolean inventory) {
		boolean inventoryTab = currentTab2 == ShopCategory.INVENTORY;
		Array<WeaponDef> list = new Array<WeaponDef>();
		Array<WeaponDef> skins = WeaponDef.getAliasesOf(item);
		for (int i = 0; i < skins.size; i++) {
			WeaponDef skin = skins.get(i);
			// Inventory lists only skins PlayerState reports as available; shop tabs drop hidden
			// skins except the one currently selected, so a selection never vanishes from its own
			// list.
			if (inventoryTab ? GameState.isAvailable(skin.name) : !isHiddenItem(skin) || skin == selectedSkin) {
				list.add(skin);
			}
		}
		// Row 0 is the default weapon, so rows is one more than the skin count.
		int rows = list.size + 1;
		float head = inventoryTab ? 22 : 0;
		// Rows shrink to share 162 units minus the footer; e.g. inventory with 4 skins gives head
		// 22, rows 5, rowH min(32, 140/5) = 28 and totalH 30 + 140 + 4 + 22 = 196, while 1 skin
		// outside inventory gives rowH 32 and totalH 98.
		float rowH = Math.min(32, (162.0f - head) / rows);
		float totalH = 30 + rows * rowH + 4 + head;
		Widget panel = root.addChild(new Widget(makeDescriptor("Skins", new String[]{ "width", "300", "height", String
				.valueOf(totalH), "paddingX", "5", "paddingY", "36" })));
		panel.addChild(new Widget(
				makeDescriptor("BG", new String[]{ "type", "Rect", "color", "000000", "opacity", "55", "width", "300", "height", String.valueOf(
						totalH) })));
		addTextNode(panel, "Title", Localizer2.pick("SKINS (s\u00f3 visual)", "SKINS (looks only)"), 10.0f, 3.0f, 200.0f,
				22.0f, colorLilac, "Left", 0.8f);
		if (inventory) {
			// Modo comparar troca a lista pela comparacao.
			addToggleButton(panel, Localizer2.pick("COMPARAR", "COMPARE"), () -> compareMode = true);
		}
		for (int i = 0; i < rows; i++) {
			WeaponDef skin = i == 0 ? null : list.get(i - 1);
			WeaponDef shown = skin == null ? item : skin;
			boolean selected = skin == selectedSkin;
			// Row i starts 30 units down, below the title; clicking it selects that skin or null
			// and rebuilds the page.
			Widget row = setAction(panel.addChild(
					new Widget(makeDescriptor("Row", new String[]{ "width", "290", "height", String.valueOf(
							rowH - 2), "paddingX", "5", "paddingY", String.valueOf(30 + i * rowH) }))), () -> {
						selectedSkin = skin;
						ammoCount = skin == null ? Math.max(0, item.price.cheapestIndex()) : 0;
						refreshTab();
					});
			row.addChild(new Widget(
					makeDescriptor("BG", new String[]{ "type", "Rect", "color", selected ? "ff9000" : "ffffff", "opacity", selected ? "35" : "7", "width"
							, "290", "height", String.valueOf(rowH - 2), "opacityHover", "60" })));
			addItemIcon(row.addChild(new Widget(
					makeDescriptor("Icon", new String[]{ "width", "74", "height", String.valueOf(rowH - 2), "paddingX", "3" }))), shown, 70, rowH - 8);
			Widget nameTxt = addTextNode(row, "Name", skin == null ? Localizer2.pick("PADR\u00c3O", "DEFAULT") : skin.name,
					82.0f, 0.0f, 136.0f, rowH - 2, "ffffff", "Left", 0.7f);
			nameTxt.forceWrap = true;
			String[] status = skinStatus(item, skin);
			// USE_MARKER is a marker, not display text: such rows get a green USE button calling
			// equipSkin2, and others show status[0] in color status[1].
			if (status[0].equals(USE_MARKER)) {
				// Sinalizador: equipar/usar esta linha verde "USAR".
				Widget use = setAction(
						row.addChild(new Widget(makeDescriptor("Use", new String[]{ "width", "62", "height", String.valueOf(
								rowH - 8), "paddingX", "224", "paddingY", "3" }))), () -> equipSkin2(item, skin));
				use.addChild(new Widget(
						makeDescriptor("BG", new String[]{ "type", "Rect", "color", "15a835", "width", "62", "height", String.valueOf(
								rowH - 8), "opacityHover", "70" })));
				addTextNode(use, "Text", Localizer2.pick("USAR", "USE"), 0.0f, 0.0f, 62.0f, rowH - 8, "ffffff",
						"Center", 0.6f);
			} else {
				Widget txt = addTextNode(row, "State", status[0], 218.0f, 0.0f, 68.0f, rowH - 2, status[1], "Right",
						0.62f);
				txt.forceWrap = true;
			}
		}
		// The footer link fills the last head units of the panel and opens the skin shop for this
		// weapon.
		if (inventoryTab) {
			addTextNode(
					setAction(panel.addChild(
							new Widget(makeDescriptor("More", new String[]{ "width", "280", "height", String.valueOf(
									head), "paddingX", "10", "paddingY", String.valueOf(
									totalH - head - 2) }))), () -> openSkinList(item)), "Text", Localizer2.pick(
							"Mais skins: LOJA > SKINS", "More skins: SHOP > SKINS"), 0.0f, 0.0f, 280.0f, head,
					colorLilac, "Center", 0.7f);
		}
	}

	// returns [texto, cor] do estado da linha. O "EM USO" verde aparece so
	// na skin equipada na slot ou na arma base sem skin.
	private static String[] skinStatus(WeaponDef item, WeaponDef skin) {
		// Checks run in order: the default row by weapon ownership and equipped skin, an owned
		// skin by whether it is the equipped one, then stored, event and purchasable skins; an
		// unowned event weapon's default row gets an empty label.
		boolean ownedWeapon = GameState.ownedItems.contains(item.name);
		WeaponDef equipped = GameState.findOwned(item);
		if (skin == null) {
			if (!ownedWeapon) {
				return new String[]{ item.price.isEmpty() ? "" : Localizer2.pick("ARMA", "WEAPON"), "ff9000" };
			}
			// A null findOwned counts as the base weapon being in use; otherwise the default row
			// offers USE.
			return equipped == null ? new String[]{ Localizer2.pick("EM USO", "IN USE"), "41ec1a" } : new String[]{
					USE_MARKER, "ffffff" };
		}
		if (GameState.ownedItems.contains(skin.name)) {
			return skin == equipped ? new String[]{ Localizer2.pick("EM USO", "IN USE"), "41ec1a" }
					: new String[]{ USE_MARKER, "ffffff" };
		}
		if (GameState.lockedSkins.contains(skin.name)) {
			return new String[]{ Localizer2.pick("GUARDADA", "STORED"), "f7c600" };
		}
		return skin.price.isEmpty() ? new String[]{ Localizer2.pick("EVENTO", "EVENT"), "9B9B9B" } : new String[]{
				"SKIN", colorLilac };
	}

	/**
	 * Fixed 92 by 22 button at x 203, y 3 of its panel; calling refreshTab after the action makes
	 * a change such as compareMode show at once.
	 */
	private void addToggleButton(Widget root, String text, Runnable action) {
		Widget btn = setAction(root.addChild(new Widget(makeDescriptor("Toggle", new String[]{ "width", "92", "height", "22", "paddingX", "203", "paddingY", "3" }))), () -> {
			action.run();
			refreshTab();
		});
		btn.addChild(new Widget(makeDescriptor("BG", new String[]{ "type", "Rect", "color", "228eaa", "width", "92", "height", "22", "opacityHover", "70" })));
		addTextNode(btn, "Text", text, 0.0f, 0.0f, 92.0f, 22.0f, "ffffff", "Center", 0.65f);
	}

	/**
	 * 172 by 50 button anchored bottom right, which is why callers count 50 units for it.
	 */
	private void addActionButton(Widget root, String text, String color, Runnable action) {
		Widget btn = setAction(root.addChild(new Widget(makeDescriptor("Action", new String[]{ "width", "172", "height", "50", "alignX", "Right", "alignY", "Bottom" }))), action);
		btn.addChild(new Widget(makeDescriptor("BG", new String[]{ "type", "Rect", "color", color, "width", "172", "height", "50", "opacityHover", "75" })));
		addTextNode(btn, "Text", text, 0.0f, 0.0f, 172.0f, 50.0f, "ffffff", "Center", 0.9f);
	}

	/**
	 * fromBottom lifts the text by that amount from the bottom edge, e.g. 52 clears a 50-high
	 * action button by 2.
	 */
	private void addInfoText(Widget root, String text, String color, float fromBottom) {
		Widget info = root.addChild(new Widget(makeDescriptor("Info", new String[]{ "type", "Text", "font", "Myriad", "color", color, "width", "260", "height", "50", "alignX", "Right", "alignY", "Bottom", "textAlignX", "Right", "textAlignY", "Middle" })));
		info.text = text;
		info.fitToBox = true;
		info.fontScale = 0.85f;
		info.offsetY = -fromBottom;
	}

	// Compra o item base ou a skin, se houver credito para o preco escolhido.
	private void confirmPurchase(WeaponDef item, int id, boolean cash) {
		// The chosen id is looked up in price.ids to find the matching cash or coin price; an id
		// not in the list counts as price 0, so the credit check passes.
		int index = item.price.days.indexOf(id);
		int priceValue = index < 0 ? 0 : (cash ? item.price.cash.get(index) : item.price.coins.get(
				index));
		if ((cash ? GameState.cash : GameState.coins) < priceValue) {
			showMessage(Localizer2.pick("Credito insuficiente.", "Not enough credit."));
			return;
		}
		// Buys by item name with the chosen price id and currency.
		buy(0, item.name, 0, cash, id);
	}

	@Override
	protected boolean canUpgrade() {
		return true;
	}

	@Override
	protected void onUpgrade(WeaponDef item) {
		upgradeWeapon = WeaponDef.resolveAlias(item);
		refreshTab();
	}

	/**
	 * Needs upgradeWeapon set. Draws cost rows for coins and player level, the star path, the
	 * model and current-versus-next stats. entry is null when no further upgrade exists; then next
	 * is null, no Upgrade button is drawn, and the title reads NO UPGRADE for weapons with levels
	 * but no upgrade entries, else MAX LEVEL.
	 */
	private void buildUpgradePanel(Widget root) {
		WeaponDef item = upgradeWeapon;
		int level = GameState.getWeaponLevel(item.name);
		UpgradeTable.UpgradeEntry entry = UpgradeTable.getUpgrade(item, level);
		WeaponDef current = item.getSkin(level);
		WeaponDef next = entry == null ? null : item.getSkin(entry.level);
		// The level derived from XP is checked against the entry's required player level, and
		// coins against its cost.
		int playerLevel = ExperienceConfig.getLevelForXp(GameState.xp);
		boolean coinOk = entry != null && GameState.coins >= entry.coins;
		boolean levelOk = entry != null && playerLevel >= entry.playerLevel;
		setAction(addWidget("ShopWeaponUpgradeInfo/Back", root), () -> {
			upgradeWeapon = null;
			refreshTab();
		}).setChildText("Text", Texts.translate("TXT_BACK"));
		Widget title = addWidget("ShopWeaponUpgradeInfo/UpgradeTitle", root);
		if (entry == null) {
			title.setChildText("Text", UpgradeTable.countUpgrades(item) <= 0 && item.getMaxLevel() != 0 ? Localizer2
					.pick("SEM MELHORIA", "NO UPGRADE") : Localizer2.pick("N\u00cdVEL M\u00c1XIMO", "MAX LEVEL"));
			title.setChildText("Level", "");
		} else {
			// Level text is 1-based, e.g. entry.level 2 displays 3.
			title.setChildText("Level", Texts.format("TXT_WEAPON_LEVEL", entry.level + 1));
		}
		Widget list = addWidget("ShopWeaponUpgradeInfo/UpgradeList", root);
		if (entry != null) {
			addUpgradeItem(list, 0, "MenuUI", "F_COIN", Localizer2.pick("Moedas", "Coins"),
					formatCoins(entry.coins), coinOk);
			Widget levelHolder = addUpgradeItem(list, 1, null, null, Localizer2.pick("N\u00edvel", "Level"),
					String.valueOf(entry.playerLevel), levelOk);
			Widget gc = levelHolder.findChild("Icon");
			if (gc != null) {
				// The level icon never shows a value below 1.
				addRankIcon(renderer, gc, Math.max(1, entry.playerLevel), 34);
			}
		} else {
			// A max level of 0 gets the translated cannot-upgrade text; otherwise every star is
			// already earned.
			showEmptyMessage(list, item.getMaxLevel() == 0 ? Texts.translate("TXT_MELEE_CAN_NOT_UPGRADE")
					: Localizer2.pick("Esta arma j\u00e1 tem todas as estrelas.",
							"This weapon already has every star."));
		}
		addUpgradePath(addWidget("ShopWeaponUpgradeInfo/WeaponUpgradePath", root), item, level);
		Widget box = addWidget("ShopWeaponUpgradeInfo/Weapon",
				addWidget("Shop/RightContent", root));
		// The model shows the skin findOwned returns, else the base weapon.
		add3DWeapon(box, GameState.findOwned(item) != null ? GameState.findOwned(item) : item, true);
		addWidget("ShopWeaponUpgradeInfo/WeaponName", box).setChildText("Name", item.name);
		Widget stars = addWidget("ShowItemEffect/ListStar", box);
		stars.setOffset(0.0f, 38.0f);
		StarRating.setStars(stars, level);
		Widget stats = addWidget("ShopWeaponUpgradeInfo/WeaponStats", box);
		addComparedStatSliders(stats, "ShopWeaponUpgradeInfo/StatsSlider", current,
				"ShopWeaponUpgradeInfo/StatsSliderCompare", next);
		if (next != null) {
			Widget badge = stats.findChild("Compare");
			badge.visible = true;
			badge.text = Localizer2.pick("pr\u00f3ximo n\u00edvel", "next level");
			badge.color = Color.valueOf("41ec1a");
			badge.fontScale = 0.85f;
			Widget upgrade = setAction(addWidget("ShopWeaponUpgradeInfo/Upgrade", box), () -> confirmWeaponUpgrade(
					item, level, entry));
			// Missing coins or player level only dims the Upgrade button; it stays clickable and
			// confirmWeaponUpgrade still receives the entry.
			if (!coinOk || !levelOk) {
				upgrade.findChild("BG").alpha = 0.5f;
			}
		}
	}

	/**
	 * Adds one requirement row at row * 45 units, with value text green when met and red when not,
	 * plus a matching check icon; a null icon leaves the box empty for the caller, as the level
	 * row does.
	 */
	private Widget addUpgradeItem(Widget list, int row, String icon, String iconFrame, String name,
			String value, boolean ok) {
		Widget item = addWidget("ShopWeaponUpgradeInfo/UpgradeItem", list);
		item.setOffset(0.0f, row * 45.0f);
		Widget iconBox = item.addChild(
				new Widget(makeDescriptor("Icon", new String[]{ "width", "80", "height", "40" })));
		if (icon != null) {
			addIcon(iconBox, icon, iconFrame, 30.0f, 30.0f);
		}
		item.setChildText("ItemName", name).setChildText("ItemValue", value);
		item.findChild("ItemValue").color = Color.valueOf(ok ? "41ec1a" : "ed1a4c");
		addIcon(addWidget("ShopWeaponUpgradeInfo/UpgradeItemCheck", item), "MenuUI", ok ? "F_CHECK_OK" : "F_CHECK_NO",
				26.0f, 26.0f);
		return item;
	}

	/**
	 * Draws maxLevel + 1 points over 240 units with connecting segments; e.g. maxLevel 4 gives
	 * step 60, segments at x 20, 80, 140, 200 and points at x 4, 64, 124, 184, 244. Max level 0
	 * gets only the Info text.
	 */
	private void addUpgradePath(Widget path, WeaponDef item, int level) {
		path.setChildText("Info", Texts.translate("TXT_UPGRADE_PATH"));
		Widget box = addWidget("ShopWeaponUpgradeInfo/WeaponUpgradePathContain", path);
		int points = item.getMaxLevel() + 1;
		if (points < 2) {
			return;
		}
		float step = 240.0f / (points - 1);
		for (int i = 0; i < points - 1; i++) {
			Widget seg = box.addChild(new Widget(makeDescriptor("Line", new String[]{ "type", "Sprite", "sprite", "MenuUI", "frame", "F_UPGRADE_PATH", "width", String.valueOf(
					step), "height", "6", "paddingX", String.valueOf(20.0f + i * step), "paddingY", "13", "stretch", "true" })));
			// Segment i joins point i to point i + 1 and is dimmed once i reaches level, so with
			// level 2 segments 0 and 1 stay solid.
			if (i >= level) {
				seg.alpha = 0.35f;
			}
		}
		for (int i = 0; i < points; i++) {
			String ref = i == 0 ? "F_UPGRADE_PATH_POINT_BEGIN"
					: i == points - 1 ? "F_UPGRADE_PATH_POINT_END" : "F_UPGRADE_PATH_POINT_MID";
			Widget point = box.addChild(new Widget(
					makeDescriptor("Point", new String[]{ "width", "32", "height", "32", "paddingX", String.valueOf(4.0f + i * step) })));
			Widget star = addIcon(point, "MenuUI", ref, 30.0f, 30.0f);
			// Points past the current level fade; points up to and including it get the check mark
			// and an orange label.
			if (star != null && i > level) {
				star.alpha = 0.4f;
			}
			// Nivel conquistado ganha o tiquinho de check.
			if (i <= level) {
				addIcon(point, "MenuUI", "F_UPGRADE_PATH_CHECK", 18.0f, 18.0f);
			}
			Widget lab = box.addChild(new Widget(makeDescriptor("Label", new String[]{ "type", "Text", "font", "Arial", "color", i <= level ? "ff9000" : "9B9B9B", "width", "40", "height", "16", "paddingX", String.valueOf(
					i * step), "paddingY", "33", "textAlignX", "Center" })));
			// Labels are 1-based.
			lab.text = String.valueOf(i + 1);
			lab.fontScale = 0.8f;
		}
	}

    /*
    * Runs the main menu's shop, account and match-setup flows: weapon upgrades sent to the account
    * server, the character shop tab, the player-name popup, and the popup that creates an online room
    * or a training match against bots. An upgrade is confirmed locally, sent through
    * game.accountClient, and finished in onUpgradeResult; upgradePending blocks new requests in
    * between. The character tab is rebuilt through refreshTab after every click, and
    * selectedCharacter carries the choice across rebuilds. The match popup keeps each setting in a
    * one-element array shared by its lambdas and one updater runnable, which normalizes the values
    * and redraws every label.
    */

	private static final int SECOND_VIEW=2;
	private static final int THIRD_VIEW=3;
	private static final int FOURTH_VIEW=4;
    /**
	 * Handed to the FlickScroller as its starting offset whenever buildCharacterTab rebuilds the
	 * carousel.
	 */

    /**
	 * Set just before an UpgradeWeapon request is sent and cleared only in onUpgradeResult, so
	 * confirmWeaponUpgrade ignores clicks while a reply is outstanding.
	 */

    /**
	 * Survives tab rebuilds: it is loaded from PlayerState.character only while null and is
	 * replaced when another carousel item is clicked.
	 */

    /**
	 * One viewer reused by every rebuild of the character tab, which gives it the selected
	 * character as model and the local profile as weapon.
	 */

    /**
	 * Reset to the selected character's default price level, never below zero, whenever a
	 * different character is picked in the carousel.
	 */

   //武器升级
	private void confirmWeaponUpgrade(WeaponDef equipment2, int slot, UpgradeTable.UpgradeEntry upgradeEntry2) {
		// Drops clicks while an earlier upgrade request is still unanswered.
		if (upgradePending) return;
		// Ownership is looked up by weapon name, and a missing name is reported to the player as
		// an expired weapon.
		if (!GameState.ownedItems.contains(equipment2.name)) {
			showMessage(Localizer2.pick("Esta arma venceu. Renove na LOJA.", "This weapon expired. Renew it in the SHOP.")); return;
		}
		// Compares the level derived from total XP with the entry's required level; for example,
		// an entry needing level 10 with XP that maps to level 8 plays the locked sound and stops.
		if (ExperienceConfig.getLevelForXp(GameState.xp) < upgradeEntry2.playerLevel) {
			playSound("sfx_shop_locked");
			showMessage(Localizer2.pick("Precisa do nível "+upgradeEntry2.playerLevel+" para melhorar.", "You need level "+upgradeEntry2.playerLevel+" to upgrade."));
			return;
		}
		if (GameState.coins < upgradeEntry2.coins) {
			playSound("sfx_shop_locked");
			showMessage(Texts.translate("TXT_ALERT_UPGRADE"));
			return;
		}
		// The star count shown is the entry's level plus one, the level reached after the upgrade;
		// an entry at level 2 offers "3 stars".
		showConfirm(Localizer2.pick(
		        "Melhorar "+equipment2.name+" para "+(upgradeEntry2.level+1)+" estrelas por "+formatCoins(upgradeEntry2.coins)+" moedas?",
		        "Upgrade "+equipment2.name+" to "+(upgradeEntry2.level+1)+" stars for "+formatCoins(upgradeEntry2.coins)+" coins?"), () -> {
			// Checked when the player confirms, so a missing or logged-out client shows the
			// connect failure and leaves upgradePending unset.
			if (game.accountClient == null || !game.accountClient.loggedIn()) { showConnectFailure(); return; }
			AccountNetwork.UpgradeWeapon send = new AccountNetwork.UpgradeWeapon();
			send.name = equipment2.name;
			send.level = slot;
			// The flag is raised before the send, so the guard is already in place while the wait
			// popup is showing.
			upgradePending = true;
			game.accountClient.send(send);
			showWaitPopup(Localizer2.pick("Melhorando...", "Upgrading..."));
		});
	}
	/**
	 * Clears the pending flag and the wait popup before looking at the outcome, so both are
	 * released on success and failure alike. A failure shows the server's reason. A success
	 * refreshes the balances and the current tab, then plays the upgrade effect.
	 */
	private void onUpgradeResult(AccountNetwork.UpgradeResult result) {
		upgradePending = false;
		hideWaitPopup();
		if (!result.ok) { showMessage(result.reason); return; }
		refreshBalanceLabels();
		refreshTab();
		// An unknown weapon name skips the celebration, but the balances and tab have already been
		// refreshed.
		WeaponDef def = WeaponDef.findByName(result.name);
		if (def != null) showWeaponUpgradeEffect(WeaponDef.resolveAlias(def), result.level);
	}

	/**
	 * The popup's children are read by index 1, 2 and 3, matching the positions of ItemImage,
	 * CongratText and ItemInfo in the array passed to createPanel.
	 */
	private void showWeaponUpgradeEffect(WeaponDef equipment, int upgradeLevel) {
		playSound("sfx_menu_weapon_upgrade");
		Widget txt = openPopup(new String[]{"ShowItemEffect/BG", "ShowItemEffect/ItemImage", "ShowItemEffect/CongratText", "ShowItemEffect/ItemInfo", "ShowItemEffect/Girl"});
		txt.children.get(2).setChildText("Text", Localizer2.pick("ARMA MELHORADA!", "WEAPON UPGRADED!"));
		// Prefers the player's owned copy of the weapon for the icon and falls back to the plain
		// definition when findOwned returns null.
		addItemIcon(txt.children.get(1), GameState.findOwned(equipment) != null ? GameState.findOwned(equipment) : equipment, 360, 150);
		StarRating.setStars(addWidget("ShowItemEffect/ListStar", txt), upgradeLevel);
		// The text shows upgradeLevel + 1 while the star row above uses upgradeLevel itself; a
		// result level of 2 shows 2 stars and reads as level 3.
		txt.children.get(3).setChildText("Name", equipment.name.toUpperCase()).setChildText("Value", Texts.format("TXT_WEAPON_LEVEL", Integer.valueOf(upgradeLevel + 1)));
		setAction(addWidget("ShowItemEffect/CloseBtn", txt), () -> closePopup(txt, null)).setChildText("TextTitle", "TXT_CLOSE");
	}

    /**
     * Fills the view with a character carousel, a preview stage, and equip or purchase controls
     * for selectedCharacter. Every click handler ends in refreshTab, which calls this again, so
     * carousel and characterView are reassigned on each pass.
     */
    private void buildCharacterTab(Widget view) {
        Array<CharacterDef> pool = new Array<>();
        // A character appears when it is shop-visible or already owned, so an owned character
        // hidden from the shop still shows up.
        for (CharacterDef cand : CharacterDef.loadCharacters()) {
            if (cand.shopVisible || GameState.ownedCharacters.contains(cand.onlineId)) pool.add(cand);
        }
        if (selectedCharacter == null) selectedCharacter = CharacterDef.getByIdOrDefault(GameState.character);
        addWidget("ShopCharacter/CategoryTitle", view);

        // Character carousel bar.
        Widget strip = addWidget("ShopCharacter/Category", view);
        // A new scroller is created on each rebuild, starting from the stored categoryScroll.
        carousel = new FlickScroller(strip, categoryScroll);
        for (int index = 0; index < pool.size; index++) {
            CharacterDef cand = pool.get(index);
            // Clicking the character that is already selected does nothing; any other choice
            // updates the selection and ammoCount, then rebuilds the tab.
            Widget tab = setAction(addWidget("ShopCharacter/CategoryItem", strip), () -> {
                if (cand == selectedCharacter) return;
                selectedCharacter = cand;
                ammoCount = Math.max(0, cand.price.cheapestIndex());
                playSound("sfx_menu_select_1");
                refreshTab();
            });
            // Items are placed 65 units apart along the strip, so the item at index 3 sits at 195.
            carousel.addChild(tab, 0, index * 65, 65);
            tab.setChildText("Text", cand.name);
            styleCategoryBadge(tab.findChild("BG"), index, cand == selectedCharacter, GameState.ownedCharacters.contains(cand.onlineId));
            addIcon(tab.findChild("IMG"), cand.sprite, cand.frame, 55, 55);
        }

        Widget stage = addWidget("ShopCharacter/Character", addWidget("Shop/RightContent", view));
        characterView = stage;
        previewModel.setModel(selectedCharacter);
        previewModel.setWeapon(getPreviewWeapon());
        // A fixed 240 by 84 note anchored bottom-left, made of a translucent black rectangle, a
        // 4-wide purple bar along its left edge and two text lines.
        Widget skin = stage.addChild(new Widget(makeDescriptor("SkinOnly", new String[]{"width", "240", "height", "84",
                "alignX", "Left", "alignY", "Bottom", "paddingY", "8"})));
        skin.addChild(new Widget(makeDescriptor("BG", new String[]{"type", "Rect", "color", "000000", "opacity", "55",
                "width", "240", "height", "84"})));
        skin.addChild(new Widget(makeDescriptor("Bar", new String[]{"type", "Rect", "color", "7b3fc4", "width", "4",
                "height", "84"})));
        addTextNode(skin, "Title", Localizer2.pick("SÓ APARÊNCIA", "LOOK ONLY"), 14, 4, 220, 26,
                "c58bff", "Left", 0.85f);
        addTextNode(skin, "Body", Localizer2.pick("Todos têm a mesma vida e velocidade.\nBônus só nos equipamentos.",
                "Everyone has the same health and speed.\nBonuses only from gear."), 14, 30, 220, 50,
                "dddddd", "Left", 0.68f).fitToBox = true;

        CharacterDef selected = selectedCharacter;
        boolean owned = GameState.ownedCharacters.contains(selected.onlineId);
        // Unowned characters get -1, so no remaining-time label is drawn; owned ones use whatever
        // getRemainingTime returns for the character's key.
        long remain = owned ? GameState.getRemainingTime(GameState.characterKey(selected.onlineId)) : -1;
        if (remain >= 0) {
            addWidget("ShopCharacter/LiveTime", stage).setChildText("LiveTime",
                    Texts.format("TXT_REMAIN", GameState.formatTimeWithStatus(remain, GameState.characterKey(selected.onlineId))));
        }
        if (selected.note != null) {
        	Widget lt = addWidget("ShopCharacter/LiveTime", stage);
            // Moved by 32 when the remaining-time label, built from the same node layout, is also
            // present, so the two labels do not share a position.
            lt.offsetY = remain >= 0 ? 32 : 0;
            lt.setChildText("LiveTime", selected.note);
            lt.findChild("LiveTime").color = Color.valueOf("ff9a1f");
        }
        if (owned) {
            // Equipping only stores the character id locally and saves. The button reads
            // TXT_EQUIPPED when this character is already the equipped one.
            setAction(addWidget("ShopCharacter/Equip", stage), () -> {
                GameState.character = selected.onlineId;
                GameState.save();
                playSound("sfx_menu_weapon_equip");
                refreshTab();
            }).setChildText("Text", Texts.translate(GameState.character == selected.onlineId ? "TXT_EQUIPPED" : "TXT_EQUIP"));
        }
        // Purchase controls are skipped for free characters and for owned ones with a negative
        // remaining time. Owned characters that do reach this point get 55 instead of 0 passed to
        // addUpgradeSwitch.
        if ((owned && remain < 0) || selected.price.isEmpty()) return;
        // The callback receives the chosen level and whether premium cash is used instead of
        // coins.
        addUpgradeSwitch(stage, "ShopCharacter/PurchaseCoin", "ShopCharacter/PurchaseGold", selected.price,
                owned, owned ? 55 : 0, (level, cash) -> tryPurchaseCharacterLevel(selected, level, cash));
    }

    /** Category-tab colours (green = owned, yellow = selected). */
    private static void styleCategoryBadge(Widget badge, int index, boolean selected, boolean owned) {
        // Unselected badges alternate opacity by index parity to stripe the list: owned rows 40 or
        // 100 out of 255, others 110 or 50. A selected badge ignores parity.
        boolean even = (index & 1) == 0;
        if (selected) {
            badge.color = Color.valueOf("aa8e22");
            badge.alphaOverride = 110 / 255F;
        } else if (owned) {
            badge.color = Color.valueOf("35a815");
            badge.alphaOverride = (even ? 40 : 100) / 255F;
        } else {
            badge.color = Color.BLACK;
            badge.alphaOverride = (even ? 110 : 50) / 255F;
        }
    }

    /** +N / -N label with a unit suffix. */
    private static String formatSignedBonus(int value, String unit) {
        // Zero counts as positive: a value of 0 with unit "%" gives "+0%". Negative numbers carry
        // their own minus sign.
        return (value >= 0 ? "+" : "") + value + unit;
    }

	/**
	 * Finds the price by the target level's position in price.levels and reads the cash or coin
	 * list at that position. For example, levels [1, 7] with target 7 gives idx 1. A level that is
	 * not in the list counts as cost 0 here.
	 */
	private void tryPurchaseCharacterLevel(CharacterDef character, int targetLevel, boolean usePremium) {
		int idx = character.price.days.indexOf(targetLevel);
		int cost = idx < 0 ? 0 : usePremium ? character.price.cash.get(idx) : character.price.coins.get(idx);
		int balance = usePremium ? GameState.cash : GameState.coins;
		// Only a local balance check; buyItem gets type 1, no item, the character's online id, the
		// currency flag and the level.
		if (balance < cost) { showMessage(Localizer2.pick("Credito insuficiente.", "Not enough credit.")); return; }
		buy(1, null, character.onlineId, usePremium, targetLevel);
	}

	/**
	 * Either label may be unset, and each is updated only when present. The market label is hidden
	 * while no event name is set, but its value is still written.
	 */
	private void refreshBalanceLabels() {
		if (balanceLabels != null) {
			balanceLabels.setChildText("Value1", formatCoins(GameState.coins)).setChildText("Value2", formatCoins(GameState.cash));
		}
		if (marketLabel != null) {
			marketLabel.visible = GameState.eventName != null;
			marketLabel.setChildText("Value", formatCoins(GameState.eventCoins));
		}
	}

	private static String formatCoins(int amount) {
		// Groups thousands with dots: 1234567 is formatted as "1,234,567" and the commas become
		// dots, giving "1.234.567".
		return String.format("%,d", Integer.valueOf(amount)).replace(',', '.');
	}

	/**
	 * Asks for a player name, prefilled with the stored name only when the player is already
	 * registered. allowClose decides whether the cancel button closes the popup or quits the app.
	 */
	private void showLoginPopup(boolean allowClose) {
		Widget popupParent = openPopup(new String[]{"Login/BG", "Login/Popup"});
		Widget popupDescriptor = popupParent.children.get(1);
		addWidget("Login/UsernameLabel", popupDescriptor);
		TextInput nameInput = addTextInput(addWidget("Login/UsernameEdit", popupDescriptor), GameState.registered ? GameState.playerName : "");
		setFocusedInput(nameInput);
		// Shared by the Enter key and the login button. A name under 2 characters shows a warning
		// and keeps the popup open; otherwise the name is saved, the player marked registered, and
		// the tab refreshed once the popup closes.
		Runnable confirmLogin = () -> {
			if (nameInput.getText().length() < 2) {
				popupDescriptor.setChildText("Warning", Localizer2.pick("Digite um nome com pelo menos 2 letras", "Type a name with at least 2 letters"));
				return;
			}
			GameState.playerName = nameInput.getText();
			GameState.registered = true;
			GameState.save();
			playSound("sfx_menu_confirm");
			closePopup(popupParent, this::refreshTab);
		};
		nameInput.enterAction = confirmLogin;
		setAction(addWidget("Login/Login", popupDescriptor), confirmLogin);
		Widget exitButton = addWidget("Login/Cancel", popupDescriptor);
		// Without allowClose the cancel button becomes a quit button, so the player can only
		// register or leave the app.
		if (allowClose) setAction(exitButton, () -> closePopup(popupParent, null));
		else setAction(exitButton, () -> Gdx.app.exit()).setChildText("TextTitle", "TXT_QUIT");
	}

	/**
	 * Builds the create-match popup, where isPvE switches between bot training and an online room.
	 * Each setting lives in a one-element array that the control lambdas change; every control
	 * then runs updateMatchSettings to normalize and redraw. Create copies the values into
	 * PlayerState and starts the match after the popup closes.
	 */
	private void showCreateMatchPopup(boolean isPvE) {
		Widget matchConfigParent = openPopup(new String[]{"CreateMatchConfig/BG", "CreateMatchConfig/Popup"});
		Widget matchConfigDescriptor = matchConfigParent.children.get(1);
		Widget roomNameLabel = addWidget("CreateMatchConfig/RoomNameLabel", matchConfigDescriptor);
		// An empty stored room name becomes the localized "Room of " prefix followed by the
		// player's name.
		String defaultRoom = GameState.roomName.isEmpty() ? Localizer2.pick("Sala de ", "Room of ") + GameState.playerName : GameState.roomName;
		TextInput nameEdit = addTextInput(addWidget("CreateMatchConfig/NameEdit", matchConfigDescriptor), defaultRoom);
		nameEdit.maxLength = 24;
		if (isPvE) {
			nameEdit.root.visible = false;
			roomNameLabel.setChildText("Text", Localizer2.pick("TREINO CONTRA BOTS", "TRAINING VS BOTS"));
			matchConfigDescriptor.setChildText("Title", Localizer2.pick("TREINO", "TRAINING"));
		}
		// Starts on the level matched to startMapName(); an index of -1, meaning no match, is
		// raised to 0.
		int[] selectedLevelIndex = new int[]{Math.max(0, LevelInfo.getLevels().indexOf(LevelInfo.getLevel(startMapName()), true))};
		int[] selectedMode = new int[]{Network.validMode(defaultMode()) ? defaultMode() : 0};
		int[] roundValue = new int[]{LevelInfo.pickRoundValue(selectedMode[0], GameState.scoreLimit)};
		// playerLimitFilterArr keeps the last maximum so the updater can tell whether the player
		// has moved the limit away from it.
		int[] playerLimitArr = new int[]{LevelInfo.getLevel(startMapName()).getMaxPlayers(selectedMode[0])};
		int[] playerLimitFilterArr = new int[]{playerLimitArr[0]};
		// Training always starts with at least one bot; online rooms use 0.
		int[] botLimitArr = new int[]{isPvE ? Math.max(1, GameState.botCount) : 0};
		int[] maxBotLevelArr = new int[]{GameState.botLevel};
		boolean[] enableAutoLockArr = new boolean[]{GameState.autoAim};
		// A holder lets lambdas created above the updater call it. It is assigned further down and
		// run once before the popup is returned, so it is set before any control can be clicked.
		Runnable[] updateMatchSettings = new Runnable[1];
		TextInput passwordEdit = null;
		if (!isPvE) {
			addWidget("CreateMatchConfig/PasswordLabel", matchConfigDescriptor).setChildText("Text", Localizer2.pick("Senha", "Password"));
			Widget passRowWidget = addWidget("CreateMatchConfig/Password", matchConfigDescriptor);
			passRowWidget.findChild("Text").offsetY = 3F;
			passwordEdit = addTextInput(passRowWidget, GameState.roomPassword);
			passwordEdit.maxLength = 16; passwordEdit.placeholder = Localizer2.pick("vazio = sala aberta", "empty = open room");
		}
		TextInput passwordEditFinal = passwordEdit;
		Widget modeLabel = addWidget("CreateMatchConfig/ModeLabel", matchConfigDescriptor);
		modeLabel.offsetY = -80F; modeLabel.visible = isPvE;
		Widget modeRow = addWidget("CreateMatchConfig/Mode", matchConfigDescriptor);
		modeRow.offsetY = -80F;
		// One button per columnCounts entry, placed at 6 + columnCounts[i] * 26; a value of 2 puts
		// the button at 58.
		Widget[] modeButtons = new Widget[columnCounts.length];
		for (int i = 0; i < columnCounts.length; i++) {
			final int m = i;
			Widget modeBtn = setAction(modeRow.addChild(new Widget(renderer.uiLayout.getElement("CreateMatchConfig/ModeItem").withSize(300, 25))), () -> {
				// Choosing mode 2 on a level without bomb mode moves forward, wrapping, to the
				// next level that has it. If none has it, the level stays and the updater resets
				// the mode to 0.
				if (m == 2 && !LevelInfo.getLevels().get(selectedLevelIndex[0]).hasBombMode()) {
					for (int search = 1; search <= LevelInfo.getLevels().size; search++) {
						int swIdx = (selectedLevelIndex[0] + search) % LevelInfo.getLevels().size;
						if (LevelInfo.getLevels().get(swIdx).hasBombMode()) { selectedLevelIndex[0] = swIdx; break; }
					}
				}
				// The round value is re-picked for the new mode before redrawing.
				selectedMode[0] = m; roundValue[0] = LevelInfo.pickRoundValue(m, roundValue[0]); updateMatchSettings[0].run();
			});
			modeBtn.setOffset(0, 6 + columnCounts[i] * 26f); modeBtn.setChildText("Text", LevelInfo.modeLabel(i));
			modeBtn.addChild(new Widget(makeDescriptor("Check", new String[]{"type", "Sprite", "sprite", "MenuUI", "frame", "F_CHECK_OK", "width", "20", "height", "18", "paddingX", "10", "alignY", "Middle", "stretch", "true"})));
			modeButtons[i] = modeBtn;
		}
		Widget botLimitLabel = addWidget("CreateMatchConfig/LimitWPLabel", matchConfigDescriptor);
		botLimitLabel.offsetY = 120F; botLimitLabel.setChildText("Text", Localizer2.pick("BOTS", "BOTS"));
		Widget botLimitSwitch = addWidget("CreateMatchConfig/SwitchLimitWP", matchConfigDescriptor);
		botLimitSwitch.offsetY = 120F;
		// The bot count steps by one and stays within 1 to 9.
		Widget botLimitSwitchElement = addStepper(botLimitSwitch, (dir) -> { botLimitArr[0] = MathUtils.clamp(botLimitArr[0] + dir, 1, 9); updateMatchSettings[0].run(); });
		botLimitLabel.visible = isPvE; botLimitSwitch.visible = isPvE;
		int[] clientLimFiltArr = new int[]{GameState.roomClients};
		final int[] CLIENT_OPTS = {-1, 0, 1};
		Widget clientLimitLabel = addWidget("CreateMatchConfig/LimitWPLabel", matchConfigDescriptor);
		clientLimitLabel.offsetY = 132F; clientLimitLabel.setChildText("Text", Localizer2.pick("CLIENTE", "CLIENT"));
		Widget clientLimitSwitch = addWidget("CreateMatchConfig/SwitchLimitWP", matchConfigDescriptor);
		clientLimitSwitch.offsetY = 132F;
		// Cycles through -1, 0 and 1, wrapping at both ends; a stored value not in the list counts
		// as index 0. From 1 with +1: (2 + 1 + 3) % 3 = 0, giving -1.
		Widget clientLimitSwitchElement = addStepper(clientLimitSwitch, (dir) -> { int ix = Math.max(0, indexOfInt(CLIENT_OPTS, clientLimFiltArr[0])); clientLimFiltArr[0] = CLIENT_OPTS[(ix + dir + CLIENT_OPTS.length) % CLIENT_OPTS.length]; updateMatchSettings[0].run(); });
		clientLimitLabel.visible = !isPvE; clientLimitSwitch.visible = !isPvE;
		Widget autoLockLabel = addWidget("CreateMatchConfig/LimitWPLabel", matchConfigDescriptor);
		autoLockLabel.offsetY = isPvE ? 160F : 170F; autoLockLabel.setChildText("Text", Texts.translate("TXT_AUTO_AIM"));
		Widget autoLockSwitch = addWidget("CreateMatchConfig/SwitchLimitWP", matchConfigDescriptor);
		autoLockSwitch.offsetY = isPvE ? 160F : 170F;
		// Either arrow toggles auto-aim.
		Widget autoLockSwitchElement = addStepper(autoLockSwitch, (dir) -> { enableAutoLockArr[0] = !enableAutoLockArr[0]; updateMatchSettings[0].run(); });
		final Widget mapParent = addWidget("CreateMatchConfig/Map", matchConfigDescriptor);
		Widget mapTitleContainer = addWidget("CreateMatchConfig/MapTitle", mapParent);
		for (String s : new String[]{"Sniper", "Knife", "Grenade"}) mapTitleContainer.findChild(s).visible = false;
		final int totalMaps = LevelInfo.getLevels().size;
		// Steps backward, wrapping, to the nearest level that supports the current mode; adding
		// totalMaps keeps the index non-negative. The last step checks the current level, so the
		// selection stays put when no other level qualifies.
		setAction(addWidget("CreateMatchConfig/MapButtonLeft", mapParent), () -> { for (int search = 1; search <= totalMaps; search++) { int swIdx = (selectedLevelIndex[0] + totalMaps - search) % totalMaps; if (LevelInfo.getLevels().get(swIdx).isModeAvailable(selectedMode[0])) { selectedLevelIndex[0] = swIdx; break; } } updateMatchSettings[0].run(); });
		setAction(addWidget("CreateMatchConfig/MapButtonRight", mapParent), () -> { for (int search = 1; search <= totalMaps; search++) { int swIdx = (selectedLevelIndex[0] + search) % totalMaps; if (LevelInfo.getLevels().get(swIdx).isModeAvailable(selectedMode[0])) { selectedLevelIndex[0] = swIdx; break; } } updateMatchSettings[0].run(); });
		addWidget("CreateMatchConfig/MatchConfigLabel", matchConfigDescriptor);
		Widget scoreLabelNode = addWidget("CreateMatchConfig/SwitchScoreLabel", matchConfigDescriptor); scoreLabelNode.offsetX = -30F;
		// Kept so the label can be restored when the mode is not round-based.
		String originalScoreLabel = scoreLabelNode.findChild("Text").text;
		Widget playerLimitLabel = addWidget("CreateMatchConfig/SwitchPlayerLabel", matchConfigDescriptor); playerLimitLabel.offsetX = -30F;
		playerLimitLabel.visible = !isPvE;
		// Moves to the neighbouring round option for the mode and stops at either end; a value not
		// in the options is treated as the first one.
		Widget scoreStepper = addStepper(addWidget("CreateMatchConfig/SwitchLimitTimeScore", matchConfigDescriptor), (dir) -> { int[] opt = LevelInfo.getRoundOptions(selectedMode[0]); int ix = Math.max(0, indexOfInt(opt, roundValue[0])); roundValue[0] = opt[MathUtils.clamp(ix + dir, 0, opt.length - 1)]; updateMatchSettings[0].run(); });
		Widget playerLimitSwitch = addWidget("CreateMatchConfig/SwitchLimitPlayer", matchConfigDescriptor);
		// Not bounded here; the updater clamps the limit to between 2 and the level's maximum.
		Widget playerLimitElement = addStepper(playerLimitSwitch, (dir) -> { playerLimitArr[0] += dir; updateMatchSettings[0].run(); });
		playerLimitSwitch.visible = !isPvE;
		Widget levelLabel = addWidget("CreateMatchConfig/SwitchPlayerLabel", matchConfigDescriptor); levelLabel.offsetX = -30F;
		levelLabel.setChildText("Text", Localizer2.pick("Nível", "Level"));
		Widget levelSwitch = addWidget("CreateMatchConfig/SwitchLimitPlayer", matchConfigDescriptor);
		// Bounded to -1 through 2, which botDifficultyLabel shows as static, easy, medium and
		// hard.
		Widget levelStepper = addStepper(levelSwitch, (dir) -> { maxBotLevelArr[0] = MathUtils.clamp(maxBotLevelArr[0] + dir, -1, 2); updateMatchSettings[0].run(); });
		levelLabel.visible = isPvE; levelSwitch.visible = isPvE;
		updateMatchSettings[0] = () -> {
			LevelInfo selectedLevel = LevelInfo.getLevels().get(selectedLevelIndex[0]);
			// Training has no mode 3 and falls back to mode 1.
			if (isPvE && selectedMode[0] == 3) selectedMode[0] = 1;
			// Bomb mode falls back in training or on levels without it.
			if (selectedMode[0] == 2 && (isPvE || !selectedLevel.hasBombMode())) {
				selectedMode[0] = 0;
				roundValue[0] = LevelInfo.pickRoundValue(0, roundValue[0]);
			}
			mapParent.findChild("IMG").texture = findRegion("Map", selectedLevel.frame);
			mapTitleContainer.setChildText("Title", Texts.translate(selectedLevel.name));
			int maxP = selectedLevel.getMaxPlayers(selectedMode[0]);
			// A limit still equal to the previous maximum follows the new one; a lowered limit is
			// kept and then clamped. With an old max of 10: a limit of 10 and a new max of 16
			// gives 16, a limit of 6 stays 6, and a new max of 4 gives 4.
			if (playerLimitArr[0] == playerLimitFilterArr[0]) playerLimitArr[0] = maxP;
			playerLimitFilterArr[0] = maxP;
			playerLimitArr[0] = MathUtils.clamp(playerLimitArr[0], 2, maxP);
			scoreStepper.text = String.valueOf(roundValue[0]);
			scoreLabelNode.findChild("Text").text = Network.rounds(selectedMode[0]) ? "Rounds" : originalScoreLabel;
			playerLimitElement.text = String.valueOf(playerLimitArr[0]);
			// TXT_NO appears only for 0, which only online rooms hold, since the bot stepper never
			// goes below 1.
			botLimitSwitchElement.text = botLimitArr[0] == 0 ? Texts.translate("TXT_NO") : String.valueOf(botLimitArr[0]);
			levelStepper.text = botDifficultyLabel(maxBotLevelArr[0]);
			autoLockSwitchElement.text = Texts.translate(enableAutoLockArr[0] ? "TXT_ON" : "TXT_OFF");
			// The Portuguese text comes from roomClientsName, while English uses the fixed labels
			// for 0, 1 and any other value.
			clientLimitSwitchElement.text = Localizer2.pick(AccountNetwork.roomClientsName(clientLimFiltArr[0]), clientLimFiltArr[0] == 0 ? "PC ONLY" : clientLimFiltArr[0] == 1 ? "MOBILE ONLY" : "ALL");
			// Modes 2 and 3 are not offered in training.
			modeButtons[2].visible = !isPvE;
			modeButtons[3].visible = !isPvE;
			// Only the selected mode shows its check mark and a brighter background.
			for (int i = 0; i < modeButtons.length; i++) { modeButtons[i].findChild("Check").visible = i == selectedMode[0]; modeButtons[i].findChild("BG").alpha = (i == selectedMode[0] ? 1.8f : 1); }
		};
		// Run once so the initial values are normalized and every label is filled before the popup
		// is shown.
		updateMatchSettings[0].run();
		setAction(addWidget("CreateMatchConfig/Cancel", matchConfigDescriptor), () -> closePopup(matchConfigParent, null));
		Widget createMatchNode = addWidget("CreateMatchConfig/Create", matchConfigDescriptor);
		if (isPvE) createMatchNode.setChildText("TextTitle", Localizer2.pick("INICIAR TREINO", "START TRAINING"));
		setAction(createMatchNode, () -> {
			LevelInfo targetLevel = LevelInfo.getLevels().get(selectedLevelIndex[0]);
			GameState.mapName = targetLevel.levelId; GameState.mode = selectedMode[0]; GameState.scoreLimit = roundValue[0];
			if (!isPvE) {
				// The creator's own client type must be allowed in the room.
				if (!AccountNetwork.roomAllows(clientLimFiltArr[0], MainGame.getPlatformCode())) {
					showMessage(Localizer2.pick(
							"Você está no "+(MainGame.isMobile()?"celular":"PC")+": escolha TODOS ou o seu tipo de cliente.",
							"Your own client must be allowed: choose ALL or your client type."));
					return;
				}
				// Room name, client filter and password are stored only for online rooms; a
				// missing password field stores an empty string.
				GameState.roomName = nameEdit.getText(); GameState.roomClients = clientLimFiltArr[0]; GameState.roomPassword = passwordEditFinal == null ? "" : passwordEditFinal.getText();
			}
			if (isPvE) { GameState.botCount = botLimitArr[0]; GameState.botLevel = maxBotLevelArr[0]; }
			GameState.autoAim = enableAutoLockArr[0]; GameState.save(); playSound("sfx_menu_confirm");
			// The match starts only after the popup has finished closing, using the normalized
			// values.
			if (isPvE) closePopup(matchConfigParent, () -> startTrainingRoom(targetLevel.levelId, selectedMode[0], roundValue[0], botLimitArr[0], maxBotLevelArr[0]));
			else closePopup(matchConfigParent, () -> startRoomLocal(targetLevel.levelId, selectedMode[0], roundValue[0], playerLimitArr[0], 0));
		});
	}

    /**
     * Any negative level means static bots, and every value above 1 is shown as hard.
     */
    private static String botDifficultyLabel(int level) {
        if (level < 0) return Localizer2.pick("PARADOS", "STATIC");
        return Texts.translate(level == 0 ? "TXT_EASY_BOT" : level == 1 ? "TXT_MEDIUM_BOT" : "TXT_HARD_BOT");
    }

	/**
	 * Adds a value display and left and right arrows to the row; the arrows call the action with
	 * -1 or +1. Returns the Value child so callers can set its text.
	 */
	private Widget addStepper(Widget mainElement, IntConsumer action) {
		Widget sw=addWidget("CreateMatchConfig/SwitchValue", mainElement);
		setAction(addWidget("CreateMatchConfig/SwitchLeft", mainElement),()->action.accept(-1));
		setAction(addWidget("CreateMatchConfig/SwitchRight", mainElement),()->action.accept(1));
		return sw.findChild("Value");
	}

    private static final int THREE = 3;
    private static final int FOUR = 4;
    /** Posição inicial de cada coluna: soma das larguras anteriores + 2 de espaçamento. */

    private final Array<Tween2> sliders = new Array<>();     // sliders do popup de opções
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
    private static int cachedFirstIndex;
    private static int cachedSecondIndex;

    private static final class WidgetAnimation {
        Widget widget;
        float startValue;
        float endValue;
        float duration = 1.5F;
    }
    /** Células da borda de uma grade 4x4, percorridas em volta. */
    /** Ouro, prata e bronze. */

    private void buildOptionsMenu() {
        // popup de opções; [X] salva e fecha
        sliders.clear();
        Widget popup = popupPanel = openPopup(new String[]{"Option/BG", "Option/Popup"});
        Widget popupBody = popup.children.get(1);
        setAction(addWidget("Option/Close", popupBody), () -> {
            GameState.save();
            sliders.clear();
            popupPanel = null;
            playSound("sfx_menu_back_popup");
            closePopup(popup, this::refreshTab);
        });
        Widget audioCanvas = addWidget("Option/AudioCanvas", popupBody);
        audioCanvas.setChildText("Sfx", Localizer2.pick("EFEITOS", "EFFECTS"));
        audioCanvas.setChildText("Interface", Localizer2.pick("VISÃO (FOV)", "FIELD OF VIEW"));
        addSlider(audioCanvas, 50, 0, 1, GameState.volume, value -> { GameState.volume = value; game.soundPlayer.volume = value; });
        addSlider(audioCanvas, 90, 0, 1, GameState.volume, value -> { GameState.volume = value; game.soundPlayer.volume = value; });
        addSlider(audioCanvas, 130, 0, 1, GameState.musicVolume, game::setMusicVolume);
        addSlider(audioCanvas, 170, 45, 90, GameState.fov54, value -> GameState.fov54 = value);
        // rótulo MIRA (copiado do rótulo "Interface") e o botão PERSONALIZAR abaixo do slider de FOV
        Widget crosshairLabel = audioCanvas.addChild(new Widget(audioCanvas.findChild("Interface").data));
        crosshairLabel.setOffset(-20, 214);
        crosshairLabel.text = Localizer2.pick("MIRA", "CROSSHAIR");
        Widget customizeAudio = setAction(addWidget("Option/CustomLayout", audioCanvas), () -> showOverlay());
        customizeAudio.setOffset(120, 205);
        customizeAudio.setChildText("Title", Localizer2.pick("PERSONALIZAR", "CUSTOMIZE"));
        Widget controlCanvas = addWidget("Option/ControlCanvas", popupBody);
        if (controlCanvas.findChild("Sensitive") != null) controlCanvas.findChild("Sensitive").text = Localizer2.pick("SENSIBILIDADE", "SENSITIVITY");
        controlCanvas.findChild("DPad").visible = false;        // ocultos; reaparecem abaixo conforme o tipo de controle
        controlCanvas.findChild("Shootpad").visible = false;
        if (TouchControls.enabled) {
            addSwitch(controlCanvas, 50, GameState.touchDynamicShoot2 ? "TXT_DYNAMIC" : "TXT_BASIC", index -> {
                GameState.touchDynamicShoot2 = !GameState.touchDynamicShoot2;
                return GameState.touchDynamicShoot2 ? "TXT_DYNAMIC" : "TXT_BASIC";
            });
        } else {
            controlCanvas.children.get(1).text = Localizer2.pick("INVERTER Y", "INVERT Y");
            addSwitch(controlCanvas, 50, GameState.invertMouse ? "TXT_YES" : "TXT_NO", index -> {
                GameState.invertMouse = !GameState.invertMouse;
                return GameState.invertMouse ? "TXT_YES" : "TXT_NO";
            });
        }
        addSlider(controlCanvas, 90, 0.1f, 4, GameState.mouseSensitivity, value -> GameState.mouseSensitivity = value);
        if (TouchControls.enabled) {
            controlCanvas.findChild("DPad").visible = true;
            controlCanvas.findChild("Shootpad").visible = true;
            addSwitch(controlCanvas, 130, GameState.touchDpadLarge ? "TXT_LARGE" : "TXT_SMALL", index -> {
                GameState.touchDpadLarge = !GameState.touchDpadLarge;
                return GameState.touchDpadLarge ? "TXT_LARGE" : "TXT_SMALL";
            });
            addSwitch(controlCanvas, 170, GameState.touchShootLarge ? "TXT_LARGE" : "TXT_SMALL", index -> {
                GameState.touchShootLarge = !GameState.touchShootLarge;
                return GameState.touchShootLarge ? "TXT_LARGE" : "TXT_SMALL";
            });
            setAction(addWidget("Option/CustomLayout", controlCanvas), () -> openLayoutCustomizer(
                    new TouchControls(renderer, (x, y) -> hasWidgetAt(x, y)), null))
                    .setChildText("Title", "TXT_CHANGE_POSITION");
        }
        if (!TouchControls.enabled) {
            controlCanvas.findChild("DPad").visible = true;
            controlCanvas.setChildText("DPad", Localizer2.pick("TECLAS", "KEYS"));
            // botão abre o popup de configuração das teclas
            Widget configure = setAction(addWidget("Option/CustomLayout", controlCanvas), this::buildKeysMenu);
            configure.setOffset(120, 127);
            configure.setChildText("Title", Localizer2.pick("CONFIGURAR", "CONFIGURE"));
        }
        addSwitch(addWidget("Option/LanguageCanvas", popupBody), 50, languageName(), index -> {
            GameState.language = GameState.language.equals("pt") ? "en" : "pt";
            Texts.setLanguage(GameState.language);
            return languageName();
        });
        Widget graphicsCanvas = addWidget("Option/GraphicsCanvas", popupBody);
        addSwitch(graphicsCanvas, 50, graphicsQualityName(), index -> {
            GameState.graphicsLevel = (GameState.graphicsLevel + index + 3) % 3;
            return graphicsQualityName();
        });
        if (MainGame.isMobile() || TouchControls.enabled) {
            Widget fpsLabel = graphicsCanvas.addChild(new Widget(makeDescriptor("Fps",
                    new String[]{"type", "Text", "font", "Arial", "color", "ffffff", "width", "100", "height", "30",
                    "paddingY", "88", "textAlignX", "Right", "textAlignY", "Top"})));
            fpsLabel.text = "FPS";
            addSwitch(graphicsCanvas, 88, String.valueOf(GameState.fpsLimit), index -> {
                int cur = 0;  // acha o índice atual; avança/volta na lista
                for (int k = 0; k < GameState.fpsOptions.length; k++) if (GameState.fpsOptions[k] == GameState.fpsLimit) cur = k;
                GameState.fpsLimit = GameState.fpsOptions[(cur + index + GameState.fpsOptions.length) % GameState.fpsOptions.length];
                GameState.save();
                MainGame.applyFrameRate();
                return String.valueOf(GameState.fpsLimit);
            });
        }
    }
    private KeyBindings.Action capturingAction;          // bind aguardando nova tecla (null = nenhum)

    /**
     * Popup de configuração das teclas: duas colunas de ações, cada ação com 2 caixas de tecla.
     * Clicar numa caixa a deixa aguardando a nova tecla (mostra "...").
     */
    private void buildKeysMenu() {
        Widget popup = openPopup(new String[]{"Option/BG", "Option/Popup"});
        Widget popupBody = popup.children.get(1);
        popupBody.setChildText("Title", Localizer2.pick("TECLAS", "KEYS"));
        setAction(addWidget("Option/Close", popupBody), () -> {
            if (captureCooldown > 0) return;
            capturingAction = null;
            keyButtons = null;
            GameState.save();   // persiste o rebind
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
                    if (captureCooldown > 0) return;
                    capturingAction = action;
                    captureSlot = fieldIndex;
                    refreshKeyLabels();
                });
                keyBox.setOffset(rowX + 136 + field * 96, rowY);
                keyButtons[i][field] = keyBox;
            }
        }
        // botão PADRÃO (restaura os binds padrão) + dica de uso, no rodapé do popup
        Widget resetButton = setAction(addWidget("Option/CustomLayout", popupBody), () -> {
            if (captureCooldown > 0) return;
            KeyBindings.resetDefaults();
            capturingAction = null;
            playSound("sfx_menu_confirm");
            refreshKeyLabels();
        });
        resetButton.setOffset(20, 366);
        resetButton.setChildText("Title", Localizer2.pick("PADRÃO", "DEFAULTS"));
        Widget hint = popupBody.addChild(new Widget(makeDescriptor("KeyHint",
                new String[]{"type", "Text", "font", "Myriad", "color", "9B9B9B", "width", "470", "height", "30",
                "textAlignX", "Left", "textAlignY", "Middle"})));
        hint.setOffset(200, 366);
        hint.text = Localizer2.pick("Clique numa tecla e aperte a nova (ou um botão do mouse). ESC cancela, Backspace limpa.", "Click a key and press the new one (or a mouse button). ESC cancels, Backspace clears.");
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
                boolean capturing = capturingAction == actions[i] && captureSlot == field;
                title.text = capturing ? "..." : KeyBindings.keyName(actions[i].key(field));
                title.color = capturing ? Color.valueOf("ff9000") : null;   // laranja no bind aguardando
            }
        }
    }

    /** Aplica a tecla capturada ao bind aguardando e volta ao estado normal. */
    private void assignKey(int keyCode) {
        KeyBindings.bind(capturingAction, captureSlot, keyCode);
        capturingAction = null;
        playSound("sfx_menu_select");
        refreshKeyLabels();
    }

    /** Update do modo de captura: se há um bind aguardando, o próximo botão do mouse pressionado o substitui. */
    private void updateKeyCapture(float delta) {
        captureCooldown = Math.max(0, captureCooldown - delta);
        if (capturingAction == null || captureCooldown > 0) return;
        // botão do mouse vira o código 1000 + botão
        for (int b = 0; b <= 4; b++) if (Gdx.input.isButtonJustPressed(b)) { captureCooldown = 0.4f; assignKey(KeyBindings.MOUSE_BASE + b); return; }
    }

    private static String languageName() { return GameState.language.equals("pt") ? "Português" : "English"; }
    private static String graphicsQualityName() { return Texts.translate(GameState.graphicsLevel == 0 ? "TXT_LOW" : (GameState.graphicsLevel == 1 ? "TXT_MEDIUM" : "TXT_HIGH")); }

    private void addSlider(Widget panel, float y, float min, float max, float value, Consumer<Float> onChange) {
        Widget option = addWidget("Option/Slider", panel);
        option.setOffset(120, y - 8);
        option.findChild("Slider").scale = (value - min) / (max - min);
        Tween2 t = new Tween2();
        t.target = option;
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
    private static int defaultMode() {
        return MainGame.forcedMatchMode >= 0 ? MainGame.forcedMatchMode : GameState.mode;
    }

    /** Cria a sala com o valor atual de {@code MainGame.forcedBotCount}. */
    private void startRoomOnServer(String map, int mode, int matchType, int maxPlayers) {
        startRoomLocal(map, mode, matchType, maxPlayers, MainGame.forcedBotCount);
    }

    /** Cria a sala: no servidor local se o jogo estiver ocupado, senão pela conta; sem conta mostra a falha. */
    private void startRoomLocal(String map, int mode, int matchType, int maxPlayers, int clientLevel) {
        if (client != null || roomRequestCallback != null) return;
        // modo indisponível no mapa cai no modo 0
        int validMode = LevelInfo.getLevel(map).isModeAvailable(mode) ? mode : 0;
        int limit = LevelInfo.pickRoundValue(validMode, matchType);
        if (MainGame.isBusy()) {
            startLocalRoom(map, validMode, limit, maxPlayers, clientLevel);
            return;
        }
        if (game.accountClient != null && game.accountClient.loggedIn()) {   // sala ONLINE via conta (create-room)
            game.leaveRoom();
            AccountNetwork.CreateRoom create = new AccountNetwork.CreateRoom();
            create.roomName = GameState.roomName.isEmpty() ? Localizer2.pick("Sala de ", "Room of ") + GameState.playerName : GameState.roomName;
            create.map = map; create.mode = validMode; create.maxPlayers = maxPlayers; create.port = Network.TCP_PORT;
            create.clients = GameState.roomClients;
            create.scoreLimit = limit; create.autoAim = GameState.autoAim; create.password = GameState.roomPassword;
            sendCreateRoom(create);
            return;
        }
        showConnectFailure();
    }

    /** Envia o create-room pro account-server e fica na espera. */
    private void sendCreateRoom(AccountNetwork.CreateRoom create) {
        game.accountClient.send(create);
        roomRequestTimer = 0;
        // roomRequestCallback não nulo bloqueia outra criação de sala enquanto esta espera
        roomRequestCallback = () -> {};
        showWaitPopup(Localizer2.pick("Criando a sala no servidor...", "Creating the room on the server..."));
    }

    /** Treino vs bots: no servidor local se o jogo estiver ocupado, senão pela conta; sem conta mostra a falha. */
    private void startTrainingRoom(String map, int mode, int scoreLimit, int bots, int botLevel) {
        if (client != null || roomRequestCallback != null) return;
        game.leaveRoom();
        if (MainGame.isBusy()) {
            startLocalServer(map, mode, scoreLimit, 1, bots, true, botLevel);
            return;
        }
        if (game.accountClient != null && game.accountClient.loggedIn()) {   // com conta: cria o treino num servidor remoto (online)
            AccountNetwork.CreateRoom create = new AccountNetwork.CreateRoom();
            create.roomName = Localizer2.pick("Treino de ", "Training of ") + GameState.playerName;
            create.map = map; create.mode = mode; create.maxPlayers = 1; create.scoreLimit = scoreLimit;
            create.autoAim = GameState.autoAim; create.training = true; create.bots = bots; create.botLevel = botLevel;
            sendCreateRoom(create);
            return;
        }
        showConnectFailure();
    }

    /** Sobe o LocalServer com a config de sala normal e conecta via loopback. */
    private void startLocalRoom(String map, int mode, int match, int maxPlayers, int clientLevel) {
        startLocalServer(map, mode, match, maxPlayers, clientLevel, false, MainGame.forcedBotLevel);
    }

    /** Sobe o LocalServer (treino se {@code training}, senão sala normal) com {@code bots} bots e conecta como cliente do loopback. */
    private void startLocalServer(String map, int mode, int match, int maxPlayers, int bots, boolean training, int testedFps) {
        if (client != null) return;
        // já há um servidor local rodando: derruba o antigo antes de subir o novo
        if (game.roomHost != null) { game.roomHost.stop(); game.roomHost = null; }
        LocalServer.HostConfig cfg = new LocalServer.HostConfig();
        cfg.serverName = map;
        cfg.roundLimit = mode;
        cfg.timeLimit = match;
        cfg.password = GameState.roomName.isEmpty() ? Localizer2.pick("Sala de ", "Room of ") + GameState.playerName : GameState.roomName;
        cfg.maxPlayers = maxPlayers;
        cfg.botCount = bots;
        cfg.allowBots = GameState.autoAim;
        cfg.port = training ? -1 : GameState.roomClients;
        cfg.description = training ? "" : GameState.roomPassword;  // senha da sala; treino não tem
        cfg.friendlyFire = MainGame.forcedBotCount > 0;
        cfg.teamBalance = MainGame.forcedBotCount > 0;
        cfg.mapName = MainGame.botBackItem;
        cfg.killLimit = testedFps;
        if (cfg.killLimit >= 0) cfg.friendlyFire = false;
        cfg.spectators = training;
        cfg.ranked = MainGame.forcedOffsets != null;
        cfg.mode = Network.TCP_PORT;
        cfg.team = Network.UDP_PORT;
        try {
            game.roomHost = cfg.createHost();
        } catch (Exception e) {
            Gdx.app.error("Menu", "Falha ao iniciar servidor", e);
            showMessage(Texts.translate("TXT_MSG_CANNOT_CREATEROOM") + "\n" + e.getMessage());
            return;
        }
        roomPassword = training ? "" : GameState.roomPassword;
        connectLocal("127.0.0.1");                // loopback
    }

    /** Conecta num servidor local no loopback, com as portas padrão. */
    private void connectLocal(String host) { connectToServer(host, Network.TCP_PORT, Network.UDP_PORT); }
    /** Última senha digitada/usada — vale só pra tentativa atual de conexão. */

    /** Parâmetros da conexão atual [host, porta, porta de jogo]. */
    private String[] connectArgs = {"", "0", "0"};
    /** Tamanho máximo da senha. */
    private static final int MAX_PASSWORD_LENGTH = 16;
    private float promptTimer;
    private Widget promptPanel;

    static {
        for (int i = 1; i < SELECT_OFFSETS.length; i++) {
            SELECT_OFFSETS[i] = SELECT_OFFSETS[i - 1] + TAB_WIDTHS[i - 1] + 2.0F;
        }
        infoPalette = new Color[]{null, Color.valueOf("ff9000")};
        highlightColor = Color.valueOf("ffc83d");
        COLOR_HIGHLIGHT = Color.valueOf("ff9000");
        COLOR_GREEN = Color.valueOf("41ec1a");
        COLOR_DARK_GRAY = Color.valueOf("2a2e33");
        measureLayout = new GlyphLayout();
        cachedFirstIndex = -1;
        cachedSecondIndex = -1;
        CARD_POSITIONS = new int[][]{{0, 0}, {1, 0}, {2, 0}, {3, 0}, {3, 1}, {3, 2}, {3, 3}, {2, 3}, {1, 3}, {0, 3}, {0, 2}, {0, 1}};
        rowY = new float[]{310.0F, 390.0F, 470.0F};
        clanColumnOffsets = new float[]{258.0F, 320.0F, 395.0F, 462.0F};
        clanColumnWidths = new float[]{62.0F, 75.0F, 67.0F, 90.0F};
        RANK_COLORS = new String[]{"ffd700", "c0c0c0", "cd7f32"};
        layoutCache = new GlyphLayout();
        COMMON_TIER = new ShopEntry(2, "TXT_WEAPON_BAG", "F_WEAPON_BAG", "BAG2");
        HEALTH_REGEN_TAB = new ShopEntry(5, "TXT_HEALTH_REGENERATION", "F_HEALTH_REGEN", null);
        EPIC_TIER = new ShopEntry(6, "TXT_RENAME_CARD", "F_RENAME_CARD", null);
        KIT_TABLE = new String[][]{{"TXT_CATEGORY_CONSUMER", "F_WEAPON_BAG", null},
                {"TXT_CATEGORY_ARMOR", "F_ARMOR_1", "Armor"}, {"TXT_CATEGORY_HELMET", "F_HELMET_1", "Helmet"},
                {"TXT_CATEGORY_BOOTS", "F_BOOTS_1", "Boots"}, {"TXT_CATEGORY_GLOVES", "F_GLOVES_1", "Gloves"},
                {"TXT_CATEGORY_MAG", "F_RIFLE_MAG", "\u0001mag"}, {"\u0001kit", "F_ARMOR_3", "\u0001kit"},
                {"TXT_BACKBAG", "F_BAG_01", "BackBag"}};
        categoryColors = new String[]{"2f6fd6", "e8b10a", "3b4a8f", "21b573"};
        categoryNames = new String[]{"TXT_INVENTORY", null, null, "TXT_CHARACTER", "TXT_CONSUMER", "TXT_VIP", null, null};
        categories = new String[][]{{"Assault Riffle", "F_GUN_RIFFLE", "TXT_CATEGORY_RIFFLE"},
                {"SMG", "F_GUN_SMG", "TXT_CATEGORY_SMG"}, {"Shotgun", "F_GUN_SHOTGUN", "TXT_CATEGORY_SHOTGUN"},
                {"Sniper", "F_GUN_SNIPER", "TXT_CATEGORY_SNIPER"}, {"MG", "F_GUN_MG", "TXT_CATEGORY_MG"},
                {"Pistol", "F_GUN_PISTOL", "TXT_CATEGORY_PISTOL"}, {"Melee", "F_MELEE", "TXT_CATEGORY_KNIFE"},
                {"Grenade", "F_GRENADE", "TXT_GRENADE"}};
        filterKinds = new int[]{-1, 0, 1, 2};
        skinNames = new String[]{"CAMO", "HALLOWEEN", "G-SPORT", "GOLD", SPECIAL_MARKER, "SANTA"};
        ICON_NAMES = new String[]{"SANTA"};
        giftItems = new HashSet<>();
        rentedOnce = new String[]{"GOLD"};
        columnCounts = new int[]{0, 2, 4, 3, 1};
    }

    /** Abre o popup de senha: OK (ou Enter) conecta com a senha digitada; Cancel só fecha. */
    private void showPasswordPrompt(String host, int port, int gamePort, String error) {
        Widget popup = openPopup(new String[]{"Password/BG", "Password/Popup"});
        Widget popupBody = popup.children.get(1);
        popupBody.setChildText("Title", Localizer2.pick("SALA COM SENHA", "PASSWORD-PROTECTED ROOM"));
        TextInput input = addTextInput(addWidget("Password/TextEdit", popupBody), "");
        input.maxLength = MAX_PASSWORD_LENGTH;
        input.placeholder = Localizer2.pick("senha da sala", "room password");
        // com erro: texto vermelho; sem erro: dica em cinza
        Widget input2 = new Widget(makeDescriptor("Info",
                new String[]{"type", "Text", "font", "Arial", "color", error != null ? "ed1a4c" : "9B9B9B",
                "width", "350", "height", "20", "paddingX", "20", "paddingY", "88", "textAlignY", "Middle"}));
        popupBody.addChild(input2).text = error != null ? error
                : Localizer2.pick("Peça a senha para o dono da sala.", "Ask the room owner for the password.");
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
        setAction(addWidget("Password/OK", popupBody), join).setChildText("Title", Localizer2.pick("ENTRAR", "JOIN"));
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
                newClient.connect(host, port > 0 ? port : Network.TCP_PORT,
                        gamePort > 0 ? gamePort : Network.UDP_PORT);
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
        game.leaveRoom();
        reloadMenu();
    }

    /** Fecha a espera "conectando" aberta por connectToServer e reconstrói a aba atual. */
    private void reloadMenu() {
        hideWaitPopup();
        refreshTab();
    }

    /*
    * Runs the main menu: tab switching, the multiplayer room list, the join handshake with a room
    * server, routing of presses, drags and wheel input to many scrollable lists, key rebinding
    * capture and the quit prompt. Each frame, preUpdate advances animations, polls the pending join
    * client and swaps in any room list published through the volatile pendingRooms. Input works in
    * three steps: onPress and handlePress record what the press landed on, handleDrag routes later
    * motion by those flags in a fixed priority, and handleRelease clears them all. Once a join is
    * accepted, the client passes to a Session, the screen switches to RoomLobbyScreen and this screen
    * is disposed.
    */

    /**
     * Preview model shown in characterView; preUpdate re-applies the equipped BackBag item to it
     * every frame, drags on characterView turn it through kick, and dispose releases it.
     */

    private Widget contentNode;
    /**
     * Holds six entries; preUpdate reads the "Text" child of index 4 for the multiplayer pulse, so
     * that slot must be filled before the first frame.
     */

    private static final int SLOT_COUNT = 3;
    // Multiplayer screen

    /**
     * Volatile so a list written on another thread is visible to the render thread; preUpdate
     * moves it into rooms and nulls it, so each published list is applied exactly once.
     */

    /**
     * Counts down only while the multiplayer tab is open; at zero or below it resets to 3 seconds
     * and refreshes rooms, and F5 sets it to 0 to force a refresh on the next frame.
     */

    // Client waiting for the join handshake; handed to the RoomLobbyScreen once accepted.

    /**
     * Read by pollJoin each frame, ahead of connecting, so a reported failure wins even while
     * connecting is still true.
     */

    /**
     * Latch that makes pollJoin send exactly one JoinRequest per pending client.
     */

    /**
     * Seconds since the JoinRequest went out; above 10, pollJoin reports that the connection
     * failed.
     */

    /**
     * Binds a slider node to a value: onChange receives startX when the fill is empty and startY
     * when it is full, interpolated linearly in between.
     */

    /**
     * Slider grabbed on press while popupPanel is the top popup; while set, horizontal drags move
     * it, and release clears it.
     */
    private Tween2 dragSliderEntry;
    /**
     * Set by a press on characterView with no popup open; handleDrag then turns previewModel by the X
     * distance moved since characterDragX.
     */

    private float characterDragX;
    private float cardOffset;
    private Widget detailPanel2;
    private Widget priceLabel;
    private Widget winLabel;
    /**
     * Set by a press on rewardViewArea; while true, handleDrag sends X deltas measured from
     * rewardDragX to rewardModel ahead of every other drag target.
     */

    private float rewardDragX;
    /**
     * List picked in onPress, driven vertically by dragHeld and released with endDrag in
     * handleRelease.
     */
    private FlickScroller activeKnob;
    /**
     * While non-null, handleKey is capturing a binding: Escape cancels, Delete or Forward Delete
     * assigns -1, and any other key is assigned.
     */

    /**
     * Read back as startPasswordRoom's first three arguments after a password rejection; entries 1
     * and 2 go through Integer.parseInt, so they must hold decimal integers.
     */

    /**
     * The mouse Y of the last press or knob drag step, so dragHeld can pass per-step deltas.
     */
    private float lastDragY;
    private Widget quitPopup;

    /**
     * Advances the join handshake one frame: it does nothing without a client, reports a stored
     * error, and waits until connecting is true. It then sends the request once and drains queued
     * replies until an accept, a rejection or a disconnect ends the attempt.
     */
    private void pollJoin(float delta) {
        if (client == null) return;
        if (connectError != null) { connectAndShow(connectError); return; }
        if (!connecting) return;
        if (!needsRefresh) {
            needsRefresh = true;
            Network.JoinRequest request = new Network.JoinRequest();
            request.name = GameState.playerName;
            request.vip = GameState.hasVip();
            // Clamps a negative highest VIP level up to 0 so the request never carries a negative
            // level.
            request.vipLevel = Math.max(0, GameState.highestVipLevel());
            request.clan = GameState.clanTag;
            // Overrides keyed on startGameName swap in fixed clan, name and VIP values, used to
            // exercise the lobby's display of these fields.
            if ("clantag".equals(MainGame.startGameName)) request.clan = "GDV";
            if ("clantaglong".equals(MainGame.startGameName)) {
                request.clan = "WWWWW";
                request.name = "WWWWWWWWWWWWWWWW";
                request.vip = true;
                request.vipLevel = 3;
            }
            request.character = GameState.character;
            request.weapon = GameState.getActiveWeapon().onlineId;
            WeaponDef primary = GameState.getPrimaryWeapon();
            // A missing primary weapon is sent as online id 0.
            request.primary = primary == null ? 0 : primary.onlineId;
            request.level = ExperienceConfig.getLevelForXp(GameState.xp);
            ItemDef.EquipmentStats stats = GameState.aggregateGearStats();
            request.armor = stats.armor;
            request.headArmor = stats.headArmor;
            request.armorRatio = stats.armorRatio;
            request.headArmorRatio = stats.headArmorRatio;
            request.fallReduction = stats.fallReduction;
            request.back = stats.backBag == null ? null : stats.backBag.name;
            request.extras = GameState.getAvailableGear();
            request.platform = MainGame.getPlatformCode();
            request.password = roomPassword;
            client.sendTCP(request);
        }
        // The timeout only accumulates after the request has been sent, because the earlier
        // returns skip this line.
        bannerY += delta;
        Object msg;
        // Drains every queued message this frame, but stops at the first JoinResponse or
        // disconnect.
        while ((msg = client.poll()) != null) {
            if (msg instanceof Network.JoinResponse) {
                Network.JoinResponse response = (Network.JoinResponse) msg;
                // The arguments are captured before disconnectAndReset so the retry uses the same
                // address. The error text appears only if a non-empty password was already sent,
                // so the first prompt shows no error.
                if (!response.accepted && response.needPassword) {
                    // Ask again. Keep the address we connected to.
                    String[] args = connectArgs;
                    disconnectAndReset();
                    showPasswordPrompt(args[0], Integer.parseInt(args[1]),
                            Integer.parseInt(args[2]),
                            roomPassword.isEmpty() ? null : Localizer2.pick("Senha errada. Tente de novo.",
                                "Wrong password. Try again."));
                    return;
                }
                if (!response.accepted) { connectAndShow(response.reason); return; }
                // The Session takes over the client, and the field is nulled so the dispose below
                // does not close a connection the lobby now uses.
                Session session = new Session(client, response);
                client = null;
                // Join the account room too when the server assigned one.
                if (response.accountRoomId > 0 && game.accountClient != null && game.accountClient.loggedIn()) {
                    AccountNetwork.JoinRoom join = new AccountNetwork.JoinRoom();
                    join.roomId = response.accountRoomId;
                    join.playerId = response.yourId;
                    join.token = response.token;
                    game.accountClient.send(join);
                }
                game.setScreen(new RoomLobbyScreen(game, session));
                dispose();
                return;
            }
            if (msg == GameClient.DISCONNECTED) {
                connectAndShow(Texts.translate("TXT_LOBBY_DISCONNECTED"));
                return;
            }
        }
        // Example: with no reply, bannerY passes 10 after roughly ten seconds of frame deltas and
        // the failure message is shown.
        if (bannerY > 10f) connectAndShow(Texts.translate("TXT_MSG_CANNOT_CONNECT"));
    }

    @Override
    protected void preUpdate(float delta) {
        // Dev auto-start waits for the asset loader; clearing autoHost makes it fire only once.
        if (MainGame.autoHost && MainGame.warmSounds && game.getLoader().isDone()) {
            MainGame.autoHost = false;
            MainGame.autoStartMatch = true;
            startRoomOnServer(startMapName(), defaultMode(), GameState.scoreLimit,
                    LevelInfo.getLevel(startMapName()).getMaxPlayers(defaultMode()));
        }
        animTime += delta;
        updateKeyCapture(delta);
        update2(delta);
        pollJoin(delta);
        // Re-reads the equipped BackBag every frame, so equipment changes appear without an
        // explicit refresh.
        previewModel.setBackpack(ItemDef.findByName(GameState.findEquippedBySlot("BackBag")));
        previewModel.update(delta);
        if (weaponPreviewArea != null) WeaponPreview.getInstance().tick(delta);
        // Mirrors the list positions into plain fields each frame after the lists advance their
        // own scrolling.
        if (carousel != null) { carousel.stepMomentum(delta); categoryScroll = carousel.position; }
        if (itemScroller != null) { itemScroller.stepMomentum(delta); consumerScrollOffset = itemScroller.position; }
        updateMarket(delta);
        // The short-circuit leaves the countdown frozen while other tabs are open.
        if (currentTab == MenuTab.MULTIPLAYER && (refreshTimer -= delta) <= 0f) { refreshTimer = 3f; searchRooms(); }
        if (pendingRooms != null) { rooms = pendingRooms; pendingRooms = null; refreshRoomList(); }
        Widget mpText = tabButtons[4].findChild("Text");
        // On other tabs the alpha pulses as 0.75 + 0.25·sin(4t), between 0.5 and 1.0; at t = 0 it
        // is 0.75.
        mpText.alpha = currentTab == MenuTab.MULTIPLAYER ? 1f : 0.75f + 0.25f * MathUtils.sin(animTime * 4f);
    }

    @Override
    protected void drawForeground(float delta) {
        super.drawForeground(delta);
        // Caps the step at 0.1 s so a long frame cannot make rewardModel jump.
        if (rewardModel != null) rewardModel.update(Math.min(delta, 0.1f));
        renderPopup();
    }

    @Override
    protected void drawBackground(float delta) {
        super.drawBackground(delta);
        // A zero width is treated as hidden, so the model is only drawn once layout has given the
        // view a size.
        if (characterView != null && characterView.width > 0f)
            previewModel.renderInRect(renderer, characterView.posX, characterView.posY, characterView.width, characterView.height);
        // The effect view is hidden behind popups.
        if (weaponPreviewArea != null && weaponPreviewArea.width > 0f && !hasPopup())
            WeaponPreview.getInstance().draw(renderer, weaponPreviewArea.posX, weaponPreviewArea.posY, weaponPreviewArea.width, weaponPreviewArea.height);
    }

    /**
     * Slider hits are checked first, and only when popupPanel is the top popup; a hit ends the
     * press there. Otherwise the other drag flags are set independently, and the press is always
     * consumed.
     */
    @Override
    protected boolean handlePress(float mouseX, float mouseY) {
        if (isTopPopup(popupPanel)) {
            for (Tween2 entry : sliders) {
                if (!entry.target.containsPoint(mouseX, mouseY)) continue;
                dragSliderEntry = entry;
                dragSlider(mouseX);
                return true;
            }
        }
        if (rewardViewArea != null && rewardViewArea.containsPoint(mouseX, mouseY)) {
            draggingRewardModel = true;
            rewardDragX = mouseX;
        }
        if (!hasPopup() && characterView != null && characterView.containsPoint(mouseX, mouseY)) {
            draggingCharacter = true;
            characterDragX = mouseX;
        }
        if (!hasPopup() && weaponPreviewArea != null && weaponPreviewArea.containsPoint(mouseX, mouseY)) {
            draggingPreview = true;
            previewDragX = mouseX;
            previewDragY = mouseY;
        }
        return true;
    }

    @Override
    protected boolean handleDrag(float mouseX, float mouseY) {
        // Drag started on rewardViewArea: feed it to rewardModel.
        if (draggingRewardModel && rewardModel != null) {
            rewardModel.kick(mouseX - rewardDragX);
            rewardDragX = mouseX;
            return true;
        }
        if (dragTo(mouseX)) return true;
        // Drag started on weaponPreviewArea: pass the delta to the effect view.
        if (draggingPreview) {
            WeaponPreview.getInstance().drag(mouseX - previewDragX, mouseY - previewDragY);
            previewDragX = mouseX;
            previewDragY = mouseY;
            return true;
        }
        // Knob dragging is skipped while a slider or character drag is in progress, so one gesture
        // never drives two targets.
        if (dragSliderEntry == null && !draggingCharacter && dragHeld(mouseY)) return true;
        if (dragSliderEntry != null) dragSlider(mouseX);
        else if (draggingCharacter) {
            previewModel.kick(mouseX - characterDragX);
            characterDragX = mouseX;
        }
        return true;
    }

    @Override
    protected boolean handleRelease(float mouseX, float mouseY) {
        // Clears every drag state at once, including claimPending, so the next press starts fresh.
        if (activeKnob != null) activeKnob.endDrag();
        activeKnob = null;
        passDragging = false;
        dragSliderEntry = null;
        draggingCharacter = false;
        draggingRewardModel = false;
        draggingPreview = false;
        return true;
    }

    /** Drives the dragged slider from the current mouse X. */
    private void dragSlider(float x) {
        Tween2 entry = dragSliderEntry;
        float t = MathUtils.clamp((x - entry.target.posX) / entry.target.width, 0f, 1f);
        entry.target.findChild("Slider").scale = t;
        entry.onChange.accept(entry.startX + (entry.startY - entry.startX) * t);
    }

    // ---Mouse wheel---
    @Override
    protected boolean handleScroll(float delta) {
        if (giftList != null && hasPopup()) {
            giftList.velocity = 0f;
            giftList.scrollBy(delta * 60f);
            return true;
        }
        if (currentTab == MenuTab.PASS && !hasPopup()) {
            if (cardScroll != null) {
                cardScroll.velocity = 0f;
                cardScroll.scrollBy(delta * 60f);
            } else if (trackPanel != null) {
                // Pass rewards without cardScroll scroll manually, clamped to 0..maxScroll; when
                // there is no state the range is 0..0. Example: passScroll 0 with delta −1 gives
                // −90, clamped to 0.
                scrollVelocity = 0f; focusX = -1f;
                AccountNetwork.PassState state = passState();
                passScroll = MathUtils.clamp(passScroll + delta * 90f, 0f,
                        state == null ? 0f : maxScroll(state));
                layoutRewardSlots();
            }
            return true;
        }
        if (prizeList != null && isTopPopup(detailPopup)) {
            prizeList.velocity = 0f;
            prizeList.scrollBy(delta * 60f);
            return true;
        }
        if (boxesKnob != null) {
            boxesKnob.velocity = 0f;
            boxesKnob.scrollBy(delta * 60f);
            return true;
        }
        // Wheel scrolls whichever list owns the cursor
        if (chatPanel != null) {
            // The cursor is converted to world coordinates; friendsList scrolls only when it is
            // under the cursor, otherwise chatList does.
            float sx = renderer.scaleX(Gdx.input.getX()), sy = renderer.toWorldY(Gdx.input.getY());
            FlickScroller target = friendsList != null && friendsList.node.containsPoint(sx, sy) ? friendsList : chatList;
            if (target != null) { target.velocity = 0f; target.scrollBy(delta * 60f); }
            return true;
        }
        if (clanScroll != null) {
            clanScroll.velocity = 0f;
            clanScroll.scrollBy(delta * 60f);
            return true;
        }
        if (currentTab == MenuTab.RANKING && rankList != null && !hasPopup()) {
            rankList.velocity = 0f;
            rankList.scrollBy(delta * 60f);
            return true;
        }
        if (currentTab == MenuTab.QUESTS && questScroller != null && !hasPopup()) {
            questScroller.velocity = 0f;
            questScroller.scrollBy(delta * 70f);
            return true;
        }
        if (currentTab == MenuTab.CLAN && !hasPopup()) {
            float wheelX = renderer.scaleX(Gdx.input.getX()), wheelY = renderer.toWorldY(Gdx.input.getY());
            FlickScroller target = updateHover(wheelX, wheelY);
            if (target != null) { target.velocity = 0f; target.scrollBy(delta * 60f); }
            return true;
        }
        if (isShopOrInventory() && !hasPopup()) {
            float wx = renderer.scaleX(Gdx.input.getX()), wy = renderer.toWorldY(Gdx.input.getY());
            FlickScroller target = clanKnobAt(wx, wy);
            // When the cursor is over neither item list, itemScroller scrolls if present, otherwise
            // carousel.
            if (target == null) target = itemScroller != null ? itemScroller : carousel;
            if (target != null) { target.velocity = 0f; target.scrollBy(delta * 70f); }
            return true;
        }
        return false;
    }

    /**
     * Returns the clan list under the point, checking clanListScroller first, or null when neither
     * holds it.
     */
    private FlickScroller updateHover(float x, float y) {
        if (clanListScroller != null && clanListScroller.node.containsPoint(x, y)) return clanListScroller;
        if (clanPaneScroller != null && clanPaneScroller.node.containsPoint(x, y)) return clanPaneScroller;
        return null;
    }

    /** Item-tab list under the given point. */
    private FlickScroller clanKnobAt(float x, float y) {
        if (carousel != null && carousel.node.containsPoint(x, y)) return carousel;
        if (itemScroller != null && itemScroller.node.containsPoint(x, y)) return itemScroller;
        return null;
    }

    @Override
    protected void onPress(float mouseX, float mouseY) {
        if (beginPassDrag(mouseX, mouseY)) { activeKnob = null; return; }
        activeKnob = null;
        if (giftList != null && hasPopup()) {
            if (giftList.node.containsPoint(mouseX, mouseY)) activeKnob = giftList;
        }
        else if (currentTab == MenuTab.PASS && cardScroll != null && !hasPopup() && cardScroll.node.containsPoint(mouseX, mouseY)) activeKnob = cardScroll;
        else if (prizeList != null && isTopPopup(detailPopup)) {
            if (prizeList.node.containsPoint(mouseX, mouseY)) activeKnob = prizeList;
        }
        else if (boxesKnob != null) {
            if (boxesKnob.node.containsPoint(mouseX, mouseY)) activeKnob = boxesKnob;
        }
        else if (chatPanel != null) {
            activeKnob = chatList != null && chatList.node.containsPoint(mouseX, mouseY) ? chatList
                    : (friendsList != null && friendsList.node.containsPoint(mouseX, mouseY) ? friendsList : null);
        }
        else if (clanScroll != null && clanScroll.node.containsPoint(mouseX, mouseY)) activeKnob = clanScroll;
        else if (currentTab == MenuTab.RANKING && rankList != null && !hasPopup() && rankList.node.containsPoint(mouseX, mouseY)) activeKnob = rankList;
        else if (currentTab == MenuTab.QUESTS && questScroller != null && !hasPopup() && questScroller.node.containsPoint(mouseX, mouseY)) activeKnob = questScroller;
        else if (currentTab == MenuTab.CLAN && !hasPopup()) activeKnob = updateHover(mouseX, mouseY);
        else if (isShopOrInventory() && !hasPopup()) activeKnob = clanKnobAt(mouseX, mouseY);
        if (activeKnob != null) { activeKnob.beginDrag(); }
        lastDragY = mouseY;
    }

    /** Continues the active knob drag. */
    private boolean dragHeld(float mouseY) {
        if (activeKnob == null) return false;
        activeKnob.dragBy(mouseY - lastDragY);
        lastDragY = mouseY;
        return true;
    }

    /**
     * Input capture starts only after a start-up delay (defaultScale in fullscreen, otherwise 1.8
     * s) and never while a join client is pending.
     */
    @Override protected boolean shouldCapture() {
        // Test hook: open the quit prompt automatically.
        if ("quit".equals(MainGame.startGameName) && animTime > 1.2f && quitPopup == null) handleKey(Input.Keys.ESCAPE);
        return animTime > (MainGame.hasScreenshotDelay ? MainGame.screenshotDelay : 1.8f) && client == null;
    }

    /**
     * Global keys are skipped during binding capture, so Escape there cancels the capture instead.
     */
    @Override protected boolean handleKey(int keyCode) {
        if (capturingAction == null && onBackKey(keyCode)) return true;
        if (capturingAction != null) {
            if (keyCode == Input.Keys.ESCAPE) { capturingAction = null; refreshKeyLabels(); }
            else assignKey(keyCode == Input.Keys.DEL || keyCode == Input.Keys.FORWARD_DEL ? KeyBindings.NO_KEY : keyCode);
            return true;
        }
        if (keyCode == Input.Keys.F5 && currentTab == MenuTab.MULTIPLAYER) refreshTimer = 0f;
        // Escape from any other tab returns home; on the home tab it toggles the quit
        // confirmation.
        if (keyCode == Input.Keys.ESCAPE && !hasPopup() && currentTab != MenuTab.HOME) { showTab(MenuTab.HOME); return true; }
        if (keyCode == Input.Keys.ESCAPE && currentTab == MenuTab.HOME) {
            if (isTopPopup(quitPopup)) { closePopup(quitPopup, null); quitPopup = null; return true; }
            if (!hasPopup()) { quitPopup = showConfirm(Localizer2.pick("Deseja sair do jogo?", "Quit the game?"), () -> Gdx.app.exit()); return true; }
        }
        return false;
    }

    // ---Helpers---

    private static String toCategoryLabel(String slot) {
        if ("Sniper".equals(slot)) return Texts.translate("TXT_CATEGORY_SNIPER");
        if ("Assault Riffle".equals(slot)) return "RIFLE";
        return slot.toUpperCase();
    }

    /**
     * Returns the first index whose element equals val, or -1; elements must be non-null because
     * equals is called on them.
     */
    private static int indexOfString(String[] arr, String val) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(val)) return i;
        }
        return -1;
    }

    /**
     * Linear search returning the first matching index, or -1 when absent or for an empty array.
     */
    private static int indexOfInt(int[] arr, int val) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == val) return i;
        }
        return -1;
    }

    /**
     * Closes only a client still waiting on its handshake; after a successful join the field is
     * null and the Session keeps the connection.
     */
    @Override
    public void dispose() {
        if (client != null) client.close();
        if (background != null) background.dispose();
        previewModel.dispose();
        super.dispose();
    }
}
