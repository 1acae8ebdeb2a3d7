package unnamed;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountNetwork;
import java.util.Set;
import java.util.function.Consumer;

public class MainMenuScreen extends MenuScreen2 {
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

    private final GunViewer backpack = new GunViewer();
    private final Widget root2;
    private Widget rootPanel;
    private static final float[] TAB_WIDTHS = new float[MainMenuScreen.TAB_IDS.length];

    private static class Tween2 {
        Widget target;
        float startX, startY;
        Consumer<Float> onUpdate;
    }

    private Widget content;
    private float scrollOffset;

    private int currentIndex = 0;
    private static final float panelWidth = 578.0F;
    private static final float panelHeight = 272.0F;
    private static final Color COLOR_ONLINE;
    private static final Color COLOR_DISABLED;
    private Widget detailPanel;

    private static final class Flash {
        Widget target;
        float time;
        float delay;
        float duration = 1.5F;
    }

    private static final String[][] categories;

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
    private int categoryIndex;
    private float categoryScroll;
    private float consumerScrollOffset;
    private FlickScroller carousel;
    private FlickScroller charKnobB;
    private WeaponDef selectedItem;
    private WeaponDef fallbackWeapon;
    private AccountNetwork.MarketData marketData;
    private Widget marketPopup;
    private Widget summaryPanel;
    private TextInput priceField;

    private static final class ItemLabel {
        String name;
        String detail;
        String sprite;
        String frame;
        WeaponDef weapon;
    }

    private int previousFilter = -1;
    private int compareIndex;
    static final String colorPurple = "7b3fc4";

