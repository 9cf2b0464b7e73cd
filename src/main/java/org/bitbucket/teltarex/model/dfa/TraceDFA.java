package org.bitbucket.teltarex.model.dfa;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DirectedPseudograph;

/**
 * An automaton over Integer states, held as a directed multigraph: two states
 * may be joined by several transitions, and a state may have loops. Each
 * transition has its TransitionData.
 */
public class TraceDFA<T> implements Cloneable {
	/**
	 * A pseudograph allows parallel transitions and loops, which merging creates before it joins
	 * equal labels.
	 */
	private DirectedPseudograph<Integer, DefaultEdge> structure = new DirectedPseudograph<Integer, DefaultEdge>(DefaultEdge.class);
	/**
	 * DefaultEdge compares by identity, so each transition keys its own data, even between the
	 * same two states.
	 */
	private Map<DefaultEdge, TransitionData<T>> transitions = new HashMap<DefaultEdge, TransitionData<T>>();
	private Integer initialState;

	public TraceDFA(Integer initialState) {
		this.initialState = initialState;
		structure.addVertex(initialState);
	}

	public Integer getInitialState() {
		return initialState;
	}

	public Set<Integer> getStates() {
		return structure.vertexSet();
	}

	public Set<DefaultEdge> getTransitions() {
		return structure.edgeSet();
	}

	/**
	 * @return a copy of the state's outgoing transitions, in the order they
	 *         were added
	 */
	public Set<DefaultEdge> getOutgoingTransitions(Integer state) {
		// Copying lets callers add or remove transitions while they iterate.
		return new LinkedHashSet<DefaultEdge>(structure.outgoingEdgesOf(state));
	}

	public Set<DefaultEdge> getIncomingTransitions(Integer state) {
		return new LinkedHashSet<DefaultEdge>(structure.incomingEdgesOf(state));
	}

	public TransitionData<T> getTransitionData(DefaultEdge transition) {
		return transitions.get(transition);
	}

	public Integer getTransitionSource(DefaultEdge transition) {
		return structure.getEdgeSource(transition);
	}

	public Integer getTransitionTarget(DefaultEdge transition) {
		return structure.getEdgeTarget(transition);
	}

	/**
	 * Missing states are added. An existing transition with the same label is not checked, so
	 * keeping the automaton deterministic is up to the caller.
	 */
	public DefaultEdge addTransition(Integer source, Integer target, TransitionData<T> data) {
		structure.addVertex(source);
		structure.addVertex(target);
		DefaultEdge transition = structure.addEdge(source, target);
		transitions.put(transition, data);
		return transition;
	}

	public void removeTransition(DefaultEdge transition) {
		structure.removeEdge(transition);
		transitions.remove(transition);
	}

	/**
	 * The data is dropped first, because removing the vertex also removes its edges from the
	 * graph.
	 */
	public void removeState(Integer state) {
		for (DefaultEdge transition : structure.edgesOf(state)) {
			transitions.remove(transition);
		}
		structure.removeVertex(state);
	}

	/**
	 * @return a copy with its own graph, sharing the transitions' data
	 */
	public TraceDFA<T> clone() {
		// The constructor adds the initial state; the loop adds the rest, including states without
		// transitions.
		TraceDFA<T> copy = new TraceDFA<T>(initialState);
		for (Integer state : getStates()) {
			copy.structure.addVertex(state);
		}
		for (DefaultEdge transition : getTransitions()) {
			// Data objects are shared, so a payload changed through the copy changes in the
			// original too.
			copy.addTransition(getTransitionSource(transition), getTransitionTarget(transition), getTransitionData(transition));
		}
		return copy;
	}
}
