// Stand-in for the VK SDK 1.x access token (the served SDK has another API).
package com.vk.sdk;

public class VKAccessToken {
}
