package org.bitbucket.teltarex.proofs.utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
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

/**
 * Runs k-fold cross validation of proof search over the proofs read from the given proof script
 * files. Each fold trains a model on the other folds' proof traces and searches for the held-out
 * lemmas once per strategy, k and limit combination. Results are written to per-combination files
 * and summarised at the end.
 */
public class KFoldsCrossValidator {

    private static final Logger LOGGER = Logger.getLogger(KFoldsCrossValidator.class.getName());
    private static int NUM_FOLDS;
    private String[] FILES;
    private HashSet<String> theories;
    private String resultsFilename = "kfoldsall_";
    private String[] LIMITS, KVALS, STRATEGIES; // Configuration params as arrays for iteration
    private String traceName = "trace_kfoldsall_";
    private ProofScriptProcessor proofExtractor; // To process all of the proofs
    private static List<ExperimentResult> allResults; // Each cross validation results line by line
    private static List<ProofMapping> proofMappings; // Maps proofs to all strategies who could prove them
    private static List<StrategySummary> strategySummaries; // Summary of each fold + strategy
    int ensembleProofs = 0;

    /**
     * Usage: java KFoldsCrossValidator -folds <# of folds> -datasets <list of proof script files>
     * -kvals <list of k values> -limits <list of search limits> -strategies <list of strategies to use>
     *
     * Strategies that are not in the enumeration of strategy types are ignored.
     */
    public static void main(String[] args) throws Exception {
        // These lists are static and only reset here, so the counts in the summaries cover every
        // fold of this run.
        allResults = new ArrayList<ExperimentResult>();
        proofMappings = new ArrayList<ProofMapping>();
        strategySummaries = new ArrayList<StrategySummary>();
        BasicConfigurator.resetConfiguration();
        BasicConfigurator.configure();

        KFoldsCrossValidator kf = new KFoldsCrossValidator();
        kf.parseCommandLine(args);
        kf.createExperiments();
    }

    /**
     * Reads the options into fields. A missing dataset file is only printed, so the run then goes
     * on with whatever fields were already set; a parse error prints the usage and ends the run.
     */
    public void parseCommandLine(String[] args) {
        Options options = new Options();
        OptionBuilder.withArgName("datasets");
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("proof scripts to perform cross validation on");
        OptionBuilder.isRequired(true);
        Option data = OptionBuilder.create("datasets");
        OptionBuilder.withArgName("folds");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("number of folds for experiments");
        OptionBuilder.isRequired(true);
        Option folds = OptionBuilder.create("folds");
        Option help = new Option("help", "print this message");
        OptionBuilder.withArgName("k");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("minimum length of overlapping outgoing paths for a merge");
        Option k = OptionBuilder.create("k");
        OptionBuilder.withArgName("limits");
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("provide the limits for the search");
        Option limits = OptionBuilder.create("limits");
        OptionBuilder.withArgName("kvals");
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("provide the values of k for experiments");
        Option kvals = OptionBuilder.create("kvals");
        OptionBuilder.withArgName("strategies");
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("provide any strategies for the experiments");
        Option strategies = OptionBuilder.create("strategies");

        options.addOption(data);
        options.addOption(folds);
        options.addOption(help);
        options.addOption(k);
        options.addOption(limits);
        options.addOption(kvals);
        options.addOption(strategies);

        // Parse the command line
        CommandLineParser parser = new GnuParser();
        try {
            CommandLine line = parser.parse(options, args);
            Configuration configuration = Configuration.getInstance();

            if (line.hasOption("help") || !line.hasOption("datasets")) {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("KFoldsCrossValidatorAll", options);
            }
            if (line.hasOption("datasets")) {
                FILES = line.getOptionValues("datasets");
                for (String s : FILES) {
                    File f = new File(s);
                    if (!f.exists()) {
                        throw new FileNotFoundException();
                    } else {
                        LOGGER.debug("Working with " + s);
                    }
                }
            }
            if (line.hasOption("folds")) {
                NUM_FOLDS = Integer.valueOf(line.getOptionValue("folds"));
                LOGGER.debug("Using " + NUM_FOLDS + " folds for experiments");
            }
            if (line.hasOption("k")) {
                configuration.K = Integer.valueOf(line.getOptionValue("k"));
            }
            if (line.hasOption("kvals")) {
                KVALS = line.getOptionValues("kvals");
                LOGGER.info("kvals are: " + Arrays.toString(KVALS));
            }
            if (line.hasOption("limits")) {
                LIMITS = line.getOptionValues("limits");
                LOGGER.info("limits are: " + Arrays.toString(LIMITS));
            }
            if (line.hasOption("strategies")) {
                STRATEGIES = line.getOptionValues("strategies");
                // If they "lie" or have a typo ignore it
                Configuration.Strategy[] possConfigs = Configuration.Strategy.values();
                ArrayList<String> permittedStrats = new ArrayList<String>();
                // Put all the enum values into an easier to search collection
                for (Configuration.Strategy st : possConfigs) {
                    permittedStrats.add(st.toString());
                }
                for (String inputStrategy : STRATEGIES) {
                    // If they input strategy name isn't in the set of real strategy names
                    if (!permittedStrats.contains(inputStrategy)) {
                        // The loop walks the array it started with, so replacing STRATEGIES here
                        // does not skip elements. removeElement drops only the first match; an
                        // unknown name given twice is handled by the second pass.
                        STRATEGIES = (String[]) ArrayUtils.removeElement(STRATEGIES, inputStrategy);
                    }
                }
                LOGGER.info("input strategies: " + Arrays.toString(STRATEGIES));
            }
        } catch (ParseException e) {
            // A missing required option ends the parse before the help above is printed.
            System.out.println(e.getMessage());
            new HelpFormatter().printHelp("KFoldsCrossValidatorAll", options);
            System.exit(1);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.exit(1);
        }


    }

