/*
 * Keeps one weapon's ammo, reload timer, fire cooldown, aim amount and spread. Time enters through
 * tick, which runs the cooldown and completes reloads by moving rounds from reserve into the
 * magazine, and updateAim, which smooths aiming and recovers spread in milliseconds. fireShot
 * consumes a round and raises spread, while capacities combine the weapon's base counts with
 * bonuses set by applyStats.
 */
package unnamed;

import unnamed.ItemDef.EquipmentStats;

/**
 * Per-weapon ammo, fire cooldown, reload timer, aim and spread state.
 */
public class WeaponAmmo {
    /**
     * Weapon definition shared by the view; read for capacities, timing and spread values.
     */
    public final WeaponDef data;

    /**
     * Rounds in the magazine; moved from reserveAmmo when a reload completes in tick.
     */
    public int magAmmo;
    public int reserveAmmo;

    /** Time until next shot (sec). */
    private float fireCooldown;
    /** Spread 0..1, raised by each shot and recovered over time. */
    private float spread;
    /** Reload time left (sec), <0 = not reloading. */
    private float reloadTimer = -1;
    /**
     * Length of the running reload, kept only for getReloadProgress.
     */
    private float reloadTimerMax = 1f;
    /** Smoothed aim amount (0..1). */
    private float aimAmount;
    /** ms since last shot. */
    private float timeSinceShot = 1e9f;
    /** Equipment handling; reduces the spread cone. */
    public float handling;

    /** Minimum reload time (sec). */
    public static final float MIN_PARTIAL_DELAY = 0.1f;
    public static final float DEFAULT_COOLDOWN = 1f / 5f;
    /** Spread added per focusIncrease unit on each shot. */
    public static final float RECOIL_SCALE = 100f / 3f;

    /**
     * Starts full at base capacity, since no bonuses are applied yet.
     */
    public WeaponAmmo(WeaponDef data) {
        this.data = data;
        reset();
    }

    /** Applies equipment stats: handling and ammo capacity bonuses. */
    public void applyStats(EquipmentStats stats) {
        if (stats == null) return;
        handling = stats.accuracy;
        // melee/grenade/bomb get no ammo bonus
        int[] bonus = data.melee || data.grenade || data.bomb ? new int[2] : stats.getAmmo(data.category);
        // Checked before the bonuses change: a full 30/90 weapon given +5 magazine becomes full at
        // 35, while a partly used one keeps its counts.
        boolean full = magAmmo == getMagCapacity() && reserveAmmo == getReserveCapacity();
        magBonus = bonus[0];
        reserveBonus = bonus[1];
        if (full) reset(); // keep a full weapon full at the new capacity
    }

    // ── ammo capacity — base plus equipment bonus ──

    private int magBonus, reserveBonus;

    public int getMagCapacity() {
        // Base magazine size plus the bonus rounds.
        return data.numBullets + magBonus;
    }

    public int getReserveCapacity() {
        // The reserve bonus counts whole magazines: totalBullets 90, reserveBonus 2 and a 35-round
        // magazine give 160.
        return data.totalBullets + reserveBonus * getMagCapacity();
    }

    public void reset() {
        // Also clears a running reload, restoring both counts to capacity.
        fireCooldown = 0;
        reloadTimer = -1;
        magAmmo = getMagCapacity();
        reserveAmmo = getReserveCapacity();
    }

    // ── weapon category checks ──

    /** Shotguns, and snipers with shootResume. */
    public boolean usesPellets() {
        // Narrower than isPelletWeapon, which counts every sniper.
        return "Shotgun".equals(data.category)
                || ("Sniper".equals(data.category) && data.shootResume);
    }

    public boolean isPelletWeapon() {
        return "Sniper".equals(data.category) || "Shotgun".equals(data.category);
    }

    public boolean isScopedSniper() {
        return data.trueSniper && data.shootResume;
    }

    /** Extends the fire cooldown to at least the given seconds. */
    public void delayFire(float seconds) {
        // Never shortens a cooldown already running.
        fireCooldown = Math.max(fireCooldown, seconds);
    }

