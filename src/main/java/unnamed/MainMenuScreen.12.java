/*
 * Builds the clan pages of a menu screen: a list of pending clan invites, a create-clan form, and
 * a my-clan page with members, an XP bonus line and a management panel. Each builder reads the
 * clanInfo field and adds widgets to the content widget passed in. Text inputs and scrollers are
 * kept in fields. Buttons either call sendClanAction with a numeric code plus a clan id or member
 * id, or change clanSection or clanPage and call refreshTab to rebuild the page. Scrolling lists
 * follow a fixed order: create a FlickScroller, add each row with its y offset, then call finish.
 * Clan war requests go through sendWarAction, which first checks that the account client is logged
 * in.
 */
package unnamed;
import com.badlogic.gdx.graphics.Color;
import com.bravobex.game.net.AccountNetwork;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Menu screen whose clan pages are drawn by the builders below into a content widget supplied by
 * the caller.
 */
public class MainMenuScreen extends MenuScreen2 {
	/** Main menu tabs. */
	private enum MenuTab {
		HOME, INVENTORY, SHOP, MULTIPLAYER, RANKING, QUESTS, CLAN, PASS
	}
	private static final int MAIN_AREA_COUNT = 4;

	private static class Tween {
		Widget target;
		float time;
		float duration;
		Consumer<Float> onUpdate;
	}
	private Widget animatedWidget;
	private float animationTime;
	private static final int ANIMATION_STEP = 1;

	private static final class Pulse {
		Widget target;
		float time;
		float duration;
		float scale = 1.5F;
	}
	/**
	 * Scroller over the member list on the my-clan page, created again on every buildMyClan call
	 * that reaches the member list.
	 */
	private FlickScroller memberScroller;
	/**
	 * Shared by the invites list and the join-requests list, so each build replaces it and only
	 * the most recently built list is held here.
	 */
	private FlickScroller listScroller;
	private AccountNetwork.ClanInfo clanInfo;
	private TextInput clanNameInput;
	private TextInput clanTagInput;
	private TextInput inviteInput;
	/**
	 * Set to 0 by the Find button before refreshTab, so the rebuild shows the first clan section.
	 */
	private int clanSection;
	/**
	 * Set to 0 by the create form's Back button before refreshTab.
	 */
	private int clanPage;

	/**
	 * Defaults: id starts as "Consumer01" and price as an empty string until set.
	 */
	private static final class ShopEntry {
		String id = "Consumer01";
		String name;
		String description;
		String price = "";
		ItemInfo item;
		boolean owned;
		String frame;
	}

	private enum ShopCategory {
		INVENTORY, WEAPON, SKINS, CHARACTER, CONSUMER, VIP, BOXES, MARKET
	}

	private static final class ItemCard {
		String id;
		String title;
		String subtitle;
		String icon;
		ItemInfo item;
	}

