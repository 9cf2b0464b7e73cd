/*
 * Runs a proving experiment over one Coq-style theory: each lemma is retried using an automaton
 * learned from the proofs of lemmas in its ML4PG cluster. main parses the theory and cluster
 * paths, runs createExperiments, then printResultsSummary. For each lemma that has cluster
 * information, createExperiments writes the cluster's proof traces to a temporary file and infers
 * a Machine from them. It then runs one EvaluationProofSearch on that machine and hands the result
 * to printLemmaSummary. printLemmaSummary appends a per-lemma report to the results file and
 * updates the public counters, which printResultsSummary turns into totals and averages.
 */
package org.bitbucket.teltarex.proofs.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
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
import org.bitbucket.teltarex.app.Configuration;
import org.bitbucket.teltarex.app.Mint;
import org.bitbucket.teltarex.inference.efsm.AbstractMerger;
import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.model.SimpleMachine;
import org.bitbucket.teltarex.proofs.datastructures.Proof;
import org.bitbucket.teltarex.proofs.datastructures.ProofElement;
import org.bitbucket.teltarex.proofs.io.ProofScriptProcessor;
import org.bitbucket.teltarex.proofs.ml4pg.ML4PGOutputParser;
import org.bitbucket.teltarex.proofs.search.EvaluationProofSearch;
import org.bitbucket.teltarex.proofs.search.ExperimentResult;
import org.bitbucket.teltarex.tracedata.TraceSet;
import org.bitbucket.teltarex.tracedata.readers.TraceReader;
import org.bitbucket.teltarex.visualise.dot.DotGraphWithLabels;

/**
 * Instance fields carry state from one call to the next: parseCommandLine and createExperiments
 * build resultsFilename, and printLemmaSummary fills the counters that printResultsSummary reads.
 */
public class ML4PGEvaluator {

	String theoryFile = "";
	String clusterFile = "";
	/**
	 * Built up in two steps: parseCommandLine appends the granularity and createExperiments
	 * appends the theory name, e.g. "ml4pg_g3_foo_results".
	 */
	String resultsFilename = "ml4pg_";
	
	/**
	 * Set in createExperiments; printLemmaSummary looks up each lemma's proof through it, so it
	 * must be filled first.
	 */
	ProofScriptProcessor psp;
	/**
	 * Counts only lemmas that got a search; lemmas skipped for lacking cluster data are not
	 * counted. It is the denominator of the success rate and also numbers the temporary trace
	 * files.
	 */
	int proofsProcessed = 0;
	public int numSuccess = 0, numErrors = 0, numSearchOver = 0;
	public int hitMax = 0, longestProof = 0;
	public int totalNumOfTacticsInSuccess = 0;
	public int totalNumOfTacticsInFailures = 0;
	public int shorterProofs = 0, novelProofs = 0, reusedProofs = 0, proofsThatLoopedStates = 0, proofsThatRepeatedTactics = 0;
	/**
	 * Times are in milliseconds, as returned by ExperimentResult.getRuntime and formatted with
	 * TimeUnit.MILLISECONDS.
	 */
	public long allRuntimes = 0, longestProofTime=0, shortestProofTime=10000, successRuntimes=0, failRuntimes=0;

	public static void main(String[] args) throws IOException, InterruptedException, ExecutionException {

		ML4PGEvaluator me = new ML4PGEvaluator();
		me.parseCommandLine(args);
		me.createExperiments();
		me.printResultsSummary();

		// Ends the process explicitly, which also stops the executor's worker thread that would
		// otherwise keep the JVM alive.
		System.exit(0);
	}
	
