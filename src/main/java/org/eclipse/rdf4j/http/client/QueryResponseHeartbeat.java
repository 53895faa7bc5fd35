package org.eclipse.rdf4j.http.client;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.rdf4j.common.lang.FileFormat;
import org.eclipse.rdf4j.query.resultio.BooleanQueryResultFormat;
import org.eclipse.rdf4j.query.resultio.QueryResultWriter;
import org.eclipse.rdf4j.query.resultio.TupleQueryResultFormat;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFWriter;
import org.eclipse.rdf4j.rio.RioSetting;
import org.eclipse.rdf4j.rio.WriterConfig;
import org.eclipse.rdf4j.rio.helpers.XMLWriterSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Probes a response body with whitespace until payload output begins and forwards payload writes to the target
 * stream.
 */
public final class QueryResponseHeartbeat implements AutoCloseable {
	private static final Logger LOGGER = LoggerFactory.getLogger(QueryResponseHeartbeat.class);
	private static final byte[] EMPTY_NDJSON_RESULT = "[]\n".getBytes(StandardCharsets.US_ASCII);

	/** Delay between heartbeat probes or progress callbacks. */
	public static final Duration DEFAULT_INTERVAL = Duration.ofSeconds(1);

	/**
	 * outputLock guards all mutable state and every write to the target. callbackLock is held
	 * while a progress callback runs. It is always taken before outputLock and never while
	 * outputLock is held, which is why stop() releases outputLock first.
	 */
	private final Object outputLock = new Object();
	private final Object callbackLock = new Object();
	private final OutputStream target;
	private final Duration interval;
	private final Runnable disconnectAction;
	private final HeartbeatOutputStream outputStream;
	private final AtomicBoolean disconnectDispatched = new AtomicBoolean();

	/**
	 * Volatile because the worker reads it, and reads probing, outside the lock.
	 */
	private volatile Thread heartbeatThread;
	private volatile boolean probing;
	private boolean startAttempted;
	private boolean terminal;
	private boolean completedSuccessfully;
	private boolean closed;
	private boolean payloadStarted;
	private boolean probed;
	private boolean invalidated;
	private FileFormat activeFormat;
	private Runnable progressCallback;
	private boolean callbackRunning;

	/**
	 * Creates a response owner. The action runs at most once, after output reveals or later makes visible that the
	 * client is unavailable. Callback exceptions are logged and suppressed, including from repeated
	 * {@link #close()}/{@link #abort()} calls.
	 */
	public QueryResponseHeartbeat(OutputStream target, Runnable disconnectAction) {
		this(target, DEFAULT_INTERVAL, disconnectAction);
	}

	public QueryResponseHeartbeat(OutputStream target, Duration interval, Runnable disconnectAction) {
		this.outputStream = new HeartbeatOutputStream();
		this.target = Objects.requireNonNull(target, "Target output stream was null");
		this.interval = Objects.requireNonNull(interval, "Heartbeat interval was null");
		if (interval.isZero() || interval.isNegative()) {
			throw new IllegalArgumentException("Heartbeat interval must be positive");
		}
		this.disconnectAction = Objects.requireNonNull(disconnectAction, "Disconnect action was null");
	}

	/**
	 * Returns the only stream query writers should use while the response is open. Payload bytes written there are
	 * synchronously forwarded to the target.
	 */
	public OutputStream getOutputStream() {
		return outputStream;
	}

	/** Starts heartbeats for a format RDF4J's shared negotiation fully understands. */
	public boolean start(QueryResultWriter writer) {
		return start(writer, null);
	}

	/**
	 * Starts the worker; with a callback, the callback runs at each interval instead of writing whitespace probes. A
	 * callback failure stops the worker and signals a disconnect.
	 *
	 * @return {@code false} when a start was already attempted, the response is finished, or, without a callback, the
	 *         format or its declaration setting is unsupported or writing has begun
	 * @throws NullPointerException when {@code writer} is {@code null}
	 */
	public boolean start(QueryResultWriter writer, Runnable progressCallback) {
		Objects.requireNonNull(writer, "Query result writer was null");
		return start(writer.getQueryResultFormat(), writer.getWriterConfig(), writer.getSupportedSettings(),
				progressCallback);
	}

	/** Starts heartbeats for an RDF writer whose format tolerates leading whitespace. */
	public boolean start(RDFWriter writer) {
		Objects.requireNonNull(writer, "RDF writer was null");
		return start(writer.getRDFFormat(), writer.getWriterConfig(), writer.getSupportedSettings());
	}

	/**
	 * Starts heartbeats for a format that is safe to use while no payload byte has been written. The XML declaration
	 * is disabled for XML formats.
	 */
	public boolean start(FileFormat format, WriterConfig writerConfig,
			Collection<? extends RioSetting<?>> supportedSettings) {
		return start(format, writerConfig, supportedSettings, null);
	}

