package unnamed;

/**
 * Source of characters for XmlEventParser; nextChar gives -1 at the end.
 */
public interface CharSource {
	/**
	 * Returns int, not char, so -1 cannot be mistaken for a character.
	 */
	int nextChar();
}
