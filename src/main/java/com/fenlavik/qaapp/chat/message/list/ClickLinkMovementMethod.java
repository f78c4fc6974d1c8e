/*
 * Handles taps on links in a TextView's spannable text. On touch-down over a ClickableSpan it
 * selects that span and records the time. On touch-up over a span it calls onClick only if the
 * press was short. Touches that miss every link clear the selection and pass to
 * LinkMovementMethod.
 */
package com.fenlavik.qaapp.chat.message.list;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

// Link clicks only fire when the finger is lifted within CLICK_DELAY of touching down
public class ClickLinkMovementMethod extends LinkMovementMethod {
    private static final long CLICK_DELAY = 500L;

    private static ClickLinkMovementMethod sInstance;
    /**
     * Time of the last touch-down over a link; widgets sharing the getInstance object share this
     * one timestamp as well.
     */
    private long lastClickTime;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Subtracting padding and adding scroll turns the touch point into layout coordinates,
            // so the line and character offset found below match the text under the finger.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    // Example: down at 1000 ms and up at 1300 ms gives 300 < 500, so the link
                    // clicks; up at 1600 ms gives 600, and the event is still consumed but no
                    // click fires.
                    if (System.currentTimeMillis() - lastClickTime < CLICK_DELAY) {
                        link[0].onClick(widget);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));

                    lastClickTime = System.currentTimeMillis();
                }
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    public static ClickLinkMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new ClickLinkMovementMethod();
        }
        return sInstance;
    }
}
