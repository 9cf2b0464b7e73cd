/*
 * Keeps the automaton it was last given and returns that same object, or null before any set.
 */
package org.bitbucket.teltarex.model;

import org.bitbucket.teltarex.model.dfa.TraceDFA;

@SuppressWarnings("rawtypes")
public class SimpleMachine implements Machine {
	private TraceDFA automaton;

	public TraceDFA getAutomaton() {
		return automaton;
	}

	public void setAutomaton(TraceDFA automaton) {
		this.automaton = automaton;
	}
}
