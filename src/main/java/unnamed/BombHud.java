/*
 * Turns server bomb snapshots into local feedback and drives the local player's bomb interaction
 * each frame. onBombState copies each snapshot into a private BombState. It compares the copy with
 * the previous values to fire one-shot warnings, voice lines, the explosion and round banners,
 * then places the ground model. updateAction reads that stored state every frame to choose the
 * action button, send BombUse and BombDrop on input changes, pin a busy planter or defuser, and
 * pace the alarm beep. renderBillboards draws zone and bomb markers from the position updateModel
 * computed. Nothing happens before the first snapshot, and setEffects must run before an explosion
 * snapshot arrives.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntMap;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;

import net.mgsx.gltf.scene3d.scene.Scene;

import unnamed.KeyBindings.Action;

import static com.badlogic.gdx.math.MathUtils.clamp;

/**
 * Gameplay visuals for the C4 objective. Reacts to {@link Network.BombState} snapshots: the dropped
 * bomb model, the planting / defusing progress bar, the action button, arming warnings, the explosion,
 * round result and the half-time side-swap notice.
 */
final class BombHud implements Disposable {
    private static final float MIN_BILLBOARD_DISTANCE = 0.5f;
    private static final float LABEL_SCALE = 1.5f, UNIT_SCALE = 1f;
    private static final float TEXTURE_SCALE_X = 0.2f, TEXTURE_SCALE_Y = 4f;
    private static final float ALARM_INTERVAL_START = 5f;
    private static final float FOV_DEGREES = 60f;

    private final UiViewport viewport;
    private final GameWorld world;
    private final Session session;
    private final SoundBank sounds;
    private final GameHud hud;
    private final Level mapInfo;

    /**
     * Kept as a local copy rather than a reference, so the next snapshot can be compared with this
     * one field by field; hasState stays false until the first copy.
     */
    private final Network.BombState bombState = new Network.BombState();
    private boolean hasState, dropWarned;
    /**
     * timeLeft counts down locally between snapshots and is reset by each one; beepTimer is the
     * time left until the next alarm beep.
     */
    private float timeLeft, beepTimer;
    /**
     * Ground-snapped bomb position set by updateModel and reused as the beep location and the bomb
     * billboard anchor.
     */
    private final Vector3 bombPosition = new Vector3();

    private Scene bombModel;
    private boolean modelAdded;
    private Texture zoneATexture, zoneBTexture, bombTexture;

    final Widget actionButton;
    private final Widget bombProgressBar, bombProgressText, bombIcon;
    /**
     * 0 = none, 1 = plant (activate), 2 = defuse (deactivate), 3 = drop bomb.
     */
    private int actionType;
    private boolean holdingBomb;
    /** Allows the drop action while carrying the bomb. */
    boolean canDropBomb;
    /** When set, planting continues without holding the pickup key. */
    boolean inPickupRange;
    private boolean wasActionAvailable;
    private final boolean bombMode;
    private ParticleSystem effects;

