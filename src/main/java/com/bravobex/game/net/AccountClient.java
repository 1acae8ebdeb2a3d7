/*
 * Keeps one TCP connection to the account server and turns what arrives on it into state that the
 * interface thread reads on its own schedule. The listener runs on the network thread and routes
 * each message by type. Handshake and session-end messages advance or close the connection. Most
 * replies go into single-slot volatile fields that the take methods read and clear. Invites,
 * notices and war results go into concurrent queues. Screen-backing data such as the wheel,
 * quests, pass, wallpaper, clan war and friends is kept in a field with a version counter that is
 * bumped on change. Anything else falls into the inbox drained by poll. connect must succeed
 * before any send does anything, and a disconnect wipes the data tied to the account.
 */
package com.bravobex.game.net;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Listener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import com.bravobex.game.net.AccountNetwork.CrashReport;
import com.bravobex.game.net.AccountNetwork.Friend;
import com.bravobex.game.net.AccountNetwork.FriendMessage;
import com.bravobex.game.net.AccountNetwork.FriendNotice;
import com.bravobex.game.net.AccountNetwork.LevelTable;
import com.bravobex.game.net.AccountNetwork.MatchHistory;
import com.bravobex.game.net.AccountNetwork.MatchScore;
import com.bravobex.game.net.AccountNetwork.PlayerProfile;
import com.bravobex.game.net.AccountNetwork.Profile;
import com.bravobex.game.net.AccountNetwork.Ranking;
import com.bravobex.game.net.AccountNetwork.RoomInvite;
import com.bravobex.game.net.AccountNetwork.ShopTable;

import unnamed.Localizer2;
import unnamed.CrashReporter;

/**
 * Conexão TCP da conta.
 * <p>
 * A rede roda em uma thread e a interface consome as mensagens por uma fila simples
 * ({@link #inbox}): a rede a alimenta, a interface a drena.
 * <p>
 * O endereço e a porta vêm de {@code servidor.properties}, no diretório de trabalho.
 * Sem o arquivo, vale o recurso embutido ({@value #BUILT_IN}).
 */
public class AccountClient {

	/**
	 * Resolved against the working directory; loadConfig reads it only when it is a regular file.
	 */
	public static final String CONFIG_FILE = "servidor.properties";
	/**
	 * Looked up as "/" + BUILT_IN, so the resource must sit at the classpath root.
	 */
	public static final String BUILT_IN = "gwm-server.properties";

	/** Mensagem interna enviada à {@link #poll()} quando a conexão cai ou falha. */
	public static final Object DISCONNECTED = new Object();

	/** Mensagem interna enviada quando a conexão estabelece sem login automático. */
	public static final Object CONNECTED = new Object();

	public final String host;
	/**
	 * A missing or non-numeric "port" leaves 27970: " 28000 " trims to 28000, while "abc" throws
	 * NumberFormatException and keeps the default.
	 */
	public final int port;

	/**
	 * Answers the server Hello, tracks per-connection readiness polled by connect, and is told to
	 * forget a connection on disconnect.
	 */
	private final SealedLink.Serialization sealed;
	private final Client client;
	/**
	 * Filled by the network thread and by the AccountConnect thread, and drained by the interface
	 * through poll, hence a lock-free concurrent queue.
	 */
	private final ConcurrentLinkedQueue<Object> inbox = new ConcurrentLinkedQueue<>();

	/** Estado da conexão, alterado em thread de rede e lido na thread de interface. */
	public enum State { IDLE, CONNECTING, CONNECTED, FAILED }
	/**
	 * Set to CONNECTING by connect on the caller thread, then to CONNECTED or FAILED on the
	 * AccountConnect thread, and to FAILED by disconnected; nothing shown sets it back to IDLE.
	 */
	private volatile State state = State.IDLE;

	/** Motivo da última falha, ou nulo. */
	public volatile String failReason;
	/**
	 * Set on a successful AuthResult and on ProfileUpdate, and nulled by SessionEnded, by a
	 * foreign protocol in Hello and by disconnected; loggedIn depends on it being non-null.
	 */
	public volatile Profile profile;

	/** Perfil recebido, consumido uma única vez pela interface. */
	private final AtomicReference<Profile> pendingProfile = new AtomicReference<>();

	/** Progressão recebida no login, consumida uma única vez. */
	private final AtomicReference<LevelTable> pendingLevels = new AtomicReference<>();

	/** Loja recebida no login, consumida uma única vez. */
	private final AtomicReference<ShopTable> pendingShop = new AtomicReference<>();

	/** Login aceito, consumido uma única vez. */
	private final AtomicBoolean pendingLogin = new AtomicBoolean();

	/** Resultado do uso de um kit de vida, consumido uma única vez pela partida. */
	private final AtomicReference<AccountNetwork.UseHealthKitResult> pendingKit = new AtomicReference<>();

	/** Caixas da partida, consumidas uma vez. */
	private final AtomicReference<AccountNetwork.MatchBoxes> pendingBoxes = new AtomicReference<>();

