package org.bitbucket.teltarex.app;

/**
 * The settings of model inference, shared by the whole process.
 */
public class Configuration {
	/**
	 * The one shared instance, created on first use.
	 */
	private static Configuration instance;

	public enum Strategy {
		redblue
	}

	/** Splits a trace line into the event name and its argument */
	public String TOKENIZER = "\\s+";
	/**
	 * Mergers read these settings in their constructors, so set them before building a merger.
	 */
	public Strategy STRATEGY = Strategy.redblue;
	/** When true every state is accepting, else only those where a trace ends */
	public boolean PREFIX_CLOSED = true;
	/** Minimum length of overlapping outgoing paths for a merge */
	public int K = 2;

	private Configuration() {
	}

	/**
	 * Synchronized so that threads asking at once still get a single instance.
	 */
	public static synchronized Configuration getInstance() {
		if (instance == null) {
			instance = new Configuration();
		}
		return instance;
	}
}
