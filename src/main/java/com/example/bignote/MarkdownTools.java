/*
 * Text helpers for Markdown editing and preview: toggling emphasis markers around a selection,
 * building image references, sizing image previews, cutting a bounded excerpt, and rendering a
 * restricted HTML preview. All methods are static and depend only on their arguments. wrap returns
 * an Edit with the new text and where the selection should land. renderPreview uses previewExcerpt
 * to bound its input, and MarkdownPreview uses imagePreviewSize for its images.
 */
package com.example.bignote;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

final class MarkdownTools {
	static final int MAX_PREVIEW_CHARS = 64 * 1024;
	static final int MAX_PREVIEW_LINES = 160;

	/**
	 * Offsets in this result index into its own text.
	 */
	static final class Edit {
		final String text;
		final int selectionStart;
		final int selectionEnd;

		Edit(String text, int selectionStart, int selectionEnd) {
			this.text = text;
			this.selectionStart = selectionStart;
			this.selectionEnd = selectionEnd;
		}
	}

	/**
	 * After clamping the selection, tries in order: remove markers just outside the selection,
	 * remove markers just inside it, else add markers. Runs of stars decide whether a marker
	 * counts: a two-char marker needs two or more stars on each side, a one-char marker an odd
	 * count. For "a **b** c" with "b" selected and "**", both runs are 2, giving "a b c" with "b"
	 * still selected.
	 */
	static Edit wrap(String text, int selectionStart, int selectionEnd, String marker, String placeholder) {
		int start = Math.max(0, Math.min(selectionStart, text.length()));
		int end = Math.max(start, Math.min(selectionEnd, text.length()));
		int before = 0;
		while (start - before > 0 && text.charAt(start - before - 1) == '*') {
			before++;
		}
		int after = 0;
		while (end + after < text.length() && text.charAt(end + after) == '*') {
			after++;
		}
		boolean starRunsFit = marker.length() == 2
				? before >= 2 && after >= 2
				: before % 2 == 1 && after % 2 == 1;
		if (starRunsFit && start != end && start >= marker.length()
				&& end + marker.length() <= text.length()
				&& text.substring(start - marker.length(), start).equals(marker)
				&& text.substring(end, end + marker.length()).equals(marker)) {
			return new Edit(text.substring(0, start - marker.length()) + text.substring(start, end)
					+ text.substring(end + marker.length()), start - marker.length(), end - marker.length());
		}
		String selected = start == end ? placeholder : text.substring(start, end);
		int leadingStars = 0;
		while (leadingStars < selected.length() && selected.charAt(leadingStars) == '*') {
			leadingStars++;
		}
		int trailingStars = 0;
		while (trailingStars < selected.length()
				&& selected.charAt(selected.length() - trailingStars - 1) == '*') {
			trailingStars++;
		}
		starRunsFit = marker.length() == 2
				? leadingStars >= 2 && trailingStars >= 2
				: leadingStars % 2 == 1 && trailingStars % 2 == 1;
		if (starRunsFit && selected.length() > marker.length() * 2
				&& selected.startsWith(marker) && selected.endsWith(marker)) {
			String unwrapped = selected.substring(marker.length(), selected.length() - marker.length());
			return new Edit(text.substring(0, start) + unwrapped + text.substring(end),
					start, start + unwrapped.length());
		}
		int markerLength = marker.length();
		// Surrounding whitespace stays outside the markers: " word " with "*" becomes " *word* "
		// with only "word" selected.
		int innerStart = 0;
		while (innerStart < selected.length() && Character.isWhitespace(selected.charAt(innerStart))) {
			innerStart++;
		}
		int innerEnd = selected.length();
		while (innerEnd > innerStart && Character.isWhitespace(selected.charAt(innerEnd - 1))) {
			innerEnd--;
		}
		if (innerStart < innerEnd) {
			String inner = selected.substring(innerStart, innerEnd);
			int newStart = start + innerStart;
			return new Edit(text.substring(0, start) + selected.substring(0, innerStart)
					+ marker + inner + marker + selected.substring(innerEnd) + text.substring(end),
					newStart + markerLength, newStart + markerLength + inner.length());
		}
		// Reached when the selection or placeholder is empty or only whitespace; it is wrapped as
		// is.
		return new Edit(text.substring(0, start) + marker + selected + marker + text.substring(end),
				start + markerLength, start + markerLength + selected.length());
	}

