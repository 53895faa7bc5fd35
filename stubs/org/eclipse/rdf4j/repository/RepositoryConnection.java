// Stand-in for the framework's RepositoryConnection: here only the close that cancels a running query.
package org.eclipse.rdf4j.repository;

public interface RepositoryConnection extends AutoCloseable {

	@Override
	void close();
}
