package org.bitbucket.teltarex.inference.efsm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.bitbucket.teltarex.app.Configuration;
import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.tracedata.TraceSet;
import org.jgrapht.graph.DefaultEdge;

/**
 * Red-blue state merging. The initial state is red; the blue states are the
 * targets of red states' transitions that are not red. Each blue state in turn
 * is merged into the first red state it is compatible with, or else coloured
 * red, until no blue state is left. Two states are compatible when they share
 * an outgoing path of K labels (or neither has a path that long) and both or
 * neither are accepting.
 */
public class RedBlueMerger extends AbstractMerger {
	/**
	 * The K setting, read once when the merger is built.
	 */
	private int k;
	/**
	 * Red states in the order they turned red; a blue state is tried against them in this order.
	 */
	private List<Integer> red = new ArrayList<Integer>();

	public RedBlueMerger(TraceSet traces) {
		super(traces);
		k = Configuration.getInstance().K;
	}

	public Machine infer() {
		red.add(automaton.getInitialState());
		// A TreeSet, so the lowest-numbered blue state, the earliest created, is taken first.
		TreeSet<Integer> blue = getBlueStates();
		while (!blue.isEmpty()) {
			Integer b = blue.first();
			boolean merged = false;
			for (Integer r : red) {
				if (compatible(r, b)) {
					merge(r, b);
					merged = true;
					break;
				}
			}
			if (!merged) {
				red.add(b);
			}
			// Recomputed after each step, since a merge or a new red state changes which states
			// are blue.
			blue = getBlueStates();
		}
		return state;
	}

	/**
	 * Keeps red naming current states. A red state merged into another red one leaves the list;
	 * one merged into a non-red state is replaced by that state.
	 */
	protected void mergedState(Integer keep, Integer drop) {
		int pos = red.indexOf(drop);
		if (pos >= 0 && red.contains(keep)) {
			red.remove(pos);
		} else if (pos >= 0) {
			red.set(pos, keep);
		}
	}

	private TreeSet<Integer> getBlueStates() {
		TreeSet<Integer> blue = new TreeSet<Integer>();
		for (Integer r : red) {
			for (DefaultEdge transition : automaton.getOutgoingTransitions(r)) {
				blue.add(automaton.getTransitionTarget(transition));
			}
		}
		// Targets that are red, loops included, are not blue.
		blue.removeAll(red);
		return blue;
	}

	private boolean compatible(Integer a, Integer b) {
		// An accepting state never merges with a non-accepting one.
		if (accepting.contains(a) != accepting.contains(b)) {
			return false;
		}
		Set<List<String>> pathsA = getPaths(a, k), pathsB = getPaths(b, k);
		// A state with no path of length k matches only another such state.
		if (pathsA.isEmpty() || pathsB.isEmpty()) {
			return pathsA.isEmpty() && pathsB.isEmpty();
		}
		return !Collections.disjoint(pathsA, pathsB);
	}

	/**
	 * @return the label sequences of the outgoing paths of the given length
	 */
	private Set<List<String>> getPaths(Integer s, int length) {
		Set<List<String>> paths = new HashSet<List<String>>();
		// With k = 0 each state has just the one empty path, so any two states with equal
		// acceptance are compatible.
		if (length == 0) {
			paths.add(new ArrayList<String>());
			return paths;
		}
		for (DefaultEdge transition : automaton.getOutgoingTransitions(s)) {
			for (List<String> rest : getPaths(automaton.getTransitionTarget(transition), length - 1)) {
				// Each recursive call builds fresh lists, so prepending in place changes no other
				// path. Loops are followed until the length runs out.
				rest.add(0, automaton.getTransitionData(transition).getLabel());
				paths.add(rest);
			}
		}
		return paths;
	}
}
