/*
 * Hosts a school portal in a WebView and connects its pages to WeChat and QQ sharing. The start
 * URL is built from the login type and ids held in the UserInfo singleton. After each non-home
 * page loads, the activity asks the page's script for share data. The answer comes back through
 * the myjsAndroid bridge into jsFunction. Whether that call is a probe (show or hide the share
 * button) or a real share depends on isCheckingShare and on sendToType, which is chosen in the
 * share popup. Bridge results reach the views through mHandler, and a broadcast receiver or a
 * finished QQ share sends the WebView back to the portal home page.
 */
package com.mirodor.classmate.jx.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mirodor.classmate.jx.MyApplication;
import com.mirodor.classmate.jx.R;
import com.mirodor.classmate.jx.common.Util;
import com.mirodor.classmate.jx.common.Utils;
import com.mirodor.classmate.jx.ui.widget.WebViewNoZoomControls;
import com.mirodor.classmate.jx.update.UpdateManager;
import com.mirodor.classmate.jx.vo.UserInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class ShowActivity extends Activity {
	/**
	 * Built once in initSharePopUpWindow and shown under the share button by doShareBtnAction.
	 */
	private PopupWindow mSharePopUpWindow;
	
	/**
	 * Created lazily by checkQQ or shareToQQ, whichever runs first, and reused after that.
	 */
	private Tencent mTencent;
	
	private WebViewNoZoomControls webView;
	
	private TextView titleTv;

	private int sendToType; // 发送到朋友或者朋友圈，1，发送到朋友，2发送到朋友圈 3发送到qq
	private String startUrl;
	private IWXAPI api;

	public static final DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisc().build();

	private static final int HIDE_SHARE = 0x02;
	private static final int SHOW_SHARE = 0x01;
	private static final int SHARE_FAILED = 0x03;

	private ProgressBar progressBar;
	private WebSettings webSettings;

	/**
	 * Three states: null before any probe, true while checkCanShare probes the page, false while
	 * getShareInfoForAndroid fetches data for a real share; jsFunction and onConsoleMessage branch
	 * on it.
	 */
	private Boolean isCheckingShare;

	private LinearLayout backLl;

	private LinearLayout shareLl;

	private LinearLayout settingLl;
	
	private String userAgentString;

	private MyBroadcastReceiver broadcastReceiver;

	/**
	 * Created on the main thread with no explicit Looper, so its messages run on the main thread;
	 * the bridge and image callbacks post here so view changes happen on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_SHARE:
				showShareButton();
				break;
			case HIDE_SHARE:
				hideShareButton();
				break;
			case SHARE_FAILED:
				Toast.makeText(ShowActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The singleton is put back before initData, because initData reads the login type and ids
		// from it to build the start URL.
		if (savedInstanceState != null) {
			UserInfo userInfo = (UserInfo) savedInstanceState
					.getSerializable("UserInfo");
			if (userInfo != null) {
				UserInfo.getInstance().copyFrom(userInfo);
			}
		}
		setContentView(R.layout.activity_show);

		initData();

		initUi();
		
		// The update check runs one second after creation and at most once per application run,
		// guarded by the MyApplication flag it sets.
		new Handler().postDelayed(new Runnable() {  
            @Override  
            public void run() {  
            	if (!MyApplication.isCheckedUpdate()) {
            		UpdateManager mUpdateManager = new UpdateManager(
            				ShowActivity.this, false);
            		mUpdateManager.checkUpdateInfo();
            		MyApplication.setCheckedUpdate(true);
				}
            }  
        }, 1000);  

	}

	private void initData() {
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");

		String url = "";
		// Login type "1" builds a WeChat-style URL with openId and unionId, and "2" a QQ-style URL
		// with openId only; any other type leaves startUrl as the empty string.
		if (UserInfo.getInstance().getLoginType().equals("1")) { // 微信
			url = "https://www.school-portal.example"
					+ "/qzy/par/home/index?loginType=weixin&fromMobile=1&openId="
					+ UserInfo.getInstance().getOpenid() + "&unionId="
					+ UserInfo.getInstance().getUnionid();
		} else if (UserInfo.getInstance().getLoginType().equals("2")) { // qq
			url = "https://www.school-portal.example"
					+ "/qzy/par/home/index?loginType=qq&fromMobile=1&openId="
					+ UserInfo.getInstance().getOpenid();
		}
		startUrl = url;
		// Defaults to sending to a friend, until a popup item overwrites it.
		sendToType = 1;

		broadcastReceiver = new MyBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("com.mirodor.classmate.jx.sendtowxok");
		// Registered here and unregistered in onDestroy; MyBroadcastReceiver reloads the home page
		// when this action arrives.
		registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		if (webView != null) {
			// Child views are removed before destroy so the WebView is torn down with nothing
			// attached.
			webView.removeAllViews();
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		if (webView != null) {
			webView.freeMemory();
		}

		super.onStop();
	}

	private void initUi() {
		titleTv = (TextView) findViewById(R.id.as_tv_title);
		// Caps the title at half the screen width so long page titles don't push the bar buttons
		// off screen.
		titleTv.setMaxWidth(MyApplication.SCREEN_WIDTH / 2);

		initSharePopUpWindow();

		initWebView();
	}

	private void initWebView() {
		shareLl = (LinearLayout) findViewById(R.id.ah_ll_share);
		// All three bar items start hidden, and the page callbacks below decide which one appears
		// for each URL.
		shareLl.setVisibility(View.GONE);

		settingLl = (LinearLayout) findViewById(R.id.ah_ll_setting);
		settingLl.setVisibility(View.GONE);

		backLl = (LinearLayout) findViewById(R.id.ah_ll_back);
		backLl.setVisibility(View.GONE);

		webView = (WebViewNoZoomControls) findViewById(R.id.ah_webview);

		progressBar = (ProgressBar) findViewById(R.id.ah_pb_progressBar);

		webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		// Exposes this activity's @JavascriptInterface methods, here jsFunction, to page scripts
		// under the name myjsAndroid.
		webView.addJavascriptInterface(this, "myjsAndroid");

		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setAllowFileAccess(true);

		//放大缩小按钮
		webSettings.setBuiltInZoomControls(true); 
		//不缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		//替换UA
		userAgentString = webSettings.getUserAgentString();
        if (userAgentString != null) {
        	try {
        		String versionName = getVersionName();
        		// Appends the app version so the portal can recognise the app, e.g. version name
        		// 2.1 gives "<default UA> QzyAndroid/2.1"; if the version lookup throws, the
        		// default agent is kept.
        		webSettings.setUserAgentString(userAgentString + " QzyAndroid/" + versionName);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				titleTv.setText("");
				
				Log.i("--wv", "webView:url=" + url);
				// The home page shows only the settings button; every other page shows back
				// instead, once it finishes loading.
				if (url.contains("qzy/par/home/index")) {
					backLl.setVisibility(View.GONE);
					settingLl.setVisibility(View.VISIBLE);
					shareLl.setVisibility(View.GONE);
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i("--wv", "webView:url=" + url);
				if (url.contains("qzy/par/home/index")) {
					backLl.setVisibility(View.GONE);
					settingLl.setVisibility(View.VISIBLE);
					shareLl.setVisibility(View.GONE);
					//清除可回退记录
					if (webView != null) {
						// Clearing history on the home page means canGoBack is false there, so
						// back from home goes to the launcher (see onKeyDown) instead of to
						// earlier pages.
						webView.clearHistory();
					}
				} else {
					backLl.setVisibility(View.VISIBLE);
					settingLl.setVisibility(View.GONE);
					shareLl.setVisibility(View.GONE);

					// Share stays hidden until the probe answers: a bridge call shows it, and a
					// ReferenceError in the console hides it.
					checkCanShare();
				}
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.contains("114so")) {
					// 只有门户自己的页面在这里打开（页面可调用 myjsAndroid），其他网站交给浏览器
					Uri uri = Uri.parse(url);
					// Links on the same host as startUrl stay in this WebView, where they can
					// reach the bridge; other hosts go to an external app, and if none can open
					// them the link is only logged.
					if (TextUtils.equals(uri.getHost(), Uri.parse(startUrl).getHost())) {
						view.loadUrl(url);
					} else {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, uri));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
				// Returning true in every case means the WebView never navigates by itself; a URL
				// containing "114so" is neither loaded here nor handed to another app.
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// The bar shows only for progress strictly between 0 and 100, so a value of 0 or
				// 100 hides it.
				if (newProgress > 0 && newProgress < 100) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				} else {
					progressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);

				setTitle(title);

				titleTv.setText(title);
				Log.i("--wxwx--", title);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

				// A page without weixinShareFn throws a ReferenceError when probed, which is taken
				// to mean the page can't be shared; other errors, or errors during a real share,
				// leave the button alone.
				if (consoleMessage.message().contains("Uncaught ReferenceError")
						&& Boolean.TRUE.equals(isCheckingShare)) {
						hideShareButton();
				}
					return super.onConsoleMessage(consoleMessage);
			}
		});

		if (webView != null) {
			Log.i("--wx", "startUrl:"+startUrl);
			webView.loadUrl(startUrl);
		}
	}

	private void showShareButton() {
		System.out.println("showShareButton");
		backLl.setVisibility(View.VISIBLE);
		settingLl.setVisibility(View.GONE);
		shareLl.setVisibility(View.VISIBLE);
	}

	private void hideShareButton() {
		System.out.println("hideShareButton");
		backLl.setVisibility(View.VISIBLE);
		settingLl.setVisibility(View.GONE);
		shareLl.setVisibility(View.GONE);
	}
	
	/**
	 * 得到版本名
	 */
    private String getVersionName () throws Exception {  
        PackageManager packageManager = this.getPackageManager();  
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);  
        return packInfo.versionName;  
    } 

	private void getShareInfoForAndroid() {
		if (webView != null) {
			// Clearing the flag before calling into the page makes jsFunction treat the answer as
			// a real share, not as a probe.
			isCheckingShare = false;
			webView.loadUrl("javascript:weixinShareFn.getShareInfoForAndroid()");
		}
	}
	
	private void checkCanShare() {
		if (webView != null) {
			isCheckingShare = true;
			webView.loadUrl("javascript:weixinShareFn.getShareInfoForAndroid()");
		}
	}

	@JavascriptInterface
	public void jsFunction(String shareLink, String shareTitle,
			String shareMsg, String shareImage) {
		// In probe mode the share fields are ignored; only the fact that the page answered
		// matters.
		if (isCheckingShare) {
			mHandler.sendEmptyMessage(SHOW_SHARE);
		} else {
			System.out
					.println("js调用了这个方法" + ",shareLink:" + shareLink + ",shareTitle:"
							+ shareTitle + ",shareMsg:" + shareMsg);
			if (Utils.stringEmpty(shareLink)) {
				Toast.makeText(this, "分享错误", Toast.LENGTH_LONG).show();
				return;
			}
			// sendToType was set by the popup item that started the fetch: 3 goes to QQ, and 1 or
			// 2 go to WeChat.
			if( sendToType == 3 ) {
				shareToQQ(3, shareLink, shareTitle, shareMsg, shareImage);
			} else {
				sendWebpageToWX(sendToType, shareLink, shareTitle, shareMsg,
						shareImage);
			}
			
		}
	}

	/**
	 * Receives clicks for the three bar items and dispatches them by view id.
	 */
	public void doBtnAction(View v) {
		switch (v.getId()) {
		case R.id.ah_ll_back:
			doBackAction();
			break;
		case R.id.ah_ll_setting:
			doSettingAction();
			break;
		case R.id.ah_ll_share:
			doShareBtnAction(v);
			break;

		}
	}

	private void doSettingAction() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	private void shareToQQ(int type, String webpageUrl, String title,
			String description, String shareImage) {
		String shortTitle = title;
		// A 45-character title keeps its first 30 characters; the summary is cut the same way at
		// 40.
		if (shortTitle.length() > 30) {
			shortTitle = shortTitle.substring(0, 30);
		}
		String summary = description;
		if (summary.length() > 40) {
			summary = summary.substring(0, 40);
		}
	
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", shortTitle);// 标题
		params.putString("summary", summary);// 摘要
		params.putString("targetUrl", webpageUrl);// 内容地址
		params.putString("imageUrl", shareImage);// 网络图片地址
		if (mTencent == null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		}
		mTencent.shareToQQ(this, params, new IUiListener() {
			    @Override
    			public void onCancel() {
    				Log.i("--qq--", "onCancel");
    			}
    			@Override
    			public void onComplete(Object response) {
    				// After a completed QQ share the WebView returns to the portal home page.
    				Log.i("--qq--", "onComplete:" + response.toString());
					if (webView != null) {
						String url = "https://www.school-portal.example" + "/qzy/par/home/index";
						webView.loadUrl(url);
					}
    			}
    			@Override
    			public void onError(UiError e) {
    				Log.i("--qq--", "onError:" + e.errorMessage);
    			}
    	});
		
	}

	private void sendWebpageToWX(final int type, final String webpageUrl,
			final String title, final String description,
			String shareImageUrl) {

		// The image loader is initialised with defaults only if nothing has set it up yet.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(
					ImageLoaderConfiguration.createDefault(this));
		}
		// The thumbnail image is fetched asynchronously; failure, cancellation or a null bitmap
		// each post SHARE_FAILED, and only a loaded bitmap goes on to the WeChat request.
		ImageLoader.getInstance().loadImage(shareImageUrl, displayImageOptions,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						Log.i("--wx--", "onLoadingStarted");
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						Log.i("--wx--", "onLoadingFailed");
						mHandler.sendEmptyMessage(SHARE_FAILED);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						Log.i("--wx--", "onLoadingComplete");
						if (loadedImage != null) {
							doSendWebpageToWX(type, webpageUrl, title, description,
									loadedImage);
						} else {
							Log.i("--wx--", "loadedImage == null");
							mHandler.sendEmptyMessage(SHARE_FAILED);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						Log.i("--wx--", "onLoadingCancelled");
						mHandler.sendEmptyMessage(SHARE_FAILED);
					}
	});

    }

	private void doSendWebpageToWX(int type, String webpageUrl, String title,
			String description, Bitmap shareImage) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = webpageUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		// The page image is scaled down with Util and then encoded as the message thumbnail bytes.
		Bitmap thumb = Util.getScaleBitMapBySize(shareImage, 32);
		msg.thumbData = Util.bmpToByteArray(thumb, true);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// Type 1 targets a chat and type 2 the timeline; any other value leaves the request's
		// default scene.
		if (type == 1) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else if (type == 2) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		api.sendReq(req);
	}
	
	private String buildTransaction(final String type) {
		// Tags the request as the type string followed by the current time in milliseconds, or the
		// time alone when type is null.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private void doShareBtnAction(View v) {
		mSharePopUpWindow.showAsDropDown(v);
	}

	private void initSharePopUpWindow() {
		View view = LayoutInflater.from(this).inflate(R.layout.view_share, null);
		mSharePopUpWindow = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		mSharePopUpWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		LinearLayout sendToFriendLl = (LinearLayout) view
				.findViewById(R.id.vs_ll_send_to_friend);
		LinearLayout shareToFriendQuanLl = (LinearLayout) view
				.findViewById(R.id.vs_ll_share_to_friend_quan);
		LinearLayout sendToFriendQQLl = (LinearLayout) view
				.findViewById(R.id.vs_ll_share_to_friend_qq);

		sendToFriendLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each item first checks that its target can be used, then stores the target and
				// asks the page for share data; the popup stays open if the check fails.
				if (checkWX(1)) {
					sendToType = 1;
					getShareInfoForAndroid();
					mSharePopUpWindow.dismiss();
				}
			}
		});
		shareToFriendQuanLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkWX(2)) {
					sendToType = 2;
					getShareInfoForAndroid();
					mSharePopUpWindow.dismiss();
				}
			}
		});
		sendToFriendQQLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkQQ(3)) {
					sendToType = 3;
					getShareInfoForAndroid();
					mSharePopUpWindow.dismiss();
				}
			}
		});
	}

	private boolean checkQQ(int type) {
		if (mTencent == null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		}
		// The type argument plays no part in the result; only whether the QQ instance could be
		// created counts.
		return mTencent != null;
	}

	private boolean checkWX(int type) {
		boolean result = false;
		if (api == null) {
			api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		}
		if (!api.isWXAppInstalled()) {
			Toast.makeText(this, "请先安装微信！", Toast.LENGTH_LONG).show();
		} else {
			// Timeline sharing also requires the installed WeChat to report an API level at or
			// above the constant below; chat sharing needs only an installed app.
			if (type == 2) {
				int wxSdkVersion = api.getWXAppSupportAPI();
				// 朋友圈所需的最低微信 API 版本
				if (wxSdkVersion >= 553779201) {
					result = true;
				} else {
					Toast.makeText(this, "您的微信版本不支持发送朋友圈！",
							Toast.LENGTH_LONG).show();
				}
			} else {
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back walks the WebView history; with no history left it opens the home screen
		// instead of finishing, so the activity and its page stay alive.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
        	webView.goBack();
        } else if ((keyCode == KeyEvent.KEYCODE_BACK)) {
    		Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
			mHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mHomeIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(mHomeIntent);
        } else {
            return super.onKeyDown(keyCode, event);
        }
		return true;
	}

	private void doBackAction() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			// With no history, the on-screen back button falls through to the normal back
			// handling, unlike the hardware key handled in onKeyDown.
			onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the user singleton so onCreate can restore it if the activity is recreated.
		outState.putSerializable("UserInfo", UserInfo.getInstance());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            if (webView != null) {
            	String url = "https://www.school-portal.example" + "/qzy/par/home/index";
				webView.loadUrl(url);
            }
		}

	}
}
