/*
 * Checks what the result screen does with the finished picture: saving, sharing, the posting
 * dialog and the link to more apps. result() follows the usual path of photo, one eye and Done,
 * then returns the bitmap the activity holds. sent() checks each share, expecting a JPEG saved
 * under the public pictures directory, with the caption as text. install() adds an activity that
 * resolves an intent, so the activity sees a given app as installed.
 */
package com.jallevan.perfecteye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

public class ResultTest extends AppTest {
	/**
	 * The text that every share intent must carry as EXTRA_TEXT.
	 */
	private static final String CAPTION = "PerfectEye Made with PerfectEye: new eyes on any photo. #perfecteye "
			+ "https://play.google.com/store/apps/details?id=com.jallevan.perfecteye";

	private Bitmap result() {
		launch(1);
		takePhoto();
		pickEye(2);
		click(R.id.editor_done);
		return ReflectionHelpers.getField(activity, "bitmap");
	}

	private static File saved(Uri uri) {
		File file = new File(uri.getPath());
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"perfecteye"), file.getParentFile());
		// Saved files are named t_ followed by digits and .jpg, and they must not be empty.
		assertTrue(file.getName().matches("t_\\d+\\.jpg") && file.length() > 0);
		return file;
	}

	/** The photo goes out as a saved JPEG with its caption. */
	private static void sent(Intent share) {
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/*", share.getType());
		assertEquals(CAPTION, share.getStringExtra(Intent.EXTRA_TEXT));
		saved((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	private static void install(Intent intent, String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Test
	public void saveWritesAJpegTellsTheScannerAndSaysSo() {
		launch(1);
		// Saving before any result exists broadcasts nothing.
		click(R.id.save);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());

		result();
		click(R.id.save);
		// Saving asks the media scanner to index the new file, then confirms in a dialog with an
		// OK button.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
		saved(scan.getData());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.saved), shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void instagramGetsThePhotoDirectlyOrThroughAChooser() {
		result();
		click(R.id.instagram);
		// While no app resolves the share intent directly, the share goes out through a chooser
		// that wraps it.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		sent((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT));

		// Once the matching package resolves it, the share intent is addressed to that package
		// directly.
		install(new Intent(Intent.ACTION_SEND).setType("image/*"), "com.instagram.android");
		click(R.id.instagram);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.instagram.android", share.getPackage());
		sent(share);
	}

	@Test
	public void shareSendsThePhotoWithItsCaption() {
		result();
		click(R.id.share);
		sent(shadowOf(activity).getNextStartedActivity());
	}

	private Bitmap vkImage() {
		click(R.id.vk);
		// The posting dialog comes after a short delay, so the looper runs 200 ms ahead first. Its
		// message is the description, hashtag and link, then the link again on a line of its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.post_title), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.post_desc) + " " + activity.getString(R.string.hash) + " "
				+ activity.getString(R.string.url) + "\n" + activity.getString(R.string.url),
				shadowOf(dialog).getMessage());
		return ((BitmapDrawable) ((ImageView) shadowOf(dialog).getView()).getDrawable()).getBitmap();
	}

	@Test
	public void vkSignsInThenPostsTheResultOrTheLogo() {
		launch(1);
		// Before any result the dialog shows the logo. Once a result exists it shows the very
		// bitmap the activity holds.
		assertTrue(shadowOf(vkImage()).getDescription().contains("drawable/logo"));
		assertSame(result(), vkImage());
	}

	@Test
	public void moreAppsOpensTheMarketOrTheWebStore() {
		launch(1);
		// With activity checking on, starting an intent that nothing resolves fails. So the web
		// store URL opens until a handler for the market URI is registered, and after that the
		// market URI is used.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Studio"));
		install(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Sample+Studio")),
				"browser");
		click(R.id.other);
		assertEquals("http://play.google.com/store/search?q=pub:Sample+Studio",
				shadowOf(activity).getNextStartedActivity().getDataString());
		install(market, "market");
		click(R.id.other);
		assertEquals(market.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
