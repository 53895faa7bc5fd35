// Stand-in for the framework's TripleTerm: a quoted triple used as a value.
package org.eclipse.rdf4j.model;

public interface TripleTerm extends Value {

	Resource getSubject();

	IRI getPredicate();

	Value getObject();
}
