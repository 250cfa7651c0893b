/*
 * Builds one graph per pollutant entry of the current AQI data inside the polGraphBlock layout,
 * and scrolls all of the graphs sideways together. The constructor inflates the graph rows,
 * registers this controller with each GraphModel, records the longest duration, and then becomes
 * the container's touch listener. Touches pass through onTouch, which decides whether the parent
 * may intercept them, and then go to a GestureDetector whose listener calls scroll or fling. Both
 * update one shared offset and redraw every graph; while a fling runs, getScrollOffset advances
 * the OverScroller and schedules further redraws.
 */
package com.fendenex.aqicn.airwidget.views.subviews;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.common.i18n;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.model.GraphModel;
import com.fendenex.aqicn.airwidget.views.wgtviews.PollutantGraphView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphViewController  implements View.OnTouchListener {
    private static final String TAG = "[GraphViewController] ";
    /**
     * Every graph view built by the constructor. invalidate and postInvalidateDelayed walk this
     * list, so all graphs redraw with the same offset.
     */
    private ArrayList<PollutantGraphView> graphViews = new ArrayList<PollutantGraphView> ();
    /**
     * Set when a press lands in the middle 80% of the width. Cleared once the move turns out to be
     * mostly vertical.
     */
    private boolean isTouching;
    /**
     * Set once a move is judged horizontal; after that the parent stays blocked from intercepting
     * until ACTION_UP or ACTION_CANCEL.
     */
    private boolean isScrolling;
    /**
     * Shared horizontal offset in pixels. scroll clamps it through checkOffset, but during a fling
     * it follows the OverScroller and may overshoot.
     */
    private float xScrollOffset = 0;
    /**
     * Longest GraphModel duration seen; getMaxOffset turns it into the scroll limit.
     */
    private float mMaxDuration;
    private float startTouchX;
    private float startTouchY;

    private OverScroller mScroller;
    private GestureDetector gestureDetector;

    public GraphViewController(AppModel model, View view, DisplayMetrics metrics) {
        final float scale = metrics.density;

        // Converts 9 density-independent pixels to pixels, rounded to the nearest integer: at
        // density 1.5 this is 13.5 + 0.5, so 14.
        int plotFontSizeInt = (int) (9f * scale + 0.5f);
        LinearLayout contentBlock = (LinearLayout) view.findViewById(R.id.polGraphBlock);

        LayoutInflater mInflater = (LayoutInflater) model.activity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Clears earlier content so that building again does not stack a second set of graphs
        // under the first.
        contentBlock.removeAllViews();

        mMaxDuration = 0;
        int graphCount = 0;
        try {
            JSONObject aqicn = model.settings().getAQI();

            JSONArray l = GraphModel.getPollutants(aqicn);

            LinearLayout pollutantBlock = (LinearLayout) mInflater.inflate(R.layout.pollutant_graphs_block, null);
            contentBlock.addView(pollutantBlock);
            // Each entry has its own try, so one bad entry is skipped and the rest are still
            // drawn.
            for (int i = 0; i < l.length(); i++) {
                try {
                    GraphModel graph = GraphModel.get(aqicn, l.getJSONObject(i));

                    if (graph != null) {
                        // An entry with polID "t" adds the meteo-info separator and starts a fresh
                        // block, so this entry and all that follow land under the separator.
                        if (graph.polID().compareTo("t") == 0) {
                            View sepBox = mInflater.inflate(R.layout.list_pollutant_graph_separator, null);
                            TextView txt = (TextView) sepBox.findViewById(R.id.text);
                            txt.setText(model.activity().getString(R.string.meteoinfo));

                            contentBlock.addView(sepBox);

                            pollutantBlock = (LinearLayout) mInflater.inflate(R.layout.pollutant_graphs_block, null);
                            contentBlock.addView(pollutantBlock);
                        }
                        graph.setScroller (this);
                        // Example: durations 24 and 48 leave mMaxDuration at 48.
                        mMaxDuration = Math.max (mMaxDuration, graph.duration ());

                        View pollutantBox = mInflater.inflate(R.layout.list_pollutant_graph, null);
                        PollutantGraphView g = (PollutantGraphView) pollutantBox.findViewById (R.id.graph);
                        g.setGraphInfo (graph);
                        g.setFontSize (plotFontSizeInt, scale);

                        TextView txt = (TextView) pollutantBox.findViewById(R.id.name);
                        txt.setText (i18n.getPollutantName (model.activity(), graph.polID ()));

                        graphViews.add(g);

                        pollutantBlock.addView(pollutantBox);

                        graphCount++;
                    }
                }
                catch (Exception e) {XLog.nope();}
            }
        }
        catch (Exception e) {XLog.nope();}

        XLog.nope();

        // graphCount only counts entries that produced a view, so a failed or empty AQI read shows
        // the no-data text.
        if (graphCount == 0) {
            View txtview = mInflater.inflate(R.layout.list_alterttext, null);
            TextView txt = (TextView) txtview.findViewById(R.id.text);
            txt.setText (model.activity().getString(R.string.no_data));
            contentBlock.addView(txtview);
        }

        // Installs the touch handling on contentBlock itself, so gestures anywhere over the graphs
        // scroll them.
        initScroller(model.activity(), contentBlock);

    }

    void initScroller(Context context, View view) {

        mScroller = new OverScroller(context);
        GestureListener gestureListener = new GestureListener(this);
        gestureDetector = new GestureDetector(context, gestureListener);

        view.setOnTouchListener(this);
    }

    void setMaxDuration (float d) {
        mMaxDuration = d;
    }

    /**
     * Replaces the list that invalidate and postInvalidateDelayed redraw.
     */
    void setGraphs (ArrayList<PollutantGraphView> l) {
        graphViews = l;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int w = v.getWidth();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            // Integer arithmetic: for a width of 500, presses with x below 50 or above 450 leave
            // the flags untouched. The event still reaches the gesture detector at the end.
            if ((x < w * 1 / 10) || (x > w * 9 / 10)) {// don't scroll if it's near the Y axis
                XLog.nope();
            }
            else {
                XLog.nope();
                startTouchX = x;
                startTouchY = event.getY();
                isTouching = true;
                isScrolling = false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (isTouching) {
                float vdx = event.getX()-startTouchX;
                float dx = Math.abs(vdx);
                float dy = Math.abs (event.getY()-startTouchY);
                // A 10-pixel dead zone: a move of dx 15 and dy 4 starts a scroll and blocks the
                // parent. A move of dx 5 and dy 12 gives up the touch, so the parent can scroll
                // vertically.
                if (!isScrolling && ((dx > 10) || (dy > 10))) { // decide if the intention is to scroll or not
                    if (dy > dx) { // don't scroll if the y move is larger than the x move
                        isTouching = false;
                        XLog.nope();
                    } else {
                        isScrolling = true;
                        XLog.nope();
                        v.getParent().requestDisallowInterceptTouchEvent(true);  // don't allow other view to intercept the scrolling
                    }
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            XLog.nope();
            // Hands interception back to the parent once the finger lifts.
            v.getParent().requestDisallowInterceptTouchEvent(false);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            XLog.nope();
            v.getParent().requestDisallowInterceptTouchEvent(false);
        }
        // The result decides whether the container keeps getting this gesture's later events; see
        // onDown.
        return gestureDetector.onTouchEvent(event);
    }

    private float getMaxOffset() {
        final float w = 1024f;
        // Assumes 1024 pixels show 24 duration units. A duration of 48 gives 2048 - 1024 = 1024
        // pixels of scroll; a duration of 24 or less gives 0 or less.
        float m = w / 24f * mMaxDuration;
        return m - w;
    }

    private void checkOffset () {
        final float mw = getMaxOffset ();

        // The upper bound is applied first and the lower bound second, so when the maximum is
        // negative the offset stays at 0.
        if (xScrollOffset > mw)
            xScrollOffset = mw;

        if (xScrollOffset < 0)
            xScrollOffset = 0;
    }

    public float getScrollOffset () {
        // Only while a fling is animating: pulls the current position and asks for another redraw
        // in 30 ms. The fling therefore moves on only as long as this method keeps being called.
        if (mScroller.computeScrollOffset()) {
            xScrollOffset = mScroller.getCurrX();
            postInvalidateDelayed (30);
        }

        return xScrollOffset;
    }

    /**
     * Scrolls the graphs horizontally by the given distance.
     * @param distanceX distance along the X axis
     */
    public void scroll(int distanceX) {
        XLog.nope();
        // Stops any running fling so that it does not overwrite the offset set by this drag.
        mScroller.forceFinished(true); // abort previous scroller
        // GestureDetector reports distanceX as the previous x minus the current x, so a finger
        // moving right by 20 pixels gives -20 and raises the offset by 20.
        xScrollOffset -= (float)distanceX;
        checkOffset ();

        invalidate();
    }

    /**
     * Event of velocity fling. The scroll view flings to a place according to the scrolling velocity.
     * @param velocityX velocity of X axis
     */
    public void fling(int velocityX) {
        XLog.nope();
        mScroller.forceFinished(true); // abort previous scroller
        // The fling starts from the current offset, is bounded by 0 and getMaxOffset, and may
        // overshoot horizontally by up to 50 pixels before settling.
        mScroller.fling((int) xScrollOffset, 0, velocityX, 0, 0, (int) getMaxOffset(), 0, 0, 50, 0);

        invalidate();
    }

    void invalidate () {
        for (PollutantGraphView g : graphViews) {
            g.invalidate();
        }
    }

    void postInvalidateDelayed (int t) {
        for (PollutantGraphView g : graphViews) {
            g.postInvalidateDelayed (t);
        }
    }

    /**
     * Forwards scroll and fling gestures to the controller and ignores the vertical parts.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private GraphViewController controller;

        public GestureListener(GraphViewController controller) {
            this.controller = controller;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event lets GestureDetector go on to report scrolls and
            // flings for the same gesture.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            controller.scroll((int)distanceX);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
            controller.fling((int) velocityX);
            return true;
        }

    }

}
