package com.mirodor.classmate.jx.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.mirodor.classmate.jx.AppTest;
import com.mirodor.classmate.jx.MyApplication;
import com.mirodor.classmate.jx.R;
import com.mirodor.classmate.jx.vo.UserInfo;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTest {
	private static final String VERSION = "/qzy/par/app/version";

	private AlertDialog dialogSaying(String text) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(text));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in, confirms the logout dialog of a settings screen and checks everything is cleared. */
	private void assertLogsOut(Activity settings, Runnable logout) throws Exception {
		Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", app);
		tencent.login(settings, "all", null);
		tencent.onActivityResult(Tencent.REQUEST_LOGIN, Activity.RESULT_OK, new Intent().putExtra("response",
				"{\"openid\":\"O\",\"access_token\":\"A\",\"expires_in\":60}"));
		shadowOf(settings).getNextStartedActivity();
		UserInfo.getInstance().setOpenid("O");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("openid", "O").commit();

		logout.run();
		click(dialogSaying("确定注销？"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("O", prefs.getString("openid", null));
		logout.run();
		click(dialogSaying("确定注销？"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs.getAll().isEmpty());
		assertEquals("", UserInfo.getInstance().getOpenid());
		assertFalse(tencent.isSessionValid());
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void settingsShowsVersionAndLogsOut() throws Exception {
		final Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("当前版本:1.0", ((android.widget.TextView) settings.findViewById(R.id.as_tv_now_version)).getText().toString());
		assertLogsOut(settings, () -> settings.findViewById(R.id.as_ll_logout).performClick());

		Activity back = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		back.findViewById(R.id.asp_ll_back).performClick();
		assertTrue(back.isFinishing());
	}

	@Test
	public void preferenceSettingsShowVersionCheckUpdateAndLogOut() throws Exception {
		answer(VERSION, "{\"versionCode\":1,\"versionName\":\"1.0\"}");
		final SettingsPrefActivity settings = Robolectric.buildActivity(SettingsPrefActivity.class).setup().get();
		assertEquals("当前版本:1.0", settings.findPreference("checkupdate").getSummary().toString());
		final ListView list = (ListView) settings.findViewById(android.R.id.list);
		shadowOf(list).performItemClick(0);
		waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertLogsOut(settings, () -> shadowOf(list).performItemClick(1));

		Activity back = Robolectric.buildActivity(SettingsPrefActivity.class).setup().get();
		back.findViewById(R.id.asp_ll_back).performClick();
		assertTrue(back.isFinishing());
	}

	@Test
	public void updateFromCheckButtonToInstallIntent() throws Exception {
		byte[] apk = new byte[100000];
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) i;
		}
		answers.put("/app.apk", apk);
		answer(VERSION, "{\"versionCode\":2,\"versionName\":\"1.1\",\"apkUrl\":\"" + url + "/app.apk\",\"notes\":\"修复问题\"}");
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.as_ll_check_version).performClick();
		click(dialogSaying("1.1\n修复问题"), DialogInterface.BUTTON_POSITIVE);

		waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
		Intent install = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
	}

	@Test
	public void updateBranches() throws Exception {
		// Current version: said from settings, silent at start, where it runs once per process.
		answer(VERSION, "{\"versionCode\":1,\"versionName\":\"1.0\"}");
		MyApplication.setCheckedUpdate(false);
		UserInfo.getInstance().setLoginType("1");
		Robolectric.buildActivity(ShowActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> asked.containsKey(VERSION));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		asked.clear();
		Robolectric.buildActivity(ShowActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Thread.sleep(300);
		assertTrue(asked.isEmpty());

		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.as_ll_check_version).performClick();
		waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

		// A newer version put off: nothing is downloaded.
		answer(VERSION, "{\"versionCode\":2,\"versionName\":\"1.1\",\"apkUrl\":\"" + url + "/app.apk\"}");
		settings.findViewById(R.id.as_ll_check_version).performClick();
		AlertDialog notice = dialogSaying("1.1");
		click(notice, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(notice.isShowing());
		Thread.sleep(300);
		assertFalse(asked.containsKey("/app.apk"));

		// Server unreachable: the user is told the check failed.
		server.stop(0);
		settings.findViewById(R.id.as_ll_check_version).performClick();
		waitFor(() -> "检查更新失败".equals(ShadowToast.getTextOfLatestToast()));
	}
}
