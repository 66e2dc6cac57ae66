/*
 * Parses an XML string in one pass, pulling characters through a one-character lookahead (next and
 * peek) and reporting onStart, tags, single text characters, flushText and onEnd to a
 * TreeListener. run counts open elements in depth: text outside every element is dropped, and a
 * document left open fails after the last flush. Entities are decoded in text and attribute
 * values, and CDATA content is passed on as written.
 */
package unnamed;

import java.util.Hashtable;

/**
 * A small event parser for the XML kept in tickets and favourites. It reports tags and text to a
 * TreeListener, skips the declaration, comments and doctype, and decodes the predefined and
 * numeric entities. Malformed input throws an IllegalArgumentException.
 */
public class XmlEventParser {

	private CharSource source;
	/**
	 * -2 marks an empty lookahead, because -1 already means end of input and must be storable like
	 * a character.
	 */
	private int peeked = -2;

	private XmlEventParser(CharSource source) {
		this.source = source;
	}

	public static void parseInto(TreeListener listener, String xml) {
		new XmlEventParser(new StringCharSource(xml)).run(listener);
	}

	private int next() {
		if (peeked != -2) {
			int c = peeked;
			peeked = -2;
			return c;
		}
		return source.nextChar();
	}

	private int peek() {
		if (peeked == -2) {
			peeked = source.nextChar();
		}
		return peeked;
	}

	private void run(TreeListener listener) {
		listener.onStart();
		int depth = 0;
		int trailingWhite = 0;
		int c;
		while ((c = next()) != -1) {
			if (c == '<') {
				// Each piece of markup ends the current text run, and trailingWhite tells the
				// listener how many white space characters at its end to drop.
				listener.flushText(trailingWhite);
				trailingWhite = 0;
				int n = peek();
				if (n == '?') {
					skipUntil("?>");
				} else if (n == '!') {
					next();
					// After "<!", the next character tells a comment, a CDATA section or another
					// declaration such as a doctype apart.
					if (peek() == '-') {
						skipUntil("-->");
					} else if (peek() == '[') {
						// The '[' is still unread, so the seven characters must be exactly
						// "[CDATA[". Input that ends early gives a shorter string and the bad
						// markup error.
						String mark = readChars(7);
						if (!mark.equals("[CDATA[")) {
							throw new IllegalArgumentException("bad markup");
						}
						String text = readUntil("]]>");
						for (int i = 0; i < text.length(); i++) {
							listener.onCharacter(text.charAt(i));
						}
						// Flushing with 0 keeps the trailing white space of CDATA.
						listener.flushText(0);
					} else {
						skipUntil(">");
					}
				} else if (n == '/') {
					next();
					// The name is reported as written; only depth tracks nesting.
					String name = readUntil(">").trim();
					listener.onEndTag(name);
					depth--;
				} else {
					String tag = readTag();
					// "<br/>" arrives as "br/", which is reported as a start and an end tag and
					// leaves depth unchanged.
					boolean empty = tag.endsWith("/");
					if (empty) {
						tag = tag.substring(0, tag.length() - 1);
					}
					String name = tag.trim();
					int sp = indexOfSpace(name);
					Hashtable attributes = null;
					// attributes stays null for a tag without any.
					if (sp > 0) {
						attributes = parseAttributes(name.substring(sp));
						name = name.substring(0, sp);
					}
					if (name.length() == 0) {
						throw new IllegalArgumentException("empty tag");
					}
					listener.onStartTag(name, attributes);
					if (empty) {
						listener.onEndTag(name);
					} else {
						depth++;
					}
				}
			} else {
				char ch = (char) c;
				if (c == '&') {
					// The text up to ';' is the entity name, so "&amp;" reads "amp" and yields
					// '&'.
					ch = decodeEntity(readUntil(";"));
				}
				if (depth > 0) {
					listener.onCharacter(ch);
					// Counts the white space at the end of the run so far, e.g. "ab  " gives 2;
					// any other character resets it.
					trailingWhite = Character.isWhitespace(ch) ? trailingWhite + 1 : 0;
				}
			}
		}
		listener.flushText(trailingWhite);
		// Runs after the final flush, so the listener has already received all text before the
		// error.
		if (depth != 0) {
			throw new IllegalArgumentException("unclosed element");
		}
		listener.onEnd();
	}

