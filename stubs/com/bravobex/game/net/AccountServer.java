/*
 * Stand-in for the game's account server, which is not part of this project. A plain program that
 * speaks the client's protocol (AccountNetwork over SealedLink, kryonet TCP on 127.0.0.1:27970)
 * and keeps every account in memory for as long as it runs. Prices, redeem codes, starting coins
 * and the other tables come from account-server.properties beside this class. Cash comes from
 * real money outside the game, so the stand-in credits none and every cash price is refused.
 * Rooms are match server stand-ins (GameServer) started in their own process by
 * AccountServerRooms. Mails it would send (codes) and crash reports are printed on the console.
 *
 * Start: java -cp <classpath> com.bravobex.game.net.AccountServer [port]
 */
package com.bravobex.game.net;

import com.bravobex.game.net.AccountNetwork.*;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;

/** Servidor de conta substituto: estado em memoria, respostas calculadas do pedido e do estado. */
public final class AccountServer {

    /** Maior corpo que cabe no buffer de 16 KiB do cliente: 16384 - 1 byte de modo - 16 de tag. */
    static final int MAX_BODY = 16384 - 1 - 16;
    static final long DAY = 86400000L;

    final Properties data;
    final Server server;
    final SealedLink.Serialization sealed;
    final SecureRandom random = new SecureRandom();
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Clan> clans = new LinkedHashMap<>();
    final Map<Long, List<String[]>> chats = new HashMap<>();
    final List<Listing> market = new ArrayList<>();
    final Map<Integer, MatchScore> scores = new HashMap<>();
    final Map<Integer, Party> parties = new LinkedHashMap<>();
    final AccountServerRooms rooms;
    final ShopTable shop;
    final LevelTable levels;
    int nextId = 1;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : AccountNetwork.DEFAULT_PORT;
        new AccountServer(loadData(), port);
        System.out.println("Account server stand-in listening on 127.0.0.1:" + port);
    }

    /** Dados do arquivo -Daccount.data, ou do recurso ao lado desta classe. */
    static Properties loadData() throws Exception {
        Properties p = new Properties();
        String file = System.getProperty("account.data");
        try (InputStream in = file != null ? new FileInputStream(file)
                : AccountServer.class.getResourceAsStream("account-server.properties")) {
            if (in == null) throw new IllegalStateException("account-server.properties not found");
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return p;
    }

    public AccountServer(Properties data, int port) throws Exception {
        this.data = data;
        shop = buildShop();
        levels = buildLevels();
        rooms = new AccountServerRooms(this);
        sealed = SealedLink.Serialization.server(SealedLink.newKeyPair());
        server = new Server(1 << 18, 16384, sealed);
        AccountNetwork.register(server);
        server.addListener(new Listener() {
            @Override
            public void connected(Connection c) {
                c.setTimeout(30000);
                c.sendTCP(sealed.hello());
            }

            @Override
            public void received(Connection c, Object o) {
                if (o instanceof FrameworkMessage) return;
                if (o instanceof SealedLink.Start) {
                    if (!sealed.accept(c, (SealedLink.Start) o)) c.close();
                    return;
                }
                try {
                    synchronized (AccountServer.this) {
                        handle(c, o);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void disconnected(Connection c) {
                sealed.forget(c);
                synchronized (AccountServer.this) {
                    Account a = byConn(c);
                    if (a != null) {
                        a.conn = null;
                        leaveParty(a);
                        pushFriendLists(a);
                    }
                }
            }
        });
        server.start();
        server.bind(new InetSocketAddress(AccountNetwork.DEFAULT_HOST, port), null);
        if (!fits(authResult(new Account()))) System.out.println("WARNING: shop table too large for one message");
    }

    public void stop() {
        rooms.stopAll();
        server.stop();
    }

    // ===================================================================== transporte

    /** Manda se couber no buffer de objeto do cliente; senao avisa no console. */
    void send(Connection c, Object o) {
        if (c == null || !c.isConnected()) return;
        if (!fits(o)) {
            System.out.println("Reply too large for the client, not sent: " + o.getClass().getSimpleName());
            return;
        }
        c.sendTCP(o);
    }

    void send(Account a, Object o) {
        if (a != null) send(a.conn, o);
    }

    boolean fits(Object o) {
        synchronized (sealed) {
            try {
                Output out = new Output(MAX_BODY);
                server.getKryo().writeClassAndObject(out, o);
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
    }

    Account byConn(Connection c) {
        for (Account a : accounts.values()) if (a.conn == c) return a;
        return null;
    }

    Account byNick(String nick) {
        if (nick == null) return null;
        for (Account a : accounts.values()) if (a.nick.equalsIgnoreCase(nick.trim())) return a;
        return null;
    }

    /** Conta cujo nick ou e-mail e o texto dado (a ultima, se mais de uma). */
    Account byNickOrEmail(String who) {
        Account a = null;
        for (Account x : accounts.values())
            if (who != null && (x.nick.equalsIgnoreCase(who.trim()) || x.email.equalsIgnoreCase(who.trim()))) a = x;
        return a;
    }

    int onlineCount() {
        int n = 0;
        for (Account a : accounts.values()) if (a.conn != null) n++;
        return n;
    }

    static String pick(Account a, String pt, String en) {
        return a != null && a.lang != null && a.lang.toLowerCase(Locale.ROOT).startsWith("en") ? en : pt;
    }

    // ===================================================================== despacho

    void handle(Connection c, Object o) {
        if (o instanceof Register r) { register(c, r); return; }
        if (o instanceof Login l) { login(c, l); return; }
        if (o instanceof CheckNick n) { checkNick(c, n); return; }
        if (o instanceof PasswordResetRequest r) { resetRequest(c, r); return; }
        if (o instanceof PasswordResetConfirm r) { resetConfirm(c, r); return; }
        if (o instanceof GetOnline) { OnlineCount oc = new OnlineCount(); oc.players = onlineCount(); send(c, oc); return; }
        if (o instanceof CrashReport r) { System.out.println("=== crash report from " + c.getRemoteAddressTCP() + " ===\n" + r.text); return; }
        Account a = byConn(c);
        if (a == null) return; // o resto pede login
        if (o instanceof SaveLoadout s) saveLoadout(a, s);
        else if (o instanceof Buy b) buy(a, b);
        else if (o instanceof UpgradeWeapon u) upgrade(a, u);
        else if (o instanceof SetWeaponSkin s) setSkin(a, s);
        else if (o instanceof UseHealthKit) useHealthKit(a);
        else if (o instanceof Rename r) rename(a, r);
        else if (o instanceof RedeemCode r) redeem(a, r);
        else if (o instanceof MarketQuery) send(a, marketData(a));
        else if (o instanceof MarketSell s) marketSell(a, s);
        else if (o instanceof MarketBuy b) marketBuy(a, b);
        else if (o instanceof MarketCancel m) marketCancel(a, m);
        else if (o instanceof GetWheel) send(a, wheel(a));
        else if (o instanceof Spin s) spin(a, s);
        else if (o instanceof GetQuests) send(a, quests(a));
        else if (o instanceof ClaimQuest q) claimQuest(a, q);
        else if (o instanceof GetPass) send(a, pass(a));
        else if (o instanceof ClaimPass p) claimPass(a, p);
        else if (o instanceof CompletePass p) completePass(a, p);
        else if (o instanceof GetRanking r) send(a, ranking(a, r));
        else if (o instanceof GetMatchHistory) history(a);
        else if (o instanceof GetMatchScore s) matchScore(a, s);
        else if (o instanceof GetProfile p) send(a, playerProfile(p));
        else if (o instanceof ReportPlayer r) System.out.println("Report by " + a.nick + " against " + r.nick + " (#" + r.id + ")");
        else if (o instanceof GetFriends) send(a, friendList(a));
        else if (o instanceof AddFriend f) addFriend(a, f);
        else if (o instanceof AnswerFriend f) answerFriend(a, f);
        else if (o instanceof RemoveFriend f) removeFriend(a, f);
        else if (o instanceof GetFriendChat g) friendChat(a, g.friendId);
        else if (o instanceof SendFriendMessage m) friendMessage(a, m);
        else if (o instanceof EmailVerifyRequest r) emailRequest(a, r);
        else if (o instanceof EmailVerifyConfirm r) emailConfirm(a, r);
        else if (o instanceof ChangeEmail r) changeEmail(a, r);
        else if (o instanceof GetWallpaper g) rooms.sendWallpaper(a.conn, g.name);
        else if (o instanceof GetClan) send(a, clanInfo(a));
        else if (o instanceof SearchClans s) searchClans(a, s);
        else if (o instanceof CreateClan cc) createClan(a, cc);
        else if (o instanceof ClanAction ca) clanAction(a, ca);
        else if (o instanceof ClanWarAction w) war(a, w);
        else if (o instanceof ListRooms) rooms.list(a);
        else if (o instanceof CreateRoom cr) rooms.create(a, cr);
        else if (o instanceof JoinRoom j) rooms.join(a, j);
        else if (o instanceof InviteFriend f) rooms.invite(a, f);
    }

    // ===================================================================== contas

    Account newAccount(String nick, String email, String password) {
        Account a = new Account();
        a.id = nextId++;
        a.nick = nick;
        a.email = email == null ? "" : email.trim();
        a.password = password;
        a.token = hex(16);
        a.coins = num("startCoins", 0);
        a.createdAt = System.currentTimeMillis();
        accounts.put(a.id, a);
        return a;
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    String outdated(int protocol) {
        return protocol == AccountNetwork.PROTOCOL_VERSION ? null
                : "Versao do jogo diferente: atualize o jogo (servidor " + AccountNetwork.PROTOCOL_VERSION + ", jogo " + protocol + ")";
    }

    void register(Connection c, Register r) {
        AuthResult res = new AuthResult();
        res.reason = outdated(r.protocol);
        if (res.reason == null && !AccountNetwork.validNick(r.nick)) res.reason = "Apelido: 3 a 16 letras, numeros, _ ou -";
        else if (res.reason == null && !AccountNetwork.validPassword(r.password)) res.reason = "Senha: 4 a 32 caracteres";
        else if (res.reason == null && r.email != null && !r.email.trim().isEmpty() && !AccountNetwork.validEmail(r.email.trim())) res.reason = "E-mail invalido";
        else if (res.reason == null && byNick(r.nick) != null) res.reason = "Apelido ja em uso";
        if (res.reason != null) { send(c, res); return; }
        Account a = newAccount(r.nick, r.email, r.password);
        a.lang = r.lang;
        System.out.println("Registered " + a.nick + " (#" + a.id + ")");
        enter(c, a, r.platform, r.country);
    }

    void login(Connection c, Login l) {
        AuthResult res = new AuthResult();
        res.reason = outdated(l.protocol);
        Account a = null;
        if (res.reason == null) {
            if (l.token != null && !l.token.isEmpty()) {
                for (Account x : accounts.values()) if (x.token.equals(l.token)) a = x;
                if (a == null) res.reason = "Sessao expirada, entre de novo";
            } else {
                a = byNick(l.nick);
                if (a == null || !a.password.equals(l.password)) { a = null; res.reason = "Apelido ou senha errados"; }
            }
        }
        if (a == null) { send(c, res); return; }
        enter(c, a, l.platform, l.country);
    }

    /** Liga a conexao a conta e manda AuthResult, amigos, papel de parede e avisos de online. */
    void enter(Connection c, Account a, int platform, String country) {
        if (a.conn != null && a.conn != c) {
            SessionEnded end = new SessionEnded();
            end.reason = AccountNetwork.END_ELSEWHERE;
            send(a.conn, end);
        }
        Account other = byConn(c);
        if (other != null && other != a) other.conn = null;
        a.conn = c;
        a.platform = platform;
        a.country = AccountNetwork.country(country);
        send(c, authResult(a));
        send(c, friendList(a));
        rooms.pushWallpaper(c);
        for (int id : a.friends.keySet()) {
            Account f = accounts.get(id);
            if (f != null && f.conn != null && a.friends.get(id) == AccountNetwork.FRIEND_OK)
                notice(f, AccountNetwork.NOTICE_ONLINE, a.nick, null);
        }
        pushFriendLists(a);
    }

    AuthResult authResult(Account a) {
        AuthResult res = new AuthResult();
        res.ok = true;
        res.token = a.token;
        res.profile = profile(a);
        res.levels = levels;
        res.shop = shop;
        return res;
    }

    void checkNick(Connection c, CheckNick n) {
        NickStatus s = new NickStatus();
        s.nick = n.nick;
        s.available = AccountNetwork.validNick(n.nick) && byNick(n.nick) == null;
        s.reason = !AccountNetwork.validNick(n.nick) ? "Apelido: 3 a 16 letras, numeros, _ ou -" : s.available ? null : "Apelido ja em uso";
        send(c, s);
    }

    void saveLoadout(Account a, SaveLoadout s) {
        a.bag1 = s.bag1Items;
        a.bag2Items = s.bag2Items;
        a.activeBag = s.activeBag;
        if (s.character > 0) a.character = s.character;
        a.gearOn = s.gear;
    }

    void update(Account a) {
        ProfileUpdate u = new ProfileUpdate();
        u.profile = profile(a);
        send(a, u);
    }

    int level(int xp) {
        int lv = 1;
        for (int i = 1; i < levels.xp.length; i++) if (xp >= levels.xp[i]) lv = i + 1;
        return lv;
    }

    /** Soma XP e da as moedas de cada nivel alcancado. */
    void addXp(Account a, int xp) {
        int before = level(a.xp);
        a.xp = Math.max(0, a.xp + xp);
        for (int lv = before + 1; lv <= level(a.xp); lv++) a.coins += levels.coins[lv - 1];
    }

    static int secondsLeft(long until, long now) {
        return until == 0 ? 0 : (int) Math.max(1, Math.min(Integer.MAX_VALUE, (until - now) / 1000));
    }

    /** Tira o que venceu, guardando o nome na lista de vencidos. */
    void expire(Account a) {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, Long>> it = a.items.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> e = it.next();
            if (e.getValue() != 0 && e.getValue() <= now) { a.expiredItems.add(e.getKey()); it.remove(); }
        }
        for (Iterator<Map.Entry<Integer, Long>> it = a.characters.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Long> e = it.next();
            if (e.getValue() != 0 && e.getValue() <= now) { a.expiredCharacters.add(e.getKey()); it.remove(); }
        }
        a.gear.values().removeIf(v -> v != 0 && v <= now);
        if (a.bag2 > 0 && a.bag2 <= now) a.bag2 = -1;
        for (int i = 0; i < 4; i++) if (a.vip[i] != 0 && a.vip[i] <= now) a.vip[i] = 0;
    }

    int vipLevel(Account a) {
        int lv = -1;
        for (int i = 0; i < 4; i++) if (a.vip[i] > System.currentTimeMillis()) lv = i;
        return lv;
    }

    Profile profile(Account a) {
        expire(a);
        long now = System.currentTimeMillis();
        Profile p = new Profile();
        p.id = a.id;
        p.nick = a.nick;
        p.email = a.email;
        p.emailVerified = a.emailVerified;
        p.emailOn = true;
        p.emailReward = a.emailVerified ? 0 : num("emailReward", 0);
        p.xp = a.xp;
        p.kills = a.kills;
        p.deaths = a.deaths;
        p.headshots = a.headshots;
        p.matches = a.matches;
        p.wins = a.wins;
        p.losses = a.losses;
        p.quits = a.quits;
        p.mvp = a.mvp;
        p.ranking = rankOf(a);
        p.vipLevel = vipLevel(a);
        p.vipLevelSeconds = new int[4];
        for (int i = 0; i < 4; i++) {
            p.vipLevelSeconds[i] = a.vip[i] > now ? secondsLeft(a.vip[i], now) : 0;
            p.vipSeconds = Math.max(p.vipSeconds, p.vipLevelSeconds[i]);
        }
        List<String> vipWeapons = new ArrayList<>();
        if (p.vipLevel >= 0) for (String w : list("vipWeapons")) vipWeapons.add(w);
        p.vipWeapons = vipWeapons.toArray(new String[0]);
        p.coins = a.coins;
        p.cash = a.cash;
        p.bag2 = a.bag2 >= 0;
        p.bag2Seconds = a.bag2 > 0 ? secondsLeft(a.bag2, now) : 0;
        p.healthKits = a.healthKits;
        p.renameCards = a.renameCards;
        p.stars = a.stars;
        p.clanXpCardHours = new int[a.xpCards.size()];
        p.clanXpCardCounts = new int[a.xpCards.size()];
        int k = 0;
        for (Map.Entry<Integer, Integer> e : a.xpCards.entrySet()) { p.clanXpCardHours[k] = e.getKey(); p.clanXpCardCounts[k++] = e.getValue(); }
        Clan clan = clans.get(a.clanId);
        if (clan != null) {
            p.clanId = clan.id;
            p.clanName = clan.name;
            p.clanTag = clan.tag;
            p.clanLeader = clan.leaderId == a.id;
            p.clanVice = clan.vices.contains(a.id);
            p.clanXpSeconds = clan.xpBoostUntil > now ? secondsLeft(clan.xpBoostUntil, now) : 0;
            p.clanXpBonus = p.clanXpSeconds > 0 ? numF("clanXpBonus", 0) : 0;
        }
        for (Clan c : clans.values()) if (c.invites.contains(a.id)) p.clanInvites++;
        // as armas do VIP contam como itens enquanto ele dura (ou ate o fim do aluguel, se for depois)
        Map<String, Long> items = new LinkedHashMap<>(a.items);
        for (String w : vipWeapons) items.merge(w, now + p.vipSeconds * 1000L, (own, vip) -> own == 0 ? 0 : Math.max(own, vip));
        p.items = new String[items.size()];
        p.itemSeconds = new int[items.size()];
        k = 0;
        for (Map.Entry<String, Long> e : items.entrySet()) { p.items[k] = e.getKey(); p.itemSeconds[k++] = secondsLeft(e.getValue(), now); }
        p.characters = new int[a.characters.size()];
        p.characterSeconds = new int[a.characters.size()];
        k = 0;
        for (Map.Entry<Integer, Long> e : a.characters.entrySet()) { p.characters[k] = e.getKey(); p.characterSeconds[k++] = secondsLeft(e.getValue(), now); }
        p.expiredItems = a.expiredItems.toArray(new String[0]);
        p.expiredCharacters = a.expiredCharacters.stream().mapToInt(Integer::intValue).toArray();
        p.gear = new String[a.gear.size()];
        p.gearSeconds = new int[a.gear.size()];
        k = 0;
        for (Map.Entry<String, Long> e : a.gear.entrySet()) { p.gear[k] = e.getKey(); p.gearSeconds[k++] = secondsLeft(e.getValue(), now); }
        p.createdAt = a.createdAt;
        p.bag1Items = a.bag1;
        p.bag2Items = a.bag2Items;
        p.activeBag = a.activeBag;
        p.character = a.character;
        p.gifts = a.gifts.toArray(new Gift[0]);
        p.levelWeapons = a.weaponLevels.keySet().toArray(new String[0]);
        p.weaponLevels = a.weaponLevels.values().stream().mapToInt(Integer::intValue).toArray();
        p.skinWeapons = a.skins.keySet().toArray(new String[0]);
        p.skinChoices = a.skins.values().toArray(new String[0]);
        return p;
    }

    // ===================================================================== e-mail e senha

    String code() {
        return String.format("%06d", random.nextInt(1000000));
    }

    void resetRequest(Connection c, PasswordResetRequest r) {
        PasswordResetResult res = new PasswordResetResult();
        Account a = byNickOrEmail(r.who);
        long now = System.currentTimeMillis();
        if (a != null && now - a.resetAt < 60000) {
            res.status = AccountNetwork.MAIL_WAIT;
            res.waitSeconds = (int) ((60000 - (now - a.resetAt) + 999) / 1000);
            send(c, res);
            return;
        }
        res.status = AccountNetwork.MAIL_SENT; // mesma resposta com ou sem conta
        if (a != null && !a.email.isEmpty()) {
            a.resetCode = code();
            a.resetAt = now;
            a.resetTries = 5;
            System.out.println("MAIL to " + a.email + " (" + a.nick + "): password reset code " + a.resetCode);
        }
        send(c, res);
    }

    void resetConfirm(Connection c, PasswordResetConfirm r) {
        PasswordResetResult res = new PasswordResetResult();
        Account a = byNickOrEmail(r.who);
        if (a == null || a.resetCode == null) res.status = AccountNetwork.MAIL_EXPIRED;
        else if (System.currentTimeMillis() - a.resetAt > 30 * 60000L) { res.status = AccountNetwork.MAIL_EXPIRED; a.resetCode = null; }
        else if (!AccountNetwork.validPassword(r.password)) res.status = AccountNetwork.MAIL_PASSWORD_RULE;
        else if (!a.resetCode.equals(r.code)) {
            res.triesLeft = --a.resetTries;
            res.status = res.triesLeft <= 0 ? AccountNetwork.MAIL_TOO_MANY : AccountNetwork.MAIL_WRONG_CODE;
            if (res.triesLeft <= 0) a.resetCode = null;
        } else {
            a.password = r.password;
            a.resetCode = null;
            a.token = hex(16);
            res.status = AccountNetwork.MAIL_OK;
            res.done = true;
            res.nick = a.nick;
        }
        send(c, res);
    }

    void emailRequest(Account a, EmailVerifyRequest r) {
        EmailResult res = new EmailResult();
        long now = System.currentTimeMillis();
        if (a.emailVerified) res.status = AccountNetwork.MAIL_ALREADY;
        else if (!AccountNetwork.validEmail(a.email)) res.status = AccountNetwork.MAIL_BAD_EMAIL;
        else if (a.mailCode != null && now - a.mailAt < 60000) {
            res.status = AccountNetwork.MAIL_WAIT;
            res.waitSeconds = (int) ((60000 - (now - a.mailAt) + 999) / 1000);
        } else {
            mailCode(a);
            res.status = AccountNetwork.MAIL_SENT;
            res.email = AccountNetwork.maskEmail(a.email);
        }
        send(a, res);
    }

    void mailCode(Account a) {
        a.mailCode = code();
        a.mailAt = System.currentTimeMillis();
        a.mailTries = 5;
        System.out.println("MAIL to " + a.email + " (" + a.nick + "): e-mail confirmation code " + a.mailCode);
    }

    void emailConfirm(Account a, EmailVerifyConfirm r) {
        EmailResult res = new EmailResult();
        res.email = AccountNetwork.maskEmail(a.email);
        if (a.emailVerified) res.status = AccountNetwork.MAIL_ALREADY;
        else if (a.mailCode == null || System.currentTimeMillis() - a.mailAt > 30 * 60000L) res.status = AccountNetwork.MAIL_EXPIRED;
        else if (!a.mailCode.equals(r.code)) {
            res.triesLeft = --a.mailTries;
            res.status = res.triesLeft <= 0 ? AccountNetwork.MAIL_TOO_MANY : AccountNetwork.MAIL_WRONG_CODE;
            if (res.triesLeft <= 0) a.mailCode = null;
        } else {
            a.emailVerified = true;
            a.mailCode = null;
            if (!a.emailRewarded) {
                a.emailRewarded = true;
                res.coins = num("emailReward", 0);
                a.coins += res.coins;
            }
            res.status = AccountNetwork.MAIL_OK;
        }
        if (res.status == AccountNetwork.MAIL_OK) update(a);
        send(a, res);
    }

    void changeEmail(Account a, ChangeEmail r) {
        EmailResult res = new EmailResult();
        String email = r.email == null ? "" : r.email.trim().toLowerCase(Locale.ROOT);
        boolean inUse = false;
        for (Account x : accounts.values()) if (x != a && x.email.equalsIgnoreCase(email)) inUse = true;
        if (!a.password.equals(r.password)) res.status = AccountNetwork.MAIL_WRONG_PASSWORD;
        else if (!AccountNetwork.validEmail(email)) res.status = AccountNetwork.MAIL_BAD_EMAIL;
        else if (email.equalsIgnoreCase(a.email)) res.status = AccountNetwork.MAIL_SAME_EMAIL;
        else if (inUse) res.status = AccountNetwork.MAIL_EMAIL_IN_USE;
        else {
            a.email = email;
            a.emailVerified = false;
            mailCode(a);
            res.status = AccountNetwork.MAIL_SENT;
            res.email = AccountNetwork.maskEmail(email);
        }
        send(a, res);
        if (res.status == AccountNetwork.MAIL_SENT) update(a);
    }

    // ===================================================================== loja

    /** Linhas "dias:coins:cash" de uma chave. */
    List<int[]> rows(String value) {
        List<int[]> out = new ArrayList<>();
        if (value == null) return out;
        for (String row : value.split(",")) {
            String[] f = row.trim().split(":");
            if (f.length < 3) continue;
            out.add(new int[]{Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim())});
        }
        return out;
    }

    int num(String key, int def) {
        String v = data.getProperty(key);
        return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
    }

    float numF(String key, float def) {
        String v = data.getProperty(key);
        return v == null || v.trim().isEmpty() ? def : Float.parseFloat(v.trim());
    }

    List<String> list(String key) {
        List<String> out = new ArrayList<>();
        String v = data.getProperty(key);
        if (v != null) for (String s : v.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    /** Chaves com o prefixo, em ordem, sem o prefixo. */
    List<String> keys(String prefix) {
        List<String> out = new ArrayList<>();
        for (String k : new TreeSet<>(data.stringPropertyNames())) if (k.startsWith(prefix)) out.add(k.substring(prefix.length()));
        return out;
    }

    static int[] ints(List<Integer> l) {
        return l.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Presente de "tipo:valor[:dias]". */
    Gift gift(String spec) {
        String[] f = spec.trim().split(":");
        Gift g = new Gift();
        String kind = f[0].trim().toLowerCase(Locale.ROOT);
        String value = f.length > 1 ? f[1].trim() : "1";
        g.days = f.length > 2 ? Integer.parseInt(f[2].trim()) : 0;
        switch (kind) {
            case "coin": g.kind = AccountNetwork.GIFT_COIN; g.amount = Integer.parseInt(value); break;
            case "weapon": g.kind = AccountNetwork.GIFT_WEAPON; g.item = value; g.amount = 1; break;
            case "character": g.kind = AccountNetwork.GIFT_CHARACTER; g.item = value; g.amount = Integer.parseInt(value); break;
            case "bag2": g.kind = AccountNetwork.GIFT_BAG2; g.days = Integer.parseInt(value); g.amount = 1; break;
            case "vip": g.kind = AccountNetwork.GIFT_VIP; g.amount = Integer.parseInt(value); break;
            case "gear": g.kind = AccountNetwork.GIFT_GEAR; g.item = value; g.amount = 1; break;
            case "kit": g.kind = AccountNetwork.GIFT_HEALTH_KIT; g.amount = Integer.parseInt(value); break;
            case "box": g.kind = AccountNetwork.GIFT_BOX; g.amount = Integer.parseInt(value); break;
            default: throw new IllegalArgumentException("unknown gift kind: " + spec);
        }
        g.rarity = AccountNetwork.RARITY_COMMON;
        return g;
    }

    List<Gift> gifts(String key) {
        List<Gift> out = new ArrayList<>();
        String v = data.getProperty(key);
        if (v != null) for (String s : v.split(",")) if (!s.trim().isEmpty()) out.add(gift(s));
        return out;
    }

    ShopTable buildShop() {
        ShopTable t = new ShopTable();
        List<String> names = new ArrayList<>();
        List<Integer> d = new ArrayList<>(), co = new ArrayList<>(), ca = new ArrayList<>();
        for (String w : keys("weapon.")) for (int[] r : rows(data.getProperty("weapon." + w))) { names.add(w); d.add(r[0]); co.add(r[1]); ca.add(r[2]); }
        t.weapons = names.toArray(new String[0]); t.weaponDays = ints(d); t.weaponCoins = ints(co); t.weaponCash = ints(ca);
        t.skinNames = keys("skin.").toArray(new String[0]);
        t.skinBases = new String[t.skinNames.length];
        for (int i = 0; i < t.skinNames.length; i++) t.skinBases[i] = data.getProperty("skin." + t.skinNames[i]).trim();
        List<Integer> ids = new ArrayList<>(); d = new ArrayList<>(); co = new ArrayList<>(); ca = new ArrayList<>();
        for (String c : keys("character.")) for (int[] r : rows(data.getProperty("character." + c))) { ids.add(Integer.parseInt(c)); d.add(r[0]); co.add(r[1]); ca.add(r[2]); }
        t.characters = ints(ids); t.characterDays = ints(d); t.characterCoins = ints(co); t.characterCash = ints(ca);
        d = new ArrayList<>(); co = new ArrayList<>(); ca = new ArrayList<>();
        for (int[] r : rows(data.getProperty("bag2"))) { d.add(r[0]); co.add(r[1]); ca.add(r[2]); }
        t.bag2Days = ints(d); t.bag2Coins = ints(co); t.bag2Cash = ints(ca);
        names = new ArrayList<>(); d = new ArrayList<>(); co = new ArrayList<>(); ca = new ArrayList<>();
        for (String g : keys("gear.")) for (int[] r : rows(data.getProperty("gear." + g))) { names.add(g); d.add(r[0]); co.add(r[1]); ca.add(r[2]); }
        t.gear = names.toArray(new String[0]); t.gearDays = ints(d); t.gearCoins = ints(co); t.gearCash = ints(ca);
        ids = new ArrayList<>(); d = new ArrayList<>(); co = new ArrayList<>(); ca = new ArrayList<>();
        for (String v : keys("vip.")) for (int[] r : rows(data.getProperty("vip." + v))) { ids.add(Integer.parseInt(v)); d.add(r[0]); co.add(r[1]); ca.add(r[2]); }
        t.vipLevels = ints(ids); t.vipDays = ints(d); t.vipCoins = ints(co); t.vipCash = ints(ca);
        t.vipExpBonus = numF("vipExpBonus", 0);
        t.vipCoinBonus = numF("vipCoinBonus", 0);
        List<Integer> spins = new ArrayList<>();
        for (String s : list("vipSpins")) spins.add(Integer.parseInt(s));
        t.vipLevelSpins = ints(spins);
        t.vipWeaponNames = list("vipWeapons").toArray(new String[0]);
        d = new ArrayList<>(); co = new ArrayList<>(); ca = new ArrayList<>();
        for (int[] r : rows(data.getProperty("healthKits"))) { d.add(r[0]); co.add(r[1]); ca.add(r[2]); }
        t.kitCounts = ints(d); t.kitCoins = ints(co); t.kitCash = ints(ca);
        t.kitHeal = num("kitHeal", 0);
        d = new ArrayList<>(); co = new ArrayList<>(); ca = new ArrayList<>();
        for (int[] r : rows(data.getProperty("renameCards"))) { d.add(r[0]); co.add(r[1]); ca.add(r[2]); }
        t.renameCounts = ints(d); t.renameCoins = ints(co); t.renameCash = ints(ca);
        d = new ArrayList<>(); ca = new ArrayList<>();
        for (int[] r : rows(data.getProperty("clanXpCards"))) { d.add(r[0]); ca.add(r[2]); }
        t.clanXpHours = ints(d); t.clanXpCash = ints(ca);
        t.clanXpBonus = numF("clanXpBonus", 0);
        names = new ArrayList<>(); List<String> items = new ArrayList<>(); List<Integer> disc = new ArrayList<>();
        d = new ArrayList<>(); co = new ArrayList<>(); ca = new ArrayList<>();
        for (String k : keys("kit.")) {
            String[] f = data.getProperty("kit." + k).split("\\|");
            for (int[] r : rows(f[1])) { names.add(k); items.add(f[0].trim()); d.add(r[0]); co.add(r[1]); ca.add(r[2]); disc.add(f.length > 2 ? Integer.parseInt(f[2].trim()) : 0); }
        }
        t.gearKits = names.toArray(new String[0]); t.gearKitItems = items.toArray(new String[0]);
        t.gearKitDays = ints(d); t.gearKitCoins = ints(co); t.gearKitCash = ints(ca); t.gearKitDiscount = ints(disc);
        List<Integer> boxIds = new ArrayList<>(), prizeBox = new ArrayList<>();
        List<String> bn = new ArrayList<>(), bs = new ArrayList<>(), bf = new ArrayList<>(), bc = new ArrayList<>();
        List<Boolean> trade = new ArrayList<>();
        List<Gift> prizes = new ArrayList<>();
        List<Float> chance = new ArrayList<>();
        for (String b : keys("box.")) {
            String[] f = data.getProperty("box." + b).split("\\|");
            boxIds.add(Integer.parseInt(b)); bn.add(f[0]); bs.add(f[1]); bf.add(f[2]); bc.add(f[3]); trade.add(Boolean.parseBoolean(f[4].trim()));
            for (String p : data.getProperty("boxPrize." + b, "").split(";")) {
                if (p.trim().isEmpty()) continue;
                String[] pc = p.split("@");
                prizeBox.add(Integer.parseInt(b));
                prizes.add(gift(pc[0]));
                chance.add(Float.parseFloat(pc[1].trim()));
            }
        }
        t.boxIds = ints(boxIds); t.boxNames = bn.toArray(new String[0]); t.boxSprites = bs.toArray(new String[0]);
        t.boxFrames = bf.toArray(new String[0]); t.boxColors = bc.toArray(new String[0]);
        t.boxTradable = new boolean[trade.size()];
        for (int i = 0; i < trade.size(); i++) t.boxTradable[i] = trade.get(i);
        t.boxPrizeBox = ints(prizeBox); t.boxPrizes = prizes.toArray(new Gift[0]);
        t.boxPrizeChance = new float[chance.size()];
        for (int i = 0; i < chance.size(); i++) t.boxPrizeChance[i] = chance.get(i);
        names = new ArrayList<>(); List<Integer> to = new ArrayList<>(), lv = new ArrayList<>();
        co = new ArrayList<>();
        for (String w : keys("upgrade.")) for (int[] r : rows(data.getProperty("upgrade." + w))) { names.add(w); to.add(r[0]); co.add(r[1]); lv.add(r[2]); }
        t.upgradeWeapons = names.toArray(new String[0]); t.upgradeTo = ints(to); t.upgradeCoins = ints(co); t.upgradePlayerLevel = ints(lv);
        return t;
    }

    LevelTable buildLevels() {
        LevelTable t = new LevelTable();
        int n = num("levels", 40);
        t.xp = new int[n];
        t.coins = new int[n];
        t.cash = new int[n];
        for (int i = 0; i < n; i++) {
            t.xp[i] = i * i * num("levelXp", 1000);
            t.coins[i] = i == 0 ? 0 : (i + 1) * num("levelCoins", 0);
        }
        return t;
    }

    /** Cobra o preco em coins ou cash; devolve o motivo da recusa ou null. */
    String charge(Account a, int coins, int cash, boolean useCash) {
        int price = useCash ? cash : coins;
        if (price <= 0) return pick(a, "Nao esta a venda nessa moeda", "Not sold for that currency");
        if (useCash) {
            if (a.cash < price) return pick(a, "Cash insuficiente", "Not enough cash");
            a.cash -= price;
        } else {
            if (a.coins < price) return pick(a, "Moedas insuficientes", "Not enough coins");
            a.coins -= price;
        }
        return null;
    }

    /** Linha de preco de um grupo paralelo para os dias pedidos, ou null. */
    static int[] row(int[] days, int[] coins, int[] cash, int want, String[] names, String name, int[] ids, int id) {
        for (int i = 0; days != null && i < days.length; i++) {
            if (names != null && !names[i].equalsIgnoreCase(name == null ? "" : name)) continue;
            if (ids != null && ids[i] != id) continue;
            if (days[i] == want) return new int[]{coins[i], cash[i]};
        }
        return null;
    }

    static long extend(Long until, int days) {
        long now = System.currentTimeMillis();
        if (days <= 0) return 0;
        long base = until == null || until == 0 || until < now ? now : until;
        return base + days * DAY;
    }

    /** Da a posse por mais dias (0 = para sempre); o que ja e para sempre fica. */
    static <K> void own(Map<K, Long> owned, K key, int days) {
        Long until = owned.get(key);
        if (until == null || until != 0) owned.put(key, extend(until, days));
    }

    /** Nome igual ao da tabela, sem diferenca de caixa. */
    static String canonical(String[] names, String name) {
        for (String n : names) if (n.equalsIgnoreCase(name)) return n;
        return null;
    }

    void buy(Account a, Buy b) {
        BuyResult res = new BuyResult();
        ShopTable t = shop;
        int[] price = null;
        String name = null;
        switch (b.kind) {
            case AccountNetwork.BUY_WEAPON:
                name = b.name == null ? null : canonical(t.weapons, b.name);
                price = row(t.weaponDays, t.weaponCoins, t.weaponCash, b.days, t.weapons, b.name, null, 0);
                if (name != null && a.items.containsKey(name) && a.items.get(name) == 0) res.reason = pick(a, "Voce ja tem esta arma", "You already own this weapon");
                break;
            case AccountNetwork.BUY_CHARACTER:
                price = row(t.characterDays, t.characterCoins, t.characterCash, b.days, null, null, t.characters, b.characterId);
                if (a.characters.containsKey(b.characterId) && a.characters.get(b.characterId) == 0) res.reason = pick(a, "Voce ja tem este personagem", "You already own this character");
                break;
            case AccountNetwork.BUY_BAG2:
                price = row(t.bag2Days, t.bag2Coins, t.bag2Cash, b.days, null, null, null, 0);
                if (a.bag2 == 0) res.reason = pick(a, "Voce ja tem a segunda mochila", "You already own the second bag");
                break;
            case AccountNetwork.BUY_VIP:
                int lv = b.name != null && b.name.matches("VIP[0-3]") ? b.name.charAt(3) - '0' : -1;
                price = row(t.vipDays, t.vipCoins, t.vipCash, b.days, null, null, t.vipLevels, lv);
                name = String.valueOf(lv);
                break;
            case AccountNetwork.BUY_GEAR:
                name = b.name == null ? null : canonical(t.gear, b.name);
                price = row(t.gearDays, t.gearCoins, t.gearCash, b.days, t.gear, b.name, null, 0);
                break;
            case AccountNetwork.BUY_HEALTH_KIT:
                price = row(t.kitCounts, t.kitCoins, t.kitCash, b.days, null, null, null, 0);
                break;
            case AccountNetwork.BUY_RENAME_CARD:
                price = row(t.renameCounts, t.renameCoins, t.renameCash, b.days, null, null, null, 0);
                break;
            case AccountNetwork.BUY_CLAN_XP_CARD:
                int[] r = row(t.clanXpHours, t.clanXpCash, t.clanXpCash, b.days, null, null, null, 0);
                price = r == null ? null : new int[]{0, r[1]};
                break;
            case AccountNetwork.BUY_GEAR_KIT:
                name = b.name == null ? null : canonical(t.gearKits, b.name);
                price = row(t.gearKitDays, t.gearKitCoins, t.gearKitCash, b.days, t.gearKits, b.name, null, 0);
                break;
            default:
        }
        if (res.reason == null && price == null) res.reason = pick(a, "Item fora da loja", "Item not in the shop");
        if (res.reason == null) res.reason = charge(a, price[0], price[1], b.cash);
        if (res.reason == null) {
            switch (b.kind) {
                case AccountNetwork.BUY_WEAPON: own(a.items, name, b.days); a.expiredItems.remove(name); break;
                case AccountNetwork.BUY_CHARACTER: own(a.characters, b.characterId, b.days); a.expiredCharacters.remove((Integer) b.characterId); break;
                case AccountNetwork.BUY_BAG2: a.bag2 = extend(a.bag2 <= 0 ? null : a.bag2, b.days); break;
                case AccountNetwork.BUY_VIP: int l = Integer.parseInt(name); a.vip[l] = extend(a.vip[l], b.days <= 0 ? 3650 : b.days); break;
                case AccountNetwork.BUY_GEAR: own(a.gear, name, b.days); break;
                case AccountNetwork.BUY_HEALTH_KIT: a.healthKits += b.days; break;
                case AccountNetwork.BUY_RENAME_CARD: a.renameCards += b.days; break;
                case AccountNetwork.BUY_CLAN_XP_CARD: a.xpCards.merge(b.days, 1, Integer::sum); break;
                case AccountNetwork.BUY_GEAR_KIT:
                    for (int i = 0; i < t.gearKits.length; i++)
                        if (t.gearKits[i].equals(name))
                            for (String g : t.gearKitItems[i].split(",")) own(a.gear, g, b.days);
                    break;
                default:
            }
            res.ok = true;
        }
        if (res.ok) update(a);
        send(a, res);
    }

    void upgrade(Account a, UpgradeWeapon u) {
        UpgradeResult res = new UpgradeResult();
        String name = u.name == null ? null : canonical(a.items.keySet().toArray(new String[0]), u.name);
        res.name = u.name;
        int current = name == null ? 0 : a.weaponLevels.getOrDefault(name.toUpperCase(Locale.ROOT), 0);
        int coins = -1, playerLevel = 0;
        for (int i = 0; i < shop.upgradeWeapons.length; i++)
            if (shop.upgradeWeapons[i].equalsIgnoreCase(u.name) && shop.upgradeTo[i] == current + 1) { coins = shop.upgradeCoins[i]; playerLevel = shop.upgradePlayerLevel[i]; }
        if (name == null) res.reason = pick(a, "Voce nao tem esta arma", "You do not own this weapon");
        else if (u.level != current) res.reason = pick(a, "Nivel da arma mudou, tente de novo", "The weapon level changed, try again");
        else if (coins < 0) res.reason = pick(a, "Arma no nivel maximo", "Weapon at the top level");
        else if (level(a.xp) < playerLevel) res.reason = pick(a, "Precisa do nivel " + playerLevel, "You need level " + playerLevel);
        else res.reason = charge(a, coins, 0, false);
        if (res.reason == null) {
            res.ok = true;
            res.level = current + 1;
            a.weaponLevels.put(name.toUpperCase(Locale.ROOT), res.level);
        }
        if (res.ok) update(a);
        send(a, res);
    }

    /** Gasta um kit na partida; o jogo cura quando ok e guarda quantos sobraram. */
    void useHealthKit(Account a) {
        UseHealthKitResult res = new UseHealthKitResult();
        res.ok = a.healthKits > 0;
        if (res.ok) a.healthKits--;
        res.left = a.healthKits;
        send(a, res);
    }

    void setSkin(Account a, SetWeaponSkin s) {
        if (s.weapon == null) return;
        if (s.skin == null || s.skin.isEmpty()) a.skins.remove(s.weapon.toUpperCase(Locale.ROOT));
        else if (canonical(a.items.keySet().toArray(new String[0]), s.skin) != null
                || vipLevel(a) >= 0 && canonical(list("vipWeapons").toArray(new String[0]), s.skin) != null) a.skins.put(s.weapon.toUpperCase(Locale.ROOT), s.skin);
        else return;
        update(a);
    }

    void rename(Account a, Rename r) {
        RenameResult res = new RenameResult();
        res.nick = r.nick;
        Account other = byNick(r.nick);
        if (!AccountNetwork.validNick(r.nick)) res.reason = pick(a, "Apelido: 3 a 16 letras, numeros, _ ou -", "Nickname: 3 to 16 letters, digits, _ or -");
        else if (other != null && other != a) res.reason = pick(a, "Apelido ja em uso", "Nickname already taken");
        else if (a.renameCards <= 0) res.reason = pick(a, "Voce precisa de um cartao de renomear", "You need a rename card");
        else {
            a.renameCards--;
            a.nick = r.nick;
            res.ok = true;
        }
        send(a, res);
        if (res.ok) { update(a); pushFriendLists(a); }
    }

    /** Entrega um presente; uma caixa vai para a lista de presentes da conta. */
    void grant(Account a, Gift g) {
        switch (g.kind) {
            case AccountNetwork.GIFT_COIN: a.coins += g.amount; break;
            case AccountNetwork.GIFT_WEAPON: own(a.items, g.item, g.days); break;
            case AccountNetwork.GIFT_CHARACTER: own(a.characters, g.amount, g.days); break;
            case AccountNetwork.GIFT_BAG2: if (a.bag2 != 0) a.bag2 = extend(a.bag2 <= 0 ? null : a.bag2, g.days); break;
            case AccountNetwork.GIFT_VIP: int l = Math.max(0, Math.min(3, g.amount)); a.vip[l] = extend(a.vip[l], g.days <= 0 ? 3650 : g.days); break;
            case AccountNetwork.GIFT_GEAR: own(a.gear, g.item, g.days); break;
            case AccountNetwork.GIFT_HEALTH_KIT: a.healthKits += g.amount; break;
            case AccountNetwork.GIFT_BOX: addBox(a, g.amount); break;
            default: // cash vem de dinheiro de verdade: nada a creditar
        }
    }

    /** Guarda a caixa nos presentes, ate BOX_MAX caixas. */
    boolean addBox(Account a, int boxId) {
        int boxes = 0;
        for (Gift g : a.gifts) if (g.kind == AccountNetwork.GIFT_BOX) boxes++;
        return boxes < AccountNetwork.BOX_MAX && a.gifts.add(boxGift(boxId));
    }

    Gift boxGift(int boxId) {
        Gift g = new Gift();
        g.kind = AccountNetwork.GIFT_BOX;
        g.amount = boxId;
        g.code = "BOX" + hex(6).toUpperCase(Locale.ROOT);
        return g;
    }

    /** Sorteia um premio da caixa pelas chances da tabela. */
    Gift roll(int boxId, List<Gift> reel) {
        float total = 0;
        for (int i = 0; i < shop.boxPrizeBox.length; i++) if (shop.boxPrizeBox[i] == boxId) { total += shop.boxPrizeChance[i]; reel.add(shop.boxPrizes[i]); }
        float r = random.nextFloat() * total;
        for (int i = 0; i < shop.boxPrizeBox.length; i++)
            if (shop.boxPrizeBox[i] == boxId && (r -= shop.boxPrizeChance[i]) < 0) return shop.boxPrizes[i];
        return reel.isEmpty() ? null : reel.get(reel.size() - 1);
    }

    void redeem(Account a, RedeemCode r) {
        RedeemResult res = new RedeemResult();
        Gift own = null;
        for (Gift g : a.gifts) if (g.code != null && g.code.equals(r.code)) own = g;
        if (own != null) {
            a.gifts.remove(own);
            if (own.kind == AccountNetwork.GIFT_BOX) {
                List<Gift> reel = new ArrayList<>();
                res.gift = roll(own.amount, reel);
                res.reel = reel.toArray(new Gift[0]);
            } else res.gift = own;
        } else {
            String code = AccountNetwork.normalizeCode(r.code);
            String spec = code == null ? null : data.getProperty("code." + code);
            if (spec == null) res.reason = pick(a, "Codigo invalido", "Invalid code");
            else if (!a.usedCodes.add(code)) res.reason = pick(a, "Codigo ja usado", "Code already used");
            else res.gift = gift(spec);
        }
        if (res.gift != null) {
            grant(a, res.gift);
            res.ok = true;
        }
        if (res.ok || res.reason == null) res.reason = res.ok ? null : pick(a, "Caixa vazia", "Empty box");
        if (res.ok) update(a);
        send(a, res);
    }

    // ===================================================================== mercado

    MarketData marketData(Account a) {
        MarketData m = new MarketData();
        m.enabled = true;
        m.currency = AccountNetwork.MARKET_COIN;
        m.feePercent = num("market.feePercent", 10);
        m.minPrice = num("market.minPrice", 1);
        m.maxPrice = num("market.maxPrice", 1000000);
        m.maxListings = num("market.maxListings", 10);
        m.minLevel = num("market.minLevel", 1);
        if (level(a.xp) < m.minLevel) { m.enabled = false; m.reason = pick(a, "Mercado a partir do nivel " + m.minLevel, "Market from level " + m.minLevel); }
        List<MarketListing> offers = new ArrayList<>(), mine = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Listing l : market) {
            MarketListing ml = new MarketListing();
            ml.id = l.id; ml.kind = AccountNetwork.MARKET_KIND_BOX; ml.price = l.price; ml.item = String.valueOf(l.gift.amount);
            ml.seller = accounts.get(l.seller).nick; ml.mine = l.seller == a.id; ml.age = (int) ((now - l.at) / 1000);
            (ml.mine ? mine : offers).add(ml);
        }
        offers.sort(Comparator.comparingInt(x -> x.price));
        m.offers = offers.subList(0, Math.min(100, offers.size())).toArray(new MarketListing[0]);
        m.mine = mine.toArray(new MarketListing[0]);
        List<Integer> kinds = new ArrayList<>(), last = new ArrayList<>();
        List<String> items = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : lastPrice.entrySet()) { kinds.add(AccountNetwork.MARKET_KIND_BOX); items.add(String.valueOf(e.getKey())); last.add(e.getValue()); }
        m.kinds = ints(kinds); m.items = items.toArray(new String[0]); m.lastPrice = ints(last);
        List<MarketDeal> h = a.deals;
        m.history = h.subList(Math.max(0, h.size() - 30), h.size()).toArray(new MarketDeal[0]);
        return m;
    }

    final Map<Integer, Integer> lastPrice = new TreeMap<>();
    int nextListing = 1;

    MarketResult marketResult(int action, boolean ok, String reason, int price, Gift g) {
        MarketResult r = new MarketResult();
        r.ok = ok; r.reason = reason; r.action = action; r.kind = AccountNetwork.MARKET_KIND_BOX; r.price = price;
        r.item = g == null ? null : String.valueOf(g.amount);
        return r;
    }

    boolean tradable(int boxId) {
        for (int i = 0; i < shop.boxIds.length; i++) if (shop.boxIds[i] == boxId) return shop.boxTradable[i];
        return false;
    }

    void marketSell(Account a, MarketSell s) {
        MarketData m = marketData(a);
        Gift g = null;
        for (Gift x : a.gifts) if (x.code != null && x.code.equals(s.code) && x.kind == AccountNetwork.GIFT_BOX) g = x;
        String reason = null;
        if (!m.enabled) reason = m.reason;
        else if (g == null) reason = pick(a, "Caixa nao encontrada", "Box not found");
        else if (!tradable(g.amount)) reason = pick(a, "Esta caixa nao pode ser vendida", "This box cannot be sold");
        else if (s.price < m.minPrice || s.price > m.maxPrice) reason = pick(a, "Preco fora dos limites", "Price out of range");
        else if (m.mine.length >= m.maxListings) reason = pick(a, "Limite de anuncios", "Listing limit reached");
        if (reason == null) {
            a.gifts.remove(g);
            Listing l = new Listing();
            l.id = nextListing++; l.seller = a.id; l.price = s.price; l.gift = g; l.at = System.currentTimeMillis();
            market.add(l);
        }
        if (reason == null) update(a);
        send(a, marketResult(AccountNetwork.MARKET_SELL, reason == null, reason, s.price, g));
        if (reason == null) send(a, marketData(a));
    }

    void marketBuy(Account a, MarketBuy b) {
        Listing l = null;
        for (Listing x : market) if (x.id == b.id) l = x;
        String reason = null;
        if (l == null) reason = pick(a, "Anuncio nao existe mais", "Listing is gone");
        else if (l.seller == a.id) reason = pick(a, "Este anuncio e seu", "This listing is yours");
        else if (l.price > b.maxPrice) reason = pick(a, "O preco mudou", "The price changed");
        else reason = charge(a, l.price, 0, false);
        if (reason == null) {
            market.remove(l);
            a.gifts.add(l.gift);
            Account seller = accounts.get(l.seller);
            int received = l.price - l.price * num("market.feePercent", 10) / 100;
            seller.coins += received;
            lastPrice.put(l.gift.amount, l.price);
            a.deals.add(deal(l, l.price, false));
            seller.deals.add(deal(l, received, true));
            MarketSold sold = new MarketSold();
            sold.count = 1; sold.kind = AccountNetwork.MARKET_KIND_BOX; sold.price = l.price; sold.received = received;
            sold.currency = AccountNetwork.MARKET_COIN; sold.item = String.valueOf(l.gift.amount);
            update(seller);
            send(seller, sold);
            update(a);
        }
        send(a, marketResult(AccountNetwork.MARKET_BUY, reason == null, reason, l == null ? 0 : l.price, l == null ? null : l.gift));
        if (reason == null) send(a, marketData(a));
    }

    MarketDeal deal(Listing l, int received, boolean sold) {
        MarketDeal d = new MarketDeal();
        d.kind = AccountNetwork.MARKET_KIND_BOX; d.price = l.price; d.received = received; d.item = String.valueOf(l.gift.amount); d.sold = sold;
        return d;
    }

    void marketCancel(Account a, MarketCancel c) {
        Listing l = null;
        for (Listing x : market) if (x.id == c.id && x.seller == a.id) l = x;
        if (l != null) { market.remove(l); a.gifts.add(l.gift); update(a); }
        send(a, marketResult(AccountNetwork.MARKET_CANCEL, l != null, l == null ? pick(a, "Anuncio nao encontrado", "Listing not found") : null, l == null ? 0 : l.price, l == null ? null : l.gift));
        if (l != null) send(a, marketData(a));
    }

    // ===================================================================== roleta, missoes, passe

    static int today() {
        return (int) (System.currentTimeMillis() / DAY);
    }

    static int secondsToMidnight() {
        return (int) ((DAY - System.currentTimeMillis() % DAY) / 1000);
    }

    void newDay(Account a) {
        int day = today();
        if (a.day == day) return;
        a.day = day;
        a.freeSpins = a.vipSpins = a.coinSpins = 0;
        a.questProgress = new int[list("quests").size()];
        a.questClaimed = new boolean[a.questProgress.length];
    }

    WheelState wheel(Account a) {
        newDay(a);
        WheelState w = new WheelState();
        w.day = a.day;
        w.slots = gifts("wheel.free").toArray(new Gift[0]);
        w.vipSlots = gifts("wheel.vip").toArray(new Gift[0]);
        w.coinSlots = gifts("wheel.coin").toArray(new Gift[0]);
        w.freeTotal = num("wheelFree", 1);
        w.freeLeft = Math.max(0, w.freeTotal - a.freeSpins);
        int vl = vipLevel(a);
        w.vipTotal = vl < 0 || vl >= shop.vipLevelSpins.length ? 0 : shop.vipLevelSpins[vl];
        w.vipLeft = Math.max(0, w.vipTotal - a.vipSpins);
        w.coinPrice = num("wheelCoinPrice", 0);
        w.coinTotal = num("wheelCoinSpins", 0);
        w.coinLeft = Math.max(0, w.coinTotal - a.coinSpins);
        w.secondsToChange = secondsToMidnight();
        return w;
    }

    void spin(Account a, Spin s) {
        WheelState w = wheel(a);
        SpinResult res = new SpinResult();
        Gift[] slots = s.kind == AccountNetwork.SPIN_VIP ? w.vipSlots : s.kind == AccountNetwork.SPIN_COIN ? w.coinSlots : w.slots;
        int left = s.kind == AccountNetwork.SPIN_VIP ? w.vipLeft : s.kind == AccountNetwork.SPIN_COIN ? w.coinLeft : w.freeLeft;
        if (s.day != w.day) res.reason = pick(a, "A roleta mudou", "The wheel changed");
        else if (left <= 0 || slots.length == 0) res.reason = pick(a, "Sem giros hoje", "No spins left today");
        else if (s.kind == AccountNetwork.SPIN_COIN) res.reason = charge(a, w.coinPrice, 0, false);
        if (res.reason == null) {
            res.slot = random.nextInt(slots.length);
            res.prize = slots[res.slot];
            if (s.kind == AccountNetwork.SPIN_VIP) a.vipSpins++;
            else if (s.kind == AccountNetwork.SPIN_COIN) a.coinSpins++;
            else a.freeSpins++;
            grant(a, res.prize);
            res.ok = true;
        }
        res.wheel = wheel(a);
        send(a, res);
        if (res.ok) update(a);
    }

    QuestState quests(Account a) {
        newDay(a);
        List<String> q = list("quests");
        QuestState s = new QuestState();
        s.day = a.day;
        s.types = new String[q.size()];
        s.targets = new int[q.size()];
        s.coins = new int[q.size()];
        s.xp = new int[q.size()];
        for (int i = 0; i < q.size(); i++) {
            String[] f = q.get(i).split(":");
            s.types[i] = f[0];
            s.targets[i] = Integer.parseInt(f[1]);
            s.coins[i] = Integer.parseInt(f[2]);
            s.xp[i] = Integer.parseInt(f[3]);
        }
        s.progress = a.questProgress.clone();
        s.claimed = a.questClaimed.clone();
        s.secondsToChange = secondsToMidnight();
        return s;
    }

    void claimQuest(Account a, ClaimQuest c) {
        QuestState s = quests(a);
        ClaimQuestResult res = new ClaimQuestResult();
        res.type = c.type;
        int i = s.types == null ? -1 : Arrays.asList(s.types).indexOf(c.type);
        if (c.day != s.day || i < 0) res.reason = pick(a, "As missoes mudaram", "The quests changed");
        else if (a.questClaimed[i]) res.reason = pick(a, "Ja coletada", "Already claimed");
        else if (a.questProgress[i] < s.targets[i]) res.reason = pick(a, "Missao incompleta", "Quest not complete");
        else {
            a.questClaimed[i] = true;
            res.levelBefore = level(a.xp);
            res.coins = s.coins[i];
            res.xp = s.xp[i];
            a.coins += res.coins;
            addXp(a, res.xp);
            a.passPoints += passPoint(4);
            res.levelAfter = level(a.xp);
            res.ok = true;
        }
        res.quests = quests(a);
        if (res.ok) update(a);
        send(a, res);
    }

    /** Pontos do passe: partida, vitoria, MVP, abate, missao. */
    int passPoint(int i) {
        String[] f = data.getProperty("pass.points", "0:0:0:0:0").split(":");
        return i < f.length ? Integer.parseInt(f[i].trim()) : 0;
    }

    PassState pass(Account a) {
        PassState p = new PassState();
        p.season = num("pass.season", 1);
        p.name = data.getProperty("pass.name");
        p.nameEn = data.getProperty("pass.nameEn");
        p.theme = data.getProperty("pass.theme");
        p.themeEn = data.getProperty("pass.themeEn");
        p.active = true;
        p.premiumVip = num("pass.premiumVip", 4);
        p.premium = a.passPremium || vipLevel(a) >= p.premiumVip;
        p.secondsLeft = (int) Math.max(0, (started + num("pass.days", 60) * DAY - System.currentTimeMillis()) / 1000);
        p.weekSecondsLeft = (int) ((7 * DAY - (System.currentTimeMillis() - started) % (7 * DAY)) / 1000);
        p.pointsPerLevel = num("pass.pointsPerLevel", 100);
        p.points = a.passPoints;
        p.matchPoints = passPoint(0); p.winPoints = passPoint(1); p.mvpPoints = passPoint(2); p.killPoints = passPoint(3); p.questPoints = passPoint(4);
        p.free = gifts("pass.free").toArray(new Gift[0]);
        p.paid = gifts("pass.paid").toArray(new Gift[0]);
        p.freeClaimed = new boolean[p.free.length];
        p.paidClaimed = new boolean[p.paid.length];
        p.featured = new boolean[Math.max(p.free.length, p.paid.length)];
        for (int i = 0; i < p.freeClaimed.length; i++) p.freeClaimed[i] = a.passFree.contains(i + 1);
        for (int i = 0; i < p.paidClaimed.length; i++) p.paidClaimed[i] = a.passPaid.contains(i + 1);
        for (int i = 0; i < p.featured.length; i++) p.featured[i] = (i + 1) % 5 == 0;
        List<String> m = list("pass.missions");
        p.missionTypes = new String[m.size()];
        p.missionTargets = new int[m.size()];
        p.missionPoints = new int[m.size()];
        p.missionWeekly = new boolean[m.size()];
        p.missionProgress = new int[m.size()];
        p.missionDone = new boolean[m.size()];
        for (int i = 0; i < m.size(); i++) {
            String[] f = m.get(i).split(":");
            p.missionTypes[i] = f[0];
            p.missionTargets[i] = Integer.parseInt(f[1]);
            p.missionPoints[i] = Integer.parseInt(f[2]);
            p.missionWeekly[i] = Boolean.parseBoolean(f[3]);
            p.missionProgress[i] = Math.min(p.missionTargets[i], a.stats.getOrDefault(f[0], 0));
            p.missionDone[i] = p.missionProgress[i] >= p.missionTargets[i];
        }
        p.completePrice = num("pass.completePrice", 0);
        p.completeLevels = Math.max(0, p.free.length - a.passPoints / p.pointsPerLevel);
        p.completeDays = p.secondsLeft / 86400;
        return p;
    }

    final long started = System.currentTimeMillis();

    void claimPass(Account a, ClaimPass c) {
        PassState p = pass(a);
        PassClaimResult res = new PassClaimResult();
        int reached = p.points / p.pointsPerLevel;
        List<Gift> got = new ArrayList<>();
        if (c.season != p.season) { res.reason = "A temporada mudou"; res.reasonEn = "The season changed"; }
        else if (c.paid && !p.premium) { res.reason = "Passe premium necessario"; res.reasonEn = "Premium pass needed"; }
        else {
            for (int lv = c.all ? 1 : c.level; lv <= (c.all ? reached : c.level); lv++) {
                for (int track = 0; track < 2; track++) {
                    boolean paid = track == 1;
                    if (!c.all && paid != c.paid) continue;
                    if (paid && !p.premium) continue;
                    Gift[] g = paid ? p.paid : p.free;
                    Set<Integer> done = paid ? a.passPaid : a.passFree;
                    if (lv < 1 || lv > g.length || lv > reached || g[lv - 1] == null || done.contains(lv)) continue;
                    done.add(lv);
                    grant(a, g[lv - 1]);
                    got.add(g[lv - 1]);
                }
            }
            if (got.isEmpty()) { res.reason = "Nada para coletar"; res.reasonEn = "Nothing to claim"; }
        }
        res.ok = !got.isEmpty();
        res.gifts = got.toArray(new Gift[0]);
        res.pass = pass(a);
        if (res.ok) update(a);
        send(a, res);
    }

    void completePass(Account a, CompletePass c) {
        PassState p = pass(a);
        PassClaimResult res = new PassClaimResult();
        if (c.season != p.season || c.price != p.completePrice) { res.reason = "O preco mudou"; res.reasonEn = "The price changed"; }
        else {
            res.reason = charge(a, 0, p.completePrice, true);
            res.reasonEn = res.reason == null ? null : "Not enough cash";
        }
        if (res.reason == null) {
            a.passPremium = true;
            a.passPoints = Math.max(a.passPoints, p.free.length * p.pointsPerLevel);
            res.ok = true;
        }
        res.gifts = new Gift[0];
        res.pass = pass(a);
        if (res.ok) update(a);
        send(a, res);
    }

    // ===================================================================== ranking, historico, perfis

    int rankOf(Account a) {
        int pos = 1;
        for (Account x : accounts.values()) if (x.xp > a.xp || x.xp == a.xp && x.id < a.id) pos++;
        return pos;
    }

    Ranking ranking(Account a, GetRanking g) {
        Ranking r = new Ranking();
        r.category = g.category;
        r.platform = g.platform;
        if (g.category == AccountNetwork.RANK_CLANS) {
            List<Clan> list = new ArrayList<>(clans.values());
            list.sort((x, y) -> y.mmr != x.mmr ? y.mmr - x.mmr : x.id - y.id);
            List<ClanRankEntry> out = new ArrayList<>();
            for (Clan c : list.subList(0, Math.min(AccountNetwork.RANK_TOP, list.size()))) {
                ClanRankEntry e = new ClanRankEntry();
                e.id = c.id; e.name = c.name; e.tag = c.tag; e.leader = accounts.get(c.leaderId).nick; e.members = c.members.size();
                for (int m : c.members) e.kills += accounts.get(m).kills;
                e.mmr = c.mmr; e.wins = c.warWins; e.losses = c.warLosses;
                out.add(e);
                if (c.id == a.clanId) r.myPosition = out.size();
            }
            r.clans = out.toArray(new ClanRankEntry[0]);
            return r;
        }
        List<Account> list = new ArrayList<>();
        for (Account x : accounts.values()) if (g.platform < 0 || x.platform == g.platform) list.add(x);
        list.sort((x, y) -> {
            int vx = g.category == AccountNetwork.RANK_KILLS ? x.kills : g.category == AccountNetwork.RANK_HEADSHOTS ? x.headshots : x.xp;
            int vy = g.category == AccountNetwork.RANK_KILLS ? y.kills : g.category == AccountNetwork.RANK_HEADSHOTS ? y.headshots : y.xp;
            return vy != vx ? Integer.compare(vy, vx) : x.id - y.id;
        });
        r.myPosition = list.indexOf(a) + 1;
        List<RankEntry> out = new ArrayList<>();
        for (Account x : list.subList(0, Math.min(AccountNetwork.RANK_TOP, list.size()))) {
            RankEntry e = new RankEntry();
            e.id = x.id; e.nick = x.nick; e.xp = x.xp; e.kills = x.kills; e.deaths = x.deaths; e.headshots = x.headshots;
            e.wins = x.wins; e.mvp = x.mvp; e.matches = x.matches; e.vipLevel = Math.max(0, vipLevel(x)); e.vip = vipLevel(x) >= 0;
            e.platform = x.platform;
            Clan c = clans.get(x.clanId);
            e.clan = c == null ? null : c.tag;
            out.add(e);
        }
        r.top = out.toArray(new RankEntry[0]);
        return r;
    }

    void history(Account a) {
        MatchHistory h = new MatchHistory();
        h.matches = a.history.toArray(new HistoryEntry[0]);
        send(a, h);
    }

    void matchScore(Account a, GetMatchScore g) {
        MatchScore s = scores.get(g.matchId);
        if (s == null) {
            s = new MatchScore();
            s.matchId = g.matchId;
            s.reason = pick(a, "Placar nao encontrado", "Scoreboard not found");
        }
        send(a, s);
    }

    PlayerProfile playerProfile(GetProfile g) {
        PlayerProfile p = new PlayerProfile();
        Account x = g.nick != null && !g.nick.isEmpty() ? byNick(g.nick) : accounts.get(g.id);
        if (x == null) { p.reason = "Jogador nao encontrado"; return p; }
        p.ok = true;
        p.id = x.id; p.nick = x.nick; p.xp = x.xp; p.kills = x.kills; p.deaths = x.deaths; p.headshots = x.headshots;
        p.matches = x.matches; p.wins = x.wins; p.losses = x.losses; p.quits = x.quits; p.mvp = x.mvp; p.ranking = rankOf(x);
        p.vip = vipLevel(x) >= 0; p.vipLevel = Math.max(0, vipLevel(x)); p.online = x.conn != null; p.createdAt = x.createdAt;
        Clan c = clans.get(x.clanId);
        if (c != null) { p.clanId = c.id; p.clanTag = c.tag; p.clanName = c.name; }
        p.character = x.character; p.activeBag = x.activeBag; p.bag2 = x.bag2 >= 0;
        p.bag1Items = x.bag1; p.bag2Items = x.bag2Items;
        p.bag1Levels = levelsOf(x, x.bag1);
        p.bag2Levels = levelsOf(x, x.bag2Items);
        SeasonRecord s = new SeasonRecord();
        s.season = num("pass.season", 1); s.level = x.passPoints / num("pass.pointsPerLevel", 100); s.levels = gifts("pass.free").size();
        s.name = data.getProperty("pass.name"); s.nameEn = data.getProperty("pass.nameEn"); s.premium = x.passPremium; s.current = true;
        p.seasons = new SeasonRecord[]{s};
        return p;
    }

    static int[] levelsOf(Account x, String[] bag) {
        if (bag == null) return null;
        int[] l = new int[bag.length];
        for (int i = 0; i < bag.length; i++) l[i] = bag[i] == null ? 0 : x.weaponLevels.getOrDefault(bag[i].toUpperCase(Locale.ROOT), 0);
        return l;
    }

    // ===================================================================== amigos e conversa

    FriendList friendList(Account a) {
        FriendList l = new FriendList();
        List<Friend> out = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : a.friends.entrySet()) {
            Account x = accounts.get(e.getKey());
            Friend f = new Friend();
            f.id = x.id; f.nick = x.nick; f.xp = x.xp; f.state = e.getValue();
            f.online = x.conn != null && f.state == AccountNetwork.FRIEND_OK;
            f.playing = f.online && x.roomId != 0;
            f.vip = vipLevel(x) >= 0; f.vipLevel = Math.max(0, vipLevel(x));
            f.unread = a.unread.getOrDefault(x.id, 0);
            out.add(f);
        }
        l.friends = out.toArray(new Friend[0]);
        return l;
    }

    /** Manda a lista nova a cada amigo conectado de a. */
    void pushFriendLists(Account a) {
        for (int id : a.friends.keySet()) {
            Account f = accounts.get(id);
            if (f != null && f.conn != null) send(f, friendList(f));
        }
    }

    void notice(Account to, int kind, String nick, String text) {
        FriendNotice n = new FriendNotice();
        n.kind = kind;
        n.nick = nick;
        n.text = text;
        send(to, n);
    }

    void addFriend(Account a, AddFriend f) {
        Account b = byNick(f.nick);
        int kind;
        if (b == null) kind = AccountNetwork.NOTICE_NOT_FOUND;
        else if (b == a) kind = AccountNetwork.NOTICE_SELF;
        else if (a.friends.get(b.id) != null && a.friends.get(b.id) == AccountNetwork.FRIEND_OK) kind = AccountNetwork.NOTICE_ALREADY_FRIEND;
        else if (a.friends.get(b.id) != null && a.friends.get(b.id) == AccountNetwork.FRIEND_SENT) kind = AccountNetwork.NOTICE_ALREADY_SENT;
        else if (a.friends.size() >= AccountNetwork.MAX_FRIENDS || b.friends.size() >= AccountNetwork.MAX_FRIENDS) kind = AccountNetwork.NOTICE_LIMIT;
        else if (a.friends.get(b.id) != null) { // b ja tinha pedido: vira amizade
            a.friends.put(b.id, AccountNetwork.FRIEND_OK);
            b.friends.put(a.id, AccountNetwork.FRIEND_OK);
            kind = AccountNetwork.NOTICE_ACCEPTED;
            notice(b, AccountNetwork.NOTICE_ACCEPTED, a.nick, null);
        } else {
            a.friends.put(b.id, AccountNetwork.FRIEND_SENT);
            b.friends.put(a.id, AccountNetwork.FRIEND_RECEIVED);
            kind = AccountNetwork.NOTICE_SENT;
            notice(b, AccountNetwork.NOTICE_REQUEST, a.nick, null);
        }
        notice(a, kind, b == null ? f.nick : b.nick, null);
        send(a, friendList(a));
        if (b != null && b != a) send(b, friendList(b));
    }

    void answerFriend(Account a, AnswerFriend f) {
        Account b = accounts.get(f.id);
        if (b == null || a.friends.get(b.id) == null || a.friends.get(b.id) != AccountNetwork.FRIEND_RECEIVED) {
            send(a, friendList(a));
            return;
        }
        if (f.accept) {
            a.friends.put(b.id, AccountNetwork.FRIEND_OK);
            b.friends.put(a.id, AccountNetwork.FRIEND_OK);
            notice(b, AccountNetwork.NOTICE_ACCEPTED, a.nick, null);
        } else {
            a.friends.remove(b.id);
            b.friends.remove(a.id);
        }
        send(a, friendList(a));
        send(b, friendList(b));
    }

    void removeFriend(Account a, RemoveFriend f) {
        Account b = accounts.get(f.id);
        a.friends.remove(f.id);
        a.unread.remove(f.id);
        if (b != null) { b.friends.remove(a.id); b.unread.remove(a.id); send(b, friendList(b)); }
        send(a, friendList(a));
    }

    static long chatKey(int x, int y) {
        return ((long) Math.min(x, y) << 32) | Math.max(x, y);
    }

    void friendChat(Account a, int friendId) {
        FriendChat fc = new FriendChat();
        fc.friendId = friendId;
        List<String[]> lines = chats.getOrDefault(chatKey(a.id, friendId), Collections.emptyList());
        List<FriendMessage> out = new ArrayList<>();
        for (String[] l : lines.subList(Math.max(0, lines.size() - AccountNetwork.FRIEND_CHAT_HISTORY), lines.size())) {
            FriendMessage m = new FriendMessage();
            m.friendId = friendId; m.text = l[1]; m.time = Long.parseLong(l[2]); m.mine = Integer.parseInt(l[0]) == a.id;
            out.add(m);
        }
        fc.messages = out.toArray(new FriendMessage[0]);
        send(a, fc);
        if (a.unread.remove(friendId) != null) send(a, friendList(a));
    }

    void friendMessage(Account a, SendFriendMessage m) {
        Account b = accounts.get(m.to);
        String text = m.text == null ? "" : m.text.trim();
        if (b == null || a.friends.get(b.id) == null || a.friends.get(b.id) != AccountNetwork.FRIEND_OK || text.isEmpty()) return;
        if (text.length() > AccountNetwork.FRIEND_MESSAGE_MAX) text = text.substring(0, AccountNetwork.FRIEND_MESSAGE_MAX);
        long now = System.currentTimeMillis();
        List<String[]> lines = chats.computeIfAbsent(chatKey(a.id, b.id), k -> new ArrayList<>());
        lines.add(new String[]{String.valueOf(a.id), text, String.valueOf(now)});
        if (lines.size() > AccountNetwork.FRIEND_CHAT_HISTORY) lines.remove(0);
        FriendMessage mine = new FriendMessage();
        mine.friendId = b.id; mine.text = text; mine.time = now; mine.mine = true;
        send(a, mine);
        b.unread.merge(a.id, 1, Integer::sum);
        FriendMessage theirs = new FriendMessage();
        theirs.friendId = a.id; theirs.text = text; theirs.time = now;
        send(b, theirs);
    }

    // ===================================================================== clas

    ClanInfo clanInfo(Account a) {
        ClanInfo ci = new ClanInfo();
        ci.maxMembers = num("clan.maxMembers", 30);
        ci.createLevel = num("clan.createLevel", 1);
        ci.joinLevel = num("clan.joinLevel", 1);
        ci.createCoins = num("clan.createCoins", 0);
        ci.createCash = num("clan.createCash", 0);
        String[] pts = data.getProperty("clan.chestPoints", "0:0:0").split(":");
        ci.chestPerMatch = Integer.parseInt(pts[0]); ci.chestPerKill = Integer.parseInt(pts[1]); ci.chestPerWin = Integer.parseInt(pts[2]);
        List<String> chest = list("clan.chest");
        ci.chestLevelPoints = new int[chest.size()];
        ci.chestLevelStars = new int[chest.size()];
        ci.chestLevelFrames = new String[chest.size()];
        for (int i = 0; i < chest.size(); i++) {
            String[] f = chest.get(i).split(":");
            ci.chestLevelPoints[i] = Integer.parseInt(f[0]); ci.chestLevelStars[i] = Integer.parseInt(f[1]); ci.chestLevelFrames[i] = f[2];
        }
        Clan c = clans.get(a.clanId);
        if (c == null) {
            List<ClanEntry> inv = new ArrayList<>();
            List<Integer> req = new ArrayList<>();
            for (Clan x : clans.values()) {
                if (x.invites.contains(a.id)) inv.add(entry(x));
                if (x.requests.contains(a.id)) req.add(x.id);
            }
            ci.invites = inv.toArray(new ClanEntry[0]);
            ci.requested = ints(req);
            return ci;
        }
        weekReset(c);
        ci.id = c.id; ci.leaderId = c.leaderId; ci.name = c.name; ci.tag = c.tag;
        ci.members = members(c, c.members);
        ci.requests = c.leaderId == a.id || c.vices.contains(a.id) ? members(c, c.requests) : new ClanMember[0];
        ci.chestPoints = c.chestPoints;
        ci.chestSecondsLeft = (int) ((c.chestWeek + 30 * DAY - System.currentTimeMillis()) / 1000);
        ci.chestOpened = new boolean[chest.size()];
        Set<Integer> opened = c.chestOpened.getOrDefault(a.id, Collections.emptySet());
        for (int i = 0; i < chest.size(); i++) ci.chestOpened[i] = opened.contains(i);
        ci.warMmr = c.mmr; ci.warWins = c.warWins; ci.warLosses = c.warLosses;
        ci.wars = c.wars.toArray(new ClanWarEntry[0]);
        long now = System.currentTimeMillis();
        ci.xpBoostSeconds = c.xpBoostUntil > now ? secondsLeft(c.xpBoostUntil, now) : 0;
        ci.xpBoostBonus = ci.xpBoostSeconds > 0 ? numF("clanXpBonus", 0) : 0;
        ci.xpBoostBy = ci.xpBoostSeconds > 0 ? c.xpBoostBy : null;
        return ci;
    }

    /** Os pontos do bau valem pelo mes do cla (30 dias), como diz a pagina do bau. */
    void weekReset(Clan c) {
        long now = System.currentTimeMillis();
        if (now - c.chestWeek < 30 * DAY) return;
        c.chestWeek = now - (now - c.chestWeek) % (30 * DAY);
        c.chestPoints = 0;
        c.chestOpened.clear();
    }

    ClanMember[] members(Clan c, Collection<Integer> ids) {
        List<ClanMember> out = new ArrayList<>();
        for (int id : ids) {
            Account x = accounts.get(id);
            ClanMember m = new ClanMember();
            m.id = x.id; m.nick = x.nick; m.xp = x.xp; m.online = x.conn != null; m.leader = c.leaderId == x.id;
            m.vice = c.vices.contains(x.id); m.vip = vipLevel(x) >= 0; m.vipLevel = Math.max(0, vipLevel(x));
            out.add(m);
        }
        return out.toArray(new ClanMember[0]);
    }

    ClanEntry entry(Clan c) {
        ClanEntry e = new ClanEntry();
        e.id = c.id; e.name = c.name; e.tag = c.tag; e.leader = accounts.get(c.leaderId).nick; e.members = c.members.size();
        return e;
    }

    void searchClans(Account a, SearchClans s) {
        String q = s.query == null ? "" : s.query.trim().toLowerCase(Locale.ROOT);
        List<ClanEntry> out = new ArrayList<>();
        for (Clan c : clans.values())
            if (out.size() < 50 && (c.name.toLowerCase(Locale.ROOT).contains(q) || c.tag.toLowerCase(Locale.ROOT).contains(q))) out.add(entry(c));
        ClanList l = new ClanList();
        l.clans = out.toArray(new ClanEntry[0]);
        send(a, l);
    }

    void clanReply(Account a, String reason, Gift prize, Gift[] reel) {
        ClanResult r = new ClanResult();
        r.ok = reason == null;
        r.reason = reason;
        r.prize = prize;
        r.reel = reel;
        if (r.ok) update(a);
        send(a, r);
        send(a, clanInfo(a));
    }

    void createClan(Account a, CreateClan cc) {
        String name = cc.name == null ? "" : cc.name;
        String tag = cc.tag == null ? "" : cc.tag;
        String reason = null;
        for (Clan c : clans.values())
            if (c.name.equalsIgnoreCase(name.trim()) || c.tag.equals(tag)) reason = pick(a, "Nome ou tag ja em uso", "Name or tag already taken");
        if (a.clanId != 0) reason = pick(a, "Voce ja esta num cla", "You are already in a clan");
        else if (!name.matches(AccountNetwork.CLAN_NAME_PATTERN)) reason = pick(a, "Nome: 3 a 20 letras, numeros ou espacos", "Name: 3 to 20 letters, digits or spaces");
        else if (!tag.matches(AccountNetwork.CLAN_TAG_PATTERN)) reason = pick(a, "Tag: 2 a 5 letras maiusculas ou numeros", "Tag: 2 to 5 capital letters or digits");
        else if (level(a.xp) < num("clan.createLevel", 1)) reason = pick(a, "Precisa do nivel " + num("clan.createLevel", 1), "You need level " + num("clan.createLevel", 1));
        if (reason == null) reason = charge(a, num("clan.createCoins", 0), num("clan.createCash", 0), cc.cash);
        if (reason == null) {
            Clan c = new Clan();
            c.id = nextId++;
            c.name = name.trim();
            c.tag = tag;
            c.leaderId = a.id;
            c.chestWeek = System.currentTimeMillis();
            clans.put(c.id, c);
            join(a, c);
        }
        clanReply(a, reason, null, null);
    }

    void join(Account a, Clan c) {
        for (Clan x : clans.values()) { x.requests.remove(a.id); x.invites.remove(a.id); }
        for (int m : c.members) notice(accounts.get(m), AccountNetwork.NOTICE_CLAN_NEW_MEMBER, a.nick, c.name);
        c.members.add(a.id);
        a.clanId = c.id;
    }

    void leave(Account a, Clan c) {
        c.members.remove(a.id);
        c.vices.remove(a.id);
        a.clanId = 0;
        leaveParty(a);
        if (c.members.isEmpty()) clans.remove(c.id);
        else if (c.leaderId == a.id) {
            c.leaderId = c.vices.isEmpty() ? c.members.iterator().next() : c.vices.iterator().next();
            c.vices.remove(c.leaderId);
            for (int m : c.members) notice(accounts.get(m), AccountNetwork.NOTICE_CLAN_LEADER, accounts.get(c.leaderId).nick, c.name);
        }
    }

    void clanAction(Account a, ClanAction ca) {
        Clan mine = clans.get(a.clanId);
        boolean boss = mine != null && (mine.leaderId == a.id || mine.vices.contains(a.id));
        Account target = ca.nick != null && !ca.nick.isEmpty() ? byNick(ca.nick) : accounts.get(ca.accountId);
        Clan other = clans.get(ca.clanId);
        String no = pick(a, "Acao nao permitida", "Action not allowed");
        String reason = null;
        Gift prize = null;
        Gift[] reel = null;
        switch (ca.action) {
            case AccountNetwork.CLAN_REQUEST:
                if (mine != null || other == null) reason = no;
                else if (level(a.xp) < num("clan.joinLevel", 1)) reason = pick(a, "Nivel baixo para entrar", "Level too low to join");
                else {
                    other.requests.add(a.id);
                    notice(accounts.get(other.leaderId), AccountNetwork.NOTICE_CLAN_REQUEST, a.nick, other.name);
                }
                break;
            case AccountNetwork.CLAN_CANCEL_REQUEST:
                if (other == null || !other.requests.remove(a.id)) reason = no;
                break;
            case AccountNetwork.CLAN_ACCEPT_INVITE:
                if (mine != null || other == null || !other.invites.contains(a.id)) reason = no;
                else if (other.members.size() >= num("clan.maxMembers", 30)) reason = pick(a, "Cla cheio", "Clan is full");
                else { join(a, other); notice(a, AccountNetwork.NOTICE_CLAN_JOINED, a.nick, other.name); }
                break;
            case AccountNetwork.CLAN_DECLINE_INVITE:
                if (other == null || !other.invites.remove(a.id)) reason = no;
                break;
            case AccountNetwork.CLAN_INVITE:
                if (!boss) reason = no;
                else if (target == null) { reason = pick(a, "Jogador nao encontrado", "Player not found"); notice(a, AccountNetwork.NOTICE_CLAN_ERROR, ca.nick, reason); }
                else if (target.clanId != 0) reason = pick(a, "Jogador ja esta num cla", "Player already in a clan");
                else {
                    mine.invites.add(target.id);
                    notice(target, AccountNetwork.NOTICE_CLAN_INVITE, a.nick, mine.name);
                    notice(a, AccountNetwork.NOTICE_CLAN_INVITE_SENT, target.nick, mine.name);
                    update(target);
                }
                break;
            case AccountNetwork.CLAN_ACCEPT_REQUEST:
            case AccountNetwork.CLAN_DECLINE_REQUEST:
                if (!boss || target == null || !mine.requests.remove(target.id)) reason = no;
                else if (ca.action == AccountNetwork.CLAN_ACCEPT_REQUEST) {
                    if (target.clanId != 0 || mine.members.size() >= num("clan.maxMembers", 30)) reason = no;
                    else { join(target, mine); notice(target, AccountNetwork.NOTICE_CLAN_JOINED, target.nick, mine.name); update(target); }
                }
                break;
            case AccountNetwork.CLAN_KICK:
                if (!boss || target == null || !mine.members.contains(target.id) || target.id == mine.leaderId
                        || mine.vices.contains(target.id) && mine.leaderId != a.id) reason = no;
                else { leave(target, mine); notice(target, AccountNetwork.NOTICE_CLAN_KICKED, a.nick, mine.name); update(target); }
                break;
            case AccountNetwork.CLAN_LEAVE:
                if (mine == null) reason = no;
                else leave(a, mine);
                break;
            case AccountNetwork.CLAN_DISBAND:
                if (mine == null || mine.leaderId != a.id) reason = no;
                else {
                    for (int m : new ArrayList<>(mine.members)) {
                        Account x = accounts.get(m);
                        x.clanId = 0;
                        leaveParty(x);
                        if (x != a) { notice(x, AccountNetwork.NOTICE_CLAN_DISBANDED, a.nick, mine.name); update(x); }
                    }
                    clans.remove(mine.id);
                }
                break;
            case AccountNetwork.CLAN_MAKE_LEADER:
                if (mine == null || mine.leaderId != a.id || target == null || !mine.members.contains(target.id)) reason = no;
                else {
                    mine.leaderId = target.id;
                    mine.vices.remove(target.id);
                    for (int m : mine.members) notice(accounts.get(m), AccountNetwork.NOTICE_CLAN_LEADER, target.nick, mine.name);
                    update(target);
                }
                break;
            case AccountNetwork.CLAN_MAKE_VICE:
                if (mine == null || mine.leaderId != a.id || target == null || !mine.members.contains(target.id) || target.id == a.id
                        || mine.vices.size() >= AccountNetwork.CLAN_MAX_VICES) reason = no;
                else { mine.vices.add(target.id); notice(target, AccountNetwork.NOTICE_CLAN_VICE, a.nick, mine.name); update(target); }
                break;
            case AccountNetwork.CLAN_REMOVE_VICE:
                if (mine == null || mine.leaderId != a.id || target == null || !mine.vices.remove(target.id)) reason = no;
                else { notice(target, AccountNetwork.NOTICE_CLAN_VICE_REMOVED, a.nick, mine.name); update(target); }
                break;
            case AccountNetwork.CLAN_CHEST_OPEN:
                List<String> chest = list("clan.chest");
                if (mine == null || ca.level < 1 || ca.level > chest.size()) { reason = no; break; }
                weekReset(mine);
                Set<Integer> opened = mine.chestOpened.computeIfAbsent(a.id, k -> new HashSet<>());
                String[] chestRow = chest.get(ca.level - 1).split(":");
                if (opened.contains(ca.level - 1)) reason = pick(a, "Bau ja aberto nesta semana", "Chest already opened this week");
                else if (mine.chestPoints < Integer.parseInt(chestRow[0])) reason = pick(a, "Pontos insuficientes", "Not enough points");
                else if (a.stars < Integer.parseInt(chestRow[1])) reason = pick(a, "Estrelas insuficientes", "Not enough stars");
                else {
                    opened.add(ca.level - 1);
                    List<Gift> r = new ArrayList<>();
                    prize = roll(num("clan.chestBox", 0), r);
                    reel = r.toArray(new Gift[0]);
                    if (prize == null) reason = no;
                    else { grant(a, prize); a.stars -= Integer.parseInt(chestRow[1]); }
                }
                break;
            case AccountNetwork.CLAN_USE_XP_CARD:
                Integer count = a.xpCards.get(ca.level);
                if (mine == null || count == null || count <= 0) reason = no;
                else {
                    if (count == 1) a.xpCards.remove(ca.level);
                    else a.xpCards.put(ca.level, count - 1);
                    long now = System.currentTimeMillis();
                    mine.xpBoostUntil = Math.max(now, mine.xpBoostUntil) + ca.level * 3600000L;
                    mine.xpBoostBy = a.nick;
                    String text = ca.level + ";" + (mine.xpBoostUntil - now) / 1000 + ";" + Math.round(numF("clanXpBonus", 0) * 100);
                    for (int m : mine.members) { notice(accounts.get(m), AccountNetwork.NOTICE_CLAN_XP_BOOST, a.nick, text); if (m != a.id) update(accounts.get(m)); }
                }
                break;
            default:
                reason = no;
        }
        clanReply(a, reason, prize, reel);
    }

    // ===================================================================== guerra de clas

    ClanWarState warState(Account a, String reason) {
        ClanWarState s = new ClanWarState();
        s.enabled = true;
        s.minSize = num("war.minSize", 2);
        s.maxSize = num("war.maxSize", 5);
        s.reason = reason;
        List<ClanWarParty> list = new ArrayList<>();
        int searching = 0;
        Set<Integer> searchingClans = new HashSet<>();
        for (Party p : parties.values()) {
            if (p.searching && p.clanId != a.clanId) searchingClans.add(p.clanId);
            if (p.clanId != a.clanId) continue;
            ClanWarParty cp = new ClanWarParty();
            cp.id = p.id; cp.members = p.members.size(); cp.leader = accounts.get(p.leaderId).nick; cp.searching = p.searching; cp.playing = p.playing;
            list.add(cp);
        }
        s.parties = list.toArray(new ClanWarParty[0]);
        s.searchingClans = searchingClans.size();
        Party mine = partyOf(a);
        if (mine != null) {
            s.myParty = mine.id;
            s.searching = mine.searching;
            s.playing = mine.playing;
            s.searchSeconds = mine.searching ? (int) ((System.currentTimeMillis() - mine.searchSince) / 1000) : 0;
            List<ClanWarMember> ms = new ArrayList<>();
            for (int id : mine.members) {
                Account x = accounts.get(id);
                ClanWarMember m = new ClanWarMember();
                m.id = x.id; m.nick = x.nick; m.xp = x.xp; m.vip = vipLevel(x) >= 0; m.vipLevel = Math.max(0, vipLevel(x));
                m.ready = mine.ready.contains(id); m.leader = mine.leaderId == id;
                ms.add(m);
            }
            s.members = ms.toArray(new ClanWarMember[0]);
        }
        return s;
    }

    Party partyOf(Account a) {
        for (Party p : parties.values()) if (p.members.contains(a.id)) return p;
        return null;
    }

    void leaveParty(Account a) {
        Party p = partyOf(a);
        if (p == null) return;
        p.members.remove(a.id);
        p.ready.remove(a.id);
        p.searching = false;
        if (p.members.isEmpty()) parties.remove(p.id);
        else if (p.leaderId == a.id) p.leaderId = p.members.iterator().next();
        pushWar(p, null);
    }

    void pushWar(Party p, String reason) {
        for (int id : p.members) send(accounts.get(id), warState(accounts.get(id), reason));
    }

    void war(Account a, ClanWarAction w) {
        Clan clan = clans.get(a.clanId);
        Party mine = partyOf(a);
        Party target = parties.get(w.partyId);
        String reason = null;
        int min = num("war.minSize", 2), max = num("war.maxSize", 5);
        if (clan == null && w.action != AccountNetwork.WAR_GET) reason = pick(a, "Entre num cla primeiro", "Join a clan first");
        else switch (w.action) {
            case AccountNetwork.WAR_CREATE:
                if (mine != null) leaveParty(a);
                Party p = new Party();
                p.id = nextId++; p.clanId = clan.id; p.leaderId = a.id; p.members.add(a.id);
                parties.put(p.id, p);
                break;
            case AccountNetwork.WAR_JOIN:
                if (target == null || target.clanId != a.clanId || target.playing || target.members.size() >= max) reason = pick(a, "Grupo indisponivel", "Party not available");
                else { if (mine != null) leaveParty(a); target.members.add(a.id); target.searching = false; pushWar(target, null); }
                break;
            case AccountNetwork.WAR_LEAVE:
                leaveParty(a);
                break;
            case AccountNetwork.WAR_INVITE:
                Account t = accounts.get(w.target);
                if (mine == null || t == null || t.clanId != a.clanId || t.conn == null) reason = pick(a, "Jogador indisponivel", "Player not available");
                else { ClanWarInvite inv = new ClanWarInvite(); inv.partyId = mine.id; inv.from = a.nick; send(t, inv); }
                break;
            case AccountNetwork.WAR_READY:
            case AccountNetwork.WAR_UNREADY:
                if (mine == null) reason = pick(a, "Sem grupo", "No party");
                else { if (w.action == AccountNetwork.WAR_READY) mine.ready.add(a.id); else { mine.ready.remove(a.id); mine.searching = false; } pushWar(mine, null); }
                break;
            case AccountNetwork.WAR_START:
                if (mine == null || mine.leaderId != a.id) reason = pick(a, "So o lider comeca", "Only the leader starts");
                else if (mine.members.size() < min) reason = pick(a, "Minimo de " + min + " jogadores", "At least " + min + " players");
                else if (!mine.members.stream().allMatch(m -> m == mine.leaderId || mine.ready.contains(m))) reason = pick(a, "Todos precisam estar prontos", "Everyone must be ready");
                else { mine.searching = true; mine.searchSince = System.currentTimeMillis(); matchParties(); pushWar(mine, null); }
                break;
            case AccountNetwork.WAR_STOP:
                if (mine == null || !mine.searching) reason = pick(a, "Nao esta procurando", "Not searching");
                else { mine.searching = false; pushWar(mine, null); }
                break;
            case AccountNetwork.WAR_KICK:
                Account k = accounts.get(w.target);
                if (mine == null || mine.leaderId != a.id || k == null || k == a || !mine.members.contains(k.id)) reason = pick(a, "Acao nao permitida", "Action not allowed");
                else { leaveParty(k); send(k, warState(k, pick(k, "Voce saiu do grupo", "You left the party"))); }
                break;
            case AccountNetwork.WAR_DECLINE:
                Party from = parties.get(w.partyId);
                if (from != null) send(accounts.get(from.leaderId), warState(accounts.get(from.leaderId), a.nick + pick(a, " recusou o convite", " declined the invite")));
                break;
            default:
        }
        send(a, warState(a, reason));
    }

    /** Junta dois grupos de clas diferentes, do mesmo tamanho, procurando; abre a sala. */
    void matchParties() {
        for (Party x : parties.values()) {
            if (!x.searching) continue;
            for (Party y : parties.values()) {
                if (y == x || !y.searching || y.clanId == x.clanId || y.members.size() != x.members.size()) continue;
                x.searching = y.searching = false;
                x.playing = y.playing = true;
                rooms.warRoom(x, y);
                return;
            }
        }
    }

    // ===================================================================== fim de partida

    /**
     * Resultado de um jogador numa partida de uma sala: XP, moedas, estatisticas, historico,
     * missoes, passe e pontos do bau do cla; a caixa ganha vai para os presentes (true se coube).
     */
    boolean matchResult(Account a, HistoryEntry h, int box) {
        a.matches++;
        if (h.result == AccountNetwork.RESULT_WIN) a.wins++;
        else if (h.result == AccountNetwork.RESULT_LOSS) a.losses++;
        else if (h.result == AccountNetwork.RESULT_LEFT) a.quits++;
        if (h.mvp) a.mvp++;
        a.kills += h.kills;
        a.deaths += h.deaths;
        a.headshots += h.headshots;
        a.coins += h.coins;
        addXp(a, h.xp);
        a.history.add(0, h);
        while (a.history.size() > AccountNetwork.HISTORY_SIZE) a.history.remove(a.history.size() - 1);
        newDay(a);
        List<String> q = list("quests");
        for (int i = 0; i < q.size(); i++) {
            String type = q.get(i).split(":")[0];
            a.questProgress[i] += statFor(type, h);
        }
        for (String type : new String[]{"PlayMatch", "KillEnemy", "HeadShotEnemy", "WinPvP"}) a.stats.merge(type, statFor(type, h), Integer::sum);
        a.passPoints += passPoint(0) + (h.result == AccountNetwork.RESULT_WIN ? passPoint(1) : 0) + (h.mvp ? passPoint(2) : 0) + h.kills * passPoint(3);
        Clan c = clans.get(a.clanId);
        if (c != null && h.result != AccountNetwork.RESULT_LEFT) {
            weekReset(c);
            String[] pts = data.getProperty("clan.chestPoints", "0:0:0").split(":");
            c.chestPoints += Integer.parseInt(pts[0]) + h.kills * Integer.parseInt(pts[1]) + (h.result == AccountNetwork.RESULT_WIN ? Integer.parseInt(pts[2]) : 0);
        }
        boolean boxed = box >= 0 && addBox(a, box);
        update(a);
        send(a, quests(a));
        return boxed;
    }

    static int statFor(String type, HistoryEntry h) {
        switch (type) {
            case "PlayMatch": return h.result == AccountNetwork.RESULT_LEFT ? 0 : 1;
            case "KillEnemy": return h.kills;
            case "HeadShotEnemy": return h.headshots;
            case "WinPvP": return h.result == AccountNetwork.RESULT_WIN ? 1 : 0;
            case "MVP": return h.mvp ? 1 : 0;
            default: return 0;
        }
    }

    // ===================================================================== estado

    static final class Account {
        int id;
        String nick, email = "", password, token, lang, country = "";
        int platform;
        boolean emailVerified, emailRewarded;
        long createdAt;
        int coins, cash, xp, kills, deaths, headshots, matches, wins, losses, quits, mvp, stars, healthKits, renameCards;
        final Map<String, Long> items = new LinkedHashMap<>();
        final Map<Integer, Long> characters = new LinkedHashMap<>();
        final Map<String, Long> gear = new LinkedHashMap<>();
        final Set<String> expiredItems = new LinkedHashSet<>();
        final Set<Integer> expiredCharacters = new LinkedHashSet<>();
        long bag2 = -1;
        final long[] vip = new long[4];
        final TreeMap<Integer, Integer> xpCards = new TreeMap<>();
        final List<Gift> gifts = new ArrayList<>();
        final Map<String, Integer> weaponLevels = new LinkedHashMap<>();
        final Map<String, String> skins = new LinkedHashMap<>();
        String[] bag1, bag2Items, gearOn;
        int activeBag, character = 1;
        final Map<Integer, Integer> friends = new LinkedHashMap<>();
        final Map<Integer, Integer> unread = new HashMap<>();
        int clanId;
        final Set<String> usedCodes = new HashSet<>();
        final List<MarketDeal> deals = new ArrayList<>();
        int day, freeSpins, vipSpins, coinSpins;
        int[] questProgress = new int[0];
        boolean[] questClaimed = new boolean[0];
        int passPoints;
        boolean passPremium;
        final Set<Integer> passFree = new HashSet<>(), passPaid = new HashSet<>();
        final Map<String, Integer> stats = new HashMap<>();
        String mailCode, resetCode;
        long mailAt, resetAt;
        int mailTries, resetTries;
        final List<HistoryEntry> history = new ArrayList<>();
        Connection conn;
        int roomId;

        Account() {
            for (String w : new String[]{"M4A1", "MP 412", "KNIFE AR7", "FRAG GRENADE"}) items.put(w, 0L);
            characters.put(1, 0L);
        }
    }

    static final class Clan {
        int id, leaderId, chestPoints, mmr = 1000, warWins, warLosses;
        String name, tag, xpBoostBy;
        long chestWeek, xpBoostUntil;
        final Set<Integer> members = new LinkedHashSet<>(), vices = new LinkedHashSet<>(), requests = new LinkedHashSet<>(), invites = new LinkedHashSet<>();
        final Map<Integer, Set<Integer>> chestOpened = new HashMap<>();
        final List<ClanWarEntry> wars = new ArrayList<>();
    }

    static final class Party {
        int id, clanId, leaderId;
        final Set<Integer> members = new LinkedHashSet<>(), ready = new HashSet<>();
        boolean searching, playing;
        long searchSince;
    }

    static final class Listing {
        int id, seller, price;
        Gift gift;
        long at;
    }
}
