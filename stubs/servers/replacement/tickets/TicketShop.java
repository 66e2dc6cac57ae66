/*
 * Plain stand-in for the web ticket shop that VBSWebTicketing posts to (/shop/checkUser.php,
 * /shop/buyTicket.php, /shop/customerCenter.php; form fields Kunde, Passwort, Ticketart; XML
 * answers with ErrorCode, ErrorText, LoginSuccessful, RedirectURL). A sign-in is refused unless a
 * test's own call of addCustomer made the customer; buying answers unpaid unless a test's own call
 * of setPaid paid the customer's next purchase. The customer centre lists the bought tickets.
 */
package replacement.tickets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import replacement.StubServers;

public final class TicketShop implements HttpHandler {

    static final String HOST = "https://www.ticketshop.example";

    private static final Map<String, String> CUSTOMERS = new HashMap<String, String>();
    private static final Map<String, Integer> CREDIT = new HashMap<String, Integer>();
    private static final Map<String, List<String>> BOUGHT = new HashMap<String, List<String>>();

    /** A test's own call: makes a customer who may sign in. */
    public static synchronized void addCustomer(String email, String password) {
        CUSTOMERS.put(email, password);
        BOUGHT.put(email, new ArrayList<String>());
    }

    /** A test's own call: pays the customer's next purchase. */
    public static synchronized void setPaid(String email) {
        Integer n = CREDIT.get(email);
        CREDIT.put(email, n == null ? 1 : n + 1);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> f = CarrierBilling.query(new String(StubServers.readBody(exchange), StandardCharsets.UTF_8));
        if (f.isEmpty()) {
            f = CarrierBilling.query(exchange.getRequestURI().getRawQuery());
        }
        String email = f.get("Kunde");
        String answer;
        synchronized (TicketShop.class) {
            boolean signedIn = email != null && CUSTOMERS.containsKey(email) && CUSTOMERS.get(email).equals(f.get("Passwort"));
            if (path.endsWith("/kundencenter")) {
                StringBuilder sb = new StringBuilder("<html><body><h1>Kundencenter</h1><ul>");
                for (String t : BOUGHT.containsKey(email) ? BOUGHT.get(email) : new ArrayList<String>()) {
                    sb.append("<li>").append(TicketPortal.esc(t)).append("</li>");
                }
                StubServers.send(exchange, 200, "text/html", sb.append("</ul></body></html>").toString(), "UTF-8");
                return;
            }
            if (!signedIn) {
                answer = TicketPortal.el("ErrorCode", 1) + TicketPortal.el("ErrorText", "Anmeldung abgelehnt")
                        + TicketPortal.el("LoginSuccessful", 0);
            } else if (path.endsWith("/checkUser.php")) {
                answer = TicketPortal.el("ErrorCode", 0) + TicketPortal.el("LoginSuccessful", 1);
            } else if (path.endsWith("/buyTicket.php")) {
                String kind = f.get("Ticketart");
                Integer credit = CREDIT.get(email);
                if (kind == null || kind.length() == 0) {
                    answer = TicketPortal.el("ErrorCode", 3) + TicketPortal.el("ErrorText", "Ticketart fehlt");
                } else if (credit == null || credit == 0) {
                    answer = TicketPortal.el("ErrorCode", 2) + TicketPortal.el("ErrorText", "Zahlung nicht erfolgt");
                } else {
                    CREDIT.put(email, credit - 1);
                    BOUGHT.get(email).add(kind);
                    answer = TicketPortal.el("ErrorCode", 0) + TicketPortal.el("RedirectURL", center(email));
                }
            } else if (path.endsWith("/customerCenter.php")) {
                answer = TicketPortal.el("ErrorCode", 0) + TicketPortal.el("RedirectURL", center(email));
            } else {
                answer = TicketPortal.el("ErrorCode", 4) + TicketPortal.el("ErrorText", "Seite unbekannt");
            }
        }
        StubServers.send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response>" + answer + "</Response>", "UTF-8");
    }

    private static String center(String email) {
        return HOST + "/shop/kundencenter?Kunde=" + java.net.URLEncoder.encode(email, StandardCharsets.UTF_8);
    }
}
