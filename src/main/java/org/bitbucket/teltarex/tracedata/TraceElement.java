package org.bitbucket.teltarex.tracedata;

/**
 * One event of a trace: the name of a proof method and, if it has one, its
 * argument.
 */
public class TraceElement {
	private String name;
	private String argument;

	/**
	 * @param argument
	 *            the argument, or null for an event without one
	 */
	public TraceElement(String name, String argument) {
		this.name = name;
		this.argument = argument;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the name, then " p1=" and the argument if there is one
	 */
	public String toString() {
		// For example, name "rewrite" with argument "H" gives "rewrite p1=H".
		return argument == null ? name : name + " p1=" + argument;
	}
}
