/*
 * Reads the level list from the level config XML once, keeps only levels whose id passes
 * Level.isPlayableMap, and caches them. The other methods turn a network match mode number into a
 * player cap, round or score options and a label.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;
import com.bravobex.game.net.Network;

public class LevelInfo {

    public String levelId;
    public String name;
    public String frame;
    public String frameHistory;
    public final Array<String> modes = new Array<>();

    private static Array<LevelInfo> cachedLevels;

    public static final int DEFAULT_MAX_PLAYERS = 10;
    public static final int FFA_MAX_PLAYERS = 15;

    /**
     * Synchronized so that the first concurrent calls parse only once. The returned array is the
     * cache itself, so a caller that changes it changes what later calls see.
     */
    public static synchronized Array<LevelInfo> getLevels() {
        if (cachedLevels != null) {
            return cachedLevels;
        }

        cachedLevels = new Array<>();

        XmlReader reader = new XmlReader();
        XmlReader.Element config = reader.parse(Gdx.files.internal("gwm/Config/LevelConfig.xml"));

        for (XmlReader.Element levelElement : config.getChildrenByName("Level")) {
            LevelInfo l = new LevelInfo();
            String path = levelElement.getAttribute("path", "");
            // The id is the path's file name without ".lv": "gwm/Level/Map03.lv" gives "Map03",
            // and a path with no slash is used whole.
            l.levelId = path.substring(path.lastIndexOf('/') + 1).replace(".lv", "");
            if (!Level.isPlayableMap(l.levelId)) {
                continue;
            }

            l.name = levelElement.getAttribute("name", l.levelId);
            l.frame = levelElement.getAttribute("frame", null);
            l.frameHistory = levelElement.getAttribute("frameHistory", null);

            for (XmlReader.Element modeElement : levelElement.getChildrenByName("Mode")) {
                l.modes.add(modeElement.getAttribute("name"));
            }

            cachedLevels.add(l);
        }

        return cachedLevels;
    }

    public static LevelInfo getLevel(String id) {
        for (LevelInfo level : getLevels()) {
            if (level.levelId.equals(id)) {
                return level;
            }
        }
        // An unknown id falls back to the first cached level; if no level passed the filter,
        // first() throws.
        return getLevels().first();
    }

    /**
     * Maximum number of players allowed by the selected match mode.
     */
    public int getMaxPlayers(int networkMatchMode) {
        return maxPlayersFor(networkMatchMode);
    }

    public static int maxPlayersFor(int networkMatchMode) {
        // Modes that Network.ffa reports as free-for-all get 15 slots, and all other modes get 10.
        return Network.ffa(networkMatchMode) ? FFA_MAX_PLAYERS : DEFAULT_MAX_PLAYERS;
    }

    public boolean hasBombMode() {
        return modes.contains("Bomb", false);
    }

    // mode 2 is the bomb match, which needs a level with bomb support
    public boolean isModeAvailable(int networkMatchMode) {
        if (networkMatchMode != 2) {
            return true;
        }
        return hasBombMode();
    }

    private static final int[] SCORE_LIMITS = {10, 20, 30, 50, 75, 100};
    private static final int[] ROUND_LIMITS = {3, 5, 7, 10, 15};
    private static final int[] BOMB_ROUND_LIMITS = {16};

    public static int[] getRoundOptions(int networkMatchMode) {
        if (networkMatchMode == 2) {
            return BOMB_ROUND_LIMITS;
        }
        if (Network.rounds(networkMatchMode)) {
            return ROUND_LIMITS;
        }
        return SCORE_LIMITS;
    }

    /**
     * Returns wantedValue only when it is one of the mode's options. Otherwise it returns the
     * mode's default: 16 for mode 2, 5 for round modes and 50 otherwise. Asking for 20 in a score
     * mode keeps 20, while asking for 8 in a round mode gives 5.
     */
    public static int pickRoundValue(int networkMatchMode, int wantedValue) {
        int[] options = getRoundOptions(networkMatchMode);
        for (int option : options) {
            if (option == wantedValue) {
                return wantedValue;
            }
        }
        if (networkMatchMode == 2) {
            return BOMB_ROUND_LIMITS[0];
        }
        if (Network.rounds(networkMatchMode)) {
            return 5;
        }
        return 50;
    }

    /**
     * Modes 3 and 4 return translated text through Localizer2.pick. Modes 1 and 2 and every
     * other value return a text key, and unknown values get the team deathmatch key.
     */
    public static String modeLabel(int networkMatchMode) {
        switch (networkMatchMode) {
            case 3:
                return Localizer2.pick("Só Faca", "Knife Only");
            case 4:
                return Localizer2.pick("Equipe por Rounds", "Team Rounds");
            default:
                if (networkMatchMode == 1) {
                    return "TXT_FREE_FOR_ALL";
                }
                if (networkMatchMode == 2) {
                    return "TXT_BOMB_MATCH";
                }
                return "TXT_TEAM_DEATHMATCH";
        }
    }
}
