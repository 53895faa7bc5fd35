// Stand-in for the framework's Value: any RDF term.
package org.eclipse.rdf4j.model;

public interface Value {
}
