// Stand-in for the framework's ValueFactory: creates the values and statements the library rewrites.
package org.eclipse.rdf4j.model;

public interface ValueFactory {

	IRI createIRI(String iri);

	BNode createBNode(String id);

	TripleTerm createTripleTerm(Resource subject, IRI predicate, Value object);

	Statement createStatement(Resource subject, IRI predicate, Value object, Resource context);
}
