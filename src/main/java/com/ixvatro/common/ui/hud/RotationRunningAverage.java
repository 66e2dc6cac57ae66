/*
 * Keeps a running average of angles, and calls reset() before adding any value that is more than
 * 180 degrees away from get(), so values from both sides of the ±180 wrap are not averaged
 * together.
 */
package com.ixvatro.common.ui.hud;

import com.ixvatro.common.util.RunningAverage;

public class RotationRunningAverage extends RunningAverage 
{

	public RotationRunningAverage(int numberOfValues) 
	{
		super(numberOfValues);
	}	
	
	@Override
	public synchronized void addValue(double someValue) 
	{
		if (Math.abs(someValue - get()) > 180.0)
		{
			this.reset();
		}
		super.addValue(someValue);
	}
}
