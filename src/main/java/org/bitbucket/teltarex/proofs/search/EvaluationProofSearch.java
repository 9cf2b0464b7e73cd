package org.bitbucket.teltarex.proofs.search;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Exchanger;

import org.apache.log4j.Logger;
import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.model.dfa.TraceDFA;
import org.bitbucket.teltarex.model.dfa.TransitionData;
import org.bitbucket.teltarex.tracedata.TraceElement;
import org.jgrapht.graph.DefaultEdge;

/**
 * The proof search of the evaluations: a breadth-first search for a proof over
 * the machine's automaton, as in ProofGeneralProofSearch, with coqtop loading
 * the prev_&lt;lemma name&gt;.v file the validators write, at most limit steps
 * sent to Coq, and a result that tells how the proof was found.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class EvaluationProofSearch implements Callable<ExperimentResult> {

	private static final Logger LOGGER = Logger.getLogger(EvaluationProofSearch.class.getName());

	// Its automaton is rewritten by expandTransitions, so the machine must not be shared with
	// another search.
	private Machine machine;
	private HashSet<String> theories;
	private int limit;
	private String lemma, lemmaName, theory, strategy;
	private long inferenceTime;
	// Passes the turn between this thread and the gobbler. Each send waits here until the gobbler
	// has judged Coq's answer.
	private Exchanger<Boolean> exchanger = new Exchanger<Boolean>();
	private StreamGobblerThread gobbler;
	private PrintWriter out;
	private int numSuccessTactics = 0, numFailedTactics = 0;

	/**
	 * @param m
	 *            the model to search; its automaton is rewritten as the search
	 *            goes, so give it a copy
	 * @param theories
	 *            compiled theories for coqtop to require
	 * @param limit
	 *            the most steps to send to Coq
	 */
	public EvaluationProofSearch(Machine m, HashSet<String> theories, int limit) {
		machine = m;
		this.theories = theories;
		this.limit = limit;
	}

	// setLemma and setLemmaName must be called first. Each call starts its own coqtop and destroys
	// it before any normal return.
	public ExperimentResult call() throws Exception {
		long startTime = System.currentTimeMillis();
		TraceDFA automaton = machine.getAutomaton();
		List<String> coqCommand = new ArrayList<String>();
		coqCommand.add("coqtop");
		coqCommand.add("-l");
		// An apostrophe in the lemma name is spelled "prime", e.g. "foo'" loads "prev_fooprime.v",
		// to match the file name.
		coqCommand.add("prev_" + lemmaName.replaceAll("'", "prime") + ".v");
		for (String s : theories) {
			coqCommand.add("-require-import");
			coqCommand.add(s.trim());
		}
		ProcessBuilder builder = new ProcessBuilder(coqCommand);
		// Coq's errors arrive on the same stream, so the gobbler sees them too.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		LOGGER.info("Coq Process Started - trying to prove lemma " + lemmaName);
		gobbler = new StreamGobblerThread("Response", exchanger, true, process.getInputStream());
		new Thread(gobbler).start();
		out = new PrintWriter(new OutputStreamWriter(process.getOutputStream()));

		// Did Coq start ok, and is it a valid lemma?
		if (send(null).equals("error") || send("Lemma demo " + lemma + ".").equals("error")) {
			process.destroy();
			// Carries the gobbler's error message.
			return finish(new ExperimentResult(true, gobbler.getErrorMessage()), startTime);
		}

		// Counts only the steps tried against the limit. Replayed path steps, Undo and Restart are
		// not counted.
		int numTransitions = 0;
		// Entry i of each queue describes one search node: the state, the path to it, and the
		// steps at the end of that path that end in ';' and wait to be sent with the next one.
		LinkedList<Integer> toVisit = new LinkedList<Integer>();
		LinkedList<LinkedList<DefaultEdge>> paths = new LinkedList<LinkedList<DefaultEdge>>();
		LinkedList<LinkedList<DefaultEdge>> seqs = new LinkedList<LinkedList<DefaultEdge>>();
		// A state is expanded only on its first visit, although other paths may queue it again.
		HashSet<Integer> processed = new HashSet<Integer>();
		toVisit.add(automaton.getInitialState());
		paths.add(new LinkedList<DefaultEdge>());
		seqs.add(new LinkedList<DefaultEdge>());
		while (!toVisit.isEmpty()) {
			Integer current = toVisit.removeFirst();
			LinkedList<DefaultEdge> path = paths.removeFirst();
			LinkedList<DefaultEdge> seq = seqs.removeFirst();
			// Expanded before its outgoing transitions are read below.
			if (processed.add(current)) {
				expandTransitions(automaton, current);
			}
			// Replay the path up to the pending sequence, so Coq reaches this node's proof state.
			String chained = "";
			// The pending sequence is not replayed, because it is sent with the next step. For
			// example, path [intros, split;] with seq [split;] replays only "intros.".
			for (int i = 0; i < path.size() - seq.size(); i++) {
				String label = cleanLabel(automaton, path.get(i));
				// A chained step is held and sent with the step after it, giving Coq one command
				// such as "split; auto.".
				if (label.endsWith(";")) {
					chained += label + " ";
				} else {
					send(coqStep(chained + label));
					chained = "";
				}
			}
			// These include the transitions expandTransitions has just created.
			for (DefaultEdge de : (Set<DefaultEdge>) automaton.getOutgoingTransitions(current)) {
				String label = cleanLabel(automaton, de);
				// Cloned, so each queued node owns its path.
				LinkedList<DefaultEdge> pathCopy = (LinkedList<DefaultEdge>) path.clone();
				pathCopy.add(de);
				if (label.endsWith(";")) {
					// sent later, together with the step that follows it
					LinkedList<DefaultEdge> seqCopy = (LinkedList<DefaultEdge>) seq.clone();
					seqCopy.add(de);
					// Queued without being tried, and nothing is counted against the limit.
					toVisit.add(automaton.getTransitionTarget(de));
					paths.add(pathCopy);
					seqs.add(seqCopy);
					continue;
				}
				// Checked before sending, so at most limit steps reach Coq. The search ends here
				// even while nodes are still queued.
				if (numTransitions == limit) {
					process.destroy();
					LOGGER.info("Exhausted Search");
					return finish(new ExperimentResult(true, numTransitions), startTime);
				}
				String toApply = "";
				for (DefaultEdge seqComponent : seq) {
					toApply += cleanLabel(automaton, seqComponent) + " ";
				}
				toApply += label;
				numTransitions++;
				// "try" keeps a failing step from failing, "progress" fails a step that changes
				// nothing, and Timeout bounds each step at 15 seconds.
				String result = send("Timeout 15 progress try " + coqStep(toApply));
				if (result.equals("success")) {
					numSuccessTactics++;
					process.destroy();
					LOGGER.debug("SUCCESS");
					return finish(proofFound(automaton, pathCopy, numTransitions), startTime);
				} else if (result.equals("ok")) {
					numSuccessTactics++;
					// Undo returns Coq to this node's proof state for the next sibling. The child
					// starts with no pending sequence, since its steps have been sent.
					send("Undo.");
					toVisit.add(automaton.getTransitionTarget(de));
					paths.add(pathCopy);
					seqs.add(new LinkedList<DefaultEdge>());
				} else {
					numFailedTactics++;
				}
			}
			// Returns to the start of the lemma, because each node replays its own path from the
			// beginning.
			send("Restart.");
		}
		process.destroy();
		LOGGER.debug("Exhausted Search");
		return finish(new ExperimentResult(true, numTransitions), startTime);
	}

	/**
	 * Replaces the state's transitions, labelled with proof method names, by
	 * one transition for each distinct step in their payloads, and one more
	 * without the final ';' for a step that ends in ';'.
	 */
	private void expandTransitions(TraceDFA automaton, Integer state) {
		// Keyed by target and step, so equal steps from different transitions to the same target
		// give one transition.
		Set<String> added = new HashSet<String>();
		for (DefaultEdge de : (Set<DefaultEdge>) automaton.getOutgoingTransitions(state)) {
			Integer target = automaton.getTransitionTarget(de);
			TreeSet<String> steps = new TreeSet<String>();
			for (TraceElement te : (Set<TraceElement>) automaton.getTransitionData(de).getPayLoad()) {
				// For example, "rewrite p1=H" becomes "rewrite H".
				String step = te.toString().replaceAll("/0", "").replaceAll("p1=", "").replaceAll("etraceEq", "traceEq").trim();
				steps.add(step);
				// A step ending in ';' also gets a copy without it, so it can be tried alone;
				// "split;" adds "split". The index check keeps a bare ";" from yielding an empty
				// step.
				if (step.endsWith(";") && step.lastIndexOf(';') > 0) {
					steps.add(step.substring(0, step.lastIndexOf(';')).trim());
				}
			}
			// The new transitions carry String labels and null payloads, not trace elements.
			automaton.removeTransition(de);
			for (String step : steps) {
				if (added.add(target + ":" + step)) {
					automaton.addTransition(state, target, new TransitionData<String>(step, null));
				}
			}
		}
	}

	/**
	 * @return the transition's step as Coq reads it, its markers decoded
	 */
	private String cleanLabel(TraceDFA automaton, DefaultEdge de) {
		// <bar> and <colon> turn back into the characters Proof.generateTrace replaced.
		return automaton.getTransitionData(de).getLabel().replaceAll("<ps", "").replaceAll("pf>", "")
				.replaceAll("<bar>", "|").replaceAll("<colon>", ":").replaceAll("<origin=(.*?)>(.*?)<origin>", "").trim();
	}

	/**
	 * @return the steps as a Coq command: bracketed sequences without their
	 *         "gs" method name, and a final '.'
	 */
	private String coqStep(String steps) {
		// For example, "gs (split; auto)" gives "(split; auto).". A "gs" inside a word is left
		// alone.
		return steps.replaceAll("(^|\\s)gs\\s", "$1") + ".";
	}

	/**
	 * Sends a command to Coq, if one is given, and waits for the gobbler's
	 * verdict on Coq's answer.
	 * 
	 * @return "ok", "success" or "error"
	 */
	private String send(String command) {
		// null only waits for Coq's answer at start-up.
		if (command != null) {
			out.println(command);
			out.flush();
		}
		try {
			// Blocks until the gobbler exchanges. If interrupted, the current result is read
			// anyway.
			exchanger.exchange(true);
		} catch (InterruptedException e) {
		}
		String result = gobbler.getResult();
		// Cleared so the next answer is not mixed with this one.
		gobbler.setResult("");
		return result;
	}

	/**
	 * @return the success result for the proof along the given path
	 */
	private ExperimentResult proofFound(TraceDFA automaton, LinkedList<DefaultEdge> path, int numTransitions) {
		LinkedList<String> steps = new LinkedList<String>();
		Set<Integer> visited = new HashSet<Integer>();
		visited.add(automaton.getInitialState());
		boolean loopedStates = false, repeatedTactics = false;
		String proofString = "";
		for (DefaultEdge de : path) {
			String step = cleanLabel(automaton, de);
			// repeatedTactics compares only neighbouring steps. loopedStates is set once the path
			// reaches any state it has already visited, the initial one included.
			repeatedTactics |= !steps.isEmpty() && steps.getLast().equals(step);
			loopedStates |= !visited.add(automaton.getTransitionTarget(de));
			steps.add(step);
			// A chained step gets no '.', so "split;" then "auto" reads "split; auto.".
			proofString += " " + step + (step.endsWith(";") ? "" : ".");
		}
		ExperimentResult er = new ExperimentResult(true, steps, numTransitions);
		er.setProofString(proofString.trim());
		er.setLoopedStates(loopedStates);
		er.setRepeatedTactics(repeatedTactics);
		return er;
	}

	/**
	 * Closes the connection to Coq and adds what every result carries.
	 */
	private ExperimentResult finish(ExperimentResult er, long startTime) {
		// Every return from call after start-up passes through here, so the writer to Coq's input
		// is always closed.
		out.close();
		er.setLemmaName(lemmaName);
		er.setLemmaStatement(lemma);
		er.setStrategy(strategy);
		er.setRuntime(System.currentTimeMillis() - startTime);
		er.setNumSuccessTactics(numSuccessTactics);
		er.setNumFailedTactics(numFailedTactics);
		return er;
	}

	public void setLemma(String lemma) {
		this.lemma = lemma;
	}

	public void setLemmaName(String lemmaName) {
		this.lemmaName = lemmaName;
	}

	public void setTheory(String theory) {
		this.theory = theory;
	}

	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}

	public String getStrategy() {
		return strategy;
	}

	public void setInferenceTime(long inferenceTime) {
		this.inferenceTime = inferenceTime;
	}
}
