/*
 * Runs the account forms of the main menu: password recovery in two steps, e-mail confirmation and
 * e-mail change. It also shows the network-failure, session-ended and outdated-client popups, and
 * builds sample rooms, gifts, market data and a shop table. Each form reuses the same Login popup
 * nodes, relabels them and wires buttons and Enter keys to submit methods. Those methods check
 * input locally and pass a request to sendRequest. Replies arrive at handleResetResult and
 * handleEmailResult, which clear busy and either move to the next form or show a warning. The
 * fields busy, formMode, dragOriginX, dragOriginY and the shared text inputs link these steps, and
 * tickTimers(delta) advances the cooldown and the timeout.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountClient;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.LanDiscovery;
import java.util.ArrayList;
import java.util.List;

public class MainMenuScreen extends BaseScreen {
    private enum MenuTab {HOME, INVENTORY, SHOP, MULTIPLAYER, RANKING, QUESTS, CLAN, PASS}

    private final CharacterModel backpack = new CharacterModel();
    private final UiNode videoEdit;
    private UiNode videoEditRoot;
    private boolean dirty;
    private TextInput playerEdit;
    private UiNode popupRoot;
    /**
     * Number of the form now shown, compared with STEP_RESET_CODE, MODE_EMAIL_VERIFY and
     * MODE_EMAIL_CHANGE. handleEmailResult treats 0 as no form open and then reports errors in a
     * message box instead of the inline warning.
     */
    private int formMode = 0;
    /**
     * While true, every send and submit method returns at once. The result handlers and the
     * 12-second timeout in tickTimers set it back to false.
     */
    private boolean busy;
    /**
     * Seconds added up by tickTimers while busy is true. Once the total passes 12, the wait is
     * dropped with a server-did-not-answer warning.
     */
    private float dragOriginX;
    /**
     * Resend cooldown in seconds. It is set to 60 when a code goes out and counted down by
     * tickTimers. While it is positive, resends are refused with errorMessage(4, seconds left, 0).
     */
    private float dragOriginY;
    /**
     * Keeps showSessionEndedPopup from stacking a second popup. Only the play-here button clears
     * it.
     */
    private boolean sessionPopupShown;
    private UiNode profileRoot;


