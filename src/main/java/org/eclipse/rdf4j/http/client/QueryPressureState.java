/*
 * Ordered pressure levels; HIGH and CRITICAL both throttle running queries and reject new ones.
 */
package org.eclipse.rdf4j.http.client;

public enum QueryPressureState {
	NORMAL,
	WARN,
	HIGH,
	CRITICAL;

	public boolean throttlesRunningQueries() {
		return this == HIGH || this == CRITICAL;
	}

	public boolean rejectsNewQueries() {
		return throttlesRunningQueries();
	}
}
