// Stand-in for the VK SDK 1.x upload image parameters (the served SDK has another API).
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKImageParameters {
	public final Bitmap.CompressFormat format;

	private VKImageParameters(Bitmap.CompressFormat format) {
		this.format = format;
	}

	public static VKImageParameters pngImage() {
		return new VKImageParameters(Bitmap.CompressFormat.PNG);
	}
}
