/*
 * Binds a circuit-breaker handle to the current thread so query operators can report heavy work
 * and periodic checkpoints without the handle being passed to them. activate pushes a handle onto
 * a per-thread stack and returns an Activation whose close pops it. The static methods look up the
 * top handle and forward to its breaker, doing nothing when no handle is bound. Checkpoints are
 * sampled on a counter shared by all threads unless the stride is switched off.
 */
package org.eclipse.rdf4j.http.client;

import java.util.Objects;

import org.eclipse.rdf4j.query.QueryInterruptedException;

public final class QueryExecutionContext {

	private static volatile boolean ignoreCheckpointStride = false;
	private static final int CHECKPOINT_STRIDE = 1024;
	private static final int CHECKPOINT_MASK = CHECKPOINT_STRIDE - 1;
	private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();
	private static volatile boolean heavyOperatorExecutionEnabled = true;
	private static volatile int checkpointCalls;

	private QueryExecutionContext() {
	}

	public static Activation activate(QueryCircuitBreakerHandle handle) {
		Objects.requireNonNull(handle, "Handle was null");
		State previous = CURRENT.get();
		State next = new State(handle, previous);
		handle.attachCurrentThread(null);

		CURRENT.set(next);
		handle.getBreaker().refreshHeavyOperatorExecutionState();
		return () -> {
			State current = CURRENT.get();
			// Closing does nothing unless this activation is still on top of the thread's stack,
			// so a second close or an out-of-order close leaves the current binding alone.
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

	public static QueryCircuitBreakerHandle getHandle() {
		State state = CURRENT.get();
		return state == null ? null : state.handle;
	}

	public static void markHeavy(String operator) {
		QueryCircuitBreakerHandle handle = getHandle();
		if (handle != null) {
			handle.getBreaker().markHeavy(handle, operator);
		}
	}

	public static void checkpoint(String operator) throws QueryInterruptedException {
		if (!shouldCheckpoint()) {
			return;
		}

		State state = CURRENT.get();
		if (state != null) {
			state.handle.getBreaker().checkpoint(state.handle, operator);
		}
	}

	public static void throwIfHeavyOperatorExecutionDisabled(String operator) throws QueryInterruptedException {
		// When heavy operators are allowed this returns at once; otherwise the breaker is called
		// for the bound handle, and threads with no bound handle are left alone.
		if (heavyOperatorExecutionEnabled) {
			return;
		}

		State state = CURRENT.get();
		if (state == null) {
			return;
		}

		state.handle.getBreaker().interruptForCriticalHeavyOperator(state.handle, operator);
	}

	static void setHeavyOperatorExecutionEnabled(boolean heavyOperatorExecutionEnabled) {
		QueryExecutionContext.heavyOperatorExecutionEnabled = heavyOperatorExecutionEnabled;
	}

	static void setIgnoreCheckpointStride(boolean ignoreCheckpointStride) {
		QueryExecutionContext.ignoreCheckpointStride = ignoreCheckpointStride;
	}

	private static boolean shouldCheckpoint() {
		if (ignoreCheckpointStride) {
			return true;
		}
		// The mask is 1023, so only calls where the counter hits a multiple of 1024 checkpoint:
		// calls 1 to 1023 return false and call 1024 returns true. On int wraparound the counter
		// reaches Integer.MIN_VALUE, itself a multiple of 1024, so the cadence continues.
		return (++checkpointCalls & CHECKPOINT_MASK) == 0;
	}

	public interface Activation extends AutoCloseable {
		@Override
		void close();
	}

	private static final class State {

		private final QueryCircuitBreakerHandle handle;
		private final State previous;

		private State(QueryCircuitBreakerHandle handle, State previous) {
			this.handle = handle;
			this.previous = previous;
		}
	}
}
