// Stand-in for the VK SDK 1.x error (the served SDK has another API).
package com.vk.sdk.api;

public class VKError {
}
