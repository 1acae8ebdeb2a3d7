/*
 * Defines the wire protocol shared by the account server and its clients. It holds the numeric
 * codes and limits both sides must agree on, a few helpers that check or format user input, and
 * the plain message classes carried over KryoNet. Each message is a class of public fields, and
 * register adds every one of them to a Kryo instance; both ends must call it so class ids line up.
 * The input helpers return false, null or an empty string instead of throwing, so callers test the
 * result. Nothing keeps state: every member is static or a per-message value object.
 */
package com.bravobex.game.net;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.EndPoint;

import java.util.Locale;

/**
 * Protocolo do servidor de conta: constantes compartilhadas e mensagens registradas no Kryo.
 */
public final class AccountNetwork {

    /**
     * Holds only static members, so the private constructor keeps the class from being
     * instantiated.
     */
    private AccountNetwork() {
    }

    public static final int DEFAULT_PORT = 27970;
    public static final String DEFAULT_HOST = "127.0.0.1";
    /**
     * Register.protocol and Login.protocol both start at the literal 56 rather than at this
     * constant, so raising the version means changing all three places.
     */
    public static final int PROTOCOL_VERSION = 56;
    /**
     * Platform codes. -1 is also the starting value of the platform fields in GetRanking,
     * RankEntry, Ranking and RoomMember, so a field that was never set reads as unknown rather
     * than as PC.
     */
    public static final int PLATFORM_UNKNOWN = -1;
    public static final int PLATFORM_PC = 0;
    public static final int PLATFORM_MOBILE = 1;

    /**
     * Maps PLATFORM_PC to "PC" and PLATFORM_MOBILE to "Celular". Any other value, including
     * PLATFORM_UNKNOWN, yields "?".
     */
    public static String platformName(int p) {
        return p == PLATFORM_PC ? "PC" : p == PLATFORM_MOBILE ? "Celular" : "?";
    }

    /** true se uma sala restrita a "clients" deixa entrar quem joga em "platform"; -1 aceita todos. */
    public static boolean roomAllows(int clients, int platform) {
        // Only -1 works as a wildcard; any other value needs an exact match. For example, clients
        // 0 with platform 1 gives false, clients -1 with platform 1 gives true, and clients 0 with
        // platform -1 gives false, so an unknown platform cannot enter a restricted room.
        return clients == -1 || clients == platform;
    }

    public static String roomClientsName(int clients) {
        return clients == 0 ? "SÓ PC" : clients == 1 ? "SÓ CELULAR" : "TODOS";
    }
    /**
     * This is the same -1 that roomAllows tests literally. CreateRoom.clients starts at this
     * value, and RoomEntry.clients starts at a literal -1, so new rooms are open to every platform
     * unless a sender changes the field.
     */
    public static final int ROOM_ALL_CLIENTS = -1;
    /**
     * These bounds are built into NICK_PATTERN when the class loads, so changing them also changes
     * what validNick accepts.
     */
    public static final int NICK_MIN = 3;
    public static final int NICK_MAX = 16;
    /**
     * validPassword checks these bounds against String.length(), which counts UTF-16 chars. A
     * character outside the Basic Multilingual Plane therefore counts as two.
     */
    public static final int PASSWORD_MIN = 4;
    public static final int PASSWORD_MAX = 32;
    /**
     * Expands to [A-Za-z0-9_\-]{3,16}: letters, digits, underscore and hyphen only. For example,
     * "ab_c-1" passes, while "ab" (too short) and "joão" (non-ASCII letter) fail.
     */
    public static final String NICK_PATTERN = "[A-Za-z0-9_\\-]{" + NICK_MIN + "," + NICK_MAX + "}";
    public static final int MIN_HUMANS = 2;
    public static final int MIN_MATCH_SECONDS = 60;
    /**
     * Purchase kinds form an unbroken run from 0 to 8. They travel as plain ints, so renumbering
     * an existing code breaks peers built with the old numbers.
     */
    public static final int BUY_WEAPON = 0;
    public static final int BUY_CHARACTER = 1;
    public static final int BUY_BAG2 = 2;
    public static final int BUY_VIP = 3;
    public static final int BUY_GEAR = 4;
    public static final int BUY_HEALTH_KIT = 5;
    public static final int BUY_RENAME_CARD = 6;
    public static final int BUY_CLAN_XP_CARD = 7;
    public static final int BUY_GEAR_KIT = 8;

    /**
     * Gift kinds run from 0 to 8. GIFT_MYSTERY is -1, outside that run, so anything indexed by
     * gift kind has to handle it separately.
     */
    public static final int GIFT_COIN = 0;
    public static final int GIFT_CASH = 1;
    public static final int GIFT_WEAPON = 2;
    public static final int GIFT_CHARACTER = 3;
    public static final int GIFT_BAG2 = 4;
    public static final int GIFT_VIP = 5;
    public static final int GIFT_GEAR = 6;
    public static final int GIFT_HEALTH_KIT = 7;
    public static final int GIFT_BOX = 8;
    public static final int GIFT_MYSTERY = -1;

    /**
     * Rarity codes run from 0 to 5 with no gaps.
     */
    public static final int RARITY_NONE = 0;
    public static final int RARITY_COMMON = 1;
    public static final int RARITY_RARE = 2;
    public static final int RARITY_EPIC = 3;
    public static final int RARITY_LEGENDARY = 4;
    public static final int RARITY_SPECIAL = 5;
    /**
     * Equals the number of RARITY_* codes (0 through 5 gives 6), which makes it usable as the
     * length of an array indexed by rarity. Adding a rarity means raising it too.
     */
    public static final int RARITIES = 6;

