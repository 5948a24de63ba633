/*
 * Base for the screen tests. Before each test it points TestDocuments at a new temporary folder,
 * starts MainActivity through Robolectric on a phone-sized screen, and settles it. Helpers then
 * act as a person would: clicking views, choosing menu items, pressing dialog buttons or list
 * rows, and typing into dialogs. Each action except typing ends with TestDocuments.settle, so
 * IO-thread and main-looper work finishes before assertions. Test files are written and read
 * straight in TestDocuments.folder, the same folder the provider serves through content uris.
 */
package com.example.bignote;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The app as a person meets it: started as Android starts it, documents handed over by the picker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class ScreenCase {
    /**
     * JUnit creates a new folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();
    MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // Material's SnackbarManager outlives a test.
        TestDocuments.freshSnackbars();
        // TestDocuments.folder is static, so each test re-points it at its own new folder.
        TestDocuments.register(temporary.newFolder("documents"));
        // setup() drives the activity through create, start and resume before returning it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDocuments.settle(activity);
    }

    File write(String name, byte[] bytes) throws IOException {
        return Files.write(new File(TestDocuments.folder, name).toPath(), bytes).toFile();
    }

    File write(String name, String text) throws IOException {
        return write(name, text.getBytes(StandardCharsets.UTF_8));
    }

    String read(String name) throws IOException {
        return new String(bytes(name), StandardCharsets.UTF_8);
    }

    byte[] bytes(String name) throws IOException {
        return Files.readAllBytes(new File(TestDocuments.folder, name).toPath());
    }

    /** Presses Open in the dock and picks the document. */
    void open(String name) {
        click(R.id.openDockButton);
        // pick answers the newest picker request, so it must come after the click that started
        // that request.
        TestDocuments.pick(activity, name);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        TestDocuments.settle(activity);
    }

    void menu(int id) {
        // Calls the handler directly with a bare item holding only the id, without inflating the
        // options menu.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        TestDocuments.settle(activity);
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void assertShown(int id, boolean shown) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
        assertEquals(shown, activity.findViewById(id).getVisibility() == View.VISIBLE);
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void press(int which) {
        dialog().getButton(which).performClick();
        TestDocuments.settle(activity);
    }

    /** Taps the item at position of the newest dialog's list. */
    void choose(int position) {
        ListView list = dialog().getListView();
        // Builds the row view from the adapter and passes the position as the item id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestDocuments.settle(activity);
    }

    /** Lets other threads (the ad stand-in, the Markdown preview) finish before looking. */
    void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with 10 ms sleeps, settling each round, then fails if the
        // condition still does not hold.
        for (int tries = 0; tries < 200 && !done.getAsBoolean(); tries++) {
            Thread.sleep(10);
            TestDocuments.settle(activity);
        }
        assertEquals(true, done.getAsBoolean());
    }

    /** Types into a field of the newest dialog. */
    void type(int id, String text) {
        ((TextView) dialog().findViewById(id)).setText(text);
    }

    /** The text of the newest Snackbar. */
    String message() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Searches from the last child backwards, so the most recently added Snackbar is found
        // first; returns null when none is shown.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            TextView text = content.getChildAt(i).findViewById(com.google.android.material.R.id.snackbar_text);
            if (text != null) return text.getText().toString();
        }
        return null;
    }
}
