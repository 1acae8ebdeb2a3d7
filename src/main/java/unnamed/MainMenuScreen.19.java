/*
 * Builds the main menu's shop, inventory and multiplayer lobby panels into the root2 widget tree,
 * and handles item popups, purchases and room discovery. The lobby path runs from searchRooms,
 * which fills the volatile pendingRooms either directly from LAN discovery or from a background
 * thread that converts roomEntries, to refreshRoomList, which draws whatever the rooms array
 * holds. The shop path runs from buildShop, which lays out the category buttons for the current
 * tab and hands the content area to one per-category builder. Selection fields such as
 * currentCategory, selectedItem and fallbackWeapon are reset by callbacks, and then rebuildMenu or
 * refreshTab redraws from them. openShopEntry opens a purchase popup whose buttons lead to
 * purchaseEntry, which checks the balance before calling buyItem.
 */
package unnamed;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.LanDiscovery;
import java.util.function.Consumer;

public class MainMenuScreen extends BaseScreen {

    private enum MenuTab { HOME, INVENTORY, SHOP, MULTIPLAYER, RANKING, QUESTS, CLAN, PASS }

    /**
     * Item viewer that is handed the local profile again after a slot is equipped and on every
     * onRefresh.
     */
    private final GunViewer backpack = new GunViewer();
    private final Widget root2;
    /**
     * Menu tab buttons; refreshRoomList treats index 4 as the lobby tab and writes the room count
     * into its FindMatch label.
     */
    private final Widget[] tabButtons = new Widget[6];
    private static final float[] SELECT_OFFSETS = new float[MainMenuScreen.TAB_WIDTHS.length];
    private MenuTab currentTab;
    /**
     * Rooms currently shown in the lobby; both refreshRoomList and quickPlay read from this list.
     */
    private Array<LanDiscovery.Room> rooms = new Array<>();
    /**
     * Result slot that the RoomSearch thread writes, so it is volatile so that another thread
     * reading it sees the new array.
     */
    private volatile Array<LanDiscovery.Room> pendingRooms;
    /**
     * Snapshot of the server room list that searchRooms converts; it starts empty, so converting
     * before any data arrives yields no rooms.
     */
    private volatile AccountNetwork.RoomEntry[] roomEntries = new AccountNetwork.RoomEntry[0];
    /**
     * True while a RoomSearch thread is running; searchRooms uses it to avoid starting a second
     * thread, and the thread clears it in a finally block.
     */
    private volatile boolean claiming;
    private float roomRefreshTimer;
    /**
     * Null until buildLobby runs; until then refreshRoomList only updates the tab label and
     * returns.
     */
    private Widget roomList;

    private static class Tween2 {
        Widget target;
        float startX;
        float startY;
        Consumer<Float> onChange;
    }

    private String statusText = "";
    private String cashBalance = "";
    private Widget activePanel;
    private float panelTime;

    private int currentIndex = 0;
    private boolean lanMode;
    private GridLayout listView;

    private int hoveredIndex = -1;
    private float hoverTime;
    private boolean hoverActive;
    private static final Color[] colorGreen;
    private static final float PANEL_WIDTH2 = 100.0F;
    private static final float PANEL_HEIGHT = 282.0F;

    private static final class Tween {
        Widget node;
        float x;
        float y;
        float speed = 1.5F;
    }

    private static final class LoginData {
        String itemId = "Consumer01";
        String title;
        String subtitle;
        String detail = "";
        WeaponDef item;
        boolean owned;
        String icon;
    }
    private static final ShopEntry COMMON_TIER;
    private static final String[] categoryNames;

    private static final class OfferCard {
        String title;
        String subtitle;
        String detail;
        String icon;
        WeaponDef item;
    }
    private int compareIndex;
    static final String PURPLE_HEX = "c58bff";
    private WeaponDef previewWeapon;
    static final String[] RANK_NAMES;
    static final String[] RANK_KEYS;
    static final String GOLD_HEX = "d4a017";
    private Object[] cachedRows;
    private int ammoCount;
    private Widget selectedCard;
    private WeaponDef selectedSkin;
    private boolean compareMode;

