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
package unnamed;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.bravobex.game.net.AccountNetwork;
import java.util.Locale;

/**
 * Menu principal: abas de inicio, inventario, loja, multijogador, ranking,
 * missoes, cla e passe.
 */
public class MainMenuScreen extends MenuScreen2 {

    private enum MenuTab {
        HOME, INVENTORY, SHOP, MULTIPLAYER, RANKING, QUESTS, CLAN, PASS
    }

    private final Widget root2;
    private static final int ROW_COUNT = 4;
    private MenuTab currentTab;
    private TextInput contentRoot;

    private String statusText = "";
    private String cashBalance = "";

    private float elapsed;
    private float animTime3;
    private boolean dirty3;
    private Widget giftPopup;
    private Widget rootPanel;
    private float scrollOffset;
    private static final int DEFAULT_VIEW = 1;
    private Widget buyPanel;
    private Widget spinWindowRoot;
    private Widget rowLabel;
    /**
     * Stays at -1 until the first refresh, so any wheelVersion different from it triggers a
     * redraw.
     */
    private int lastWheelVersion = -1;
    private int selectedWheelTab = -1;
    private int wheelIndex;
    /**
     * Number of wheel ticks left before the wheel stops; a negative value means no target is set
     * yet.
     */
    private int spinIndex = -1;
    private boolean spinning;
    private boolean awaitingSpin;
    /**
     * Time carried over between ticks, so several ticks can fire in one frame when the frame delta
     * exceeds the tick step.
     */
    private float spinTime;
    /**
     * Counts seconds spent waiting for the server's spin answer; past 10 the wait is abandoned.
     */
    private float spinAngle;
    /**
     * Length of the pause after the last tick before the prize shows; negative while the wheel is
     * still turning.
     */
    private float spinTarget = -1;
    private float resultDelay;
    private AccountNetwork.SpinResult spinResult;

    private static final class AccountForm {
        String login = "Consumer01";
        String password;
        String confirm;
        String status = "";
        MenuAction onDone;
        boolean busy;
        String error;
    }

