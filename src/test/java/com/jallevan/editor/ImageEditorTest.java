/*
 * Tests ImageEditor on its own, on a 200 by 200 layout. A fixed 50-pixel photo lies under two
 * 20-pixel movable eyes stacked at the centre. Robolectric's bitmap descriptions record each
 * drawing call, so the tests read positions and drawing order straight from the rendered result.
 * drag sends a down, a single move and an up.
 */
package com.jallevan.editor;

import static com.jallevan.perfecteye.AppTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageEditorTest {
	private ImageEditor editor;

	private static Bitmap image(String name, int size) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		// The name set here shows up in the result's description wherever this bitmap is drawn.
		shadowOf(bitmap).setDescription(name);
		return bitmap;
	}

	private String drawn() {
		return shadowOf(editor.getResult()).getDescription();
	}

	private void drag(float fromX, float fromY, float toX, float toY) {
		editor.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, fromX, fromY));
		editor.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, toX, toY));
		editor.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, toX, toY));
	}

	@Before
	public void layOut() {
		editor = new ImageEditor(RuntimeEnvironment.getApplication(), null);
		// Laying out gives the view its size. Without it, getResult returns null and the movable
		// images would centre on the origin.
		editor.layout(0, 0, 200, 200);
		editor.addImage(image("photo", 50), false);
		editor.addImage(image("low eye", 20), true);
		editor.addImage(image("top eye", 20), true);
	}

	@Test
	public void dragMovesOnlyTheTopmostMovableImageUnderTheFinger() {
		// The first drag starts at (20,20), outside both eyes, which span 90 to 110 around the
		// centre, so nothing moves. The second drag starts on both eyes. The top one is found
		// first and moves 30 to the right, from a left edge of 90 to 120, while the low eye stays
		// at 90.
		drag(20, 20, 60, 60);
		drag(100, 100, 130, 100);
		assertTrue(drawn().contains("photo at (0.0,0.0) with height=200.0 and width=200.0"));
		assertTrue(drawn().contains("low eye at (90.0,90.0)"));
		assertTrue(drawn().contains("top eye at (120.0,90.0)"));
	}

	@Test
	public void finalIgnoresTouches() {
		editor.setMode(ImageEditor.Mode.FINAL);
		// In FINAL, onTouchEvent returns false, so dispatchTouchEvent reports the touch as
		// unhandled.
		assertFalse(editor.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100)));
		drag(100, 100, 130, 100);
		assertTrue(drawn().contains("top eye at (90.0,90.0)"));
	}

	@Test
	public void drawsInTheOrderAddedUntilCleared() {
		String drawn = drawn();
		assertTrue(drawn.indexOf("photo") < drawn.indexOf("low eye") && drawn.indexOf("low eye") < drawn.indexOf("top eye"));
		editor.clear();
		assertEquals(-1, drawn().indexOf(" at ("));
		// A view that was never laid out has zero size, so its getResult is null.
		assertNull(new ImageEditor(RuntimeEnvironment.getApplication(), null).getResult());
	}
}
