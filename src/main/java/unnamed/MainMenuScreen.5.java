/*
 * Builds two tabs of the main menu out of named layout elements: the home tab with the player
 * profile, last match, weapon loadout and side buttons, and the daily quest tab. Player figures
 * come from PlayerState. Quest, spin and pass state come from App.account, and a request is sent
 * whenever that state is still null. The side buttons are created once by createStateButton and
 * then filled in by their refresh methods. The quest tab reads the same QuestState as
 * refreshQuestBadge, which also records the account's questsVersion. Every widget hangs under
 * root2, so each build adds a fresh tree beneath it.
 */
package unnamed;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.GameClient;
import com.bravobex.game.net.LanDiscovery;
import java.util.Arrays;

public class MainMenuScreen extends MenuScreen2 {

     /**
      * showTab takes these values; the quest side button passes QUESTS to open the tab built by
      * buildQuestTab.
      */
     private enum MenuTab {HOME, INVENTORY, SHOP, MULTIPLAYER, RANKING, QUESTS, CLAN, PASS}
     private final Widget root2;
     private float menuTime;
     /**
      * The volatile room and connection fields make a write on one thread visible to another
      * thread that reads them.
      */
     private volatile Array<LanDiscovery.Room> lanRooms;
     /**
      * Starts as an empty array, not null, so code that reads it before any room list arrives sees
      * zero rooms.
      */
     private volatile AccountNetwork.RoomEntry[] onlineRooms = new AccountNetwork.RoomEntry[0];
     private volatile boolean roomsLoaded;
     private float roomsRefreshTimer;
     private Widget roomListPanel;
     private GameClient gameClient;
     private volatile String connectionStatus;
     private volatile boolean connecting;
     private boolean roomsDirty;
     private float connectTimer;
     private boolean joinPending;
     private Widget roomDetailPanel;
     private MenuEntry selectedEntry;
     private Widget giftButton;
     /**
      * Starts at -1, which is not a valid array index.
      */
     private int selectedRoomIndex = -1;
     private boolean roomListDirty;
     private Widget roomScroll;
     private Widget joinButton;
     private float scrollY;
     private String roomFilter = "";
     private boolean filterActive;
     private static final float LARGE_ICON_SIZE = 46.0F;
     private Widget questButton;
     private Widget questTimerLabel;
     private GridLayout detailGroup;

     private static final class FloatingLabel {
          Widget widget;
          float x;
          float y;
          float lifetime = 1.5F;
     }
     private Widget spinButton;
     private Widget friendsButton;
     private Widget clanButton;

     private static final class LoginData {
          String itemId = "Consumer01";
          String title;
          String icon;
          String subtitle = "";
          WeaponDef item;
          boolean owned;
          String detail;
     }

     private enum InventoryCategory {
          INVENTORY,
          WEAPON,
          SKINS,
          CHARACTER,
          CONSUMER,
          VIP,
          BOXES,
          MARKET
     }

     private static final class ShopEntry {
          String id;
          String title;
          String description;
          String icon;
          WeaponDef item;
     }
     static final String colorPurple = "7b3fc4";
     static final String colorLilac = "c58bff";
     private WeaponDef selectedWeapon;
     static final String[] ICON_NAMES;
     static final String[] RANK_NAMES;
     static final String colorGold = "d4a017";

