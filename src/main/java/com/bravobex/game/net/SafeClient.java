/*
 * The kryonet Client that AccountClient builds over its sealed serialization.
 */
package com.bravobex.game.net;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Serialization;

/** Cliente kryonet da conexao da conta. */
public class SafeClient extends Client {
    public SafeClient(int writeBufferSize, int objectBufferSize, Serialization serialization) {
        super(writeBufferSize, objectBufferSize, serialization);
    }
}
