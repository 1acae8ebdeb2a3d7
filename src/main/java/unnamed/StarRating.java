/*
 * Lights a row of up to five star widgets by switching the image region of children named "1" to
 * "5" between a full and a grey image; children that are missing are skipped.
 */
package unnamed;

/** Sets the lit or grey star images of a star row per level. */
public final class StarRating {
    private StarRating() {
    }

    public static final int MAX_STARS = 5;

    /** Small star row. */
    public static void setSmallStars(Widget membership, int level) {
        applyStars(membership, level, "F_STAR_SMALL", "F_STAR_SMALL_GREY");
    }

    /** Large star row. */
    public static void setStars(Widget membership, int level) {
        applyStars(membership, level, "F_STAR", "F_STAR_GREY");
    }

    private static void applyStars(Widget membership, int level, String full, String grey) {
        // Level 2 lights stars 1 to 3 and greys 4 and 5; level 4 or more lights all five, and
        // level -1 lights none.
        for (int i = 1; i <= MAX_STARS; i++) {
            Widget star = membership.findChild(String.valueOf(i));
            if (star == null) continue;
            // stars 1..level+1 are lit
            star.regionName = i <= level + 1 ? full : grey;
        }
    }

    /** Weapon has an upgrade beyond the basic (base.max > 0). */
    public static boolean hasMembers(WeaponDef def) {
        // A null definition counts as having no upgrade.
        return def != null && def.getBase().getMaxLevel() > 0;
    }
}
