// Stand-in for the framework's MapBindingSet: a mutable solution that keeps its bindings in insertion order.
package org.eclipse.rdf4j.query.impl;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;

public class MapBindingSet implements BindingSet {

	private final Map<String, Binding> bindings;

	public MapBindingSet(int capacity) {
		bindings = new LinkedHashMap<>(capacity);
	}

	public void addBinding(Binding binding) {
		bindings.put(binding.getName(), binding);
	}

	/** Replaces a binding of the same name in place. */
	public void setBinding(String name, Value value) {
		addBinding(new NamedValue(name, value));
	}

	@Override
	public Iterator<Binding> iterator() {
		return bindings.values().iterator();
	}

	@Override
	public int size() {
		return bindings.size();
	}

	private record NamedValue(String name, Value value) implements Binding {

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Value getValue() {
			return value;
		}
	}
}
