/*
 * Checks the two ways a photo reaches the editor, a camera shot and a gallery pick, and how the
 * camera is held through switches, pauses and results. For the camera tests, AppTest.launch
 * registers one camera info per id, with facing equal to the id, and frame() feeds preview bytes
 * by hand. For the gallery tests, Gallery is registered as the content provider for the picked
 * URI, so the cursor it returns decides the outcome.
 */
package com.jallevan.perfecteye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;

public class PhotoInTest extends AppTest {

	@Test
	public void shotTurnsTheNextFrameIntoTheEditorsPhoto() {
		launch(1);
		click(R.id.start_btn);
		// Start shows the camera screen and begins the preview. A frame that arrives before Shot
		// does not reach the editor.
		assertTrue(shows(R.id.bbg));
		assertFalse(shows(R.id.menu) || shows(R.id.catlist) || shows(R.id.editor_layout) || shows(R.id.useOtherCamera));
		assertTrue(shadowOf(camera()).isPreviewing());
		frame();
		assertFalse(drawn().contains("Bitmap for"));

		click(R.id.shot);
		// After Shot, the next frame becomes the editor's photo and the flash overlay shows.
		frame();
		assertTrue(shows(R.id.editor_layout) && shows(R.id.flash));
		assertFalse(shows(R.id.bbg));
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.surface_camera);
		// The frame is turned for portrait, scaled to the surface and fills the editor.
		assertTrue(drawn().contains("post=[rotate 90.0]] with filter scaled to " + surface.getWidth() + " x "
				+ surface.getHeight() + " at (0.0,0.0)"));
		// After 500 ms of simulated time, the flash overlay is hidden again.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(shows(R.id.flash));
	}

	@Test
	public void otherCameraReplacesTheOneInUseAndShowsTheInterstitial() {
		launch(2);
		// With two cameras, facing equals id, so resume opens the front camera before Start is
		// clicked.
		Camera front = camera();
		click(R.id.start_btn);
		// Start shows the front camera that resume opened.
		assertSame(front, camera());
		assertTrue(shows(R.id.useOtherCamera));
		int[] closed = loadedInterstitial();

		// Switching releases the camera in use, opens the back camera, attaches the preview to the
		// surface, starts previewing and shows the interstitial once.
		click(R.id.useOtherCamera);
		assertTrue(shadowOf(front).isReleased());
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
		assertSame(((SurfaceView) activity.findViewById(R.id.surface_camera)).getHolder(),
				shadowOf(camera()).getPreviewDisplay());
		assertTrue(shadowOf(camera()).isPreviewing());
		assertEquals(1, closed[0]);

		// A second switch goes back to the front camera.
		click(R.id.useOtherCamera);
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void pauseReleasesTheCameraAndResumeOpensItAgain() {
		launch(2);
		Camera open = camera();
		// Pause releases the camera and clears the field. Resume opens a new front camera rather
		// than the released one.
		controller.pause();
		assertTrue(shadowOf(open).isReleased());
		assertNull(camera());
		controller.resume();
		assertNotSame(open, camera());
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
	}

	/** A gallery that answers the given cursor for its picture. */
	public static class Gallery extends ContentProvider {
		/**
		 * It is static so the test can set the answer before Robolectric creates the provider.
		 * query returns it whatever arguments it gets.
		 */
		static Cursor cursor;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static Cursor cursor(String column, String... paths) {
		// A one-column cursor with one row per path. With no paths it is empty.
		MatrixCursor cursor = new MatrixCursor(new String[] { column });
		for (String path : paths) {
			cursor.addRow(new Object[] { path });
		}
		return cursor;
	}

	private void pick(Cursor cursor) {
		Gallery.cursor = cursor;
		// Registers the provider under the authority gallery, so the picked content URI resolves
		// to it.
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		click(R.id.more_btn);
		// More must ask for a chooser with request code 1 that wraps a GET_CONTENT intent for any
		// image. The test answers it with RESULT_OK and a content URI.
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, chooser.requestCode);
		Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://gallery/images/1")));
		idle();
	}

	@Test
	public void galleryPictureBecomesTheEditorsPhoto() throws Exception {
		launch(1);
		File picture = File.createTempFile("picked", ".jpg");
		// A real temporary file gives the DATA column a path that can be opened, and the photo's
		// description then names that file.
		pick(cursor(MediaStore.Images.Media.DATA, picture.getPath()));
		assertTrue(shows(R.id.editor_layout));
		assertFalse(shows(R.id.menu) || shows(R.id.catlist));
		assertTrue(drawn().contains("Bitmap for file:" + picture.getPath()));
	}

	@Test
	public void galleryWithoutAPathLeavesTheScreen() {
		launch(1);
		// No cursor, an empty one, and one without the DATA column.
		for (Cursor answer : new Cursor[] { null, cursor(MediaStore.Images.Media.DATA),
				cursor(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg") }) {
			// None of these answers gives a usable path. The activity stays on the menu and
			// catalog, and it closes any cursor it was given.
			pick(answer);
			assertTrue(shows(R.id.menu) && shows(R.id.catlist));
			assertFalse(shows(R.id.editor_layout));
			assertTrue(answer == null || answer.isClosed());
		}
	}

	@Test
	public void cancelKeepsTheMenuAndOnTheResultReopensTheCamera() {
		launch(1);
		// Cancelling request 1, the gallery pick, leaves the menu up and shows no save screen.
		activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
		assertTrue(shows(R.id.menu));
		assertFalse(shows(R.id.saveMenu));

		takePhoto();
		click(R.id.editor_done);
		controller.pause();
		// A cancelled result with request code 0 that arrives after a pause keeps the save screen
		// and opens a camera again with its preview display set.
		activity.onActivityResult(0, Activity.RESULT_CANCELED, null);
		assertTrue(shows(R.id.saveMenu));
		assertTrue(shadowOf(camera()).getPreviewDisplay() != null);
	}
}
