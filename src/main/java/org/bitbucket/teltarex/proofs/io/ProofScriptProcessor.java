package org.bitbucket.teltarex.proofs.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.bitbucket.teltarex.proofs.datastructures.Proof;
import org.bitbucket.teltarex.proofs.datastructures.ProofElement;

/**
 * Takes a file containing a group of Coq theories as input. Three member
 * variables hold the information extracted from the theory scripts. proofs is a
 * Vector holding a Proof object for each proof script found in the theory.
 * types is a TreeSet holding a unique (alphabetically sorted) list of all of
 * the proof methods contained in the theories. completeTheory is a string
 * containing the text of the theory lines read so far. To get access to the
 * proof scripts use either getProofs() or getProof(String name) to return a
 * single Proof object, where name is the name of a proof.
 */
public class ProofScriptProcessor {
	/**
	 * One Proof per lemma parsed, in file order; when lemmaToProve is hit, its entry is last and
	 * holds only a name and the preceding theory text.
	 */
	public Vector<Proof> proofs;
	/**
	 * Sorted and deduplicated, so each proof method type appears once however many proofs use it.
	 */
	public TreeSet<String> types;
	String filename;
	/**
	 * Accumulates across calls; reading a second file appends to the text of the first.
	 */
	public String completeTheory;
	public HashSet<String> paramsStore;
	private static final Logger LOGGER = Logger
			.getLogger(ProofScriptProcessor.class.getName());
	/** The name of the lemma at which reading of proofs stops **/
	public String lemmaToProve;

	public ProofScriptProcessor() {
		proofs = new Vector<Proof>();
		types = new TreeSet<String>();
		filename = "";
		completeTheory = "";
		// Resetting first stops a second processor from adding another console appender and
		// doubling every log line.
		BasicConfigurator.resetConfiguration();
		BasicConfigurator.configure();

	}

