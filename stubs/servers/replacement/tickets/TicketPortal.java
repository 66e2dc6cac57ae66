/*
 * Replaces the ticket portal that the ticket library (package unnamed, manifest meta-data
 * targetUrl + "/portals/dataportal") and the HandyTicketDE backend (AppConfig.HandyTicketDEBaseURL)
 * post to: one mserviceRequest envelope, Base64 in the body (the library puts its length-prefixed
 * app version and "#" in front). Each process of the envelope is answered in a process element of
 * the mserviceResponse; a refused process answers <mserviceResponse error="code"><error>text</error>.
 * Organisations with styling, tariff version and download (Tariff), price inquiry and price-level
 * routes, the journey behind a request id (its connection with the price level), user activation
 * with MSISDN and PIN, registration, PIN reset, account balance, ticket
 * store sync with confirmation, and cancelling are computed from the tariff, the request and the
 * accounts kept here. A purchase is billing: it is refused as unpaid and kept as an open order;
 * only a test's own call of setPaid pays the open orders, whose tickets the next ticket store sync
 * hands out. Also the registration and lost-PIN pages and the conditions page that
 * HandyTicketDERegisterNewUserUrl, HandyTicketDELostPinUrl and the network's agbUrl open.
 */
package replacement.tickets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import replacement.StubServers;

public final class TicketPortal implements HttpHandler {

    static final String HOST = "http://handyticket.transit-network.example";
    static final int ERROR_AUTH = 999;
    static final int ERROR_UNPAID = 402;
    static final int ERROR_REQUEST = 900;
    static final String[] QUESTIONS = { "Name des ersten Haustiers", "Geburtsort der Mutter" };

    static final class Account {
        String msisdn;
        String uid;
        String pinMd5;
        String question = "";
        String answer = "";
    }

    static final class Order {
        String ticketId;
        Account account;
        int kind;
        int area;
        int[] travellers = new int[Tariff.USERS.length];
        int cents;
        Long validFrom;
        long paidAt;
        boolean paid;
        boolean confirmed;
        boolean cancelled;
    }

    /** A process that is refused: its code and text go into the error answer. */
    static final class Refused extends Exception {
        final int code;

        Refused(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private static final Map<String, Account> ACCOUNTS = new LinkedHashMap<String, Account>();
    private static final List<Order> ORDERS = new ArrayList<Order>();

    /**
     * A test's own call: pays every open (refused as unpaid) order of the account with this MSISDN;
     * their tickets are handed out by the next ticket store sync. Returns how many were paid.
     */
    public static synchronized int setPaid(String msisdn) {
        int count = 0;
        for (Order o : ORDERS) {
            if (!o.paid && o.account.msisdn.equals(normalize(msisdn))) {
                o.paid = true;
                o.paidAt = System.currentTimeMillis();
                count++;
            }
        }
        return count;
    }

    /** Registers an account with this MSISDN and PIN, as the registration page does. */
    public static synchronized boolean register(String msisdn, String pin) {
        String key = normalize(msisdn);
        if (key.length() < 6 || pin == null || pin.length() < 4 || ACCOUNTS.containsKey(key)) {
            return false;
        }
        Account a = new Account();
        a.msisdn = key;
        a.uid = "U" + key;
        a.pinMd5 = md5(pin);
        ACCOUNTS.put(key, a);
        return true;
    }

    /** Digits only, with the German country code in front: "0170 1234567" gives "491701234567". */
    static String normalize(String msisdn) {
        String d = msisdn == null ? "" : msisdn.replaceAll("[^0-9]", "");
        if (d.startsWith("00")) {
            return d.substring(2);
        }
        return d.startsWith("0") ? "49" + d.substring(1) : d;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+0000'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String el(String name, Object text) {
        return "<" + name + ">" + esc(String.valueOf(text)) + "</" + name + ">";
    }

    static String text(Element parent, String name) {
        NodeList l = parent == null ? null : parent.getElementsByTagName(name);
        return l == null || l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }

    static Element child(Element parent, String name) {
        NodeList l = parent == null ? null : parent.getElementsByTagName(name);
        return l == null || l.getLength() == 0 ? null : (Element) l.item(0);
    }

    static Element parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = StubServers.readBody(exchange);
        if (path.endsWith("/registrieren") || path.endsWith("/pin-vergessen") || path.endsWith("/agb.html")) {
            StubServers.send(exchange, 200, "text/html", page(path, new String(body, StandardCharsets.ISO_8859_1)), "UTF-8");
            return;
        }
        String encoding = "UTF-8";
        String answer;
        try {
            String s = new String(body, StandardCharsets.ISO_8859_1);
            Element request = parse(Base64.getMimeDecoder().decode(s.substring(s.lastIndexOf('#') + 1).trim()));
            if (request.getAttribute("responseEncoding").length() > 0) {
                encoding = request.getAttribute("responseEncoding");
            }
            StringBuilder processes = new StringBuilder();
            NodeList list = request.getElementsByTagName("process");
            try {
                for (int i = 0; i < list.getLength(); i++) {
                    Element p = (Element) list.item(i);
                    processes.append("<process id=\"").append(esc(p.getAttribute("id"))).append("\">")
                            .append(process(p.getAttribute("act"), p)).append("</process>");
                }
                answer = "<mserviceResponse><processes>" + processes + "</processes></mserviceResponse>";
            } catch (Refused r) {
                answer = "<mserviceResponse error=\"" + r.code + "\">" + el("error", r.getMessage()) + "</mserviceResponse>";
            }
        } catch (Exception e) {
            answer = "<mserviceResponse error=\"" + ERROR_REQUEST + "\">" + el("error", "Fehler 900: Anfrage nicht lesbar") + "</mserviceResponse>";
        }
        StubServers.send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>" + answer, encoding);
    }

