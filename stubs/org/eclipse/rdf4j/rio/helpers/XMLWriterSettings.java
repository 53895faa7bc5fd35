// Stand-in for the framework's XMLWriterSettings: the setting that writes the XML declaration, on by default.
package org.eclipse.rdf4j.rio.helpers;

import org.eclipse.rdf4j.rio.RioSetting;

public final class XMLWriterSettings {

	public static final RioSetting<Boolean> INCLUDE_XML_PI = () -> Boolean.TRUE;

	private XMLWriterSettings() {
	}
}
