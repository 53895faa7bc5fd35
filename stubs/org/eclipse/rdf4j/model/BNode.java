// Stand-in for the framework's BNode: a blank node, equal to any blank node with the same ID, hashed by its ID.
package org.eclipse.rdf4j.model;

public interface BNode extends Resource {

	String getID();
}
