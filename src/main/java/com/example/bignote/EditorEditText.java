/*
 * Edit field that draws and drags its own vertical and horizontal scrollbars inside padding
 * gutters it reserves. A display-only text transformation shows lone carriage returns as line
 * breaks. The scrollbar geometry helpers turn the scroll range, extent and offset into track and
 * thumb rectangles. onDraw paints from those helpers, while onTouchEvent and scrollFromTouch map a
 * finger position back to a scroll offset. The padding overrides keep the horizontal gutter added
 * on top of whatever bottom padding callers request. Callers can register a Runnable that runs on
 * every selection or caret change.
 */
package com.example.bignote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.GetChars;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/// EditText with its own draggable vertical and horizontal scrollbars that shows lone
/// carriage returns as line breaks and reports selection changes to a listener.
public final class EditorEditText extends AppCompatEditText {
    /**
     * Shared by both scrollbars; onDraw switches its colour between the track and the thumb.
     */
    private final Paint scrollbarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float scrollbarWidth;
    /**
     * Width of the touch gutter reserved at the right edge and, when horizontal scrolling is
     * enabled, at the bottom edge.
     */
    private final float scrollbarTouchWidth;
    /**
     * Also serves as the minimum horizontal thumb width.
     */
    private final float minimumThumbHeight;
    private final int scrollbarTrackColor;
    private final int scrollbarThumbColor;
    private Runnable selectionChangedListener;
    /**
     * True while either scrollbar is being dragged, and horizontalScrollbarDragging then picks the
     * axis; after ACTION_DOWN, onTouchEvent keeps every later event away from EditText until the
     * tracked pointer lifts.
     */
    private boolean scrollbarDragging;
    private int scrollbarPointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Bottom padding as callers asked for it, kept without the horizontal gutter so the gutter is
     * never added twice.
     */
    private int requestedBottomPadding;
    /**
     * Stays false while the superclass constructor runs, because Java field initialisers have not
     * executed yet; padding calls made then pass straight through.
     */
    private boolean scrollbarPaddingReady;
    /**
     * Distance along the drag axis from the thumb's leading edge to the finger, so dragging keeps
     * the grabbed point of the thumb under the finger.
     */
    private float scrollbarGrabOffset;
    private boolean horizontalScrollbarDragging;
    private int horizontalContentWidth;
    /**
     * Layout that horizontalContentWidth was measured for; it is reset to null whenever the text
     * or the horizontal setting changes.
     */
    private Layout horizontalRangeLayout;

    /**
     * Read-only view of the text with the same length as the source, so every index maps
     * one-to-one between the edited text and what is laid out. A '\r' is shown as '\n' unless the
     * next character is '\n'. For example, "a\rb" displays as "a\nb", while "a\r\nb" is left
     * unchanged.
     */
    private static class CarriageReturnText implements CharSequence, GetChars {
        private final CharSequence source;

        CarriageReturnText(CharSequence source) { this.source = source; }

        @Override
        public int length() { return source.length(); }

        @Override
        public char charAt(int index) {
            char value = source.charAt(index);
            if (value != '\r') return value;
            int next = index + 1;
            // A '\r' at the very end of the text also counts as lone.
            return next == source.length() || source.charAt(next) != '\n' ? '\n' : value;
        }

        @Override
        public void getChars(int start, int end, char[] destination, int offset) {
            TextUtils.getChars(source, start, end, destination, offset);
            for (int sourceIndex = start; sourceIndex < end; sourceIndex++) {
                int destinationIndex = offset + sourceIndex - start;
                // The check reads the next character from the source, not from the copied buffer,
                // because a range may end on a '\r' whose '\n' lies past end. For example, copying
                // 0..2 of "a\r\nb" must keep the '\r'.
                if (destination[destinationIndex] == '\r') {
                    int next = sourceIndex + 1;
                    if (next == source.length() || source.charAt(next) != '\n') {
                        destination[destinationIndex] = '\n';
                    }
                }
            }
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            char[] characters = new char[end - start];
            getChars(start, end, characters, 0);
            return new String(characters);
        }