     /**
      * The content and profile widgets are created first, and every later block attaches to them
      * or to root2.
      */
     private void buildMainMenu() {
          Widget content = addWidget("MainMenu/Content", root2);
          Widget profile = addWidget("MainMenu/Profile", content);
          // The level is derived from the stored experience on every build, so it is never cached
          // on the screen.
          int level = LevelTable.levelForExp(PlayerState.exp);
          addAvatar(FontCache, profile.findChild("Avatar"), level, 50.0F);
          boolean vip = PlayerState.hasVip();
          // The VIP badge is shown only for VIP players, and its icon depends on the current VIP
          // level.
          profile.findChild("VIP").visible = vip;
          if (vip) {
               profile.findChild("VIP").iconRegion = PlayerState.vipBadge(PlayerState.vipLevel());
          }
          Widget nameLabel = profile.findChild("PlayerName");
          // The layout's own name label is hidden, and buildNameLabel supplies a clickable
          // replacement that opens onPlayerNameClicked.
          nameLabel.visible = false;
          Widget nameButton = buildNameLabel(profile, nameLabel);
          // The level text goes into LevelVIP for VIP players and into Level otherwise, and the
          // next line blanks the other one, so exactly one level label shows text.
          profile.setChildText(vip ? "LevelVIP" : "Level", Texts.format("TXT_LEVEL", level));
          profile.setChildText(vip ? "Level" : "LevelVIP", "");
          addLevelBar(profile, level);
          setAction(nameButton, this::onPlayerNameClicked);
          if (vip) {
               // The VIP level is captured when the menu is built, but the tooltip text is
               // assembled at click time, so the remaining time is current. Bonuses are fractions
               // scaled to percent, so 0.15 shows as 15.
               int vipLevel = PlayerState.vipLevel();
               setAction(profile.findChild("VIP"),
                       () -> showTooltip(PlayerState.vipName(vipLevel) + "  -  "
                       + Texts.format("TXT_REMAIN", PlayerState.formatDuration(PlayerState.secondsUntil(PlayerState.vipExpiry(vipLevel)))) + "\n"
                       + Texts.format("TXT_VIP_BONUS_2", Math.round(PlayerState.vipSecondBonus() * 100.0F)) + "\n"
                       + Texts.format("TXT_VIP_BONUS_1", Math.round(PlayerState.vipFirstBonus() * 100.0F)) + "\n"
                       + LanguageText.pick("Giros VIP na roleta: ", "VIP wheel spins: ") + PlayerState.vipDailySpins[vipLevel]
                       + LanguageText.pick("/dia", "/day")));
          }
          // These are the vertical offsets of the five stat rows, matched by index to statTitles.
          // The rows are 29 apart, except for a 35 gap before the ranking row (58 to 93).
          float[] rowOffsets = {0.0F, 29.0F, 58.0F, 93.0F, 122.0F};
          // One layout element sized 215 by 27 is shared by all five stat rows.
          LayoutElement statLayout = FontCache.uiLayout.getElement("MainMenu/ProfileData").withSize(215.0F, 27.0F);
          String[] statTitles = {Texts.translate("TXT_MATCH"), Texts.translate("TXT_KILLDEATH"),
                  LanguageText.pick("Ganhou/Perdeu/Saiu", "Won/Lost/Left"),
                  LanguageText.pick("Classifica\u00e7\u00e3o", "Ranking"), Texts.translate("TXT_MVP")};
          for (int i = 0; i < statTitles.length; i++) {
               Widget stat = profile.addChild(new Widget(statLayout));
               stat.offsetY = rowOffsets[i];
               stat.setChildText("Title", statTitles[i]);
               stat.findChild("Title").fontScale = 0.72F;
               // Row 1 shows kills/deaths and row 2 shows wins/losses/quits, with the good value
               // in green and the bad ones in red. The other rows show a single white value.
               if (i == 1) {
                    addScaledTextRow(stat, new String[] {String.valueOf(PlayerState.kills), "/", String.valueOf(PlayerState.deaths)},
                            new String[] {"41ec1a", "ffffff", "ed1a4c"}, 0.8F);
               } else if (i == 2) {
                    addScaledTextRow(stat, new String[] {String.valueOf(PlayerState.wins), "/", String.valueOf(PlayerState.losses), "/",
                            String.valueOf(PlayerState.quits)},
                            new String[] {"41ec1a", "ffffff", "ed1a4c", "ffffff", "ed1a4c"}, 0.8F);
               } else {
                    // Index 0 is matches, 3 is ranking and 4 is MVP count. A rank position of 0 or
                    // below shows "-" instead of a number.
                    addScaledTextRow(stat, new String[] {i == 0 ? String.valueOf(PlayerState.matches)
                            : i == 3 ? PlayerState.rankPosition > 0 ? String.valueOf(PlayerState.rankPosition) : "-"
                            : String.valueOf(PlayerState.mvpCount)},
                            new String[] {"ffffff"}, 0.8F);
               }
          }
          // This button has the same size and offset (153) as seasonsButton below, so the two
          // overlap. It is hidden here, which leaves the seasons button in view. Its text is 191
          // wide, which is 215 minus 12 of padding on each side.
          buyPassButton = profile.addChild(new Widget(makeDescriptor("BuyPass",
                  new String[] {"type", "Rect", "color", "ffc83d", "opacity", "100", "width", String.valueOf(215.0F),
                  "height", "21", "alignX", "Right", "alignY", "Top", "paddingX", "0", "paddingY", "60", "opacityHover",
                  "80"})));
          buyPassButton.offsetY = 153.0F;
          Widget buyPassText = buyPassButton.addChild(new Widget(makeDescriptor("Text",
                  new String[] {"type", "Text", "font", "ArialBold", "color", "2a1800", "width", String.valueOf(191.0F),
                  "paddingX", "12", "height", "21", "textAlignX", "Center", "textAlignY", "Middle"})));
          buyPassText.fontScale = 0.72F;
          buyPassText.forceWrap = true;
          setAction(buyPassButton, this::openPassPurchase);
          buyPassButton.visible = false;
          // The seasons button opens the current player's own seasons.
          seasonsButton = profile.addChild(new Widget(makeDescriptor("Seasons",
                  new String[] {"type", "Rect", "color", "000000", "opacity", "70", "width", String.valueOf(215.0F),
                  "height", "21", "alignX", "Right", "alignY", "Top", "paddingX", "0", "paddingY", "60", "opacityHover",
                  "90"})));
          seasonsButton.offsetY = 153.0F;
          Widget seasonsText = seasonsButton.addChild(new Widget(makeDescriptor("Text",
                  new String[] {"type", "Text", "font", "ArialBold", "color", "ffc83d", "width", String.valueOf(191.0F),
                  "paddingX", "12", "height", "21", "textAlignX", "Center", "textAlignY", "Middle"})));
          seasonsText.fontScale = 0.72F;
          seasonsText.forceWrap = true;
          seasonsText.text = LanguageText.pick("MINHAS TEMPORADAS  >", "MY SEASONS  >");
          setAction(seasonsButton, () -> showSeasons(PlayerState.playerName));
          setAction(profile.findChild("Avatar"), () -> showProfile(PlayerState.playerName, null));
          // Clicking the whole history block opens the history view. The chained addChild returns
          // the inner text widget, so moreText is the label inside the dark background strip.
          Widget history = setAction(addWidget("MainMenu/History", content), this::openHistory);
          Widget moreText = history.addChild(new Widget(makeDescriptor("MoreBG",
                  new String[] {"type", "Rect", "color", "000000", "opacity", "65", "width", "96", "height", "22",
                  "alignX", "Right", "paddingY", "27"})))
                  .addChild(new Widget(makeDescriptor("More",
                  new String[] {"type", "Text", "font", "Arial", "color", "ffffff", "width", "92", "height", "22",
                  "textAlignX", "Center", "textAlignY", "Middle"})));
          moreText.fontScale = 0.8F;
          moreText.text = LanguageText.pick("HIST\u00d3RICO >", "HISTORY >");
          // The last match is looked up only when an id is stored, and fromId may still yield
          // null. Both cases fall through to the "No matches yet" title.
          MatchRecord lastMatch = PlayerState.lastMatchId.isEmpty() ? null : MatchRecord.fromId(PlayerState.lastMatchId);
          if (lastMatch != null) {
               history.findChild("IMG").texture = getRegion("Map", lastMatch.mapFrame);
          }
          Widget historyText = addWidget("MainMenu/HistoryText", history);
          historyText.setChildText("Title", lastMatch == null ? LanguageText.pick("Nenhuma partida ainda", "No matches yet")
                  : Texts.translate(lastMatch.nameKey));
          historyText.findChild("Title").forceWrap = true;
          if (lastMatch != null) {
               String[] resultNames = {LanguageText.pick("EMPATE", "DRAW"), LanguageText.pick("GANHOU", "WON"),
                       LanguageText.pick("PERDEU", "LOST"), LanguageText.pick("SAIU", "LEFT")};
               // The stored result is clamped into 0..3 so it always indexes resultNames; for
               // example, 5 becomes 3 (LEFT). Result 1 is green, 0 is white and every other result
               // is red.
               int result = MathUtils.clamp(PlayerState.lastMatchResult, 0, 3);
               Widget resultRow = addWidget("MainMenu/HistoryDetail", history);
               // The result, kill/death and streak rows sit 29 apart, at 147, 176 and 205.
               resultRow.offsetY = 147.0F;
               resultRow.setChildText("Title", Texts.translate("TXT_RESULT"));
               addTextRow(resultRow, new String[] {resultNames[result]},
                       new String[] {result == 1 ? "41ec1a" : result == 0 ? "ffffff" : "ed1a4c"});
               Widget killDeathRow = addWidget("MainMenu/HistoryDetail", history);
               killDeathRow.offsetY = 176.0F;
               killDeathRow.setChildText("Title", Texts.translate("TXT_KILLDEATH"));
               addTextRow(killDeathRow, new String[] {String.valueOf(PlayerState.lastMatchKills), "/", String.valueOf(PlayerState.lastMatchDeaths)},
                       new String[] {"41ec1a", "ffffff", "ed1a4c"});
               Widget streakRow = addWidget("MainMenu/HistoryDetail", history);
               streakRow.offsetY = 205.0F;
               streakRow.setChildText("Title", Texts.translate("TXT_KILLSTREAK"));
               addTextRow(streakRow, new String[] {"x" + PlayerState.lastMatchKillStreak}, new String[] {"ed1a4c"});
          }
          String[] slotPaths = {"MainMenu/WeaponSlot1", "MainMenu/WeaponSlot2", "MainMenu/WeaponSlot3", "MainMenu/WeaponSlot4"};
          String[] placeholderFrames = {"F_GUN_RIFFLE", "F_GUN_PISTOL", "F_MELEE", "F_GRENADE"};
          // One slot per weapon of the active loadout; empty slots show a faded placeholder icon.
          for (int slot = 0; slot < 4; slot++) {
               // A final copy of the loop counter lets each slot's click lambda keep its own
               // index.
               final int slotIndex = slot;
               Widget slotWidget = setAction(addWidget(slotPaths[slot], content), () -> openLoadoutSlot(slotIndex));
               // The weapon name comes from the active loadout. An unknown or empty name gives a
               // null weapon, which is shown as TXT_NOEQUIP.
               WeaponDef weapon = WeaponDef.findByName(PlayerState.loadouts[PlayerState.activeLoadout][slot]);
               Widget gun = slotWidget.findChild("Gun");
               if (gun != null) {
                    // The layout's Gun label is swapped for a copy with a narrower width so long
                    // names wrap. With a 300-wide slot, slot 0 gets 300 - 30 - 80 = 190, leaving
                    // room for its level text, and the other slots get 270.
                    slotWidget.children.removeValue(gun, true);
                    Widget gunLabel = slotWidget.addChild(new Widget(gun.data.withWidth(
                            slotWidget.data.width - 30.0F - (slot == 0 ? 80.0F : 0.0F))));
                    gunLabel.forceWrap = true;
                    gunLabel.text = weapon == null ? Texts.translate("TXT_NOEQUIP") : weapon.name;
               }
               if (slotWidget.findChild("LV") != null) {
                    // Only slot 0 with an equipped weapon shows an upgrade level, because slot
                    // never goes below 0 here.
                    slotWidget.setChildText("LV", weapon != null && slot <= 0 ? formatLevel(weapon.upgradeLevel) : "");
               }
               if (slotWidget.findChild("Damages") != null) {
                    slotWidget.findChild("Damages").visible = false;
               }
               // Icons go into the slot's IMG child when the layout has one, and into the slot
               // itself otherwise.
               Widget iconParent = slotWidget.findChild("IMG") != null ? slotWidget.findChild("IMG") : slotWidget;
               // A placeholder is drawn when there is no weapon or addItemIcon returns null. It is
               // faded to 0.3 only in the no-weapon case, so a weapon without an icon shows a
               // full-opacity placeholder.
               if (weapon == null || addItemIcon(iconParent, weapon, slotWidget.data.width - 30.0F, 38.0F) == null) {
                    Widget placeholder = addSprite(iconParent, "MenuUI", placeholderFrames[slot], slotWidget.data.width - 60.0F, 30.0F);
                    if (placeholder != null && weapon == null) {
                         placeholder.alpha = 0.3F;
                    }
               }
          }
          addWidget("MainMenu/WeaponSlotSplit", content);
          Widget firstBag = setAction(addWidget("MainMenu/WeaponBag1", content), () -> selectLoadout(0));
          // The second bag selects loadout 1 only after it is unlocked. Before that it offers the
          // unlock and shows "+" instead of "2".
          Widget secondBag = setAction(addWidget("MainMenu/WeaponBag2", content), () -> {
               if (PlayerState.secondLoadoutUnlocked) {
                    selectLoadout(1);
               } else {
                    offerSecondLoadout();
               }
          });
          secondBag.setChildText("Text", PlayerState.secondLoadoutUnlocked ? "2" : "+");
          (PlayerState.activeLoadout == 0 ? secondBag : firstBag).findChild("BG1").alpha = 0.25F;
          Widget stateContent = addWidget("MainMenu/StateContent", root2);
          // The side buttons are stacked 46 apart, at offsets 60, 14, -32, -78, -124 and -170.
          // Each one is refreshed right after it is created, and the spin, quest and pass buttons
          // also request their state when none has arrived yet.
          giftButton = createStateButton(stateContent, this::openGiftBox, 60.0F, "Consumer01", "F_CHRISTMAS_BOX", 46.0F);
          refreshGiftButton();
          friendsButton = createStateButton(stateContent, this::openFriends, 14.0F, "MenuUI", "F_FRIENDS", 40.0F);
          refreshFriendsButton();
          spinButton = createStateButton(stateContent, this::openSpinWheel, -32.0F, "MenuUI", "F_SPIN_ICON", 40.0F);
          refreshSpinButton();
          if (getSpinState() == null) {
               requestSpinState();
          }
          questButton = createStateButton(stateContent, () -> showTab(MenuTab.QUESTS), -78.0F, "MenuUI", "F_QUEST_ICON", 40.0F);
          refreshQuestBadge();
          if (getQuestState() == null) {
               requestQuests();
          }
          clanButton = createStateButton(stateContent, this::openClan, -124.0F, "Dialog", "F_CLAN", 46.0F);
          refreshClanButton();
          passButton = createStateButton(stateContent, this::openPass, -170.0F, "MenuUI", "F_STAR", 40.0F);
          // The pass button's label gets its own colour before refreshPassButton runs.
          passButton.findChild("Text").color = passTextColor;
          refreshPassButton();
          if (getPassState() == null) {
               requestPassState();
          }
     }

