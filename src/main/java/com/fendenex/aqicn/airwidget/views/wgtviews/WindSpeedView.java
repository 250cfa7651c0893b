/*
 * Draws wind bars, one horizontal stripe per entry of the forecast's aws list with its matching
 * awg value, and writes the average speed and a unit label over them. Lengths are scaled by mw()
 * to the view width, and colors come from Wind.color. The speed is converted from m/s into the
 * unit in the model's settings. setWindInfo must be called first; in the layout editor a fixed
 * light fill is drawn beneath.
 */
package com.fendenex.aqicn.airwidget.views.wgtviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.fendenex.aqicn.airwidget.common.Wind;
import com.fendenex.aqicn.airwidget.graphics.WidgetColors;
import com.fendenex.aqicn.airwidget.model.ForecastModel;

public class WindSpeedView extends View {
    ForecastModel.ForecastRecord mForecast = null;
    int width;
    int height;
    private int mTextWidth = 100;

    public WindSpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWindInfo(ForecastModel.ForecastRecord forecast){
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
        if(isInEditMode()) {
            Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            myPaint.setStyle(Paint.Style.FILL);
            // Base background
            myPaint.setColor(0xFFCCCCFF);
            canvas.drawRect(new Rect(0, 0, width, height), myPaint);
        }

        Wind.Unit windUnit = mForecast.model.settings().windUnit();
        int li = mForecast.aws.size();
        if(li!=0) {
            Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            myPaint.setStyle(Paint.Style.FILL);
            double sum = 0;
            // Stripe i spans rows height*i/li to height*(i+1)/li. The speed part runs from 0 to
            // l1, and the gust part, its color mixed half with white, runs from l1 to l2 + 2. E.g.
            // width 200, mw() 10, speed 4 and gust 7 give 0..80 and 80..142. awg needs at least as
            // many entries as aws.
            for (int i=0; i!=li; ++i) {
                sum += mForecast.aws.get(i).floatValue();
                int l1 = (int)(width*mForecast.aws.get(i).floatValue()/mForecast.mw());
                int l2 = (int)(width*mForecast.awg.get(i).floatValue()/mForecast.mw());
                int color = Wind.color(mForecast.aws.get(i).floatValue());
                // base
                myPaint.setColor(color);
                canvas.drawRect(new Rect(0,       height*i/li, l1, height*(i+1)/li), myPaint);
                color = Wind.color(mForecast.awg.get(i).floatValue());
                color = WidgetColors.mixColor(color, 0xFFFFFFFF, 0.5);
                myPaint.setColor(color);
                canvas.drawRect(new Rect(l1, height*i/li, l2+2, height*(i+1)/li), myPaint);
            }

            // The mean of the aws values in m/s, converted to the chosen unit and rounded for
            // display.
            sum/=li;

            Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            float fontSize = height*5/10;
            mTextPaint.setTextSize((int)fontSize);
            int x = 10;
            int y = height*7/10;
            String str = ""+(int) (Math.round(Wind.windSpeedFromMs(sum, windUnit)));
            // Shadow
            mTextPaint.setColor(windUnit.val==Wind.Unit.BEAUFORT ? 0xFFFFFFFF : 0xFFAAAAFF);
            canvas.drawText(str, x+1, y+1, mTextPaint);

            mTextPaint.setColor(0xFF000000);
            canvas.drawText(str, x, y, mTextPaint);

            Rect bounds = new Rect();
            mTextPaint.getTextBounds(str, 0, str.length(), bounds);
            // The unit label starts 10 px after the number's measured width, on the same baseline
            // at 70% of the height, in a smaller font of 35% of the height.
            x+=bounds.width()+10;

            fontSize = height*3.5f/10f;
            mTextPaint.setTextSize(fontSize);

            str = Wind.label(mForecast.model.activity(), windUnit);
            // Shadow
            mTextPaint.setColor(windUnit.val==Wind.Unit.BEAUFORT ? 0xFFFFFFFF : 0xFFAAAAFF);
            canvas.drawText(str, x+1, y+1, mTextPaint);

            mTextPaint.setColor(0xFF000000);
            canvas.drawText(str, x, y, mTextPaint);
        }
        }catch(Exception e){
            // Nothing is drawn when the forecast is incomplete
        }
    }
}
