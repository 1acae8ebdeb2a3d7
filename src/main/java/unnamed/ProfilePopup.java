/*
 * Shows a player profile card over the owning screen. requestProfile builds the card with a
 * spinning wait icon and sends GetProfile. update, driven by the host's tick, then polls the
 * account client until a matching reply fills the card, or until a timeout closes it with a
 * message. fillProfile rebuilds the content widget as the main page: header, follow, clan, report
 * and seasons-or-kick buttons, striped stats and weapon bags. showSeasonsView swaps that content
 * for a season list and back. Outside a match a CharacterModel draws the character in 3D through
 * render, and close or dispose must release it.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.Disposable;
import com.bravobex.game.net.AccountNetwork;

/**
 * Pop-up de perfil de jogador (Userinfo/). {@link #requestProfile} abre o painel
 * com o ícone de espera e manda {@code GetProfile}; {@link #update} preenche o
 * painel quando a resposta chega (ou mostra erro quando o tempo esgota).
 */
final class ProfilePopup implements Disposable {

    /** Pontes do pop-up com a tela dona. */
    interface ProfileHost {
        UiViewport stage();
        /**
         * Every caller reads game().accountClient fresh and checks it for null, because the popup
         * may outlive a connection.
         */
        MainGame game();
        /** Monta as camadas dadas (fundo e card) e devolve a raiz. */
        Widget createWidget(String... canvasPaths);
        /** Fecha a camada dada e roda a ação, se houver. */
        void closeLayer(Widget w, Runnable r);
        /** O pop-up ainda está recebendo a entrada? */
        boolean isTopLayer(Widget root);
        void playSound(String key);
        /** Chamado depois de enviar um convite de clã. */
        default void onClanInviteSent() {}
    }

    private final ProfileHost host;
    /**
     * Selects the in-match layout variants, which have no 3D character canvas.
     */
    private final boolean inGame;

    /**
     * Root returned by host.createWidget, with child 0 as the background and child 1 as the card;
     * non-null exactly while the popup is open.
     */
    private Widget popup;

    /** Bolsa de armas exibida (0 = Bolsa 1, 1 = Bolsa 2). */
    private int bagIndex = 0;
    /** Último estado de amizade pintado no botão Seguir; MAX_VALUE = próprio perfil. */
    private int friendStateCache = Integer.MIN_VALUE;
    /** Já mandou ReportPlayer nesta sessão do pop-up. */
    private boolean reported = false;

    /**
     * update compares this nick with the reply's nick, ignoring case, to tell the current reply
     * from a stale one.
     */
    private String nick;                                  // nick pedido (GetProfile é por nick)
    private AccountNetwork.PlayerProfile profile;         // perfil exibido

    /**
     * content is emptied and refilled by fillHeader and showSeasonsView, so widgets under it live
     * only until the next page switch; characterCanvas stays null in a match.
     */
    private Widget panel, content, waitIcon, characterCanvas, weaponBag;
    /**
     * These are set to null when the seasons page clears content, so refreshFriendButton stops
     * repainting a follow button that is no longer shown.
     */
    private Widget followButton, clanButton, reportButton;
    private CharacterModel preview;           // vista 3D do personagem (criada sob demanda)
    private Runnable openCallback;       // ação de expulsar; null fora da sala
    private boolean openOnLoad;          // abrir direto em Temporadas ao chegar o perfil
    /**
     * Counted down by update only while no profile has been accepted; requestProfile sets it after
     * sending.
     */
    private float timeoutLeft;

    /**
     * Hex strings given both to Color.valueOf and to text descriptors as the "color" attribute.
     */
    private static final String COLOR_GOLD = "ffc83d";
    private static final String COLOR_GRAY = "9b9b9b";
    private static final String COLOR_RED  = "ed1a4c";
    private static final String COLOR_GREEN= "41ec1a";
    private static final String COLOR_ORANGE = "ff9000";

    /** Alpha dos filhos de um botão desativado. */
    private static final float DISABLED_ALPHA = 0.47058824F;
    /**
     * Background alphas of even and odd rows in the stats columns.
     */
    private static final float STRIPE_ALPHA_EVEN     = 0.5882353F;
    private static final float STRIPE_ALPHA_ODD      = 0.19607843F;
    /** Tempo máximo aguardando o servidor antes de mostrar erro e fechar. */
    private static final float TIMEOUT_SECONDS = 6f;

    /**
     * Stores the host only; no widget exists until requestProfile or showProfile.
     */
    ProfilePopup(ProfileHost host, boolean inGame) {
        this.host = host;
        this.inGame = inGame;
    }

    /**
     * Counts as open even while another box (for example a confirmation) sits above it; isShowing
     * also asks the host about input.
     */
    boolean isOpen() { return popup != null; }

    /** Aberto e ainda recebendo a entrada. */
    boolean isShowing() { return popup != null && host.isTopLayer(popup); }

    /** Abre o pop-up e pede o perfil ao servidor da conta. */
    void requestProfile(String nick, Runnable onOpened) {
        MainGame g = host.game();
        // Without a logged-in client, no card is built and popup stays null; openByNick relies on
        // that to leave openOnLoad false.
        if (g.accountClient == null || !g.accountClient.loggedIn()) {
            showMessage(Localizer2.pick(
                    "Sem conexão com o servidor de contas.",
                    "No connection to the account server."));
            return;
        }
        // openPopup closes any previous popup and resets the session state, so the request is sent
        // only after that reset.
        openPopup(nick, onOpened);
        AccountNetwork.GetProfile m = new AccountNetwork.GetProfile();
        m.nick = nick;
        g.accountClient.send(m);
        // Set after openPopup so the wait starts fresh for this request; showProfile never sets it
        // because its profile is already present.
        timeoutLeft = TIMEOUT_SECONDS;
    }

