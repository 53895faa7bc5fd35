// Stand-in for the framework's TupleQueryResultFormat: the formats of tuple query results.
package org.eclipse.rdf4j.query.resultio;

import org.eclipse.rdf4j.common.lang.FileFormat;

public class TupleQueryResultFormat extends FileFormat {

	public static final TupleQueryResultFormat SPARQL = new TupleQueryResultFormat("SPARQL/XML",
			"application/sparql-results+xml");

	public static final TupleQueryResultFormat JSON = new TupleQueryResultFormat("SPARQL/JSON",
			"application/sparql-results+json");

	public TupleQueryResultFormat(String name, String... mimeTypes) {
		super(name, mimeTypes);
	}
}
