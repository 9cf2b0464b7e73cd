/*
 * Searches for a Coq proof of one lemma by walking a tactic automaton breadth first and testing
 * each step on a live coqtop process. The constructor writes earlier lemmas to prev.v, which
 * call() loads when it starts coqtop. A StreamGobblerThread reads Coq's output and sets a verdict
 * of ok, error or success, and the two threads meet on a shared Exchanger after every command, so
 * each command's verdict is read before the next is sent. For each queued state the search replays
 * the path from the lemma's start, tries every outgoing tactic with progress try, undoes accepted
 * ones and queues their targets, then issues Restart. It returns on the first success, on a Coq
 * error at start, at the step limit, or when the queue empties.
 */
package org.bitbucket.teltarex.proofs.search;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Exchanger;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.model.dfa.TraceDFA;
import org.bitbucket.teltarex.model.dfa.TransitionData;
import org.bitbucket.teltarex.tracedata.TraceElement;
import org.jgrapht.graph.DefaultEdge;

/**
 * call() replaces the automaton's transitions in place as it visits states, so the Machine passed
 * in is changed by the search.
 */
public class ProofGeneralProofSearch implements Callable<ExperimentResult> {
	
	private static final Logger LOGGER = Logger.getLogger(ProofGeneralProofSearch.class.getName());

	private Machine machine;
	/**
	 * Rendezvous with the StreamGobblerThread started in call(); each exchange blocks until the
	 * reader has a verdict for the last command.
	 */
	private Exchanger<Boolean> exchanger;
	/**
	 * Value handed over in every exchange; only the meeting matters, and the value received back
	 * is never used.
	 */
	private boolean state;
	private String lemmaStatement;
	/**
	 * Initial state of the automaton and the first state queued by call().
	 */
	private int root;
	/**
	 * Most steps sent to Coq before the search gives up as a failure.
	 */
	private int limit = 10000;
	/**
	 * Each name becomes a -require-import argument to coqtop.
	 */
	private HashSet<String> theories;
	
	/**
	 * 
	 * @param previous	The previous lemmas as a string
	 * @param lemmaStatement	A string representing the lemma to be proven
	 * @param m		The FSM model of the original program
	 * @param theoryNames	Any theories that should be included
	 * @throws FileNotFoundException
	 */
	public ProofGeneralProofSearch(String previous, String lemmaStatement, Machine m, HashSet<String> theoryNames) throws FileNotFoundException {
		
		// Replaces any earlier log4j setup with a console appender; StreamGobblerThread does the
		// same when it is constructed.
		BasicConfigurator.resetConfiguration();
		BasicConfigurator.configure();
		LOGGER.info("Initialising Proof Search");
		
		this.lemmaStatement = lemmaStatement;
		
		// Print the previous lemmas to file.
		System.out.flush();
		// Relative path, so prev.v is written to the working directory where call() later loads it
		// with -l; throws FileNotFoundException if it cannot be created.
		PrintWriter out = new PrintWriter("prev.v");
		out.print(previous);
		out.close();
		
		machine = m;
		
		exchanger = new Exchanger<Boolean>();
		state = true;
		root = machine.getAutomaton().getInitialState();
		
		theories = new HashSet<String>();
		// Throws NullPointerException if theoryNames is null; copying keeps later changes to the
		// caller's set out of the coqtop command.
		theories.addAll(theoryNames);
	}
	
