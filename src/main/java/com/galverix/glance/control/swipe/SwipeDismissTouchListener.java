/*
 * Turns a mostly horizontal drag on a dismissable list row into a swipe. ACTION_DOWN finds the row
 * and starts a VelocityTracker. ACTION_MOVE decides, once the drag passes the touch slop, that a
 * swipe has begun, then moves and fades the row. ACTION_UP either animates the row off the list or
 * slides it back. Rows that finish sliding out are queued in pendingViews and pendingPositions and
 * flushed together by processPendingDismisses, which the main-looper handler runs dismissDelay
 * after the latest slide-out; the scroll listener and onTouch share the paused flag.
 */
package com.galverix.glance.control.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galverix.glance.control.swipe.adapter.ListViewWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Swipe to dismiss for the rows of a list. A row dragged sideways past half the list's width, or
 * flung sideways, slides out: onPendingDismiss is called at once, and onDismiss after the dismiss
 * delay or on processPendingDismisses. A shorter drag slides the row back.
 */
public class SwipeDismissTouchListener<T extends ListViewWrapper> implements View.OnTouchListener {

    public interface SwipeCallback<T> {
        boolean canDismiss(int position);

        void onPendingDismiss(T view, int position);

        void onDismiss(T view, int position);
    }

    private final T listView;
    private final SwipeCallback<T> callback;
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;
    /**
     * Starts at 0, so without setDismissDelay the pending rows are flushed on the next main-loop
     * pass after a slide-out.
     */
    private long dismissDelay;
    /**
     * Written only by the scroll listener; while it is true a new touch is not tracked and moves
     * are ignored.
     */
    private boolean paused;

    // the row being touched, and where the touch started
    private View downView;
    private int downPosition;
    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * The signed slop at the moment the swipe was recognised, subtracted from deltaX so the row
     * starts moving from there instead of jumping by the slop.
     */
    private int swipingSlop;
    /**
     * Non-null only between an accepted ACTION_DOWN and reset; MOVE, UP and CANCEL treat null as a
     * gesture that is not being tracked.
     */
    private VelocityTracker velocityTracker;