    /** Pede o perfil e abre direto a página de Temporadas quando ele chegar. */
    void openByNick(String nick) {
        requestProfile(nick, null);
        // Must come after requestProfile, because openPopup clears openOnLoad; if the login check
        // failed, popup is null and the flag stays false.
        openOnLoad = popup != null;
    }

    /** Abre com o perfil já em mão.
     *  @param openConfirm se não-null, mostra o botão de expulsar com esta ação. */
    void showProfile(AccountNetwork.PlayerProfile p, Runnable openConfirm) {
        // No request is sent here, and the card is filled at once; with profile non-null, update
        // no longer reads replies for this session.
        openPopup(p.nick, openConfirm);
        fillProfile(p);
    }

    void close() {
        if (popup == null) return;
        Widget p = popup;
        // popup is cleared before the host hides the layer, so isOpen is already false if the
        // host's action reopens or queries the popup.
        popup = null;
        // Clearing profile stops update and refreshFriendButton from working on a closed card.
        profile = null;
        host.closeLayer(p, null);
        // The CharacterModel is released with the card and rebuilt lazily by the next fillProfile.
        if (preview != null) { preview.dispose(); preview = null; }
    }

    /** Chamada no tick da tela dona. */
    void update(float delta) {
        if (popup == null) return;
        MainGame g = host.game();
        // Waiting phase: read a reply, accept it or time out, and spin the wait icon.
        if (profile == null) {
            AccountNetwork.PlayerProfile p =
                    g.accountClient == null ? null : g.accountClient.takePlayerProfile();
            // A reply is accepted when no nick was asked, the reply has no nick, the nicks match
            // ignoring case, or the reply is an error. For example, asking "abc" accepts an ok
            // reply for "ABC" but drops an ok reply for "xyz", and the countdown continues.
            if (p != null && (nick == null || p.nick == null
                    || nick.equalsIgnoreCase(p.nick) || !p.ok)) {
                /* p.ok=false é a resposta de erro do servidor (jogador não
                 * encontrado). Resposta ok com outro nick é de um pedido
                 * anterior: é descartada e o timeout segue. */
                if (!p.ok) {
                    close();
                    showMessage(Localizer2.pick(
                            "Jogador não encontrado.", "Player not found."));
                    return;
                }
                // The reply is used as it stands, including its nick, which then replaces the
                // requested one.
                fillProfile(p);
            } else if ((timeoutLeft -= delta) <= 0) {
                close();
                showMessage(Localizer2.pick(
                        "O servidor não respondeu. Tente de novo.",
                        "The server did not answer. Try again."));
                return;
            }
            // Turns the icon by 360 degrees for each second of delta.
            if (waitIcon != null) waitIcon.rotation -= delta * 360f;
        } else {
            // Checked every tick after loading, so friendship changes from the account server
            // reach the follow button while the card stays open.
            refreshFriendButton();
            if (preview != null) preview.update(delta);
        }
    }

    /** Passe 3D da vista do personagem, desenhado por cima da UI. */
    void render() {
        // Draws only while the card takes input, so a message box above it hides the 3D view, and
        // only once the canvas has a laid-out width.
        if (preview == null || characterCanvas == null || !isShowing()) return;
        if (characterCanvas.width <= 0) return;
        // Clears only depth, which keeps the UI colour already drawn while preventing depth left
        // from earlier drawing from hiding the model.
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        preview.renderInRect(host.stage(), characterCanvas.posX, characterCanvas.posY,
                characterCanvas.width, characterCanvas.height);
    }

    @Override
    public void dispose() {
        // Only the 3D view is owned here; the popup widgets belong to the host's layers.
        if (preview != null) preview.dispose();
        preview = null;
    }

    /* ----- base ------------------------------------------------------ */

    private UiViewport stage() { return host.stage(); }

    /** Cria o widget do layout dado como filho do pai. */
    private Widget addWidget(String canvasPath, Widget parent) {
        // The new widget is built from the named layout in the stage's layout set and appended as
        // the parent's last child.
        Widget w = new Widget(stage().uiLayout.getElement(canvasPath));
        parent.addChild(w);
        return w;
    }

    /** Monta o painel com o ícone de espera e zera o estado da sessão. */
    private void openPopup(String nick, Runnable openConfirm) {
        // Reopening over an open card first releases its layer and 3D view.
        if (popup != null) close();
        this.nick = nick;
        this.openCallback = openConfirm;
        this.profile = null;
        this.openOnLoad = false;
        this.reported = false;
        this.bagIndex = 0;
        // A value refreshFriendButton never produces itself, so the next refresh always paints the
        // new follow button.
        this.friendStateCache = Integer.MIN_VALUE;
        // The host builds the layers in argument order, which is why the card is read as child 1
        // below.
        popup = host.createWidget(inGame ? "Userinfo/BGIG" : "Userinfo/BG",
                inGame ? "Userinfo/PopupIG" : "Userinfo/Popup");
        this.panel = popup.children.get(1);
        this.panel.setChildText("Title", Localizer2.pick("PERFIL DO JOGADOR", "PLAYER PROFILE"));
        this.waitIcon = panel.findChild("WaitIcon");

        /* Clique no fundo, fora do card, fecha. */
        popup.children.get(0).onClick = () -> {
            // Screen coordinates are converted to stage coordinates; a click on the background
            // that lands inside the card's rectangle does not close.
            float mx = stage().scaleX(Gdx.input.getX());
            float my = stage().toWorldY(Gdx.input.getY());
            if (!panel.containsPoint(mx, my)) closePopup();
        };
        panel.onClick = () -> {}; /* cliques no card não chegam ao fundo */
        addWidget(inGame ? "Userinfo/CloseIG" : "Userinfo/Close", panel)
                .onClick = this::closePopup;
        content = addWidget(inGame ? "Userinfo/ContentIG" : "Userinfo/Content", panel);
        // Hidden until fillProfile, so only the title, close button and wait icon show while the
        // request is pending.
        content.visible = false;
        /* Canvas 3D do personagem: só no menu. */
        characterCanvas = inGame ? null
                : addWidget("Userinfo/CharacterCanvas", panel);
        // Played on every open, including showProfile, which needs no request.
        host.playSound("sfx_igm_pause");
    }

