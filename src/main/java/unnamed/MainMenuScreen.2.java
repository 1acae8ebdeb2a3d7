/*
 * Runs the main menu's account layer: the per-frame update2 times out connection attempts, drains
 * the account client's event queue and routes each server reply (auth, purchases, clans, rooms,
 * online count) to handlers that update GameState and the menu. connect and sendLogin start a
 * session with the saved token and fall back to the login popup built by showLogin, whose
 * submitLogin sends a Register or Login packet. Flags and timers such as dirty2, buyPending,
 * dirty3, onClose and connectTimer mark requests in flight; each reply or timeout clears its own
 * flag, while a disconnect, session end or outdated client clears them all and resetLoginState
 * tears the popup down.
 */
package unnamed;

import static unnamed.Lang.pick;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.bravobex.game.net.AccountClient;
import com.bravobex.game.net.AccountNetwork;
import java.util.function.Consumer;

/**
 * update2 must be called once per frame with the frame time in seconds, since every timeout and
 * countdown here (connect 15 s, online poll 15 s, redeem 10 s, room 8 s) advances by that delta.
 */
public class MainMenuScreen extends BaseScreen {
    private final Widget root2;
    private static final int ROW_COUNT = 4;

    /**
     * True from the moment submitLogin sends a Register or Login until an AuthResult, disconnect
     * or outdated client arrives; while set, submitLogin ignores further submits.
     */
    private boolean dirty2;

    private enum MenuTab {
        HOME,
        INVENTORY,
        SHOP,
        MULTIPLAYER,
        RANKING,
        QUESTS,
        CLAN,
        PASS}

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
    private Widget confirmPanel;
    /**
     * Inner panel of the open popup, holding the Warning text; setWarning and showWarning do
     * nothing while it is null.
     */
    private Widget cancelPanel;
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

    private MenuTab currentTab;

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

    private enum ShopTab {
        INVENTORY,
        WEAPON,
        SKINS,
        CHARACTER,
        CONSUMER,
        VIP,
        BOXES,
        MARKET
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

    private static final class ItemInfo {
        String title;
        String subtitle;
        String subtitle2;
        String footer;
        WeaponDef item;
    }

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
    private int clanTab;
    private GridLayout clanKnobLeft;
    static final String colorLilac = "c58bff";
    private GridLayout clanKnobRight;
    static final String[] ICON_NAMES;
    static final String[] RANK_NAMES;
    static final String colorGold = "d4a017";

    private Widget friendsPanel;
    private GridLayout clanScroll;
    /**
     * Last friends-list version handled; whenever the client's friendsVersion differs, update2
     * rebuilds the open friends panel or refreshes the friends data.
     */
    private int friendsVersion = -1;
    private AccountNetwork.ClanInfo clanInfo;
    private AccountNetwork.ClanEntry[] clanEntries;
    /**
     * Starts at Integer.MIN_VALUE so that, for any player id other than that value, the first
     * update2 runs refreshClanTitle.
     */
    private int clanRequestVersion = Integer.MIN_VALUE;
    private int backTarget;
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
    private Runnable onClose;
    private float animTime3;
    /**
     * Purchase in flight; cleared when a BuyResult arrives or the client turns out outdated.
     */
    private boolean buyPending;
    private boolean claimPending2;
    /**
     * Redeem request in flight; while set, update2 shakes redeemSlot and gives up after 10 s.
     */
    private boolean dirty3;
    private float redeemTimer;
    private Widget redeemSlot;
    private Widget giftPopup;
    private AccountNetwork.Gift pendingGift;
    /**
     * Compared every frame with GameState.screenIndex; a difference refreshes the gifts button
     * and, on item tabs, the current tab.
     */
    private int selectedIndex = -1;
    /**
     * -1 when idle; otherwise the seconds since a connection attempt began, which update2 abandons
     * after 15 s.
     */
    private float connectTimer = -1;
    /**
     * Online-players widget built in buildHud: a green dot plus a "PLAYERS: n" text, hidden until
     * a count arrives.
     */
    private Widget clanButton;
    private Widget rootPanel;
    private Texture background;
    /**
     * Countdown in seconds to the next GetOnline request; kept at 0 while logged out so the first
     * logged-in frame asks at once.
     */
    private float scrollOffset;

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
        AccountClient client = App.accountClient;
        if (client.loggedIn()) return;
        // Any nonzero sessionEnded stops the attempt and shows the session-ended popup instead of
        // reconnecting.
        if (client.sessionEnded != 0) {
            connectTimer = -1;
            hideWaitPopup();
            showSessionEndedPopup(client);
            return;
        }
        showWaitPopup(pick("Conectando ao servidor...", "Connecting to the server..."));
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
        rootPanel = root.addChild(new Widget(makeDescriptor("GameVersion", new String[]
                {"type", "Text", "font", "Arial", "color", "9B9B9B", "width", "200", "height", "14", "alignX",
                        "Left", "alignY", "Bottom", "paddingX", "22", "paddingY", "38", "textAlignX", "Left",
                        "textAlignY", "Middle"})));
        rootPanel.text = pick("Versão ", "Version ") + AppInfo.getVersion();
        rootPanel.fontScale = 0.7f;

