/*
 * Exercises view helpers and stores against the running activity: the links in the Markdown
 * preview dialog, the wrap, escaping, sizing, excerpt and HTML-stripping rules of MarkdownTools,
 * line breaks in EditorEditText, LineNumberView widening, clamped appearance preferences, and the
 * recent-files list.
 */
package com.example.bignote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

public class ViewsTest extends ScreenCase {
    @Test
    public void markdownPreviewRendersAHeadingAndALink() throws Exception {
        MarkdownPreview.show(activity, "# Title\n\n[site](https://example.com) and [bad](javascript:alert)", 14);
        TextView body = dialog().findViewById(R.id.markdown_preview_text);
        // The preview text fills in from another thread, so the test polls until the heading
        // appears.
        await(() -> body.getText().toString().contains("Title"));
        URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
        assertEquals(2, links.length);
        assertEquals("https://example.com", links[0].getURL());
        // Both links become spans in text order; the javascript: link's span gets an empty URL.
        assertEquals("an unsafe link goes nowhere", "", links[1].getURL());
    }

    @Test
    public void markdownToolsRules() {
        MarkdownTools.Edit bold = MarkdownTools.wrap("a b c", 2, 3, "**", "text");
        assertEquals("a **b** c", bold.text);
        // Selecting 2..3 ("b") adds two markers before it, so the selection now starts at 4.
        assertEquals(4, bold.selectionStart);
        // Wrapping the already wrapped span a second time strips the markers again.
        assertEquals("a b c", MarkdownTools.wrap(bold.text, 4, 5, "**", "text").text);
        assertEquals("![a\\]b](<x%3Ey>)", MarkdownTools.imageReference("x>y", "a]b"));
        // A 1000×500 image in a 400×300 box scales by min(0.4, 0.6) = 0.4, giving 400×200.
        assertArrayEquals(new int[]{400, 200}, MarkdownTools.imagePreviewSize(1000, 500, 400, 300));
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 200; i++) lines.append("l\r\n");
        // Each "l\r\n" line is 3 chars, so an excerpt of MAX_PREVIEW_LINES lines is exactly three
        // times that long.
        assertEquals(MarkdownTools.MAX_PREVIEW_LINES * 3, MarkdownTools.previewExcerpt(lines, 0).length());
        assertFalse(MarkdownTools.renderPreview("<b>x</b> ![i](file:///etc/passwd)").contains("<b>"));
    }

    @Test
    public void editorShowsALoneCarriageReturnAsALineBreak() {
        EditorEditText editor = new EditorEditText(activity, null);
        editor.setText("one\rtwo\r\nthree");
        editor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        editor.layout(0, 0, 720, editor.getMeasuredHeight());
        // The lone \r and the \r\n each break once, giving three lines, while the stored text
        // keeps both endings.
        assertEquals(3, editor.getLayout().getLineCount());
        assertEquals("one\rtwo\r\nthree", editor.getText().toString());
    }

    @Test
    public void lineNumbersWidenAndAppearancePreferencesClamp() {
        EditorEditText editor = view(R.id.editorInput);
        LineNumberView numbers = new LineNumberView(activity, null);
        numbers.setLayoutParams(new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        numbers.attachTo(editor);
        editor.setText("a\nb");
        int narrow = numbers.getLayoutParams().width;
        // 1500 newlines make 1501 lines, four digits against one digit for "a\nb", so the gutter
        // must widen.
        editor.setText(new String(new char[1500]).replace('\0', '\n'));
        assertTrue(numbers.getLayoutParams().width > narrow);

        EditorAppearancePreferences preferences = new EditorAppearancePreferences(activity);
        assertEquals(EditorAppearancePreferences.DEFAULT_FONT_SP, preferences.fontSizeSp());
        // Turns line numbers off and asks for 99 sp, which is clamped to the maximum.
        preferences.save(false, 99);
        assertFalse(preferences.showLineNumbers());
        assertEquals(EditorAppearancePreferences.MAX_FONT_SP, preferences.fontSizeSp());
    }

    @Test
    public void recentFilesKeepTheSixNewestFirst() throws Exception {
        RecentFileStore store = new RecentFileStore(activity);
        for (int i = 1; i <= 7; i++) {
            store.remember(TestDocuments.uri(i + ".txt"), i + ".txt", "");
            // Spaces the calls apart in time, since the order checked below depends on which file
            // was remembered last.
            Thread.sleep(2);
        }
        store.remember(TestDocuments.uri("3.txt"), "3.txt", "");
        List<RecentFileStore.Entry> entries = store.load();
        assertEquals(6, entries.size());
        assertEquals("3.txt", entries.get(0).displayName);
        assertEquals("7.txt", entries.get(1).displayName);
        // Seven names plus a repeat of 3: the repeat moves 3 to the front and the cap of six drops
        // 1, leaving 3, 7, 6, 5, 4, 2.
        assertEquals("2.txt", entries.get(5).displayName);
    }
}