	/** The INVITES tab of the clan section: pending invites with join/decline buttons. */
	private void buildInvitesTab(Widget content) {
		AccountNetwork.ClanInfo info = this.clanInfo;
		// Null invites count as zero. For example, three invites give the tab text "INVITES (3)",
		// while zero invites add no count.
		int inviteCount = info.invites == null ? 0 : info.invites.length;
		Widget tab = content.addChild(new Widget(viewport.uiLayout.find("Clan/ContentTab").withWidth(200.0F)));
		// Both default backgrounds are hidden because the wide sprite added next takes their
		// place.
		tab.findChild("BGD").visible = false;
		tab.findChild("BG").visible = false;
		Widget wideBg = tab.addChild(new Widget(makeDescriptor("WideBG",
				new String[]{"type", "Sprite", "sprite", "Dialog", "frame", "F_LEADERBOARD_WORLD_ACTIVE", "width",
						"200", "height", "32", "stretch", "true"})));
		// Draw the wide backdrop behind the tab's other children.
		tab.children.removeValue(wideBg, true);
		// addChild appended wideBg last, so it is removed first. removeValue with true compares by
		// identity, so only this instance moves.
		tab.children.insert(0, wideBg);
		tab.setChildText("Text", LanguageText.pick("CONVITES", "INVITES") + (inviteCount > 0 ? " (" + inviteCount + ")" : ""));
		addWidget("Clan/TabLine1", content);
		// With no invites the method returns before creating listScroller, so that field keeps the
		// scroller from an earlier build. The text depends on PlayerState.clanListSize: nonzero
		// shows only the pick-a-clan hint, zero shows the no-invites text with info.joinLevel.
		if (inviteCount == 0) {
			addLabel(content, "NoInvites",
					PlayerState.clanListSize != 0
							? LanguageText.pick("Escolha um cl\u00e3 na lista para ver as informa\u00e7\u00f5es.",
							"Pick a clan from the list to see its details.")
							: LanguageText.pick("Nenhum convite por enquanto.\nEscolha um cl\u00e3 na lista para ver as informa\u00e7\u00f5es e pedir para entrar (n\u00edvel "
							+ info.joinLevel + "), ou crie o seu.",
							"No invites for now.\nPick a clan from the list to see its details and ask to join (level "
									+ info.joinLevel + "), or create yours."), 40.0F, 90.0F, 455.0F, 120.0F, "Arial", "9B9B9B", "Center",
					0.9F).fitToBox = true;
			return;
		}
		// paddingY 42 places the list below the tab line.
		Widget list = content.addChild(new Widget(makeDescriptor("InviteList", new String[]{"width", "535", "height", "300", "paddingY", "42"})));
		listScroller = new FlickScroller(list, 0.0F);
		for (int index = 0; index < inviteCount; index++) {
			AccountNetwork.ClanEntry entry = info.invites[index];
			Widget row = list.addChild(new Widget(makeDescriptor("Invite" + index,
					new String[]{"type", "Rect", "color", "000000", "opacity", index % 2 == 0 ? "45" : "30", "width",
							"535", "height", String.valueOf(40.0F)})));
			// Rows are 40 high on a 42 stride, leaving a 2 px gap. For example, row 3 starts at y
			// 126.
			listScroller.addItem(row, 0.0F, index * 42.0F, 40.0F);
			addClanBadge(row, entry.tag, 4.0F, 3.0F, 34.0F);
			addLabel(row, "Name", entry.name, 46.0F, 0.0F, 220.0F, 40.0F, "ArialBold", "ffffff", "Left", 0.85F).ellipsis = true;
			addLabel(row, "Info", entry.members + "/" + info.maxMembers + LanguageText.pick("  -  l\u00edder ", "  -  leader ") + entry.leader,
					46.0F, 22.0F, 300.0F, 18.0F, "Arial", "9B9B9B", "Left", 0.7F).ellipsis = true;
			// Copied into a local so both button lambdas capture this row's clan id, not a
			// changing value.
			int id = entry.id;
			// Join and decline pass the clan id as the second argument and 0 as the third, with
			// codes 2 and 3.
			addRowButton(row, "F_BUTTON_GREEN", LanguageText.pick("ENTRAR", "JOIN"), 375.0F, () -> sendClanAction(2, id, 0));
			addRowButton(row, "F_BUTTON_RED", LanguageText.pick("RECUSAR", "DECLINE"), 455.0F, () -> sendClanAction(3, id, 0));
		}
		// Called once, after every row has been added.
		listScroller.finish();
	}

