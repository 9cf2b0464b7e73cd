package org.bitbucket.teltarex.visualise.dot;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.model.dfa.TraceDFA;
import org.jgrapht.graph.DefaultEdge;

/**
 * Writes machines as Graphviz dot graphs.
 */
public class DotGraphWithLabels {

	/**
	 * @return the digraph of the machine, with one edge per pair of states that
	 *         carries the labels of all the transitions between them
	 */
	@SuppressWarnings("rawtypes")
	public static String summaryDotGraph(Machine m) {
		TraceDFA automaton = m.getAutomaton();
		// Insertion order lists edges by their first transition. The TreeSet sorts the labels and
		// drops duplicates.
		Map<String, TreeSet<String>> edges = new LinkedHashMap<String, TreeSet<String>>();
		for (Object o : automaton.getTransitions()) {
			DefaultEdge transition = (DefaultEdge) o;
			String edge = automaton.getTransitionSource(transition) + " -> " + automaton.getTransitionTarget(transition);
			if (!edges.containsKey(edge)) {
				edges.put(edge, new TreeSet<String>());
			}
			edges.get(edge).add(automaton.getTransitionData(transition).getLabel());
		}
		StringBuilder dot = new StringBuilder("digraph Automaton {\n");
		// Only the initial state is marked; acceptance is not shown.
		dot.append("  " + automaton.getInitialState() + " [shape=doublecircle];\n");
		for (Map.Entry<String, TreeSet<String>> edge : edges.entrySet()) {
			// "\\n" writes \n, which dot reads as a line break inside the label.
			dot.append("  " + edge.getKey() + " [label=\"" + String.join("\\n", edge.getValue()) + "\"];\n");
		}
		return dot.append("}").toString();
	}
}
