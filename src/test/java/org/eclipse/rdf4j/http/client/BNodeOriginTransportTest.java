/*
 * Checks the blank-node origin wire forms. Encoding rewrites blank nodes in tuple rows, statements
 * and nested triple terms to rdf4jbo1_u_ IDs scoped per encoder, and decoding turns them back into
 * nodes that carry their raw ID. Stored rdf4jbo1_s_ references keep their form through a decode
 * and encode, malformed forms are refused, and inputs without blank nodes come back as the same
 * object.
 */
package org.eclipse.rdf4j.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.impl.BNodeOrigins;
import org.eclipse.rdf4j.query.impl.IteratingGraphQueryResult;
import org.eclipse.rdf4j.query.impl.IteratingTupleQueryResult;
import org.eclipse.rdf4j.query.impl.MapBindingSet;
import org.junit.jupiter.api.Test;

class BNodeOriginTransportTest {

	private static final ValueFactory VALUES = SimpleValueFactory.getInstance();
	private static final IRI KNOWS = VALUES.createIRI("http://example.org/knows");
	private static final String SCOPE = "123e4567-e89b-12d3-a456-426614174000";

	/**
	 * Wraps a list as a closeable iteration with a no-op close, so list fixtures can back the
	 * iterating query results.
	 */
	private static <E> CloseableIteration<E> iterate(List<E> items) {
		Iterator<E> iterator = items.iterator();
		return new CloseableIteration<>() {
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public E next() {
				return iterator.next();
			}

			@Override
			public void close() {
			}
		};
	}

	private static <E> List<E> drain(CloseableIteration<E> iteration) {
		List<E> items = new ArrayList<>();
		iteration.forEachRemaining(items::add);
		return items;
	}

	private static String wire(Value value) {
		return ((BNode) value).getID();
	}

	@Test
	void tupleAndGraphResultsCarryBlankNodeOriginsAcrossTheWire() {
		MapBindingSet row = new MapBindingSet(2);
		row.setBinding("person", VALUES.createBNode("b1"));
		row.setBinding("knows", KNOWS);
		// The subject reuses raw ID b1 from the row, so the test can check that one encoder maps
		// it to the same wire ID in both results.
		Statement statement = VALUES.createStatement(VALUES.createBNode("b1"), KNOWS,
				VALUES.createTripleTerm(VALUES.createBNode("b2"), KNOWS, KNOWS), null);
		UnaryOperator<Value> encoder = BNodeOriginTransport.encoder(VALUES);

		// map wraps the result; its binding names and namespaces pass through unchanged, as
		// asserted below.
		TupleQueryResult tuples = BNodeOriginTransport.map(new IteratingTupleQueryResult(List.of("person", "knows"),
				iterate(List.<BindingSet>of(row))), encoder);
		GraphQueryResult graph = BNodeOriginTransport.map(new IteratingGraphQueryResult(Map.of("ex", "http://ex/"),
				iterate(List.of(statement))), encoder);
		List<BindingSet> encodedRows = drain(tuples);
		Statement encoded = drain(graph).get(0);

		assertEquals(List.of("person", "knows"), tuples.getBindingNames());
		assertEquals(Map.of("ex", "http://ex/"), graph.getNamespaces());
		Value encodedPerson = encodedRows.get(0).iterator().next().getValue();
		// The expected form is the prefix, then a 36-character lowercase scope, then the suffix
		// this encoding gives raw ID b1.
		assertTrue(wire(encodedPerson).matches("rdf4jbo1_u_[0-9a-f-]{36}_YjE"), wire(encodedPerson));
		assertEquals(encodedPerson, encoded.getSubject());
		assertTrue(wire(((TripleTerm) encoded.getObject()).getSubject()).startsWith("rdf4jbo1_u_"));

		// Mapping with decode rewrites the subject and the triple term's subject, and leaves IRIs
		// as the same objects.
		Statement decoded = BNodeOriginTransport.map(encoded, BNodeOriginTransport::decode);
		assertEquals("b1", BNodeOrigins.rawID((BNode) decoded.getSubject()));
		// The decoded node is still equal to the encoded one, since a decoded node answers the
		// wire ID.
		assertEquals(encodedPerson, decoded.getSubject());
		TripleTerm quoted = (TripleTerm) decoded.getObject();
		assertEquals("b2", BNodeOrigins.rawID((BNode) quoted.getSubject()));
		assertSame(KNOWS, quoted.getObject());
	}

	@Test
	void transientNodesAreScopedPerEncoderWhileStoredReferencesKeepTheirWireForm() {
		Value local = VALUES.createBNode("b1");
		Value first = BNodeOriginTransport.encoder(VALUES).apply(local);
		// Each new encoder draws its own scope, so one local node encodes differently twice.
		assertNotEquals(first, BNodeOriginTransport.encoder(VALUES).apply(local));
		// Re-encoding a decoded node uses its raw ID, so it gets a new scope but the same suffix
		// instead of being wrapped twice.
		Value reEncoded = BNodeOriginTransport.encoder(VALUES).apply(BNodeOriginTransport.decode(first));
		assertNotEquals(first, reEncoded);
		assertTrue(wire(reEncoded).endsWith("_YjE"));

		// A node already in stored form decodes as a stored reference, and encoding keeps that
		// exact ID.
		Value stored = VALUES.createBNode("rdf4jbo1_s_YjE");
		assertEquals("rdf4jbo1_s_YjE",
				wire(BNodeOriginTransport.encoder(VALUES).apply(BNodeOriginTransport.decode(stored))));
	}

	@Test
	void malformedAndNonCanonicalWireFormsAreRefused() {
		// Covers a plain ID, altered stored forms, a scoped form with no raw part, an uppercase
		// scope and a scope too short for the 36-character form.
		List<String> refused = List.of("b1", "rdf4jbo1_s_YjE=", "rdf4jbo1_s_YjF", "rdf4jbo1_s_gA",
				"rdf4jbo1_u_" + SCOPE, "rdf4jbo1_u_" + SCOPE.toUpperCase() + "_YjE", "rdf4jbo1_u_1-1-1-1-1_YjE");
		for (String wire : refused) {
			assertThrows(QueryEvaluationException.class, () -> BNodeOriginTransport.decode(VALUES.createBNode(wire)),
					wire);
		}
		// The same scope in lowercase, with a raw part, is accepted and yields b1.
		assertEquals("b1", BNodeOrigins.rawID((BNode) BNodeOriginTransport.decode(
				VALUES.createBNode("rdf4jbo1_u_" + SCOPE + "_YjE"))));
		// The encoder also refuses a node whose ID is a lone surrogate character.
		assertThrows(QueryEvaluationException.class,
				() -> BNodeOriginTransport.encoder(VALUES).apply(VALUES.createBNode("\uD800")));
	}

	@Test
	void unchangedSolutionsAndStatementsAreReturnedAsTheyAre() {
		MapBindingSet row = new MapBindingSet(1);
		row.setBinding("knows", KNOWS);
		Statement statement = VALUES.createStatement(KNOWS, KNOWS, KNOWS, null);
		UnaryOperator<Value> encoder = BNodeOriginTransport.encoder(VALUES);

		// With no blank nodes present, map returns the very same row and statement.
		assertSame(row, BNodeOriginTransport.map(row, encoder));
		assertSame(statement, BNodeOriginTransport.map(statement, encoder));
	}
}
