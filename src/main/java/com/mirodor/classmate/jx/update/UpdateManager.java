package com.mirodor.classmate.jx.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.mirodor.classmate.jx.common.RequestServerUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Asks the app server for the newest version and, when it is newer than the installed one, offers
 * to download and install its APK. With showMsg the user is also told when the app is current or
 * the check failed (settings screens); without it the check is silent (start-up).
 */
public class UpdateManager {
	private Context mContext;
	private boolean showMsg;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog downloadPd;

	public UpdateManager(Context context, boolean showMsg) {
		this.mContext = context;
		this.showMsg = showMsg;
	}

	public void checkUpdateInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONObject info = new JSONObject(RequestServerUtils
							.get(RequestServerUtils.SERVER_URL + "/qzy/par/app/version"));
					int current = mContext.getPackageManager().getPackageInfo(
							mContext.getPackageName(), 0).versionCode;
					if (info.getInt("versionCode") > current) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								showNoticeDialog(info);
							}
						});
					} else {
						toast("已是最新版本");
					}
				} catch (Exception e) {
					e.printStackTrace();
					toast("检查更新失败");
				}
			}
		}).start();
	}

	private void toast(final String text) {
		if (showMsg) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private void showNoticeDialog(final JSONObject info) {
		new AlertDialog.Builder(mContext).setTitle("软件版本更新")
				.setMessage("发现新版本:" + info.optString("versionName") + "\n"
						+ info.optString("notes"))
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDownloadDialog(info.optString("apkUrl"));
					}
				}).setNegativeButton("以后再说", null).show();
	}

	private void showDownloadDialog(final String apkUrl) {
		downloadPd = new ProgressDialog(mContext);
		downloadPd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadPd.setMessage("正在下载新版本");
		downloadPd.setCancelable(false);
		downloadPd.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] apk = RequestServerUtils.download(apkUrl,
							new RequestServerUtils.Progress() {
								@Override
								public void onProgress(final int read, final int total) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											downloadPd.setProgress(total > 0 ? read * 100 / total : 0);
										}
									});
								}
							});
					final File file = new File(mContext.getExternalFilesDir(null), "update.apk");
					FileOutputStream out = new FileOutputStream(file);
					out.write(apk);
					out.close();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							downloadPd.dismiss();
							installApk(file);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							downloadPd.dismiss();
							Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	private void installApk(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
