/*
 * Drives a breaker whose clock, free memory, sleeps and GC requests are all injected, so each test
 * moves pressure by setting numbers. Thresholds come from system properties read through a
 * configuration supplier. They are set before each test and cleared after, so clearing the enabled
 * flag mid-test changes the next decision. The tests cover admission, state rules for GC time and
 * recovery, checkpoint stride and throttling, cancellation of heavy queries, GC request pacing and
 * the status snapshot.
 */
package org.eclipse.rdf4j.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.http.client.QueryCircuitBreaker.CircuitBreakerException;
import org.eclipse.rdf4j.http.client.QueryCircuitBreakerHandle.Source;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QueryCircuitBreakerTest {

	/**
	 * The free-memory thresholds are in MB, and the expectations below read 250 free as WARN, 150
	 * as HIGH and 50 as CRITICAL.
	 */
	private static final Map<String, String> PROPERTIES = Map.of(QueryCircuitBreaker.ENABLED_PROPERTY, "true",
			QueryCircuitBreaker.WARN_FREE_MB_PROPERTY, "300", QueryCircuitBreaker.HIGH_FREE_MB_PROPERTY, "200",
			QueryCircuitBreaker.CRITICAL_FREE_MB_PROPERTY, "100");

	private final AtomicLong clock = new AtomicLong(1000L);
	private final AtomicLong freeMb = new AtomicLong(1000L);
	private final List<Long> sleeps = new ArrayList<>();
	private final AtomicInteger gcRuns = new AtomicInteger();
	private final QueryPressureMonitor monitor = new QueryPressureMonitor(freeMb::get, clock::get, false);
	/**
	 * Sleeps are recorded instead of taken, so admission and checkpoint delays can be asserted
	 * without waiting.
	 */
	private final QueryCircuitBreaker breaker = new QueryCircuitBreaker(monitor,
			QueryCircuitBreaker.Configuration::fromSystemProperties, clock::get, sleeps::add, gcRuns::incrementAndGet,
			1000L, 250L, false);

	@BeforeAll
	static void stopSingletonMonitor() throws InterruptedException {
		// The singleton's monitor sets the execution context's static flags from its own state; only
		// the breaker under test may set them here.
		QueryCircuitBreaker.getInstance();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("rdf4j-query-breaker-gc-monitor")) {
				thread.interrupt();
				thread.join();
			}
		}
	}

	@BeforeEach
	void enable() {
		PROPERTIES.forEach(System::setProperty);
	}

	@AfterEach
	void disable() {
		PROPERTIES.keySet().forEach(System::clearProperty);
	}

	/**
	 * Reads the state through snapshotStatus, which also applies any due transition, as the
	 * recovery test relies on.
	 */
	private QueryPressureState state() {
		return QueryPressureState.valueOf(breaker.snapshotStatus().getState());
	}

	@Test
	void queryRunsThroughAdmissionCheckpointAndCompletion() {
		// The repository ID is trimmed, and the first server query on a fresh breaker gets
		// execution ID server-1.
		QueryCircuitBreakerHandle handle = breaker.register(Source.SERVER, " repo ", "SELECT * {}");
		String result = breaker.execute(handle, () -> {
		}, () -> {
			QueryExecutionContext.checkpoint("scan");
			return QueryExecutionContext.getHandle().getExecutionId() + "@" + handle.getRepositoryId();
		});

		assertEquals("server-1@repo", result);
		assertNull(QueryExecutionContext.getHandle());
		assertEquals(1, breaker.snapshotStatus().getActiveQueryCount());
		breaker.complete(handle);
		assertEquals(0, breaker.snapshotStatus().getActiveQueryCount());
	}

	@Test
	void admissionWaitsAtWarnAndRefusesAtHighAndCriticalOnlyWhenEnabled() {
		QueryCircuitBreakerHandle handle = breaker.register(Source.TX, "repo", "q");
		freeMb.set(250);
		// 250 MB is WARN, so admission records one 50 ms sleep and then lets the query in.
		breaker.beforeExecution(handle);
		assertEquals(List.of(50L), sleeps);

		for (long free : new long[] { 150, 50 }) {
			freeMb.set(free);
			CircuitBreakerException refused = assertThrows(CircuitBreakerException.class,
					() -> breaker.beforeExecution(handle));
			assertTrue(refused.isRejected());
			// Refusals at both HIGH and CRITICAL carry a three-second retry hint under this
			// configuration.
			assertEquals(3, refused.getRetryAfterSeconds());
		}
		assertEquals(QueryPressureState.CRITICAL, state());
		assertEquals(2, breaker.snapshotStatus().getRejectCount());

		// With the flag cleared, the same 50 MB admits the query and the state reads NORMAL.
		System.clearProperty(QueryCircuitBreaker.ENABLED_PROPERTY);
		breaker.beforeExecution(handle);
		assertEquals(QueryPressureState.NORMAL, state());
	}

	@Test
	void checkpointAtCriticalCancelsTheRunningQuery() {
		AtomicBoolean closed = new AtomicBoolean();
		AtomicBoolean remoteCancelled = new AtomicBoolean();
		QueryCircuitBreakerHandle handle = breaker.register(Source.SERVER, "repo", "q",
				() -> remoteCancelled.set(true));

		CircuitBreakerException cancelled = assertThrows(CircuitBreakerException.class,
				() -> breaker.execute(handle, () -> closed.set(true), () -> {
					QueryExecutionContext.markHeavy("join");
					freeMb.set(50);
					// The monitor notices the pressure, which turns the checkpoint stride off.
					breaker.runGcMonitorCycle();
					// This checkpoint throws the cancellation, so the body never returns.
					QueryExecutionContext.checkpoint("join");
					return "finished";
				}));

		assertTrue(cancelled.isCancelled());
		assertEquals(QueryPressureState.CRITICAL, cancelled.getState());
		assertTrue(closed.get());
		assertTrue(remoteCancelled.get());
		assertEquals(1, breaker.snapshotStatus().getCancelCount());
		breaker.complete(handle);
	}

	@Test
	void statusListsActiveQueriesOldestFirst() {
		// The newer query registers first, at the later time; the snapshot orders by registration
		// time, not call order.
		clock.set(2000);
		QueryCircuitBreakerHandle newer = breaker.register(Source.WORKBENCH, "repo", "q");
		clock.set(1500);
		QueryCircuitBreakerHandle older = breaker.register(Source.SERVER, null, "q");
		monitor.recordGcPause(120);
		freeMb.set(250);

		QueryCircuitBreaker.StatusSnapshot status = breaker.snapshotStatus();
		assertEquals("WARN", status.getState());
		assertEquals(250, status.getFreeMemoryMb());
		assertEquals(120, status.getRollingGcMs());
		// The snapshot itself caused the move to WARN, so its reason reads status.
		assertEquals("status", status.getLastTransitionReason());
		assertEquals(List.of(older.getExecutionId(), newer.getExecutionId()),
				status.getActiveQueries().stream().map(QueryCircuitBreaker.ActiveQueryStatus::getExecutionId).toList());
		assertEquals("unknown-repository", status.getActiveQueries().get(0).getRepositoryId());
	}

	@Test
	void gcTimeRaisesTheStateOnlyOneLevelAboveFreeMemory() {
		// With 900 ms of GC in the window, the state sits one level above what free memory gives:
		// memory that reads NORMAL becomes WARN, and exactly 300 and 200 MB read HIGH and
		// CRITICAL.
		monitor.recordGcPause(900);
		assertEquals(QueryPressureState.WARN, state());
		freeMb.set(300);
		assertEquals(QueryPressureState.HIGH, state());
		freeMb.set(200);
		assertEquals(QueryPressureState.CRITICAL, state());
	}

	@Test
	void stateFallsOnlyAfterTheRecoveryCooldownUnlessDisabled() {
		freeMb.set(150);
		assertEquals(QueryPressureState.HIGH, state());
		freeMb.set(1000);
		// Memory recovered at 1999, only 999 ms after the rise at 1000, so HIGH holds; at 2000 the
		// state falls straight to NORMAL.
		clock.set(1999);
		assertEquals(QueryPressureState.HIGH, state());
		clock.set(2000);
		assertEquals(QueryPressureState.NORMAL, state());

		freeMb.set(150);
		clock.set(3000);
		assertEquals(QueryPressureState.HIGH, state());
		// Disabling the breaker drops the state to NORMAL at once, with no cooldown.
		System.clearProperty(QueryCircuitBreaker.ENABLED_PROPERTY);
		assertEquals(QueryPressureState.NORMAL, state());
	}

	@Test
	void checkpointStrideAndHeavyOperatorGateFollowTheState() {
		QueryCircuitBreakerHandle handle = breaker.register(Source.SERVER, "repo", "q");
		breaker.execute(handle, () -> {
		}, () -> {
			int calls = 0;
			// The loop stops at the first recorded checkpoint, within 1024 calls, so the stride
			// counts from there.
			while (!"a".equals(handle.getLastHeavyOperator())) {
				QueryExecutionContext.checkpoint("a");
				assertTrue(++calls <= 1024);
			}
			for (int i = 1; i < 1024; i++) {
				QueryExecutionContext.checkpoint("b");
			}
			assertEquals("a", handle.getLastHeavyOperator());
			// The 1024th call since the last record is the next one recorded, so the stride at
			// NORMAL is 1024.
			QueryExecutionContext.checkpoint("b");
			assertEquals("b", handle.getLastHeavyOperator());

			freeMb.set(150);
			breaker.runGcMonitorCycle();
			QueryExecutionContext.checkpoint("c");
			assertEquals("c", handle.getLastHeavyOperator());
			// HIGH still allows heavy operators; only at CRITICAL does this gate throw a
			// cancellation.
			QueryExecutionContext.throwIfHeavyOperatorExecutionDisabled("sort");
			assertFalse(handle.isCancelRequested());

			freeMb.set(50);
			breaker.runGcMonitorCycle();
			assertTrue(assertThrows(CircuitBreakerException.class,
					() -> QueryExecutionContext.throwIfHeavyOperatorExecutionDisabled("sort")).isCancelled());
			return null;
		});
		breaker.complete(handle);
	}

	@Test
	void throttledCheckpointsOfConcurrentQueriesSleepOncePer256() throws InterruptedException {
		AtomicInteger checkpointSleeps = new AtomicInteger();
		QueryCircuitBreaker shared = new QueryCircuitBreaker(monitor,
				QueryCircuitBreaker.Configuration::fromSystemProperties, clock::get,
				delayMs -> checkpointSleeps.incrementAndGet(), gcRuns::incrementAndGet, 1000L, 250L, false);
		freeMb.set(150);
		List<Thread> queries = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			QueryCircuitBreakerHandle handle = shared.register(Source.SERVER, "repo", "q" + i);
			queries.add(Thread.ofPlatform().start(() -> {
				// Each query makes 4096 × 256 calls at HIGH. The expected 4 × 4096 sleeps mean one
				// sleep per 256 checkpoints of each query, even with four threads running at once.
				for (int call = 0; call < 4096 * 256; call++) {
					shared.checkpoint(handle, "join");
				}
			}));
		}
		for (Thread query : queries) {
			query.join();
		}
		assertEquals(4 * 4096, checkpointSleeps.get());
	}

	@Test
	void checkpointGcBacksOffAndResetsAfterQuiet() {
		QueryCircuitBreakerHandle handle = breaker.register(Source.SERVER, "repo", "q");
		freeMb.set(150);
		// Pairs of time and GC requests so far, at HIGH. The second request waits 1000 ms and the
		// third 2000 ms. After a long quiet stretch the gap is back to 1000 ms, as 34001 then
		// 35001 show.
		long[][] expectedRunsAt = { { 1000, 1 }, { 1999, 1 }, { 2000, 2 }, { 3999, 2 }, { 4000, 3 },
				{ 34001, 4 }, { 35001, 5 } };
		for (long[] step : expectedRunsAt) {
			clock.set(step[0]);
			breaker.checkpoint(handle, "join");
			assertEquals(step[1], gcRuns.get(), "GC runs at " + step[0]);
		}
	}

	private void refuseNewQuery() {
		assertThrows(CircuitBreakerException.class,
				() -> breaker.beforeExecution(breaker.register(Source.SERVER, "repo", "new")));
	}

	@Test
	void criticalPressureCancelsTheLatestHeavyQueryOncePerCooldown() throws InterruptedException {
		CountDownLatch interrupted = new CountDownLatch(1);
		Thread worker = new Thread(() -> {
			try {
				Thread.sleep(60_000);
			} catch (InterruptedException e) {
				interrupted.countDown();
			}
		});
		worker.start();
		AtomicBoolean closed = new AtomicBoolean();
		QueryCircuitBreakerHandle earlier = breaker.register(Source.SERVER, "repo", "q1");
		QueryCircuitBreakerHandle latest = breaker.register(Source.SERVER, "repo", "q2");
		QueryCircuitBreakerHandle light = breaker.register(Source.SERVER, "repo", "q3");
		// earlier turns heavy at 1000 and latest at 1200; light is never marked heavy.
		breaker.markHeavy(earlier, "join");
		clock.set(1200);
		breaker.markHeavy(latest, "join");
		// Attaching the worker thread and a close action lets cancellation interrupt that thread
		// and close the query.
		latest.attach(worker, () -> closed.set(true));
		freeMb.set(50);

		clock.set(1300);
		// The first refusal at CRITICAL cancels only the query most recently marked heavy.
		refuseNewQuery();
		assertTrue(interrupted.await(5, TimeUnit.SECONDS));
		assertTrue(closed.get());
		assertFalse(earlier.isCancelRequested());
		// 2299 is 999 ms after that cancel, so there is no second cancel yet; at 2300 the earlier
		// heavy query is cancelled.
		clock.set(2299);
		refuseNewQuery();
		assertFalse(earlier.isCancelRequested());
		clock.set(2300);
		refuseNewQuery();
		assertTrue(earlier.isCancelRequested());
		assertFalse(light.isCancelRequested());
		assertEquals(2, breaker.snapshotStatus().getCancelCount());
		worker.join();
	}

	@Test
	void monitorRequestsGcEveryFiveSecondsAtHighAndEverySecondAtCritical() {
		// Each step: free MB, time, GC runs so far.
		long[][] steps = { { 1000, 1000, 0 }, { 150, 1000, 1 }, { 150, 5999, 1 }, { 150, 6000, 2 }, { 50, 6001, 3 },
				{ 50, 7000, 3 }, { 50, 7001, 4 } };
		for (long[] step : steps) {
			freeMb.set(step[0]);
			clock.set(step[1]);
			breaker.runGcMonitorCycle();
			assertEquals(step[2], gcRuns.get(), "GC runs at " + step[1]);
		}
	}
}