    // rows that slid out and wait for onDismiss
    private final List<View> pendingViews = new ArrayList<>();
    /**
     * Kept in step with pendingViews: both are added to in the same onAnimationEnd and cleared
     * together.
     */
    private final List<Integer> pendingPositions = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Always posted right after removeCallbacks, so only the latest slide-out's delay counts and
     * each new slide-out pushes the flush back.
     */
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            processPendingDismisses();
        }
    };

    public SwipeDismissTouchListener(T listView, SwipeCallback<T> callback) {
        this.listView = listView;
        this.callback = callback;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void setDismissDelay(long dismissDelay) {
        this.dismissDelay = dismissDelay;
    }

    // Swiping is paused while the list scrolls, so a scroll does not also move a row.
    public Object makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only SCROLL_STATE_TOUCH_SCROLL pauses; a fling or an idle list clears the flag,
                // so a touch during a fling can start a swipe.
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    public boolean hasPendingDismisses() {
        return !pendingPositions.isEmpty();
    }

    /**
     * Calls onDismiss for every row that slid out, from the last position to the first so that a
     * removal does not shift the positions still to come. The rows are put back in place, since
     * the list reuses them.
     */
    public void processPendingDismisses() {
        // Cancels the delayed flush, so a direct call is not followed by a second run with nothing
        // queued.
        handler.removeCallbacks(dismissRunnable);
        // Copied and both lists cleared before any onDismiss, so a callback that changes the
        // adapter or starts another dismiss sees empty lists. Example: pending positions 2, 5, 3
        // are dismissed as 5, 3, 2.
        List<Integer> positions = new ArrayList<>(pendingPositions);
        for (View view : pendingViews) {
            view.setTranslationX(0);
            view.setAlpha(1);
        }
        pendingViews.clear();
        pendingPositions.clear();
        Collections.sort(positions, Collections.reverseOrder());
        for (int position : positions) {
            callback.onDismiss(listView, position);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Clamped to 1 so the alpha formula never divides by zero before the list has a width.
        int viewWidth = Math.max(listView.getWidth(), 1);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused)
                    return false;
                downView = findChild((int) event.getX(), (int) event.getY());
                if (downView != null) {
                    downPosition = listView.getChildPosition(downView);
                    // A row the adapter cannot place, or one the callback refuses, leaves downView
                    // null and no tracker, so the rest of the gesture is ignored.
                    if (downPosition != ListView.INVALID_POSITION && callback.canDismiss(downPosition)) {
                        downX = event.getRawX();
                        downY = event.getRawY();
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    } else {
                        downView = null;
                    }
                }
                // the list still gets the touch, for clicks and scrolling
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || paused)
                    break;
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // A swipe starts once horizontal travel passes the slop and vertical travel is
                // under half of it. Example with slop 16: deltaX 30 and deltaY 10 starts a swipe;
                // deltaX 30 and deltaY 20 does not.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    swipingSlop = deltaX > 0 ? slop : -slop;
                    // Keeps parent views from taking over the rest of the gesture; reset releases
                    // this again.
                    listView.requestDisallowInterceptTouchEvent(true);
                    // the list drops the press, so the swipe is not taken for a click
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listView.getListView().onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    // Alpha falls linearly to 0 at half the list width, the same distance that
                    // dismisses on release. Example with width 1000: deltaX 250 gives alpha 0.5,
                    // and 500 or more gives 0.
                    downView.setTranslationX(deltaX - swipingSlop);
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null)
                    break;
                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                // Units of 1000 give pixels per second, the units of the ViewConfiguration fling
                // limits.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // A drag past half the width dismisses toward the drag, whatever its speed.
                if (swiping && Math.abs(deltaX) > viewWidth / 2) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (swiping && minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && (velocityX < 0) == (deltaX < 0)) {
                    // A fling counts only if its speed is within the system limits, it is more
                    // horizontal than vertical and its sign matches the drag's; a quick flick back
                    // toward the start slides the row back instead.
                    dismiss = true;
                    dismissRight = velocityX > 0;
                }
                // Read before reset clears swiping; returning true for a swipe keeps the list from
                // treating the release as a click.
                boolean consumed = swiping;
                if (dismiss) {
                    // Copied into finals because reset below clears downView and downPosition long
                    // before the animation ends.
                    final View view = downView;
                    final int position = downPosition;
                    view.animate().translationX(dismissRight ? viewWidth : -viewWidth).alpha(0)
                            .setDuration(animationTime).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Removes this end handler, so a later animation on the same
                                    // reused row view does not queue it again.
                                    view.animate().setListener(null);
                                    pendingViews.add(view);
                                    pendingPositions.add(position);
                                    callback.onPendingDismiss(listView, position);
                                    handler.removeCallbacks(dismissRunnable);
                                    // Rescheduled from each slide-out, so a quick series of
                                    // dismisses arrives in one processPendingDismisses call.
                                    handler.postDelayed(dismissRunnable, dismissDelay);
                                }
                            });
                } else if (swiping) {
                    slideBack();
                }
                // Runs on every tracked UP, even while the slide-out animation is still playing.
                reset();
                return consumed;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null)
                    break;
                // A cancel never dismisses; a row that had moved is animated back to its place.
                if (swiping)
                    slideBack();
                reset();
                break;
            }
        }
        return false;
    }

    /**
     * Returns the first on-screen row whose hit rect contains the point, or null for a point that
     * falls on no row.
     */
    private View findChild(int x, int y) {
        Rect rect = new Rect();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y))
                return child;
        }
        return null;
    }

    private void slideBack() {
        downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
    }

    /**
     * Puts the listener back in its idle state between gestures; the tracker is recycled because
     * VelocityTracker.obtain takes it from a shared pool.
     */
    private void reset() {
        if (velocityTracker != null)
            velocityTracker.recycle();
        velocityTracker = null;
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
        listView.requestDisallowInterceptTouchEvent(false);
    }
}
