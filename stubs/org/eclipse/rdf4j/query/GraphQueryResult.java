// Stand-in for the framework's GraphQueryResult: an iteration of statements with their namespaces.
package org.eclipse.rdf4j.query;

import java.util.Map;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Statement;

public interface GraphQueryResult extends CloseableIteration<Statement> {

	Map<String, String> getNamespaces();
}
