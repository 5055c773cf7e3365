// Stand-in for the VK SDK 1.x wall post dialog (the served SDK has another API). It shows the
// post; no server is reached, so a post is numbered here.
package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;

import com.vk.sdk.api.photo.VKUploadImage;

/**
 * Post ids come from one static counter, so they run 1, 2, 3 across every dialog in the process;
 * only the first attached image is shown, and none is uploaded.
 */
public class VKShareDialog extends DialogFragment {
	private static int lastPostId = 0;

	private CharSequence text;
	private String linkTitle, linkUrl;
	private VKUploadImage[] images;
	private VKShareDialogListener listener;

	public interface VKShareDialogListener {
		void onVkShareComplete(int postId);

		void onVkShareCancel();
	}

	public VKShareDialog setAttachmentImages(VKUploadImage[] images) {
		this.images = images;
		return this;
	}

	public VKShareDialog setText(CharSequence text) {
		this.text = text;
		return this;
	}

	public VKShareDialog setAttachmentLink(String title, String url) {
		linkTitle = title;
		linkUrl = url;
		return this;
	}

	public VKShareDialog setShareDialogListener(VKShareDialogListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ImageView image = new ImageView(getActivity());
		if (images != null && images.length > 0) {
			image.setImageBitmap(images[0].image);
		}
		return new AlertDialog.Builder(getActivity()).setTitle(linkTitle)
				.setMessage(text + "\n" + linkUrl).setView(image)
				.setPositiveButton("Post", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onVkShareComplete(++lastPostId);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onVkShareCancel();
					}
				}).create();
	}
}
