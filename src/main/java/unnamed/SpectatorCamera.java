/*
 * Follows a living player for spectating, cycling through candidates sorted by player id when the
 * next/previous buttons, arrow keys or mouse buttons are used. update drops a target that has left
 * the player map at once, and one that has died after its retarget timer runs out. It retries
 * every 0.25 s while nobody is available and reports when a target is first acquired. placeCamera
 * puts the camera behind and above the target's eye point and shortens the distance with a world
 * raycast. followTarget only repositions the camera for a living target and changes no state.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.bravobex.game.net.Network;

import java.util.Comparator;

final class SpectatorCamera {
   static final float RETARGET_SECONDS = 8.0F;
   private static final float RETRY_SECONDS = 0.25F;
   private static final float MAX_ORBIT_DISTANCE = 2.5F;
   private static final float EYE_HEIGHT = 1.6F;
   private static final float SPECTATE_PITCH_DEG = -12.0F;
   private static final float REPICK_SECONDS = 0.25F;
   private final GameWorld collider;
   private final Widget nextButton;
   private final Widget prevButton;
   /**
    * Key into the players map; -1 means no target.
    */
   private int targetId = -1;
   private float retargetTimer = 8.0F;
   /**
    * Set by button clicks or keys, consumed and cleared by the next update.
    */
   private int pendingDirection = 0;
   private final Vector3 cameraPos = new Vector3();
   private final Vector3 lookDir = new Vector3();
   private final Vector3 scratch = new Vector3();

   SpectatorCamera(UiViewport viewport, Widget parent, GameWorld world) {
      this.collider = world;
      this.nextButton = new Widget(viewport.uiLayout.getElement("InGameUI/NextCamera"));
      this.prevButton = new Widget(viewport.uiLayout.getElement("InGameUI/PrevCamera"));
      parent.addChild(this.nextButton);
      parent.addChild(this.prevButton);
      Widget next = this.nextButton;
      this.prevButton.visible = false;
      next.visible = false;
      this.nextButton.onClick = () -> {
         this.pendingDirection = 1;
      };
      this.prevButton.onClick = () -> {
         this.pendingDirection = -1;
      };
   }

   boolean hasTarget() {
      return this.targetId >= 0;
   }

   int getTargetId() {
      return this.targetId;
   }

   /**
    * Lets the next update pick a target at once if it has none or its target has died.
    */
   void resetRetarget() {
      this.retargetTimer = 0.0F;
   }

   boolean update(float delta, boolean reset, boolean allowInput, int team, IntMap<Player> players, PerspectiveCamera camera) {
      if (reset) {
         this.targetId = -1;
         this.retargetTimer = 8.0F;
         this.pendingDirection = 0;
         Widget next = this.nextButton;
         this.prevButton.visible = false;
         next.visible = false;
         return false;
      } else {
         boolean acquired = false;
         // A dead target keeps being shown until the timer expires. A target missing from the map
         // forces an immediate repick.
         Player current = this.targetId >= 0 ? players.get(this.targetId) : null;
         if (this.targetId < 0 || current == null || !current.alive) {
            if (this.targetId >= 0 && current == null) {
               this.retargetTimer = 0.0F;
            }

            this.retargetTimer -= delta;
            if (this.retargetTimer <= 0.0F) {
               boolean hadNoTarget = this.targetId < 0;
               this.targetId = this.pickNext(players, team, 1);
               // A failed pick retries in 0.25 s. A successful one leaves 8 s before the next
               // automatic switch.
               this.retargetTimer = this.targetId >= 0 ? 8.0F : 0.25F;
               // True only when going from no target to a target, not when switching between
               // targets.
               acquired = hadNoTarget && this.targetId >= 0;
            }
         }

         if (this.targetId >= 0 && allowInput) {
            if (!TouchControls.enabled) {
               // Mouse and key input is read only without touch controls. libGDX key 22/21 are the
               // right/left arrows, and buttons 0/1 are the left/right mouse buttons.
               if (KeyBindings.isJustPressed(KeyBindings.Action.RIGHT) || Gdx.input.isKeyJustPressed(22) || Gdx.input.isButtonJustPressed(0)) {
                  this.pendingDirection = 1;
               }

               if (KeyBindings.isJustPressed(KeyBindings.Action.LEFT) || Gdx.input.isKeyJustPressed(21) || Gdx.input.isButtonJustPressed(1)) {
                  this.pendingDirection = -1;
               }
            }

            if (this.pendingDirection != 0) {
               int picked = this.pickNext(players, team, this.pendingDirection);
               // If no candidate exists the current target is kept, but the timer still resets.
               if (picked >= 0) {
                  this.targetId = picked;
               }

               this.retargetTimer = 8.0F;
            }
         }

         // Cleared even when input is not allowed, so a click made then is dropped.
         this.pendingDirection = 0;
         this.nextButton.visible = this.prevButton.visible = this.targetId >= 0;
         Player target = this.targetId >= 0 ? players.get(this.targetId) : null;
         if (target != null) {
            this.placeCamera(target, camera);
         }

         return acquired;
      }
   }

   void followTarget(IntMap<Player> players, PerspectiveCamera camera) {
      if (this.targetId >= 0) {
         Player target = players.get(this.targetId);
         if (target != null && target.alive) {
            this.placeCamera(target, camera);
         }
      }
   }

   private int pickNext(IntMap<Player> players, int team, int direction) {
      Array candidates = collectTeam(players, team, true);
      // Team 2 falls back to living players of other non-zero teams when none of its own are
      // alive.
      if (candidates.isEmpty() && team == 2) {
         candidates = collectTeam(players, team, false);
      }

      if (candidates.isEmpty()) {
         return -1;
      } else {
         candidates.sort((Comparator<Player>) (first, second) -> first.playerInfo.id - second.playerInfo.id);
         int currentPos = -1;

         for(int index = 0; index < candidates.size; ++index) {
            if (((Player)candidates.get(index)).playerInfo.id == this.targetId) {
               currentPos = index;
            }
         }

         if (currentPos < 0) {
            // A target not in the list, such as a dead one, is replaced by the lowest id going
            // forward or the highest going back.
            return ((Player)candidates.get(direction > 0 ? 0 : candidates.size - 1)).playerInfo.id;
         } else {
            // Wraps both ways. With size 3, position 0 and direction -1: (-1 % 3 + 3) % 3 = 2.
            currentPos = ((currentPos + direction) % candidates.size + candidates.size) % candidates.size;
            return ((Player)candidates.get(currentPos)).playerInfo.id;
         }
      }
   }

   private static Array<Player> collectTeam(IntMap<Player> players, int team, boolean sameTeam) {
      Array result = new Array();

      for (Player player : players.values()) {
         // Team 0 is always excluded. sameTeam selects either the given team or all other teams.
         if (player.alive && player.playerInfo.team != 0 && (player.playerInfo.team == team) == sameTeam) {
            result.add(player);
         }
      }

      return result;
   }

   private void placeCamera(Player target, PerspectiveCamera camera) {
      Vector3 eye = (new Vector3(target.getPosition())).add(0.0F, 1.6F, 0.0F);
      // Degrees to radians. The pitch is -12 degrees, the value of SPECTATE_PITCH_DEG.
      float yaw = target.yaw * 0.017453292F;
      float pitch = -0.20943952F;
      // lookDir points from the eye toward the camera. The negative pitch gives a positive y, so
      // the camera sits above and the view looks down.
      this.lookDir.set(MathUtils.sin(yaw) * MathUtils.cos(pitch), -MathUtils.sin(pitch), MathUtils.cos(yaw) * MathUtils.cos(pitch)).nor();
      // Casts 2.75 (the 2.5 maximum plus a 0.25 margin) and keeps 0.25 from the hit, clamped to
      // 0.3 to 2.5. A raycast result of 1.0 gives 0.75.
      float distance = Math.max(0.3F, Math.min(2.5F, this.collider.raycast(eye, this.lookDir, 2.75F, this.scratch) - 0.25F));
      this.cameraPos.set(this.lookDir).scl(distance).add(eye);
      camera.position.set(this.cameraPos);
      // The camera looks back along -lookDir toward the eye point.
      camera.direction.set(this.lookDir).scl(-1.0F);
      camera.up.set(Vector3.Y);
      camera.update();
   }

   static boolean hasRounds(int mode) {
      return Network.rounds(mode);
   }
}
