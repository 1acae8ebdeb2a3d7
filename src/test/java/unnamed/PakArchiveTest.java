/*
 * Writes a one-entry zip as a .pak file in the working directory and checks what
 * Gdx.files.internal sees: nothing before PakArchive.install, the entry's text afterwards (through
 * a direct path and through a folder handle's child), and nothing again after uninstall. Install
 * is called twice, and reads must still work. The finally block removes the pak and stops the app
 * even when an assertion fails.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class PakArchiveTest {

    @Test
    void installServesGwmFromThePak() throws Exception {
        // The headless application sets up Gdx.files, which the checks read through.
        HeadlessApplication app = new HeadlessApplication(new ApplicationAdapter() { }, new HeadlessApplicationConfiguration());
        // The pak is looked for in the working directory, as the launcher leaves it.
        File pak = new File("pakarchive-test.pak");
        try {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pak))) {
                zip.putNextEntry(new ZipEntry("gwm/PakTest/hello.txt"));
                zip.write("ola".getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            String path = "gwm/PakTest/hello.txt";
            // The path is absent on disk, so the later reads can only come from the pak.
            assertFalse(Gdx.files.internal(path).exists());
            PakArchive.install();
            PakArchive.install();
            assertEquals("ola", Gdx.files.internal(path).readString("UTF-8"));
            assertEquals("ola", Gdx.files.internal("gwm/PakTest").child("hello.txt").readString("UTF-8"));
            PakArchive.uninstall();
            assertFalse(Gdx.files.internal(path).exists());
        } finally {
            // Uninstall also runs here on the passing path, so it is called a second time after
            // the archive is already removed.
            PakArchive.uninstall();
            pak.delete();
            app.exit();
        }
    }
}
