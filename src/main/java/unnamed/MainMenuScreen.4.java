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
package unnamed;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.LanDiscovery;
import java.util.function.Consumer;

public class MainMenuScreen extends MenuScreen2{

    private enum MenuTab {HOME, INVENTORY, SHOP, MULTIPLAYER, RANKING, QUESTS, CLAN, PASS}

    /**
     * Preview model that is reloaded with the saved character and the local profile on every tab
     * change.
     */
    private final CharacterModel backpack = new CharacterModel();
    private final UiNode characterCanvas;
    private final UiNode root2;
    private final UiNode categoryTabs;
    /** highlight behind the selected tab button */
    private UiNode selectHighlight;
    /**
     * Slot 0 is used as the insertion point for the selection highlight, so the highlight lands
     * just before the tab buttons in root's child list.
     */
    private final UiNode[] tabButtons = new UiNode[6];
    private static final int GRID_COLUMNS = 4;
    /**
     * Widths of the tab buttons, indexed by tab-bar position; the selection highlight takes the
     * width of the selected slot.
     */
    private static final float[] TAB_WIDTHS = {140f, 130f, 130f, 112f, 166f, 124f};
    private static final float[] SELECT_OFFSETS = new float[TAB_WIDTHS.length];
    private MenuTab currentTab;
    private Array<LanDiscovery.Room> rooms = new Array<>();
    /**
     * Declared volatile so that a value written on another thread is visible to the thread that
     * reads it.
     */
    private volatile Array<LanDiscovery.Room> pendingRooms;
    private UiNode roomList;

    private static class Tween2{
        UiNode target;
        float startX, startY;
        Consumer<Float> onChange;
    }
    private boolean buyPending;
    private boolean loadPending;
    private UiNode footerWidget;
    private UiNode rootPanel;
    private Texture background;

    private int currentPage = 0;
    private UiNode detailPanel;
    private UiNode leftPanel;
    private GridLayout rankList;

    private int selectedSlot = -1;
    private static final float PANEL_WIDTH2 = 100f;
    private UiNode rightPanel;
    private UiNode consumerRoot;
    private UiNode listNode;
    private UiNode buyPassButton;
    private GridLayout questGrid;
    private boolean dirty;
    private UiNode cardImage;

    private int category = 0;
    /**
     * Starts at -1, which matches neither 0 (PC) nor 1 (mobile), so the ranking header then gets
     * no platform suffix.
     */
    private int platform = -1;
    private GridLayout clanGrid;
    private UiNode zoomPanel;
    private UiNode spinButton;
    private GridLayout passGrid;
    private GridLayout shopGrid;

    private enum ShopCategory {INVENTORY, WEAPON, SKINS, CHARACTER, CONSUMER, VIP, BOXES, MARKET;}

    /**
     * Sub-category within the shop or inventory; tabFor decides which of the two menu tabs it
     * belongs to.
     */
    private ShopCategory currentTab2 = ShopCategory.INVENTORY;
    private float categoryScroll;
    private float consumerScrollOffset;
    private GameItem selectedItem;
    private GameItem fallbackWeapon;
    private CharacterDef selectedCharacter;
    private UiNode characterCanvas3d;

    private static final class ItemInfo{
        String title;
        String subtitle;
        String subtitle2;
        String footer;
        GameItem item;
    }

    static final String[] ICON_NAMES;
    private Object[] cachedItems;
    private UiNode emptyPanel;

    private void buy(int kind, String name, int characterId, boolean cash, int days){
        // While a purchase is in flight, repeated calls return without sending a second request.
        if(buyPending)
            return;
        if(App.account != null && App.account.loggedIn()){
            AccountNetwork.Buy buy = new AccountNetwork.Buy();
            buy.kind = kind;
            buy.name = name;
            buy.characterId = characterId;
            buy.cash = cash;
            buy.days = days;
            // The flag is set before the send, so a second click made during the send is also
            // ignored.
            buyPending = true;
            App.account.send(buy);
            showProgress(LanguageText.pick("Comprando...", "Buying..."));
            return;
        }
        // Only reached when there is no account or it is not logged in; nothing is sent in that
        // case.
        requireLogin();
    }