    private static synchronized String process(String act, Element p) throws Refused {
        Element ident = child(p, "ident");
        String alias = text(ident, "alias");
        Element scodeEl = child(ident, "scode");
        String scode = scodeEl == null ? "" : scodeEl.getTextContent().trim();
        boolean withPin = scodeEl != null && "2".equals(scodeEl.getAttribute("type"));
        Element data = child(p, "data");
        if (act.equals("generic.ListOrganisationProzess")) {
            String search = text(data, "search");
            if (search != null && !Tariff.NAME.toLowerCase(Locale.GERMANY).contains(search.toLowerCase(Locale.GERMANY))) {
                return "<listOrganisation></listOrganisation>";
            }
            return "<listOrganisation><organisation id=\"" + Tariff.KVP + "\" name=\"" + Tariff.NAME
                    + "\" urlregister=\"" + HOST + "/registrieren\" listsToShowIn=\"\"/></listOrganisation>";
        } else if (act.equals("generic.DownloadProzess")) {
            return download(data);
        } else if (act.equals("generic.TarifVersionProzess")) {
            Element v = child(data, "getVersion");
            if (v == null || !String.valueOf(Tariff.KVP).equals(v.getAttribute("kvpId"))) {
                return "<tarifVersionResponse/>";
            }
            return "<tarifVersionResponse kvp=\"" + Tariff.KVP + "\" version=\"" + Tariff.VERSION + "\" autocomplete=\"500\"/>";
        } else if (act.equals("generic.PreisAuskunftProzess")) {
            Order o = selection(data);
            long from = o.validFrom != null ? o.validFrom : System.currentTimeMillis();
            return "<preisAuskunftProzessResponse>" + el("preis", Tariff.euro(o.cents)) + el("waehrung", Tariff.CURRENCY)
                    + el("vfdtext", iso(from)) + "<berechtigungen>" + el("berechtigung", describe(o)) + "</berechtigungen>"
                    + el("tarifinfo", validity(o)) + "</preisAuskunftProzessResponse>";
        } else if (act.equals("generic.PreisstufenAuskunftProzess")) {
            return priceLevels(data);
        } else if (act.equals("generic.AuskunftProzess") || act.equals("ext.AuskunftsAnfrageProzess")) {
            return information(act, data);
        } else if (act.equals("generic.FreischaltenProzess")) {
            Account a = signedIn(alias, scode, withPin);
            return "<nutzerFreischalten>" + el("freischaltCode", a.uid) + el("cryptoKey", md5(a.uid + a.pinMd5))
                    + el("orgId", Tariff.KVP) + el("agbs", 1) + "</nutzerFreischalten>";
        } else if (act.equals("web.RegisterProzess")) {
            return registration(data);
        } else if (act.equals("web.RetrieveNewPinProzess")) {
            Account a = ACCOUNTS.get(normalize(text(data, "mob")));
            String question = text(data, "question");
            if (a == null || question == null || !question.equals("BF_" + a.question)
                    || !a.answer.equalsIgnoreCase(String.valueOf(text(data, "answer")))) {
                return "<retrievePinProzessResponse>1</retrievePinProzessResponse>";
            }
            // The new PIN goes out by SMS, which here nobody receives.
            a.pinMd5 = md5(String.valueOf(1000 + (int) (Math.random() * 9000)));
            return "<retrievePinProzessResponse>0</retrievePinProzessResponse>";
        } else if (act.equals("generic.ChangePinProzess")) {
            Account a = signedIn(alias, scode, withPin);
            String pin = text(data, "changePin");
            if (pin == null || pin.length() != 32) {
                throw new Refused(ERROR_REQUEST, "Fehler 900: neue PIN fehlt");
            }
            a.pinMd5 = pin;
            return "<changePinResponse>0</changePinResponse>";
        } else if (act.equals("generic.GetKontostandProzess")) {
            Account a = signedIn(alias, scode, withPin);
            int billed = 0;
            for (Order o : ORDERS) {
                if (o.account == a && o.paid && !o.cancelled) {
                    billed += o.cents;
                }
            }
            return el("getKontostandProzessResponse", Tariff.euro(billed) + " " + Tariff.CURRENCY);
        } else if (act.equals("generic.SyncTicketStoreProzess")) {
            return sync(known(alias));
        } else if (act.equals("generic.TicketBestaetigungProzess")) {
            Account a = known(alias);
            String ids = "#" + String.valueOf(text(data, "confirmTicket")) + "#";
            for (Order o : ORDERS) {
                if (o.account == a && o.paid && ids.contains("#" + o.ticketId + "#")) {
                    o.confirmed = true;
                }
            }
            return "";
        } else if (act.equals("generic.TicketErwerbsProzess")) {
            Account a = signedIn(alias, scode, withPin);
            Order o = selection(data);
            o.account = a;
            o.ticketId = String.format("T%06d", ORDERS.size() + 1);
            ORDERS.add(o);
            throw new Refused(ERROR_UNPAID, "Zahlung nicht erfolgt: " + Tariff.euro(o.cents) + " " + Tariff.CURRENCY
                    + " für " + describe(o) + " sind nicht bezahlt (Auftrag " + o.ticketId + ")");
        } else if (act.equals("generic.DirektPaymentProcess")) {
            throw new Refused(ERROR_UNPAID, "Zahlung nicht erfolgt");
        } else if (act.equals("web.ManageTicketsProzess")) {
            Account a = known(alias);
            if (scode.length() > 0 && !scode.equals(a.pinMd5) && !md5(scode).equals(a.pinMd5)) {
                throw new Refused(ERROR_AUTH, "Anmeldung fehlgeschlagen: PIN falsch");
            }
            String id = text(data, "ticket");
            for (Order o : ORDERS) {
                if (o.account == a && o.paid && !o.cancelled && o.ticketId.equals(id)) {
                    if (System.currentTimeMillis() > start(o) + 15 * 60000L) {
                        throw new Refused(ERROR_REQUEST, "Fehler 900: Stornierung nicht mehr möglich");
                    }
                    o.cancelled = true;
                    return el("stornoBestaetigung", o.ticketId);
                }
            }
            throw new Refused(ERROR_REQUEST, "Fehler 900: Ticket " + id + " unbekannt");
        } else if (act.equals("web.ManageNewsProcess")) {
            return "<manageNewsProzessResponse></manageNewsProzessResponse>";
        } else if (act.equals("generic.GisServiceProcess")) {
            StringBuilder sb = new StringBuilder("<gis>");
            for (int i = 1; i <= Tariff.AREAS.length; i++) {
                sb.append("<amount area=\"").append(i).append("\" qual=\"1\"/>");
            }
            return sb.append("</gis>").toString();
        }
        throw new Refused(ERROR_REQUEST, "Fehler 900: Funktion " + act + " wird nicht angeboten");
    }

