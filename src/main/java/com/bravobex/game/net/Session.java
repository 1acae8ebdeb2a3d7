/*
 * Keeps the client's copy of a joined room: lobby settings, players keyed by id, chat, the final
 * result and notices that last one poll. The constructor seeds it from the JoinResponse, then poll
 * is called over and over; each call takes one message from the GameClient, folds it into this
 * state and returns it so the caller can react as well. The team helpers turn nominal team numbers
 * into display names through sidesSwapped and the optional clan war names.
 */
package com.bravobex.game.net;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;

import unnamed.RoundStats;
import unnamed.Texts;
import unnamed.Localizer2;

/**
 * Estado de uma partida ja estabelecida (saguao + partida). Possui o
 * {@link GameClient} e seu ciclo de vida.
 */
public class Session {

    public final GameClient client;
    public final int myId;
    public final Network.LobbyState lobby = new Network.LobbyState();
    public final IntMap<Network.PlayerInfo> players = new IntMap<>();
    /**
     * Set when MatchEnd arrives; it stays null until then, and a later MatchStart does not clear
     * it.
     */
    public Network.MatchEnd result;
    public final Array<String> chat = new Array<>();
    public String leftName; // nome do ultimo jogador que saiu
    public boolean leftKicked; // true = foi expulso (aviso distinto de "saiu")
    public boolean newPlayer; // true no poll em que alguem entrou
    public int bestStreak, startXp;
    public final RoundStats rewards = new RoundStats();
    public AccountNetwork.MatchBoxes boxes; // progresso de baus ao fim da partida
    public float timeLeft; // tempo restante informado pelo servidor
    // Clan War: nomes dos dois times da sala. null = partida normal (TXT_TEAM1/2).
    public final String[] teamNames;
    // Lados trocados: o servidor inverteu o mapeamento time<->lado.
    public boolean sidesSwapped;

    public Session(GameClient client, Network.JoinResponse jr) {
        this.client = client;
        myId = jr.yourId;
        lobby.state = jr.state;
        lobby.map = jr.map;
        lobby.mode = jr.mode;
        lobby.scoreLimit = jr.scoreLimit;
        lobby.timeLimit = jr.timeLimit;
        lobby.autoAim = jr.autoAim;
        // An owner id of zero or less is stored as -1.
        lobby.ownerId = jr.ownerId > 0 ? jr.ownerId : -1;
        lobby.roomName = jr.roomName;
        lobby.maxPlayers = jr.maxPlayers;
        timeLeft = jr.timeLeft;
        // Names are kept only as an exact pair; null or any other length means a normal match, and
        // clanWar() returns false.
        teamNames = jr.teamNames != null && jr.teamNames.length == 2 ? jr.teamNames : null;
        sidesSwapped = jr.sidesSwapped;
        setPlayers(jr.players);
    }

    /** Partida de clan war (se o servidor enviou os nomes dos times). */
    public boolean clanWar() { return teamNames != null; }

    /** Nome exibivel do time NOMINAL 1/2 considerando a troca de lados. */
    public String teamName(int nominalTeam) {
        // Example: with sidesSwapped, nominal team 1 maps to physical 2 and reads teamNames[1];
        // without the swap it reads teamNames[0]. The nominal range is checked before indexing, so
        // values other than 1 and 2 skip the lookup and get the team 2 text.
        int physical = sidesSwapped ? 3 - nominalTeam : nominalTeam;
        if (teamNames != null && (nominalTeam == 1 || nominalTeam == 2) && teamNames[physical - 1] != null)
            return teamNames[physical - 1];
        return Texts.translate(nominalTeam == 1 ? "TXT_TEAM1" : "TXT_TEAM2");
    }

    /** Sigla do time (clan war: so o "[TAG]" do nome; modos normais: o nome inteiro). */
    public String teamShort(int nominalTeam) {
        String full = teamName(nominalTeam);
        if (teamNames == null) return full;
        int close = full.indexOf(']');
        // Example: "[ABC] Wolves" becomes "[ABC]"; a name that lacks a leading '[' or has no ']'
        // after it is returned whole.
        return full.startsWith("[") && close > 0 ? full.substring(0, close + 1) : full;
    }

    /** "X VENCEU" de um time NOMINAL (clan war usa o nome do clan). */
    public String teamWinText(int nominalTeam) {
        if (teamNames == null)
            return Texts.translate(nominalTeam == 1 ? "TXT_TEAM1WIN" : "TXT_TEAM2WIN");
        // The Portuguese and English phrasings are both built, and Localizer2.pick chooses
        // between them.
        return Localizer2.pick(teamName(nominalTeam) + " VENCEU", teamName(nominalTeam) + " WINS");
    }

