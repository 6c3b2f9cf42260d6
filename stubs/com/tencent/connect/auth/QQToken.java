/*
 * Stand-in for Tencent's QQ SDK (sign-in/share service not served by any registry): only the
 * members this app calls. State comes from the caller or from what QQ hands back.
 */
package com.tencent.connect.auth;

public class QQToken {
	public final String appId;
	public final String openId;
	public final String accessToken;
	public final long expiresAt;

	public QQToken(String appId, String openId, String accessToken, long expiresAt) {
		this.appId = appId;
		this.openId = openId;
		this.accessToken = accessToken;
		this.expiresAt = expiresAt;
	}
}
