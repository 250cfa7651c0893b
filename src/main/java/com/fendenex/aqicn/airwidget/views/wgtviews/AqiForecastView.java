/*
 * Paints one forecast cell split on its diagonal between two AQI values. The whole view gets the
 * first value's background color, and when the second value differs, the lower-right triangle gets
 * the second value's color. The first number is written top-left and the second bottom-right, each
 * in its foreground color. setForecastInfo must be called before drawing.
 */
package com.fendenex.aqicn.airwidget.views.wgtviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.graphics.AirQualityColors;
import com.fendenex.aqicn.airwidget.model.ForecastModel;

public class AqiForecastView extends View {
    ForecastModel.ForecastRecord mForecast = null;
    int width;
    int height;
    public AqiForecastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setForecastInfo(ForecastModel.ForecastRecord forecast){
        mForecast = forecast;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.width = w;
        this.height = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try{
        int h = this.height;
        int w = this.width;
        Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


        myPaint.setStyle(Paint.Style.FILL);
        // Base background
        myPaint.setColor(AirQualityColors.bgColor("forecast", this.mForecast.getAqi1()));
        canvas.drawRect(new Rect(0, 0, w, h), myPaint);

        // 2nd
        if(this.mForecast.getAqi1()!=this.mForecast.getAqi2()) {
            myPaint.setColor(AirQualityColors.bgColor("forecast", this.mForecast.getAqi2()));
            // The path runs top-right, bottom-right, bottom-left, so close() completes the
            // triangle under the diagonal.
            Path path = new Path();
            path.moveTo(w, 0);
            path.lineTo(w, h);
            path.lineTo(0, h);
            path.close();
            canvas.drawPath(path, myPaint);
        }


        // Text
        Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Font height is a fixed share of the view, e.g. h = 70 gives 20 px. The same value is the
        // first number's baseline, which keeps that number against the top edge.
        int fontSize = (int)(h/3.5);
        mTextPaint.setTextSize(fontSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);


        int x, y, width;
        // First aqi
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        x = 2;
        width = w;

        mTextPaint.setColor(AirQualityColors.fgColor("pm25", this.mForecast.getAqi1()));
        canvas.drawText(""+this.mForecast.getAqi1(), x, fontSize, mTextPaint);

        // 2nd aqi

        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        x = width - 2;
        // Two pixels in from the right and bottom edges and right-aligned, so the second number
        // sits inside the lower-right triangle.
        y = h -2;
        mTextPaint.setColor(AirQualityColors.fgColor("pm25", this.mForecast.getAqi2()));
        canvas.drawText(""+this.mForecast.getAqi2(), x, y, mTextPaint);
        }catch(Exception e){
            XLog.nope();
        }

    }

    public static void drawTextCenter(Canvas canvas, String text, RectF rect, Paint paint,float v) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // The baseline drops below the rectangle's centre by 40% of the text bounds height, which
        // roughly centres the glyphs; x is v as given.
        float y = rect.centerY() + bounds.height()*0.4f;

        canvas.drawText(text, v, y, paint);
    }
}
