/*
 * Dialog click listener: when the HtdDialog's show-again state is false, it stores its key as true
 * in the "HTD" preferences of the owner's activity, then dismisses the dialog in every case.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

class PreferenceSettingListener implements DialogInterface.OnClickListener {
    final BaseFragment owner;
    private final String prefKey;

    PreferenceSettingListener(BaseFragment owner, String prefKey) {
        this.owner = owner;
        this.prefKey = prefKey;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cast throws ClassCastException if the listener is attached to any dialog other than
        // an HtdDialog.
        HtdDialog d = ((HtdDialog) dialog);

        boolean changeSetting = !d.isShowAgain();

        if (changeSetting) {
            SharedPreferences prefs = owner.getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(prefKey, true);
            // commit() writes synchronously, so the flag is saved before the dialog closes.
            editor.commit();
        }

        dialog.dismiss();
    }
}
