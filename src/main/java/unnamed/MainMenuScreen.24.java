/*
 * Builds the shop and inventory detail views of a menu screen: a weapon info page with a skin list
 * or comparison and its purchase, equip and skin controls, plus a separate upgrade page with costs
 * and a star path. Each builder reads screen state (currentTab2, selectedItem, selectedSkin,
 * compareMode, fallbackWeapon) and adds widgets under a given root. Click handlers change that
 * state and then call refreshTab, which rebuilds the page from scratch. Ownership, levels,
 * currency and equipped skins come from PlayerState, and skin changes are saved locally before
 * being sent to the account server when logged in. Bottom-anchored right-side controls report
 * their stacked height so later buttons and the 3D weapon can be placed above them.
 */
package unnamed;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountNetwork;
import java.util.function.Consumer;

public class MainMenuScreen extends MenuScreen2 {

	/**
	 * Weapon preview, refreshed with the local profile after every skin equip.
	 */
	private final GunViewer backpack = new GunViewer();
	private Widget rootPanel;

	private int currentIndex = 0;

	private static class Tween2 {
		Widget target;
		float startX, startY;
		Consumer<Float> onChange;
	}
	private Widget detailActor;
	private Widget filterNode;

	private static final class Tween {
		Widget node;
		float x, y, speed = 1.5f;
	}

	private static final class LoginData {
		String itemId = "Consumer01";
		String title;
		String subtitle;
		String detail = "";
		WeaponDef item;
		boolean owned;
		String icon;
	}

	private enum ShopCategory { INVENTORY, WEAPON, SKINS, CHARACTER, CONSUMER, VIP, BOXES, MARKET }

	/**
	 * Active shop tab; it decides which left-hand panel buildWeaponInfo draws and how hasSkins is
	 * counted.
	 */
	private ShopCategory currentTab2 = ShopCategory.INVENTORY;
	private WeaponDef selectedItem;
	/**
	 * Skin highlighted in the detail view, or null for the base weapon; buildWeaponInfo clears it
	 * whenever it does not resolve to the same base as selectedItem.
	 */
	private WeaponDef selectedSkin;
	/**
	 * Weapon whose upgrade page is open; onUpgrade sets it to the base weapon and that page's Back
	 * button clears it.
	 */
	private WeaponDef fallbackWeapon;
	/**
	 * Set to the skin name just before a skin purchase is confirmed.
	 */
	private String pendingItemCode;
	/**
	 * When true, the inventory tab shows the comparison instead of the skin list; the COMPARE
	 * toggle sets it.
	 */
	private boolean compareMode;
	/**
	 * Set by skin-list row clicks: the base price quantity, floored at 0, for the default row, and
	 * 0 for any skin.
	 */
	private int ammoCount;

	private static final class ItemInfo {
		String title;
		String subtitle;
		String subtitle2;
		String footer;
		WeaponDef item;
	}

	/**
	 * Hex colors without a leading '#', in the form passed to widget descriptors and text nodes.
	 */
	final static String colorLilac = "c58bff";
	final static String[] ICON_NAMES;
	final static String colorGold = "d4a017";

