package com.ixvatro.common.util;

import java.util.ArrayList;

/**
 * A simple class that provides an average calculation
 * for the last numberOfValues values added.
 * 
 */
public class RunningAverage {

	/**
	 * How many values to remember and calculate average from.
	 */
	private final int numberOfValues;
	
	/**
	 * List of values remembered for this RunningAverage.
	 */
	private final ArrayList<Double> values = new ArrayList<Double>();
	
	/**
	 * Initializes this Running Average providing an average
	 * for the last <b>numberOfValues</b> values added.
	 * 
	 * @param numberOfValues How many values to remember and calculate average from.
	 */
	public RunningAverage(int numberOfValues)
	{
		this.numberOfValues = numberOfValues;
	}
	
	/**
	 * Adds the sent value to the values remembered.
	 * 
	 * @param value The new value to add.
	 */
	public synchronized void addValue(double value)
	{
		// This is a loop rather than an if so the list stays at numberOfValues entries. With
		// numberOfValues <= 0, the list still keeps just the newest value.
		while(values.size() >= numberOfValues)
		{
			values.remove(0);
		}
		
		values.add(value);
	}
	
	/**
	 * Gets the current average value.
	 * 
	 * @return The average of the remembered values.
	 */
	public synchronized double get()
	{
		double avg = 0;
		
		for(int i = 0; i < values.size(); i++)
		{
			avg += values.get(i);
		}
		
		// With no values this divides 0.0 by 0 and returns NaN.
		return avg / values.size();
	}
	
	/**
	 * Resets the list of values by deleting all values.
	 */
	public synchronized void reset()
	{
		values.clear();
	}
}