    /** a tab-bar button from its template, with its own label sized to the tab's width */
    private UiNode createButton(String template, int index, String label, boolean bold){
        // The index selects the tab-bar slot, so it must be below TAB_WIDTHS.length (6).
        float width = TAB_WIDTHS[index];
        UiNode button = root.add(new UiNode(UiAssets.templates.get(template).withWidth(width)));
        UiNode oldText = button.find("Text");
        // The template's own label is removed so that only the label built below is drawn.
        if(oldText != null)
            button.children.removeValue(oldText, true);
        UiNode text = button.add(new UiNode(makeDescriptor("Text",
                new String[]{"type", "Text", "font", bold ? "ArialBold" : "Roboto", "width", String.valueOf(width), "height",
                        bold ? "52" : "36", "alignX", "Left", "alignY", "Top", "paddingX", "0", "paddingY", bold ? "-2" : "15",
                        "textAlignX", "Center", "textAlignY", bold ? "Middle" : "Top", "color", "ffffff", "opacityHover", "80"})));
        text.text = label;
        if(!bold){
            // shrink the label so it fits inside the button
            textLayout.setText(UiAssets.getFont("Roboto"), label);
            // Worked example: a width of 140 and a measured label of 180 give min(1, 126/180) =
            // 0.7. An empty label measures 0, which Math.max turns into 1, so the scale stays at
            // 1.
            text.fontScale = Math.min(1f, (width - 14f) / Math.max(1f, textLayout.width));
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
        fallbackWeapon = null;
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
            fallbackWeapon = null;
        }

        // The content is emptied and every node reference is nulled so that the builder called
        // below starts from nothing and no field keeps a node from the previous tab.
        root2.children.clear();
        emptyPanel = null;
        roomList = null;
        listNode = null;
        consumerRoot = null;
        rightPanel = null;
        detailPanel = null;
        cardImage = null;
        spinButton = null;
        footerWidget = null;
        buyPassButton = null;
        questGrid = null;
        dirty = false;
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
            selectHighlight.remove();
        selectHighlight = new UiNode(makeDescriptor("Select",
                new String[]{"type", "Sprite", "sprite", "MenuUI", "frame", "F_SELECT", "width", String.valueOf(TAB_WIDTHS[tabIndex]), "height", "65", "stretch", "true"}));
        // Inserting before the first tab button draws the highlight underneath the buttons.
        // Array.indexOf returns -1 when the button is missing, and Math.max then puts the
        // highlight at the front.
        root.children.insert(Math.max(0, root.children.indexOf(tabButtons[0], true)), selectHighlight);
        // The node goes straight into the children Array, so its parent link has to be set here by
        // hand.
        selectHighlight.parent = root;
        selectHighlight.setPosition(SELECT_OFFSETS[tabIndex], 0f);

        characterCanvas.visible = tab == MenuTab.HOME;
        if(rootPanel != null)
            rootPanel.visible = tab == MenuTab.HOME;
        // The 3D canvas reference is kept only on HOME, where the canvas is visible.
        characterCanvas3d = tab == MenuTab.HOME ? characterCanvas : null;
        backpack.setCharacter(CharacterDef.getByIdOrDefault(GameState.character));
        backpack.setItem(getLocalProfile());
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
            buildQuestState();
        else if(tab == MenuTab.CLAN)
            rebuildClanPanel();
        else if(tab == MenuTab.PASS)
            rebuildPass();
        else
            buildShop();

        // On RANKING the platform suffix is added unless category is 3. Platform 0 adds "on PC", 1
        // adds "on mobile" and any other value adds nothing.
        categoryTabs.setText("Text", tab == MenuTab.MULTIPLAYER ? LanguageText.pick("Escolha uma sala ou crie a sua", "Pick a room or create yours") : tab == MenuTab.RANKING
                ? LanguageText.pick("Os 100 melhores do jogo", "The game's top 100") + (category == 3 ? "" : platform == 0 ? LanguageText.pick(" no PC", " on PC") : platform == 1 ? LanguageText.pick(" no celular", " on mobile") : "")
                : tab == MenuTab.QUESTS ? LanguageText.pick("Complete as missões e receba moedas e XP", "Complete the quests and collect coins and XP")
                : tab == MenuTab.CLAN ? LanguageText.pick("Entre num clã ou crie o seu", "Join a clan or create yours")
                : tab == MenuTab.PASS ? LanguageText.pick("Suba de nível e resgate os prêmios do passe", "Level up and claim the pass rewards")
                : tab == MenuTab.INVENTORY ? LanguageText.pick("Suas armas, itens e caixas", "Your weapons, items and boxes") : tab == MenuTab.SHOP && currentTab2 == ShopCategory.WEAPON ? LanguageText.pick("Arma muda o jogo. Visual: aba SKINS", "Weapons change the game. Looks: SKINS tab") : tab == MenuTab.SHOP && currentTab2 == ShopCategory.SKINS ? LanguageText.pick("Skin muda só a aparência da sua arma", "A skin only changes your weapon's looks") : tab == MenuTab.SHOP ? LanguageText.pick("Compre na loja ou negocie no MERCADO", "Buy in the shop or trade in the MARKET") : LanguageText.pick("Bem-vindo, ", "Welcome, ") + GameState.playerName + "!");
        if(equipHint != null)
            categoryTabs.setText("Text", equipHint);
    }

    private void refreshTab(){
        MenuTab t = currentTab;
        // Nulling currentTab makes showTab's same-tab check fail, so the current tab is fully
        // rebuilt.
        currentTab = null;
        showTab(t);
    }

