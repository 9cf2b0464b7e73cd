/*
 * Runs an incremental evaluation of proof search over proofs read from proof script files named on
 * the command line. For each proof after the first, it writes the traces of all earlier proofs to
 * a temporary file and infers a state machine from them. This is done for every combination of k
 * value, tactic limit and strategy, and the machine is searched for a proof of the current lemma.
 * parseCommandLine must fill the option arrays before createExperiments runs, and main must create
 * the static result lists first. Each combination is tracked by a StrategySummary keyed
 * "strategy-k-limit", and these summaries accumulate across all lemmas. Per-lemma results are
 * appended to one file per summary, and printResultsSummary appends the totals at the end.
 */
package org.bitbucket.teltarex.proofs.utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.bitbucket.teltarex.app.Configuration;
import org.bitbucket.teltarex.app.Mint;
import org.bitbucket.teltarex.inference.efsm.AbstractMerger;
import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.model.SimpleMachine;
import org.bitbucket.teltarex.proofs.datastructures.Proof;
import org.bitbucket.teltarex.proofs.datastructures.ProofElement;
import org.bitbucket.teltarex.proofs.evaluation.ProofMapping;
import org.bitbucket.teltarex.proofs.evaluation.StrategySummary;
import org.bitbucket.teltarex.proofs.io.ProofScriptProcessor;
import org.bitbucket.teltarex.proofs.search.EvaluationProofSearch;
import org.bitbucket.teltarex.proofs.search.ExperimentResult;
import org.bitbucket.teltarex.tracedata.TraceSet;
import org.bitbucket.teltarex.tracedata.readers.TraceReader;

public class IncrementalValidator {
	private static final Logger LOGGER = Logger.getLogger(IncrementalValidator.class.getName());
	
	/**
	 * Paths from the datasets option, in the order given; parseCommandLine checks that each one
	 * exists.
	 */
	private String[] FILES; //takes a list of files as input to perform cross validation on

	/**
	 * Base name that grows as files are read. With files A.thy and B.thy it becomes
	 * "incremental_AB", then "_results" is added, and each summary's file adds "_" plus its id.
	 */
	private String resultsFilename = "incremental_"; //filename for summary of results from experiments
	
	/**
	 * Limits, k values and strategies stay strings until an experiment is built, where the numbers
	 * go through Integer.parseInt; the k and limit strings are also copied verbatim into summary
	 * ids.
	 */
	private String[] LIMITS; //number of tactics allowed
	private String[] KVALS;  //values used for the 'K' parameter in inference
	private String[] STRATEGIES; //proofs strategies to test in experiments
	
	//the following are base names for files generated as output in cross-validation
	private String traceName = "trace_incremental_"; 
	private String modelName = "model_incremental_";
	
	/**
	 * Holds the proofs read from every file, and their order decides which proofs train each fold.
	 */
	private ProofScriptProcessor proofExtractor;
	/**
	 * The three lists are static and created in main; strategySummaries is searched by id so that
	 * every fold adds to the same summary object.
	 */
	private static List<ExperimentResult> allResults;
	private static List<ProofMapping> proofMappings;
	private static List<StrategySummary> strategySummaries;
	
	int ensembleProofs = 0;
	
	/**
	 * The result lists are created before any experiment so that the summary lookups in later
	 * methods find a list to scan; the log4j setup is reset to a basic console configuration.
	 */
	public static void main(String args[]) throws Exception {
		
		allResults = new ArrayList<ExperimentResult>();
		proofMappings = new ArrayList<ProofMapping>();
		strategySummaries = new ArrayList<StrategySummary>();
		
		BasicConfigurator.resetConfiguration();
		BasicConfigurator.configure();
		
		IncrementalValidator iv = new IncrementalValidator();
		iv.parseCommandLine(args);
		iv.createExperiments();
	}
	