    /** Moeda do mercado. */
    public static final int MARKET_COIN = 0;
    /**
     * The market groups reuse 0, 1 and 2 (currency, kind and action), so only the field a value
     * sits in tells them apart.
     */
    public static final int MARKET_CASH = 1;
    public static final int MARKET_KIND_BOX = 0;
    public static final int MARKET_KIND_WEAPON = 1;
    public static final int MARKET_KIND_OTHER = 2;
    /**
     * These codes match the actions a client sends as MarketSell, MarketBuy and MarketCancel
     * messages.
     */
    public static final int MARKET_SELL = 0;
    public static final int MARKET_BUY = 1;
    public static final int MARKET_CANCEL = 2;
    /**
     * Box ids 0, 1 and 2 are also positions in BOX_FRAMES and BOX_TEXTS. A new box id needs an
     * entry appended to both arrays, or lookups by that id go past the end.
     */
    public static final int BOX_GIFT = 0;
    public static final int BOX_WEAPON = 1;
    public static final int BOX_GOLD = 2;
    public static final int BOX_MAX = 64;
    /** Quadro de cada caixa na UI, indexado por BOX_*. */
    public static final String[] BOX_FRAMES = {"F_GIFT_BOX", "F_WP_BOX", "F_GOLD_BOX"};
    /** Texto de cada caixa, indexado por BOX_*. */
    public static final String[] BOX_TEXTS = {"TXT_GIFT_BOX", "TXT_WP_BOX", "TXT_GOLD_BOX"};

    /**
     * normalizeCode compares against this length only after it has removed spaces and hyphens, so
     * a user may type separators that are not counted.
     */
    public static final int CODE_LENGTH = 15;

    /**
     * Friend relation states: an accepted friendship, a request received, or a request sent.
     */
    public static final int FRIEND_OK = 0;
    public static final int FRIEND_RECEIVED = 1;
    public static final int FRIEND_SENT = 2;
    public static final int MAX_FRIENDS = 100;
    /**
     * Notice codes run from 0 to 27 with no gaps. Both ends compare these numbers directly, so a
     * new code belongs at the end; inserting one would shift every later value.
     */
    public static final int NOTICE_ONLINE = 0;
    public static final int NOTICE_REQUEST = 1;
    public static final int NOTICE_ACCEPTED = 2;
    public static final int NOTICE_SENT = 3;
    public static final int NOTICE_NOT_FOUND = 4;
    public static final int NOTICE_SELF = 5;
    public static final int NOTICE_ALREADY_FRIEND = 6;
    public static final int NOTICE_ALREADY_SENT = 7;
    public static final int NOTICE_LIMIT = 8;
    public static final int NOTICE_INVITE_SENT = 9;
    public static final int NOTICE_INVITE_OFFLINE = 10;
    public static final int NOTICE_INVITE_NO_ROOM = 11;
    public static final int NOTICE_INVITE_PLATFORM = 12;
    public static final int NOTICE_INVITE = 13;
    public static final int NOTICE_MESSAGE = 14;
    public static final int NOTICE_CLAN_INVITE = 15;
    public static final int NOTICE_CLAN_REQUEST = 16;
    public static final int NOTICE_CLAN_JOINED = 17;
    public static final int NOTICE_CLAN_KICKED = 18;
    public static final int NOTICE_CLAN_DISBANDED = 19;
    public static final int NOTICE_CLAN_NEW_MEMBER = 20;
    public static final int NOTICE_CLAN_LEADER = 21;
    public static final int NOTICE_CLAN_INVITE_SENT = 22;
    public static final int NOTICE_CLAN_ERROR = 23;
    public static final int NOTICE_CLAN_VICE = 24;
    public static final int NOTICE_CLAN_VICE_REMOVED = 25;
    public static final int NOTICE_CLAN_XP_BOOST = 26;
    public static final int NOTICE_SERVER = 27;
    public static final int FRIEND_MESSAGE_MAX = 150;
    public static final int FRIEND_CHAT_HISTORY = 50;

    public static final int HISTORY_SIZE = 30;
    /**
     * Match outcome codes. LOSS means the player stayed to the end; LEFT means the player quit
     * during the match.
     */
    public static final int RESULT_DRAW = 0;
    public static final int RESULT_WIN = 1;
    public static final int RESULT_LOSS = 2;              // perdeu mas completou
    public static final int RESULT_LEFT = 3;               // saiu no meio (quit)

    public static final int WHEEL_SLOTS = 12;
    /**
     * Spin kinds: a free spin, a VIP spin, or a spin paid with coins.
     */
    public static final int SPIN_FREE = 0;
    public static final int SPIN_VIP = 1;
    public static final int SPIN_COIN = 2;

    /**
     * The 8 MiB cap is 8,388,608 bytes and a chunk is 12,288 bytes, so a wallpaper at the cap
     * takes 8,388,608 / 12,288 = 682.67, rounded up to 683 WallpaperPart messages.
     */
    public static final int WALLPAPER_MAX_BYTES = 8 * 1024 * 1024;
    public static final int WALLPAPER_CHUNK = 12 * 1024;

    /**
     * Ranking categories 0 to 3. RANK_CATEGORIES equals their count, 4, and RANK_CLANS is the only
     * one whose ranking is made of clans rather than players.
     */
    public static final int RANK_KILLS = 0;
    public static final int RANK_LEVEL = 1;
    public static final int RANK_HEADSHOTS = 2;
    public static final int RANK_CLANS = 3;
    public static final int RANK_CATEGORIES = 4;
    public static final int RANK_TOP = 100;