	/****
	 * Read command line inputs
	 * @param args
	 */
	private void parseCommandLine(String[] args)
	{
		Options options = new Options();

		OptionBuilder.withArgName("theory");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("theory to experiment with"); 					
		Option theory = OptionBuilder.create("theory");
		
		OptionBuilder.withArgName("clusters");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("corresponding cluster file"); 					
		Option clusters = OptionBuilder.create("clusters");

		Option help = new Option("help", "print this message");

		options.addOption(theory);
		options.addOption(clusters);
		options.addOption(help);

		// GnuParser accepts the single-dash long names declared above, e.g. "-theory foo.v
		// -clusters c_g3.txt".
		CommandLineParser parser = new GnuParser();
		try 
		{
			CommandLine line = parser.parse( options, args );
			// Printing help does not stop the run; parsing and the experiment continue afterwards.
			if( line.hasOption( "help" ) )
			{
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp( "ML4PGEvaluator", options );
			}
			if( line.hasOption( "theory" ) )
			{
				theoryFile = line.getOptionValue("theory");
				System.out.println("theory file: " + theoryFile);
			}
			if( line.hasOption( "clusters" ) )
			{
				clusterFile = line.getOptionValue("clusters");
				System.out.println("cluster file: " + clusterFile);
				String granularity = "";
				// Takes the first "g" followed by digits anywhere in the cluster path, e.g.
				// "clusters_g3.txt" gives "g3". With no match the prefix becomes "ml4pg__".
				Pattern p = Pattern.compile("g\\d+");
				Matcher m = p.matcher(clusterFile);
				if (m.find()){
					granularity = m.group();
				}
				resultsFilename += granularity + "_" ;
			}
		}
		catch( ParseException exp ) {
			// A bad command line is only reported. The file fields stay empty, so
			// createExperiments then finds no theory and exits.
			exp.printStackTrace();
		}
	}
	
	
	/********
	 * This method processes each lemma in turn and attempts to prove it using a model of the ML4PG cluster in which that lemma resides
	 */
	private void createExperiments() throws IOException, InterruptedException, ExecutionException
	{
		File theory = new File(theoryFile);
		if(theory.exists()){
			System.out.println("theory exists");
			String theoryName = theory.getName();
			// Removes every ".v" in the name, not just a trailing one, e.g. "foo.v" becomes "foo".
			theoryName = theoryName.replaceAll("\\.v","");
			resultsFilename += theoryName + "_results";
		}
		else{
			System.out.println("couldn't find theory"); System.exit(0);
		}
		File cluster = new File(clusterFile);
		if(cluster.exists()){
			System.out.println("cluster exists");
		}
		else{
			System.out.println("couldn't find cluster"); System.exit(0);
		}
		
		// Deleting first means each run starts a fresh results file, because printLemmaSummary and
		// printResultsSummary only append to it.
		File results = new File(resultsFilename);
		if(results.exists())
			results.delete();
		results.createNewFile();
		
		ML4PGOutputParser ml4pgReader = new ML4PGOutputParser();
		// The cluster file is passed to the parser's static main, while getSimilarLemmas is called
		// below on a separate instance.
		ML4PGOutputParser.main(new String[]{clusterFile});
		
		
		psp = new ProofScriptProcessor();
		psp.readProofsFromFile(theory);
		System.out.println(psp.proofs.size() + " proofs read");

		// A single worker thread, and invokeAll below blocks until the search finishes, so lemmas
		// are searched one at a time in file order.
		ExecutorService executorService = Executors.newSingleThreadExecutor();
        List<Callable<ExperimentResult>> callables = new LinkedList<Callable<ExperimentResult>>();  
        List<Future<ExperimentResult>> futures;

        for(Proof p : psp.proofs){
			System.out.println("Trying to prove lemma " + p.name);
		
			//create model
			Set<String> similarLemmas = ml4pgReader.getSimilarLemmas(p.name.trim());
			// Lemmas absent from the cluster data are skipped before proofsProcessed is
			// incremented, so they do not count against the success rate.
			if(similarLemmas.isEmpty()){
				System.out.println("No cluster information for " + p.name.trim());
				continue;
			}
			System.out.println("Inferring a model from " + similarLemmas.size() + " lemmas");
			Vector<Proof> trainingSet = new Vector<Proof>();
			for(String lemName : similarLemmas){
				System.out.println(lemName);
				// Cluster names that have no proof in this theory are dropped. The lemma's own
				// proof is included when the cluster lists it.
				if(psp.getProof(lemName.trim())!=null)
					trainingSet.add(psp.getProof(lemName.trim()));
			}
			System.out.println("training set: " + trainingSet.toString());

			File traceFile = new File("tmp_trace_"+proofsProcessed); traceFile.deleteOnExit();
			// Flushing before the swap keeps console output already buffered from landing in the
			// trace file.
			System.out.flush(); 
			PrintStream orig = System.out; 
            PrintStream out = new PrintStream( new FileOutputStream("tmp_trace_"+proofsProcessed)); 
            System.setOut(out); 
            // While System.out is redirected, whatever printTypes and the loop print goes into the
            // trace file, which is then read back as the training traces.
            psp.printTypes();
            for(Proof prf : trainingSet)
            	System.out.println(prf.getTrace());
            out.close();
            System.setOut(orig);

            //infer model from traces
			Configuration configuration = Configuration.getInstance();
			TraceSet posSet  = TraceReader.readTraceFile(("tmp_trace_"+proofsProcessed), configuration.TOKENIZER);
			configuration.STRATEGY = Configuration.Strategy.redblue;
			configuration.PREFIX_CLOSED = true;
			configuration.K = 1;
			AbstractMerger inference = Mint.getInference(posSet);
			Machine m = inference.infer();
			System.out.println(DotGraphWithLabels.summaryDotGraph(inference.getState()));

			// The search gets a fresh SimpleMachine holding a clone of the inferred automaton
			// rather than the inferred Machine itself.
			Machine mnew = new SimpleMachine();
			mnew.setAutomaton(m.getAutomaton().clone());
			HashSet<String> theories = new HashSet<String>();
			// The 10000 here is the same value that printLemmaSummary and printResultsSummary use
			// as limit when counting failures in hitMax.
			EvaluationProofSearch search = new EvaluationProofSearch(mnew, theories, 10000);
				
			search.setLemma(p.lemmaStatement);
			search.setLemmaName(p.name.trim());
			search.setTheory(p.getTheory().trim());
			//write the previous lemmas to a file for later extraction
	        File f = new File("prev_" + p.name.trim().replaceAll("'", "prime") + ".v");
	        if(!f.exists()){
	        	f.createNewFile();
	            f.deleteOnExit();
	            PrintWriter prevOut = new PrintWriter(f);
	            prevOut.println(p.getPrevious());
	            prevOut.close();
	        }
			
			callables.add(search);
			// The list holds exactly one search at this point and is cleared after the summary, so
			// each invokeAll runs only the current lemma.
			futures = executorService.invokeAll(callables);  
	        printLemmaSummary(futures, trainingSet); 
	        proofsProcessed++;
	        callables.clear();
		}
	}
	
