// Stand-in for the VK SDK 1.x access token (the served SDK has another API): the scope it grants.
package com.vk.sdk;

public class VKAccessToken {
	public final String[] scope;

	public VKAccessToken(String[] scope) {
		this.scope = scope;
	}
}
