/*
 * Drives the editing screen through the whole activity. Each test takes a camera photo and adds
 * catalog eyes through Add. It then checks what the editor draws, which buttons show, and where
 * Done, Edit and Back lead. Positions come from the drawing calls in the result's description, on
 * an editor 320 wide and 364 high.
 */
package com.jallevan.perfecteye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;


import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class EditingTest extends AppTest {
	private static final String PHOTO = "at (0.0,0.0) with height=364.0 and width=320.0";
	/**
	 * A 48-pixel eye centred in the 320 by 364 editor has its top-left at 160 - 24 = 136 and 182 -
	 * 24 = 158.
	 */
	private static final String EYE_AT_CENTRE = "drawable/e_11 at (136.0,158.0) with height=48.0 and width=48.0";

	private int eyes() {
		// Counts the eye draw calls: n occurrences split the description into n + 1 pieces.
		return drawn().split("drawable/e_").length - 1;
	}

	@Test
	public void catalogThumbnailAddsItsEyeAndBackAddsNone() {
		launch(1);
		takePhoto();
		// Picking a thumbnail hides the catalog and goes back to the editor, with the eye centred
		// over the photo.
		pickEye(2);
		assertFalse(shows(R.id.catlist));
		assertTrue(shows(R.id.editor_layout) && shows(R.id.editor_add));
		assertTrue(drawn().contains(PHOTO) && drawn().contains(EYE_AT_CENTRE));
		pickEye(0);
		assertTrue(drawn().contains("drawable/e_1 at"));
		// Opening the catalog and leaving by its back button adds nothing, so only the two picked
		// eyes remain.
		click(R.id.editor_add);
		click(R.id.back2cat);
		assertFalse(shows(R.id.catlist));
		assertTrue(shows(R.id.editor_layout));
		assertEquals(2, eyes());
	}

	@Test
	public void dragMovesAndPinchScalesTheEyeWhileThePhotoStays() {
		launch(1);
		takePhoto();
		pickEye(2);
		View editor = activity.findViewById(R.id.image_editor);
		// The finger lands on the eye's centre, (160,182). Moving it by 10 in x and y shifts the
		// eye's top-left from (136,158) to (146,168).
		editor.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 160, 182));
		editor.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 170, 192));
		assertTrue(drawn().contains("drawable/e_11 at (146.0,168.0) with height=48.0"));
		// The second finger goes down 20 pixels from the first, so the pinch starts from distance
		// 20 at scale 1. Spreading it to 40 makes the scale 2. The eye is then 96 wide, still
		// centred at (170,192), so its top-left is at 170 - 48 = 122 and 192 - 48 = 144.
		editor.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				170, 192, 190, 192));
		editor.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 170, 192, 210, 192));
		assertTrue(drawn().contains("drawable/e_11 at (122.0,144.0) with height=96.0 and width=96.0"));
		assertTrue(drawn().contains(PHOTO));
	}

	@Test
	public void doneShowsTheResultAndEditKeepsTheEyes() {
		launch(1);
		takePhoto();
		pickEye(2);
		int[] shown = loadedInterstitial();

		click(R.id.editor_done);
		assertTrue(shows(R.id.saveMenu) && shows(R.id.editor_edit));
		assertFalse(shows(R.id.editor_add) || shows(R.id.editor_done) || shows(R.id.editor_back));
		// The activity keeps the finished picture in its bitmap field, and in that picture the
		// photo is drawn before the eye.
		Bitmap result = ReflectionHelpers.getField(activity, "bitmap");
		String made = shadowOf(result).getDescription();
		assertTrue(made.indexOf(PHOTO) < made.indexOf(EYE_AT_CENTRE));
		// The first Done shows the loaded interstitial once, and closing it is counted.
		assertEquals(1, shown[0]);

		click(R.id.editor_edit);
		assertFalse(shows(R.id.saveMenu));
		assertTrue(shows(R.id.editor_add) && drawn().contains(EYE_AT_CENTRE));
		// The second result asks for the promotion tip instead of the interstitial; with the tip
		// server down there is no tip to show.
		activity.interstitial.loadAd(null);
		click(R.id.editor_done);
		// The interstitial is not shown again, so the count stays at 1.
		assertEquals(1, shown[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void backAsksBeforeEmptyingTheEditor() {
		launch(1);
		takePhoto();
		pickEye(2);
		click(R.id.editor_back);
		// Back asks first. The negative button leaves the editor and its eye as they were.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(shows(R.id.editor_layout) && drawn().contains(EYE_AT_CENTRE));

		click(R.id.editor_back);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Confirming returns to the menu and catalog and empties the editor, so no photo bitmap is
		// drawn any more.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(shows(R.id.menu) && shows(R.id.catlist));
		assertFalse(shows(R.id.editor_layout) || drawn().contains("Bitmap for"));
	}

	@Test
	public void backKeyLeavesOnlyFromTheMenuAndMenuKeyIsSwallowed() {
		launch(1);
		takePhoto();
		// While editing, the back key does not finish the activity, and the menu key is consumed.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		click(R.id.editor_done);
		// Repeat on the result screen leads back to the menu with an empty editor. Only from there
		// does the back key finish the activity.
		click(R.id.repeat);
		assertTrue(shows(R.id.menu) && !drawn().contains("Bitmap for"));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
