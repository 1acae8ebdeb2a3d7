/*
 * Base class for the layered menu screens. It draws a scaled background image with an animated
 * ember layer, opens message, confirm and wait popups, and builds a two-column inventory: bag and
 * category selectors on the left, tabs and a scrollable card grid on the right. It also offers a
 * floating player menu with friend, clan and profile actions sent through the account client.
 * Inventory changes go through GameState; each one saves, plays a sound, calls focusedIndex and
 * then onInventoryRefresh so a subclass can rebuild the page. Per-frame updates run in render
 * before the superclass renders, and the profile popup is drawn last in drawForeground.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountNetwork;

import java.util.Arrays;

/**
 * Base das telas com menu em camadas: fundo de brasas, popups de mensagem,
 * inventário, menu do jogador e amigos.
 */
public abstract class MenuScreen2 extends MenuScreen {
	/** Texto de dica do inventário, definido por buildInventory. */
	protected String equipHint;

	/**
	 * Backdrop animado de fogo atrás das telas com menu: atualizado no
	 * render, desenhado no fundo e liberado no dispose().
	 */
	protected final FireParticles backdrop = new FireParticles();

	/** "Aguarde" aberto por showWaitPopup, fechado pelo hideWaitPopup. */
	private Widget waitPopup;

	/** Margem superior dos textos dos widgets de item (ver applyTextPadding). */
	protected static final float textPadding = 7f;

	// Cache + dimensões da grade de ícones de plataforma (icons_gwm.png).
	private static Texture iconSheet;
	/**
	 * Every platform icon is a square cell of this many pixels in the sheet, and the column count
	 * is the sheet width divided by it.
	 */
	private static final int ICON_SIZE = 70;
	/**
	 * Grid cell indices inside the icon sheet: id 0 maps to the first cell and id 1 to the second.
	 */
	private static final int SLOT_FIRST = 0, SLOT_SECOND = 1;

	/**
	 * Field initializers such as backdrop and popupMenu run only after this super call returns, so
	 * they are still null while MenuScreen's own constructor is executing.
	 */
	protected MenuScreen2(MainGame game) {
		super(game);
	}

	/** Ajusta a margem superior dos textos ("Text"/"FindMatch") e do ícone do widget. */
	protected static Widget applyTextPadding(Widget widget) {
		// Both label names get the same top padding. A widget that has only one of them, or
		// neither, is simply skipped, so any item template can be passed.
		for (String name : new String[]{"Text", "FindMatch"}) {
			if (widget.findChild(name) != null) {
				widget.findChild(name).offsetY = textPadding;
			}
		}
		// The icon gets a fixed 3.5 offset, half of textPadding, and the same widget is returned
		// so the call can be chained on addWidget.
		if (widget.findChild("Icon") != null) {
			widget.findChild("Icon").offsetY = 3.5f;
		}
		return widget;
	}

	/** Barras superior e inferior do menu. */
	protected void addTopAndBottomBars() {
		// Both bars are attached to root in this order, so the bottom bar is the later sibling.
		// The top bar is 70 tall and the bottom bar 40, aligned to the bottom edge.
		root.addChild(new Widget(makeDescriptor("TopBar", new String[]{
			"type", "Sprite", "sprite", "MenuUI", "frame", "F_TOP_BAR", "width", "-1", "height", "70",
			"stretch", "true"})));
		root.addChild(new Widget(makeDescriptor("BottomBar", new String[]{
			"type", "Sprite", "sprite", "MenuUI", "frame", "F_BOTTOM_BAR", "width", "-1", "height", "40",
			"alignY", "Bottom", "stretch", "true"})));
	}

	/** Caixa de mensagem com botão OK. */
	public void showMessage(String text) {
		// openPopup is given two descriptor names: the backdrop ends up at children index 0 and
		// the message box at index 1, which is why the box is read with get(1).
		Widget popup = openPopup(new String[]{"MessageBox/BG", "MessageBox/Popup"});
		Widget box = popup.children.get(1);
		box.findChild("Message").fitToBox = true;
		box.setChildText("Message", text);
		// The OK button is built inside the box. Its action closes this same popup with a null
		// follow-up, so the message only needs to be dismissed.
		setAction(addWidget("MessageBox/OK", box), () -> closePopup(popup, null));
	}

	protected Widget showConfirm(String text, Runnable onYes) {
		// Without a NO action, closePopup receives null for that button, so NO only dismisses the
		// box.
		return showConfirm(text, onYes, null);
	}

	/** Caixa de confirmação SIM/NÃO; cada botão fecha o popup e roda sua ação. */
	protected Widget showConfirm(String text, Runnable onYes, Runnable onNo) {
		Widget popup = openPopup(new String[]{"MessageBox/BG", "MessageBox/Popup"});
		Widget box = popup.children.get(1);
		box.findChild("Message").fitToBox = true;
		box.setChildText("Message", text);
		// YES and NO close the same popup and hand their runnable to closePopup rather than
		// running it here, so when the action runs is decided by closePopup.
		setAction(addWidget("MessageBox/YES", box), () -> closePopup(popup, onYes));
		setAction(addWidget("MessageBox/NO", box), () -> closePopup(popup, onNo));
		// The popup is returned so the caller can close it itself, for example when a server reply
		// makes the question obsolete.
		return popup;
	}

	/** Abre o popup de espera (um só por vez). */
	protected void showWaitPopup(String text) {
		// Only one wait popup can exist. A second call while one is open is ignored entirely,
		// including its text, so the first message stays on screen.
		if (waitPopup != null) {
			return;
		}
		// The reference is kept so render can spin its WaitIcon and hideWaitPopup can close
		// exactly this popup.
		waitPopup = openPopup(new String[]{"WaitServices/BG", "WaitServices/Popup"});
		waitPopup.children.get(1).setChildText("Message", text);
	}

	protected void hideWaitPopup() {
		if (waitPopup != null) {
			closePopup(waitPopup, null);
		}
		// The field is cleared even when nothing was open. isWaiting then returns false and the
		// next showWaitPopup can open a new popup.
		waitPopup = null;
	}

	protected boolean isWaiting() {
		return waitPopup != null;
	}

	@Override
	public void render(float delta) {
		// Every per-frame update here clamps delta to 0.1 s, so one long frame, such as the first
		// after a pause, advances the embers at most a tenth of a second.
		backdrop.update(Math.min(delta, 0.1f), renderer.worldWidth, renderer.worldHeight);
		// Gira o ícone do popup de espera.
		if (waitPopup != null) {
			// The icon turns 360 degrees per second of clamped time. For example, delta 0.016
			// subtracts 5.76 degrees per frame; the value keeps decreasing for as long as the
			// popup stays open.
			waitPopup.children.get(1).findChild("WaitIcon").rotation -= Math.min(delta, 0.1f) * 360f;
		}
		// The profile popup advances with the same clamped delta before the superclass renders the
		// frame.
		popupMenu.update(Math.min(delta, 0.1f));
		// Only the superclass receives the raw, unclamped delta.
		super.render(delta);
	}

	@Override
	protected void drawBackground(float stateTime) {
		// Called with the fixed argument 6 on every background draw, independent of stateTime and
		// of the frame delta.
		WeaponPreview.updateStatic(6f);
		renderer.batch.setProjectionMatrix(renderer.camera.combined);
		renderer.batch.begin();
		// Fundo 16:9 cobrindo a tela inteira, centralizado.
		float bgWidth = Math.max(renderer.worldWidth, renderer.worldHeight * 16f / 9f);
		// The image is stretched to cover the world at 16:9 and centered. A 1280x720 world gives
		// 1280x720 at (0,0). A 1280x1024 world gives bgWidth max(1280, 1820.4) = 1820.4 and x =
		// -270.2, so the sides are cropped. A 1600x720 world gives 1600x900 at y = -90.
		float bgHeight = bgWidth * 9f / 16f;
		// Tinting to 0.8 darkens the image, and the batch keeps this color for later draws until
		// something resets it.
		renderer.batch.setColor(0.8f, 0.8f, 0.8f, 1f);
		if (WallpaperManager.getRegion() != null) renderer.batch.draw(WallpaperManager.getRegion(), (renderer.worldWidth - bgWidth) / 2f,
			(renderer.worldHeight - bgHeight) / 2f, bgWidth, bgHeight);
		// The embers are drawn after the image within the same begin/end pair, so they appear on
		// top of it.
		backdrop.draw(renderer.batch, renderer.worldWidth, renderer.worldHeight);
		renderer.batch.end();
	}

	@Override
	public void show() {
		super.show();
		// Called after super.show so the game is notified only once the screen's own show has
		// finished.
		game.onMenuShown();
	}

	/** Primeira região do frame {@code frame} da sprite {@code spriteName}, ou null. */
	protected TextureRegion findRegion(String spriteName, String frame) {
		// Each step short-circuits to null: a null sprite name, an unknown sheet, a null frame, an
		// unknown group or an empty group all give null without throwing from this method.
		SpriteSheet sheet = spriteName == null ? null : renderer.getSprite(spriteName);
		SpriteSheet.FrameGroup fg = sheet != null && frame != null ? sheet.findGroup(frame) : null;
		// Only the first frame of the group is returned, so an animated group yields its first
		// image.
		return fg != null && !fg.frames.isEmpty() ? fg.frames.first().region : null;
	}

	/** Reseta o cache da sprite sheet de ícones. */
	public static void resetIconSheet() {
		// Only the static reference is cleared. The next addPlatformIcon loads the sheet from disk
		// again.
		iconSheet = null;
	}

