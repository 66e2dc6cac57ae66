/*
 * Supplies the recent ODV list and records a newly used ODV.
 */
package com.ixvatro.efa.ui.views.odv;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

public interface IRecentOdvsProvider {
	ArrayList<Odv> getLastOdvs();
	void updateLastOdv(Odv odv);
}