    /**
     * These bounds are built into the two clan patterns below, so changing them changes what those
     * patterns accept.
     */
    public static final int CLAN_NAME_MIN = 3;
    public static final int CLAN_NAME_MAX = 20;
    public static final int CLAN_TAG_MIN = 2;
    public static final int CLAN_TAG_MAX = 5;
    /**
     * The pattern is one letter or digit followed by 2 to 19 letters, digits or spaces, which
     * gives 3 to 20 characters in total. So "A B" passes, " AB" fails because of the leading
     * space, and a trailing space is allowed.
     */
    public static final String CLAN_NAME_PATTERN = "[A-Za-z0-9][A-Za-z0-9 ]{" + (CLAN_NAME_MIN - 1) + "," + (CLAN_NAME_MAX - 1) + "}";
    /**
     * Expands to [A-Z0-9]{2,5} and accepts uppercase only: "ABC" passes and "abc" fails. Nothing
     * here uppercases the tag first.
     */
    public static final String CLAN_TAG_PATTERN = "[A-Z0-9]{" + CLAN_TAG_MIN + "," + CLAN_TAG_MAX + "}";
    public static final int CLAN_MAX_VICES = 2;
    /**
     * Clan action codes run from 0 to 14. Like the other code groups, they go over the wire as
     * bare ints.
     */
    public static final int CLAN_REQUEST = 0;
    public static final int CLAN_CANCEL_REQUEST = 1;
    public static final int CLAN_ACCEPT_INVITE = 2;
    public static final int CLAN_DECLINE_INVITE = 3;
    public static final int CLAN_INVITE = 4;
    public static final int CLAN_ACCEPT_REQUEST = 5;
    public static final int CLAN_DECLINE_REQUEST = 6;
    public static final int CLAN_KICK = 7;
    public static final int CLAN_LEAVE = 8;
    public static final int CLAN_DISBAND = 9;
    public static final int CLAN_MAKE_LEADER = 10;
    public static final int CLAN_CHEST_OPEN = 11;
    public static final int CLAN_MAKE_VICE = 12;
    public static final int CLAN_REMOVE_VICE = 13;
    public static final int CLAN_USE_XP_CARD = 14;
    /**
     * Clan war action codes run from 0 to 10. This group reuses the small numbers of the CLAN_*
     * group, so the message type is what tells them apart.
     */
    public static final int WAR_CREATE = 0;
    public static final int WAR_JOIN = 1;
    public static final int WAR_LEAVE = 2;
    public static final int WAR_INVITE = 3;
    public static final int WAR_READY = 4;
    public static final int WAR_UNREADY = 5;
    public static final int WAR_START = 6;
    public static final int WAR_STOP = 7;
    public static final int WAR_KICK = 8;
    public static final int WAR_DECLINE = 9;
    public static final int WAR_GET = 10;
    public static final int MAIL_CODE_DIGITS = 6;

    /** Status das respostas de e-mail e recuperação de senha. */
    public static final int MAIL_OK = 0, MAIL_SENT = 1, MAIL_WRONG_CODE = 2, MAIL_EXPIRED = 3, MAIL_WAIT = 4, MAIL_OFF = 5, MAIL_WRONG_PASSWORD = 6, MAIL_BAD_EMAIL = 7, MAIL_EMAIL_IN_USE = 8, MAIL_ALREADY = 9, MAIL_ERROR = 10, MAIL_SAME_EMAIL = 11, MAIL_PASSWORD_RULE = 12, MAIL_TOO_MANY = 13;

    /** Motivos de {@link SessionEnded}. */
    public static final int END_ELSEWHERE = 1, END_KICKED = 2, END_OUTDATED = 3;

    /**
     * Registers on the endpoint's own Kryo, so a server and a client can each make the same single
     * call.
     */
    public static void register(EndPoint point) {
        register(point.getKryo());
    }

    /**
     * Kryo gives each class the next free id in registration order, and a message carries that id.
     * Both ends must therefore run this method with the same classes in the same order; adding a
     * class anywhere but the end shifts every id after it.
     */
    public static void register(Kryo kryo) {
        // Raw byte arrays are registered first so their id stays fixed ahead of every message
        // type, including the SealedLink handshake classes right after it.
        kryo.register(byte[].class);
        kryo.register(SealedLink.Hello.class);
        kryo.register(SealedLink.Start.class);
        // Array classes need their own entries. Registering a component type such as MatchEntry
        // does not register MatchEntry[], which is why each element class below is paired with its
        // array class.
        kryo.register(String[].class);
        kryo.register(int[].class);
        kryo.register(Profile.class);
        kryo.register(CheckNick.class);
        kryo.register(NickStatus.class);
        kryo.register(Register.class);
        kryo.register(Login.class);
        kryo.register(AuthResult.class);
        kryo.register(JoinRoom.class);
        kryo.register(MatchResult.class);
        kryo.register(MatchEntry.class);
        kryo.register(MatchEntry[].class);
        kryo.register(ProfileUpdate.class);
        kryo.register(UseHealthKit.class);
        kryo.register(UseHealthKitResult.class);
        kryo.register(Buy.class);
        kryo.register(BuyResult.class);
        kryo.register(CreateRoom.class);
        kryo.register(RoomResult.class);
        kryo.register(RoomUpdate.class);
        kryo.register(CloseRoom.class);
        kryo.register(ListRooms.class);
        kryo.register(RoomEntry.class);
        kryo.register(RoomEntry[].class);
        kryo.register(RoomList.class);
        kryo.register(LevelTable.class);
        kryo.register(TrainingStart.class);
        kryo.register(TrainingResult.class);
        kryo.register(ShopTable.class);
        kryo.register(SaveLoadout.class);
        kryo.register(Gift.class);
        kryo.register(Gift[].class);
        kryo.register(RedeemCode.class);
        kryo.register(RedeemResult.class);
        kryo.register(Friend.class);
        kryo.register(Friend[].class);
        kryo.register(FriendList.class);
        kryo.register(AddFriend.class);
        kryo.register(AnswerFriend.class);
        kryo.register(RemoveFriend.class);
        kryo.register(FriendNotice.class);
        kryo.register(GetProfile.class);
        kryo.register(PlayerProfile.class);
        kryo.register(GetRanking.class);
        kryo.register(RankEntry.class);
        kryo.register(RankEntry[].class);
        kryo.register(Ranking.class);
        kryo.register(GetWheel.class);
        kryo.register(WheelState.class);
        kryo.register(Spin.class);
        kryo.register(SpinResult.class);
        kryo.register(UpgradeWeapon.class);
        kryo.register(UpgradeResult.class);
        kryo.register(GetQuests.class);
        kryo.register(QuestState.class);
        kryo.register(ClaimQuest.class);
        kryo.register(ClaimQuestResult.class);
        // boolean[] gets its own entry because Kryo registers primitive array types separately
        // from their element type, just as int[], String[] and float[] do elsewhere in this list.
        kryo.register(boolean[].class);
        kryo.register(RoomMember.class);
        kryo.register(MemberKit.class);
        kryo.register(GetOnline.class);
        kryo.register(OnlineCount.class);
        kryo.register(FriendMessage.class);
        kryo.register(FriendMessage[].class);
        kryo.register(SendFriendMessage.class);
        kryo.register(GetFriendChat.class);
        kryo.register(FriendChat.class);
        kryo.register(InviteFriend.class);
        kryo.register(RoomInvite.class);
        kryo.register(float[].class);
        kryo.register(GetMatchHistory.class);
        kryo.register(HistoryEntry.class);
        kryo.register(HistoryEntry[].class);
        kryo.register(MatchHistory.class);
        kryo.register(GetMatchScore.class);
        kryo.register(ScoreLine.class);
        kryo.register(ScoreLine[].class);
        kryo.register(MatchScore.class);
        kryo.register(CrashReport.class);
        kryo.register(MatchBoxes.class);
        kryo.register(MarketQuery.class);
        kryo.register(MarketData.class);
        kryo.register(MarketListing.class);
        kryo.register(MarketListing[].class);
        kryo.register(MarketDeal.class);
        kryo.register(MarketDeal[].class);
        kryo.register(MarketSell.class);
        kryo.register(MarketBuy.class);
        kryo.register(MarketCancel.class);
        kryo.register(MarketResult.class);
        kryo.register(MarketSold.class);
        kryo.register(Rename.class);
        kryo.register(RenameResult.class);
        kryo.register(GetClan.class);
        kryo.register(ClanMember.class);
        kryo.register(ClanMember[].class);
        kryo.register(ClanEntry.class);
        kryo.register(ClanEntry[].class);
        kryo.register(ClanInfo.class);
        kryo.register(SearchClans.class);
        kryo.register(ClanList.class);
        kryo.register(CreateClan.class);
        kryo.register(ClanAction.class);
        kryo.register(ClanResult.class);
        kryo.register(ClanRankEntry.class);
        kryo.register(ClanRankEntry[].class);
        kryo.register(ClanWarAction.class);
        kryo.register(ClanWarMember.class);
        kryo.register(ClanWarMember[].class);
        kryo.register(ClanWarParty.class);
        kryo.register(ClanWarParty[].class);
        kryo.register(ClanWarState.class);
        kryo.register(ClanWarInvite.class);
        kryo.register(ClanWarFound.class);
        kryo.register(ClanWarResult.class);
        kryo.register(ClanWarEntry.class);
        kryo.register(ClanWarEntry[].class);
        kryo.register(ReportPlayer.class);
        kryo.register(GetFriends.class);
        kryo.register(GetPass.class);
        kryo.register(PassState.class);
        kryo.register(ClaimPass.class);
        kryo.register(PassClaimResult.class);
        kryo.register(PasswordResetRequest.class);
        kryo.register(PasswordResetConfirm.class);
        kryo.register(PasswordResetResult.class);
        kryo.register(EmailVerifyRequest.class);
        kryo.register(EmailVerifyConfirm.class);
        kryo.register(ChangeEmail.class);
        kryo.register(EmailResult.class);
        kryo.register(SessionEnded.class);
        kryo.register(SetWeaponSkin.class);
        kryo.register(CompletePass.class);
        kryo.register(SeasonRecord.class);
        kryo.register(SeasonRecord[].class);
        kryo.register(Wallpaper.class);
        kryo.register(GetWallpaper.class);
        kryo.register(WallpaperPart.class);
        // Runs last, after every class has received its id.
        NetGuard.protect(kryo);
    }