    private static Account known(String alias) throws Refused {
        for (Account a : ACCOUNTS.values()) {
            if (a.uid.equals(alias) || a.msisdn.equals(normalize(alias))) {
                return a;
            }
        }
        throw new Refused(ERROR_AUTH, "Nutzer unbekannt");
    }

    /** The account of the alias (MSISDN or user id) whose PIN the request gives as its MD5 sum. */
    private static Account signedIn(String alias, String scode, boolean withPin) throws Refused {
        Account a = known(alias);
        if (!withPin || !scode.equalsIgnoreCase(a.pinMd5)) {
            throw new Refused(ERROR_AUTH, "Anmeldung fehlgeschlagen: Rufnummer oder PIN falsch");
        }
        return a;
    }

    /**
     * The ticket a price inquiry or purchase names: time (ticket kind), area (price level) and
     * users/u t="traveller kind" with the number of travellers, all 1-based; vfd is the first day.
     */
    private static Order selection(Element data) throws Refused {
        Order o = new Order();
        try {
            o.kind = Integer.parseInt(text(data, "time")) - 1;
            o.area = Integer.parseInt(text(data, "area")) - 1;
            NodeList users = data.getElementsByTagName("u");
            for (int i = 0; i < users.getLength(); i++) {
                Element u = (Element) users.item(i);
                int t = Integer.parseInt(u.getAttribute("t")) - 1;
                int n = Integer.parseInt(u.getTextContent().trim());
                o.travellers[t] += n;
                o.cents += n * Tariff.price(o.kind, o.area, t);
            }
            String vfd = text(data, "vfd");
            if (vfd != null && vfd.length() >= 10) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                o.validFrom = f.parse(vfd.substring(0, 10)).getTime();
            }
        } catch (Exception e) {
            throw new Refused(ERROR_REQUEST, "Fehler 900: Fahrkarte unvollständig");
        }
        if (o.cents == 0) {
            throw new Refused(ERROR_REQUEST, "Fehler 900: keine Fahrgäste gewählt");
        }
        return o;
    }