    private static final class DialogSpec {
        String title;
        String message;
        String confirmText;
        String cancelText;
        MenuAction action;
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
        boolean versionChanged = Globals.accountClient != null
            && lastWheelVersion != Globals.accountClient.wheelVersion && !spinning;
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
            AccountNetwork.SpinResult result = Globals.accountClient == null ? null
                : Globals.accountClient.takeSpin();
            spinAngle += d;
            if (result != null) {
                awaitingSpin = false;
                // A refused spin stops the wheel at once and shows the server's reason, or a
                // default text when the reason is null.
                if (!result.ok) {
                    spinning = false;
                    showMessage(result.reason == null
                        ? LanguageText.pick(
                            "Não deu para girar.", "Could not spin.") : result.reason);
                    refreshWheel();
                    return;
                }
                spinResult = result;
                // o slot sorteado vira o ponto de desaceleracao
                spinIndex = 24 + Math.floorMod(result.slot - wheelIndex, 12);
            } else if (spinAngle > 10) {
                // servidor mudo: devolve o botao em vez de travar pra sempre
                awaitingSpin = false;
                spinning = false;
                showMessage(LanguageText.pick(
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

    private int category = 0;
    /**
     * Cache of the last ranking received, indexed by rankingSlot: four categories times three
     * platform variants.
     */
    private final AccountNetwork.Ranking[] rankings = new AccountNetwork.Ranking[4 * 3];
    /**
     * Seconds since each cache slot was filled; tickRankings ages every slot each frame.
     */
    private final float[] rankingAge = new float[rankings.length];
    private int platform = -1; // -1 todos, 0 PC, 1 celular (so no ranking de jogador)
    /**
     * Allows only one outstanding ranking request; it is cleared when any ranking arrives or when
     * the platform filter changes.
     */
    private boolean rankRequested;
    private FlickScroller rankList;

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
            : platform == 1 ? LanguageText.pick(" - CELULAR", " - MOBILE")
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
            case 1: return LanguageText.pick("NÍVEL", "LEVEL");
            case 2: return LanguageText.pick("TIROS NA CABEÇA", "HEADSHOTS");
            case 3: return LanguageText.pick("CLÃS", "CLANS");
            default: return LanguageText.pick("ABATES", "KILLS");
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
        Widget minhaPosicao = addPanel("Leaderboard/MyRank", root2);
            minhaPosicao.setChildText("Name", clanTab
                ? LanguageText.pick("Posição do meu clã", "My clan's position")
                : LanguageText.pick("Minha posição", "My position"));
        minhaPosicao.setChildText("RankName",
            categoryTitle(category) + (clanTab ? "" : platformSuffix()));
        AccountNetwork.Ranking loaded = rankings[currentRankingSlot()];
            minhaPosicao.setChildText("Rank",
            loaded != null && loaded.myPosition > 0 ? "#" + loaded.myPosition : "-");
        addPanel("Leaderboard/TabLine1", root2);
        Widget listaLb = addPanel("Leaderboard/ListLB", root2);
        // One category tab per ROW_COUNT entry, placed 50 px apart. A click on the current
        // category is ignored to avoid a needless rebuild.
        for (int i = 0; i < ROW_COUNT; i++) {
            final int index = i;
            Widget tab = listaLb.addChild(new Widget(assets.uiLayout.get(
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
        Widget lista = addPanel("Leaderboard/Content", root2);
        lista.findChild("Country").visible = false;
        lista.findChild("Score").visible = false;
        if (clanTab) {
            lista.setChildText("Name", LanguageText.pick("Clã", "Clan"));
            lista.findChild("Level").visible = false;
            String[] head = {"MMR", LanguageText.pick("V/D", "W/L"),
                LanguageText.pick("Membros", "Members"),
                LanguageText.pick("Abates", "Kills")};
            for (int h = 0; h < head.length; h++) {
                addLabel(lista, "Head" + h, head[h],
                    clanColumnOffsets[h], clanColumnWidths[h], 40f, 25f,
                    h == 0 ? "ffffff" : "ff9000");
            }
        } else {
            lista.setChildText("Name", LanguageText.pick("Nome", "Name"));
            lista.setChildText("Level", LanguageText.pick("Nível", "Level"));
            if (category == 1) {
                lista.findChild("Level").color = Color.WHITE;
            }
            String[] head = {LanguageText.pick("Abates", "Kills"),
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
        Widget geral = addPanel("Leaderboard/ButtonGlobal", lista);
            geral.setChildText("Name", LanguageText.pick("Mundo", "World"));
            geral.findChild("BGD").visible = false;
        addPanel("Leaderboard/TabLine2", lista);
        Widget top100 = addPanel("Leaderboard/Top100", lista);
            top100.setChildText("Name", "Top 100");
            // Jumps the list back to the top and cancels any flick momentum.
            setAction(top100, () -> {
                if (rankList != null) {
                    rankList.velocity = 0;
                    rankList.position = 0;
                    rankList.applyPosition();
                }
            });
        Widget myPos = setAction(addPanel("Leaderboard/MyPos", lista),
            this::scrollToMyRank);
            myPos.setChildText("Name", clanTab
                ? LanguageText.pick("Meu clã", "My clan")
                : LanguageText.pick("Eu", "Me"));
        if (!clanTab) {
            // so ranking de jogador tem filtro por plataforma
            Widget platformButton = addPanel("Leaderboard/MyPos", lista);
            platformButton.offsetX = -93;
            boolean filtered = platform != -1;
            platformButton.setChildText("Name", platform == 0 ? "PC"
                : platform == 1 ? LanguageText.pick("Celular", "Mobile")
                : LanguageText.pick("Todos", "All"));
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
        Widget listaProp = addPanel("Leaderboard/List", lista);
        // pede o ranking se ainda nao tem ou se ja esta velho
        boolean connected = Globals.accountClient != null && Globals.accountClient.loggedIn();
        // Requests when the slot is empty or older than RANKING_STALE_SECONDS, but stale data is
        // still drawn while the new copy loads.
        if (loaded == null || rankingAge[currentRankingSlot()] > RANKING_STALE_SECONDS) requestRanking();
        // The spinner shows only while connected with no data, since without a connection nothing
        // will arrive.
        rowLabel.visible = loaded == null && connected;
        // Without data no scroller is made, and the method returns before any rows are added.
        if (loaded == null) {
            if (!connected) {
                showEmptyMessage(listaProp, LanguageText.pick(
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
    private Widget infoPanel;
    private Widget headerPanel;
    private Widget listPanel;
    private Widget footerPanel;
    private FlickScroller listScroller;
    private TextInput searchInput;

    /**
     * Places row number position at y = position * 40 with a 38 px height, leaving a 2 px gap.
     * Rows alternate opacity, the player's own row gets a brown background, and the first three
     * positions use RANK_COLORS. The shown number is 1-based.
     */
    private Widget addRankRow(Widget list, int position, boolean you) {
        Widget row = new Widget(assets.uiLayout.get("Leaderboard/ListItem"));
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
                LanguageText.pick("Ninguém no ranking ainda.", "Nobody ranked yet."));
        }
        for (int i = 0; i < ranking.top.length; i++) {
            AccountNetwork.RankEntry entry = ranking.top[i];
            boolean you = entry.nick.equalsIgnoreCase(PlayerState.playerName);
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
                = AVATAR_OFFSET + PlayerNameFormatter.fitWidth(assets.getFont("Arial"),
                named.text, nameRight) + 4f;
            if (entry.vip) {
                Widget vip = row.addChild(new Widget(makeDescriptor("Vip", new String[] {
                    "width", "22", "height", "40", "paddingX", String.valueOf(cursor)
                })));
                addIcon(vip, "MenuUI", PlayerState.vipIconKey(entry.vipLevel), 20f, 20f);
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
            addLevelIcon(assets, row.findChild("Icon"), level, 30f);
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
                LanguageText.pick("Nenhum clã ainda.", "No clans yet."));
        }
        for (int i = 0; i < clans.length; i++) {
            AccountNetwork.ClanRankEntry clan = clans[i];
            boolean mine = PlayerState.clanId > 0 && clan.id == PlayerState.clanId;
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
        if (rankRequested || Globals.accountClient == null || !Globals.accountClient.loggedIn()) return;
        AccountNetwork.GetRanking get = new AccountNetwork.GetRanking();
        get.category = category;
        get.platform = category == 3 ? -1 : platform;
        Globals.accountClient.send(get);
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
                if (PlayerState.clanId > 0 && clans[i].id == PlayerState.clanId) {
                    rankList.velocity = 0;
                    rankList.position = i * ROW_HEIGHT2
                        - rankList.node.height / 2 + ROW_HEIGHT2 / 2;
                    rankList.applyPosition();
                    return;
                }
            }
            Globals.friendNotices.add(
                LanguageText.pick("RANKING", "RANKING"),
                PlayerState.clanId <= 0
                    ? LanguageText.pick("Você não está num clã", "You are not in a clan")
                    : ranking.myPosition > 0
                    ? LanguageText.pick("Seu clã está em #" + ranking.myPosition + " (fora do top 100)", "Your clan is #" + ranking.myPosition + " (outside the top 100)")
                    : LanguageText.pick("Seu clã ainda não está no ranking", "Your clan is not ranked yet"),
                Color.valueOf("ff9000"));
            return;
        }
        for (int i = 0; i < ranking.top.length; i++) {
            if (ranking.top[i].nick.equalsIgnoreCase(PlayerState.playerName)) {
                rankList.velocity = 0;
                rankList.position = i * ROW_HEIGHT2 - rankList.node.height / 2
                    + ROW_HEIGHT2 / 2;
                rankList.applyPosition();
                return;
            }
        }
        Globals.friendNotices.add(
            LanguageText.pick("RANKING", "RANKING"),
            ranking.myPosition > 0
                ? LanguageText.pick("Você está em #" + ranking.myPosition + " (fora do top 100)", "You are #" + ranking.myPosition + " (outside the top 100)")
                : LanguageText.pick("Você ainda não está no ranking", "You are not ranked yet"),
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
        if (Globals.accountClient == null) return;
        AccountNetwork.Ranking ranking = Globals.accountClient.takeRanking();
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

}
