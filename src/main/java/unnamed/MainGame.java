/*
 * Acts as the game's entry point. Static fields set before create() carry startup overrides and
 * pending login or start targets, and create() applies them on top of the saved GameState before
 * choosing the first screen. Each frame, render() runs in a fixed order: it throttles the frame
 * rate on mobile, reads mouse deltas, moves account-server results into GameState, sends the
 * loadout when it changes, draws the current screen, and runs the reconnection backoff. After that
 * it preloads match sounds on mobile and draws friend notices over the screen. The instance owns
 * the UI, the audio, the account client and any hosted room until dispose().
 */
package unnamed;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.bravobex.game.net.AccountClient;
import com.bravobex.game.net.AccountNetwork;

import java.util.Locale;
import java.util.function.IntConsumer;

public class MainGame extends Game {
    public static boolean autoHost = false;
    public static int forcedBotLevel = -1;
    public static int forcedMatchMode = -1;
    public static String joinHost = null;
    public static String screenshotPath = null;
    /** Roteiro opcional repassado ao AssetTrace na inicializacao. */
    public static String assetTracePath = null;
    /** Sink opcional chamado no init da aplicacao para setar os icones da janela. */
    public static java.util.function.Consumer<com.badlogic.gdx.graphics.Pixmap[]> iconConsumer = null;
    /** Acao opcional rodada em create(), antes da tela inicial. */
    public static Runnable startupAction = null;

    /** Repassa o limite de FPS do jogador ao limitador da plataforma, no mobile. */
    public static void applyFrameRate() {
        // The volatile field is copied to a local first, so the null check and the call use the
        // same value even if another thread replaces the limiter in between.
        IntConsumer limiter = frameLimiter;
        if (limiter != null && isMobile()) limiter.accept(GameState.fpsLimit);
    }
    /** Overrides opcionais da inicializacao. */
    public static int forcedGraphicsLevel = -1;
    /**
     * Like the other forced values, -1 or null means no override; create() applies each one only
     * after GameState.load().
     */
    public static float forcedFov = -1f;
    public static float forcedSensitivity = -1f;
    public static String forcedCrosshair = null;
    public static String forcedLanguage = null;
    public static boolean benchmark = false;
    public static String forcedMap = null;
    public static float[] forcedOffsets = null;
    public static String startScreenName = null;
    public static String startRoomName = null;
    public static String startGameName = null;

    public static float screenshotDelay = 2.5f;

    public static boolean hasScreenshotDelay = false;
    /** --warmsounds: o inicio automatico (--autohost) espera os sons da partida carregarem. */
    public static boolean warmSounds = false;
    /** Dono da sala inicia a partida sozinho ao abrir o saguao. */
    public static boolean autoStartMatch = false;

    public UiViewport stage;
    public Skin skin;
    /** Player de efeitos sonoros do menu. */
    public SoundBank soundPlayer;
    /** Player separado para os sons da partida, criado sob demanda em {@link #getSoundPlayer()}. */
    private SoundBank audioPlayer;

    /**
     * Any value above zero makes isBusy() true, which stops automatic reconnection.
     */
    public static int forcedBotCount = 0;
    public static boolean busyPast = false;

    public static volatile java.util.function.IntConsumer frameLimiter = null;
    /**
     * Zero means no frame has been timed yet, so the first throttled frame does not sleep.
     */
    private long lastFrameTime = 0;
    /**
     * This is set once, on the first frame that preloads sounds, and is never cleared, so the
     * logged time is measured from that frame.
     */
    private long loadStartTime = 0;

    public static boolean screenshotRun = false;
    public static String botBackItem = null;

    public static boolean phasesCompleted = false;

    /** Pais do dispositivo, normalizado para o handshake da conta. */
    public static String getCountry2() {
        return AccountNetwork.country(Locale.getDefault().getCountry());
    }

    /** Plataforma reportada no handshake da conta: 1 no mobile, 0 no resto. */
    public static int getPlatformCode() {
        return isMobile() ? 1 : 0;
    }

    /** Verdadeiro nos backends Android e iOS. */
    public static boolean isMobile() {
        // This is false before the backend sets Gdx.app, so static helpers can be called early
        // without failing.
        return Gdx.app != null && (Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS);
    }

