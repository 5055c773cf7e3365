package com.jallevan.perfecteye;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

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
		for (int id = 0; id < cameras; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true);
		activity = controller.get();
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

	protected Camera camera() {
		return ReflectionHelpers.getField(activity, "mCam");
	}

	protected ImageEditorFragment editor() {
		return (ImageEditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.editor);
	}

	/** What the editor shows, as the drawing calls that made its result. */
	protected String drawn() {
		Bitmap result = editor().getResult();
		return shadowOf(result).getDescription();
	}
}