     /** Side button with a wide background and its own icon sprite, placed at the given vertical offset. */
     private Widget createStateButton(Widget parent, Runnable runnable, float offsetY, String sprite, String frame, float iconSize) {
          // Every side button reuses the quest button layout, moved 30 to the left.
          Widget button = setAction(addWidget("MainMenu/QuestButton", parent), runnable);
          button.offsetY = offsetY;
          button.offsetX = -30.0F;
          // The template's own icon and background are hidden and replaced by the wide sprite and
          // the icon added below.
          button.findChild("Icon").visible = false;
          button.findChild("BG").visible = false;
          Widget wideBackground = button.addChild(new Widget(makeDescriptor("WideBG",
                  new String[] {"type", "Sprite", "sprite", "MenuUI", "frame", "F_BUTTON_GIFTCODE", "width", "165",
                  "height", "30", "paddingX", "20", "paddingY", "15", "opacityHover", "80", "stretch", "true"})));
          // Moving the wide background to index 0 puts it ahead of the text and notification in
          // the child list.
          button.children.removeValue(wideBackground, true);
          button.children.insert(0, wideBackground);
          // The notification marker is shifted 30 to the right to sit on the wider button.
          button.findChild("Notification").offsetX = 30.0F;
          // The icon sits in a 50 by 50 holder and is sized by iconSize, so a 46 icon fills more
          // of the holder than a 40 one.
          addSprite(button.addChild(new Widget(makeDescriptor("StateIcon", new String[] {"width", "50", "height", "50"}))),
                  sprite, frame, iconSize, iconSize);
          return button;
     }