    private void closePopup() {
        host.playSound("sfx_menu_back_popup");
        close();
    }

    /** Aplica os dados recebidos sobre o painel montado por openPopup. */
    private void fillProfile(AccountNetwork.PlayerProfile p) {
        // Must be set before fillHeader, because fillButtons calls refreshFriendButton, which does
        // nothing while profile is null.
        this.profile = p;
        this.nick = p.nick;
        // Nothing shows the wait icon again; the next open builds a new card.
        if (waitIcon != null) waitIcon.visible = false;
        content.visible = true;
        panel.setChildText("Title", Localizer2.pick("PERFIL DO JOGADOR", "PLAYER PROFILE"));
        fillHeader(p);
        // Runs after fillHeader so the main page exists to return to; showSeasonsView needs the
        // profile set above.
        if (openOnLoad) {
            openOnLoad = false;
            showSeasonsView(true);
        }
        if (characterCanvas != null) {
            // Created once per session and reused; bag switches change only its weapon.
            if (preview == null) preview = new CharacterModel();
            CharacterDef c = CharacterDef.getByIdOrDefault(p.character);
            // Falls back to character id 1 when the lookup for the profile's id yields null.
            if (c == null) c = CharacterDef.getByIdOrDefault(1);
            preview.setModel(c);
            refreshPreview();
        }
    }

    /* ----- conteúdo -------------------------------------------------- */

    /** Página principal: cabeçalho do jogador, botões, estatísticas e armas. */
    private void fillHeader(AccountNetwork.PlayerProfile p) {
        // Clearing drops the old weapon bag, so the field is reset and fillWeapons adds a fresh
        // one.
        content.children.clear();
        weaponBag = null;
        // The level is derived from xp and drives both the rank icon and the level text.
        int level = ExperienceConfig.getLevelForXp(p.xp);
        Widget info = addWidget("Userinfo/PlayerInfo", content);
        MenuScreen2.addRankIcon(stage(), info.findChild("Avatar"), level, 48F);
        Widget playerNick = info.findChild("PlayerName");
        boolean inClan = p.clanTag != null && !p.clanTag.isEmpty();
        // rawName has no colour markup, so the text width measured for the VIP icon matches the
        // visible text.
        String rawName = inClan ? "[" + p.clanTag + "] " + p.nick : p.nick;
        // <1> switches to palette index 1, orange here, for the tag, and <0> switches back to the
        // default colour.
        playerNick.text = inClan ? "<1>[" + p.clanTag + "]<0> " + p.nick : p.nick;
        if (inClan) playerNick.palette = new Color[]{null, Color.valueOf(COLOR_ORANGE)};
        info.setChildText("Level", Texts.format("TXT_LEVEL", level));
        /* VIP logo depois do nome: padding do nome + largura medida do texto + folga. */
        Widget vip = info.findChild("VIP");
        if (vip != null) {
            vip.visible = p.vip;
            if (p.vip) {
                vip.regionName = GameState.vipIconKey(p.vipLevel);
                GlyphLayout glyph = new GlyphLayout(stage().getFont(playerNick.data.font), rawName);
                // Places the icon right after the name; for example, paddingX 10 and a measured
                // width of 120 give an x offset of 136.
                vip.setOffset(playerNick.data.paddingX + glyph.width + 6f, 0f);
            }
        }
        // The order of these calls sets the child order inside content: buttons, then stats, then
        // the weapon bag.
        fillButtons(p, level);
        fillStats(p);
        fillWeapons(p);
    }

