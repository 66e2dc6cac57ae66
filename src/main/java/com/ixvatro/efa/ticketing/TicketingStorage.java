/*
 * Base for SQLite storage of purchased tickets: subclasses supply schema scripts and their own
 * load and save, and use the shared column names with loadCommonData and saveCommonData to move
 * the common ticket fields between a Ticket and a row. update brings the schema forward by running
 * scripts from a version index and returns the script count as the new version. Dates are kept as
 * epoch milliseconds and places only by name.
 */
package com.ixvatro.efa.ticketing;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.Date;
import java.util.List;

public abstract class TicketingStorage {

	protected static final String COL_TICKET_ID = "ticketId";
	protected static final String COL_TITLE = "title";
	protected static final String COL_FARE = "fare";
	protected static final String COL_CURRENCY_CODE = "currencyCode";
	protected static final String COL_VALID_FROM = "validFrom";
	protected static final String COL_VALID_TO = "validTo";
	protected static final String COL_PURCHASED_AT = "purchasedAt";
	protected static final String COL_AREA = "area";
	protected static final String COL_ORIGIN = "origin";
	protected static final String COL_DESTINATION = "destination";
	protected static final String COL_VIA = "via";
	protected static final String COL_OWNER_TYPE = "owner";
	protected static final String COL_TARIFF_INFO = "tariffInfo";
	protected static final String COL_ORG_ID = "orgId";
	protected static final String COL_TRAFFIC_NETWORK = "trafficNetwork";

	protected SQLiteDatabase db;
	
	public TicketingStorage(SQLiteDatabase db) {
		this.db = db;
	}
	
	/**
	 * The base implementation deletes nothing.
	 */
	public void deleteTicket(Ticket ticket) throws TicketingStorageException {
	}
	
	/**
	 * Get all SQL update scripts necessary for updating from an old database version to the current version.
	 * <br/><b>Note:</b>{@link #update(int)} executes the scripts starting at the given version index.
	 * 
	 * @return Array of single SQL statements to be executed (e.g. "create table xyz")
	 */
	protected abstract String[] getUpdates();
	
	/**
	 * With five scripts and fromVersion 3, indices 3 and 4 run and 5 is returned, the value to
	 * pass on the next call so that no script runs twice.
	 */
	public int update(int fromVersion) throws TicketingStorageException {
		String[] updates = getUpdates();
		
		try {
			// Each index is one schema step. Passing 0 runs everything, and passing updates.length
			// runs nothing. A failure leaves earlier steps to the caller's transaction to undo.
			for (int i=fromVersion;i<updates.length;i++) {
				db.execSQL(updates[i]);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// Any SQLException from a script is reported as TicketingStorageException carrying the
			// database message, and no later script runs.
			throw new TicketingStorageException("couldn't execute update scripts! " + e.getLocalizedMessage());
		}
		
		return updates.length;
	}
	
	/**
	 * Load tickets from local storage
	 */
	public abstract List<Ticket> loadPurchasedTickets() throws TicketingStorageException;

	public abstract void savePurchasedTicket(Ticket ticket) throws TicketingStorageException;
	

	/**
	 * Columns are looked up by name, so the cursor must include every column listed above.
	 */
	protected void loadCommonData(Cursor cursor, Ticket t) {
		String title = cursor.getString(cursor.getColumnIndex(COL_TITLE));
		float fare = cursor.getFloat(cursor.getColumnIndex(COL_FARE));
		String currencyCode = cursor.getString(cursor.getColumnIndex(COL_CURRENCY_CODE));
		long validFrom = cursor.getLong(cursor.getColumnIndex(COL_VALID_FROM));
		long validTo = cursor.getLong(cursor.getColumnIndex(COL_VALID_TO));
		long purchasedAt = cursor.getLong(cursor.getColumnIndex(COL_PURCHASED_AT));
		String ticketId = cursor.getString(cursor.getColumnIndex(COL_TICKET_ID));

		String area = cursor.getString(cursor.getColumnIndex(COL_AREA));
		String origin = cursor.getString(cursor.getColumnIndex(COL_ORIGIN));
		String destination = cursor.getString(cursor.getColumnIndex(COL_DESTINATION));
		String via = cursor.getString(cursor.getColumnIndex(COL_VIA));
		String ownerType = cursor.getString(cursor.getColumnIndex(COL_OWNER_TYPE));
		String tariffInfo = cursor.getString(cursor.getColumnIndex(COL_TARIFF_INFO));
		String orgId = cursor.getString(cursor.getColumnIndex(COL_ORG_ID));
		String trafficNetwork = cursor.getString(cursor.getColumnIndex(COL_TRAFFIC_NETWORK));

		t.setName(title);
		t.setFare(fare);
		t.setCurrencyCode(currencyCode);
		// Only positive stored times become Dates, so a 0 leaves the ticket's date as it was.
		if (validFrom > 0) {
			t.setValidFrom(new Date(validFrom));
		}
		if (validTo > 0) {
			t.setValidTo(new Date(validTo));
		}
		if (purchasedAt > 0) {
			t.setPurchasedAt(new Date(purchasedAt));
		}
		// The stored ticketId becomes the ticket's uid, the same value saveCommonData writes from
		// getUid.
		t.setUid(ticketId);

		t.setTariffArea(area);

		// Origin and destination come back as new Odvs holding only the stored name, since
		// saveCommonData writes nothing else of them.
		Odv odv = new Odv();
		odv.setName(origin);
		t.setOrigin(odv);

		odv = new Odv();
		odv.setName(destination);
		t.setDestination(odv);

		t.setVia(via);
		t.setOwnerType(ownerType);
		t.setTariffInfo(tariffInfo);
		t.setOrgId(orgId);
		t.setTrafficNetworkId(trafficNetwork);
	}

	/**
	 * Null dates and a null origin or destination are left out of values, so an insert gives those
	 * columns their default and an update keeps the old value; the other fields are put even when
	 * null.
	 */
	protected void saveCommonData(ContentValues values, Ticket t) {
		values.put(COL_TITLE, t.getTitle());
		values.put(COL_FARE, t.getFare());
		values.put(COL_CURRENCY_CODE, t.getCurrencyCode());
		if (t.getValidFrom() != null) {
			values.put(COL_VALID_FROM, t.getValidFrom().getTime());
		}
		if (t.getValidTo() != null) {
			values.put(COL_VALID_TO, t.getValidTo().getTime());
		}
		if (t.getPurchasedAt() != null) {
			values.put(COL_PURCHASED_AT, t.getPurchasedAt().getTime());
		}
		values.put(COL_TICKET_ID, t.getUid());

		values.put(COL_AREA, t.getTariffArea());

		if (t.getOrigin() != null) {
			values.put(COL_ORIGIN, t.getOrigin().getName());
		}
		if (t.getDestination() != null) {
			values.put(COL_DESTINATION, t.getDestination().getName());
		}
		values.put(COL_VIA, t.getVia());
		values.put(COL_OWNER_TYPE, t.getOwnerType());
		values.put(COL_TARIFF_INFO, t.getTariffInfo());
		values.put(COL_ORG_ID, t.getOrgId());
		values.put(COL_TRAFFIC_NETWORK, t.getTrafficNetworkId());
	}	
}
