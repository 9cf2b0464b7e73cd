package org.bitbucket.teltarex.tracedata;

import java.util.ArrayList;
import java.util.List;

/**
 * The traces read from a trace file, each a list of events in order.
 */
public class TraceSet {
	/**
	 * Kept in the order added, which is the order the prefix tree numbers its states.
	 */
	private List<List<TraceElement>> traces = new ArrayList<List<TraceElement>>();

	public void addTrace(List<TraceElement> trace) {
		traces.add(trace);
	}

	public List<List<TraceElement>> getTraces() {
		return traces;
	}
}