    /** Verdadeiro quando algum modo especial de inicializacao esta ativo; nesse caso
     *  a reconexao automatica fica desligada. */
    public static boolean isBusy() {
        // Pending credentials, a requested start screen, room or game, dev mode, or any positive
        // forcedBotCount each count as busy.
        return autoHost || busyPast || joinHost != null || screenshotPath != null
            || startScreenName != null || startRoomName != null || startGameName != null
            || forcedBotCount > 0;
    }

    /** Player dos sons da partida, criado na primeira chamada. */
    public SoundBank getSoundPlayer() {
        // The match code and the menu-side preload in render() share this one instance, so sounds
        // preloaded in the menu are already loaded when a match starts.
        if (audioPlayer == null) audioPlayer = new SoundBank();
        return audioPlayer;
    }

    /** Carregamento em andamento; isDone() = sons da partida pre-carregados. */
    public interface Loader { boolean isDone(); }

    public Loader getLoader() { return getSoundPlayer()::isPreloadDone; }

    /** Verdadeiro no mobile com graficos no nivel baixo. */
    public static boolean isLowEndDevice() {
        return isMobile() && GameState.graphicsLevel == 0;
    }

    /** Musica do menu em reproducao. */
    private Music menuMusic;
    /** Indice (em menuTrackNames) da musica tocada; avanca conforme cada uma termina. */
    private int trackIndex;
    /** Musicas do menu, tocadas em sequencia. */
    private static final String[] menuTrackNames = {
        "MenuTrackMachinesOfWar.wav", "MenuTrackConvergeceOriginalMix.wav", "MenuTrackProgenitorOriginalMix.wav",
    };

    /** Cliente do servidor de contas. */
    public AccountClient accountClient;
    /** Avisos de amizade recebidos em qualquer tela. */
    public final FriendNoticePopup friendNotices = new FriendNoticePopup();
    /** Ultimo loadout enviado ao servidor; so reenvia quando muda. */
    private String lastSentLoadout = null;
    /** Servidor de sala hospedado por este jogo, se houver. */
    public LocalServer roomHost;
    public static String[] commandLineArgs = null;

    @Override
    public void create() {
        // Se uma instancia anterior ficou no ar, libera a conexao dela antes de a nova ligar.
        if (instance != null && instance != this) instance.closeAccount();
        // This is set before anything else runs, so a later create() on another object can find
        // this instance and close its account connection.
        instance = this;
        CharacterModel.preload();
        MenuScreen2.resetIconSheet();
        WallpaperManager.reset();
        PbrGoldShader.resetWhiteTexture();
        GoldEnvmapMaterials.clearCache();
        PakArchive.install();
        if (assetTracePath != null) AssetTrace.install(assetTracePath);
        applyWindowIcons();
        if (startupAction != null) startupAction.run();
        // Saved settings load first so the forced overrides below replace them; applyFrameRate()
        // then passes the saved fpsLimit to the limiter.
        GameState.load();
        applyFrameRate();
        // Only a forcedGraphicsLevel of 0 or more applies.
        if (forcedGraphicsLevel >= 0) GameState.graphicsLevel = forcedGraphicsLevel;
        if (forcedFov > 0f) GameState.fov54 = forcedFov;
        if (forcedSensitivity > 0f) GameState.mouseSensitivity = forcedSensitivity;
        // Override da mira: estilo, cor e contorno separados por virgula
        if (forcedCrosshair != null) {
            // For example, "2,5,1" sets style 2, colour 5 and outline on, and "3" changes only the
            // style. A part that is not a number makes parseInt throw, which aborts create().
            String[] fp = forcedCrosshair.split(",");
            GameState.xhairStyle = Integer.parseInt(fp[0].trim());
            if (fp.length > 1) GameState.xhairColor = Integer.parseInt(fp[1].trim());
            if (fp.length > 2) GameState.xhairOutline = fp[2].trim().equals("1");
        }
        if (isMobile()) TouchControls.enabled = true;
        // The early return leaves stage, skin, soundPlayer and accountClient null, which is why
        // render() and dispose() check them for null.
        if (!AssetPaths.levelMapExists()) {
            setScreen(new MissingAssetsScreen());
            return;
        }
        // Aplica o override de idioma antes de qualquer tela ser construída, para que todos os
        // textos sejam renderizados no idioma correto
        if (forcedLanguage != null) {
            // Any value other than "en", compared without case, selects "pt".
            GameState.language = forcedLanguage.equalsIgnoreCase("en") ? "en" : "pt";
        }
        Texts.setLanguage(GameState.language);
        stage = new UiViewport();
        skin = UiTheme.createSkin();
        soundPlayer = new SoundBank();
        // On mobile these two limits are lowered before the player is used.
        if (isMobile()) { SoundBank.maxSimultaneous = 6; SoundBank.maxQueued = 24; }
        soundPlayer.volume = GameState.volume;
        accountClient = new AccountClient();

        // "splash" always opens the SplashScreen, even in dev mode. Dev mode, a pending user or
        // any other start screen name opens the main menu directly. With none of these set, the
        // SplashScreen opens.
        boolean inPreviewMode = !"splash".equals(startScreenName)
            && (autoHost || joinHost != null || startScreenName != null);
        setScreen(inPreviewMode ? new MainMenuScreen(this) : new SplashScreen(this));
    }

