/*
 * Shows the user's purchased tickets in a swipeable pager. onCreate asks the manager to load them,
 * and the loaded event replaces the list and rebuilds the pager through setupUI. An optional extra
 * chooses the first page, and shownTicketIndex follows the page the user selects. The page
 * indicator is shown only while the user drags and fades 400 ms after the pager settles. The
 * delete and repurchase callbacks finish with RESULT_OK plus an extra naming the chosen action.
 */
package com.ixvatro.template;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.events.PurchasedTicketsLoadedAppEvent;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class TicketDetailsActivity extends TicketingBaseActivity
{
    /**
     * Extra holding the page to open on; read in setupUI each time the pager is rebuilt.
     */
    protected static final String INTENT_EXTRA_TICKET_INDEX = "ticket_index";

    /**
     * Result extra key. Its value is either the delete action or the repurchase action string
     * below.
     */
    public static final String INTENT_RESULT_SELECTED_ACTION_KEY = "com.ixvatro.template.TicketDetailsActivity.result";
    public static final String INTENT_RESULT_SELECTED_ACTION_TICKET_DELETE = "com.ixvatro.template.TicketDetailsActivity.action.TICKET_DELETE";
    public static final String INTENT_RESULT_SELECTED_ACTION_TICKET_REPURCHASE = "com.ixvatro.template.TicketDetailsActivity.action.TICKET_REPURCHASE";

    private ActionBarController actionBar;
    private final ITicketingManager ticketingManager = TicketingManager.getInstance();
    List<Ticket> purchasedTickets = new ArrayList<Ticket>();
    /**
     * Stays -1 until the pager reports a selected page.
     */
    protected int shownTicketIndex = -1;

    @Subscribe
    public void handlePurchasedTicketsLoadedEvent(final PurchasedTicketsLoadedAppEvent event)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Clearing before adding keeps repeated load events from duplicating tickets.
                purchasedTickets.clear();
                purchasedTickets.addAll(event.getPurchasedTickets());
                // Builds a new adapter on each load, so the pager always reflects the latest list.
                setupUI();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // In a freshly created instance shownTicketIndex is still -1, so that is the result code
        // set here.
        if (savedInstanceState != null)
        {
            // prevent restoring once killed state
            setResult(shownTicketIndex);
            finish();
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_details);
        View parent = findViewById(R.id.line_disruption_list_root);
        setActionBar(new ActionBarController(
                parent, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container));
        actionBar.setText(actionBar.getText()+" - "+getString(R.string.ticket_purchase));
        // Loading is asynchronous; the pager has no adapter until
        // handlePurchasedTicketsLoadedEvent calls setupUI.
        ticketingManager.loadPurchasedTickets();
    }

    public void setActionBar(ActionBarController actionBar)
    {
        this.actionBar = actionBar;
    }

    MobileTicketingUI.TicketDetailsViewCallback ticketDetailsViewCallback = new MobileTicketingUI.TicketDetailsViewCallback()
    {
        @Override
        public void onTicketDetailsActionDeleteTicket(View view, Ticket ticket)
        {
            // The ticket is deleted through the manager before the caller is told which action
            // ran.
            ticketingManager.deletePurchasedTicket(ticket);
            Intent i = new Intent();
            i.putExtra(INTENT_RESULT_SELECTED_ACTION_KEY, INTENT_RESULT_SELECTED_ACTION_TICKET_DELETE);
            setResult(RESULT_OK, i);
            finish();
        }

        @Override
        public void onTicketDetailsActionRepurchaseTicket(View view, Ticket ticket)
        {
            // The manager returns a ticket for the new purchase, and that ticket, not the old one,
            // is marked as about to be purchased. The caller sees only the REPURCHASE action in
            // the result.
            Ticket t = ticketingManager.purchaseTicketAgain(ticket);
            ticketingManager.setTicketAboutToPurchase(t);
            Intent i = new Intent();
            i.putExtra(INTENT_RESULT_SELECTED_ACTION_KEY, INTENT_RESULT_SELECTED_ACTION_TICKET_REPURCHASE);
            setResult(RESULT_OK, i);
            finish();
        }
    };

    /**
     * Pages are built lazily, one per entry of purchasedTickets, and each page object is the
     * LinearLayout itself.
     */
    private class TicketDetailsAdapter extends PagerAdapter
    {
        /**
         * Removes the layout that instantiateItem returned for this position.
         */
        @Override
        public void destroyItem(View container, int position, Object object)
        {
            ((ViewPager)container).removeView((LinearLayout)object);
        }

        @Override
        public int getCount()
        {
            return purchasedTickets.size();
        }

        @Override
        public Object instantiateItem(View container, final int position)
        {
            Ticket ticket = purchasedTickets.get(position);
            // activityPadding comes from the base class, which sets it to 10dp in pixels.
            LinearLayout layout = ticketingManager.createTicketView(TicketDetailsActivity.this, ticket, null);
            layout.setPadding(activityPadding, activityPadding, activityPadding, activityPadding);

            ((ViewPager)container).addView(layout, 0);
            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == ((LinearLayout)object);
        }
    }

    private void setupUI()
    {
        PagerAdapter pagerAdapter = new TicketDetailsAdapter();
        ViewPager viewPager = (ViewPager) findViewById(R.id.ticket_view_pager);
        viewPager.setAdapter(pagerAdapter);
        PageIndicator titlePageIndicator = (PageIndicator) findViewById(R.id.titles);
        titlePageIndicator.setViewPager(viewPager);
        ((CirclePageIndicator) titlePageIndicator).setVisibility(View.INVISIBLE);
        // Fades the indicator from opaque to transparent over 300 ms, then hides it when the
        // animation ends.
        final Runnable invisibleRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(300);
                anim.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        ((CirclePageIndicator) titlePageIndicator).setVisibility(View.INVISIBLE);
                    }
                });
                ((CirclePageIndicator) titlePageIndicator).setAnimation(anim);
            }
        };

        titlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // Dragging shows the indicator and cancels any pending fade, so it stays up while
                // the finger is down. Settling schedules the fade 400 ms later. Example: drag
                // shows it, release enters settling, and 400 ms later a 300 ms fade hides it. The
                // idle state changes nothing.
                if (state == ViewPager.SCROLL_STATE_DRAGGING)
                {
                    ((CirclePageIndicator) titlePageIndicator).setVisibility(View.VISIBLE);
                    ((CirclePageIndicator) titlePageIndicator).removeCallbacks(invisibleRunnable);
                } else if (state == ViewPager.SCROLL_STATE_SETTLING)
                {
                    ((CirclePageIndicator) titlePageIndicator).postDelayed(invisibleRunnable, 400);
                }
            }

            @Override
            public void onPageSelected(int position)
            {
                // Record the page the user has moved to.
                shownTicketIndex = position;
            }
        });

        // The starting page is applied after the adapter is set and again on every rebuild.
        // ViewPager clamps an index past the end to the last page.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            if (bundle.containsKey(INTENT_EXTRA_TICKET_INDEX))
            {
                int ticketIndex = bundle.getInt(INTENT_EXTRA_TICKET_INDEX);
                viewPager.setCurrentItem(ticketIndex);
            }
        }
    }
}
