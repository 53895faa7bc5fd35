// Stand-in for the framework's Statement: a triple with an optional context, null for the default graph.
package org.eclipse.rdf4j.model;

public interface Statement {

	Resource getSubject();

	IRI getPredicate();

	Value getObject();

	Resource getContext();
}