    /** Toca a musica do menu via [Music] do LibGDX; ao terminar uma faixa, passa para a
     *  proxima de menuTrackNames. */
    public void playMusic() {
        // A track that is already playing is left alone, so screens can call this repeatedly
        // without restarting the music.
        if (menuMusic != null && menuMusic.isPlaying()) return;
        stopMusic();
        // Taking trackIndex modulo the array length wraps the playlist: index 3 plays the first
        // track again.
        FileHandle wav = Gdx.files.internal("gwm/Music/Menu/" + menuTrackNames[trackIndex % menuTrackNames.length]);
        if (!wav.exists()) return;
        menuMusic = Gdx.audio.newMusic(AudioConverter.convertWavForPlayback(wav, true));
        menuMusic.setVolume(GameState.musicVolume);
        // The listener only advances the index and posts playMusic() to the render thread. There,
        // isPlaying() is false, so stopMusic() disposes the finished track before the next one
        // opens.
        menuMusic.setOnCompletionListener(m -> {
            trackIndex++;
            Gdx.app.postRunnable(this::playMusic);
        });
        menuMusic.play();
    }

    /** Chamado quando uma tela de menu aparece: a musica do menu volta a tocar. */
    public void onMenuShown() {
        playMusic();
    }

    /** Para e libera a musica do menu. */
    public void stopMusic() {
        if (menuMusic != null) {
            menuMusic.stop();
            menuMusic.dispose();
            menuMusic = null;
        }
    }

    /** Define o volume da musica e o guarda em GameState. */
    public void setMusicVolume(float v) {
        GameState.musicVolume = v;
        if (menuMusic != null) menuMusic.setVolume(v);
    }

    @Override
    public void setScreen(Screen screen) {
        // The crash context becomes the screen's simple class name, or "-" for null, with a suffix
        // while this game hosts a room.
        CrashReporter.context = (screen == null ? "-" : screen.getClass().getSimpleName())
            + (roomHost != null ? " (anfitriao da sala)" : "");
        super.setScreen(screen);
    }

    /** Vai ao menu e mostra uma mensagem. */
    public void showMessageScreen(String message) {
        leaveRoom();
        // super.setScreen() only hides the old screen, so it is disposed here before the menu
        // replaces it.
        if (screen != null) screen.dispose(); // libera a tela atual antes de trocar
        MainMenuScreen menu = new MainMenuScreen(this);
        setScreen(menu);
        if (message != null) menu.showMessage(message);
    }

    /** Encerra o servidor de sala, se houver. */
    public void leaveRoom() {
        // The field is cleared afterwards, so repeated calls do nothing and the crash context
        // loses its host suffix.
        if (roomHost != null) { roomHost.stop(); roomHost = null; }
    }

    @Override
    public void resume() {
        PakArchive.install();
        super.resume();
    }

    /** Login com os dados do aparelho, usado tambem na reconexao. */
    public static AccountNetwork.Login buildLogin() {
        AccountNetwork.Login login = new AccountNetwork.Login();
        login.token = GameState.accountToken;
        login.platform = getPlatformCode();
        login.country = getCountry2();
        login.device = DeviceId.awaitDeviceId(200L);
        login.signature = DeviceId.deviceIdHash;
        return login;
    }

