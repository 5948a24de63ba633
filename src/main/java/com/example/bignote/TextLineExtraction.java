/*
 * Reads a source as lines split on CR, LF or CRLF and writes the chosen lines to a writer, joined
 * by the given newline. Without a search, every included line is copied straight through. With a
 * search, each line's text is fed to a TextMatchWindow, and the line is kept only if its hit
 * callback fires while that line is read. A kept line is written either from the text the hit
 * supplies or by re-reading its characters through a second reader opened from the same source.
 * For that reason callers must include source lines in ascending order, and close releases both
 * readers.
 */
package com.example.bignote;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/** Streams logical lines from a reader, optionally filtered by a search, into a writer. */
final class TextLineExtraction implements Closeable, TextMatchWindow.Sink {
  private static final int BLOCK = 32_768;

  interface OpenReader {
    Reader open() throws IOException;
  }

  private final char[] copyBuffer = new char[BLOCK];
  private final OpenReader source;
  private final Writer output;
  private final String newline;
  private final TextMatchWindow matchWindow;
  private final Lines lines;
  private String completeMatch;
  private long count;
  private Reader replay;
  private long replayPosition;
  private boolean selected;

  TextLineExtraction(
      OpenReader source, Writer output, String newline, EditorSessions.SearchSpec search)
      throws IOException {
    this.source = source;
    this.output = output;
    this.newline = newline;
    matchWindow = search == null ? null : new TextMatchWindow(search, this);
    // The first reader is opened at construction; the replay reader is opened only when a matched
    // line has to be copied from the source.
    lines = new Lines(source.open());
  }

  /** Returns a line length limit of a 24th of the maximum heap, kept between 4M and 16M. */
  static int regexLineLimit() {
    long memory = Runtime.getRuntime().maxMemory();
    // For example, a 256 MiB heap divided by 24 gives about 11.2M and stays as is, while a 48 MiB
    // heap gives 2M and is raised to 4194304.
    long derived = Math.min(16777216L, Math.max(4194304L, memory / 24L));
    return (int) derived;
  }

  void skipLine() throws IOException {
    lines.readLine(null);
  }

  long count() {
    return count;
  }

  void includeEdit(String text) throws IOException {
    if (matchWindow != null) {
      // The selected flag is cleared here and set again only by hit during readEdit, so an edit
      // with no match writes nothing and is not counted.
      selected = false;
      matchWindow.readEdit(text);
      completeMatch = null;
      if (!selected) return;
    }
    startOutputLine();
    output.write(text);
  }

  void includeSourceLine() throws IOException {
    // The offset is captured first because readLine moves position past the line and its
    // separator.
    long sourceOffset = lines.position;
    if (matchWindow == null) {
      startOutputLine();
      lines.readLine(output::write);
      return;
    }
    selected = false;
    completeMatch = null;
    long length = lines.readLine(matchWindow::accept);
    matchWindow.finish();
    if (!selected) return;
    startOutputLine();
    // The length excludes the separator, so the replayed copy is the line's text only, without its
    // original line ending.
    if (completeMatch == null) copyOriginal(sourceOffset, length);
    else output.write(completeMatch);
    completeMatch = null;
  }

  @Override
  public void hit(
      EditorSessions.SearchSpec.Cursor cursor, String context, long windowOffset, boolean whole) {
    selected = true;
    // A whole hit supplies the complete line as its context, which is written instead of
    // replaying the source; one hit is enough, so the rest of the line is not searched.
    completeMatch = whole ? context : null;
    matchWindow.ignoreRestOfLine();
  }

  private void startOutputLine() throws IOException {
    // The separator goes only between lines, so the output has no trailing newline and count
    // equals the number of lines written.
    if (count != 0) output.write(newline);
    count++;
  }

  private void copyOriginal(long offset, long length) throws IOException {
    if (replay == null) replay = source.open();
    // The replay reader only moves forward, so each offset must be at or after the end of the
    // previous copy.
    while (replayPosition < offset) {
      ExtractionOutput.checkCancelled();
      long skipped = replay.skip(Math.min(offset - replayPosition, BLOCK));
      // A skip of zero does not prove end of input, so one character is read to tell a stall from
      // the end of the source.
      if (skipped == 0) {
        if (replay.read() == -1) throw new EOFException("Source changed during extraction.");
        skipped = 1;
      }
      replayPosition += skipped;
    }
    while (length > 0) {
      ExtractionOutput.checkCancelled();
      int read = replay.read(copyBuffer, 0, (int) Math.min(length, copyBuffer.length));
      if (read < 0) throw new EOFException("Source changed during extraction.");
      output.write(copyBuffer, 0, read);
      replayPosition += read;
      length -= read;
    }
  }

  @Override
  public void close() throws IOException {
    try {
      // The finally block closes the replay reader even if closing the first reader throws.
      lines.reader.close();
    } finally {
      Reader opened = replay;
      if (opened != null) opened.close();
    }
  }

  interface Part {
    void accept(char[] data, int start, int length) throws IOException;
  }

  /** Cancellable logical-line reader shared by extraction and rewrite. */
  static final class Lines {
    final char[] data = new char[BLOCK];
    final Reader reader;
    int next;
    int end;
    long position;
    boolean eofDelivered;

    Lines(Reader reader) {
      this.reader = reader;
    }

    /**
     * The buffer is refilled from index zero only when drained, and cancellation is checked only
     * at refills.
     */
    private boolean available() throws IOException {
      if (next < end) return true;
      ExtractionOutput.checkCancelled();
      next = 0;
      end = reader.read(data);
      return end > 0;
    }

    /**
     * The method returns the line length without its separator and hands the text to part in
     * order, possibly in several pieces; a null part discards the text.
     */
    long readLine(Part part) throws IOException {
      if (eofDelivered) throw new EOFException("The indexed source changed during extraction.");
      long length = 0;
      while (available()) {
        int start = next;
        while (next < end && data[next] != '\r' && data[next] != '\n') next++;
        int chunk = next - start;
        if (chunk > 0) {
          if (part != null) part.accept(data, start, chunk);
        }
        position += chunk;
        length += chunk;
        if (next < end) {
          char separator = data[next++];
          position++;
          // A CR at the end of the buffer triggers a refill, so a CRLF split across two reads
          // still counts as one separator.
          if (separator == '\r' && available() && data[next] == '\n') {
            next++;
            position++;
          }
          return length;
        }
      }
      // For example, reading "a\n" returns 1, then 0 with this flag set, and a third call throws.
      eofDelivered = true;
      return length;
    }
  }
}
