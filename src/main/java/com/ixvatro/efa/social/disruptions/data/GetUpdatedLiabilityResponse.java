/*
 * Holds the community server's reply to a liability update: its error code and message, plus the
 * liability as a float, each filled in through its own setter.
 */
package com.ixvatro.efa.social.disruptions.data;

/**
 * Reply of the community server; errorCode 0 means success.
 */
public class GetUpdatedLiabilityResponse
{
	private int errorCode;
	private String errorMessage;
	private float liability;

	public void setLiability(float liability)
	{
		this.liability = liability;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}
}
