// Stand-in for the framework's IteratingTupleQueryResult: a tuple result over an iteration of solutions.
package org.eclipse.rdf4j.query.impl;

import java.util.List;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.TupleQueryResult;

public class IteratingTupleQueryResult implements TupleQueryResult {

	private final List<String> bindingNames;
	private final CloseableIteration<? extends BindingSet> solutions;

	public IteratingTupleQueryResult(List<String> bindingNames, CloseableIteration<? extends BindingSet> solutions) {
		this.bindingNames = List.copyOf(bindingNames);
		this.solutions = solutions;
	}

	@Override
	public List<String> getBindingNames() {
		return bindingNames;
	}

	@Override
	public boolean hasNext() {
		return solutions.hasNext();
	}

	@Override
	public BindingSet next() {
		return solutions.next();
	}

	@Override
	public void close() {
		solutions.close();
	}
}
