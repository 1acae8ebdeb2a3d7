/*
 * Builds and drives the market tab of the shop screen, and reacts to market events that the
 * account network delivers. buildMarket lays out three sub-tabs (buy, my listings, history), a
 * balance and fee block, and a row of kind-filter chips, then fills a scrolling list from the
 * cached marketData. onMarketEvent stores fresh data, reports the outcome of list, buy and cancel
 * requests, and rebuilds the tab through refreshTab or toggleTab. The confirm dialogs send
 * MarketBuy or MarketCancel requests, and their replies come back through onMarketEvent, which
 * closes the loop. The fields marketFilter2, boxFilter and consumerScrollOffset decide what the
 * next rebuild shows.
 */
package unnamed;
import com.badlogic.gdx.graphics.Color;
import com.bravobex.game.net.AccountNetwork;

public class MainMenuScreen extends BaseScreen {

    private final UiNode root2;

    private UiNode content;

    private static final float[] SELECT_OFFSETS = new float[TAB_WIDTHS.length];
    private float animTime;

    private UiNode rootPanel;
    private float panelOffset;
    private static final float PANEL_WIDTH = 578.0F;
    private static final float PANEL_HEIGHT = 272.0F;
    private static final Color PRIMARY_COLOR;
    private static final Color SECONDARY_COLOR;
    private static final Color TERTIARY_COLOR;
    private UiNode buyPanel;

    /**
     * Holds a node with a target position and a speed that defaults to 1.5.
     */
    private static final class Tween {
        UiNode node;
        float x, y, speed = 1.5f;
    }

    /**
     * Groups the text, icon and ownership data for one item, with the item id defaulting to
     * "Consumer01".
     */
    private static final class LoginData {
        String itemId = "Consumer01";
        String title, subtitle, detail = "";
        GameItem item;
        boolean owned;
        String icon;
    }

    private enum ShopCategory {
        INVENTORY, WEAPON, SKINS, CHARACTER, CONSUMER, VIP, BOXES, MARKET
    }
    /**
     * Selects which shop category is showing; the handlers set it and then call toggleTab so the
     * screen rebuilds on that category.
     */
    private ShopCategory currentTab2 = ShopCategory.INVENTORY;
    private float categoryScroll;

    private float consumerScrollOffset;

    /**
     * Scroll layout for the left column of sub-tab entries, rebuilt each time buildMarket runs and
     * seeded with categoryScroll.
     */
    private GridLayout carousel;

    /**
     * Scroll layout for the market list; addListingRow places every row through it, so it must
     * point at the current list before any row is added.
     */
    private GridLayout charKnobB;

    // Market tab
    private int marketFilter = -1;
    /**
     * Last market snapshot from the network; while it is null, buildMarket shows only a loading or
     * log-in note and keeps requesting data.
     */
    private AccountNetwork.MarketData marketData;

    /**
     * Holds the animTime at which the last MarketData arrived; the start value of -999 makes any
     * first check count as stale.
     */
    private float lastMarketRequest = -999f;
    private float pendingTimer = -1f;
    /**
     * Market sub-tab index: 1 shows my listings, 2 shows history, and any other value shows the
     * offers to buy.
     */
    private int marketFilter2 = 0;
    private int boxFilter = -1;
    /**
     * Maps each filter chip index to the value stored in boxFilter; a chip is drawn as selected
     * when its mapped value equals boxFilter.
     */
    private static final int[] filterKinds;

