/*
 * Carries a list of Rating objects together with an error code and message. Both constructors
 * start the list empty rather than null, so callers can iterate it at once; only setRatingList can
 * replace it, including with null.
 */
package com.ixvatro.efa.social.disruptions.data;

import java.util.ArrayList;

public class GetRatingsResponse
{
	private int errorCode;
	private String errorMessage;
	private ArrayList<Rating> ratingList;

	public GetRatingsResponse()
	{
		setRatingList(new ArrayList<Rating>());
	}
	public GetRatingsResponse(int errorCode, String errorMessage)
	{
		super();
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		setRatingList(new ArrayList<Rating>());
	}
	public int getErrorCode()
	{
		return errorCode;
	}
	public String getErrorMessage()
	{
		return errorMessage;
	}
	public ArrayList<Rating> getRatingList()
	{
		return ratingList;
	}
	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}
	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}
	public void setRatingList(ArrayList<Rating> ratingList)
	{
		this.ratingList = ratingList;
	}


}
