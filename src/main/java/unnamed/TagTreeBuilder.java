/*
 * Builds an XmlElement tree from parser callbacks. Start tags create elements attached to the
 * current one, end tags step back to the parent, and characters collect in a buffer until
 * flushText adds them as text to the current element. The first start tag becomes the root
 * returned by getRoot, and reset clears all state for reuse.
 */
package unnamed;

import java.util.Hashtable;

public class TagTreeBuilder implements TreeListener {
	private XmlElement root;
	private XmlElement current;
	private StringBuffer buffer = new StringBuffer();
	
	public TagTreeBuilder() {
		this.reset();
	}

	@Override
	public void onStart() {
		this.root = null;
	}

	@Override
	public void onEnd() {
	}

	@Override
	public void onCharacter(char ch) {
		buffer.append(ch);
	}

	@Override
	public void flushText(int charactersAtEnd) {
		if (current != null) {
			int length = buffer.length();
			
			// Drops the last charactersAtEnd characters before adding the text: a 5-character
			// buffer with 2 gives its first 3. If nothing would remain, no text is added; the
			// buffer is cleared in every case.
			if (length > charactersAtEnd) {
				if (charactersAtEnd > 0) {
					buffer.setLength(length - charactersAtEnd);
				}
				current.addText(buffer.toString());
			}
		}
		buffer.setLength(0);
	}

	@Override
	public void onEndTag(String tag) {
		// The tag name is not checked; balanced start and end tags keep current on the right
		// element.
		current = current.getParent();
	}

	@Override
	public void onStartTag(String tag, Hashtable attributes) {
		XmlElement elem = new XmlElement(tag, attributes, current);
		
		if (root == null) {
			// The first element becomes the root; every later one is added as a child of the
			// current element.
			root = elem;
		}
		else {
			current.addChild(elem);
		}
		current = elem;
	}
	
	public void reset() {
		this.root = null;
		this.current = null;
		this.buffer.setLength(0);
	}
	
	public XmlElement getRoot() {
		return this.root;
	}


}
