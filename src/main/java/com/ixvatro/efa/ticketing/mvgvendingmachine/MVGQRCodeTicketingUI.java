/*
 * Builds the details view for the drawable-based tickets as a vertical layout. It holds the title,
 * then the ticket picture when the ticket carries an extension with a positive drawable id, then
 * an optional hint text. The welcome dialog is null, and the constructor ignores its argument.
 */
package com.ixvatro.efa.ticketing.mvgvendingmachine;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ui.views.ticket.TicketingUIHelper;

public class MVGQRCodeTicketingUI extends MobileTicketingUI  {

    public MVGQRCodeTicketingUI(MVGQRCodeTicketing mvgQRCodeTicketing) {

    }

    @Override
    public Dialog generateWelcomeView(Context context, AuthenticatorCallback callback) {
        return null;
    }

    @Override
    public boolean showButtonbarOnAdditionalticketOptionsView() {
        return false;
    }

    @Override
    public LinearLayout generateTicketDetailsView(Ticket ticket, Context context, TicketDetailsViewCallback ticketDetailsViewCallback) {

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TicketingUIHelper.addTitleView(layout,ticket.getTitle(),false);

        ImageView iv=new ImageView(context);

        // Tickets lacking the extension, or whose id is 0 because no drawable matched their UID,
        // show only the title and the hint.
        if (ticket.getTicketExtension()!=null){
            if (ticket.getTicketExtension() instanceof MVGQRCodeTicketExtension){
                MVGQRCodeTicketExtension ex=(MVGQRCodeTicketExtension) ticket.getTicketExtension();
                int resID=ex.getDrawableId();
                if (resID>0){
                    LinearLayout.LayoutParams lp= UIHelper.generateLLParamsMatchParentWrapContent();
                    iv.setImageResource(resID);
                    // Width and height are both reset to wrap content, so the image keeps its own
                    // size and is centred rather than stretched to the parent's width.
                    lp.height=LinearLayout.LayoutParams.WRAP_CONTENT;
                    lp.width=LinearLayout.LayoutParams.WRAP_CONTENT;
                    lp.gravity=Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
                    lp.bottomMargin=20;
                    lp.topMargin=20;
                    // A gray backing with 40 px padding on every side frames the picture.
                    iv.setBackgroundColor(Color.GRAY);
                    iv.setPadding(40,40,40,40);
                    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    iv.setLayoutParams(lp);
                    layout.addView(iv);

                }
            }
        }


        // The hint is looked up by name at runtime. getIdentifier returns 0 when the app defines
        // no such string, and then no text view is added.
        int hintResID=context.getResources().getIdentifier("ticket_purchase_hint","string",context.getPackageName());


        if (hintResID>0){
            TextView txtView=TicketingUIHelper.generateInformationView(context,context.getString(hintResID));

            txtView.setGravity(Gravity.BOTTOM);
            txtView.setPadding(0,0,0,20);
            layout.addView(txtView);


        }

        return layout;

    }
}