	private boolean start(FileFormat format, WriterConfig writerConfig,
			Collection<? extends RioSetting<?>> supportedSettings, Runnable progressCallback) {
		Objects.requireNonNull(format, "Writer format was null");
		Objects.requireNonNull(writerConfig, "Writer configuration was null");
		Objects.requireNonNull(supportedSettings, "Supported settings were null");
		synchronized (outputLock) {
			// Without a callback, a start is refused once payload output has begun.
			if (startAttempted || terminal || closed || probing
					|| (payloadStarted && progressCallback == null)) {
				return false;
			}
			// Set before the support check, so a refused start cannot be retried.
			startAttempted = true;
			if (progressCallback == null && !supports(format, supportedSettings)) {
				return false;
			}
			if (progressCallback == null && usesXmlDeclaration(format)) {
				// An XML declaration is only legal at the very start of a document, so it cannot
				// follow whitespace probes.
				writerConfig.set(XMLWriterSettings.INCLUDE_XML_PI, false);
			}
			probing = true;
			activeFormat = format;
			this.progressCallback = progressCallback;
			// Assigned before start() so that the worker's finally block can recognise itself.
			Thread started = Thread.ofVirtual()
					.name("rdf4j-query-response-heartbeat")
					.unstarted(this::runHeartbeats);
			heartbeatThread = started;
			started.start();
			return true;
		}
	}

	/** Stops the heartbeat and waits for a running progress callback to finish. */
	public void stop() {
		synchronized (outputLock) {
			stopProbingLocked();
		}
		// Ensure the progress callback is not still running when we return: acquiring callbackLock
		// forces us to wait if the callback is currently executing.
		synchronized (callbackLock) {
		}
	}

	/**
	 * Finishes a successfully evaluated response. If a probed NDJSON-LD result was empty, its single valid empty
	 * document is written and flushed. The object is terminal after this call.
	 *
	 * @throws IOException if writing the empty document fails
	 */
	public void complete() throws IOException {
		// stop() runs outside outputLock so it can wait for a running callback. The terminal check
		// makes repeat calls no-ops.
		stop();
		IOException failure = null;
		synchronized (outputLock) {
			if (terminal) {
				return;
			}
			stopProbingLocked();
			terminal = true;
			// After probes and no payload, the single valid empty NDJSON-LD document is written
			// and flushed.
			if (probed && !payloadStarted && RDFFormat.NDJSONLD.equals(activeFormat)) {
				payloadStarted = true;
				try {
					target.write(EMPTY_NDJSON_RESULT);
					target.flush();
				} catch (IOException e) {
					failure = e;
					LOGGER.debug("Unable to write an empty NDJSON-LD result", e);
				}
			}
			if (failure == null) {
				completedSuccessfully = true;
				return;
			}
		}
		// Disconnect is dispatched after releasing the lock. completedSuccessfully stays false, so
		// a later close() writes the zero byte.
		dispatchDisconnect();
		throw failure;
	}

	/**
	 * Writes the malformed-byte disconnect signal when a probe was already emitted. The response is terminal
	 * afterwards, so subsequent stop/close calls cannot repeat that signal.
	 */
	public void abort() {
		stop();
		IOException failure = null;
		synchronized (outputLock) {
			stopProbingLocked();
			if (invalidated || completedSuccessfully) {
				return;
			}
			terminal = true;
			// The zero byte is written only if a probe went out. Without a probe, this call only
			// makes the response terminal.
			if (probed) {
				failure = invalidateLocked();
			}
		}
		if (failure != null) {
			dispatchDisconnect();
		}
	}

	/** Returns whether the peer has received any heartbeat whitespace. */
	public boolean hasProbed() {
		synchronized (outputLock) {
			return probed;
		}
	}

	/** Returns whether whitespace probing is active and no payload has been written. */
	public boolean isProbing() {
		synchronized (outputLock) {
			return probing && progressCallback == null && !payloadStarted;
		}
	}

	/** Returns whether any payload byte has been written. */
	public boolean hasPayload() {
		synchronized (outputLock) {
			return payloadStarted;
		}
	}

