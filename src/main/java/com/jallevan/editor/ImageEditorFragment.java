/*
 * Wraps an ImageEditor with Add, Done, Back and Edit buttons, forwards each click to an
 * ImageEditorCallback, and keeps the buttons' visibility in step with the editor's mode.
 * onCreateView inflates the layout, finds the editor and buttons, gives all four one shared
 * listener and starts in EDIT. Every other public method reaches the editor and buttons through
 * the fields that onCreateView fills, so they must only run after the view exists. The callback
 * comes in through setCallback and must be in place before any click reaches the listener.
 */
package com.jallevan.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jallevan.perfecteye.R;

/**
 * The editor screen: an ImageEditor with Add, Done and Back while editing, and Edit once the result
 * is final. Each button reports to the callback.
 */
public class ImageEditorFragment extends Fragment {

	public interface ImageEditorCallback {
		void ImageEditorAdd();

		void ImageEditorDone();

		void ImageEditorUnDone();

		void ImageEditorBack();
	}

	private ImageEditorCallback callback;
	private ImageEditor editor;
	private View add, done, back, edit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.image_editor, container, false);
		editor = (ImageEditor) view.findViewById(R.id.image_editor);
		add = view.findViewById(R.id.editor_add);
		done = view.findViewById(R.id.editor_done);
		back = view.findViewById(R.id.editor_back);
		edit = view.findViewById(R.id.editor_edit);
		// The buttons are told apart by identity. Any view that is not add, done or back counts as
		// edit, so it reports ImageEditorUnDone.
		View.OnClickListener report = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == add) {
					callback.ImageEditorAdd();
				} else if (v == done) {
					callback.ImageEditorDone();
				} else if (v == back) {
					callback.ImageEditorBack();
				} else {
					callback.ImageEditorUnDone();
				}
			}
		};
		for (View button : new View[] { add, done, back, edit }) {
			button.setOnClickListener(report);
		}
		// Starting in EDIT shows Add, Done and Back and hides Edit, so a fresh view never opens in
		// the final layout.
		setEditorMode(ImageEditor.Mode.EDIT);
		return view;
	}

	public void setCallback(ImageEditorCallback callback) {
		this.callback = callback;
	}

	public void addImageBitmap(Bitmap bitmap, boolean movable) {
		editor.addImage(bitmap, movable);
	}

	/**
	 * Images added by resource id alone are movable.
	 */
	public void addImageResource(int resId) {
		addImageResource(resId, true);
	}

	public void addImageResource(int resId, boolean movable) {
		// If the resource can't be decoded, the null bitmap this passes on is ignored by
		// ImageEditor.addImage.
		addImageBitmap(BitmapFactory.decodeResource(getResources(), resId), movable);
	}

	public void setEditorMode(ImageEditor.Mode mode) {
		editor.setMode(mode);
		// Edit always takes the opposite visibility to the other three, so only one group shows.
		// EDIT gives VISIBLE to Add, Done and Back and GONE to Edit; FINAL gives the reverse.
		int editing = mode == ImageEditor.Mode.EDIT ? View.VISIBLE : View.GONE;
		add.setVisibility(editing);
		done.setVisibility(editing);
		back.setVisibility(editing);
		edit.setVisibility(mode == ImageEditor.Mode.EDIT ? View.GONE : View.VISIBLE);
	}

	public Bitmap getResult() {
		// This is null while the editor has no size.
		return editor.getResult();
	}

	/**
	 * Clearing also drops any image a finger is holding, and switching back to EDIT brings back
	 * the editing buttons.
	 */
	public void reset() {
		editor.clear();
		setEditorMode(ImageEditor.Mode.EDIT);
	}
}
