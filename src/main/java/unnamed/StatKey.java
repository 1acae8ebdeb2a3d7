/*
 * Lists the weapon stats that a mod level may override, each with its JSON key, Portuguese and
 * English labels, a flag and a clamp range. byKey maps a key from mod.json to its constant, and
 * ModPack uses it to drop unknown keys. get and set read and write the matching WeaponDef field;
 * set clamps to the range and rounds the count stats. appliesTo and integer tell callers which
 * stats fit a weapon and which take whole numbers.
 */
package unnamed;

/**
 * Campos de arma que um mod pode substituir por nível, com valor absoluto
 * (não percentual), limites e rótulos em português e inglês.
 */
public enum StatKey {
    /**
     * The first argument is the exact, case-sensitive key used in the level objects of mod.json.
     * Renaming it makes existing files lose that stat on load, since fromJson keeps only known
     * keys.
     */
    DAMAGE("damage", "Dano", "Damage", true, 1f, 500f),
    DAMAGE2("damage2", "Dano do golpe forte", "Heavy hit damage", true, 1f, 500f),
    RATE("roundsPerMinute", "Cadência (tiros/min)", "Fire rate (rounds/min)", true, 20f, 1500f),
    MAGAZINE("magazine", "Pente", "Magazine", true, 1f, 200f),
    TOTAL_AMMO("totalAmmo", "Munição de reserva", "Reserve ammo", true, 0f, 999f),
    PELLETS("pellets", "Projéteis por tiro", "Pellets per shot", false, 1f, 20f),
    RANGE_NEAR("rangeNear", "Alcance sem perda (m)", "Full damage range (m)", false, 0f, 300f),
    RANGE_FAR("rangeFar", "Alcance máximo (m)", "Max range (m)", true, 1f, 500f),
    RANGE_SCALE("rangeScale", "Dano no alcance máximo (x)", "Damage at max range (x)", false, 0f, 1f),
    SPREAD("maxVibrateAngle", "Dispersão (graus)", "Spread (degrees)", true, 0f, 20f),
    FOCUS_MIN("focusMin", "Dispersão parado mín. (%)", "Standing spread min (%)", false, 0f, 100f),
    FOCUS_MAX("focusMax", "Dispersão parado máx. (%)", "Standing spread max (%)", false, 0f, 100f),
    MOVE_FOCUS_MIN("moveFocusMin", "Dispersão andando mín. (%)", "Moving spread min (%)", false, 0f, 100f),
    MOVE_FOCUS_MAX("moveFocusMax", "Dispersão andando máx. (%)", "Moving spread max (%)", false, 0f, 100f),
    FOCUS_PLUS("focusPlus", "Abre a mira por tiro", "Spread gain per shot", false, 0f, 1f),
    FOCUS_MINUS("focusMinus", "Fecha a mira (rápido)", "Spread recovery (fast)", false, 0f, 1f),
    FOCUS_RESTORE("focusRestore", "Fecha a mira (parado)", "Spread recovery (idle)", false, 0f, 1f),
    PIERCE("armorPierce", "Perfuração no corpo (0-1)", "Body armor pierce (0-1)", true, 0f, 1f),
    PIERCE_HEAD("armorPierceHead", "Perfuração na cabeça (0-1)", "Head armor pierce (0-1)", false, 0f, 1f),
    /**
     * The only range reaching below zero. Per its label, -0.12 means 12% slower, so set limits a
     * weapon to -0.5 slower or 0.3 faster.
     */
    MOVE_SPEED("moveSpeed", "Peso (-0,12 = 12% mais lento)", "Weight (-0.12 = 12% slower)", true, -0.5f, 0.3f),
    RELOAD("reloadTime", "Recarga (s)", "Reload (s)", false, 0.2f, 10f),
    BULLET_SPEED("bulletSpeed", "Velocidade do rastro", "Tracer speed", false, 1f, 200f),
    AIM_SHAKE("aimShakeRatio", "Dispersão mirando (x)", "Aiming spread (x)", false, 0f, 2f);

    /**
     * Key stored in mod.json; byKey and ModPack.toJson both go through it.
     */
    public final String key;
    public final String pt;
    public final String en;
    public final boolean simple;
    /**
     * Inclusive bounds applied by set. get returns the raw field without checking them.
     */
    public final float min;
    public final float max;

    StatKey(String key, String pt, String en, boolean simple, float min, float max) {
        this.key = key;
        this.pt = pt;
        this.en = en;
        this.simple = simple;
        this.min = min;
        this.max = max;
    }

    /** Armas corpo a corpo só usam dano, dano forte e peso; as demais não usam DAMAGE2. */
    public boolean appliesTo(WeaponDef info) {
        return info.melee ? (this == DAMAGE || this == DAMAGE2 || this == MOVE_SPEED) : this != DAMAGE2;
    }

