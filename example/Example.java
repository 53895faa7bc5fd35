/*
 * Walks the server-side helpers through one run and prints what each one returns. A query is
 * admitted by the circuit breaker, and a second is refused once properties turn the breaker on
 * with an unreachable free-memory threshold; the breaker's status is printed after. A slow JSON
 * response is then kept alive by whitespace probes, a blank node is sent through origin encoding
 * and decoded back, and an explain request is cancelled while its body sleeps. The properties set
 * for the refusal stay set for the rest of the run.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.rdf4j.http.client.AsyncExplainCoordinator;
import org.eclipse.rdf4j.http.client.BNodeOriginTransport;
import org.eclipse.rdf4j.http.client.QueryCircuitBreaker;
import org.eclipse.rdf4j.http.client.QueryCircuitBreakerHandle;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.http.client.QueryExplanationRequestContext;
import org.eclipse.rdf4j.http.client.QueryResponseHeartbeat;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.impl.BNodeOrigins;
import org.eclipse.rdf4j.query.impl.MapBindingSet;
import org.eclipse.rdf4j.query.resultio.TupleQueryResultFormat;
import org.eclipse.rdf4j.rio.WriterConfig;

/**
 * Uses the library as a query server would, and prints what each step returns.
 */
public final class Example {

	public static void main(String[] args) throws Exception {
		// The same process-wide breaker serves both queries below, so the second registration is
		// judged under the properties set after the first completes.
		QueryCircuitBreaker breaker = QueryCircuitBreaker.getInstance();

		// A query through the breaker, which is off until its property says otherwise.
		QueryCircuitBreakerHandle query = breaker.register(QueryCircuitBreakerHandle.Source.SERVER, "people",
				"SELECT * WHERE { ?s ?p ?o }");
		// The first lambda is the close action the breaker runs if it cancels the query, and it is
		// empty here. The second is the body, run with the handle bound to this thread's execution
		// context so that the static calls inside can find it.
		String result = breaker.execute(query, () -> {
		}, () -> {
			QueryExecutionContext.checkpoint("scan");
			// The execution ID is built from the handle's source, as in server-1 for the first
			// server query a breaker registers.
			return "executed " + QueryExecutionContext.getHandle().getExecutionId() + " on " + query.getRepositoryId();
		});
		// execute leaves the handle among the active queries; only complete removes it.
		breaker.complete(query);
		System.out.println("query: " + result);

		// With the breaker on and a free-memory threshold above any heap, the next query is refused.
		System.setProperty(QueryCircuitBreaker.ENABLED_PROPERTY, "true");
		// No heap has that many free megabytes, so free memory always reads below the high
		// threshold and admission refuses.
		System.setProperty(QueryCircuitBreaker.HIGH_FREE_MB_PROPERTY, String.valueOf(Integer.MAX_VALUE));
		QueryCircuitBreakerHandle refused = breaker.register(QueryCircuitBreakerHandle.Source.SERVER, "people",
				"SELECT * WHERE { ?s ?p ?o }");
		try {
			breaker.execute(refused, () -> {
			}, () -> "never runs");
		} catch (QueryCircuitBreaker.CircuitBreakerException e) {
			System.out.println("refused: rejected=" + e.isRejected() + " state=" + e.getState() + " retryAfterSeconds="
					+ e.getRetryAfterSeconds());
		} finally {
			// The refused handle was still registered, so it is completed in finally to keep it
			// off the active list.
			breaker.complete(refused);
		}

		QueryCircuitBreaker.StatusSnapshot status = breaker.snapshotStatus();
		System.out.println("status: state=" + status.getState() + " freeMb=" + status.getFreeMemoryMb()
				+ " activeQueries=" + status.getActiveQueryCount() + " rejectCount=" + status.getRejectCount());

		// A slow JSON result: whitespace probes keep the response alive until the payload starts.
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		try (QueryResponseHeartbeat heartbeat = new QueryResponseHeartbeat(response, Duration.ofMillis(100),
				() -> System.out.println("client disconnected"))) {
			// start reports whether the format tolerates leading whitespace; JSON does, so probing
			// begins, and the returned flag is not checked here.
			heartbeat.start(TupleQueryResultFormat.JSON, new WriterConfig(), List.of());
			// Sleeping past two 100 ms intervals lets the heartbeat write probes before any
			// payload.
			Thread.sleep(250);
			// The first payload write ends probing, so no whitespace lands inside the JSON.
			heartbeat.getOutputStream()
					.write("{\"head\":{\"vars\":[]},\"results\":{\"bindings\":[]}}".getBytes(StandardCharsets.UTF_8));
			heartbeat.complete();
		}
		System.out.println("response: '" + response.toString(StandardCharsets.UTF_8) + "'");

		// A blank node crosses the wire in the negotiated form and comes back with its origin.
		ValueFactory values = SimpleValueFactory.getInstance();
		MapBindingSet row = new MapBindingSet(1);
		row.setBinding("person", values.createBNode("alice"));
		// A fresh encoder gives unstored nodes a scope of its own, so the same node encoded by
		// another encoder would get a different wire ID.
		BindingSet encoded = BNodeOriginTransport.map(row, BNodeOriginTransport.encoder(values));
		Value wire = encoded.iterator().next().getValue();
		// The decoded node keeps the wire form as its own ID, while rawID gives back alice.
		Value decoded = BNodeOriginTransport.decode(wire);
		System.out.println("encoded: " + wire);
		System.out.println("decoded: " + decoded + " raw=" + BNodeOrigins.rawID((BNode) decoded));

		// An explain request cancelled while it runs.
		AsyncExplainCoordinator coordinator = new AsyncExplainCoordinator();
		AtomicBoolean connectionClosed = new AtomicBoolean();
		AtomicBoolean remoteCancelled = new AtomicBoolean();
		CountDownLatch running = new CountDownLatch(1);
		// The second argument is the remote cancel action, which cancel runs along with the close
		// action passed to execute.
		AsyncExplainCoordinator.Handle explain = coordinator.register("explain-42", () -> remoteCancelled.set(true));
		// execute takes the close action, then a function that activates the request ID on the
		// body's thread and returns its close, then the body.
		CompletableFuture<String> plan = CompletableFuture.supplyAsync(() -> coordinator.execute(explain,
				() -> connectionClosed.set(true),
				handle -> QueryExplanationRequestContext.activate(handle.getExplainRequestId())::close, () -> {
					System.out.println("explaining: " + QueryExplanationRequestContext.getExplainRequestId());
					running.countDown();
					try {
						Thread.sleep(60_000);
					} catch (InterruptedException e) {
						// Cancelled: the coordinator discards whatever is returned now.
					}
					return "plan";
				}));
		// Waiting on the latch makes the cancel land while the body is inside its sleep.
		running.await();
		// This prints true because the ID names an active request, and the cancel interrupts the
		// sleeping body.
		System.out.println("cancel: " + coordinator.cancel("explain-42"));
		// plan.get() yields null, and both the connection close and the remote cancel have run.
		System.out.println("explain: result=" + plan.get() + " connectionClosed=" + connectionClosed.get()
				+ " remoteCancelled=" + remoteCancelled.get());
		coordinator.complete(explain);
	}
}
