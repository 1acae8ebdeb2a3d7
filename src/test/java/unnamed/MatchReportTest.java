/*
 * Checks MatchReport on a Session built from a join response alone, with no client. didPlayerWin
 * reads a positive winner as a team, a negative one as a player id, and 3 as a result nobody wins.
 * buildScoreRows fills the dialog's ScoreList with a header and one row per player from the match
 * result, ordered by team and then by kills.
 */
package unnamed;

import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MatchReportTest {

    private static Network.PlayerInfo player(int id, int team, int kills, int deaths) {
        Network.PlayerInfo p = new Network.PlayerInfo();
        p.id = id;
        p.name = "P" + id;
        p.team = team;
        p.kills = kills;
        p.deaths = deaths;
        p.level = 0;
        return p;
    }

    /**
     * The local player's id is 7; the Session gets a null client.
     */
    private static Session session(int mode, Network.PlayerInfo... players) {
        Network.JoinResponse jr = new Network.JoinResponse();
        jr.yourId = 7;
        jr.mode = mode;
        jr.players = players;
        return new Session(null, jr);
    }

    @Test
    void winnerIsReadAsTeamOrNegatedPlayerIdAndThreeIsNoWin() {
        Session s = session(Network.MODE_TEAM_DEATHMATCH, player(7, 2, 0, 0), player(8, 1, 0, 0));
        // Player 7 is on team 2, so winner 2 counts as a win and team 1 does not.
        assertTrue(MatchReport.didPlayerWin(s, 2));
        assertFalse(MatchReport.didPlayerWin(s, 1));
        assertFalse(MatchReport.didPlayerWin(s, 3));
        // -7 names player 7 itself; -8 is the other player.
        assertTrue(MatchReport.didPlayerWin(s, -7));
        assertFalse(MatchReport.didPlayerWin(s, -8));
    }

    @Test
    void scoreRowsListTeamOneFirstByKillsAndMarkTheWinners() {
        Session s = session(Network.MODE_TEAM_DEATHMATCH);
        s.result = new Network.MatchEnd();
        s.result.winner = 2;
        s.result.players = new Network.PlayerInfo[]{
                player(7, 2, 9, 1), player(8, 1, 3, 2), player(9, 1, 5, 4), player(10, 2, 9, 0)};
        Widget dialog = new Widget(MenuScreen.makeRootDescriptor("Dialog"));
        MatchReport.buildScoreRows(null, dialog, s, null, true);

        Widget list = dialog.findChild("ScoreList");
        assertEquals(5, list.children.size); // header + 4 players
        String[] order = new String[4];
        for (int i = 0; i < 4; i++) order[i] = list.children.get(i + 1).findChild("Name").text;
        // Team 1 comes first by kills (P9 with 5, then P8 with 3); in team 2, P10 is placed ahead
        // of P7 although both have 9 kills and P7 is listed first.
        assertEquals("P9", order[0]);
        assertEquals("P8", order[1]);
        assertEquals("P10", order[2]);
        assertEquals("P7", order[3]);
        // P7, the local player, is the last row.
        Widget mine = list.children.get(4);
        // The expected text goes through the same Localizer2.pick call, so the check holds
        // whichever of the two strings it yields.
        assertEquals(Localizer2.pick("GANHOU", "WON"), mine.findChild("Second").text);
        assertEquals(Localizer2.pick("PERDEU", "LOST"), list.children.get(1).findChild("Second").text);
        // The local player's row background is drawn at alpha 0.9.
        assertEquals(0.9f, mine.findChild("BG").alpha);
    }
}