	/**
	 * Adiciona no parent o ícone de plataforma recortado da sprite sheet
	 * icons_gwm.png (ícones de ICON_SIZE px). Só os ids 0 e 1 têm ícone.
	 */
	public static Widget addPlatformIcon(Widget parent, int id, float size) {
		// Any id other than 0 or 1 maps to -1, and the guard below then returns null.
		int slot = (id == 0) ? SLOT_FIRST
			: (id == 1) ? SLOT_SECOND : -1;
		// Checked before any loading, so a null parent or an unknown id never touches the file.
		if (parent == null || slot < 0) return null;

		// The sheet is loaded lazily once and kept in a static field, so every screen shares it
		// until resetIconSheet.
		if (iconSheet == null) {
			FileHandle file = Gdx.files.internal("gwm/2D/Sprite/icons_gwm.png");
			// When the file is missing, null is returned and the cache stays null, so later calls
			// try again.
			if (!file.exists()) return null;
			// The libGDX boolean argument generates mipmaps. This is what makes the
			// MipMapLinearLinear minification filter below effective when icons are drawn smaller
			// than 70 px.
			iconSheet = new Texture(file, true);
			iconSheet.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
		}
		// The cell position is derived from the sheet width on every call. A 140 px wide sheet
		// gives cols 2, so slot 1 is col 1 row 0. A 70 px wide sheet gives cols 1, so slot 1 is
		// col 0 row 1.
		int cols = iconSheet.getWidth() / ICON_SIZE;
		int col = slot % cols, row = slot / cols;

		Widget icon = parent.addChild(new Widget(makeDescriptor("Platform", new String[]{
			"type", "Image", "width", String.valueOf(size), "height", String.valueOf(size),
			"alignX", "Center", "alignY", "Middle"})));
		// The region is cut in pixel coordinates measured from the sheet's top-left corner and
		// shares the cached texture, so nothing new is loaded per icon.
		icon.texture = new TextureRegion(iconSheet, col * ICON_SIZE, row * ICON_SIZE, ICON_SIZE, ICON_SIZE);
		return icon;
	}

	/**
	 * Ícone de patente: a sprite {@code RankIcon} traz um frame por patente
	 * ({@code RANK_01}..{@code RANK_40}). Escala uniforme pra caber no quadrado {@code size}.
	 */
	public static Widget addRankIcon(UiViewport renderer, Widget parent, int rank, float size) {
		// The rank is clamped into 1..40 and zero-padded to two digits. Rank 0 or below becomes
		// RANK_01, 7 becomes RANK_07, and 55 becomes RANK_40.
		String frame = String.format("RANK_%02d", Math.max(1, Math.min(rank, 40)));
		SpriteSheet sheet = renderer.getSprite("RankIcon");
		SpriteSheet.FrameGroup fg = sheet == null ? null : sheet.findGroup(frame);
		// The sheet is looked up before the parent check, but a null parent or a missing frame
		// group still returns null without adding a widget.
		if (parent == null || fg == null) return null;
		// A uniform scale keeps the aspect ratio. A 64x48 frame in a 32 box gives min(0.5, 0.667)
		// = 0.5, so the widget is 32x24.
		float scale = Math.min(size / fg.width, size / fg.height);
		return parent.addChild(new Widget(makeDescriptor("Rank", new String[]{
			"type", "Sprite", "sprite", "RankIcon", "frame", frame,
			"width", String.valueOf(fg.width * scale), "height", String.valueOf(fg.height * scale),
			"alignX", "Center", "alignY", "Middle", "stretch", "true"})));
	}

	/** Ícone genérico: frame da sprite dentro de um quadrado, com escala
	 * uniforme pra caber em maxW x maxH.
	 * @param spriteName  nome da sprite ("MenuUI"/"Consumer01"/...) */
	protected Widget addIcon(Widget parent, String spriteName, String frame, float maxW, float maxH) {
		// Unlike findRegion, an empty sprite name is also treated as absent here.
		SpriteSheet sheet = (spriteName != null && !spriteName.isEmpty()) ? renderer.getSprite(spriteName) : null;
		SpriteSheet.FrameGroup fg = (sheet != null && frame != null) ? sheet.findGroup(frame) : null;
		if (parent == null || fg == null) return null;
		// The scale can exceed 1, so small frames are enlarged. A 40x20 frame in 110x36 gives
		// min(2.75, 1.8) = 1.8, so the widget is 72x36.
		float scale = Math.min(maxW / fg.width, maxH / fg.height);
		return parent.addChild(new Widget(makeDescriptor("Icon", new String[]{
			"type", "Sprite", "sprite", spriteName, "frame", frame,
			"width", String.valueOf(fg.width * scale), "height", String.valueOf(fg.height * scale),
			"alignX", "Center", "alignY", "Middle", "stretch", "true"})));
	}

	/** Preview da arma (ou skin) dentro de maxW x maxH. */
	protected Widget addItemIcon(Widget parent, WeaponDef def, float maxW, float maxH) {
		// The result of attachPreview is returned unchanged. Callers in this class treat null as
		// "no preview was added".
		return WeaponPreview.attachPreview(parent, def, maxW, maxH);
	}

	// Títulos e ícones das 4 categorias da bolsa.
	protected static final String[] inventoryTitles = {"TXT_INVENTORY_GUN", "TXT_INVENTORY_PISTOL",
		"TXT_INVENTORY_KNIFE", "TXT_GRENADE"};
	/**
	 * Index-aligned with inventoryTitles: entry i is the icon for bag category i.
	 */
	protected static final String[] inventoryIcons = {"F_GUN_RIFFLE", "F_GUN_PISTOL", "F_MELEE", "F_GRENADE"};
	// Abas do inventário; null = MINHAS SKINS.
	protected static final String[] shopTabTitles = {"TXT_INVENTORY_GUN", "TXT_INVENTORY_PISTOL",
		"TXT_INVENTORY_KNIFE", "TXT_CONSUMER", null};
	protected static final int CATEGORY_COUNT = 4;
	protected static final String SKIN_COLOR = "7b3fc4";
	/** Aba ativa do inventário (0=FAS 1=PIS 2=ARM 3=CON 4=SKINS). */
	protected int selectedTab;
	protected static final String STATS_COLOR = "41ec1a";
	protected static final String RED_COLOR = "ed1a4c";
	// Dimensões do menu flutuante do jogador.
	private static final float MENU_WIDTH = 200f;
	/**
	 * The floating menu's height is MENU_HEAD_H plus MENU_ROW_H per option.
	 */
	private static final float MENU_HEAD_H = 30f;
	private static final float MENU_ROW_H = 36f;
	/** Marcado ao mandar uma ação de clã ou ao fechar o perfil. */
	protected boolean busy;

