/*
 * Keeps a per-thread stack of explain request ids so code running for an asynchronous explain can
 * read the id without it being passed along. activate trims and pushes an id and returns an
 * Activation that pops it on close, and getExplainRequestId returns the top id or null.
 */
package org.eclipse.rdf4j.http.client;

import java.util.Objects;

/**
 * Stores the active asynchronous explanation request identity for the current thread.
 */
public final class QueryExplanationRequestContext {

	private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

	private QueryExplanationRequestContext() {
	}

	public static Activation activate(String explainRequestId) {
		// Ids are trimmed first, so " abc " is stored as "abc" and an id of only whitespace is
		// rejected as blank.
		String normalizedExplainRequestId = Objects.requireNonNull(explainRequestId, "Explain request id was null").trim();
		if (normalizedExplainRequestId.isEmpty()) {
			throw new IllegalArgumentException("Explain request id was blank");
		}

		State previous = CURRENT.get();
		State next = new State(normalizedExplainRequestId, previous);
		CURRENT.set(next);
		return () -> {
			State current = CURRENT.get();
			// Only the activation still on top restores the previous id; stale or repeated closes
			// change nothing.
			if (current != next) {
				return;
			}

			if (previous == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(previous);
			}
		};
	}

	public static String getExplainRequestId() {
		State state = CURRENT.get();
		return state == null ? null : state.explainRequestId;
	}

	public interface Activation extends AutoCloseable {
		@Override
		void close();
	}

	private static final class State {

		private final String explainRequestId;
		private final State previous;

		private State(String explainRequestId, State previous) {
			this.explainRequestId = explainRequestId;
			this.previous = previous;
		}
	}
}