	public void printLemmaSummary(List<Future<ExperimentResult>> results, Vector<Proof> training) throws ExecutionException, InterruptedException, IOException
	{
		// Matches the bound given to EvaluationProofSearch, so a failure whose tactic count equals
		// it used the whole budget.
		int limit = 10000;
		for(Future<ExperimentResult> res : results)
		{
			ExperimentResult tmp = res.get();
			// Looks the proof up again by the result's lemma name to report the original proof and
			// its length.
			Proof pr = psp.getProof(tmp.getLemmaName().trim());
	    	// Opened in append mode for each result so that reports accumulate after the file's
	    	// reset in createExperiments.
	    	FileWriter writeResultsFile = new FileWriter(resultsFilename, true);
			writeResultsFile.write("Results for lemma " + tmp.getLemmaName() + ": " + tmp.getLemmaStatement() + "\n");
			if(tmp.isSuccess())
			{
				writeResultsFile.write("SUCCESS!\n");
				writeResultsFile.write("Proof Found in EFSM: " + tmp.getProofString() + " \n");
				if(tmp.getProofLength() > longestProof )
					longestProof = tmp.getProofLength();
				writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
				writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
				// Compares proof element counts, e.g. an original of 5 elements and a found proof
				// of length 3 give diff 2, which counts as shorter.
				int diff = pr.getNumProofElements() - tmp.getProofLength();
				if (diff > 0){
					shorterProofs++;
				}
				writeResultsFile.write("Shorter Proof Found? " + (diff>0?"yes\n":"no\n"));
				numSuccess++;
				totalNumOfTacticsInSuccess+=tmp.getNumTransitions();
				// computeProofNovelty returns "novel", "reused1step" or the name of a training
				// lemma. These branches tell them apart with contains.
				if(computeProofNovelty(tmp.getProof(), training).contains("novel"))
				{
					novelProofs++;
					writeResultsFile.write("This is a novel proof\n");
				}
				else if (computeProofNovelty(tmp.getProof(), training).contains("reused1step")){
					reusedProofs++;
					writeResultsFile.write("Single step proof reused\n");
				}
				else{
					reusedProofs++;
					writeResultsFile.write("Proof reused from " + computeProofNovelty(tmp.getProof(), training) + "\n");
				}		
					if(tmp.getLoopedStates()){
						proofsThatLoopedStates++;
						writeResultsFile.write("This proof contained a loop around a state\n");
					}
				if(tmp.getRepeatedTactics()){
					proofsThatRepeatedTactics++;
					writeResultsFile.write("This proof contained a sequence of repeated tactics\n");
				}
				// Splits milliseconds into minutes and leftover seconds, e.g. 125000 ms gives 2
				// min and 125 - 120 = 5 sec.
				writeResultsFile.write("proof search time: " + String.format("%d min, %d sec", 
					    TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
					    TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) - 
					    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()))
					)  + "\n\n");
				
