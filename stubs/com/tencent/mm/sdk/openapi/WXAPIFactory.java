/*
 * Stand-in for Tencent's WeChat SDK (sign-in/share service not served by any registry): only the
 * members this app calls. State comes from the caller or from what WeChat hands back.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
	/** WeChat's package; installed means installed on this device. */
	public static final String WX_PACKAGE = "com.tencent.mm";
	/** The action a request is handed to WeChat with; its extras are the request's bundle. */
	public static final String ACTION_REQ = "com.tencent.mm.sdk.REQ";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	/**
	 * This stub ignores checkSignature. The real SDK uses it to decide whether WeChat's signature
	 * is verified.
	 */
	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return isWXAppInstalled();
			}

			@Override
			public boolean isWXAppInstalled() {
				return getWXAppSupportAPI() >= 0;
			}

			/** WeChat's versionCode, or -1 when it is not installed. */
			@Override
			public int getWXAppSupportAPI() {
				try {
					return context.getPackageManager().getPackageInfo(WX_PACKAGE, 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					return -1;
				}
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (!isWXAppInstalled()) {
					return false;
				}
				Bundle bundle = new Bundle();
				req.toBundle(bundle);
				Intent intent = new Intent(ACTION_REQ).setPackage(WX_PACKAGE).putExtras(bundle)
						.putExtra("appId", appId).putExtra("callerPackage", context.getPackageName())
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return true;
			}

			/** WeChat answers by starting the app's WXEntryActivity with type, errCode and the answer's fields. */
			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				Bundle extras = intent.getExtras();
				if (extras == null) {
					return false;
				}
				BaseResp resp;
				int type = extras.getInt("type");
				if (type == SendAuth.TYPE) {
					resp = new SendAuth.Resp();
				} else if (type == SendMessageToWX.TYPE) {
					resp = new SendMessageToWX.Resp();
				} else {
					return false;
				}
				resp.fromBundle(extras);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
