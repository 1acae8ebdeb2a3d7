package unnamed;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountNetwork;
import java.util.Set;

public class MainMenuScreen extends MenuScreen2 {
    // ============================ Account ============================

    private volatile String connectError;

    // ============================ State =============================
    private static final float[] workValues = new float[MainMenuScreen.presetValues.length];
    private Widget rootPanel;
    private float scrollOffset;

    private Widget buyPassButton;

    private Widget listNode;
    private Widget detailPanel;

    private Widget detailActor;

    private Widget deathsLabel;

    private Widget overlayPanel;

    private static final String[][] categories;

    // ---- Shop / weapons tab ----------------------------------------------
    private enum ShopCategory { INVENTORY, WEAPON, SKINS, CHARACTER, CONSUMER, VIP, BOXES, MARKET }

    private ShopCategory currentTab2 = ShopCategory.INVENTORY;
    private int categoryIndex;
    private float categoryScroll;
    private float consumerScrollOffset;   // vertical scroll of the right panel

    private FlickScroller carousel;              // category carousel scrolling (left panel)
    private FlickScroller charKnobB;    // weapons grid scrolling (right panel)
    private WeaponDef selectedItem;
    private WeaponDef fallbackWeapon;

    private static final class ItemInfo {
        String title;
        String subtitle;
        String subtitle2;
        String footer;
        WeaponDef item;
    }

    static final String colorPurple = "7b3fc4";
    static final String colorLilac = "c58bff";
    private int pendingSlot;

    private boolean allSkins = true;

    private WeaponDef filterSkin;

    private static final String[] skinNames;

    /** Series keys kept out of the shop listing. */
    static final String[] ICON_NAMES;
    /** Gift items of the pass tracks, kept out of the shop listing. */
    private static final Set<String> giftItems;

    /** Exclusive skin series: rentable, but only sold for cash. */
    static final String[] rentedOnce;

    static final String colorGold = "d4a017";

    private Object[] cachedItems;

    /** Selected entry of the price list */
    private int ammoCount;

    private Widget emptyPanel;

    /** Skin being viewed on the weapon panel (null = show the bare weapon) */
    private WeaponDef selectedSkin;

    private boolean compareMode;

    private Widget[][] keyButtons;

    private unnamed.graphics.IconAtlas atlas;


    private static final int[] columnCounts;

