/*
 * Persists HandyTicketDE tickets in one SQLite table. The common ticket columns are written by
 * saveCommonData and read by loadCommonData, plus a barcode, a security feature and a description.
 * Each row id is kept as the primary key in the ticket's HandyTicketDETicketExtension, which
 * deletion and syncing rely on. getUpdates hands the schema statements to the base class in order.
 * The protected insert and delete take an inTransaction flag so that syncTickets can run them
 * inside its own single transaction.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.TicketingStorage;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the TicketingStorage abstract class for the HandyTicketDE backend.
 *
 */
public class HandyTicketDEStorage extends TicketingStorage {

	private final String TABLE_NAME = "HandyTicketDETickets";
	private final String COL_BARCODE = "barcode";
	private final String COL_SECURITY_FEATURE = "securityFeature";
	private final String COL_DESCRIPTION = "description";
	private final String COL_ID = "_id";

	/**
	 * statement1 alters the table that statement0 creates, so the two must keep this order in
	 * getUpdates.
	 */
	private final String statement0 = "create table HandyTicketDETickets(_id integer primary key autoincrement, title text, description text, validFrom integer, validTo integer, fare real, currencyCode text, purchasedAt integer, barcode text, securityFeature text, tariffInfo text,ticketId text,area text,origin text,destination text,via text,owner text,orgId text,providerIconResId integer)";
	// adds the trafficNetwork column
	private final String statement1 = "alter table HandyTicketDETickets add column trafficNetwork text";
		
	private final String backendName;
	/**
	 * Becomes the only element of the icon array set on each loaded ticket.
	 */
	private int backendIconResId = -1;
	
	public HandyTicketDEStorage(SQLiteDatabase database, String backendName, int backendIconResId) {
		super(database);
		this.backendName = backendName;
		this.backendIconResId = backendIconResId;
	}

