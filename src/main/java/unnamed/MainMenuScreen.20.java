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
package unnamed;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.bravobex.game.net.AccountNetwork;
import java.util.Arrays;
import java.util.Locale;

public class MainMenuScreen extends MenuScreen2 {

    private enum MenuTab { HOME, INVENTORY, SHOP, MULTIPLAYER, RANKING, QUESTS, CLAN, PASS }

    private final MenuState menuState = new MenuState();
    private final Widget screenRoot;

    private static final int ROW_COUNT = 4;

    private static final float[] SELECT_OFFSETS = new float[TAB_WIDTHS.length];
    /**
     * Running clock that buildConsumerPage2 compares with lastMarketRequest to decide whether the
     * market data is older than REFRESH_DELAY.
     */
    private float animTime;

    private Widget rootPanel;
    private float scrollOffset;

    private static final int DEFAULT_VIEW = 1;

    private static final float killsLimit = 282f, winsMidLimit = 128f;
    private static final float panelWidth = 578, panelHeight = 272;
    private static final Color highlightColor, COLOR_HIGHLIGHT;

    private static final class Tween {
        Widget node; float x, y, speed = 1.5f;
    }

    /** All the text/icon bits a prize row needs. */
    private static final class LoginData {
        /**
         * detail defaults to an empty string, so prize rows can print it without a null check;
         * subtitle has no default, and the prize row tests it for null before upper-casing it.
         */
        String itemId = "Consumer01", title, subtitle, detail = "";
        WeaponDef item; boolean owned; String icon;
    }

    // Shop categories.
    private enum ShopCategory { INVENTORY, WEAPON, SKINS, CHARACTER, CONSUMER, VIP, BOXES, MARKET }
    /**
     * Selected shop category; openMarket switches it to MARKET before rebuilding the menu.
     */
    private ShopCategory currentTab2 = ShopCategory.INVENTORY;
    /**
     * Starting scroll of the box-kind carousel; it is passed into a new FlickScroller on every
     * rebuild and reset by openMarket.
     */
    private float categoryScroll;
    /**
     * Starting scroll of the box card grid; it is reset to 0 whenever a new kind filter is tapped,
     * so the filtered list opens at its top.
     */
    private float consumerScrollOffset;
    /**
     * Both scrollers are recreated on each page build from the stored scroll offsets.
     */
    private FlickScroller carousel, charKnobB;
    private WeaponDef selectedItem, fallbackWeapon;

    /** Box List tab filter: the selected box kind id, or -1 for all boxes. */
    private int marketFilter = -1;
    /**
     * Non-null only while the box detail popup is open; closeBoxDetail uses it as its guard.
     */
    private Widget detailPopup;
    /**
     * Scroller of the open popup's prize list; updateMarket advances it only while it is non-null.
     */
    private FlickScroller prizeList;
    /**
     * Null until the first market answer arrives; buildConsumerPage2 sends a query whenever it is
     * still null.
     */
    private AccountNetwork.MarketData marketData;

    /** Last price value parsed from the price input; the summary is repainted
     *  only when it changes. */
    private int previousFilter=-1;
    static final String ACCENT_COLOR = "d4a017";