    private int dragIndex;
    private float dragX;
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
        if (special.notEmpty()) order.put("\u0001special", special);
        Array<String> sorted = new Array<>();
        for (String s : skinNames) if (order.containsKey(s) && !s.equals("\u0001special") && !s.equals("SANTA")) sorted.add(s);
        for (String s : order.keySet()) if (!sorted.contains(s, false) && !s.equals("\u0001special") && !s.equals("SANTA")) sorted.add(s);
        if (order.containsKey("\u0001special")) sorted.add("\u0001special");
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
        if (key.equals("\u0001special")) return Lang.pick("EDI\u00c7\u00d5ES ESPECIAIS", "SPECIAL EDITIONS");
        if (key.equals("SANTA")) return Lang.pick("NATAL", "CHRISTMAS");
        return key;
    }

    /** Whether the player owns the base weapon or has the item itself. */
    private static boolean isOwnedOrStored(WeaponDef w) {
        return PlayerState.ownedItems.contains(WeaponDef.resolveAlias(w).name) || PlayerState.findOwned(w.name);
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
        fallbackWeapon = null;
        categoryScroll = 0f;
        consumerScrollOffset = selectedItem == null ? (Float) state[4] : 0f;
        toggleTab();
        return true;
    }

    /** Opens the skin list of the item's base weapon. */
    private void openSkinList(WeaponDef item) {
        saveState();
        currentTab2 = ShopCategory.SKINS;
        filterSkin = WeaponDef.resolveAlias(item);
        selectedItem = null;
        selectedSkin = null;
        fallbackWeapon = null;
        consumerScrollOffset = 0f;
        categoryScroll = 0f;
        toggleTab();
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
        fallbackWeapon = null;
        ammoCount = Math.max(0, base.price.cheapestIndex());
        consumerScrollOffset = 0f;
        categoryScroll = 0f;
        toggleTab();
    }

    /** Note explaining that trying a skin only changes the appearance, stats come from the base weapon. */
    private void addSkinNote(Widget panel, WeaponDef base, WeaponDef skin) {
        Widget note = panel.addChild(new Widget(addWidget("SkinNote", "width", "222", "height", "96", "alignX", "Left", "alignY", "Bottom", "paddingY", "16")));
        note.addChild(new Widget(addWidget("BG", "type", "Rect", "color", colorPurple, "opacity", "35", "width", "222", "height", "96")));
        note.addChild(new Widget(addWidget("Bar", "type", "Rect", "color", colorPurple, "width", "5", "height", "96")));
        addTextNode(note, "Head", skin == null ? Lang.pick("ARMA NORMAL (sem skin)", "STANDARD WEAPON (no skin)") : "SKIN  " + categoryLabel(categoryOf(skin)),
            14f, 6f, 200f, 24f, colorLilac, "Left", 0.8f).forceWrap = true;
        Widget text = note.addChild(new Widget(addWidget("Text", "type", "Text", "font", "Myriad", "color",
            "ffffff", "width", "200", "height", "60", "paddingX", "14", "paddingY", "32", "textAlignX", "Left", "textAlignY", "Top")));
        text.text = skin == null
            ? Lang.pick("Veja como a " + base.name + " fica sem skin. Comprar ou alugar a arma: aba ARMAS.",
                "See the " + base.name + " without a skin. Buy or rent the weapon: WEAPONS tab.")
            : isExclusive(skin)
                ? Lang.pick("Exclusiva: s\u00f3 na loja e s\u00f3 com cash. S\u00f3 muda a apar\u00eancia; os n\u00fameros s\u00e3o os da sua "
                    + base.name + ".",
                    "Exclusive: shop only, cash only. Only changes the looks; the numbers are those of your " + base.name + ".")
                : Lang.pick("S\u00f3 muda a apar\u00eancia. Dano, alcance, precis\u00e3o e estrelas s\u00e3o os da sua "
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
        return "\u0001special";
    }

    /**
     * Skin themes: theme carousel on the left, skins of the selected theme in a grid on the right.
     */
    private void buildShop(Widget panel) {
        refreshGiftItems();
        Array<Object[]> cats = groupedCategories();
        pendingSlot = cats.size == 0 ? 0 : MathUtils.clamp(pendingSlot, 0, cats.size - 1);
        // Back button when opened from another page
        if (cachedItems != null) addChildWidget(addWidget("ShopWeaponUpgradeInfo/Back", panel), this::restoreState)
            .setChildText("Text", Texts.translate("TXT_BACK"));
        else addWidget("ShopWeapon/CategoryTitle", panel)
            .setChildText("Text", Lang.pick("TEMAS DE SKIN", "SKIN THEMES"));

        // Theme list
        Widget categoryRoot = addWidget("ShopWeapon/Category", panel);
        carousel = new FlickScroller(categoryRoot, categoryScroll);

        // "Only my weapons" filter, or the single weapon filter
        Widget filterBox = addChildWidget(categoryRoot.addChild(new Widget(addWidget("Filter", "width", "300", "height", "40"))), () -> {
            if (filterSkin != null) filterSkin = null;
            else allSkins = !allSkins;
            consumerScrollOffset = 0f;
            refreshTab();
        });
        carousel.addChild(filterBox, 0f, 0f, 40f);
        filterBox.addChild(new Widget(addWidget("BG", "type", "Rect", "color", "000000", "opacity", "55", "width", "300", "height", "40", "opacityHover", "70")));
        boolean mine = filterSkin != null || allSkins;
        filterBox.addChild(new Widget(addWidget("Box", "type", "Rect", "color", "ffffff", "opacity", "80", "width", "18", "height", "18", "paddingX", "14", "paddingY", "11")));
        filterBox.addChild(new Widget(addWidget("Check", "type", "Rect", "color", mine ? colorPurple : "000000", "width", "14", "height", "14", "paddingX", "16", "paddingY", "13")));
        addTextNode(filterBox, "Text", filterSkin != null
                ? Lang.pick("S\u00f3 a " + filterSkin.name + "  (tocar = todas)", "Only " + filterSkin.name + "  (tap = all)")
                : Lang.pick("S\u00f3 das minhas armas", "Only my weapons"), 42f, 0f, 250f, 40f, "ffffff", "Left", 0.75f).forceWrap = true;
        for (int i = 0; i < cats.size; i++) {
            int slot = i;
            Array<WeaponDef> items = (Array<WeaponDef>) cats.get(i)[1];
            int mineCount = 0;
            for (WeaponDef w : items) if (!allSkins || isOwnedOrStored(w)) mineCount++;
            Widget row = addChildWidget(addWidget("ShopWeapon/CategoryItem", categoryRoot), () -> {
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
            if (active) row.addChild(new Widget(addWidget("Sel", "type", "Rect", "color", colorPurple, "width", "5", "height", "65")));
            // Icon of the theme: its AK47 skin when there is one, else the first skin
            WeaponDef repr = items.first();
            for (WeaponDef w : items) {
                if ("AK47".equals(WeaponDef.resolveAlias(w).name)) repr = w;
            }
            addItemIcon(row.addChild(new Widget(addWidget("Icon", "width", "150", "height", "65"))), repr, 120f, 44f);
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
        charKnobB = new FlickScroller(area, consumerScrollOffset);   // scroll vertical da grade
        if (shownWeapons.isEmpty()) {
            Widget hint = area.addChild(new Widget(addWidget("Empty", "type", "Text", "font", "Myriad", "color",
                "cecece", "width", "440", "height", "120", "alignX", "Center", "paddingY", "60", "textAlignX", "Center", "textAlignY", "Middle")));
            hint.text = Lang.pick("Nenhuma skin deste tema para as suas armas.\nToque em \"S\u00f3 das minhas armas\" para ver todas.",
                "No skin of this theme for your weapons.\nTap \"Only my weapons\" to see them all.");
            hint.fitToBox = true;
            hint.fontScale = 0.9f;
        }
        // 2-column grid of skins from the selected theme
        for (int i = 0; i < shownWeapons.size; i++) {
            WeaponDef skin = shownWeapons.get(i);
            WeaponDef base = WeaponDef.resolveAlias(skin);
            Widget card = addChildWidget(addWidget("ShopWeapon/WeaponItem", area), () -> {
                selectedItem = base;
                selectedSkin = skin;   // preview opens trying this skin
                ammoCount = 0;
                refreshTab();
            });
            charKnobB.addChild(card, (i % 2) * 248f, (i / 2) * 168f, 165f);
            // Base WeaponItem is an event card: show only this skin's purple header and name
            for (String unused : new String[]{"BGTopGreen", "BGTopRed", "BGTopGrey", "TitleEvent",
                    "IconLock", "LockText", "Value1", "Value2", "Value3", "IconValue1", "IconValue2", "Event", "Expired", "PriceOld"}) {
                if (card.findChild(unused) != null) card.findChild(unused).visible = false;
            }
            card.findChild("BGTop").color = Color.valueOf(colorPurple);
            card.setChildText("Title", skin.name);
            card.findChild("Title").forceWrap = true;
            // Tag: SKIN or EXCLUSIVE, and the base weapon the skin is for
            boolean has = PlayerState.ownedItems.contains(base.name);
            boolean exclusive = isExclusive(skin);
            float tagW = exclusive ? 74f : 44f;
            Widget tag = card.addChild(new Widget(addWidget("Tag", "width", String.valueOf(tagW), "height", "18", "paddingX", "8", "paddingY", "36")));
            tag.addChild(new Widget(addWidget("BG", "type", "Rect", "color", exclusive ? "d4a017" : colorPurple, "width", String.valueOf(tagW), "height", "18")));
            addTextNode(tag, "Text", exclusive ? "EXCLUSIVE" : "SKIN", 0f, 0f, tagW, 18f, "ffffff", "Center", 0.6f).forceWrap = true;
            addTextNode(card, "For", has ? Lang.pick("para ", "for ") + base.name : Lang.pick("precisa da ", "needs the ") + base.name, tagW + 14f, 35f, 190f - tagW, 20f, has ? "cecece" : "f7c600", "Left", 0.62f).forceWrap = true;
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
        if (PlayerState.ownedItems.contains(skin.name)) {
            return PlayerState.findOwned(base) == skin
                ? new String[]{Lang.pick("EM USO", "IN USE"), "41ec1a"}
                : new String[]{Lang.pick("TENHO", "OWNED"), "41ec1a"};
        }
        if (PlayerState.lockedSkins.contains(skin.name)) return new String[]{Lang.pick("GUARDADA", "STORED"), "f7c600"};
        if (skin.price.isEmpty() || !skin.shopVisible) return new String[]{Lang.pick("S\u00d3 EM EVENTO", "EVENTS ONLY"), "9B9B9B"};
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
            addChildWidget(addWidget("ShopWeaponInfo/SwitchLeft", sw), () -> { ammoCount = (ammoCount + prices.size() - 1) % prices.size(); refreshTab(); });
            addChildWidget(addWidget("ShopWeaponInfo/SwitchRight", sw), () -> { ammoCount = (ammoCount + 1) % prices.size(); refreshTab(); });
        }
        if (coins > 0) {
            addChildWidget(addWidget(buyCoinsToken, panel), () -> buy.accept(days, false))
                    .setChildText("Text", formatCoins(coins)).offsetY = -buttonY;
        }
        if (cash > 0) {
            addChildWidget(addWidget(buyCashToken, panel), () -> buy.accept(days, true))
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
        emptyPanel = panel.addChild(new Widget(addWidget("Weapon3D", "width", String.valueOf(w), "height",
            "116", "paddingY", "62")));
        WeaponPreview.getInstance().setWeapon(item);
        Widget hint = panel.addChild(new Widget(addWidget("DragHint", "type", "Text", "font", "Myriad", "color",
            "9B9B9B", "width", String.valueOf(w), "height", "14", "paddingY", "60", "textAlignX", "Right", "textAlignY", "Middle")));
        hint.text = Lang.pick("arraste para girar", "drag to rotate");
        hint.fontScale = 0.65f;
    }
}