    static String describe(Order o) {
        StringBuilder sb = new StringBuilder(Tariff.KINDS[o.kind]).append(", ").append(Tariff.AREAS[o.area]);
        for (int t = 0; t < o.travellers.length; t++) {
            if (o.travellers[t] > 0) {
                sb.append(", ").append(o.travellers[t]).append(' ').append(Tariff.USERS[t]);
            }
        }
        return sb.toString();
    }

    static String validity(Order o) {
        int minutes = Tariff.VALID_MINUTES[o.kind];
        return minutes < 120 ? "Gültig " + minutes + " Minuten ab Gültigkeitsbeginn" : "Gültig " + minutes / 60 + " Stunden ab Gültigkeitsbeginn";
    }

    static long start(Order o) {
        return o.validFrom != null ? Math.max(o.validFrom, o.paidAt) : o.paidAt;
    }

    /** The paid, unconfirmed tickets of the account, and its cancelled ones as invalid. */
    private static String sync(Account a) {
        StringBuilder ok = new StringBuilder();
        StringBuilder invalid = new StringBuilder();
        for (Order o : ORDERS) {
            if (o.account != a || !o.paid) {
                continue;
            }
            if (o.cancelled) {
                invalid.append(el("ticketID", o.ticketId));
            } else if (!o.confirmed) {
                ok.append(ticket(o));
            }
        }
        return "<syncTicketResponse>" + el("systemDate", iso(System.currentTimeMillis())) + "<berechtigungen>" + ok
                + "</berechtigungen><ungueltig>" + invalid + "</ungueltig></syncTicketResponse>";
    }

    /** One ticket (berechtigung) with its validity, control data and barcode. */
    static String ticket(Order o) {
        long from = start(o);
        long to = from + Tariff.VALID_MINUTES[o.kind] * 60000L;
        String signature = md5(o.ticketId + o.account.uid + o.cents + from).substring(0, 16).toUpperCase(Locale.ROOT);
        String control = String.valueOf(1000 + Math.abs(o.ticketId.hashCode()) % 9000);
        String security = control + "\nH" + o.account.msisdn.substring(o.account.msisdn.length() - 6) + "A\n"
                + Tariff.NAME.toUpperCase(Locale.ROOT) + " " + o.ticketId + "\n" + signature;
        int user = 0;
        for (int t = 0; t < o.travellers.length; t++) {
            if (o.travellers[t] > 0) {
                user = t;
            }
        }
        return "<berechtigung>" + el("ticketID", o.ticketId) + el("pv", Tariff.PV) + el("primaerKvp", Tariff.KVP)
                + el("sekundaerKvp", Tariff.KVP) + el("gebietsGueltigkeit", o.area + 1) + el("zeitGueltigkeit", o.kind + 1)
                + el("nutzerTyp", user + 1) + el("preis", Tariff.euro(o.cents)) + el("waehrung", Tariff.CURRENCY)
                + el("formattedPreis", Tariff.euro(o.cents) + " " + Tariff.CURRENCY) + el("berechtigungsDate", iso(o.paidAt))
                + el("gueltigkeitsBeginn", iso(from)) + el("gueltigkeitsEnde", iso(to)) + el("endeStorno", iso(from + 15 * 60000L))
                + el("beschreibung", describe(o)) + el("tarifInfo", validity(o)) + el("tarifinfo", validity(o))
                + el("sicherheitsMerkmal", security) + el("barcode", barcode(signature)) + el("kontrolleursCode", control)
                + el("kontrollmedium", "Handy") + el("tagesCode", iso(from).substring(8, 10) + control.substring(0, 2))
                + el("signature", signature) + "</berechtigung>";
    }

