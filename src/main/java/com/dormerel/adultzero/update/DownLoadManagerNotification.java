/*
 * Wraps the system DownloadManager to fetch one APK into a public external directory and to launch
 * the package installer when the download finishes. startDownLoad stores the URL and file name and
 * keeps the enqueued id in mDownloadId. The receiver added by registerReceiverByDown matches
 * completion broadcasts against that id, saves the URL and id through PreferencesUpdate, and opens
 * the file. mDownloadId also serves as the busy flag read by isLoad: -1 means idle, and openFile
 * resets it once the installer intent starts. onpenFile reopens an earlier download by its id
 * without fetching it again.
 */
package com.dormerel.adultzero.update;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;

@SuppressLint("NewApi")
public class DownLoadManagerNotification {
	/**
	 * 下载ID
	 */
	private long mDownloadId = -1;
	private DownloadManager downloadManager;
	private String mFileName;
	private String mUrl = null;

	public DownLoadManagerNotification(Context mContext) {
		downloadManager = (DownloadManager) mContext
				.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/**
	 * 开始下载软件
	 * 
	 * @param url
	 *            ：下载地址
	 * @param fileDirectory
	 *            ：文件存放目录
	 */
	public void startDownLoad(String url, String title, String fileDirectory,
			String fileName) {
		this.mFileName = fileName;
		this.mUrl = url;
		Uri uri = Uri.parse(url);
		// 创建请求
		DownloadManager.Request request = new DownloadManager.Request(uri);
		/** 设置允许使用的网络类型，这里是移动网络和wifi都可以 */
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
				| DownloadManager.Request.NETWORK_WIFI);
		/** 禁止在漫游网络下下载 */
		request.setAllowedOverRoaming(false);

		/** 如果我们希望下载的文件可以被系统的Downloads应用扫描到，并管理它，我们可以调用 */
		request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(url)));

		request.setVisibleInDownloadsUi(true);

		/** 设置显示在通知栏 ： DownloadManager.Request.VISIBILITY_VISIBLE 只有在下载进行时才显示，下载完成后不显示
		 * DownloadManager.Request.VISIBILITY_HIDDEN 设置为不显示 <uses-permission
		 * android:name="android.permission.DOWNLOAD_WITHOUT_NOTIFICATION"/>
		 */
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		// The file lands in the public directory named by fileDirectory under external storage; on
		// N and later, openFile rebuilds the path as external storage root + "/apk/" + fileName,
		// which points at the same file only when fileDirectory is "/apk/".
		request.setDestinationInExternalPublicDir(fileDirectory, fileName);
		request.setTitle(title);
		// The returned id is what the completion receiver compares against, and storing it makes
		// isLoad report true until an installer is launched.
		mDownloadId = downloadManager.enqueue(request);

		Log.e("msg", "mDownloadId..." + mDownloadId);
	}

	public void registerReceiverByDown(Context mContext) {
		IntentFilter filter = new IntentFilter();
		// 下载完成action
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		mContext.registerReceiver(receiver, filter);
	}

	public void unRegisterReceiverByDown(Context mContext) {
		mContext.unregisterReceiver(receiver);
		// DownloadManager.remove stops the download if it is running and deletes any partial or
		// complete file it produced.
		downloadManager.remove(mDownloadId);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The id check below makes the receiver act only on the download that startDownLoad
			// enqueued and ignore other completions.
			long downId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent
					.getAction())
					&& mDownloadId == downId) {
				// Saving the URL and id lets VersionView.download reopen this file later instead
				// of downloading the same URL again.
				PreferencesUpdate.saveDownInfo(context, mUrl, "" + downId);
				Uri uri = downloadManager.getUriForDownloadedFile(mDownloadId);
				openFile(context, uri, mFileName);
			}
		}
	};

	/**
	 * 打开下载好的软件
	 */
	public boolean onpenFile(final Context mContext, final int id,
			final String fileName) {
		// The caller parses the id from its saved string form; it is widened to long for this
		// lookup.
		Uri uri = downloadManager.getUriForDownloadedFile(id);
		// 通过ID获取uri
		Log.e("msg", "uri:" + uri);
		// Returns false when the id has no downloaded file or the file no longer exists, which
		// tells the caller to download again.
		if (uri != null) {
			String path = uri.getPath();
			File file = new File(path);
			if (file.exists()) {
				openFile(mContext, uri, fileName);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public boolean isLoad() {
		// -1 is the idle value, set at construction and again after an installer launch.
		return mDownloadId == -1 ? false : true;
	}

	/**
	 * 打开APK
	 * 
	 * @param uri
	 *            ：文件的存放地址
	 */
	private void openFile(Context mContext, Uri uri, String fileName) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// 6.0 特殊处理 启动intent 的时候添加 Intent.FLAG_GRANT_READ_URI_PERMISSION
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				intent.setDataAndType(uri, "application/vnd.android.package-archive");

			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				String packageName = mContext.getPackageName();
				String authority = new StringBuilder(packageName).append(".provider").toString();
				String apkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/apk/" + fileName;
				uri = FileProvider.getUriForFile(mContext, authority, new File(apkPath));
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
			}
			mContext.startActivity(intent);
			// Cleared only after startActivity returns; if anything above throws, the catch leaves
			// mDownloadId unchanged, so isLoad still reports true.
			mDownloadId = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
