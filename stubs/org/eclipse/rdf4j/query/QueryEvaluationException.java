// Stand-in for the framework's QueryEvaluationException: a query failed while it was evaluated.
package org.eclipse.rdf4j.query;

public class QueryEvaluationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public QueryEvaluationException(String message) {
		super(message);
	}

	public QueryEvaluationException(String message, Throwable cause) {
		super(message, cause);
	}
}