	/**
	 * Wraps the URI in angle brackets. Angle brackets and line breaks in it are percent-encoded so
	 * they cannot close the destination. In the alt text, backslashes and square brackets are
	 * escaped and line breaks become spaces.
	 */
	static String imageReference(String uri, String altText) {
		String safeUri = uri.replace("<", "%3C").replace(">", "%3E")
				.replace("\r", "%0D").replace("\n", "%0A");
		String safeAlt = altText.replace("\\", "\\\\").replace("[", "\\[")
				.replace("]", "\\]").replace('\r', ' ').replace('\n', ' ');
		return "![" + safeAlt + "](<" + safeUri + ">)";
	}

	/**
	 * The scale factor is capped at 1, so images never grow. 1000x500 into 400x300 uses min(0.4,
	 * 0.6), giving 400x200. Zero sizes count as 1 and results are at least 1.
	 */
	static int[] imagePreviewSize(int width, int height, int maxWidth, int maxHeight) {
		double ratio = Math.min(1.0, Math.min(Math.max(1, maxWidth) / (double) Math.max(1, width),
				Math.max(1, maxHeight) / (double) Math.max(1, height)));
		return new int[]{Math.max(1, (int) (width * ratio)), Math.max(1, (int) (height * ratio))};
	}

	/**
	 * Moves back to the start of the line, at most half the character cap, then reads forward
	 * until the character cap or until just after the 160th line break. \r\n counts as one break.
	 */
	static String previewExcerpt(CharSequence text, int requestedOffset) {
		int start = Math.max(0, Math.min(requestedOffset, text.length()));
		int lowerBound = Math.max(0, start - (MAX_PREVIEW_CHARS / 2));
		while (start > lowerBound && text.charAt(start - 1) != '\n'
				&& text.charAt(start - 1) != '\r') {
			start--;
		}
		int end = start;
		int lines = 1;
		while (end < text.length() && end - start < MAX_PREVIEW_CHARS) {
			char c = text.charAt(end++);
			if (c == '\r' || c == '\n') {
				// The \n of a \r\n pair is included only while still under the cap.
				if (c == '\r' && end < text.length() && text.charAt(end) == '\n'
						&& end - start < MAX_PREVIEW_CHARS) {
					end++;
				}
				lines++;
				if (lines > MAX_PREVIEW_LINES) {
					break;
				}
			}
		}
		// Avoids ending between the two halves of a surrogate pair.
		if (end < text.length() && end > start && Character.isHighSurrogate(text.charAt(end - 1))) {
			end--;
		}
		return text.subSequence(start, end).toString();
	}

	static String renderPreview(String markdown) {
		// Only input longer than the cap is cut, to an excerpt from the start; the line limit
		// applies only then.
		String input = markdown.length() > MAX_PREVIEW_CHARS ? previewExcerpt(markdown, 0) : markdown;
		Parser parser = Parser.builder().build();
		Node document = parser.parse(input);
		// escapeHtml makes raw HTML in the Markdown appear as text.
		HtmlRenderer renderer = HtmlRenderer.builder().escapeHtml(true).build();
		document.accept(new AbstractVisitor() {
			@Override public void visit(Link node) {
				String destination = node.getDestination();
				if (!destination.startsWith("https://") && !destination.startsWith("http://")
						&& !destination.startsWith("mailto:")) {
					node.setDestination("");
				}
				visitChildren(node);
			}

			@Override public void visit(Image node) {
				if (!node.getDestination().startsWith("content://")) {
					node.setDestination("");
				}
				visitChildren(node);
			}
		});
		return renderer.render(document);
	}

	private MarkdownTools() {}
}