	/**
	 * Monta o INVENTÁRIO em DUAS COLUNAS — a seleção de bolsa e as 4
	 * categorias com o item equipado à esquerda, as abas e os cards à direita.
	 *
	 * @param spaceX  valor repassado à grade de cards
	 */
	protected FlickScroller buildInventory(Widget page, float spaceX) {
		Array<WeaponDef> items;

		// The left column receives the two bag buttons first and then the four category rows, in
		// that order.
		Widget inventoryLeft = addWidget("Inventory/LeftContent", page);

		// --- Seleção das bolsas (no topo da coluna esquerda) ---
		for (int b = 0; b < 2; b++) {
			// A final copy of the loop index is made so each lambda captures its own bag number.
			final int bag = b;
			Widget btn = setAction(addWidget(b == 0 ? "ShopWeaponEquip/Bag1"
								   : "ShopWeaponEquip/Bag2", inventoryLeft), () -> {
				// BOLSA 2 não comprada: abre a dica de compra em vez de trocar.
				if (bag == 1 && !GameState.bag2Owned) {
					// Bag 2 cannot be selected until it is owned; tapping it only shows where to
					// buy it.
					showBuyBag2Hint();
					return;
				}
				// The change is persisted immediately, and the refresh passes false, the same flag
				// used after equipping.
				GameState.selectBag(bag);
				GameState.save();
				playSound("sfx_menu_weapon_equip");
				focusedIndex();
				onInventoryRefresh(false);
			});
			// Bolsa ativa acende o BG1 e mostra o Text1; as outras, o Text2.
			btn.findChild("BG1").visible = (b == GameState.activeBag);
			// Text1 and Text2 are always opposite, so exactly one label shows per bag button.
			btn.findChild("Text1").visible = (b == GameState.activeBag);
			btn.findChild("Text2").visible = (b != GameState.activeBag);
			// BOLSA 2 sem dono: os rótulos viram "+".
			if (b == 1 && !GameState.bag2Owned)
				btn.setChildText("Text1", "+").setChildText("Text2", "+");
		}

		// --- Categorias da bolsa ativa: SEMPRE as 4 (0=FAS 1=PIS 2=ARM 3=CON).
		// Sem item equipado vai o texto TXT_NOEQUIP no lugar do nome da arma.
		int wantTab = Math.min(selectedTab, 3);
		// wantTab caps selectedTab at 3. When the SKINS tab (4) is open, the last category row is
		// highlighted.
		for (int i = 0; i < 4; i++) {
			final int cat = i;
			// Category rows and the first four tabs share selectedTab, so choosing a row switches
			// the right-hand tab as well.
			Widget btn = setAction(addWidget("ShopWeapon/CategoryItem", inventoryLeft),
				() -> { selectedTab = cat; onInventoryRefresh(true); });
			// Rows are stacked 70 apart starting at 45: row 0 sits at y 45 and row 3 at y 255.
			btn.setOffset(0, 45 + i * 70f);
			btn.findChild("Event").visible = false;
			btn.findChild("New").visible = false;
			btn.findChild("BG").alpha = (i == wantTab) ? 3.5f : 1f;

			// The active bag's slot i holds a weapon name. When findByName finds nothing for it,
			// TXT_NOEQUIP is shown instead.
			WeaponDef eq = WeaponDef.findByName(GameState.bags[GameState.activeBag][i]);
			btn.setChildText("Text", Texts.translate(inventoryTitles[i]) + "\n" + (eq == null ? Texts.translate("TXT_NOEQUIP") : eq.name));
			btn.findChild("Text").fitToBox = true;
			if (i == wantTab) btn.findChild("Text").color = Color.valueOf("ff9000");

			// A plain 150x65 holder receives either the weapon preview or the fallback category
			// icon.
			Widget icon = btn.addChild(new Widget(makeDescriptor(
				"Icon", new String[]{"width", "150", "height", "65"})));
			boolean wuAdicionado = false;
			if(eq!=null){
				// A null preview counts as "not added", which triggers the fallback below.
				wuAdicionado = (addItemIcon(icon, eq, 130, 30) != null);
			}

			// Sem preview da arma: ícone da categoria, apagado.
			if(!wuAdicionado) {
				// addIcon can itself return null for a missing frame, hence the null check before
				// dimming.
				Widget ico = addIcon(icon, "MenuUI", inventoryIcons[i], 110, 36);
				if (ico != null) ico.alpha = 0.3f;
			}
		}

		// --- Coluna direita (abas + cards) ---
		Widget inventoryRight = addWidget("Inventory/RightContent",page);

		// The item bar holds the tab buttons and the tab line, above the card grid.
		Widget listItem = addWidget("Inventory/ItemBar", inventoryRight);

		// --- Abas ---
		for (int i = 0; i < shopTabTitles.length; i++) {
			final int tab = i;
			Widget btn = setAction(addWidget("Inventory/Button",listItem), () -> {
				selectedTab = tab;
				onInventoryRefresh(true);
			});
			// Tabs are spaced 110 apart, so tab 4 starts at x 440.
			btn.setOffset(i * 110, 0);
			// A null title marks the skins tab, whose label comes from Localizer2 instead of the
			// translation table.
			btn.setChildText("Text", shopTabTitles[i]== null ? Localizer2.pick("MINHAS SKINS","MY SKINS") : Texts.translate(shopTabTitles[i]));
			btn.findChild("Text").forceWrap = true;
			// BG marks the selected tab and BGD all the others; the two are always opposite.
			btn.findChild("BG").visible = (i == selectedTab);
			btn.findChild("BGD").visible = (i != selectedTab);
		}

		addWidget("Inventory/TabLine", listItem);

		// --- Itens da aba: filtra pela categoria (0=FAS 1=PIS 2=ARM 3=CON) ---
		items = new Array<>();
		// Tabs 0 and 1 read the same weapon list. The comparison keeps non-pistols on tab 0 and
		// pistols on tab 1, drops aliases (skins), and keeps names in ownedItems or expiredItems
		// (expired rentals show as expired cards). Tab 4 adds nothing here.
		if (selectedTab == 0 || selectedTab == 1) {
			for (WeaponDef def : WeaponDef.loadWeapons())
				if ("Pistol".equals(def.category) == (selectedTab == 1) && !WeaponDef.isAliased(def) && (isEquipped(def) || GameState.expiredItems.contains(def.name)))
					items.add(def);
		}
		else if (selectedTab == 2) {
			// Melee uses the same filter minus the category test: owned or expired, non-alias entries.
			for (WeaponDef def : WeaponDef.getMelee()) if (!WeaponDef.isAliased(def) &&(isEquipped(def) || GameState.expiredItems.contains(def.name))) items.add(def);
		}
		else if (selectedTab == 3) {
			// The consumer tab holds at most one weapon card: the grenade, if it exists and is
			// owned.
			if (WeaponDef.getGrenade() != null && GameState.ownedItems.contains(WeaponDef.getGrenade().name)) items.add(WeaponDef.getGrenade());
		}

		// --- Itens: grade rolável. Ordem: armas/granada, depois skins, depois
		// gear, depois consumíveis — um índice contínuo os cobre todos. ---
		Widget itemsHolder = addWidget("Inventory/Items",inventoryRight);
		// Every card from here on is placed through facade.addChild with its computed position, so
		// the scroller knows the whole grid.
		FlickScroller facade = new FlickScroller(itemsHolder, spaceX);

		// Weapon cards come first and take grid indices 0..items.size-1.
		for (int i = 0; i < items.size; i++) {
			final WeaponDef def = items.get(i);
			final boolean expired = !GameState.ownedItems.contains(def.name);
			// Being equipped requires ownership and a match in the active bag's slot for this
			// weapon.
			boolean equipada = !expired && isEquippedInSlot(def);

			Widget item = setAction(addWidget("Inventory/Item", itemsHolder), () -> {
				if (expired) {
					showExpiredHint(def);
				}else{
					onItemAction(def);
				}
			});
			// Two columns 276 apart and rows 134 apart. Card 5 lands at column 1, row 2, that is
			// (276, 268).
			facade.addChild(item, (i % 2) * 276f, (i / 2) * 134f, 130f);

			// The weapon card hides template parts used only by skin, gear and consumable cards.
			for (String tag : new String[]{"Title","BGTopGrey", "BGTopBlue", "ConsumerEquip", "InActive"}) {
				item.findChild(tag).visible = false;
			}
			// Exactly one of BGTop, BGTopGreen and BGTopRed is visible: plain, equipped or
			// expired.
			item.findChild("BGTop").visible = (!equipada) && (!expired);
			item.findChild("BGTopGreen").visible = equipada;
			item.findChild("BGTopRed").visible = expired;
			item.findChild("Expired").visible = expired;

			// Mostra a skin ativa da arma, se houver; senão a própria arma.
			WeaponDef shown = GameState.findOwned(def);
			// The title and preview show the weapon's active skin when there is one, but every
			// action on this card still uses def, the base weapon.
			if (shown == null) shown = def;
			item.setChildText("TitleLong", shown.name);
			styleItemTitles(item);
			item.findChild("LiveTime").visible = (!expired);
			// VIP weapons get a "VIP  " prefix and the raw remaining time via formatLiveTime.
			// Other weapons use formatTimeLeft, which adds the expiry status.
			boolean vip = GameState.isVipWeapon(def.name);
			item.setChildText("LiveTime",
				(vip ? "VIP  " : "")
					+ (vip ? formatLiveTime(GameState.getRemainingTime(GameState.weaponKey(def.name)))
					       : formatTimeLeft(GameState.weaponKey(def.name))));
			if (vip) item.findChild("LiveTime").color = Color.valueOf("f7c600");
			item.findChild("Equip").visible = false;

			// Preview da arma mostrada, apagado se expirada.
			Widget iconBox = item.addChild(new Widget(makeDescriptor(
				"IconBox", new String[]{"width","272", "height","70", "paddingY","31"})));
			// The preview is dimmed to 0.4 only when the item is expired.
			Widget ico = addItemIcon(iconBox, shown, 230, 64);
			if (ico != null && expired) ico.alpha = 0.4f;

			// Quantas skins disponíveis a arma tem — texto no canto do card.
			int skins = 0;
			// Only aliases that GameState reports as available are counted, so owned skins alone
			// decide the tag.
			for (WeaponDef alias : WeaponDef.getAliasesOf(def))
				if (GameState.isAvailable(alias.name)) skins++;
			if (skins > 0) {
				Widget skinsTag = item.addChild(new Widget(makeDescriptor("Skins",
					new String[]{"type","Text","font","Myriad","color","f7c600","width","120","height","18","paddingX","146","paddingY","84","textAlignX","Right","textAlignY","Middle"})));
				// One skin reads "1 skin"; any larger count uses "skins".
				skinsTag.text = skins + (skins == 1 ? " skin" : " skins");
				skinsTag.fontScale = 0.7f;
			}

			// Botão do card: equipar/desequipar. Expirada não tem botão.
			if (!expired)
				addCardButton(item, 182f, Texts.translate(equipada ? "TXT_EQUIPPED" : "TXT_EQUIP"), equipada ? "15a835" : "228eaa",
					() -> toggleEquip(def));

			// Evolução (upgrade): estrelas no canto inferior esquerdo do card.
			int upg = GameState.getWeaponLevel(def.name);
			// The UPGRADE button sits at x 14, or at x 92 when the stars take the left corner.
			float upgradeX = 14f;
			// Stars are shown only for weapons that have StarRating members and a level above
			// zero.
			if (StarRating.hasMembers(def) && upg > 0) {
				Widget stars = addWidget("UpgradeStar/ListStar", item);
				stars.setOffset(14, 108);
				StarRating.setSmallStars(stars, upg);
				upgradeX = 92f; // botão UPGRADE desloca após as estrelas
			}
			// Botão UPGRADE só onde a tela permite (canUpgrade).
			if (StarRating.hasMembers(def) && !expired && !vip && canUpgrade())
				addCardButton(item, upgradeX, Texts.translate("TXT_UPGRADE"), null, () -> onUpgrade(def));
		}

		// Skins are only collected on tab 4. The weapon filters add nothing there, so items.size
		// is 0 and skin cards start at grid index 0.
		Array<WeaponDef> skins = (selectedTab == 4) ? collectOwnedItems() : new Array<>();
		for (int i = 0; i < skins.size; i++) {
			// The running index continues after the weapon cards, keeping the two-column layout
			// continuous.
			addOwnedItem(itemsHolder, facade, skins.get(i), items.size + i);
		}

		// Gear is only listed on the consumer tab, and only pieces whose names are in ownedGear.
		Array<ItemDef> eqquips = new Array<>();
		if (selectedTab == 3)
			for (ItemDef gear : ItemDef.getItems())
				if (GameState.ownedGear.contains(gear.name)) eqquips.add(gear);
		// Equipamentos: após as armas, na mesma grade (cards com stats).

		for (int g = 0; g < eqquips.size; g++) {
			final ItemDef gear = eqquips.get(g);
			// On tab 3, items holds at most the grenade, so gear cards start at index 0 or 1.
			int card = items.size + g;
			boolean equipado = GameState.equippedGear.contains(gear.name);
			Widget item = setAction(addWidget("Inventory/Item", itemsHolder), () -> {
				// Every tap calls equipGear, whether or not the piece is already equipped. What a
				// repeated call does is decided by GameState.
				GameState.equipGear(gear.name);
				GameState.save();
				playSound("sfx_menu_weapon_equip");
				focusedIndex();
				onInventoryRefresh(false);
			});
			// The same grid formula as the weapon cards, using the continued index.
			facade.addChild(item, (card % 2) * 276f, (card / 2) * 134f, 130f);
			for (String tag : new String[]{"Title","BGTopGrey", "BGTopBlue", "BGTopRed", "Expired", "ConsumerEquip"})
				item.findChild(tag).visible = false;
			item.findChild("BGTop").visible = !equipado;
			item.findChild("BGTopGreen").visible = equipado;
			// Equip and InActive are always opposite, mirroring the green top bar.
			item.findChild("Equip").visible = equipado;
			item.findChild("InActive").visible = !equipado;
			item.setChildText("TitleLong", Texts.translate(gear.key));
			item.setChildText("LiveTime", formatTimeLeft(GameState.gearKey(gear.name)));
			styleItemTitles(item);
			// The icon is shifted 70 left so it does not overlap the stats text, which starts at
			// paddingX 130.
			Widget gearIco = addIcon(item, gear.sprite, gear.frame, 115, 70);
			if (gearIco != null) gearIco.offsetX = -70f;
			Widget stats = item.addChild(new Widget(makeDescriptor("Stats", new String[]{"type", "Text", "font", "Myriad", "color", "41ec1a", "width", "135", "height", "70", "paddingX", "130", "paddingY", "34", "textAlignX", "Left", "textAlignY", "Top"})));
			stats.text = describeStats(gear);
			stats.fitToBox = true;
			// The line count comes from the stats text. Up to 4 lines use 0.85. 5 lines give 3.4/5
			// + 0.05 = 0.73, and 8 lines give 0.475.
			int nl = stats.text.split("\n").length;
			stats.fontScale = nl > 4 ? (3.4f / nl) + 0.05f : 0.85f; // reduz a fonte quando há muitas linhas
		}

		// Consumível kit de saúde: 1º card de CONSUMIVEL depois do gear.
		boolean temKit = selectedTab == 3 && GameState.healthKits > 0;
		// The kit card exists only on tab 3 and only with at least one kit.
		if (temKit) {
			// It is placed right after all gear cards.
			int card = items.size + eqquips.size;
			// No action is attached, so tapping the kit card does nothing here.
			Widget item = addWidget("Inventory/Item", itemsHolder);
			facade.addChild(item, (card % 2) * 276f, (card / 2) * 134f, 130f);
			// All status parts are hidden; only the title, count, icon and stats remain.
			for (String tag : new String[]{"Title","BGTopGrey", "BGTopBlue", "BGTopRed", "Expired", "ConsumerEquip", "Equip", "InActive", "BGTopGreen"})
				item.findChild(tag).visible = false;
			item.setChildText("TitleLong", Texts.translate("TXT_HEALTH_REGENERATION"));
			// The count is shown as "x" followed by the number held.
			item.setChildText("LiveTime", "x" + GameState.healthKits);
			styleItemTitles(item);
			Widget healthIco = addIcon(item, "Consumer01", "F_HEALTH_REGEN", 115, 70);
			if (healthIco != null) healthIco.offsetX = -70f;
			Widget stats = item.addChild(new Widget(makeDescriptor("Stats", new String[]{"type", "Text", "font", "Myriad", "color", "41ec1a", "width", "135", "height", "70", "paddingX", "130", "paddingY", "34", "textAlignX", "Left", "textAlignY", "Top"})));
			stats.text = Localizer2.pick(
				"Recupera " + GameState.healthKitHeal + " de vida" + "\nNa partida: tecla H",
				"Regenerates " + GameState.healthKitHeal + " health" + "\nIn the match: H key");
			stats.fitToBox = true;
			stats.fontScale = 0.85f;
		}

		// Consumível cartão de troca de nome: depois do kit.
		boolean temReNick = selectedTab == 3 && GameState.renameCards > 0;
		// The rename card follows the kit when the kit card exists, or takes its place in the grid
		// when it does not.
		if (temReNick) {
			// The kit adds 1 to the index only when its card was built.
			int card = items.size + eqquips.size + (temKit ? 1 : 0);
			Widget item = addWidget("Inventory/Item", itemsHolder);
			facade.addChild(item, (card % 2) * 276f, (card / 2) * 134f, 130f);
			for (String tag : new String[]{"Title","BGTopGrey", "BGTopBlue", "BGTopRed", "Expired", "ConsumerEquip", "Equip", "InActive", "BGTopGreen"})
				item.findChild(tag).visible = false;
			item.setChildText("TitleLong", Texts.translate("TXT_RENAME_CARD"));
			item.setChildText("LiveTime", "x" + GameState.renameCards);
			styleItemTitles(item);
			Widget reIco = addIcon(item, "Consumer01", "F_RENAME_CARD", 115, 70);
			if (reIco != null) reIco.offsetX = -70f;
			Widget stats = item.addChild(new Widget(makeDescriptor("Stats", new String[]{"type", "Text", "font", "Myriad", "color", "41ec1a", "width", "135", "height", "70", "paddingX", "130", "paddingY", "34", "textAlignX", "Left", "textAlignY", "Top"})));
			stats.text = Localizer2.pick("Troca o seu apelido" + "\nClique para usar", "Changes your nickname" + "\nClick to use");
			stats.fitToBox = true;
			stats.fontScale = 0.85f;
			// Toque: por padrão só avisa (showLeaveRoomHint).
			setAction(item,this::showLeaveRoomHint);
		}

		// Consumíveis cartão de XP do clã: 1 card por duração com quantidade > 0.
		int cardXpOffset=0;
		// The selectedTab test sits in the loop condition, so the loop never runs outside tab 3.
		// clanXpCardCounts is read at the same index as clanXpCardHours.
		for (int i = 0; selectedTab == 3 && i < GameState.clanXpCardHours.length; i++) {
			int hours = GameState.clanXpCardHours[i];
			int qtd = GameState.clanXpCardCounts[i];
			// Durations with zero or negative counts are skipped and do not use a grid index.
			if (qtd <= 0) continue;
			// cardXpOffset grows only for cards actually shown. For example, with the grenade, 2
			// gear pieces, a kit, no rename card and two XP durations held, the XP cards take
			// indices 4 and 5.
			int card = items.size + eqquips.size + (temKit ? 1 : 0) + (temReNick?1:0) + (cardXpOffset++);
			Widget item = addWidget("Inventory/Item", itemsHolder);
			facade.addChild(item, (card % 2) * 276f, (card / 2) * 134f, 130f);
			for (String tag : new String[]{"Title","BGTopGrey", "BGTopBlue", "BGTopRed", "Expired", "ConsumerEquip", "Equip", "InActive", "BGTopGreen"})
				item.findChild(tag).visible = false;
			item.setChildText("TitleLong", clanXpCardName(hours));
			item.setChildText("LiveTime", "x" + qtd);
			styleItemTitles(item);
			// expCardIcon picks the small frame for 1 hour or less and the big frame otherwise.
			Widget cardIco = addIcon(item, "Consumer01", expCardIcon(hours), 115, 70);
			if (cardIco != null) cardIco.offsetX = -70f;
			Widget stats = item.addChild(new Widget(makeDescriptor("Stats", new String[]{"type", "Text", "font", "Myriad", "color", "41ec1a", "width", "135", "height", "70", "paddingX", "130", "paddingY", "34", "textAlignX", "Left", "textAlignY", "Top"})));
			// The percentage comes from GameState.defaultClanXpBonus: 0.25 gives 25, and 0.125 rounds
			// to 13.
			int pct = Math.round(GameState.defaultClanXpBonus * 100f);
			// A clanId of 0 selects the "join a clan" wording; otherwise the activation wording is
			// used.
			stats.text = GameState.clanId == 0
				? Localizer2.pick("+" + pct + "% de XP para o clã" + "\nEntre em um clã para usar", "+" + pct + "% XP for the clan" + "\nJoin a clan to use it")
				: Localizer2.pick("+" + pct + "% de XP para o clã" + "\nClique para ativar", "+" + pct + "% XP for the clan" + "\nClick to activate");
			stats.fitToBox = true;
			stats.fontScale = 0.85f;
			// The tap action is the same in both cases: it shows the activation hint.
			setAction(item,() -> showActivateCardHint(hours));
		}

		// Mensagens de grade vazia, dentro da sub-grade de itens.
		final boolean nenhumItemRenderizado = items.isEmpty() && eqquips.isEmpty() && !temKit && !temReNick && cardXpOffset == 0;

		// The SKINS tab checks only skins. Tab 3 checks every consumable source. Other tabs fall
		// to the last branch, where only items can be non-empty.
		if (selectedTab == 4)  {
			if (skins.isEmpty()) showEmptyMessage(itemsHolder,Localizer2.pick("Você ainda não tem skins. Veja na LOJA > SKINS.", "You have no skins yet. See SHOP > SKINS."));
		}
		else if (selectedTab == 3 && nenhumItemRenderizado) showEmptyMessage(itemsHolder, Localizer2.pick("Voce nao tem consumiveis. Compre na aba CONSUMIVEL.", "You have no consumables. Buy them in the CONSUMER tab."));
		else if (nenhumItemRenderizado) showEmptyMessage(itemsHolder, Localizer2.pick("Voce nao tem itens deste tipo. Compre na aba ARMAS.", "You have no items of this type. Buy them in the WEAPON tab."));

		// Only this widget's text is used: it is copied into the equipHint field below. On
		// non-skin tabs, no gear gives the bag hint using activeBag+1, so bag 0 reads "Bag 1".
		Widget equipHint = new Widget(makeDescriptor("EquipHint", new String[]{"type", "Text"}));
		if (selectedTab == 4)
			equipHint.text = Localizer2.pick("USAR troca a skin da arma (só visual)", "USE swaps the weapon's skin (looks only)");
		else
			equipHint.text = (eqquips.isEmpty()) ? Localizer2.pick("EQUIPAR coloca a arma na Bolsa ", "EQUIP puts the weapon in Bag ") + (GameState.activeBag + 1) : Localizer2.pick("Clique para equipar ou desequipar", "Click to equip or unequip");
		// this. is required because the local widget variable has the same name as the field.
		this.equipHint = equipHint.text;
		// The scroller is returned so the caller decides how to place and scroll the grid.
		return facade;
	}