    private void openSellDialog(final AccountNetwork.Gift g) {
        if (marketData == null) {
            requestMarketData();
            showMessage(LanguageText.pick("Abrindo o mercado... tente de novo em um instante.", "Opening the market... try again in a moment."));
            return;
        }

        if (!marketData.enabled) {
            showMessage(marketData.reason != null ? marketData.reason : LanguageText.pick("O mercado está fechado no momento.", "The market is closed right now."));
            return;
        }

        closeMarketDialog();
        playSound("sfx_menu_select");

        int code = g.amount;
        int lowestPrice = marketOfferStats(0, String.valueOf(code))[1];
        int lastPrice = lastMarketPrice(0, String.valueOf(code));

        Widget d = openPopup(new String[] {"ConsumerInfo/BG", "ConsumerInfo/Popup"});
        this.marketPopup = d;
        Widget popup = d.children.get(1);

        popup.setChildText("Title", LanguageText.pick("VENDER NO MERCADO", "SELL IN THE MARKET"));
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

        Widget name = addStyledTextNode(info, "Name", GameScreen.characterLabel(code),
                180, 6, 240, 26, "ArialBold", "ffffff", "Left", 0.85f);
        name.forceWrap = true;

        Widget cheapest = addStyledTextNode(info, "Lowest",
                lowestPrice > 0 ? LanguageText.pick("Mais barata à venda: ", "Cheapest for sale: ") + formatCoins(lowestPrice) : LanguageText.pick("Ninguém vendendo agora", "Nobody selling right now"),
                180, 36, 240, 24, "Arial", "ff9000", "Left", 0.75f);
        cheapest.forceWrap = true;
        addStyledTextNode(info, "Last",
                lastPrice > 0 ? LanguageText.pick("Última venda: ", "Last sale: ") + formatCoins(lastPrice) : "",
                180, 62, 240, 24, "Arial", "cecece", "Left", 0.75f).forceWrap = true;

        addStyledTextNode(popup, "PriceLabel", LanguageText.pick("SEU PREÇO", "YOUR PRICE"), 0, 136, 430, 24, "ArialBold", "ffffff", "Center", 0.8f);

        priceField = addInputField(popup, 135, 164, 160,
                String.valueOf(lowestPrice > 0 ? lowestPrice : lastPrice > 0 ? lastPrice : Math.max(marketData.minPrice, isCashCurrency() ? 10 : 1000)),
                9, "0123456789", "0");

        // manual +/- with the same increments as the quick button
        addButton(popup, "Minus", "F_BUTTON_QUEST", "-", 70, 164, 56, 34, () -> {
            int cur = parseDigits(priceField.getText());
            priceField.setText(String.valueOf(Math.max(marketData.minPrice, cur - priceStep(Math.max(1, cur - 1)))));
        });
        addButton(popup, "Plus", "F_BUTTON_QUEST", "+", 304, 164, 56, 34, () -> {
            int cur = parseDigits(priceField.getText());
            priceField.setText(String.valueOf(Math.min(marketData.maxPrice, cur + priceStep(cur))));
        });

        if (lowestPrice > 0) {
            final int under = Math.max(marketData.minPrice, lowestPrice - priceStep(lowestPrice));
            addButton(popup, "Under", "F_BUTTON_GREEN", LanguageText.pick("VENDER MAIS RÁPIDO: ", "SELL FASTER: ") + formatCoins(under), 95, 206, 240, 30, () -> {
                priceField.setText(String.valueOf(under));
            });
        }

        summaryPanel = popup.addChild(new Widget(makeDescriptor("Summary", new String[] {"width", "430", "height", "60", "paddingY", "242"})));
        previousFilter = -1;
        updateSummary(parseDigits(priceField.getText()));

        addNoteText(popup, "Note",
                LanguageText.pick("A caixa fica à venda até alguém comprar (enquanto isso ela não vence). Cancele quando quiser em MERCADO > MEUS ANÚNCIOS.",
                "The box stays on sale until someone buys it (it doesn't expire meanwhile). Cancel anytime in MARKET > MY LISTINGS."),
                16, 304, 398, 40, "9B9B9B", 0.6f);

        addButton(popup, "Sell", "F_BUTTON_ORANGE", LanguageText.pick("ANUNCIAR", "LIST IT"), 125, 350, 180, 44, () -> {
            int price = parseDigits(priceField.getText());
            if (price < marketData.minPrice || price > marketData.maxPrice) {
                showMessage(LanguageText.pick("O preço tem que ser de " + formatPrice(marketData.minPrice) + " até " + formatPrice(marketData.maxPrice) + ".",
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
        if (summaryPanel == null || marketData == null) return;

        summaryPanel.children.clear();
        int fee = (int) ((long) price * marketData.feePercent / 100L);

        addStyledTextNode(summaryPanel, "Fee",
                LanguageText.pick("Taxa do mercado (" + marketData.feePercent + "%): -", "Market fee (" + marketData.feePercent + "%): -") + formatCoins(fee),
                0, 0, 430, 22, "Arial", "cecece", "Center", 0.72f);
        addStyledTextNode(summaryPanel, "Get", LanguageText.pick("VOCÊ RECEBE: ", "YOU GET: ") + formatPrice(price - fee),
                0, 24, 430, 30, "ArialBold", "41ec1a", "Center", 0.95f).forceWrap = true;
    }

    private void closeMarketDialog() {
        if (marketPopup == null) return;

        Widget d = marketPopup;
        summaryPanel = null;
        marketPopup = null;
        priceField = null;
        closePopup(d, (Runnable) null);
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
        fallbackWeapon = null;
        ammoCount = Math.max(0, item.price.cheapestIndex());
        consumerScrollOffset = 0;
        categoryScroll = 0;
        toggleTab();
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
        w.text = Texts.format("TXT_REMAIN", PlayerState.formatTimeWithStatus(endTimestamp, prefix));
        w.offsetY = offsetY;
    }

    private void equipItem(WeaponDef item) {
        if (isEquippedInSlot(item)) {
            if (slotOf(item) == 2) {
                return;
            }
            PlayerState.clearSlot(slotOf(item));
        } else {
            PlayerState.setSlotWeapon(slotOf(item), PlayerState.getDisplayName(WeaponDef.resolveAlias(item)));
        }

        PlayerState.save();
        backpack.setBackpack(getLocalProfile());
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

            boolean owned = PlayerState.ownedItems.contains(def.name);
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

        WeaponDef upA = PlayerState.ownedItems.contains(a.name) ? PlayerState.upgrade(a) : a;
        WeaponDef upB = PlayerState.ownedItems.contains(b.name) ? PlayerState.upgrade(b) : b;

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

        addTextNode(panel, "Title", LanguageText.pick("COMPARAR COM", "COMPARE WITH"), 10, 2, 280, 22, "ff9000", "Left", 0.8f);
        if (addSkins) {
            addToggleButton(panel, "SKINS", () -> compareMode = false);
        }
        Widget prev = panel.addChild(new Widget(makeDescriptor("Prev", new String[] {"width", "36", "height", "56", "paddingX", "2", "paddingY", "22"})));
        setAction(prev, () -> { compareIndex--; refreshTab(); }).addChild(new Widget(makeDescriptor("Arrow", new String[] {"type", "Sprite", "sprite", "GameUI", "frame", "F_OPTION_LEFT", "width", "14", "height", "18", "alignX", "Center", "alignY", "Middle", "color", "ff9000", "opacityHover", "50"})));
        Widget next = panel.addChild(new Widget(makeDescriptor("Next", new String[] {"width", "36", "height", "56", "paddingX", "262", "paddingY", "22"})));
        setAction(next, () -> { compareIndex++; refreshTab(); }).addChild(new Widget(makeDescriptor("Arrow", new String[] {"type", "Sprite", "sprite", "GameUI", "frame", "F_OPTION_RIGHT", "width", "14", "height", "18", "alignX", "Center", "alignY", "Middle", "color", "ff9000", "opacityHover", "50"})));

        addItemIcon(panel.addChild(new Widget(makeDescriptor("OtherIcon", new String[] {"width", "220", "height", "40", "paddingX", "40", "paddingY", "22"}))), b, 200, 38);
        boolean owned = PlayerState.ownedItems.contains(b.name);
        addTextNode(panel, "Other", b.name + (owned ? "" : LanguageText.pick("  (loja)", "  (shop)")), 40, 62, 220, 18, "ffffff", "Center", 0.75f).forceWrap = true;

        String[] labels = {
                LanguageText.pick("Dano", "Damage"), LanguageText.pick("Alcance", "Range"), LanguageText.pick("Taxa de tiros", "Fire rate"),
                LanguageText.pick("Precisão", "Accuracy"), LanguageText.pick("Balas", "Ammo"), LanguageText.pick("Velocidade", "Move speed"),
                LanguageText.pick("Perfuração", "Piercing"),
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

        charKnobB = new FlickScroller(weaponList, consumerScrollOffset);
        for (int i = 0; i < items.size; i++) {
            final WeaponDef w = items.get(i);
            Widget weaponItem = setAction(addWidget("ShopWeapon/WeaponItem", weaponList), () -> {
                this.selectedItem = w;
                selectedSkin = null;
                ammoCount = Math.max(0, w.price.cheapestIndex());
                refreshTab();
            });
            charKnobB.addChild(weaponItem, (i % 2) * 248, (i / 2) * 168, 165);

            boolean owned = PlayerState.ownedItems.contains(w.name);
            boolean expired = false;
            long timeRemain = owned ? PlayerState.getRemainingTime(PlayerState.weaponKey(w.name)) : -1;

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
                        PlayerState.formatTimeWithStatus(timeRemain, PlayerState.weaponKey(w.name)));
            }

            weaponItem.findChild("IconValue1_").visible = !owned && w.coin > 0;
            weaponItem.findChild("IconValue2_").visible = !owned && w.cash > 0;

            weaponItem.setChildText("Value1_", !owned && w.coin > 0 ? formatCoins(w.coin) : "");
            weaponItem.setChildText("Value2_", !owned && w.cash > 0 ? formatCoins(w.cash) : "");

            addItemIcon(weaponItem, w, 200, 80);
        }
    }

    private boolean allSkins = true;
    private WeaponDef filterSkin;
    private static final String SPECIAL_MARKER = "\u0001special";
    private static final String[] SPECIAL_ENTRIES;
    static final String[] ENTRY_KEYS;
    private static final Set<String> ENTRY_SET;
    static final String[] ENTRY_VALUES;
    static final String colorGold = "d4a017";
    private Object[] cachedItems;
    private int ammoCount;
    private Widget previewWidget;
    private boolean draggingOverlay;
    private float fadeAmount;
    private float fadeTarget;
    private WeaponDef selectedSkin;
    private boolean compareMode;
    private String selectedKey;
    private static final String USE_MARKER = "\u0001use";
}