    /** Remove espaços e hífens e aceita só códigos de CODE_LENGTH letras/dígitos; senão null. */
    public static String normalizeCode(String code) {
        // A null code gives null, the same result as a malformed one, so callers need only one
        // check.
        if (code == null) return null;
        // Only spaces and hyphens are stripped, so a tab or other separator still makes the match
        // fail. Locale.ROOT keeps the uppercasing the same on every device, whatever the default
        // locale.
        String clean = code.replaceAll("[ -]", "").toUpperCase(java.util.Locale.ROOT);
        // For example, "abcd-efgh ijkl mno" becomes "ABCDEFGHIJKLMNO", which has 15 characters and
        // is returned. "abcd-efgh" becomes 8 characters and gives null, as does any code
        // containing a symbol other than space or hyphen.
        return clean.matches("[A-Z0-9]{" + CODE_LENGTH + "}") ? clean : null;
    }

    /**
     * String.matches must cover the whole string, so a nick with a valid prefix followed by a
     * stray character still fails.
     */
    public static boolean validNick(String n) {
        return n != null && n.matches(NICK_PATTERN);
    }
    public static final String EMAIL_PATTERN = "[^@\\s]{1,64}@[^@\\s]{1,190}\\.[A-Za-z]{2,24}";

    public static boolean validEmail(String email) {
        // The 254-character cap is checked before the regex, so an overlong input is rejected
        // without running the pattern. The pattern alone would allow up to 64 + 1 + 190 + 1 + 24 =
        // 280 characters.
        return email != null && email.length() <= 254 && email.matches(EMAIL_PATTERN);
    }

    /**
     * Shows at most two leading characters of the local part and keeps the domain intact. A null
     * address gives an empty string.
     */
    public static String maskEmail(String email) {
        if (email == null) return "";
        int at = email.indexOf('@');
        // An @ at position 0 means an empty local part, and indexOf returning -1 means there is no
        // @ at all. Both cases return a bare "***" with no domain.
        if (at <= 0) return "***";
        String local = email.substring(0, at);
        return (local.length() <= 2 ? local.substring(0, 1) : local.substring(0, 2)) + "***" + email.substring(at);
    }

    /**
     * Only length is checked, with no character rules. For example, "abcd" passes and a
     * 33-character password fails.
     */
    public static boolean validPassword(String p) {
        return p != null && p.length() >= PASSWORD_MIN && p.length() <= PASSWORD_MAX;
    }
    /** Código de país de duas letras em maiúsculas, ou vazio se inválido. */
    public static String country(String c) {
        // Every rejection returns an empty string rather than null, so callers can store the
        // result without a null check.
        if (c == null) return "";
        // Surrounding whitespace is trimmed and the code is uppercased with Locale.ROOT, so " br "
        // is accepted as "BR".
        c = c.trim().toUpperCase(java.util.Locale.ROOT);
        // Exactly two ASCII letters are required. "BRA", "B1" and an empty input all give an empty
        // string.
        return c.matches("[A-Z]{2}") ? c : "";
    }