// Password recovery: modes 1 (identifier) and 2 (code + new password).
    //   1 - identifier (nickname/e-mail) to receive the code
    //   2 - 6-digit code + new password
    private static final int STEP_RESET_CODE = 2;

    /**
     * Opens the first recovery step: one field prefilled with identifier, or empty when it is
     * null, limited to 64 characters with allowedChars set to @._-+. Enter and SEND both call
     * sendResetRequest, and BACK returns to the login form.
     */
    private void showResetRequest(String identifier) {
        UiNode popup = showPopup(1, Lang.pick("RECUPERAR SENHA", "RESET PASSWORD"));
        find("Login/UsernameLabel", popup).setText("Text", Lang.pick("CONTA", "ACCOUNT"));
        playerEdit = createInput(find("Login/UsernameEdit", popup), identifier == null ? "" : identifier);
        playerEdit.maxLength = 64;
        playerEdit.allowedChars = "@._-+";
        playerEdit.placeholder = Lang.pick("apelido ou e-mail", "nickname or e-mail");
        playerEdit.enterAction = () -> sendResetRequest(playerEdit.getText());
        showWarning(Lang.pick("Enviaremos um código para o e-mail da conta", "We'll send a code to the account's e-mail"));
        onClick(find("Login/Login", popup), () -> sendResetRequest(playerEdit.getText()))
                .setText("TextTitle", Lang.pick("ENVIAR", "SEND"));
        onClick(find("Login/Cancel", popup), () -> showLogin(false, null))
                .setText("TextTitle", Lang.pick("VOLTAR", "BACK"));
        focus(playerEdit);
    }

    private void sendResetRequest(String text) {
        if (busy) {
            return;
        }
        // Null and whitespace-only input both become an empty identifier and stop here with a
        // warning, so no request goes out without an account name.
        String identifier = text == null ? "" : text.trim();
        if (identifier.isEmpty()) {
            setWarning(Lang.pick("Digite o apelido ou o e-mail da conta", "Type the account's nickname or e-mail"), false);
            return;
        }
        // The cooldown is checked only from the code step, so from the first step a request goes
        // out even while a timer runs. With 12.3 seconds left, ceil gives 13 for the message.
        if (formMode == STEP_RESET_CODE && dragOriginY > 0) {
            setWarning(errorMessage(4, (int) Math.ceil(dragOriginY), 0), false);
            return;
        }
        // Remembered so the code form's confirm and resend buttons target the same account without
        // retyping it.
        nickToConfirm = identifier;
        AccountNetwork.PasswordResetRequest request = new AccountNetwork.PasswordResetRequest();
        request.who = identifier;
        request.lang = getLanguageCode();
        sendRequest(request, Lang.pick("Enviando...", "Sending..."));
    }

    /**
     * Second recovery step: a 6-character code field and a masked new-password field of up to 32
     * characters. Enter in the code field moves focus to the password, and Enter there submits.
     * The resend link sends nickToConfirm again and is subject to the cooldown.
     */
    private void showResetCodeForm() {
        UiNode popup = showPopup(STEP_RESET_CODE, Lang.pick("RECUPERAR SENHA", "RESET PASSWORD"));
        find("Login/UsernameLabel", popup).setText("Text", Lang.pick("CÓDIGO", "CODE"));
        codeEdit = createInput(find("Login/UsernameEdit", popup), "");
        codeEdit.maxLength = 6;
        codeEdit.allowedChars = "";
        codeEdit.placeholder = Lang.pick("6 números", "6 digits");
        find("Login/PasswordLabel", popup).setText("Text", Lang.pick("SENHA NOVA", "NEW PASSWORD"));
        passwordEdit = createInput(find("Login/PasswordEdit", popup), "");
        passwordEdit.maxLength = 32;
        passwordEdit.masked = true;
        codeEdit.enterAction = () -> focus(passwordEdit);
        passwordEdit.enterAction = this::submitResetCode;
        showWarning(Lang.pick("Se a conta existir, o código chegou no e-mail dela (olhe o spam)",
                "If the account exists, the code was sent to its e-mail (check spam)"));
        onClick(find("Login/CreateNewAccount", popup), () -> sendResetRequest(nickToConfirm))
                .setText("Title", Lang.pick("Reenviar código", "Resend code"));
        onClick(find("Login/Login", popup), (Runnable) this::submitResetCode)
                .setText("TextTitle", Lang.pick("CONFIRMAR", "CONFIRM"));
        onClick(find("Login/Cancel", popup), () -> showLogin(false, null))
                .setText("TextTitle", Lang.pick("VOLTAR", "BACK"));
        focus(codeEdit);
    }

    private void submitResetCode() {
        if (busy || codeEdit == null || passwordEdit == null) {
            return;
        }
        // Non-digits are stripped before counting, so "12-34-56" becomes 123456 and passes, while
        // "12345" fails and focus returns to the code field.
        String code = codeEdit.getText().replaceAll("[^0-9]", "");
        if (code.length() != 6) {
            setWarning(Lang.pick("Digite os 6 números do código", "Type the 6 digits of the code"), false);
            focus(codeEdit);
            return;
        }
        // The password rule lives in AccountNetwork.validPassword. A failure shows
        // errorMessage(12, 0, 0) and puts focus on the password field.
        if (!AccountNetwork.validPassword(passwordEdit.getText())) {
            setWarning(errorMessage(12, 0, 0), false);
            focus(passwordEdit);
            return;
        }
        AccountNetwork.PasswordResetConfirm confirm = new AccountNetwork.PasswordResetConfirm();
        confirm.who = nickToConfirm;
        confirm.code = code;
        confirm.password = passwordEdit.getText();
        confirm.lang = getLanguageCode();
        sendRequest(confirm, Lang.pick("Trocando a senha...", "Changing the password..."));
    }

    private void handleResetResult(AccountNetwork.PasswordResetResult result) {
        busy = false;
        hideLoading();
        if (result.done) {
            // The new password is read back from the form first because the automatic login below
            // needs it. If passwordEdit is null, the login goes out with an empty password.
            String newPassword = passwordEdit == null ? "" : passwordEdit.getText();
            playSound("sfx_menu_confirm");
            setWarning(Lang.pick("Senha alterada!", "Password changed!"), true);
            AccountNetwork.Login login = new AccountNetwork.Login();
            login.nick = result.nick;
            login.password = newPassword;
            login.platform = MainGame.getPlatformCode();
            login.country = MainGame.getCountry2();
            // Waits for the device id with a 3000L limit before filling the login, then adds the
            // stored hash as the signature.
            login.device = DeviceId.awaitDeviceId(3000L);
            login.signature = DeviceId.deviceIdHash;
            dirty = true;
            App.accountClient.send(login);
            showLoading(Lang.pick("Senha alterada! Entrando...", "Password changed! Logging in..."));
            return;
        }
        // Status 1 means a code was sent. The 60-second cooldown starts. The code form opens
        // unless it is already showing, in which case only a code-resent notice appears.
        if (result.status == 1) {
            boolean onCodeScreen = formMode == STEP_RESET_CODE;
            dragOriginY = 60.0F;
            if (!onCodeScreen) {
                showResetCodeForm();
            } else {
                setWarning(Lang.pick("Código reenviado (olhe também o spam)", "Code sent again (check spam too)"), true);
            }
            return;
        }
        // Any other status becomes a localized error built from the status, the wait in seconds
        // and the tries left.
        setWarning(errorMessage(result.status, result.waitSeconds, result.triesLeft), false);
    }