	/** The create-clan form: name and tag fields, the rules and the pay buttons. */
	private void buildCreateClan(Widget content, String name, String tag) {
		AccountNetwork.ClanInfo info = this.clanInfo;
		addSectionTitle(content, Texts.getText("TXT_CREATE_CLAN"), 0.0F, 535.0F);
		addLabel(content, "NameLabel", LanguageText.pick("Nome do cl\u00e3", "Clan name"), 0.0F, 44.0F, 300.0F, 22.0F, "Arial", "9B9B9B", "Left",
				0.85F);
		// The name and tag arguments prefill the two inputs. The stored fields let createClan read
		// what the player typed.
		clanNameInput = addTextInput(content, 0.0F, 68.0F, 330.0F, name, 20, " ", LanguageText.pick("nome do cl\u00e3", "clan name"));
		addLabel(content, "TagLabel", LanguageText.pick("Tag (2 a 5)", "Tag (2 to 5)"), 345.0F, 44.0F, 190.0F, 22.0F, "Arial", "9B9B9B", "Left",
				0.85F);
		clanTagInput = addTextInput(content, 345.0F, 68.0F, 120.0F, tag, 5, "", "TAG");
		// Each part appears only when its price is positive. For example, createCoins 500 and
		// createCash 10 give formatCoins(500) + " coins or 10 cash". With coins only, " or " and
		// the cash part are left out.
		String cost = (info.createCoins > 0 ? formatCoins(info.createCoins) + LanguageText.pick(" moedas", " coins") : "")
				+ (info.createCoins > 0 && info.createCash > 0 ? LanguageText.pick(" ou ", " or ") : "")
				+ (info.createCash > 0 ? info.createCash + LanguageText.pick(" de dinheiro", " cash") : "");
		addLabel(content, "Rule",
				LanguageText.pick("Precisa do n\u00edvel " + info.createLevel + ". Custa " + cost + ".",
						"Needs level " + info.createLevel + ". Costs " + cost + "."), 0.0F, 116.0F, 535.0F, 24.0F, "Arial",
				"ff9000", "Left", 0.85F);
		addParagraph(content, "About",
				LanguageText.pick("Voc\u00ea vira o l\u00edder: convida, aceita pedidos e pode passar a lideran\u00e7a. A tag aparece antes do nome de todos os membros nas partidas e nas salas.",
						"You become the leader: you invite, accept requests and can hand over the leadership. The tag shows before every member's name in matches and rooms."),
				0.0F, 144.0F, 535.0F, 60.0F, "9B9B9B", 0.8F);
		// buttonX moves by 185 (175 width plus a 10 gap) only when the coins button is shown, so a
		// lone cash button sits at x 0.
		float buttonX = 0.0F;
		if (info.createCoins > 0) {
			addButton(content, "CreateCoins", "F_BUTTON_GREEN", LanguageText.pick("CRIAR (MOEDAS)", "CREATE (COINS)"), buttonX, 216.0F, 175.0F, 44.0F,
					() -> createClan(false));
			buttonX += 185.0F;
		}
		if (info.createCash > 0) {
			addButton(content, "CreateCash", "F_BUTTON_ORANGE", LanguageText.pick("CRIAR (DINHEIRO)", "CREATE (CASH)"), buttonX, 216.0F, 175.0F, 44.0F,
					() -> createClan(true));
		}
		// Back resets clanPage and rebuilds, leaving the form.
		Widget back = setAction(addWidget("ShopWeaponUpgradeInfo/Back", content), () -> {
			clanPage = 0;
			refreshTab();
		});
		back.setPosition(430.0F, 4.0F);
		back.setChildText("Text", Texts.getText("TXT_BACK"));
	}

