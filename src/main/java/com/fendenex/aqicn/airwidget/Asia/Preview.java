package com.fendenex.aqicn.airwidget.Asia;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fendenex.aqicn.airwidget.common.XLog;

/**
 * The camera's live picture for PictureActivity. The preview runs while both a camera is set and
 * the surface exists; it stops when the surface goes or the camera is set to null.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
    private final SurfaceHolder mHolder;
    private Camera mCamera = null;
    private boolean mSurfaceReady = false;
    private boolean mPreviewing = false;

    @SuppressWarnings("deprecation")
    public Preview(Context context) {
        super(context);
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Needed by the camera preview before Android 3.0; ignored later.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Shows this camera's preview (at once if the surface exists, else once it is created). null
     * stops the preview of the previous camera, which the caller then releases.
     */
    public void setCamera(Camera camera) {
        if (camera == mCamera) return;
        stopPreview();
        mCamera = camera;
        startPreview();
    }

    private void startPreview() {
        if (mCamera == null || !mSurfaceReady || mPreviewing) return;
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
            mPreviewing = true;
        } catch (Exception e) {
            XLog.nope();
        }
    }

    private void stopPreview() {
        if (mCamera == null || !mPreviewing) return;
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            XLog.nope();
        }
        mPreviewing = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview is restarted on the changed surface.
        stopPreview();
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
        mSurfaceReady = false;
    }
}