        @Override
        public String toString() {
            char[] characters = new char[length()];
            getChars(0, characters.length, characters, 0);
            return new String(characters);
        }
    }

    /**
     * Spans are passed through with unchanged indices, which is valid only because the converted
     * text has the same length as its source.
     */
    private static final class SpannedCarriageReturnText extends CarriageReturnText implements Spanned {
        private final Spanned source;

        SpannedCarriageReturnText(Spanned source) {
            super(source);
            this.source = source;
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // SpannableStringBuilder reads the characters through this object, so the copy carries
            // the converted line breaks together with the source spans in the range.
            return new SpannedString(new SpannableStringBuilder(this, start, end));
        }

        @Override
        public <T> T[] getSpans(int start, int end, Class<T> type) {
            return source.getSpans(start, end, type);
        }

        @Override
        public int getSpanStart(Object tag) { return source.getSpanStart(tag); }

        @Override
        public int getSpanEnd(Object tag) { return source.getSpanEnd(tag); }

        @Override
        public int getSpanFlags(Object tag) { return source.getSpanFlags(tag); }

        @Override
        public int nextSpanTransition(int start, int limit, Class type) {
            return source.nextSpanTransition(start, limit, type);
        }
    }

    private static final class CarriageReturnTransformation implements TransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            // A null source is shown as empty text.
            if (source == null) return "";
            if (source instanceof Spanned) {
                return new SpannedCarriageReturnText((Spanned) source);
            }
            return new CarriageReturnText(source);
        }

        @Override
        public void onFocusChanged(View view, CharSequence source, boolean gainFocus, int direction,
                                   Rect previouslyFocusedRect) {
        }
    }

    public EditorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // All scrollbar sizes are given in dp and converted to pixels. For example, at density 2
        // the bar is 20 px wide inside a 48 px gutter, and the minimum thumb is 64 px.
        float density = getResources().getDisplayMetrics().density;
        scrollbarWidth = 10f * density;
        scrollbarTouchWidth = 24f * density;
        minimumThumbHeight = 32f * density;
        scrollbarTrackColor = ContextCompat.getColor(context, R.color.outline_soft);
        scrollbarThumbColor = ContextCompat.getColor(context, R.color.accent_primary);
        // The built-in vertical scrollbar is turned off because onDraw paints its own.
        setVerticalScrollBarEnabled(false);
        // Set before setPadding so that this call and every later one go through the gutter-aware
        // path. The right padding is widened by the touch width so text stays clear of the
        // vertical gutter.
        scrollbarPaddingReady = true;
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight() +
                        Math.round(scrollbarTouchWidth),
                getPaddingBottom());
        setTransformationMethod(newlineTransformation);
    }


    /**
     * Initialised after the superclass constructor returns, so during that constructor it is null;
     * the null checks in setSingleLine depend on this.
     */
    private final TransformationMethod newlineTransformation =
            new CarriageReturnTransformation();

    @Override
    public void setSingleLine(boolean singleLine) {
        // Multi-line mode only needs the line settings; calling through would replace
        // the newline transformation.
        if (!singleLine && newlineTransformation != null &&
                getTransformationMethod() == newlineTransformation) {
            // These two settings are what multi-line mode needs. They leave the current
            // transformation method in place.
            setMaxLines(Integer.MAX_VALUE);
            setHorizontallyScrolling(false);
            return;
        }

        // Reached for single-line mode, during the superclass constructor, or when another
        // transformation is installed. Switching back to multi-line afterwards reinstalls the
        // carriage-return transformation.
        super.setSingleLine(singleLine);
        if (!singleLine && newlineTransformation != null) {
            setTransformationMethod(newlineTransformation);
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if (!scrollbarPaddingReady) {
            super.setPadding(left, top, right, bottom);
            return;
        }
        // The stored value excludes the gutter. getPaddingBottom() therefore returns the requested
        // value plus the gutter whenever horizontal scrolling is on.
        requestedBottomPadding = bottom;
        super.setPadding(left, top, right, bottom + horizontalScrollbarPadding());
    }

    @Override
    public void setHorizontalScrollBarEnabled(boolean horizontalScrollBarEnabled) {
        super.setHorizontalScrollBarEnabled(horizontalScrollBarEnabled);
        // Drops the cached content width so computeHorizontalScrollRange measures again under the
        // new setting.
        horizontalRangeLayout = null;
        if (scrollbarPaddingReady) {
            // Reapplies the bottom padding from the stored request, so toggling the setting adds
            // or removes the gutter exactly once.
            super.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                    requestedBottomPadding + horizontalScrollbarPadding());
        }
        // With horizontal scrolling off, the maximum horizontal scroll is 0, so any leftover
        // offset is cleared.
        if (!horizontalScrollBarEnabled && getScrollX() != 0) {
            scrollTo(0, getScrollY());
        }
        invalidate();
    }

    // Reserves bottom padding for the horizontal scrollbar's touch target so text
    // does not run underneath the track.
    private int horizontalScrollbarPadding() {
        return isHorizontalScrollBarEnabled() ? Math.round(scrollbarTouchWidth) : 0;
    }

    public void setSelectionChangedListener(Runnable listener) {
        selectionChangedListener = listener;
    }

    public boolean isScrollbarDragging() {
        return scrollbarDragging;
    }

    private int maximumVerticalScroll() {
        // Returns 0 when the text fits. onDraw then hides the vertical bar, and onTouchEvent
        // ignores touches on its track.
        return Math.max(0, computeVerticalScrollRange() - computeVerticalScrollExtent());
    }

    private float trackTop() {
        return getCompoundPaddingTop();
    }

    private float trackHeight() {
        // The track spans the compound padding box. The bottom compound padding includes the
        // horizontal gutter, so the vertical track ends above it.
        return Math.max(0f, getHeight() - getCompoundPaddingTop() -
                getCompoundPaddingBottom());
    }

    private float thumbHeight() {
        int range = Math.max(1, computeVerticalScrollRange());
        float track = trackHeight();
        // The thumb is proportional to extent/range, but never shorter than the minimum thumb
        // height or half the track, and never longer than the track. For example, a 1000 px track
        // with extent 1000 and range 20000 gives 50 px, raised to 64 px at density 2. A 40 px
        // track caps the minimum at 20 px.
        return Math.min(track, Math.max(Math.min(minimumThumbHeight, track / 2f),
                track * computeVerticalScrollExtent() / range));
    }

    private float thumbTop() {
        int maximum = maximumVerticalScroll();
        float progress = maximum == 0 ? 0f :
                Math.max(0f, Math.min(1f, (float) getScrollY() / maximum));
        return trackTop() + progress * (trackHeight() - thumbHeight());
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        // The visible text width inside the compound padding, which is what the horizontal range
        // is compared against.
        return Math.max(0, getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight());
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // With horizontal scrolling off, range equals extent, so the maximum horizontal scroll is
        // 0.
        if (!isHorizontalScrollBarEnabled()) return computeHorizontalScrollExtent();
        Layout layout = getLayout();
        if (layout == null) return computeHorizontalScrollExtent();
        // The widest line is cached per Layout so that scrollbar updates do not
        // measure every line again.
        if (horizontalRangeLayout != layout) {
            float widest = 0f;
            for (int line = 0; line < layout.getLineCount(); line++) {
                widest = Math.max(widest, layout.getLineWidth(line));
            }
            horizontalContentWidth = (int) Math.ceil(widest);
            horizontalRangeLayout = layout;
        }
        // Never smaller than the extent, so short lines give a maximum scroll of 0 rather than a
        // negative value.
        return Math.max(computeHorizontalScrollExtent(), horizontalContentWidth);
    }

    private int maximumHorizontalScroll() {
        return isHorizontalScrollBarEnabled()
                ? Math.max(0, computeHorizontalScrollRange() - computeHorizontalScrollExtent())
                : 0;
    }

    private float horizontalTrackLeft() {
        return getCompoundPaddingLeft();
    }

    // Leave the bottom-right touch square to the vertical scrollbar instead of
    // letting the two tracks compete for the same finger.
    private float horizontalTrackWidth() {
        return Math.max(0f, getWidth() - horizontalTrackLeft() - scrollbarTouchWidth);
    }

    private float horizontalThumbWidth() {
        float track = horizontalTrackWidth();
        // Uses the same formula as thumbHeight, along the horizontal track.
        return Math.min(track, Math.max(Math.min(minimumThumbHeight, track / 2f),
                track * computeHorizontalScrollExtent() /
                        Math.max(1, computeHorizontalScrollRange())));
    }

    private float horizontalThumbLeft() {
        int maximum = maximumHorizontalScroll();
        float progress = maximum == 0 ? 0f :
                Math.max(0f, Math.min(1f, (float) getScrollX() / maximum));
        return horizontalTrackLeft() + progress * (horizontalTrackWidth() - horizontalThumbWidth());
    }

    // The track is centered inside the reserved touch gutter.
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each bar is drawn only when its content overflows and its track has positive length.
        boolean showVertical = maximumVerticalScroll() > 0 && trackHeight() > 0f;
        boolean showHorizontal = maximumHorizontalScroll() > 0 && horizontalTrackWidth() > 0f;
        if (!showVertical && !showHorizontal) return;
        int saved = canvas.save();
        // Because the canvas is in scrolled content coordinates, translating by the scroll offset
        // pins the bars to the visible area.
        canvas.translate(getScrollX(), getScrollY());
        float radius = scrollbarWidth / 2f;

        if (showVertical) {
            // Insets the bar by half the gutter's spare width. For example, a 48 px gutter with a
            // 20 px bar puts the bar 14 px from the right edge.
            float right = getWidth() -
                    (scrollbarTouchWidth - scrollbarWidth) / 2f;
            float left = right - scrollbarWidth;
            scrollbarPaint.setColor(scrollbarTrackColor);
            canvas.drawRoundRect(left, trackTop(), right, trackTop() + trackHeight(),
                    radius, radius, scrollbarPaint);
            scrollbarPaint.setColor(scrollbarThumbColor);
            float thumbTop = thumbTop();
            canvas.drawRoundRect(left, thumbTop, right, thumbTop + thumbHeight(),
                    radius, radius, scrollbarPaint);
        }

        if (showHorizontal) {
            // Applies the same centring vertically inside the bottom gutter.
            float bottom = getHeight() -
                    (scrollbarTouchWidth - scrollbarWidth) / 2f;
            float top = bottom - scrollbarWidth;
            scrollbarPaint.setColor(scrollbarTrackColor);
            canvas.drawRoundRect(horizontalTrackLeft(), top,
                    horizontalTrackLeft() + horizontalTrackWidth(), bottom,
                    radius, radius, scrollbarPaint);
            scrollbarPaint.setColor(scrollbarThumbColor);
            float thumbLeft = horizontalThumbLeft();
            canvas.drawRoundRect(thumbLeft, top, thumbLeft + horizontalThumbWidth(), bottom,
                    radius, radius, scrollbarPaint);
        }
        canvas.restoreToCount(saved);
    }

    // A touch that starts on a scrollbar track drags that scrollbar and is not passed
    // to EditText, so the caret does not move under the finger.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // The vertical gutter is tested first. It covers only the track's height, so it does not
        // take touches in the bottom gutter below the track.
        if (action == MotionEvent.ACTION_DOWN &&
                maximumVerticalScroll() > 0 &&
                event.getX() >= getWidth() - scrollbarTouchWidth &&
                event.getY() >= trackTop() && event.getY() <= trackTop() + trackHeight()) {
            scrollbarDragging = true;
            horizontalScrollbarDragging = false;
            scrollbarPointerId = event.getPointerId(0);
            float thumbTop = thumbTop();
            float thumbHeight = thumbHeight();
            scrollbarGrabOffset = event.getY() >= thumbTop && event.getY() <= thumbTop + thumbHeight
                    ? event.getY() - thumbTop : thumbHeight / 2f;
            // Cancels the long press and stops the parent from intercepting, so a text-selection
            // long press or an enclosing scroll container cannot take over the drag.
            cancelLongPress();
            ViewParent parent = getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
            scrollFromTouch(event.getY());
            return true;
        }
        // The horizontal track ends before the bottom-right square, so this check never overlaps
        // the vertical gutter.
        if (action == MotionEvent.ACTION_DOWN &&
                maximumHorizontalScroll() > 0 &&
                event.getY() >= getHeight() - scrollbarTouchWidth &&
                event.getX() >= horizontalTrackLeft() &&
                event.getX() <= horizontalTrackLeft() + horizontalTrackWidth()) {
            scrollbarDragging = true;
            horizontalScrollbarDragging = true;
            scrollbarPointerId = event.getPointerId(0);
            float thumbLeft = horizontalThumbLeft();
            float thumbWidth = horizontalThumbWidth();
            scrollbarGrabOffset = event.getX() >= thumbLeft && event.getX() <= thumbLeft + thumbWidth
                    ? event.getX() - thumbLeft : thumbWidth / 2f;
            cancelLongPress();
            ViewParent parent = getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
            scrollFromTouch(event.getX());
            return true;
        }
        if (!scrollbarDragging) return super.onTouchEvent(event);

        // The drag follows the pointer that started it. If that pointer is missing from the event,
        // its index is negative and no scroll is applied.
        int pointerIndex = event.findPointerIndex(scrollbarPointerId);
        if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) &&
                pointerIndex >= 0) {
            scrollFromTouch(horizontalScrollbarDragging
                    ? event.getX(pointerIndex) : event.getY(pointerIndex));
        }
        // The drag ends on UP, CANCEL, or when the tracked pointer alone lifts. Parent
        // interception is then allowed again.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ||
                (action == MotionEvent.ACTION_POINTER_UP &&
                        event.getPointerId(event.getActionIndex()) == scrollbarPointerId)) {
            scrollbarDragging = false;
            horizontalScrollbarDragging = false;
            scrollbarPointerId = MotionEvent.INVALID_POINTER_ID;
            ViewParent parent = getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
            if (action == MotionEvent.ACTION_UP) performClick();
        }
        // Events are consumed for the whole drag, so EditText never sees them and the caret stays
        // put.
        return true;
    }

    private void scrollFromTouch(float touch) {
        float availableLength = horizontalScrollbarDragging
                ? horizontalTrackWidth() - horizontalThumbWidth() :
                trackHeight() - thumbHeight();
        float trackStart = horizontalScrollbarDragging
                ? horizontalTrackLeft() : trackTop();
        float progress = availableLength <= 0f ? 0f :
                Math.max(0f, Math.min(1f,
                        (touch - trackStart - scrollbarGrabOffset) / availableLength));
        if (horizontalScrollbarDragging) {
            scrollTo(Math.round(progress * maximumHorizontalScroll()), getScrollY());
        } else {
            scrollTo(getScrollX(), Math.round(progress * maximumVerticalScroll()));
        }
        invalidate();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Any edit can change the widest line, so the cached width is measured again on the next
        // range query.
        horizontalRangeLayout = null;
    }

    @Override
    public boolean performClick() {
        // Called from onTouchEvent when a scrollbar drag ends with ACTION_UP.
        return super.performClick();
    }

    @Override
    protected int getHorizontalScrollbarHeight() {
        // The custom horizontal scrollbar reserves its own bottom padding.
        return 0;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Runs for every caret move as well as for range selections. It is null until a listener
        // is set, which includes the superclass constructor.
        if (selectionChangedListener != null) {
            selectionChangedListener.run();
        }
    }
}
