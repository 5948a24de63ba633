/*
 * Exercises the overflow menu and the commands reached from it: which items appear and are
 * enabled, reopening a file or setting a blank note's charset, reload, the info dialog, word wrap,
 * the website link and the banner container. Tests read popup and dialog contents through
 * Robolectric shadows and feed menu items straight to onOptionsItemSelected where a real click is
 * not needed.
 */
package com.example.bignote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

public class DocumentMenuTest extends ScreenCase {
    @Test
    public void moreOpensTheMenuWithItemsEnabledByState() throws Exception {
        // The dock's menu button shows a popup window whose content view is the item list read
        // below.
        click(R.id.menuDockButton);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        ListAdapter adapter = items.getAdapter();
        int newItem = -1;
        boolean privacy = false;
        // The loop checks every item: open and save never appear here, while save as and go to are
        // disabled because no document is open yet; it also records the row of the New item.
        for (int i = 0; i < adapter.getCount(); i++) {
            MenuItem item = (MenuItem) adapter.getItem(i);
            assertFalse(item.getItemId() == R.id.menu_open || item.getItemId() == R.id.menu_save);
            if (item.getItemId() == R.id.menu_save_as || item.getItemId() == R.id.menu_go_to) assertFalse(item.isEnabled());
            if (item.getItemId() == R.id.menu_new) newItem = i;
            privacy |= item.getItemId() == R.id.menu_privacy_options;
        }
        assertTrue("privacy options shown, as the consent stand-in requires them", privacy);
        // Clicking the New row through the list itself opens a blank note.
        items.performItemClick(adapter.getView(newItem, null, items), newItem, newItem);
        TestDocuments.settle(activity);
        assertEquals(activity.getString(R.string.blank_note_name), text(R.id.documentName));
    }

    @Test
    public void encodingDialogReopensOrSetsTheBlankNoteCharset() throws Exception {
        write("accent.txt", "h\u00e9");
        open("accent.txt");
        menu(R.id.menu_encoding);
        // For this file the first charset entry is checked; reopening as ISO-8859-1 turns the two
        // UTF-8 bytes of é into the two characters Ã and ©.
        assertEquals(0, dialog().getListView().getCheckedItemPosition());
        choose(EditorSessions.supportedCharsets().indexOf(optionNamed("ISO-8859-1")));
        assertEquals("h\u00c3\u00a9", text(R.id.editorInput));
        assertTrue(text(R.id.documentMeta).contains("ISO-8859-1"));

        // On a blank note the choice only sets the charset and shows a toast; the later Save As
        // then writes "ab" as four UTF-16LE bytes with no leading mark.
        click(R.id.newButton);
        menu(R.id.menu_encoding);
        choose(EditorSessions.supportedCharsets().indexOf(optionNamed("UTF-16LE")));
        assertEquals(activity.getString(R.string.toast_charset_changed), message());
        ((android.widget.EditText) view(R.id.editorInput)).setText("ab");
        menu(R.id.menu_save_as);
        TestDocuments.pick(activity, "wide.txt");
        assertArrayEquals("ab".getBytes(StandardCharsets.UTF_16LE), bytes("wide.txt"));
    }

    /**
     * Looks up a supported charset option by its label and fails the test if no option has it.
     */
    private static EditorSessions.CharsetOption optionNamed(String label) {
        for (EditorSessions.CharsetOption option : EditorSessions.supportedCharsets()) {
            if (option.label.equals(label)) return option;
        }
        throw new AssertionError(label);
    }

    @Test
    public void reloadInfoAndWrap() throws Exception {
        write("notes.txt", "one\r\ntwo");
        open("notes.txt");
        // The file is overwritten after it was opened, so reload must show the new content.
        write("notes.txt", "changed\r\ntwo");
        menu(R.id.menu_reload);
        assertEquals("changed\r\ntwo", text(R.id.editorInput));

        // "changed\r\ntwo" is 7 + 2 + 3 = 12 bytes on two lines, which gives the size, line count
        // and CRLF style expected in the info text.
        menu(R.id.menu_info);
        String info = ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        assertEquals(activity.getString(R.string.info_body_pattern, "notes.txt",
                activity.getString(R.string.label_mode_small), "12 B", "2", "UTF-8", "CRLF"), info);

        EditorEditText editor = view(R.id.editorInput);
        // The menu item starts checked, and each onOptionsItemSelected call flips it: unchecked
        // turns on horizontal scrolling and checked turns it off, with max lines left at
        // Integer.MAX_VALUE both times and no change to the dirty flag.
        MenuItem wrap = new org.robolectric.fakes.RoboMenuItem(R.id.menu_wrap);
        wrap.setChecked(true);
        activity.onOptionsItemSelected(wrap);
        assertFalse(wrap.isChecked());
        assertEquals(Integer.MAX_VALUE, editor.getMaxLines());
        assertTrue(editor.getHorizontallyScrolling());
        activity.onOptionsItemSelected(wrap);
        assertTrue(wrap.isChecked());
        assertEquals(Integer.MAX_VALUE, editor.getMaxLines());
        assertFalse(editor.getHorizontallyScrolling());
        assertShown(R.id.dirtyBadge, false);
    }

    @Test
    public void websiteOpensABrowserOrSaysThereIsNone() {
        // The website item starts an ACTION_VIEW intent with an https link.
        menu(R.id.menu_website);
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https", browse.getData().getScheme());

        // With activity checking on and nothing registered to handle the intent, the same item
        // falls back to the no-browser toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu(R.id.menu_website);
        assertEquals(activity.getString(R.string.toast_no_browser), message());
    }

    @Test
    public void privacyOptionsAndTheHomeBannerGoThroughTheStandIns() throws Exception {
        // The banner container becomes visible with one child on the welcome screen; privacy
        // options shows no toast, a blank note hides the container, and closing that tab shows it
        // again.
        FrameLayout ads = view(R.id.adContainer);
        await(() -> ads.getVisibility() == View.VISIBLE);
        assertEquals(1, ads.getChildCount());
        menu(R.id.menu_privacy_options);
        assertNull(message());

        click(R.id.newButton);
        assertShown(R.id.adContainer, false);
        menu(R.id.menu_close_tab);
        assertShown(R.id.adContainer, true);
    }
}
