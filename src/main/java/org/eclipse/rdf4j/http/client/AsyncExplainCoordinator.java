/*
 * Tracks one handle per explain request id in a concurrent map and lets callers stop the running
 * work. A caller registers an id, runs the work through execute, which binds the current thread
 * and repository connection to the handle, and then calls complete. Calling cancel or shutdown
 * instead marks the handle inactive, interrupts its thread, closes its connection and runs the
 * optional remote cancel action. A handle goes inactive only once, so cancelling a finished or
 * already-cancelled handle does nothing further.
 */
package org.eclipse.rdf4j.http.client;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks active asynchronous explain requests and cancels them via interruption, repository connection close, and an
 * optional remote cancellation action.
 */
public final class AsyncExplainCoordinator {

	private static final Logger LOGGER = LoggerFactory.getLogger(AsyncExplainCoordinator.class);
	/**
	 * Scope that does nothing on close, used when execute is called without a scope factory.
	 */
	private static final ExplainScope NOOP_SCOPE = () -> {
	};

	private final ConcurrentMap<String, Handle> handles = new ConcurrentHashMap<>();

	public Handle register(String explainRequestId) {
		return register(explainRequestId, null);
	}

	public Handle register(String explainRequestId, Runnable remoteCancel) {
		Handle handle = new Handle(explainRequestId, remoteCancel);
		// putIfAbsent makes registration atomic: a second register for an id still in the map
		// throws instead of replacing the first handle, so an id can be reused only after cancel
		// or complete has removed it.
		Handle previous = handles.putIfAbsent(explainRequestId, handle);
		if (previous != null) {
			throw new IllegalStateException("Explain request already active: " + explainRequestId);
		}
		return handle;
	}

	public boolean cancel(String explainRequestId) {
		// Removing before cancelling means at most one caller gets true for a given registration;
		// an unknown or already-removed id returns false and changes nothing.
		Handle handle = handles.remove(explainRequestId);
		if (handle == null) {
			return false;
		}

		handle.cancel();
		return true;
	}

	public void complete(Handle handle) {
		// The two-argument remove drops the mapping only if it still points to this handle, so
		// completing an old handle leaves a newer registration under the same id untouched.
		handles.remove(handle.getExplainRequestId(), handle);
		handle.finish();
	}

	public void shutdown() {
		// The concurrent map tolerates cancel removing entries during this loop; each handle still
		// present is cancelled through the normal removal path.
		for (Handle handle : handles.values()) {
			cancel(handle.getExplainRequestId());
		}
	}

	public <T, X extends Exception> T execute(Handle handle, RepositoryConnection repositoryConnection,
			ExplainOperation<T, X> operation) throws X {
		return execute(handle, repositoryConnection, ignored -> NOOP_SCOPE, operation);
	}

	public <T, X extends Exception> T execute(Handle handle, RepositoryConnection repositoryConnection,
			ExplainScopeFactory scopeFactory, ExplainOperation<T, X> operation) throws X {
		Objects.requireNonNull(handle, "Handle was null");
		Objects.requireNonNull(repositoryConnection, "Repository connection was null");
		Objects.requireNonNull(scopeFactory, "Explain scope factory was null");
		Objects.requireNonNull(operation, "Explain operation was null");

		try (ExplainScope ignored = scopeFactory.open(handle)) {
			// Attaching before the isActive check matters: a cancellation that ran before this
			// line had no thread to interrupt or connection to close, so the check stops the
			// operation instead.
			handle.attach(Thread.currentThread(), repositoryConnection);
			if (!handle.isActive()) {
				return null;
			}

			T result = operation.execute();
			// A result produced after cancellation is replaced by null, so callers see null for
			// any cancelled run.
			return handle.isActive() ? result : null;
		}
	}

	@FunctionalInterface
	public interface ExplainOperation<T, X extends Exception> {
		T execute() throws X;
	}

	@FunctionalInterface
	public interface ExplainScopeFactory {
		ExplainScope open(Handle handle);
	}

	@FunctionalInterface
	public interface ExplainScope extends AutoCloseable {
		@Override
		void close();
	}

	public static final class Handle {

		private final String explainRequestId;
		private final Runnable remoteCancel;
		private final AtomicBoolean active = new AtomicBoolean(true);
		private volatile Thread workerThread;
		private volatile RepositoryConnection repositoryConnection;

		private Handle(String explainRequestId, Runnable remoteCancel) {
			this.explainRequestId = Objects.requireNonNull(explainRequestId, "Explain request id was null");
			this.remoteCancel = remoteCancel;
		}

		public String getExplainRequestId() {
			return explainRequestId;
		}

		public boolean isActive() {
			return active.get();
		}

		private void attach(Thread workerThread, RepositoryConnection repositoryConnection) {
			this.workerThread = workerThread;
			this.repositoryConnection = repositoryConnection;
		}

		private void cancel() {
			// getAndSet lets only the first cancel interrupt, close and forward; finish also
			// clears the flag, so a completed handle is never cancelled afterwards.
			if (!active.getAndSet(false)) {
				return;
			}

			Thread activeWorker = workerThread;
			if (activeWorker != null) {
				activeWorker.interrupt();
			}

			closeConnection();
			runRemoteCancel();
		}

		private void finish() {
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
				LOGGER.debug("Error while closing explain repository connection", e);
			}
		}

		private void runRemoteCancel() {
			if (remoteCancel == null) {
				return;
			}

			try {
				remoteCancel.run();
			} catch (Exception e) {
				LOGGER.debug("Error while forwarding explain cancellation", e);
			}
		}
	}
}
