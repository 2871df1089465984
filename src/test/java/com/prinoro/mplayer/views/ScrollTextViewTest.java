/*
 * Checks ScrollTextView's own touch handling with hand-made events, after a fixed measure and
 * layout to 200 by 100. A drag scrolls the text by the finger's travel, held between 0 and content
 * height minus view height. A text that fits does not scroll. Taps close enough together are
 * reported once as a double click.
 */
package com.prinoro.mplayer.views;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.prinoro.mplayer.AppTest;

import org.junit.Test;

public class ScrollTextViewTest extends AppTest {
    private static MotionEvent event(long t, int action, float x, float y) {
        // Each event uses its own time as its down time, so the double-click timing rests on the t
        // values alone.
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    @Test
    public void dragScrollsWithinTheTextAndDoubleTapIsReported() {
        ScrollTextView view = new ScrollTextView(host.app);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append("line ").append(i).append('\n');
        }
        view.setText(text);
        view.setVerticalScrollBarEnabled(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
        int bottom = view.getContentHeight() - view.getHeight();

        view.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 50, 90));
        view.onTouchEvent(event(10, MotionEvent.ACTION_MOVE, 52, 30));
        // The finger moved up 60 pixels, from 90 to 30, and the text scrolls by the same 60.
        assertEquals(60, view.getScrollY());
        view.onTouchEvent(event(20, MotionEvent.ACTION_MOVE, 52, -5000));
        assertEquals(bottom, view.getScrollY());          // no further than the text
        view.onTouchEvent(event(30, MotionEvent.ACTION_UP, 52, -5000));
        view.onTouchEvent(event(40, MotionEvent.ACTION_DOWN, 50, 10));
        view.onTouchEvent(event(50, MotionEvent.ACTION_MOVE, 50, 9000));
        assertEquals(0, view.getScrollY());
        view.onTouchEvent(event(60, MotionEvent.ACTION_UP, 50, 9000));

        // a text shorter than the view stays where it is
        view.setLayoutParams(new ViewGroup.LayoutParams(200, 100));
        // One line fits in the 100-pixel height, so the same 60-pixel drag leaves the scroll at 0.
        view.setText("line");
        view.onTouchEvent(event(70, MotionEvent.ACTION_DOWN, 50, 90));
        view.onTouchEvent(event(80, MotionEvent.ACTION_MOVE, 52, 30));
        assertEquals(0, view.getScrollY());
        view.onTouchEvent(event(90, MotionEvent.ACTION_UP, 52, 30));

        int[] doubleClicks = {0};
        // The pre-increment counts each call and also makes the lambda return true every time.
        view.setOnDoubleClickListener(v -> ++doubleClicks[0] > 0);
        for (long t : new long[] {1000, 1200, 1500, 2000}) {
            view.onTouchEvent(event(t, MotionEvent.ACTION_DOWN, 50, 50));
            view.onTouchEvent(event(t + 10, MotionEvent.ACTION_UP, 50, 50));
        }
        // ups at 1010 and 1210 make one; 1510 starts a new pair, and 2010 is too late for it
        assertEquals(1, doubleClicks[0]);
    }
}
