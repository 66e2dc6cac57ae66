/*
 * Holds the error code and message of the community server's reply when a user id is registered,
 * both filled in through the setters.
 */
package com.ixvatro.efa.social.disruptions.data;

/**
 * Reply of the community server; errorCode 0 means success.
 */
public class RegisterUserIdResponse
{
	private int errorCode;
	private String errorMessage;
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
