// Stand-in for the framework's BindingSet: one query solution, iterable over its bindings.
package org.eclipse.rdf4j.query;

public interface BindingSet extends Iterable<Binding> {

	int size();
}
