/*
 * Renders a scrollable bar chart of hourly pollutant values into an offscreen bitmap on a
 * background task and hands the finished bitmap back to a PollutantGraphView. drawGraphAysnc
 * allocates a white bitmap, records the view and the callback values, and starts a
 * BitmapWorkerTask. The task's doInBackground runs drawGraph on a canvas over that bitmap, and its
 * onPostExecute calls renderingDone on the UI thread. The renderingOngoing flag admits one render
 * at a time: requests made meanwhile are refused, not queued.
 */
package com.fendenex.aqicn.airwidget.views.wgtviews;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;

import com.fendenex.aqicn.airwidget.common.Pair;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.graphics.AirQualityColors;
import com.fendenex.aqicn.airwidget.model.GraphModel;

import java.util.ArrayList;

class PollutantGraphRenderer {
    private Bitmap offscreenBitmap;
    private PollutantGraphView view;
    private boolean renderingOngoing = false;

    /**
     * Runs on the UI thread from onPostExecute. The flag is cleared only after the view has taken
     * the bitmap, so no new render can replace offscreenBitmap during the hand-over.
     */
    public void renderingDone(){
        this.view.onBitmapRendered(offscreenBitmap, cbArgs);
        renderingOngoing = false;
    }

    /**
     * Values supplied by the caller, returned unchanged with the bitmap. PollutantGraphView passes
     * the bitmap width, the height and the scroll offset at request time.
     */
    private float[] cbArgs;
    /**
     * Returns true when a render was started, and false when one is still running and this request
     * is dropped.
     */
    public boolean drawGraphAysnc(PollutantGraphView view, GraphModel graph, int w, int h, float colwidth, float offsetX, float fontSize, float[] cb_args){
        boolean rendered = false;
        if(!renderingOngoing){
            renderingOngoing = true;
            // A fresh bitmap is made for each render, because the previous one now belongs to the
            // view. RGB_565 has no alpha channel, so the white erase is the opaque background the
            // bars are drawn on.
            offscreenBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(offscreenBitmap);
            offscreenBitmap.eraseColor(Color.WHITE);
            cbArgs = cb_args;
            this.view = view;
            new BitmapWorkerTask(this).execute(new RenderingArgs(graph, canvas, w, h, colwidth, offsetX, fontSize));
            // Get ready for callback.
            rendered = true;
        }
        return rendered;
    }