	/**
	 * Lays out the weapon detail page: a Back button and a left panel chosen by tab, then a right
	 * box with name, stats or skin note, purchase or equip controls and the 3D model. infoBottom
	 * tracks the height taken by bottom-anchored controls; e.g. an owned inventory weapon with
	 * days >= 0 gets 182 from the purchase switch, the upgrade button goes at offset -190, and the
	 * total becomes 240, so the model gets the flag for more than 150.
	 */
	private void buildWeaponInfo(Widget root) {
		refreshGiftItems();
		WeaponDef item = WeaponDef.resolveAlias(selectedItem);
		boolean showSkinList = currentTab2 == ShopCategory.SKINS;
		// The WEAPON tab never keeps a skin, and a skin left over from a different base weapon is
		// dropped before anything reads it.
		if (currentTab2 == ShopCategory.WEAPON || selectedSkin != null && WeaponDef.resolveAlias(selectedSkin)
				!= item) {
			selectedSkin = null;
		}
		// Inventory counts every alias of the weapon, while other tabs count only visibleItemsOf,
		// so the same weapon can have skins on one tab and none on another.
		boolean hasSkins = (currentTab2 == ShopCategory.INVENTORY ? WeaponDef.getAliasesOf(item) : visibleItemsOf(
				item)).size > 0;
		if (currentTab2 == ShopCategory.WEAPON) {
			// In the WEAPON tab, Back first tries restoreState and clears the selection only when
			// that returns false.
			setAction(addWidget("ShopWeaponUpgradeInfo/Back", root), () -> {
				if (restoreState()) {
					return;
				}
				selectedItem = null;
				refreshTab();
			}).setChildText("Text", Texts.translate("TXT_BACK"));
			addCompareSection(root, item, false);
		} else if (currentTab2 != ShopCategory.INVENTORY && !showSkinList) {
			buildCategoryList(root, "ShopWeaponInfo");
		} else {
			setAction(addWidget("ShopWeaponUpgradeInfo/Back", root), () -> {
				// Inventory always clears both selections; other tabs clear them only if
				// restoreState returns false, and short-circuiting means restoreState is never
				// called on the inventory tab.
				if (currentTab2 == ShopCategory.INVENTORY || !restoreState()) {
					selectedItem = null;
					selectedSkin = null;
					refreshTab();
				}
			}).setChildText("Text", Texts.translate("TXT_BACK"));
			// The inventory tab shows the comparison when the weapon has no aliases, since the
			// skin list would then hold only the default row.
			if (currentTab2 == ShopCategory.INVENTORY && (compareMode || !hasSkins)) {
				addCompareSection(root, item, hasSkins);
			} else {
				buildSkinList(root, item, currentTab2 == ShopCategory.INVENTORY);
			}
		}
		// Name and 3D model follow the selected skin, while ownership, remaining time, stats and
		// prices stay keyed on the base item.
		WeaponDef viewed = selectedSkin != null ? selectedSkin : item;
		Widget box = addWidget("ShopWeaponInfo/Weapon", addWidget("Shop/RightContent", root));
		boolean owned = PlayerState.ownedItems.contains(item.name);
		// -1 for unowned weapons; owned ones use the remaining time stored under the weapon key.
		long days = owned ? PlayerState.getRemainingTime(PlayerState.weaponKey(item.name)) : -1;
		addWidget("ShopWeaponInfo/WeaponName", box).setChildText("Name", viewed.name);
		if (showSkinList) {
			addSkinNote(box, item, selectedSkin);
		} else {
			// Owned weapons show the stats of PlayerState.upgrade(item); others show the base
			// definition.
			addStatSliders(addWidget("ShopWeaponInfo/WeaponStats", box), "ShopWeaponInfo/StatsSlider",
					owned ? PlayerState.upgrade(item) : item);
		}
		if (currentTab2 == ShopCategory.WEAPON && hasSkins) {
			// The count uses visibleItemsOf, matching how hasSkins was computed on this tab.
			int skinCount = visibleItemsOf(item).size;
			Widget button = setAction(box.addChild(new Widget(
							makeDescriptor("SeeSkins", new String[]{ "width", "150", "height", "28", "alignX", "Right", "alignY", "Top", "paddingY", "6" }))),
					() -> openSkinList(item));
			button.addChild(new Widget(
					makeDescriptor("BG", new String[]{ "type", "Rect", "color", "7b3fc4", "width", "150", "height", "28", "opacityHover", "75",
					})));
			addTextNode(button, "Text",
					LanguageText.pick("VER SKINS (" + skinCount + ")", "SEE SKINS (" + skinCount + ")"), 0.0f, 0.0f,
					150.0f, 28.0f,
					"ffffff", "Center", 0.7f);
		}
		// Stars are drawn only for owned, star-rated weapons past level 0, offset by 38 units.
		if (!showSkinList && owned && StarRating.hasMembers(item) && PlayerState.getWeaponLevel(item.name) > 0) {
			Widget stars = addWidget("ShowItemEffect/ListStar", box);
			stars.setOffset(0.0f, 38.0f);
			StarRating.setStars(stars, PlayerState.getWeaponLevel(item.name));
		}
		if (owned && !showSkinList) {
			// The label ends with the active bag as a 1-based number, e.g. activeBag 0 shows 1; an
			// already equipped weapon gets a half-transparent background.
			boolean equipped = isEquippedInSlot(item);
			Widget equip = setAction(addWidget("ShopWeaponEquip/Equip", root), () -> equipItem(item));
			equip.setChildText("Text",
					Texts.translate(equipped ? "TXT_EQUIPPED" : "TXT_EQUIP") + " "
							+ (PlayerState.activeBag + 1));
			if (equipped) {
				equip.findChild("BG").alpha = 0.5f;
			}
		}
		float infoBottom;
		// Each branch yields the height its bottom controls occupy: 50 for one action button, 152
		// or 182 for the purchase switch without or with remaining-time text, 0 when nothing is
		// placed.
		if (selectedSkin != null) {
			infoBottom = addSkinInfo(box, item, selectedSkin, owned);
		} else if (showSkinList) {
			if (owned) {
				if (PlayerState.findOwned(item) == null) {
					addInfoText(box, LanguageText.pick("EM USO (sem skin)", "IN USE (no skin)"), "41ec1a", 0.0f);
				} else {
					addActionButton(box, LanguageText.pick("USAR SEM SKIN", "USE NO SKIN"), "15a835",
							() -> equipSkin2(item, null));
				}
				infoBottom = 50.0f;
			} else if (!item.price.isEvent()) {
				addActionButton(box, LanguageText.pick("VER EM ARMAS", "SEE IN WEAPONS"), "228eaa",
						() -> openWeaponList(item));
				infoBottom = 50.0f;
			} else {
				infoBottom = 0.0f;
			}
		} else if ((!owned || days >= 0) && !item.price.isEvent()) {
			if (owned) {
				addRemainText(box, days, PlayerState.weaponKey(item.name), -150.0f);
			}
			// Compra sempre contra o preco base da arma, mesmo quando
			// viewed e uma skin (chaveado por item.name, nao pela skin).
			addUpgradeSwitch(box, "ShopWeaponInfo/PurchaseCoin", "ShopWeaponInfo/PurchaseCash", item.price,
					owned, 0.0f,
					(price, cash) -> confirmPurchase(item, price, cash));
			infoBottom = owned ? 182.0f : 152.0f;
		} else {
			infoBottom = 0.0f;
		}
		// Only owned, star-rated, non-VIP weapons on the inventory tab get an Upgrade button.
		boolean canUpgrade = currentTab2 == ShopCategory.INVENTORY && owned && StarRating.hasMembers(item)
				&& !PlayerState.isVipWeapon(item.name);
		if (canUpgrade) {
			Widget upgrade = setAction(addWidget("ShopWeaponEquip/Upgrade", box), () -> onUpgrade(item));
			// Placed 8 units above whatever is already stacked; with nothing below it keeps its
			// layout position, and the stack grows by 58 or 50 accordingly.
			if (infoBottom > 0.0f) {
				upgrade.offsetY = -(infoBottom + 8.0f);
			}
			infoBottom += infoBottom > 0.0f ? 58.0f : 50.0f;
		}
		// The last argument is true only once the stack is taller than 150, e.g. a 152 purchase
		// switch alone.
		add3DWeapon(box, viewed, infoBottom > 150.0f);
	}

