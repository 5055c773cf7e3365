// Stand-in for the VK SDK 1.x upload image parameters (the served SDK has another API).
package com.vk.sdk.api.photo;

public class VKImageParameters {
	public static VKImageParameters pngImage() {
		return new VKImageParameters();
	}
}
