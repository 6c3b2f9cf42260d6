package com.mirodor.classmate.jx.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that keeps pinch zoom but never shows the zoom buttons.
 */
public class WebViewNoZoomControls extends WebView {

	public WebViewNoZoomControls(Context context) {
		this(context, null);
	}

	public WebViewNoZoomControls(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.webViewStyle);
	}

	public WebViewNoZoomControls(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getSettings().setDisplayZoomControls(false);
	}
}