    /**
     * Splits the shuffled proofs into NUM_FOLDS subsets, rotates each subset through the test role
     * once, and runs every configuration on it. It ends the process with System.exit after the
     * summaries are written.
     */
    public void createExperiments() throws Exception {
        LOGGER.debug("Setting Up Experiments");

        resultsFilename = resultsFilename + NUM_FOLDS + "_";

        LOGGER.debug("Parsing in proofs");

        // To process all of the proof files, will be updated by method calls
        theories = new HashSet<String>();
        proofExtractor = new ProofScriptProcessor();
        for (String s : FILES) {
            File f = new File(s);
            String name = f.getName();
            // The text before the last dot becomes both the theory name and the name part of the
            // output files. Example: "a.b.v" gives "a.b". With no dot, or a leading dot, the
            // theory is the empty string and the name stays whole.
            int pos = name.lastIndexOf(".");
            String theory = "";
            if (pos > 0) {
                theory = name.substring(0, pos);
                name = name.substring(0, pos);
            }
            theories.add(theory);
            // Output names join all dataset names in argument order, so the same files in another
            // order give different output files.
            resultsFilename = resultsFilename + name;
            traceName = traceName + name + "_fold_";
            // Reset before each file so that theories from one file do not carry into the next.
            proofExtractor.completeTheory = "";
            proofExtractor.readProofsFromFile(f);  // Do all the processing here
        }
        resultsFilename = resultsFilename + "_results";

        Vector<Vector<Proof>> subsets = new Vector<Vector<Proof>>();

        // Split up the proofs into sets for cross validation
        Collections.shuffle(proofExtractor.proofs);
        // Can we do even splits?
        if (proofExtractor.proofs.size() % NUM_FOLDS == 0) {
            LOGGER.debug("Even split of proofs");
        } else {
            LOGGER.debug("Cant evenly split " + proofExtractor.proofs.size() + " into " + NUM_FOLDS + " folds");
        }
        // Create that many proofs in N-1 of the folds, the rest go to the last one
        int numberInEachFold = (int) Math.ceil((double) proofExtractor.proofs.size() / NUM_FOLDS);
        LOGGER.debug("In most folds we will have " + numberInEachFold + " proofs");
        Vector<Proof> subs = new Vector<Proof>();
        for (int i = 0; i < proofExtractor.proofs.size(); i++) {
            subs.add(proofExtractor.proofs.get(i));
            // Only NUM_FOLDS - 1 subsets are closed here, so every leftover proof lands in the
            // final subset below.
            if (subs.size() == numberInEachFold && subsets.size() < NUM_FOLDS - 1) {
                subsets.add(subs);
                subs = new Vector<Proof>();
            }
        }

        // Add the final subset, (all the remaining)
        subsets.add(subs);
        if (subsets.size() != NUM_FOLDS) {
            LOGGER.error("Different sizes of NUM_FOLDS and subsets");
        }

        // Create and write to the trace file that will be used for training each fold
        // Provide a thread pool
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // The size is read at the top of each pass, after the test set has been added back, so
        // this runs once per subset.
        for (int i = 0; i < subsets.size(); i++) {
            String newTrace = traceName + (i + 1);
            File trace = new File(newTrace);
            if (trace.exists()) {
                trace.delete();
            }
            if (!trace.exists()) {
                trace.createNewFile();
            }
            // Each fold's training trace is a temporary file that is removed when the JVM exits.
            trace.deleteOnExit();

            // Set the test set for this pass, remove it from the list
            Vector<Proof> testSet = subsets.remove(0);
            // Take the remaining sets as the training set
            Vector<Proof> trainingSet = new Vector<Proof>();
            for (Vector<Proof> vp : subsets) {
                for (Proof p : vp) {
                    trainingSet.add(p);
                }
            }
            // Training plus test must cover every proof exactly once. A mismatch aborts the whole
            // run.
            if (trainingSet.size() + testSet.size() != proofExtractor.proofs.size()) {
                throw new Exception("Mismatch of sizes in training and test set");
            }
            // Print the training set to the trace
            System.out.flush();
            PrintStream orig = System.out;
            PrintStream out = new PrintStream(new FileOutputStream(newTrace));
            System.setOut(out);
            proofExtractor.printTypes();
            for (Proof p : trainingSet) {
                System.out.println(p.getTrace());
            }
            out.close();
            System.setOut(orig);
            Configuration configuration = Configuration.getInstance();
            // The trace is read back with the configured tokenizer, so it must be written in the
            // format TraceReader expects.
            TraceSet posSet = TraceReader.readTraceFile(newTrace, configuration.TOKENIZER);
            // Build a list of all the experiments that we need
            List<Callable<ExperimentResult>> callables = new LinkedList<Callable<ExperimentResult>>();

            // Now time to iterate over the configuration params
            for (int k = 0; k < KVALS.length; k++) {
                for (int l = 0; l < LIMITS.length; l++) {
                    // Iterate over strategies next to ensure all strategies for one k are done before launching new k
                    for (int s = 0; s < STRATEGIES.length; s++) {
                        // Create the strategy summary where it didn't already exist
                        if (!alreadyGeneratedStrategySummary(STRATEGIES[s] + "-" + KVALS[k] + "-" + LIMITS[l])) {
                            StrategySummary sum = new StrategySummary(STRATEGIES[s] + "-" + KVALS[k] + "-" + LIMITS[l]);
                            strategySummaries.add(sum);
                        }
                        // Always overwrite any old configuration values
                        configuration.STRATEGY = Configuration.Strategy.valueOf(STRATEGIES[s]);
                        configuration.PREFIX_CLOSED = true;
                        configuration.K = Integer.parseInt(KVALS[k]);

                        // Infer a new model for this configuration and time it
                        long startInference = System.currentTimeMillis();
                        // The model is inferred once per configuration and reused for every lemma
                        // in the test set.
                        AbstractMerger inference = Mint.getInference(posSet);
                        Machine m = inference.infer();
                        long endInference = System.currentTimeMillis();
                        long inferenceTime = endInference - startInference;
                        System.out.println("model inferred in " + inferenceTime + " milliseconds");


                        for (Proof p : testSet) {
                            // Each search works on its own copy of the inferred automaton
                            Machine mnew = new SimpleMachine();
                            // Each search gets a clone of the automaton, so one search cannot
                            // alter the model that the next one starts from.
                            mnew.setAutomaton(m.getAutomaton().clone());
                            EvaluationProofSearch search = new EvaluationProofSearch(mnew, theories, Integer.parseInt(LIMITS[l]));
                            search.setLemma(p.lemmaStatement);
                            search.setLemmaName(p.name.trim());
                            search.setTheory(p.getTheory().trim());
                            // This ID must equal the summary ID built above, or getStrategySummary
                            // returns null in printFoldSummary, so k is written as it was given.
                            search.setStrategy(configuration.STRATEGY.toString() + "-" + KVALS[k] + "-" + LIMITS[l]);
                            search.setInferenceTime(inferenceTime);
                            System.out.println(search.getStrategy());

                            // The apostrophe is replaced to build the file name. The file is
                            // written only once per lemma name and kept for all later
                            // configurations and folds.
                            File f = new File("prev_" + p.name.trim().replaceAll("'", "prime") + ".v");
                            if (!f.exists()) {
                                f.createNewFile();
                                f.deleteOnExit();
                                // We're writing the previous theory for this lemma to a file
                                PrintWriter prevOut = new PrintWriter(f);
                                prevOut.println(p.getPrevious());
                                prevOut.close();
                            }

                            callables.add(search);
                        }
                    }
                }
            }

            // Run all the experiments for a fold, log and print out, then find the next fold
            System.out.println(callables.size());
            System.out.println(strategySummaries.size());

            // invokeAll blocks until every search of this fold is done.
            List<Future<ExperimentResult>> futures = executorService.invokeAll(callables);
            printFoldSummary(futures, i + 1, trainingSet);
            // Add the testset back onto the list again for next pass through
            subsets.add(testSet);
        }
        // Remove the threadPool (if we are multithreading)
        executorService.shutdown();
        printResultsSummary();


        // Cross-strategy comparisons need more than one strategy-k-limit combination.
        if (strategySummaries.size() > 1) {
            computeEnsembleProofs();
            computeDistinctProofs();
            computeMultipleProofs();
        }


        System.exit(0);
    }

