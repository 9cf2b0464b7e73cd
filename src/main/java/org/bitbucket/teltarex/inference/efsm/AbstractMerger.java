package org.bitbucket.teltarex.inference.efsm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bitbucket.teltarex.app.Configuration;
import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.model.SimpleMachine;
import org.bitbucket.teltarex.model.dfa.TraceDFA;
import org.bitbucket.teltarex.model.dfa.TransitionData;
import org.bitbucket.teltarex.tracedata.TraceElement;
import org.bitbucket.teltarex.tracedata.TraceSet;
import org.jgrapht.graph.DefaultEdge;

/**
 * Infers a state machine from traces by merging the states of their prefix
 * tree. Each transition is labelled with an event name and carries the trace
 * elements that took it.
 */
public abstract class AbstractMerger {
	/**
	 * Holds the very automaton that merging rewrites, so a Machine taken before infer() changes
	 * along with it.
	 */
	protected Machine state = new SimpleMachine();
	/**
	 * State 0 is the initial state. New states are numbered 1, 2, ... in the order their prefixes
	 * first appear.
	 */
	protected TraceDFA<Set<TraceElement>> automaton = new TraceDFA<Set<TraceElement>>(0);
	/** The states where a trace may end */
	protected Set<Integer> accepting = new HashSet<Integer>();
	/** Each merged away state and the state it went into */
	private Map<Integer, Integer> mergedInto = new HashMap<Integer, Integer>();

	/**
	 * Builds the prefix tree of the traces: one state per distinct prefix, the
	 * empty prefix being the initial state.
	 */
	public AbstractMerger(TraceSet traces) {
		// Read once here, so a later change of the setting does not reach this merger.
		boolean prefixClosed = Configuration.getInstance().PREFIX_CLOSED;
		// The next free state number; 0 is already the initial state.
		int numStates = 1;
		for (List<TraceElement> trace : traces.getTraces()) {
			Integer current = 0;
			for (TraceElement te : trace) {
				// With prefix closure, every state a trace passes through is accepting, the
				// initial state included.
				if (prefixClosed) {
					accepting.add(current);
				}
				// A prefix seen before reuses its transition. For example, traces "a b" and "a c"
				// give states 0 to 3, with one "a" transition out of 0.
				DefaultEdge transition = getTransition(current, te.getName());
				if (transition == null) {
					transition = automaton.addTransition(current, numStates++,
							new TransitionData<Set<TraceElement>>(te.getName(), new LinkedHashSet<TraceElement>()));
				}
				// Every event that took the transition is kept, including equal events from
				// different traces.
				automaton.getTransitionData(transition).getPayLoad().add(te);
				current = automaton.getTransitionTarget(transition);
			}
			// The state where a trace ends is always accepting. For an empty trace this is the
			// initial state.
			accepting.add(current);
		}
		state.setAutomaton(automaton);
	}

	/**
	 * @return the merged machine
	 */
	public abstract Machine infer();

	/**
	 * @return the machine as it stands: the prefix tree before infer(), the
	 *         inferred machine after it
	 */
	public Machine getState() {
		return state;
	}

	/**
	 * Returns the first outgoing transition with the label, or null if there is none.
	 */
	protected DefaultEdge getTransition(Integer source, String label) {
		for (DefaultEdge transition : automaton.getOutgoingTransitions(source)) {
			if (automaton.getTransitionData(transition).getLabel().equals(label)) {
				return transition;
			}
		}
		return null;
	}

	/**
	 * Merges the state drop into the state keep. Where this gives a state two
	 * transitions with one label, their targets are merged as well and the
	 * payloads joined, so the machine stays deterministic.
	 */
	protected void merge(Integer keep, Integer drop) {
		// Merging two states can force their equally labelled targets to merge too; such pairs are
		// queued here instead of handled by recursion.
		LinkedList<Integer[]> toMerge = new LinkedList<Integer[]>();
		toMerge.add(new Integer[] { keep, drop });
		while (!toMerge.isEmpty()) {
			Integer[] pair = toMerge.removeFirst();
			// Either state may already have been merged away by an earlier pair, so both are
			// mapped to the states they now stand in.
			Integer k = find(pair[0]), d = find(pair[1]);
			if (k.equals(d)) {
				continue;
			}
			// The initial state is never dropped. The roles swap so the automaton keeps its
			// initial state.
			if (d.equals(automaton.getInitialState())) {
				Integer tmp = k;
				k = d;
				d = tmp;
			}
			// The transition data is shared, not copied. A loop on d becomes a loop on k.
			for (DefaultEdge transition : automaton.getOutgoingTransitions(d)) {
				Integer target = automaton.getTransitionTarget(transition);
				automaton.addTransition(k, target.equals(d) ? k : target, automaton.getTransitionData(transition));
			}
			// Loops on d were already copied with its outgoing transitions, so skipping them here
			// keeps them from being doubled.
			for (DefaultEdge transition : automaton.getIncomingTransitions(d)) {
				Integer source = automaton.getTransitionSource(transition);
				if (!source.equals(d)) {
					automaton.addTransition(source, k, automaton.getTransitionData(transition));
				}
			}
			// Done only after the copies exist, since removing d also removes every transition
			// touching it.
			automaton.removeState(d);
			// Lets find map later pairs that still name d. There are no cycles, because both d and
			// k are current states here.
			mergedInto.put(d, k);
			// k becomes accepting if either state was.
			if (accepting.remove(d)) {
				accepting.add(k);
			}
			// Runs before k's transitions are joined, so a subclass sees the pair merged before
			// any queued target pairs.
			mergedState(k, d);
			// join the transitions that now share a label
			Map<String, DefaultEdge> byLabel = new HashMap<String, DefaultEdge>();
			// The loop works on a copy of the transitions, so removing them inside it is allowed.
			// For example, with a->2 on k and a->5 copied from d, the payloads join on a->2 and
			// (2, 5) is queued.
			for (DefaultEdge transition : automaton.getOutgoingTransitions(k)) {
				TransitionData<Set<TraceElement>> data = automaton.getTransitionData(transition);
				DefaultEdge first = byLabel.get(data.getLabel());
				if (first == null) {
					byLabel.put(data.getLabel(), transition);
				} else {
					automaton.getTransitionData(first).getPayLoad().addAll(data.getPayLoad());
					toMerge.add(new Integer[] { automaton.getTransitionTarget(first), automaton.getTransitionTarget(transition) });
					automaton.removeTransition(transition);
				}
			}
		}
	}

	/**
	 * Called after the state drop was merged into keep.
	 */
	protected void mergedState(Integer keep, Integer drop) {
	}

	/**
	 * @return the state that the given state now stands in
	 */
	protected Integer find(Integer s) {
		// Follows the chain of merges. A state never merged away is returned as it is.
		while (mergedInto.containsKey(s)) {
			s = mergedInto.get(s);
		}
		return s;
	}
}
