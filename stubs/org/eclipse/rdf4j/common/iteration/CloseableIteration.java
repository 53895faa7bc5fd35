// Stand-in for the framework's CloseableIteration: an iterator over results that holds resources until closed.
package org.eclipse.rdf4j.common.iteration;

import java.util.Iterator;

public interface CloseableIteration<E> extends Iterator<E>, AutoCloseable {

	@Override
	void close();
}
