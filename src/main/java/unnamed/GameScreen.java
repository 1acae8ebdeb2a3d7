/*
 * The match screen, opened by LoadingScreen. The constructor loads the level and builds the world,
 * the local player, the first-person weapon with one WeaponAmmo per bag slot, the effect
 * renderers, the HUDs, the spectator camera and one Player per other player, then tells the server
 * it finished loading. Each frame preUpdate drains the session (every match message goes to the
 * class that handles it), maps bindings, mouse and touch onto the local player and the weapon,
 * steps the physics, then the camera and the fall damage, and sends the player's state at
 * Network.TICK_RATE. drawBackground draws the 3D pass through the ScaledFrameBuffer; drawForeground
 * the overlays with their own batch. MatchEnd applies the rewards, shows the podium and opens
 * ResultScreen; Kicked, RoomClosed and a lost link go back to the menu.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.ScreenUtils;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.GameClient;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;

import unnamed.KeyBindings.Action;

/** Tela da partida: mundo, jogador local, armas, HUD e a troca de mensagens com o servidor. */
public class GameScreen extends MenuScreen {
    /** Alcance de um tiro e de um golpe corpo a corpo (inferidos; o servidor reduz o dano pela distância). */
    private static final float SHOT_RANGE = 200f, MELEE_RANGE = 2f;
    /** Segundos entre o fim da partida (resultado e pódio) e a tela de resultado. */
    private static final float END_SECONDS = 6f;
    /** Slots: 0..3 como GameState.SLOT_*, 4 = bomba. */
    private static final int SLOT_BOMB = 4;

    /**
     * Shared with the lobby and loading screens; every outgoing message goes through send, and
     * poll drains the match messages that handle dispatches.
     */
    private final Session session;
    private final Network.MatchStart start;
    private final PerspectiveCamera camera;
    private final GameWorld world;
    private final SoundBank sounds;
    private final LocalPlayer local;
    private final WeaponView view;
    /**
     * Indexed by slot: 0..3 follow GameState.SLOT_* and 4 is SLOT_BOMB; a null entry is an empty
     * slot that selectSlot refuses to pick.
     */
    private final WeaponDef[] defs = new WeaponDef[5];
    /**
     * Parallel to defs: ammo[i] is null exactly when defs[i] is null after loadWeapons, so
     * currentAmmo is non-null whenever slot points at a filled slot.
     */
    private final WeaponAmmo[] ammo = new WeaponAmmo[5];
    /**
     * slot is -1 only until the first selectSlot; lastSlot is the slot held before the current one
     * and drives weapon swap; combo cycles 0, 1, 2 for melee swings.
     */
    private int slot = -1, lastSlot, combo;
    private final TrailRenderer trails;
    private final BulletImpactEffects impacts;
    private final BeamRenderer beams;
    private final GrenadeTrails grenades;
    private final WeaponDropManager drops;
    private final ParticleSystem particles;
    private final ShootEffectRenderer flashes;
    private final GameHud hud;
    private final BombHud bomb;
    private final SpectatorCamera spectator;
    private final Widget scoreBoard;
    private final MedalMarkerRenderer medals;
    private final ScaledFrameBuffer sfb;
    private TouchControls touch;
    /**
     * Remote players only, keyed by player id; the local player is never stored here.
     */
    private final IntMap<Player> players = new IntMap<>();
    /**
     * Star pickup positions keyed by star id, added on StarDrop, removed on StarPicked and drawn
     * by the medal renderer.
     */
    private final IntMap<Vector3> stars = new IntMap<>();
    private final TextInput chatInput;
    /**
     * menuMode frees the cursor and blocks game input; chatSent stops CHAT from reopening the
     * input on the check right after a send.
     */
    private boolean menuMode, chatSent;
    /**
     * endTimer stays at -1 during play; matchEnd sets it to 0 and preUpdate counts it up to
     * END_SECONDS.
     */
    private float sendTimer, time, endTimer = -1;
    private int seq;
    private PodiumView podium;
    private boolean podiumCaptured;
    /**
     * Scratch vectors reused across methods; any call that fills tmp, tmp2 or tmp3 overwrites the
     * previous contents, so their values only last until the next such call.
     */
    private final Vector3 tmp = new Vector3(), tmp2 = new Vector3(), tmp3 = new Vector3(), normal = new Vector3();
    private final Ray ray = new Ray();
    /**
     * One-element out parameter for Player.intersectRay; hitPlayer leaves the headshot flag of the
     * chosen target in head[0].
     */
    private final boolean[] head = new boolean[1];

    /**
     * Passed to grenades.update every frame; only grenades added with the local flag set report
     * detonation through it.
     */
    private final GrenadeTrails.GrenadeListener grenadeListener = new GrenadeTrails.GrenadeListener() {
        @Override
        public void onDetonate(GrenadeTrails.Grenade grenade, Vector3 position) {
            // Só as granadas do jogador local têm rastro e detonam aqui; o servidor aplica o dano.
            Network.GrenadeExplode e = new Network.GrenadeExplode();
            e.playerId = session.myId;
            e.x = position.x;
            e.y = position.y;
            e.z = position.z;
            // Detonation is told to the server first; the local effect follows, and remote clients
            // draw it when the echoed GrenadeExplode arrives.
            session.send(e);
            explode(position);
        }

        @Override
        public void onImpact(GrenadeTrails.Grenade grenade, Vector3 position) {
        }
    };