	// Mostra o estado da skin selecionada e a acao valida para ela.
	private float addSkinInfo(Widget box, WeaponDef item, WeaponDef skin, boolean owned) {
		// Returns the height used by the bottom-anchored controls it adds, which buildWeaponInfo
		// uses to stack the upgrade button and size the model; info text at 52 sits just above a
		// 50-high action button.
		if (PlayerState.ownedItems.contains(skin.name)) {
			if (PlayerState.findOwned(item) == skin) {
				addInfoText(box, LanguageText.pick("SKIN EM USO", "SKIN IN USE"), "41ec1a", 0.0f);
			} else {
				addActionButton(box, LanguageText.pick("USAR SKIN", "USE SKIN"), "15a835",
						() -> equipSkin2(item, skin));
			}
			if (PlayerState.isVipWeapon(skin.name)) {
				addInfoText(box, LanguageText.pick("Emprestada pelo VIP", "Lent by VIP"), "f7c600", 52.0f);
				return 100.0f;
			}
			return 50.0f;
		}
		// A stored skin without its base weapon: an event-priced base only gets a note, others get
		// a BUY shortcut to the weapons list with the note above it, 102 in total.
		if (PlayerState.lockedSkins.contains(skin.name)) {
			if (item.price.isEvent()) {
				addInfoText(box, LanguageText.pick(
						"Voc\u00ea j\u00e1 tem esta skin.\nCompre ou alugue a " + item.name + " para usar.",
						"You own this skin.\nBuy or rent the " + item.name + " to use it."), "f7c600", 0.0f);
				return 50.0f;
			}
			addActionButton(box, LanguageText.pick("COMPRAR ", "BUY ") + item.name, "228eaa",
					() -> openWeaponList(item));
			addInfoText(box, LanguageText.pick(
					"Voc\u00ea j\u00e1 tem esta skin. Ela volta quando tiver a " + item.name + ".",
					"You own this skin. It comes back when you have the " + item.name + "."), "f7c600", 52.0f);
			return 102.0f;
		}
		// Event skins cannot be bought here and only show where they come from.
		if (skin.price.isEvent()) {
			addInfoText(box, LanguageText.pick(
					"Sai em eventos, passe,\ncaixas, roleta e c\u00f3digos.",
					"Comes from events, pass,\nboxes, wheel and codes."), "9B9B9B", 0.0f);
			return 50.0f;
		}
		// Compra a SKIN (skin.price), nao a arma, e guarda o nome da skin.
		addUpgradeSwitch(box, "ShopWeaponInfo/PurchaseCoin", "ShopWeaponInfo/PurchaseCash", skin.price, false, 0.0f,
				(price, cash) -> {
					pendingItemCode = skin.name;
					confirmPurchase(skin, price, cash);
				});
		// With the base owned, the purchase switch alone takes 152.
		if (owned) {
			return 152.0f;
		}
		// Sem a arma, falta a base: avisa e oferece atalho.
		addInfoText(box, LanguageText.pick("Para usar, precisa da " + item.name,
				"To use it you need the " + item.name), "f7c600", 146.0f);
		// On the SKINS tab a non-event base also gets a SEE THE shortcut 198 units up, bringing
		// the stack to 232; otherwise the need-the-weapon note ends it at 196.
		if (currentTab2 == ShopCategory.SKINS && !item.price.isEvent()) {
			Widget button = setAction(box.addChild(new Widget(
					makeDescriptor("BuyBase", new String[]{ "width", "172", "height", "30", "alignX", "Right", "alignY", "Bottom" }))),
					() -> openWeaponList(item));
			button.offsetY = -198.0f;
			button.addChild(new Widget(
					makeDescriptor("BG", new String[]{ "type", "Rect", "color", "228eaa", "width", "172", "height", "30", "opacityHover", "75" })));
			Widget txt = addTextNode(button, "Text", LanguageText.pick("VER A ", "SEE THE ") + item.name, 0.0f, 0.0f,
					172.0f, 30.0f, "ffffff", "Center", 0.7f);
			txt.forceWrap = true;
			return 232.0f;
		}
		return 196.0f;
	}

