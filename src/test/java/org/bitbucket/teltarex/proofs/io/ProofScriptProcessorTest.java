/*
 * Tests for reading Coq theory text through ProofScriptProcessor, checking which proofs are kept,
 * how each proof is split into steps and what text is kept before each lemma. Two tests read the
 * shared example natlemmas.v; the others write a small theory into a temporary folder so the exact
 * input sits next to the assertions. Each test builds its own processor, so no reading state
 * carries from one test to the next.
 */
package org.bitbucket.teltarex.proofs.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bitbucket.teltarex.proofs.Examples;
import org.bitbucket.teltarex.proofs.datastructures.ProofElement;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProofScriptProcessorTest {

	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards, so the theory files
	 * written below never collide.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theStepAfterABracketedSequenceIsReadWhole() throws Exception {
		ProofScriptProcessor psp = Examples.read("natlemmas.v");
		List<String> steps = new ArrayList<String>();
		// Steps are compared as the strings their elements print, so this test also pins how each
		// element renders its text.
		for (ProofElement pe : psp.getProof("add_comm_split").proof_elements) {
			steps.add(pe.toString());
		}

		// Twelve proofs is the same count that ValidatorsTest expects in its results summaries for
		// natlemmas.v.
		assertEquals(12, psp.proofs.size());
		// "split ;" keeps its trailing separator, and the bracketed "gs [idtac | reflexivity]"
		// must stay one step despite the bar inside it; only then does "apply Nat.add_comm" come
		// out as a separate fourth step.
		assertEquals(Arrays.asList("intros n m", "split ;", "gs [idtac | reflexivity]", "apply Nat.add_comm"), steps);
	}

	@Test
	public void theTextBeforeTheSecondOfTwoOneLineProofsEndsWithQed() throws Exception {
		File theory = folder.newFile("two.v");
		// Both proofs open and close on a single line, so lemma b's previous text must run up to
		// and include lemma a's whole closing line.
		Files.write(theory.toPath(), "Lemma a : True.\nProof. trivial. Qed.\n\nLemma b : True.\nProof. trivial. Qed.\n".getBytes());
		ProofScriptProcessor psp = new ProofScriptProcessor();
		psp.readProofsFromFile(theory);

		assertTrue(psp.getProof("b").getPrevious().trim().endsWith("Proof. trivial. Qed."));
	}

	@Test
	public void proofsClosedBySaveOrTightlyByQedAreReadAndGivenUpOnesSkipped() throws Exception {
		File theory = folder.newFile("closed.v");
		// Four endings in one file: a closed by a Qed glued to "exact H.", b given up with
		// Admitted, c dropped with Abort, and d closed by Save on its own line.
		Files.write(theory.toPath(), ("Lemma a : True -> True.\nProof.\nintros H.\nexact H.Qed.\n"
				+ "Lemma b : False.\nProof. auto. Admitted.\nLemma c : False.\nAbort.\n"
				+ "Lemma d : True.\nProof.\ntrivial.\nSave.\n").getBytes());
		ProofScriptProcessor psp = new ProofScriptProcessor();
		psp.readProofsFromFile(theory);

		assertEquals(Arrays.asList("a", "d"), Arrays.asList(psp.proofs.get(0).name, psp.proofs.get(1).name));
		assertEquals(2, psp.proofs.size());
		// Element 1 of a is exactly "exact H", so the glued Qed and the final period are not part
		// of the step.
		assertEquals("exact H", psp.getProof("a").proof_elements.get(1).toString());
		assertEquals(1, psp.getProof("d").proof_elements.size());
		// The skipped lemmas b and c are not lost: their text stays in d's previous text, with
		// exactly this spacing after "Admitted.", so any change to how lines are joined breaks
		// this check.
		assertTrue(psp.getProof("d").getPrevious().contains("Admitted. \nLemma c"));
	}

	@Test
	public void readingStopsAtTheLemmaToProveNotAtOneWhoseNameStartsTheSame() throws Exception {
		File theory = folder.newFile("stop.v");
		Files.write(theory.toPath(), "Lemma c_ex : True.\nProof. trivial. Qed.\nLemma c : True.\nProof. trivial. Qed.\n".getBytes());
		ProofScriptProcessor psp = new ProofScriptProcessor();
		// lemmaToProve must be set before reading; here "c" must not match "c_ex", which only
		// shares its first letter, so reading goes on past c_ex.
		psp.lemmaToProve = "c";
		psp.readProofsFromFile(theory);

		assertEquals(2, psp.proofs.size());
		assertTrue(psp.getProof("c").getPrevious().contains("Lemma c_ex"));
	}
}
