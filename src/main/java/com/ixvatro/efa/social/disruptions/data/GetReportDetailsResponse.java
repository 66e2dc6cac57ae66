/*
 * Carries a single report's details (text, liability value, creator flag and name) along with an
 * error code and message and a list of Reference objects.
 */
package com.ixvatro.efa.social.disruptions.data;

import java.util.ArrayList;

public class GetReportDetailsResponse
{
	private int errorCode;
	private String errorMessage;
	private String content;
	private float liability;
	private boolean creator;
	private String creatorName;
	/**
	 * Initialized here so the no-argument constructor also leaves an empty, non-null list; the
	 * full constructor replaces it with a new empty one because references are not among its
	 * parameters.
	 */
	private ArrayList<Reference> referencesList = new ArrayList<Reference>();
	public GetReportDetailsResponse() {}

	public GetReportDetailsResponse(int errorCode, String errorMessage, String content, float liability, boolean creator, String creatorName)
	{
		super();
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.content = content;
		this.liability = liability;
		this.creator = creator;
		this.creatorName = creatorName;
		this.referencesList = new ArrayList<Reference>();
	}

	public String getContent()
	{
		return content;
	}

	public String getCreatorName()
	{
		return creatorName;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public float getLiability()
	{
		return liability;
	}

	public ArrayList<Reference> getReferencesList()
	{
		return referencesList;
	}

	public boolean isCreator()
	{
		return creator;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public void setCreator(boolean creator)
	{
		this.creator = creator;
	}

	public void setCreatorName(String creatorName)
	{
		this.creatorName = creatorName;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public void setLiability(float liability)
	{
		this.liability = liability;
	}

	/**
	 * Stores the given list reference itself, so later changes the caller makes to that list show
	 * up through getReferencesList.
	 */
	public void setReferencesList(ArrayList<Reference> referencesList)
	{
		this.referencesList = referencesList;
	}


}
