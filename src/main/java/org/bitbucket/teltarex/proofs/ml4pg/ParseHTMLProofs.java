/*
 * Gathers identifier names from the proof-script divs of each HTML file named on the command line
 * into the shared static parameters set, which keeps each name once.
 */
package org.bitbucket.teltarex.proofs.ml4pg;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ParseHTMLProofs {

	public static HashSet<String> parameters = new HashSet<String>();
	
	public static void main(String[] args) throws IOException {
		// Command line arguments will be the HTML files to parse out the
		// parameters from
		for (String s : args) {
			File f = new File(s);
			Document doc = Jsoup.parse(f, "UTF-8");
			Elements proofScripts = doc.select("div[class$=proofscript]");
			
			for(Element ps : proofScripts){
				Document tmp = Jsoup.parse(ps.html());
				Elements params = tmp.select("span[class$=id]");
				for(Element pr: params) {
					// Underscore identifiers are skipped; a span with child elements contributes
					// its first child's inner HTML instead of its own.
					if (pr.html().trim().equals("_"))
						continue;
					else {
						if (pr.children().isEmpty()) {
							if (!parameters.contains(pr.html().trim()))
								parameters.add(pr.html().trim());
						} else {
							if (!parameters.contains(pr.child(0).html()))
								parameters.add(pr.child(0).html());
						}
					}
				}
			}
		}
	}
}
