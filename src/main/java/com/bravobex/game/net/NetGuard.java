/*
 * Shared guard for both wire protocols. protect runs last in Network.register and
 * AccountNetwork.register, after every message class has its id, and makes the Kryo refuse any
 * class that was not registered, so a peer can never make this end build an arbitrary type.
 * Serialization is the kryonet serializer that SealedLink.Serialization wraps.
 */
package com.bravobex.game.net;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.KryoSerialization;

/** Protecao comum aos dois protocolos (conta e partida). */
public final class NetGuard {

    private NetGuard() {}

    /** Chamado por ultimo no registro: so classes registradas trafegam. */
    public static void protect(Kryo kryo) {
        kryo.setRegistrationRequired(true);
    }

    /** Serializacao Kryo do kryonet (Client.getKryo() exige KryoSerialization). */
    public static class Serialization extends KryoSerialization {
        public Serialization() {
            super();
        }
    }
}
