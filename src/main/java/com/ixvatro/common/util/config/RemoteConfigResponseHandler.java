/*
 * Builds an AppConfig from a remote config XML document through SAX callbacks. startElement pushes
 * each element name and clears the text buffer, characters fills the buffer, and endElement uses
 * the closing tag and its parent to store the text in the open EFA config or network plan, then
 * pops. The open EFA config, network plan and i18n language are shared across callbacks, so child
 * values must close before their enclosing element.
 */
package com.ixvatro.common.util.config;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.NetworkPlan;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RemoteConfigResponseHandler extends DefaultHandler {
	
	private final AppConfig config;
	/**
	 * Stack of open element names, innermost last; the last two entries are the current tag and
	 * its parent.
	 */
	private final List<String> xPath = new LinkedList<String>();
	
	private String currentEfaKey = null;
	private AppConfig.EfaConfig currentEfa;
	private NetworkPlan currentNetworkPlan;
	private String currentLanguage;
	private String innerText;
		
	public RemoteConfigResponseHandler(AppConfig config) {
		this.config = config;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		// SAX may deliver one text node in several chunks, so each chunk is appended rather than
		// assigned.
		innerText += new String(ch, start, length);
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		String tag = xPath.get(xPath.size() - 1);
		String parentTag = null;
		if (xPath.size() > 1) {
			parentTag = xPath.get(xPath.size() - 2);
		}
		
		if (tag.equals("efaConfig")) {
			// An efaConfig is stored only if a key child closed inside it; one without a key is
			// dropped.
			if (currentEfaKey != null) {
				config.EfaConfigs.put(currentEfaKey, currentEfa);
			}
		} else if (tag.equals("key") && parentTag.equals("efaConfig")) {
			currentEfaKey = innerText;
		} else if (tag.equals("label") && parentTag.equals("efaConfig")) {
			currentEfa.Label = innerText;
		} else if (tag.equals("baseURL") && parentTag.equals("efaConfig")) {
			currentEfa.BaseUrl = innerText;
		} else if (tag.equals("encodingURL") && parentTag.equals("efaConfig")) {
			currentEfa.URLEncoding = innerText;
		} else if (tag.equals("encodingXML") && parentTag.equals("efaConfig")) {
			currentEfa.XMLEncoding = innerText;
		} else if (tag.equals("stopFinderRequestAddtitionalParameters") && parentTag.equals("efaConfig")) { // TODO spelling
			currentEfa.StopFinderRequest_AdditionalParameters = innerText;
		} else if (tag.equals("tripRequestAddtitionalParameters") && parentTag.equals("efaConfig")) {
			currentEfa.TripRequest_AdditionalParameters = innerText;
		} else if (tag.equals("departureRequestAdditionalParameters") && parentTag.equals("efaConfig")) {
			currentEfa.DepartureRequest_AdditionalParameters = innerText;
		} else if (tag.equals("stopFinderRequestAdditionalParameters") && parentTag.equals("efaConfig")) {
			currentEfa.StopFinderRequest_AdditionalParameters = innerText;
		} else if (tag.equals("requiresBasicHTTPAuthentication") && parentTag.equals("efaConfig")) {
			// parseBoolean gives true only for "true" in any letter case; "yes" or "1" give false.
			currentEfa.requiresBasicHTTPAuthentication = Boolean.parseBoolean(innerText);
		} else if (tag.equals("networkPlan")) {
			// Every networkPlan is added when it closes, even if some of its fields never
			// appeared.
			config.NetworkPlans.add(currentNetworkPlan);
			currentNetworkPlan = null;
		} else if (tag.equals("key") && parentTag.equals("networkPlan")) {
			currentNetworkPlan.key = innerText;
		} else if (tag.equals("label") && parentTag.equals("networkPlan")) {
			currentNetworkPlan.setLabel(innerText);
		} else if (tag.equals("description") && parentTag.equals("networkPlan")) {
			currentNetworkPlan.setDescription(innerText);
		} else if (tag.equals("url") && parentTag.equals("networkPlan")) {
			currentNetworkPlan.downloadUrl = innerText;
		} else if (tag.equals("modificationTimestamp") && parentTag.equals("networkPlan")) {
			currentNetworkPlan.modificationStamp = DateTimeHelper.parseDate(innerText);
		} else if (tag.equals("officialModificationTimestamp") && parentTag.equals("networkPlan")) {
			currentNetworkPlan.officialModificationStamp = DateTimeHelper.parseDate(innerText);
		} else if (tag.equals("thumbnailUrl") && parentTag.equals("networkPlan")) {
			currentNetworkPlan.thumbnailUrl = innerText;
		} else if (tag.equals("language") && parentTag.equals("i18n")) {
			// The language is reset at each i18n start, so a translated label or description
			// counts only if a language element closed earlier in the same i18n block; it goes to
			// the open network plan.
			currentLanguage = innerText;
		} else if (tag.equals("label") && parentTag.equals("i18n") && currentLanguage != null) {
			currentNetworkPlan.setLabel(innerText, currentLanguage);
		} else if (tag.equals("description") && parentTag.equals("i18n") && currentLanguage != null) {
			currentNetworkPlan.setDescription(innerText, currentLanguage);
		}
		xPath.remove(xPath.size() - 1);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// innerText holds only text after the latest start tag, so it is meaningful for leaf
		// elements only.
		innerText = "";
		xPath.add(localName);
		String parentTag = null;
		if (xPath.size() > 1) {
			parentTag = xPath.get(xPath.size() - 2);
		}
		if (localName.equals("efaConfig")) {
			currentEfa = config.new EfaConfig();
			currentEfaKey = null;
		} else if (localName.equals("networkPlan")) {
			currentNetworkPlan = new NetworkPlan();
		} else if (localName.equals("i18n")) {
			currentLanguage = null;
		}
	}

}
