/*
 * Tests the red-blue merger that Mint.getInference builds, after writing K and PREFIX_CLOSED into
 * the process-wide Configuration. Traces of bare event names check when states merge. A theory
 * read through Examples checks that merging shrinks the prefix tree and keeps the step text in the
 * payloads.
 */
package org.bitbucket.teltarex.inference.efsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bitbucket.teltarex.app.Configuration;
import org.bitbucket.teltarex.app.Mint;
import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.model.dfa.TraceDFA;
import org.bitbucket.teltarex.proofs.Examples;
import org.bitbucket.teltarex.proofs.io.ProofScriptProcessor;
import org.bitbucket.teltarex.tracedata.TraceElement;
import org.bitbucket.teltarex.tracedata.TraceSet;
import org.jgrapht.graph.DefaultEdge;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RedBlueMergerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theoryTracesGiveASmallerModelThatKeepsTheStepText() throws Exception {
		ProofScriptProcessor psp = Examples.read("natlemmas.v");
		TraceSet traces = Examples.traces(psp, psp.proofs, folder.newFile("trace"));
		Machine prefixTree = infer(traces, 1, true).getState();
		int prefixTreeStates = prefixTree.getAutomaton().getStates().size();

		// A second merger is built because infer() rewrites the same automaton object that
		// getState() returned for the first.
		AbstractMerger merger = infer(traces, 1, true);
		Machine m = merger.infer();

		assertTrue(m.getAutomaton().getStates().size() < prefixTreeStates);
		assertTrue(steps(m).contains("assert (H : n + 0 = n) by (destruct n as [| m]; simpl; auto)"));
	}

	@Test
	public void statesMergeOnlyWhenTheyShareAnOutgoingPathOfLengthK() throws Exception {
		// after "a" and after "c" the paths differ; both ends have no path at all
		TraceDFA automaton = infer(traceSet("a b", "c d"), 1, true).infer().getAutomaton();

		// With K=1 the prefix tree is 0-a->1-b->2 and 0-c->3-d->4. States 0, 1, 2 and 3 all turn
		// red, since their one-label paths differ or only one side has any. State 4 then merges
		// into 2.
		assertEquals(4, automaton.getStates().size());
		assertEquals(target(automaton, "b"), target(automaton, "d"));
	}

	@Test
	public void acceptingStatesNeverMergeWithOthersUnlessPrefixClosed() throws Exception {
		// When prefix closed, every state accepts, so 1 shares path a with 0 and merges into it.
		// The duplicate a transitions this leaves then pull 2 into 0, giving one state with a
		// loop.
		assertEquals(1, infer(traceSet("a", "a a"), 1, true).infer().getAutomaton().getStates().size());
		// Otherwise only 1 and 2 accept, so neither can merge into 0, and 2 has no path to share
		// with 1.
		assertEquals(3, infer(traceSet("a", "a a"), 1, false).infer().getAutomaton().getStates().size());
	}

	/**
	 * The merger's constructors read PREFIX_CLOSED and K, so both are set on the shared
	 * Configuration first. Each call sets every value, because earlier tests leave theirs behind.
	 */
	private AbstractMerger infer(TraceSet traces, int k, boolean prefixClosed) {
		Configuration configuration = Configuration.getInstance();
		configuration.STRATEGY = Configuration.Strategy.redblue;
		configuration.K = k;
		configuration.PREFIX_CLOSED = prefixClosed;
		return Mint.getInference(traces);
	}

	private TraceSet traceSet(String... traces) {
		TraceSet traceSet = new TraceSet();
		for (String trace : traces) {
			List<TraceElement> elements = new ArrayList<TraceElement>();
			for (String event : trace.split(" ")) {
				elements.add(new TraceElement(event, null));
			}
			traceSet.addTrace(elements);
		}
		return traceSet;
	}

	private Integer target(TraceDFA automaton, String label) {
		for (Object transition : automaton.getTransitions()) {
			if (automaton.getTransitionData((DefaultEdge) transition).getLabel().equals(label)) {
				return automaton.getTransitionTarget((DefaultEdge) transition);
			}
		}
		return null;
	}

	/**
	 * @return the steps in the model's payloads, as the searches send them to
	 *         Coq
	 */
	@SuppressWarnings("unchecked")
	private Set<String> steps(Machine m) {
		Set<String> steps = new HashSet<String>();
		TraceDFA automaton = m.getAutomaton();
		for (Object transition : automaton.getTransitions()) {
			for (TraceElement te : (Set<TraceElement>) automaton.getTransitionData((DefaultEdge) transition).getPayLoad()) {
				// Removing p1= turns name p1=arg back into name arg, and then the colon and bar
				// markers are decoded.
				steps.add(te.toString().replaceAll("p1=", "").replaceAll("<colon>", ":").replaceAll("<bar>", "|"));
			}
		}
		return steps;
	}
}
