package org.bitbucket.teltarex.proofs.search;

/**
 * Outcome of one proof attempt. stepsUsed is never set by the constructor, so it stays 0.
 */
public class AutoResult {

    public boolean proven;//lemma was proven
    public int stepsUsed;//number of steps used to prove
    public String lemma;//the lemma being proven
    public String lemmaName;
    public long time;//time taken to prove

    public AutoResult(boolean res, String l, String ln, long t) {
        proven = res;
        lemma = l;
        lemmaName = ln;
        time = t;
    }

}
