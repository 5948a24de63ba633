/*
 * Writes export output to a file path or a content URI and returns whatever count the writer job
 * reports. A regular file path is staged in a temporary file beside the target and then renamed
 * over it, so the old file survives any failure. A path that exists but is not a regular file is
 * streamed into directly. A content URI whose provider reports size 0 is written directly and
 * reopened on failure. Any other URI runs the job twice, first into a discarding stream and then
 * for real, so the job must be repeatable. The optional guard and the thread's interrupt flag are
 * checked before the destination is committed.
 */
package com.example.bignote;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.Os;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Objects;

/// Writes export content to a destination, replacing filesystem targets atomically
/// through a temporary file and writing content provider destinations directly.
final class ExtractionOutput {
    interface WriterJob {
        int write(OutputStream output) throws IOException;
    }

    interface LongWriterJob {
        long write(OutputStream output) throws IOException;
    }

    interface CommitGuard {
        void check() throws IOException;
    }

    /// Runs a write job against an output destination.
    ///
    /// # Parameters
    /// - `resolver`: The content resolver used to open the destination if necessary.
    /// - `uri`: The destination URI.
    /// - `job`: The writer job to execute.
    ///
    /// # Returns
    /// The value returned by the job.
    static int write(ContentResolver resolver, Uri uri, WriterJob job) throws IOException {
        Objects.requireNonNull(job);
        // The job returns an int, so narrowing the long result back loses nothing.
        return (int) writeLong(resolver, uri, output -> job.write(output));
    }

    /// Runs a long write job against an output destination.
    ///
    /// # Parameters
    /// - `resolver`: The content resolver used to open the destination if necessary.
    /// - `uri`: The destination URI.
    /// - `job`: The writer job to execute.
    ///
    /// # Returns
    /// The value returned by the job.
    static long writeLong(ContentResolver resolver, Uri uri, LongWriterJob job) throws IOException {
        // Uses a guard that never throws.
        return writeLong(resolver, uri, job, () -> {});
    }

    /// Runs a guarded long write job against an output destination.
    ///
    /// # Parameters
    /// - `resolver`: The content resolver used to open the destination if necessary.
    /// - `uri`: The destination URI.
    /// - `job`: The writer job to execute.
    /// - `guard`: A check run before the destination is committed.
    ///
    /// # Returns
    /// The value returned by the job.
    static long writeLong(ContentResolver resolver, Uri uri, LongWriterJob job,
                          CommitGuard guard) throws IOException {
        // Only file: URIs with a path get a File. Resolving the canonical path means a symlink's
        // destination is what gets replaced, and the temporary file is created in that
        // destination's directory.
        File target = "file".equals(uri.getScheme()) && uri.getPath() != null
                ? new File(uri.getPath()).getCanonicalFile() : null;
        if (target != null && target.exists() && !target.isFile()) {
            // This path has no staging, so the guard runs only before opening; anything written
            // before a failure stays in place.
            guard.check();
            try (OutputStream output = new BufferedOutputStream(
                    EditorSessions.openWritableOutputStream(resolver, uri), 65536)) {
                return job.write(output);
            }
        }

        // A destination known to be empty is written directly; on failure it is
        // reopened for writing so the partial output is truncated again.
        if (target == null && isKnownEmpty(resolver, uri)) {
            guard.check();
            try (OutputStream output = new BufferedOutputStream(
                    EditorSessions.openWritableOutputStream(resolver, uri), 65536)) {
                long written = job.write(output);
                // A guard failure after writing is treated like a write failure and triggers the
                // reopen below.
                guard.check();
                return written;
            } catch (IOException | RuntimeException failure) {
                try (OutputStream ignored = EditorSessions.openWritableOutputStream(resolver, uri)) {
                    ignored.flush();
                } catch (IOException | RuntimeException colliding) {
                    // A failure to reopen is attached to the original exception, which is still
                    // the one thrown.
                    failure.addSuppressed(colliding);
                }
                throw failure;
            }
        }

        if (target == null) {
            // Without a file path or a known-empty destination, run the job once into a
            // discarding stream so failures surface before the destination is opened.
            try (OperationProgress.Scope ignored = OperationProgress.phase(0, 50)) {
                // Progress for this dry run is reported as the first half, and the real write as
                // the second half.
                job.write(new OutputStream() {
                    @Override public void write(int value) {}
                    @Override public void write(byte[] value, int offset, int length) {}
                });
            }
            // Cancellation or a guard failure here stops the export before the destination has
            // been opened.
            checkCancelled();
            guard.check();
            try (OperationProgress.Scope ignored = OperationProgress.phase(50, 100);
                 OutputStream output = new BufferedOutputStream(
                         EditorSessions.openWritableOutputStream(resolver, uri), 65536)) {
                return job.write(output);
            }
        }

        // Staying in the target's directory keeps the rename on one filesystem, which rename
        // requires.
        File staged = File.createTempFile("bignote-extract-", ".tmp",
                target.getParentFile());
        try {
            long written;
            try (OutputStream output = new BufferedOutputStream(new FileOutputStream(staged), 65536)) {
                written = job.write(output);
            }
            checkCancelled();
            guard.check();

            try {
                // rename replaces an existing target in one step, so readers see either the old or
                // the new file.
                Os.rename(staged.getPath(), target.getPath());
            } catch (ErrnoException error) {
                throw new IOException("Could not finish writing the export.", error);
            }
            return written;
        } finally {
            // A successful rename removes the source name. Any write failure still
            // leaves the previous target untouched and removes only the staged file.
            if (staged.exists() && !staged.delete()) {
                // If deletion fails, the JVM retries it at exit.
                staged.deleteOnExit();
            }
        }
    }

    private static boolean isKnownEmpty(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE},
                null, null, null)) {
            // A missing cursor, no rows, an absent or null size column, or any non-zero size all
            // count as not known to be empty.
            if (cursor == null || !cursor.moveToFirst()) return false;
            int column = cursor.getColumnIndex(OpenableColumns.SIZE);
            return column >= 0 && !cursor.isNull(column) && cursor.getLong(column) == 0L;
        } catch (RuntimeException ignored) {
            // A provider that cannot report a size is not known to be empty.
            return false;
        }
    }

    static void checkCancelled() throws InterruptedIOException {
        // isInterrupted leaves the interrupt flag set, so callers further up can still observe the
        // cancellation.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Extraction cancelled.");
        }
    }

    private ExtractionOutput() {
    }
}
