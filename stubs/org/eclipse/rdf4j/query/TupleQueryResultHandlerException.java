// Stand-in for the framework's TupleQueryResultHandlerException: a tuple result handler failed.
package org.eclipse.rdf4j.query;

public class TupleQueryResultHandlerException extends QueryResultHandlerException {

	private static final long serialVersionUID = 1L;
}
