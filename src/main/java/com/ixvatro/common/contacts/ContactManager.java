/*
 * Front for contact address lookup that picks an IContactManager by Android API level and forwards
 * queries to it.
 */
package com.ixvatro.common.contacts;

import android.content.Context;
import android.os.Build;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

public class ContactManager implements IContactManager {

  private static ContactManager instance = null;
  private IContactManager contactManager;

  /**
   * Creates one shared instance lazily; the context from the first call is the one kept, and later
   * contexts are ignored.
   */
  public static ContactManager getInstance(Context context) {
    if (instance == null) {
      instance = new ContactManager(context);
    }
    return instance;
  }

  public ContactManager(Context context) {
    // API level 4 and below use the legacy Contacts provider and higher levels use
    // ContactsContract; both classes are loaded by name, so neither is referenced directly.
    if (Build.VERSION.SDK_INT <= 4) {
      try {
        contactManager = (IContactManager) Class.forName("com.ixvatro.common.contacts.ContactManagerSDK4").newInstance();
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      try {
        contactManager = (IContactManager) Class.forName("com.ixvatro.common.contacts.ContactManagerSDK5Up").newInstance();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    contactManager.init(context);
  }

  @Override
  public void init(Context context) {
  }

  @Override
  public ArrayList<Odv> getMatchingContactAddresses(String filter) {
    return contactManager.getMatchingContactAddresses(filter);
  }
}
