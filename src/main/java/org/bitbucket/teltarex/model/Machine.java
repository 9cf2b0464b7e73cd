package org.bitbucket.teltarex.model;

import org.bitbucket.teltarex.model.dfa.TraceDFA;

/**
 * A state machine model, held as its automaton.
 */
@SuppressWarnings("rawtypes")
public interface Machine {

	/**
	 * Raw type, so callers cast the transition data to the payload type they expect.
	 */
	TraceDFA getAutomaton();

	void setAutomaton(TraceDFA automaton);
}