    /**
     * Cleared before joining any unlocked room, both from a room card and from quickPlay.
     */
    private String roomPassword = "";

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
            ? LanguageText.pick("Voc\u00ea tem ", "You have ") + item.getAmount()
            : (!owned ? "" : expired ? Texts.translate("TXT_FOREVER") : Texts.format("TXT_REMAIN", PlayerState.formatTimeWithStatus(timeLeft, item.itemId))));
        popupRoot.findChild("RectBG1").visible = false;
        popupRoot.findChild("ImageBG1").visible = false;
        // Adds a 429x150 image area at padding (2, 34) that holds the item icon, drawn at 240x130.
        Widget spotlight = popupRoot.addChild(new Widget(template("Image",
                new String[]{"width", "429", "height", "150", "paddingX", "2", "paddingY", "34"})));
        addIcon(spotlight, item.iconName, item.iconRegion, 240.0F, 130.0F);
        // Both lines[0] and lines[1] are read, so getDetails must return at least two entries.
        String[] lines = item.getDetails();
        addWidget("ConsumerInfo/Des", popupRoot).setChildText("Text", lines[0]).findChild("Text").forceWrap = true;
        addWidget("ConsumerInfo/Des1", popupRoot).setChildText("Text", lines[1]).findChild("Text").forceWrap = true;
        setAction(addWidget("ConsumerInfo/Close", popupRoot), () -> closePopup(panel, (Runnable) null));
        // The equip button appears only for owned entries that have a gear entry; its label is
        // chosen from the equipped state at the moment the popup opens.
        if (item.entry != null && owned) {
            boolean equipped = PlayerState.equippedGear.contains(item.entry.id);
            // The equip, save, sound and refresh steps are passed to closePopup as its callback,
            // together with this popup.
            setAction(addWidget("ConsumerInfo/Equip", popupRoot), () -> closePopup(panel, () -> {
                PlayerState.equipGear(item.entry.id);
                PlayerState.save();
                playSound("sfx_menu_weapon_equip");
                refreshTab();
            })).setChildText("Title", equipped
                ? LanguageText.pick("DESEQUIPAR", "UNEQUIP")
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
                Widget days2 = popupRoot.addChild(new Widget(template("DayTitle",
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
        if ((cash ? PlayerState.cash : PlayerState.coins) < cost) {
            showMessage(LanguageText.pick("Credito insuficiente.", "Not enough credit."));
            return;
        }
        // The id is the gear entry id if there is one, else "VIP" plus the level when level is 0
        // or more (level 2 gives "VIP2"), else itemId for armor kits, else null.
        buyItem(e.kind, e.entry != null ? e.entry.id : (e.level >= 0 ? "VIP" + e.level : (e.isArmorKit() ? e.itemId : null)), 0, cash, days);
    }

    /**
     * Opens the popup for the COMMON_TIER entry; onEnter calls this each time the screen is
     * entered.
     */
    private void showDefault() {
        openShopEntry(COMMON_TIER);
    }

    /**
     * Selects and saves the slot first, so that the viewer and the tab are refreshed from the new
     * selection.
     */
    private void equipSlot(int slot) {
        PlayerState.selectSlot(slot);
        PlayerState.save();
        backpack.setWeapon(getLocalProfile());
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
        Widget createButton = setAction(addWidget("LobbyRoom/ButtonCreate", menuBar), () -> openCreateRoom(false));
        createButton.setOffset(0.0F, 3.0F);
        // The template's own text is hidden and replaced by a bold label added below, on a green
        // background at 0.9 opacity.
        createButton.findChild("Text").visible = false;
        createButton.findChild("BG").color = Color.valueOf("15a835");
        createButton.findChild("BG").opacity = 0.9F;
        createButton.addChild(new Widget(template("Label",
                new String[]{"type", "Text", "width", "150", "height", "46", "font", "ArialBold", "textAlignX",
                "Center", "textAlignY", "Middle", "color", "ffffff"}))).text = LanguageText.pick("CRIAR SALA", "CREATE ROOM");
        setAction(addWidget("LobbyRoom/ButtonQuickPlay", menuBar), this::quickPlay).setOffset(150.0F, 3.0F).setChildText("Text", "TXT_QUICKPLAY");
        // The refresh button only sets roomRefreshTimer to zero.
        setAction(addWidget("LobbyRoom/Button", menuBar), () -> roomRefreshTimer = 0.0F).setOffset(300.0F, 3.0F)
                .setChildText("Text", LanguageText.pick("ATUALIZAR", "REFRESH"));
        Widget content = addWidget("LobbyRoom/Content", root2);
        Widget lobbyMode = addWidget("LobbyRoom/LobbyMode", content);
        lobbyMode.findChild("BGD").visible = false;
        lobbyMode.findChild("Notification").visible = false;
        lobbyMode.setChildText("Text", LanguageText.pick("Salas abertas", "Open rooms"));
        addWidget("LobbyRoom/TabLine1", content).setOffset(0.0F, 30.0F);
        roomList = addWidget("LobbyRoom/RoomList", content);
        roomList.setOffset(0.0F, 45.0F);
        // Sets the timer to zero and draws the list at once from the current rooms, so the panel
        // is not empty while waiting.
        roomRefreshTimer = 0.0F;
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
                ? rooms.size + (rooms.size == 1 ? LanguageText.pick(" sala", " room") : LanguageText.pick(" salas", " rooms"))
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
            MapDef map = MapDef.byName(room.map);
            Widget item = addWidget("LobbyRoom/Item", roomList);
            item.setOffset(index % 2 * 432.0F, index / 2 * 89.0F);
            item.findChild("IMG").region = loadRegion("Map", map.image);
            item.setChildText("Mode", room.name + "\n" + Texts.translate(MapDef.modeName(room.mode)) + " - " + Texts.translate(map.title));
            fitChild(item, "Mode", 271.0F).forceWrap = true;
            fitChild(item, "Status", 271.0F).forceWrap = true;
            item.setChildText("Status",
                    (room.state == 0 ? LanguageText.pick("Na sala", "In lobby") : LanguageText.pick("Jogando", "Playing")) + "  "
                    + Texts.translate("TXT_PLAYERS") + ": " + room.players + "/" + room.maxPlayers
                    + (room.owner == null ? "" : "  " + room.owner) + "  " + Texts.translate("TXT_PING") + " "
                    + (room.pingMs < 0L ? "-" : room.pingMs + "ms"));
            // Colours the status line when a room is full.
            if (room.players >= room.maxPlayers) {
                item.findChild("Status").color = Color.valueOf("ed1a4c");
            }
            if (!room.country.isEmpty()) {
                item.addChild(new Widget(template("Flag",
                        new String[]{"type", "Sprite", "width", "30", "height", "20", "alignX", "Right", "alignY",
                        "Top", "paddingX", "12", "paddingY", "8", "sprite", "Flag", "frame", room.country, "stretch",
                        "true"})));
            }
            if (room.locked) {
                item.addChild(new Widget(template("Lock",
                        new String[]{"type", "Sprite", "width", "16", "height", "28", "alignX", "Right", "alignY",
                        "Bottom", "paddingX", "18", "paddingY", "12", "sprite", "MenuUI", "frame", "F_SHOP_LOCK"})));
            }
            // Locked rooms go through joinLockedRoom with a null password; open rooms clear
            // roomPassword before joining.
            setAction(item, () -> {
                if (room.locked) {
                    joinLockedRoom(room.host, room.tcpPort, room.udpPort, null);
                } else {
                    roomPassword = "";
                    joinRoom(room.host, room.tcpPort, room.udpPort);
                }
            });
        }
        // With no rooms, a grey two-line message fills the list area instead.
        if (rooms.isEmpty()) {
            Widget empty = roomList.addChild(new Widget(template("Empty",
                    new String[]{"type", "Text", "width", "-1", "height", "120", "alignY", "Middle", "textAlignX",
                    "Center", "textAlignY", "Middle", "font", "Arial", "color", "9B9B9B"})));
            empty.multiline = true;
            empty.text = LanguageText.pick("Nenhuma sala aberta agora.\nCrie uma sala para os seus amigos entrarem.",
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
        if (GameServices.account != null && GameServices.account.loggedIn()) {
            GameServices.account.send(new AccountNetwork.ListRooms());
        }
        // Only one conversion thread runs at a time; a call made while one is still running sends
        // the request but converts nothing.
        if (claiming) {
            return;
        }
        claiming = true;
        AccountNetwork.RoomEntry[] entries = roomEntries;
        // The ping is read on the calling thread before the thread starts; it is -1 when there is
        // no account service.
        int ping = GameServices.account == null ? -1 : GameServices.account.serverPing();
        // Host resolution may block, so the list is built off the render thread
        Thread thread = new Thread(() -> {
            try {
                pendingRooms = toRooms(entries, ping);
            } catch (RuntimeException e) {
                // On failure the error is logged and pendingRooms keeps its old value; the finally
                // block still clears claiming.
                ErrorLog.report("busca de salas", e);
                return;
            } finally {
                claiming = false;
            }
        }, "RoomSearch");
        // As a daemon thread it does not keep the JVM running at exit.
        thread.setDaemon(true);
        thread.start();
    }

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
                room.host = GameServices.account == null ? entry.host : GameServices.account.resolveHost(entry.host);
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
            if (!AccountNetwork.roomAllows(result.get(i).clients, ClientInfo.kind())) {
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
                joinRoom(room.host, room.tcpPort, room.udpPort);
                return;
            }
        }
        openCreateRoom(false);
    }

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

    /**
     * Gives a category button title by ordinal; a non-null categoryNames entry overrides the
     * built-in names for every category after SKINS.
     */
    private static String tabTitle(int index) {
        if (ShopCategory.values()[index] == ShopCategory.INVENTORY) return LanguageText.pick("MEUS ITENS", "MY ITEMS");
        if (ShopCategory.values()[index] == ShopCategory.WEAPON) return LanguageText.pick("ARMAS", "WEAPONS");
        if (ShopCategory.values()[index] == ShopCategory.SKINS) return "SKINS";
        if (categoryNames[index] != null) return Texts.translate(categoryNames[index]);
        if (ShopCategory.values()[index] == ShopCategory.MARKET) return LanguageText.pick("MERCADO", "MARKET");
        // Only BOXES reaches this point unless its categoryNames entry is set; the count of all
        // box gifts is appended, so 3 boxes give "BOXES (3)".
        int boxes = countBoxes(-1);
        return LanguageText.pick("CAIXAS", "BOXES") + (boxes > 0 ? " (" + boxes + ")" : "");
    }

    private ShopCategory currentCategory = ShopCategory.INVENTORY;
    private int categoryIndex;
    private float categoryScroll;
    private float consumerScrollOffset;
    private GridLayout carousel;
    private GridLayout inventoryGrid;
    private GridLayout characterView;
    private WeaponDef selectedItem;
    private WeaponDef fallbackWeapon;
    private CharacterDef selectedCharacter;
    private Widget balanceLabels;
    private Widget marketLabel;
    private Widget marketPanel;
    /**
     * Starts from the character index that PlayerState holds when the screen is created.
     */
    private int selectedCharacterIndex = PlayerState.characterIndex;
    private int selectedSkinIndex = SkinRegistry.defaultSkin;

    /**
     * Shows the inventory grid for a section capped at 3, clearing item selections so that the
     * grid is shown rather than a detail view.
     */
    private void openInventory(int section) {
        currentCategory = ShopCategory.INVENTORY;
        selectedItem = null;
        fallbackWeapon = null;
        inventorySection = Math.min(section, 3);
        consumerScrollOffset = 0.0F;
        rebuildMenu();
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
    protected void onEnter() {
        showDefault();
    }

    @Override
    protected void onItemActivated(WeaponDef item) {
        showItem(item);
    }

    /**
     * Locked skins open the item popup instead of becoming the selection.
     */
    @Override
    protected void onItemSelected(WeaponDef item) {
        if (PlayerState.lockedSkins.contains(item.id)) {
            showItem(item);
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
        fallbackWeapon = null;
        refreshTab();
    }

    /**
     * Like onItemSelected, except that the skin is looked up among the player's owned items for
     * the resolved alias.
     */
    @Override
    protected void onItemRefresh(WeaponDef item) {
        selectedItem = WeaponDef.resolveAlias(item);
        selectedSkin = PlayerState.findOwned(selectedItem);
        compareMode = false;
        compareIndex = 0;
        ammoCount = Math.max(0, item.price.cheapestIndex());
        fallbackWeapon = null;
        refreshTab();
    }

    @Override
    protected void onRefresh() {
        backpack.setWeapon(getLocalProfile());
    }

    /**
     * Rebuilds the shop bar and content; the cached view references are cleared first, so that
     * views from the previous build are not reused.
     */
    private void buildShop() {
        selectedCard = null;
        carousel = null;
        inventoryGrid = null;
        characterView = null;
        Widget menuBar = addWidget("Shop/MenuBar", root2);
        Array<ShopCategory> categories = new Array<>();
        // Only the categories that map to the current menu tab get buttons, in enum order.
        for (ShopCategory category : ShopCategory.values()) {
            if (menuTabOf(category) == currentTab) {
                categories.add(category);
            }
        }
        int size = categories.size;
        float[] widths = new float[size];
        float total = 0.0F;
        GlyphLayout layout = new GlyphLayout();
        for (int i = 0; i < size; i++) {
            layout.setText(Widgets.font("ArialBold"), tabTitle(categories.get(i).ordinal()));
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
            Widget button = setAction(menuBar.addChild(new Widget(Widgets.templates.get("Shop/Button").withWidth(widths[i]))), () -> {
                this.currentCategory = category;
                cachedRows = null;
                selectedItem = null;
                fallbackWeapon = null;
                selectedCharacter = null;
                consumerScrollOffset = 0.0F;
                categoryScroll = 0.0F;
                rebuildMenu();
            });
            button.setOffset(x, 3.0F);
            button.setChildText("Text", tabTitle(category.ordinal()));
            if (scale < 1.0F) {
                // Shrinks the font by the same factor as the button.
                button.findChild("Text").fontScale *= scale;
            }
            // The current category gets a MenuSelect overlay of the same width at the same
            // position.
            if (category == currentCategory) {
                menuBar.addChild(new Widget(Widgets.templates.get("Shop/MenuSelect").withWidth(widths[i]))).setOffset(x, 3.0F);
            }
            x += widths[i] + gap;
        }
        Widget content = addWidget("Shop/Content", root2);
        // fallbackWeapon takes priority; because && binds tighter than ||, a list view is built
        // for any category other than WEAPON, SKINS and INVENTORY, or when nothing is selected,
        // and the detail view otherwise.
        if (fallbackWeapon != null) {
            buildFallbackView(content);
        } else if (currentCategory != ShopCategory.WEAPON && currentCategory != ShopCategory.SKINS
                && currentCategory != ShopCategory.INVENTORY || selectedItem == null) {
            if (currentCategory == ShopCategory.WEAPON) {
                buildWeaponList(content);
            } else if (currentCategory == ShopCategory.SKINS) {
                buildSkinList(content);
            } else if (currentCategory == ShopCategory.CHARACTER) {
                buildCharacterList(content);
            } else if (currentCategory == ShopCategory.CONSUMER) {
                buildConsumerList(content);
            } else if (currentCategory == ShopCategory.VIP) {
                buildVipList(content);
            } else if (currentCategory == ShopCategory.BOXES) {
                buildBoxList(content);
            } else if (currentCategory == ShopCategory.MARKET) {
                buildMarket(content);
            } else {
                inventoryGrid = buildInventoryGrid(content, consumerScrollOffset);
            }
        } else {
            buildItemDetail(content);
        }
    }

    private int marketFilter = -1;
    private Widget detailPopup;
    private GridLayout prizeList;
    private static final float ITEM_ROW_HEIGHT = 34.0F;
    private static final float SECTION_HEIGHT = 24.0F;
    private AccountNetwork.MarketData marketData;

    /**
     * Counts box gifts; a negative page counts all of them, and otherwise only gifts whose amount
     * equals page.
     */
    private static int countBoxes(int page) {
        int count = 0;
        for (AccountNetwork.Gift gift : PlayerState.gifts) {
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
        long remaining = PlayerState.getGiftRemaining(gift);
        return remaining < 0 ? Long.MAX_VALUE : remaining;
    }

    /**
     * Box gifts are sorted by their box's registry index first, then by the soonest expiry.
     */
    private static Array<AccountNetwork.Gift> boxGiftsSorted(int page) {
        Array<AccountNetwork.Gift> gifts = new Array<>();
        for (AccountNetwork.Gift gift : PlayerState.gifts) {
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
        for (AccountNetwork.Gift gift : PlayerState.gifts) {
            if (isBoxGift(gift) && !amounts.contains(gift.amount)) amounts.add(gift.amount);
        }
        return amounts;
    }

    /**
     * A negative remaining time means the gift never expires; otherwise the remaining time is
     * formatted with a prefix.
     */
    private static String expiryLabel(AccountNetwork.Gift gift) {
        long remaining = PlayerState.getGiftRemaining(gift);
        if (remaining < 0) return LanguageText.pick("Não vence", "Never expires");
        return LanguageText.pick("Vence em ", "Expires in ") + PlayerState.formatDuration(remaining);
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
        Widget tag = parent.addChild(new Widget(template("PrizesTag",
            new String[]{"type", "Rect", "color", "000000", "opacity", "45", "opacityHover", "70", "width", "84",
            "height", "22", "paddingX", "151", "paddingY", "4"})));
        addPrizesLabel(tag, "Text",
            LanguageText.pick("PRÊMIOS", "PRIZES"),
            0F, 0F, 84F, 22F, "ArialBold", "ffffff", "Center", 0.62F);
        setAction(tag, () -> openBoxDetail(page));
    }

}
