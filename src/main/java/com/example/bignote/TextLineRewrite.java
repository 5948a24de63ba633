/*
 * Writes a source's rows to a writer in the caller's order, where each row is skipped, copied,
 * replaced by edit text, or has one fragment swapped, and rows are joined by the newline with none
 * after the last. With a search, copied rows and edit text pass through a TextMatchWindow, whose
 * gap and hit callbacks write the unmatched text and the replacements. changedLines counts rows
 * that differ: with no search every written row counts, with a search only rows with a hit count,
 * and fragment edits always count.
 */
package com.example.bignote;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/** Streams physical rows through deletion, inclusion, and search replacement. */
final class TextLineRewrite implements TextMatchWindow.Sink {
  private final TextLineExtraction.Lines lines;
  private final Writer output;
  private final String newline;
  private final TextMatchWindow matches;
  private boolean changed;
  private boolean wroteLine;
  private long changedLines;

  TextLineRewrite(Reader reader, Writer output, String newline, EditorSessions.SearchSpec search) {
    lines = new TextLineExtraction.Lines(reader);
    this.output = output;
    this.newline = newline;
    matches = search == null ? null : new TextMatchWindow(search, this);
  }

  void skipSourceLine() throws IOException {
    lines.readLine(null);
  }

  long changedLines() {
    return changedLines;
  }

  void writeSourceLine() throws IOException {
    beginLine();
    if (matches == null) lines.readLine(output::write);
    else {
      lines.readLine(matches::accept);
      matches.finish();
    }
    if (changed) changedLines++;
  }

  void writeEdit(String text) throws IOException {
    beginLine();
    if (matches == null) output.write(text);
    else matches.readEdit(text);
    if (changed) changedLines++;
  }

  void writeEditedFragment(FragmentEdit fragmentEdit) throws IOException {
    beginLine();
    FragmentCopy part = new FragmentCopy(output, fragmentEdit);
    // For example, offset 3, original "ab" and replacement "X" turn the row "123abcd" into
    // "123Xcd".
    lines.readLine(part);
    part.finish();
    changedLines++;
  }

  private void beginLine() throws IOException {
    if (wroteLine) output.write(newline);
    wroteLine = true;
    // With no search, every written row is counted as changed; with a search, only hit sets the
    // flag.
    changed = matches == null;
  }

  @Override
  public void gap(String data, int start, int end) throws IOException {
    output.write(data, start, end - start);
  }

  @Override
  public void hit(
      EditorSessions.SearchSpec.Cursor cursor, String context, long windowOffset, boolean whole)
      throws IOException {
    // The replacement takes the place of the matched text, while gap writes the text around it.
    cursor.writeReplacement(output);
    changed = true;
  }

  /** Replacement of one fragment of a source row. */
  static final class FragmentEdit {
    final long row;
    final long offset;
    final String original;
    final String replacement;
    final long revision;

    FragmentEdit(long row, long offset, String original, String replacement, long revision) {
      this.row = row;
      this.offset = offset;
      this.original = original;
      this.replacement = replacement;
      this.revision = revision;
    }
  }

  private static final class FragmentCopy implements TextLineExtraction.Part {
    private final Writer target;
    private final FragmentEdit edit;
    /**
     * prefixLeft is the count of characters still to copy before the comparison starts, and
     * matched counts verified characters of original; both persist across the pieces of one row.
     */
    private long prefixLeft;
    private int matched;
    private boolean emitted;
    private boolean started;

    FragmentCopy(Writer target, FragmentEdit edit) {
      this.target = target;
      this.edit = edit;
      prefixLeft = edit.offset;
    }

    @Override
    public void accept(char[] data, int start, int length) throws IOException {
      int end = start + length;
      int use = (int) Math.min(prefixLeft, length);
      if (use > 0) {
        target.write(data, start, use);
        start += use;
        prefixLeft -= use;
      }
      if (start == end) return;
      if (!started) {
        // This rejects an offset that lands between the two halves of a surrogate pair.
        if (Character.isLowSurrogate(data[start])) throw invalidFragment();
        started = true;
      }
      while (start < end && matched < edit.original.length()) {
        if (data[start++] != edit.original.charAt(matched++)) throw invalidFragment();
      }
      if (matched == edit.original.length()) {
        emitReplacement();
        // Once the original is fully matched, the rest of this piece and all later pieces are
        // copied unchanged, since emitReplacement writes only once.
        target.write(data, start, end - start);
      }
    }

    void finish() throws IOException {
      // A row shorter than the offset, or one that ends partway through original, is rejected.
      // This call also emits the replacement when original is empty or ends exactly at the end of
      // the row.
      if (prefixLeft != 0 || matched != edit.original.length()) throw invalidFragment();
      emitReplacement();
    }

    private void emitReplacement() throws IOException {
      if (!emitted) {
        target.write(edit.replacement);
        emitted = true;
      }
    }

    private IOException invalidFragment() {
      return new IOException(
          "The selected excerpt no longer matches the source line. Select it again.");
    }
  }
}