	/** Resposta do pedido de perfil de um jogador, guardada até a interface consumir. */
	private final AtomicReference<PlayerProfile> pendingPlayerProfile = new AtomicReference<>();

	/** Ranking geral, consumido uma única vez. */
	private final AtomicReference<Ranking> pendingRanking = new AtomicReference<>();

	/** Histórico de partidas, idem. */
	private final AtomicReference<MatchHistory> pendingHistory = new AtomicReference<>();

	/** Placar de uma partida encerrada, idem. */
	private final AtomicReference<MatchScore> pendingScore = new AtomicReference<>();

	/** Roleta guardada como as demais: a tela a consome sem perder o que chegar junto. */
	public volatile AccountNetwork.WheelState wheel;
	/**
	 * Bumped whenever wheel is replaced, by WheelState or by a SpinResult that carries a wheel; a
	 * screen compares it with the last value it saw.
	 */
	public volatile int wheelVersion;
	/**
	 * Set only by SpinResult, even when that result carries no wheel.
	 */
	private final AtomicReference<AccountNetwork.SpinResult> pendingSpin = new AtomicReference<>();

	/** Missões guardadas como a roleta: a tela consome sem perder o resultado. */
	public volatile AccountNetwork.QuestState quests;
	/**
	 * Bumped on QuestState and on a ClaimQuestResult that carries quests.
	 */
	public volatile int questsVersion;
	public volatile AccountNetwork.PassState pass;
	/**
	 * Bumped on PassState and on a PassClaimResult that carries pass.
	 */
	public volatile int passVersion;
	public volatile AccountNetwork.Wallpaper wallpaper;
	/**
	 * Counts Wallpaper descriptors; the image bytes travel separately through wallpaperPart.
	 */
	public volatile int wallpaperVersion;
	/**
	 * Published as {name, crc, bytes} only once the last part fills the buffer.
	 */
	private final AtomicReference<Object[]> wallpaperImage = new AtomicReference<>();
	/**
	 * Together with the next two fields, this is reassembly state that only wallpaperPart touches,
	 * on the network thread.
	 */
	private String wallpaperDownName;
	private int wallpaperDownCrc;
	private byte[] wallpaperDown;
	private final AtomicReference<AccountNetwork.PassClaimResult> pendingPassClaim = new AtomicReference<>();
	private final AtomicReference<AccountNetwork.ClaimQuestResult> pendingClaim = new AtomicReference<>();

	/** Estado da guerra de clãs, com versão para a tela detectar mudança. */
	public volatile AccountNetwork.ClanWarState clanWar;
	/**
	 * Bumped only when a ClanWarState with minSize zero or more replaces clanWar.
	 */
	public volatile int clanWarVersion;
	/**
	 * Kept even when the same ClanWarState is not applied as state.
	 */
	private final AtomicReference<String> pendingWarReason = new AtomicReference<>();
	/**
	 * A queue, so several invites arriving together are all kept in arrival order.
	 */
	private final ConcurrentLinkedQueue<AccountNetwork.ClanWarInvite> warInvites = new ConcurrentLinkedQueue<>();
	private final AtomicReference<AccountNetwork.ClanWarFound> pendingWarFound = new AtomicReference<>();
	/**
	 * Arrival time used by takeWarFound to drop a found match older than 60000 ms.
	 */
	private volatile long pendingWarFoundAt;
	private final ConcurrentLinkedQueue<AccountNetwork.ClanWarResult> warResults = new ConcurrentLinkedQueue<>();

	/**
	 * Lista de amigos mais a versão em {@code friendsVersion} para a interface detectar
	 * mudança sem comparar a lista inteira a cada quadro.
	 */
	public volatile Friend[] friends = new Friend[0];
	/**
	 * Bumped when the friends summary changes, when an unread count changes and on disconnect.
	 */
	public volatile int friendsVersion;

	/** Conversas por amigo, a mensagem mais recente por último. */
	public final java.util.Map<Integer, java.util.List<FriendMessage>> chats = new java.util.concurrent.ConcurrentHashMap<>();
	/**
	 * Bumped on every stored message, on every full conversation received and on disconnect.
	 */
	public volatile int chatVersion;
	/** Amigo com a conversa aberta, para uma resposta chegada nem ser contada não lida. */
	public volatile int openChat;

	/** Convite de sala pendente e o instante em que chegou, para expirar pelo tempo. */
	private final ConcurrentLinkedQueue<Object[]> invites = new ConcurrentLinkedQueue<>();
	/**
	 * takeInvite compares each invite's age in ms against 120 * 1000 = 120000.
	 */
	public static final int INVITE_SECONDS = 120;

	/** Avisos de amigos, drenados por quem quiser mostrar na tela. */
	private final ConcurrentLinkedQueue<FriendNotice> notices = new ConcurrentLinkedQueue<>();

