/*
 * Runs the in-game HUD, building its widgets under one root and keeping them in step with the
 * match. The constructor builds the fixed panels from the UI layout, most of them hidden. Network
 * and gameplay handlers then feed it events: scores, kills, chat, the local player's death, match
 * end and rewards. These handlers mostly set text and start timers, and update() is called every
 * frame to count those timers down, fade panels and mirror health, ammo and the clock.
 * updateMarkers must run before updateMinimap each frame, because it builds the player marker list
 * that the minimap draws. drawBlood and drawCrosshair draw overlays through the shared sprite
 * batch.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntFloatMap;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntMap;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;

import java.util.Arrays;
import java.util.function.IntConsumer;

/**
 * Owns every HUD widget it adds under the root and all of the HUD's timers. It must be disposed to
 * free the minimap, the shape renderer and any overlay textures it loaded lazily.
 */
public class GameHud implements Disposable {
   static final Color accentColor = Color.valueOf("ff9000");
   private static final Color redColor = Color.valueOf("ed1a4c");
   private static final Color greenColor = Color.valueOf("41ec1a");
   /**
    * Indexed by streak minus one, capped at nine. onPlayerKilled plays entry min(streak,9)-1 from
    * streak 5 up. playKillSound keeps the part of each name after its seven-character sfx_xN_
    * prefix to build the gendered voice names.
    */
   private static final String[] streakSoundNames = new String[]{"sfx_x1_perfect", "sfx_x2_doublekill", "sfx_x3_killingspree", "sfx_x4_multikill", "sfx_x5_dominating", "sfx_x6_unstoppable", "sfx_x7_holyshit", "sfx_x8_monsterkill", "sfx_x9_godlike"};
   /**
    * Indexed by the local streak minus two, so only streaks 2, 3 and 4 get a word banner.
    */
   private static final String[] streakWords = new String[]{"DOUBLE KILL", "KILLING SPREE", "MULTI KILL"};
   private static final Color streakColor = Color.valueOf("ed1a4c");
   /**
    * Indexed by min(streak,9)-5 in showRampage. A streak of 5 shows the first element, and any
    * streak of 9 or more shows the last.
    */
   private static final String[] rampageElementNames = new String[]{"StreakX5", "StreakX6", "StreakX7", "StreakX8", "StreakX9"};
   private final UiViewport context;
   private final Widget stage;
   private final Session session;
   private final Network.MatchStart matchStart;

   /**
    * Reports whether touch controls are enabled; the chat uses this to choose its compact layout
    * and wrapping.
    */
   public static boolean isTouchMode() {
      return TouchControls.enabled;
   }

   public final Widget pausePanel;
   public final Widget scorePanel;
   public final Widget chatInputPanel;
   /**
    * Receives 0 or 1 when the first or second bag button is clicked. The handlers are attached
    * only inside rebuildWeaponBag, so this must be set before that runs.
    */
   public IntConsumer weaponSlotListener;
   /**
    * Copied onto the pick-gun panel only when setPickedGun shows a different weapon, so setting it
    * later does not reach a gun already on screen.
    */
   public Runnable pickGunClickHandler;


   /**
    * Builds the fixed HUD tree under root and then fills the scoreboard once. The match start
    * supplies the clock, the mode and the map. The death log, weapon bag, match result and banners
    * are not built here; they are created later on demand.
    */
   public GameHud(UiViewport viewport, Widget root, Session session, Network.MatchStart start) {
      this.context = viewport;
      this.stage = root;
      this.session = session;
      this.matchStart = start;
      // A positive timeLeft means the match is already running; otherwise the clock starts from
      // the full time limit.
      this.timeLeft = start.timeLeft > 0.0F?start.timeLeft:start.timeLimit;
      // Holds the pooled name labels that updateMarkers places over players.
      this.namesPanel = root.addChild(new Widget(MenuScreen.makeRootDescriptor("Names")));
      this.minimapNode = this.createPanel("InGameUI/Minimap", root);
      this.minimap = new MiniMap(start.map);
      // The minimap panel stays hidden when the map's minimap could not be loaded, and
      // updateMinimap also returns early in that case.
      this.minimapNode.visible = this.minimap.isLoaded();
      this.matchResultPanel = this.createPanel("InGameUI/MatchResult", root);

      Widget flag;
      // All six flag slots start hidden, and nothing else in this class shows them.
      for(String flagName : new String[]{"Flag11", "Flag12", "Flag13", "Flag21", "Flag22", "Flag23"}) {
         flag = this.matchResultPanel.findChild(flagName);
         flag.visible = false;
      }

      // The label texts start empty until refreshScoreboard fills them at the end of the
      // constructor.
      this.matchResultPanel.setChildText("Text1", "").setChildText("Text2", "");
      this.healthPanel = this.createPanel("InGameUI/HealthInfo", root);
      this.hpBar = this.createPanel("InGameUI/HPBar", this.healthPanel);
      this.acBar = this.createPanel("InGameUI/ACBar", this.healthPanel);

      // The armor bar's own icon and text are hidden when present; the armor number is shown
      // through the health panel's TextAC instead.
      for(String childName : new String[]{"IMG", "Text"}) {
         if(this.acBar.findChild(childName) != null) {
            this.acBar.findChild(childName).visible = false;
         }
      }

      this.regenPanel = this.createPanel("InGameUI/HPRegen", root);
      // Text under the health kit counter showing the key bound to HEALTH_KIT in brackets. It is
      // hidden on touch devices, where no key applies.
      this.healthKitHint = this.regenPanel.addChild(new Widget(MenuScreen.makeDescriptor("Key", new String[]{"type", "Text", "font", "Arial", "color", "ffffff", "width", "60", "height", "16", "alignY", "Bottom", "paddingY", "-14", "textAlignX", "Center", "textAlignY", "Middle"})));
      this.healthKitHint.text = "[" + KeyBindings.primaryKeyName(KeyBindings.Action.HEALTH_KIT) + "]";
      this.healthKitHint.fontScale = 0.8F;
      this.healthKitHint.visible = !TouchControls.enabled;
      // Stays hidden until update sees at least one health kit while the local player is active.
      this.regenPanel.visible = false;
      this.switchWeaponPanel = this.createPanel("InGameUI/SwitchWeapon", root);
      this.switchWeaponElement = this.createPanel("InGameUI/SwitchWeaponElement", this.switchWeaponPanel);
      this.switchWeaponElement.setOffset(25.0F, 0.0F);
      this.gunIcon = this.switchWeaponElement.findChild("GunIMG");
      this.reloadBar = this.createPanel("InGameUI/NewWaveBar", root);
      // The reload bar. update shows it only while a reload is running and fills it with the
      // reload progress.
      this.reloadBar.offsetY = 110.0F;
      this.reloadBar.visible = false;
      this.logPanel = root.addChild(new Widget(MenuScreen.makeRootDescriptor("Log")));
      // With touch controls the chat uses the layout's root descriptor and gets no background.
      // updateChat tests for a null chatBg to pick its compact layout.
      if(isTouchMode()) {
         this.chatPanel = root.addChild(new Widget(MenuScreen.makeRootDescriptor("Chat")));
         this.chatBg = null;
      } else {
         // The desktop chat box is 430 by 158 at the bottom left, raised 66 units. addChat and
         // addChatLine wrap against the same 430, less 12 for padding.
         this.chatPanel = root.addChild(new Widget(MenuScreen.makeDescriptor("Chat", new String[]{"width", String.valueOf(CHAT_WIDTH), "height", String.valueOf(158), "alignX", "Left", "alignY", "Bottom", "paddingX", "15", "paddingY", String.valueOf(CHAT_PADDING_Y)})));
         // A background filling the chat box; updateChat shows it only while the chat input is
         // open.
         this.chatBg = this.chatPanel.addChild(new Widget(MenuScreen.makeDescriptor("BG", new String[]{"type", "Rect", "width", "-1", "height", "-1", "color", "000000", "opacity", "45"})));
         this.chatBg.visible = false;
      }

      this.killStreakPanel = this.createPanel("InGameUI/KillStreak", root);
      this.killStreakPanel.visible = false;
      this.mediumTextPanel = this.createPanel("InGameUI/MatchTextMedium", root);
      this.mediumTextPanel.visible = false;
      this.rampagePanel = this.createPanel("InGameUI/Rampage", root);
      this.rampagePanel.visible = false;
      // The rampage text carries colour codes from playerLabel, so it shares the log palette.
      this.rampagePanel.findChild("Text").palette = logColors;
      this.topTextPanel = this.createPanel("InGameUI/MatchTextTop", root);
      this.topTextPanel.visible = false;
      this.warningPanel = this.createPanel("InGameUI/WarningText", root);
      this.warningPanel.visible = false;
      this.pausePanel = this.createPanel("InGameUI/Pause", root);
      this.scorePanel = this.createPanel("InGameUI/Score", root);
      this.chatInputPanel = this.createPanel("InGameUI/Chat", root);
      // On desktop the chat hint also names the key bound to CHAT.
      this.chatInputPanel.setChildText("Text", TouchControls.enabled?Texts.translate("TXT_CHAT"):Texts.translate("TXT_CHAT") + " [" + KeyBindings.primaryKeyName(KeyBindings.Action.CHAT) + "]");
      this.pickGunPanel = this.createPanel("InGameUI/PickGun", root);
      this.pickGunPanel.visible = false;
      // A star row nested in the pick-gun panel, filled by setPickedGun.
      this.starPanel = this.createPanel("UpgradeStar/ListStar", this.pickGunPanel);
      this.starPanel.setOffset(20.0F, 50.0F);
      // A bottom-left text line that update refreshes with the frame rate and ping.
      this.infoLabel = root.addChild(new Widget(MenuScreen.makeDescriptor("Info", new String[]{"type", "Text", "font", "Myriad", "color", "9B9B9B", "width", "300", "height", "20", "paddingX", "16", "paddingY", "10", "alignY", "Bottom"})));
      this.onResize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
      // Fills the scoreboard here so it is not blank before the first score update arrives.
      this.refreshScoreboard();
   }

   /**
    * A name longer than ten characters becomes its first nine plus a dot, so the result is at most
    * ten long. An eleven-letter name keeps nine letters and gains a period, while a ten-letter
    * name is kept whole.
    */
   private static String truncateName(String name) {
      return name.length() > 10?name.substring(0, 9) + ".":name;
   }

   /**
    * Builds a widget from the named element of the UI layout and attaches it to parent. Most
    * panels in this class are made through here.
    */
   private Widget createPanel(String path, Widget parent) {
      Widget panel = new Widget(this.context.uiLayout.getElement(path));
      parent.addChild(panel);
      return panel;
   }

   /**
    * Takes the server's team scores and clock as given, overwriting the timeLeft that update
    * counts down locally.
    */
   public void onScoreUpdate(Network.ScoreUpdate update) {
      this.team1Score = update.team1;
      this.team2Score = update.team2;
      this.timeLeft = update.timeLeft;
      this.refreshScoreboard();
   }

   /**
    * Fills the top scoreboard. In team modes it shows both team scores and short team names.
    * Otherwise it sets the local player's kills against those of the best other player. It is
    * called after score updates and after every kill.
    */
   private void refreshScoreboard() {
      boolean teams = Network.teams(this.matchStart.mode);
      Network.PlayerInfo mine = this.session.me();
      if(teams) {
         this.matchResultPanel.setChildText("Score1", String.valueOf(this.team1Score)).setChildText("Score2", String.valueOf(this.team2Score)).setChildText("Text1", this.session.teamShort(1)).setChildText("Text2", this.session.teamShort(2));
         this.matchResultPanel.findChild("Text1").forceWrap = this.session.clanWar();
         this.matchResultPanel.findChild("Text2").forceWrap = this.session.clanWar();
      } else {
         Network.PlayerInfo leader = null;

         // The leader is the other player with the most kills. Because the comparison is strict, a
         // tie keeps whoever came first in the map's iteration. With no other players, both leader
         // fields stay at zero and empty.
         for(Network.PlayerInfo other : this.session.players.values()) {
            if(other.id != this.session.myId && (leader == null || other.kills > leader.kills)) {
               leader = other;
            }
         }

         this.matchResultPanel.setChildText("Score1", String.valueOf(mine == null?0:mine.kills)).setChildText("Score2", String.valueOf(leader == null?0:leader.kills)).setChildText("Text1", Localizer2.pick("VOC\u00ca", "YOU")).setChildText("Text2", leader == null?"":truncateName(Network.displayName(leader)));
      }

      // Round shows the match's score limit, not a round count.
      this.matchResultPanel.setChildText("Round", String.valueOf(this.matchStart.scoreLimit));
   }

