/*
 * Holds one id and the counters and time totals for it. The id is fixed at construction, while
 * every total is a public field that callers may update directly. All totals start at zero except
 * shortestProofTime.
 */
package org.bitbucket.teltarex.proofs.evaluation;

/**
 * The totals of all proof searches run with one strategy-k-limit id.
 */
public class StrategySummary {
	private String id;
	public int numSuccess = 0, numErrors = 0, numSearchOver = 0;
	public int hitMax = 0, longestProof = 0;
	public int totalNumOfTacticsInSuccess = 0;
	public int totalNumOfTacticsInFailures = 0;
	public int shorterProofs = 0, novelProofs = 0, reusedProofs = 0, proofsThatLoopedStates = 0, proofsThatRepeatedTactics = 0;
	public long allRuntimes = 0, longestProofTime = 0, shortestProofTime = 10000, successRuntimes = 0, failRuntimes = 0;

	public StrategySummary(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
