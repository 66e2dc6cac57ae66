/*
 * Builds a fare request for a trip that has already been computed, sends it, and collects the
 * tickets that come back. generateUrl writes the language, network and zone parameters first. It
 * then turns each partial trip of the stored trip into numbered prN parameters for origin,
 * destination, line, trip code and passed stops. start sends that URL through HttpRequest with
 * this object as the callback. onResponseReceived parses the reply into the tickets list and
 * reports either success or a parse error to the listener; onAborted either sends the request
 * again or passes the abort on. Only the (Trip, zones, listener) constructor sets trip and zones,
 * and generateUrl reads both.
 */
package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TripRequestWithFilteredFares extends TripRequest implements IHttpListener {
    protected long calcTime = 0;
    
    protected final String coordOutputFormat = AppConfig.getInstance().Map_Name;
    
    protected Odv destination = null;
    protected boolean isArrivalTime = false;
    
    private IHttpListener listener = null;
    
    /**
     * Starts at 4. Three constructors overwrite it from the configuration; the listener-only
     * constructor keeps 4.
     */
    protected int numberOfTrips = 4;
    
    protected Odv origin = null;
    
    /**
     * onAborted compares this with 3 and increments it each time it sends the request again.
     */
    private int retries = 3;
    
    private byte[] response;
    
    private final ArrayList<Trip> trips = new ArrayList<Trip>();
    
    /**
     * TripWithFilteredFaresResponseHandler fills this list in onResponseReceived. getTickets
     * returns this same instance, so a caller holding it sees it cleared and refilled on each
     * response.
     */
    private final ArrayList<Ticket> tickets = new ArrayList<Ticket>();
    
    private boolean useRealtime = true;
    
    private boolean doNotShowTripsBeforeCalcTime = false;
    private boolean useCompanionViaCalculationParameters = false;
    
    private Trip trip;
    private ArrayList<String> zones;
    
    public TripRequestWithFilteredFares() {
        super();
        numberOfTrips = AppConfig.getInstance().TripCalculation_NumberOfTrips;
        this.setBaseUrl(HttpRequest.BASE_URL);
    }
    
    /**
     * @param trip the trip whose partial trips are sent to the fare request
     * @param zones the zones added to the request
     * @param listener
     */
    public TripRequestWithFilteredFares(Trip trip, ArrayList<String> zones, IHttpListener listener) {
        super();
        this.trip = trip;
        this.listener = listener;
        // The zones are copied, so later changes to the caller's list do not change the zone
        // parameters in the URL.
        this.zones = new ArrayList<String>(zones);
        numberOfTrips = AppConfig.getInstance().TripCalculation_NumberOfTrips;
        this.setBaseUrl(HttpRequest.BASE_URL);
    }

    public TripRequestWithFilteredFares(Odv o, Odv d, List<Odv> vias, IHttpListener l) {
        super();
        origin = o;
        destination = d;
        
        listener = l;
        numberOfTrips = AppConfig.getInstance().TripCalculation_NumberOfTrips;
        this.setBaseUrl(HttpRequest.BASE_URL);
    }
    
    /**
     * Sets only the listener. numberOfTrips stays 4, and no base URL, trip or zones are set here.
     */
    public TripRequestWithFilteredFares(IHttpListener l) {
        super();
        listener = l;
    }
    
    /**
     * @param via
     * @param mot
     * @param interchangeDuration
     */
    @Override
    public void addVia(final Odv via, final int mot, final int interchangeDuration){
        // The list is created on the first add, so null means no via point has been added yet.
        if(viaPoints == null) {
            viaPoints = new ArrayList<ViaPoint>();
        }
        final ViaPoint vp = new ViaPoint(via, mot, interchangeDuration);
        viaPoints.add(vp);
    }
    
    /**
     * Adds an already created via point.
     * @param vp
     */
    @Override
    public void addViaPoint(final ViaPoint vp) {
        if(viaPoints == null) {
            viaPoints = new ArrayList<ViaPoint>();
        }        
        viaPoints.add(vp);
    }

    /**
     * @return the generated url
     */
    @Override
    public String generateUrl(){
        String url = getBaseUrl();
        // Makes sure exactly one slash separates the base URL from the request name, whether or
        // not the configured base ends with one.
        if(!url.endsWith("/")) {
            url += "/";
        }
        url += "XML_ADDFARES2TRIP_REQUEST?";

        // requiresEFASession is inherited. When it is true, the session and request IDs come
        // before every other parameter.
        if(requiresEFASession){                
            url+= "sessionID=0";
            url += "&";
            url += "requestID=0";
            url += "&";
        }
        
        url += "language=";
        url += I18n.usedLanguage;
        url+= "&";
        
        url+= "network=vvs";
        url+= "&";
        
        // Adds one zone= parameter per entry, in list order; an empty list adds none.
        for (String zone : zones) {
            url += "zone=";
            url += zone;
            url+= "&";
        }

        // Counts only the partial trips that are sent, so the prN numbers stay consecutive. For
        // example, partial trips A (starts and ends at the same stop), B and C produce pr1 for B
        // and pr2 for C.
        int index = 0;

        // i is 1-based, and the loop reads element i-1 of the partial trip list.
        for (int i=1; (i-1)<trip.getPartialTrips().size(); i++) {
            PartialTrip pt = trip.getPartialTrip(i-1);;
            
            // skip partial trips that start and end at the same stop
            if(pt.getOrigin().getID().equals(pt.getDestination().getID())) {
                continue;
            }
            
            index++;
            
            // One Calendar serves the origin, the destination and every passed stop.
            // setTimeInMillis is called again before each hour/minute read, so no earlier value
            // leaks into a later time.
            Calendar cal = Calendar.getInstance();

            Odv odvs = pt.getOrigin();
            cal.setTimeInMillis(odvs.getPlannedTime());
            
            url += "pr" + index + "OID="+odvs.getID() + "&";
            
            // Area and platform are added only when they are non-null and non-empty. ID, date and
            // time are always added.
            if(odvs.getArea() != null && !"".equals(odvs.getArea())) {
                url += "pr" + index + "OArea="+odvs.getArea() + "&";
            }

            if(odvs.getDivaPlatform() != null && !"".equals(odvs.getDivaPlatform())) {
                url += "pr" + index + "OPlatform="+odvs.getDivaPlatform() + "&";
            }
            
            url += "pr" + index + "ODate=" + DateTimeHelper.getDateString(odvs.getPlannedTime(),"yyyyMMdd") + "&";
            // The time is written as zero-padded HHMM, so 7:05 becomes 0705. The date comes from
            // DateTimeHelper with the pattern yyyyMMdd.
            url += "pr" + index + "OTime=" + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", cal.get(Calendar.MINUTE)) + "&";
            
            odvs = pt.getDestination();
            cal.setTimeInMillis(odvs.getPlannedTime());
            
            url += "pr" + index + "DID="+odvs.getID() + "&";
            
            if(odvs.getArea() != null && !"".equals(odvs.getArea())) {
                url += "pr" + index + "DArea="+odvs.getArea() + "&";
            }

            if(odvs.getDivaPlatform() != null && !"".equals(odvs.getDivaPlatform())) {
                url += "pr" + index + "DPlatform="+odvs.getDivaPlatform() + "&";
            }
            
            url += "pr" + index + "DDate=" + DateTimeHelper.getDateString(odvs.getPlannedTime(),"yyyyMMdd") + "&";
            url += "pr" + index + "DTime=" + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", cal.get(Calendar.MINUTE)) + "&";
            
            Line line = pt.getLine();
            
            // The line ID is sent unless it equals the literal "::::".
            if(!"::::".equals(line.getEfaLineID())) {
                url += "pr" + index + "L=" + line.getEfaLineID() + "&";
            }
            
            if(pt.getTripCode() != null && !"".equals(pt.getTripCode())) {
                url += "pr" + index + "tC=" + pt.getTripCode() + "&";
            }
            
            // j is the 1-based position of the stop within this partial trip and appears in every
            // prNsSj parameter name.
            for (int j=1; (j-1)<pt.getPassedStops().size(); j++) {
                Odv stop = pt.getPassedStops().get(j-1);
                cal.setTimeInMillis(stop.getPlannedTime());
                url += "pr" + index + "sS" + j +"ID=" + stop.getID() + "&";
                
                if(stop.getArea() != null && !"".equals(stop.getArea())) {
                    url += "pr" + index + "sS" + j +"Area=" + stop.getArea() + "&";
                }
                
                if(stop.getDivaPlatform() != null && !"".equals(stop.getDivaPlatform())) {
                    url += "pr" + index + "sS" + j + "Platform=" + stop.getDivaPlatform() + "&";
                }
                
                // add departure Date/Time for the first stop or arrival Date/Time for the last stop,
                // otherwise add both where they are set
                if(j == 1 && stop.getAdditionalStopInformation().departurePlannedTime != -1 && stop.getAdditionalStopInformation().departurePlannedTime != 0 && stop.getAdditionalStopInformation().departurePlannedTime != -62170160400000L) {
                    // A time counts only when it is not -1, 0 or -62170160400000L. Each date and
                    // time pair is read from the same value.
                    url += "pr" + index + "sS" + j +"DepDate=" + DateTimeHelper.getDateString(stop.getAdditionalStopInformation().departurePlannedTime,"yyyyMMdd") + "&";
                    cal.setTimeInMillis(stop.getAdditionalStopInformation().departurePlannedTime);
                    url += "pr" + index + "sS" + j +"DepTime=" + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", cal.get(Calendar.MINUTE)) + "&";
                } else if (((j-1) == (pt.getPassedStops().size()-1)) && stop.getAdditionalStopInformation().arrivalPlannedTime != -1 && stop.getAdditionalStopInformation().arrivalPlannedTime != 0 && stop.getAdditionalStopInformation().arrivalPlannedTime != -62170160400000L) {
                    url += "pr" + index + "sS" + j +"ArrDate=" + DateTimeHelper.getDateString(stop.getAdditionalStopInformation().arrivalPlannedTime,"yyyyMMdd") + "&";
                    cal.setTimeInMillis(stop.getAdditionalStopInformation().arrivalPlannedTime);
                    url += "pr" + index + "sS" + j +"ArrTime=" + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", cal.get(Calendar.MINUTE)) + "&";
                } else {                    
                    // Middle stops get both times, each only if valid. A first or last stop whose
                    // preferred time was excluded also lands here. For example, a first stop with
                    // departure 0 and a valid arrival gets ArrDate and ArrTime.
                    if(stop.getAdditionalStopInformation().departurePlannedTime != -1 && stop.getAdditionalStopInformation().departurePlannedTime != 0 && stop.getAdditionalStopInformation().departurePlannedTime != -62170160400000L) {
                        url += "pr" + index + "sS" + j +"DepDate=" + DateTimeHelper.getDateString(stop.getAdditionalStopInformation().departurePlannedTime,"yyyyMMdd") + "&";
                        cal.setTimeInMillis(stop.getAdditionalStopInformation().departurePlannedTime);
                        url += "pr" + index + "sS" + j +"DepTime=" + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", cal.get(Calendar.MINUTE)) + "&";
                    }
                    
                    if(stop.getAdditionalStopInformation().arrivalPlannedTime != -1 && stop.getAdditionalStopInformation().arrivalPlannedTime != 0 && stop.getAdditionalStopInformation().arrivalPlannedTime != -62170160400000L) {
                        url += "pr" + index + "sS" + j +"ArrDate=" + DateTimeHelper.getDateString(stop.getAdditionalStopInformation().arrivalPlannedTime,"yyyyMMdd") + "&";
                        cal.setTimeInMillis(stop.getAdditionalStopInformation().arrivalPlannedTime);
                        url += "pr" + index + "sS" + j +"ArrTime=" + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", cal.get(Calendar.MINUTE)) + "&";
                    }
                    
                }
                
            }
        }
        
        // Additional parameters from the superclass come after all partial trips, followed by the
        // permanent parameter string when it is non-null.
        String params = generateAdditionalParameterString();
        if (params != null && params.length() > 0) {
            url+= "&";
            url+= params;
        }
        
        if(getPermanentAdditionalParameterString() != null) {
            url += "&";
            url += getPermanentAdditionalParameterString();
        }
        
        // Only spaces are encoded. Other characters in IDs, zones or line IDs pass through
        // unchanged.
        return url.replaceAll(" ", "%20");
    }

    @Override
    public long getCalcTime() {
        return calcTime;
    }

    @Override
    public Odv getDestination() {
        return destination;
    }

    private String lastServerID = "unknown";

    @Override
    public String getLastServerID() {
        return lastServerID;
    }

    @Override
    public IHttpListener getListener() {
        return listener;
    }

    /**
     * @return the numberOfTrips
     */
    @Override
    public int getNumberOfTrips() {
        return numberOfTrips;
    }
    
    @Override
    public Odv getOrigin() {
        return origin;
    }

    @Override
    public byte[] getResponse() {
        return response;
    }

    /**
     * @return the trips
     */
    @Override
    public ArrayList<Trip> getTrips() {
        return trips;
    }    
    
    public ArrayList<Ticket> getTickets() {
        return tickets;
    }

    @Override
    public boolean isDoNotShowTripsBeforeCalcTime() {
        return doNotShowTripsBeforeCalcTime;
    }

    @Override
    public boolean isUseRealtime() {
        return useRealtime;
    }

    @Override
    public void onAborted(final HttpRequest responseForRequest) {
        // When retrying, the URL is regenerated from the current trip, the request is marked
        // active and sent again. A state listener is told the attempt as retries-1 out of 3.
        if (isActive() && retries < 3) {
            retries++;
            String url = generateUrl();
            setActive(true);
            HttpRequest.request(url, this);

            if (listener instanceof IHttpStateListener) {
                final IHttpStateListener hsl = (IHttpStateListener) listener;
                hsl.onRetry(responseForRequest, retries - 1, 3);
            }
        } else {
            // Otherwise the return code of the failed HttpRequest is copied here. The listener
            // receives this request object and reads the code from it.
            setReturnCode(responseForRequest.getReturnCode());
            if (listener != null) {
                listener.onAborted(this);
            }
        }
    }

    @Override
    public void onContentUpdate(HttpRequest responseForRequest) {

    }

    @Override
    public void onResponseReceived(HttpRequest responseForRequest) {
        // The list is cleared before parsing so a new response replaces earlier tickets instead of
        // adding to them.
        tickets.clear();
        // The handler writes into the same tickets list and also receives this request.
        TripWithFilteredFaresResponseHandler handler = new TripWithFilteredFaresResponseHandler(tickets, this); 
        byte[] b = HttpRequest.readStreamToArray(responseForRequest.getInputStream());
        // A broken answer is reported to the listener as a parse error, not as its first tickets.
        if (!HttpRequest.parseXmlResponse(b, handler)) {
            // The listener gets onResponseReceived only after a successful parse; a failed parse
            // goes through onAborted with ERROR_PARSING.
            setReturnCode(ERROR_PARSING);
            if (listener != null) {
                listener.onAborted(this);
            }
            return;
        }

        if (listener != null) {
            listener.onResponseReceived(this);
        }
    }

    @Override
    public void setCalcTime(long calcTime, boolean isArrivalTime) {
        // The arrival flag is stored together with the time, so both always change together.
        this.calcTime = calcTime;
        this.isArrivalTime = isArrivalTime;
    }

    @Override
    public void setDestination(Odv destination) {
        this.destination = destination;
    }

    @Override
    public void setDoNotShowTripsBeforeCalcTime(boolean doNotShowTripsBeforeCalcTime) {
        this.doNotShowTripsBeforeCalcTime = doNotShowTripsBeforeCalcTime;
    }

    @Override
    public void setListener(IHttpListener listener) {
        this.listener = listener;
    }

    /**
     * @param numberOfTrips the numberOfTrips to set
     */
    @Override
    public void setNumberOfTrips(int numberOfTrips) {
        this.numberOfTrips = numberOfTrips;
    }

    @Override
    public void setOrigin(Odv origin) {
        this.origin = origin;
    }

    @Override
    public void setUseCompanionViaCalculationParameters(boolean useCompanionViaCalculationParameters) {
        this.useCompanionViaCalculationParameters = useCompanionViaCalculationParameters;
    }

    @Override
    public void setUseRealtime(boolean useRealtime) {
        this.useRealtime = useRealtime;
    }

    @Override
    public void start() {
        // Builds the URL from the stored trip and zones. The result arrives later through
        // onResponseReceived or onAborted on this object.
        String url = generateUrl();

        HttpRequest.request(url, this);
    }

    @Override
    public void start(String absoluteUrl) {
        // Sends the given URL exactly as passed, without generateUrl, after marking the request
        // active.
        setActive(true);
        HttpRequest.request(absoluteUrl, this);
    }

    /**
     * Protected so subclasses share it with addVia and addViaPoint. It stays null until the first
     * via point is added.
     */
    protected List<ViaPoint> viaPoints = null;

    @Override
    public String toDescriptiveString() {
        // Reads origin and destination, which only the Odv constructor or the setters assign.
        return "CalcTime: " + DateTimeHelper.getTimeStringHHMMSS(calcTime) + " orig: " + getOrigin().getFullName()
                + " dest: " + getDestination().getFullName() + " parameters: " + getAdditionalParametersAsString();
    }
    
    @Override
    public void abort(){
        // Delegates entirely to TripRequest.abort.
        super.abort();       
    }  
    
}
