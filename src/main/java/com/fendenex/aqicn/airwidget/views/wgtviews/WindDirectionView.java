/*
 * Draws a wind direction arrow, a line through the centre with a two-stroke head, rotated by the
 * forecast's wd() value. Nothing is drawn until setWindInfo has supplied a forecast with a
 * non-empty aws list, and onSizeChanged supplies the size used.
 */
package com.fendenex.aqicn.airwidget.views.wgtviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.ForecastModel;

public class WindDirectionView extends View {
    ForecastModel.ForecastRecord mForecast = null;
    int width;
    int height;
    public WindDirectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWindInfo(ForecastModel.ForecastRecord forecast){
        mForecast = forecast;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try{
        if(mForecast!=null && mForecast.aws.size()!=0) {
            // The canvas turns by wd() + 180 degrees about the centre, so wd() = 0 moves the tip
            // from the top edge to the bottom.
            float angle = mForecast.wd()+90;
            int h = this.height;
            int w = this.width;
            Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            myPaint.setStyle(Paint.Style.STROKE);
            myPaint.setStrokeWidth(3);
            myPaint.setColor(Color.BLACK);
            canvas.save();
            canvas.rotate(angle + 90, w / 2, h / 2);
            Path path = new Path();
            path.moveTo(w / 2, 0);
            path.lineTo(w / 2, h);
            path.close();
            myPaint.setStrokeWidth(2);

            float a = (float) 0.333;
            // Each head stroke runs from the tip at the top to a point a third of the half-height
            // to the side and a third of the width down. E.g. w = h = 60 gives about (20, 20) and
            // (40, 20).
            path.moveTo(w / 2, 0);
            path.lineTo(w / 2 - (h / 2) * a, w * a);
            path.close();
            path.moveTo(w / 2, 0);
            path.lineTo(w / 2 + (h / 2) * a, w * a);
            path.close();

            canvas.drawPath(path, myPaint);
            canvas.restore();

        }
        }catch(Exception e){
            XLog.nope();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.width = w;
        this.height = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