    BombHud(UiViewport viewport, Widget world2d, GameWorld world, Session session, SoundBank sounds, GameHud hud, boolean bombMode) {
        this.bombMode = bombMode;
        this.viewport = viewport;
        this.world = world;
        this.session = session;
        this.sounds = sounds;
        this.hud = hud;
        this.mapInfo = world.level;

        actionButton = new Widget(viewport.uiLayout.getElement("InGameUI/Action"));
        world2d.addChild(actionButton);
        actionButton.visible = false;
        WeaponPreview.attachPreview(actionButton.findChild("IMG"), WeaponDef.getBomb(), 90, 40);

        bombProgressBar = new Widget(viewport.uiLayout.getElement("InGameUI/BombProgressBar"));
        world2d.addChild(bombProgressBar);
        bombProgressText = new Widget(viewport.uiLayout.getElement("InGameUI/BombProgressPercent"));
        bombProgressBar.addChild(bombProgressText);
        bombProgressBar.visible = false;

        bombIcon = new Widget(viewport.uiLayout.getElement("InGameUI/Bomb"));
        world2d.addChild(bombIcon);
        bombIcon.visible = false;

        // end-of-round voice for both genders
        for (String g : new String[] {"male", "female"}) {
            for (String s : new String[] {"_victory", "_defeat"}) sounds.preload("sfx_" + g + s);
        }
        // Instances outside bomb mode stop here, so the billboard textures and bombModel stay null;
        // renderBillboards and updateModel return early in that case.
        if (!bombMode) return;

        zoneATexture = loadBillboard("TextABillboard.png");
        zoneBTexture = loadBillboard("TextBBillboard.png");
        bombTexture = loadBillboard("TextBombBillboard.png");
        if (mapInfo.zoneA != null) hud.addMinimapMarker(mapInfo.zoneA, "F_MINIMAP_A");
        if (mapInfo.zoneB != null) hud.addMinimapMarker(mapInfo.zoneB, "F_MINIMAP_B");

        // bomb-feed voice per gender (we have it / enemy has it / deployed / dropped) + end tune
        for (String g : new String[] {"male", "female"}) {
            for (String s : new String[] {"we_have_bomb", "enemy_have_bomb", "deployed", "drop"})
                sounds.preload("sfx_" + g + "_bomb_" + s);
            for (String s : new String[] {"_victory", "_defeat"}) sounds.preload("sfx_" + g + s);
        }
        for (String s : new String[] {"sfx_alarm_beep", "sfx_grenade", "sfx_dazzle"}) sounds.preload(s);

        // bomb model
        WeaponDef bomb = WeaponDef.getBomb();
        // The model is only created when the weapon definition names a model file that exists;
        // without it updateModel still computes bombPosition but adds nothing to the scene.
        if (bomb != null && bomb.modelPath != null && Gdx.files.internal(bomb.modelPath).exists()) {
            bombModel = new Scene(world.loadScene(bomb.modelPath).scene);
        }
    }

    private static Texture loadBillboard(String name) {
        FileHandle f = Gdx.files.internal("gwm/Textures/Billboard/" + name);
        // A missing file yields null, which drawBillboard treats as nothing to draw.
        if (!f.exists()) return null;
        Texture t = new Texture(f, true);
        // Mipmaps with trilinear minification keep the marker smooth when it is drawn small at a
        // distance.
        t.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
        return t;
    }

    private int myTeam() {
        Network.PlayerInfo me = session.me();
        // Team 0 when the session has no local player info, which matches neither the planting
        // team 2 nor the defusing team 1.
        return me == null ? 0 : me.team;
    }

    /** Bomb-feed voice key with the local player's voice gender (male/female). */
    private String bombSfxName(String base) {
        return "sfx_" + (hud.isFemale ? "female" : "male") + "_bomb_" + base;
    }

