/*
 * Keeps the current key and mouse bindings as mutable arrays inside the Action enum, so every
 * caller shares one global set. Queries test both slots plus TouchControls. bind ensures a code
 * belongs to at most one slot. load and save persist each action as a "primary,alternative" string
 * under "key." plus the action name. Mouse buttons share the integer space with keycodes by adding
 * MOUSE_BASE.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;

/** Configurable keyboard/mouse bindings. UI labels stay localized, persisted names stay stable. */
public final class KeyBindings {
  /** "Button index + 1000" encodes mouse buttons (Input.Buttons.LEFT = 0 -> 1000). */
  public static final int MOUSE_BASE = 1000;
  /**
   * Marks an empty slot; save writes it as -1 and load reads it back unchanged.
   */
  public static final int NO_KEY = -1;

  /** Every configurable action, its Portuguese and English labels and its default codes. Two alternative keys per action. */
  public enum Action {
    FORWARD("Frente", "Forward", Keys.W, NO_KEY),
    BACK("Trás", "Back", Keys.S, NO_KEY),
    LEFT("Esquerda", "Left", Keys.A, NO_KEY),
    RIGHT("Direita", "Right", Keys.D, NO_KEY),
    JUMP("Pular", "Jump", Keys.SPACE, NO_KEY),
    CROUCH("Agachar", "Crouch", Keys.CONTROL_LEFT, Keys.C),
    FIRE("Atirar", "Fire", MOUSE_BASE + Input.Buttons.LEFT, NO_KEY),
    AIM("Mirar", "Aim", MOUSE_BASE + Input.Buttons.RIGHT, NO_KEY),
    RELOAD("Recarregar", "Reload", Keys.R, NO_KEY),
    WEAPON_1("Arma principal", "Primary weapon", Keys.NUM_1, NO_KEY),
    WEAPON_2("Pistola", "Pistol", Keys.NUM_2, NO_KEY),
    MELEE("Faca", "Melee", Keys.NUM_3, NO_KEY),
    GRENADE("Granada", "Grenade", Keys.NUM_4, Keys.G),
    BOMB("Bomba C4", "C4 bomb", Keys.NUM_5, NO_KEY),
    DROP_BOMB("Soltar bomba", "Drop bomb", Keys.B, NO_KEY),
    SWAP_WEAPON("Trocar arma", "Swap weapon", Keys.Q, NO_KEY),
    HEALTH_KIT("Kit de vida", "Health kit", Keys.H, NO_KEY),
    PICKUP("Pegar arma", "Pick up weapon", Keys.E, NO_KEY),
    CHAT("Bate-papo", "Chat", Keys.T, Keys.ENTER),
    SCOREBOARD("Placar", "Scoreboard", Keys.TAB, NO_KEY);

    final String pt, en;
    final int default1, default2;
    /**
     * Live bindings, starting at the defaults; default1 and default2 stay fixed for resetDefaults.
     */
    final int[] keys = new int[2];

    Action(String pt, String en, int default1, int default2) {
      this.pt = pt;
      this.en = en;
      this.default1 = default1;
      this.default2 = default2;
      keys[0] = default1;
      keys[1] = default2;
    }

    public String label() {
      return Localizer2.pick(pt, en);
    }

    public int key(int slot) {
      return keys[slot];
    }
  }

  private KeyBindings() {
  }

  public static boolean isPressed(Action action) {
    // True if either slot is held or the touch layer reports the action.
    return isKeyDown(action.keys[0], false) || isKeyDown(action.keys[1], false) || TouchControls.isPressed(action);
  }

  public static boolean isJustPressed(Action action) {
    return isKeyDown(action.keys[0], true) || isKeyDown(action.keys[1], true) || TouchControls.isJustPressed(action);
  }

