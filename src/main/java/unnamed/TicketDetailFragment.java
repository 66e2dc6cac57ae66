/*
 * Displays one stored ticket as HTML built from a template file, plus a minutes:seconds counter
 * since purchase when the template asks for one. onCreate takes the ticket id from the arguments.
 * onActivityCreated loads the ticket, decides through checkNetworkTime whether device time is
 * trusted, opens the matching template, strips marker elements through the DOM in removeMarkers,
 * replaces the ##NAME## placeholders with ticket data and passes the result to loadHtml. tick
 * redraws the counter and schedules a CountDownTask, with this fragment as its listener, one
 * second later until the uptime has passed; stopTimer ends that chain, and onPause calls it.
 * onStart and onPause switch the activity header and brightness around the visible period.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TicketDetailFragment extends BaseFragment implements CountDownListener {

    /**
     * Read from the ticketId argument in onCreate; stays 0 when no arguments are given.
     */
    private int ticketId = 0;
    /**
     * True when the stored barcode is non-empty. It decides which markers removeMarkers drops,
     * whether barcode data is filled in, whether the counter may appear and whether onResume
     * reloads.
     */
    private boolean hasBarcode = false;
    private Authorization ticket = null;
    private TextView countDownView = null;
    /**
     * Result of checkNetworkTime; when false, tick only stops the timer and the counter text is
     * drawn red.
     */
    private boolean timeValid;
    /**
     * Timer and task of the next scheduled tick; stopTimer sets both to null.
     */
    private Timer timer = null;
    private CountDownTask timerTask = null;

    /**
     * Set when the filled template contains CTRL_UPTIME_SHOW; while it is false, tick draws
     * nothing and only stops the timer.
     */
    private boolean uptimeVisible = false;
    /**
     * Minutes after which the counter stops; it is 2 unless parseUptime reads another value.
     */
    private int uptimeMinutes = 2;
    /**
     * After the threshold, mode 1 keeps showing the final value, mode 2 only stops the timer, and
     * mode 3 also plays in_animation on the counter.
     */
    private int uptimeMode = 1;

    /**
     * Concatenates chunks of up to 256 bytes, each decoded with the platform default charset,
     * until read reports the end of the stream; the stream is not closed here.
     */
    private String readStream(InputStream inputStream) throws IOException {
        String str = "";
        byte[] buffer = new byte[256];
        int read;
        while ((read = inputStream.read(buffer)) > 0) {
            str = str.concat(new String(buffer, 0, read));
            buffer = new byte[256];
        }
        return str;
    }

    /**
     * Deletes marker elements from the template DOM in place and returns the same root;
     * onActivityCreated passes whether the ticket has a barcode as isInvalid.
     */
    private Element removeMarkers(Element root, HashMap<String, String> fields, boolean isInvalid) {
        // For each i from 0 to 99, the span whose id is FELD_TICKET_ plus i padded by padNumber to
        // width 2 is removed when fields has no value for that key or its value is empty.
        for (int i = 0; i < 100; ++i) {
            String fieldKey = GlobalUtils.padNumber(i, 2);
            String name = "FELD_TICKET_" + fieldKey;

            NodeList spans = root.getElementsByTagName("span");
            for (int j = 0; j < spans.getLength(); ++j) {
                Node node = spans.item(j);

                try {
                    // Elements without an id attribute make getNamedItem return null; the
                    // resulting NullPointerException is caught, so those elements are skipped.
                    String value = node.getAttributes().getNamedItem("id").getNodeValue();
                    if (value.compareTo(name) == 0 && (!fields.containsKey(fieldKey) || fields.get(fieldKey) == "")) {
                        node.getParentNode().removeChild(node);
                        // Only the first match for each id is removed, and breaking at once also
                        // stops the walk through the live NodeList after it has shrunk.
                        break;
                    }
                } catch (NullPointerException e) {
                }
            }
        }

        // With a barcode, only the FELD_UNGUELTIG span is removed; without one, the DIV_KONTROLLE
        // div and the IMG_BARCODE image are removed instead.
        if (!isInvalid) {
            NodeList divs = root.getElementsByTagName("div");
            for (int i = 0; i < divs.getLength(); ++i) {
                Node node = divs.item(i);
                try {
                    String value = node.getAttributes().getNamedItem("id").getNodeValue();
                    if (value.compareTo("DIV_KONTROLLE") == 0) {
                        node.getParentNode().removeChild(node);
                        break;
                    }
                } catch (NullPointerException e) {
                }
            }

            NodeList imgs = root.getElementsByTagName("img");
            for (int i = 0; i < imgs.getLength(); ++i) {
                Node node = imgs.item(i);
                try {
                    String value = node.getAttributes().getNamedItem("id").getNodeValue();
                    if (value.compareTo("IMG_BARCODE") == 0) {
                        node.getParentNode().removeChild(node);
                        break;
                    }
                } catch (NullPointerException e) {
                }
            }
        } else {
            NodeList spans = root.getElementsByTagName("span");
            for (int j = 0; j < spans.getLength(); ++j) {
                Node node = spans.item(j);

                try {
                    String value = node.getAttributes().getNamedItem("id").getNodeValue();
                    if (value.compareTo("FELD_UNGUELTIG") == 0) {
                        node.getParentNode().removeChild(node);
                        break;
                    }
                } catch (NullPointerException e) {
                }
            }
        }

        return root;
    }

    /**
     * Loads the finished HTML into webView1 with no base URL, turns off padding, long clicks and
     * zoom controls, keeps the scrollbars from fading and enables JavaScript.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadHtml(String html) {
        WebView webView = (WebView) findView(R.id.webView1);
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        webView.setPadding(0, 0, 0, 0);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setLongClickable(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
    }

    /**
     * Reads the counter settings from markers in the filled template. The minutes are the
     * characters between CTRL_UPTIME_MINUTES_ and the next double quote, so a template containing
     * CTRL_UPTIME_MINUTES_5" gives 5. A missing marker, a missing quote or a non-number falls back
     * to 2.
     */
    private void parseUptime(String html) {
        int idx = html.indexOf("CTRL_UPTIME_MINUTES_");
        if (idx == -1) {
            uptimeMinutes = 2;
        } else {
            try {
                int startIdx = idx + "CTRL_UPTIME_MINUTES_".length();
                String min = html.substring(startIdx, html.indexOf("\"", startIdx));
                uptimeMinutes = Integer.parseInt(min);
            } catch (Exception e) {
                uptimeMinutes = 2;
            }
        }

        // ANIMATE is tested first, so it wins when both mode markers are present; with neither
        // marker the mode is 1.
        if (html.contains("CTRL_UPTIME_AFTER_ANIMATE")) {
            uptimeMode = 3;
        } else if (html.contains("CTRL_UPTIME_AFTER_HIDE")) {
            uptimeMode = 2;
        } else {
            uptimeMode = 1;
        }
    }

    /**
     * Opens a template from the app's private files: first the one named after both the KvpId and
     * the PvId, then the one with 00000 in place of the PvId. Returns null when neither exists,
     * and onActivityCreated reports that as err_no_template.
     */
    private InputStream openTemplate() {
        InputStream in = null;

        try {
            in = getActivity().openFileInput("template_"
                    + GlobalUtils.padNumber(ticket.getKvpId(), 5) + "_"
                    + GlobalUtils.padNumber(ticket.getPvId(), 5)
                    + ".html");
        } catch (FileNotFoundException e1) {
            // fall back to the template without a specific product
            try {
                in = getActivity().openFileInput("template_"
                        + GlobalUtils.padNumber(ticket.getKvpId(), 5) + "_00000"
                        + ".html");
            } catch (FileNotFoundException e2) {
            }
        }

        return in;
    }

    /**
     * Cancels any pending tick and clears both references; when nothing is scheduled, a call only
     * logs.
     */
    private void stopTimer() {
        Log.i(getLogTag(), "stopTimer");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timerTask = null;
    }

    @SuppressWarnings("deprecation")
    private boolean checkNetworkTime() {
        boolean result = false;

        try {
            // Device time is trusted when airplane mode is off and automatic time is on; if either
            // setting cannot be read, the result stays false.
            result = Settings.System.getInt(getActivity()
                .getContentResolver(), Settings.System.AIRPLANE_MODE_ON) != 1 && Settings.System.getInt(getActivity()
                .getContentResolver(), Settings.System.AUTO_TIME) == 1;
        } catch (Settings.SettingNotFoundException e1) {
        }

        // Otherwise SntpCheckTask is asked, and get() waits for its Boolean on the calling thread;
        // any exception, including a null result failing to unbox, leaves the result false.
        if (!result) {
            try {
                result = (Boolean) new SntpCheckTask().execute().get();
                Log.i(getLogTag(), "response: " + result);
            } catch (Exception e) {
                Log.e(getLogTag(), "Unexpected error: ", e);
            }
        }

        return result;
    }

    /**
     * Hashes the device id and the ticket id, joined by a dot, with Md5Hasher and multiplies the
     * first seven digest bytes, each a signed value from -128 to 127. The product's magnitude is
     * at most 2^49, so it fits in a long with at most 15 digits. Its absolute value is left-padded
     * with zeros to 16 characters, so a product of -1234 gives 0000000000001234.
     * TicketTouchListener shows the result in the control hint dialog.
     */
    final String computeBillingKey() {
        String deviceId = new DeviceIdentity(getActivity()).getDeviceId();
        byte[] digest = new Md5Hasher(deviceId + "." + ticket.getTicketId()).getDigest();
        long sum = 1;
        for (int i = 0; i < 7; ++i) {
            sum *= digest[i];
        }

        String keyStr = Math.abs(sum) + "";
        while (keyStr.length() < 16) {
            keyStr = "0" + keyStr;
        }

        Log.i(getLogTag(), "MD5 für MNO-Billing: " + keyStr);

        return keyStr;
    }

    @Override
    protected String getLogTag() {
        return "TicketDetail";
    }

    /**
     * countDownView is assigned in onActivityCreated, so this must not run before that method.
     */
    public void setCountDownText(String text) {
        countDownView.setText(text);
    }

    /**
     * Redraws the counter and schedules the next call while the uptime has not passed; when time
     * is untrusted or the counter is off, it only stops the timer.
     */
    @Override
    public void tick() {
        boolean visible = uptimeVisible;
        long elapsedSeconds = 0;
        boolean expired = false;

        if (!timeValid) {
            stopTimer();
        } else {
            Calendar now = Calendar.getInstance();

            if (visible) {
                try {
                    Calendar purchaseTime = DateUtil.parseXmlDate(ticket.getPurchaseTime());
                    // Whole seconds since purchase. If parsing the purchase time throws, the
                    // exception is swallowed, so 0 seconds are shown as not expired and ticking
                    // continues.
                    elapsedSeconds = (now.getTimeInMillis() - purchaseTime.getTimeInMillis()) / 1000;

                    // With uptimeMinutes at 2, 120 seconds still count as running and 121 seconds
                    // are expired.
                    expired = elapsedSeconds > uptimeMinutes * 60;
                    if (expired) {
                        // only the "hide" mode removes the counter after expiry
                        if (uptimeMode != 1 && uptimeMode != 3) {
                            // Clearing visible skips the redraw below, so only stopTimer runs and
                            // the last text stays.
                            visible = false;
                        }
                    }

                } catch (Exception e) {
                }
            }

            if (visible) {
                // The pending tick is cancelled before a new one is scheduled, so ticks do not
                // pile up.
                stopTimer();

                // The cast applies to elapsedSeconds before the division; 95 seconds give minute 1
                // and second 35.
                int elapsedMinutes = (int) elapsedSeconds / 60;
                elapsedSeconds = (int) elapsedSeconds - elapsedMinutes * 60;

                // After expiry the display is pinned to the threshold, for example 2 minutes and 0
                // seconds with the default.
                if (expired) {
                    elapsedMinutes = uptimeMinutes;
                    elapsedSeconds = 0;
                }
                // A purchase time in the future gives negative parts: -90 seconds yield minute -1
                // and second -30, and both are clamped to 0.
                if (elapsedMinutes < 0) {
                    elapsedMinutes = 0;
                }
                if (elapsedSeconds < 0) {
                    elapsedSeconds = 0;
                }

                String text = GlobalUtils.padNumber(elapsedMinutes, 2) + ":" + GlobalUtils.padNumber((int) elapsedSeconds, 2);
                setCountDownText(text);

                // Schedules a fresh Timer for one second from now, with a new CountDownTask that
                // reports back to this fragment.
                if (!expired) {
                    Log.i(getLogTag(), "startTimer");
                    timer = new Timer("TicketCountDown");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(calendar.getTimeInMillis() + 1000);

                    timerTask = new CountDownTask();
                    timerTask.setListener(this);

                    timer.schedule(timerTask, calendar.getTime());
                } else {
                    // Mode 3 plays in_animation on the counter once at expiry, provided the view
                    // and the activity still exist.
                    if (uptimeMode == 3 && countDownView != null && getActivity() != null) {
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.in_animation);
                        countDownView.startAnimation(anim);
                    }
                }
            } else {
                stopTimer();
            }
        }
    }

    /**
     * Builds and loads the ticket page once the views exist; ticketId must already have been set
     * by onCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        WebView webView = (WebView) findView(R.id.webView1);
        webView.setOnTouchListener(new TicketTouchListener(this));

        countDownView = (TextView) findView(R.id.tv_count_down);

        ticket = HandyTicketDatabase.getInstance(getActivity()).getBerechtigung(ticketId);

        hasBarcode = ticket.getBarcode() != null && ticket.getBarcode().length() > 0;
        // checkNetworkTime may wait here for SntpCheckTask before the page is built.
        timeValid = checkNetworkTime();

        HTDActivity activity = (HTDActivity) getActivity();
        activity.hideHeaderBottom();

        InputStream templateIn = openTemplate();

        // Without a template, both the page and the counter are hidden and only the error dialog
        // remains.
        if (templateIn == null) {
            findView(R.id.webView1).setVisibility(View.GONE);
            findView(R.id.tv_count_down).setVisibility(View.GONE);
            showErrorDialog(getString(R.string.err_no_template), "");
        } else {
            try {
                String template = readStream(templateIn);
                HashMap<String, String> fields = new HashMap<String, String>();
                // The description is split on # into key=value parts; these fill the
                // ##TICKET_key## placeholders and decide which FELD_TICKET spans remain.
                String[] description = ticket.getDescription().split("#");

                boolean checkBarcode = hasBarcode;

                // A description without any # is stored whole under key 99, even if it contains =.
                if (description.length == 1) {
                    fields.put("99", description[0]);
                } else {
                    // For #01=Adult#03 the parts are empty, 01=Adult and 03: the empty part is
                    // skipped, 01 maps to Adult and 03 maps to an empty value. Only the text
                    // between the first and second = is kept as the value.
                    for (int i = 0; i < description.length; ++i) {
                        if (description[i].length() == 0) {
                            continue;
                        }

                        String[] separation = description[i].split("=");
                        fields.put(separation[0], separation.length == 1 ? "" : separation[1]);

                        Log.d(getLogTag(), "put key = " + separation[0] + ", value = '" + fields.get(separation[0]) + "'");
                    }
                }

                try {
                    DocumentBuilder builder = XmlParser.newFactory()
                            .newDocumentBuilder();

                    // The template must parse as XML. If parsing fails, the exception is printed
                    // and the unmodified template goes on to the placeholder replacement below.
                    Document doc = builder.parse(new InputSource(new StringReader(template)));
                    Element root = doc.getDocumentElement();
                    root = removeMarkers(root, fields, checkBarcode);

                    template = XmlText.toXmlString(root);
                    // Rewrites each <br></br> pair in the serialized text into a single <br />
                    // tag, so the browser sees one line break.
                    template = template.replaceAll("<br></br>", "<br />");
                    Log.d(getLogTag(), template.indexOf("FELD_TICKET_99") + "");

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                }

                Set<String> keys = fields.keySet();
                Iterator<String> iterator = keys.iterator();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Each field value is HTML-escaped before it replaces ##TICKET_key##; a key
                    // with no placeholder in the template changes nothing.
                    template = template.replace("##TICKET_" + key + "##", StringUtils.escapeHtml(fields.get(key)));
                }

                String[] sf = ticket.getSecurityFeature().split("\n");

                if (sf.length == 4) {
                    String[] s2 = sf[2].split(" ");

                    template = template
                                      .replace("##KM##", sf[1])
                                      .replace("##KM_TYP##", sf[1].substring(0, 1))
                                      .replace("##KM_NR##", sf[1].substring(1, sf[1].length() - 1))
                                      .replace("##KM_AGENTUR##", sf[1].substring(sf[1].length() - 1, sf[1].length()))
                                      .replace("##CODEWORT##", StringUtils.escapeHtml(s2[0]))
                                      .replace("##TICKET_ID##", s2[1]);
                }
                template = checkBarcode
                         ? template.replace("##BARCODE##", "data:image/png;base64," + ticket.getBarcode())
                                     .replace("##SIGNATUR##", sf[3])
                                     .replace("##KONTROLL_CODE##", sf[0])
                         : template.replace("##SIGNATUR##", "")
                                     .replace("##KONTROLL_CODE##", "");

                // ##KAUF_ZEITPUNKT## is blanked here, and ##UNGUELTIG## receives the escaped
                // lbl_TicketUngueltig string.
                template = template.replace("##PREIS##", ticket.getPrice())
                                   .replace("##UNGUELTIG##", StringUtils.escapeHtml(getText(R.string.lbl_TicketUngueltig) + ""))
                                   .replace("##GUELTIG_AB##", ticket.getValidFrom())
                                   .replace("##GUELTIG_BIS##", ticket.getValidUntil())
                                   .replace("##KAUF_ZEITPUNKT##", "");

                // A null tariff info clears ##TARIF_HINWEIS## instead of inserting text.
                if (ticket.getTariffInfo() != null) {
                    template = template.replace("##TARIF_HINWEIS##", StringUtils.escapeHtml(ticket.getTariffInfo()));
                } else {
                    template = template.replace("##TARIF_HINWEIS##", "");
                }

                // The counter appears only when the template contains CTRL_UPTIME_SHOW and the
                // ticket has a barcode. parseUptime runs only in that case; otherwise
                // uptimeMinutes and uptimeMode keep their current values, initially 2 and 1.
                uptimeVisible = template.contains("CTRL_UPTIME_SHOW");
                if (uptimeVisible && hasBarcode) {
                    countDownView.setVisibility(View.VISIBLE);
                    countDownView.setText("00:00");
                    if (!timeValid) {
                        // Red text marks untrusted device time; in that case tick does not advance
                        // the counter.
                        countDownView.setTextColor(Color.RED);
                    }

                    parseUptime(template);
                }

                loadHtml(template);
            } catch (Exception e) {
                // Any other failure while building the page is printed and leaves the WebView
                // without content.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // getInt returns 0 for an absent key, so a missing key and missing arguments both give
            // ticket id 0.
            ticketId = args.getInt("ticketId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.frag_ticket_w_template, container, false);
    }

    /**
     * Restores the header, stops the counter and switches brightness off before the base class
     * pauses.
     */
    @Override
    public void onPause() {
        HTDActivity activity = (HTDActivity) getActivity();
        activity.showHeaderBottom();

        stopTimer();
        activity.applyBrightness(false);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading through TicketTemplateTask happens only for a barcode ticket with trusted
        // time.
        if (hasBarcode && timeValid) {
            loadTicket();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Hides the header and raises brightness while the ticket is visible; onPause reverses
        // both.
        HTDActivity activity = (HTDActivity) getActivity();
        activity.hideHeaderBottom();
        activity.applyBrightness(true);
    }

    public void loadTicket() {
        new TicketTemplateTask(this).execute();
    }

}
