/*
 * Builds the update prompt dialog and decides, when it is confirmed, whether to download.
 * getDialog fills in the text, wires both buttons, creates a DownLoadManagerNotification with its
 * receiver registered, and sets the view as the dialog's content. On confirm, download either
 * reopens an APK already fetched from the same URL, using the info saved in PreferencesUpdate, or
 * enqueues a new download. unbindService unregisters that receiver and removes the current
 * download.
 */
package com.dormerel.adultzero.update;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dormerel.adultzero.R;

/**
 * 提示信息界面
 */
public class VersionView {

	private Context mContext;
	private TextView contentTv;
	private Button noBtn;
	private Button yesBtn;
	private DownLoadManagerNotification dlmNt;
	private String downUrl = null;
	private String fileName = null;
	private String fileCatalog = null;
	private View rootView;
	private String title;
	private Dialog versionDialog;

	@SuppressLint("InflateParams")
	public VersionView(final Context mContext) {
		this.mContext = mContext;
		rootView = LayoutInflater.from(mContext).inflate(
				R.layout.update_version_layout, null);
		contentTv = (TextView) rootView.findViewById(R.id.version_tv_content);

		noBtn = (Button) rootView.findViewById(R.id.version_btn_no);
		yesBtn = (Button) rootView.findViewById(R.id.version_btn_yes);

		versionDialog = new Dialog(mContext);
		versionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		versionDialog.getWindow().setBackgroundDrawableResource(R.color.tran);
	}

	public View getView(String content, final String yesUrl,
			final String fileCatalog, final String fileName, final String title) {
		this.fileName = fileName;
		this.fileCatalog = fileCatalog;
		this.title = title;
		// Underscores in the server description become line breaks, so "Fixes_Speedups" is shown
		// on two lines.
		contentTv.setText(content.replaceAll("_", "\n"));
		noBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (versionDialog != null) {
					versionDialog.dismiss();
				}
			}
		});
		yesBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (versionDialog != null && !TextUtils.isEmpty(yesUrl)) {
					downUrl = yesUrl;
					download();
				}
				versionDialog.dismiss();
			}
		});
		// Each call creates a new notifier and receiver and replaces the reference that isLoadIng,
		// download and unbindService use.
		dlmNt = new DownLoadManagerNotification(mContext);
		dlmNt.registerReceiverByDown(mContext);
		return rootView;
	}

	public boolean isLoadIng() {
		if (dlmNt == null) {
			return false;
		} else {
			return dlmNt.isLoad();
		}
	}

	/**
	 * 判断是否需要下载
	 */
	public void download() {
		if (isLoadIng()) {
			return;
		}
		String[] downInfo = PreferencesUpdate.getDownInfo(mContext);
		if (downInfo != null) {
			try {
				// The saved id is tried only when the saved URL equals this one. For example,
				// saved {u, "7"} with downUrl u reopens download 7 and starts a new download only
				// if that file is gone, while a different saved URL goes straight to
				// startDownLoad.
				boolean isDow = downUrl.equals(downInfo[0]) ? false : true;
				if (!isDow) {
					boolean op = dlmNt.onpenFile(mContext,
							Integer.valueOf(downInfo[1]), fileName);
					if (!op) {
						isDow = true;
					}
				}
				if (isDow) {
					dlmNt.startDownLoad(downUrl, title, fileCatalog,
							fileName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			dlmNt.startDownLoad(downUrl, title, fileCatalog, fileName);
		}
	}

	public void unbindService() {
		try {
			if (dlmNt != null) {
				dlmNt.unRegisterReceiverByDown(mContext);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Dialog getDialog(String content, final String yesUrl,
			final String fileCatalog, final String fileName, final String title) {
		View view = getView(content, yesUrl, fileCatalog, fileName, title);
		// The same Dialog instance is returned on every call, with its content set to the shared
		// root view.
		versionDialog.setContentView(view);
		return versionDialog;
	}
}
