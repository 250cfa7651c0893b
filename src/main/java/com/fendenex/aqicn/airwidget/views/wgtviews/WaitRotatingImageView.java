/*
 * Shows a drawable spinning without end around the view's centre as a wait indicator. The
 * constructor sets a matrix scale type and a linear rotation and starts it at once. Outside the
 * layout editor, it then loads the drawable named by getDefaultDrawableResId.
 */
package com.fendenex.aqicn.airwidget.views.wgtviews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.fendenex.aqicn.airwidget.Asia.R;

public class WaitRotatingImageView extends ImageView {

    static final int ROTATION_ANIMATION_DURATION = 1200;
    static final LinearInterpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();

    private final ImageView mHeaderImage;
    private final Matrix mHeaderImageMatrix;
    private float mRotationPivotX, mRotationPivotY;
    private final Animation mRotateAnimation;

    public WaitRotatingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeaderImage = this;
        mHeaderImage.setScaleType(ScaleType.MATRIX);
        mHeaderImageMatrix = new Matrix();
        mHeaderImage.setImageMatrix(mHeaderImageMatrix);
        /**
         * Animation used for on the header View.
         */
        mRotateAnimation = new RotateAnimation(0, 720,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Two full turns every 1200 ms at constant speed, restarting forever, about the view's own
        // centre.
        mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
        mRotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setRepeatMode(Animation.RESTART);
        mHeaderImage.startAnimation(mRotateAnimation);
        // In the layout editor no drawable is loaded, so only the empty animated view shows.
        if (!this.isInEditMode()) {
            final Drawable drawable = context.getResources().getDrawable(getDefaultDrawableResId());
            setLoadingDrawable(drawable);
        }
    }

    /**
     * Set the drawable used in the loading/refreshing state. You can call this
     * method dynamically when you want to update the drawable.
     *
     * @param imageDrawable - Drawable to display
     */
    public final void setLoadingDrawable(Drawable imageDrawable) {
        // Set Drawable, and save width/height
        mHeaderImage.setImageDrawable(imageDrawable);
        // The pivot is half the drawable's intrinsic size, rounded, and the drawable must not be
        // null. Under MATRIX scale type the drawable is drawn at intrinsic size from the top-left,
        // and a 0-degree setRotate leaves it unrotated. The visible spin therefore comes only from
        // the view animation.
        mRotationPivotX = Math.round(imageDrawable.getIntrinsicWidth() / 2f);
        mRotationPivotY = Math.round(imageDrawable.getIntrinsicHeight() / 2f);
        // Now update the pivot point
        mHeaderImageMatrix.setRotate(0, mRotationPivotX, mRotationPivotY);
        mHeaderImage.setImageMatrix(mHeaderImageMatrix);
    }

    /**
     * Called from the constructor, before a subclass's own fields are assigned, so an override
     * should return a constant resource id.
     */
    protected int getDefaultDrawableResId() {
        return R.drawable.default_ptr_rotate;
    }
}
