/*
 * Carries the outcome of creating a report: the id of the new report plus an error code and
 * message, filled either through the full constructor or field by field after the no-argument one.
 */
package com.ixvatro.efa.social.disruptions.data;

public class CreateReportResponse
{
	private int reportId;
	private int errorCode;
	private String errorMessage;
	public CreateReportResponse() {}
	public CreateReportResponse(int reportId, int errorCode, String errorMessage)
	{
		super();
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		setReportId(reportId);
	}
	public int getErrorCode()
	{
		return errorCode;
	}
	public String getErrorMessage()
	{
		return errorMessage;
	}
	public int getReportId()
	{
		return reportId;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}
	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public void setReportId(int reportId)
	{
		this.reportId = reportId;
	}


}
