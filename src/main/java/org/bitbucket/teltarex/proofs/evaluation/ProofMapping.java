package org.bitbucket.teltarex.proofs.evaluation;

import java.util.ArrayList;
import java.util.List;

import org.bitbucket.teltarex.proofs.datastructures.Proof;
import org.bitbucket.teltarex.proofs.search.ExperimentResult;

/**
 * The strategies that proved one lemma. Sorts with the lemmas proved by the
 * most strategies first, then by lemma name.
 */
public class ProofMapping implements Comparable<ProofMapping> {
	public Proof p;
	public List<String> successfulStrategies = new ArrayList<String>();
	private List<ExperimentResult> results = new ArrayList<ExperimentResult>();

	public ProofMapping(Proof p) {
		this.p = p;
	}

	public void addResult(ExperimentResult er) {
		results.add(er);
	}

	public void addSuccessfulStrategy(String strategy) {
		successfulStrategies.add(strategy);
	}

	/**
	 * @return the successful strategies' ids, separated by spaces
	 */
	public String getStrategies() {
		// Empty when no strategy succeeded.
		return String.join(" ", successfulStrategies);
	}

	public int compareTo(ProofMapping other) {
		if (successfulStrategies.size() != other.successfulStrategies.size()) {
			// Both sizes are list sizes, so the subtraction cannot overflow. For example, with 3
			// against 1, 1 - 3 = -2, and the lemma with 3 strategies sorts first.
			return other.successfulStrategies.size() - successfulStrategies.size();
		}
		// Names are trimmed, so surrounding whitespace does not affect the order. Equal names
		// compare as equal.
		return p.name.trim().compareTo(other.p.name.trim());
	}
}
