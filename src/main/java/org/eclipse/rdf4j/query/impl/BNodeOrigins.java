package org.eclipse.rdf4j.query.impl;

import java.util.Objects;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.ValueFactory;

/**
 * Tells the blank-node origin encoder where a node came from: only a node decoded as a stored reference stays a
 * reference, so it keeps its wire form through decode and encode; every other node is scoped to the response that
 * encodes it.
 */
public final class BNodeOrigins {

	public BNodeOrigins(ValueFactory factory) {
		Objects.requireNonNull(factory, "Value factory was null");
	}

	/**
	 * A decoded node's raw identifier, so that a re-encoded node is not wrapped twice; any other node's own ID.
	 */
	public static String rawID(BNode node) {
		return node instanceof RepositoryBNode ? ((RepositoryBNode) node).getRawID() : node.getID();
	}

	public boolean isReference(BNode node) {
		return node instanceof RepositoryBNode && ((RepositoryBNode) node).isStored();
	}
}