	/** Recebe as mensagens da sala sem passar pela fila. */
	public volatile Consumer<Object> onHostMessage;
	/**
	 * Same value the constructor passes to setTimeout.
	 */
	public static final int TIMEOUT_MS = 30000;
	/** Motivo do fim da sessão (0 = ativa, 3 = versão desatualizada). */
	public volatile int sessionEnded;
	/**
	 * Recorded only when Hello carries a protocol other than 0 or 56.
	 */
	public volatile int serverProtocol;

	/** Indica se já houve uma medida de ping; a primeira leitura devolve -1. */
	private volatile boolean pingAsked;

	/**
	 * The order matters: config comes before the seal and the client, classes are registered and
	 * the listener added before start, and start launches the kryonet update thread on which every
	 * callback below runs.
	 */
	public AccountClient() {
		Properties cfg = loadConfig();
		host = cfg.getProperty("host", "127.0.0.1").trim();
		int parsed = 27970;
		try {
			parsed = Integer.parseInt(cfg.getProperty("port", String.valueOf(parsed)).trim());
		} catch (NumberFormatException ignored) {
		}
		port = parsed;
		// A chave do servidor vem do mesmo .properties de host e porta
		sealed = SealedLink.Serialization.client(cfg.getProperty("serverKey", ""));
		// Both buffers are 16384 bytes, with the seal layer wrapping serialization.
		client = new SafeClient(16384, 16384, sealed);
		client.setTimeout(30000);
		// Done before any connect, so the serializer knows every message class before the first
		// packet.
		AccountNetwork.register(client);
		client.addListener(new Listener() {
			@Override
			public void received(com.esotericsoftware.kryonet.Connection connection, Object obj) {
				// Keepalives and other framework packets are kryonet internals and never reach the
				// game.
				if (obj instanceof com.esotericsoftware.kryonet.FrameworkMessage) return;

				// Aperto de mão da camada lacrada
				if (obj instanceof SealedLink.Hello) {
					int protocol = ((SealedLink.Hello) obj).protocol;
					// Only 0 and 56 are accepted; any other value ends the session as outdated (3)
					// without answering the handshake.
					if (protocol != 0 && protocol != 56) {
						// Protocolo diferente: a sessão acaba como desatualizada
						serverProtocol = protocol;
						sessionEnded = 3;
						profile = null;
						// The close runs on a separate thread rather than inside this callback.
						closeOutsideNetworkThread(connection);
						return;
					}
					// A null result means the server's key did not match; the connection is then
					// closed without a Start.
					SealedLink.Start start = sealed.answer(connection, (SealedLink.Hello) obj);
					if (start == null) {
						// Chave diferente da esperada
						failReason = Localizer2.pick("Servidor com chave diferente da esperada (rede insegura?)", "Server key does not match (unsafe network?)");
						closeOutsideNetworkThread(connection);
					} else {
						// Once Start is sent, sealed.ready becomes true, and that is what the
						// connect thread waits for.
						connection.sendTCP(start);
					}
					return;
				}

				// Aviso de sessão encerrada: guarda o motivo, com 1 como piso.
				if (obj instanceof AccountNetwork.SessionEnded) {
					int r = ((AccountNetwork.SessionEnded) obj).reason;
					// A reason of 0 or below becomes 1, so this message never leaves sessionEnded
					// at 0; a reason of 3 makes outdated() true.
					sessionEnded = Math.max(1, r);
					profile = null;
					closeOutsideNetworkThread(connection);
					return;
				}

				// Login aceito: guarda níveis, loja e perfil; a mensagem segue também para a fila
				if (obj instanceof AccountNetwork.AuthResult && ((AccountNetwork.AuthResult) obj).ok) {
					// A conta voltou: queda anterior não vale mais
					sessionEnded = 0;
					// A null levels or shop leaves any earlier unconsumed value in place rather
					// than clearing it.
					if (((AccountNetwork.AuthResult) obj).levels != null) pendingLevels.set(((AccountNetwork.AuthResult) obj).levels);
					if (((AccountNetwork.AuthResult) obj).shop != null) pendingShop.set(((AccountNetwork.AuthResult) obj).shop);
					// The profile and the one-shot copy get the same object. With no return here,
					// the AuthResult also falls through to inbox.add below, as does a failed
					// AuthResult.
					profile = ((AccountNetwork.AuthResult) obj).profile; pendingProfile.set(profile);
					// Crash reports are then sent on their own daemon thread so file reading does
					// not stall this callback.
					pendingLogin.set(true);
					// Erros salvos de sessões anteriores vão agora
					sendCrashReports(connection);
				}
				// Perfil atualizado fora do login
				if (obj instanceof AccountNetwork.ProfileUpdate) {
					profile = ((AccountNetwork.ProfileUpdate) obj).profile; pendingProfile.set(profile);
					return;
				}
				if (obj instanceof AccountNetwork.UseHealthKitResult) {
					pendingKit.set((AccountNetwork.UseHealthKitResult) obj);
					return;
				}
				// Caixas do início de partida
				if (obj instanceof AccountNetwork.MatchBoxes) {
					pendingBoxes.set((AccountNetwork.MatchBoxes) obj);
					return;
				}
				// Amigos e conversas
				if (obj instanceof AccountNetwork.FriendList) {
					Friend[] fl = ((AccountNetwork.FriendList) obj).friends;
					// A null list becomes an empty array, so friends is never null.
					if (fl == null) fl = new Friend[0];
					// A conversa aberta já está lida
					for (Friend f : fl) if (f.id == openChat) f.unread = 0;
					// Só versiona quando algo mudou de fato
					String key = friendsKey(fl);
					// Unread counts for the open chat are zeroed before the summary is built, so
					// the comparison sees the state the interface will show; an unchanged summary
					// keeps the old array and version.
					if (!key.equals(friendsKey)) {
						friendsKey = key;
						friends = fl;
						friendsVersion++;
					}
					return;
				}
				if (obj instanceof AccountNetwork.FriendMessage) {
					friendMessage((AccountNetwork.FriendMessage) obj);
					return;
				}
				if (obj instanceof AccountNetwork.FriendChat) {
					AccountNetwork.FriendChat ch = (AccountNetwork.FriendChat) obj;
					// Copy-on-write, so the interface can iterate a conversation while
					// friendMessage appends to it on this thread.
					java.util.concurrent.CopyOnWriteArrayList<FriendMessage> l = new java.util.concurrent.CopyOnWriteArrayList<>();
					if (ch.messages != null) java.util.Collections.addAll(l, ch.messages);
					// Replaces the whole conversation with the server's copy instead of merging.
					chats.put(ch.friendId, l);
					Friend f = friend(ch.friendId);
					// Looks the friend up in the current friends array; a friend not in the list
					// leaves the counts alone.
					if (f != null && f.unread > 0) {
						// A conversa recebida conta como lida
						f.unread = 0;
						friendsVersion++;
					}
					chatVersion++;
					return;
				}
				if (obj instanceof AccountNetwork.RoomInvite) {
					RoomInvite inv = (RoomInvite) obj;
					// A null room discards the invite with no notice.
					if (inv.room == null) return;     // sem sala: descarta
					// The arrival time is boxed as a Long at index 1, and takeInvite casts it
					// back.
					invites.add(new Object[] { inv, System.currentTimeMillis() });
					FriendNotice n = new FriendNotice();
					// Each kept invite also raises a notice of kind 13 carrying the sender's nick.
					n.kind = 13;
					n.nick = inv.from;
					notices.add(n);
					return;
				}
				// Avisos de amigos (mensagem recebida, pedido, chegada de amigo)
				if (obj instanceof AccountNetwork.FriendNotice) {
					notices.add((FriendNotice) obj);
					return;
				}
				// Respostas guardadas até a interface consumir
				if (obj instanceof AccountNetwork.PlayerProfile) {
					pendingPlayerProfile.set((PlayerProfile) obj);
					return;
				}
				if (obj instanceof AccountNetwork.Ranking) {
					pendingRanking.set((Ranking) obj);
					return;
				}
				if (obj instanceof AccountNetwork.MatchHistory) {
					pendingHistory.set((MatchHistory) obj);
					return;
				}
				if (obj instanceof AccountNetwork.MatchScore) {
					pendingScore.set((MatchScore) obj);
					return;
				}
				if (obj instanceof AccountNetwork.WheelState) {
					wheel = (AccountNetwork.WheelState) obj;
					wheelVersion++;
					return;
				}
				if (obj instanceof AccountNetwork.SpinResult) {
					AccountNetwork.SpinResult r = (AccountNetwork.SpinResult) obj;
					// O sorteio pode trazer o estado novo da roleta
					if (r.wheel != null) { wheel = r.wheel; wheelVersion++; }
					pendingSpin.set(r);
					return;
				}
				if (obj instanceof AccountNetwork.Wallpaper) {
					wallpaper = (AccountNetwork.Wallpaper) obj;
					wallpaperVersion++;
					return;
				}
				if (obj instanceof AccountNetwork.WallpaperPart) {
					wallpaperPart((AccountNetwork.WallpaperPart) obj);
					return;
				}
				if (obj instanceof AccountNetwork.PassState) {
					pass = (AccountNetwork.PassState) obj;
					passVersion++;
					return;
				}
				if (obj instanceof AccountNetwork.PassClaimResult) {
					AccountNetwork.PassClaimResult r = (AccountNetwork.PassClaimResult) obj;
					if (r.pass != null) { pass = r.pass; passVersion++; }
					pendingPassClaim.set(r);
					return;
				}
				if (obj instanceof AccountNetwork.QuestState) {
					quests = (AccountNetwork.QuestState) obj;
					questsVersion++;
					return;
				}
				if (obj instanceof AccountNetwork.ClaimQuestResult) {
					AccountNetwork.ClaimQuestResult r = (AccountNetwork.ClaimQuestResult) obj;
					if (r.quests != null) { quests = r.quests; questsVersion++; }
					pendingClaim.set(r);
					return;
				}
				// Guerra de clãs: estado, convites, adversário achado e resultado.
				if (obj instanceof AccountNetwork.ClanWarState) {
					AccountNetwork.ClanWarState st = (AccountNetwork.ClanWarState) obj;
					// The reason is kept whether or not the state itself is applied below.
					if (st.reason != null) pendingWarReason.set(st.reason);
					// With minSize below zero, only the reason (if any) is taken from the message.
					if (st.minSize >= 0) { clanWar = st; clanWarVersion++; }
					return;
				}
				if (obj instanceof AccountNetwork.ClanWarInvite) {
					warInvites.add((AccountNetwork.ClanWarInvite) obj);
					return;
				}
				if (obj instanceof AccountNetwork.ClanWarFound) {
					pendingWarFound.set((AccountNetwork.ClanWarFound) obj);
					// The arrival is stamped here, and takeWarFound measures the 60000 ms window
					// from this value.
					pendingWarFoundAt = System.currentTimeMillis();
					return;
				}
				if (obj instanceof AccountNetwork.ClanWarResult) {
					warResults.add((AccountNetwork.ClanWarResult) obj);
					return;
				}
				// Mensagens da sala vão direto ao callback registrado, sem passar pela fila.
				if (obj instanceof AccountNetwork.RoomMember
					|| obj instanceof AccountNetwork.MemberKit) {
					// The volatile is read once into a local so a concurrent change cannot slip
					// between the null check and the call; with no callback the message is
					// dropped.
					java.util.function.Consumer<Object> ch = onHostMessage;
					if (ch != null) ch.accept(obj);
					return;
				}
				// Everything not routed above ends up here, including every AuthResult.
				inbox.add(obj);
			}

			@Override
			public void disconnected(com.esotericsoftware.kryonet.Connection connection) {
				// Drops this connection's seal state so the next connect starts a fresh handshake.
				sealed.forget(connection);
				state = State.FAILED;
				profile = null;
				// Dados da conta deixam de valer quando a sessão cai
				friends = new Friend[0];
				friendsKey = "";
				friendsVersion++;
				chats.clear();
				chatVersion++;
				invites.clear();
				// Estado da conta anterior não pode mostrar roleta/missões depois
				wheel = null;
				quests = null;
				pass = null;
				// Queued after the state changes, so an interface that polls this marker already
				// sees FAILED.
				inbox.add(DISCONNECTED);
			}
		});
		client.start();
	}