	private static int indexOfSpace(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (Character.isWhitespace(s.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Reads a start tag up to its closing '>', keeping quoted values whole. */
	private String readTag() {
		StringBuilder b = new StringBuilder();
		int quote = 0;
		int c;
		while ((c = next()) != -1) {
			if (quote == 0 && c == '>') {
				return b.toString();
			}
			if (c == '"' || c == '\'') {
				// Only the quote character that opened a value closes it, so '>' or the other
				// quote inside a value stays part of the tag.
				quote = (quote == 0) ? c : (quote == c ? 0 : quote);
			}
			b.append((char) c);
		}
		throw new IllegalArgumentException("unexpected end in tag");
	}

	private Hashtable parseAttributes(String s) {
		Hashtable attributes = new Hashtable();
		int i = 0;
		while (i < s.length()) {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			if (i >= s.length()) {
				break;
			}
			int eq = s.indexOf('=', i);
			if (eq < 0) {
				throw new IllegalArgumentException("attribute without value");
			}
			String key = s.substring(i, eq).trim();
			int q = eq + 1;
			while (q < s.length() && Character.isWhitespace(s.charAt(q))) {
				q++;
			}
			// Values must be quoted, with either ' or ", and end at the next copy of that same
			// quote.
			if (q >= s.length() || (s.charAt(q) != '"' && s.charAt(q) != '\'')) {
				throw new IllegalArgumentException("unquoted attribute");
			}
			int end = s.indexOf(s.charAt(q), q + 1);
			if (end < 0) {
				throw new IllegalArgumentException("unclosed attribute");
			}
			attributes.put(key, decodeText(s.substring(q + 1, end)));
			i = end + 1;
		}
		return attributes;
	}

	private static String decodeText(String s) {
		StringBuilder b = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int semi = c == '&' ? s.indexOf(';', i) : -1;
			// An '&' with no later ';' is copied literally; an unknown name between them throws in
			// decodeEntity.
			if (semi > 0) {
				b.append(decodeEntity(s.substring(i + 1, semi)));
				i = semi + 1;
			} else {
				b.append(c);
				i++;
			}
		}
		return b.toString();
	}

	private static char decodeEntity(String name) {
		if (name.equals("lt")) {
			return '<';
		} else if (name.equals("gt")) {
			return '>';
		} else if (name.equals("amp")) {
			return '&';
		} else if (name.equals("quot")) {
			return '"';
		} else if (name.equals("apos")) {
			return '\'';
		} else if (name.startsWith("#x") || name.startsWith("#X")) {
			return (char) Integer.parseInt(name.substring(2), 16);
		} else if (name.startsWith("#")) {
			return (char) Integer.parseInt(name.substring(1));
		}
		throw new IllegalArgumentException("unknown entity &" + name + ";");
	}

	/**
	 * Stops early at end of input instead of failing, leaving the caller to reject the short
	 * result.
	 */
	private String readChars(int count) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < count; i++) {
			int c = next();
			if (c == -1) {
				break;
			}
			b.append((char) c);
		}
		return b.toString();
	}

	private String readUntil(String end) {
		StringBuilder b = new StringBuilder();
		int c;
		while ((c = next()) != -1) {
			b.append((char) c);
			// Returns the text before the terminator and consumes the terminator, e.g. "x -->rest"
			// with "-->" gives "x " and leaves "rest" unread; reaching end of input first throws.
			if (b.length() >= end.length() && b.lastIndexOf(end) == b.length() - end.length()) {
				return b.substring(0, b.length() - end.length());
			}
		}
		throw new IllegalArgumentException("missing " + end);
	}

	private void skipUntil(String end) {
		readUntil(end);
	}
}
