package org.bitbucket.teltarex.proofs.ml4pg;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Class used to parse the output produced by ML4PG. Takes a file as its input.
 * Creates two Multimaps, one relates cluster number to the lemmas in that
 * cluster and one related lemma names to the cluster that they are in.
 */
public class ML4PGOutputParser {
	public static Multimap<Integer, String> clusterToLemma;
	public static Multimap<String, Integer> lemmaToCluster;

	/**
	 * 
	 * @param args
	 *            the file containing the results from an ML4PG query
	 * @throws IOException
	 *             if file is not found
	 */
	public static void main(String[] args) throws IOException {
		clusterToLemma = ArrayListMultimap.create();
		
		// Ensure file exists

		File f = new File(args[0]);

		if (f.exists()) {
			System.out.println("File exists!");
		} else {
			System.out.println("Please provide a valid file.");
			// Exits with status 0, so a missing file is not signalled as a failure.
			System.exit(0);
		}

		BufferedReader br = new BufferedReader(new FileReader(f));
		String line = "";
		int clusterId = 0;
		while ((line = br.readLine()) != null) {

			if (line.trim().startsWith("Cluster")) {
				String[] splitted = line.trim().split(" ");
				// Strips non-digits, so "Cluster 4:" gives 4; a token with no digits throws
				// NumberFormatException.
				clusterId = Integer.parseInt(splitted[1].replaceAll("[^\\d]+", ""));
			}
			// Lemma lines that appear before any Cluster line are filed under cluster 0.
			if (line.trim().startsWith("Lemma")) {
				String[] splitted = line.trim().split(" ");
				String lemmaName = splitted[1].trim();
				// Entries that carry file paths instead of a lemma name are skipped.
				if(lemmaName.contains("/Users")){
					continue;
				}
				
				// The linear contains check keeps each lemma at most once per cluster.
				if (clusterToLemma.get(clusterId).contains(lemmaName))
					continue;
				else
					clusterToLemma.put(clusterId, lemmaName);
			}
		}
		br.close();
		
		lemmaToCluster = Multimaps.invertFrom(clusterToLemma, ArrayListMultimap.create());

		System.out.println(clusterToLemma.toString());
		System.out.println(lemmaToCluster.toString());
	}


	/**
	 * Returns a Set<String> containing all of the lemmas that appear in the
	 * same cluster as the lemma name provided to the function, given that ML4PG
	 * parsed and generated the clusters successfully.
	 * 
	 * @param query
	 *            The name of the lemma to find all related lemmas for
	 * @return Set<String> object containing all of the lemmas that have been
	 *         assigned to the same cluster as the query lemma.
	 */
	public Set<String> getSimilarLemmas(String query) {
		HashSet<String> lemmas = new HashSet<String>();

		// Find cluster id for the user provided lemma
		Collection<Integer> clusterNums = lemmaToCluster.get(query.trim());
		
		if(clusterNums.isEmpty())
			return lemmas;

		// A lemma in several clusters collects members from all of them; the set removes
		// duplicates and excludes the query itself.
		for (Integer cnum : clusterNums) {
			Collection<String> lemsInCluster = clusterToLemma.get(cnum);
			for (String s : lemsInCluster) {
				if(s.trim().equals(query.trim())){
					continue;
				}
				else{
					lemmas.add(s.trim());
				}
			}
		}
		return lemmas;
	}
}