	// Equipa a skin no slot da arma original e avisa o servidor.
	// skin null volta para a versao base.
	private void equipSkin2(WeaponDef item, WeaponDef skin) {
		// The choice is stored and saved first, so it holds locally even with no account client;
		// the server message sends an empty skin name for the default.
		PlayerState.setSkinChoice(item, skin);
		PlayerState.save();
		if (App.accountClient != null && App.accountClient.loggedIn()) {
			AccountNetwork.SetWeaponSkin msg = new AccountNetwork.SetWeaponSkin();
			msg.weapon = item.name;
			msg.skin = skin == null ? "" : skin.name;
			App.accountClient.send(msg);
		}
		// Choosing the default keeps the current selectedSkin, so the highlight stays on the last
		// skin viewed.
		if (skin != null) {
			selectedSkin = skin;
		}
		// The preview and page are rebuilt from the new choice.
		backpack.setWeapon(getLocalProfile());
		playSound("sfx_menu_weapon_equip");
		refreshTab();
	}

	// Lista de skins da arma: a versao padrao e as skins visiveis, cada uma
	// com seu estado.
	private void buildSkinList(Widget root, WeaponDef item, boolean inventory) {
		boolean inventoryTab = currentTab2 == ShopCategory.INVENTORY;
		Array<WeaponDef> list = new Array<WeaponDef>();
		Array<WeaponDef> skins = WeaponDef.getAliasesOf(item);
		for (int i = 0; i < skins.size; i++) {
			WeaponDef skin = skins.get(i);
			// Inventory lists only skins PlayerState reports as available; shop tabs drop hidden
			// skins except the one currently selected, so a selection never vanishes from its own
			// list.
			if (inventoryTab ? PlayerState.isAvailable(skin.name) : !isHiddenItem(skin) || skin == selectedSkin) {
				list.add(skin);
			}
		}
		// Row 0 is the default weapon, so rows is one more than the skin count.
		int rows = list.size + 1;
		float head = inventoryTab ? 22 : 0;
		// Rows shrink to share 162 units minus the footer; e.g. inventory with 4 skins gives head
		// 22, rows 5, rowH min(32, 140/5) = 28 and totalH 30 + 140 + 4 + 22 = 196, while 1 skin
		// outside inventory gives rowH 32 and totalH 98.
		float rowH = Math.min(32, (162.0f - head) / rows);
		float totalH = 30 + rows * rowH + 4 + head;
		Widget panel = root.addChild(new Widget(makeDescriptor("Skins", new String[]{ "width", "300", "height", String
				.valueOf(totalH), "paddingX", "5", "paddingY", "36" })));
		panel.addChild(new Widget(
				makeDescriptor("BG", new String[]{ "type", "Rect", "color", "000000", "opacity", "55", "width", "300", "height", String.valueOf(
						totalH) })));
		addTextNode(panel, "Title", LanguageText.pick("SKINS (s\u00f3 visual)", "SKINS (looks only)"), 10.0f, 3.0f, 200.0f,
				22.0f, colorLilac, "Left", 0.8f);
		if (inventory) {
			// Modo comparar troca a lista pela comparacao.
			addToggleButton(panel, LanguageText.pick("COMPARAR", "COMPARE"), () -> compareMode = true);
		}
		for (int i = 0; i < rows; i++) {
			WeaponDef skin = i == 0 ? null : list.get(i - 1);
			WeaponDef shown = skin == null ? item : skin;
			boolean selected = skin == selectedSkin;
			// Row i starts 30 units down, below the title; clicking it selects that skin or null
			// and rebuilds the page.
			Widget row = setAction(panel.addChild(
					new Widget(makeDescriptor("Row", new String[]{ "width", "290", "height", String.valueOf(
							rowH - 2), "paddingX", "5", "paddingY", String.valueOf(30 + i * rowH) }))), () -> {
						selectedSkin = skin;
						ammoCount = skin == null ? Math.max(0, item.price.getQuantity()) : 0;
						refreshTab();
					});
			row.addChild(new Widget(
					makeDescriptor("BG", new String[]{ "type", "Rect", "color", selected ? "ff9000" : "ffffff", "opacity", selected ? "35" : "7", "width"
							, "290", "height", String.valueOf(rowH - 2), "opacityHover", "60" })));
			addItemIcon(row.addChild(new Widget(
					makeDescriptor("Icon", new String[]{ "width", "74", "height", String.valueOf(rowH - 2), "paddingX", "3" }))), shown, 70, rowH - 8);
			Widget nameTxt = addTextNode(row, "Name", skin == null ? LanguageText.pick("PADR\u00c3O", "DEFAULT") : skin.name,
					82.0f, 0.0f, 136.0f, rowH - 2, "ffffff", "Left", 0.7f);
			nameTxt.forceWrap = true;
			String[] status = skinStatus(item, skin);
			// "\1use" is a marker, not display text: such rows get a green USE button calling
			// equipSkin2, and others show status[0] in color status[1].
			if (status[0].equals("\1use")) {
				// Sinalizador: equipar/usar esta linha verde "USAR".
				Widget use = setAction(
						row.addChild(new Widget(makeDescriptor("Use", new String[]{ "width", "62", "height", String.valueOf(
								rowH - 8), "paddingX", "224", "paddingY", "3" }))), () -> equipSkin2(item, skin));
				use.addChild(new Widget(
						makeDescriptor("BG", new String[]{ "type", "Rect", "color", "15a835", "width", "62", "height", String.valueOf(
								rowH - 8), "opacityHover", "70" })));
				addTextNode(use, "Text", LanguageText.pick("USAR", "USE"), 0.0f, 0.0f, 62.0f, rowH - 8, "ffffff",
						"Center", 0.6f);
			} else {
				Widget txt = addTextNode(row, "State", status[0], 218.0f, 0.0f, 68.0f, rowH - 2, status[1], "Right",
						0.62f);
				txt.forceWrap = true;
			}
		}
		// The footer link fills the last head units of the panel and opens the skin shop for this
		// weapon.
		if (inventoryTab) {
			addTextNode(
					setAction(panel.addChild(
							new Widget(makeDescriptor("More", new String[]{ "width", "280", "height", String.valueOf(
									head), "paddingX", "10", "paddingY", String.valueOf(
									totalH - head - 2) }))), () -> openSkinList(item)), "Text", LanguageText.pick(
							"Mais skins: LOJA > SKINS", "More skins: SHOP > SKINS"), 0.0f, 0.0f, 280.0f, head,
					colorLilac, "Center", 0.7f);
		}
	}

