/*
 * Stand-in for Tencent's QQ SDK (sign-in/share service not served by any registry): only the
 * members this app calls. State comes from the caller or from what QQ hands back.
 */
package com.tencent.tauth;

public class UiError {
	public int errorCode;
	public String errorMessage;
	public String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}

	@Override
	public String toString() {
		return errorCode + ": " + errorMessage + " (" + errorDetail + ")";
	}
}
