/*
 * Records the path of every internal file handle created while the game runs and merges the paths
 * into a sorted text file. install replaces Gdx.files with a wrapper that returns tracing handles
 * for internal paths. Each tracing handle records its path in its constructor, and handles derived
 * through child, sibling, parent or list are wrapped again. flush merges the recorded paths that
 * exist as files with the lines already in the output file and rewrites it. install must run
 * before the handles to be traced are requested.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

/**
 * Registra todo arquivo internal que o jogo abre e grava a lista ordenada em um txt.
 *
 * <p>Como funciona: embrulha o {@code Gdx.files}; todo handle internal (e os filhos,
 * irmãos, pais e listagens dele) registra o próprio caminho ao ser criado.
 *
 * <p>O flush lê o txt existente, une com o que foi aberto na sessão (só os que
 * ainda existem em disco) e regrava ordenado.
 */
public final class AssetTrace {

   /**
    * The TreeSet keeps paths sorted and without duplicates; it is accessed only inside the
    * synchronized methods.
    */
   private static final Set<String> traced = new TreeSet<>();
   /**
    * Null until install; record and flush do nothing while it is null.
    */
   private static String outputPath;

   private AssetTrace() { }

   /** Liga o tracing gravando em {@code outputPath}. */
   public static void install(String outputPath) {
      AssetTrace.outputPath = outputPath;
      // Wraps whatever Gdx.files holds at this moment, so handles obtained before this call are
      // not traced.
      Gdx.files = new TracingFiles(Gdx.files);
   }

   /** Hook chamado pelo {@link TracingFileHandle}; registra o caminho lógico aberto. */
   static synchronized void record(String path) {
      // Backslashes become forward slashes, so a path written with either separator ends up as one
      // entry.
      if (outputPath != null) traced.add(path.replace('\\', '/'));
   }

   /**
    * Regrava a lista: merge com o txt em disco + o aberto na sessão, filtrado ao
    * que ainda existe.
    */
   public static synchronized void flush() {
      if (outputPath == null) return;
      File out = new File(outputPath);
      Set<String> merged = new TreeSet<>();
      if (out.exists()) {
         // Lines already in the file are kept without the existence check that session paths get.
         try { merged.addAll(Files.readAllLines(out.toPath())); }
         catch (IOException ignored) { /* falha de leitura: segue só com o da sessão */ }
      }
      for (String path : traced) {
         // Relative paths are resolved against the process working directory, so anything that is
         // not a regular file there, including directories, is dropped.
         if (new File(path).isFile()) merged.add(path);
      }
      // Rewrites the whole file in sorted order, one path per line.
      try (FileWriter writer = new FileWriter(out)) {
         for (String path : merged) writer.write(path + "\n");
      } catch (IOException e) {
         Gdx.app.error("AssetTrace", "nao gravou " + outputPath, e);
      }
   }

   static class TracingFiles implements com.badlogic.gdx.Files {

      final com.badlogic.gdx.Files delegate;

      TracingFiles(com.badlogic.gdx.Files delegate) {
         this.delegate = delegate;
      }

      @Override
      public FileHandle getFileHandle(String path, com.badlogic.gdx.Files.FileType type) {
         // Internal requests made through the generic method also go through internal, so they are
         // traced.
         return type == com.badlogic.gdx.Files.FileType.Internal
            ? internal(path) : delegate.getFileHandle(path, type);
      }

      @Override
      public FileHandle classpath(String path) {
         return delegate.classpath(path);
      }

      @Override
      public FileHandle internal(String path) {
         // Only internal handles are wrapped; every other method here passes through unchanged.
         return new TracingFileHandle(delegate.internal(path));
      }

      @Override
      public FileHandle external(String path) {
         return delegate.external(path);
      }

      @Override
      public FileHandle absolute(String path) {
         return delegate.absolute(path);
      }

      @Override
      public FileHandle local(String path) {
         return delegate.local(path);
      }

      @Override
      public String getExternalStoragePath() {
         return delegate.getExternalStoragePath();
      }

      @Override
      public boolean isExternalStorageAvailable() {
         return delegate.isExternalStorageAvailable();
      }

      @Override
      public String getLocalStoragePath() {
         return delegate.getLocalStoragePath();
      }

      @Override
      public boolean isLocalStorageAvailable() {
         return delegate.isLocalStorageAvailable();
      }
   }

   private static final class TracingFileHandle extends FileHandle {

      private final FileHandle delegate;

      TracingFileHandle(FileHandle delegate) {
         // The superclass gets the delegate's File and the Internal type, and any method not
         // overridden here runs on that state.
         super(delegate.file(), com.badlogic.gdx.Files.FileType.Internal);
         this.delegate = delegate;
         // Recorded on creation, so handles that are only checked for existence or used to derive
         // others are listed even if never read.
         record(delegate.path());
      }

      @Override
      public FileHandle child(String name) {
         return new TracingFileHandle(delegate.child(name));
      }

      @Override
      public FileHandle sibling(String name) {
         return new TracingFileHandle(delegate.sibling(name));
      }

      @Override
      public FileHandle parent() {
         return new TracingFileHandle(delegate.parent());
      }

      @Override
      public InputStream read() {
         return delegate.read();
      }

      @Override
      public boolean exists() {
         return delegate.exists();
      }

      @Override
      public long length() {
         return delegate.length();
      }

      @Override
      public FileHandle[] list() {
         FileHandle[] handles = delegate.list();
         for (int i = 0; i < handles.length; i++) {
            // Each listed entry is wrapped and therefore recorded at once.
            handles[i] = new TracingFileHandle(handles[i]);
         }
         return handles;
      }

      @Override
      public File file() {
         return delegate.file();
      }
   }
}