    /** Applies a received bomb state snapshot. */
    void onBombState(Network.BombState state, Vector3 localPos) {
        // Previous values are read before the copy below overwrites them; prevState is -1 on the
        // very first snapshot, so transition checks that exclude -1 do not fire on joining.
        int prevState = hasState ? bombState.state : -1;
        int prevCarrier = bombState.carrierId;
        int prevRound = bombState.round;
        int prevWinner = hasState ? bombState.roundWinner : 0;
        // On the first snapshot the old value is taken from the new one, so joining after the swap
        // is not treated as half-time.
        boolean prevSwapped = hasState ? bombState.sidesSwapped : state.sidesSwapped;

        hasState = true;
        bombState.state = state.state;
        bombState.carrierId = state.carrierId;
        bombState.actorId = state.actorId;
        bombState.x = state.x;
        bombState.y = state.y;
        bombState.z = state.z;
        bombState.progress = state.progress;
        bombState.timeLeft = state.timeLeft;
        bombState.round = state.round;
        bombState.roundWinner = state.roundWinner;
        bombState.roundLeft = state.roundLeft;
        bombState.sidesSwapped = state.sidesSwapped;
        timeLeft = state.timeLeft;
        // States 3 and 4 show the bomb timer as a countdown; every other state shows the round
        // clock.
        boolean countdown = state.state == 4 || state.state == 3;
        hud.setCountdown(countdown ? state.timeLeft : state.roundLeft, countdown, state.roundWinner == 0);
        // Set to the carrier only while the bomb is held (states 0 and 2); -1 otherwise.
        hud.bombCarrierId = (state.state == 0 || state.state == 2) ? state.carrierId : -1;

        int team = myTeam();
        // round transitions
        if (state.round != prevRound) {
            dropWarned = false;
            hud.resetKillStreak();
            // A round change that also flips sidesSwapped is the half-time swap, and the
            // tiebreaker banner is skipped for it. With scoreLimit 5, round 6 is announced as the
            // tiebreaker.
            boolean halfTime = state.sidesSwapped && !prevSwapped;
            if (bombMode && !halfTime && state.round == session.lobby.scoreLimit + 1)
                hud.showMediumText(Localizer2.pick("ROUND DE DESEMPATE", "TIEBREAKER ROUND"));
        }

        // "we have it / enemy has it" when the dropped bomb is picked up again
        if (state.state == 0 && state.carrierId >= 0 && state.carrierId != prevCarrier
                && prevState == 1 && dropWarned) {
            // Plays only when a bomb dropped this round (dropWarned) is picked up by a new
            // carrier; team 2 hears the friendly line, everyone else the enemy line.
            sounds.playSimple(bombSfxName(team == 2 ? "we_have_bomb" : "enemy_have_bomb"));
        }
        if (state.state == 4 && (prevState == 2 || prevState == 0)) {
            hud.showMediumText(Texts.translate("TXT_WARNING_BOMB_ACTIVATED"));
            sounds.playSimple(bombSfxName("deployed")); // "bomb deployed / armed"
            // Resetting the timer makes the first alarm beep sound on the next updateAction frame.
            beepTimer = 0;
        }
        if (state.state == 6 && prevState != 6) {
            hud.showMediumText(Texts.translate("TXT_WARNING_BOMB_DEACTIVATED"));
        }
        // The same-round check keeps a new round's starting state from counting as a drop.
        if (state.state == 1 && (prevState == 0 || prevState == 2) && state.round == prevRound) {
            dropWarned = true;
            if (team == 2) hud.showMediumText(Texts.translate("TXT_WARNING_BOMB_DROP"));
            sounds.playSimple(bombSfxName("drop")); // "bomb dropped"
        }
        // Requiring a known previous state stops a late joiner from seeing an explosion that
        // already happened.
        if (state.state == 5 && prevState != 5 && prevState != -1) {
            playExplosion(localPos);
        }
        // Winner 3 is handled as a draw; any other non-zero winner is compared with the local
        // team. Both banners fire only on the change from 0.
        if (state.roundWinner == 3 && prevWinner == 0) {
            hud.showLargeText(Localizer2.pick("ROUND EMPATADO", "ROUND DRAW"), com.badlogic.gdx.graphics.Color.WHITE, 5);
        } else if (state.roundWinner != 0 && prevWinner == 0) {
            boolean winnerIsMine = team == state.roundWinner;
            hud.showLargeText(session.teamWinText(state.roundWinner), winnerIsMine ? GameHud.accentColor : com.badlogic.gdx.graphics.Color.WHITE, 5);
            hud.showRoundResult(winnerIsMine, 5);
            // team won the round → victory fanfare; otherwise the defeat sting
            sounds.playSimple("sfx_" + (hud.isFemale ? "female" : "male") + (winnerIsMine ? "_victory" : "_defeat"));
            // The half-time notice appears when the round just won equals GameBalance.half of
            // scoreLimit and sides have not yet swapped.
            if (bombMode && !state.sidesSwapped && state.round == GameBalance.half(session.lobby.scoreLimit))
                hud.showMediumTextColored(Localizer2.pick("FIM DO PRIMEIRO TEMPO: OS TIMES VÃO TROCAR DE LADO!",
                        "HALFTIME: TEAMS WILL SWITCH SIDES!"), GameHud.accentColor);
        }

        updateModel();
    }