	// --- Inventário: skins desbloqueadas ---

	/**
	 * Todas as skins disponíveis das armas e armas brancas (sem aliases),
	 * na ordem das armas base.
	 */
	protected static Array<WeaponDef> collectOwnedItems() {
		// combat collects the result; controls is the de-duplicated list of base weapons.
		Array<WeaponDef> combat = new Array<>();
		Array<WeaponDef> controls = new Array<>();
		// Ranged weapons come first, then melee. contains with identity true means a definition
		// present in both lists is added once.
		for (WeaponDef def : WeaponDef.loadWeapons())
			if(!WeaponDef.isAliased(def)) if (!controls.contains(def, true)) controls.add(def);
		for (WeaponDef def : WeaponDef.getMelee())
			if(!WeaponDef.isAliased(def)) if (!controls.contains(def, true)) controls.add(def);
		// For each base weapon, its available aliases are appended in getAliasesOf order. The
		// result never holds base weapons, and a base without available aliases adds nothing.
		for(WeaponDef def : controls) {
			Array<WeaponDef> aliases = WeaponDef.getAliasesOf(def);
			for(WeaponDef aliase : aliases){
				if (GameState.isAvailable(aliase.name)) combat.add(aliase);
			}
		}
		return combat;
	}

	/**
	 * i is the grid index; the caller passes it already offset past any weapon cards.
	 */
	private void addOwnedItem(Widget itemsHolder, FlickScroller facade, WeaponDef alias, int i) {
		// def is the base weapon the skin belongs to. It is used for the "for" label and for the
		// active-skin check; the card itself shows the alias.
		WeaponDef def = WeaponDef.resolveAlias(alias); // só pra decidir "PRA QUE ARMA"
		boolean locked = GameState.lockedSkins.contains(alias.name);
		// The comparison is by identity: the card is "in use" only when findOwned returns this
		// exact alias object and the skin is not stored.
		boolean equipped = !locked && GameState.findOwned(def) == alias; // skin ativa da arma
		// A tap on the card body goes to the onItemClicked hook, which does nothing by default.
		Widget item = setAction(addWidget("Inventory/Item", itemsHolder), () -> onItemClicked(alias));
		facade.addChild(item, (i % 2) * 276f, (i / 2) * 134f, 130f);
		for (String tag : new String[]{"Title", "BGTop", "BGTopRed", "ConsumerEquip",
			"InActive", "Expired", "Equip"}) {
			item.findChild(tag).visible = false;
		}
		// Exactly one of the green, grey and blue top bars is visible: in use, stored, or
		// available.
		item.findChild("BGTopGreen").visible = equipped;
		item.findChild("BGTopGrey").visible = locked;
		item.findChild("BGTopBlue").visible = (!equipped && !locked);
		// Lilás: indica ITEM SKIN — diferencia visualmente das armas (cards azuis de ARMA).
		item.findChild("BGTopBlue").color = Color.valueOf("7b3fc4");

		item.setChildText("TitleLong", alias.name);
		styleItemTitles(item);

		boolean vip = GameState.isVipWeapon(alias.name);
		// A stored skin shows STORED instead of a time. A VIP skin shows the prefix and raw
		// remaining time; any other skin shows formatTimeLeft for the alias's own key.
		item.setChildText("LiveTime", locked ? Localizer2.pick("GUARDADA","STORED") : vip? "VIP  "+formatLiveTime(GameState.getRemainingTime(GameState.weaponKey(alias.name))) : formatTimeLeft(GameState.weaponKey(alias.name)));
		// The gold color is applied only to VIP skins that are not stored.
		if (vip && !locked) item.findChild("LiveTime").color = Color.valueOf("f7c600");
		// Guardada: renderiza quase apagada.
		Widget iconBox = item.addChild(new Widget(makeDescriptor(
			"IconBox", new String[]{"width","272", "height","70", "paddingY","31"})));
		// The preview shows the alias itself, dimmed to 0.4 when stored.
		Widget ico = addItemIcon(iconBox, alias, 230, 64);
		if (ico != null && locked) ico.alpha = 0.4f;
		Widget forLbl = item.addChild(new Widget(makeDescriptor(
			"For", new String[]{"type","Text","font","Myriad","color",locked ? "f7c600" : "9B9B9B","width","170","height","24","paddingX","12","paddingY","102","textAlignX","Left","textAlignY","Middle"})));
		// A stored skin names the weapon it needs; otherwise the weapon it is for.
		forLbl.text = (locked ? Localizer2.pick("precisa da ","needs the ") : Localizer2.pick("para ","for ")) + def.name;
		forLbl.fontScale = 0.75f;
		forLbl.forceWrap = true;
		// Botão do card USAR/EM USO; guardada não tem botão.
		if (!locked)
			addCardButton(item, 182f, equipped ? Localizer2.pick("EM USO","IN USE") : Localizer2.pick("USAR","USE"), equipped ? "15a835" : "7b3fc4", () -> { if (!equipped) equipSkin(def, alias); });
	}