    /** Página de Temporadas (lista das temporadas com nível e tipo de passe) ou,
     *  com {@code show == false}, volta à página principal. As mais antigas que
     *  não cabem viram uma linha de resumo. */
    private void showSeasonsView(boolean show) {
        // Without a loaded profile there is nothing to list, and no sound plays.
        if (profile == null) return;
        host.playSound(show ? "sfx_menu_select" : "sfx_menu_back_popup");
        if (!show) {
            fillHeader(profile);
            return;
        }
        AccountNetwork.PlayerProfile p = profile;
        content.children.clear();
        weaponBag = null;
        reportButton = null;
        clanButton = null;
        followButton = null;
        friendStateCache = Integer.MIN_VALUE; /* os botões acabaram de sumir: força repintar na volta */
        // The page is laid out from the content template's size.
        float w = content.data.width;
        float h = content.data.height;
        addText(content, "Roboto", "ffffff", 0, 0, w, 34,
                Localizer2.pick("TEMPORADAS", "SEASONS") + "  -  " + p.nick, 0.9F, "Left");
        AccountNetwork.SeasonRecord[] seasons =
                p.seasons == null ? new AccountNetwork.SeasonRecord[0] : p.seasons;
        float top = 42, rowH = 38;
        // Rows that fit below the title, keeping 60 units free for the back button. For example, h
        // = 400 gives (400 - 60 - 42) / 38 = 7.8, so 7 rows.
        int maxRows = Math.max(1, (int) ((h - 60 - top) / rowH));
        // When the list overflows, one row slot goes to the summary. With 7 slots and 10 seasons,
        // 6 are listed and the summary reads "+ 4". With exactly 7 seasons, all are listed; with a
        // single slot and several seasons, only the summary shows.
        int shown = seasons.length > maxRows ? maxRows - 1 : seasons.length;
        for (int i = 0; i < shown; i++) {
            AccountNetwork.SeasonRecord sr = seasons[i];
            float y = top + i * rowH;
            // Each row is a black rectangle whose opacity alternates between rows, two units
            // shorter than the row pitch to leave a gap.
            Widget row = content.addChild(new Widget(MenuScreen.makeDescriptor("SeasonRow",
                    new String[]{"type", "Rect", "color", "000000",
                            "opacity", String.valueOf(i % 2 == 0 ? 150 : 50),
                            "width", String.valueOf(w), "height", String.valueOf(rowH - 2)})));
            row.setOffset(0, y);
            // The English name is used only when present, otherwise the Portuguese one; if both
            // are empty the label becomes the word for season plus its number.
            String name = Localizer2.pick(sr.name,
                    sr.nameEn != null && !sr.nameEn.isEmpty() ? sr.nameEn : sr.name);
            if (name == null || name.isEmpty())
                name = Localizer2.pick("Temporada ", "Season ") + sr.season;
            // The name column leaves 190 units on the right for the pass type and level columns;
            // <1> colours the current marker orange through the palette set below.
            Widget seasonName = addText(row, "Arial", "ffffff", 8, 0, w - 190, rowH - 2,
                    sr.current ? name + " <1>" + Localizer2.pick("(atual)", "(current)") : name, 0.72F, "Left");
            seasonName.forceWrap = true;
            if (sr.current) seasonName.palette = new Color[]{null, Color.valueOf(COLOR_ORANGE)};
            addText(row, "Arial", sr.premium ? COLOR_GOLD : COLOR_GRAY, w - 180, 0, 78, rowH - 2,
                    sr.premium ? "PREMIUM" : Localizer2.pick("GRÁTIS", "FREE"), 0.66F, "Center");
            // A season counts as completed only when it has levels and the level has reached the
            // total; for example 40/40 is green and 17/40 stays white.
            boolean maxed = sr.levels > 0 && sr.level >= sr.levels;
            addText(row, "Arial",
                    maxed ? COLOR_GREEN : "ffffff",
                    w - 100, 0, 92, rowH - 2,
                    Localizer2.pick("Nível ", "Level ") + sr.level + "/" + sr.levels, 0.7F, "Right").forceWrap = true;
        }
        // The empty case shows a single centred message two rows tall instead of rows.
        if (seasons.length == 0) {
            addText(content, "Arial", COLOR_GRAY, 0, top, w, rowH * 2,
                    Localizer2.pick("Nenhum passe ainda.", "No passes yet."), 0.8F,
                    "Center");
        } else if (shown < seasons.length) {
            addText(content, "Arial", COLOR_GRAY, 8, top + shown * rowH, w - 16,
                    rowH - 2,
                    Localizer2.pick("+ "
                            + (seasons.length - shown) + " temporada(s) mais antiga(s)", "+ "
                            + (seasons.length - shown) + " older season(s)"), 0.66F,
                    "Left");
        }
        /* Botão VOLTAR no canto inferior direito, com o molde do botão Seguir. */
        Widget back = addWidget("Userinfo/FollowButton", content);
        // Positioned from the template's own size so it sits in the bottom-right corner of
        // content.
        back.setOffset(w - back.data.width, h - back.data.height);
        setTitle(back, Localizer2.pick("VOLTAR", "BACK"));
        setAction(back, () -> showSeasonsView(false));
    }

    /** Rótulo de texto num retângulo em coordenadas locais do pai. */
    private Widget addText(Widget parent, String font, String hex, float x, float y,
                           float w, float h, String text, float textScale, String aX) {
        // Offsets are local to the parent, so rows place their texts relative to their own
        // top-left corner.
        Widget t = parent.addChild(new Widget(
                MenuScreen.makeDescriptor("T",
                        new String[]{"type", "Text", "font", font, "color", hex,
                                "width", String.valueOf(w), "height", String.valueOf(h),
                                "textAlignX", aX, "textAlignY", "Middle"})));
        t.setOffset(x, y);
        t.text = text;
        t.fontScale = textScale;
        return t;
    }

    /**
     * Entry for the host; it does nothing until a profile has loaded.
     */
    void showSeasons() { showSeasonsView(true); }

    /** O perfil é o da conta logada neste cliente? */
    private boolean isSelf(AccountNetwork.PlayerProfile p) {
        MainGame g = host.game();
        AccountNetwork.Profile acc = g.accountClient == null ? null : g.accountClient.profile;
        // Prefers the account id when the logged-in account profile is known, and otherwise
        // compares nicks ignoring case.
        return acc != null ? acc.id == p.id : p.nick.equalsIgnoreCase(GameState.playerName);
    }

