// Stand-in for the framework's ConvertingIteration: converts each element of a source iteration and closes it.
package org.eclipse.rdf4j.common.iteration;

import java.util.Objects;

public abstract class ConvertingIteration<S, T> implements CloseableIteration<T> {

	private final CloseableIteration<? extends S> source;

	protected ConvertingIteration(CloseableIteration<? extends S> source) {
		this.source = Objects.requireNonNull(source, "Source iteration was null");
	}

	protected abstract T convert(S sourceObject);

	@Override
	public boolean hasNext() {
		return source.hasNext();
	}

	@Override
	public T next() {
		return convert(source.next());
	}

	@Override
	public void close() {
		source.close();
	}
}
