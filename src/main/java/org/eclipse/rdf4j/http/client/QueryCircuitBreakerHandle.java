/*
 * Per-query record that a circuit breaker keeps for one execution: its identity fields, the worker
 * thread and connection to stop, the latest heavy-operator checkpoint, and at most one
 * cancellation with its pressure state and reason. The breaker creates the handle, the execution
 * context attaches the running thread, and markHeavy records checkpoints. requestCancel stops the
 * query by interrupting its worker, closing its connection and forwarding to the remote cancel
 * action. finish marks the query done so that later cancel requests are refused.
 */
package org.eclipse.rdf4j.http.client;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QueryCircuitBreakerHandle {

	public enum Source {
		SERVER,
		TX,
		WORKBENCH
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryCircuitBreakerHandle.class);

	private final QueryCircuitBreaker breaker;
	private final String executionId;
	private final Source source;
	private final String repositoryId;
	private final String queryHash;
	private final long startTimeMillis;
	private final Runnable remoteCancel;
	private final AtomicBoolean active = new AtomicBoolean(true);
	private final AtomicReference<Cancellation> cancellation = new AtomicReference<>();
	/**
	 * Starts at -1 so hasHeavyCheckpoint is false until markHeavy stores a positive time.
	 */
	private final AtomicLong lastHeavyCheckpointMillis = new AtomicLong(-1L);

	private volatile Thread workerThread;
	private volatile RepositoryConnection repositoryConnection;
	/**
	 * Volatile so readers on other threads see the operator most recently written by markHeavy.
	 */
	private volatile String lastHeavyOperator;

	QueryCircuitBreakerHandle(QueryCircuitBreaker breaker, String executionId, Source source, String repositoryId,
			String queryHash, long startTimeMillis, Runnable remoteCancel) {
		this.breaker = Objects.requireNonNull(breaker, "Breaker was null");
		this.executionId = Objects.requireNonNull(executionId, "Execution id was null");
		this.source = Objects.requireNonNull(source, "Source was null");
		this.repositoryId = Objects.requireNonNull(repositoryId, "Repository id was null");
		this.queryHash = Objects.requireNonNull(queryHash, "Query hash was null");
		this.startTimeMillis = startTimeMillis;
		this.remoteCancel = remoteCancel;
	}

	/**
	 * The breaker that registered this handle, which its execution context reports checkpoints to.
	 */
	QueryCircuitBreaker getBreaker() {
		return breaker;
	}

	public String getExecutionId() {
		return executionId;
	}

	public Source getSource() {
		return source;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public String getQueryHash() {
		return queryHash;
	}

	public long getStartTimeMillis() {
		return startTimeMillis;
	}

	public boolean isActive() {
		return active.get();
	}

	public boolean isCancelRequested() {
		return cancellation.get() != null;
	}

	public long getLastHeavyCheckpointMillis() {
		return lastHeavyCheckpointMillis.get();
	}

	public String getLastHeavyOperator() {
		return lastHeavyOperator;
	}

	public QueryPressureState getCancellationState() {
		Cancellation current = cancellation.get();
		// A handle with no cancellation reports NORMAL rather than null.
		return current != null ? current.state : QueryPressureState.NORMAL;
	}

	public String getCancellationReason() {
		Cancellation current = cancellation.get();
		return current != null ? current.reason : null;
	}

	public boolean hasHeavyCheckpoint() {
		// A checkpoint stored with time 0 or less also counts as none.
		return lastHeavyCheckpointMillis.get() > 0L;
	}

	public void attachCurrentThread(RepositoryConnection repositoryConnection) {
		attach(Thread.currentThread(), repositoryConnection);
	}

	void attach(Thread workerThread, RepositoryConnection repositoryConnection) {
		// Null arguments leave the current value in place, so activate's attachCurrentThread(null)
		// binds the thread without dropping a connection attached earlier.
		if (workerThread != null) {
			this.workerThread = workerThread;
		}
		if (repositoryConnection != null) {
			this.repositoryConnection = repositoryConnection;
		}
	}

	void markHeavy(String operator, long checkpointTimeMillis) {
		lastHeavyOperator = operator;
		lastHeavyCheckpointMillis.set(checkpointTimeMillis);
	}

	boolean requestCancel(QueryPressureState state, String reason) {
		// The compare-and-set lets only the first request win. A second request returns false and
		// keeps the first state and reason, and requests after finish return false without
		// recording anything.
		if (!active.get() || !cancellation.compareAndSet(null, new Cancellation(state, reason))) {
			return false;
		}

		Thread activeWorker = workerThread;
		// The worker is not interrupted when the cancel is requested from its own thread; closing
		// the connection and the remote cancel still happen.
		if (activeWorker != null && activeWorker != Thread.currentThread()) {
			activeWorker.interrupt();
		}

		closeConnection();
		runRemoteCancel();
		return true;
	}

	void finish() {
		// Only clears the active flag; a cancellation already recorded stays visible through
		// isCancelRequested and the getters.
		active.set(false);
	}

	private void closeConnection() {
		RepositoryConnection connection = repositoryConnection;
		if (connection == null) {
			return;
		}

		try {
			connection.close();
		} catch (Exception e) {
			// Close failures are logged at debug and dropped so the remote cancel still runs.
			LOGGER.debug("Error while closing breaker-tracked repository connection", e);
		}
	}

	private void runRemoteCancel() {
		if (remoteCancel == null) {
			return;
		}

		try {
			remoteCancel.run();
		} catch (Exception e) {
			LOGGER.debug("Error while forwarding breaker-triggered cancellation", e);
		}
	}

	/**
	 * Immutable pair stored once in the atomic reference, so state and reason are always read
	 * together from the same request.
	 */
	private static final class Cancellation {

		private final QueryPressureState state;
		private final String reason;

		private Cancellation(QueryPressureState state, String reason) {
			this.state = state;
			this.reason = reason;
		}
	}
}
