/*
 * Hands out a string one char per nextChar call by advancing an index, then returns -1 for every
 * later call.
 */
package unnamed;

public class StringCharSource implements CharSource {

	private String text;
	private int index;

	public StringCharSource(String string) {
		text = string;
		index = 0;
	}

	@Override
	public int nextChar() {
		if (index < text.length()) {
			return text.charAt(index++);
		} else {
			return -1;
		}
	}
}