	/** The MY CLAN page: clan info, member list, XP boost and the leader/vice management panel. */
	private void buildMyClan(Widget content, String inviteText) {
		AccountNetwork.ClanInfo info = this.clanInfo;
		// A clan id of 0 is handled as "not in a clan": the page shows a hint and a Find button,
		// then returns.
		if (info.id == 0) {
			addLabel(content, "NoClan",
					LanguageText.pick("Voc\u00ea ainda n\u00e3o est\u00e1 em um cl\u00e3.\nProcure um na aba CL\u00c3 ou crie o seu.",
							"You are not in a clan yet.\nFind one in the CLAN tab or create yours."), 0.0F, 110.0F, 865.0F,
					60.0F, "Roboto", "ffffff", "Center", 0.8F).fitToBox = true;
			Widget find = addButton(content, "Find", "F_BTN_SMALL", LanguageText.pick("PROCURAR CL\u00c3", "FIND A CLAN"), 352.0F, 190.0F, 160.0F,
					40.0F, () -> {
						clanSection = 0;
						refreshTab();
					});
			// Math.min only lowers the label's scale to 0.85 and never enlarges it.
			find.findChild("Text").fontScale = Math.min(find.findChild("Text").fontScale, 0.85F);
			return;
		}
		// Leadership is decided by comparing leaderId with the player's own account id. Vice
		// status comes from isClanVice.
		boolean leader = info.leaderId == myAccountId();
		boolean vice = isClanVice(info);
		int memberCount = info.members == null ? 0 : info.members.length;
		int onlineCount = 0;
		int viceCount = 0;
		String leaderNick = "";
		StringBuilder viceNicks = new StringBuilder();
		// One pass over the members counts vices and online players and joins vice nicks with ", "
		// (for example "A, B"). leaderNick takes the last member flagged as leader.
		if (info.members != null) {
			for (AccountNetwork.ClanMember member : info.members) {
				if (member.leader) {
					leaderNick = member.nick;
				}
				if (member.vice) {
					viceCount++;
					viceNicks.append(viceNicks.length() == 0 ? "" : ", ").append(member.nick);
				}
				if (member.online) {
					onlineCount++;
				}
			}
		}
		Widget infoPanel = addWidget("Clan/MyClanInfo", content);
		Widget avatar = addWidget("Clan/MyClanAvatar", infoPanel);
		avatar.findChild("Upload").visible = false;
		avatar.findChild("BG").visible = false;
		addClanBadge(avatar, info.tag, 0.0F, 0.0F, 80.0F);
		limitChildWidth(infoPanel, "Name", 150.0F).ellipsis = true;
		infoPanel.setChildText("Name", info.name);
		infoPanel.setChildText("Member", memberCount + "/" + info.maxMembers);
		Widget intro = addWidget("Clan/MyClanIntro", infoPanel);
		intro.setChildText("IntroInfo",
				LanguageText.pick("L\u00edder: ", "Leader: ") + leaderNick + (viceCount > 0 ? "\n" + LanguageText.pick("Vice: ", "Vice: ") + viceNicks : "") + "\n"
						+ LanguageText.pick("Online: ", "Online: ") + onlineCount + LanguageText.pick(" de ", " of ") + memberCount);
		intro.findChild("IntroInfo").fontScale = 0.8F;
		Widget memberList = infoPanel.addChild(new Widget(viewport.uiLayout.find("Clan/MyClanListMemeber").withSize(320.0F, 196.0F)));
		memberScroller = new FlickScroller(memberList, 0.0F);
		for (int index = 0; index < memberCount; index++) {
			AccountNetwork.ClanMember member = info.members[index];
			Widget row = new Widget(viewport.uiLayout.find("Clan/MyClanMemberItem"));
			memberList.addChild(row);
			// Member rows use a 38 stride and are 36 high. Row opacity alternates between 1.0 and
			// 0.7 by index.
			memberScroller.addItem(row, 0.0F, index * 38.0F, 36.0F);
			row.findChild("BG").alpha = index % 2 == 0 ? 1.0F : 0.7F;
			row.findChild("Icon").visible = false;
			Widget rankSlot = row.addChild(new Widget(makeDescriptor("Rank", new String[]{"width", "40", "height", "36", "paddingX", "6"})));
			addRankIcon(viewport, rankSlot, Ranks.forXp(member.xp), 30.0F);
			// VIP rows get a 120-wide name instead of 150, leaving room for the VIP sprite placed
			// at paddingX 180.
			Widget nameLabel = limitChildWidth(row, "Name", member.vip ? 120.0F : 150.0F);
			nameLabel.ellipsis = true;
			nameLabel.offsetX = -5.0F;
			row.setChildText("Name", member.nick);
			// Color priority is leader, then vice, then online, then offline grey.
			nameLabel.color = Color.valueOf(member.leader ? "ff9000"
					: member.vice ? "ffc84a" : member.online ? "ffffff" : "bbbbbb");
			addLabel(row, "Status",
					(member.leader ? LanguageText.pick("L\u00cdDER  -  ", "LEADER  -  ")
							: member.vice ? LanguageText.pick("VICE  -  ", "VICE  -  ") : "")
							+ Texts.getText(member.online ? "TXT_STATUS_ONLINE" : "TXT_STATUS_OFFLINE"), 55.0F, 19.0F, 150.0F, 14.0F,
					"Arial", member.online ? "8dc63f" : "9B9B9B", "Left", 0.6F);
			if (member.vip) {
				row.addChild(new Widget(makeDescriptor("VIP",
						new String[]{"type", "Sprite", "sprite", "GameUI", "frame", PlayerState.vipFrame(member.vipLevel), "width", "24",
								"height", "24", "paddingX", "180", "paddingY", "6"}))).regionName = PlayerState.vipFrame(member.vipLevel);
			}
			String nick = member.nick;
			int id = member.id;
			// The player's own row gets no INFO button, so no one can open actions on themselves.
			if (id != myAccountId()) {
				Widget infoButton = addWidget("Clan/MyClanMemberButton", row);
				// The text is upper-cased with Locale.ROOT so the result does not depend on the
				// device locale, then the long Portuguese word is replaced with INFO.
				infoButton.setChildText("Name", Texts.getText("TXT_INFO").toUpperCase(Locale.ROOT).replace("INFORMA\u00c7\u00c3O", "INFO"));
				infoButton.findChild("Name").fontScale = 0.8F;
				if (leader) {
					boolean memberIsVice = member.vice;
					// At most two vices: the option is shown disabled once both are taken.
					int vicesFull = !memberIsVice && viceCount >= 2 ? 1 : 0;
					// A member who is already a vice gets a remove option (code 13). Otherwise the
					// option promotes with code 12. When vicesFull is set, its action is null and
					// the label reads, for example, "VICES: 2/2".
					MenuScreen2.MenuAction viceOption = memberIsVice
							? new MenuScreen2.MenuAction(LanguageText.pick("TIRAR CARGO DE VICE", "REMOVE VICE"), "F_ICON_CLAN_SMALL",
							() -> confirm(LanguageText.pick("Tirar o cargo de vice-l\u00edder de " + nick + "?",
									"Remove " + nick + " as vice leader?"), () -> sendClanAction(13, 0, id)))
							: new MenuScreen2.MenuAction(vicesFull != 0 ? LanguageText.pick("VICES: " + viceCount + "/2", "VICES: " + viceCount + "/2")
							: LanguageText.pick("FAZER VICE-L\u00cdDER", "MAKE VICE LEADER"), "F_ICON_CLAN_SMALL",
							vicesFull != 0 ? null
									: () -> confirm(LanguageText.pick("Fazer " + nick
											+ " vice-l\u00edder? Vice convida e aceita pedidos para entrar.",
									"Make " + nick + " vice leader? A vice invites and accepts join requests."),
									() -> sendClanAction(12, 0, id)));
					// The leader's menu offers profile, the vice option, hand over leadership
					// (code 10) and kick (code 7). Every change goes through confirm, and the
					// member id is the third argument.
					setAction(infoButton, () -> showOptions(nick,
							new MenuScreen2.MenuAction[]{viewProfileOption(nick), viceOption,
									new MenuScreen2.MenuAction(LanguageText.pick("PASSAR LIDERAN\u00c7A", "MAKE LEADER"), "F_ICON_CLAN_SMALL",
											() -> confirm(LanguageText.pick("Passar a lideran\u00e7a do cl\u00e3 para " + nick + "?",
													"Make " + nick + " the clan leader?"), () -> sendClanAction(10, 0, id))),
									new MenuScreen2.MenuAction(LanguageText.pick("EXPULSAR DO CL\u00c3", "KICK FROM CLAN"), "F_ICON_FRIEND_SMALL",
											() -> confirm(LanguageText.pick("Expulsar " + nick + " do cl\u00e3?", "Kick " + nick + " from the clan?"),
													() -> sendClanAction(7, 0, id)))}));
				} else {
					// Non-leaders only get the profile and add-friend options for other members.
					setAction(infoButton, () -> showOptions(nick, new MenuScreen2.MenuAction[]{viewProfileOption(nick), addFriendOption(nick)}));
				}
			}
		}
		memberScroller.finish();
		boolean hasVice = viceCount > 0;
		// The confirm text has three cases. A leader with other members sees whether the oldest
		// vice or the oldest member takes over, depending on hasVice. A leader alone is told the
		// clan ends. Anyone else sees only TXT_CLAN_QUIT. All three send code 8.
		Widget quit = setAction(addWidget("Clan/MyClanQuit", infoPanel),
				() -> confirm(Texts.getText("TXT_CLAN_QUIT") + (leader && memberCount > 1
						? hasVice ? LanguageText.pick("\nO vice mais antigo vira o l\u00edder.", "\nThe oldest vice becomes the leader.")
						: LanguageText.pick("\nO membro mais antigo vira o l\u00edder.", "\nThe oldest member becomes the leader.")
						: leader
						? LanguageText.pick("\nVoc\u00ea \u00e9 o \u00fanico: o cl\u00e3 acaba.", "\nYou are the only one: the clan ends.")
						: ""), () -> sendClanAction(8, 0, 0)));
		quit.setChildText("Text", LanguageText.pick("SAIR DO CL\u00c3", "LEAVE CLAN"));
		quit.findChild("Text").fontScale = 0.8F;
		quit.setPosition(0.0F, 305.0F);
		long boostLeft = PlayerState.clanXpBoostTimeLeft();
		// A positive clanXpBoost is used, otherwise defaultClanXpBoost. For example, 0.25 rounds
		// to 25 and shows "+25%".
		int boostPercent = Math.round((PlayerState.clanXpBoost > 0.0F ? PlayerState.clanXpBoost : PlayerState.defaultClanXpBoost) * 100.0F);
		// The booster's name is appended only when xpBoostBy is non-null and not empty.
		String boostBy = info.xpBoostBy != null && !info.xpBoostBy.isEmpty() ? LanguageText.pick(" por ", " by ") + info.xpBoostBy : "";
		addLabel(infoPanel, "XpBoost1",
				boostLeft > 0L ? LanguageText.pick("XP +" + boostPercent + "% NO CL\u00c3", "CLAN XP +" + boostPercent + "%") + boostBy
						: LanguageText.pick("Sem b\u00f4nus de XP no cl\u00e3", "No clan XP bonus"), 112.0F, 302.0F, 208.0F, 17.0F, "Arial",
				boostLeft > 0L ? "41ec1a" : "9B9B9B", "Left", 0.7F).ellipsis = true;
		addLabel(infoPanel, "XpBoost2",
				boostLeft > 0L ? LanguageText.pick("falta " + PlayerState.formatDuration(boostLeft), PlayerState.formatDuration(boostLeft) + " left")
						: LanguageText.pick("Cart\u00e3o XP: LOJA > Consum\u00edveis", "XP card: SHOP > Consumer"), 112.0F, 320.0F, 208.0F,
				17.0F, "Arial", boostLeft > 0L ? "41ec1a" : "9B9B9B", "Left", 0.7F).ellipsis = true;
		Widget eventInfo = addWidget("Clan/EventInfo", content);
		// Plain members get an explanatory paragraph and return here. Only a leader or vice goes
		// on to the invite and request tools.
		if (!leader && !vice) {
			addSectionTitle(eventInfo, LanguageText.pick("MEU CL\u00c3", "MY CLAN"), 0.0F, 535.0F);
			addParagraph(eventInfo, "MemberHint",
					LanguageText.pick("Sua tag [" + info.tag
									+ "] aparece antes do seu nome nas partidas e nas salas.\n\nO l\u00edder (" + leaderNick + ")"
									+ (viceCount > 0 ? " e os vices" : "")
									+ " convidam jogadores e aceitam pedidos para entrar.\n\nClique em INFO num membro para ver o perfil ou adicionar como amigo.",
							"Your tag [" + info.tag + "] shows before your name in matches and rooms.\n\nThe leader (" + leaderNick + ")"
									+ (viceCount > 0 ? " and the vices" : "")
									+ " invite players and accept join requests.\n\nClick INFO on a member to see the profile or add them as a friend."),
					15.0F, 50.0F, 505.0F, 200.0F, "ffffff", 0.85F);
			return;
		}
		addSectionTitle(eventInfo, leader ? LanguageText.pick("ADMINISTRA\u00c7\u00c3O DO CL\u00c3", "CLAN MANAGEMENT")
				: LanguageText.pick("VICE-L\u00cdDER: CONVITES E PEDIDOS", "VICE LEADER: INVITES AND REQUESTS"), 0.0F, 535.0F);
		addLabel(eventInfo, "InviteLabel", LanguageText.pick("Convidar pelo apelido:", "Invite by nickname:"), 0.0F, 42.0F, 330.0F, 22.0F,
				"Arial", "9B9B9B", "Left", 0.85F);
		inviteInput = addTextInput(eventInfo, 0.0F, 66.0F, 330.0F, inviteText, 16, "_-", LanguageText.pick("apelido", "nickname"));
		// The same runnable serves Enter on the input and the Invite button. It trims the text,
		// ignores an empty nickname and clears the field only after inviting.
		Runnable sendInvite = () -> {
			String nickname = inviteInput.getText().trim();
			if (nickname.isEmpty()) {
				return;
			}
			invitePlayer(nickname);
			inviteInput.setText("");
		};
		inviteInput.onSubmit = sendInvite;
		addButton(eventInfo, "Invite", "F_BUTTON_GREEN", LanguageText.pick("CONVIDAR", "INVITE"), 340.0F, 66.0F, 120.0F, 34.0F, sendInvite);
		int requestCount = info.requests == null ? 0 : info.requests.length;
		addSubTitle(eventInfo, LanguageText.pick("PEDIDOS PARA ENTRAR", "JOIN REQUESTS") + (requestCount > 0 ? " (" + requestCount + ")" : ""), 112.0F, 535.0F);
		Widget requests = eventInfo.addChild(new Widget(makeDescriptor("Requests", new String[]{"width", "535", "height", "150", "paddingY", "142"})));
		// The empty-state label is added, but the scroller below is still created and finished
		// with no rows.
		if (requestCount == 0) {
			addLabel(requests, "NoRequests", LanguageText.pick("Nenhum pedido no momento.", "No requests right now."), 0.0F, 0.0F, 535.0F, 60.0F,
					"Arial", "9B9B9B", "Center", 0.85F);
		}
		// listScroller is replaced here, dropping any invites-list scroller built earlier.
		listScroller = new FlickScroller(requests, 0.0F);
		for (int index = 0; index < requestCount; index++) {
			AccountNetwork.ClanMember member = info.requests[index];
			Widget row = requests.addChild(new Widget(makeDescriptor("Request" + index,
					new String[]{"type", "Rect", "color", "000000", "opacity", index % 2 == 0 ? "45" : "30", "width",
							"535", "height", String.valueOf(40.0F)})));
			listScroller.addItem(row, 0.0F, index * 42.0F, 40.0F);
			Widget rankSlot = row.addChild(new Widget(makeDescriptor("Rank", new String[]{"width", "40", "height", "40", "paddingX", "4"})));
			addRankIcon(viewport, rankSlot, Ranks.forXp(member.xp), 30.0F);
			addLabel(row, "Name", member.nick, 48.0F, 0.0F, 250.0F, 40.0F, "ArialBold", "ffffff", "Left", 0.85F).ellipsis = true;
			int id = member.id;
			// Accept and decline pass the requesting member's id as the third argument, with codes
			// 5 and 6.
			addRowButton(row, "F_BUTTON_GREEN", LanguageText.pick("ACEITAR", "ACCEPT"), 375.0F, () -> sendClanAction(5, 0, id));
			addRowButton(row, "F_BUTTON_RED", LanguageText.pick("RECUSAR", "DECLINE"), 455.0F, () -> sendClanAction(6, 0, id));
		}
		listScroller.finish();
		// Vices stop after the request list. Only the leader gets the Disband button, which sends
		// code 9 after confirm.
		if (!leader) {
			return;
		}
		addButton(eventInfo, "Disband", "F_BUTTON_RED", LanguageText.pick("DESFAZER CL\u00c3", "DISBAND CLAN"), 375.0F, 300.0F, 160.0F, 36.0F,
				() -> confirm(LanguageText.pick("Desfazer o cl\u00e3 \"" + info.name + "\"? Todos saem e n\u00e3o tem volta.",
						"Disband \"" + info.name + "\"? Everyone leaves, no undo."), () -> sendClanAction(9, 0, 0)));
	}

