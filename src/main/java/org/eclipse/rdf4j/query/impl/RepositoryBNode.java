package org.eclipse.rdf4j.query.impl;

import java.util.Objects;

import org.eclipse.rdf4j.model.BNode;

/**
 * A blank node decoded from the negotiated blank-node origin wire form. It answers the wire identifier, so it never
 * collides with a locally minted node and the nodes of two responses stay apart, and it keeps the raw identifier and
 * whether it was a stored reference for the next encoding.
 */
public final class RepositoryBNode implements BNode {

	private final String wireID;
	private final String rawID;
	private final boolean stored;

	private RepositoryBNode(String wireID, String rawID, boolean stored) {
		this.wireID = Objects.requireNonNull(wireID, "Wire id was null");
		this.rawID = Objects.requireNonNull(rawID, "Raw id was null");
		this.stored = stored;
	}

	public static RepositoryBNode fromNegotiatedResult(String wireID, String rawID, boolean stored) {
		return new RepositoryBNode(wireID, rawID, stored);
	}

	@Override
	public String getID() {
		return wireID;
	}

	String getRawID() {
		return rawID;
	}

	boolean isStored() {
		return stored;
	}

	/**
	 * Equal to any blank node with the same identifier, as blank nodes are.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof BNode && wireID.equals(((BNode) other).getID());
	}

	@Override
	public int hashCode() {
		return wireID.hashCode();
	}

	@Override
	public String toString() {
		return "_:" + wireID;
	}
}
