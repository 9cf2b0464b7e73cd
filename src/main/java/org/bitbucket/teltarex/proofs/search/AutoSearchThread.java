/*
 * Tries to prove one lemma by starting a coqtop process that loads a file named after the lemma,
 * stating the lemma, then sending one tactic line. After each step it waits on an Exchanger shared
 * with a StreamGobblerThread that reads the process output, then checks the gobbler's result
 * string: "error" stops early, and "success" after the tactic means proven. The outcome goes into
 * an AutoResult with elapsed milliseconds, and the process is destroyed before each result is
 * returned.
 */
package org.bitbucket.teltarex.proofs.search;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Exchanger;

import org.apache.log4j.BasicConfigurator;

public class AutoSearchThread implements Callable<AutoResult>  {

    String lemma;
    String lemmaName;
    String output;
    String theory;
    boolean result;
    HashSet<String> theories;
    boolean state;
    int total;
    int depth;
    String auto;

    public AutoSearchThread(String l, String ln, String th, boolean s, HashSet<String> t) {
        // Resetting before configuring keeps repeated constructions from stacking extra console
        // appenders in the global log4j setup.
        BasicConfigurator.resetConfiguration();
        BasicConfigurator.configure();
        lemma = l;
        theories = t;
        lemmaName = ln;
        theory = th;
        state = s;
        total = 0;
    }
    
    //With auto with * and a depth limit
    public AutoSearchThread(String l, String ln, String th, boolean s, HashSet<String> t, int lim) {
        BasicConfigurator.resetConfiguration();
        BasicConfigurator.configure();
        lemma = l;
        theories = t;
        lemmaName = ln;
        theory = th;
        state = s;
        total = 0;
        // The other constructors leave depth at 0, which makes call() send the unbounded auto
        // search.
        depth = lim;
    }
    
    //With a given tactic command
    public AutoSearchThread(String l, String ln, String th, boolean s, HashSet<String> t, String c) {
        BasicConfigurator.resetConfiguration();
        BasicConfigurator.configure();
        lemma = l;
        theories = t;
        lemmaName = ln;
        theory = th;
        state = s;
        total = 0;
        // A non-null command makes call() send it in place of the auto search.
        auto = c;
    }

    @Override
    public AutoResult call() throws Exception {
        System.out.println("Coq process started to prove lemma " + lemmaName);

        //Initialise process variables
        List<String> commandLine = new ArrayList<String>();
        commandLine.add("coqtop");
        commandLine.add("-l");
        // On Windows the trimmed name is passed straight through, e.g. " foo " loads prev_foo.v.
        commandLine.add("prev_"+lemmaName.trim()+".v");
        ProcessBuilder builder = null;
        if (System.getProperty("os.name").startsWith("Windows")){
            builder = new ProcessBuilder(commandLine);
        } else {
            commandLine.clear();
            // single quotes are replaced, so the quoted file name cannot break out of the shell quoting
            String coqCommand = "coqtop -l 'prev_"+lemmaName.trim().replaceAll("'", "prime")+".v'";
            // For example, the name it's becomes 'prev_itprimes.v', so the file expected here
            // differs from the Windows one for names containing quotes.
            builder = new ProcessBuilder("/bin/bash", "-c", coqCommand);
        }
        
        Map<String, String> env = builder.environment();
        env.put("CYGWIN", "nodosfilewarning");
        // Merging stderr lets the gobbler see Coq's error messages on the one stream it reads.
        builder.redirectErrorStream(true);

        // Timing starts before launch, so reported times include coqtop startup and loading the
        // file.
        long startTime = System.currentTimeMillis();
        Process process = null;
        try {
            process = builder.start();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed launch reports not proven with time 0.
            return new AutoResult(false, lemma, lemmaName, 0);
        }

        Exchanger<Boolean> exchanger = new Exchanger<Boolean>();
        StreamGobblerThread gobbler = new StreamGobblerThread("Response", exchanger, true, process.getInputStream());
        Thread gobblerThread = new Thread(gobbler);
        gobblerThread.start();

        //initial state check
        try {
            // Blocks until the gobbler joins the exchange, so the result read next reflects the
            // load output; an interrupt is ignored and the check still runs.
            exchanger.exchange(state);
        } catch (InterruptedException e) {
            
        }
        if (gobbler.getResult().equals("error")) {
            process.destroy();
            return new AutoResult(false, lemma, lemmaName, 0);
        }
        // Cleared so the next check sees only the response to the next command.
        gobbler.setResult("");

        PrintWriter out = new PrintWriter(new OutputStreamWriter(process.getOutputStream()));

        // The lemma is always stated under the name demo, so its text must be a proposition
        // without the closing period.
        out.println("Lemma demo " + lemma + ".");
        out.flush();
        try {

            exchanger.exchange(state);
        } catch (InterruptedException e) {
            
        }
        if (gobbler.getResult().equals("error")) {
            process.destroy();
            return new AutoResult(false, lemma, lemmaName, 0);
        }
        gobbler.setResult("");

        //Send next instruction: the given tactic command, else auto with the depth limit
        if (auto != null){
            out.println(auto+".");
            out.flush();
            // An interrupt here is not caught and leaves call() as an exception.
            exchanger.exchange(state);
        } else {
            // For example, depth 3 sends "(auto 3 with * || eauto 3 with * || firstorder ||
            // trivial)."; a negative depth sends no tactic.
            if(depth == 0){
                out.println("(auto with * || eauto with * || trivial || firstorder).");
            }
            
            if(depth > 0){
                out.println("(auto "+depth+" with * || eauto "+depth+" with * || firstorder || trivial).");
            }
            
            out.flush();
            exchanger.exchange(state);
        }
        
        //Solvable
        if (gobbler.getResult().equals("success")) {
            long endTime = System.currentTimeMillis();
            process.destroy();
            // Only a "success" result after the tactic counts as proven; any other value,
            // including an empty one, is reported as not proven along with the elapsed time.
            return new AutoResult(true, lemma, lemmaName, (endTime - startTime));
        } else {
            gobbler.setResult("");
            //Unsolvable
            long endTime = System.currentTimeMillis();
            process.destroy();
            return new AutoResult(false, lemma, lemmaName, (endTime - startTime));
        }
    }

}
