/*
 * Wraps a non-cancelable download dialog that shows progress as megabytes and as a percentage,
 * with colors that follow CommonUtil.night. The constructor inflates the layout through the
 * Activity's inflater, so the context passed in must be an Activity. setMax must be called before
 * setProgress, because both the total size and the percentage use max. show and cancel open and
 * close the dialog.
 */
package com.dormerel.adultzero.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dormerel.adultzero.R;

import java.text.DecimalFormat;

public class MyProgressDialog {
	private Context mContext=null;
	private Dialog downloadDialog;

	private TextView sizeTv;
	private TextView percentTv;
	private ProgressBar progressBar;
	private TextView tipTv;

	/**
	 * The total in bytes, as setProgress shows: it divides by 1024 twice and labels the result M.
	 */
	private int max = 0;

	public MyProgressDialog(Context context) {
		super();
		mContext = context;
		initDownloadDialog();
	}

	private void initDownloadDialog() {
		// Casts to Activity, so any other Context makes the constructor throw.
		LayoutInflater inflater = ((Activity) mContext)
				.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_download, null);

		downloadDialog = new Dialog(mContext,
				R.style.commondialog);
		sizeTv = (TextView) view.findViewById(R.id.download_size_tv);
		percentTv = (TextView) view.findViewById(R.id.download_percent_tv);
		tipTv = (TextView) view.findViewById(R.id.download_tip);
		progressBar = (ProgressBar) view.findViewById(R.id.download_progressbar);

		downloadDialog.setContentView(view);
		// Back presses cannot close the dialog; only cancel() does.
		downloadDialog.setCancelable(false);
		
		
		View contentLayout=view.findViewById(R.id.dialog_content_layout);
		if (CommonUtil.night(mContext)) {

			contentLayout.setBackgroundColor(mContext.getResources()
					.getColor(R.color.dark_bg_color));

			sizeTv.setTextColor(mContext.getResources().getColor(
					R.color.dark_select_text_color));
			percentTv.setTextColor(mContext.getResources().getColor(
					R.color.dark_select_text_color));
			tipTv.setTextColor(mContext.getResources().getColor(
					R.color.dark_select_text_color));

		} else {

			contentLayout.setBackgroundColor(mContext.getResources()
					.getColor(R.color.dialog_bg_color));

			sizeTv.setTextColor(mContext.getResources().getColor(
					R.color.dialog_title_txt_color));
			percentTv.setTextColor(mContext.getResources().getColor(
					R.color.dialog_title_txt_color));
			tipTv.setTextColor(mContext.getResources().getColor(
					R.color.dialog_title_txt_color));

		}

	}
	
	public void setMax (int max){
		this.max=max;
		progressBar.setMax(max);
	}
	
	public void setTip(String tipString){
		tipTv.setText(tipString);
	}
	
	public boolean isShowing (){
		return downloadDialog.isShowing();
	}
	
	/**
	 * For example, progress 5242880 with max 10485760 gives 5.0/10.0M and 50%.
	 */
	public void setProgress(int progress){
		progressBar.setProgress(progress);
		DecimalFormat format = new DecimalFormat("0.0");

		String sizeString =( format.format((float) progress / 1024 / 1024)
				+ "/" + format.format((float) max / 1024 / 1024))+"M" ;
		sizeTv.setText(sizeString);
		
		// The cast truncates rather than rounds, so 99.9 percent displays as 99%.
		String percentString=(int)((float)progress/max*100)+"%";
		percentTv.setText(percentString);
	}
	public void show(){
		downloadDialog.show();
	}
	public void cancel(){
		downloadDialog.cancel();
	}
}
