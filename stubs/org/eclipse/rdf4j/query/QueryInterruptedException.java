// Stand-in for the framework's QueryInterruptedException: a query was stopped before it finished.
package org.eclipse.rdf4j.query;

public class QueryInterruptedException extends QueryEvaluationException {

	private static final long serialVersionUID = 1L;

	public QueryInterruptedException(String message, Throwable cause) {
		super(message, cause);
	}
}