     /**
      * Starts at -1 and is overwritten by refreshQuestBadge with the account's questsVersion, or
      * with 0 when there is no account.
      */
     private int lastQuestsVersion = -1;
     /**
      * Set from the server's secondsToChange each time the quest tab is built.
      */
     private float questResetTimer;
     private boolean questsDirty;
     private static final Color[] infoPalette;
     private static final float PANEL_WIDTH2 = 100.0F;
     private static final float killsLimit = 282.0F;
     private static final float winsMidLimit = 128.0F;
     private static final float panelWidth = 578.0F;
     private static final float panelHeight = 272.0F;
     private static final Color passTextColor;
     private static final Color passFreeColor;
     private static final Color passPremiumColor;
     private static final Color passLockedColor;
     private Widget passButton;
     private Widget buyPassButton;
     private Widget seasonsButton;
     private Widget passPanel;
     private Widget passHeader;
     private Widget passLevelLabel;
     private Widget passXpBar;
     private Widget passTrack;
     private Widget passFreeRow;
     private Widget passPremiumRow;
     private Widget passClaimButton;
     private Widget passTimerLabel;
     private Widget passScroll;
     private Widget passBuyPanel;
     private Widget passInfoLabel;
     private static final float LIST_WIDTH = 330.0F;
     private static final float ROW_HEIGHT = 45.0F;
     private static final float MOVE_SPEED = 1.5F;
     private static final String blankText = "          ";
     private static final GlyphLayout layoutCache;
     private static final float POPUP_WIDTH = 344.0F;
     private static final float POPUP_HEIGHT = 296.0F;

