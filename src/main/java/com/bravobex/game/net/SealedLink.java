/*
 * Wraps every message that the game's TCP serializer writes in a one-byte mode tag, followed by
 * either a plain body or an AES-GCM sealed body. The server sends Hello with its P-256 public key.
 * The client checks the optional pin and answers with Start, which carries the public half of a
 * fresh key pair. Both sides then run derive to reach the same session key, stored per Connection
 * in a shared concurrent map. Once a connection has Keys, write seals everything except framework
 * and handshake objects, and read refuses any plaintext that is not one of those. The counters in
 * Keys advance in step on both ends, so sealed messages must be opened in the order they were
 * sealed.
 */
package com.bravobex.game.net;

import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sessao criptografada (AEAD) sobre o transporte TCP do jogo.
 *
 * <p>Handshake: o servidor envia a sua chave PUBLICA EC P-256 no primeiro pacote;
 * o cliente gera a propria, deriva o segredo compartilhado (ECDH), calcula a chave
 * de sessao (SHA-256 do segredo com os dois encodes das chaves publicas) e envia a
 * sua chave publica; o servidor deriva o mesmo segredo.
 *
 * <p>O cliente pode fixar a fingerprint esperada da chave do servidor; se ela nao
 * confere, o aperto de mao e recusado.
 *
 * <p>Cada pacote cifrado carrega o contador de envio no nonce: replay e quebra de
 * ordem fazem a autenticacao falhar. Cada sentido tem direcao propria
 * (cliente->servidor / servidor->cliente), portanto o mesmo nonce nunca cifra dois
 * plaintexts diferentes.
 */
public final class SealedLink {

    /** Primeiro pacote em claro: chave publica do servidor. */
    public static class Hello { public byte[] key; /** Versao do protocolo. */ public int protocol; }
    /** Resposta em claro: chave publica efemera do cliente. */
    public static class Start { public byte[] key; }

    /**
     * GCM tag length; 128 bits adds 16 bytes to every sealed body.
     */
    private static final int TAG_BITS = 128;
    /**
     * Direction words fill the first four nonce bytes, so the send stream and the receive stream
     * of one session never share a nonce under the common key.
     */
    private static final int SERVER_DIR = 0x53525652; // "SRVR"
    private static final int CLIENT_DIR = 0x434C4E54; // "CLNT"
    /**
     * Mode prefixes written before every body; read dispatches on this first byte and rejects any
     * other value.
     */
    static final byte PLAIN = (byte) 'Z';
    static final byte SEALED = (byte) 0xA5;

    private SealedLink() {}

