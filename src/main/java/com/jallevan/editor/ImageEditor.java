package com.jallevan.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays images over each other in the order they are added. A fixed image fills the view; a movable
 * one starts centred at its own size, and in EDIT one finger drags it and a second finger scales it
 * by the change in distance between the two. In FINAL touches do nothing.
 */
public class ImageEditor extends View {

	public enum Mode {
		EDIT, FINAL
	}

	/**
	 * One layer. dx, dy and scale only matter for movable items; a fixed item always fills the
	 * view.
	 */
	private static class Item {
		final Bitmap bitmap;
		final boolean movable;
		// Offset of the centre from the view's centre, and the scale.
		float dx, dy, scale = 1;

		Item(Bitmap bitmap, boolean movable) {
			this.bitmap = bitmap;
			this.movable = movable;
		}
	}

	private final List<Item> items = new ArrayList<Item>();
	private Mode mode = Mode.EDIT;
	private Item picked;
	private float lastX, lastY, startDistance, startScale;

	public ImageEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addImage(Bitmap bitmap, boolean movable) {
		if (bitmap != null) {
			items.add(new Item(bitmap, movable));
			invalidate();
		}
	}

	public void clear() {
		items.clear();
		picked = null;
		invalidate();
	}

	/**
	 * Drops any drag in progress but does not redraw: the picture stays as it is.
	 */
	public void setMode(Mode mode) {
		this.mode = mode;
		picked = null;
	}

	/** What the view shows, as a new bitmap of its size; null while it has no size. */
	public Bitmap getResult() {
		// Bitmap.createBitmap throws on a zero width or height, so an unlaid view returns null
		// instead.
		if (getWidth() == 0 || getHeight() == 0) {
			return null;
		}
		Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		// draw() runs onDraw, so the result has the same layers in the same order as the screen.
		draw(new Canvas(result));
		return result;
	}

	/**
	 * A movable item is centred at the view centre plus its offset. Example: a 20 px bitmap at
	 * scale 1 in a 200 x 200 view with no offset gives (90, 90, 110, 110).
	 */
	private RectF bounds(Item item) {
		if (!item.movable) {
			return new RectF(0, 0, getWidth(), getHeight());
		}
		float halfW = item.bitmap.getWidth() * item.scale / 2;
		float halfH = item.bitmap.getHeight() * item.scale / 2;
		float cx = getWidth() / 2f + item.dx;
		float cy = getHeight() / 2f + item.dy;
		return new RectF(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Item item : items) {
			canvas.drawBitmap(item.bitmap, null, bounds(item), null);
		}
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false declines the gesture, so the rest of it is not delivered here.
		if (mode != Mode.EDIT) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			picked = null;
			// Searches from the last added, which is drawn on top, and stops at the first hit.
			// Fixed items are never picked, so touching only the photo moves nothing.
			for (int i = items.size() - 1; i >= 0 && picked == null; i--) {
				Item item = items.get(i);
				if (item.movable && bounds(item).contains(event.getX(), event.getY())) {
					picked = item;
				}
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the second finger sets the pinch baseline. The scale is taken against the scale
			// at that moment, not added step by step.
			if (picked != null && event.getPointerCount() == 2) {
				startDistance = distance(event);
				startScale = picked.scale;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (picked == null) {
				break;
			}
			if (event.getPointerCount() >= 2) {
				// Zero means there is no baseline, either after a finger lifts or when both
				// fingers start on one point. The check also avoids dividing by zero. Example:
				// going from 20 px to 40 px apart doubles the scale.
				if (startDistance > 0) {
					picked.scale = startScale * distance(event) / startDistance;
				}
			} else {
				picked.dx += event.getX() - lastX;
				picked.dy += event.getY() - lastY;
				lastX = event.getX();
				lastY = event.getY();
			}
			invalidate();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The drag goes on from the finger that stays.
			int stays = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(stays);
			lastY = event.getY(stays);
			startDistance = 0;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			picked = null;
			break;
		}
		return true;
	}
}
