/*
 * Keeps a second copy of the game from starting on the same machine. The first copy takes an
 * exclusive lock on a file in the temporary folder and holds it until the process ends, when the
 * system frees it; a later copy fails to take the lock and is told that the game is already
 * running.
 */
package com.bravobex.game.lwjgl3;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

/** Impede duas copias do jogo ao mesmo tempo. */
final class InstanceGuard {
    /** Mantido aberto ate o processo sair, para a trava valer. */
    private static FileChannel channel;
    private static FileLock lock;

    private InstanceGuard() {
    }

    /** Verdadeiro quando outra copia do jogo ja esta rodando nesta maquina. */
    static boolean isAlreadyRunning() {
        File file = new File(System.getProperty("java.io.tmpdir"), "gwm-instance.lock");
        try {
            channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            lock = channel.tryLock();
            return lock == null;
        } catch (OverlappingFileLockException e) {
            return true;
        } catch (IOException e) {
            // sem pasta temporaria gravavel: o jogo abre assim mesmo
            return false;
        }
    }
}