    // ── cooldown & ammo swap when reload finishes ──

    public void tick(float delta) {
        // Cooldown may go negative; canFire only checks <= 0.
        fireCooldown -= delta;
        if (reloadTimer >= 0) {
            reloadTimer -= delta;
            // Completes when the timer crosses zero: capacity 30, magAmmo 12 and reserve 10 move
            // all 10 rounds.
            if (reloadTimer < 0) {
                int fill = Math.min(getMagCapacity() - magAmmo, reserveAmmo);
                magAmmo += fill;
                reserveAmmo -= fill;
            }
        }
    }

    public boolean canFire() {
        // Needs cooldown elapsed, a round loaded and no reload in progress.
        return fireCooldown <= 0 && magAmmo > 0 && !isReloading();
    }

    // ── the shot ──

    /** Raises spread, consumes a round and starts the fire cooldown. */
    public void fireShot() {
        // Each focusIncrease unit adds 100/3 of spread, so 0.006 adds 0.2, capped at 1.
        spread = Math.min(1f, spread + data.focusIncrease * RECOIL_SCALE);
        timeSinceShot = 0;
        magAmmo--;
        // The cooldown comes from the weapon's fire interval.
        fireCooldown = data.getFireInterval();
    }

    // ── reload ──

    /** Starts the reload timer; false if already reloading, mag full or no reserve. */
    public boolean startReload(float seconds) {
        // Refused when already reloading, the magazine is full or the reserve is empty.
        if (isReloading() || magAmmo >= getMagCapacity() || reserveAmmo <= 0) return false;
        // The 0.1 s floor keeps a zero or negative duration from ending the reload instantly.
        reloadTimer = reloadTimerMax = Math.max(MIN_PARTIAL_DELAY, seconds);
        return true;
    }

    /** Reload time left (sec), 0 when not reloading. */
    public float getReloadTimer() {
        // Clamps the -1 idle marker to 0.
        return Math.max(0, reloadTimer);
    }

    public void cancelReload() {
        reloadTimer = -1;
    }

    public boolean isReloading() {
        return reloadTimer >= 0;
    }

    public float getReloadProgress() {
        // e.g. a 2 s reload with 0.5 s left reports 0.75.
        return isReloading() ? 1f - reloadTimer / reloadTimerMax : 0;
    }

    // ── aim smoothing + spread recovery ──

    public void updateAim(float dt, boolean aiming) {
        // All rates below are per millisecond.
        float ms = dt * 1000f;
        timeSinceShot += ms;
        // 0.002 per ms takes aim from 0 to 1 in 500 ms, in either direction.
        aimAmount = Math.max(0, Math.min(1, aimAmount + (aiming ? 0.002f : -0.002f) * ms));

        // Twice the shot interval in ms: 600 rounds per minute gives 200 ms; a zero rate uses 120
        // s.
        float interval = data.bulletPerMin > 0 ? 120000f / data.bulletPerMin : 120000f;
        // focusDecrease applies shortly after a shot, focusRestore once firing has paused longer.
        float recover = timeSinceShot < interval ? data.focusDecrease : data.focusRestore;
        spread = Math.max(0, Math.min(1, spread - recover * ms));
    }

    /** Spread for the crosshair. */
    public float getCurrentSpread() {
        // e.g. spread 0.5 reports focusMin + 15.
        return data.focusMin + 3f * spread * 10f;
    }

    /** Spread cone from aim amount, spread and handling. */
    public float getSpreadCone() {
        // Both bounds blend toward the move values as aimAmount rises.
        float min = data.focusMin + (data.moveFocusMin - data.focusMin) * aimAmount;
        float max = data.focusMax + (data.moveFocusMax - data.focusMax) * aimAmount;
        // Spread picks a point between the bounds, scaled by maxVibrateAngle / 100 and reduced by
        // handling; handling 1 gives zero.
        return data.maxVibrateAngle * (min + (max - min) * spread) / 100f * (1f - handling);
    }
}
