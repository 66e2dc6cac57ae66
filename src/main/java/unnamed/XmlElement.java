package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Element tree whose children are XmlElement nodes or Strings, in insertion order. Attributes and
 * children are created only on first use.
 */
public class XmlElement {
	/**
	 * One shared builder. parse locks it so that concurrent calls cannot mix their trees.
	 */
	private static TagTreeBuilder parser = new TagTreeBuilder();

	private String tagName;
	private Hashtable attributes;
	private XmlElement parent;
	private Vector children;

	public XmlElement(String tagName) {
		// Attributes and children stay null until first use.
		this(tagName, null, null);
	}

	public XmlElement(String tagName, String text) {
		this(tagName, null, null);
		// A null text is still added as a child. render skips it, but the tag then renders as
		// "<a></a>" rather than "<a/>".
		addChildObject(text);
	}

	/**
	 * The parent is only recorded; this element is not added to the parent's children.
	 */
	public XmlElement(String tagName, Hashtable attributes, XmlElement parent) {
		this.tagName = tagName;
		this.attributes = attributes;
		this.parent = parent;
		this.children = null;
	}

	public static XmlElement parse(String p_xml) {
		// The lock is held for the whole parse, so parses from several threads run one after
		// another.
		synchronized (XmlElement.parser) {
			XmlElement root = null;
			
			try {
				XmlEventParser.parseInto(XmlElement.parser, p_xml);
				root = XmlElement.parser.getRoot();
			}
			catch (Exception e) {
				// Any parse error resets the builder and yields null.
				XmlElement.parser.reset();
				root = null;
			}
			
			
			return root;
		}
	}

	public XmlElement getParent() {
		return this.parent;
	}

	/**
	 * A negative index still reaches elementAt and throws ArrayIndexOutOfBoundsException.
	 */
	protected Object getChild(int i) {
		// An index at or beyond the child count gives null.
		return getChildCount() <= i ? null : children.elementAt(i);
	}

	/**
	 * Attribute values and text are escaped for XML. Attributes come in Hashtable order. With no
	 * children the tag closes as "<a/>". With p_tags false, only the children's text is
	 * concatenated. Nested nodes always render with tags through toString.
	 */
	public String render(boolean p_tags)
	{
		StringBuffer strB = new StringBuffer();

		if (p_tags) {
			strB.append('<');
			strB.append(tagName);
			if (attributes != null) {
				for (Enumeration keys = attributes.keys(); keys.hasMoreElements();)
				{
					String key = (String) keys.nextElement();
					strB.append(' ');
					strB.append(key);
					strB.append("=\"");
					strB.append(XmlUtil.escape((String) attributes.get(key)));
					strB.append('"');
				}
			}
		}

		if (children != null) {
			if (p_tags) {
				// With p_tags false, neither the tag nor its attributes are written.
				strB.append('>');
			}

			for (Enumeration e = children.elements(); e.hasMoreElements();) {
				Object o = e.nextElement();
				if (o instanceof String) {
					strB.append(XmlUtil.escape((String) o));
				} else if (o != null) {
					strB.append(o.toString());
				}
			}

			if (p_tags) {
				strB.append("</");
				strB.append(tagName);
				strB.append('>');
			}
		}
		else {
			if (p_tags) {
				strB.append("/>");
			}
		}

		return strB.toString();
	}

	public void addChild(XmlElement node) {
		addChildObject(node);
	}

	protected void addChildObject(Object o) {
		if (children == null) {
			children = new Vector();
		}

		children.addElement(o);
	}

	public void setAttribute(String key, String value) {
		if (attributes == null) {
			attributes = new Hashtable();
		}

		// Hashtable throws NullPointerException for a null key or value.
		attributes.put(key, value);
	}

	public String getTagName() {
		return tagName;
	}

	public String getTextAt(int i) {
		Object ch = getChild(i);
		// null when the index is out of range or the child is a node, not text.
		return ch instanceof String ? (String) ch : null;
	}

	public void addText(String text) {
		addChildObject(text);
	}

	public int getChildCount() {
		return children == null ? 0 : children.size();
	}

	/**
	 * Findet das erste Kind, das einem bestimmten Namen entspricht.
	 * 
	 * @param p_tagName: Gesuchter Tag-Name
	 * @return Gesuchtes Kind oder null-Wert
	 */
	
	public XmlElement findChild(String p_tagName)
	{
		XmlElement result = null;
		
		// Only direct children are searched, and text children are skipped.
		for (int i = 0; i < getChildCount(); i++) {
			// Tag names are compared exactly, case included.
			if (children.elementAt(i) instanceof XmlElement &&
					((XmlElement) children.elementAt(i)).getTagName().compareTo(p_tagName) == 0) {
				result = (XmlElement) children.elementAt(i);
				break;
			}
		}
		
		
		return result;
	}
	
	@Override
	public String toString() {
		return render(true);
	}
}