	// returns [texto, cor] do estado da linha. O "EM USO" verde aparece so
	// na skin equipada na slot ou na arma base sem skin.
	private static String[] skinStatus(WeaponDef item, WeaponDef skin) {
		// Checks run in order: the default row by weapon ownership and equipped skin, an owned
		// skin by whether it is the equipped one, then stored, event and purchasable skins; an
		// unowned event weapon's default row gets an empty label.
		boolean ownedWeapon = PlayerState.ownedItems.contains(item.name);
		WeaponDef equipped = PlayerState.findOwned(item);
		if (skin == null) {
			if (!ownedWeapon) {
				return new String[]{ item.price.isEvent() ? "" : LanguageText.pick("ARMA", "WEAPON"), "ff9000" };
			}
			// A null findOwned counts as the base weapon being in use; otherwise the default row
			// offers USE.
			return equipped == null ? new String[]{ LanguageText.pick("EM USO", "IN USE"), "41ec1a" } : new String[]{
					"\1use", "ffffff" };
		}
		if (PlayerState.ownedItems.contains(skin.name)) {
			return skin == equipped ? new String[]{ LanguageText.pick("EM USO", "IN USE"), "41ec1a" }
					: new String[]{ "\1use", "ffffff" };
		}
		if (PlayerState.lockedSkins.contains(skin.name)) {
			return new String[]{ LanguageText.pick("GUARDADA", "STORED"), "f7c600" };
		}
		return skin.price.isEvent() ? new String[]{ LanguageText.pick("EVENTO", "EVENT"), "9B9B9B" } : new String[]{
				"SKIN", colorLilac };
	}

