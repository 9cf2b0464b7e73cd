package org.bitbucket.teltarex.proofs.datastructures;

import java.util.ArrayList;
import java.util.List;

/**
 * One lemma of a theory and the steps of its proof.
 */
public class Proof {
	public String name;
	public String lemmaStatement;
	/**
	 * Filled in order by addProofElement, and the trace keeps that order.
	 */
	public List<ProofElement> proof_elements = new ArrayList<ProofElement>();
	/** The theory text before the lemma */
	private String previous;
	private String theory;
	/** The proof text as it was read */
	private String original;
	private String trace;

	public void setName(String name) {
		this.name = name;
	}

	public void setPrevious(String previous) {
		this.previous = previous;
	}

	public String getPrevious() {
		return previous;
	}

	public void setTheory(String theory) {
		this.theory = theory;
	}

	public String getTheory() {
		return theory;
	}

	public void setOriginal(String original) {
		this.original = original;
	}

	public String getOriginal() {
		return original;
	}

	public void addProofElement(ProofElement pe) {
		proof_elements.add(pe);
	}

	public int getNumProofElements() {
		return proof_elements.size();
	}

	/**
	 * Builds the trace of this proof: a line "trace", then one line per step.
	 * ':' and '|' in a step are written as &lt;colon&gt; and &lt;bar&gt;, since
	 * the searches split their transitions on ':'.
	 */
	public void generateTrace() {
		// The trace reader starts a new trace at any line beginning with "trace".
		StringBuilder sb = new StringBuilder("trace\n");
		for (ProofElement pe : proof_elements) {
			// replaceAll takes a regex, so '|' is escaped. For example, "destruct n as [| m]"
			// becomes "destruct n as [<bar> m]"; EvaluationProofSearch.cleanLabel turns it back.
			sb.append(pe.toString().replaceAll(":", "<colon>").replaceAll("\\|", "<bar>")).append("\n");
		}
		trace = sb.toString();
	}

	public String getTrace() {
		return trace;
	}
}