        clanButton = root.addChild(new Widget(makeDescriptor("Online", new String[]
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
        clanButton.addChild(new Widget(makeDescriptor("Dot", new String[]
                {"type", "Image", "width", "12", "height", "12", "alignX", "Right", "alignY", "Top", "paddingX", "0",
                        "paddingY", "24"}))).texture = new TextureRegion(background);

        clanButton.addChild(new Widget(makeDescriptor("Text", new String[]
                {"type", "Text", "width", "170", "height", "35", "alignX", "Right", "alignY", "Top", "paddingX", "20",
                        "paddingY", "12", "font", "Arial", "textAlignX", "Right", "textAlignY", "Middle", "color",
                        "ffffff"})));
        // The counter stays hidden until the first OnlineCount reply, except while
        // MainGame.isBusy, when it shows 128 at once.
        clanButton.visible = false;
        if (MainGame.isBusy()) updatePlayerCount(128);
    }

    /**
     * While logged out, the counter is hidden unless MainGame.isBusy, and the countdown is held at
     * 0. After login, 0 minus the first delta is at most 0, so GetOnline goes out on that frame
     * and the countdown restarts at 15.
     */
    private void updateOnlineCounter(float delta, AccountClient client) {
        if (clanButton == null) return;
        if (!client.loggedIn()) {
            if (!MainGame.isBusy()) clanButton.visible = false;
            scrollOffset = 0;
            return;
        }
        // Asks the server for the online count every 15 seconds.
        scrollOffset -= delta;
        if (scrollOffset <= 0) {
            scrollOffset = 15;
            client.send(new AccountNetwork.GetOnline());
        }
    }

    /**
     * Shows the counter and moves it 110 units left while marketLabel is visible, then writes the
     * player count into its Text child.
     */
    private void updatePlayerCount(int players) {
        if (clanButton == null) return;
        clanButton.visible = true;
        clanButton.offsetX = (marketLabel != null && marketLabel.visible) ? -110 : 0;
        clanButton.setChildText("Text", pick("JOGADORES: ", "PLAYERS: ") + players);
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
        AccountClient client = App.accountClient;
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
            claimPending2 = false;
            dirty3 = false;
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
                    claimPending2 = false;
                    dirty3 = false;
                    buyPending = false;
                    dirty2 = false;
                    pendingTimer = -1;
                    redeemSlot = null;
                    onClose = null;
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
                claimPending2 = false;
                dirty3 = false;
                buyPending = false;
                dirty2 = false;
                pendingTimer = -1;
                redeemSlot = null;
                onClose = null;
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
                            ? pick("Apelido disponivel!", "Nickname available!")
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
                handleMarketEvent(event);
            } else if (event instanceof AccountNetwork.ClanInfo ci) {
                // With the condition as written, the switch to clanTab 1 happens only when a
                // previous ClanInfo with id 0 is replaced by one with a nonzero id; the very first
                // ClanInfo, where old is null, never switches.
                AccountNetwork.ClanInfo old = clanInfo;
                clanInfo = ci;
                if ((old == null || old.id == 0) && clanInfo.id != 0 && old != null) {
                    clanTab = 1;
                    backTarget = 0;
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
                if (pendingClanJoin) {
                    pendingClanJoin = false;
                } else if (!cr.ok) {
                    showMessage(cr.reason == null ? Localizer.translate("TXT_CLAN_JOIN_FAILED") : cr.reason);
                } else if (cr.prize != null) {
                    refreshBalanceLabels();
                    if (cr.reel != null && cr.reel.length > 0)
                        openPackage(pick("BAÚ DO CLÃ", "CLAN CHEST"), "Consumer01", chestFrame, cr.prize,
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
                Runnable cb = onClose;
                onClose = null;
                hideWaitPopup();
                if (cb == null) continue;
                if (rr.ok && rr.dedicated) {
                    // The server's password wins when non-empty; otherwise GameState.roomPassword
                    // is used, and the resolved host and port go to startRoomOnServer.
                    roomPassword = rr.password == null || rr.password.isEmpty() ? GameState.roomPassword : rr.password;
                    startRoomOnServer(App.accountClient.resolveHost(rr.host), rr.port, rr.port);
                } else if (rr.ok) {
                    showMessage(pick("O servidor precisa ser atualizado para criar salas.",
                            "The server must be updated to create rooms."));
                } else {
                    showMessage(rr.reason);
                }
            }
        }
        // Checks the typed nickname once it has stayed unchanged for a moment.
        if (confirmPanel != null && confirmed && contentRoot != null) {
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
        if (selectedIndex != GameState.screenIndex) {
            refreshGiftsButton();
            if (isItemTab()) refreshTab();
        }
        // When getPlayerId no longer matches clanRequestVersion, the clan title is refreshed and,
        // on the clan tab, fresh clan data is requested if logged in.
        if (clanRequestVersion != getPlayerId()) {
            refreshClanTitle();
            if (currentTab == MenuTab.CLAN && App.accountClient != null && App.accountClient.loggedIn())
                App.accountClient.send(new AccountNetwork.GetClan());
        }
        if (clanKnobLeft != null) clanKnobLeft.update(delta);
        if (clanKnobRight != null) clanKnobRight.update(delta);
        if (App.accountClient != null && friendsVersion != App.accountClient.friendsVersion) {
            // The open friends panel is rebuilt at the current clanScroll position, or 0 without
            // one, so an update does not jump the list.
            if (friendsPanel != null) rebuildFriendList(clanScroll == null ? 0 : clanScroll.scroll);
            else refreshFriends();
        }
        if (clanScroll != null) clanScroll.update(delta);
        // While the friends or chat panel is open, this call runs on every frame.
        if (friendsPanel != null || chatPanel != null) {
            if (App.accountClient != null) App.accountClient.requestFriends(false);
        }
        updateChatLists(delta);
        fakeMatchHistory();
        update3(delta);
        updateNetwork(delta);
        tickRankings(delta);
        updateSpin(delta);
        updateSpin2(delta);
        tickQuests(delta);
        updatePass(delta);
        updateGiftPopup(delta);
        tickTimers(delta);
        // The shake offset is sin(redeemTimer × 45) × 4, staying within ±4 units; at redeemTimer
        // 0.035 the angle is about 1.57 and the offset nears 4. After 10 s the request is
        // abandoned with a retry message.
        if (dirty3) {
            redeemTimer += delta;
            if (redeemSlot != null) redeemSlot.offsetX = MathUtils.sin(redeemTimer * 45) * 4;
            if (redeemTimer > 10) {
                dirty3 = false;
                redeemSlot = null;
                hideWaitPopup();
                showMessage(pick("O servidor nao respondeu. Tente de novo.",
                        "The server did not answer. Try again."));
            }
        }
        // animTime3 grows only while a room request is pending; past 8 s the callback is dropped
        // and a retry message is shown.
        if (onClose != null) {
            animTime3 += delta;
            if (animTime3 > 8) {
                onClose = null;
                hideWaitPopup();
                showMessage(pick("O servidor nao respondeu. Tente de novo.",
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
            if (confirmPanel != null) playSound("sfx_menu_confirm");
            resetLoginState();
            refreshBalanceLabels();
            refreshTab();
            maybeOfferEmailVerify(createdNow);
        } else if (response.reason != null && response.reason.startsWith("Versao do jogo diferente")
                && App.accountClient != null) {
            dirty2 = false;
            resetLoginState();
            App.accountClient.markOutdated();
            showSessionEndedPopup(App.accountClient);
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
        return pick("Apelido: 3 a 16 letras, numeros, _ ou -", "Nickname: 3 to 16 letters, digits, _ or -");
    }

    /**
     * Nulls every popup reference together so that setWarning and the nickname check in update2
     * become no-ops, and resets currentIndex to 0; it is called before any new popup is built.
     */
    private void resetLoginState() {
        if (confirmPanel != null) closePopup(confirmPanel, (Runnable) null);
        cancelPanel = null;
        confirmPanel = null;
        nextPopupMode = null;
        emailField = null;
        contentRoot = null;
        codeField = null;
        currentIndex = 0;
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
        confirmPanel = bg;
        // The popup's second child is the panel that holds the title, the fields and the Warning
        // text.
        Widget tar = bg.children.get(1);
        cancelPanel = tar;
        tar.setChildText("Title", createMode ? pick("CRIAR CONTA", "CREATE ACCOUNT") : pick("ENTRAR", "LOGIN"));
        Widget loginText = addWidget("Login/UsernameLabel", tar).setChildText("Text", pick("APELIDO", "NICKNAME"));
        Widget loginField = addWidget("Login/UsernameEdit", tar);
        contentRoot = addTextInput(loginField, "");
        contentRoot.maxLength = 16;
        contentRoot.allowedChars = "_-";
        Widget passText = addWidget("Login/PasswordLabel", tar).setChildText("Text", pick("SENHA", "PASSWORD"));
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
            forgotBtn.setChildText("Title", pick("Esqueci a senha", "Forgot password"));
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
        else showWarning(pick("Entre com a sua conta ou crie uma nova", "Log in to your account or create a new one"));
        setAction(addWidget("Login/CreateNewAccount", tar),
                () -> showLogin(!confirmed, null)).setChildText("Title",
                createMode ? pick("Ja tenho conta", "I have an account") : pick("Criar conta", "Create account"));
        setAction(addWidget("Login/Login", tar),
                (Runnable) this::submitLogin).setChildText("TextTitle", createMode ? pick("CRIAR", "CREATE") : "TXT_LOGIN");
        // Cancel quits the whole application rather than only closing the popup.
        setAction(addWidget("Login/Cancel", tar), () -> Gdx.app.exit()).setChildText("TextTitle", "TXT_QUIT");
    }

    /**
     * Like setWarning, but recolours the text neutral grey for hints that are not errors.
     */
    private void showWarning(String text) {
        setWarning(text, false);
        if (cancelPanel != null) cancelPanel.findChild("Warning").color = Color.valueOf("9B9B9B");
    }

    /**
     * Shows the text in green when good and in red otherwise; null shows an empty warning.
     */
    private void setWarning(String text, boolean good) {
        if (cancelPanel == null) return;
        cancelPanel.setChildText("Warning", text == null ? "" : text);
        cancelPanel.findChild("Warning").color = good ? Color.valueOf("41ec1a") : Color.valueOf("ed1a4c");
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
            setWarning(pick("Digite um e-mail valido (ex.: nome@gmail.com)",
                    "Type a valid e-mail (e.g. name@gmail.com)"), false);
            setFocusedInput(emailField);
            return;
        }
        if (!AccountNetwork.validPassword(password)) {
            setWarning(pick("Senha: 4 a 32 caracteres", "Password: 4 to 32 characters"), false);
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
            App.accountClient.send(r);
            showWaitPopup(pick("Criando a conta...", "Creating the account..."));
        } else {
            AccountNetwork.Login l = new AccountNetwork.Login();
            l.nick = username;
            l.password = password;
            l.platform = MainGame.getPlatformCode();
            l.country = MainGame.getCountry2();
            l.device = DeviceId.awaitDeviceId(3000L);
            l.signature = DeviceId.deviceIdHash;
            App.accountClient.send(l);
            showWaitPopup(pick("Entrando...", "Logging in..."));
        }
    }

    private int currentIndex = 0;
    private String historyTitle = "";
    private TextInput codeField;
    private boolean busy2;
    private float dragStartX;
    private float dragStartY;
    private boolean optionFlag;
    private boolean outdatedIgnored;
    private static final float PANEL_WIDTH = 215;
    private static final float ROW_HEIGHT = 46;
    private static final float PANEL_OFFSET = -30;
    private Widget leftPanel;
    private Widget consumerRoot;
    private GridLayout detailGroup;

    /**
     * Any language other than "pt", null included, maps to "en".
     */
    private static String getLanguageCode() {
        return "pt".equals(GameState.language) ? "pt" : "en";
    }

    /**
     * Maps a server result code to text: arg is the wait in seconds for code 4 and arg2 the tries
     * left for code 2. For example errorMessage(4, 30, 0) gives "Wait 30 s to request another
     * code"; codes such as 0, 1 and 10 fall to the generic message.
     */
    private static String errorMessage(int code, int arg, int arg2) {
        switch (code) {
            case 2:
                return pick("Código errado. Tentativas: " + arg2, "Wrong code. Tries left: " + arg2);
            case 3:
                return pick("Código vencido ou sem tentativas: peça outro",
                        "Code expired or out of tries: request a new one");
            case 4:
                return pick("Espere " + arg + " s para pedir outro código", "Wait " + arg
                        + " s to request another code");
            case 5:
                return pick("O servidor ainda não envia e-mails. Fale com a gente no Discord.",
                        "The server doesn't send e-mails yet. Talk to us on Discord.");
            case 6:
                return pick("Senha incorreta", "Wrong password");
            case 7:
                return pick("Digite um e-mail válido (ex.: nome@gmail.com)",
                        "Type a valid e-mail (e.g. name@gmail.com)");
            case 8:
                return pick("Esse e-mail já é de outra conta", "That e-mail belongs to another account");
            case 9:
                return pick("O seu e-mail já está confirmado", "Your e-mail is already confirmed");
            case 11:
                return pick("Esse já é o seu e-mail", "That is already your e-mail");
            case 12:
                return pick("Senha: 4 a 32 caracteres", "Password: 4 to 32 characters");
            case 13:
                return pick("Muitas tentativas. Espere um pouco.", "Too many tries. Wait a little.");
            default:
                return pick("Algo deu errado. Tente de novo.", "Something went wrong. Try again.");
        }
    }

    /**
     * Base for the other account popups: it closes any open popup, stores the mode in
     * currentIndex, forces confirmed false so the nickname check stays off, and returns the inner
     * panel for the caller to fill.
     */
    private Widget showPopup(int mode, String title) {
        resetLoginState();
        currentIndex = mode;
        confirmed = false;
        Widget bg = openPopup(new String[]{"Login/BG", "Login/Popup"});
        confirmPanel = bg;
        Widget tar = bg.children.get(1);
        cancelPanel = tar;
        tar.setChildText("Title", title);
        return tar;
    }

    /**
     * Without a connection, only a warning is shown in the open popup and busy2 stays false.
     * Otherwise busy2 marks the request in flight, the packet is sent, and the wait popup appears
     * with messageKey as its text when one is given.
     */
    private void sendRequest(Object packet, String messageKey) {
        if (App.accountClient == null || !App.accountClient.connected()) {
            setWarning(pick("Sem conexão com o servidor", "No connection to the server"), false);
            return;
        }
        busy2 = true;
        dragStartX = 0;
        App.accountClient.send(packet);
        if (messageKey != null) showWaitPopup(messageKey);
    }

}
