/*
 * Holds the parameters of one journey query as plain fields with setters and getters.
 * PriceLevelFragment fills one and hands it to JourneySearch.buildLocationParams. Text fields
 * start as empty strings and numbers at 0, so any value never set keeps its default.
 */
package unnamed;

public class JourneyQuery {

	private String fromName = "";
	private String toName = "";
	private String dateText = "";
	private String timeText = "";

	/**
	 * PriceLevelFragment fills this from the needsFromTo result of the selected ticket item.
	 */
	private int searchType = 0;
	private int fromId = 0;
	private int productGroup = 0;

	private boolean hasAlternatives = false;

	private String resultCode = null;
	private String errorCode = null;

	/**
	 * Stays 0 unless set; PriceLevelFragment sets it only when ticket parameter 1 is marked as
	 * set.
	 */
	private int resultLimit = 0;

	/**
	 * PriceLevelFragment sets this to 2.
	 */
	private int pageSize = 0;
	private int ticketCount = 0;
	/**
	 * PriceLevelFragment stores the active KVP id here, which is -1 when none is saved in
	 * preferences.
	 */
	private int passengerCount = 0;
	private String note = "";
	private boolean isComplete = false;

	private int sortOrder = -1;

	private String requestCode = "";
	private String responseCode = "";

	private boolean isRoundTrip = false;
	private boolean isExpress = false;

	public String getFromName() {
		return fromName;
	}

	public void setFromId(int id) {
		this.fromId = id;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getToName() {
		return toName;
	}

	public void setProductGroup(int productGroup) {
		this.productGroup = productGroup;
	}

	public void setToName(String toName) {
		this.toName = toName;
	}

	public String getDateText() {
		return dateText;
	}

	public void setSearchType(int searchType) {
		this.searchType = searchType;
	}

	public void setDateText(String dateText) {
		this.dateText = dateText;
	}

	public String getTimeText() {
		return timeText;
	}

	public void setResultLimit(int resultLimit) {
		this.resultLimit = resultLimit;
	}

	public void setTimeText(String timeText) {
		this.timeText = timeText;
	}

	public int getSearchType() {
		return searchType;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getResultLimit() {
		return resultLimit;
	}

	public void setTicketCount(int ticketCount) {
		this.ticketCount = ticketCount;
	}

	public int getTicketCount() {
		return ticketCount;
	}

	public void setPassengerCount(int passengerCount) {
		this.passengerCount = passengerCount;
	}

	public int getPassengerCount() {
		return passengerCount;
	}

	public String getRequestCode() {
		return requestCode;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public boolean isRoundTrip() {
		return isRoundTrip;
	}

	public boolean isExpress() {
		return isExpress;
	}

	public boolean isComplete() {
		return this.isComplete;
	}

}