// ---- E-mail verification ---------------------------------------------------

    private AccountNetwork.Profile currentProfile() {
        // Null when there is no account client or when the client has no profile yet.
        return App.accountClient == null ? null : App.accountClient.profile;
    }

    private void showEmailVerifyForm(boolean requestNow) {
        UiNode popup = showPopup(MODE_EMAIL_VERIFY, Lang.pick("CONFIRMAR E-MAIL", "CONFIRM E-MAIL"));
        find("Login/UsernameLabel", popup).setText("Text", Lang.pick("CÓDIGO", "CODE"));
        codeEdit = createInput(find("Login/UsernameEdit", popup), "");
        codeEdit.maxLength = 6;
        codeEdit.allowedChars = "";
        codeEdit.placeholder = Lang.pick("6 números", "6 digits");
        codeEdit.enterAction = this::submitEmailCode;
        AccountNetwork.Profile profile = currentProfile();
        // The reward shown is the profile's emailReward. With no profile, it is 1000 when
        // MainGame.isBusy() is true and 0 otherwise. A reward of 0 or less leaves the label empty.
        int reward = profile == null
                ? (MainGame.isBusy() ? 1000 : 0)
                : profile.emailReward;
        UiNode help = find("Login/PasswordLabel", popup);
        help.setText("Text", reward > 0 ? Lang.pick("PRÊMIO: " + reward + " MOEDAS", "REWARD: " + reward + " COINS") : "");
        help.child("Text").color = Color.valueOf("ffd200");
        UiNode change = onClick(find("Login/ForgotPass", popup), (Runnable) this::showChangeEmailForm);
        change.setText("Title", Lang.pick("E-mail errado? Trocar e-mail", "Wrong e-mail? Change it"));
        change.offsetY = -6.0F;
        popup.child("Warning").offsetY = 14.0F;
        // The masked address comes from the profile when one exists, otherwise from
        // GameState.email.
        String address = profile != null ? AccountNetwork.maskEmail(profile.email) : AccountNetwork.maskEmail(GameState.email);
        showWarning(Lang.pick("Código enviado para " + address + " (olhe o spam)",
                "Code sent to " + address + " (check spam)"));
        onClick(find("Login/CreateNewAccount", popup), () -> sendEmailVerify(true))
                .setText("Title", Lang.pick("Reenviar código", "Resend code"));
        onClick(find("Login/Login", popup), (Runnable) this::submitEmailCode)
                .setText("TextTitle", Lang.pick("CONFIRMAR", "CONFIRM"));
        onClick(find("Login/Cancel", popup), (Runnable) this::resetLoginState)
                .setText("TextTitle", Lang.pick("DEPOIS", "LATER"));
        focus(codeEdit);
        // With requestNow, the first code is asked for as a non-resend request, which skips the
        // cooldown check. The form is already built, so the reply can update its warning.
        if (requestNow) {
            showWarning(Lang.pick("Enviando o código...", "Sending the code..."));
            sendEmailVerify(false);
        }
    }

    private void sendEmailVerify(boolean resend) {
        if (busy) {
            return;
        }
        // Only resends are throttled; a first request always goes through when not busy.
        if (resend && dragOriginY > 0) {
            setWarning(errorMessage(4, (int) Math.ceil(dragOriginY), 0), false);
            return;
        }
        AccountNetwork.EmailVerifyRequest request = new AccountNetwork.EmailVerifyRequest();
        request.resend = resend;
        request.lang = getLanguageCode();
        sendRequest(request, null);
        // The cooldown starts locally right after a resend is passed to sendRequest, so a second
        // press within 60 seconds is refused even before the server answers.
        if (resend) {
            dragOriginY = 60.0F;
        }
    }

    private void submitEmailCode() {
        if (busy || codeEdit == null) {
            return;
        }
        // Same digit stripping and length check as the reset code, but here focus is not moved on
        // failure.
        String code = codeEdit.getText().replaceAll("[^0-9]", "");
        if (code.length() != 6) {
            setWarning(Lang.pick("Digite os 6 números do código", "Type the 6 digits of the code"), false);
            return;
        }
        AccountNetwork.EmailVerifyConfirm verify = new AccountNetwork.EmailVerifyConfirm();
        verify.code = code;
        sendRequest(verify, Lang.pick("Confirmando...", "Confirming..."));
    }

    /**
     * Builds the change form: a new-address field with allowedChars @._-+ and a masked
     * current-password field. Enter steps from address to password and then submits, and BACK
     * closes through resetLoginState.
     */
    private void showChangeEmailForm() {
        UiNode popup = showPopup(MODE_EMAIL_CHANGE, Lang.pick("TROCAR E-MAIL", "CHANGE E-MAIL"));
        find("Login/UsernameLabel", popup).setText("Text", Lang.pick("E-MAIL NOVO", "NEW E-MAIL"));
        emailEdit = createInput(find("Login/UsernameEdit", popup), "");
        emailEdit.maxLength = 64;
        emailEdit.allowedChars = "@._-+";
        find("Login/PasswordLabel", popup).setText("Text", Lang.pick("SENHA", "PASSWORD"));
        passwordEdit = createInput(find("Login/PasswordEdit", popup), "");
        passwordEdit.maxLength = 32;
        passwordEdit.masked = true;
        emailEdit.enterAction = () -> focus(passwordEdit);
        passwordEdit.enterAction = this::submitEmailChange;
        showWarning(Lang.pick("A senha atual confirma que é você", "Your current password confirms it's you"));
        onClick(find("Login/Login", popup), (Runnable) this::submitEmailChange)
                .setText("TextTitle", Lang.pick("TROCAR", "CHANGE"));
        onClick(find("Login/Cancel", popup), (Runnable) this::resetLoginState)
                .setText("TextTitle", Lang.pick("VOLTAR", "BACK"));
        focus(emailEdit);
    }

    private void submitEmailChange() {
        if (busy || emailEdit == null || passwordEdit == null) {
            return;
        }
        String email = emailEdit.getText().trim().toLowerCase();
        if (!AccountNetwork.validEmail(email)) {
            setWarning(errorMessage(7, 0, 0), false);
            focus(emailEdit);
            return;
        }
        // Only emptiness is checked here; the password itself travels in the request with the new
        // address.
        if (passwordEdit.getText().isEmpty()) {
            setWarning(Lang.pick("Digite a sua senha", "Type your password"), false);
            focus(passwordEdit);
            return;
        }
        AccountNetwork.ChangeEmail change = new AccountNetwork.ChangeEmail();
        change.email = email;
        change.password = passwordEdit.getText();
        change.lang = getLanguageCode();
        sendRequest(change, Lang.pick("Trocando o e-mail...", "Changing the e-mail..."));
    }

    private void handleEmailResult(AccountNetwork.EmailResult result) {
        busy = false;
        hideLoading();
        // Status 0 means confirmed: the form closes, the balance labels refresh, and the message
        // names the coin count when result.coins is positive.
        if (result.status == 0) {
            resetLoginState();
            playSound("sfx_menu_confirm");
            refreshBalanceLabels();
            showMessage(result.coins > 0
                    ? Lang.pick("E-mail confirmado! Você ganhou " + result.coins + " moedas.",
                    "E-mail confirmed! You got " + result.coins + " coins.")
                    : Lang.pick("E-mail confirmado!", "E-mail confirmed!"));
            return;
        }
        // Status 9 also closes the form, but reports its error in a message box.
        if (result.status == 9) {
            resetLoginState();
            showMessage(errorMessage(result.status, 0, 0));
            return;
        }
        // Status 1 means a code went out. If the verify form is not open, it is opened without a
        // new request and the 60-second cooldown starts. Either way the warning shows the address
        // from the reply.
        if (result.status == 1) {
            if (formMode != MODE_EMAIL_VERIFY) {
                showEmailVerifyForm(false);
                dragOriginY = 60.0F;
            }
            setWarning(Lang.pick("Código enviado para " + result.email + " (olhe o spam)",
                    "Code sent to " + result.email + " (check spam)"), true);
            return;
        }
        // With no form open, the error goes to a message box, since there is no inline warning to
        // write to.
        if (formMode == 0) {
            showMessage(errorMessage(result.status, result.waitSeconds, result.triesLeft));
        } else {
            setWarning(errorMessage(result.status, result.waitSeconds, result.triesLeft), false);
        }
    }

    private void maybeOfferEmailVerify(boolean force) {
        AccountNetwork.Profile profile = currentProfile();
        // Nothing is offered without a profile, when emailOn is false, or when the address is
        // already verified.
        if (profile == null || !profile.emailOn || profile.emailVerified) {
            return;
        }
        if (force) {
            showEmailVerifyForm(true);
            return;
        }
        // Whole days since the epoch in UTC, at 86,400,000 ms per day. The reminder appears at
        // most once per UTC day, and the day is saved before the message so a later visit that day
        // skips it.
        long today = System.currentTimeMillis() / (24 * 3600 * 1000L);
        if (GameState.mailRemindDay == today) {
            return;
        }
        GameState.mailRemindDay = today;
        GameState.save();
        // The suffix is either the localized reward phrase or a plain period. The English text
        // appends the same suffix, so both languages end the sentence the same way.
        String reward = profile.emailReward > 0
                ? Lang.pick(" e ganhe " + profile.emailReward + " moedas!", " and get " + profile.emailReward + " coins!")
                : ".";
        showMessage(Lang.pick("Confirme o seu e-mail para recuperar a conta se esquecer a senha" + reward,
                "Confirm your e-mail so you can recover your account if you forget the password" + (reward.equals(".") ? "." : reward)),
                () -> showEmailVerifyForm(true));
    }

    /**
     * Runs both timers from the frame delta. The cooldown drains towards zero and may dip slightly
     * below it, which still counts as expired. The busy clock grows until it passes 12, about 721
     * frames at 1/60 s each.
     */
    private void tickTimers(float delta) {
        if (dragOriginY > 0) {
            dragOriginY -= delta;
        }
        if (busy) {
            dragOriginX += delta;
            if (dragOriginX > 12f) {
                busy = false;
                hideLoading();
                setWarning(Lang.pick("O servidor não respondeu. Tente de novo.",
                        "The server did not answer. Try again."), false);
            }
        }
    }

    private static Array<LanDiscovery.Room> createSampleRooms() {
        String[][] seed = {
                {"Sala do Duda", "Duda", "BR"},
                {"WWWWWWWWWWWWWWWWWWWWWWWW", "MMMMMMMMMMMMMMMM", "PT"},
                {"Night ops", "Mike", "US"},
                {"Los pibes", "Nico", "AR"},
                {"Sem pais", "Anon", ""},
                {"Sala cheia", "Ana", "BR"}
        };
        Array<LanDiscovery.Room> rooms = new Array<>();
        for (int i = 0; i < seed.length; i++) {
            LanDiscovery.Room room = new LanDiscovery.Room();
            room.host = "127.0.0." + (2 + i);
            room.name = seed[i][0];
            room.owner = seed[i][1];
            room.country = seed[i][2];
            // Maps cycle through MapRegistry.MAP_NAMES by index, and mode alternates between 0 and
            // 1.
            room.map = MapRegistry.MAP_NAMES[i % MapRegistry.MAP_NAMES.length];
            room.mode = i % 2;
            room.maxPlayers = 10;
            // Rooms 0 to 4 hold 1 to 5 players, and room 5 is full at 10 of 10. State is 1 for
            // rooms 0 and 3, pings run from 20 to 95 in steps of 15, and rooms 1 and 2 are locked.
            room.players = i == 5 ? 10 : 1 + i;
            room.state = i % 3 == 0 ? 1 : 0;
            room.pingMs = 20 + i * 15;
            room.locked = i == 1 || i == 2;
            rooms.add(room);
        }
        return rooms;
    }

    /** Vale-presentes de teste. */
    private static AccountNetwork.Gift[] createTestGifts() {
        // Each row is kind, amount and days. The items array at the same index supplies the item
        // string, which is null for most rows. Codes run from TESTE0 to TESTE8.
        int[][] shape = {
                {0, 5000, 0},
                {1, 100, 0},
                {2, 0, 7},
                {3, 0, 3},
                {4, 0, 0},
                {5, 0, 30},
                {8, 2, 0},
                {8, 1, 0},
                {8, 0, 0}
        };
        String[] items = {null, null, "AK47 CAMO", "3", null, null, null, null, null};
        AccountNetwork.Gift[] out = new AccountNetwork.Gift[shape.length];
        for (int i = 0; i < shape.length; i++) {
            AccountNetwork.Gift g = new AccountNetwork.Gift();
            g.code = "TESTE" + i;
            g.kind = shape[i][0];
            g.amount = shape[i][1];
            g.days = shape[i][2];
            g.item = items[i];
            out[i] = g;
        }
        return out;
    }

    /** Mercado fictício local: alguns anúncios de gente fantasma, os seus e um histórico. */
    private static AccountNetwork.MarketData createSampleMarket() {
        AccountNetwork.MarketData m = new AccountNetwork.MarketData();
        m.enabled = true;
        // A fee of 10 percent matches the history payout below: a sold deal receives price minus
        // price/10, so 5200 gives 4680.
        m.feePercent = 10;
        m.minPrice = 100;
        m.maxPrice = 10000000;
        m.maxListings = 10;
        m.minLevel = 5;
        // kinds, items and lastPrice are parallel arrays of three entries, one per item.
        m.kinds = new int[]{0, 0, 0};
        m.items = new String[]{"0", "1", "2"};
        m.lastPrice = new int[]{700, 1750, 5200};
        // {id, tipo, item, preço, idade(s), vendedor, é-meu}
        Object[][] offers = {
                {11, 0, "2", 4800, 7200, "Andarilho", true},
                {10, 0, "0", 650, 600, "Matador99", false},
                {9, 0, "2", 4500, 3000, "ZeDaBala", false},
                {8, 0, "1", 1800, 9000, "Lia", false},
                {7, 0, "0", 900, 300, "Andarilho", true},
                {6, 1, "AK47 GOLD", 25000, 20000, "Rei_do_Crime", false},
                {5, 0, "0", 700, 40000, "Bruno", false},
        };
        // Columns are cast from Object, so a value of the wrong type in a row throws
        // ClassCastException when this runs.
        m.offers = new AccountNetwork.MarketListing[offers.length];
        for (int i = 0; i < offers.length; i++) {
            AccountNetwork.MarketListing l = new AccountNetwork.MarketListing();
            l.id = (Integer) offers[i][0];
            l.kind = (Integer) offers[i][1];
            l.item = (String) offers[i][2];
            l.price = (Integer) offers[i][3];
            l.age = (Integer) offers[i][4];
            l.seller = (String) offers[i][5];
            l.mine = (Boolean) offers[i][6];
            m.offers[i] = l;
        }
        // Each row is {id, item, price, age}, and kind is always 0. The two rows carry the same
        // item, price and age as the offers marked as mine above.
        int[][] mine = {
                {1, 2, 4800, 7200},
                {2, 0, 900, 300},
        };
        m.mine = new AccountNetwork.MarketListing[mine.length];
        for (int i = 0; i < mine.length; i++) {
            AccountNetwork.MarketListing l = new AccountNetwork.MarketListing();
            l.id = mine[i][0];
            l.kind = 0;
            l.item = String.valueOf(mine[i][1]);
            l.price = mine[i][2];
            l.age = mine[i][3];
            m.mine[i] = l;
        }
        // Each row is {item, price, sold flag, age}. Unsold deals receive 0, and a sold 1750
        // receives 1575 through integer division.
        int[][] hist = {
                {2, 5200, 1, 3600},
                {0, 700, 0, 90000},
                {1, 1750, 1, 200000},
        };
        m.history = new AccountNetwork.MarketDeal[hist.length];
        for (int i = 0; i < hist.length; i++) {
            AccountNetwork.MarketDeal d = new AccountNetwork.MarketDeal();
            d.kind = 0;
            d.item = String.valueOf(hist[i][0]);
            d.price = hist[i][1];
            d.sold = hist[i][2] == 1;
            d.received = d.sold ? d.price - d.price / 10 : 0;
            d.age = hist[i][3];
            m.history[i] = d;
        }
        return m;
    }

    /**
     * Expects mobyGifts to hold at least five entries, since the templates read indices 0 to 4. A
     * shorter array throws ArrayIndexOutOfBoundsException.
     */
    private static AccountNetwork.ShopTable buildShopTable(AccountNetwork.Gift[] mobyGifts) {
        AccountNetwork.ShopTable table = new AccountNetwork.ShopTable();
        table.boxIds = new int[]{0, 1, 2, 3};
        // A caixa 3 tem nome, moldura e cor próprios.
        table.boxNames = new String[]{null, null, null, "CAIXA DE NATAL"};
        table.boxSprites = new String[]{null, null, null, null};
        table.boxFrames = new String[]{null, null, null, "F_CHRISTMAS_BOX"};
        table.boxColors = new String[]{null, null, null, "ed1b4c"};
        // Prêmios por caixa
        List<AccountNetwork.Gift> prizes = new ArrayList<>();
        List<Integer> prizeBoxes = new ArrayList<>();
        // The seven drop percentages add up to 100 and line up index by index with the seven
        // templates and rarities.
        float[] dropPercent = {40f, 25f, 15f, 10f, 6f, 3.5f, 0.5f};
        int[] prizeRarity = {1, 1, 2, 2, 3, 4, 5};
        AccountNetwork.Gift[] templates = {
                mobyGifts[0], mobyGifts[2], mobyGifts[3], mobyGifts[4],
                mobyGifts[2], mobyGifts[3], mobyGifts[2]};
        // Four boxes times seven templates gives 28 prizes. The box number of each prize is
        // recorded in a parallel list at the same position.
        for (int box = 0; box < 4; box++) {
            for (int i = 0; i < templates.length; i++) {
                // A new Gift is made per entry so one box can differ from another, as with kind -1
                // on prize index 20, the last prize of box 2.
                AccountNetwork.Gift gift = new AccountNetwork.Gift();
                // o último prêmio da caixa 2 tem kind -1
                gift.kind = (box == 2 && i == templates.length - 1) ? -1 : templates[i].kind;
                gift.amount = templates[i].amount;
                gift.days = templates[i].days;
                gift.item = templates[i].item;
                gift.rarity = prizeRarity[i];
                prizes.add(gift);
                prizeBoxes.add(box);
            }
        }
        table.boxPrizeBox = prizeBoxes.stream().mapToInt(Integer::intValue).toArray();
        table.boxPrizes = prizes.toArray(new AccountNetwork.Gift[0]);
        table.boxPrizeChance = new float[table.boxPrizes.length];
        for (int i = 0; i < table.boxPrizes.length; i++) {
            // i % 7 repeats the same odds in every box: entry 9 is box 1's third prize at 15
            // percent.
            table.boxPrizeChance[i] = dropPercent[i % dropPercent.length];
        }
        return table;
    }

    private static String serverAddress() {
        // A forcedMode, when set, takes priority over the saved map name.
        return MainGame.forcedMode != null ? MainGame.forcedMode : GameState.mapName;
    }

    /** Não deu para falar com o servidor (rede): oferece tentar de novo. */
    private void showConnectFailure() {
        // No popup is shown while MainGame.isBusy() is true.
        if (MainGame.isBusy()) {
            return;
        }
        UiNode popup = createOverlay(new String[]{"MessageBox/BG", "MessageBox/Popup"});
        // Child 1 is the popup and child 0 the background, in the order of the paths passed to
        // createOverlay.
        UiNode root = popup.children.get(1);
        root.child("Message").fitToBox = true;
        root.setText("Message", Lang.pick("Falha ao conectar ao servidor.\nVerifique sua internet ou tente mais tarde.",
                "Could not connect to the server.\nCheck your internet or try again later."));
        // RETRY closes the popup and then calls connect.
        onClick(find("MessageBox/OK", root), () -> closePopup(popup, this::connect))
                .setText("TextTitle", Lang.pick("TENTAR DE NOVO", "RETRY"));
    }

    /**
     * Outro aparelho/janela assumiu esta conta, ou o servidor desconectou: avisa e deixa
     * voltar a jogar aqui.
     */
    private void showSessionEndedPopup(AccountClient client) {
        // && binds before ||, so this stops when a popup is already up, or when MainGame is busy
        // with anything other than the "sessionended" start name.
        if (sessionPopupShown || MainGame.isBusy() && !"sessionended".equals(MainGame.startGameName)) {
            return;
        }
        sessionPopupShown = true;
        // An outdated client gets the update popup instead, and the flag stays set.
        if (client.outdated()) {
            showOutdatedPopup();
            return;
        }
        // A sessionEnded of 2 picks the server-disconnect text; any other value picks the
        // account-opened-elsewhere text.
        boolean supersededElsewhere = client.sessionEnded != 2;
        UiNode popup = createOverlay(new String[]{"MessageBox/BG", "MessageBox/Popup"});
        UiNode root = popup.children.get(1);
        root.child("Message").fitToBox = true;
        root.setText("Message", supersededElsewhere
                ? Lang.pick("Sua conta foi aberta em outra janela ou aparelho.\nEsta janela foi desconectada.",
                "Your account was opened in another window or device.\nThis window was disconnected.")
                : Lang.pick("Você foi desconectado pelo servidor.", "You were disconnected by the server."));
        // Order on PLAY HERE: the flag is cleared first so a later ending can show again, then
        // resumeSession runs, then connect.
        onClick(find("MessageBox/OK", root), () -> closePopup(popup, () -> {
            sessionPopupShown = false;
            client.resumeSession();
            connect();
        })).setText("TextTitle", Lang.pick("JOGAR AQUI", "PLAY HERE"));
    }

    /** Cliente desatualizado: manda baixar a versão nova. */
    private void showOutdatedPopup() {
        UiNode popup = createOverlay(new String[]{"MessageBox/BG", "MessageBox/Popup"}).children.get(1);
        popup.child("Message").fitToBox = true;
        popup.setText("Message", Lang.pick(
                "NOVA VERSÃO DISPONÍVEL!\nSeu jogo (versão " + AppInfo.getVersion() + ") está desatualizado. "
                        + "Baixe a versão nova no site para continuar jogando.",
                "NEW VERSION AVAILABLE!\nYour game (version " + AppInfo.getVersion() + ") is out of date. "
                        + "Download the new version from the website to keep playing."));
        // UPDATE NOW opens the download page and then exits the app; the NO button exits straight
        // away.
        onClick(find("MessageBox/YES", popup), () -> {
            Gdx.net.openURI("https://game-site.example/download");
            Gdx.app.exit();
        }).setText("TextTitle", Lang.pick("ATUALIZAR AGORA", "UPDATE NOW"));
        onClick(find("MessageBox/NO", popup), () -> Gdx.app.exit()).setText("TextTitle", "TXT_QUIT");
    }

    private static final class Tween {
        UiNode actor;
        float fromX;
        float fromY;
        /**
         * Pairs an actor with a starting position and a speed that defaults to 1.5.
         */
        float speed = 1.5f;
    }

    private static final class LoginData {
        String itemId = "Consumer01";
        String title;
        String subtitle;
        String detail = "";
        GameItem item;
        boolean owned;
        String icon;
    }

    private enum ShopCategory {INVENTORY, WEAPON, SKINS, CHARACTER, CONSUMER, VIP, BOXES, MARKET}

    private static final class ItemInfo {
        String title;
        String subtitle;
        String subtitle2;
        String footer;
        GameItem item;
    }

    private GameItem selectedItem;

    /**
     * Shared by the recovery, verify and change forms. Each form replaces the inputs it uses, and
     * the submit methods return early while the ones they need are null.
     */
    private TextInput codeEdit;
    private TextInput passwordEdit;
    private TextInput emailEdit;
    /**
     * Starts empty and holds the identifier from the latest sendResetRequest. submitResetCode
     * sends it as who, and the resend link reuses it.
     */
    private String nickToConfirm = "";

    /** Tela de e-mail: confirmar o código recebido (e-mail atual). */
    private static final int MODE_EMAIL_VERIFY = 3;
    /** Tela de e-mail: trocar o endereço (senha + e-mail novo). */
    private static final int MODE_EMAIL_CHANGE = 4;

    static final String[] ICON_NAMES;
    static final String COL_GOLD = "d4a017";
}
