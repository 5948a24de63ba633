/*
 * Reports progress of nested steps through a per-thread callback without passing it down. attach
 * installs a State for the current thread and returns a Scope that restores the previous one.
 * phase narrows the active percent range to a sub-range. update maps completed/total into that
 * range and fires only when the percent rises, and track wraps a stream so the bytes read feed
 * update. Scopes must close in reverse order, as nested try-with-resources do.
 */
package com.example.bignote;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class OperationProgress {
	private static final class State {
		int low;
		/**
		 * Range is 0 to 99; last starts at -1 so a first update at 0 still fires.
		 */
		int high = 99;
		int last = -1;
		final EditorSessions.ProgressCallback callback;

		State(EditorSessions.ProgressCallback callback) {
			this.callback = callback;
		}
	}

	private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

	interface Scope extends AutoCloseable {
		/**
		 * Declared without checked exceptions so try-with-resources needs no catch.
		 */
		@Override void close();
	}

	static Scope attach(EditorSessions.ProgressCallback callback) {
		State previous = CURRENT.get();
		CURRENT.set(new State(callback));
		return () -> {
			if (previous == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(previous);
			}
		};
	}

	static Scope phase(int start, int end) {
		State state = CURRENT.get();
		if (state == null) {
			return () -> {};
		}
		int oldLow = state.low;
		int oldHigh = state.high;
		int range = oldHigh - oldLow;
		// From 0..99, phase(50, 100) gives 49..99; a nested phase(0, 50) then gives 49..73.
		state.low = oldLow + range * start / 100;
		state.high = oldLow + range * end / 100;
		return () -> {
			state.low = oldLow;
			state.high = oldHigh;
		};
	}

	static void update(long completed, long total) {
		State state = CURRENT.get();
		if (state == null || total <= 0) {
			return;
		}
		double fraction = Math.min(1.0, Math.max(0, completed) / (double) total);
		int percent = state.low + (int) ((state.high - state.low) * fraction);
		// Reported percent never falls, and closing a phase does not reset last, so a lower range
		// stays silent until it passes it.
		if (percent > state.last) {
			state.last = percent;
			state.callback.onProgress(percent, false);
		}
	}

	/**
	 * Returns the stream unchanged when no callback is attached or total is not positive.
	 * startingAt counts bytes already done.
	 */
	static InputStream track(InputStream input, long startingAt, long total) {
		if (CURRENT.get() == null || total <= 0) {
			return input;
		}
		return new FilterInputStream(input) {
			long completed = startingAt;

			void add(long amount) {
				if (amount > 0) {
					update(completed += amount, total);
				}
			}

			@Override public int read() throws IOException {
				int result = in.read();
				if (result >= 0) {
					add(1);
				}
				return result;
			}

			@Override public int read(byte[] buffer, int offset, int length) throws IOException {
				int result = in.read(buffer, offset, length);
				// End of stream returns -1, which add ignores.
				add(result);
				return result;
			}

			@Override public long skip(long requested) throws IOException {
				long result = in.skip(requested);
				add(result);
				return result;
			}
		};
	}

	private OperationProgress() {}
}
