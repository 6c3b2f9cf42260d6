package com.mirodor.classmate.jx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.mirodor.classmate.jx.AppTest;
import com.mirodor.classmate.jx.Launch;
import com.mirodor.classmate.jx.R;
import com.mirodor.classmate.jx.vo.UserInfo;
import com.mirodor.classmate.jx.wxapi.WXEntryActivity;
import com.tencent.tauth.Tencent;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

	@Test
	public void launcherShowsBothButtonsAndBackGoesHome() throws Exception {
		Activity login = Launch.start().get();
		assertTrue(login instanceof LoginActivity);
		assertTrue(login.findViewById(R.id.al_btn_login_by_weixin).isShown());
		assertTrue(login.findViewById(R.id.al_btn_login_by_qq).isShown());

		assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(login).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(login.isFinishing());
	}

	@Test
	public void weixinLoginFromButtonThroughWXEntryToShowActivity() throws Exception {
		install("com.tencent.mm", 1);
		answer("/sns/oauth2/access_token", "{\"access_token\":\"AT\",\"openid\":\"OID\",\"unionid\":\"UID\"}");
		answer("/sns/userinfo", "{\"nickname\":\"小明\",\"sex\":1,\"province\":\"广东\",\"city\":\"深圳\","
				+ "\"country\":\"CN\",\"headimgurl\":\"http://img/h.png\"}");
		answer("/qzy/par/user/refreshuserweixininfo", "{\"errorCode\":0}");
		ActivityController<? extends Activity> controller = Launch.start();
		Activity login = controller.get();

		login.findViewById(R.id.al_btn_login_by_weixin).performClick();
		Intent toWeixin = shadowOf(login).getNextStartedActivity();
		assertEquals("com.tencent.mm", toWeixin.getPackage());
		assertEquals("snsapi_userinfo", toWeixin.getStringExtra("scope"));
		assertEquals("com_mirodor_classmate_qzy", toWeixin.getStringExtra("state"));
		controller.pause().stop();

		// WeChat answers at WXEntryActivity, then the login screen comes back.
		Activity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent()
				.putExtra("type", 1).putExtra("errCode", 0).putExtra("code", "CODE")).create().get();
		assertTrue(entry.isFinishing());
		controller.restart().start().resume();

		ShadowActivity shadow = shadowOf(login);
		waitFor(() -> shadow.peekNextStartedActivity() != null);
		assertEquals(ShowActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertEquals("CODE", asked.get("/sns/oauth2/access_token").get("code"));
		assertEquals("YOUR_WX_APP_ID", asked.get("/sns/oauth2/access_token").get("appid"));
		assertEquals("YOUR_WX_APP_SECRET", asked.get("/sns/oauth2/access_token").get("secret"));
		assertEquals("AT", asked.get("/sns/userinfo").get("access_token"));
		assertEquals("OID", asked.get("/sns/userinfo").get("openid"));
		Map<String, String> sent = asked.get("/qzy/par/user/refreshuserweixininfo");
		assertEquals("OID|UID|小明|1|http://img/h.png|CN|广东|深圳", sent.get("openId") + "|" + sent.get("unionId")
				+ "|" + sent.get("nickname") + "|" + sent.get("gender") + "|" + sent.get("portrait") + "|"
				+ sent.get("country") + "|" + sent.get("province") + "|" + sent.get("city"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("1|OID|UID|http://img/h.png", prefs.getString("login_type", null) + "|"
				+ prefs.getString("openid", null) + "|" + prefs.getString("unionid", null) + "|"
				+ prefs.getString("headimgurl", null));
		assertEquals("1|OID|UID", UserInfo.getInstance().getLoginType() + "|"
				+ UserInfo.getInstance().getOpenid() + "|" + UserInfo.getInstance().getUnionid());
		assertTrue(login.isFinishing());
	}

	@Test
	public void qqLoginFromButtonThroughOnActivityResultToShowActivity() throws Exception {
		answer("/user/get_user_info", "{\"ret\":0,\"nickname\":\"小红\",\"gender\":\"男\","
				+ "\"figureurl_qq_2\":\"http://qq/2.png\",\"province\":\"北京\",\"city\":\"海淀\"}");
		answer("/qzy/par/user/refreshuserqqinfo", "{\"errorCode\":0}");
		Activity login = Launch.start().get();

		login.findViewById(R.id.al_btn_login_by_qq).performClick();
		ShadowActivity shadow = shadowOf(login);
		Intent toQQ = shadow.getNextStartedActivity();
		assertEquals("com.tencent.mobileqq", toQQ.getPackage());
		shadow.receiveResult(toQQ, Activity.RESULT_OK, new Intent().putExtra("response",
				"{\"openid\":\"QOID\",\"access_token\":\"QAT\",\"expires_in\":7776000}"));

		waitFor(() -> shadow.peekNextStartedActivity() != null);
		assertEquals(ShowActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertEquals("QAT", asked.get("/user/get_user_info").get("access_token"));
		assertEquals("QOID", asked.get("/user/get_user_info").get("openid"));
		Map<String, String> sent = asked.get("/qzy/par/user/refreshuserqqinfo");
		assertEquals("QOID|小红|1|http://qq/2.png|北京|海淀", sent.get("openId") + "|" + sent.get("nickname")
				+ "|" + sent.get("gender") + "|" + sent.get("portrait") + "|" + sent.get("province") + "|"
				+ sent.get("city"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("2|QOID|http://qq/2.png", prefs.getString("login_type", null) + "|"
				+ prefs.getString("openid", null) + "|" + prefs.getString("headimgurl", null));
		assertEquals("2", UserInfo.getInstance().getLoginType());
	}

	@Test
	public void loginFailures() throws Exception {
		// WeChat missing: told to install it, nothing sent.
		Activity login = Launch.start().get();
		login.findViewById(R.id.al_btn_login_by_weixin).performClick();
		assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());

		// An errcode from the token request, then a non-zero errorCode from the app server.
		answer("/sns/oauth2/access_token", "{\"errcode\":40029}");
		assertLoginFails();
		answer("/sns/oauth2/access_token", "{\"access_token\":\"AT\",\"openid\":\"OID\",\"unionid\":\"UID\"}");
		answer("/sns/userinfo", "{\"nickname\":\"n\",\"sex\":2,\"province\":\"p\",\"city\":\"c\","
				+ "\"country\":\"CN\",\"headimgurl\":\"h\"}");
		answer("/qzy/par/user/refreshuserweixininfo", "{\"errorCode\":1}");
		assertLoginFails();
		assertEquals("2", asked.get("/qzy/par/user/refreshuserweixininfo").get("gender"));
	}

	private void assertLoginFails() throws Exception {
		ShadowToast.reset();
		UserInfo.getInstance().setCode("CODE");
		Activity login = Launch.start().get();
		waitFor(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void qqGenderMappingAndCancel() throws Exception {
		answer("/qzy/par/user/refreshuserqqinfo", "{\"errorCode\":0}");
		String[][] cases = { { "女", "2" }, { "", "1" } };
		for (String[] c : cases) {
			answer("/user/get_user_info", "{\"ret\":0,\"nickname\":\"n\",\"gender\":\"" + c[0]
					+ "\",\"figureurl_qq_2\":\"f\",\"province\":\"p\",\"city\":\"c\"}");
			Tencent.createInstance("YOUR_QQ_APP_ID", app).logout(app);
			asked.clear();
			Activity login = Launch.start().get();
			login.findViewById(R.id.al_btn_login_by_qq).performClick();
			ShadowActivity shadow = shadowOf(login);
			shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().putExtra("response", "{\"openid\":\"O\",\"access_token\":\"A\",\"expires_in\":60}"));
			waitFor(() -> shadow.getNextStartedActivity() != null);
			assertEquals(c[1], asked.get("/qzy/par/user/refreshuserqqinfo").get("gender"));
		}

		// A cancelled QQ login changes nothing.
		Tencent.createInstance("YOUR_QQ_APP_ID", app).logout(app);
		UserInfo.getInstance().clear();
		asked.clear();
		Activity login = Launch.start().get();
		login.findViewById(R.id.al_btn_login_by_qq).performClick();
		ShadowActivity shadow = shadowOf(login);
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(asked.isEmpty());
		assertNull(shadow.getNextStartedActivity());
		assertEquals("", UserInfo.getInstance().getLoginType());

		// QQ answers a login screen recreated while QQ was open, which never pressed the button.
		LoginActivity recreated = (LoginActivity) Launch.start().get();
		recreated.onActivityResult(Tencent.REQUEST_LOGIN, Activity.RESULT_OK, new Intent().putExtra("response", "{}"));
		assertFalse(recreated.isFinishing());
	}

	@Test
	public void userInfoSurvivesRecreation() throws Exception {
		for (Class<? extends Activity> type : new Class[] { LoginActivity.class, ShowActivity.class }) {
			UserInfo.getInstance().setLoginType("2");
			UserInfo.getInstance().setOpenid("SAVED");
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
			Bundle state = new Bundle();
			controller.saveInstanceState(state);
			// As the system keeps it: parcelled, so a copy comes back.
			Parcel parcel = Parcel.obtain();
			state.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			UserInfo.getInstance().clear();
			Robolectric.buildActivity(type).create(Bundle.CREATOR.createFromParcel(parcel));
			assertEquals(type.getSimpleName(), "SAVED", UserInfo.getInstance().getOpenid());
		}
	}
}