    /**
     * The full account snapshot. It is sent inside AuthResult at login and inside ProfileUpdate
     * afterwards, and it also embeds the account's pending Gift array.
     */
    public static class Profile {
        public int id;
        public String nick;
        public String email;
        public boolean emailVerified;
        public boolean emailOn;
        public int emailReward;
        public int xp;
        public int kills;
        public int deaths;
        public int headshots;
        public int matches;
        public int wins;
        public int losses;
        public int quits;
        public int mvp;
        public int ranking;
        public int vipSeconds;
        /**
         * Starts at -1, unlike the vipLevel fields of Friend, RankEntry, ClanMember and the
         * others, which start at Java's default 0.
         */
        public int vipLevel = -1;
        public int[] vipLevelSeconds;
        public String[] vipWeapons;
        public int coins;
        public int cash;
        public boolean bag2;
        public int healthKits;
        public int renameCards;
        public int stars;
        public int[] clanXpCardHours;
        public int[] clanXpCardCounts;
        public int clanXpSeconds;
        public float clanXpBonus;
        public int clanId;
        public String clanName;
        public String clanTag;
        public int clanInvites;
        public boolean clanLeader;
        public boolean clanVice;
        public String[] items;
        public int[] characters;
        public int[] itemSeconds;
        public int[] characterSeconds;
        public String[] expiredItems;
        public int[] expiredCharacters;
        public int bag2Seconds;
        public String[] gear;
        public int[] gearSeconds;
        public String eventName;
        public int eventCoins;
        public int eventGained;
        public long createdAt;
        public String[] bag1Items;
        public String[] bag2Items;
        public int activeBag;
        public int character;
        public Gift[] gifts;
        public String[] levelWeapons;
        public int[] weaponLevels;
        public String[] lockedSkins;
        public String[] skinWeapons;
        public String[] skinChoices;
    }

    /**
     * Asks for a skin to be set on a weapon, naming both by string.
     */
    public static class SetWeaponSkin {
        public String weapon;
        public String skin;
    }

    /**
     * Upgrade request; the matching UpgradeResult reports the name and level along with the ok
     * flag and reason.
     */
    public static class UpgradeWeapon {
        public String name;
        public int level;
    }

    public static class UpgradeResult {
        public boolean ok;
        public String reason;
        public String name;
        public int level;
    }

    /**
     * Shared reward record. It appears in RedeemResult, WheelState, SpinResult, PassState,
     * PassClaimResult, ClanResult, ShopTable.boxPrizes and Profile.gifts, so changing its fields
     * affects every one of those messages.
     */
    public static class Gift {
        public String code;
        public int kind;
        public int amount;
        public int days;
        public String item;
        public int expiresIn;
        public int rarity;
    }

    public static class RedeemCode {
        public String code;
    }

    /**
     * Like most replies here, success is signalled by ok, with reason alongside. Besides the
     * single gift, it carries a reel array of gifts.
     */
    public static class RedeemResult {
        public boolean ok;
        public String reason;
        public Gift gift;
        public Gift[] reel;
    }

    /**
     * One row of FriendList. Its state field holds a relation state, and unread is a count carried
     * with each row.
     */
    public static class Friend {
        public int id;
        public String nick;
        public int xp;
        public int state;
        public boolean online;
        public boolean vip;
        public boolean playing;
        public int vipLevel;
        public int unread;
    }

    public static class FriendList {
        public Friend[] friends;
    }

    public static class GetFriends {
    }

    public static class AddFriend {
        public String nick;
    }

    public static class AnswerFriend {
        public int id;
        public boolean accept;
    }

    public static class RemoveFriend {
        public int id;
    }

    /**
     * The kind field selects a NOTICE_* code; nick and text fill in details for that code.
     */
    public static class FriendNotice {
        public int kind;
        public String nick;
        public String text;
    }

    /**
     * One chat line. The mine flag marks which side of the conversation wrote it, so the same
     * record serves both participants.
     */
    public static class FriendMessage {
        public int friendId;
        public String text;
        public long time;
        public boolean mine;
    }

    public static class SendFriendMessage {
        public int to;
        public String text;
    }

    public static class GetFriendChat {
        public int friendId;
    }

    public static class FriendChat {
        public int friendId;
        public FriendMessage[] messages;
    }

    public static class InviteFriend {
        public int friendId;
    }

    /**
     * Embeds a whole RoomEntry. The password starts as an empty string, so an invite for a room
     * without a password arrives with "" rather than null when the sender leaves the field alone.
     */
    public static class RoomInvite {
        public String from;
        public RoomEntry room;
        public String password = "";
    }

    public static class GetMatchHistory {
    }

    /**
     * One row of MatchHistory. Its matchId can be sent back in GetMatchScore to fetch that match's
     * full scoreboard.
     */
    public static class HistoryEntry {
        public int matchId;
        public long date;
        public String map;
        public int mode;
        public int result;
        public int kills;
        public int deaths;
        public int headshots;
        public int xp;
        public int coins;
        public boolean mvp;
    }

    public static class MatchHistory {
        public HistoryEntry[] matches;
    }

    public static class GetMatchScore {
        public int matchId;
    }

    /**
     * One player's row in MatchScore; the bot and left flags distinguish bots and players who quit
     * from players who stayed.
     */
    public static class ScoreLine {
        public String nick;
        public int kills;
        public int deaths;
        public int headshots;
        public int result;
        public int level;
        public boolean mvp;
        public boolean bot;
        public boolean left;
    }

    public static class MatchScore {
        public int matchId;
        public int mode;
        public int duration;
        public long date;
        public String map;
        public ScoreLine[] lines;
        public String reason;
    }

    public static class GetWheel {
    }

    /**
     * Describes the prize wheel. It keeps three separate slot lists for free, VIP and coin spins,
     * each with its own remaining and total counters, plus the time left until the wheel changes.
     */
    public static class WheelState {
        public int day;
        public Gift[] slots;
        public Gift[] vipSlots;
        public Gift[] coinSlots;
        public int freeLeft;
        public int freeTotal;
        public int vipLeft;
        public int vipTotal;
        public int coinPrice;
        public int coinLeft;
        public int coinTotal;
        public int secondsToChange;
    }

    public static class Spin {
        public int kind;
        public int day;
    }

    /**
     * Embeds a full WheelState, so one reply carries both the prize and the updated spin counters.
     */
    public static class SpinResult {
        public boolean ok;
        public String reason;
        public int slot;
        public Gift prize;
        public WheelState wheel;
    }

    public static class GetQuests {
    }

    /**
     * Per-quest values are spread across parallel arrays. An index into types selects the matching
     * entries in targets, progress, coins, xp and claimed, so all six arrays must have the same
     * length.
     */
    public static class QuestState {
        public int day;
        public String[] types;
        public int[] targets;
        public int[] progress;
        public int[] coins;
        public int[] xp;
        public boolean[] claimed;
        public int secondsToChange;
    }