     /**
      * Returns null both when there is no account and when no quest state has been received.
      */
     private AccountNetwork.QuestState getQuestState() {
          return App.account == null ? null : App.account.quests;
     }

     /**
      * Nothing is sent when logged out, so callers that request quests must also cope with the
      * state staying null.
      */
     private void requestQuests() {
          if (App.account != null && App.account.loggedIn()) {
               App.account.send(new AccountNetwork.GetQuests());
          }
     }

     /**
      * The version is recorded before the null-button check, so it stays current even when the
      * badge cannot be drawn.
      */
     private void refreshQuestBadge() {
          lastQuestsVersion = App.account == null ? 0 : App.account.questsVersion;
          if (questButton == null) {
               return;
          }
          // A quest counts as claimable when it is unclaimed and its progress has reached its
          // target. For example, progress 5 of target 5 counts, and two such quests give the label
          // "(2)" and a visible notification. The claimed, progress and targets arrays are indexed
          // in step with types.
          int count = 0;
          AccountNetwork.QuestState state = getQuestState();
          if (state != null && state.types != null) {
               for (int i = 0; i < state.types.length; i++) {
                    if (!state.claimed[i] && state.progress[i] >= state.targets[i]) {
                         count++;
                    }
               }
          }
          questButton.setChildText("Text", Texts.translate("TXT_QUEST") + (count > 0 ? " (" + count + ")" : ""));
          questButton.findChild("Notification").visible = count > 0;
     }