    /**
     * Draws on the calling thread; in this class it runs inside doInBackground. A null graph or
     * null data list leaves the canvas untouched. An exception in one entry skips only that entry,
     * and one elsewhere stops the drawing.
     */
    public void drawGraph(GraphModel graph, Canvas canvas, int w, int h, float colwidth, float offsetX, float fontSize){
        // offsetX becomes the right end of the column for hour 0, so each entry's column starts at
        // offsetX - (t + hOffset + 1) * colwidth, counting leftwards. E.g. w = 600, offsetX = -60,
        // colwidth = 20 and hOffset = 0 make offsetX 540, so t = 0 spans 520 to 538.
        offsetX = w + offsetX;
        int canvasHeight = h;
        int canvasWidth = w;
        float top_margin = 0;
        float text_height = fontSize;
        // A bottom strip one font height tall is kept for the hour and day labels.
        float bot_margin = text_height;
        try {
            if (graph != null) {
                ArrayList<Pair<Integer, Double>> data = graph.data();
                if (data == null) {
                    XLog.nope();
                    return;
                }
                // Ignore values out of boundary
                float mv = 0f;
                float lv = 0f;
                Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                boolean isMaxSet = false;

                // First pass: find the largest (mv) and smallest (lv) value among entries whose
                // column lies between -w and w, so extremes outside that range do not set the
                // scale. With no such entries, both stay 0.
                for (Pair<Integer, Double> pairs : data) {
                    float v = pairs.getRight().floatValue();
                    int t = pairs.getLeft();
                    float x = offsetX - (t + graph.hOffset() + 1) * colwidth;
                    if (x < -canvasWidth || x > w) {
                        continue;
                    }
                    if (isMaxSet == false || mv < v) {
                        mv = v;
                    }
                    if (isMaxSet == false || lv > v) {
                        lv = v;
                    }
                    // Don't forget mark isMaxSet
                    isMaxSet = true;
                }

                // Lower the floor under the data so the smallest value maps above zero. For polID
                // "p" the floor drops by 1. Otherwise a positive floor drops to 90%, e.g. 50..150
                // becomes 45..150, and an all-negative range has its ceiling moved 10% towards
                // zero instead.
                if (graph.polID().compareTo("p") == 0) {
                    lv--;
                } else {
                    if (lv > 0) {
                        lv = 9 * lv / 10;
                    } else if (mv < 0) {
                        mv = 9 * mv / 10;
                    }
                }

                // A flat range would make deltaValueLen zero and the scaling below divide by zero.
                if (mv == lv) {
                    mv = lv + 1;
                }
                boolean drawZeroLine = false;
                // A range crossing zero draws bars up and down from a zero line, and an
                // all-negative range hangs bars from the top. Every other range stands bars on the
                // bottom.
                if ((lv < 0 && mv > 0) || mv < 0) {
                    drawZeroLine = true;
                }
                float padding = 0;
                // The plot height excludes the label strip and one column width, which every bar
                // keeps as extra length. E.g. h = 200, fontSize = 10 and colwidth = 20 give 170.
                float graphHeight = canvasHeight - bot_margin - top_margin - colwidth - padding;
                float deltaValueLen = mv - lv;
                // The fraction of the plot height at which zero lies, measured from the bottom,
                // e.g. lv = -10 and mv = 30 give 0.25. For an all-negative range it exceeds 1.
                float deltaDrawPos = -lv / deltaValueLen;
                Typeface typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
                // Start drawing
                boolean first = true;
                // Second pass: for each entry in range, draw the separator, the bar, the rotated
                // value text and then the day or hour label under it.
                for (Pair<Integer, Double> pairs : data) {
                    try {
                        float v = pairs.getRight().floatValue();
                        int t = pairs.getLeft();
                        int myHour = t;
                        t += graph.hOffset();
                        float x = offsetX - (t + 1) * colwidth;
                        if (first) {
                            first = false;
                        }
                        // Ignore too left values
                        if (x < -canvasWidth || x > w) {
                            continue;
                        }

                        // The clock hour of the column, counted back from hStart; negative results
                        // are raised by whole days, e.g. hStart 5 and t 7 give -2, then 22. Zero
                        // marks midnight, where a grey separator and the day name are drawn.
                        int drawTime = graph.hStart() - t;
                        while (drawTime < 0) {
                            drawTime += 24;
                        }
                        // Draw day separation bar
                        if (drawTime == 0) {
                            mPaint.setColor(Color.GRAY);
                            RectF rect = new RectF(x, 0, x + 3, graphHeight );
                            canvas.drawRect(rect, mPaint);
                        }
                        int bgColor = AirQualityColors.bgColor(graph.polID(), (int) v);
                        mPaint.setColor(bgColor);
                        // draw
                        if (mv < 0) {
                            // All-negative range: bars start one column width below the top and
                            // extend down by (1 - fraction) of the plot height, so the most
                            // negative value gives the longest bar.
                            float thisVFloat = (v - lv) / (deltaValueLen);
                            float top_y = top_margin + graphHeight - deltaDrawPos * graphHeight;
                            float bottom_y = top_y + (deltaDrawPos - thisVFloat) * graphHeight;
                            RectF rect = new RectF(x, colwidth, x + colwidth - 2, colwidth + bottom_y);
                            canvas.drawRect(rect, mPaint);

                        } else if (drawZeroLine) {
                            float thisVFloat = (v - lv) / (deltaValueLen);
                            // draw
                            if (thisVFloat > deltaDrawPos) {
                                float top_y = top_margin + graphHeight - thisVFloat * graphHeight;
                                float bottom_y = top_y + (thisVFloat - deltaDrawPos) * graphHeight;
                                RectF rect = new RectF(x, top_y, x + colwidth - 2, colwidth / 2 + bottom_y);
                                canvas.drawRect(rect, mPaint);
                            } else {
                                float top_y = top_margin + graphHeight - deltaDrawPos * graphHeight;
                                float bottom_y = top_y + (deltaDrawPos - thisVFloat) * graphHeight;
                                RectF rect = new RectF(x, colwidth / 2 + top_y, x + colwidth - 2, colwidth + bottom_y);
                                canvas.drawRect(rect, mPaint);
                            }
                        } else {
                            // Non-negative range: the top is at (1 - fraction) of the plot height
                            // and the bottom at the label strip. The floor value therefore still
                            // gets a bar one column tall, e.g. 190 - 170 = 20 with the numbers
                            // above.
                            float thisVFloat = (v - lv) / (mv - lv);
                            RectF rect = new RectF(x, top_margin + graphHeight - thisVFloat * graphHeight, x + colwidth - 2, canvasHeight - bot_margin);
                            canvas.drawRect(rect, mPaint);
                        }
                        // Draw values
                        Rect bounds = new Rect();
                        // Value text is drawn twice: first a half-transparent halo in the inverse
                        // of the foreground's RGB, offset one pixel down and right, then the
                        // foreground color on top. This way the number reads against any bar
                        // color.
                        String strReport = "" + Math.round(v);
                        mPaint.setTextSize(text_height);
                        mPaint.getTextBounds(strReport, 0, strReport.length(), bounds);
                        // Set the foreground and background based on the brightness
                        bgColor = AirQualityColors.fgColor(graph.polID(), (int) v);
                        // The opaque inverse of the foreground's RGB, e.g. 0xFF3366CC becomes
                        // 0xFFCC9933.
                        int contrastColor = 0xFF000000 | ~(0x00FFFFFF & bgColor);
                        mPaint.setColor(bgColor);
                        mPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        // By default the baseline sits three pixels above the label strip. For an
                        // all-negative range it sits three pixels below where those bars start,
                        // one column from the top.
                        float top_y = (float) canvasHeight - bot_margin - 3;
                        // Values sit on the zero line when the graph has negative values
                        if (drawZeroLine) {
                            top_y = top_margin + colwidth / 2 + graphHeight - deltaDrawPos * graphHeight;
                        }
                        if (mv < 0) {
                            top_y = top_margin + colwidth + 3;
                        }
                        canvas.save();
                        // Rotating by -90 degrees about the anchor makes the text read bottom to
                        // top, with the glyphs to the left of the anchor. With colwidth 20 and
                        // fontSize 10 the anchor is x + 14, so the glyphs span x + 4 to x + 14
                        // inside the 18-pixel bar.
                        int x_text = (int) (x + fontSize + (colwidth - 2 - fontSize) / 2);
                        int y_text = (int) top_y;
                        canvas.rotate(-90f, x_text, y_text);
                        // Draw text.
                        mPaint.setAntiAlias(true);
                        mPaint.setTypeface(Typeface.DEFAULT);
                        mPaint.setColor(contrastColor); // a halo with the contrastColor
                        mPaint.setStrokeWidth(1);
                        mPaint.setStyle(Paint.Style.FILL);
                        // & binds before |, so this is the inverse RGB with alpha 0x80.
                        int haloColor = 0x00FFFFFF & contrastColor | 0x80000000; // add 50% transparency
                        mPaint.setColor(haloColor);
                        canvas.drawText(strReport, x_text + 1, y_text + 1, mPaint);
                        mPaint.setColor(bgColor); // the original text
                        canvas.drawText(strReport, x_text, y_text, mPaint);
                        canvas.restore();
                        // Day labels
                        mPaint.setShadowLayer(0f, 0f, 0f, 0);
                        mPaint.setTypeface(typeface);
                        if (drawTime == 0) {
                            String strDay = "";
                            mPaint.setColor(0xFF444444);
                            mPaint.setTextSize(fontSize);
                            // The day name is looked up with the entry's own hour, without
                            // hOffset. It is centred under the column with its baseline at the
                            // canvas bottom.
                            strDay = graph.getDay(myHour).toUpperCase();
                            mPaint.getTextBounds(strDay, 0, strDay.length(), bounds);
                            canvas.drawText(strDay, (colwidth - 2 - bounds.width()) / 2 + x - bounds.left, canvasHeight, mPaint);
                        } else {
                            // Hour labels
                            String strHour = "" + drawTime;
                            // Every other hour shows its clock hour in a lighter grey, centred the
                            // same way.
                            mPaint.setColor(0xFFBBBBBB);
                            mPaint.setTextSize(fontSize);
                            mPaint.getTextBounds(strHour, 0, strHour.length(), bounds);
                            canvas.drawText(strHour, (colwidth - 2 - bounds.width()) / 2 + x - bounds.left, canvasHeight, mPaint);
                        }
                    } catch (Exception e) {
                        // A failing entry is skipped, the rest still gets drawn
                        XLog.nope();
                    }
                }
            } else {
                XLog.nope();
                return;
            }
        }catch(Exception e) {
            XLog.nope();
        }
    }

