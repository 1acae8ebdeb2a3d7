/*
 * Chooses between a Portuguese and an English string: Portuguese only when GameState.language
 * equals "pt", English for any other value, including null.
 */
package unnamed;

/** Picks the text matching {@link GameState#language}. */
public final class Localizer2 {
    private Localizer2() {
    }

    /** The Portuguese text when the language is {@code pt}, otherwise the English one. */
    public static String pick(String portuguese, String english) {
        return "pt".equals(GameState.language) ? portuguese : english;
    }
}