				// Every attempt, errors included, adds to allRuntimes, the total behind the
				// overall average.
				allRuntimes+=tmp.getRuntime();
				successRuntimes+=tmp.getRuntime();
				// Only successful searches update the longest and shortest proof times.
				if(tmp.getRuntime() > longestProofTime)
					longestProofTime = tmp.getRuntime();
				if(tmp.getRuntime() < shortestProofTime)
					shortestProofTime = tmp.getRuntime();
				writeResultsFile.flush();
				writeResultsFile.close();
			}
			else
			{
				// A result that is neither successful, search-over nor error gets only the header
				// line and changes no counter.
				if(tmp.isSearchOver())
				{
					writeResultsFile.write("FAILURE!\n");
					writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
					writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n" );
					writeResultsFile.write("Proof search time: " + String.format("%d min, %d sec", 
						    TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
						    TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) - 
						    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()))
						)  + "\n\n");
					if(tmp.getNumTransitions()==limit)
						hitMax++;
					totalNumOfTacticsInFailures += tmp.getNumTransitions(); 
					numSearchOver++;
					// Failed searches feed both allRuntimes and failRuntimes; errors below feed
					// only allRuntimes.
					allRuntimes+=tmp.getRuntime();
					failRuntimes+=tmp.getRuntime();
					writeResultsFile.flush();
					writeResultsFile.close();
					
				}
				else if (tmp.isError())
				{
					writeResultsFile.write("ERROR!\n");
					writeResultsFile.write(tmp.getErrMsg() + "\n");
					writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n" );
					writeResultsFile.write("Proof effort time: " + String.format("%d min, %d sec", 
						    TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
						    TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) - 
						    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()))
						)  + "\n\n");
					numErrors++;
					allRuntimes+=tmp.getRuntime();
					writeResultsFile.flush();
					writeResultsFile.close();
				}
			}
		}
	}
	/**
	 * Reports whether a found proof reproduces the start of any training proof. Both sides are
	 * flattened to one string with whitespace, trailing semicolons and origin tags removed, and
	 * each training proof is then tested with startsWith. It returns the first matching lemma
	 * name, "novel" if none match, or "reused1step" for any single-step proof without comparing.
	 */
	public String computeProofNovelty(LinkedList<String> proof, Vector<Proof> proofs)
	{
		String foundProof = "";
		//first preprocess the proof string
		for(String el : proof){
			foundProof += el.trim();
			if (el.trim().endsWith(";"))
				foundProof = foundProof.substring(0, foundProof.lastIndexOf(";"));
		}
		// Tag forms in the found proof are turned back into "|" and ":", and origin annotations
		// are removed lazily so that several tags in one string are each cut separately.
		foundProof = foundProof.replaceAll("<bar>","|").replaceAll("<colon>",":").replaceAll("<origin=(.*?)>(.*?)<origin>","").trim();
			
		if(proof.size()==1){
			return  "reused1step";
		}
		// Whitespace is removed only after the single-step check, so spacing cannot affect the
		// comparison with the equally stripped training proofs.
		foundProof = foundProof.replaceAll("\\s+", "");
		for(Proof p : proofs)
		{
			String original = "";
			for(ProofElement pe : p.proof_elements){
				String elem = pe.toString();
				if(elem.endsWith(";"))
					elem = elem.substring(0, elem.lastIndexOf(";"));
				original += elem.replaceAll("\\s+", "").replaceAll("<origin=(.*?)>(.*?)<origin>","");
			}
			// A prefix match is enough, so a found proof that repeats only the opening steps of a
			// longer training proof still counts as reused from that lemma.
			if(original.startsWith(foundProof))
			{
				return p.name.trim();
			}
		}
		// Reached when no training proof starts with the found proof, including when the training
		// set is empty.
		return "novel";
	}
	
	public void printResultsSummary() throws IOException
	{
		// Appends after the per-lemma reports, so it must run after createExperiments.
		FileWriter writeResultsFile = new FileWriter(resultsFilename, true);
		int limit = 10000;
		writeResultsFile.write("OVERALL RESULTS SUMMARY\n");
		// The denominator is proofsProcessed, i.e. only lemmas that had cluster data and were
		// searched.
		writeResultsFile.write("EFSMProver proved " + numSuccess + " out of " + proofsProcessed + " lemmas."
				+ "  Success rate of " + ((numSuccess*1.0)/(proofsProcessed*1.0)*100) + "%" + "\n");
		writeResultsFile.write("There were " + numErrors + " errors.\n");
		writeResultsFile.write(numSearchOver + " proof attempts exhausted the automaton\n");
		// Tactic averages use integer division, e.g. 25 tactics over 4 successes reports 6.
		if(numSuccess >0)
			writeResultsFile.write("On average, a proof was found after applying " + (totalNumOfTacticsInSuccess/numSuccess) + " tactics\n");
		writeResultsFile.write("The longest proof consisted of " + longestProof + " tactics" + "\n");
		writeResultsFile.write("There were " + shorterProofs + " shorter proofs found\n");
		writeResultsFile.write("Of the " +numSearchOver + " failures, " + hitMax + " of them used all " + limit + " tactics\n");
		writeResultsFile.write("There were " + reusedProofs + " reused proofs found\n");
		writeResultsFile.write("There were " + novelProofs + " novel proofs found\n");
		if(numSearchOver >0)
			writeResultsFile.write("Of the " +numSearchOver + " failures, "
					+ "the average number of tactics used was " + (totalNumOfTacticsInFailures/numSearchOver)+ "\n");
		
		// Millisecond averages are computed as doubles and truncated to long when formatted below.
		double successTimeAvg = (successRuntimes*1.0 / numSuccess);
		double failureTimeAvg = (failRuntimes*1.0 / numSearchOver);
		// The mean over every recorded attempt: successes, exhausted searches and errors.
		double allTimeAvg = (allRuntimes*1.0 / (numSearchOver+numSuccess+numErrors));
		writeResultsFile.write("On average, a proof was found after " +
				String.format("%d min, %d sec", 
					    TimeUnit.MILLISECONDS.toMinutes((long)successTimeAvg),
					    TimeUnit.MILLISECONDS.toSeconds((long)successTimeAvg) - 
					    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long)successTimeAvg))
					) + "\n");
		writeResultsFile.write("On average, a failed proof attempt took " +
				String.format("%d min, %d sec", 
					    TimeUnit.MILLISECONDS.toMinutes((long)failureTimeAvg),
					    TimeUnit.MILLISECONDS.toSeconds((long)failureTimeAvg) - 
					    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long)failureTimeAvg))
					) + "\n");
		writeResultsFile.write("On average, any (success or failure) proof attempt took " +
				String.format("%d min, %d sec", 
					    TimeUnit.MILLISECONDS.toMinutes((long)allTimeAvg),
					    TimeUnit.MILLISECONDS.toSeconds((long)allTimeAvg) - 
					    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long)allTimeAvg))
					) + "\n");
		writeResultsFile.write("The longest time to find a proof was " +
				String.format("%d min, %d sec", 
					    TimeUnit.MILLISECONDS.toMinutes(longestProofTime),
					    TimeUnit.MILLISECONDS.toSeconds(longestProofTime) - 
					    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(longestProofTime))
					) + "\n");
		writeResultsFile.write("The shortest time to find a proof was " +
				String.format("%d min, %d sec", 
					    TimeUnit.MILLISECONDS.toMinutes(shortestProofTime),
					    TimeUnit.MILLISECONDS.toSeconds(shortestProofTime) - 
					    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(shortestProofTime))
					) + "\n");
		writeResultsFile.write("There were " + proofsThatRepeatedTactics + " proofs containing repeated tactics\n");
		writeResultsFile.write("There were " + proofsThatLoopedStates + " proofs that repeated states\n");
		writeResultsFile.flush();
		writeResultsFile.close();
		
		// Repeats the same summary on the console so the figures are visible without opening the
		// results file.
		System.out.println("Results for experiments");
		System.out.println("EFSMProver proved " + numSuccess + " out of " + proofsProcessed + " lemmas."
				+ " Success rate of " + ((numSuccess*1.0)/(proofsProcessed*1.0)*100) + "%");
		System.out.println("There were " + numErrors + " errors.");
		System.out.println(numSearchOver+ " proof attempts exhausted the automaton.");
		if(numSuccess >0)
			System.out.println("On average, a proof was found after applying " + (totalNumOfTacticsInSuccess/numSuccess) + " tactics");
		System.out.println("The longest proof consisted of " + longestProof + " tactics");
		System.out.println("There were " + shorterProofs + " shorter proofs found");
		System.out.println("Of the " +numSearchOver + " failures, " + hitMax + " of them used all " + limit + " tactics");
		System.out.println("There were " + reusedProofs + " reused proofs found");
		System.out.println("There were " + novelProofs + " novel proofs found");
		if(numSearchOver >0)
			System.out.println("Of the " +numSearchOver + " failures, "
					+ "the average number of tactics used was " + (totalNumOfTacticsInFailures/numSearchOver));
		System.out.println("On average, a proof was found after " +
				String.format("%d min, %d sec", 
					    TimeUnit.MILLISECONDS.toMinutes((long)successTimeAvg),
					    TimeUnit.MILLISECONDS.toSeconds((long)successTimeAvg) - 
					    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long)successTimeAvg))
					));
		System.out.println("On average, a failed proof attempt took " +
				String.format("%d min, %d sec", 
					    TimeUnit.MILLISECONDS.toMinutes((long)failureTimeAvg),
					    TimeUnit.MILLISECONDS.toSeconds((long)failureTimeAvg) - 
					    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long)failureTimeAvg))
					));
		System.out.println("On average, any (success or failure) proof attempt took " +
				String.format("%d min, %d sec", 
					    TimeUnit.MILLISECONDS.toMinutes((long)allTimeAvg),
					    TimeUnit.MILLISECONDS.toSeconds((long)allTimeAvg) - 
					    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long)allTimeAvg))
					));
		System.out.println("The longest time to find a proof was " +
				String.format("%d min, %d sec", 
					    TimeUnit.MILLISECONDS.toMinutes(longestProofTime),
					    TimeUnit.MILLISECONDS.toSeconds(longestProofTime) - 
					    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(longestProofTime))
					));
		System.out.println("The shortest time to find a proof was " +
				String.format("%d min, %d sec", 
					    TimeUnit.MILLISECONDS.toMinutes(shortestProofTime),
					    TimeUnit.MILLISECONDS.toSeconds(shortestProofTime) - 
					    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(shortestProofTime))
					));
		System.out.println("There were " + proofsThatRepeatedTactics + " proofs containing repeated tactics");
		System.out.println("There were " + proofsThatLoopedStates + " proofs that repeated states");
		System.out.println("");
	}
}