    /**
     * Construction order matters: the world needs the camera, the weapon view and HUD need the
     * world and session, and MatchLoaded is sent only after everything else exists.
     */
    public GameScreen(MainGame game, Session session, Network.MatchStart start) {
        super(game);
        this.session = session;
        this.start = start;
        camera = new PerspectiveCamera(GameState.fov54, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        camera.near = 0.1f;
        camera.far = 1000f;
        Level level = Level.load(start.map);
        // Malhas só do modo bomba saem nos outros modos.
        if (start.mode != Network.MODE_BOMB) level.removeMeshes();
        world = new GameWorld(level, camera);
        sounds = game.getSoundPlayer();
        local = new LocalPlayer(world, camera);
        CharacterDef character = CharacterDef.getByIdOrDefault(GameState.character);
        view = new WeaponView(world, character, sounds);
        trails = new TrailRenderer();
        view.sight = trails;
        impacts = new BulletImpactEffects(sounds);
        beams = new BeamRenderer(impacts);
        WeaponDef grenade = WeaponDef.getGrenade();
        // With no grenade definition the trails get a null model path.
        grenades = new GrenadeTrails(world, grenade == null ? null : grenade.modelPath);
        drops = new WeaponDropManager(world);
        particles = new ParticleSystem();
        flashes = new ShootEffectRenderer();
        hud = new GameHud(game.stage, root, session, start);
        hud.isFemale = character.female;
        // Max health comes from the chosen character and the back-bag value of the aggregated gear
        // stats.
        hud.maxHealth = GameBalance.healthFor(GameState.character, GameState.aggregateGearStats().backBag);
        hud.weaponSlotListener = this::selectBag;
        hud.pickGunClickHandler = this::pickWeapon;
        hud.pausePanel.onClick = this::leave;
        hud.regenPanel.onClick = this::useHealthKit;
        bomb = new BombHud(game.stage, root, world, session, sounds, hud, start.mode == Network.MODE_BOMB);
        bomb.setEffects(particles);
        bomb.canDropBomb = true;
        spectator = new SpectatorCamera(game.stage, root, world);
        scoreBoard = addToRoot("InGameUI/ScoreBoard");
        medals = new MedalMarkerRenderer(camera, game.stage);
        sfb = new ScaledFrameBuffer();
        if (TouchControls.enabled) {
            touch = new TouchControls(game.stage, this::hasWidgetAt);
            // The swap button toggles back to lastSlot; selectSlot ignores it when lastSlot is
            // empty or already held.
            touch.onWeaponSwap = () -> selectSlot(lastSlot);
            touch.onAutoFireToggle = () -> GameState.autoShoot = !GameState.autoShoot;
            touch.onExit = this::leave;
            touch.hasExitButton = true;
            // Swipes cycle slots 0..3 with wraparound and never reach the bomb: from slot 0 with
            // dir -1, (0 - 1 + 4) % 4 = 3; empty slots are skipped by selectSlot doing nothing.
            touch.onSwipe = dir -> selectSlot((slot + dir + 4) % 4);
        }
        Widget hintText = hud.chatInputPanel.findChild("Text");
        // The placeholder is taken from the panel's existing "Text" child, or null if the panel
        // has none.
        String hint = hintText == null ? null : hintText.text;
        // Not registered through addTextInput: MenuScreen's Tab cycling would open the chat on the
        // SCOREBOARD key. A tap on the panel opens it.
        chatInput = new TextInput(hud.chatInputPanel, "");
        hud.chatInputPanel.onClick = () -> setFocusedInput(chatInput);
        chatInput.maxLength = 80;
        chatInput.placeholder = hint;
        chatInput.enterAction = this::sendChat;
        // One Player per other participant known when the match starts; later arrivals are added
        // by PlayerInfo or applyState.
        for (Network.PlayerInfo info : session.players.values())
            if (info.id != session.myId) players.put(info.id, new Player(info, world));
        // 0 means no kept weapon, so the primary comes from GameState.
        loadWeapons(0);
        // A câmera fica num ponto de nascimento até o servidor mandar o PlayerSpawn.
        Array<Level.SpawnPoint> spawns = level.getSpawns(myTeam());
        // Without a spawn point for the team the local player stays where LocalPlayer put it.
        if (spawns.notEmpty()) local.spawn(spawns.first().position);
        // startXp and the reset streak and rewards give ResultScreen a clean baseline for this
        // match.
        session.startXp = GameState.xp;
        session.bestStreak = 0;
        session.rewards.reset();
        session.send(new Network.MatchLoaded());
    }

    /**
     * Team 0 when the local player is not (or no longer) in the session list.
     */
    private int myTeam() {
        Network.PlayerInfo me = session.me();
        return me == null ? 0 : me.team;
    }

    /** Armas da bolsa ativa (e a bomba no modo bomba), cheias e com os bônus do equipamento. */
    private void loadWeapons(int keptWeapon) {
        // A non-zero keptWeapon, an online id from PlayerSpawn, replaces the configured primary
        // for this life.
        defs[GameState.SLOT_PRIMARY] = keptWeapon != 0 ? WeaponDef.getByOnlineId(keptWeapon) : GameState.getPrimaryWeapon();
        defs[GameState.SLOT_SECONDARY] = GameState.isSlotEmpty(GameState.SLOT_SECONDARY) ? null
                : GameState.upgrade(WeaponDef.getByNameOrDefault(GameState.secondaryWeapon));
        defs[GameState.SLOT_MELEE] = WeaponDef.getKnifeByName(GameState.meleeWeapon);
        defs[GameState.SLOT_GRENADE] = GameState.isSlotEmpty(GameState.SLOT_GRENADE) ? null : WeaponDef.getGrenade();
        defs[SLOT_BOMB] = start.mode == Network.MODE_BOMB ? WeaponDef.getBomb() : null;
        ItemDef.EquipmentStats stats = GameState.aggregateGearStats();
        for (int i = 0; i < defs.length; i++) {
            // Each life starts with fresh, full ammo objects with the gear bonuses applied; ammo
            // left in the previous life is discarded.
            ammo[i] = defs[i] == null ? null : new WeaponAmmo(defs[i]);
            if (ammo[i] != null) ammo[i].applyStats(stats);
        }
        // Reset to -1 so selectSlot re-equips even if the chosen index equals the old slot, and so
        // the old slot's reload is not cancelled on a replaced ammo object.
        slot = -1;
        // Falls back from primary to secondary to index 2; index 2 is taken without a null check.
        selectSlot(defs[0] != null ? 0 : defs[1] != null ? 1 : 2);
    }

    private void selectSlot(int i) {
        // Out-of-range, empty and already-held slots are ignored, so repeated key presses send
        // nothing.
        if (i < 0 || i >= defs.length || defs[i] == null || i == slot) return;
        // The bomb slot exists all match in bomb mode but can be held only while this player
        // carries the bomb.
        if (i == SLOT_BOMB && !bomb.isCarrier()) return;
        // A reload in progress on the weapon being put away is cancelled; lastSlot is only updated
        // when there was a real previous slot.
        if (slot >= 0) {
            ammo[slot].cancelReload();
            lastSlot = slot;
        }
        view.cancelReload();
        slot = i;
        view.equip(defs[i]);
        // Every successful switch is announced so other clients show the new weapon through their
        // ChangeWeapon handler.
        Network.ChangeWeapon change = new Network.ChangeWeapon();
        change.playerId = session.myId;
        change.weapon = defs[i].onlineId;
        session.send(change);
    }

    /**
     * Valid only after the first selectSlot, which the constructor guarantees through loadWeapons.
     */
    private WeaponAmmo currentAmmo() {
        return ammo[slot];
    }

    // ── frame ──

    @Override
    protected void preUpdate(float delta) {
        // time is the running match clock stamped on every PlayerUpdate.
        time += delta;
        Object m;
        // All queued messages are handled before input; when a handler switched screens the frame
        // stops at once, since this screen may already be disposed.
        while ((m = session.poll()) != null)
            if (handle(m)) return;
        // A successful account-side kit use sets the local kit count to the server's remaining
        // value and sends the heal to the match.
        AccountNetwork.UseHealthKitResult kit = game.accountClient == null ? null : game.accountClient.takeHealthKitResult();
        if (kit != null && kit.ok) sendHeal(kit.left);

        // Chat opens only during play, when not already open and not on the check right after
        // sendChat.
        if (!chatInput.focused && !chatSent && endTimer < 0 && KeyBindings.isJustPressed(Action.CHAT)) setFocusedInput(chatInput);
        chatSent = false;
        hud.setChatOpen(chatInput.focused);
        chatInput.render(renderer, delta);
        // Game input is off while the menu cursor is free, while typing and after the match ended.
        boolean input = !menuMode && !chatInput.focused && endTimer < 0;
        handleInput(input);
        // Placar enquanto a tecla é segurada, com as fichas atuais (session.result é da partida anterior).
        scoreBoard.visible = input && KeyBindings.isPressed(Action.SCOREBOARD);
        // Rows are cleared every frame and rebuilt only while the scoreboard key is held.
        scoreBoard.children.clear();
        if (scoreBoard.visible)
            MatchReport.buildScoreRows(renderer, scoreBoard, session, session.players.values().toArray().toArray(Network.PlayerInfo.class), false);

        // Física, depois a câmera, depois o dano de queda.
        local.move(delta, input);
        world.update(delta, local.updateTask);
        local.updateCamera(delta);
        float fall = local.updateFallDistance();
        // A positive fall distance means the player landed this frame.
        local.landed = fall > 0;
        // The fall distance becomes a damage value that is sent only when positive; the server
        // applies it.
        int damage = LocalPlayer.fallDamage(fall);
        if (damage > 0) {
            Network.FallDamage f = new Network.FallDamage();
            f.damage = damage;
            session.send(f);
        }

        for (Player p : players.values()) {
            p.update(delta);
            // Remote footsteps play at the player's position when its step timer fires.
            if (p.footsteps.update(delta, p.isRunning())) sounds.playAt(FootstepSound.getSoundName(), p.getPosition(), camera, 1f);
            // computeMuzzle fills tmp, tmp2 and tmp3 for the remote laser-sight segment, coloured
            // by the weapon that player holds.
            if (p.computeMuzzle(tmp, tmp2, tmp3))
                trails.addSegment(world, tmp, tmp2, tmp3, WeaponDef.getByOnlineId(p.playerInfo.weapon).laserColor, BeamRenderer.BEAM_WIDTH_SCALE);
        }
        // Advances every grenade; local ones may call grenadeListener.onDetonate during this call.
        grenades.update(delta, grenadeListener);

        // Taken before the ticks so aiming and the view use the weapon held after this frame's
        // input.
        WeaponAmmo a = currentAmmo();
        // Every weapon ticks, including holstered ones, so their timers keep running while another
        // slot is held.
        for (WeaponAmmo w : ammo) if (w != null) w.tick(delta);
        a.updateAim(delta, local.moving);
        view.paused = !local.active;
        view.update(delta, local, a);
        view.setBombActive(bomb.isPlanting());
        // The local laser sight is added only while alive and when the view finds a target point.
        if (local.active && view.pickLaserTarget(tmp))
            trails.addSegment(world, tmp, camera.position, camera.direction, view.getLaserColor(), BeamRenderer.BEAM_WIDTH_SCALE);
        bomb.updateAction(delta, local, input, touch, players);
        // Losing the bomb while holding it falls back to lastSlot, or to melee when lastSlot is
        // also the bomb.
        if (slot == SLOT_BOMB && !bomb.isCarrier()) selectSlot(lastSlot == SLOT_BOMB ? GameState.SLOT_MELEE : lastSlot);

        // While dead the spectator camera drives the view and the HUD shows the followed player.
        if (!local.active) {
            spectator.update(delta, false, input, myTeam(), players, camera);
            hud.spectatedPlayer = players.get(spectator.getTargetId());
        }
        Network.PlayerInfo me = session.me();
        hud.update(delta, local, a, players, me == null ? 0 : me.ping);
        if (hud.countTick) sounds.playSimple("sfx_alarm_beep");
        // The nearest drop within pickup range, only while alive, lets the HUD offer the pickup.
        WeaponDropManager.WeaponDropEntry near = local.active ? drops.findNearest(local.getPosition(), WeaponDropManager.PICKUP_RANGE) : null;
        hud.setPickedGun(near == null ? null : near.weapon);
        hud.updateMarkers(delta, camera, world, local, players);

        // Updates go out at most once per 1 / TICK_RATE seconds: at a rate of 20 that is every
        // 0.05 s; the timer resets to 0, so leftover time past the threshold is dropped.
        sendTimer += delta;
        if (local.active && sendTimer >= 1f / Network.TICK_RATE) {
            sendTimer = 0;
            sendUpdate();
        }
        // Counts only after matchEnd set endTimer to 0; once it passes END_SECONDS the result
        // screen opens and this screen is disposed.
        if (endTimer >= 0 && (endTimer += delta) > END_SECONDS) {
            game.setScreen(new ResultScreen(game, session));
            dispose();
        }
    }

    private void handleInput(boolean input) {
        boolean aiming = false;
        // Read before input so the aim and FOV lines at the end still have a weapon when input is
        // off.
        WeaponDef def = defs[slot];
        if (input && local.active) {
            if (KeyBindings.isJustPressed(Action.WEAPON_1)) selectSlot(GameState.SLOT_PRIMARY);
            if (KeyBindings.isJustPressed(Action.WEAPON_2)) selectSlot(GameState.SLOT_SECONDARY);
            if (KeyBindings.isJustPressed(Action.MELEE)) selectSlot(GameState.SLOT_MELEE);
            if (KeyBindings.isJustPressed(Action.GRENADE)) selectSlot(GameState.SLOT_GRENADE);
            if (KeyBindings.isJustPressed(Action.BOMB)) selectSlot(SLOT_BOMB);
            if (KeyBindings.isJustPressed(Action.SWAP_WEAPON)) selectSlot(lastSlot);
            if (KeyBindings.isJustPressed(Action.HEALTH_KIT)) useHealthKit();
            if (KeyBindings.isJustPressed(Action.PICKUP)) pickWeapon();
            // Reread because the key handling above may have switched slots.
            def = defs[slot];
            WeaponAmmo a = currentAmmo();
            // Fire is the held FIRE binding or, with touch controls and auto-shoot on, any ranged
            // weapon whose crosshair rests on an enemy.
            boolean fire = KeyBindings.isPressed(Action.FIRE)
                    || TouchControls.enabled && GameState.autoShoot && !def.melee && aimedPlayer() != null;
            if (def.melee) {
                // FIRE golpeia, AIM dá o golpe forte.
                boolean heavy = KeyBindings.isJustPressed(Action.AIM);
                // A new swing starts only after the previous one ended (progress below 0) and the
                // draw animation is over.
                if ((fire || heavy) && view.getMeleeProgress() < 0 && !view.isDrawing()) melee(def, heavy);
            } else if (!def.bomb) {
                aiming = KeyBindings.isPressed(Action.AIM);
                if (KeyBindings.isJustPressed(Action.RELOAD)) reload(a);
                // canFire gates magazine and cooldown; grenades share this path but throw instead
                // of shooting.
                if (fire && a.canFire() && !view.isDrawing()) {
                    if (def.grenade) throwGrenade(a);
                    else shoot(def, a);
                }
            }
        }
        view.setAiming(aiming);
        hud.scopeOverlay = aiming && def.hasSniperScope();
        // Aiming uses the first zoom FOV of the weapon when it has one; otherwise the configured
        // base FOV.
        camera.fieldOfView = aiming && def.aimFov.length > 0 ? def.aimFov[0] : GameState.fov54;
    }

    /** Inimigo sob a mira (o mais próximo na frente da parede), ou null. */
    private Player aimedPlayer() {
        // The wall distance caps the player search, so enemies behind geometry are not targeted.
        float wall = world.raycast(camera.position, camera.direction, SHOT_RANGE, tmp3);
        Player p = hitPlayer(ray.set(camera.position, camera.direction), wall);
        // In modes without teams any player counts as an enemy.
        return p != null && (!Network.teams(start.mode) || p.playerInfo.team != myTeam()) ? p : null;
    }

    /**
     * Returns the closest player whose hit distance is non-negative and below maxDistance;
     * example: wall at 50, players hit at 30 and 20, so maxDistance shrinks to 30 then 20 and the
     * second player wins.
     */
    private Player hitPlayer(Ray r, float maxDistance) {
        Player best = null;
        boolean bestHead = false;
        for (Player p : players.values()) {
            float d = p.intersectRay(r, head);
            if (d >= 0 && d < maxDistance) {
                maxDistance = d;
                best = p;
                bestHead = head[0];
            }
        }
        head[0] = bestHead;
        // hitDistance holds the winning distance, or the original maxDistance when no player was
        // hit; callers read it right after this call.
        hitDistance = maxDistance;
        return best;
    }

    private float hitDistance;

    private void shoot(WeaponDef def, WeaponAmmo a) {
        a.fireShot();
        view.fire();
        sounds.play(def.soundName, 1f, 0f);
        Network.ShotFired shot = new Network.ShotFired();
        shot.playerId = session.myId;
        shot.weapon = def.onlineId;
        shot.ox = camera.position.x;
        shot.oy = camera.position.y;
        shot.oz = camera.position.z;
        shot.dx = camera.direction.x;
        shot.dy = camera.direction.y;
        shot.dz = camera.direction.z;
        session.send(shot);
        // One claim per target per shot: with several pellets on the same player only the first
        // pellet's distance and headshot are reported.
        IntMap<Network.HitClaim> claims = new IntMap<>();
        // Shotgun-style weapons fire bulletPerShoot rays, never fewer than one; others fire one.
        int pellets = a.usesPellets() ? Math.max(1, def.bulletPerShoot) : 1;
        // right is perpendicular to the view direction and up, the second axis for the spread.
        Vector3 right = tmp2.set(camera.direction).crs(camera.up).nor();
        for (int i = 0; i < pellets; i++) {
            float cone = a.getSpreadCone();
            // Each pellet turns a random angle within plus or minus the spread cone around up and
            // around right, in degrees as Vector3.rotate takes them.
            Vector3 dir = tmp.set(camera.direction).rotate(camera.up, MathUtils.random(-cone, cone)).rotate(right, MathUtils.random(-cone, cone));
            float wall = world.raycast(camera.position, dir, SHOT_RANGE, tmp3);
            boolean wallHit = world.hasHit();
            // The normal is read only when the ray hit geometry; the material id goes to the
            // impact effect.
            if (wallHit) world.getHitNormal(normal);
            int material = world.getHitUserValue();
            Player target = hitPlayer(ray.set(camera.position, dir), wall);
            // A new vector per pellet, since each beam keeps its own start point.
            Vector3 muzzle = view.getAimPoint(new Vector3());
            if (target != null) {
                // The beam end moves from the wall point to the player hit point.
                ray.getEndPoint(tmp3, hitDistance);
                // categoria 1 = "shoot" do BloodTextureConfig
                beams.addBeam(muzzle, tmp3, def.bulletSpeed, BeamRenderer.BEAM_WIDTH_SCALE, BeamRenderer.BEAM_MAX_LENGTH, false, null, 1, 0);
                Network.HitClaim claim = claims.get(target.playerInfo.id);
                if (claim == null) {
                    claim = new Network.HitClaim();
                    claim.targetId = target.playerInfo.id;
                    claim.weapon = def.onlineId;
                    claim.distance = hitDistance;
                    claim.headshot = head[0];
                    claims.put(claim.targetId, claim);
                }
            } else {
                // A miss draws the beam to the wall point with the surface normal and material, or
                // without a normal when nothing was hit.
                beams.addBeam(muzzle, tmp3, def.bulletSpeed, BeamRenderer.BEAM_WIDTH_SCALE, BeamRenderer.BEAM_MAX_LENGTH, false, wallHit ? normal : null, -1, material);
            }
        }
        // Claims are sent after all pellets; the server decides the damage.
        for (Network.HitClaim claim : claims.values()) session.send(claim);
    }

    private void melee(WeaponDef def, boolean heavy) {
        view.playAttack(heavy, combo);
        Network.PlayerAction action = new Network.PlayerAction();
        action.playerId = session.myId;
        // The combo index is sent before it advances, so the remote swing matches the local one.
        action.type = heavy ? Network.ACTION_MELEE_HEAVY : Network.ACTION_MELEE;
        action.combo = combo;
        session.send(action);
        // Swings cycle 0, 1, 2, 0.
        combo = (combo + 1) % 3;
        // Melee range is 2 units, capped by any nearer wall.
        float wall = world.raycast(camera.position, camera.direction, MELEE_RANGE, tmp3);
        Player target = hitPlayer(ray.set(camera.position, camera.direction), wall);
        if (target == null) return;
        Network.HitClaim claim = new Network.HitClaim();
        claim.targetId = target.playerInfo.id;
        claim.weapon = def.onlineId;
        claim.distance = hitDistance;
        claim.headshot = head[0];
        claim.heavy = heavy;
        session.send(claim);
    }

    private void reload(WeaponAmmo a) {
        float d = view.getReloadDuration(a);
        // When the weapon refuses to reload nothing is animated or sent.
        if (!a.startReload(d)) return;
        view.startReload();
        Network.PlayerAction action = new Network.PlayerAction();
        action.playerId = session.myId;
        action.type = Network.ACTION_RELOAD;
        session.send(action);
    }

    private void throwGrenade(WeaponAmmo a) {
        a.fireShot();
        // Firing is held back for the length of the throw animation that playThrow returns.
        a.delayFire(view.playThrow());
        // The grenade starts 0.5 units ahead of the camera along the view direction.
        Vector3 pos = tmp.set(camera.position).mulAdd(camera.direction, 0.5f);
        // The true flag marks it as local, so its detonation goes through grenadeListener.
        grenades.addGrenade(session.myId, true, pos, camera.direction);
        Network.GrenadeThrow t = new Network.GrenadeThrow();
        t.playerId = session.myId;
        t.x = pos.x;
        t.y = pos.y;
        t.z = pos.z;
        t.dx = camera.direction.x;
        t.dy = camera.direction.y;
        t.dz = camera.direction.z;
        session.send(t);
        // With magazine and reserve both at 0 the empty grenade slot is left for the previous
        // weapon.
        if (a.magAmmo == 0 && a.reserveAmmo == 0) selectSlot(lastSlot);
    }

    /**
     * Visual and sound only; damage is the server's.
     */
    private void explode(Vector3 at) {
        particles.spawn("BombEx", at);
        sounds.playAt("sfx_grenade", at, camera, 1f);
    }

    private void sendUpdate() {
        Network.PlayerUpdate u = new Network.PlayerUpdate();
        // seq grows by one per update, so the receiver can order or drop stale updates.
        u.seq = seq++;
        u.time = time;
        Vector3 p = local.getPosition();
        u.x = p.x;
        u.y = p.y;
        u.z = p.z;
        u.yaw = local.yaw;
        u.pitch = local.pitch;
        u.crouch = local.crouching;
        u.moving = local.moving;
        // The primary's id and ammo counts ride along with every position update.
        WeaponAmmo primary = ammo[GameState.SLOT_PRIMARY];
        u.primary = primary == null ? 0 : primary.data.onlineId;
        u.primaryMagazine = primary == null ? 0 : primary.magAmmo;
        u.primaryReserve = primary == null ? 0 : primary.reserveAmmo;
        session.send(u);
    }

    private void pickWeapon() {
        // The same drop the HUD offers; the server answers with WeaponPicked when the pickup is
        // allowed.
        WeaponDropManager.WeaponDropEntry near = local.active ? drops.findNearest(local.getPosition(), WeaponDropManager.PICKUP_RANGE) : null;
        if (near == null) return;
        Network.PickWeapon pick = new Network.PickWeapon();
        pick.dropId = near.drop.id;
        WeaponAmmo primary = ammo[GameState.SLOT_PRIMARY];
        // The current primary and its counts are sent so the server can drop it in exchange.
        pick.primary = primary == null ? 0 : primary.data.onlineId;
        pick.magazine = primary == null ? 0 : primary.magAmmo;
        pick.reserve = primary == null ? 0 : primary.reserveAmmo;
        session.send(pick);
    }

    private void useHealthKit() {
        // No kits or dead: nothing happens.
        if (GameState.healthKits <= 0 || !local.active) return;
        // Com conta, o servidor de contas desconta o kit (UseHealthKitResult); sem conta, desconta aqui.
        if (game.accountClient != null && game.accountClient.loggedIn()) game.accountClient.send(new AccountNetwork.UseHealthKit());
        else sendHeal(GameState.healthKits - 1);
    }

    private void sendHeal(int left) {
        // The local count is set first, then the match server gets the heal amount to apply.
        GameState.healthKits = left;
        Network.UseHealthKit use = new Network.UseHealthKit();
        use.heal = GameState.healthKitHeal;
        session.send(use);
    }

    /** Troca de bolsa pelo HUD (0/1); envia como RoomLobbyScreen.focusedIndex. */
    private void selectBag(int index) {
        // The second bag can be selected only if owned.
        if (index == 1 && !GameState.bag2Owned) return;
        GameState.selectBag(index);
        GameState.save();
        // The new loadout is saved and sent, but the held weapons change only when loadWeapons
        // runs on the next own PlayerSpawn.
        RoomLobbyScreen.sendLoadout(session);
        hud.rebuildWeaponBag();
    }

    private void sendChat() {
        String text = chatInput.getText();
        // Empty text is not sent; the input still clears and closes.
        if (!text.isEmpty()) {
            Network.ChatMessage chat = new Network.ChatMessage();
            chat.playerId = session.myId;
            chat.text = text;
            session.send(chat);
        }
        chatInput.setText("");
        setFocusedInput(null);
        // Blocks CHAT on the next check so the input does not reopen right after a send.
        chatSent = true;
    }

    private void leave() {
        // The session closes before the message screen replaces this one.
        session.close();
        game.showMessageScreen(null);
    }

    // ── received messages ──

    /** Passes one match message to its handler; true when the screen was changed. */
    private boolean handle(Object m) {
        // Any message that changes screen returns true so preUpdate stops draining.
        if (m instanceof Network.Kicked kicked) {
            game.showMessageScreen(kicked.reason);
            return true;
        }
        // DISCONNECTED is a sentinel object, compared by identity.
        if (m == GameClient.DISCONNECTED || m instanceof Network.RoomClosed) {
            game.showMessageScreen(m instanceof Network.RoomClosed
                    ? Localizer2.pick("O dono fechou a sala.", "The room owner closed the room.")
                    : Texts.translate("TXT_LOBBY_DISCONNECTED"));
            return true;
        }
        // A new MatchStart during the match goes back through the loading screen for the next map.
        if (m instanceof Network.MatchStart next) {
            game.setScreen(new LoadingScreen(game, session, next));
            dispose();
            return true;
        }
        if (m instanceof Network.Snapshot snapshot) {
            // A snapshot may carry no players.
            if (snapshot.players != null) for (Network.PlayerState s : snapshot.players) applyState(s);
        } else if (m instanceof Network.PlayerInfo info) {
            // Own info is ignored; an unknown id adds a new remote player.
            if (info.id != session.myId) {
                Player p = players.get(info.id);
                if (p != null) p.syncInfo(info);
                else players.put(info.id, new Player(info, world));
            }
        } else if (m instanceof Network.PlayerLeft left) {
            Player p = players.remove(left.id);
            // Removed players free their resources; the name shown comes from session.leftName.
            if (p != null) p.dispose();
            if (session.leftName != null)
                hud.addSystemMessage(session.leftName + (left.kicked ? Localizer2.pick(" foi expulso.", " was kicked.") : Localizer2.pick(" saiu.", " left.")));
        } else if (m instanceof Network.PlayerSpawn spawn) {
            if (spawn.id == session.myId) {
                // Own spawn resets position, health, armor as body plus head, the weapons and the
                // HUD; maxArmor is reset to the spawn total.
                local.spawnFacing(new Vector3(spawn.x, spawn.y, spawn.z), spawn.yaw);
                local.health = spawn.health;
                local.armor = local.maxArmor = spawn.armor + spawn.headArmor;
                // keptWeapon carries a primary the server lets this player keep across lives, 0
                // for none.
                loadWeapons(spawn.keptWeapon);
                hud.clearAll();
                spectator.update(0, true, false, myTeam(), players, camera);
            } else {
                Player p = players.get(spawn.id);
                // Remote spawns snap the player without interpolation.
                if (p != null) p.snapTo(spawn.x, spawn.y, spawn.z, spawn.yaw);
            }
        } else if (m instanceof Network.SetPosition pos) {
            local.spawn(new Vector3(pos.x, pos.y, pos.z));
        } else if (m instanceof Network.PlayerDamaged d) {
            if (d.targetId == session.myId) {
                local.health = d.health;
                // Own damage stores body plus head armor, and the HUD targets the attacker if that
                // attacker is a remote player.
                local.armor = d.armor + d.headArmor;
                hud.setTarget(players.get(d.attackerId));
            } else if (d.attackerId == session.myId) {
                // Damage dealt by the local player flashes the hit marker.
                hud.triggerHitFlash();
            }
        } else if (m instanceof Network.PlayerKilled pk) {
            hud.onPlayerKilled(pk, sounds);
            hud.onKillCredit(pk, sounds);
            if (pk.victimId == session.myId) {
                // Own death stops input and movement until the next own PlayerSpawn.
                local.active = false;
                hud.onDeath(pk.killerId, pk.weapon, pk.killerHealth, pk.killerArmor, pk.killerMaxArmor);
                spectator.resetRetarget();
            } else {
                Player victim = players.get(pk.victimId);
                Player killer = players.get(pk.killerId);
                // Knockback comes from the local player when it was the killer, from the remote
                // killer if known, or from null.
                Vector3 from = pk.killerId == session.myId ? local.getPosition() : killer != null ? killer.getPosition() : null;
                if (victim != null) victim.knockback(from, WeaponDef.getByOnlineId(pk.weapon).ragdollForceRatio, pk.headshot);
            }
        } else if (m instanceof Network.ScoreUpdate score) {
            hud.onScoreUpdate(score);
        } else if (m instanceof Network.ChatMessage chat) {
            // System chat has a reserved sender id and is shown without a player name.
            if (chat.playerId == Network.CHAT_SYSTEM) hud.addSystemMessage(chat.text);
            else hud.addChatMessage(chat.playerId, chat.text);
        } else if (m instanceof Network.ChangeWeapon change) {
            Player p = players.get(change.playerId);
            if (p != null) {
                p.playerInfo.weapon = change.weapon;
                p.setWeapon(WeaponDef.getByOnlineId(change.weapon));
            }
        } else if (m instanceof Network.PlayerAction action) {
            Player p = players.get(action.playerId);
            // A reload action starts the remote reload; any other action type is a melee swing,
            // heavy or normal.
            if (p != null && action.type == Network.ACTION_RELOAD) p.startReload();
            else if (p != null) p.startAttack(action.type == Network.ACTION_MELEE_HEAVY, action.combo);
        } else if (m instanceof Network.ShotFired shot) {
            Player p = players.get(shot.playerId);
            if (p != null) remoteShot(p, shot);
        } else if (m instanceof Network.GrenadeThrow t) {
            // Remote grenades are added with the local flag off, so their detonations arrive as
            // GrenadeExplode instead.
            grenades.addGrenade(t.playerId, false, tmp.set(t.x, t.y, t.z), tmp2.set(t.dx, t.dy, t.dz));
            Player p = players.get(t.playerId);
            if (p != null) p.startGrenadeThrow();
        } else if (m instanceof Network.GrenadeExplode e) {
            // retrieve is called with the thrower's id; tmp is then overwritten with the server's
            // detonation point.
            grenades.retrieve(e.playerId, tmp);
            explode(tmp.set(e.x, e.y, e.z));
        } else if (m instanceof Network.WeaponDrop drop) {
            drops.spawn(drop);
        } else if (m instanceof Network.WeaponDrop[] list) {
            for (Network.WeaponDrop drop : list) drops.spawn(drop);
        } else if (m instanceof Network.WeaponDropRemoved removed) {
            drops.despawn(removed.id);
        } else if (m instanceof Network.WeaponPicked picked) {
            WeaponDef def = WeaponDef.getByOnlineId(picked.weapon);
            defs[GameState.SLOT_PRIMARY] = def;
            // The picked weapon replaces the primary with the magazine and reserve the server
            // sent.
            ammo[GameState.SLOT_PRIMARY] = new WeaponAmmo(def);
            ammo[GameState.SLOT_PRIMARY].magAmmo = picked.magazine;
            ammo[GameState.SLOT_PRIMARY].reserveAmmo = picked.reserve;
            // When the primary was held, slot is reset so selectSlot re-equips the new weapon
            // instead of ignoring it.
            if (slot == GameState.SLOT_PRIMARY) slot = -1;
            selectSlot(GameState.SLOT_PRIMARY);
        } else if (m instanceof Network.StarDrop star) {
            stars.put(star.id, new Vector3(star.x, star.y, star.z));
        } else if (m instanceof Network.StarPicked star) {
            stars.remove(star.id);
        } else if (m instanceof Network.BombState state) {
            bomb.onBombState(state, local.getPosition());
        } else if (m instanceof Network.MatchCountdown c) {
            hud.showCountBanner(c.seconds, c.reason == Network.COUNTDOWN_SWAP
                    ? Localizer2.pick("TROCA DE LADOS", "SWITCHING SIDES")
                    : Localizer2.pick("A PARTIDA VAI COMEÇAR", "THE MATCH IS ABOUT TO START"), GameHud.cyanColor, null, GameHud.lightRedColor);
        } else if (m instanceof Network.MatchEnd end) {
            matchEnd(end);
        }
        return false;
    }

    private void applyState(Network.PlayerState s) {
        // Own state only updates health and armor; maxArmor never shrinks, so the HUD keeps the
        // highest value seen.
        if (s.id == session.myId) {
            local.health = s.health;
            local.armor = s.armor + s.headArmor;
            local.maxArmor = Math.max(local.maxArmor, local.armor);
            return;
        }
        Player p = players.get(s.id);
        // A state for an unknown id creates the player from session info, or is dropped if the
        // session does not know it either.
        if (p == null) {
            Network.PlayerInfo info = session.players.get(s.id);
            if (info == null) return;
            players.put(s.id, p = new Player(info, world));
        }
        p.applyState(s);
    }

    private void remoteShot(Player p, Network.ShotFired shot) {
        p.muzzleFlash.initFlash();
        WeaponDef def = WeaponDef.getByOnlineId(shot.weapon);
        tmp2.set(shot.dx, shot.dy, shot.dz);
        // tmp is the shot origin during the raycast; it is overwritten after, so this order
        // matters.
        world.raycast(tmp.set(shot.ox, shot.oy, shot.oz), tmp2, SHOT_RANGE, tmp3);
        boolean wallHit = world.hasHit();
        if (wallHit) world.getHitNormal(normal);
        int material = world.getHitUserValue();
        // The beam starts at the remote weapon when its transform is available, otherwise at the
        // reported origin.
        if (!p.tryTransformToWeapon(tmp)) tmp.set(shot.ox, shot.oy, shot.oz);
        beams.addBeam(tmp, tmp3, def.bulletSpeed, BeamRenderer.BEAM_WIDTH_SCALE, BeamRenderer.BEAM_MAX_LENGTH, false, wallHit ? normal : null, -1, material);
        sounds.playAt(def.soundName, p.getPosition(), camera, 1f);
    }

    private void matchEnd(Network.MatchEnd end) {
        // The stats for the home panel are saved before rewards apply; lastResult is 0 for a draw,
        // 1 for a win, 2 for a loss.
        hud.onMatchEnd(end.winner);
        // Última partida do painel inicial: 0 empate, 1 ganhou, 2 perdeu.
        Network.PlayerInfo me = session.me();
        GameState.lastMap = start.map;
        GameState.lastKills = me == null ? 0 : me.kills;
        GameState.lastDeaths = me == null ? 0 : me.deaths;
        GameState.lastStreak = session.bestStreak;
        GameState.lastResult = end.winner == Network.WINNER_DRAW ? 0 : MatchReport.didPlayerWin(session, end.winner) ? 1 : 2;
        GameState.save();
        if (end.rewards != null)
            for (Network.PlayerReward r : end.rewards) if (r.playerId == session.myId) session.rewards.applyReward(r);
        AccountNetwork.MatchBoxes boxes = game.accountClient == null ? null : game.accountClient.takeMatchBoxes();
        // Reward boxes from the account server replace the session's, if they arrived.
        if (boxes != null) session.boxes = boxes;
        local.active = false;
        setFocusedInput(null);
        // Input ends and the END_SECONDS countdown to ResultScreen starts.
        endTimer = 0;
        // winner > 0 = time; <= 0 = -id do vencedor; 3 (empate) não tem pódio.
        Array<Network.PlayerInfo> winners = PodiumView.rankPlayers(session.players.values(), end.winner);
        // No podium when ranking returns nobody, as in a draw.
        if (winners.notEmpty()) {
            podium = new PodiumView(game.stage, winners, null);
            if (boxes != null) podium.setupBoxes(boxes.nicks, boxes.boxes, sounds);
        }
    }

    // ── drawing ──

    @Override
    protected void drawBackground(float delta) {
        // The 3D pass renders into the scaled frame buffer at the chosen render scale.
        sfb.begin(GameState.getRenderScale());
        // O FBO não é limpo por begin.
        ScreenUtils.clear(0, 0, 0, 1, true);
        world.render();
        grenades.render(camera);
        beams.render(camera, delta);
        trails.renderTrails(camera);
        particles.updateAndRender(camera, delta);
        for (Player p : players.values()) p.renderSight(flashes, camera, delta);
        medals.render(stars, camera, delta);
        // A arma em primeira pessoa tem câmera própria: a profundidade do mundo não vale para ela.
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        view.render(delta);
        sfb.end();
        // Bomb billboards are drawn after the frame buffer ends, so they are not scaled with the
        // 3D pass.
        bomb.renderBillboards(camera);
    }

    @Override
    protected void drawForeground(float delta) {
        hud.drawBlood(camera, delta);
        hud.drawCrosshair(local, currentAmmo());
        hud.updateMinimap(local);
        if (touch != null) {
            touch.setCrouch(local.crouching);
            WeaponAmmo grenade = ammo[GameState.SLOT_GRENADE];
            // Touch controls get the alive flag, melee mode and whether a grenade is ready to show
            // their buttons.
            touch.update(true, local.active, defs[slot].melee, grenade != null && grenade.magAmmo > 0);
            hud.getSwitchWeaponBounds(touch.swipeArea);
            touch.render();
        }
        // Touch just-pressed flags are reset once per frame, after preUpdate and the touch update
        // read them.
        TouchControls.resetJustPressed();
        if (podium != null) {
            // O fundo do pódio é o último quadro da partida.
            if (!podiumCaptured) podium.captureBackground();
            podiumCaptured = true;
            podium.update(delta);
            podium.draw();
        }
        sounds.playPending();
        WeaponPreview.updateStatic(6f);
    }

    @Override
    protected InputProcessor getExtraInputProcessor() {
        // Null when touch controls are off.
        return touch;
    }

    @Override
    protected boolean handleKey(int keycode) {
        // Other keys return false so MenuScreen handles them.
        if (keycode != 111) return false;
        // ESC fecha o chat, senão solta/prende o cursor (com o cursor solto o HUD aceita cliques).
        if (chatInput.focused) setFocusedInput(null);
        else {
            menuMode = !menuMode;
            // The cursor stays free with touch controls on, whatever the menu mode.
            Gdx.input.setCursorCatched(!menuMode && !TouchControls.enabled);
        }
        return true;
    }

    @Override
    public void show() {
        super.show();
        Gdx.input.setCursorCatched(!menuMode && !TouchControls.enabled);
    }

    @Override
    public void resize(int width, int height) {
        // The world, the weapon view, the camera viewport and the HUD all follow the new window
        // size.
        world.resize(width, height);
        view.resize(width, height);
        camera.viewportWidth = width;
        camera.viewportHeight = height;
        camera.update();
        hud.onResize(width, height);
        super.resize(width, height);
    }

    @Override
    public void dispose() {
        // Remote players are disposed and cleared first; the world, which others render into, is
        // disposed last.
        for (Player p : players.values()) p.dispose();
        players.clear();
        if (podium != null) podium.dispose();
        local.dispose();
        view.dispose();
        hud.dispose();
        bomb.dispose();
        drops.dispose();
        grenades.dispose();
        beams.dispose();
        trails.dispose();
        impacts.dispose();
        medals.dispose();
        particles.dispose();
        sfb.dispose();
        flashes.dispose();
        world.dispose();
    }
}