	/**
	 * Fixed 92 by 22 button at x 203, y 3 of its panel; calling refreshTab after the action makes
	 * a change such as compareMode show at once.
	 */
	private void addToggleButton(Widget root, String text, Runnable action) {
		Widget btn = setAction(root.addChild(new Widget(makeDescriptor("Toggle", new String[]{ "width", "92", "height", "22", "paddingX", "203", "paddingY", "3" }))), () -> {
			action.run();
			refreshTab();
		});
		btn.addChild(new Widget(makeDescriptor("BG", new String[]{ "type", "Rect", "color", "228eaa", "width", "92", "height", "22", "opacityHover", "70" })));
		addTextNode(btn, "Text", text, 0.0f, 0.0f, 92.0f, 22.0f, "ffffff", "Center", 0.65f);
	}

	/**
	 * 172 by 50 button anchored bottom right, which is why callers count 50 units for it.
	 */
	private void addActionButton(Widget root, String text, String color, Runnable action) {
		Widget btn = setAction(root.addChild(new Widget(makeDescriptor("Action", new String[]{ "width", "172", "height", "50", "alignX", "Right", "alignY", "Bottom" }))), action);
		btn.addChild(new Widget(makeDescriptor("BG", new String[]{ "type", "Rect", "color", color, "width", "172", "height", "50", "opacityHover", "75" })));
		addTextNode(btn, "Text", text, 0.0f, 0.0f, 172.0f, 50.0f, "ffffff", "Center", 0.9f);
	}

	/**
	 * fromBottom lifts the text by that amount from the bottom edge, e.g. 52 clears a 50-high
	 * action button by 2.
	 */
	private void addInfoText(Widget root, String text, String color, float fromBottom) {
		Widget info = root.addChild(new Widget(makeDescriptor("Info", new String[]{ "type", "Text", "font", "Myriad", "color", color, "width", "260", "height", "50", "alignX", "Right", "alignY", "Bottom", "textAlignX", "Right", "textAlignY", "Middle" })));
		info.text = text;
		info.fitToBox = true;
		info.fontScale = 0.85f;
		info.offsetY = -fromBottom;
	}

	// Compra o item base ou a skin, se houver credito para o preco escolhido.
	private void confirmPurchase(WeaponDef item, int id, boolean cash) {
		// The chosen id is looked up in price.ids to find the matching cash or coin price; an id
		// not in the list counts as price 0, so the credit check passes.
		int index = item.price.ids.indexOf(id);
		int priceValue = index < 0 ? 0 : (cash ? item.price.cashPrices.get(index) : item.price.coinPrices.get(
				index));
		if ((cash ? PlayerState.cash : PlayerState.coins) < priceValue) {
			showMessage(LanguageText.pick("Credito insuficiente.", "Not enough credit."));
			return;
		}
		// Buys by item name with the chosen price id and currency.
		buyItem(0, item.name, 0, cash, id);
	}

