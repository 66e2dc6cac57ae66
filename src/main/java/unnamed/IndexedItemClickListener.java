/*
 * Forwards a context-menu row tap to the dialog's contextMenuCallback with the row position, the
 * resource id at that position, and no string.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

final class IndexedItemClickListener implements AdapterView.OnItemClickListener {

    private final HtdDialog dialog;
    private final int[] ressourceIDs;

    IndexedItemClickListener(HtdDialog dialog, int[] ressourceIDs) {
        this.dialog = dialog;
        this.ressourceIDs = ressourceIDs;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        dialog.contextMenuCallback.onContextItemSelected(dialog, position, ressourceIDs[position], null);
    }

}
