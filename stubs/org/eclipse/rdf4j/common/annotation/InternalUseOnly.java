// Stand-in for the framework's InternalUseOnly annotation: marks an API meant for the framework's own modules.
package org.eclipse.rdf4j.common.annotation;

public @interface InternalUseOnly {
}
