// Stand-in for the framework's TupleQueryResult: an iteration of solutions with their binding names.
package org.eclipse.rdf4j.query;

import java.util.List;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;

public interface TupleQueryResult extends CloseableIteration<BindingSet> {

	List<String> getBindingNames();
}
