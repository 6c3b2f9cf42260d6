/*
 * A preference-based settings screen that loads its layout plus a preference list from XML and
 * shows the installed version as the summary of the "checkupdate" entry. Clicks on preference
 * entries are routed by key: "logout" asks for confirmation and then clears the QQ session,
 * UserInfo and all default preferences before returning to LoginActivity. "checkupdate" starts an
 * UpdateManager check, and a separate view click handles back.
 */
package com.mirodor.classmate.jx.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;

import com.mirodor.classmate.jx.R;
import com.mirodor.classmate.jx.update.UpdateManager;
import com.mirodor.classmate.jx.vo.UserInfo;
import com.tencent.tauth.Tencent;

public class SettingsPrefActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_pref);
        addPreferencesFromResource(R.xml.settings_preference);
        showVersionName();
    }

    /**
     * Refreshes the version summary each time the screen returns from being stopped.
     */
    @Override
    protected void onRestart() {
        showVersionName();
        super.onRestart();
    }

    /**
     * If the XML has no "checkupdate" entry, findPreference returns null and the resulting
     * exception is caught and printed, as is a failed version lookup, so the screen still opens
     * without a summary.
     */
    private void showVersionName() {
        try {
            String versionName = getVersionName();
            findPreference("checkupdate").setSummary("当前版本:" + versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads versionName from this app's own package with no extra flags; a lookup failure passes
     * up to showVersionName.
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
     * Only the back view id is handled here; logout and update checks arrive through
     * onPreferenceTreeClick.
     */
    public void doBtnAction(View v) {
        switch (v.getId()) {
            case R.id.asp_ll_back:
                doBackAction();
                break;
        }

    }

    private void doBackAction() {
            onBackPressed();
    }

    /**
     * Keys are null-checked first because entries without a key return null from getKey. After
     * handling, super still runs and its result is returned, so default behaviour such as opening
     * a nested screen is kept.
     */
    @Override
    @Deprecated
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                         Preference preference) {
        if (preference.getKey() != null && preference.getKey().equals("logout")) {
            doLogOut();
        } else if (preference.getKey() != null && preference.getKey().equals("checkupdate")) {
            doCheckUpdate();
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void doCheckUpdate() {
        UpdateManager mUpdateManager = new UpdateManager(this, true);
        mUpdateManager.checkUpdateInfo();
    }

    /**
     * Cancel closes the dialog with no change. On confirm, the QQ session is logged out, UserInfo
     * is cleared, and editor.clear removes every default preference key. LoginActivity then starts
     * with CLEAR_TOP, which drops any activities above an existing LoginActivity, and this screen
     * finishes so Back does not return to it.
     */
    private void doLogOut() {
        new AlertDialog.Builder(this).setTitle("注销").setMessage("确定注销？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Tencent mTencent = Tencent.createInstance(
                                "YOUR_QQ_APP_ID",
                                getApplicationContext());
                        mTencent.logout(SettingsPrefActivity.this);
                        UserInfo.getInstance().clear();

                        SharedPreferences prefs = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.clear();
                        editor.commit();
                        Intent intent = new Intent(SettingsPrefActivity.this,
                                LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        SettingsPrefActivity.this.finish();
                    }
                }).setNegativeButton("取消", null).show();
    }
}
