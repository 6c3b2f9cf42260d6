/*
 * Stand-in for Tencent's WeChat SDK (sign-in/share service not served by any registry): only the
 * members this app calls. State comes from the caller or from what WeChat hands back.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	public WXWebpageObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage(WXWebpageObject object) {
		mediaObject = object;
	}
}
