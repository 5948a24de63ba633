package com.example.bignote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

public class SearchJobsTest extends ScreenCase {
    private EditText editor() {
        return view(R.id.editorInput);
    }

    /** Opens the find dialog with the query and replacement. */
    private void find(String query, String replacement) {
        menu(R.id.menu_find);
        type(R.id.findInput, query);
        type(R.id.replaceInput, replacement);
    }

    /** Runs the extract-layout dialog of count or extract with the query. */
    private void lines(int menuId, String query) {
        menu(menuId);
        type(R.id.extractInput, query);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** A file shown paged: binary by its NUL bytes, with 300 text lines. */
    private void openPaged() throws Exception {
        StringBuilder text = new StringBuilder("\u0000\u0000\u0000\u0000\n");
        for (int line = 2; line <= 300; line++) {
            text.append(line % 100 == 0 ? "the needle " + line : "hay " + line).append('\n');
        }
        write("paged.bin", text.toString());
        open("paged.bin");
        assertShown(R.id.largeEditorPane, true);
    }

    @Test
    public void editorFindReplaceCountAndExtract() throws Exception {
        write("pets.txt", "cat dog cat\nbird cat");
        open("pets.txt");
        find("cat", "cow");
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, editor().getSelectionStart());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(8, editor().getSelectionStart());
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("wraps to the first match", 0, editor().getSelectionStart());
        assertEquals("Match on line 1", text(R.id.searchInfo));

        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("cat dog cow\nbird cat", editor().getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("cow dog cow\nbird cow", editor().getText().toString());
        assertEquals("2 replaced", text(R.id.searchInfo));

        lines(R.id.menu_count, "cow");
        assertEquals("3 matches", text(R.id.searchInfo));
        lines(R.id.menu_extract, "bird");
        TestDocuments.pick(activity, "birds.txt");
        assertEquals("bird cow", read("birds.txt"));
        assertEquals("1 lines extracted", message());

        editor().setText("cat one\ndog two\ncat three\n");
        menu(R.id.menu_count);
        type(R.id.extractInput, "^cat");
        ((CheckBox) dialog().findViewById(R.id.extractRegexCheckBox)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2 matches", text(R.id.searchInfo));
        find("^cat", "");
        ((CheckBox) dialog().findViewById(R.id.regexCheckBox)).setChecked(true);
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(16, editor().getSelectionStart());
    }

    @Test
    public void emptyQueriesAndBadRegexAreRefusedWithAMessage() throws Exception {
        write("a.txt", "text");
        open("a.txt");
        find("   ", "");
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(activity.getString(R.string.toast_empty_query), message());
        type(R.id.findInput, "(open");
        dialog().findViewById(R.id.regexCheckBox).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Invalid regular expression: Unclosed group", message());
        assertEquals("text", editor().getText().toString());
    }

    @Test
    public void pagedFindReplaceCountAndExtract() throws Exception {
        openPaged();
        find("needle", "pin");
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Match on line 100", text(R.id.largeSearchInfo));
        assertEquals("Line 100 selected", text(R.id.selectedLineInfo));
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Match on line 200", text(R.id.largeSearchInfo));

        press(DialogInterface.BUTTON_NEGATIVE);
        ListView list = view(R.id.lineListView);
        EditorSessions.LineViewRecord selected = ((PageLineAdapter) list.getAdapter()).findByStableId("line-200");
        assertEquals("the pin 200", selected.text);
        assertTrue(selected.isPatched);

        lines(R.id.menu_count, "needle");
        assertEquals("2 matches", text(R.id.largeSearchInfo));
        lines(R.id.menu_extract, "needle");
        TestDocuments.pick(activity, "needles.txt");
        assertEquals("the needle 100\nthe needle 300", read("needles.txt"));

        find("hay", "straw");
        press(DialogInterface.BUTTON_POSITIVE);
        TestDocuments.pick(activity, "straw.bin");
        String replaced = read("straw.bin");
        assertFalse(replaced.contains("hay"));
        assertTrue(replaced.contains("straw 299\nthe needle 300\n"));
        assertTrue(replaced.contains("the pin 200"));
        assertEquals("straw.bin", text(R.id.documentName));
    }

    @Test
    public void textToolsChangeTheEditorText() throws Exception {
        write("tools.txt", "b  \nA\nb  \n");
        open("tools.txt");
        EditText editor = editor();
        int[] tools = {0, 2, 3, 4, 1};
        String[] expected = {"b  \nb  \nA\nb  \n", "b\nb\nA\nb\n", "A\nb\nb\nb\n", "A\nb\n", null};
        for (int step = 0; step < tools.length; step++) {
            editor.setSelection(0);
            menu(R.id.menu_text_tools);
            choose(tools[step]);
            if (expected[step] != null) assertEquals(expected[step], editor.getText().toString());
        }
        assertTrue(editor.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\dA\\nb\\n"));
        editor.setText("mixed Case");
        editor.setSelection(0, 5);
        menu(R.id.menu_text_tools);
        choose(5);
        assertEquals("MIXED Case", editor.getText().toString());
        editor.setSelection(6, 10);
        menu(R.id.menu_text_tools);
        choose(6);
        assertEquals("MIXED case", editor.getText().toString());
        editor.setSelection(3);
        menu(R.id.menu_text_tools);
        choose(6);
        assertEquals(activity.getString(R.string.toast_select_text_first), message());

        openPaged();
        menu(R.id.menu_text_tools);
        assertEquals(activity.getString(R.string.toast_small_mode_only), message());
    }
}
