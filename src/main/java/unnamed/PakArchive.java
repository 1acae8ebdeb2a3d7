/*
 * Serves the game data from a pak, a zip archive of the gwm/ folder, when the game folder holds
 * one. install opens the pak found in the working directory and replaces Gdx.files with a wrapper,
 * built on the one AssetTrace builds, whose internal handles read the entries of the pak; a path
 * the pak does not hold falls through to the wrapped Gdx.files. install does nothing when it is
 * already installed or when there is no pak, so gwm/ is then read from disk. uninstall puts the
 * wrapped Gdx.files back and closes the pak.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Dados do jogo lidos de um pacote .pak (zip da pasta gwm/). */
public final class PakArchive {

    /** Pacote aberto; nulo sem install ou sem pak. */
    private static ZipFile pak;
    /** O Gdx.files de antes do install, devolvido no uninstall. */
    private static com.badlogic.gdx.Files wrapped;

    private PakArchive() { }

    /** Primeiro arquivo .pak da pasta, em ordem de nome, ou nulo se ela nao tem nenhum. */
    public static File findPakFile(File dir) {
        File[] paks = dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".pak") && new File(d, name).isFile());
        if (paks == null || paks.length == 0) return null;
        Arrays.sort(paks);
        return paks[0];
    }

    /** Passa a servir gwm/ do pak da pasta de trabalho, se houver; chamadas repetidas nao fazem nada. */
    public static synchronized void install() {
        if (pak != null) return;
        File file = findPakFile(new File("."));
        if (file == null) return;
        try {
            pak = new ZipFile(file);
        } catch (IOException e) {
            Gdx.app.error("PakArchive", "pak ilegivel: " + file, e);
            return;
        }
        wrapped = Gdx.files;
        Gdx.files = new PakFiles(wrapped);
    }

    /** Volta a ler do disco e fecha o pak. */
    public static synchronized void uninstall() {
        if (pak == null) return;
        Gdx.files = wrapped;
        wrapped = null;
        try { pak.close(); } catch (IOException ignored) { }
        pak = null;
    }

    /** Entrada do pak para o caminho, ou nulo se ele nao tem esse arquivo. */
    private static ZipEntry entry(String path) {
        ZipFile zip = pak;
        if (zip == null) return null;
        ZipEntry e = zip.getEntry(path);
        return e == null || e.isDirectory() ? null : e;
    }

    /** Verdadeiro quando o pak tem arquivos dentro da pasta. */
    private static boolean isFolder(String path) {
        ZipFile zip = pak;
        if (zip == null) return false;
        String prefix = path.endsWith("/") ? path : path + "/";
        for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); )
            if (en.nextElement().getName().startsWith(prefix)) return true;
        return false;
    }

    /** O wrapper do AssetTrace, com internal lendo do pak; o resto segue para o Gdx.files embrulhado. */
    private static final class PakFiles extends AssetTrace.TracingFiles {

        PakFiles(com.badlogic.gdx.Files delegate) {
            super(delegate);
        }

        @Override
        public FileHandle internal(String path) {
            // Caminhos que o pak nao tem seguem para o disco
            String name = path.replace('\\', '/');
            if (entry(name) != null || isFolder(name)) return new PakFileHandle(this, name);
            return delegate.internal(path);
        }
    }

    private static final class PakFileHandle extends FileHandle {

        private final PakFiles files;
        private final String name;

        PakFileHandle(PakFiles files, String name) {
            super(new File(name), com.badlogic.gdx.Files.FileType.Internal);
            this.files = files;
            this.name = name;
        }

        @Override
        public FileHandle child(String child) {
            return files.internal(name.isEmpty() ? child : name + "/" + child);
        }

        @Override
        public FileHandle sibling(String sibling) {
            return files.internal(parent().path() + "/" + sibling);
        }

        @Override
        public FileHandle parent() {
            File parent = file.getParentFile();
            return files.internal(parent == null ? "" : parent.getPath());
        }

        @Override
        public InputStream read() {
            ZipEntry e = entry(name);
            if (e == null) throw new GdxRuntimeException("File not found in pak: " + name);
            try {
                return pak.getInputStream(e);
            } catch (IOException ex) {
                throw new GdxRuntimeException("Error reading file from pak: " + name, ex);
            }
        }

        @Override
        public boolean exists() {
            return entry(name) != null || isFolder(name);
        }

        @Override
        public boolean isDirectory() {
            return entry(name) == null && isFolder(name);
        }

        @Override
        public long length() {
            ZipEntry e = entry(name);
            return e == null ? 0 : e.getSize();
        }

        @Override
        public FileHandle[] list() {
            // Filhos diretos da pasta, sem repetir subpastas
            Array<String> names = new Array<>();
            String prefix = name + "/";
            for (Enumeration<? extends ZipEntry> en = pak.entries(); en.hasMoreElements(); ) {
                String n = en.nextElement().getName();
                if (!n.startsWith(prefix) || n.length() == prefix.length()) continue;
                int slash = n.indexOf('/', prefix.length());
                String child = slash < 0 ? n : n.substring(0, slash);
                if (!names.contains(child, false)) names.add(child);
            }
            FileHandle[] handles = new FileHandle[names.size];
            for (int i = 0; i < handles.length; i++) handles[i] = new PakFileHandle(files, names.get(i));
            return handles;
        }
    }
}
