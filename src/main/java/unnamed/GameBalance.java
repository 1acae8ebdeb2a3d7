/*
 * Holds fixed gameplay numbers and small helpers for splitting counts and working out starting
 * health.
 */
package unnamed;

import com.badlogic.gdx.math.MathUtils;

public final class GameBalance {

    private GameBalance() {}

    public static final int DEFAULT_HEALTH = 100;
    public static final int MAX_HEALTH = 200;
    public static final float BASE_SPEED = 9f;
    public static final float SLOW_SPEED = 6f;
    public static final float SPRINT_SPEED = 5f;
    public static final float JUMP_HEIGHT = 8f;
    public static final float MIN_SPEED = 2f;

    public static final float RESPAWN_TIME = 30f;
    public static final float REPAIR_RATE = 5f;
    public static final float DAMAGE_SCALE = 1.21f;
    public static final float ARMOR_SCALE = 3f;
    public static final float ROUND_TIME = 120f;
    public static final float BUY_TIME = 120f;

    public static final int MAX_ROUND_PLAYERS = 16;

    public static int half(int value) {
        return value / 2;
    }

    /**
     * Integer half plus one: 16 gives 9 and 7 gives 4.
     */
    public static int halfRoundUp(int value) {
        return value / 2 + 1;
    }

    public static int healthFor(int characterId, ItemDef vest) {
        CharacterDef def = CharacterDef.getByIdOrDefault(characterId);
        // Characters with no definition or hp of 0 or less get 100; others are clamped to 1..200.
        // The rounded vest HPBonus is added after the clamp, so hp 250 with a 24.6 bonus gives
        // 225.
        int base = def == null || def.hp <= 0 ? DEFAULT_HEALTH : MathUtils.clamp(def.hp, 1, MAX_HEALTH);
        return base + (vest == null ? 0 : Math.round(vest.getValue("HPBonus")));
    }
}
