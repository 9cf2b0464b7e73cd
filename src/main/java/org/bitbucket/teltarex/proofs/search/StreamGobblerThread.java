package org.bitbucket.teltarex.proofs.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * The thread that reads output from an external process.
 * 
 *
 */
public class StreamGobblerThread implements Runnable 
{
  private final Exchanger<Boolean> exchanger;
  private boolean state;
  private String result = "";
  private String errorMessage = "";

  InputStream is;
  HashSet<String> context;
  int counter = 0;
  
  private static final Logger LOGGER = Logger.getLogger(StreamGobblerThread.class.getName());

  public StreamGobblerThread(String name, Exchanger<Boolean> ex, boolean initialState, InputStream inputStream)
  {
    // Resets log4j configuration again, the same as the search constructor.
    BasicConfigurator.resetConfiguration();
    BasicConfigurator.configure();
    this.exchanger = ex;
    this.state = initialState;
    this.is = inputStream;
    context = new HashSet<String>();
    setResult("");
  }

  public void run()
  {
    try
    {   
    	   	
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);
      String line = null;
      
      while ((line = br.readLine()) != null) {
    	  
    	  // The first verdict wins: result is only set while empty, and the search thread clears
    	  // it before each command. An error line does not exchange by itself; the thread waits
    	  // for the prompt check below.
    	  if(line.contains("error") || line.contains("Error"))
          {
            setErrorMessage(line);
            if(result.equals(""))
              setResult("error");
          }
          else if(line.contains("Timeout"))
          {
            setErrorMessage(line);
            if(result.equals(""))
              setResult("error");
          } 
          else if(line.contains("No more subgoals") || line.contains("No more goals") || line.contains("Proof completed") || line.contains("is defined"))
          {
            if(result.equals(""))
              setResult("success");
            exchanger.exchange(state);
          }
          // A command that prints nothing (Restart on an unchanged proof) leaves on its line only
          // the rest of the prompt peeked below.
          else if(line.isEmpty() || line.equals("< "))
          {
        	 
            // peek at the start of the next prompt to see whether Coq is ready, and read the
            // characters again as the next line when it is not a prompt
            StringBuffer sb = new StringBuffer();
            br.mark(5);
            char next = (char) br.read();
            char next1 = (char) br.read();
            char next2 = (char) br.read();
            char next3 = (char) br.read();
            char next4 = (char) br.read();
            sb.append(next);
  	      sb.append(next1);
  	      sb.append(next2);
  	      sb.append(next3);
  	      sb.append(next4);
  	      if(sb.toString().contains("de") || sb.toString().contains("Coq")) {
  	      
  	          // Compares by reference, unlike the equals checks above; this only matches when
  	          // result is the same "" instance.
  	          if(result == "")
  	            setResult("ok");
  	          exchanger.exchange(state);
  	      } else
  	        br.reset();
          }
      } 
      // The output ended: coqtop exited, e.g. on an error in what it loads at start. A search
      // still waiting for the verdict gets an error; after a finished search no one waits.
      if(result.equals(""))
        setResult("error");
      exchanger.exchange(state, 1, TimeUnit.SECONDS);
            
    }
    catch (IOException ioe) 
    {
      
    } 
    catch (InterruptedException e) 
    {
      e.printStackTrace();
    }
    catch (TimeoutException e) 
    {
    }
  }

  public final String getResult()
  {
    return result;
  }

  public final void setResult(String result) {
    this.result = result;
  }

  public HashSet<String> getContext() {
    return context;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }
}
