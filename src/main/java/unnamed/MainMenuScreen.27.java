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
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.GameClient;
import com.bravobex.game.net.LanDiscovery;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;
import java.util.function.Consumer;

public class MainMenuScreen extends BaseScreen {

    private enum MenuTab { HOME, INVENTORY, SHOP, MULTIPLAYER, RANKING, QUESTS, CLAN, PASS }

    /**
     * Preview model shown in characterView; preUpdate re-applies the equipped BackBag item to it
     * every frame, drags on characterView turn it through kick, and dispose releases it.
     */
    private final CharacterModel backpack = new CharacterModel();
    private final UiNode rootNode;
    private UiNode contentNode;
    /**
     * Holds six entries; preUpdate reads the "Text" child of index 4 for the multiplayer pulse, so
     * that slot must be filled before the first frame.
     */
    private final UiNode[] tabButtons = new UiNode[6];
    private static final int SLOT_COUNT = 3;
    private MenuTab currentTab;
    private float animTime;

    // Multiplayer screen
    private Array<LanDiscovery.Room> rooms = new Array<LanDiscovery.Room>();
    /**
     * Volatile so a list written on another thread is visible to the render thread; preUpdate
     * moves it into rooms and nulls it, so each published list is applied exactly once.
     */
    private volatile Array<LanDiscovery.Room> pendingRooms;
    /**
     * Counts down only while the multiplayer tab is open; at zero or below it resets to 3 seconds
     * and refreshes rooms, and F5 sets it to 0 to force a refresh on the next frame.
     */
    private float refreshTimer;

    // Client waiting for the join handshake; handed to the RoomLobbyScreen once accepted.
    private GameClient client;
    /**
     * Read by pollJoin each frame, ahead of connecting, so a reported failure wins even while
     * connecting is still true.
     */
    private volatile String connectError;
    private volatile boolean connecting;
    /**
     * Latch that makes pollJoin send exactly one JoinRequest per pending client.
     */
    private boolean needsRefresh;
    /**
     * Seconds since the JoinRequest went out; above 10, pollJoin reports that the connection
     * failed.
     */
    private float bannerY;

    /**
     * Binds a slider node to a value: onChange receives startX when the fill is empty and startY
     * when it is full, interpolated linearly in between.
     */
    private static class Tween2 {
        UiNode target;
        float startX;
        float startY;
        Consumer<Float> onChange;
    }

    private final Array<Tween2> sliders = new Array<Tween2>();
    private UiNode popupPanel;
    /**
     * Slider grabbed on press while popupPanel is the top popup; while set, horizontal drags move
     * it, and release clears it.
     */
    private Tween2 dragSliderEntry;
    /**
     * Set by a press on characterView with no popup open; handleDrag then turns backpack by the X
     * distance moved since mapDragStartX.
     */
    private boolean dirty;
    private float mapDragStartX;
    private Texture background;
    private float cardOffset;
    private GridLayout detailGroup;
    private float scrollOffset;
    private boolean buyEnabled;
    private UiNode detailPanel;
    private UiNode detailPanel2;
    private UiNode priceLabel;
    private UiNode winLabel;
    private GridLayout cardScroll;
    private GridLayout giftList;
    private boolean claimPending;
    private float passScroll;
    private float scrollVelocity;
    private float focusX = -1f;
    private UiNode passwordPanel;
    private CharacterModel mapScroller;
    /**
     * Set by a press on passwordPanel; while true, handleDrag sends X deltas measured from
     * passwordField to mapScroller ahead of every other drag target.
     */
    private boolean dirtyLayout;
    private float passwordField;

    private static final class TimedNode {
        UiNode node;
        float elapsed;
        float delay;
        float duration = 1.5F;
    }

    private GridLayout rankList;
    private GridLayout clanScroll;
    private GridLayout clanKnobLeft;
    private GridLayout clanKnobRight;
    private GridLayout boxesKnob;
    private UiNode chatPanel;
    private GridLayout friendsList;
    private GridLayout chatList;

    private static final class LoginData {
        String itemId = "Consumer01";
        String title;
        String subtitle;
        String detail = "";
        GameItem item;
        boolean owned;
        String icon;
    }

    private enum ItemCategory {
        INVENTORY,
        WEAPON,
        SKINS,
        CHARACTER,
        CONSUMER,
        VIP,
        BOXES,
        MARKET
    }

