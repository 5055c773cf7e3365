/*
 * Checks the first screen right after launch, and the activity's hash helper. The catalog should
 * be one pager page of fifteen thumbnails, with the pager as the first child of tlist and an icon
 * indicator as the first child of thumbs_cat.
 */
package com.jallevan.perfecteye;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.viewpagerindicator.IconPageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launchShowsMenuAndCatalogOfFifteenThumbnails() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true);
		MainActivity activity = controller.get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.catlist).getVisibility());
		RelativeLayout tlist = (RelativeLayout) activity.findViewById(R.id.tlist);
		ViewPager pager = (ViewPager) tlist.getChildAt(0);
		assertEquals(1, pager.getAdapter().getCount());
		// The pager's first child wraps the page whose children are the thumbnails.
		ViewGroup page = (ViewGroup) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
		assertEquals(15, page.getChildCount());
		assertEquals(IconPageIndicator.class,
				((ViewGroup) activity.findViewById(R.id.thumbs_cat)).getChildAt(0).getClass());
	}

	@Test
	public void hashIsSha1InLowercaseHex() {
		// The String form and the byte form must give the same lowercase hexadecimal SHA-1 digest,
		// 40 digits long.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", MainActivity.getHash("abc"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", MainActivity.getHash("abc".getBytes()));
	}
}
