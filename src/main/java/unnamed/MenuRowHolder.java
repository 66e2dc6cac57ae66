/*
 * Holds a menu row's views so MenuAdapter can reuse inflated rows without looking them up again.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

public class MenuRowHolder
{
  public ImageView icon = null;
  public ImageView secondaryIcon = null;
  public TextView title = null;

  final MenuAdapter adapter;

  public MenuRowHolder(MenuAdapter adapter)
  {
    this.adapter = adapter;
  }
}
