/*
 * Defines the wire protocol shared by client and server: ports, the protocol version, numeric
 * codes for modes, states, bomb phases and actions, and the plain message classes that Kryo
 * serializes. Each end calls register on its EndPoint or Kryo before traffic flows. Kryo numbers
 * classes in registration order, so both sides must run the same register code. A field
 * initializer in a message class is only what the sender transmits when it leaves that field
 * unset. The mode helpers group the MODE_ values: team modes and free-for-all modes split the
 * valid modes between them, and round modes are a subset of team modes.
 */
package com.bravobex.game.net;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.EndPoint;

import unnamed.WeaponDef;

/**
 * Mensagens e constantes compartilhadas entre servidor e cliente. Quem usa a
 * rede registra tudo no mesmo Kryo, na mesma ordem.
 */
public final class Network {
    /**
     * Default game ports, next to LanDiscovery.PORT 27962 used for LAN discovery.
     */
    public static final int TCP_PORT = 27960;
    public static final int UDP_PORT = 27961;
    /**
     * LanDiscovery.decode drops any LAN reply carrying a different value, and JoinRequest sends
     * this value by default.
     */
    public static final int PROTOCOL_VERSION = 40;
    /** Frequência de tick do servidor. */
    public static final int TICK_RATE = 30;

    /** Modos de jogo. */
    public static final int MODE_TEAM_DEATHMATCH = 0;
    public static final int MODE_FREE_FOR_ALL = 1;
    public static final int MODE_BOMB = 2;
    public static final int MODE_KNIFE = 3;
    public static final int MODE_ROUNDS = 4;

    /** Estado do lobby (LobbyState.state). */
    public static final int STATE_LOBBY = 0;
    /**
     * STATE_ values travel in LobbyState.state, JoinResponse.state and LAN replies;
     * LanDiscovery.decode assumes STATE_PLAYING when a reply omits the field.
     */
    public static final int STATE_PLAYING = 1;
    /** Fim de partida. */
    public static final int STATE_ENDED = 2;

    /** MatchEnd.winner quando deu empate. */
    public static final int WINNER_DRAW = 3;

    /** Arma registrada quando a morte foi por queda. */
    public static final int FALL_WEAPON = -2;
    /** PlayerAction.type. */
    public static final int ACTION_RELOAD = 1;
    /**
     * ACTION_ values go in PlayerAction.type; 0 is not assigned to any action.
     */
    public static final int ACTION_MELEE = 2;
    public static final int ACTION_MELEE_HEAVY = 3;

    /** BombState.state. */
    public static final int BOMB_CARRIED = 0;
    public static final int BOMB_DROPPED = 1;
    public static final int BOMB_PLANTING = 2;
    public static final int BOMB_DEFUSING = 3;
    public static final int BOMB_PLANTED = 4;
    public static final int BOMB_EXPLODED = 5;
    public static final int BOMB_NONE = 7;
    public static final int BOMB_DEFUSED = 6;

    /** MatchCountdown.reason. */
    public static final int COUNTDOWN_START = 0;
    public static final int COUNTDOWN_SWAP = 1;

    /** ChatMessage.playerId de mensagens do sistema. */
    public static final int CHAT_SYSTEM = -1;

    /**
     * True for team deathmatch, bomb and rounds, which are exactly the valid modes for which ffa
     * is false.
     */
    public static boolean teams(int mode) {
        return mode == MODE_TEAM_DEATHMATCH || mode == MODE_BOMB || mode == MODE_ROUNDS;
    }

    /**
     * Bomb and rounds, both of which are also team modes.
     */
    public static boolean rounds(int mode) {
        return mode == MODE_BOMB || mode == MODE_ROUNDS;
    }

    /**
     * Free-for-all and knife; knife is also the only mode for which meleeOnly is true.
     */
    public static boolean ffa(int mode) {
        return mode == MODE_FREE_FOR_ALL || mode == MODE_KNIFE;
    }

    public static boolean meleeOnly(int mode) {
        return mode == MODE_KNIFE;
    }

    /**
     * Relies on the modes being numbered 0 to 4 without gaps; a mode added above MODE_ROUNDS needs
     * this upper bound raised.
     */
    public static boolean validMode(int mode) {
        return mode >= MODE_TEAM_DEATHMATCH && mode <= MODE_ROUNDS;
    }

    /**
     * Only static members and nested types; never instantiated.
     */
    private Network() {
    }

    /**
     * Overload for a kryonet Client or Server, registering on its Kryo.
     */
    public static void register(EndPoint endPoint) {
        register(endPoint.getKryo());
    }