    /** A square code of 16 x 16 cells, one bit of the signature's hash per cell, as a Base64 PNG. */
    static String barcode(String signature) {
        byte[] bits = md5(signature).concat(md5(signature + "#")).getBytes(StandardCharsets.US_ASCII);
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                int cell = (y / 4) * 16 + x / 4;
                boolean dark = ((bits[cell / 4] >> (cell % 4)) & 1) == 1;
                img.setRGB(x, y, dark ? 0x000000 : 0xFFFFFF);
            }
        }
        return png(img);
    }

    static String png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String download(Element data) throws Refused {
        Element what = data == null ? null : firstElement(data);
        String kvp = what == null ? "" : what.getAttribute("kvpId");
        if (what == null || !String.valueOf(Tariff.KVP).equals(kvp)) {
            throw new Refused(ERROR_REQUEST, "Fehler 900: Region " + kvp + " unbekannt");
        }
        String name = what.getTagName();
        if (name.equals("downloadTarife")) {
            return "<download>" + el("blob", Tariff.fareConfigJson(HOST + "/agb.html")) + "</download>";
        } else if (name.equals("downloadLogo")) {
            int w = Math.max(1, Math.min(480, intAttr(what, "width", 120)));
            int h = Math.max(1, Math.min(128, intAttr(what, "height", 32)));
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    img.setRGB(x, y, x < w / 3 ? 0x0060A0 : 0xFFFFFF);
                }
            }
            return "<download>" + el("blob", png(img)) + "</download>";
        } else if (name.equals("downloadTemplate")) {
            String html = "<html><body><h2>" + Tariff.NAME + "</h2><p>##CODEWORT## ##TICKET_ID##</p>"
                    + "<p>##GUELTIG_AB## - ##GUELTIG_BIS##</p><p>##PREIS##</p><img src=\"##BARCODE##\"/>"
                    + "<p>##KONTROLL_CODE## ##SIGNATUR##</p><p>##TARIF_HINWEIS##</p></body></html>";
            return "<download><template pv=\"" + Tariff.PV + "\" kvp=\"" + Tariff.KVP + "\">"
                    + Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)) + "</template></download>";
        } else if (name.equals("downloadStyleInfo")) {
            return "<stylingInfo><style name=\"bgColor\" value=\"#FFFFFF\"/><style name=\"titleTextColor\" value=\"#FFFFFF\"/>"
                    + "<style name=\"titleBgColor\" value=\"#0060A0\"/><style name=\"buttonColor\" value=\"#0060A0\"/>"
                    + "<style name=\"textColor\" value=\"#000000\"/></stylingInfo>";
        } else if (name.equals("downloadFileList") || name.equals("downloadStoerungsmeldung")) {
            return "<download></download>";
        }
        throw new Refused(ERROR_REQUEST, "Fehler 900: " + name + " wird nicht angeboten");
    }

    private static int intAttr(Element e, String name, int dflt) {
        try {
            return Integer.parseInt(e.getAttribute(name));
        } catch (NumberFormatException ex) {
            return dflt;
        }
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Price level and routes between two stops (hstVon/hstNach, else ortVon/ortNach); without
     * stops, the routes of the price level asked for (preisstufe, 1-based).
     */
    private static String priceLevels(Element data) throws Refused {
        String[] from = Tariff.stop(or(text(data, "hstVon"), text(data, "ortVon")));
        String[] to = Tariff.stop(or(text(data, "hstNach"), text(data, "ortNach")));
        List<String[]> routes = new ArrayList<String[]>();
        int area;
        if (from != null && to != null) {
            area = Tariff.area(from, to);
            routes.add(new String[] { from[1] + " - " + to[1], Tariff.zones(from, to) });
        } else {
            try {
                area = Integer.parseInt(text(data, "preisstufe")) - 1;
            } catch (RuntimeException e) {
                throw new Refused(ERROR_REQUEST, "Fehler 900: Start und Ziel fehlen");
            }
            if (area == 0) {
                routes.add(new String[] { "Zone A", "Zone A" });
                routes.add(new String[] { "Zone B", "Zone B" });
            } else if (area == 1) {
                routes.add(new String[] { "Zone A - Zone B", "Zone A - Zone B" });
            } else {
                throw new Refused(ERROR_REQUEST, "Fehler 900: Preisstufe unbekannt");
            }
        }
        StringBuilder sb = new StringBuilder("<psaProzessResponse>").append(el("preisstufe", Tariff.AREAS[area])).append("<routen>");
        for (String[] r : routes) {
            sb.append("<route>").append(el("title", r[0])).append(el("detail", Tariff.AREAS[area] + ": " + r[1]))
                    .append(el("vias", r[1])).append(el("pv", Tariff.PV)).append("</route>");
        }
        return sb.append("</routen></psaProzessResponse>").toString();
    }

    private static String or(String a, String b) {
        return a != null && a.length() > 0 ? a : b;
    }

    /**
     * Stop search (rqp "vba": the stops matching hstVon, else ortVon, as the start list), the
     * journey request that the request-id server stored (rqp "ext", ref), and a journey request
     * handed in whole (ext.AuskunftsAnfrageProzess), which gets a request id.
     */
    private static String information(String act, Element data) throws Refused {
        if (act.equals("ext.AuskunftsAnfrageProzess")) {
            Element request = child(data, "getVBAuskunftIDRequest");
            return "<getVBAuskunftIDResponse>" + el("requestID", TicketService.store(request)) + "</getVBAuskunftIDResponse>";
        }
        String rqp = text(data, "rqp");
        if ("ext".equals(rqp)) {
            Map<String, String> request = TicketService.request(text(data, "ref"));
            if (request == null) {
                throw new Refused(ERROR_REQUEST, "Fehler 900: Anfrage unbekannt");
            }
            return "<auskunftProzessResponse>" + el("kvpid", or(request.get("kvp"), String.valueOf(Tariff.KVP)))
                    + stopList(Tariff.stopsMatching(request.get("start.pointText"))) + connections(request) + "</auskunftProzessResponse>";
        } else if ("vba".equals(rqp)) {
            String name = or(text(data, "hstVon"), text(data, "ortVon"));
            List<String[]> stops = Tariff.NAME.equalsIgnoreCase(name) ? Tariff.stopsMatching("") : Tariff.stopsMatching(name);
            return "<auskunftProzessResponse>" + el("kvpid", Tariff.KVP) + stopList(stops) + "</auskunftProzessResponse>";
        }
        throw new Refused(ERROR_REQUEST, "Fehler 900: Auskunft " + rqp + " wird nicht angeboten");
    }

    /**
     * The journey of a stored request as one connection whose product parameters name the price
     * level (gebiet, 1-based) between its start and destination stops; no connection for stops
     * outside the tariff.
     */
    private static String connections(Map<String, String> request) {
        String[] from = Tariff.stop(or(request.get("start.pointId"), request.get("start.pointText")));
        String[] to = Tariff.stop(or(request.get("ziel.pointId"), request.get("ziel.pointText")));
        if (from == null || to == null) {
            return "<verbindungen></verbindungen>";
        }
        int area = Tariff.area(from, to);
        return "<verbindungen><verbindung>" + el("titel", from[1] + " - " + to[1]) + "<produktParameter><gebiet>"
                + el("parameterNr", area + 1) + el("parameterText", Tariff.AREAS[area]) + "</gebiet>"
                + "<start>" + el("ortText", Tariff.NAME) + el("haltestelleText", from[1]) + "</start>"
                + "<ziel>" + el("ortText", Tariff.NAME) + el("haltestelleText", to[1]) + "</ziel>"
                + "</produktParameter></verbindung></verbindungen>";
    }

    private static String stopList(List<String[]> stops) {
        StringBuilder sb = new StringBuilder("<start><ort>").append(el("ortText", Tariff.NAME));
        for (String[] s : stops) {
            sb.append("<item>").append(el("pointText", s[1])).append(el("pointId", s[0]))
                    .append("<nr>").append(el("universalTyp", s[2].equals("A") ? 1 : 2)).append("</nr></item>");
        }
        return sb.append("</ort></start>").toString();
    }

    /**
     * Mode 0 asks for the choices of the form; any other mode registers the MSISDN (mob) given.
     * The PIN of an account registered this way goes out by SMS, which here nobody receives.
     */
    private static String registration(Element data) throws Refused {
        String mode = or(text(data, "mode"), "0");
        if (mode.equals("0")) {
            // the payment types the registration and data page offers
            StringBuilder sb = new StringBuilder("<registerProzessResponse><mode>0</mode><bezTyp>BEZ_LEV</bezTyp>")
                    .append("<bezTyp>BEZ_CREDITCARD</bezTyp><bezTyp>BEZ_PREPAID</bezTyp>")
                    .append("<kmTyp key=\"H\">Handy</kmTyp><land key=\"DE\">Deutschland</land>");
            for (int i = 0; i < QUESTIONS.length; i++) {
                sb.append("<frage key=\"").append(i + 1).append("\">").append(QUESTIONS[i]).append("</frage>");
            }
            return sb.append("</registerProzessResponse>").toString();
        }
        String mob = normalize(text(data, "mob"));
        String pin = String.valueOf(1000 + (int) (Math.random() * 9000));
        if (!ACCOUNTS.containsKey(mob) && !register(mob, pin)) {
            return "<registerProzessResponse>" + el("mode", mode) + el("err", "Rufnummer ungültig") + "</registerProzessResponse>";
        }
        Account a = ACCOUNTS.get(mob);
        if (text(data, "frage") != null) {
            a.question = text(data, "frage");
            a.answer = String.valueOf(text(data, "antwort"));
        }
        return "<registerProzessResponse>" + el("mode", mode) + el("procref", "R" + a.uid) + el("bezTyp", "BEZ_MNO_BILLING")
                + "</registerProzessResponse>";
    }

    /** The registration and lost-PIN pages (a form, and its POST) and the conditions page. */
    private static String page(String path, String form) {
        Map<String, String> f = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    f.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    // an unreadable field counts as missing
                }
            }
        }
        String title;
        String text;
        if (path.endsWith("/agb.html")) {
            title = "Beförderungsbedingungen " + Tariff.NAME;
            StringBuilder sb = new StringBuilder("<table>");
            for (int k = 0; k < Tariff.KINDS.length; k++) {
                for (int a = 0; a < Tariff.AREAS.length; a++) {
                    sb.append("<tr><td>").append(Tariff.KINDS[k]).append(", ").append(Tariff.AREAS[a]).append("</td>");
                    for (int u = 0; u < Tariff.USERS.length; u++) {
                        sb.append("<td>").append(Tariff.USERS[u]).append(' ').append(Tariff.euro(Tariff.price(k, a, u))).append(" EUR</td>");
                    }
                    sb.append("</tr>");
                }
            }
            return "<html><body><h1>" + title + "</h1>" + sb + "</table></body></html>";
        } else if (path.endsWith("/registrieren")) {
            title = "Registrieren";
            if (f.containsKey("msisdn")) {
                text = register(f.get("msisdn"), f.get("pin")) ? "Sie sind registriert." : "Registrierung nicht möglich.";
            } else {
                text = "<form method=\"post\">Rufnummer <input name=\"msisdn\"/> PIN <input name=\"pin\" type=\"password\"/>"
                        + "<input type=\"submit\"/></form>";
            }
        } else {
            title = "PIN vergessen";
            if (f.containsKey("msisdn")) {
                synchronized (TicketPortal.class) {
                    Account a = ACCOUNTS.get(normalize(f.get("msisdn")));
                    if (a != null) {
                        a.pinMd5 = md5(String.valueOf(1000 + (int) (Math.random() * 9000)));
                    }
                }
                text = "Wenn die Rufnummer registriert ist, erhalten Sie eine neue PIN per SMS.";
            } else {
                text = "<form method=\"post\">Rufnummer <input name=\"msisdn\"/><input type=\"submit\"/></form>";
            }
        }
        return "<html><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
    }
}
