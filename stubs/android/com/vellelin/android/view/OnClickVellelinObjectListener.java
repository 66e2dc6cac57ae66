// Stand-in for the AR library's click listener (com.vellelin.android.view.OnClickVellelinObjectListener):
// the library is not served anywhere.
package com.vellelin.android.view;

import com.vellelin.android.world.VellelinObject;

import java.util.ArrayList;

public interface OnClickVellelinObjectListener {

    /** The objects under the point the user tapped. */
    void onClickVellelinObject(ArrayList<VellelinObject> vellelinObjects);
}
