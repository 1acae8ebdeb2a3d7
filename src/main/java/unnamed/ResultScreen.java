/*
 * Shows the end-of-match result panel. The constructor fixes the starting XP, applies the round's
 * XP and coins to the local profile once when the account client is not logged in, and builds
 * every widget. preUpdate then reveals one streak category at a time: it adds that category's
 * coins to the label and moves the XP bar toward the new total, and it also polls for a late match
 * box and drains the session's message queue. The first Continue shows a level-up panel if levels
 * were gained, and the next one leaves for loading or the room lobby.
 */
package unnamed;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.IntMap;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.GameClient;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;

import java.util.Iterator;

public class ResultScreen extends MenuScreen2 {
   /**
    * Seconds between streak categories.
    */
   private static final float STREAK_INTERVAL = 1.0F;
   /**
    * Length of each XP-bar lerp.
    */
   private static final float EXP_ANIM_SECONDS = 0.8F;
   private final Session session;
   private final RoundStats stats;
   private float elapsed;
   private final Widget stateUi;
   private final Widget info;
   private final Widget exp;
   private final Widget reward;
   private final Widget kills;
   private final Widget score;
   private final Widget scoreX;
   private Widget levelBar;
   private final Widget[] killIcons = new Widget[9];
   /**
    * Rank icons cached by level for the "from" and "to" slots. A stored null records that the icon
    * could not be created, so it is not retried.
    */
   private final IntMap<Widget> curRank = new IntMap();
   private final IntMap<Widget> nextRank = new IntMap();
   /**
    * XP before this round's gains. It is the fixed base for the level-up test in onContinue and
    * showLevelUp.
    */
   private final int startExp;
   private final int startLevel;
   /**
    * XP value currently drawn. Each streak lerps it from gainFrom to animTo, with gainSec counting
    * the seconds since that streak began.
    */
   private float dispExp;
   private float gainFrom;
   private float gainSec;
   private int animTo;
   /**
    * -1 makes the first updateExpBar fill the labels and keeps it from playing the level-up sound.
    */
   private int shownLevel = -1;
   /**
    * Last streak index shown. It starts at -1 so advanceStreak's pre-increment begins at 0.
    */
   private int streakIndex = -1;
   private int coinsGained;
   /**
    * Delay before the first category appears. It is shorter than the 1 s used between later ones.
    */
   private float streakTimer = 0.6F;
   /**
    * Set when the level-up panel opens. It freezes the streak and XP animation and makes the next
    * Continue leave.
    */
   private boolean levelUpShown;
   private boolean boxGot;
   private static final float BOX_OFFSET_X = 0.0F;
   private static final float BOX_OFFSET_Y = 184.0F;

