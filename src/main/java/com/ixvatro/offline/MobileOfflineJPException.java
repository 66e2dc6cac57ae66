/*
 * Checked exception that carries a kernel error message plus a key derived from it, which
 * getErrorKey returns for looking up a user-facing text.
 */
package com.ixvatro.offline;

import com.ixvatro.offline.data.DataManager;

public class MobileOfflineJPException extends Exception {
	public static final String ERROR_DATE_INVALID = "Date is not valid for the JP data";
	public static final String ERROR_LINE_DOES_NOT_OPERATE_ON_DAY = "The line does not operate on the given day";
	public static final String ERROR_ORIGIN_DESTINATION_IDENTICAL = "Origin and destination are identical";
	public static final String ERROR_TOO_MANY_POSSIBLE_PATHS = "There are too many possible paths from origin to destination";
	public static final String ERROR_DATA_FORMAT_INVALID = "The data has an invalid format (Expecting data version " + DataManager.DATA_VERSION + ")";
	
	/**
	 * Set once by the constructor and never null once construction succeeds.
	 */
	private String errorKey = null;
	
	public MobileOfflineJPException(String errorMsg) {
		super(errorMsg);
		// Four of the messages match only with the "Internal kernel error: " prefix, and the
		// identical-origin message only without it; any other message becomes its own key, and a
		// null message throws NullPointerException here.
		if (errorMsg.equals("Internal kernel error: " + ERROR_DATA_FORMAT_INVALID)) errorKey = "Kernel.Error.DateFormatInvalid";
		else if (errorMsg.equals("Internal kernel error: " + ERROR_DATE_INVALID)) errorKey = "Kernel.Error.DateInvalid";
		else if (errorMsg.equals("Internal kernel error: " + ERROR_LINE_DOES_NOT_OPERATE_ON_DAY)) errorKey = "Kernel.Error.LineDoesNotOperateOnDay";
		else if (errorMsg.equals("Internal kernel error: " + ERROR_TOO_MANY_POSSIBLE_PATHS)) errorKey = "Kernel.Error.TooManyPaths";
		else if (errorMsg.equals(ERROR_ORIGIN_DESTINATION_IDENTICAL)) errorKey = "Kernel.Error.OriginDestinationIdentical";
		else errorKey = errorMsg;
	}

	public String getErrorKey() {
		return errorKey;
	}
}
