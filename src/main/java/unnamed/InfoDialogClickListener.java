/*
 * When the info dialog's button is clicked and the opt-out box was ticked, stores SHOW_AGAIN as
 * true in the private "HTD" preferences. It then dismisses the dialog in every case.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class InfoDialogClickListener implements DialogInterface.OnClickListener {

    private final Context con;

    InfoDialogClickListener(Context con) {
        this.con = con;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean showAgain = ((HtdDialog) dialog).isShowAgain();
        if (!showAgain) {
            SharedPreferences sp = con.getSharedPreferences("HTD", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean(HtdDialog.SHOW_AGAIN, true);
            e.commit();
        }
        dialog.dismiss();
    }

}