   public ResultScreen(MainGame game, Session session) {
      super(game);
      this.session = session;
      this.stats = session.rewards;
      this.addTopAndBottomBars();
      Network.MatchEnd result = session.result;
      int winner = result == null ? 0 : result.winner;
      boolean won = MatchReport.didPlayerWin(session, winner);
      boolean online = game.accountClient != null && game.accountClient.loggedIn();
      // Online, the session's start XP is used. Offline, if the rewards were already applied, they
      // are subtracted again: xp 1000 with totalXp 150 gives 850. Otherwise the current xp is
      // already the starting value.
      this.startExp = online ? session.startXp : (this.stats.hasResult ? GameState.xp - this.stats.totalXp() : GameState.xp);
      this.startLevel = ExperienceConfig.getLevelForXp(this.startExp);
      // hasResult is set just below, so a rebuilt screen never adds the same rewards twice.
      if (!this.stats.hasResult && !MainGame.isBusy()) {
         int newLevel = ExperienceConfig.getLevelForXp(this.startExp + this.stats.totalXp());
         if (!online) {
            GameState.xp += this.stats.totalXp();
            GameState.coins += this.stats.totalCoins();

            // Adds each gained level's coin bonus. Going from 4 to 6 adds the bonuses for levels 5
            // and 6.
            for(int level = this.startLevel + 1; level <= newLevel; ++level) {
               GameState.coins += ExperienceConfig.getCoinBonusForLevel(level);
            }

            GameState.save();
         }

         // The new level is sent whether or not the player is online.
         if (newLevel != this.startLevel) {
            Network.SetLevel setLevel = new Network.SetLevel();
            setLevel.level = newLevel;
            session.send(setLevel);
         }
      }

      this.stats.hasResult = true;
      // Both start at the base, so the bar stays put until the first streak raises animTo.
      this.dispExp = this.animTo = this.startExp;
      this.setupTopBar(this.addToRoot("BaseMenu/TopBarButton")).setChildText("Text", Texts.translate("TXT_RESULT").toUpperCase());
      this.root.addChild(new Widget(this.renderer.uiLayout.getElement("BaseMenu/Notifications").withWidth(this.renderer.worldWidth - 140.0F))).setChildText("Text", Texts.translate(LevelInfo.getLevel(session.lobby.map).name) + "  -  " + Texts.translate(LevelInfo.modeLabel(session.lobby.mode)));
      this.stateUi = this.addWidget("BaseMenu/StateUI", this.addToRoot("BaseMenu/StateCanvas"));
      Widget container = this.addWidget("FinishedMatch/Container", this.stateUi);
      Widget title = this.addWidget("FinishedMatch/Title", container);
      // Winner values 0 and 3 select the abandon icon. If the sprite cannot be added, a coloured
      // translated win/lose text is drawn instead.
      if (this.addIcon(title, "MenuUI", winner != 0 && winner != 3 ? (won ? "F_WIN" : "F_LOSE") : "F_ABANDON", 200.0F, 70.0F) == null) {
         title.addChild(new Widget(makeDescriptor("Text", new String[]{"type", "Text", "font", "Roboto", "width", "-1", "height", "-1", "textAlignX", "Center", "textAlignY", "Middle", "color", won ? "ff6600" : "ed1a4c"}))).text = Texts.translate(won ? "TXT_WIN" : "TXT_LOSE");
      }

      this.addWidget("FinishedMatch/Line", container);
      this.info = this.addWidget("FinishedMatch/Info", container);
      this.exp = this.addWidget("FinishedMatch/Exp", this.info);
      this.levelBar = this.addWidget("FinishedMatch/LevelBar", this.info);
      this.reward = this.addWidget("FinishedMatch/RewardMoney", this.info);
      boolean vip = GameState.hasVip();
      CharacterDef character = CharacterDef.getByIdOrDefault(GameState.character);
      // The character bonus needs an owned character with a non-zero XP or coin bonus and a
      // logged-in account client.
      boolean characterBonus = character != null && GameState.ownedCharacters.contains(character.onlineId) && (character.bonusExp > 0 || character.bonusCoin > 0) && game.accountClient != null && game.accountClient.loggedIn();
      boolean hostIdle = (game.roomHost == null || !game.roomHost.isRunning()) && game.accountClient != null && game.accountClient.loggedIn();
      // The rank count only adds to the coin bonus when no room host is running and the account
      // client is logged in.
      int rankBonus = hostIdle ? GameState.matchCoinBonus : 0;
      boolean hasBonus = vip || characterBonus || rankBonus > 0;
      this.reward.findChild("ClanScore").visible = hasBonus;
      this.reward.findChild("Value4").visible = hasBonus;
      if (hasBonus) {
         // Percentages add up. A VIP XP bonus of 0.25 becomes 25, and with a character bonusExp of
         // 10 the label reads "+35% EXP".
         int expBonus = (vip ? Math.round(GameState.getVipXpBonus() * 100.0F) : 0) + (characterBonus ? character.bonusExp : 0);
         int coinBonus = (vip ? Math.round(GameState.getVipCoinBonus() * 100.0F) : 0) + (characterBonus ? character.bonusCoin : 0) + rankBonus;
         // The label joins the VIP name and the character name when both apply, otherwise it uses
         // whichever applies. A lone rank bonus falls back to the generic bonus word.
         String bonusLabel = vip && characterBonus ? GameState.vipName(GameState.highestVipLevel()) + " + " + character.name : (vip ? GameState.vipName(GameState.highestVipLevel()) : (characterBonus ? character.name : Localizer2.pick("BÔNUS", "BONUS")));
         if ((vip || characterBonus) && rankBonus > 0) {
            bonusLabel = bonusLabel + Localizer2.pick(" + BÔNUS", " + BONUS");
         }

         this.reward.setChildText("ClanScore", bonusLabel).setChildText("Value4", (expBonus > 0 ? "+" + expBonus + "% EXP  " : "") + "+" + coinBonus + "%");
      }

      // Value1 accumulates streak coins in showStreak, so it starts at +0.
      this.reward.setChildText("Value1", "+0").setChildText("Value3", "+0");

      for (String name : new String[]{"CashIcon", "Cash", "Value2"}) {
         this.reward.findChild(name).visible = false;
      }

      // Moves the medal and bonus rows up 40 to take the place of the hidden cash row.
      for (String name : new String[]{"MedalIcon", "Medal", "Value3", "ClanScore", "Value4"}) {
         this.reward.findChild(name).offsetY = -40.0F;
      }

      boolean hasEvent = GameState.eventName != null;
      this.reward.findChild("MedalIcon").visible = hasEvent;
      this.reward.findChild("Medal").visible = hasEvent;
      this.reward.findChild("Value3").visible = hasEvent;
      if (hasEvent) {
         this.reward.setChildText("Medal", GameState.eventName);
      }

      this.kills = this.addWidget("FinishedMatch/KillStreak", this.info);
      this.kills.findChild("Icon").visible = false;

      // Slot 8 is the win/lose icon from the GameUI sheet, chosen by result 1. Slots 0 to 7 come
      // from the RoundStats kill tables.
      for(int index = 0; index < 9; ++index) {
         String region = index == 8 ? (this.stats.result == 1 ? "F_WIN" : "F_LOSE") : RoundStats.KILL_ICON_KEYS[index];
         String sheet = index == 8 ? "GameUI" : RoundStats.getIconSheet(index);
         Widget killIcon = this.addIcon(this.kills, sheet, region, 90.0F, 90.0F);
         // addIcon may return null. The null is still stored, and every later use checks for it.
         if (killIcon != null) {
            killIcon.visible = false;
         }

         this.killIcons[index] = killIcon;
      }

      this.score = this.addWidget("FinishedMatch/KillStreakScore", this.info);
      this.score.visible = false;
      this.scoreX = this.addWidget("FinishedMatch/KillStreakScoreX", this.info);
      this.scoreX.visible = false;
      this.setAction(this.addWidget("FinishedMatch/Continue", this.info), this::onContinue);
      // A second Continue widget, moved 182 left and recoloured orange, becomes the score button.
      Widget scoreButton = this.setAction(this.addWidget("FinishedMatch/Continue", this.info), this::showScore);
      scoreButton.offsetX = -182.0F;
      scoreButton.findChild("BG").regionName = "F_BUTTON_ORANGE";
      scoreButton.setChildText("Text", Texts.translate("TXT_SCORE"));
      // The bar is drawn at startExp before any animation. A match box already held by the session
      // is shown right away.
      this.updateExpBar();
      this.showMatchBox();
   }

