/*
 * Runs proof searches that drive the real coqtop in the working directory. Setup runs once: it
 * copies and compiles natlemmas.v there, reads its proofs, sets K to 1 and prefix-closed inference
 * on the shared Configuration, then infers one machine from every proof's trace. Searches that use
 * this shared model first clone its automaton into a fresh SimpleMachine. Some tests instead infer
 * a smaller machine from a single proof's trace, which fixes the path the search should take.
 * Before each EvaluationProofSearch or AutoSearchThread, the test writes prev_<name>.v with
 * writePrevious.
 */
package org.bitbucket.teltarex.proofs.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.bitbucket.teltarex.app.Configuration;
import org.bitbucket.teltarex.app.Mint;
import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.model.SimpleMachine;
import org.bitbucket.teltarex.proofs.Examples;
import org.bitbucket.teltarex.proofs.datastructures.Proof;
import org.bitbucket.teltarex.proofs.io.ProofScriptProcessor;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Proof attempts through the real coqtop, in the tests' working directory.
 */
public class SearchTest {

	/**
	 * Each test may start coqtop several times, hence the generous per-test limit.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	/**
	 * Both fields are set once in inferModel and then read by every test.
	 */
	private static ProofScriptProcessor psp;
	private static Machine model;

	@BeforeClass
	public static void inferModel() throws Exception {
		// Compiling with coqc here lets later searches name "natlemmas" in their theory sets.
		Examples.copy(new File("."), "natlemmas.v");
		psp = Examples.read("natlemmas.v");
		Configuration configuration = Configuration.getInstance();
		// Configuration is a singleton, so these settings also hold for every inference made later
		// inside the tests.
		configuration.K = 1;
		configuration.PREFIX_CLOSED = true;
		model = Mint.getInference(Examples.traces(psp, psp.proofs, new File("trace_search_test"))).infer();
	}

	@Test
	public void evaluationSearchGivesAnErrorForAStatementCoqRejects() throws Exception {
		// The previous text is empty, so any error can only come from the statement itself, which
		// lacks an operand after "+".
		writePrevious("bad_statement", "");
		ExperimentResult er = search(model, "bad_statement", ": forall n : nat, n + = n", 30).call();

		assertTrue(er.isError());
		assertFalse(er.isSuccess());
		assertTrue(er.getErrMsg().contains("Syntax error"));
		assertEquals("bad_statement", er.getLemmaName());
	}

	@Test
	public void evaluationSearchSendsChainedStepsTogetherAndStopsAtItsLimit() throws Exception {
		Proof p = psp.getProof("add_succ_r_ex");
		writePrevious(p.name, p.getPrevious());
		// The machine is learned only from add_0_r_ex's trace, yet it is used to prove
		// add_succ_r_ex.
		Machine m = Mint.getInference(Examples.traces(psp, Collections.singletonList(psp.getProof("add_0_r_ex")), new File("trace_chain_test"))).infer();

		ExperimentResult found = search(m, p.name, p.lemmaStatement, 30).call();
		assertTrue(found.isSuccess());
		// getProof keeps chained steps apart with their separators, while getProofString joins
		// them as one line: "intros n", "induction n;", "simpl ;", "auto" become "intros n.
		// induction n; simpl ; auto.".
		assertEquals(Arrays.asList("intros n", "induction n;", "simpl ;", "auto"), found.getProof());
		assertEquals("intros n. induction n; simpl ; auto.", found.getProofString());
		// Every transition is counted either as a successful tactic or as a failed one.
		assertEquals(found.getNumTransitions(), found.getNumSuccessTactics() + found.getNumFailedTactics());

		// With a limit of 1, exactly one transition is tried before the search reports that it is
		// over, without a success.
		ExperimentResult over = search(m, p.name, p.lemmaStatement, 1).call();
		assertTrue(over.isSearchOver());
		assertFalse(over.isSuccess());
		assertEquals(1, over.getNumTransitions());
	}

	@Test
	public void proofGeneralSearchProvesALemmaWithTheTheoryRequired() throws Exception {
		Proof p = psp.getProof("add_0_r_ex");
		// The automaton is cloned so this search cannot change the shared model.
		Machine m = new SimpleMachine();
		m.setAutomaton(model.getAutomaton().clone());
		// The statement gets its closing period here, and the theory set names the compiled
		// natlemmas.
		ExperimentResult er = new ProofGeneralProofSearch(p.getPrevious(), p.lemmaStatement + ".", m,
				new HashSet<String>(Collections.singleton("natlemmas"))).call();

		assertTrue(er.isSuccess());
		assertTrue(er.getNumTransitions() > 1);
	}