	/**
	 * Reads in proofs from the given file. The proofs are stored in a Vector
	 * of Proof objects (the member variable proofs). These proofs can then be
	 * used for analysis.
	 * 
	 * @param f
	 *            The theory file to read.
	 * @throws IOException
	 *             if the file cannot be read
	 */
	public void readProofsFromFile(File f) throws IOException {
		String prev;
		String proof = "";
		String line = "";
		filename = FilenameUtils.getBaseName(f.getAbsolutePath()).trim();
		LOGGER.debug("Processing Theory Called: " + filename);

		BufferedReader br = new BufferedReader(new FileReader(f));
		while ((line = br.readLine()) != null) {
			// Captured before this line is appended, so a proof's previous text never includes its
			// own statement.
			prev = completeTheory;
			completeTheory += line.trim() + " \n";
			/* If line contains the start of a new proof */
			if (line.trim().startsWith("Lemma")
					|| line.trim().startsWith("Theorem")) {
				// Check if the line contains the name of the lemma we are
				// trying
				// to process. If so stop processing the proofs.

				if (lemmaToProve != null && line.trim().matches("(Lemma|Theorem)\\s+"
						+ Pattern.quote(lemmaToProve) + "([\\s:].*)?")) {
					Proof p = new Proof();
					p.setPrevious(prev);
					p.setName(lemmaToProve);
					proofs.add(p);
					break;
				}

				/**
				 * Remove comments from the line of the lemma/theorem statement
				 **/
				line = line.replaceAll("\\(\\*[^\\(\\*]+\\*\\)", "");
				proof += line + " ";
				/**
				 * We have to check if the lemma statement also contains Save
				 * and Qed in addition to the Lemma/Theorem keyword. For
				 * example: Theorem x : true. Save Qed.
				 **/

				if (line.trim().contains("Save.")
						|| line.trim().contains("Defined.")
						|| line.trim().contains("Qed.")) {
					String ls = "";
					Pattern p = Pattern
							.compile("(Lemma|Theorem)\\s+(.*?)(\\s*:\\s*){0,1}\\s+(.*?)\\.\\s");
					Matcher m = p.matcher(line.trim());
					if (m.find()) {
						if (m.group(3) == null) {
							ls = m.group(4);
						} else {
							ls = m.group(3) + " " + m.group(4);
						}
					}
					// If the pattern did not match, group() throws IllegalStateException rather
					// than returning null.
					String name = m.group(2);
					proof = proof.replaceAll("^\\s*(Lemma|Theorem)(.*?)(\\.\\s)",
							"");
					proof = proof.replaceAll("Proof\\s*\\.", "");
					proof = proof
							.replaceAll("(Qed\\s*\\.|Save\\s*\\.|Defined\\s*\\.)",
									"");
					// Collapses runs of whitespace, so splitProofSteps sees single spaces between
					// tokens.
					proof = proof.replaceAll("\\s\\s+", " ");
					splitProofSteps(proof, ls, name, prev, filename);
					proof = "";
				}
				// A lemma given up on its own line has no proof to record
				else if (line.contains("Admitted.") || line.contains("Abort.")) {
					proof = "";
				}
				/* Else we are dealing with a multi-line lemma declaration */
				else {
					String newLine = "";
					// Consumes lines up to the closing Qed/Save/Defined or Admitted/Abort, so the outer
					// loop resumes after the proof.
					while ((newLine = br.readLine()) != null) {
						{
							/** Strip of any comments from the proof */
							newLine = newLine.replaceAll("\\(\\*[^\\(\\*]+\\*\\)",
									"").trim();

							// A proof given up with Admitted or Abort is not recorded, so the next
							// lemma is read as its own
							if (newLine.contains("Admitted.") || newLine.contains("Abort.")) {
								completeTheory += newLine + " \n";
								proof = "";
								break;
							}

							// A whole proof given on the Proof line gets a Qed. appended
							// so that the proof is closed on this line
							boolean qedAdded = false;
							
							// A proof written entirely on its Proof line has no closing keyword,
							// so one is appended here to end the loop.
							if (newLine.matches("Proof\\s*.+\\s*\\.")) {
								newLine += " Qed.";
								qedAdded = true;
							}
							
							if (newLine.trim().contains("Save.")
									|| newLine.trim().contains("Qed.")
									|| newLine.trim().contains("Defined.")) {
								proof += newLine;
								
								// The appended Qed. must not reach completeTheory, which is meant
								// to mirror the file text.
								if(!qedAdded)
									completeTheory += newLine.trim() + " \n";
								else
									// strip only the appended Qed., keeping the line's own
									completeTheory += newLine.trim().replaceFirst(" Qed\\.$", "") + " \n";
								
								String ls = "";
								Pattern lemmaStatement = Pattern
										.compile("(Lemma|Theorem)\\s+(.*?)(\\s*:\\s*){0,1}\\s+(.*?)\\.\\s");
								Matcher lemmaMatcher = lemmaStatement.matcher(proof);
								if (lemmaMatcher.find()) {
									if (lemmaMatcher.group(3) == null) {
										ls = lemmaMatcher.group(4);
									} else {
										ls = lemmaMatcher.group(3) + " "
												+ lemmaMatcher.group(4);
									}
								}
								// The proof text has no trailing space after the closing keyword,
								// so a statement with no ". " before it fails to match and
								// group(2) throws.
								String name = lemmaMatcher.group(2);
								proof = proof
										.replaceAll("^\\s*(Lemma|Theorem)(.*?)(\\.\\s)",
												"");
								proof = proof.replaceAll("Proof\\s*\\.", "");
								proof = proof
										.replaceAll(
												"(Qed\\s*\\.|Save\\s*\\.|Defined\\s*\\.)",
												"");
								proof = proof.replaceAll("\\s\\s+", " ");
								splitProofSteps(proof, ls, name, prev, filename);
								proof = "";
								break;

							} else {
								proof += newLine + " ";
								completeTheory += newLine.trim() + " \n";
							}
						}
					}

				}
			}
		}
		br.close();
	}