     /**
      * Maps a quest type to a pair of text keys: a title and a description that takes the target
      * count. An unknown type is returned as its own title key, with an empty description.
      */
     private static String[] achievementStrings(String type) {
          switch (type) {
               case "KillEnemy":
                    return new String[] {"TXT_ACHIEVEMENT_KILLER", "TXT_ACHIEVEMENT_KILL_ENEMIES"};
               case "KillEnemyByRiffle":
                    return new String[] {"TXT_ACHIEVEMENT_RIFFLE", "TXT_ACHIEVEMENT_KILL_ENEMIES_BY_RIFFLE"};
               case "KillEnemyBySMG":
                    return new String[] {"TXT_ACHIEVEMENT_SMG", "TXT_ACHIEVEMENT_KILL_ENEMIES_BY_SMG"};
               case "KillEnemyByShotgun":
                    return new String[] {"TXT_ACHIEVEMENT_SHOTGUN", "TXT_ACHIEVEMENT_KILL_ENEMIES_BY_SHOTGUN"};
               case "KillEnemyBySniper":
                    return new String[] {"TXT_ACHIEVEMENT_SNIPER", "TXT_ACHIEVEMENT_KILL_ENEMIES_BY_SNIPER"};
               case "KillEnemyByMG":
                    return new String[] {"TXT_ACHIEVEMENT_MG", "TXT_ACHIEVEMENT_KILL_ENEMIES_BY_MG"};
               case "KillEnemyByHandgun":
                    return new String[] {"TXT_ACHIEVEMENT_HANDGUN", "TXT_ACHIEVEMENT_KILL_ENEMIES_BY_HANDGUN"};
               case "KillEnemyByMelee":
                    return new String[] {"TXT_ACHIEVEMENT_ASSASSIN", "TXT_ACHIEVEMENT_KILL_ENEMIES_BY_MELEE_WEAPON"};
               case "KillEnemyByGrenade":
                    return new String[] {"TXT_ACHIEVEMENT_TERRORIST", "TXT_ACHIEVEMENT_KILL_ENEMIES_BY_GRENADE"};
               case "HeadShotEnemy":
                    return new String[] {"TXT_ACHIEVEMENT_HEADSHOT", "TXT_ACHIEVEMENT_HEADSHOT_ENEMIES"};
               case "Rampage":
                    return new String[] {"TXT_ACHIEVEMENT_GET_RAMPAGE", "TXT_ACHIEVEMENT_GET_KILLSTREAK_RAMPAGE"};
               case "WinPvP":
                    return new String[] {"TXT_ACHIEVEMENT_WIN_PVP", "TXT_ACHIEVEMENT_WIN_PVP_INFO"};
               case "MVP":
                    return new String[] {"TXT_ACHIEVEMENT_MVP", "TXT_ACHIEVEMENT_MVP_INFO"};
               case "CompleteFreeMatch":
                    return new String[] {"TXT_ACHIEVEMENT_PLAY_FREE_MATCH", "TXT_ACHIEVEMENT_PLAY_FREE_MATCH_INFO"};
               case "CompleteTeamMatch":
                    return new String[] {"TXT_ACHIEVEMENT_PLAY_TEAMDM_MATCH", "TXT_ACHIEVEMENT_PLAY_TEAMDM_MATCH_INFO"};
               case "CompleteBombMatch":
                    return new String[] {"TXT_ACHIEVEMENT_PLAY_BOMB_MATCH", "TXT_ACHIEVEMENT_PLAY_BOMB_MATCH_INFO"};
               case "KillBot":
                    return new String[] {"TXT_ACHIEVEMENT_KILL_BOT", "TXT_ACHIEVEMENT_KILL_BOT_INFO"};
               case "PurchaseWeapon":
                    return new String[] {"TXT_ACHIEVEMENT_PURCHASE_WEAPON", "TXT_ACHIEVEMENT_PURCHASE_WEAPON_INFO"};
               case "PurchaseConsumer":
                    return new String[] {"TXT_ACHIEVEMENT_PURCHASE_CONSUMER", "TXT_ACHIEVEMENT_PURCHASE_CONSUMER_INFO"};
               case "UpgradeWeapon":
                    return new String[] {"TXT_ACHIEVEMENT_UPGRADE_WEAPON", "TXT_ACHIEVEMENT_UPGRADE_WEAPON_INFO"};
               default:
                    return new String[] {type, ""};
          }
     }

