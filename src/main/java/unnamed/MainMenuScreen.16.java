/*
 * The class runs the main menu's social and reward flows: a friend chat panel, room invites, a
 * gifts popup with code redemption, a nickname rename dialog and XP card activation. Each flow
 * builds its widgets from layouts or inline descriptors, then sends a request through
 * App.accountClient. A busy flag (redeeming or chatOpen) allows only one request at a time, and
 * the matching result handler clears it. The chat panel is rebuilt whole by refreshFriendChat
 * whenever updateChatLists sees the client's chat or friends version counters change. The two
 * scrollers' positions carry over across each rebuild.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.GameClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public class MainMenuScreen extends MenuScreen2 {
	private static final int ROW_COUNT = 4;
	private GameClient client;

	private static class Tween2 {
		Widget target;
		Consumer<Float> onChange;
		float startX, startY;
	}

	/**
	 * True from sendRedeemCode until onRedeemResult. While set, openGift and the code dialog's
	 * submit do nothing.
	 */
	private boolean redeeming;
	private float redeemTimer;
	/**
	 * Icon of the gift card whose code is being redeemed. It is set in openGift and cleared when
	 * the result arrives.
	 */
	private Widget redeemSlot;
	/**
	 * The open gifts popup, or null. It is closed and replaced when the popup is reopened, and
	 * closed after a successful redeem.
	 */
	private Widget giftPopup;
	/**
	 * Gifts button in the footer. refreshGiftsButton skips its label update while this is null.
	 */
	private Widget footerWidget;
	/**
	 * Gift whose code is in flight. It stays null for codes typed in the dialog, so onRedeemResult
	 * then has no sprite or frame to pass on.
	 */
	private AccountNetwork.Gift redeemedGift;
	/**
	 * Value of PlayerState.giftChanges as of the last refreshGiftsButton call.
	 */
	private int giftChanges = -1;
	private boolean stateFlag;
	private Widget secondaryWidget;
	private float secondaryTimer;
	private static final int STEP = 1;
	private float panelX;
	private float panelY;
	private boolean panelShown;
	private boolean panelPending;
	private static final float PANEL_WIDTH = 215;
	private static final float ROW_HEIGHT = 46;
	private static final float PANEL_OFFSET = -30;
	private Widget infoWidget;
	private Widget chatPanel;
	private Widget chatDialog;
	private Widget chatContent;
	/**
	 * Both scrollers are rebuilt by every refreshFriendChat and nulled by closeFriendChat.
	 */
	private FlickScroller friendsList;
	private FlickScroller chatList;
	private TextInput chatInput;
	/**
	 * Id of the friend whose conversation is shown. 0 means none, and sendChatMessage needs a
	 * value above 0.
	 */
	private int openChatFriendId;

	/**
	 * Holds App.accountClient.chatVersion as of the last chat rebuild, -1 before the first one.
	 * updateChatLists compares it to spot new messages.
	 */
	private int hoveredIndex = -1;
	/**
	 * friendsVersion as of the last rebuild, compared the same way to spot presence or list
	 * changes.
	 */
	private int lastFriendsVersion = -1;
	/**
	 * One shared layout, reused to measure every message's wrapped height.
	 */
	private static final GlyphLayout measureLayout;
	/**
	 * True from sending a Rename request until onRenameResult. It blocks a second rename dialog or
	 * submit meanwhile.
	 */
	private boolean chatOpen;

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

	private static final class ItemInfo {
		WeaponDef item;
		String title;
		String subtitle;
		String subtitle2;
		String footer;
	}

	static final String colorPurple = "7b3fc4";
	static final String colorLilac = "c58bff";
	static final String[] colorPalette;
	static final String colorGold = "d4a017";

	/**
	 * Password from the accepted invite, or empty when the invite has none. It is set just before
	 * joinRoom.
	 */
	private String roomPassword = "";

	/**
	 * The version counters are recorded first, so updateChatLists does not trigger another rebuild
	 * for the same change. Scroll positions are saved before the old widgets go, because both
	 * scrollers are recreated below. A missing chatList counts as "at bottom", so the first build
	 * lands on the newest message. The 4 pixel slack still treats the view as at bottom when it is
	 * just short of the end.
	 */
	private void refreshFriendChat(boolean scrollToBottom) {
		if (chatContent == null) return;
		hoveredIndex = App.accountClient == null ? 0 : App.accountClient.chatVersion;
		lastFriendsVersion = App.accountClient == null ? 0 : App.accountClient.friendsVersion;
		float friendsScroll = friendsList == null ? 0 : friendsList.position;
		float chatScroll = chatList == null ? 0 : chatList.position;
		boolean wasAtBottom = chatList == null || chatList.position >= chatList.maxScroll() - 4;

		// Everything is rebuilt from scratch below, so old rows and bubbles are dropped here.
		chatContent.children.clear();

		// The friend column lists only friends in state 0
		Array<AccountNetwork.Friend> friendRows = new Array<>();
		for (AccountNetwork.Friend f : getFriends())
			if (f.state == 0) friendRows.add(f);
		// Online above offline, each group alphabetical
		friendRows.sort((a, b) -> a.online != b.online ? (a.online ? -1 : 1) : a.nick.compareToIgnoreCase(b.nick));

		Widget memberOld = chatContent.addChild(new Widget(assets.layouts.load("FriendChat/ListMember")));
		// The new scroller starts at the position the previous one had, so a rebuild does not jump
		// the list.
		friendsList = new FlickScroller(memberOld, friendsScroll);
		AccountNetwork.Friend openFriend = null;
		UiElement memberRow = assets.layouts.load("FriendChat/ListMemberItem");
		// Rows sit 60 apart and are 58 tall. For example, the third row (i = 2) starts at y = 120.
		for (int i = 0; i < friendRows.size; i++) {
			AccountNetwork.Friend f = friendRows.get(i);
			if (f.id == openChatFriendId) openFriend = f;
			Widget row = new Widget(memberRow);
			memberOld.addChild(row);
			friendsList.addChild(row, 0, i * 60, 58);
			// Alternating row opacity gives a striped list.
			row.findChild("BG").alpha = i % 2 == 0 ? 0.45f : 0.3f;
			row.findChild("BGA").visible = f.id == openChatFriendId;
			// The unread dot is hidden for the open friend, whose messages are already on screen.
			row.findChild("Notification").visible = f.unread > 0 && f.id != openChatFriendId;
			addAvatar(assets, row.findChild("Avatar"), ExperienceConfig.getLevelForXp(f.xp), 42);
			row.setChildText("Name", f.nick);
			Widget vipRow = row.findChild("VIP");
			vipRow.visible = f.vip;
			// A VIP badge narrows the name to 161 (190 - 29) so it does not run under the icon,
			// which sits at x 240.
			if (vipRow.visible) resizeButton(row, "Name", 190-29);
			vipRow.regionName = PlayerState.vipIconKey(f.vipLevel);
			vipRow.offsetX = 190+50; vipRow.offsetY = 15-1;
			setFriendStatus(row.findChild("Status"), f);
			if (!f.online) row.findChild("Name").color = Color.valueOf("bbbbbb");
			// The id is copied for the lambda. Clicking the friend already open does nothing.
			int fid = f.id;
			setAction(row, () -> {if (fid != openChatFriendId) startChatWith(fid);});
		}
		// The saved position is applied only after every row is added.
		friendsList.applyPosition();

		if (friendRows.isEmpty()) {
			showEmptyMessage(memberOld,
				Lang.pick("Você ainda não tem amigos.",
					"No friends yet."));
		}

		Widget namePlayer = addWidget("FriendChat/NamePlayer", chatContent);
		if (openFriend == null)
			namePlayer.setChildText("Name",
				Lang.pick("Escolha um amigo",
					"Choose a friend"));
		else {
			// Entries 1 and 2 of this palette pair with the <1> and <2> markers in the status text
			// below. Entry 1 is green for online, entry 2 grey for offline.
			namePlayer.findChild("Name").palette = new Color[] {null, Color.valueOf("8dc63f"), Color.valueOf("9B9B9B")};
			namePlayer.setChildText("Name", openFriend.nick + (openFriend.online
				? "  <1>" + Texts.translate("TXT_STATUS_ONLINE")
				: "  <2>" + Lang.pick("offline (recebe quando entrar)",
					"offline (gets it on login)")
				));
		}

		Widget chatOld = chatContent.addChild(new Widget(assets.layouts.load("FriendChat/ChatList")));
		chatList = new FlickScroller(chatOld, chatScroll);
		// Null when there is no account client or no conversation stored for this id. Both cases
		// show the empty message.
		List<AccountNetwork.FriendMessage> lines = App.accountClient == null ? null
			: App.accountClient.chats.get(openChatFriendId);
		if (lines == null || lines.isEmpty()) {
			showEmptyMessage(chatOld, openFriend == null ? "" : Lang.pick("Nenhuma mensagem ainda.\nMande um oi para "
				+ openFriend.nick + "!", "No messages yet.\nSay hi to " + openFriend.nick + "!"));
		} else {
			BitmapFont font = assets.getFont("Myriad");
			float y = 0;
			// Bubbles wrap their text 20 less than the list width.
			float bubbleWidth = chatOld.data.width - 20;
			String openName = openFriend == null ? "?" : openFriend.nick;
			for (AccountNetwork.FriendMessage m : lines) {
				// Measure the text to know how tall the bubble has to be.
				measureLayout.setText(font, m.text, Color.WHITE, bubbleWidth, Align.left, true);
				// Height is 28 plus the larger of 18 and the text height + 6. For example, text 14
				// tall gives 28 + 20 = 48, and any very short text gives the minimum of 46. The
				// next bubble starts 4 below.
				float itemHeight = 28 + Math.max(18, measureLayout.height + 6);
				Widget bubble = new Widget(assets.layouts.load(m.mine ? "FriendChat/ChatItemMe" : "FriendChat/ChatItem")
					.withSize(chatOld.data.width, itemHeight));
				chatOld.addChild(bubble);
				chatList.addChild(bubble, 0, y, itemHeight);
				bubble.findChild("BG").alpha = m.mine ? 0.45f : 0.3f;
				bubble.setChildText("Name", m.mine ? Lang.pick("Você", "You") : openName);
				Widget bubbleText = bubble.findChild("Content");
				bubbleText.fitToBox = true;
				bubbleText.text = m.text;
				bubble.setChildText("Time", formatChatTime(m.time));
				y += itemHeight + 4;
			}
		}
		// New message (or first open) -> scroll to the newest; otherwise keep the read position.
		if (scrollToBottom || wasAtBottom) chatList.position = chatList.maxScroll();
		chatList.applyPosition();
	}

	/**
	 * Messages from today show only HH:mm, older ones dd/MM HH:mm. "Today" means the same year and
	 * day of year in the default time zone. Locale.ROOT keeps the digit format independent of the
	 * device language.
	 */
	private static String formatChatTime(long millis) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(millis);
		boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
			&& now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
		return new SimpleDateFormat(today ? "HH:mm" : "dd/MM HH:mm", Locale.ROOT).format(new Date(millis));
	}

	/**
	 * Sends the typed text to the open friend. Nothing is added to the list here: the bubble
	 * appears once the message is in accountClient.chats and chatVersion changes, which makes
	 * updateChatLists rebuild.
	 */
	private void sendChatMessage() {
		if (chatInput == null || openChatFriendId <= 0) return;
		String text = chatInput.getText();
		if (text.isEmpty()) return;
		chatInput.setText("");
		if (App.accountClient == null || !App.accountClient.loggedIn()) {
			showConnectFailure();
			return;
		}
		AccountNetwork.SendFriendMessage message = new AccountNetwork.SendFriendMessage();
		message.to = openChatFriendId;
		message.text = text;
		App.accountClient.send(message);
	}

	/** Applies scroll momentum and pulls in message updates. */
	private void updateChatLists(float delta) {
		// Does nothing while the chat panel is closed.
		if (chatPanel == null || App.accountClient == null) return;
		if (hoveredIndex != App.accountClient.chatVersion // a new message arrived
			|| lastFriendsVersion != App.accountClient.friendsVersion) // presence or list changed
			refreshFriendChat(false);
		// Momentum is stepped after any rebuild, on the freshly made scrollers.
		if (chatList != null) chatList.stepMomentum(delta);
		if (friendsList != null) friendsList.stepMomentum(delta);
	}

	/**
	 * The popup is kept in a local variable because the fields are nulled before closePopup.
	 * Clearing openChat on the client tells it no conversation is open any more.
	 */
	private void closeFriendChat() {
		if (chatPanel == null) return;
		Widget popup = chatPanel;
		chatContent = chatDialog = chatPanel = null;
		friendsList = chatList = null;
		chatInput = null;
		openChatFriendId = 0;
		if (App.accountClient != null) App.accountClient.openChat = 0;
		closePopup(popup, null);
	}

	private void pollRoomInvite() {
		// Invites wait while another popup, a game client or a wait popup is up. takeInvite is
		// only called once none of these is showing.
		if (App.accountClient == null || hasPopup() || client != null || isWaitPopupShowing()) return;
		AccountNetwork.RoomInvite invite = App.accountClient.takeInvite();
		if (invite == null) return;
		showRoomInvite(invite);
	}

	private void showRoomInvite(AccountNetwork.RoomInvite invite) {
		AccountNetwork.RoomEntry room = invite.room;
		// For example, room "Arena" with 3 of 8 players reads "Arena" (3/8).
		String name = "\"" + room.name + "\" (" + room.players + "/" + room.maxPlayers + ")";
		showConfirm(Lang.pick(invite.from + " convidou você para a sala\n" + name + "\nEntrar agora?",
			invite.from + " invited you to the room\n" + name + "\nJoin now?"), () -> {
			// Device support is checked only when the user accepts, against the room's client list
			// and this platform's code.
			if (!AccountNetwork.roomAllows(room.clients, MainGame.getPlatformCode())) {
				showMessage(Lang.pick("Essa sala não aceita o seu aparelho.",
					"This room doesn't accept your device."));
				return;
			}
			// Without an account client the host is used as given.
			String address = App.accountClient == null ? room.host : App.accountClient.resolveHost(room.host);
			roomPassword = invite.password == null ? "" : invite.password;
			joinRoom(address, room.port, room.udpPort);
		});
	}

	/** Frame of the gift's box image. */
	private static String giftFrame(AccountNetwork.Gift gift) {
		// Gifts of kind 8 take the box frame registered for their amount. Every other kind uses
		// one fixed box frame.
		return gift.kind == 8 ? BoxRegistry.getBoxFrame(gift.amount) : "F_CHRISTMAS_BOX";
	}

	private static String giftSprite(AccountNetwork.Gift gift) {
		return gift.kind == 8 ? BoxRegistry.getBoxSprite(gift.amount) : "Consumer01";
	}

	/** The gifts button shows how many gifts are waiting (box gifts are not counted). */
	private void refreshGiftsButton() {
		// The change counter is recorded even when there is no footer to update.
		giftChanges = PlayerState.giftChanges;
		if (footerWidget == null) return;
		// Counts only gifts that getUnopenedGifts keeps, so box gifts are never part of the
		// number.
		int waiting = getUnopenedGifts().length;
		footerWidget.setChildText("Text", Lang.pick("PRESENTES", "GIFTS") + (waiting > 0 ? " (" + waiting + ")" : ""));
		footerWidget.findChild("Notification").visible = waiting > 0;
	}

	/** Gifts the gifts popup shows (box gifts stay out of there). */
	private static AccountNetwork.Gift[] getUnopenedGifts() {
		List<AccountNetwork.Gift> out = new ArrayList<>();
		for (AccountNetwork.Gift g : PlayerState.gifts) if (!isBoxGift(g)) out.add(g);
		return out.toArray(new AccountNetwork.Gift[0]);
	}

	/** The gifts popup: up to 6 cards with the box image and an OPEN label.
	 * Opening sends the gift code to the server. */
	private void showGiftPopup() {
		// Reopening closes any earlier gifts popup first, so only one is ever tracked.
		if (giftPopup != null) closePopup(giftPopup, null);
		Widget popup = openPopup(new String[] {"OpenPackage/BG", "OpenPackage/Popup"});
		giftPopup = popup;
		Widget panel = popup.children.get(1);
		panel.setChildText("Title", Lang.pick("PRESENTES", "GIFTS"));
		panel.findChild("RectBG").visible = false;
		panel.findChild("ImageBG").visible = false;
		AccountNetwork.Gift[] all = getUnopenedGifts();
		// At most 6 cards fit. For example, 9 gifts give 6 cards and a "+3 more" note.
		int shown = Math.min(all.length, 6);
		Widget status = panel.findChild("Status"); // the notice is reused for the leftover count
		status.fitToBox = true;
		if (shown == 0) {
			// With no gifts the notice moves up to 110 into the empty area. Otherwise it sits at
			// 260, below the two card rows.
			status.offsetY = 110;
			status.text = Lang.pick("Voce nao tem presentes.\nTem um codigo? Clique em USAR CODIGO.",
				"You have no gifts.\nGot a code? Click REDEEM CODE.");
		} else {
			status.offsetY = 260;
			status.text = all.length > shown ? Lang.pick("+" + (all.length - shown) + " depois destes",
				"+" + (all.length - shown) + " more after these") : "";
		}
		for (int i = 0; i < shown; i++) {
			AccountNetwork.Gift gift = all[i];
			// The whole card opens the gift on click.
			Widget card = panel.addChild(new Widget(makeDescriptor("Gift" + i, new String[] {
				"type", "Rect", "color", "000000", "opacity", "45", "opacityHover", "75",
				"width", "126", "height", "122"})));
			// Three columns 133 apart and rows 128 apart. For example, card i = 4 lands in column
			// 1, row 1, at (153, 168).
			card.setOffset(20 + (i % 3) * 133, 40 + (i / 3) * 128);
			Widget icon = card.addChild(new Widget(makeDescriptor("Box", new String[] {"width", "126", "height", "92"})));
			addIcon(icon, giftSprite(gift), giftFrame(gift), 100, 80);
			Widget openHint = card.addChild(new Widget(makeDescriptor("Open", new String[] {
				"type", "Text", "font", "ArialBold", "color", "ff9000",
				"width", "126", "height", "28", "paddingY", "92",
				"textAlignX", "Center", "textAlignY", "Middle"})));
			openHint.text = Lang.pick("ABRIR", "OPEN");
			setAction(card, () -> openGift(gift, icon));
		}
		// The code dialog opens on top of the gifts popup without closing it.
		setAction(addWidget("OpenPackage/Open", panel), this::showRedeemCodeDialog)
			.setChildText("Text", Lang.pick("USAR CODIGO", "REDEEM CODE"));
		setAction(addWidget("OpenPackage/Close", panel), () -> {
			// The field is cleared before closing, so later handlers do not close this popup a
			// second time.
			giftPopup = null;
			closePopup(popup, null);
		});
	}

	/** Opening a gift card sends its code to the server. */
	private void openGift(AccountNetwork.Gift gift, Widget icon) {
		// Clicks are ignored while another code is being redeemed.
		if (redeeming) return;
		if (App.accountClient == null || !App.accountClient.loggedIn()) {
			showConnectFailure(); // the gift codes live on the server
			return;
		}
		playSound("sfx_menu_select");
		// The icon and gift are kept so onRedeemResult can show the matching box art.
		redeemSlot = icon;
		redeemedGift = gift;
		sendRedeemCode(gift.code);
	}

	/**
	 * Callers must have checked that App.accountClient exists and is logged in, because this
	 * dereferences it directly. Every path ends in onRedeemResult clearing the flag.
	 */
	private void sendRedeemCode(String code) {
		AccountNetwork.RedeemCode request = new AccountNetwork.RedeemCode();
		request.code = code;
		redeeming = true;
		redeemTimer = 0;
		App.accountClient.send(request);
	}

	/** Dialog for typing a gift code, plus a link to buy cash on the website.
	 * Checks the shape locally, then asks the server. */
	private void showRedeemCodeDialog() {
		Widget popup = openPopup(new String[] {"InputChat/BG", "InputChat/PopupGiftcode"});
		Widget content = popup.children.get(1);
		content.setChildText("Title", Lang.pick("CODIGO DE PRESENTE", "GIFT CODE"));
		Widget inputSlot = addWidget("InputChat/ChatEdit", content);
		inputSlot.offsetY = 10;
		TextInput input = addTextInput(inputSlot, "");
		// Codes up to 120 characters, with these punctuation marks allowed besides letters and
		// digits.
		input.maxLength = 120;
		input.allowedChars = "-./ _,:!?";
		Widget info = content.addChild(new Widget(makeDescriptor("Info", new String[] {
			"type", "Text", "font", "Arial", "color", "9B9B9B",
			"width", "350", "height", "20",
			"paddingX", "20", "paddingY", "40", "textAlignY", "Middle"})));
		info.text = Lang.pick("Digite o codigo do presente:", "Type the gift code:");
		Runnable submit = () -> {
			if (redeeming) return; // one request at a time
			String raw = input.getText().trim();
			// A code whose shape normalizeCode does not recognise is still sent raw. Only empty
			// input is rejected here.
			String code = AccountNetwork.normalizeCode(raw);
			if (code == null && !raw.isEmpty()) code = raw; // unrecognized shape: the server judges
			if (code == null) {
				info.text = Lang.pick("Codigo invalido. Confira e digite de novo.", "Invalid code. Check it and try again.");
				info.color = Color.valueOf("ed1a4c");
				playSound("sfx_shop_locked");
				return;
			}
			if (App.accountClient == null || !App.accountClient.loggedIn()) {
				// The codes live on the server: validation needs the account connection.
				closePopup(popup, this::showConnectFailure);
				return;
			}
			closePopup(popup, null);
			// onRedeemResult closes this wait popup whatever the outcome.
			showWaitPopup(Lang.pick("Conferindo o codigo...", "Checking the code..."));
			sendRedeemCode(code);
		};
		input.enterAction = submit;
		setFocusedInput(input);
		setAction(addWidget("InputChat/Send", content), submit)
			.setChildText("Title", Lang.pick("USAR", "REDEEM"));
		setAction(addWidget("InputChat/Cancel", content), () -> closePopup(popup, null)).setChildText("Title", "TXT_CANCEL");
		// A taller background replaces the dialog's own and is drawn first.
		Widget background = new Widget(makeDescriptor("TallBG", new String[] {
			"type", "Sprite", "sprite", "MenuUI", "frame", "F_MSG_DIALOG",
			"width", "390", "height", "250", "stretch", "true"}));
		// The layout's own background is hidden and replaced by a taller one, sized to fit the
		// extra rows below.
		content.findChild("BG").visible = false;
		content.addChild(background);
		// The new background is moved to index 0 so it is drawn first, beneath every other child.
		content.children.removeValue(background, true);
		content.children.insert(0, background);
		Widget noCode = content.addChild(new Widget(makeDescriptor("NoCode", new String[] {
			"type", "Text", "font", "Arial", "color", "9B9B9B",
			"width", "350", "height", "20",
			"alignX", "Center", "alignY", "Top", "paddingY", "162",
			"textAlignX", "Center", "textAlignY", "Middle"})));
		noCode.text = Lang.pick("Ainda não tem código?", "Don't have a code yet?");
		Widget buyRow = content.addChild(new Widget(makeDescriptor("BuyCash", new String[] {
			"width", "350", "height", "44",
			"alignX", "Center", "alignY", "Top", "paddingY", "190"})));
		buyRow.addChild(new Widget(makeDescriptor("BG", new String[] {
			"type", "Sprite", "sprite", "MenuUI", "frame", "F_BUTTON_ORANGE",
			"width", "350", "height", "44",
			"opacityHover", "50", "stretch", "true"})));
		buyRow.addChild(new Widget(makeDescriptor("Title", new String[] {
			"type", "Text", "font", "ArialBold", "color", "ffffff",
			"width", "350", "height", "40",
			"textAlignX", "Center", "textAlignY", "Middle"})));
		buyRow.findChild("Title").forceWrap = true;
		setAction(buyRow, () -> {
			playSound("sfx_menu_select");
			// Opens the cash purchase page through the platform's URI handler.
			Gdx.net.openURI("https://game.example/donation");
		}).setChildText("Title", Lang.pick("COMPRAR DINHEIRO NO SITE",
			"BUY CASH ON THE WEBSITE"));
	}

	/** Rename card: asks for a new nickname, confirms and sends it to the server. */
	@Override
	protected void showLeaveRoomHint() {
		// Opens the nickname dialog. Returns early while a rename request is pending or when the
		// account is offline.
		if (chatOpen) return; // a rename request is already pending
		if (App.accountClient == null || !App.accountClient.loggedIn()) {
			showConnectFailure();
			return;
		}
		Widget popup = openPopup(new String[] {"InputChat/BG", "InputChat/PopupGiftcode"});
		Widget content = popup.children.get(1);
		content.setChildText("Title", Texts.translate("TXT_RENAME_CARD"));
		Widget inputSlot = addWidget("InputChat/ChatEdit", content);
		inputSlot.offsetY = 10;
		TextInput input = addTextInput(inputSlot, "");
		// Input is capped at the same 16 characters the check below allows, with only _ and - as
		// extra characters.
		input.maxLength = 16;
		input.allowedChars = "_-";
		Widget info = content.addChild(new Widget(makeDescriptor("Info", new String[] {
			"type", "Text", "font", "Arial", "color", "9B9B9B",
			"width", "350", "height", "20",
			"paddingX", "20", "paddingY", "40", "textAlignY", "Middle"})));
		info.text = Lang.pick("Novo apelido (3 a 16 letras, numeros, _ ou -):",
			"New nickname (3 to 16 letters, digits, _ or -):");
		Runnable submit = () -> {
			if (chatOpen) return;
			String next = input.getText().trim();
			// The name must be 3 to 16 characters from letters, digits, _ and -. For example, "ab"
			// or "a b" are refused.
			if (!next.matches("[A-Za-z0-9_\\-]{3,16}")) {
				info.text = Lang.pick("Apelido invalido: 3 a 16 letras, numeros, _ ou -",
					"Invalid nickname: 3 to 16 letters, digits, _ or -");
				info.color = Color.valueOf("ed1a4c");
				playSound("sfx_shop_locked");
				return;
			}
			// Re-entering the current name is refused without spending a card.
			if (next.equals(PlayerState.playerName)) {
				info.text = Lang.pick("Esse ja e o seu apelido.", "That is already your nickname.");
				info.color = Color.valueOf("ed1a4c");
				return;
			}
			// The confirmation opens only after this dialog closes. The pending flag is set only
			// once the user confirms, so cancelling leaves renaming available.
			closePopup(popup, () -> showConfirm(Lang.pick("Trocar o apelido para " + next + "?\nGasta 1 cartao de renomear.",
				"Change your nickname to " + next + "?\nUses 1 rename card."), () -> {
				AccountNetwork.Rename request = new AccountNetwork.Rename();
				request.nick = next;
				chatOpen = true; // one request at a time
				showWaitPopup(Lang.pick("Trocando o apelido...", "Changing the nickname..."));
				App.accountClient.send(request);
			}));
		};
		input.enterAction = submit;
		setFocusedInput(input);
		setAction(addWidget("InputChat/Send", content), submit)
			.setChildText("Title", Lang.pick("TROCAR", "CHANGE"));
		setAction(addWidget("InputChat/Cancel", content), () -> closePopup(popup, null))
			.setChildText("Title", "TXT_CANCEL");
	}

	/** XP card: needs a clan, the bonus applies to the whole clan. */
	@Override
	protected void activateXpCard(int hours) {
		if (App.accountClient == null || !App.accountClient.loggedIn()) {
			showConnectFailure();
			return;
		}
		// A clanId of 0 means no clan, and the card needs one.
		if (PlayerState.clanId == 0) {
			showMessage(Lang.pick("Entre em um cl\u00e3 para ativar o cart\u00e3o de XP: o b\u00f4nus vale para o cl\u00e3 todo.",
				"Join a clan to activate the XP card: the bonus is for the whole clan."));
			return;
		}
		// The bonus fraction becomes a whole percent. For example, 0.25 becomes 25.
		int percent = Math.round(PlayerState.clanXpBonus * 100.0F);
		long remaining = PlayerState.xpCardTimeLeft();
		// When a card is already running, the prompt adds the time left and says the new hours are
		// added on top.
		String extra = remaining > 0L
			? Lang.pick("\nJ\u00e1 tem um ativo (falta " + PlayerState.formatDuration(remaining) + "): soma " + hours + "h.",
				"\nOne is already active (" + PlayerState.formatDuration(remaining) + " left): adds " + hours + "h.") : "";
		showConfirm(Lang.pick("Ativar o cart\u00e3o de " + hours + "h? Todo o cl\u00e3 " + PlayerState.clanName + " ganha +" + percent + "% de XP." + extra,
			"Activate the " + hours + "h card? The whole clan " + PlayerState.clanName + " gets +" + percent + "% XP." + extra), () -> {
			AccountNetwork.ClanAction action = new AccountNetwork.ClanAction();
			action.action = 14;
			// The level field carries the card's hours.
			action.level = hours;
			App.accountClient.send(action);
			playSound("sfx_menu_confirm");
		});
	}

	/** Rename done: the new nick is stored and the tab redraws. */
	private void onRenameResult(AccountNetwork.RenameResult result) {
		// The pending flag and wait popup are cleared on every outcome, so a failure allows
		// another try.
		chatOpen = false;
		hideWaitPopup();
		if (!result.ok) {
			showMessage(result.reason == null ? Lang.pick("Nao foi possivel trocar o apelido",
				"Could not change the nickname") : result.reason);
			return;
		}
		playSound("sfx_level_up");
		// The new name is stored and saved before the tab redraws with it.
		PlayerState.playerName = result.nick;
		PlayerState.save();
		refreshTab();
		showMessage(Lang.pick("Pronto! Agora voce e " + result.nick + ".",
			"Done! You are now " + result.nick + "."));
	}

	/** Gift code accepted: the gifts popup closes, the wallet refreshes and the reward is shown. */
	private void onRedeemResult(AccountNetwork.RedeemResult result) {
		// Clears the busy state first, so a failed code can be retried right away.
		redeeming = false;
		redeemSlot = null;
		hideWaitPopup(); // whatever the outcome: the "checking" popup closes
		if (!result.ok || result.gift == null) {
			showMessage(result.reason == null
				? Lang.pick("Codigo invalido", "Invalid code") : result.reason);
			return;
		}
		// Success closes the gifts popup, since the list of gifts has changed.
		if (giftPopup != null) closePopup(giftPopup, null);
		giftPopup = null;
		refreshBalanceLabels();
		refreshTab();
		// Taken and cleared, so a later typed code does not reuse this gift's art.
		AccountNetwork.Gift gift = redeemedGift;
		redeemedGift = null;
		// A non-empty reel plays the box opening. Kind 8 gifts are labelled with their character,
		// others with OPEN BOX. Without a reel the reward is shown directly.
		if (result.reel != null && result.reel.length > 0) {
			boolean character = gift != null && gift.kind == 8;
			openPackage(character ? GameScreen.characterLabel(gift.amount) : Lang.pick("ABRIR CAIXA", "OPEN BOX"),
				gift == null ? null : giftSprite(gift), gift == null ? null : giftFrame(gift), result.gift, result.reel);
		} else {
			showGiftReward(result.gift);
		}
	}

	/** Item icon when an item is given, else the sprite/frame icon (none without a frame). */
	private Widget addRewardIcon(Widget parent, WeaponDef item, String sprite, String frame, float width, float height) {
		// Returns null when there is neither an item nor a frame, so callers must handle a missing
		// icon.
		if (item != null) {
			return addItemIcon(parent, item, width, height);
		}
		return frame == null ? null : addIcon(parent, sprite, frame, width, height);
	}

	private static final class LoginData {
		String icon = "Consumer01";
		String title;
		String subtitle;
		String detail = "";
		WeaponDef item;
		boolean owned;
		String itemId;
	}

	/**
	 * Label for an item: an aliased item shows as SKIN followed by its target weapon's name, any
	 * other item by its own name.
	 */
	static String toggleEquip(WeaponDef item) {
		return WeaponDef.isAliased(item) ? "SKIN " + item.aliasTarget().name : item.name;
	}

	/** Notice shown for cosmetic-only items —
	 *  null when the item is not a skin of another weapon. */
	static String itemNote(WeaponDef item) {
		// The note depends on whether the player already owns the weapon the skin belongs to.
		if (!WeaponDef.isAliased(item)) return null;
		String source = WeaponDef.resolveAlias(item).name;
		return PlayerState.isOwnedItem(source)
			? Lang.pick("Só visual: aparece na sua " + source + ".",
				"Cosmetic only: shows on your " + source + ".")
			: Lang.pick("Só visual: precisa da " + source + ". Até ter a arma, a skin fica guardada.",
				"Cosmetic only: needs the " + source + ". It is stored until you own the weapon.");
	}

}
