package org.bitbucket.teltarex.tracedata.readers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bitbucket.teltarex.tracedata.TraceElement;
import org.bitbucket.teltarex.tracedata.TraceSet;

/**
 * Reads a trace file: a line "types", one declaration per line, then the
 * traces, each begun by a line starting with "trace" and followed by one event
 * per line.
 */
public class TraceReader {

	/**
	 * @param tokenizer
	 *            the pattern that splits a line into the event name and its
	 *            argument (the rest of the line)
	 * @return the traces, less the events whose name has no declaration
	 */
	public static TraceSet readTraceFile(String file, String tokenizer) throws IOException {
		TraceSet traceSet = new TraceSet();
		Set<String> declared = new HashSet<String>();
		List<TraceElement> trace = null;
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line;
		while ((line = br.readLine()) != null) {
			line = line.trim();
			// "types" is skipped only before the first trace; inside a trace it is read as an
			// event.
			if (line.isEmpty() || (trace == null && line.equals("types"))) {
				continue;
			}
			// Any line starting with "trace" begins a new trace, even in the types section.
			if (line.startsWith("trace")) {
				trace = new ArrayList<TraceElement>();
				traceSet.addTrace(trace);
				continue;
			}
			// The limit of 2 keeps the rest of the line as the argument. With "\\s+", "rewrite H
			// in H0" gives "rewrite" and "H in H0".
			String[] event = line.split(tokenizer, 2);
			if (trace == null) {
				// Only the name is kept, so "rewrite p1:S" declares "rewrite".
				declared.add(event[0]);
			} else if (declared.contains(event[0])) {
				trace.add(new TraceElement(event[0], event.length > 1 ? event[1] : null));
			}
		}
		br.close();
		return traceSet;
	}
}
