/*
 * Checks for a newer app version on a background thread and, back on the calling thread, either
 * shows a download dialog or, for manual checks only, a toast saying the app is current. One
 * shared instance holds a single VersionView, made on the first check and reused, so a check made
 * while its download is running is refused with a toast. A caller may pass an ICheckManager whose
 * onPre runs before the thread starts and whose onPost runs when the result message arrives.
 * onDestroy unregisters the download receiver and drops the instance, so the next getManager call
 * builds a fresh one.
 */
package com.dormerel.adultzero.update;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dormerel.adultzero.R;
import com.dormerel.adultzero.common.CommonUtil;
import com.dormerel.adultzero.common.CustomProgressDialog;
import com.dormerel.adultzero.net.LoadDataManager;

/**
 * 检测APP版本类
 *
 */
public class CheckVersionManager {

	private VersionView versionView;
	/**
	 * Set after the first automatic check so that later autoCheckVersion calls return at once;
	 * manual checks do not read it.
	 */
	public boolean isFirstAutoCheck = false;
	private CustomProgressDialog progressDialog = null;

	private CheckVersionManager() {
	}

	private static CheckVersionManager instance = null;

	public interface ICheckManager {
		public void onPre();

		public void onPost();
	}

	public static CheckVersionManager getManager() {
		if (instance == null) {
			instance = new CheckVersionManager();
		}
		return instance;
	}

	/**
	 * 自动检测版本，第二次将忽略
	 * 
	 */
	public void autoCheckVersion(final Activity activity) {
		if (isFirstAutoCheck)
			return;
		checkVersion(activity, false,null);
		isFirstAutoCheck = true;
	}

	/**
	 * 手动触发版本更新检测
	 * 
	 */
	public void checkVersion(final Activity activity,ICheckManager manager) {
		checkVersion(activity, true,manager);
	}

	/**
	 * 检测版本更新
	 */
	private void checkVersion(final Activity activity, final boolean isShowNew,final ICheckManager checkManager) {
		if (versionView == null) {
			versionView = new VersionView(activity);
		} else if (versionView.isLoadIng()) {
			Toast.makeText(activity, "正在下载中...", Toast.LENGTH_LONG).show();
			return;
		}
		if (checkManager!=null) {
			checkManager.onPre();
		}
		// A Handler made without a Looper argument binds to the Looper of the thread that creates
		// it, so handleMessage runs on the caller's thread and may show dialogs and toasts.
		new VersionThread(new Handler() {
			public void handleMessage(Message msg) {
				if (checkManager!=null) {
					checkManager.onPost();
				}
				switch (msg.what) {
				case VersionThread.VERSION_UPDATE:
					VersionBean bean = (VersionBean) msg.obj;
					// The APK name is the MD5 of the download URL plus ".apk", so one URL always
					// maps to the same file name under /apk/.
					String fileName = CommonUtil.getMD5Pwd(bean.getDownload_url())
							+ ".apk";
					Dialog dialog = versionView.getDialog(
							bean.getDescription(), bean.getDownload_url(),
							"/apk/", fileName,
							activity.getResources().getString(R.string.app_name));
					if (dialog != null && !dialog.isShowing()) {
						dialog.show();
					}
					break;
				case VersionThread.NOT_VERSION_UPDATE:
					// Only manual checks (isShowNew true) report that no update exists; automatic
					// checks stay silent.
					if (isShowNew) {
						Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_LONG)
								.show();
					}
					break;
				}
			};
		}, CommonUtil.getVersionCode(activity), LoadDataManager.getInstance(activity))
				.start();
	}

	/**
	 * 显示progressDialog
	 */
	public void showProgressDialog(String message, Activity activity) {
		if (progressDialog == null)
			progressDialog = CustomProgressDialog.createDialog(activity);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public void onDestroy() {
		if (versionView != null) {
			versionView.unbindService();
		}
		instance = null;
	}
}
