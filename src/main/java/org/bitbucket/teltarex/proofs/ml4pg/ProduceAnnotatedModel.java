/*
 * Calls parseCommandLine then generateAnnotatedModel on a new instance; both bodies are empty, so
 * running it has no effect.
 */
package org.bitbucket.teltarex.proofs.ml4pg;

public class ProduceAnnotatedModel {

	public static void main(String[] args) {
		ProduceAnnotatedModel pam = new ProduceAnnotatedModel();
		pam.parseCommandLine(args);
		pam.generateAnnotatedModel();
	}

	public void parseCommandLine(String[] args){
		
	}
	
	public void generateAnnotatedModel(){
		
	}
}