    /**
     * Bundles drawGraph's arguments so they can be passed to the AsyncTask as its single parameter
     * type.
     */
    static class RenderingArgs {
        public GraphModel graph;
        public Canvas canvas;
        public int w;
        public int h;
        public float colwidth;
        public float offsetX;
        public float fontSize;

        RenderingArgs(GraphModel _graph, Canvas _canvas, int _w, int _h, float _colwidth, float _offsetX, float _fontSize) {
            graph = _graph;
            canvas = _canvas;
            w = _w;
            h = _h;
            colwidth = _colwidth;
            offsetX = _offsetX;
            fontSize = _fontSize;
        }
    }

    /**
     * Runs drawGraph off the UI thread and reports back through renderingDone on the UI thread. It
     * keeps the renderer reachable until it finishes.
     */
    static class BitmapWorkerTask extends AsyncTask<RenderingArgs, Void, Void> {
        PollutantGraphRenderer renderer;

        BitmapWorkerTask(PollutantGraphRenderer _renderer) {
            renderer = _renderer;
        }

        @Override
        protected Void doInBackground(RenderingArgs...params) {
            // Only the first argument set is read; drawGraphAysnc passes exactly one.
            renderer.drawGraph(params[0].graph, params[0].canvas, params[0].w, params[0].h, params[0].colwidth, params[0].offsetX, params[0].fontSize);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            renderer.renderingDone();
        }
    }
}