	/** Troca qual skin a arma usa: grava + (se logado) sincroniza com o servidor + re-render. */
	protected void equipSkin(WeaponDef def, WeaponDef alias) {
		// The choice is saved locally first. The server message is sent only when logged in, so
		// offline changes stay local.
		GameState.setSkinChoice(def, alias);
		GameState.save();
		if (game.accountClient != null && game.accountClient.loggedIn()) {
			AccountNetwork.SetWeaponSkin m = new AccountNetwork.SetWeaponSkin();
			// A null alias is sent as an empty skin name.
			m.weapon = def.name; m.skin = (alias == null) ? "" : alias.name;
			game.accountClient.send(m);
		}
		// The same closing sequence as toggleEquip: sound, focusedIndex hook, then a rebuild
		// without keeping focus.
		playSound("sfx_menu_weapon_equip");
		focusedIndex();
		onInventoryRefresh(false);
	}

	/** Hook: toque num card de skin. Padrão no-op. */
	protected void onItemClicked(WeaponDef def) {}

	/** Botão do card na posição px: rótulo centrado e fundo com a cor hex
	 *  {@code bgColor} (null = botão F_BUTTON do tema). */
	private Widget addCardButton(Widget card, float px, String label, String bgColor, Runnable onClick) {
		// Each card button is 84x24 at y 102 inside the card. x is 182 for the right-hand button
		// and 14 or 92 for UPGRADE.
		Widget btn = setAction(card.addChild(new Widget(makeDescriptor(
			"CardButton", new String[]{"width","84", "height","24", "paddingX",String.valueOf(px), "paddingY","102"}))),onClick);
		// With no color, the themed F_BUTTON sprite is used with hover opacity 50; otherwise a
		// solid rectangle in the given color with hover opacity 70.
		btn.addChild(new Widget(bgColor == null
			? makeDescriptor("BG", new String[]{"type", "Sprite", "sprite", "MenuUI", "frame", "F_BUTTON", "width", "84", "height", "24", "stretch", "true", "opacityHover", "50"})
			: makeDescriptor("BG", new String[]{"type", "Rect", "color", bgColor, "width", "84", "height", "24", "opacityHover", "70"})));
		Widget txt = btn.addChild(new Widget(makeDescriptor(
			"Text", new String[]{"type","Text","font","ArialBold","color","ffffff","width","84","height","24","textAlignX","Center","textAlignY","Middle"})));
		txt.text = label;
		// The label is drawn at 0.7 scale; no measuring is done, so long labels are not shrunk to
		// fit.
		txt.fontScale = 0.7f;
		return btn;
	}

	/** Hook: ação do toque no card de arma. Padrão = toggle equipar/desequipar. */
	protected void onItemAction(WeaponDef def) {
		// By default a tap on a weapon card does the same as its card button.
		toggleEquip(def);
	}