     private void buildQuestTab() {
          Widget titleBar = addWidget("Quest/TitleBar", root2);
          String title = Texts.translate("TXT_DAILYQUEST");
          // The caption is at least 160 wide, and wider when the title needs it. A title measuring
          // 150 in the Roboto font gives 190.
          float max = Math.max(160f, new GlyphLayout(FontCache.getFont("Roboto"), title).width + 40f);
          Widget caption = titleBar.addChild(new Widget(FontCache.uiLayout.getElement("Quest/CaptionQuest")
                  .withWidth(max)));
          caption.findChild("Notification").visible = false;
          caption.setChildText("Text", title);
          caption.findChild("BG").visible = false;
          // The wide background matches the caption width and is moved to index 0, ahead of the
          // caption's text.
          Widget captionWide = caption.addChild(new Widget(makeDescriptor("WideBG",
                  new String[] {"type", "Sprite", "sprite", "Dialog", "frame", "F_QUESTBUTTON_ACTIVE",
                  "width", String.valueOf(max), "height", "50", "stretch", "true"})));
          caption.children.removeValue(captionWide, true);
          caption.children.insert(0, captionWide);
          addWidget("Quest/TabLine", titleBar);
          Widget action = addWidget("Quest/Action", titleBar);
          action.setChildText("Action", LanguageText.pick("RENOVA EM", "RESETS IN"));
          questTimerLabel = action.findChild("TimeOut");
          Widget content = addWidget("Quest/Content", root2);
          AccountNetwork.QuestState state = getQuestState();
          boolean loggedIn = App.account != null && App.account.loggedIn();
          // With no state yet, the tab asks for quests and shows either a loading or a
          // no-connection message, depending on login. It then returns before any row or timer
          // value is set.
          if (state == null) {
               requestQuests();
               showEmptyMessage(content, loggedIn ? LanguageText.pick("Carregando...", "Loading...")
                       : LanguageText.pick("Sem conex\u00e3o com o servidor.", "No connection to the server."));
               questTimerLabel.text = "";
               return;
          }
          // The countdown is seeded from the server value before updateTimer is called.
          questResetTimer = state.secondsToChange;
          updateTimer();
          if (state.types == null || state.types.length == 0) {
               showEmptyMessage(content, LanguageText.pick("Nenhuma miss\u00e3o hoje.", "No quests today."));
               return;
          }
          detailGroup = new GridLayout(content, 0f);
          // A boxed Integer index array is needed because Arrays.sort with a comparator works only
          // on objects. That sort is stable, so quests with equal questStatus keep their server
          // order.
          Integer[] order = new Integer[state.types.length];
          for (int i2 = 0; i2 < order.length; i2++) {
               order[i2] = i2;
          }
          Arrays.sort(order, (integer, integer1) -> Integer.compare(questStatus(state, integer), questStatus(state, integer1)));
          for (int i2 = 0; i2 < order.length; i2++) {
               int intValue = order[i2];
               // The state fields are read through the sorted index, while the row's position uses
               // the loop counter, so rows appear in status order.
               boolean done = state.progress[intValue] >= state.targets[intValue];
               boolean claimed = state.claimed[intValue];
               Widget row = new Widget(FontCache.uiLayout.getElement("Quest/ContentItem"));
               content.addChild(row);
               // Rows are spaced 92 apart, so the third row sits at y = 184.
               detailGroup.addChild(row, 0f, i2 * 92f, 90f);
               String[] achievement = achievementStrings(state.types[intValue]);
               row.setChildText("Title", Texts.translate(achievement[0]));
               // The description key is formatted with the quest's target count.
               row.setChildText("Info", Texts.format(achievement[1], state.targets[intValue]));
               row.findChild("Info").palette = infoPalette;
               Widget complete = addWidget("Quest/Complete", row);
               complete.setChildText("Info", Texts.translate(done ? "TXT_COMPLETE" : "TXT_DOING"));
               // The <1> and <0> tags pick entries of the palette set on the next line. The
               // progress number is drawn green when done and orange otherwise, and the "/target"
               // part is drawn white.
               complete.setChildText("Value", "<1>" + state.progress[intValue] + "<0>/" + state.targets[intValue]);
               complete.findChild("Value").palette = new Color[] {Color.WHITE, Color.valueOf(done ? "41ec1a" : "ff9000")};
               complete.findChild("Value").color = Color.WHITE;
               // XP is read only when the xp array exists and covers this index; otherwise it
               // counts as 0 and no XP row is added.
               int xp = state.xp != null && intValue < state.xp.length ? state.xp[intValue] : 0;
               if (xp > 0) {
                    addXpRow(row, xp, claimed);
               }
               // A quest that is done but unclaimed gets a claim button bound to its type, and its
               // row background turns dark green.
               if (done && !claimed) {
                    String type = state.types[intValue];
                    Widget claim = setAction(addWidget("Quest/RewardButtonFinished", row), () -> claimQuest(type));
                    claim.setChildText("Info", Texts.translate("TXT_CLAIM"));
                    claim.setChildText("Value", formatCoins(state.coins[intValue]));
                    claim.findChild("CashIcon").visible = false;
                    row.findChild("BG").color = Color.valueOf("1d3d12");
               } else {
                    Widget reward = addWidget("Quest/RewardButton", row);
                    reward.setChildText("Info", Texts.translate(claimed ? "TXT_CLAIMED" : "TXT_REWARD"));
                    reward.setChildText("Value", formatCoins(state.coins[intValue]));
                    reward.findChild("CashIcon").visible = false;
                    // Claimed quests are drawn at half opacity, with the reward label in green.
                    if (claimed) {
                         row.alpha = 0.5f;
                         reward.findChild("Info").color = Color.valueOf("41ec1a");
                    }
               }
          }
          // Positions are applied once, after all rows have been added to the grid.
          detailGroup.applyPosition();
     }

}