   /**
    * Places the tab where the room lobby puts its first top-bar tab, with the selection highlight
    * under it and a split line on each side. Returns the tab.
    */
   private Widget setupTopBar(Widget tab) {
      tab.setOffset(170.0F, 0.0F);
      Widget highlight = new Widget(makeDescriptor("Select", new String[]{"type", "Sprite", "sprite", "MenuUI", "frame", "F_SELECT", "width", "162", "height", "65"}));
      highlight.setOffset(168.0F, 0.0F);
      highlight.parent = this.root;
      this.root.children.insert(this.root.children.indexOf(tab, true), highlight);
      this.root.addChild(new Widget(makeDescriptor("Split", new String[]{"type", "Sprite", "sprite", "MenuUI", "frame", "F_SPLIT", "width", "2", "height", "65"}))).setOffset(163.0F, 0.0F);
      this.root.addChild(new Widget(makeDescriptor("Split", new String[]{"type", "Sprite", "sprite", "MenuUI", "frame", "F_SPLIT", "width", "2", "height", "65"}))).setOffset(333.0F, 0.0F);
      return tab;
   }

   private void showMatchBox() {
      AccountNetwork.MatchBoxes boxes = this.session.boxes;
      Network.PlayerInfo me = this.session.me();
      // boxGot stops a second box panel from being added. preUpdate calls this again whenever a
      // new box list arrives.
      if (!this.boxGot && boxes != null && boxes.nicks != null && boxes.boxes != null && me != null) {
         int boxId = -1;

         // Scans only up to the shorter of the two arrays. It does not break, so the last nickname
         // matching case-insensitively wins.
         for(int index = 0; index < Math.min(boxes.nicks.length, boxes.boxes.length); ++index) {
            if (me.name.equalsIgnoreCase(boxes.nicks[index])) {
               boxId = boxes.boxes[index];
            }
         }

         // When no box is found, boxGot stays false, so preUpdate keeps polling.
         if (boxId < 0) {
            return;
         }

         this.boxGot = true;
         Widget box = this.info.addChild(new Widget(makeDescriptor("MyBox", new String[]{"type", "Rect", "color", "000000", "opacity", "55", "width", "420", "height", "62"})));
         box.setOffset(BOX_OFFSET_X, BOX_OFFSET_Y);
         Widget boxIcon = box.addChild(new Widget(makeDescriptor("Icon", new String[]{"width", "80", "height", "62"})));
         this.addIcon(boxIcon, BoxRegistry.getBoxSprite(boxId), BoxRegistry.getBoxFrame(boxId), 70.0F, 54.0F);
         box.addChild(new Widget(makeDescriptor("Title", new String[]{"type", "Text", "font", "ArialBold", "color", "ff9000", "width", "320", "height", "30", "paddingX", "86", "paddingY", "3", "textAlignX", "Left", "textAlignY", "Middle"}))).text = Localizer2.pick("VOCÊ GANHOU ", "YOU GOT ") + MatchReport.boxName(boxId) + "!";
         box.addChild(new Widget(makeDescriptor("Hint", new String[]{"type", "Text", "font", "Arial", "color", "ffffff", "width", "320", "height", "28", "paddingX", "86", "paddingY", "31", "textAlignX", "Left", "textAlignY", "Middle"}))).text = Localizer2.pick("Abra em INVENTÁRIO > CAIXAS", "Open it in INVENTORY > BOXES");
         this.playSound("sfx_menu_cash_reward");
      }
   }