	/**
	 * Splits a proof script into the individual proof steps, extracts the proof
	 * method type and stores them in a Proof object.
	 * 
	 * @param p
	 *            A string representing the proof script to be split.
	 * @param ls
	 *            The lemma statement for the proof being split up.
	 * @param n
	 *            The name of the lemma the proof belongs to.
	 * @param pr
	 *            The theory text preceding the lemma.
	 * @param fn
	 *            The name of the theory the proof belongs to.
	 */
	public void splitProofSteps(String p, String ls, String n, String pr,
			String fn) {
		Proof tmp = new Proof();

		tmp.lemmaStatement = ls.trim();
		tmp.setName(n.trim());
		tmp.setPrevious(pr);
		tmp.setTheory(fn);
		tmp.setOriginal(p.trim());
		// Unescaped '.' matches any character, so "Defined" followed by any character is removed.
		p = p.replaceAll("Defined.", "");
		/* Remove comments from proof script if any are present */
		p = p.replaceAll("\\(\\*(.*?)\\*\\)", "");
		/* Rename traceEq to etraceEq */
		p = p.replaceAll("traceEq", "etraceEq");
		StringBuffer sb = new StringBuffer();
		boolean tacticFound = false;
		boolean betweenTactics = false;
		boolean generalSequence = false;
		int roundBracketCount = 0;
		int squareBracketCount = 0;
		ProofElement pe = new ProofElement();
		char c;
		for (int i = 0; i < p.length(); i++) {
			c = p.charAt(i);

			if (!tacticFound) {
				// Bullets and braces before a tactic name are structural and are dropped rather
				// than read as part of the name.
				if (c == '-' || c == '*' || c == '+' || c == '{' || c == '}') {
				} else {
					sb.append(c);

					/*
					 * Test for tactic that is a single word (i.e a simple
					 * command name) followed by extra input
					 */
					if (c == ' ' && !sb.toString().trim().equals("")
							&& squareBracketCount == 0) {
						pe.setProofMethod(sb.toString().trim());
						sb = new StringBuffer();
						tacticFound = true;
						betweenTactics = true;
						continue;
					}
					/*
					 * Test for tactic that is a single word followed by nothing
					 * i.e. no extra input
					 */
					else if (((c == '.' && (i + 1 == p.length() || p.charAt(i + 1) == ' ')) || c == ';')
							&& squareBracketCount == 0) {

						sb.deleteCharAt(sb.length() - 1);
						betweenTactics = true;
						tacticFound = true;
						pe.setProofMethod(sb.toString().trim());
						sb = new StringBuffer();
					}

					/*
					 * Test for tactics where the below symbols come immediately
					 * after the tactic name.
					 */
					else if ((c == '/' || c == '=' || c == ':')&&squareBracketCount == 0) {
						sb.deleteCharAt(sb.length() - 1);
						betweenTactics = true;
						tacticFound = true;
						pe.setProofMethod(sb.toString().trim());
						sb = new StringBuffer();
					}

					/*
					 * Test for start of GS Tactic Read characters in and ignore
					 * any new lines or spaces between brackets
					 */
					if(c =='[')
						squareBracketCount++;
					
					// A closing bracket at depth 0 ends a bracketed tactic sequence, which is
					// recorded with the proof method "gs".
					if (c == ']') {
						squareBracketCount--;
						
						if(squareBracketCount == 0){
							pe.setProofMethod("gs");
							tacticFound = true;
							betweenTactics = true;
							generalSequence = true;
							continue;
						}
					}
				}
			}
			// Inside a "gs" sequence, the arguments accumulate until ';' or '.' ends the element.
			if (generalSequence) {
				if (c == ' ') {
					sb.append(c);
					continue;
				} else if (c == ';') {
					pe.addArgument(sb.toString().trim() + ";");
					pe.generateType();
					types.add(pe.getType().trim());
					tmp.addProofElement(pe);
					pe = new ProofElement();
					sb = new StringBuffer();
					// The sequence ends with its element, so the next step is read as usual.
					generalSequence = false;
					tacticFound = false;
					betweenTactics = false;
					continue;
				} else if (c == '.') {
					pe.addArgument(sb.toString().trim());
					pe.generateType();
					types.add(pe.getType().trim());
					tmp.addProofElement(pe);
					pe = new ProofElement();
					sb = new StringBuffer();
					generalSequence = false;
					tacticFound = false;
					betweenTactics = false;
					continue;
				}
			}

			/*
			 * Handle the characters between the name of a tactic and its
			 * arguments.
			 */
			if (betweenTactics && tacticFound) {
				if (c == ' ') {
					sb.append(c);
					continue;
				} else if (c == '.') {
					tacticFound = false;
					betweenTactics = true;
					pe.generateType();

					types.add(pe.getType().trim());
					tmp.addProofElement(pe);
					pe = new ProofElement();
					continue;
				} else if (c == ';') {
					tacticFound = false;
					betweenTactics = true;
					// A trailing ";" marks an element chained to the next tactic, so generateType
					// can tell it apart from a step ended by '.'.
					pe.addArgument(";");
					pe.generateType();

					types.add(pe.getType().trim());
					tmp.addProofElement(pe);
					pe = new ProofElement();
					continue;
				} else if (c != ' ' && c != ';' && c != '.') {
					// The first non-space character starts the arguments, and bracket depth
					// tracking begins with it.
					betweenTactics = false;
					sb.append(c);
					/* Track bracket depth */
					if (c == '(')
						roundBracketCount++;
					if (c == ')')
						roundBracketCount--;
					if (c == '[')
						squareBracketCount++;
					if (c == ']')
						squareBracketCount--;
					continue;
				}
			}

			/*******************************************************************
			 * This code will capture the arguments for the tactic we are
			 * interested in.
			 *****************************************************************/
			if (tacticFound && !betweenTactics) {
				sb.append(c);
				/* Track bracket depth */
				if (c == '(')
					roundBracketCount++;
				if (c == ')')
					roundBracketCount--;
				if (c == '[')
					squareBracketCount++;
				if (c == ']')
					squareBracketCount--;
				/******
				 * Check if the current character is an end of sentence marker or
				 * a semicolon and if the two brackets counts are 0. If this is
				 * the case then stop capturing characters and reset counters
				 * etc
				 ******/
				if (roundBracketCount == 0 && squareBracketCount == 0
						&& c == ';') {
					sb.deleteCharAt(sb.length() - 1);
					pe.addArgument(sb.toString().trim() + ";");
					pe.generateType();

					types.add(pe.getType().trim());
					tmp.addProofElement(pe);
					pe = new ProofElement();
					sb = new StringBuffer();
					tacticFound = false;
					betweenTactics = false;
				}
				// Requires a following space so that qualified names like "A.b" do not end the
				// step.
				if (roundBracketCount == 0 && squareBracketCount == 0
						&& c == '.' && (i + 1 == p.length() || p.charAt(i + 1) == ' ')) {
					sb.deleteCharAt(sb.length() - 1);
					pe.addArgument(sb.toString().trim());
					pe.generateType();

					types.add(pe.getType().trim());
					tmp.addProofElement(pe);
					pe = new ProofElement();
					sb = new StringBuffer();
					tacticFound = false;
					betweenTactics = false;
				}
			}
		}
		// Builds the trace after all elements are added, so it reflects the whole proof.
		tmp.generateTrace();
		proofs.add(tmp);

	}

