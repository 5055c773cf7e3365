// Stand-in for the VK SDK 1.x entry point (the served SDK has another API). No sign-in service is
// reached: authorize signs in at once. Each initialize starts without a session.
package com.vk.sdk;

public class VKSdk {
	private static VKSdkListener listener;
	private static VKAccessToken token;

	public static void initialize(VKSdkListener sdkListener, String appId) {
		listener = sdkListener;
		token = null;
	}

	public static boolean wakeUpSession() {
		return token != null;
	}

	public static void authorize(String... scope) {
		token = new VKAccessToken();
		listener.onReceiveNewToken(token);
	}
}
