/*
 * Holds the outcome of one proof-search run: whether it succeeded, stopped on an error message,
 * timed out or ran out of search space, plus counts, elapsed time and descriptive strings. Each
 * constructor fills only the fields for one kind of outcome and leaves the rest at Java defaults,
 * so the remaining fields come from the paired setters. ProofGeneralProofSearch.call builds its
 * results either with the error constructor or with the no-argument constructor followed by
 * setSuccess, setNumTransitions and setRuntime.
 */
package org.bitbucket.teltarex.proofs.search;

import java.util.LinkedList;

/**
 * A class that holds information about the result of an experiment.
 * 
 *
 */
public class ExperimentResult {
	/**
	 * Steps of a found proof; only the step-list constructor or setProof fills it, otherwise it
	 * stays null.
	 */
	private LinkedList<String> proof;
	private String errMsg;
	/**
	 * Stored apart from proof, so setProof does not change it; only the step-list constructor or
	 * setProofLength does.
	 */
	private int proofLength;
	private boolean success;
	private boolean error, timeout;
	private boolean searchOver;
	/**
	 * Steps actually sent to Coq; in ProofGeneralProofSearch, steps that only extend a ';' chain
	 * are queued without being counted.
	 */
	private int numTransitions;
	private int numSecs;
	private String lemmaName, lemmaStatement;
	private String strategy;
	/**
	 * Milliseconds, as call() sets it from the difference of two System.currentTimeMillis
	 * readings.
	 */
	private long runtime;
	private boolean loopedStates = false;
	private boolean repeatedTactics = false;
	private String proofString;
	private int numFailedTactics, numSuccessTactics;
	private boolean novel;
	
	/**
	 * Error outcome: sets the error flag and keeps em as the message, e.g. a Coq error line or an
	 * IOException message; success stays false.
	 */
	public ExperimentResult(boolean isError, String em)
	{
		error = true;
		errMsg = em;
	}
	
	/**
	 * Finished-search outcome; steps must be non-null because its size is read at once, e.g. a
	 * three-step list gives proofLength 3.
	 */
	public ExperimentResult(boolean succeeded, LinkedList<String> steps, int transitionCount)
	{
		success = succeeded;
		proof = steps;
		numTransitions = transitionCount;
		proofLength = proof.size();
	}
	
	/**
	 * Outcome for a stopped search, keeping only the over flag and the number of transitions
	 * tried.
	 */
	public ExperimentResult(boolean over, int transitionCount)
	{
		searchOver = over;
		numTransitions = transitionCount;
	}
	
	/**
	 * Timeout outcome written through the setters; the success and error flags stay false.
	 */
	public ExperimentResult(int seconds, boolean timedOut)
	{
		setTimeout(timedOut);
		setNumSecs(seconds);
	}

	public ExperimentResult() {
	}

	public LinkedList<String> getProof() {
		return proof;
	}

	public void setProof(LinkedList<String> proof) {
		this.proof = proof;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public int getProofLength() {
		return proofLength;
	}

	public void setProofLength(int proofLength) {
		this.proofLength = proofLength;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public int getNumTransitions() {
		return numTransitions;
	}

	public void setNumTransitions(int numTransitions) {
		this.numTransitions = numTransitions;
	}

	public boolean isSearchOver() {
		return searchOver;
	}

	public void setSearchOver(boolean searchOver) {
		this.searchOver = searchOver;
	}

	public boolean isTimeout() {
		return timeout;
	}

	public void setTimeout(boolean timeout) {
		this.timeout = timeout;
	}

	public int getNumSecs() {
		return numSecs;
	}

	public void setNumSecs(int numSecs) {
		this.numSecs = numSecs;
	}

	public String getLemmaName() {
		return lemmaName;
	}

	public void setLemmaName(String lemmaName) {
		this.lemmaName = lemmaName;
	}

	public String getLemmaStatement() {
		return lemmaStatement;
	}

	public void setLemmaStatement(String lemmaStatement) {
		this.lemmaStatement = lemmaStatement;
	}
	
	public void setStrategy(String strategy)
	{
		this.strategy = strategy;
	}
	
	public String getStrategy()
	{
		return strategy;
	}
	
	public void setRuntime(long runtime)
	{
		this.runtime = runtime;
	}
	
	public long getRuntime()
	{
		return runtime;
	}
	
	public void setLoopedStates(boolean loopedStates)
	{
		this.loopedStates = loopedStates;
	}
	
	public boolean getLoopedStates()
	{
		return loopedStates;
	}
	
	public void setRepeatedTactics(boolean repeatedTactics)
	{
		this.repeatedTactics = repeatedTactics;
	}
	
	public boolean getRepeatedTactics()
	{
		return repeatedTactics;
	}
	
	public String getProofString()
	{
		return proofString;
	}
	
	public void setProofString(String proofString)
	{
		this.proofString = proofString;
	}
	
	public int getNumFailedTactics(){
		return numFailedTactics;
	}
	
    public void setNumFailedTactics(int numFailedTactics){
    	this.numFailedTactics = numFailedTactics;
    }

    public int getNumSuccessTactics(){
    	return numSuccessTactics;
    }

    public void setNumSuccessTactics(int numSuccessTactics){
    	this.numSuccessTactics = numSuccessTactics;
    }
    
    public void setNovel(boolean novel) {
    	this.novel = novel;
    }
    
    public boolean getNovel() {
    	return novel;
    }
}
