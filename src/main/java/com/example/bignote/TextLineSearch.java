/*
 * Runs one search over a sequence of lines: stored lines come in through source and inserted text
 * through edit, and each is pushed into a TextMatchWindow, which calls hit for every match. The
 * mode decides whether hits are only counted or one of them is kept as the result. Finished is
 * thrown out through the window and the reader to stop the scan early. endWindow trims the kept
 * context, so result builds its outcome from a fragment of at most FRAGMENT_CHARS characters.
 */
package com.example.bignote;

import java.io.IOException;
import java.util.Objects;

/** Counts matches, or locates one match, in source and inserted lines. */
final class TextLineSearch implements TextMatchWindow.Sink {
    enum Mode {
        COUNT,
        NEXT_OCCURRENCE,
        PREVIOUS_OCCURRENCE,
        FIRST_LINE,
        LAST_LINE
    }

    /**
     * Largest context fragment kept in a result; at most 1024 characters of it come before the
     * match.
     */
    static final int FRAGMENT_CHARS = 8 * 1024;

    private final Mode mode;
    private final EditorSessions.SearchOutcome cursor;
    private final TextMatchWindow window;
    private long count;
    private long row;
    private Long insertedId;
    private long resultRow;
    private Long resultInsert;
    private String resultChunk;
    private long resultChunkOffset;
    private int resultStart;
    private int resultEnd;
    private boolean resultComplete;
    private long resultOrdinal;
    private boolean cursorReached;

    TextLineSearch(
            EditorSessions.SearchSpec spec,
            Mode mode,
            EditorSessions.SearchOutcome cursor) {
        this.mode = mode;
        this.cursor = cursor;
        // With no cursor, NEXT_OCCURRENCE records the very first hit.
        this.cursorReached = cursor == null;
        this.window = new TextMatchWindow(spec, this);
    }

    long count() {
        return count;
    }

    void source(TextLineExtraction.Lines lines, long row) throws IOException {
        this.row = row;
        this.insertedId = null;
        lines.readLine(window::accept);
        // The reader only supplies characters, so finish flushes the rest of the line and resets
        // the window for the next line.
        window.finish();
        leaveLine();
    }

    void edit(String chunk, long row, Long insertId) throws IOException {
        this.row = row;
        this.insertedId = insertId;
        // readEdit finishes the window itself, so each edit chunk is treated as one whole line.
        window.readEdit(chunk);
        leaveLine();
    }

    /**
     * Once the cursor line is read, a previous-occurrence search has its result, and every hit on
     * a later line comes after the cursor.
     */
    private void leaveLine() throws Finished {
        if (cursor == null || cursor.lineNumber != row || !Objects.equals(cursor.insertedId, insertedId)) return;
        if (mode == Mode.PREVIOUS_OCCURRENCE) throw new Finished();
        cursorReached = true;
    }

    @Override
    public void hit(
            EditorSessions.SearchSpec.Cursor match,
            String context,
            long windowOffset,
            boolean whole) throws IOException {
        // count includes every hit in every mode, including hits that are skipped and the hit that
        // stops the search.
        count++;
        if (mode == Mode.COUNT) {
            return;
        }
        long absoluteStart = windowOffset + match.start;
        // Both row and inserted id must match, so a stored line and inserted text with the same
        // row number are told apart.
        boolean cursorLine = cursor != null && cursor.lineNumber == row
                && Objects.equals(cursor.insertedId, this.insertedId);
        // Each earlier hit overwrites the result, so stopping at the first hit at or past the
        // cursor leaves the previous one recorded.
        if (mode == Mode.PREVIOUS_OCCURRENCE
                && cursorLine && absoluteStart >= cursor.lineOffset) {
            throw new Finished();
        }
        // Hits are skipped until one falls on the cursor line at or after its offset, or on a
        // later line; a hit exactly at the offset is also skipped, so the hit after it becomes the
        // result.
        if (mode == Mode.NEXT_OCCURRENCE && !cursorReached) {
            if (!cursorLine || absoluteStart < cursor.lineOffset) return;
            cursorReached = true;
            if (absoluteStart == cursor.lineOffset) return;
        }
        resultRow = row;
        resultInsert = insertedId;
        resultChunk = context;
        resultChunkOffset = windowOffset;
        resultStart = match.start;
        resultEnd = match.end;
        resultComplete = whole;
        // Line modes report ordinal 1; the other modes report the running count, so the seventh
        // hit gets ordinal 7.
        resultOrdinal = (mode == Mode.FIRST_LINE || mode == Mode.LAST_LINE)
                ? 1L : count;
        if (mode == Mode.NEXT_OCCURRENCE || mode == Mode.FIRST_LINE) {
            throw new Finished();
        }
        // Only the first hit of each line is kept, and each later matching line overwrites it.
        if (mode == Mode.LAST_LINE) window.ignoreRestOfLine();
    }

    @Override
    public void endWindow(String window) {
        // The identity check trims only when the kept context is this exact window string and it
        // is longer than FRAGMENT_CHARS; a trimmed fragment is a new, shorter string, so later
        // calls leave it alone.
        if (resultChunk != window || window.length() <= FRAGMENT_CHARS) return;
        // For a 20000-char window with a match at 5000..5010: wanted is 8182, expansion 1024,
        // start 3976 and end 12168; the match becomes 1024..1034 and the offset grows by 3976.
        int wanted = FRAGMENT_CHARS - (resultEnd - resultStart);
        int expansion = Math.min(1024, Math.max(0, wanted));
        int start = Math.max(0, resultStart - expansion);
        // Step back so the fragment does not start inside a surrogate pair.
        if (start > 0 && start < resultChunk.length()
                && Character.isLowSurrogate(resultChunk.charAt(start))) {
            start--;
        }
        int end = Math.min(start + FRAGMENT_CHARS, resultChunk.length());
        // Likewise, never end between a high and a low surrogate.
        if (end < resultChunk.length() && end > start
                && Character.isHighSurrogate(resultChunk.charAt(end - 1))) {
            end--;
        }
        resultStart -= start;
        // A match longer than the fragment is clipped at the fragment's end.
        resultEnd = Math.min(resultEnd, end) - start;
        resultChunk = window.substring(start, end);
        resultChunkOffset += start;
        // The trimmed context no longer covers the whole line.
        resultComplete = false;
    }

    EditorSessions.SearchOutcome result() {
        if (resultChunk == null) return null;
        // When Finished stops a scan, drain never reaches endWindow, so the trimming is applied
        // here.
        endWindow(resultChunk);
        // Inserted text is labelled by its insert id and stored lines by row.
        String label = resultInsert == null
                ? "line-" + resultRow : "insert-" + resultInsert;
        // The last argument is the match start measured from the beginning of the line.
        return new EditorSessions.SearchOutcome(
                resultRow,
                resultChunk,
                label,
                resultInsert,
                resultStart,
                resultEnd,
                resultOrdinal,
                resultRow,
                -1L,
                !resultComplete,
                resultChunkOffset + resultStart);
    }

    /**
     * Extends IOException so it can pass through the reader and window callbacks, which declare
     * only IOException.
     */
    static final class Finished extends IOException {}
}
