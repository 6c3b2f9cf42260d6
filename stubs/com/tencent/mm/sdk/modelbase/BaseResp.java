/*
 * Stand-in for Tencent's WeChat SDK (sign-in/share service not served by any registry): only the
 * members this app calls. State comes from the caller or from what WeChat hands back.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
	}

	public int errCode;
	public String transaction;

	public abstract int getType();

	public void fromBundle(Bundle bundle) {
		errCode = bundle.getInt("errCode");
		transaction = bundle.getString("transaction");
	}
}
