// Stand-in for the framework's WriterConfig: the values set for a writer's settings.
package org.eclipse.rdf4j.rio;

import java.util.HashMap;
import java.util.Map;

public class WriterConfig {

	private final Map<RioSetting<?>, Object> values = new HashMap<>();

	public <T> WriterConfig set(RioSetting<T> setting, T value) {
		values.put(setting, value);
		return this;
	}

	/** Returns the value set for the setting, or its default when none was set. */
	@SuppressWarnings("unchecked")
	public <T> T get(RioSetting<T> setting) {
		return values.containsKey(setting) ? (T) values.get(setting) : setting.getDefaultValue();
	}
}