	@Test
	public void proofGeneralSearchReplaysABracketedSequenceAndSplitsStepsNamingTraceEq() throws Exception {
		Proof p = psp.getProof("add_comm_split");
		// This machine comes from add_comm_split's own trace, so the bracketed gs step must be
		// replayed for the proof to succeed.
		Machine m = Mint.getInference(Examples.traces(psp, Collections.singletonList(p), new File("trace_gs_test"))).infer();
		assertTrue(new ProofGeneralProofSearch(p.getPrevious(), p.lemmaStatement + ".", m,
				new HashSet<String>(Collections.singleton("natlemmas"))).call().isSuccess());

		// trace_eq.v is not compiled; traceEq is defined in the text before twice, so the search
		// can use an empty theory set.
		PrintWriter theory = new PrintWriter("trace_eq.v");
		theory.println("Lemma traceEq : forall n : nat, n + 0 = n.\nProof. induction n; simpl; auto. Qed.\n"
				+ "Lemma twice : forall n : nat, n + 0 + 0 = n.\nProof.\nintros n.\nrewrite traceEq, traceEq; reflexivity.\nQed.");
		theory.close();
		ProofScriptProcessor twice = new ProofScriptProcessor();
		twice.readProofsFromFile(new File("trace_eq.v"));
		p = twice.getProof("twice");
		m = Mint.getInference(Examples.traces(twice, Collections.singletonList(p), new File("trace_eq_test"))).infer();
		assertTrue(new ProofGeneralProofSearch(p.getPrevious(), p.lemmaStatement + ".", m, new HashSet<String>()).call().isSuccess());
	}

	@Test
	public void proofGeneralSearchGivesAnErrorWhenCoqStopsOnTheTextBeforeTheLemma() throws Exception {
		// The text before the lemma uses an unknown tactic foo, and the error message must name
		// it.
		ExperimentResult er = new ProofGeneralProofSearch("Lemma broken : True. Proof. foo. Qed.", ": True.", model,
				new HashSet<String>()).call();

		assertTrue(er.isError());
		assertTrue(er.getErrMsg().contains("foo"));
	}

	@Test
	public void autoSearchThreadTellsWhetherTheTacticProvesTheLemma() throws Exception {
		Proof p = psp.getProof("add_0_r_ex");
		writePrevious(p.name, p.getPrevious());
		HashSet<String> theories = new HashSet<String>();

		// The full tactic closes the goal, while "intros n" alone leaves it open, so the second
		// run must report it unproven.
		assertTrue(new AutoSearchThread(p.lemmaStatement, p.name, "natlemmas", true, theories, "intros n; induction n; simpl; auto").call().proven);
		assertFalse(new AutoSearchThread(p.lemmaStatement, p.name, "natlemmas", true, theories, "intros n").call().proven);
	}

	@Test
	public void autoSearchThreadWithADepthTriesAutoToThatDepth() throws Exception {
		writePrevious("bool_lemma", "Require Import Bool.");
		HashSet<String> theories = new HashSet<String>();

		// The int argument is the depth given to auto; depths 5 and 0 both prove the andb goal,
		// while depth 1 does not prove the xorb goal.
		assertTrue(new AutoSearchThread(": forall b : bool, andb true b = b", "bool_lemma", "", true, theories, 5).call().proven);
		assertTrue(new AutoSearchThread(": forall b : bool, andb true b = b", "bool_lemma", "", true, theories, 0).call().proven);
		assertFalse(new AutoSearchThread(": forall b : bool, xorb b false = b", "bool_lemma", "", true, theories, 1).call().proven);
	}

	/**
	 * Gives each search a clone of the inferred automaton. The limit is passed to the search and
	 * also written into the strategy name, for example 30 gives "redblue-1-30", the same suffix
	 * used in the validators' result file names.
	 */
	private EvaluationProofSearch search(Machine inferred, String lemmaName, String lemma, int limit) {
		Machine m = new SimpleMachine();
		m.setAutomaton(inferred.getAutomaton().clone());
		EvaluationProofSearch search = new EvaluationProofSearch(m, new HashSet<String>(), limit);
		search.setLemma(lemma);
		search.setLemmaName(lemmaName);
		search.setStrategy("redblue-1-" + limit);
		return search;
	}

	/**
	 * Writes prev_<name>.v in the working directory, replacing any earlier file. println adds a
	 * trailing newline.
	 */
	private void writePrevious(String lemmaName, String previous) throws Exception {
		PrintWriter out = new PrintWriter("prev_" + lemmaName + ".v");
		out.println(previous);
		out.close();
	}
}