   private void updateExpBar() {
      int currentXp = (int)this.dispExp;
      int level = ExperienceConfig.getLevelForXp(currentXp);
      // At the maximum level nextLevel equals level.
      int nextLevel = Math.min(level + 1, ExperienceConfig.getMaxLevel());
      int levelStartXp = ExperienceConfig.getXpForLevel(level);
      // Never below the current XP. At the maximum level this makes the "x/y" text read x/x and
      // fills the bar.
      int levelEndXp = Math.max(ExperienceConfig.getXpForLevel(nextLevel), currentXp);
      if (level != this.shownLevel) {
         // The sound only plays on a rise after the first draw, so the initial -1 never triggers
         // it.
         if (this.shownLevel > 0 && level > this.shownLevel) {
            this.playSound("sfx_level_up");
         }

         this.shownLevel = level;
         this.exp.setChildText("LvFrom", Texts.format("TXT_LEVEL", level));
         this.exp.setChildText("LvTo", Texts.format("TXT_LEVEL", nextLevel));
         this.showRankIcon(this.curRank, this.exp.findChild("LvFromIcon"), level);
         this.showRankIcon(this.nextRank, this.exp.findChild("LvToIcon"), nextLevel);
      }

      this.exp.setChildText("Exp", currentXp + "/" + levelEndXp);
      // Fraction within the current level. Start 1000, end 1500 and XP 1250 give a scale of 0.5.
      // An empty span shows a full bar.
      this.levelBar.findChild("Slider").scale = levelEndXp > levelStartXp ? MathUtils.clamp((float)(currentXp - levelStartXp) / (float)(levelEndXp - levelStartXp), 0.0F, 1.0F) : 1.0F;
   }