    private UiNode addNameLabel(UiNode self, UiNode row){
        float x = 150;
        String font = "ArialBold";
        GlyphLayout gl = new GlyphLayout();
        gl.setText(UiAssets.getFont(font), GameState.playerName);
        // an over-wide name falls back to the narrower font
        if(gl.width > x) font = "Arial";
        UiNode label = self.add(new UiNode(makeDescriptor("Name",
                new String[]{"type", "Text", "font", font, "color", "ffffff", "width", String.valueOf(x), "height", "30",
                        "paddingX", String.valueOf(row.descriptor.width), "paddingY", "1", "textAlignY", "Middle"})));
        label.text = GameState.playerName;
        return label;
    }

    private void showAccountPopup(){
        UiNode m = openPopup(new String[]{"MessageBox/BG", "MessageBox/Popup"});
        UiNode self = m.children.get(1);
        self.find("Message").wrap = true;
        self.setText("Title", LanguageText.pick("CONTA", "ACCOUNT"));
        AccountNetwork.Profile me = currentProfile();
        // With no profile, the e-mail offer appears only when MainGame.isBusy() is true, and it
        // then shows a fixed reward of 1000.
        boolean guestOffer = me == null && MainGame.isBusy();
        boolean verified = me != null && me.emailVerified;
        boolean emailShown = guestOffer || (me != null && me.emailOn);
        // The confirmed or unconfirmed status is shown only when an e-mail is stored and the
        // e-mail option is on.
        String status = !GameState.email.isEmpty() && emailShown
                ? verified ? LanguageText.pick("  (confirmado)", "  (confirmed)") : LanguageText.pick("  (não confirmado)", "  (not confirmed)")
                : "";
        self.setText("Message", GameState.playerName + (GameState.email.isEmpty() ? "" : "\n" + GameState.email + status));
        if(emailShown){
            // When guestOffer is false, emailShown can only be true because me is non-null, so
            // reading me.emailReward here is always on a profile.
            int reward = guestOffer ? 1000 : me.emailReward;
            // A verified address leads to the change-e-mail screen, and an unverified one to the
            // e-mail form. Either way, the popup closes first.
            UiNode email = setAction(addWidget("Login/ForgotPass", self), () -> closePopup(m, verified ? this::showChangeEmail : () -> showEmailForm(true)));
            email.setText("Title", verified ? LanguageText.pick("Trocar e-mail", "Change e-mail")
                    : LanguageText.pick("Confirmar e-mail", "Confirm e-mail")
                    + (reward > 0 ? LanguageText.pick(" (+" + reward + " moedas)", " (+" + reward + " coins)") : ""));
            // The added link and the message are both moved up so that they fit above the YES and
            // NO buttons.
            email.offsetY = -42f;
            self.find("Message").offsetY = -14f;
        }
        setAction(addWidget("MessageBox/YES", self), () -> closePopup(m, this::logOut)).setText("TextTitle", LanguageText.pick("SAIR DA CONTA", "LOG OUT"));
        setAction(addWidget("MessageBox/NO", self), () -> closePopup(m, (Runnable) null)).setText("TextTitle", LanguageText.pick("FECHAR", "CLOSE"));
    }

    /** clears the stored account and reconnects */
    private void logOut(){
        // The token and e-mail are cleared and saved before reconnecting, so the next session
        // starts as a new login.
        GameState.accountToken = "";
        GameState.email = "";
        GameState.save();
        playSound("sfx_menu_back_popup");
        if(App.account != null){
            App.account.resumeSession();
            App.account.profile = null;
            // If the account link is still connected, the login screen is shown instead of opening
            // a new connection.
            if(App.account.connected()){ showLogin(false, null); return; }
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
    private void addXpBar(UiNode self, int lv){
        float progress = xpProgress(GameState.xp);
        boolean atCap = lv >= ExperienceConfig.getMaxLevel();
        float width = 152;
        self.add(new UiNode(makeDescriptor("XpBarBG",
                new String[]{"type", "Rect", "color", "000000", "opacity", "70", "width", String.valueOf(width), "height", "4",
                        "alignX", "Left", "alignY", "Top", "paddingX", "60", "paddingY", "54"})));
        // A zero-progress bar is skipped entirely, and any non-zero progress is drawn at least 1
        // unit wide.
        if(progress > 0)
            self.add(new UiNode(makeDescriptor("XpBar",
                    new String[]{"type", "Rect", "color", "f39c12", "width", String.valueOf(Math.max(1f, width * progress)),
                            "height", "4", "alignX", "Left", "alignY", "Top", "paddingX", "60", "paddingY", "54"})));
        UiNode amount = self.add(new UiNode(makeDescriptor("XpPercent",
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
            setAction(amount, () -> showMessage(LanguageText.pick("XP para o nível ", "XP to level ") + (lv + 1) + ": " + Math.max(0, GameState.xp - floorXp) + " / " + (levelXp - floorXp)));
        }
    }
}
