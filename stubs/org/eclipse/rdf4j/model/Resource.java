// Stand-in for the framework's Resource: a term that can be a subject or a context.
package org.eclipse.rdf4j.model;

public interface Resource extends Value {
}
