/*
 * Sets up the shared HtdSelectFragment list with the value 4 and its own log tag; the list
 * behavior itself comes from the superclass.
 */
package unnamed;

import android.widget.AdapterView;

/**
 * Liste mit Komfortoptionen
 */
public class SelectComfScreen extends HtdSelectFragment implements AdapterView.OnItemClickListener {

    public SelectComfScreen() {
        super(4);
    }

    @Override
    protected String getLogTag() {
        return "SelectComf";
    }
}