   /**
    * Palette for the <n> colour codes embedded in log, chat and rampage text. playerLabel emits 1
    * for allies and 2 for enemies, and weapon and system tags use 3.
    */
   private static final Color[] logColors = new Color[]{null, Color.valueOf("39d1e8"), Color.valueOf("d23725"), Color.valueOf("faff48"), PlayerNameFormatter.RARE_COLOR};

   /**
    * Adds one kill-feed line that lives six seconds. updateLogEntries fades it during its last
    * second and stacks the lines by age.
    */
   public void addLogLine(String text, Color color) {
      Widget panel = this.createPanel("InGameUI/LogText", this.logPanel);
      panel.setChildText("Text", text);
      panel.findChild("Text").color = color;
      panel.findChild("Text").palette = logColors;
      this.logEntries.add(new GameHud.TimedEntry(panel, 6.0F));
      // At most six lines are kept. A seventh drops the oldest, which sits at index 0, and removes
      // its widget at once.
      if (this.logEntries.size > LOG_SLOT_COUNT) {
         this.logEntries.removeIndex(0).panel.removeFromParent();
      }
   }

   /** Player name prefixed with its colour code for the log and chat (1 = ally, 2 = enemy). */
   private String playerLabel(int id) {
      // The local player always counts as an ally. Others count as allies only in team modes, when
      // both infos are known and the teams match.
      Network.PlayerInfo mine = this.session.me();
      Network.PlayerInfo target = this.session.players.get(id);
      boolean ally = id == this.session.myId || (Network.teams(this.matchStart.mode) && mine != null && target != null && target.team == mine.team);
      // A player missing from the session map falls back to the session's name for that id. Angle
      // brackets in that name are swapped for parentheses so it cannot be read as a colour code.
      if (target == null) {
         String name = this.session.name(id);
         return "<" + (ally ? 1 : 2) + ">" + name.replace('<', '(').replace('>', ')');
      }
      return PlayerNameFormatter.formatNameWithColorCode(target, ally ? 1 : 2);
   }

   /** The weapon with this online id, or null for an unknown id (getByOnlineId falls back to the first gun). */
   private static WeaponDef findWeapon(int onlineId) {
      WeaponDef wd = WeaponDef.getByOnlineId(onlineId);
      return WeaponDef.baseIdOf(wd.onlineId) == WeaponDef.baseIdOf(onlineId) ? wd : null;
   }

   /**
    * Writes the kill-feed line for any player's death and keeps per-player kill counts for streak
    * lines, rampage banners and sounds. A weapon of -2, or a self-kill with an unknown weapon id,
    * takes the fall wording. A self-kill with id 20001 takes the bomb wording. Every other death
    * uses the translated template.
    */
   public void onPlayerKilled(Network.PlayerKilled pk, SoundBank soundBank) {
      if(pk.weapon == Network.FALL_WEAPON || pk.killerId == pk.victimId && findWeapon(pk.weapon) == null) {
         this.addLogLine(this.playerLabel(pk.victimId) + "<0>" + Localizer2.pick(" caiu", " fell"), Color.WHITE);
      } else if(pk.weapon == WeaponDef.BOMB_ID && pk.killerId == pk.victimId) {
         this.addLogLine(this.playerLabel(pk.victimId) + "<0>" + Localizer2.pick(" morreu na explos\u00e3o da ", " died in the ") + "<3>BOMB C4", Color.WHITE);
      } else {
         WeaponDef weaponDef = findWeapon(pk.weapon);
         // The template's {0}, {1} and {2} are replaced with killer, victim and weapon name, or ?
         // for an unknown weapon. The last replace inserts a space before a <2>[ tag.
         String killLog = Texts.translateEnglish(pk.headshot?"TXT_KILL_ENEMY_BY_HEADSHOT":"TXT_KILL_ENEMY_BY")
                 .replace("{0}", this.playerLabel(pk.killerId)).replace("{1}", this.playerLabel(pk.victimId))
                 .replace("{2}", weaponDef == null?"?":weaponDef.name).replace("<2>[", " <2>[");
         this.addLogLine(killLog, Color.WHITE);
      }

      // The victim's count ends with any death, including falls and self-kills.
      this.killCounts.remove(pk.victimId, 0);
      // Only a kill of another player, not a fall, extends the killer's count.
      if(pk.killerId != pk.victimId && pk.weapon != Network.FALL_WEAPON) {
         // getAndIncrement returns the count before adding one, so adding 1 gives the new streak:
         // a first kill reads 0 and yields 1.
         int streak = this.killCounts.getAndIncrement(pk.killerId, 0, 1) + 1;
         if(streak >= 2) {
            // Streak names stop at nine, so a twelfth kill uses TXT_KILL_X9.
            String name = Texts.translateEnglish("TXT_KILL_X" + Math.min(streak, 9));
            // The last replace inserts a space between the colour code and got.
            String log = Texts.translateEnglish("TXT_KILLSTREAK_LOG").replace("{0}", this.playerLabel(pk.killerId)).replace("{1}", name)
                .replace("<0>got", "<0> got");
            this.addLogLine(log, Color.WHITE);
         }

         // From five kills on, the sound and rampage banner fire on every further kill, not only
         // on reaching five.
         if(streak >= 5) {
            if(soundBank != null) {
               soundBank.playSimple(streakSoundNames[Math.min(streak, 9) - 1]);
            }

            this.showRampage(pk.killerId, streak);
         }
      }

      this.refreshScoreboard();
   }

   /**
    * Shows the rampage panel for a streak of five or more. It is held fully opaque for four
    * seconds; then update fades it at 2.5 alpha per second, which takes about 0.4 s.
    */
   void showRampage(int playerId, int streak) {
      this.rampagePanel.visible = true;
      this.rampagePanel.alpha = 1.0F;
      this.rampageTimer = 4.0F;
      // Streak 5 maps to 0 and any streak of 9 or more maps to 4, one index per entry in
      // rampageElementNames.
      int shownIndex = Math.min(streak, 9) - 5;

      for(int index = 0; index < rampageElementNames.length; ++index) {
         Widget element = this.rampagePanel.findChild(rampageElementNames[index]);
         element.visible = index == shownIndex;
         element.centered = true;
      }

      // Only the <1>{0} placeholder is replaced, so playerLabel's own colour code takes the place
      // of the template's.
      this.rampagePanel.findChild("Text").text = Texts.translateEnglish("TXT_RAMPAGE").replace("<1>{0}", this.playerLabel(playerId));
   }

   /**
    * Clears the local streak and every player's count, so no streak carries over.
    */
   public void resetKillStreak() {
      this.killStreak = 0;
      this.killCounts.clear();
   }

   public int getKillStreak() {
      return this.killStreak;
   }

   /**
    * Counts a local kill with no weapon kind, so only headshot decides between the headshot and
    * plain kill icons.
    */
   public void onKill(boolean headshot, SoundBank soundBank) {
      this.onLocalKill(headshot, false, false, soundBank);
   }

   /**
    * Handles the credit side of a death. If the local player is the killer, it runs onLocalKill
    * with the weapon's melee and grenade flags and may queue a revenge icon. Otherwise, each
    * assist id equal to the local id queues an assist icon. The sound bank is kept for the kill
    * icon and voice queues.
    */
   public void onKillCredit(Network.PlayerKilled killed, SoundBank soundBank) {
      if(killed.killerId != killed.victimId && killed.weapon != Network.FALL_WEAPON) {
         this.killSoundListener = soundBank;
         if(killed.killerId == this.session.myId) {
            WeaponDef weaponDef = WeaponDef.getByOnlineId(killed.weapon);
            this.onLocalKill(killed.headshot, weaponDef.melee, weaponDef.grenade, soundBank);
            if(killed.revenge) {
               this.queueKillIcon(null, "F_INGAME_KILL_REVENGE");
            }
         } else if(killed.assists != null) {
            // Every matching entry queues its own icon, so a repeated id queues two.
            for(int assistId : killed.assists) {
               if(assistId == this.session.myId) {
                  this.queueKillIcon(null, "F_INGAME_KILL_ASSIST");
               }
            }
         }

      }
   }

   /**
    * Queues a pair made of a streak icon and a kill icon, dropping new pairs once five are
    * pending. If no icon is on screen the pair is shown at once; otherwise updateKillIcon takes it
    * when the current three-second display ends.
    */
   private void queueKillIcon(String streakIcon, String killIcon) {
      if(this.killIconQueue.size >= 5) {
         return;
      }

      this.killIconQueue.add(new String[]{streakIcon, killIcon});
      if(this.killIconTimer <= 0.0F) {
         this.showNextKillIcon();
      }

   }

   /**
    * Shows the next queued pair or, when the queue is empty, hides the streak panel. show and hide
    * run only when the panel switches between shown and not shown, so back-to-back icons do not
    * replay its entrance.
    */
   private void showNextKillIcon() {
      if(this.killIconQueue.isEmpty()) {
         this.killIconTimer = 0.0F;
         if(this.killIconShown) {
            this.killStreakPanel.hide(null);
         }

         this.killIconShown = false;
      } else {
         String[] icons = this.killIconQueue.removeIndex(0);
         if(!this.killIconShown) {
            this.killStreakPanel.show();
         }

         this.killIconShown = true;
         this.killStreakPanel.visible = true;
         this.killStreakPanel.alpha = 1.0F;
         Widget streakIcon = this.killStreakPanel.findChild("IconX");
         Widget streakGlow = this.killStreakPanel.findChild("IconXEffect");
         Widget killIcon = this.killStreakPanel.findChild("Icon");
         // A null streak icon, as for revenge and assist, hides both the streak icon and its glow.
         streakIcon.visible = streakGlow.visible = icons[0] != null;
         if(icons[0] != null) {
            streakIcon.regionName = icons[0];
            streakGlow.regionName = icons[0] + "_GLOW";
         }

         streakGlow.alpha = 1.0F;
         // The glow stays at full alpha for 0.6 s before updateKillIcon starts fading it.
         this.killIconEffectTimer = 0.6F;
         killIcon.regionName = icons[1];
         killIcon.visible = true;
         killIcon.centered = true;
         this.killStreakPanel.findChild("IconExtend").visible = false;
         // Each pair stays for three seconds before the next is taken from the queue.
         this.killIconTimer = 3.0F;
         if(this.killSoundListener != null) {
            this.killSoundListener.playSimple("sfx_mp_xp_gain");
         }

      }
   }

   /**
    * Per-frame step for the kill icons. When the display timer runs out, the next pair is shown,
    * or the panel is hidden if none is left.
    */
   private void updateKillIcon(float delta) {
      if(this.killIconTimer > 0.0F) {
         this.killIconTimer -= delta;
         if(this.killIconTimer <= 0.0F) {
            this.showNextKillIcon();
         }
      }

      Widget glow = this.killStreakPanel.findChild("IconXEffect");
      if(this.killIconEffectTimer > 0.0F) {
         this.killIconEffectTimer -= delta;
      } else {
         // After the hold, the glow loses a share of six times delta of its alpha each frame. At
         // 60 fps alpha is multiplied by about 0.9 per frame, so it is near 0.04 after half a
         // second. Math.max stops a frame longer than 1/6 s from driving alpha below zero.
         glow.alpha = Math.max(0.0F, glow.alpha - glow.alpha * delta * 6.0F);
      }

   }

