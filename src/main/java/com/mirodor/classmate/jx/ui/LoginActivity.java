/*
 * Signs the user in through WeChat or QQ and then opens ShowActivity. On the WeChat path, an auth
 * request goes out and the returned code is later picked up from the UserInfo singleton on resume.
 * A background thread then exchanges that code for a token, fetches the profile and posts it to
 * the app server through RequestServerUtils. On the QQ path, the SDK's result comes back through
 * onActivityResult into BaseUiListener, which fetches the QQ profile and posts it on a new thread.
 * Both paths report to mHandler, and on success they store the login type, openid and avatar in
 * default shared preferences and in UserInfo before ShowActivity opens.
 */
package com.mirodor.classmate.jx.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.mirodor.classmate.jx.R;
import com.mirodor.classmate.jx.common.RequestServerUtils;
import com.mirodor.classmate.jx.common.Utils;
import com.mirodor.classmate.jx.vo.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private static final String TAG = "--54--";
	private IWXAPI api;
	private ProgressDialog submitPd;
	private static final int MSG_LOGIN_START = 1;
	private static final int MSG_LOGIN_SUCCESS = 2;
	private static final int MSG_LOGIN_FAILED = 3;
	/**
	 * Written on the main thread by loginByWX and read by the worker thread in WXGetAccessToken;
	 * it holds the code for the exchange currently running.
	 */
	private String weixinCode = "";

	private Tencent mTencent;
	/**
	 * Starts as "1", so onResume checks for a WeChat code before any button is pressed.
	 * doLoginByQQ switches it to "2", which stops those checks until doLoginByWeixin sets it back.
	 */
	private String login_type = "1"; // 1 微信 2 qq

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Copies back the UserInfo saved in onSaveInstanceState, so a pending WeChat code and
		// login fields survive this activity being recreated.
		if (savedInstanceState != null) {
			UserInfo userInfo = (UserInfo) savedInstanceState
					.getSerializable("UserInfo");
			if (userInfo != null) {
				UserInfo.getInstance().copyFrom(userInfo);
			}
		}
		initUi();

	}

	private void initUi() {
		setContentView(R.layout.activity_login);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		initProgressDialog();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		// WeChat login completes outside this activity; on return the code is read from UserInfo,
		// so the first resume on the WeChat path after a code arrives starts the login.
		if (login_type.equals("1")) {
			loginByWX();
		}
	}

	private void loginByWX() {
		weixinCode = UserInfo.getInstance().getCode();
		if (Utils.stringNotEmpty(weixinCode)) {
			// A code is good for one exchange only, so it is spent here and a later resume does
			// not start the same login again.
			UserInfo.getInstance().setCode("");
			Thread thread = new Thread(loginByWXRun);
			thread.start();
		}
	}
	

	/**
	 * Built on the main thread while the activity is constructed, so the login threads use it to
	 * move dialog, toast and navigation work back onto the UI thread. START shows the spinner,
	 * SUCCESS leaves for ShowActivity, and FAILED hides the spinner and shows a toast.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOGIN_START:
				Log.i("--wx", "MSG_LOGIN_START");
				showDialog("正在登录，请稍候！");
				break;
			case MSG_LOGIN_SUCCESS:
				Log.i("--wx", "MSG_LOGIN_SUCCESS");
				// CLEAR_TOP drops anything stacked above an existing ShowActivity. This activity
				// then finishes, so Back from ShowActivity does not return to the login screen.
				Intent intent = new Intent(LoginActivity.this,
						ShowActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				LoginActivity.this.finish();
				dismissDialog();
				break;
			case MSG_LOGIN_FAILED:
				Log.i("--wx", "MSG_LOGIN_FAILED");
				dismissDialog();
				Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Runs on the thread started by loginByWX and posts START first so the spinner appears. It
	 * then runs the whole WeChat chain synchronously: token, profile, then server update, each
	 * step calling the next only on success.
	 */
	public Runnable loginByWXRun = new Runnable() {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(MSG_LOGIN_START);
			WXGetAccessToken();
		}

	};

	/**
	 * Percent-encodes str as UTF-8; for example "a b" becomes "a+b". If encoding throws, the input
	 * is returned unchanged.
	 */
	public static String urlEncodeUTF8(String str) {
		String result = str;
		try {
			result = URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A null reply, or JSON containing an errcode key, sends FAILED. Otherwise access_token,
	 * openid and unionid go to WXGetUserInfo. A missing key or malformed JSON throws
	 * JSONException, and the catch also sends FAILED, so every failure ends in exactly one FAILED
	 * message.
	 */
	private void WXGetAccessToken() {
		try {
			String responseMsg = RequestServerUtils.get_access_token(
					"YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET", weixinCode,
					"authorization_code");
			if (responseMsg == null) {
				mHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
			} else {
				JSONObject result = new JSONObject(responseMsg);
				if (result.has("errcode")) {
					mHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
				} else {
					String access_token = result.getString("access_token");
					String openid = result.getString("openid");
					String unionid = result.getString("unionid");
					WXGetUserInfo(access_token, openid, unionid);
				}
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
			e.printStackTrace();
		}

	}

	/**
	 * Uses the same null, errcode and exception handling as WXGetAccessToken. sex is read as an
	 * int and passed on as text (1 becomes "1"), and headimgurl becomes the portrait sent to the
	 * server.
	 */
	private void WXGetUserInfo(String access_token, String openid,
			String unionid) {
		try {
			String responseMsg = RequestServerUtils.get_userinfo(access_token,
					openid);
			if (responseMsg == null) {
				mHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
			} else {
				JSONObject result = new JSONObject(responseMsg);
				if (result.has("errcode")) {
					mHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
				} else {
					String nickname = result.getString("nickname");
					int sex = result.getInt("sex");
					String province = result.getString("province");
					String city = result.getString("city");
					String country = result.getString("country");
					String headimgurl = result.getString("headimgurl");
					refreshuserweixininfo(openid, unionid, nickname, String.valueOf(sex), headimgurl, country, province, city);
				}
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
			e.printStackTrace();
		}

	}

	/**
	 * Counts as success only when the server's JSON has errorCode 0. A null reply, any other code,
	 * or a missing errorCode (JSONException) sends FAILED.
	 */
	private void refreshuserweixininfo(String openId, String unionid,
			String name, String gender, String portrait, String country,
			String province, String city) {
		try {
			String responseMsg = RequestServerUtils.refreshuserweixininfo(
					openId, unionid, name, gender, portrait, country, province, city);
			if (responseMsg == null) {
				mHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
			} else {
				JSONObject result = new JSONObject(responseMsg);
				int errorCode = result.getInt("errorCode");
				// Both the preferences (synchronous commit, acceptable on this worker thread) and
				// UserInfo are filled before SUCCESS is posted, so the values are in place when
				// the handler opens ShowActivity.
				if (errorCode == 0) {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("login_type", "1");
					editor.putString("openid", openId);
					editor.putString("unionid", unionid);
					editor.putString("headimgurl", portrait);
					editor.commit();

					UserInfo.getInstance().setLoginType("1");
					UserInfo.getInstance().setOpenid(openId);
					UserInfo.getInstance().setUnionid(unionid);
					UserInfo.getInstance().setHeadimgurl(portrait);
					mHandler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
				} else {
					mHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
				}
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
			e.printStackTrace();
		}

	}

	/**
	 * Works like refreshuserweixininfo for the QQ path: it runs on the thread started from
	 * BaseUiListener, stores login type "2", and has no unionid to save.
	 */
	private void refreshuserqqinfo(String openId, String name, String gender,
			String portrait, String province, String city) {
		Log.i("--pic--", portrait);
		try {
			String responseMsg = RequestServerUtils.refreshuserqqinfo(openId,
					name, gender, portrait, province, city);
			if (responseMsg == null) {
				mHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
			} else {
				JSONObject result = new JSONObject(responseMsg);
				int errorCode = result.getInt("errorCode");
				if (errorCode == 0) {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("login_type", "2");
					editor.putString("openid", openId);
					editor.putString("headimgurl", portrait);
					editor.commit();

					UserInfo.getInstance().setLoginType("2");
					UserInfo.getInstance().setOpenid(openId);
					UserInfo.getInstance().setHeadimgurl(portrait);
					mHandler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
				} else {
					mHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
				}
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
			e.printStackTrace();
		}

	}

	/**
	 * Click entry for the two login buttons, chosen by view id; any other id does nothing.
	 */
	public void doBtnAction(View v) {
		switch (v.getId()) {
		case R.id.al_btn_login_by_weixin:
			doLoginByWeixin();
			break;
		case R.id.al_btn_login_by_qq:
			doLoginByQQ();
			break;
		}

	}

	/**
	 * The SDK instance is created lazily. Login starts only when there is no valid session, so
	 * with a still-valid session nothing happens and login_type keeps its old value. Setting "2"
	 * keeps onResume from running the WeChat exchange when this activity returns from the QQ
	 * screen.
	 */
	private void doLoginByQQ() {
		if(mTencent == null ){
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
					getApplicationContext());
		}
		if (mTencent != null && !mTencent.isSessionValid()) {
			mTencent.login(this, "all", new BaseUiListener());
			login_type = "2";
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the QQ login result back to the SDK so BaseUiListener is called; mTencent is
		// null here when this activity was recreated while QQ was open.
		if (mTencent == null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
					getApplicationContext());
		}
		mTencent.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * If the WeChat app is missing, only a toast is shown. Otherwise an auth request with scope
	 * snsapi_userinfo goes out. Its reply code is not handled here; onResume reads it from
	 * UserInfo, which is why login_type is set to "1".
	 */
	private void doLoginByWeixin() {
		if (api == null) {
			api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
			api.registerApp("YOUR_WX_APP_ID");
		}
		if (!api.isWXAppInstalled()) {
			Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show();
		} else {
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "com_mirodor_classmate_qzy";
			api.sendReq(req);
			login_type = "1";
		}
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop");
		dismissDialog();
		super.onStop();
	}

	/**
	 * The spinner is dismissed in onPause, onStop and onDestroy so it does not stay attached to a
	 * window that is leaving. Calls made when it is not showing do nothing.
	 */
	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		dismissDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		dismissDialog();
		super.onDestroy();
	}

	/**
	 * Back goes to the home screen instead of finishing, so the login screen stays in its task;
	 * returning true consumes the key. Any other key gets default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Not cancelable, so the user cannot close the spinner while a login thread runs; only the
	 * handler or the lifecycle callbacks close it.
	 */
	private void initProgressDialog() {
		submitPd = new ProgressDialog(this);
		submitPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		submitPd.setIndeterminate(false);
		submitPd.setCancelable(false);
	}

	/**
	 * Nothing is shown once the activity is finishing, so no dialog opens for a closing screen,
	 * for example when a late START arrives.
	 */
	private void showDialog(String message) {
		if (submitPd == null) {
			initProgressDialog();
		}
		if (this.isFinishing()) {
			return;
		} else {
			submitPd.setMessage(message);
			submitPd.show();
		}
	}

	private void dismissDialog() {
		if (submitPd != null && submitPd.isShowing()) {
			submitPd.dismiss();
		}
	}

	/**
	 * Saves the UserInfo singleton so onCreate can copy it back after recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("UserInfo", UserInfo.getInstance());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Receives the QQ SDK login result. onComplete takes the openid from the response, then asks
	 * for the profile with the session token. Cancel and error only log, and because this path
	 * never sends START, no spinner is left showing.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onCancel() {
			Log.i(TAG, "onCancel");
		}

		@Override
		public void onComplete(Object response) {
			Log.i(TAG, "onComplete");
			try {
				final String openid = ((JSONObject) response)
						.getString("openid");
				QQToken qqToken = mTencent.getQQToken();
				com.tencent.connect.UserInfo info = new com.tencent.connect.UserInfo(
						getApplicationContext(), qqToken);
				info.getUserInfo(new IUiListener() {
					@Override
					public void onComplete(Object response) {
						Log.i(TAG, "onComplete2:" + response.toString());
						JSONObject result = (JSONObject) response;
						try {
							final String nickname = result.getString("nickname");
							String qqGender = result.getString("gender");
							String genderCode = "";
							// Maps the QQ gender text to the server code: "男" becomes "1", any
							// other non-empty value (for example "女") becomes "2", and an empty
							// value defaults to "1".
							if (!TextUtils.isEmpty(qqGender)) {
								if (qqGender.equals("男")) {
									genderCode = "1";
								} else {
									genderCode = "2";
								}
							} else {
								genderCode = "1";
							}
							final String gender = genderCode;
							final String figureurl_2 = result
									.getString("figureurl_qq_2");
							final String province = result.getString("province");
							final String city = result.getString("city");
							// refreshuserqqinfo blocks on a server call, so it runs on its own
							// thread; the values it needs are captured as finals.
							new Thread(new Runnable() {
								@Override
								public void run() {
									refreshuserqqinfo(openid, nickname, gender,
											figureurl_2, province, city);
								}
							}).start();

						} catch (JSONException e) {
							mHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
							e.printStackTrace();
						}

					}

					@Override
					public void onCancel() {
						Log.i(TAG, "onCancel");
					}

					@Override
					public void onError(UiError error) {
						Log.i(TAG, "onError:" + error);
					}

				});

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(UiError e) {
			Log.i("onError:", "code:" + e.errorCode + ", msg:" + e.errorMessage
					+ ", detail:" + e.errorDetail);
		}
	}
}
