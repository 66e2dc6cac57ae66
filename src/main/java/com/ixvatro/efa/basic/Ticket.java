/*
 * Models a serializable ticket that also serves as a shopping-cart item. The cart's price and
 * title come from the fare and name, and its description is a route string built from tariff area,
 * origin, via, destination and owner type. Static helpers look up localized names through I18n
 * keys and fall back to the raw key when no translation exists. Ticket options are kept sorted by
 * their order and point back to their owning ticket, which addTicketOption and the copy
 * constructor maintain. Equality and hash code use one shared subset of fields, so route, options,
 * backends and extension never affect equality.
 */
package com.ixvatro.efa.basic;

import android.content.Context;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketExtension;
import com.ixvatro.efa.ticketing.TicketOption;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.List;

public class Ticket implements Serializable, ShoppingCart.ShoppingCartItem {

	/**
	 * Builds the lookup key by prefixing "Ticket." and turning spaces into underscores, so "Single
	 * Ride" becomes "Ticket.Single_Ride". If I18n.get returns that key unchanged, no translation
	 * is assumed and the original key is returned. A null key throws a NullPointerException.
	 */
	public static String getTranslatedName(String key) {
		String name = "Ticket." + key.replaceAll(" ", "_");
		String translatedName = I18n.get(name);
		return (translatedName.equals(name) ? key : translatedName);
	}
	
	/**
	 * Same lookup as getTranslatedName with ".Child" appended, so "Day Pass" looks up
	 * "Ticket.Day_Pass.Child". On fallback the original key is returned without the suffix.
	 */
	public static String getTranslatedNameChild(String key) {
		String name = "Ticket." + key.replaceAll(" ", "_") + ".Child";
		String translatedName = I18n.get(name);
		return (translatedName.equals(name) ? key : translatedName);
	}
	
	private String uid;
	private Date cancellableTo;
	private String category = null;
	/**
	 * This default stays only when the configuration gives no currency code. getFormattedFare does
	 * not read this field; it consults the configuration itself.
	 */
	private String currencyCode = "EUR";
	private String details = null;
	/**
	 * Starts at -1 until setFare is called. equals and hashCode compare it by its bit pattern.
	 */
	private float fare = -1;
	private String key = null;
	private String name = null;
	private String orgId = null;
	private String ownerType = null;
	private String person = null;
	private String secondaryTrafficNetworkId = null;
	/**
	 * Package-private, like the ticketing fields and dates below, so classes in this package can
	 * read and write it without the accessors.
	 */
	String selectedTicketingBackend = null;
	private String tariffArea = null;

	TicketExtension ticketExtension = null;
	int[] ticketingBackendIconResIds = null;
	String[] ticketingBackends = null;
	List<TicketOption> ticketOptions = null;
	private String touchedZones = null;
	private String trafficNetworkId = null;
	private String unitName = null;

	private String units = null;

	int viewHierarchyLevel = 0;

	private Odv origin;
	private Odv destination;
	String via;
	private boolean purchasable;
	Date purchasedAt, validFrom, validTo;
	private String tariffInfo;
	
	/**
	 * The configured currency code replaces the default only when it is non-null, but the
	 * configured unit name is applied even if it is null.
	 */
	public Ticket() {
		String c = AppConfig.getInstance().Ticket_CurrencyCode;
		if (c != null) {
			setCurrencyCode(c);
		}
		setUnitName(AppConfig.getInstance().Ticket_UnitName);
	}