    private void buildConsumerPage2(Widget parent) {
        // Refreshes when there is no data yet or the last query is more than REFRESH_DELAY old.
        // lastMarketRequest only moves when a query is actually sent, so a player who is not
        // logged in is retried on every rebuild.
        if (marketData == null || animTime - lastMarketRequest > REFRESH_DELAY) requestMarketData();
        IntArray boxIds = boxAmounts();
        // Falls back to all boxes when the filtered kind is no longer among the listed ids, so the
        // page never stays on a kind that has vanished from the carousel.
        if (marketFilter >= 0 && !boxIds.contains(marketFilter)) marketFilter = -1;
        findWidget("ShopConsumer/CategoryTitle", parent).setChildText("Text", LanguageText.pick("TIPOS DE CAIXA", "BOX TYPES"));
        Widget category = findWidget("ShopConsumer/Category", parent);
        carousel = new FlickScroller(category, categoryScroll);
        // Row -1 is the "all boxes" entry with boxId -1, and it is placed first. Each entry sits
        // 70 apart, so row 0 lands at y 70 and row 2 at y 210.
        for (int row=-1; row<boxIds.size; row++) {
            final int boxId=row<0?-1:boxIds.get(row);
            final int count=countBoxes(boxId);
            // A tap stores the kind, resets the card grid to its top and rebuilds the tab, so the
            // selection shows on the next build.
            Widget item=setAction(findWidget("ShopConsumer/CategoryItem", category), () -> { marketFilter=boxId; consumerScrollOffset=0; refreshTab(); });
            carousel.addChild(item, 0, (row+1)*70, 65);
            item.setChildText("Text", (boxId<0 ? LanguageText.pick("TODAS", "ALL") : ItemNames.getBoxName(boxId))+" ("+count+")");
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

        Widget content = findWidget("ShopConsumer/Consumer", findWidget("Shop/RightContent", parent));
        // Only gifts of the filtered kind are listed, or all boxes when marketFilter is -1.
        Array<AccountNetwork.Gift> gifts = boxGiftsSorted(marketFilter);
        charKnobB=new FlickScroller(content, consumerScrollOffset);
        for (int i=0; i<gifts.size; i++) {
            final AccountNetwork.Gift gift = gifts.get(i);
            final int kind = gift.amount;
            Widget box = createBoxItem(content, kind);
            // Two columns 248 apart and rows 170 apart: card i=3 goes to column 1 (x 248) and row
            // 1 (y 170).
            charKnobB.addChild(box, (i%2)*248, (i/2)*170, 165);
            // The art is the first child that createBoxItem placed in "Img". When the frame is
            // empty, the frame itself is handed to openGift instead.
            final Widget artFrame = box.findChild("Img"), art = artFrame.children.isEmpty() ? null : artFrame.children.first();
            setAction(artFrame, () -> openBoxDetail(kind));
            // Expiry label, in red when less than a day is left.
            final Widget info = box.findChild("ConsumerInfo");
            info.text = expiryLabel(gift);
            long remaining = PlayerState.getGiftRemaining(gift);
            // Remaining time is in milliseconds; 86400000 is one day. Negative values are
            // excluded, so only a known, short remaining time turns the label red.
            if (remaining>=0 && remaining<86400000L) info.color = Color.valueOf("ff5a5a");
            // When canAfford holds, Open and Sell share the row at 108 wide each. Otherwise a
            // single Open button takes the full 224 width.
            if (canAfford(kind)) {
                addButton(box, "Open", "F_BUTTON_ORANGE", LanguageText.pick("ABRIR", "OPEN"), 8, 132, 108, 26, () -> openGift(gift, art != null ? art : artFrame));
                addButton(box, "Sell", "F_BUTTON_GREEN", LanguageText.pick("VENDER", "SELL"), 124, 132, 108, 26, () -> openSellDialog(gift));
            } else addButton(box, "Open", "F_BUTTON_ORANGE", LanguageText.pick("ABRIR", "OPEN"), 8, 132, 224, 26, () -> openGift(gift, art != null ? art : artFrame));
        }
        // Empty state: the text names the filtered kind, or gives general advice when no filter is
        // set.
        if (gifts.size == 0) {
            String label = marketFilter < 0 ? null : ItemNames.getBoxName(marketFilter);
            Widget empty = content.addChild(new Widget(makeDescriptor("Empty", new String[]{"type", "Text", "font", "Arial", "color", "ffffff", "width", "470", "height", "90", "paddingX", "10", "paddingY", "60", "textAlignX", "Center", "textAlignY", "Middle"})));
            empty.fitToBox=true;
            empty.text = label == null ? LanguageText.pick("Você não tem caixas.\nGanhe no fim das partidas online ou compre no MERCADO.", "You have no boxes.\nWin them at the end of online matches or buy them in the MARKET.") : LanguageText.pick("Você não tem "+label+".", "You have no "+label+".");
            // With a kind filter, a prize-list button is added and the Market button moves right
            // to x 260. Without one, the Market button alone sits at x 175.
            if (marketFilter >= 0) { int kind=marketFilter; addButton(content, "Prizes", "F_BUTTON_QUEST", LanguageText.pick("VER PRÊMIOS", "SEE PRIZES"), 90, 165, 140, 40, () -> openBoxDetail(kind)); }
            addButton(content, "Market", "F_BUTTON_GREEN", LanguageText.pick("IR AO MERCADO", "GO TO MARKET"), marketFilter >= 0 ? 260 : 175, 165, 140, 40, () -> openMarket(MARKET_BUY));
        }
    }

    /** One Box List card: the kind's colour, name, prize tag and art. */
    private Widget createBoxItem(Widget parent, int kind) {
        Widget template = findWidget("ShopConsumer/SpinBoxItem", parent);
        Widget item = template;
        // Hide the template's own stripes and tint the top bar in the kind's colour.
        for (String id : new String[]{"BGTopGreen", "BGTopRed", "TitleEvent", "Value1", "Value3", "Des", "IconValue1", "IconValue2", "IconValue3", "IconValue4"}) item.findChild(id).visible = false;
        item.findChild("BGTop").color = Color.valueOf(BoxRegistry.getBoxColor(kind));
        item.findChild("Title").visible = false;
        addText(item, "Name", ItemNames.getBoxName(kind), 10, 0, 138, 30, "Arial", "ffffff", "Left", 0.85f).forceWrap = true;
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
        detail.setChildText("Title", ItemNames.getBoxName(kind));
        int owned = countBoxes(kind);
        // The owned count is shown only outside offer mode and only when the player has at least
        // one of these boxes.
        detail.setChildText("ItemInfo", owned > 0 && !offer ? LanguageText.pick("Você tem ", "You have ")+owned : "");
        for (String id : new String[]{"RectBG1", "ImageBG1", "RectBG2", "ImageBG2"}) detail.findChild(id).visible = false;
        Widget head = detail.addChild(new Widget(makeDescriptor("Head", new String[]{"type", "Rect", "color", "000000", "width", "429", "height", "96", "paddingX", "2", "paddingY", "34"})));
        addIcon(head.addChild(new Widget(makeDescriptor("Img", new String[]{"width", "200", "height", "96", "paddingX", "10"}))),
                BoxRegistry.getBoxSprite(kind), BoxRegistry.getBoxFrame(kind), 180, 86);

        // findBox may return null; prizeCount 0 then leads to the "list hasn't arrived"
        // placeholder instead of rows.
        final int prizeCount = box == null ? 0 : box.prizes.size;
        if (offer) {
            detail.setChildText("Title", LanguageText.pick("OFERTA: ", "OFFER: ")+ItemNames.getBoxName(kind));
            addText(head, "Seller", listing.mine ? LanguageText.pick("SUA OFERTA", "YOUR OFFER") : LanguageText.pick("Vendido por ", "Sold by ")+listing.seller, 215, 4, 205, 24, "ArialBold", listing.mine ?"ff9000" : "ffffff", "Left", 0.75f).forceWrap = true;
            addText(head, "Age", LanguageText.pick("à venda há ", "on sale for ")+PlayerState.formatDuration(listing.age*1000L), 215, 26, 205, 20, "Arial", "9B9B9B", "Left", 0.62f).forceWrap=true;
            addIcon(head.addChild(new Widget(makeDescriptor("Coin", new String[]{"width", "26", "height", "26", "paddingX", "215", "paddingY", "60"}))), "MenuUI", currencyIcon(), 24, 24);
            addText(head, "Price", formatCoins(listing.price), 244, 56, 80, 34, "ArialBold", "ffffff", "Left", 0.9f).forceWrap=true;
            // The popup is closed before the confirm dialog opens, so the two never stack. The
            // player's own listing offers Cancel; any other listing offers Buy.
            if (listing.mine) addButton(head, "Cancel", "F_BUTTON_RED", LanguageText.pick("CANCELAR", "CANCEL"), 326, 56, 98, 34, () -> { closeBoxDetail(); confirmCancel(listing); });
            else addButton(head, "Buy", "F_BUTTON_GREEN", LanguageText.pick("COMPRAR", "BUY"), 326, 56, 98, 34, () -> { closeBoxDetail(); confirmBuy(listing); });
        } else {
            addText(head, "Kinds", prizeCount == 0 ? "" : LanguageText.pick("Pode sair um destes:", "Contains one of these:"), 215, 8, 205, 26, "ArialBold", "ff9000", "Left", 0.8f);
            // The gift list is looked up again at tap time, so Open uses the current inventory,
            // and does nothing if it has emptied meanwhile.
            if (owned > 0) addButton(head, "Open", "F_BUTTON_ORANGE", LanguageText.pick("ABRIR", "OPEN"), 215, 48, 100, 34, () -> { Array<AccountNetwork.Gift> mine = boxGiftsSorted(kind); closeBoxDetail(); if (mine.notEmpty()) openGift(mine.first(), (Widget) null); });
            if (marketData != null && marketData.enabled && BoxRegistry.isTradable(kind)) {
                // Box listings use kind 0 with the box id as the item text. st[0] is the number of
                // other players' offers and st[1] their lowest price.
                int[] st = marketOfferStats(0, String.valueOf(kind));
                // When an Open button is already in the row, Market shifts to x 320 and narrows to
                // 100.
                addButton(head, "Market", "F_BUTTON_GREEN", st[0] > 0 ? LanguageText.pick("MERCADO ", "MARKET ")+formatCoins(st[1]) : LanguageText.pick("MERCADO", "MARKET"), owned > 0 ? 320 : 215, 48, owned > 0 ? 100 : 140, 34, () -> { closeBoxDetail(); openMarket(MARKET_BUY); });
            }
        }
        // Prize list: every drop this box can roll, grouped by rarity when the
        // prizes carry one: a tinted band per group with the summed %, followed
        // by its rows. Prizes without a rarity keep the plain sort by chance.
        Widget list = detail.addChild(new Widget(makeDescriptor("Prizes", new String[]{"width", "410", "height", "232", "paddingX", "10", "paddingY", "136"})));
        // Scrollable: a box can hold any number of prizes.
        prizeList = new FlickScroller(list, 0);
        if (prizeCount == 0) {
            addText(list, "None", LanguageText.pick("A lista de prêmios desta caixa ainda não chegou do servidor.", "This box's prize list hasn't arrived from the server yet."), 0, 80, 410, 30, "Arial", "cecece", "Center", 0.8f);
        } else {
            // Sorting indices rather than prizes keeps box.prizes and box.chances aligned by
            // position. The order is rarity ascending, then chance descending: rarities {2,0,2}
            // with chances {5,40,10} give indices 1, 2, 0.
            Integer[] picks = new Integer[prizeCount];
            for (int k=0; k<prizeCount; k++) picks[k] = k;
            Arrays.sort(picks, (a, b) -> {
                int byRarity = Integer.compare(box.prizes.get(a).rarity, box.prizes.get(b).rarity);
                return byRarity != 0 ? byRarity : Float.compare(box.chances.get(b), box.chances.get(a));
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
                    for (int a=0; a<prizeCount; a++) if (box.prizes.get(a).rarity == gift.rarity) groupPct += box.chances.get(a);
                    String groupColor = BoxRegistry.getRarityColor(gift.rarity);
                    Widget band = list.addChild(new Widget(makeDescriptor("Rarity"+gift.rarity, new String[]{"width", "410", "height", String.valueOf(24f)})));
                    prizeList.addChild(band, 0, y, 24f);
                    band.addChild(new Widget(makeDescriptor("BG", new String[]{"type", "Rect", "color", groupColor, "opacity", "35", "width", "410", "height", String.valueOf(24f)})));
                    addText(band, "Name", BoxRegistry.getRarityName(gift.rarity), 8, 0, 250, 24, "ArialBold", groupColor, "Left", 0.7f);
                    addText(band, "Chance", formatChance(groupPct), 300, 0, 104, 24, "ArialBold", "ffffff", "Right", 0.7f);
                    y += 26;
                    lastRarity = gift.rarity;
                }
                Widget row = list.addChild(new Widget(makeDescriptor("Row"+n, new String[]{"width", "410", "height", String.valueOf(32f)})));
                prizeList.addChild(row, 0, y, 32f);
                y += 34;
                // Faint alternating stripes make each prize a clear little row.
                row.addChild(new Widget(makeDescriptor("BG", new String[]{"type", "Rect", "color", "000000", "opacity", n%2==0 ? "45" : "25", "width", "410", "height", String.valueOf(32f)})));
                float pct = box.chances.get(src);
                // A prize's own rarity colour wins; without a rarity, the colour comes from its
                // chance through rarityColor.
                String rarity = gift.rarity > 0 ? BoxRegistry.getRarityColor(gift.rarity) : rarityColor(pct);
                row.addChild(new Widget(makeDescriptor("Stripe", new String[]{"type", "Rect", "color", rarity, "width", "4", "height", String.valueOf(32f)})));
                // Kind -1 is a surprise prize: it shows "?" and a fixed name instead of an item
                // slot.
                if (gift.kind == -1) {
                    // A surprise prize: shown as "?" instead of a real item.
                    addText(row, "Icon", "?", 4, 0, 64, 32, "ArialBold", rarity, "Center", 1f);
                    addText(row, "Name", LanguageText.pick("ITEM RARO ESPECIAL", "RARE SPECIAL ITEM"), 74, 0, 200, 32, "ArialBold", rarity, "Left", 0.72f).forceWrap = true;
                    addText(row, "Value", LanguageText.pick("surpresa", "surprise"), 276, 0, 62, 32, "Arial", "cecece", "Center", 0.7f).forceWrap = true;
                } else {
                    LoginData info = describeGift(gift);
                    Widget iconSlot = row.addChild(new Widget(makeDescriptor("Icon", new String[]{"width", "64", "height", String.valueOf(32f), "paddingX", "6"})));
                    buildItemSlot(iconSlot, info.item, info.itemId, info.title, info.owned ? 28 : 60, 28);
                    addText(row, "Name", info.subtitle == null ? "" : info.subtitle.toUpperCase(), 74, 0, 200, 32, "Arial", "ffffff", "Left", 0.72f).forceWrap = true;
                    addText(row, "Value", info.detail, 276, 0, 62, 32, "Arial", "41ec1a", "Center", 0.7f).forceWrap = true;
                }
                // The chance shown is the prize's own entry, found by its source index src, not by
                // the sorted position n.
                addText(row, "Chance", formatChance(pct), 340, 0, 64, 32, "ArialBold", rarity, "Right", 0.75f);
            }
        }
        addText(detail, "Note", LanguageText.pick("Item permanente que você já tem não sai: vem outro prêmio no lugar.", "Permanent items you already own won't drop: you get another prize instead."), 10, 372, 410, 26, "Arial", "9B9B9B", "Center", 0.62f);
        // The popup's close button goes through closeBoxDetail, so detailPopup and prizeList are
        // cleared as well.
        setAction(findWidget("ConsumerInfo/Close", detail), this::closeBoxDetail);
    }

    /** Closes the detail popup, if one is open. */
    private void closeBoxDetail() {
        if (detailPopup == null) return;
        Widget popup=detailPopup;
        // Both fields are cleared before closing, so a repeated call returns at the guard and
        // updateMarket stops advancing the old scroller.
        detailPopup=null;
        prizeList=null;
        closePopup(popup, (Runnable) null);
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
        return LanguageText.pick(n.replace('.', ','), n) + "%";
    }

    /** Colour from a drop chance: white, cyan, purple, then gold for the
     *  rarest odds. */
    private static String rarityColor(float pct) { return pct >= 10 ? "ffffff" : pct >= 3 ? "39d1e8" : pct >= 1 ? "c86bff" : "ff9000"; }

    // ===== Market =============================================================

    private float lastMarketRequest = -999f;
    /** Seconds waited for a server answer, or -1 when nothing is pending. */
    private float requestTimer = -1f;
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
    private int marketPage = 0;
    /** Listing kind shown in the market, or -1 for all. */
    private int marketKindFilter = -1;
    private static final int[] PRICE_PRESETS;
    private static final float MARKET_ICON_SIZE = 64f;
    /**
     * updateMarket repaints the sell summary only while both sellPanel and priceInput are set.
     */
    private Widget marketPanel;
    private Widget sellPanel;
    private InputBox priceInput;

    private void requestMarketData() {
        if (GameServices.account != null && GameServices.account.loggedIn()) {
            // The request time is stored before sending, so page rebuilds within REFRESH_DELAY do
            // not send another query.
            lastMarketRequest = animTime;
            GameServices.account.send(new AccountNetwork.MarketQuery());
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
        fallbackWeapon = null;
        consumerScrollOffset = 0;
        categoryScroll = 0;
        rebuildMenu();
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
            info.name = ItemNames.getBoxName(boxId);
            info.sprite = BoxRegistry.getBoxSprite(boxId);
            info.frame = BoxRegistry.getBoxFrame(boxId);
            info.typeLabel = LanguageText.pick("Caixa", "Box");
        } else if (kind == 1) {
            info.weapon = WeaponDef.find(item);
            // An unknown weapon id falls back to the raw item text as its name.
            info.name = info.weapon == null ? String.valueOf(item) : weaponName(info.weapon);
            info.typeLabel = WeaponDef.isSkin(info.weapon) ? "Skin" : LanguageText.pick("Arma", "Weapon");
        } else {
            info.name = String.valueOf(item);
            info.typeLabel = LanguageText.pick("Outro", "Other");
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
        return formatCoins(price) + (usesCash() ? LanguageText.pick(" de dinheiro", " cash") : LanguageText.pick(" moedas", " coins"));
    }

    private String currencyIcon() {
        return usesCash() ? "F_CASH" : "F_COIN";
    }

    private int playerBalance() {
        return usesCash() ? PlayerState.cash : PlayerState.coins;
    }

    /** Sends a request to the server and shows a waiting message, or asks the
     *  player to log in first. */
    private void sendRequest(Object request) {
        // Starting requestTimer at 0 arms the timeout in updateMarket. A player who is not logged
        // in gets the login prompt and no request is sent.
        if (GameServices.account != null && GameServices.account.loggedIn()) {
            showLoading(LanguageText.pick("Aguarde...", "Please wait..."));
            requestTimer = 0;
            GameServices.account.send(request);
            return;
        }
        promptLogin();
    }

    private void updateMarket(float delta) {
        // Give up on a request after 10 seconds without an answer.
        if (requestTimer >= 0 && (requestTimer += delta) > 10) {
            requestTimer = -1;
            hideLoading();
            showMessage(LanguageText.pick("O servidor n\u00e3o respondeu. Tente de novo.", "The server did not answer. Try again."));
        }
        if (priceInput != null && sellPanel != null) {
            // The input is parsed every frame, but the summary is rebuilt only when the parsed
            // value differs from previousFilter.
            int price = parsePrice(priceInput.getText());
            if (price != previousFilter) {
                previousFilter = price;
                updateSellSummary(price);
            }
        }
        // The prize list scrolls only while the detail popup is open, because closeBoxDetail nulls
        // it.
        if (prizeList != null) prizeList.update(delta);
    }
}
