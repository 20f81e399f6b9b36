package com.lorberix;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of swipeable cards over a ListAdapter. Adapter position 0 is the top card, position 1
 * (if any) lies beneath it. The top card follows a horizontal drag with a slight rotation and is
 * either put back (OnSwipeListener.onSwipeReset) or thrown out to the left or right
 * (onSwipedLeft/onSwipedRight) when released past a threshold or flung. The listener is expected
 * to remove the swiped item from the adapter, which brings up the next card. A tap on the top
 * card (its own click) is reported as an item click (performItemClick). Only enabled adapter
 * items (ListAdapter.isEnabled) can be swiped or clicked.
 */
public class SwipeCardView extends AdapterView<ListAdapter> {
    private static final String TAG = "SwipeCardView";

    /**
     * The direction values are signs, so direction times a distance gives the throw target in
     * swipeAway.
     */
    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_LEFT = -1;
    public static final int DIRECTION_RIGHT = 1;

    /** Number of cards built at a time: the top one and the one beneath it. */
    private static final int MAX_VISIBLE = 2;
    /** Part of the width a card must be dragged to be swiped away. */
    private static final float SWIPE_THRESHOLD = 0.3f;
    /** Rotation in degrees of a card dragged by the full width. */
    private static final float MAX_ROTATION = 15f;
    /** A fling must be this many times the system's minimum fling velocity. */
    private static final int FLING_FACTOR = 8;
    /**
     * Both the fly-out and the spring-back last this long.
     */
    private static final long ANIMATION_MS = 200;