	@Override
	protected boolean canUpgrade() {
		return true;
	}

	@Override
	protected void onUpgrade(WeaponDef item) {
		fallbackWeapon = WeaponDef.resolveAlias(item);
		refreshTab();
	}

	/**
	 * Needs fallbackWeapon set. Draws cost rows for coins and player level, the star path, the
	 * model and current-versus-next stats. entry is null when no further upgrade exists; then next
	 * is null, no Upgrade button is drawn, and the title reads NO UPGRADE for weapons with levels
	 * but no upgrade entries, else MAX LEVEL.
	 */
	private void buildUpgradePanel(Widget root) {
		WeaponDef item = fallbackWeapon;
		int level = PlayerState.getWeaponLevel(item.name);
		UpgradeTable.UpgradeEntry entry = UpgradeTable.getUpgrade(item, level);
		WeaponDef current = item.getSkin(level);
		WeaponDef next = entry == null ? null : item.getSkin(entry.level);
		// The level derived from XP is checked against the entry's required player level, and
		// coins against its cost.
		int playerLevel = ExperienceConfig.getLevelForXp(PlayerState.xp);
		boolean coinOk = entry != null && PlayerState.coins >= entry.coins;
		boolean levelOk = entry != null && playerLevel >= entry.playerLevel;
		setAction(addWidget("ShopWeaponUpgradeInfo/Back", root), () -> {
			fallbackWeapon = null;
			refreshTab();
		}).setChildText("Text", Texts.translate("TXT_BACK"));
		Widget title = addWidget("ShopWeaponUpgradeInfo/UpgradeTitle", root);
		if (entry == null) {
			title.setChildText("Text", UpgradeTable.countUpgrades(item) <= 0 && item.getMaxLevel() != 0 ? LanguageText
					.pick("SEM MELHORIA", "NO UPGRADE") : LanguageText.pick("N\u00cdVEL M\u00c1XIMO", "MAX LEVEL"));
			title.setChildText("Level", "");
		} else {
			// Level text is 1-based, e.g. entry.level 2 displays 3.
			title.setChildText("Level", Texts.format("TXT_WEAPON_LEVEL", entry.level + 1));
		}
		Widget list = addWidget("ShopWeaponUpgradeInfo/UpgradeList", root);
		if (entry != null) {
			addUpgradeItem(list, 0, "MenuUI", "F_COIN", LanguageText.pick("Moedas", "Coins"),
					formatCoins(entry.coins), coinOk);
			Widget levelHolder = addUpgradeItem(list, 1, null, null, LanguageText.pick("N\u00edvel", "Level"),
					String.valueOf(entry.playerLevel), levelOk);
			Widget gc = levelHolder.findChild("Icon");
			if (gc != null) {
				// The level icon never shows a value below 1.
				setIconLevel(fontCache, gc, Math.max(1, entry.playerLevel), 34);
			}
		} else {
			// A max level of 0 gets the translated cannot-upgrade text; otherwise every star is
			// already earned.
			showEmptyMessage(list, item.getMaxLevel() == 0 ? Texts.translate("TXT_MELEE_CAN_NOT_UPGRADE")
					: LanguageText.pick("Esta arma j\u00e1 tem todas as estrelas.",
							"This weapon already has every star."));
		}
		addUpgradePath(addWidget("ShopWeaponUpgradeInfo/WeaponUpgradePath", root), item, level);
		Widget box = addWidget("ShopWeaponUpgradeInfo/Weapon",
				addWidget("Shop/RightContent", root));
		// The model shows the skin findOwned returns, else the base weapon.
		add3DWeapon(box, PlayerState.findOwned(item) != null ? PlayerState.findOwned(item) : item, true);
		addWidget("ShopWeaponUpgradeInfo/WeaponName", box).setChildText("Name", item.name);
		Widget stars = addWidget("ShowItemEffect/ListStar", box);
		stars.setOffset(0.0f, 38.0f);
		StarRating.setStars(stars, level);
		Widget stats = addWidget("ShopWeaponUpgradeInfo/WeaponStats", box);
		addComparedStatSliders(stats, "ShopWeaponUpgradeInfo/StatsSlider", current,
				"ShopWeaponUpgradeInfo/StatsSliderCompare", next);
		if (next != null) {
			Widget badge = stats.findChild("Compare");
			badge.visible = true;
			badge.text = LanguageText.pick("pr\u00f3ximo n\u00edvel", "next level");
			badge.color = Color.valueOf("41ec1a");
			badge.fontScale = 0.85f;
			Widget upgrade = setAction(addWidget("ShopWeaponUpgradeInfo/Upgrade", box), () -> confirmWeaponUpgrade(
					item, level, entry));
			// Missing coins or player level only dims the Upgrade button; it stays clickable and
			// confirmWeaponUpgrade still receives the entry.
			if (!coinOk || !levelOk) {
				upgrade.findChild("BG").alpha = 0.5f;
			}
		}
	}

