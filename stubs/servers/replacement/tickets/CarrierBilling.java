/*
 * Plain stand-in for the carrier-billing service (MNO simulator, path /MNOSimulator-1/otp) that
 * AtlasTicketing uses: PrepareWapRequest opens a payment and names the page where the customer
 * confirms it (RedirectUrl), WapCapture asks whether it was paid (paid: the barcode, a PNG in
 * base64, URL-encoded as the app decodes it). Answers are key=value lines.
 * The merchant sign-in (Username, Password) is refused unless a test's own call of addMerchant
 * made that merchant; a payment answers unpaid unless a test's own call of setPaid paid it. Unpaid
 * is StatusCode 154, "not yet paid, ask again" (AtlasTicketing asks again after a second).
 */
package replacement.tickets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import replacement.StubServers;

public final class CarrierBilling implements HttpHandler {

    static final String HOST = "http://mno.transit-network.example";

    private static final Map<String, String> MERCHANTS = new HashMap<String, String>();
    /** Transaction id to its gross amount; paid ones are listed in PAID. */
    private static final Map<String, String> PAYMENTS = new HashMap<String, String>();
    private static final Map<String, Boolean> PAID = new HashMap<String, Boolean>();
    /** Transaction id to how often its capture was answered unpaid. */
    private static final Map<String, Integer> UNPAID_ANSWERS = new HashMap<String, Integer>();
    private static String last;

    /** The transaction opened last, or null. */
    public static synchronized String lastTransaction() {
        return last;
    }

    /** How often a capture of the transaction was answered unpaid. */
    public static synchronized int unpaidAnswers(String transactionId) {
        return UNPAID_ANSWERS.getOrDefault(transactionId, 0);
    }

    /** A test's own call: makes a merchant who may sign in. */
    public static synchronized void addMerchant(String user, String password) {
        MERCHANTS.put(user, password);
    }

    /** A test's own call: pays an open transaction. */
    public static synchronized boolean setPaid(String transactionId) {
        if (!PAYMENTS.containsKey(transactionId)) {
            return false;
        }
        PAID.put(transactionId, Boolean.TRUE);
        return true;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String answer;
        synchronized (CarrierBilling.class) {
            if (path.endsWith("/confirm")) {
                String id = q.get("TransactionID");
                StubServers.send(exchange, 200, "text/html", "<html><body><p>Zahlung " + TicketPortal.esc(id)
                        + (PAYMENTS.containsKey(id) ? " offen" : " unbekannt") + "</p></body></html>", "UTF-8");
                return;
            }
            String password = MERCHANTS.get(q.get("Username"));
            String type = String.valueOf(q.get("RequestType"));
            if (password == null || !password.equals(q.get("Password"))) {
                answer = "StatusCode=401\nStatusText=Anmeldung abgelehnt";
            } else if (type.equals("PrepareWapRequest")) {
                String amount = q.get("GrossAmount");
                if (amount == null || !amount.matches("[1-9][0-9]*")) {
                    answer = "StatusCode=400\nStatusText=Betrag fehlt";
                } else {
                    String id = String.format("TX%06d", PAYMENTS.size() + 1);
                    PAYMENTS.put(id, amount);
                    last = id;
                    answer = "StatusCode=0\nTransactionID=" + id + "\nGrossAmount=" + amount + " " + q.get("Currency")
                            + "\nRedirectUrl=" + HOST + "/MNOSimulator-1/confirm?TransactionID=" + id;
                }
            } else if (type.equals("WapCapture")) {
                String id = q.get("TransactionID");
                if (!PAYMENTS.containsKey(id)) {
                    answer = "StatusCode=404\nStatusText=Transaktion unbekannt";
                } else if (!PAID.containsKey(id)) {
                    UNPAID_ANSWERS.merge(id, 1, Integer::sum);
                    answer = "StatusCode=154\nStatusText=Zahlung nicht erfolgt";
                } else {
                    String qr = TicketPortal.barcode(TicketPortal.md5(id + PAYMENTS.get(id)));
                    answer = "StatusCode=0\nTransactionID=" + id + "\nQrBase64=" + URLEncoder.encode(qr, "UTF-8")
                            + "\nQrUlr=" + HOST + "/MNOSimulator-1/confirm?TransactionID=" + id;
                }
            } else {
                answer = "StatusCode=400\nStatusText=RequestType unbekannt";
            }
        }
        StubServers.send(exchange, 200, "text/plain", answer, "UTF-8");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    } catch (IllegalArgumentException e) {
                        q.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
        }
        return q;
    }
}