	/**
	 * -1 starts the war selection with no entry chosen.
	 */
	private int warSelection = -1;
	private float warTime;
	private Widget warPanel;
	private String warMessage;
	private Widget warHeader;
	private Widget warBoard;
	private FlickScroller warListScroller;
	private Widget warList;
	private float warScrollY;
	private boolean warDirty;
	private boolean warLoading;
	private static final float WAR_ROW_HEIGHT = 32.0F;
	private Widget warTeamPanel;
	private Widget warEnemyPanel;
	private Widget warLogPanel;
	private FlickScroller warTeamScroller;
	private FlickScroller warLogScroller;
	private TextInput warInput;
	private int warTab;

	/**
	 * Returns null when there is no account client. Callers must handle a null clan war state.
	 */
	private AccountNetwork.ClanWarState getClanWarState() {
		return game.accountClient == null ? null : game.accountClient.clanWar;
	}

	/** Sends a clan war action when logged in, otherwise asks the player to log in. */
	private void sendWarAction(int action, int target, int value) {
		// Sends only when a client exists and reports loggedIn, then plays the confirm sound.
		// Otherwise the player is prompted to log in and nothing is sent.
		if (game.accountClient != null && game.accountClient.loggedIn()) {
			game.accountClient.war(action, target, value);
			playSound("sfx_menu_confirm");
			return;
		}
		promptLogin();
	}

	/** Seconds as mm:ss. */
	private static String formatClock(int seconds) {
		// Minutes are total seconds divided by 60, padded to two digits. For example, 125 gives
		// "02:05". Locale.ROOT keeps the digits ASCII.
		return String.format(Locale.ROOT, "%02d:%02d", Integer.valueOf(seconds / 60), Integer.valueOf(seconds % 60));
	}
}