    /** Botões: Seguir, Clã, Denunciar e Temporadas ou Expulsar. */
    private void fillButtons(AccountNetwork.PlayerProfile p, int level) {
        boolean self = isSelf(p);
        // Must be assigned before refreshFriendButton, which paints this widget.
        followButton = addWidget("Userinfo/FollowButton", content);
        // Paints because friendStateCache was reset by openPopup or by the seasons page before
        // this new button was created.
        refreshFriendButton();
        /* Jogador com clã: pedir para entrar (se eu não tenho clã). Sem clã:
         * líder ou vice pode convidar. */
        clanButton = addWidget("Userinfo/ClanButton", content);
        // A non-zero clanId means the viewed player belongs to a clan.
        if (p.clanId != 0) {
            // The tag goes on a second line of the button title.
            String ct = p.clanTag != null && !p.clanTag.isEmpty()
                    ? "\n" + "[" + p.clanTag + "]" : "";
            setTitle(clanButton, Texts.translate("TXT_CLAN") + ct);
            // Asking to join is offered only on someone else's profile and only while the local
            // player has no clan.
            boolean canInvite = !self && GameState.clanId == 0;
            setAction(clanButton, canInvite
                    ? () -> confirm(Localizer2.pick(
                            "Pedir para entrar no clã " + clanLabel(p) + "?",
                            "Ask to join the clan " + clanLabel(p) + "?"),
                            () -> requestJoinClan(p.clanId)) : null);
        } else {
            // Inviting needs the local player to be in a clan as its leader or vice, and the
            // viewed player to be someone else.
            boolean canInvite = !self && GameState.clanId != 0
                    && (GameState.clanLeader || GameState.clanVice);
            setTitle(clanButton, Texts.translate(canInvite ? "TXT_SEND_JOIN_CLAN" : "TXT_CLAN"));
            setAction(clanButton, canInvite ? () -> inviteToClan(p.nick) : null);
        }
        reportButton = addWidget("Userinfo/ReportButton", content);
        setTitle(reportButton, Texts.translate("TXT_REPORT"));
        // Disabled on the own profile and after a report; reported survives the trip to the
        // seasons page because fillButtons reads it again.
        setAction(reportButton, !self && !reported
                ? () -> confirm(Localizer2.pick(
                        "Denunciar " + p.nick + "? A denúncia vai para a equipe do jogo.",
                        "Report " + p.nick + "? The report goes to the game staff."),
                        () -> reportPlayer(p)) : null);
        /* Sem ação de expulsar (ou no próprio perfil): botão TEMPORADAS. */
        if (openCallback == null || self) {
            Widget season = addWidget("Userinfo/BanButton", content);
            setTitle(season, Localizer2.pick("TEMPORADAS", "SEASONS"));
            // Gives the seasons button a different background region and lets its title wrap
            // instead of shrinking to fit.
            if (season.findChild("BG") != null) season.findChild("BG").regionName = "F_BUTTON_BUY_CONSUMER";
            if (season.findChild("Title") != null) { season.findChild("Title").fitToBox = false; season.findChild("Title").forceWrap = true; }
            setAction(season, () -> showSeasonsView(true));
        }
        if (openCallback != null && !self) {
            Widget kick = addWidget("Userinfo/BanButton", content);
            setTitle(kick, Localizer2.pick("EXPULSAR", "KICK"));
            // The callback is captured now; confirming closes the card first and then runs it.
            final Runnable open = openCallback;
            setAction(kick, () -> confirm(Localizer2.pick(
                    "Expulsar " + p.nick + " da sala? Ele não consegue entrar de novo nesta sala.",
                    "Kick " + p.nick + " from the room? They can't join this room again."),
                    () -> { close(); open.run(); }));
        }
    }

    /** "[TAG] Nome" do clã do perfil. */
    private static String clanLabel(AccountNetwork.PlayerProfile p) {
        // Either part may be missing; for example tag "ABC" with no name gives "[ABC] ".
        return (p.clanTag != null && !p.clanTag.isEmpty() ? "[" + p.clanTag + "] " : "")
                + (p.clanName == null ? "" : p.clanName);
    }

    /** Reflete no botão Seguir o estado de amizade atual; só repinta quando o
     *  estado muda. */
    private void refreshFriendButton() {
        if (followButton == null || profile == null) return;
        AccountNetwork.PlayerProfile p = profile;
        MainGame g = host.game();
        // State codes: MAX_VALUE for the own profile, -1 with no client, otherwise friendState's
        // value. 0 means friends, 1 a received request, 2 a sent request, and anything else a
        // plain follow.
        int st = isSelf(p) ? Integer.MAX_VALUE
                : g.accountClient == null ? -1
                : g.accountClient.friendState(p.nick);
        // Called every tick, so it returns early unless the state changed since the last paint.
        if (st == friendStateCache) return;
        friendStateCache = st;
        if (st == Integer.MAX_VALUE) {
            setTitle(followButton, Texts.translate("TXT_FOLLOW"));
            // On the own profile the follow button stays visible but disabled.
            setAction(followButton, null);
        } else if (st == 0) { // já são amigos
            setTitle(followButton, Localizer2.pick(
                    "DESFAZER\nAMIZADE", "UNFRIEND"));
            setAction(followButton, () -> confirm(Localizer2.pick(
                    "Desfazer a amizade com \"" + p.nick + "\"?",
                    "Unfriend \"" + p.nick + "\"?"), () -> removeFriend(p.id)));
        } else if (st == 2) { // pedido enviado
            setTitle(followButton, Texts.translate("TXT_CANCEL_REQUEST_"));
            // Cancelling a sent request sends the same RemoveFriend message as unfriending,
            // without a confirmation.
            setAction(followButton, () -> removeFriend(p.id));
        } else if (st == 1) { // pedido recebido
            setTitle(followButton, Texts.translate("TXT_CONFIRM"));
            setAction(followButton, () -> acceptFriend(p.id));
        } else {
            setTitle(followButton, Texts.translate("TXT_FOLLOW"));
            setAction(followButton, () -> sendFriendRequest(p.nick));
        }
    }

    /** Título do botão; "\n" literais viram quebra de linha. */
    private static void setTitle(Widget button, String text) {
        Widget title = button.findChild("Title");
        if (title == null) return;
        // Turns two-character backslash-n sequences, as found in translated strings, into real
        // line breaks; the title is then scaled to fit its box.
        title.text = text.replace("\\n", "\n");
        title.fitToBox = true;
    }

    /** Ação do botão; sem ação, os filhos ficam esmaecidos. */
    private static void setAction(Widget button, Runnable handler) {
        button.onClick = handler;
        // The dimming is applied to the children, not the button; a null handler also removes the
        // click.
        float a = handler == null ? DISABLED_ALPHA : 1F;
        for (Widget w : button.children) w.alpha = a;
    }

