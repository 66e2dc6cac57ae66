/*
 * Sets up the shared HtdSelectFragment list with the value 1 and its own log tag; the list
 * behavior itself comes from the superclass.
 */
package unnamed;

import android.widget.AdapterView;

/**
 * Liste mit Reiseregionen
 */
public class SelectAreaScreen extends HtdSelectFragment implements AdapterView.OnItemClickListener {

    public SelectAreaScreen() {
        super(1);
    }

    @Override
    protected String getLogTag() {
        return "SelectArea";
    }
}
