// Stand-in for the framework's FileFormat: a named format with its MIME types, the first being the default.
package org.eclipse.rdf4j.common.lang;

import java.util.List;
import java.util.Objects;

public class FileFormat {

	private final String name;
	private final List<String> mimeTypes;

	public FileFormat(String name, String... mimeTypes) {
		this.name = Objects.requireNonNull(name, "Name was null");
		this.mimeTypes = List.of(mimeTypes);
	}

	public String getDefaultMIMEType() {
		return mimeTypes.isEmpty() ? null : mimeTypes.get(0);
	}

	@Override
	public String toString() {
		return name;
	}
}
