/*
 * Runs each validator's main in a child process inside a temporary folder holding copies of the
 * example files, with .v files compiled there. The tests then read the result files the validators
 * wrote, whose names are built from the dataset names without ".v", the folds, k, limit and
 * strategy. assertProved checks a results file's summary count and its first found proof. One test
 * calls computeProofNovelty directly on all three validators.
 */
package org.bitbucket.teltarex.proofs.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bitbucket.teltarex.proofs.Examples;
import org.bitbucket.teltarex.proofs.datastructures.Proof;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Each evaluation program run as its user runs it, as a child process in a
 * temporary folder.
 */
public class ValidatorsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each run performs many coqtop searches, so the limit is higher than in SearchTest.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(300);

	@Test
	public void kFoldsCrossValidationProvesALemma() throws Exception {
		File dir = folder.getRoot();
		Examples.copy(dir, "natlemmas.v");
		Examples.runMain(dir, KFoldsCrossValidator.class, "-folds", "2", "-datasets", "natlemmas.v", "-kvals", "1", "2",
				"-limits", "30", "-strategies", "redblue", "unknown");

		assertProved(new File(dir, "kfoldsall_2_natlemmas_results_redblue-1-30"), 12);
		assertProved(new File(dir, "kfoldsall_2_natlemmas_results_redblue-2-30"), 12);
		assertTrue(new File(dir, "kfoldsall_2_natlemmas_results_ensemble").exists());
		assertTrue(new File(dir, "kfoldsall_2_natlemmas_results_distinct").exists());
		assertTrue(new File(dir, "kfoldsall_2_natlemmas_results_multiple").exists());
	}

	@Test
	public void incrementalValidationCountsTheProofsOfEveryDataset() throws Exception {
		File dir = folder.getRoot();
		Examples.copy(dir, "natlemmas.v", "listlemmas.v");
		Examples.runMain(dir, IncrementalValidator.class, "-datasets", "natlemmas.v", "listlemmas.v", "-kvals", "1",
				"-limits", "30", "-strategies", "redblue");

		// Dataset names are joined without ".v". The 16 lemmas are the 12 in natlemmas.v plus
		// those in listlemmas.v.
		assertProved(new File(dir, "incremental_natlemmaslistlemmas_results_redblue-1-30"), 16);
	}

	@Test
	public void ml4pgEvaluationSkipsTheLemmaInNoCluster() throws Exception {
		File dir = folder.getRoot();
		Examples.copy(dir, "natlemmas.v", "clusters_g2.txt");
		String output = Examples.runMain(dir, ML4PGEvaluator.class, "-theory", "natlemmas.v", "-clusters", "clusters_g2.txt");

		assertTrue(output.contains("digraph"));
		// zero_or_succ is in no cluster of clusters_g2.txt, so only 11 of the 12 lemmas are
		// counted.
		assertTrue(output.contains("No cluster information for zero_or_succ"));
		assertProved(new File(dir, "ml4pg_g2_natlemmas_results"), 11);
		String results = new String(Files.readAllBytes(new File(dir, "ml4pg_g2_natlemmas_results").toPath()));
		// (?s) lets ".*" cross newlines; the count must be a positive number with no leading zero.
		assertTrue(results, results.matches("(?s).*There were [1-9]\\d* proofs that repeated states.*"));
	}

	@Test
	public void aFoundProofWithChainedStepsIsReusedFromTheTrainingProofItRepeats() throws Exception {
		Vector<Proof> training = new Vector<Proof>(Collections.singletonList(Examples.read("natlemmas.v").getProof("add_0_r_ex")));
		// The found proof is split the way the search splits chained steps, as in SearchTest. Each
		// validator must name add_0_r_ex as the training proof it repeats.
		LinkedList<String> found = new LinkedList<String>(Arrays.asList("intros n", "induction n;", "simpl ;", "auto"));

		assertEquals("add_0_r_ex", new KFoldsCrossValidator().computeProofNovelty(found, training));
		assertEquals("add_0_r_ex", new IncrementalValidator().computeProofNovelty(found, training));
		assertEquals("add_0_r_ex", new ML4PGEvaluator().computeProofNovelty(found, training));
	}

	/**
	 * The results file's summary must report at least one of the lemmas
	 * proved, and the proof found.
	 */
	private void assertProved(File results, int lemmas) throws Exception {
		String text = new String(Files.readAllBytes(results.toPath()));
		// The count line must directly follow the summary header, and its total must equal the
		// expected number of lemmas.
		Matcher m = Pattern.compile("OVERALL RESULTS SUMMARY\nEFSMProver proved (\\d+) out of " + lemmas + " lemmas").matcher(text);
		assertTrue(text, m.find());
		assertTrue(text, Integer.parseInt(m.group(1)) > 0);
		// Each message prints the whole results file, so a failure shows what the validator
		// actually wrote.
		assertTrue(text, text.contains("SUCCESS!\nProof Found in EFSM: intros"));
	}
}
