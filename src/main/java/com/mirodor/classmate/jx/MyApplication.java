package com.mirodor.classmate.jx;

import android.app.Application;

public class MyApplication extends Application {
	public static int SCREEN_WIDTH;

	// 每个进程只在启动时自动检查一次更新
	private static boolean checkedUpdate = false;

	@Override
	public void onCreate() {
		super.onCreate();
		SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
	}

	public static boolean isCheckedUpdate() {
		return checkedUpdate;
	}

	public static void setCheckedUpdate(boolean checked) {
		checkedUpdate = checked;
	}
}
