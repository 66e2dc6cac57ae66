package unnamed;

import android.database.Cursor;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Named styling values of a tariff (colours such as bgColor, titleTextColor, buttonColor), read
 * from the stylingInfo answer and kept in the table style (id_kvp, name, value).
 */
public class StylingInfo {

	/**
	 * Keeps first-insert order, which is also the order of the insert rows. Putting an existing
	 * name replaces its value in place.
	 */
	private Map values = new LinkedHashMap();

	/**
	 * Reads the attributes of the stylingInfo element and its child elements: a child with a
	 * name attribute gives name = text, any other child gives its tag name = text.
	 */
	public void parseNode(Node node) {
		if (node == null) {
			return;
		}
		NamedNodeMap attrs = node.getAttributes();
		// Attributes are read first, so a child element with the same name overrides the
		// attribute's value.
		for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
			values.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Node nameAttr = child.getAttributes().getNamedItem("name");
			String name = nameAttr != null ? nameAttr.getNodeValue() : child.getNodeName();
			Node valueAttr = child.getAttributes().getNamedItem("value");
			// A value attribute wins over the element text; only the text is trimmed.
			String value = valueAttr != null ? valueAttr.getNodeValue() : XmlUtil.getText(child).trim();
			values.put(name, value);
		}
	}

	/**
	 * The statement run before the values are stored: it removes the tariff's old values.
	 */
	public String buildDeleteSql(int kvp) {
		// kvp is an int, so only digits go into the statement here.
		return "DELETE FROM style WHERE id_kvp = " + kvp;
	}

	/**
	 * One insert template (placeholders ##kvp##, ##name##, ##value##) mapped to the {name, value}
	 * pairs to insert; quotes in names and values are doubled for the SQL string literal.
	 */
	public HashMap getStatementTemplates(int kvp) {
		Vector rows = new Vector();
		for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			// A null name or value becomes an empty string.
			rows.add(new String[] { quote((String) e.getKey()), quote((String) e.getValue()) });
		}
		HashMap result = new HashMap();
		result.put("INSERT INTO style (id_kvp, name, value) VALUES (##kvp##, '##name##', '##value##')", rows);
		return result;
	}

	private static String quote(String s) {
		// Example: "it's" gives "it''s".
		return s == null ? "" : s.replace("'", "''");
	}

	public String selectSql(int kvp) {
		return "SELECT name, value FROM style WHERE id_kvp = " + kvp;
	}

	public void load(Cursor cursor) {
		// Adds to the values already held without clearing them, starting after the cursor's
		// current row. The cursor is left open.
		while (cursor.moveToNext()) {
			values.put(cursor.getString(0), cursor.getString(1));
		}
	}

	/**
	 * A colour or number stored under name: "#RRGGBB", "#AARRGGBB", a colour name or a decimal
	 * number; defaultValue when it is missing or unreadable.
	 */
	public int getInt(String name, int defaultValue) {
		String v = (String) values.get(name);
		if (v == null || v.trim().length() == 0) {
			return defaultValue;
		}
		v = v.trim();
		try {
			// Decimal is tried first, so "255" stays 255. "#FF0000" goes on to Color.parseColor
			// and gives 0xFFFF0000 with full alpha.
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			try {
				return Color.parseColor(v);
			} catch (IllegalArgumentException e2) {
				return defaultValue;
			}
		}
	}
}
