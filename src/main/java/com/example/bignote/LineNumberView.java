/*
 * Draws line numbers in a gutter beside an EditorEditText, counting raw text lines split at \n, \r
 * or \r\n instead of wrapped visual lines. attachTo adds a text watcher that rebuilds an ascending
 * array of line start offsets on every change, and a scroll listener that redraws. onDraw maps
 * each visible layout line to its raw line by binary search over that array. The gutter widens
 * with the digit count of the largest number shown, and firstLineNumber shifts every printed
 * number.
 */
package com.example.bignote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public final class LineNumberView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private EditorEditText editor;
	/**
	 * Offsets where each raw line begins, ascending and always starting at 0. Its length is the
	 * raw line count, so empty text gives {0}, one line.
	 */
	private int[] lineStarts = {0};
	private long firstLineNumber = 1;
	private TextWatcher watcher;

	public LineNumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		paint.setColor(ContextCompat.getColor(context, R.color.accent_primary_dark));
		paint.setTextAlign(Paint.Align.RIGHT);
		int edge = Math.round(6 * getResources().getDisplayMetrics().density);
		setPadding(0, edge, edge, 0);
		// Lets onDraw run for this view.
		setWillNotDraw(false);
	}

	/**
	 * Passing null resets to one line, and onDraw then draws nothing because it needs an editor.
	 */
	public void attachTo(EditorEditText editText) {
		// The previous editor stops feeding this gutter.
		if (editor != null) {
			editor.removeTextChangedListener(watcher);
			editor.setOnScrollChangeListener(null);
		}
		editor = editText;
		if (editText == null) {
			lineStarts = new int[]{0};
			invalidate();
			return;
		}
		editText.addTextChangedListener(watcher = new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence text, int start, int before, int count) {
				// Rebuilt inside onTextChanged, so the offsets match the new text before the
				// redraw.
				rebuildLineStarts(text);
				invalidate();
			}
			@Override public void afterTextChanged(Editable editable) {}
		});
		// Number positions depend on the editor's scroll offset, so every scroll needs a redraw.
		editText.setOnScrollChangeListener((view, scrollX, scrollY, oldX, oldY) -> invalidate());
		rebuildLineStarts(editText.getText());
		invalidate();
	}

	public void setFirstLineNumber(long first) {
		firstLineNumber = Math.max(1, first);
		updateGutterWidth();
		invalidate();
	}

	public void setFontSizeSp(int sp) {
		// Gutter text is 2sp smaller than the given size but never below 10sp: 14 gives 12sp and
		// 11 gives 10sp.
		paint.setTextSize(Math.max(10, sp - 2) * getResources().getDisplayMetrics().scaledDensity);
		updateGutterWidth();
		invalidate();
	}

	private void updateGutterWidth() {
		// Before the view has layout params there is no width to set; the next number or font
		// change recomputes it.
		if (getLayoutParams() == null) {
			return;
		}
		// At least three digit widths. With firstLineNumber 1 and 1500 lines the largest number is
		// 1500, so four digits.
		int digits = Math.max(3, Long.toString(firstLineNumber + lineStarts.length - 1).length());
		int width = Math.round(paint.measureText("0") * digits + 12 * getResources().getDisplayMetrics().density);
		if (getLayoutParams().width != width) {
			getLayoutParams().width = width;
			requestLayout();
		}
	}

	private void rebuildLineStarts(CharSequence text) {
		if (text == null || text.length() == 0) {
			lineStarts = new int[]{0};
			return;
		}
		// First pass only counts lines, treating \r\n as one break: "a\r\nb\nc" gives 3.
		int count = 1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\r' || c == '\n') {
				count++;
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
			}
		}
		int[] next = new int[count];
		int slot = 0;
		next[slot++] = 0;
		// Second pass stores the offset after each break: "a\r\nb\nc" gives {0,3,5}. A trailing
		// break adds a final entry equal to the text length, an empty last line.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c == '\r' || c == '\n') && slot < next.length) {
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
				next[slot++] = i + 1;
			}
		}
		lineStarts = next;
		updateGutterWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (editor == null || editor.getLayout() == null) {
			return;
		}
		Layout layout = editor.getLayout();
		int scrollY = editor.getScrollY();
		int top = editor.getTotalPaddingTop();
		int bottom = getHeight() - editor.getTotalPaddingBottom();
		// Scroll position minus the top padding gives layout coordinates, from which the first and
		// last visible layout lines are taken.
		int firstVisibleLine = Math.max(0, layout.getLineForVertical(scrollY - top));
		int lastVisibleLine = Math.min(layout.getLineCount() - 1, layout.getLineForVertical(scrollY + bottom - top));
		int restore = canvas.save();
		canvas.clipRect(0, top, getWidth(), bottom);
		long previousNumber = Long.MIN_VALUE;
		for (int visualLine = firstVisibleLine; visualLine <= lastVisibleLine; visualLine++) {
			int rawLineIndex = lineIndexForOffset(layout.getLineStart(visualLine));
			long number = firstLineNumber + rawLineIndex;
			// Wrapped visual lines map to the same raw line, so only the first visual line of each
			// raw line gets a number.
			if (number == previousNumber) {
				continue;
			}
			previousNumber = number;
			// Shifted by the editor's top padding and scroll offset to match where that layout
			// line is drawn.
			float baseline = top + layout.getLineBaseline(visualLine) - scrollY;
			canvas.drawText(Long.toString(number), getWidth() - getPaddingRight(), baseline, paint);
		}
		canvas.restoreToCount(restore);
	}

	private int lineIndexForOffset(int offset) {
		int lo = 0;
		int hi = lineStarts.length - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (lineStarts[mid] <= offset) {
				lo = mid + 1;
			} else {
				hi = mid - 1;
			}
		}
		return Math.max(0, hi);
	}
}
