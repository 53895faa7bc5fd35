// Stand-in for the framework's RDFHandler: receives RDF as a stream of events.
package org.eclipse.rdf4j.rio;

import org.eclipse.rdf4j.model.Statement;

public interface RDFHandler {

	void startRDF();

	void endRDF();

	void handleNamespace(String prefix, String uri);

	void handleStatement(Statement statement);

	void handleComment(String comment);
}
