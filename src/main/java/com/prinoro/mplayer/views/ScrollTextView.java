/*
 * Text view that scrolls its content by vertical drag and reports double taps. Every touch event
 * goes first to the nested ViewScroller; once it claims a drag, the event stops there. Otherwise
 * an ACTION_UP may fire the double-click listener, and anything left passes to TextView.
 * ViewScroller snapshots the start point, scroll offset, view height and content height on
 * ACTION_DOWN and scrolls relative to them on each move, so a drag is always measured from where
 * it began.
 */
package com.prinoro.mplayer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class ScrollTextView extends TextView {

    private static final int DOUBLE_CLICK_TIMEOUT_MS = 250;

    private ViewScroller mScroller;
    private long mLastTimeMs = 0;
    private OnDoubleClickListener mDblClickListener = null;

    public ScrollTextView(Context context) {
        super(context);
        mScroller = new ViewScroller(this);
    }

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new ViewScroller(this);
    }

    public ScrollTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new ViewScroller(this);
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        mDblClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed;
        // The scroller sees every event first; a drag's final ACTION_UP is claimed there, so it
        // never counts toward a double tap.
        if (mScroller.onTouch(event)) {
            consumed = true;
        } else {
            consumed = false;

            if (mDblClickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
                long ms = event.getEventTime();
                // Two ups within 250 ms make a double tap, and resetting to 0 stops a third quick
                // tap from firing again: ups at 1000 and 1200 fire the listener, and one at 1300
                // only records its time.
                if (ms - mLastTimeMs < DOUBLE_CLICK_TIMEOUT_MS) {
                    mLastTimeMs = 0;
                    consumed = mDblClickListener.onDoubleClick(this);
                } else {
                    mLastTimeMs = ms;
                }
            }
            // If the listener returns false, the up still gets TextView's own handling.
            if (!consumed) {
                consumed = super.onTouchEvent(event);
            }
        }
        return consumed;
    }

    @Override
    public int getPaddingTop() {
        // Reports the text Layout's padding rather than the view's own.
        return getLayout().getTopPadding();
    }

    @Override
    public int getPaddingBottom() {
        return getLayout().getBottomPadding();
    }

    public int getContentHeight() {
        // Full scrollable height of the text, which the scroller caps scrolling against.
        return computeVerticalScrollRange();
    }


    static class ViewScroller {

        /**
         * A drag starts only when vertical travel exceeds 5 px and horizontal travel is under 5
         * times it: dx 20 with dy 10 starts one, dx 60 with dy 10 does not.
         */
        private static final int MAX_INITIAL_X_Y_RATIO = 5;
        private static final int MIN_INITIAL_MOVE_DISTANCE_Y = 5;

        private final ScrollTextView mView;
        private boolean mActive = false;
        private boolean mMoving = false;
        private float mStartX;
        private float mStartY;
        private int mStartScrollPos;
        private int mViewHeight;
        private int mContentHeight;

        ViewScroller(ScrollTextView v) {
            mView = v;
        }

        public boolean onTouch(MotionEvent event) {
            boolean handled;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    handled = handleDownEvent(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    handled = handleMoveEvent(event);
                    break;
                case MotionEvent.ACTION_UP:
                    handled = handleUpEvent(event);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    handled = handleCancelEvent(event);
                    break;
                default:
                    handled = false;
            }

            return handled;
        }

        private boolean handleDownEvent(MotionEvent event) {
            // With the vertical scroll bar disabled, mActive stays false and no move is ever
            // claimed.
            if (mView.isVerticalScrollBarEnabled()) {
                mStartX = event.getX();
                mStartY = event.getY();
                mStartScrollPos = mView.getScrollY();

                mViewHeight = mView.getHeight();
                mContentHeight = mView.getContentHeight();

                mActive = true;
                mMoving = false;
            }
            // Never claims the down, so TextView still receives it.
            return false;
        }

        private boolean handleMoveEvent(MotionEvent event) {
            boolean handled;

            // dy is measured from the down point, not the previous move, so each scroll is an
            // offset from mStartScrollPos.
            int dy = (int) (event.getY() - mStartY);

            if (mMoving) {
                handled = true;
                scrollV(dy);
            } else {
                float dx = event.getX() - mStartX;

                if (mActive
                        && Math.abs(dy) > MIN_INITIAL_MOVE_DISTANCE_Y
                        && Math.abs(dx / dy) < MAX_INITIAL_X_Y_RATIO) {
                    handled = true;
                    mMoving = true;
                    scrollV(dy);
                } else {
                    handled = false;
                }
            }
            return handled;
        }

        private boolean handleUpEvent(MotionEvent event) {
            // The up is claimed only after a drag, so plain taps fall through to the double-tap
            // check.
            boolean result = mMoving;
            mMoving = false;
            mActive = false;
            return result;
        }

        private boolean handleCancelEvent(MotionEvent event) {
            return handleUpEvent(event);
        }

        /**
         * Clamps the scroll between 0 and content height minus view height. With content 1000 and
         * view 400, start 100 and dy -700 gives 600, and dy 150 gives 0. A text shorter than the
         * view stays at 0.
         */
        private void scrollV(int dy) {
            int pos = Math.min(mStartScrollPos - dy, mContentHeight - mViewHeight);
            pos = Math.max(0, pos);
            mView.scrollTo(0, pos);
        }
    }
}