	/**
	 * Returns on the first of: coqtop failing to start or rejecting the lemma (error result), a
	 * step that closes the proof (success), the step limit, or an empty queue (both failures).
	 */
	public ExperimentResult call() throws Exception {
		
		TraceDFA automaton = machine.getAutomaton();
		List<String> coqCommand = new ArrayList<String>();
		// coqtop -l prev.v loads the earlier lemmas and then reads commands from standard input.
		coqCommand.add("coqtop");
		coqCommand.add("-l");
		coqCommand.add("prev.v");
		
		// Include any theory files.
		if(!theories.isEmpty()) {		
			
			// HashSet order, so the order of the -require-import options can differ between runs;
			// each name is trimmed first.
			for(String s: theories) {
				
				coqCommand.add("-require-import");
				coqCommand.add(s.trim());
				
			}
			
		}
		
		ProcessBuilder builder = new ProcessBuilder(coqCommand);
		// Merging stderr into stdout lets the one gobbler see Coq's error lines too.
		builder.redirectErrorStream(true);
		
		long startTime = System.currentTimeMillis();
		Process process = null;
		try {
			process = builder.start();
		} catch (IOException e) {
			e.printStackTrace();
			// coqtop could not be launched; the IOException message becomes the error text.
			return new ExperimentResult(true, e.getMessage());
		}
		
		// Stream gobbler
		LOGGER.info("Coq Process Started - trying to prove lemma");
		StreamGobblerThread gobbler = new StreamGobblerThread("Response", exchanger, true, process.getInputStream());
		Thread gobblerThread = new Thread(gobbler);
		gobblerThread.start();
		
		// Wait for the response
		try {
			// Blocks until the gobbler sees the first prompt, or until coqtop's output ends, in
			// which case the verdict is error.
			exchanger.exchange(state);
		} catch (InterruptedException e) {}
			
		// Did Coq start ok? 
		if(gobbler.getResult().equals("error")) { 
			
			process.destroy();
			// Coq failed before its first prompt, e.g. on an error in prev.v or a theory; the
			// process is stopped and the latest error line returned.
			ExperimentResult er = new ExperimentResult(true, gobbler.getErrorMessage());
			return er;
							
		} else {
			
			// The gobbler records only the first verdict after a clear, so every exchange is
			// followed by a reset.
			gobbler.setResult("");
			
		}
		
		// Print the lemma that you want to prove
		PrintWriter out = new PrintWriter(new OutputStreamWriter(process.getOutputStream()));
		// Opens the goal under the fixed name demo; lemmaStatement supplies the rest of the
		// command text.
		out.println("Lemma demo " + lemmaStatement); 
	    out.flush();
	    
	    try
	    {
	      exchanger.exchange(state);
	    } catch (InterruptedException e) {}
	    
	    // Is it a valid lemma?
	    if(gobbler.getResult().equals("error")) 
	    {
	      // The lemma text was rejected; the result carries the gobbler's latest error line.
	      out.close();
	      ExperimentResult er = new ExperimentResult(true, gobbler.getErrorMessage());
	      return er;
	    } else {
	      gobbler.setResult("");
	    }

	    // Counts steps sent with progress try, compared against limit.
	    int numTransitions = 0;
	    // Three parallel queues: entry i of toVisit is a state, of paths the edges taken from root
	    // to reach it, and of seqs the trailing ';' edges on that path not yet sent to Coq.
	    LinkedList<Integer> toVisit = new LinkedList<Integer>();
	    LinkedList< LinkedList<DefaultEdge> > paths = new LinkedList< LinkedList<DefaultEdge> >();
	    LinkedList< LinkedList<DefaultEdge> > seqs = new LinkedList< LinkedList<DefaultEdge> >();

	    paths.add(new LinkedList<DefaultEdge>());
	    seqs.add(new LinkedList<DefaultEdge>());

	    // States whose outgoing transitions were already rewritten, so the rewrite happens once
	    // per state.
	    HashSet<Integer> processed = new HashSet<Integer>();

	    toVisit.push(root);
	    while( !toVisit.isEmpty())
	    {
	      // A size mismatch means the queues are out of step; the loop ends and the search reports
	      // failure instead of replaying a wrong path.
	      if(toVisit.size() != paths.size())
	      {
	        LOGGER.info("Different sizes of toVisit and paths");
	        break;
	      }
	      if(toVisit.size() != seqs.size())
	      {
	        LOGGER.info("Different sizes of toVisit and seqs");
	        break;
	      }
	      if(paths.size() != seqs.size())
	      {
	        LOGGER.info("Different sizes of paths and seqs");
	        break;
	      }
	      // Taking from the front while new entries go to the back gives breadth-first order.
	      int current = toVisit.removeFirst();
	      if(!processed.contains(current))
	      {
	    	// Replaces each outgoing edge with one edge per distinct tactic string in its payload,
	    	// so every new edge carries one label.
	    	Set<DefaultEdge> toRemove = new HashSet<DefaultEdge>();
	        ArrayList<String> toAdd = new ArrayList<String>();
	        Set <DefaultEdge> outgoing = automaton.getOutgoingTransitions(current);
	        for(DefaultEdge de : outgoing)
	        {
	          toRemove.add(de);
	          TreeSet<String> transitions = new TreeSet<String>();
	          @SuppressWarnings("unchecked")
	          Set<TraceElement> payload = (Set<TraceElement>) automaton.getTransitionData(de).getPayLoad();
	          for(TraceElement te : payload)
	          {
	            // Each payload element becomes a tactic string with /0 and p1= removed and
	            // etraceEq renamed to traceEq; the TreeSet drops duplicates within one edge.
	            transitions.add(te.toString().replaceAll("/0", "").replaceAll("p1=", "").replaceAll("etraceEq", "traceEq").trim());
	            // A step ending in ';' is kept twice: as is, to chain with the next step, and
	            // without that ';', to be tried alone. E.g. 'induction n;' gives 'induction n;'
	            // and 'induction n'.
	            if(te.toString().replaceAll("/0", "").replaceAll("p1=", "").trim().endsWith(";"))
	            {
	              int pos = te.toString().replaceAll("/0", "").replaceAll("p1=", "").trim().lastIndexOf(";");
	              // pos > 0 skips a string that is only ';'.
	              if(pos > 0)
	              {
	                String cleaned = new StringBuilder(te.toString().replaceAll("/0", "").replaceAll("p1=", "").trim()).replace(pos, pos+1, "").toString().replaceAll("etraceEq", "traceEq");
	                transitions.add(cleaned);
	              }
	            }
	          }
	          for(String trans : transitions)
	            toAdd.add(""+automaton.getTransitionSource(de)+":"+automaton.getTransitionTarget(de)+":"+trans.trim());
	          transitions.clear();
	        }
	        for(DefaultEdge de : toRemove)
	          automaton.removeTransition(de);
	        toRemove.clear();

	        HashSet<String> used = new HashSet<String>();
	        for(String s : toAdd)
	        {
	          // The same source, target and tactic from two old edges yields only one new edge.
	          if(!used.contains(s.trim()))
	          {
	            String[] split = s.split(":");
	            automaton.addTransition(Integer.parseInt(split[0]), Integer.parseInt(split[1]), new TransitionData<String>(split[2],null));
	            used.add(s.trim());
	          }
	        }
	        toAdd.clear();
	        used.clear();

	        processed.add(current);
	      }

	      // Taking path and seq here keeps the three queues aligned with the state just removed.
	      LinkedList<DefaultEdge> path = paths.removeFirst();
	      LinkedList<DefaultEdge> seq = seqs.removeFirst();  


	      // Replays the whole path to bring Coq from the lemma's start back to this state, since
	      // the previous state ended with Restart. Consecutive ';' labels are collected in tmp and
	      // sent with the next plain label as one command, e.g. 'induction n;' then 'auto' is sent
	      // as 'induction n; auto.'
	      if(!path.isEmpty() && seq.isEmpty())
	      {
	        String tmp = "";
	        for(DefaultEdge de : path)
	        {
	          // Strips markup from stored labels: the <ps and pf> markers, the <bar> and <colon>
	          // placeholders, origin tags and a leading gs.
	          String label = automaton.getTransitionData(de).getLabel()
	              .replaceAll("<ps", "")
	              .replaceAll("pf>", "")
	              .replaceAll("<bar>", "|")
	              .replaceAll("<colon>", ":")
	              .replaceAll("<origin=(.*?)>(.*?)<origin>","")	              
	              .replaceAll("^gs\\s", "")
	              .trim();
	          if(label.endsWith(";"))
	          {
	            tmp += label + " ";
	          }
	          else if(!label.endsWith(";"))
	          {
	            if(tmp.equals(""))
	            {

	              out.println(automaton.getTransitionData(de).getLabel()
	                  .replaceAll("<ps", "")
	                  .replaceAll("pf>", "")
	                  .replaceAll("<bar>", "|")
	                  .replaceAll("<colon>", ":")
	                  .replaceAll("<origin=(.*?)>(.*?)<origin>","")	                  
	                  .replaceAll("^gs\\s", "")
	                  + ".");
	              out.flush();
	              try
	              {
	                // Each replayed command gets its own exchange so its prompt is consumed before
	                // the next command; its verdict is discarded.
	                exchanger.exchange(state);
	              } catch (InterruptedException e) {}
	              gobbler.setResult("");
	            }
	            else
	            {
	              out.println(tmp + " " + automaton.getTransitionData(de).getLabel()
	                  .replaceAll("<ps", "")
	                  .replaceAll("pf>", "")
	                  .replaceAll("<bar>", "|")
	                  .replaceAll("<colon>", ":")	 
	                  .replaceAll("<origin=(.*?)>(.*?)<origin>","")	               
	                  .replaceAll("^gs\\s", "")
	                  .trim() + ".");
	              out.flush();
	              try
	              {
	                exchanger.exchange(state);
	              } catch (InterruptedException e) {}
	              gobbler.setResult("");
	              tmp = "";
	            }
	          }
	        }
	      }
	      // With a pending chain only the edges before it are replayed, because the chained labels
	      // are sent as a prefix of the next step. E.g. a path of 3 edges with a chain of 2
	      // replays only the first edge.
	      if(!path.isEmpty() && !seq.isEmpty())
	      {
	        String tmp = "";

	        for(int i = 0; i < path.size()-seq.size(); i++)
	        {
	          DefaultEdge de = path.get(i);
	          String label = automaton.getTransitionData(de).getLabel()
	              .replaceAll("<ps", "")
	              .replaceAll("pf>", "")
	              .replaceAll("<bar>", "|")
	              .replaceAll("<colon>", ":")
	              .replaceAll("<origin=(.*?)>(.*?)<origin>","")
	              .replaceAll("^gs\\s", "")
	              .trim();

	          if(label.endsWith(";"))
	            tmp += label + " ";
	          else if(!label.endsWith(";"))
	          {
	            if(tmp.equals(""))
	            {
	              out.println(automaton.getTransitionData(de).getLabel()
	                  .replaceAll("<ps", "")
	                  .replaceAll("pf>", "")
	                  .replaceAll("<bar>", "|")
	                  .replaceAll("<colon>", ":")
	                  .replaceAll("<origin=(.*?)>(.*?)<origin>","")
	                  .replaceAll("^gs\\s", "")
	                  + ".");
	              out.flush();
	              try
	              {
	                exchanger.exchange(state);
	              } catch (InterruptedException e) {}
	              gobbler.setResult("");
	            }
	            else
	            {
	              out.println(tmp + " " + automaton.getTransitionData(de).getLabel()
	                  .replaceAll("<ps", "")
	                  .replaceAll("pf>", "")
	                  .replaceAll("<bar>", "|")
	                  .replaceAll("<colon>", ":")
		              .replaceAll("<origin=(.*?)>(.*?)<origin>","")
		              .replaceAll("^gs\\s", "")
	                  .trim() + ".");
	              out.flush();
	              try
	              {
	                exchanger.exchange(state);
	                
	              } catch (InterruptedException e) {}
	              gobbler.setResult("");
	              tmp = "";
	            }
	          }
	        }
	      }
	      // for each possible transition from current
	      Set<DefaultEdge> outgoing = automaton.getOutgoingTransitions(current);
	      // Tries each edge leaving the state Coq is now in; these are the single-label edges
	      // written by the rewrite above.
	      for( DefaultEdge de : outgoing ) 
	      {
	        // see if its a valid step we can do
	        String label = automaton.getTransitionData(de).getLabel()
	            .replaceAll("<ps", "")
	            .replaceAll("pf>", "")
	            .replaceAll("<bar>", "|")
	            .replaceAll("<colon>", ":")	            
	            .replaceAll("<origin=(.*?)>(.*?)<origin>","")
	            .trim();

	        String toApply = "";
	        boolean seqElement = false; 
	        // Checked before each edge, so at most limit steps are sent; reaching it ends the
	        // search as a failure with the elapsed time.
	        if(numTransitions == limit) 
	        {
	          long endTime = System.currentTimeMillis();
	          out.close();
	          process.destroy();

	          LOGGER.info("Exhausted Search");
	          ExperimentResult er = new ExperimentResult();
			  er.setSuccess(false);
	          er.setNumTransitions(numTransitions);
	          er.setRuntime(endTime-startTime);
	          
	          return er;
	        }

	        // Four cases on whether the label ends in ';' and whether a chain is pending: a ';'
	        // label starts or extends a chain instead of being tried, and a plain label is tried
	        // with any pending chain in front. E.g. a chain label 'induction n;' and label 'auto'
	        // give toApply 'induction n; auto'.
	        if(label.endsWith(";") && seq.isEmpty())
	        {
	          toApply = label.substring(0, label.lastIndexOf(';'));
	          seqElement = true;
	        }
	        if(!label.endsWith(";") && seq.isEmpty())
	        {
	          toApply = label;
	        }
	        if(label.endsWith(";") && !seq.isEmpty())
	        {
	          for(DefaultEdge seqComponent : seq)
	          {
	            toApply += automaton.getTransitionData(seqComponent).getLabel()
	                .replaceAll("<ps", "")
	                .replaceAll("pf>", "")
	                .replaceAll("<bar>", "|")
	                .replaceAll("<colon>", ":")
	                .replaceAll("<origin=(.*?)>(.*?)<origin>","")
	                .replaceAll("^gs\\s", "")
	                .trim() + " ";
	          }
	          toApply += label.substring(0, label.lastIndexOf(';'));
	          seqElement = true;
	        }
	        if(!label.endsWith(";") && !seq.isEmpty())
	        {
	          for(DefaultEdge seqComponent : seq)
	          {
	            toApply += automaton.getTransitionData(seqComponent).getLabel()
	                .replaceAll("<ps", "")
	                .replaceAll("pf>", "")
	                .replaceAll("<bar>", "|")
	                .replaceAll("<colon>", ":")
	                .replaceAll("<origin=(.*?)>(.*?)<origin>","")
	                .replaceAll("^gs\\s", "")
	                .trim() + " ";
	          }
	          toApply += label;
	        }

	        // Strips the method name gs of a bracketed sequence, not a "gs" inside an identifier.
	        if(label.trim().startsWith("gs"))
	        {
	          toApply = toApply.replaceAll("(^|\\s)gs\\s", "$1");
	        }

	        // On Windows the step is sent without Coq's Timeout wrapper; elsewhere each step is
	        // limited to 15 seconds. progress makes Coq report an error when the step leaves the
	        // goal unchanged, and try turns a failing tactic into no change, so only steps that
	        // change the goal are accepted.
	        if(System.getProperty("os.name").contains("Windows"))
	        {
	          // A chain element is not sent yet: its target is queued with the chain and path
	          // extended by this edge, and it does not count toward the limit.
	          if(seqElement) 
	          {
	            // keep track of sequences of steps
	            @SuppressWarnings("unchecked")
	            LinkedList<DefaultEdge> seqCopy = (LinkedList<DefaultEdge>) seq.clone();
	            seqCopy.add(de);
	            seqs.addLast(seqCopy);

	            @SuppressWarnings("unchecked")
	            LinkedList<DefaultEdge> pathCopy = (LinkedList<DefaultEdge>) path.clone();
	            pathCopy.add(de);
	            paths.addLast(pathCopy);

	            toVisit.addLast(automaton.getTransitionTarget(de));
	            continue;
	          }
	          else
	          {
	            numTransitions++;
	            out.println("progress try " + toApply + ".");
	            out.flush();
	          }
	        }
	        else
	        {
	          if(seqElement) // potentially need to evaluate it later
	          {
	            @SuppressWarnings("unchecked")
	            LinkedList<DefaultEdge> seqCopy = (LinkedList<DefaultEdge>) seq.clone();
	            seqCopy.add(de);
	            seqs.addLast(seqCopy);

	            @SuppressWarnings("unchecked")
	            LinkedList<DefaultEdge> pathCopy = (LinkedList<DefaultEdge>) path.clone();
	            pathCopy.add(de);
	            paths.addLast(pathCopy);

	            toVisit.addLast(automaton.getTransitionTarget(de));
	            continue;
	          }
	          else
	          {
	            numTransitions++;
	            out.println("Timeout 15 progress try " + toApply + ".");
	            out.flush();
	          }
	        }

	        try
	        {
	          // Waits for the verdict on the step just sent.
	          exchanger.exchange(state);
	        } catch (InterruptedException e) {}

	        // Step OK 
	        if(gobbler.getResult().equals("success"))  
	        {
	        	LOGGER.debug("Successful step from " + automaton.getTransitionSource(de) 
	                    + " to " + automaton.getTransitionTarget(de) + " + with label " + toApply);

    	        long endTime = System.currentTimeMillis(); 
    	        LOGGER.debug("SUCCESS");
    	        process.destroy();

    	        @SuppressWarnings("unchecked")
	            LinkedList<DefaultEdge> copy = (LinkedList<DefaultEdge>) path.clone();
    	        copy.add(de);

    	        ExperimentResult er = new ExperimentResult();
    	        er.setSuccess(true);
	            er.setNumTransitions(numTransitions);
	            er.setRuntime(endTime-startTime);
	            
	            // The proof script, built from the path plus this edge, is only logged; the
	            // returned result carries no proof text.
	            LOGGER.debug("Proof was: " + constructProofString(copy, automaton));
	            process.destroy();
	            
	            return er;
	        }
	        // Step problem
	        else if(gobbler.getResult().equals("error")) 
	        {
	          // Rejected or timed-out step: verdict and message are cleared and nothing is queued.
	          gobbler.setResult("");
	          gobbler.setErrorMessage("");
	        }
	        else if(gobbler.getResult().equals("ok")) 
	        {
	          LOGGER.debug("Successful step from " + automaton.getTransitionSource(de)
	              + " to " + automaton.getTransitionTarget(de) + " + with label " + toApply);
	          // Accepted step with goals left: Undo returns Coq to this state so the next edge is
	          // tried from the same goals, and the target is queued with the path extended and no
	          // pending chain.
	          out.println("Undo.");
	          out.flush();
	          try
	          {
	            exchanger.exchange(state);
	            
	          } catch (InterruptedException e) {}
	          gobbler.setResult("");
	          toVisit.add(automaton.getTransitionTarget(de));
	          @SuppressWarnings("unchecked")
	          LinkedList<DefaultEdge> copy = (LinkedList<DefaultEdge>) path.clone();
	          copy.add(de);
	          paths.add(copy);
	          seqs.add(new LinkedList<DefaultEdge>());
	        }
	      }
	      // start again
	      out.println("Restart.");
	      out.flush();

	      try
	      {
	        exchanger.exchange(state);
	        
	      } catch (InterruptedException e) {}
	      gobbler.setResult("");

	    } 

	    // exhausted the search space without finding a proof
	    long endTime = System.currentTimeMillis();
	    LOGGER.debug("Exhausted Search");
	    process.destroy();
	    out.close();

	    ExperimentResult er = new ExperimentResult();
	    er.setSuccess(false);
	    er.setNumTransitions(numTransitions);
	    er.setRuntime(endTime-startTime);
	    
	    return er;
		
	}

	/**
	 * Returns a proof, in a string format, given a path of steps
	 * @param steps	The path of steps that should be applied 
	 * @param automaton	The DFA for the Coq proof scripts
	 * @return	The proof script as a string
	 */
	public String constructProofString(LinkedList<DefaultEdge> steps, TraceDFA automaton) {
		
		// Uses the raw stored labels without the markup removal done in call(), ending each step
		// with '.' unless it ends with ';'. E.g. labels 'intros', 'induction n;' and 'auto' give '
		// intros. induction n; auto.' with a leading space.
		String ans = "";
		
		for(DefaultEdge de: steps) {
			
			String elem = automaton.getTransitionData(de).getLabel().trim();
			
			if(!elem.endsWith(";"))
				elem += ".";
			
			ans += " " + elem;
			
		}
		
		return ans;
		
	}

}
