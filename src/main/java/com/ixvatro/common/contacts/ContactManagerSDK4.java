/*
 * Finds contacts' postal addresses through the legacy Contacts provider, used for API level 4 and
 * below. init must be called first to store the context used for queries. Each contact whose
 * display name starts with the filter, ignoring case, yields one Odv per non-empty postal address.
 */
package com.ixvatro.common.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;
import android.util.Log;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

public class ContactManagerSDK4 implements IContactManager {

  private Context context;

  @Override
  public void init(Context context) {
    this.context = context;

  }


  @Override
  public ArrayList<Odv> getMatchingContactAddresses(String filter) {
    ArrayList<Odv> postals = new ArrayList<>();

    // The filter must not be null because it is upper-cased outside the try. An empty filter
    // matches every named contact, and the filter 'an' becomes 'AN' and matches a name starting
    // 'Ann'.
    String s = filter.toUpperCase();

    Cursor cur = null;
    try {
      ContentResolver cr = context.getContentResolver();

      cur = cr.query(Contacts.People.CONTENT_URI, null, null, null, null);
      if (cur.getCount() > 0) {
        while (cur.moveToNext()) {
          String name = cur.getString(cur.getColumnIndex(Contacts.PeopleColumns.DISPLAY_NAME));
          // A contact with a null display name is skipped.
          if (name == null)
            continue;
          String nameUpper = name.toUpperCase();
          if (nameUpper.startsWith(s)) {
            String id = cur.getString(cur.getColumnIndex(Contacts.People._ID));

            // Selects only this person's rows whose kind is the postal item type, with the id and
            // kind bound as parameters.
            String whereName = Contacts.ContactMethods.PERSON_ID + " = ? AND " +
                    Contacts.ContactMethodsColumns.KIND + " = ?";
            String[] whereNameParams = new String[]{id,
                    Contacts.ContactMethods.CONTENT_POSTAL_ITEM_TYPE};

            Cursor addrCur = cr.query(Contacts.ContactMethods.CONTENT_URI, null,
                    whereName, whereNameParams, null);

            while (addrCur.moveToNext()) {
              String addr = addrCur.getString(
                      addrCur.getColumnIndex(Contacts.ContactMethodsColumns.DATA));

              Odv odv = new Odv();
              odv.setName(name);
              odv.setPlaceName(addr);
              odv.setType(Odv.TYPE_ODV_CONTACT);
                odv.getTags().add("DONT_SAVE_IN_PROFILE");
              if (addr != null && addr.length() > 0)
                postals.add(odv);
            }
            addrCur.close();
          }
        }
      }
    } catch (Exception ex) {
      // A failure is logged and the addresses collected before it are still returned, and the
      // finally block closes the main cursor either way.
      Log.e("Contacts", ex.toString());
      ex.printStackTrace();
    } finally {
      if (cur != null)
        cur.close();
    }
    return postals;
  }
}
