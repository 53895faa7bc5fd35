// Stand-in for the framework's SimpleValueFactory: plain values that are equal by content.
package org.eclipse.rdf4j.model.impl;

import java.util.Objects;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;

public final class SimpleValueFactory implements ValueFactory {

	private static final SimpleValueFactory INSTANCE = new SimpleValueFactory();

	private SimpleValueFactory() {
	}

	public static SimpleValueFactory getInstance() {
		return INSTANCE;
	}

	@Override
	public IRI createIRI(String iri) {
		// Only null is rejected; the library's factory also rejects a string that is not an
		// absolute IRI.
		return new SimpleIRI(Objects.requireNonNull(iri, "IRI was null"));
	}

	@Override
	public BNode createBNode(String id) {
		return new SimpleBNode(Objects.requireNonNull(id, "Blank node id was null"));
	}

	@Override
	public TripleTerm createTripleTerm(Resource subject, IRI predicate, Value object) {
		return new SimpleTripleTerm(subject, predicate, object);
	}

	@Override
	public Statement createStatement(Resource subject, IRI predicate, Value object, Resource context) {
		return new SimpleStatement(subject, predicate, object, context);
	}

	/**
	 * Record equality matches only this class; the library's IRIs equal any IRI with the same
	 * string.
	 */
	private record SimpleIRI(String iri) implements IRI {

		@Override
		public String toString() {
			return "<" + iri + ">";
		}
	}

	private static final class SimpleBNode implements BNode {

		private final String id;

		private SimpleBNode(String id) {
			this.id = id;
		}

		@Override
		public String getID() {
			return id;
		}

		// Any blank node with the same ID is equal, whatever its class.
		@Override
		public boolean equals(Object other) {
			return other instanceof BNode && id.equals(((BNode) other).getID());
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public String toString() {
			return "_:" + id;
		}
	}

	private record SimpleTripleTerm(Resource subject, IRI predicate, Value object) implements TripleTerm {

		@Override
		public Resource getSubject() {
			return subject;
		}

		@Override
		public IRI getPredicate() {
			return predicate;
		}

		@Override
		public Value getObject() {
			return object;
		}
	}

	private record SimpleStatement(Resource subject, IRI predicate, Value object, Resource context)
			implements Statement {

		@Override
		public Resource getSubject() {
			return subject;
		}

		@Override
		public IRI getPredicate() {
			return predicate;
		}

		@Override
		public Value getObject() {
			return object;
		}

		@Override
		public Resource getContext() {
			return context;
		}
	}
}
