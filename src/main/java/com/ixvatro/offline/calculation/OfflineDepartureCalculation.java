/*
 * Runs a departure search for one stop on its own thread and hands the result to a
 * KernelCalculationListener. The constructor rejects odvs that are not stops and tries to resolve
 * the stop ID through DataManager. If that fails, run retries once the data is ready. run shifts
 * the request time to local wall-clock time, calls Kernel.searchDepartures and shifts each
 * departure back. Setters must be called before start, since run reads the fields only once.
 */
package com.ixvatro.offline.calculation;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.Odv;
import com.ixvatro.offline.kernel.Kernel;
import com.ixvatro.offline.kernel.KernelCalculationListener;

import java.util.ArrayList;
import java.util.Calendar;

public class OfflineDepartureCalculation extends Thread {
	private int calculationID;
	/**
	 * Any value of zero or below makes run use the current time.
	 */
	private long departureTime = -1;
	private int numberOfResults = 10;
	private Odv odv;
	private com.ixvatro.efa.basic.Odv odvWaitingtoBeConverted;
	private final KernelCalculationListener listener;
	
	public OfflineDepartureCalculation(com.ixvatro.efa.basic.Odv odv, KernelCalculationListener listener) {
		super();
		//convert the EFA-Odv into offline Odv.
		//check type of supplied odv. departure calculation is only allowed for stop points
		if(!(  odv.getType().equals(com.ixvatro.efa.basic.Odv.TYPE_ODV_STOP) || odv.getType().equals(com.ixvatro.efa.basic.Odv.TYPE_ODV_ANY_STOP) )){
			throw new IllegalArgumentException("Departures can only be calculated from odvs of type 'stop'");
		}
		
		MDVLogger.d("OfflineTest", "ID: " + odv.getID() + "Odv: " + odv.toString());
		
		// Integer.parseInt throws NumberFormatException for a non-numeric ID; a null stop only
		// defers resolution to run.
		this.odv = DataManager.getInstance().getStop(Integer.parseInt(odv.getID()));
		if (this.odv == null){
			odvWaitingtoBeConverted=odv;
		}else {
			this.odvWaitingtoBeConverted = null;
		}
		this.listener = listener;
		
	}
	
	public long getDepartureTime() {
		return departureTime;
	}
	
	public int getNumberOfResults() {
		return numberOfResults;
	}
	
	@Override
	public void run() {
		
		// Blocks this thread, polling once per second; an interrupt is printed and the loop keeps
		// waiting.
		while (!DataManager.getInstance().isReadyForUse()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		//If the converting of the odv was not possible try converting now
		if (odvWaitingtoBeConverted != null) {
			odv= DataManager.getInstance().getStop(Integer.parseInt(odvWaitingtoBeConverted.getID()));
			odvWaitingtoBeConverted = null;
		}		
		
		//check if converting worked.
		if (odv == null) {
			// A null result tells the listener the calculation failed, here and when the kernel
			// throws.
			if (listener != null) {
				listener.onCalculationFinished(calculationID, null);
			}
			return;
		}
		
		//do some tracking
		String s = odv.name + " [stop;" + odv.id + "]";
		StateManager.getInstance().trackEvent("DepartureCalculation", "Origin", s, 1);
		
		long time = System.currentTimeMillis();
		if (departureTime > 0) {
			time = departureTime;
		}
		
		Calendar cal = Calendar.getInstance();
			
		// The offset is taken for this instant, so daylight saving applies; at UTC+1 it adds
		// 3,600,000 ms.
		long offset = cal.getTimeZone().getOffset(time);
		time += offset;
		
		Kernel.getInstance().setListener(listener);
		// The ID is drawn from the Kernel before searching and passed back unchanged with the
		// result.
		calculationID = Kernel.getInstance().getNextCalculationID();
		ArrayList result = new ArrayList();
		
		try{
			result = Kernel.getInstance().searchDepartures(odv, time, numberOfResults);
			
			//shift the departure times back from local time
			for (int i = 0; i < result.size(); i++) {
				FirstDepartures.Departure dep = (FirstDepartures.Departure)result.get(i);
				
				// Subtracting the same offset turns the kernel's local time back into epoch
				// milliseconds.
				dep.departureTime -= offset;
			}
			if (listener != null) {
				listener.onCalculationFinished(calculationID, result);
			}
		}catch(MobileOfflineJPException ex){
			MDVLogger.e("OfflineJP", ex.getMessage(), ex);
			if (listener != null) {
				listener.onCalculationFinished(calculationID, null);
			}
		}
	}
	
	public void setDepartureTime(long departureTime) {
		this.departureTime = departureTime;
	}
	
	public void setNumberOfResults(int numberOfResults) {
		this.numberOfResults = numberOfResults;
	}
}