  private static boolean isKeyDown(int code, boolean justPressed) {
    if (code == NO_KEY) return false;
    // Codes at or above MOUSE_BASE are mouse buttons, so 1001 is Input.Buttons.RIGHT.
    if (code >= MOUSE_BASE) {
      // Touch mode ignores mouse-button bindings.
      if (TouchControls.enabled) return false;
      int button = code - MOUSE_BASE;
      return justPressed ? Gdx.input.isButtonJustPressed(button) : Gdx.input.isButtonPressed(button);
    }
    return justPressed ? Gdx.input.isKeyJustPressed(code) : Gdx.input.isKeyPressed(code);
  }

  /** Assigns a key/button to a slot (0 = primary, 1 = alternative); the old holder loses it. */
  public static void bind(Action action, int slot, int code) {
    // Any other slot holding this code is cleared, so one key never triggers two actions; binding
    // NO_KEY just empties the slot.
    if (code != NO_KEY) for (Action other : Action.values())
      for (int i = 0; i < 2; i++) if (other.keys[i] == code && (other != action || i != slot)) other.keys[i] = NO_KEY;
    action.keys[slot] = code;
    // keep the primary slot filled if only the alternative is set
    for (Action other : Action.values()) if (other.keys[0] == NO_KEY && other.keys[1] != NO_KEY) {
      other.keys[0] = other.keys[1];
      other.keys[1] = NO_KEY;
    }
  }

  public static void resetDefaults() {
    for (Action action : Action.values()) {
      action.keys[0] = action.default1;
      action.keys[1] = action.default2;
    }
  }

  /** Display name of a key/button ("W", "Mouse dir.", "Espaço"). */
  public static String keyName(int code) {
    if (code == NO_KEY) return "-";
    if (code >= MOUSE_BASE) {
      switch (code - MOUSE_BASE) {
        case Input.Buttons.LEFT:
          return Localizer2.pick("Mouse esq.", "Left mouse");
        case Input.Buttons.RIGHT:
          return Localizer2.pick("Mouse dir.", "Right mouse");
        case Input.Buttons.MIDDLE:
          return Localizer2.pick("Mouse meio", "Middle mouse");
        default:
          // Other buttons are numbered from 1, so button index 3 shows as "Mouse 4".
          return "Mouse " + ((code - MOUSE_BASE) + 1);
      }
    }
    switch (code) {
      case Keys.SPACE:
        return Localizer2.pick("Espaço", "Space");
      case Keys.CONTROL_LEFT:
        return "Ctrl";
      case Keys.CONTROL_RIGHT:
        return Localizer2.pick("Ctrl dir.", "R-Ctrl");
      case Keys.SHIFT_LEFT:
        return "Shift";
      case Keys.SHIFT_RIGHT:
        return Localizer2.pick("Shift dir.", "R-Shift");
      case Keys.ALT_LEFT:
        return "Alt";
      case Keys.TAB:
        return "Tab";
      case Keys.ENTER:
        return "Enter";
      default:
        String name = Keys.toString(code);
        // Unknown keycodes show as "#" followed by the number.
        return name == null ? "#" + code : name;
    }
  }

  /** Display name of the primary binding. */
  public static String primaryKeyName(Action action) {
    return keyName(action.keys[0]);
  }

  /** Primary-binding hint for world prompts ("[E] "); empty when touch controls are active. */
  public static String keyHint(Action action) {
    return TouchControls.enabled ? "" : "[" + primaryKeyName(action) + "] ";
  }

  static void load(Preferences prefs) {
    for (Action action : Action.values()) {
      String data = prefs.getString("key." + action.name(), null);
      if (data == null) continue;
      // A missing preference leaves the current binding; a missing second part means the
      // alternative slot is empty.
      String[] parts = data.split(",");
      // Preserve an explicitly unbound slot; a parse failure falls back to the default binding.
      try {
        action.keys[0] = Integer.parseInt(parts[0].trim());
        action.keys[1] = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : NO_KEY;
      } catch (NumberFormatException ex) {
        action.keys[0] = action.default1;
        action.keys[1] = action.default2;
      }
    }
  }

  static void save(Preferences prefs) {
    for (Action action : Action.values())
      prefs.putString("key." + action.name(), action.keys[0] + "," + action.keys[1]);
  }
}
