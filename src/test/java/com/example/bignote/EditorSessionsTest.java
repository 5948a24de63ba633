/*
 * Tests EditorSessions directly against a ContentResolver whose URIs point into a temporary folder
 * registered with TestDocuments, with no activity involved. Small sessions are checked for
 * charset, byte-order mark and line-break detection and for writing them back; large sessions for
 * paging, the edit overlay of deletes, patches and inserts, and writing a patched copy. Streaming
 * search, extract and replace run over a line longer than the display limit, and the last test
 * pins the SearchSpec rules for case, whole words, regex groups and invalid input.
 */
package com.example.bignote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorSessionsTest {
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();
    private ContentResolver resolver;

    /**
     * Each test registers a fresh folder, so TestDocuments.uri names resolve to files inside it
     * and nothing carries over between tests.
     */
    @Before
    public void setUp() throws IOException {
        TestDocuments.register(temporary.newFolder("documents"));
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private void write(String name, byte[] bytes) throws IOException {
        Files.write(new File(TestDocuments.folder, name).toPath(), bytes);
    }

    private byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(TestDocuments.folder, name).toPath());
    }

    /**
     * Joins two arrays, used to put a byte-order mark in front of encoded text.
     */
    private static byte[] concat(byte[] first, byte[] second) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.write(first, 0, first.length);
        joined.write(second, 0, second.length);
        return joined.toByteArray();
    }

    /**
     * Opens a large session with null for the third argument and a progress listener that ignores
     * its calls.
     */
    private EditorSessions.LargeSession openLarge(String name) throws IOException {
        return EditorSessions.openLarge(resolver, TestDocuments.uri(name), null, (percent, indeterminate) -> { });
    }

    @Test
    public void smallSessionsSaveInTheirCharsetBomAndLineBreaks() throws IOException {
        // The three bytes are the UTF-8 byte-order mark; the text has two CRLF breaks, so the
        // session counts three lines, the last one empty.
        byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        write("bom.txt", concat(bom, "héllo\r\nwörld\r\n".getBytes(StandardCharsets.UTF_8)));
        EditorSessions.SmallSession session = EditorSessions.openSmall(resolver, TestDocuments.uri("bom.txt"), null);
        assertEquals("héllo\r\nwörld\r\n", session.getText());
        assertEquals("UTF-8", session.charsetOption.label);
        assertTrue(session.hadBom);
        assertEquals(EditorSessions.NewLineStyle.CRLF, session.newLineStyle);
        assertEquals(3, session.getLineCount());
        session.updateText("héllo\r\nwörld\r\nagain", true);
        assertTrue(session.isDirty());
        session.save(resolver, TestDocuments.uri("bom-out.txt"));
        assertFalse(session.isDirty());
        assertArrayEquals(concat(bom, "héllo\r\nwörld\r\nagain".getBytes(StandardCharsets.UTF_8)), read("bom-out.txt"));
        EditorSessions.SmallSession typedInto = session;
        // The hook runs when the save opens its output, so this edit lands mid-write and must
        // leave the session dirty.
        TestDocuments.onNextOpen = () -> typedInto.updateText("typed while saving", true);
        session.save(resolver, TestDocuments.uri("bom-out.txt"));
        assertTrue("text typed during the write stays unsaved", session.isDirty());

        // UTF-16LE bytes with no mark are expected to be detected as UTF-16LE and written back
        // byte for byte.
        byte[] wide = "ab\ncd ü\n".getBytes(StandardCharsets.UTF_16LE);
        write("wide.txt", wide);
        session = EditorSessions.openSmall(resolver, TestDocuments.uri("wide.txt"), null);
        assertEquals("UTF-16LE", session.charsetOption.label);
        assertFalse(session.hadBom);
        assertEquals(EditorSessions.NewLineStyle.LF, session.newLineStyle);
        session.save(resolver, TestDocuments.uri("wide-out.txt"));
        assertArrayEquals(wide, read("wide-out.txt"));

        write("latin.txt", "caf\u00e9".getBytes(StandardCharsets.ISO_8859_1));
        session = EditorSessions.openSmall(resolver, TestDocuments.uri("latin.txt"), null);
        // The euro sign and the CJK character cannot be encoded in the charset detected for this
        // Latin-1 file, so saving must fail with an IOException whose message says "cannot store".
        session.updateText("caf\u00e9 \u20ac\u4e2d", true);
        try {
            session.save(resolver, TestDocuments.uri("latin.txt"));
            fail("a character the charset lacks was written");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("cannot store"));
        }
    }

    @Test
    public void largeSessionPagesEditsAndWritesThemOut() throws IOException {
        StringBuilder text = new StringBuilder();
        // 400 CRLF-ended lines leave an empty line after the last break, so the session counts 401
        // lines.
        for (int line = 1; line <= 400; line++) text.append("line ").append(line).append("\r\n");
        write("big.txt", text.toString().getBytes(StandardCharsets.UTF_8));
        List<Integer> progress = new ArrayList<>();
        EditorSessions.LargeSession session = EditorSessions.openLarge(resolver, TestDocuments.uri("big.txt"), null,
                (percent, indeterminate) -> progress.add(percent));
        assertFalse(progress.isEmpty());
        assertEquals(EditorSessions.NewLineStyle.CRLF, session.newLineStyle);
        assertEquals(401, session.getLineCount());

        EditorSessions.PageSnapshot second = session.loadPage(resolver, 161);
        assertEquals(161, second.firstLine);
        assertEquals(320, second.lastLine);
        assertTrue(second.hasPrevious && second.hasNext);
        assertEquals("line 161", second.records.get(0).text);
        assertEquals("line-161", second.records.get(0).stableId);
        EditorSessions.PageSnapshot last = session.loadPage(resolver, 9999);
        assertEquals(401, last.firstLine);
        assertFalse(last.hasNext);

        session.toggleDelete(2);
        session.replaceExistingLine(3, "patched");
        long before = session.insertLine(5, false, "before 5");
        long after = session.insertLine(5, true, "after 5");
        long gone = session.insertLine(6, true, "gone");
        session.removeInserted(gone);
        session.updateInserted(after, "after five");
        session.toggleDelete(4);
        session.toggleDelete(4);
        assertTrue(session.isDirty());
        assertEquals(402, session.getLineCount());

        List<EditorSessions.LineViewRecord> records = session.loadPage(resolver, 1).records;
        assertEquals(162, records.size());
        assertTrue(records.get(1).isDeleted);
        assertEquals("line 2", records.get(1).text);
        assertTrue(records.get(2).isPatched);
        assertEquals("patched", records.get(2).text);
        assertFalse(records.get(3).isDeleted);
        assertEquals("insert-" + before, records.get(4).stableId);
        assertTrue(records.get(4).isInserted);
        assertEquals(5L, records.get(4).anchorLine);
        assertEquals("line 5", records.get(5).text);
        assertEquals("after five", records.get(6).text);
        assertEquals("line 6", records.get(7).text);

        // The copy drops the deleted line, writes the patched text and places each insert before
        // or after its anchor line, keeping CRLF breaks.
        session.savePatchedCopy(resolver, TestDocuments.uri("copy.txt"));
        String expected = text.toString()
                .replace("line 2\r\n", "")
                .replace("line 3\r\n", "patched\r\n")
                .replace("line 5\r\n", "before 5\r\nline 5\r\nafter five\r\n");
        assertEquals(expected, new String(read("copy.txt"), StandardCharsets.UTF_8));
    }

    @Test
    public void largeSearchesStreamPastALongTruncatedLine() throws IOException {
        // 70000 x's followed by "needle" make a second line longer than the display limit, so its
        // record is cut to LINE_DISPLAY_CHARS characters.
        StringBuilder longLine = new StringBuilder();
        for (int i = 0; i < 70000; i++) longLine.append('x');
        String text = "alpha\n" + longLine + "needle\nneedle one\nbeta needle\nend";
        write("long.txt", text.getBytes(StandardCharsets.UTF_8));
        EditorSessions.LargeSession session = openLarge("long.txt");
        EditorSessions.LineViewRecord truncated = session.loadPage(resolver, 1).records.get(1);
        assertTrue(truncated.isTruncated);
        assertEquals(EditorSessions.LINE_DISPLAY_CHARS, truncated.text.length());

        EditorSessions.SearchSpec needle = new EditorSessions.SearchSpec("needle", "pin", false, false, false);
        assertEquals(3, session.countMatches(resolver, needle));
        assertEquals("a bounded regex scans in windows", 3,
                session.countMatches(resolver, new EditorSessions.SearchSpec("ne{2}dle", "", true, true, false)));
        assertEquals("an unbounded regex sees whole lines", 3,
                session.countMatches(resolver, new EditorSessions.SearchSpec("x*ne+dle", "", true, true, false)));
        assertEquals(2, session.findNext(resolver, needle, 0).lineNumber);
        assertEquals(3, session.findNext(resolver, needle, 2).lineNumber);
        assertEquals(2, session.findNext(resolver, needle, 4).lineNumber);
        assertNull(session.findNext(resolver, new EditorSessions.SearchSpec("absent", "", false, false, false), 3));

        // The cursor sits after the only hit on its line.
        EditorSessions.SearchOutcome cursor = new EditorSessions.SearchOutcome(1, "", "line-1", null, 0, 0, 1, 1, -1, false, 4);
        for (TextLineSearch.Mode mode : new TextLineSearch.Mode[]{TextLineSearch.Mode.NEXT_OCCURRENCE, TextLineSearch.Mode.PREVIOUS_OCCURRENCE}) {
            TextLineSearch search = new TextLineSearch(needle, mode, cursor);
            try {
                search.edit("needle x", 1, null);
                search.edit("needle", 2, null);
            } catch (TextLineSearch.Finished found) {
                // The search stopped at the match it keeps.
            }
            assertEquals(mode.toString(), mode == TextLineSearch.Mode.NEXT_OCCURRENCE ? 2 : 1, search.result().lineNumber);
        }

        // Extraction writes the three matching lines in full, the long line included, joined by
        // newlines with none after the last.
        assertEquals(3, session.extractMatchingLines(resolver, TestDocuments.uri("extract.txt"), needle));
        assertEquals(longLine + "needle\nneedle one\nbeta needle", new String(read("extract.txt"), StandardCharsets.UTF_8));
        session.replaceAllTo(resolver, TestDocuments.uri("replaced.txt"), needle);
        assertEquals(text.replace("needle", "pin"), new String(read("replaced.txt"), StandardCharsets.UTF_8));

        // Replacing "xx" in the truncated record touches only its displayed 4096 x's, which gives
        // 2048 replacements; the rest of the long line after those characters, counted from the 6
        // characters of "alpha\n", is written out unchanged.
        EditorSessions.ReplacementResult result = session.replaceSelection(truncated,
                new EditorSessions.SearchSpec("xx", "y", false, true, false));
        assertEquals(2048, result.replacements);
        EditorSessions.LineViewRecord edited = session.loadPage(resolver, 1).records.get(1);
        assertTrue(edited.isPatched && edited.isTruncated);
        session.savePatchedCopy(resolver, TestDocuments.uri("patched.txt"));
        assertEquals("alpha\n" + result.text + text.substring(6 + 4096),
                new String(read("patched.txt"), StandardCharsets.UTF_8));
    }

    @Test
    public void searchSpecRules() throws IOException {
        // Case-insensitive search finds all three spellings; a case-sensitive search finds only
        // the exact "Foo"; without regex the dot is literal; whole word rejects "concat" and
        // "cat_x" but accepts "cat.".
        assertEquals(3, new EditorSessions.SearchSpec("Foo", "", false, false, false).countMatchesIn("foo FOO Foo"));
        assertEquals(1, new EditorSessions.SearchSpec("Foo", "", false, true, false).countMatchesIn("foo FOO Foo"));
        assertEquals(0, new EditorSessions.SearchSpec("a.c", "", false, true, false).countMatchesIn("abc"));
        assertEquals(2, new EditorSessions.SearchSpec("cat", "", false, true, true).countMatchesIn("cat concat cat_x cat."));

        // In regex mode $2 and $1 refer to groups, so each address is swapped; with regex off,
        // "$1" is inserted literally.
        EditorSessions.SearchSpec groups = new EditorSessions.SearchSpec("(\\w+)@(\\w+)", "$2 at $1", true, true, false);
        groups.validate();
        assertEquals("host at me, b at a", groups.replaceAllIn("me@host, a@b").text);
        assertEquals("$1", new EditorSessions.SearchSpec("a", "$1", false, true, false).replaceAllIn("a").text);

        // Copying the gaps between cursor matches and writing each replacement must give the same
        // text as replaceAllIn.
        EditorSessions.SearchSpec.Cursor cursor = groups.newCursor();
        StringWriter written = new StringWriter();
        String text = "me@host, a@b";
        cursor.reset(text, 0);
        int copied = 0;
        while (cursor.next()) {
            written.write(text, copied, cursor.start - copied);
            cursor.writeReplacement(written);
            copied = cursor.end;
        }
        written.write(text.substring(copied));
        assertEquals(groups.replaceAllIn(text).text, written.toString());

        // An unclosed group and a reference to a missing group must each fail validation with a
        // one-line message starting with "Invalid".
        for (String[] bad : new String[][]{{"(unclosed", ""}, {"(a)", "$2"}}) {
            try {
                new EditorSessions.SearchSpec(bad[0], bad[1], true, true, false).validate();
                fail(bad[0] + " was accepted");
            } catch (RuntimeException expected) {
                assertFalse(expected.getMessage().contains("\n"));
                assertTrue(expected.getMessage(), expected.getMessage().startsWith("Invalid"));
            }
        }
    }
}
