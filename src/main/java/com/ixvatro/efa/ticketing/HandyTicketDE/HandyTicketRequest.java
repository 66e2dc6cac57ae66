/*
 * Base for HTTP POST requests to the HandyTicket service. start() calls generateRequest to build
 * the XML envelope, serializes it in ISO-8859-2, Base64-encodes it and posts it with itself as the
 * listener. Subclasses override generateRequest: they call super first, then setAuthentication,
 * then append their children to getData(). The reply reaches onResponseReceived, is parsed with
 * the subclass's handler, and is passed on to the outer listener as either success or an abort
 * with an error text and return code. Each generateRequest call rebuilds root, process, ident,
 * alias, scode and data, so setAuthentication and getData only act on the tree from the latest
 * call.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Xml;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.HandyTicketDEDefaultHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class HandyTicketRequest extends HttpPostRequest implements IHttpListener {
    public static final int ERROR_AUTHENTIFICATION_FAILED = 999;
    public static final int AUTHENTIFICATION_TYPE_NONE = 0;
    public static final int AUTHENTIFICATION_TYPE_PLAIN = 1;
    public static final int AUTHENTIFICATION_TYPE_MD5 = 2;

    /**
     * Static, so one value is shared by every request; it is written into the lang attribute of
     * each process built after it changes.
     */
    public static String currentLanguage = "en";

    private XmlElement scode;
    private XmlElement alias;
    private XmlElement ident;
    private XmlElement data = null;
    private XmlElement root = null;
    private XmlElement process = null;

    /**
     * Used for every element created here, for the responseEncoding attribute and for the byte
     * conversion in start().
     */
    private String encoding = "ISO-8859-2";

    /**
     * Filled on the abort paths and read through getError(); it keeps its last value until another
     * failure overwrites it.
     */
    String error = null;

    protected HandyTicketDESettings settings;

    public HandyTicketRequest(HandyTicketDESettings settings) {
        this.settings = settings;
    }

    public HandyTicketRequest(HandyTicketDESettings settings, IHttpListener listener) {
        this.settings = settings;
        setHttpListener(listener);
    }

    @SuppressLint("SimpleDateFormat")
    public XmlElement generateRequest() {
        root = new XmlElement("mserviceRequest", encoding);
        root.setAttribute("responseEncoding", encoding);

        root.setAttribute("version", settings.getVersion());
        XmlElement portal = new XmlElement("portal", encoding);
        root.addChild(portal);
        portal.setAttribute("version", settings.getPortalVersion());
        portal.setAttribute("name", "handyPortal");

        // SimpleDateFormat with no pattern uses the default pattern of the default locale, so the
        // format of triggerTime varies with the device locale.
        SimpleDateFormat dt = new SimpleDateFormat();
        String time = dt.format(new Date(DateTimeHelper.now()));
        portal.setAttribute("triggerTime", time);

        XmlElement processes = new XmlElement("processes", encoding);
        root.addChild(processes);

        // process, ident, alias, scode and data are kept in fields so that setAuthentication and
        // getData() can fill them after this method returns.
        process = new XmlElement("process", encoding);

        ident = new XmlElement("ident", encoding);

        alias = new XmlElement("alias", encoding);
        ident.addChild(alias);

        scode = new XmlElement("scode", encoding);
        ident.addChild(scode);

        process.addChild(ident);

        data = new XmlElement("data", encoding);
        process.addChild(data);

        processes.addChild(process);
        return root;
    }

    protected XmlElement getData() {
        return data;
    }

    public String getError() {
        return error;
    }

    protected XmlElement getRoot() {
        return root;
    }

    @Override
    public void onAborted(HttpRequest request) {
        // Nothing is recorded when there is no outer listener: the error and return code are
        // copied only when someone will be told.
        if (getHttpListener() != null) {
            // The wrapped request's return code is used to look up its error, and that code is
            // then copied onto this object, because the outer listener receives this wrapper
            // rather than the inner request.
            MDVHttpRequestError e = request.getError(request.getReturnCode());

            if (e != null && e.getDescription() != null) {
                error = e.getDescription();
            }

            this.setReturnCode(request.getReturnCode());
            getHttpListener().onAborted(this);
        }
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
        if (getHttpListener() != null) {
            getHttpListener().onContentUpdate(this);
        }
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        HandyTicketDEDefaultHandler handler = getResponseHandler();

        try {
            // If decoding or parsing throws, the request is reported as aborted with
            // ERROR_PARSING, and the handler's results are not used.
            String response = request.getResponseAsString("ISO-8859-2");
            MDVLogger.d("HandyTicketDE", "Parsing response: " + response);
            Xml.parse(response, handler);
        } catch (Exception e) {
            error = I18n.get("Error_Parsing.Description");
            setReturnCode(ERROR_PARSING);

            if (getHttpListener() != null) {
                getHttpListener().onAborted(this);
            }
            return;
        }

        if (getHttpListener() != null) {
            // An error code of -1 from the handler means no error; any other value becomes this
            // request's return code, and the request goes to onAborted instead of
            // onResponseReceived.
            if (handler.getErrorCode() != -1) {
                this.setReturnCode(handler.getErrorCode());
                error = handler.getError();
                getHttpListener().onAborted(this);
            } else {
                getHttpListener().onResponseReceived(this);
            }
        }
    }

    protected void setAuthentication(String user, int scodeType, String scodeValue, String action) {
        // Does nothing if generateRequest has not run yet, because process is still null.
        if (process != null) {
            alias.setContent(user);
            // The type goes out as a decimal string, so AUTHENTIFICATION_TYPE_MD5 becomes "2".
            scode.setAttribute("type", "" + scodeType);

            // With type NONE (0) the scode element stays empty; with MD5 and a value of "" the
            // content is set, but it is empty.
            if (scodeType > 0 && scodeValue != null) {
                scode.setContent(scodeValue);
            }

            process.setAttribute("act", action);
            process.setAttribute("id", "proc01");
            process.setAttribute("lang", currentLanguage);
        }
    }

    @Override
    public void start() {
        String payloadString = XmlElement.getXmlString(generateRequest(), "ISO-8859-2");

        if (HandyTicketDE.EXECUTE_REQUESTS_FOR_DEBUGGING_ONLY) {
            // the payload carries the user's credentials, so it is not logged
            MDVLogger.d("HandyTicketDE", "Posting request");
            // The request is posted only when HandyTicketDE.EXECUTE_REQUESTS_FOR_DEBUGGING_ONLY is
            // true; otherwise a log line is the only effect and no listener callback follows.
            // NO_WRAP keeps the Base64 body on a single line.
            request(AppConfig.getInstance().HandyTicketDEBaseURL, Base64.encode(payloadString.getBytes(java.nio.charset.Charset.forName(encoding)), Base64.NO_WRAP), this);
        }
        else {
            MDVLogger.v("HandyTicketDE", "Would fire request");
        }
    }

    /**
     * Must return the handler whose results the subclass's getters read after parsing; errorCode
     * and error are taken from it as well.
     */
    public abstract HandyTicketDEDefaultHandler getResponseHandler();
}
