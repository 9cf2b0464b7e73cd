package org.bitbucket.teltarex.proofs.ml4pg;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * A small class to parse cluster listing files to determine the cluster for a
 * given lemma
 */
public class LemmaClusterParser{

	/**
	 * Static and shared; both stay null until main has run.
	 */
	static Multimap<Integer, String> clusToLemma;
	static Multimap<String, Integer> lemToClus;


	/**
	 * @param args the cluster files to read
	 */
	public static void main(String[] args) throws IOException {

		clusToLemma = ArrayListMultimap.create();		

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
					// Expects "N. lemma lemma ..."; a line without ". " throws
					// ArrayIndexOutOfBoundsException.
					int clusterNum = Integer.parseInt(split[0]);
					String lemmas = split[1];
					String[] indivLemmas = lemmas.split("\\s");
					for (String l : indivLemmas) {
						// Names are trimmed here, but the empty tokens produced by repeated
						// whitespace are still stored.
						clusToLemma.put(clusterNum, l.trim());
					}
				}
			}
			br.close();
		}
		// The inverse reflects clusToLemma only at this point and is not kept in sync.
		lemToClus = Multimaps.invertFrom(clusToLemma, ArrayListMultimap.create());
	}
	
	/**
	 * @return returns the multimap used to relate cluster numbers to a list of the lemma names contained in that cluster
	 */
	public Multimap<Integer, String> getClusToLem(){
		return clusToLemma;
	}
	/**
	 * @return returns the multimap used to relate lemma names to their cluster's number
	 */
	
	public Multimap<String, Integer> getLemToClus(){
		return lemToClus;
	}
	
}
