/*
 * Gathers the characters of one logical line and runs the spec's match cursor over them, passing
 * each match, and the unmatched stretches between matches, to a Sink. With a non-negative overlap
 * the buffer is scanned in pieces as it grows, and the tail of each piece is kept so that matches
 * crossing chunk boundaries are still found. With a negative overlap the whole line is buffered,
 * up to the regex limit. Every line must end with finish, which flushes the buffer and clears the
 * offset, the context and the ignore flag.
 */
package com.example.bignote;

import java.io.IOException;

/** Finds matches in a bounded logical line, including matches across chunks. */
final class TextMatchWindow {
    /**
     * hit receives the absolute line offset of the context's start and whether the context is the
     * entire line; endWindow closes each scan.
     */
    interface Sink {
        void hit(
                EditorSessions.SearchSpec.Cursor match,
                String context,
                long windowOffset,
                boolean whole) throws IOException;
        default void gap(String context, int start, int end) throws IOException {}
        default void endWindow(String context) {}
    }

    /**
     * Size of the pieces used for appending and for deciding when to scan.
     */
    private static final int BLOCK = 32 * 1024;

    private final EditorSessions.SearchSpec.Cursor matches;
    private final Sink sink;
    private StringBuilder window;
    private final long overlap;
    private final boolean needsWholeLine;
    private final int regexLimit;
    /**
     * Number of leading characters carried over from the previous piece as context, which are not
     * reported again.
     */
    private int context;
    /**
     * Line position of the buffer's first character.
     */
    private long offset;
    private boolean ignored;

    TextMatchWindow(EditorSessions.SearchSpec spec, Sink sink) {
        window = new StringBuilder();
        matches = spec.newCursor();
        regexLimit = TextLineExtraction.regexLineLimit();
        this.sink = sink;
        this.overlap = spec.windowOverlap();
        // A negative overlap means the pattern must see the full line at once.
        this.needsWholeLine = overlap < 0L;
    }

    void ignoreRestOfLine() {
        ignored = true;
    }

    void readEdit(String chunk) throws IOException {
        for (int i = 0; !ignored && i < chunk.length();) {
            ExtractionOutput.checkCancelled();
            // Splitting the chunk into BLOCK pieces lets cancellation and the budget be checked
            // between pieces.
            int end = Math.min(BLOCK, chunk.length() - i) + i;
            checkBudget(end - i);
            window.append(chunk, i, end);
            i = end;
            // Scan once the buffer holds twice the overlap plus one block, for example 32968
            // characters when the overlap is 100.
            if (!needsWholeLine
                    && window.length() >= overlap * 2 + BLOCK) {
                drain(false);
            }
        }
        finish();
    }

    void accept(char[] buffer, int offset, int length)
            throws IOException {
        if (ignored) return;
        checkBudget(length);
        window.append(buffer, offset, length);
        if (!needsWholeLine
                && window.length() >= overlap * 2 + BLOCK) {
            drain(false);
        }
    }

    private void checkBudget(int added) throws IOException {
        if (needsWholeLine
                && window.length() + (long) added > regexLimit) {
            throw new IOException("A line exceeds the regular expression memory limit ("
                    + regexLimit + " characters). Use a plain-text search.");
        }
    }

    void finish() throws IOException {
        if (!ignored) drain(true);
        // A buffer grown past 128K characters is replaced, and the cursor is reset to empty so it
        // no longer holds the large text.
        if (window.capacity() > BLOCK * 4) {
            matches.reset("", 0);
            window = new StringBuilder();
        } else {
            window.setLength(0);
        }
        context = 0;
        offset = 0L;
        ignored = false;
    }

    private void drain(boolean endOfLine) throws IOException {
        String text = window.toString();
        // Matches that start in the last overlap characters are deferred, since they may continue
        // into data not yet read.
        int safe = endOfLine ? text.length()
                : (int) (text.length() - overlap);
        if (!endOfLine && safe > 0
                && Character.isHighSurrogate(text.charAt(safe - 1))) {
            safe--;
        }
        matches.reset(text, context);
        int copied = context;
        for (int scanned = 0;
                matches.next() && (endOfLine || matches.start < safe);
                scanned++) {
            // Cancellation is checked on the first match and then on every 1024th.
            if ((scanned & 1023) == 0) ExtractionOutput.checkCancelled();
            sink.gap(text, copied, matches.start);
            // whole is true only at the end of a line when nothing has been dropped from the
            // front.
            sink.hit(matches, text, offset, endOfLine && offset == 0L);
            // The sink has asked to skip the rest of the line; the buffer is left as is because
            // finish clears it.
            if (ignored) {
                sink.endWindow(text);
                return;
            }
            copied = matches.end;
        }
        // Text up to the later of the last match end and safe is done, so a match running past
        // safe pushes the cut forward.
        int keep = Math.max(copied, safe);
        sink.gap(text, copied, keep);
        sink.endWindow(text);
        if (!endOfLine) {
            // Keep the last code point as leading context for the next window.
            int previous = text.offsetByCodePoints(keep, -1);
            // Example: keep 32900 on a single-char code point gives previous 32899, so context is
            // 1 and the offset grows by 32899.
            context = keep - previous;
            window.delete(0, previous);
            offset += previous;
        }
    }
}
