package org.bitbucket.teltarex.proofs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bitbucket.teltarex.app.Configuration;
import org.bitbucket.teltarex.proofs.datastructures.Proof;
import org.bitbucket.teltarex.proofs.io.ProofScriptProcessor;
import org.bitbucket.teltarex.tracedata.TraceSet;
import org.bitbucket.teltarex.tracedata.readers.TraceReader;

/**
 * The example inputs in examples/, and the ways the tests run the programs on
 * them.
 */
public class Examples {

	public static File file(String name) {
		// Resolves against the basedir system property when it is set, and otherwise against the
		// working directory, so the examples are found wherever the tests run.
		return new File(System.getProperty("basedir", "."), "examples/" + name);
	}

	public static ProofScriptProcessor read(String theory) throws Exception {
		ProofScriptProcessor psp = new ProofScriptProcessor();
		psp.readProofsFromFile(file(theory));
		return psp;
	}

	/**
	 * Copies example files into the folder, compiling the theories with coqc.
	 */
	public static void copy(File dir, String... names) throws Exception {
		for (String name : names) {
			Files.copy(file(name).toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (name.endsWith(".v")) {
				run(dir, "coqc", name);
			}
		}
	}

	/**
	 * Writes the proofs' traces as the validators do, and reads them back.
	 */
	public static TraceSet traces(ProofScriptProcessor psp, List<Proof> proofs, File traceFile) throws Exception {
		// printTypes and the traces print to System.out, so it is pointed at the trace file for
		// the duration and put back afterwards.
		PrintStream orig = System.out;
		PrintStream out = new PrintStream(new FileOutputStream(traceFile));
		System.setOut(out);
		psp.printTypes();
		for (Proof p : proofs) {
			System.out.println(p.getTrace());
		}
		// Closing before reading back makes sure everything printed is in the file.
		out.close();
		System.setOut(orig);
		return TraceReader.readTraceFile(traceFile.getPath(), Configuration.getInstance().TOKENIZER);
	}

	/**
	 * Runs a program's main as a child java process in the folder.
	 * 
	 * @return what it printed; it must exit with 0
	 */
	public static String runMain(File dir, Class<?> main, String... args) throws Exception {
		// The child gets the test JVM's own class path so it can load the main class and its
		// dependencies.
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), main.getName()));
		command.addAll(Arrays.asList(args));
		return run(dir, command.toArray(new String[0]));
	}

	private static String run(File dir, String... command) throws Exception {
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		// All output is read before waitFor, so a child filling the pipe cannot block; stderr is
		// merged in so its messages land here too.
		String output = new String(process.getInputStream().readAllBytes());
		// The output is the assertion message, so a failing child shows what it printed.
		assertEquals(output, 0, process.waitFor());
		return output;
	}
}
