// Stand-in for the framework's IteratingGraphQueryResult: a graph result over an iteration of statements.
package org.eclipse.rdf4j.query.impl;

import java.util.Map;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.query.GraphQueryResult;

public class IteratingGraphQueryResult implements GraphQueryResult {

	private final Map<String, String> namespaces;
	private final CloseableIteration<? extends Statement> statements;

	public IteratingGraphQueryResult(Map<String, String> namespaces, CloseableIteration<? extends Statement> statements) {
		this.namespaces = Map.copyOf(namespaces);
		this.statements = statements;
	}

	@Override
	public Map<String, String> getNamespaces() {
		return namespaces;
	}

	@Override
	public boolean hasNext() {
		return statements.hasNext();
	}

	@Override
	public Statement next() {
		return statements.next();
	}

	@Override
	public void close() {
		statements.close();
	}
}
