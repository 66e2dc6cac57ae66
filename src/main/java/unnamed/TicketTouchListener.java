/*
 * Watches touches on the ticket page and, when a finger is lifted without having dragged, shows
 * the control hint dialog with computeBillingKey as its text. touchState follows one gesture: 0
 * idle, 1 pressed, 2 moving, 3 unrecognized. UP and CANCEL return it to 0. onTouch returns false,
 * so the WebView still handles every event itself.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import de.norlalin.htd.android.lib.R;

class TicketTouchListener implements View.OnTouchListener {

    final TicketDetailFragment ticket;

    private int touchState;
    private boolean moved;
    private int downPosition;

    TicketTouchListener(TicketDetailFragment ticket) {
        this.ticket = ticket;

        touchState = 0;
        moved = false;
        downPosition = 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            moved = false;
            // The position is the sum of x and y, so only moves that change the sum count. From
            // (100, 100) to (160, 100) the sum moves by 60 and exceeds 50, while (150, 50) keeps
            // the sum at 200 and is not a drag.
            downPosition = (int) event.getX() + (int) event.getY();

            if (touchState == 0) {
                touchState = 1;
            } else {
                // A press while a gesture is still open marks the gesture unrecognized; its
                // release still shows the dialog.
                touchState = 3;
            }

            break;
        case MotionEvent.ACTION_MOVE: {
            int position = (int) event.getX() + (int) event.getY();
            if (Math.abs(downPosition - position) > 50) {
                moved = true;
            }

            if (touchState == 1 || touchState == 2) {
                touchState = 2;
            } else {
                touchState = 3;
            }

            break;
        }
        case MotionEvent.ACTION_UP:

            // a tap without a drag shows the control hint
            if (touchState != 2 || !moved) {
                touchState = 0;

                ticket.showInfoDialog(R.string.title_kontroll_hinweis, ticket.computeBillingKey(), false);
                break;
            }

            if (touchState == 2) {
                touchState = 0; // be ready for the next gesture
            } else {
                touchState = 3;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            touchState = 0; // be ready for the next gesture
            break;

        // Other actions, such as a second finger going down, mark the gesture unrecognized, so the
        // final release shows the dialog.
        default:
            touchState = 3;
            break;
        }

        return false;
    }

}