    private void playExplosion(Vector3 localPos) {
        // The explosion point sits 0.3 above the stored bomb position.
        Vector3 at = new Vector3(bombState.x, bombState.y + 0.3f, bombState.z);
        effects.spawn("BombEx", at);
        float d = localPos.dst(at);
        // Volume falls linearly with distance: d = 0 gives 1 (clamped from 1.2), d = 90 gives 0.6,
        // and from 157.5 on it stays at the 0.15 floor. Within 30 units a dazzle sound is added,
        // for example at 0.5 for d = 15.
        sounds.play("sfx_grenade", clamp(1.2f - d / 150f, 0.15f, 1f), 0);
        if (d < 30f) sounds.play("sfx_dazzle", 1f - d / 30f, 0);
    }

    void setEffects(ParticleSystem particles) {
        effects = particles;
        if (!bombMode) return;
        // Only bomb mode preloads the explosion effect, while effects is stored for every instance.
        particles.getEffect("BombEx");
    }

    /** Shows the bomb model while it lies on the ground (dropped, armed or being defused). */
    private void updateModel() {
        // The model shows for states 1, 3 and 4 and is removed for all others; modelAdded prevents
        // adding or removing it twice.
        boolean visibleBomb = bombState.state == 1 || bombState.state == 4 || bombState.state == 3;
        if (!visibleBomb) {
            if (modelAdded) world.sceneManager.removeScene(bombModel);
            modelAdded = false;
            return;
        }
        // fall to the ground below the drop point
        Vector3 p = new Vector3(bombState.x, bombState.y + 1f, bombState.z);
        // Casts 11 units down from 1 above the stored point; a result of 11 or more counts as no
        // ground and keeps the stored y. Example: stored y 5 with ground at 3 gives p.y 6, dist 3,
        // groundY 3.
        float dist = world.raycastGround(p, new Vector3(0, -1, 0), 11f, null);
        float groundY = dist < 11f ? p.y - dist : bombState.y;
        bombPosition.set(bombState.x, groundY, bombState.z);
        if (bombModel == null) return;
        bombModel.modelInstance.transform.setToTranslation(bombPosition);
        // The transformed bounding box shows where the model's lowest point lands; lifting by
        // groundY minus that minimum puts the bottom on the ground whatever the model's pivot.
        BoundingBox bb = bombModel.modelInstance.calculateBoundingBox(new BoundingBox()).mul(bombModel.modelInstance.transform);
        bombModel.modelInstance.transform.trn(0, groundY - bb.min.y, 0); // bottom rests on the ground
        if (!modelAdded) world.sceneManager.addScene(bombModel);
        modelAdded = true;
    }