	/**
	 * Copy constructor. Most fields are shared by reference: the Odv, Date, TicketExtension and
	 * icon array objects are the same instances as in the source. Only ticketOptions gets a new
	 * list, and each option is rebuilt so that it points back to the copy.
	 * secondaryTrafficNetworkId, ticketingBackends, validTo and tariffInfo are carried over too,
	 * with the backend array shared by reference.
	 */
	public Ticket(final Ticket that) {
		this.uid = that.uid;
		this.cancellableTo = that.cancellableTo;
		this.origin = that.origin;
		this.destination = that.destination;
		this.via = that.via;
		this.category = that.category;
		this.currencyCode = that.currencyCode;
		this.details = that.details;
		this.fare = that.fare;
		this.key = that.key;
		this.name = that.name;
		this.person = that.person;
		this.viewHierarchyLevel = that.viewHierarchyLevel;
		this.purchasable = that.purchasable;
		this.purchasedAt = that.purchasedAt;
		this.selectedTicketingBackend = that.selectedTicketingBackend;
		this.tariffArea = that.tariffArea;
		this.ticketExtension = that.ticketExtension;
		this.ticketingBackendIconResIds = that.ticketingBackendIconResIds;
		this.ownerType = that.ownerType;
		this.orgId = that.orgId;
		this.validFrom = that.validFrom;
		this.trafficNetworkId = that.trafficNetworkId;
		this.touchedZones = that.touchedZones;
		this.unitName = that.unitName;
		this.units = that.units;
		this.secondaryTrafficNetworkId = that.secondaryTrafficNetworkId;
		this.ticketingBackends = that.ticketingBackends;
		this.validTo = that.validTo;
		this.tariffInfo = that.tariffInfo;
		// A null option list stays null in the copy, and an empty one becomes a new empty list.
		if (that.ticketOptions != null) {
			this.ticketOptions = new ArrayList<TicketOption>();
			for (final TicketOption to : that.ticketOptions) {
				this.ticketOptions.add(new TicketOption(to, this));
			}
		}
	}

	/**
	 * Sets the back-reference before storing the option, creates the list lazily and then re-sorts
	 * the whole list by getOrder after each add. Collections.sort is stable, so options with equal
	 * order keep their insertion order. A null order throws when compared.
	 */
	public void addTicketOption(final TicketOption ticketOption) {
		ticketOption.ticket = this;
		if (this.ticketOptions == null) {
			this.ticketOptions = new ArrayList<TicketOption>();
		}
		this.ticketOptions.add(ticketOption);
		Collections.sort(this.ticketOptions, new Comparator<TicketOption>() {

			@Override
			public int compare(TicketOption lhs, TicketOption rhs) {
				return lhs.getOrder().compareTo(rhs.getOrder());
			}});
	}
	
	/**
	 * Empties the existing list but keeps the instance, so callers holding it from
	 * getTicketOptions see it cleared. A null list stays null.
	 */
	public void clearTicketOptions() {
		if (this.ticketOptions != null) {
			this.ticketOptions.clear();
		}
	}

	/**
	 * Requires the exact same runtime class, so a subclass instance never equals a plain Ticket.
	 * Comparing the fare by bit pattern makes NaN equal to NaN and 0.0 differ from -0.0. The
	 * fields checked match those hashed in hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Ticket other = (Ticket) obj;
		if (Float.floatToIntBits(fare) != Float.floatToIntBits(other.fare)) {
			return false;
		}
		if (key == null) {
			if (other.key != null) {
				return false;
			}
		} else if (!key.equals(other.key)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (purchasable != other.purchasable) {
			return false;
		}
		if (purchasedAt == null) {
			if (other.purchasedAt != null) {
				return false;
			}
		} else if (!purchasedAt.equals(other.purchasedAt)) {
			return false;
		}
		// Reads the tariff area through its getter rather than the field, so an overriding getter
		// changes both equality and the hash.
		if (getTariffArea() == null) {
			if (other.getTariffArea() != null) {
				return false;
			}
		} else if (!getTariffArea().equals(other.getTariffArea())) {
			return false;
		}
		if (uid == null) {
			if (other.uid != null) {
				return false;
			}
		} else if (!uid.equals(other.uid)) {
			return false;
		}
		if (unitName == null) {
			if (other.unitName != null) {
				return false;
			}
		} else if (!unitName.equals(other.unitName)) {
			return false;
		}
		if (units == null) {
			if (other.units != null) {
				return false;
			}
		} else if (!units.equals(other.units)) {
			return false;
		}
		if (validFrom == null) {
			if (other.validFrom != null) {
				return false;
			}
		} else if (!validFrom.equals(other.validFrom)) {
			return false;
		}
		if (validTo == null) {
			if (other.validTo != null) {
				return false;
			}
		} else if (!validTo.equals(other.validTo)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the first option whose type equals the argument, or null when there is no list or no
	 * match. A null argument never matches. An option with a null type throws when it is reached.
	 */
	public TicketOption findTicketOptionByType(final String type) {
		TicketOption retVal = null;
		if (this.ticketOptions != null) {
			for (final TicketOption to : this.ticketOptions) {
				if (to.type.equals(type)) {
					retVal = to;
					break;
				}
			}
		}
		return retVal;
	}
	
