/*
 * Derives a per-machine key. startLoading runs resolveMachineId on a daemon thread, which reads
 * the OS machine id (a registry query on Windows, ioreg on macOS, machine-id files elsewhere) or a
 * random id kept in a file in the user's home, then hashes it with makeKey. The result is stored
 * in the volatile deviceId. awaitDeviceId polls until it is set, loading ends or the timeout
 * passes; loading and deviceId are the state shared between the two threads.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Identificador estável por máquina. O id bruto da máquina nunca sai em
 * claro: só o hash SHA-256 com o prefixo de plataforma.
 *
 * Resolvido numa thread em segundo plano porque consulta comandos externos.
 */
public final class DeviceId {

    private DeviceId() {
    }

    /** id da máquina já em hash; vazio enquanto não resolvido ou em caso de falha */
    public static volatile String deviceId = "";
    public static volatile String deviceIdHash = "";

    /**
     * True from startLoading until the worker finishes, on success or failure, so awaitDeviceId
     * can stop early when resolution fails.
     */
    private static volatile boolean loading;

    /**
     * Hashes a fixed tag plus the device string and keeps the first 32 hex digits after the
     * prefix, so makeKey("pc-", "linux:abc") gives 35 characters.
     */
    public static String makeKey(String prefix, String device) {
        byte[] hash = sha256(("gwm-device|" + device).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return prefix + toHex(hash).substring(0, 32);
    }

    /**
     * Wraps checked exceptions in IllegalStateException so callers need no try block.
     */
    public static byte[] sha256(byte[] input) {
        try {
            return java.security.MessageDigest.getInstance("SHA-256").digest(input);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first; the 0xF mask drops sign
     * extension, so byte -1 gives "ff".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            out.append(Character.forDigit((value >> 4) & 0xF, 16)).append(Character.forDigit(value & 0xF, 16));
        }
        return out.toString();
    }

    /** Dispara a resolução do id numa thread daemon. */
    public static void startLoading() {
        // Set before the thread starts so an immediate awaitDeviceId call waits instead of
        // returning at once.
        loading = true;
        Thread worker = new Thread(() -> {
            try {
                deviceId = resolveMachineId();
            } catch (Throwable ignored) {
                deviceId = "";
            } finally {
                loading = false;
            }
        }, "DeviceId");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Returns as soon as deviceId is non-empty, loading is false or the deadline passes, so the
     * result may be empty; an interrupt also ends the wait.
     */
    public static String awaitDeviceId(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // Polls every 20 ms, and with timeoutMs 0 it returns at once.
        while (loading && deviceId.isEmpty() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ignored) {
                break;
            }
        }
        return deviceId;
    }

    private static String resolveMachineId() throws Exception {
        String os = System.getProperty("os.name", "").toLowerCase();
        String device = null;
        if (os.contains("win")) {
            // The 64-bit registry view is queried first; if the output lacks MachineGuid, the
            // query is retried without it.
            String output = runCommand("reg", "query",
                    "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid", "/reg:64");
            if (output == null || !output.contains("MachineGuid")) {
                output = runCommand("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid");
            }
            if (output != null) {
                // Takes the last whitespace-separated token of the MachineGuid line, lower-cased;
                // lines with fewer than three tokens are skipped.
                for (String line : output.split("\\R")) {
                    line = line.trim();
                    if (line.startsWith("MachineGuid")) {
                        String[] parts = line.split("\\s+");
                        if (parts.length >= 3) {
                            device = "win:" + parts[parts.length - 1].toLowerCase();
                        }
                    }
                }
            }
        } else if (os.contains("mac")) {
            String output = runCommand("ioreg", "-rd1", "-c", "IOPlatformExpertDevice");
            if (output != null) {
                int at = output.indexOf("IOPlatformUUID");
                if (at >= 0) {
                    String tail = output.substring(at);
                    int open = tail.indexOf('"', tail.indexOf('='));
                    int close = open < 0 ? -1 : tail.indexOf('"', open + 1);
                    if (open >= 0 && close > open) {
                        device = "mac:" + tail.substring(open + 1, close).toLowerCase();
                    }
                }
            }
        } else {
            // The first file that exists and holds non-empty text wins; the device == null check
            // skips the later paths.
            for (String path : new String[]{"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
                File file = new File(path);
                if (device == null && file.isFile()) {
                    String id = new String(java.nio.file.Files.readAllBytes(file.toPath()),
                            java.nio.charset.StandardCharsets.UTF_8).trim();
                    if (!id.isEmpty()) {
                        device = "linux:" + id;
                    }
                }
            }
        }
        // Reached whenever the OS lookup found nothing, so every machine ends up with some id.
        if (device == null) {
            // fallback estável por arquivo
            device = "file:" + loadOrCreateFileId();
        }
        return makeKey("pc-", device);
    }

    private static String loadOrCreateFileId() throws Exception {
        // Reuses a saved id so the fallback stays the same across runs; a missing or empty file
        // gets a new random UUID written to it.
        File file = new File(System.getProperty("user.home"), ".gwm/device.id");
        if (file.isFile()) {
            String saved = new String(java.nio.file.Files.readAllBytes(file.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8).trim();
            if (!saved.isEmpty()) {
                return saved;
            }
        }
        String created = UUID.randomUUID().toString();
        // The mkdirs result is not checked; a failing write throws, and startLoading's catch turns
        // that into an empty deviceId.
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), created.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return created;
    }

    private static String runCommand(String... command) {
        try {
            // Merges stderr into stdout so one reader drains both and the process cannot stall on
            // a full error pipe.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                }
            }
            // Output is read to its end before this, so the 5-second wait covers a process that
            // closed its output but keeps running; any exception, such as a missing command,
            // yields null.
            if (!process.waitFor(5L, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
            return output.toString();
        } catch (Exception ignored) {
            return null;
        }
    }
}