	/** Fecha a conexão fora da thread de rede. */
	private static void closeOutsideNetworkThread(com.esotericsoftware.kryonet.Connection connection) {
		// A daemon thread, so a pending close never keeps the JVM alive.
		Thread t = new Thread(connection::close, "AccountClose");
		t.setDaemon(true);
		t.start();
	}

	/** Lê o endereço do servidor, do arquivo local ou do recurso embutido. */
	private static Properties loadConfig() {
		Properties p = new Properties();
		// The local file wins whenever it exists as a regular file; otherwise the classpath
		// resource is used. A missing resource gives a null stream, which the try-with-resources
		// accepts and the null check skips, leaving every default in force.
		File override = new File(CONFIG_FILE);
		try (InputStream in = override.isFile() ? new FileInputStream(override)
			: AccountClient.class.getResourceAsStream("/" + BUILT_IN)) {
			if (in != null) p.load(in);
		} catch (Exception ignored) {
			// arquivo ilegível: segue com os padrões
		}
		return p;
	}

	public State state() { return state; }

	/** Marca a sessão como morta por versão desatualizada. */
	public void markOutdated() { sessionEnded = 3; }
	/** True quando a sessão acabou por versão antiga do jogo. */
	public boolean outdated() { return sessionEnded == 3; }
	/** Zera a queda anterior. */
	public void resumeSession() { sessionEnded = 0; }
	/** Reconecta com login automático, se a sessão não foi encerrada. */
	public void reconnect(AccountNetwork.Login login) {
		// Does nothing with no login, with an ended session, or when a connection is already in
		// progress or up.
		if (login == null || sessionEnded != 0 || state == State.CONNECTING || connected())
			return;
		// Stored before connect so that the AccountConnect thread sends it right after the
		// handshake.
		autoLogin = login;
		connect();
	}

