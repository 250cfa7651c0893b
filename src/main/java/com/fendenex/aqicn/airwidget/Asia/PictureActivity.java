/*
 * Takes one still photo with the device camera and leads the user through confirming and sending
 * it. onResume opens the camera and hands it to the Preview view, and onPause detaches and
 * releases it, so the shutter button only acts while the activity is resumed. A click asks for
 * JPEG data. jpegCaptureCallback passes the bytes to createUploadQuery, whose OK button calls
 * createUploadDialog, which shows a progress dialog and hands the bytes to ImageUpload. Cancel,
 * the back key, a camera error, a capture error or the upload callback ends the activity with
 * finish().
 */
package com.fendenex.aqicn.airwidget.Asia;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendenex.aqicn.airwidget.common.XLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class PictureActivity extends Activity {
    /**
     * Widget id from the launching intent's extras, or INVALID_APPWIDGET_ID when that extra is
     * absent.
     */
    int widgetID;

    Preview preview;
    Button buttonClick;
    /**
     * Open camera, or null before onResume succeeds and after onPause; the shutter click checks it
     * so no picture is requested without a camera.
     */
    Camera camera;

    /**
     * Receives the encoded JPEG bytes. If building the confirmation dialog throws, the user sees a
     * long toast and the activity finishes.
     */
    Camera.PictureCallback jpegCaptureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                // ask the user to confirm the upload of the picture
                createUploadQuery(data);
            } catch (Exception ex) {
                ex.printStackTrace();

                Context context = getApplicationContext();
                CharSequence text = "Sorry! An error occured while taking the picture!";
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.camera);

        final Intent intent = getIntent();
        widgetID = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        TextView txtView = (TextView) findViewById(R.id.camheader);
        String infotxt = "Report ";
        if (txtView != null) {
            txtView.setText(infotxt);
        }

        // The preview view is placed inside the campreview FrameLayout here, but it only gets its
        // camera in onResume.
        preview = new Preview(this);
        View v = findViewById(R.id.campreview);
        FrameLayout fl = (FrameLayout) v;

        fl.addView(preview);

        buttonClick = (Button) findViewById(R.id.cambuttonClick);
        buttonClick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (camera != null) {
                    XLog.nope();

                    // The shutter and raw callbacks are null, so only the JPEG callback runs.
                    camera.takePicture(null, null, jpegCaptureCallback);
                }
            }
        });
    }

    /**
     * Reports a failed camera open with a long toast and closes the activity; onResume calls it
     * when Camera.open or setCamera throws.
     */
    public void onViewfinderError() {
        Context context = getApplicationContext();
        CharSequence text = "Sorry! An error occured while trying to open the camera!";
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Reopened on every resume because onPause releases it; Camera.open takes the first
            // back-facing camera.
            camera = Camera.open();
            preview.setCamera(camera);
        } catch (Exception ex) {
            XLog.nope();

            onViewfinderError();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The preview is detached before release so it holds no released camera, and the field
            // is cleared so clicks while paused are ignored.
            preview.setCamera(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Clips a bitmap to a rounded rectangle with a 12 px corner radius. An anti-aliased rounded
     * rectangle is drawn on a fully transparent ARGB_8888 canvas of the same size. The source is
     * then drawn with SRC_IN, which keeps source pixels only where the rectangle is opaque, so the
     * corners come out transparent and the fill colour never shows.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 12;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Turns JPEG bytes into a square thumbnail of side squaresize that is centre-cropped, turned
     * and rounded. The first decode reads only the bounds, so the full image is decoded just once,
     * already downsampled. Any exception along the way yields a blank squaresize square in RGB_565
     * instead.
     */
    public static Bitmap getThumbnail(byte[] picture, int squaresize){
        Bitmap roundedCornerBitmap;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true; // first decode without decoding the image
            BitmapFactory.decodeByteArray(picture, 0, picture.length, options);

            XLog.nope();

            // The sample factor is the shorter side divided by the target side, e.g. 1944 / 388 =
            // 5. A photo smaller than the target gives 0, which the decoder treats like 1.
            options.inSampleSize = Math.min(options.outWidth, options.outHeight) / squaresize;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);

            final int w = bitmap.getWidth();
            final int h = bitmap.getHeight();

            XLog.nope();

            // Scales so the shorter side equals squaresize and the longer side keeps the aspect
            // ratio; a decoded 648x486 bitmap becomes 388*648/486 = 517 by 388.
            Bitmap scaledbitmap = Bitmap.createScaledBitmap(bitmap, w>h ? squaresize * w / h : squaresize, w<h ? squaresize * h / w : squaresize, true);
            // Centre crop along the longer side. For the 517x388 case the x offset is (517-388)/2
            // = 64, and a 388x388 square is cut.
            Bitmap transbitmap = Bitmap.createBitmap(scaledbitmap, w>h ? (squaresize * w / h - squaresize)/2 : 0, h>w ? (squaresize * h / w - squaresize)/2 : 0, squaresize, squaresize);

            Matrix matrix = new Matrix();
            // The square is turned 90 degrees before its corners are rounded.
            matrix.postRotate(90);
            bitmap = Bitmap.createBitmap(transbitmap, 0, 0, squaresize, squaresize, matrix, true);

            XLog.nope();

            roundedCornerBitmap = PictureActivity.getRoundedCornerBitmap(bitmap);
        } catch (Exception e) {
            // Fallback when decoding or scaling throws, so callers still get a bitmap of the
            // requested size.
            Bitmap.Config bmpc = Bitmap.Config.RGB_565;
            roundedCornerBitmap = Bitmap.createBitmap(squaresize, squaresize, bmpc);
        }

        return roundedCornerBitmap;
    }

    /**
     * Builds and shows the confirmation dialog from the inflated upload_preview layout, with an
     * info text and a 388 px thumbnail. OK moves on to createUploadDialog with the same bytes;
     * Cancel or back closes the dialog and ends the activity.
     */
    void createUploadQuery(final byte[] picture) {
        XLog.nope();

        // custom dialog
        AlertDialog.Builder customDialog = new AlertDialog.Builder(this);
        customDialog.setTitle("Upload Air Quality report picture for ");

        View view;

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.upload_preview, null);

        {
            TextView txtView = (TextView) view.findViewById(R.id.image_capture_info);
            String s = "Click OK to confirm that you want to upload the picture below as an Air Quality report for  with an AQI of ";
            if (txtView != null) {
                txtView.setText(s);
            }
        }

        ImageView jpgView = (ImageView) view.findViewById(R.id.image_capture_preview);
        if (jpgView != null) {
            Bitmap b = PictureActivity.getThumbnail(picture, 388);
            jpgView.setImageBitmap(b);
        } else {
            XLog.nope();
        }

        customDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
                createUploadDialog(picture);
                dialog.dismiss();
            }
        });
        customDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1){
                dialog.dismiss();
                finish();
            }
        });
        customDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
                boolean consumed = false;
                // Acts only on the release of a back press that was not cancelled, so the down
                // event passes through and the dialog and activity close once.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    dialog.dismiss();
                    finish();
                    consumed = true;
                }
                return consumed;
            }
        });
        customDialog.setView(view);
        customDialog.show();
    }

    /**
     * Shows the progress dialog with the same 388 px thumbnail and starts ImageUpload. Cancel or
     * back ends the activity; otherwise the ImageUpload callback does.
     */
    void createUploadDialog(final byte[] picture) {
        // custom dialog
        AlertDialog.Builder customDialog = new AlertDialog.Builder(this);
        customDialog.setTitle("Uploading Air Quality report");

        View view;

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //inflate the xml
        view = inflater.inflate(R.layout.upload_progress, null);

        ImageView jpgView = (ImageView) view.findViewById(R.id.image_upload_preview);
        if (jpgView != null) {
            Bitmap b = PictureActivity.getThumbnail(picture, 388);
            jpgView.setImageBitmap(b);
        } else {
            XLog.nope();
        }
        customDialog.setView(view);

        // Extra name/value pairs for ImageUpload; nothing is added before the list is passed on.
        List<NameValuePair> args = new ArrayList<NameValuePair>(2);

        customDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1){
                dialog.dismiss();
                finish();
            }
        });
        customDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
                boolean consumed = false;
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    dialog.dismiss();
                    finish();
                    consumed = true;
                }
                return consumed;
            }
        });

        // The dialog is shown before ImageUpload is created so that the completion callback has a
        // handle to dismiss.
        final DialogInterface dialog = customDialog.show();

        // ImageUpload gets the activity, the JPEG bytes, the upload address and the pairs;
        // onUploadDone dismisses the progress dialog and finishes the activity.
        new ImageUpload(PictureActivity.this, picture, "http://upload.service.example/tools/imgupld/", args, new ImageUpload.Callback() {
            @Override
            public void onUploadDone() {
                dialog.dismiss();
                finish();
            }
        });
    }
}