   /**
    * Handles a kill by the local player. It raises the streak and the session's best streak,
    * queues the icon pair, sets the word banner, and queues the voice lines.
    */
   public void onLocalKill(boolean headshot, boolean knife, boolean grenade, SoundBank soundBank) {
      ++this.killStreak;
      this.session.bestStreak = Math.max(this.session.bestStreak, this.killStreak);
      // Streak icons exist from X1 to X6, so a seventh kill still shows X6.
      int streakLevel = Math.min(this.killStreak, 6);
      this.killSoundListener = soundBank;
      // Kill icon priority is knife, then grenade, then headshot, then plain.
      this.queueKillIcon("F_KILLSTREAK_X" + streakLevel, knife?"F_INGAME_KILL_KNIFE":(grenade?"F_INGAME_KILL_GRENADE":(headshot?"F_INGAME_KILL_HEADSHOOT":"F_INGAME_KILL")));
      // Streaks 2 to 4 take streakWords[streak-2], so 3 gives the second word. A first kill by
      // headshot shows HEADSHOT. Any other case hides the banner at once. A shown banner is faded
      // by update at 0.5 per second, over two seconds.
      String banner = this.killStreak >= 2 && this.killStreak < 5?streakWords[this.killStreak - 2]:(this.killStreak == 1 && headshot?"HEADSHOT":null);
      this.mediumTextPanel.visible = banner != null;
      if(banner != null) {
         this.mediumTextPanel.alpha = 1.0F;
         this.mediumTextPanel.setChildText("Text", banner);
         this.mediumTextPanel.findChild("Text").color = streakColor;
      }

      this.playKillSound(headshot, knife, Math.min(this.killStreak, 9));
   }

   /**
    * Selects the female or male voice set in playKillSound.
    */
   public boolean isFemale;

   /**
    * Queues the voice lines for a local kill; streak is already capped at nine. A streak voice
    * comes first, after 0.1 s. A knife line (male voice only) or a headshot line follows at 0.5 s
    * when there is no streak voice, or at 2 s after one. A plain kill line plays only when there
    * is no streak voice.
    */
   private void playKillSound(boolean headshot, boolean knife, int streak) {
      String gender = this.isFemale?"female":"male";
      boolean knifeVoice = knife && !this.isFemale;
      if(streak >= 2) {
         // Every name in streakSoundNames starts with the seven-character sfx_xN_ prefix, which is
         // cut off here. Streak 3 turns sfx_x3_killingspree into sfx_x3_ plus the gender plus
         // _killingspree.
         String suffix = streakSoundNames[streak - 1].substring("sfx_x2_".length());
         this.queueSound("sfx_x" + streak + "_" + gender + "_" + suffix, 0.1F);
      }

      if(knifeVoice) {
         float delay = streak < 2?0.5F:2.0F;
         this.queueSound("sfx_male_spycho_show", delay);
      } else if(headshot) {
         float delay = streak < 2?0.5F:2.0F;
         // The male set picks one of two lines at random.
         String sound = this.isFemale?"sfx_female_headshot":(MathUtils.randomBoolean()?"sfx_male_headshot":"sfx_male_sudden_death");
         this.queueSound(sound, delay);
      } else if(streak < 2) {
         String sound = this.isFemale?"sfx_female_target_down":(MathUtils.randomBoolean()?"sfx_male_target_down":"sfx_male_scratch_one");
         this.queueSound(sound, 0.5F);
      }

   }

   /**
    * Adds a sound and its delay in seconds to the two parallel queues. With four already pending,
    * the new one is dropped.
    */
   private void queueSound(String name, float delay) {
      if (this.soundQueueNames.size >= 4) {
         return;
      }
      this.soundQueueNames.add(name);
      this.soundQueueTimes.add(delay);
   }

   /**
    * Counts every queued delay down and plays each sound whose delay has run out, through the last
    * sound bank given to a kill handler. Walking from the end keeps removeIndex from skipping the
    * entry that follows.
    */
   private void updateSounds(float delta) {
      for(int index = this.soundQueueNames.size - 1; index >= 0; --index) {
         float remaining = this.soundQueueTimes.get(index) - delta;
         this.soundQueueTimes.set(index, remaining);
         if(!(remaining > 0.0F)) {
            // Without a sound bank the sound is not played, but it is still removed.
            if(this.killSoundListener != null) {
               this.killSoundListener.playSimple(this.soundQueueNames.get(index));
            }

            this.soundQueueNames.removeIndex(index);
            this.soundQueueTimes.removeIndex(index);
         }
      }

   }

   /**
    * Starts the 0.15 s red hit cross drawn by drawCrosshair. update lets flashTimer run below
    * zero, which drawCrosshair treats as off.
    */
   public void triggerHitFlash() {
      this.flashTimer = 0.15F;
   }

   /**
    * Records that the local player was hit. The blood overlay restarts its 3 s fade on every call.
    * The direction indicator takes a new attacker only after the previous 3 s indicator has run
    * out. The attacker is also kept on the minimap for 3 s, even when out of sight.
    */
   public void setTarget(Player attacker) {
      this.hitFlashTimer = 3.0F;
      if(attacker != null && this.targetFlashTimer <= 0.0F) {
         this.target = attacker;
         this.targetFlashTimer = 3.0F;
      }

      if(attacker != null) {
         this.damageMarkers.put(attacker.playerInfo.id, 3.0F);
      }

   }

   private static final GlyphLayout measureLayout = new GlyphLayout();
   private static final float CHAT_BAG_OFFSET = 151.0F;

   /**
    * Chat from a player. The coloured label is shown, and the plain session name measures how much
    * of the first line the label takes up.
    */
   public void addChatMessage(int sender, String text) {
      this.addChat(this.playerLabel(sender), this.session.name(sender), text);
   }

   public void addSystemMessage(String text) {
      this.addChat("<3>SYSTEM", "SYSTEM", text);
   }

   /**
    * Splits a message into chat lines. Newlines become spaces and angle brackets become
    * parentheses, so a message cannot carry colour codes. Touch mode wraps at 245 units into
    * ChatText rows, with the name on the first row only. Desktop wraps at 418 units, and the first
    * line is shortened by the measured width of the name and colon.
    */
   private void addChat(String pcName, String plainName, String message) {
      BitmapFont font = this.context.getFont("Myriad");
      String msg = message.replace('\n', ' ').replace('<', '(').replace('>', ')').trim();
      boolean firstLine = true;
      if(isTouchMode()) {
         // measureWrapIndex never returns less than 1, so every pass shortens msg and the loop
         // ends.
         while (!msg.isEmpty()) {
            int cut = measureWrapIndex(font, msg, CHAT_WRAP_WIDTH);
            this.addChatEntry(firstLine ? pcName + "<0>:" : "", msg.substring(0, cut).trim());
            msg = msg.substring(cut).trim();
            firstLine = false;
         }
         return;
      }
      String prefix = pcName + "<0>: ";
      final float innerWidth = CHAT_WIDTH - 12;
      // The plain name is measured because pcName contains colour codes that take no space on
      // screen.
      measureLayout.setText(font, plainName + ": ");
      float firstLineWidth = innerWidth - measureLayout.width;

      while(!msg.isEmpty()) {
         int cut = measureWrapIndex(font, msg, firstLine ? firstLineWidth : innerWidth);
         String part = msg.substring(0, cut).trim();
         msg = msg.substring(cut).trim();
         // Each later line starts with <0>, so it begins in the base palette entry.
         this.addChatLine(firstLine ? prefix + part : "<0>" + part);
         firstLine = false;
      }

   }

   /**
    * Returns how many leading characters of text fit in maxWidth, preferring to break after a
    * space. The whole length is returned when everything fits. Otherwise one character at a time
    * is dropped from the end and the prefix is re-measured, until it fits or one character
    * remains.
    */
   private static int measureWrapIndex(BitmapFont font, String text, float maxWidth) {
      int cut = text.length();
      measureLayout.setText(font, text);
      if(measureLayout.width <= maxWidth) {
         return cut;
      } else {
         while(cut > 1) {
            measureLayout.setText(font, text.substring(0, cut));
            if(measureLayout.width <= maxWidth) {
               break;
            }

            --cut;
         }

         // lastIndexOf searches back from cut itself, the first character that did not fit. A
         // space in the later half is used as the break: with cut 20 and a space at 14, the result
         // is 15. A space at 6 is too early, so the line is cut hard at 20. The caller trims the
         // space left at the start of the rest.
         int space = text.lastIndexOf(32, cut);
         return space > cut / 2?space + 1:Math.max(1, cut);
      }
   }

   private void addChatLine(String text) {
      Widget panel = this.chatPanel.addChild(new Widget(MenuScreen.makeDescriptor("Line", new String[]{"type", "Text", "width", String.valueOf(CHAT_WIDTH - 12), "height", String.valueOf(CHAT_LINE_HEIGHT), "alignX", "Left", "alignY", "Bottom", "paddingX", "6", "textAlignX", "Left", "textAlignY", "Top", "font", "Myriad", "color", "ffffff", "textShadow", "true", "shadowOffsetX", "-1", "shadowOffsetY", "1"})));
      panel.text = text;
      panel.palette = logColors;
      this.chatEntries.add(new GameHud.TimedEntry(panel, LINE_LIFETIME));
      if(this.chatEntries.size > CHAT_LIMIT) {
         this.chatEntries.removeIndex(0).panel.removeFromParent();
      }

   }

   /**
    * A touch-mode chat row from the ChatText layout element, with the name in Text1 and the
    * message in Text2. It has the same 12 s lifetime and 40-line cap as addChatLine.
    */
   private void addChatEntry(String name, String chatText) {
      Widget chatLine = this.createPanel("InGameUI/ChatText", this.chatPanel);
      Widget namePart = chatLine.findChild("Text1");
      namePart.text = name;
      namePart.palette = logColors;
      Widget textPart = chatLine.findChild("Text2");
      textPart.text = chatText;
      this.chatEntries.add(new GameHud.TimedEntry(chatLine, LINE_LIFETIME));
      if(this.chatEntries.size > CHAT_LIMIT) {
         this.chatEntries.removeIndex(0).panel.removeFromParent();
      }

   }

   /**
    * Shows the gun that can be picked up, or hides the panel when weapon is null. Visibility is
    * updated on every call. The preview, name, stars and key hint are rebuilt only when the weapon
    * differs from the previous one, so repeated calls with the same gun leave the widgets as they
    * are.
    */
   public void setPickedGun(WeaponDef weapon) {
      this.pickGunPanel.visible = weapon != null;
      if (weapon == this.pickedGun) {
         return;
      }
      this.pickedGun = weapon;
      if (weapon == null) {
         return;
      }
      Widget picture = this.pickGunPanel.findChild("IMG");
      // Old preview children are cleared before the new one is attached, so previews do not pile
      // up.
      picture.children.clear();
      WeaponPreview.attachPreview(picture, weapon, 150.0F, 42.0F);
      this.pickGunPanel.setChildText("Text", weapon.name);
      // Stars appear only for a weapon that has star members and a skin index above zero.
      this.starPanel.visible = StarRating.hasMembers(weapon) && weapon.skinIndex > 0;
      StarRating.setSmallStars(this.starPanel, weapon.skinIndex);
      this.pickGunPanel.setChildText("Level", KeyBindings.keyHint(KeyBindings.Action.PICKUP) + Texts.translate("TXT_ACTION_PICK_GUN"));
      if (this.pickGunClickHandler != null) {
         this.pickGunPanel.onClick = this.pickGunClickHandler;
      }
   }

   /**
    * Writes the switch-weapon panel's position and size into out, or a zero rectangle while it is
    * hidden, so a hit test against it cannot match.
    */
   public void getSwitchWeaponBounds(Rectangle out) {
      if (this.switchWeaponPanel.visible) {
         out.set(this.switchWeaponPanel.posX, this.switchWeaponPanel.posY, this.switchWeaponPanel.width, this.switchWeaponPanel.height);
      } else {
         out.set(0.0F, 0.0F, 0.0F, 0.0F);
      }
   }

   public void setChatOpen(boolean open) {
      this.chatOpen = open;
   }

   /**
    * The chat's current upward shift in units: 151 while the weapon bag exists and 0 otherwise,
    * eased toward that target by updateChat.
    */
   public float getChatOffset() {
      return this.chatSlide;
   }