	public Date getCancellableTo() {
		return cancellableTo;
	}

	public String getCategory() {
		return this.category;
	}

	public String getCurrencyCode() {
		return this.currencyCode;
	}

	/**
	 * Example: with tariff area "A", origin "X", destination "Y" and no via or owner type, this
	 * yields "<zone> A, X → Y", where the zone word comes from the string resource. A null context
	 * leaves the title empty, giving " A, X → Y". As a last step, a comma, spaces, an arrow,
	 * spaces and another comma collapse to one comma, and any double comma becomes single.
	 */
	@Override
	public String getDescription(Context context) {
		String areaTitle = (context == null ? "" : context.getString(R.string.zone));
		String retVal = (this.tariffArea != null ? areaTitle + " " + this.tariffArea + ", " : "");
		retVal += (this.origin != null ? this.origin.getFullName() : "");
		retVal += (this.via != null ? " \u2192 " + this.via : "");
		retVal += (this.destination != null ? " \u2192 " + this.destination.getFullName() : "");
		retVal += (this.ownerType != null ? ", " + this.ownerType : "");
		return retVal.replaceAll(", +\u2192 +,", ",").replace(",,", ",");
	}
	
	public Odv getDestination() {
		return destination;
	}

	public String getDetails() {
		return this.details;
	}

	public final float getFare() {
		return fare;
	}

	/**
	 * Uses the default locale's currency format with the configured currency, or EUR when none is
	 * set. Currency.getInstance throws IllegalArgumentException for an unknown code. An unset fare
	 * of -1 is formatted as a negative amount.
	 */
	public String getFormattedFare() {
		NumberFormat formatter = NumberFormat.getCurrencyInstance();
		String currencyCode = AppConfig.getInstance().Ticket_CurrencyCode;
		if( currencyCode == null ) {
			currencyCode = "EUR";
		}
		final Currency cur = Currency.getInstance(currencyCode);
		formatter.setCurrency(cur);
		return formatter.format(getFare());
	}

	@Override
	public String getFormattedPrice() {
		return getFormattedFare();
	}

	public String getKey() {
		return this.key;
	}

	public final String getName() {
		return this.name;
	}

	public String getOrgId() {
		return orgId;
	}

	public Odv getOrigin() {
		return origin;
	}

	public String getOwnerType() {
		return this.ownerType;
	}

	public String getPerson() {
		return this.person;
	}
	
	/**
	 * The cart's numeric price is the raw fare, including -1 when no fare was set.
	 */
	@Override
	public float getPrice() {
		return getFare();
	}

	public Date getPurchasedAt() {
		return purchasedAt;
	}

	public String getSecondaryTrafficNetworkId() {
		return this.secondaryTrafficNetworkId;
	}

	// Without an explicit selection, the only available backend is used.
	public String getSelectedTicketingBackend() {
		// An explicit selection is returned as is, without checking that it appears in the
		// backends array.
		return this.selectedTicketingBackend == null && this.ticketingBackends != null && this.ticketingBackends.length == 1 ? this.ticketingBackends[0]
				: this.selectedTicketingBackend;
	}

	public String getTariffArea() {
		return tariffArea;
	}
	
	public String getTariffInfo() {
		return tariffInfo;
	}

	public TicketExtension getTicketExtension() {
		return this.ticketExtension;
	}

	/**
	 * Returns the stored array itself, so changes by the caller alter this ticket and any copy
	 * that shares it.
	 */
	public int[] getTicketingBackendIconResId() {
		return ticketingBackendIconResIds;
	}

	public String[] getTicketingBackends() {
		return this.ticketingBackends;
	}

	/**
	 * Returns the live list. Adding to it directly skips the sorting and back-reference that
	 * addTicketOption applies.
	 */
	public List<TicketOption> getTicketOptions() {
		return this.ticketOptions;
	}

	@Override
	public String getTitle() {
		return this.name;
	}

	public String getTouchedZones() {
		return this.touchedZones;
	}

	public String getTrafficNetworkId() {
		return this.trafficNetworkId;
	}

	public String getUid() {
		return this.uid;
	}

	public String getUnitName() {
		return this.unitName;
	}

