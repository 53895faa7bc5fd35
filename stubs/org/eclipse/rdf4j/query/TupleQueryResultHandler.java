// Stand-in for the framework's TupleQueryResultHandler: receives a tuple result as a stream of events.
package org.eclipse.rdf4j.query;

import java.util.List;

public interface TupleQueryResultHandler {

	void handleBoolean(boolean value) throws QueryResultHandlerException;

	void handleLinks(List<String> linkUrls) throws QueryResultHandlerException;

	void startQueryResult(List<String> bindingNames) throws TupleQueryResultHandlerException;

	void endQueryResult() throws TupleQueryResultHandlerException;

	void handleSolution(BindingSet bindingSet) throws TupleQueryResultHandlerException;
}
