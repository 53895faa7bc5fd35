// Stand-in for the framework's RioSetting: a writer setting, identified by the instance, with a default value.
package org.eclipse.rdf4j.rio;

public interface RioSetting<T> {

	T getDefaultValue();
}