    private float consumerScrollOffset;
    private float categoryScroll;
    private GridLayout carousel;
    private GridLayout charKnobB;
    /**
     * List picked in onPress, driven vertically by dragHeld and released with endDrag in
     * handleRelease.
     */
    private GridLayout activeKnob;
    private UiNode characterView;
    private UiNode detailPopup;
    private GridLayout prizeList;

    private static final class ItemInfo {
        String id;
        String name;
        String description;
        String icon;
        GameItem item;
    }

    static final String ACCENT_COLOR = "7b3fc4";
    private UiNode emptyPanel;
    private boolean draggingOverlay;
    private float fadeAmount;        // previous mouse X for drag feedback
    private float fadeTarget;       // previous mouse Y for drag feedback
    /**
     * While non-null, handleKey is capturing a binding: Escape cancels, Delete or Forward Delete
     * assigns -1, and any other key is assigned.
     */
    private KeyBindings.Action atlas;

    private String roomPassword = "";
    /**
     * Read back as startPasswordRoom's first three arguments after a password rejection; entries 1
     * and 2 go through Integer.parseInt, so they must hold decimal integers.
     */
    private String[] connectArgs = {"", "0", "0"};
    /**
     * Despite its name, holds the mouse Y of the last press or knob drag step, so dragHeld can
     * pass per-step deltas.
     */
    private float keyCaptureDelay;
    private UiNode quitPopup;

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
            GameItem primary = GameState.getPrimaryWeapon();
            // A missing primary weapon is sent as online id 0.
            request.primary = primary == null ? 0 : primary.onlineId;
            request.level = RandomRange.getLevelForXp(GameState.xp);
            ItemDef.EquipmentStats stats = GameState.aggregateGearStats();
            request.armor = stats.armor;
            request.headArmor = stats.helmetArmor;
            request.armorRatio = stats.armorRatio;
            request.headArmorRatio = stats.helmetArmorRatio;
            request.fallReduction = stats.fallingDamage;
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
                    startPasswordRoom(args[0], Integer.parseInt(args[1]),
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
                if (response.accountRoomId > 0 && App.accountClient != null && App.accountClient.loggedIn()) {
                    AccountNetwork.JoinRoom join = new AccountNetwork.JoinRoom();
                    join.roomId = response.accountRoomId;
                    join.playerId = response.yourId;
                    join.token = response.token;
                    App.accountClient.send(join);
                }
                App.setScreen(new RoomLobbyScreen(App, session));
                dispose();
                return;
            }
            if (msg == GameClient.DISCONNECTED) {
                connectAndShow(Localizer.translate("TXT_LOBBY_DISCONNECTED"));
                return;
            }
        }
        // Example: with no reply, bannerY passes 10 after roughly ten seconds of frame deltas and
        // the failure message is shown.
        if (bannerY > 10f) connectAndShow(Localizer.translate("TXT_MSG_CANNOT_CONNECT"));
    }

    @Override
    protected void preUpdate(float delta) {
        // Dev auto-start waits for the asset loader; clearing devMode makes it fire only once.
        if (MainGame.devMode && MainGame.forcedStartFlag && App.getLoader().isDone()) {
            MainGame.devMode = false;
            MainGame.guestMode = true;
            startPasswordRoom(serverAddress(), defaultMapIndex(), GameState.scoreLimit,
                    ServerPresets.get(serverAddress()).describe(defaultMapIndex()));
        }
        animTime += delta;
        updateKeyCapture(delta);
        update2(delta);
        pollJoin(delta);
        // Re-reads the equipped BackBag every frame, so equipment changes appear without an
        // explicit refresh.
        backpack.setBackpack(ItemDef.findByName(GameState.findEquippedBySlot("BackBag")));
        backpack.update(delta);
        if (emptyPanel != null) EffectCache.getInstance().tick(delta);
        // Mirrors the list positions into plain fields each frame after the lists advance their
        // own scrolling.
        if (carousel != null) { carousel.update(delta); consumerScrollOffset = carousel.position; }
        if (charKnobB != null) { charKnobB.update(delta); categoryScroll = charKnobB.position; }
        updateTimers(delta);
        // The short-circuit leaves the countdown frozen while other tabs are open.
        if (currentTab == MenuTab.MULTIPLAYER && (refreshTimer -= delta) <= 0f) { refreshTimer = 3f; refreshRooms(); }
        if (pendingRooms != null) { rooms = pendingRooms; pendingRooms = null; updateRoomCount(); }
        UiNode mpText = tabButtons[4].findChild("Text");
        // On other tabs the alpha pulses as 0.75 + 0.25·sin(4t), between 0.5 and 1.0; at t = 0 it
        // is 0.75.
        mpText.alpha = currentTab == MenuTab.MULTIPLAYER ? 1f : 0.75f + 0.25f * MathUtils.sin(animTime * 4f);
    }

    @Override
    protected void drawForeground(float delta) {
        super.drawForeground(delta);
        // Caps the step at 0.1 s so a long frame cannot make mapScroller jump.
        if (mapScroller != null) mapScroller.update(Math.min(delta, 0.1f));
        renderPopup();
    }

    @Override
    protected void drawBackground(float delta) {
        super.drawBackground(delta);
        // A zero width is treated as hidden, so the model is only drawn once layout has given the
        // view a size.
        if (characterView != null && characterView.width > 0f)
            backpack.renderInRect(renderer, characterView.posX, characterView.posY, characterView.width, characterView.height);
        // The effect view is hidden behind popups.
        if (emptyPanel != null && emptyPanel.width > 0f && !hasPopup())
            EffectCache.getInstance().draw(renderer, emptyPanel.posX, emptyPanel.posY, emptyPanel.width, emptyPanel.height);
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
        if (passwordPanel != null && passwordPanel.containsPoint(mouseX, mouseY)) {
            dirtyLayout = true;
            passwordField = mouseX;
        }
        if (!hasPopup() && characterView != null && characterView.containsPoint(mouseX, mouseY)) {
            dirty = true;
            mapDragStartX = mouseX;
        }
        if (!hasPopup() && emptyPanel != null && emptyPanel.containsPoint(mouseX, mouseY)) {
            draggingOverlay = true;
            fadeAmount = mouseX;
            fadeTarget = mouseY;
        }
        return true;
    }

    @Override
    protected boolean handleDrag(float mouseX, float mouseY) {
        // Drag started on passwordPanel: feed it to mapScroller.
        if (dirtyLayout && mapScroller != null) {
            mapScroller.kick(mouseX - passwordField);
            passwordField = mouseX;
            return true;
        }
        if (dragHorizontal(mouseX)) return true;
        // Drag started on emptyPanel: pass the delta to the effect view.
        if (draggingOverlay) {
            EffectCache.getInstance().drag(mouseX - fadeAmount, mouseY - fadeTarget);
            fadeAmount = mouseX;
            fadeTarget = mouseY;
            return true;
        }
        // Knob dragging is skipped while a slider or character drag is in progress, so one gesture
        // never drives two targets.
        if (dragSliderEntry == null && !dirty && dragHeld(mouseY)) return true;
        if (dragSliderEntry != null) dragSlider(mouseX);
        else if (dirty) {
            backpack.kick(mouseX - mapDragStartX);
            mapDragStartX = mouseX;
        }
        return true;
    }

    @Override
    protected boolean handleRelease(float mouseX, float mouseY) {
        // Clears every drag state at once, including claimPending, so the next press starts fresh.
        if (activeKnob != null) activeKnob.endDrag();
        activeKnob = null;
        claimPending = false;
        dragSliderEntry = null;
        dirty = false;
        dirtyLayout = false;
        draggingOverlay = false;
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
            } else if (detailPanel != null) {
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
            GridLayout target = friendsList != null && friendsList.node.containsPoint(sx, sy) ? friendsList : chatList;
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
        if (currentTab == MenuTab.QUESTS && detailGroup != null && !hasPopup()) {
            detailGroup.velocity = 0f;
            detailGroup.scrollBy(delta * 70f);
            return true;
        }
        if (currentTab == MenuTab.CLAN && !hasPopup()) {
            float wheelX = renderer.scaleX(Gdx.input.getX()), wheelY = renderer.toWorldY(Gdx.input.getY());
            GridLayout target = updateHover(wheelX, wheelY);
            if (target != null) { target.velocity = 0f; target.scrollBy(delta * 60f); }
            return true;
        }
        if (isItemTab() && !hasPopup()) {
            float wx = renderer.scaleX(Gdx.input.getX()), wy = renderer.toWorldY(Gdx.input.getY());
            GridLayout target = clanKnobAt(wx, wy);
            // When the cursor is over neither item list, charKnobB scrolls if present, otherwise
            // carousel.
            if (target == null) target = charKnobB != null ? charKnobB : carousel;
            if (target != null) { target.velocity = 0f; target.scrollBy(delta * 70f); }
            return true;
        }
        return false;
    }

    /**
     * Returns the clan list under the point, checking clanKnobLeft first, or null when neither
     * holds it.
     */
    private GridLayout updateHover(float x, float y) {
        if (clanKnobLeft != null && clanKnobLeft.node.containsPoint(x, y)) return clanKnobLeft;
        if (clanKnobRight != null && clanKnobRight.node.containsPoint(x, y)) return clanKnobRight;
        return null;
    }

    /** Item-tab list under the given point. */
    private GridLayout clanKnobAt(float x, float y) {
        if (carousel != null && carousel.node.containsPoint(x, y)) return carousel;
        if (charKnobB != null && charKnobB.node.containsPoint(x, y)) return charKnobB;
        return null;
    }

    @Override
    protected void onPress(float mouseX, float mouseY) {
        if (findWidgetAt(mouseX, mouseY)) { activeKnob = null; return; }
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
        else if (currentTab == MenuTab.QUESTS && detailGroup != null && !hasPopup() && detailGroup.node.containsPoint(mouseX, mouseY)) activeKnob = detailGroup;
        else if (currentTab == MenuTab.CLAN && !hasPopup()) activeKnob = updateHover(mouseX, mouseY);
        else if (isItemTab() && !hasPopup()) activeKnob = clanKnobAt(mouseX, mouseY);
        if (activeKnob != null) { activeKnob.beginDrag(); }
        keyCaptureDelay = mouseY;
    }

    /** Continues the active knob drag. */
    private boolean dragHeld(float mouseY) {
        if (activeKnob == null) return false;
        activeKnob.dragBy(mouseY - keyCaptureDelay);
        keyCaptureDelay = mouseY;
        return true;
    }

    /**
     * Input capture starts only after a start-up delay (defaultScale in fullscreen, otherwise 1.8
     * s) and never while a join client is pending.
     */
    @Override protected boolean shouldCapture() {
        // Test hook: open the quit prompt automatically.
        if ("quit".equals(MainGame.startGameName) && animTime > 1.2f && quitPopup == null) handleKey(Input.Keys.ESCAPE);
        return animTime > (MainGame.fullscreenFlag ? MainGame.defaultScale : 1.8f) && client == null;
    }

    /**
     * Global keys are skipped during binding capture, so Escape there cancels the capture instead.
     */
    @Override protected boolean handleKey(int keyCode) {
        if (atlas == null && handleGlobalKey(keyCode)) return true;
        if (atlas != null) {
            if (keyCode == Input.Keys.ESCAPE) { atlas = null; refreshKeyLabels(); }
            else assignKey(keyCode == Input.Keys.DEL || keyCode == Input.Keys.FORWARD_DEL ? -1 : keyCode);
            return true;
        }
        if (keyCode == Input.Keys.F5 && currentTab == MenuTab.MULTIPLAYER) refreshTimer = 0f;
        // Escape from any other tab returns home; on the home tab it toggles the quit
        // confirmation.
        if (keyCode == Input.Keys.ESCAPE && !hasPopup() && currentTab != MenuTab.HOME) { showTab(MenuTab.HOME); return true; }
        if (keyCode == Input.Keys.ESCAPE && currentTab == MenuTab.HOME) {
            if (isTopPopup(quitPopup)) { closePopup(quitPopup, (Runnable) null); quitPopup = null; return true; }
            if (!hasPopup()) { quitPopup = showConfirmPopup(Localizer2.pick("Deseja sair do jogo?", "Quit the game?"), () -> Gdx.app.exit()); return true; }
        }
        return false;
    }

    // ---Helpers---

    private static String toCategoryLabel(String slot) {
        if ("Sniper".equals(slot)) return Localizer.translate("TXT_CATEGORY_SNIPER");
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
        backpack.dispose();
        super.dispose();
    }
}
