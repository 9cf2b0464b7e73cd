package org.bitbucket.teltarex.proofs.ml4pg;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads definition cluster listings into two static multimaps, so all instances share the results
 * of the last main run.
 */
public class DefinitionClusterParser {

	static Multimap<Integer, String> clusToDef;
	static Multimap<String, Integer> defToClus;

	public static void main(String[] args) throws IOException {

		clusToDef = ArrayListMultimap.create();

		/**
		 * For each file given at the command line
		 */
		for (String s : args) {

			// Create a file
			File f = new File(s);
			// create file reader
			FileReader fr = new FileReader(f);
			// Create Buffered reader to associate with the FileReader object.
			BufferedReader br = new BufferedReader(fr);
			String line = "";
			// While line is not equal to null
			while ((line = br.readLine()) != null) {
				// If line is empty, continue
				if (line.isEmpty()) {
					continue;
				} else {
					/**
					 * line should be a form of: cluster number. lemma
					 * Therefore split along the . and get cluster number in
					 * string form. Store the cluster number for later use and
					 * then split the string where the whitespace is.
					 */
					String[] split = line.split("\\.\\s");
					// Each line must look like "3. a b c"; a line without ". " gives no split[1]
					// and throws, and a non-numeric prefix throws NumberFormatException.
					int clusterNum = Integer.parseInt(split[0]);
					String lemmas = split[1];
					String[] indivLemmas = lemmas.split("\\s");
					for (String l : indivLemmas) {
						// Tokens are not trimmed, and a double space yields an empty name in the
						// cluster.
						clusToDef.put(clusterNum, l);
					}
				}
			}
			br.close();
		}
		// The inverse is built once after all files are read; if clusToDef is later modified,
		// defToClus is not updated to match.
		defToClus = Multimaps.invertFrom(clusToDef, ArrayListMultimap.create());
	}

	/**
	 * Returns a Multimap of Integer, String type used to associate definition
	 * names with their cluster number.
	 * 
	 * @return Multimap<Integer, String> object, where the key is a cluster
	 *         number and the value is the names of the definitions in that
	 *         cluster
	 */
	public Multimap<Integer, String> getClusToLem() {
		// Null until main has run.
		return clusToDef;
	}

	/**
	 * Returns a Multimap of String, Integer type used to get the cluster number
	 * of a definition by passing in the name of the lemma
	 * 
	 * @return Multimap<String, Integer> object, where the key is the name of a
	 *         lemma and the value is the cluster number that that lemma belongs
	 *         to
	 */
	public Multimap<String, Integer> getLemToClus() {
		return defToClus;
	}
}