	/**
	 * Needs both this class's state and kryonet's own flag, so a dropped socket reads false even
	 * before disconnected has run.
	 */
	public boolean connected() { return state == State.CONNECTED && client.isConnected(); }

	/** Envia as falhas salvas de sessões anteriores, uma a uma, em segundo plano. */
	private static void sendCrashReports(com.esotericsoftware.kryonet.Connection connection) {
		Thread t = new Thread(() -> {
			// Sends at most three recent reports, each truncated to 20000 characters. Unreadable
			// files are skipped, and so is everything once the connection drops. A file is marked
			// sent only after sendTCP.
			for (File f : CrashReporter.listRecentReports(3)) {
				String text = CrashReporter.readTruncated(f, 20000);
				if (text == null || !connection.isConnected()) continue;
				CrashReport report = new CrashReport();
				report.text = text;
				connection.sendTCP(report);
				CrashReporter.markSent(f);
			}
		}, "EnviarErros");
		t.setDaemon(true);
		t.start();
	}

	/** True com a conta já confirmada e o perfil em mãos. */
	public boolean loggedIn() { return connected() && profile != null; }
	/**
	 * Read and cleared by the connect thread, and also cleared on failure so that a later manual
	 * connect does not resend it.
	 */
	private volatile AccountNetwork.Login autoLogin;