    public static class ClaimQuest {
        public String type;
        public int day;
    }

    /**
     * Reports levelBefore and levelAfter beside the reward, and embeds the refreshed QuestState.
     */
    public static class ClaimQuestResult {
        public boolean ok;
        public String reason;
        public String type;
        public int coins;
        public int xp;
        public int levelBefore;
        public int levelAfter;
        public QuestState quests;
    }

    public static class GetPass {
    }

    /**
     * Season pass snapshot. It holds localized names alongside English variants (nameEn and
     * themeEn) and uses parallel arrays for rewards and missions.
     */
    public static class PassState {
        public int season;
        public String name;
        public String theme;
        public String nameEn;
        public String themeEn;
        public boolean active;
        public boolean premium;
        public int secondsLeft;
        public int secondsToStart;
        public int weekSecondsLeft;
        public int pointsPerLevel;
        public int points;
        public int premiumVip;
        public int matchPoints;
        public int winPoints;
        public int mvpPoints;
        public int killPoints;
        public int questPoints;
        public Gift[] free;
        public Gift[] paid;
        public boolean[] freeClaimed;
        public boolean[] paidClaimed;
        public boolean[] featured;
        public String[] missionTypes;
        public int[] missionTargets;
        public int[] missionProgress;
        public int[] missionPoints;
        public boolean[] missionWeekly;
        public boolean[] missionDone;
        public int completePrice;
        public int completeLevels;
        public int completeDays;
    }

    public static class CompletePass {
        public int season;
        public int price;
    }

    public static class ClaimPass {
        public int season;
        public int level;
        public boolean paid;
        public boolean all;
    }

    /**
     * Carries both a localized reason and an English reasonEn, the gifts awarded, and the
     * refreshed PassState.
     */
    public static class PassClaimResult {
        public boolean ok;
        public String reason;
        public String reasonEn;
        public Gift[] gifts;
        public PassState pass;
    }

    public static class GetProfile {
        public int id;
        public String nick;
    }

    /**
     * The public view of another player, shaped like Profile but with only the fields others may
     * see. The ok and reason fields cover a lookup that fails.
     */
    public static class PlayerProfile {
        public boolean ok;
        public String reason;
        public int id;
        public String nick;
        public int xp;
        public int kills;
        public int deaths;
        public int headshots;
        public int matches;
        public int wins;
        public int losses;
        public int quits;
        public int mvp;
        public int ranking;
        public boolean vip;
        public boolean online;
        public int vipLevel;
        public long createdAt;
        public int clanId;
        public String clanTag;
        public String clanName;
        public int character;
        public int activeBag;
        public boolean bag2;
        public String[] bag1Items;
        public String[] bag2Items;
        public int[] bag1Levels;
        public int[] bag2Levels;
        public int equipment;
        public SeasonRecord[] seasons;
    }

    public static class Wallpaper {
        public String name;
        public int crc;
        public int size;
    }

    public static class GetWallpaper {
        public String name;
    }

    /**
     * One piece of a chunked wallpaper transfer. The offset and total fields place the piece
     * within the whole, and the crc ties it to the Wallpaper announcement that carries the same
     * crc field.
     */
    public static class WallpaperPart {
        public String name;
        public int crc;
        public int offset;
        public int total;
        public byte[] data;
    }

    public static class SeasonRecord {
        public int season;
        public int level;
        public int levels;
        public String name;
        public String nameEn;
        public boolean premium;
        public boolean current;
    }

    public static class ReportPlayer {
        public int id;
        public String nick;
    }

    /**
     * The platform filter starts at -1, the same value as PLATFORM_UNKNOWN, when a request leaves
     * it unset.
     */
    public static class GetRanking {
        public int category;
        public int platform = -1;
    }

    public static class RankEntry {
        public int id;
        public String nick;
        public int xp;
        public int kills;
        public int deaths;
        public int headshots;
        public int wins;
        public int mvp;
        public int matches;
        public boolean vip;
        public int vipLevel;
        public int platform = -1;
        public String clan;
    }

    public static class ClanRankEntry {
        public int id;
        public String name;
        public String tag;
        public String leader;
        public int members;
        public int kills;
        public int mmr;
        public int wins;
        public int losses;
    }

    /**
     * Holds two result lists: top for player rankings and clans for ClanRankEntry rows, matching
     * the split between player categories and RANK_CLANS.
     */
    public static class Ranking {
        public int category;
        public int myPosition;
        public int platform = -1;
        public RankEntry[] top;
        public ClanRankEntry[] clans;
    }

    public static class CheckNick {
        public String nick;
    }

    public static class NickStatus {
        public String nick;
        public boolean available;
        public String reason;
    }

    /**
     * The protocol field is set to 56 at construction, so every Register carries the version its
     * sender was built with, even when nothing assigns the field.
     */
    public static class Register {
        public int protocol = 56;
        public String nick;
        public String email;
        public String password;
        public String lang;
        public int platform;
        public String country;
        public String device;
        public String signature;
    }

    public static class CrashReport {
        public String text;
    }

    public static class Rename {
        public String nick;
    }

    public static class RenameResult {
        public boolean ok;
        public String reason;
        public String nick;
    }

    public static class GetClan {
    }

    public static class ClanMember {
        public int id;
        public String nick;
        public int xp;
        public boolean online;
        public boolean leader;
        public boolean vip;
        public boolean vice;
        public int vipLevel;
    }

    public static class ClanEntry {
        public int id;
        public String name;
        public String tag;
        public String leader;
        public int members;
    }

    public static class ClanInfo {
        public int id;
        public int leaderId;
        public String name;
        public String tag;
        public ClanMember[] members;
        public ClanMember[] requests;
        public ClanEntry[] invites;
        public int[] requested;
        public int maxMembers;
        public int createLevel;
        public int joinLevel;
        public int createCoins;
        public int createCash;
        public int chestPoints;
        public int chestSecondsLeft;
        public int chestPerMatch;
        public int chestPerKill;
        public int chestPerWin;
        public int[] chestLevelPoints;
        public int[] chestLevelStars;
        public String[] chestLevelFrames;
        public boolean[] chestOpened;
        public int warMmr;
        public int warWins;
        public int warLosses;
        public ClanWarEntry[] wars;
        public int xpBoostSeconds;
        public float xpBoostBonus;
        public String xpBoostBy;
    }