    // Reconexao ao servidor de contas fora da Splash e do menu principal: a espera cresce
    // 3 s por tentativa falha, ate o teto de 30 s, e zera ao logar.
    private float reconnectDelay;
    private int reconnectAttempts;
    /**
     * The wait grows with each attempt: 3 s, 6 s, 9 s and so on, reaching the 30 s cap from the
     * tenth attempt. Being logged in resets both counters. On the first call the delay is zero, so
     * an attempt starts at once.
     */
    private void reconnectIfNeeded(float delta) {
        // Without a saved account token there is nothing to log in with, so no attempt is made.
        if (accountClient == null || isBusy() || GameState.accountToken.isEmpty()) return;
        if (accountClient.sessionEnded != 0) return; // sessao encerrada: nao reconecta
        // Splash + MainMenu: reconexão fica para as outras telas.
        boolean transientMenu = (screen instanceof MainMenuScreen) || (screen instanceof SplashScreen);
        if (transientMenu) return;

        if (accountClient.loggedIn()) {
            reconnectAttempts = 0;
            reconnectDelay = 0f;
            return;
        }
        // While a connection is open or being opened, the countdown does not run, so a slow login
        // does not use up a retry.
        if (accountClient.state() == AccountClient.State.CONNECTING || accountClient.connected()) return;

        reconnectDelay -= delta;
        if (reconnectDelay > 0f) return;
        reconnectAttempts++;
        reconnectDelay = Math.min(30f, 3f * reconnectAttempts);
        Gdx.app.log("CONTA", "reconectando ao servidor de contas (tentativa " + reconnectAttempts + ")");
        accountClient.reconnect(buildLogin());
    }

    /** Reconexao imediata: zera o backoff e tenta no ato. */
    public void resetReconnect() {
        // The screen, busy and session guards in reconnectIfNeeded() still apply, so this can
        // return without trying.
        reconnectDelay = 0f;
        reconnectAttempts = 0;
        reconnectIfNeeded(0f);
    }

    @Override
    public void render() {
        // Limita FPS via sleep no mobile
        if (isMobile() && GameState.fpsLimit < 120) {
            // At fpsLimit 60, frameNs is 16,666,666 ns. The sleep aims 1 ms before the next frame
            // boundary and leaves that margin for the rest of the frame.
            long frameNs = 1000000000L / GameState.fpsLimit;
            long now = System.nanoTime();
            long sleepNs = (lastFrameTime + frameNs) - now - 1000000L;
            if (lastFrameTime != 0 && sleepNs > 0 && sleepNs < frameNs) {
                // Thread.sleep takes whole milliseconds plus a nanosecond remainder, so sleepNs is
                // split into those two parts.
                try { Thread.sleep(sleepNs / 1000000L, (int)(sleepNs % 1000000L)); }
                catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            }
            // The timestamp is taken after the sleep, so the next frame's budget starts from when
            // this frame actually begins its work.
            lastFrameTime = System.nanoTime();
        }
        // Mouse deltas are read before the screen renders, so the current screen uses this frame's
        // movement.
        MouseInput.update();
        if (accountClient != null) {
            WallpaperManager.update(accountClient);
            ExperienceConfig.applyLevelTable(accountClient.takeLevels());
            ShopDataLoader.load(accountClient.takeShop());
            AccountNetwork.Profile loggedProfile = accountClient.takeProfile();
            if (loggedProfile != null) {
                // The first-login flag is only taken when a profile has arrived, so the flag and
                // its profile are handled together.
                boolean firstLogin = accountClient.takeLogin();
                boolean merged = GameState.applyProfile(loggedProfile, firstLogin);
                // When applyProfile reports a merge, the current loadout becomes the baseline and
                // is not sent again. Otherwise the null baseline makes the check below send the
                // loadout on this frame.
                if (firstLogin) lastSentLoadout = merged ? GameState.serializeLoadout() : null;
            }
            // Timed items expire before the comparison, so a loadout changed by expiry is also
            // sent.
            GameState.expireTimedItems();
            // The loadout is compared as a serialized string, so a save goes out only when the
            // serialized text differs from the last one sent.
            if (accountClient.loggedIn() && !GameState.serializeLoadout().equals(lastSentLoadout)) {
                lastSentLoadout = GameState.serializeLoadout();
                accountClient.send(GameState.buildSaveLoadout());
            }
        }
        super.render();
        // This runs after the screen renders and uses the frame delta to count down the
        // reconnection wait.
        reconnectIfNeeded(Gdx.graphics.getDeltaTime());


        // Mobile (ou --warmsounds): fora da partida e do carregamento, pre-carrega aos poucos os sons da partida
        if ((isMobile() || warmSounds) && !(screen instanceof GameScreen) && !(screen instanceof LoadingScreen) &&
            (audioPlayer == null || !audioPlayer.isPreloadDone())) {

            if (loadStartTime == 0) loadStartTime = System.nanoTime();

            // Each frame preloads one batch with a budget of 4,000,000, which spreads the loading
            // over several menu frames; the log line appears when the call returns true.
            if (getSoundPlayer().preloadBatch(4_000_000L)) {
                Gdx.app.log("CARREGAMENTO", "sons da partida prontos no menu em " +
                    ((System.nanoTime() - loadStartTime) / 1_000_000L) + " ms");
            }
        }

        if (accountClient != null && stage != null) {
            com.bravobex.game.net.AccountNetwork.FriendNotice friendNotice;
            // All queued notices are taken in the same frame, and each plays the confirm sound.
            while ((friendNotice = accountClient.pollNotice()) != null) {
                friendNotices.addFriendNotice(friendNotice);
                if (soundPlayer != null) soundPlayer.playSimple("sfx_menu_confirm");
            }
            // Notices are drawn after super.render(), so they appear on top of whichever screen is
            // active.
            friendNotices.render(stage, Gdx.graphics.getDeltaTime());
        }
        if (soundPlayer != null) soundPlayer.playPending();
    }

