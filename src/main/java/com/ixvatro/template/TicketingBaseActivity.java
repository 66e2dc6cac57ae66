/*
 * Base for ticketing screens that manages the shared ticketing manager across them. A static
 * counter tracks live instances: the first creation injects the application context and event
 * queue when ticketing is enabled, and the last destruction tears the manager down. Each screen is
 * registered with the app event queue only between onResume and onPause, so @Subscribe handlers in
 * subclasses receive events only while resumed. It also handles the help and settings menu items
 * and offers recreateActivity to restart the current screen.
 */
package com.ixvatro.template;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixvatro.common.appevents.AppEventsQueue;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.concurrent.atomic.AtomicInteger;

public class TicketingBaseActivity extends Activity
{
    private static final int MENU_ITEM_HELP = 101;
    private static final int MENU_ITEM_SETTINGS = 103;
    /**
     * Shared by all subclass instances in the process, not kept per screen.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    /**
     * A 10 px fallback until onCreate replaces it with 10dp converted to pixels.
     */
    protected int activityPadding = 10;
    protected final ITicketingManager ticketingManager = TicketingManager.getInstance();
    /**
     * Static and public. onDestroy clears it only when it still points at the screen being
     * destroyed.
     */
    public static TicketingBaseActivity currentTicketingActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activityPadding = UIHelper.convertDpToPixelAsInt(10.0f, this);
        this.getWindow().setFormat(PixelFormat.RGBA_8888);

        // Only the first live instance injects. Example: list opens (1, inject), cart opens (2,
        // nothing), cart closes (1, no teardown), list closes (0, teardown). An injection failure
        // is logged and the screen carries on.
        if (instanceCounter.addAndGet(1)==1)
        {
            if (ticketingManager.isTicketingEnabled())
                try {
                    ticketingManager.inject(getApplicationContext(), AppEventsQueue.getInstance());
                } catch (MobileTicketingException e) {
                    MDVLogger.e("TicketingBaseActivity", e.getLocalizedMessage(), e);
                }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Only the screen registered as current gives way: a cart or options screen closing
        // leaves the list, whose purchase goes on, registered.
        if (currentTicketingActivity == this)
            currentTicketingActivity = null;
        // Decrementing after super.onDestroy() means teardown happens once the last ticketing
        // screen is gone.
        int val = instanceCounter.decrementAndGet();
        if (val==0)
        {
            if (ticketingManager.isTicketingEnabled())
            {
                ticketingManager.teardown();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Item ids 101 and 103 open the help and settings screens respectively. Any other id goes
        // to the default handling.
        if (item.getItemId() == MENU_ITEM_HELP)
        {
            Intent intent = new Intent(getApplicationContext(), HelpForm.class);
            startActivity(intent);
            return true;
        }
        else if (item.getItemId() == MENU_ITEM_SETTINGS)
        {
            Intent intent = new Intent(this, Settings.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the register call in onResume, so a paused screen gets no events.
        com.ixvatro.common.appevents.AppEventsQueue.getInstance().unregister(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        com.ixvatro.common.appevents.AppEventsQueue.getInstance().register(this);
    }

    /**
     * A screen launched for result just finishes, handing control back to its caller. From API 11,
     * a top-level screen uses recreate(). Otherwise the same intent is restarted, with transitions
     * zeroed before and after finish and FLAG_ACTIVITY_NO_ANIMATION set, so the restart shows no
     * animation.
     */
    @SuppressLint("NewApi")
    public void recreateActivity()
    {
        // if activity was launched for result, simply finish it
        if (getCallingActivity() != null)
            finish();

        // if activity is not for result proceed as usual
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB
                && getParent() == null
                )
            recreate();
        else
        {
            final Intent intent = getIntent();
            overridePendingTransition(0, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
        }
    }
}