   /**
    * Per-frame chat step. It eases the chat's position, ages every line and lays out the newest
    * lines. Lines are never removed here, only hidden; removal happens through the 40-line cap.
    */
   private void updateChat(float delta) {
      boolean minimal = this.chatBg == null;
      if(!minimal) {
         this.chatBg.visible = this.chatOpen;
         // the chat slides up while the weapon bag is shown
         float targetSlide = this.weaponBag != null?151.0F:0.0F;
         // Closes a share of min(1, 12 × delta) of the remaining gap per frame, 0.2 at 60 fps. The
         // snap within 0.5 units ends the slow tail of the approach.
         this.chatSlide = MathUtils.lerp(this.chatSlide, targetSlide, Math.min(1.0F, delta * 12.0F));
         if(Math.abs(this.chatSlide - targetSlide) < 0.5F) {
            this.chatSlide = targetSlide;
         }

         this.chatPanel.offsetY = -this.chatSlide;
      }

      // The compact touch chat shows five lines; the desktop chat shows six, or eight while
      // typing.
      int maxVisible = minimal?5:(this.chatOpen?8:6);
      int slotIndex = 0;

      // Runs from newest to oldest, so slot 0 holds the latest line. While the chat is open,
      // expired lines count too, so older history shows again.
      for(int i = this.chatEntries.size - 1; i >= 0; --i) {
         GameHud.TimedEntry entry = this.chatEntries.get(i);
         entry.timeLeft -= delta;
         boolean visible = (this.chatOpen || entry.timeLeft > 0.0F) && slotIndex < maxVisible;
         entry.panel.visible = visible;
         if(visible) {
            // A closed chat fades each line over its last second, with alpha equal to the time
            // left, capped at one.
            entry.panel.alpha = this.chatOpen?1.0F:Math.min(1.0F, entry.timeLeft);
            // Compact mode stacks upward in steps of 20, with the newest line at 80 and the fifth
            // at 0. Desktop moves down 19 per slot, starting at -4.
            entry.panel.offsetY = minimal?(float)((4 - slotIndex) * 20):(float)(-(slotIndex * 19 + 4));
            ++slotIndex;
         }
      }

   }

   /**
    * Builds the death panel for the local player and ends the local streak. It shows the killer's
    * name, the killer's health and armor (unless the death was a fall or the local player's own
    * doing), the weapon, and, outside round modes, the respawnTimer countdown line. It then rebuilds
    * the weapon bag.
    */
   public void onDeath(int killerId, int weapon, int killerHp, int killerShield, int killerMaxShield) {
      this.killStreak = 0;
      // Round modes always use 8 s; other modes take the value from
      // aggregateGearStats().randomUpTo(5).
      this.respawnTimer = Network.rounds(this.matchStart.mode)?8.0F:GameState.aggregateGearStats().randomUpTo(5.0F);
      // replace any existing death log
      if (this.deathLogPanel != null) this.deathLogPanel.removeFromParent();
      boolean showKiller = weapon != Network.FALL_WEAPON && killerId != this.session.myId;
      boolean withShield = killerMaxShield > 0;
      // Height of the killer block: 60 with an armor row, 34 without, and 0 when the killer is not
      // shown. Later rows are pushed down by this amount.
      float extra = showKiller ? (withShield ? 60.0F : 34.0F) : 0.0F;

      // the death log layout grows by the height of the killer block
      UiElement base = this.context.uiLayout.getElement("InGameUI/DeathLog");
      // A resized descriptor is used only when there is a killer block.
      UiElement desc = extra > 0.0F ? base.withSize(base.width, base.height + extra) : base;
      this.deathLogPanel = this.stage.addChild(new Widget(desc));

      Widget line = this.createPanel("InGameUI/DeathLogName", this.deathLogPanel);
      line.setChildText("PlayerName", killerId == this.session.myId?Localizer2.pick("Voc\u00ea mesmo", "Yourself"):this.session.name(killerId));

      if (showKiller) {
         // dark background behind the killer's health block
         Widget kh = this.deathLogPanel.addChild(new Widget(MenuScreen.makeDescriptor("KillerHealth", new String[]{"width", "260", "height", String.valueOf(extra)})));
         kh.setOffset(0.0F, 60.0F);
         kh.addChild(new Widget(MenuScreen.makeDescriptor("BG", new String[]{"type", "Rect", "width", "260", "height", String.valueOf(extra), "color", "000000", "opacity", "60"})));
         Widget hpRow = this.createPanel("InGameUI/HealthInfo", kh);
         // The layout anchors the row to the screen's bottom; here it goes to the top of the block.
         hpRow.offsetY = hpRow.data.paddingY + hpRow.data.height - extra;
         Widget hpGauge = this.createPanel("InGameUI/HPBar", hpRow);
         // The health bar is scaled against 100, so 45 HP fills 0.45. The number turns red at 30
         // or below, and the bar below 30.
         int hp = Math.max(0, killerHp);
         hpRow.setChildText("TextHP", String.valueOf(hp));
         hpRow.findChild("TextHP").color = hp <= 30 ? redColor : null;
         hpGauge.findChild("Slider").scale = hp / 100.0F;
         hpGauge.findChild("Slider").color = hp < 30 ? redColor : null;
         // AC row only when the killer wore armor
         Widget acSlot = hpRow.findChild("AC");
         hpRow.findChild("TextAC").visible = withShield;
         acSlot.visible = withShield;
         if (withShield) {
            Widget acGauge = this.createPanel("InGameUI/ACBar", hpRow);
            // The armor fraction is clamped to 0..1, so 25 of 50 gives 0.5; below 0.3 the bar
            // turns red. killerMaxShield is above zero in this branch, so the division is defined.
            float acPct = Math.min(1.0F, (float)Math.max(0, killerShield) / killerMaxShield);
            hpRow.setChildText("TextAC", String.valueOf(Math.max(0, killerShield)));
            acGauge.findChild("Slider").scale = acPct;
            acGauge.findChild("Slider").color = acPct < 0.3F ? redColor : null;
         }
      }

      Widget weaponLine = this.createPanel("InGameUI/DeathLogGun", this.deathLogPanel);
      if (extra > 0.0F) {
         // Moved below the killer block, which itself starts at 60.
         weaponLine.setOffset(0.0F, 60.0F + extra);
      }
      if(weapon == Network.FALL_WEAPON) {
         // A fall replaces the killer name set above and leaves the weapon name blank.
         line.setChildText("PlayerName", Localizer2.pick("Queda", "Fall"));
         weaponLine.setChildText("Name", "");
      } else {
         WeaponDef wd = WeaponDef.getByOnlineId(weapon);
         weaponLine.setChildText("Name", wd.name);
         WeaponPreview.attachPreview(weaponLine.findChild("IMG"), wd, 220.0F, 100.0F);
      }

      if(!Network.rounds(this.matchStart.mode)) {
         Widget timeLine = this.createPanel("InGameUI/DeathLogTime", this.deathLogPanel);
         // The time line keeps its layout position unless there is a killer block, in which case
         // it moves to 110 plus extra, under the weapon line.
         if (extra > 0.0F) timeLine.setOffset(0.0F, 110.0F + extra);
      }

      this.deathLogPanel.show();
      // The bag is removed and the field cleared, so rebuildWeaponBag treats this as a first
      // creation and plays its show animation.
      if (this.weaponBag != null) this.weaponBag.removeFromParent();
      this.weaponBag = null;
      this.rebuildWeaponBag();
   }

   /** Fades out and discards the death log. */
   void clearDeathLog() {
      if (this.deathLogPanel == null) return;
      Widget panel = this.deathLogPanel;
      // The field is cleared before the fade starts, so a new death log can be built at once while
      // the old widget removes itself when its fade ends.
      this.deathLogPanel = null;
      panel.hide(panel::removeFromParent);
   }

   /** Fades out and discards the death log and the weapon bag. */
   public void clearAll() {
      if (this.deathLogPanel != null) {
         Widget panel = this.deathLogPanel;
         this.deathLogPanel = null;
         panel.hide(panel::removeFromParent);
      }
      if (this.weaponBag != null) {
         Widget bag = this.weaponBag;
         this.weaponBag = null;
         bag.hide(bag::removeFromParent);
      }
   }

   private static final String[] weaponSlotPaths = new String[]{"InGameUI/WeaponSlot1", "InGameUI/WeaponSlot2", "InGameUI/WeaponSlot3", "InGameUI/WeaponSlot4"};
   private static final int weaponSlotCount = 6;

   /**
    * Rebuilds the weapon bag from scratch out of PlayerState's active bag. It makes four slot
    * plates with name and preview, stars on the first two slots, and two bag buttons. Any existing
    * panel is removed first. Only a first creation plays the show animation, so switching bags
    * does not replay it.
    */
   public void rebuildWeaponBag() {
      boolean firstCreate = this.weaponBag == null;
      if (this.weaponBag != null) {
         this.weaponBag.removeFromParent();
      }
      this.weaponBag = this.createPanel("InGameUI/WeaponBag", this.stage);
      this.createPanel("InGameUI/WeaponSlotSplit", this.weaponBag);
      String[] slots = GameState.bags[GameState.activeBag];

      for(int slot = 0; slot < weaponSlotPaths.length; ++slot) {
         Widget slotPlate = this.createPanel(weaponSlotPaths[slot], this.weaponBag);
         // Slots past the end of the bag's array, or with a name findByName does not know, stay as
         // empty plates.
         WeaponDef wd = slot < slots.length ? WeaponDef.findByName(slots[slot]) : null;
         if(wd != null) {
            slotPlate.setChildText("Gun", wd.name);
            // Even slots have a 242-wide plate and odd slots a 160-wide one; the preview is given
            // 20 less than the plate.
            float iconW = slot % 2 == 0 ? 242.0F : 160.0F;
            WeaponPreview.attachPreview(slotPlate.findChild("IMG"), wd, iconW - 20.0F, 40.0F);
            // Only the first two slots get stars, and only for a weapon with star members and a
            // level above zero.
            if(slot < 2 && StarRating.hasMembers(wd) && GameState.getWeaponLevel(wd.name) > 0) {
               Widget stars = this.createPanel("UpgradeStar/ListStar", slotPlate);
               stars.setOffset(slot == 0?20.0F:75.0F, 62.0F);
               StarRating.setSmallStars(stars, GameState.getWeaponLevel(wd.name));
            }
         }
      }

      Widget bag1 = this.createPanel("InGameUI/WeaponBag1", this.weaponBag);
      Widget bag2 = this.createPanel("InGameUI/WeaponBag2", this.weaponBag);
      // The active bag's background is opaque and the other is dimmed to a quarter.
      bag1.findChild("BG1").alpha = GameState.activeBag == 0?1.0F:0.25F;
      bag2.findChild("BG1").alpha = GameState.activeBag == 1?1.0F:0.25F;
      // The second bag shows 2 when owned and + otherwise; a click passes 1 in both cases.
      bag2.setChildText("Text", GameState.bag2Owned?"2":"+");
      if (this.weaponSlotListener != null) {
         bag1.onClick = () -> {
            this.weaponSlotListener.accept(0);
         };
         bag2.onClick = () -> {
            this.weaponSlotListener.accept(1);
         };
      }
      if (firstCreate) this.weaponBag.show();
   }

   /**
    * Shows the end-of-match background and a win or lose icon. A winner of 3 is always a loss. A
    * positive winner is a team number compared with the local team. Zero or less is a negated
    * player id, so -7 means player 7 won. The round icon, large text and death log are hidden.
    */
   public void onMatchEnd(int winner) {
      Network.PlayerInfo mine = this.session.me();
      boolean won;
      if(winner == 3) {
         won = false;
      } else if(winner > 0) {
         won = mine != null && mine.team == winner;
      } else {
         won = -winner == this.session.myId;
      }

      // A new background and icon are created on every call; hideMatchResult only hides them.
      this.matchResultBg = this.createPanel("MatchResultUI/BG", this.stage);
      this.matchResultBg.show();
      if(this.roundIconPanel != null) {
         this.roundIconPanel.visible = false;
      }

      if(this.largeText != null) {
         this.largeText.visible = false;
      }

      this.resultIcon = this.createIconPanel("ResultIcon", 150.0F, 40.0F);
      SpriteSheet sheet = this.context.getSprite("GameUI");
      // Without the GameUI sheet or the frame group, the icon stays empty but is still shown.
      SpriteSheet.FrameGroup group = sheet == null?null:sheet.findGroup(won?"F_WIN":"F_LOSE");
      if(group != null) {
         this.resultIcon.findChild("Icon").texture = group.frames.first().region;
      }

      this.resultIcon.visible = true;
      if(this.deathLogPanel != null) {
         this.deathLogPanel.visible = false;
      }

   }

