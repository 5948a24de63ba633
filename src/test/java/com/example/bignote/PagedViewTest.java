package com.example.bignote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;

public class PagedViewTest extends ScreenCase {
    private ListView list;

    /** 400 text lines shown paged: the NUL bytes of line 1 make the file binary. */
    @Before
    public void openPaged() throws Exception {
        StringBuilder text = new StringBuilder("\u0000\u0000\u0000\u0000");
        for (int line = 2; line <= 400; line++) text.append("\nline ").append(line);
        write("paged.bin", text.toString());
        open("paged.bin");
        list = view(R.id.lineListView);
    }

    private EditorSessions.LineViewRecord record(String stableId) {
        return ((PageLineAdapter) list.getAdapter()).findByStableId(stableId);
    }

    /** Long-presses the line and picks the action at position. */
    private void act(String stableId, int position) {
        PageLineAdapter adapter = (PageLineAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).stableId.equals(stableId)) {
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
                TestDocuments.settle(activity);
                choose(position);
                return;
            }
        }
        throw new AssertionError(stableId + " is not on the page");
    }

    private void enter(String text) {
        type(R.id.editLineInput, text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void pagesStepAndGoToLine() {
        assertEquals("Lines 1–160", text(R.id.pageInfo));
        assertFalse(view(R.id.prevPageButton).isEnabled());
        click(R.id.nextPageButton);
        assertEquals("Lines 161–320", text(R.id.pageInfo));
        assertEquals("line 161", record("line-161").text);
        click(R.id.prevPageButton);
        assertEquals("Lines 1–160", text(R.id.pageInfo));

        click(R.id.jumpButton);
        type(R.id.goToLineInput, "350");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Lines 350–400", text(R.id.pageInfo));
        assertEquals("Line 350 selected", text(R.id.selectedLineInfo));
        assertFalse(view(R.id.nextPageButton).isEnabled());

        menu(R.id.menu_go_to);
        type(R.id.goToLineInput, "");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.toast_invalid_number), message());
    }

    @Test
    public void longPressLineActionsAndSavingAPatchedCopy() throws Exception {
        act("line-2", 0);
        enter("edited 2");
        assertTrue(record("line-2").isPatched);
        assertTrue(text(R.id.largeDirtyBadge), activity.findViewById(R.id.largeDirtyBadge).isShown());

        act("line-3", 1);
        assertTrue(record("line-3").isDeleted);
        act("line-3", 0);
        assertFalse("restored", record("line-3").isDeleted);

        act("line-4", 2);
        enter("before 4");
        act("line-4", 3);
        enter("after 4");
        act("line-5", 4);
        assertEquals(activity.getString(R.string.toast_line_duplicated), message());
        act("line-6", 5);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("line 6", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        act("line-7", 3);
        enter("doomed");
        String doomed = activity.getString(R.string.selected_line_pattern, "7+");
        assertEquals(doomed, text(R.id.selectedLineInfo));
        PageLineAdapter adapter = (PageLineAdapter) list.getAdapter();
        String insertedId = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("doomed".equals(adapter.getItem(i).text)) insertedId = adapter.getItem(i).stableId;
        }
        act(insertedId, 1);
        act("line-8", 1);

        click(R.id.saveDockButton);
        TestDocuments.pick(activity, "copy.bin");
        String copy = read("copy.bin");
        assertTrue(copy.startsWith("\u0000\u0000\u0000\u0000\nedited 2\nline 3\nbefore 4\nline 4\nafter 4\n"
                + "line 5\nline 5\nline 6\nline 7\nline 9\n"));
        assertEquals("copy.bin", text(R.id.documentName));
        assertEquals(2, ((android.view.ViewGroup) view(R.id.tabsContainer)).getChildCount());
    }
}
