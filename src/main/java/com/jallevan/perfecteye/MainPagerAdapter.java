package com.jallevan.perfecteye;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages the catalog views. Icons are given in page order, one per page; the indicator shows the
 * selected icon for the page in front when it builds its icons.
 */
public class MainPagerAdapter extends PagerAdapter implements IconPagerAdapter {

	/**
	 * The caller's list is kept as given; each page View is reused for its position.
	 */
	private final List<View> pages;
	private final List<Integer> icons = new ArrayList<Integer>();
	private final List<Integer> selIcons = new ArrayList<Integer>();
	private int current = 0;

	public MainPagerAdapter(Context context, List<View> pages) {
		this.pages = pages;
	}

	public void addIcon(int resId) {
		icons.add(resId);
	}

	public void addSelIcon(int resId) {
		selIcons.add(resId);
	}

	@Override
	public int getIconResId(int index) {
		// icons and selIcons need one entry per page in page order, or get() throws. current
		// changes only in setPrimaryItem, so the selected icon shows only when the indicator
		// rebuilds afterwards.
		return (index == current ? selIcons : icons).get(index);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pages.get(position);
		// The same View is added again each time. destroyItem must remove it first, because a view
		// can have only one parent.
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		current = position;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is the page View itself.
		return view == object;
	}
}
