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

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theStepAfterABracketedSequenceIsReadWhole() throws Exception {
		ProofScriptProcessor psp = Examples.read("natlemmas.v");
		List<String> steps = new ArrayList<String>();
		for (ProofElement pe : psp.getProof("add_comm_split").proof_elements) {
			steps.add(pe.toString());
		}

		assertEquals(12, psp.proofs.size());
		assertEquals(Arrays.asList("intros n m", "split ;", "gs [idtac | reflexivity]", "apply Nat.add_comm"), steps);
	}

	@Test
	public void theTextBeforeTheSecondOfTwoOneLineProofsEndsWithQed() throws Exception {
		File theory = folder.newFile("two.v");
		Files.write(theory.toPath(), "Lemma a : True.\nProof. trivial. Qed.\n\nLemma b : True.\nProof. trivial. Qed.\n".getBytes());
		ProofScriptProcessor psp = new ProofScriptProcessor();
		psp.readProofsFromFile(theory);

		assertTrue(psp.getProof("b").getPrevious().trim().endsWith("Proof. trivial. Qed."));
	}
}
