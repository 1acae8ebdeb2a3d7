/*
 * End-of-match report for ResultScreen: whether the local player won, read from MatchEnd.winner
 * the same way GameHud.onMatchEnd reads it; the name of a match box; and the per-player score rows
 * of the ScoreUI dialog.
 */
package unnamed;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;

public final class MatchReport {
    /** Row pitch of the score table; each row is 2 shorter, leaving a gap. */
    private static final float ROW_STEP = 30f;

    private MatchReport() {
    }

    /**
     * A winner of 3 is never a win. A positive winner is the winning team. Zero or less is the
     * negated id of the winning player.
     */
    public static boolean didPlayerWin(Session session, int winner) {
        return isWinner(session.me(), session.myId, winner);
    }

    private static boolean isWinner(Network.PlayerInfo info, int id, int winner) {
        if (winner == Network.WINNER_DRAW) return false;
        if (winner > 0) return info != null && info.team == winner;
        return -winner == id;
    }

    public static String boxName(int boxId) {
        return BoxRegistry.getBoxName(boxId);
    }

    /**
     * Adds a header and one row per player to the dialog. Without a given list, the final list of
     * the session's MatchEnd is used, or else the room's players. Team modes list team 1 before
     * team 2; inside a team, more kills, then fewer deaths, then the lower id come first. With
     * showResult the second column says who won, otherwise it names the team.
     */
    public static void buildScoreRows(UiViewport viewport, Widget dialog, Session session,
                                      Network.PlayerInfo[] players, boolean showResult) {
        Network.MatchEnd end = session.result;
        int winner = end == null ? 0 : end.winner;
        boolean teams = Network.teams(session.lobby.mode);
        if (players == null && end != null) players = end.players;
        Array<Network.PlayerInfo> rows = new Array<>();
        if (players != null) {
            for (Network.PlayerInfo p : players) if (p != null) rows.add(p);
        } else {
            for (Network.PlayerInfo p : session.players.values()) rows.add(p);
        }
        rows.sort((a, b) -> {
            if (teams && a.team != b.team) return a.team - b.team;
            if (a.kills != b.kills) return b.kills - a.kills;
            if (a.deaths != b.deaths) return a.deaths - b.deaths;
            return a.id - b.id;
        });

        Widget list = dialog.addChild(new Widget(MenuScreen.makeDescriptor("ScoreList",
                "width", "640", "height", "390", "alignX", "Center", "paddingY", "56")));
        list.clip = true;
        addRow(list, 0, Texts.translate("TXT_NAME"),
                showResult ? Texts.translate("TXT_RESULT") : "",
                Localizer2.pick("Abates", "Kills"), Localizer2.pick("Mortes", "Deaths"),
                Localizer2.pick("Cabeça", "Head"), Texts.translate("TXT_RANK")).alpha = 0.9f;
        for (int i = 0; i < rows.size; i++) {
            Network.PlayerInfo p = rows.get(i);
            String second;
            if (showResult) {
                // Winner 0 and 3 are the abandon cases on the result screen: nobody won.
                second = winner == 0 || winner == Network.WINNER_DRAW ? "-"
                        : isWinner(p, p.id, winner) ? Localizer2.pick("GANHOU", "WON")
                        : Localizer2.pick("PERDEU", "LOST");
            } else {
                second = teams ? session.teamShort(p.team) : "";
            }
            Widget row = addRow(list, (i + 1) * ROW_STEP, PlayerNameFormatter.formatName(p), second,
                    String.valueOf(p.kills), String.valueOf(p.deaths), String.valueOf(p.headshots), "");
            row.findChild("Name").palette = PlayerNameFormatter.RARITY_COLORS;
            if (p.bot) row.findChild("Name").color = Color.valueOf("9B9B9B");
            // The local player's row is brighter and blue; the others alternate.
            Widget bg = row.findChild("BG");
            if (p.id == session.myId) {
                bg.alpha = 0.9f;
                bg.color = Color.valueOf("228eaa");
            } else {
                bg.alpha = i % 2 == 0 ? 0.5f : 0.3f;
            }
            // Bots have no level; they show "-" instead of a rank icon.
            if (p.bot || p.level <= 0) {
                row.setChildText("Rank", "-");
            } else {
                MenuScreen2.addRankIcon(viewport, row.findChild("Rank"), p.level, 24);
            }
        }
    }

    /** One table row: a dark bar and six text columns (Name, Second, Kills, Deaths, Head, Rank). */
    private static Widget addRow(Widget list, float y, String name, String second, String kills,
                                 String deaths, String head, String rank) {
        Widget row = list.addChild(new Widget(MenuScreen.makeDescriptor("Row",
                "width", "640", "height", String.valueOf(ROW_STEP - 2))));
        row.setOffset(0, y);
        row.addChild(new Widget(MenuScreen.makeDescriptor("BG",
                "type", "Rect", "width", "-1", "height", "-1", "color", "000000", "opacity", "100")));
        String[] ids = {"Name", "Second", "Kills", "Deaths", "Head", "Rank"};
        String[] texts = {name, second, kills, deaths, head, rank};
        float[] xs = {10, 270, 380, 450, 520, 580};
        float[] widths = {255, 105, 70, 70, 60, 60};
        for (int c = 0; c < ids.length; c++) {
            Widget cell = row.addChild(new Widget(MenuScreen.makeDescriptor(ids[c],
                    "type", "Text", "font", c == 0 ? "ArialBold" : "Arial", "color", "ffffff",
                    "width", String.valueOf(widths[c]), "height", String.valueOf(ROW_STEP - 2),
                    "textAlignX", c == 0 ? "Left" : "Center", "textAlignY", "Middle")));
            cell.setOffset(xs[c], 0);
            cell.text = texts[c];
        }
        return row;
    }
}