	/** Inicia a conexão de forma assíncrona; o resultado chega por {@link #poll()}. */
	public void connect() {
		// Returns at once while an attempt is running or the link is up, so repeated calls start
		// no extra threads.
		if (state == State.CONNECTING || connected()) return;
		state = State.CONNECTING;
		Thread t = new Thread(() -> {
			try {
				failReason = null;
				// Blocks this background thread for up to 5000 ms while the TCP link opens.
				client.connect(5000, host, port);
				// Espera o aperto de mão da camada lacrada, até 5s
				long deadline = System.currentTimeMillis() + 5000;
				// Polls every 10 ms until the seal is ready, the link drops, or 5000 ms pass. For
				// example, readiness at 40 ms ends the wait after about four sleeps.
				while (!sealed.ready(client) && client.isConnected()
					&& System.currentTimeMillis() < deadline)
					Thread.sleep(10);
				// A handshake that never completed closes the client and throws, which the catch
				// turns into FAILED plus DISCONNECTED.
				if (!sealed.ready(client)) {
					client.close();
					throw new java.io.IOException("sem aperto de mao");
				}
				// connected() becomes true only from here, after the seal is ready.
				state = State.CONNECTED;
				// A local copy with the same name, read and cleared in one place so the login is
				// sent at most once.
				AccountNetwork.Login autoLogin = this.autoLogin;
				this.autoLogin = null;
				if (autoLogin != null) {
					client.sendTCP(autoLogin);
				} else {
				// Avisa a interface para ela habilitar o login, que ainda é preciso enviar
					inbox.add(CONNECTED);
				}
			} catch (Exception e) {
				// Outside the try block, this name refers to the field, so a failed attempt drops
				// the pending auto-login.
				autoLogin = null;
				state = State.FAILED;
				inbox.add(DISCONNECTED);
			}
		}, "AccountConnect");
		t.setDaemon(true);
		t.start();
	}

	/** Progressão recebida no login, ou nulo se não houve novidade. */
	public LevelTable takeLevels() {
		// Every take method follows this pattern: return the stored value and null the slot, so a
		// second call returns null until the next message arrives.
		return pendingLevels.getAndSet(null);
	}

	/** A loja recebida, ou nulo se não houve novidade. */
	public ShopTable takeShop() {
		return pendingShop.getAndSet(null);
	}

	/** Perfil recebido desde a última leitura, ou nulo se não houve novidade. */
	public Profile takeProfile() {
		return pendingProfile.getAndSet(null);
	}

	/** Caixas do início de partida, ou nulo se não chegaram desde a última leitura. */
	public AccountNetwork.MatchBoxes takeMatchBoxes() {
		return pendingBoxes.getAndSet(null);
	}

	/** Resultado do kit de vida desde a leitura anterior, se existir. */
	public AccountNetwork.UseHealthKitResult takeHealthKitResult() {
		return pendingKit.getAndSet(null);
	}

	/** Se o login chegou desde a última leitura. */
	public boolean takeLogin() {
		// A boolean form of the same pattern: true once per accepted login.
		return pendingLogin.getAndSet(false);
	}

	/** Próxima mensagem (resposta do servidor ou marcador de conexão), ou nulo. */
	public Object poll() { return inbox.poll(); }

	/** Perfil de jogador pedido, ou nulo se não chegou. */
	public PlayerProfile takePlayerProfile() {
		return pendingPlayerProfile.getAndSet(null);
	}

	/** Resultado do sorteio da roleta, se já chegou (consome a leitura). */
	public AccountNetwork.SpinResult takeSpin() {
		return pendingSpin.getAndSet(null);
	}

	/** Resultado do resgate dum nível da passagem (consome a leitura). */
	public AccountNetwork.PassClaimResult takePassClaim() {
		return pendingPassClaim.getAndSet(null);
	}

	/** Resultado do resgate chegado desde a última leitura, ou nulo. */
	public AccountNetwork.ClaimQuestResult takeClaim() {
		return pendingClaim.getAndSet(null);
	}

	/** Há alguma missão pronta para coletar? */
	public boolean questReady() {
		// A single read of the volatile, so all the array checks see the same QuestState. The
		// arrays are indexed in parallel, so claimed, progress and targets must be at least as
		// long as types. A quest with progress 5 and target 5 that is not yet claimed counts as
		// ready.
		AccountNetwork.QuestState q = quests;
		if (q == null || q.types == null) return false;
		for (int i = 0; i < q.types.length; i++)
			if (!q.claimed[i] && q.progress[i] >= q.targets[i]) return true;
		return false;
	}