   /**
    * Hides the match result and any rewards. Setting rewardIndex to the count stops updateRewards
    * from revealing the rest.
    */
   public void hideMatchResult() {
      if(this.matchResultBg != null) {
         this.matchResultBg.hide(null);
      }

      if(this.resultIcon != null) {
         this.resultIcon.visible = false;
      }

      if(this.congratText != null) {
         this.congratText.hide(null);
      }

      for(Widget reward : this.rewardNodes) {
         reward.visible = false;
      }

      this.rewardIndex = this.rewardNodes.size;
   }

   /**
    * Reward panels created by showRewards and revealed one at a time by updateRewards.
    */
   private final Array<Widget> rewardNodes = new Array<>();
   private Widget congratText;
   private float rewardDelay;
   private int rewardIndex;
   private SoundBank rewardSound;

   /**
    * Builds up to six hidden reward panels and returns how many seconds the reveal will take. The
    * first appears after 1 s and each further one 0.5 s later, so three rewards take 2 s. With no
    * rewards, or once rewards were already shown, nothing happens and 0 is returned. congratText
    * is never cleared, so this runs at most once per HUD.
    */
   public float showRewards(String[] names, int[] icons, SoundBank soundBank) {
      int count = names != null && icons != null?Math.min(6, Math.min(names.length, icons.length)):0;
      if(count == 0 || this.congratText != null) {
         return 0.0F;
      }
      this.rewardSound = soundBank;
      this.congratText = this.createPanel("MatchResultUI/CongratText", this.stage);
      this.congratText.setChildText("Text", Localizer2.pick("PARAB\u00c9NS AOS JOGADORES QUE GANHARAM CAIXA", "CONGRATULATED THE PLAYERS GOT REWARDED"));
      this.congratText.show();

      for(int index = 0; index < count; ++index) {
         Widget reward = this.createPanel("MatchResultUI/Reward", this.stage);
         // Panels are centred in a row 140 apart, so three rewards sit at -140, 0 and 140.
         reward.offsetX = ((float)index - (float)(count - 1) / 2.0F) * 140.0F;
         int boxId = icons[index];
         // A negative box id leaves the icon empty.
         SpriteSheet sheet = boxId < 0?null:this.context.getSprite(BoxRegistry.getBoxSprite(boxId));
         SpriteSheet.FrameGroup group = sheet == null?null:sheet.findGroup(BoxRegistry.getBoxFrame(boxId));
         if(group != null) {
            reward.findChild("Icon").texture = group.frames.first().region;
         }

         reward.findChild("Icon").setOffset(0.0F, 0.0F);
         reward.findChild("Text").text = names[index];
         reward.visible = false;
         this.rewardNodes.add(reward);
      }

      this.rewardIndex = 0;
      this.rewardDelay = 1.0F;
      return 1.0F + 0.5F * (float)(count - 1);
   }

   /**
    * Each time the delay runs out, reveals one reward and plays a chime, then waits 0.5 s before
    * the next.
    */
   private void updateRewards(float delta) {
      if(this.rewardIndex < this.rewardNodes.size) {
         this.rewardDelay -= delta;
         if(!(this.rewardDelay > 0.0F)) {
            this.rewardNodes.get(this.rewardIndex++).visible = true;
            this.rewardDelay = 0.5F;
            if(this.rewardSound != null) {
               this.rewardSound.playSimple("sfx_menu_cash_reward");
            }

         }
      }
   }

   /**
    * The last whole second written to MatchTime; -1 forces the first write.
    */
   private int lastMatchSecond = -1;
   private int lastFps = -1;
   private int lastPing = -1;
   /**
    * Denominator of the local health bar. For a spectated player the maximum is computed instead.
    */
   public int maxHealth = 100;
   /**
    * The player followed while the local player is dead; used only while local is inactive and
    * this player is alive.
    */
   public Player spectatedPlayer;

   /**
    * A non-negative countdownTimer replaces the match clock on the scoreboard. alert turns it red.
    * With ticking set, update counts it down; without, it stays frozen. Negative seconds are
    * stored as 0.
    */
   void setCountdown(float seconds, boolean alert, boolean ticking) {
      this.countdownTimer = Math.max(0.0F, seconds);
      this.countdownAlert = alert;
      this.countdownTicking = ticking;
   }

   /**
    * -1 means no countdown, so the match clock is shown.
    */
   private float countdownTimer = -1.0F;
   private boolean countdownAlert;
   private boolean countdownTicking;

   // ── Update ────────────────────────────────────────────────────────────

   public void update(float dt, LocalPlayer local, WeaponAmmo ammo, IntMap<Player> players, int ping) {
      // Per-frame update of everything that is timed or mirrored from game state. While the
      // countdown banner runs, the match clock and countdown are frozen. Once it ends, both tick
      // and the banner's GO hold is faded out.
      if(this.countBannerTimer > 0.0F) {
         this.updateCountBanner(dt);
      } else {
         this.timeLeft = Math.max(0.0F, this.timeLeft - dt);
         if(this.countdownTimer >= 0.0F && this.countdownTicking) {
            this.countdownTimer = Math.max(0.0F, this.countdownTimer - dt);
         }

         if(this.countBannerHold > 0.0F) {
            this.updateCountBanner(dt);
         }
      }

      // Shows the countdown when one is set, otherwise the match time. ceil rounds up, so 59.2 s
      // shows 01:00 and 0.4 s shows 00:01.
      float t = this.countdownTimer < 0.0F ? this.timeLeft : this.countdownTimer;
      int sec = MathUtils.ceil(t);
      if(sec != this.lastMatchSecond) {
         this.lastMatchSecond = sec;
         this.matchResultPanel.setChildText("MatchTime", String.format("%02d:%02d", sec / 60, sec % 60));
      }

      // Red when under 30 seconds or while an alert countdown is set.
      this.matchResultPanel.findChild("MatchTime").color = !(t < 30.0F) && (!(this.countdownTimer >= 0.0F) || !this.countdownAlert)?null:redColor;
      this.updateTeamList(local, players);

      // while dead, the bars follow the spectated teammate's health and armor
      Player spectating = (this.spectatedPlayer != null && !local.active && this.spectatedPlayer.alive) ? this.spectatedPlayer : null;

      // Health, maximum health, armor and weapon all come from the spectated player when there is
      // one.
      int health = Math.max(0, spectating != null ? spectating.health : local.health);
      // The health kit panel needs at least one kit and an active local player. Its background is
      // dimmed to 0.45 unless bagActive is set.
      this.regenPanel.visible = GameState.healthKits > 0 && local.active;
      this.regenPanel.setChildText("Num", String.valueOf(GameState.healthKits));
      this.regenPanel.findChild("BG").alpha = this.bagActive ? 1.0F : 0.45F;
      this.healthPanel.setChildText("TextHP", String.valueOf(health));
      this.healthPanel.findChild("TextHP").color = health <= 30 ? redColor : null;
      // A spectated player's maximum health is derived by GameBalance from character and back
      // item; the local one comes from maxHealth.
      int maxHp = spectating != null ? GameBalance.healthFor(spectating.playerInfo.character, ItemDef.findByName(spectating.playerInfo.back)) : this.maxHealth;
      this.hpBar.findChild("Slider").scale = Math.min(1.0F, (float)health / maxHp);
      int armor = Math.max(0, spectating != null ? spectating.armor : local.armor);
      int maxArmor = spectating != null ? spectating.maxArmor : local.maxArmor;
      // Without an armor maximum the bar is empty, avoiding a division by zero.
      float acFraction = maxArmor > 0 ? Math.min(1.0F, (float)armor / maxArmor) : 0.0F;
      this.healthPanel.setChildText("TextAC", String.valueOf(armor));
      this.acBar.findChild("Slider").scale = acFraction;
      // same warning tint as HP, but only when there is an armor value
      this.acBar.findChild("Slider").color = maxArmor > 0 && acFraction < 0.3F ? redColor : null;
      this.hpBar.findChild("Slider").color = health < 30 ? redColor : null;
      // while spectating, show the spectated player's weapon
      WeaponDef wd = spectating != null ? WeaponDef.getByOnlineId(spectating.playerInfo.weapon) : ammo.data;
      // The preview is rebuilt only when the weapon name changes.
      if(!wd.name.equals(this.lastGunName)) {
         this.lastGunName = wd.name;
         this.gunIcon.children.clear();
         WeaponPreview.attachPreview(this.gunIcon, wd, 80.0F, 34.0F);
      }

      // Grenades, melee weapons, bombs and spectating hide the reserve count. The magazine count
      // is hidden for melee, bombs and spectating, but still shows for grenades.
      boolean melee = ammo.data.melee || ammo.data.grenade || ammo.data.bomb || spectating != null;
      this.switchWeaponElement.setChildText("Text1", !ammo.data.melee && !ammo.data.bomb && spectating == null?String.valueOf(ammo.magAmmo):"").setChildText("Text2", melee ? "" : "/ " + ammo.reserveAmmo);
      this.switchWeaponElement.findChild("Text1").color = ammo.magAmmo == 0 ? redColor : null;
      this.reloadBar.visible = ammo.isReloading() && local.active;
      this.reloadBar.findChild("Slider").scale = ammo.getReloadProgress();
      // Neither warning shows for those weapons. Out of ammo means both magazine and reserve are
      // empty. Otherwise, an empty magazine with no reload running asks for a reload.
      boolean outOfAmmo = !melee && local.active && ammo.magAmmo == 0 && ammo.reserveAmmo == 0;
      this.warningPanel.visible = !melee && (outOfAmmo || local.active && ammo.magAmmo == 0 && !ammo.isReloading());
      this.warningPanel.setChildText("Text", outOfAmmo ? Localizer2.pick("SEM MUNI\u00c7\u00c3O", "OUT OF AMMO") : Localizer2.pick("RECARREGUE", "RELOAD") + (TouchControls.enabled ? "" : " [" + KeyBindings.primaryKeyName(KeyBindings.Action.RELOAD) + "]"));
      int fps = Gdx.graphics.getFramesPerSecond();
      // The info text is rebuilt only when fps or ping changes, so no new string is built on most
      // frames.
      if(fps != this.lastFps || ping != this.lastPing) {
         this.lastFps = fps;
         this.lastPing = ping;
         this.infoLabel.text = fps + " fps   ping " + ping + " ms";
      }

      // The death log shows respawnTimer rounded up, counting down to zero.
      if(this.deathLogPanel != null) {
         this.respawnTimer = Math.max(0.0F, this.respawnTimer - dt);
         Widget timeLine = this.deathLogPanel.findChild("InGameUI/DeathLogTime");
         if(timeLine != null) {
            timeLine.setChildText("Text", String.valueOf(MathUtils.ceil(this.respawnTimer)));
         }
      }

      this.updateKillIcon(dt);
      this.updateSounds(dt);
      this.mediumTimer = fadeTimer(this.mediumText, this.mediumTimer, dt);
      this.largeTimer = fadeTimer(this.largeText, this.largeTimer, dt);
      this.roundIconTimer = fadeTimer(this.roundIconPanel, this.roundIconTimer, dt);
      this.updateRewards(dt);
      // The medium banner fades at 0.5 alpha per second. The rampage panel is held until
      // rampageTimer runs out and then fades.
      fadeOut(this.mediumTextPanel, dt, 0.5F);
      if(this.rampageTimer > 0.0F) {
         this.rampageTimer -= dt;
      } else {
         fadeOut(this.rampagePanel, dt, 2.5F);
      }

      // Kill-feed lines are stacked 20 apart and removed when they expire.
      updateLogEntries(this.logEntries, dt, 20.0F, 175.0F);
      this.updateChat(dt);
      this.flashTimer -= dt;
      this.hitFlashTimer = Math.max(0.0F, this.hitFlashTimer - dt);
      this.targetFlashTimer = Math.max(0.0F, this.targetFlashTimer - dt);
      // Phase for the low-health pulse, kept within one turn of 2π radians.
      this.pulsePhase = (this.pulsePhase + dt) % 6.2831855F;
      // The blood overlay always reads the local player's health, even while spectating.
      this.localHealth = local.health;
      // The direction indicator needs the attacker to still be in the players map.
      this.targetVisible = this.target != null && players.containsKey(this.target.playerInfo.id);
      if(this.targetVisible) {
         Vector3 direction = (new Vector3(this.target.getPosition())).sub(local.camera.position);
         // Angle in degrees toward the attacker: atan2 of the negated x and z offsets from the
         // camera, minus the local yaw, so the indicator turns with the player's facing.
         this.bloodAngle = MathUtils.atan2(-direction.x, -direction.z) * 57.295776F - local.yaw;
      }

   }