    /**
     * Display data that describeItem returns for a kind and item pair; when item is null,
     * openListing falls back to a plain text message.
     */
    private static final class ItemInfo {
        String title, subtitle, subtitle2, footer;
        GameItem item; // may be null
    }
    static final String colorGold = "d4a017";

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
            if (isItemTab() && (currentTab2 == ShopCategory.MARKET || currentTab2 == ShopCategory.BOXES) && !isPopupOpen()) {
                refreshTab();
            }
            return;
        }
        if (event instanceof AccountNetwork.MarketResult) {
            AccountNetwork.MarketResult result = (AccountNetwork.MarketResult) event;
            // The pending state is cleared and refreshed before the ok check, so a failed request
            // also leaves the waiting state.
            pendingTimer = -1f;
            refreshMarketState();
            if (!result.ok) {
                // Uses the reason the reply carries when it has one; otherwise it shows a generic
                // localized retry message.
                showMessage(result.reason != null ? result.reason : Localizer2.pick("N\u00e3o deu certo. Tente de novo.", "Something went wrong. Try again."));
                return;
            }
            refreshBalanceLabels();
            String name = describeItem(result.kind, result.item).title;
            // A non-negative value means the item belongs to a box row, and the lambda below keeps
            // it as the box filter to jump to.
            int boxIndex = findItemRow(result.kind, result.item);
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
                            toggleTab();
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
            String name = describeItem(sold.kind, sold.item).title;
            // A count of exactly 1 names the item; any other count reports the number of items and
            // the total received.
            showMessage(sold.count == 1
                ? Localizer2.pick("Voc\u00ea vendeu " + name + " no mercado!\nRecebeu " + amount + ".",
                    "You sold " + name + " in the market!\nYou got " + amount + ".")
                : Localizer2.pick("Voc\u00ea vendeu " + sold.count + " itens no mercado!\nRecebeu " + amount + " no total.",
                    "You sold " + sold.count + " items in the market!\nYou got " + amount + " in total."));
            // Asks for fresh data only while the market tab is showing, so the listing that sold
            // drops out of view.
            if (isItemTab() && currentTab2 == ShopCategory.MARKET) {
                requestMarketData();
            }
        }
    }

    private void buildMarket(UiNode root) {
        // Requests data when none is cached or the last arrival is more than 8 animTime units old;
        // the build still goes on with whatever data is cached.
        if (marketData == null || animTime - lastMarketRequest > 8f) {
            requestMarketData();
        }
        findNamedChild("ShopConsumer/CategoryTitle", root).setChildText("Text",
            Localizer2.pick("MERCADO", "MARKET"));
        UiNode left = findNamedChild("ShopConsumer/Category", root);
        carousel = new GridLayout(left, categoryScroll);
        // Falls back to 0 when the snapshot or its mine array is missing, which keeps the label
        // and the listings count from failing on null.
        int myCount = marketData != null && marketData.mine != null ? marketData.mine.length : 0;
        String[] labels = {
            Localizer2.pick("COMPRAR", "BUY"),
            Localizer2.pick("MEUS AN\u00daNCIOS", "MY LISTINGS") + " (" + myCount + ")",
            Localizer2.pick("HIST\u00d3RICO", "HISTORY")
        };
        String[][] icons = {
            {"MenuUI", isCashCurrency() ? "F_CASH" : "F_COIN"},
            {"Consumer01", "F_CHRISTMAS_BOX"},
            {"Consumer01", "F_GOLD_BOX"}
        };
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            // Each entry stores its own index in idx, because a lambda can only capture an
            // effectively final value and not the loop variable.
            UiNode p4 = setAction(findNamedChild("ShopConsumer/CategoryItem", left), () -> {
                marketFilter2 = idx;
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
            p4.findChild("BG").alpha = (i == marketFilter2) ? 3f : 1f;
            addIcon(p4.findChild("IMG"), icons[i][0], icons[i][1], 50, 50);
        }

        // Balance and fee details under the tab menu
        UiNode part2 = left.addChild(new UiNode(makeDescriptor("Balance", new String[]{
            "width", "300", "height", "60"
        })));
        // Placed just below the entries: 3 × 70 + 4 = 214.
        carousel.addChild(part2, 0, labels.length * 70 + 4, 60);
        // The fee and listing limit come from the snapshot, so the block stays empty until data
        // arrives.
        if (marketData != null) {
            addTextNode(part2, "Fee", Localizer2.pick(
                "Taxa de venda: " + marketData.feePercent + "%",
                "Selling fee: " + marketData.feePercent + "%"),
                20, 0, 260, 24, "Arial", "9B9B9B", "Left", 0.75f);
            addTextNode(part2, "Listings", Localizer2.pick(
                "An\u00fancios: " + myCount + " de " + marketData.maxListings,
                "Listings: " + myCount + " of " + marketData.maxListings),
                20, 24, 260, 24, "Arial", "9B9B9B", "Left", 0.75f);
        }

        // Kind filter bar: everything vs one category
        UiNode right = findNamedChild("Shop/RightContent", root);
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
            boolean on = kind == boxFilter;
            UiNode chip = right.addChild(new UiNode(makeDescriptor("Filter" + i, new String[]{
                "type", "Rect", "color", on ? colorOrange : "000000",
                "opacity", on ? "100" : "55", "opacityHover", on ? "100" : "75",
                "width", String.valueOf(filterW - 4), "height", "34",
                "paddingX", String.valueOf(i * (filterW + filterGap))
            })));
            addTextNode(chip, "Text", kindLabels[i], 0, 0, filterW - 4, 34,
                "ArialBold", "ffffff", "Center", 0.8f);
            // Choosing a chip sets the filter, returns the list to the top and rebuilds the tab.
            setAction(chip, () -> {
                boxFilter = kind;
                consumerScrollOffset = 0;
                refreshTab();
            });
        }
        // paddingY 42 places the list just below the 34-high chip row.
        UiNode list = right.addChild(new UiNode(makeDescriptor("MarketList", new String[]{
            "width", "540", "height", "288", "heightNoWide", "470", "paddingY", "42"
        })));
        // Created before the early returns, so charKnobB always belongs to the list that is
        // showing, even when only a note is drawn.
        charKnobB = new GridLayout(list, consumerScrollOffset);

        if (marketData == null) {
            // Without data, the note depends on whether a session exists and is logged in.
            addNote(list, App.session != null && App.session.loggedIn()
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
        if (marketFilter2 == 1) {
            buildMyListings(list);
        } else if (marketFilter2 == 2) {
            buildHistory(list);
        } else {
            buildOffers(list);
        }
    }

    /**
     * Adds a centered white text block sized to fit its text; it is used for loading, empty and
     * closed states.
     */
    private void addNote(UiNode parent, String text) {
        UiNode node = parent.addChild(new UiNode(makeDescriptor("Note", new String[]{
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
    private UiNode addListingRow(UiNode parent, int row, int kind, String item, String subtitle) {
        ItemInfo info = describeItem(kind, item);
        UiNode p4 = parent.addChild(new UiNode(makeDescriptor("Row" + row, new String[]{
            "width", "540", "height", String.valueOf(60f)
        })));
        // Rows advance by 64 with a height of 60, which leaves a 4 pixel gap; row 2, for example,
        // starts at y 128.
        charKnobB.addChild(p4, 0, row * 64, 60);
        p4.addChild(new UiNode(makeDescriptor("BG", new String[]{
            "type", "Rect", "color", "000000",
            "opacity", row % 2 == 0 ? "55" : "40",
            "width", "540", "height", String.valueOf(60f)
        })));
        int proof = findItemRow(kind, item);
        // Only items that map to a box row get a colored stripe, taken from Colors.getBoxColor for
        // that row.
        if (proof >= 0) {
            p4.addChild(new UiNode(makeDescriptor("Stripe", new String[]{
                "type", "Rect", "color", Colors.getBoxColor(proof),
                "width", "5", "height", String.valueOf(60f)
            })));
        }
        UiNode icon = p4.addChild(new UiNode(makeDescriptor("Icon", new String[]{
            "width", "84", "height", String.valueOf(60f), "paddingX", "8"
        })));
        buildItemSlot(icon, info.item, info.subtitle, info.subtitle2, 78f, 50f);
        // The text column starts at x 98, just right of the icon area, which ends at 8 + 84 = 92.
        addTextNode(p4, "Name", info.title.toUpperCase(),
            98, 6, 190, 26, "ArialBold", "ffffff", "Left", 0.78f).forceWrap = true;
        addTextNode(p4, "Sub", subtitle,
            98, 32, 190, 22, "Arial", "9B9B9B", "Left", 0.66f).forceWrap = true;
        return p4;
    }

    /**
     * Draws the price at x 290, between the row text and the buttons, with an optional small label
     * above it.
     */
    private void addPrice(UiNode row, String label, int price) {
        if (label != null) {
            addTextNode(row, "PriceLabel", label,
                290, 4, 100, 18, "Arial", "9B9B9B", "Left", 0.58f);
        }
        UiNode slot = row.addChild(new UiNode(makeDescriptor("PriceIcon", new String[]{
            "width", "24", "height", "24", "paddingX", "290", "paddingY", "24"
        })));
        // A price of zero or less shows a grey "-" and no currency icon.
        if (price > 0) {
            addIcon(slot, "MenuUI", currencyIcon(), 22, 22);
        }
        addTextNode(row, "Price", price > 0 ? formatCoins(price) : "-",
            318, 20, 76, 30, "ArialBold", price > 0 ? "ffffff" : "9B9B9B",
            "Left", 0.85f).forceWrap = true;
    }

    /**
     * Boxes open the box detail with the offer, items with a GameItem open the item selection, and
     * anything else gets a text summary with the seller and price.
     */
    private void openListing(AccountNetwork.MarketListing offer) {
        int box = findItemRow(offer.kind, offer.item);
        if (box >= 0) {
            showBoxDetail(box, offer);
            return;
        }
        ItemInfo info = describeItem(offer.kind, offer.item);
        if (info.item != null) {
            selectItem(info.item);
        } else {
            showMessage(info.title + "\n" + Localizer2.pick("Vendido por ", "Sold by ")
                + offer.seller + "\n" + formatPrice(offer.price));
        }
    }

    private void buildOffers(UiNode parent) {
        int row = 0;
        // A missing offers array is treated as empty, so the loop still runs and the empty note
        // appears.
        AccountNetwork.MarketListing[] source = marketData.offers == null
            ? new AccountNetwork.MarketListing[0] : marketData.offers;
        for (AccountNetwork.MarketListing offer : source) {
            // Offers that don't match the current filter are skipped without using up a row index,
            // so the visible rows stay packed together.
            if (!matchesFilter(offer.kind)) {
                continue;
            }
            final AccountNetwork.MarketListing lot = offer;
            // Age arrives in seconds and is multiplied by 1000 before formatting; the localized
            // prefix or suffix wraps it as "há X" or "X ago".
            String age = Localizer2.pick("h\u00e1 ", "") + GameState.formatDuration(offer.age * 1000L)
                + Localizer2.pick("", " ago");
            UiNode p3 = addListingRow(parent, row++, offer.kind, offer.item,
                (offer.mine ? Localizer2.pick("SUA OFERTA", "YOUR OFFER")
                    : Localizer2.pick("por ", "by ") + offer.seller) + "  \u00b7  " + age);
            // The player's own offers get an orange subtitle and a faint orange overlay.
            if (offer.mine) {
                p3.findChild("Sub").color = Color.valueOf(colorOrange);
                p3.addChild(new UiNode(makeDescriptor("Mine", new String[]{
                    "type", "Rect", "color", colorOrange, "opacity", "12",
                    "width", "540", "height", String.valueOf(60f)
                })));
            }
            addPrice(p3, null, offer.price);
            addButton(p3, "See", "F_BUTTON_QUEST", Localizer2.pick("VER", "SEE"),
                398, 11, 62, 38, () -> openListing(lot));
            UiNode buy = addButton(p3, "Buy", "F_BUTTON_GREEN", Localizer2.pick("COMPRAR", "BUY"),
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
            addNote(parent, boxFilter == 1
                ? Localizer2.pick("Nenhuma arma \u00e0 venda.\nEm breve dar\u00e1 para vender armas aqui.",
                    "No weapons for sale.\nSoon you'll be able to sell weapons here.")
                : boxFilter == 2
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
        String name = describeItem(offer.kind, offer.item).title;
        if (offer.mine) {
            showMessage(Localizer2.pick(
                "Essa oferta \u00e9 sua.\nPara tirar do mercado: MEUS AN\u00daNCIOS > CANCELAR.",
                "This offer is yours.\nTo take it off the market: MY LISTINGS > CANCEL."));
            return;
        }
        int price = offer.price;
        // currencyId() is used as the player's balance both in this check and in the remaining
        // amount the dialog shows.
        if (currencyId() < price) {
            showMessage(Localizer2.pick(
                "Voc\u00ea precisa de " + formatPrice(price) + " para comprar " + name + ".\n"
                    + "Voc\u00ea tem " + formatPrice(currencyId()) + ".",
                "You need " + formatPrice(price) + " to buy " + name + ".\n"
                    + "You have " + formatPrice(currencyId()) + "."));
            return;
        }
        showConfirm(Localizer2.pick(
            "Comprar " + name + " de " + offer.seller + " por " + formatPrice(price) + "?\n"
                + "Voc\u00ea fica com " + formatPrice(currencyId() - price) + ".",
            "Buy " + name + " from " + offer.seller + " for " + formatPrice(price) + "?\n"
                + "You'll have " + formatPrice(currencyId() - price) + " left."), () -> {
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
        String name = describeItem(offer.kind, offer.item).title;
        showConfirm(Localizer2.pick(
            "Tirar " + name + " do mercado?\nEla volta para voc\u00ea.",
            "Take " + name + " off the market?\nIt comes back to you."), () -> {
            AccountNetwork.MarketCancel message = new AccountNetwork.MarketCancel();
            message.id = offer.id;
            sendRequest(message);
        });
    }

    private void buildMyListings(UiNode parent) {
        int row = 0;
        AccountNetwork.MarketListing[] source = marketData.mine == null
            ? new AccountNetwork.MarketListing[0] : marketData.mine;
        for (AccountNetwork.MarketListing offer : source) {
            if (!matchesFilter(offer.kind)) {
                continue;
            }
            final AccountNetwork.MarketListing lot = offer;
            // Rows show how long the listing has been up, with the same seconds-to-milliseconds
            // conversion as the offers list.
            UiNode p3 = addListingRow(parent, row++, offer.kind, offer.item,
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
                    toggleTab();
                });
        }
    }

    private void buildHistory(UiNode parent) {
        int row = 0;
        AccountNetwork.MarketDeal[] source = marketData.history == null
            ? new AccountNetwork.MarketDeal[0] : marketData.history;
        for (AccountNetwork.MarketDeal deal : source) {
            if (!matchesFilter(deal.kind)) {
                continue;
            }
            String age = Localizer2.pick("h\u00e1 ", "") + GameState.formatDuration(deal.age * 1000L)
                + Localizer2.pick("", " ago");
            // Sold rows also show the listed price next to the amount received, while bought rows
            // show only the action and the age.
            UiNode p3 = addListingRow(parent, row++, deal.kind, deal.item,
                (deal.sold ? Localizer2.pick("VENDEU", "SOLD") : Localizer2.pick("COMPROU", "BOUGHT"))
                    + "  \u00b7  " + age
                    + (deal.sold ? Localizer2.pick("  \u00b7  pre\u00e7o ", "  \u00b7  price ") + formatCoins(deal.price) : ""));
            p3.findChild("Sub").color = Color.valueOf(deal.sold ? "41ec1a" : colorCyan);
            // Sales show +received in green and purchases show -price in red, right-aligned in the
            // 380–500 band, with the currency icon at x 506.
            addTextNode(p3, "Money",
                deal.sold ? "+" + formatCoins(deal.received) : "-" + formatCoins(deal.price),
                380, 0, 120, 60, "ArialBold", deal.sold ? "41ec1a" : "ff5a5a",
                "Right", 0.9f).forceWrap = true;
            UiNode currency = p3.addChild(new UiNode(makeDescriptor("Coin", new String[]{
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
    private int previousFilter = -1;
    private int compareIndex;
    /**
     * Orange marks the selected filter chips and the player's own offers.
     */
    private static final String colorOrange = "ff9000";
    private static final String colorCyan = "39d1e8";
    static final String colorPurple = "7b3fc4";
    static final String colorLilac = "c58bff";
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
        if (isCashCurrency()) {
            return value < 100 ? 1 : value < 1000 ? 5 : 50;
        }
        // Coin steps grow tenfold across the bands: 5000 steps by 100, and 150000 steps by 10000.
        return value < 1000 ? 50 : value < 10000 ? 100 : value < 100000 ? 1000 : 10000;
    }
}
