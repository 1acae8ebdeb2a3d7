package com.bravobex.game.net;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** The project's AccountClient against the account server stand-in, on 127.0.0.1:27970. */
class AccountServerTest {

    static AccountServer server;
    static int serial;

    @BeforeAll
    static void start() throws Exception {
        server = new AccountServer(AccountServer.loadData(), AccountNetwork.DEFAULT_PORT);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "no answer in 5 s");
            Thread.sleep(10);
        }
    }

    static <T> T await(AccountClient c, Class<T> type) throws InterruptedException {
        Object[] got = new Object[1];
        until(() -> {
            Object o = c.poll();
            if (type.isInstance(o)) got[0] = o;
            return got[0] != null;
        });
        return type.cast(got[0]);
    }

    static AccountClient connect() throws InterruptedException {
        AccountClient c = new AccountClient();
        c.connect();
        until(() -> c.poll() == AccountClient.CONNECTED);
        return c;
    }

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
        first.close();

        AccountClient c = connect();
        AccountNetwork.Login login = new AccountNetwork.Login();
        login.token = reg.token;
        c.send(login);
        AccountNetwork.AuthResult auth = await(c, AccountNetwork.AuthResult.class);
        assertTrue(auth.ok, auth.reason);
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
        assertTrue(await(c, AccountNetwork.BuyResult.class).ok);
        String bought = shop.weapons[row];
        until(() -> Arrays.asList(c.profile.items).contains(bought));
        assertEquals(coins - shop.weaponCoins[row], c.profile.coins);

        // a price in cash is refused: the stand-in credits no cash
        int cashRow = 0;
        while (shop.weaponCash[cashRow] <= 0) cashRow++;
        buy.name = shop.weapons[cashRow];
        buy.days = shop.weaponDays[cashRow];
        buy.cash = true;
        c.send(buy);
        AccountNetwork.BuyResult refused = await(c, AccountNetwork.BuyResult.class);
        assertFalse(refused.ok);
        assertNotNull(refused.reason);
        c.close();
    }

    @Test
    void friendRequestAnsweredBetweenTwoClients() throws Exception {
        AccountClient a = connect();
        AccountClient b = connect();
        AccountNetwork.AuthResult ra = register(a, "alice" + serial++);
        AccountNetwork.AuthResult rb = register(b, "bob" + serial++);

        AccountNetwork.AddFriend add = new AccountNetwork.AddFriend();
        add.nick = rb.profile.nick;
        a.send(add);
        assertEquals(ra.profile.nick, notice(b, AccountNetwork.NOTICE_REQUEST).nick);
        until(() -> b.friendState(ra.profile.nick) == AccountNetwork.FRIEND_RECEIVED);

        AccountNetwork.AnswerFriend answer = new AccountNetwork.AnswerFriend();
        answer.id = ra.profile.id;
        answer.accept = true;
        b.send(answer);
        assertEquals(rb.profile.nick, notice(a, AccountNetwork.NOTICE_ACCEPTED).nick);
        until(() -> a.friendState(rb.profile.nick) == AccountNetwork.FRIEND_OK);
        a.close();
        b.close();
    }
}