   /**
    * Lowers a visible panel's alpha by speed per second and hides the panel at zero; at speed 0.5
    * a full panel takes 2 s.
    */
   private static void fadeOut(Widget panel, float delta, float speed) {
      if(!panel.visible) {
         return;
      } else {
         panel.alpha -= delta * speed;
         if(panel.alpha <= 0.0F) {
            panel.visible = false;
         }

      }
   }

   /**
    * Ages the entries, fades each over its last second, removes the expired ones, then sets
    * offsets by position. Walking backward keeps removeIndex from skipping. With positive spacing
    * the oldest entry sits at 0 and each newer one a step higher (20, 40, …); a non-positive
    * spacing reverses the order.
    */
   private static void updateLogEntries(Array<GameHud.TimedEntry> entries, float delta, float spacing, float maxOffset) {
      for(int index = entries.size - 1; index >= 0; --index) {
         GameHud.TimedEntry entry = entries.get(index);
         entry.timeLeft -= delta;
         entry.panel.alpha = Math.min(1.0F, entry.timeLeft);
         if(entry.timeLeft <= 0.0F) {
            entry.panel.removeFromParent();
            entries.removeIndex(index);
         }
      }

      for(int index = 0; index < entries.size; ++index) {
         GameHud.TimedEntry entry = entries.get(index);
         entry.panel.offsetY = spacing > 0.0F?index * spacing:(float)(entries.size - 1 - index) * spacing;
      }

   }

   /**
    * Redraws the team icons. All ten Team<t><slot> icons are hidden first. In team modes, each
    * player on team 1 or 2 then takes the next free slot of their team, up to five, in the session
    * map's iteration order.
    */
   private void updateTeamList(LocalPlayer local, IntMap<Player> players) {
      boolean team = Network.teams(this.matchStart.mode);
      Network.PlayerInfo myInfo = this.session.me();
      int[] teamCounts = new int[]{0, 0};

      for(int teamIndex = 1; teamIndex <= 2; ++teamIndex) {
         for(int slot = 1; slot <= 5; ++slot) {
            this.matchResultPanel.findChild("Team" + teamIndex + slot).visible = false;
         }
      }

      if(!team) {
         return;
      }

      for(Network.PlayerInfo info : this.session.players.values()) {
         if(info.team >= 1 && info.team <= 2 && teamCounts[info.team - 1] < 5) {
            // The local player's alive state comes from local.active; anyone else must be in
            // players and alive.
            boolean alive = info.id == this.session.myId?local.active:players.get(info.id) != null && players.get(info.id).alive;
            Widget slotIcon = this.matchResultPanel.findChild("Team" + info.team + ++teamCounts[info.team - 1]);
            slotIcon.visible = true;
            // Dead players get the dead icon, living teammates the green one and living opponents
            // the red one.
            slotIcon.regionName = !alive?"F_TEAM_DEAD":(myInfo != null && info.team == myInfo.team?"F_TEAM_GREEN":"F_TEAM_RED");
         }
      }

   }

   /**
    * Draws the full-screen blood overlay. Below 30 health it pulses between 0.1 and 0.5 alpha. A
    * recent hit replaces that with the hit timer divided by 3, fading from 1 to 0 over three
    * seconds, even when that is lower than the pulse.
    */
   public void drawBlood(Camera camera, float delta) {
      float alpha = this.localHealth < 30?0.3F + MathUtils.sin(this.pulsePhase) * 0.2F:0.0F;
      if(this.hitFlashTimer > 0.0F) {
         alpha = this.hitFlashTimer / 3.0F;
      }

      if(alpha <= 0.0F) {
         return;
      } else {
         // Loading is tried only once. The flag is set before the file check, so a missing texture
         // is not looked up again.
         if(!this.bloodLoaded) {
            this.bloodLoaded = true;
            FileHandle dir = Gdx.files.internal("gwm/Textures/Blood");
            if(dir.child("BloodOverlay.png").exists()) {
               this.bloodTexture = AlphaMaskLoader.loadTextureWithMask(dir.child("BloodOverlay.png"), dir.child("BloodOverlayAlpha.png"), false);
               this.bloodTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            }
         }

         if(this.bloodTexture == null) {
            return;
         } else {
            SpriteBatch batch = this.context.batch;
            batch.setProjectionMatrix(this.context.camera.combined);
            batch.begin();
            batch.setColor(1.0F, 1.0F, 1.0F, Math.min(1.0F, alpha));
            batch.draw(this.bloodTexture, 0.0F, 0.0F, this.context.worldWidth, this.context.worldHeight);
            batch.setColor(Color.WHITE);
            batch.end();
         }
      }
   }

   private static final Color allyColor = new Color(0.0F, 0.90588236F, 0.1882353F, 1.0F);
   private static final Color enemyColor = new Color(1.0F, 0.0F, 0.0F, 1.0F);
   private static final float flashDuration = 3.0F;
   /**
    * Maps a player id to the seconds left for showing that attacker on the minimap, even when out
    * of sight.
    */
   private final IntFloatMap damageMarkers = new IntFloatMap();
   private static final int MAX_PLAYER_LABELS = 10;
   /**
    * Per-label scratch arrays filled by updateMarkers and read by layoutMarkers, indexed by label
    * number. Their ten entries match the ten-label cap.
    */
   private final float[] labelX = new float[10];
   private final float[] labelY = new float[10];
   private final float[] labelWidth = new float[10];
   private final float[] labelDistance = new float[10];
   /**
    * Sort buffer of label indices, boxed so Arrays.sort can take a comparator.
    */
   private final Integer[] labelOrder = new Integer[10];
   private final GlyphLayout labelLayout = new GlyphLayout();
   private static final float labelSpacing = 16.0F;

   /**
    * Builds this frame's minimap markers and name labels. Attacker timers are aged first. Allies
    * are always marked, living inactive enemies are skipped, and other enemies are marked when in
    * line of sight or recently attacking. Up to ten living, visible players get a name label
    * projected into UI coordinates, which layoutMarkers then spreads apart.
    */
   public void updateMarkers(float delta, Camera camera, GameWorld world, LocalPlayer local, IntMap<Player> players) {
      IntFloatMap.Entries labels = this.damageMarkers.entries();

      while(labels.hasNext()) {
         IntFloatMap.Entry entry = labels.next();
         // An entry that would reach zero this frame is removed; the others lose delta.
         if(entry.value <= delta) {
            labels.remove();
         } else {
            this.damageMarkers.put(entry.key, entry.value - delta);
         }
      }

      Network.PlayerInfo localInfo = this.session.me();
      boolean isTeamMode = Network.teams(this.matchStart.mode) && localInfo != null;
      int labelCount = 0;
      this.minimapMarkerCount = 0;
      // Scale from screen pixels to UI world units, used to convert the projected positions.
      float xRatio = this.context.worldWidth / (float)Gdx.graphics.getWidth();
      float yRatio = this.context.worldHeight / (float)Gdx.graphics.getHeight();

      for(Player playerState : players.values()) {
         if(!playerState.hasState()) {
            continue;
         }
         boolean isEnemy = !isTeamMode || playerState.playerInfo.team != localInfo.team;
         if(isEnemy && playerState.alive && !playerState.isActive()) {
            continue;
         }
         // The line-of-sight point is at 90 percent of the player's height.
         this.projectedVector.set(playerState.getPosition()).add(0.0F, playerState.getHeight() * 0.9F, 0.0F);
         float distance = this.scratchVector.set(this.projectedVector).sub(camera.position).len();
         // Allies count as visible. An enemy is visible when practically at the camera, or inside
         // the view frustum with nothing hit along the ray until 0.3 short of the target.
         // scratchVector is scaled to the unit direction for the raycast.
         boolean visible = !isEnemy || distance < 0.01F || camera.frustum.pointInFrustum(this.projectedVector) && world.raycast(camera.position, this.scratchVector.scl(1.0F / distance), distance, null) >= distance - 0.3F;
         if(!isEnemy || visible || this.damageMarkers.containsKey(playerState.playerInfo.id)) {
            // Markers are pooled: the list only grows, and minimapMarkerCount tells how many are
            // in use this frame.
            if(this.minimapMarkerCount == this.minimapMarkers.size) {
               this.minimapMarkers.add(new MiniMap.MapIcon());
            }

            MiniMap.MapIcon marker = this.minimapMarkers.get(this.minimapMarkerCount++);
            marker.position.set(playerState.getPosition());
            marker.label = isEnemy ? (playerState.alive ? "F_MINIMAP_ENEMY" : "F_MINIMAP_ENEMY_DEAD") : (playerState.alive ? "F_MINIMAP_ALLIES" : "F_MINIMAP_ALLIES_DEAD");
         }
         if(playerState.alive && visible && labelCount < 10) {
            // The label point rises with distance, from 1.8 above the position up to 2.5 at 300
            // units or more; at 150 units it is 2.15.
            this.projectedVector.set(playerState.getPosition()).add(0.0F, 1.8F + 0.7F * Math.min(1.0F, distance / 300.0F), 0.0F);
            // Points behind the camera are skipped before projecting.
            if(camera.direction.dot(this.scratchVector.set(this.projectedVector).sub(camera.position)) <= 0.0F) {
               continue;
            }

            camera.project(this.projectedVector);
            // Label widgets are pooled in aliveWidgets; a new one is made only when the pool is
            // too short.
            Widget labelWidget = labelCount < this.aliveWidgets.size ? this.aliveWidgets.get(labelCount) : this.createMarkerWidget();
            labelWidget.visible = true;
            // the bomb carrier is marked with [C4]
            String markerName = PlayerNameFormatter.formatName(playerState.playerInfo);
            if (playerState.playerInfo.id == this.bombCarrierId) markerName += " [C4]";
            labelWidget.setChildText("Text", markerName);
            this.labelX[labelCount] = this.projectedVector.x * xRatio;
            // Window y from project grows upward, so it is flipped against the window height
            // before scaling.
            this.labelY[labelCount] = ((float)Gdx.graphics.getHeight() - this.projectedVector.y) * yRatio;
            // The width is measured on the name with its <digit> colour codes removed, since those
            // are not drawn.
            this.labelLayout.setText(this.context.getFont(labelWidget.findChild("Text").data.font), markerName.replaceAll("<[0-9]>", ""));
            this.labelWidth[labelCount] = this.labelLayout.width;
            this.labelDistance[labelCount] = distance;
            ++labelCount;
            labelWidget.findChild("Text").color = isEnemy ? enemyColor : allyColor;
            labelWidget.findChild("Text").palette = PlayerNameFormatter.RARITY_COLORS;
         }
      }

      // Pooled labels beyond this frame's count are hidden.
      for(int i = labelCount; i < this.aliveWidgets.size; ++i) {
         this.aliveWidgets.get(i).visible = false;
      }

      this.layoutMarkers(labelCount);
   }

   /**
    * Spreads overlapping labels apart, nearest first. Each label is checked against every nearer
    * label already placed. On overlap its y is set 16 below that label's, and the check repeats,
    * at most ten times. Overlap means centres closer in x than half the summed widths plus 4, and
    * closer than 16 in y. For example, widths 60 and 40 at x 100 and 140 overlap, since 40 < 54.
    */
   private void layoutMarkers(int count) {
      for(int i = 0; i < count; ++i) {
         this.labelOrder[i] = Integer.valueOf(i);
      }

      Arrays.sort(this.labelOrder, 0, count, (left, right) -> {
         return Float.compare(this.labelDistance[left.intValue()], this.labelDistance[right.intValue()]);
      });

      for(int i = 0; i < count; ++i) {
         int itemIndex = this.labelOrder[i].intValue();

         for(int iter = 0; iter < 10; ++iter) {
            boolean overlapped = false;

            for(int j = 0; j < i; ++j) {
               int other = this.labelOrder[j].intValue();
               if(Math.abs(this.labelX[itemIndex] - this.labelX[other]) < (this.labelWidth[itemIndex] + this.labelWidth[other]) / 2.0F + 4.0F && Math.abs(this.labelY[itemIndex] - this.labelY[other]) < 16.0F) {
                  this.labelY[itemIndex] = this.labelY[other] - 16.0F;
                  overlapped = true;
               }
            }

            if(!overlapped) {
               break;
            }
         }

         Widget labelWidget = this.aliveWidgets.get(itemIndex);
         // The offset puts the widget's centre on the label point, using the descriptor's size.
         labelWidget.setOffset(this.labelX[itemIndex] - labelWidget.data.width / 2.0F, this.labelY[itemIndex] - labelWidget.data.height / 2.0F);
      }

   }