    /** Estatísticas em duas colunas de linhas zebradas. */
    private void fillStats(AccountNetwork.PlayerProfile p) {
        Widget dataRoot = addWidget("Userinfo/DataContent", content);
        // Read only for its height, which sets the vertical pitch of the stat rows.
        UiElement row = stage().uiLayout.getElement("Userinfo/LeftItemInfo");
        String[][] left = {
                {Texts.translate("TXT_MATCH"), String.valueOf(p.matches)},
                {Texts.translate("TXT_KILLDEATH"), "<1>" + p.kills + "<0>/<2>" + p.deaths},
                {Localizer2.pick("Ganhou/Perdeu/Saiu", "Won/Lost/Left"),
                        "<1>" + p.wins + "<0>/<2>" + p.losses + "<0>/<2>" + p.quits}};
        String[][] right = {
                {Texts.translate("TXT_RANK"), p.ranking > 0 ? String.valueOf(p.ranking) : "--"},
                {Texts.translate("TXT_MVP"), String.valueOf(p.mvp)},
                {Texts.translate("TXT_EQUIPMENT"), String.valueOf(p.equipment)}};
        Color[] palette = {
            null, Color.valueOf(COLOR_GREEN), Color.valueOf(COLOR_RED)
        };
        for (int c = 0; c < 2; c++) {
            String[][] src = c == 0 ? left : right;
            for (int i = 0; i < src.length; i++) {
                Widget e = dataRoot.addChild(new Widget(
                        cloneRow(c == 0 ? "Userinfo/LeftItemInfo" : "Userinfo/RightItemInfo",
                                c == 0 ? 74 : 60)));
                // Rows are stacked by index at the template row's height.
                e.offsetY = i * row.height;
                Widget bg = e.findChild("BG");
                if (bg != null) {
                    // A copy, so setting alpha on this row never changes the shared Color
                    // constants.
                    bg.color = Color.BLACK.cpy();
                    bg.alphaOverride = i % 2 == 0 ? STRIPE_ALPHA_EVEN : STRIPE_ALPHA_ODD;
                }
                Widget title = e.findChild("Title");
                if (title != null) {
                    title.text = src[i][0];
                    title.color = Color.WHITE.cpy();
                    title.forceWrap = true;
                    title.fontScale = 0.7F;
                }
                Widget data = e.findChild("Data");
                if (data != null) {
                    data.text = src[i][1];
                    data.color = Color.WHITE.cpy();
                    data.palette = palette;
                    data.forceWrap = true;
                }
            }
        }
    }

    /** Copia um molde de linha, ajustando as larguras de Title e Data à coluna
     *  de dados dada. */
    private UiElement cloneRow(String path, float dataWidth) {
        UiElement src = stage().uiLayout.getElement(path);
        // The copy's child list is emptied and refilled from src, with Title and Data replaced by
        // resized versions and other children kept as they are.
        UiElement clone = src.withAttributes();
        clone.children.clear();
        for (UiElement child : src.children)
            if ("Title".equals(child.id)) clone.children.add(child.withAttributes(
                    "width", String.valueOf(src.width - dataWidth - 14),
                    "paddingX", "8"));
            else if ("Data".equals(child.id)) clone.children.add(child.withAttributes(
                    "width", String.valueOf(dataWidth),
                    "paddingX", "8", "textAlignX", "Right"));
            else clone.children.add(child);
        return clone;
    }

    /** Alterna a bolsa exibida; a Bolsa 2 só se o jogador a tiver. */
    private void selectBag(int index) {
        // Selecting the shown bag does nothing, and bag 2 cannot be selected when the player does
        // not have it.
        if (profile == null || index == bagIndex) return;
        if (index == 1 && !profile.bag2) return;
        bagIndex = index;
        host.playSound("sfx_menu_select");
        // Only the weapon panel and the 3D weapon are rebuilt; the header, buttons and stats stay.
        fillWeapons(profile);
        refreshPreview();
    }

    /**
     * Slot templates; the arrays below line up with them by index.
     */
    private static final String[] WEAPON_SLOT_PATHS = {
            "Userinfo/WeaponSlot1", "Userinfo/WeaponSlot2",
            "Userinfo/WeaponSlot3", "Userinfo/WeaponSlot4"};
    /** Arma mostrada num slot vazio (null = nenhuma). */
    private static final String[] DEFAULT_WEAPONS =
            {"M4A1", null, "KNIFE AR7", null};
    /** Ícone genérico da categoria de cada slot. */
    private static final String[] WEAPON_SPRITES =
            {"F_GUN_RIFFLE", "F_GUN_PISTOL", "F_MELEE", "F_GRENADE"};