    public static void register(Kryo kryo) {
        // Array types used in message fields are registered as classes too, and each takes an id
        // like any other class.
        kryo.register(int[].class);
        kryo.register(float[].class);

        // Ids follow this order, so inserting or removing a line shifts the id of every later
        // class, and both peers must use the same list.
        kryo.register(JoinRequest.class);
        kryo.register(JoinResponse.class);
        kryo.register(PlayerInfo.class);
        kryo.register(PlayerInfo[].class);
        kryo.register(PlayerLeft.class);
        kryo.register(PlayerUpdate.class);
        kryo.register(PlayerState.class);
        kryo.register(PlayerState[].class);
        kryo.register(Snapshot.class);
        kryo.register(ShotFired.class);
        kryo.register(HitClaim.class);
        kryo.register(FallDamage.class);
        kryo.register(PlayerDamaged.class);
        kryo.register(PlayerKilled.class);
        kryo.register(PlayerSpawn.class);
        kryo.register(ScoreUpdate.class);
        kryo.register(ChatMessage.class);
        kryo.register(ChangeWeapon.class);
        kryo.register(SetLevel.class);
        kryo.register(GrenadeThrow.class);
        kryo.register(GrenadeExplode.class);
        kryo.register(LobbyState.class);
        kryo.register(SetReady.class);
        kryo.register(SetTeam.class);
        kryo.register(LobbySettings.class);
        kryo.register(StartMatch.class);
        kryo.register(MatchStart.class);
        kryo.register(MatchEnd.class);
        kryo.register(PlayerReward.class);
        kryo.register(PlayerReward[].class);
        kryo.register(PlayerAction.class);
        kryo.register(PingUpdate.class);
        kryo.register(WeaponDrop.class);
        kryo.register(WeaponDrop[].class);
        kryo.register(WeaponDropRemoved.class);
        kryo.register(PickWeapon.class);
        kryo.register(WeaponPicked.class);
        kryo.register(SelectLoadout.class);
        kryo.register(SetGear.class);
        kryo.register(RoomClosed.class);
        kryo.register(UseHealthKit.class);
        kryo.register(Kicked.class);
        kryo.register(SetPosition.class);
        kryo.register(JoinMatch.class);
        kryo.register(MatchLoaded.class);
        kryo.register(BombState.class);
        kryo.register(BombUse.class);
        kryo.register(StarDrop.class);
        kryo.register(StarPicked.class);
        kryo.register(KickPlayer.class);
        kryo.register(NetFallback.class);
        // Needed by JoinRequest.extras, SetGear.extras and JoinResponse.teamNames.
        kryo.register(String[].class);
        kryo.register(BombDrop.class);
        kryo.register(MatchCountdown.class);

        // Runs after every class is registered, on the same Kryo instance.
        NetGuard.protect(kryo);
    }

    /** Cliente -> servidor. */
    public static class JoinRequest {
        /**
         * Starts at the sender's own PROTOCOL_VERSION, so no code has to set it before sending.
         */
        public int protocol = PROTOCOL_VERSION;
        public String name;
        public int character;
        public int weapon;
        /** -1 = desconhecida. */
        public int primary = -1;
        public int level = 1;
        public boolean vip;
        public int vipLevel;
        /** Colete/capacete do jogador. */
        public int armor;
        /**
         * SetGear repeats armor, headArmor, both ratios, fallReduction, back and extras, so gear
         * can change after joining without a new JoinRequest.
         */
        public int headArmor;
        public float armorRatio;
        public float headArmorRatio;
        /** Fração do dano de queda absorvida. */
        public float fallReduction;
        public int platform;
        /** Tag do clã; vazia = sem tag. */
        public String clan;
        /** Senha da sala quando ela exige; vazia = salas abertas. */
        public String password = "";
        public String back;
        public String[] extras;
    }

    /** Lançamento de granada. */
    public static class GrenadeThrow {
        public int playerId;
        public float x, y, z, dx, dy, dz;
    }

    /** Granada explodiu. */
    public static class GrenadeExplode {
        public int playerId;
        public float x, y, z;
    }

    /** Estado da bomba. */
    public static class BombState {
        /** BOMB_*. */
        public int state, carrierId = -1;
        /** Quem está fazendo a ação atual; -1 = ninguém. */
        public int actorId = -1;
        public float x, y, z;
        public float progress, timeLeft;
        public int round, roundWinner;
        public float roundLeft;
        public boolean sidesSwapped;
    }

    /** A STAR apareceu. */
    public static class StarDrop {
        public int id;
        public float x, y, z;
    }

    /** A STAR foi pega; -1 = ninguém. */
    public static class StarPicked {
        public int id;
        public int playerId = -1;
    }