    private ListAdapter mAdapter;
    /**
     * Any adapter change, including an invalidation, rebuilds the cards.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onInvalidated() {
            refresh();
        }
    };
    private OnSwipeListener mOnSwipeListener;
    /**
     * Set on every card: a tap on the top card is an item click. It also makes the card take the
     * touches, so they never reach the card beneath.
     */
    private final View.OnClickListener mCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps on the card beneath, or taps during an animation, are dropped.
            if (v == getSelectedView() && !mAnimating) {
                click();
            }
        }
    };

    /** The card views, top card first; each with the adapter item it was built for. */
    private final List<View> mCards = new ArrayList<View>();
    private final List<Object> mCardItems = new ArrayList<Object>();

    private final int mTouchSlop;
    private final int mFlingVelocity;
    private final int mMaxFlingVelocity;
    private VelocityTracker mVelocityTracker;
    /**
     * This pointer's moves drive the drag. It is INVALID_POINTER_ID when no gesture is tracked.
     */
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    private float mDownX;
    private float mDownY;
    private boolean mTracking;
    private boolean mDragging;
    private boolean mAnimating;

    public SwipeCardView(Context context) {
        this(context, null);
    }

    public SwipeCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        // Example: a device minimum of 50 px/s makes a fling need more than 400 px/s.
        mFlingVelocity = configuration.getScaledMinimumFlingVelocity() * FLING_FACTOR;
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    // adapter

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is detached so its changes no longer rebuild this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // Clearing first empties mCardItems, so refresh can reuse no view built by the old
        // adapter.
        clearCards();
        refresh();
    }

    @Override
    public int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    /**
     * The top card, or null when there is none.
     */
    @Override
    public View getSelectedView() {
        return mCards.isEmpty() ? null : mCards.get(0);
    }

    /**
     * The top card is always adapter position 0; there is nothing else to select.
     */
    @Override
    public void setSelection(int position) {
        LOG.d(TAG, "setSelection(" + position + ") ignored");
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    /**
     * True while a card flies out or springs back.
     */
    public boolean isAnimating() {
        return mAnimating;
    }

    /**
     * Puts the top card back in place (ending a drag) and lays the cards out again. A card that is
     * already flying out is left to finish.
     */
    public void reset() {
        // Ends the drag first, so later moves of the same gesture do nothing.
        endTracking();
        if (mAnimating) {
            return;
        }
        View top = getSelectedView();
        // The listener is told only if the card was actually off centre, with the side it was on.
        if (top != null && ViewHelper.getTranslationX(top) != 0) {
            int direction = directionOf(ViewHelper.getTranslationX(top));
            ViewHelper.setTranslationX(top, 0);
            ViewHelper.setRotation(top, 0);
            if (mOnSwipeListener != null) {
                mOnSwipeListener.onSwipeReset(this, top, 0, direction);
            }
        }
        requestLayout();
        invalidate();
    }

    /**
     * Rebuilds the card views from the adapter. A view is kept when the adapter still has the same
     * item (a person) at the same place; status cards, which have no item, are always rebuilt.
     */
    private void refresh() {
        // At most MAX_VISIBLE cards are built, whatever the adapter count.
        int count = mAdapter == null ? 0 : Math.min(mAdapter.getCount(), MAX_VISIBLE);
        List<View> cards = new ArrayList<View>();
        List<Object> items = new ArrayList<Object>();

        for (int position = 0; position < count; position++) {
            Object item = mAdapter.getItem(position);
            View view = null;
            // Compared by identity: the adapter keeps its item objects, and Person.equals cannot
            // take a null.
            for (int i = 0; item != null && i < mCardItems.size(); i++) {
                if (mCardItems.get(i) == item) {
                    view = mCards.get(i);
                    break;
                }
            }
            if (view == null) {
                view = mAdapter.getView(position, null, this);
                // Only new views get the listener; reused views already have it.
                view.setOnClickListener(mCardClickListener);
            }
            cards.add(view);
            items.add(item);
        }

        // A drag on a card that is gone cannot go on.
        if (mTracking && (cards.isEmpty() || cards.get(0) != getSelectedView())) {
            endTracking();
        }

        // Reused views are removed as well and added back below, keeping their translation and
        // rotation.
        clearCards();
        mCards.addAll(cards);
        mCardItems.addAll(items);

        // The card beneath is added first, so the top card is drawn over it.
        for (int i = mCards.size() - 1; i >= 0; i--) {
            View card = mCards.get(i);
            ViewGroup.LayoutParams params = card.getLayoutParams();
            if (params == null) {
                params = generateDefaultLayoutParams();
            }
            // Adding in layout skips a layout request for each card; a single requestLayout
            // follows.
            addViewInLayout(card, -1, params, true);
        }

        requestLayout();
        invalidate();
    }

    private void clearCards() {
        removeAllViewsInLayout();
        mCards.clear();
        mCardItems.clear();
    }

    // layout

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Every card gets exactly the padded area. The clamp keeps the size from going negative
        // when padding exceeds the view.
        int childWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int childHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childLeft = getPaddingLeft();
        int childTop = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // All cards sit in the same place; only translation and rotation move the top card.
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                    childTop + child.getMeasuredHeight());
        }
    }

    // touch

    private boolean canSwipe() {
        // isEnabled(0) keeps disabled top items from being swiped or clicked. mAnimating blocks
        // new gestures until an animation ends.
        return !mAnimating && !mCards.isEmpty() && mAdapter != null && mAdapter.getCount() > 0
                && mAdapter.isEnabled(0);
    }

    private void startTracking(MotionEvent ev) {
        // Only the first pointer of the gesture is followed; extra fingers are ignored.
        mActivePointerId = ev.getPointerId(0);
        mDownX = ev.getX();
        mDownY = ev.getY();
        mTracking = true;
        mDragging = false;
        // One tracker is reused across gestures until endTracking recycles it.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void endTracking() {
        mTracking = false;
        mDragging = false;
        mActivePointerId = MotionEvent.INVALID_POINTER_ID;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            // A recycled tracker must not be touched again, so the reference is dropped.
            mVelocityTracker = null;
        }
    }

    /**
     * Notes how far the pointer moved and starts a drag once it went far enough sideways.
     * @return the horizontal distance from the down event, or NaN if the pointer is unknown
     */
    private float track(MotionEvent ev) {
        int index = ev.findPointerIndex(mActivePointerId);
        // The tracked pointer has lifted. Callers skip the move on NaN.
        if (index < 0) {
            return Float.NaN;
        }
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(ev);
        }
        float dx = ev.getX(index) - mDownX;
        float dy = ev.getY(index) - mDownY;
        // A drag starts only when sideways movement passes the slop and exceeds vertical movement,
        // so vertical scrolling stays with the parent.
        if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mDragging = true;
            if (getParent() != null) {
                // Once dragging, the parent may no longer take the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            View top = getSelectedView();
            // The pivot at the bottom centre makes the card swing about its bottom edge.
            ViewHelper.setPivotX(top, top.getWidth() / 2f);
            ViewHelper.setPivotY(top, top.getHeight());
        }
        return dx;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            if (canSwipe()) {
                startTracking(ev);
            }
            // The down event is never taken, so the card can still receive a plain tap as its own
            // click.
            return false;

        case MotionEvent.ACTION_MOVE:
            if (mTracking && canSwipe()) {
                track(ev);
                // Returning true takes the gesture from the card. The card gets CANCEL, and later
                // events come to onTouchEvent.
                return mDragging;
            }
            return false;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // A child handled this gesture (a button on the card).
            endTracking();
            return false;

        default:
            return mDragging;
        }
    }

    /**
     * Gets the gesture when no card took the down event (a touch beside the cards), and a drag
     * once onInterceptTouchEvent took it from the card.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            if (!canSwipe()) {
                return false;
            }
            startTracking(ev);
            // Claiming the down event is needed to receive the rest of the gesture.
            return true;

        case MotionEvent.ACTION_MOVE:
            if (mTracking && canSwipe()) {
                float dx = track(ev);
                if (mDragging && !Float.isNaN(dx)) {
                    move(dx);
                }
            }
            return mTracking;

        case MotionEvent.ACTION_UP:
            // A release without a drag does nothing here. Clicks only come through the card's own
            // listener.
            if (mDragging) {
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                }
                // release reads the tracker and mActivePointerId, so it must run before
                // endTracking clears them.
                release();
            }
            endTracking();
            return true;

        case MotionEvent.ACTION_CANCEL:
            if (mDragging) {
                // A cancelled drag never swipes; the card is put back.
                springBack();
            }
            endTracking();
            return true;

        default:
            return mTracking;
        }
    }

    private void move(float dx) {
        View top = getSelectedView();
        // At least 1, so the rotation and transparency divisions work before the first layout.
        int width = Math.max(1, getWidth());
        ViewHelper.setTranslationX(top, dx);
        // Example: with a width of 400, dragging 200 px rotates the card 7.5 degrees.
        ViewHelper.setRotation(top, MAX_ROTATION * dx / width);
        if (mOnSwipeListener != null) {
            // Reaches 1 at the swipe threshold. With a width of 400 the threshold is 120 px, so a
            // 60 px drag gives 0.5.
            float transparency = Math.min(1f, Math.abs(dx) / (width * SWIPE_THRESHOLD));
            mOnSwipeListener.onSwipeMovement(this, top, 0, directionOf(dx), transparency);
        }
    }

    private void release() {
        View top = getSelectedView();
        float dx = ViewHelper.getTranslationX(top);
        float vx = 0;
        float vy = 0;
        if (mVelocityTracker != null) {
            // Velocities are in px per second, capped at the system maximum.
            mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
            vx = mVelocityTracker.getXVelocity(mActivePointerId);
            vy = mVelocityTracker.getYVelocity(mActivePointerId);
        }
        boolean far = Math.abs(dx) > getWidth() * SWIPE_THRESHOLD;
        // A fling counts only if it is mainly horizontal and goes toward the side the card is
        // already on. A fling back toward the centre springs back.
        boolean flung = Math.abs(vx) > mFlingVelocity && Math.abs(vx) > Math.abs(vy)
                && (vx > 0) == (dx > 0);
        // A card at rest is never thrown, since it has no direction.
        if (dx != 0 && (far || flung)) {
            swipeAway(top, directionOf(dx));
        }
        else {
            springBack();
        }
    }

    private void click() {
        if (canSwipe()) {
            // The top card is always position 0.
            performItemClick(getSelectedView(), 0, mAdapter.getItemId(0));
        }
    }

    private static int directionOf(float dx) {
        return dx > 0 ? DIRECTION_RIGHT : (dx < 0 ? DIRECTION_LEFT : DIRECTION_NONE);
    }

    private void springBack() {
        final View top = getSelectedView();
        if (top == null) {
            return;
        }
        if (mOnSwipeListener != null) {
            // The listener hears of the reset before the card moves, while the direction is still
            // known.
            mOnSwipeListener.onSwipeReset(this, top, 0, directionOf(ViewHelper.getTranslationX(top)));
        }
        // Blocks new gestures and clicks until the card is back.
        mAnimating = true;
        ViewPropertyAnimator.animate(top).translationX(0).rotation(0).setDuration(ANIMATION_MS)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mAnimating = false;
                    }
                });
    }

    /**
     * Throws the card out of view, then tells the listener.
     */
    private void swipeAway(final View top, final int direction) {
        if (mOnSwipeListener != null) {
            // Full transparency is reported so the listener can show the complete indicator before
            // the card flies.
            mOnSwipeListener.onSwipeMovement(this, top, 0, direction, 1f);
        }
        // Example: a 400 px view with a 400 px card throws it 800 px, or -800 px to the left,
        // which is well past the edge.
        float target = direction * (getWidth() + top.getWidth());
        mAnimating = true;
        ViewPropertyAnimator.animate(top).translationX(target).rotation(direction * MAX_ROTATION)
                .setDuration(ANIMATION_MS)
                .setListener(new AnimatorListenerAdapter() {
                    // The end callback's work runs at most once per throw.
                    private boolean mDone;

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (mDone) {
                            return;
                        }
                        mDone = true;
                        mAnimating = false;
                        // Hidden before the listener runs, and shown again below only if the card
                        // is kept.
                        top.setVisibility(View.INVISIBLE);
                        LOG.d(TAG, "Swiped " + (direction == DIRECTION_RIGHT ? "right" : "left"));
                        if (mOnSwipeListener != null) {
                            if (direction == DIRECTION_RIGHT) {
                                mOnSwipeListener.onSwipedRight(SwipeCardView.this, top, 0, direction);
                            }
                            else {
                                mOnSwipeListener.onSwipedLeft(SwipeCardView.this, top, 0, direction);
                            }
                        }
                        // The listener normally removes the item; if the card is still here it
                        // comes back.
                        if (mCards.contains(top)) {
                            ViewHelper.setTranslationX(top, 0);
                            ViewHelper.setRotation(top, 0);
                            top.setVisibility(View.VISIBLE);
                            if (mOnSwipeListener != null) {
                                mOnSwipeListener.onSwipeReset(SwipeCardView.this, top, 0, direction);
                            }
                        }
                    }
                });
    }

    @Override
    protected void onDetachedFromWindow() {
        // A gesture cut off by detaching leaves a tracker behind; it is recycled here.
        endTracking();
        super.onDetachedFromWindow();
    }
}