	@Override
	public  void deleteTicket(Ticket ticket) throws TicketingStorageException {
		// The public entry point always wraps the delete in its own transaction.
		deleteTicket(ticket, true);
	}
	/**
	 * Deletes a ticket from the database
	 * @param ticket
	 * @throws TicketingStorageException 
	 */
	protected  void deleteTicket(Ticket ticket, boolean inTransaction) throws TicketingStorageException {
		MDVLogger.d("TicketingStorage", "deleting ticket: " + ticket);
		try {
			if (inTransaction)
				db.beginTransaction();
			// A ticket whose extension is another type throws ClassCastException here, which the
			// catch below turns into a TicketingStorageException.
			HandyTicketDETicketExtension ext = (HandyTicketDETicketExtension) ticket.getTicketExtension();
			long primaryKey = ext.getPrimaryKey();
			int result = db.delete(TABLE_NAME, COL_ID + " = ?", new String[] { String.valueOf(primaryKey) });
			// Exactly one row must match; a primary key whose row is already gone counts as a
			// failure.
			if (result != 1) {
				throw new TicketingStorageException("Deletion of ticket failed!");
			}
			if (inTransaction) {
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		}
		catch (Exception e) {
			if (inTransaction) {
				if (db.inTransaction()) {
					db.setTransactionSuccessful();
				}
				db.endTransaction();
			}
			MDVLogger.e("TicketingStorage", e.getLocalizedMessage(), e);
			throw new TicketingStorageException(e.getLocalizedMessage());
		}
	}

	@Override
	protected String[] getUpdates() {
		return new String[] { statement0, statement1 };
	}
	
	//////////////////////////////////////////////////////////
	
	/**
	 * Inserts a ticket into the database.
	 * @param ticket The ticket to insert
	 * @param inTransaction 
	 * @throws TicketingStorageException 
	 * 
	 */
	protected void insertTicket(Ticket ticket, boolean inTransaction) throws TicketingStorageException {
		try {
			if (inTransaction)
				db.beginTransaction();
			ContentValues values = new ContentValues();
			saveCommonData(values, ticket);
			// Tickets without this extension are stored with the common data only, and their new
			// row id is not recorded anywhere.
			if (ticket.getTicketExtension() != null && ticket.getTicketExtension() instanceof HandyTicketDETicketExtension) {
				HandyTicketDETicketExtension ext = (HandyTicketDETicketExtension) ticket.getTicketExtension();
				values.put(COL_BARCODE, ext.getBarcode());
				values.put(COL_SECURITY_FEATURE, ext.getSecurityFeature());
				values.put(COL_DESCRIPTION, ext.getDescription());
			}
			
			long rowID = db.insert(TABLE_NAME, null, values);

			// insert returns -1 on failure; ending the transaction without marking it successful
			// rolls it back before the exception is thrown.
			if (rowID == -1) {
				if (inTransaction) {
					db.endTransaction();
				}
				throw new TicketingStorageException("Ticket couldn't stored into DB " + ticket.toString());
			}
			if (inTransaction) {
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			
			// The row id is attached only after a successful insert, so a failed insert leaves the
			// extension's primary key unchanged.
			if (ticket.getTicketExtension() != null && ticket.getTicketExtension() instanceof HandyTicketDETicketExtension) {
				HandyTicketDETicketExtension ext = (HandyTicketDETicketExtension) ticket.getTicketExtension();
				ext.setPrimaryKey(rowID);
			} 
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new TicketingStorageException(e.getLocalizedMessage()); 
		}
	}

	@Override
	public List<Ticket> loadPurchasedTickets() throws TicketingStorageException {
		List<Ticket> retVal = new ArrayList<Ticket>();
		try {
			// Reads every row with all columns, with no ordering.
			Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
			while (c.moveToNext()) {
				String barcode = c.getString(c.getColumnIndex(COL_BARCODE));
				String sec = c.getString(c.getColumnIndex(COL_SECURITY_FEATURE));
				String desc = c.getString(c.getColumnIndex(COL_DESCRIPTION));
				long id = c.getLong(c.getColumnIndex(COL_ID));
				Ticket ticket = new Ticket();
				ticket.setSelectedTicketingBackend(backendName);
				ticket.setTicketingBackendIconResId(new int[]{backendIconResId});
				loadCommonData(c, ticket);
				HandyTicketDETicketExtension ext = new HandyTicketDETicketExtension();
				ticket.setTicketExtension(ext);
				ext.setBarcode(barcode);
				ext.setSecurityFeature(sec);
				ext.setPrimaryKey(id);
				ext.setDescription(desc);
				// ticket is NOW invalid. and thus NOW deleted. 
				if (ticket.getValidTo().getTime() < System.currentTimeMillis()) {
					MDVLogger.d("HandyTicketDE", "#purchased ticket is now invalid....deleting...: " + ticket.getDescription(null));
					deleteTicket(ticket);
					continue;
				}
				retVal.add(ticket);
				MDVLogger.d("HandyTicketDE", "#purchased ticket: " + ticket.getDescription(null));
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new TicketingStorageException(e.getLocalizedMessage()); 
		}
		
		return retVal;
	}

	/**
	 * Stores a purchased ticket into the database.
	 * @param ticket The ticket to insert
	 * @throws TicketingStorageException 
	 */
	@Override
	public  void savePurchasedTicket(Ticket ticket) throws TicketingStorageException { 
		insertTicket(ticket, true);		
		
	}

	/**
	 * Matches a server ticket against local rows by barcode and security feature. A hit copies the
	 * existing row id into the extension; otherwise the ticket is inserted without its own
	 * transaction, because the caller already holds one. Either way the extension ends up with a
	 * primary key.
	 */
	protected void serverTicketAlreadyInDB(Ticket ticket) throws TicketingStorageException {
		HandyTicketDETicketExtension extension = (HandyTicketDETicketExtension) ticket.getTicketExtension();
		Cursor c = db.query(TABLE_NAME, new String[] { "_id" }, "barcode = ? and securityFeature = ?", new String[] { extension.getBarcode(), extension.getSecurityFeature() }, null, null, null);
		if (c.moveToNext()) {
			extension.setPrimaryKey(c.getLong(c.getColumnIndex("_id")));
		}
		else {
			insertTicket(ticket, false);
		}
		c.close();
	}

	/**
	 * Within one transaction, every server ticket from both lists is made sure to have a local
	 * row, and any local ticket whose row id matches an invalid server ticket is then deleted. For
	 * example, an invalid ticket matching row 7 adds 7 to the list, and the local ticket with key
	 * 7 is removed. An invalid ticket not yet stored is inserted first and then deleted in the
	 * same pass.
	 */
	public void syncTickets(List<Ticket> confirmationPendingTickets, List<Ticket> invalidTickets) throws TicketingStorageException {
		// update local storage:
		db.beginTransaction();


		try {
			List<Long> confirmedServerTicketDBIds = new ArrayList<Long>();
			for (Ticket ticket : confirmationPendingTickets) {
				serverTicketAlreadyInDB(ticket);
				confirmedServerTicketDBIds.add(((HandyTicketDETicketExtension) ticket.getTicketExtension()).getPrimaryKey());
			}
			List<Long> invalidServerTicketDBIds = new ArrayList<Long>();
			for (Ticket ticket : invalidTickets) {
				serverTicketAlreadyInDB(ticket);
				invalidServerTicketDBIds.add(((HandyTicketDETicketExtension) ticket.getTicketExtension()).getPrimaryKey());
			}

			List<Ticket> localTickets = loadPurchasedTickets();
			for (Ticket localTicket : localTickets) {
                long primaryKey = ((HandyTicketDETicketExtension) localTicket.getTicketExtension()).getPrimaryKey();
                if (invalidServerTicketDBIds.contains(primaryKey)) {
					deleteTicket(localTicket, false);
				}
			}
		} catch (Exception e) {
			// Ending without setTransactionSuccessful rolls back every insert and delete made
			// during this sync.
			if (db.inTransaction())
				db.endTransaction();
			throw new TicketingStorageException(e);
		}
		db.setTransactionSuccessful();
		db.endTransaction();	
	}

	/**
	 * Returns true when the query succeeds; a missing table makes query throw, which surfaces as
	 * TicketingStorageException, so false is never returned.
	 */
	public  boolean tablePresent() throws TicketingStorageException { 
		Cursor c = null;
		try {
			db.beginTransaction();
			c = db.query(TABLE_NAME, null, null, null, null, null, null);
			c.close();
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		}
		catch (Exception e) {
			if (db.inTransaction())
				db.endTransaction();
			if (c != null)
				c.close();
			throw new TicketingStorageException(e.getLocalizedMessage());
		}
	}
}
