/*
 * Carries a list of Report objects with an error code and message. Both constructors start with an
 * empty list, so an instance holds a null list only if setReportList is given one.
 */
package com.ixvatro.efa.social.disruptions.data;

import java.util.ArrayList;

public class GetReportsResponse
{
	private int errorCode;
	private String errorMessage;
	private ArrayList<Report> reportList;

	public GetReportsResponse()
	{
		setReportList(new ArrayList<Report>());
	}

	public GetReportsResponse(int errorCode, String errorMessage)
	{
		super();
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		setReportList(new ArrayList<Report>());
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public ArrayList<Report> getReportList()
	{
		return reportList;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	/**
	 * Stores the given list without copying it.
	 */
	public void setReportList(ArrayList<Report> reportList)
	{
		this.reportList = reportList;
	}


}