    /** Painel das armas: os 4 slots da bolsa selecionada e os botões de bolsa. */
    private void fillWeapons(AccountNetwork.PlayerProfile p) {
        // Replaces the previous panel so repeated bag switches do not stack panels in content.
        if (weaponBag != null) weaponBag.removeFromParent();
        weaponBag = addWidget("Userinfo/WeaponBag", content);

        String[] items = bagIndex == 1 ? p.bag2Items : p.bag1Items;
        int[] levels = bagIndex == 1 ? p.bag2Levels : p.bag1Levels;
        for (int i = 0; i < WEAPON_SLOT_PATHS.length; i++) {
            Widget slot = addWidget(WEAPON_SLOT_PATHS[i], weaponBag);

            // Missing, null or empty entries fall back to the slot's default. For example, in a
            // bag whose slots 3 and 4 are empty, slot 3 shows the default knife and slot 4 shows
            // "no equipment" with the category icon.
            String weaponId = items != null && i < items.length
                    && items[i] != null && !items[i].isEmpty() ? items[i]
                    : DEFAULT_WEAPONS[i];
            WeaponDef weapon = weaponId == null ? null : WeaponDef.findByName(weaponId);
            // Missing levels count as 0.
            int level = levels != null && i < levels.length ? levels[i] : 0;

            Widget gunLabel = slot.findChild("Gun");
            if (gunLabel != null) {
                gunLabel.text = weapon == null ?
                        Texts.translate("TXT_NOEQUIP") : weapon.name;
                gunLabel.forceWrap = true;
            }

            /* Nível só nos dois primeiros slots. */
            if (slot.findChild("LV") != null)
                slot.setChildText("LV", weapon != null && i < 2
                        && StarRating.hasMembers(weapon)
                        ? Texts.format("TXT_WEAPON_LEVEL_NO_CAP", level + 1) : "");

            /* Sem imagem da arma, cai no ícone translúcido da categoria. */
            Widget iconHost = slot.findChild("IMG") != null ? slot.findChild("IMG") : slot;
            // The category icon is used when the weapon is unknown or when attachPreview returns
            // null for it.
            if (weapon == null || WeaponPreview.attachPreview(iconHost, weapon,
                    slot.data.width - 20, 38) == null) {
                Widget icon = addIcon(iconHost, "MenuUI", WEAPON_SPRITES[i],
                        slot.data.width - 60, 30);
                if (icon != null) icon.alpha = 0.3F;
            }

            // Stars appear only above level 0; for example, level 3 in slot 1 shows stars next to
            // a label reading level 4.
            if (i < 2 && weapon != null && StarRating.hasMembers(weapon) && level > 0) {
                Widget star = addWidget("UpgradeStar/ListStar", slot);
                star.setOffset(i == 0 ? 20f : 75f, 60f);
                StarRating.setSmallStars(star, level);
            }
        }

        addWidget("Userinfo/WeaponSlotSplit", weaponBag);

        Widget bag1 = addWidget("Userinfo/WeaponBag1", weaponBag);
        Widget bag2 = addWidget("Userinfo/WeaponBag2", weaponBag);
        // Without a second bag its button is hidden, and selectBag refuses index 1 as well.
        bag2.visible = p.bag2;
        // Each bag button shows its selected or unselected background according to bagIndex.
        setBagVisibility(bag1, bagIndex == 0);
        setBagVisibility(bag2, bagIndex == 1);
        bag1.onClick = () -> selectBag(0);
        bag2.onClick = () -> selectBag(1);
    }

    /** Mostra BG1 (selecionado) ou BG2 (não selecionado) do botão de bolsa. */
    private static void setBagVisibility(Widget bag, boolean firstSelected) {
        if (bag.findChild("BG1") != null) bag.findChild("BG1").visible = firstSelected;
        if (bag.findChild("BG2") != null) bag.findChild("BG2").visible = !firstSelected;
    }

    /** A vista 3D mostra o 1º slot da bolsa selecionada (vazio -> M4A1). */
    private void refreshPreview() {
        // Only exists outside a match and after fillProfile.
        if (preview == null || profile == null) return;
        String[] items = bagIndex == 1 ? profile.bag2Items : profile.bag1Items;
        WeaponDef w = items != null && items.length > 0
                && items[0] != null && !items[0].isEmpty()
                ? WeaponDef.findByName(items[0]) : null;
        // The M4A1 fallback also covers a first-slot name that findByName cannot resolve.
        if (w == null) w = WeaponDef.findByName("M4A1");
        preview.setWeapon(w);
    }

    /** Ícone de sprite centrado, escalado para caber em width x height
     *  mantendo a proporção; null se o sprite ou o pai não existirem. */
    private Widget addIcon(Widget parent, String sheet, String group, float width, float height) {
        // Returns null when the sheet, the frame group or the parent is missing, so callers must
        // check the result.
        SpriteSheet s = sheet != null && !sheet.isEmpty() ? stage().getSprite(sheet) : null;
        SpriteSheet.FrameGroup fr = s != null && group != null
                ? s.findGroup(group) : null;
        if (parent == null || fr == null) return null;
        // Keeps the aspect ratio; for example, a 100x50 frame in a 140x30 box scales by min(1.4,
        // 0.6) = 0.6 to 60x30.
        float s2 = Math.min(width / fr.width, height / fr.height);
        return parent.addChild(new Widget(
                MenuScreen.makeDescriptor("Icon", new String[]{"type", "Sprite",
                        "sprite", sheet, "frame", group,
                        "width", String.valueOf(fr.width * s2),
                        "height", String.valueOf(fr.height * s2),
                        "alignX", "Center", "alignY", "Middle", "stretch", "true"})));
    }

    /* ----- ações: amizade / clã / denúncia --------------------------- */

    /** Pré-checagem das ações que dependem da conta online. */
    private boolean ensureConnected() {
        MainGame g = host.game();
        // The same test as in requestProfile, repeated because the connection may drop while the
        // card is open.
        if (g.accountClient == null || !g.accountClient.loggedIn()) {
            showMessage(Localizer2.pick(
                    "Sem conexão com o servidor de contas.",
                    "No connection to the account server."));
            return false;
        }
        return true;
    }

    private void sendFriendRequest(String nick) {
        if (!ensureConnected()) return;
        AccountNetwork.AddFriend m = new AccountNetwork.AddFriend();
        m.nick = nick;
        // accountClient is known to be non-null here because ensureConnected returned true.
        host.game().accountClient.send(m);
        // No local state changes here; the button changes only when friendState reports a new
        // state on a later tick.
        host.playSound("sfx_menu_confirm");
    }

    /** Desfaz a amizade ou cancela o pedido enviado. */
    private void removeFriend(int friendId) {
        if (!ensureConnected()) return;
        AccountNetwork.RemoveFriend m = new AccountNetwork.RemoveFriend();
        // Takes the viewed player's id from the profile, not a nick.
        m.id = friendId;
        host.game().accountClient.send(m);
        host.playSound("sfx_menu_back_popup");
    }