	/**
	 * Adds one requirement row at row * 45 units, with value text green when met and red when not,
	 * plus a matching check icon; a null icon leaves the box empty for the caller, as the level
	 * row does.
	 */
	private Widget addUpgradeItem(Widget list, int row, String icon, String iconFrame, String name,
			String value, boolean ok) {
		Widget item = addWidget("ShopWeaponUpgradeInfo/UpgradeItem", list);
		item.setOffset(0.0f, row * 45.0f);
		Widget iconBox = item.addChild(
				new Widget(makeDescriptor("Icon", new String[]{ "width", "80", "height", "40" })));
		if (icon != null) {
			addIcon(iconBox, icon, iconFrame, 30.0f, 30.0f);
		}
		item.setChildText("ItemName", name).setChildText("ItemValue", value);
		item.findChild("ItemValue").color = Color.valueOf(ok ? "41ec1a" : "ed1a4c");
		addIcon(addWidget("ShopWeaponUpgradeInfo/UpgradeItemCheck", item), "MenuUI", ok ? "F_CHECK_OK" : "F_CHECK_NO",
				26.0f, 26.0f);
		return item;
	}

	/**
	 * Draws maxLevel + 1 points over 240 units with connecting segments; e.g. maxLevel 4 gives
	 * step 60, segments at x 20, 80, 140, 200 and points at x 4, 64, 124, 184, 244. Max level 0
	 * gets only the Info text.
	 */
	private void addUpgradePath(Widget path, WeaponDef item, int level) {
		path.setChildText("Info", Texts.translate("TXT_UPGRADE_PATH"));
		Widget box = addWidget("ShopWeaponUpgradeInfo/WeaponUpgradePathContain", path);
		int points = item.getMaxLevel() + 1;
		if (points < 2) {
			return;
		}
		float step = 240.0f / (points - 1);
		for (int i = 0; i < points - 1; i++) {
			Widget seg = box.addChild(new Widget(makeDescriptor("Line", new String[]{ "type", "Sprite", "sprite", "MenuUI", "frame", "F_UPGRADE_PATH", "width", String.valueOf(
					step), "height", "6", "paddingX", String.valueOf(20.0f + i * step), "paddingY", "13", "stretch", "true" })));
			// Segment i joins point i to point i + 1 and is dimmed once i reaches level, so with
			// level 2 segments 0 and 1 stay solid.
			if (i >= level) {
				seg.alpha = 0.35f;
			}
		}
		for (int i = 0; i < points; i++) {
			String ref = i == 0 ? "F_UPGRADE_PATH_POINT_BEGIN"
					: i == points - 1 ? "F_UPGRADE_PATH_POINT_END" : "F_UPGRADE_PATH_POINT_MID";
			Widget point = box.addChild(new Widget(
					makeDescriptor("Point", new String[]{ "width", "32", "height", "32", "paddingX", String.valueOf(4.0f + i * step) })));
			Widget star = addIcon(point, "MenuUI", ref, 30.0f, 30.0f);
			// Points past the current level fade; points up to and including it get the check mark
			// and an orange label.
			if (star != null && i > level) {
				star.alpha = 0.4f;
			}
			// Nivel conquistado ganha o tiquinho de check.
			if (i <= level) {
				addIcon(point, "MenuUI", "F_UPGRADE_PATH_CHECK", 18.0f, 18.0f);
			}
			Widget lab = box.addChild(new Widget(makeDescriptor("Label", new String[]{ "type", "Text", "font", "Arial", "color", i <= level ? "ff9000" : "9B9B9B", "width", "40", "height", "16", "paddingX", String.valueOf(
					i * step), "paddingY", "33", "textAlignX", "Center" })));
			// Labels are 1-based.
			lab.text = String.valueOf(i + 1);
			lab.fontScale = 0.8f;
		}
	}
}