    public static class SearchClans {
        public String query;
    }

    public static class ClanList {
        public ClanEntry[] clans;
    }

    public static class CreateClan {
        public String name;
        public String tag;
        public boolean cash;
    }

    public static class ClanAction {
        public int action;
        public int clanId;
        public int accountId;
        public String nick;
        public int level;
    }

    public static class ClanResult {
        public boolean ok;
        public String reason;
        public Gift prize;
        public Gift[] reel;
    }

    public static class ClanWarAction {
        public int action;
        public int partyId;
        public int target;
    }

    public static class ClanWarMember {
        public int id;
        public String nick;
        public int xp;
        public int vipLevel;
        public boolean vip;
        public boolean ready;
        public boolean leader;
    }

    public static class ClanWarParty {
        public int id;
        public int members;
        public String leader;
        public boolean searching;
        public boolean playing;
    }

    public static class ClanWarState {
        public boolean enabled;
        public int minSize;
        public int maxSize;
        public ClanWarParty[] parties;
        public int myParty;
        public ClanWarMember[] members;
        public boolean searching;
        public boolean playing;
        public int searchSeconds;
        public int searchingClans;
        public String reason;
    }

    public static class ClanWarInvite {
        public int partyId;
        public String from;
    }

    public static class ClanWarFound {
        public String host;
        public String password;
        public int port;
        public int roomId;
        public int mode;
        public int team;
        public String map;
        public String myTag;
        public String myName;
        public String enemyTag;
        public String enemyName;
    }

    public static class ClanWarResult {
        public int result;
        public int score;
        public int enemyScore;
        public int mmrBefore;
        public int mmrAfter;
        public boolean rated;
        public boolean cancelled;
        public boolean forfeit;
        public String enemyTag;
        public String enemyName;
        public String reason;
    }

    public static class ClanWarEntry {
        public long date;
        public String enemyTag;
        public String enemyName;
        public String map;
        public int mode;
        public int score;
        public int enemyScore;
        public int result;
        public int mmrChange;
        public boolean forfeit;
        public boolean rated;
    }

    public static class MarketQuery {
    }

    public static class MarketData {
        public boolean enabled;
        public String reason;
        public int currency;
        public int feePercent;
        public int minPrice;
        public int maxPrice;
        public int maxListings;
        public int minLevel;
        public MarketListing[] offers;
        public int[] kinds;
        public int[] lastPrice;
        public String[] items;
        public MarketListing[] mine;
        public MarketDeal[] history;
    }

    public static class MarketListing {
        public int id;
        public int kind;
        public int price;
        public String item;
        public String seller;
        public boolean mine;
        public int age;
    }

    public static class MarketDeal {
        public int kind;
        public int price;
        public int received;
        public String item;
        public boolean sold;
        public int age;
    }

    public static class MarketSell {
        public String code;
        public int price;
    }

    public static class MarketBuy {
        public int id;
        public int maxPrice;
    }

    public static class MarketCancel {
        public int id;
    }

    public static class MarketResult {
        public boolean ok;
        public String reason;
        public int action;
        public int kind;
        public int price;
        public String item;
    }

    public static class MarketSold {
        public int count;
        public int kind;
        public int price;
        public int received;
        public int currency;
        public String item;
    }

    public static class MatchBoxes {
        public String[] nicks;
        public int[] boxes;
    }

    public static class PasswordResetRequest {
        public String who;
        public String lang;
    }

    public static class PasswordResetConfirm {
        public String who;
        public String code;
        public String password;
        public String lang;
    }

    public static class PasswordResetResult {
        public int status;
        public boolean done;
        public String nick;
        public int waitSeconds;
        public int triesLeft;
    }

    public static class EmailVerifyRequest {
        public boolean resend;
        public String lang;
    }

    public static class EmailVerifyConfirm {
        public String code;
    }

    public static class ChangeEmail {
        public String password;
        public String email;
        public String lang;
    }

    public static class EmailResult {
        public int status;
        public String email;
        public int coins;
        public int waitSeconds;
        public int triesLeft;
    }

    /**
     * The reason field starts at 0, which matches none of END_ELSEWHERE, END_KICKED or
     * END_OUTDATED, since those begin at 1.
     */
    public static class SessionEnded {
        public int reason;
    }

    /**
     * Carries either a password or a token, and starts its protocol field at 56 just like Register
     * does.
     */
    public static class Login {
        public int protocol = 56;
        public String nick;
        public String password;
        public String token;
        public int platform;
        public String country;
        public String device;
        public String signature;
    }

    /**
     * Bundles the Profile, LevelTable and ShopTable into one reply, so a successful login delivers
     * all three together.
     */
    public static class AuthResult {
        public boolean ok;
        public String reason;
        public String token;
        public Profile profile;
        public LevelTable levels;
        public ShopTable shop;
    }

    /**
     * Shop catalogue held as parallel arrays: each group, such as weapons with weaponDays,
     * weaponCoins and weaponCash, is read by a shared index. Its float[] and boolean[] fields are
     * why those array types appear in register.
     */
    public static class ShopTable {
        public String[] weapons;
        public int[] weaponDays;
        public int[] weaponCoins;
        public int[] weaponCash;
        public String[] skinNames;
        public String[] skinBases;
        public int[] characters;
        public int[] characterDays;
        public int[] characterCoins;
        public int[] characterCash;
        public int[] bag2Days;
        public int[] bag2Coins;
        public int[] bag2Cash;
        public String[] gear;
        public int[] gearDays;
        public int[] gearCoins;
        public int[] gearCash;
        public int[] vipDays;
        public int[] vipCoins;
        public int[] vipCash;
        public int[] vipLevels;
        public float[] vipLevelExp;
        public float[] vipLevelCoin;
        public int[] vipLevelSpins;
        public String[] vipWeaponNames;
        public int[] vipWeaponLevels;
        public float vipExpBonus;
        public float vipCoinBonus;
        public int[] kitCounts;
        public int[] kitCoins;
        public int[] kitCash;
        public int kitHeal;
        public int[] renameCounts;
        public int[] renameCoins;
        public int[] renameCash;
        public int[] clanXpHours;
        public int[] clanXpCash;
        public float clanXpBonus;
        public String[] gearKits;
        public String[] gearKitItems;
        public int[] gearKitDays;
        public int[] gearKitCoins;
        public int[] gearKitCash;
        public int[] gearKitDiscount;
        public int matchCoinBonus;
        public int[] boxIds;
        public String[] boxNames;
        public String[] boxSprites;
        public String[] boxFrames;
        public String[] boxColors;
        public int[] boxPrizeBox;
        public Gift[] boxPrizes;
        public float[] boxPrizeChance;
        public boolean[] boxTradable;
        public String[] upgradeWeapons;
        public int[] upgradeTo;
        public int[] upgradeCoins;
        public int[] upgradePlayerLevel;
        public int[] statCharacters;
        public float[] statHealth;
        public float[] statMoveSpeed;
        public float[] statCrouchSpeed;
        public float[] statBonusExp;
        public float[] statBonusCoin;
        public String[] statGear;
        public String[] statGearParams;
        public int[] statGearCounts;
        public float[] statGearValues;
    }