	/** Resultado do histórico de partidas, se já chegou (consome a leitura). */
	public AccountNetwork.MatchHistory takeHistory() {
		return pendingHistory.getAndSet(null);
	}

	/** Placar de partida, se já chegou (consome a leitura). */
	public AccountNetwork.MatchScore takeMatchScore() {
		return pendingScore.getAndSet(null);
	}

	/** Ranking geral, se já chegou (consome a leitura). */
	public AccountNetwork.Ranking takeRanking() {
		return pendingRanking.getAndSet(null);
	}

	/** Próximo aviso pendente (amigo online, mensagem recebida...), ou nulo. */
	public FriendNotice pollNotice() { return notices.poll(); }

	/** Guarda a mensagem na conversa e avisa quando ela não é a conversa aberta. */
	private void friendMessage(FriendMessage msg) {
		// The list is created as copy-on-write on the first message from that friend. Own messages
		// (mine) are stored too, but never count as unread.
		chats.computeIfAbsent(msg.friendId, id -> new java.util.concurrent.CopyOnWriteArrayList<>())
			.add(msg);
		chatVersion++;
		if (msg.mine) return;
		// Conversa aberta: pede a conversa de novo, sem contador nem aviso
		if (msg.friendId == openChat) {
			// For the chat that is open, the full conversation is requested again instead of
			// counting the message; the FriendChat reply replaces the list and clears unread.
			AccountNetwork.GetFriendChat get = new AccountNetwork.GetFriendChat();
			get.friendId = msg.friendId;
			send(get);
			return;
		}
		Friend f = friend(msg.friendId);
		if (f != null) {
			// Counted only if the sender is in the current friends list; the notice below goes out
			// either way, with nick "?" when the friend is unknown.
			f.unread++;
			friendsVersion++;
		}
		FriendNotice n = new FriendNotice();
		// Kind 14 carries the sender's nick and the message text.
		n.kind = 14;
		n.nick = (f != null) ? f.nick : "?";
		n.text = msg.text;
		notices.add(n);
	}

	/** Amigo pelo id, ou nulo. */
	public Friend friend(int id) {
		// A linear search over the array held at the moment of the call; the first matching id
		// wins.
		for (Friend f : friends) if (f.id == id) return f;
		return null;
	}

	/** Total de não lidas sobre a lista. */
	public int unreadTotal() {
		int t = 0;
		// Sums over a single read of the friends array.
		for (Friend f : friends) t += f.unread;
		return t;
	}

	// ===== Guerra de clãs =====

	/** Motivo recente do servidor sobre a guerra, ou nulo. */
	public String takeWarReason() {
		return pendingWarReason.getAndSet(null);
	}

	/** Próximo convite de guerra pendente, ou nulo. */
	public AccountNetwork.ClanWarInvite takeWarInvite() {
		return warInvites.poll();
	}

	/** Adversário achado pela fila, ou nulo. */
	public AccountNetwork.ClanWarFound takeWarFound() {
		// Cleared whatever its age. A match stamped at t and taken at t+59000 is returned; at
		// t+60000 it is discarded and null comes back.
		AccountNetwork.ClanWarFound f = pendingWarFound.getAndSet(null);
		// Achado com mais de 60s já não vale
		return (f != null && System.currentTimeMillis() - pendingWarFoundAt < 60000L) ? f : null;
	}

	/** Próximo resultado de guerra, ou nulo. */
	public AccountNetwork.ClanWarResult takeWarResult() {
		return warResults.poll();
	}

	/** Envia uma ação do painel de guerra. */
	public void war(int action, int partyId, int target) {
		// The three values are forwarded unchanged, and send drops them while disconnected.
		AccountNetwork.ClanWarAction a = new AccountNetwork.ClanWarAction();
		a.action = action;
		a.partyId = partyId;
		a.target = target;
		send(a);
	}

	/** Próximo convite de sala dentro da validade, ou nulo (os vencidos já saíram). */
	public RoomInvite takeInvite() {
		Object[] inv;
		// Expired invites at the head are thrown away as the loop polls. The first invite younger
		// than 120000 ms is returned and later ones stay queued; one taken at 119999 ms survives,
		// one at 120000 ms does not.
		while ((inv = invites.poll()) != null)
			if (System.currentTimeMillis() - (Long) inv[1] < INVITE_SECONDS * 1000L)
				return (RoomInvite) inv[0];
		return null;
	}

	/** Estado último conhecido do amigo [nick], ou -1 se desconhecido. */
	public int friendState(String nick) {
		if (nick == null) return -1;
		// Nicks are compared case-insensitively and the first match wins; no match gives -1.
		for (Friend f : friends) if (nick.equalsIgnoreCase(f.nick)) return f.state;
		return -1;
	}

