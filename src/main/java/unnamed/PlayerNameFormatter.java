/*
 * Builds display strings for player names with optional clan tags, embedding numeric color markers
 * such as <1> and <0> that the text renderer interprets. Free text from names and clans has its
 * angle brackets turned into parentheses first, so the only markers left are the ones added here.
 * stripColorTags and fitWidth measure such strings with the markers removed.
 */
package unnamed;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.bravobex.game.net.Network;

/**
 * Rules for formatting player names with clan tags in the UI.
 *
 * <p>Colors are encoded as <code>&lt;N&gt;</code> tags inside the displayed
 * string. <code>&lt;0&gt;</code> resets to the call site's font color.</p>
 */
public final class PlayerNameFormatter {

    private PlayerNameFormatter(){}

    /** Color code of the clan tag in {@link #formatNameWithColorCode}. */
    public static final int CLAN_COLOR_CODE = 4;

    /** Lavender color. */
    public static final Color RARE_COLOR = Color.valueOf("c49bff");

    /** Per-rarity color (null = the site default). */
    public static final Color[] RARITY_COLORS = { null, RARE_COLOR };

    /** Returns the displayed name prefixed with the clan tag in color 1. */
    public static String formatName(Network.PlayerInfo info){
        return info == null ? "?" : formatNameWithClan(info.name, info.clan);
    }

    /** Low-level form used where the name is not a {@link Network.PlayerInfo}. */
    public static String formatNameWithClan(String name, String clan){
        String safeName = escapeTags(name);
        if(clan == null || clan.isEmpty()) return safeName;
        // Example: name "Bob" and clan "AB" give "<1>[AB]<0> Bob", while a name "<3>x" becomes
        // "(3)x".
        return "<1>[" + escapeTags(clan) + "]<0> " + safeName;
    }

    /** Same as {@link #formatName} but with the name prefixed by an explicit color tag. */
    public static String formatNameWithColorCode(Network.PlayerInfo info, int nameColorCode){
        // A null info still carries the name color, e.g. "<2>?".
        if(info == null) return "<" + nameColorCode + ">?";
        String coloredName = "<" + nameColorCode + ">" + escapeTags(info.name);
        if(info.clan == null || info.clan.isEmpty()) return coloredName;
        // No reset follows the clan here; the name's own color marker switches the color.
        return "<" + CLAN_COLOR_CODE + ">[" + escapeTags(info.clan) + "] " + coloredName;
    }

    /** Strips color tags and returns the plain name/clan (used for pixel-width fit checks). */
    public static String stripColorTags(String s){
        if(s == null || s.indexOf('<') < 0) return s;
        // Only markers of one or two digits are removed; escaped names hold no '<', so user text
        // is untouched.
        return s.replaceAll("<\\d{1,2}>", "");
    }

    /**
     * One static layout is reused by every fitWidth call.
     */
    private static final GlyphLayout layout = new GlyphLayout();

    /**
     * Measured width of the text without its color tags, never more than max.
     */
    public static float fitWidth(BitmapFont font, String displayText, float max){
        layout.setText(font, stripColorTags(displayText));
        float w = layout.width;
        if(w <= max) return w;
        // For any width above max this evaluates to max; e.g. width 120 and max 100 give min(100,
        // 100) = 100.
        return Math.min(w * Math.max(0.75f, max / w), max);
    }

    /** Replaces angle brackets so free text cannot carry color tags. */
    private static String escapeTags(String s){
        return s == null ? "" : s.replace('<', '(').replace('>', ')');
    }
}
