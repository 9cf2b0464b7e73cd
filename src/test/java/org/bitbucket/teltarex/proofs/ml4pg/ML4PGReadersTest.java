/*
 * Tests for the ML4PG readers on the example files. Most tests call a reader's static main on a
 * file first and then query a newly built instance or a static field. The results therefore depend
 * on state that main leaves behind, so main must run before the queries. The HTML tester takes no
 * arguments and reads ml4pg.html from the working directory, so its test copies the example there
 * first.
 */
package org.bitbucket.teltarex.proofs.ml4pg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.bitbucket.teltarex.proofs.Examples;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ML4PGReadersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void outputParserFindsTheLemmasOfAClusterAndRefusesAMissingFile() throws Exception {
		// The parser built on the next line is given no file; it answers only from what this call
		// loaded.
		ML4PGOutputParser.main(new String[] { Examples.file("clusters_g2.txt").getPath() });
		ML4PGOutputParser parser = new ML4PGOutputParser();

		assertEquals(new HashSet<String>(Arrays.asList("mul_0_l_ex", "S_add_ex", "pred_succ_ex")), parser.getSimilarLemmas("add_0_l_ex"));
		// A lemma that is in no cluster gives an empty set rather than null; ML4PGEvaluator's run
		// in ValidatorsTest skips this same lemma.
		assertTrue(parser.getSimilarLemmas("zero_or_succ").isEmpty());
		// The missing-file case runs in a child process. Because runMain requires exit code 0, a
		// bad file must be refused by a printed message, not by a failing exit.
		assertTrue(Examples.runMain(folder.getRoot(), ML4PGOutputParser.class, "missing.txt").contains("Please provide a valid file."));
	}

	@Test
	public void clusterListingsMapClustersAndNamesBothWays() throws Exception {
		String[] listing = { Examples.file("clusters_listing.txt").getPath() };
		LemmaClusterParser.main(listing);
		DefinitionClusterParser.main(listing);
		LemmaClusterParser lemmas = new LemmaClusterParser();
		DefinitionClusterParser definitions = new DefinitionClusterParser();

		// Cluster 1 lists its lemmas in the order given in the listing. In the reverse direction,
		// each name maps to a list of cluster numbers, for example double_ex to [3].
		assertEquals(Arrays.asList("add_0_l_ex", "mul_0_l_ex", "S_add_ex", "pred_succ_ex"), lemmas.getClusToLem().get(1));
		assertEquals(Collections.singletonList(3), lemmas.getLemToClus().get("double_ex"));
		assertEquals(lemmas.getClusToLem(), definitions.getClusToLem());
		assertEquals(Collections.singletonList(2), definitions.getLemToClus().get("add_0_r_twice"));
	}

	@Test
	public void parseHTMLProofsCollectsTheParameterNames() throws Exception {
		// parameters is a static field filled by main; n and m are the only names expected for the
		// example file.
		ParseHTMLProofs.main(new String[] { Examples.file("ml4pg.html").getPath() });

		assertEquals(new HashSet<String>(Arrays.asList("n", "m")), ParseHTMLProofs.parameters);
	}

	@Test
	public void htmlTesterPrintsEachLemmaWithItsTactics() throws Exception {
		// The copy goes into the process's working directory and replaces any earlier copy there.
		Files.copy(Examples.file("ml4pg.html").toPath(), new File("ml4pg.html").toPath(), StandardCopyOption.REPLACE_EXISTING);
		PrintStream orig = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Standard output is captured so the printed listing can be searched; it is restored
		// before asserting.
		System.setOut(new PrintStream(output));
		HTMLTester.main(new String[0]);
		System.setOut(orig);

		// The expected format is a "lemmaName:" line followed by one tactic per line. Chained
		// tactics keep their ";" and the last one ends with " .".
		assertTrue(output.toString(), output.toString().contains("lemmaName: add_0_l_ex\nintros n. \nreflexivity .\n"));
		assertTrue(output.toString(), output.toString().contains("lemmaName: add_succ_r_ex\nintros n m. \ninduction n; \nsimpl ; \nauto .\n"));
	}
}