	/** Equipa ou desequipa a arma no slot da bolsa ativa; o slot 2 não desequipa. */
	private void toggleEquip(WeaponDef def) {
		// An equipped weapon, or one of its skins, in its slot is removed, except in slot index 2,
		// which stays filled.
		if (isEquippedInSlot(def)) {
			if (slotOf(def) == 2) return; // slot 2: não desequipa
			GameState.clearSlot(slotOf(def));
		} else {
			// The slot stores the display name of the base weapon, so a skin card equips its base
			// weapon. isEquippedInSlot matches skins through their base.
			GameState.setSlotWeapon(slotOf(def), GameState.getDisplayName(WeaponDef.resolveAlias(def)));
		}
		// The change is persisted before the sound and the rebuild.
		GameState.save();
		playSound("sfx_menu_weapon_equip");
		focusedIndex();
		onInventoryRefresh(false);
	}

	/** Reconstrói o inventário após uma mudança. Padrão no-op.
	 * @param keepFocus true ao trocar de aba/categoria; false após equipar. */
	protected void onInventoryRefresh(boolean keepFocus) {}

	/** Dica: apelido só se troca fora da sala. */
	protected void showLeaveRoomHint() {
		showMessage(Localizer2.pick(
			"Saia da sala para trocar o apelido (tela inicial > Inventario).",
			"Leave the room to change your nickname (home > Inventory)."));
	}

	/** Nome do cartão de XP do clã com a duração em horas. */
	protected static String clanXpCardName(int hours) {
		// For example, 24 hours gives "CLAN XP CARD 24H" in English.
		return Localizer2.pick("CARTÃO XP DO CLÃ ", "CLAN XP CARD ") + hours + "H";
	}

	/** Ícone por duração: até 1h = comum, acima = grande. */
	protected static String expCardIcon(int hours) {
		// Durations of 1 hour or less, including 0, use the small icon.
		return hours <= 1 ? "F_EXP_CARD" : "F_BIG_EXP_CARD";
	}

	/** Dica: cartão de XP do clã só se ativa fora da sala. */
	protected void showActivateCardHint(int hours) {
		// The hours argument is not used in the text; every duration shows the same hint.
		showMessage(Localizer2.pick(
			"Saia da sala para ativar o cartão de XP (tela inicial > Inventário).",
			"Leave the room to activate the XP card (home > Inventory)."));
	}

	/** Dica: BOLSA 2 só se compra (no menu). */
	protected void showBuyBag2Hint() {
		// Only explains where Bag 2 is bought; nothing is bought here.
		showMessage(Localizer2.pick("Compre a BOLSA 2 no menu (" + "CASA ou LOJA > Consumíveis" + ").",
			"Buy BAG 2 in the menu (" + "HOME or SHOP > Consumer" + ")."));
	}

	/** Hook: libera o botão UPGRADE nos cards. Padrão false. */
	protected boolean canUpgrade() { return false; }

	/** Hook: toque no botão UPGRADE de um card. Padrão no-op. */
	protected void onUpgrade(WeaponDef def) {}

	/** Dica: item expirado não equipa — só a loja renova. */
	protected void showExpiredHint(WeaponDef def) {
		showMessage(Localizer2.pick(
			"Este item venceu. Renove na LOJA do menu.",
			"This item expired. Renew it in the menu SHOP."));
	}

	/** Hook chamado após equipar, antes de reconstruir o inventário. Padrão no-op. */
	protected void focusedIndex() {}

	/** Escala do título/tempo dos cards do inventário (0.8/0.75). */
	protected static void styleItemTitles(Widget item) {
		// These fixed scales are applied after the text is set, so every card uses the same sizes
		// regardless of text length.
		item.findChild("TitleLong").fontScale = 0.8f;
		item.findChild("LiveTime").fontScale = 0.75f;
	}

	/** Modificadores do gear como linhas (só os > 0), no idioma ativo
	 *  ({@link Localizer2}). */
	protected static String describeStats(ItemDef item) {
		// Lines appear in this fixed order and only for positive values. HPRegen keeps its
		// decimals, with a comma in Portuguese: 0.5 gives "+0,5 vida/s".
		StringBuilder s = new StringBuilder();
		// Absolute stats are rounded: Armor 25.4 gives "Armor +25".
		appendStat(s, item.getValue("Armor"),        false, "Armadura +", "Armor +");
		appendStat(s, item.getValue("HeadArmor"),    false, "Armadura cabeca +", "Head armor +");
		// Percent stats multiply by 100: ArmorRatio 0.3 gives "Absorbs 30%".
		appendStat(s, item.getValue("ArmorRatio"),   true, "Absorve ", "Absorbs ");
		// A negative Speed is skipped here and appears later as a penalty line.
		appendStat(s, item.getValue("Speed"),        true, "Velocidade +", "Speed +");
		appendStat(s, item.getValue("Accuracy"),     true, "Precisao +", "Accuracy +");
		appendStat(s, item.getValue("Falling Damage"), true, "Dano de queda -", "Fall damage -");
		appendStat(s, item.getValue("HPBonus"),      false, "Vida max +", "Max HP +");

		// Cura passiva por segundo.
		if (item.getValue("HPRegen") > 0f)
			appendLine(s, "+" + String.valueOf(item.getValue("HPRegen")).replace(".", Localizer2.pick(",", ".")) + Localizer2.pick(" vida/s", " HP/s"));

		// Bônus por abate: vida e moedas.
		if (item.getValue("HealPerKill") > 0f)
			appendLine(s, "+" + Math.round(item.getValue("HealPerKill")) + Localizer2.pick(" vida/abate", " HP/kill"));
		// Per-kill bonuses are rounded to whole numbers, so 0.4 rounds to 0 but is still listed
		// because the raw value is above zero.
		if (item.getValue("CoinPerKill") > 0f)
			appendLine(s, "+" + Math.round(item.getValue("CoinPerKill")) + Localizer2.pick(" moedas/abate", " coins/kill"));

		// DamageBonus is a percent stat: 0.15 gives "Damage +15%".
		appendStat(s, item.getValue("DamageBonus"),  true, "Dano +", "Damage +");

		// RespawnFaster is shown as whole seconds.
		if (item.getValue("RespawnFaster") > 0f)
			appendLine(s, Localizer2.pick("Renasce ", "Respawn ") + Math.round(item.getValue("RespawnFaster")) + Localizer2.pick(" s antes", " s sooner"));

		// Velocidade negativa aparece como penalidade.
		if (item.getValue("Speed") < 0f)
			appendLine(s, Localizer2.pick("Velocidade -", "Speed -") + Math.round(-item.getValue("Speed") * 100) + "%");

		// Pente: a classe de arma alvo e os bônus de balas/pentes.
		String weaponCategory = ItemDef.getMagazineWeapon(item.type);
		// Only item types that getMagazineWeapon maps to a weapon class get the class line and the
		// bullet and magazine lines.
		if (weaponCategory != null) {
			// The boolean picks the language, not grammatical number: true gives the Portuguese
			// name and false the English one.
			appendLine(s, Localizer2.pick(
				translateWeaponClass(weaponCategory, true),
				translateWeaponClass(weaponCategory, false)));
			if (item.getValue("Bullets") > 0f)
				appendLine(s, "+" + Math.round(item.getValue("Bullets")) + Localizer2.pick(" balas no pente", " bullets per mag"));
			if (item.getValue("Mag") > 0f)
				appendLine(s, "+" + Math.round(item.getValue("Mag")) + Localizer2.pick(" pente na reserva", " spare mag"));
		}

		// RebornTime is shown as a percentage: 0.2 gives "-20%".
		if (item.getValue("RebornTime") > 0f)
			appendLine(s, Localizer2.pick("Espera para renascer -", "Respawn wait -") + Math.round(item.getValue("RebornTime") * 100) + "%");

		// An item with no positive stats gives an empty string.
		return s.toString();
	}

	/** Nome da classe de arma no plural: {@code plural} true = português,
	 *  false = inglês. Categoria desconhecida volta como está. */
	protected static String translateWeaponClass(String category, boolean plural) {
		// category must be non-null; switching on a null String throws NullPointerException in
		// Java.
		switch (category) {
			case "Assault Riffle": return plural ? "Fuzis" : "Rifles";
			case "Shotgun":        return plural ? "Escopetas" : "Shotguns";
			case "Sniper":         return plural ? "Snipers" : "Snipers";
			case "SMG":            return plural ? "Submetralhadoras" : "SMGs";
			case "MG":             return plural ? "Metralhadoras" : "Machine guns";
			case "Pistol":         return plural ? "Pistolas" : "Pistols";
			// Unknown categories are returned unchanged in both languages.
			default:               return category;
		}
	}

	private static void appendLine(StringBuilder s, String line) {
		// A newline is only written between lines, never after the last one, so the line count
		// taken in buildInventory is exact.
		if (s.length() > 0) s.append('\n');
		s.append(line);
	}

	/** Só entra no resumo se o stat tem valor; prefixo+valor numa linha própria,
	 *  com o prefixo no idioma ativo. */
	protected static void appendStat(StringBuilder s, float value, boolean percent, String pt, String en) {
		// Zero and negative values are dropped silently.
		if (value <= 0f) return;
		if (s.length() > 0) s.append('\n');
		// Percent values are rounded after scaling: 0.155 gives 16%.
		s.append(Localizer2.pick(pt, en))
			.append(percent ? Math.round(value * 100) + "%" : String.valueOf(Math.round(value)));
	}

	/** Verdadeiro se o jogador possui o item. */
	protected static boolean isEquipped(WeaponDef def) {
		// Checks ownership only; whether the weapon sits in a bag slot is checked by
		// isEquippedInSlot.
		return GameState.ownedItems.contains(def.name);
	}

