// Stand-in for the pull-to-refresh library (not on Maven Central): a small working replacement.
// A vertical layout holding a status line and the refreshable view. A downward pull that starts at
// the top of the refreshable view and is released more than 64 dp below where it started enters
// REFRESHING and calls the listener; setRefreshing() enters MANUAL_REFRESHING and calls the
// listener; onRefreshComplete() returns to RESET.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    public enum State { RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    protected final T mRefreshableView;
    private final TextView mHeader;
    private final float mThreshold;
    private final int mTouchSlop;
    private State mState = State.RESET;
    private OnRefreshListener<T> mListener;
    private float mStartY = -1;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        mThreshold = 64 * density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setPadding(0, (int) (8 * density), 0, (int) (8 * density));
        mHeader.setVisibility(GONE);
        super.addView(mHeader, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mRefreshableView = createRefreshableView(context, attrs);
        super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its top, so that a downward move is a pull. */
    protected abstract boolean isReadyForPull();

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mListener = listener;
    }

    public final State getState() {
        return mState;
    }

    public final void setRefreshing() {
        refresh(State.MANUAL_REFRESHING);
    }

    public final void onRefreshComplete() {
        setState(State.RESET);
    }

    private void refresh(State state) {
        setState(state);
        if (mListener != null)
            mListener.onRefresh(this);
    }

    private void setState(State state) {
        mState = state;
        mHeader.setVisibility(state == State.RESET ? GONE : VISIBLE);
        mHeader.setText(state == State.PULL_TO_REFRESH ? "Pull to refresh"
                : state == State.RELEASE_TO_REFRESH ? "Release to refresh" : "Loading…");
    }

    /** A pull can start only at rest with the refreshable view at its top. */
    private boolean start(MotionEvent ev) {
        mStartY = mState == State.RESET && isReadyForPull() ? ev.getY() : -1;
        return mStartY >= 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
            start(ev);
        return ev.getAction() == MotionEvent.ACTION_MOVE && mStartY >= 0 && ev.getY() - mStartY > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
            return start(ev);
        if (mStartY < 0)
            return false;
        float dy = ev.getY() - mStartY;
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            setState(dy > mThreshold ? State.RELEASE_TO_REFRESH : dy > 0 ? State.PULL_TO_REFRESH : State.RESET);
            break;
        case MotionEvent.ACTION_UP:
            mStartY = -1;
            if (dy > mThreshold)
                refresh(State.REFRESHING);
            else
                setState(State.RESET);
            break;
        case MotionEvent.ACTION_CANCEL:
            mStartY = -1;
            setState(State.RESET);
            break;
        }
        return true;
    }
}
