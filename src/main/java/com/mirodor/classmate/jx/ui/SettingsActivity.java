/*
 * Settings screen that shows the installed version and handles back, logout and update checks.
 * Logout, after a confirm dialog, logs out of the QQ SDK, clears the UserInfo singleton and every
 * key in the default shared preferences, then reopens LoginActivity and finishes.
 */
package com.mirodor.classmate.jx.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.mirodor.classmate.jx.R;
import com.mirodor.classmate.jx.update.UpdateManager;
import com.mirodor.classmate.jx.vo.UserInfo;
import com.tencent.tauth.Tencent;

public class SettingsActivity extends Activity {
	private TextView nowVersionTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		nowVersionTv = (TextView) findViewById(R.id.as_tv_now_version);
		showVersionName();
	}

	/**
	 * Refreshes the version label each time the activity comes back from being stopped.
	 */
	@Override
	protected void onRestart() {
		showVersionName();
		super.onRestart();
	}

	/**
	 * Any failure to read the version is printed, and the label keeps whatever text the layout
	 * gave it.
	 */
	private void showVersionName() {
		try {
			String versionName = getVersionName();
			nowVersionTv.setText("当前版本:" + versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads versionName from this app's own package; flags 0 request no extra data.
	 * NameNotFoundException passes up to showVersionName.
	 */
	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		return packInfo.versionName;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Click entry for back, logout and version check, chosen by view id; other ids do nothing.
	 */
	public void doBtnAction(View v) {
		switch (v.getId()) {
		case R.id.asp_ll_back:
			doBackAction();
			break;
		case R.id.as_ll_logout:
			doLogOutAction();
			break;
		case R.id.as_ll_check_version:
			doCheckVersionAction();
			break;
		}

	}

	private void doBackAction() {
		onBackPressed();
	}

	private void doLogOutAction() {
		doLogOut();
	}

	private void doCheckVersionAction() {
		doCheckUpdate();
	}

	private void doCheckUpdate() {
		UpdateManager mUpdateManager = new UpdateManager(this, true);
		mUpdateManager.checkUpdateInfo();
	}

	/**
	 * Cancel closes the dialog with no change. editor.clear removes every key in the default
	 * preferences, not only the login ones. The new LoginActivity starts with login_type "1" and
	 * so checks UserInfo for a WeChat code, which clear has emptied.
	 */
	private void doLogOut() {
		new AlertDialog.Builder(this).setTitle("注销").setMessage("确定注销？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Tencent mTencent = Tencent.createInstance(
								"YOUR_QQ_APP_ID",
								getApplicationContext());
						mTencent.logout(SettingsActivity.this);
						UserInfo.getInstance().clear();

						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = prefs.edit();
						editor.clear();
						editor.commit();
						Intent intent = new Intent(SettingsActivity.this,
								LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						SettingsActivity.this.finish();
					}
				}).setNegativeButton("取消", null).show();
	}

}
