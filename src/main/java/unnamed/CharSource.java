package unnamed;

/**
 * Source of characters for XmlParser2; nextChar gives -1 at the end.
 */
public interface CharSource {
	int nextChar();
}
