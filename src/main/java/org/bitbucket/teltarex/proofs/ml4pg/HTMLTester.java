/*
 * Reads ml4pg.html with jsoup and prints, for each proof-script div, the lemma name found before
 * it and the tactics inside it. The name is the sibling after the nearest earlier "kwd" element,
 * and tactic and id spans are joined in document order.
 */
package org.bitbucket.teltarex.proofs.ml4pg;

import java.io.File;
import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class HTMLTester {

	public static void main(String[] args) throws IOException {
		File f = new File("ml4pg.html");
		
		if(f.exists()){
			System.out.println("HTML file exists");
		}
		Document document = Jsoup.parse(f, "ISO-8859-15", "");
		
		Elements proofScripts = document
				.select("div[class$=proofscript],div[class$=proofscript2]");
		
		System.out.println(proofScripts.size());
		
		for (Element e : proofScripts) {
			//Walk back through the preceding siblings to the keyword element
			Element c  = e.previousElementSibling();
			// The first step runs before any test, so the element directly before the div is never
			// itself checked for the "kwd" class.
			do{
				c = c.previousElementSibling();
			}while(!c.attr("class").equals("kwd"));
			
			String lemmaName = c.nextElementSibling().html();
			// nextSibling counts text nodes too, so this reaches the node after the name element,
			// which is added to the name when not blank.
			Node node = c.nextSibling().nextSibling().nextSibling();
			if(node != null && !node.toString().trim().isEmpty()){
				lemmaName += node.toString();
			}
			String[] words = lemmaName.split(" ");
			System.out.println("lemmaName: "+words[0]);
			
			Elements tactics = e.select("span[class=tactic],span[class=id]"); // tactic names and their identifiers
			String tactic = "";
			for (Element t : tactics) {
				if (t.attr("class").equals("tactic")) {
					if (tactic.isEmpty()){
						tactic = tactic+t.html();
						if(t.nextSibling() != null && !(t.nextSibling().toString().trim().isEmpty()))
							tactic += " "+t.nextSibling().toString();
					}else{
						// A new tactic span prints the tactic built so far; the last one is
						// printed after the loop.
						System.out.println(tactic);
						tactic = t.html();
						if(t.nextSibling() != null && !(t.nextSibling().toString().trim().isEmpty()))
							tactic += " "+t.nextSibling().toString();
					}
				}
				
				 if(t.attr("class").equals("id")){
					tactic += " "+t.html();
					if(t.nextSibling() != null && !(t.nextSibling().toString().trim().isEmpty()))
						tactic +=t.nextSibling().toString();
					
				 }
			}
			System.out.println(tactic);
		}
	}
}
