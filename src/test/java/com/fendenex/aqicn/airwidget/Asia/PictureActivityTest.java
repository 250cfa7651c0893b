/*
 * Drives PictureActivity under Robolectric: each test starts it for MainActivity.widgetID, works
 * the capture flow through the activity's callback, preview and buttons, and reads the AlertDialog
 * the capture opens. Upload checks compare the stub server's counter with the baseline saved
 * before each test. The last test makes the shadow camera refuse to open and expects a toast and a
 * finishing activity.
 */
package com.fendenex.aqicn.airwidget.Asia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.fendenex.aqicn.airwidget.AppHost;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/** The picture report with Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class PictureActivityTest {
	/**
	 * Counter value read before each test; assertions add to this baseline, so they hold whatever
	 * uploads the stub server counted earlier.
	 */
	int uploads;

	@Before
	public void up() throws Exception {
		AppHost.setUp();
		uploads = StubServer.uploads();
	}

	static PictureActivity start() {
		// setup() carries the activity through create, start and resume, so its camera, preview
		// and callbacks exist when the test calls them.
		Intent i = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, MainActivity.widgetID);
		return Robolectric.buildActivity(PictureActivity.class, i).setup().get();
	}

	static AlertDialog dialog() {
		// The tests call this right after a capture, so the latest dialog is the preview dialog
		// the activity opened.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void okUploadsTheShot() throws Exception {
		PictureActivity a = start();
		// A solid blue 816×612 bitmap compressed at JPEG quality 90 gives real, decodable image
		// bytes, unlike the empty shot of the shadow camera.
		Bitmap b = Bitmap.createBitmap(816, 612, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		byte[] jpeg = o.toByteArray();
		a.jpegCaptureCallback.onPictureTaken(jpeg, a.camera); // the camera hands over its JPEG
		// The preview in the dialog is a 388×388 bitmap, whatever the 816×612 input size.
		Bitmap t = ((BitmapDrawable) ((ImageView) dialog().findViewById(R.id.image_capture_preview)).getDrawable()).getBitmap();
		assertEquals(388, t.getWidth());
		assertEquals(388, t.getHeight());
		// made from the picture: rounded corners need alpha (a failed decode gives a plain RGB_565 square)
		assertEquals(Bitmap.Config.ARGB_8888, t.getConfig());
		// The positive button starts the upload; once the activity finishes, the server must hold
		// exactly one more upload with the very bytes handed over.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.await(a::isFinishing);
		assertEquals(uploads + 1, StubServer.uploads());
		assertArrayEquals(jpeg, StubServer.lastUpload());
	}

	@Test
	public void cancelFinishesWithoutUpload() throws Exception {
		PictureActivity a = start();
		a.preview.surfaceCreated(a.preview.getHolder()); // the system creates the surface
		assertTrue(shadowOf(a.camera).isPreviewing());
		a.findViewById(R.id.cambuttonClick).performClick(); // the shadow camera shoots an empty picture
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// After the negative button the activity must be finishing and the upload count must equal
		// the baseline.
		AppHost.settle(300);
		assertTrue(a.isFinishing());
		assertEquals(uploads, StubServer.uploads());
	}

	@Test
	public void cameraThatCannotOpen() throws Exception {
		// ShadowCamera.open() never fails by itself; a wrong parameters entry makes it throw
		ReflectionHelpers.<Map<Integer, Object>>getStaticField(ShadowCamera.class, "cameraParameters").put(0, "busy");
		PictureActivity a = start();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("open the camera"));
		assertTrue(a.isFinishing());
	}
}
