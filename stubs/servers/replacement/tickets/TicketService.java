/*
 * Replaces two servers of the ticket backends: the ticket-list service that AvailableTicketsRequest
 * asks (AppConfig.MobileTicketingServiceBaseUrl + "&kvpid=", GET, the ticket list of the tariff
 * as XML), and the SOAP server that hands out journey request ids (AppConfig
 * HandyTicketDEAuskunftServerBaseURL, POST with SoapAction getVBAuskunftIDRequest), which
 * HandyTicketDELib asks before it opens the ticket library. A request id stands for the journey
 * request it was given (start, destination, network); the ticket portal looks it up again when
 * the library asks for the journey by its id.
 */
package replacement.tickets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import replacement.StubServers;

public final class TicketService implements HttpHandler {

    private static final Map<String, Map<String, String>> REQUESTS = new HashMap<String, Map<String, String>>();

    /**
     * Keeps the fields of a getVBAuskunftIDRequest (by local name; those of start and ziel as
     * "start.pointText" ...) and returns the id that stands for it.
     */
    static synchronized String store(Element request) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        collect(request, "", fields);
        String id = String.format("VBA%06d", REQUESTS.size() + 1);
        REQUESTS.put(id, fields);
        return id;
    }

    static synchronized Map<String, String> request(String id) {
        return REQUESTS.get(id);
    }

    private static void collect(Node node, String prefix, Map<String, String> fields) {
        for (Node n = node == null ? null : node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                String name = ((Element) n).getTagName().replaceFirst("^.*:", "");
                if (name.equals("start") || name.equals("ziel")) {
                    collect(n, name + ".", fields);
                } else {
                    fields.put(prefix + name, n.getTextContent().trim());
                }
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        if (path.startsWith("/tickets")) {
            String kvp = query == null ? null : query.replaceFirst("^(.*&)?kvpid=([^&]*).*$|^.*$", "$2");
            if (kvp != null && kvp.length() > 0 && !kvp.equals(String.valueOf(Tariff.KVP))) {
                StubServers.send(exchange, 404, "text/plain", "Netz " + kvp + " unbekannt", "UTF-8");
            } else {
                StubServers.send(exchange, 200, "text/xml", Tariff.ticketListXml(), "UTF-8");
            }
            return;
        }
        byte[] body = StubServers.readBody(exchange);
        String answer;
        try {
            Element envelope = TicketPortal.parse(body);
            Element request = find(envelope, "getVBAuskunftIDRequest");
            if (request == null) {
                answer = fault("Unbekannte Anfrage");
            } else {
                Map<String, String> fields = new LinkedHashMap<String, String>();
                collect(request, "", fields);
                if (isEmpty(fields.get("start.pointText")) || isEmpty(fields.get("ziel.pointText"))) {
                    answer = "<aus:getVBAuskunftIDResponse>" + TicketPortal.el("errorText", "Start und Ziel fehlen")
                            + "</aus:getVBAuskunftIDResponse>";
                } else {
                    answer = "<aus:getVBAuskunftIDResponse>" + TicketPortal.el("requestID", store(request))
                            + "</aus:getVBAuskunftIDResponse>";
                }
            }
        } catch (Exception e) {
            answer = fault("Anfrage nicht lesbar");
        }
        StubServers.send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:aus=\"http://auskunft.ws.teleservice.hac.de\">"
                + "<soapenv:Body>" + answer + "</soapenv:Body></soapenv:Envelope>", "UTF-8");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static String fault(String text) {
        return "<soapenv:Fault><faultcode>soapenv:Client</faultcode>" + TicketPortal.el("faultstring", text) + "</soapenv:Fault>";
    }

    private static Element find(Node node, String localName) {
        if (node instanceof Element && ((Element) node).getTagName().replaceFirst("^.*:", "").equals(localName)) {
            return (Element) node;
        }
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            Element found = find(n, localName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