    public boolean integer() {
        // These four map to whole-number WeaponDef fields, which is why set rounds them.
        return this == RATE || this == MAGAZINE || this == TOTAL_AMMO || this == PELLETS;
    }

    /**
     * Each case reads one WeaponDef field and widens it to float. The default branch serves
     * AIM_SHAKE, so a newly added constant without its own case would also read aimShakeRatio.
     */
    public float get(WeaponDef info) {
        switch (this) {
            case DAMAGE:
                return info.damage;
            case DAMAGE2:
                return info.damage2;
            case RATE:
                return info.bulletPerMin;
            case MAGAZINE:
                return info.numBullets;
            case TOTAL_AMMO:
                return info.totalBullets;
            case PELLETS:
                return info.bulletPerShoot;
            case RANGE_NEAR:
                return info.rangeNear;
            case RANGE_FAR:
                return info.rangeFar;
            case RANGE_SCALE:
                return info.damageRangeScale;
            case SPREAD:
                return info.maxVibrateAngle;
            case FOCUS_MIN:
                return info.focusMin;
            case FOCUS_MAX:
                return info.focusMax;
            case MOVE_FOCUS_MIN:
                return info.moveFocusMin;
            case MOVE_FOCUS_MAX:
                return info.moveFocusMax;
            case FOCUS_PLUS:
                return info.focusIncrease;
            case FOCUS_MINUS:
                return info.focusDecrease;
            case FOCUS_RESTORE:
                return info.focusRestore;
            case PIERCE:
                return info.armor;
            case PIERCE_HEAD:
                return info.armorHead;
            case MOVE_SPEED:
                return info.moveSpeed;
            case RELOAD:
                return info.reloadTime;
            case BULLET_SPEED:
                return info.bulletSpeed;
            default:
                return info.aimShakeRatio;
        }
    }

    public void set(WeaponDef info, float value) {
        // Clamps into [min, max] before storing: RATE 2000 becomes 1500, and MOVE_SPEED -0.8
        // becomes -0.5. A NaN value passes through unclamped, because Math.min and Math.max return
        // NaN when either argument is NaN.
        float clamped = Math.max(this.min, Math.min(this.max, value));
        switch (this) {
            case DAMAGE:
                info.damage = clamped;
                break;
            case DAMAGE2:
                info.damage2 = clamped;
                break;
            case RATE:
                // Count stats are rounded after clamping: MAGAZINE 0.4 clamps to 1, and PELLETS
                // 7.6 rounds to 8. Math.round turns NaN into 0.
                info.bulletPerMin = Math.round(clamped);
                break;
            case MAGAZINE:
                info.numBullets = Math.round(clamped);
                break;
            case TOTAL_AMMO:
                info.totalBullets = Math.round(clamped);
                break;
            case PELLETS:
                info.bulletPerShoot = Math.round(clamped);
                break;
            case RANGE_NEAR:
                info.rangeNear = clamped;
                break;
            case RANGE_FAR:
                info.rangeFar = clamped;
                break;
            case RANGE_SCALE:
                info.damageRangeScale = clamped;
                break;
            case SPREAD:
                info.maxVibrateAngle = clamped;
                break;
            case FOCUS_MIN:
                info.focusMin = clamped;
                break;
            case FOCUS_MAX:
                info.focusMax = clamped;
                break;
            case MOVE_FOCUS_MIN:
                info.moveFocusMin = clamped;
                break;
            case MOVE_FOCUS_MAX:
                info.moveFocusMax = clamped;
                break;
            case FOCUS_PLUS:
                info.focusIncrease = clamped;
                break;
            case FOCUS_MINUS:
                info.focusDecrease = clamped;
                break;
            case FOCUS_RESTORE:
                info.focusRestore = clamped;
                break;
            case PIERCE:
                info.armor = clamped;
                break;
            case PIERCE_HEAD:
                info.armorHead = clamped;
                break;
            case MOVE_SPEED:
                info.moveSpeed = clamped;
                break;
            case RELOAD:
                info.reloadTime = clamped;
                break;
            case BULLET_SPEED:
                info.bulletSpeed = clamped;
                break;
            // As in get, the default branch writes aimShakeRatio, so a new constant needs its own
            // case in both methods.
            default:
                info.aimShakeRatio = clamped;
                break;
        }
    }

    /**
     * Linear, exact and case-sensitive match against key. Unknown keys and null give null, which
     * ModPack.fromJson uses to drop a level field.
     */
    public static StatKey byKey(String key) {
        for (StatKey stat : values()) {
            if (stat.key.equals(key)) return stat;
        }
        return null;
    }
}
