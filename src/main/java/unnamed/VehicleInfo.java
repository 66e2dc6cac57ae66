/*
 * Describes one vehicle read from an XML DOM node. A footpath element sets type -1 with a
 * localized label. Any other element takes its type text, type code, line and direction from named
 * child elements. The type code then picks a label prefix, a large and a small icon drawable, and
 * the XML that describe writes back. Position is a separate value kept through setPosition.
 */
package unnamed;

import de.norlalin.htd.android.lib.R;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VehicleInfo {
		/**
		 * The element name that describe uses for every leg except a footpath.
		 */
		private static String fallbackTypeKey = "fahrzeug";
		/**
		 * Codes 1, 2 and 4 give "Linie ", code 3 gives "S-Bahn ", and any other code gives an
		 * empty prefix.
		 */
		static public String getTypePrefix(int typeCode) {
			String prefix = "";
			switch (typeCode) {
			case 1:
			case 2:
			case 4:
				prefix = "Linie ";
				break;
			case 3:
				prefix = "S-Bahn ";
				break;
			}
			return prefix;
		}


		private String typeText = "";
		private int typeCode = 0;
		private String directionText = "";
		private String lineText = "";
		private int position = 0;
		
		public VehicleInfo() {
			
		}
		
		public VehicleInfo(Node node) {
			parseNode(node);
		}

		public String getTypeText() {
			return typeText;
		}
		
		/**
		 * For any code other than -1, the fahrzeug tag wraps four child elements: type text, line,
		 * direction and type code.
		 */
		public String describe(boolean withBrakets) {
			String fallbackText = "";
			String key;
			// a footpath (type -1) is written as an empty element
			if (typeCode == -1){
				key = "fussweg";
			} else {
				key = fallbackTypeKey;
				fallbackText += XmlUtil.element("fahrzeugtypText", typeText);
				fallbackText += XmlUtil.element("linieText", lineText);
				fallbackText += XmlUtil.element("richtungText", directionText);
				// The code is written as a decimal string, for example 3 as "3", which parseNode
				// reads back with Integer.parseInt.
				fallbackText += XmlUtil.element("fahrzeugtypCode", "" + typeCode);
			}
			String result = XmlUtil.wrapInTag(key, fallbackText);
			
			return result;
		}
		
		public void setPosition(int position) {
			this.position = position;
		}
		
		/**
		 * In the vehicle branch, only fields whose child element is present are overwritten; the
		 * others keep earlier values, which are empty or 0 on a new instance. The footpath branch
		 * resets all four fields and takes its label from the context returned by
		 * FragmentRouter.getContext().
		 */
		public void parseNode (Node node) {
			NodeList childNodes = node.getChildNodes();
			
			if (node.getNodeName().compareTo("fussweg") == 0) {
				typeCode = -1;
				typeText = FragmentRouter.getContext().getString(R.string.ausk_Fussweg);
				lineText = "";
				directionText = "";
			} else {
				// Child order does not matter, and if a name repeats, the last occurrence wins.
				for (int j = 0; j < childNodes.getLength(); j++) {
					if (childNodes.item(j).getNodeName().compareTo("fahrzeugtypTxt") == 0) {
						// An element with no child node gives "".
						typeText = childNodes.item(j).getChildNodes().item(0) == null ? "" : childNodes.item(j).getChildNodes().item(0).getNodeValue();
					} else if (childNodes.item(j).getNodeName().compareTo("fahrzeugtypCode") == 0) {
						try {	
							// Non-numeric text becomes 0, which yields the empty prefix and the
							// default icons.
							typeCode = Integer.parseInt(childNodes.item(j).getChildNodes().item(0).getNodeValue());
						} catch (NumberFormatException nfe) {
							typeCode = 0;
						}
					} else if (childNodes.item(j).getNodeName().compareTo("linieText") == 0) {
						lineText = childNodes.item(j).getChildNodes().item(0) == null ? "" : childNodes.item(j).getChildNodes().item(0).getNodeValue();
					} else if (childNodes.item(j).getNodeName().compareTo("richtungText") == 0) {
						directionText = childNodes.item(j).getChildNodes().item(0) == null ? "" : childNodes.item(j).getChildNodes().item(0).getNodeValue();
					}
				}
			}
		}

		public int getTypeCode() {
			return typeCode;
		}
		public String getDirectionText() {
			return directionText;
		}
		public String getLineText() {
			return lineText;
		}
		public int getTypeIconRes() {
			// Starts from the _00 drawable, so any code not listed below, including 0, gets the
			// default icon.
			int resId = R.drawable.fz_typ_00;
			switch (typeCode) {
			case -1:
				resId = R.drawable.fz_typ_fussweg;
				break;
			case 1:
				resId = R.drawable.fz_typ_01;
				break;
			case 2:
				resId = R.drawable.fz_typ_02;
				break;
			case 3:
				resId = R.drawable.fz_typ_03;
				break;
			case 4:
				resId = R.drawable.fz_typ_04;
				break;
			case 10:
				resId = R.drawable.fz_typ_10;
				break;
			case 11:
				resId = R.drawable.fz_typ_11;
				break;
			case 19:
				resId = R.drawable.fz_typ_19;
				break;
			case 50:
				resId = R.drawable.fz_typ_50;
				break;
			case 51:
				resId = R.drawable.fz_typ_51;
				break;
			}
			return resId;
		}
		public int getSmallTypeIconRes()  {
			// Maps the same set of codes as getTypeIconRes to small sfz_ drawables; a new code
			// needs a case in both switches.
			int resId = R.drawable.sfz_typ_00;
			switch (typeCode) {
			case -1:
				resId = R.drawable.sfz_typ_fussweg;
				break;
			case 1:
				resId = R.drawable.sfz_typ_01;
				break;
			case 2:
				resId = R.drawable.sfz_typ_02;
				break;
			case 3:
				resId = R.drawable.sfz_typ_03;
				break;
			case 4:
				resId = R.drawable.sfz_typ_04;
				break;
			case 10:
				resId = R.drawable.sfz_typ_10;
				break;
			case 11:
				resId = R.drawable.sfz_typ_11;
				break;
			case 19:
				resId = R.drawable.sfz_typ_19;
				break;
			case 50:
				resId = R.drawable.sfz_typ_50;
				break;
			case 51:
				resId = R.drawable.sfz_typ_51;
				break;
			}
			return resId;
		}

		public int getPosition() {
			return position;
		}
		

}
