/*
 * Persists purchased tickets in one SQLite table that holds only name and fare. getUpdates
 * supplies the table creation as the single schema step. loadPurchasedTickets reads every row back
 * into new Ticket objects, and savePurchasedTicket inserts one row per ticket. Both rethrow any
 * failure as TicketingStorageException carrying the original message.
 */
package com.ixvatro.efa.ticketing.dummy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.TicketingStorage;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.ArrayList;
import java.util.List;

public class AsyncDummyStorage extends TicketingStorage {

	static final String TABLE_NAME = "TicketsAsyncDummy";
	
	public AsyncDummyStorage(SQLiteDatabase database) {
		super(database);
	}

	/**
	 * _id autoincrements, so saving the same ticket twice yields two rows.
	 */
	private final String createStatement = "create table " + TABLE_NAME +"(_id integer primary key autoincrement, name text not null, fare real not null)";
	
	
	@Override
	protected String[] getUpdates() {
		
		return new String[] {createStatement};
	}


	@Override
	public List<Ticket> loadPurchasedTickets() throws TicketingStorageException {
		List<Ticket> retVal = new ArrayList<Ticket>();
		try {
			// All-null arguments select every column of every row with no ordering.
			Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
			while (c.moveToNext()) {
				String name = c.getString(c.getColumnIndex("name"));
				float fare = c.getFloat(c.getColumnIndex("fare"));
				// Only name and fare are restored; every other ticket field keeps its default.
				Ticket ticket = new Ticket();
				ticket.setName(name);
				ticket.setFare(fare);
				retVal.add(ticket);
			}
			c.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new TicketingStorageException(e.getLocalizedMessage());
		}
		return retVal;
	}


	@Override
	public void savePurchasedTicket(Ticket ticket) throws TicketingStorageException {
		try {
			String name = ticket.getName();
			Float fare = ticket.getFare();
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("fare", fare);
			db.insert(TABLE_NAME, null, values);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new TicketingStorageException(e.getLocalizedMessage());
		}
	}

}
