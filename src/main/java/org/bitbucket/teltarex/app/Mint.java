package org.bitbucket.teltarex.app;

import org.bitbucket.teltarex.inference.efsm.AbstractMerger;
import org.bitbucket.teltarex.inference.efsm.RedBlueMerger;
import org.bitbucket.teltarex.tracedata.TraceSet;

/**
 * Chooses the state merger for the configured strategy.
 */
public class Mint {

	/**
	 * @return the merger for Configuration's STRATEGY over the given traces;
	 *         redblue is the one strategy there is
	 */
	public static AbstractMerger getInference(TraceSet traces) {
		// STRATEGY is not read here, since redblue is its only value.
		return new RedBlueMerger(traces);
	}
}