    /**
     * Any provider failure becomes an unchecked exception, so callers never handle a checked one.
     */
    public static KeyPair newKeyPair() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
            gen.initialize(new ECGenParameterSpec("secp256r1"));
            return gen.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException("EC P-256 indisponivel", e);
        }
    }

    /** SHA-256 hex da chave. */
    public static String fingerprint(byte[] publicKey) {
        // Hashes the key bytes exactly as given, so a pin must be computed over the same X.509
        // encoding that hello() sends; the result is 64 lowercase hex digits, matching the
        // lowercased pin.
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(publicKey);
            StringBuilder hex = new StringBuilder(64);
            for (byte b : d) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Malformed encodings throw here, and accept and answer treat that as a failed handshake.
     */
    static PublicKey publicKey(byte[] encoded) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /** Chave de sessao: SHA-256(segredo ECDH || rotulo || chavePublicaServidor || chavePublicaCliente). */
    static byte[] derive(PrivateKey own, PublicKey peer, byte[] serverPub, byte[] clientPub) throws Exception {
        // Both peers hash serverPub before clientPub whichever side calls, so the server passes
        // its own key first and the client passes the received key first; with the order
        // differing, the two keys would differ and no sealed packet would open.
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(own);
        ka.doPhase(peer, true);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(ka.generateSecret());
        md.update("gwm-sealed-1".getBytes(StandardCharsets.US_ASCII));
        md.update(serverPub);
        md.update(clientPub);
        return md.digest();
    }

    /** Estado de cifra por conexao; nonce = direcao(4) || contador(8). */
    static final class Keys {
        /**
         * The 32-byte SHA-256 output is used directly as the AES key, so this is AES-256.
         */
        final SecretKeySpec key;
        final int sendDir, recvDir;
        /**
         * Both counters start at zero on each peer; the sender's sent must equal the receiver's
         * received for the same packet, e.g. the third sealed message uses counter 2 on both
         * sides.
         */
        long sent, received;

        Keys(byte[] drk, boolean server) {
            key = new SecretKeySpec(drk, "AES");
            // The server sends under SERVER_DIR and expects CLIENT_DIR, the client the reverse, so
            // one side's sendDir is always the other's recvDir.
            sendDir = server ? SERVER_DIR : CLIENT_DIR;
            recvDir = server ? CLIENT_DIR : SERVER_DIR;
        }

        private static byte[] nonce(int dir, long ctr) {
            // Twelve bytes: the direction as a big-endian int, then the counter as a big-endian
            // long.
            return ByteBuffer.allocate(12).putInt(dir).putLong(ctr).array();
        }

        byte[] seal(byte[] clear, int len) throws Exception {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // sent is advanced while the nonce is built, before init and doFinal run.
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce(sendDir, sent++)));
            return c.doFinal(clear, 0, len);
        }

        byte[] open(byte[] box) throws Exception {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce(recvDir, received)));
            // received only moves after doFinal succeeds, so a tampered, replayed or reordered
            // packet leaves the expected counter where it was.
            byte[] clear = c.doFinal(box);
            received++;
            return clear;
        }
    }

    /** Serializacao que envelopa cada mensagem: em claro (aperto de mao) ou cifrada. */
    public static final class Serialization extends NetGuard.Serialization {
        private final boolean server;
        private final KeyPair serverKeys;
        private final String pin;
        /**
         * One Keys per connection, shared by the handshake methods and by read and write; an entry
         * stays until forget removes it.
         */
        private final Map<Connection, Keys> keys = new ConcurrentHashMap<>();
        /**
         * 64 KiB buffer reused for the plain serialization before sealing; it is shared across
         * calls to write, which is synchronized.
         */
        private final ByteBuffer scratch = ByteBuffer.allocate(65536);

        private Serialization(boolean server, KeyPair serverKeys, String pin) {
            this.server = server;
            this.serverKeys = serverKeys;
            // Trimming and lowercasing let a pin typed in uppercase still match fingerprint's
            // lowercase hex; a null or blank pin becomes empty, which turns the check off.
            this.pin = pin == null ? "" : pin.trim().toLowerCase(Locale.ROOT);
        }

        public static Serialization server(KeyPair serverKeys) { return new Serialization(true, serverKeys, null); }
        public static Serialization client(String pin) { return new Serialization(false, null, pin); }

        /** (servidor) primeiro pacote: chave publica + versao. */
        public Hello hello() {
            Hello h = new Hello();
            h.key = serverKeys.getPublic().getEncoded();
            h.protocol = 56;
            return h;
        }

        /** (servidor) chave publica do cliente -> deriva a sessao. */
        public boolean accept(Connection c, Start start) {
            // Refuses use on the client side, a missing key, a key over 512 bytes and a second
            // Start on a connection that already has keys, so a session key is set at most once
            // per connection.
            if (!server || start == null || start.key == null || start.key.length > 512 || keys.containsKey(c)) return false;
            try {
                byte[] ownPub = serverKeys.getPublic().getEncoded();
                // Parse or agreement failures land in the catch and leave no entry behind.
                keys.put(c, new Keys(derive(serverKeys.getPrivate(), publicKey(start.key), ownPub, start.key), true));
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /** (cliente) verifica a fingerprint fixada, responde com a propria chave e deriva a sessao. */
        public Start answer(Connection c, Hello hello) {
            if (server || hello == null || hello.key == null || hello.key.length > 512 || keys.containsKey(c)) return null;
            // With a pin set, a server key whose fingerprint differs is refused before any key
            // pair is generated.
            if (!pin.isEmpty() && !pin.equals(fingerprint(hello.key))) return null;
            try {
                KeyPair mine = newKeyPair();
                byte[] mineEnc = mine.getPublic().getEncoded();
                Keys k = new Keys(derive(mine.getPrivate(), publicKey(hello.key), hello.key, mineEnc), false);
                Start out = new Start();
                out.key = mineEnc;
                // Storing the keys before Start goes out does not seal Start, because write always
                // sends handshake objects in plain; every other message from this side is sealed
                // from here on.
                keys.put(c, k);
                return out;
            } catch (Exception e) {
                return null;
            }
        }

        /** Verdadeiro depois do aperto de mao concluido com esta conexao. */
        public boolean ready(Connection c) { return c != null && keys.containsKey(c); }
        public void forget(Connection c) { keys.remove(c); }

        /** Pacotes de enquadramento + o proprio aperto de mao trafegam em claro. */
        private static boolean open(Object o) {
            return o instanceof FrameworkMessage || o instanceof Hello || o instanceof Start;
        }

        @Override
        public synchronized void write(Connection c, ByteBuffer buffer, Object object) {
            Keys k = c == null ? null : keys.get(c);
            // Without a session, an object that is not a handshake or framework message is
            // replaced by keepAlive rather than written in plain.
            if (k == null || open(object)) {
                buffer.put(PLAIN);
                super.write(c, buffer, open(object) ? object : FrameworkMessage.keepAlive);
                return;
            }
            scratch.clear();
            super.write(c, scratch, object); // serializa a mensagem em claro num buffer reutilizado
            try {
                // The plaintext length is scratch's position; e.g. a 40-byte serialization goes
                // out as 1 mode byte plus 40 ciphertext bytes plus a 16-byte tag, 57 bytes in all.
                byte[] box = k.seal(scratch.array(), scratch.position());
                buffer.put(SEALED);
                buffer.put(box);
            } catch (Exception e) {
                // Seal errors are rethrown as KryoException carrying only the message text.
                throw new KryoException("cifra: " + e.getMessage());
            }
        }

        @Override
        public synchronized Object read(Connection c, ByteBuffer buffer) {
            // The mode byte is taken first, so the wrapped serializer only ever sees the object
            // body.
            byte mode = buffer.get();
            Keys k = c == null ? null : keys.get(c);
            if (mode == SEALED) {
                if (k == null) throw new KryoException("mensagem cifrada sem chave");
                // Everything after the mode byte is treated as one ciphertext with its tag on the
                // end.
                byte[] box = new byte[buffer.remaining()];
                buffer.get(box);
                byte[] clear;
                try {
                    clear = k.open(box);
                } catch (Exception e) {
                    // alteracao, replay ou quebra de ordem
                    throw new KryoException("mensagem cifrada invalida (alterada/repetida)");
                }
                // The decrypted bytes are parsed by the wrapped serializer just as a plain body
                // would be.
                return super.read(c, ByteBuffer.wrap(clear));
            }
            if (mode != PLAIN) throw new KryoException("pacote desconhecido");
            Object obj = super.read(c, buffer);
            // Em claro so circulam o aperto de mao e o enquadramento do KryoNet; qualquer outra
            // mensagem exige a sessao cifrada.
            if (!open(obj)) {
                throw new KryoException("mensagem sem cifra: " + (obj == null ? "null" : obj.getClass().getSimpleName()));
            }
            // Cada lado so recebe a metade do aperto de mao que cabe ao outro enviar.
            if (server && obj instanceof Hello || !server && obj instanceof Start) {
                throw new KryoException("aperto de mao invertido");
            }
            return obj;
        }
    }
}
