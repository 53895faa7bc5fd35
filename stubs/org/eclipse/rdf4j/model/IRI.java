// Stand-in for the framework's IRI: a named resource.
package org.eclipse.rdf4j.model;

public interface IRI extends Resource {
}