    private void acceptFriend(int friendId) {
        if (!ensureConnected()) return;
        AccountNetwork.AnswerFriend m = new AccountNetwork.AnswerFriend();
        m.id = friendId;
        m.accept = true;
        host.game().accountClient.send(m);
        host.playSound("sfx_menu_confirm");
    }

    /** Convida o jogador para o meu clã e desativa o botão. */
    private void inviteToClan(String nick) {
        if (!ensureConnected()) return;
        AccountNetwork.ClanAction m = new AccountNetwork.ClanAction();
        m.action = 4; // convite
        m.nick = nick;
        host.game().accountClient.send(m);
        // The host is told about the invite before the button is disabled.
        host.onClanInviteSent();
        host.playSound("sfx_menu_confirm");
        // Disabled for this page only; fillButtons decides again from GameState when the main
        // page is rebuilt.
        setAction(clanButton, null);
    }

    /** Pede para entrar no clã do jogador e desativa o botão. */
    private void requestJoinClan(int clanId) {
        if (!ensureConnected()) return;
        AccountNetwork.ClanAction m = new AccountNetwork.ClanAction();
        m.action = 0; // pedido de entrada
        m.clanId = clanId;
        host.game().accountClient.send(m);
        host.playSound("sfx_menu_confirm");
        // Like the invite, this disables the button only until the main page is rebuilt.
        setAction(clanButton, null);
    }

    /** Denuncia o jogador; uma vez por sessão do pop-up. */
    private void reportPlayer(AccountNetwork.PlayerProfile p) {
        if (!ensureConnected()) return;
        AccountNetwork.ReportPlayer m = new AccountNetwork.ReportPlayer();
        m.id = p.id;
        m.nick = p.nick;
        host.game().accountClient.send(m);
        // Stays true until openPopup starts a new session.
        reported = true;
        setAction(reportButton, null);
        showMessage(Localizer2.pick(
                "Denúncia enviada. Obrigado!", "Report sent. Thank you!"));
    }

    /** Caixa de mensagem só com OK. */
    private void showMessage(String text) {
        // Message boxes are separate host layers, so they also appear after the card has closed,
        // as in the timeout and error paths of update.
        Widget root = host.createWidget("MessageBox/BG", "MessageBox/Popup");
        Widget card = root.children.get(1);
        if (card.findChild("Message") != null) {
            card.findChild("Message").fitToBox = true;
        }
        card.setChildText("Message", text);
        // OK closes this box only.
        addWidget("MessageBox/OK", card).onClick = () -> host.closeLayer(root, null);
    }

    /** Caixa de confirmação Sim/Não; Sim fecha a caixa e roda {@code onYes}. */
    private void confirm(String text, Runnable onYes) {
        Widget root = host.createWidget("MessageBox/BG", "MessageBox/Popup");
        Widget card = root.children.get(1);
        if (card.findChild("Message") != null) {
            card.findChild("Message").fitToBox = true;
        }
        card.setChildText("Message", text);
        // Yes hands onYes to host.closeLayer, which closes the box and then runs it; No closes with
        // no action.
        addWidget("MessageBox/YES", card).onClick = () -> host.closeLayer(root, onYes);
        addWidget("MessageBox/NO", card).onClick = () -> host.closeLayer(root, null);
    }

    /* ----- dados de amostra ------------------------------------------ */

    /** Perfil de amostra, com as duas bolsas e três temporadas. */
    static AccountNetwork.PlayerProfile createSampleProfile() {
        // A complete profile built locally, useful to show the card without the account server,
        // for example through showProfile.
        AccountNetwork.PlayerProfile p = new AccountNetwork.PlayerProfile();
        p.ok = true;
        p.id = 4821;
        p.nick = "Matador99";
        p.xp = 250000;
        p.kills = 5200;
        p.deaths = 3100;
        p.headshots = 1733;
        p.matches = 640;
        p.wins = 300;
        p.losses = 290;
        p.quits = 50;
        p.mvp = 80;
        p.ranking = 1;
        p.vip = true;
        p.vipLevel = 3;
        p.online = true;
        p.createdAt = 1760000000000L;
        p.clanId = 7;
        p.clanTag = "GDV";
        p.clanName = "Gangue do Vale";
        p.character = 3;
        p.bag2 = true;
        p.bag1Items = new String[]{"AK47", "DESERT EAGLE", "KNIFE AR7", "FRAG GRENADE"};
        p.bag1Levels = new int[]{3, 1, 0, 0};
        p.bag2Items = new String[]{"AWM", "MP 412", "", ""};
        p.bag2Levels = new int[]{4, 0, 0, 0};
        p.equipment = 23;

        String[][] names = {{"TEMPORADA 3: VERÃO SANGRENTO", "SEASON 3: BLOODY SUMMER"},
                {"TEMPORADA 2: CARNAVAL DE FOGO", "SEASON 2: CARNIVAL OF FIRE"},
                {"TEMPORADA 1: NATAL DE CHUMBO", "SEASON 1: CHRISTMAS OF LEAD"}};
        int[] sLevels = {17, 40, 40};
        // Seasons are stored newest first, the order showSeasonsView lists them in.
        p.seasons = new AccountNetwork.SeasonRecord[names.length];
        for (int i = 0; i < names.length; i++) {
            AccountNetwork.SeasonRecord sr = new AccountNetwork.SeasonRecord();
            // Season numbers count down from 3 to 1 as the index rises.
            sr.season = names.length - i;
            sr.name = names[i][0];
            sr.nameEn = names[i][1];
            sr.levels = 40;
            sr.level = sLevels[i];
            // The first and third seasons are premium and only the first is current, so the list
            // exercises both pass colours and the current marker.
            sr.premium = i != 1;
            sr.current = i == 0;
            p.seasons[i] = sr;
        }
        return p;
    }
}
