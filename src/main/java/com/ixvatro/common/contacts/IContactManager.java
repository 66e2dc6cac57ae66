/*
 * Contact address lookup: init takes the context, and then matches come back as Odv lists.
 */
package com.ixvatro.common.contacts;

import android.content.Context;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

public interface IContactManager {

  public void init(Context context);

  public ArrayList<Odv> getMatchingContactAddresses(String filter);
}
