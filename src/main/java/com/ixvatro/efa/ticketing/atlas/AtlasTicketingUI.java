/*
 * Builds the details screen for a purchased ticket: a title, the shared purchased-ticket view and,
 * for tickets carrying an AtlasTicketExtension, an image of the barcode. The image comes from the
 * Base64 barcode when that decodes to a bitmap. Otherwise it is downloaded from the barcode URL
 * and set when the request returns, after the layout has already been handed back. No welcome
 * dialog is built.
 */
package com.ixvatro.efa.ticketing.atlas;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ui.views.ticket.TicketingUIHelper;

import java.io.IOException;

public class AtlasTicketingUI extends MobileTicketingUI
{
    /**
     * Returns null, so no welcome dialog is created.
     */
    @Override
    public Dialog generateWelcomeView(final Context context, final AuthenticatorCallback callback)
    {
        return null;
    }


    @Override
    public LinearLayout generateTicketDetailsView(final Ticket ticket, final Context context, final TicketDetailsViewCallback callback)
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout retVal = new LinearLayout(context);
        retVal.setOrientation(LinearLayout.VERTICAL);
        retVal.setLayoutParams(params);

        // Base padding from the container margin dimension; the barcode image uses three times
        // this on each side.
        int padding = (int) context.getResources().getDimension(R.dimen.container_margin);

        TicketingUIHelper.addTitleView(retVal,ticket.getName(),false);

        // The shared view's own separator and title are hidden, since the ticket name was already
        // added as a title above.
        View view = TicketingUIHelper.createPurchasedTicketView(context, null, ticket);
        view.findViewById(R.id.separator).setVisibility(View.GONE);
        retVal.addView(view);
        view.findViewById(R.id.title).setVisibility(View.GONE);

        if (ticket.getTicketExtension() != null && ticket.getTicketExtension() instanceof AtlasTicketExtension) {
            AtlasTicketExtension extension = (AtlasTicketExtension) ticket.getTicketExtension();
            final ImageView iv = new ImageView(context);
            iv.setPadding(padding*3,padding*3,padding*3,padding*3);
            retVal.addView(iv);
            // b stays null when there is no Base64 barcode or when BitmapFactory cannot decode the
            // bytes; either case falls back to the barcode URL.
            Bitmap b = null;
            if (extension.getBarcode() != null) {
                byte[] data = Base64.decode(extension.getBarcode(), Base64.DEFAULT);
                b = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
                if (b != null) {
                    iv.setImageBitmap(b);
                } else if (extension.getBarcodeUrl() != null) {
                    String url = extension.getBarcodeUrl().replaceAll("%3A", ":");
                    url = url.replaceAll("%2F","/");
                    HttpRequest.request(url, new HttpListenerHelper()
                    {
                        @Override
                        public void onAborted(HttpRequest request)
                        {
                            try {
                                Log.d("Atlas","Couldn't request barcode: code:"+request.getReturnCode()+" "+request.getResponseAsString());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onResponseReceived(HttpRequest request)
                        {
                            // Reads the whole body and decodes it as a bitmap; it is set through
                            // iv.post so the ImageView is updated on the UI thread.
                            byte[] data = HttpRequest.readStreamToArray(request.getInputStream());
                            final Bitmap bb = BitmapFactory.decodeByteArray(data, 0, data.length);
                            iv.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    iv.setImageBitmap(bb);
                                }
                            });
                        }
                    });
                }
        }

        return retVal;
    }
}