    /** Portador segura ou solta o uso da bomba. */
    public static class BombUse {
        public boolean holding;
    }

    /** Larga a bomba. */
    public static class BombDrop {
    }

    /** Contagem antes da partida começar ou dos lados trocarem. */
    public static class MatchCountdown {
        public float seconds;
        /** COUNTDOWN_*. */
        public int reason;
    }

    public static class SetLevel {
        public int level;
    }

    /** Cliente -> servidor: posição e estado do jogador. */
    public static class PlayerUpdate {
        public int seq;
        public float time;
        public float x, y, z;
        public float yaw, pitch;
        public boolean crouch, moving;
        /** Arma primária com pente e reserva. */
        public int primary, primaryMagazine, primaryReserve;
    }

    /** Jogador pede a arma do drop. */
    public static class PickWeapon {
        public int dropId;
        public int primary, magazine, reserve;
    }

    /** Tiro disparado: origem e direção. */
    public static class ShotFired {
        public int playerId;
        /** Arma do tiro. */
        public int weapon;
        public float ox, oy, oz;
        public float dx, dy, dz;
    }

    /** Dano de queda do jogador. */
    public static class FallDamage {
        public int damage;
    }

    /** Jogador diz ter acertado um alvo. */
    public static class HitClaim {
        public int targetId;
        public int weapon;
        public float distance;
        public boolean headshot, heavy;
    }

    /** Troca de arma do jogador. */
    public static class ChangeWeapon {
        public int playerId;
        public int weapon;
    }

    /** Arma principal e arma mostrada do jogador. */
    public static class SelectLoadout {
        /** WeaponDef.onlineId; 0 = nenhuma. */
        public int primary, shown;

        /**
         * Null items become 0, the none value, so either slot can be empty; otherwise each slot
         * holds the item's onlineId.
         */
        public static SelectLoadout of(WeaponDef primary, WeaponDef shown) {
            SelectLoadout s = new SelectLoadout();
            s.primary = primary == null ? 0 : primary.onlineId;
            s.shown = shown == null ? 0 : shown.onlineId;
            return s;
        }
    }

    /** Equipamento do jogador: colete, capacete, costas e extras. */
    public static class SetGear {
        public int armor, headArmor;
        public float armorRatio, headArmorRatio;
        /** Fração do dano de queda absorvida. */
        public float fallReduction;
        public String back;
        public String[] extras;
    }

    /** Uso de kit médico. */
    public static class UseHealthKit {
        public int heal;
    }

    /** A sala foi fechada. */
    public static class RoomClosed {
        /** true = a partida já rodava; false = era o lobby. */
        public boolean playing;
    }

    /** Servidor reposiciona o jogador. */
    public static class SetPosition {
        public float x, y, z;
    }

    /** Jogador marca se está pronto no lobby. */
    public static class SetReady {
        public boolean ready;
    }

    /** Jogador troca de time. */
    public static class SetTeam {
        public int team;
    }

    /** Configurações da sala. */
    public static class LobbySettings {
        public String map;
        public int scoreLimit, timeLimit;
        public int mode;
        /**
         * autoAim starts true here and in JoinResponse, LobbyState and MatchStart, so it stays on
         * unless the sender clears it.
         */
        public boolean autoAim = true;
    }

    /** Pedido para começar a partida. */
    public static class StartMatch {
    }

    /**
     * An empty class: the message type alone is the signal.
     */
    public static class JoinMatch {
    }

    /** Cliente terminou de carregar a partida. */
    public static class MatchLoaded {
    }

    /** Ação do jogador (reload, golpe). */
    public static class PlayerAction {
        public int playerId;
        /** ACTION_*. */
        public int type, combo;
    }

    /** Resposta do servidor ao JoinRequest. */
    public static class JoinResponse {
        public boolean accepted;
        public String reason;
        /** A sala pede senha. */
        public boolean needPassword;
        public int yourId;
        public String map;
        public int mode;
        public int scoreLimit, timeLimit;
        public float timeLeft;
        public int state;
        public String roomName;
        public int maxPlayers;
        /** Id do dono da sala. */
        public int ownerId;
        public boolean autoAim = true;
        public PlayerInfo[] players;
        public int accountRoomId;
        public long token;
        /** Nomes dos dois times. */
        public String[] teamNames;
        public boolean sidesSwapped;

    }

    /** Jogador foi tirado da sala. */
    public static class Kicked {
        public String reason;
    }

    /** Pede para tirar o jogador {@code id} da sala. */
    public static class KickPlayer {
        public int id;
    }

