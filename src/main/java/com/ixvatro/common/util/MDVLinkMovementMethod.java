package com.ixvatro.common.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * Class that is used to replace the default {@link LinkMovementMethod}
 * and allows to listen for intercepted urls.
 */
public class MDVLinkMovementMethod extends LinkMovementMethod
{
    /**
     * The list of protocols that will be intercepted.
     */
    private List<String> protocolsToIntercept;

    /**
     * The listener that will be called if an intercepted protocol is called.
     */
    private LinkInterceptionListener listener;

    /**
     * Constructs an instance of this class.
     *
     * @param protocolsToIntercept The list of protocols that will be intercepted.
     */
    public MDVLinkMovementMethod(List<String> protocolsToIntercept)
    {
        this.protocolsToIntercept = protocolsToIntercept;
    }

    /**
     * Constructs an instance of this class.
     *
     * @param protocolsToIntercept The list of protocols that will be intercepted.
     * @param listener The listener that will be called if an intercepted protocol is called.
     */
    public MDVLinkMovementMethod(List<String> protocolsToIntercept, LinkInterceptionListener listener)
    {
        this.listener = listener;
        this.protocolsToIntercept = protocolsToIntercept;
    }

    /**
     * Constructs an instance of this class.
     *
     * @param protocolsToIntercept The list of protocols that will be intercepted.
     */
    public MDVLinkMovementMethod(String[] protocolsToIntercept)
    {
        // just for convenience (use String[] instead of List<String>)
        this.protocolsToIntercept = Arrays.asList(protocolsToIntercept);
    }

    /**
     * Constructs an instance of this class.
     *
     * @param protocolsToIntercept The list of protocols that will be intercepted.
     * @param listener The listener that will be called if an intercepted protocol is called.
     */
    public MDVLinkMovementMethod(String[] protocolsToIntercept, LinkInterceptionListener listener)
    {
        this.listener = listener;

        // just for convenience (use String[] instead of List<String>)
        this.protocolsToIntercept = Arrays.asList(protocolsToIntercept);
    }

    /**
     * @see android.text.method.LinkMovementMethod#onTouchEvent(android.widget.TextView, android.text.Spannable, android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
    {
        int action = event.getAction();

        // Only the finger-up event is checked. Other actions go straight to the default behavior.
        if (action == MotionEvent.ACTION_UP)
        {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Touch coordinates are converted from view space into layout space by removing
            // padding and adding the scroll offset, so they map to the correct text offset.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Only the first span at the touched offset is considered.
            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
            if (link.length != 0)
            {
                if (protocolsToIntercept != null)
                {
                    String url = link[0].getURL();
                    // The scheme is the text before the first ':'. A URL with no ':' uses the
                    // whole URL. The match is case-sensitive against the list.
                    String protocolOfURL = url.split(":")[0];

                    if (protocolsToIntercept.contains(protocolOfURL))
                    {
                        MDVLogger.d("MDVLinkMovementMethod", "Intercepted:" + url);
                        if (listener != null)
                        {
                            listener.onLinkIntercepted(protocolOfURL, url);
                        }
                        // An intercepted link is consumed even without a listener, so the default
                        // handler never opens it.
                        return true;
                    }
                }
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * The interface that is used to deliver the link interception events.
     */
    public interface LinkInterceptionListener
    {
        /**
         * Is called if an intercepted url is clicked.
         *
         * @param protocol The protocol of the clicked url.
         * @param url The entire url.
         */
        void onLinkIntercepted(String protocol, String url);
    }


    /**
     * Sets the listener that will be called if an intercepted protocol is called.
     *
     * @param listener The listener to set.
     */
    public void setListener(LinkInterceptionListener listener)
    {
        this.listener = listener;
    }

    /**
     * Sets the list of protocols that will be intercepted.
     *
     * @param protocolsToIntercept The list of protocols that will be intercepted.
     */
    public void setProtocolsToIntercept(List<String> protocolsToIntercept)
    {
        this.protocolsToIntercept = protocolsToIntercept;
    }

    /**
     * Sets the list of protocols that will be intercepted.
     *
     * @param protocolsToIntercept The list of protocols that will be intercepted.
     */
    public void setProtocolsToIntercept(String[] protocolsToIntercept)
    {
        // just for convenience (use String[] instead of List<String>)
        this.protocolsToIntercept = Arrays.asList(protocolsToIntercept);
    }
}
