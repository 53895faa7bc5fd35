// Stand-in for the framework's Binding: a named value in a query solution.
package org.eclipse.rdf4j.query;

import org.eclipse.rdf4j.model.Value;

public interface Binding {

	String getName();

	Value getValue();
}
