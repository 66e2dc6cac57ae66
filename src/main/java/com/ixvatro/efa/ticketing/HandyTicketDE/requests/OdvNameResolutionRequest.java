/*
 * Looks up matching places or stops for an Odv with the generic.AuskunftProzess action and no
 * authentication. generateRequest builds an inf element with the fixed rqp value, the two
 * organisation ids, the place name, an optional stop name and an optional stop-type code. The
 * response handler fills the matches list, which getMatches returns.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketDESettings;
import com.ixvatro.efa.ticketing.HandyTicketDE.HandyTicketRequest;

import java.util.ArrayList;
import java.util.List;

public class OdvNameResolutionRequest extends HandyTicketRequest {
    List<Odv> matches = new ArrayList<Odv>();
    /**
     * The handler receives this same list instance, so entries added during parsing appear in
     * getMatches() without any copying.
     */
    OdvNameResolutionResponseHandler handler = new OdvNameResolutionResponseHandler(matches);
    private final Odv odv;
    private final String networkTraffId;
    private final String orgId;

    /**
     * Sent as vonTyp only when the Odv's type equals Odv.TYPE_ODV_STOP.
     */
    private static final String ODV_TYPE_STOP = "4";

    public OdvNameResolutionRequest(String networkTrafficId, String orgId, Odv odv, HandyTicketDESettings settings) {
        super(settings);

        this.networkTraffId = networkTrafficId;
        this.orgId = orgId;
        this.odv = odv;

    }

    public OdvNameResolutionRequest(String networkTrafficId, String orgId, Odv odv, HandyTicketDESettings settings, IHttpListener listener) {
        // Delegates to the other constructor first, so the listener is set on a fully initialized
        // request.
        this(networkTrafficId, orgId, odv, settings);
        setHttpListener(listener);
    }

    @Override
    public XmlElement generateRequest() {
        super.generateRequest();
        setAuthentication(settings.getUid(), AUTHENTIFICATION_TYPE_NONE, "", "generic.AuskunftProzess");

        XmlElement inf = new XmlElement("inf");

        XmlElement rqp = new XmlElement("rqp");
        rqp.setContent("vba");
        inf.addChild(rqp);

        XmlElement orgPv = new XmlElement("orgPv");
        // orgPv gets the orgId argument and the orgId element gets the network traffic id; the
        // same mapping is used in PSARequest.
        orgPv.setContent(orgId);
        inf.addChild(orgPv);

        // From here on, this local variable hides the orgId field, so the field has to be read
        // before this line, as it is above.
        XmlElement orgId = new XmlElement("orgId");
        orgId.setContent(networkTraffId);
        inf.addChild(orgId);

        XmlElement ortVon = new XmlElement("ortVon");
        ortVon.setContent(odv.getPlaceName());
        inf.addChild(ortVon);

        // hstVon is left out when the name is null, but ortVon is always added, even when the
        // place name is null.
        if (odv.getName() != null) {
            XmlElement hstVon = new XmlElement("hstVon");
            hstVon.setContent(odv.getName());
            inf.addChild(hstVon);
        }

        // getType() must be non-null here, because equals is called on it directly.
        if (odv.getType().equals(Odv.TYPE_ODV_STOP)) {
            XmlElement vonTyp = new XmlElement("vonTyp");
            vonTyp.setContent(ODV_TYPE_STOP);
            inf.addChild(vonTyp);
        }

        getData().addChild(inf);

        return getRoot();
    }

    public List<Odv> getMatches() {
        return matches;
    }

    @Override
    public HandyTicketDEDefaultHandler getResponseHandler() {
        return handler;
    }
}
