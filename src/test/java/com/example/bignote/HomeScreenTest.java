/*
 * Checks the first screen after startup: the welcome and recent cards are visible, the tab bar and
 * editor are hidden, and the recent list holds only its empty-state label.
 */
package com.example.bignote;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

public class HomeScreenTest extends ScreenCase {
    @Test
    public void startShowsTheHomeScreen() {
        assertShown(R.id.welcomeCard, true);
        assertShown(R.id.recentCard, true);
        assertShown(R.id.tabBarCard, false);
        assertShown(R.id.editorCard, false);
        LinearLayout recent = view(R.id.recentFilesContainer);
        // Exactly one child, the placeholder TextView whose label is read below.
        assertEquals(1, recent.getChildCount());
        assertEquals(activity.getString(R.string.label_no_recent_files), ((TextView) recent.getChildAt(0)).getText().toString());
    }
}
