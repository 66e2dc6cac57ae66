/*
 * Finds contacts' postal addresses through ContactsContract, used for API level 5 and up. init
 * must be called first to store the context. Contacts whose display name starts with the filter,
 * ignoring case, are looked up in the data table. Each structured postal row becomes an Odv that
 * carries the contact's name, a joined address and the contact photo as its icon.
 */
package com.ixvatro.common.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.ixvatro.efa.basic.Odv;

import java.io.InputStream;
import java.util.ArrayList;

public class ContactManagerSDK5Up implements IContactManager {

  private Context context;

  @Override
  public void init(Context context) {
    this.context = context;

  }


  @Override
  public ArrayList<Odv> getMatchingContactAddresses(String filter) {
    ArrayList<Odv> postals = new ArrayList<>();

    // The filter must not be null because it is upper-cased outside the try, and an empty filter
    // matches every contact that has a display name.
    String s = filter.toUpperCase();

    try {

      ContentResolver cr = context.getContentResolver();
      Cursor cur;

      cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
      if (cur.getCount() > 0) {
        while (cur.moveToNext()) {
          String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
          String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

          if (name == null) {
            continue;
          }
          String nameUpper = name.toUpperCase();

          if (nameUpper.startsWith(s)) {

            //fetch all postals
            String whereName = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                    ContactsContract.Data.MIMETYPE + " = ?";
            // Binds the contact id and the structured postal MIME type so that only this contact's
            // postal rows come back.
            String[] whereNameParams = new String[]{id,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};


            Cursor addrCur = cr.query(ContactsContract.Data.CONTENT_URI, null,
                    whereName, whereNameParams, null);

            while (addrCur.moveToNext()) {
              String street = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
              String city = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
              String postCode = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));

              // The photo is fetched again for each postal row, and a contact without a photo can
              // leave the icon null.
              Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long
                      .parseLong(id));
              InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactPhotoUri);
              Bitmap icon = BitmapFactory.decodeStream(is);

              // Non-null parts are joined with trailing spaces, so street 'S', post code 'P' and a
              // null city give 'S P '. If all three are null the result is an empty string, which
              // the check below drops.
              String addr = "";
              if (street != null) {
                addr += street + " ";
              }
              if (postCode != null) {
                addr += postCode + " ";
              }
              if (city != null) {
                addr += city;
              }

              Odv odv = new Odv();
              odv.setName(name);
              odv.setPlaceName(addr);
              odv.setType(Odv.TYPE_ODV_CONTACT);
              odv.setIcon(icon);
              odv.getTags().add("DONT_SAVE_IN_PROFILE");
              if (odv.getPlaceName() != null && odv.getPlaceName().length() > 0)
                postals.add(odv);
            }
            addrCur.close();
          }
        }
      }
      cur.close();
    } catch (Exception ex) {
      // A failure is logged and the addresses collected so far are returned.
      Log.e("Contacts", ex.toString());
      ex.printStackTrace();
    }
    return postals;
  }
}