	/**
	 * Latência até o servidor em ms, ou -1 se ainda não há medida. A primeira
	 * chamada só pede a medida e devolve -1.
	 */
	public int serverPing() {
		// While disconnected it returns -1 without touching pingAsked.
		if (!client.isConnected()) return -1;
		boolean had = pingAsked;
		pingAsked = true;
		client.updateReturnTripTime();
		// The first call only requests a round trip and returns -1 because nothing has been
		// measured yet. Each later call returns the last measurement, clamped to at least 0, and
		// asks for a fresh one.
		return had ? Math.max(0, client.getReturnTripTime()) : -1;
	}

	/** O host dado, ou o do servidor se vier vazio. */
	public String resolveHost(String roomHost) {
		// An empty or null room host means the room lives on the account server's host.
		return (roomHost == null || roomHost.isEmpty()) ? host : roomHost;
	}

	/** Envia uma mensagem se conectado. */
	public void send(Object message) {
		// A message sent while disconnected is silently dropped, with no queueing or retry.
		if (client.isConnected()) client.sendTCP(message);
	}

	/**
	 * Pede uma imagem ao servidor pelo nome; o resultado aparece depois, quando a
	 * resposta chega na thread de rede.
	 */
	public void requestWallpaper(String name) {
		// Returns quietly when disconnected; nothing marks that a request is outstanding.
		if (!client.isConnected()) return;
		AccountNetwork.GetWallpaper g = new AccountNetwork.GetWallpaper();
		g.name = name;
		client.sendTCP(g);
	}

	/** A imagem recebida como {nome, crc, bytes}, consumida uma vez. */
	public Object[] takeWallpaperImage() {
		// Handed over once: the caller owns the byte array afterwards.
		return wallpaperImage.getAndSet(null);
	}

	/**
	 * Remonta o fundo que chega em partes. Uma parte de outro fundo ou fora de
	 * ordem descarta o que estava sendo montado.
	 */
	private void wallpaperPart(AccountNetwork.WallpaperPart p) {
		// Rejects parts with no name or data, and totals outside 1 to 8388608 bytes, before any
		// buffer is allocated.
		if (p.name == null || p.data == null || p.total <= 0 || p.total > 8388608)
			return;
		// A part at offset 0 always starts a fresh buffer and discards any image half built.
		if (p.offset == 0) {
			wallpaperDownName = p.name;
			wallpaperDownCrc = p.crc;
			wallpaperDown = new byte[p.total];
		}
		byte[] buf = wallpaperDown;
		// The part must share the current buffer's name, crc and total, and it must fit. With
		// total 100, a part at offset 60 with 50 bytes ends at 110 and aborts the whole download.
		if (buf == null || !p.name.equals(wallpaperDownName) || p.crc != wallpaperDownCrc
			|| buf.length != p.total || p.offset < 0 || p.offset + p.data.length > buf.length) {
			wallpaperDown = null;
			return;
		}
		System.arraycopy(p.data, 0, buf, p.offset, p.data.length);
		// Completion is detected when a part ends exactly at the buffer end. With total 100, parts
		// (0, 60 bytes) and (60, 40 bytes) publish the image on the second part.
		if (p.offset + p.data.length == buf.length) {
			// The crc is passed along to the reader as received; nothing here recomputes it.
			wallpaperImage.set(new Object[] { p.name, p.crc, buf });
			wallpaperDown = null;
		}
	}

	/**
	 * The last summary applied to friends; it starts empty so the first non-empty list always
	 * differs.
	 */
	private String friendsKey = "";
	/**
	 * Time of the last GetFriends sent; it starts at 0 so the first request always goes out.
	 */
	private long friendsAsked;
	private static final long FRIENDS_REFRESH_MS = 5000;

	/** Resumo da lista para detectar mudança de fato entre um poll e outro. */
	private static String friendsKey(Friend[] l) {
		// The unread counts are part of the summary, so a change in unread alone also bumps
		// friendsVersion.
		StringBuilder s = new StringBuilder();
		for (Friend f : l)
			s.append(f.id).append(',').append(f.nick).append(',').append(f.xp).append(',')
				.append(f.state).append(',').append(f.online).append(',').append(f.playing)
				.append(',').append(f.vip).append(',').append(f.vipLevel).append(',')
				.append(f.unread).append(';');
		return s.toString();
	}

	/** Atualiza a lista dentro do intervalo mínimo, menor quando a tela pede forçado. */
	public void requestFriends(boolean force) {
		// Requests go out only while logged in.
		if (!loggedIn()) return;
		long now = System.currentTimeMillis();
		// The minimum gap is 5000 ms, or 1000 ms when forced. With a request at 0, a forced call
		// at 800 is ignored and one at 1200 is sent.
		if (now - friendsAsked < (force ? 1000 : FRIENDS_REFRESH_MS)) return;
		friendsAsked = now;
		send(new AccountNetwork.GetFriends());
	}

	public void close() {
		// Closes the connection first, then stops the update thread that delivers callbacks.
		client.close();
		client.stop();
	}
}
