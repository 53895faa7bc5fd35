/*
 * Samples memory pressure for queries as two numbers: total GC pause time over roughly the last
 * second and the heap still available in MiB. Garbage-collector notifications feed recordGcPause,
 * which adds pause time to a ring of ten 100 ms buckets. sample clears the buckets the clock has
 * moved past and sums the rest. Both paths hold the same lock, since notifications may arrive on a
 * different thread from the sampling caller.
 */
package org.eclipse.rdf4j.http.client;

import com.sun.management.GarbageCollectionNotificationInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.function.LongSupplier;

import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QueryPressureMonitor {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryPressureMonitor.class);
	private static final Runtime RUNTIME = Runtime.getRuntime();
	private static final int BUCKET_MS = 100;
	private static final int BUCKET_COUNT = 10;

	private final int[] gcLoadBuckets = new int[BUCKET_COUNT];
	private final LongSupplier freeMemoryMbSupplier;
	private final LongSupplier clock;
	private final Object lock = new Object();

	/**
	 * Sentinel meaning no time has been seen yet; the first rotation only records the current
	 * bucket.
	 */
	private long lastAbsoluteBucket = Long.MIN_VALUE;

	public QueryPressureMonitor() {
		this(QueryPressureMonitor::getSystemFreeMemoryMb, System::currentTimeMillis, true);
	}

	QueryPressureMonitor(LongSupplier freeMemoryMbSupplier, LongSupplier clock, boolean installGcListeners) {
		this.freeMemoryMbSupplier = freeMemoryMbSupplier;
		this.clock = clock;
		if (installGcListeners) {
			installGcListeners();
		}
	}

	Snapshot sample() {
		synchronized (lock) {
			long now = clock.getAsLong();
			rotateBuckets(now);
			long rollingGcMs = 0L;
			for (int gcLoadBucket : gcLoadBuckets) {
				rollingGcMs += gcLoadBucket;
			}

			// Both values are clamped to the int range, and a negative free-memory reading becomes
			// 0.
			return new Snapshot((int) Math.min(Integer.MAX_VALUE, rollingGcMs),
					(int) Math.min(Integer.MAX_VALUE, Math.max(0L, freeMemoryMbSupplier.getAsLong())));
		}
	}

	void recordGcPause(long durationMs) {
		// Zero and negative durations are ignored.
		if (durationMs <= 0L) {
			return;
		}

		synchronized (lock) {
			long now = clock.getAsLong();
			rotateBuckets(now);
			int bucket = currentBucket(now);
			long updated = gcLoadBuckets[bucket] + durationMs;
			// Saturates at Integer.MAX_VALUE instead of wrapping negative.
			gcLoadBuckets[bucket] = (int) Math.min(Integer.MAX_VALUE, updated);
		}
	}

	private void installGcListeners() {
		List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
		for (GarbageCollectorMXBean gcBean : gcBeans) {
			if (!(gcBean instanceof NotificationEmitter)) {
				continue;
			}

			((NotificationEmitter) gcBean).addNotificationListener(
					(notification, handback) -> {
						// Any runtime failure while reading the notification, including user data
						// that is not CompositeData, is logged at debug and the pause is not
						// recorded.
						try {
							GarbageCollectionNotificationInfo gcNotificationInfo = GarbageCollectionNotificationInfo
									.from((CompositeData) notification.getUserData());
							if (gcNotificationInfo == null || gcNotificationInfo.getGcInfo() == null) {
								return;
							}
							recordGcPause(gcNotificationInfo.getGcInfo().getDuration());
						} catch (RuntimeException e) {
							LOGGER.debug("Unable to record GC notification for query pressure monitor", e);
						}
					},
					null, null);
		}
	}

	private void rotateBuckets(long now) {
		long absoluteBucket = now / BUCKET_MS;
		if (lastAbsoluteBucket == Long.MIN_VALUE) {
			lastAbsoluteBucket = absoluteBucket;
			return;
		}

		// Example: a last absolute bucket of 50 and now at 5350 ms gives bucket 53 and an advance
		// of 3, clearing ring slots 1, 2 and 3 before new pauses land there. An advance of ten or
		// more clears the whole ring, and a clock that moved backwards clears nothing.
		long advance = absoluteBucket - lastAbsoluteBucket;
		if (advance <= 0L) {
			return;
		}

		if (advance >= BUCKET_COUNT) {
			Arrays.fill(gcLoadBuckets, 0);
		} else {
			for (long i = 1L; i <= advance; i++) {
				gcLoadBuckets[(int) ((lastAbsoluteBucket + i) % BUCKET_COUNT)] = 0;
			}
		}

		lastAbsoluteBucket = absoluteBucket;
	}

	private int currentBucket(long now) {
		// This is the slot rotateBuckets has just brought up to date for this absolute bucket, so
		// recordGcPause never adds to a stale 100 ms window.
		return (int) ((now / BUCKET_MS) % BUCKET_COUNT);
	}

	private static long getSystemFreeMemoryMb() {
		long maxMemory = RUNTIME.maxMemory();
		long totalMemory = RUNTIME.totalMemory();
		long freeMemory = RUNTIME.freeMemory();
		long usedMemory = totalMemory - freeMemory;
		// Heap that can still be allocated, which is the maximum minus what is used. Example: max
		// 4096 MiB, total 1024 MiB and free 256 MiB give 768 MiB used and 3328 MiB returned; the
		// integer division drops any partial MiB.
		long freeToAllocateMemory = maxMemory - usedMemory;

		return freeToAllocateMemory / (1024 * 1024);
	}

	/**
	 * Sampled rolling GC pause time and free memory.
	 */
	static final class Snapshot {

		private final int rollingGcMs;
		private final int freeMemoryMb;

		private Snapshot(int rollingGcMs, int freeMemoryMb) {
			this.rollingGcMs = rollingGcMs;
			this.freeMemoryMb = freeMemoryMb;
		}

		int getRollingGcMs() {
			return rollingGcMs;
		}

		int getFreeMemoryMb() {
			return freeMemoryMb;
		}
	}
}
