package org.bitbucket.teltarex.proofs.datastructures;

import java.util.ArrayList;
import java.util.List;

/**
 * One proof step: a proof method (the tactic name, or "gs" for a bracketed
 * sequence of tactics) and its arguments.
 */
public class ProofElement {
	private String proofMethod;
	private List<String> arguments = new ArrayList<String>();
	private String type;

	public void setProofMethod(String proofMethod) {
		this.proofMethod = proofMethod;
	}

	/**
	 * An argument may be the bare ";" or end with ";", which marks a step
	 * chained to the next one.
	 */
	public void addArgument(String argument) {
		arguments.add(argument);
	}

	/**
	 * Builds the declaration of this step for the types section of a trace
	 * file: the method alone when it takes no argument, otherwise the method
	 * and one string parameter.
	 */
	public void generateType() {
		// TraceReader keeps only events whose name is declared. For example, "auto" with no
		// arguments gives "auto", while "rewrite" with one gives "rewrite p1:S".
		type = arguments.isEmpty() ? proofMethod : proofMethod + " p1:S";
	}

	public String getType() {
		return type;
	}

	/**
	 * @return the step as written: the method, then its arguments
	 */
	public String toString() {
		// For example, "rewrite" with arguments "H" and ";" gives "rewrite H ;".
		String step = proofMethod;
		for (String argument : arguments) {
			step += " " + argument;
		}
		return step;
	}
}