    public static class UseHealthKit {
    }

    public static class UseHealthKitResult {
        public boolean ok;
        public int left;
    }

    public static class SaveLoadout {
        public String[] bag1Items;
        public String[] bag2Items;
        public int activeBag;
        public int character;
        public String[] gear;
    }

    public static class LevelTable {
        public int[] xp;
        public int[] coins;
        public int[] cash;
    }

    public static class JoinRoom {
        public int roomId;
        public int playerId;
        public long token;
    }

    /**
     * Describes one player in a room. It carries the same roomId, playerId and token trio as
     * JoinRoom and MemberKit, and its platform field starts at -1.
     */
    public static class RoomMember {
        public int roomId;
        public int playerId;
        public long token;
        public String nick;
        public boolean vip;
        public int vipLevel;
        public int level;
        public String[] weapons;
        public int[] weaponLevels;
        public String[] gear;
        public String clan;
        public String badge;
        public int[] characters;
        public int character;
        public int platform = -1;
    }

    public static class MemberKit {
        public int roomId;
        public int playerId;
        public long token;
        public int heal;
    }

    /**
     * Reports a finished match for a room, with one MatchEntry per participant.
     */
    public static class MatchResult {
        public int roomId;
        public boolean progress;
        public int duration;
        public MatchEntry[] entries;
    }

    public static class TrainingStart {
    }

    public static class TrainingResult {
        public int duration;
        public int kills;
        public int deaths;
        public int headshots;
        public int result;
        public int xp;
        public int coins;
        public int bots;
        public int botLevel;
        public int stars;
        public boolean quit;
    }

    /**
     * Both arrays hold eight entries in matching order, from rifle through grenade, so position i
     * names the same weapon class in each. Reordering one without the other breaks that alignment.
     */
    public static final String[] WEAPON_KILL_CATEGORIES = {"Assault Riffle", "SMG", "Shotgun", "Sniper", "MG", "Pistol",
            "Melee", "Grenade"};
    public static final String[] QUEST_WEAPON_TYPES = {"KillEnemyByRiffle", "KillEnemyBySMG", "KillEnemyByShotgun",
            "KillEnemyBySniper", "KillEnemyByMG", "KillEnemyByHandgun", "KillEnemyByMelee", "KillEnemyByGrenade"};
    public static final int DOMINATING_STREAK = 5;

    /**
     * Per-participant match report. It holds separate totals for all kills and for kills of
     * players only, and the bot and left flags mirror those in ScoreLine.
     */
    public static class MatchEntry {
        public String nick;
        public boolean bot;
        public boolean left;
        public boolean mvp;
        public int kills;
        public int playerKills;
        public int deaths;
        public int headshots;
        public int[] weaponKills;
        public int playerHeadshots;
        public int dominating;
        public int result;
        public int xp;
        public int coins;
        public int bombActions;
        public String back;
        public int stars;
        public int character;
        public int rating;
        public String notes;
        public String counters;
        public String timeline;
    }

    public static class ProfileUpdate {
        public Profile profile;
    }

    /**
     * The kind field holds a purchase kind code. Either name or characterId identifies the item,
     * and days gives the length of the purchase.
     */
    public static class Buy {
        public int kind;
        public String name;
        public int characterId;
        public boolean cash;          // true = paga em cash, false = em coins
        public int days;
    }

    public static class BuyResult {
        public boolean ok;
        public String reason;
    }

    /**
     * Room creation request. The defaults are open to every platform, auto-aim on, a bot level of
     * -1 and an empty password, so a sender that sets only the name, map and mode still sends
     * defined values.
     */
    public static class CreateRoom {
        public String roomName;
        public String map;
        public int mode;
        public int maxPlayers;
        public int port;
        public int clients = ROOM_ALL_CLIENTS;
        public int scoreLimit;
        public boolean autoAim = true;
        public boolean training;
        public int bots;
        public int botLevel = -1;
        public String password = "";
    }

    /**
     * The host and password start as empty strings, so a reply that leaves them unset arrives with
     * "" rather than null.
     */
    public static class RoomResult {
        public boolean ok;
        public String reason;
        public int roomId;
        public boolean dedicated;
        public String host = "";
        public int port;
        public String password = "";
    }

    public static class RoomUpdate {
        public int roomId;
        public int players;
        public int maxPlayers;
        public int state;
        public String map;
        public int mode;
    }

    public static class CloseRoom {
        public int roomId;
    }

    public static class ListRooms {
    }

    /**
     * The clients field starts at -1 here as a literal, the same value as ROOM_ALL_CLIENTS, so an
     * entry that was never set reads as open to all platforms in roomAllows.
     */
    public static class RoomEntry {
        public int id;
        public int mode;
        public int players;
        public int maxPlayers;
        public int state;
        public int port;
        public int clients = -1;
        public String name;
        public String owner;
        public String map;
        public String host;
        public int udpPort;
        public String country;
        public boolean dedicated;
        public boolean locked;
    }

    public static class RoomList {
        public RoomEntry[] rooms;
    }

    public static class GetOnline {
    }

    /**
     * Reply to GetOnline, holding a single count of players.
     */
    public static class OnlineCount {
        public int players;
    }
}