	/**
	 * This is a simple method to print the contents of the member variable
	 * types, which is the list of unique proof method types that can be found
	 * in the theory.
	 */
	public void printTypes() {
		int num = 0;
		System.out.println("types");

		for (String s : types) {
			// Types containing "null" are skipped, e.g. those built from a step that has no proof
			// method.
			if (s.contains("null")) {
				continue;
			}
			// num counts only the printed entries, so when types are skipped the last printed
			// entry may still keep its newlines.
			if (num < types.size() - 1) {
				System.out.println(s);
			} else {
				System.out.println(s.replaceAll("\n", ""));
			}
			num++;
		}
	}

	/**
	 * Returns the Vector of Proof objects parsed from the input theories
	 * 
	 * @return a Vector of the Proof objects from the input file(s). Each Proof
	 *         contains one proof script.
	 */
	public Vector<Proof> getProofs() {
		return proofs;
	}

	/**
	 * Returns a Proof object for the passed in proof name
	 * 
	 * @param name
	 *            A string representing the name of a lemma from the input
	 *            file(s)
	 * @return Proof object that belongs to the passed in name String. Returns
	 *         null if a lemma called <name> cannot be found.
	 */
	public Proof getProof(String name) {
		for (Proof p : proofs) {
			// Stored names are trimmed but the query is not, so pass a name without surrounding
			// spaces.
			if (p.name.trim().equals(name)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Will find the length of the longest proof contained within the input
	 * files and will print the length and name of the lemma
	 */
	public void getLongestProof() {

		int length = 0;
		String name = "";
		String thy = "";
		for (Proof p : proofs) {
			// Strict greater-than: on a tie the first proof encountered is kept.
			if (p.getNumProofElements() > length) {
				length = p.getNumProofElements();
				name = p.name.trim();
				thy = p.getTheory().trim();
			}
		}
		System.out.println("The longest proof is " + name + " from theory "
				+ thy + " which is " + length + " proof steps long");
	}
}
