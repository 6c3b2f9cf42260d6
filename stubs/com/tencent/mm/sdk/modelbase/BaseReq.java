/*
 * Stand-in for Tencent's WeChat SDK (sign-in/share service not served by any registry): only the
 * members this app calls. State comes from the caller or from what WeChat hands back.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
	public String transaction;

	public abstract int getType();

	public void toBundle(Bundle bundle) {
		bundle.putInt("type", getType());
		bundle.putString("transaction", transaction);
	}
}
