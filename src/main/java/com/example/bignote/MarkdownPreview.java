/*
 * Shows a dialog with rendered Markdown, doing the rendering and image loading on a single-thread
 * executor off the UI thread. show builds the dialog, waits for the text view's first layout to
 * learn its width, then renders HTML via MarkdownTools.renderPreview and HtmlCompat, whose image
 * getter calls loadImage for each image. Images are read only from content URIs covered by a
 * persisted read grant, decoded downsampled and sized with MarkdownTools.imagePreviewSize;
 * fitImages resizes them whenever the text view's layout changes. Dismissing the dialog interrupts
 * the worker, and every UI update first checks that the dialog is still showing.
 */
package com.example.bignote;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MarkdownPreview {
	/**
	 * Images decoded per preview; later ones get the placeholder.
	 */
	private static final int MAX_IMAGES = 4;
	/**
	 * Bitmaps are downsampled until neither side exceeds this.
	 */
	private static final int MAX_IMAGE_SIDE = 512;
	/**
	 * Byte cap on each stream opened for an image, enforced by limited.
	 */
	private static final long MAX_IMAGE_READ_BYTES = 16L * 1024L * 1024L;

	static void show(Activity activity, String markdown, int fontSizeSp) {
		int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(padding, padding, padding, padding);
		TextView hint = new TextView(activity);
		hint.setText(R.string.markdown_preview_hint);
		content.addView(hint);
		TextView body = new TextView(activity);
		body.setId(R.id.markdown_preview_text);
		body.setTextSize(fontSizeSp);
		body.setTextIsSelectable(true);
		body.setPadding(0, padding, 0, 0);
		body.setText(R.string.markdown_preview_loading);
		// Re-fits image bounds after each layout change and calls setText again only when some
		// bound changed, so the text view remeasures. The layout pass that setText causes finds
		// the bounds already fitted, so it does not repeat.
		body.addOnLayoutChangeListener((layout, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			CharSequence current = body.getText();
			if (current instanceof Spanned && fitImages(activity, body, (Spanned) current)) {
				body.setText(current);
			}
		});
		content.addView(body);
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(content);
		AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
				.setTitle(R.string.markdown_preview_title)
				.setView(scroll)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		ExecutorService preview = Executors.newSingleThreadExecutor();
		// shutdownNow interrupts the worker, which loadImage and the limited stream both check.
		// Clearing the text drops the spans and their bitmaps.
		dialog.setOnDismissListener(done -> {
			preview.shutdownNow();
			body.setText("");
		});
		dialog.show();
		// Posted so it runs after the dialog has shown and the body has a real width; the max
		// keeps the width at least 1 if it is still zero.
		body.post(() -> {
			if (!dialog.isShowing() || preview.isShutdown()) {
				return;
			}
			int width = Math.max(1, body.getWidth() - body.getPaddingLeft() - body.getPaddingRight());
			int windowHeight = activity.getWindow().getDecorView().getHeight();
			if (windowHeight <= 0) {
				windowHeight = activity.getResources().getDisplayMetrics().heightPixels;
			}
			// The smaller of 240dp and a third of the window height: at density 2 with a 1200px
			// window, min(480, 400) = 400.
			int imageHeight = Math.max(1, Math.min(Math.round(240 * activity.getResources().getDisplayMetrics().density), windowHeight / 3));
			preview.execute(() -> {
				try {
					String html = MarkdownTools.renderPreview(markdown);
					// A one-element array acts as a counter that the image getter can change from
					// inside the lambda.
					int[] imageBudget = new int[]{0};
					Spanned rendered = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT,
							src -> loadImage(activity, src, imageBudget, width, imageHeight), null);
					activity.runOnUiThread(() -> {
						if (dialog.isShowing() && !activity.isDestroyed()) {
							// Fitted again here because the body width may have changed since it
							// was measured.
							fitImages(activity, body, rendered);
							body.setText(rendered);
						}
					});
				} catch (RuntimeException e) {
					activity.runOnUiThread(() -> {
						if (dialog.isShowing() && !activity.isDestroyed()) {
							body.setText(R.string.markdown_preview_failed);
						}
					});
				} finally {
					// The executor runs this single task, so shutting it down afterwards lets its
					// thread end.
					preview.shutdown();
				}
			});
		});
	}

	/**
	 * Returns whether any bounds changed. Drawables that are not bitmaps, such as the placeholder,
	 * are skipped.
	 */
	private static boolean fitImages(Activity activity, TextView body, Spanned rendered) {
		int width = Math.max(1, body.getWidth() - body.getPaddingLeft() - body.getPaddingRight());
		int windowHeight = activity.getWindow().getDecorView().getHeight();
		if (windowHeight <= 0) {
			windowHeight = activity.getResources().getDisplayMetrics().heightPixels;
		}
		int height = Math.max(1, Math.min(Math.round(240 * activity.getResources().getDisplayMetrics().density), windowHeight / 3));
		boolean changed = false;
		for (ImageSpan span : rendered.getSpans(0, rendered.length(), ImageSpan.class)) {
			Drawable drawable = span.getDrawable();
			if (!(drawable instanceof BitmapDrawable)) {
				continue;
			}
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			int[] size = MarkdownTools.imagePreviewSize(bitmap.getWidth(), bitmap.getHeight(), width, height);
			if (drawable.getBounds().width() != size[0] || drawable.getBounds().height() != size[1]) {
				drawable.setBounds(0, 0, size[0], size[1]);
				changed = true;
			}
		}
		return changed;
	}

	private static Drawable loadImage(Activity activity, String source, int[] loaded, int width, int height) {
		Drawable placeholder = new ColorDrawable(0xffcccccc);
		placeholder.setBounds(0, 0, 32, 24);
		// These cases return the placeholder without counting against the budget. A URI that later
		// fails the grant check has already used a slot.
		if (Thread.currentThread().isInterrupted() || loaded[0] >= MAX_IMAGES || !source.startsWith("content://")) {
			return placeholder;
		}
		loaded[0]++;
		Uri uri = Uri.parse(source);
		ContentResolver resolver = activity.getContentResolver();
		boolean granted = false;
		// Only a persisted read grant for exactly this URI allows loading.
		for (UriPermission permission : resolver.getPersistedUriPermissions()) {
			if (permission.isReadPermission() && permission.getUri().equals(uri)) {
				granted = true;
				break;
			}
		}
		if (!granted) {
			return placeholder;
		}
		try {
			String mime = resolver.getType(uri);
			if (mime == null || !mime.startsWith("image/")) {
				return placeholder;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass reads only the dimensions, without allocating pixels.
			options.inJustDecodeBounds = true;
			try (InputStream first = limited(resolver.openInputStream(uri))) {
				BitmapFactory.decodeStream(first, null, options);
			}
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return placeholder;
			}
			options.inSampleSize = 1;
			// Doubles the sample size until both sides fit: 3000x2000 goes 1, 2, 4, 8 and decodes
			// near 375x250.
			while (options.outWidth / options.inSampleSize > MAX_IMAGE_SIDE
					|| options.outHeight / options.inSampleSize > MAX_IMAGE_SIDE) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			// RGB_565 uses two bytes per pixel and has no alpha.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bitmap;
			try (InputStream second = limited(resolver.openInputStream(uri))) {
				bitmap = BitmapFactory.decodeStream(second, null, options);
			}
			if (bitmap == null) {
				return placeholder;
			}
			BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
			int[] size = MarkdownTools.imagePreviewSize(bitmap.getWidth(), bitmap.getHeight(), width, height);
			drawable.setBounds(0, 0, size[0], size[1]);
			return drawable;
		} catch (IOException | RuntimeException ignored) {
			return placeholder;
		}
	}

	/**
	 * Turns a null stream into an IOException, so loadImage returns the placeholder.
	 */
	private static InputStream limited(InputStream input) throws IOException {
		if (input == null) {
			throw new IOException("Image unavailable");
		}
		return new FilterInputStream(input) {
			long remaining = MAX_IMAGE_READ_BYTES;

			private void checkLimit() throws IOException {
				// Once the cap is used up the next read throws instead of reporting end of stream.
				// The interrupt check lets dismissing the dialog stop a decode mid-read.
				if (Thread.currentThread().isInterrupted() || remaining <= 0) {
					throw new IOException("Image preview limit");
				}
			}

			@Override public int read() throws IOException {
				checkLimit();
				int value = in.read();
				if (value >= 0) {
					remaining--;
				}
				return value;
			}

			@Override public int read(byte[] buffer, int offset, int length) throws IOException {
				// A zero-length read returns 0 without touching the limit, as InputStream expects.
				if (length == 0) {
					return 0;
				}
				checkLimit();
				// Each request is clamped to what remains, so the total read never passes the cap.
				int count = in.read(buffer, offset, (int) Math.min(length, remaining));
				if (count > 0) {
					remaining -= count;
				}
				return count;
			}

			@Override public long skip(long count) throws IOException {
				checkLimit();
				long skipped = in.skip(Math.min(count, remaining));
				remaining -= skipped;
				return skipped;
			}
		};
	}

	private MarkdownPreview() {}
}