    /** Jogador na sala. */
    public static class PlayerInfo {
        public int id;
        public String name;
        public int team;
        public int character;
        public int weapon;
        public int kills, deaths, headshots;
        public boolean ready, bot;
        public int ping;
        public int level = 1;
        public boolean vip;
        public int vipLevel;
        /**
         * Starts at -1 here, while JoinRequest.platform starts at 0.
         */
        public int platform = -1;
        /** Tag do clã. */
        public String clan;
        public String back;
        public String badge;
    }

    /** Nome do jogador com a tag do clã e o emblema na frente. */
    public static String displayName(PlayerInfo player) {
        // A null player renders as ?. Clan and badge are added only when non-null and non-empty;
        // e.g. name Rex, clan ABC and badge X give (X) [ABC] Rex, and with no badge the result is
        // [ABC] Rex.
        if (player == null)
            return "?";
        String named = player.clan == null || player.clan.isEmpty() ? player.name
                : "[" + player.clan + "] " + player.name;
        return player.badge == null || player.badge.isEmpty() ? named : "(" + player.badge + ") " + named;
    }

    /** Tag do clã válida (2 a 5 letras maiúsculas ou dígitos), senão vazia. */
    public static String cleanClanTag(String tag) {
        // Null, lowercase, symbol or wrong-length tags become empty: ABC1 stays, while abc, A and
        // ABCDEF all become empty.
        return tag != null && tag.matches("[A-Z0-9]{2,5}") ? tag : "";
    }

    /** Jogador saiu da sala. */
    public static class PlayerLeft {
        public int id;
        /** true = foi tirado da sala. */
        public boolean kicked;
    }

    /** Estado do lobby. */
    public static class LobbyState {
        /** STATE_*. */
        public int state;
        public String roomName;
        public String map;
        public int mode;
        public int scoreLimit, timeLimit;
        public int maxPlayers;
        public boolean autoAim = true;
        public int ownerId;
        public PlayerInfo[] players;
    }

    /** Partida começou. */
    public static class MatchStart {
        public String map;
        public int mode;
        public int scoreLimit, timeLimit;
        public boolean autoAim = true;
        public float timeLeft;
        public PlayerInfo[] players;
    }

    /** Fim de partida. */
    public static class MatchEnd {
        public int winner;
        public int team1, team2;
        public float duration;
        public PlayerInfo[] players;
        public PlayerReward[] rewards;

    }

    /** Recompensas de um jogador no fim da partida. */
    public static class PlayerReward {
        public int playerId;
        public int result;
        public int[] count, xp, coin, cash;
    }

    /** Arma no chão. */
    public static class WeaponDrop {
        public int id, weapon;
        public float x, y, z, yaw;
        public int magazine;
        public int reserve;
    }

    /** Arma saiu do chão. */
    public static class WeaponDropRemoved {
        public int id;
    }

    /** Confirmação: o jogador pegou a arma do drop. */
    public static class WeaponPicked {
        public int dropId, weapon, magazine, reserve;

    }

    /** Estado de um jogador num tick. */
    public static class PlayerState {
        public int id;
        public float x, y, z, yaw, pitch;
        public boolean crouch, moving;
        public boolean alive;
        public int health, armor, headArmor;
        public boolean regen;
        public boolean shielded;

    }

    /** Estado de todos os jogadores num tick. */
    public static class Snapshot {
        /**
         * Numbers the server tick that the states belong to; at TICK_RATE 30 one tick lasts about
         * 33.3 ms.
         */
        public int tick;
        public PlayerState[] players;

    }

    /**
     * An empty class: the message type alone is the signal.
     */
    public static class NetFallback {
    }

    /** Jogador levou dano. */
    public static class PlayerDamaged {
        public int targetId, attackerId, health, armor, headArmor;
    }

    /** Jogador morreu. */
    public static class PlayerKilled {
        /**
         * weapon is FALL_WEAPON (-2) when the victim died by falling.
         */
        public int victimId, killerId, weapon;
        public boolean headshot, revenge;
        public int[] assists;
        public int killerHealth, killerArmor, killerMaxArmor;

    }

    /** Jogador (re)nasce. */
    public static class PlayerSpawn {
        public int id;
        public int tick;
        public float x, y, z;
        public float yaw;
        public int health, armor, headArmor;
        public int keptWeapon;

    }

    /** Placar. */
    public static class ScoreUpdate {
        public int team1, team2;
        public int winner;
        public float timeLeft;
    }

    /** Mensagem de chat. */
    public static class ChatMessage {
        /** CHAT_SYSTEM para mensagens do sistema. */
        public int playerId;
        public String text;
    }

    /** Pings dos jogadores. */
    public static class PingUpdate {
        public int[] ids, pings;
    }
}