   private void showRankIcon(IntMap<Widget> icons, Widget parent, int level) {
      // Hides every cached icon so only the requested level's icon is visible.
      Iterator iterator = icons.values().iterator();

      while(iterator.hasNext()) {
         Widget other = (Widget)iterator.next();
         if (other != null) {
            other.visible = false;
         }
      }

      Widget rankIcon = icons.get(level);
      // containsKey tells a cached null apart from a level not yet tried. Levels above 40 reuse
      // the RANK_40 region.
      if (rankIcon == null && !icons.containsKey(level)) {
         rankIcon = this.addIcon(parent, "RankIcon", String.format("RANK_%02d", Math.min(level, 40)), 30.0F, 30.0F);
         icons.put(level, rankIcon);
      }

      if (rankIcon != null) {
         rankIcon.visible = true;
      }
   }

   private boolean advanceStreak() {
      // Skips categories with a zero count. Once the index passes 8 it returns false on every
      // call.
      while(++this.streakIndex < 9) {
         if (this.stats.counts[this.streakIndex] > 0) {
            this.showStreak(this.streakIndex);
            return true;
         }
      }

      return false;
   }

   private void showStreak(int index) {
      for (Widget killIcon : this.killIcons) {
         if (killIcon != null) {
            killIcon.visible = false;
         }
      }

      if (this.killIcons[index] != null) {
         this.killIcons[index].visible = true;
      }

      String textKey = index == 8 ? (this.stats.result == 1 ? "TXT_WIN" : "TXT_LOSE") : RoundStats.KILL_TEXT_KEYS[index];
      this.score.visible = true;
      this.score.setChildText("Text", Texts.translate(textKey));
      // The multiplier only shows for counts of two or more.
      this.scoreX.visible = this.stats.counts[index] >= 2;
      this.scoreX.setChildText("Text", "x" + this.stats.counts[index]);
      this.coinsGained += this.stats.coins[index];
      this.reward.setChildText("Value1", "+" + this.coinsGained);
      // The new lerp starts from the value currently drawn, so a streak arriving mid-animation
      // continues without a jump.
      this.gainFrom = this.dispExp;
      this.animTo += this.stats.xp[index];
      this.gainSec = 0.0F;
      this.playSound("sfx_mp_xp_gain");
   }

   private void onContinue() {
      this.playSound("sfx_menu_return");
      // The first press shows the level-up panel when the round raised the level. levelUpShown makes
      // every later press, including the panel's own Continue, leave.
      if (!this.levelUpShown && ExperienceConfig.getLevelForXp(this.startExp + this.stats.totalXp()) > this.startLevel) {
         this.showLevelUp();
      } else {
         this.leaveResult();
      }

   }

   private void showLevelUp() {
      this.levelUpShown = true;
      int fromLevel = this.startLevel;
      int toLevel = ExperienceConfig.getLevelForXp(this.startExp + this.stats.totalXp());
      int coinReward = 0;

      // Same level-bonus sum the constructor adds to offline coins.
      for(int level = fromLevel + 1; level <= toLevel; ++level) {
         coinReward += ExperienceConfig.getCoinBonusForLevel(level);
      }

      // Clearing the children removes the result panel. The container added next is therefore the
      // first child.
      this.stateUi.children.clear();
      this.addWidget("LevelUp/Container", this.stateUi);
      Widget levelInfo = this.addWidget("LevelUp/Info", this.stateUi.children.first());
      this.addWidget("LevelUp/Level", levelInfo).setChildText("Text", Texts.format("TXT_LEVEL", toLevel));
      Widget levelIcon = this.addWidget("LevelUp/LevelIcon", levelInfo).findChild("Icon");
      if (levelIcon != null) {
         levelIcon.regionName = String.format("RANK_%02d", Math.min(toLevel, 40));
      }

      Widget rewardMoney = this.addWidget("LevelUp/RewardMoney", this.addWidget("LevelUp/Reward", levelInfo)).setChildText("Value1", "+" + coinReward);

      for (String name : new String[]{"CashIcon", "Cash", "Value2"}) {
         rewardMoney.findChild(name).visible = false;
      }

      for (String name : new String[]{"CoinIcon", "Coin", "Value1"}) {
         rewardMoney.findChild(name).offsetY = 20.0F;
      }

      this.setAction(this.addWidget("LevelUp/Continue", levelInfo), this::onContinue);
      this.playSound("sfx_level_up");
   }

