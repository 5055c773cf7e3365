/*
 * Runs the activity against a local TipServer on port 8765. The server answers each tip request
 * with this test's map and image, and it records the requests and reports it gets. Tips arrive
 * from other threads, so await polls a condition, idling the main looper between tries, until it
 * holds or the rounds run out. tipDialog first waits for the given number of requests and for the
 * tip text in the statistics object, then waits for that object to build its dialog.
 */
package com.jallevan.statistics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevan.perfecteye.AppTest;
import com.jallevan.perfecteye.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import tipserver.TipServer;

public class TipTest extends AppTest {
	private TipServer server;
	private final Map<String, String> tip = new HashMap<String, String>();
	private byte[] image;

	@Before
	public void serveTip() throws Exception {
		server = new TipServer(8765);
		tip.put("id", "7");
		tip.put("text", "Try our camera game");
		tip.put("link", "http://127.0.0.1:8765/game");
		tip.put("pkg", "com.example.game");
		tip.put("button_yes", "Get it");
		tip.put("button_no", "Later");
		// The app's own logo serves as the tip image.
		image = Files.readAllBytes(Paths.get("src/main/res/drawable/logo.png"));
		server.serve(tip, image);
	}

	@After
	public void stopServer() {
		// Stopping frees the port for the next test.
		server.stop();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// This allows at most 200 rounds of 50 ms, about ten seconds, before the final assertion.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private AlertDialog tipDialog(final int requests) throws InterruptedException {
		await(() -> server.tipRequests == requests
				&& ReflectionHelpers.getField(activity.WAStat, "windowText").equals("Try our camera game"));
		await(() -> ReflectionHelpers.getField(activity.WAStat, "windowDialog") != null);
		return ReflectionHelpers.getField(activity.WAStat, "windowDialog");
	}

	@Test
	public void secondResultShowsTheTipAndYesOpensTheMarket() throws Exception {
		launch(1);
		// The first tip is fetched at launch.
		final AlertDialog first = tipDialog(1);
		takePhoto();
		click(R.id.editor_done);
		click(R.id.editor_edit);
		click(R.id.editor_done);
		// On the second result the dialog does not show at once. After 100 ms of simulated time it
		// shows, with the served text, the image and the No label.
		assertFalse(first.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(first.isShowing());
		assertEquals("Try our camera game", ((TextView) first.findViewById(R.id.alert_text)).getText());
		assertNotNull(((BitmapDrawable) ((ImageView) first.findViewById(R.id.alert_image)).getDrawable()).getBitmap());
		assertEquals("Later", first.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

		// The next answer is changed before Yes is pressed, so the request that follows gets a tip
		// with an empty package.
		tip.put("pkg", "");
		server.serve(tip, image);
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// With a package set, Yes opens the market details page for it and reports the tip id with
		// click_yes.
		assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
		await(() -> server.reports.size() == 1);
		assertArrayEquals(new String[] { "7", "click_yes" }, server.reports.get(0));

		// The next tip has no package: Yes opens its link.
		await(() -> ReflectionHelpers.getField(activity.WAStat, "windowDialog") != first);
		AlertDialog next = tipDialog(2);
		// The new dialog is shown through showAD(0) before its Yes is pressed.
		activity.WAStat.showAD(0);
		idle();
		next.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("http://127.0.0.1:8765/game", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void noClosesTheTipAndAnEmptyOrBadAnswerShowsNone() throws Exception {
		launch(1);
		AlertDialog dialog = tipDialog(1);
		activity.WAStat.showAD(0);
		idle();
		// An empty answer is served before No is pressed. No closes the dialog, reports click_no
		// and makes the second request, which gets that empty answer.
		server.serve(null, null);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		await(() -> server.reports.size() == 1 && server.tipRequests == 2);
		assertArrayEquals(new String[] { "7", "click_no" }, server.reports.get(0));
		// With no new tip, showAD does not bring the closed dialog back.
		activity.WAStat.showAD(0);
		idle();
		assertFalse(dialog.isShowing());

		// A tip whose id is no number is not shown.
		await(() -> ReflectionHelpers.getField(activity.WAStat, "windowDialog") != dialog);
		final AlertDialog empty = ReflectionHelpers.getField(activity.WAStat, "windowDialog");
		// An empty id is not a number. So although the text and image still come back and a new
		// dialog is built, showAD leaves it hidden.
		tip.put("id", "");
		server.serve(tip, image);
		activity.WAStat.requestData();
		await(() -> server.tipRequests == 3 && ReflectionHelpers.getField(activity.WAStat, "windowDialog") != empty);
		activity.WAStat.showAD(0);
		idle();
		assertFalse(((AlertDialog) ReflectionHelpers.getField(activity.WAStat, "windowDialog")).isShowing());
	}
}