	/** Closes the response and the target stream, invalidating a probed response that did not complete. */
	@Override
	public void close() throws IOException {
		stop();
		IOException invalidationFailure = null;
		IOException closeFailure = null;
		boolean dispatchDisconnect = false;
		synchronized (outputLock) {
			if (closed) {
				return;
			}
			stopProbingLocked();
			// A response that completed, or was already invalidated, is closed without the zero
			// byte.
			if (!completedSuccessfully && probed && !invalidated) {
				invalidationFailure = invalidateLocked();
			}
			terminal = true;
			closed = true;
			try {
				target.close();
			} catch (IOException e) {
				dispatchDisconnect = true;
				closeFailure = e;
				LOGGER.debug("Unable to close query response output", e);
			}
		}
		if (invalidationFailure != null) {
			// Disconnect best-effort, then close even when the malformed byte cannot reach the peer.
			LOGGER.debug("Unable to invalidate a query response before closing it", invalidationFailure);
			dispatchDisconnect = true;
			// An invalidation failure alone is only logged and dispatched. It is thrown only as a
			// suppressed cause of a close failure.
			if (closeFailure != null) {
				closeFailure.addSuppressed(invalidationFailure);
			}
		}
		if (dispatchDisconnect) {
			dispatchDisconnect();
		}
		if (closeFailure != null) {
			throw closeFailure;
		}
	}

	private void runHeartbeats() {
		try {
			while (true) {
				if (!probing) {
					return;
				}
				try {
					// The first probe comes one interval after start. An interrupt from
					// stopProbingLocked ends the worker.
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					return;
				}
				boolean dispatchDisconnect = false;
				Runnable callback;
				synchronized (outputLock) {
					// Rechecked under the lock because the state may have changed during the
					// sleep.
					if (!probing || closed || terminal) {
						return;
					}
					callback = progressCallback;
					if (callback == null && payloadStarted) {
						return;
					}
					if (callback == null) {
						// Set before writing, so a failed write still counts as probed and close()
						// will try to invalidate.
						probed = true;
						try {
							target.write(' ');
							target.flush();
						} catch (IOException e) {
							stopProbingLocked();
							dispatchDisconnect = true;
							LOGGER.debug("Query response heartbeat detected a disconnected client", e);
						}
					}
				}
				if (callback != null) {
					try {
						// Run the callback without holding the output lock; callbackLock lets stop() wait for it.
						synchronized (callbackLock) {
							synchronized (outputLock) {
								// The response may have been stopped while waiting for the lock.
								if (!probing || closed || terminal) {
									return;
								}
								// While this flag is set, stopProbingLocked does not interrupt the
								// worker. stop() waits on callbackLock instead.
								callbackRunning = true;
							}
							try {
								callback.run();
							} finally {
								synchronized (outputLock) {
									callbackRunning = false;
								}
							}
						}
					} catch (RuntimeException failure) {
						// A failing callback stops probing and signals a disconnect.
						synchronized (outputLock) {
							stopProbingLocked();
						}
						dispatchDisconnect = true;
						LOGGER.debug("Query response progress failed", failure);
					}
				}
				if (dispatchDisconnect) {
					dispatchDisconnect();
					return;
				}
			}
		} finally {
			synchronized (outputLock) {
				if (heartbeatThread == Thread.currentThread()) {
					heartbeatThread = null;
				}
			}
		}
	}

	private void stopProbingLocked() {
		probing = false;
		Thread current = heartbeatThread;
		// The worker never interrupts itself, and a running callback is never interrupted.
		if (current != null && current != Thread.currentThread() && !callbackRunning) {
			current.interrupt();
		}
	}

	private void writePayload(byte[] bytes, int off, int len) throws IOException {
		// A zero-length write neither marks payload nor stops probing. It also does not fail on a
		// closed response.
		if (len == 0) {
			return;
		}
		boolean dispatchDisconnect = false;
		IOException failure = null;
		synchronized (outputLock) {
			ensureWritableLocked();
			// With a progress callback, callbacks continue while payload is written.
			if (progressCallback == null) {
				stopProbingLocked();
			}
			// Set before the write, so a failed write still counts as payload started.
			payloadStarted = true;
			try {
				target.write(bytes, off, len);
			} catch (IOException e) {
				dispatchDisconnect = true;
				failure = e;
				LOGGER.debug("Query response output detected a disconnected client", e);
			}
		}
		if (dispatchDisconnect) {
			dispatchDisconnect();
			throw failure;
		}
	}

	private void writePayload(int value) throws IOException {
		boolean dispatchDisconnect = false;
		IOException failure = null;
		synchronized (outputLock) {
			ensureWritableLocked();
			if (progressCallback == null) {
				stopProbingLocked();
			}
			payloadStarted = true;
			try {
				target.write(value);
			} catch (IOException e) {
				dispatchDisconnect = true;
				failure = e;
				LOGGER.debug("Query response output detected a disconnected client", e);
			}
		}
		if (dispatchDisconnect) {
			dispatchDisconnect();
			throw failure;
		}
	}

