/*
 * Stand-in for Tencent's QQ SDK (sign-in/share service not served by any registry): only the
 * members this app calls. State comes from the caller or from what QQ hands back.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

public class Tencent {
	/** QQ's package; login and share are handed to it with an Intent. */
	public static final String QQ_PACKAGE = "com.tencent.mobileqq";
	public static final String ACTION_LOGIN = "com.tencent.mobileqq.LOGIN";
	public static final String ACTION_SHARE = "com.tencent.mobileqq.SHARE";
	public static final int REQUEST_LOGIN = 11101;

	private static Tencent instance;

	private final String appId;
	private QQToken token;
	private IUiListener loginListener;

	private Tencent(String appId) {
		this.appId = appId;
	}

	/** One session per app id, shared by every screen. */
	public static synchronized Tencent createInstance(String appId, Context context) {
		if (instance == null || !instance.appId.equals(appId)) {
			instance = new Tencent(appId);
		}
		return instance;
	}

	public boolean isSessionValid() {
		return token != null && token.expiresAt > System.currentTimeMillis();
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		loginListener = listener;
		activity.startActivityForResult(new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE)
				.putExtra("appId", appId).putExtra("scope", scope), REQUEST_LOGIN);
	}

	/** QQ answers with a JSON of openid, access_token and expires_in in the extra "response". */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		IUiListener listener = loginListener;
		if (requestCode != REQUEST_LOGIN || listener == null) {
			return;
		}
		loginListener = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
			return;
		}
		try {
			JSONObject response = new JSONObject(data.getStringExtra("response"));
			token = new QQToken(appId, response.getString("openid"), response.getString("access_token"),
					System.currentTimeMillis() + response.getLong("expires_in") * 1000);
			listener.onComplete(response);
		} catch (Exception e) {
			listener.onError(new UiError(-4, "bad answer from QQ", String.valueOf(e)));
		}
	}

	public QQToken getQQToken() {
		return token;
	}

	public void logout(Context context) {
		token = null;
	}

	/**
	 * This stub reports completion as soon as QQ is started. The real SDK reports when QQ returns
	 * its result.
	 */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		activity.startActivity(new Intent(ACTION_SHARE).setPackage(QQ_PACKAGE).putExtras(params)
				.putExtra("appId", appId));
		listener.onComplete(new JSONObject());
	}
}
