/*
 * Checks the coordinator's lifecycle for explain requests keyed by ID. Cancelling a running
 * request interrupts its body, runs the close and remote-cancel actions and turns the result into
 * null. An ID can be registered only once at a time until cancel frees it, and an execute after a
 * cancel skips the body.
 */
package org.eclipse.rdf4j.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class AsyncExplainCoordinatorTest {

	private final AsyncExplainCoordinator coordinator = new AsyncExplainCoordinator();

	@Test
	void cancelStopsARunningExplainRequest() throws Exception {
		AtomicBoolean closed = new AtomicBoolean();
		AtomicBoolean remoteCancelled = new AtomicBoolean();
		AtomicReference<String> requestIdSeen = new AtomicReference<>();
		CountDownLatch running = new CountDownLatch(1);
		AsyncExplainCoordinator.Handle handle = coordinator.register("explain-1", () -> remoteCancelled.set(true));

		CompletableFuture<String> explained = CompletableFuture.supplyAsync(() -> coordinator.execute(handle,
				() -> closed.set(true),
				scoped -> QueryExplanationRequestContext.activate(scoped.getExplainRequestId())::close, () -> {
					requestIdSeen.set(QueryExplanationRequestContext.getExplainRequestId());
					running.countDown();
					try {
						Thread.sleep(60_000);
						return "plan";
					} catch (InterruptedException e) {
						// Even this value, returned after the interrupt, is discarded; the test
						// expects null.
						return "partial plan";
					}
				}));
		assertTrue(running.await(5, TimeUnit.SECONDS));

		assertTrue(coordinator.cancel("explain-1"));
		assertNull(explained.get(5, TimeUnit.SECONDS));
		assertEquals("explain-1", requestIdSeen.get());
		assertTrue(closed.get());
		assertTrue(remoteCancelled.get());
		// A second cancel of the same ID finds nothing active and returns false.
		assertFalse(coordinator.cancel("explain-1"));
		coordinator.complete(handle);
	}

	@Test
	void requestIdsStayUniqueAndStaleHandlesCannotCompleteNewerOnes() {
		AsyncExplainCoordinator.Handle stale = coordinator.register("explain-1");
		assertThrows(IllegalStateException.class, () -> coordinator.register("explain-1"));
		// Cancelling frees the ID, which is why the next register succeeds.
		coordinator.cancel("explain-1");
		AsyncExplainCoordinator.Handle newer = coordinator.register("explain-1");

		// Completing the stale handle leaves the newer registration active and cancellable.
		coordinator.complete(stale);
		assertTrue(newer.isActive());
		assertTrue(coordinator.cancel("explain-1"));
	}

	@Test
	void executeAfterAnEarlierCancelReturnsNullWithoutRunning() {
		AtomicBoolean ran = new AtomicBoolean();
		AsyncExplainCoordinator.Handle handle = coordinator.register("explain-1");
		coordinator.cancel("explain-1");

		// Only the close action and the body are passed here.
		assertNull(coordinator.execute(handle, () -> {
		}, () -> ran.getAndSet(true)));
		assertFalse(ran.get());
	}
}