	private void flushOutput() throws IOException {
		boolean dispatchDisconnect = false;
		IOException failure = null;
		synchronized (outputLock) {
			// Flushing is still allowed after complete() makes the response terminal, but not
			// after close().
			ensureFlushOpenLocked();
			try {
				target.flush();
			} catch (IOException e) {
				stopProbingLocked();
				dispatchDisconnect = true;
				failure = e;
				LOGGER.debug("Query response flush detected a disconnected client", e);
			}
		}
		if (dispatchDisconnect) {
			dispatchDisconnect();
			throw failure;
		}
	}

	/**
	 * Closing the writer's stream closes the whole response, including invalidation of an
	 * incomplete probed response.
	 */
	private void closeOutput() throws IOException {
		close();
	}

	private void ensureWritableLocked() throws IOException {
		if (closed || terminal) {
			throw new IOException("Query response output is closed");
		}
	}

	private void ensureFlushOpenLocked() throws IOException {
		if (closed) {
			throw new IOException("Query response output is closed");
		}
	}

	/**
	 * Both flags are set before writing, so a failed write is never retried by later calls.
	 */
	private IOException invalidateLocked() {
		invalidated = true;
		terminal = true;
		try {
			// A zero byte is illegal in JSON and XML, which makes the response invalid for the client.
			target.write(0);
			target.flush();
			return null;
		} catch (IOException e) {
			return e;
		}
	}

	private void dispatchDisconnect() {
		// compareAndSet makes the action run at most once across the worker and caller threads.
		if (!disconnectDispatched.compareAndSet(false, true)) {
			return;
		}
		try {
			disconnectAction.run();
		} catch (RuntimeException e) {
			LOGGER.debug("Error while signalling a disconnected query response", e);
		}
	}

	/**
	 * Returns whether leading whitespace is valid for the format; XML formats also need the declaration setting so
	 * that the declaration can be disabled.
	 */
	private static boolean supports(FileFormat format, Collection<? extends RioSetting<?>> supportedSettings) {
		if (format instanceof TupleQueryResultFormat) {
			// JSON allows leading whitespace. XML formats qualify only when the declaration can be
			// switched off.
			if (TupleQueryResultFormat.JSON.equals(format) || isNewlineDelimitedJson(format)) {
				return true;
			}
			return TupleQueryResultFormat.SPARQL.equals(format) && supportsXmlDeclarationSetting(supportedSettings);
		}
		if (format instanceof BooleanQueryResultFormat) {
			if (BooleanQueryResultFormat.JSON.equals(format)) {
				return true;
			}
			return BooleanQueryResultFormat.SPARQL.equals(format) && supportsXmlDeclarationSetting(supportedSettings);
		}
		if (!(format instanceof RDFFormat)) {
			return false;
		}
		if (RDFFormat.RDFXML.equals(format) || RDFFormat.TRIX.equals(format)) {
			return supportsXmlDeclarationSetting(supportedSettings);
		}
		return RDFFormat.JSONLD.equals(format) || RDFFormat.NDJSONLD.equals(format)
				|| RDFFormat.RDFJSON.equals(format) || RDFFormat.TURTLE.equals(format)
				|| RDFFormat.N3.equals(format) || RDFFormat.TRIG.equals(format) || RDFFormat.NTRIPLES.equals(format)
				|| RDFFormat.NQUADS.equals(format);
	}

	private static boolean isNewlineDelimitedJson(FileFormat format) {
		String mimeType = format.getDefaultMIMEType();
		// Matched by MIME-type suffix, ignoring case; for example, a type ending in "+ndjson"
		// qualifies.
		return mimeType != null && mimeType.toLowerCase(Locale.ROOT).endsWith("ndjson");
	}

	private static boolean supportsXmlDeclarationSetting(Collection<? extends RioSetting<?>> supportedSettings) {
		return supportedSettings.contains(XMLWriterSettings.INCLUDE_XML_PI);
	}

	private static boolean usesXmlDeclaration(FileFormat format) {
		return TupleQueryResultFormat.SPARQL.equals(format)
				|| BooleanQueryResultFormat.SPARQL.equals(format)
				|| RDFFormat.RDFXML.equals(format)
				|| RDFFormat.TRIX.equals(format);
	}

	/*
	 * Routes writer output through the owner's locking and disconnect handling.
	 */
	private final class HeartbeatOutputStream extends OutputStream {
		@Override
		public void write(int value) throws IOException {
			writePayload(value);
		}

		@Override
		public void write(byte[] bytes, int off, int len) throws IOException {
			// An invalid range throws before any state changes or a probe is stopped.
			Objects.checkFromIndexSize(off, len, bytes.length);
			writePayload(bytes, off, len);
		}

		@Override
		public void flush() throws IOException {
			flushOutput();
		}

		@Override
		public void close() throws IOException {
			closeOutput();
		}
	}
}
