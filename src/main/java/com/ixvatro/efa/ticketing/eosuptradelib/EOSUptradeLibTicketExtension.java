/*
 * Ticket extension that carries EOS product data, either as an EOSUptradeProductData object or
 * through older deprecated flat fields such as validity start, tariff level, zones and origin
 * stop. The one method with logic is setOriginStop, which normalizes the stop ID before storing
 * it.
 */
package com.ixvatro.efa.ticketing.eosuptradelib;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ticketing.TicketExtension;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class is a generic for all integrations of EOS backend systems
 *
 */

public class EOSUptradeLibTicketExtension extends TicketExtension {
	
	// New/proper structured API
	protected EOSUptradeProductData productData;
	
	// getter / setters 
	
	public EOSUptradeProductData getProductData(){
		return productData;
	}
	
	public void setProductData(EOSUptradeProductData _productData){
		productData = _productData;
	}
	
	// deprecated stuff kept for backwards compatibility 
	
	@Deprecated
	protected long startValidity;
	@Deprecated
	protected String tariffLevel;
	@Deprecated
	protected String comfortIdentifier;
	@Deprecated
	protected List<String> zones = new ArrayList<String>();
	@Deprecated
	protected String originStopId;
	@Deprecated
	protected String originStopName;
	@Deprecated
	protected String eosName;
	
	// getter / setters 
	
	@Deprecated
	public long getStartValidity() {
		return startValidity;
	}
	@Deprecated
	public void setStartValidity(long startValidity) {
		this.startValidity = startValidity;
	}
	
	@Deprecated
	public String getTariffLevel() {
		return tariffLevel;
	}
	@Deprecated
	public void setTariffLevel(String tariffLevel) {
		this.tariffLevel = tariffLevel;
	}
	@Deprecated
	public String getComfortIdentifier() {
		return comfortIdentifier;
	}
	@Deprecated
	public void setComfortIdentifier(String comfortIdentifier) {
		this.comfortIdentifier = comfortIdentifier;
	}
	@Deprecated
	public List<String> getZones() {
		return zones;
	}
	@Deprecated
	public void setZones(List<String> zones) {
		this.zones = zones;
	}
	@Deprecated
	public void setOriginStop(Odv originStop) {
		if(originStop != null){
			// A stop ID that is not a plain integer makes parseInt throw NumberFormatException,
			// and both origin fields are then left unchanged.
			int idAsInt = Integer.parseInt(originStop.getID());
			// Both bounds are exclusive. For example, 1004567 becomes 4567, while 1000000 and
			// 2000000 are stored as they are.
			if(idAsInt > 1000000 && idAsInt < 2000000){
				// if eos id (starting with 1 at the most left position) we have to remove the "1"
				idAsInt = idAsInt - 1000000; // remove the first 1
			}
			this.originStopId = String.valueOf(idAsInt);
			// With a null stop, neither originStopId nor originStopName is changed.
			this.originStopName = originStop.getNameWithoutPlatform();
		}
	}
	@Deprecated
	public String getOriginStopId() {
		return originStopId;
	}
	@Deprecated
	public String getOriginStopName() {
		return originStopName;
	}
	
	@Deprecated
	public String getEOSName() {
		return eosName;
	}
	@Deprecated
	public void setEOSName(String eosName) {
		this.eosName = eosName;
	}
}
