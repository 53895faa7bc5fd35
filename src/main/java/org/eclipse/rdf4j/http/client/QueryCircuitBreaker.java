/*
 * Guards query execution against memory pressure by turning heap samples into one global pressure
 * state and acting on it. Queries register a handle, pass admission in beforeExecution (delayed in
 * WARN, rejected when the state rejects new queries), then call checkpoint from heavy operators,
 * where they may be slowed or cancelled. Each entry point reads a fresh Configuration and snapshot
 * and funnels them through refreshState, which owns the shared currentState and lastTransition. A
 * daemon monitor thread re-samples on a fixed poll and requests GC while free memory stays low,
 * and snapshotStatus reports counters and active handles without changing admission. Handles leave
 * the active map only through complete.
 */
package org.eclipse.rdf4j.http.client;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks query executions, enforces the global memory circuit breaker state, and exposes lightweight metrics for
 * status endpoints.
 */
public final class QueryCircuitBreaker {

	public static final String ENABLED_PROPERTY = "rdf4j.query.breaker.enabled";
	public static final String WARN_GC_MS_PROPERTY = "rdf4j.query.breaker.warn.gc.ms";
	public static final String HIGH_GC_MS_PROPERTY = "rdf4j.query.breaker.high.gc.ms";
	public static final String CRITICAL_GC_MS_PROPERTY = "rdf4j.query.breaker.critical.gc.ms";
	public static final String WARN_FREE_MB_PROPERTY = "rdf4j.query.breaker.warn.free.mb";
	public static final String HIGH_FREE_MB_PROPERTY = "rdf4j.query.breaker.high.free.mb";
	public static final String CRITICAL_FREE_MB_PROPERTY = "rdf4j.query.breaker.critical.free.mb";
	public static final String WARN_ADMISSION_DELAY_MS_PROPERTY = "rdf4j.query.breaker.warn.admission.delay.ms";
	public static final String CHECKPOINT_DELAY_MS_PROPERTY = "rdf4j.query.breaker.checkpoint.delay.ms";
	public static final String CANCEL_COOLDOWN_MS_PROPERTY = "rdf4j.query.breaker.cancel.cooldown.ms";
	public static final String RETRY_AFTER_SECONDS_PROPERTY = "rdf4j.query.breaker.retry.after.seconds";

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryCircuitBreaker.class);

	/**
	 * Minimum time after the last transition before the state may drop to a lower ordinal; upward
	 * moves are never held back.
	 */
	private static final long DEFAULT_RECOVERY_COOLDOWN_MS = 1000L;
	private static final long DEFAULT_GC_MONITOR_POLL_MS = 250L;
	/**
	 * Checkpoint GC spacing grows by this base per step: 1s, then 2s, 3s, up to
	 * CHECKPOINT_GC_MAX_INTERVAL_STEPS × 1s = 10s, and resets after 30s without a checkpoint GC.
	 */
	private static final long CHECKPOINT_GC_BASE_INTERVAL_MS = 1000L;
	private static final int CHECKPOINT_GC_MAX_INTERVAL_STEPS = 10;
	private static final long CHECKPOINT_GC_RESET_AFTER_MS = 30_000L;
	private static final long HIGH_MEMORY_GC_INTERVAL_MS = 5000L;
	private static final long CRITICAL_MEMORY_GC_INTERVAL_MS = 1000L;
	private static final long THROTTLE_WARNING_INTERVAL_MS = 60_000L;
	private static final String GC_MONITOR_THREAD_NAME = "rdf4j-query-breaker-gc-monitor";
	/**
	 * Shared breaker built at class load with live system properties and the wall clock; building
	 * it also starts the GC monitor thread.
	 */
	private static final QueryCircuitBreaker INSTANCE = new QueryCircuitBreaker(new QueryPressureMonitor(),
			Configuration::fromSystemProperties, System::currentTimeMillis, Thread::sleep, System::gc,
			DEFAULT_RECOVERY_COOLDOWN_MS, DEFAULT_GC_MONITOR_POLL_MS, true);

	private final QueryPressureMonitor pressureMonitor;
	private final Supplier<Configuration> configurationSupplier;
	private final LongSupplier clock;
	private final Sleeper sleeper;
	private final GcInvoker gcInvoker;
	private final long recoveryCooldownMs;
	private final long gcMonitorPollMs;
	/**
	 * Registered handles keyed by execution id; the cancel logic scans this map for a victim and
	 * the status endpoint lists it.
	 */
	private final ConcurrentMap<String, QueryCircuitBreakerHandle> activeHandles = new ConcurrentHashMap<>();
	private final AtomicLong handleSequence = new AtomicLong();
	private final AtomicLong rejectCount = new AtomicLong();
	private final AtomicLong cancelCount = new AtomicLong();
	/**
	 * Time of the last throttling warning, or Long.MIN_VALUE meaning the next warning logs at
	 * once; refreshState resets it when throttling stops.
	 */
	private final AtomicLong lastEntryThrottleWarningAt = new AtomicLong(Long.MIN_VALUE);
	private final AtomicLong lastRunningThrottleWarningAt = new AtomicLong(Long.MIN_VALUE);

	/**
	 * Shared pressure state; written only in refreshState, read by every thread.
	 */
	private volatile QueryPressureState currentState = QueryPressureState.NORMAL;
	private volatile Transition lastTransition = Transition.initial();
	/**
	 * Time of the last successful cancel, compared with the configured cancel cooldown;
	 * Long.MIN_VALUE means no cancel yet.
	 */
	private volatile long lastCancelAt = Long.MIN_VALUE;
	private volatile QueryPressureState lastMonitorMemoryState = QueryPressureState.NORMAL;
	private volatile long lastMonitorGcAt = Long.MIN_VALUE;
	/**
	 * Guarded by the monitor of this breaker through the synchronized shouldRunCheckpointGc, so it
	 * is not volatile.
	 */
	private long lastCheckpointGcAt = Long.MIN_VALUE;
	private int checkpointGcIntervalStep;

	public static QueryCircuitBreaker getInstance() {
		return INSTANCE;
	}

	/**
	 * Uses live system properties and the wall clock, and starts a GC monitor thread, so each
	 * instance built this way adds one daemon thread.
	 */
	public QueryCircuitBreaker(QueryPressureMonitor pressureMonitor) {
		this(pressureMonitor, Configuration::fromSystemProperties, System::currentTimeMillis, Thread::sleep,
				System::gc, DEFAULT_RECOVERY_COOLDOWN_MS, DEFAULT_GC_MONITOR_POLL_MS, true);
	}

	/**
	 * Same wiring as the full constructor but without a monitor thread, so runGcMonitorCycle runs
	 * only when called directly.
	 */
	QueryCircuitBreaker(QueryPressureMonitor pressureMonitor, Supplier<Configuration> configurationSupplier,
			LongSupplier clock, Sleeper sleeper, long recoveryCooldownMs) {
		this(pressureMonitor, configurationSupplier, clock, sleeper, System::gc, recoveryCooldownMs,
				DEFAULT_GC_MONITOR_POLL_MS, false);
	}

	QueryCircuitBreaker(QueryPressureMonitor pressureMonitor, Supplier<Configuration> configurationSupplier,
			LongSupplier clock, Sleeper sleeper, GcInvoker gcInvoker, long recoveryCooldownMs, long gcMonitorPollMs,
			boolean startGcMonitorThread) {
		this.pressureMonitor = Objects.requireNonNull(pressureMonitor, "Pressure monitor was null");
		this.configurationSupplier = Objects.requireNonNull(configurationSupplier, "Configuration supplier was null");
		this.clock = Objects.requireNonNull(clock, "Clock was null");
		this.sleeper = Objects.requireNonNull(sleeper, "Sleeper was null");
		this.gcInvoker = Objects.requireNonNull(gcInvoker, "GC invoker was null");
		this.recoveryCooldownMs = recoveryCooldownMs;
		this.gcMonitorPollMs = gcMonitorPollMs;
		if (startGcMonitorThread) {
			startGcMonitorThread();
		}
	}

	public QueryCircuitBreakerHandle register(QueryCircuitBreakerHandle.Source source, String repositoryId,
			String queryText) {
		return register(source, repositoryId, queryText, null);
	}

	/**
	 * Ids are the lower-cased source name, a dash and a counter shared by all sources, so they are
	 * unique within this breaker; the query text is stored only as a hash. The handle stays in
	 * activeHandles until complete is called with it.
	 */
	public QueryCircuitBreakerHandle register(QueryCircuitBreakerHandle.Source source, String repositoryId,
			String queryText, Runnable remoteCancel) {
		String executionId = source.name().toLowerCase(Locale.ROOT) + "-" + handleSequence.incrementAndGet();
		QueryCircuitBreakerHandle handle = new QueryCircuitBreakerHandle(this, executionId, source,
				normalizeRepositoryId(repositoryId), hashQuery(queryText), clock.getAsLong(), remoteCancel);
		activeHandles.put(handle.getExecutionId(), handle);
		return handle;
	}

	public <T, X extends Exception> T execute(QueryCircuitBreakerHandle handle,
			RepositoryConnection repositoryConnection, QueryOperation<T, X> operation)
			throws X, QueryInterruptedException {
		Objects.requireNonNull(handle, "Handle was null");
		Objects.requireNonNull(operation, "Operation was null");
		// The thread and connection are attached before admission so the handle is bound even when
		// beforeExecution throws; a rejected handle stays registered until the caller calls
		// complete.
		handle.attachCurrentThread(repositoryConnection);
		beforeExecution(handle);
		// The activation is closed when the operation returns or throws, so the execution context
		// is bound to this handle only while the operation runs.
		try (QueryExecutionContext.Activation ignored = QueryExecutionContext.activate(handle)) {
			return operation.execute();
		}
	}

	public void beforeExecution(QueryCircuitBreakerHandle handle) throws QueryInterruptedException {
		// State is refreshed before the enabled check so that disabling the breaker pulls
		// currentState back to NORMAL on the next call.
		Configuration configuration = configurationSupplier.get();
		QueryPressureMonitor.Snapshot snapshot = pressureMonitor.sample();
		QueryPressureState state = refreshState("admission", configuration, snapshot);
		if (!configuration.isEnabled()) {
			return;
		}
		warnAboutNewQueryThrottlingIfNeeded(state, configuration, snapshot);
		// The WARN delay comes before the reject check; a WARN query is slowed but still admitted.
		if (state == QueryPressureState.WARN && configuration.getWarnAdmissionDelayMs() > 0) {
			delay(configuration.getWarnAdmissionDelayMs(), state, configuration, false);
		}
		if (state.rejectsNewQueries()) {
			// A rejection may also request a GC (under backoff) and, in CRITICAL, cancel a running
			// heavy query to free memory before the caller retries.
			maybeRunCheckpointGc();
			rejectCount.incrementAndGet();
			if (state == QueryPressureState.CRITICAL) {
				cancelOneHeavyQueryIfNeeded(configuration, snapshot, "critical-admission");
			}
			throw CircuitBreakerException.rejected(state, configuration.getRetryAfterSeconds(),
					buildPressureMessage("Query rejected by global memory circuit breaker", snapshot, state));
		}
	}

	public void markHeavy(QueryCircuitBreakerHandle handle, String operator) {
		if (handle == null) {
			return;
		}
		handle.markHeavy(operator, clock.getAsLong());
	}

	/**
	 * Shared by every query on this breaker, so the checkpoint delay below applies to one
	 * checkpoint in 256 across all threads, not per query.
	 */
	final AtomicInteger throttleCount = new AtomicInteger();

	/**
	 * Marks the handle heavy even when the breaker is disabled, so it can be chosen as a cancel
	 * victim once the breaker is turned on. Order matters: a critical state may cancel a query,
	 * and the cancel flag is checked afterwards so that the calling query throws at once if it was
	 * the one picked. Because markHeavy just stamped this handle with the current time, it often
	 * has the newest heavy checkpoint and so is often the one cancelled.
	 */
	public void checkpoint(QueryCircuitBreakerHandle handle, String operator) throws QueryInterruptedException {
		if (handle == null) {
			return;
		}
		Configuration configuration = configurationSupplier.get();
		handle.markHeavy(operator, clock.getAsLong());
		if (!configuration.isEnabled()) {
			return;
		}
		QueryPressureMonitor.Snapshot snapshot = pressureMonitor.sample();
		QueryPressureState state = refreshState("checkpoint:" + operator, configuration, snapshot);
		warnAboutRunningQueryThrottlingIfNeeded(state, snapshot);
		if (shouldRequestCheckpointGc(state, configuration, snapshot)) {
			maybeRunCheckpointGc();
		}
		if (state == QueryPressureState.CRITICAL) {
			cancelOneHeavyQueryIfNeeded(configuration, snapshot, "critical-checkpoint:" + operator);
		}
		if (handle.isCancelRequested()) {
			throw CircuitBreakerException.cancelled(handle.getCancellationState(), configuration.getRetryAfterSeconds(),
					handle.getCancellationReason());
		}
		if (state.throttlesRunningQueries()) {
			// getAndIncrement makes only counts 0, 256, 512 and so on sleep, so with the default 1
			// ms delay a burst of 1024 checkpoints sleeps four times.
			if (configuration.getCheckpointDelayMs() > 0 && throttleCount.getAndIncrement() % 256 == 0) {
				delay(configuration.getCheckpointDelayMs(), state, configuration, true);
			}
		}
	}

	public void complete(QueryCircuitBreakerHandle handle) {
		if (handle == null) {
			return;
		}
		// Two-argument remove deletes the entry only if it still maps to this handle, so calling
		// complete twice is harmless.
		activeHandles.remove(handle.getExecutionId(), handle);
		handle.finish();
	}

	public StatusSnapshot snapshotStatus() {
		Configuration configuration = configurationSupplier.get();
		QueryPressureMonitor.Snapshot snapshot = pressureMonitor.sample();
		QueryPressureState state = refreshState("status", configuration, snapshot);
		// Active queries are listed oldest start first; each entry copies the handle's fields at
		// this moment.
		List<ActiveQueryStatus> activeQueries = activeHandles.values()
				.stream()
				.sorted(Comparator.comparingLong(QueryCircuitBreakerHandle::getStartTimeMillis))
				.map(handle -> new ActiveQueryStatus(handle.getExecutionId(), handle.getSource().name(),
						handle.getRepositoryId(), handle.getQueryHash(), handle.getStartTimeMillis(),
						handle.getLastHeavyCheckpointMillis(), handle.getLastHeavyOperator(),
						handle.isCancelRequested()))
				.collect(Collectors.toList());
		// Read once into a local so timestamp and reason come from the same Transition even if
		// another thread replaces it.
		Transition transition = lastTransition;
		return new StatusSnapshot(configuration.isEnabled(), state.name(), snapshot.getFreeMemoryMb(),
				snapshot.getRollingGcMs(), configuration, activeQueries, rejectCount.get(), cancelCount.get(),
				transition.getTimestampMillis(), transition.getReason());
	}

	/**
	 * Refreshes state with reason "activate", which, unlike checkpoint, monitor and status, may
	 * request a GC on a transition.
	 */
	void refreshHeavyOperatorExecutionState() {
		Configuration configuration = configurationSupplier.get();
		QueryPressureMonitor.Snapshot snapshot = pressureMonitor.sample();
		refreshState("activate", configuration, snapshot);
	}

	/**
	 * Returns null for any other throwable, including null.
	 */
	public static CircuitBreakerException asCircuitBreakerException(Throwable throwable) {
		if (throwable instanceof CircuitBreakerException) {
			return (CircuitBreakerException) throwable;
		}
		return null;
	}

	private void delay(long delayMs, QueryPressureState state, Configuration configuration, boolean checkpointDelay)
			throws QueryInterruptedException {
		try {
			sleeper.sleep(delayMs);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before turning the interruption into a breaker
			// cancellation, so callers further up still see it.
			Thread.currentThread().interrupt();
			throw CircuitBreakerException.cancelled(state, configuration.getRetryAfterSeconds(),
					checkpointDelay ? "Query interrupted during breaker checkpoint delay"
							: "Query interrupted during breaker admission delay",
					e);
		}
	}

	/**
	 * Computes the next state, applies the recovery cooldown, records a transition and updates the
	 * execution-context flags; the reason string decides whether a transition may request a GC.
	 * Example with the default 1000 ms cooldown: a move to HIGH at t=5000 followed by a NORMAL
	 * sample at t=5600 keeps HIGH; the same sample at t=6000 drops to NORMAL. The cooldown counts
	 * from the last transition in either direction.
	 */
	private QueryPressureState refreshState(String reason, Configuration configuration,
			QueryPressureMonitor.Snapshot snapshot) {
		QueryPressureState next = configuration.isEnabled() ? determineState(configuration, snapshot)
				: QueryPressureState.NORMAL;
		QueryPressureState previous = currentState;
		long now = clock.getAsLong();
		// The cooldown applies only while enabled, so disabling resets to NORMAL at once.
		if (configuration.isEnabled() && next.ordinal() < previous.ordinal()
				&& now - lastTransition.getTimestampMillis() < recoveryCooldownMs) {
			next = previous;
		}
		if (next != previous) {
			currentState = next;
			lastTransition = new Transition(now, reason, previous, next);
			LOGGER.info("Query circuit breaker transition previous={} current={} freeMb={} rollingGcMs={} reason={}",
					previous, next, snapshot.getFreeMemoryMb(), snapshot.getRollingGcMs(), reason);
			// Transitions seen by checkpoint, the monitor or the status call do not request a GC
			// here; checkpoint handles GC itself and the monitor has its own GC schedule.
			if (!isCheckpointReason(reason) && !isMonitorReason(reason) && !isStatusReason(reason)
					&& shouldRequestTransitionGc(currentState, configuration, snapshot)) {
				maybeRunCheckpointGc();
			}
		}
		// Clearing the last-warning time when throttling stops makes the next throttling episode
		// log at once rather than after up to 60 s.
		if (!throttlesNewQueriesAtEntry(currentState, configuration)) {
			lastEntryThrottleWarningAt.set(Long.MIN_VALUE);
		}
		if (!currentState.throttlesRunningQueries()) {
			lastRunningThrottleWarningAt.set(Long.MIN_VALUE);
		}
		// Flags are set on every refresh, not only on transitions, so the context follows
		// currentState even when another thread made the transition.
		QueryExecutionContext.setIgnoreCheckpointStride(currentState.throttlesRunningQueries());
		QueryExecutionContext.setHeavyOperatorExecutionEnabled(currentState != QueryPressureState.CRITICAL);
		return currentState;
	}

	private void warnAboutNewQueryThrottlingIfNeeded(QueryPressureState state, Configuration configuration,
			QueryPressureMonitor.Snapshot snapshot) {
		if (!throttlesNewQueriesAtEntry(state, configuration)) {
			return;
		}
		if (shouldLogThrottleWarning(lastEntryThrottleWarningAt)) {
			LOGGER.warn(
					"Query circuit breaker is throttling new queries at entry state={} action={} freeMb={} rollingGcMs={}",
					state, state.rejectsNewQueries() ? "reject" : "delay", snapshot.getFreeMemoryMb(),
					snapshot.getRollingGcMs());
		}
	}

	private void warnAboutRunningQueryThrottlingIfNeeded(QueryPressureState state,
			QueryPressureMonitor.Snapshot snapshot) {
		if (!state.throttlesRunningQueries()) {
			return;
		}
		if (shouldLogThrottleWarning(lastRunningThrottleWarningAt)) {
			LOGGER.warn("Query circuit breaker is throttling running queries state={} freeMb={} rollingGcMs={}", state,
					snapshot.getFreeMemoryMb(), snapshot.getRollingGcMs());
		}
	}

	/**
	 * Entry throttling means either delaying in WARN (only with a positive admission delay) or
	 * rejecting.
	 */
	private boolean throttlesNewQueriesAtEntry(QueryPressureState state, Configuration configuration) {
		return (state == QueryPressureState.WARN && configuration.getWarnAdmissionDelayMs() > 0)
				|| state.rejectsNewQueries();
	}

	private boolean isCheckpointReason(String reason) {
		return reason.startsWith("checkpoint:");
	}

	private boolean isMonitorReason(String reason) {
		return "monitor".equals(reason);
	}

	private boolean isStatusReason(String reason) {
		return "status".equals(reason);
	}

	/**
	 * A transition GC is requested in HIGH, or in WARN only when low free memory caused it; a WARN
	 * caused only by GC time does not request one.
	 */
	private boolean shouldRequestTransitionGc(QueryPressureState state, Configuration configuration,
			QueryPressureMonitor.Snapshot snapshot) {
		return state == QueryPressureState.HIGH
				|| (state == QueryPressureState.WARN
						&& determineFreeMemoryState(configuration, snapshot.getFreeMemoryMb()) == QueryPressureState.WARN);
	}

	/**
	 * Checkpoints also request a GC in CRITICAL, which transition GC leaves out.
	 */
	private boolean shouldRequestCheckpointGc(QueryPressureState state, Configuration configuration,
			QueryPressureMonitor.Snapshot snapshot) {
		return state == QueryPressureState.CRITICAL || shouldRequestTransitionGc(state, configuration, snapshot);
	}

	/**
	 * Shares one backoff with admission and transition GC requests, so all three together run at
	 * most one GC per interval.
	 */
	private void maybeRunCheckpointGc() {
		long now = clock.getAsLong();
		if (!shouldRunCheckpointGc(now)) {
			return;
		}
		gcInvoker.runGc();
	}

	/**
	 * Examples: first call at t=0 runs and sets step 1; t=500 is refused (needs 1000); t=1000
	 * runs, step 2; t=2500 refused (needs 2000); t=3000 runs, step 3. A gap above 30000 ms
	 * restarts at step 1.
	 */
	private synchronized boolean shouldRunCheckpointGc(long now) {
		if (lastCheckpointGcAt == Long.MIN_VALUE || now - lastCheckpointGcAt > CHECKPOINT_GC_RESET_AFTER_MS) {
			lastCheckpointGcAt = now;
			checkpointGcIntervalStep = 1;
			return true;
		}
		long requiredDelayMs = checkpointGcIntervalStep * CHECKPOINT_GC_BASE_INTERVAL_MS;
		if (now - lastCheckpointGcAt < requiredDelayMs) {
			return false;
		}
		lastCheckpointGcAt = now;
		checkpointGcIntervalStep = Math.min(checkpointGcIntervalStep + 1, CHECKPOINT_GC_MAX_INTERVAL_STEPS);
		return true;
	}

	/**
	 * Compare-and-set loop: when several threads pass the interval check at once, only the one
	 * whose CAS wins logs; losers re-read and then return false.
	 */
	private boolean shouldLogThrottleWarning(AtomicLong lastWarningAt) {
		long now = clock.getAsLong();
		while (true) {
			long previous = lastWarningAt.get();
			if (previous != Long.MIN_VALUE && now - previous < THROTTLE_WARNING_INTERVAL_MS) {
				return false;
			}
			if (lastWarningAt.compareAndSet(previous, now)) {
				return true;
			}
		}
	}

	/**
	 * GC time alone can raise the state only so far: with NORMAL free memory it is capped at WARN,
	 * with WARN free memory at HIGH. Example with defaults: rolling GC 900 ms (CRITICAL) and ample
	 * free memory gives WARN; the same GC time with free memory at or below the HIGH threshold
	 * gives CRITICAL.
	 */
	private QueryPressureState determineState(Configuration configuration, QueryPressureMonitor.Snapshot snapshot) {
		QueryPressureState gcState = determineGcState(configuration, snapshot.getRollingGcMs());
		QueryPressureState freeMemoryState = determineFreeMemoryState(configuration, snapshot.getFreeMemoryMb());
		return max(freeMemoryState, capGcState(gcState, freeMemoryState));
	}

	/**
	 * Runs on the monitor thread each poll. A GC is requested only while free memory is HIGH
	 * (every 5 s) or CRITICAL (every 1 s), and this schedule is separate from the checkpoint GC
	 * backoff.
	 */
	void runGcMonitorCycle() {
		Configuration configuration = configurationSupplier.get();
		QueryPressureMonitor.Snapshot snapshot = pressureMonitor.sample();
		refreshState("monitor", configuration, snapshot);
		QueryPressureState freeMemoryState = configuration.isEnabled()
				? determineFreeMemoryState(configuration, snapshot.getFreeMemoryMb())
				: QueryPressureState.NORMAL;
		// A change of free-memory state clears the last GC time, so entering HIGH or CRITICAL
		// requests a GC on that very cycle.
		if (freeMemoryState != lastMonitorMemoryState) {
			lastMonitorMemoryState = freeMemoryState;
			lastMonitorGcAt = Long.MIN_VALUE;
		}
		long intervalMs = gcMonitorIntervalMs(freeMemoryState);
		if (intervalMs < 0) {
			return;
		}
		long now = clock.getAsLong();
		if (lastMonitorGcAt != Long.MIN_VALUE
				&& now - lastMonitorGcAt < intervalMs) {
			return;
		}
		lastMonitorGcAt = now;
		LOGGER.info("Query circuit breaker requesting System.gc() monitorState={} freeMb={} rollingGcMs={}",
				freeMemoryState, snapshot.getFreeMemoryMb(), snapshot.getRollingGcMs());
		gcInvoker.runGc();
	}

	private void startGcMonitorThread() {
		Thread gcMonitorThread = new Thread(this::runGcMonitorLoop, GC_MONITOR_THREAD_NAME);
		gcMonitorThread.setDaemon(true);
		gcMonitorThread.start();
	}

	/**
	 * Runtime failures are logged and the loop continues; only an interrupt ends it.
	 */
	private void runGcMonitorLoop() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				runGcMonitorCycle();
				Thread.sleep(gcMonitorPollMs);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			} catch (RuntimeException e) {
				LOGGER.warn("Query circuit breaker GC monitor loop failed", e);
			}
		}
	}

	/**
	 * -1 means no monitor GC for NORMAL and WARN free memory.
	 */
	private long gcMonitorIntervalMs(QueryPressureState freeMemoryState) {
		if (freeMemoryState == QueryPressureState.CRITICAL) {
			return CRITICAL_MEMORY_GC_INTERVAL_MS;
		}
		if (freeMemoryState == QueryPressureState.HIGH) {
			return HIGH_MEMORY_GC_INTERVAL_MS;
		}
		return -1;
	}

	/**
	 * GC thresholds are inclusive lower bounds: with defaults, 600 ms is HIGH and 599 ms is WARN.
	 */
	private QueryPressureState determineGcState(Configuration configuration, int rollingGcMs) {
		if (rollingGcMs >= configuration.getCriticalGcMs()) {
			return QueryPressureState.CRITICAL;
		}
		if (rollingGcMs >= configuration.getHighGcMs()) {
			return QueryPressureState.HIGH;
		}
		if (rollingGcMs >= configuration.getWarnGcMs()) {
			return QueryPressureState.WARN;
		}
		return QueryPressureState.NORMAL;
	}

	/**
	 * Free memory thresholds are inclusive upper bounds: with the default CRITICAL threshold,
	 * exactly 96 MB free is CRITICAL.
	 */
	private QueryPressureState determineFreeMemoryState(Configuration configuration, int freeMemoryMb) {
		if (freeMemoryMb <= configuration.getCriticalFreeMb()) {
			return QueryPressureState.CRITICAL;
		}
		if (freeMemoryMb <= configuration.getHighFreeMb()) {
			return QueryPressureState.HIGH;
		}
		if (freeMemoryMb <= configuration.getWarnFreeMb()) {
			return QueryPressureState.WARN;
		}
		return QueryPressureState.NORMAL;
	}

	private QueryPressureState capGcState(QueryPressureState gcState, QueryPressureState freeMemoryState) {
		switch (freeMemoryState) {
		case NORMAL:
			return min(gcState, QueryPressureState.WARN);
		case WARN:
			return min(gcState, QueryPressureState.HIGH);
		case HIGH:
		case CRITICAL:
		default:
			return gcState;
		}
	}

	/**
	 * Compares by enum ordinal; on a tie the left argument is returned.
	 */
	private QueryPressureState min(QueryPressureState left, QueryPressureState right) {
		return left.ordinal() <= right.ordinal() ? left : right;
	}

	private QueryPressureState max(QueryPressureState left, QueryPressureState right) {
		return left.ordinal() >= right.ordinal() ? left : right;
	}

	/**
	 * Synchronized so threads hitting CRITICAL at the same moment cannot both cancel within one
	 * cooldown. Picks the active, not yet cancelled handle with the newest heavy checkpoint. The
	 * cooldown restarts only when requestCancel reports success, so a lost race lets the next
	 * caller try again.
	 */
	private synchronized void cancelOneHeavyQueryIfNeeded(Configuration configuration,
			QueryPressureMonitor.Snapshot snapshot, String reason) {
		long now = clock.getAsLong();
		if (lastCancelAt != Long.MIN_VALUE
				&& now - lastCancelAt < configuration.getCancelCooldownMs()) {
			return;
		}
		QueryCircuitBreakerHandle candidate = activeHandles.values()
				.stream()
				.filter(QueryCircuitBreakerHandle::isActive)
				.filter(QueryCircuitBreakerHandle::hasHeavyCheckpoint)
				.filter(handle -> !handle.isCancelRequested())
				.max(Comparator.comparingLong(QueryCircuitBreakerHandle::getLastHeavyCheckpointMillis))
				.orElse(null);
		if (candidate == null) {
			LOGGER.warn("Query circuit breaker found no heavy query to cancel state={} freeMb={} rollingGcMs={} reason={}",
					currentState, snapshot.getFreeMemoryMb(), snapshot.getRollingGcMs(), reason);
			return;
		}
		String cancelReason = buildPressureMessage("Query cancelled by global memory circuit breaker", snapshot,
				QueryPressureState.CRITICAL);
		if (!candidate.requestCancel(QueryPressureState.CRITICAL, cancelReason)) {
			return;
		}
		lastCancelAt = now;
		cancelCount.incrementAndGet();
		LOGGER.warn(
				"Query circuit breaker cancelled executionId={} source={} repositoryId={} queryHash={} lastHeavyOperator={} reason={}",
				candidate.getExecutionId(), candidate.getSource(), candidate.getRepositoryId(), candidate.getQueryHash(),
				candidate.getLastHeavyOperator(), reason);
	}

	/**
	 * Always throws. If the handle was already cancelled, requestCancel fails, the counter is not
	 * bumped and the earlier reason and state are reported.
	 */
	void interruptForCriticalHeavyOperator(QueryCircuitBreakerHandle handle, String operator)
			throws QueryInterruptedException {
		if (handle == null) {
			return;
		}
		Configuration configuration = configurationSupplier.get();
		QueryPressureMonitor.Snapshot snapshot = pressureMonitor.sample();
		handle.markHeavy(operator, clock.getAsLong());
		String cancelReason = buildPressureMessage("Query cancelled by global memory circuit breaker", snapshot,
				QueryPressureState.CRITICAL);
		if (handle.requestCancel(QueryPressureState.CRITICAL, cancelReason)) {
			cancelCount.incrementAndGet();
		}
		String effectiveReason = handle.getCancellationReason() != null ? handle.getCancellationReason() : cancelReason;
		throw CircuitBreakerException.cancelled(handle.getCancellationState(), configuration.getRetryAfterSeconds(),
				effectiveReason);
	}

	private String buildPressureMessage(String prefix, QueryPressureMonitor.Snapshot snapshot,
			QueryPressureState state) {
		return prefix + " (state=" + state + ", freeMb=" + snapshot.getFreeMemoryMb() + ", rollingGcMs="
				+ snapshot.getRollingGcMs() + ")";
	}

	private String normalizeRepositoryId(String repositoryId) {
		if (repositoryId == null || repositoryId.isBlank()) {
			return "unknown-repository";
		}
		return repositoryId.trim();
	}

	/**
	 * A null query hashes like the empty string, giving "0"; negative hash codes print as eight
	 * hex digits in two's complement.
	 */
	private String hashQuery(String queryText) {
		return Integer.toHexString(Objects.toString(queryText, "").hashCode());
	}

	@FunctionalInterface
	public interface QueryOperation<T, X extends Exception> {

		T execute() throws X;
	}

	@FunctionalInterface
	interface Sleeper {

		void sleep(long delayMs) throws InterruptedException;
	}

	@FunctionalInterface
	interface GcInvoker {

		void runGc();
	}

	/**
	 * Each factory sets exactly one of rejected and cancelled, so callers can tell an admission
	 * refusal from a cancellation of a running query.
	 */
	public static final class CircuitBreakerException extends QueryInterruptedException {

		private static final long serialVersionUID = -5525396489058918736L;

		private final QueryPressureState state;
		private final int retryAfterSeconds;
		private final boolean rejected;
		private final boolean cancelled;

		private CircuitBreakerException(String message, QueryPressureState state, int retryAfterSeconds,
				boolean rejected, boolean cancelled, Throwable cause) {
			super(message, cause);
			this.state = state;
			this.retryAfterSeconds = retryAfterSeconds;
			this.rejected = rejected;
			this.cancelled = cancelled;
		}

		static CircuitBreakerException rejected(QueryPressureState state, int retryAfterSeconds, String message) {
			return new CircuitBreakerException(message, state, retryAfterSeconds, true, false, null);
		}

		static CircuitBreakerException cancelled(QueryPressureState state, int retryAfterSeconds, String message) {
			return new CircuitBreakerException(message, state, retryAfterSeconds, false, true, null);
		}

		static CircuitBreakerException cancelled(QueryPressureState state, int retryAfterSeconds, String message,
				Throwable cause) {
			return new CircuitBreakerException(message, state, retryAfterSeconds, false, true, cause);
		}

		public QueryPressureState getState() {
			return state;
		}

		public int getRetryAfterSeconds() {
			return retryAfterSeconds;
		}

		public boolean isRejected() {
			return rejected;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	public static final class StatusSnapshot {

		private final boolean enabled;
		private final String state;
		private final int freeMemoryMb;
		private final int rollingGcMs;
		private final Configuration configuration;
		private final List<ActiveQueryStatus> activeQueries;
		private final long rejectCount;
		private final long cancelCount;
		private final long lastTransitionTimestamp;
		private final String lastTransitionReason;

		private StatusSnapshot(boolean enabled, String state, int freeMemoryMb, int rollingGcMs,
				Configuration configuration, List<ActiveQueryStatus> activeQueries, long rejectCount, long cancelCount,
				long lastTransitionTimestamp, String lastTransitionReason) {
			this.enabled = enabled;
			this.state = state;
			this.freeMemoryMb = freeMemoryMb;
			this.rollingGcMs = rollingGcMs;
			this.configuration = configuration;
			this.activeQueries = activeQueries;
			this.rejectCount = rejectCount;
			this.cancelCount = cancelCount;
			this.lastTransitionTimestamp = lastTransitionTimestamp;
			this.lastTransitionReason = lastTransitionReason;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public String getState() {
			return state;
		}

		public int getFreeMemoryMb() {
			return freeMemoryMb;
		}

		public int getRollingGcMs() {
			return rollingGcMs;
		}

		public Configuration getConfiguration() {
			return configuration;
		}

		public int getActiveQueryCount() {
			return activeQueries.size();
		}

		public List<ActiveQueryStatus> getActiveQueries() {
			return activeQueries;
		}

		public long getRejectCount() {
			return rejectCount;
		}

		public long getCancelCount() {
			return cancelCount;
		}

		public long getLastTransitionTimestamp() {
			return lastTransitionTimestamp;
		}

		public String getLastTransitionReason() {
			return lastTransitionReason;
		}
	}

	public static final class ActiveQueryStatus {

		private final String executionId;
		private final String source;
		private final String repositoryId;
		private final String queryHash;
		private final long startTimeMillis;
		private final long lastHeavyCheckpointMillis;
		private final String lastHeavyOperator;
		private final boolean cancelRequested;

		private ActiveQueryStatus(String executionId, String source, String repositoryId, String queryHash,
				long startTimeMillis, long lastHeavyCheckpointMillis, String lastHeavyOperator,
				boolean cancelRequested) {
			this.executionId = executionId;
			this.source = source;
			this.repositoryId = repositoryId;
			this.queryHash = queryHash;
			this.startTimeMillis = startTimeMillis;
			this.lastHeavyCheckpointMillis = lastHeavyCheckpointMillis;
			this.lastHeavyOperator = lastHeavyOperator;
			this.cancelRequested = cancelRequested;
		}

		public String getExecutionId() {
			return executionId;
		}

		public String getSource() {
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

		public long getLastHeavyCheckpointMillis() {
			return lastHeavyCheckpointMillis;
		}

		public String getLastHeavyOperator() {
			return lastHeavyOperator;
		}

		public boolean isCancelRequested() {
			return cancelRequested;
		}
	}

	/**
	 * Immutable threshold set. fromSystemProperties builds a new one on each
	 * configurationSupplier.get(), so property changes apply from the next call. No ordering
	 * between the warn, high and critical values is checked.
	 */
	public static final class Configuration {

		private static final long BYTES_PER_MB = 1024L * 1024L;

		private final boolean enabled;
		private final int warnGcMs;
		private final int highGcMs;
		private final int criticalGcMs;
		private final int warnFreeMb;
		private final int highFreeMb;
		private final int criticalFreeMb;
		private final int warnAdmissionDelayMs;
		private final int checkpointDelayMs;
		private final int cancelCooldownMs;
		private final int retryAfterSeconds;

		private Configuration(boolean enabled, int warnGcMs, int highGcMs, int criticalGcMs, int warnFreeMb,
				int highFreeMb, int criticalFreeMb, int warnAdmissionDelayMs, int checkpointDelayMs,
				int cancelCooldownMs, int retryAfterSeconds) {
			this.enabled = enabled;
			this.warnGcMs = warnGcMs;
			this.highGcMs = highGcMs;
			this.criticalGcMs = criticalGcMs;
			this.warnFreeMb = warnFreeMb;
			this.highFreeMb = highFreeMb;
			this.criticalFreeMb = criticalFreeMb;
			this.warnAdmissionDelayMs = warnAdmissionDelayMs;
			this.checkpointDelayMs = checkpointDelayMs;
			this.cancelCooldownMs = cancelCooldownMs;
			this.retryAfterSeconds = retryAfterSeconds;
		}

		/**
		 * The breaker is off unless the enabled property is "true" (any case); other GC defaults
		 * are 400, 600 and 800 ms.
		 */
		static Configuration fromSystemProperties() {
			return new Configuration(Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "false")),
					getIntProperty(WARN_GC_MS_PROPERTY, 400), getIntProperty(HIGH_GC_MS_PROPERTY, 600),
					getIntProperty(CRITICAL_GC_MS_PROPERTY, 800),
					getIntProperty(WARN_FREE_MB_PROPERTY, defaultWarnFreeMb()),
					getIntProperty(HIGH_FREE_MB_PROPERTY, defaultHighFreeMb()),
					getIntProperty(CRITICAL_FREE_MB_PROPERTY, 96),
					getIntProperty(WARN_ADMISSION_DELAY_MS_PROPERTY, 50),
					getIntProperty(CHECKPOINT_DELAY_MS_PROPERTY, 1),
					getIntProperty(CANCEL_COOLDOWN_MS_PROPERTY, 1000),
					getIntProperty(RETRY_AFTER_SECONDS_PROPERTY, 3));
		}

		/**
		 * Example: with a 4096 MB max heap, 2% rounds up to 82 MB, so the 256 MB floor applies;
		 * with 32768 MB it is 656 MB.
		 */
		private static int defaultWarnFreeMb() {
			return Math.max(256, percentOfMaxMemoryMb(2));
		}

		private static int defaultHighFreeMb() {
			return Math.max(128, percentOfMaxMemoryMb(1));
		}

		/**
		 * Integer ceiling division: (scaled + divisor - 1) / divisor rounds any fraction of a
		 * megabyte up.
		 */
		private static int percentOfMaxMemoryMb(int percent) {
			long scaledBytes = Runtime.getRuntime().maxMemory() * percent;
			long divisor = 100L * BYTES_PER_MB;
			return (int) ((scaledBytes + divisor - 1) / divisor);
		}

		/**
		 * Blank or unparsable values fall back to the default; parsed values are used as given,
		 * including zero and negatives.
		 */
		private static int getIntProperty(String propertyName, int defaultValue) {
			String rawValue = System.getProperty(propertyName);
			if (rawValue == null || rawValue.isBlank()) {
				return defaultValue;
			}
			try {
				return Integer.parseInt(rawValue.trim());
			} catch (NumberFormatException e) {
				LOGGER.warn("Invalid integer value '{}' for property {}. Falling back to {}", rawValue, propertyName,
						defaultValue);
				return defaultValue;
			}
		}

		public boolean isEnabled() {
			return enabled;
		}

		public int getWarnGcMs() {
			return warnGcMs;
		}

		public int getHighGcMs() {
			return highGcMs;
		}

		public int getCriticalGcMs() {
			return criticalGcMs;
		}

		public int getWarnFreeMb() {
			return warnFreeMb;
		}

		public int getHighFreeMb() {
			return highFreeMb;
		}

		public int getCriticalFreeMb() {
			return criticalFreeMb;
		}

		public int getWarnAdmissionDelayMs() {
			return warnAdmissionDelayMs;
		}

		public int getCheckpointDelayMs() {
			return checkpointDelayMs;
		}

		public int getCancelCooldownMs() {
			return cancelCooldownMs;
		}

		public int getRetryAfterSeconds() {
			return retryAfterSeconds;
		}
	}

	/**
	 * Immutable record so a reader never sees a timestamp from one transition with the reason from
	 * another.
	 */
	private static final class Transition {

		private final long timestampMillis;
		private final String reason;
		private final QueryPressureState previousState;
		private final QueryPressureState nextState;

		private Transition(long timestampMillis, String reason, QueryPressureState previousState,
				QueryPressureState nextState) {
			this.timestampMillis = timestampMillis;
			this.reason = reason;
			this.previousState = previousState;
			this.nextState = nextState;
		}

		/**
		 * Timestamp 0 puts the first recovery cooldown in the past for any wall-clock reading, so
		 * the first downgrade is never held back.
		 */
		private static Transition initial() {
			return new Transition(0L, "initial", QueryPressureState.NORMAL, QueryPressureState.NORMAL);
		}

		private long getTimestampMillis() {
			return timestampMillis;
		}

		private String getReason() {
			return reason;
		}

		@Override
		public String toString() {
			return previousState + "->" + nextState + "@" + timestampMillis + ":" + reason;
		}
	}
}
