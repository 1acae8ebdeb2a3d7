/*
 * Runs AccountClient against an AccountServer started once in this JVM for the whole class and
 * stopped after it. Each test connects its own clients, registers accounts whose nicks end in the
 * shared serial so no two clash within the run, sends requests, and polls with until until the
 * expected answer, profile update or notice arrives, failing after 10 s. Some tests read or change
 * the server's account records directly, inside synchronized(server), to learn a mailed code or
 * add coins; the match, war and room tests also drive GameClient into rooms the server hands out.
 */
package com.bravobex.game.net;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import unnamed.GameState;
import unnamed.WallpaperManager;

import static org.junit.jupiter.api.Assertions.*;

/** The project's AccountClient against the account server stand-in, on 127.0.0.1:27970. */
class AccountServerTest {

    /**
     * Shared by every test; built from AccountServer.loadData, so its accounts and tables are
     * whatever that data holds.
     */
    static AccountServer server;
    /**
     * Appended to nicks, clan names and tags, then incremented; it is never reset, so a test that
     * takes 3 leaves 4 for the next, and each name is new to the server within the run.
     */
    static int serial;

    @BeforeAll
    static void start() throws Exception {
        server = new AccountServer(AccountServer.loadData(), AccountNetwork.DEFAULT_PORT);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Checks the condition before sleeping 10 ms, so a condition already true returns at once; the
     * assertion fails the test once 10 s of wall time have gone. Many conditions poll or take from
     * a client, so each check can consume a message.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "no answer in 10 s");
            Thread.sleep(10);
        }
    }

    static <T> T await(AccountClient c, Class<T> type) throws InterruptedException {
        // A one-slot array, since the lambda cannot assign a local.
        Object[] got = new Object[1];
        until(() -> {
            // Every message of another type polled here, null included, is dropped, so an answer
            // polled past earlier cannot be awaited later.
            Object o = c.poll();
            if (type.isInstance(o)) got[0] = o;
            return got[0] != null;
        });
        return type.cast(got[0]);
    }

    static AccountClient connect() throws InterruptedException {
        AccountClient c = new AccountClient();
        c.connect();
        // Anything the client reports before CONNECTED is discarded.
        until(() -> c.poll() == AccountClient.CONNECTED);
        return c;
    }

    /**
     * Every account gets the password "secret" and a mail address built from its nick; the first
     * AuthResult is returned whether or not registration succeeded.
     */
    static AccountNetwork.AuthResult register(AccountClient c, String nick) throws InterruptedException {
        AccountNetwork.Register r = new AccountNetwork.Register();
        r.nick = nick;
        r.password = "secret";
        r.email = nick + "@example.com";
        c.send(r);
        return await(c, AccountNetwork.AuthResult.class);
    }

    static AccountNetwork.FriendNotice notice(AccountClient c, int kind) throws InterruptedException {
        AccountNetwork.FriendNotice[] got = new AccountNetwork.FriendNotice[1];
        until(() -> {
            // Notices come from their own queue, apart from poll; notices of other kinds are taken
            // and dropped.
            AccountNetwork.FriendNotice n = c.pollNotice();
            if (n != null && n.kind == kind) got[0] = n;
            return got[0] != null;
        });
        return got[0];
    }

    @Test
    void registerLoginWithTokenAndBuy() throws Exception {
        AccountClient first = connect();
        AccountNetwork.AuthResult reg = register(first, "buyer" + serial++);
        assertTrue(reg.ok, reg.reason);
        // The first connection is closed so the login below comes from a new one, with the
        // registration token as its only credential.
        first.close();

        AccountClient c = connect();
        AccountNetwork.Login login = new AccountNetwork.Login();
        login.token = reg.token;
        c.send(login);
        AccountNetwork.AuthResult auth = await(c, AccountNetwork.AuthResult.class);
        assertTrue(auth.ok, auth.reason);
        // The token leads to the same account: the profile ids match.
        assertEquals(reg.profile.id, auth.profile.id);

        // a weapon the shop sells for coins: the balance falls by its price and the weapon is owned
        AccountNetwork.ShopTable shop = auth.shop;
        int row = 0;
        while (shop.weaponCoins[row] <= 0 || Arrays.asList(auth.profile.items).contains(shop.weapons[row])) row++;
        int coins = auth.profile.coins;
        AccountNetwork.Buy buy = new AccountNetwork.Buy();
        buy.kind = AccountNetwork.BUY_WEAPON;
        buy.name = shop.weapons[row];
        buy.days = shop.weaponDays[row];
        c.send(buy);
        // BuyResult only reports success; the new item and balance come in a later profile update,
        // hence the wait before the balance check.
        assertTrue(await(c, AccountNetwork.BuyResult.class).ok);
        String bought = shop.weapons[row];
        until(() -> Arrays.asList(c.profile.items).contains(bought));
        // For example, 5000 coins and a price of 1200 must leave 3800.
        assertEquals(coins - shop.weaponCoins[row], c.profile.coins);

        // a price in cash is refused: the stand-in credits no cash
        int cashRow = 0;
        while (shop.weaponCash[cashRow] <= 0) cashRow++;
        // The same Buy object is reused with the cash row's name and days; that row need not be
        // the coin row found above.
        buy.name = shop.weapons[cashRow];
        buy.days = shop.weaponDays[cashRow];
        buy.cash = true;
        c.send(buy);
        AccountNetwork.BuyResult refused = await(c, AccountNetwork.BuyResult.class);
        assertFalse(refused.ok);
        // A refusal carries a reason text.
        assertNotNull(refused.reason);
        c.close();
    }

    @Test
    void vipBoughtWithCoinsLendsItsSkinsForItsTime() throws Exception {
        AccountClient c = connect();
        register(c, "vip" + serial++);
        AccountNetwork.Buy buy = new AccountNetwork.Buy();
        buy.kind = AccountNetwork.BUY_VIP;
        buy.name = "VIP1";
        buy.days = 3;
        c.send(buy);
        AccountNetwork.BuyResult bought = await(c, AccountNetwork.BuyResult.class);
        assertTrue(bought.ok, bought.reason);
        // The VIP lends "M4A1 CAMO"; its remaining seconds must equal the VIP's within one second,
        // so the lent skin runs out with the VIP.
        until(() -> Arrays.asList(c.profile.items).contains("M4A1 CAMO"));
        int i = Arrays.asList(c.profile.items).indexOf("M4A1 CAMO");
        assertEquals(c.profile.vipSeconds, c.profile.itemSeconds[i], 1);

        // the lent skin is kept as the weapon's choice, as an own item would be
        AccountNetwork.SetWeaponSkin skin = new AccountNetwork.SetWeaponSkin();
        skin.weapon = "M4A1";
        skin.skin = "M4A1 CAMO";
        c.send(skin);
        until(() -> Arrays.asList(c.profile.skinChoices).contains("M4A1 CAMO"));
        c.close();
    }

    @Test
    void friendRequestAnsweredBetweenTwoClients() throws Exception {
        AccountClient a = connect();
        AccountClient b = connect();
        AccountNetwork.AuthResult ra = register(a, "alice" + serial++);
        AccountNetwork.AuthResult rb = register(b, "bob" + serial++);

        // The request goes by nick; the answer further down goes by account id.
        AccountNetwork.AddFriend add = new AccountNetwork.AddFriend();
        add.nick = rb.profile.nick;
        a.send(add);
        // Bob's client gets a request notice naming Alice, and its friend list then shows her as
        // received.
        assertEquals(ra.profile.nick, notice(b, AccountNetwork.NOTICE_REQUEST).nick);
        until(() -> b.friendState(ra.profile.nick) == AccountNetwork.FRIEND_RECEIVED);

        AccountNetwork.AnswerFriend answer = new AccountNetwork.AnswerFriend();
        answer.id = ra.profile.id;
        answer.accept = true;
        // Accepting makes Alice's client get an accepted notice naming Bob, and her list then
        // shows him as a friend.
        b.send(answer);
        assertEquals(rb.profile.nick, notice(a, AccountNetwork.NOTICE_ACCEPTED).nick);
        until(() -> a.friendState(rb.profile.nick) == AccountNetwork.FRIEND_OK);
        a.close();
        b.close();
    }

    /**
     * Sends a request and returns the first answer of the given class, dropping other messages
     * polled meanwhile.
     */
    static <T> T ask(AccountClient c, Object request, Class<T> answer) throws InterruptedException {
        c.send(request);
        return await(c, answer);
    }

    static String boxCode(AccountClient c) {
        // Code of the first box gift in the latest profile the client holds, or null when it has
        // none.
        for (AccountNetwork.Gift g : c.profile.gifts) if (g.kind == AccountNetwork.GIFT_BOX) return g.code;
        return null;
    }

    @Test
    void passwordResetAndEmailVerification() throws Exception {
        AccountClient c = connect();
        String nick = register(c, "mail" + serial++).profile.nick;
        AccountNetwork.EmailVerifyRequest ask = new AccountNetwork.EmailVerifyRequest();
        // A new account asks for verification and is told the mail was sent.
        assertEquals(AccountNetwork.MAIL_SENT, ask(c, ask, AccountNetwork.EmailResult.class).status);
        AccountNetwork.EmailVerifyConfirm confirm = new AccountNetwork.EmailVerifyConfirm();
        confirm.code = "000000x";
        // A made-up code is refused with MAIL_WRONG_CODE.
        assertEquals(AccountNetwork.MAIL_WRONG_CODE, ask(c, confirm, AccountNetwork.EmailResult.class).status);
        int coins = c.profile.coins;
        // The real code is read from the server's account record while holding the server object's
        // lock.
        synchronized (server) {
            confirm.code = server.byNick(nick).mailCode; // the code the stand-in printed as mailed
        }
        AccountNetwork.EmailResult ok = ask(c, confirm, AccountNetwork.EmailResult.class);
        assertEquals(AccountNetwork.MAIL_OK, ok.status);
        // Verifying pays a coin reward that the profile then shows, e.g. 1000 coins and a reward
        // of 200 give 1200 with emailVerified set.
        assertTrue(ok.coins > 0);
        until(() -> c.profile.emailVerified && c.profile.coins == coins + ok.coins);
        c.close();

        // A fresh connection that never logs in asks for the reset, naming the account by nick in
        // who.
        AccountClient d = connect();
        AccountNetwork.PasswordResetRequest reset = new AccountNetwork.PasswordResetRequest();
        reset.who = nick;
        assertEquals(AccountNetwork.MAIL_SENT, ask(d, reset, AccountNetwork.PasswordResetResult.class).status);
        AccountNetwork.PasswordResetConfirm set = new AccountNetwork.PasswordResetConfirm();
        set.who = nick;
        set.code = "000000x";
        set.password = "newsecret";
        assertEquals(AccountNetwork.MAIL_WRONG_CODE, ask(d, set, AccountNetwork.PasswordResetResult.class).status);
        synchronized (server) {
            // The reset code is again taken straight from the account record.
            set.code = server.byNick(nick).resetCode;
        }
        AccountNetwork.PasswordResetResult done = ask(d, set, AccountNetwork.PasswordResetResult.class);
        assertTrue(done.done);
        AccountNetwork.Login login = new AccountNetwork.Login();
        // The login uses the nick the reset reports, with the new password.
        login.nick = done.nick;
        login.password = "newsecret";
        assertTrue(ask(d, login, AccountNetwork.AuthResult.class).ok);
        d.close();
    }

    @Test
    void weaponUpgradeAndRenameCard() throws Exception {
        AccountClient c = connect(), other = connect();
        AccountNetwork.ShopTable shop = register(c, "upg" + serial++).shop;
        String taken = register(other, "taken" + serial++).profile.nick;

        // a new account's first M4A1 upgrade, then the next row's player level refused
        AccountNetwork.UpgradeWeapon up = new AccountNetwork.UpgradeWeapon();
        // A new account upgrades M4A1 once; the result reports level 1 and the profile then lists
        // M4A1 among its levelled weapons.
        up.name = "M4A1";
        AccountNetwork.UpgradeResult first = ask(c, up, AccountNetwork.UpgradeResult.class);
        assertTrue(first.ok, first.reason);
        assertEquals(1, first.level);
        until(() -> Arrays.asList(c.profile.levelWeapons).contains("M4A1"));
        // Asking from level 1 for the next step is refused for player level: the reason must end
        // in a space and the required level of the shop row that takes M4A1 to 2.
        up.level = 1;
        AccountNetwork.UpgradeResult second = ask(c, up, AccountNetwork.UpgradeResult.class);
        assertFalse(second.ok);
        // Finds that row; e.g. a required level of 5 means the reason ends in " 5".
        int row = 0;
        while (!shop.upgradeWeapons[row].equals("M4A1") || shop.upgradeTo[row] != 2) row++;
        assertTrue(second.reason.endsWith(" " + shop.upgradePlayerLevel[row]), second.reason);

        synchronized (server) {
            server.byNick(c.profile.nick).coins += 50000; // the card's price, over the starting coins
        }
        AccountNetwork.Buy card = new AccountNetwork.Buy();
        card.kind = AccountNetwork.BUY_RENAME_CARD;
        card.days = 1; // a row's count of cards
        // One rename card is bought; renaming to the nick the other account holds is refused, and
        // a fresh nick is accepted.
        assertTrue(ask(c, card, AccountNetwork.BuyResult.class).ok);
        AccountNetwork.Rename rename = new AccountNetwork.Rename();
        rename.nick = taken;
        assertFalse(ask(c, rename, AccountNetwork.RenameResult.class).ok);
        rename.nick = "renamed" + serial++;
        assertTrue(ask(c, rename, AccountNetwork.RenameResult.class).ok);
        // The rename uses the card up, so the count falls to 0 along with the nick change.
        until(() -> rename.nick.equals(c.profile.nick) && c.profile.renameCards == 0);
        c.close();
        other.close();
    }

    @Test
    void redeemCodeThenOpenTheBox() throws Exception {
        AccountClient c = connect();
        register(c, "code" + serial++);
        AccountNetwork.RedeemCode redeem = new AccountNetwork.RedeemCode();
        // An unknown code is refused.
        redeem.code = "NAOEXISTE000000";
        assertFalse(ask(c, redeem, AccountNetwork.RedeemResult.class).ok);
        redeem.code = "caixa-de-armas-001";
        // This code gives a box gift, which then shows up among the profile's gifts.
        AccountNetwork.RedeemResult got = ask(c, redeem, AccountNetwork.RedeemResult.class);
        assertTrue(got.ok, got.reason);
        assertEquals(AccountNetwork.GIFT_BOX, got.gift.kind);
        until(() -> boxCode(c) != null);

        // The box's own gift code is redeemed to open it: the answer carries a non-empty reel and
        // the item won, the box leaves the gifts and the item becomes owned.
        redeem.code = boxCode(c);
        AccountNetwork.RedeemResult opened = ask(c, redeem, AccountNetwork.RedeemResult.class);
        assertTrue(opened.ok, opened.reason);
        assertTrue(opened.reel.length > 0);
        until(() -> boxCode(c) == null && Arrays.asList(c.profile.items).contains(opened.gift.item));
        c.close();
    }

    @Test
    void marketListBuyAndCancel() throws Exception {
        AccountClient seller = connect(), buyer = connect();
        register(seller, "seller" + serial++);
        register(buyer, "client" + serial++);
        AccountNetwork.RedeemCode redeem = new AccountNetwork.RedeemCode();
        // The seller redeems a code so that it holds a box gift to sell.
        redeem.code = "CAIXADEARMAS001";
        assertTrue(ask(seller, redeem, AccountNetwork.RedeemResult.class).ok);
        until(() -> boxCode(seller) != null);
        // MarketData supplies the price bounds and fee percent used below.
        AccountNetwork.MarketData market = ask(seller, new AccountNetwork.MarketQuery(), AccountNetwork.MarketData.class);

        AccountNetwork.MarketSell sell = new AccountNetwork.MarketSell();
        sell.code = boxCode(seller);
        sell.price = market.maxPrice + 1;
        // One coin above maxPrice is refused; minPrice is accepted.
        assertFalse(ask(seller, sell, AccountNetwork.MarketResult.class).ok);
        sell.price = market.minPrice;
        assertTrue(ask(seller, sell, AccountNetwork.MarketResult.class).ok);
        // After a listing the server pushes MarketData whose mine holds the new listing, taken
        // here as the first entry.
        int id = await(seller, AccountNetwork.MarketData.class).mine[0].id;

        // the seller cancels, the box comes back, and is listed again for the buyer
        AccountNetwork.MarketCancel cancel = new AccountNetwork.MarketCancel();
        cancel.id = id;
        assertTrue(ask(seller, cancel, AccountNetwork.MarketResult.class).ok);
        until(() -> boxCode(seller) != null);
        sell.code = boxCode(seller);
        assertTrue(ask(seller, sell, AccountNetwork.MarketResult.class).ok);
        // Balances after the relisting, to compare once the sale is done.
        int sellerCoins = seller.profile.coins, buyerCoins = buyer.profile.coins;

        AccountNetwork.MarketListing offer = null;
        // The buyer picks the seller's listing from the offers; if several match, the last one is
        // kept.
        for (AccountNetwork.MarketListing l : ask(buyer, new AccountNetwork.MarketQuery(), AccountNetwork.MarketData.class).offers)
            if (l.seller.equals(seller.profile.nick)) offer = l;
        AccountNetwork.MarketBuy buy = new AccountNetwork.MarketBuy();
        buy.id = offer.id;
        // The buyer agrees to pay at most the listed price.
        buy.maxPrice = offer.price;
        assertTrue(ask(buyer, buy, AccountNetwork.MarketResult.class).ok);
        // the menu refreshes its coin labels when the result comes
        assertEquals(buyerCoins - offer.price, buyer.profile.coins);
        until(() -> boxCode(buyer) != null);
        // The seller gets the price less the fee, the fee rounded down by integer division; e.g.
        // price 55 and fee 10 give 55 - 550/100 = 55 - 5 = 50.
        int received = offer.price - offer.price * market.feePercent / 100;
        // The seller gets a MarketSold notice with that amount, and its balance then rises by it.
        assertEquals(received, await(seller, AccountNetwork.MarketSold.class).received);
        until(() -> seller.profile.coins == sellerCoins + received);
        seller.close();
        buyer.close();
    }

    @Test
    void luckyWheelFreeSpinOncePerDay() throws Exception {
        AccountClient c = connect();
        register(c, "wheel" + serial++);
        c.send(new AccountNetwork.GetWheel());
        // GetWheel's answer fills c.wheel; its day is sent back in the Spin.
        until(() -> c.wheel != null);
        AccountNetwork.Spin spin = new AccountNetwork.Spin();
        spin.kind = AccountNetwork.SPIN_FREE;
        spin.day = c.wheel.day;
        AccountNetwork.SpinResult[] got = new AccountNetwork.SpinResult[1];
        c.send(spin);
        // Spin results come from their own slot; the assignment inside the condition keeps the one
        // taken.
        until(() -> (got[0] = c.takeSpin()) != null);
        assertTrue(got[0].ok, got[0].reason);
        // After the free spin none is left, so sending the same spin again must be refused with a
        // reason.
        assertEquals(0, got[0].wheel.freeLeft);
        c.send(spin);
        until(() -> (got[0] = c.takeSpin()) != null);
        assertFalse(got[0].ok);
        assertNotNull(got[0].reason);
        c.close();
    }

    @Test
    void rankingsAndHistoryAfterACreditedMatch() throws Exception {
        AccountClient c = connect();
        String nick = register(c, "ranked" + serial++).profile.nick;
        int coins = c.profile.coins;
        // what a room's match server prints when its match ends (nick|team|result|kills|deaths|headshots|xp|coins|mvp|bot|left|box|stars)
        AccountServerRooms.Room room = new AccountServerRooms.Room();
        room.map = "Map01";
        // The account's line: team 1, a win, 90 kills, 2 deaths, 30 headshots, 400 XP, 250 coins,
        // MVP, not a bot, did not leave, box -1 and 3 stars; the bot line has no stars field.
        server.rooms.line(room, "ROOM PLAYER " + nick + "|1|" + AccountNetwork.RESULT_WIN + "|90|2|30|400|250|true|false|false|-1|3", null);
        server.rooms.line(room, "ROOM PLAYER Bot1|2|" + AccountNetwork.RESULT_LOSS + "|2|90|0|0|0|false|true|false|-1", null);
        server.rooms.line(room, "ROOM END 1 90 2 300", null);
        // The credited result reaches the profile: 90 kills, 250 more coins and 3 stars.
        until(() -> c.profile.kills == 90 && c.profile.coins == coins + 250);
        assertEquals(3, c.profile.stars);

        AccountNetwork.GetRanking rank = new AccountNetwork.GetRanking();
        rank.category = AccountNetwork.RANK_KILLS;
        c.send(rank);
        AccountNetwork.Ranking[] ranking = new AccountNetwork.Ranking[1];
        until(() -> (ranking[0] = c.takeRanking()) != null);
        // In the kills ranking this account must head the top list and get position 1.
        assertEquals(nick, ranking[0].top[0].nick);
        assertEquals(1, ranking[0].myPosition);

        c.send(new AccountNetwork.GetMatchHistory());
        AccountNetwork.MatchHistory[] history = new AccountNetwork.MatchHistory[1];
        until(() -> (history[0] = c.takeHistory()) != null);
        // The account's only match is the first history entry, a win on Map01.
        AccountNetwork.HistoryEntry match = history[0].matches[0];
        assertEquals(AccountNetwork.RESULT_WIN, match.result);
        assertEquals("Map01", match.map);
        AccountNetwork.GetMatchScore score = new AccountNetwork.GetMatchScore();
        score.matchId = match.matchId;
        c.send(score);
        AccountNetwork.MatchScore[] board = new AccountNetwork.MatchScore[1];
        until(() -> (board[0] = c.takeMatchScore()) != null);
        // Its scoreboard has one line per ROOM PLAYER line, two here; asking for match id -1
        // returns an answer with a reason.
        assertEquals(2, board[0].lines.length);
        score.matchId = -1;
        c.send(score);
        until(() -> (board[0] = c.takeMatchScore()) != null);
        assertNotNull(board[0].reason);
        c.close();
    }

    @Test
    void clanCreatedJoinedAndAPartyOfTwoStartsAWar() throws Exception {
        // Two clans, each with a party of two searching for a war; each array holds the leader,
        // then the member.
        AccountClient[] x = partyOfTwoSearching(), y = partyOfTwoSearching();
        // the two clans' parties are matched: each member joins the war room on his clan's team, and it starts by itself
        GameClient[] games = new GameClient[4];
        Network.JoinResponse[] joined = new Network.JoinResponse[4];
        Map<String, Integer> teams = new HashMap<>();
        for (int i = 0; i < 4; i++) {
            // Clients 0 and 1 come from x, 2 and 3 from y.
            AccountClient c = (i < 2 ? x : y)[i % 2];
            AccountNetwork.ClanWarFound[] found = new AccountNetwork.ClanWarFound[1];
            until(() -> (found[0] = c.takeWarFound()) != null);
            games[i] = new GameClient();
            // The found port is used for both TCP and UDP.
            games[i].connect(c.resolveHost(found[0].host), found[0].port, found[0].port);
            joined[i] = join(games[i], c.profile.nick, c.profile.clanTag, found[0].password);
            // found.team is 1-based; the name of the client's own team must read "[TAG] clan
            // name".
            assertEquals("[" + c.profile.clanTag + "] " + c.profile.clanName, joined[i].teamNames[found[0].team - 1]);
            teams.put(c.profile.nick, found[0].team);
        }
        // No one joins into a game already playing; the match must start on its own once all are
        // in, watched here on the last client to join.
        for (Network.JoinResponse j : joined) assertNotEquals(Network.STATE_PLAYING, j.state);
        Object[] start = new Object[1];
        until(() -> (start[0] = games[3].poll()) instanceof Network.MatchStart);
        // Every player in MatchStart is on the team the war gave to his nick.
        for (Network.PlayerInfo p : ((Network.MatchStart) start[0]).players) assertEquals(teams.get(p.name), p.team);
        // Closing all game clients leaves the war before its end, so the first clan's leader gets
        // a cancelled result naming the other clan's tag.
        for (GameClient g : games) g.close();
        // left before its end: the war is cancelled, against the other clan
        AccountNetwork.ClanWarResult[] cancelled = new AccountNetwork.ClanWarResult[1];
        until(() -> (cancelled[0] = x[0].takeWarResult()) != null);
        assertTrue(cancelled[0].cancelled);
        assertEquals(y[0].profile.clanTag, cancelled[0].enemyTag);
        for (AccountClient c : x) c.close();
        for (AccountClient c : y) c.close();
    }

    /** A new clan's leader and member, in a war party of two that searches. */
    static AccountClient[] partyOfTwoSearching() throws Exception {
        AccountClient leader = connect(), member = connect();
        register(leader, "chief" + serial++);
        register(member, "grunt" + serial++);
        AccountNetwork.CreateClan create = new AccountNetwork.CreateClan();
        // Name and tag use the same serial value, e.g. "Clan 7" and "CL7", since the
        // post-increment in the tag yields the old value.
        create.name = "Clan " + serial;
        create.tag = "B!";
        // The tag "B!" is refused first; the CL tag is accepted and followed by a ClanInfo with
        // the new clan's id.
        assertFalse(ask(leader, create, AccountNetwork.ClanResult.class).ok);
        create.tag = "CL" + serial++;
        assertTrue(ask(leader, create, AccountNetwork.ClanResult.class).ok);
        int clanId = await(leader, AccountNetwork.ClanInfo.class).id;

        AccountNetwork.ClanAction request = new AccountNetwork.ClanAction();
        request.action = AccountNetwork.CLAN_REQUEST;
        request.clanId = clanId;
        member.send(request);
        // The member's join request reaches the leader as a clan-request notice; the leader
        // accepts it by account id and the member's profile then shows the clan.
        assertEquals(member.profile.nick, notice(leader, AccountNetwork.NOTICE_CLAN_REQUEST).nick);
        AccountNetwork.ClanAction accept = new AccountNetwork.ClanAction();
        accept.action = AccountNetwork.CLAN_ACCEPT_REQUEST;
        accept.accountId = member.profile.id;
        leader.send(accept);
        until(() -> member.profile.clanId == clanId);

        // a party of one may not start; the leader's party of two may, the member ready
        leader.war(AccountNetwork.WAR_CREATE, 0, 0);
        until(() -> leader.clanWar != null && leader.clanWar.myParty != 0);
        int party = leader.clanWar.myParty;
        leader.war(AccountNetwork.WAR_START, party, 0);
        until(() -> leader.takeWarReason() != null);
        // The leader invites the member, who joins that party and marks himself ready; the wait
        // holds until the member sees two members, the second ready.
        leader.war(AccountNetwork.WAR_INVITE, party, member.profile.id);
        AccountNetwork.ClanWarInvite[] invite = new AccountNetwork.ClanWarInvite[1];
        until(() -> (invite[0] = member.takeWarInvite()) != null);
        member.war(AccountNetwork.WAR_JOIN, invite[0].partyId, 0);
        member.war(AccountNetwork.WAR_READY, invite[0].partyId, 0);
        until(() -> member.clanWar != null && member.clanWar.members.length == 2 && member.clanWar.members[1].ready);
        leader.war(AccountNetwork.WAR_START, party, 0);
        String[] refused = new String[1];
        // After the second start the party is searching or already playing; a reason taken
        // meanwhile is shown if the assertion fails.
        until(() -> leader.clanWar.searching || leader.clanWar.playing || (refused[0] = leader.takeWarReason()) != null);
        assertTrue(leader.clanWar.searching || leader.clanWar.playing, refused[0]);
        return new AccountClient[]{leader, member};
    }

    @Test
    void onlineRoomIsListedAndJoinedWithItsPassword() throws Exception {
        AccountClient c = connect();
        register(c, "owner" + serial++);
        // A team deathmatch room for 4 players with a password; the server must report it made and
        // dedicated.
        AccountNetwork.CreateRoom create = new AccountNetwork.CreateRoom();
        create.roomName = "Sala " + serial;
        create.map = "Map01";
        create.mode = Network.MODE_TEAM_DEATHMATCH;
        create.maxPlayers = 4;
        create.scoreLimit = 10;
        create.password = "1234";
        AccountNetwork.RoomResult made = ask(c, create, AccountNetwork.RoomResult.class);
        assertTrue(made.ok && made.dedicated, made.reason);

        AccountNetwork.RoomEntry listed = null;
        // The room is found in the list by the id from the result; it keeps its name and shows as
        // locked.
        for (AccountNetwork.RoomEntry e : ask(c, new AccountNetwork.ListRooms(), AccountNetwork.RoomList.class).rooms)
            if (e.id == made.roomId) listed = e;
        assertEquals(create.roomName, listed.name);
        assertTrue(listed.locked);
        // A wrong password is not accepted; the right one is.
        assertFalse(join(c.resolveHost(listed.host), listed, "4321").accepted);
        assertTrue(join(c.resolveHost(listed.host), listed, "1234").accepted);
        c.close();
    }

    /**
     * Joins the listed room under a fresh name and no clan, closing the game client whatever the
     * outcome.
     */
    static Network.JoinResponse join(String host, AccountNetwork.RoomEntry room, String password) throws Exception {
        GameClient g = new GameClient();
        try {
            g.connect(host, room.port, room.udpPort);
            return join(g, "P" + serial++, null, password);
        } finally {
            g.close();
        }
    }

    /** Sends the JoinRequest the game sends (name, clan tag, room password) and waits for the answer. */
    static Network.JoinResponse join(GameClient g, String name, String clan, String password) throws Exception {
        Network.JoinRequest r = new Network.JoinRequest();
        r.name = name;
        r.clan = clan;
        r.password = password;
        g.sendTCP(r);
        Object[] got = new Object[1];
        // Messages polled before the JoinResponse are dropped.
        until(() -> (got[0] = g.poll()) instanceof Network.JoinResponse);
        return (Network.JoinResponse) got[0];
    }

    @Test
    void wallpaperNamedByTheServerIsFetchedAndKept() throws Exception {
        File home = java.nio.file.Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath()); // the settings and the kept image stay out of the real home
        // A headless libGDX application is made only if none exists yet.
        if (Gdx.app == null) new HeadlessApplication(new ApplicationAdapter() {}, new HeadlessApplicationConfiguration());
        // the headless backend has no GL; a texture only needs GL calls that do nothing
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);
        // The server's data names the wallpaper by a file path; the client must end up with the
        // name "libgdx64".
        server.data.setProperty("wallpaper", "src/main/resources/libgdx64.png");
        AccountClient c = connect();
        register(c, "paper" + serial++);
        // update is called on every check until the fetched wallpaper's name is set.
        until(() -> {
            WallpaperManager.update(c);
            return "libgdx64".equals(GameState.wallpaperName);
        });
        // The kept copy lies under .gwm/wallpapers in the temporary home, named by the wallpaper
        // name and its CRC in hex.
        assertTrue(new File(home, ".gwm/wallpapers/libgdx64-" + Integer.toHexString(GameState.wallpaperCrc) + ".png").isFile());
        WallpaperManager.reset();
        assertNotNull(WallpaperManager.getRegion()); // loaded again from the kept file
        c.close();
    }
}
