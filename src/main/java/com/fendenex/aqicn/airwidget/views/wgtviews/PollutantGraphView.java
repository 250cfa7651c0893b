/*
 * Shows a horizontally scrollable pollutant bar chart by drawing a cached bitmap that
 * PollutantGraphRenderer produces in the background. onDraw decides from size and scroll whether a
 * new bitmap is needed and requests one. Meanwhile it draws the cached bitmap shifted by the
 * scroll change since that bitmap was rendered, and onBitmapRendered swaps in each new bitmap and
 * redraws. setGraphInfo must be called before the first draw, since onDraw reads the graph without
 * a check.
 */
package com.fendenex.aqicn.airwidget.views.wgtviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.view.View;

import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.GraphModel;

public class PollutantGraphView extends View {
    private static final String TAG = "[PollutantGraphView] ";

    private PollutantGraphRenderer renderer = new PollutantGraphRenderer();
    // GraphModel
    private GraphModel graph;
    private EdgeEffectCompat mEdgeEffectRight;

    int width;
    int height;

    // Styling
    private float fontSize = 10;

    private Paint mPaint = null;
    private Bitmap offscreenBitmap = null;
    /**
     * The width, height and scroll offset the current bitmap was rendered for. They are set only
     * when a bitmap arrives, so they describe the bitmap being shown.
     */
    private float cachedWidth = 0;
    private float cachedHeight = 0;
    private float cachedScrollX = 0;

    public PollutantGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDrawingCacheEnabled(true);
    }

    public void setGraphInfo(GraphModel g) {
        graph = g;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        XLog.nope();
        this.width = w;
        this.height = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setFontSize(float size, double density){
        this.fontSize = size;
    }

    /**
     * Called on the UI thread by the renderer. The previous bitmap is recycled as its replacement
     * arrives, and cbArgs holds width, height and scroll offset in that order.
     */
    public void onBitmapRendered(Bitmap offscreenBitmap, float [] cbArgs){
        if(this.offscreenBitmap != null) {
            this.offscreenBitmap.recycle();
        }
        this.offscreenBitmap = offscreenBitmap;
        this.cachedWidth = cbArgs[0];
        this.cachedHeight = cbArgs[1];
        this.cachedScrollX = cbArgs[2];
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Between 12 and 48 columns, about 24 per 1024 pixels. E.g. width 720 gives 16 columns of
        // 45 px and a margin of 270 px; the integer division floors colwidth.
        int columnCount = Math.min(48, Math.max(12,this.width*24/1024));
        int marginColumns = 6;
        float colwidth = this.width / columnCount;
        float safe_margin = colwidth * marginColumns;
        float offsetX = graph.getScrollOffset() - safe_margin;
        // The offscreen bitmap is wider than the view by a safe margin on each side. It is only
        // rendered again when the size changes or the view scrolled past half of that margin.
        int w = (int)(this.width + 2 * safe_margin);
        int h = this.height;
        boolean needRerendering = false;
        if(offscreenBitmap == null || cachedWidth != w || cachedHeight != h){
            needRerendering = true;
        }else if (Math.abs(graph.getScrollOffset() - cachedScrollX) >= colwidth / 2 * marginColumns) {
            needRerendering = true;
        }
        if(needRerendering){
            float [] cb_args = new float[]{w, h, graph.getScrollOffset()};
            renderer.drawGraphAysnc(this, this.graph, w, this.height, colwidth, offsetX, fontSize, cb_args);
        }
        if(offscreenBitmap != null){
            Paint paint = new Paint();
            // Shifting by the scroll change since rendering keeps the bars in step with the scroll
            // until the new bitmap arrives. E.g. a change of 30 with a 270 margin draws the bitmap
            // at -240.
            float coord_sign_dx = graph.getScrollOffset() - cachedScrollX;
            canvas.drawBitmap(offscreenBitmap, coord_sign_dx - safe_margin, 0, paint);
        }
    }
}