    /** Called every frame with the local player; drives the action button, progress bar and icon. */
    void updateAction(float delta, LocalPlayer local, boolean wantsAction, TouchControls touch, IntMap<Player> players) {
        if (!hasState) return;
        int team = myTeam();
        Vector3 pos = local.getPosition();
        // Busy means the server names the local player as actor while the state is 2 or 3.
        boolean busy = local.active && bombState.actorId == session.myId
                && (bombState.state == 2 || bombState.state == 3);

        // --- what can the local player do right now? ---
        actionType = 0;
        boolean carrying = local.active && isCarrier();
        // No action is offered once the round is decided. Planting needs team 2, the bomb and a
        // zone; defusing needs team 1 near an armed bomb or one this player is already working on;
        // drop is offered only when neither applies.
        if (local.active && bombState.roundWinner == 0) {
            if (team == 2 && carrying && inDropZone(pos)) actionType = 1; // plant in a bomb zone
            if (team == 1 && (bombState.state == 4 || (busy && bombState.state == 3)) && nearBomb(pos))
                actionType = 2; // defuse active bomb
            if (actionType == 0 && carrying && canDropBomb && bombState.state == 0) actionType = 3; // drop the bomb
        }

        actionButton.visible = actionType != 0;
        if (actionType != 0) {
            String label = actionType == 3 ? Localizer2.pick("SOLTAR BOMBA", "DROP BOMB")
                    : Texts.translate(actionType == 1 ? "TXT_ACTION_ACTIVE_BOMB" : "TXT_ACTION_DEACTIVE_BOMB");
            // On desktop the label gets the primary key appended in brackets, such as the PICKUP
            // key for plant and defuse.
            if (!TouchControls.enabled) label += " [" + KeyBindings.primaryKeyName(actionType == 3 ? Action.DROP_BOMB : Action.PICKUP) + "]";
            actionButton.setChildText("Text", label);
        }

        // plant/defuse = hold the pickup key (or the touch button) at the point
        boolean touchingAction = TouchControls.enabled && touch.isTouchingRegion(actionButton);
        // inPickupRange keeps a plant going without the key, but never a defuse.
        boolean hold = wantsAction && (actionType == 1 || actionType == 2)
                && ((TouchControls.enabled ? touchingAction : KeyBindings.isPressed(Action.PICKUP)) || (actionType == 1 && inPickupRange));
        // BombUse is sent only when the hold flag changes, not every frame.
        if (hold != holdingBomb) {
            holdingBomb = hold;
            Network.BombUse use = new Network.BombUse();
            use.holding = hold;
            session.send(use);
        }
        // drop the C4: a tap on touch, the Drop Bomb key on desktop
        boolean drop = wantsAction && carrying && canDropBomb && bombState.state == 0 && bombState.roundWinner == 0
                && (KeyBindings.isJustPressed(Action.DROP_BOMB) || (actionType == 3 && touchingAction && !wasActionAvailable));
        wasActionAvailable = touchingAction;
        if (drop) session.send(new Network.BombDrop());

        // --- the busy planter/defuser is held in place ---
        local.paused = busy;
        local.forceCrouch = busy;
        bombProgressBar.visible = busy;
        if (busy) {
            // Progress is clamped to 0..1; 0.456 sets the slider scale to 0.456 and the text to
            // 46%.
            bombProgressBar.findChild("Slider").scale = clamp(bombState.progress, 0f, 1f);
            bombProgressText.setChildText("Text", MathUtils.round(clamp(bombState.progress, 0f, 1f) * 100) + "%");
        }
        // bomb icon while carrying
        bombIcon.visible = local.active && bombState.carrierId == session.myId && (bombState.state == 0 || bombState.state == 2);

        // arming / defusal countdown: local beep accelerates as time runs out
        if (bombState.state == 4 || bombState.state == 3) {
            // Counts down locally between snapshots so the beep can speed up smoothly.
            timeLeft = Math.max(0, timeLeft - delta);
            beepTimer -= delta;
            if (beepTimer <= 0) {
                sounds.playAt("sfx_alarm_beep", bombPosition, local.camera, 1);
                // The next interval scales with time left: 60 s or more gives 4.0 s, 32.5 s gives
                // 2.1 s, and 5 s or less gives 0.2 s.
                beepTimer = 0.2f + 3.8f * clamp((timeLeft - 5f) / 55f, 0f, 1f);
            }
        }
    }

    boolean isCarrier() { return hasState && bombState.carrierId == session.myId && (bombState.state == 0 || bombState.state == 2); }

    boolean isPlanting() { return hasState && bombState.actorId == session.myId && bombState.state == 2; }

    /**
     * Unlike isCarrier and isPlanting, this does not check hasState.
     */
    boolean isActor() { return bombState.actorId == session.myId && (bombState.state == 2 || bombState.state == 3); }

    boolean isActionActive() { return actionType == 1 || actionType == 2; }

    private boolean inDropZone(Vector3 pos) {
        // True within 2 units (3D distance) of any bomb-zone point.
        for (Vector3 zone : mapInfo.bombZones) if (zone.dst(pos) <= 2.0f) return true;
        return false;
    }

