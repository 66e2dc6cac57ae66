/*
 * Connects the ticketing framework to a carrier-billing service over HTTP. Available tickets are
 * copied from the trip through AvailableTicketsLoader. A purchase runs as a chain of asynchronous
 * requests: a prepare request, then the returned redirect, then a capture request that is repeated
 * while the service answers status 154. The properties parsed from the prepare reply, notably
 * TransactionID, are handed to every capture attempt. The outcome reaches the caller only through
 * the MobileTicketingCallback, as ticketPurchased or exceptionThrown.
 */
package com.ixvatro.efa.ticketing.atlas;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AtlasTicketing extends MobileTicketing
{
    /**
     * Does nothing with the storage manager, so no storage is set up for this backend.
     */
    @Override
    public void initStorageBackend(TicketingStorageManager ticketingStorageManager) throws TicketingStorageException
    {

    }

    @Override
    public boolean genericAvailableTicketsPresent()
    {
        return false;
    }

    /**
     * With a non-null trip the loader copies each of the trip's tickets and reports the copies
     * through onTicketsLoaded. With a null trip it falls back to assets, cached preferences and a
     * web request. No traffic network ID is set here, so the asset name is available_tickets.xml
     * and cache keys end in _null.
     */
    @Override
    public void loadAvailableTickets(final Trip trip, final Context context, final TicketingManager.AvailableTicketsSharedResult result)
    {

        AvailableTicketsLoader loader = new AvailableTicketsLoader();
        loader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback()
        {
            @Override
            public void onTicketLoadingStarted()
            {

            }

            // Every copied ticket is tagged with this backend's name and marked purchasable before
            // the list goes to the shared result.
            @Override
            public void onTicketsLoaded(final List<Ticket> tickets, final String trafficNetworkId, final AvailableTicketsLoader loader)
            {
                for (Ticket ticket: tickets) {
                    ticket.setSelectedTicketingBackend(getName());
                    ticket.setPurchasable(true);
                }
                result.addResult(trip, tickets, true);
            }

            // Loader failures are wrapped and reported to the shared result instead of thrown.
            @Override
            public void onTicketsLoadingFailed(final Exception error)
            {
                result.reportError(new AvailableTicketsLoadingException(error));
            }
        });

        loader.loadTickets(context, trip);
    }

    /**
     * Reports an empty list, so no purchased tickets come from this backend.
     */
    @Override
    public void loadPurchasedTickets(TicketingManager.PurchasedTicketsSharedResult result) throws MobileTicketingException
    {
        result.addResult(new ArrayList<Ticket>());
    }

    @Override
    public boolean supportsPurchasedTicketsManagement()
    {
        return true;
    }

    /**
     * Always reports the user as signed in.
     */
    @Override
    public boolean userIsAuthenticated()
    {
        return true;
    }

    /**
     * Sends the capture step for a prepared transaction and turns the reply into the ticket's
     * outcome. RequestID is the milliseconds since boot, so each attempt, retries included, sends
     * a new value. Status 0 with QrBase64 present completes the ticket, 155 fails it, and 154
     * waits one second and calls this method again with the same arguments.
     */
    private void fireCaptureRequest(final Map<String,String> properties, final MobileTicketingCallback callback, final Ticket t)
    {

       final String transactionID = properties.get("TransactionID");
        String url = AppConfig.getInstance().Atlas_CarrierBillingBaseUrl + "/MNOSimulator-1/otp?RequestType=WapCapture&Username=demo&Password=YOUR_PASSWORD&RequestID=" + SystemClock.elapsedRealtime() + "&TransactionID=" + transactionID + "&ServiceType=web&ReplyPath=https://path/to/receive/report";

        HttpPostRequest r = new HttpPostRequest(url, "", new HttpListenerHelper()
        {
            @Override
            public void onAborted(HttpRequest request)
            {
                try {
                    Log.d("Atlas","Capture#onAborted code:"+request.getReturnCode()+" "+request.getResponseAsString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // On a transport failure, the error derived from the HTTP return code is passed on
                // as a MobileTicketingException.
                callback.exceptionThrown(new MobileTicketingException(request.getError(request.getReturnCode())));
            }

            @Override
            public void onResponseReceived(HttpRequest request)
            {
                try {
                    String r = request.getResponseAsString();
                    Log.d("Atlas","Capture#onResponseReceive "+request.getReturnCode()+" "+r);
                    final Map<String,String> response = parseResponse(r);
                    if (response.containsKey("StatusCode")) {
                        String code = response.get("StatusCode");
                        if (code.equals("0") && response.containsKey("QrBase64")) {
                            Calendar cal = Calendar.getInstance();
                            AtlasTicketExtension extension = new AtlasTicketExtension();
                            // Both values arrive URL-encoded and are decoded as UTF-8; the URL is
                            // read from the key QrUlr.
                            extension.setBarcodeUrl(URLDecoder.decode(response.get("QrUlr"),"utf-8"));
                            extension.setBarcode(URLDecoder.decode(response.get("QrBase64"),"utf-8"));
                            t.setTicketExtension(extension);
                            // Purchase time and validity start are the same moment, and validity
                            // ends one calendar day later. For example, a ticket bought at 10:00
                            // is valid until 10:00 the next day.
                            t.setPurchasedAt(cal.getTime());
                            t.setValidFrom(cal.getTime());
                            cal.add(Calendar.DATE,1);
                            t.setValidTo(cal.getTime());
                            callback.ticketPurchased(t);
                        } else if (code.equals("155")) {
                            // status 155: no ticket, the purchase ends here
                            callback.exceptionThrown(new MobileTicketingException("StatusCode " + code));
                        } else if (code.equals("154")) {
                            // status 154: repeat the capture request after a second
                            try {
                                // The pause blocks the thread running this listener for one second
                                // before the retry.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // The retry reuses the original properties, so the same TransactionID
                            // is captured again, for as long as the service keeps answering 154.
                            fireCaptureRequest(properties, callback, t);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        r.start();
    }

    /**
     * Splits the reply into lines and each line at its first '=', trimming key and value. For
     * example, "StatusCode = 154" gives key StatusCode and value 154. Every line must contain '=',
     * and a repeated key keeps its last value.
     */
    Map<String,String> parseResponse(String response) {
        Map<String,String> retVal = new HashMap();
        String[]lines = response.split("\n");
        for (String line : lines) {
          String key = line.substring(0,line.indexOf("="));
          String value = line.substring(line.indexOf("=")+1,line.length());
          retVal.put(key.trim(), value.trim());
        }
        return retVal;
    }

    /**
     * Starts a purchase with a prepare request whose price and service fields are fixed in the
     * URL, not taken from the ticket. The ticket itself is only touched at capture time, when it
     * receives the barcode and validity.
     */
    @Override
    public void purchaseTicket(final Ticket ticket, final MobileTicketingCallback callback)
    {
        String url = AppConfig.getInstance().Atlas_CarrierBillingBaseUrl + "/MNOSimulator-1/otp?Username=demo&Password=YOUR_PASSWORD&Category=40&Currency=EUROCENT&Description=descriptionOfyouService&GrossAmount=51&PaymentType=wap&ReplyPath=https://path/to/receive/report&RequestID="+SystemClock.elapsedRealtime()+"&RequestType=PrepareWapRequest&ServiceID=wap_de_otp_sk&ServiceType=web&purchaseItem=foo";
        HttpPostRequest r = new HttpPostRequest(url, "", new HttpListenerHelper()
        {
            @Override
            public void onAborted(HttpRequest request)
            {
                try {
                    Log.d("Atlas","onAborted "+request.getResponseAsString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                callback.exceptionThrown(new MobileTicketingException(request.getError(request.getReturnCode())));
            }

            @Override
            public void onResponseReceived(HttpRequest request)
            {
                try {
                    String response = request.getResponseAsString();
                    Log.d("Atlas",response);
                    final Map<String,String> properties = parseResponse(response);
                    // The redirect must be requested before the capture step, which is started
                    // only from the redirect's response.
                    if (properties.containsKey("RedirectUrl")) {
                        String redirectUrl = properties.get("RedirectUrl");
                        HttpRequest.request(redirectUrl, new HttpListenerHelper() {
                            @Override
                            public void onAborted(HttpRequest request) {
                                try {
                                    Log.d("Atlas","onAborted "+request.getResponseAsString());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                callback.exceptionThrown(new MobileTicketingException(request.getError(request.getReturnCode())));
                            }

                            @Override
                            public void onResponseReceived(HttpRequest request) {
                                try {
                                    Log.d("Atlas","Authentication#onResponseReceive "+request.getResponseAsString());
                                    // Capture gets the prepare reply's properties, not the
                                    // redirect's reply, so the TransactionID from the prepare step
                                    // is the one captured.
                                    fireCaptureRequest(properties, callback, ticket);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        r.start();
    }

}
