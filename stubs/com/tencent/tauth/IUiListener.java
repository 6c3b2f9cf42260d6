/*
 * Stand-in for Tencent's QQ SDK (sign-in/share service not served by any registry): only the
 * members this app calls. State comes from the caller or from what QQ hands back.
 */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