	/** Tempo restante formatado (TXT_FOREVER se sem limite). */
	protected static String formatLiveTime(long remaining) {
		// A negative remaining time means no limit and shows TXT_FOREVER.
		return remaining >= 0 ? GameState.formatDuration(remaining) : Texts.translate("TXT_FOREVER");
	}

	/** Vigência do item pela chave, com o status do vencimento. */
	protected static String formatTimeLeft(String key) {
		long remaining = GameState.getRemainingTime(key);
		// The key is also passed to formatTimeWithStatus so it can report the expiry status.
		return remaining >= 0 ? GameState.formatTimeWithStatus(remaining, key) : Texts.translate("TXT_FOREVER");
	}

	/** Verdadeiro se a arma (ou outra skin da mesma arma) está no slot dela na bolsa ativa. */
	protected static boolean isEquippedInSlot(WeaponDef def) {
		// Reads the active bag's entry at the slot given by the weapon's category.
		String halt = GameState.bags[GameState.activeBag][slotOf(def)];
		// A direct name match counts first.
		if(def.name.equals(halt)) return true;

		// Null and "-" are both treated as an empty slot.
		WeaponDef fds = (halt != null && !"-".equals(halt)) ? WeaponDef.findByName(halt) : null;
		// Bases are compared by identity, so a skin whose base, or a sibling skin, fills the slot
		// also counts as equipped.
		if (fds != null && WeaponDef.resolveAlias(fds) == WeaponDef.resolveAlias(def)) return true;

		return false;
	}

	/** Índice do slot da arma na bolsa. */
	protected static int slotOf(WeaponDef def) {
		// The bag slot index is the weapon's category index from GameState.
		return GameState.getWeaponCategory(def);
	}

	/**
	 * Linha de texto alinhada à direita, com possíveis cores diferentes em
	 * cada parte.
	 *
	 * @param texts  Textos a renderizar da esquerda para a direita
	 * @param colors Cores (hex) correspondentes a cada texto
	 */
	protected void addTextRow(Widget saveInfo, String[] texts, String[] colors) {
		// The plain version draws every part at scale 1.
		addTextRowScaled(saveInfo, texts, colors, 1f);
	}
	protected void addTextRowScaled(Widget saveInfo, String[] texts, String[] colors, float fontScale) {
		// The hidden Data child only provides the font, height and paddingY for the parts built
		// below.
		Widget template = saveInfo.findChild("Data");
		template.visible = false;

		BitmapFont font = renderer.getFont(template.data.font);
		GlyphLayout layout = new GlyphLayout();
		float[] widths = new float[texts.length];
		float total = 0;

		for (int i = 0; i < texts.length; i++) {
			layout.setText(font, texts[i]);
			// Width is measured at the font's base size and then multiplied by fontScale.
			widths[i] = layout.width*fontScale;
			total += widths[i];
		}

		// The row is right-aligned with a 12 px margin. In a 300 wide container with parts of 50
		// and 80, startX is 158, so the parts sit at 158 and 208.
		float startX = saveInfo.data.width - 12 - total;
		for (int i = 0; i < texts.length; i++) {
			// Each part gets its measured width plus 4 px of slack. texts and colors must be the
			// same length, since colors[i] is read for every text.
			Widget part = saveInfo.addChild(new Widget(makeDescriptor("Part"+i, new String[]{
				"type", "Text", "font", template.data.font, "color", colors[i],
				"width", String.valueOf(widths[i]+4), "height", String.valueOf(template.data.height),
				"paddingX", String.valueOf(startX), "paddingY", String.valueOf(template.data.paddingY),
				"textAlignY", "Middle"
			})));
			part.text = texts[i];
			part.fontScale = fontScale;
			// Advancing by the measured width places each part directly after the previous one.
			startX += widths[i];
		}
	}

	// --- Menu de jogador (avatar / lista de amigos) ---

	/** Item do menu flutuante: rótulo + ícone opcional da MenuUI + ação
	 *  (null = linha informativa, cinza e não clicável). */
	protected static final class MenuOption {
		/**
		 * A null icon means no icon box; a null action makes the row grey and not clickable.
		 */
		final String label, icon;
		final Runnable action;
		MenuOption(String label, String icon, Runnable action) {
			this.label = label; this.icon = icon; this.action = action;
		}
	}

	/**
	 * Menu flutuante no toque do jogador (avatar ou chip da lista). Fecha ao
	 * clicar no BG fora do cartão ou ao escolher uma opção.
	 */
	protected void showPlayerMenu(String nick, MenuOption... options) {
		// Only the backdrop descriptor is used; the menu card is built by hand below.
		Widget popup = openPopup(new String[]{"AddFriend/BG"});

		// With 3 options, totalH = 30 + 3 × 36 = 138.
		float w = MENU_WIDTH, rowH = MENU_ROW_H, headH = MENU_HEAD_H, totalH = headH + rowH * options.length;
		// Ancorado no toque, limitado pra não sair da tela.
		float tx = renderer.scaleX(Gdx.input.getX());
		float ty = renderer.toWorldY(Gdx.input.getY());
		// Clamped so the card stays 8 px inside the right and far edges. For a 1280 wide world, a
		// touch at x 1200 gives x = min(1200, 1072) = 1072.
		float x = Math.min(tx, renderer.worldWidth - w - 8);
		float y = Math.min(ty, renderer.worldHeight - totalH - 8);

		Widget menu = popup.addChild(new Widget(makeDescriptor("PlayerMenu",
			new String[]{"type", "Rect", "color", "000000", "opacity", "92",
				"width", String.valueOf(w), "height", String.valueOf(totalH)})));
		menu.setOffset(x, y);
		// Clique no BG fora do cartão fecha; usa a posição atual do mouse.
		setAction(popup.children.get(0),() -> {
            // The pointer is read again at click time, so a click inside the card does not close
            // the popup through the backdrop.
            if (!menu.containsPoint(renderer.scaleX(Gdx.input.getX()),
                renderer.toWorldY(Gdx.input.getY())))
                closePopup(popup, null);
        });

		// The header is inset 10 px and uses the header height.
		Widget head = menu.addChild(new Widget(makeDescriptor("Nick", new String[]{
			"type", "Text", "font", "ArialBold", "color", "ff9000", "width", String.valueOf(w - 20),
			"height", String.valueOf(headH), "paddingX", "10", "textAlignY", "Middle"})));
		head.text = nick;

		for (int i = 0; i < options.length; i++) {
			final MenuOption opt = options[i];
			Widget row = menu.addChild(new Widget(makeDescriptor("Option" + i, new String[]{
				"type", "Rect", "color", "2b2b2b", "opacity", "100", "opacityHover", "70",
				"width", String.valueOf(w - 4), "height", String.valueOf(rowH - 2)})));
			// Rows start under the header, inset 2 px and 2 px shorter than the step, which leaves
			// a gap between rows.
			row.setOffset(2, headH + i * rowH);
			// Rows without an icon keep the label at the same 38 px offset, so labels line up.
			if (opt.icon != null) {
				addIcon(row.addChild(new Widget(makeDescriptor(
					"IconBox", new String[]{"width", "34", "height", String.valueOf(rowH - 2)}))),
					"MenuUI", opt.icon, 20, 18);
			}
			row.addChild(new Widget(makeDescriptor("Label", new String[]{
				"type", "Text", "font", "Arial", "color", opt.action == null ? "9B9B9B" : "ffffff",
				"width", String.valueOf(w - 4 - 40), "height", String.valueOf(rowH - 2),
				"paddingX", "38", "textAlignY", "Middle"}))).text = opt.label;
			// Only rows with an action get a click handler; that click closes the menu and hands
			// the action to closePopup.
			if (opt.action != null)
				setAction(row,() -> closePopup(popup, opt.action));
		}
		// The sound plays once, when the menu opens.
		playSound("sfx_menu_select");
	}

	/** Opção do menu do jogador conforme o estado da amizade: já amigos,
	 *  pedido enviado, aceitar pedido recebido ou adicionar. */
	protected MenuOption friendMenuOption(String nick) {
		// Without an account client the state is -1, which falls through to ADD FRIEND; that
		// action then shows the connection message in ensureAccountConnected.
		int state = game.accountClient == null ? -1 : game.accountClient.friendState(nick);
		// States 0 (already friends) and 2 (request sent) are informative rows with no action.
		if (state == 0)
			return new MenuOption(Localizer2.pick("JÁ É SEU AMIGO", "ALREADY FRIENDS"), "F_ICON_FRIEND_SMALL", null);
		if (state == 2)
			return new MenuOption(Localizer2.pick("PEDIDO ENVIADO", "REQUEST SENT"), "F_ICON_ADD_FRIEND_SMALL", null);
		// State 1 accepts the pending request from this nick.
		if (state == 1)
			return new MenuOption(Localizer2.pick("ACEITAR AMIZADE", "ACCEPT FRIEND"), "F_ICON_ADD_FRIEND_SMALL", () -> answerFriendRequest(nick, true));
		return new MenuOption(Localizer2.pick("ADICIONAR AMIGO", "ADD FRIEND"), "F_ICON_ADD_FRIEND_SMALL", () -> sendFriendRequest(nick));
	}

	/** Troca o filho {@code name} por uma cópia com largura {@code newSize}
	 *  (texto e cor preservados), no mesmo índice. */
	protected static Widget resizeButton(Widget container, String name, float newSize) {
		// Nothing is replaced when the child is missing or already has this width; the original,
		// or null, is returned.
		Widget w = container.findChild(name);
		if (w == null || w.data.width == newSize) return w;
		// Only text, color and parent are carried over from the old widget. Anything else set on
		// it after construction is not copied by this method.
		Widget copy = new Widget(w.data.withWidth(newSize));
		copy.text = w.text;
		copy.color = w.color;
		copy.parent = container;
		Array<Widget> kids = container.children;
		// The old widget's slot is found by identity and overwritten, so the copy keeps the same
		// draw order.
		kids.set(kids.indexOf(w, true), copy);
		return copy;
	}

