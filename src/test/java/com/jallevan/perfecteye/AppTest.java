package com.jallevan.perfecteye;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.jallevan.editor.ImageEditorFragment;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Launches MainActivity as a person would see it, with the given number of cameras. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	protected void launch(int cameras) {
		// Sets facing = id, so id 0 is CAMERA_FACING_BACK and id 1 is CAMERA_FACING_FRONT.
		for (int id = 0; id < cameras; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true);
		activity = controller.get();
		// Runs the tasks the launch posted to the main looper.
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected boolean shows(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Puts in a loaded interstitial that counts how often it is shown and does not load again. */
	protected int[] loadedInterstitial() {
		// An array so the anonymous listener can count. Each onAdClosed counts as one showing.
		final int[] shown = { 0 };
		activity.interstitial = new InterstitialAd(activity);
		activity.interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				shown[0]++;
			}
		});
		activity.interstitial.loadAd(null);
		return shown;
	}

	protected Camera camera() {
		// The activity's open camera, or null while it has none.
		return ReflectionHelpers.getField(activity, "mCam");
	}

	/** Delivers one NV21 preview frame of the camera's preview size. */
	protected void frame() {
		Camera.Size size = camera().getParameters().getPreviewSize();
		// NV21 takes one byte per pixel of luma plus half as much chroma. Example: 640 x 480 gives
		// 460800 bytes.
		shadowOf(camera()).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
	}

	/** Takes a camera photo from the menu: the editor then shows it in EDIT. */
	protected void takePhoto() {
		click(R.id.start_btn);
		click(R.id.shot);
		frame();
		idle();
	}

	/** Adds the eye of the catalog's thumbnail at the index through the editor's Add. */
	protected void pickEye(int index) {
		click(R.id.editor_add);
		assertTrue(shows(R.id.catlist) && shows(R.id.editor_layout));
		ViewGroup tlist = (ViewGroup) activity.findViewById(R.id.tlist);
		// Walks through the pager to the thumbnails of the first catalog page, the same way
		// StartTest does.
		ViewGroup page = (ViewGroup) ((ViewGroup) ((ViewGroup) tlist.getChildAt(0)).getChildAt(0)).getChildAt(0);
		page.getChildAt(index).performClick();
		idle();
	}

	/** A touch event with one pointer per x, y pair. */
	public static MotionEvent touch(int action, float... xy) {
		// Ids run from 0 to n - 1, and an odd trailing value is dropped. The action is used as
		// given, so the caller encodes a pointer index.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	protected ImageEditorFragment editor() {
		return (ImageEditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.editor);
	}

	/** What the editor shows, as the drawing calls that made its result. */
	protected String drawn() {
		// Needs the editor to be laid out; otherwise the result is null.
		Bitmap result = editor().getResult();
		return shadowOf(result).getDescription();
	}
}