    /** Carrega os PNGs de icon16/32/64/128 de gwm/Icon/ e aplica via iconConsumer. */
    private static void applyWindowIcons() {
        if (iconConsumer == null) return;
        // Sizes are tried from largest to smallest, and sizes whose file is missing are skipped.
        int[] sizes = {128, 64, 32, 16};
        com.badlogic.gdx.utils.Array<com.badlogic.gdx.graphics.Pixmap> pixmaps = new com.badlogic.gdx.utils.Array<>();
        for (int sz : sizes) {
            com.badlogic.gdx.files.FileHandle f = Gdx.files.internal("gwm/Icon/icon" + sz + ".png");
            if (f.exists()) pixmaps.add(new com.badlogic.gdx.graphics.Pixmap(f));
        }
        // If no icon file exists, the consumer is never called.
        if (pixmaps.isEmpty()) return;
        iconConsumer.accept(pixmaps.toArray(com.badlogic.gdx.graphics.Pixmap.class));
        // The pixmaps are disposed as soon as the consumer returns, so a consumer that needs them
        // later has to copy them.
        for (com.badlogic.gdx.graphics.Pixmap pm : pixmaps) pm.dispose();
    }

    /** Instancia atual do jogo; a anterior e liberada em create(). */
    private static MainGame instance;

    /** Fecha a conta e a sala desta instancia, registrando falhas sem propaga-las. */
    private void closeAccount() {
        // A RuntimeException is logged rather than thrown, so create() continues. If close()
        // throws, leaveRoom() is skipped for that instance.
        try {
            if (accountClient != null) accountClient.close();
            leaveRoom();
        } catch (RuntimeException ex) {
            Gdx.app.error("MainGame", "liberando a instancia anterior", ex);
        }
    }

    @Override
    public void dispose() {
        // Network and the room close first, then music and the screen, and the UI stage is
        // disposed last.
        AssetTrace.flush();
        if (accountClient != null) accountClient.close();
        leaveRoom();
        stopMusic();
        if (screen != null) screen.dispose();
        if (skin != null) skin.dispose();
        if (soundPlayer != null) soundPlayer.dispose();
        if (audioPlayer != null) audioPlayer.dispose();
        AssetLoader.clearPersistentScenes();
        if (stage != null) stage.dispose();
        PakArchive.uninstall();
    }
}