   final com.badlogic.gdx.utils.IntMap<Vector3> playerPositions = new com.badlogic.gdx.utils.IntMap<>();

   /**
    * Adds one more pooled name label under namesPanel.
    */
   private Widget createMarkerWidget() {
      Widget label = this.createPanel("InGameUI/PlayerName", this.namesPanel);
      this.aliveWidgets.add(label);
      return label;
   }

   /**
    * Draws the minimap with the fixed markers plus this frame's player markers from updateMarkers.
    * While spectating, the map is centred on and turned with the spectated player. That player's
    * own marker, matched by position within 0.001, is left out.
    */
   public void updateMinimap(LocalPlayer local) {
      if (!this.minimap.isLoaded()) return;
      this.drawMarkers.clear();
      this.drawMarkers.addAll(this.fixedMarkers);

      Player specTarget = (this.spectatedPlayer != null && !local.active && this.spectatedPlayer.alive) ? this.spectatedPlayer : null;
      for (int i = 0; i < this.minimapMarkerCount; i++) {
         MiniMap.MapIcon marker = this.minimapMarkers.get(i);
         if (specTarget != null && marker.position.epsilonEquals(specTarget.getPosition(), 0.001F)) continue;
         this.drawMarkers.add(marker);
      }
      // while spectating, the map is centered on the spectated player
      if (specTarget != null) {
         this.minimap.drawMap(this.context, this.minimapNode, specTarget.getPosition(), specTarget.yaw, this.drawMarkers);
      } else {
         this.minimap.drawMap(this.context, this.minimapNode, local.getPosition(), local.yaw, this.drawMarkers);
      }
   }

   /**
    * Adds a marker kept for every later minimap draw; nothing in this class removes fixed markers.
    */
   void addMinimapMarker(Vector3 position, String spriteFrame) {
      MiniMap.MapIcon icon = new MiniMap.MapIcon();
      icon.position.set(position);
      icon.label = spriteFrame;
      this.fixedMarkers.add(icon);
   }

   private final Array<MiniMap.MapIcon> drawMarkers = new Array<>();
   private final Array<MiniMap.MapIcon> fixedMarkers = new Array<>();
   /**
    * Seconds left on the countdown banner. While this is above zero, update freezes the match
    * clock.
    */
   float countBannerTimer;
   private Widget countBanner;
   private Widget countTitle;
   private Widget countSub;
   private Widget countNum;
   /**
    * How long the final GO stays up after the countdown; the banner fades over the last 0.4 s of
    * it.
    */
   private float countBannerHold;
   private int countLastSecond = -1;
   static final Color cyanColor = Color.valueOf("39d1e8");
   static final Color lightRedColor = Color.valueOf("ff4a3d");
   /**
    * True only on a frame where the banner showed a new number or GO. It is reset on every
    * updateCountBanner call.
    */
   boolean countTick;

   /**
    * Shows the countdown banner for the given seconds, with a title and an optional subtitle. The
    * widgets are built once and reused. The state is reset and updateCountBanner(0) runs, so the
    * first number shows at once without setting countTick.
    */
   void showCountBanner(float seconds, String title, Color titleColor, String sub, Color subColor) {
      if(this.countBanner == null) {
         this.countBanner = this.stage.addChild(new Widget(MenuScreen.makeDescriptor("CountBanner", new String[]{"width", "500", "height", "190", "alignX", "Center", "alignY", "Middle", "paddingX", "0", "paddingY", "-115"})));
         this.countBanner.addChild(new Widget(MenuScreen.makeDescriptor("BG", new String[]{"type", "Rect", "color", "000000", "opacity", "72", "width", "500", "height", "190", "alignX", "Left", "alignY", "Top", "paddingX", "0", "paddingY", "0"})));
         this.countBanner.addChild(new Widget(MenuScreen.makeDescriptor("Line", new String[]{"type", "Rect", "color", "ff9000", "opacity", "100", "width", "500", "height", "4", "alignX", "Left", "alignY", "Top", "paddingX", "0", "paddingY", "0"})));
         this.countTitle = this.countBanner.addChild(new Widget(MenuScreen.makeDescriptor("Title", new String[]{"type", "Text", "font", "Roboto", "color", "ffffff", "width", "480", "height", "50", "alignX", "Center", "alignY", "Top", "paddingX", "0", "paddingY", "10", "textAlignX", "Center", "textAlignY", "Middle", "textShadow", "true", "shadowOffsetX", "-1", "shadowOffsetY", "1"})));
         this.countTitle.forceWrap = true;
         this.countSub = this.countBanner.addChild(new Widget(MenuScreen.makeDescriptor("Sub", new String[]{"type", "Text", "font", "ArialBold", "color", "ffffff", "width", "480", "height", "30", "alignX", "Center", "alignY", "Top", "paddingX", "0", "paddingY", "60", "textAlignX", "Center", "textAlignY", "Middle", "textShadow", "true", "shadowOffsetX", "-1", "shadowOffsetY", "1"})));
         this.countSub.forceWrap = true;
         this.countNum = this.countBanner.addChild(new Widget(MenuScreen.makeDescriptor("Num", new String[]{"type", "Text", "font", "Roboto", "color", "ff9000", "width", "480", "height", "90", "alignX", "Center", "alignY", "Top", "paddingX", "0", "paddingY", "94", "textAlignX", "Center", "textAlignY", "Middle", "textShadow", "true", "shadowOffsetX", "-2", "shadowOffsetY", "2"})));
         this.countNum.fontScale = 3.0F;
      }

      this.countBannerTimer = seconds;
      this.countBannerHold = 0.0F;
      this.countLastSecond = -1;
      this.countTitle.text = title;
      this.countTitle.color = titleColor;
      this.countSub.text = sub;
      this.countSub.color = subColor;
      this.countSub.visible = sub != null && !sub.isEmpty();
      this.countBanner.findChild("Line").color = titleColor;
      this.countBanner.visible = true;
      this.countBanner.alpha = 1.0F;
      this.updateCountBanner(0.0F);
   }

   /**
    * Advances the banner. Each new whole second updates the number and sets countTick; the number
    * is red from 3 down and in the accent colour above. At zero it shows GO for a 1.3 s hold.
    * During the hold, alpha is hold/0.4 clamped, so the banner stays opaque for 0.9 s and then
    * fades; 0.2 s left gives 0.5.
    */
   private void updateCountBanner(float dt) {
      this.countTick = false;
      if(this.countBanner == null) {
         return;
      } else {
         if(this.countBannerTimer > 0.0F) {
            this.countBannerTimer = Math.max(0.0F, this.countBannerTimer - dt);
            int second = MathUtils.ceil(this.countBannerTimer);
            if(this.countBannerTimer <= 0.0F) {
               this.countBannerHold = 1.3F;
               this.countNum.text = Localizer2.pick("VALENDO!", "GO!");
               this.countNum.color = greenColor;
               this.countNum.fontScale = 2.0F;
               this.countTick = true;
            } else if(second != this.countLastSecond) {
               this.countLastSecond = second;
               this.countNum.text = String.valueOf(second);
               this.countNum.color = second <= 3?redColor:accentColor;
               this.countNum.fontScale = 3.0F;
               this.countTick = dt > 0.0F;
            }
         } else {
            this.countBannerHold -= dt;
            this.countBanner.alpha = MathUtils.clamp(this.countBannerHold / 0.4F, 0.0F, 1.0F);
            if(this.countBannerHold <= 0.0F) {
               this.countBannerHold = 0.0F;
               this.countBanner.visible = false;
            }

         }
      }
   }

   /**
    * Id of the player whose label gets the [C4] suffix; -1 matches no one.
    */
   int bombCarrierId = -1;

   private Widget mediumText;
   private Widget largeText;
   private Widget roundIconPanel;
   private float mediumTimer;
   private float largeTimer;
   private float roundIconTimer;
   private static final float ROUND_ICON_WIDTH = 150.0F;
   private static final float ROUND_ICON_HEIGHT = 40.0F;
   private static final float ROUND_ICON_WIDTH_ALT = 150.0F;
   private static final float ROUND_ICON_HEIGHT_ALT = 40.0F;
   public static final float LARGE_TEXT_SCALE = 0.8F;
   public boolean scopeOverlay;

   void showMediumText(String text) {
      this.showMediumTextColored(text, Color.WHITE);
   }

   /**
    * Shows a medium line for four seconds; fadeTimer fades its last half second. The panel is
    * created on first use with offsetY 40.
    */
   void showMediumTextColored(String text, Color color) {
      if(this.mediumText == null) {
         this.mediumText = this.createPanel("InGameUI/MatchTextMedium", this.stage);
         this.mediumText.offsetY = 40.0F;
      }

      this.mediumText.setChildText("Text", text);
      this.mediumText.findChild("Text").color = color;
      this.mediumText.visible = true;
      this.mediumText.alpha = 1.0F;
      this.mediumTimer = 4.0F;
   }

   /**
    * Shows large text for duration seconds. On first use it also creates the round icon panel,
    * hidden, before the large text panel.
    */
   void showLargeText(String text, Color color, float duration) {
      if(this.largeText == null) {
         if(this.roundIconPanel == null) {
            this.roundIconPanel = this.createRoundIcon();
            this.roundIconPanel.visible = false;
         }

         this.largeText = this.createPanel("InGameUI/MatchTextLarge", this.stage);
         this.largeText.offsetY = 11.0F;
         this.largeText.findChild("Text").fontScale = 0.8F;
      }

      this.largeText.setChildText("Text", text);
      this.largeText.findChild("Text").color = color;
      this.largeText.visible = true;
      this.largeText.alpha = 1.0F;
      this.largeTimer = duration;
   }

   /**
    * Shows the win or lose icon for duration seconds and hides any medium text. Without the GameUI
    * frame group, the icon keeps its previous texture.
    */
   void showRoundResult(boolean won, float duration) {
      if(this.roundIconPanel == null) {
         this.roundIconPanel = this.createRoundIcon();
      }

      if(this.mediumText != null) {
         this.mediumText.visible = false;
      }

      SpriteSheet sheet = this.context.getSprite("GameUI");
      SpriteSheet.FrameGroup group = sheet == null?null:sheet.findGroup(won?"F_WIN":"F_LOSE");
      if(group != null) {
         this.roundIconPanel.findChild("Icon").texture = group.frames.first().region;
      }

      this.roundIconPanel.visible = true;
      this.roundIconPanel.alpha = 1.0F;
      this.roundIconTimer = duration;
   }

   /** Round result icon panel, centered at the top. */
   private Widget createRoundIcon() {
      return this.createIconPanel("RoundIcon", 150.0F, 40.0F);
   }

   /**
    * Adds a square panel of side iconSize, centred at the top with paddingY, holding one Image
    * child named Icon for callers to fill with a texture.
    */
   private Widget createIconPanel(String name, float iconSize, float paddingY) {
      String size = String.valueOf((int)iconSize);
      Widget panel = this.stage.addChild(new Widget(MenuScreen.makeDescriptor(name, new String[]{"width", size, "height", size, "alignX", "Center", "alignY", "Top", "paddingX", "0", "paddingY", String.valueOf((int)paddingY)})));
      panel.addChild(new Widget(MenuScreen.makeDescriptor("Icon", new String[]{"type", "Image", "width", size, "height", size, "alignX", "Left", "alignY", "Top", "paddingX", "0", "paddingY", "0"})));
      return panel;
   }

