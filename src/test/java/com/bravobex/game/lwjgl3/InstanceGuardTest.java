/*
 * Checks that InstanceGuard.isAlreadyRunning sees another running copy: this JVM calls it first
 * and expects false, then a second JVM runs this class's main and reports what it saw through its
 * exit code.
 */
package com.bravobex.game.lwjgl3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class InstanceGuardTest {

    /** The second copy: exit code 3 when it sees the first one running. */
    public static void main(String[] args) {
        System.exit(InstanceGuard.isAlreadyRunning() ? 3 : 0);
    }

    @Test
    @Timeout(60)
    void secondCopySeesTheFirst() throws Exception {
        String tmp = java.nio.file.Files.createTempDirectory("guard").toString();
        // The child gets the same folder through -Djava.io.tmpdir, so both copies use one fresh
        // temp directory.
        System.setProperty("java.io.tmpdir", tmp);
        assertFalse(InstanceGuard.isAlreadyRunning());
        Process second = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.io.tmpdir=" + tmp, "-cp", System.getProperty("java.class.path"), InstanceGuardTest.class.getName())
                .inheritIO().start();
        // Waits up to 45 s, inside the 60 s timeout; exit code 3 means the child saw this copy
        // running.
        assertTrue(second.waitFor(45, TimeUnit.SECONDS));
        assertEquals(3, second.exitValue());
    }
}
