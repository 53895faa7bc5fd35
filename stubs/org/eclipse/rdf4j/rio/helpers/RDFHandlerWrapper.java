// Stand-in for the framework's RDFHandlerWrapper: forwards every event to the wrapped handler.
package org.eclipse.rdf4j.rio.helpers;

import java.util.Objects;

import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.rio.RDFHandler;

public class RDFHandlerWrapper implements RDFHandler {

	private final RDFHandler handler;

	/**
	 * One handler here; the library accepts several and forwards each event to all.
	 */
	public RDFHandlerWrapper(RDFHandler handler) {
		this.handler = Objects.requireNonNull(handler, "Handler was null");
	}

	@Override
	public void startRDF() {
		handler.startRDF();
	}

	@Override
	public void endRDF() {
		handler.endRDF();
	}

	@Override
	public void handleNamespace(String prefix, String uri) {
		handler.handleNamespace(prefix, uri);
	}

	@Override
	public void handleStatement(Statement statement) {
		handler.handleStatement(statement);
	}

	@Override
	public void handleComment(String comment) {
		handler.handleComment(comment);
	}
}
