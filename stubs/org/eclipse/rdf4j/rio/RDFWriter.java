// Stand-in for the framework's RDFWriter: a writer of RDF, with its format and settings.
package org.eclipse.rdf4j.rio;

import java.util.Collection;

public interface RDFWriter {

	RDFFormat getRDFFormat();

	WriterConfig getWriterConfig();

	Collection<RioSetting<?>> getSupportedSettings();
}
