// Stand-in for the framework's RDFFormat: the RDF serialisation formats.
package org.eclipse.rdf4j.rio;

import org.eclipse.rdf4j.common.lang.FileFormat;

public class RDFFormat extends FileFormat {

	public static final RDFFormat RDFXML = new RDFFormat("RDF/XML", "application/rdf+xml");

	public static final RDFFormat TRIX = new RDFFormat("TriX", "application/trix");

	public static final RDFFormat JSONLD = new RDFFormat("JSON-LD", "application/ld+json");

	public static final RDFFormat NDJSONLD = new RDFFormat("NDJSON-LD", "application/x-ld+ndjson");

	public static final RDFFormat RDFJSON = new RDFFormat("RDF/JSON", "application/rdf+json");

	public static final RDFFormat TURTLE = new RDFFormat("Turtle", "text/turtle");

	public static final RDFFormat N3 = new RDFFormat("N3", "text/n3");

	public static final RDFFormat TRIG = new RDFFormat("TriG", "application/trig");

	public static final RDFFormat NTRIPLES = new RDFFormat("N-Triples", "application/n-triples");

	public static final RDFFormat NQUADS = new RDFFormat("N-Quads", "application/n-quads");

	/**
	 * Private here; the library's public constructors also take file extensions, charset and
	 * namespace and context support flags.
	 */
	private RDFFormat(String name, String... mimeTypes) {
		super(name, mimeTypes);
	}
}
