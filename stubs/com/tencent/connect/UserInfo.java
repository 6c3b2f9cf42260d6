/*
 * Stand-in for Tencent's QQ SDK (sign-in/share service not served by any registry): only the
 * members this app calls. State comes from the caller or from what QQ hands back.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

public class UserInfo {
	/** QQ open API; a run or test points it at this machine. */
	public static String GRAPH_URL = "https://graph.qq.com";

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	/** GETs the profile on a worker thread and answers the listener on the main thread. */
	public void getUserInfo(final IUiListener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Runnable answer;
				try {
					InputStream in = new URL(GRAPH_URL + "/user/get_user_info?access_token="
							+ URLEncoder.encode(token.accessToken, "UTF-8") + "&oauth_consumer_key="
							+ URLEncoder.encode(token.appId, "UTF-8") + "&openid="
							+ URLEncoder.encode(token.openId, "UTF-8")).openStream();
					final String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
					in.close();
					final JSONObject json = new JSONObject(body);
					answer = new Runnable() {
						@Override
						public void run() {
							if (json.optInt("ret") == 0) {
								listener.onComplete(json);
							} else {
								listener.onError(new UiError(json.optInt("ret"), json.optString("msg"), body));
							}
						}
					};
				} catch (final Exception e) {
					answer = new Runnable() {
						@Override
						public void run() {
							listener.onError(new UiError(-1, "network error", String.valueOf(e)));
						}
					};
				}
				main.post(answer);
			}
		}).start();
	}
}
