package unnamed;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.LanDiscovery;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class MainMenuScreen extends MenuScreen2 {

    private enum MenuTab { HOME, INVENTORY, SHOP, MULTIPLAYER, RANKING, QUESTS, CLAN, PASS }

    private final Widget root2;
    private final Widget categoryTabs;
    private static final float[] TAB_WIDTHS = {140, 130, 130, 112, 166, 124};
    private static final float[] SELECT_OFFSETS = new float[TAB_WIDTHS.length];

    private float animTime;
    private Array<LanDiscovery.Room> rooms = new Array<LanDiscovery.Room>();

    private float bannerY;

    private static final class Tween { Widget node; float x, y; float speed = 1.5f; }

    private static class Tween2 {
        Widget target; float startX, startY; Consumer<Float> onChange;
    }

    private Widget rootPanel;

    private Widget currentPanel;

    private float scrollOffset;
    private float consumerScrollOffset;
    private FlickScroller carousel;
    private FlickScroller charKnobB;

    private float categoryScroll;

    private enum ShopCategory { INVENTORY, WEAPON, SKINS, CHARACTER, CONSUMER, VIP, BOXES, MARKET }

    private static final Color highlightColor;

    private static final class LoginData {
        String itemId = "Consumer01";
        String title, subtitle, detail = "";
        WeaponDef item;
        boolean owned;
        String icon;
    }

    private static final ShopEntry COMMON_TIER;

    private static final ShopEntry HEALTH_REGEN_TAB;

    private static final ShopEntry EPIC_TIER;

    private static final String[][] KIT_TABLE;

    private int highlightedEntry = 0;

    private static final class ItemDetail {
        String title;
        String subtitle;
        String description;
        String footer;
        WeaponDef item;
    }

    static final String PURPLE = "c58bff";
    static final String[] LABELS;
    static final String GOLD = "d4a017";

    private Array<ShopEntry> buildConsumerEntries() {
        Array<ShopEntry> entries = new Array<ShopEntry>();
        String filter = KIT_TABLE[highlightedEntry][2];
        if (filter == null) {
            entries.add(COMMON_TIER);
            entries.add(HEALTH_REGEN_TAB);
            entries.add(EPIC_TIER);
            
            if (!PlayerState.emptyWeapon.isEmpty())
                entries.add(new ShopEntry(7, LanguageText.pick("CART\u00c3O XP DO CL\u00c3", "CLAN XP CARD"), "F_EXP_CARD", null));

            for (GameItem item : GameItem.getItems()) {
                if ("RebornCard".equals(item.type) && PlayerState.itemsByName.containsKey(item.name.toUpperCase()))
                    entries.add(new ShopEntry(item));
            }
        }else if ("\u0001kit".equals(filter)) {
            for (String name : PlayerState.catalogById.keySet()) entries.add(new ShopEntry(name));
        }else if ("\u0001mag".equals(filter)) {
            for (GameItem i : GameItem.getItems())
                if (GameItem.getMagazineWeapon(i.type) != null && PlayerState.itemsByName.containsKey(i.name.toUpperCase())) entries.add(new ShopEntry(i));
        }else{
            for (GameItem i : GameItem.getItems())
                if (i.type.equals(filter) && PlayerState.itemsByName.containsKey(i.name.toUpperCase())) entries.add(new ShopEntry(i));
        }
        return entries;
    }

    private int selectedVipCategory = -1; //nível em foco (-1 = escolhe assim que entra)

    private static final String[] categoryColors;
    private static final String[] categoryNames;

    private static final String[][] categories;

    /**
     * Página do VIP:
     *  - 1 caixa por nível no lado esquerdo (mostra se o nível está comprado/ativo);
     *  - clicar no nível mostra no lado direito seus ganhos, skins e os prazos para comprar.
     */
    private void buildVipPage(Widget parent) {
        int activeVip = PlayerState.highestVipLevel();

        //lista os níveis à venda no servidor ou que o jogador já tem
        List<Integer> buyable = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++) {
            if (PlayerState.slotItems[i].size() > 0 || PlayerState.getRemainingTime(PlayerState.vipKey(i)) > 0) buyable.add(i);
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
            box.setChildText("Text", PlayerState.vipName(lv));
            box.findChild("Text").offsetY = -10f; //mais perto do top
            box.findChild("Text").color = Color.valueOf(categoryColors[lv]).lerp(Color.WHITE, .45f); //mais clara
            long left2 = PlayerState.getRemainingTime(PlayerState.vipKey(lv));
            Widget info = box.addChild(new Widget(makeDescriptor("Status", new String[]{
                "type", "Text", "font", "Arial", "width", "150", "height", "20", "paddingX", "150", "paddingY", "38", "textAlignY", "Middle",
                "color", left2 > 0 ? "41ec1a" : "9B9B9B",
            })));
            info.scale = .75f;
            info.text = left2 > 0 ? (lv == activeVip ? LanguageText.pick("ATIVO", "ACTIVE") : LanguageText.pick("TEM (vale o maior)", "OWNED (highest counts)")) : (lv == passTier ? LanguageText.pick("+ PASSE DE BATALHA", "+ BATTLE PASS") : "+" + Math.round(PlayerState.vipXpBonuses[lv] * 100) + "% XP  +" + Math.round(PlayerState.vipCoinBonuses[lv] * 100) + "% $");
            if (left2 <= 0 && lv == passTier) info.color = highlightColor;
        }

        //lado direito: perks, skins e preços do nível em foco
        Widget right = addWidget("Shop/RightContent", parent);
        Color accent = Color.valueOf(categoryColors[nv]);
        long activeLeft = PlayerState.getRemainingTime(PlayerState.vipKey(nv));

        Widget band = right.addChild(new Widget(makeDescriptor("Band", new String[]{
            "type", "Rect", "color", categoryColors[nv], "opacity", "85", "width", "550", "height", "34",
        })));
        Widget title = band.addChild(new Widget(makeDescriptor("Name", new String[]{
            "type", "Text", "font", "ArialBold", "color", "ffffff", "width", "250", "height", "34", "paddingX", "14", "textAlignY", "Middle",
        })));
        title.text = PlayerState.vipName(nv);
        Widget state = band.addChild(new Widget(makeDescriptor("State", new String[]{
            "type", "Text", "font", "Arial", "color", "ffffff", "width", "330", "height", "34", "alignX", "Right", "paddingX", "14", "textAlignX", "Right", "textAlignY", "Middle",
        })));
        state.scale = .85f;
        state.text = activeLeft > 0 ? (nv == activeVip ? LanguageText.pick("ATIVO - ", "ACTIVE - ") : LanguageText.pick("TEM - ", "OWNED - ")) + PlayerState.formatDuration(activeLeft) : LanguageText.pick("N\u00e3o ativo", "Not active");

        Widget body = right.addChild(new Widget(makeDescriptor("Body", new String[]{
            "type", "Rect", "color", "000000", "opacity", "45", "width", "550", "height", "296", "paddingY", "34",
        })));

        //ícone grande do nível à esquerda
        addIcon(body.addChild(new Widget(makeDescriptor("Icon", new String[]{ "width", "150", "height", "130", "paddingX", "6", "paddingY", "8" }))), "Consumer01", "F_VIP_" + nv, 140, 125);

        //ganhos do nível e as skins que ele libera enquanto durar
        List<String> skins = PlayerState.levelItems[nv];
        int spins = PlayerState.vipLevelWeights[nv];
        String[][] perks = {
            {"+" + Math.round(PlayerState.vipXpBonuses[nv] * 100) + "%", LanguageText.pick(" de XP nas partidas", " XP in matches")},
            {"+" + Math.round(PlayerState.vipCoinBonuses[nv] * 100) + "%", LanguageText.pick(" de moedas nas partidas", " coins in matches")},
            {String.valueOf(spins), LanguageText.pick(spins == 1 ? " giro VIP por dia na roleta" : " giros VIP por dia na roleta", " VIP wheel spin(s) per day")},
            {String.valueOf(skins.size()), LanguageText.pick(skins.size() == 1 ? " skin liberada enquanto durar" : " skins liberadas enquanto durar", " skin(s) unlocked while it lasts")},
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
        perkNote.text = LanguageText.pick("Comprar o mesmo VIP de novo soma os dias. Com os dois ativos vale o melhor.", "Buying the same VIP again adds days. With both active, the best one counts.");
        if (nv == passTier) { //passe de batalha da temporada: no lugar da nota, vira CTA para o menu Passe
            perkNote.visible = false;
            Widget cta = setAction(addPassRect(body, "ffc83d", 100, 165, 104, 375, 28), this::openPass);
            addPassRect(cta, "2b2416", 100, 2, 2, 371, 24);
            addPassText(cta, "ArialBold", "ffc83d", 0, 0, 375, 28, LanguageText.pick("LIBERA O PASSE PREMIUM DA TEMPORADA  >", "UNLOCKS THE SEASON'S PREMIUM PASS  >"), .8f, "Center");
        } else if (PlayerState.slotItems[passTier].size() > 0) {
            perkNote.text = LanguageText.pick("O PASSE PREMIUM da temporada vem no ", "The season's PREMIUM PASS comes with ") + PlayerState.vipName(passTier) + ". " + LanguageText.pick("Comprar de novo soma os dias.", "Buying again adds days.");
        }
        Widget wTitle = body.addChild(new Widget(makeDescriptor("WeaponsTitle", new String[]{
            "type", "Text", "font", "Arial", "color", "ff9000", "width", "530", "height", "20", "paddingX", "12", "paddingY", "136", "textAlignY", "Middle",
        })));
        wTitle.scale = .8f;
        wTitle.text = skins.isEmpty() ? "" : LanguageText.pick("SKINS LIBERADAS ENQUANTO DURAR (s\u00f3 visual, na arma que voc\u00ea tem)", "SKINS UNLOCKED WHILE IT LASTS (looks only, on weapons you own)");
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
                setAction(sq, () -> showMessage(w.name + "\n" + LanguageText.pick("Skin liberada enquanto o " + PlayerState.vipName(nv) + " durar (precisa ter a arma).", "Skin unlocked while " + PlayerState.vipName(nv) + " lasts (you need the weapon).")));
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
        PriceList pl = PlayerState.slotItems[nv];
        ShopEntry vipEntry = new ShopEntry(nv);
        int n = pl.size();
        if (n == 0) body.addChild(new Widget(makeDescriptor("NotForSale", new String[]{ "type", "Text", "font", "Arial", "color", "9B9B9B", "width", "550", "height", "30", "paddingY", "262", "textAlignX", "Center", "textAlignY", "Middle" }))).text = LanguageText.pick("Este n\u00edvel n\u00e3o est\u00e1 \u00e0 venda no servidor.", "This level is not for sale on the server.");
        float cw = 550f / Math.max(1, n);
        boolean onlyCash = n > 0;
        for (int i = 0; i < n; i++) if (pl.coins.get(i) > 0) onlyCash = false;
        if (onlyCash) { //VIP só com cash: aviso ao lado do nome do nível
            float tw = new GlyphLayout(FontCache.getFont("ArialBold"), title.text).width;
            Widget note = band.addChild(new Widget(makeDescriptor("CashOnly", new String[]{
                "type", "Text", "font", "Arial", "color", "ffe27a", "width", "200", "height", "34",
                "paddingX", String.valueOf(Math.round(14 + tw + 12)), "textAlignY", "Middle",
            })));
            note.scale = .8f;
            note.text = LanguageText.pick("s\u00f3 com dinheiro (cash)", "cash only");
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
                dur.text = LanguageText.pick("AT\u00c9 O FIM DA TEMPORADA  -  ", "UNTIL THE SEASON ENDS  -  ") + PriceList.formatDays(days);
                if (activeLeft > 0) { //já tem o passe: sem botão de compra
                    Widget have = body.addChild(new Widget(makeDescriptor("Have", new String[]{
                        "type", "Text", "font", "ArialBold", "color", "ffc83d", "width", String.valueOf(cw), "height", "40", "textAlignX", "Center", "textAlignY", "Middle",
                    })));
                    have.setOffset(colX, 262);
                    have.scale = .8f;
                    have.text = LanguageText.pick("VOC\u00ca J\u00c1 TEM O PASSE DESTA TEMPORADA", "YOU ALREADY HAVE THIS SEASON'S PASS");
                    continue;
                }
            }
            if (coinPrice > 0 && cashPrice > 0) { //dois botões (moeda | cash)
                float bw = (cw - 18) / 2f;
                addBuyButton(body, colX + 6, 264, bw, "F_BUTTON_GREEN", "F_COIN", formatCoins(coinPrice), () -> buyConsumerLevel(vipEntry, days, false));
                addBuyButton(body, colX + 12 + bw, 264, bw, "F_BUTTON_ORANGE", "F_CASH", formatCoins(cashPrice), () -> buyConsumerLevel(vipEntry, days, true));
            } else {
                float bw = Math.min(cw - 12, 180);
                float bx = colX + (cw - bw) / 2f;
                if (cashPrice > 0) addBuyButton(body, bx, 264, bw, "F_BUTTON_ORANGE", "F_CASH", formatCoins(cashPrice), () -> buyConsumerLevel(vipEntry, days, true));
                else if (coinPrice > 0) addBuyButton(body, bx, 264, bw, "F_BUTTON_GREEN", "F_COIN", formatCoins(coinPrice), () -> buyConsumerLevel(vipEntry, days, false));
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

        charKnobB = new FlickScroller(wrap, consumerScrollOffset);

        for (int i = 0; i < items.size; i++) {
            final ShopEntry entry = items.get(i);
            Widget col = setAction(addWidget("ShopConsumer/ConsumerItem", wrap), () -> openConsumer(entry));
            charKnobB.addChild(col, i % 2 * 248, i/2 * 170, 165);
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
                col.setChildText("ConsumerInfo", owned ? LanguageText.pick("Voc\u00ea tem ", "You have ") + entry.getAmount() : idx >= 0 ? entry.describe(info.days.get(idx)) : "");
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
}
