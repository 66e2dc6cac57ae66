/*
 * Callback contract for passing back an input result: a single character, a numeric code id, a
 * text, a text with a parameter table, or a signal of completion or failure.
 */
package unnamed;

import java.util.Hashtable;

//##################################################################################################
//
// Schnittstelle zur Übergabe von Ergebnissen (einzelne Zeichen, Codes oder Texte).
//
//##################################################################################################
public interface ResultHandler {
	
	public void onComplete();
	
	public void onChar(char c);
	
	public void onCode(int codeId);
	
	public void onResult(String result);
	/**
	 * params is a raw Hashtable, so its key and value types are left for callers and implementers
	 * to agree on.
	 */
	public void onResultWithParams(String result, Hashtable params);
	public void onFailure();
	
}