	public final String getUnits() {
		return this.units;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public String getVia() {
		return via;
	}

	public int getViewHierarchyLevel() {
		return this.viewHierarchyLevel;
	}

	/**
	 * Hashes the same fields that equals compares, with 1231 and 1237 for true and false, as
	 * Boolean.hashCode does. Every hashed field has a setter, so changing one while the ticket is
	 * in a hash-based collection leaves it under its old hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(fare);
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (purchasable ? 1231 : 1237);
		result = prime * result + ((purchasedAt == null) ? 0 : purchasedAt.hashCode());
		result = prime * result + ((getTariffArea() == null) ? 0 : getTariffArea().hashCode());
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		result = prime * result + ((unitName == null) ? 0 : unitName.hashCode());
		result = prime * result + ((units == null) ? 0 : units.hashCode());
		result = prime * result + ((validFrom == null) ? 0 : validFrom.hashCode());
		result = prime * result + ((validTo == null) ? 0 : validTo.hashCode());
		return result;
	}

	public boolean isPurchasable() {
		return purchasable;
	}

	public void setCancellableTo(Date cancellableTo) {
		this.cancellableTo = cancellableTo;
	}

	public void setCategory(final String category) {
		this.category = category;
	}

	public void setCurrencyCode(String currency) {
		this.currencyCode = currency;
	}

	public void setDestination(Odv destination) {
		this.destination = destination;
	}

	public void setDetails(final String details) {
		this.details = details;
	}

	public final void setFare(final float fareAdult) {
		this.fare = fareAdult;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	public final void setName(final String name) {
		this.name = name;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public void setOrigin(Odv origin) {
		this.origin = origin;
	}

	public void setOwnerType(final String ownerType) {
		this.ownerType = ownerType;
	}

	public void setPerson(final String person) {
		this.person = person;
	}

	public void setPurchasable(boolean purchasable) {
		this.purchasable = purchasable;
	}

	public void setPurchasedAt(Date purchasedAt) {
		this.purchasedAt = purchasedAt;
	}

	public void setSecondaryTrafficNetworkId(final String secondaryTrafficNetworkId) {
		this.secondaryTrafficNetworkId = secondaryTrafficNetworkId;
	}

	public void setSelectedTicketingBackend(final String ticketingBackend) {
		this.selectedTicketingBackend = ticketingBackend;
	}

	public void setTariffArea(final String tariffArea) {
		this.tariffArea = tariffArea;
	}
	
	public void setTariffInfo(final String tariffInfo) {
		this.tariffInfo = tariffInfo;
	}

	public void setTicketExtension(TicketExtension te) {
		this.ticketExtension = te;
	}

	public void setTicketingBackendIconResId(int[] resIds) {
		ticketingBackendIconResIds = resIds;
	}

	public void setTicketingBackends(final String[] ticketingBackends) {
		this.ticketingBackends = ticketingBackends;
	}

	/**
	 * Stores the list as given, without sorting it or setting each option's ticket reference. A
	 * later addTicketOption sorts this same list in place.
	 */
	public void setTicketOptions(List<TicketOption> ticketOptions) {
		this.ticketOptions = ticketOptions;
	}

	public void setTouchedZones(final String touchedZones) {
		this.touchedZones = touchedZones;
	}

	public void setTrafficNetworkId(final String trafficNetworkId) {
		this.trafficNetworkId = trafficNetworkId;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUnitName(final String unitName) {
		this.unitName = unitName;
	}

	public final void setUnits(final String unitsAdult) {
		this.units = unitsAdult;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public void setVia(String via) {
		this.via = via;
	}

	public void setViewHierarchyLevel(final int viewHierarchyLevel) {
		this.viewHierarchyLevel = viewHierarchyLevel;
	}

	/**
	 * Prints only a subset of the fields. Options appear through their own toString.
	 */
	@Override
	public String toString() {
		return "Ticket [uid=" + uid + 
				", currencyCode=" + currencyCode +
				", fare=" + fare + 
				", name=" + name +
				", tariffArea=" + tariffArea + 
				",  purchdhasedAt=" + purchasedAt +
				" validFrom=" + validFrom + 
				", origin=" + origin + 
				", destination=" + destination +
				", via=" + via + 
				", ticketOptions=" + ticketOptions + "]";
	}

}
