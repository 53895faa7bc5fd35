/*
 * Checks that the monitor sums GC pauses over the last second in 100 ms buckets and reports free
 * memory clamped at zero.
 */
package org.eclipse.rdf4j.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class QueryPressureMonitorTest {

	private final AtomicLong clock = new AtomicLong(1000L);
	private final AtomicLong freeMb = new AtomicLong(512L);
	private final QueryPressureMonitor monitor = new QueryPressureMonitor(freeMb::get, clock::get, false);

	private int rollingGcAt(long now) {
		clock.set(now);
		return monitor.sample().getRollingGcMs();
	}

	@Test
	void samplesGcPausesOfTheLastSecondAndFreeMemory() {
		monitor.recordGcPause(30);
		clock.set(1050);
		monitor.recordGcPause(40);
		clock.set(1500);
		monitor.recordGcPause(50);
		// The 30, 40 and 50 ms pauses all fall within one second of 1000, so the window sums 120;
		// the zero pause adds nothing.
		monitor.recordGcPause(0);

		QueryPressureMonitor.Snapshot snapshot = monitor.sample();
		assertEquals(120, snapshot.getRollingGcMs());
		assertEquals(512, snapshot.getFreeMemoryMb());
		freeMb.set(-5);
		assertEquals(0, monitor.sample().getFreeMemoryMb());
	}

	@Test
	void bucketsRotateOutOneHundredMillisecondsAtATime() {
		monitor.recordGcPause(30);
		clock.set(1500);
		monitor.recordGcPause(50);

		assertEquals(80, rollingGcAt(1999));
		// At 2000 the bucket holding the pause from 1000 has rotated out, leaving 50.
		assertEquals(50, rollingGcAt(2000));
		// A clock that steps back clears nothing.
		assertEquals(50, rollingGcAt(1200));
		assertEquals(50, rollingGcAt(2499));
		assertEquals(0, rollingGcAt(2500));

		monitor.recordGcPause(70);
		// The 70 ms pause, recorded at 2500, is out of the window by 3600.
		assertEquals(0, rollingGcAt(3600));
	}
}
