package org.bitbucket.teltarex.model.dfa;

/**
 * The label of a transition and the data it carries.
 */
public class TransitionData<T> {
	private String label;
	/**
	 * Held as given. Merging adds to a payload in place.
	 */
	private T payLoad;

	public TransitionData(String label, T payLoad) {
		this.label = label;
		this.payLoad = payLoad;
	}

	public String getLabel() {
		return label;
	}

	public T getPayLoad() {
		return payLoad;
	}
}
