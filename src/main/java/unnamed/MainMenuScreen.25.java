/*
 * Runs the main menu's shop, account and match-setup flows: weapon upgrades sent to the account
 * server, the character shop tab, the player-name popup, and the popup that creates an online room
 * or a training match against bots. An upgrade is confirmed locally, sent through
 * game.accountClient, and finished in onUpgradeResult; claimPending2 blocks new requests in
 * between. The character tab is rebuilt through refreshTab after every click, and
 * selectedCharacter carries the choice across rebuilds. The match popup keeps each setting in a
 * one-element array shared by its lambdas and one updater runnable, which normalizes the values
 * and redraws every label.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.Network;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public class MainMenuScreen extends MenuScreen {
	private int currentIndex=0;
	private static final int DEFAULT_VIEW=1;
	private static final int SECOND_VIEW=2;
	private static final int THIRD_VIEW=3;
	private static final int FOURTH_VIEW=4;
	private enum ShopCategory{INVENTORY,WEAPON,SKINS,CHARACTER/*角色*/,CONSUMER/*消耗品*/,VIP/*vip*/,BOXES/*盒子*/,MARKET/*集市*/}
	private float scrollOffset;
	/**
	 * Handed to the FlickScroller as its starting offset whenever buildCharacterTab rebuilds the
	 * carousel.
	 */
	private float categoryScroll;//角色类别滚动偏移量
	/**
	 * Set just before an UpgradeWeapon request is sent and cleared only in onUpgradeResult, so
	 * confirmWeaponUpgrade ignores clicks while a reply is outstanding.
	 */
	private boolean claimPending2;//是否已发送请求（防止重复发送）
	private Widget rootPanel;
	private Widget buyPanel,bottomPanel;
	private FlickScroller carousel;
	/**
	 * Survives tab rebuilds: it is loaded from PlayerState.character only while null and is
	 * replaced when another carousel item is clicked.
	 */
	private Character selectedCharacter;//当前选中的角色
	private Widget characterView;//角色
	private Widget balanceLabels; //金币，现金
	private Widget marketLabel;//活动
	/**
	 * One viewer reused by every rebuild of the character tab, which gives it the selected
	 * character as model and the local profile as weapon.
	 */
	private final GunViewer backpack=new GunViewer();
	/**
	 * Reset to the selected character's default price level, never below zero, whenever a
	 * different character is picked in the carousel.
	 */
	private int ammoCount;
	private static class Tween2{
		Widget target;
		float startX,startY;
		Consumer<Float>onChange;
	}
    private static final class ItemInfo {
        String title, subtitle, subtitle2, footer;
        WeaponDef item;
    }
    static final String[] RANK_NAMES;
    private static final int[] columnCounts;
   //武器升级
	private void confirmWeaponUpgrade(WeaponDef equipment2, int slot, UpgradeTable.UpgradeEntry upgradeEntry2) {
		// Drops clicks while an earlier upgrade request is still unanswered.
		if (claimPending2) return;
		// Ownership is looked up by weapon name, and a missing name is reported to the player as
		// an expired weapon.
		if (!PlayerState.ownedItems.contains(equipment2.name)) {
			showMessage(LanguageText.pick("Esta arma venceu. Renove na LOJA.", "This weapon expired. Renew it in the SHOP.")); return;
		}
		// Compares the level derived from total XP with the entry's required level; for example,
		// an entry needing level 10 with XP that maps to level 8 plays the locked sound and stops.
		if (ExperienceConfig.getLevelForXp(PlayerState.xp) < upgradeEntry2.playerLevel) {
			playSound("sfx_shop_locked");
			showMessage(LanguageText.pick("Precisa do nível "+upgradeEntry2.playerLevel+" para melhorar.", "You need level "+upgradeEntry2.playerLevel+" to upgrade."));
			return;
		}
		if (PlayerState.coins < upgradeEntry2.coins) {
			playSound("sfx_shop_locked");
			showMessage(Texts.translate("TXT_ALERT_UPGRADE"));
			return;
		}
		// The star count shown is the entry's level plus one, the level reached after the upgrade;
		// an entry at level 2 offers "3 stars".
		showConfirm(LanguageText.pick(
		        "Melhorar "+equipment2.name+" para "+(upgradeEntry2.level+1)+" estrelas por "+formatCoins(upgradeEntry2.coins)+" moedas?",
		        "Upgrade "+equipment2.name+" to "+(upgradeEntry2.level+1)+" stars for "+formatCoins(upgradeEntry2.coins)+" coins?"), () -> {
			// Checked when the player confirms, so a missing or logged-out client shows the
			// connect failure and leaves claimPending2 unset.
			if (game.accountClient == null || !game.accountClient.loggedIn()) { showConnectFailure(); return; }
			AccountNetwork.UpgradeWeapon send = new AccountNetwork.UpgradeWeapon();
			send.name = equipment2.name;
			send.level = slot;
			// The flag is raised before the send, so the guard is already in place while the wait
			// popup is showing.
			claimPending2 = true;
			game.accountClient.send(send);
			showWaitPopup(LanguageText.pick("Melhorando...", "Upgrading..."));
		});
	}
	/**
	 * Clears the pending flag and the wait popup before looking at the outcome, so both are
	 * released on success and failure alike. A failure shows the server's reason. A success
	 * refreshes the balances and the current tab, then plays the upgrade effect.
	 */
	private void onUpgradeResult(AccountNetwork.UpgradeResult result) {
		claimPending2 = false;
		hideWaitPopup();
		if (!result.ok) { showMessage(result.reason); return; }
		refreshBalanceLabels();
		refreshTab();
		// An unknown weapon name skips the celebration, but the balances and tab have already been
		// refreshed.
		WeaponDef def = WeaponDef.findByName(result.name);
		if (def != null) showWeaponUpgradeEffect(WeaponDef.resolveAlias(def), result.level);
	}

	/**
	 * The popup's children are read by index 1, 2 and 3, matching the positions of ItemImage,
	 * CongratText and ItemInfo in the array passed to createPanel.
	 */
	private void showWeaponUpgradeEffect(WeaponDef equipment, int upgradeLevel) {
		playSound("sfx_menu_weapon_upgrade");
		Widget txt = createPanel(new String[]{"ShowItemEffect/BG", "ShowItemEffect/ItemImage", "ShowItemEffect/CongratText", "ShowItemEffect/ItemInfo", "ShowItemEffect/Girl"});
		txt.children.get(2).setChildText("Text", LanguageText.pick("ARMA MELHORADA!", "WEAPON UPGRADED!"));
		// Prefers the player's owned copy of the weapon for the icon and falls back to the plain
		// definition when findOwned returns null.
		addItemIcon(txt.children.get(1), PlayerState.findOwned(equipment) != null ? PlayerState.findOwned(equipment) : equipment, 360, 150);
		StarRating.setStars(createNode("ShowItemEffect/ListStar", txt), upgradeLevel);
		// The text shows upgradeLevel + 1 while the star row above uses upgradeLevel itself; a
		// result level of 2 shows 2 stars and reads as level 3.
		txt.children.get(3).setChildText("Name", equipment.name.toUpperCase()).setChildText("Value", Texts.format("TXT_WEAPON_LEVEL", Integer.valueOf(upgradeLevel + 1)));
		setAction(createNode("ShowItemEffect/CloseBtn", txt), () -> closePopup(txt, (Runnable) null)).setChildText("TextTitle", "TXT_CLOSE");
	}

    /**
     * Fills the view with a character carousel, a preview stage, and equip or purchase controls
     * for selectedCharacter. Every click handler ends in refreshTab, which calls this again, so
     * carousel and characterView are reassigned on each pass.
     */
    private void buildCharacterTab(Widget view) {
        Array<Character> pool = new Array<>();
        // A character appears when it is shop-visible or already owned, so an owned character
        // hidden from the shop still shows up.
        for (Character cand : Character.loadCharacters()) {
            if (cand.shopVisible || PlayerState.ownedCharacters.contains(cand.onlineId)) pool.add(cand);
        }
        if (selectedCharacter == null) selectedCharacter = Character.getByIdOrDefault(PlayerState.character);
        createNode("ShopCharacter/CategoryTitle", view);

        // Character carousel bar.
        Widget strip = createNode("ShopCharacter/Category", view);
        // A new scroller is created on each rebuild, starting from the stored categoryScroll.
        carousel = new FlickScroller(strip, categoryScroll);
        for (int index = 0; index < pool.size; index++) {
            Character cand = pool.get(index);
            // Clicking the character that is already selected does nothing; any other choice
            // updates the selection and ammoCount, then rebuilds the tab.
            Widget tab = setAction(createNode("ShopCharacter/CategoryItem", strip), () -> {
                if (cand == selectedCharacter) return;
                selectedCharacter = cand;
                ammoCount = Math.max(0, cand.price.getDefaultLevel());
                playSound("sfx_menu_select_1");
                refreshTab();
            });
            // Items are placed 65 units apart along the strip, so the item at index 3 sits at 195.
            carousel.addChild(tab, 0, index * 65, 65);
            tab.setChildText("Text", cand.name);
            styleCategoryBadge(tab.findChild("BG"), index, cand == selectedCharacter, PlayerState.ownedCharacters.contains(cand.onlineId));
            addIcon(tab.findChild("IMG"), cand.sprite, cand.frame, 55, 55);
        }

        Widget stage = createNode("ShopCharacter/Character", createNode("Shop/RightContent", view));
        characterView = stage;
        backpack.setModel(selectedCharacter);
        backpack.setWeapon(getLocalProfile());
        // A fixed 300 by 84 note anchored bottom-left, made of a translucent black rectangle, a
        // 4-wide purple bar along its left edge and two text lines.
        Widget skin = stage.addChild(new Widget(makeDescriptor("SkinOnly", new String[]{"width", "300", "height", "84",
                "alignX", "Left", "alignY", "Bottom", "paddingY", "8"})));
        skin.addChild(new Widget(makeDescriptor("BG", new String[]{"type", "Rect", "color", "000000", "opacity", "55",
                "width", "300", "height", "84"})));
        skin.addChild(new Widget(makeDescriptor("Bar", new String[]{"type", "Rect", "color", "7b3fc4", "width", "4",
                "height", "84"})));
        addTextNode(skin, "Title", LanguageText.pick("SÓ APARÊNCIA", "LOOK ONLY"), 14, 4, 280, 26,
                "c58bff", "Left", 0.85f);
        addTextNode(skin, "Body", LanguageText.pick("Todos têm a mesma vida e velocidade.\nBônus só nos equipamentos.",
                "Everyone has the same health and speed.\nBonuses only from gear."), 14, 30, 280, 50,
                "dddddd", "Left", 0.68f).fitToBox = true;

        Character selected = selectedCharacter;
        boolean owned = PlayerState.ownedCharacters.contains(selected.onlineId);
        // Unowned characters get -1, so no remaining-time label is drawn; owned ones use whatever
        // getRemainingTime returns for the character's key.
        long remain = owned ? PlayerState.getRemainingTime(PlayerState.characterKey(selected.onlineId)) : -1;
        if (remain >= 0) {
            createNode("ShopCharacter/LiveTime", stage).setChildText("LiveTime",
                    Texts.format("TXT_REMAIN", PlayerState.formatTimeWithStatus(remain, PlayerState.characterKey(selected.onlineId))));
        }
        if (selected.note != null) {
        	Widget lt = createNode("ShopCharacter/LiveTime", stage);
            // Moved by 32 when the remaining-time label, built from the same node layout, is also
            // present, so the two labels do not share a position.
            lt.offsetY = remain >= 0 ? 32 : 0;
            lt.setChildText("LiveTime", selected.note);
            lt.findChild("LiveTime").color = Color.valueOf("ff9a1f");
        }
        if (owned) {
            // Equipping only stores the character id locally and saves. The button reads
            // TXT_EQUIPPED when this character is already the equipped one.
            setAction(createNode("ShopCharacter/Equip", stage), () -> {
                PlayerState.character = selected.onlineId;
                PlayerState.save();
                playSound("sfx_menu_weapon_equip");
                refreshTab();
            }).setChildText("Text", Texts.translate(PlayerState.character == selected.onlineId ? "TXT_EQUIPPED" : "TXT_EQUIP"));
        }
        // Purchase controls are skipped for free characters and for owned ones with a negative
        // remaining time. Owned characters that do reach this point get 55 instead of 0 passed to
        // addUpgradeSwitch.
        if ((owned && remain < 0) || selected.price.isFree()) return;
        // The callback receives the chosen level and whether premium cash is used instead of
        // coins.
        addUpgradeSwitch(stage, "ShopCharacter/PurchaseCoin", "ShopCharacter/PurchaseGold", selected.price,
                owned, owned ? 55 : 0, (level, cash) -> tryPurchaseCharacterLevel(selected, level, cash));
    }

    /** Category-tab colours (green = owned, yellow = selected). */
    private static void styleCategoryBadge(Widget badge, int index, boolean selected, boolean owned) {
        // Unselected badges alternate opacity by index parity to stripe the list: owned rows 40 or
        // 100 out of 255, others 110 or 50. A selected badge ignores parity.
        boolean even = (index & 1) == 0;
        if (selected) {
            badge.color = Color.valueOf("aa8e22");
            badge.alphaOverride = 110 / 255F;
        } else if (owned) {
            badge.color = Color.valueOf("35a815");
            badge.alphaOverride = (even ? 40 : 100) / 255F;
        } else {
            badge.color = Color.BLACK;
            badge.alphaOverride = (even ? 110 : 50) / 255F;
        }
    }

    /** +N / -N label with a unit suffix. */
    private static String formatSignedBonus(int value, String unit) {
        // Zero counts as positive: a value of 0 with unit "%" gives "+0%". Negative numbers carry
        // their own minus sign.
        return (value >= 0 ? "+" : "") + value + unit;
    }

	/**
	 * Finds the price by the target level's position in price.levels and reads the cash or coin
	 * list at that position. For example, levels [1, 7] with target 7 gives idx 1. A level that is
	 * not in the list counts as cost 0 here.
	 */
	private void tryPurchaseCharacterLevel(Character character, int targetLevel, boolean usePremium) {
		int idx = character.price.levels.indexOf(targetLevel);
		int cost = idx < 0 ? 0 : usePremium ? character.price.cashPrices.get(idx) : character.price.coinPrices.get(idx);
		int balance = usePremium ? PlayerState.cash : PlayerState.coins;
		// Only a local balance check; buyItem gets type 1, no item, the character's online id, the
		// currency flag and the level.
		if (balance < cost) { showMessage(LanguageText.pick("Credito insuficiente.", "Not enough credit.")); return; }
		buyItem(1, null, character.onlineId, usePremium, targetLevel);
	}

	/**
	 * Either label may be unset, and each is updated only when present. The market label is hidden
	 * while no event name is set, but its value is still written.
	 */
	private void refreshBalanceLabels() {
		if (balanceLabels != null) {
			balanceLabels.setChildText("Value1", formatCoins(PlayerState.coins)).setChildText("Value2", formatCoins(PlayerState.cash));
		}
		if (marketLabel != null) {
			marketLabel.visible = PlayerState.eventName != null;
			marketLabel.setChildText("Value", formatCoins(PlayerState.eventCoins));
		}
	}

	private static String formatCoins(int amount) {
		// Groups thousands with dots: 1234567 is formatted as "1,234,567" and the commas become
		// dots, giving "1.234.567".
		return String.format("%,d", Integer.valueOf(amount)).replace(',', '.');
	}

	/**
	 * Asks for a player name, prefilled with the stored name only when the player is already
	 * registered. allowClose decides whether the cancel button closes the popup or quits the app.
	 */
	private void showLoginPopup(boolean allowClose) {
		Widget popupParent = createPanel(new String[]{"Login/BG", "Login/Popup"});
		Widget popupDescriptor = popupParent.children.get(1);
		createNode("Login/UsernameLabel", popupDescriptor);
		TextInput nameInput = addTextInput(createNode("Login/UsernameEdit", popupDescriptor), PlayerState.registered ? PlayerState.playerName : "");
		setFocusedInput(nameInput);
		// Shared by the Enter key and the login button. A name under 2 characters shows a warning
		// and keeps the popup open; otherwise the name is saved, the player marked registered, and
		// the tab refreshed once the popup closes.
		Runnable confirmLogin = () -> {
			if (nameInput.getText().length() < 2) {
				popupDescriptor.setChildText("Warning", LanguageText.pick("Digite um nome com pelo menos 2 letras", "Type a name with at least 2 letters"));
				return;
			}
			PlayerState.playerName = nameInput.getText();
			PlayerState.registered = true;
			PlayerState.save();
			playSound("sfx_menu_confirm");
			closePopup(popupParent, this::refreshTab);
		};
		nameInput.enterAction = confirmLogin;
		setAction(createNode("Login/Login", popupDescriptor), confirmLogin);
		Widget exitButton = createNode("Login/Cancel", popupDescriptor);
		// Without allowClose the cancel button becomes a quit button, so the player can only
		// register or leave the app.
		if (allowClose) setAction(exitButton, () -> closePopup(popupParent, (Runnable) null));
		else setAction(exitButton, () -> Gdx.app.exit()).setChildText("TextTitle", "TXT_QUIT");
	}

	/**
	 * Builds the create-match popup, where isPvE switches between bot training and an online room.
	 * Each setting lives in a one-element array that the control lambdas change; every control
	 * then runs updateMatchSettings to normalize and redraw. Create copies the values into
	 * PlayerState and starts the match after the popup closes.
	 */
	private void setLoading(boolean isPvE) {
		Widget matchConfigParent = createPanel(new String[]{"CreateMatchConfig/BG", "CreateMatchConfig/Popup"});
		Widget matchConfigDescriptor = matchConfigParent.children.get(1);
		Widget roomNameLabel = createNode("CreateMatchConfig/RoomNameLabel", matchConfigDescriptor);
		// An empty stored room name becomes the localized "Room of " prefix followed by the
		// player's name.
		String defaultRoom = PlayerState.roomName.isEmpty() ? LanguageText.pick("Sala de ", "Room of ") + PlayerState.playerName : PlayerState.roomName;
		TextInput nameEdit = addTextInput(createNode("CreateMatchConfig/NameEdit", matchConfigDescriptor), defaultRoom);
		nameEdit.maxLength = 24;
		if (isPvE) {
			nameEdit.root.visible = false;
			roomNameLabel.setChildText("Text", LanguageText.pick("TREINO CONTRA BOTS", "TRAINING VS BOTS"));
			matchConfigDescriptor.setChildText("Title", LanguageText.pick("TREINO", "TRAINING"));
		}
		// Starts on the level matched to serverAddress(); an index of -1, meaning no match, is
		// raised to 0.
		int[] selectedLevelIndex = new int[]{Math.max(0, LevelInfo.getLevels().indexOf(LevelInfo.getLevel(serverAddress()), true))};
		int[] selectedMode = new int[]{Network.validMode(defaultMapIndex()) ? defaultMapIndex() : 0};
		int[] roundValue = new int[]{LevelInfo.pickRoundValue(selectedMode[0], PlayerState.scoreLimit)};
		// playerLimitFilterArr keeps the last maximum so the updater can tell whether the player
		// has moved the limit away from it.
		int[] playerLimitArr = new int[]{LevelInfo.getLevel(serverAddress()).getMaxPlayers(selectedMode[0])};
		int[] playerLimitFilterArr = new int[]{playerLimitArr[0]};
		// Training always starts with at least one bot; online rooms use 0.
		int[] botLimitArr = new int[]{isPvE ? Math.max(1, PlayerState.botCount) : 0};
		int[] maxBotLevelArr = new int[]{PlayerState.botLevel};
		boolean[] enableAutoLockArr = new boolean[]{PlayerState.autoAim};
		// A holder lets lambdas created above the updater call it. It is assigned further down and
		// run once before the popup is returned, so it is set before any control can be clicked.
		Runnable[] updateMatchSettings = new Runnable[1];
		TextInput passwordEdit = null;
		if (!isPvE) {
			createNode("CreateMatchConfig/PasswordLabel", matchConfigDescriptor).setChildText("Text", LanguageText.pick("Senha", "Password"));
			Widget passRowWidget = createNode("CreateMatchConfig/Password", matchConfigDescriptor);
			passRowWidget.findChild("Text").offsetY = 3F;
			passwordEdit = addTextInput(passRowWidget, PlayerState.roomPassword);
			passwordEdit.maxLength = 16; passwordEdit.placeholder = LanguageText.pick("vazio = sala aberta", "empty = open room");
		}
		TextInput passwordEditFinal = passwordEdit;
		Widget modeLabel = createNode("CreateMatchConfig/ModeLabel", matchConfigDescriptor);
		modeLabel.offsetY = -80F; modeLabel.visible = isPvE;
		Widget modeRow = createNode("CreateMatchConfig/Mode", matchConfigDescriptor);
		modeRow.offsetY = -80F;
		// One button per columnCounts entry, placed at 6 + columnCounts[i] * 26; a value of 2 puts
		// the button at 58.
		Widget[] modeButtons = new Widget[columnCounts.length];
		for (int i = 0; i < columnCounts.length; i++) {
			final int m = i;
			Widget modeBtn = setAction(modeRow.addChild(new Widget(descriptors.makeDescriptor("CreateMatchConfig/ModeItem").setSize(300, 25))), () -> {
				// Choosing mode 2 on a level without bomb mode moves forward, wrapping, to the
				// next level that has it. If none has it, the level stays and the updater resets
				// the mode to 0.
				if (m == 2 && !LevelInfo.getLevels().get(selectedLevelIndex[0]).hasBombMode()) {
					for (int search = 1; search <= LevelInfo.getLevels().size; search++) {
						int swIdx = (selectedLevelIndex[0] + search) % LevelInfo.getLevels().size;
						if (LevelInfo.getLevels().get(swIdx).hasBombMode()) { selectedLevelIndex[0] = swIdx; break; }
					}
				}
				// The round value is re-picked for the new mode before redrawing.
				selectedMode[0] = m; roundValue[0] = LevelInfo.pickRoundValue(m, roundValue[0]); updateMatchSettings[0].run();
			});
			modeBtn.setOffset(0, 6 + columnCounts[i] * 26f); modeBtn.setChildText("Text", LevelInfo.modeLabel(i));
			modeBtn.addChild(new Widget(makeDescriptor("Check", new String[]{"type", "Sprite", "sprite", "MenuUI", "frame", "F_CHECK_OK", "width", "20", "height", "18", "paddingX", "10", "alignY", "Middle"})));
			modeButtons[i] = modeBtn;
		}
		Widget botLimitLabel = createNode("CreateMatchConfig/LimitWPLabel", matchConfigDescriptor);
		botLimitLabel.offsetY = 120F; botLimitLabel.setChildText("Text", LanguageText.pick("BOTS", "BOTS"));
		Widget botLimitSwitch = createNode("CreateMatchConfig/SwitchLimitWP", matchConfigDescriptor);
		botLimitSwitch.offsetY = 120F;
		// The bot count steps by one and stays within 1 to 9.
		Widget botLimitSwitchElement = addStepper(botLimitSwitch, (dir) -> { botLimitArr[0] = MathUtils.clamp(botLimitArr[0] + dir, 1, 9); updateMatchSettings[0].run(); });
		botLimitLabel.visible = isPvE; botLimitSwitch.visible = isPvE;
		int[] clientLimFiltArr = new int[]{PlayerState.roomClients};
		final int[] CLIENT_OPTS = {-1, 0, 1};
		Widget clientLimitLabel = createNode("CreateMatchConfig/LimitWPLabel", matchConfigDescriptor);
		clientLimitLabel.offsetY = 132F; clientLimitLabel.setChildText("Text", LanguageText.pick("CLIENTE", "CLIENT"));
		Widget clientLimitSwitch = createNode("CreateMatchConfig/SwitchLimitWP", matchConfigDescriptor);
		clientLimitSwitch.offsetY = 132F;
		// Cycles through -1, 0 and 1, wrapping at both ends; a stored value not in the list counts
		// as index 0. From 1 with +1: (2 + 1 + 3) % 3 = 0, giving -1.
		Widget clientLimitSwitchElement = addStepper(clientLimitSwitch, (dir) -> { int ix = Math.max(0, indexOfInt(CLIENT_OPTS, clientLimFiltArr[0])); clientLimFiltArr[0] = CLIENT_OPTS[(ix + dir + CLIENT_OPTS.length) % CLIENT_OPTS.length]; updateMatchSettings[0].run(); });
		clientLimitLabel.visible = !isPvE; clientLimitSwitch.visible = !isPvE;
		Widget autoLockLabel = createNode("CreateMatchConfig/LimitWPLabel", matchConfigDescriptor);
		autoLockLabel.offsetY = isPvE ? 160F : 170F; autoLockLabel.setChildText("Text", Texts.translate("TXT_AUTO_AIM"));
		Widget autoLockSwitch = createNode("CreateMatchConfig/SwitchLimitWP", matchConfigDescriptor);
		autoLockSwitch.offsetY = isPvE ? 160F : 170F;
		// Either arrow toggles auto-aim.
		Widget autoLockSwitchElement = addStepper(autoLockSwitch, (dir) -> { enableAutoLockArr[0] = !enableAutoLockArr[0]; updateMatchSettings[0].run(); });
		final Widget mapParent = createNode("CreateMatchConfig/Map", matchConfigDescriptor);
		Widget mapTitleContainer = createNode("CreateMatchConfig/MapTitle", mapParent);
		for (String s : new String[]{"Sniper", "Knife", "Grenade"}) mapTitleContainer.findChild(s).visible = false;
		final int totalMaps = LevelInfo.getLevels().size;
		// Steps backward, wrapping, to the nearest level that supports the current mode; adding
		// totalMaps keeps the index non-negative. The last step checks the current level, so the
		// selection stays put when no other level qualifies.
		setAction(createNode("CreateMatchConfig/MapButtonLeft", mapParent), () -> { for (int search = 1; search <= totalMaps; search++) { int swIdx = (selectedLevelIndex[0] + totalMaps - search) % totalMaps; if (LevelInfo.getLevels().get(swIdx).isModeAvailable(selectedMode[0])) { selectedLevelIndex[0] = swIdx; break; } } updateMatchSettings[0].run(); });
		setAction(createNode("CreateMatchConfig/MapButtonRight", mapParent), () -> { for (int search = 1; search <= totalMaps; search++) { int swIdx = (selectedLevelIndex[0] + search) % totalMaps; if (LevelInfo.getLevels().get(swIdx).isModeAvailable(selectedMode[0])) { selectedLevelIndex[0] = swIdx; break; } } updateMatchSettings[0].run(); });
		createNode("CreateMatchConfig/MatchConfigLabel", matchConfigDescriptor);
		Widget scoreLabelNode = createNode("CreateMatchConfig/SwitchScoreLabel", matchConfigDescriptor); scoreLabelNode.offsetX = -30F;
		// Kept so the label can be restored when the mode is not round-based.
		String originalScoreLabel = scoreLabelNode.findChild("Text").text;
		Widget playerLimitLabel = createNode("CreateMatchConfig/SwitchPlayerLabel", matchConfigDescriptor); playerLimitLabel.offsetX = -30F;
		playerLimitLabel.visible = !isPvE;
		// Moves to the neighbouring round option for the mode and stops at either end; a value not
		// in the options is treated as the first one.
		Widget scoreStepper = addStepper(createNode("CreateMatchConfig/SwitchLimitTimeScore", matchConfigDescriptor), (dir) -> { int[] opt = LevelInfo.getRoundOptions(selectedMode[0]); int ix = Math.max(0, indexOfInt(opt, roundValue[0])); roundValue[0] = opt[MathUtils.clamp(ix + dir, 0, opt.length - 1)]; updateMatchSettings[0].run(); });
		Widget playerLimitSwitch = createNode("CreateMatchConfig/SwitchLimitPlayer", matchConfigDescriptor);
		// Not bounded here; the updater clamps the limit to between 2 and the level's maximum.
		Widget playerLimitElement = addStepper(playerLimitSwitch, (dir) -> { playerLimitArr[0] += dir; updateMatchSettings[0].run(); });
		playerLimitSwitch.visible = !isPvE;
		Widget levelLabel = createNode("CreateMatchConfig/SwitchPlayerLabel", matchConfigDescriptor); levelLabel.offsetX = -30F;
		levelLabel.setChildText("Text", LanguageText.pick("Nível", "Level"));
		Widget levelSwitch = createNode("CreateMatchConfig/SwitchLimitPlayer", matchConfigDescriptor);
		// Bounded to -1 through 2, which botDifficultyLabel shows as static, easy, medium and
		// hard.
		Widget levelStepper = addStepper(levelSwitch, (dir) -> { maxBotLevelArr[0] = MathUtils.clamp(maxBotLevelArr[0] + dir, -1, 2); updateMatchSettings[0].run(); });
		levelLabel.visible = isPvE; levelSwitch.visible = isPvE;
		updateMatchSettings[0] = () -> {
			LevelInfo selectedLevel = LevelInfo.getLevels().get(selectedLevelIndex[0]);
			// Training has no mode 3 and falls back to mode 1.
			if (isPvE && selectedMode[0] == 3) selectedMode[0] = 1;
			// Bomb mode falls back in training or on levels without it.
			if (selectedMode[0] == 2 && (isPvE || !selectedLevel.hasBombMode())) {
				selectedMode[0] = 0;
				roundValue[0] = LevelInfo.pickRoundValue(0, roundValue[0]);
			}
			mapParent.findChild("IMG").texture = getSprite("Map", selectedLevel.frame);
			mapTitleContainer.setChildText("Title", Texts.translate(selectedLevel.name));
			int maxP = selectedLevel.getMaxPlayers(selectedMode[0]);
			// A limit still equal to the previous maximum follows the new one; a lowered limit is
			// kept and then clamped. With an old max of 10: a limit of 10 and a new max of 16
			// gives 16, a limit of 6 stays 6, and a new max of 4 gives 4.
			if (playerLimitArr[0] == playerLimitFilterArr[0]) playerLimitArr[0] = maxP;
			playerLimitFilterArr[0] = maxP;
			playerLimitArr[0] = MathUtils.clamp(playerLimitArr[0], 2, maxP);
			scoreStepper.text = String.valueOf(roundValue[0]);
			scoreLabelNode.findChild("Text").text = Network.rounds(selectedMode[0]) ? "Rounds" : originalScoreLabel;
			playerLimitElement.text = String.valueOf(playerLimitArr[0]);
			// TXT_NO appears only for 0, which only online rooms hold, since the bot stepper never
			// goes below 1.
			botLimitSwitchElement.text = botLimitArr[0] == 0 ? Texts.translate("TXT_NO") : String.valueOf(botLimitArr[0]);
			levelStepper.text = botDifficultyLabel(maxBotLevelArr[0]);
			autoLockSwitchElement.text = Texts.translate(enableAutoLockArr[0] ? "TXT_ON" : "TXT_OFF");
			// The Portuguese text comes from roomClientsName, while English uses the fixed labels
			// for 0, 1 and any other value.
			clientLimitSwitchElement.text = LanguageText.pick(AccountNetwork.roomClientsName(clientLimFiltArr[0]), clientLimFiltArr[0] == 0 ? "PC ONLY" : clientLimFiltArr[0] == 1 ? "MOBILE ONLY" : "ALL");
			// Modes 2 and 3 are not offered in training.
			modeButtons[2].visible = !isPvE;
			modeButtons[3].visible = !isPvE;
			// Only the selected mode shows its check mark and a brighter background.
			for (int i = 0; i < modeButtons.length; i++) { modeButtons[i].findChild("Check").visible = i == selectedMode[0]; modeButtons[i].findChild("BG").alpha = (i == selectedMode[0] ? 1.8f : 1); }
		};
		// Run once so the initial values are normalized and every label is filled before the popup
		// is shown.
		updateMatchSettings[0].run();
		setAction(createNode("CreateMatchConfig/Cancel", matchConfigDescriptor), () -> closePopup(matchConfigParent, (Runnable) null));
		Widget createMatchNode = createNode("CreateMatchConfig/Create", matchConfigDescriptor);
		if (isPvE) createMatchNode.setChildText("TextTitle", LanguageText.pick("INICIAR TREINO", "START TRAINING"));
		setAction(createMatchNode, () -> {
			LevelInfo targetLevel = LevelInfo.getLevels().get(selectedLevelIndex[0]);
			PlayerState.mapName = targetLevel.levelId; PlayerState.mode = selectedMode[0]; PlayerState.scoreLimit = roundValue[0];
			if (!isPvE) {
				// The creator's own client type must be allowed in the room.
				if (!AccountNetwork.roomAllows(clientLimFiltArr[0], MainGame.getPlatformCode())) {
					showMessage(LanguageText.pick(
							"Você está no "+(MainGame.isMobile()?"celular":"PC")+": escolha TODOS ou o seu tipo de cliente.",
							"Your own client must be allowed: choose ALL or your client type."));
					return;
				}
				// Room name, client filter and password are stored only for online rooms; a
				// missing password field stores an empty string.
				PlayerState.roomName = nameEdit.getText(); PlayerState.roomClients = clientLimFiltArr[0]; PlayerState.roomPassword = passwordEditFinal == null ? "" : passwordEditFinal.getText();
			}
			if (isPvE) { PlayerState.botCount = botLimitArr[0]; PlayerState.botLevel = maxBotLevelArr[0]; }
			PlayerState.autoAim = enableAutoLockArr[0]; PlayerState.save(); playSound("sfx_menu_confirm");
			// The match starts only after the popup has finished closing, using the normalized
			// values.
			if (isPvE) closePopup(matchConfigParent, () -> startTrainingRoom(targetLevel.levelId, selectedMode[0], roundValue[0], botLimitArr[0], maxBotLevelArr[0]));
			else closePopup(matchConfigParent, () -> startRoomLocal(targetLevel.levelId, selectedMode[0], roundValue[0], playerLimitArr[0], 0));
		});
	}

    /**
     * Any negative level means static bots, and every value above 1 is shown as hard.
     */
    private static String botDifficultyLabel(int level) {
        if (level < 0) return LanguageText.pick("PARADOS", "STATIC");
        return Texts.translate(level == 0 ? "TXT_EASY_BOT" : level == 1 ? "TXT_MEDIUM_BOT" : "TXT_HARD_BOT");
    }

	/**
	 * Adds a value display and left and right arrows to the row; the arrows call the action with
	 * -1 or +1. Returns the Value child so callers can set its text.
	 */
	private Widget addStepper(Widget mainElement, IntConsumer action) {
		Widget sw=createNode("CreateMatchConfig/SwitchValue", mainElement);
		setAction(createNode("CreateMatchConfig/SwitchLeft", mainElement),()->action.accept(-1));
		setAction(createNode("CreateMatchConfig/SwitchRight", mainElement),()->action.accept(1));
		return sw.findChild("Value");
	}

}