    private boolean nearBomb(Vector3 pos) {
        float dx = pos.x - bombState.x, dz = pos.z - bombState.z;
        // Horizontal radius 2 (4 is 2 squared) and a vertical gap under 2.
        return dx * dx + dz * dz <= 4f && Math.abs(pos.y - bombState.y) < 2f;
    }

    private final Vector3 tmpPosition = new Vector3();

    /** Zone A/B billboards + bomb point, drawn in the 2D overlay pass (needs the camera). */
    void renderBillboards(PerspectiveCamera camera) {
        // Hosts only, because the billboard textures are loaded only for them.
        if (!hasState || !bombMode) return;
        SpriteBatch batch = viewport.batch;
        batch.setProjectionMatrix(viewport.camera.combined);
        batch.begin();
        // Additive blending for the markers is restored to normal alpha blending before end, so
        // later users of the batch are unaffected.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        if (mapInfo.zoneA != null) drawBillboard(batch, camera, zoneATexture, mapInfo.zoneA, LABEL_SCALE, 0.85f);
        if (mapInfo.zoneB != null) drawBillboard(batch, camera, zoneBTexture, mapInfo.zoneB, LABEL_SCALE, 0.85f);
        boolean bombPoint = bombState.state == 1 || bombState.state == 4 || bombState.state == 3;
        // The bomb marker is shown to team 2 only, 0.5 above the ground-snapped position.
        if (bombPoint && myTeam() == 2)
            drawBillboard(batch, camera, bombTexture, tmpPosition.set(bombPosition).add(0, 0.5f, 0), UNIT_SCALE, 1f);
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        batch.setColor(Color.WHITE);
        batch.end();
    }

    private final Vector3 tmpProjected = new Vector3();

    private void drawBillboard(SpriteBatch batch, PerspectiveCamera camera, Texture texture, Vector3 position, float scale, float alpha) {
        if (texture == null) return;
        float distance = camera.position.dst(position);
        // Skips markers closer than MIN_BILLBOARD_DISTANCE or behind the camera (non-positive dot
        // product with the view direction), where the projection would not make sense.
        if (distance < MIN_BILLBOARD_DISTANCE || camera.direction.dot(tmpProjected.set(position).sub(camera.position)) <= 0) return;
        camera.project(tmpProjected.set(position));
        // Projected coordinates are in screen pixels; these factors convert them to the UI
        // viewport's world units.
        float mulX = viewport.worldWidth / Gdx.graphics.getWidth();
        float mulY = viewport.worldHeight / Gdx.graphics.getHeight();
        // Fraction of screen height that an object of height scale covers at this distance: scale
        // 1.5 at distance 10 with a 60° field of view gives 1.5 / (20 × 0.577) ≈ 0.13, about 140
        // px on a 1080 px screen.
        float worldSizeRatioY = scale / (2f * distance * (float) Math.tan(Math.toRadians(camera.fieldOfView / 2f)));
        float worldSize = (worldSizeRatioY * Gdx.graphics.getHeight());
        // Size is held between 28 and 150 viewport units; opacity rises from 0.55 to full as size
        // nears 60, then is multiplied by alpha.
        float size = clamp((worldSize * mulY), 28f, 150f);
        float opacity = clamp((worldSize * mulY) / 60f, 0.55f, 1f) * alpha;
        batch.setColor(1, 1, 1, opacity);
        batch.draw(texture, (tmpProjected.x * mulX) - size / 2f, (tmpProjected.y * mulY) - size / 2f, size, size);
    }

    @Override
    public void dispose() {
        // The model is removed only if it is in the scene; textures left null by missing files or
        // instances outside bomb mode are skipped.
        if (modelAdded) world.sceneManager.removeScene(bombModel);
        for (Texture t : new Texture[] {zoneATexture, zoneBTexture, bombTexture}) if (t != null) t.dispose();
    }
}
