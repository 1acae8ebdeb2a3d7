/*
 * Implements on-screen touch controls: a virtual stick, action buttons, a swipe strip,
 * look-by-drag, and an edit mode that moves, scales and hides controls. Input arrives through the
 * InputAdapter callbacks. touchDown gives each pointer a role in pointerRoles, and that role
 * decides how its later drag and up events are handled. Results go into static arrays and fields
 * that game code polls through the static getters, all gated by the static enabled flag. update
 * refreshes which buttons are active and drops pointers the platform no longer reports. Layout
 * positions round-trip as a string in GameState.touchLayout through loadLayout and saveLayout.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import unnamed.KeyBindings.Action;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.IntConsumer;

import static com.badlogic.gdx.math.MathUtils.clamp;
import static unnamed.KeyBindings.Action.AIM;
import static unnamed.KeyBindings.Action.CROUCH;
import static unnamed.KeyBindings.Action.FIRE;
import static unnamed.KeyBindings.Action.GRENADE;
import static unnamed.KeyBindings.Action.JUMP;
import static unnamed.KeyBindings.Action.RELOAD;

public final class TouchControls extends InputAdapter{
	/**
	 * Gates every static query, and also touchDown, scrolled and render; while false the getters
	 * report nothing pressed and a centred stick.
	 */
	static public boolean enabled;

	/**
	 * One slot per Action, so both flag arrays are indexed by action.ordinal().
	 */
	private static final int BUTTON_COUNT = Action.values().length;
	/**
	 * Level state: true while a non-toggle button is held, or mirrors a toggleable button's on
	 * state; cleared on release unless another button with the same action is still held.
	 */
	private static final boolean[] actionHeld = new boolean[BUTTON_COUNT];
	/**
	 * Edge flags set on every press and kept until resetJustPressed; isJustPressed reads this
	 * array.
	 */
	private static final boolean[] actionJustPressed = new boolean[BUTTON_COUNT];
	/**
	 * Stick values lie in -1..1 after normalisation by the pad radius; look deltas accumulate over
	 * drag events until consumed.
	 */
	private static float stickX, stickY, lookDeltaX, lookDeltaY;
	/**
	 * Set when a look drag actually changes position; cleared only by resetJustPressed.
	 */
	private static boolean moved;

	private static final float LOOK_SENSITIVITY = 2.6f;
	private static final float DPAD_RADIUS_LARGE = 62f, DPAD_RADIUS_SMALL = 48f;
	private static final float DEAD_ZONE = 0.12f;
	private static final float SHOOT_SIZE_LARGE = 118f, SHOOT_SIZE_SMALL = 92f;
	/**
	 * A holdable button's face may slide at most 1.25 × 0.5 = 0.625 of its scaled size away from
	 * where it was touched.
	 */
	private static final float DRAG_LIMIT_SCALE = 1.25f;
	private static final float DIM_ALPHA = 0.55f, BRIGHT_ALPHA = 0.95f;
	private static final float SWIPE_THRESHOLD = 28f;
	private static final float MIN_SCALE = 0.5f, MAX_SCALE = 2.00f;
	/**
	 * In edit mode a grabbed control does not move until the pointer has travelled this far, so a
	 * plain tap stays a tap.
	 */
	private static final float DRAG_THRESHOLD = 8f;
	/**
	 * Touches for which hit returns true are handed to other input processors and recorded in
	 * excludedPointers.
	 */
	public interface HitChecker{boolean hit(float x, float y);}

	/**
	 * x is measured from the right edge when negative, and y is subtracted from the world height;
	 * drawX/drawY hold the resolved centre in the same space as scaled touch positions.
	 */
	private static final class ControlButton{
		final String name, regionName;
		String pressedRegion;
		final Action action;
		final float baseX, baseY;
		float x, y;
		float size, scale = 1f;
		/**
		 * Set when the layout hides the button, while toggled is the on/off state of a
		 * toggleable action.
		 */
		boolean hidden;
		final boolean toggleable, holdable;
		float drawX, drawY;
		/**
		 * Pointer currently pressing this button, or -1 when it is free; touchDown only claims a
		 * free button.
		 */
		int touchPointer = -1;
		boolean toggled;
		boolean enabled = true;
		/**
		 * Set only for the shoot button in dynamic mode; while set, layoutButtons keeps it at
		 * dragStartX/dragStartY instead of its layout spot.
		 */
		boolean dragging;
		float dragStartX, dragStartY;
		float touchStartX, touchStartY;
		float dragOffsetX, dragOffsetY;

		ControlButton(String name, String regionName, String pressedRegion, Action action,
			      float x, float y, float size, boolean toggleable, boolean holdable){
			this.name = name;
			this.regionName = regionName;
			this.pressedRegion = pressedRegion;
			this.action = action;
			this.baseX = this.x = x;
			this.baseY = this.y = y;
			this.size = size;
			this.toggleable = toggleable;
			this.holdable = holdable;
		}

		float getSize(){
			return size * scale;
		}

		/**
		 * Square test with half-side 0.6 × scaled size, slightly larger than the drawn radius; for
		 * example, size 64 at scale 1 accepts points within 38.4 units on each axis. Disabled
		 * buttons never hit.
		 */
		boolean hitTest(float px, float py){
			float r = getSize() * 0.6f;
			return enabled && Math.abs(px - drawX) <= r && Math.abs(py - drawY) <= r;
		}
	}

	private final UiViewport host;
	private final HitChecker hitChecker;
	private final Array<ControlButton> buttons = new Array<>();
	private final ControlButton shootButton;
	private final ControlButton crawlButton, aimButton, reloadButton, weaponButton, grenadeButton,
		autoFireButton, meleeButton, exitButton;

	/**
	 * Values at or above ROLE_BUTTON_BASE encode a button index as role minus 3; with the
	 * constructor's order, role 5 means buttons[2], the crawl button.
	 */
	private final IntMap<Integer> pointerRoles = new IntMap<>();
	private static final int ROLE_NONE = -1;
	private static final int ROLE_MOVE = 0;
	private static final int ROLE_HOLD = 1;
	private static final int ROLE_SWIPE = 2;
	private static final int ROLE_BUTTON_BASE = 3;
	/**
	 * Last known position of each pointer, used for look deltas and for measuring pinch distance.
	 */
	private final IntMap<float[]> pointerPositions = new IntMap<>();
	/**
	 * Pointers claimed by hitChecker, with their starting x and toWorldY value, read by
	 * isTouchingRegion.
	 */
	private final IntMap<float[]> excludedPointers = new IntMap<>();

	private static final String DPAD_KEY = "dpad";
	private static final float DPAD_DEFAULT_X = 128f, DPAD_DEFAULT_Y = 118f;
	/**
	 * The d-pad uses the same layout convention as the buttons: negative x counts from the right
	 * edge, and y is subtracted from the height.
	 */
	private float dpadX = DPAD_DEFAULT_X, dpadY = DPAD_DEFAULT_Y, dpadScale = 1f;
	/**
	 * moveCenter is the pad's resting centre, stickStart is the origin for the current stick touch
	 * (it may jump to the finger), and knob is where the knob is drawn.
	 */
	private float moveCenterX, moveCenterY, stickStartX, stickStartY, knobX, knobY;
	private int moveTouchId = -1;

	private boolean touchEnabled;
	/**
	 * True when only the left flag was passed to update; in this mode every new pointer becomes a
	 * look hold.
	 */
	private boolean fireHeld;
	private float swipeStartX, swipeLastX;
	private boolean swipeFired;

	/**
	 * Edit-mode gesture state: either activeButton or usingDpad marks the grabbed control, and
	 * activeTouchId is the pointer holding it.
	 */
	private ControlButton activeButton;
	private boolean usingDpad;
	private float grabOffsetX, grabOffsetY;
	private int activeTouchId = -1;
	private float dragStartX, dragStartY;
	private boolean dragMoved;
	/**
	 * Second pointer of an edit-mode pinch; pinchBaseDist and pinchBaseScale record the distance
	 * and scale when the pinch began.
	 */
	private int pinchTouchId = -1;
	private float pinchBaseDist, pinchBaseScale;
	/**
	 * Set once a pinch starts, so releasing the grab pointer is not treated as a tap that toggles
	 * visibility.
	 */
	private boolean pinchStarted;
	private boolean simulating;

	public Runnable onWeaponSwap;
	public Runnable onAutoFireToggle;
	public boolean autoFireEnabled = true;
	public Runnable onExit;

	public boolean hasExitButton;

	public final Rectangle swipeArea = new Rectangle();

	public IntConsumer onSwipe;

	public boolean editing;

	/**
	 * The add order fixes the indices encoded in pointer roles. Play mode hit-tests buttons in
	 * this order, and edit mode tests them in reverse. loadLayout must run before layoutButtons so
	 * saved positions are resolved.
	 */
	public TouchControls(UiViewport host, HitChecker hitChecker){
		this.host = host;
		this.hitChecker = hitChecker;
		shootButton = add(new ControlButton("shoot", "F_INGAME_SHOOT", "F_INGAME_SHOOTPAD", FIRE,
		-SHOOT_SIZE_LARGE, 128f, SHOOT_SIZE_LARGE, false, true));
		add(new ControlButton("jump", "F_INGAME_JUMP_BUTTON", null, JUMP,
		-52f, 240f, 64f, false, false));
		crawlButton = add(new ControlButton("crawl", "F_INGAME_CRAWL_BUTTON", null, CROUCH,
		-228f, 48f, 64f, true, false));
		reloadButton = add(new ControlButton("reload", "F_INGAME_RELOAD_BUTTON", null, RELOAD,
		-246f, 130f, 64f, false, false));
		aimButton = add(new ControlButton("airm", "F_INGAME_AIRM_BUTTON", null, AIM,
		-142f, 250f, 64f, false, false));
		weaponButton = add(new ControlButton("changeWP", "F_INGAME_EXCHAGE_BUTTON", null, null,
		-240f, 218f, 58f, false, false));
		grenadeButton = add(new ControlButton("boom", "F_INGAME_BOOM_BUTTON", null, GRENADE,
		-326f, 52f, 58f, false, true));
		autoFireButton = add(new ControlButton("autoFire", "F_INGAME_AUTOFIRE_BUTTON", null, null,
		-142f, 340f, 58f, false, false));
		meleeButton = add(new ControlButton("meleeAction", "F_INGAME_SHOOT", null, AIM,
		-52f, 340f, 76f, false, true));
		exitButton = add(new ControlButton("exitAim", "F_EXIT_BUTTON", null, null,
		70f, 262f, 64f, false, false));

		loadLayout();
		layoutButtons();
	}

	private ControlButton add(ControlButton button){
		buttons.add(button);
		return button;
	}

	/**
	 * True while a button holds the action, or if it was pressed since the last resetJustPressed.
	 */
	public static boolean isPressed(Action action){
		return enabled && (actionHeld[action.ordinal()] || actionJustPressed[action.ordinal()]);
	}

	public static boolean isJustPressed(Action action){
		return enabled && actionJustPressed[action.ordinal()];
	}

	/**
	 * Sets the edge flag even while disabled; the readers still apply the enabled gate.
	 */
	public static void markJustPressed(Action action){
		actionJustPressed[action.ordinal()] = true;
	}

	public static float getStickX(){
		return enabled ? stickX : 0f;
	}

	public static float getStickY(){
		return enabled ? stickY : 0f;
	}

	/**
	 * Returns the accumulated amount and zeroes it, so each piece of drag distance is counted
	 * once.
	 */
	public static float consumeLookDeltaX(){
		float value = lookDeltaX;
		lookDeltaX = 0f;
		return value;
	}

	public static float consumeLookDeltaY(){
		float value = lookDeltaY;
		lookDeltaY = 0f;
		return value;
	}

	public static boolean isMoved(){
		return moved;
	}

	/**
	 * Leaves actionHeld alone, so held and toggled actions persist across frames.
	 */
	public static void resetJustPressed(){
		Arrays.fill(actionJustPressed, false);
		moved = false;
	}

	/**
	 * Drops all pointer ownership and zeroes the stick and look values; toggleable actions keep
	 * their level, so crouch survives a mode change.
	 */
	public void reset(){
		for(ControlButton button : buttons){
			button.touchPointer = -1;
			button.dragging = false;
			button.dragOffsetY = 0f;
			button.dragOffsetX = 0f;
			if(!button.toggleable && button.action != null){
				actionHeld[button.action.ordinal()] = false;
			}
		}
		pointerRoles.clear();
		pointerPositions.clear();
		excludedPointers.clear();
		moveTouchId = -1;
		activeButton = null;
		usingDpad = false;
		pinchTouchId = -1;
		activeTouchId = -1;
		stickX = stickY = 0f;
		lookDeltaX = lookDeltaY = 0f;
	}

	/**
	 * Keeps the crawl button's lit state and the CROUCH level in step with state set from outside.
	 */
	public void setCrouch(boolean crouch){
		crawlButton.toggled = crouch;
		actionHeld[CROUCH.ordinal()] = crouch;
	}

	/**
	 * In edit mode this only re-resolves positions. Otherwise it releases lost pointers first.
	 * Touch mode needs both flags, and any change of mode resets pointer state. Each button is
	 * then enabled only while visible and, for some buttons, when a condition holds: the reticle
	 * shown, the reticle hidden for melee, the grenade flag, or hasExitButton.
	 */
	public void update(boolean leftHeld, boolean rightHeld, boolean reticleHidden, boolean grenade){
		if(editing){
			layoutButtons();
			return;
		}
		boolean hasTouch = leftHeld && rightHeld;

		releaseUntouched();

		if(hasTouch != touchEnabled) reset();
		touchEnabled = hasTouch;
		fireHeld = leftHeld && !rightHeld;
		for(ControlButton button : buttons){
			button.enabled = hasTouch && !button.hidden;
		}
		reloadButton.enabled = hasTouch && !reticleHidden && !reloadButton.hidden;
		aimButton.enabled = hasTouch && !reticleHidden && !aimButton.hidden;
		autoFireButton.enabled = hasTouch && !reticleHidden && !autoFireButton.hidden;
		meleeButton.enabled = hasTouch && reticleHidden && !meleeButton.hidden;
		exitButton.enabled = hasTouch && hasExitButton && !exitButton.hidden;
		autoFireButton.toggled = GameState.autoShoot && autoFireEnabled;
		grenadeButton.enabled = hasTouch && grenade && !grenadeButton.hidden;
		// Without the right flag, crouch is forced off, in both the button and the action level.
		if(!rightHeld) setCrouch(false);
		layoutButtons();
	}

	/**
	 * True only when an excluded pointer is still down, began inside the region, and is inside it
	 * now; the current position is converted the same way as the stored start.
	 */
	public boolean isTouchingRegion(Widget region){
		for(IntMap.Entry<float[]> entry : excludedPointers){
			int id = entry.key;
			if(Gdx.input.isTouched(id) &&
				region.containsPoint(entry.value[0], entry.value[1]) &&
				region.containsPoint(host.scaleX(Gdx.input.getX(id)),
					host.toWorldY(Gdx.input.getY(id)))){
				return true;
			}
		}
		return false;
	}

	/**
	 * For example, the large pad at dpadScale 1.5 gives 62 × 1.5 = 93.
	 */
	private float getDpadRadius(){
		return (GameState.touchDpadLarge ? DPAD_RADIUS_LARGE : DPAD_RADIUS_SMALL) * dpadScale;
	}

	/**
	 * Resolves layout coordinates into clamped on-screen centres. The grabbed edit-mode button is
	 * skipped so a drag is not overwritten. For example, width 800, height 480 and the shoot
	 * button at (-118, 128) give drawX 682 and drawY 352.
	 */
	private void layoutButtons(){
		float w = host.worldWidth, ht = host.worldHeight;
		shootButton.size = GameState.touchShootLarge ? SHOOT_SIZE_LARGE : SHOOT_SIZE_SMALL;
		shootButton.pressedRegion = GameState.touchShootLarge ? "F_INGAME_SHOOTPAD" : "F_INGAME_SHOOTPAD_SMALL";
		for(ControlButton button : buttons){
			if(editing) button.enabled = true;
			if(button == activeButton) continue;
			if(button.dragging && !editing){
				button.drawX = button.dragStartX;
				button.drawY = button.dragStartY;
				continue;
			}
			// negative x positions are measured from the right edge
			button.drawX = clamp(button.x < 0 ? w + button.x : button.x, 0, w);
			button.drawY = clamp(ht - button.y, 0, ht);
		}
		// While the pad is grabbed in edit mode, handleDrag owns moveCenter.
		if(!usingDpad){
			moveCenterX = clamp(dpadX < 0 ? w + dpadX : dpadX, 0, w);
			moveCenterY = clamp(ht - dpadY, 0, ht);
		}
		// The knob and stick origin snap back to the pad centre only when no finger is steering
		// the stick.
		if(moveTouchId < 0){
			knobX = moveCenterX;
			knobY = moveCenterY;
			stickStartX = knobX;
			stickStartY = knobY;
		}
	}

	// layout format: name:x,y[,scale[,hidden]] entries separated by ';'
	private void loadLayout(){
		// Entries without a name, with fewer than two values, or with unparsable numbers are
		// skipped; unknown names are ignored, and a later duplicate overwrites an earlier one. For
		// example, "jump:-52,240,1.5,1" sets jump to x -52, y 240, scale 1.5 and hidden.
		String[] entries = GameState.touchLayout.split(";");
		for(String entry : entries){
			int colon = entry.indexOf(':');
			if(colon <= 0) continue;
			String name = entry.substring(0, colon);
			String[] values = entry.substring(colon + 1).split(",");
			if(values.length < 2) continue;
			float x, y, scale = 1f;
			try{
				x = Float.parseFloat(values[0]);
				y = Float.parseFloat(values[1]);
				// The scale is clamped into 0.5..2, so a saved 3 loads as 2.
				if(values.length > 2) scale = clamp(Float.parseFloat(values[2]), MIN_SCALE, MAX_SCALE);
			}catch(NumberFormatException e){
				continue;
			}
			boolean hidden = values.length > 3 && values[3].equals("1");
			// The d-pad entry's fourth value is read but not applied; only buttons can be hidden.
			if(name.equals(DPAD_KEY)){
				dpadX = x;
				dpadY = y;
				dpadScale = scale;
			}
			for(ControlButton button : buttons){
				if(button.name.equals(name)){
					button.x = x;
					button.y = y;
					button.scale = scale;
					button.hidden = hidden;
				}
			}
		}
	}

	/**
	 * Writes the d-pad first with its hidden field always 0, then every button in constructor
	 * order, in the format loadLayout reads.
	 */
	public void saveLayout(){
		StringBuilder sb = new StringBuilder();
		sb.append(DPAD_KEY).append(':').append(dpadX).append(',').append(dpadY).append(',').append(dpadScale).append(",0");
		for(ControlButton button : buttons){
			sb.append(';').append(button.name).append(':').append(button.x).append(',').append(button.y).append(',')
				.append(button.scale).append(',').append(button.hidden ? '1' : '0');
		}
		GameState.touchLayout = sb.toString();
	}

	/**
	 * Restores the constructor positions and shows every button; nothing is persisted until
	 * saveLayout runs.
	 */
	public void resetLayout(){
		dpadX = DPAD_DEFAULT_X;
		dpadY = DPAD_DEFAULT_Y;
		dpadScale = 1f;
		for(ControlButton button : buttons){
			button.x = button.baseX;
			button.y = button.baseY;
			button.scale = 1f;
			button.hidden = false;
		}
		layoutButtons();
	}

	/**
	 * Inverse of the layout resolution: centres in the right half are stored as negative offsets
	 * from the right edge. On an 800-wide world, 700 becomes -100 and 300 stays 300.
	 */
	private float wrapX(float x){
		return x > host.worldWidth / 2f ? x - host.worldWidth : x;
	}

	private float flipY(float y){
		return host.worldHeight - y;
	}

	// edit mode: first pointer grabs a control, a second pointer pinches to scale it
	private boolean handleTouchDown(float x, float y, int pointer){
		pointerPositions.put(pointer, new float[]{x, y});
		if(activeButton != null || usingDpad){
			if(pinchTouchId < 0 && activeTouchId >= 0 && pointerPositions.get(activeTouchId) != null){
				float[] anchor = pointerPositions.get(activeTouchId);
				pinchTouchId = pointer;
				// The floor of 10 keeps the later ratio bounded when both fingers start almost
				// together.
				pinchBaseDist = Math.max(10f, distance(anchor[0], anchor[1], x, y));
				pinchBaseScale = activeButton != null ? activeButton.scale : dpadScale;
				pinchStarted = true;
				pointerRoles.put(pointer, ROLE_HOLD);
			}
			return true;
		}
		for(int i = buttons.size - 1; i >= 0; i--){
			ControlButton button = buttons.get(i);
			if(button.hitTest(x, y)){
				activeButton = button;
				grabOffsetX = button.drawX - x;
				grabOffsetY = button.drawY - y;
				pointerRoles.put(pointer, ROLE_BUTTON_BASE + i);
				startDrag(pointer, x, y);
				return true;
			}
		}
		if(distance(x, y, moveCenterX, moveCenterY) <= getDpadRadius() * 1.3f){
			usingDpad = true;
			grabOffsetX = moveCenterX - x;
			grabOffsetY = moveCenterY - y;
			pointerRoles.put(pointer, ROLE_MOVE);
			startDrag(pointer, x, y);
		}
		return true;
	}

	/**
	 * A new grab clears the pinch marker and the moved flag, so a later release can be judged as a
	 * tap.
	 */
	private void startDrag(int pointer, float x, float y){
		activeTouchId = pointer;
		dragStartX = x;
		dragStartY = y;
		pinchStarted = false;
		dragMoved = false;
	}

	private void setScale(float v){
		v = clamp(v, MIN_SCALE, MAX_SCALE);
		if(activeButton != null) activeButton.scale = v;
		else if(usingDpad) dpadScale = v;
	}

	/**
	 * While pinching, any pointer's movement rescales by the distance ratio without moving the
	 * control; base distance 100 at scale 1 with fingers now 150 apart gives scale 1.5. Otherwise
	 * only the grab pointer moves the control, keeping the grab offset so it does not jump under
	 * the finger.
	 */
	private void handleDrag(int pointer, float x, float y){
		float[] position = pointerPositions.get(pointer);
		if(position != null){
			position[0] = x;
			position[1] = y;
		}

		if(pinchTouchId >= 0){
			float[] anchor = pointerPositions.get(activeTouchId);
			float[] second = pointerPositions.get(pinchTouchId);
			if(anchor != null && second != null){
				float dist = distance(anchor[0], anchor[1], second[0], second[1]);
				setScale(pinchBaseScale * dist / pinchBaseDist);
			}
			return;
		}

		if(pointer != activeTouchId) return;
		if(!dragMoved && distance(x, y, dragStartX, dragStartY) < DRAG_THRESHOLD) return;
		dragMoved = true;
		float w = host.worldWidth, ht = host.worldHeight;
		if(activeButton != null){
			float r = activeButton.getSize() / 2f;
			// The centre is clamped by half the size so the whole control stays on screen, and the
			// layout coordinates are written back at once.
			activeButton.drawX = clamp(x + grabOffsetX, r, w - r);
			activeButton.drawY = clamp(y + grabOffsetY, r, ht - r);
			activeButton.x = wrapX(activeButton.drawX);
			activeButton.y = flipY(activeButton.drawY);
		}else if(usingDpad){
			// The pad keeps a larger margin, 1.15 radii, to fit its base sprite, which is drawn at
			// 2.3 radii across.
			float r = getDpadRadius() * 1.15f;
			moveCenterX = clamp(x + grabOffsetX, r, w - r);
			moveCenterY = clamp(y + grabOffsetY, r, ht - r);
			dpadX = wrapX(moveCenterX);
			dpadY = flipY(moveCenterY);
			knobX = moveCenterX;
			knobY = moveCenterY;
			stickStartX = knobX;
			stickStartY = knobY;
		}
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button){
		// Touches count only in touch mode, fire-hold mode or edit mode.
		if(!enabled || !(touchEnabled || fireHeld || editing)) return false;
		float x = host.scaleX(screenX), y = host.scaleY(screenY);
		// hitChecker wins over every control; returning false leaves the touch to other
		// processors, and ROLE_NONE makes its drags and release pass through too.
		if(hitChecker != null && hitChecker.hit(x, y)){
			pointerRoles.put(pointer, ROLE_NONE);
			excludedPointers.put(pointer, new float[]{x, host.toWorldY(screenY)});
			return false;
		}
		if(editing){
			return handleTouchDown(x, y, pointer);
		}
		// Pointer ids are reused, so any stale owner of this id, or of a lost pointer, is released
		// before the id is reassigned.
		releaseStaleTouches(pointer);
		pointerPositions.put(pointer, new float[]{x, y});
		if(fireHeld){
			pointerRoles.put(pointer, ROLE_HOLD);
			return true;
		}
		// Play-mode priority: the first free button in add order, then the swipe area, then the
		// stick zone, and finally a look hold.
		for(int i = 0; i < buttons.size; i++){
			ControlButton touchButton = buttons.get(i);
			if(touchButton.hitTest(x, y) && touchButton.touchPointer < 0){
				touchButton.touchPointer = pointer;
				pointerRoles.put(pointer, ROLE_BUTTON_BASE + i);
				touchButton.touchStartX = x;
				touchButton.touchStartY = y;
				touchButton.dragOffsetY = 0f;
				touchButton.dragOffsetX = 0f;
				pressButton(touchButton);
				return true;
			}
		}
		if(onSwipe != null && swipeArea.contains(x, y)){
			pointerRoles.put(pointer, ROLE_SWIPE);
			swipeLastX = swipeStartX = x;
			swipeFired = false;
			return true;
		}
		float radius = getDpadRadius();
		// The stick zone is 2.2 radii around the pad centre and can be claimed only while no other
		// finger steers the stick.
		if(moveTouchId < 0 && distance(x, y, moveCenterX, moveCenterY) <= radius * 2.2f){
			moveTouchId = pointer;
			pointerRoles.put(pointer, ROLE_MOVE);
			// A touch more than 1.4 radii from the current origin moves the origin under the
			// finger, so the stick starts at zero. With radius 62, a touch 100 away re-centres,
			// while one 80 away keeps the origin and is clamped to the rim.
			if(distance(x, y, stickStartX, stickStartY) > radius * 1.4f){
				stickStartX = x;
				stickStartY = y;
			}
			dragStick(x, y);
			return true;
		}
		pointerRoles.put(pointer, ROLE_HOLD);
		return true;
	}

	/**
	 * Action-less buttons only run their callbacks. A toggleable button flips and its level
	 * mirrors the new state; others stay true until released. The edge flag is set either way,
	 * even when a toggle turns off.
	 */
	private void pressButton(ControlButton button){
		if(button.action == null){
			if(button == weaponButton && onWeaponSwap != null) onWeaponSwap.run();
			if(button == autoFireButton && onAutoFireToggle != null) onAutoFireToggle.run();
			if(button == exitButton && onExit != null) onExit.run();
			return;
		}
		int index = button.action.ordinal();
		if(button.toggleable){
			button.toggled = !button.toggled;
			actionHeld[index] = button.toggled;
		}else{
			actionHeld[index] = true;
		}
		actionJustPressed[index] = true;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer){
		Integer type = pointerRoles.get(pointer);
		if(type == null || type == ROLE_NONE) return false;
		float x = host.scaleX(screenX), y = host.scaleY(screenY);
		if(editing){
			handleDrag(pointer, x, y);
			return true;
		}
		float[] position = pointerPositions.get(pointer);
		if(type == ROLE_MOVE){
			dragStick(x, y);
		}else if(type == ROLE_SWIPE){
			float deltaX = x - swipeLastX;
			if(!swipeFired && Math.abs(deltaX) >= SWIPE_THRESHOLD){
				onSwipe.accept(deltaX < 0 ? 1 : -1);
				swipeFired = true;
			}
		}else if(type == ROLE_HOLD || buttons.get(type - ROLE_BUTTON_BASE).holdable){
			// In dynamic mode the shoot button follows the finger, clamped on screen, and
			// layoutButtons keeps it there while dragging is set.
			if(type >= ROLE_BUTTON_BASE && buttons.get(type - ROLE_BUTTON_BASE) == shootButton
				&& GameState.touchDynamicShoot2){
				float r = shootButton.getSize() / 2f;
				shootButton.dragging = true;
				shootButton.dragStartX = clamp(x, r, host.worldWidth - r);
				shootButton.dragStartY = clamp(y, r, host.worldHeight - r);
				shootButton.drawX = shootButton.dragStartX;
				shootButton.drawY = shootButton.dragStartY;
			}else if(type >= ROLE_BUTTON_BASE){
				// Other holdable buttons slide their face within a circle. For size 58 the limit
				// is 36.25, so an offset of (60, 0) becomes (36.25, 0).
				ControlButton button = buttons.get(type - ROLE_BUTTON_BASE);
				float offsetX = x - button.touchStartX;
				float offsetY = y - button.touchStartY;
				float size = (float)Math.sqrt(offsetX * offsetX + offsetY * offsetY);
				float r = button.getSize() * DRAG_LIMIT_SCALE * 0.5f;
				if(size > r){
					offsetX *= r / size;
					offsetY *= r / size;
				}
				button.dragOffsetX = offsetX;
				button.dragOffsetY = offsetY;
			}
			if(position != null){
				// Both axes scale by 960 over the world width; at width 480, a 10-unit drag adds
				// 10 × 2.6 × 2 = 52.
				lookDeltaX += (x - position[0]) * LOOK_SENSITIVITY * 960f / host.worldWidth;
				lookDeltaY += (y - position[1]) * LOOK_SENSITIVITY * 960f / host.worldWidth;
				if(x != position[0] || y != position[1]) moved = true;
			}
		}
		// The position is stored after the delta, so the next event measures from here.
		if(position != null){
			position[0] = x;
			position[1] = y;
		}
		return true;
	}

	@Override
	public boolean touchCancelled(int screenX, int screenY, int pointer, int button){
		return touchUp(screenX, screenY, pointer, button);
	}

	private void releaseStaleTouches(int newPointer){
		Input input = Gdx.input;
		// A stick pointer whose id is being reused, or which the platform no longer reports, is
		// dropped and the pad re-laid out.
		if(moveTouchId >= 0 && (moveTouchId == newPointer || !input.isTouched(moveTouchId))){
			pointerRoles.remove(moveTouchId);
			pointerPositions.remove(moveTouchId);
			moveTouchId = -1;
			stickX = stickY = 0f;
			layoutButtons();
		}
		for(int i = 0; i < buttons.size; i++){
			ControlButton button = buttons.get(i);
			if(button.touchPointer < 0) continue;
			if(button.touchPointer == newPointer || !input.isTouched(button.touchPointer)){
				pointerRoles.remove(button.touchPointer);
				pointerPositions.remove(button.touchPointer);
				button.touchPointer = -1;
				button.dragOffsetY = 0f;
				button.dragOffsetX = 0f;
				// airm and meleeAction share AIM, so releasing one keeps the level while the other
				// is still pressed.
				if(!button.toggleable && button.action != null && !isOtherHolding(button)){
					actionHeld[button.action.ordinal()] = false;
				}
			}
		}
	}

	/**
	 * Skipped during simulateDrag, because its synthetic pointer is never reported as touched.
	 * Unlike releaseStaleTouches, this keeps pointer roles and positions, which touchUp removes.
	 */
	private void releaseUntouched(){
		if(simulating) return;
		Input input = Gdx.input;
		if(moveTouchId >= 0 && !input.isTouched(moveTouchId)){
			moveTouchId = -1;
			stickX = stickY = 0f;
		}
		for(int i = 0; i < buttons.size; i++){
			ControlButton button = buttons.get(i);
			if(button.touchPointer < 0 || input.isTouched(button.touchPointer)) continue;
			button.touchPointer = -1;
			button.dragOffsetY = 0f;
			button.dragOffsetX = 0f;
			if(!button.toggleable && button.action != null && !isOtherHolding(button)){
				actionHeld[button.action.ordinal()] = false;
			}
		}
	}

	/**
	 * Only called for buttons with an action, so the comparison matches real shared actions.
	 */
	private boolean isOtherHolding(ControlButton self){
		for(int i = 0; i < buttons.size; i++){
			ControlButton button = buttons.get(i);
			if(button == self || button.action != self.action) continue;
			if(button.touchPointer >= 0) return true;
		}
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button){
		excludedPointers.remove(pointer);
		Integer type = pointerRoles.remove(pointer);
		pointerPositions.remove(pointer);
		if(type == null || type == ROLE_NONE) return false;
		if(editing){
			// Lifting the pinch finger ends scaling, and the grab offset is recomputed from the
			// anchor's current spot so the control does not jump when dragging resumes.
			if(pointer == pinchTouchId){
				pinchTouchId = -1;
				float[] anchor = pointerPositions.get(activeTouchId);
				if(anchor != null){
					grabOffsetX = (activeButton != null ? activeButton.drawX : moveCenterX) - anchor[0];
					grabOffsetY = (activeButton != null ? activeButton.drawY : moveCenterY) - anchor[1];
				}
				return true;
			}
			if(pointer != activeTouchId) return true;
			// a plain tap without dragging or scaling toggles the button's hidden state
			if(activeButton != null && !dragMoved && !pinchStarted){
				activeButton.hidden = !activeButton.hidden;
			}
			activeButton = null;
			usingDpad = false;
			pinchTouchId = -1;
			activeTouchId = -1;
			// Releasing the grab pointer ends the whole edit gesture, including any other pointers
			// still down.
			pointerRoles.clear();
			pointerPositions.clear();
			layoutButtons();
			return true;
		}
		if(type == ROLE_MOVE){
			moveTouchId = -1;
			stickX = stickY = 0f;
			layoutButtons();
		}else if(type == ROLE_SWIPE){
			float x = host.scaleX(screenX);
			// A short tap that fired no swipe picks a direction by half: the left half of the area
			// reports -1 and the right half reports 1.
			if(!swipeFired && Math.abs(x - swipeStartX) < SWIPE_THRESHOLD){
				onSwipe.accept(x < swipeArea.x + swipeArea.width / 2f ? -1 : 1);
			}
		}else if(type >= ROLE_BUTTON_BASE){
			ControlButton touchButton = buttons.get(type - ROLE_BUTTON_BASE);
			touchButton.touchPointer = -1;
			touchButton.dragOffsetY = 0f;
			touchButton.dragOffsetX = 0f;
			if(!touchButton.toggleable && touchButton.action != null && !isOtherHolding(touchButton)){
				actionHeld[touchButton.action.ordinal()] = false;
			}
		}
		return true;
	}

	@Override
	public boolean scrolled(float x, float y){
		// Mouse-wheel scaling in edit mode; a wheel y below zero grows by 10%, otherwise it
		// shrinks by 1/1.1. From scale 1, two steps down give 1.21.
		if(!enabled || !editing || y == 0f) return false;
		float wx = host.scaleX(Gdx.input.getX());
		float wy = host.scaleY(Gdx.input.getY());
		ControlButton target = null;
		for(int i = buttons.size - 1; i >= 0 && target == null; i--){
			if(buttons.get(i).hitTest(wx, wy)) target = buttons.get(i);
		}
		float factor = y < 0 ? 1.1f : 0.9090909f;
		if(target != null){
			target.scale = clamp(target.scale * factor, MIN_SCALE, MAX_SCALE);
		}else if(distance(wx, wy, moveCenterX, moveCenterY) <= getDpadRadius() * 1.3f){
			dpadScale = clamp(dpadScale * factor, MIN_SCALE, MAX_SCALE);
		}else{
			return false;
		}
		layoutButtons();
		return true;
	}

	/**
	 * The offset from the stick origin is clamped to the radius and divided by it, and y is
	 * sign-inverted. With radius 62, (31, -31) gives about (0.5, 0.5). A 5-unit offset is 0.08 of
	 * the radius, below the dead zone, so it reads zero while the knob still moves.
	 */
	private void dragStick(float x, float y){
		float radius = getDpadRadius();
		float dx = x - stickStartX, dy = y - stickStartY;
		float distance = (float)Math.sqrt(dx * dx + dy * dy);
		if(distance > radius){
			dx *= radius / distance;
			dy *= radius / distance;
			distance = radius;
		}
		knobX = stickStartX + dx;
		knobY = stickStartY + dy;
		float normalized = distance / radius < DEAD_ZONE ? 0f : 1f / radius;
		stickX = dx * normalized;
		stickY = -dy * normalized;
	}

	private static float distance(float x1, float y1, float x2, float y2){
		return (float)Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	// feeds a synthetic press on the shoot button followed by a drag by the given offset
	public void simulateDrag(float dragX, float dragY){
		simulating = true;
		int pointer = 7;
		int startX = Math.round(shootButton.drawX * Gdx.graphics.getWidth() / host.worldWidth);
		int startY = Math.round(shootButton.drawY * Gdx.graphics.getHeight() / host.worldHeight);
		int endX = Math.round((shootButton.drawX + dragX) * Gdx.graphics.getWidth() / host.worldWidth);
		int endY = Math.round((shootButton.drawY + dragY) * Gdx.graphics.getHeight() / host.worldHeight);
		touchDown(startX, startY, pointer, 0);
		touchDragged(endX, endY, pointer);
		touchUp(endX, endY, pointer, 0);
		simulating = false;
	}

	public void render(){
		// The pad base is drawn at the stick origin, so it follows re-centring; the knob is drawn
		// on top.
		if(!enabled || !(touchEnabled || editing)) return;
		SpriteSheet sheet = host.getSprite("GameUI");
		if(sheet == null) return;
		SpriteBatch batch = host.batch;
		batch.setProjectionMatrix(host.camera.combined);
		batch.begin();

		float radius = getDpadRadius();
		boolean largePad = GameState.touchDpadLarge;

		applyColor(batch, usingDpad, moveTouchId >= 0);
		drawSprite(batch, sheet, largePad ? "F_INGAME_DPAD" : "F_INGAME_DPAD_SMALL",
		stickStartX, stickStartY, radius * 2.3f);
		drawSprite(batch, sheet, "F_INGAME_DPADMOVE", knobX, knobY, radius * 1.05f);

		// Disabled buttons are skipped. In edit mode layoutButtons enables every button, so hidden
		// ones still show here, tinted red.
		for(ControlButton button : buttons){
			if(!button.enabled) continue;
			applyColor(batch, button == activeButton, button.touchPointer >= 0 || button.toggled);
			if(!editing && button == autoFireButton && !autoFireEnabled){
				batch.setColor(0.45f, 0.45f, 0.45f, 0.33f);
			}
			if(editing && button.hidden && button != activeButton) batch.setColor(1f, 0.2f, 0.2f, 0.8f);
			float size = button.getSize();
			// Buttons with a pad region draw the pad at 1.25 × size and a smaller face at 0.62 ×
			// size, offset by the face's drag offset.
			if(button.pressedRegion != null){
				drawSprite(batch, sheet, button.pressedRegion, button.drawX, button.drawY, size * 1.25f);
			}
			drawSprite(batch, sheet, button.regionName,
			button.drawX + button.dragOffsetX, button.drawY + button.dragOffsetY,
			button.pressedRegion != null ? size * 0.62f : size);
		}
		// Restores white so later drawing with this batch is not tinted.
		batch.setColor(1f, 1f, 1f, 1f);
		batch.end();
	}

	/**
	 * In edit mode the grabbed control is yellow and the rest near opaque; in play mode a pressed
	 * or toggled control is brighter.
	 */
	private void applyColor(SpriteBatch batch, boolean selected, boolean lit){
		if(editing){
			if(selected) batch.setColor(1f, 0.85f, 0.2f, 1f);
			else batch.setColor(1f, 1f, 1f, 0.9f);
		}else{
			batch.setColor(1f, 1f, 1f, lit ? BRIGHT_ALPHA : DIM_ALPHA);
		}
	}

	// draws all frames of a group scaled so its bounding box's larger side equals maxSize, centered on (cx, cy)
	private void drawSprite(SpriteBatch batch, SpriteSheet sheet, String name, float cx, float cy, float maxSize){
		// Groups that are missing or have no frames draw nothing.
		SpriteSheet.FrameGroup group = sheet.findGroup(name);
		if(group == null || group.frames.isEmpty()) return;
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for(SpriteSheet.Frame frame : group.frames){
			minX = Math.min(minX, frame.offsetX);
			minY = Math.min(minY, frame.offsetY);
			maxX = Math.max(maxX, frame.offsetX + frame.region.getRegionWidth());
			maxY = Math.max(maxY, frame.offsetY + frame.region.getRegionHeight());
		}
		// For example, a 200 × 100 union box with maxSize 118 gives scale 0.59, drawn 118 × 59.
		float scale = maxSize / Math.max(maxX - minX, maxY - minY);
		float ox = cx - (maxX - minX) * scale / 2f;
		float oy = cy - (maxY - minY) * scale / 2f;
		for(SpriteSheet.Frame frame : group.frames){
			float width = frame.region.getRegionWidth() * scale;
			float height = frame.region.getRegionHeight() * scale;
			float x = ox + (frame.offsetX - minX) * scale;
			float y = oy + (frame.offsetY - minY) * scale;
			// The vertical position is mirrored against worldHeight before drawing, so the frame
			// offsets and cy are laid out from the top.
			batch.draw(frame.region, x, host.worldHeight - y - height, width, height);
		}
	}
}