    /**
     * Print a summary of the results for an experimental fold to a file.
     * Also collates information for a results summary at end of experiment.
     */
    public void printFoldSummary(List<Future<ExperimentResult>> results, int f, Vector<Proof> training) throws IOException, ExecutionException, InterruptedException {
        // Create/Delete the results files for each strategy
        if (f == 1) {
            for (StrategySummary ss : strategySummaries) {
                String newResFilename = resultsFilename + "_" + ss.getId();
                File newResFile = new File(newResFilename);
                if (newResFile.exists()) {
                    newResFile.delete();
                }
                if (!newResFile.exists()) {
                    newResFile.createNewFile();
                }
                FileWriter fw = new FileWriter(newResFilename, true);
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write("Results for fold " + f + "\n\n");
                bw.flush();
                bw.close();
            }
        }
        // Opening the same file again for later folds (it already exists)
        if (f > 1) {
            for (StrategySummary ss : strategySummaries) {
                String newResFilename = resultsFilename + "_" + ss.getId();
                FileWriter fw = new FileWriter(newResFilename, true);
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write("Results for fold " + f + "\n\n");
                bw.flush();
                bw.close();
            }
        }

        // Run through the results for each experiment in the fold
        for (Future<ExperimentResult> exp : results) {
            // get() rethrows a failed search as an ExecutionException, which stops the whole run.
            ExperimentResult tmp = exp.get();
            allResults.add(tmp);
            // Get the proof object for writing output based on its owning theory
            Proof pr = proofExtractor.getProof(tmp.getLemmaName().trim());

            // Get the IDed summary of the strategy, and decide what to do with it
            StrategySummary ss = getStrategySummary(tmp.getStrategy());

            int limit = 0;
            Pattern p = Pattern.compile("([0-9]+)");
            // Get the length of the search from the end of the strategy string
            Matcher m = p.matcher(new StringBuilder(tmp.getStrategy()).reverse());
            if (m.find()) {
                limit = Integer.parseInt(new StringBuilder(m.group(1)).reverse().toString());
            }

            FileWriter writeResultsFile = new FileWriter(resultsFilename + "_" + tmp.getStrategy(), true);
            writeResultsFile.write("Results for lemma " + tmp.getLemmaName() + ": " + tmp.getLemmaStatement() + "\n");
            // Everything's fine, the search was reachable
            if (tmp.isSuccess()) {
                writeResultsFile.write("SUCCESS!\n");
                writeResultsFile.write("Proof Found in EFSM: " + tmp.getProofString() + " \n");
                //If this proof is the longest so far record it
                if (tmp.getProofLength() > ss.longestProof) {
                    ss.longestProof = tmp.getProofLength();
                }
                writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
                writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
                // Did we find a shorter proof?
                int diff = pr.getNumProofElements() - tmp.getProofLength();
                if (diff > 0) {
                    ss.shorterProofs += 1;
                }
                //If positive it's found a shorter proof
                writeResultsFile.write("Shorter Proof Found? " + (diff > 0 ? "yes\n" : "no\n"));
                // Update the strategy summary
                ss.numSuccess++;
                ss.totalNumOfTacticsInSuccess = ss.totalNumOfTacticsInSuccess + tmp.getNumTransitions();


                // compute if the proof is a reused one from training
                if (computeProofNovelty(tmp.getProof(), training).contains("novel")) {
                    ss.novelProofs += 1;
                    writeResultsFile.write("This is a novel proof\n");
                } else if (computeProofNovelty(tmp.getProof(), training).contains("reused1step")) {
                    ss.reusedProofs += 1;
                    writeResultsFile.write("Single step proof reused\n");
                } else {
                    ss.reusedProofs += 1;
                    writeResultsFile.write("Proof reused from " + computeProofNovelty(tmp.getProof(), training) + "\n");
                }
                // Each success must be counted as exactly one of novel or reused.
                if (ss.numSuccess != ss.novelProofs + ss.reusedProofs) {
                    LOGGER.error("Numbers dont add up");
                }


                // keep track of proofs that looped around states
                if (tmp.getLoopedStates()) {
                    ss.proofsThatLoopedStates += 1;
                    writeResultsFile.write("This proof contained a loop around a state\n");
                }
                // Find any proofs that contain repeated sequences of tactics
                if (tmp.getRepeatedTactics()) {
                    ss.proofsThatRepeatedTactics += 1;
                    writeResultsFile.write("This proof contained a sequence of repeated tactics\n");
                }


                // Pretty Print of time!
                writeResultsFile.write("proof search time: " + String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                        TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()))) + "\n");
                ss.allRuntimes += tmp.getRuntime();
                ss.successRuntimes += tmp.getRuntime();
                if (tmp.getRuntime() > ss.longestProofTime) {
                    ss.longestProofTime = tmp.getRuntime();
                }
                // This lowers the minimum only if shortestProofTime starts above any real runtime.
                if (tmp.getRuntime() < ss.shortestProofTime) {
                    ss.shortestProofTime = tmp.getRuntime();
                }
                // Empty or at least print out these always
                writeResultsFile.write("Number of successful tactic applications: " + tmp.getNumSuccessTactics() + "\n");
                writeResultsFile.write("Number of failed tactic applications: " + tmp.getNumFailedTactics() + "\n\n");
                writeResultsFile.flush();
                writeResultsFile.close();
            } else if (tmp.isSearchOver()) {
                //Search didn't reach the goal, but explored entire specified tree depth
                writeResultsFile.write("FAILURE!\n");
                writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
                writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
                writeResultsFile.write("Proof search time: " + String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                        TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()))) + "\n");
                writeResultsFile.write("Number of successful tactic applications: " + tmp.getNumSuccessTactics() + "\n");
                writeResultsFile.write("Number of failed tactic applications: " + tmp.getNumFailedTactics() + "\n\n");
                // A failure counts as hitting the maximum only when its transition count equals
                // the limit parsed from the ID.
                if (tmp.getNumTransitions() == limit) {
                    ss.hitMax += 1;
                }
                ss.totalNumOfTacticsInFailures = ss.totalNumOfTacticsInFailures + tmp.getNumTransitions();
                // Update the strategy summary
                ss.numSearchOver++;
                ss.allRuntimes += tmp.getRuntime();
                ss.failRuntimes += tmp.getRuntime();
                writeResultsFile.flush();
                writeResultsFile.close();
            } else if (tmp.isError()) {
                //Error performing experiment, include developer message
                writeResultsFile.write("ERROR!\n");
                writeResultsFile.write(tmp.getErrMsg() + "\n");
                writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
                writeResultsFile.write("Proof effort time: " + String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                        TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()))) + "\n\n");
                // Update the strategy summary
                ss.numErrors++;
                ss.allRuntimes += tmp.getRuntime();
                writeResultsFile.flush();
                writeResultsFile.close();
            }

        }


    }

    /**
     * Returns "reused1step" for single step proofs, the name of the training lemma
     * whose proof starts with the found proof, or "novel" otherwise.
     */
    public String computeProofNovelty(LinkedList<String> proof, Vector<Proof> proofs) {

        String foundProof = "";
        for (String el : proof) {
            foundProof = foundProof + el.trim();
            if (el.trim().endsWith(";")) {
                foundProof = foundProof.substring(0, foundProof.lastIndexOf(";"));
            }
        }
        //remove <bar>, <colon> and <origin=..>..<origin>
        //in origing proofs tactics are preceded by <origin=..> and followed by <origin>
        foundProof = foundProof.replaceAll("<bar>", "|").replaceAll("<colon>", ":").replaceAll("<origin=(.*?)>(.*?)<origin>", "").trim();
        //if one step then reused.
        if (proof.size() == 1) {
            return ("reused1step");
        }
        //remove spaces
        foundProof = foundProof.replaceAll("\\s+", "");
        for (Proof p : proofs) {
            String original = "";
            for (ProofElement pe : p.proof_elements) {
                String elem = pe.toString();
                // The last ";" of an element is dropped, as it is from the found proof's elements.
                if (elem.endsWith(";")) {
                    elem = elem.substring(0, elem.lastIndexOf(";"));
                }
                original = original + elem.replaceAll("\\s+", "").replaceAll("<origin=(.*?)>(.*?)<origin>", "");
            }
            if (original.startsWith(foundProof)) {
                return p.name.trim();
            }
        }
        return ("novel");
    }

    /**
     * Write to the results file all of the summary information
     */
    public void printResultsSummary() throws IOException {
        for (StrategySummary ss : strategySummaries) {
            String newResFilename = resultsFilename + "_" + ss.getId();
            FileWriter writeResultsFile = new FileWriter(newResFilename, true);
            // Find the destination length from the strategy ID
            int limit = 0;
            Pattern p = Pattern.compile("([0-9]+)");
            // Get the length of the search from the end of the strategy string
            Matcher m = p.matcher(new StringBuilder(ss.getId()).reverse());
            if (m.find()) {
                limit = Integer.parseInt(new StringBuilder(m.group(1)).reverse().toString());
            }

            if (ss.novelProofs + ss.reusedProofs != ss.numSuccess) {
                LOGGER.error("Mismatched Number of reused and novel");
            }
            writeResultsFile.write("OVERALL RESULTS SUMMARY\n");
            // Success rate uses every proof as the denominator, not just the lemmas searched per
            // fold. Example: 6 of 20 gives 30.0%.
            writeResultsFile.write("EFSMProver proved " + ss.numSuccess + " out of " + proofExtractor.proofs.size() + " lemmas.  Success rate of " + ((double) ss.numSuccess) / proofExtractor.proofs.size() * 100 + "%" + "\n");
            writeResultsFile.write("There were " + ss.numErrors + " errors.\n");
            writeResultsFile.write(ss.numSearchOver + " proof attempts exhausted the automaton\n");
            // No div by 0
            if (ss.numSuccess > 0) {
                // This is integer division, so the average tactics value is truncated.
                writeResultsFile.write("On average, a proof was found after applying " + ss.totalNumOfTacticsInSuccess / ss.numSuccess + " tactics\n");
            }
            writeResultsFile.write("The longest proof consisted of " + ss.longestProof + " tactics\n");
            writeResultsFile.write("There were " + ss.shorterProofs + " shorter proofs found\n");
            writeResultsFile.write("Of the " + ss.numSearchOver + " failures, " + ss.hitMax + " of them used all " + limit + " tactics\n");
            writeResultsFile.write("There were " + ss.reusedProofs + " reused proofs found\n");
            writeResultsFile.write("There were " + ss.novelProofs + " novel proofs found\n");
            if (ss.numSearchOver > 0) {
                writeResultsFile.write("Of the " + ss.numSearchOver + " failures, the average number of tactics used was " + ss.totalNumOfTacticsInFailures / ss.numSearchOver + "\n");
            }
            // These divisions are in double, so a zero count gives NaN or Infinity rather than an
            // exception. The long cast then turns NaN into 0.
            double successTimeAvg = (double) ss.successRuntimes / ss.numSuccess;
            double failureTimeAvg = (double) ss.failRuntimes / ss.numSearchOver;
            // The denominator counts every result that was classified, whatever its outcome.
            double allTimeAvg = (double) ss.allRuntimes / (ss.numSearchOver + ss.numSuccess + ss.numErrors);
            // Super cool time format
            writeResultsFile.write("On average, a proof was found after " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) successTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) successTimeAvg) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) successTimeAvg))) + "\n");
            writeResultsFile.write("On average, a failed proof attempt took " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) failureTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) failureTimeAvg) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) failureTimeAvg))) + "\n");
            writeResultsFile.write("On average, any (success or failure) proof attempt took " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) allTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) allTimeAvg) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) allTimeAvg))) + "\n");
            writeResultsFile.write("The longest time to find a proof was " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(ss.longestProofTime),
                    TimeUnit.MILLISECONDS.toSeconds(ss.longestProofTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ss.longestProofTime))) + "\n");
            writeResultsFile.write("The shortest time to find a proof was " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(ss.shortestProofTime),
                    TimeUnit.MILLISECONDS.toSeconds(ss.shortestProofTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ss.shortestProofTime))) + "\n");
            writeResultsFile.write("There were " + ss.proofsThatRepeatedTactics + " proofs containing repeated tactics\n");
            writeResultsFile.write("There were " + ss.proofsThatLoopedStates + " proofs that repeated states\n");

            writeResultsFile.flush();
            writeResultsFile.close();
            System.out.println("Results for " + ss.getId() + " experiments");
            System.out.println("EFSMProver proved " + ss.numSuccess + " out of " + proofExtractor.proofs.size() + " lemmas. Success rate of " + ((double) ss.numSuccess) / proofExtractor.proofs.size() * 100 + "%");
            System.out.println("There were " + ss.numErrors + " errors.");
            System.out.println(ss.numSearchOver + " proof attempts exhausted the automaton.");
            // No div by 0
            if (ss.numSuccess > 0) {
                System.out.println("On average, a proof was found after applying " + ss.totalNumOfTacticsInSuccess / ss.numSuccess + " tactics");
            }
            System.out.println("The longest proof consisted of " + ss.longestProof + " tactics");
            System.out.println("There were " + ss.shorterProofs + " shorter proofs found");
            System.out.println("Of the " + ss.numSearchOver + " failures, " + ss.hitMax + " of them used all " + limit + " tactics");
            System.out.println("There were " + ss.reusedProofs + " reused proofs found");
            System.out.println("There were " + ss.novelProofs + " novel proofs found");
            if (ss.numSearchOver > 0) {
                System.out.println("Of the " + ss.numSearchOver + " failures, the average number of tactics used was " + ss.totalNumOfTacticsInFailures / ss.numSearchOver);
            }
            System.out.println("On average, a proof was found after " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) successTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) successTimeAvg) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) successTimeAvg))));
            System.out.println("On average, a failed proof attempt took " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) failureTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) failureTimeAvg) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) failureTimeAvg))));
            System.out.println("On average, any (success or failure) proof attempt took " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) allTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) allTimeAvg) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) allTimeAvg))));
            System.out.println("The longest time to find a proof was " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(ss.longestProofTime),
                    TimeUnit.MILLISECONDS.toSeconds(ss.longestProofTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ss.longestProofTime))));
            System.out.println("The shortest time to find a proof was " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(ss.shortestProofTime),
                    TimeUnit.MILLISECONDS.toSeconds(ss.shortestProofTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ss.shortestProofTime))));
            System.out.println("There were " + ss.proofsThatRepeatedTactics + " proofs containing repeated tactics");
            System.out.println("There were " + ss.proofsThatLoopedStates + " proofs that repeated states");
            System.out.println("");

        }


    }

    /**
     * Write to external file the number of ensemble proofs
     */
    public void computeEnsembleProofs() throws IOException {
        File f = new File(resultsFilename + "_" + "ensemble");
        if (f.exists()) {
            f.delete();
        }
        f.createNewFile();
        FileWriter writeResultsFile = new FileWriter(resultsFilename + "_" + "ensemble", true);
        Vector<Proof> proofs = proofExtractor.getProofs();
        for (Proof p : proofs) {
            ArrayList<ExperimentResult> resultsForLemma = new ArrayList<ExperimentResult>();
            for (ExperimentResult er : allResults) {
                if (er.getLemmaName().trim().equals(p.name.trim())) {
                    resultsForLemma.add(er);
                }
            }
            for (ExperimentResult er : resultsForLemma) {
                if (er.isSuccess()) {
                    // This counter is a field, so calling this method again adds to the earlier
                    // total.
                    ensembleProofs++;
                    writeResultsFile.write("Lemma " + p.name + " was proven by at least 1 search strategy\n");
                    writeResultsFile.flush();
                    break;
                }
            }
        }
        writeResultsFile.close();
        LOGGER.info("There were " + ensembleProofs + " ensemble proofs found");
    }

    /**
     * Write to external file the number of distinct proofs
     */
    public void computeDistinctProofs() throws IOException {
        File f = new File(resultsFilename + "_" + "distinct");
        if (f.exists()) {
            f.delete();
        }
        f.createNewFile();
        FileWriter writeResultsFile = new FileWriter(resultsFilename + "_" + "distinct", true);
        int distinct = 0;
        String usedStrategy = "";
        int count = 0;
        Vector<Proof> proofs = proofExtractor.getProofs();
        for (Proof p : proofs) {
            ArrayList<ExperimentResult> resultsForLemma = new ArrayList<ExperimentResult>();
            for (ExperimentResult er : allResults) {
                if (p.name.trim().equals(er.getLemmaName().trim())) {
                    resultsForLemma.add(er);
                }
            }
            for (ExperimentResult er : resultsForLemma) {
                if (er.isSuccess()) {
                    count++;
                    usedStrategy = er.getStrategy();
                }
            }
            if (count == 1) {
                distinct++;
                LOGGER.info("Lemma " + p.name.trim() + " was only proven by " + usedStrategy);
                writeResultsFile.write("Lemma " + p.name + " was only proven by " + usedStrategy + "\n");
                writeResultsFile.flush();
            }
            // Reset for each lemma so that counts do not carry across proofs.
            usedStrategy = "";
            count = 0;
        }
        writeResultsFile.close();
        LOGGER.debug("There were " + distinct + " distinct proofs found");
    }

    /**
     * Compute how many proofs were generated by one strategy that were also generated by other strategies
     */
    public void computeMultipleProofs() throws IOException {
        File f = new File(resultsFilename + "_" + "multiple");
        if (f.exists()) {
            f.delete();
        }
        f.createNewFile();
        FileWriter writeResultsFile = new FileWriter(resultsFilename + "_" + "multiple", true);
        Vector<Proof> proofs = proofExtractor.getProofs();
        ProofMapping pm;
        for (Proof p : proofs) {
            pm = new ProofMapping(p);
            ArrayList<ExperimentResult> resultsForLemma = new ArrayList<ExperimentResult>();
            for (ExperimentResult er : allResults) {
                if (p.name.trim().equals(er.getLemmaName().trim())) {
                    resultsForLemma.add(er);
                }
            }
            // Now we want to get those successes and failures for this proof
            for (ExperimentResult er : resultsForLemma) {
                pm.addResult(er);
                if (er.isSuccess()) {
                    pm.addSuccessfulStrategy(er.getStrategy());
                }
            }
            // proofMappings is static and only added to, so a second call would list every lemma
            // twice.
            proofMappings.add(pm);
        }
        // Now after all proofs have been read, count those that were matched by at least 1 strategy
        Collections.sort(proofMappings);
        for (ProofMapping pmap : proofMappings) {
            if (pmap.successfulStrategies.size() > 0) {
                writeResultsFile.write("Lemma " + pmap.p.name.trim() + " was proven by " + pmap.successfulStrategies.size() + " strategies: " + pmap.getStrategies() + "\n");
                writeResultsFile.flush();
            }
        }
        writeResultsFile.close();
    }

    /**
     * Check if a strategy summary has ever been created for an ID
     */
    public boolean alreadyGeneratedStrategySummary(String s) {
        for (StrategySummary ss : strategySummaries) {
            if (ss.getId().equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the strategy summary associated with a given ID
     */
    public StrategySummary getStrategySummary(String s) {
        for (StrategySummary ss : strategySummaries) {
            if (ss.getId().equals(s)) {
                return ss;
            }
        }
        return null;
    }
}