    /** Le uma mensagem do cliente, aplica-a ao estado e a devolve. */
    public Object poll() {
        Object m = client.poll();
        // These notices are cleared first, so they are set only on the poll that saw the event;
        // leftKicked is not reset and only means something when leftName is non-null.
        leftName = null;
        newPlayer = false;
        if (m instanceof Network.LobbyState) {
            Network.LobbyState s = (Network.LobbyState) m;
            lobby.state = s.state;
            lobby.roomName = s.roomName;
            lobby.map = s.map;
            lobby.mode = s.mode;
            lobby.scoreLimit = s.scoreLimit;
            lobby.timeLimit = s.timeLimit;
            lobby.maxPlayers = s.maxPlayers;
            lobby.autoAim = s.autoAim;
            lobby.ownerId = s.ownerId;
            // The player list is replaced outright, so players missing from the snapshot
            // disappear.
            setPlayers(s.players);
        } else if (m instanceof Network.MatchStart) {
            Network.MatchStart ms = (Network.MatchStart) m;
            lobby.state = 1;
            lobby.map = ms.map;
            lobby.mode = ms.mode;
            lobby.scoreLimit = ms.scoreLimit;
            lobby.timeLimit = ms.timeLimit;
            lobby.autoAim = ms.autoAim;
            timeLeft = ms.timeLeft;
            // A new match starts unswapped until a BombState reports otherwise.
            sidesSwapped = false;
            setPlayers(ms.players);
        } else if (m instanceof Network.BombState) {
            sidesSwapped = ((Network.BombState) m).sidesSwapped;
        } else if (m instanceof Network.ScoreUpdate) {
            timeLeft = ((Network.ScoreUpdate) m).timeLeft;
        } else if (m instanceof Network.MatchEnd) {
            result = (Network.MatchEnd) m;
            lobby.state = 2;
            setPlayers(result.players);
        } else if (m instanceof Network.PlayerInfo) { // ficha de jogador (nova ou atualizada)
            Network.PlayerInfo pi = (Network.PlayerInfo) m;
            // newPlayer is raised only for an unknown id; a record for an existing id is replaced
            // without raising it.
            newPlayer = !players.containsKey(pi.id);
            players.put(pi.id, pi);
        } else if (m instanceof Network.PlayerLeft) { // alguem saiu: guarda o nome para o aviso
            Network.PlayerInfo gone = players.remove(((Network.PlayerLeft) m).id);
            // An id that was never in players leaves leftName null.
            leftName = gone == null ? null : gone.name;
            leftKicked = ((Network.PlayerLeft) m).kicked;
        } else if (m instanceof Network.PingUpdate) { // ping de rede ao vivo, mescla na ficha
            Network.PingUpdate pu = (Network.PingUpdate) m;
            // ids and pings are parallel arrays read by index; ids not in players are skipped.
            for (int i = 0; i < pu.ids.length; i++) {
                Network.PlayerInfo pi = players.get(pu.ids[i]);
                if (pi != null) pi.ping = pu.pings[i];
            }
        } else if (m instanceof Network.ChatMessage) {
            Network.ChatMessage cm = (Network.ChatMessage) m;
            // A playerId of -1 marks a system line; other senders are named from the current
            // players, so one who already left is looked up as null.
            chat.add((cm.playerId == -1 ? "SYSTEM" : name(cm.playerId)) + ": " + cm.text);
            // Keeps only the 30 newest lines, dropping the oldest first.
            if (chat.size > 30) chat.removeIndex(0);
        }
        return m;
    }

    private void setPlayers(Network.PlayerInfo[] arr) {
        players.clear();
        if (arr != null)
            for (Network.PlayerInfo pi : arr) players.put(pi.id, pi);
    }

    public boolean isOwner() { return lobby.ownerId == myId; }

    public Network.PlayerInfo me() { return players.get(myId); }

    public String name(int id) { return Network.displayName(players.get(id)); }

    /** Monta o MatchStart a partir do lobby + fichas atuais. */
    public Network.MatchStart match(float timeLeft) {
        Network.MatchStart ms = new Network.MatchStart();
        ms.map = lobby.map;
        ms.mode = lobby.mode;
        ms.scoreLimit = lobby.scoreLimit;
        ms.timeLimit = lobby.timeLimit;
        ms.autoAim = lobby.autoAim; // decidido pelo lobby
        ms.timeLeft = timeLeft;
        // Players come out in the IntMap's iteration order, not sorted by id.
        ms.players = players.values().toArray().toArray(Network.PlayerInfo.class);
        return ms;
    }

    public void send(Object msg) { client.sendTCP(msg); }

    /**
     * Closes the client; the state already gathered here stays readable.
     */
    public void close() { client.close(); }
}
