// Stand-in for the framework's QueryResultHandlerException: a result handler failed.
package org.eclipse.rdf4j.query;

public class QueryResultHandlerException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