	/** Acrescenta a opção de convidar pro clã, se o jogador é líder/vice e o nick não é o dele. */
	protected MenuOption[] addSendJoinOption(String nick, MenuOption... base) {
		// The clan invite row is added only for a leader or vice in a clan, and never for the
		// player's own nick, compared ignoring case.
		if (GameState.clanId != 0 && (GameState.clanLeader || GameState.clanVice)
			&& !nick.equalsIgnoreCase(GameState.playerName)) {
			// The original array is copied and the invite row is appended last.
			MenuOption[] all = Arrays.copyOf(base, base.length + 1);
			all[base.length] = new MenuOption(Texts.translate("TXT_SEND_JOIN_CLAN"), "F_ICON_CLAN_SMALL",
				() -> sendClanJoin(nick));
			return all;
		}
		// Otherwise the same array is returned.
		return base;
	}

	protected void sendClanJoin(String nick) {
		// Unlike the friend actions, this returns silently when not logged in, with no message.
		if (game.accountClient == null || !game.accountClient.loggedIn()) return;
		// busy is set before sending.
		busy = true;
		AccountNetwork.ClanAction m = new AccountNetwork.ClanAction();
		m.action = 4; m.nick = nick;
		game.accountClient.send(m);
		playSound("sfx_menu_confirm");
	}

	/** Opção que abre o card centralizado do jogador. */
	protected MenuOption viewProfileOption(String nick) {
		// The profile opens with no dismiss callback.
		return new MenuOption(Localizer2.pick("VER PERFIL", "VIEW PROFILE"), "F_BUTTON_INFO", () -> showPlayerPopup(nick, null));
	}

	/** Popup centralizado do perfil, ligado a esta tela pelo host. */
	protected final ProfilePopup popupMenu = new ProfilePopup(new ProfilePopup.ProfileHost() {
		// The anonymous host routes the profile popup's widget creation, closing, stacking checks
		// and sounds through this screen, so it shares the screen's popup stack.
		@Override public UiViewport stage() { return renderer; }
		@Override public MainGame game() { return game; }
		@Override public Widget createWidget(String... names) {
			return openPopup(names);
		}
		@Override public void closeLayer(Widget popup, Runnable action) {
			MenuScreen2.this.closePopup(popup, action);
		}
		@Override public boolean isTopLayer(Widget popup) {
			return MenuScreen2.this.isTopPopup(popup);
		}
		@Override public void playSound(String key) { MenuScreen2.this.playSound(key); }
		@Override public void onClanInviteSent() {
			// Sending a clan invite sets busy.
			busy = true;
		}
	}, false);

	/**
	 * requestProfile is given the nick and the optional callback.
	 */
	protected void showPlayerPopup(String nick, Runnable onDismiss) { popupMenu.requestProfile(nick, onDismiss); }

	/** Abre o popup do perfil pelo apelido. */
	protected void showPlayerOptions(String nick) { popupMenu.openByNick(nick); }

	/** Tecla Voltar: fecha o popup do perfil se estiver aberto. */
	protected boolean onBackKey(int keycode) {
		// 111 = ESC
		if (keycode == 111 && popupMenu.isOpen()) {
			// Closing the popup consumes the key; any other key, or ESC with the popup closed,
			// returns false to the caller.
			popupMenu.close();
			return true;
		}
		return false;
	}

	/** Desenha o card centralizado do jogador por cima de tudo. */
	@Override protected void drawForeground(float stateTime) {
		// The profile popup renders after the superclass foreground, so it draws above everything
		// else.
		super.drawForeground(stateTime);
		popupMenu.render();
	}

	/** Envia pedido de amizade ao servidor. */
	protected void sendFriendRequest(String nick) {
		// With no connection this shows the message and sends nothing.
		if (!ensureAccountConnected()) return;
		AccountNetwork.AddFriend m = new AccountNetwork.AddFriend(); m.nick = nick;
		game.accountClient.send(m);
		playSound("sfx_menu_confirm");
	}

	/** Responde a um pedido recebido (por apelido): aceitar ou recusar. */
	protected void answerFriendRequest(String nick, boolean accept) {
		if (!ensureAccountConnected()) return;
		// The first friend entry whose nick matches, ignoring case, supplies the id. With no match
		// nothing is sent and no sound plays.
		for (AccountNetwork.Friend f : game.accountClient.friends) {
			if (f.nick.equalsIgnoreCase(nick)) {
				AccountNetwork.AnswerFriend m = new AccountNetwork.AnswerFriend();
				m.id = f.id; m.accept = accept;
				game.accountClient.send(m);
				// Accepting and refusing play different sounds.
				playSound(accept ? "sfx_menu_confirm" : "sfx_menu_back_popup");
				return;
			}
		}
	}

	/** Avisa se não há conta ligada. */
	protected boolean ensureAccountConnected() {
		// Returns true only with a client that reports being logged in; otherwise it shows the
		// message and returns false.
		if (game.accountClient != null && game.accountClient.loggedIn()) return true;
		showMessage(Localizer2.pick("Sem conexão com o servidor de contas.\nAmigos precisam da conta conectada.", "No connection to the account server.\nFriends need your account online."));
		return false;
	}

	/**
	 * Mensagem de grade vazia num widget {@code Text} centralizado
	 * verticalmente dentro do {@code ctx}.
	 */
	protected void showEmptyMessage(Widget ctx, String text) {
		// The message box is 120 tall and centered vertically in ctx.
		Widget w = ctx.addChild(new Widget(makeDescriptor(
			"Empty", new String[]{"type", "Text", "width", "-1", "height", "120", "alignY", "Middle",
				"textAlignX", "Center", "textAlignY", "Middle", "font", "Arial", "color", "9B9B9B"})));
		w.fitToBox = true;
		w.text = text;
	}

	/** Layout reutilizado pra medir o texto dos botões. */
	protected static final GlyphLayout glyphLayout = new GlyphLayout();

	/** Botão de texto (sprite {@code s}) deslocado em x dentro do chip —
	 * texto escalado para caber. */
	protected void addTextButton(Widget chip, String s, String text, float x, Runnable action) {
		// Each button is 74x30, vertically centered in the chip and placed by offsetX.
		Widget btn = chip.addChild(new Widget(makeDescriptor(
			"Button"+s, new String[]{"type", "Sprite", "sprite", "MenuUI", "frame", s,
				"width", "74", "height", "30", "opacityHover", "70", "stretch","true", "alignY","Middle"})));
		btn.offsetX = x;
		Widget lbl = btn.addChild(new Widget(makeDescriptor("Text", new String[]{
			"type", "Text", "font", "Arial", "color", "ffffff", "width", "74", "height", "28",
			"textAlignX", "Center", "textAlignY", "Middle"})));
		// The shared layout is measured with Arial at base size.
		glyphLayout.setText(renderer.getFont("Arial"), text);
		// The scale fits the text into 66 px but never exceeds 0.85: a width of 100 gives 0.66 and
		// a width of 50 gives 0.85. Math.max keeps empty text from dividing by zero.
		lbl.fontScale = Math.min(0.85f, 66f / Math.max(1, glyphLayout.width));
		lbl.text = text;
		setAction(btn,action);
	}

	/** Status na lista de amigos: "Em partida" (vermelho), online (verde) ou offline (cinza). */
	protected static void setFriendStatus(Widget label, AccountNetwork.Friend f) {
		// "In a match" needs both online and playing; an offline friend flagged as playing still
		// shows as offline.
		if (f.online && f.playing) {
			label.text = Localizer2.pick("Em partida","In a match");
			label.color = Color.valueOf("ff3b3b");
		} else {
			label.text = Texts.translate(f.online ? "TXT_STATUS_ONLINE" : "TXT_STATUS_OFFLINE");
			// Online = verde; offline = cinza.
			label.color = Color.valueOf(f.online ? "8dc63f" : "9B9B9B");
		}
	}

	/** Lista de amigos de exemplo (dados fixos). */
	protected static AccountNetwork.Friend[] sampleFriends() {
		// Each row holds nick, xp, state, online and vip, read back by position and cast below.
		Object[][] rows = {
			{"Viajants2", 40000, 1, false, false},
			{"Bala_Perdida", 900, 1, false, false},
			{"Matador99", 250000, 0, true, true},
			{"Zezinho", 12000, 0, true, false},
			{"Carla-BR", 5000, 0, false, false},
			{"Sniper_Mae", 80000, 0, false, true},
			{"NovatoX", 0, 2, false, false}
		};
		AccountNetwork.Friend[] list = new AccountNetwork.Friend[rows.length];
		for (int i = 0; i < rows.length; i++) {
			AccountNetwork.Friend f = new AccountNetwork.Friend();
			f.id = i + 1; f.nick = (String) rows[i][0]; f.xp = (Integer) rows[i][1];
			f.state = (Integer) rows[i][2];
			f.online = (Boolean) rows[i][3]; f.vip = (Boolean) rows[i][4];
			// vipLevel cycles 0..3 by row index.
			f.vipLevel = i % 4;
			// playing is true only for the row whose nick equals this literal.
			f.playing = "Matador99".equals(f.nick);
			list[i] = f;
		}
		return list;
	}

	/**
	 * Releases the ember backdrop and the profile popup.
	 */
	@Override public void dispose(){
		backdrop.dispose();
		popupMenu.dispose();
	}
}