   /**
    * True while a round result icon is on screen; fadeTimer hides it when its time ends.
    */
   boolean isRoundResultShown() {
      return this.roundIconPanel != null && this.roundIconPanel.visible;
   }

   /**
    * Counts down a visible panel's timer and returns the new value. Alpha is timer/0.5 clamped, so
    * the panel stays opaque until its last half second; 0.25 s left gives 0.5. The panel is hidden
    * at zero. A hidden or null panel keeps its timer unchanged.
    */
   private static float fadeTimer(Widget panel, float timer, float delta) {
      if (panel == null || !panel.visible) return timer;
      timer -= delta;
      panel.alpha = MathUtils.clamp(timer / 0.5F, 0.0F, 1.0F);
      if (timer <= 0.0F) panel.visible = false;
      return timer;
   }

   public float scopeScale = 1.0F;
   private Texture scopeTexture;
   private TextureRegion scopeRegion;
   private boolean scopeMissing;

   /**
    * Loads the scope overlay once, joining the colour image with its separate alpha image. A
    * missing file sets scopeMissing so the check is not repeated. The region takes the top-left
    * 1920 by 1080 pixels.
    */
   public void loadScopeTexture() {
      if (this.scopeTexture != null || this.scopeMissing) return;
      FileHandle dir = Gdx.files.internal("gwm/Textures/ScopeAim");
      FileHandle rgb = dir.child("ScopeAimH.png");
      if (!rgb.exists()) { this.scopeMissing = true; return; }
      // the colour image is combined with a separate alpha mask
      this.scopeTexture = AlphaMaskLoader.loadTextureWithMask(rgb, dir.child("ScopeAimAlphaH.png"), false);
      this.scopeTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
      this.scopeRegion = new TextureRegion(this.scopeTexture, 0, 0, 1920, 1080);
   }

   /**
    * Draws the scope stretched over the whole UI world, inside the caller's already open batch.
    */
   private void drawScope(SpriteBatch batch) {
      if (this.scopeTexture == null) this.loadScopeTexture();
      if (this.scopeTexture == null) return;
      batch.setColor(Color.WHITE);
      batch.draw(this.scopeRegion, 0.0F, 0.0F, this.context.worldWidth, this.context.worldHeight);
   }

   // ── Draw Crosshair ────────────────────────────────────────────

   public void drawCrosshair(LocalPlayer local, WeaponAmmo ammo) {
      // Draws the crosshair layer in one batch pass. Scoped, it draws the scope overlay and hit
      // cross. A true sniper with a sniper scope gets only the hit cross. Otherwise it draws the
      // spread marker and hit cross. Then comes the damage direction indicator and, when scoped,
      // the health panel again over the overlay. Without the GameUI sheet nothing is drawn.
      SpriteSheet gui = this.context.getSprite("GameUI");
      if (gui == null) return;

      SpriteBatch batch = this.context.batch;
      batch.setProjectionMatrix(this.context.camera.combined);
      batch.begin();

      float cx = this.context.worldWidth / 2.0F;
      float cy = this.context.worldHeight / 2.0F;
      float s = gui.scale;

      if (local.active && this.scopeOverlay) {
         // scoped view
         this.drawScope(batch);
         if (this.flashTimer > 0.0F) {
            batch.setColor(1.0F, 0.15F, 0.15F, 1.0F);
            drawSprites(batch, gui, "F_INGAME_FOCUS_CROSS", cx, cy, s * 0.8F, 0.0F);
         }
      } else if (local.active && ammo.data.trueSniper && ammo.data.hasSniperScope()) {
         // sniper without scope: no crosshair, only the hit marker
         if (this.flashTimer > 0.0F) {
            batch.setColor(1.0F, 0.15F, 0.15F, 1.0F);
            drawSprites(batch, gui, "F_INGAME_FOCUS_CROSS", cx, cy, s * 0.8F, 0.0F);
         }
      } else if (local.active) {
         // crosshair sized by the current spread or the weapon's base focus
         float size = (GameState.xhairDynamic ? ammo.getCurrentSpread() : ammo.data.focusMin) * 0.8F * this.scopeScale;
         float markerScale = s * 0.8F;
         // The marker size follows the current spread when GameState.xhairDynamic is set,
         // otherwise the weapon's focusMin, times 0.8 and scopeScale.
         MarkerRenderer.drawMarker(batch, gui, this.context.whiteRegion, cx, cy, markerScale, size, this.visible);
         if (this.flashTimer > 0.0F) {
            batch.setColor(1.0F, 0.15F, 0.15F, 1.0F);
            drawSprites(batch, gui, "F_INGAME_FOCUS_CROSS", cx, cy, markerScale, 0.0F);
         }
      }

      // damage direction indicator
      if (this.targetFlashTimer > 0.0F && this.targetVisible) {
         // The indicator fades with its timer, from 1 to 0 over three seconds, and is rotated by
         // bloodAngle.
         batch.setColor(1.0F, 1.0F, 1.0F, this.targetFlashTimer / 3.0F);
         drawSprites(batch, gui, "F_INGAME_BLOOD_INDICATOR", cx, cy, s * 0.55F, this.bloodAngle);
      }

      batch.setColor(Color.WHITE);
      batch.end();

      // the health panel is drawn again on top of the scope overlay
      if (local.active && this.scopeOverlay && this.healthPanel.visible) {
         // The panel is drawn with the UI projection, not the camera projection used above.
         batch.setProjectionMatrix(this.context.getTransform());
         batch.begin();
         this.healthPanel.draw(this.context, 1.0F, false, false);
         batch.setColor(Color.WHITE);
         batch.end();
      }
   }

   /**
    * Draws every frame of a sprite group around (cx, cy). Frame offsets run top-down, so y becomes
    * -(offsetY + h). The origin is set to the negated offset, so a rotation turns the whole group
    * about the centre point.
    */
   private static void drawSprites(SpriteBatch batch, SpriteSheet sheet, String group, float cx, float cy, float scale, float rotation) {
      SpriteSheet.FrameGroup grp = sheet.findGroup(group);
      if (grp == null) return;
      for (SpriteSheet.Frame f : grp.frames) {
         float w = f.region.getRegionWidth();
         float h = f.region.getRegionHeight();
         float ox = f.offsetX, oy = -(f.offsetY + h);
         batch.draw(f.region, cx + ox * scale, cy + oy * scale, -ox * scale, -oy * scale, w * scale, h * scale, 1.0f, 1.0f, rotation);
      }
   }

   /** Adds a stretched sprite icon to the parent, scaled to fit the given box; null if the sprite or frame is missing. */
   Widget createSpriteIcon(Widget parent, String sprite, String frame, float maxW, float maxH) {
      SpriteSheet sheet = (sprite == null || sprite.isEmpty()) ? null : this.context.getSprite(sprite);
      SpriteSheet.FrameGroup grp = (sheet == null || frame == null) ? null : sheet.findGroup(frame);
      if (parent == null || grp == null) return null;
      // factor fits the group inside the box while keeping its aspect ratio. A 200 by 100 group in
      // an 80 by 80 box gets 0.4, giving 80 by 40.
      float factor = Math.min(maxW / grp.width, maxH / grp.height);
      return parent.addChild(new Widget(MenuScreen.makeDescriptor("Icon", new String[]{
            "type", "Sprite", "sprite", sprite, "frame", frame,
            "width", String.valueOf(grp.width * factor), "height", String.valueOf(grp.height * factor),
            "alignX", "Center", "alignY", "Middle", "stretch", "true"})));
   }

   public void onResize(int width, int height) {
   }

   @Override
   public void dispose() {
      // Releases the minimap, the shape renderer and whichever overlay textures were loaded.
      this.minimap.dispose();
      this.shapeRenderer.dispose();
      if (this.scopeTexture != null) {
         this.scopeTexture.dispose();
      }
      if (this.bloodTexture != null) {
         this.bloodTexture.dispose();
      }
   }

   /**
    * A HUD widget with its remaining lifetime in seconds, used for both kill-feed and chat lines.
    */
   private static class TimedEntry {
      final Widget panel;
      float timeLeft;

      TimedEntry(Widget panel, float timeLeft) {
         this.panel = panel;
         this.timeLeft = timeLeft;
      }
   }

   private final ShapeRenderer shapeRenderer = new ShapeRenderer();
   private final Widget matchResultPanel;
   private final Widget healthPanel;
   private final Widget hpBar;
   private final Widget acBar;
   private final Widget switchWeaponPanel;
   private final Widget switchWeaponElement;
   private final Widget gunIcon;
   private final Widget reloadBar;
   private final Widget infoLabel;
   public final Widget regenPanel;
   private final Widget healthKitHint; // key hint below the HPRegen panel
   private final Widget namesPanel;
   private final Widget minimapNode;
   private final Array<Widget> aliveWidgets = new Array<>();
   private final MiniMap minimap;
   private final Array<MiniMap.MapIcon> minimapMarkers = new Array<>();
   private int minimapMarkerCount;
   private final Vector3 projectedVector = new Vector3();
   private final Vector3 scratchVector = new Vector3();
   private final Widget logPanel;
   private final Widget chatPanel;
   private final Widget killStreakPanel;
   private final Widget mediumTextPanel;
   private final Widget rampagePanel;
   private final Widget topTextPanel;
   private final Widget warningPanel;
   /**
    * The current death panel, or null. onDeath replaces it, and clearDeathLog and clearAll fade it
    * out.
    */
   private Widget deathLogPanel;
   private Widget matchResultBg;
   private Widget resultIcon;
   private final Array<GameHud.TimedEntry> logEntries = new Array<>();
   private final Array<GameHud.TimedEntry> chatEntries = new Array<>();
   private final Widget chatBg; // dark background behind the chat history
   private boolean chatOpen;
   private final Widget pickGunPanel;
   private final Widget starPanel; // upgrade stars of the gun that can be picked up
   private WeaponDef pickedGun;
   /**
    * Name of the weapon currently previewed in gunIcon; null forces the first build.
    */
   private String lastGunName;
   private int team1Score;
   private int team2Score;
   private float timeLeft;
   private int killStreak;
   public boolean visible;
   private float flashTimer;
   private float targetFlashTimer;
   private float bloodAngle;
   private float respawnTimer;
   private static final float fadeInTime = 3.0F;
   private static final float fadeOutTime = 30.0F;
   private float hitFlashTimer;
   private float pulsePhase;
   /**
    * Local health copied on each update for the blood pulse. Starting at 100 keeps the pulse off
    * before the first update.
    */
   private int localHealth = 100;
   private Player target;
   private Texture bloodTexture;
   private boolean bloodLoaded;
   private boolean targetVisible;
   private float chatSlide;
   /**
    * The current weapon bag panel. While it is non-null, updateChat also shifts the chat up.
    */
   private Widget weaponBag;

   /**
    * Kill count per player id since that player's last death, used for streak lines and rampage
    * banners.
    */
   private final IntIntMap killCounts = new IntIntMap();
   private float rampageTimer;
   /**
    * Pending pairs of a streak icon frame, which may be null, and a kill icon frame.
    */
   private final Array<String[]> killIconQueue = new Array<>();
   private float killIconTimer;
   private float killIconEffectTimer;
   private boolean killIconShown;
   /**
    * The last sound bank given to a kill handler; the kill icon and voice queues play through it.
    */
   private SoundBank killSoundListener;
   /**
    * Parallel to soundQueueTimes: entries at the same index are a sound name and its remaining
    * delay.
    */
   private final Array<String> soundQueueNames = new Array<>();
   private final FloatArray soundQueueTimes = new FloatArray();
   /**
    * Makes the health kit panel's background fully opaque instead of 0.45.
    */
   public boolean bagActive;
   public static final int CHAT_WIDTH = 430;
   public static final int CHAT_LINE_HEIGHT = 19;
   public static final int CHAT_PADDING_Y = 66;
   private static final int LOG_SLOT_COUNT = 6;
   private static final int LABEL_SLOT_COUNT = 8;
   private static final int CHAT_LIMIT = 40;
   private static final float LINE_LIFETIME = 12.0F;
   private static final int KILL_ICON_LIMIT = 5;
   private static final int KILL_QUEUE_LIMIT = 20;
   private static final float CHAT_WRAP_WIDTH = 245.0F;
}
