/*
 * Records recent console output and turns errors into report files. install wraps stdout and
 * stderr so every byte is echoed as before and also fed into a bounded ring of lines. It also
 * chains a default uncaught-exception handler that calls writeReport. writeReport builds the text
 * under the class lock from the stack trace, the shared context string and the ring, then writes
 * it to disk outside the lock. listRecentReports, readTruncated and markSent let a caller pick up
 * pending reports and hide them once handled.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Guarda as ultimas linhas do console em um anel, e cada erro reportado vira um arquivo
 * erro-AAAA-MM-DD_HH-mm-ss.txt na pasta de relatorios.
 *
 * stdout + stderr sao instalados como tees (eco normal + anel), e o uncaught handler escreve o
 * relatorio. Dedup por stack pra nao encher a pasta. Falhas de disco ao gravar sao engolidas. */
public final class CrashReporter {
  private static final int MAX_CONSOLE_LINES = 400;
  private static final ArrayDeque<String> consoleLines = new ArrayDeque<>();
  /**
   * Holds the bytes of the partial line, one char per byte, until a newline decodes it into the ring.
   */
  private static final StringBuilder consoleLine = new StringBuilder();
  /**
   * Full stack trace texts already reported in this process.
   */
  private static final Set<String> reportedErrors = new HashSet<>();
  private static File reportDir = new File("crash");
  private static boolean installed;
  /** Contexto livre anexado ao relatorio. */
  public static volatile String context = "";

  private CrashReporter() {}

  public static synchronized void install(final File directory) {
    // Later calls do nothing, so streams are not wrapped twice and the directory stays fixed.
    if (installed) return;
    installed = true;
    reportDir = directory;
    System.setOut(new PrintStream(new ConsoleTee(System.out), true));
    System.setErr(new PrintStream(new ConsoleTee(System.err), true));
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(
        (thread, error) -> {
          writeReport("thread " + thread.getName(), error);
          // Errors on game threads are passed to the previous handler when there is one; errors on
          // other threads are only printed.
          if (!isGameThread(thread)) error.printStackTrace();
          else if (previous != null) previous.uncaughtException(thread, error);
          else error.printStackTrace();
        });
  }

  private static boolean isGameThread(final Thread thread) {
    final String name = thread.getName();
    return name.equals("main") || name.startsWith("GLThread");
  }

  /** Relatorios do disco, mais novo primeiro, sem os ja enviados. */
  public static synchronized List<File> listRecentReports(final int limit) {
    final List<File> result = new ArrayList<>();
    // Only erro- files are listed, so reports renamed to enviado- drop out; listFiles returns null
    // when the directory is missing or unreadable.
    final File[] files = reportDir.listFiles((dir, name) -> name.startsWith("erro-") && name.endsWith(".txt"));
    if (files == null) return result;
    Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
    // Keeps the newest entries; a limit of zero or less returns an empty list.
    for (final File file : files) if (result.size() < limit) result.add(file);
    return result;
  }

  public static String readTruncated(final File file, final int maxChars) {
    try {
      final String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
      // Appends a marker when the text is cut; any read failure yields null.
      return text.length() > maxChars ? text.substring(0, maxChars) + "\n[...cortado]" : text;
    } catch (final Exception e) {
      return null;
    }
  }

  /** Renomeia pra enviado-* (ou apaga, se nao der), pra nao ser listado de novo. */
  public static synchronized void markSent(final File report) {
    // If the rename fails the file is deleted, so a handled report is never listed again.
    if (!report.renameTo(new File(report.getParentFile(), report.getName().replaceFirst("^erro-", "enviado-")))) report.delete();
  }

  /** Grava o relatorio e retorna o arquivo (null se a assinatura ja foi reportada, ou o disco falhou). */
  public static File writeReport(final String source, final Throwable error) {
    // The stack trace is rendered before taking the lock.
    final String stack = stackTraceOf(error), report;
    synchronized (CrashReporter.class) {
      // An identical trace text returns null without writing; it stays recorded even if the disk
      // write below fails, so it is not retried.
      if (!reportedErrors.add(stack)) return null;
      final StringBuilder builder = new StringBuilder();
      builder.append("Gang War Mafia - erro em ").append(source).append('\n');
      builder.append("Quando: ").append(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date())).append('\n');
      builder.append("Thread: ").append(Thread.currentThread().getName()).append('\n');
      builder.append("Protocolo: ").append(40).append('\n');
      builder.append("Sistema: ").append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version"))
        .append(" | Java ").append(System.getProperty("java.version"))
        .append(" | memoria livre ").append(Runtime.getRuntime().freeMemory() >> 20).append(" MB de ")
        .append(Runtime.getRuntime().maxMemory() >> 20).append(" MB\n");
      builder.append("Contexto: ").append(context).append("\n\n");
      builder.append(stack).append("\n--- ultimas linhas do console ---\n");
      for (final String line: consoleLines) builder.append(line).append('\n');
      // Includes the line still being assembled, which has no newline yet.
      if (consoleLine.length() > 0) builder.append(consoleLineText()).append('\n');
      report = builder.toString();
    }
    // Disk work runs outside the lock so that slow I/O does not block console capture.
    try {
      reportDir.mkdirs();
      File file = new File(reportDir, "erro-" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".txt");
      int collision = 2;
      while (file.exists()) file = new File(reportDir, file.getName().replaceFirst("(_\\d+)?\\.txt$", "_" + collision++ + ".txt"));
      try (final OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
        writer.write(report);
      }
      return file;
    } catch (final Exception ignored) {
      return null;
    }
  }

  private static String stackTraceOf(final Throwable error) {
    final StringWriter writer = new StringWriter();
    error.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }

  private static String consoleLineText() {
    // The console PrintStreams set up in install encode with the default charset.
    return new String(consoleLine.toString().getBytes(StandardCharsets.ISO_8859_1), Charset.defaultCharset());
  }

  private static synchronized void appendConsoleChar(final int value) {
    if (value == '\n') {
      // The ring is capped at 400 lines by dropping the oldest one.
      if (consoleLines.size() >= MAX_CONSOLE_LINES) consoleLines.removeFirst();
      consoleLines.addLast(consoleLineText());
      consoleLine.setLength(0);
    } else if (value != '\r' && consoleLine.length() < 2000) consoleLine.append((char) value);
  }

  /** Eco + anel. Erros do stream original sao ignorados. */
  private static final class ConsoleTee extends OutputStream {
    private final OutputStream target;

    ConsoleTee(final OutputStream target) { this.target = target; }

    @Override public void write(final int value) {
      // Each byte is recorded as one character before being forwarded.
      appendConsoleChar(value & 0xff);
      try { target.write(value); } catch (final Exception ignored) {}
    }

    @Override public void write(final byte[] data, final int offset, final int length) {
      for (int i = 0; i < length; i++) appendConsoleChar(data[offset + i] & 0xff);
      // Records every byte in the range, then forwards the whole range in one call.
      try { target.write(data, offset, length); } catch (final Exception ignored) {}
    }

    @Override public void flush() { try { target.flush(); } catch (final Exception ignored) {} }
  }
}
