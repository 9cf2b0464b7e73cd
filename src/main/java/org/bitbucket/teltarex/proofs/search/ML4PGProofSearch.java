/*
 * Declares an empty public class with no fields or methods.
 */
package org.bitbucket.teltarex.proofs.search;

public class ML4PGProofSearch {

}
