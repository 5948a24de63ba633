package com.example.bignote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

/** What the system picker hands over: content: uris over one folder, plus helpers to drive the screen. */
public class TestDocuments extends ContentProvider {
    static final String AUTHORITY = "com.example.bignote.documents";
    static File folder;
    /** Runs when a document is next opened, as if the person typed while it was being written. */
    static Runnable onNextOpen;

    static void register(File folder) {
        TestDocuments.folder = folder;
        Robolectric.setupContentProvider(TestDocuments.class, AUTHORITY);
    }

    static Uri uri(String name) {
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    /** Answers the newest document picker request (open or create) with the named document. */
    static void pick(Activity activity, String name) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri(name)));
        settle(activity);
    }

    /** Lets the IO thread and the main looper run until neither has work left. */
    static void settle(Activity activity) {
        try {
            Field field = MainActivity.class.getDeclaredField("ioExecutor");
            field.setAccessible(true);
            ExecutorService io = (ExecutorService) field.get(activity);
            for (int round = 0; round < 8; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!io.isShutdown()) io.submit(() -> { }).get();
                shadowOf(Looper.getMainLooper()).idle();
            }
            freshSnackbars();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Forgets the shown Snackbar. A message shown while another is current waits behind a weak
     * reference that a collection can drop; with none current, the next message shows at once.
     */
    static void freshSnackbars() throws ReflectiveOperationException {
        Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    private static File file(Uri uri) {
        return new File(folder, uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file(uri).getName(), file(uri).length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Runnable typing = onNextOpen;
        onNextOpen = null;
        if (typing != null) typing.run();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "text/plain";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