   private void showScore() {
      Widget popup = this.openPopup(new String[]{"ScoreUI/BG", "ScoreUI/Dialog"});
      // Index 1 is the dialog, the second descriptor passed to openPopup.
      Widget dialog = popup.children.get(1);
      MatchReport.buildScoreRows(this.renderer, dialog, this.session, null, true);
      this.setAction(this.addWidget("ScoreUI/Close", dialog), () -> {
         this.closePopup(popup, null);
      });
   }

   private void leaveResult() {
      this.playSound("sfx_menu_confirm");
      // Lobby state 1 goes straight into a match built from the lobby time limit. Any other state
      // returns to the room lobby.
      if (this.session.lobby.state == 1) {
         this.game.setScreen(new LoadingScreen(this.game, this.session, this.session.match(this.session.lobby.timeLimit)));
      } else {
         this.game.setScreen(new RoomLobbyScreen(this.game, this.session));
      }

      this.dispose();
   }

   @Override
   protected void preUpdate(float delta) {
      Object message;
      // Keeps asking the account client for match boxes until one for this player has been shown.
      if (!this.boxGot && this.game.accountClient != null) {
         AccountNetwork.MatchBoxes boxes = this.game.accountClient.takeMatchBoxes();
         if (boxes != null) {
            this.session.boxes = boxes;
            this.showMatchBox();
         }
      }

      // Refreshed every frame, since eventGained may change after the screen opens.
      if (GameState.eventName != null) {
         this.reward.setChildText("Value3", "+" + GameState.eventGained);
      }

      this.elapsed += delta;
      if (!this.levelUpShown) {
         this.streakTimer -= delta;
         if (this.streakTimer <= 0.0F) {
            // After the last category the timer is set to Float.MAX_VALUE, so it never fires
            // again.
            this.streakTimer = this.advanceStreak() ? STREAK_INTERVAL : Float.MAX_VALUE;
         }

         if (this.dispExp < (float)this.animTo) {
            this.gainSec += delta;
            // Lerp over 0.8 s. From 850 to 900, after 0.4 s it shows 875.
            this.dispExp = MathUtils.lerp(this.gainFrom, (float)this.animTo, Math.min(1.0F, this.gainSec / EXP_ANIM_SECONDS));
         }

         this.updateExpBar();
      }

      // Drains the queue, but returns on a screen change, leaving later messages unread.
      while((message = this.session.poll()) != null) {
         if (message instanceof Network.Kicked) {
            this.game.showMessageScreen(((Network.Kicked)message).reason);
            return;
         }

         if (message == GameClient.DISCONNECTED || message instanceof Network.RoomClosed) {
            this.game.showMessageScreen(message instanceof Network.RoomClosed ? Localizer2.pick("O dono fechou a sala.", "The room owner closed the room.") : Texts.translate("TXT_LOBBY_DISCONNECTED"));
            return;
         }

         if (message instanceof Network.MatchStart) {
            this.game.setScreen(new LoadingScreen(this.game, this.session, (Network.MatchStart)message));
            this.dispose();
            return;
         }
      }

   }

   @Override
   protected boolean handleKey(int keyCode) {
      // libGDX key codes 66 (Enter) and 62 (Space) act as Continue, but not while a popup is open.
      if (keyCode != 66 && keyCode != 62 || this.hasPopup()) {
         return false;
      } else {
         this.onContinue();
         return true;
      }
   }

   @Override
   protected boolean shouldCapture() {
      // Only true after 1.2 s, and only when the game was started directly on the result screen.
      return "result".equals(MainGame.startScreenName) && this.elapsed > 1.2F;
   }
}
