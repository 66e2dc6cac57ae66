/*
 * Mutable holder for one EOS product: identifiers for product, owner, customer type, comfort and
 * tariff level, tariff zones, price and currency, quantity, validity start, and start, via and
 * destination locations. Every field except quantity stays null until its setter is called.
 */
package com.ixvatro.efa.ticketing.eosuptradelib;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class EOSUptradeProductData {
	
	private String tmsComfortLevelIdentifier;
	private String tmsCurrency;
	private String tmsCustomerTypeIdentifier;
	private EOSUptradeLocation tmsDestinationLocation;
	/**
	 * A BigDecimal keeps the price exact in decimal, without binary floating-point rounding.
	 */
	private BigDecimal tmsPrice;
	private String tmsProductIdentifier;
	private String tmsProductOwnerIdentifier;
	/**
	 * Defaults to 1, so a product that never has its quantity set counts as a single item.
	 */
	private int tmsQuantity = 1;
	private EOSUptradeLocation tmsStartLocation;
	private String tmsTariffLevelIdentifier;
	/**
	 * The list passed to the setter is stored by reference, so later changes the caller makes to
	 * that list show up here.
	 */
	private List<String> tmsTariffZoneIdentifiers;
	/**
	 * java.util.Date is mutable and is stored and returned without copying, so a caller that
	 * changes it changes this product's validity start.
	 */
	private Date tmsValidityBegin;
	private EOSUptradeLocation tmsViaLocation;
	
	public String getTMSComfortLevelIdentifier() {
		return tmsComfortLevelIdentifier;
	}
	public String getTMSCurrency() {
		return tmsCurrency;
	}
	public String getTMSCustomerTypeIdentifier() {
		return tmsCustomerTypeIdentifier;
	}
	/**
	 * The location getters have no TMS in their names, while their setters do, as with
	 * setTMSDestinationLocation.
	 */
	public EOSUptradeLocation getDestinationLocation() {
		return tmsDestinationLocation;
	}
	public BigDecimal getTMSPrice() {
		return tmsPrice;
	}
	public String getTMSProductIdentifier() {
		return tmsProductIdentifier;
	}
	public String getTMSProductOwnerIdentifier() {
		return tmsProductOwnerIdentifier;
	}
	public int getTMSQuantity() {
		return tmsQuantity;
	}
	public EOSUptradeLocation getStartLocation() {
		return tmsStartLocation;
	}
	public String getTMSTariffLevelIdentifier() {
		return tmsTariffLevelIdentifier;
	}
	public List<String> getTMSTariffZoneIdentifiers() {
		return tmsTariffZoneIdentifiers;
	}
	public Date getTMSValidityBegin() {
		return tmsValidityBegin;
	}
	public EOSUptradeLocation getViaLocation() {
		return tmsViaLocation;
	}
	
	public void setTMSComfortLevelIdentifier(String tmsComfortLevelIdentifier) {
		this.tmsComfortLevelIdentifier = tmsComfortLevelIdentifier;
	}
	public void setTMSCurrency(String tmsCurrency) {
		this.tmsCurrency = tmsCurrency;
	}
	public void setTMSCustomerTypeIdentifier(String tmsCustomerTypeIdentifier) {
		this.tmsCustomerTypeIdentifier = tmsCustomerTypeIdentifier;
	}
	public void setTMSDestinationLocation(EOSUptradeLocation tmsDestinationLocation) {
		this.tmsDestinationLocation = tmsDestinationLocation;
	}
	public void setTMSPrice(BigDecimal tmsPrice) {
		this.tmsPrice = tmsPrice;
	}
	public void setTMSProductIdentifier(String tmsProductIdentifier) {
		this.tmsProductIdentifier = tmsProductIdentifier;
	}
	public void setTMSProductOwnerIdentifier(String tmsProductOwnerIdentifier) {
		this.tmsProductOwnerIdentifier = tmsProductOwnerIdentifier;
	}
	public void setTMSQuantity(int tmsQuantity) {
		this.tmsQuantity = tmsQuantity;
	}
	public void setTMSStartLocation(EOSUptradeLocation tmsStartLocation) {
		this.tmsStartLocation = tmsStartLocation;
	}
	public void setTMSTariffLevelIdentifier(String tmsTariffLevelIdentifier) {
		this.tmsTariffLevelIdentifier = tmsTariffLevelIdentifier;
	}
	public void setTMSTariffZoneIdentifiers(List<String> tmsTariffZoneIdentifiers) {
		this.tmsTariffZoneIdentifiers = tmsTariffZoneIdentifiers;
	}
	public void setTMSValidityBegin(Date tmsValidityBegin) {
		this.tmsValidityBegin = tmsValidityBegin;
	}
	public void setTMSViaLocation(EOSUptradeLocation tmsViaLocation) {
		this.tmsViaLocation = tmsViaLocation;
	}

	
}
