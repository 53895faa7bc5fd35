// Stand-in for the framework's BooleanQueryResultFormat: the formats of boolean query results.
package org.eclipse.rdf4j.query.resultio;

import org.eclipse.rdf4j.common.lang.FileFormat;

public class BooleanQueryResultFormat extends FileFormat {

	public static final BooleanQueryResultFormat SPARQL = new BooleanQueryResultFormat("SPARQL/XML",
			"application/sparql-results+xml");

	public static final BooleanQueryResultFormat JSON = new BooleanQueryResultFormat("SPARQL/JSON",
			"application/sparql-results+json");

	/**
	 * Private here; the library lets callers create new formats.
	 */
	private BooleanQueryResultFormat(String name, String... mimeTypes) {
		super(name, mimeTypes);
	}
}
