/*
 * Pairs a type with its data text and compares by value. Two references are equal exactly when
 * both fields match, and a null field matches only null.
 */
package com.ixvatro.efa.social.disruptions.data;

import java.io.Serializable;

/**
 * A reference of a community report: type "Line", "Stop" or "Note" and its data as JSON text.
 */
public class Reference implements Serializable
{
	private String type;
	private String data;

	public Reference()
	{
		super();
	}

	public Reference(String type, String data)
	{
		super();
		this.type = type;
		this.data = data;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getData()
	{
		return data;
	}

	public void setData(String data)
	{
		this.data = data;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Reference))
			return false;
		Reference other = (Reference) obj;
		return (type == null ? other.type == null : type.equals(other.type))
				&& (data == null ? other.data == null : data.equals(other.data));
	}

	@Override
	public int hashCode()
	{
		// Combines the two field hashes as 31 * hash(type) + hash(data), counting a null field as
		// 0, so equal references always hash alike. For example, both fields null gives 0.
		return 31 * (type == null ? 0 : type.hashCode()) + (data == null ? 0 : data.hashCode());
	}
}
