/*
 * Holds one rating as fields filled in through setters: its id, a float value, an optional note, a
 * creator flag and a creator name.
 */
package com.ixvatro.efa.social.disruptions.data;

/**
 * One user's rating of a community report.
 */
public class Rating
{
	private int id;
	private float value;
	private String note;
	private boolean creator;
	private String creatorName;

	public void setId(int id)
	{
		this.id = id;
	}

	public void setValue(float value)
	{
		this.value = value;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public void setCreator(boolean creator)
	{
		this.creator = creator;
	}

	public void setCreatorName(String creatorName)
	{
		this.creatorName = creatorName;
	}
}
