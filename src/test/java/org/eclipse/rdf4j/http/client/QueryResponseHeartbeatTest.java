/*
 * Checks the heartbeat that writes whitespace probes to a response until payload arrives. It
 * covers which formats start accepts and how it adjusts their writer config, and that payload
 * stops the probes. It also covers how complete, close and abort finish a probed response, and
 * that a failing client or progress callback stops the heartbeat and runs the disconnect action
 * once.
 */
package org.eclipse.rdf4j.http.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.eclipse.rdf4j.common.lang.FileFormat;
import org.eclipse.rdf4j.query.resultio.QueryResultWriter;
import org.eclipse.rdf4j.query.resultio.TupleQueryResultFormat;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RioSetting;
import org.eclipse.rdf4j.rio.WriterConfig;
import org.eclipse.rdf4j.rio.helpers.XMLWriterSettings;
import org.junit.jupiter.api.Test;

class QueryResponseHeartbeatTest {

	/**
	 * A 5 ms interval makes probes arrive quickly enough for the polling waits.
	 */
	private static final Duration INTERVAL = Duration.ofMillis(5);

	private final ByteArrayOutputStream target = new ByteArrayOutputStream();
	private final AtomicInteger disconnects = new AtomicInteger();

	private QueryResponseHeartbeat heartbeat(OutputStream out) {
		return new QueryResponseHeartbeat(out, INTERVAL, disconnects::incrementAndGet);
	}

	/**
	 * Polls every millisecond and fails after ten seconds.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
		while (!condition.getAsBoolean()) {
			assertTrue(System.nanoTime() < deadline, "Condition not reached in time");
			Thread.sleep(1);
		}
	}

	private String written() {
		return target.toString(StandardCharsets.UTF_8);
	}

	@Test
	void probesUntilPayloadThenForwardsIt() throws Exception {
		try (QueryResponseHeartbeat heartbeat = heartbeat(target)) {
			assertTrue(heartbeat.start(TupleQueryResultFormat.JSON, new WriterConfig(), List.of()));
			await(heartbeat::hasProbed);
			heartbeat.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
			String afterPayload = written();
			// Waiting four intervals after the payload shows that no probe follows it.
			Thread.sleep(INTERVAL.toMillis() * 4);
			heartbeat.complete();

			assertEquals(afterPayload, written());
			// Only spaces come before the payload.
			assertTrue(afterPayload.matches(" +\\{}"), afterPayload);
			assertFalse(heartbeat.isProbing());
		}
		assertEquals(0, disconnects.get());
	}

	private boolean starts(FileFormat format, WriterConfig config, Collection<RioSetting<?>> supportedSettings) {
		QueryResponseHeartbeat heartbeat = heartbeat(target);
		try {
			return heartbeat.start(format, config, supportedSettings);
		} finally {
			// stop is called either way, so probing never outlives the check.
			heartbeat.stop();
		}
	}

	@Test
	void startAcceptsOnlyFormatsThatTolerateLeadingWhitespace() {
		Collection<RioSetting<?>> xmlSettings = List.of(XMLWriterSettings.INCLUDE_XML_PI);
		// CSV is refused even when XML settings are offered.
		assertFalse(starts(new FileFormat("CSV", "text/csv"), new WriterConfig(), xmlSettings));
		assertFalse(starts(TupleQueryResultFormat.SPARQL, new WriterConfig(), List.of()));
		// RDF/XML with no supported setting to drop its XML declaration is refused, since that
		// declaration must come first in a document.
		assertFalse(starts(RDFFormat.RDFXML, new WriterConfig(), List.of()));
		// An NDJSON tuple format is accepted with no settings.
		assertTrue(starts(new TupleQueryResultFormat("NDJSON", "application/x-sparql-results+ndjson"),
				new WriterConfig(), List.of()));

		WriterConfig config = new WriterConfig();
		assertTrue(starts(RDFFormat.RDFXML, config, xmlSettings));
		// Accepting RDF/XML switches the XML declaration off in the caller's config.
		assertFalse(config.get(XMLWriterSettings.INCLUDE_XML_PI));
	}

	@Test
	void completingAProbedEmptyNdjsonLdResultWritesTheEmptyDocument() throws Exception {
		try (QueryResponseHeartbeat heartbeat = heartbeat(target)) {
			heartbeat.start(RDFFormat.NDJSONLD, new WriterConfig(), List.of());
			await(heartbeat::hasProbed);
			// Completing with no payload after probes writes an empty JSON array and a newline
			// after the spaces.
			heartbeat.complete();
			assertTrue(written().matches(" +\\[]\n"), written());
		}
	}

	@Test
	void closingAProbedUnfinishedResponseInvalidatesIt() throws Exception {
		QueryResponseHeartbeat heartbeat = heartbeat(target);
		heartbeat.start(RDFFormat.TURTLE, new WriterConfig(), List.of());
		await(heartbeat::hasProbed);
		// Closing a probed response that never completed ends it with a zero byte, so the body is
		// not a valid document.
		heartbeat.close();
		byte[] bytes = target.toByteArray();
		assertEquals(0, bytes[bytes.length - 1]);

		// A later abort writes no second zero byte and counts no disconnect.
		heartbeat.abort();
		assertEquals(1, written().chars().filter(c -> c == 0).count());
		assertEquals(0, disconnects.get());
	}

	@Test
	void aFailingClientRunsTheDisconnectActionOnce() throws Exception {
		OutputStream gone = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("Broken pipe");
			}
		};
		QueryResponseHeartbeat heartbeat = heartbeat(gone);
		heartbeat.start(TupleQueryResultFormat.JSON, new WriterConfig(), List.of());
		await(() -> disconnects.get() > 0);
		// Close and abort after the failed write do not run the disconnect action again.
		heartbeat.close();
		heartbeat.abort();

		assertFalse(heartbeat.isProbing());
		assertEquals(1, disconnects.get());
	}

	@Test
	void aFailingProgressCallbackStopsTheHeartbeatAndDisconnects() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		QueryResultWriter writer = new QueryResultWriter() {
			@Override
			public FileFormat getQueryResultFormat() {
				return new FileFormat("CSV", "text/csv");
			}

			@Override
			public WriterConfig getWriterConfig() {
				return new WriterConfig();
			}

			@Override
			public Collection<RioSetting<?>> getSupportedSettings() {
				return List.of();
			}
		};
		try (QueryResponseHeartbeat heartbeat = heartbeat(target)) {
			// This overload accepts a CSV writer, and the test expects the callback to be its only
			// effect: no probe and no bytes.
			assertTrue(heartbeat.start(writer, () -> {
				calls.incrementAndGet();
				throw new IllegalStateException("Progress report failed");
			}));
			await(() -> disconnects.get() > 0);
			Thread.sleep(INTERVAL.toMillis() * 4);

			// The callback runs once, and its failure stops any later ticks.
			assertEquals(1, calls.get());
			assertFalse(heartbeat.hasProbed());
		}
		assertArrayEquals(new byte[0], target.toByteArray());
	}
}
