/*
 * Builds the clan section and friends button of the main menu from the shared
 * AccountService.accountClient and PlayerState. It sends clan requests to the account server and
 * lays out most widgets in code. A rebuild of the clan panel saves any typed text, draws the tab
 * bar with notification dots, and then hands off to one builder chosen by clanTab. In the list
 * tab, backTarget picks the right-hand pane: a clan id shows that clan, -1 shows the create form,
 * and 0 shows invites. Tab and row clicks change clanTab or backTarget and then call refreshTab.
 */
package unnamed;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.bravobex.game.net.AccountNetwork;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public class MainMenuScreen extends MenuScreen2 {
   private enum MenuTab {
      HOME, INVENTORY, SHOP, MULTIPLAYER, RANKING, QUESTS, CLAN, PASS
   }

   private final Widget root2;
   private static final int ROW_COUNT = 4;
   private MenuTab currentTab;

   private static class Tween2 {Widget target; float startX, startY; Consumer<Float> onChange;}

   private AccountNetwork.Gift pendingGift;
   private int selectedIndex = -1;
   private float connectTimer = -1f;
   private boolean autoLoginTried;
   private Widget rootPanel;
   private Widget popupPanel;
   private Texture background;
   private float t0;
   private static final int DEFAULT_VIEW = 1;

   private static final class Tween {
      Widget node; float x, y, speed = 1.5f;
   }

   private Widget friendsButton;

   private static final class LoginData {
      String itemId = "Consumer01";
      String title;
      String subtitle;
      String detail = "";
      WeaponDef item;
      boolean owned;
      String icon;
   }

   private enum ShopCategory {
      INVENTORY, WEAPON, SKINS, CHARACTER, CONSUMER, VIP, BOXES, MARKET
   }

   private static final class ItemInfo {
      String title;
      String subtitle;
      String subtitle2;
      String footer;
      WeaponDef item;
   }

   static final String[] STRINGS;

   // Sample clan ranking with fixed demo entries
   private static AccountNetwork.Ranking sampleClanRanking() {
      // Each row holds a clan name, tag and leader name, in that order; these fill the entry's
      // name, tag and leader fields below.
      String[][] rows = {{"Mafia Brasil", "MAFIA", "Matador99"}, {"Os Reis", "KING", "Carla-BR"},
         {"Brasil Elite", "BR", "Zezinho"}, {"Snipers do Norte", "SNIPE", "Sniper_Mae"},
         {"Novatos", "NOOB", "NovatoX"}};
      AccountNetwork.Ranking ranking = new AccountNetwork.Ranking();
      ranking.category = 3;
      ranking.myPosition = 1;
      // top is set to an empty array rather than left null, so code that walks the player entries
      // finds none.
      ranking.top = new AccountNetwork.RankEntry[0];
      ranking.clans = new AccountNetwork.ClanRankEntry[rows.length];
      for (int n = 0; n < rows.length; n++) {
         AccountNetwork.ClanRankEntry entry = new AccountNetwork.ClanRankEntry();
         entry.id = n + 1;
         entry.name = rows[n][0];
         entry.tag = rows[n][1];
         entry.leader = rows[n][2];
         // The stats fall as the index rises. For n = 0..4, members run 20, 17, 14, 11, 8; kills
         // run 12000, 6000, 4000, 3000, 2400 (integer division); mmr drops by 45 from 1180 to
         // 1000; wins run 14, 11, 8, 5, 2; losses run 3 to 7.
         entry.members = 20 - n * 3;
         entry.kills = 12000 / (n + 1);
         entry.mmr = 1180 - n * 45;
         entry.wins = 14 - n * 3;
         entry.losses = 3 + n;
         ranking.clans[n] = entry;
      }
      return ranking;
   }

   /**
    * Friends version last recorded by refreshFriends, or 0 when there was no client; it starts at
    * -1.
    */
   private int friendsVersion = -1;
   private static final float ROW_HEIGHT5 = 60;
   private static final float CLAN_BUTTON_HEIGHT = 44;
   private static final float CLAN_COLUMN_WIDTH = 161;
   private static final int CLAN_PAGE_SIZE = 5;
   private Widget clanPanel;
   private FlickScroller clanKnobLeft;
   private FlickScroller clanKnobRight;
   private AccountNetwork.ClanInfo clanInfo;
   private AccountNetwork.ClanEntry[] clanEntries;
   private TextInput clanNameField, clanTagField, searchField, introField;

   private AccountNetwork.Friend[] friends() {
      // With no client this returns an empty array, so the loop in refreshFriends still runs and
      // finds no friends.
      return AccountService.accountClient == null ? new AccountNetwork.Friend[0] : AccountService.accountClient.friends;
   }
   private void refreshFriends() {
      // The version is stored before the null-button return, so it is still recorded when the
      // button does not exist yet.
      friendsVersion = AccountService.accountClient == null ? 0 : AccountService.accountClient.friendsVersion;
      if (friendsButton == null) return;
      int online = 0, requests = 0;
      for (AccountNetwork.Friend f : friends()) {
         if (f.online) online++;
         // Friends in state 1 are counted as requests; only online friends are counted for the
         // label.
         if (f.state == 1) requests++;
      }
      // The online count is added only when above zero. For example, three online friends give
      // "FRIENDS (3)" and none give "FRIENDS".
      friendsButton.setChildText("Text", LanguageText.pick("AMIGOS", "FRIENDS") + (online > 0 ? " (" + online + ")" : ""));
      // The dot shows for any state-1 friend or any unread total above zero. Without a client,
      // only the request count matters.
      boolean unread = requests > 0 || AccountService.accountClient != null && AccountService.accountClient.unreadTotal() > 0;
      friendsButton.findChild("Notification").visible = unread;
   }

   /**
    * Last clanStateHash value recorded by refreshClanTitle; it starts at Integer.MIN_VALUE.
    */
   private int clanRequestVersion = Integer.MIN_VALUE;
   private int clanTab;
   private int backTarget;
   /**
    * These indices match the order of tabNames and tabLabels in rebuildClanPanel, which uses
    * clanTab to index them.
    */
   private static final int TAB_LIST = 0, TAB_MY_CLAN = 1, TAB_CHEST = 2, TAB_WAR = 3;
   /**
    * Same value that backTarget takes to mean the create form; the code tests the literal -1.
    */
   private static final int SELECT_CREATE = -1;
   /**
    * Vertical step between clan list rows, so row n sits at n * 62; each row is 60 high.
    */
   private static final float ROW_SPACING = 62;
   private static final float MEMBER_ROW_HEIGHT = 38;
   private static final float REQUEST_ROW_HEIGHT = 42;
   private static final String ORANGE_HEX = "ff9000";
   private static final String GREY_HEX = "9B9B9B";
   private static final String GREEN_HEX = "41ec1a";

   /**
    * Returns the vice flag of the member whose id equals getPlayerId(). It returns false for a
    * null clan, null members, or a player who is not listed.
    */
   private boolean isViceLeader(AccountNetwork.ClanInfo c) {
      if (c == null || c.members == null) return false;
      for (AccountNetwork.ClanMember m : c.members)
         if (m.id == getPlayerId()) return m.vice;
      return false;
   }
   private int clanStateHash() {
      // Packs the clan id, invite count and role flags into one int. For example, clanId 5, 2
      // invites, leader and not vice give 155 + 6 + 1 = 162.
      return PlayerState.clanId * 31 + PlayerState.clanInvites * 3 + (PlayerState.clanLeader ? 1 : 0) + (PlayerState.clanVice ? 7 : 0);
   }
   private void refreshClanTitle() {
      clanRequestVersion = clanStateHash();
      if (clanPanel == null) return;
      // The tag is added in brackets only while the player is in a clan and the tag is not empty.
      clanPanel.setChildText("Text", Texts.translate("TXT_CLAN") + (PlayerState.clanId != 0 && !PlayerState.clanTag.isEmpty() ? " [" + PlayerState.clanTag + "]" : ""));
      // The dot shows only for a player with no clan who has pending invites.
      clanPanel.findChild("Notification").visible = PlayerState.clanId == 0 && PlayerState.clanInvites > 0;
   }

   private void openClanTab() {
      // The login check is skipped while MainGame.isBusy() is true. Otherwise a missing or
      // logged-out client shows the failure and stops here.
      if (!MainGame.isBusy() && (AccountService.accountClient == null || !AccountService.accountClient.loggedIn())) {
         showConnectFailure();
         return;
      }
      // Opens My clan when the player already belongs to a clan, and the list otherwise. Resetting
      // backTarget clears any selection.
      clanTab = PlayerState.clanId != 0 ? TAB_MY_CLAN : 0;
      backTarget = 0;
      // If the clan tab is already showing, it is refreshed in place rather than opened again.
      if (currentTab == MenuTab.CLAN) refreshTab();
      else showTab(MenuTab.CLAN);
      // The clan fetch and an empty-query search go out only when logged in, so the tab can still
      // open while busy and offline.
      if (AccountService.accountClient != null && AccountService.accountClient.loggedIn()) {
         AccountService.accountClient.send(new AccountNetwork.GetClan());
         searchClans("");
      }
   }
   private void searchClans(String query) {
      // Does nothing when offline; unlike sendClanAction, it shows no failure message.
      if (AccountService.accountClient == null || !AccountService.accountClient.loggedIn()) return;
      AccountNetwork.SearchClans s = new AccountNetwork.SearchClans();
      s.query = query;
      AccountService.accountClient.send(s);
   }
   /**
    * The action code and ids are sent unchanged. The confirm sound plays only after a send, not on
    * the offline path.
    */
   private void sendClanAction(int action, int clanId, int accountId) {
      if (AccountService.accountClient == null || !AccountService.accountClient.loggedIn()) {
         showConnectFailure();
         return;
      }
      AccountNetwork.ClanAction a = new AccountNetwork.ClanAction();
      a.action = action;
      a.clanId = clanId;
      a.accountId = accountId;
      AccountService.accountClient.send(a);
      playSound("sfx_menu_confirm");
   }


   private Widget addAlignedText(Widget parent, String name, String text, float x, float y, float w, float h,
                                 String font, String color, String alignX, float wrapScale) {
      // paddingX and paddingY place the text inside its parent. The text is always centred
      // vertically, and its horizontal alignment comes from alignX.
      Widget node = parent.addChild(new Widget(makeDescriptor(name, new String[]{"type", "Text",
         "font", font, "color", color, "width", String.valueOf(w), "height", String.valueOf(h),
         "paddingX", String.valueOf(x), "paddingY", String.valueOf(y), "textAlignY", "Middle",
         "textAlignX", alignX})));
      node.text = text;
      node.wrapScale = wrapScale;
      return node;
   }
   private Widget addTextLabel(Widget parent, String name, String text, float x, float y, float w, float h,
                               String color, float wrapScale) {
      // Unlike addAlignedText, this always uses Arial, aligns top-left, and sets fitToBox so long
      // text fits the box.
      Widget node = parent.addChild(new Widget(makeDescriptor(name, new String[]{"type", "Text", "font", "Arial",
         "color", color, "width", String.valueOf(w), "height", String.valueOf(h),
         "paddingX", String.valueOf(x), "paddingY", String.valueOf(y), "textAlignY", "Top", "textAlignX", "Left"})));
      node.text = text;
      node.wrapScale = wrapScale;
      node.fitToBox = true;
      return node;
   }
   private TextInput addInputField(Widget parent, float x, float y, float width, String text,
                                   int maxLength, String characters, String placeholder) {
      // Copies the layout's input element at the given width and a fixed height of 34, then
      // positions it at x, y.
      Widget node = parent.addChild(new Widget(FontCache.uiLayout.getElement("AddFriend/InputEdit").withSize(width, 34)));
      node.setOffset(x, y);
      // Moves the inner text 3 units down inside the 34-high box.
      node.findChild("Text").offsetY = 3;
      // The limits below are set on the returned TextInput, so each caller chooses its own length,
      // character set and placeholder.
      TextInput input = this.addTextInput(node, text);
      input.maxLength = maxLength;
      input.allowedChars = characters;
      input.placeholder = placeholder;
      return input;
   }
   private Widget addButton(Widget parent, String name, String frame, String text, float x, float y, float w, float h, Runnable action) {
      Widget button = parent.addChild(new Widget(makeDescriptor(name, new String[]{"type", "Sprite", "sprite", "MenuUI", "frame",
         frame, "width", String.valueOf(w), "height", String.valueOf(h), "opacityHover", "70", "stretch", "true"})));
      button.setOffset(x, y);
      Widget label = button.addChild(new Widget(makeDescriptor("Text", new String[]{"type", "Text", "font", "ArialBold", "color", "ffffff",
         "width", String.valueOf(w), "height", String.valueOf(h - 2), "textAlignX", "Center", "textAlignY", "Middle"})));
      label.text = text;
      glyphLayout.setText(FontCache.getFont("ArialBold"), text);
      // Scales the label to fit the button, keeping 12 units of margin and never going above 0.9.
      // For example, w = 210 and a text width of 300 give 198 / 300 = 0.66. Math.max(1, ...)
      // avoids dividing by zero for empty text.
      label.wrapScale = Math.min(0.9f, (w - 12) / Math.max(1, glyphLayout.width));
      // With a null action the button is returned without a click handler.
      return action == null ? button : setAction(button, action);
   }
   private void addBadge(Widget parent, String tag, float x, float y, float size) {
      // Draws a translucent square of the given size at x, y, with a 3-high strip along its top
      // edge and the tag centred inside.
      Widget badge = parent.addChild(new Widget(makeDescriptor("Badge", new String[]{"type", "Rect", "color", "000000",
         "opacity", "70", "width", String.valueOf(size), "height", String.valueOf(size), "paddingX", String.valueOf(x), "paddingY", String.valueOf(y)})));
      badge.addChild(new Widget(makeDescriptor("Edge", new String[]{"type", "Rect", "color", "ff9000", "width", String.valueOf(size), "height", "3"})));
      Widget text = addAlignedText(badge, "Tag", tag, 0, 0, size, size, "ArialBold", "ff9000", "Center", 1);
      glyphLayout.setText(FontCache.getFont("ArialBold"), tag);
      // The tag grows with badge size but must fit within size - 8. For size 50 and a tag 60 wide:
      // min(1.25, 42 / 60) = 0.7.
      text.wrapScale = Math.min(size / 40, (size - 8) / Math.max(1, glyphLayout.width));
   }
   private void addEventTitle(Widget parent, String title, float y, float width) {
      // Event header taken from the layout at a fixed height of 35. Its title is scaled to 0.75
      // and moved down 6.
      Widget header = parent.addChild(new Widget(FontCache.uiLayout.getElement("Clan/EventTitle").withSize(width, 35)));
      header.setOffset(0, y);
      header.setChildText("Title", title);
      header.findChild("Title").wrapScale = 0.75f;
      header.findChild("Title").offsetY = 6;
   }
   private void addHeader(Widget parent, String title, float y, float width) {
      // A dark 28-high bar at y, with the title inset 10 units on each side.
      Widget header = parent.addChild(new Widget(makeDescriptor("Header", new String[]{"type", "Rect", "color", "000000",
         "opacity", "85", "width", String.valueOf(width), "height", "28", "paddingY", String.valueOf(y)})));
      addAlignedText(header, "Text", title, 10, 0, width - 20, 28, "Arial", "ff9000", "Left", 0.85f);
   }

   private int getPlayerId() {
      // Returns -1 when there is no client or no profile yet.
      return AccountService.accountClient != null && AccountService.accountClient.profile != null ? AccountService.accountClient.profile.id : -1;
   }
   private static String textOf(TextInput input) { return input == null ? "" : input.getText(); }

   private void rebuildClanPanel() {
      // The typed text is read before the fields are nulled and rebuilt, so the search, create and
      // intro inputs keep their contents across rebuilds.
      String createName = textOf(clanNameField), createTag = textOf(clanTagField);
      String search = textOf(searchField), intro = textOf(introField);
      introField = null; searchField = null; clanTagField = null; clanNameField = null;
      // Scroller references are cleared; of the builders here, only the search panel creates
      // clanKnobLeft again.
      clanKnobRight = null; clanKnobLeft = null;
      Widget tabs = addNamedWidget("Clan/TitleBar", root2);

      String[] tabNames = {"Clan/CaptionClan", "Clan/CaptionMyClan", "Clan/CaptionClanChest", "Clan/CaptionLeaderboard"};
      String[] tabLabels = {Texts.translate("TXT_CLAN"), LanguageText.pick("MEU CLÃ", "MY CLAN"),
         LanguageText.pick("CAIXA DO CLÃ", "CLAN CHEST"), LanguageText.pick("GUERRA", "WAR")};
      // The player counts as a manager when the loaded clan has a non-zero id and the player is
      // its leader or a vice.
      boolean manager = clanInfo != null && clanInfo.id != 0 && (clanInfo.leaderId == getPlayerId() || isViceLeader(clanInfo));
      AccountNetwork.ClanWarState war = getClanWar();
      // One dot per tab, in tab order. Invites apply only without a clan, join requests only for
      // managers, the chest never gets a dot, and war shows one while it is searching.
      boolean[] notifications = {PlayerState.clanId == 0 && PlayerState.clanInvites > 0, manager && clanInfo.requests != null && clanInfo.requests.length > 0,
         false, war != null && war.searching};
      float x = 0;
      GlyphLayout layout = new GlyphLayout();
      for (int n = 0; n < tabNames.length; n++) {
         layout.setText(FontCache.getFont("Roboto"), tabLabels[n]);
         // Each tab is at least 150 wide, or the text width plus 40 if that is larger. Tabs are
         // laid out left to right with a 5-unit gap.
         float w = Math.max(150, layout.width + 40);
         final int index = n;
         Widget tab = setAction(tabs.addChild(new Widget(FontCache.uiLayout.getElement(tabNames[n]).withWidth(w))), () -> {
            // Clicking the tab that is already active does nothing, so it plays no sound and sends
            // no request.
            if (clanTab == index) return;
            clanTab = index;
            backTarget = 0;
            playSound("sfx_menu_confirm");
            // Switching to the war tab also asks the server for war data, but only when logged in.
            if (index == TAB_WAR && AccountService.accountClient != null && AccountService.accountClient.loggedIn())
               AccountService.accountClient.war(10, 0, 0);
            refreshTab();
         });
         tab.setOffset(x, 0);
         tab.setChildText("Text", tabLabels[n]);
         // The layout's own background is hidden and replaced by a stretched sprite whose frame
         // shows whether this tab is the selected one.
         tab.findChild("BG").visible = false;
         Widget selectedBg = tab.addChild(new Widget(makeDescriptor("WideBG", new String[]{"type", "Sprite", "sprite", "Dialog",
            "frame", n == clanTab ? "F_QUESTBUTTON_ACTIVE" : "F_QUESTBUTTON_DEACTIVE", "width", String.valueOf(w),
            "height", "50", "stretch", "true"})));
         // move the tab background behind the other children
         tab.children.removeValue(selectedBg, true);
         // The new background was appended last; moving it to index 0 makes it draw first, behind
         // the text and notification dot.
         tab.children.insert(0, selectedBg);
         tab.findChild("Notification").visible = notifications[n];
         x += w + 5;
      }
      addNamedWidget("Clan/TabLine", tabs);

      Widget content = addNamedWidget("Clan/Content", root2);
      // With no clan info yet, only a loading or offline message is shown. This return keeps the
      // builders below from reading fields of a null clanInfo.
      if (clanInfo == null) {
         showEmptyMessage(content, AccountService.accountClient != null && AccountService.accountClient.loggedIn()
            ? LanguageText.pick("Carregando o clã...", "Loading the clan...") : LanguageText.pick("Sem conexão com o servidor.", "No connection to the server."));
         return;
      }
      if (clanTab == TAB_LIST) buildSearchPanel(content, createName, createTag, search);
      else if (clanTab == TAB_MY_CLAN) buildMyClanPanel(content, intro);
      else if (clanTab == TAB_WAR) buildClanWarPanel(content);
      else buildChestPanel(content);
   }

   private void buildSearchPanel(Widget panel, String createName, String createTag, String search) {
      AccountNetwork.ClanInfo me = clanInfo;
      searchField = addInputField(panel, 0, 0, 215, search, 20, " ", LanguageText.pick("nome ou tag do clã", "clan name or tag"));
      // Both pressing Enter and clicking the button search with the field's current text.
      searchField.enterAction = () -> searchClans(searchField.getText());
      Widget searchAction = setAction(addNamedWidget("Clan/SearchClanButton", panel), () -> searchClans(searchField.getText()));
      searchAction.setOffset(220, 0);
      searchAction.setChildText("Title", LanguageText.pick("BUSCAR", "SEARCH"));

      boolean canCreate = PlayerState.clanId == 0;
      // The list is 40 units taller (298 instead of 258) when the create section below it is not
      // shown.
      Widget listClan = panel.addChild(new Widget(FontCache.uiLayout.getElement("Clan/ListClan").withSize(320, canCreate ? 258 : 298)));
      clanKnobLeft = new FlickScroller(listClan, 0);
      // A null clanEntries means results have not arrived and shows Loading; an empty array shows
      // No clan found.
      AccountNetwork.ClanEntry[] list = clanEntries == null ? new AccountNetwork.ClanEntry[0] : clanEntries;
      if (list.length == 0) showEmptyMessage(listClan, clanEntries == null
         ? LanguageText.pick("Carregando...", "Loading...") : LanguageText.pick("Nenhum clã encontrado.", "No clan found."));
      Set<Integer> pending = new HashSet<>();
      // Ids of clans the player has already asked to join; they mark rows and choose the join or
      // cancel button.
      if (me.requested != null) for (int id : me.requested) pending.add(id);

      AccountNetwork.ClanEntry selected = null;
      for (int n = 0; n < list.length; n++) {
         AccountNetwork.ClanEntry entry = list[n];
         // A row is selected when its id equals backTarget.
         boolean chosen = entry.id == backTarget;
         if (chosen) selected = entry;
         Widget row = new Widget(FontCache.uiLayout.getElement("Clan/ListClanItem"));
         listClan.addChild(row);
         clanKnobLeft.addChild(row, 0, n * ROW_SPACING, 60);
         // The selected row uses alpha 2.2, and the other rows alternate between 1 (even) and 0.7
         // (odd).
         row.findChild("BG").alpha = chosen ? 2.2f : n % 2 == 0 ? 1 : 0.7f;
         if (chosen) row.addChild(new Widget(makeDescriptor("Selected", new String[]{"type", "Rect", "color", "ff9000", "width", "4", "height", "60"})));

         addBadge(row, entry.tag, 7, 5, 50);
         resizeButton(row, "Name", 160).forceWrap = true;
         row.setChildText("Name", entry.name);
         resizeButton(row, "Master", 220).forceWrap = true;
         boolean requested = pending.contains(entry.id);
         row.setChildText("Master", requested ? LanguageText.pick("Pedido enviado", "Request sent")
            : LanguageText.pick("Líder: ", "Leader: ") + entry.leader);
         if (requested) row.findChild("Master").color = Color.valueOf(ORANGE_HEX);
         row.setChildText("Member", entry.members + "/" + me.maxMembers);
         if (entry.id == PlayerState.clanId) row.findChild("Name").color = Color.valueOf(GREEN_HEX);
         int clanId = entry.id;
         setAction(row, () -> {
            // Clicking the selected row clears the selection; clicking another row selects it.
            backTarget = backTarget == clanId ? 0 : clanId;
            refreshTab();
         });
      }
      // Called once after all rows are registered, so the scroller positions the full list.
      clanKnobLeft.applyPosition();

      if (canCreate) {
         addAlignedText(panel, "CreateHint", LanguageText.pick("Não achou o seu? Crie um:", "Can't find yours? Create one:"),
            0, 311, 215, 34, "Arial", GREY_HEX, "Left", 0.8f);
         Widget create = setAction(addNamedWidget("Clan/CreateClanButton", panel),
            () -> {backTarget = -1; refreshTab();});
         create.setChildText("Title", Texts.translate("TXT_CREATE"));
      }

      Widget right = addNamedWidget("Clan/RightContent", panel);
      // The create form needs both -1 and no current clan; otherwise a selected clan shows its
      // details, and with neither the invites pane is shown.
      if (backTarget == -1 && canCreate) buildCreateClanPanel(right, createName, createTag);
      else if (selected != null) buildClanInfo(right, selected, pending.contains(selected.id));
      else buildInvitesTab(right);
   }

   private void buildClanInfo(Widget panel, AccountNetwork.ClanEntry entry, boolean pending) {
      AccountNetwork.ClanInfo me = clanInfo;
      Widget bigInfo = addNamedWidget("Clan/Info", panel);
      bigInfo.findChild("Icon").visible = false;
      addBadge(bigInfo, entry.tag, 0, 0, 80);
      resizeButton(bigInfo, "Name", 330).forceWrap = true;
      bigInfo.setChildText("Name", "[" + entry.tag + "] " + entry.name);
      bigInfo.setChildText("Master", LanguageText.pick("Líder:", "Leader:"));
      bigInfo.setChildText("MasterName", entry.leader);
      bigInfo.findChild("MasterName").offsetX = -20;
      bigInfo.setChildText("Member", Texts.format("TXT_CLAN_MEMBER",
         entry.members, me.maxMembers));
      resizeButton(bigInfo, "Member", 140);
      bigInfo.findChild("Intro").visible = false;

      boolean mine = entry.id == PlayerState.clanId;
      boolean full = entry.members >= me.maxMembers;
      // Checks run in a fixed order: own clan, already in another clan, pending request, full,
      // open. The first match wins, so a pending request on a full clan shows the pending text.
      String status = mine ? LanguageText.pick("Este é o seu clã.", "This is your clan.")
         : PlayerState.clanId != 0 ? LanguageText.pick("Você já está em um clã. Saia dele para entrar em outro.",
         "You are already in a clan. Leave it to join another.")
         : pending ? LanguageText.pick("Pedido enviado: espere o líder aceitar.", "Request sent: wait for the leader to accept.")
         : full ? LanguageText.pick("Este clã está cheio.", "This clan is full.")
         : LanguageText.pick("Peça para entrar: o líder aceita ou recusa.", "Ask to join: the leader accepts or declines.");
      Widget description = panel.addChild(new Widget(makeDescriptor("About", new String[]{"type", "Rect", "color", "000000",
         "opacity", "30", "width", "535", "height", "150", "paddingY", "100"})));
      addHeader(description, LanguageText.pick("SOBRE O CLÃ", "ABOUT THE CLAN"), 0, 535);
      addTextLabel(description, "Text", LanguageText.pick(
         "Membros: " + entry.members + " de " + me.maxMembers + "\nNível para entrar: " + me.joinLevel + "\nA tag [" + entry.tag + "] aparece antes do nome dos membros nas partidas e nas salas.",
         "Members: " + entry.members + " of " + me.maxMembers + "\nLevel to join: " + me.joinLevel + "\nThe tag [" + entry.tag + "] shows before the members' names in matches and rooms."),
         12, 36, 511, 80, "ffffff", 0.85f);
      addAlignedText(description, "Status", status, 12, 116, 511, 28, "Arial",
         pending ? ORANGE_HEX : mine ? GREEN_HEX : GREY_HEX, "Left", 0.85f);

      // The button needs the player to have no clan. It also needs the clan to have room or a
      // request to be pending, so a pending request can still be cancelled on a full clan.
      if (PlayerState.clanId == 0 && (!full || pending)) {
         int clanId = entry.id;
         addButton(panel, "Join", pending ? "F_BUTTON_RED" : "F_BUTTON_GREEN",
            pending ? LanguageText.pick("CANCELAR PEDIDO", "CANCEL REQUEST") : LanguageText.pick("PEDIR PARA ENTRAR", "ASK TO JOIN"),
            325, panel.data.height - 44, 210, 44, () -> sendClanAction(pending ? 1 : 0, clanId, 0));
      }
   }

}