	/**
	 * Fills FILES, KVALS, LIMITS and STRATEGIES from the arguments; a parse error or a nonexistent
	 * dataset path ends the process with status 1.
	 */
	public void parseCommandLine(String[] args) {
		Options options = new Options();
		
		//Input for finding datasets to perform cross validation on
		OptionBuilder.withArgName("datasets");
		// hasArgs lets one option take several values. OptionBuilder is a static builder that is
		// reset by create, so each chain must end in create before the next option is started.
		OptionBuilder.hasArgs();
		OptionBuilder.withDescription("proof scripts to perform cross validation on");
		OptionBuilder.isRequired(true);
		Option data = OptionBuilder.create("datasets");
		
		// The help flag takes no argument.
		Option help = new Option( "help", "print this message" );
		
		//specify the limits to use for the search
		OptionBuilder.withArgName("limits");
		OptionBuilder.hasArgs();
		OptionBuilder.withDescription( "provide the limits for the search" );
		Option limits = OptionBuilder.create("limits");

		//provide K values
		OptionBuilder.withArgName("kvals");
		OptionBuilder.hasArgs();
		OptionBuilder.withDescription( "provide the values of k for experiments" );
		Option kvals = OptionBuilder.create("kvals");

		//provide the strategies for search
		OptionBuilder.withArgName("strategies");
		OptionBuilder.hasArgs();
		OptionBuilder.withDescription( "provide any strategies for the experiments" );
		Option strategies = OptionBuilder.create("strategies");


		options.addOption(data);
		options.addOption(help);
		options.addOption(limits);
		options.addOption(kvals);

		options.addOption(strategies);

		CommandLineParser parser = new GnuParser();

		try {
			CommandLine line = parser.parse( options, args );

			// Help is printed, but parsing continues. A missing required datasets option makes
			// parse throw instead, and the usage is printed below.
			if( line.hasOption( "help" ) || !line.hasOption("datasets") ) {
				// automatically generate the help statement
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp( "IncrementalValidator", options );
			}

			if( line.hasOption( "datasets" ) ) {
				FILES = line.getOptionValues("datasets");
				for(String s : FILES){
					File f = new File(s);
					// The exception carries no file name; the path itself was only logged at debug
					// level for the files checked before it.
					if(!f.exists()){ throw new FileNotFoundException(); }
					LOGGER.debug("Working with " + s);
				}
			}
			
			if( line.hasOption( "kvals" ) ) {
				KVALS = line.getOptionValues("kvals");
				LOGGER.info("kvals are: " + Arrays.toString(KVALS));
			}

			if( line.hasOption( "limits" ) ) {
				LIMITS = line.getOptionValues("limits");
				LOGGER.info("limits are: " + Arrays.toString(LIMITS));
			}

			//get the strategies as input
			if( line.hasOption( "strategies" ) ) {
				STRATEGIES = line.getOptionValues("strategies");

				//check these are in the list of permitted strategies
				Configuration.Strategy [] possConfigs = Configuration.Strategy.values();
				ArrayList<String> permittedStrats = new ArrayList<String>();
				for(Configuration.Strategy st : possConfigs){
					permittedStrats.add(st.toString());
				}
				
				for(String inputStrategy : STRATEGIES){
					if(!permittedStrats.contains(inputStrategy)){
						// The for-each walks the array as it was when the loop began, while
						// removeElement returns a new array without the first match. So each input
						// is still checked: ["X","A","X"] with only A valid loses one X on the
						// first step and the other on the third, leaving ["A"].
						STRATEGIES = (String[]) ArrayUtils.removeElement(STRATEGIES, inputStrategy);
					}
				}
				LOGGER.info("input strategies: " + Arrays.toString(STRATEGIES));
			}

		}catch( ParseException exp ) {
			// A missing required option ends the parse before the help above is printed.
			System.out.println(exp.getMessage());
			new HelpFormatter().printHelp( "IncrementalValidator", options );
			System.exit(1);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Reads every dataset, then runs one fold per proof index from 1 upward, queuing one search
	 * per combination and handing the fold's results to printLemmaSummary.
	 */
	public void createExperiments() throws IOException, InterruptedException, ExecutionException{
		LOGGER.debug("Setting Up Experiments");
		Configuration c = Configuration.getInstance();
		
		proofExtractor = new ProofScriptProcessor();	
		HashSet<String> theories = new HashSet<String>();

		// The paths were already checked in parseCommandLine, so a missing file here is simply
		// skipped.
		for(String fn : FILES){
			File f = new File(fn);
			if(f.exists()){ 
	    		System.out.println(f.getName() + " exists");   
				
	    		String name = f.getName();
	    		// Strips the last extension, so "Foo.thy" gives theory "Foo". A name with no dot,
	    		// or whose only dot is the first character, leaves the theory as "" while still
	    		// adding it to the set.
	    		int pos = name.lastIndexOf(".");
	    		String theory = "";
	    		  if (pos > 0) {
	    		      theory = name.substring(0, pos);
	    		      name = name.substring(0, pos);
	    		  }
	    		  theories.add(theory);
	    		  // Base names are joined with no separator, so the results file name reflects
	    		  // every input file in order.
	    		  resultsFilename = resultsFilename + name;
	    		  traceName = traceName + name + "_";
	    		  modelName = modelName + name + "_";
					// The processor's completeTheory is cleared before each file is read.
					proofExtractor.completeTheory = "";
					proofExtractor.readProofsFromFile(f); //read in proofs from files
	    	}
		}
			// Runs once, after the proofs of every file are read.
			resultsFilename = resultsFilename + "_results";			
			LOGGER.debug(proofExtractor.proofs.size() + " proofs read");
			
			// A single worker runs the queued searches one after another, in the order they were
			// added.
			ExecutorService executor = Executors.newSingleThreadExecutor();

			// Starting at 1 gives every tested proof at least one earlier proof to learn from, so
			// proof 0 is never tested. With i = 3, proofs 0 to 2 train the model and proof 3 is
			// searched.
			for(int i=1; i<proofExtractor.proofs.size(); i++){
				Proof p = proofExtractor.proofs.get(i); //pick next proof as one to check
				
				// subList is a view of the proof list covering indices 0 to i-1.
				List<Proof> trainingSet = proofExtractor.proofs.subList(0,i);
				
				// Standard output is flushed and then pointed at tmp_trace, so that printTypes and
				// the trace lines land in that file; the console stream is restored once the file
				// is closed.
				System.out.flush();
				PrintStream orig = System.out;
				PrintStream out = new PrintStream(new FileOutputStream ("tmp_trace"));
				System.setOut(out);

				// The file is overwritten each fold: the type listing comes first, then one trace
				// line per training proof.
				proofExtractor.printTypes();
				for(Proof ts : trainingSet){
					System.out.println(ts.getTrace());
				}
				out.close();
				System.setOut(orig);

				// The same trace set feeds the inference for every combination in this fold.
				TraceSet pos = TraceReader.readTraceFile("tmp_trace", c.TOKENIZER);

				List<Callable<ExperimentResult>> callables = new LinkedList<Callable<ExperimentResult>>();

				//for each of the strategies, run an experiment on this fold
				for(int k=0; k < KVALS.length; k++){
					for(int l=0; l < LIMITS.length; l++){
						for(int s=0; s < STRATEGIES.length; s++){
											
							// A summary is created only the first time its id appears, so all
							// folds add to one object per combination; for example, k "2" and
							// limit "10" give an id ending in "-2-10".
							if (!alreadyGeneratedStrategySummary(STRATEGIES[s] + "-" + KVALS[k] + "-" + LIMITS[l])) {
							  //add a strategy summary for this strategy being used: 
							  //need to add it as one so this can be found in the list of summaries later
								StrategySummary sum = new StrategySummary(STRATEGIES[s] + "-" + KVALS[k] + "-" + LIMITS[l]);
								strategySummaries.add(sum);
							}
							
							// Strategy, prefix closure and k are written into the shared
							// Configuration instance just before the inference for this
							// combination is created; the limit is passed to the search instead.
							c.STRATEGY = Configuration.Strategy.valueOf(STRATEGIES[s]);
							c.PREFIX_CLOSED = true;
							c.K = Integer.parseInt(KVALS[k]);

							// Wall-clock milliseconds, covering both the creation of the merger
							// and the inference.
							long startInference = System.currentTimeMillis(); //begin time for inference
				
							AbstractMerger inference = Mint.getInference(pos);
							Machine m = inference.infer(); //infer a machine

					         long endInference = System.currentTimeMillis(); //finish time for inference

					         long inferenceTime = endInference - startInference; //the total inference time

					         System.out.println("model inferred in " + inferenceTime + " milliseconds");

					         // The search receives a SimpleMachine holding a clone of the inferred
					         // automaton, not the inferred machine itself.
					         Machine mnew = new SimpleMachine();
							mnew.setAutomaton(m.getAutomaton().clone()); //clone inferred machine

							// The search is a Callable; it is only queued here and runs later in
							// invokeAll.
							EvaluationProofSearch search = new EvaluationProofSearch(mnew, theories, Integer.parseInt(LIMITS[l])); //create search object
							search.setLemma(p.lemmaStatement);
							search.setLemmaName(p.name.trim());
							
							search.setTheory(p.getTheory().trim());
							// This id must match the summary key built above exactly. Later,
							// getStrategySummary and the results file name are both looked up by
							// it, so the k value is written as it was given.
							search.setStrategy(c.STRATEGY.toString() + "-" + KVALS[k] + "-" + LIMITS[l]);
							search.setInferenceTime(inferenceTime);
							
							System.out.println(search.getStrategy());

							// Apostrophes in the lemma name become "prime", so "foo'" gives
							// "prev_fooprime.v". The file is written only if absent, so once per
							// lemma across all combinations, and it is removed when the JVM exits,
							// including through System.exit.
							File prev = new File("prev_"+p.name.trim().replaceAll("'", "prime")+".v");
							if(!prev.exists()){
								prev.createNewFile();
								prev.deleteOnExit();
								
								PrintWriter prevOut = new PrintWriter(prev);
								prevOut.println(p.getPrevious());
								
								prevOut.close();
							}

							callables.add(search);
							
						}
					}
				}
				LOGGER.debug(callables.size());
				LOGGER.debug(strategySummaries.size());
				
				// invokeAll blocks until every search in this fold has finished, and returns
				// futures in the same order as the callables.
				List<Future<ExperimentResult>> futures = executor.invokeAll(callables);
				
				// The fold index lets printLemmaSummary reset the result files on the first fold.
				printLemmaSummary(futures, i, trainingSet); //print summary statistics

			}
			
			// All folds are done, so the totals are written and the process exits with status 0.
			executor.shutdownNow();
			printResultsSummary();
			System.exit(0);
	}


	/*output a summary of the results of the experiment, based on statistics
	 *contained in each of the objects in the results list
	 */
	public void printLemmaSummary(List<Future<ExperimentResult>> results, int f, List<Proof> training) throws IOException, ExecutionException, InterruptedException{
		
		//create new results file for every strategy
		if(f == 1){
		// On the first fold, each summary's results file is deleted and recreated empty, so that
		// later appends do not add to an earlier run. Every fold builds the same set of ids, so
		// all summaries exist by then.
		for (StrategySummary ss : strategySummaries) {
			String newResFilename = resultsFilename + "_" + ss.getId();
			 File newResFile = new File(newResFilename);

		     if(newResFile.exists()){ newResFile.delete(); }
		     
		     if(!newResFile.exists()){
		         newResFile.createNewFile();
		     }
		  }
		}
		
		for(Future<ExperimentResult> res : results){

			// get rethrows as ExecutionException anything the search threw.
			ExperimentResult tmp = res.get();
			allResults.add(tmp);
			// The original proof is looked up by trimmed lemma name, so its element count and text
			// can be compared with the result.
			Proof pr = proofExtractor.getProof(tmp.getLemmaName().trim());
			
			StrategySummary ss = getStrategySummary(tmp.getStrategy());
			
			int limit = 0;
			// The limit is the last run of digits in the id. The id is reversed, the first digit
			// run is found and reversed back: "X-2-10" becomes "01-2-X", which gives "01" and then
			// 10. Without reversing back, the value would parse as 1.
			Pattern p = Pattern.compile("([0-9]+)");
			Matcher m = p.matcher(new StringBuilder(tmp.getStrategy()).reverse());
			if (m.find()) {
				limit = Integer.parseInt((new StringBuilder(m.group(1))).reverse().toString());
			} 
			
			// Opened in append mode for the file of this result's combination, and closed inside
			// whichever outcome branch applies.
			FileWriter writeResultsFile = new FileWriter(resultsFilename + "_" + tmp.getStrategy(), true); 
			writeResultsFile.write("Results for lemma " + tmp.getLemmaName() + ": " + tmp.getLemmaStatement() + "\n");
						
			if(tmp.isSuccess()){
				writeResultsFile.write("SUCCESS!\n"); 
				writeResultsFile.write("Proof Found in EFSM: " + tmp.getProofString() + " \n");
				if(tmp.getProofLength() > ss.longestProof){ ss.longestProof = tmp.getProofLength(); }
				writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
				writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
				// This compares original element count with found length. For example, an original
				// with 5 elements and a found proof of length 3 gives diff 2, which counts as
				// shorter.
				int diff = pr.getNumProofElements() - tmp.getProofLength();
				if(diff > 0){ ss.shorterProofs++; }
				writeResultsFile.write("Shorter Proof Found? " + ((diff>0)?"yes\n":"no\n"));
				ss.numSuccess++;
				ss.totalNumOfTacticsInSuccess += tmp.getNumTransitions();

				//see if this proof appears in set of previous proofs
				if(computeProofNovelty(tmp.getProof(), training).contains("novel")){
					ss.novelProofs++;
					writeResultsFile.write("This is a novel proof\n");	
				}else if(computeProofNovelty(tmp.getProof(), training).contains("reused1step")){
					ss.reusedProofs++;
					writeResultsFile.write("Single step proof reused\n");		
				}else{
					ss.reusedProofs++;
					writeResultsFile.write("Proof reused from " + computeProofNovelty(tmp.getProof(), training) + "\n");	
				}
				
				if(ss.numSuccess != (ss.novelProofs+ss.reusedProofs)){ LOGGER.error("Numbers dont add up"); }
				
				if(tmp.getLoopedStates()){
					ss.proofsThatLoopedStates++;
					writeResultsFile.write("This proof contained a loop around a state\n");	
				}

				if(tmp.getRepeatedTactics()){
					ss.proofsThatRepeatedTactics++;
					writeResultsFile.write("This proof contained a sequence of repeated tactics\n");	
				}

				// Milliseconds are split into whole minutes and leftover seconds. For example,
				// 125000 ms gives 2 min, and 125 minus 120 gives 5 sec.
				writeResultsFile.write("proof search time: " + String.format("%d min, %d sec", 
						TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
						TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) - 
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()))
						) + "\n\n");
				
				ss.allRuntimes += tmp.getRuntime();
				// Runtimes go to both the all-attempts total and the success-only total.
				ss.successRuntimes += tmp.getRuntime();
				
				if(tmp.getRuntime() > ss.longestProofTime){ ss.longestProofTime = tmp.getRuntime(); }
				if(tmp.getRuntime() < ss.shortestProofTime){ ss.shortestProofTime = tmp.getRuntime(); }
				writeResultsFile.flush();
				writeResultsFile.close();
			}else if(tmp.isSearchOver()){
				writeResultsFile.write("FAILURE!\n"); 
				writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
				writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
				writeResultsFile.write("Proof search time: " + String.format("%d min, %d sec", 
						TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
						TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) - 
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()))
						) + "\n\n");

				// A failure counts as hitting the maximum when the number of tactics applied
				// equals the limit taken from the id.
				if(tmp.getNumTransitions() == limit){ ss.hitMax++; }
				ss.totalNumOfTacticsInFailures += tmp.getNumTransitions();
				ss.numSearchOver++;
				
				ss.allRuntimes += tmp.getRuntime();
				ss.failRuntimes += tmp.getRuntime();
				writeResultsFile.flush();
				writeResultsFile.close();
			}else if(tmp.isError()){
				writeResultsFile.write("ERROR!\n");
				writeResultsFile.write(tmp.getErrMsg() + "\n");
				writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
				writeResultsFile.write("Proof effort time: " + String.format("%d min, %d sec", 
						TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
						TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) - 
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()))
						) + "\n\n");
				// Errors add to the all-attempts runtime but not to the success or failure totals,
				// and they leave the tactic counts unchanged.
				ss.numErrors++;
				ss.allRuntimes += tmp.getRuntime();
				writeResultsFile.flush();
				writeResultsFile.close();
			}
		}
	}
	
	/**Check if we have already generated the summary for this strategy
	* @return true if already generated
	*/
	public boolean alreadyGeneratedStrategySummary(String s){
		// A linear scan with an exact, case-sensitive match on the id.
		for(StrategySummary ss : strategySummaries){
			if(ss.getId().equals(s)){ return true; }
		}

		return false;
	}
	
	/**Return the summary for the given strategy
	* @return matching summary
	*/
	public StrategySummary getStrategySummary(String s) {
		// Returns null when no summary has this id.
		for(StrategySummary ss : strategySummaries){
			if(ss.getId().equals(s)){ return ss; }
		}
		
		return null;
	}
	
	/**Given a proof found by EFSMProver, check if it matches against one
	* of the given previous proofs
	* 
	* @param proof LinkedList<String> consisting of proof elements
	* @param proofs List<Proof> to check for novelty
	* 
	* @return the result if the proof is novel or a reused previous proof
	*/
	public String computeProofNovelty(LinkedList<String> proof, List<Proof> proofs){

		// Builds one string from the found proof and tests whether it is a prefix of any earlier
		// proof, after both have been normalised the same way.
		String foundProof = ""; //the proof found, as a string

		// Trimmed elements are joined end to end, each without its final ";", as the training
		// proofs' elements are below.
		for (String el : proof) {
			foundProof += el.trim();
			// Each trimmed element is appended and cut at its last ";". For example, "intro x;"
			// then "auto;" gives "intro x", then "intro xauto".
			if(el.trim().endsWith(";")){ foundProof = foundProof.substring(0, foundProof.lastIndexOf(";")); }
		}

		// <bar> and <colon> become | and :, and each "<origin=...>...<origin>" span is removed
		// lazily, up to the next closing tag.
		foundProof = foundProof.replaceAll("<bar>", "|").replaceAll("<colon>", ":").replaceAll("<origin=(.*?)>(.*?)<origin>","").trim();
		
		//if the proof found only consists of a single proof step...
		if(proof.size() == 1){ return "reused1step"; }
		
		// All whitespace is removed after the single-step check, so "intro xauto" becomes
		// "introxauto".
		foundProof = foundProof.replaceAll("\\s+", "");
			
		for(Proof p : proofs){
			String original = "";

			// Each training element is cut at its last ";", has its whitespace removed and its
			// origin spans stripped, and is then appended.
			for(ProofElement pe : p.proof_elements){
				String elem = pe.toString();
				if(elem.endsWith(";")){ elem = elem.substring(0, elem.lastIndexOf(";")); }
				original += elem.replaceAll("\\s+", "").replaceAll("<origin=(.*?)>(.*?)<origin>","");				
			}			
			
			// The first training proof, in order, whose text begins with the found proof wins. For
			// example, "introxautosimp" starts with "introxauto", so that proof's name is
			// returned.
			if(original.startsWith(foundProof)){
				return p.name.trim();
			}			
		}
		
		return "novel";
	}
	
	/**Print a summary of the results for an experiment: how many successes?
	* how many failures?  How many errors?  What was the average proof length? 
	* What were the longest/shortest proofs found?
	*/
	public void printResultsSummary() throws IOException{

		// For each combination, appends the overall block to its results file and prints the same
		// figures to the console.
		for(StrategySummary ss : strategySummaries) {
			
			String newResFilename = resultsFilename + "_" + ss.getId();
						 
			FileWriter writeResultsFile = new FileWriter(newResFilename, true); 
			
			// The limit is recovered from the id by the same reversed-digits method used in
			// printLemmaSummary.
			int limit = 0;
			Pattern p = Pattern.compile("([0-9]+)");
			Matcher m = p.matcher(new StringBuilder(ss.getId()).reverse());
			if (m.find()) {
				limit = Integer.parseInt((new StringBuilder(m.group(1))).reverse().toString());
			} 
			
			if(ss.novelProofs+ss.reusedProofs != ss.numSuccess){ LOGGER.error("Mismatched Number of reused and novel"); }
			
			writeResultsFile.write("OVERALL RESULTS SUMMARY\n");
			// The denominator is the full proof count, including proof 0, which is never searched.
			// For example, 6 successes out of 10 proofs prints 60.0%.
			writeResultsFile.write("EFSMProver proved " + ss.numSuccess + " out of " + proofExtractor.proofs.size() + " lemmas.  Success rate of " + ss.numSuccess*1.0/proofExtractor.proofs.size()*100.0 + "%"+"\n");
			writeResultsFile.write("There were " + ss.numErrors + " errors.\n");
			writeResultsFile.write(ss.numSearchOver + " proof attempts exhausted the automaton\n");
			// Integer division, so 17 tactics over 5 successes prints 3.
			if(ss.numSuccess > 0){ writeResultsFile.write("On average, a proof was found after applying " + (ss.totalNumOfTacticsInSuccess/ss.numSuccess) + " tactics\n"); }
			writeResultsFile.write("The longest proof consisted of " + ss.longestProof + " tactics\n");
			writeResultsFile.write("There were " + ss.shorterProofs + " shorter proofs found\n");
			writeResultsFile.write("Of the " + ss.numSearchOver + " failures, " + ss.hitMax + " of them used all " + limit + " tactics\n");
			writeResultsFile.write("There were " + ss.reusedProofs + " reused proofs found\n");
			writeResultsFile.write("There were " + ss.novelProofs + " novel proofs found\n");
			if(ss.numSearchOver > 0){ writeResultsFile.write("Of the " + ss.numSearchOver + " failures, the average number of tactics used was " + (ss.totalNumOfTacticsInFailures/ss.numSearchOver) + "\n"); }
			
			// Averages are computed as doubles and then truncated to whole milliseconds by the
			// long cast before formatting.
			double successTimeAvg = (double)ss.successRuntimes / ss.numSuccess;
			double failureTimeAvg = (double)ss.failRuntimes / ss.numSearchOver;
			double allTimeAvg = (double)ss.allRuntimes / (ss.numSearchOver+ss.numSuccess+ss.numErrors);
			
			writeResultsFile.write("On average, a proof was found after " + String.format("%d min, %d sec", 
					TimeUnit.MILLISECONDS.toMinutes((long) successTimeAvg),
					TimeUnit.MILLISECONDS.toSeconds((long) successTimeAvg) - 
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) successTimeAvg))
					) + "\n");
			

			writeResultsFile.write("On average, a failed proof attempt took " + String.format("%d min, %d sec", 
					TimeUnit.MILLISECONDS.toMinutes((long) failureTimeAvg),
					TimeUnit.MILLISECONDS.toSeconds((long) failureTimeAvg) - 
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) failureTimeAvg))
					) + "\n");

			
			writeResultsFile.write("On average, any (success or failure) proof attempt took " + String.format("%d min, %d sec", 
					TimeUnit.MILLISECONDS.toMinutes((long) allTimeAvg),
					TimeUnit.MILLISECONDS.toSeconds((long) allTimeAvg) - 
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) allTimeAvg))
					) + "\n");
			

			writeResultsFile.write("The longest time to find a proof was " + String.format("%d min, %d sec", 
					TimeUnit.MILLISECONDS.toMinutes(ss.longestProofTime),
					TimeUnit.MILLISECONDS.toSeconds(ss.longestProofTime) - 
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ss.longestProofTime))
					) + "\n");

			writeResultsFile.write("The shortest time to find a proof was " + String.format("%d min, %d sec", 
					TimeUnit.MILLISECONDS.toMinutes(ss.shortestProofTime),
					TimeUnit.MILLISECONDS.toSeconds(ss.shortestProofTime) - 
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ss.shortestProofTime))
					) + "\n");

			// These counts cover successful proofs only, since they are incremented only in the
			// success branch.
			writeResultsFile.write("There were " + ss.proofsThatRepeatedTactics + " proofs containing repeated tactics\n"); 
			writeResultsFile.write("There were " + ss.proofsThatLoopedStates + " proofs that repeated states\n");

			writeResultsFile.flush();
			writeResultsFile.close();
			
			//print to the console as well
			System.out.println("Results for " + ss.getId() + " experiments");
			System.out.println("EFSMProver proved " + ss.numSuccess + " out of " + proofExtractor.proofs.size() + " lemmas. Success rate of " + ss.numSuccess*1.0/proofExtractor.proofs.size()*100.0 + "%");
			System.out.println("There were " + ss.numErrors + " errors.");
			System.out.println(ss.numSearchOver + " proof attempts exhausted the automaton.");
			if(ss.numSuccess > 0){ System.out.println("On average, a proof was found after applying " + (ss.totalNumOfTacticsInSuccess/ss.numSuccess) + " tactics"); }
			System.out.println("The longest proof consisted of " + ss.longestProof + " tactics");
			System.out.println("There were " + ss.shorterProofs + " shorter proofs found");
			System.out.println("Of the " + ss.numSearchOver + " failures, " + ss.hitMax + " of them used all " + limit + " tactics");
			System.out.println("There were " + ss.reusedProofs + " reused proofs found");
			System.out.println("There were " + ss.novelProofs + " novel proofs found");
			if(ss.numSearchOver > 0){ System.out.println("Of the " + ss.numSearchOver + " failures, the average number of tactics used was " + (ss.totalNumOfTacticsInFailures/ss.numSearchOver)); }
			
			System.out.println("On average, a proof was found after " + String.format("%d min, %d sec", 
					TimeUnit.MILLISECONDS.toMinutes((long) successTimeAvg),
					TimeUnit.MILLISECONDS.toSeconds((long) successTimeAvg) - 
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) successTimeAvg))
					));
			

			System.out.println("On average, a failed proof attempt took " + String.format("%d min, %d sec", 
					TimeUnit.MILLISECONDS.toMinutes((long) failureTimeAvg),
					TimeUnit.MILLISECONDS.toSeconds((long) failureTimeAvg) - 
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) failureTimeAvg))
					));
			
			System.out.println("On average, any (success or failure) proof attempt took " + String.format("%d min, %d sec", 
					TimeUnit.MILLISECONDS.toMinutes((long) allTimeAvg),
					TimeUnit.MILLISECONDS.toSeconds((long) allTimeAvg) - 
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) allTimeAvg))
					));
			

			System.out.println("The longest time to find a proof was " + String.format("%d min, %d sec", 
					TimeUnit.MILLISECONDS.toMinutes(ss.longestProofTime),
					TimeUnit.MILLISECONDS.toSeconds(ss.longestProofTime) - 
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ss.longestProofTime))
					));

			System.out.println("The shortest time to find a proof was " + String.format("%d min, %d sec", 
					TimeUnit.MILLISECONDS.toMinutes(ss.shortestProofTime),
					TimeUnit.MILLISECONDS.toSeconds(ss.shortestProofTime) - 
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ss.shortestProofTime))
					));
			System.out.println("There were " + ss.proofsThatRepeatedTactics + " proofs containing repeated tactics"); 
			System.out.println("There were " + ss.proofsThatLoopedStates + " proofs that repeated states");

			System.out.println("");
		}
	}
}
