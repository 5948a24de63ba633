/*
 * Drives the main screen through the ScreenCase helpers to check whole document jobs: opening
 * small, large and binary files, blank notes, the recent-files list, tabs and their close
 * confirmations, dirty tracking with cursor position and undo/redo, and saving in place or to a
 * picked copy. Each test writes fixture files, acts through clicks, menu items or dialog buttons,
 * and then checks view text, visibility or the bytes on disk. Several clicks are followed by
 * TestDocuments.settle before the next assertion reads the screen.
 */
package com.example.bignote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DocumentJobsTest extends ScreenCase {
    private String editor() {
        return text(R.id.editorInput);
    }

    private LinearLayout tabs() {
        return view(R.id.tabsContainer);
    }

    /**
     * A short text file opens in the small editor with its detected charset in the metadata line.
     */
    @Test
    public void opensSmallTextInTheEditorAndLargeFilesPaged() throws Exception {
        write("small.txt", "first\nsecond\n");
        open("small.txt");
        assertEquals("first\nsecond\n", editor());
        assertShown(R.id.smallEditorPane, true);
        assertShown(R.id.loadingStrip, false);
        assertEquals("small.txt", text(R.id.documentName));
        assertTrue(text(R.id.documentMeta), text(R.id.documentMeta).contains("UTF-8"));

        // 9 MiB of 'a' with a newline at every 100th byte gives lines of 99 characters; a file
        // this size opens in the paged large pane, whose list holds one page of 160 lines.
        byte[] big = new byte[9 * 1024 * 1024];
        Arrays.fill(big, (byte) 'a');
        for (int i = 99; i < big.length; i += 100) big[i] = '\n';
        write("big.txt", big);
        open("big.txt");
        assertShown(R.id.largeEditorPane, true);
        assertShown(R.id.smallEditorPane, false);
        assertShown(R.id.loadingStrip, false);
        assertEquals(160, ((ListView) view(R.id.lineListView)).getAdapter().getCount());
        assertEquals("Lines 1–160", text(R.id.pageInfo));

        // A short non-text byte sequence is expected to open in the large pane with the binary
        // preview notice rather than as editable text.
        write("image.png", new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0, 0, 0, 13});
        open("image.png");
        assertShown(R.id.largeEditorPane, true);
        assertEquals(activity.getString(R.string.status_binary_preview), text(R.id.documentNotice));
    }

    @Test
    public void newButtonAndMenuStartBlankNotes() {
        // The New button and the New menu item each add a blank tab, so two tabs exist afterwards.
        click(R.id.newButton);
        assertEquals(activity.getString(R.string.blank_note_name), text(R.id.documentName));
        assertEquals("", editor());
        assertShown(R.id.smallEditorPane, true);
        menu(R.id.menu_new);
        assertEquals(2, tabs().getChildCount());
    }

    @Test
    public void recentFilesAreRememberedReopenedAndRemoved() throws Exception {
        write("a.txt", "alpha");
        write("b.txt", "beta");
        open("a.txt");
        open("b.txt");
        // Each close removes the current tab, first b.txt and then a.txt, and both end up in the
        // recent list with b.txt in the first row.
        menu(R.id.menu_close_tab);
        menu(R.id.menu_close_tab);
        LinearLayout recent = view(R.id.recentFilesContainer);
        assertEquals(2, recent.getChildCount());
        assertEquals("b.txt", ((TextView) recent.getChildAt(0).findViewById(R.id.recentFileName)).getText().toString());

        // Reopening a.txt from the second row and closing it again moves a.txt to the first row.
        recent.getChildAt(1).performClick();
        TestDocuments.settle(activity);
        assertEquals("alpha", editor());
        menu(R.id.menu_close_tab);
        assertEquals("a.txt", ((TextView) recent.getChildAt(0).findViewById(R.id.recentFileName)).getText().toString());

        // The remove button on a row drops only that entry and reports it with a toast.
        recent.getChildAt(1).findViewById(R.id.recentRemoveButton).performClick();
        TestDocuments.settle(activity);
        assertEquals(1, recent.getChildCount());
        assertEquals(activity.getString(R.string.toast_recent_removed), message());
    }

    @Test
    public void tabsKeepTheirStateAndCloseAfterConfirmation() throws Exception {
        write("a.txt", "alpha");
        write("b.txt", "beta");
        open("a.txt");
        open("b.txt");
        ((EditText) view(R.id.editorInput)).getText().append(" changed");
        // An unsaved edit shows as a trailing " *" on that tab's label.
        assertEquals("b.txt *", ((TextView) tabs().getChildAt(1)).getText().toString());

        // Switching tabs restores each tab's own text, including the unsaved edit in b.txt.
        tabs().getChildAt(0).performClick();
        assertEquals("alpha", editor());
        tabs().getChildAt(1).performClick();
        assertEquals("beta changed", editor());

        // A long click on the dirty tab asks for confirmation first, so the tab count stays at two
        // until the positive button is pressed.
        tabs().getChildAt(1).performLongClick();
        TestDocuments.settle(activity);
        assertEquals(2, tabs().getChildCount());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, tabs().getChildCount());
        assertEquals("alpha", editor());

        // With one clean tab left, the first back press leaves the welcome card shown and the
        // activity running; the second back press finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        TestDocuments.settle(activity);
        assertShown(R.id.welcomeCard, true);
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmingAnUnsavedDialogOfATabAlreadyClosedClosesNothingElse() throws Exception {
        write("a.txt", "alpha");
        open("a.txt");
        ((EditText) view(R.id.editorInput)).getText().append("!");
        menu(R.id.menu_close_tab);
        DialogInterface first = dialog();
        menu(R.id.menu_close_tab);
        press(DialogInterface.BUTTON_POSITIVE);
        write("b.txt", "beta");
        open("b.txt");
        ((androidx.appcompat.app.AlertDialog) first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDocuments.settle(activity);
        assertEquals("beta", editor());
    }

    @Test
    public void editsMarkDirtyTrackTheCursorAndUndoRedo() throws Exception {
        write("a.txt", "one\ntwo");
        open("a.txt");
        // A freshly opened file is clean, and undo with an empty history only shows a toast.
        assertShown(R.id.dirtyBadge, false);
        menu(R.id.menu_undo);
        assertEquals(activity.getString(R.string.toast_nothing_to_undo), message());

        EditText editor = view(R.id.editorInput);
        editor.getText().append("!");
        // In "one\ntwo!" offset 6 falls after "tw" on the second line, so the status reads Ln 2,
        // Col 3; offset 1 reads Ln 1, Col 2.
        editor.setSelection(6);
        editor.performClick();
        assertShown(R.id.dirtyBadge, true);
        assertEquals("Ln 2, Col 3", text(R.id.cursorInfo));
        editor.setSelection(1);
        assertEquals("Ln 1, Col 2", text(R.id.cursorInfo));

        // Undo removes the appended "!", redo puts it back, and a second redo finds nothing left
        // to redo.
        menu(R.id.menu_undo);
        assertEquals("one\ntwo", editor());
        menu(R.id.menu_redo);
        assertEquals("one\ntwo!", editor());
        menu(R.id.menu_redo);
        assertEquals(activity.getString(R.string.toast_nothing_to_redo), message());
    }

    @Test
    public void saveWritesInPlaceAndSaveAsMakesTheCopyTheSource() throws Exception {
        // The fixture is a two-byte FF FE mark followed by UTF-16LE text; the editor shows only
        // the decoded text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[]{(byte) 0xFF, (byte) 0xFE});
        bytes.write("one\r\ntwo".getBytes(StandardCharsets.UTF_16LE));
        write("wide.txt", bytes.toByteArray());
        open("wide.txt");
        assertEquals("one\r\ntwo", editor());
        ((EditText) view(R.id.editorInput)).getText().append("\r\nthree");

        click(R.id.saveDockButton);
        // The expected file is the original bytes, mark included, with the appended text also
        // encoded as UTF-16LE, so saving in place keeps both the encoding and the mark.
        bytes.write("\r\nthree".getBytes(StandardCharsets.UTF_16LE));
        assertArrayEquals(bytes.toByteArray(), bytes("wide.txt"));
        assertEquals(activity.getString(R.string.toast_saved), message());
        assertShown(R.id.dirtyBadge, false);

        // Save As writes the same bytes to the picked file, and the document then takes the copy's
        // name.
        menu(R.id.menu_save_as);
        TestDocuments.pick(activity, "copy.txt");
        assertArrayEquals(bytes.toByteArray(), bytes("copy.txt"));
        assertEquals("copy.txt", text(R.id.documentName));

        // Saving a blank note has no target yet, so it goes through the picker, and the note then
        // carries the picked name.
        click(R.id.newButton);
        ((EditText) view(R.id.editorInput)).getText().append("note");
        click(R.id.saveDockButton);
        TestDocuments.pick(activity, "note.txt");
        assertEquals("note", read("note.txt"));
        assertEquals("note.txt", text(R.id.documentName));
    }
}
