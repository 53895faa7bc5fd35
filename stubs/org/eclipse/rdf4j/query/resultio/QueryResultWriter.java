// Stand-in for the framework's QueryResultWriter: a writer of query results, with its format and settings.
package org.eclipse.rdf4j.query.resultio;

import java.util.Collection;

import org.eclipse.rdf4j.common.lang.FileFormat;
import org.eclipse.rdf4j.rio.RioSetting;
import org.eclipse.rdf4j.rio.WriterConfig;

public interface QueryResultWriter {

	FileFormat getQueryResultFormat();

	WriterConfig getWriterConfig();

	Collection<RioSetting<?>> getSupportedSettings();
}
