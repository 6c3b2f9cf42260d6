/*
 * Robolectric tests that drive ShowActivity the way a signed-in user would. They cover the portal
 * start URL built from the login type, how page and console events show or hide the back,
 * settings, share and progress views, and sharing to WeChat or QQ through the popup. The helper
 * open writes the UserInfo singleton before building the activity. openOnPage then finishes a
 * non-home page. share clicks the share button and picks a popup target, and a later jsFunction
 * call carries the page data that is actually sent.
 */
package com.mirodor.classmate.jx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.mirodor.classmate.jx.AppTest;
import com.mirodor.classmate.jx.R;
import com.mirodor.classmate.jx.vo.UserInfo;
import com.mirodor.classmate.jx.wxapi.WXEntryActivity;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class ShowActivityTest extends AppTest {
	/**
	 * The start URL is HOME plus a query. Finishing HOME shows the settings button, and both
	 * successful share paths reload it.
	 */
	private static final String HOME = "https://www.school-portal.example/qzy/par/home/index";

	private ShowActivity show;
	private WebView webView;

	/** Opens the portal as a login does, with a non-home page loaded and its share info checked. */
	private ShadowWebView openOnPage() {
		// Login type "1" is the WeChat login, so the start URL also carries the unionId.
		ShadowWebView page = open("1");
		// A non-home page shows back, hides settings and asks the page for its share info through
		// javascript.
		page.getWebViewClient().onPageFinished(webView, "https://www.school-portal.example/qzy/par/news/1");
		return page;
	}

	private ShadowWebView open(String loginType) {
		// This must be set before setup(), because the activity builds its start URL from UserInfo
		// while it is being created.
		UserInfo.getInstance().setLoginType(loginType);
		UserInfo.getInstance().setOpenid("OID");
		UserInfo.getInstance().setUnionid("UID");
		show = Robolectric.buildActivity(ShowActivity.class).setup().get();
		webView = (WebView) show.findViewById(R.id.ah_webview);
		return shadowOf(webView);
	}

	private boolean shown(int id) {
		return show.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Share button, then a choice in the popup. */
	private void share(int choice) {
		show.jsFunction("", "", "", "");
		// The bridge call reaches the views through the main looper, so the looper is idled before
		// the share button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		show.findViewById(R.id.ah_ll_share).performClick();
		// The popup is only attached to the application, so it is found through the shadow of app.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
	}

	@Test
	public void portalStartUrlAndPageEvents() throws Exception {
		// Login type "2" gives a qq URL without unionId.
		assertEquals(HOME + "?loginType=qq&fromMobile=1&openId=OID", open("2").getLastLoadedUrl());
		assertEquals(HOME + "?loginType=weixin&fromMobile=1&openId=OID&unionId=UID", open("1").getLastLoadedUrl());

		ShadowWebView page = openOnPage();
		assertTrue(webView.getSettings().getUserAgentString().endsWith(" QzyAndroid/1.0"));
		assertTrue(shown(R.id.ah_ll_back) && !shown(R.id.ah_ll_setting) && !shown(R.id.ah_ll_share));
		assertEquals("javascript:weixinShareFn.getShareInfoForAndroid()", page.getLastLoadedUrl());
		// Links: another site goes to the browser, away from the bridge; the portal's own pages stay here.
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "http://other.example/p"));
		assertEquals("http://other.example/p", shadowOf(show).getNextStartedActivity().getDataString());
		assertEquals("javascript:weixinShareFn.getShareInfoForAndroid()", page.getLastLoadedUrl());
		page.getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.school-portal.example/qzy/par/news/2");
		assertEquals("https://www.school-portal.example/qzy/par/news/2", page.getLastLoadedUrl());
		show.jsFunction("l", "t", "m", "i");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(R.id.ah_ll_share));
		// A console error naming weixinShareFn means the page has no share bridge, so the share
		// button is hidden again.
		page.getWebChromeClient().onConsoleMessage(new ConsoleMessage("Uncaught ReferenceError: weixinShareFn",
				"", 1, ConsoleMessage.MessageLevel.ERROR));
		assertFalse(shown(R.id.ah_ll_share));

		page.getWebChromeClient().onReceivedTitle(webView, "通知");
		assertEquals("通知", ((android.widget.TextView) show.findViewById(R.id.as_tv_title)).getText().toString());
		// The bar shows while progress is below 100, as 40 shows, and hides at 100.
		page.getWebChromeClient().onProgressChanged(webView, 40);
		assertTrue(shown(R.id.ah_pb_progressBar));
		page.getWebChromeClient().onProgressChanged(webView, 100);
		assertFalse(shown(R.id.ah_pb_progressBar));

		// Back goes back in the WebView while it can; on the home page the settings button shows.
		page.pushEntryToHistory(HOME);
		page.pushEntryToHistory("https://www.school-portal.example/qzy/par/news/1");
		show.findViewById(R.id.ah_ll_back).performClick();
		assertEquals(1, page.getGoBackInvocations());
		page.getWebViewClient().onPageFinished(webView, HOME);
		assertTrue(shown(R.id.ah_ll_setting) && !shown(R.id.ah_ll_back) && page.wasClearHistoryCalled());
		// On the home page the back key sends the user to the launcher through a HOME intent.
		show.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(show).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		show.findViewById(R.id.ah_ll_setting).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(show).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void weixinShareThroughImageLoader() throws Exception {
		// Random pixels from a fixed seed keep the PNG large and the test repeatable. 300×200
		// pixels of noise compress to more than 32 KB.
		Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		Random random = new Random(1);
		for (int i = 0; i < 300 * 200; i++) {
			image.setPixel(i % 300, i / 300, random.nextInt());
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		assertTrue(png.size() > 32 * 1024);
		// This gives url + "/img.png" bytes to load. "/missing.png" in the failure test has none.
		answers.put("/img.png", png.toByteArray());
		// With versionCode 553779201 a timeline share is allowed, but 553779200 is refused.
		install("com.tencent.mm", 553779201);

		// Each pair is a popup target and the scene it must send: 0 for a chat, 1 for the
		// timeline.
		int[][] choices = { { R.id.vs_ll_send_to_friend, 0 }, { R.id.vs_ll_share_to_friend_quan, 1 } };
		for (int[] choice : choices) {
			openOnPage();
			share(choice[0]);
			show.jsFunction("http://s/page", "标题", "内容", url + "/img.png");
			// The image loads off the main thread, so the WeChat intent appears only later.
			waitFor(() -> shadowOf(show).peekNextStartedActivity() != null);
			Intent toWeixin = shadowOf(show).getNextStartedActivity();
			assertEquals("com.tencent.mm", toWeixin.getPackage());
			assertEquals("http://s/page|标题|内容|" + choice[1], toWeixin.getStringExtra("webpageUrl") + "|"
					+ toWeixin.getStringExtra("title") + "|" + toWeixin.getStringExtra("description") + "|"
					+ toWeixin.getIntExtra("scene", -1));
			byte[] thumb = toWeixin.getByteArrayExtra("thumbData");
			assertTrue(thumb.length <= 32 * 1024);
			Bitmap scaled = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
			assertTrue(scaled.getWidth() < 300);
			// The 300/200 = 1.5 shape must survive the scaling, within 0.05.
			assertEquals(1.5, scaled.getWidth() / (double) scaled.getHeight(), 0.05);
		}
	}

	@Test
	public void qqShareCutsTitleAndSummaryThenReloadsHome() throws Exception {
		ShadowWebView page = openOnPage();
		share(R.id.vs_ll_share_to_friend_qq);
		// Three runs of ten characters plus two more make 32 characters. text has 44, so QQ gets
		// the first 30 and 40.
		String title = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十多余";
		String text = title + "一二三四五六七八九十多余";
		show.jsFunction("http://s/page", title, text, "http://s/i.png");
		Intent toQQ = shadowOf(show).getNextStartedActivity();
		assertEquals("com.tencent.mobileqq", toQQ.getPackage());
		assertEquals(title.substring(0, 30), toQQ.getStringExtra("title"));
		assertEquals(text.substring(0, 40), toQQ.getStringExtra("summary"));
		assertEquals("http://s/page|http://s/i.png", toQQ.getStringExtra("targetUrl") + "|" + toQQ.getStringExtra("imageUrl"));
		assertEquals(HOME, page.getLastLoadedUrl());
	}

	@Test
	public void shareFailuresAndBroadcastReload() throws Exception {
		openOnPage();
		share(R.id.vs_ll_send_to_friend);
		// No WeChat package is installed yet, so any WeChat target fails at once.
		assertEquals("请先安装微信！", ShadowToast.getTextOfLatestToast());

		install("com.tencent.mm", 553779200);
		share(R.id.vs_ll_share_to_friend_quan);
		assertEquals("您的微信版本不支持发送朋友圈！", ShadowToast.getTextOfLatestToast());

		share(R.id.vs_ll_send_to_friend);
		// An empty link fails before any image load, so this toast is immediate.
		show.jsFunction("", "t", "m", url + "/img.png");
		assertEquals("分享错误", ShadowToast.getTextOfLatestToast());
		// The image fetch fails, so no intent is sent and the failure toast comes later.
		show.jsFunction("http://s/page", "t", "m", url + "/missing.png");
		waitFor(() -> "分享失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(show).getNextStartedActivity());

		// WeChat reports a sent share at WXEntryActivity: the portal goes home.
		Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("type", 2).putExtra("errCode", 0)).create();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
	}
}
